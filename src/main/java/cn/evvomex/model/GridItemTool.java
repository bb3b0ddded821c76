/*
 * Home tool cell with a name, an image name and a visibility flag. The flag starts false and has
 * only a getter, so callers set the public field directly.
 */
package cn.evvomex.model;

/**
 * 首页工具格子: 名称、图标名(mipmap)和是否显示; 以 JSON 列表存在 SetMgr 的 "mainpagesort"
 */
public class GridItemTool {

    public String m_szName;
    public String m_szImage;
    public boolean m_IsCheck;

    public GridItemTool(String szName, String szImage) {
        m_szName = szName;
        m_szImage = szImage;
    }

    public String getName() {
        return m_szName;
    }

    public String getImage() {
        return m_szImage;
    }

    public boolean isM_IsCheck() {
        return m_IsCheck;
    }
}
