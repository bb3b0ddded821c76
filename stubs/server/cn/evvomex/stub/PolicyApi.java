/*
 * Stand-in back end: policy news (lists, details, collecting), experts and companies (see StubServer).
 */
package cn.evvomex.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyApi {

    private final List<Map<String, String>> news = new ArrayList<>();
    private final List<Map<String, String>> experts = new ArrayList<>();
    private final List<Map<String, String>> companies = new ArrayList<>();
    /** The news items each user collected, as "userid/newsid". */
    private final Set<String> collected = new HashSet<>();
    private final StubServer server;

    PolicyApi(StubServer server) {
        this.server = server;
        for (Map<String, String> item : StubServer.seed("policy.json")) {
            String kind = item.remove("kind");
            switch (kind) {
                case "news": news.add(item); break;
                case "expert": experts.add(item); break;
                default: companies.add(item); break;
            }
        }
        server.route("FetchTypePlicy", r -> HomeApi.page(news, r, "m_szTitle",
                "type", "m_szType", "state", "m_szState", "place", "m_szPlace", "province", "m_szProvince",
                "city", "m_szCity", "district", "m_szDistrict", "department", "m_szDepartment", "region", "m_szRegion"));
        server.route("FetchNewsDetail", this::detail);
        server.route("CollectNews", this::collect);
        server.route("FetchExpert", r -> HomeApi.page(experts, r, "m_strExpertName",
                "organizetype", "m_strField1", "professionaltitle", "m_strTitle", "type", "m_strExpertType",
                "province", "m_szProvince", "city", "m_szCity", "district", "m_szDistrict"));
        server.route("FetchCompany", r -> HomeApi.page(companies, r, "m_strCorpname",
                "industry", "m_strIndustry", "province", "m_szProvince", "city", "m_szCity"));
    }

    private Map<String, String> byId(String newsId) {
        for (Map<String, String> item : news) {
            if (item.get("m_szNewsID").equals(newsId)) {
                return item;
            }
        }
        return null;
    }

    /** The session's user and the news item as one key of {@link #collected}, or null without a login. */
    private String collectKey(StubServer.Request request) {
        Map<String, String> user = server.users.bySession(request.get("sessionid"));
        return user == null ? null : user.get("userid") + "/" + request.get("newsid");
    }

    /** A news item's detail, marked collected for the session's user when that user collected it. */
    private Object detail(StubServer.Request request) {
        Map<String, String> item = byId(request.get("newsid"));
        if (item == null) {
            return new LinkedHashMap<>();
        }
        Map<String, String> reply = new LinkedHashMap<>(item);
        reply.put("m_ulIsCollection", collected.contains(collectKey(request)) ? "1" : "0");
        return reply;
    }

    /**
     * Collects ("1") or drops ("0") a news item for a logged-in user; the mark is kept per user and comes back in
     * that user's details (the list call carries no session, so its items stay unmarked).
     */
    private Object collect(StubServer.Request request) {
        Map<String, String> reply = new LinkedHashMap<>();
        String key = collectKey(request);
        if (key == null) {
            reply.put("ret", "请先登录");
        } else if (byId(request.get("newsid")) == null) {
            reply.put("ret", "资讯不存在");
        } else {
            if ("1".equals(request.get("collect"))) {
                collected.add(key);
            } else {
                collected.remove(key);
            }
            reply.put("ret", "ok");
        }
        return reply;
    }
}
