/*
 * Entrepreneurship activity record, filled from a server list by turning the list back into JSON
 * and letting Gson map keys onto same-named fields.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 创业活动
 */
public class ActionListEntity {

    public String m_szMeetingID = "";
    public String m_szTitle = "";
    public String m_szImage = "";
    public String m_szTime = "";
    public String m_szAddress = "";

    /** 服务器返回的列表(键与字段同名) */
    public static List<ActionListEntity> parse(ArrayList list) {
        // Keys missing from a row leave that field at its empty-string default.
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<ActionListEntity>>() {
        }.getType());
    }
}
