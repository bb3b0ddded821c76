/*
 * Immutable home grid cell that pairs a display name with an int image value, both fixed at
 * construction.
 */
package cn.evvomex.model;

/**
 * 首页格子: 名称和图标
 */
public class GridItem {

    private String m_szName;
    private int m_nImage;

    public GridItem(String szName, int nImage) {
        m_szName = szName;
        m_nImage = nImage;
    }

    public String getName() {
        return m_szName;
    }

    public int getImage() {
        return m_nImage;
    }
}
