/*
 * Holds one agency qualification image in m_szImage, defaulting to empty.
 */
package cn.evvomex.model;

/**
 * 服务机构资质图片
 */
public class ServerOrgZizhiEntity {

    public String m_szImage = "";
}
