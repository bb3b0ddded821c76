/*
 * Home ad record. The nested parameter holder carries a name and a meeting id, and it starts as an
 * empty instance rather than null.
 */
package cn.evvomex.model;

/**
 * 首页广告: 类型("0" 网页, "1" 应用内页面)、图片、页面的包名和类名(或网址)、打开页面时带的参数
 */
public class HomeAD {

    public String m_strType;
    public String m_strImage;
    public String m_strPacket;
    public String m_strTarget;
    /**
     * Preset so callers can read parameters even when none were parsed in.
     */
    public Paramaters m_mapParamaters = new Paramaters();

    /** 打开页面时带的一个参数: 名称和值 */
    public static class Paramaters {
        public String idName;
        public String meetingid;

        public String getMeetingid() {
            return meetingid;
        }
    }

    public String getStrTarget() {
        return m_strTarget;
    }

    public String getStrPacket() {
        return m_strPacket;
    }

    public Paramaters getMapParamaters() {
        return m_mapParamaters;
    }
}
