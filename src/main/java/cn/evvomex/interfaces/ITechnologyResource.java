package cn.evvomex.interfaces;

/**
 * 专家和企业接口
 */
public interface ITechnologyResource {
}
