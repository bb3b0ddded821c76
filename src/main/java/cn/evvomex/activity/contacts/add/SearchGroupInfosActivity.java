/*
 * Shows one group's details and lets the user act on it, either as a pending invitation (accept,
 * reject, ignore) or as a found group (apply to join, or open the group chat). initVariables reads
 * the intent extras and registers this activity for server packets. The group comes from the
 * intent's parcel, then from the group manager, and failing both from a FETCH_GROUP_BASEINFO
 * request whose reply reaches OnC2SReceivedPacket, which fills the views through getGroupInfo and
 * ShowGroupInfo. initViews wires the buttons and picks which panel shows from m_bIsToDo and
 * m_ulState. Outcomes go back to the caller as result codes 5 (accepted), 6 (rejected) and 7
 * (ignored).
 */
package cn.evvomex.activity.contacts.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.viewModel.UtilModel;

import io.rong.imlib.model.Conversation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

public class SearchGroupInfosActivity extends BaseActivity implements IPacketNotify {
    private TextView m_textGroupName;
    private TextView m_textCreatorName;
    private TextView m_textCreateTime;
    private TextView m_textGroupcity;
    private TextView m_textType;
    private TextView m_textTheme;
    private TextView m_textBulletin;
    private Button m_btnAccept;//同意
    private Button m_btnReject;
    private Button m_btnIgnore;
    private LinearLayout m_layoutAdd;
    private TextView m_btnAdd;
    private LinearLayout m_layoutChat;
    private ImageView m_imgOnlychat;
    private ImageView m_imageIcon;
    /**
     * Inviter id from the "userid" extra; passed to AcceptInviteGroup and RejectInviteGroup and
     * echoed back in the result intents.
     */
    private long m_ulUserID;
    private ImsGroupInfo m_groupInfo;
    private MyApplication m_application;
    /**
     * Group shown by this page; incoming packets are filtered against it, and the accept, chat and
     * fetch paths use it.
     */
    private long m_groupID;
    /**
     * True when opened for a pending item; only then can the accept, reject and ignore panel be
     * shown.
     */
    private boolean m_bIsToDo;
    /**
     * Id of the pending item (the "uid" extra), sent to updateState by onIgnore and returned with
     * result code 7.
     */
    private long m_ulUID;
    /**
     * State of the pending item: 5 is shown as already accepted, 6 as rejected, and any other
     * value leaves the action buttons visible.
     */
    private long m_ulState;
    @Override
    public int getMainLayout()
    {
        return R.layout.activity_online_play;
    }

    /**
     * Replaces any earlier m_groupInfo with a fresh object built from the packet's attributes,
     * then redraws. Because ShowGroupInfo re-creates the join listener, that listener always holds
     * this new object.
     */
    private void getGroupInfo(CmdPacket InCmdPacket)  {
        m_groupInfo = new ImsGroupInfo();
        m_groupInfo.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");
        m_groupInfo.m_szGroupName = InCmdPacket.GetAttrib("groupname");
        m_groupInfo.m_ulCreatorID = InCmdPacket.GetAttribUL("groupcreator");
        m_groupInfo.m_szUserName = InCmdPacket.GetAttrib("groupusername");
        m_groupInfo.m_ulCreateTime = InCmdPacket.GetAttribUL("grouptime");
        m_groupInfo.m_ulGroupType = InCmdPacket.GetAttribUL("grouptype");
        m_groupInfo.m_szBulletin = InCmdPacket.GetAttrib("groupbulletin");
        m_groupInfo.m_szTheme = InCmdPacket.GetAttrib("grouptheme");
        m_groupInfo.m_ucGroupMode = InCmdPacket.GetAttribUC("groupmode");
        m_groupInfo.m_ulGroupFileSpace = InCmdPacket.GetAttribUL("groupfilespace");
        m_groupInfo.m_ulGroupFileUsed = InCmdPacket.GetAttribUL("groupfileused");
        m_groupInfo.m_ulGroupHeader = InCmdPacket.GetAttribUL("groupheader");
        m_groupInfo.m_szGroupProvince = InCmdPacket.GetAttrib("groupprovince");
        m_groupInfo.m_szGroupCity = InCmdPacket.GetAttrib("groupcity");

        ShowGroupInfo();
    }


    /**
     * Needs the views bound by initViews first; it is called both from initViews and later from a
     * packet reply, so it must stay safe to run twice.
     */
    private void ShowGroupInfo(){

        updateSuccessView();
        m_textGroupName.setText(m_groupInfo.m_szGroupName);
        m_textCreatorName.setText(m_groupInfo.m_szUserName);

        SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日", Locale.ENGLISH);
        // The create time is in seconds since the epoch and Date wants milliseconds, so
        // 1,600,000,000 s becomes 1,600,000,000,000 ms. The pattern gives year, month and day
        // without zero padding, in the device's default time zone.
        m_textCreateTime.setText(format.format(new Date(m_groupInfo.m_ulCreateTime*1000L)));
        m_textType.setText(CMTool.getGroupType(m_groupInfo.m_ulGroupType));
        m_textTheme.setText(m_groupInfo.m_szTheme);

        // The location is shown only when both parts exist, joined with no separator; otherwise
        // any old text is cleared.
        if(m_groupInfo.m_szGroupProvince != null && m_groupInfo.m_szGroupCity != null){
            m_textGroupcity.setText(m_groupInfo.m_szGroupProvince+m_groupInfo.m_szGroupCity);
        }
        else{
            m_textGroupcity.setText("");
        }

        m_textBulletin.setText(m_groupInfo.m_szBulletin);

        ImageLoaderUtil.setGroupHeader(m_imageIcon, m_groupInfo.m_ulGroupHeader);
        // Clicking the add area is handed to JoinGroupClickListener with the current group object.
        m_layoutAdd.setOnClickListener(new JoinGroupClickListener(this, m_groupInfo));
    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters so the application stops delivering packets to a finished activity.
        m_application.RemovePacketNotifyListener(this);
    }



    @Override
    protected void initVariables()
    {
        m_application = (MyApplication)getApplication();
        // Registration comes before any fetch in initViews, so the FETCH_GROUP_BASEINFO reply
        // cannot arrive unheard.
        m_application.AddPacketNotifyListener(this);

        // Missing extras fall back to 0 or false, so a group id of 0 means none was passed.
        m_ulUserID = getIntent().getLongExtra("userid", 0);
        m_ulUID = getIntent().getLongExtra("uid", 0);
        m_groupID = getIntent().getLongExtra("groupid", 0);
        m_bIsToDo = getIntent().getBooleanExtra("istodo", false);
        m_ulState = getIntent().getLongExtra("state", 0);
        m_groupInfo = getIntent().getParcelableExtra("cn.evvomex.ImsGroupInfo");

        // The group manager's cache may also return null; initViews handles that by asking the
        // server.
        if(m_groupInfo == null)
            m_groupInfo = m_application.m_GroupMgrImpl.GetGroupInfo(m_groupID);
    }







    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        m_textGroupName = (TextView)findViewById(R.id.text3);
        m_textCreatorName = (TextView)findViewById(R.id.image_send);
        m_textCreateTime = (TextView)findViewById(R.id.text_state);
        m_textGroupcity = (TextView)findViewById(R.id.edit_moblie);
        m_textType = (TextView)findViewById(R.id.layout_license);
        m_textTheme = (TextView)findViewById(R.id.layout_palace);
        m_textBulletin = (TextView)findViewById(R.id.image_map);
        m_layoutAdd = (LinearLayout)findViewById(R.id.layout_select_bank);
        m_layoutChat = (LinearLayout)findViewById(R.id.layout_utility_model_patent);

        m_layoutAdd.setVisibility(View.VISIBLE);
        m_btnAdd = (TextView)findViewById(R.id.image_more);
        m_imgOnlychat = getViewById(R.id.text_utility_model_patent);
        findViewById(R.id.edit_encashment).setVisibility(View.GONE);

        m_imageIcon = (ImageView)findViewById(R.id.image_header);

        setTitle("群信息");

        // Label and icon choice: for a non-pending view, a group the application already knows
        // keeps the layout's label with ico_map, while an unknown group gets "申请加入" (apply to
        // join) and group10. Pending views always get ico_map.
        if(m_groupInfo != null){
            if(!m_bIsToDo){
                if(m_application.GetGroupInfo(m_groupInfo.m_ulGroupID) != null){
                    m_imgOnlychat.setImageResource(R.mipmap.ico_map);
                }
                else{
                    m_btnAdd.setText("申请加入");
                    m_imgOnlychat.setImageResource(R.mipmap.group10);
                }
            }
            else{
                m_imgOnlychat.setImageResource(R.mipmap.ico_map);
            }
            ShowGroupInfo();
        }
        else{
            // Asynchronous; the views stay empty until the matching reply arrives in
            // OnC2SReceivedPacket.
            m_application.m_GroupMgrImpl.FetchGroupInfo(m_groupID);
            m_btnAdd.setText("申请加入");
            m_imgOnlychat.setImageResource(R.mipmap.group10);
        }

        m_btnAccept = (Button)findViewById(R.id.text_management_system);
        m_btnReject = (Button)findViewById(R.id.set_management_system);
        m_btnIgnore = (Button)findViewById(R.id.layout_talents_training);


        m_btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting informs the group manager and also adds the local user as a member
                // over HTTP; the page returns only after that HTTP call succeeds.
                m_application.m_GroupMgrImpl.AcceptInviteGroup(
                        m_groupID, m_ulUserID);
//加入群
                Call<Object> call = UtilHttpRequest.getIGroupResource().addGroupMember(m_groupID,"",m_application.GetLocalUserID()+"");
                UtilModel.FetchMap(SearchGroupInfosActivity.this, call, new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> bean) {
                        try{
                            // Result 5 is set only when "ret" is "ok". A missing "ret" throws
                            // NullPointerException, which the catch below turns into the same
                            // retry toast.
                            if(bean.get("ret").equals("ok")){
                                Intent intent = new Intent();
                                intent.putExtra("groupid", m_groupID);
                                intent.putExtra("userid", m_ulUserID);
                                setResult(5, intent);
                                finish();
                            }else{
                                toast("系统异常，请重试！");
                            }
                        }catch(Exception e){
                            toast("系统异常，请重试！");
                        }
                    }

                    @Override
                    public void onFailure(String string) {
                        toast("系统异常，请重试！");
                    }
                });
            }
        });

        m_btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject does not wait for any reply; it returns code 6 at once.
                m_application.m_GroupMgrImpl.RejectInviteGroup(
                        m_groupID,m_ulUserID);

                Intent intent = new Intent();
                intent.putExtra("groupid", m_groupID);
                intent.putExtra("userid", m_ulUserID);
                setResult(6, intent);
                finish();
            }
        });

        m_btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIgnore();
            }
        });

        m_layoutChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text doubles as its state: "发送消息" (send message), set for accepted
                // items, opens the group conversation, and any other text runs the join flow.
                if(m_btnAdd.getText().toString().equals("发送消息")){

                    ImsGroupInfo groupInfo = m_application.GetGroupInfo(m_groupID);
                    // A group not held locally still gets a chat, opened with an empty title.
                    if (groupInfo == null){
                        groupInfo = new ImsGroupInfo();
                        groupInfo.m_ulGroupID = m_groupID;
                        groupInfo.m_szGroupName = "";
                    }

                    Uri uri = Uri.parse("rong://" + getApplicationInfo().processName).buildUpon()
                            .appendPath("conversation").appendPath(Conversation.ConversationType.GROUP.getName().toLowerCase())
                            .appendQueryParameter("targetId", "" + groupInfo.m_ulGroupID)
                            .appendQueryParameter("title", groupInfo.m_szGroupName).build();
                    Intent intentGroup = new Intent("android.intent.action.VIEW", uri);
                    intentGroup.putExtra("isGroup", true);

                    jumpActivity(intentGroup);
                } else {
                    MyApplication iApp = (MyApplication)getApplication();

                    if(m_groupInfo != null) {
                        // Membership is judged by whether the group manager holds this group.
                        ImsGroupInfo group = iApp.m_GroupMgrImpl.GetGroupInfo(m_groupInfo.m_ulGroupID);

                        if (group != null) {
                            //提示信息
                            AlertDialog.Builder  builder = new AlertDialog.Builder(SearchGroupInfosActivity.this);
                            builder.setMessage("您已经加入了该群");
                            builder.setPositiveButton("确认", null);
                            builder.create();
                            builder.show();
                        } else {

                            // The request note is capped at 30 characters by the LengthFilter and
                            // sent with the join request.
                            final EditText input = new EditText(SearchGroupInfosActivity.this);
                            input.setHint("最多30字");
                            //设置最大长度
                            InputFilter[] fArray = new InputFilter[1];
                            fArray[0] =new InputFilter.LengthFilter(30);
                            input.setFilters(fArray);
                            AlertDialog.Builder  builder1 = new AlertDialog.Builder(SearchGroupInfosActivity.this);
                            builder1.setTitle("备注信息").setIcon(android.R.drawable.ic_dialog_info).setView(input)
                                    .setNegativeButton("取消", null);
                            builder1.setPositiveButton("发送", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The request is addressed with the group's creator
                                            // id, and the "sent" dialog appears without waiting
                                            // for any answer.
                                            m_application.m_GroupMgrImpl.JoinGroup(
                                                    m_groupInfo.m_ulGroupID, m_groupInfo.m_ulCreatorID, input.getText().toString());
                                            //提示信息
                                            AlertDialog.Builder  builder2 = new AlertDialog.Builder(SearchGroupInfosActivity.this);
                                            builder2.setMessage("已发送请求");
                                            builder2.setPositiveButton("确认", null);
                                            builder2.create();
                                            builder2.show();
                                        }
                                    });
                            builder1.show();
                        }
                    } else {
                        // Reached when no group info was ever obtained, for example before the
                        // fetch reply arrives; the page closes.
                        toast("该群不存在");
                        finish();
                    }
                }
            }
        });


        if(m_bIsToDo)
        {
            // State 5 matches the accept result code: the action buttons are hidden and the chat
            // button switches to "发送消息", which enables the conversation branch.
            if(m_ulState == 5)
            {
                findViewById(R.id.layout_management_system).setVisibility(View.GONE);
                findViewById(R.id.text_talents_training).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_management_system).setVisibility(View.GONE);
                findViewById(R.id.text_talents_training).setVisibility(View.VISIBLE);
                m_btnAdd.setText("发送消息");
                m_imgOnlychat.setImageResource(R.mipmap.ico_map);
                //已处理状态
            }
            else if(m_ulState == 6)
            {
                // State 6 matches the reject result code: the label becomes "已拒绝" (rejected) and
                // the chat area stops responding.
                findViewById(R.id.layout_management_system).setVisibility(View.GONE);
                findViewById(R.id.text_talents_training).setVisibility(View.VISIBLE);
                m_btnAdd.setText("已拒绝");

                // This must come after the setOnClickListener call above, because setting a
                // listener makes a view clickable again.
                m_layoutChat.setClickable(false);
                m_imgOnlychat.setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.layout_management_system).setVisibility(View.VISIBLE);
                findViewById(R.id.text_talents_training).setVisibility(View.GONE);
            }
        }
        else
        {
            // A non-pending view never shows the accept, reject and ignore buttons.
            findViewById(R.id.layout_management_system).setVisibility(View.GONE);
            findViewById(R.id.text_talents_training).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the pending item as handled on the server using the session id, and returns result 7
     * with its uid; the page closes only when "ret" is "ok".
     */
    private void onIgnore()
    {
        Call<Object> call  = UtilHttpRequest.getIToDoResource().updateState(
                MyApplication.m_szSessionId, m_ulUID);
        UtilModel.FetchMap(this, call, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> bean) {
                String ret = bean.get("ret");
                if(ret != null && ret.equals("ok")) {
                    Intent intent = new Intent();
                    intent.putExtra("uid", m_ulUID);
                    setResult(7, intent);
                    finish();
                }
            }

            @Override
            public void onFailure(String string) {
                toast("系统异常，请重试！");
            }
        });
    }

    /**
     * Nothing to load here; the data comes from the intent, the cache, or the packet reply.
     */
    @Override
    protected void loadData()  {

    }

    /**
     * Invoked for each packet the application delivers while this activity is registered, between
     * initVariables and onDestroy.
     */
    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket)  {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        // Only the base info of the group asked for matters here; all other groups, namespaces and
        // commands are ignored.
        if(szXNS.equals("XNS_GROUP")){
            if(szCmd.equals("FETCH_GROUP_BASEINFO") && InCmdPacket.GetAttribUL("groupid") == m_groupID){
                getGroupInfo(InCmdPacket);
            }
        }
    }
}
