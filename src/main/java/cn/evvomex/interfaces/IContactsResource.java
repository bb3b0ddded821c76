package cn.evvomex.interfaces;

/**
 * 联系人和群聊天记录接口
 */
public interface IContactsResource {
}
