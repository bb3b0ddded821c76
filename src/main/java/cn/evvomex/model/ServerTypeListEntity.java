/*
 * Holds the name of one service type, defaulting to an empty string.
 */
package cn.evvomex.model;

/**
 * 服务类型
 */
public class ServerTypeListEntity {

    public String m_szName = "";
}
