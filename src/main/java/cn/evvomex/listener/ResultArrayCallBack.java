/*
 * Request callback pair: a result list on success, or a failure message.
 */
package cn.evvomex.listener;

import java.util.List;

/**
 * 网络请求结果回调
 */
public abstract class ResultArrayCallBack {

    public abstract void onSuccess(List list);

    public abstract void onFailure(String string);
}
