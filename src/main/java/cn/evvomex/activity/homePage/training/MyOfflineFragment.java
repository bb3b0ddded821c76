/*
 * Supplies the title text; layout and delete bar come from MyCollectFragment.
 */
package cn.evvomex.activity.homePage.training;

/**
 * 我的收藏: 线下培训
 */
public class MyOfflineFragment extends MyCollectFragment {

    @Override
    protected String getCollectTitle() {
        return "线下培训收藏";
    }
}
