/*
 * Activity that shows one training's sign-in and exit record for a chosen day. initVariables takes
 * the training from the intent and sets the query time to 11:59 today, in seconds. loadData first
 * draws placeholders from a blank record and then requests the real one. Picking a date in the
 * dialog resets the query time and requests again. Both request outcomes store a record in
 * m_entityTrainingTicket and redraw it through InitRecord.
 */
package cn.evvomex.activity.homePage.training;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.interfaces.ITrainingResource;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.TrainingTicketEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.vendor.timeutils.ScreenInfo;
import cn.evvomex.vendor.timeutils.WheelMain;
import cn.evvomex.viewModel.UtilModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class MyTrainingJoinSignRecord extends BaseActivity {

    private MyApplication m_application;
    // 全局变量
    private TrainingTicketEntity m_entityTrainingTicket;
    /**
     * Training passed in through the "entity" extra; its title is displayed and its m_szBaseId is
     * sent with every request, so it must be present before loadData runs.
     */
    private TrainingTicketEntity m_entity;

    private TextView m_textName;
    private LinearLayout m_layoutTime;
    private TextView m_textTime;
    private LinearLayout m_layoutEmpty;
    private LinearLayout m_layoutEnter;
    private TextView m_textEnterTime;
    private TextView m_textEnterLocation;
    private LinearLayout m_layoutLeave;
    private TextView m_textLeaveTime;
    private TextView m_textLeaveLocation;
    /**
     * Query time in whole seconds, always built as 11:59 of the selected day by time2Date.
     */
    private long m_nlDate;

    private WheelMain m_wheelMain;
    /**
     * Starting values for the picker wheels, read from the clock once here and not updated after a
     * pick.
     */
    private int m_nYear;
    private int m_nMonth;
    private int m_nDay;
    private int m_nHour;
    private int m_nMinute;
    /**
     * Today in yyyy-MM-dd form; it is the first text of m_textTime and the day part of the first
     * m_nlDate.
     */
    private String m_strCurrentTime;
    @Override
    public int getMainLayout() {
        return R.layout.layout_train_jion_sign_record;
    }

    @Override
    protected void initVariables() {

        m_application = (MyApplication) getApplication();
        m_entityTrainingTicket = new TrainingTicketEntity();
        m_entity = getIntent().getParcelableExtra("entity");

        //通过Calendar获取系统时间
        Calendar calendar = Calendar.getInstance();
        m_nYear = calendar.get(Calendar.YEAR);           //获取年月日时分秒
        m_nMonth = calendar.get(Calendar.MONTH);   //获取到的月份是从0开始计数
        m_nDay = calendar.get(Calendar.DAY_OF_MONTH);
        m_nHour = calendar.get(Calendar.HOUR);
        m_nMinute = calendar.get(Calendar.MINUTE);
        //日期格式化
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        m_strCurrentTime = formatter.format(curDate);
        // Appending " 11:59" makes the string match the "yyyy-MM-dd HH:mm" pattern that time2Date
        // parses.
        m_nlDate = time2Date(m_strCurrentTime + " 11:59");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("签到记录");
        m_textName = getViewById(R.id.text_name);
        m_layoutTime = getViewById(R.id.layout_time);
        m_textTime = getViewById(R.id.text_time);
        m_textEnterTime = getViewById(R.id.text_enter_time);
        m_textEnterLocation = getViewById(R.id.text_enter_location);
        m_textLeaveTime = getViewById(R.id.text_leave_time);
        m_textLeaveLocation = getViewById(R.id.text_leave_location);
        m_layoutEmpty = getViewById(R.id.layout_empty);
        m_layoutEnter = getViewById(R.id.layout_enter);
        m_layoutLeave = getViewById(R.id.layout_leave);
        m_textTime.setText(m_strCurrentTime);
        // Tapping the date row opens the picker, which writes its result back into m_textTime.
        m_layoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTime(m_textTime);
            }
        });
    }

    @Override
    protected void loadData() {
        // InitRecord runs first on the blank entity from initVariables, so the enter and leave
        // sections start hidden and the empty layout shows until the request answers.
        InitRecord();
        FetchRecord();
    }

    /**
     * Parses in the device's default time zone, then uses integer division to turn milliseconds
     * into seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000.
     */
    private long time2Date(String time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime()/1000;
    }

    /**
     * Builds a fresh WheelMain inside the inflated picker layout, sized to the screen height and
     * preset to the fields from initVariables, and shows it in a dialog.
     */
    private void getTime(final TextView timeView) {
        View timepickerview = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(this);
        m_wheelMain = new WheelMain(timepickerview,false);
        m_wheelMain.screenheight = screenInfo.getHeight();
        m_wheelMain.initDateTimePicker(m_nYear, m_nMonth, m_nDay, m_nHour, m_nMinute);
        new AlertDialog.Builder(this)
                .setTitle("选择时间")
                .setView(timepickerview)
                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog opened here is closed in either callback of
                        // FetchRecord.
                        CMTool.progressDialogShow(
                                MyTrainingJoinSignRecord.this, "请稍候...", false);
                        timeView.setText(m_wheelMain.getTime());
                        // The picker text is expected in yyyy-MM-dd form so that, with " 11:59"
                        // appended, it parses like the initial date.
                        m_nlDate = time2Date(m_wheelMain.getTime().toString() + " 11:59");
                        FetchRecord();
                    }
                })
                .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 请求数据
     */
    private void FetchRecord(){
        ITrainingResource iTrainingResource = UtilHttpRequest.getITrainingResource();
        // Sends the session id, the training's base id and the query time.
        Call<Object> call = iTrainingResource.FetchJoinSignRecord(m_application.m_szSessionId, m_entity.m_szBaseId, m_nlDate);
        UtilModel.FetchList(this, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList jsonArray) {
                CMTool.progressDialogDismiss();
                List<TrainingTicketEntity> list = TrainingTicketEntity.parse(jsonArray);
                // Only the first parsed entry is shown.
                m_entityTrainingTicket = list.get(0);
                InitRecord();
                updateSuccessView();
            }

            @Override
            public void onFailure(String str) {
                CMTool.progressDialogDismiss();
                // Replacing the record with a blank one on failure keeps the previous day's times
                // and places off the screen.
                m_entityTrainingTicket = new TrainingTicketEntity();
                InitRecord();
                updateSuccessView();
            }
        });
    }

    /**
     * 初始化View
     */
    private void InitRecord(){
        m_textName.setText(m_entity.m_szTitle);
        // A time of zero or below counts as missing and is shown as the placeholder 暂无.
        if (m_entityTrainingTicket.m_ulChecktinTime<=0){
            m_textEnterTime.setText("暂无");
        }else {
            m_textEnterTime.setText(CMTool.getAllTime(m_entityTrainingTicket.m_ulChecktinTime));
        }

        // A null or empty address is also shown as the placeholder.
        if (m_entityTrainingTicket.m_szCheckinAddress==null||m_entityTrainingTicket.m_szCheckinAddress.equals("")){
            m_textEnterLocation.setText("暂无");
        }else {
            m_textEnterLocation.setText(m_entityTrainingTicket.m_szCheckinAddress);
        }

        if (m_entityTrainingTicket.m_ulExitTime<=0){
            m_textLeaveTime.setText("暂无");
        }else {
            m_textLeaveTime.setText(CMTool.getAllTime(m_entityTrainingTicket.m_ulExitTime));
        }

        if (m_entityTrainingTicket.m_szExitAddress==null||m_entityTrainingTicket.m_szExitAddress.equals("")){
            m_textLeaveLocation.setText("暂无");
        }else {
            m_textLeaveLocation.setText(m_entityTrainingTicket.m_szExitAddress);
        }
        // Visibility is decided by comparing the displayed text with the placeholder, so the
        // placeholder string must stay identical across all these checks.
        if (m_textEnterTime.getText().equals("暂无")&&m_textEnterLocation.getText().equals("暂无")){
            m_layoutEnter.setVisibility(View.GONE);
        }else {
            m_layoutEnter.setVisibility(View.VISIBLE);
        }

        // The leave section is hidden only when both its time and its place are placeholders.
        if (m_textLeaveTime.getText().equals("暂无")&&m_textLeaveLocation.getText().equals("暂无")){
            m_layoutLeave.setVisibility(View.GONE);
        }else {
            m_layoutLeave.setVisibility(View.VISIBLE);
        }

        // The empty layout shows only when all four values are placeholders, which makes it the
        // opposite of either section being visible.
        if (m_textEnterTime.getText().equals("暂无")&&m_textEnterLocation.getText().equals("暂无")&&m_textLeaveTime.getText().equals("暂无")&&m_textLeaveLocation.getText().equals("暂无")){
            m_layoutEmpty.setVisibility(View.VISIBLE);
        }else {
            m_layoutEmpty.setVisibility(View.GONE);
        }
    }

}
