/*
 * Stand-in back end: the home page (ads, spaces, events, news, projects, service agencies) and the app's version
 * file (see StubServer).
 */
package cn.evvomex.stub;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeApi {

    public final List<Map<String, String>> ads = new ArrayList<>();
    private final List<Map<String, String>> spaces = new ArrayList<>();
    private final List<Map<String, String>> actions = new ArrayList<>();
    public final List<Map<String, String>> news = new ArrayList<>();
    private final List<Map<String, String>> projects = new ArrayList<>();
    private final List<Map<String, String>> agencies = new ArrayList<>();
    /** The newest version of the app: versionCode, versionName, url, content. */
    public Map<String, String> version;

    HomeApi(StubServer server) {
        for (Map<String, String> item : StubServer.seed("home.json")) {
            String kind = item.remove("kind");
            switch (kind) {
                case "ad": ads.add(item); break;
                case "space": spaces.add(item); break;
                case "action": actions.add(item); break;
                case "news": news.add(item); break;
                case "project": projects.add(item); break;
                case "agency": agencies.add(item); break;
                default: version = item; break;
            }
        }
        server.route("HomeAdModelResource", this::ads);
        server.route("FetchSpaceTop", r -> page(spaces, r, "m_szName",
                "province", "m_szProvince", "city", "m_szCity", "district", "m_szDistrict", "type", "m_szType",
                "area", "m_szArea", "price", "m_szPrice", "facility", "m_szFacility", "policy", "m_szPolicy"));
        server.route("FetchAction", r -> page(actions, r, "m_szTitle",
                "type", "m_szType", "province", "m_szProvince", "city", "m_szCity", "district", "m_szDistrict",
                "organizer", "m_szOrganizer", "status", "m_szStatus"));
        server.route("FetchDoublePolicy", r -> page(news, r, "m_szTitle", "type", "m_szType"));
        server.route("FetchEntrepreneurFinanceList", r -> page(projects, r, "m_szName",
                "industry", "m_szIndustry", "stage", "m_szStage", "province", "m_szProvince", "city", "m_szCity",
                "district", "m_szDistrict", "financing", "m_szFinancing", "amount", "m_szAmount", "status", "m_szStatus"));
        server.route("FetchFwtagency", r -> page(agencies, r, "m_szAgencyName",
                "type", "m_szType", "province", "m_szProvince", "city", "m_szCity", "district", "m_szDistrict",
                "level", "m_szLevel"));
        server.route("ver.json", r -> version);
    }

    /** The ads, each with its parameters as an object. */
    private Object ads(StubServer.Request request) {
        List<Map<String, Object>> reply = new ArrayList<>();
        for (Map<String, String> ad : ads) {
            Map<String, Object> item = new LinkedHashMap<>(ad);
            item.put("mapParameters", new Gson().fromJson(ad.get("mapParameters"), Map.class));
            reply.add(item);
        }
        return reply;
    }

    /**
     * The items whose name holds the "key" argument and whose fields equal the other arguments that were sent
     * (pairs of argument and field), from row "startrow", at most "rowcount" of them.
     */
    static Object page(List<Map<String, String>> items, StubServer.Request request, String nameField,
                               String... argumentFields) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> item : items) {
            boolean match = item.get(nameField).contains(request.get("key"));
            for (int i = 0; i < argumentFields.length; i += 2) {
                String value = request.get(argumentFields[i]);
                match &= value.isEmpty() || value.equals(item.get(argumentFields[i + 1]));
            }
            if (match) {
                found.add(item);
            }
        }
        return request.rows(found);
    }
}
