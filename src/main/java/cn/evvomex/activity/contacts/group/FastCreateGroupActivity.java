/*
 * Creates a group chat from a friend's page: the user types a name, and the right title button
 * calls CreateGroup with the friendid extra. Only a reply whose ret is ok posts CreateGroupSuccess
 * and closes the screen; any other reply or a request failure shows a toast asking to retry.
 */
package cn.evvomex.activity.contacts.group;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;

/**
 * 与好友发起群聊: 填群名称, 建一个有本人(群主)和该好友的群; 建成后以 EventBaseModel("CreateGroupSuccess") 告诉好友详情页
 */
public class FastCreateGroupActivity extends BaseActivity {

    private EditText m_editName;

    @Override
    public int getMainLayout() {
        return R.layout.activity_fast_create_group;
    }

    @Override
    protected void initVariables() {
        setTitle("发起群聊");
        setTvRight1("创建");
        setShowRight1(true);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_editName = getViewById(R.id.edit_group_name);
        // The hint names the friend from the friendname extra; if that extra is missing, string
        // concatenation turns it into 与null的群聊名称.
        m_editName.setHint("与" + getIntent().getStringExtra("friendname") + "的群聊名称");
    }

    @Override
    public void action_Right1(View view) {
        String szName = m_editName.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces is rejected.
        if (szName.length() == 0) {
            toast("请输入群名称");
            return;
        }
        ((MyApplication) getApplication()).m_GroupMgrImpl.CreateGroup(szName, getIntent().getLongExtra("friendid", 0),
                new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        // Calling equals on the constant means a missing ret does not throw; it
                        // falls through to the failure toast.
                        if ("ok".equals(map.get("ret"))) {
                            EventBus.getDefault().post(new EventBaseModel("CreateGroupSuccess"));
                            finish();
                        } else {
                            // Reuses the failure path, so a non-ok reply and a failed request show
                            // the same toast.
                            onFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(String string) {
                        toast("系统异常，请重试！");
                    }
                });
    }
}
