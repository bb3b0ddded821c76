package cn.evvomex.model;

/**
 * 政策页的广告(PolicyActivity 只声明了它的列表)
 */
public class ImsNewsAlertMark {
}
