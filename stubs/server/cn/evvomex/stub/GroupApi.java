/*
 * Stand-in back end: groups (see StubServer). The groups, their members and messages, the users' friend groups and
 * to-do items; the XNS_GROUP packets of the IM channel (loading a user's groups, group messages sent to every
 * member, join / invite answers, exit and dissolve, member types, a new group of a user and a friend), group search
 * and ranking, member lists, group history, group settings, adding a member and the to-do state.
 */
package cn.evvomex.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupApi {

    /** Keys of a group as its packets carry them. */
    private static final String[] GROUP = {"groupid", "groupname", "groupcreator", "grouptime", "grouptype",
            "groupbulletin", "grouptheme", "groupmode", "groupfilespace", "groupfileused", "groupheader", "groupprovince",
            "groupcity", "groupimage", "isshow"};

    private final StubServer server;
    private final List<Map<String, String>> groups = new ArrayList<>();
    private final List<Map<String, String>> members = new ArrayList<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final List<Map<String, String>> userGroups = new ArrayList<>();
    private final List<Map<String, String>> todos = new ArrayList<>();
    /** Join requests and invitation answers, as sent. */
    public final List<Map<String, String>> requests = new ArrayList<>();
    /** Message ids each user has deleted from a group's history ("user/msgid"). */
    private final Set<String> deleted = new HashSet<>();
    private int lastId = 0;

    GroupApi(StubServer server) {
        this.server = server;
        for (Map<String, String> row : StubServer.seed("groups.json")) {
            String kind = row.remove("kind");
            if (kind.equals("group")) {
                groups.add(row);
            } else if (kind.equals("member")) {
                members.add(row);
            } else if (kind.equals("message")) {
                Map<String, String> message = packet("GROUP_MSG", Long.parseLong(row.remove("from")));
                message.putAll(row);
                message.put("msgid", "g" + ++lastId);
                messages.add(message);
            } else if (kind.equals("usergroup")) {
                userGroups.add(row);
            } else {
                todos.add(row);
            }
        }
        server.route("SearchGroup", this::searchGroup);
        server.route("FetchGroupRank", this::fetchGroupRank);
        server.route("FetchGroupMember", r -> memberPackets(r.get("groupid")));
        server.route("FetchGroupLeaveWord", this::fetchGroupLeaveWord);
        server.route("DeleteGroupWord", this::deleteGroupWord);
        server.route("DeleteGroupWordByWordId", r -> {
            deleted.add(r.get("userid") + "/" + r.get("msgid"));
            return StubServer.ret("ok");
        });
        server.route("SetGroupInfo", this::setGroupInfo);
        server.route("addGroupMember", this::addGroupMember);
        server.route("updateState", this::updateState);
    }

    /**
     * An XNS_GROUP packet from a user's app (ImApi passes them on); tests speak for a member through this too.
     * The reply is what the sender's SendPacket call answers.
     */
    public Map<String, String> send(long from, Map<String, String> packet) {
        synchronized (server) {
            packet = new LinkedHashMap<>(packet);
            packet.put("from", String.valueOf(from));
            String cmd = packet.get("cmd");
            String groupId = packet.getOrDefault("groupid", "");
            Map<String, String> group = group(groupId);
            if (cmd.equals("FETCH_GROUP")) {
                for (Map<String, String> each : groups) {
                    if (member(each.get("groupid"), from) != null) {
                        sendGroup(from, each);
                    }
                }
                for (Map<String, String> each : userGroups) {
                    if (each.get("userid").equals(String.valueOf(from))) {
                        Map<String, String> item = packet("USER_GROUP_ITEM", 0);
                        item.putAll(each);
                        server.im.deliver(from, item);
                    }
                }
                return StubServer.ret("ok");
            }
            if (cmd.equals("CREATE_GROUP")) { // a group of the sender (creator) and a friend; both are sent it
                long friend = Long.parseLong(packet.get("userid"));
                long id = 2000;
                for (Map<String, String> each : groups) {
                    id = Math.max(id, Long.parseLong(each.get("groupid")));
                }
                Map<String, String> created = new LinkedHashMap<>();
                created.put("groupid", String.valueOf(id + 1));
                created.put("groupname", packet.get("groupname"));
                created.put("groupcreator", String.valueOf(from));
                created.put("grouptime", String.valueOf(System.currentTimeMillis() / 1000));
                created.put("isshow", "0");
                groups.add(created);
                addMember(created.get("groupid"), from, "creator", "");
                addMember(created.get("groupid"), friend, "member", "");
                sendGroup(from, created);
                sendGroup(friend, created);
                Map<String, String> reply = StubServer.ret("ok");
                reply.put("groupid", created.get("groupid"));
                return reply;
            }
            if (group == null) {
                return StubServer.ret("nogroup");
            }
            if (cmd.equals("FETCH_GROUP_BASEINFO")) {
                server.im.deliver(from, groupPacket("FETCH_GROUP_BASEINFO", group));
            } else if (cmd.equals("GROUP_MSG")) {
                if (member(groupId, from) == null) {
                    return StubServer.ret("notmember");
                }
                Map<String, String> reply = StubServer.ack("XNS_GROUP", packet, "g" + ++lastId);
                messages.add(packet);
                reply.put("groupid", groupId);
                server.im.deliver(from, reply);
                toMembers(groupId, from, StubServer.withoutData(packet));
            } else if (cmd.equals("JOIN_GROUP") || cmd.endsWith("INVITE_GROUP")) {
                requests.add(packet);
                String to = cmd.equals("JOIN_GROUP") ? group.get("groupcreator") : packet.get("userid");
                server.im.deliver(Long.parseLong(to), packet);
            } else if (cmd.equals("EXIT_GROUP")) {
                Map<String, String> member = member(groupId, from);
                if (member == null || group.get("groupcreator").equals(String.valueOf(from))) {
                    return StubServer.ret("error");
                }
                toMembers(groupId, 0, packet);
                members.remove(member);
            } else if (cmd.equals("SET_MEMBER_TYPE")) { // the creator makes a member a manager or a plain member
                Map<String, String> member = member(groupId, Long.parseLong(packet.get("userid")));
                if (member == null || !group.get("groupcreator").equals(String.valueOf(from))) {
                    return StubServer.ret("error");
                }
                member.put("membertype", packet.get("membertype"));
                toMembers(groupId, 0, packet);
            } else if (cmd.equals("DELETE_GROUP")) {
                if (!group.get("groupcreator").equals(String.valueOf(from))) {
                    return StubServer.ret("error");
                }
                toMembers(groupId, 0, packet);
                members.removeIf(m -> m.get("groupid").equals(groupId));
                groups.remove(group);
            }
            return StubServer.ret("ok");
        }
    }

    public Map<String, String> group(String groupId) {
        for (Map<String, String> group : groups) {
            if (group.get("groupid").equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /** A group member's row, or null. */
    public Map<String, String> member(String groupId, long userId) {
        for (Map<String, String> member : members) {
            if (member.get("groupid").equals(groupId) && member.get("userid").equals(String.valueOf(userId))) {
                return member;
            }
        }
        return null;
    }

    /** Every group message sent (for the IM's voice, image and red-packet calls). */
    public List<Map<String, String>> messages() {
        return messages;
    }

    /** A message the back end sends in a member's name (a paid red packet, ImApi.redbag): kept, passed to the others. */
    void post(String groupId, String fromName, Map<String, String> message) {
        long from = Long.parseLong(message.get("from"));
        message.putAll(packet("GROUP_MSG", from));
        message.put("groupid", groupId);
        message.put("fromname", fromName);
        message.put("linkname", server.users.byId(from).get("username"));
        message.put("msgid", "g" + ++lastId);
        messages.add(message);
        toMembers(groupId, from, message);
    }

    private void toMembers(String groupId, long except, Map<String, String> packet) {
        for (Map<String, String> member : members) {
            long userId = Long.parseLong(member.get("userid"));
            if (member.get("groupid").equals(groupId) && userId != except) {
                server.im.deliver(userId, packet);
            }
        }
    }

    private Map<String, String> groupPacket(String cmd, Map<String, String> group) {
        Map<String, String> packet = packet(cmd, 0);
        for (String key : GROUP) {
            packet.put(key, group.getOrDefault(key, ""));
        }
        packet.put("groupusername", server.users.byId(Long.parseLong(group.get("groupcreator"))).get("nickname"));
        packet.put("ret", "ok");
        return packet;
    }

    private List<Map<String, String>> memberPackets(String groupId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> member : members) {
            if (member.get("groupid").equals(groupId)) {
                list.add(memberPacket(member));
            }
        }
        return list;
    }

    private Map<String, String> memberPacket(Map<String, String> member) {
        Map<String, String> packet = packet("GROUP_MEMBER_ITEM", 0);
        packet.putAll(server.users.profile(server.users.byId(Long.parseLong(member.get("userid")))));
        packet.putAll(member);
        if (packet.get("membername").isEmpty()) {
            packet.put("membername", packet.get("nickname"));
        }
        return packet;
    }

    /** Public groups whose name holds the key, paged. */
    private Object searchGroup(StubServer.Request request) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> group : groups) {
            if (group.get("isshow").equals("1") && group.get("groupname").contains(request.get("key"))) {
                found.add(group);
            }
        }
        return page(found, "SEARCH_GROUP", request);
    }

    /** Public groups, the most members first, paged. */
    private Object fetchGroupRank(StubServer.Request request) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> group : groups) {
            if (group.get("isshow").equals("1")) {
                found.add(group);
            }
        }
        found.sort(Comparator.comparingInt((Map<String, String> g) -> -memberPackets(g.get("groupid")).size()));
        return page(found, "FETCH_GROUP_RANK", request);
    }

    private List<Map<String, String>> page(List<Map<String, String>> found, String cmd, StubServer.Request request) {
        List<Map<String, String>> reply = new ArrayList<>();
        for (Map<String, String> group : request.rows(found)) {
            reply.add(groupPacket(cmd, group));
        }
        return reply;
    }

    /** A group's messages the user has not deleted, newest first, filtered by key, paged. */
    private Object fetchGroupLeaveWord(StubServer.Request request) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> message : messages) {
            if (message.get("groupid").equals(request.get("groupid")) && message.get("message").contains(request.get("key"))
                    && !deleted.contains(request.get("userid") + "/" + message.get("msgid"))) {
                Map<String, String> copy = StubServer.withoutData(message);
                copy.put("cmd", "GET_LEAVE_WORD");
                found.add(0, copy);
            }
        }
        found.sort(Comparator.comparingLong((Map<String, String> m) -> -Long.parseLong(m.get("time"))));
        return request.rows(found);
    }

    private Object deleteGroupWord(StubServer.Request request) {
        for (Map<String, String> message : messages) {
            if (message.get("groupid").equals(request.get("groupid"))) {
                deleted.add(request.get("userid") + "/" + message.get("msgid"));
            }
        }
        return StubServer.ret("ok");
    }

    /** The creator or a manager changes one of the group's values; the members are sent the group again. */
    private Object setGroupInfo(StubServer.Request request) {
        Map<String, String> user = server.users.bySession(request.get("sessionid"));
        Map<String, String> group = group(request.get("groupid"));
        Map<String, String> member = user == null ? null : member(request.get("groupid"), Long.parseLong(user.get("userid")));
        if (group == null || member == null || !(member.get("membertype").equals("creator")
                || member.get("membertype").equals("manager"))) {
            return StubServer.ret("error");
        }
        group.put(request.get("key"), request.get("value"));
        toMembers(group.get("groupid"), 0, groupPacket("GROUP_ITEM", group));
        return StubServer.ret("ok");
    }

    /** A user joins (an accepted invitation): he is sent the group and its members, the others the new member. */
    private Object addGroupMember(StubServer.Request request) {
        String groupId = request.get("groupid");
        long userId = request.getLong("userid");
        Map<String, String> group = group(groupId);
        if (group == null || server.users.byId(userId) == null || member(groupId, userId) != null) {
            return StubServer.ret("error");
        }
        toMembers(groupId, userId, memberPacket(addMember(groupId, userId, "member", request.get("membername"))));
        sendGroup(userId, group);
        return StubServer.ret("ok");
    }

    private Map<String, String> addMember(String groupId, long userId, String type, String name) {
        Map<String, String> member = new LinkedHashMap<>();
        member.put("groupid", groupId);
        member.put("userid", String.valueOf(userId));
        member.put("membertype", type);
        member.put("membername", name);
        member.put("memberremark", "");
        members.add(member);
        return member;
    }

    /** A user is sent a group and its members. */
    private void sendGroup(long userId, Map<String, String> group) {
        server.im.deliver(userId, groupPacket("GROUP_ITEM", group));
        for (Map<String, String> item : memberPackets(group.get("groupid"))) {
            server.im.deliver(userId, item);
        }
    }

    /** The session's user marks one of his to-do items handled. */
    private Object updateState(StubServer.Request request) {
        Map<String, String> user = server.users.bySession(request.get("sessionid"));
        for (Map<String, String> todo : todos) {
            if (user != null && todo.get("uid").equals(request.get("uid")) && todo.get("userid").equals(user.get("userid"))
                    && !"handled".equals(todo.get("state"))) {
                todo.put("state", "handled");
                return StubServer.ret("ok");
            }
        }
        return StubServer.ret("error");
    }

    public Map<String, String> todo(String uid) {
        for (Map<String, String> todo : todos) {
            if (todo.get("uid").equals(uid)) {
                return todo;
            }
        }
        return null;
    }

    private static Map<String, String> packet(String cmd, long from) {
        return StubServer.packet("XNS_GROUP", cmd, from);
    }
}
