/*
 * Request callback receiving an untyped object on success or a message on failure.
 */
package cn.evvomex.listener;

/**
 * 网络请求结果回调
 */
public abstract class ResultObjectCallBackNew {

    public abstract void onSuccess(Object object);

    public abstract void onFailure(String string);
}
