/*
 * Describes one service agency; parse converts a raw server list into entities through JsonUtil
 * with a TypeToken for the list type.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 服务机构
 */
public class ServerOrgEntity {

    public String m_szUid = "";
    public String m_szAgencyName = "";
    public String m_szRelId = "";
    public String m_szAgencyImage = "";
    public String m_szIntroduce = "";
    /**
     * Not set by any code here; starts unselected.
     */
    public boolean m_bSelected = false;

    /** 服务器返回的列表(键与字段同名) */
    public static List<ServerOrgEntity> parse(ArrayList list) {
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<ServerOrgEntity>>() {
        }.getType());
    }
}
