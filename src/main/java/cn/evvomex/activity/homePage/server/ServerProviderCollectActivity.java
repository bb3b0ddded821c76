/*
 * Lists the user's saved favourites in pages of eight and lets them be deleted one at a time, by
 * selection, or all at once. GetFavouriteList fetches the page at m_nStartRow, and its callback
 * either replaces m_data (after setRefresh) or appends to it, then advances the offset and lets
 * setMore decide whether pull-to-load stays on. DeleteFavourite sends one delete request and, on
 * the answer, trims m_data or reloads from the first page. m_data and m_showDel are shared with
 * the adapter, and the handlers here that change them follow with notifyDataSetChanged.
 */
package cn.evvomex.activity.homePage.server;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.adapter.ServerProviderCollectAdapter;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.listener.ResultMapCallBack;
import cn.evvomex.model.HidePopEntity;
import cn.evvomex.model.ImsShowDel;
import cn.evvomex.model.ServerOrgEntity;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;
import cn.evvomex.viewModel.PolicyViewModel;
import cn.evvomex.viewModel.UtilModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class ServerProviderCollectActivity extends BaseActivity {
    private MyApplication m_application;
    private PullRefreshListView m_listProvider;
    private ServerProviderCollectAdapter m_adapter;
    private RelativeLayout m_layoutDel;

    private TextView m_btnDelete, m_btnCancle, m_btnAllDelete;

    /**
     * Rows currently shown; the adapter is constructed with this list, and the code here only
     * changes it in place with clear, add and remove.
     */
    private List<ServerOrgEntity> m_data;
    /**
     * m_nStartRow is the server offset of the next page and grows by each page's size; m_nRowCount
     * is the page size sent with every request and the threshold setMore compares against.
     */
    private int m_nStartRow = 0, m_nRowCount = 8;
    /**
     * True from setRefresh until a successful response consumes it, which then replaces the list;
     * load-more sets it false so its page is appended instead.
     */
    private boolean m_isRefresh = true;
    private boolean m_bNext;
    /**
     * Delete-mode flag object, also handed to the adapter at construction; the activity sets
     * m_bIsVisible together with showing or hiding the m_layoutDel bar.
     */
    private ImsShowDel m_showDel;

    @Override
    public int getMainLayout() {
        return R.layout.activity_place_collect;
    }

    @Override
    protected void initVariables() {
        if (m_data == null) {
            m_data = new ArrayList<>();
        }
        m_showDel = new ImsShowDel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded from offset zero each time the activity resumes; loadData does no
        // fetching of its own.
        setRefresh();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_listProvider = (PullRefreshListView) findViewById(R.id.list_meeting_ticket);
        setShowRight1Image(true);
        setResourceRight1Image(R.mipmap.title_delete);
        setTitle("我的收藏");
        m_application = (MyApplication) getApplication();
        m_layoutDel = getViewById(R.id.layout_del);
        m_btnCancle = getViewById(R.id.button_cancle);
        m_btnDelete = getViewById(R.id.button_delete);
        m_btnAllDelete = getViewById(R.id.button_all_delete);
        m_adapter = new ServerProviderCollectAdapter(this, m_data, R.layout.list_item_enter_like, true, m_showDel);
        // Pull-down restarts from the first page; pull-up keeps the current rows and asks for the
        // page at m_nStartRow so it is appended.
        m_listProvider.setOnPullListener(new PullRefreshListView.OnPullListener() {
            @Override
            public void onRefresh() {
                setRefresh();
            }

            @Override
            public void onLoad() {
                m_isRefresh = false;
                GetFavouriteList();
            }
        });
        m_listProvider.setAdapter(m_adapter);
        m_listProvider.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                //隐藏pop
                EventBus.getDefault().post(new HidePopEntity("-1"));
                // position is used directly as an index into m_data, so it assumes the list view adds
                // no header row before the items.
                ServerOrgEntity model = m_data.get(position);
                Intent intent = new Intent(ServerProviderCollectActivity.this, ServerSpaceActivity.class);
                intent.putExtra("uid", model.m_szRelId);
                jumpActivity(intent);
            }
        });
        m_listProvider.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerProviderCollectActivity.this);
                builder.setTitle("删除收藏");
                builder.setMessage("删除该收藏？");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        ServerOrgEntity provider = m_data.get(position);
                        String szRelId = provider.m_szRelId;
                        DeleteFavourite(szRelId);
                        m_data.remove(provider);
                        m_adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create();
                builder.show();

                return true;
            }
        });
        m_btnAllDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_data.size() == 0) {
                    toast("没有要删除的收藏信息");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerProviderCollectActivity.this);
                    builder.setTitle("删除收藏");
                    builder.setMessage("删除全部收藏？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The "0l" id tells DeleteFavourite to clear every favourite
                            // rather than a single one.
                            DeleteFavourite("0l");
                        }
                    });
                    // Every row is marked selected before the dialog appears, so the adapter sees
                    // all rows selected while it is open; both the cancel button and dismissing
                    // the dialog clear the marks again.
                    for (int i = 0; i < m_data.size(); i++) {
                        m_data.get(i).m_bSelected = true;
                        m_adapter.notifyDataSetChanged();
                    }
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = 0; i < m_data.size(); i++) {
                                m_data.get(i).m_bSelected = false;
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            for (int i = 0; i < m_data.size(); i++) {
                                m_data.get(i).m_bSelected = false;
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }
        });
        m_btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The count only serves to refuse an empty selection; on confirm one request is
                // sent per selected row, and each answer is handled on its own by DeleteFavourite.
                int nNumber = 0;
                for (int i = 0; i < m_data.size(); i++) {
                    if (m_data.get(i).m_bSelected) {
                        nNumber++;
                    }
                }
                if (nNumber == 0) {
                    toast("至少选择一条收藏记录进行删除");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerProviderCollectActivity.this);
                    builder.setTitle("删除收藏");
                    builder.setMessage("删除所选收藏？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            for (int i = 0; i < m_data.size(); i++) {
                                if (m_data.get(i).m_bSelected) {
                                    DeleteFavourite(m_data.get(i).m_szRelId);
                                }
                            }

                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create();
                    builder.show();
                }
            }
        });
        m_btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves delete mode by hiding the bar and clearing the shared flag; the rows'
                // m_bSelected marks are left as they are.
                m_layoutDel.setVisibility(View.GONE);
                m_showDel.m_bIsVisible = false;
                m_adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Restarts paging at offset zero and flags the next successful response to replace the list
     * instead of appending to it; load-more waits until it is answered.
     */
    public void setRefresh() {
        m_nStartRow = 0;
        m_isRefresh = true;
        // The refreshing state is shown at once, also when setRefresh is called from onResume or
        // after a delete rather than from a pull.
        m_listProvider.setRefreshing(true);
        GetFavouriteList();
    }

    /**
     * "0l" sends an empty id with the flag "yes" to delete every favourite, and any other id
     * deletes that single favourite. A failure is told in both cases and the list is reloaded from
     * the server.
     */
    private void DeleteFavourite(final String szRelId) {
        // m_szSessionId is a static field of MyApplication, so the single-delete branch reads the
        // same value through m_application.
        final String szSSID = MyApplication.m_szSessionId;
        if (szRelId.equals("0l")) {
            Call<Object> call = UtilHttpRequest.getINewsResource().DeleteMyFavourite("", "ZhengHe.AnHuiChungYe.Domains.Sys.Authentication", szSSID, "yes");
            PolicyViewModel.DeleteMyFavourite(this, call, new ResultMapCallBack() {

                @Override
                public void onSuccess(Map<String, Object> map) {

                    // The rows are cleared before the reload that setRefresh starts, so the screen
                    // stays empty until the first page arrives; delete mode is then left.
                    m_data.clear();
                    setRefresh();
                    m_layoutDel.setVisibility(View.GONE);
                    m_showDel.m_bIsVisible = false;
                    toast("删除成功");
                    m_adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(String string) {
                    // Reloading after a failure also brings back rows that a long-press or the
                    // title action removed from m_data before the answer.
                    toast("删除失败");
                    setRefresh();
                }
            });
        } else {
            Call<Object> call = UtilHttpRequest.getINewsResource().DeleteMyFavourite(szRelId, "ZhengHe.AnHuiChungYe.Domains.Sys.Authentication", m_application.m_szSessionId, "");
            PolicyViewModel.DeleteMyFavourite(this, call, new ResultMapCallBack() {

                @Override
                public void onSuccess(Map<String, Object> map) {
                    // With more than one row, the matching row is removed locally (the next page then
                    // starts one row earlier). With one row or none, the list is reloaded from the first page.
                    if (m_data.size() > 1) {
                        // Example: with 16 rows loaded, m_nStartRow goes from 16 to 15, so the
                        // next load-more request starts at 15.
                        m_nStartRow--;
                        for (int i = 0; i < m_data.size(); i++) {
                            // The ids are compared by value, so a row reloaded meanwhile is removed too.
                            if (szRelId.equals(m_data.get(i).m_szRelId)) {
                                m_data.remove(i);
                                m_layoutDel.setVisibility(View.GONE);
                                m_showDel.m_bIsVisible = false;
                                m_adapter.notifyDataSetChanged();
                            }
                        }

                    } else {
                        m_data.clear();
                        setRefresh();
                        m_adapter.notifyDataSetChanged();
                    }
                    toast("删除成功");
                }

                @Override
                public void onFailure(String string) {
                    toast("删除失败");
                    setRefresh();
                }
            });
        }
    }

    @Override
    public void action_Right1(View v) {
        // An empty list does nothing. On confirm the list is emptied right away, before the
        // delete-all answer arrives, and that answer then triggers a reload whether it succeeds or
        // fails.
        if (m_data.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ServerProviderCollectActivity.this);
            builder.setTitle("删除收藏");
            builder.setMessage("删除该收藏？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    DeleteFavourite("0l");
                    m_data.clear();
                    m_adapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create();
            builder.show();
        }
    }

    @Override
    public void action_Right1Image(View v) {

        // Enters delete mode: the m_layoutDel bar becomes visible and the shared flag is set
        // before the adapter is notified.
        m_layoutDel.setVisibility(View.VISIBLE);
        m_showDel.m_bIsVisible = true;
        m_adapter.notifyDataSetChanged();

    }

    private void GetFavouriteList() {
        // Pull-down refresh is off while the request is in flight and is turned back on in both
        // callbacks, so a second pull cannot start another request on top of it.
        m_listProvider.setPullRefreshEnable(false);
        String szSSID = MyApplication.m_szSessionId;
        // Offset and count are sent as strings. Example: the first page asks for rows from 0 with
        // count 8, and the next from 8 if the first returned eight rows.
        Call<Object> call = UtilHttpRequest.getINewsResource().GetFavoriteNewsList(szSSID, "ZhengHe.AnHuiChungYe.Domains.Sys.Authentication", m_nStartRow + "", m_nRowCount + "");
        UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {

            @Override
            public void onSuccess(ArrayList jsonArray) {
                m_listProvider.setPullRefreshEnable(true);
                List<ServerOrgEntity> result = ServerOrgEntity.parse(jsonArray);
                // A refresh drops the old rows only once new data has arrived, so the previous
                // list stays visible during the reload.
                if (m_isRefresh) {
                    m_isRefresh = false;
                    m_data.clear();
                }
                m_listProvider.onComplete();
                // setMore sees the page before it is appended, and m_nStartRow then grows by its
                // size. Example: from 8 to 13 when five rows arrive, with load-more switched off
                // because 5 is below 8.
                setMore(result);
                if (!StringUtils.isEmpty(result)) {
                    m_data.addAll(result);
                    m_nStartRow += result.size();
                }
                m_adapter.notifyDataSetChanged();
                updateSuccessView();
            }

            @Override
            public void onFailure(String string) {
                m_listProvider.setPullRefreshEnable(true);
                updateSuccessView();
                m_listProvider.onComplete();
            }
        });
    }

    /**
     * A null page sets has-more but leaves pull-load as it was. Otherwise a page of m_nRowCount
     * (8) rows or more keeps load-more on, and a shorter one, zero rows included, turns it off.
     */
    private void setMore(List result) {//设置是否可以加载更多的方法
        if (result == null) {
            m_listProvider.setHasMoreData(true);
        } else {
            final int pageTotal = result.size(); //获取每页记录数

            if (pageTotal >= m_nRowCount) {//返回满一页数据,说明可能下一页还有更多数据
                m_listProvider.setHasMoreData(true);//设置触发PullToRefreshListView的下一页加载
                m_listProvider.setPullLoadEnabled(true);
            } else {//最后一页多余记录数小于每页条数时,设置不允许PullToRefreshListView加载下一页
                m_listProvider.setHasMoreData(false);
                m_listProvider.setPullLoadEnabled(false);
            }
        }
    }

}
