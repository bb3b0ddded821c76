/*
 * Shows four news categories as tabs, each a fragment in a ViewPager. A tap on a tab header or a
 * swipe changes the page, and the page-change listener then repaints the headers through
 * setPageSelected. The order of the fragment list built in initViews is the tab index used by the
 * click handlers, the adapter, the header highlighting and the forwarding of activity results. One
 * toolbar button opens the search screen. The other opens a one-item popup that leads to the
 * saved-items screen when logged in, or to login otherwise.
 */
package cn.evvomex.activity.homePage.policy;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.homePage.SearchActivity;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.mine.mypolicy.MyPolicyCollectNewActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.model.BasePopUpWindowModel;
import cn.evvomex.model.ImsNewsAlertMark;
import cn.evvomex.model.ImsPolicyNotify;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名:     PolicyActivity<br>
 * 描述:       政策Activity<br>
 */
public class PolicyActivity extends BaseActivity {
    private LinearLayout m_layoutDeclare   ;//申报
    private LinearLayout m_layoutPolicy   ;//政策
    private LinearLayout m_layoutInterpretation   ;//解读
    private LinearLayout m_layoutDouble   ;//两馆
    private ImageView m_lineDeclare   ;
    private ImageView m_linePolicy   ;
    private ImageView m_lineInterpretation   ;
    private ImageView m_lineDouble   ;
    private TextView m_textMore;//更多
    private TextView m_textDeclare   ;//申报
    private TextView m_textPolicy   ;//政策
    private TextView m_textInterpretation   ;//解读
    private TextView m_textDouble   ;//两馆
    private ViewPager m_mViewpager   ;
    /**
     * Filled once in initViews in the order declare, policy, interpretation, double (indices 0 to
     * 3). The adapter reads it, and onActivityResult indexes it, so its order must match the
     * header indices.
     */
    private List<Fragment> m_listFragment = new ArrayList<>();
    MyApplication m_application ;
 	private TextView m_textSecond,m_textFirst,m_textExchange,m_textThird;//通知
    private TextView m_imageFirst,m_imageSecond,m_imageThird;//图标
    private Dialog m_policySubscriptionDialog;//订阅政策
    private boolean m_bfirst = false;
    private boolean m_bShowDialog = false;
    private List<ImsNewsAlertMark> m_newsAlertList ;// 广告列表
    private List<ImsPolicyNotify> m_data; //通知列表

    static String m_menus;
    static String[] m_menusPolicyList;//政策列表菜单


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public int getMainLayout() {
        return R.layout.activity_policy;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The right-2 button uses the search icon and is handled by action_Right2Image; the
        // right-1 button is handled by action_Right1Image.
        setShowRight2Image(true);
        setResourceRight2Image(R.mipmap.icon_search);
        //设置右一按钮
        setShowRight1Image(true);
        updateSuccessView();
        m_textTitle.setText("找政策");  //title
        m_textBack.setVisibility(View.VISIBLE);
        m_layoutDeclare = (LinearLayout) findViewById(R.id.layout_declare);
        m_textDeclare = (TextView) findViewById(R.id.text_declare);
        m_lineDeclare = (ImageView) findViewById(R.id.line_declare);
        m_layoutPolicy = (LinearLayout) findViewById(R.id.layout_policy);
        m_textPolicy = (TextView) findViewById(R.id.text_policy)          ;
        m_linePolicy = (ImageView) findViewById(R.id.line_policy);
        m_layoutInterpretation = (LinearLayout) findViewById(R.id.layout_interpretation);
        m_textInterpretation = (TextView) findViewById(R.id.text_interpretation)          ;
        m_lineInterpretation = (ImageView) findViewById(R.id.line_interpretation);
        m_layoutDouble = (LinearLayout) findViewById(R.id.layout_double);
        m_textDouble = (TextView) findViewById(R.id.text_double)          ;
        m_lineDouble = (ImageView) findViewById(R.id.line_double);
        m_mViewpager = (ViewPager) findViewById(R.id.m_viewpager);

        // Header clicks only move the pager. The header colours change afterwards, when the pager
        // reports the new page to MyOnPageChangeListener.
        m_layoutDeclare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_mViewpager.setCurrentItem(0);
            }
        });
        m_layoutPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_mViewpager.setCurrentItem(1);
            }
        });
        m_layoutInterpretation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_mViewpager.setCurrentItem(2);
            }
        });
        m_layoutDouble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_mViewpager.setCurrentItem(3);
            }
        });

        // Insertion order fixes each fragment's position: a fragment added in a different order
        // would appear under the wrong header.
        Fragment newsDeclare = new NewsDeclareFragment();
        m_listFragment.add(newsDeclare);
        Fragment newsPolicy = new NewsPolicyFragment();
        m_listFragment.add(newsPolicy);
        Fragment newsInterpretation = new NewsInterpretationFragment();
        m_listFragment.add(newsInterpretation);
        Fragment newsDouble = new NewsDoubleFragment();
        m_listFragment.add(newsDouble);

        // The listener is attached before the adapter, so every later page change, from a swipe or
        // from setCurrentItem, reaches setPageSelected.
        m_mViewpager.setOnPageChangeListener(new MyOnPageChangeListener());

        MyFragmentPagerAdapter fpAdapter = new MyFragmentPagerAdapter(
                getSupportFragmentManager());
        m_mViewpager.setAdapter(fpAdapter);
        // The pager already sits on page 0 after setAdapter, and ViewPager reports onPageSelected
        // only when the item actually changes. So the highlight for tab 0 is applied directly on
        // the next line instead of through the listener.
        m_layoutDeclare.performClick();
        setPageSelected(0); //设置tab选择

    }

    //设置viewpager
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Serves the prebuilt instances from m_listFragment. FragmentPagerAdapter calls getItem
         * only when the fragment manager holds no fragment for that position yet, and keeps
         * fragments it has added.
         */
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // The index runs from 0 to getCount() - 1, so it always addresses an element that
            // initViews added.
            return m_listFragment.get(index);
        }

        @Override
        public int getCount() {
            return m_listFragment.size();
        }

    }

    //设置viewpager的滑动事件
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Fires for swipes and for header clicks that move to a different page, keeping header
         * state in step with the visible fragment.
         */
        public void onPageSelected(int position) {
            setPageSelected(position);
        }

    }


    //选中其中一个后，更改textview的颜色和iamgeview的选中状态
    /**
     * SET_PAGE_SELECT
     */
    private void setPageSelected(int curSelectId) {
        // All four headers are reset to unselected grey with a hidden underline before one is
        // highlighted, so exactly one stays marked. An id outside 0 to 3 leaves every header
        // unmarked. For example, position 2 turns the interpretation text red and shows its line,
        // and the other three stay grey.
        m_textDeclare.setSelected(false);
        m_textDeclare.setTextColor(getResources().getColor(R.color.tvc6));
        m_lineDeclare.setVisibility(View.INVISIBLE);
        // The underline colour is red in both the reset and the selected branch, so only its
        // visibility marks the current tab.
        m_lineDeclare.setBackgroundColor(getResources().getColor(R.color.red));

        m_textPolicy.setSelected(false);
        m_textPolicy.setTextColor(getResources().getColor(R.color.tvc6));
        m_linePolicy.setVisibility(View.INVISIBLE);
        m_linePolicy.setBackgroundColor(getResources().getColor(R.color.red));

        m_textInterpretation.setSelected(false);
        m_textInterpretation.setTextColor(getResources().getColor(R.color.tvc6));
        m_lineInterpretation.setVisibility(View.INVISIBLE);
        m_lineInterpretation.setBackgroundColor(getResources().getColor(R.color.red));

        m_textDouble.setSelected(false);
        m_textDouble.setTextColor(getResources().getColor(R.color.tvc6));
        m_lineDouble.setVisibility(View.INVISIBLE);
        m_lineDouble.setBackgroundColor(getResources().getColor(R.color.red));



        // The ids here match the setCurrentItem indices used in the header click listeners and the
        // fragment list order.
        if(curSelectId == 0) {
            m_textDeclare.setSelected(true);
            m_textDeclare.setTextColor(getResources().getColor(R.color.red));
            m_lineDeclare.setVisibility(View.VISIBLE);
            m_lineDeclare.setBackgroundColor(getResources().getColor(R.color.red));

        } else if(curSelectId == 1){
            m_textPolicy.setSelected(true);
            m_textPolicy.setTextColor(getResources().getColor(R.color.red));
            m_linePolicy.setVisibility(View.VISIBLE);
            m_linePolicy.setBackgroundColor(getResources().getColor(R.color.red));
        } else if(curSelectId == 2){
            m_textInterpretation.setSelected(true);
            m_textInterpretation.setTextColor(getResources().getColor(R.color.red));
            m_lineInterpretation.setVisibility(View.VISIBLE);
            m_lineInterpretation.setBackgroundColor(getResources().getColor(R.color.red));
        } else if(curSelectId == 3){
            m_textDouble.setSelected(true);
            m_textDouble.setTextColor(getResources().getColor(R.color.red));
            m_lineDouble.setVisibility(View.VISIBLE);
            m_lineDouble.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is read as an index into the four-entry fragment list, so a screen
        // returning here must set a code from 0 to 3 for get() to find a fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // the result code is used as the index of the target fragment
        Fragment currentFragment = m_listFragment.get(resultCode);

        // Results without an Intent are not passed to the fragment. requestCode and resultCode go
        // through unchanged, so the fragment sees its own index as the result code.
        if (data != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void initVariables() {
        // Kept for the login check in the popup handler of action_Right1Image.
        m_application = (MyApplication) getApplication();
    }

    @Override
    protected void loadData() {

    }
    @Override
    public void action_Right2Image(View view) {
        // The search screen receives the extra "type" with value 1.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("type",1);
        startActivity(intent);
        // overridePendingTransition applies to the startActivity call just made, so it must follow
        // it; here the new screen slides in from the bottom.
        overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
    }
    @Override
    public void action_Right1Image(View view) {
        // The popup list holds a single entry, an icon plus the label for saved items, so position
        // 0 in the click handler is the only case.
        List<BasePopUpWindowModel> alertList = new ArrayList<BasePopUpWindowModel>();
        BasePopUpWindowModel model = new BasePopUpWindowModel();
        model.m_nId = R.mipmap.icon_pop_save;
        model.m_szName = "我的收藏";
        alertList.add(model);
        ShowPopupWindow(view,alertList,new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView,
                                    final int position, long id) {
                switch (position) {
                    case 0:
                        // Login state, read from the application object at click time, picks the
                        // destination: the saved-policy screen for logged-in users, the login
                        // screen otherwise.
                        if(m_application.IsLogin() == true) {
                            jumpActivity(new Intent(PolicyActivity.this, MyPolicyCollectNewActivity.class));
                        }else {
                            jumpActivity(new Intent(PolicyActivity.this, LoginActvity.class));
                        }
                        break;
                }
            }
        });
    }
}
