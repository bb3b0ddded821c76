package cn.evvomex.interfaces;

/**
 * 创业金融接口
 */
public interface IEntrepreneurResource {
}
