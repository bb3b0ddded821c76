/*
 * Runs a group chat screen: it loads recent messages from the local database or pages them from
 * the server, draws text, emotion, picture, voice and red-packet rows, and sends new messages of
 * each kind. Incoming packets reach OnC2SReceivedPacket through the application's notifier, which
 * initVariables registers and onDestroy removes, and they update the shared m_listMessage that
 * MyChatAdapter draws. A sent message is listed with status 1. A one-second sweep turns it to 2
 * after ten seconds, and a MESSAGE_ACK packet sets it to 0. Paging state in m_nStartRow,
 * m_nMessageTotal and m_bIsLoading is shared by the scroll listener, the send paths and the fetch
 * callbacks, and pictures picked together are saved one by one in mTask and uploaded as one batch.
 */
package cn.evvomex.activity.contacts.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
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
import cn.evvomex.activity.contacts.redbag.RedbagGroupGrantActivity;
import cn.evvomex.activity.toDo.SelectMemberActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.interfaces.IRedbagResource;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ImRedMessage;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsGroupMemberItem;
import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.model.ImsMessageItem;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.UploadFileUtil;
import cn.evvomex.utils.VoiceRecorder;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.view.ActionSheetDialog;
import cn.evvomex.view.localalbum.common.LocalImageHelper;
import cn.evvomex.view.localalbum.ui.LocalAlbum;
import cn.evvomex.view.localalbum.widget.LoadingDialog;
import cn.evvomex.viewModel.ContactsViewModel;
import cn.evvomex.viewModel.UtilModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

// 群聊界面
@SuppressLint("DefaultLocale") public class GroupChatActivity extends BaseActivity implements IPacketNotify {

    /**
     * Dispatches each packet from the application's notifier by namespace and command. Packets of
     * other namespaces, and unknown commands, are ignored. The handlers that redraw rows use
     * m_adapter, which exists only when initViews found both the group and the local user;
     * otherwise initViews removes this listener again.
     */
    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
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
            } else if (szCmd.equals("MESSAGE_ACK")) {
                // MESSAGE_ACK marks one of the local user's sent messages as delivered. The list
                // is searched from the newest end for the first own message whose row id equals
                // the packet's ack attribute. That message takes the server message id and status
                // 0, which hides its sending spinner, and the search stops.
                for (int i = m_listMessage.size() - 1; i > -1; i--) {
                    ImsGroupMessage message = m_listMessage.get(i);
                    if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                        if (message.m_ulRowID == InCmdPacket.GetAttribUL("ack")) {
                            message.m_szUID = InCmdPacket.GetAttrib("msgid");
                            message.m_ulMessageStatus = 0;
                            m_adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        } else if (szXNS.equals("USER_CHAT_ACTIVITY")) {
            // A BMP_DOWNLOAD_FINISH packet of the USER_CHAT_ACTIVITY namespace redraws the rows in
            // place, so a picture that has just arrived can show.
            if (szCmd.equals("BMP_DOWNLOAD_FINISH")) {
                OnInnerPacket();
            }
        }
    }

    // 选择照片
    private static final int RESULT_LOAD_IMAGE = 0x1234;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera shot. The album
     * picker uses request code 2 and the group details screen uses 10.
     */
    private static final int RESULT_CAMERA_IMAGE = 0x4321;
    private RelativeLayout m_layoutWord, m_layoutEmotions;
    private LinearLayout m_layoutMore;
    private LinearLayout m_layoutChatMoreMain;
    private ImageView m_imageChatMore, m_imageVoice, m_image1, m_image2, m_image3;
    private EditText m_editMessage;
    private Button m_btnRecord;
    private Button m_btnSend;
    private ListView m_listViewChat;
    private MediaPlayer m_mediaPlayer;
    private MyApplication m_application;
    private ImsUserInfo m_localUserInfo;
    private ImsGroupInfo m_grouInfo;
    private List<ImsGroupMessage> m_listMessage;
    /**
     * Group id from the launching intent's groupid extra, 0 when the extra is absent. Packets and
     * events are compared with it or with m_grouInfo.m_ulGroupID.
     */
    private long m_ulGroupID;
    private GridView m_gridEmotions;
    private GridView m_gridEmotions1;
    private GridView m_gridEmotions2;
    private List<View> m_AllViews = new ArrayList<View>();
    /**
     * Paging offset passed to the local database and the server. It grows by each page fetched and
     * by each message sent here, and shrinks by one per deleted message, so the next older page
     * starts after the rows already shown.
     */
    private int m_nStartRow;
    /**
     * Page size for history requests. initVariables sets it to 10.
     */
    private int m_nRowCount;
    /**
     * Count that the scroll listener compares with m_nStartRow to decide whether older history may
     * remain. It is set from fetch results, and from m_nStartRow after each send.
     */
    private long m_nMessageTotal;
    /**
     * Number of messages the last local-database read returned, counted before picture splitting.
     * The scroll listener treats 1 to 10 of them with no total yet as a reason to reload from the
     * server.
     */
    private int m_nLocalHistoryCount;
    private ViewPager m_ViewPager;
    /**
     * True while the text input row is shown, false while the hold-to-talk button replaces it.
     */
    private boolean m_bIsWordInput = true;
    /**
     * Set while a server history request is in flight, so idle scrolls at the top do not start a
     * second one.
     */
    private boolean m_bIsLoading = false;
    /**
     * File the camera was asked to write its picture to. onActivityResult reads it back for
     * RESULT_CAMERA_IMAGE.
     */
    private String m_szCapturePath = null;
    private MyChatAdapter m_adapter;
    /**
     * Emotion sprite used by every emotion lookup. Tile i is the square whose side is getHeight()
     * and which starts at x = i * getHeight(). The field is static, so all instances of this
     * screen share it.
     */
    private static Bitmap m_bitmap;
    private VoiceRecorder m_voiceRecorder;
    /**
     * The local user's member entry in this group. When it has a non-empty member name, outgoing
     * messages and red packets are labelled with that name instead of the nickname.
     */
    private ImsGroupMemberItem m_memberItem;

    /**
     * Supplies images to Html.fromHtml when a text row is drawn. A source ending in .bmp is a
     * picture path; it is decoded only when the file exists inside CMTool.PIC_DIR, and any other
     * .bmp source gets a fixed placeholder resource. Any other source is parsed as an emotion
     * index into the sprite. Any exception, such as a source that is not a number, leaves the
     * drawable null.
     */
    Html.ImageGetter m_imgGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                Bitmap bmp = null;
                if (source.endsWith(".bmp")) {
                    File bmpFile = new File(source);
                    if (bmpFile.exists() && isInPicDir(bmpFile)) {
                        // Two-pass decode. The first pass reads only the bounds, so
                        // calculateInSampleSize can pick a factor that brings the picture near 100
                        // by 75 before any pixels are loaded.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(source, options);
                        options.inSampleSize = calculateInSampleSize(options, 100, 75);
                        options.inJustDecodeBounds = false;
                        bmp = BitmapFactory.decodeFile(source, options);
                    } else {
                        bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.cfea_aa_f_bea_ef);
                    }
                    drawable = new BitmapDrawable(bmp);
                    drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                } else {
                    int index = Integer.parseInt(source);
                    // Cuts tile index out of the sprite. With a sprite 40 pixels high, index 3 is
                    // the 40 by 40 square that starts at x = 120.
                    Bitmap pic = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * index, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
                    drawable = new BitmapDrawable(pic);
                    drawable.setBounds(0, 0, pic.getWidth(), pic.getHeight());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }
    };

    /**
     * Compares canonical paths, which resolve dot segments and links, and requires the picture
     * directory plus a separator as prefix. With PIC_DIR at /a/pic, /a/pic/x.bmp passes, while
     * /a/pic2/x.bmp and /a/pic/../x.bmp do not. An IOException thrown here is caught by the image
     * getter.
     */
    private boolean isInPicDir(File file) throws IOException {
        String base = new File(CMTool.PIC_DIR).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    Handler handler = new Handler();
    private int TIME = 1000;// 每隔1s
    /**
     * Send-timeout sweep. Every TIME milliseconds it marks any message still pending (status 1)
     * for more than 10 seconds as failed (status 2), which getView shows as the error icon, and
     * then reposts itself. Once started it keeps running until onDestroy removes it; an exception
     * ends the run without reposting.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                for (ImsGroupMessage imsMessage : m_listMessage) {
                    if (imsMessage.m_ulMessageStatus == 1) {
                        if (CMTool.getUnixTime() - imsMessage.m_ulTime > 10) {
                            imsMessage.m_ulMessageStatus = 2;
                            m_adapter.notifyDataSetChanged();
                        }
                    }
                }
                handler.postDelayed(this, TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // 多条图片我消息
    private List<String> m_path = new ArrayList<String>();
    private int m_nBmpFailed = 0; // pictures of the batch that could not be saved
    /**
     * Picture messages of the current batch that were saved, kept in step with m_path. When the
     * batch is complete, mTask copies both lists for the upload and clears them.
     */
    private List<ImsGroupMessage> m_message = new ArrayList<ImsGroupMessage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Layout inflated for this screen; initViews looks up its views by id in it.
     */
    @Override
    public int getMainLayout() {
        return R.layout.dialog_pay_pwd;
    }

    /**
     * Runs before initViews, which depends on what it sets: the sprite, the packet-listener
     * registration, the local user, the group looked up from the groupid extra, and the page size.
     * A missing msgid extra becomes an empty string, so later comparisons need no null check.
     */
    @Override
    protected void initVariables() {
        m_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coin_server);
        m_application = (MyApplication) getApplication();
        m_application.AddPacketNotifyListener(this);
        m_localUserInfo = m_application.GetLocalUserInfo();
        m_szMsgId = getIntent().getStringExtra("msgid");
        if (m_szMsgId == null) {
            m_szMsgId = "";
        }
        m_ulGroupID = getIntent().getLongExtra("groupid", 0);
        // Null when the application does not know this group; initViews and onResume check for
        // that.
        m_grouInfo = m_application.GetGroupInfo(m_ulGroupID);

        m_nStartRow = 0;
        m_nRowCount = 10;
        // Rescales the sprite before any emotion is cut from it.
        ResizeImage(m_bitmap);

        // Clears the unread count of this group's entry in the recent-message list. Only the first
        // matching entry is reset.
        for (ImsMessageItem imsMessageItem : m_application.m_IMCImpl.GetImsRecentMessageItem()) {
            long ulGroupID = imsMessageItem.m_imsGroupMessageItem.m_ulGroupID;
            if (ulGroupID == m_ulGroupID) {
                imsMessageItem.m_nMessageCount = 0;
                break;
            }
        }

    }

    /**
     * Binds the views. When both the group and the local user are known, it loads the first page
     * of history and installs every input and list listener. Otherwise it shows a toast, stops
     * receiving packets and hides the details button.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initViews(Bundle savedInstanceState) {

        m_listViewChat = (ListView) findViewById(R.id.view41);
        // 输入框
        m_editMessage = (EditText) findViewById(R.id.View61);
        // 发送按钮
        m_btnSend = (Button) findViewById(R.id.arrowimage_signup_telephone);
        m_imageChatMore = (ImageView) findViewById(R.id.view5);
        m_imageVoice = (ImageView) findViewById(R.id.view51);
        m_layoutWord = (RelativeLayout) findViewById(R.id.rl_theme);
        m_btnRecord = (Button) findViewById(R.id.View6);
        m_layoutMore = (LinearLayout) findViewById(R.id.View71);
        m_layoutMore.setVisibility(View.GONE);
        m_gridEmotions = (GridView) findViewById(R.id.text_company_industry);
        m_layoutEmotions = (RelativeLayout) findViewById(R.id.View7);
        m_image1 = (ImageView) findViewById(R.id.image_to_do);
        m_image2 = (ImageView) findViewById(R.id.text_to_do_title);
        m_image3 = (ImageView) findViewById(R.id.rl_address);
        setShowRight1Image(true);
        setResourceRight1Image(R.mipmap.find_money);

        m_editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bProcessed = true;
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
                // The IME send action or the Enter key sends the message. Only
                // the key-down half sends, so one Enter press does not send twice.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 获取edittext内容
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Blank or whitespace-only input sends nothing but is still reported as
                        // handled. The message is labelled with the member name when one is set,
                        // typed emotion names are converted by CMTool.ChinaToEmotionReplace, and
                        // the font fields are fixed values.
                        if (!"".equals(m_editMessage.getText().toString().trim()) && m_editMessage.getText().toString().trim() != null) {
                            ImsGroupMessage message = new ImsGroupMessage();
                            message.m_ulGroupID = m_grouInfo.m_ulGroupID;
                            message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
                            if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
                                message.m_szFromUserName = m_memberItem.m_szMemberName;
                            } else {
                                message.m_szFromUserName = m_localUserInfo.m_szNickName;
                            }
                            message.m_szLinkName = m_localUserInfo.m_szUserName;
                            message.m_ulTime = CMTool.getUnixTime();
                            message.m_szMessage = CMTool.ChinaToEmotionReplace(m_editMessage.getText().toString());
                            // When both the opening and the closing emotion marker remain after
                            // conversion, every marker is stripped, so the separators are not sent
                            // as text.
                            if (message.m_szMessage.contains("&&$&") && message.m_szMessage.contains("&$&&")) {
                                message.m_szMessage = message.m_szMessage.replace("&&$&", "").replace("&$&&", "");
                            }
                            message.m_ulFontSize = 9;
                            message.m_ulFontColor = 0;
                            message.m_ulFontFlag = 0;
                            message.m_szFontFace = "宋体";
                            SendMessage(message);
                        }
                    } else {
                        // The key-up half of Enter is reported as unhandled.
                        bProcessed = false;
                    }
                } else {
                    bProcessed = false;
                }
                return bProcessed;
            }
        });

        m_ViewPager = (ViewPager) findViewById(R.id.text_gender);
        m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int index) {
            }

            @Override
            public void onPageScrolled(int index, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                // All three page dots are reset before the selected page's dot is highlighted. A
                // page index past 2 leaves every dot reset.
                m_image1.setImageResource(R.drawable.shape_all_corner_all_line);
                m_image2.setImageResource(R.drawable.shape_all_corner_all_line);
                m_image3.setImageResource(R.drawable.shape_all_corner_all_line);
                switch (index) {
                    case 0:
                        m_image1.setImageResource(R.drawable.shape_backgroud);
                        break;
                    case 1:
                        m_image2.setImageResource(R.drawable.shape_backgroud);
                        break;
                    case 2:
                        m_image3.setImageResource(R.drawable.shape_backgroud);
                        break;
                    default:
                        break;
                }
            }
        });

        // All chat wiring depends on both the group and the local user being known. Otherwise a
        // toast is shown and the list stays without an adapter.
        if (m_grouInfo != null && m_localUserInfo != null) {
            // The adapter has to exist before FetchChatLog runs, because FetchChatLog notifies it.
            m_listMessage = new ArrayList<ImsGroupMessage>();
            m_adapter = new MyChatAdapter();
            m_listViewChat.setAdapter(m_adapter);
            m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
            if (m_nLocalHistoryCount != 0) {
                ImsGroupMessage message = null;
                // Finds the newest cached message that has a real server id, meaning one that is
                // not empty and not the text null.
                for (int i = m_listMessage.size() - 1; i > -1; i--) {
                    ImsGroupMessage imsMessage = m_listMessage.get(i);
                    if (imsMessage.m_szUID != null && imsMessage.m_szUID.length() > 0 && !imsMessage.m_szUID.equals("null")) {
                        message = imsMessage;
                        break;
                    }
                }
                // Chooses between the local cache and the server. The cache is shown when the
                // caller passed no msgid, or when that id equals the newest cached id; otherwise
                // the first page is requested from the server, whose reply replaces the list. An
                // empty cache always goes to the server.
                if (message == null || message.m_szUID == null || message.m_szUID.length() == 0) {
                    if (m_szMsgId == null || m_szMsgId.length() == 0 || m_szMsgId.equals("null")) {
                        // Using the cache counts its rows as already fetched, so paging continues
                        // after them.
                        m_nStartRow += m_nLocalHistoryCount;
                        m_nMessageTotal = m_nLocalHistoryCount;

                        m_listViewChat.setSelection(m_listMessage.size() - 1);
                    } else {
                        FetchHistoryWord();
                    }
                } else {
                    if (message.m_szUID.equals(m_szMsgId) || m_szMsgId == null || m_szMsgId.length() == 0 || m_szMsgId.equals("null")) {
                        m_nStartRow += m_nLocalHistoryCount;
                        m_nMessageTotal = m_nLocalHistoryCount;

                        m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
                    } else {
                        FetchHistoryWord();
                    }
                }
            } else {
                FetchHistoryWord();
            }

            setTitle(m_grouInfo.m_szGroupName);

            m_listViewChat.setSelected(true);
            m_listViewChat.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Once scrolling is idle, loading is triggered only when the list
                    // stops at its first row and no fetch is already running.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        if (!m_bIsLoading) {
                            int position = m_listViewChat.getFirstVisiblePosition();
                            if (position == 0) {
                                // A cache-only view of 1 to 10 rows with no total yet is discarded
                                // and replaced by the server's history. When the offset already
                                // exceeds the total, nothing is requested. Otherwise the next
                                // older page is fetched.
                                if (m_nMessageTotal == 0 && m_nLocalHistoryCount <= 10 && m_nLocalHistoryCount > 0) {
                                    m_nLocalHistoryCount = 0;
                                    m_listMessage.clear();
                                    m_adapter.notifyDataSetChanged();
                                    FetchHistoryWord();
                                } else if (m_nStartRow > m_nMessageTotal) {

                                } else {
                                    FetchHistoryWord();
                                }
                            }

                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Builds the same message as the editor send action. Here, blank input is also cleared
            // from the field.
            m_btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!"".equals(m_editMessage.getText().toString().trim()) && m_editMessage.getText().toString().trim() != null) {
                        ImsGroupMessage message = new ImsGroupMessage();
                        message.m_ulGroupID = m_grouInfo.m_ulGroupID;
                        message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
                        if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
                            message.m_szFromUserName = m_memberItem.m_szMemberName;
                        } else {
                            message.m_szFromUserName = m_localUserInfo.m_szNickName;
                        }
                        message.m_szLinkName = m_localUserInfo.m_szUserName;
                        message.m_ulTime = CMTool.getUnixTime();
                        message.m_szMessage = CMTool.ChinaToEmotionReplace(m_editMessage.getText().toString());
                        if (message.m_szMessage.contains("&&$&") && message.m_szMessage.contains("&$&&")) {
                            message.m_szMessage = message.m_szMessage.replace("&&$&", "").replace("&$&&", "");
                        }
                        message.m_ulFontSize = 9;
                        message.m_ulFontColor = 0;
                        message.m_ulFontFlag = 0;
                        message.m_szFontFace = "宋体";
                        SendMessage(message);
                    } else {
                        m_editMessage.getText().clear();
                    }
                }
            });

            // Switches between the text row and the hold-to-talk button, closing the more panel
            // and the keyboard first. The icon changes to show the other mode.
            m_imageVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    m_layoutMore.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
                    if (m_bIsWordInput) {
                        m_bIsWordInput = false;
                        m_imageVoice.setImageResource(R.drawable.rc_voip_video_left);
                        m_layoutWord.setVisibility(View.GONE);
                        m_btnRecord.setVisibility(View.VISIBLE);
                    } else {
                        m_bIsWordInput = true;
                        m_imageVoice.setImageResource(R.drawable.rc_white_bg_shape);
                        m_layoutWord.setVisibility(View.VISIBLE);
                        m_btnRecord.setVisibility(View.GONE);
                    }
                }
            });

            // Forces text mode, then shows or hides the more panel. The panel's option view is
            // inflated once and reused, and each option handler hides the panel again after use.
            m_imageChatMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // 隐藏输入法键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
                    m_bIsWordInput = true;
                    m_imageVoice.setImageResource(R.drawable.rc_white_bg_shape);
                    m_layoutWord.setVisibility(View.VISIBLE);
                    m_btnRecord.setVisibility(View.GONE);

                    // Built on the first press only, so the four option listeners are attached
                    // once.
                    if (m_layoutChatMoreMain == null) {
                        m_layoutChatMoreMain = (LinearLayout) LayoutInflater.from(GroupChatActivity.this).inflate(R.layout.fragment_server_space_offline, null);
                        LinearLayout layoutChatMoreEmotion = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.cmbkb_tvNote);
                        LinearLayout layoutChatMorePic = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.cmbkb_tvComplete);
                        LinearLayout layoutChatMoreCamera = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.cmbkb_tvLabel);
                        LinearLayout layoutChatMoreRed = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.edit_cmbinput);

                        layoutChatMoreEmotion.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (m_gridEmotions == null) {
                                    m_gridEmotions = getEmotion(0);
                                    m_gridEmotions1 = getEmotion(1);
                                    m_gridEmotions2 = getEmotion(2);
                                }

                                m_layoutMore.removeAllViews();
                                // m_AllViews is refilled with the three pages on every press. The
                                // pager's count follows its size.
                                m_AllViews.clear();
                                m_AllViews.add(m_gridEmotions);
                                m_AllViews.add(m_gridEmotions1);
                                m_AllViews.add(m_gridEmotions2);
                                // A fresh pager adapter reads the refilled m_AllViews, and
                                // m_layoutEmotions replaces the option view inside the panel.
                                MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
                                m_ViewPager.setAdapter(myViewPagerAdapter);
                                myViewPagerAdapter.notifyDataSetChanged();
                                m_layoutMore.addView(m_layoutEmotions);
                            }
                        });

                        layoutChatMorePic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GroupChatActivity.this, LocalAlbum.class);
                                // Request code 2 is the one onActivityResult expects from the
                                // album picker. The chosen pictures are read from
                                // LocalImageHelper, not from the result intent.
                                startActivityForResult(intent, 2);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                m_layoutMore.setVisibility(View.GONE);
                            }
                        });

                        layoutChatMoreCamera.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getImageFromCamera();
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                m_layoutMore.setVisibility(View.GONE);
                            }
                        });

                        layoutChatMoreRed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GroupChatActivity.this, RedbagGroupGrantActivity.class);
                                // The red-packet screen receives the member count (1 when the
                                // member list is not loaded), the group id and the name the sender
                                // appears under.
                                List<ImsGroupMemberItem> listMember = m_application.GetGroupMemberList(m_grouInfo.m_ulGroupID + "");
                                if (listMember == null) {
                                    intent.putExtra("membernum", 1);
                                } else {
                                    intent.putExtra("membernum", listMember.size());
                                }
                                intent.putExtra("groupid", m_ulGroupID);
                                if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
                                    intent.putExtra("nickname", m_memberItem.m_szMemberName);
                                } else {
                                    intent.putExtra("nickname", m_localUserInfo.m_szNickName);

                                }
                                jumpActivity(intent);
                                m_layoutMore.setVisibility(View.GONE);
                            }
                        });
                    }

                    if (m_layoutMore.getVisibility() == View.GONE) {
                        m_layoutMore.removeAllViews();
                        m_layoutMore.addView(m_layoutChatMoreMain);
                        m_layoutMore.setVisibility(View.VISIBLE);
                    } else {
                        m_layoutMore.setVisibility(View.GONE);
                    }
                }
            });

            // Touching the input scrolls to the newest row and hides the more panel. Returning
            // false still lets the EditText take focus and place the cursor.
            m_editMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
                    m_adapter.notifyDataSetChanged();
                    m_layoutMore.setVisibility(View.GONE);
                    return false;
                }
            });

            // Hold-to-talk. Pressing starts recording into temp.amr, and the recorder and its
            // callback are created on first use. Releasing with the finger above the button
            // (negative y) cancels; releasing on it stops, and the callback set here sends the
            // clip. Moving the finger updates the hint, and a cancelled gesture cancels the
            // recording. Returning false leaves the button's own touch handling in place.
            m_btnRecord.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.i("RECORD", "RECORD   ACTION_DOWN");
                            m_btnRecord.setBackgroundResource(R.drawable.selector_shape_round_gray_to_white);
                            m_btnRecord.setText("松开  结束");
                            if (m_voiceRecorder == null) {
                                m_voiceRecorder = new VoiceRecorder(GroupChatActivity.this);
                                m_voiceRecorder.SetCallBack(new MyRecorderCallBack());
                            }
                            m_voiceRecorder.Start("temp.amr");
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            Log.i("RECORD", "RECORD   ACTION_UP");
                            m_btnRecord.setBackgroundResource(R.drawable.selector_shape_round_gray);
                            m_btnRecord.setText("按住  说话");
                            if (event.getY() < 0) {
                                m_voiceRecorder.Cancel();
                            } else {
                                m_voiceRecorder.Stop();
                            }
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            if (event.getY() < 0) {
                                m_btnRecord.setText("松开取消发送");
                            } else {
                                m_btnRecord.setText("松开  结束");
                            }
                        }
                        break;
                        case MotionEvent.ACTION_CANCEL: {
                            m_voiceRecorder.Cancel();
                            m_btnRecord.setBackgroundResource(R.drawable.selector_shape_round_gray);
                            m_btnRecord.setText("按住  说话");
                        }
                        break;
                    }

                    return false;
                }
            });
            // Creates the long-press popup once for this screen.
            getPopupWindowsInstance();
        } else {
            toast("获取群信息失败");
            // Without the group there is no list to take packets, nor details to open.
            m_application.RemovePacketNotifyListener(this);
            setShowRight1Image(false);
        }
    }

    /**
     * Opens group details with request code 10. A result code of 100 from that screen makes
     * onActivityResult reload the history.
     */
    @Override
    public void action_Right1Image(View v) {
        Intent intent = new Intent(GroupChatActivity.this, GroupInfosActivity.class);
        intent.putExtra("groupid", m_grouInfo.m_ulGroupID);
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Prepares the local picture helper used by the album picker, and fetches the member list when
     * the group manager holds none. It then looks up the local user's member entry, which stays
     * null until FetchGroupMembers completes if the list was missing.
     */
    @Override
    protected void loadData() {
        LocalImageHelper.getInstance().initData();
        LocalImageHelper.init(this);

        if (m_application.m_GroupMgrImpl.GetGroupMemberList("" + m_ulGroupID) == null) {
            FetchGroupMembers();
        }

        m_memberItem = m_application.GetGroupMemberItem(m_ulGroupID, m_application.GetLocalUserID());
        updateSuccessView();
    }

    /**
     * Each returned packet is relabelled as a GROUP_MEMBER_ITEM packet of the group namespace and
     * passed to the group manager's own packet handler, which stores the member. A packet that
     * fails to cast or process is skipped. Afterwards the local member entry is read again, so the
     * display name can switch to the member name, and the rows are redrawn to pick up member
     * avatars.
     */
    public void FetchGroupMembers() {
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchGroupMember(m_ulGroupID);
        ContactsViewModel.FetchGroupMember(this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List value) {
                for (int i = 0; i < value.size(); i++) {
                    try {
                        CmdPacket cmdPacket = (CmdPacket) value.get(i);
                        cmdPacket.SetXns("XNS_GROUP");
                        cmdPacket.SetCmd("GROUP_MEMBER_ITEM");
                        m_application.m_GroupMgrImpl.OnC2SReceivedPacket(cmdPacket);
                    } catch (Exception e) {
                    }
                }

                m_memberItem = m_application.GetGroupMemberItem(m_ulGroupID, m_application.GetLocalUserID());
                if (m_adapter != null) {
                    m_adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Builds one emotion page: a grid 150 dp high using MyEmotionAdapter for page num. Cell 20 is
     * backspace, and every other cell inserts an emotion token at the cursor. m_adapterEmotions
     * ends up holding the last page built, which does not affect lookups because getItem ignores
     * the page.
     */
    private GridView getEmotion(int num) {
        GridView gridView = (GridView) LayoutInflater.from(GroupChatActivity.this).inflate(R.layout.dialog_main, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(CMTool.getWindowWidth(), CMTool.dip2px(this, 150));
        layoutParams.height = CMTool.dip2px(this, 150);
        gridView.setLayoutParams(layoutParams);

        m_adapterEmotions = new MyEmotionAdapter(num);
        gridView.setAdapter(m_adapterEmotions);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int nStart = m_editMessage.getSelectionStart();
                // Backspace. When the text ends with a closing marker and an opening marker is
                // found, the span from the last opening marker to the end is a token. If its inner
                // name is a known emotion, that many characters before the cursor are deleted;
                // otherwise one character is. The length test of more than 8 admits a token with a
                // one-character name (four marker characters on each side plus one), for example
                // hi&&$&X&$&& with a nine-character token.
                if (position == 20) {
                    if (nStart > 0) {
                        String body = m_editMessage.getText().toString();
                        if (!TextUtils.isEmpty(body)) {
                            if (body.length() > 8) {
                                if (body.substring(body.length() - 4).equals("&$&&")) {
                                    int i = body.lastIndexOf("&&$&");
                                    if (i != -1) {
                                        String faceStr = body.substring(i, body.length());
                                        String faceStrChian = faceStr.replace("&$&&", "").replace("&&$&", "");
                                        List<String> tempList = Arrays.asList(CMTool.m_emotionChian);
                                        if (tempList.contains(faceStrChian)) {
                                            m_editMessage.getText().delete(nStart - faceStr.length(), nStart);
                                        } else {
                                            m_editMessage.getText().delete(nStart - 1, nStart);
                                        }
                                        System.out.println(m_editMessage.getText());
                                    } else {
                                        m_editMessage.getText().delete(nStart - 1, nStart);
                                    }
                                } else {
                                    m_editMessage.getText().delete(nStart - 1, nStart);
                                }
                            } else {
                                m_editMessage.getText().delete(nStart - 1, nStart);
                            }
                        }
                    }
                } else {
                    // Turns a page cell into a global emotion index. num * 21 + position - num
                    // equals num * 20 + position, because each page shows 20 emotions plus the
                    // backspace cell; page 1, cell 3 gives 23.
                    int i = num * 21 + position - num;
                    // The inserted text is the emotion name wrapped in markers. An ImageSpan over
                    // the whole token shows the 50 by 50 sprite tile in its place, and the
                    // backspace branch removes the token as one unit.
                    String szToAppend = "&&$&" + (String) m_adapterEmotions.getItem(i) + "&$&&";
                    Bitmap pic = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * i, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
                    Drawable d = new BitmapDrawable(pic);
                    d.setBounds(0, 0, 50, 50);
                    SpannableString ss = new SpannableString(szToAppend);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, 0, szToAppend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    m_editMessage.getText().insert(nStart, ss);
                }
            }
        });
        return gridView;
    }

    // / 拍照
    protected void getImageFromCamera() {
        // Opens the camera only when external storage is mounted. The picture directory is created
        // if needed, and the output file is named by the current milliseconds. Passing it as
        // EXTRA_OUTPUT makes the camera write there, and m_szCapturePath keeps the path for the
        // RESULT_CAMERA_IMAGE result.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = new File(CMTool.PIC_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            m_szCapturePath = CMTool.PIC_DIR + "/" + System.currentTimeMillis() + ".jpg";
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_szCapturePath)));
            getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(getImageByCamera, RESULT_CAMERA_IMAGE);
        } else {
            toast("请确认已经插入SD卡");
        }
    }

    /**
     * Marks this group as the chat in view while the screen is in front; onPause clears the mark.
     * The mark is skipped when the group was not found.
     */
    @Override
    protected void onResume() {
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

    /**
     * Stops a voice clip that is still playing. The poll thread in palyVoice then sees that
     * nothing is playing and restores the idle icon.
     */
    @Override
    protected void onStop() {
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

    /**
     * Back first closes an open more panel. Only a back press with the panel closed leaves the
     * screen.
     */
    @Override
    public void onBtnCancel() {
        if (m_layoutMore.getVisibility() == View.VISIBLE) {
            m_layoutMore.setVisibility(View.GONE);
        } else {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * Unregisters from the packet notifier and cancels the send-timeout sweep, so neither of them
     * calls into the finished screen.
     */
    @Override
    protected void onDestroy() {
        m_application.RemovePacketNotifyListener(this);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Handles four results: album picks (request code 2) sent as one batch, a camera shot, a
     * single gallery pick, and a return from group details with result code 100, which reloads the
     * history.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            // Album selections come from LocalImageHelper's checked items rather than from the
            // intent. The helper's selection is cleared afterwards on both paths.
            if (LocalImageHelper.getInstance().isResultOk()) {
                LocalImageHelper.getInstance().setResultOk(false);
                LoadingDialog dialog = new LoadingDialog(this);
                dialog.setCancelable(false);
                List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
                for (int i = 0; i < files.size(); i++) {
                    // Each checked item's content URI is resolved to a file path through the media
                    // DATA column. Items whose path is null or empty are not sent.
                    Uri uri = Uri.parse(files.get(i).getOriginalUri());
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor actualimagecursor = this.managedQuery(uri, proj, null, null, null);
                    int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    actualimagecursor.moveToFirst();
                    String picturePath = actualimagecursor.getString(actual_image_column_index);
                    if (picturePath == null || picturePath.equals("")) {
                    } else {
                        // Each picked picture carries its index and the batch size, so mTask can
                        // upload all of them together once the last one is saved or has failed.
                        SendBmpMessage(picturePath, i, files.size());
                    }
                }
                LocalImageHelper.getInstance().getCheckedItems().clear();
                LocalImageHelper.getInstance().setCurrentSize(0);
            } else {
                LocalImageHelper.getInstance().getCheckedItems().clear();
            }
        } else if (requestCode == RESULT_CAMERA_IMAGE && resultCode == Activity.RESULT_OK) {
            if (m_szCapturePath != null && m_szCapturePath.length() > 0) {
                SendBmpMessage(m_szCapturePath);
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            // Single gallery pick. A provider that returns no cursor falls back to the URI's own
            // path, which is accepted only for jpg, jpeg, png or gif endings. A cursor with no row
            // is rejected with a toast.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor == null) {
                if (selectedImage != null) {
                    String tmpPath = selectedImage.getPath();
                    if (tmpPath != null && (tmpPath.endsWith(".jpg") || tmpPath.endsWith(".jpeg") || tmpPath.endsWith(".png") || tmpPath.endsWith(".gif"))) {
                        picturePath = tmpPath;
                    } else {
                        toast("相片格式不支持");
                    }
                } else {
                    toast("相片不能选取");
                }
            } else {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } else {
                    toast("云相册相片不能选取");
                }
                cursor.close();
            }

            if (picturePath != null && !picturePath.equals("")) {
                SendBmpMessage(picturePath);
            }
        } else if (requestCode == 10 && resultCode == 100) {

            // Reloads from the local database after group details returns 100. The list is
            // emptied, up to one page is read from the cache, and the offset restarts at 0. With
            // an empty cache, the server is asked instead.
            m_listMessage.clear();
            m_adapter.notifyDataSetChanged();
            m_nLocalHistoryCount = 0;
            m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
            m_nStartRow = 0;
            if (m_nLocalHistoryCount == 0) {
                FetchHistoryWord();
            } else {
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
            }

            m_adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void FinishPage() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Leaves the screen when this group is deleted.
     */
    private void OnDeleteGroup(CmdPacket inCmdPacket) {
        long groupid = inCmdPacket.GetAttribUL("groupid");
        if (groupid == m_ulGroupID) {
            FinishPage();
        }
    }

    /**
     * Leaves the screen when the member removed from this group is the local user.
     */
    private void OnDeleteGroupMember(CmdPacket inCmdPacket) {
        long ulGroupID = inCmdPacket.GetAttribUL("groupid");
        long ulMemberID = inCmdPacket.GetAttribUL("memberid");
        if (m_ulGroupID == ulGroupID && m_application.GetLocalUserID() == ulMemberID) {
            FinishPage();
        }
    }

    /**
     * Leaves the screen when the local user is the one who left this group. The leaving member is
     * taken from the packet's sender id.
     */
    private void OnExitGroup(CmdPacket inCmdPacket) {
        long ulMemberID = inCmdPacket.GetFromUID();
        long ulGroupID = inCmdPacket.GetAttribUL("groupid");
        if (m_ulGroupID == ulGroupID && m_application.GetLocalUserID() == ulMemberID) {
            FinishPage();
        }
    }

    /**
     * History that arrives by packet. Each message is placed at the front of the list, split into
     * text and picture rows when it carries pictures. A message whose whole text equals the
     * picture marker is then passed through CMTool.EmotionReplace.
     */
    private void OnFetchHistoryWord(CmdPacket inCmdPacket) {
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

    /**
     * After the last history packet, stores the server's count and positions the list; nothing
     * happens when the list is empty. Ten rows or fewer jump to the end. When the whole history is
     * loaded, a total of 23 gives 23 / 10 = 2, so row 23 - 20 = 3 is selected, and a total of 30
     * selects row 10. When more history remains on the server, row 10 is selected.
     */
    private void OnFetchHistoryWordEnd(CmdPacket inCmdPacket) {
        if (m_listMessage.size() != 0) {
            m_nMessageTotal = inCmdPacket.GetAttribUL("count");
            m_adapter.notifyDataSetChanged();
            if (m_listMessage.size() <= 10) {
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
            } else {
                if (m_nMessageTotal == m_listMessage.size()) {
                    if (m_nMessageTotal % 10 == 0) {
                        m_listViewChat.setSelection(10);
                    } else {
                        long nCount = m_nMessageTotal / 10;
                        m_listViewChat.setSelection((int) (m_nMessageTotal - nCount * 10));
                    }
                } else {
                    m_listViewChat.setSelection(10);
                }

            }
        }
    }

    /**
     * Redraws the rows and keeps the same first visible row, so the view does not jump when a
     * finished download changes a row.
     */
    private void OnInnerPacket() {
        int position = m_listViewChat.getFirstVisiblePosition();
        if (position >= 0) {
            m_adapter.notifyDataSetChanged();
            m_listViewChat.setSelection(position);
        }
    }

    /**
     * Group details changed: the group is read again for this id and the title is updated.
     * m_grouInfo becomes null if the application no longer has the group.
     */
    private void OnGroupItem(CmdPacket inCmdPacket) {
        long ulGroupID = inCmdPacket.GetAttribUL("groupid");
        if (ulGroupID == m_ulGroupID) {
            m_grouInfo = m_application.GetGroupInfo(m_ulGroupID);
            if (m_grouInfo != null) {
                setTitle(m_grouInfo.m_szGroupName);
            }
        }
    }

    /**
     * A new group message. The packet only identifies the group; the message itself is the latest
     * one the group manager holds for it. Its unread count is reset to zero because it is being
     * shown, it is appended (split when it has pictures) and the list scrolls to the end.
     */
    private void OnMessage(CmdPacket InCmdPacket) {
        long ulGroupID = InCmdPacket.GetAttribUL("groupid");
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

    /**
     * Draws m_listMessage. Every row holds both a chat bubble and a red-packet card and shows one
     * of them, and own messages are mirrored to the right with status indicators. Rows are
     * recycled through ViewHolder, so each branch sets every layout rule and visibility it depends
     * on.
     */
    private class MyChatAdapter extends BaseAdapter {

        /**
         * Uses the message time as the row id. getItem is not used by this screen and returns
         * null.
         */
        @Override
        public long getItemId(int position) {
            return m_listMessage.get(position).m_ulTime;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return m_listMessage.size();
        }

        /**
         * Finds the message TextView of a visible row. The list's children cover only the visible
         * rows, so the item index minus the first visible position gives the child; item 15 with
         * row 12 first visible is child 3. Rows above the first visible one return null.
         */
        public TextView getTextView(int itemIndex) {
            int visiblePosition = m_listViewChat.getFirstVisiblePosition();
            TextView m_textMessage = null;
            if (itemIndex - visiblePosition >= 0) {
                View view = m_listViewChat.getChildAt(itemIndex - visiblePosition);
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.m_textMessage = (TextView) view.findViewById(R.id.rl_move_friend);
                m_textMessage = holder.m_textMessage;
            }
            return m_textMessage;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            final ImsGroupMessage message = m_listMessage.get(position);
            // Looked up for each row to get the sender's avatar and details. It is null when the
            // member is not loaded.
            final ImsGroupMemberItem imsMemberItem = m_application.GetGroupMemberItem(message.m_ulGroupID, message.m_ulFromUserID);

            // ViewHolder setup happens once per new row view. The ChatFormClickPram is set as the
            // bubble's tag, so the shared m_chatFormClickListener can find the voice icon and the
            // message.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.dialog_person_center, null);
                holder.m_layoutBox = (RelativeLayout) convertView.findViewById(R.id.view8);
                holder.m_viewUserHeader = (ImageView) convertView.findViewById(R.id.iamge_top);

                holder.m_textName = (TextView) convertView.findViewById(R.id.find_service);
                holder.m_textRedName = (TextView) convertView.findViewById(R.id.rl_is_friend);
                holder.m_textRedTitle = (TextView) convertView.findViewById(R.id.item_scroll_title);

                holder.m_textMessage = (TextView) convertView.findViewById(R.id.rl_move_friend);
                holder.m_imageMessage = (ImageView) convertView.findViewById(R.id.view9);

                holder.m_textTime = (TextView) convertView.findViewById(R.id.scroll_list);
                holder.m_imageVoice = (ImageView) convertView.findViewById(R.id.view51);
                holder.m_layoutChatForm = (LinearLayout) convertView.findViewById(R.id.view81);
                holder.m_layoutRed = (LinearLayout) convertView.findViewById(R.id.rl_clear_chat);
                holder.m_layoutRedTitle = (RelativeLayout) convertView.findViewById(R.id.edit_todayload);

                holder.m_layoutChatFormText = (LinearLayout) convertView.findViewById(R.id.view91);

                holder.m_ProgressBar = (ProgressBar) convertView.findViewById(R.id.TextView1);
                holder.m_sendProgressBar = (ProgressBar) convertView.findViewById(R.id.btn_import);
                holder.m_imageSendError = (ImageView) convertView.findViewById(R.id.rl_no_friend);

                holder.m_pram = new ChatFormClickPram();
                holder.m_pram.m_image = holder.m_imageVoice;
                holder.m_layoutChatForm.setTag(holder.m_pram);
                holder.m_layoutChatForm.setOnClickListener(m_chatFormClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.m_textMessage.setLinksClickable(true);

            // A time header is shown on the first row, and wherever the formatted time differs
            // from the previous row's. Messages within the same formatted time share one header.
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
            RelativeLayout.LayoutParams paramOfSend = (RelativeLayout.LayoutParams) holder.m_sendProgressBar.getLayoutParams();
            RelativeLayout.LayoutParams paramOfSendError = (RelativeLayout.LayoutParams) holder.m_imageSendError.getLayoutParams();
            RelativeLayout.LayoutParams paramOfRed = (RelativeLayout.LayoutParams) holder.m_layoutRed.getLayoutParams();
            LinearLayout.LayoutParams paramOfRedName = (LinearLayout.LayoutParams) holder.m_textRedName.getLayoutParams();
            LinearLayout.LayoutParams paramOfRedTitle = (LinearLayout.LayoutParams) holder.m_layoutRedTitle.getLayoutParams();

            // Own messages put the avatar on the right and the bubble to its left. Each addRule
            // with 0 clears the opposite-side rule that a row recycled from another sender may
            // carry; without it, both rules would apply at once.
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

                holder.m_layoutChatForm.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                paramOfRed.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfRed.addRule(RelativeLayout.LEFT_OF, R.id.iamge_top);
                paramOfRed.setMargins(100, 0, 10, 0);
                holder.m_layoutRed.setLayoutParams(paramOfRed);
                holder.m_layoutRed.setBackgroundResource(R.mipmap.mine_msg_record);

                paramOfRedName.setMargins(22, CMTool.dip2px(20), 0, 0);
                holder.m_textRedName.setLayoutParams(paramOfRedName);
                paramOfRedTitle.setMargins(0, CMTool.dip2px(10), 15, 0);
                holder.m_layoutRedTitle.setLayoutParams(paramOfRedTitle);

                paramOfSend.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfSend.addRule(RelativeLayout.LEFT_OF, R.id.view81);
                // The right margin of -90 moves the indicator 90 pixels toward the bubble it sits
                // to the left of.
                paramOfSend.rightMargin = -90;
                paramOfSend.bottomMargin = 20;
                paramOfSend.width = CMTool.dip2px(GroupChatActivity.this, 25);
                paramOfSend.height = CMTool.dip2px(GroupChatActivity.this, 25);
                holder.m_sendProgressBar.setLayoutParams(paramOfSend);

                paramOfSendError.addRule(RelativeLayout.RIGHT_OF, 0);
                paramOfSendError.addRule(RelativeLayout.LEFT_OF, R.id.view81);
                paramOfSendError.rightMargin = -90;
                paramOfSendError.bottomMargin = 20;
                paramOfSendError.width = CMTool.dip2px(GroupChatActivity.this, 25);
                paramOfSendError.height = CMTool.dip2px(GroupChatActivity.this, 25);
                holder.m_imageSendError.setLayoutParams(paramOfSendError);

                // Status 1 shows the sending spinner and status 2 the error icon. Any other
                // status, such as 0 after the server's acknowledgement, shows neither.
                if (message.m_ulMessageStatus == 1) {
                    holder.m_sendProgressBar.setVisibility(View.VISIBLE);
                    holder.m_imageSendError.setVisibility(View.GONE);
                } else if (message.m_ulMessageStatus == 2) {
                    holder.m_imageSendError.setVisibility(View.VISIBLE);
                    holder.m_sendProgressBar.setVisibility(View.GONE);
                } else {
                    holder.m_imageSendError.setVisibility(View.GONE);
                    holder.m_sendProgressBar.setVisibility(View.GONE);
                }

                // Tapping the error icon sends the message again. The stored row is deleted and
                // the message is rebuilt with the current names. A picture is re-sent from its
                // saved file through mTask. A voice clip gets a new time, so it is copied to the
                // file name the new time produces and read again into m_data. Text is re-sent with
                // a new time. The old row at this position is then removed; SendMessage has
                // already appended the new one at the end.
                holder.m_imageSendError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        DBMgr.DeleteGroupImsMsg(message.m_ulRowID);
                        if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
                            message.m_szFromUserName = m_memberItem.m_szMemberName;
                        } else {
                            message.m_szFromUserName = m_localUserInfo.m_szNickName;
                        }
                        message.m_szLinkName = m_localUserInfo.m_szUserName;
                        if (message.m_ulBmpCount > 0) {
                            SendBmpMessage(CMTool.PIC_DIR + File.separator + message.m_szResources);
                        } else if (message.m_ulAudioCount > 0) {
                            String filePath = String.format("%s/g%d-%d-%d.amr", CMTool.RECORD_DIR, m_grouInfo.m_ulGroupID, m_localUserInfo.m_ulUserID, message.m_ulTime);
                            message.m_ulTime = CMTool.getUnixTime();
                            String fileCopyPath = String.format("%s/g%d-%d-%d.amr", CMTool.RECORD_DIR, m_grouInfo.m_ulGroupID, m_localUserInfo.m_ulUserID, message.m_ulTime);
                            try {
                                CMTool.CopyFile(filePath, fileCopyPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            File fileRecord = new File(fileCopyPath);
                            if (fileRecord == null) {
                                return;
                            }
                            try {
                                InputStream bufIS;
                                bufIS = new BufferedInputStream(new FileInputStream(fileRecord));
                                byte[] bytes = new byte[2048];
                                ByteBuffer bbToSend = ByteBuffer.allocate((int) fileRecord.length());
                                while (true) {
                                    int length;
                                    length = bufIS.read(bytes);
                                    if (length <= 0) {
                                        break;
                                    }
                                    bbToSend.put(bytes, 0, length);
                                }
                                bufIS.close();
                                message.m_data = bbToSend;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            SendMessage(message);
                        } else {
                            message.m_ulTime = CMTool.getUnixTime();
                            SendMessage(message);
                        }
                        m_listMessage.remove(position);
                        m_adapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Other senders are mirrored to the left with their name shown and no status
                // indicators. A sender not found among the members gets a blank ImsUserInfo, for
                // the default avatar.
                holder.m_textName.setGravity(Gravity.LEFT);
                holder.m_textName.setVisibility(View.VISIBLE);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.m_viewUserHeader.setLayoutParams(paramOfHeader);

                paramOfMessage.addRule(RelativeLayout.LEFT_OF, 0);
                paramOfMessage.addRule(RelativeLayout.RIGHT_OF, R.id.iamge_top);
                paramOfMessage.setMargins(10, 10, 100, 0);
                holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
                holder.m_layoutChatForm.setBackgroundResource(R.drawable.retry_bg);
                holder.m_layoutChatForm.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                paramOfRed.addRule(RelativeLayout.LEFT_OF, 0);
                paramOfRed.addRule(RelativeLayout.RIGHT_OF, R.id.iamge_top);
                paramOfRed.setMargins(10, 10, 100, 0);
                holder.m_layoutRed.setBackgroundResource(R.mipmap.mine_money);
                holder.m_layoutRed.setLayoutParams(paramOfRed);

                paramOfRedName.setMargins(32, CMTool.dip2px(20), 0, 0);
                holder.m_textRedName.setLayoutParams(paramOfRedName);
                paramOfRedTitle.setMargins(136, CMTool.dip2px(10), 0, 0);
                holder.m_layoutRedTitle.setLayoutParams(paramOfRedTitle);

                holder.m_imageSendError.setVisibility(View.GONE);
                holder.m_sendProgressBar.setVisibility(View.GONE);

                if (imsMemberItem == null) {
                    ImageLoaderUtil.setHeader(holder.m_viewUserHeader, new ImsUserInfo());
                } else {
                    ImageLoaderUtil.setHeader(holder.m_viewUserHeader, imsMemberItem.m_imsUserInfo);
                }
            }

            // The click parameter is pointed at this row's message on every bind, because the view
            // may have been recycled from another message.
            holder.m_pram.m_msg = message;
            // A positive red-packet id shows the red-packet card instead of the bubble.
            if (message.m_ulRedenvelopeID > 0) {
                holder.m_layoutRed.setVisibility(View.VISIBLE);
                holder.m_layoutChatForm.setVisibility(View.GONE);

                holder.m_textRedTitle.setText(message.m_szRemark.trim());
            } else {
                holder.m_layoutRed.setVisibility(View.GONE);
                holder.m_layoutChatForm.setVisibility(View.VISIBLE);

                // Voice rows show the clip length in seconds followed by a quote mark; a 12-second
                // clip shows 12".
                if (message.m_ulAudioCount > 0) {
                    holder.m_textMessage.setText(String.format("%d\"", message.m_ulAudioCount));
                    holder.m_imageVoice.setVisibility(View.VISIBLE);
                    holder.m_textMessage.setVisibility(View.VISIBLE);
                    holder.m_imageMessage.setVisibility(View.GONE);
                    if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                        holder.m_imageVoice.setImageResource(R.mipmap.chat_voice_pressed);
                    } else {
                        holder.m_imageVoice.setImageResource(R.mipmap.chat_more_normal);
                    }
                } else {
                    // Picture rows are recognised by the picture placeholder text that the two
                    // emotion conversions produce from the message.
                    String szMsg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
                    if (szMsg.contains("[图片]")) {
                        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.m_imageMessage.getLayoutParams();

                        // 显示压缩后的图片
                        int width = 150, height = 150;
                        int imageWidth = 0, imageHeight = 0;

                        // Stored dimensions are strings. If either fails to parse, both fall back
                        // to 150 dp, because the catch zeroes the width and the height was never
                        // set; a value that parses as 0 falls back on its own.
                        // CMTool.compressionImage then fits the result into the 150 by 150 box.
                        try {
                            imageWidth = Integer.parseInt(message.m_szImageWidth);
                            imageHeight = Integer.parseInt(message.m_szImageHeight);
                        } catch (Exception e) {
                            imageWidth = 0;
                        }

                        if (imageWidth == 0) {
                            imageWidth = CMTool.dip2px(width);
                        }
                        if (imageHeight == 0) {
                            imageHeight = CMTool.dip2px(height);
                        }

                        // The first two entries of the result are the display width and height.
                        int[] result = CMTool.compressionImage(width, height, imageWidth, imageHeight);
                        imageParams.width = result[0];
                        imageParams.height = result[1];

                        holder.m_imageMessage.setLayoutParams(imageParams);
                        holder.m_imageMessage.setVisibility(View.VISIBLE);
                        holder.m_textMessage.setVisibility(View.GONE);
                        // A picture saved on this device is loaded from its file. Otherwise the
                        // server URL is built from the message id and the picture's number within
                        // that message (m_ulBmpNum), at the display size.
                        if (message.m_szResources != null && message.m_szResources.length() > 0) {
                            File bmpFile = new File(CMTool.PIC_DIR + File.separator + message.m_szResources);
                            if (!bmpFile.exists()) {
                                String url = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "group", message.m_ulBmpNum, imageParams.width, imageParams.height);
                                ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
                            } else {
                                String url = "file://" + CMTool.PIC_DIR + File.separator + message.m_szResources;
                                ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
                            }
                        } else {
                            String url = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "group", message.m_ulBmpNum, imageParams.width, imageParams.height);
                            ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
                        }
                    } else {
                        holder.m_imageMessage.setVisibility(View.GONE);
                        holder.m_textMessage.setVisibility(View.VISIBLE);
                        // Text rows go through Html.fromHtml with m_imgGetter, so image references
                        // in the converted text become sprite tiles or pictures.
                        holder.m_textMessage.setText(Html.fromHtml(CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage)), m_imgGetter, null));
                    }
                    holder.m_imageVoice.setVisibility(View.GONE);
                    holder.m_textMessage.setLinksClickable(false);
                }
            }

            // A long press opens the shared popup above the bubble. Voice rows hide copy and
            // forward, picture rows hide copy only, and text rows show all items. m_nItem and
            // m_popTextView remember the row for the popup's actions, and the offset of -height -
            // 60 lifts the popup above the pressed view.
            holder.m_layoutChatForm.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    m_popTextView = getTextView(position);
                    String msg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
                    if (msg != null) {
                        if (message.m_ulAudioCount > 0) {
                            m_textCopy.setVisibility(View.GONE);
                            m_layoutDivider.setVisibility(View.GONE);
                            m_textFoward.setVisibility(View.GONE);
                            m_layoutDividertwo.setVisibility(View.GONE);
                        } else {
                            if (msg.contains("[图片]") || msg.contains("<img src=")) {
                                m_textCopy.setVisibility(View.GONE);
                                m_layoutDivider.setVisibility(View.GONE);
                            } else {
                                m_textCopy.setVisibility(View.VISIBLE);
                                m_layoutDivider.setVisibility(View.VISIBLE);
                            }
                            m_textFoward.setVisibility(View.VISIBLE);
                            m_layoutDividertwo.setVisibility(View.VISIBLE);
                        }
                    }
                    m_nItem = position;
                    int height = v.getHeight();

                    m_PopupWindow.showAsDropDown(v, 0, -height - 60);

                    return true;
                }
            });

            // Tapping another member's avatar opens that member's details, together with the local
            // user's own member type in the group. Own avatars, and senders who are not loaded
            // members, do nothing.
            holder.m_viewUserHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID && imsMemberItem != null) {
                        ImsUserInfo imsUserInfo = imsMemberItem.m_imsUserInfo;

                        String szType = m_application.m_GroupMgrImpl.GetMemberType(imsMemberItem.m_ulGroupID, m_application.GetLocalUserID());
                        Intent intent = new Intent(GroupChatActivity.this, GroupMemberInfoActivity.class);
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
                    } else {
                    }
                }
            });

            // Tapping a red-packet card shows a wait dialog; CatchRedbag or showRed dismisses it.
            holder.m_layoutRed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CMTool.progressDialogShow(GroupChatActivity.this, "请稍候...", false);
                    CatchRedbag(message);

                }
            });

            return convertView;
        }

        /**
         * Caches a row's subviews. m_pram stays with the row view and is repointed at each bind.
         */
        public final class ViewHolder {
            RelativeLayout m_layoutBox;
            ImageView m_viewUserHeader, m_imageVoice;
            TextView m_textName, m_textTime, m_textRedName, m_textRedTitle;
            TextView m_textMessage;
            LinearLayout m_layoutChatForm, m_layoutChatFormText, m_layoutRed;
            RelativeLayout m_layoutRedTitle;
            ImageView m_imageMessage;
            ProgressBar m_ProgressBar;
            ProgressBar m_sendProgressBar;
            ImageView m_imageSendError;
            ChatFormClickPram m_pram;
        }
    }

    /**
     * Sends a finished recording. The whole file is read into a buffer sized to its length and
     * attached as m_data, with the clip length in seconds in m_ulAudioCount and fallback text for
     * clients without voice support. A copy is kept under the g<group>-<user>-<time>.amr name that
     * playback and resend look up. A read or copy failure shows a toast and sends nothing.
     */
    private class MyRecorderCallBack implements VoiceRecorder.RecorderCallBack {
        @Override
        public void onRecorded() {
            File fileRecord = m_voiceRecorder.GetLastRecordFile();
            if (fileRecord != null) {
                try {
                    InputStream bufIS = new BufferedInputStream(new FileInputStream(fileRecord));
                    byte[] bytes = new byte[2048];
                    ByteBuffer bbToSend = ByteBuffer.allocate((int) fileRecord.length());
                    while (true) {
                        int length = bufIS.read(bytes);
                        if (length <= 0) {
                            break;
                        }
                        bbToSend.put(bytes, 0, length);
                    }
                    bufIS.close();

                    ImsGroupMessage message = new ImsGroupMessage();
                    message.m_ulGroupID = m_grouInfo.m_ulGroupID;
                    message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
                    if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
                        message.m_szFromUserName = m_memberItem.m_szMemberName;
                    } else {
                        message.m_szFromUserName = m_localUserInfo.m_szNickName;
                    }
                    message.m_szLinkName = m_localUserInfo.m_szUserName;
                    message.m_ulTime = CMTool.getUnixTime();
                    message.m_szMessage = "对方给您发送了语音，请升级到最新版本支持语音功能";
                    message.m_ulFontSize = 9;
                    message.m_ulFontColor = 0;
                    message.m_ulFontFlag = 0;
                    message.m_szFontFace = "宋体";
                    message.m_ulAudioCount = m_voiceRecorder.GetLastTimeInSec();
                    message.m_data = bbToSend;
                    CMTool.CopyFile(fileRecord.getAbsolutePath(), String.format("%s/g%d-%d-%d.amr", fileRecord.getParent(), m_grouInfo.m_ulGroupID, m_localUserInfo.m_ulUserID, message.m_ulTime));
                    SendMessage(message);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    toast("发送失败");
                } catch (IOException e) {
                    e.printStackTrace();
                    toast("发送失败");
                }
            }
        }
    }

    /**
     * Row data handed to the shared bubble click listener through the view tag.
     */
    private class ChatFormClickPram {
        public ImageView m_image;
        public ImsGroupMessage m_msg;
    }

    /**
     * A single listener instance shared by the bubbles of all rows.
     */
    private ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();

    /**
     * Picture rows open the full-size viewer with the message id, the file name and the picture
     * number. Voice rows play the clip, downloading it first when no local file with that name
     * exists. Messages with neither do nothing.
     */
    private class ChatFormClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
            if (pram != null) {
                final ImsGroupMessage voiceMsg = pram.m_msg;
                final ImageView imageMark = pram.m_image;
                if (voiceMsg != null && voiceMsg.m_ulBmpCount > 0) {
                    Intent intent = new Intent(GroupChatActivity.this, BigImageViewActivity.class);
                    intent.putExtra("msgid", voiceMsg.m_szUID);
                    intent.putExtra("resources", voiceMsg.m_szResources);
                    intent.putExtra("isGroup", true);
                    intent.putExtra("bmpnum", voiceMsg.m_ulBmpNum);
                    intent.putExtra("ischat", true);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("groupmessage", voiceMsg);
                    intent.putExtras(bundle);
                    intent.putExtras(intent);
                    jumpActivity(intent);
                }
                if (voiceMsg != null && voiceMsg.m_ulAudioCount > 0) {
                    // The clip is looked up by group, sender and time; group 7, sender 3 and time
                    // 500 give RECORD_DIR/g7-3-500.amr.
                    String filePath = String.format("%s/g%d-%d-%d.amr", CMTool.RECORD_DIR, voiceMsg.m_ulGroupID, voiceMsg.m_ulFromUserID, voiceMsg.m_ulTime);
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

    /**
     * Downloads a voice clip. The server returns it Base64-encoded under ret, and an empty reply
     * or one containing Execution Error counts as not found. The decoded bytes are written to
     * filePath, where later taps find them, and then played.
     */
    private void getChatVoice(final ImsGroupMessage voiceMsg, final ImageView imageMark, final String filePath) {
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchChatVoice("group", voiceMsg.m_szUID);
        ContactsViewModel.FetchChatVoice(GroupChatActivity.this, call, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map) {
                try {
                    String base64String = map.get("ret");
                    if (base64String != null && !base64String.contains("Execution Error") && base64String.length() > 0) {
                        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
                        outputStream.write(bytes, 0, bytes.length);
                        outputStream.flush();
                        outputStream.close();

                        palyVoice(voiceMsg, imageMark, filePath);
                    } else {
                        Toast.makeText(GroupChatActivity.this, "文件未找到", Toast.LENGTH_SHORT).show();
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
     * Toggles playback. A tap while a clip is playing stops it; otherwise the player is reset,
     * loaded with filePath and started after a blocking prepare. A thread then polls isPlaying
     * every 500 ms and sends 0, 1, 2, 0 and so on, so the handler cycles three icon frames, and
     * sends -1 when playback ends to restore the idle icon. The handler runs on the main looper
     * because views may be changed only on the UI thread.
     */
    private void palyVoice(final ImsGroupMessage voiceMsg, final ImageView imageMark, String filePath) {
        try {
            if (m_mediaPlayer == null) {
                m_mediaPlayer = new MediaPlayer();
            }
            if (m_mediaPlayer.isPlaying()) {
                m_mediaPlayer.stop();
                Log.i("RECORD", "PLAYER   stop");
            } else {
                m_mediaPlayer.reset();
                m_mediaPlayer.setDataSource(filePath);
                m_mediaPlayer.prepare();
                m_mediaPlayer.start();
                Log.i("RECORD", "PLAYER   playing...");
            }

            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing);
                            } else {
                                imageMark.setImageResource(R.mipmap.chat_more_pressed);
                            }
                            break;
                        case 1:
                            if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f1);
                            } else {
                                imageMark.setImageResource(R.mipmap.chat_pic_loading);
                            }
                            break;
                        case 2:
                            if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f2);
                            } else {
                                imageMark.setImageResource(R.mipmap.chat_voice_normal);
                            }
                            break;
                        case -1:
                            if (voiceMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                imageMark.setImageResource(R.mipmap.chat_voice_pressed);
                            } else {
                                imageMark.setImageResource(R.mipmap.chat_more_normal);
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {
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
            e.printStackTrace();
            toast("文件未找到");
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    //
    // Emotion Start
    //
    // //////////////////////////////////////////////////////////////////////////////

    private class MyEmotionAdapter extends BaseAdapter {

        /**
         * Each page has 21 cells: 20 emotions, and a backspace cell at position 20.
         */
        private final int TOTAL_NUM = 21;
        private int pageNum = 0;

        public MyEmotionAdapter(int num) {
            pageNum = num;
        }

        @Override
        public int getCount() {
            return TOTAL_NUM;
        }

        /**
         * Indexed by the global emotion index, not by the cell. The grid click handler passes num
         * * 20 + position, so pageNum plays no part here.
         */
        @Override
        public Object getItem(int position) {
            return CMTool.m_emotionChian[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_server_evaluation, null);
                holder.m_image = (ImageView) convertView.findViewById(R.id.text_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == 20) {
                holder.m_image.setImageResource(R.mipmap.contact_btn_video);
            } else {
                // Same cell-to-index mapping as in getEmotion. The tile is cut from the sprite at
                // x = i * height.
                int i = position + pageNum * 21 - pageNum;
                Bitmap pic = Bitmap.createBitmap(m_bitmap, m_bitmap.getHeight() * i, 0, m_bitmap.getHeight(), m_bitmap.getHeight());
                holder.m_image.setImageBitmap(pic);
            }
            return convertView;
        }

        public final class ViewHolder {
            ImageView m_image;
        }
    };

    /**
     * Picks a decode subsampling factor from the bounds in options. It stays 1 unless the picture
     * exceeds the requested size in either dimension; then the shorter side is divided by its
     * requested counterpart and rounded. An 800 by 600 picture against 100 by 75 is wider than it
     * is high, so the factor is 600 / 75 = 8. A 120 by 120 picture gives round(1.2) = 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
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

    /**
     * Rescales the sprite only when the density's decimal text has at least two digits after the
     * point; 1.5 keeps it and 2.75 (fraction 75) rescales it. The new bitmap keeps its height and
     * becomes 60 times as wide as it is high. A strip 40 pixels high and 2000 wide becomes 2400
     * wide, a horizontal scale of 1.2. When the rescale returns null, the old sprite stays.
     */
    public void ResizeImage(Bitmap bitmap) {
        float scale = GroupChatActivity.this.getResources().getDisplayMetrics().density;
        String strScale = String.valueOf(scale);
        int nInx = strScale.indexOf('.');
        if (strScale.substring(nInx + 1).length() >= 2) {
            Bitmap BitmapOrg = bitmap;
            int width = BitmapOrg.getWidth();
            int height = BitmapOrg.getHeight();
            int newWidth = height * 60;
            int newHeight = height;
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
            if (resizedBitmap != null) {
                m_bitmap = resizedBitmap;
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // WindowPager Start
    // //////////////////////////////////////////////////////////////////////////////

    private class MyViewPagerAdapter extends PagerAdapter {
        /**
         * The page count follows m_AllViews, so the pager needs a new or notified adapter after
         * the list is refilled.
         */
        @Override
        public int getCount() {
            return m_AllViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            m_ViewPager.removeView((View) object);
        }

        /**
         * Adds the prebuilt page view and returns it as the page key, which isViewFromObject
         * matches by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(m_AllViews.get(position), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return m_AllViews.get(position);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////AsyncTask

    private class mTask extends AsyncTask<String, Integer, String> {
        /**
         * State for one picture. result stays empty on success and holds the toast text on
         * failure; nums is the batch size from the third parameter.
         */
        File bmpFile;
        String result = "";
        ImsGroupMessage message = new ImsGroupMessage();
        int nums = 0;

        /**
         * Runs off the UI thread. Its parameters are the source path, the batch position and the
         * batch size. It builds a picture message with the marker as text and status 1, and
         * decodes the source scaled toward the screen size. The result is saved as a .bmp named by
         * group, sender, user, time and batch position, so pictures of one batch made within the
         * same second get distinct names. On success, the file name and the decoded width and
         * height are recorded and the message is stored locally.
         */
        @Override
        protected String doInBackground(String... params) {
            String szSrcFilePath = params[0];
            String position = params[1];
            String num = params[2];
            nums = Integer.parseInt(num);
            message = new ImsGroupMessage();
            message.m_ulGroupID = m_grouInfo.m_ulGroupID;
            message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
            if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
                message.m_szFromUserName = m_memberItem.m_szMemberName;
            } else {
                message.m_szFromUserName = m_localUserInfo.m_szNickName;
            }
            message.m_szLinkName = m_localUserInfo.m_szUserName;
            message.m_ulTime = CMTool.getUnixTime();
            message.m_szMessage = "/:<bo";
            message.m_ulFontSize = 9;
            message.m_ulFontColor = 0;
            message.m_ulFontFlag = 0;
            message.m_szFontFace = "宋体";
            message.m_ulBmpCount = 1;
            message.m_ulMessageStatus = 1;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(szSrcFilePath, options);
            // The screen size is the target, so only pictures larger than the screen are decoded
            // at reduced size.
            int screenWidth = CMTool.getWindowsWidth(GroupChatActivity.this);
            int screenHeight = CMTool.getWindowsHeight(GroupChatActivity.this);
            options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);
            options.inJustDecodeBounds = false;
            Bitmap bmpSrc = BitmapFactory.decodeFile(szSrcFilePath, options);

            String szBmpName = String.format("%s-%s-%s-%s-%s.bmp", message.m_ulGroupID, message.m_ulFromUserID, m_localUserInfo.m_ulUserID, message.m_ulTime, position);
            bmpFile = new File(CMTool.PIC_DIR + File.separator + szBmpName);
            // A failed save, or a file missing afterwards, reports the picture as too large.
            if (CMTool.SaveBmp(bmpSrc, bmpFile) && bmpFile.exists()) {
                try {
                    InputStream bufIS = new BufferedInputStream(new FileInputStream(bmpFile));
                    byte[] bytes = new byte[4096];
                    ByteBuffer bbToSend = ByteBuffer.allocate((int) bmpFile.length());
                    while (true) {
                        int length = bufIS.read(bytes);
                        if (length <= 0) {
                            break;
                        }
                        bbToSend.put(bytes, 0, length);
                    }
                    bufIS.close();
                    message.m_szResources = szBmpName;
                    message.m_bUpload = true;
                    message.m_szImageWidth = "" + bmpSrc.getWidth();
                    message.m_szImageHeight = "" + bmpSrc.getHeight();
                    DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "发送失败";
                }
            } else {
                result = "图片过大，无法发送";
            }
            return null;
        }

        /**
         * Runs on the UI thread, so the batch lists and the failure count are changed from one
         * thread only.
         */
        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            // A failure still counts toward the batch, so the upload can start once the other
            // pictures are done.
            if (result.length() > 0) {
                toast(result);
                m_nBmpFailed++;
            } else {
                m_application.m_GroupMgrImpl.AddImsMessageItem(message);
                m_path.add(bmpFile.getPath());
                m_message.add(message);
            }
            // Uploads start only when every picture of the batch has been saved or has failed.
            // The shared lists are copied and cleared so the next batch starts empty.
            if (nums == m_path.size() + m_nBmpFailed) {
                List<String> path = new ArrayList<String>();
                path.addAll(m_path);
                List<ImsGroupMessage> messages = new ArrayList<ImsGroupMessage>();
                messages.addAll(m_message);
                m_message.clear();
                m_path.clear();
                m_nBmpFailed = 0;
                UploadFileUtil.UploadGroupChatImage(path, messages, m_application, new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> map) {

                    }

                    @Override
                    public void onFailure(String error) {
                        // The upload reports a failure with the failing message's time as the
                        // error text. The newest own message with that time is marked failed.
                        long time = Long.parseLong(error);
                        toast("发送失败");
                        for (int i = m_listMessage.size() - 1; i > -1; i--) {
                            ImsGroupMessage message = m_listMessage.get(i);
                            if (message.m_ulTime == time && message.m_ulFromUserID == m_application.GetLocalUserID()) {
                                message.m_ulMessageStatus = 2;
                                m_adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
            }
            // A saved picture is listed at once with status 1, before the upload finishes. With
            // the bmp count set to 1, the marker text /:<bo splits into two empty parts, which
            // gives exactly one picture row, numbered 0.
            if (result.length() == 0) {
                message.m_ulBmpCount = 1;
                if (message.m_ulBmpCount > 0) {
                    m_listMessage.addAll(ProcessBmpMessage(message));
                } else {
                    m_listMessage.add(message);
                }
                m_adapter.notifyDataSetChanged();
                m_editMessage.setText("");
                m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
            }
        }
    }

    /**
     * Converts server packets to messages and puts each at the front, so the list order is the
     * reverse of the reply order. Only the first page (offset 0) is written to the local database,
     * as the new cache.
     */
    private void addMessage(List<CmdPacket> list) {
        for (int i = 0; i < list.size(); i++) {
            ImsGroupMessage groupMessage = new ImsGroupMessage();
            m_application.m_GroupMgrImpl.PopCmdPakcetToImsGroupMessage(list.get(i), groupMessage);
            if (m_nStartRow == 0) {
                DBMgr.InsertGroupMsg(m_localUserInfo.m_ulUserID, groupMessage);
            }
            if (groupMessage.m_ulBmpCount > 0) {
                m_listMessage.addAll(0, ProcessBmpMessage(groupMessage));
            } else {
                m_listMessage.add(0, groupMessage);
            }
        }
    }

    /**
     * List size before the current history request. FetchHistoryWord uses it to keep the reading
     * position after older rows are prepended.
     */
    private int m_nMessageNum;

    /**
     * Requests m_nRowCount rows of server history, starting at m_nStartRow. A non-empty first page
     * replaces the group's cache and the list. A first page of ten rows or fewer scrolls to the
     * end; otherwise the view moves to the row just above the old top, so with 10 rows before and
     * 20 after, row 20 - 10 - 1 = 9 is selected. The offset then advances by the rows received,
     * and the total becomes the list size.
     */
    private void FetchHistoryWord() {
        m_bIsLoading = true;
        m_nMessageNum = m_listMessage.size();
        Call<Object> call = UtilHttpRequest.getIContactsResource().FetchGroupLeaveWord(m_localUserInfo.m_ulUserID, m_grouInfo.m_ulGroupID, m_nStartRow, m_nRowCount, "");
        ContactsViewModel.FetchGroupLeaveWordList(this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List value) {
                m_bIsLoading = false;
                if (m_nStartRow == 0) {
                    if (value.size() > 0) {
                        DBMgr.ClearGroupMsg(m_localUserInfo.m_ulUserID, m_grouInfo.m_ulGroupID);
                    }
                    m_listMessage.clear();
                }
                addMessage(value);
                m_adapter.notifyDataSetChanged();
                if (m_listMessage.size() <= 10 && m_nStartRow == 0) {
                    m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
                } else if (m_listMessage.size() > m_nStartRow) {
                    m_listViewChat.setSelection(m_listMessage.size() - m_nMessageNum - 1);
                }
                m_nStartRow += value.size();
                m_nMessageTotal = m_listMessage.size();
            }

            @Override
            public void onFailure(String error) {
                m_bIsLoading = false;
            }
        });
    }

    /**
     * Reads up to nRowCount cached messages from offset m_nStartRow and puts each at the front,
     * split into rows when it has pictures. Pending messages older than 10 seconds become failed,
     * and newer ones start the timeout sweep. It returns the number of cached messages read, which
     * can be smaller than the number of rows added.
     */
    private int FetchChatLog(int nRowCount) {
        List<ImsGroupMessage> listMessage = DBMgr.GetGroupMsg(m_application.GetLocalUserID(), m_grouInfo.m_ulGroupID, m_nStartRow, nRowCount);
        for (ImsGroupMessage item : listMessage) {
            if (item.m_ulMessageStatus == 1) {
                if (CMTool.getUnixTime() - item.m_ulTime > 10) {
                    item.m_ulMessageStatus = 2;
                } else {
                    handler.postDelayed(runnable, TIME);
                }
            }
            if (item.m_ulBmpCount <= 0) {
                m_listMessage.add(0, item);
            } else {
                m_listMessage.addAll(0, ProcessBmpMessage(item));
            }
        }
        m_adapter.notifyDataSetChanged();
        return listMessage.size();
    }

    /**
     * Message id passed by the caller, empty when absent. When it differs from the newest cached
     * id, startup fetches history from the server.
     */
    private String m_szMsgId;

    /**
     * Common send path. It stores the message locally with status 1, hands it to the group
     * manager, starts the timeout sweep and appends it. A forwarded picture carries its URL in
     * m_szHttpData and is listed as one picture. The offset and the total grow by one, so paging
     * skips the row just added, and the input is cleared.
     */
    private void SendMessage(ImsGroupMessage message) {
        message.m_ulMessageStatus = 1;
        DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), message);
        m_application.m_GroupMgrImpl.SendGroupMessage(message);
        handler.postDelayed(runnable, TIME);
        if (message.m_szHttpData != null && message.m_szHttpData.length() > 0) {
            message.m_ulBmpCount = 1;
        }
        if (message.m_ulBmpCount > 0) {
            m_listMessage.addAll(ProcessBmpMessage(message));
        } else {
            m_listMessage.add(message);
        }

        m_adapter.notifyDataSetChanged();
        m_editMessage.setText("");
        m_nStartRow++;
        m_nMessageTotal = m_nStartRow;

        m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
    }

    /**
     * Queues one picture of a batch. i becomes the file-name suffix, and num is the count mTask
     * waits for before uploading.
     */
    private void SendBmpMessage(String szSrcFilePath, int i, int num) {
        new mTask().execute(szSrcFilePath, "" + i, "" + num);
        // The offset advances by one picture as soon as its task is queued.
        m_nStartRow++;
        m_nMessageTotal = m_nStartRow;
    }

    /**
     * A single picture is a batch of one at position 0.
     */
    private void SendBmpMessage(String szSrcFilePath) {
        SendBmpMessage(szSrcFilePath, 0, 1);
    }

    /**
     * Splits a message into display rows around each picture marker. The -1 limit keeps trailing
     * empty parts, so every marker yields a picture row. Non-empty text parts become text rows,
     * and each marker becomes a clone with m_ulBmpCount 1 and m_ulBmpNum set to its position,
     * taking that position's width and height from the comma lists. hi/:<bo/:<bo splits into hi,
     * empty and empty, giving rows hi, picture 0 and picture 1.
     */
    private List<ImsGroupMessage> ProcessBmpMessage(ImsGroupMessage message) {
        List<ImsGroupMessage> resList = new ArrayList<ImsGroupMessage>();
        String[] resString = message.m_szMessage.split("/:<bo", -1);
        // "2385,3452,21354,3453" 图片宽度
        String[] width = message.m_szImageWidth.split(",");
        String[] height = message.m_szImageHeight.split(",");
        for (int i = 0; i < resString.length; i++) {
            if (!resString[i].equals("")) {
                ImsGroupMessage msg = message.clone();
                msg.m_szMessage = resString[i];
                msg.m_ulBmpCount = 0;
                msg.m_szUID = message.m_szUID;

                resList.add(msg);
            }

            // 消息图片
            if (i != resString.length - 1) {
                ImsGroupMessage picMsg = message.clone();
                picMsg.m_ulBmpCount = 1;
                picMsg.m_szUID = message.m_szUID;
                picMsg.m_ulBmpNum = i;
                if (i < width.length) {
                    picMsg.m_szImageWidth = width[i];
                    picMsg.m_szImageHeight = height[i];
                }
                resList.add(picMsg);
            }
        }

        return resList;
    }

    /**
     * EventBus subscriber for ImRedMessage events. One carrying a message of this group is
     * appended like a sent message, including the paging counters, and starts the timeout sweep.
     */
    @Subscribe
    public void onEventMainThread(ImRedMessage message) {
        if (message.getGroupMessage().m_ulGroupID == m_grouInfo.m_ulGroupID) {
            handler.postDelayed(runnable, TIME);
            if (message.getGroupMessage().m_szHttpData != null && message.getGroupMessage().m_szHttpData.length() > 0) {
                message.getGroupMessage().m_ulBmpCount = 1;
            }
            if (message.getGroupMessage().m_ulBmpCount > 0) {
                m_listMessage.addAll(ProcessBmpMessage(message.getGroupMessage()));
            } else {
                m_listMessage.add(message.getGroupMessage());
            }
            m_adapter.notifyDataSetChanged();
            m_nStartRow++;
            m_nMessageTotal = m_nStartRow;

            m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
        }
    }

    // 抢红包
    private void CatchRedbag(ImsGroupMessage message) {
        // Opens a red packet. A stored flag keyed by the packet id followed by the user id (packet
        // 57 and user 1203 give 571203) means it was already opened here, so the detail list opens
        // directly. Otherwise the server is asked: ok shows the amount, exist opens the detail
        // list, and any other reply, an exception or a failure shows the card with no amount.
        final long ulID = message.m_ulRedenvelopeID;
        ImsGroupMemberItem item = m_application.GetGroupMemberItem(message.m_ulGroupID, message.m_ulFromUserID);
        String m_szNickName = m_application.m_IMCImpl.GetLocalUserInfo().m_szNickName;
        String fromName;
        if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
            fromName = m_memberItem.m_szMemberName;
        } else {
            fromName = m_localUserInfo.m_szNickName;
        }

        if (SetMgr.GetBoolean(ulID + "" + m_application.GetLocalUserID(), false)) {
            CMTool.progressDialogDismiss();
            Intent intent = new Intent(GroupChatActivity.this, RedbagDetailListActivity.class);
            if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                intent.putExtra("comfrom", fromName);
                intent.putExtra("userid", m_localUserInfo.m_ulUserID);
            } else {
                intent.putExtra("comfrom", message.m_szFromUserName);
                intent.putExtra("userid", message.m_ulFromUserID);
            }
            intent.putExtra("title", message.m_szRemark);
            // The total is divided by 100 for display; 1500 becomes 15.0.
            intent.putExtra("money", "" + message.m_ulRedenvelopeMoney / 100.0f);
            intent.putExtra("isgroup", true);
            intent.putExtra("id", message.m_ulRedenvelopeID);
            intent.putExtra("groupid", m_ulGroupID);
            if (item != null) {
                intent.putExtra("header", item.m_imsUserInfo.m_ulUserHeader);
                intent.putExtra("photo", item.m_imsUserInfo.m_ulHeaderPhoto);
            }
            jumpActivity(intent);
        } else {
            IRedbagResource iRedbagResource = UtilHttpRequest.getIRedbagResource();
            // The request carries the session id, the local display name, the packet id, a fixed 0
            // and the group id.
            Call<Object> call = iRedbagResource.CatchRedbag(MyApplication.m_szSessionId, fromName, message.m_ulRedenvelopeID, 0, message.m_ulGroupID);
            final String finalFromName = fromName;
            UtilModel.FetchMap(this, call, new ResultStringCallBack() {
                @Override
                public void onSuccess(Map<String, String> map) {
                    try {
                        String ret = map.get("ret");
                        if (ret.equals("ok")) {
                            // The amount received is divided by 100 and formatted with two
                            // decimals; 1234 becomes 12.34.
                            String money = String.format("%.2f", Integer.parseInt(map.get("money")) / 100.0);
                            showRed(message, money);
                        } else if (ret.equals("exist")) {
                            CMTool.progressDialogDismiss();
                            Intent intent = new Intent(GroupChatActivity.this, RedbagDetailListActivity.class);
                            if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                                intent.putExtra("comfrom", finalFromName);
                                intent.putExtra("userid", m_localUserInfo.m_ulUserID);
                            } else {
                                intent.putExtra("comfrom", message.m_szFromUserName);
                                intent.putExtra("userid", message.m_ulFromUserID);
                            }
                            intent.putExtra("title", message.m_szRemark);
                            intent.putExtra("money", "" + message.m_ulRedenvelopeMoney / 100.0f);
                            intent.putExtra("isgroup", true);
                            intent.putExtra("id", message.m_ulRedenvelopeID);
                            intent.putExtra("groupid", m_ulGroupID);
                            if (item != null) {
                                intent.putExtra("header", item.m_imsUserInfo.m_ulUserHeader);
                                intent.putExtra("photo", item.m_imsUserInfo.m_ulHeaderPhoto);
                            }
                            jumpActivity(intent);
                        } else {
                            showRed(message, null);
                        }
                    } catch (Exception e) {
                        showRed(message, null);
                    }
                }

                @Override
                public void onFailure(String error) {
                    showRed(message, null);
                }
            });
        }
    }

    /**
     * Shows the opened red-packet card. A null or non-positive amount (including 0.00) shows the
     * too-late text. A positive amount is shown and sets the opened flag, so the next tap goes
     * straight to the detail list. The sender line uses the local display name for own packets,
     * the check link opens the detail list with the packet's total, and the close icon dismisses
     * the card.
     */
    private void showRed(final ImsGroupMessage msg, String money) {
        CMTool.progressDialogDismiss();
        String m_szNickName = m_application.m_IMCImpl.GetLocalUserInfo().m_szNickName;
        final String fromName;
        if (m_memberItem != null && m_memberItem.m_szMemberName != null && !m_memberItem.m_szMemberName.equals("")) {
            fromName = m_memberItem.m_szMemberName;
        } else {
            fromName = m_localUserInfo.m_szNickName;
        }
        final long ulID = msg.m_ulRedenvelopeID;
        final String remark = msg.m_szRemark;
        final String allMoney = "" + (msg.m_ulRedenvelopeMoney / 100.0f);

        View viewScan = LayoutInflater.from(this).inflate(R.layout.rc_item_conversation, null);
        final ImageView m_imgDelete = (ImageView) viewScan.findViewById(R.id.mobile_line);
        ImageView userHeaderView = (ImageView) viewScan.findViewById(R.id.image_province);
        TextView m_textUser = (TextView) viewScan.findViewById(R.id.linear_city);
        TextView m_textShowInfo = (TextView) viewScan.findViewById(R.id.text_contactname);
        TextView m_textContent = (TextView) viewScan.findViewById(R.id.list_result);
        TextView m_textCheck = (TextView) viewScan.findViewById(R.id.group_type);
        if (msg.m_ulFromUserID == m_application.GetLocalUserID()) {
            m_textUser.setText("来自" + fromName);
        } else {
            m_textUser.setText("来自" + msg.m_szFromUserName);
        }
        final ImsGroupMemberItem item = m_application.GetGroupMemberItem(msg.m_ulGroupID, msg.m_ulFromUserID);
        if (msg.m_ulFromUserID == m_application.GetLocalUserID()) {
            ImageLoaderUtil.setHeader(userHeaderView, m_application.GetLocalUserInfo());
        } else {
            if (item != null) {
                ImageLoaderUtil.setHeader(userHeaderView, item.m_imsUserInfo);
            } else {
                ImageLoaderUtil.setHeader(userHeaderView, 0L);
            }
        }
        if (money == null || Double.parseDouble(money) <= 0) {
            m_textShowInfo.setText("来晚一步，红包被领完了");
        } else {
            m_textShowInfo.setText(money + " 元");
            m_textShowInfo.setTextSize(30);
            SetMgr.PutBoolean(ulID + "" + m_application.GetLocalUserID(), true);
        }
        m_textContent.setText(remark);

        final Dialog cardDLG = new AlertDialog.Builder(this, R.style.TVStyleDetailTime).create();
        cardDLG.show();
        cardDLG.setCancelable(true);
        cardDLG.setCanceledOnTouchOutside(true);
        cardDLG.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        cardDLG.getWindow().setContentView(viewScan);

        m_textCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cardDLG.dismiss();
                Intent intent = new Intent(GroupChatActivity.this, RedbagDetailListActivity.class);
                if (msg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
                    intent.putExtra("comfrom", fromName);
                    intent.putExtra("userid", m_localUserInfo.m_ulUserID);
                } else {
                    intent.putExtra("comfrom", msg.m_szFromUserName);
                    intent.putExtra("userid", msg.m_ulFromUserID);
                }
                intent.putExtra("title", remark);
                intent.putExtra("money", allMoney);
                intent.putExtra("isgroup", true);
                intent.putExtra("id", ulID);
                intent.putExtra("groupid", m_ulGroupID);
                if (item != null) {
                    intent.putExtra("header", item.m_imsUserInfo.m_ulUserHeader);
                    intent.putExtra("photo", item.m_imsUserInfo.m_ulHeaderPhoto);
                }
                jumpActivity(intent);
            }
        });

        m_imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cardDLG.dismiss();
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////////////PopupWindow

    private PopupWindow m_PopupWindow;
    /**
     * Popup state set on long press: the pressed row's TextView, its index in m_listMessage, and
     * menu items whose visibility depends on the message type.
     */
    private TextView m_popTextView;
    private TextView m_textCopy, m_textDelete, m_textFoward;
    private int m_nItem;
    private LinearLayout m_layoutDivider, m_layoutDividertwo;
    private MyEmotionAdapter m_adapterEmotions;

    /**
     * Builds the popup on the first call; later calls only dismiss it.
     */
    private void getPopupWindowsInstance() {
        if (m_PopupWindow != null) {
            m_PopupWindow.dismiss();
            return;
        } else {
            initPopuptWindow();
        }
    }

    /**
     * Builds the long-press menu. Copy, forward and delete act on the row recorded in m_nItem.
     */
    @SuppressWarnings("deprecation")
    private void initPopuptWindow() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.list_item_server_like, null);
        m_textCopy = (TextView) popupView.findViewById(R.id.rl_gold_type);
        m_textDelete = (TextView) popupView.findViewById(R.id.layout_mail);
        m_textFoward = (TextView) popupView.findViewById(R.id.gl_choose_default);

        m_layoutDivider = (LinearLayout) popupView.findViewById(R.id.rl_gender);
        m_layoutDividertwo = (LinearLayout) popupView.findViewById(R.id.text_company);

        // Copy puts the text of the pressed row on the clipboard and closes the menu.
        m_textCopy.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
                m_popTextView.setTextColor(Color.BLACK);
                DismissPopupWindowInstance();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setText(m_popTextView.getText());
            }
        });

        // Forward opens member selection with the message. A picture is first resolved to a server
        // URL through repeat, using its picture number and message id. The URL goes into
        // m_szHttpData along with the marker text and a bmp count of 0. An empty reply, error or
        // Exception goes to onFailure, which only logs.
        m_textFoward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DismissPopupWindowInstance();
                final ImsGroupMessage message = m_listMessage.get(m_nItem);
                if (CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage)).contains("[图片]")) {
                    Call<Object> call = UtilHttpRequest.getIContactsResource().repeat(message.m_ulBmpNum, message.m_szUID, "group");
                    UtilModel.FetchMap(GroupChatActivity.this, call, new ResultStringCallBack() {
                        @Override
                        public void onSuccess(Map<String, String> map) {
                            String imsgeUrl = map.get("ret");
                            if (imsgeUrl != null && imsgeUrl.length() > 0 && !imsgeUrl.equalsIgnoreCase("error") && !(imsgeUrl.equals("Exception"))) {
                                message.m_szHttpData = imsgeUrl;
                                message.m_ulBmpCount = 0;
                                message.m_szMessage = "/:<bo>";
                                Intent intent = new Intent(GroupChatActivity.this, SelectMemberActivity.class);
                                intent.putExtra("ischat", true);
                                intent.putExtra("isimage", true);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("groupmessage", message);
                                intent.putExtras(bundle);
                                jumpActivity(intent);
                            } else {
                                onFailure(null);
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            System.out.println("-------------------error");
                        }
                    });
                } else {
                    Intent intent = new Intent(GroupChatActivity.this, SelectMemberActivity.class);
                    intent.putExtra("ischat", true);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("groupmessage", message);
                    intent.putExtras(bundle);
                    jumpActivity(intent);
                }
            }
        });

        // Delete asks for confirmation, then removes the row and lowers the offset at once. The
        // server delete runs separately, and only its success deletes the local database row.
        // Messages without a server id are left in place.
        m_textDelete.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
                DismissPopupWindowInstance();
                new ActionSheetDialog(GroupChatActivity.this).builder().setTitle("删除后将不会出现在您的消息记录中").setCancelable(false).setCanceledOnTouchOutside(true)
                        .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                final ImsGroupMessage message = m_listMessage.get(m_nItem);
                                if (message.m_szUID != null) {
                                    Call<Object> call = UtilHttpRequest.getIContactsResource().DeleteGroupWordByWordId(m_application.GetLocalUserID(), message.m_szUID);
                                    ContactsViewModel.DeleteUserWordByWordId(GroupChatActivity.this, call, new ResultStringCallBack() {
                                        @Override
                                        public void onSuccess(Map<String, String> map) {
                                            DBMgr.DeleteGroupImsMsg(message.m_ulRowID);
                                            m_adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(String error) {

                                        }
                                    });
                                    m_listMessage.remove(m_nItem);
                                    m_nStartRow--;
                                    m_adapter.notifyDataSetChanged();
                                }
                            }
                        }).show();
            }
        });

        // The background drawable together with outside touch lets a tap outside the popup close
        // it. On dismiss, the pressed text gets its black colour back.
        m_PopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_PopupWindow.setBackgroundDrawable(new BitmapDrawable());
        m_PopupWindow.setOutsideTouchable(true);
        m_PopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                m_popTextView.setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * Closes the popup if it has been built.
     */
    private void DismissPopupWindowInstance() {
        if (m_PopupWindow != null)
            m_PopupWindow.dismiss();
    }

}
