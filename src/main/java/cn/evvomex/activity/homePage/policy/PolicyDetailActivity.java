/*
 * Fetches one news item with the session id and fills title, department plus time, and content.
 * The collected flag in m_bIsCollection drives the right button's text; it starts from the
 * launching intent, is replaced by the server's value once details arrive, and flips only after a
 * collect request returns ok.
 */
package cn.evvomex.activity.homePage.policy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.viewModel.UtilModel;

/**
 * 资讯详情: 按 "newsid" 取详情, 标题栏右侧收藏/取消收藏。
 * 收藏变化后以打开它的 tab 序号为结果码返回 "newsid"(long) 和 "isCollection"(boolean), PolicyActivity 按结果码转给该 tab
 */
public class PolicyDetailActivity extends BaseActivity {

    /** 政策页各 tab 的资讯类别, 下标即 tab 序号 */
    private static final List<String> TAB_TYPES = Arrays.asList("政策申报", "政策快讯", "政策解读", "安徽双创");

    /**
     * Sent as text in both requests and parsed with Long.parseLong only for the result intent, so
     * it must be numeric text.
     */
    private String m_szNewsID;
    private boolean m_bIsCollection;

    @Override
    public int getMainLayout() {
        return R.layout.activity_policy_detail;
    }

    @Override
    protected void initVariables() {
        setTitle("政策详情");
        m_szNewsID = getIntent().getStringExtra("newsid");
        // Read as a long where 1 means collected; a missing extra defaults to 0, so the page
        // starts uncollected until details load.
        m_bIsCollection = getIntent().getLongExtra("isCollection", 0) == 1;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setShowRight1(true);
        ShowCollection();
    }

    @Override
    protected void loadData() {
        UtilModel.FetchMap(this, UtilHttpRequest.getINewsResource().FetchNewsDetail(m_szNewsID, MyApplication.m_szSessionId),
                new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        ((TextView) getViewById(R.id.text_news_title)).setText(map.get("m_szTitle"));
                        ((TextView) getViewById(R.id.text_news_info)).setText(map.get("m_szDepartment") + "  " + map.get("m_szPublishTime"));
                        ((TextView) getViewById(R.id.text_news_content)).setText(map.get("m_szContent"));
                        // The server's value replaces the intent's; only the exact string "1"
                        // counts, so a missing field reads as not collected.
                        m_bIsCollection = "1".equals(map.get("m_ulIsCollection"));
                        ShowCollection();
                        // Called on both outcomes, so a failed fetch ends in the same view state
                        // as a successful one.
                        updateSuccessView();
                    }

                    @Override
                    public void onFailure(String string) {
                        toast("获取详情失败");
                        updateSuccessView();
                    }
                });
    }

    private void ShowCollection() {
        setTvRight1(m_bIsCollection ? "已收藏" : "收藏");
    }

    /** 收藏/取消收藏, 未登录时先登录 */
    @Override
    public void action_Right1(View view) {
        // Without a login the login screen opens with mark "login" and no request is sent; the
        // user has to tap again afterwards.
        if (!((MyApplication) getApplication()).IsLogin()) {
            jumpActivity(new Intent(this, LoginActvity.class).putExtra("mark", "login"));
            return;
        }
        // Sends the target state: "0" when currently collected, "1" otherwise.
        UtilModel.FetchMap(this, UtilHttpRequest.getINewsResource().CollectNews(m_szNewsID, m_bIsCollection ? "0" : "1",
                MyApplication.m_szSessionId), new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map) {
                // Any other ret is shown as the message and leaves the flag, label and result
                // unchanged.
                if (!"ok".equals(map.get("ret"))) {
                    toast(map.get("ret"));
                    return;
                }
                // Flipped only after the server confirms, so the label never shows a state the
                // server refused.
                m_bIsCollection = !m_bIsCollection;
                ShowCollection();
                Intent data = new Intent();
                data.putExtra("newsid", Long.parseLong(m_szNewsID));
                data.putExtra("isCollection", m_bIsCollection);
                // The code is the launching tab's index, e.g. type "政策解读" gives 2; a type not in
                // TAB_TYPES gives -1.
                setResult(TAB_TYPES.indexOf(getIntent().getStringExtra("type")), data);
            }

            @Override
            public void onFailure(String string) {
                toast("操作失败");
            }
        });
    }
}
