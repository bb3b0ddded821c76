package cn.evvomex.model;

/**
 * 政策通知(PolicyActivity 只声明了它的列表)
 */
public class ImsPolicyNotify {
}
