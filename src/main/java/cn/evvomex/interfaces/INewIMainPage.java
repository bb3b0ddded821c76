package cn.evvomex.interfaces;

/**
 * 首页接口
 */
public interface INewIMainPage {
}
