package cn.evvomex.viewModel;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.ImsNews;
import cn.evvomex.utils.JsonUtil;
import retrofit2.Call;

/**
 * 政策、新闻列表
 */
public class PolicyViewModel {

    /** 新闻列表(键与 ImsNews 字段同名); 空列表按 Cmd.HttpResultEmpty 失败返回 */
    public static void FetchNewsInterpretation(BaseActivity activity, Call<Object> call, final ResultArrayCallBack callBack) {
        UtilModel.FetchList(activity, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList list) {
                List<ImsNews> listNews = JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<ImsNews>>() {
                }.getType());
                callBack.onSuccess(listNews);
            }

            @Override
            public void onFailure(String string) {
                callBack.onFailure(string);
            }
        });
    }
}
