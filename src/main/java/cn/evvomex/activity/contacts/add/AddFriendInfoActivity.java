/*
 * Sends either a friend request or a group-join request. The choice follows the "type" extra:
 * "user" means a friend request, and any other value, or none, means a group join. initVariables
 * reads the ImsUserInfo or ImsGroupInfo and the type from the intent, and initViews fills the
 * header from whichever info is present and prefills the reason box. For a friend request, the
 * friend group is picked on another screen, and m_nGroupId changes only when a USERGROUPID event
 * reaches onEventMainThread. Tapping the right title button calls action_Right1, which sends the
 * matching request and closes the screen after the user confirms success.
 */
package cn.evvomex.activity.contacts.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsGroupItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.RoundImageView;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class AddFriendInfoActivity extends BaseActivity {
    private ImsUserInfo m_imsUserInfo;
    private RoundImageView m_imgHeaderView;
    private TextView m_textName, m_textTheme, m_textGroupName;
    private EditText m_editSearch;
    private LinearLayout m_layoutSetGroup;
    private MyApplication m_application;
    /**
     * Friend group the new friend is filed under. The default 0 is labelled 我的好友 until a
     * USERGROUPID event replaces it; it is sent only with friend requests.
     */
    private long m_nGroupId = 0;
    private ImsGroupInfo m_imsGroupInfo;
    private String m_szGroupName;
    /**
     * Only the exact value "user" selects the friend path, both here and in action_Right1.
     */
    private String m_szType;

    @Override
    public int getMainLayout() {
        return R.layout.activity_add_info;
    }

    @Override
    protected void initVariables() {
        m_application = (MyApplication) getApplication();
        Intent intent = getIntent();
        // These extra keys match the one AddGroupActivity uses when it passes a group, so the same
        // screen serves both callers.
        m_imsUserInfo = intent.getParcelableExtra("cn.evvomex.ImsUserInfo");
        m_imsGroupInfo = intent.getParcelableExtra("cn.evvomex.ImsGroupInfo");
        m_szType = intent.getStringExtra("type");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The isEmpty guard keeps equals off a null type, so a missing extra falls to the group
        // title.
        if (!StringUtils.isEmpty(m_szType) && m_szType.equals("user")) {
            setTitle("添加好友");
        } else {
            setTitle("添加群");
        }
        setShowRight1(true);
        setTvRight1("发送");
        m_editSearch = (EditText) findViewById(R.id.edit_search);
        // Caps the request reason at 30 characters, including the prefilled greeting.
        m_editSearch.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        m_imgHeaderView = getViewById(R.id.view_header);
        m_textName = getViewById(R.id.text_name);
        m_layoutSetGroup = getViewById(R.id.layout_set_group);
        m_textTheme = getViewById(R.id.text_theme);
        m_textGroupName = getViewById(R.id.text_groupname);
        // If both infos are present, the user branch wins. A group join hides the friend-group row
        // because no friend group applies.
        if (m_imsUserInfo != null) {
            m_textTheme.setText(m_imsUserInfo.m_szTheme);
            m_textName.setText(Html.fromHtml(m_imsUserInfo.m_szNickName));
            ImageLoaderUtil.setHeader(m_imgHeaderView, m_imsUserInfo);
            getViewById(R.id.layout_set_group_all).setVisibility(View.VISIBLE);
        } else if (m_imsGroupInfo != null) {
            m_textTheme.setText(m_imsGroupInfo.m_szTheme);
            m_textName.setText(Html.fromHtml(m_imsGroupInfo.m_szGroupName));
            if (!StringUtils.isEmpty(m_imsGroupInfo.m_szGroupImage)) {
                // For group 42 with m_szGroupImage "5" and header 3, this gives Cmd.HttpUrl +
                // "v1/image/groupheadericon/42?time=5&header=3".
                String imageUrl = Cmd.HttpUrl + "v1/image/groupheadericon/" + m_imsGroupInfo.m_ulGroupID +
                        "?time=" + m_imsGroupInfo.m_szGroupImage + "&header=" + m_imsGroupInfo.m_ulGroupHeader;
                ImageLoaderUtil.setGroupHeader(m_imgHeaderView,m_imsGroupInfo.m_ulGroupHeader, imageUrl);
            } else {
                ImageLoaderUtil.setGroupHeader(m_imgHeaderView,m_imsGroupInfo.m_ulGroupHeader);
            }
            getViewById(R.id.layout_set_group_all).setVisibility(View.GONE);
        }

        CMTool.showSoftKeyBoard(this);
        // Prefills "我是" plus the local nickname and puts the cursor at the end, so the user can
        // send it as is or extend it.
        m_editSearch.setText("我是" + m_application.GetLocalUserInfo().m_szNickName);
        m_editSearch.setSelection(m_editSearch.getText().toString().length());

        // m_nGroupId still holds its initial 0 here, so the default label is set unless an event
        // has already changed the id.
        if (m_nGroupId == 0) {
            m_textGroupName.setText("我的好友");
        }
        m_layoutSetGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendInfoActivity.this, ChooseFriendGroupActivity.class);
                // The current id goes to the chooser. No result is read back; only a USERGROUPID
                // event changes m_nGroupId.
                intent.putExtra("groupid", m_nGroupId);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

    }

    @Override
    protected void loadData() {
        // Nothing needs fetching, since everything shown came from the intent, so the content view
        // is shown at once.
        updateSuccessView();
    }


    @Override
    public void action_Right1(View v) {
        String szReason = m_editSearch.getText().toString();
        if (!StringUtils.isEmpty(m_szType) && m_szType.equals("user")) {
            // The user branch needs m_imsUserInfo, and the group branch below needs
            // m_imsGroupInfo, because neither is checked for null here.
            m_application.m_IMCImpl.AddFriend(m_imsUserInfo.m_ulUserID, szReason, m_nGroupId, new ResultStringCallBack() {
                @Override
                public void onSuccess(Map<String, String> response) {
                    try {
                        // Only "ok" counts as success. If the "ret" key is missing, equals throws
                        // and the catch shows the same toast.
                        if (response.get("ret").equals("ok")) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddFriendInfoActivity.this);
                            alertBuilder.setMessage("好友请求已发送");
                            alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the dialog closes the screen; a failure leaves it
                                    // open so the user can retry.
                                    finish();
                                }
                            });
                            alertBuilder.create();
                            alertBuilder.show();
                        } else {
                            toast("系统异常，请重试！");
                        }
                    } catch (Exception e) {
                        toast("系统异常，请重试！");
                    }
                }

                @Override
                public void onFailure(String msg) {
                    toast("系统异常，请重试！");
                }
            });
        } else {
            // A group join sends the group id, name and reason, but no friend group id.
            m_application.m_GroupMgrImpl.JoinGroup(m_imsGroupInfo.m_ulGroupID, m_imsGroupInfo.m_szGroupName,
                    szReason, new ResultStringCallBack() {
                        @Override
                        public void onSuccess(Map<String, String> response) {
                            try {
                                if (response.get("ret").equals("ok")) {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddFriendInfoActivity.this);
                                    alertBuilder.setMessage("已发送请求");
                                    alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    alertBuilder.create();
                                    alertBuilder.show();
                                } else {
                                    toast("系统异常，请重试！");
                                }
                            } catch (Exception e) {
                                toast("系统异常，请重试！");
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            toast("系统异常，请重试！");
                        }
                    });
        }


    }

    @Subscribe
    public void onEventMainThread(EventBaseModel event) {
        if (event != null) {
            if (event.getMsg() != null && event.getMsg().equals("USERGROUPID")) {
                // For this message, the event's type field carries the chosen friend-group id.
                m_nGroupId = event.getType();
                List<ImsGroupItem> m_data = m_application.GetUserGroupItem();
                // The scan looks up the name of the chosen id. If no item matches, the id is still
                // updated but the label keeps its old text.
                for (int i = 0; i < m_data.size(); i++) {
                    if (m_nGroupId == m_data.get(i).m_ulGroupID) {
                        m_szGroupName = m_data.get(i).m_szGroupName;
                        m_textGroupName.setText(m_szGroupName);
                    }
                }
            }
        }
    }
}
