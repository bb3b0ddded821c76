/*
 * News record whose fields default to empty strings, and whose collection flag defaults to 0,
 * meaning not collected.
 */
package cn.evvomex.model;

/**
 * 新闻(政策、双创动态等)
 */
public class ImsNews {

    public String m_szTitle = "";
    public String m_szNewsID = "";
    public String m_szPublishTime = "";
    /** 发文部门 */
    public String m_szDepartment = "";
    public String m_szContent = "";
    /** 是否已收藏: 1 是, 0 否 */
    public long m_ulIsCollection;
}
