/*
 * Builds a name list from the friend list read once in initVariables, and list positions map
 * straight back to that list. Forward copies the content fields of the incoming message into a new
 * message addressed to the picked friend, then stores, sends and posts it and closes.
 */
package cn.evvomex.activity.toDo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.db.DBMgr;
import cn.evvomex.model.ImsMessage;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.CMTool;

/**
 * 选择转发的联系人: 列出好友; 点一位即把消息("message" 私聊或 "groupmessage" 群聊)的内容像聊天页一样发给他,
 * 以 EventBus 告诉打开着的聊天页, 然后关闭
 */
public class SelectMemberActivity extends BaseActivity {

    private MyApplication m_application;
    private List<ImsUserInfo> m_listFriend;
    private ImsMessage m_message;

    @Override
    public int getMainLayout() {
        return R.layout.activity_select_member;
    }

    @Override
    protected void initVariables() {
        setTitle("选择联系人");
        m_application = (MyApplication) getApplication();
        // Read once; the names below are built in the same order, which Forward relies on when it
        // indexes by position.
        m_listFriend = m_application.m_IMCImpl.GetFriendList();
        // The private-chat extra is tried first; the group extra is used only when that one is
        // absent.
        m_message = getIntent().getParcelableExtra("message");
        if (m_message == null) {
            m_message = getIntent().getParcelableExtra("groupmessage");
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        List<String> names = new ArrayList<>();
        for (ImsUserInfo userInfo : m_listFriend) {
            names.add(userInfo.m_szNickName);
        }
        ListView listView = getViewById(R.id.list_member);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Forward(m_listFriend.get(position).m_ulUserID);
            }
        });
    }

    /** 如聊天页发消息: 存为发送中, 发出(服务器回执后为已发送) */
    private void Forward(long ulUserId) {
        ImsMessage message = new ImsMessage();
        // Sender is the local user and time is now, not those of the original; only text, http
        // data and image size are copied, so a group message is also forwarded one-to-one.
        message.m_ulFromUserID = m_application.GetLocalUserID();
        message.m_ulToUserID = ulUserId;
        message.m_ulTime = CMTool.getUnixTime();
        message.m_szMessage = m_message.m_szMessage;
        message.m_szHttpData = m_message.m_szHttpData;
        message.m_szImageWidth = m_message.m_szImageWidth;
        message.m_szImageHeight = m_message.m_szImageHeight;
        message.m_ulMessageStatus = 1;
        DBMgr.InsertImsMsg(m_application.GetLocalUserID(), message);
        m_application.m_IMCImpl.SendMessage(message);
        EventBus.getDefault().post(message);
        finish();
    }
}
