/*
 * Group version of the red packet sender. It adds a packet count, checked against the member
 * count, to the payment intent. After payment it reads the group's latest leave-word and stores
 * the red packet as a group message instead of a private one.
 */
package cn.evvomex.activity.contacts.redbag;

import android.content.Intent;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;

import cn.evvomex.R;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.model.ImRedMessage;
import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.viewModel.ContactsViewModel;

/**
 * 发群红包: 同给好友发红包, 另有红包个数(最多群人数)
 */
public class RedbagGroupGrantActivity extends RedbagUserGrantActivity {
    private EditText m_editCount;
    private int m_nMemberNum;

    @Override
    public int getMainLayout() {
        return R.layout.activity_redbag_group_grant;
    }

    @Override
    protected void initVariables() {
        super.initVariables();
        setTitle("发群红包");
        // Defaults to 1 when the membernum extra is missing, which allows exactly one packet.
        m_nMemberNum = getIntent().getIntExtra("membernum", 1);
        m_editCount = getViewById(R.id.edit_count);
        m_editCount.setHint("红包个数(本群共" + m_nMemberNum + "人)");
    }

    @Override
    protected Intent PayIntent() {
        int nCount;
        try {
            // Empty or non-numeric input becomes 0 and then fails the range check below.
            nCount = Integer.parseInt(m_editCount.getText().toString().trim());
        } catch (NumberFormatException e) {
            nCount = 0;
        }
        // For example, with 8 members the counts 0 and 9 are rejected and 1 to 8 pass; returning
        // null tells Grant not to start payment.
        if (nCount < 1 || nCount > m_nMemberNum) {
            toast("红包个数为1到" + m_nMemberNum + "个");
            return null;
        }
        // The base intent supplies the PayTypeActivity target and friendid; the count and isgroup
        // values put afterwards replace the base values of 1 and false.
        Intent intent = super.PayIntent();
        intent.putExtra("count", nCount);
        intent.putExtra("isgroup", true);
        intent.putExtra("groupid", getIntent().getLongExtra("groupid", 0));
        return intent;
    }

    @Override
    protected void FetchLastWord(ResultArrayCallBack callBack) {
        // Same request shape as the base class, but reads the group's leave-word list for the
        // groupid extra instead of a friend's chat.
        ContactsViewModel.FetchGroupLeaveWordList(this, UtilHttpRequest.getIContactsResource().FetchGroupLeaveWord(
                m_application.GetLocalUserID(), getIntent().getLongExtra("groupid", 0), 0, 1, ""), callBack);
    }

    @Override
    protected void OnRedMessage(CmdPacket packet) {
        ImsGroupMessage message = new ImsGroupMessage();
        m_application.m_GroupMgrImpl.PopCmdPakcetToImsGroupMessage(packet, message);
        // Only a red packet message sent by the local user is kept, so a newer message from
        // someone else is ignored.
        if (message.m_ulRedenvelopeID > 0 && message.m_ulFromUserID == m_application.GetLocalUserID()) {
            DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), message);
            m_application.m_GroupMgrImpl.AddImsMessageItem(message);
            EventBus.getDefault().post(new ImRedMessage(message));
        }
    }
}
