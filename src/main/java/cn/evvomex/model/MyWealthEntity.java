/*
 * Carries the available balance in sum; parse turns a raw server list into these entities through
 * JsonUtil, using a TypeToken to keep the element type.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 我的资金(可用余额, 元)
 */
public class MyWealthEntity {

    public Double sum = 0.0;

    /** 服务器返回的列表(键与字段同名) */
    public static List<MyWealthEntity> parse(ArrayList list) {
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<MyWealthEntity>>() {
        }.getType());
    }
}
