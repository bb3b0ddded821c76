package cn.evvomex.utils.impl;

import cn.evvomex.model.ImsUserInfo;

/**
 * IM 核心: 登录用户
 */
public class IMCImpl {

    private ImsUserInfo m_localUserInfo;

    /** 登录成功时设置, 退出时清空 */
    public void SetLocalUserInfo(ImsUserInfo localUserInfo) {
        m_localUserInfo = localUserInfo;
    }

    public ImsUserInfo GetLocalUserInfo() {
        return m_localUserInfo;
    }

    public long GetLocalUserID() {
        return m_localUserInfo == null ? 0 : m_localUserInfo.m_ulUserID;
    }
}
