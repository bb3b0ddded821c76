package cn.evvomex.interfaces;

/**
 * 服务订单接口
 */
public interface IServerResource {
}
