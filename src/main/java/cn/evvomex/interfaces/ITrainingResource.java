package cn.evvomex.interfaces;

/**
 * 培训接口
 */
public interface ITrainingResource {
}
