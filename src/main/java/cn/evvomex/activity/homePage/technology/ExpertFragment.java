/*
 * Shows a paged, pull-to-refresh list of experts, or of companies when m_bCompany is set, fetched
 * from the technology service with filters for field, title, type and area. Each filter popup
 * writes its choice into the shared filter fields, saves all six as one "expert" string through
 * SetMgr and calls refreshList, which resets m_nStartRow to 0 so the next result replaces the list
 * instead of extending it. getLoacal reads that saved string back when the views are built. The
 * inner adapter renders both row kinds, lets the user tick experts, and shows a per-row "more"
 * panel that EventBus HidePopEntity events close. Ticked experts can be passed to
 * SendNoticeActivity as a JSON member list.
 */
package cn.evvomex.activity.homePage.technology;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.CompanyActivity;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.toDo.SendNoticeActivity;
import cn.evvomex.adapter.MyExpertRegionAdapter;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.base.BaseFragment;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.HidePopEntity;
import cn.evvomex.model.ImsCompany;
import cn.evvomex.model.ImsExpertInfo;
import cn.evvomex.model.ServerTypeListEntity;
import cn.evvomex.popupwindow.PopupWindowExpert;
import cn.evvomex.popupwindow.PopupWindowExpertType;
import cn.evvomex.popupwindow.PopupWindowRegionExpert;
import cn.evvomex.popupwindow.PopupWindowTechnologyArea;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;
import cn.evvomex.viewModel.TechnologyViewModel;
import cn.evvomex.viewModel.UtilModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ExpertFragment extends BaseFragment {

    private MyApplication m_application;
    /**
     * Expert rows for the list. The expert callback in FetchExpertist clears it when m_nStartRow
     * is 0 and appends each page, and the send button and setSendVis read the isCheck flag of its
     * items.
     */
    private List<ImsExpertInfo> m_data;
    /**
     * Company rows, used instead of m_data whenever m_bCompany is true; the company callback fills
     * it with the same clear-then-append rule.
     */
    private List<ImsCompany> m_dataCompany;
    private MyExpertAdapter m_adapter;
    private PullRefreshListView m_listIndex;
    private PopupWindow m_popupRegion;
    private ListView m_listRegion;
    private LinearLayout m_layoutRegion;
    private TextView m_textRegion;
    /**
     * Parallel lists rebuilt on each tap of the send image: index i of the IDs matches index i of
     * the names, and the dialog's confirm handler pairs them by that index.
     */
    private ArrayList<Long> m_listSelectID;
    private ArrayList<String> m_listSelectName;
    private LinearLayout m_layoutExpert;
    private TextView m_textExpert;
    private LinearLayout m_layoutType;
    private TextView m_textType;
    private LinearLayout m_layoutArea;
    private TextView m_textArea;
    private ImageView m_imageSend;
    private boolean m_isLoad;
    private View m_viewMore;
    /**
     * Offset of the next page to request. Each successful fetch adds the number of rows received,
     * and refreshList puts it back to 0. A value of 0 is what tells the callbacks to drop the old
     * rows before adding the new page.
     */
    private int m_nStartRow = 0;
    /**
     * Page size. A page with at least this many rows turns "has more data" on and a shorter page
     * turns it off, so with 10, pages of 10 then 4 leave m_nStartRow at 14 and stop further loads.
     */
    private int m_nRowCount = 10;
    private boolean m_bSearch = true;
    /**
     * Filter values sent with the expert request. Empty means no filter, and a "全部" choice in any
     * popup is turned into an empty string before it is stored. Together with m_szType and the
     * three area fields they make up the string saved under "expert".
     */
    private String m_szOrganizeType = "";
    String m_szProfessionaltitle = "";
    /**
     * Search key. When it is non-empty, initViews hides the header filter bar. The key is sent
     * with both requests, and every match in the returned names is wrapped by CMTool.SetRedText
     * before display, which the row renders through Html.fromHtml.
     */
    public String m_szKey = "";
    /**
     * Chooses company mode. It decides which request FetchExpertist makes and which list the
     * adapter and item clicks use, and it hides the check, avatar and more button in rows.
     */
    public boolean m_bCompany = false;
    String m_szType = "";
    private String m_szProvince = "";
    String m_szCity = "";
    String m_szDistrict = "";
    /**
     * When its m_szName is set, initViews takes it as the type filter after the saved filters are
     * restored, so it overrides the saved type.
     */
    public ServerTypeListEntity m_entity = new ServerTypeListEntity();

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_isLoad = true;
        // A preset search key hides the whole filter header; the list is then narrowed by the key
        // and by whatever filters getLoacal restores.
        if (m_szKey.length() > 0) {
            getViewById(R.id.layout_head).setVisibility(View.GONE);
        }
        m_listIndex = getViewById(R.id.list_expert);
        // Pulling down restarts from the first row through refreshList. Loading more at the bottom
        // fetches the next page from the current m_nStartRow without resetting it.
        m_listIndex.setOnPullListener(new PullRefreshListView.OnPullListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }

            @Override
            public void onLoad() {
                FetchExpertist();
            }
        });
        m_viewMore = getActivity().getLayoutInflater().inflate(R.layout.get_more, null);

        m_layoutRegion = getViewById(R.id.layout_region);
        m_textRegion = getViewById(R.id.text_region);
        m_layoutExpert = getViewById(R.id.layout_expert);
        m_textExpert = getViewById(R.id.text_expert);
        m_layoutType = getViewById(R.id.layout_type);
        m_textType = getViewById(R.id.text_type);
        m_layoutArea = getViewById(R.id.layout_area);
        m_textArea = getViewById(R.id.text_area);
        m_imageSend = getViewById(R.id.image_send);
        // The list is backed by the adapter built in initVariables, whose getCount and getItem
        // switch between m_data and m_dataCompany on m_bCompany.
        m_listIndex.setAdapter(m_adapter);
        m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index straight into the data list the adapter is showing, so the same
                // m_bCompany test picks the list here.
                if (m_bCompany) {
                    ImsCompany company = m_dataCompany.get(position);
                    Intent intent = new Intent(getActivity(), CompanyActivity.class);
                    intent.putExtra("userid", company.m_ulUserID);
                    jumpActivity(intent);
                } else {
                    // The "-1" id makes the adapter close any open more panel with the fast hide
                    // before the expert page opens.
                    EventBus.getDefault().post(new HidePopEntity("-1"));
                    ImsExpertInfo servInfo = m_data.get(position);
                    Intent intent = new Intent(getActivity(), ExpertViewActivity.class);
                    intent.putExtra("userid", servInfo.m_ulUserID);
                    jumpActivity(intent);
                }
            }
        });
        m_layoutRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anonymous subclass overrides SelectType to receive the choice. Only szPlace
                // is used, as the field filter; the other arguments are just handed on to super.
                PopupWindowRegionExpert popupWindow = new PopupWindowRegionExpert(getActivity(), v, v.getWidth(), null, m_szOrganizeType) {
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szOrganizeType = szPlace;
                        m_textRegion.setText(m_szOrganizeType);
                        // Choosing "全部" clears the filter and restores the default label "领域", so
                        // an empty value is what gets saved and sent.
                        if ("全部".equals(m_szOrganizeType)) {
                            m_szOrganizeType = "";
                            m_textRegion.setText("领域");
                        }
                        // All six filters are saved together on every change, each followed by "
                        // -", with a final space at the end. getLoacal splits this on "-" and
                        // trims each part. The trailing space keeps a sixth element even when
                        // m_szType is empty: String.split drops trailing empty strings, so without
                        // it arraySaved[5] would be out of range.
                        SetMgr.PutString("expert", m_szOrganizeType + " -" + m_szProfessionaltitle + " -" + m_szProvince + " -" + m_szCity
                                + " -" + m_szDistrict + " -" + m_szType + " ");
                        // refreshList shows the wait dialog and refetches from row 0 with the new
                        // filter.
                        refreshList();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                // Both branches place the popup 1 px below the bar. On API 24 exactly, it is
                // placed by screen coordinates at the bar's top plus its height plus 1. On every
                // other level, showAsDropDown anchors it under the bar with a 1 px offset.
                int yoff = m_layoutRegion.getHeight();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutRegion.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    popupWindow.showAtLocation(m_layoutRegion, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    popupWindow.showAsDropDown(m_layoutRegion, 0, 1);
                }
            }
        });
        m_layoutExpert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the field popup, but szPlace becomes the professional-title
                // filter, and "全部" restores the label "职称".
                PopupWindowExpert popupWindow = new PopupWindowExpert(getActivity(), v, v.getWidth(), null, m_szProfessionaltitle) {
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szProfessionaltitle = szPlace;
                        m_textExpert.setText(m_szProfessionaltitle);
                        if ("全部".equals(m_szProfessionaltitle)) {
                            m_szProfessionaltitle = "";
                            m_textExpert.setText("职称");
                        }
                        SetMgr.PutString("expert", m_szOrganizeType + " -" + m_szProfessionaltitle + " -" + m_szProvince + " -" + m_szCity
                                + " -" + m_szDistrict + " -" + m_szType + " ");
                        refreshList();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                // Same placement rule as for the field popup.
                int yoff = m_layoutExpert.getHeight();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutExpert.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    popupWindow.showAtLocation(m_layoutExpert, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    popupWindow.showAsDropDown(m_layoutExpert, 0, 1);
                }
            }
        });
        m_layoutType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again for the expert type; "全部" clears m_szType and restores the
                // label "类型".
                PopupWindowExpertType popupWindow = new PopupWindowExpertType(getActivity(), v, v.getWidth(), null, m_szType) {
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szType = szPlace;
                        m_textType.setText(m_szType);
                        if ("全部".equals(m_szType)) {
                            m_szType = "";
                            m_textType.setText("类型");
                        }
                        SetMgr.PutString("expert", m_szOrganizeType + " -" + m_szProfessionaltitle + " -" + m_szProvince + " -" + m_szCity
                                + " -" + m_szDistrict + " -" + m_szType + " ");
                        refreshList();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                int yoff = m_layoutType.getHeight();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutType.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    popupWindow.showAtLocation(m_layoutType, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    popupWindow.showAsDropDown(m_layoutType, 0, 1);
                }
            }
        });
        m_layoutArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The area popup reports province, city and district separately, and only those
                // three are taken from the callback.
                PopupWindowTechnologyArea popupWindow = new PopupWindowTechnologyArea(getActivity(), v, v.getWidth(), null, "expert", false) {
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szProvince = szProvince;
                        m_szCity = szCity;
                        m_szDistrict = szDistrinct;
                        // "全部" at one level clears that level and every level below it. For
                        // example, province P, city "全部" and district D end as P, "" and "", with
                        // the label showing P.
                        if ("全部".equals(m_szProvince)) {
                            m_szProvince = "";
                            m_szCity = "";
                            m_szDistrict = "";
                            m_textArea.setText("地域");
                        }
                        if ("全部".equals(m_szCity)) {
                            m_szCity = "";
                            m_szDistrict = "";
                        }
                        if ("全部".equals(m_szDistrict)) {
                            m_szDistrict = "";
                        }
                        // The label takes the most specific level that is set, because each later
                        // setText overwrites the earlier one: with P, C and "" it shows C.
                        if (!StringUtils.isEmpty(m_szProvince) && !"全部".equals(m_szProvince)) {
                            m_textArea.setText(m_szProvince);
                        }
                        if (!StringUtils.isEmpty(m_szCity) && !"全部".equals(m_szCity)) {
                            m_textArea.setText(m_szCity);
                        }
                        if (!StringUtils.isEmpty(m_szDistrict) && !"全部".equals(m_szDistrict)) {
                            m_textArea.setText(m_szDistrict);
                        }
                        SetMgr.PutString("expert", m_szOrganizeType + " -" + m_szProfessionaltitle + " -" + m_szProvince + " -" + m_szCity
                                + " -" + m_szDistrict + " -" + m_szType + " ");
                        refreshList();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                int yoff = m_layoutArea.getHeight();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutArea.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    popupWindow.showAtLocation(m_layoutArea, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    popupWindow.showAsDropDown(m_layoutArea, 0, 1);
                }
            }
        });
        m_imageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs a login; without one, the tap only opens the login screen.
                boolean isLogin = ((MyApplication) getActivity().getApplication()).IsLogin();
                if (!isLogin) {
                    Intent intent = new Intent(getActivity(), LoginActvity.class);
                    jumpActivity(intent);
                } else {
                    m_listSelectID = new ArrayList<Long>();
                    m_listSelectName = new ArrayList<String>();
                    // Only checked experts are collected, and the IDs sent are their contact IDs,
                    // not their user IDs.
                    for (int i = 0; i < m_data.size(); i++) {
                        if (m_data.get(i).isCheck) {
                            m_listSelectID.add(m_data.get(i).m_ulContactId);
                            m_listSelectName.add(m_data.get(i).m_strName);
                        }
                    }
                    // With nothing checked, a toast asks for recipients and no dialog is shown.
                    if (StringUtils.isEmpty(m_listSelectID)) {
                        toast("请选择要发送的收件人");
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("选择收件人");
                        // The confirm dialog states how many recipients were picked; three ticked
                        // rows give a count of 3.
                        alertDialog.setMessage("共发送给" + m_listSelectID.size() + "位收件人？");
                        alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each recipient becomes an object with "userid" and "username". A
                                // JSONException drops only that one entry, and the rest still go
                                // through.
                                JSONArray jsonArray = new JSONArray();
                                if (m_listSelectID != null) {
                                    for (int i = 0; i < m_listSelectID.size(); i++) {
                                        try {
                                            JSONObject person = new JSONObject();
                                            person.put("userid", m_listSelectID.get(i));
                                            person.put("username", m_listSelectName.get(i));
                                            jsonArray.put(person);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                Intent intent = new Intent(getActivity(), SendNoticeActivity.class);
                                // SendNoticeActivity gets the member list as a JSON string, with
                                // empty title, intro and url.
                                intent.putExtra("member", jsonArray.toString());
                                intent.putExtra("msgtitle", "");
                                intent.putExtra("msgintro", "");
                                intent.putExtra("url", "");
                                jumpActivity(intent);
                            }
                        });
                        alertDialog.setNegativeButton("取消", null);
                        alertDialog.create();
                        alertDialog.show();
                    }
                }
            }
        });
        // Order matters here. The label views must already be found before getLoacal sets them
        // from the saved filters, and the m_entity check runs after it so the entity's type
        // replaces the saved one.
        InitPopupWindow();
        getLoacal();
        if (m_entity != null && !StringUtils.isEmpty(m_entity.m_szName)) {
            m_szType = m_entity.m_szName;
            // A "全部" entity name keeps the default "类型" label, while m_szType still holds the
            // name.
            if ("全部".equals(m_szType)) {
                m_textType.setText("类型");
            } else {
                m_textType.setText(m_szType);
            }
        }
    }

    @Override
    protected void initVariables() {
        // Both data lists start empty, and the adapter is built to read them. Building the adapter
        // also registers it with EventBus.
        m_application = (MyApplication) getActivity().getApplication();
        m_data = new ArrayList<>();
        m_dataCompany = new ArrayList<>();
        m_adapter = new MyExpertAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        // Matches the EventBus registration in the adapter's constructor; without it, the bus
        // would keep a reference to the adapter after the fragment is gone.
        EventBus.getDefault().unregister(m_adapter);
        super.onDestroy();
    }

    @Override
    protected void loadData() {
        // Fetches from the current m_nStartRow, which starts at 0, so the first result replaces
        // the empty list.
        FetchExpertist();
    }

    @Override
    public int getMainLayout() {
        return R.layout.activity_expert_list;
    }

    /**
     * Ends both the pull-to-refresh and the load-more indicators, whichever of them started the
     * fetch.
     */
    private void RefreshComplete() {
        m_listIndex.setRefreshing(false);
        m_listIndex.onRefreshComplete();
        m_listIndex.onLoadComplete();
    }

    /**
     * Picks the request by m_bCompany. The company request passes only the key, province and city,
     * while the expert request passes every filter. Both callbacks apply the same paging rule to
     * m_nStartRow and end by notifying the adapter.
     */
    private void FetchExpertist() {
        if (m_bCompany) {
            final Call<Object> call = UtilHttpRequest.getITechnologyResource().FetchCompany(m_nStartRow, m_nRowCount, m_szKey, "", m_szProvince, m_szCity);
            UtilModel.FetchList((BaseActivity) getActivity(), call, new ResultArrayCallBackNew() {
                @Override
                public void onSuccess(ArrayList jsonArray) {
                    // The wait dialog shown by refreshList is dismissed on every success or
                    // failure.
                    CMTool.progressDialogDismiss();
                    List<ImsCompany> list = ImsCompany.parse(jsonArray);
                    // Row 0 means a fresh query, so the old companies are removed before the new
                    // page is appended.
                    if (m_nStartRow == 0) {
                        m_dataCompany.clear();
                    }
                    // Every occurrence of the key in each new company name is replaced by the
                    // wrapped key before the page joins m_dataCompany.
                    if (!StringUtils.isEmpty(m_szKey)) {
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).m_strCorpname = list.get(i).m_strCorpname.replace(m_szKey, CMTool.SetRedText(m_szKey));
                        }
                    }
                    m_dataCompany.addAll(list);
                    RefreshComplete();
                    // More data is assumed while pages come back full. With 10 rows requested, a
                    // page of 10 keeps loading on and a page of 7 ends it.
                    if (jsonArray.size() >= m_nRowCount) {
                        m_listIndex.setHasMoreData(true);
                    } else {
                        m_listIndex.setHasMoreData(false);
                    }
                    m_nStartRow += jsonArray.size();
                    m_adapter.notifyDataSetChanged();
                    updateSuccessView();
                }

                @Override
                public void onFailure(String message) {
                    CMTool.progressDialogDismiss();
                    updateSuccessView();
                    RefreshComplete();
                    // An empty-result code clears the list only when this is a fresh query and the
                    // fragment is visible to the user. Other failures leave the current rows as
                    // they are.
                    if (message != null && message.equals(String.valueOf(Cmd.HttpResultEmpty))) {
                        if (m_isVisible) {
                            if (m_nStartRow == 0) {
                                m_dataCompany.clear();
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                        RefreshComplete();
                    }
                }
            });
        } else {
            // The expert request sends every filter plus the key; empty strings stand for
            // unfiltered.
            final Call<Object> call = UtilHttpRequest.getITechnologyResource().FetchExpert(m_nStartRow, m_nRowCount, m_szOrganizeType, m_szKey, m_szProfessionaltitle, m_szType, m_szProvince, m_szCity, m_szDistrict);
            TechnologyViewModel.FetchExpert((BaseActivity) getActivity(), call, new ResultArrayCallBack() {
                @Override
                public void onSuccess(List list) {
                    CMTool.progressDialogDismiss();
                    RefreshComplete();
                    // Same reset rule as for companies.
                    if (m_nStartRow == 0) {
                        m_data.clear();
                    }
                    if (list.size() >= m_nRowCount) {
                        m_listIndex.setHasMoreData(true);
                    } else {
                        m_listIndex.setHasMoreData(false);
                    }
                    // The page's objects are added before their names are highlighted; because
                    // m_data holds the same objects, the highlighted names still appear in the
                    // list.
                    m_data.addAll(list);
                    // Only the rows of this page are highlighted, so a name is never wrapped twice.
                    if (!StringUtils.isEmpty(m_szKey)) {
                        for (int i = 0; i < list.size(); i++) {
                            ((ImsExpertInfo) list.get(i)).m_strExpertName = ((ImsExpertInfo) list.get(i)).m_strExpertName.replace(m_szKey, CMTool.SetRedText(m_szKey));
                        }
                    }
                    // Adding list.size() keeps the next start at the number of rows already shown,
                    // for example 10 + 10 = 20 after two full pages.
                    m_nStartRow += list.size();
                    m_adapter.notifyDataSetChanged();
                    updateSuccessView();
                    // A fresh first page replaces every checked row, so the send image is
                    // re-evaluated after each load.
                    setSendVis();
                }

                @Override
                public void onFailure(String message) {
                    CMTool.progressDialogDismiss();
                    updateSuccessView();
                    RefreshComplete();
                    if (message != null && message.equals(String.valueOf(Cmd.HttpResultEmpty))) {
                        if (m_isVisible) {
                            if (m_nStartRow == 0) {
                                m_data.clear();
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                        RefreshComplete();
                    }
                    // Re-evaluated on failure as well, since an empty fresh result may have
                    // cleared the checked rows.
                    setSendVis();
                }
            });
        }
    }

    /**
     * Tracks the user-visible hint; the fetch callbacks read it to decide whether an empty result
     * may clear the list.
     */
    private boolean m_isVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            m_isVisible = true;
        } else {
            m_isVisible = false;
        }
    }

    /**
     * Entry point for every filter change and pull-down. It shows the wait dialog that each fetch
     * callback dismisses, resets paging, and then fetches.
     */
    final void refreshList() {
        CMTool.progressDialogShow(getActivity(), "请稍候...", false);
        m_nStartRow = 0;
        FetchExpertist();
    }

    /**
     * Builds a full-screen field picker popup from index_news_place, showing only its place list
     * and hiding the department list. A background drawable plus setOutsideTouchable lets taps
     * outside close it.
     */
    private void InitPopupWindow() {
        View viewExpert = getActivity().getLayoutInflater().inflate(R.layout.index_news_place, null);
        m_popupRegion = new PopupWindow(viewExpert, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        m_popupRegion.setBackgroundDrawable(new BitmapDrawable());
        m_popupRegion.setOutsideTouchable(true);
        m_listRegion = (ListView) viewExpert.findViewById(R.id.list_place);
        ListView listDepartrnt = (ListView) viewExpert.findViewById(R.id.list_department);
        listDepartrnt.setVisibility(View.GONE);
        final MyExpertRegionAdapter adapterExpert = new MyExpertRegionAdapter(getActivity());
        m_listRegion.setAdapter(adapterExpert);
        m_listRegion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection highlight is set on the adapter first, so it reflects the tap even
                // though the popup then closes.
                adapterExpert.setSelectedPos(position);
                adapterExpert.notifyDataSetInvalidated();
                // Position 0 is the "all" entry: it clears the field filter and restores the "领域"
                // label. Any other position takes the item's text as the filter. Both branches
                // save the filters and refresh.
                if (position == 0) {
                    m_szOrganizeType = "";
                    m_textRegion.setText("领域");
                    m_popupRegion.dismiss();
                    adapterExpert.setSelectedPos(0);
                    SetMgr.PutString("expert", m_szOrganizeType + " -" + m_szProfessionaltitle + " -" + m_szProvince + " -" + m_szCity
                            + " -" + m_szDistrict + " -" + m_szType + " ");
                    refreshList();
                } else {
                    m_szOrganizeType = adapterExpert.getItem(position).toString();
                    SetMgr.PutString("expert", m_szOrganizeType + " -" + m_szProfessionaltitle + " -" + m_szProvince + " -" + m_szCity
                            + " -" + m_szDistrict + " -" + m_szType + " ");
                    m_textRegion.setText(m_szOrganizeType);
                    m_popupRegion.dismiss();
                    adapterExpert.setSelectedPos(position);
                    refreshList();
                }
            }
        });
    }

    private void getLoacal() {
        // Reads the string saved by the filter handlers. For example, "X - -P - - - " splits into
        // six parts that trim to X, "", P, "", "" and "". An empty or missing value leaves every
        // filter at its default.
        String szSaved = SetMgr.GetString("expert", "");
        if (szSaved != null && !szSaved.equals("")) {
            String[] arraySaved = szSaved.split("-");
            m_szOrganizeType = arraySaved[0].trim();
            m_szProfessionaltitle = arraySaved[1].trim();
            m_szProvince = arraySaved[2].trim();
            m_szCity = arraySaved[3].trim();
            m_szDistrict = arraySaved[4].trim();
            m_szType = arraySaved[5].trim();

            // Labels change only for filters that are set; empty ones keep their layout default.
            if (!StringUtils.isEmpty(m_szOrganizeType)) {
                m_textRegion.setText(m_szOrganizeType);
            }
            if (!StringUtils.isEmpty(m_szProfessionaltitle)) {
                m_textExpert.setText(m_szProfessionaltitle);
            }
            if (!StringUtils.isEmpty(m_szType)) {
                m_textType.setText(m_szType);
            }
            // As in the area popup, city and then district overwrite the province label, so the
            // most specific saved level is shown.
            if (!StringUtils.isEmpty(m_szProvince)) {
                m_textArea.setText(m_szProvince);
            }
            if (!StringUtils.isEmpty(m_szCity)) {
                m_textArea.setText(m_szCity);
            }
            if (!StringUtils.isEmpty(m_szDistrict)) {
                m_textArea.setText(m_szDistrict);
            }
        }
    }

    /**
     * Shows the send image as soon as one expert is checked. The loop stops at the first checked
     * row, so count is only ever 0 or 1.
     */
    private void setSendVis() {
        int count = 0;
        for (int i = 0; i < m_data.size(); i++) {
            if (m_data.get(i).isCheck) {
                count = count + 1;
                break;
            }
        }
        if (count > 0) {
            m_imageSend.setVisibility(View.VISIBLE);
        } else {
            m_imageSend.setVisibility(View.GONE);
        }
    }

    /**
     * Serves both row kinds from the fragment's lists and keeps the last shown "more" panel in
     * content.
     */
    private class MyExpertAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater listContainer;
        private ImsExpertInfo lastItemInfo = null;

        MyExpertAdapter(Context context) {
            mContext = context;
            listContainer = LayoutInflater.from(mContext);
            // The adapter registers with EventBus when it is built, so it receives HidePopEntity
            // to close its open panel. The fragment's onDestroy unregisters it.
            EventBus.getDefault().register(this);
        }

        /**
         * Closes the current more panel when any HidePopEntity arrives, but only while it is still
         * attached to a row. The "-1" id uses the fast hide, and any other id uses the normal one.
         */
        @Subscribe
        public void onEventMainThread(HidePopEntity model) {
            if (content != null && content.getParent() != null) {
                if ("-1".equals(model.getId())) {
                    CMTool.hideToolsFast(mContext, content);
                } else {
                    CMTool.hideTools(mContext, content);
                }
            }
        }

        @Override
        public int getCount() {
            // Count and items follow m_bCompany, so switching modes needs notifyDataSetChanged
            // before the list can be read safely.
            return m_bCompany ? m_dataCompany.size() : m_data.size();
        }

        @Override
        public Object getItem(int position) {
            return m_bCompany ? m_dataCompany.get(position) : m_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are just positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text and listener below is set again for each position.
            if (convertView == null) {
                convertView = listContainer.inflate(R.layout.list_item_experts_select, null);
            }
            ImageView view = ViewHolder.get(convertView, R.id.imgage_line);
            ImageView imageCheck = ViewHolder.get(convertView, R.id.image_check);
            TextView textName = ViewHolder.get(convertView, R.id.text_name);
            TextView textType = ViewHolder.get(convertView, R.id.text_type);
            TextView textProduct = ViewHolder.get(convertView, R.id.text_product);
            ImageView imageHeader = ViewHolder.get(convertView, R.id.img_expert_header);
            LinearLayout layoutMore = ViewHolder.get(convertView, R.id.layout_more);
            // Company rows hide the check, avatar and more button, so only the three texts remain.
            if (m_bCompany) {
                ImsCompany company = m_dataCompany.get(position);
                // The name goes through Html.fromHtml because it may carry the highlight markup
                // added for m_szKey.
                textName.setText(Html.fromHtml(company.m_strCorpname));
                textType.setText("所属行业：" + company.m_strIndustry);
                textProduct.setEllipsize(TextUtils.TruncateAt.END);
                textProduct.setSingleLine();
                textProduct.setText("技术领域：" + company.m_strTechfield);
                imageHeader.setVisibility(View.GONE);
                layoutMore.setVisibility(View.GONE);
                imageCheck.setVisibility(View.GONE);
            } else {
                final ImsExpertInfo expertInfo = m_data.get(position);
                // Ticking toggles isCheck on the model, which survives row recycling, and then
                // updates the send image.
                imageCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeState(expertInfo);
                        setSendVis();
                    }
                });
                if (expertInfo.isCheck) {
                    imageCheck.setSelected(expertInfo.isCheck);
                } else {
                    imageCheck.setSelected(expertInfo.isCheck);
                }
                // Binding any expert row posts a plain HidePopEntity, so scrolling or redrawing
                // closes an open more panel.
                EventBus.getDefault().post(new HidePopEntity());
                final View finalConvertView = convertView;
                layoutMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMore(finalConvertView, expertInfo, position);
                    }
                });
                ImageLoaderUtil.defaultImage(imageHeader, expertInfo.m_szUserHeader, R.mipmap.header_big);
                textName.setText(Html.fromHtml(expertInfo.m_strExpertName));
                textType.setText("类\t\t   型：" + expertInfo.m_strExpertType);
                textProduct.setEllipsize(TextUtils.TruncateAt.END);
                textProduct.setSingleLine();
                // The field line shows one value, or two joined by "、" when the second is
                // non-empty; a null second value counts as empty.
                if (expertInfo.m_strField2 == null || expertInfo.m_strField2.equals("")) {
                    textProduct.setText("擅长领域：" + expertInfo.m_strField1);
                } else {
                    textProduct.setText("擅长领域：" + expertInfo.m_strField1 + "、" + expertInfo.m_strField2);
                }
                // Tapping the avatar opens the same expert page as tapping the row, but without
                // posting the "-1" hide event first.
                imageHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImsExpertInfo servInfo = m_data.get(position);
                        Intent intent = new Intent(getActivity(), ExpertViewActivity.class);
                        intent.putExtra("userid", servInfo.m_ulUserID);
                        jumpActivity(intent);
                    }
                });
            }
            return convertView;
        }


        /**
         * The most recently shown more panel; the event handler hides only this one.
         */
        private View content;

        /**
         * Posts a hide first, so the previous panel is closed before content points to the new
         * one. The new panel is as wide as the screen minus 90 dp and fills the row's height. It
         * is added to the row's root view, which must be a ViewGroup.
         */
        private void showMore(View convertView, final ImsExpertInfo result, final int position) {
            EventBus.getDefault().post(new HidePopEntity());
            content = listContainer.inflate(R.layout.list_item_server_need_more, null);
            content.setLayoutParams(new ViewGroup.LayoutParams(CMTool.getScreenWidth(mContext) - CMTool.Dp2Px(mContext, 90.0F), ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) convertView).addView(content);
            CMTool.showTools(mContext, content);
            LinearLayout layoutNone = ViewHolder.get(content, R.id.layout_none);
            TextView textContact = ViewHolder.get(content, R.id.text_contact);
            TextView textCommit = ViewHolder.get(content, R.id.text_collect);
            // Only the contact action is offered; the collect text is hidden.
            textContact.setText("联系我");
            textCommit.setVisibility(View.GONE);
            // Tapping the empty part of the panel just closes it.
            layoutNone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new HidePopEntity());
                }
            });
            textContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel closes first. Contacting then needs a login, and it uses the
                    // expert's contact ID.
                    EventBus.getDefault().post(new HidePopEntity());
                    MyApplication application = (MyApplication) mContext.getApplicationContext();
                    if (application.IsLogin()) {
                        CMTool.jumpContact(getActivity(), result.m_ulContactId);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActvity.class);
                        jumpActivity(intent);
                    }
                }
            });
        }

        /**
         * Flips the checked state and redraws all rows, so the check image follows the model.
         */
        public void changeState(ImsExpertInfo itemInfo) {
            itemInfo.isCheck = !itemInfo.isCheck;
            lastItemInfo = itemInfo;
            notifyDataSetChanged();
        }
    }

}
