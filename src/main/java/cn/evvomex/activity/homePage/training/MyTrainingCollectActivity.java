/*
 * Shows the user's saved items in three swipeable tabs (online, offline and teacher recruit), with
 * one fragment each held in m_listFragment. Tab header clicks and swipes both reach
 * onPageSelected, which calls setPageSelected to restyle the headers and record m_nIndex. The
 * title bar's right image acts on the fragment at m_nIndex, so the list order, the index values
 * and the casts in action_Right1Image must stay in step.
 */
package cn.evvomex.activity.homePage.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MyTrainingCollectActivity extends BaseActivity {

    private LinearLayout m_layoutOnline;
    private LinearLayout m_layoutOffline;
    private LinearLayout m_layoutTeacher;
    private TextView m_textOnline;
    private TextView m_textOffline;
    private TextView m_textTeacher;
    private ImageView m_lineOnline;
    private ImageView m_lineOffline;
    private ImageView m_lineTeacher;
    private ViewPager m_viewpager;
    /**
     * The order fixes each page index: 0 online, 1 offline, 2 teacher recruit. The adapter may
     * replace entries with restored instances.
     */
    private List<Fragment> m_listFragment = new ArrayList<Fragment>();
    /**
     * The current page; it starts at 0 and is updated only by setPageSelected.
     */
    private int m_nIndex = 0;
    @Override
    public int getMainLayout() {
        return R.layout.activity_my_training_collect;
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("我的收藏");
        // The right-hand image shows a delete icon, and taps on it go to action_Right1Image.
        setShowRight1Image(true);
        setResourceRight1Image(R.mipmap.title_delete);
        updateSuccessView();

        m_layoutOnline = (LinearLayout)findViewById(R.id.layout_online);
        m_textOnline = (TextView)findViewById(R.id.text_online);
        m_lineOnline = (ImageView)findViewById(R.id.line_online);
        m_layoutOffline = (LinearLayout)findViewById(R.id.layout_offline);
        m_textOffline = (TextView)findViewById(R.id.text_offline);
        m_lineOffline = (ImageView)findViewById(R.id.line_offline);
        m_layoutTeacher = (LinearLayout)findViewById(R.id.layout_teacher);
        m_textTeacher = (TextView)findViewById(R.id.text_teacher);
        m_lineTeacher = (ImageView)findViewById(R.id.line_teacher);
        m_viewpager = getViewById(R.id.m_viewpager);
        // Each header only moves the pager; the styling follows from the page change listener.
        m_layoutOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_viewpager.setCurrentItem(0);
            }
        });
        m_layoutOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_viewpager.setCurrentItem(1);
            }
        });
        m_layoutTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_viewpager.setCurrentItem(2);
            }
        });
        //创建fragment的对象
        Fragment fragmentOnline = new MyOnlineFragment();
        m_listFragment.add(fragmentOnline);
        Fragment fragmentOffline = new MyOfflineFragment();
        m_listFragment.add(fragmentOffline);
        Fragment fragmentTeacher = new MyTeacherRecruitFragment();
        m_listFragment.add(fragmentTeacher);
        MyOnPageChangeListener pageChangeListener = new MyOnPageChangeListener();
        m_viewpager.setOnPageChangeListener(pageChangeListener);
        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        m_viewpager.setAdapter(myFragmentPagerAdapter);
    }

    @Override
    public void action_Right1Image(View v) {
        // Calls setVisible on the current tab's fragment; each cast matches the type stored at
        // that index.
        if(m_nIndex == 0){
            MyOnlineFragment fragment = (MyOnlineFragment)m_listFragment.get(m_nIndex);
            fragment.setVisible();
        }else if(m_nIndex == 1){
            MyOfflineFragment fragment = (MyOfflineFragment) m_listFragment.get(m_nIndex);
            fragment.setVisible();
        }
        else if (m_nIndex == 2){
            MyTeacherRecruitFragment fragment = (MyTeacherRecruitFragment) m_listFragment.get(m_nIndex);
            fragment.setVisible();
        }
    }

    @Override
    protected void loadData(){
        // Moves to the first page, then styles it directly, so the headers and m_nIndex are set
        // even if the pager reports no change for the page it already shows.
        m_layoutOnline.performClick();
        setPageSelected(0);
    }

    /**
     * Resets all three headers to unselected grey text with the red line hidden, then highlights
     * the one at nIndex. An index outside 0 to 2 leaves all three unselected.
     */
    private void setPageSelected(final int nIndex)
    {
        m_nIndex = nIndex;

        m_textOnline.setSelected(false);
        m_textOnline.setTextColor(getResources().getColor(R.color.tvc6));
        m_lineOnline.setVisibility(View.INVISIBLE);
        m_lineOnline.setBackgroundColor(getResources().getColor(R.color.red));
        m_textOffline.setSelected(false);
        m_textOffline.setTextColor(getResources().getColor(R.color.tvc6));
        m_lineOffline.setVisibility(View.INVISIBLE);
        m_lineOffline.setBackgroundColor(getResources().getColor(R.color.red));
        m_textTeacher.setSelected(false);
        m_textTeacher.setTextColor(getResources().getColor(R.color.tvc6));
        m_lineTeacher.setVisibility(View.INVISIBLE);
        m_lineTeacher.setBackgroundColor(getResources().getColor(R.color.red));
        if( nIndex == 0)
        {
            m_textOnline.setSelected(true);
            m_textOnline.setTextColor(getResources().getColor(R.color.red));
            m_lineOnline.setVisibility(View.VISIBLE);
            m_lineOnline.setBackgroundColor(getResources().getColor(R.color.red));
        }
        else if(nIndex == 1)
        {
            m_textOffline.setSelected(true);
            m_textOffline.setTextColor(getResources().getColor(R.color.red));
            m_lineOffline.setVisibility(View.VISIBLE);
            m_lineOffline.setBackgroundColor(getResources().getColor(R.color.red));
        }
        else if (nIndex == 2){
            m_textTeacher.setSelected(true);
            m_textTeacher.setTextColor(getResources().getColor(R.color.red));
            m_lineTeacher.setVisibility(View.VISIBLE);
            m_lineTeacher.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * FragmentPagerAdapter keeps fragments in memory once created. getItem returns the existing
     * list entries, so the instances held in m_listFragment stay the ones the tab actions call.
     * After the activity is recreated the pager reuses the restored fragments without calling
     * getItem, so instantiateItem puts the fragment it shows back into the list.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            return m_listFragment.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            m_listFragment.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Three pages, one per list entry.
            return m_listFragment.size();
        }
    }

    /**
     * Only onPageSelected acts; scroll progress and scroll state are ignored.
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
