/*
 * Holds the login state for the whole process and routes IM command packets. onCreate sets up the
 * settings, tool, image-loader and database helpers. On a successful login, LoginHttp stores the
 * session fields in static strings, saves status values through SetMgr, sets the local user on
 * m_IMCImpl, starts its channel with OnReceivedPacket as the sink, and fetches the group list.
 * Every packet, including the login reply itself, goes through OnReceivedPacket: first to
 * m_IMCImpl, then to m_GroupMgrImpl, then to the registered listeners in the order they were
 * added. Logout undoes this, and IsLogin depends on whether m_IMCImpl still has a local user, not
 * on the session id.
 */
package cn.evvomex;

import android.app.Application;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsGroupItem;
import cn.evvomex.model.ImsGroupMemberItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.utils.impl.FileGroupMgrImpl;
import cn.evvomex.utils.impl.GroupMgrImpl;
import cn.evvomex.utils.impl.IMCImpl;
import cn.evvomex.utils.impl.SetMgr;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 应用: 登录状态、会话和 IM 数据包的分发
 */
public class MyApplication extends Application {

    /**
     * Session id that the group file upload sends with every request; it is empty when logged out,
     * set by LoginHttp and cleared by Logout.
     */
    public static String m_szSessionId = "";
    /** 创业金币余额和所用服务包, 登录时取得 */
    public static String m_szRemainMoney = "";
    public static String m_szQuarterid = "";

    /** 最近一次定位的经纬度和地址(由定位监听写入) */
    public static double m_ulatitude, m_ulongitude;
    public static String m_szLocationProvince = "", m_szLocationCity = "", m_szLocationDistrict = "", m_szLocationStreet = "";

    /**
     * Each startLocationClient call builds a new client and stores it here; it stays null until
     * the first such call, and isStartedLocationClient checks for that.
     */
    private LocationClient m_locationClient;

    /**
     * IM core for the local user and one-to-one messages; it is created together with the
     * application so that the group manager below can be given it.
     */
    public IMCImpl m_IMCImpl = new IMCImpl();

    /**
     * Built from m_IMCImpl, so it must stay declared after that field; field initialisers run in
     * source order, and swapping them would pass null.
     */
    public GroupMgrImpl m_GroupMgrImpl = new GroupMgrImpl(m_IMCImpl);

    /** 在线客服会话第一次打开的时间 */
    public long m_ulOlineServiceChatTime = 0;

    /** 群文件上传 */
    public FileGroupMgrImpl m_FileGroupMgrImpl = new FileGroupMgrImpl();

    /**
     * Receives every incoming packet after the IM core and group manager; AddPacketNotifyListener
     * keeps it free of duplicates.
     */
    private final List<IPacketNotify> m_listPacketNotify = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // These helpers are initialised here so they are ready before any activity is created.
        SetMgr.Init(this);
        CMTool.Init(this);
        ImageLoaderUtil.Init(this);
        DBMgr.Init(this);
    }

    public void AddPacketNotifyListener(IPacketNotify notify) {
        // A listener that is already registered is ignored, so it still gets each packet once.
        if (!m_listPacketNotify.contains(notify)) {
            m_listPacketNotify.add(notify);
        }
    }

    public void RemovePacketNotifyListener(IPacketNotify notify) {
        m_listPacketNotify.remove(notify);
    }

    /** 在主线程把数据包先交给 IM 核心, 再交给各监听者 */
    private void OnReceivedPacket(CmdPacket InCmdPacket) {
        // The IM core and group manager handle the packet before any listener, so listeners run
        // after that shared state has been updated.
        m_IMCImpl.OnC2SReceivedPacket(InCmdPacket);
        m_GroupMgrImpl.OnC2SReceivedPacket(InCmdPacket);
        // Looping over a copy lets a listener add or remove listeners, including itself, during
        // the callback without a ConcurrentModificationException.
        for (IPacketNotify notify : new ArrayList<>(m_listPacketNotify)) {
            notify.OnC2SReceivedPacket(InCmdPacket);
        }
    }

    /**
     * 登录: 服务器返回 XNS_IM/LOGIN 数据包, 交给监听者; 成功且 bConnectIM 时再用返回的 token 连接融云
     */
    public void LoginHttp(String szUserName, String szPassword, final boolean bConnectIM,
                          final RongIMClient.ConnectCallback callback) {
        UtilHttpRequest.getIUserResource().Login(szUserName, szPassword).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // A body that is not a Map, for example null, is reported as UNKNOWN, and no
                // listener hears about it.
                if (!(response.body() instanceof Map)) {
                    callback.onError(RongIMClient.ErrorCode.UNKNOWN);
                    return;
                }
                CmdPacket packet = new CmdPacket((Map<?, ?>) response.body());
                // Success means ret equals Cmd.LOGIN_SYSTEM_SUCCESS; any other value still reaches
                // the listeners below, so they can react to the failure.
                boolean bSuccess = packet.GetAttribUS("ret") == Cmd.LOGIN_SYSTEM_SUCCESS;
                if (bSuccess) {
                    m_szSessionId = packet.GetAttrib("sessionid");
                    m_szRemainMoney = packet.GetAttrib("remainmoney");
                    m_szQuarterid = packet.GetAttrib("quarterid");
                    // 认证状态(首页活动门票)和支付密码的 MD5(余额支付)
                    for (String szKey : new String[]{Cmd.CHECKSTATUS, Cmd.AUTHSTATUS, Cmd.STEP, Cmd.CATEGORY}) {
                        SetMgr.PutLong(szKey, packet.GetAttribUL(szKey));
                    }
                    SetMgr.PutString(Cmd.PAYPASSWORD, packet.GetAttrib(Cmd.PAYPASSWORD));
                    m_IMCImpl.SetLocalUserInfo(new ImsUserInfo(packet));
                    // The channel needs the session id stored just above; packets it receives take
                    // the same path as the login reply.
                    m_IMCImpl.StartChannel(m_szSessionId, MyApplication.this::OnReceivedPacket);
                    m_GroupMgrImpl.FetchGroupList();
                }
                // Dispatched after the state above is set, so a listener reacting to a successful
                // login already sees IsLogin true and the session fields filled.
                OnReceivedPacket(packet);
                // When the login fails or bConnectIM is false, the callback is not called on this
                // path; only the RongIM connection result reaches it.
                if (bSuccess && bConnectIM) {
                    RongIM.connect(packet.GetAttrib("token"), callback);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Network and conversion failures are reported as RC_NET_UNAVAILABLE, and the
                // listeners get no packet.
                callback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
            }
        });
    }

    /**
     * Clears the session, stops the packet channel and drops the local user and group data; after
     * this, IsLogin returns false.
     */
    public void Logout() {
        m_szSessionId = "";
        m_IMCImpl.StopChannel();
        m_IMCImpl.SetLocalUserInfo(null);
        m_GroupMgrImpl.Clear();
    }

    public boolean IsLogin() {
        // True between a successful LoginHttp and Logout, because those two set and clear the
        // local user.
        return m_IMCImpl.GetLocalUserInfo() != null;
    }

    public ImsUserInfo GetLocalUserInfo() {
        return m_IMCImpl.GetLocalUserInfo();
    }

    public long GetLocalUserID() {
        return m_IMCImpl.GetLocalUserID();
    }

    /** 好友(或本人)的资料 */
    public ImsUserInfo GetUserInfo(long ulUserId) {
        return m_IMCImpl.GetUserInfo(ulUserId);
    }

    /** 已加入的群, 不是成员时为 null */
    public ImsGroupInfo GetGroupInfo(long ulGroupId) {
        return m_GroupMgrImpl.GetGroupInfo(ulGroupId);
    }

    public ImsGroupMemberItem GetGroupMemberItem(long ulGroupId, long ulUserId) {
        return m_GroupMgrImpl.GetGroupMemberItem(ulGroupId, ulUserId);
    }

    /** 群成员, 尚未取到时为 null */
    public List<ImsGroupMemberItem> GetGroupMemberList(String szGroupId) {
        return m_GroupMgrImpl.GetGroupMemberList(szGroupId);
    }

    /** 好友分组 */
    public List<ImsGroupItem> GetUserGroupItem() {
        return m_GroupMgrImpl.GetUserGroupItem();
    }

    /** 正在与之聊天的用户("user")或群("group") */
    public void SetIsChatNow(String szType, long ulId) {
        m_IMCImpl.SetChatNow(szType, ulId);
    }

    public void SetNotChatNow() {
        // An empty type with id 0 marks that no chat is open.
        m_IMCImpl.SetChatNow("", 0);
    }

    public boolean isStartedLocationClient() {
        return m_locationClient != null && m_locationClient.isStarted();
    }

    /** 开始定位(带地址), 定位结果交给 listener */
    public void startLocationClient(BDLocationListener listener) {
        // Each call replaces the field with a fresh client that has only the given listener
        // registered.
        m_locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        // Address lookup is turned on, so results carry address details as well as coordinates.
        option.setIsNeedAddress(true);
        m_locationClient.setLocOption(option);
        m_locationClient.registerLocationListener(listener);
        m_locationClient.start();
    }

    /** 已开始定位时再定位一次, 结果也交给 listener */
    public void requestLocationClient(BDLocationListener listener) {
        // Needs startLocationClient to have run first, because it reuses the client stored by that
        // call.
        m_locationClient.registerLocationListener(listener);
        m_locationClient.requestLocation();
    }
}
