/*
 * Friend group entry: an id and a name that default to zero and empty.
 */
package cn.evvomex.model;

/**
 * 好友分组
 */
public class ImsGroupItem {

    public long m_ulGroupID = 0;
    public String m_szGroupName = "";
}
