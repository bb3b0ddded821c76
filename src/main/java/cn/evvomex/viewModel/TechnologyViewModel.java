/*
 * Fetches experts via UtilModel.FetchList, parsing successful lists with ImsExpertInfo.parse and
 * forwarding every failure string unchanged, so an empty result reaches the caller as a failure.
 */
package cn.evvomex.viewModel;

import java.util.ArrayList;

import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.ImsExpertInfo;
import retrofit2.Call;

/**
 * 专家和企业
 */
public class TechnologyViewModel {

    /** 专家列表; 空列表按 Cmd.HttpResultEmpty 失败返回 */
    public static void FetchExpert(BaseActivity activity, Call<Object> call, final ResultArrayCallBack callBack) {
        UtilModel.FetchList(activity, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList list) {
                callBack.onSuccess(ImsExpertInfo.parse(list));
            }

            @Override
            public void onFailure(String string) {
                callBack.onFailure(string);
            }
        });
    }
}
