/*
 * Same success and failure callback pair, but the success result arrives as an ArrayList.
 */
package cn.evvomex.listener;

import java.util.ArrayList;

/**
 * 网络请求结果回调
 */
public abstract class ResultArrayCallBackNew {

    public abstract void onSuccess(ArrayList list);

    public abstract void onFailure(String string);
}
