/*
 * Keeps the client-side state of the user's groups: joined groups, members per group id and friend
 * groups. All of it is filled from XNS_GROUP packets that arrive through OnC2SReceivedPacket.
 * Outgoing requests are built as CmdPackets and sent through IMCImpl's packet channel, mostly with
 * a callback that ignores the reply; results arrive later as packets that update the lists and are
 * announced on the default EventBus. Group messages are stored in the database and moved to the
 * front of IMCImpl's recent-message list. The collections are returned as-is, so callers see live
 * contents.
 */
package cn.evvomex.utils.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.evvomex.db.DBMgr;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsGroupItem;
import cn.evvomex.model.ImsGroupMemberItem;
import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.model.ImsMessageItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import org.greenrobot.eventbus.EventBus;

/**
 * 群管理: 已加入的群、群成员、好友分组和群消息; 经 IM 核心的数据包通道收发 XNS_GROUP 数据包
 */
public class GroupMgrImpl {

    private final IMCImpl m_IMCImpl;
    /**
     * Ordered by arrival of GROUP_ITEM packets; a group id appears at most once, because
     * GROUP_ITEM updates an existing entry instead of adding one.
     */
    private final List<ImsGroupInfo> m_listGroup = new ArrayList<>();
    /**
     * Keyed by group id; each list holds at most one item per user, because GROUP_MEMBER_ITEM
     * removes the old item before adding.
     */
    private final Map<Long, List<ImsGroupMemberItem>> m_mapMember = new HashMap<>();
    /**
     * USER_GROUP_ITEM appends without a duplicate check, and only Clear empties the list.
     */
    private final List<ImsGroupItem> m_listUserGroup = new ArrayList<>();

    public GroupMgrImpl(IMCImpl imcImpl) {
        m_IMCImpl = imcImpl;
    }

    /** 登录后取本人的群、群成员和好友分组(以数据包陆续送达) */
    public void FetchGroupList() {
        // Clearing first keeps a repeated fetch, for example after logging in again, from mixing
        // with old data.
        Clear();
        m_IMCImpl.SendPacket(new CmdPacket("XNS_GROUP", "FETCH_GROUP"), IMCImpl.m_ignoreCallBack);
    }

    /** 退出登录时清空 */
    public void Clear() {
        m_listGroup.clear();
        m_mapMember.clear();
        m_listUserGroup.clear();
    }

    /** 已加入的群(同一列表) */
    public List<ImsGroupInfo> GetGroupItem() {
        // The internal list itself is returned, not a copy.
        return m_listGroup;
    }

    /** 已加入的群, 不是成员时为 null */
    public ImsGroupInfo GetGroupInfo(long ulGroupId) {
        for (ImsGroupInfo groupInfo : m_listGroup) {
            if (groupInfo.m_ulGroupID == ulGroupId) {
                return groupInfo;
            }
        }
        return null;
    }

    /** 向服务器取群资料, 结果以 FETCH_GROUP_BASEINFO 数据包送达 */
    public void FetchGroupInfo(long ulGroupId) {
        CmdPacket packet = new CmdPacket("XNS_GROUP", "FETCH_GROUP_BASEINFO");
        packet.PutAttrib("groupid", ulGroupId);
        m_IMCImpl.SendPacket(packet, IMCImpl.m_ignoreCallBack);
    }

    /** 群成员, 尚未取到时为 null */
    public List<ImsGroupMemberItem> GetGroupMemberList(String szGroupId) {
        // szGroupId must be a decimal number; Long.parseLong throws NumberFormatException
        // otherwise.
        return m_mapMember.get(Long.parseLong(szGroupId));
    }

    public ImsGroupMemberItem GetGroupMemberItem(long ulGroupId, long ulUserId) {
        List<ImsGroupMemberItem> list = m_mapMember.get(ulGroupId);
        if (list != null) {
            for (ImsGroupMemberItem item : list) {
                if (item.m_imsUserInfo.m_ulUserID == ulUserId) {
                    return item;
                }
            }
        }
        return null;
    }

    /** 成员身份("creator"、"manager" 或其他), 不是成员时为 "" */
    public String GetMemberType(long ulGroupId, long ulUserId) {
        ImsGroupMemberItem item = GetGroupMemberItem(ulGroupId, ulUserId);
        return item == null ? "" : item.m_szMemberType;
    }

    /** 好友分组 */
    public List<ImsGroupItem> GetUserGroupItem() {
        return m_listUserGroup;
    }

    /** 某群的最近消息, 没有时为 null */
    public ImsMessageItem GetGroupMessage(long ulGroupId) {
        // Walks IMCImpl's recent list and returns the first item whose group message has this
        // group id.
        for (ImsMessageItem item : m_IMCImpl.GetImsRecentMessageItem()) {
            if (item.m_imsGroupMessageItem.m_ulGroupID == ulGroupId) {
                return item;
            }
        }
        return null;
    }

    /** 把消息作为该群的最新一条放到最近消息的最前面 */
    public ImsMessageItem AddImsMessageItem(ImsGroupMessage message) {
        // Passes the group's existing recent item, or null when it has none, to
        // PutRecentItemFirst, then sets this message on the item that comes back.
        ImsMessageItem item = m_IMCImpl.PutRecentItemFirst(GetGroupMessage(message.m_ulGroupID));
        item.m_imsGroupMessageItem = message;
        return item;
    }

    /** 收到的群数据包先经这里(存群、成员和消息), 再交给各页面 */
    public void OnC2SReceivedPacket(CmdPacket packet) {
        // Packets from other namespaces return without changing anything.
        if (!packet.GetXns().equals("XNS_GROUP")) {
            return;
        }
        String szCmd = packet.GetCmd();
        // groupid is read once for every command; a packet without it gives 0.
        long ulGroupId = packet.GetAttribUL("groupid");
        if (szCmd.equals("GROUP_ITEM")) {
            // A known group is updated in place, so references already handed out see the new
            // values.
            ImsGroupInfo groupInfo = GetGroupInfo(ulGroupId);
            if (groupInfo == null) {
                groupInfo = new ImsGroupInfo();
                m_listGroup.add(groupInfo);
            }
            PopCmdPacketToImsGroupInfo(packet, groupInfo);
            EventBus.getDefault().post(groupInfo);
        } else if (szCmd.equals("GROUP_MEMBER_ITEM")) {
            ImsGroupMemberItem item = new ImsGroupMemberItem();
            item.m_ulGroupID = ulGroupId;
            item.m_szMemberName = packet.GetAttrib("membername");
            item.m_szMemberEmail = packet.GetAttrib("memberemail");
            item.m_szMemberMobile = packet.GetAttrib("membermobile");
            item.m_szMemberRemark = packet.GetAttrib("memberremark");
            item.m_szMemberType = packet.GetAttrib("membertype");
            // The user info is built from the same packet's attributes.
            item.m_imsUserInfo = new ImsUserInfo(packet);
            // Removing any earlier item for this user first makes a repeated GROUP_MEMBER_ITEM
            // replace the item instead of adding a duplicate.
            RemoveMember(ulGroupId, item.m_imsUserInfo.m_ulUserID);
            List<ImsGroupMemberItem> list = m_mapMember.get(ulGroupId);
            if (list == null) {
                list = new ArrayList<>();
                m_mapMember.put(ulGroupId, list);
            }
            list.add(item);
            EventBus.getDefault().post(new EventBaseModel("ADD_GROUP_ITEM"));
        } else if (szCmd.equals("SET_MEMBER_TYPE")) {
            ImsGroupMemberItem item = GetGroupMemberItem(ulGroupId, packet.GetAttribUL("userid"));
            if (item != null) {
                item.m_szMemberType = packet.GetAttrib("membertype");
            }
            // The event is posted even when the member was not found.
            EventBus.getDefault().post(new EventBaseModel("SET_MEMBER_TYPE"));
        } else if (szCmd.equals("USER_GROUP_ITEM")) {
            ImsGroupItem item = new ImsGroupItem();
            item.m_ulGroupID = ulGroupId;
            item.m_szGroupName = packet.GetAttrib("groupname");
            // Unlike the other commands, this one posts no event.
            m_listUserGroup.add(item);
        } else if (szCmd.equals("GROUP_MSG") || szCmd.equals("GET_LEAVE_WORD")) {
            ImsGroupMessage message = new ImsGroupMessage();
            // Live GROUP_MSG and stored GET_LEAVE_WORD messages are parsed the same way.
            PopCmdPakcetToImsGroupMessage(packet, message);
            // The message is saved to the database under the local user id before the recent list
            // changes.
            DBMgr.InsertGroupMsg(m_IMCImpl.GetLocalUserID(), message);
            ImsMessageItem item = AddImsMessageItem(message);
            // The unread count grows only when the user is not in this group's chat: two messages
            // while another chat is open add 2.
            if (!m_IMCImpl.IsChatNow("group", ulGroupId)) {
                item.m_nMessageCount++;
            }
        } else if (szCmd.equals("MESSAGE_ACK")) {
            // Marks the stored message with this msgid as acknowledged, using the packet's ack
            // value.
            DBMgr.UpdateGroupMsgAck(packet.GetAttribUL("ack"), packet.GetAttrib("msgid"));
        } else if (szCmd.equals("DELETE_GROUP")) {
            RemoveGroup(ulGroupId);
            EventBus.getDefault().post(new EventBaseModel("DELETE_GROUP", ulGroupId + "", 0));
        } else if (szCmd.equals("EXIT_GROUP") || szCmd.equals("DELETE_GROUP_MEMBER")) {
            // For EXIT_GROUP the leaving member is the sender; for DELETE_GROUP_MEMBER it is the
            // memberid attribute.
            long ulMemberId = szCmd.equals("EXIT_GROUP") ? packet.GetFromUID() : packet.GetAttribUL("memberid");
            // If the local user is the one leaving or removed, the whole group and its members are
            // dropped; otherwise only that member is.
            if (ulMemberId == m_IMCImpl.GetLocalUserID()) {
                RemoveGroup(ulGroupId);
            } else {
                RemoveMember(ulGroupId, ulMemberId);
            }
            // The event carries the group id as a string and the member id as a number.
            EventBus.getDefault().post(new EventBaseModel("EXIT_GROUP", ulGroupId + "", ulMemberId));
        }
    }

    private void RemoveGroup(long ulGroupId) {
        // When the group is unknown, GetGroupInfo gives null and remove(null) leaves the list
        // unchanged.
        m_listGroup.remove(GetGroupInfo(ulGroupId));
        m_mapMember.remove(ulGroupId);
    }

    private void RemoveMember(long ulGroupId, long ulUserId) {
        List<ImsGroupMemberItem> list = m_mapMember.get(ulGroupId);
        if (list != null) {
            list.remove(GetGroupMemberItem(ulGroupId, ulUserId));
        }
    }

    /** 数据包里的群资料填入 groupInfo */
    public void PopCmdPacketToImsGroupInfo(CmdPacket packet, ImsGroupInfo groupInfo) {
        // The group id is read from the packet again, so a new ImsGroupInfo gets its id here.
        groupInfo.m_ulGroupID = packet.GetAttribUL("groupid");
        groupInfo.m_szGroupName = packet.GetAttrib("groupname");
        groupInfo.m_ulCreatorID = packet.GetAttribUL("groupcreator");
        groupInfo.m_szUserName = packet.GetAttrib("groupusername");
        groupInfo.m_ulCreateTime = packet.GetAttribUL("grouptime");
        groupInfo.m_ulGroupType = packet.GetAttribUL("grouptype");
        groupInfo.m_szBulletin = packet.GetAttrib("groupbulletin");
        groupInfo.m_szTheme = packet.GetAttrib("grouptheme");
        // groupmode keeps only its low byte, 0 to 255.
        groupInfo.m_ucGroupMode = packet.GetAttribUC("groupmode");
        groupInfo.m_ulGroupFileSpace = packet.GetAttribUL("groupfilespace");
        groupInfo.m_ulGroupFileUsed = packet.GetAttribUL("groupfileused");
        groupInfo.m_ulGroupHeader = packet.GetAttribUL("groupheader");
        groupInfo.m_szGroupProvince = packet.GetAttrib("groupprovince");
        groupInfo.m_szGroupCity = packet.GetAttrib("groupcity");
        groupInfo.m_szGroupImage = packet.GetAttrib("groupimage");
        groupInfo.m_szIsShow = packet.GetAttrib("isshow");
    }

    /** 数据包(实时或历史)里的群消息填入 message */
    public void PopCmdPakcetToImsGroupMessage(CmdPacket packet, ImsGroupMessage message) {
        // IMCImpl fills the fields shared with one-to-one messages; the group-only fields follow.
        m_IMCImpl.PopCmdPakcetToImsMessage(packet, message);
        message.m_ulGroupID = packet.GetAttribUL("groupid");
        message.m_szFromUserName = packet.GetAttrib("fromname");
        message.m_szLinkName = packet.GetAttrib("linkname");
    }

    /** 发出一条群消息; 服务器以 MESSAGE_ACK(ack = 行号)回执, 并转给其他成员 */
    public void SendGroupMessage(ImsGroupMessage message) {
        // IMCImpl builds the packet with the message's shared fields, and the group fields are
        // added on top.
        CmdPacket packet = m_IMCImpl.MessagePacket("XNS_GROUP", "GROUP_MSG", message);
        packet.PutAttrib("groupid", message.m_ulGroupID);
        packet.PutAttrib("fromname", message.m_szFromUserName);
        packet.PutAttrib("linkname", message.m_szLinkName);
        m_IMCImpl.SendPacket(packet, IMCImpl.m_ignoreCallBack);
        // The message goes into the recent list right after sending, without waiting for
        // MESSAGE_ACK and without touching the unread count.
        AddImsMessageItem(message);
    }

    /** 申请加群(附理由); 结果 ret 为 "ok" */
    public void JoinGroup(long ulGroupId, String szGroupName, String szReason, ResultStringCallBack callBack) {
        CmdPacket packet = new CmdPacket("XNS_GROUP", "JOIN_GROUP");
        packet.PutAttrib("groupid", ulGroupId);
        packet.PutAttrib("groupname", szGroupName);
        packet.PutAttrib("note", szReason);
        m_IMCImpl.SendPacket(packet, callBack);
    }

    /** 申请加群(附备注), 由服务器转给群主 */
    public void JoinGroup(long ulGroupId, long ulCreatorId, String szNote) {
        // Unlike the other overload, this one sends groupcreator instead of groupname and gives no
        // result to the caller.
        CmdPacket packet = new CmdPacket("XNS_GROUP", "JOIN_GROUP");
        packet.PutAttrib("groupid", ulGroupId);
        packet.PutAttrib("groupcreator", ulCreatorId);
        packet.PutAttrib("note", szNote);
        m_IMCImpl.SendPacket(packet, IMCImpl.m_ignoreCallBack);
    }

    /** 接受或拒绝加群邀请, 由服务器告诉邀请人 */
    public void AcceptInviteGroup(long ulGroupId, long ulUserId) {
        SendInviteAnswer("ACCEPT_INVITE_GROUP", ulGroupId, ulUserId);
    }

    public void RejectInviteGroup(long ulGroupId, long ulUserId) {
        SendInviteAnswer("REJECT_INVITE_GROUP", ulGroupId, ulUserId);
    }

    private void SendInviteAnswer(String szCmd, long ulGroupId, long ulUserId) {
        // Accept and reject differ only in the command name.
        CmdPacket packet = new CmdPacket("XNS_GROUP", szCmd);
        packet.PutAttrib("groupid", ulGroupId);
        packet.PutAttrib("userid", ulUserId);
        m_IMCImpl.SendPacket(packet, IMCImpl.m_ignoreCallBack);
    }

    /** 与好友建群(本人为群主); 结果 ret 为 "ok", 群和成员随后以数据包送达 */
    public void CreateGroup(String szGroupName, long ulFriendId, ResultStringCallBack callBack) {
        CmdPacket packet = new CmdPacket("XNS_GROUP", "CREATE_GROUP");
        packet.PutAttrib("groupname", szGroupName);
        packet.PutAttrib("userid", ulFriendId);
        m_IMCImpl.SendPacket(packet, callBack);
    }

    /** 退出群(isCreate 为 0)或解散群(1, 群主); 结果 ret 为 "ok" */
    public void DeleteExitGroup(long ulGroupId, int isCreate, ResultStringCallBack callBack) {
        // Any isCreate value other than 1 sends EXIT_GROUP.
        CmdPacket packet = new CmdPacket("XNS_GROUP", isCreate == 1 ? "DELETE_GROUP" : "EXIT_GROUP");
        packet.PutAttrib("groupid", ulGroupId);
        m_IMCImpl.SendPacket(packet, callBack);
    }
}
