/*
 * Shows the stored conversation with one contact, page by page, using the local message database
 * and a server history endpoint. Local rows appear first. The server's first page of ten rows then
 * replaces them and refreshes the cache. Arrow buttons and a search box move the shared row offset
 * m_nStartRow by ten and query again, and a failed request moves the offset back. Messages holding
 * pictures are split into separate text and picture items before they reach the adapter, which
 * draws text, emoticons, pictures, voice clips and red envelopes on the sender's side. A long
 * press opens copy, forward or delete actions, a tap on a voice clip downloads and plays it, and
 * changed history is reported to the caller as result code 10.
 */
package cn.evvomex.activity.contacts.user;

import android.app.AlertDialog;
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
import cn.evvomex.model.ImsMessage;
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

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

/**
 * Gets new messages through an EventBus subscriber and registers as a packet listener in
 * initVariables; onDestroy removes that registration.
 */
public class ShowUserChatLogActivity extends BaseActivity implements IPacketNotify {
    /**
     * Items shown by the adapter, in display order. ProcessBmpMessage can turn one stored message
     * into several items, so the size counts items, not server rows.
     */
    private List<ImsMessage> m_listMessage;
    private EditText m_editSearch;
    private ListView m_listViewChat;
    /**
     * Current search key. It is read only while m_isSearchMessage is true, so the arrows then
     * repeat the search instead of plain history.
     */
    private String m_strKey = "";
    /**
     * Adapter position of the long-pressed item, read later by the popup's forward and delete
     * actions.
     */
    private int m_nItem;
    private ImsUserInfo m_localUserInfo;
    private ImsUserInfo m_toUserInfo;
    private MyChatAdapter m_adapter;
    private MyApplication m_application;
    private MediaPlayer m_mediaPlayer;

    private PopupWindow m_popupWindow;
    private TextView m_popTextView;
    private TextView m_textCopy;
    private TextView m_textFoward;
    private TextView m_textDelete;
    private LinearLayout m_layoutDivider;
    private LinearLayout m_layoutDividerTwo;
    private ImageView m_imgForword;
    private ImageView m_imgBack;
    /**
     * Decides whether the paging arrows call SearchWordFromHistory or FetchHistoryWord.
     */
    private boolean m_isSearchMessage;
    /**
     * Set after clearing all history or deleting one message; onBtnCancel and the back key then
     * return result code 10.
     */
    private boolean m_bClearAllData;
    /**
     * Item count last read from m_listMessage, checked by the forward arrow before it steps.
     */
    private long m_nMessageTotal;

    /**
     * Zero-based row offset of the server page on screen. It moves before each request, moves back
     * on failure and drops by one when a message is deleted.
     */
    private int m_nStartRow;
    /**
     * Page size in rows, set to 10 in initVariables.
     */
    private int m_nRowCount;
    /**
     * Number of database rows loaded at start, counted before any picture split.
     */
    private int m_nLocalHistoryCount;

    /**
     * One click listener shared by every chat bubble; each bubble's tag carries the message it
     * acts on.
     */
    private ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();
    private static final int RESULT_LOAD_IMAGE = 0x1234;
    /**
     * Emoticon strip decoded in initVariables and possibly rescaled by ResizeImage. It is static,
     * so all instances of this activity share it and each new start replaces it.
     */
    private static Bitmap m_bitmap;

    /**
     * Title-bar cancel; reports result code 10 when history was changed here.
     */
    @Override
    public void onBtnCancel() {
        if (m_bClearAllData)
            setResult(10);

        super.onBtnCancel();
    }

    @Override
    public int getMainLayout() {
        return R.layout.user_chat_log;
    }

    /**
     * EventBus calls this on the main thread for each posted ImsMessage. A message for this
     * contact is appended to the end of the list, and the list scrolls to its last item.
     */
    @Subscribe
    public void onEventMainThread(ImsMessage imsMessage) {
        // Matches only the receiver id; the sender id is not checked.
        if (imsMessage.m_ulToUserID == m_toUserInfo.m_ulUserID) {
            // Non-empty HTTP data marks the message as holding a picture, so it takes the split
            // path below even when its picture count was zero.
            if (imsMessage.m_szHttpData != null && imsMessage.m_szHttpData.length() > 0) {
                imsMessage.m_ulBmpCount = 1;
            }

            if (imsMessage.m_ulBmpCount > 0) {
                List<ImsMessage> listImsMessage = ProcessBmpMessage(imsMessage);
                m_listMessage.addAll(listImsMessage);
            } else {
                m_listMessage.add(imsMessage);
            }

            m_adapter.notifyDataSetChanged();
            m_listViewChat.setSelection(m_adapter.getCount() - 1);
        }
    }

    /**
     * Title-bar button labelled "清空": asks for confirmation before clearing every message with
     * this contact.
     */
    @Override
    public void action_Right1(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ShowUserChatLogActivity.this);
        builder.setTitle("清空聊天记录");
        builder.setMessage("清空与该联系人的所有聊天记录？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                // The visible list and the local database are cleared right away, whatever the
                // outcome of the server call. The flag below sets result code 10 on leaving.
                m_listMessage.clear();
                m_adapter.notifyDataSetChanged();
                // The server deletion runs asynchronously with empty callbacks, so a failure is
                // neither shown nor undone in the list.
                Call<Object> call = UtilHttpRequest.getIContactsResource().DeleteUserWord(m_application.GetLocalUserID(), m_toUserInfo.m_ulUserID);
                ContactsViewModel.DeleteUserWordByWordId(ShowUserChatLogActivity.this, call, new ResultStringCallBack() {

                    @Override
                    public void onSuccess(Map<String, String> map) {

                    }

                    @Override
                    public void onFailure(String error) {

                    }
                });
                // The local cache is cleared by the application's local user id and the contact
                // id.
                DBMgr.ClearImsMsg(m_application.GetLocalUserID(), m_toUserInfo.m_ulUserID);
                m_bClearAllData = true;
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create();
        builder.show();
        m_adapter.notifyDataSetChanged();
    }

    /**
     * While the screen is visible, the application records that a chat with this user is open;
     * onPause clears that mark. The null check covers an intent without a contact.
     */
    @Override
    protected void onResume() {
        if (m_toUserInfo != null) {
            m_application.SetIsChatNow("user", m_toUserInfo.m_ulUserID);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_application.SetNotChatNow();
        super.onPause();
    }

    /**
     * Stopping the player also ends the icon-animation thread from palyVoice, whose loop runs only
     * while the player is playing.
     */
    @Override
    protected void onStop() {
        try {
            if ((m_mediaPlayer != null) && m_mediaPlayer.isPlaying()) {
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
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        super.onBackPressed();
    }

    /**
     * Undoes the registration from initVariables, so packet notifications stop reaching this
     * activity.
     */
    @Override
    protected void onDestroy() {
        m_application.RemovePacketNotifyListener(this);

        super.onDestroy();
    }

    /**
     * Handles the back key here: sets result code 10 if history changed, finishes with a slide-out
     * animation and consumes the event. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_bClearAllData)
                setResult(10);

            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the contact from the intent, loads and resizes the emoticon strip and registers for
     * packet notifications. It also sets paging to offset 0 with ten rows per page.
     */
    @Override
    protected void initVariables() {
        // The strip must be decoded before ResizeImage, which reads its size and may swap in a
        // scaled copy.
        m_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.emotion);
        m_toUserInfo = getIntent().getParcelableExtra("cn.evvomex.ImsUserInfo");
        ResizeImage(m_bitmap);
        m_application = (MyApplication) getApplication();
        // Paired with RemovePacketNotifyListener in onDestroy.
        m_application.AddPacketNotifyListener(this);
        m_localUserInfo = m_application.GetLocalUserInfo();
        m_nStartRow = 0;
        m_nRowCount = 10;
    }

    /**
     * Builds the screen. It clears the contact's unread count, shows cached messages, requests the
     * first server page, creates the popup and wires search and paging. Without both user records
     * it only shows a toast.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTvRight1("清空");
        setShowRight1(true);

        m_editSearch = (EditText) findViewById(R.id.edit_search_history);
        m_listViewChat = (ListView) findViewById(R.id.list_chat);
        m_imgForword = (ImageView) findViewById(R.id.image_forword);
        m_imgBack = (ImageView) findViewById(R.id.image_back);

        if ((null != m_localUserInfo) && (null != m_toUserInfo)) {
            // Setting m_nMessageCount to zero on the application's shared item clears this
            // contact's unread count.
            ImsMessageItem item = m_application.m_IMCImpl.GetFriendMessage(m_toUserInfo.m_ulUserID);
            if (item != null) {
                if (item.m_nMessageCount != 0) {
                    item.m_nMessageCount = 0;
                }
            }

            m_listMessage = new ArrayList<ImsMessage>();
            m_adapter = new MyChatAdapter();
            m_listViewChat.setAdapter(m_adapter);
            // Database rows are shown at once; FetchHistoryWord replaces them if the server
            // returns a non-empty first page.
            m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
            // A zero step keeps offset 0, so this requests the first page. A non-empty result also
            // refreshes the local cache.
            FetchHistoryWord(0);
            // Offset 0 has no earlier page, so the back arrow starts hidden.
            m_imgBack.setVisibility(View.INVISIBLE);
            m_listViewChat.setSelection(m_adapter.getCount() - 1);
            setTitle("聊天记录");
            m_listViewChat.setSelected(true);
            // The popup is created once here; any later call of GetPopupWindowsInstance only
            // dismisses it.
            GetPopupWindowsInstance();
        } else
            toast("获取联系人信息失败");

        //搜索聊天记录
        m_editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Runs on any editor action, such as the keyboard's search key. Each new query
                // restarts at offset 0.
                m_strKey = m_editSearch.getText().toString();
                // An empty key leaves search mode, reloads plain history from the first page and
                // prompts for input.
                if (m_strKey.equals("")) {
                    m_nStartRow = 0;
                    m_isSearchMessage = false;
                    FetchHistoryWord(0);
                    toast("请输入要搜索内容！");
                } else {
                    m_nStartRow = 0;
                    m_isSearchMessage = true;
                    SearchWordFromHistory(m_strKey, 0);
                }
                return true;
            }
        });

        //消息记录向后翻页
        m_imgForword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step of one page forward; FetchHistoryWord or SearchWordFromHistory adds it to
                // the offset, so 0 becomes 10.
                int nCount = 10;
                m_nMessageTotal = m_listMessage.size();
                // The check uses the item count, not the row count. A page of 6 rows in which two
                // messages each split into 3 items gives 10 items and allows a step; 9 plain rows
                // do not.
                if (m_nMessageTotal >= 10) {
                    m_imgForword.setVisibility(View.VISIBLE);
                    if (!m_isSearchMessage) {
                        FetchHistoryWord(nCount);
                    } else {
                        SearchWordFromHistory(m_strKey, nCount);
                    }
                } else {
                    m_imgForword.setVisibility(View.INVISIBLE);
                }

            }
        });
        //消息记录向前翻页
        m_imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nCount = -10;
                // Going back is allowed only from offset 10 or more, so this arrow never takes the
                // offset below zero: 20 becomes 10, and 10 becomes 0.
                if (m_nStartRow >= 10) {
                    m_imgBack.setVisibility(View.VISIBLE);
                    if (!m_isSearchMessage) {
                        FetchHistoryWord(nCount);
                    } else {
                        SearchWordFromHistory(m_strKey, nCount);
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

    /**
     * Loads up to nRowCount rows from the local database at offset m_nStartRow and puts them at
     * the front of the list, splitting picture messages. Returns the number of rows read, counted
     * before splitting.
     */
    private int FetchChatLog(int nRowCount) {
        List<ImsMessage> listMessages = DBMgr.GetImsMsg(m_application.GetLocalUserID(), m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartRow, nRowCount);
        // Each row is inserted at index 0, so the rows end up in reverse of the database order.
        // The pieces of one split message are inserted together and keep their own order.
        for (ImsMessage item : listMessages) {
            if (item.m_ulBmpCount <= 0)
                m_listMessage.add(0, item);
            else {
                List<ImsMessage> listMsg = ProcessBmpMessage(item);
                m_listMessage.addAll(0, listMsg);
            }
        }

        m_adapter.notifyDataSetChanged();

        return listMessages.size();
    }

    /**
     * Requests one page of plain history (empty search key) after moving the offset by nCount (0,
     * +10 or -10), and shows the page on success.
     */
    private void FetchHistoryWord(int nCount) {
        // The offset moves before the call, so the request and the success handler both see the
        // new page. onFailure subtracts nCount again.
        m_nStartRow = m_nStartRow + nCount;
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchUserLeaveWord(m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartRow, m_nRowCount, "");
        ContactsViewModel.FetchUserLeaveWordList(ShowUserChatLogActivity.this, call, new ResultArrayCallBack() {

            @Override
            public void onSuccess(List list) {

                // An empty page leaves the shown items and the moved offset as they are and only
                // hides the forward arrow.
                if (list.size() > 0) {
                    // The local cache for this contact is replaced only by a non-empty first page
                    // (addMessage stores the rows of offset 0), so an older page never loses it.
                    if (m_nStartRow == 0) {
                        DBMgr.ClearImsMsg(m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID);
                    }
                    m_listMessage.clear();
                    m_imgForword.setVisibility(View.VISIBLE);
                } else {
                    m_imgForword.setVisibility(View.INVISIBLE);
                }
                // When the offset is 0, addMessage also writes each packet to the database after
                // the clear above.
                addMessage(list);
                m_adapter.notifyDataSetChanged();
                m_listViewChat.setSelection(m_adapter.getCount() - 1);
                // Saved for the forward arrow's next check.
                m_nMessageTotal = m_listMessage.size();
                if (m_nStartRow == 0) {
                    m_imgBack.setVisibility(View.INVISIBLE);
                } else {
                    m_imgBack.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(String string) {
                // Restores the offset the request started from; the list is left unchanged.
                m_nStartRow = m_nStartRow - nCount;
            }
        });
    }

    /**
     * Pages like FetchHistoryWord but sends strKey as the search term. Results are never written
     * to the database.
     */
    private void SearchWordFromHistory(String strKey, final int nCount) {
        m_nStartRow = m_nStartRow + nCount;
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchUserLeaveWord(m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartRow, m_nRowCount, strKey);
        ContactsViewModel.FetchUserLeaveWordList(ShowUserChatLogActivity.this, call, new ResultArrayCallBack() {

            @Override
            public void onSuccess(List list) {

                if (list.size() > 0) {
                    m_imgForword.setVisibility(View.VISIBLE);
                    m_listMessage.clear();

                } else {
                    // Unlike plain paging, an empty result also clears the list, so a search with
                    // no matches shows nothing.
                    m_listMessage.clear();
                    m_imgForword.setVisibility(View.INVISIBLE);
                }
                addSearchMessage(list);
                m_adapter.notifyDataSetChanged();
                m_listViewChat.setSelection(m_adapter.getCount() - 1);
                m_nMessageTotal = m_listMessage.size();
                if (m_nStartRow == 0) {
                    m_imgBack.setVisibility(View.INVISIBLE);
                } else {
                    m_imgBack.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(String string) {

                // A failed search also empties the list, then restores the offset.
                m_listMessage.clear();
                m_adapter.notifyDataSetChanged();
                m_nStartRow = m_nStartRow - nCount;
            }
        });

    }

    /**
     * Converts each result packet to an ImsMessage and puts it, or its split pieces, at the front.
     * There is no database write and no per-packet exception handling.
     */
    private void addSearchMessage(List<CmdPacket> list) {
        for (int i = 0; i < list.size(); i++) {
            ImsMessage m_message = new ImsMessage();
            m_application.m_IMCImpl.PopCmdPakcetToImsMessage(list.get(i), m_message);

            if (m_message.m_ulBmpCount > 0) {
                List<ImsMessage> listImsMessage = ProcessBmpMessage(m_message);
                m_listMessage.addAll(0, listImsMessage);
            } else {
                m_listMessage.add(0, m_message);
            }
        }
    }

    /**
     * Converts each server packet with PopCmdPakcetToImsMessage, caches it while the first page is
     * shown, and puts it or its split pieces at the front of the list.
     */
    private void addMessage(List<CmdPacket> list) {
        for (int i = 0; i < list.size(); i++) {
            // An exception on one packet skips only that packet; the rest are still added.
            try {
                ImsMessage m_message = new ImsMessage();
                m_application.m_IMCImpl.PopCmdPakcetToImsMessage(list.get(i), m_message);

                // Only the first page is cached, matching the clear in FetchHistoryWord's success
                // handler.
                if (m_nStartRow == 0) {
                    DBMgr.InsertImsMsg(m_localUserInfo.m_ulUserID, m_message);
                }

                if (m_message.m_ulBmpCount > 0) {
                    List<ImsMessage> listImsMessage = ProcessBmpMessage(m_message);

                    m_listMessage.addAll(0, listImsMessage);
                } else {
                    m_listMessage.add(0, m_message);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Splits a message with pictures into items. Each non-empty text segment becomes a text clone
     * with m_ulBmpCount 0, and each marker between segments becomes a picture clone with
     * m_ulBmpCount 1. Picture sizes come by index from the comma-separated width and height lists.
     */
    private List<ImsMessage> ProcessBmpMessage(ImsMessage oldImsMessage) {
        List<ImsMessage> resList = new ArrayList<ImsMessage>();
        // The -1 limit keeps empty segments, so there is always one more segment than there are
        // markers. A picture follows every segment except the last. Example: "hi/:<bo>/:<bo>bye"
        // splits into "hi", "", "bye" and yields text "hi", a picture, a picture, then text "bye".
        String[] resString = oldImsMessage.m_szMessage.split("/:<bo>", -1);
        String[] width = oldImsMessage.m_szImageWidth.split(",");
        String[] height = oldImsMessage.m_szImageHeight.split(",");
        for (int i = 0; i < resString.length; i++) {
            ImsMessage msg;
            if (!resString[i].equals("")) {
                msg = oldImsMessage.clone();

                msg.m_szMessage = resString[i];
                msg.m_ulBmpCount = 0;
                msg.m_szUID = oldImsMessage.m_szUID;

                resList.add(msg);
            }

            if (i != (resString.length - 1)) {
                ImsMessage picMsg = oldImsMessage.clone();
                picMsg.m_ulBmpCount = 1;
                picMsg.m_szUID = oldImsMessage.m_szUID;
                // With widths "120,80", picture 0 gets 120 and picture 1 gets 80. A picture past
                // the end of the width list keeps the clone's full width and height strings.
                if (i < width.length) {
                    picMsg.m_szImageWidth = width[i];
                    picMsg.m_szImageHeight = height[i];
                }

                resList.add(picMsg);
            }
        }

        return resList;
    }

    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {

    }

    /**
     * Creates the popup on the first call; once it exists, a call only dismisses it.
     */
    private void GetPopupWindowsInstance() {
        if (m_popupWindow != null) {
            m_popupWindow.dismiss();
            return;
        } else {
            InitPopuptWindow();
        }
    }

    /**
     * Adapter over m_listMessage. Each row keeps one ViewHolder and, on every bind, picks the
     * red-envelope, voice, picture or text layout.
     */
    private class MyChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_listMessage.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the message time, so items with the same timestamp share an id.
            return m_listMessage.get(position).m_ulTime;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            final ViewHolder holder;
            final ImsMessage message = m_listMessage.get(position);
            // A new row gets a ViewHolder and its click parameters once, and reused rows take them
            // from the tag. So everything below must reset every view it may have changed.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.user_chat_list,
                        null);
                holder.m_viewUserHeader = (ImageView) convertView.findViewById(R.id.view_header);
                holder.m_textMessage = (TextView) convertView.findViewById(R.id.text_message);
                holder.m_imageMessage = (ImageView) convertView.findViewById(R.id.image_message);
                holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
                holder.m_textRedTitle = (TextView) convertView.findViewById(R.id.text_title);
                holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
                holder.m_imageVoice = (ImageView) convertView.findViewById(R.id.image_voice);
                holder.m_layoutChatForm = (LinearLayout) convertView.findViewById(R.id.layout_chatform);
                holder.m_layoutChatFormText = (LinearLayout) convertView.findViewById(R.id.layout_chatform_text);

                holder.m_textRedName = (TextView) convertView.findViewById(R.id.text_red_name);
                holder.m_layoutRed = (LinearLayout) convertView.findViewById(R.id.layout_red);
                holder.m_layoutRedTitle = (RelativeLayout) convertView.findViewById(R.id.layout_title);
                holder.m_layoutChatFormText = (LinearLayout) convertView.findViewById(R.id.layout_chatform_text);
                holder.m_ProgressBar = (ProgressBar) convertView.findViewById(R.id.image_progress);
                holder.m_imageSendError = (ImageView) convertView.findViewById(R.id.image_send_error);

                // This ChatFormClickPram is the bubble's tag and is read by ChatFormClickListener,
                // so setting its m_msg on each bind points the click at the current message.
                holder.m_pram = new ChatFormClickPram();
                holder.m_pram.m_image = holder.m_imageVoice;

                holder.m_layoutChatForm.setTag(holder.m_pram);
                holder.m_layoutChatForm.setOnClickListener(m_chatFormClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.m_pram.m_msg = message;

            holder.m_textMessage.setLinksClickable(true);

            // 设置日期
            String szTimeMarkCurrent = CMTool.getFormatedTime(m_listMessage.get(position).m_ulTime);
            // The first item always shows its time label. Later items show it only when the
            // formatted time differs from the item above, so a run with the same formatted time
            // shows one label.
            if (position == 0) {
                holder.m_textTime.setText(szTimeMarkCurrent);
                holder.m_textTime.setVisibility(View.VISIBLE);
            } else {
                String szTimeMarkPrevious = CMTool.getFormatedTime(m_listMessage.get(
                        position - 1).m_ulTime);
                if (szTimeMarkCurrent.equals(szTimeMarkPrevious)) {
                    holder.m_textTime.setVisibility(View.GONE);
                } else {
                    holder.m_textTime.setText(szTimeMarkCurrent);
                    holder.m_textTime.setVisibility(View.VISIBLE);
                }
            }

            RelativeLayout.LayoutParams paramOfHeader = (RelativeLayout.LayoutParams) holder.m_viewUserHeader
                    .getLayoutParams();
            RelativeLayout.LayoutParams paramOfMessage = (RelativeLayout.LayoutParams) holder.m_layoutChatForm
                    .getLayoutParams();
            RelativeLayout.LayoutParams paramOfRed = (RelativeLayout.LayoutParams) holder.m_layoutRed
                    .getLayoutParams();
            LinearLayout.LayoutParams paramOfRedName = (LinearLayout.LayoutParams) holder.m_textRedName
                    .getLayoutParams();
            LinearLayout.LayoutParams paramOfRedTitle = (LinearLayout.LayoutParams) holder.m_layoutRedTitle
                    .getLayoutParams();

            // Own messages sit on the right with the "to" bubble and no name; the contact's sit on
            // the left with the name and the "from" bubble.
            if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                ImageLoaderUtil.setHeader(holder.m_viewUserHeader, m_localUserInfo);
                holder.m_textName.setText(m_localUserInfo.m_szNickName);
                holder.m_textName.setVisibility(View.GONE);

                // addRule with 0 removes the opposite alignment left by a reused row, so a row can
                // switch sides.
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
                paramOfMessage.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfMessage.addRule(RelativeLayout.LEFT_OF,
                        R.id.view_header);
                paramOfMessage.setMargins(100, 0, 10, 0);
                holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
                holder.m_layoutChatForm
                        .setBackgroundResource(R.drawable.selector_chatform_to);
                holder.m_layoutChatForm.setGravity(Gravity.RIGHT
                        | Gravity.CENTER_VERTICAL);

                paramOfRed.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfRed.addRule(RelativeLayout.LEFT_OF,
                        R.id.view_header);
                paramOfRed.setMargins(100, 0, 10, 0);
                holder.m_layoutRed.setLayoutParams(paramOfRed);
                holder.m_layoutRed.setBackgroundResource(R.mipmap.redbag_right);
                paramOfRedName.setMargins(22, CMTool.dip2px(20), 0, 0);
                holder.m_textRedName.setLayoutParams(paramOfRedName);
                paramOfRedTitle.setMargins(0, CMTool.dip2px(10), 15, 0);
                holder.m_layoutRedTitle.setLayoutParams(paramOfRedTitle);
            } else {
                ImageLoaderUtil.setHeader(holder.m_viewUserHeader, m_toUserInfo);
                holder.m_textName.setText(m_toUserInfo.m_szNickName);
                holder.m_textName.setGravity(Gravity.LEFT);
                holder.m_textName.setVisibility(View.VISIBLE);

                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
                paramOfMessage.addRule(RelativeLayout.LEFT_OF, 0);
                paramOfMessage.addRule(RelativeLayout.RIGHT_OF,
                        R.id.view_header);
                paramOfMessage.setMargins(10, 10, 100, 0);
                holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
                holder.m_layoutChatForm
                        .setBackgroundResource(R.drawable.selector_chatform_from);
                holder.m_layoutChatForm.setGravity(Gravity.LEFT
                        | Gravity.CENTER_VERTICAL);

                paramOfRed.addRule(RelativeLayout.LEFT_OF, 0);
                paramOfRed.addRule(RelativeLayout.RIGHT_OF,
                        R.id.view_header);
                paramOfRed.setMargins(10, 10, 100, 0);
                holder.m_layoutRed.setBackgroundResource(R.mipmap.redbag_left);
                holder.m_layoutRed.setLayoutParams(paramOfRed);
                paramOfRedName.setMargins(32, CMTool.dip2px(20), 0, 0);
                holder.m_textRedName.setLayoutParams(paramOfRedName);
                paramOfRedTitle.setMargins(136, CMTool.dip2px(10), 0, 0);
                holder.m_layoutRedTitle.setLayoutParams(paramOfRedTitle);
            }

            // A positive red-envelope id shows the envelope layout instead of the bubble, with the
            // message remark as its title.
            if (message.m_ulRedenvelopeID > 0) {
                holder.m_layoutRed.setVisibility(View.VISIBLE);
                holder.m_layoutChatForm.setVisibility(View.GONE);
                holder.m_textRedTitle.setText(message.m_szRemark);
            } else {
                holder.m_layoutRed.setVisibility(View.GONE);
                holder.m_layoutChatForm.setVisibility(View.VISIBLE);
                // Voice item: shows the clip length as digits plus a quote mark (5 becomes 5"),
                // and the static speaker icon for the sender's side.
                if (message.m_ulAudioCount > 0) { // 语音消息
                    holder.m_textMessage.setText(String.format("%d\"",
                            message.m_ulAudioCount));
                    holder.m_imageVoice.setVisibility(View.VISIBLE);
                    holder.m_textMessage.setVisibility(View.VISIBLE);
                    holder.m_imageMessage.setVisibility(View.GONE);
                    if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                        holder.m_imageVoice
                                .setImageResource(R.mipmap.chatto_voice_playing);
                    } else {
                        holder.m_imageVoice
                                .setImageResource(R.mipmap.chatfrom_voice_playing);
                    }
                } else {
                    // The picture branch is chosen by the "[图片]" marker in the converted text, not
                    // by m_ulBmpCount.
                    String szMsg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
                    if (szMsg.contains("[图片]")) {
                        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.m_imageMessage.getLayoutParams();
                        int nWidth = 0;
                        int nHeight = 0;
                        // Any parse failure leaves both sizes at 0, so both fall back to 150 dp
                        // below.
                        try {
                            nWidth = Integer.parseInt(message.m_szImageWidth);
                            nHeight = Integer.parseInt(message.m_szImageHeight);
                        } catch (Exception e) {
                            nWidth = 0;
                        }

                        if (nWidth == 0)
                            nWidth = CMTool.dip2px(150);

                        if (nHeight == 0)
                            nHeight = CMTool.dip2px(150);

                        // The returned pair sets the view's width and height and is also sent with
                        // the server image URL below.
                        int[] result = CMTool.compressionImage(150, 150, nWidth, nHeight);
                        imageParams.width = result[0];
                        imageParams.height = result[1];
                        holder.m_imageMessage.setLayoutParams(imageParams);
                        holder.m_imageMessage.setVisibility(View.VISIBLE);
                        holder.m_textMessage.setVisibility(View.GONE);

                        // A file named by m_szResources that exists in PIC_DIR is loaded from
                        // disk. Otherwise, or with no resource name, the picture is fetched by
                        // message UID and picture number at the view's size.
                        if (message.m_szResources != null && message.m_szResources.length() > 0) {
                            File imageFile = new File(CMTool.PIC_DIR + File.separator + message.m_szResources);
                            if (!imageFile.exists()) {
                                String photoURL = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "user", message.m_ulBmpNum, imageParams.width, imageParams.height);
                                ImageLoaderUtil.defaultImage(holder.m_imageMessage, photoURL, R.mipmap.default_chat_bg);
                            } else {
                                String photoURL = "file://" + CMTool.PIC_DIR + File.separator + message.m_szResources;
                                ImageLoaderUtil.defaultImage(holder.m_imageMessage, photoURL, R.mipmap.default_chat_bg);
                            }
                        } else {
                            String photoURL = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "user", message.m_ulBmpNum, imageParams.width, imageParams.height);
                            ImageLoaderUtil.defaultImage(holder.m_imageMessage, photoURL, R.mipmap.default_chat_bg);
                        }
                    } else {
                        holder.m_imageMessage.setVisibility(View.GONE);
                        holder.m_textMessage.setVisibility(View.VISIBLE);
                        // Rendering as HTML lets m_imgGetter turn img tags into emoticon tiles or
                        // bitmap thumbnails.
                        holder.m_textMessage.setText(Html.fromHtml(szMsg, m_imgGetter, null));
                    }
                    holder.m_imageVoice.setVisibility(View.GONE);
                    holder.m_textMessage.setLinksClickable(false);
                }
            }

            // On a long press, records the item and shows the action popup above the bubble.
            holder.m_layoutChatForm
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Keeps this row's TextView for the popup's copy action and for the
                            // colour reset on dismiss.
                            m_popTextView = getTextView(position);
                            String szMsg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
                            if (szMsg != null) {
                                // Pictures, inline images and voice clips can only be deleted, so
                                // copy, forward and both dividers are hidden. Plain text shows all
                                // three actions.
                                if (szMsg.contains("[图片]") || szMsg.contains("<img src=") || message.m_ulAudioCount > 0) {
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
                            // A vertical offset of minus the bubble height minus 60 px places the
                            // popup above the bubble instead of below it.
                            m_popupWindow.showAsDropDown(v, 0, -height
                                    - 60);
                            return true;
                        }
                    });

            // Tapping an avatar opens the profile, with request code 20, only for the contact;
            // one's own avatar does nothing.
            holder.m_viewUserHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID) {
                        Intent intent = new Intent(ShowUserChatLogActivity.this, UserInfoActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putParcelable("cn.evvomex.ImsUserInfo", m_toUserInfo);
                        intent.putExtras(mBundle);
                        startActivityForResult(intent, 20);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
            });

            // Opens the envelope details. The contact's id is added only when the contact sent the
            // envelope.
            holder.m_layoutRed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShowUserChatLogActivity.this, RedbagDetailListActivity.class);
                    if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID) {
                        intent.putExtra("comfrom", m_toUserInfo.m_szNickName);
                        intent.putExtra("userid", m_toUserInfo.m_ulUserID);
                    } else {
                        intent.putExtra("comfrom", m_localUserInfo.m_szNickName);
                    }
                    intent.putExtra("title", message.m_szRemark);
                    // The amount is in cents; 250 becomes "2.5".
                    intent.putExtra("money", message.m_ulRedenvelopeMoney
                            / 100f + "");
                    intent.putExtra("isgroup", false);
                    intent.putExtra("id",
                            message.m_ulRedenvelopeID);
                    jumpActivity(intent);
                }
            });
            return convertView;
        }

        // 获取被长按条目的TextView对象
        public TextView getTextView(int itemIndex) {
            // Maps an adapter position to a ListView child by subtracting the first visible
            // position: position 12 with first visible 9 is child 3. A position above the visible
            // rows gives null.
            TextView view = null;
            int first = m_listViewChat.getFirstVisiblePosition();
            if (itemIndex - first >= 0) {
                View itemView = m_listViewChat.getChildAt(itemIndex
                        - first);
                // Looks up text_message again and stores it in the holder before returning it.
                ViewHolder hold = (ViewHolder) itemView.getTag();
                hold.m_textMessage = (TextView) itemView
                        .findViewById(R.id.text_message);
                view = hold.m_textMessage;
            }

            return view;
        }

        /**
         * Views of one row, found once when the row is inflated.
         */
        public final class ViewHolder {
            public ImageView m_viewUserHeader;
            public TextView m_textMessage;
            public ImageView m_imageMessage;
            public TextView m_textName;
            public TextView m_textRedTitle;
            public TextView m_textRedName;
            public TextView m_textTime;
            public LinearLayout m_layoutChatForm;
            public ImageView m_imageVoice;
            public LinearLayout m_layoutChatFormText;
            public LinearLayout m_layoutRed;
            public RelativeLayout m_layoutRedTitle;
            public ProgressBar m_ProgressBar;
            public ImageView m_imageSendError;
            public ChatFormClickPram m_pram;
        }
    }

    /**
     * Click parameters for a bubble: the message now bound to it, and its voice icon, which
     * playback animates.
     */
    private class ChatFormClickPram {
        public ImsMessage m_msg;
        public ImageView m_image;
    }

    /**
     * Shared bubble click handler. It opens the full-size viewer for picture items and plays voice
     * items, downloading them first when needed.
     */
    private class ChatFormClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
            if (pram != null) {
                final ImsMessage imsMsg = pram.m_msg;
                final ImageView imageMark = pram.m_image;
                // Picture items, including split pieces, have m_ulBmpCount above 0.
                if (imsMsg != null && imsMsg.m_ulBmpCount > 0) { // 图片消息
                    Intent mainIntent = new Intent(ShowUserChatLogActivity.this, BigImageViewActivity.class);
                    mainIntent.putExtra("msgid", imsMsg.m_szUID);
                    mainIntent.putExtra("resources", imsMsg.m_szResources);
                    mainIntent.putExtra("bmpnum", imsMsg.m_ulBmpNum);
                    mainIntent.putExtras(mainIntent);
                    startActivity(mainIntent);
                }

                if (imsMsg != null && imsMsg.m_ulAudioCount > 0) { // 音频消息
                    // Voice files are stored as sender-receiver-time.amr under RECORD_DIR, for
                    // example 7-9-1500.amr, so later taps on the same clip find the file.
                    final String filePath = String.format("%s/%d-%d-%d.amr", CMTool.RECORD_DIR, imsMsg.m_ulFromUserID, imsMsg.m_ulToUserID, imsMsg.m_ulTime);
                    File voiceFile = new File(filePath);
                    if (!voiceFile.exists()) {
                        getChatVoice(imsMsg, imageMark, filePath);
                    } else {
                        palyVoice(imsMsg, imageMark, filePath);
                    }
                }
            }
        }
    }

    /**
     * Toggles playback on the one shared MediaPlayer and animates imageMark while it plays. A tap
     * while anything is playing stops it instead of starting this clip.
     */
    private void palyVoice(final ImsMessage imsMsg, final ImageView imageMark, final String filePath) {
        try {
            // Created on the first play and reused afterwards.
            if (null == m_mediaPlayer) {
                m_mediaPlayer = new MediaPlayer();
            }

            if (m_mediaPlayer.isPlaying()) {
                m_mediaPlayer.stop();
                Log.i("RECORD", "PLAYER   stop");
            } else {
                // reset clears the previous source so setDataSource can be called again; prepare
                // blocks until the file is ready.
                m_mediaPlayer.reset();
                m_mediaPlayer.setDataSource(filePath);
                m_mediaPlayer.prepare();
                m_mediaPlayer.start();
                Log.i("RECORD", "PLAYER   playing...");
            }

            // Runs on the main thread so the background loop below can change the icon. Values 0,
            // 1 and 2 pick animation frames, -1 restores the resting icon, and the sender picks
            // the from or to variant.
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case -1: {
                            if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatto_voice_playing);
                            } else {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing);
                            }
                            break;
                        }
                        case 0: {
                            if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatto_voice_playing_f1);
                            } else {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f1);
                            }
                            break;
                        }
                        case 1: {
                            if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatto_voice_playing_f2);
                            } else {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f2);
                            }
                            break;
                        }
                        case 2: {
                            if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatto_voice_playing_f3);
                            } else {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f3);
                            }
                        }
                        default: {
                        }
                    }
                    super.handleMessage(msg);
                }
            };

            // Polls the player every 500 ms and cycles frames 0, 1, 2, 0, … while it plays. When
            // playback ends or was just stopped, the loop exits and the final -1 restores the
            // icon.
            new Thread(new Runnable() {
                public void run() {
                    int i = 0;
                    while (m_mediaPlayer.isPlaying()) {
                        handler.sendEmptyMessage(i % 3);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-1);
                        }
                        i++;
                    }

                    handler.sendEmptyMessage(-1);
                }
            }).start();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A missing or unreadable file shows "文件未找到".
            e.printStackTrace();
            toast("文件未找到");
            return;
        }
    }

    //获取语音文件
    private void getChatVoice(final ImsMessage imsMsg, final ImageView imageMark, final String filePath) {
        // Fetches a one-to-one chat clip by message UID; the reply holds it Base64-encoded under
        // "ret".
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchChatVoice("user", imsMsg.m_szUID);
        ContactsViewModel.FetchChatVoice(ShowUserChatLogActivity.this, call, new ResultStringCallBack() {

            @Override
            public void onSuccess(Map<String, String> map) {

                try {
                    String base64String = map.get("ret");
                    // An empty reply, or one containing "Execution Error", counts as missing and
                    // only shows a toast.
                    if (base64String != null && base64String.length() > 0 && !base64String.contains("Execution Error")) {
                        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);

                        // Writes the decoded bytes to filePath, where later taps find them through
                        // the exists check in ChatFormClickListener.
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                            bos.write(bytes, 0, bytes.length);
                            bos.flush();
                            bos.close();
                        }

                        // Plays the clip right after writing it, inside the same success callback.
                        palyVoice(imsMsg, imageMark, filePath);
                    } else {
                        Toast.makeText(ShowUserChatLogActivity.this, "文件未找到", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toast("文件未找到");
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Supplies drawables for img tags in message HTML. A source ending in ".bmp" is a bitmap file;
     * any other source is an emoticon index into m_bitmap.
     */
    Html.ImageGetter m_imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Bitmap bmp = null;
            Drawable drawable = null;
            try {
                // An existing file is decoded twice: first for its bounds only, then with the
                // sample size from CalculateInSampleSize aimed at 100x75. A missing file shows the
                // loading placeholder.
                if (source.endsWith(".bmp")) {
                    File imageFile = new File(source);
                    if (imageFile.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        bmp = BitmapFactory.decodeFile(source, options);
                        options.inSampleSize = CalculateInSampleSize(options, 100, 75);
                        options.inJustDecodeBounds = false;
                        bmp = BitmapFactory.decodeFile(source, options);
                    } else
                        bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.chat_pic_loading);

                    drawable = new BitmapDrawable(bmp);
                    drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                } else {
                    // 表情图按高度等宽切片，source 为表情序号
                    int i = Integer.parseInt(source);
                    // Example: with a 40 px high strip, index 3 gives the 40x40 tile that starts
                    // at x = 120.
                    bmp = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * i, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
                    drawable = new BitmapDrawable(bmp);
                    drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                }
            } catch (Exception e) {
                // A non-numeric source, or a tile beyond the strip, lands here, and the method
                // returns null.
                e.printStackTrace();
            }

            return drawable;
        }
    };

    /**
     * Inflates the long-press popup and wires its three actions. Each acts on m_nItem or
     * m_popTextView as set by the last long press.
     */
    private void InitPopuptWindow() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_window, null);
        m_textCopy = (TextView) popupView.findViewById(R.id.text_Copy);
        m_textDelete = (TextView) popupView.findViewById(R.id.text_delete);
        m_textFoward = (TextView) popupView.findViewById(R.id.text_forward);
        m_layoutDivider = (LinearLayout) popupView.findViewById(R.id.layout_divider);
        m_layoutDividerTwo = (LinearLayout) popupView.findViewById(R.id.layout_divider2);

        m_textCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copy puts the pressed row's text on the legacy text clipboard.
                m_popTextView.setTextColor(Color.BLACK);
                DismissPopupWindowInstance();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(ShowUserChatLogActivity.CLIPBOARD_SERVICE);
                clipboard.setText(m_popTextView.getText());
            }
        });

        m_textFoward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DismissPopupWindowInstance();
                Intent intent = new Intent(ShowUserChatLogActivity.this, SelectMemberActivity.class);
                intent.putExtra("ischat", true);
                Bundle bundle = new Bundle();
                // Forward passes the pressed message to SelectMemberActivity as a Parcelable, in
                // chat mode.
                ImsMessage message = m_listMessage.get(m_nItem);

                bundle.putParcelable("message", message);
                intent.putExtras(bundle);
                jumpActivity(intent);

            }
        });

        // Delete asks again through an action sheet before anything is removed.
        m_textDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DismissPopupWindowInstance();
                new ActionSheetDialog(ShowUserChatLogActivity.this)
                        .builder()
                        .setTitle("删除后将不会出现在您的消息记录中").setCancelable(false)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Only a message with a server UID is deleted; any other item is
                                // left as it is.
                                final ImsMessage message = m_listMessage.get(m_nItem);
                                if (message.m_szUID != null) {
                                    Call<Object> call = UtilHttpRequest.getIContactsResource().DeleteUserWordByWordId(m_application.GetLocalUserID(), message.m_szUID);
                                    ContactsViewModel.DeleteUserWordByWordId(ShowUserChatLogActivity.this, call, new ResultStringCallBack() {

                                        @Override
                                        public void onSuccess(Map<String, String> map) {

                                            // The database row is removed only after the server
                                            // confirms; the list item is already gone by then.
                                            DBMgr.DeleteUserImsMsg(message.m_ulRowID);
                                            m_adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                        }
                                    });

                                    // The item leaves the list at once and the offset drops by
                                    // one. The flag makes leaving the screen report result code
                                    // 10.
                                    m_listMessage.remove(m_nItem);
                                    m_nStartRow = m_nStartRow - 1;
                                    m_adapter.notifyDataSetChanged();
                                    m_bClearAllData = true;
                                }
                            }
                        }).show();
            }
        });

        m_popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // With a background set and outside touch enabled, a touch outside the popup dismisses it.
        m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
        m_popupWindow.setOutsideTouchable(true);
        m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Every dismissal, however triggered, resets the pressed row's text to black.
                m_popTextView.setTextColor(Color.BLACK);
            }
        });
    }

    private void DismissPopupWindowInstance() {
        if (m_popupWindow != null) {
            m_popupWindow.dismiss();
        }
    }

    /**
     * Picks a decode sample size from bounds that an inJustDecodeBounds pass has put into options.
     * Returns 1 when the image already fits.
     */
    public int CalculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // The ratio uses the shorter side. For 400x300 with target 100x75, the height gives
            // round(300/75) = 4; for 300x600, the width gives round(300/100) = 3.
            if (width > height)
                inSampleSize = Math.round((float) height / (float) reqHeight);
            else
                inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        return inSampleSize;
    }

    /**
     * Rescales the emoticon strip only when the screen density has two or more digits after the
     * decimal point. The strip keeps its height and is stretched to 60 times that height in width.
     */
    public void ResizeImage(Bitmap bitmap) {
        float scalefloat = getResources().getDisplayMetrics().density;
        String strScale = String.valueOf(scalefloat);
        // Keeps the digits after the point of the density string: 1.75 gives "75" and triggers the
        // resize, while 2.0 gives "0" and does not.
        strScale = strScale.substring(strScale.indexOf('.') + 1);
        if (strScale.length() >= 2) {
            Bitmap BitmapOrg = bitmap;
            int width = BitmapOrg.getWidth();
            int height = BitmapOrg.getHeight();
            // Example: a 40 px high strip becomes 2400x40, so each index in m_imgGetter reads a
            // 40x40 tile.
            int newWidth = height * 60;
            int newHeight = height;
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            Bitmap resizeBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
                    height, matrix, true);
            // The scaled copy replaces the static strip only when one was created.
            if (null != resizeBitmap) {
                m_bitmap = resizeBitmap;
            }
        }
    }
}
