/*
 * Base fragment that inflates getMainLayout() and runs initVariables, initViews and loadData in
 * that order inside onCreateView, before returning the view to the host. getViewById searches that
 * inflated view, so it works from initViews on. The toast, jump and loading helpers forward to the
 * host activity, which must be a BaseActivity for the cast to succeed.
 */
package cn.evvomex.common.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment 基类: getMainLayout() 的内容; 依次调用 initVariables、initViews、loadData
 */
public abstract class BaseFragment extends Fragment {

    private View m_view;

    public abstract int getMainLayout();

    protected abstract void initVariables();

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void loadData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before the hooks run, so getViewById can find views during initViews and
        // loadData.
        m_view = inflater.inflate(getMainLayout(), container, false);
        initVariables();
        initViews(savedInstanceState);
        loadData();
        return m_view;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
        return (T) m_view.findViewById(id);
    }

    public void jumpActivity(Intent intent) {
        ((BaseActivity) getActivity()).jumpActivity(intent);
    }

    public void toast(String szText) {
        ((BaseActivity) getActivity()).toast(szText);
    }

    /** 数据加载完成 */
    public void updateSuccessView() {
        ((BaseActivity) getActivity()).updateSuccessView();
    }
}
