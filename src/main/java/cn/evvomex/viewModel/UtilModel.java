/*
 * Enqueues Retrofit calls and reduces each outcome to one success or one failure callback.
 * Transport errors and bodies of the wrong shape both report Cmd.NETWORKERROR; FetchList adds a
 * separate empty-list code, and FetchMap flattens maps to strings through ToStringMap.
 */
package cn.evvomex.viewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.listener.ResultObjectCallBackNew;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.JsonUtil;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 通用请求: 列表、键值对、对象
 */
public class UtilModel {

    /** 列表结果; 空列表按 Cmd.HttpResultEmpty 失败返回 */
    public static void FetchList(BaseActivity activity, Call<Object> call, final ResultArrayCallBackNew callBack) {
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Object body = response.body();
                // A null body, as from an error response, also fails the instanceof check and is
                // reported as a network error.
                if (!(body instanceof List)) {
                    callBack.onFailure(Cmd.NETWORKERROR);
                } else if (((List) body).isEmpty()) {
                    // The empty code is sent as text, so callers such as ContactsViewModel compare
                    // it with String.valueOf of the same constant.
                    callBack.onFailure(String.valueOf(Cmd.HttpResultEmpty));
                } else {
                    // A shallow copy is handed on, so callbacks can change the list without
                    // touching the response body.
                    callBack.onSuccess(new ArrayList((List) body));
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                callBack.onFailure(Cmd.NETWORKERROR);
            }
        });
    }

    /** 键值对结果, 值都转成字符串 */
    public static void FetchMap(BaseActivity activity, Call<Object> call, final ResultStringCallBack callBack) {
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.body() instanceof Map) {
                    callBack.onSuccess(ToStringMap((Map<?, ?>) response.body()));
                } else {
                    callBack.onFailure(Cmd.NETWORKERROR);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                callBack.onFailure(Cmd.NETWORKERROR);
            }
        });
    }

    /** 由 Gson 转成接口声明的类型 */
    public static <T> void FetchObject(BaseActivity activity, Call<T> call, final ResultObjectCallBackNew callBack) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Only a null body fails here; its type is whatever the converter produced for T.
                if (response.body() != null) {
                    callBack.onSuccess(response.body());
                } else {
                    callBack.onFailure(Cmd.NETWORKERROR);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callBack.onFailure(Cmd.NETWORKERROR);
            }
        });
    }

    /** 数字去掉多余的 ".0", 嵌套对象保留为 JSON 文本 */
    public static Map<String, String> ToStringMap(Map<?, ?> map) {
        // LinkedHashMap keeps the input map's iteration order.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            String szValue;
            // Null values become empty strings, so a present key never maps to null.
            if (value == null) {
                szValue = "";
            } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                // Numbers parsed into Object arrive as Double under Gson's default handling, so a
                // whole value such as 1002.0 becomes "1002" while 2.5 stays "2.5".
                szValue = String.valueOf(((Double) value).longValue());
            } else if (value instanceof Map || value instanceof List) {
                // Nested maps and lists are written back as JSON text with the shared Gson
                // instance.
                szValue = JsonUtil.gson.toJson(value);
            } else {
                szValue = String.valueOf(value);
            }
            result.put(String.valueOf(entry.getKey()), szValue);
        }
        return result;
    }
}
