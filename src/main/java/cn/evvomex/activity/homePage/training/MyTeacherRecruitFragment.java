/*
 * Returns its tab title; everything else is inherited from MyCollectFragment.
 */
package cn.evvomex.activity.homePage.training;

/**
 * 我的收藏: 师资招募
 */
public class MyTeacherRecruitFragment extends MyCollectFragment {

    @Override
    protected String getCollectTitle() {
        return "师资招募收藏";
    }
}
