/*
 * Searches for groups to join and lists the results with paging, 15 rows per page. Each search or
 * ranking response arrives as a list of CmdPackets, and each packet goes through
 * OnC2SReceivedPacket. That method drops the packet if the group is already listed or known to the
 * local group manager, and otherwise adds it to m_dataResult. m_nStartRow is shared state:
 * refreshes and new searches reset it to 0, which makes the next success clear the list, and each
 * search page then advances it. Tapping a row opens the group's details, and its add button opens
 * AddFriendInfoActivity with type "group".
 */
package cn.evvomex.activity.contacts.add;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;
import cn.evvomex.viewModel.ContactsViewModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class AddGroupActivity extends BaseActivity {
    private List<ImsGroupInfo> m_dataResult;
    private MyApplication m_app;
    private SearchResultAdapter m_adapter;
    private PullRefreshListView m_list;
    private EditText m_editSearch;
    /**
     * m_szKey comes from the launching intent and then from the search box on each search, and
     * refreshes and paging reuse it.
     */
    private String m_szKey = "";
    /**
     * Offset of the next page to request. It advances by the number of packets each search page
     * returns.
     */
    private int m_nStartRow = 0;
    /**
     * Page size. A page shorter than this ends paging.
     */
    private int m_nRowCount = 15;
    /**
     * m_bIsRank records whether the last packet came from a rank fetch (true) or a search (false).
     */
    private boolean m_bIsRank;

    @Override
    public int getMainLayout() {
        return R.layout.activity_add_group;
    }

    @Override
    protected void initVariables() {
        m_dataResult = new ArrayList<>();
        m_app = (MyApplication) getApplication();
        m_adapter = new SearchResultAdapter();
        // The key can be null when the launcher gives none; loadData's first search sends it
        // unchanged.
        m_szKey = getIntent().getStringExtra("key");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("添加群");
        m_list = (PullRefreshListView) findViewById(R.id.list_result);
        m_editSearch = (EditText) findViewById(R.id.edit_search);

        m_list.setAdapter(m_adapter);
        m_editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty box loads the group ranking instead of a search; either way the list
                // restarts from row 0.
                m_szKey = m_editSearch.getText().toString();
                if (m_editSearch.getText().toString().equals("")){
                    m_nStartRow = 0;
                    onFetchGroupRank();
                }else{
                    refrech();
                }
                return true;
            }
        });
        // Pull-down restarts from row 0 and replaces the list. Pull-up asks for the page at
        // m_nStartRow and appends it.
        m_list.setOnPullListener(new PullRefreshListView.OnPullListener() {
            @Override
            public void onRefresh() {
                refrech();
            }

            @Override
            public void onLoad() {
                SearchGroup();
            }
        });
        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AddGroupActivity.this, SearchGroupInfosActivity.class);
                Bundle bundle = new Bundle();
                // The row's ImsGroupInfo is passed under the extra key that the detail and request
                // screens read.
                bundle.putParcelable("cn.evvomex.ImsGroupInfo", (ImsGroupInfo) m_adapter.getItem(position));
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * Resetting the offset first makes SearchGroup's success handler clear the old rows before
     * adding new ones.
     */
    private void refrech() {
        m_nStartRow = 0;
        SearchGroup();
    }

    @Override
    protected void loadData() {
        SearchGroup();
    }

    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        String szXns = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        // Packets with any other namespace or command are ignored.
        if (szXns.equals("XNS_GROUP")) {
            if (szCmd.equals("SEARCH_GROUP")) {
                m_bIsRank = false;
                OnFetchSearchResult(InCmdPacket);
            }else if (szCmd.equals("FETCH_GROUP_RANK")){
                m_bIsRank = true;
                OnFetchSearchResult(InCmdPacket);
            }
        }
    }

    private void OnFetchSearchResult(CmdPacket inCmdPacket) {
        ImsGroupInfo groupInfo;

        if (!inCmdPacket.GetAttrib("ret").equals("empty")) {
            groupInfo = new ImsGroupInfo();
            m_app.m_GroupMgrImpl.PopCmdPacketToImsGroupInfo(inCmdPacket, groupInfo);
            // Skip groups already listed; only groups the user has not joined are added
            for (ImsGroupInfo imsGroupInfo : m_dataResult) {
                if (imsGroupInfo.m_ulGroupID == groupInfo.m_ulGroupID) {
                    // Returning early also skips the notify below; the caller notifies after its
                    // loop anyway.
                    return;
                }
            }
            if (m_app.m_GroupMgrImpl.GetGroupInfo(groupInfo.m_ulGroupID) == null){
                m_dataResult.add(groupInfo);
            }
            m_adapter.notifyDataSetChanged();
        }
    }

    private void SearchGroup(){
        // Each page sends the current key, offset and page size, plus the local user id.
        Call<Object> call = UtilHttpRequest.getIContactsResource().SearchGroup(m_szKey,m_nStartRow,m_nRowCount,m_app.GetLocalUserID());
        ContactsViewModel.SearchGroup(AddGroupActivity.this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List response) {
                // An offset of 0 marks a fresh search, so old rows are cleared; any later page is
                // appended.
                if (m_nStartRow == 0){
                    m_dataResult.clear();
                }
                for (int i = 0;i < response.size();i++){
                    OnC2SReceivedPacket((CmdPacket) response.get(i));
                }
                // The offset counts packets received, not rows kept. If 15 packets come back and 3
                // are filtered out, the list grows by 12 but the next request starts at row 15.
                m_nStartRow = m_nStartRow + response.size();
                m_adapter.notifyDataSetChanged();
                // A full page of 15 allows another pull-up load; a page of 9 tells the list there
                // is no more.
                if (response.size() < m_nRowCount){
                    m_list.setHasMoreData(false);
                }else{
                    m_list.setHasMoreData(true);
                }
                updateSuccessView();
                m_list.onComplete();
            }

            @Override
            public void onFailure(String msg) {
                // Even on failure, the content view is shown and the pull indicator is stopped, so
                // the list does not stay in its loading state.
                updateSuccessView();
                m_list.onComplete();
            }
        });
    }

    private void onFetchGroupRank(){
        // The ranking is one page from row 0: it never advances m_nStartRow, and it ends the
        // paging of an earlier search.
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchGroupRank(m_nStartRow,m_nRowCount);
        ContactsViewModel.SearchGroup(AddGroupActivity.this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List response) {
                // The only caller sets m_nStartRow to 0 first, so the ranking always replaces the
                // current rows.
                if (m_nStartRow == 0){
                    m_dataResult.clear();
                }
                for (int i = 0;i < response.size();i++){
                    OnC2SReceivedPacket((CmdPacket) response.get(i));
                }
                m_adapter.notifyDataSetChanged();
                m_list.setHasMoreData(false);
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    /**
     * The adapter reads m_dataResult directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class SearchResultAdapter extends BaseAdapter {

        public SearchResultAdapter() {

        }

        public int getCount() {
            return m_dataResult.size();
        }

        public Object getItem(int position) {
            return m_dataResult.get(position);
        }

        public long getItemId(int position) {
            // The group id doubles as the stable row id.
            return m_dataResult.get(position).m_ulGroupID;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // The holder caches the row's child views, so recycled rows skip the findViewById
            // calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.searchgroup_list_item, null);
                holder = new ViewHolder();
                holder.m_textGroupName = (TextView) convertView.findViewById(R.id.text_groupname);
                holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
                holder.m_btnAddGroup = (TextView) convertView.findViewById(R.id.button_add_group);
                holder.m_imageIcon = (ImageView) convertView.findViewById(R.id.image_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ImsGroupInfo groupInfo = m_dataResult.get(position);
            String szGroupName = m_dataResult.get(position).m_szGroupName;
            if (!StringUtils.isEmpty(m_szKey)) {
                // Every literal, case-sensitive occurrence of the key is replaced with the markup
                // from CMTool.SetRedText, and Html.fromHtml renders it. For key "ab", the name
                // "abcab" has both "ab" parts marked.
                szGroupName = szGroupName.replace(m_szKey, CMTool.SetRedText(m_szKey));
            }
            holder.m_textGroupName.setText(Html.fromHtml(szGroupName));
            holder.m_textType.setText(CMTool.getGroupType(groupInfo.m_ulGroupType));
            holder.m_btnAddGroup.setText("添加");
            if (!StringUtils.isEmpty(groupInfo.m_szGroupImage)) {
                // The image URL is built the same way as in AddFriendInfoActivity, from the group
                // id, the image value and the header index.
                String imageUrl = Cmd.HttpUrl + "v1/image/groupheadericon/" + groupInfo.m_ulGroupID +
                        "?time=" + groupInfo.m_szGroupImage + "&header=" + groupInfo.m_ulGroupHeader;
                ImageLoaderUtil.setGroupHeader(holder.m_imageIcon,groupInfo.m_ulGroupHeader, imageUrl);
            } else {
                ImageLoaderUtil.setGroupHeader(holder.m_imageIcon,groupInfo.m_ulGroupHeader);
            }
            // The listener is set again on every bind, so a recycled row opens the request for the
            // group it shows now.
            holder.m_btnAddGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AddGroupActivity.this, AddFriendInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("cn.evvomex.ImsGroupInfo",groupInfo);
                    // "group" is not "user", so AddFriendInfoActivity takes its join-group path.
                    intent.putExtra("type","group");
            intent.putExtras(bundle);
            jumpActivity(intent);
                }
            });
            return convertView;
        }

        private final class ViewHolder {
            public TextView m_btnAddGroup;
            public TextView m_textGroupName;
            public TextView m_textType;
            public ImageView m_imageIcon;
        }
    }

}
