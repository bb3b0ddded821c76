package cn.evvomex.model;

/**
 * 新闻(政策、双创动态等)
 */
public class ImsNews {

    public String m_szTitle = "";
}
