/*
 * Only getPlainTitle is overridden, so the tab shows just that text.
 */
package cn.evvomex.activity.homePage.policy;

/**
 * 安徽双创
 */
public class NewsDoubleFragment extends NewsPlainFragment {

    @Override
    protected String getPlainTitle() {
        return "安徽双创";
    }
}
