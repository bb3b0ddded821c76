/*
 * Shows a user's detail page: header, nickname, theme line, and controls for chat history,
 * clearing history, pinning, do-not-disturb, group creation, adding as friend, the QR card and
 * starting a chat. The user arrives as a parcelable extra. loadData then asks the server for fresh
 * info, reads the pin and notification state from RongIM, and binds the views. Server packets
 * carrying the fetch commands replace the user and bind again through OnFetchUserBaseInfo, while
 * bus events close the page or swap in an updated user. Package-level static accessors give the
 * separate listener classes the application, the user and the card-showing flag.
 */
package cn.evvomex.activity.contacts.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.group.FastCreateGroupActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.OperationRong;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.cmdpacket.CmdPacketToModel;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.RoundImageView;
import cn.evvomex.view.SwitchButton;
import cn.evvomex.viewModel.UtilModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class UserInfoActivity extends BaseActivity {
    private MyApplication m_application;
    private RelativeLayout m_layoutCleanLog, m_layoutShowLog;
    private SwitchButton m_checkTop, m_checkIngnore;
    private ImsUserInfo m_imsUserInfo;
    private RoundImageView m_userHeaderView;
    private TextView m_textName, m_textTheme;
    private String m_szUserId;
    /**
     * True while the QR card dialog is open; only QrCodeClickListener and CardDismissListener
     * change it.
     */
    private boolean m_cardShowing;

    // Accessors for the listener classes in this package
    static MyApplication getMyApplication(UserInfoActivity activity) {
        return activity.m_application;
    }

    static ImsUserInfo getImsUserInfo(UserInfoActivity activity) {
        return activity.m_imsUserInfo;
    }

    static boolean isCardShowing(UserInfoActivity activity) {
        return activity.m_cardShowing;
    }

    static void setCardShowing(UserInfoActivity activity, boolean showing) {
        activity.m_cardShowing = showing;
    }

    /**
     * Delegates to the BaseActivity lookup of a child inside another view, so a listener can
     * search the QR card's inflated layout.
     */
    static View findChildView(UserInfoActivity activity, View parent, int id) {
        return activity.getViewById(parent, id);
    }

    @Override
    public int getMainLayout() {
        return R.layout.user_info;
    }

    @Override
    protected void initVariables() {
        m_application = (MyApplication) getApplication();
        m_szUserId = getIntent().getStringExtra("userid");
        m_imsUserInfo = getIntent().getParcelableExtra("cn.evvomex.ImsUserInfo");
        // No caller puts "userid": the shown user's id stands for it.
        if (m_szUserId == null && m_imsUserInfo != null) {
            // Example: user id 1001 gives "1001", the text form that bus event payloads and ids
            // are later compared against.
            m_szUserId = m_imsUserInfo.m_ulUserID + "";
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("聊天详情");

        m_userHeaderView = (RoundImageView) findViewById(R.id.image_header);
        m_layoutShowLog = (RelativeLayout) findViewById(R.id.layout_log);
        m_layoutCleanLog = (RelativeLayout) findViewById(R.id.layout_clean_log);
        m_checkTop = getViewById(R.id.checkbox_top);
        m_checkIngnore = getViewById(R.id.checkbox_ingnore);
        m_textName = getViewById(R.id.text_user_name);
        m_textTheme = getViewById(R.id.text_user_theme);
    }

    @Override
    protected void loadData() {
        // Without a user extra nothing is fetched or bound, so no click or switch listener gets
        // set.
        if (m_imsUserInfo != null) {
            // The reply goes to the callback; OnFetchUserBaseInfo below binds the extra's user
            // whatever the reply, and each matching reply packet binds again.
            FetchUserBaseInfo(m_imsUserInfo.m_ulUserID);
            getState(m_imsUserInfo.m_ulUserID + "");
            OnFetchUserBaseInfo();
        }
    }

    private void FetchUserBaseInfo(long m_ulUserID) {
        Call<Object> call = UtilHttpRequest.getIUserResource().FetchUserInfo(m_ulUserID);
        UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList jsonArray) {
                // Each packet of the reply goes through OnC2SReceivedPacket in order, so with
                // several user packets the last one is the user left on screen.
                List<CmdPacket> list = CmdPacketToModel.onFetchCmdPacket(jsonArray);
                for (int i = 0; i < list.size(); i++) {
                    CmdPacket cmdPacket = list.get(i);
                    OnC2SReceivedPacket(cmdPacket);
                }
            }

            @Override
            public void onFailure(String string) {
                // On failure only the success view is shown, and the user from the extra stays
                // bound.
                updateSuccessView();
            }
        });
    }

    private void OnFetchUserBaseInfo() {
        updateSuccessView();
        if (m_imsUserInfo != null) {
            ImageLoaderUtil.setHeader(m_userHeaderView, m_imsUserInfo);
            m_textName.setText(m_imsUserInfo.m_szNickName);
            // With an empty theme the row is hidden; a later non-empty theme shows it again.
            if (StringUtils.isEmpty(m_imsUserInfo.m_szTheme))
                m_textTheme.setVisibility(View.GONE);
            else {
                m_textTheme.setVisibility(View.VISIBLE);
                m_textTheme.setText(m_imsUserInfo.m_szTheme);
            }
            // Every bind creates the listeners anew, replacing the earlier ones; the anonymous
            // listeners read m_imsUserInfo when clicked, so they always see the latest user.
            m_layoutShowLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the user from the application's store by id; a user the store has no
                    // entry for (not a friend) is the shown one.
                    ImsUserInfo imsUserInfo = m_application.GetUserInfo(m_imsUserInfo.m_ulUserID);
                    if (imsUserInfo == null)
                        imsUserInfo = m_imsUserInfo;
                    Intent intent = new Intent(UserInfoActivity.this, ChatHistoryActivity.class);
                    intent.putExtra("TargetId", "" + imsUserInfo.m_ulUserID);
                    intent.putExtra("type", Conversation.ConversationType.PRIVATE);
                    jumpActivity(intent);
                }
            });
            m_layoutCleanLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
                    builder.setTitle("清空聊天记录");
                    builder.setMessage("清空与该联系人的所有聊天记录？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the private conversation whose target is the user id as text;
                            // success and error are each reported by a toast.
                            RongIM.getInstance().clearMessages(Conversation.ConversationType.PRIVATE, "" + m_imsUserInfo.m_ulUserID, new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    toast("聊天记录已清空");
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    toast("系统异常，请重试！");
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create();
                    builder.show();
                }
            });
            m_checkTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The pin state follows the switch: checked pins the private conversation
                    // through OperationRong, and unchecked unpins it.
                    if (isChecked) {
                        if (m_imsUserInfo != null) {
                            OperationRong.setConversationTop(UserInfoActivity.this, Conversation.ConversationType.PRIVATE, "" + m_imsUserInfo.m_ulUserID, true);
                        }
                    } else if (m_imsUserInfo != null) {
                        OperationRong.setConversationTop(UserInfoActivity.this, Conversation.ConversationType.PRIVATE, "" + m_imsUserInfo.m_ulUserID, false);
                    }
                }
            });
            m_checkIngnore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Do-not-disturb follows the switch the same way: checked turns notifications
                    // off for this private conversation, and unchecked turns them back on.
                    if (isChecked) {
                        if (m_imsUserInfo != null) {
                            OperationRong.setConverstionNotif(UserInfoActivity.this, Conversation.ConversationType.PRIVATE, "" + m_imsUserInfo.m_ulUserID, true);
                        }
                    } else if (m_imsUserInfo != null) {
                        OperationRong.setConverstionNotif(UserInfoActivity.this, Conversation.ConversationType.PRIVATE, "" + m_imsUserInfo.m_ulUserID, false);
                    }
                    m_checkIngnore.setChecked(isChecked);
                }
            });

            // Tapping the header opens another UserInfoActivity for the same user, passed under
            // the extra key initVariables reads.
            getViewById(R.id.layout_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, UserInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("cn.evvomex.ImsUserInfo", m_imsUserInfo);
                    intent.putExtras(bundle);
                    jumpActivity(intent);
                }
            });

            // friendid and friendname seed the group-creation screen; when a CreateGroupSuccess
            // event later arrives on the bus, this page finishes.
            findViewById(R.id.text_group_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, FastCreateGroupActivity.class);
                    intent.putExtra("friendid", m_imsUserInfo.m_ulUserID);
                    intent.putExtra("friendname", m_imsUserInfo.m_szNickName);
                    jumpActivity(intent);
                }
            });
            // These listener classes get this activity and read the current user through the
            // static accessors at click time, so a user replaced later is the one they act on.
            getViewById(R.id.text_add_friend).setOnClickListener(new AddFriendClickListener(this));
            getViewById(R.id.text_chat_log).setOnClickListener(new ChatLogClickListener(this));
            getViewById(R.id.text_contact).setOnClickListener(new ContactClickListener(this));
            getViewById(R.id.text_expert).setOnClickListener(new ExpertClickListener(this));
            getViewById(R.id.text_qr_card).setOnClickListener(new QrCodeClickListener(this));
            getViewById(R.id.text_start_chat).setOnClickListener(new StartChatClickListener(this));
        }
    }

    /**
     * Only packets in the XNS_IM namespace with one of the two fetch commands are used, and other
     * packets are ignored. Either command builds a new ImsUserInfo from the packet and binds the
     * views again.
     */
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        if (szXNS.equals("XNS_IM")) {
            if (szCmd.equals("FETCH_USER_BASEINFO")) {
                m_imsUserInfo = new ImsUserInfo(InCmdPacket);
                OnFetchUserBaseInfo();
            } else if (szCmd.equals("FETCH_USER_INFO")) {
                m_imsUserInfo = new ImsUserInfo(InCmdPacket);
                OnFetchUserBaseInfo();
            }
        }
    }

    /**
     * Reads the stored private conversation for the target id to set the pin switch, and its
     * notification status to set the do-not-disturb switch. Errors and a null conversation leave
     * both switches unchanged.
     */
    private void getState(String targetId) {
        // Both reads are skipped when RongIM has no instance.
        if (targetId == null || RongIM.getInstance() == null) {
            return;
        }
        RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, targetId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(final Conversation conversation) {
                if (conversation != null) {
                    if (conversation.isTop()) {
                        m_checkTop.setChecked(true);
                    } else {
                        m_checkTop.setChecked(false);
                    }
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
            }
        });
        RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.PRIVATE, targetId, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                // Any status other than DO_NOT_DISTURB turns the switch off.
                if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                    m_checkIngnore.setChecked(true);
                } else {
                    m_checkIngnore.setChecked(false);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        });
    }

    @Subscribe
    public void onEventMainThread(EventBaseModel model) {
        if (model != null && model.getMsg() != null) {
            if (model.getMsg().equals("CreateGroupSuccess")) {
                finish();
            }
            if (model.getMsg().equals("DeleteFriend") && model.getData() != null && model.getData().equals(m_szUserId)) {
                finish();
            }
        }
    }

    @Subscribe
    public void onEventMainThread(ImsUserInfo userInfo) {
        if (userInfo != null && (userInfo.m_ulUserID + "").equals(m_szUserId)) {
            m_imsUserInfo = userInfo;
            loadData();
        }
    }
}
