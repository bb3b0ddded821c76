package cn.evvomex.interfaces;

/**
 * 群接口
 */
public interface IGroupResource {
}
