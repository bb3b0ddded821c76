/*
 * Lets the user choose which of the eight home page tools are shown. Tool names and icon names
 * come from two parallel arrays. Saved choices are read as JSON from the mainpagesort setting and
 * matched by name, so a tool missing from the saved list keeps its default. Tapping a row flips
 * its flag; the right title button saves the whole list back as JSON, posts it for the home page
 * and closes.
 */
package cn.evvomex.activity.homePage;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.model.GridItemTool;
import cn.evvomex.model.GridItemToolEventList;
import cn.evvomex.utils.JsonUtil;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.impl.SetMgr;

/**
 * 首页定制: 勾选首页显示的工具, 保存到 "mainpagesort" 并通知首页重排
 */
public class MainPageSortActivity extends BaseActivity {

    /**
     * Icon resource names, matched by index to m_nameF, so both arrays must keep the same length
     * and order; the adapter looks them up as mipmap resources by name.
     */
    private String[] m_imageF = { "icon_policy", "icon_test", "icon_train", "icon_space", "icon_money", "icon_service", "icon_project", "icon_activity" };
    private String[] m_nameF = { "找政策", "去测评", "找培训", "找场地", "找资金", "找服务", "找项目", "找活动" };

    /**
     * Backs the list view; a tap toggles these objects in place, and saving serialises all of
     * them.
     */
    private ArrayList<GridItemTool> m_list = new ArrayList<>();
    private ArrayAdapter<GridItemTool> m_adapter;

    @Override
    public int getMainLayout() {
        return R.layout.activity_mainpage_sort;
    }

    @Override
    protected void initVariables() {
        setTitle("首页定制");
        // 已保存的勾选沿用, 没有保存过的工具按首页默认(除 "去测评" 外都显示)
        List<GridItemTool> listSaved = JsonUtil.convertJsonToList(SetMgr.GetString("mainpagesort", "[]"), new TypeToken<List<GridItemTool>>() {
        }.getType());
        for (int i = 0; i < m_nameF.length; i++) {
            GridItemTool gridItem = new GridItemTool(m_nameF[i], m_imageF[i]);
            // By default every tool is checked except 去测评.
            gridItem.m_IsCheck = !m_nameF[i].equals("去测评");
            if (listSaved != null) {
                for (GridItemTool saved : listSaved) {
                    // Matching is by display name, so renaming a tool loses its saved choice; if a
                    // name is saved twice, the last entry's flag wins.
                    if (m_nameF[i].equals(saved.getName())) {
                        gridItem.m_IsCheck = saved.isM_IsCheck();
                    }
                }
            }
            m_list.add(gridItem);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setShowRight1(true);
        setTvRight1("保存");
        ListView listView = getViewById(R.id.list_sort);
        m_adapter = new ArrayAdapter<GridItemTool>(this, R.layout.list_item_sort, R.id.text_tool, m_list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates list_item_sort and fills text_tool with toString; the
                // lines below overwrite that with the name.
                View view = super.getView(position, convertView, parent);
                GridItemTool gridItem = getItem(position);
                ((TextView) ViewHolder.get(view, R.id.text_tool)).setText(gridItem.getName());
                ((ImageView) ViewHolder.get(view, R.id.img_tool))
                        .setImageResource(getResources().getIdentifier(gridItem.getImage(), "mipmap", getPackageName()));
                ((CheckBox) ViewHolder.get(view, R.id.check_tool)).setChecked(gridItem.isM_IsCheck());
                return view;
            }
        };
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the flag on the model and redraws the list; nothing is saved until the
                // right button is pressed.
                m_list.get(position).m_IsCheck = !m_list.get(position).isM_IsCheck();
                m_adapter.notifyDataSetChanged();
            }
        });
    }

    /** 保存 */
    @Override
    public void action_Right1(View view) {
        // m_list always follows the fixed array order, so the home page receives the tools in that
        // order.
        SetMgr.PutString("mainpagesort", JsonUtil.getJson(m_list));
        EventBus.getDefault().post(new GridItemToolEventList(m_list));
        finish();
    }
}
