package cn.evvomex.interfaces;

/**
 * 红包和支付接口
 */
public interface IRedbagResource {
}
