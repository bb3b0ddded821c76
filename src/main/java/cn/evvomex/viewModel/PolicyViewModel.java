/*
 * News and favourite requests built on UtilModel. News lists are re-serialised to JSON and parsed
 * into ImsNews objects, and the favourite delete checks the server's ret field before reporting
 * success.
 */
package cn.evvomex.viewModel;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.listener.ResultMapCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ImsNews;
import cn.evvomex.utils.JsonUtil;
import retrofit2.Call;

/**
 * 政策、新闻列表和收藏
 */
public class PolicyViewModel {

    /** 新闻列表(键与 ImsNews 字段同名); 空列表按 Cmd.HttpResultEmpty 失败返回 */
    public static void FetchNewsInterpretation(BaseActivity activity, Call<Object> call, final ResultArrayCallBack callBack) {
        UtilModel.FetchList(activity, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList list) {
                // The generic list is turned back into JSON and parsed with a TypeToken, whose
                // anonymous subclass carries the List<ImsNews> element type that a plain class
                // literal would lose.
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

    /** 删除收藏: ret 为 "ok" 时成功, 否则以 ret 失败返回 */
    public static void DeleteMyFavourite(BaseActivity activity, Call<Object> call, final ResultMapCallBack callBack) {
        UtilModel.FetchMap(activity, call, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map) {
                // Comparing from the literal copes with a missing ret, in which case failure
                // receives null.
                if ("ok".equals(map.get("ret"))) {
                    // The string map is copied into an Object-valued map to fit ResultMapCallBack.
                    callBack.onSuccess(new LinkedHashMap<String, Object>(map));
                } else {
                    callBack.onFailure(map.get("ret"));
                }
            }

            @Override
            public void onFailure(String string) {
                callBack.onFailure(string);
            }
        });
    }

    /** 政策快讯列表, 同 FetchNewsInterpretation */
    public static void FetchTypeNews(BaseActivity activity, Call<Object> call, ResultArrayCallBack callBack) {
        FetchNewsInterpretation(activity, call, callBack);
    }
}
