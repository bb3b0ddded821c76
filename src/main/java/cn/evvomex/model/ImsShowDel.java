/*
 * Boxed flag: passing one instance around lets several objects see the same toggle.
 */
package cn.evvomex.model;

/**
 * 列表是否处于删除(勾选)模式, 页面和适配器共用
 */
public class ImsShowDel {

    public boolean m_bIsVisible = false;
}
