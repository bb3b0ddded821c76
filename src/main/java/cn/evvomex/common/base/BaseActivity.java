/*
 * Base screen that wraps each page's own layout in a shared frame with a title bar and a loading
 * view, wires the title bar buttons to overridable hooks, and runs page setup in a fixed order.
 * onCreate inflates getMainLayout() into base_content, binds the title bar views, registers with
 * EventBus, then calls initVariables, initViews and loadData. The default loadData hides the
 * loading view at once, so a page that loads asynchronously overrides it and calls
 * updateSuccessView when done. onDestroy unregisters from EventBus. Helpers cover toasts, slide
 * transitions, a drop-down menu and typed view lookup.
 */
package cn.evvomex.common.base;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.model.BasePopUpWindowModel;

/**
 * 页面基类: 标题栏 + getMainLayout() 的内容; 依次调用 initVariables、initViews、loadData。
 * 只显示标题的页面只需实现 initVariables
 */
public abstract class BaseActivity extends FragmentActivity {

    protected TextView m_textTitle;
    protected TextView m_textBack;
    protected TextView m_textSubtitle;
    protected TextView m_textRight1;
    protected ImageView m_right1Image;
    protected ImageView m_right2Image;
    /**
     * Loading overlay from the base layout; it stays visible until updateSuccessView runs, and in
     * this class it is only ever hidden.
     */
    private View m_viewLoading;

    /**
     * Pages override this to supply their content layout; the default is a plain layout.
     */
    public int getMainLayout() {
        return R.layout.activity_plain;
    }

    protected abstract void initVariables();

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void loadData() {
        updateSuccessView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // The page content is attached inside base_content before the title views are bound, so
        // when initViews runs, findViewById reaches both the frame and the page views.
        getLayoutInflater().inflate(getMainLayout(), (ViewGroup) findViewById(R.id.base_content), true);
        m_textTitle = (TextView) findViewById(R.id.base_title);
        m_textBack = (TextView) findViewById(R.id.base_back);
        m_textSubtitle = (TextView) findViewById(R.id.base_subtitle);
        m_textRight1 = (TextView) findViewById(R.id.base_right1);
        m_right1Image = (ImageView) findViewById(R.id.base_right1_image);
        m_right2Image = (ImageView) findViewById(R.id.base_right2_image);
        m_viewLoading = findViewById(R.id.base_loading);
        // Shows the activity label as the title until setTitle replaces it.
        m_textTitle.setText(getTitle());
        m_textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnCancel();
            }
        });
        m_textRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action_Right1(v);
            }
        });
        m_right1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action_Right1Image(v);
            }
        });
        m_right2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action_Right2Image(v);
            }
        });
        // EventBus throws EventBusException when a subscriber class has no @Subscribe method;
        // catching it lets such pages skip events instead of failing to start.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // 没有 @Subscribe 方法的页面不接收事件
        }
        // Runs after the views are bound and EventBus registration is done, so the hooks can use
        // the title bar fields and receive posted events.
        initVariables();
        initViews(savedInstanceState);
        loadData();
    }

    @Override
    protected void onDestroy() {
        // The check matches the registration that may have been skipped above.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title view is null until onCreate binds it; before that, only the activity's own
        // title is stored.
        if (m_textTitle != null) {
            m_textTitle.setText(title);
        }
    }

    public void setSubtitle(String szSubtitle) {
        m_textSubtitle.setText(szSubtitle);
        // A null or empty subtitle hides the view so it takes no space.
        m_textSubtitle.setVisibility(szSubtitle == null || szSubtitle.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setShowRight1(boolean bShow) {
        m_textRight1.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void setTvRight1(String szText) {
        m_textRight1.setText(szText);
    }

    public void setShowRight1Image(boolean bShow) {
        m_right1Image.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void setResourceRight1Image(int resId) {
        m_right1Image.setImageResource(resId);
    }

    public void setShowRight2Image(boolean bShow) {
        m_right2Image.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void setResourceRight2Image(int resId) {
        m_right2Image.setImageResource(resId);
    }

    /** 标题栏返回 */
    public void onBtnCancel() {
        // The default back action only finishes the page; subclasses override it to change that.
        finish();
    }

    /** 标题栏右侧文字 */
    public void action_Right1(View view) {
    }

    /** 标题栏右侧第一个图标 */
    public void action_Right1Image(View view) {
    }

    /** 标题栏右侧第二个图标 */
    public void action_Right2Image(View view) {
    }

    /** 数据加载完成, 隐藏加载中 */
    public void updateSuccessView() {
        // Pages call this once their data is in, either directly or through BaseFragment.
        m_viewLoading.setVisibility(View.GONE);
    }

    public void toast(String szText) {
        Toast.makeText(this, szText, Toast.LENGTH_SHORT).show();
    }

    public void jumpActivity(Intent intent) {
        startActivity(intent);
        // Right-to-left slide; it must follow startActivity to apply to that transition.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /** 标题栏下的弹出菜单: 每行图标 m_nId 和文字 m_szName; 点击一行先关闭菜单, 再交给 listener */
    public void ShowPopupWindow(View anchor, List<BasePopUpWindowModel> list, final AdapterView.OnItemClickListener listener) {
        // A new menu is built on each call from the given list.
        final PopupWindow popupWindow = new PopupWindow(this);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<BasePopUpWindowModel>(this, R.layout.list_item_popup_menu, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base ArrayAdapter view is the TextView from list_item_popup_menu; its
                // toString text is replaced by m_szName, and m_nId is drawn as a left icon.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(getItem(position).m_szName);
                textView.setCompoundDrawablesWithIntrinsicBounds(getItem(position).m_nId, 0, 0, 0);
                return textView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the caller's listener runs, so the listener can open another
                // window or page without this menu still showing.
                popupWindow.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        popupWindow.setContentView(listView);
        // 160 dp converted to pixels, e.g. 320 px at density 2.0.
        popupWindow.setWidth((int) (160 * getResources().getDisplayMetrics().density));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tvc3)));
        // Focusable together with the background set above, so a touch outside the menu or the
        // back key dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(anchor);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
        // Unchecked cast: the caller's target type decides T, and a wrong type fails with
        // ClassCastException at the assignment.
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
