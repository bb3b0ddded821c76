/*
 * Supplies only the title text; the page itself is built by NewsPlainFragment.
 */
package cn.evvomex.activity.homePage.policy;

/**
 * 政策申报
 */
public class NewsDeclareFragment extends NewsPlainFragment {

    @Override
    protected String getPlainTitle() {
        return "政策申报";
    }
}
