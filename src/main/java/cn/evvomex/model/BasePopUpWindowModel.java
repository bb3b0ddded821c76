/*
 * Plain data for one popup menu row: an integer id and a display name that defaults to empty.
 */
package cn.evvomex.model;

/**
 * 弹出菜单的一行: 图标和文字
 */
public class BasePopUpWindowModel {

    public int m_nId;
    public String m_szName = "";
}
