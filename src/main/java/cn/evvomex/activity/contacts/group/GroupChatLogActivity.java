/*
 * Shows the stored chat history of one group, chosen by the "groupid" intent extra, as a paged
 * list with keyword search, voice playback and actions on each message. Startup shows a page read
 * from the local database, then asks the server for the first page through FetchHistoryWord. A
 * non-empty server page replaces the list, and the first page also rewrites the local copy. The
 * activity listens for pushed packets: live messages are appended, history packets are prepended,
 * and deleting the group or removing the local user closes the screen.
 */
package cn.evvomex.activity.contacts.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.BigImageViewActivity;
import cn.evvomex.activity.contacts.redbag.RedbagDetailListActivity;
import cn.evvomex.activity.toDo.SelectMemberActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsGroupMemberItem;
import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.model.ImsMessageItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.ActionSheetDialog;
import cn.evvomex.viewModel.ContactsViewModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class GroupChatLogActivity extends BaseActivity implements IPacketNotify {
    private static final int RESULT_LOAD_IMAGE = 0x1234;
    /**
     * Shared strip of square icons, decoded in initVariables and possibly widened by ResizeImage.
     * For source n, m_imgGetter crops the square whose side equals the strip height, starting at x
     * = n times that height. It is static, so each new instance of this activity replaces it.
     */
    private static Bitmap m_bitmap;
    private MyApplication m_application;
    private ImsUserInfo m_localUserInfo;
    private ImsGroupInfo m_grouInfo;
    private ListView m_listViewChat;
    private LinearLayout m_layoutDivider;//分割线图片，隐藏
    /**
     * Second divider in the long-press popup; it is hidden together with the forward item for
     * pictures, img tags and voice.
     */
    private LinearLayout m_layoutDividerTwo;
    /**
     * Search box. Its action key starts a keyword search, or reloads the plain history when the
     * box is empty.
     */
    private EditText m_editSearch;
    /**
     * 气泡窗口
     */
    private PopupWindow m_PopupWindow;

    private MyChatAdapter m_adapter;
    /**
     * Entries in display order. History is inserted at index 0 and live messages at the end. A
     * message with pictures becomes several entries, so the size can exceed the number of server
     * rows.
     */
    private List<ImsGroupMessage> m_listMessage;
    /**
     * 复制
     */
    private TextView m_textCopy;
    private TextView m_textFoward;
    private TextView m_textDelete;
    private TextView m_popTextView;//点击的文本
    /**
     * Adapter position of the row whose popup is open. Forward and delete read m_listMessage at
     * this index.
     */
    private int m_nItem;
    /**
     * Group id from the intent, 0 when the extra is missing. Most packet handlers compare incoming
     * group ids against it.
     */
    private long m_ulGroupID;
    private ImsGroupMemberItem m_memberItem;
    private ImageView m_imgForword;
    private ImageView m_imgBack;
    /**
     * Number of database rows FetchChatLog read at startup, counted before any splitting.
     */
    private int m_nLocalHistoryCount;
    /**
     * Server row offset of the page on screen. FetchHistoryWord and SearchWordFromHistory add
     * their step before the request and subtract it again on failure. Deleting one message lowers
     * it by one.
     */
    private int m_nStartRow;
    /**
     * Page size for both the server request and the database read. It is set to 10, matching the
     * steps of 10 and the thresholds of 10 in the paging handlers.
     */
    private int m_nRowCount;
    /**
     * Set to the list size after each page, or to the count attribute of the end-of-history
     * packet, where it decides the scroll position.
     */
    private long m_ulMessageTotal;
    private String m_strWord;
    /**
     * Tells the paging arrows whether to repeat the keyword search in m_strWord instead of paging
     * the plain history.
     */
    private boolean m_isSearchMessage;
    /**
     * Set after clear-all or a single delete, so that onBtnCancel returns result code 30.
     */
    private boolean m_bClearAllData;
    /**
     * One player shared by every voice row. It is created on first playback and polled by the
     * animation thread started in palyVoice.
     */
    private MediaPlayer m_mediaPlayer;

    @Override
    public void onBtnCancel() {
        // Result 30 is reported only when this screen removed history; otherwise no result is set
        // here.
        if (m_bClearAllData) {
            setResult(30);
        }
        super.onBtnCancel();
    }

    @Override
    public void action_Right1(View v) {
        // Asks for confirmation, then clears the history in three places: the on-screen list, the
        // server and the local database. The server reply is ignored, so the local copies are
        // emptied even when the request fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("清空聊天记录");
        builder.setMessage("清空该群的所有聊天记录？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                m_listMessage.clear();
                m_adapter.notifyDataSetChanged();
                Call<Object> call = UtilHttpRequest.getIContactsResource().DeleteGroupWord(m_application.GetLocalUserID(), m_ulGroupID);
                ContactsViewModel.DeleteUserWordByWordId(GroupChatLogActivity.this, call, new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> type) {

                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
                DBMgr.ClearGroupMsg(m_application.GetLocalUserID(), m_ulGroupID);
                m_bClearAllData = true;
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create();
        builder.show();
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public int getMainLayout() {
        return R.layout.dialog_update_pay_pwd;
    }

    @Override
    protected void onResume() {
        // Marks this group as the chat being shown only when the group info loaded; onPause clears
        // the mark in every case.
        if (m_grouInfo != null) {
            m_application.SetIsChatNow("group", m_grouInfo.m_ulGroupID);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_application.SetNotChatNow();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops playback when the screen leaves the foreground. The animation thread in palyVoice
        // then sees the player idle and restores the idle icon.
        try {
            if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
                m_mediaPlayer.stop();
                Log.i("RECORD", "PLAYER   stop");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Before leaving, zeroes the message count that the group manager keeps for this group,
        // then closes with the slide-out animation.
        ImsMessageItem imsMessageItem = m_application.m_GroupMgrImpl.GetGroupMessage(m_ulGroupID);
        if (imsMessageItem != null) {
            if (imsMessageItem.m_nMessageCount != 0) {
                imsMessageItem.m_nMessageCount = 0;
            }
        }
        // 结束Activity&从栈中移除该Activity
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        m_application.RemovePacketNotifyListener(this);
        super.onDestroy();
    }

    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        // Routes pushed packets by namespace and command. GROUP_MSG and GET_LEAVE_WORD append a
        // live message. FETCH_HISTORYWORD prepends one history row and its END packet sets the
        // scroll position. The delete, exit and group-item commands close or retitle the screen.
        // Any other namespace or command is ignored.
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        if (szXNS.equals("XNS_GROUP")) {
            if (szCmd.equals("GROUP_MSG") || szCmd.equals("GET_LEAVE_WORD")) {
                OnMessage(InCmdPacket);
            } else if (szCmd.equals("DELETE_GROUP_MEMBER")) {
                OnDeleteGroupMember(InCmdPacket);
            } else if (szCmd.equals("DELETE_GROUP")) {
                OnDeleteGroup(InCmdPacket);
            } else if (szCmd.equals("EXIT_GROUP")) {
                OnExitGroup(InCmdPacket);
            } else if (szCmd.equals("GROUP_ITEM")) {
                OnGroupItem(InCmdPacket);
            } else if (szCmd.equals("FETCH_HISTORYWORD")) {
                OnFetchHistoryWord(InCmdPacket);
            } else if (szCmd.equals("FETCH_HISTORYWORD_END")) {
                OnFetchHistoryWordEnd(InCmdPacket);

            }
        } else if (szXNS.equals("USER_CHAT_ACTIVITY")) {
            if (szCmd.equals("BMP_DOWNLOAD_FINISH")) {
                OnInnerPacket();
            }
        }
    }

    private void FinishPage() {
        // Closes with the same slide animation as back, without resetting the group's message
        // count.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void initVariables() {
        // The strip is decoded first, because ResizeImage at the end of this method may replace it
        // with a wider copy.
        m_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coin_server);
        m_application = (MyApplication) getApplication();
        m_application.AddPacketNotifyListener(this);
        m_localUserInfo = m_application.GetLocalUserInfo();

        m_ulGroupID = getIntent().getLongExtra("groupid", 0);
        m_grouInfo = m_application.GetGroupInfo(m_ulGroupID);
        m_memberItem = m_application.GetGroupMemberItem(m_ulGroupID, m_application.GetLocalUserID());
        // Paging starts at offset 0 with pages of 10 rows. Both the database read and the first
        // server request in initViews use these values.
        m_nStartRow = 0;
        m_nRowCount = 10;
        ResizeImage(m_bitmap);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTvRight1("清空");
        setShowRight1(true);
        m_editSearch = (EditText)findViewById(R.id.list_mfavorite);
        m_listViewChat = (ListView) findViewById(R.id.view41);
        m_imgForword = (ImageView) findViewById(R.id.edit_text);
        m_imgBack = (ImageView) findViewById(R.id.im_line2);
        // If any of these is null, m_listMessage, m_adapter and the popup are never created, so the
        // screen takes no packets, no clearing, no search and no paging.
        if (m_grouInfo == null || m_localUserInfo == null || m_memberItem == null) {
            toast("获取群信息失败");
            m_application.RemovePacketNotifyListener(this);
            setShowRight1(false);
            return;
        } else {
            m_listMessage = new ArrayList<ImsGroupMessage>();
            m_adapter = new MyChatAdapter();
            m_listViewChat.setAdapter(m_adapter);
            // The database page shows first. The server page requested next replaces it when
            // non-empty; an empty server page leaves it in place.
            m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
            FetchHistoryWord(0);
            // Offset 0 has no previous page, so the back arrow starts hidden.
            m_imgBack.setVisibility(View.INVISIBLE);
            setTitle("聊天记录");
            m_listViewChat.setSelected(true);
            // Builds the long-press popup. It must exist before any row can be long-pressed.
            getPopupWindowsInstance();
        }

        /**
         * 监听Enter键
         */
        m_editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty keyword leaves search mode and reloads offset 0 of the plain history. A
                // non-empty keyword restarts the search from offset 0. Returning true consumes the
                // editor action.
                m_strWord = m_editSearch.getText().toString();
                if (m_strWord.equals("")) {
                    m_nStartRow = 0;
                    FetchHistoryWord(0);
                    toast("请输入要搜索内容！");
                    m_isSearchMessage = false;
                } else {
                    m_nStartRow = 0;
                    m_isSearchMessage = true;
                    SearchWordFromHistory(m_strWord, 0);
                }
                return true;
            }
        });
        /**
         * ImageView next实现翻页
         */
        m_imgForword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages forward by 10 rows only when the list holds at least 10 entries; otherwise
                // the arrow is hidden. Pictures count as separate entries, so a page with fewer
                // than 10 server rows can still pass this check.
                final int nCount = 10;
                m_ulMessageTotal = m_listMessage.size();
                if (m_ulMessageTotal >= 10) {
                    m_imgForword.setVisibility(View.VISIBLE);
                    if (m_isSearchMessage == false) {
                        FetchHistoryWord(nCount);
                    } else {
                        SearchWordFromHistory(m_strWord, nCount);
                    }
                } else {
                    m_imgForword.setVisibility(View.INVISIBLE);
                }
            }
        });
        /**
         * ImageView previous实现翻页
         */
        m_imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages back by 10 rows only when the offset is at least 10, so this button cannot
                // take it below 0. At a smaller offset the arrow is hidden.
                final int nCount = -10;
                if (m_nStartRow >= 10) {
                    m_imgBack.setVisibility(View.VISIBLE);
                    if (m_isSearchMessage == false) {
                        FetchHistoryWord(nCount);
                    } else {
                        SearchWordFromHistory(m_strWord, nCount);
                    }
                } else {
                    m_imgBack.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        updateSuccessView();
    }

    private void OnDeleteGroup(CmdPacket inCmdPacket) {
        // Closes the screen only when the deleted group is this one.
        long groupid = inCmdPacket.GetAttribUL("groupid");
        if (groupid == m_ulGroupID) {
            FinishPage();
        }
    }

    private void OnDeleteGroupMember(CmdPacket inCmdPacket) {
        // Closes only when the removed member is the local user and the group is this one; the
        // removal of other members is ignored.
        long ulGroupID = inCmdPacket.GetAttribUL("groupid");
        long ulMemberID = inCmdPacket.GetAttribUL("memberid");
        if (m_ulGroupID == ulGroupID && m_application.GetLocalUserID() == ulMemberID) {
            FinishPage();
        }
    }

    private void OnExitGroup(CmdPacket inCmdPacket) {
        // The packet sender is taken as the member who left, so the screen closes only when the
        // local user left this group.
        long ulMemberID = inCmdPacket.GetFromUID();
        long ulGroupID = inCmdPacket.GetAttribUL("groupid");
        if (m_ulGroupID == ulGroupID && m_application.GetLocalUserID() == ulMemberID) {
            FinishPage();
        }
    }

    private void OnFetchHistoryWord(CmdPacket inCmdPacket) {
        // Converts one history packet into a message and inserts it at the top. A message carrying
        // pictures is split into text and picture entries first. Each packet refreshes the list;
        // the final scroll waits for FETCH_HISTORYWORD_END.
        ImsGroupMessage message = new ImsGroupMessage();
        m_application.m_GroupMgrImpl.PopCmdPakcetToImsGroupMessage(inCmdPacket, message);
        if (message.m_ulBmpCount > 0) {
            m_listMessage.addAll(0, ProcessBmpMessage(message));
        } else {
            m_listMessage.add(0, message);
        }
        if (message.m_szMessage.equals("/:<bo")) {
            message.m_szMessage = CMTool.EmotionReplace(message.m_szMessage);
        }
        m_adapter.notifyDataSetChanged();
    }

    private void OnFetchHistoryWordEnd(CmdPacket inCmdPacket) {
        // Positions the list after a history batch, using the total from the packet's count
        // attribute. Up to 10 entries scroll to the end. When the total equals the list size, a
        // multiple of 10 selects position 10, and any other total selects the remainder: 23 gives
        // 23 - 2*10 = 3. All other cases select position 10. An empty list is left alone.
        if (m_listMessage.size() != 0) {
            m_ulMessageTotal = inCmdPacket.GetAttribUL("count");
            m_adapter.notifyDataSetChanged();
            if (m_listMessage.size() <= 10) {
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
            } else if (m_ulMessageTotal == m_listMessage.size()) {
                if (m_ulMessageTotal % 10 == 0) {
                    m_listViewChat.setSelection(10);
                } else {
                    long nCount = m_ulMessageTotal / 10;
                    m_listViewChat.setSelection((int) (m_ulMessageTotal - nCount * 10));
                }
            } else {
                m_listViewChat.setSelection(10);
            }
        }
    }

    private void OnInnerPacket() {
        // Runs when a picture download finishes. It redraws the rows so the image appears, then
        // restores the first visible position so the list does not jump.
        int position = m_listViewChat.getFirstVisiblePosition();
        if (position >= 0) {
            m_adapter.notifyDataSetChanged();
            m_listViewChat.setSelection(position);
        }
    }

    private void OnGroupItem(CmdPacket inCmdPacket) {
        // The packet is read only for its id, so the group name comes from a fresh lookup and
        // replaces the title set in initViews.
        long ulGroupID = inCmdPacket.GetAttribUL("groupid");
        if (ulGroupID == m_ulGroupID) {
            m_grouInfo = m_application.GetGroupInfo(m_ulGroupID);
            if (m_grouInfo != null) {
                setTitle(m_grouInfo.m_szGroupName);
            }
        }
    }

    private void OnMessage(CmdPacket InCmdPacket) {
        // m_grouInfo is non-null here: initViews removes the listener registered in initVariables
        // when it reports a load failure.
        long ulGroupID = InCmdPacket.GetAttribUL("groupid");
        // Appends the group's latest message to the end, unlike history, which goes to the top. It
        // zeroes the group's message count and scrolls to the bottom. The message comes from the
        // group manager, not from the packet.
        if (ulGroupID == m_grouInfo.m_ulGroupID) {
            ImsMessageItem imsMessageItem = m_application.m_GroupMgrImpl.GetGroupMessage(ulGroupID);
            if (imsMessageItem != null) {
                imsMessageItem.m_nMessageCount = 0;
                if (imsMessageItem.m_imsGroupMessageItem.m_ulBmpCount > 0) {
                    m_listMessage.addAll(ProcessBmpMessage(imsMessageItem.m_imsGroupMessageItem));
                } else {
                    m_listMessage.add(imsMessageItem.m_imsGroupMessageItem);
                }
                m_adapter.notifyDataSetChanged();
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
            }
        }
    }
    private void SearchWordFromHistory(String strWord, final int nCount) {
        // Asks for m_nRowCount rows matching strWord at the offset m_nStartRow + nCount. Any
        // reply, empty or not, replaces the list, so an empty result leaves an empty screen and
        // removes the forward arrow. A failure also empties the list and moves the offset back.
        m_nStartRow += nCount;
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchGroupLeaveWord(m_localUserInfo.m_ulUserID, m_grouInfo.m_ulGroupID, m_nStartRow, m_nRowCount, strWord);
        ContactsViewModel.FetchGroupLeaveWordList(this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list) {
                if (list.size() > 0) {
                    m_imgForword.setVisibility(View.VISIBLE);
                    m_listMessage.clear();
                } else {
                    m_listMessage.clear();
                    m_imgForword.setVisibility(View.GONE);
                }
                // Search rows go in through addSearchMessage, which never writes to the local
                // database.
                addSearchMessage((List<CmdPacket>) list);
                m_adapter.notifyDataSetChanged();
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
                m_ulMessageTotal = m_listMessage.size();
                // Only an offset past 0 has a previous page, so only then is the back arrow shown.
                if(m_nStartRow == 0){
                    m_imgBack.setVisibility(View.INVISIBLE);
                }else{
                    m_imgBack.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onFailure(String msg) {
                m_listMessage.clear();
                m_adapter.notifyDataSetChanged();
                m_nStartRow -= nCount;
            }
        });
    }
    /**
     * Loads one page of m_nRowCount rows from the server at m_nStartRow + nCount. nCount is 0 to
     * reload, +10 for older rows and -10 for newer ones. A non-empty page replaces the on-screen
     * list, and the first page also the local database copy of this group. An empty page keeps the current
     * rows and hides the forward arrow.
     */
    private void FetchHistoryWord(final int nCount) {
        // The step is applied before the request, so the callbacks see the new offset. onFailure
        // subtracts it again; a failed +10 leaves the offset where it was.
        m_nStartRow += nCount;
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchGroupLeaveWord(m_localUserInfo.m_ulUserID, m_grouInfo.m_ulGroupID, m_nStartRow, m_nRowCount, "");
        ContactsViewModel.FetchGroupLeaveWordList(this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list) {
                if (list.size() > 0) {
                    // The local group cache is replaced only by a non-empty first page (addMessage
                    // stores the rows of offset 0), so an empty, failed or older page never loses
                    // cached history.
                    if (m_nStartRow == 0) {
                        DBMgr.ClearGroupMsg(m_localUserInfo.m_ulUserID, m_grouInfo.m_ulGroupID);
                    }
                    m_listMessage.clear();
                    m_imgForword.setVisibility(View.VISIBLE);

                } else {
                    // An empty page keeps the rows already shown; addMessage below then adds
                    // nothing.
                    m_imgForword.setVisibility(View.INVISIBLE);

                }
                addMessage((List<CmdPacket>) list);
                m_adapter.notifyDataSetChanged();
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
                // This entry count is what the forward arrow compares with 10 on its next tap.
                m_ulMessageTotal = m_listMessage.size();
                if(m_nStartRow == 0){
                    m_imgBack.setVisibility(View.INVISIBLE);
                }else{
                    m_imgBack.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String msg) {
                // Only the offset is rolled back; the list and both arrows stay as they were.
                m_nStartRow -= nCount;
            }
        });
    }
    private int FetchChatLog(int nRowCount) {
        // Reads up to nRowCount stored messages from m_nStartRow and inserts each one at index 0,
        // so the screen order is the reverse of the order returned. Picture messages are split
        // here, because the database holds them whole. The return value counts database rows, not
        // list entries.
        List<ImsGroupMessage> listMessage = DBMgr.GetGroupMsg(m_application.GetLocalUserID(), m_grouInfo.m_ulGroupID, m_nStartRow, nRowCount);
        for (ImsGroupMessage item : listMessage) {
            if (item.m_ulBmpCount <= 0) {
                m_listMessage.add(0, item);
            } else {
                m_listMessage.addAll(0, ProcessBmpMessage(item));
            }
        }
        m_adapter.notifyDataSetChanged();
        return listMessage.size();
    }
    private List<ImsGroupMessage> ProcessBmpMessage(ImsGroupMessage message) {
        // Splits one message into clones. Each non-empty segment between picture markers becomes a
        // text entry. Every segment except the last is followed by a picture entry with index i
        // and the i-th comma-separated width and height. The -1 limit keeps trailing empty
        // segments, so a trailing marker still yields a picture. Example: "hi/:<bo/:<bo" splits
        // into "hi", "", "" and gives text "hi", picture 0, picture 1.
        List<ImsGroupMessage> resList = new ArrayList<ImsGroupMessage>();
        ImsGroupMessage imsGroupMessage = null;
        String[] resString = message.m_szMessage.split("/:<bo", -1);
        String[] width = message.m_szImageWidth.split(",");
        String[] height = message.m_szImageHeight.split(",");
        for (int i = 0; i < resString.length; i++) {
            if (!resString[i].equals("")) {
                imsGroupMessage = message.clone();
                imsGroupMessage.m_szMessage = resString[i];
                imsGroupMessage.m_ulBmpCount = 0;
                imsGroupMessage.m_szUID = message.m_szUID;
                resList.add(imsGroupMessage);
            }
            if (i != resString.length - 1) {
                ImsGroupMessage picmessage = message.clone();
                picmessage.m_ulBmpCount = 1L;
                picmessage.m_szUID = message.m_szUID;
                picmessage.m_ulBmpNum = i;
                // When the width list is shorter, the picture keeps the whole size strings. If
                // those contain a comma, the parse in getView fails and the picture falls back to
                // 150dp.
                if (i < width.length) {
                    picmessage.m_szImageWidth = width[i];
                    picmessage.m_szImageHeight = height[i];
                }
                resList.add(picmessage);
            }
        }
        return resList;
    }
    private void addSearchMessage(List<CmdPacket> list) {
        // Converts each result packet to a message and inserts it at index 0, so the last packet
        // ends up at the top. Nothing is written to the database.
        for (int i = 0; i < list.size(); i++) {
            ImsGroupMessage groupMessage = new ImsGroupMessage();
            m_application.m_GroupMgrImpl.PopCmdPakcetToImsGroupMessage(list.get(i), groupMessage);
            if (groupMessage.m_ulBmpCount > 0) {
                m_listMessage.addAll(0, ProcessBmpMessage(groupMessage));
            } else {
                m_listMessage.add(0, groupMessage);
            }
        }
    }
    private void addMessage(List<CmdPacket> list) {

        for (int i = 0; i < list.size(); i++) {
            ImsGroupMessage groupMessage = new ImsGroupMessage();
            m_application.m_GroupMgrImpl.PopCmdPakcetToImsGroupMessage(list.get(i), groupMessage);
            if (m_nStartRow == 0)
                DBMgr.InsertGroupMsg(m_localUserInfo.m_ulUserID, groupMessage);
            if (groupMessage.m_ulBmpCount > 0) {
                m_listMessage.addAll(0, ProcessBmpMessage(groupMessage));
            } else {
                m_listMessage.add(0, groupMessage);
            }
        }
    }
    /**
     * Renders m_listMessage with recycled row views. For that reason getView sets again, on every
     * bind, each layout rule, margin, visibility and tag it depends on.
     */
    private class MyChatAdapter extends BaseAdapter {
        public int getCount() {
            return m_listMessage.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // Row id is the message time. Entries split from one message, and messages with the
            // same time, share an id.
            return m_listMessage.get(position).m_ulTime;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final ImsGroupMessage message = m_listMessage.get(position);
            final ImsGroupMemberItem imsMemberItem = m_application.GetGroupMemberItem(message.m_ulGroupID, message.m_ulFromUserID);
            // A new row view is built once and its children are cached in a ViewHolder. Its bubble
            // gets a ChatFormClickPram tag and the shared click listener. The tag object is
            // reused, and only its message changes on each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.dialog_person_center, null);
                holder.m_viewUserHeader = (ImageView) convertView.findViewById(R.id.iamge_top);
                holder.m_textName = (TextView) convertView.findViewById(R.id.find_service);
                holder.m_textMessage = (TextView) convertView.findViewById(R.id.rl_move_friend);
                holder.m_imageMessage = (ImageView) convertView.findViewById(R.id.view9);
                holder.m_textTime = (TextView) convertView.findViewById(R.id.scroll_list);
                holder.m_imageVoice = (ImageView) convertView.findViewById(R.id.view51);
                holder.m_layoutChatForm = (LinearLayout) convertView.findViewById(R.id.view81);
                holder.m_layoutChatFormText = (LinearLayout) convertView.findViewById(R.id.view91);
                holder.m_ProgressBar = (ProgressBar) convertView.findViewById(R.id.TextView1);
                holder.m_imageSendError = (ImageView) convertView.findViewById(R.id.rl_no_friend);
                holder.m_textRedTitle = (TextView) convertView.findViewById(R.id.item_scroll_title);
                holder.m_textRedName = (TextView) convertView.findViewById(R.id.rl_is_friend);
                holder.m_layoutRed = (LinearLayout) convertView.findViewById(R.id.rl_clear_chat);
                holder.m_layoutRedTitle = (RelativeLayout) convertView.findViewById(R.id.edit_todayload);
                holder.m_pram = new ChatFormClickPram();
                holder.m_pram.m_image = holder.m_imageVoice;
                holder.m_layoutChatForm.setTag(holder.m_pram);
                holder.m_layoutChatForm.setOnClickListener(m_chatFormClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            /**
             * 设置可点击连接 加入html超级连接
             */
            holder.m_textMessage.setLinksClickable(true);
            // A time label shows above the first row and above any row whose formatted time
            // differs from the row before. Consecutive messages with the same formatted time share
            // one label.
            String szTimeMarkCurrent = CMTool.getFormatedTime(m_listMessage.get(position).m_ulTime);
            if (position == 0) {
                holder.m_textTime.setText(szTimeMarkCurrent);
                holder.m_textTime.setVisibility(View.VISIBLE);
            } else {
                String szTimeMarkPrevious = CMTool.getFormatedTime(m_listMessage.get(position - 1).m_ulTime);
                if (szTimeMarkCurrent.equals(szTimeMarkPrevious)) {
                    holder.m_textTime.setVisibility(View.GONE);
                } else {
                    holder.m_textTime.setText(szTimeMarkCurrent);
                    holder.m_textTime.setVisibility(View.VISIBLE);
                }
            }
            holder.m_textName.setText(message.m_szFromUserName);
            RelativeLayout.LayoutParams paramOfHeader = (RelativeLayout.LayoutParams) holder.m_viewUserHeader.getLayoutParams();
            RelativeLayout.LayoutParams paramOfMessage = (RelativeLayout.LayoutParams) holder.m_layoutChatForm.getLayoutParams();
            RelativeLayout.LayoutParams paramOfRed = (RelativeLayout.LayoutParams) holder.m_layoutRed.getLayoutParams();
            LinearLayout.LayoutParams paramOfRedName = (LinearLayout.LayoutParams) holder.m_textRedName.getLayoutParams();
            LinearLayout.LayoutParams paramOfRedTitle = (LinearLayout.LayoutParams) holder.m_layoutRedTitle.getLayoutParams();
            // Own messages are mirrored to the right. Each addRule with 0 removes the rule set for
            // the other side, which a recycled view may still carry. Margins are raw pixels except
            // those passed through dip2px.
            if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                holder.m_textName.setGravity(Gravity.RIGHT);
                holder.m_textName.setVisibility(View.GONE);
                ImageLoaderUtil.setHeader(holder.m_viewUserHeader, m_localUserInfo);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
                paramOfMessage.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfMessage.addRule(RelativeLayout.LEFT_OF, R.id.iamge_top);
                paramOfMessage.setMargins(100, 0, 10, 0);
                holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
                holder.m_layoutChatForm.setBackgroundResource(R.drawable.round_edittext);
                holder.m_layoutChatForm.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                paramOfRed.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfRed.addRule(RelativeLayout.LEFT_OF, R.id.iamge_top);
                paramOfRed.setMargins(100, 0, 10, 0);
                holder.m_layoutRed.setLayoutParams(paramOfRed);
                holder.m_layoutRed.setBackgroundResource(R.mipmap.mine_msg_record);
                paramOfRedName.setMargins(22, CMTool.dip2px(20), 0, 0);
                holder.m_textRedName.setLayoutParams(paramOfRedName);
                paramOfRedTitle.setMargins(0, CMTool.dip2px(10), 15, 0);
                holder.m_layoutRedTitle.setLayoutParams(paramOfRedTitle);
            } else {
                holder.m_textName.setGravity(Gravity.LEFT);
                holder.m_textName.setVisibility(View.VISIBLE);
                // A sender missing from the known members gets a header drawn from an empty user
                // info.
                if (imsMemberItem == null) {
                    ImageLoaderUtil.setHeader(holder.m_viewUserHeader, new ImsUserInfo());
                } else {
                    ImageLoaderUtil.setHeader(holder.m_viewUserHeader, imsMemberItem.m_imsUserInfo);
                }
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
                paramOfMessage.addRule(RelativeLayout.LEFT_OF, 0);
                paramOfMessage.addRule(RelativeLayout.RIGHT_OF, R.id.iamge_top);
                paramOfMessage.setMargins(10, 10, 100, 0);
                holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
                holder.m_layoutChatForm.setBackgroundResource(R.drawable.retry_bg);
                holder.m_layoutChatForm.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                paramOfRed.addRule(RelativeLayout.LEFT_OF, 0);
                paramOfRed.addRule(RelativeLayout.RIGHT_OF, R.id.iamge_top);
                paramOfRed.setMargins(10, 10, 100, 0);
                holder.m_layoutRed.setBackgroundResource(R.mipmap.mine_money);
                holder.m_layoutRed.setLayoutParams(paramOfRed);
                paramOfRedName.setMargins(32, CMTool.dip2px(20), 0, 0);
                holder.m_textRedName.setLayoutParams(paramOfRedName);
                paramOfRedTitle.setMargins(136, CMTool.dip2px(10), 0, 0);
                holder.m_layoutRedTitle.setLayoutParams(paramOfRedTitle);
            }
            // Points the bubble's reused tag at this row's message, so a tap plays or opens the
            // right entry.
            holder.m_pram.m_msg = message;
            /**
             * 消息类型显示逻辑
             */
            if (message.m_ulRedenvelopeID > 0) {//红包
                holder.m_layoutRed.setVisibility(View.VISIBLE);
                holder.m_layoutChatForm.setVisibility(View.GONE);
                holder.m_textRedTitle.setText(message.m_szRemark);
            } else {
                holder.m_layoutRed.setVisibility(View.GONE);
                holder.m_layoutChatForm.setVisibility(View.VISIBLE);
                // The audio count is printed with a trailing quote mark, so 5 becomes 5". The
                // voice icon depends on which side the row is on.
                if (message.m_ulAudioCount > 0) {//音频消息
                    holder.m_textMessage.setText(String.format("%d\"", message.m_ulAudioCount));
                    holder.m_imageVoice.setVisibility(View.VISIBLE);
                    holder.m_layoutChatForm.setTag(holder.m_pram);
                    if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                        holder.m_imageVoice.setImageResource(R.mipmap.chat_voice_pressed);
                    } else {
                        holder.m_imageVoice.setImageResource(R.mipmap.chat_more_normal);
                    }
                } else {//图片,表情,聊天框，富文本混合,函数判断是否含有图片在内。
                    // Emoticon codes are converted first, and the picture test then looks for
                    // "[图片]" in the converted string.
                    String szMsg = CMTool.EmotionToChianReplace(message.m_szMessage);
                    szMsg = CMTool.EmotionReplace(szMsg);
                    if (szMsg.contains("[图片]")) {//当内容里含有图片时或者纯图片
                        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.m_imageMessage.getLayoutParams();
                        int nRecommendedWidth = 0;
                        int nRecommendedHeight = 0;
                        // Any parse failure leaves both values at 0. A bad width throws before the
                        // height is read, and a bad height resets the width to 0. Each zero then
                        // falls back to 150dp before compressionImage gives the final size.
                        try {
                            nRecommendedWidth = Integer.parseInt(message.m_szImageWidth);
                            nRecommendedHeight = Integer.parseInt(message.m_szImageHeight);
                        } catch (Exception ex) {
                            nRecommendedWidth = 0;
                        }
                        if (nRecommendedWidth == 0) {
                            nRecommendedWidth = CMTool.dip2px(150);
                        }
                        if (nRecommendedHeight == 0) {
                            nRecommendedHeight = CMTool.dip2px(150);
                        }
                        int[] size = CMTool.compressionImage(150, 150, nRecommendedWidth, nRecommendedHeight);
                        imageParams.width = size[0];
                        imageParams.height = size[1];
                        holder.m_imageMessage.setLayoutParams(imageParams);
                        holder.m_imageMessage.setVisibility(View.VISIBLE);
                        holder.m_textMessage.setVisibility(View.GONE);
                        String url = "";
                        // A picture named by m_szResources that exists in PIC_DIR is loaded from
                        // disk. Otherwise the URL is built from the message id, the "group" type,
                        // the picture index and the display size.
                        if (message.m_szResources != null && message.m_szResources.length() > 0) {
                            File file = new File(CMTool.PIC_DIR + File.separator + message.m_szResources);
                            if (!file.exists()) {
                                url = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "group", message.m_ulBmpNum, imageParams.width, imageParams.height);
                                ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
                            } else {
                                url = "file://" + CMTool.PIC_DIR + File.separator + message.m_szResources;
                                ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
                            }
                        } else {
                            url = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "group", message.m_ulBmpNum, imageParams.width, imageParams.height);
                            ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
                        }
                    } else {
                        holder.m_imageMessage.setVisibility(View.GONE);
                        holder.m_textMessage.setVisibility(View.VISIBLE);
                        // Text goes through Html.fromHtml with m_imgGetter, which resolves any img
                        // tags in it into drawables.
                        holder.m_textMessage.setText(Html.fromHtml(szMsg, m_imgGetter, null));
                    }
                    holder.m_imageVoice.setVisibility(View.GONE);
                    /**
                     * 设置可点击连接 加入html超级连接
                     * 文本框中含有网址链接，则点击会跳出浏览器
                     */
                    holder.m_textMessage.setLinksClickable(false);
                }
            }
            /**
             *
             * 长按事件
             */
            holder.m_layoutChatForm.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    // Long-press opens the popup over the bubble. Copy and forward, with their
                    // dividers, are hidden for pictures, img tags and voice, leaving only delete.
                    // The row position is saved for the popup actions.
                    m_popTextView = getTextView(position);
                    String msg = CMTool.EmotionToChianReplace(message.m_szMessage);
                    msg = CMTool.EmotionReplace(msg);
                    if (msg != null) {
                        if (msg.contains("[图片]") || msg.contains("<img src=") || message.m_ulAudioCount > 0) {
                            m_textCopy.setVisibility(View.GONE);
                            m_layoutDivider.setVisibility(View.GONE);
                            m_textFoward.setVisibility(View.GONE);
                            m_layoutDividerTwo.setVisibility(View.GONE);
                        } else {
                            m_textCopy.setVisibility(View.VISIBLE);
                            m_layoutDivider.setVisibility(View.VISIBLE);
                            m_textFoward.setVisibility(View.VISIBLE);
                            m_layoutDividerTwo.setVisibility(View.VISIBLE);
                        }
                    }
                    m_nItem = position;
                    int height = v.getHeight();
                    // showAsDropDown anchors below the bubble. Moving up by its height plus 60
                    // pixels places the popup above it instead.
                    m_PopupWindow.showAsDropDown(v, 0, -height - 60);
                    return true;
                }
            });
            holder.m_viewUserHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Only other members' headers open the profile, and only when their member
                    // record is known. The local member type is passed along with the member's own
                    // fields.
                    if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID) {
                        if (imsMemberItem != null) {
                            ImsUserInfo imsUserInfo = imsMemberItem.m_imsUserInfo;
                            String szType = m_application.m_GroupMgrImpl.GetMemberType(imsMemberItem.m_ulGroupID, m_application.GetLocalUserID());
                            Intent intent = new Intent(GroupChatLogActivity.this, GroupMemberInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("cn.evvomex.ImsUserInfo", imsUserInfo);
                            intent.putExtras(bundle);
                            intent.putExtra("membername", imsMemberItem.m_szMemberName);
                            intent.putExtra("memberemail", imsMemberItem.m_szMemberEmail);
                            intent.putExtra("membermobile", imsMemberItem.m_szMemberMobile);
                            intent.putExtra("memberremark", imsMemberItem.m_szMemberRemark);
                            intent.putExtra("groupid", imsMemberItem.m_ulGroupID);
                            intent.putExtra("membertype", imsMemberItem.m_szMemberType);
                            intent.putExtra("localmembertype", szType);
                            intent.putExtra("memberid", imsUserInfo.m_ulUserID);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }
                }
            });
            holder.m_layoutRed.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the envelope's detail list. For other senders it passes their name and
                    // id; for own envelopes it passes the local nickname. The amount is divided by
                    // 100 before being sent as text.
                    Intent intent = new Intent(GroupChatLogActivity.this, RedbagDetailListActivity.class);
                    if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID) {
                        intent.putExtra("comfrom", message.m_szFromUserName);
                        intent.putExtra("userid", message.m_ulFromUserID);
                    } else {
                        intent.putExtra("comfrom", m_localUserInfo.m_szNickName);
                    }
                    intent.putExtra("title", message.m_szRemark);
                    intent.putExtra("money", ((message.m_ulRedenvelopeMoney) / 100) + "");
                    intent.putExtra("isgroup", true);
                    intent.putExtra("id", message.m_ulRedenvelopeID);
                    jumpActivity(intent);
                }
            });
            return convertView;
        }

        public TextView getTextView(int nItem) {
            // Maps an adapter position to the child at position minus the first visible position.
            // It returns null for positions above the visible range, and refreshes the holder's
            // cached text view from the child before returning it.
            TextView m_textMessage = null;
            int visiblePosition = m_listViewChat.getFirstVisiblePosition();
            if (nItem - visiblePosition >= 0) {
                View view = m_listViewChat.getChildAt(nItem - visiblePosition);
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.m_textMessage = (TextView) view.findViewById(R.id.rl_move_friend);

                m_textMessage = holder.m_textMessage;
            }
            return m_textMessage;
        }

        public final class ViewHolder {
            TextView m_textTime;
            TextView m_textRedTitle;
            ImageView m_viewUserHeader;
            TextView m_textName;
            TextView m_textMessage;
            TextView m_textRedName;
            ImageView m_imageMessage;
            ImageView m_imageVoice;
            LinearLayout m_layoutChatForm;
            LinearLayout m_layoutRed;
            LinearLayout m_layoutChatFormText;
            RelativeLayout m_layoutRedTitle;
            ProgressBar m_ProgressBar;
            ImageView m_imageSendError;
            ChatFormClickPram m_pram;
        }
    }

    /**
     * One listener instance serves every bubble and tells rows apart only by the view's tag.
     */
    private ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();

    /**
     * Tag on each bubble: the message currently bound and the voice icon to animate.
     */
    private class ChatFormClickPram {
        public ImsGroupMessage m_msg;
        public ImageView m_image;
    }

    private class ChatFormClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Picture entries open the full-size viewer with the message id, resource name and
            // picture index. Voice entries play from a cached file, which is downloaded first when
            // absent. The two checks are separate, so an entry matching both does both.
            ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
            if (pram != null) {
                final ImsGroupMessage voiceMsg = pram.m_msg;
                final ImageView imageMark = pram.m_image;
                if (voiceMsg != null && voiceMsg.m_ulBmpCount > 0) {
                    Intent intent = new Intent(GroupChatLogActivity.this, BigImageViewActivity.class);
                    intent.putExtra("msgid", voiceMsg.m_szUID);
                    intent.putExtra("resources", voiceMsg.m_szResources);
                    intent.putExtra("isGroup", true);
                    intent.putExtra("bmpnum", voiceMsg.m_ulBmpNum);
                    intent.putExtras(intent);
                    jumpActivity(intent);
                }

                if (voiceMsg != null && voiceMsg.m_ulAudioCount > 0) {
                    // For group 12, sender 34 and time 56 the path is RECORD_DIR/g12-34-56.amr.
                    // getChatVoice saves the download under this same path.
                    String filePath = String.format("%s/g%d-%d-%d.amr", CMTool.RECORD_DIR,
                            voiceMsg.m_ulGroupID, voiceMsg.m_ulFromUserID, voiceMsg.m_ulTime);
                    File voiceFile = new File(filePath);
                    if (!voiceFile.exists()) {
                        getChatVoice(voiceMsg, imageMark, filePath);
                    } else {
                        palyVoice(voiceMsg, imageMark, filePath);
                    }
                }
            }
        }
    }

    private void getChatVoice(final ImsGroupMessage voiceMsg, final ImageView imageMark, final String filePath) {
        // Fetches the clip as Base64 in the "ret" entry, writes the decoded bytes to filePath and
        // plays it. A missing, empty or error-text reply, or any exception, shows the not-found
        // toast; a failed request is silent.
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchChatVoice("group", voiceMsg.m_szUID);
        ContactsViewModel.FetchChatVoice(this, call, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map) {
                try {
                    String base64String = map.get("ret");
                    if (base64String != null && base64String.length() > 0 && !base64String.contains("Execution Error")) {
                        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
                        // try-with-resources closes the stream before playback opens the file.
                        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filePath))) {
                            os.write(bytes, 0, bytes.length);
                            os.flush();
                        }
                        palyVoice(voiceMsg, imageMark, filePath);
                    } else {
                        Toast.makeText(GroupChatLogActivity.this, "文件未找到",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toast("文件未找到");
                }
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    private void palyVoice(final ImsGroupMessage voiceMsg, final ImageView imageMark, String filePath) {
        // Toggles the shared player. If any clip is playing it is stopped, even when a different
        // row was tapped. Otherwise the player is reset, pointed at filePath, prepared
        // synchronously and started. In both cases a thread then polls isPlaying every 500 ms,
        // posts frames 0, 1, 2 in turn, and posts -1 at the end to restore the idle icon.
        try {
            if (m_mediaPlayer == null) {
                m_mediaPlayer = new MediaPlayer();
            }
            if (m_mediaPlayer.isPlaying()) {
                m_mediaPlayer.stop();
                Log.i("RECORD", "PLAYER   stop");
            } else {
                m_mediaPlayer.reset();// MediaPlayer重置
                m_mediaPlayer.setDataSource(filePath);// 设置数据源
                m_mediaPlayer.prepare();
                m_mediaPlayer.start();
                Log.i("RECORD", "PLAYER   playing...");
            }
            // The handler runs on the main looper because only the UI thread may change the icon.
            // The image for each frame depends on whether the message is the local user's.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case  0:
                            if(voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID){
                            imageMark.setImageResource(R.mipmap.chatfrom_voice_playing);
                        }else{
                            imageMark.setImageResource(R.mipmap.chat_more_pressed);
                        };break;
                        case  1:
                            if(voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID){
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f1);
                            }else{
                                imageMark.setImageResource(R.mipmap.chat_pic_loading);
                            };break;
                        case  2:
                            if(voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID){
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f2);
                            }else{
                                imageMark.setImageResource(R.mipmap.chat_voice_normal);
                            };break;
                        case -1:
                            if(voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID){
                                imageMark.setImageResource(R.mipmap.chat_voice_pressed);
                            }else{
                                imageMark.setImageResource(R.mipmap.chat_more_normal);
                            };break;
                        default:
                            break;
                    };
                    super.handleMessage(msg);
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // After a stop, isPlaying is already false, so the loop is skipped and only -1
                    // is sent.
                    int count = 0;
                    while (m_mediaPlayer.isPlaying()) {
                        handler.sendEmptyMessage(count % 3);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-1);
                        }
                        count++;
                    }
                    handler.sendEmptyMessage(-1);
                }
            }).start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Only an I/O failure is shown to the user; argument and state errors are only logged.
            e.printStackTrace();
            toast("文件未找到");
        }
    }

    /**
     * 解析消息中的表情与本地图片
     */
    Html.ImageGetter m_imgGetter = new Html.ImageGetter() {
        // Resolves img sources for Html.fromHtml. A name ending in .bmp is decoded from that file,
        // downsampled toward 100 by 75, or replaced by a bundled image when the file is missing.
        // Any other source must be an integer frame index into m_bitmap: source 3 crops the square
        // at x = 3 * height. Any exception gives null.
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                if (source.endsWith(".bmp")) {
                    Bitmap bmp = null;
                    File file = new File(source);
                    if (file.exists()) {
                        // The first pass reads only the bounds, so the sample size is chosen
                        // before any pixels are allocated.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(source, options);
                        options.inSampleSize = calculateInSampleSize(options, 100, 75);// 计算采样率
                        options.inJustDecodeBounds = false;
                        bmp = BitmapFactory.decodeFile(source, options);
                    } else {
                        bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.cfea_aa_f_bea_ef);
                    }
                    drawable = new BitmapDrawable(bmp);
                    drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                } else {
                    int nPos = Integer.parseInt(source);
                    Bitmap pic = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * nPos, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
                    drawable = new BitmapDrawable(pic);
                    drawable.setBounds(0, 0, pic.getWidth(), pic.getHeight());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }
    };

    private void getPopupWindowsInstance() {
        // Dismisses an existing popup, or builds it on first use; initViews relies on the build
        // path.
        if (m_PopupWindow != null) {
            m_PopupWindow.dismiss();
        } else {
            initPopuptWindow();
        }
    }

    private void initPopuptWindow() {
        // Builds the long-press popup. Its three actions work on the row saved in m_nItem and
        // m_popTextView by the long-press handler.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View popupView = layoutInflater.inflate(R.layout.list_item_server_like, null);
        m_textCopy = (TextView) popupView.findViewById(R.id.rl_gold_type);
        m_textDelete = (TextView) popupView.findViewById(R.id.layout_mail);
        m_textFoward = (TextView) popupView.findViewById(R.id.gl_choose_default);
        m_layoutDivider = (LinearLayout) popupView.findViewById(R.id.rl_gender);
        m_layoutDividerTwo = (LinearLayout) popupView.findViewById(R.id.text_company);
        m_textCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copy takes the text currently displayed in the long-pressed bubble and resets
                // its color.
                m_popTextView.setTextColor(Color.BLACK);
                DismissPopupWindowInstance();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(m_popTextView.getText());
            }
        });
        m_textFoward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DismissPopupWindowInstance();
                // Forward hands the whole entry to the member picker as a parcelable, with the
                // "ischat" flag set.
                Intent intent = new Intent(GroupChatLogActivity.this, SelectMemberActivity.class);
                intent.putExtra("ischat", true);
                Bundle bundle = new Bundle();
                ImsGroupMessage message = m_listMessage.get(m_nItem);
                bundle.putParcelable("groupmessage", message);
                intent.putExtras(bundle);
                jumpActivity(intent);
            }
        });
        m_textDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DismissPopupWindowInstance();
                new ActionSheetDialog(GroupChatLogActivity.this).builder()
                        .setTitle("删除后将不会出现在您的消息记录中")
                        .setCancelable(false).setCanceledOnTouchOutside(true)
                        .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Deletes only entries that have a server id. The entry
                                        // leaves the list at once, the offset drops by one, and
                                        // the flag for onBtnCancel is set. The local database row
                                        // is removed only after the server confirms.
                                        final ImsGroupMessage message = m_listMessage.get(m_nItem);
                                        if (message.m_szUID != null) {
                                            Call<Object> call = UtilHttpRequest.getIContactsResource().DeleteGroupWordByWordId(m_application.GetLocalUserID(), message.m_szUID);
                                            ContactsViewModel.DeleteUserWordByWordId(GroupChatLogActivity.this, call, new ResultStringCallBack() {
                                                @Override
                                                public void onSuccess(Map<String, String> type) {
                                                    DBMgr.DeleteGroupImsMsg(message.m_ulRowID);
                                                    m_adapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onFailure(String msg) {

                                                }
                                            });
                                            m_listMessage.remove(m_nItem);
                                            m_nStartRow -= 1;
                                            m_adapter.notifyDataSetChanged();
                                            m_bClearAllData = true;
                                        }
                                    }
                                }).show();
            }
        });
        m_PopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Android needs a background drawable together with setOutsideTouchable for taps outside
        // to close the popup on older versions.
        m_PopupWindow.setBackgroundDrawable(new BitmapDrawable());
        m_PopupWindow.setOutsideTouchable(true);
        m_PopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Each dismissal, whether from an action or an outside tap, resets the
                // long-pressed text to black.
                m_popTextView.setTextColor(Color.BLACK);
            }
        });
    }

    private void DismissPopupWindowInstance() {
        if (m_PopupWindow != null)
            m_PopupWindow.dismiss();
    }

    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns 1 when the image fits within reqWidth by reqHeight. Otherwise it returns a
        // rounded ratio: height over reqHeight when the image is wider than tall, and width over
        // reqWidth otherwise. A 400x300 file with 100x75 gives round(300/75) = 4.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    public void ResizeImage(Bitmap bitmap) {
        // Widens the strip only when the density's decimal string has two or more digits after the
        // point: 1.75 gives "75" and resizes, 2.0 gives "0" and does not. The new width is 60
        // times the height and the height is kept, so the strip holds 60 squares for m_imgGetter.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        String strDensity = String.valueOf(density);
        strDensity = strDensity.substring(strDensity.indexOf('.') + 1);
        int length = strDensity.length();
        if (length >= 2) {
            Bitmap BitmapOrg = bitmap;

            int width = BitmapOrg.getWidth();
            int height = BitmapOrg.getHeight();
            int newWidth = height * 10 * 6;
            int newHeight = height * 1;
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
                    height, matrix, true);
            if (resizedBitmap != null)
                m_bitmap = resizedBitmap;
        }

    }
}
