/*
 * Builds the home screen of the app. It shows a banner ad carousel with dot indicators that
 * advances every three seconds while the screen is resumed. It shows a tool grid whose tiles come
 * from the saved "mainpagesort" preference or from built-in defaults, and sections for spaces,
 * service agencies, meetings, a project gallery and a rolling policy notice. onResume fetches each
 * section only while its list is empty, and each network callback refills the shared list field
 * and refreshes the matching view. The ticket tile checks login and the auth values read in
 * onResume. Navigation goes through jumpActivity, which needs a parent activity for its
 * transition.
 */
package cn.evvomex.activity.homePage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.add.AddContactActivity;
import cn.evvomex.activity.contacts.add.QRGroupActivity;
import cn.evvomex.activity.homePage.action.ActionActivity;
import cn.evvomex.activity.homePage.action.ActionDetailsActivity;
import cn.evvomex.activity.homePage.daylisten.DayListenActivity;
import cn.evvomex.activity.homePage.entrepreneurship.SpaceActivity;
import cn.evvomex.activity.homePage.findProject.FindProjectNewActivity;
import cn.evvomex.activity.homePage.findmoney.FindMoneyActivity;
import cn.evvomex.activity.homePage.findspace.FindPlaceActivity;
import cn.evvomex.activity.homePage.policy.PolicyActivity;
import cn.evvomex.activity.homePage.server.ServerAgencyActivity;
import cn.evvomex.activity.homePage.server.ServerNewActivity;
import cn.evvomex.activity.homePage.server.ServerSpaceActivity;
import cn.evvomex.activity.homePage.training.TrainingActivity;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.mine.authentication.AuthCompanyCheckingActivity;
import cn.evvomex.activity.mine.authentication.AuthPersonCheckingActivity;
import cn.evvomex.activity.mine.authentication.AuthenticationActivity;
import cn.evvomex.activity.mine.authentication.IdentityCompanyCheckActivity;
import cn.evvomex.activity.mine.authentication.IdentityPersonCheckActivity;
import cn.evvomex.activity.mine.authentication.UploadAuthenticationInfoActivity;
import cn.evvomex.activity.mine.authentication.WriteCompanyAuthInfoActivity;
import cn.evvomex.activity.mine.authentication.WritePersonAuthInfoActivity;
import cn.evvomex.activity.mine.gold.GoldTypeActivity;
import cn.evvomex.adapter.ActionListAdapter;
import cn.evvomex.adapter.NoticeAdapter;
import cn.evvomex.adapter.ServerOrgInMainpageAdapter;
import cn.evvomex.adapter.SpaceGridAdapter;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.ActionListEntity;
import cn.evvomex.model.BasePopUpWindowModel;
import cn.evvomex.model.EntrepreneurAreaListEntity;
import cn.evvomex.model.EntrepreneurFinanceListEntity;
import cn.evvomex.model.GridItem;
import cn.evvomex.model.GridItemTool;
import cn.evvomex.model.GridItemToolEventList;
import cn.evvomex.model.HomeAD;
import cn.evvomex.model.ImsNews;
import cn.evvomex.model.ServerOrgEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.JsonUtil;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.view.AppUpdate;
import cn.evvomex.view.MyGridView;
import cn.evvomex.view.MyListView;
import cn.evvomex.view.MyListViewInScroview;
import cn.evvomex.view.NoticeView;
import cn.evvomex.view.circlepager.DepthPageTransformer;
import cn.evvomex.view.circlepager.GalleryViewPager;
import cn.evvomex.view.circlepager.ItemFragment;
import cn.evvomex.viewModel.PolicyViewModel;
import cn.evvomex.viewModel.UtilModel;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

/**
 * initViews attaches the adapters that initVariables builds, so initVariables has to run first.
 * The section lists are shared by reference between this activity and those adapters.
 */
public class MainPageActivity extends BaseActivity {

	/**
	 * Swipeable gallery of project images. InitViewPager fills it once FetchProjectList succeeds.
	 */
	private GalleryViewPager m_viewPagerProject;

	private MyApplication m_application;
	private MyGridView m_gridViewFactory;
	private MyGridView m_gridViewSpace;
	private MyListView m_listviewMeeting;
	private MyListViewInScroview m_listviewServer;
	/**
	 * Replaced with a new instance whenever an EventBus update rebuilds m_factoryList, because the
	 * old adapter would still hold the old list.
	 */
	private MyFactoryAdapter m_adapterTool;
	private MyMineAdapter m_adapterMine;
	private SpaceGridAdapter m_adapterSpace;
	private ServerOrgInMainpageAdapter m_adapterServer;
	private ActionListAdapter m_adapterMeeting;
	private TextView m_textMoreSpace, m_textSearch, m_textMoreProject, m_textMoreServer, m_textMoreMeeting;
	private List<GridItem> m_mineList;
	/**
	 * Tiles currently shown in the tool grid. Every tile has a display name and a mipmap resource
	 * name, and OnFactoryClick dispatches on the name.
	 */
	private List<GridItemTool> m_factoryList;
	private ViewPager m_viewPager;
	private ImageView m_imageHead;
	private MyPageAdapter m_pageAdapter;
	private LinearLayout m_layoutDot, m_layoutImageAd;
	private List<View> m_dots;
	private NoticeView m_noticeView;
	private RelativeLayout m_layoutListen, m_layoutTicket;
	/**
	 * Index of the banner page to show. The ViewPagerTask thread advances it, and updateImageDot
	 * on the main thread overwrites it when the user swipes or taps a dot.
	 */
	private int m_currentItem;
	/**
	 * Items for the rolling notice. When a load fails or returns nothing, the list holds a single
	 * "暂无数据" ("no data") placeholder, and onResume treats that as a reason to fetch again.
	 */
	private List<ImsNews> m_datas;
	/**
	 * Parsed banner ads, in server order. MyPageAdapter and the dot views are built from this
	 * list, so their indexes match it.
	 */
	private ArrayList<HomeAD> m_listAd;

	/**
	 * Read from SetMgr on every onResume, with -1 when a key is missing. ApplyGold branches on
	 * these four values to decide which auth screen or dialog to show.
	 */
	private long checkStatus, authStatus, step, category;
	private AppUpdate m_appUpdate;

	// 工具的
	private String[] m_imageF = { "icon_policy", "icon_test", "icon_train", "icon_space", "icon_money", "icon_service", "icon_project", "icon_activity" };
	/**
	 * Paired by index with m_imageF. The names are also the exact strings OnFactoryClick compares
	 * against, so renaming one here breaks its tile.
	 */
	private String[] m_nameF = { "找政策", "去测评", "找培训", "找场地", "找资金", "找服务", "找项目", "找活动" };

	/**
	 * Resource ids paired by index with m_nameM to build m_mineList.
	 */
	private int[] m_imageM = { R.mipmap.icon_listen, R.mipmap.icon_activity_ticket };
	private String[] m_nameM = { "每日一听", "活动门票" };

	/**
	 * Each adapter was built with one of these list instances, so callbacks clear and add in
	 * place. m_listProject is the exception: GalleryAdapter reads the field on every call, so
	 * reassigning it still works.
	 */
	private List<EntrepreneurAreaListEntity> m_listSpace = new ArrayList<>();
	private List<ServerOrgEntity> m_listServer = new ArrayList<>();
	private List<ActionListEntity> m_listMeeting = new ArrayList<>();
	private List<EntrepreneurFinanceListEntity> m_listProject = new ArrayList<>();

	/**
	 * Created anew in each onResume and shut down in onPause. A shut-down executor cannot take new
	 * tasks.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Handler:切换广告页
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the thread whose looper created the handler (the main thread here), so the
			// ViewPager is touched only from the UI thread.
			m_viewPager.setCurrentItem(m_currentItem);
		}

	};

	/**
	 * All three fallbacks show the same placeholder image. Images are cached in memory and on disk
	 * and decoded as RGB_565, which uses two bytes per pixel instead of four.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.image_load_ex)
			.showImageForEmptyUri(R.mipmap.image_load_ex).showImageOnFail(R.mipmap.image_load_ex).delayBeforeLoading(0).cacheInMemory(true).cacheOnDisk(true)
			.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	public int getMainLayout() {
		return R.layout.activity_mainpage;
	}

	@Override
	protected void initVariables() {
		// Apart from building the adapters, most of this method works out which tiles the tool
		// grid starts with.
		m_application = (MyApplication) getApplication();
		m_datas = new ArrayList<>();
		m_listAd = new ArrayList<>();

		m_adapterSpace = new SpaceGridAdapter(this, m_listSpace, R.layout.item_gridview_space, false);
		m_adapterServer = new ServerOrgInMainpageAdapter(this, m_listServer, R.layout.list_item_server_main, true, null);
		m_adapterMeeting = new ActionListAdapter(this, m_listMeeting, R.layout.list_action_item);

		// Reads the customized tile order as JSON, defaulting to an empty array. Null or empty
		// parse results fall through to the default tiles.
		final String listStr = SetMgr.GetString("mainpagesort", "[]");
		List<GridItemTool> listGridItem = JsonUtil.convertJsonToList(listStr, new TypeToken<List<GridItemTool>>() {
		}.getType());
		m_factoryList = new ArrayList<>();
		if (StringUtils.isEmpty(listGridItem)) {
			// The defaults skip the "去测评" (assessment) entry, leaving 7 of the 8 names. Because 7
			// is below 8, the "更多" (more) tile is appended, giving 8 tiles.
			for (int i = 0; i < m_imageF.length; i++) {
				if (!m_nameF[i].equals("去测评")) {
					GridItemTool gridItem = new GridItemTool(m_nameF[i], m_imageF[i]);
					m_factoryList.add(gridItem);
				}
			}
			if (m_factoryList.size() < 8) {
				GridItemTool gridItem = new GridItemTool("更多", "icon_more_big");
				m_factoryList.add(gridItem);
			}
		} else {
			// The saved list counts as invalid if any entry has an empty name or if the loop
			// throws. The resource lookup inside the loop runs only to trigger that exception
			// path.
			boolean isSuccess = true;
			try {
				for (int i = 0; i < listGridItem.size(); i++) {
					if (StringUtils.isEmpty(listGridItem.get(i).getName())) {
						isSuccess = false;
						break;
					} else {
						// 找出对应图片的id
						this.getResources().getIdentifier(listGridItem.get(i).getImage(), "mipmap", this.getPackageName());
					}
				}
			} catch (Exception e) {
				isSuccess = false;
			}
			// Only entries marked checked are kept, in saved order. For example, 5 checked entries
			// plus the more tile give 6 tiles, while 8 checked entries get no more tile.
			if (isSuccess) {
				for (int i = 0; i < listGridItem.size(); i++) {
					if (listGridItem.get(i).isM_IsCheck()) {
						GridItemTool gridItem = new GridItemTool(listGridItem.get(i).getName(), listGridItem.get(i).getImage());
						m_factoryList.add(gridItem);
					}
				}
				if (m_factoryList.size() < 8) {
					GridItemTool gridItem = new GridItemTool("更多", "icon_more_big");
					m_factoryList.add(gridItem);
				}
			} else {
				// Invalid saved data is overwritten in the preference, and the grid falls back to
				// the same defaults as the empty case.
				SetMgr.PutString("mainpagesort", JsonUtil.getJson("[]"));
				for (int i = 0; i < m_imageF.length; i++) {
					if (!m_nameF[i].equals("去测评")) {
						GridItemTool gridItem = new GridItemTool(m_nameF[i], m_imageF[i]);
						m_factoryList.add(gridItem);
					}
				}
				if (m_factoryList.size() < 8) {
					GridItemTool gridItem = new GridItemTool("更多", "icon_more_big");
					m_factoryList.add(gridItem);
				}
			}
		}

		// Builds the two fixed entries (daily listen, event ticket) from m_nameM and m_imageM.
		m_mineList = new ArrayList<>();
		for (int i = 0; i < m_nameM.length; i++) {
			GridItem gridItem = new GridItem(m_nameM[i], m_imageM[i]);
			m_mineList.add(gridItem);
		}
		m_adapterTool = new MyFactoryAdapter(this, m_factoryList);
		m_adapterMine = new MyMineAdapter(this, m_mineList);
	}

	/**
	 * Copies each location fix into static fields on MyApplication, and a null fix is ignored.
	 * FetchSpace later reads the province and city from these fields, so spaces fetched before the
	 * first fix use whatever values those fields held before.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			} else {
				location.getAddrStr();
				MyApplication.m_ulatitude = location.getLatitude();
				MyApplication.m_ulongitude = location.getLongitude();
				MyApplication.m_szLocationProvince = location.getProvince();
				MyApplication.m_szLocationCity = location.getCity();
				MyApplication.m_szLocationDistrict = location.getDistrict();
				MyApplication.m_szLocationStreet = location.getStreet();
			}
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Binds the views, attaches the adapters built in initVariables, and registers every click
		// handler. It also starts location and schedules the update check.
		m_gridViewFactory = (MyGridView) findViewById(R.id.gridview_tool);
		m_gridViewSpace = (MyGridView) findViewById(R.id.gridview_space);

		m_textSearch = (TextView) findViewById(R.id.text_search);
		m_viewPager = (ViewPager) findViewById(R.id.viewpager_ad);
		m_layoutImageAd = getViewById(R.id.layout_image_ad);
		m_imageHead = (ImageView) findViewById(R.id.image_bander);
		m_layoutDot = getViewById(R.id.layout_dot);

		m_layoutListen = getViewById(R.id.layout_listen);
		m_layoutTicket = getViewById(R.id.layout_ticket);
		// 标题
		m_textBack.setVisibility(View.GONE);
		m_textTitle.setText("安徽省创业服务云平台");
		m_noticeView = getViewById(R.id.view_notice);
		m_textMoreSpace = (TextView) findViewById(R.id.text_more);
		m_textMoreProject = (TextView) findViewById(R.id.text_project_more);
		m_textMoreServer = (TextView) findViewById(R.id.text_server_more);
		m_textMoreMeeting = (TextView) findViewById(R.id.text_meeting_more);
		m_viewPagerProject = (GalleryViewPager) findViewById(R.id.view_pager);

		m_listviewServer = getViewById(R.id.list_server);
		m_listviewMeeting = getViewById(R.id.list_meeting);

		m_gridViewSpace.setAdapter(m_adapterSpace);
		m_listviewServer.setAdapter(m_adapterServer);
		m_listviewMeeting.setAdapter(m_adapterMeeting);

		setShowRight1Image(true);
		setResourceRight1Image(R.mipmap.icon_add);
		setShowRight2Image(true);
		setResourceRight2Image(R.mipmap.icon_search);
		final MyApplication application = (MyApplication) getApplication();
		m_gridViewFactory.setAdapter(m_adapterTool);
		// 让ImageView显示屏幕分辨率为720的情况下合适的大小
		CMTool.setHeightLinearLayout(this, m_layoutImageAd, 720, 240, 1f, 0f);
		CMTool.setHeightLinearLayout(this, m_imageHead, 720, 240, 1f, 0f);
		m_viewPager.setFocusable(true);
		m_noticeView.setFocusable(false);
		m_listviewServer.setFocusable(false);
		m_listviewMeeting.setFocusable(false);
		m_gridViewSpace.setFocusable(false);
		m_viewPagerProject.setFocusable(false);
		// 搜索
		m_textSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, SearchActivity.class);
				startActivity(intent);
				// The transition is applied to the parent activity, so this screen expects to be
				// hosted inside another activity.
				getParent().overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
			}
		});

		m_gridViewSpace.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The click position indexes m_listSpace directly, which holds because that list
				// is the adapter's own data.
				EntrepreneurAreaListEntity model = m_listSpace.get(position);
				Intent intent = new Intent(MainPageActivity.this, SpaceActivity.class);
				intent.putExtra("spaceid", model.m_szSpaceId);
				jumpActivity(intent);
			}
		});

		m_textMoreSpace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpActivity(new Intent(MainPageActivity.this, FindPlaceActivity.class));
			}
		});

		m_textMoreProject.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpActivity(new Intent(MainPageActivity.this, FindProjectNewActivity.class));
			}
		});
		// This list view has its own click-listener interface and is refreshed with notifyChange
		// instead of an adapter notify.
		m_listviewServer.setOnItemClickListener(new MyListViewInScroview.MyOnItemClickListener() {
			@Override
			public void onItemClick(final ViewGroup parent, final View view, final int position, Object object) {
				final ServerOrgEntity orgListEntity = m_listServer.get(position);

				Intent intent = new Intent(MainPageActivity.this, ServerSpaceActivity.class);
				intent.putExtra("orgname", orgListEntity.m_szAgencyName);
				// Concatenating with an empty string turns the uid into a String extra, whatever
				// type the field is.
				intent.putExtra("uid", "" + orgListEntity.m_szUid);
				jumpActivity(intent);
			}
		});
		m_textMoreServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpActivity(new Intent(MainPageActivity.this, ServerAgencyActivity.class));
			}
		});

		m_listviewMeeting.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				ActionListEntity entity = m_listMeeting.get(position);
				Intent intent = new Intent(MainPageActivity.this, ActionDetailsActivity.class);
				intent.putExtra("actionid", entity.m_szMeetingID);
				jumpActivity(intent);

			}
		});

		m_textMoreMeeting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpActivity(new Intent(MainPageActivity.this, ActionActivity.class));
			}
		});

		/**
		 * 每日一听
		 */
		m_layoutListen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpActivity(new Intent(MainPageActivity.this, DayListenActivity.class));

			}
		});
		/**
		 * 活动门票
		 */
		m_layoutTicket.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-out user is sent to login with mark "login". A logged-in user goes
				// through ApplyGold's checks.
				if (application.IsLogin()) {
					ApplyGold();
				} else {

					Intent intent = new Intent(MainPageActivity.this, LoginActvity.class);
					intent.putExtra("mark", "login");
					jumpActivity(intent);
				}
			}
		});
		// 各种添加，扫一扫
		m_right1Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order of entries here must match the switch cases below: 0 adds a contact, 1
				// scans, 2 customizes the home page.
				List<BasePopUpWindowModel> list = new ArrayList<>();

				BasePopUpWindowModel model = new BasePopUpWindowModel();
				model.m_nId = R.mipmap.icon_main_add;
				model.m_szName = "添加联系人";
				list.add(model);

				model = new BasePopUpWindowModel();
				model.m_nId = R.mipmap.icon_main_scan;
				model.m_szName = "扫一扫";
				list.add(model);

				model = new BasePopUpWindowModel();
				model.m_nId = R.mipmap.icon_more_main;
				model.m_szName = "首页定制";
				list.add(model);
				ShowPopupWindow(v, list, new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent;
						// Add contact and scan require login. Home-page customization does not.
						switch (position) {
							case 0:// 添加联系人
								if (application.IsLogin()) {
									jumpActivity(new Intent(MainPageActivity.this, AddContactActivity.class));
								} else {
									intent = new Intent(MainPageActivity.this, LoginActvity.class);
									intent.putExtra("mark", "login");
									jumpActivity(intent);
								}

								break;

							case 1:// 扫一扫
								if (application.IsLogin()) {
									jumpActivity(new Intent(MainPageActivity.this, QRGroupActivity.class));
								} else {
									intent = new Intent(MainPageActivity.this, LoginActvity.class);
									intent.putExtra("mark", "login");
									jumpActivity(intent);
								}
								break;

							case 2:// 首页定制
								jumpActivity(new Intent(MainPageActivity.this, MainPageSortActivity.class));

								break;

							default:
								break;
						}
					}
				});
			}
		});

		m_gridViewFactory.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OnFactoryClick(position);
			}
		});

		// Selecting a page also stores the index in m_currentItem, so auto-advance continues from
		// a page the user swiped to.
		m_viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateImageDot(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// 获取地理位置
		if (((MyApplication) getApplication()).isStartedLocationClient())
			((MyApplication) getApplication()).requestLocationClient(new MyLocationListenner());
		else
			((MyApplication) getApplication()).startLocationClient(new MyLocationListenner());

		// 检查版本更新
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				m_appUpdate = AppUpdate.GetInstance(MainPageActivity.this);
				new CheckUpdateTask().execute();
			}
		}, 5000);

	}

	/**
	 * 初始化创业项目画廊
	 */
	public void InitViewPager() {
		// Called after each successful project fetch, and it installs a fresh adapter every time.
		// Starting at item 1 with two offscreen pages keeps a neighbour page on each side when
		// there are enough projects, and ViewPager clamps the index when there is only one.
		m_viewPagerProject.setAdapter(new GalleryAdapter(getSupportFragmentManager()));
		m_viewPagerProject.setPageMargin(30);
		m_viewPagerProject.setOffscreenPageLimit(2);
		m_viewPagerProject.setCurrentItem(1);
		m_viewPagerProject.setPageTransformer(true, new DepthPageTransformer());
	}

	@Override
	public void action_Right2Image(View v) {
		Intent intent = new Intent(this, HomeSearchActivity.class);
		startActivity(intent);
		getParent().overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
	}

	// 接收消息
	@Subscribe
	public void onEventMainThread(GridItemToolEventList model) {
		ArrayList<GridItemTool> list = model.getM_list();
		if (!StringUtils.isEmpty(list)) {
			m_factoryList = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isM_IsCheck()) {
					GridItemTool gridItem = new GridItemTool(list.get(i).getName(), list.get(i).getImage());
					m_factoryList.add(gridItem);
				}
			}
			if (m_factoryList.size() < 8) {
				GridItemTool gridItem = new GridItemTool("更多", "icon_more_big");
				m_factoryList.add(gridItem);
			}
			// A new adapter is needed because m_factoryList now points to a new list that the old
			// adapter never saw.
			m_adapterTool = new MyFactoryAdapter(this, m_factoryList);
			m_gridViewFactory.setAdapter(m_adapterTool);
			PostInvalidate();
		}
	}

	/**
	 * 刷新界面
	 */
	private void PostInvalidate() {
		// Requests a redraw of the tool grid, space grid and their containers. postInvalidate may
		// be called from any thread.
		findViewById(R.id.gridview_tool).postInvalidate();
		findViewById(R.id.layout_all).postInvalidate();
		findViewById(R.id.scroll_view).postInvalidate();
		findViewById(R.id.gridview_space).postInvalidate();
		findViewById(R.id.layout_root).postInvalidate();
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void onResume() {

		// 查看用户的信息状态
		checkStatus = SetMgr.GetLong("auditstatus", -1);
		authStatus = SetMgr.GetLong("authstatus", -1);// 1.认证成功
		step = SetMgr.GetLong("step", -1);
		category = SetMgr.GetLong("category", -1);// 0 未登录 1.个人登录 4企业登录
		// Each section is fetched only while its list is empty. A return visit therefore does not
		// reload it, and because failure callbacks clear their lists, failed sections are retried
		// on the next resume.
		if (StringUtils.isEmpty(m_listAd)) {
			FechMainPageAD();
		}
		if (StringUtils.isEmpty(m_listSpace)) {
			FetchSpace();
		}
		if (StringUtils.isEmpty(m_listServer)) {
			Fetchserver();
		}
		if (StringUtils.isEmpty(m_listProject)) {
			FetchProjectList();
		}
		if (StringUtils.isEmpty(m_listMeeting)) {
			FetchMeeting();
		}
		// 如果没数据才初始化
		if (StringUtils.isEmpty(m_datas) || (m_datas.size() == 1 && m_datas.get(0).m_szTitle.equals("暂无数据"))) {
			FetchDoublePolicy();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每三秒钟切换一次图片显示
		scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 3, 3, TimeUnit.SECONDS);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 当Activity不可见的时候停止切换
		scheduledExecutorService.shutdown();
	}

	private void FechMainPageAD() {
		// Fetches banner ads, rebuilds m_listAd and the dots, and replaces the pager adapter. Dots
		// are cleared first so a second fetch does not duplicate them.
		Call<Object> call = UtilHttpRequest.getINewIMainPage(this).HomeAdModelResource();
		UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
			@Override
			public void onSuccess(ArrayList jsonArray) {
				updateSuccessView();
				m_listAd.clear();
				m_layoutDot.removeAllViews();
				for (int i = 0; i < jsonArray.size(); i++) {
					// Gson returns each element as a LinkedTreeMap. The same object is cast twice
					// so string fields and the nested "mapParameters" map can both be read.
					Map<String, String> map = (LinkedTreeMap) jsonArray.get(i);
					Map<String, Map<String, String>> mapNested = (LinkedTreeMap) jsonArray.get(i);
					String strType = map.get("strType");
					String strImage = map.get("strImage");
					String strPacket = map.get("strPacket");
					String strTarget = map.get("strTarget");
					Map<String, String> mapParamaters = (LinkedTreeMap) mapNested.get("mapParameters");
					String strkey = null;
					String strMeetingID = null;
					// Only the last entry of mapParameters survives the loop. For example,
					// {"actionid":"42"} yields idName "actionid" and meetingid "42", which become
					// the intent extra when the ad is clicked.
					if (mapParamaters.size() > 0) {
						for (Entry<String, String> entry : mapParamaters.entrySet()) {
							strkey = entry.getKey();
							strMeetingID = entry.getValue();
						}
					}
					HomeAD homeAD = new HomeAD();
					homeAD.m_strType = strType;
					homeAD.m_strImage = strImage;
					homeAD.m_strPacket = strPacket;
					homeAD.m_strTarget = strTarget;
					homeAD.m_mapParamaters.idName = strkey;
					homeAD.m_mapParamaters.meetingid = strMeetingID;
					m_listAd.add(homeAD);
				}
				// One dot per ad, with the first one highlighted. Each dot's tag holds its index
				// for dotClick.
				m_dots = new ArrayList<>();
				if (m_listAd.size() > 0) {
					m_layoutImageAd.setVisibility(View.VISIBLE);
					m_imageHead.setVisibility(View.GONE);
					for (int j = 0; j < m_listAd.size(); j++) {
						View view = LayoutInflater.from(MainPageActivity.this).inflate(R.layout.layout_dot, null);
						m_layoutDot.addView(view);
						View dot = getViewById(view, R.id.view_dot);
						if (j == 0)
							dot.setBackgroundResource(R.drawable.dot_focused);
						dot.setTag(Integer.valueOf(j));
						m_dots.add(dot);
					}
				} else {
					// With no ads, the static header image replaces the carousel.
					m_layoutImageAd.setVisibility(View.GONE);
					m_imageHead.setVisibility(View.VISIBLE);
				}
				// The adapter copies m_listAd when it is built, so it must be created after the
				// list is filled.
				m_pageAdapter = new MyPageAdapter(MainPageActivity.this);
				m_viewPager.setAdapter(m_pageAdapter);
			}

			@Override
			public void onFailure(String msg) {
				// On failure the static header image is shown instead of the carousel. m_listAd
				// stays empty, so the next resume fetches again.
				m_imageHead.setVisibility(View.VISIBLE);
				m_layoutImageAd.setVisibility(View.GONE);
			}
		});
	};

	private void FetchSpace() {
		// Requests page 0 with 4 items, filtered by the located province and city, and keeps at
		// most the first 4 results.
		if (m_listSpace.size() <= 0) {
			Call<Object> call = UtilHttpRequest.getINewIMainPage(this).FetchSpaceTop("", 0, 4, MyApplication.m_szLocationProvince, MyApplication.m_szLocationCity, "", "", "", "",
					"", "");
			UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
				@Override
				public void onSuccess(ArrayList jsonArray) {
					List<EntrepreneurAreaListEntity> list = EntrepreneurAreaListEntity.parse(jsonArray);
					m_listSpace.clear();
					for (int i = 0; i < 4 && i < list.size(); i++) {
						m_listSpace.add(list.get(i));
					}
					m_adapterSpace.notifyDataSetChanged();
					PostInvalidate();
					((ScrollView) findViewById(R.id.scroll_view)).fullScroll(ScrollView.FOCUS_UP);
					updateSuccessView();
				}

				@Override
				public void onFailure(String msg) {
					m_listSpace.clear();
					m_adapterSpace.notifyDataSetChanged();
					((ScrollView) findViewById(R.id.scroll_view)).fullScroll(ScrollView.FOCUS_UP);
					updateSuccessView();
				}
			});
		}
	}

	private void FetchMeeting() {
		// Loads the first 3 meetings, and a failure leaves the section empty.
		Call<Object> call = UtilHttpRequest.getINewIMainPage(this).FetchAction(0, 3, "", "", "", "", "", "", "");
		UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
			@Override
			public void onSuccess(ArrayList jsonArray) {
				List<ActionListEntity> list = ActionListEntity.parse(jsonArray);
				m_listMeeting.clear();
				m_listMeeting.addAll(list);
				m_adapterMeeting.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				m_listMeeting.clear();
				m_adapterMeeting.notifyDataSetChanged();
			}

		});
	}

	/**
	 * 安徽双创
	 */
	private void FetchDoublePolicy() {
		// Loads up to 8 items for the notice. Both paths stop the NoticeView before swapping its
		// adapter and then restart it.
		Call<Object> call = UtilHttpRequest.getINewIMainPage(this).FetchDoublePolicy("安徽双创", 0, 8, "");
		PolicyViewModel.FetchNewsInterpretation(this, call, new ResultArrayCallBack() {
			@Override
			public void onSuccess(List list) {
				m_datas.clear();
				m_datas.addAll(list);
				// An empty result is turned into the single placeholder item, so the notice never
				// shows an empty adapter.
				if (m_datas.size() < 1) {
					ImsNews imsNews = new ImsNews();
					imsNews.m_szTitle = "暂无数据";
					m_datas.add(imsNews);
				}
				m_noticeView.stop();
				NoticeAdapter adapter = new NoticeAdapter(MainPageActivity.this, m_datas);
				m_noticeView.setAdapter(adapter);
				m_noticeView.start();
			}

			@Override
			public void onFailure(String msg) {
				m_datas.clear();
				ImsNews imsNews = new ImsNews();
				imsNews.m_szTitle = "暂无数据";
				m_datas.add(imsNews);
				m_noticeView.stop();
				NoticeAdapter adapter = new NoticeAdapter(MainPageActivity.this, m_datas);
				m_noticeView.setAdapter(adapter);
				m_noticeView.start();
			}
		});
	}

	/**
	 * 创业项目
	 */
	private void FetchProjectList() {
		// Loads 5 projects and replaces m_listProject with the parsed list. GalleryAdapter reads
		// the field directly, so InitViewPager picks up the new list. A failure leaves the list
		// empty, so it is retried on the next resume.
		Call<Object> call = UtilHttpRequest.getIEntrepreneurResource().FetchEntrepreneurFinanceList(0, 5, "", "", "", "", "", "", "", "", "");
		UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
			@Override
			public void onSuccess(ArrayList jsonArray) {
				m_listProject.clear();
				m_listProject = EntrepreneurFinanceListEntity.parse(jsonArray);
				InitViewPager();
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}

	/**
	 * 获取服务
	 */
	public void Fetchserver() {
		// Loads the first 3 service agencies, then asks the custom list view to rebuild its rows.
		Call<Object> call = UtilHttpRequest.getINewIMainPage(this).FetchFwtagency(0, 3, "", "", "", "", "", "");
		UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
			@Override
			public void onSuccess(ArrayList jsonArray) {
				List<ServerOrgEntity> list = ServerOrgEntity.parse(jsonArray);
				m_listServer.clear();
				m_listServer.addAll(list);
				m_listviewServer.notifyChange();
			}

			@Override
			public void onFailure(String msg) {
				m_listServer.clear();
				m_listviewServer.notifyChange();
			}
		});
	}

	/**
	 * 工具条点击事件
	 * 
	 * @param position
	 */
	private void OnFactoryClick(int position) {
		// Dispatches on the tile's display name, so only names spelled exactly as in m_nameF (or
		// the more tile) do anything, and unknown names are ignored. The assessment name only
		// shows an in-development toast.
		String name = m_factoryList.get(position).getName().trim();
		if (name != null) {
			if (name.equals("找政策")) {
				jumpActivity(new Intent(this, PolicyActivity.class));
			} else if (name.equals("去测评")) {
				Toast.makeText(this, "正在开发中。。。", Toast.LENGTH_SHORT).show();
			} else if (name.equals("找培训")) {
				jumpActivity(new Intent(this, TrainingActivity.class));

			} else if (name.equals("找场地")) {
				jumpActivity(new Intent(this, FindPlaceActivity.class));

			} else if (name.equals("找资金")) {
				jumpActivity(new Intent(this, FindMoneyActivity.class));

			} else if (name.equals("找服务")) {
				jumpActivity(new Intent(this, ServerNewActivity.class));

			} else if (name.equals("找项目")) {
				jumpActivity(new Intent(this, FindProjectNewActivity.class));
			} else if (name.equals("找活动")) {
				jumpActivity(new Intent(this, ActionActivity.class));
			} else if (name.equals("更多")) {
				jumpActivity(new Intent(this, MainPageSortActivity.class));
			}
		}
	}

	/**
	 * Uses the index stored in the dot's tag. A tag that is not an Integer is ignored. Both the
	 * dots and the pager move to that index.
	 */
	public void dotClick(View v) {
		if (v.getTag().getClass().equals(Integer.class)) {
			int position = (Integer) v.getTag();
			updateImageDot(position);
			m_viewPager.setCurrentItem(position);
		}
	}

	/**
	 * Runs on the executor thread. It advances the index with wraparound, so with 3 ads it goes
	 * 0→1→2→0, and leaves the view change to the handler. An empty ad list makes the modulo throw
	 * ArithmeticException, which the catch absorbs, so nothing moves.
	 */
	private class ViewPagerTask implements Runnable {
		@Override
		public void run() {
			synchronized (m_viewPager) {
				try {
					m_currentItem = (m_currentItem + 1) % m_listAd.size();
					handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Highlights the dot at position and resets every other dot. m_currentItem is updated only
	 * when dots exist.
	 */
	private void updateImageDot(int position) {
		if (!StringUtils.isEmpty(m_dots)) {
			for (int i = 0; i < m_dots.size(); i++) {
				if (i == position) {
					m_dots.get(i).setBackgroundResource(R.drawable.dot_focused);
				} else {
					m_dots.get(i).setBackgroundResource(R.drawable.dot_normal);
				}
			}
			m_currentItem = position;
		}
	}

	/**
	 * Resolves each tile's image name to a mipmap id on every getView. getIdentifier returns 0
	 * when no resource has that name. The adapter reads the list instance it was given, so later
	 * changes to m_factoryList need a new adapter.
	 */
	public class MyFactoryAdapter extends BaseAdapter {
		private List<GridItemTool> list;
		private Context context;
		private LayoutInflater layoutInflater;

		public MyFactoryAdapter(Context context, List<GridItemTool> list) {
			this.list = list;
			this.context = context;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and tags a row only when no recycled view is available. Otherwise it reuses
			// the held views.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_gridview_mine, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.img_mine);
				holder.name = (TextView) convertView.findViewById(R.id.text_mine);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position).getName());
			int drawableId = getResources().getIdentifier(list.get(position).getImage(), "mipmap", getPackageName());
			holder.imageView.setImageResource(drawableId);
			return convertView;
		}

		public class ViewHolder {
			private TextView name;
			private ImageView imageView;
		}
	}

	/**
	 * Same view-holder pattern as MyFactoryAdapter, but the images are already resource ids and
	 * rows use item_gridview_down.
	 */
	public class MyMineAdapter extends BaseAdapter {
		private List<GridItem> list;
		private Context context;
		private LayoutInflater layoutInflater;

		public MyMineAdapter(Context context, List<GridItem> list) {
			this.list = list;
			this.context = context;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_gridview_down, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.img_mine);
				holder.name = (TextView) convertView.findViewById(R.id.text_mine);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position).getName());
			holder.imageView.setImageResource(list.get(position).getImage());
			return convertView;
		}

		public class ViewHolder {
			private TextView name;
			private ImageView imageView;
		}
	}

	private class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {
		/** 在执行 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs the update check off the UI thread, and onPostExecute then shows the prompt on
			// it.
			return m_appUpdate.CheckUpdateImmediately();
		}

		/** 后执行的方法 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Only a true result shows the update UI, anchored to the window's decor view.
				m_appUpdate.ShowUpdate(getWindow().getDecorView(), MainPageActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds one ImageView per ad when constructed, with the image URL plus a fixed query suffix
	 * stored in its tag. The image itself is loaded when the page is instantiated.
	 */
	public class MyPageAdapter extends PagerAdapter {
		private Context context;
		private List<View> list;

		public MyPageAdapter(Context context) {
			this.context = context;

			list = new ArrayList<>();
			for (HomeAD homeAD : m_listAd) {
				ImageView view = new ImageView(context);
				try {

					String imgUrl = homeAD.m_strImage + "?" + "a=1111";
					view.setTag(imgUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				view.setScaleType(ScaleType.FIT_XY);
				list.add(view);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own view, which is exactly what instantiateItem returns.
			return view == object;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The same ImageView is reused for its position. destroyItem removes it from the
			// container before it can be added again.
			ImageView v = (ImageView) list.get(position);
			ImageLoaderUtil.displayImage(v, options, "" + v.getTag());
			container.addView(v);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ads without a target are not clickable.
					if (m_listAd.get(position).getStrTarget() == null || m_listAd.get(position).m_strTarget.equals(""))
						return;
					String type = m_listAd.get(position).m_strType.trim();

					// Type "1" builds a class name from packet and target, for example packet
					// "cn.evvomex.activity.homePage.action" with target "ActionDetailsActivity".
					// An unknown class is logged and the click is ignored.
					if (type.equals("1")) {// 1.APP跳转
						String className = m_listAd.get(position).getStrPacket() + "." + m_listAd.get(position).getStrTarget();
						Class<?> activity = null;
						try {
							activity = Class.forName(className);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						if (activity != null) {
							Intent intent = new Intent(MainPageActivity.this, activity);
							String extraName = m_listAd.get(position).getMapParamaters().idName;
							String extraValue = m_listAd.get(position).getMapParamaters().getMeetingid();
							// A numeric parameter is sent as a long extra, so "42" under
							// "actionid" becomes 42L. Any other value is sent as a string.
							if (CMTool.isInteger(extraValue)) {
								intent.putExtra(extraName, Long.parseLong(m_listAd.get(position).getMapParamaters().getMeetingid()));
							} else {
								intent.putExtra(extraName, m_listAd.get(position).getMapParamaters().getMeetingid());
							}
							jumpActivity(intent);
						}

					} else if (type.equals("0")) {// 跳转html5网页
						// Type "0" opens the target as a web page titled "详情" (details). Other
						// types do nothing.
						Intent intent = new Intent(MainPageActivity.this, MainWebActivity.class);
						intent.putExtra("weburl", m_listAd.get(position).m_strTarget);
						intent.putExtra("title", "详情");
						jumpActivity(intent);
					}

				}
			});
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));
		}
	}

	@Override
	public void jumpActivity(Intent intent) {
		startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 申请金币
	 */
	private void ApplyGold() {

		if (category == 0) {// 未登录
			ShowGoAuthDialog(AuthenticationActivity.class);

		} else if (category == 1) {// 个人用户
			if (authStatus != 1) {
				// 只对 被拒绝 和认证失败
				if (checkStatus == 2) {// 重新修改
					ShowAuthRejectedDialog(WritePersonAuthInfoActivity.class);
				} else if (checkStatus == 0) {// 进行中
					if (step == 3) {// 身份验证
						ShowGoAuthDialog(IdentityPersonCheckActivity.class);
					} else if (step == 4) {// 待审核
						ShowGoAuthDialog(AuthPersonCheckingActivity.class);
					}
				}

			} else {
				Intent intent = new Intent(this, GoldTypeActivity.class);
				jumpActivity(intent);

			}

		} else if (category == 2) {// 投资机构
			ShowAuthRequiredDialog();

		} else if (category == 3) {// 创投机构
			ShowAuthRequiredDialog();

		} else if (category == 4) {
			if (authStatus != 1) {
				// 只对 被拒绝 和认证失败
				if (checkStatus == 2) {// 重新修改
					ShowAuthRejectedDialog(WriteCompanyAuthInfoActivity.class);
				} else if (checkStatus == 0) {// 进行中
					if (step == 3) {// 上传营业执照
						ShowGoAuthDialog(UploadAuthenticationInfoActivity.class);
					} else if (step == 4) {    // 待审核
						ShowGoAuthDialog(AuthCompanyCheckingActivity.class);
					} else if (step == 6) {  // 身份验证
						ShowGoAuthDialog(IdentityCompanyCheckActivity.class);
					}
				}

			} else {
				Intent intent = new Intent(this, GoldTypeActivity.class);
				jumpActivity(intent);
			}
		}
	}

	// 点击自己要弹出的对话框对象
	private void ShowGoAuthDialog(final Class<?> target) {
		// The positive button opens the given screen, and the negative button just dismisses the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("提示：");
		builder.setMessage("企业认证或个人认证用户，才可以申请创业金币！");
		builder.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MainPageActivity.this, target);
				jumpActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	private void ShowAuthRequiredDialog() {
		// Shows the same message as ShowGoAuthDialog, but with only a confirm button and no
		// navigation.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("提示：");
		builder.setMessage("企业认证或个人认证用户，才可以申请创业金币！");
		builder.setPositiveButton("确定", null);
		builder.create();
		builder.show();
	}

	private void ShowAuthRejectedDialog(final Class<?> target) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("提示：");
		builder.setMessage("企业认证或个人认证用户，才可以申请创业金币，您的认证被拒绝！");
		// Reopens the given form with isauth set to true so it can be edited again.
		builder.setPositiveButton("重新修改", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MainPageActivity.this, target);
				intent.putExtra("isauth", true);
				jumpActivity(intent);
			}
		});
		builder.setNegativeButton("联系客服", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Opens the contact screen with the fixed code that CMTool.jumpContact expects.
				CMTool.jumpContact(MainPageActivity.this, 105);
			}

		});
		builder.create();
		builder.show();
	}

	/**
	 * 适配器
	 */
	class GalleryAdapter extends FragmentPagerAdapter {

		public GalleryAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Creates one ItemFragment per project from its image and id. It reads m_listProject
			// on each call, so it always sees the latest list.
			return ItemFragment.create(m_listProject.get(position).m_szProjectImage, m_listProject.get(position).m_szId);
		}

		@Override
		public int getCount() {
			return m_listProject.size();
		}

		/**
		 * Returns the same value as getCount.
		 */
		public int getRealCount() {
			return m_listProject.size();
		}

	}
}
