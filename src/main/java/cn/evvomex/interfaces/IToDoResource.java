package cn.evvomex.interfaces;

/**
 * 待办接口
 */
public interface IToDoResource {
}
