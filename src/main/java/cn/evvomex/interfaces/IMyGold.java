package cn.evvomex.interfaces;

/**
 * 金币接口
 */
public interface IMyGold {
}
