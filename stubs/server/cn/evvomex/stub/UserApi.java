/*
 * Stand-in back end: users, login, register and sessions (see StubServer).
 */
package cn.evvomex.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserApi {

    /** Profile keys a user's packets carry (the password stays on the server). */
    private static final String[] PROFILE = {"userid", "username", "nickname", "realname", "theme", "mobile", "role"};
    /** The user's verification state, sent with the login reply (0 for a new user). */
    private static final String[] STATE = {"category", "authstatus", "auditstatus", "step"};

    private final List<Map<String, String>> users = StubServer.seed("users.json");
    private final Map<String, Map<String, String>> sessions = new HashMap<>();

    UserApi(StubServer server) {
        server.route("Login", this::login);
        server.route("Register", this::register);
    }

    public Map<String, String> byName(String name) {
        for (Map<String, String> user : users) {
            if (user.get("username").equals(name)) {
                return user;
            }
        }
        return null;
    }

    public Map<String, String> byId(long id) {
        for (Map<String, String> user : users) {
            if (Long.parseLong(user.get("userid")) == id) {
                return user;
            }
        }
        return null;
    }

    /** The user a session id belongs to, or null. */
    public Map<String, String> bySession(String sessionId) {
        return sessions.get(sessionId);
    }

    /** A user as the app's packets describe one. */
    public Map<String, String> profile(Map<String, String> user) {
        Map<String, String> profile = new LinkedHashMap<>();
        for (String key : PROFILE) {
            profile.put(key, user.getOrDefault(key, ""));
        }
        return profile;
    }

    private Object login(StubServer.Request request) throws Exception {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("xns", "XNS_IM");
        reply.put("cmd", "LOGIN");
        Map<String, String> user = byName(request.get("username"));
        if (user == null) {
            reply.put("ret", "3");
        } else if (!user.get("password").equals(request.get("password"))) {
            reply.put("ret", "4");
        } else {
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            reply.put("ret", "0");
            reply.put("sessionid", session);
            reply.put("token", UUID.randomUUID().toString());
            reply.put("status", "1");
            reply.putAll(profile(user));
            reply.put("remainmoney", user.get("gold"));
            reply.put("quarterid", user.get("quarterid"));
            for (String key : STATE) {
                reply.put(key, user.getOrDefault(key, "0"));
            }
            // the pay password as the app keeps it: its MD5, or empty when the user has set none
            String pay = user.getOrDefault("paypassword", "");
            reply.put("pay_password", pay.isEmpty() ? "" : OrderApi.md5(pay));
        }
        return reply;
    }

    private Object register(StubServer.Request request) {
        String name = request.get("username").trim();
        Map<String, String> reply = new HashMap<>();
        if (name.isEmpty() || request.get("password").isEmpty()) {
            reply.put("ret", "用户名和密码不能为空");
        } else if (byName(name) != null) {
            reply.put("ret", "该用户名已被注册");
        } else {
            long id = 100;
            for (Map<String, String> user : users) {
                id = Math.max(id, Long.parseLong(user.get("userid")));
            }
            Map<String, String> user = new HashMap<>();
            user.put("userid", String.valueOf(id + 1));
            user.put("username", name);
            user.put("password", request.get("password"));
            user.put("nickname", name);
            users.add(user);
            reply.put("ret", "ok");
        }
        return reply;
    }
}
