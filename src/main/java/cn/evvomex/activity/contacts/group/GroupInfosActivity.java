/*
 * Shows one chat group's details and settings screen (name, region, creation date, type, theme,
 * bulletin, one row of member avatars and a QR code). It lets the local user leave or dissolve the
 * group, edit its settings when they are creator or manager, and toggle pinning, do-not-disturb
 * and visibility. initVariables reads the group id from the intent and looks up the cached group
 * and the local user's membership in MyApplication; loadData fetches the member list over HTTP
 * when that membership is missing; ShowGroupInfo then redraws everything from the cached state.
 * Redraws come again from onResume, from group packets delivered through IPacketNotify and from
 * EventBus events, while packets or events that remove the local user or the group close the
 * screen. Setting changes go out through SetGroupType or the OperationRong helpers, and a
 * successful SetGroupType reply triggers another redraw.
 */
package cn.evvomex.activity.contacts.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.user.ChatHistoryActivity;
import cn.evvomex.activity.contacts.user.UserInfoActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.interfaces.IGroupResource;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsGroupMemberItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.OperationRong;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.MyGridView;
import cn.evvomex.view.RoundImageView;
import cn.evvomex.view.SwitchButton;
import cn.evvomex.viewModel.ContactsViewModel;
import cn.evvomex.viewModel.UtilModel;

import com.google.zxing.WriterException;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

/**
 * 群信息
 */
public class GroupInfosActivity extends BaseActivity implements IPacketNotify
{
    /**
     * Cached group record this screen draws from; null when the id in the intent matched no group,
     * in which case initViews attaches no handlers and ShowGroupInfo draws no group data. A newer
     * record with the same id replaces it through onEventMainThread.
     */
    private ImsGroupInfo     m_groupInfo;
    /**
     * The local user's membership row in this group; its m_szMemberType decides whether the edit
     * controls and the top-right menu appear. Null until known, and while null loadData fetches
     * the member list.
     */
    private ImsGroupMemberItem m_groupMemberItem;
    private MyApplication    m_app;
    /**
     * Group id from the "groupid" extra, -1 when absent; incoming ImsGroupInfo events are matched
     * against it.
     */
    private long             m_groupId;
    private TextView m_textGroupName, m_textGroupCity, m_textCreateTime, m_textType, m_textTheme,
            m_textBulletin, m_textMemberCount;

    // 定义MyGridView的对象
    private MyGridView       m_gridview;
    private RelativeLayout   m_layoutMember, m_layoutAddGroupMember, m_layoutCard, m_layoutScan,
            m_layoutGroupFile,m_layoutExitGroup, m_layoutShowlog, m_layoutClaenLog, m_layoutTheme,
            m_layoutBulletin, m_layoutGroupHeader;

    /**
     * Users of the current member list, cleared and refilled on each ShowGroupInfo; the same list
     * object is handed to GridApapter and indexed by the grid's click handler, so grid positions
     * match indexes here.
     */
    private List<ImsUserInfo> m_listHeader;
    // 声明GridView控件适配器
    private GridApapter      m_GridAdapter;

    // 单元列数量
    private int              m_colums;
    /**
     * Adapter for the group-type picker; its list is filled by setGroupClass when the type popup
     * is first built.
     */
    private MyAdapter        m_adapterGroupClass;
    /**
     * m_popupGroupClass is built once and then toggled open and closed; m_popupMore is built anew
     * on every menu tap.
     */
    private PopupWindow      m_popupGroupClass, m_popupMore;
    /**
     * Display name of the type picked last in the popup, empty for the prompt row; setGroupClass
     * uses it to preselect a row.
     */
    private String           m_szGroupClass = "";
    private SwitchButton     m_checkBoxTop, m_checkBoxIngnore, m_checkBoxOpen;
    /**
     * Set while the QR code dialog is open so a second tap on the scan row does not open another;
     * the dialog's dismiss listener clears it.
     */
    private boolean          m_isShowDlg    = false;
    /**
     * Handler for the delayed QR code generation; ShowGroupInfo creates a new one and posts a new
     * task on every redraw.
     */
    private Handler          m_handler;

    private RoundImageView   m_imageIcon;
    /**
     * Read on both back paths, onBtnCancel and the back key, to decide whether result 100 goes
     * back to the caller.
     */
    private boolean          m_bClearAllData;             //清空聊天记录是否清空缓存，点击返回时传值

    /**
     * Title-bar back: returns result 100 when m_bClearAllData is set, then lets the base class
     * handle the cancel; onKeyDown does the same for the hardware back key.
     */
    @Override
    public void onBtnCancel()
    {
        if (m_bClearAllData) {
            setResult(100);
        }
        super.onBtnCancel();
    }

    private Bitmap           m_bitmapSource, m_bitmapDes;
    private LinearLayout     m_layoutType, m_layoutAddress;

    /**
     * Layout resource for this screen; initViews looks up every field view by id inside it.
     */
    @Override
    public int getMainLayout()
    {
        return R.layout.activity_feedback;
    }

    /**
     * The top-right image button opens the exit/dissolve menu; ShowGroupInfo shows that button
     * only while m_groupMemberItem is known, which InitMenuPopWindow reads.
     */
    @Override
    public void action_Right1Image(View view)
    {
        InitMenuPopWindow();
    }

    /**
     * Loads the group's member list over HTTP and feeds each returned packet to the group manager
     * as a member-item packet. It then looks up the local user's membership again and redraws.
     */
    public void FetchGroupMembers(long m_ulGroupID)
    {
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchGroupMember(m_ulGroupID);

        ContactsViewModel.FetchGroupMember(this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list)
            {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        // Each item is tagged XNS_GROUP / GROUP_MEMBER_ITEM so the group manager
                        // handles it as a member item; an item that fails to cast or process is
                        // skipped and the loop goes on with the rest.
                        CmdPacket cmdPacket = (CmdPacket) list.get(i);
                        cmdPacket.SetXns("XNS_GROUP");
                        cmdPacket.SetCmd("GROUP_MEMBER_ITEM");
                        m_app.m_GroupMgrImpl.OnC2SReceivedPacket(cmdPacket);
                    }
                    catch (Exception e) {

                    }
                }
                // Re-read after the packets are processed, because this membership decides the
                // edit controls and the menu in ShowGroupInfo.
                m_groupMemberItem = m_app.GetGroupMemberItem(m_groupInfo.m_ulGroupID,
                        m_app.GetLocalUserID());
                ShowGroupInfo();
            }

            // A failed fetch leaves m_groupMemberItem null and the screen as it was.
            @Override
            public void onFailure(String error_msg)
            {
            }
        });
    }

    /*
     * 弹窗布局设置
     */
    private void InitMenuPopWindow()
    {
        // Builds a fresh full-screen popup on every tap of the top-right button. The label is
        // chosen from the member type, but the action below is chosen by comparing the creator id
        // with the local user id.
        View popView = LayoutInflater.from(this.getApplication())
                .inflate(R.layout.rc_picsel_grid_camera, null);
        LinearLayout layoutExit = (LinearLayout) popView.findViewById(R.id.rc_cs_rootView);
        LinearLayout layoutCancel = (LinearLayout) popView.findViewById(R.id.prompt_loading);
        TextView textExit = (TextView) popView.findViewById(R.id.rc_cs_tv_title);
        // m_groupMemberItem must be non-null here; the button that leads here is shown only in the
        // ShowGroupInfo branch where it is.
        if (m_groupMemberItem.m_szMemberType.equals("creator")) {
            textExit.setText("解散该群");
        }
        else {
            textExit.setText("退出该群");
        }

        // Taps on the area around the two rows land on the root view and close the popup.
        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                m_popupMore.dismiss();
            }
        });
        layoutExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The popup is closed before the request starts; DeleteExitGroup finishes the
                // activity when the server answers "ok".
                m_popupMore.dismiss();
                // 群主退出，传1.退出传0
                if (m_groupInfo.m_ulCreatorID == m_app.GetLocalUserID()) {
                    DeleteExitGroup(m_groupInfo.m_ulGroupID, 1);
                }
                else {
                    DeleteExitGroup(m_groupInfo.m_ulGroupID, 0);
                }
            }
        });

        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                m_popupMore.dismiss();
            }
        });

        // MATCH_PARENT in both directions makes the root view cover the whole window, which is
        // what lets the root click listener above catch outside taps.
        m_popupMore = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        m_popupMore.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 点击空白处时，隐藏掉pop窗口
        m_popupMore.setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog);

        m_popupMore.setBackgroundDrawable(new ColorDrawable(-0x50000000));
        // Shown from the bottom centre against a view of this layout; focusable and outside-touch
        // are set after showing, and update() applies them to the already visible window.
        m_popupMore.showAtLocation((View) findViewById(R.id.tv_pay_type),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        m_popupMore.setFocusable(true);
        m_popupMore.setOutsideTouchable(true);
        m_popupMore.update();
    }

    /**
     * Redraws on every return to the screen, so changes made in the settings screens started from
     * here show when the user comes back.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        ShowGroupInfo();
    }

    /**
     * Receives updated group records; records for other groups are ignored, and a matching one
     * replaces m_groupInfo and triggers a redraw.
     */
    @Subscribe
    public void onEventMainThread(ImsGroupInfo model)
    {
        if (model.m_ulGroupID == m_groupId) {
            m_groupInfo = model;
            ShowGroupInfo();
        }
    }

    /**
     * Unregisters the packet listener added in initVariables so the application stops calling into
     * this finished activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_app.RemovePacketNotifyListener(this);
    }

    /**
     * Back key: sets result 100 if m_bClearAllData is set, closes with the slide-right animation
     * and reports the key as handled; every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bProcessed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (m_bClearAllData) {
                    setResult(100);
                }
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                bProcessed = true;
                break;
            }
            default:
                bProcessed = super.onKeyDown(keyCode, event);
                break;
        }
        return bProcessed;
    }

    /**
     * Registers for group packets, reads the group id and looks up the group and the local user's
     * membership in the application cache. Either lookup can give null; initViews, loadData and
     * ShowGroupInfo branch on that.
     */
    @Override
    protected void initVariables()
    {
        m_adapterGroupClass = new MyAdapter();
        m_app = (MyApplication) getApplication();
        m_app.AddPacketNotifyListener(this);
        m_listHeader = new ArrayList<>();
        m_groupId = getIntent().getLongExtra("groupid", -1);
        m_groupInfo = m_app.GetGroupInfo(m_groupId);
        if (m_groupInfo != null) {
            m_groupMemberItem = m_app.GetGroupMemberItem(m_groupInfo.m_ulGroupID,
                    m_app.GetLocalUserID());
        }
    }

    /**
     * Binds the views, sizes the avatar grid and attaches the click handlers that need only the
     * group record; handlers that depend on the user's role are attached in ShowGroupInfo.
     */
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        m_textGroupName = (TextView) findViewById(R.id.text3);
        m_textGroupCity = (TextView) findViewById(R.id.edit_platform_comment);
        m_textCreateTime = (TextView) findViewById(R.id.text_state);
        m_textType = (TextView) findViewById(R.id.text_context_hint);
        m_textTheme = (TextView) findViewById(R.id.layout_palace);
        m_textBulletin = (TextView) findViewById(R.id.image_map);
        m_layoutMember = getViewById(R.id.text_moblie);
        m_layoutAddGroupMember = (RelativeLayout) findViewById(R.id.image_top);
        m_gridview = getViewById(R.id.text_authentication);
        m_layoutShowlog = (RelativeLayout) findViewById(R.id.text_org); // 查看聊天记录
        m_layoutClaenLog = getViewById(R.id.layout_expert_view); // 清空聊天记录
        m_textMemberCount = (TextView) findViewById(R.id.success_btn);
        m_layoutCard = (RelativeLayout) findViewById(R.id.text_encashment_info);
        m_layoutGroupFile=(RelativeLayout)findViewById(R.id.text_enchashment);
        m_layoutExitGroup = (RelativeLayout) findViewById(R.id.gridview);
        m_imageIcon = getViewById(R.id.image_header);
        m_checkBoxTop = getViewById(R.id.text_expert);
        m_checkBoxIngnore = getViewById(R.id.layout_head);
        m_checkBoxOpen = getViewById(R.id.list_expert);
        m_layoutTheme = getViewById(R.id.layout_nuber);
        m_layoutBulletin = getViewById(R.id.CheckBox19_1);

        m_layoutType = getViewById(R.id.m_retingbar2);
        m_layoutAddress = getViewById(R.id.m_retingbar3);
        m_layoutGroupHeader=getViewById(R.id.text_basic_information);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // If dip2px(20) gives 60 and dip2px(55) gives 165 on a 1080-pixel-wide screen, the usable
        // width is 1080 - 60 = 1020 and integer division gives m_colums = 1020 / 165 = 6 columns.
        int width = wm.getDefaultDisplay().getWidth() - CMTool.dip2px(20); // 得到屏幕宽度
        m_colums = width / CMTool.dip2px(55);
        m_gridview.setNumColumns(m_colums);
        setTitle("群信息");
        m_layoutScan = (RelativeLayout) findViewById(R.id.name);// 扫二维码

        // Every handler below reads m_groupInfo, so none is attached for an unknown group; in that
        // case only the toast at the end shows.
        if (m_groupInfo != null) {
            m_layoutMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The member list opens only once membership is known, and it is started for
                    // result with request code 10.
                    if (m_groupMemberItem != null) {
                        Intent intent = new Intent(GroupInfosActivity.this,
                                GroupMemberActivity.class);
                        intent.putExtra("groupid", m_groupInfo.m_ulGroupID);
                        startActivityForResult(intent, 10);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
            });

            m_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // 单击群头像查看成员信息
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Tapping your own avatar does nothing; any other avatar opens that user's
                    // profile with the ImsUserInfo passed as a parcelable. position indexes
                    // m_listHeader directly, which matches because the grid shows the first
                    // entries of that list in order.
                    if (m_listHeader.get(position).m_ulUserID != m_app.GetLocalUserID()) {
                        Intent intent = new Intent(GroupInfosActivity.this, UserInfoActivity.class);
                        ImsUserInfo userInfo = m_listHeader.get(position);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("cn.evvomex.ImsUserInfo", userInfo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        GroupInfosActivity.this.overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);
                    }
                }
            });

            // The invite screen gets the group id and name and is started for result with request
            // code 20; ShowGroupInfo makes this row visible only for creators and managers.
            m_layoutAddGroupMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(GroupInfosActivity.this,
                            InviteGroupMemberActivity.class);
                    intent.putExtra("groupid", m_groupInfo.m_ulGroupID);
                    intent.putExtra("groupname", m_groupInfo.m_szGroupName);
                    startActivityForResult(intent, 20);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            // 查看聊天记录
            m_layoutShowlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The chat history screen gets the group id as a string target id plus the
                    // GROUP conversation type, the same id form the RongIM calls in this file use.
                    Intent intent=new Intent(GroupInfosActivity.this,ChatHistoryActivity.class);
                    intent.putExtra("TargetId",""+m_groupInfo.m_ulGroupID);
                    intent.putExtra("type",Conversation.ConversationType.GROUP);
                    jumpActivity(intent);
                }
            });

            // 清空聊天记录
            m_layoutClaenLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfosActivity.this);
                    builder.setTitle("清空聊天记录");
                    builder.setMessage("清空与群的所有聊天记录？");

                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1)
                        {

                            // Clears the group conversation's messages through RongIM; success and
                            // error are both ignored, so the screen gives no feedback either way.
                            RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP,
                                    m_groupInfo.m_ulGroupID+"",
                                    new RongIMClient.ResultCallback<Boolean>() {

                                        @Override
                                        public void onSuccess(Boolean aBoolean)
                                        {
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode)
                                        {

                                        }
                                    });

                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create();
                    builder.show();
                }
            });

            m_layoutExitGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    String m_szTitle;
                    // 群主退出群解散群
                    // Told by the creator id, as the confirmation below: the membership may not
                    // have been fetched yet.
                    if (m_groupInfo.m_ulCreatorID == m_app.GetLocalUserID()) {
                        m_szTitle = "您为群主，是否确定解散该群?";
                    }
                    else {
                        m_szTitle = "是否退出该群？";
                    }
                    // Only the positive button acts, and it picks dissolve (1) or exit (0) again
                    // by the creator id at the moment of the tap.
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfosActivity.this);
                    builder.setTitle("退出群");
                    builder.setMessage(m_szTitle);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // 群主退出，传1.退出传0
                            if (m_groupInfo.m_ulCreatorID == m_app.GetLocalUserID()) {
                                DeleteExitGroup(m_groupInfo.m_ulGroupID, 1);
                            }
                            else {
                                DeleteExitGroup(m_groupInfo.m_ulGroupID, 0);
                            }
                        }
                    });

                    builder.setNegativeButton("取消", null);
                    builder.create();
                    builder.show();
                }
            });
            // 管理群名片
            m_layoutCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Opens the member card settings for this group; it is not started for result,
                    // and onResume redraws on return.
                    Intent intent = new Intent(GroupInfosActivity.this,
                            GroupMemberSettingActivity.class);
                    intent.putExtra("groupid", m_groupInfo.m_ulGroupID);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
            m_layoutGroupFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Like the card row, the group file screen needs only the group id.
                    Intent intent = new Intent(GroupInfosActivity.this,
                            GroupFileHelperActivity.class);
                    intent.putExtra("groupid", m_groupInfo.m_ulGroupID);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            // 扫二维码
            m_layoutScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Guards against stacking dialogs on repeated taps; the dismiss listener below
                    // resets it.
                    if (!m_isShowDlg) {
                        View viewScan = LayoutInflater.from(GroupInfosActivity.this)
                                .inflate(
                                        R.layout.rc_item_group_information_notification_message,
                                        null);

                        ImageView imageView = (ImageView) viewScan
                                .findViewById(R.id.image_group);
                        // These are views inside the dialog layout; this local m_textGroupName
                        // shadows the field of the same name, so the page's own name view is left
                        // alone.
                        ImageView m_groupImage = (ImageView) viewScan.findViewById(R.id.iamge_top);
                        TextView m_textGroupName = (TextView) viewScan
                                .findViewById(R.id.rc_ac_tv_file_manager_SD_card);

                        if (m_groupInfo != null) {// 群主服务器群头像
                            m_textGroupName.setText(m_groupInfo.m_szGroupName);
                            ImageLoaderUtil.setGroupHeader(m_groupImage,
                                    m_groupInfo.m_ulGroupHeader);
                        }

                        // 验证本地二维码图片是否存在，不存在，生成
                        String path = String.format(CMTool.PIC_DIR + "/%s/%s-%s.bmp", "group",
                                m_groupInfo.m_ulGroupID, "scan");
                        // For group 42 the cached image path is CMTool.PIC_DIR +
                        // "/group/42-scan.bmp"; if that file exists it is decoded and shown,
                        // otherwise a code holding the group id is generated, saved through
                        // CMTool.saveGroupBitmap and shown.
                        File file = new File(path);
                        if (file.exists()) {
                            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
                        }
                        else {
                            try {
                                Bitmap bitmap = CMTool.Create2DCode(GroupInfosActivity.this,
                                        "http://app.groupcode.example/?groupid="
                                                + m_groupInfo.m_ulGroupID);
                                CMTool.saveGroupBitmap(bitmap, m_groupInfo.m_ulGroupID);
                                imageView.setImageBitmap(bitmap);
                            }
                            catch (WriterException e) {
                                // If encoding fails the dialog still opens, with the QR image left
                                // empty.
                                e.printStackTrace();
                            }
                        }

                        // The dialog is shown first and then given the custom layout on its
                        // window; it can be closed with back or by tapping outside, and either way
                        // the dismiss listener clears m_isShowDlg.
                        final Dialog cardDLG = new AlertDialog.Builder(GroupInfosActivity.this)
                                .create();
                        {
                            cardDLG.show();
                            m_isShowDlg = true;
                            cardDLG.setCancelable(true);
                            cardDLG.setCanceledOnTouchOutside(true);// 点击Dialog外抽屉关闭
                            cardDLG.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    m_isShowDlg = false;
                                }
                            });
                            cardDLG.getWindow().setContentView(viewScan);
                        }
                    }
                }
            });
        }
        else {
            toast("获取群信息失败");
        }
    }

    /**
     * Fetches members only while the local membership is not cached. If the group itself was not
     * found, reading its id throws and the catch ends the call without a fetch.
     */
    @Override
    protected void loadData()
    {
        try {
            if (m_groupMemberItem == null) {
                FetchGroupMembers(m_groupInfo.m_ulGroupID);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Redraws the screen from m_groupInfo and the application's member cache. It runs from
     * onResume, after fetches and setting saves, and for every matching packet or event, so each
     * run clears and refills m_listHeader, sets a new grid adapter and attaches the role-dependent
     * listeners again.
     */
    private void ShowGroupInfo()
    {
        // Emptied even for an unknown group, before any branch, so the list is rebuilt from
        // scratch on each run.
        m_listHeader.clear();
        // initGroupData dereferences m_groupInfo, so it runs only for a known group.
        if (m_groupInfo != null) {
            initGroupData();
        }
        m_imageIcon.setFocusable(true);
        if (m_groupInfo != null) {
            m_textGroupName.setText(m_groupInfo.m_szGroupName);// 群名称
            // m_ulCreateTime is in seconds and Date takes milliseconds, so 1500000000 s becomes
            // 1500000000000 ms; the pattern prints year, month and day without leading zeros.
            m_textCreateTime.setText(new SimpleDateFormat("yyyy年M月d日", Locale.ENGLISH)
                    .format(new Date(m_groupInfo.m_ulCreateTime * 1000)));// 时间
            // Province and city are joined with no separator.
            m_textGroupCity.setText(m_groupInfo.m_szGroupProvince + m_groupInfo.m_szGroupCity); // 地区
            // CMTool.getGroupType turns the numeric type into the same display names the type
            // picker lists.
            m_textType.setText(CMTool.getGroupType(m_groupInfo.m_ulGroupType));// 群类型
            // 群主题
            if (StringUtils.isEmpty(m_groupInfo.m_szTheme)) {
                // An empty theme hides its text view instead of leaving a blank line; the bulletin
                // below follows the same rule.
                m_textTheme.setVisibility(View.GONE);
            }
            else {
                m_textTheme.setVisibility(View.VISIBLE);
                m_textTheme.setText(m_groupInfo.m_szTheme);
            }
            // 群公告
            if (StringUtils.isEmpty(m_groupInfo.m_szBulletin)) {
                m_textBulletin.setVisibility(View.GONE);
            }
            else {
                m_textBulletin.setVisibility(View.VISIBLE);
                m_textBulletin.setText(m_groupInfo.m_szBulletin);
            }
            // The member list is keyed by the group id as a string. A null result means no list is
            // cached: the count reads 0 and the grid keeps whatever adapter it had.
            List<ImsGroupMemberItem> listMember = m_app
                    .GetGroupMemberList(String.valueOf(m_groupInfo.m_ulGroupID));
            if (listMember == null) {
                m_textMemberCount.setText("共0人");
            }
            else {
                for (ImsGroupMemberItem imsGroupMemberItem : listMember) {
                    m_listHeader.add(imsGroupMemberItem.m_imsUserInfo);
                }
                // With 10 members and 6 columns the grid shows the first 6 avatars while the count
                // text reads "共10人".
                m_GridAdapter = new GridApapter(this, m_listHeader);
                m_gridview.setAdapter(m_GridAdapter);
                m_textMemberCount.setText("共" + listMember.size() + "人");
            }

            // 群主和管理员可编辑群信息
            if (m_groupMemberItem != null) {
                // Only "creator" and "manager" get the edit controls; any other member type hides
                // the invite row and leaves the edit rows without click handlers.
                if (!m_groupMemberItem.m_szMemberType.equals("creator")
                        && !m_groupMemberItem.m_szMemberType.equals("manager")) {
                    m_layoutAddGroupMember.setVisibility(View.GONE);
                }
                else {
                    // For creator and manager these five views of the layout are hidden and the
                    // invite row shown.
                    getViewById(R.id.layout_authentication).setVisibility(View.GONE);
                    getViewById(R.id.layout_m_s3).setVisibility(View.GONE);
                    getViewById(R.id.m_retingbar1).setVisibility(View.GONE);
                    getViewById(R.id.edit_server_comment).setVisibility(View.GONE);
                    getViewById(R.id.layout_save).setVisibility(View.GONE);
                    m_layoutAddGroupMember.setVisibility(View.VISIBLE);
                    // The header, theme and bulletin rows all open SetGroupInfoTextActivity with
                    // the group record as a parcelable; the short SET_TYPE extra picks what it
                    // edits: 3 here, 0 for the theme, 2 for the bulletin.
                    m_layoutGroupHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent=new Intent(GroupInfosActivity.this,
                                    SetGroupInfoTextActivity.class);
                            intent.putExtra("SET_TYPE", (short) 3);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("cn.evvomex.ImsGroupInfo", m_groupInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            GroupInfosActivity.this.overridePendingTransition(R.anim.in_from_right,
                                    R.anim.out_to_left);
                        }
                    });
                    // 设置群主题
                    m_layoutTheme.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(GroupInfosActivity.this,
                                    SetGroupInfoTextActivity.class);
                            intent.putExtra("SET_TYPE", (short) 0);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("cn.evvomex.ImsGroupInfo", m_groupInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            GroupInfosActivity.this.overridePendingTransition(R.anim.in_from_right,
                                    R.anim.out_to_left);
                        }
                    });
                    // 设置群类型
                    m_layoutType.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // The type popup and its list are built on the first tap only and
                            // reused afterwards.
                            if (m_popupGroupClass == null) {
                                View popView = getLayoutInflater()
                                        .inflate(R.layout.list_item_server_grid, null);
                                m_popupGroupClass = new PopupWindow(popView,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                // A background drawable together with outside-touchable lets a tap
                                // outside the list close the popup.
                                m_popupGroupClass.setBackgroundDrawable(new BitmapDrawable());
                                m_popupGroupClass.setOutsideTouchable(true);
                                m_popupGroupClass.setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog);
                                ListView listOptions = (ListView) popView
                                        .findViewById(R.id.text_note);

                                // setGroupClass runs once, with the popup's creation, so its
                                // preselected row reflects m_szGroupClass at that time; later
                                // picks move the highlight through setSelectedPos.
                                m_adapterGroupClass.setGroupClass();
                                listOptions.setAdapter(m_adapterGroupClass);
                                listOptions
                                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> arg0, View arg1,
                                                    int pos, long arg3)
                                            {
                                                // pos 0 is the "请选择" prompt row and clears the
                                                // remembered type; any other row stores its display
                                                // name.
                                                m_adapterGroupClass.setSelectedPos(pos);
                                                // 获取当前选中的群类型
                                                if (pos == 0) {
                                                    m_szGroupClass = "";
                                                }
                                                else {
                                                    if (!m_szGroupClass.equals(
                                                            m_adapterGroupClass.getItem(pos))) {
                                                        m_szGroupClass = (String) m_adapterGroupClass
                                                                .getItem(pos);
                                                    }
                                                }
                                                // Rows are turned back into type codes because
                                                // GetClassList leaves out codes 3 and 5: pos 1 and 2
                                                // stay as they are, pos 3 becomes 4, pos 4 becomes 6
                                                // and pos 11 becomes 13; the prompt row sends 0.
                                                if (pos == 3) {
                                                    pos++;
                                                }
                                                else if (pos >= 4) {
                                                    pos += 2;
                                                }
                                                // The code is saved as the "grouptype" field, and
                                                // the popup closes at once, before the reply
                                                // arrives.
                                                SetGroupType("grouptype", "" + pos);
                                                m_popupGroupClass.dismiss();

                                            }
                                        });

                            }
                            // isShowing lets the same row both open and close the popup.
                            if (m_popupGroupClass.isShowing()) {
                                m_popupGroupClass.dismiss();
                            }
                            else {
                                m_popupGroupClass.setFocusable(true);
                                m_popupGroupClass.showAtLocation(getWindow().getDecorView(),
                                        Gravity.CENTER, 0, 0);
                            }
                        }
                    });
                    // 设置公告
                    m_layoutBulletin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent = new Intent(GroupInfosActivity.this,
                                    SetGroupInfoTextActivity.class);
                            intent.putExtra("SET_TYPE", (short) 2);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("cn.evvomex.ImsGroupInfo", m_groupInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            GroupInfosActivity.this.overridePendingTransition(R.anim.in_from_right,
                                    R.anim.out_to_left);
                        }
                    });

                    // 设置群地址
                    m_layoutAddress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(GroupInfosActivity.this,
                                    SetGroupRegionActivity.class);
                            // The region screen gets province, city and id as plain extras and the
                            // whole group record as a parcelable.
                            intent.putExtra("province", m_groupInfo.m_szGroupProvince);
                            intent.putExtra("city", m_groupInfo.m_szGroupCity);
                            intent.putExtra("groupid", m_groupInfo.m_ulGroupID);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("cn.evvomex.ImsGroupInfo", m_groupInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            GroupInfosActivity.this.overridePendingTransition(R.anim.in_from_right,
                                    R.anim.out_to_left);
                        }
                    });

                    // 设置是否公开
                    m_checkBoxOpen
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                        boolean isChecked)
                                {
                                    if (isChecked) {
                                        if (m_groupInfo != null) {
                                            SetGroupType("isshow", "1");
                                        }
                                    }
                                    else {
                                        if (m_groupInfo != null) {
                                            SetGroupType("isshow", "0");
                                        }
                                    }
                                }
                            });
                }
                //显示右上角箭头
                setShowRight1Image(true);

            }
            else {
                //隐藏右上角箭头
                setShowRight1Image(false);
                // Without a known membership both the menu button, whose popup reads the member
                // type, and the invite row are hidden.
                m_layoutAddGroupMember.setVisibility(View.GONE);
            }

            // 设置群头像
             ImageLoaderUtil.setGroupHeader(m_imageIcon, m_groupInfo.m_ulGroupHeader);

            // 设置消息免打扰
            m_checkBoxIngnore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Do-not-disturb switch: passes its state to OperationRong.setConverstionNotif for
                // the group conversation, keyed by the group id as a string.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked) {
                        if (m_groupInfo != null) {
                            OperationRong.setConverstionNotif(GroupInfosActivity.this,
                                    Conversation.ConversationType.GROUP,
                                    ""+m_groupInfo.m_ulGroupID, true);
                        }
                    }
                    else {
                        if (m_groupInfo != null) {
                            OperationRong.setConverstionNotif(GroupInfosActivity.this,
                                    Conversation.ConversationType.GROUP,
                                    ""+m_groupInfo.m_ulGroupID, false);
                        }
                    }
                }
            });

            // 设置置顶
            m_checkBoxTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Pin switch: passes its state to OperationRong.setConversationTop for the group
                // conversation.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked) {
                        if (m_groupInfo != null) {
                            OperationRong.setConversationTop(GroupInfosActivity.this,
                                    Conversation.ConversationType.GROUP,
                                    ""+m_groupInfo.m_ulGroupID, true);
                        }
                    }
                    else {
                        if (m_groupInfo != null) {
                            OperationRong.setConversationTop(GroupInfosActivity.this,
                                    Conversation.ConversationType.GROUP,
                                    ""+m_groupInfo.m_ulGroupID, false);
                        }
                    }
                }
            });

            // 开启群时显示群信息开关
            m_checkBoxOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The public switch saves its state as the "isshow" field, "1" for on and "0" for
                // off; this listener is attached for every role, outside the creator/manager
                // check.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked) {
                        if (m_groupInfo != null) {
                            SetGroupType("isshow", "1");
                        }
                    }
                    else {
                        if (m_groupInfo != null) {
                            SetGroupType("isshow", "0");
                        }
                    }
                }
            });
            // 延时生成二维码
            m_handler = new Handler();
            // One second after each redraw, on the thread that created the handler, the QR image
            // is generated and saved if its file is missing, with the same path and steps as the
            // scan dialog's fallback.
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // 验证本地二维码图片是否存在，不存在，生成
                    String path = String.format(CMTool.PIC_DIR + "/%s/%s-%s.bmp", "group",
                            m_groupInfo.m_ulGroupID, "scan");
                    File file = new File(path);
                    // 不存在，生成
                    if (!file.exists()) {
                        try {
                            Bitmap bitmap = CMTool.Create2DCode(GroupInfosActivity.this,
                                    "http://app.groupcode.example/?groupid="
                                            + m_groupInfo.m_ulGroupID);
                            CMTool.saveGroupBitmap(bitmap, m_groupInfo.m_ulGroupID);
                        }
                        catch (WriterException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, 1000);
            // Reached only after a known group has been drawn.
            updateSuccessView();
        }
    }

    /**
     * Saves one group field on the server: key and value go with the group id and the session id
     * to SetGroupInfo. A "ret" of "ok" redraws; any other reply, a missing "ret" (which throws
     * into the catch) or a failed call shows the same retry toast.
     */
    private void SetGroupType(String key, String value)
    {
        IGroupResource iGroupResource = UtilHttpRequest.getIGroupResource();
        Call<Object> call = iGroupResource.SetGroupInfo(key, value,
                m_groupInfo.m_ulGroupID + "", MyApplication.m_szSessionId);
        UtilModel.FetchMap(this, call, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map)
            {
                try {
                    String result = map.get("ret");
                    if (result.equals("ok")) {
                        // The saved switch is kept before the redraw, which would otherwise set the
                        // switch back (and save that) if the group's update has not arrived yet.
                        if (key.equals("isshow")) {
                            m_groupInfo.m_szIsShow = value;
                        }
                        // onResume is called directly to rerun its ShowGroupInfo redraw.
                        onResume();
                    }
                    else {
                        CMTool.toast("系统异常，请重试！");
                    }
                }
                catch (Exception e) {
                    CMTool.toast("系统异常，请重试！");
                }
            }

            @Override
            public void onFailure(String error_msg)
            {
                CMTool.toast("系统异常，请重试！");
            }
        });
    }

    /**
     * Closes with the slide-right animation, as the back key does; used when the local user or the
     * whole group is gone.
     */
    private void FinishPage()
    {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Handles group packets from the application: only XNS_GROUP packets for the group on screen
     * count, and only while m_groupInfo is set. Removal of the local user or of the group closes
     * the page; any other matching change redraws.
     */
    @Override
    public void OnC2SReceivedPacket(final CmdPacket InCmdPacket)
    {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        if (szXNS.equals("XNS_GROUP")) {
            // For a removed member the id comes from the "memberid" attribute; for EXIT_GROUP
            // below it is the packet's sender id instead.
            if (szCmd.equals("DELETE_GROUP_MEMBER")) {   //删除群成员

                long ulGroupID = InCmdPacket.GetAttribUL("groupid");  //群id
                long ulMemberID = InCmdPacket.GetAttribUL("memberid");  //群成员id
                if (m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
                    if (m_app.GetLocalUserID() == ulMemberID) {
                        FinishPage();
                    }
                    else {
                        ShowGroupInfo();
                    }
                }
            }
            else if (szCmd.equals("EXIT_GROUP")) {   //退出群
                long ulMemberID = InCmdPacket.GetFromUID();   //群成员id
                long ulGroupID = InCmdPacket.GetAttribUL("groupid");  //群id
                if (m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
                    if (m_app.GetLocalUserID() == ulMemberID) {
                        FinishPage();
                    }
                    else {
                        ShowGroupInfo();
                    }
                }
            }
            else if (szCmd.equals("DELETE_GROUP")) {    //删除群
                // Group deletion closes the page whatever the sender.
                long ulGroupID = InCmdPacket.GetAttribUL("groupid");   //群id
                if (m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
                    FinishPage();
                }
            }
            else if (szCmd.equals("GROUP_ITEM")) {
                // Group record and member item packets both just redraw from the cache.
                long ulGroupID = InCmdPacket.GetAttribUL("groupid");
                if (m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
                    ShowGroupInfo();
                }
            }
            else if (szCmd.equals("GROUP_MEMBER_ITEM")) {
                long ulGroupID = InCmdPacket.GetAttribUL("groupid");
                if (m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
                    ShowGroupInfo();
                }
            }
        }
    }

    /**
     * 退出群或者解散群
     *
     * @param m_ulGroupID
     * @param isCreate
     */
    private void DeleteExitGroup(final long m_ulGroupID, final int isCreate)
    {
        // isCreate is 1 to dissolve and 0 to leave. On "ok" it posts EXIT_GROUP or DELETE_GROUP on
        // EventBus and toasts, removes the group record from the manager's in-memory list, returns
        // 333 to the caller and finishes; a missing "ret" falls into the catch and toasts like any
        // other failure.
        m_app.m_GroupMgrImpl.DeleteExitGroup(m_ulGroupID, isCreate, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map)
            {
                String ret;
                try {
                    ret = map.get("ret");
                    if (ret.equals("ok")) {
                        if (isCreate == 0) {
                            EventBus.getDefault().post(new EventBaseModel("EXIT_GROUP"));
                            toast("退出群成功！");
                        }
                        else if (isCreate == 1) {
                            EventBus.getDefault().post(new EventBaseModel("DELETE_GROUP"));
                            toast("解散群成功！");
                        }
                        // Removed by object from the manager's list, so the instance held in
                        // m_groupInfo must be the cached one for this to take effect.
                        m_app.m_GroupMgrImpl.GetGroupItem().remove(m_groupInfo);// 删除内存
                        setResult(333);
                        finish();
                    }
                    else {
                        toast("系统异常，请重试！");
                    }
                }
                catch (Exception e) {
                    toast("系统异常，请重试！");
                }
            }

            @Override
            public void onFailure(String error_msg)
            {
                CMTool.toast("系统异常，请重试！");
            }
        });
    }

    /**
     * String-coded events: member type changes and new group items redraw; DELETE_GROUP closes the
     * page when its data is this group's id; EXIT_GROUP closes it when the leaving user is the
     * local one and otherwise redraws. The checks are separate ifs but compare the same message
     * against different names, so at most one branch acts.
     */
    @Subscribe
    public void onEventMainThread(EventBaseModel model)
    {
        // 成员类型更改、被移除群聊、群聊解散
        if (model.getMsg().equals("SET_MEMBER_TYPE")) {
            ShowGroupInfo();
        }
        if (model.getMsg().equals("DELETE_GROUP")) {
            // The id arrives as a string and is compared with m_ulGroupID turned into a string,
            // for example "42" against 42 + "".
            String groupid = model.getData();
            if (groupid.equals(m_groupInfo.m_ulGroupID + "")) {
                FinishPage();
            }
        }
        if (model.getMsg().equals("EXIT_GROUP")) {
            long ulMemberID = model.getUlUserId();
            // Here the data is parsed as a long, and the leaving user's id comes from the event's
            // own user id field.
            long ulGroupID = Long.parseLong(model.getData());
            if (m_groupInfo != null && m_groupInfo.m_ulGroupID == ulGroupID) {
                if (m_app.GetLocalUserID() == ulMemberID) {
                    FinishPage();
                }
                else {
                    ShowGroupInfo();
                }
            }
        }
        if (model.getMsg().equals("ADD_GROUP_ITEM")) {
            ShowGroupInfo();
        }
    }

    /**
     * Sets the three switches from stored state: the public switch from m_szIsShow, pin and
     * do-not-disturb from RongIM, which answers through callbacks after this method returns. These
     * setChecked calls come before ShowGroupInfo attaches fresh listeners, but on a later redraw
     * the listeners from the previous run are still attached.
     */
    private void initGroupData()
    {
        // 初始化开启群显示群信息
        String isshow = m_groupInfo.m_szIsShow;
        // An empty m_szIsShow leaves the public switch as it was; any non-empty value other than
        // "1" turns it off.
        if (!StringUtils.isEmpty(isshow)) {
            if (isshow.equals("1")) {
                m_checkBoxOpen.setChecked(true);
            }
            else {
                m_checkBoxOpen.setChecked(false);
            }
        }
        // Without a RongIM instance the pin and do-not-disturb switches keep their current state.
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP,
                    m_groupInfo.m_ulGroupID + "", new RongIMClient.ResultCallback<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conversation)
                        {
                            // A null conversation leaves the pin switch untouched; errors are
                            // ignored the same way.
                            if (conversation != null) {
                                // 初始化置顶状态
                                if (conversation.isTop()) {
                                    m_checkBoxTop.setChecked(true);
                                }
                                else {
                                    m_checkBoxTop.setChecked(false);
                                }
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode)
                        {
                        }
                    });

            // 初始化消息免打扰
            RongIM.getInstance().getConversationNotificationStatus(
                    Conversation.ConversationType.GROUP, m_groupInfo.m_ulGroupID + "",
                    new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        @Override
                        public void onSuccess(
                                Conversation.ConversationNotificationStatus conversationNotificationStatus)
                        {
                            // Only DO_NOT_DISTURB turns the switch on; every other status turns it
                            // off.
                            if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                                m_checkBoxIngnore.setChecked(true);
                            }
                            else {
                                m_checkBoxIngnore.setChecked(false);
                            }

                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode)
                        {
                        }
                    });
        }
    }

    /**
     * Builds the type names in code order with codes 3 and 5 left out: at i == 3 the loop bumps i
     * to 4 before adding, at i == 5 to 6, giving codes 1, 2, 4, 6, 7 to 13, eleven names. The
     * popup's click handler relies on this exact order to map rows back to codes.
     */
    private static List<String> GetClassList()
    {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            if (i == 3 || i == 5) {
                i++;
            }
            list.add(CMTool.getGroupType(i));
        }
        return list;
    }

    /**
     * Single-choice list for the group-type popup: list holds the prompt row plus the GetClassList
     * names, and nSelectedPos is the highlighted row.
     */
    private class MyAdapter extends BaseAdapter
    {
        private int        nSelectedPos = 0;
        private List<String> list;

        /**
         * Rebuilds the list with "请选择" at index 0 so positions match the popup's click mapping;
         * preselects the row whose name equals m_szGroupClass, or the prompt row when none does,
         * which covers the empty value.
         */
        public void setGroupClass()
        {
            list = GetClassList();
            // 第一条
            list.add(0, "请选择");
            if (list.contains(m_szGroupClass)) {
                nSelectedPos = list.indexOf(m_szGroupClass);
            }
            else {
                nSelectedPos = 0;
            }
        }

        public void setSelectedPos(int nPos)
        {
            nSelectedPos = nPos;
        }

        /**
         * Drops the list so getCount returns 0 until setGroupClass runs again.
         */
        public void clearData()
        {
            list = null;
            nSelectedPos = 0;
        }

        @Override
        public int getCount()
        {
            return (list == null) ? 0 : list.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Reads the list directly, so it is valid only after setGroupClass; before that
            // getCount is 0 and no item is requested.
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView with its ViewHolder; the background is set on every bind so a
         * recycled row does not keep the other row's highlight state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.first_welcome_paper, null);
                holder.textPlace = (TextView) convertView
                        .findViewById(R.id.arrowimage_meetingcontent);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textPlace.setText(list.get(position));
            if (position == nSelectedPos) {
                holder.textPlace.setBackgroundResource(R.drawable.chat_box_left);
            }
            else {
                holder.textPlace.setBackgroundResource(R.drawable.btn_check_item_bg);
            }

            return convertView;
        }

        public final class ViewHolder
        {
            public TextView textPlace;
        }
    }

    /**
     * Avatar adapter over the member user list; each cell shows one user's avatar through
     * ImageLoaderUtil.setHeader.
     */
    public class GridApapter extends BaseAdapter
    {
        private List<ImsUserInfo>  list;

        private LayoutInflater layoutInflater;

        /**
         * Keeps the list it is given as the same object; ShowGroupInfo passes m_listHeader and
         * sets a new adapter after each refill.
         */
        public GridApapter(Context context, List<ImsUserInfo> list)
        {
            this.list = list;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Caps the count at m_colums: with 3 members and 6 columns it returns 3, with 9 members it
         * returns 6, so the grid never grows past one row.
         */
        @Override
        public int getCount()
        {
            // 控制群头像显示数量行数
            return (list.size() > m_colums) ? m_colums : list.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Reads m_listHeader rather than list; ShowGroupInfo, the only place an adapter is
            // built, passes m_listHeader, so both name the same object.
            return m_listHeader.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Each cell is inflated from its layout and its image view found through
            // cn.evvomex.utils.ViewHolder.get before the avatar is loaded into it.
            View view = layoutInflater.inflate(R.layout.fragment_find_space, null);
            ImageView imageView = cn.evvomex.utils.ViewHolder.get(view, R.id.text_conten);
            ImageLoaderUtil.setHeader(imageView, list.get(position));
            return view;
        }
    }
}
