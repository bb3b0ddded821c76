/*
 * Entrepreneurship project record, rebuilt from a server list by turning it into JSON and mapping
 * keys onto same-named fields.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 创业项目
 */
public class EntrepreneurFinanceListEntity {

    public String m_szId = "";
    public String m_szProjectImage = "";

    /** 服务器返回的列表(键与字段同名) */
    public static List<EntrepreneurFinanceListEntity> parse(ArrayList list) {
        // Missing keys leave fields as empty strings.
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<EntrepreneurFinanceListEntity>>() {
        }.getType());
    }
}
