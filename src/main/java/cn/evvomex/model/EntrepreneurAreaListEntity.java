/*
 * Entrepreneurship venue record, filled from a server list that is converted back to JSON and
 * mapped by Gson onto same-named fields.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 创业场地
 */
public class EntrepreneurAreaListEntity {

    public String m_szSpaceId = "";
    public String m_szName = "";
    public String m_szImage = "";

    /** 服务器返回的列表(键与字段同名) */
    public static List<EntrepreneurAreaListEntity> parse(ArrayList list) {
        // Missing keys leave fields at their empty-string defaults.
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<EntrepreneurAreaListEntity>>() {
        }.getType());
    }
}
