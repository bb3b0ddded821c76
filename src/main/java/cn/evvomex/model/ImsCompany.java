/*
 * Company record, rebuilt from a server list by converting it to JSON and letting Gson map keys
 * onto same-named fields.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 企业
 */
public class ImsCompany {

    public long m_ulUserID;
    public String m_strCorpname = "";
    /** 所属行业 */
    public String m_strIndustry = "";
    /** 技术领域 */
    public String m_strTechfield = "";

    /** 服务器返回的列表(键与字段同名) */
    public static List<ImsCompany> parse(ArrayList list) {
        // Missing keys leave strings empty and the user id at 0.
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<ImsCompany>>() {
        }.getType());
    }
}
