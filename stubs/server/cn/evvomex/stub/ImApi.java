/*
 * Stand-in back end: the app's own IM (see StubServer). The packet channel (SendPacket / FetchPacket, a long poll),
 * the friend lists (a request accepted, a friend removed, a profile changed: the users concerned are sent it), every
 * message sent (kept for the history calls), uploaded chat images, voice data, red packets sent once paid and caught
 * (of private and group messages), and the user lookups the chat screens make. Group packets go to GroupApi.
 */
package cn.evvomex.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImApi {

    /** How long FetchPacket waits for a packet before it answers with none (ms). */
    private static final long POLL_WAIT = 3000;
    /** The back end's limit for one red packet, in yuan. */
    private static final String REDBAG_LIMITE = "200";

    private final StubServer server;
    private final Gson gson = new Gson();
    private final List<long[]> friends = new ArrayList<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    /** Message ids each user has deleted from his history. */
    private final Map<Long, Set<String>> deleted = new HashMap<>();
    private final Map<Long, List<Map<String, String>>> queues = new HashMap<>();
    private final Set<String> started = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Who has caught a share of each red packet (by its id). */
    private final Map<String, List<String>> caught = new HashMap<>();
    private int lastId = 0;

    ImApi(StubServer server) {
        this.server = server;
        for (Map<String, String> row : StubServer.seed("im.json")) {
            if (row.get("kind").equals("friend")) {
                friends.add(new long[]{Long.parseLong(row.get("userid")), Long.parseLong(row.get("friendid"))});
            } else {
                Map<String, String> message = packet("MESSAGE", Long.parseLong(row.get("from")));
                message.put("to", row.get("to"));
                message.put("time", row.get("time"));
                message.put("message", row.get("message"));
                message.put("msgid", "m" + ++lastId);
                messages.add(message);
            }
        }
        server.route("SendPacket", this::sendPacket);
        server.route("FetchPacket", this::fetchPacket);
        server.route("FetchUserInfo", this::fetchUserInfo);
        server.route("FetchUserLeaveWord", this::fetchUserLeaveWord);
        server.route("DeleteUserWord", this::deleteUserWord);
        server.route("DeleteUserWordByWordId", this::deleteUserWordByWordId);
        server.route("FetchChatVoice", this::fetchChatVoice);
        server.route("repeat", this::repeat);
        server.route("UploadChatImage", this::uploadChatImage);
        server.route("ChatImage", this::chatImage);
        server.route("CatchRedbag", this::catchRedbag);
        server.route("GetRedbagLimite", r -> StubServer.ret(REDBAG_LIMITE));
    }

    /**
     * A packet from a user, as if his app had sent it: a MESSAGE is stored, answered with MESSAGE_ACK and passed to
     * its addressee; a friend request is passed on. Tests speak for the peer of the app through this.
     */
    public Map<String, String> send(long from, Map<String, String> packet) {
        synchronized (server) {
            if ("XNS_GROUP".equals(packet.get("xns"))) {
                return server.groups.send(from, packet);
            }
            packet = new LinkedHashMap<>(packet);
            packet.put("from", String.valueOf(from));
            String cmd = packet.get("cmd");
            if ("MESSAGE".equals(cmd)) {
                Map<String, String> reply = StubServer.ack("XNS_IM", packet, "m" + ++lastId);
                messages.add(packet);
                queue(from).add(reply);
                queue(Long.parseLong(packet.get("to"))).add(StubServer.withoutData(packet));
            } else if ("ADD_FRIEND".equals(cmd)) {
                queue(Long.parseLong(packet.get("userid"))).add(packet);
            } else if ("ACCEPT_FRIEND".equals(cmd)) { // the two are sent each other's item
                long other = Long.parseLong(packet.get("userid"));
                friends.add(new long[]{other, from});
                queue(from).add(friendItem(other));
                queue(other).add(friendItem(from));
            } else if ("DELETE_FRIEND".equals(cmd)) { // each is told the other is gone
                long other = Long.parseLong(packet.get("userid"));
                if (friends.removeIf(pair -> pair[0] == from && pair[1] == other || pair[0] == other && pair[1] == from)) {
                    for (long[] pair : new long[][]{{from, other}, {other, from}}) {
                        Map<String, String> gone = packet("DELETE_FRIEND", from);
                        gone.put("userid", String.valueOf(pair[1]));
                        queue(pair[0]).add(gone);
                    }
                }
            } else if ("SET_USERINFO".equals(cmd)) { // a user changes his profile: his friends get his item again
                for (String key : new String[]{"nickname", "realname", "theme", "mobile"}) {
                    if (packet.containsKey(key)) {
                        server.users.byId(from).put(key, packet.get(key));
                    }
                }
                for (long friend : friendsOf(from)) {
                    queue(friend).add(friendItem(from));
                }
            }
            server.notifyAll();
            return StubServer.ret("ok");
        }
    }

    /**
     * A paid red packet (OrderApi): the back end sends it as its payer's message, "[红包]" with its id, amount in
     * cents, remark and count, to the friend or to the group; the payer's app finds it in the history.
     */
    void redbag(Map<String, String> redbag) {
        Map<String, String> message = packet("MESSAGE", Long.parseLong(redbag.get("userid")));
        message.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        message.put("message", "[红包]");
        message.put("redid", redbag.get("redid"));
        message.put("redmoney", redbag.get("amount"));
        message.put("remark", redbag.get("remark"));
        message.put("count", redbag.get("count"));
        if (!"0".equals(redbag.get("groupid"))) {
            server.groups.post(redbag.get("groupid"), redbag.get("nickname"), message);
            return;
        }
        message.put("to", redbag.get("friendid"));
        message.put("msgid", "m" + ++lastId);
        messages.add(message);
        deliver(Long.parseLong(message.get("to")), message);
    }

    /** Queues a packet for a user (what his app fetches next). */
    public void deliver(long userId, Map<String, String> packet) {
        synchronized (server) {
            queue(userId).add(packet);
            server.notifyAll();
        }
    }

    /** Takes the packets waiting for a user (what his app would fetch next). */
    public List<Map<String, String>> take(long userId) {
        synchronized (server) {
            List<Map<String, String>> packets = new ArrayList<>(queue(userId));
            queue(userId).clear();
            return packets;
        }
    }

    private Object sendPacket(StubServer.Request request) {
        Map<String, String> user = server.users.bySession(request.get("sessionid"));
        if (user == null) {
            return StubServer.ret("nosession");
        }
        Map<String, String> packet = gson.fromJson(request.get("packet"), new TypeToken<Map<String, String>>() {
        }.getType());
        return send(Long.parseLong(user.get("userid")), packet);
    }

    /** The packets for the session's user; the first call of a session starts with his friend list. */
    private Object fetchPacket(StubServer.Request request) throws InterruptedException {
        String session = request.get("sessionid");
        Map<String, String> user = server.users.bySession(session);
        if (user == null) {
            return StubServer.ret("nosession");
        }
        long id = Long.parseLong(user.get("userid"));
        if (started.add(session)) {
            for (long friend : friendsOf(id)) {
                queue(id).add(0, friendItem(friend));
            }
        }
        long end = System.currentTimeMillis() + POLL_WAIT;
        while (queue(id).isEmpty() && System.currentTimeMillis() < end) {
            server.wait(Math.max(1, end - System.currentTimeMillis()));
            if (server.users.bySession(session) == null) {
                return StubServer.ret("nosession");
            }
        }
        return take(id);
    }

    private Object fetchUserInfo(StubServer.Request request) {
        List<Map<String, String>> reply = new ArrayList<>();
        Map<String, String> user = server.users.byId(request.getLong("userid"));
        if (user != null) {
            Map<String, String> info = packet("FETCH_USER_BASEINFO", 0);
            info.putAll(server.users.profile(user));
            reply.add(info);
        }
        return reply;
    }

    /** The messages between two users that the first has not deleted, newest first, filtered by key, paged. */
    private Object fetchUserLeaveWord(StubServer.Request request) {
        long userId = request.getLong("userid");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> message : between(userId, request.getLong("touserid"))) {
            if (message.get("message").contains(request.get("key"))) {
                found.add(0, StubServer.withoutData(message));
            }
        }
        return request.rows(found);
    }

    private Object deleteUserWord(StubServer.Request request) {
        long userId = request.getLong("userid");
        for (Map<String, String> message : between(userId, request.getLong("touserid"))) {
            deleted(userId).add(message.get("msgid"));
        }
        return StubServer.ret("ok");
    }

    private Object deleteUserWordByWordId(StubServer.Request request) {
        deleted(request.getLong("userid")).add(request.get("msgid"));
        return StubServer.ret("ok");
    }

    private Object fetchChatVoice(StubServer.Request request) {
        Map<String, String> message = byId(request.get("msgid"));
        return StubServer.ret(message == null ? "" : message.getOrDefault("data", ""));
    }

    /** The address of a message's image, for forwarding it. */
    private Object repeat(StubServer.Request request) {
        Map<String, String> message = byId(request.get("msgid"));
        String url = message == null || !images.containsKey(message.get("resources")) ? "error"
                : "http://" + request.host + request.path.replace("/repeat", "/ChatImage") + "?msgid=" + request.get("msgid")
                + "&type=" + request.get("type") + "&bmpnum=" + request.get("bmpnum");
        return StubServer.ret(url);
    }

    private Object uploadChatImage(StubServer.Request request) {
        if (server.users.bySession(request.get("sessionid")) == null || request.body.length == 0) {
            return StubServer.ret("error");
        }
        images.put(request.get("name"), request.body);
        return StubServer.ret("ok");
    }

    /** The uploaded image of a message (none: 404). */
    private Object chatImage(StubServer.Request request) {
        Map<String, String> message = byId(request.get("msgid"));
        return message == null ? null : images.get(message.get("resources"));
    }

    /**
     * A red packet of "count" shares (1 when the message has none): each user catches one share once, "ok" with its
     * money (an even split, the last share taking the rest), "exist" when he has one, "empty" when none are left.
     */
    private Object catchRedbag(StubServer.Request request) {
        Map<String, String> user = server.users.bySession(request.get("sessionid"));
        Map<String, String> red = null;
        for (Map<String, String> message : allMessages()) {
            if (request.get("redbagid").equals(message.get("redid"))) {
                red = message;
            }
        }
        Map<String, String> reply = new HashMap<>();
        List<String> takers = caught.computeIfAbsent(request.get("redbagid"), k -> new ArrayList<>());
        int count = red == null ? 1 : Integer.parseInt(red.getOrDefault("count", "1"));
        if (user == null || red == null) {
            reply.put("ret", "error");
        } else if (takers.contains(user.get("userid"))) {
            reply.put("ret", "exist");
        } else if (takers.size() >= count) {
            reply.put("ret", "empty");
        } else {
            takers.add(user.get("userid"));
            long money = Long.parseLong(red.get("redmoney"));
            reply.put("ret", "ok");
            reply.put("money", String.valueOf(takers.size() < count ? money / count : money - money / count * (count - 1)));
        }
        return reply;
    }

    private List<Map<String, String>> between(long userId, long peerId) {
        List<Map<String, String>> list = new ArrayList<>();
        String a = String.valueOf(userId);
        String b = String.valueOf(peerId);
        for (Map<String, String> message : messages) {
            boolean mine = message.get("from").equals(a) && message.get("to").equals(b)
                    || message.get("from").equals(b) && message.get("to").equals(a);
            if (mine && !deleted(userId).contains(message.get("msgid"))) {
                list.add(message);
            }
        }
        list.sort((x, y) -> Long.compare(Long.parseLong(x.get("time")), Long.parseLong(y.get("time"))));
        return list;
    }

    /** Every message sent, private and group. */
    private List<Map<String, String>> allMessages() {
        List<Map<String, String>> all = new ArrayList<>(messages);
        all.addAll(server.groups.messages());
        return all;
    }

    /** A message (private or group) by its id, or null. */
    private Map<String, String> byId(String msgId) {
        for (Map<String, String> message : allMessages()) {
            if (message.get("msgid").equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    private Set<String> deleted(long userId) {
        return deleted.computeIfAbsent(userId, k -> new HashSet<>());
    }

    private List<Map<String, String>> queue(long userId) {
        return queues.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private List<Long> friendsOf(long userId) {
        List<Long> list = new ArrayList<>();
        for (long[] pair : friends) {
            if (pair[0] == userId || pair[1] == userId) {
                list.add(pair[0] == userId ? pair[1] : pair[0]);
            }
        }
        return list;
    }

    /** A friend's item: his profile. */
    private Map<String, String> friendItem(long userId) {
        Map<String, String> item = packet("FRIEND_ITEM", 0);
        item.putAll(server.users.profile(server.users.byId(userId)));
        return item;
    }

    private static Map<String, String> packet(String cmd, long from) {
        return StubServer.packet("XNS_IM", cmd, from);
    }
}
