/*
 * Holds the signed-in user, a friend map and a recent-conversation list, and runs the packet
 * channel to the server. StartChannel saves the session id and starts a daemon thread that loops
 * on FetchPacket, converts each batch to CmdPacket objects and posts them to the main thread for
 * the given notify. OnC2SReceivedPacket handles XNS_IM packets: it stores messages in the
 * database, moves conversations to the top, counts unread and keeps the friend map current.
 * Outgoing packets go through SendPacket, which stamps the local user id and sends them as JSON
 * with the saved session id. StopChannel also empties the friend and recent lists.
 */
package cn.evvomex.utils.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImsMessage;
import cn.evvomex.model.ImsMessageItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.cmdpacket.CmdPacketToModel;
import cn.evvomex.viewModel.UtilModel;
import org.greenrobot.eventbus.EventBus;
import retrofit2.Response;

/**
 * IM 核心: 登录用户、好友、最近消息, 以及经 Cmd.HttpUrl 收发数据包的通道
 */
public class IMCImpl {

    /**
     * Null before SetLocalUserInfo; GetLocalUserID, GetPeerId and GetUserInfo all read it.
     */
    private ImsUserInfo m_localUserInfo;
    /**
     * Keyed by user id; LinkedHashMap keeps insertion order, so a repeated FRIEND_ITEM for the
     * same id replaces the value but keeps its first position.
     */
    private final Map<Long, ImsUserInfo> m_mapFriend = new LinkedHashMap<>();
    /**
     * Index 0 is the newest conversation; AddImsMessageItem reuses the existing item for a peer,
     * so a private conversation appears once.
     */
    private final List<ImsMessageItem> m_listRecentItem = new ArrayList<>();
    /**
     * The initial empty type never equals "user", so before SetChatNow every incoming message
     * counts as unread.
     */
    private String m_szChatType = "";
    private long m_ulChatId = 0;
    /**
     * Saved by StartChannel and sent with every SendPacket and GetRedbagLimite request;
     * StopChannel does not reset it.
     */
    private String m_szSessionId = "";
    private PacketThread m_thread;
    /**
     * Bound to the main looper, so batches reach the notify on the UI thread rather than on the
     * fetch thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    /** 结果不需要时用 */
    static final ResultStringCallBack m_ignoreCallBack = new ResultStringCallBack() {
        @Override
        public void onSuccess(Map<String, String> map) {
        }

        @Override
        public void onFailure(String string) {
        }
    };

    /** 登录成功时设置, 退出时清空 */
    public void SetLocalUserInfo(ImsUserInfo localUserInfo) {
        m_localUserInfo = localUserInfo;
    }

    public ImsUserInfo GetLocalUserInfo() {
        return m_localUserInfo;
    }

    public long GetLocalUserID() {
        // Returns 0 while no user is set, so packets sent then carry sender 0.
        return m_localUserInfo == null ? 0 : m_localUserInfo.m_ulUserID;
    }

    /** 登录后开始取发给本人的数据包, 在主线程交给 notify */
    public void StartChannel(String szSessionId, IPacketNotify notify) {
        // Stopping the previous thread first drops its pending batches, because each delivery
        // checks that thread's own running flag; this call also clears friends and recent items.
        StopChannel();
        m_szSessionId = szSessionId;
        m_thread = new PacketThread(szSessionId, notify);
        m_thread.start();
    }

    /** 退出时停止, 好友和最近消息随之清空 */
    public void StopChannel() {
        if (m_thread != null) {
            // Only clears the flag: the thread finishes any fetch in progress and exits at the
            // next loop test.
            m_thread.m_bRunning = false;
            m_thread = null;
        }
        m_mapFriend.clear();
        m_listRecentItem.clear();
    }

    /**
     * One per StartChannel; each keeps its own session and notify, so a stopped thread never
     * delivers to the new one.
     */
    private class PacketThread extends Thread {
        private final String m_szSession;
        private final IPacketNotify m_notify;
        /**
         * volatile because StopChannel writes it on the caller's thread while run and the posted
         * runnables read it on other threads.
         */
        volatile boolean m_bRunning = true;

        PacketThread(String szSession, IPacketNotify notify) {
            super("ims-packet");
            // Daemon, so a loop blocked in a fetch does not keep the JVM from exiting.
            setDaemon(true);
            m_szSession = szSession;
            m_notify = notify;
        }

        @Override
        public void run() {
            // Each iteration makes one blocking FetchPacket request and starts the next right
            // after posting the batch.
            while (m_bRunning) {
                try {
                    Response<Object> response = UtilHttpRequest.getIUserResource().FetchPacket(m_szSession).execute();
                    // A body that is not a JSON list, such as null or an object, ends the loop for
                    // good; StartChannel must be called again to resume.
                    if (!(response.body() instanceof List)) {
                        break;//会话已失效
                    }
                    final List<CmdPacket> packets = CmdPacketToModel.onFetchCmdPacket(new ArrayList((List) response.body()));
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checks the flag for each packet, so a StopChannel on the main
                            // thread between deliveries drops the rest of the batch.
                            for (CmdPacket packet : packets) {
                                if (m_bRunning) {
                                    m_notify.OnC2SReceivedPacket(packet);
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    // Only IOException leads to a retry, after a 1000 ms wait; an interrupt during
                    // the wait ends the thread.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        return;
                    }
                }
            }
        }
    }

    /** 发出一个数据包, 发送者为本人 */
    public void SendPacket(CmdPacket packet, ResultStringCallBack callBack) {
        // Overwrites any sender already in the packet.
        packet.SetFromUID(GetLocalUserID());
        // The packet's attribute map is serialised with Gson and sent with the session id saved by
        // StartChannel; the reply goes to callBack through UtilModel.FetchMap.
        UtilModel.FetchMap(null, UtilHttpRequest.getIUserResource().SendPacket(m_szSessionId, new Gson().toJson(packet.ToMap())), callBack);
    }

    /** 收到的数据包先经这里(存消息、计未读、记好友), 再交给各页面 */
    public void OnC2SReceivedPacket(CmdPacket packet) {
        // GetXns is dereferenced, so it must not be null; packets of any other namespace are
        // ignored here.
        if (!packet.GetXns().equals("XNS_IM")) {
            return;
        }
        String szCmd = packet.GetCmd();
        // FETCH_LEAVEWORD is treated like a live MESSAGE: stored, then moved to the top of the
        // recent list.
        if (szCmd.equals("MESSAGE") || szCmd.equals("FETCH_LEAVEWORD")) {
            ImsMessage message = new ImsMessage();
            PopCmdPakcetToImsMessage(packet, message);
            // Written to the database before the recent list changes, so it is stored even when it
            // belongs to the open chat.
            DBMgr.InsertImsMsg(GetLocalUserID(), message);
            ImsMessageItem item = AddImsMessageItem(message);
            // Compares the sender, not the peer id. Example: after SetChatNow("user", 42), a
            // message from 42 leaves the count unchanged, while one from 7 adds 1.
            if (!IsChatNow("user", message.m_ulFromUserID)) {
                item.m_nMessageCount++;
            }
        } else if (szCmd.equals("MESSAGE_ACK")) {
            // ack echoes the m_ulRowID that MessagePacket put into the sent packet, so the
            // database can match its row; msgid is passed with it.
            DBMgr.UpdateImsMsgAck(packet.GetAttribUL("ack"), packet.GetAttrib("msgid"));
        } else if (szCmd.equals("FRIEND_ITEM")) {
            ImsUserInfo userInfo = new ImsUserInfo(packet);
            // Inserts or replaces by user id, then posts the ImsUserInfo on the default EventBus
            // for any subscriber.
            m_mapFriend.put(userInfo.m_ulUserID, userInfo);
            EventBus.getDefault().post(userInfo);
        } else if (szCmd.equals("DELETE_FRIEND")) {
            m_mapFriend.remove(packet.GetAttribUL("userid"));
            // Removes by the numeric id but posts the id as the raw attribute string in a
            // DeleteFriend event.
            EventBus.getDefault().post(new EventBaseModel("DeleteFriend", packet.GetAttrib("userid"), 0));
        }
    }

    /** 数据包(实时或历史)的内容填入 message */
    public void PopCmdPakcetToImsMessage(CmdPacket packet, ImsMessage message) {
        // The sender comes from the packet header, the receiver from attribute "to"; status is set
        // to 0 whatever the packet holds.
        message.m_szUID = packet.GetAttrib("msgid");
        message.m_ulFromUserID = packet.GetFromUID();
        message.m_ulToUserID = packet.GetAttribUL("to");
        message.m_ulTime = packet.GetAttribUL("time");
        message.m_szMessage = packet.GetAttrib("message");
        message.m_ulFontSize = packet.GetAttribUL("fontsize");
        message.m_ulFontColor = packet.GetAttribUL("fontcolor");
        message.m_ulFontFlag = packet.GetAttribUL("fontflag");
        message.m_szFontFace = packet.GetAttrib("fontface");
        message.m_ulMessageStatus = 0;
        message.m_ulBmpCount = packet.GetAttribUL("bmpcount");
        message.m_szImageWidth = packet.GetAttrib("width");
        message.m_szImageHeight = packet.GetAttrib("height");
        message.m_szResources = packet.GetAttrib("resources");
        message.m_szHttpData = packet.GetAttrib("httpdata");
        message.m_ulAudioCount = packet.GetAttribUL("audiocount");
        message.m_ulRedenvelopeID = packet.GetAttribUL("redid");
        message.m_ulRedenvelopeMoney = packet.GetAttribUL("redmoney");
        message.m_szRemark = packet.GetAttrib("remark");
    }

    /** 发出一条消息; 服务器以 MESSAGE_ACK(ack = 行号)回执 */
    public void SendMessage(ImsMessage message) {
        // MessagePacket adds no "to", so the receiver is added here for private messages.
        CmdPacket packet = MessagePacket("XNS_IM", "MESSAGE", message);
        packet.PutAttrib("to", message.m_ulToUserID);
        // The direct reply is ignored; the outcome arrives later as a MESSAGE_ACK packet.
        SendPacket(packet, m_ignoreCallBack);
        // The recent list is updated at once without waiting for the server; no database write or
        // unread count happens here.
        AddImsMessageItem(message);
    }

    /** 消息(私聊或群)的内容装入数据包, ack 为本地行号 */
    CmdPacket MessagePacket(String szXns, String szCmd, ImsMessage message) {
        CmdPacket packet = new CmdPacket(szXns, szCmd);
        // This local row id is echoed back in MESSAGE_ACK and handed to DBMgr.UpdateImsMsgAck.
        packet.PutAttrib("ack", message.m_ulRowID);
        packet.PutAttrib("time", message.m_ulTime);
        packet.PutAttrib("message", message.m_szMessage);
        packet.PutAttrib("fontsize", message.m_ulFontSize);
        packet.PutAttrib("fontcolor", message.m_ulFontColor);
        packet.PutAttrib("fontflag", message.m_ulFontFlag);
        packet.PutAttrib("fontface", message.m_szFontFace);
        packet.PutAttrib("bmpcount", message.m_ulBmpCount);
        packet.PutAttrib("width", message.m_szImageWidth);
        packet.PutAttrib("height", message.m_szImageHeight);
        packet.PutAttrib("resources", message.m_szResources);
        packet.PutAttrib("httpdata", message.m_szHttpData);
        packet.PutAttrib("audiocount", message.m_ulAudioCount);
        packet.PutAttrib("redid", message.m_ulRedenvelopeID);
        packet.PutAttrib("redmoney", message.m_ulRedenvelopeMoney);
        packet.PutAttrib("remark", message.m_szRemark);
        // Binary payload is added only when present, as Base64 with NO_WRAP so the JSON value has
        // no line breaks; a null result omits "data" entirely.
        byte[] data = message.GetData();
        if (data != null) {
            packet.PutAttrib("data", Base64.encodeToString(data, Base64.NO_WRAP));
        }
        return packet;
    }

    /** 最近消息(同一列表, 页面直接修改其中的项) */
    public List<ImsMessageItem> GetImsRecentMessageItem() {
        // Callers' edits to this list are seen by GetFriendMessage and AddImsMessageItem, and
        // StopChannel's clearing is seen by callers.
        return m_listRecentItem;
    }

    /** 与某人的最近消息, 没有时为 null */
    public ImsMessageItem GetFriendMessage(long ulUserId) {
        // Linear scan from the newest item; the first item whose message has this peer id wins.
        for (ImsMessageItem item : m_listRecentItem) {
            if (GetPeerId(item.m_imsMessage) == ulUserId) {
                return item;
            }
        }
        return null;
    }

    /** 把消息作为与对方的最新一条放到最近消息的最前面 */
    public ImsMessageItem AddImsMessageItem(ImsMessage message) {
        // Example: list [A (peer 5), B (peer 9)] and a message with peer 9 gives [B, A], with B
        // now holding the new message; the unread count is left to the caller.
        ImsMessageItem item = PutRecentItemFirst(GetFriendMessage(GetPeerId(message)));
        item.m_imsMessage = message;
        return item;
    }

    /** 最近消息的一项(为 null 时新建)移到最前面; 群消息也用 */
    ImsMessageItem PutRecentItemFirst(ImsMessageItem item) {
        if (item == null) {
            item = new ImsMessageItem();
        } else {
            // Removing before add(0) keeps the item from appearing twice.
            m_listRecentItem.remove(item);
        }
        m_listRecentItem.add(0, item);
        return item;
    }

    private long GetPeerId(ImsMessage message) {
        // A non-zero m_ulUserId wins; otherwise the peer is whichever side is not the local user.
        // Example: local id 10, from 10 to 20 gives 20; from 30 to 10 gives 30.
        if (message.m_ulUserId != 0) {
            return message.m_ulUserId;
        }
        return message.m_ulFromUserID == GetLocalUserID() ? message.m_ulToUserID : message.m_ulFromUserID;
    }

    /** 正在打开的聊天(type 为 "user" 或 "group"), 其消息不计未读 */
    public void SetChatNow(String szType, long ulId) {
        m_szChatType = szType;
        m_ulChatId = ulId;
    }

    public boolean IsChatNow(String szType, long ulId) {
        // Both type and id must match, so a user chat and a group chat with the same numeric id
        // are distinct.
        return m_szChatType.equals(szType) && m_ulChatId == ulId;
    }

    /** 好友(或本人)的资料, 不是好友时为 null */
    public ImsUserInfo GetUserInfo(long ulUserId) {
        // Checked first so the local user resolves without being in the friend map; with no user
        // set, id 0 returns null.
        if (ulUserId == GetLocalUserID()) {
            return m_localUserInfo;
        }
        return m_mapFriend.get(ulUserId);
    }

    /** 好友(按收到的先后) */
    public List<ImsUserInfo> GetFriendList() {
        // A copy: later FRIEND_ITEM or DELETE_FRIEND packets do not change a list already
        // returned.
        return new ArrayList<>(m_mapFriend.values());
    }

    public boolean IsMyFriend(long ulUserId) {
        return m_mapFriend.containsKey(ulUserId);
    }

    /** 好友请求, 由服务器转给对方 */
    public void AddFriend(long ulUserId, String szNote) {
        // Uses friend group 0 and discards the result.
        AddFriend(ulUserId, szNote, 0, m_ignoreCallBack);
    }

    /** 好友请求(放入自己的某个好友分组); 结果 ret 为 "ok" */
    public void AddFriend(long ulUserId, String szReason, long ulFriendGroupId, ResultStringCallBack callBack) {
        CmdPacket packet = new CmdPacket("XNS_IM", "ADD_FRIEND");
        packet.PutAttrib("userid", ulUserId);
        packet.PutAttrib("note", szReason);
        packet.PutAttrib("groupid", ulFriendGroupId);
        // Goes through SendPacket, so the request carries the local user as sender.
        SendPacket(packet, callBack);
    }

    /** 向服务器取红包限额(页面不读结果) */
    public void GetRedbagLimite() {
        UtilModel.FetchMap(null, UtilHttpRequest.getIRedbagResource().GetRedbagLimite(m_szSessionId), m_ignoreCallBack);
    }
}
