/*
 * Request callback whose success result maps string keys to string values; failure gives a
 * message.
 */
package cn.evvomex.listener;

import java.util.Map;

/**
 * 网络请求结果回调
 */
public abstract class ResultStringCallBack {

    public abstract void onSuccess(Map<String, String> map);

    public abstract void onFailure(String string);
}
