/*
 * Builds and configures an ExpertFragment before adding it to base_content: the "company" extra
 * sets both its m_bCompany mode and the screen title, and the expert list is used when the extra
 * is absent.
 */
package cn.evvomex.activity.homePage.technology;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;

/**
 * 专家列表(extra "company" 为 true 时为企业列表), 内容即 ExpertFragment
 */
public class ExpertActivity extends BaseActivity {

    @Override
    protected void initVariables() {
        ExpertFragment fragment = new ExpertFragment();
        fragment.m_bCompany = getIntent().getBooleanExtra("company", false);
        setTitle(fragment.m_bCompany ? "找企业" : "找专家");
        // 不在 ViewPager 中, 一直可见
        fragment.setUserVisibleHint(true);
        getSupportFragmentManager().beginTransaction().add(R.id.base_content, fragment).commit();
    }
}
