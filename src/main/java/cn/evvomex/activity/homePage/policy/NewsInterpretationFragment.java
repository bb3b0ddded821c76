/*
 * Returns the tab's title; layout and empty loading come from NewsPlainFragment.
 */
package cn.evvomex.activity.homePage.policy;

/**
 * 政策解读
 */
public class NewsInterpretationFragment extends NewsPlainFragment {

    @Override
    protected String getPlainTitle() {
        return "政策解读";
    }
}
