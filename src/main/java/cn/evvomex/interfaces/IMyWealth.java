package cn.evvomex.interfaces;

/**
 * 我的财富接口
 */
public interface IMyWealth {
}
