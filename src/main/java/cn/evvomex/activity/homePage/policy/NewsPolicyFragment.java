/*
 * Shows a paged, pull-to-refresh list of policy news in one of two modes: a recommended feed
 * filtered only by province, city and district, or a full feed filtered by area, named place,
 * department and field, which the user picks in three popups. The current filter values live in
 * fields. They are saved in SetMgr under "policy" as one dash-joined string, and the mode is saved
 * under "policyIsRecommed", so loadData can restore both. Every request goes through FetchTypeNews
 * or FetchNewsRecommend. Both share m_nStartRow, m_nRowCount and m_bIsRefresh for paging and fill
 * the m_policyList that the adapter draws. Tapping an item opens a detail screen, and its result
 * updates that item's collection flag.
 */
package cn.evvomex.activity.homePage.policy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.adapter.MyNewsFragmentAdapter;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.base.BaseFragment;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.model.HidePopEntity;
import cn.evvomex.model.ImsNews;
import cn.evvomex.popupwindow.PopupWindowArea;
import cn.evvomex.popupwindow.PopupWindowRegion;
import cn.evvomex.popupwindow.PopupWindowSystem;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;
import cn.evvomex.viewModel.PolicyViewModel;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * 政策快讯
 */
public class NewsPolicyFragment extends BaseFragment{
    /**
     * 领域
     */
    private String m_szRegion = "";

    /**
     * 定义组件
     */
    private LinearLayout m_layoutRecommend;
    /**
     * Tappable containers for the area, field and system filters; each click handler set in
     * initViews builds a popup anchored below its container.
     */
    private LinearLayout m_layoutArea;
    private LinearLayout m_layoutPalace;
    private LinearLayout m_layoutSystem;
    /**
     * Labels inside those containers; each shows the current choice, or the default word 地域, 领域 or
     * 系统 when that filter is empty.
     */
    private TextView m_textArea;
    private TextView m_textPalace;
    private TextView m_textSystem;
    /**
     * Red while the recommended feed is active and tvc6 grey in the full feed; both refresh
     * methods and loadData set this colour together with m_isRecommend.
     */
    private TextView m_textRecommend;
    /**
     * 列表
     */
    private PullRefreshListView m_listviewNews;
    /**
     * Built in initVariables around the m_policyList object itself, so the fetch callbacks change
     * that list in place and call notifyDataSetChanged rather than handing the adapter a new list.
     */
    private MyNewsFragmentAdapter m_adapter;
    private MyApplication m_application;
    /**
     * 弹出窗口(领域)
     */
    private PopupWindowRegion m_popupWindowPalace;
    /**
     * 弹出窗口(系统)
     */
    private PopupWindowSystem m_popupWindowSystem;
    /**
     * 弹出窗口(地区)
     */
    private PopupWindowArea m_popupWindowArea;
    /**
     * 政策快讯数组
     */
    private List<ImsNews> m_policyList;
    /**
     * 系统
     */
    private String m_szDepartment = "";
    /**
     * 地区
     */
    private String m_szProvince = "安徽省";
    /**
     * City and district narrow the province; an empty string means no narrower level, and 全部 from
     * the area popup is turned into an empty string.
     */
    private String m_szCity = "";
    private String m_szDistrict = "";

    /**
     * 所选地点
     */
    private String m_szPlace = "";
    /**
     * 数据库数据起始号
     */
    private int m_nStartRow = 0;
    /**
     * 数据库每次加载条数
     */
    private int m_nRowCount = 10;
    /**
     * 正在请求
     */
    private boolean m_bRunning = false;
    /**
     *关键字搜索
     */
    public String m_szKey = "";
    /**
     * True when a first page is requested, so a successful fetch clears m_policyList before
     * adding; onLoad sets it false so pages append, and every refresh path sets it back to true.
     */
    private boolean m_bIsRefresh = true;
    /**
     * 是否可见
     */
    private boolean m_isVisible = false;

    /**
     * Reset to false in initViews and set to true in onDestroy; MyLocationListenner returns at
     * once while it is true.
     */
    private boolean m_isFinished = false;
    /**
     * 推荐还是所有资讯
     */
    private boolean m_isRecommend = true;
    /**
     * 加载布局
     */
    @Override
    public int getMainLayout() {
        return R.layout.fragment_news_list;
    }
    /**
     * 加载数据
     */
    @Override
    protected void loadData() {
        // Recommended mode resets every filter to the default province before fetching. Full mode
        // first restores the saved filters with getLoacal, so the labels and the request match the
        // last choice.
        if (m_isRecommend==true) {//获取推荐政策资讯
            m_textRecommend.setTextColor(getResources().getColor(R.color.red));
            m_isRecommend=true;
            SetMgr.PutBoolean("policyIsRecommed", m_isRecommend);
            clearAll();
            m_nStartRow = 0;
            m_bIsRefresh = true;
            FetchNewsRecommend();
        }
        else {//获取所有政策资讯
            getLoacal();
            m_textRecommend.setTextColor(getResources().getColor(R.color.tvc6));
            m_isRecommend=false;
            SetMgr.PutBoolean("policyIsRecommed", m_isRecommend);

            // Offset 0 together with m_bIsRefresh true makes the success callback replace the list
            // instead of appending to it.
            m_nStartRow = 0;
            m_bIsRefresh = true;

            FetchTypeNews();
        }
    }
    /**
     * 初始化变量
     */
    @Override
    protected void initVariables() {
        /**存储boolean值，记录是推荐政策资讯还是所有（“政策资讯”红色显示）*/
        m_isRecommend=SetMgr.GetBoolean("policyIsRecommed", true);
        m_application = (MyApplication) getActivity().getApplication();
        // Created only once, so the adapter and the fetch callbacks keep working on the same list
        // object even if variables are initialised again.
        if (m_policyList == null) {
            m_policyList = new ArrayList<>();
        }
        m_adapter =  new MyNewsFragmentAdapter((BaseActivity) getActivity(), m_policyList, R.layout.list_top_news_item,false);
    }
    /**
     * 初始化视图
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        // A non-empty search key means the fragment shows search results, so the filter header is
        // hidden, and both fetch methods send the key with every filter empty.
        if (m_szKey.length() > 0){
            getViewById(R.id.layout_head).setVisibility(View.GONE);
        }
        m_isFinished = false;
        /**
         * 定义组件
         */
        m_layoutRecommend=getViewById(R.id.layout_recommend);
        m_layoutArea = getViewById(R.id.layout_area);
        m_layoutPalace = getViewById(R.id.layout_palace);
        m_layoutSystem = getViewById(R.id.layout_system);
        m_textRecommend=getViewById(R.id.text_recommend);
        m_textArea = getViewById(R.id.text_area);
        m_textPalace = getViewById(R.id.text_palace);
        m_textSystem = getViewById(R.id.text_system);
        m_listviewNews = getViewById(R.id.list_news);
        /**
         * 加载适配器
         */
        m_listviewNews.setAdapter(m_adapter);
        /**
         * 没有保存过选择时保存默认地区
         */
        if (TextUtils.isEmpty(SetMgr.GetString("policy",""))){
             m_textArea.setText("安徽省");
             // The six fields are joined with " -" and end with a trailing space. getLoacal splits
             // on "-", and the trailing space keeps the sixth (place) part from being dropped as
             // an empty trailing element by String.split. With the defaults the string is " - -安徽省
             // - - - ", which splits into six parts that trim to "", "", 安徽省, "", "", "". No field
             // value may contain "-", or the positions would shift.
             SetMgr.PutString("policy", m_szRegion + " -" + m_szDepartment + " -" + m_szProvince + " -" + m_szCity + " -" + m_szDistrict + " -" + m_szPlace + " ");
        }
        /**
         * 重写onPullListener()方法，当拉动刷新和加载更多时都会回调到该监听器中
         */
        m_listviewNews.setOnPullListener(new PullRefreshListView.OnPullListener() {
            // Pull-down restarts from the first page in the current mode; on the recommend path
            // this also resets every filter to the default.
            @Override
            public void onRefresh() {
                /**是否推荐*/
                if (m_isRecommend==true)
                    setRefreshRecommend();
                else
                    setRefresh();
            }
            // Load-more keeps m_nStartRow where the last success left it, so the next page follows
            // the rows already shown; after two full pages of 10 it asks from row 20.
            @Override
            public void onLoad() {
                m_bIsRefresh = false;
                /**是否推荐*/
                if (m_isRecommend==true)
                    FetchNewsRecommend();
                else
                    FetchTypeNews();
            }
        });
        /**
         * @param parent   发生点击动作的AdapterView
         * @param view     在AdapterView中被点击的视图（它是由adapter提供的一个视图）
         * @param position 视图在adapter中的位置
         * @param id       被点击元素的行id
         */
        m_listviewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Posts HidePopEntity("-1") on EventBus before leaving the screen, and position
                // indexes m_policyList directly.
                EventBus.getDefault().post(new HidePopEntity("-1"));
                ImsNews imsNews = m_policyList.get(position);

                // The detail screen gets the news id, the current place, department, province and
                // city, and the item's collection flag; onActivityResult handles its result under
                // request code 0.
                Intent intent = new Intent(getActivity(), PolicyDetailActivity.class);
                intent.putExtra("newsid", imsNews.m_szNewsID);
                intent.putExtra("type", "政策快讯");
                intent.putExtra("place", m_szPlace);
                intent.putExtra("department", m_szDepartment);
                intent.putExtra("province", m_szProvince);
                intent.putExtra("city", m_szCity);
                intent.putExtra("isCollection", imsNews.m_ulIsCollection);
                startActivityForResult(intent, 0);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        /**
         * 点击显示推荐
         */
        m_layoutRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location is requested only when both the province and the city from the last fix
                // are empty. If either is known, the recommended list refreshes at once; otherwise
                // MyLocationListenner refreshes it when a result, or null, arrives. A client that
                // is already started gets a new request instead of a second start.
                if (StringUtils.isEmpty(MyApplication.m_szLocationProvince) && StringUtils.isEmpty(MyApplication.m_szLocationCity)){
                    //启动定位
                    if (((MyApplication) getActivity().getApplication()).isStartedLocationClient()){
                        ((MyApplication) getActivity().getApplication()).requestLocationClient(new MyLocationListenner());
                    }else {
                        ((MyApplication) getActivity().getApplication()).startLocationClient(new MyLocationListenner());
                    }
                }else {
                    setRefreshRecommend();
                }
            }
        });
        /**
         * 点击显示地区
         */
        m_layoutArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every click with the key "policy". The overridden
                // SelectType applies the chosen area to the fields, the label and the saved
                // string, then calls the base method.
                m_popupWindowArea = new PopupWindowArea(getActivity(), v, v.getWidth(), null, "policy", true) {
                    /**
                     * 选择类型选择政策类型后要做的操作
                     */
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szPlace = szPlace;
                        m_szProvince = szProvince;
                        m_szCity = szCity;
                        m_szDistrict = szDistrinct;
                        // 全部 at a level clears that level and every level below it; for example,
                        // province 安徽省 with city 全部 leaves city and district empty, and the label
                        // shows 安徽省.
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
                        // The label ends up showing the deepest non-empty level, because each
                        // later check overwrites the text set by the one before.
                        if (!StringUtils.isEmpty(m_szProvince) && !"全部".equals(m_szProvince)){
                            m_textArea.setText(m_szProvince);
                        }
                        if (!StringUtils.isEmpty(m_szCity) && !"全部".equals(m_szCity)){
                            m_textArea.setText(m_szCity);
                        }
                        if (!StringUtils.isEmpty(m_szDistrict) && !"全部".equals(m_szDistrict)){
                            m_textArea.setText(m_szDistrict);
                        }
                        // With no named place, a department found in this list is cleared and its
                        // label reset, while any other department is kept; choosing a named place
                        // always clears the department.
                        if (StringUtils.isEmpty(m_szPlace)) {
                            String[] arr  = {"国务院", "发改委", "科技部", "工信部", "财政部", "农业部", "商务部"};

                            for (int i = 0; i < arr.length; i++) {
                                if (arr[i].equals(m_szDepartment)){
                                    m_szDepartment = "";
                                    m_textSystem.setText("系统");
                                    break;
                                }
                            }
                        }else {
                            m_textArea.setText(m_szPlace);
                            m_szDepartment = "";
                            m_textSystem.setText("系统");
                        }
                         // Saving before setRefresh lets getLoacal restore this choice; setRefresh
                         // switches to the full feed, so picking an area leaves recommended mode.
                         SetMgr.PutString("policy",m_szRegion + " -" + m_szDepartment + " -" + m_szProvince + " -" + m_szCity + " -" + m_szDistrict + " -" + m_szPlace + " ");
                        setRefresh();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                m_popupWindowArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                m_popupWindowArea.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                /**
                 * 获取布局的高度
                 */
                int yoff = m_layoutArea.getHeight();
                // Only on API level 24 exactly, the popup is placed at absolute screen coordinates
                // instead of with showAsDropDown: x is 0 and y is the container's top plus its
                // height plus 1, so a container at y 300 with height 40 puts the popup at 341.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutArea.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    //7.0系统弹出到下方1像素
                    m_popupWindowArea.showAtLocation(m_layoutArea, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    m_popupWindowArea.showAsDropDown(m_layoutArea, 0, 1);
                }
            }
        });
        /**
         * 点击显示领域
         */
        m_layoutPalace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current field is passed in, and the chosen field arrives in the szPlace
                // argument, not in szType.
                m_popupWindowPalace = new PopupWindowRegion(getActivity(), v, v.getWidth(), null, m_szRegion) {
                    /**
                     * 选择类型选择政策类型后要做的操作
                     */
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szRegion = szPlace;
                        m_textPalace.setText(m_szRegion);
                        // 全部 means no field filter: the value becomes empty and the label returns
                        // to 领域.
                        if  ("全部".equals(m_szRegion)){
                            m_szRegion = "";
                            m_textPalace.setText("领域");
                        }
                        SetMgr.PutString("policy", m_szRegion + " -" + m_szDepartment + " -" + m_szProvince + " -" + m_szCity + " -" + m_szDistrict + " -" + m_szPlace + " ");
                        setRefresh();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                m_popupWindowPalace.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                m_popupWindowPalace.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                /**
                 * 获取布局的高度
                 */
                int yoff = m_layoutPalace.getHeight();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutPalace.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    //7.0系统弹出到下方1像素
                    m_popupWindowPalace.showAtLocation(m_layoutPalace, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    m_popupWindowPalace.showAsDropDown(m_layoutPalace, 0, 1);
                }
            }
        });
        /**
         * 点击显示系统
         */
        m_layoutSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 当前显示的地区
                 */
                String szPlace = m_textArea.getText().toString().trim();
                // The popup receives the current department and the area label text as displayed,
                // which may be a default word such as 地域, not the stored province or place fields.
                m_popupWindowSystem = new PopupWindowSystem(getActivity(), v, v.getWidth(), null, m_szDepartment,szPlace) {
                    /**
                     * 选择系统类型后要做的操作
                     */
                    @Override
                    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
                        m_szDepartment = szDepartment;
                        m_textSystem.setText(m_szDepartment);
                        // 全部 clears the department filter and restores the 系统 label before the
                        // choice is saved and the list refreshed.
                        if ("全部".equals(m_szDepartment)) {
                            m_szDepartment = "";
                            m_textSystem.setText("系统");
                        }
                        SetMgr.PutString("policy", m_szRegion + " -" + m_szDepartment + " -" + m_szProvince + " -" + m_szCity + " -" + m_szDistrict + " -" + m_szPlace + " ");
                        setRefresh();
                        super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
                    }
                };
                m_popupWindowSystem.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                m_popupWindowSystem.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                /**
                 * 获取布局的高度
                 */
                int yoff = m_layoutSystem.getHeight();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    int[] location = new int[2];
                    m_layoutSystem.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    //7.0系统弹出到下方1像素
                    m_popupWindowSystem.showAtLocation(m_layoutSystem, Gravity.NO_GRAVITY, 0, y + yoff + 1);
                } else {
                    m_popupWindowSystem.showAsDropDown(m_layoutSystem, 0, 1);
                }
            }
        });
    }
    /**
     * 刷新列表
     */
    private void setRefresh(){
        // Switches to the full feed: the recommend label turns grey and the mode is saved, so the
        // next loadData restores full mode through getLoacal. The list is not cleared here; with
        // m_bIsRefresh true the success callback replaces it, and an empty-result failure clears
        // it only while the fragment is visible.
        CMTool.progressDialogShow(getActivity(), "请稍候...", false);
        m_textRecommend.setTextColor(getResources().getColor(R.color.tvc6));
        m_isRecommend=false;
        SetMgr.PutBoolean("policyIsRecommed", m_isRecommend);
        m_nStartRow = 0;
        m_bIsRefresh = true;
        FetchTypeNews();
    }
    /**
     * 刷新推荐列表
     */
    private void setRefreshRecommend(){
        // Unlike setRefresh, this calls clearAll, which resets every filter and overwrites the
        // saved string, so choices made in full mode are lost when returning to recommended mode.
        CMTool.progressDialogShow(getActivity(), "请稍候...", false);
        m_textRecommend.setTextColor(getResources().getColor(R.color.red));
        m_isRecommend=true;
        SetMgr.PutBoolean("policyIsRecommed", m_isRecommend);
        clearAll();
        m_nStartRow = 0;
        m_bIsRefresh = true;
        FetchNewsRecommend();
    }

    /**
     * 从其他activity返回，接受返回值
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result leaves every item unchanged, and a news id of 0, the default when the
        // extra is missing, is skipped.
        if (data != null) {
            boolean isCollection = data.getBooleanExtra("isCollection", false);
            long ulNewsid = data.getLongExtra("newsid", 0);
            if (ulNewsid>0){
                // Each item's string id is parsed with Long.valueOf and compared by value with the
                // returned id; only the first match is set to 1 or 0 and the list redrawn.
                for (ImsNews imsNews : m_policyList){
                    if (Long.valueOf(imsNews.m_szNewsID)==ulNewsid){
                        imsNews.m_ulIsCollection=isCollection==true?1:0;
                        m_adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }
    /**
     * 获取政策快讯列表
     */
    private void FetchTypeNews(){
        Call<Object> callFetchTypePlicy;
        // A search key overrides every filter, so place, area, department and field are all sent
        // empty.
        if (!StringUtils.isEmpty(m_szKey)){
            callFetchTypePlicy = UtilHttpRequest.getINewsResource().FetchTypePlicy("政策快讯","1","", "", "", "",m_nStartRow,m_nRowCount,m_szKey,"","");
        }else if (m_szPlace.equals("中央") || m_szDepartment.equals("国务院")){
            // When the department is 国务院 the place sent is forced to 中央 whatever area is chosen.
            callFetchTypePlicy = UtilHttpRequest.getINewsResource().FetchTypePlicy("政策快讯","1","国务院".equals(m_szDepartment) ? "中央" : m_szPlace, m_szProvince, m_szCity, m_szDistrict,m_nStartRow,m_nRowCount,m_szKey,m_szDepartment,m_szRegion);
        }else {
            // Arguments in order: category 政策快讯, "1", place (forced to 中央 when the department is
            // 国务院), province, city, district, start row, page size, key, department and field.
            callFetchTypePlicy = UtilHttpRequest.getINewsResource().FetchTypePlicy("政策快讯","1","国务院".equals(m_szDepartment) ? "中央" : m_szPlace, m_szProvince, m_szCity, m_szDistrict,m_nStartRow,m_nRowCount,m_szKey,m_szDepartment,m_szRegion);
        }

        // PolicyViewModel runs the call and reports either a list of ImsNews or a failure message;
        // both paths dismiss the progress dialog and end the pull states through
        // onRefreshComplete.
        PolicyViewModel.FetchTypeNews((BaseActivity) getActivity(), callFetchTypePlicy, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list) {
                CMTool.progressDialogDismiss();
                if (m_bIsRefresh)
                    m_policyList.clear();
                // In search results, every occurrence of the key in each title is replaced with
                // CMTool.SetRedText(key), and the changed title is stored in the item itself.
                if (!StringUtils.isEmpty(m_szKey)){
                    for (int i = 0; i < list.size(); i++) {
                        ((ImsNews)list.get(i)).m_szTitle = ((ImsNews)list.get(i)).m_szTitle.replace(m_szKey, CMTool.SetRedText(m_szKey));
                    }
                }
                m_policyList.addAll(list);
                // The offset advances by the rows received: from 0 to 10 after a full page, then
                // to 14 after a page of 4.
                m_nStartRow = m_nStartRow + list.size();
                m_adapter.notifyDataSetChanged();
                onRefreshComplete();
                updateSuccessView();
                /**
                 * 不足一页时显示没有更多了
                 */
                if (list.size() >= m_nRowCount){
                    m_listviewNews.setHasMoreData(true);
                }else {
                    m_listviewNews.setHasMoreData(false);
                }
                updateSuccessView();

            }
            @Override
            public void onFailure(String message) {
                CMTool.progressDialogDismiss();
                updateSuccessView();
                onRefreshComplete();
                // Only the empty-result code clears rows, and only for a first-page request while
                // the fragment is visible; an empty load-more keeps the rows already shown, and
                // other failures leave the list as it was.
                if (message!=null && message.equals(String.valueOf(Cmd.HttpResultEmpty))){
                    if (m_isVisible && m_bIsRefresh ){
                        m_policyList.clear();
                        m_adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    /**
     * 获取推荐的政策快讯列表
     */
    protected void FetchNewsRecommend(){
        // The recommended feed never sends place, department or field; without a search key it
        // filters only by province, city and district, which clearAll has just set to the default
        // province.
        Call<Object> callFetchTypePlicy;
        if (!StringUtils.isEmpty(m_szKey)){
            callFetchTypePlicy = UtilHttpRequest.getINewsResource().FetchTypePlicy("政策快讯","1","", "", "", "",m_nStartRow,m_nRowCount,m_szKey,"","");
        }else {
            callFetchTypePlicy = UtilHttpRequest.getINewsResource().FetchTypePlicy("政策快讯","1","", m_szProvince, m_szCity, m_szDistrict,m_nStartRow,m_nRowCount,m_szKey,"","");
        }

        // Same paging, highlighting and empty-result handling as in FetchTypeNews, applied to the
        // recommended results.
        PolicyViewModel.FetchTypeNews((BaseActivity) getActivity(), callFetchTypePlicy, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list) {
                CMTool.progressDialogDismiss();
                if (m_bIsRefresh)
                    m_policyList.clear();
                if (!StringUtils.isEmpty(m_szKey)){
                    for (int i = 0; i < list.size(); i++) {
                        ((ImsNews)list.get(i)).m_szTitle = ((ImsNews)list.get(i)).m_szTitle.replace(m_szKey, CMTool.SetRedText(m_szKey));
                    }
                }
                m_policyList.addAll(list);
                m_nStartRow = m_nStartRow + list.size();
                m_adapter.notifyDataSetChanged();
                onRefreshComplete();
                updateSuccessView();
                /**
                 * 不足一页时显示没有更多了
                 */
                if (list.size() >= m_nRowCount){
                    m_listviewNews.setHasMoreData(true);
                }else {
                    m_listviewNews.setHasMoreData(false);
                }
                updateSuccessView();
            }
            @Override
            public void onFailure(String message) {
                CMTool.progressDialogDismiss();
                updateSuccessView();
                onRefreshComplete();
                if (message!=null && message.equals(String.valueOf(Cmd.HttpResultEmpty))){
                    if (m_isVisible && m_bIsRefresh ){
                        m_policyList.clear();
                        m_adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    /**
     * 百度定位监听类
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * 收到定位结果时执行
         */
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null location still refreshes the recommended list, so a tap on recommend always
            // ends in a fetch unless the fragment is already destroyed.
            if (m_isFinished) return;
            if (bdLocation == null) {
                setRefreshRecommend();
            } else {
                String currentAddress = bdLocation.getAddrStr();
                System.out.println("currentAddress:" + currentAddress);
                System.out.println("" + bdLocation.getLatitude());  //定位结果的纬度
                System.out.println("" + bdLocation.getLongitude());  //定位结果的经度


                /**
                 * 记录经纬度到全局变量
                 */
                MyApplication.m_ulatitude = bdLocation.getLatitude();
                MyApplication.m_ulongitude = bdLocation.getLongitude();
                MyApplication.m_szLocationProvince = bdLocation.getProvince();
                MyApplication.m_szLocationCity = bdLocation.getCity();
                MyApplication.m_szLocationDistrict = bdLocation.getDistrict();
                MyApplication.m_szLocationStreet = bdLocation.getStreet();

                setRefreshRecommend();
            }
        }
    }

    /***
     * 从库里获取选择地区
     */
    private void getLoacal(){

        // When nothing is saved, the field defaults, including the default province, and the
        // current labels stay as they are.
        String szSaved = SetMgr.GetString("policy", "");
        if (szSaved == null || szSaved.equals("")) {
            return;
        }
        // Fields are read by position from the six-part string written with " -" separators, and
        // trimming removes the surrounding spaces; for example, " -发改委 -安徽省 - - - " gives
        // department 发改委 and province 安徽省, with the rest empty.
        String arraySaved[] = szSaved.split("-");

        m_szRegion = arraySaved[0].trim();
        m_szDepartment = arraySaved[1].trim();
        m_szProvince = arraySaved[2].trim();
        m_szCity = arraySaved[3].trim();
        m_szDistrict = arraySaved[4].trim();
        m_szPlace = arraySaved[5].trim();

        String szPlace = m_szPlace.equals("") ? "" : "-" + m_szPlace;
        String szDepartment = m_szDepartment.equals("") ? "" : "-" + m_szDepartment;
        String szProvice = m_szProvince.equals("") ? "" : "-" + m_szProvince;
        String szCity = m_szCity.equals("") ? "" : "-" + m_szCity;
        String szDistrict = m_szDistrict.equals("") ? "" : "-" + m_szDistrict;

        String szData = m_szRegion + szDepartment + szProvice + szCity + szDistrict + szPlace;
        // Empty field or department values leave their labels as they were instead of resetting
        // them to 领域 or 系统.
        if (!StringUtils.isEmpty(m_szRegion)){
            m_textPalace.setText(m_szRegion);
        }
        if (!StringUtils.isEmpty(m_szDepartment)){
            m_textSystem.setText(m_szDepartment);
        }
        if (!StringUtils.isEmpty(m_szProvince)){
            m_textArea.setText(m_szProvince);
        }
        if (!StringUtils.isEmpty(m_szCity)){
            m_textArea.setText(m_szCity);
        }
        if (!StringUtils.isEmpty(m_szDistrict)){
            m_textArea.setText(m_szDistrict);
        }
        // As the area popup shows them: a place (中央) over the levels, 地域 for 全部
        if (!StringUtils.isEmpty(m_szPlace)){
            m_textArea.setText(m_szPlace);
        } else if (StringUtils.isEmpty(m_szProvince)){
            m_textArea.setText("地域");
        }
    }
    /***
     * 清除存储
     */
    private void clearAll(){

        // Restores the defaults (no field, department, city, district or place, province 安徽省) and
        // saves that state, so a later getLoacal reads the same values.
        m_szRegion = "";
        m_szDepartment = "";
        m_szProvince = "安徽省";
        m_szCity = "";
        m_szDistrict = "";

        m_szPlace = "";
        m_textPalace.setText("领域");
        m_textSystem.setText("系统");
        m_textArea.setText("安徽省");

        SetMgr.PutString("policy", m_szRegion + " -" + m_szDepartment + " -" + m_szProvince + " -" + m_szCity + " -" + m_szDistrict + " -" + m_szPlace + " ");
    }

    /**
     * 判断Fragment是否可见的回调方法
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // m_isVisible is read only by the empty-result branches of the two fetch callbacks.
        if (isVisibleToUser) {
            /**
             * Fragment可见
             */
            m_isVisible = true;
        } else {
            /**
             * Fragment不可见
             */
            m_isVisible = false;
        }
    }

    /***
     * 完成刷新方法
     */
    private void onRefreshComplete() {
        /**
         * 停止刷新状态
         */
        m_listviewNews.setRefreshing(false);
        /**
         * 完成刷新
         */
        m_listviewNews.onRefreshComplete();
        /**
         * 完成加载更多
         */
        m_listviewNews.onLoadComplete();
    }
    @Override
    public void onDestroy() {
        // The flag is raised before the base class tears down, so a location request that
        // completes afterwards does not call setRefreshRecommend on destroyed views.
        m_isFinished = true;
        super.onDestroy();
    }
}
