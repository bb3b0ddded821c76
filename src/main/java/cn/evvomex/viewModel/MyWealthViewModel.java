/*
 * Fetches the wealth list through UtilModel.FetchList and parses each successful list with
 * MyWealthEntity.parse; failures, including the empty-list code, reach the caller unchanged.
 */
package cn.evvomex.viewModel;

import java.util.ArrayList;

import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.MyWealthEntity;
import retrofit2.Call;

/**
 * 我的财富
 */
public class MyWealthViewModel {

    /** 我的资金: MyWealthEntity 列表 */
    public static void FetchMyMoney(BaseActivity activity, Call<Object> call, final ResultArrayCallBack callBack) {
        UtilModel.FetchList(activity, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList list) {
                callBack.onSuccess(MyWealthEntity.parse(list));
            }

            @Override
            public void onFailure(String string) {
                callBack.onFailure(string);
            }
        });
    }
}
