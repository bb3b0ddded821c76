/*
 * Shows the friend groups from the group manager as a single-choice list and pre-checks the group
 * whose id came in the groupid extra. A tap posts the chosen group id on EventBus and closes the
 * screen.
 */
package cn.evvomex.activity.contacts.add;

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
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.ImsGroupItem;

/**
 * 选择好友分组: 选中的分组以 EventBaseModel("USERGROUPID", 分组号) 告诉添加好友页面
 */
public class ChooseFriendGroupActivity extends BaseActivity {

    private List<ImsGroupItem> m_listGroup;

    @Override
    public int getMainLayout() {
        return R.layout.activity_choose_friend_group;
    }

    @Override
    protected void initVariables() {
        setTitle("选择分组");
        // Read once when the screen starts; positions in the list view index straight into this
        // list.
        m_listGroup = ((MyApplication) getApplication()).GetUserGroupItem();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The default of 0 leaves no row checked unless some group has id 0.
        long ulGroupId = getIntent().getLongExtra("groupid", 0);
        List<String> names = new ArrayList<>();
        ListView listView = getViewById(R.id.list_friend_group);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (ImsGroupItem item : m_listGroup) {
            names.add(item.m_szGroupName);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        for (int i = 0; i < m_listGroup.size(); i++) {
            if (m_listGroup.get(i).m_ulGroupID == ulGroupId) {
                // There is no break, so every group matching the id is checked; in single-choice
                // mode the last one wins.
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Finishing right after posting returns to the caller, which gets the id under the
                // USERGROUPID type.
                EventBus.getDefault().post(new EventBaseModel("USERGROUPID", (int) m_listGroup.get(position).m_ulGroupID));
                finish();
            }
        });
    }
}
