/*
 * Only overrides getCollectTitle; all view setup lives in MyCollectFragment.
 */
package cn.evvomex.activity.homePage.training;

/**
 * 我的收藏: 在线培训
 */
public class MyOnlineFragment extends MyCollectFragment {

    @Override
    protected String getCollectTitle() {
        return "线上培训收藏";
    }
}
