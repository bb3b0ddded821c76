/*
 * Shows the sign-in records of one training for a chosen day, with an optional one-hour filter on
 * either entry or leave sign-ins, as a paged pull-to-refresh list plus three counters.
 * initVariables reads the title and training id from the intent and sets the query window to today
 * 00:00–23:59. initViews wires the date picker, the two hour popups and the list gestures. Every
 * filter change ends in setRefresh, which resets paging and calls FetchRecord. The reply is split
 * into list rows and one count entry that InitCount renders. The filter fields m_flag, m_strTime
 * and m_nlStartDate/m_nlEndDate, together with the paging fields m_nStartRow and m_bIsRefresh, are
 * shared by all of these callbacks.
 */
package cn.evvomex.activity.homePage.training;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.adapter.MyTrainPostSignRecordAdapter;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.interfaces.ITrainingResource;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.TrainingTicketEntity;
import cn.evvomex.popupwindow.PopupWindowTrainTime;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.Cmd;
import cn.evvomex.vendor.timeutils.ScreenInfo;
import cn.evvomex.vendor.timeutils.WheelMain;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;
import cn.evvomex.viewModel.UtilModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class MyTrainingPostSignRecord extends BaseActivity {

	private TextView m_textEnterTime, m_textLeaveTime,
			m_textEnterNumber, m_textLeaveNumber, m_textNoNumber, m_textName,m_textTime;
	private PullRefreshListView m_listView;
	private MyTrainPostSignRecordAdapter m_adapter;
	/**
	 * The adapter is built on this same list object, and the code only clears and appends to it
	 * before calling notifyDataSetChanged, so it must never be reassigned after initVariables.
	 */
	private List<TrainingTicketEntity> m_listRecord;
	private LinearLayout m_layoutEnter, m_layoutLeave, m_layoutTime,
			m_layoutSignIn, m_layoutSignOut, m_layoutNoSign;
	private MyApplication m_application;
	/**
	 * Starts as an empty entity so InitCount, which initViews calls before any reply arrives,
	 * shows the placeholder text instead of failing on null.
	 */
	private TrainingTicketEntity m_entityCount;

	/**
	 * Row offset sent to the server; setRefresh sets it to 0, and each successful reply advances
	 * it by the number of parsed entries, count entries included.
	 */
	private int m_nStartRow = 0;
	/**
	 * Page size; a reply with at least this many entries is taken as a sign that more pages may
	 * exist.
	 */
	private int m_nRowCount = 8;
	/**
	 * True means the next successful reply replaces the list, false means it appends; onLoad sets
	 * it false, setRefresh sets it true.
	 */
	private boolean m_bIsRefresh = false;
	/**
	 * Filter sent to the server: "1" after an entry-hour choice, "2" after a leave-hour choice,
	 * empty after choosing a date.
	 */
	private String m_flag = "";
	private String m_szEnterTime = "";
	private String m_szLeaveTime = "";
	private String m_szTitle = "";
	private String m_szTrainId="";
	
	/**
	 * Query window in seconds since the epoch, derived from m_strTime and the chosen hour, if any.
	 */
	private long m_nlStartDate, m_nlEndDate;
	/**
	 * The selected day as yyyy-MM-dd; hour filters are appended to it, so they always apply to the
	 * day last picked.
	 */
	private String m_strTime;
	private WheelMain m_wheelMain;
	/**
	 * Initial values for the date picker, taken from the current time.
	 */
	private int m_nYear, m_nMonth, m_nDay, m_nHour, m_nMinute;
	
	
	@Override
	public int getMainLayout() {
		return R.layout.layout_train_post_sign_record;
	}

	@Override
	protected void initVariables() {
		m_application = (MyApplication) getApplication();
		m_szTitle=getIntent().getStringExtra("title");
		m_szTrainId=getIntent().getStringExtra("trainid");
		m_entityCount = new TrainingTicketEntity();
		if (m_listRecord == null) {
			m_listRecord = new ArrayList<TrainingTicketEntity>();
		}
		m_adapter = new MyTrainPostSignRecordAdapter(this, m_listRecord,
				R.layout.item_post_sign_record);
		Calendar calendar = Calendar.getInstance();
		m_nYear = calendar.get(Calendar.YEAR);
		m_nMonth = calendar.get(Calendar.MONTH);
		m_nDay = calendar.get(Calendar.DATE);
		m_nHour = calendar.get(Calendar.HOUR);
		m_nMinute = calendar.get(Calendar.MINUTE);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		m_strTime = formatter.format(curDate);
		// Covers the whole current day, e.g. "2020-05-01 00:00" to "2020-05-01 23:59", matching
		// the pattern time2Date parses.
		m_nlStartDate=time2Date(m_strTime+" 00:00");
		m_nlEndDate=time2Date(m_strTime+" 23:59");
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setTitle("签到记录");
		m_textName=getViewById(R.id.text_name);
		m_layoutTime = getViewById(R.id.layout_time);
		m_layoutEnter = getViewById(R.id.layout_enter);
		m_layoutLeave = getViewById(R.id.layout_leave);
		m_textTime = getViewById(R.id.text_time);
		m_textEnterTime = getViewById(R.id.text_enter);
		m_textEnterNumber = getViewById(R.id.text_enter_number);
		m_textLeaveTime = getViewById(R.id.text_leave);
		m_textLeaveNumber = getViewById(R.id.text_leave_number);
		m_textNoNumber = getViewById(R.id.text_no_number);
		m_listView = getViewById(R.id.listView);
		m_layoutSignIn = getViewById(R.id.layout_signin);
		m_layoutSignOut = getViewById(R.id.layout_signout);
		m_layoutNoSign = getViewById(R.id.layout_nosign);

		m_textName.setText(m_szTitle);
		// Runs before any fetch, so all three counters start with the placeholder text.
		InitCount();
		m_listView.setAdapter(m_adapter);
		m_listView.setOnPullListener(new PullRefreshListView.OnPullListener() {
			@Override
			public void onRefresh() {
				setRefresh();
			}

			@Override
			public void onLoad() {
				// Paging keeps m_nStartRow where the last reply left it and appends the new rows.
				m_bIsRefresh = false;
				FetchRecord();
			}
		});
		m_layoutTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTime(m_textTime);
			}
		});
		
		m_layoutEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowTrainTime popupWindowEnter = new PopupWindowTrainTime(
						MyTrainingPostSignRecord.this, v, v.getWidth(), null,
						m_szEnterTime) {
					@Override
					public void SelectType(String szType,
							String szDepartment, String szPlace,
							String szProvince, String szCity,
							String szDistrinct) {
						// The chosen hour arrives in szPlace, e.g. "09:00"; only the text before
						// the first colon is used.
						m_szEnterTime = szPlace;
						m_textEnterTime.setText(m_szEnterTime);
						m_layoutSignIn.setVisibility(View.VISIBLE);
						m_layoutSignOut.setVisibility(View.GONE);
						m_layoutNoSign.setVisibility(View.GONE);
						// The 全部 choice clears the hour filter and widens the window back to the
						// whole selected day.
						if ("全部".equals(m_szEnterTime)) {
							m_szEnterTime = "";
							m_nlStartDate=time2Date(m_strTime+" 00:00");
							m_nlEndDate=time2Date(m_strTime+" 23:59");
						} else {
							String[] value = m_szEnterTime.trim().split(":");
							// For "09:00" on day m_strTime this yields HH 09:00 to 09:59, a
							// one-hour window.
							m_nlStartDate=time2Date(m_strTime+" "+value[0].trim()+":00");
							m_nlEndDate=time2Date(m_strTime+" "+value[0].trim()+":59");
						}
						// Entry and leave filters are exclusive: choosing an entry hour resets the
						// leave label and value.
						m_szLeaveTime = "";
						m_textLeaveTime.setText("离场签到");
						// The progress dialog shown next is dismissed by either FetchRecord
						// callback.
						m_flag = "1";
						CMTool.progressDialogShow(
								MyTrainingPostSignRecord.this,"请稍候...", false);
						setRefresh();
						super.SelectType(szType,szDepartment, szPlace, szProvince, szCity, szDistrinct);
					}
				};
				popupWindowEnter.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.transparent));
				popupWindowEnter
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {

							}
						});
				CMTool.showPopupdown(popupWindowEnter, m_layoutEnter);
			}
		});

		m_layoutLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindowTrainTime popupWindowLeave = new PopupWindowTrainTime(
						MyTrainingPostSignRecord.this, v, v.getWidth(), null,
						m_szLeaveTime) {
					@Override
					public void SelectType(String szType,
							String szDepartment, String szPlace,
							String szProvince, String szCity,
							String szDistrinct) {
						// Mirrors the entry popup, but only the sign-out layout is shown and the
						// entry filter is reset.
						m_szLeaveTime = szPlace;
						m_textLeaveTime.setText(m_szLeaveTime);
						m_layoutSignIn.setVisibility(View.GONE);
						m_layoutSignOut.setVisibility(View.VISIBLE);
						m_layoutNoSign.setVisibility(View.GONE);
						if ("全部".equals(m_szLeaveTime)) {
							m_szLeaveTime = "";
							m_nlStartDate=time2Date(m_strTime+" 00:00");
							m_nlEndDate=time2Date(m_strTime+" 23:59");
						} else {
							String[] value = m_szLeaveTime.trim().split(":");
							m_nlStartDate=time2Date(m_strTime+" "+value[0].trim()+":00");
							m_nlEndDate=time2Date(m_strTime+" "+value[0].trim()+":59");
						}
						m_szEnterTime = "";
						m_textEnterTime.setText("入场签到");
						// Flag "2" asks the server for leave sign-ins in the chosen hour window.
						m_flag = "2";
						CMTool.progressDialogShow(
								MyTrainingPostSignRecord.this,"请稍候...", false);
						setRefresh();
						super.SelectType(szType,szDepartment, szPlace, szProvince, szCity, szDistrinct);
					}
				};
				popupWindowLeave.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.transparent));
				popupWindowLeave
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {

							}
						});
				CMTool.showPopupdown(popupWindowLeave, m_layoutLeave);
			}
		});
	}

	@Override
	protected void loadData() {
		setRefresh();
	}
	
	/**
	 * Starts again from the first row and marks the reply as a replacement, so old rows from a
	 * previous filter are cleared.
	 */
	private void setRefresh() {
		m_nStartRow = 0;
		m_bIsRefresh = true;
		FetchRecord();
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm" in the device time zone and divides the milliseconds by 1000, e.g.
	 * a parse result of 1588291200000 ms returns 1588291200.
	 */
	private long time2Date(String time){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
		Date date = null;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		//单位：秒
		return date.getTime()/1000;
	}
	
	/**
	 * Opens a date wheel seeded with the current date; confirming replaces the day filter and
	 * clears both hour filters.
	 */
	private void getTime(final TextView timeView) {
		final View timepickerview = LayoutInflater.from(this).inflate(
				R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		m_wheelMain = new WheelMain(timepickerview, false);
		m_wheelMain.screenheight = screenInfo.getHeight();
		m_wheelMain.initDateTimePicker(m_nYear, m_nMonth, m_nDay, m_nHour,
				m_nMinute);
		new AlertDialog.Builder(this)
				.setTitle("选择时间")
				.setView(timepickerview)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CMTool.progressDialogShow(
								MyTrainingPostSignRecord.this, "请稍候...", false);
						// The picker text is also parsed below with " 00:00" appended, so it has
						// to be a yyyy-MM-dd date for time2Date to parse it.
						timeView.setText(m_wheelMain.getTime());
						m_layoutSignIn.setVisibility(View.VISIBLE);
						m_layoutSignOut.setVisibility(View.VISIBLE);
						m_layoutNoSign.setVisibility(View.VISIBLE);
						// An empty flag with all three layouts visible queries every record of the
						// whole chosen day.
						m_flag="";
						m_szEnterTime = "";
						m_textEnterTime.setText("入场签到");
						m_szLeaveTime = "";
						m_textLeaveTime.setText("离场签到");
						m_strTime = m_wheelMain.getTime().trim();
						m_nlStartDate=time2Date(m_wheelMain.getTime().trim()+" 00:00");
						m_nlEndDate=time2Date(m_wheelMain.getTime().trim()+" 23:59");
						setRefresh();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Sends the session id, training id, second-based window, flag, offset and page size. The
	 * reply list mixes record rows with a count entry, and m_szCmd tells them apart.
	 */
	private void FetchRecord() {
		ITrainingResource iTrainingResource = UtilHttpRequest
				.getITrainingResource();
		Call<Object> call = iTrainingResource.FetchPostSignRecord(
				MyApplication.m_szSessionId, m_szTrainId,
				m_nlStartDate, m_nlEndDate, m_flag,
				m_nStartRow, m_nRowCount);
		UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
			@Override
			public void onSuccess(ArrayList jsonArray) {
				CMTool.progressDialogDismiss();
				List<TrainingTicketEntity> list = TrainingTicketEntity
						.parse(jsonArray);
				// Clearing happens only when the reply arrives, so the old rows stay visible while
				// the request is running.
				if (m_bIsRefresh) {
					m_listRecord.clear();
				}
				for (int i = 0; i < list.size(); i++) {
					// Entries whose m_szCmd matches neither name are dropped, but they still count
					// toward m_nStartRow and the has-more check.
					if (list.get(i).m_szCmd
							.equals("FETCH_AH_PX_TRAINING_ASSIGN_LOG")) {
						m_listRecord.add(list.get(i));
					} else if (list.get(i).m_szCmd
							.equals("FETCH_AH_PX_TRAINING_ASSIGN_LOG_COUNT")) {
						m_entityCount = list.get(i);
						InitCount();
					}
				}
				// For example, a first page of 8 entries moves the offset from 0 to 8 for the next
				// onLoad.
				m_nStartRow += list.size();
				m_adapter.notifyDataSetChanged();
				onRefreshComplete();
				updateSuccessView();
				// A full page (8 or more entries) keeps load-more enabled; a short page ends the
				// paging.
				if (list.size() >= m_nRowCount)
					m_listView.setHasMoreData(true);
				else
					m_listView.setHasMoreData(false);
			}

			@Override
			public void onFailure(String string) {
				CMTool.progressDialogDismiss();
				// Both callbacks stop the spinner and end the pull gestures, so the list is never
				// left in a loading state.
				updateSuccessView();
				onRefreshComplete();
				// An empty-result reply ends the paging; during a refresh it also clears the list and
				// the counters so numbers from the previous filter are not left on screen; other failures keep them.
				if (string != null
						&& string.equals(String.valueOf(Cmd.HttpResultEmpty))) {
					m_listView.setHasMoreData(false);
					if (m_bIsRefresh) {
						m_listRecord.clear();
						m_entityCount = new TrainingTicketEntity();
						InitCount();
						m_adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Clears all three list states, because the same handler finishes both a pull-down refresh and
	 * a load-more.
	 */
	private void onRefreshComplete() {
		m_listView.setRefreshing(false);
		m_listView.onRefreshComplete();
		m_listView.onLoadComplete();
	}

	/**
	 * Writes the sign count and unsigned count from m_entityCount into the entry and leave
	 * counters, with the placeholder for missing or empty values.
	 */
	private void InitCount() {
		if (m_entityCount.m_szSignCount != null
				&& !m_entityCount.m_szSignCount.equals("")) {
			m_textEnterNumber.setText(m_entityCount.m_szSignCount);
		} else {
			m_textEnterNumber.setText("暂无");
		}

		if (m_entityCount.m_szUnSignCount != null
				&& !m_entityCount.m_szUnSignCount.equals("")) {
			m_textLeaveNumber.setText(m_entityCount.m_szUnSignCount);
		} else {
			m_textLeaveNumber.setText("暂无");
		}

		// The third counter is the total minus the sign count, e.g. total "30" and sign count "12"
		// display "18"; Long.valueOf needs both to be numeric strings.
		if (m_entityCount.m_szTocalCount != null
				&& !m_entityCount.m_szTocalCount.equals("")) {
			m_textNoNumber.setText(String.valueOf(Long
					.valueOf(m_entityCount.m_szTocalCount)
					- Long.valueOf(m_entityCount.m_szSignCount)));
		} else {
			m_textNoNumber.setText("暂无");
		}

	}
}
