/*
 * Group member entry holding per-group contact fields and an embedded user profile, which starts
 * as an empty ImsUserInfo rather than null.
 */
package cn.evvomex.model;

/**
 * 群成员: 群里的称呼、联系方式、身份("creator"、"manager" 或普通成员)和用户资料
 */
public class ImsGroupMemberItem {

    public long m_ulGroupID = 0;
    public String m_szMemberName = "";
    public String m_szMemberEmail = "";
    public String m_szMemberMobile = "";
    public String m_szMemberRemark = "";
    public String m_szMemberType = "";
    public ImsUserInfo m_imsUserInfo = new ImsUserInfo();
}
