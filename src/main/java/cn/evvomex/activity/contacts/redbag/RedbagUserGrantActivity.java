/*
 * Reads an amount and a remark, builds the payment intent through the overridable PayIntent, and
 * waits on EventBus for the payment event. Subclasses override three hooks: PayIntent for the
 * payment extras, FetchLastWord for which chat history to read, and OnRedMessage for how the
 * fetched packet is stored. The fetched packet is kept only when it has a red packet id and comes
 * from the local user; either way the screen closes once the fetch returns.
 */
package cn.evvomex.activity.contacts.redbag;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImRedMessage;
import cn.evvomex.model.ImsMessage;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.viewModel.ContactsViewModel;

/**
 * 给好友发红包: 金额和留言交给 PayTypeActivity 支付; 支付成功后服务器以本人名义发出红包消息,
 * 本页从聊天记录取回它(带红包号), 存入本地并交给聊天页(ImRedMessage), 然后关闭
 */
public class RedbagUserGrantActivity extends BaseActivity {
    /**
     * Set in initVariables and also used by the subclass, so it must not be read before that runs.
     */
    protected MyApplication m_application;
    private EditText m_editMoney;
    private EditText m_editRemark;

    @Override
    public int getMainLayout() {
        return R.layout.activity_redbag_user_grant;
    }

    @Override
    protected void initVariables() {
        setTitle("发红包");
        m_application = (MyApplication) getApplication();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_editMoney = getViewById(R.id.edit_money);
        m_editRemark = getViewById(R.id.edit_remark);
        findViewById(R.id.btn_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Grant();
            }
        });
    }

    /** 金额为空或为 0 时不支付 */
    private void Grant() {
        String szMoney = m_editMoney.getText().toString().trim();
        float fMoney;
        try {
            // Anything that cannot be parsed, such as abc or an empty field, becomes 0 and is
            // rejected below; 0.5 passes.
            fMoney = Float.parseFloat(szMoney);
        } catch (NumberFormatException e) {
            fMoney = 0;
        }
        if (fMoney <= 0) {
            toast("请输入红包金额");
            return;
        }
        // Null means PayIntent rejected its own input and has already told the user.
        Intent intent = PayIntent();
        if (intent != null) {
            // The typed text is passed, not the parsed float, so an amount like 1.50 reaches
            // payment exactly as entered.
            intent.putExtra("money", szMoney);
            intent.putExtra("remark", m_editRemark.getText().toString().trim());
            // The nickname is passed through from this screen's own intent.
            intent.putExtra("nickname", getIntent().getStringExtra("nickname"));
            jumpActivity(intent);
        }
    }

    /** 支付页: 给好友的一个红包 */
    protected Intent PayIntent() {
        Intent intent = new Intent(this, PayTypeActivity.class);
        intent.putExtra("count", 1);
        intent.putExtra("isgroup", false);
        intent.putExtra("friendid", getIntent().getLongExtra("friendid", 0));
        return intent;
    }

    /** 支付成功(PayTypeActivity 发出 EventBaseModel(金额, 10)): 红包消息是这个聊天的最新一条 */
    @Subscribe
    public void onEventMainThread(EventBaseModel event) {
        // Any event type other than 10 is ignored.
        if (event.getType() != 10) {
            return;
        }
        FetchLastWord(new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list) {
                // An empty history closes the screen without storing anything.
                if (!list.isEmpty()) {
                    OnRedMessage((CmdPacket) list.get(0));
                }
                // The screen closes on both success and failure, so the user is not left here
                // after paying.
                finish();
            }

            @Override
            public void onFailure(String string) {
                finish();
            }
        });
    }

    protected void FetchLastWord(ResultArrayCallBack callBack) {
        // Reads the chat with the friendid extra from the local user's side; the first element of
        // the result is treated as the newest message.
        ContactsViewModel.FetchUserLeaveWordList(this, UtilHttpRequest.getIContactsResource().FetchUserLeaveWord(
                m_application.GetLocalUserID(), getIntent().getLongExtra("friendid", 0), 0, 1, ""), callBack);
    }

    protected void OnRedMessage(CmdPacket packet) {
        ImsMessage message = new ImsMessage();
        // Fills message from the packet fields using the IM core's parser.
        m_application.m_IMCImpl.PopCmdPakcetToImsMessage(packet, message);
        // Both checks skip a newest message that is not the red packet just sent.
        if (message.m_ulRedenvelopeID > 0 && message.m_ulFromUserID == m_application.GetLocalUserID()) {
            // The message is stored locally, added to the in-memory list and then announced to the
            // chat page, in that order.
            DBMgr.InsertImsMsg(m_application.GetLocalUserID(), message);
            m_application.m_IMCImpl.AddImsMessageItem(message);
            EventBus.getDefault().post(new ImRedMessage(message));
        }
    }
}
