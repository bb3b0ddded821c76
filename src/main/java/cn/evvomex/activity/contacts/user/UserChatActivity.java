/*
 * Runs a one-to-one chat screen. It loads the conversation from the local database or pages it in
 * from the server, shows it in a list, and sends text, emotion, picture, voice and red-packet
 * messages to a single peer. Server packets arrive through OnC2SReceivedPacket and event-bus
 * callbacks; each handler appends or prepends ImsMessage objects to m_listMessage, which
 * MyChatAdapter renders. Messages carrying picture markers are split by ProcessBmpMessage into
 * separate text and picture rows before they enter that list. Paging state lives in m_nStartRow,
 * m_nRowCount and m_nMessageTotal. A repeating runnable turns messages stuck in the sending state
 * into failed ones.
 */
package cn.evvomex.activity.contacts.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import cn.evvomex.activity.contacts.redbag.RedbagUserGrantActivity;
import cn.evvomex.activity.mine.FeedbackActivity;
import cn.evvomex.activity.toDo.SelectMemberActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ImRedMessage;
import cn.evvomex.model.ImsMessage;
import cn.evvomex.model.ImsMessageComparator;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

/**
 * Implements IPacketNotify so the application can push server packets into OnC2SReceivedPacket.
 * The listener is added in initVariables and removed in onDestroy, so packets stop arriving once
 * the screen is destroyed.
 */
public class UserChatActivity extends BaseActivity implements IPacketNotify {
	private EditText m_editMessage;
	private Button m_btnSend;
	private ImageView m_imageChatMore;
	private RelativeLayout m_layoutWord;
	/**
	 * True while the text row is shown and false while the hold-to-talk button replaces it. The
	 * voice icon toggles it, and opening the more panel forces it back to true.
	 */
	private boolean m_bIsWordInput = true;
	private ListView m_listViewChat;
	private List<ImsMessage> m_listMessage;
	private ImsUserInfo m_localUserInfo;
	private ImsUserInfo m_toUserInfo;
	private MyApplication m_application;
	private MyChatAdapter m_adapter;
	private Button m_btnRecord;
	/**
	 * Number of rows the screen counts as loaded for paging. The scroll listener keeps fetching
	 * older pages while m_nStartRow is not past it, and sends and server pages update it.
	 */
	private long m_nMessageTotal;
	/**
	 * Server id of the newest message, taken from the launching intent and normalised to an empty
	 * string. initViews compares it with the newest local row to decide whether the local cache is
	 * current.
	 */
	private String m_szMsgId;
	private MediaPlayer m_mediaPlayer;
	private VoiceRecorder m_voiceRecorder;
	/**
	 * Request code for a single gallery pick. onActivityResult matches it together with RESULT_OK
	 * and non-null data.
	 */
	private static final int RESULT_LOAD_IMAGE = 0x1234;
	/**
	 * Request code for the camera capture. Its result is read back from m_szCapturePath, not from
	 * the returned intent.
	 */
	private static final int RESULT_CAMERA_IMAGE = 0x4321;
	/**
	 * Target file for the camera shot. getImageFromCamera sets it before launching the camera,
	 * because onActivityResult needs the same path afterwards.
	 */
	private String m_szCapturePath = null;
	private GridView m_gridEmotions;
	private GridView m_gridEmotions1;
	private GridView m_gridEmotions2;
	private MyEmotionAdapter m_adapterEmotions;
	private boolean m_bIsInfo;
	private String m_szflag;
	private PopupWindow m_popupWindow;
	private TextView m_textCopy;
	private TextView m_textDelete;
	private TextView m_textFoward;
	private TextView m_popTextView;
	/**
	 * Adapter position of the row last long-pressed. The popup's forward and delete actions read
	 * m_listMessage at this index.
	 */
	private int m_nItem;
	/**
	 * Strip bitmap holding every emotion as a square cell whose side equals the strip height. Cell
	 * i starts at x = i * height. It is static, so it is shared by every instance of the screen.
	 */
	private static Bitmap m_bitmap;
	private ImageView m_imageVoice;
	private LinearLayout m_layoutDivider;
	private LinearLayout m_layoutDividertwo;
	private ImageView m_image1;
	private ImageView m_image2;
	private ImageView m_image3;
	private ViewPager m_ViewPager;
	private List<View> m_AllViews;
	/**
	 * When true, the peer is treated as the customer-service account. A complaint button is shown
	 * and a fixed greeting row may be added.
	 */
	private boolean m_isOlineService;
	/**
	 * Guards the scroll-to-top paging. It is set when a server page is requested and cleared in
	 * both the success and the failure callback, so only one request runs at a time.
	 */
	private boolean m_bIsLoading = false;
	/**
	 * Number of rows the last FetchChatLog call read from the database, counted before picture
	 * splitting.
	 */
	private int m_nLocalHistoryCount;
	private int m_nStartRow;//当前起始行数
	private int m_nRowCount;//每次提取记录数
	private int m_nMessageNum;//提取前的消息条数
	private LinearLayout m_layoutChatMoreMain;
	private LinearLayout m_layoutMore;
	private RelativeLayout m_layoutEmotions;

	private int TIME = 1000;//定时检查间隔毫秒数
	/**
	 * Timeout watcher. Each run marks every message still in status 1 (sending) for more than ten
	 * seconds as status 2 (failed), then posts itself again, so it keeps polling until onDestroy
	 * removes it.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				for (ImsMessage imsMessage : m_listMessage) {
					if (imsMessage.m_ulMessageStatus == 1) {
						// Example: a message stamped at time 1000 and checked at 1011 gives 11 >
						// 10, so it flips to failed and its row shows the error icon.
						if (CMTool.getUnixTime() - imsMessage.m_ulTime > 10) {//超过十秒变为发送错误
							imsMessage.m_ulMessageStatus = 2;
							m_adapter.notifyDataSetChanged();
						}
					}
				}
				// Posts the next check. Every other postDelayed of this runnable in the class adds
				// another pending run, and onDestroy removes all of them.
				handler.postDelayed(this, TIME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler handler = new Handler();

	/**
	 * File paths of the pictures in the current batch that were saved successfully. Filled by
	 * SendBmpTask.onPostExecute and emptied when the batch is uploaded.
	 */
	private List<String> m_path = new ArrayList<>();
	/**
	 * Messages matching m_path one for one, passed together with those paths to
	 * UploadFileUtil.UploadChatImage.
	 */
	private List<ImsMessage> m_message = new ArrayList<>();
	/**
	 * Counts failed pictures so the batch still completes when some images cannot be saved. It is
	 * reset to zero after each upload.
	 */
	private int m_nBmpFailed = 0;//这批图片里没能处理的张数
	/**
	 * A single listener instance shared by every row's message bubble. Each row passes its own
	 * data through the view tag.
	 */
	private ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Dispatch depends on both the namespace and the command. Packets in other namespaces, or
		// with unknown commands, are ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("MESSAGE") || szCmd.equals("FETCH_LEAVEWORD")) {
				OnMessage(InCmdPacket);
			} else if (szCmd.equals("DELETE_FRIEND")) {
				OnDeleteFriend(InCmdPacket);
			} else if (szCmd.equals("SET_USERINFO")) {
				OnSetUserInfo(InCmdPacket);
			} else if (szCmd.equals("UPDATE_USER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			} else if (szCmd.equals("FETCH_HISTORYWORD")) {
				OnFetchHistoryWord(InCmdPacket);
			} else if (szCmd.equals("FETCH_HISTORYWORD_END")) {
				OnFetchHistoryWordEnd(InCmdPacket);
			} else if (szCmd.equals("MESSAGE_ACK")) {
				// Acknowledgement of a sent message. The search runs from the newest row backwards
				// because the acknowledged row is most likely near the end.
				for (int i = m_listMessage.size() - 1; i > -1; i--) {
					ImsMessage message = m_listMessage.get(i);
					// The local database row id sent out with the message comes back in the "ack"
					// attribute. The server id stored here is later used for delete, forward and
					// voice download.
					if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID && message.m_ulRowID == InCmdPacket.GetAttribUL("ack")) {
						message.m_szUID = InCmdPacket.GetAttrib("msgid");
						message.m_ulMessageStatus = 0;//成功
						m_adapter.notifyDataSetChanged();
						break;
					}
				}

			}
		} else if (szXNS.equals("USER_CHAT_ACTIVITY")) {
			// Namespace for packets posted inside the program, used to refresh rows after a
			// picture download.
			if (szCmd.equals("BMP_DOWNLOAD_FINISH")) {
				OnInnerPacket();
			}
		}
	}

	@Override
	public int getMainLayout() {
		return R.layout.rc_item_voice_message;
	}

	@SuppressWarnings({"deprecation"})
	@Override
	protected void initVariables() {
		// Registering here means packets can arrive before initViews has created m_listMessage and
		// m_adapter.
		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);
		m_localUserInfo = m_application.GetLocalUserInfo();
		m_AllViews = new ArrayList<>();
		// Decodes the emotion strip. ResizeImage in initViews may replace it before any cell is
		// cropped.
		m_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coin_server);
		// isInfo tells whether the screen was opened from the peer's info page. action_Right1Image
		// then simply goes back instead of opening that page again.
		m_bIsInfo = getIntent().getBooleanExtra("isInfo", false);
		m_toUserInfo = getIntent().getParcelableExtra("cn.evvomex.ImsUserInfo");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			m_szflag = getIntent().getExtras().getString("flag");
		}
		m_isOlineService = getIntent().getBooleanExtra("isOlineService", false);
		//清除与该联系人最近消息的未读数
		ImsMessageItem item;
		// Clears the unread badge for this peer in the recent-conversation list. It stops at the
		// first matching item.
		for (int i = 0; i < m_application.m_IMCImpl.GetImsRecentMessageItem().size(); i++) {
			item = m_application.m_IMCImpl.GetImsRecentMessageItem().get(i);
			long userid = item.m_imsMessage.m_ulUserId;
			// An item without a stored peer id derives it from the message direction. Example:
			// local user 5 sent to 9, so the peer is 9.
			if (userid == 0) {
				if (item.m_imsMessage.m_ulFromUserID == m_application.GetLocalUserID()) {
					userid = item.m_imsMessage.m_ulToUserID;
				} else {
					userid = item.m_imsMessage.m_ulFromUserID;
				}
			}
			if (userid == m_toUserInfo.m_ulUserID) {
				item.m_nMessageCount = 0;
				return;
			}
		}
	}

	private void addOnlineServiceMessage() {
		// Example: with m_nRowCount at 10, a history of 9 rows gets the greeting and a history of
		// 10 does not.
		if (m_isOlineService && m_listMessage.size() < m_nRowCount) {//如果聊天纪录大于10行，则不显示系统提示消息，只有小于10行才显示。
			ImsMessage message = new ImsMessage();
			message.m_ulToUserID = m_localUserInfo.m_ulUserID;
			message.m_ulFromUserID = m_toUserInfo.m_ulUserID;
			// The greeting time is stored on the application the first time, so every later
			// greeting in this process shares one timestamp.
			if (m_application.m_ulOlineServiceChatTime == 0) {//第一次产生CHAT
				m_application.m_ulOlineServiceChatTime = CMTool.getUnixTime();
			}
			//服务号发来消息时，时间是固定的，这样有些消息不能显示时间
			message.m_ulTime = m_application.m_ulOlineServiceChatTime;
			message.m_szMessage = "您好，我是示例客服，有什么可以帮您的？<br/>客服电话：000-00000000";
			message.m_ulFontSize = 9;
			message.m_ulFontColor = 0;
			message.m_ulFontFlag = 0;
			message.m_szFontFace = "宋体";
			m_listMessage.add(message);
			ImsMessageComparator imsMessageComparator = new ImsMessageComparator();
			// Sorting moves the greeting to its place by time instead of leaving it at the end.
			Collections.sort(m_listMessage, imsMessageComparator);
		}
	}

	@Override
	public void action_Right1Image(View v) {
		if (m_bIsInfo) {
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(UserChatActivity.this, UserInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.evvomex.ImsUserInfo", m_toUserInfo);
			intent.putExtras(bundle);
			intent.putExtra("isChat", true);
			// Request code 20. A result of 100 from the info page makes onActivityResult reload
			// the history.
			startActivityForResult(intent, 20);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		m_listViewChat = (ListView) findViewById(R.id.view41);
		m_editMessage = (EditText) findViewById(R.id.View61);
		m_btnSend = (Button) findViewById(R.id.arrowimage_signup_telephone);
		m_imageChatMore = (ImageView) findViewById(R.id.view5);
		m_imageVoice = (ImageView) findViewById(R.id.view51);
		m_layoutWord = (RelativeLayout) findViewById(R.id.rl_theme);
		m_btnRecord = (Button) findViewById(R.id.View6);
		m_layoutMore = (LinearLayout) findViewById(R.id.View71);
		m_layoutMore.setVisibility(View.GONE);
		m_gridEmotions = (GridView) findViewById(R.id.text_company_industry);
		// The online-service chat gets a complaint button on the right of the title bar that opens
		// the feedback screen.
		if (m_isOlineService) {
			setShowRight1(true);
			m_textRight1.setText("我要投诉");
			m_textRight1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpActivity(new Intent(UserChatActivity.this, FeedbackActivity.class));
				}
			});
		}
		m_layoutEmotions = (RelativeLayout) findViewById(R.id.View7);
		m_image1 = (ImageView) findViewById(R.id.image_to_do);
		m_image2 = (ImageView) findViewById(R.id.text_to_do_title);
		m_image3 = (ImageView) findViewById(R.id.rl_address);
		// A missing msgid becomes an empty string, which the checks below treat the same as "no id
		// given".
		m_szMsgId = getIntent().getStringExtra("msgid");
		if (m_szMsgId == null) {
			m_szMsgId = "";
		}
		// The strip must be resized before any page or Html image crops cells from it, because
		// cell offsets depend on its final size.
		ResizeImage(m_bitmap);
		// Paging starts at row 0 in pages of 10. FetchChatLog below reads m_nStartRow, so these
		// must be set first.
		m_nStartRow = 0;
		m_nRowCount = 10;
		m_ViewPager = (ViewPager) findViewById(R.id.text_gender);
		m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			// Highlights the dot of the selected emotion page and resets the other two dots.
			@Override
			public void onPageSelected(int position) {
				m_image1.setImageResource(R.drawable.shape_all_corner_all_line);
				m_image2.setImageResource(R.drawable.shape_all_corner_all_line);
				m_image3.setImageResource(R.drawable.shape_all_corner_all_line);
				switch (position) {
					case 0:
						m_image1.setImageResource(R.drawable.shape_backgroud);
						break;
					case 1:
						m_image2.setImageResource(R.drawable.shape_backgroud);
						break;
					case 2:
						m_image3.setImageResource(R.drawable.shape_backgroud);
						break;
				}
			}

		});
		// Everything below needs both users. Without them the screen shows only a toast, and the
		// list, adapter and popup stay uncreated.
		if (m_localUserInfo != null && m_toUserInfo != null) {
			m_listMessage = new ArrayList<>();
			m_adapter = new MyChatAdapter();
			m_listViewChat.setAdapter(m_adapter);
			// Tries the local cache first. An empty cache goes straight to the server.
			m_nLocalHistoryCount = FetchChatLog(m_nRowCount);
			if (m_nLocalHistoryCount == 0) {
				FetchHistoryWord();
			} else {
				ImsMessage message = null;
				// Finds the newest local row that already has a server id, skipping empty ids and
				// the literal text "null".
				for (int i = m_listMessage.size() - 1; i > -1; i--) {
					ImsMessage imsMessage = m_listMessage.get(i);
					if (imsMessage.m_szUID != null && imsMessage.m_szUID.length() > 0 && !imsMessage.m_szUID.equals("null")) {
						message = imsMessage;
						break;
					}
				}
				if (message != null && message.m_szUID != null && message.m_szUID.length() > 0) {
					// The cache is current when its newest server id matches the one passed in, or
					// when none was passed. The offset then moves past the local rows so the next
					// server page continues after them.
					if (message.m_szUID.equals(m_szMsgId) || m_szMsgId == null || m_szMsgId.length() == 0 || m_szMsgId.equals("null")) {
						m_nStartRow += m_nLocalHistoryCount;
						m_nMessageTotal = m_nLocalHistoryCount;
						addOnlineServiceMessage();
						m_listViewChat.setSelection(m_listMessage.size() - 1);
					} else {
						FetchHistoryWord();
					}
				} else {
					// No local row has a server id, so the cache is trusted only when no msgid was
					// passed in.
					if (m_szMsgId == null || m_szMsgId.length() == 0 || m_szMsgId.equals("null")) {
						m_nStartRow += m_nLocalHistoryCount;
						m_nMessageTotal = m_nLocalHistoryCount;
						addOnlineServiceMessage();
						m_listViewChat.setSelection(m_listMessage.size() - 1);
					} else {
						FetchHistoryWord();
					}
				}
			}
			setTitle(m_toUserInfo.m_szNickName);
			setSubtitle(CMTool.getOnlineStatus(m_toUserInfo.m_usStatus));
			m_listViewChat.setSelected(true);
			m_listViewChat.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Pages older history only when scrolling stops with the first row visible and
					// no request is running.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						int position = m_listViewChat.getFirstVisiblePosition();
						if (m_bIsLoading == false) {
							if (position == 0) {
								// A short local history (1 to 10 rows) that never came from the
								// server is discarded and replaced by a server page.
								if (m_nMessageTotal == 0 && m_nLocalHistoryCount <= 10 && m_nLocalHistoryCount > 0) {
									m_nLocalHistoryCount = 0;
									m_listMessage.clear();
									m_adapter.notifyDataSetChanged();
									FetchHistoryWord();
								} else if (m_nStartRow <= m_nMessageTotal) {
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
			m_editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Sends on the IME send action or on Enter. Key-up events are ignored so one
					// press sends once, and returning true consumes the event.
					if ((actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
						// Whitespace-only text is not sent but is left in the box, unlike the send
						// button below.
						if (!"".equals(m_editMessage.getText().toString().trim()) && m_editMessage.getText().toString().trim() != null) {
							ImsMessage message = new ImsMessage();
							message.m_ulToUserID = m_toUserInfo.m_ulUserID;
							message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
							message.m_ulTime = CMTool.getUnixTime();
							// Converts typed emotion names into message form. If both token
							// markers remain afterwards, every marker is stripped and only the
							// names are kept.
							message.m_szMessage = CMTool.ChinaToEmotionReplace(m_editMessage.getText().toString());
							if (message.m_szMessage.contains("&&$&") && message.m_szMessage.contains("&$&&")) {
								message.m_szMessage = message.m_szMessage.replace("&&$&", "").replace("&$&&", "");
							}
							message.m_ulFontSize = 9;
							message.m_ulFontColor = 0;
							message.m_ulFontFlag = 0;
							message.m_szFontFace = "宋体";

							SendMessage(message);
						}
						return true;
					} else {
						return false;
					}
				}
			});
			//发送
			m_btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same message building as the keyboard send action. The blank case clears the
					// box instead.
					if (!"".equals(m_editMessage.getText().toString().trim()) && m_editMessage.getText().toString().trim() != null) {
						ImsMessage message = new ImsMessage();
						message.m_ulToUserID = m_toUserInfo.m_ulUserID;
						message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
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
			// A flag of "1" from the launching intent hides the right-hand image. The
			// online-service chat hides it as well.
			if (m_szflag != null && m_szflag.equals("1")) {
				setShowRight1Image(false);
			} else {
				if (!m_isOlineService) {
					setShowRight1Image(true);
					setResourceRight1Image(R.mipmap.filelook_icon_xls);
				} else {
					setShowRight1Image(false);
				}
			}
			m_imageVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_layoutMore.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
					// Switches between the text row and the hold-to-talk button. The keyboard and
					// the more panel are closed first.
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

			//发送图片、发送红包
			m_imageChatMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(), 0);
					// Opening the more panel always returns to text input.
					m_bIsWordInput = true;
					m_imageVoice.setImageResource(R.drawable.rc_white_bg_shape);
					m_layoutWord.setVisibility(View.VISIBLE);
					m_btnRecord.setVisibility(View.GONE);
					// The panel and its four listeners are created only on the first tap, then
					// reused.
					if (m_layoutChatMoreMain == null) {
						m_layoutChatMoreMain = (LinearLayout) LayoutInflater.from(UserChatActivity.this).inflate(R.layout.fragment_server_space_offline, null);
						LinearLayout layoutChatEmotion = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.cmbkb_tvNote);
						LinearLayout layoutChatMorePic = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.cmbkb_tvComplete);
						LinearLayout layoutChatCamera = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.cmbkb_tvLabel);
						LinearLayout layoutChatMoreRed = (LinearLayout) m_layoutChatMoreMain.findViewById(R.id.edit_cmbinput);
						layoutChatEmotion.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The three emotion pages are built only while m_gridEmotions is
								// null. After that they are reattached to the pager.
								if (m_gridEmotions == null) {
									m_gridEmotions = getEmotion(0);
									m_gridEmotions1 = getEmotion(1);
									m_gridEmotions2 = getEmotion(2);
								}
								// The panel swaps its content to the emotion pager.
								m_layoutMore.removeAllViews();
								m_AllViews.clear();
								m_AllViews.add(m_gridEmotions);
								m_AllViews.add(m_gridEmotions1);
								m_AllViews.add(m_gridEmotions2);
								MyViewPagerAdapter mAdapter = new MyViewPagerAdapter();
								m_ViewPager.setAdapter(mAdapter);
								mAdapter.notifyDataSetChanged();
								m_layoutMore.addView(m_layoutEmotions);
							}
						});
						layoutChatMorePic.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Request code 2 is matched in onActivityResult together with the
								// album helper's own result flag.
								Intent intent = new Intent(UserChatActivity.this, LocalAlbum.class);
								startActivityForResult(intent, 2);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								m_layoutMore.setVisibility(View.GONE);
							}
						});
						layoutChatCamera.setOnClickListener(new View.OnClickListener() {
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
								// Opens the red-packet grant screen for this peer.
								Intent intent = new Intent(UserChatActivity.this, RedbagUserGrantActivity.class);
								intent.putExtra("friendid", m_toUserInfo.m_ulUserID);
								intent.putExtra("nickname", m_localUserInfo.m_szNickName);
								jumpActivity(intent);
								m_layoutMore.setVisibility(View.GONE);
							}
						});
					}
					// Toggles the panel and jumps to the last row in either case, so the newest
					// message stays visible.
					if (m_layoutMore.getVisibility() == View.GONE) {
						m_layoutMore.removeAllViews();
						m_layoutMore.addView(m_layoutChatMoreMain);
						m_layoutMore.setVisibility(View.VISIBLE);
						m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					} else {
						m_layoutMore.setVisibility(View.GONE);
						m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					}
				}
			});

			// Touching the input box closes the panel and scrolls to the end. Returning false lets
			// the EditText still take the touch and open the keyboard.
			m_editMessage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					m_adapter.notifyDataSetChanged();
					m_layoutMore.setVisibility(View.GONE);
					return false;
				}
			});
			m_btnRecord.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Hold-to-talk gesture. Pressing starts recording into temp.amr, and releasing
					// either stops or cancels. MyRecorderCallBack is the callback registered on
					// the recorder.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.i("RECORD", "RECORD   ACTION_DOWN");
							m_btnRecord.setBackgroundResource(R.drawable.selector_shape_round_gray_to_white);
							m_btnRecord.setText("松开  结束");
							//按下按钮录音
							if (m_voiceRecorder == null) {
								m_voiceRecorder = new VoiceRecorder(UserChatActivity.this);
								m_voiceRecorder.SetCallBack(new MyRecorderCallBack());
							}
							m_voiceRecorder.Start("temp.amr");
							break;
						case MotionEvent.ACTION_MOVE:
							// A negative y means the finger has moved above the button's top edge.
							// Releasing there cancels the recording.
							if (event.getY() < 0) {
								m_btnRecord.setText("松开取消发送");
							} else {
								m_btnRecord.setText("松开  结束");
							}
							break;
						case MotionEvent.ACTION_UP:
							Log.i("RECORD", "RECORD   ACTION_UP");
							m_btnRecord.setBackgroundResource(R.drawable.selector_shape_round_gray);
							m_btnRecord.setText("按住  说话");
							//松开结束录音
							if (event.getY() < 0) {//取消录音
								m_voiceRecorder.Cancel();
							} else {//发送录音
								m_voiceRecorder.Stop();
							}
							break;
						case MotionEvent.ACTION_CANCEL:
							// A cancelled gesture discards the recording and restores the idle
							// label.
							m_voiceRecorder.Cancel();
							m_btnRecord.setBackgroundResource(R.drawable.selector_shape_round_gray);
							m_btnRecord.setText("按住  说话");
							break;
					}
					// Returning false leaves the button's own touch handling in place.
					return false;
				}

			});
			// Creates the long-press popup once. Later calls only dismiss it.
			GetPopupWindowsInstance();
		} else {
			toast("获取联系人信息失败");
		}
	}

	@Override
	protected void loadData() {
		//初始化所有图片
		LocalImageHelper.getInstance().initData();
		// Resets the album helper's data and binds it to this activity before the album screen can
		// be opened.
		LocalImageHelper.init(this);
		updateSuccessView();
	}

	@Override
	protected void onResume() {
		if (m_toUserInfo != null) {
			// Tells the application that this peer's chat is in the foreground. onPause clears
			// that state.
			m_application.SetIsChatNow("user", m_toUserInfo.m_ulUserID);
		}
		super.onResume();
	}

	private GridView getEmotion(int num) {
		// Each emotion page is a grid spanning the window width and 150dp high.
		GridView gridView = (GridView) LayoutInflater.from(this).inflate(R.layout.dialog_main, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(CMTool.getWindowWidth(), CMTool.dip2px(this, 150));
		layoutParams.height = CMTool.dip2px(this, 150);
		gridView.setLayoutParams(layoutParams);
		m_adapterEmotions = new MyEmotionAdapter(num);
		gridView.setAdapter(m_adapterEmotions);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int nStart = m_editMessage.getSelectionStart();
				// Position 20 is the last cell of a page, which MyEmotionAdapter draws as the
				// delete key.
				if (position == 20) {
					if (nStart > 0) {
						String body = m_editMessage.getText().toString().substring(0, nStart);//光标前的文字
						if (!TextUtils.isEmpty(body)) {
							// Both markers are 4 characters, so a token with a name needs at least
							// 9 characters. Shorter text always loses one character.
							if (body.length() > 8) {
								if (body.substring(body.length() - 4).equals("&$&&")) {
									String faceStr;
									String faceStrChian;
									int i = body.lastIndexOf("&&$&");//倒数第一个"&&$&"的位置
									if (i != -1) {
										faceStr = body.substring(i, body.length());
										faceStrChian = faceStr.replace("&$&&", "").replace("&&$&", "");
										List<String> tempList = Arrays.asList(CMTool.m_emotionChian);
										// Deletes the whole token when the text between the last
										// opening marker and the cursor names a known emotion.
										// Example: a 12-character token ending at the cursor
										// removes 12 characters; otherwise only one character
										// goes.
										if (tempList.contains(faceStrChian)) {//如果是表情就整段删除,不是就只删除一个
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
							} else {//长度不大于8的时候直接删
								m_editMessage.getText().delete(nStart - 1, nStart);
							}


						}
					}
				} else {
					// Each page holds 20 emotions, so the index is num * 20 + position. Example:
					// page 1, cell 3 gives 23. getItem reads the shared name array directly, so it
					// does not matter which adapter is used.
					int i = num * 21 + position - num;
					String szToAppend = "&&$&" + m_adapterEmotions.getItem(i) + "&$&&";
					// Crops cell i from the strip at x = i * strip height, as a square whose side
					// equals the strip height.
					Bitmap pic = Bitmap.createBitmap(m_bitmap, i * m_bitmap.getHeight(), 0, m_bitmap.getHeight(), m_bitmap.getHeight());
					Drawable d = new BitmapDrawable(pic);
					// Shows the emotion as a 50-by-50 picture inside the text.
					d.setBounds(0, 0, 50, 50);
					SpannableString ss = new SpannableString(szToAppend);
					ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					// The span covers the whole marker-wrapped name. The box shows one picture,
					// while its text still carries the token that is later sent.
					ss.setSpan(span, 0, szToAppend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					m_editMessage.getText().insert(nStart, ss);
				}
			}
		});
		return gridView;
	}

	@Override
	protected void onPause() {
		// Clears the chat-now state that onResume set.
		m_application.SetNotChatNow();
		super.onPause();
	}

	@Override
	protected void onStop() {
		try {
			// Stops voice playback when the screen leaves view. Exceptions from the player are
			// only logged.
			if (m_mediaPlayer != null && m_mediaPlayer.isPlaying() == true) {
				m_mediaPlayer.stop();
				Log.i("RECORD", "PLAYER   stop");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public void onBtnCancel() {
		// The back action first closes the more panel, and only closes the screen when the panel
		// is hidden.
		if (m_layoutMore.getVisibility() == View.VISIBLE) {
			m_layoutMore.setVisibility(View.GONE);
		} else {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops packet delivery and removes every pending timeout check so neither runs after
		// destruction.
		m_application.RemovePacketNotifyListener(this);
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	protected void getImageFromCamera() {
		String state = Environment.getExternalStorageState();
		// Captures only when external storage is mounted, because the photo is written into
		// CMTool.PIC_DIR.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String out_file_path = CMTool.PIC_DIR;
			File dir = new File(out_file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A millisecond-based file name keeps successive captures from overwriting each other.
			m_szCapturePath = CMTool.PIC_DIR + "/" + System.currentTimeMillis() + ".jpg";
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_szCapturePath)));
			getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(getImageByCamera, RESULT_CAMERA_IMAGE);
		} else {
			toast("请确认已经插入SD卡");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album result. The helper's own flag, not resultCode, decides success, and it is reset so
		// the same picks are not sent twice.
		if (requestCode == 2) {

			if (LocalImageHelper.getInstance().isResultOk()) {
				LocalImageHelper.getInstance().setResultOk(false);
				//获取选中图片
				LoadingDialog dialog = new LoadingDialog(this);
				dialog.setCancelable(false);
				List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
				// Resolves each picked URI to a file path through the media store. The index and
				// the total count let SendBmpTask know when the whole batch is done.
				for (int i = 0; i < files.size(); i++) {
					Uri uri = Uri.parse(files.get(i).getOriginalUri());
					String[] proj = {MediaStore.Images.Media.DATA};
					Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					final String picturePath = actualimagecursor.getString(actual_image_column_index);
					if (picturePath != null && !picturePath.equals("")) {
						SendBmpMessage(picturePath, i, files.size());
					}
				}
				// Clears the selection so the next album visit starts empty.
				LocalImageHelper.getInstance().getCheckedItems().clear();
				LocalImageHelper.getInstance().setCurrentSize(0);
			} else {
				LocalImageHelper.getInstance().getCheckedItems().clear();
			}
		} else if (requestCode == RESULT_CAMERA_IMAGE && resultCode == RESULT_OK) {//相机调用
			// Camera result. The photo is read from the path chosen before launch.
			if (m_szCapturePath != null && m_szCapturePath.length() > 0) {
				SendBmpMessage(m_szCapturePath);
			}
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {// Picture from gallery
			Uri selectedImage = data.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			// Without a cursor, the URI path is used directly, but only for jpg, jpeg, png or gif
			// endings.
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
				// An empty cursor is reported as a cloud-album picture that cannot be picked.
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
		} else if (requestCode == 20 && resultCode == 100) {
			// Returning from the info page with 100 reloads the chat from the local cache, falling
			// back to the server when the cache is empty.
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

	private int FetchChatLog(int nRowCount) {
		// Reads up to nRowCount rows for this local user and peer, starting at offset m_nStartRow.
		List<ImsMessage> listMessages = DBMgr.GetImsMsg(m_application.GetLocalUserID(), m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartRow, nRowCount);
		for (ImsMessage item : listMessages) {
			// A row still sending that is older than ten seconds is marked failed at once. A newer
			// one starts the timeout watcher.
			if (item.m_ulMessageStatus == 1) {//如果消息在发送中状态
				if (CMTool.getUnixTime() - item.m_ulTime > 10) {//超过10秒变为发送错误
					item.m_ulMessageStatus = 2;
				} else {//未超过10秒,则开启定时检查
					handler.postDelayed(runnable, TIME);
				}
			}
			// Each row is inserted at the front, so the last row returned ends up at the top of
			// the list.
			if (item.m_ulBmpCount <= 0) {
				m_listMessage.add(0, item);
			} else {
				m_listMessage.addAll(0, ProcessBmpMessage(item));
			}

		}
		m_adapter.notifyDataSetChanged();
		// Returns the number of database rows, not the number of list rows after picture
		// splitting.
		return listMessages.size();
	}

	private void OnUpdateUserStatus(CmdPacket inCmdPacket) {
		// Only status changes of the current peer update the subtitle.
		long ulUserID = inCmdPacket.GetFromUID();
		if (m_toUserInfo != null && m_toUserInfo.m_ulUserID == ulUserID) {
			short usStatus = inCmdPacket.GetAttribUS("status");
			setSubtitle(CMTool.getOnlineStatus(usStatus));
		}
	}

	private void OnSetUserInfo(CmdPacket inCmdPacket) {//改了好友信息
		// Builds user info from the packet and renames the title only when it belongs to the
		// current peer.
		ImsUserInfo imsUserInfo = new ImsUserInfo(inCmdPacket);
		if (m_toUserInfo != null && m_toUserInfo.m_ulUserID == imsUserInfo.m_ulUserID) {
			setTitle(imsUserInfo.m_szNickName);
		}
	}

	private void OnDeleteFriend(CmdPacket inCmdPacket) {//删除了好友
		// Closes the chat when the current peer is removed from the friend list.
		long userid = inCmdPacket.GetAttribUL("userid");
		if (m_toUserInfo != null && userid == m_toUserInfo.m_ulUserID) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	//逐条的向前递增添加进来
	private void OnFetchHistoryWord(CmdPacket inCmdPacket) {
		// Each history packet is converted and prepended, so the list builds upward. The end
		// packet then sets the scroll position.
		ImsMessage message = new ImsMessage();
		m_application.m_IMCImpl.PopCmdPakcetToImsMessage(inCmdPacket, message);
		if (message.m_ulBmpCount > 0) {
			m_listMessage.addAll(0, ProcessBmpMessage(message));
		} else {
			m_listMessage.add(0, message);
		}
		// Text that is exactly the picture marker is passed through CMTool.EmotionReplace after
		// the message has already been added.
		if (message.m_szMessage.equals("/:<bo>")) {
			message.m_szMessage = CMTool.EmotionReplace(message.m_szMessage);
		}
		m_adapter.notifyDataSetChanged();
	}

	private void OnFetchHistoryWordEnd(CmdPacket inCmdPacket) {
		// Stores the server's total count and positions the list. Nothing happens when no history
		// arrived.
		if (m_listMessage.size() != 0) {
			m_nMessageTotal = inCmdPacket.GetAttribUL("count");
			m_adapter.notifyDataSetChanged();
			if (m_listMessage.size() <= 10) {
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			} else {//有文字又有图片的时候，长度会翻倍
				if (m_nMessageTotal == m_listMessage.size()) {//分图、分段之后长度没有变化
					// Example: 23 messages gives 23 - 2 * 10 = 3, so row 3 is selected. Any
					// multiple of 10 selects row 10.
					if (m_nMessageTotal % 10 == 0) {
						m_listViewChat.setSelection(10);
					} else {
						long nCount = m_nMessageTotal / 10;
						m_listViewChat.setSelection((int) (m_nMessageTotal - nCount * 10));
					}
				} else {//分图之后、分段之后，长度有变化
					m_listViewChat.setSelection(10);
				}
			}
		}

	}

	//内部消息通知
	private void OnInnerPacket() {
		// Refreshes the rows while keeping the first visible one in place, so finished downloads
		// do not make the list jump.
		int position = m_listViewChat.getFirstVisiblePosition();
		if (position >= 0) {
			m_adapter.notifyDataSetChanged();
			m_listViewChat.setSelection(position);
		}
	}

	private void OnMessage(CmdPacket InCmdPacket) {
		// Only messages from the current peer are shown. The message itself is taken from the
		// application's latest item for that peer, not from the packet.
		if (InCmdPacket.GetFromUID() == m_toUserInfo.m_ulUserID) {
			// 本次新聊天记录处理
			ImsMessageItem imsMessage = m_application.m_IMCImpl.GetFriendMessage(m_toUserInfo.m_ulUserID);
			if (imsMessage != null) {
				// The message is being viewed, so its unread count is cleared.
				imsMessage.m_nMessageCount = 0;
				if (imsMessage.m_imsMessage.m_ulBmpCount > 0) {
					m_listMessage.addAll(ProcessBmpMessage(imsMessage.m_imsMessage));
				} else {
					m_listMessage.add(imsMessage.m_imsMessage);
				}
				m_adapter.notifyDataSetChanged();
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
		}
	}

	private void FetchHistoryWord() {
		// Snapshots the list size before loading so onSuccess can keep the previous top row in
		// view.
		m_bIsLoading = true;
		m_nMessageNum = m_listMessage.size();
		// Requests m_nRowCount rows from offset m_nStartRow.
		Call<Object> call = UtilHttpRequest.getIContactsResource().FetchUserLeaveWord(m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartRow, m_nRowCount, "");
		ContactsViewModel.FetchUserLeaveWordList(UserChatActivity.this, call, new ResultArrayCallBack() {
			@Override
			public void onSuccess(List list) {
				m_bIsLoading = false;
				// The first page replaces everything. The local cache is cleared only when the
				// server returned rows, and addMessage then refills it.
				if (m_nStartRow == 0) {
					if (list.size() > 0) {
						DBMgr.ClearImsMsg(m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID);
					}
					m_listMessage.clear();
				}
				addMessage(list);
				if (m_nStartRow == 0) {
					addOnlineServiceMessage();
				}
				m_adapter.notifyDataSetChanged();
				// A short first page scrolls to the bottom. For older pages, selecting size - old
				// size - 1 puts the last newly added row at the top. Example: 10 rows become 20,
				// so row 9 is selected.
				if (m_listMessage.size() <= 10 && m_nStartRow == 0) {
					m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
				} else if (m_listMessage.size() > m_nStartRow) {
					m_listViewChat.setSelection(m_listMessage.size() - m_nMessageNum - 1);
				}
				// The offset advances by the number of server rows, while the total becomes the
				// list size after splitting.
				m_nStartRow += list.size();
				m_nMessageTotal = m_listMessage.size();
			}

			@Override
			public void onFailure(String string) {
				m_bIsLoading = false;
			}
		});

	}



	private void addMessage(List<CmdPacket> list) {
		// Converts and prepends each packet. Rows are cached in the database only for the first
		// page, and a packet that throws is skipped.
		for (int i = 0; i < list.size(); i++) {//如果有图片，拆分后条数会更多
			try {
				ImsMessage imsMessage = new ImsMessage();
				m_application.m_IMCImpl.PopCmdPakcetToImsMessage(list.get(i), imsMessage);
				if (m_nStartRow == 0) {
					DBMgr.InsertImsMsg(m_localUserInfo.m_ulUserID, imsMessage);
				}
				if (imsMessage.m_ulBmpCount > 0) {
					m_listMessage.addAll(0, ProcessBmpMessage(imsMessage));
				} else {
					m_listMessage.add(0, imsMessage);
				}
			} catch (Exception e) {
			}
		}
	}

	private List<ImsMessage> ProcessBmpMessage(ImsMessage message) {
		List<ImsMessage> resList = new ArrayList<>();
		// A limit of -1 keeps trailing empty parts. Example: "a" + marker + marker + "b" splits
		// into "a", "", "b", giving the rows text a, picture 0, picture 1, text b.
		String[] resString = message.m_szMessage.split("/:<bo>", -1);
		// Comma-separated sizes, one entry per picture in order.
		String[] width = message.m_szImageWidth.split(",");
		String[] height = message.m_szImageHeight.split(",");
		for (int i = 0; i < resString.length; i++) {
			if (!resString[i].equals("")) {//文字不为空才显示
				ImsMessage msg = message.clone();
				msg.m_szMessage = resString[i];
				msg.m_ulBmpCount = 0;
				msg.m_szUID = message.m_szUID;
				resList.add(msg);
			}
			// A picture row goes after every part except the last, and its number is the index of
			// the preceding part.
			if (i != resString.length - 1) {
				ImsMessage picMsg = message.clone();
				picMsg.m_ulBmpNum = i;
				picMsg.m_ulBmpCount = 1;
				// Pictures without a size entry keep the whole comma list copied from the original
				// message.
				if (i < width.length) {
					picMsg.m_szImageWidth = width[i];
					picMsg.m_szImageHeight = height[i];
				}
				picMsg.m_szUID = message.m_szUID;
				resList.add(picMsg);
			}
		}
		return resList;
	}

	@Subscribe
	public void onEventMainThread(ImsMessage message) {
		// Event-bus delivery of messages addressed to the current peer. A non-empty m_szHttpData
		// is shown as a picture.
		if (message.m_ulToUserID == m_toUserInfo.m_ulUserID) {
			handler.postDelayed(runnable, TIME);//收到消息才开启定时
			if (message.m_szHttpData != null && message.m_szHttpData.length() > 0) {
				message.m_ulBmpCount = 1;
			}
			if (message.m_ulBmpCount > 0) {
				m_listMessage.addAll(ProcessBmpMessage(message));
			} else {
				m_listMessage.add(message);
			}
			m_adapter.notifyDataSetChanged();
			m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
		}
	}

	@Subscribe
	public void onEventMainThread(ImRedMessage message) {
		// Same handling for red-packet messages, which also advance the paging offset and total.
		if (message.getMessage().m_ulToUserID == m_toUserInfo.m_ulUserID) {
			handler.postDelayed(runnable, TIME);//收到消息才开启定时
			if (message.getMessage().m_szHttpData != null && message.getMessage().m_szHttpData.length() > 0) {
				message.getMessage().m_ulBmpCount = 1;
			}
			if (message.getMessage().m_ulBmpCount > 0) {
				m_listMessage.addAll(ProcessBmpMessage(message.getMessage()));
			} else {
				m_listMessage.add(message.getMessage());
			}
			m_adapter.notifyDataSetChanged();
			m_nStartRow++;
			m_nMessageTotal = m_nStartRow;
			m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
		}
	}

	private void SendMessage(ImsMessage message) {
		// The status is set to 1 before the insert, so the stored row starts as sending until
		// MESSAGE_ACK or the timeout changes it.
		message.m_ulMessageStatus = 1;
		DBMgr.InsertImsMsg(m_application.GetLocalUserID(), message);
		m_application.m_IMCImpl.SendMessage(message);
		// Starts the timeout watcher for this message.
		handler.postDelayed(runnable, TIME);//发消息之后开启定时
		// A message carrying an HTTP image reference is displayed as a picture row.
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
		// Each sent message shifts the server offset by one so the next history page does not
		// repeat it.
		m_nStartRow++;
		m_nMessageTotal = m_nStartRow;
		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
	}

	private void SendBmpMessage(String szSrcFilePath, int position, int num) {
		// AsyncTask parameters are strings, so the index and batch size are passed as text and
		// parsed again in doInBackground.
		new SendBmpTask().execute(szSrcFilePath, position + "", num + "");
		m_nStartRow++;
		m_nMessageTotal = m_nStartRow;
	}

	/**
	 * A single picture is a batch of one, at index 0.
	 */
	private void SendBmpMessage(String szSrcFilePath) {
		SendBmpMessage(szSrcFilePath, 0, 1);
	}

	private void CatchRedbag(ImsMessage message) {
		// The claimed flag key is the packet id followed by the local user id. Example: packet 57
		// and user 1001 give "571001". A stored true goes straight to the detail list.
		if (SetMgr.GetBoolean(message.m_ulRedenvelopeID + "" + m_application.GetLocalUserID(), false)) {
			CMTool.progressDialogDismiss();
			Intent intent = new Intent(this, RedbagDetailListActivity.class);
			intent.putExtra("comfrom", m_toUserInfo.m_szNickName);
			intent.putExtra("title", message.m_szRemark);
			intent.putExtra("userid", m_toUserInfo.m_ulUserID);
			intent.putExtra("money", message.m_ulRedenvelopeMoney / 100f + "");
			intent.putExtra("isgroup", false);
			intent.putExtra("id", message.m_ulRedenvelopeID);
			jumpActivity(intent);
		} else {
			// Asks the server to claim the packet for the local user.
			Call<Object> call = UtilHttpRequest.getIRedbagResource().CatchRedbag(MyApplication.m_szSessionId, m_application.m_IMCImpl.GetLocalUserInfo().m_szNickName, message.m_ulRedenvelopeID, message.m_ulFromUserID, 0);
			UtilModel.FetchMap(UserChatActivity.this, call, new ResultStringCallBack() {
				@Override
				public void onSuccess(Map<String, String> map) {
					try {
						String ret = map.get("ret");
						if (ret.equals("ok")) {
							// The server amount is in hundredths. Example: "1234" is formatted as
							// "12.34".
							String money = String.format("%.2f", (double) Integer.parseInt(map.get("money")) / 100);
							showRed(message.m_ulRedenvelopeID, money, message.m_szRemark, message.m_ulRedenvelopeMoney / 100f + "");
						} else if (ret.equals("exist")) {
							CMTool.progressDialogDismiss();
							Intent intent = new Intent(UserChatActivity.this, RedbagDetailListActivity.class);
							intent.putExtra("comfrom", m_toUserInfo.m_szNickName);
							intent.putExtra("title", message.m_szRemark);
							intent.putExtra("userid", m_toUserInfo.m_ulUserID);
							intent.putExtra("money", message.m_ulRedenvelopeMoney / 100f + "");
							intent.putExtra("isgroup", false);
							intent.putExtra("id", message.m_ulRedenvelopeID);
							jumpActivity(intent);
						} else {
							// Any other reply, a thrown exception or a network failure shows the
							// dialog with no amount, which reads as already emptied.
							showRed(message.m_ulRedenvelopeID, null, message.m_szRemark, message.m_ulRedenvelopeMoney / 100f + "");
						}
					} catch (Exception e) {
						showRed(message.m_ulRedenvelopeID, null, message.m_szRemark, message.m_ulRedenvelopeMoney / 100f + "");
					}
				}

				@Override
				public void onFailure(String string) {
					showRed(message.m_ulRedenvelopeID, null, message.m_szRemark, message.m_ulRedenvelopeMoney / 100f + "");
				}
			});
		}
	}

	private void showRed(final long ulID, String money, final String remark, final String allMoney) {
		CMTool.progressDialogDismiss();
		View viewScan = LayoutInflater.from(this).inflate(R.layout.rc_item_conversation, null);
		ImageView m_imgDelete = (ImageView) viewScan.findViewById(R.id.mobile_line);
		ImageView userHeaderView = (ImageView) viewScan.findViewById(R.id.image_province);
		TextView m_textUser = (TextView) viewScan.findViewById(R.id.linear_city);
		TextView m_textShowInfo = (TextView) viewScan.findViewById(R.id.text_contactname);
		TextView m_textContent = (TextView) viewScan.findViewById(R.id.list_result);
		TextView m_textCheck = (TextView) viewScan.findViewById(R.id.group_type);
		m_textUser.setText("来自" + m_toUserInfo.m_szNickName);
		ImageLoaderUtil.setHeader(userHeaderView, m_toUserInfo);
		// A null or non-positive amount shows the "too late" text. A positive one is shown in
		// large type and recorded as claimed, so later taps skip the request.
		if (money == null || Double.parseDouble(money) <= 0) {
			m_textShowInfo.setText("来晚一步，红包被领完了");
		} else {
			m_textShowInfo.setText(money + " 元");
			m_textShowInfo.setTextSize(30);
			SetMgr.PutBoolean(ulID + "" + m_application.GetLocalUserID(), true);
		}
		m_textContent.setText(remark);

		// The dialog is shown before its content view is set.
		final Dialog cardDLG = new AlertDialog.Builder(this, R.style.TVStyleDetailTime).create();
		cardDLG.show();
		cardDLG.setCancelable(true);
		cardDLG.setCanceledOnTouchOutside(true);
		cardDLG.setOnDismissListener(new DialogInterface.OnDismissListener() {//退出时回调
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		cardDLG.getWindow().setContentView(viewScan);
		m_textCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardDLG.dismiss();
				Intent intent = new Intent(UserChatActivity.this, RedbagDetailListActivity.class);
				intent.putExtra("comfrom", m_toUserInfo.m_szNickName);
				intent.putExtra("title", remark);
				intent.putExtra("userid", m_toUserInfo.m_ulUserID);
				intent.putExtra("money", allMoney);
				intent.putExtra("isgroup", false);
				intent.putExtra("id", ulID);
				jumpActivity(intent);
			}
		});
		m_imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardDLG.dismiss();
			}
		});
	}

	private void GetPopupWindowsInstance() {
		// Creates the popup on the first call and only dismisses it on later calls.
		if (m_popupWindow != null) {
			m_popupWindow.dismiss();
		} else {
			InitPopuptWindow();
		}
	}

	//长按消息弹出的复制、转发、删除菜单
	private void InitPopuptWindow() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.list_item_server_like, null);
		m_textCopy = (TextView) popupView.findViewById(R.id.rl_gold_type);
		m_textDelete = (TextView) popupView.findViewById(R.id.layout_mail);
		m_textFoward = (TextView) popupView.findViewById(R.id.gl_choose_default);
		m_layoutDivider = (LinearLayout) popupView.findViewById(R.id.rl_gender);
		m_layoutDividertwo = (LinearLayout) popupView.findViewById(R.id.text_company);
		m_textCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the long-pressed bubble's text, which was captured in m_popTextView, and
				// resets its color.
				m_popTextView.setTextColor(0xff000000);
				DismissPopupWindowInstance();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(m_popTextView.getText());
			}
		});
		m_textFoward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DismissPopupWindowInstance();
				// Works on a clone, so changes for forwarding do not alter the displayed row.
				final ImsMessage message = m_listMessage.get(m_nItem).clone();
				// A picture row is forwarded as a server image URL requested by its picture number
				// and message id.
				if (CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage)).contains("[图片]")) {
					Call<Object> call = UtilHttpRequest.getIContactsResource().repeat(message.m_ulBmpNum, message.m_szUID, "user");
					UtilModel.FetchMap(UserChatActivity.this, call, new ResultStringCallBack() {
						@Override
						public void onSuccess(Map<String, String> map) {
							String imsgeUrl = map.get("ret");
							// Only a non-empty reply other than "error" or "Exception" is treated
							// as a URL.
							if (imsgeUrl != null && imsgeUrl.length() > 0 && !imsgeUrl.equals("error") && !imsgeUrl.equals("Exception")) {
								// The forwarded copy carries the URL and a picture count of 0, so
								// it is not split again.
								message.m_szHttpData = imsgeUrl;
								message.m_ulBmpCount = 0;
								Intent intent = new Intent(UserChatActivity.this, SelectMemberActivity.class);
								intent.putExtra("ischat", true);
								intent.putExtra("isimage", true);
								Bundle bundle = new Bundle();
								bundle.putParcelable("message", message);
								intent.putExtras(bundle);
								jumpActivity(intent);
							} else {
								onFailure(null);
							}
						}

						@Override
						public void onFailure(String string) {
							System.out.println("-------------------error");
						}
					});
				} else {
					Intent intent = new Intent(UserChatActivity.this, SelectMemberActivity.class);
					intent.putExtra("ischat", true);
					Bundle bundle = new Bundle();
					bundle.putParcelable("message", message);
					intent.putExtras(bundle);
					jumpActivity(intent);
				}
			}
		});
		m_textDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DismissPopupWindowInstance();
				new ActionSheetDialog(UserChatActivity.this).builder()
						.setTitle("删除后将不会出现在您的消息记录中")
						.setCancelable(false).setCanceledOnTouchOutside(true)
						.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// Messages without a server id cannot be deleted.
								final ImsMessage message = m_listMessage.get(m_nItem);
								if (message.m_szUID != null) {
									Call<Object> call = UtilHttpRequest.getIContactsResource().DeleteUserWordByWordId(m_application.GetLocalUserID(), message.m_szUID);
									ContactsViewModel.DeleteUserWordByWordId(UserChatActivity.this, call, new ResultStringCallBack() {
										@Override
										public void onSuccess(Map<String, String> map) {
											DBMgr.DeleteUserImsMsg(message.m_ulRowID);
											m_adapter.notifyDataSetChanged();
										}

										@Override
										public void onFailure(String string) {

										}
									});
									// The row is removed locally at once. The database row is
									// deleted only if the server call succeeds.
									m_listMessage.remove(m_nItem);
									// Keeps the paging offset in line with the removed row.
									m_nStartRow -= 1;
									m_adapter.notifyDataSetChanged();
								}
							}
						}).show();
			}
		});
		m_popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so the outside-touchable setting can dismiss the popup.
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		m_popupWindow.setOutsideTouchable(true);
		m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Resets the bubble's text color whenever the popup closes.
				m_popTextView.setTextColor(0xff000000);
			}
		});
	}

	private void DismissPopupWindowInstance() {
		if (m_popupWindow != null) {
			m_popupWindow.dismiss();
		}
	}

	//播放语音，并在播放期间切换喇叭图标
	private void palyVoice(final ImsMessage imsMsg, final ImageView imageMark, String filePath) {
		try {
			if (m_mediaPlayer == null) {
				m_mediaPlayer = new MediaPlayer();
			}
			// Tapping while sound plays stops it. Otherwise the player is reset before it gets a
			// new source, because reusing it for another file needs that.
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
			// The handler runs on the main looper because it changes the icon view.
			final Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Frame -1 restores the idle icon, and frames 0 to 2 cycle the playing icons
					// for the sender's or the peer's side.
					switch (msg.what) {
						case -1:
							if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
								imageMark.setImageResource(R.mipmap.chat_voice_pressed);
							} else {
								imageMark.setImageResource(R.mipmap.chat_more_normal);
							}
							break;
						case 0:
							if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
								imageMark.setImageResource(R.mipmap.chatfrom_voice_playing);
							} else {
								imageMark.setImageResource(R.mipmap.chat_more_pressed);
							}
							break;
						case 1:
							if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
								imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f1);
							} else {
								imageMark.setImageResource(R.mipmap.chat_pic_loading);
							}
							break;
						case 2:
							if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
								imageMark.setImageResource(R.mipmap.chatfrom_voice_playing_f2);
							} else {
								imageMark.setImageResource(R.mipmap.chat_voice_normal);
							}
							break;
					}
					super.handleMessage(msg);
				}
			};
			// Polls the player every 500 ms. Example: count 4 sends frame 4 % 3 = 1. When playback
			// stops, the loop ends and the icon is reset.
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

	//本地没有语音文件时从服务器获取，保存后播放
	private void getChatVoice(final ImsMessage imsMsg, final ImageView imageMark, final String filePath) {
		// Downloads the voice by message id and decodes it from Base64 to the expected path before
		// playing.
		Call<Object> call = UtilHttpRequest.getIContactsResource().FetchChatVoice("user", imsMsg.m_szUID);
		ContactsViewModel.FetchChatVoice(this, call, new ResultStringCallBack() {
			@Override
			public void onSuccess(Map<String, String> map) {
				try {
					String base64String = map.get("ret");
					// Replies that are empty or contain "Execution Error" are treated as not
					// found.
					if (base64String != null && base64String.length() > 0 && !base64String.contains("Execution Error")) {
						byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
						try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath))) {
							outputStream.write(bytes, 0, bytes.length);
							outputStream.flush();
							outputStream.close();
						}
						// Plays only after the try block has closed the file.
						palyVoice(imsMsg, imageMark, filePath);
					} else {
						Toast.makeText(UserChatActivity.this, "文件未找到", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					toast("文件未找到");
				}
			}

			@Override
			public void onFailure(String string) {

			}
		});
	}

	/**
	 * Runs once per picture. doInBackground prepares and stores the picture off the UI thread, and
	 * onPostExecute shows the row and uploads the batch once every picture has reported.
	 */
	private class SendBmpTask extends AsyncTask<String, Integer, String> {
		File bmpFile;
		/**
		 * Empty means success. Any text is the failure message shown as a toast.
		 */
		String result = "";
		ImsMessage message = new ImsMessage();
		/**
		 * Total number of pictures in the batch this task belongs to.
		 */
		int nums =0;
		@Override
		protected String doInBackground(String... params) {//只做文件处理，不调用接口
			//*** 图片预处理
			String szSrcFilePath = params[0];
			// Index of this picture within its batch, used in the file name.
			String position = params[1];
			String num = params[2];
			nums = Integer.parseInt(num);
			message.m_ulToUserID = m_toUserInfo.m_ulUserID;
			message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
			message.m_ulTime = CMTool.getUnixTime();
			// The text is just the picture marker, so ProcessBmpMessage turns it into exactly one
			// picture row numbered 0.
			message.m_szMessage = "/:<bo>";
			message.m_ulFontSize = 9;
			message.m_ulFontColor = 0;
			message.m_ulFontFlag = 0;
			message.m_szFontFace = "宋体";
			message.m_ulBmpCount = 1;
			message.m_ulMessageStatus = 1;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the dimensions, which CalculateInSampleSize then uses to
			// pick a sample size near the screen size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(szSrcFilePath, options);

			int screenWidth = CMTool.getWindowsWidth(UserChatActivity.this);
			int screenHeight = CMTool.getWindowsHeight(UserChatActivity.this);
			options.inSampleSize = CalculateInSampleSize(options, screenWidth, screenHeight);
			options.inJustDecodeBounds = false;
			Bitmap bmpSrc = BitmapFactory.decodeFile(szSrcFilePath, options);

			// The name is built from sender, receiver, time and index. Example: 7, 9, 100 and 2
			// give 7-9-100-2.bmp, so pictures of one batch sent within the same second do not
			// collide.
			String szBmpName = String.format("%s-%s-%s-%s.bmp",
					message.m_ulFromUserID,
					message.m_ulToUserID,
					message.m_ulTime, position);
			bmpFile = new File(CMTool.PIC_DIR + File.separator + szBmpName);
			// Failure to save is reported as the picture being too large.
			if (CMTool.SaveBmp(bmpSrc, bmpFile) && bmpFile.exists()) {
				//转换成数据流
				try {
					InputStream bufIS = new BufferedInputStream(new FileInputStream(bmpFile));
					byte[] bytes = new byte[4096];
					ByteBuffer bbToSend = ByteBuffer.allocate((int) bmpFile.length());
					int length;
					while ((length = bufIS.read(bytes)) > 0) {
						bbToSend.put(bytes, 0, length);
					}
					bufIS.close();
					message.m_szResources = szBmpName;

					message.m_szImageWidth = "" + bmpSrc.getWidth();
					message.m_szImageHeight = "" + bmpSrc.getHeight();
					// The database row keeps the saved file name and the decoded size for later
					// display.
					DBMgr.InsertImsMsg(m_application.GetLocalUserID(), message);
				} catch (Exception e) {
					e.printStackTrace();
					result = "发送失败";
				}
			} else {
				result = "图片过大，无法发送";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			// A failed picture still counts toward the batch so the upload is not held back.
			if (result.length() > 0) {
				toast(result);
				m_nBmpFailed++;//这张没能处理，仍算这批里的一张
			} else {
				m_application.m_IMCImpl.AddImsMessageItem(message);
				m_path.add(bmpFile.getPath());
				m_message.add(message);
			}
			// The batch is complete when successes plus failures reach the batch size. Example: 3
			// picks with one failure upload 2 pictures after the third task finishes.
			if (nums == m_path.size() + m_nBmpFailed) {//走到这里才是真正的多图或者单图的上传，这里多图的时候文件目录和对象list应该保存的是这个图片对象信息，
				List<String> path = new ArrayList<>();
				// The shared lists are copied and then cleared, so the next batch starts empty.
				path.addAll(m_path);
				List<ImsMessage> messages = new ArrayList<>();
				messages.addAll(m_message);
				m_message.clear();
				m_path.clear();
				m_nBmpFailed = 0;
				UploadFileUtil.UploadChatImage(path, messages, m_application, new ResultStringCallBack() {
					@Override
					public void onSuccess(Map<String, String> map) {

					}

					@Override
					public void onFailure(String string) {
						// The failure string is parsed as a message time, and the newest local row
						// with that time is marked failed.
						long time = Long.parseLong(string);
						toast("发送失败");
						for (int i = m_listMessage.size() - 1; i > -1; i--) {
							ImsMessage message = m_listMessage.get(i);
							if (message.m_ulTime == time && message.m_ulFromUserID == m_application.GetLocalUserID()) {
								message.m_ulMessageStatus = 2;
								m_adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				});
			}
			// A successful picture is appended as its own row, whether or not the batch has
			// finished.
			if (result.length() == 0) {
				message.m_ulBmpCount = 1;//显示图片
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

	//发送语音
	private class MyRecorderCallBack implements VoiceRecorder.RecorderCallBack {
		@Override
		public void onRecorded() {
			// Builds a voice message from the last recording.
			File fileRecord = m_voiceRecorder.GetLastRecordFile();
			if (fileRecord != null) {
				try {
					//转换成数据流
					InputStream bufIS = new BufferedInputStream(new FileInputStream(fileRecord));
					byte[] bytes = new byte[2048];
					ByteBuffer bbToSend = ByteBuffer.allocate((int) fileRecord.length());
					int length;
					while ((length = bufIS.read(bytes)) > 0) {
						bbToSend.put(bytes, 0, length);
					}
					bufIS.close();
					ImsMessage message = new ImsMessage();
					message.m_ulToUserID = m_toUserInfo.m_ulUserID;
					message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
					message.m_ulTime = CMTool.getUnixTime();

					// Fallback text for receivers that cannot play voice. The length in seconds
					// and the audio bytes travel in separate fields.
					message.m_szMessage = "对方给您发送了语音，请升级到最新版本支持语音功能";
					message.m_ulFontSize = 9;
					message.m_ulFontColor = 0;
					message.m_ulFontFlag = 0;
					message.m_szFontFace = "宋体";
					message.m_ulAudioCount = m_voiceRecorder.GetLastTimeInSec();
					message.m_data = bbToSend;

					// Copies the recording under a sender-receiver-time .amr name.
					// ChatFormClickListener and the resend action look recordings up by that
					// pattern.
					CMTool.CopyFile(fileRecord.getAbsolutePath(), String.format("%s/%d-%d-%d.amr",
							fileRecord.getParent(),
							m_localUserInfo.m_ulUserID,
							m_toUserInfo.m_ulUserID,
							message.m_ulTime));
					SendMessage(message);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
					toast("发送失败");
				} catch (IOException e) {
					e.printStackTrace();
					toast("发送失败");
				}
			}
		}
	}

	private class ChatFormClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The row's tag holds the message and voice icon bound to it, refreshed on every
			// getView call.
			ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
			if (pram != null) {
				ImsMessage imsMsg = pram.m_msg;
				ImageView imageMark = pram.m_image;
				// Picture rows open the full-size viewer with the message id, picture number and
				// local file name.
				if (imsMsg != null && imsMsg.m_ulBmpCount > 0) {
					Intent intent = new Intent(UserChatActivity.this, BigImageViewActivity.class);
					intent.putExtra("msgid", imsMsg.m_szUID);
					intent.putExtra("bmpnum", imsMsg.m_ulBmpNum);
					intent.putExtra("resources", imsMsg.m_szResources);
					intent.putExtra("ischat", true);
					Bundle bundle = new Bundle();
					bundle.putParcelable("message", imsMsg);
					intent.putExtras(bundle);
					intent.putExtras(intent);
					startActivity(intent);
				}

				// Voice rows play the local file when it exists and download it first otherwise.
				if (imsMsg != null && imsMsg.m_ulAudioCount > 0) {
					String filePath = String.format("%s/%d-%d-%d.amr", CMTool.RECORD_DIR, imsMsg.m_ulFromUserID, imsMsg.m_ulToUserID, imsMsg.m_ulTime);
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
	 * Tag object linking a bubble to its current message and voice icon.
	 */
	private class ChatFormClickPram {
		public ImageView m_image;
		public ImsMessage m_msg;
	}

	/**
	 * Renders m_listMessage. Own messages are mirrored to the right with send-status icons, and
	 * the peer's are on the left.
	 */
	public class MyChatAdapter extends BaseAdapter {
		ViewHolder holder;

		@Override
		public int getCount() {
			return m_listMessage.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Uses the message time as the item id.
			return m_listMessage.get(position).m_ulTime;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImsMessage message = m_listMessage.get(position);
			holder = null;
			// Views, the tag object and the shared click listener are set up only when a row is
			// first inflated. Recycled rows reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.rc_location_preview_activity, null);
				holder.m_viewUserHeader = (ImageView) convertView.findViewById(R.id.iamge_top);
				holder.m_textMessage = (TextView) convertView.findViewById(R.id.rl_move_friend);
				holder.m_imageMessage = (ImageView) convertView.findViewById(R.id.view9);
				holder.m_textName = (TextView) convertView.findViewById(R.id.layout_m_s1);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.scroll_list);
				holder.m_textRedName = (TextView) convertView.findViewById(R.id.rl_is_friend);
				holder.m_textRedTitle = (TextView) convertView.findViewById(R.id.item_scroll_title);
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
			// The tag must point at this position's message because the row may be recycled.
			holder.m_pram.m_msg = message;
			holder.m_textMessage.setLinksClickable(true);
			String szTimeMarkCurrent = CMTool.getFormatedTime(m_listMessage.get(position).m_ulTime);
			// A time header appears on the first row and wherever the formatted time differs from
			// the previous row's.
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
			RelativeLayout.LayoutParams paramOfHeader = (RelativeLayout.LayoutParams) holder.m_viewUserHeader.getLayoutParams();
			RelativeLayout.LayoutParams paramOfMessage = (RelativeLayout.LayoutParams) holder.m_layoutChatForm.getLayoutParams();
			RelativeLayout.LayoutParams paramOfSend = (RelativeLayout.LayoutParams) holder.m_sendProgressBar.getLayoutParams();
			RelativeLayout.LayoutParams paramOfSendError = (RelativeLayout.LayoutParams) holder.m_imageSendError.getLayoutParams();

			RelativeLayout.LayoutParams paramOfRed = (RelativeLayout.LayoutParams) holder.m_layoutRed.getLayoutParams();
			LinearLayout.LayoutParams paramOfRedName = (LinearLayout.LayoutParams) holder.m_textRedName.getLayoutParams();
			LinearLayout.LayoutParams paramOfRedTitle = (LinearLayout.LayoutParams) holder.m_layoutRedTitle.getLayoutParams();

			// Own message: the header goes to the right and the bubble to its left.
			if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
				holder.m_textName.setText(m_localUserInfo.m_szNickName);
				holder.m_textName.setVisibility(View.GONE);
				ImageLoaderUtil.setHeader(holder.m_viewUserHeader, m_localUserInfo);
				//头像放置
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
				//字体放置
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF, 0);
				paramOfMessage.addRule(RelativeLayout.LEFT_OF, R.id.iamge_top);
				paramOfMessage.setMargins(100, 0, 10, 0);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
				holder.m_layoutChatForm.setBackgroundResource(R.drawable.round_edittext);
				holder.m_layoutChatForm.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				//红包放置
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
				paramOfSend.rightMargin = -90;
				paramOfSend.bottomMargin = 20;
				paramOfSend.width = CMTool.dip2px(UserChatActivity.this,25);
				paramOfSend.height = CMTool.dip2px(UserChatActivity.this,25);
				holder.m_sendProgressBar.setLayoutParams(paramOfSend);

				paramOfSendError.addRule(RelativeLayout.RIGHT_OF, 0);
				paramOfSendError.addRule(RelativeLayout.LEFT_OF, R.id.view81);
				paramOfSendError.rightMargin = -90;
				paramOfSendError.bottomMargin = 20;
				paramOfSendError.width = CMTool.dip2px(UserChatActivity.this,25);
				paramOfSendError.height = CMTool.dip2px(UserChatActivity.this,25);
				holder.m_imageSendError.setLayoutParams(paramOfSendError);
				// Status 1 shows the spinner, status 2 shows the error icon, and any other value
				// shows neither.
				if (message.m_ulMessageStatus == 1) {//发送中
					holder.m_sendProgressBar.setVisibility(View.VISIBLE);
					holder.m_imageSendError.setVisibility(View.GONE);
				} else if (message.m_ulMessageStatus == 2) {//发送错误
					holder.m_imageSendError.setVisibility(View.VISIBLE);
					holder.m_sendProgressBar.setVisibility(View.GONE);
				} else {//发送完成
					holder.m_imageSendError.setVisibility(View.GONE);
					holder.m_sendProgressBar.setVisibility(View.GONE);
				}
				// Tapping the error icon deletes the stored row and resends by type: a picture
				// through a new picture task, a voice message with a new time, and text with a new
				// time.
				holder.m_imageSendError.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DBMgr.DeleteUserImsMsg(message.m_ulRowID);
						if (message.m_ulBmpCount > 0) {
							SendBmpMessage(CMTool.PIC_DIR + File.separator + message.m_szResources);
						} else if (message.m_ulAudioCount > 0) {//重新发送录音
							String filePath = String.format("%s/%d-%d-%d.amr", //原文件路径
									CMTool.RECORD_DIR,
									message.m_ulFromUserID,
									message.m_ulToUserID,
									message.m_ulTime);
							// The voice file is copied to a name using the new time, so later
							// playback finds it under the updated message.
							message.m_ulTime = CMTool.getUnixTime();
							String fileCopyPath = String.format("%s/%d-%d-%d.amr", //复制的文件路径
									CMTool.RECORD_DIR,
									message.m_ulFromUserID,
									message.m_ulToUserID,
									message.m_ulTime);
							try {
								CMTool.CopyFile(filePath, fileCopyPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							File fileRecord = new File(fileCopyPath);//这个文件目录是用来上传的
							if (fileRecord == null) {//为空直接返回
								return;
							}
							try {
								//转换成数据流
								InputStream bufIS = new BufferedInputStream(new FileInputStream(fileRecord));
								byte[] bytes = new byte[2048];
								ByteBuffer bbToSend = ByteBuffer.allocate((int) fileRecord.length());
								int length;
								while ((length = bufIS.read(bytes)) > 0) {
									bbToSend.put(bytes, 0, length);
								}
								bufIS.close();
								message.m_data = bbToSend;
							} catch (FileNotFoundException e2) {
								e2.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							SendMessage(message);
						} else {//发送文字
							message.m_ulTime = CMTool.getUnixTime();
							SendMessage(message);
						}
						// The failed row is removed by position, and the resent message is
						// appended by the send path.
						m_listMessage.remove(position);
						m_adapter.notifyDataSetChanged();
					}
				});
			} else {
				holder.m_textName.setText(m_toUserInfo.m_szNickName);
				holder.m_textName.setGravity(Gravity.LEFT);
				holder.m_textName.setVisibility(View.VISIBLE);
				ImageLoaderUtil.setHeader(holder.m_viewUserHeader, m_toUserInfo);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);
				paramOfMessage.addRule(RelativeLayout.LEFT_OF, 0);
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF, R.id.iamge_top);
				paramOfMessage.setMargins(10, 10, 100, 0);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);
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
				holder.m_imageSendError.setVisibility(View.GONE);
				holder.m_sendProgressBar.setVisibility(View.GONE);
			}
			// Red-packet messages show the packet card instead of the bubble.
			if (message.m_ulRedenvelopeID > 0) {
				holder.m_layoutRed.setVisibility(View.VISIBLE);
				holder.m_layoutChatForm.setVisibility(View.GONE);
				holder.m_textRedTitle.setText(message.m_szRemark);
			} else {
				holder.m_layoutRed.setVisibility(View.GONE);
				holder.m_layoutChatForm.setVisibility(View.VISIBLE);
				// Voice rows show the duration in seconds followed by a quote mark.
				if (message.m_ulAudioCount > 0) { // 语音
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
					// After emotion conversion, a row counts as a picture when its text contains
					// "[图片]".
					String szMsg = CMTool.EmotionReplace(CMTool.EmotionToChianReplace(message.m_szMessage));
					if (szMsg.contains("[图片]")) {
						int imageHeight = 0;
						int imageWidth = 0;
						LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.m_imageMessage.getLayoutParams();
						try {
							// A size that cannot be parsed, or is 0, falls back to 150dp before
							// CMTool.compressionImage fits it into 150 by 150.
							imageWidth = Integer.parseInt(message.m_szImageWidth);
							imageHeight = Integer.parseInt(message.m_szImageHeight);
						} catch (Exception e2) {
							imageWidth = 0;
						}
						if (imageWidth == 0) {
							imageWidth = CMTool.dip2px(150);
						}
						if (imageHeight == 0) {
							imageHeight = CMTool.dip2px(150);
						}
						int[] result = CMTool.compressionImage(150, 150, imageWidth, imageHeight);
						imageParams.width = result[0];
						imageParams.height = result[1];
						holder.m_imageMessage.setLayoutParams(imageParams);
						holder.m_imageMessage.setVisibility(View.VISIBLE);
						holder.m_textMessage.setVisibility(View.GONE);
						// Loads the saved local file when it exists. Otherwise the image comes
						// from the server by message id and picture number.
						if (message.m_szResources != null && message.m_szResources.length() > 0) {
							File bmpFile = new File(CMTool.PIC_DIR + File.separator + message.m_szResources);
							if (!bmpFile.exists()) {
								String url = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "user", message.m_ulBmpNum, imageParams.width, imageParams.height);
								ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
							} else {
								String url = "file://" + CMTool.PIC_DIR + File.separator + message.m_szResources;
								ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
							}
						} else {
							String url = ImageLoaderUtil.GetChatImageUrl(message.m_szUID, "user", message.m_ulBmpNum, imageParams.width, imageParams.height);
							ImageLoaderUtil.defaultImage(holder.m_imageMessage, url, R.mipmap.coin_delete);
						}
					} else {
						holder.m_imageMessage.setVisibility(View.GONE);
						holder.m_textMessage.setVisibility(View.VISIBLE);
						// Text is rendered as HTML, and m_imgGetter turns image sources into
						// emotion cells or bitmaps.
						holder.m_textMessage.setText(Html.fromHtml(szMsg, m_imgGetter, null));
					}
					holder.m_imageVoice.setVisibility(View.GONE);
					holder.m_textMessage.setLinksClickable(false);
				}
			}

			holder.m_layoutChatForm.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Records the pressed bubble and row. Copy is hidden for pictures, and copy
					// and forward are both hidden for voice.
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
					// Opens the popup just above the bubble, offset by its height plus 60 pixels.
					m_popupWindow.showAsDropDown(v, 0, -height - 60);
					return true;
				}
			});
			holder.m_viewUserHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping your own header does nothing. The peer's header opens the info page
					// with request code 20.
					if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {

					} else {
						Intent intent = new Intent(UserChatActivity.this, UserInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.evvomex.ImsUserInfo", m_toUserInfo);
						intent.putExtras(bundle);
						startActivityForResult(intent, 20);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			holder.m_layoutRed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The peer's packet is claimed through CatchRedbag. Your own packet opens its
					// detail list directly.
					if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID) {
						CMTool.progressDialogShow(UserChatActivity.this, "请稍候...", false);
						CatchRedbag(message);
					} else {
						Intent intent = new Intent(UserChatActivity.this, RedbagDetailListActivity.class);
						intent.putExtra("comfrom", m_localUserInfo.m_szNickName);
						intent.putExtra("title", message.m_szRemark);
						intent.putExtra("userid", m_localUserInfo.m_ulUserID);
						intent.putExtra("money", message.m_ulRedenvelopeMoney / 100f + "");
						intent.putExtra("isgroup", false);
						intent.putExtra("id", message.m_ulRedenvelopeID);
						jumpActivity(intent);
					}
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			ImageView m_viewUserHeader;
			TextView m_textMessage;
			TextView m_textName;
			TextView m_textTime;
			TextView m_textRedName;
			TextView m_textRedTitle;
			ImageView m_imageMessage;
			ImageView m_imageVoice;
			ProgressBar m_ProgressBar;
			ProgressBar m_sendProgressBar;
			LinearLayout m_layoutChatFormText;
			LinearLayout m_layoutChatForm;
			LinearLayout m_layoutRed;
			RelativeLayout m_layoutRedTitle;
			ImageView m_imageSendError;//发送失败按钮
			ChatFormClickPram m_pram;
		}

		/**
		 * Converts an adapter position into a child index of the visible rows. It returns null for
		 * rows above the first visible one.
		 */
		public TextView getTextView(int itemIndex) {//根据坐标获取view里面的view
			int visiblePosition = m_listViewChat.getFirstVisiblePosition();
			TextView m_textMessage;
			if (itemIndex - visiblePosition >= 0) {
				View view = m_listViewChat.getChildAt(itemIndex - visiblePosition);
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.m_textMessage = (TextView) view.findViewById(R.id.rl_move_friend);
				m_textMessage = holder.m_textMessage;
			} else {
				return null;
			}
			return m_textMessage;
		}
	}

	/**
	 * Source names ending in ".bmp" are decoded from disk, sampled toward 100 by 75, with a
	 * placeholder when the file is missing. Any other source is parsed as an emotion index into
	 * the strip.
	 */
	Html.ImageGetter m_imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			try {
				Bitmap bmp;
				if (source.endsWith(".bmp")) {
					File bmpFile = new File(source);
					if (bmpFile.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(source, options);
						options.inSampleSize = CalculateInSampleSize(options, 100, 75);
						options.inJustDecodeBounds = false;
						bmp = BitmapFactory.decodeFile(source, options);
					} else {
						bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.cfea_aa_f_bea_ef);
					}
					drawable = new BitmapDrawable(bmp);
					drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				} else {
					// Example: source "3" crops the fourth square cell. A name that is not a
					// number throws, is logged, and null is returned.
					int index = Integer.parseInt(source);
					Bitmap pic = Bitmap.createBitmap(m_bitmap, index * m_bitmap.getHeight(), 0, m_bitmap.getHeight(), m_bitmap.getHeight());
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
	 * Picks a sample size from the shorter side only. Example: 4000 wide by 3000 high with a
	 * target of 1080 by 1920 gives round(3000 / 1920) = 2. A picture within both limits keeps 1.
	 */
	public int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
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
	 * Rescales the strip only when the screen density has at least two decimal digits. Example:
	 * 1.75 gives "75" and is rescaled, while 2.0 gives "0" and is not.
	 */
	public void ResizeImage(Bitmap bitmap) {
		float scale = getResources().getDisplayMetrics().density;//屏幕密度
		String strScale = String.valueOf(scale);
		strScale = strScale.substring(strScale.indexOf('.') + 1);
		if (strScale.length() >= 2) {//密度的小数部分至少两位时缩放
			Bitmap BitmapOrg = bitmap;
			int width = BitmapOrg.getWidth();
			int height = BitmapOrg.getHeight();
			// Sets the strip to 60 square cells wide at the current height, so cell offsets of i *
			// height stay valid.
			int newWidth = height * 60;
			int newHeight = height;
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// 创建操作图片用的Matrix对象
			Matrix matrix = new Matrix();
			// 缩放图片动作
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
			if (resizedBitmap != null) {
				m_bitmap = resizedBitmap;
			}
		}
	}

	/**
	 * Pages are the views in m_AllViews, which the emotion button refills before setting a new
	 * adapter.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return m_AllViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)   //删除页卡
		{
			// Removes a page view from the pager when the pager drops that page.
			m_ViewPager.removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position)  //这个方法用来实例化页卡
		{
			((ViewPager) container).addView(m_AllViews.get(position), new ViewGroup.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.WRAP_CONTENT));
			return m_AllViews.get(position);
		}

	}

	/**
	 * Each page has 21 cells: 20 emotions and a delete key in the last cell.
	 */
	private class MyEmotionAdapter extends BaseAdapter {
		private int pageNum = 0;
		private final int TOTAL_NUM = 21;

		public MyEmotionAdapter(int num) {
			pageNum = num;
		}

		@Override
		public int getCount() {
			return TOTAL_NUM;
		}

		@Override
		public Object getItem(int position) {
			return CMTool.m_emotionChian[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_server_evaluation, null);
				holder.m_image = (ImageView) convertView.findViewById(R.id.text_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The last cell shows the delete icon. getEmotion's click handler treats position 20
			// as delete.
			if (position == (TOTAL_NUM - 1)) {
				holder.m_image.setImageResource(R.mipmap.contact_btn_video);
			} else {
				// Same index math as the click handler. Example: page 2, cell 5 gives 45.
				int i = position + pageNum * 21 - pageNum;
				Bitmap pic = Bitmap.createBitmap(m_bitmap, i * m_bitmap.getHeight(), 0, m_bitmap.getHeight(), m_bitmap.getHeight());
				holder.m_image.setImageBitmap(pic);
			}
			return convertView;
		}

		public final class ViewHolder {
			ImageView m_image;
		}
	}

}
