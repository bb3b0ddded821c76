package cn.evvomex.interfaces;

/**
 * 资讯接口
 */
public interface INewsResource {
}
