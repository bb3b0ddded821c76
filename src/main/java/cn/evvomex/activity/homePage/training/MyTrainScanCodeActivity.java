/*
 * Scans a training QR code with the camera, checks it against the training passed in the Intent
 * extra "entity", and sends a sign-in or sign-out request. The surface callbacks and onResume both
 * lead to initCamera, which opens the camera and creates the capture handler; handleDecode
 * receives each scan result. handleDecode parses the code's query fields into m_trainId, m_time
 * and m_flag, and FetchSigninMeetingTicket posts them together with location and device data. On
 * success the sign record screen opens; each rejection or error shows a toast and restarts this
 * screen one second later through Refresh.
 */
package cn.evvomex.activity.homePage.training;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.interfaces.ITrainingResource;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.TrainingTicketEntity;
import cn.evvomex.utils.MyTrainScanCaptureActivityHandler;
import cn.evvomex.utils.decoding.InactivityTimer;
import cn.evvomex.view.camera.CameraManager;
import cn.evvomex.view.camera.ViewfinderView;
import cn.evvomex.viewModel.UtilModel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import retrofit2.Call;

/**
 * 我的培训
 * 扫一扫
 */

public class MyTrainScanCodeActivity extends BaseActivity implements SurfaceHolder.Callback{

    private boolean m_bCode = true;

    private MyApplication m_application;

    private ViewfinderView m_viewfinderView;

    private MyTrainScanCaptureActivityHandler m_handler;

    /**
     * True from surfaceCreated until surfaceDestroyed; it decides whether resumeScan can open the
     * camera at once or must wait for the surface callback.
     */
    private boolean m_hasSurface;
    /**
     * Passed to the capture handler when it is created; resumeScan resets both fields to null on
     * every resume.
     */
    private Vector<BarcodeFormat> m_decodeFormats;
    private String m_characterSet;
    private InactivityTimer m_inactivityTimer;
    private MediaPlayer m_mediaPlayer;
    /**
     * Cleared in resumeScan when the ringer is not in normal mode; it also gates whether the
     * MediaPlayer is built at all.
     */
    private boolean m_playBeep;
    /**
     * Volume for both the left and right channels, on the player's 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private boolean m_vibrate;
    private static final long VIBRATE_DURATION = 200L;
    /**
     * The current time as GMT+08 text and as the same moment in epoch seconds. Both are fixed once
     * when the screen opens, not at each scan.
     */
    private String m_strCurrentTime;
    private long m_nlDate;
    private SurfaceView m_surfaceView;
    private SurfaceHolder m_surfaceHolder;
    /**
     * Training taken from the Intent. Its id is matched against the scanned trainId, and it is
     * handed on to the record screen and to Refresh.
     */
    private TrainingTicketEntity m_entity;
    /**
     * Filled from the scanned code's query. m_flag selects the sign-in ("1") or sign-out ("2")
     * messages and is sent to the server.
     */
    private String m_trainId;
    private String m_time;
    private String m_flag;
    @Override
    public int getMainLayout() {
        return R.layout.activity_my_scan_code;
    }

    @Override
    protected void initVariables() {
        // Current time is formatted in GMT+08 and parsed back by time2Date in GMT+08 as well, so
        // m_nlDate is true epoch seconds whatever the device zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        m_strCurrentTime = formatter.format(new Date());
        m_nlDate = time2Date(m_strCurrentTime);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("扫一扫");
        // CameraManager must be initialised here before initCamera calls CameraManager.get().
        CameraManager.init(getApplication());
        m_viewfinderView = (ViewfinderView)findViewById(R.id.viewfinder_view);
        m_surfaceView = (SurfaceView)findViewById(R.id.preview_view);
        m_surfaceHolder = m_surfaceView.getHolder();
        // Starts false, so the first onResume registers the surface callback instead of opening
        // the camera.
        m_hasSurface = false;
        m_inactivityTimer = new InactivityTimer(this);
        m_application = (MyApplication) getApplication();
        m_entity = getIntent().getParcelableExtra("entity");
    }

    @Override
    protected void loadData(){
        updateSuccessView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        resumeScan();
    }

    private void resumeScan() {
        // With a live surface the camera opens now; otherwise surfaceCreated opens it once the
        // surface appears.
        if (m_hasSurface) {
            initCamera(m_surfaceHolder);
        } else {
            m_surfaceHolder.addCallback(this);
            m_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        m_decodeFormats = null;
        m_characterSet = null;
        // The beep is on only in normal ringer mode; silent and vibrate modes turn it off, while
        // vibration stays on.
        m_playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            m_playBeep = false;
        }
        initBeepSound();
        m_vibrate = true;
    }

    private void initBeepSound() {
        // The player is built once per activity and reused on later resumes; onDestroy releases
        // it.
        if (m_playBeep && m_mediaPlayer == null) {
            // The beep is played on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            m_mediaPlayer = new MediaPlayer();
            m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m_mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                m_mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed as soon as the player has taken its data source.
                file.close();
                m_mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                m_mediaPlayer.prepare();
            } catch (IOException e) {
                // A failed load leaves the player null, so playBeepSoundAndVibrate skips the sound
                // but still vibrates.
                m_mediaPlayer = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The capture handler is stopped and dropped before the camera driver closes, so the next
        // resume builds a new one in initCamera.
        if (m_handler != null) {
            m_handler.quitSynchronously();
            m_handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // The timer and the player are released only here, not in onPause, so they survive a pause
        // and resume.
        m_inactivityTimer.shutdown();
        if (m_mediaPlayer != null) {
            m_mediaPlayer.release();
        }
        super.onDestroy();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Open failures are told to the user and return, leaving m_handler null, so no decoding
            // runs and no result ever arrives.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            toast("无法打开相机");
            return;
        } catch (RuntimeException e) {
            toast("无法打开相机");
            return;
        }
        // A handler is created only when none exists, so repeated camera opens keep a single one.
        if (m_handler == null) {
            m_handler = new MyTrainScanCaptureActivityHandler(MyTrainScanCodeActivity.this, m_decodeFormats, m_characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a second creation callback from opening the camera again while the flag
        // is still set.
        if (!m_hasSurface) {
            m_hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next resumeScan wait for a new surface.
        m_hasSurface = false;
    }

    public ViewfinderView getM_viewfinderView() {
        return m_viewfinderView;
    }

    /**
     * Returns null until the camera opens, and again after onPause.
     */
    public Handler getM_handler() {
        return m_handler;
    }

    public void drawViewfinder() {
        m_viewfinderView.drawViewfinder();
    }

    /**
     * Handler scan result
     *
     * @param result
     * @param barcode
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // Feedback runs before any check, so every decoded code beeps and vibrates, including
        // codes that are then rejected.
        m_inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        String message = result.getText();
        // Null or empty text stops here, with no toast and no restart.
        if (null != message && !message.equals("")) {
            try {
                // Only codes that contain a fixed URL prefix are accepted. The prefix is removed
                // and the rest is read as key=value pairs joined by '&'. For example,
                // "trainId=12&time=1700000000&flag=1" gives m_trainId "12", m_time "1700000000"
                // and m_flag "1". Unknown keys are skipped, and a repeated key keeps its last
                // value.
                if(message.contains("http://xz.example/site_app/edm.aspx?id=69&")){
                    String m = message.replace("http://xz.example/site_app/edm.aspx?id=69&","");
                    String[] s = m.split("&");
                    for(int i = 0;i<s.length;i++){
                        String[] s1 = s[i].trim().split("=");
                        if(s1[0].trim().equals("trainId")){
                            m_trainId = s1[1].trim();
                        }else if(s1[0].trim().equals("time")){
                            m_time = s1[1].trim();
                        }else if(s1[0].trim().equals("flag")){
                            m_flag = s1[1].trim();
                        }
                    }
                    //判断扫描的二维码上id是否与该培训id匹配
                    if(!m_trainId.equals(m_entity.m_szTrainingId.trim())){
                        toast("培训与二维码不匹配");
                        // The toast stays visible for one second before Refresh replaces the
                        // screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Refresh();
                            }
                        }, 1000);
                    //判断当前系统时间是否超过扫描的二维码上的失效时间，超过就认为二维码失效
                    }else if(Long.valueOf(m_time) < m_nlDate){
                        toast("二维码已失效");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Refresh();
                            }
                        }, 1000);
                    }else{
                        FetchSigninMeetingTicket();
                    }
                }else{
                    // Codes without the prefix get the same mismatch message as a wrong training
                    // id.
                    toast("培训与二维码不匹配");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Refresh();
                        }
                    }, 1000);

                }

            } catch (Exception e) {
                // Any exception thrown while parsing or checking shows a read error and restarts
                // the scan one second later.
                toast("读取异常！");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Refresh();
                    }
                }, 1000);
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (m_playBeep && m_mediaPlayer != null) {
            m_mediaPlayer.start();
        }
        if (m_vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Rewinds after each play so that the next start plays the beep from its beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    //培训签到/签退
    private void FetchSigninMeetingTicket() {
        // The area is the four location parts joined with no separator; it and the coordinates
        // come from the location stored on the application object.
        String area = m_application.m_szLocationProvince + m_application.m_szLocationCity + m_application.m_szLocationDistrict + m_application.m_szLocationStreet;
        String localMacAddress = getLocalMacAddress();
        String deviceName = Build.MODEL;
        ITrainingResource resource = UtilHttpRequest.getITrainingResource();
        // Session id, base id and training id come from stored state, not from the scan; only
        // m_flag is taken from the code.
        final Call<Object> call = resource.JoinSign(m_application.m_szSessionId,m_entity.m_szBaseId,m_entity.m_szTrainingId,area,m_application.m_ulatitude,m_application.m_ulongitude,localMacAddress,deviceName,m_flag);
        UtilModel.FetchMap(MyTrainScanCodeActivity.this, call, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map) {
                // The value of ret decides the outcome. "ok" and "existed" both open the sign
                // record screen with the same entity and close this one. "unmatch", "unsign" and
                // any other value show a toast and restart the scan.
                if(map.get("ret").equals("ok")){
                    if(m_flag.equals("1")){
                        toast("签到成功");
                    }else if(m_flag.equals("2")){
                        toast("签退成功");
                    }

                    Intent intent = new Intent(MyTrainScanCodeActivity.this,MyTrainingJoinSignRecord.class);
                    intent.putExtra("entity",m_entity);
                    startActivity(intent);
                    finish();
                    // The transition is set right after finish, so the record screen slides in
                    // from the right.
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }else if(map.get("ret").equals("existed")){
                    if(m_flag.equals("1")){
                        toast("已签到");
                    }else if(m_flag.equals("2")){
                        toast("已签退");
                    }

                    Intent intent = new Intent(MyTrainScanCodeActivity.this,MyTrainingJoinSignRecord.class);
                    intent.putExtra("entity",m_entity);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }else if(map.get("ret").equals("unmatch")){
                    toast("请保持与入场签到设备一致");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Refresh();
                        }
                    }, 1000);
                }else if(map.get("ret").equals("unsign")){
                    toast("请联系工作人员先进行入场签到");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Refresh();
                        }
                    }, 1000);
                }else {
                    // A flag other than "1" or "2" shows no failure text but still restarts.
                    if(m_flag.equals("1")){
                        toast("签到失败");
                    }else if(m_flag.equals("2")){
                        toast("签退失败");
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Refresh();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(String errorResult) {
                // A failed request is shown like a refused ret and also restarts after one second.
                if(m_flag.equals("1")){
                    toast("签到失败");
                }else if(m_flag.equals("2")){
                    toast("签退失败");
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Refresh();
                    }
                }, 1000);
            }
        });
    }

    /**
     * 关闭当前页面并重新打开扫描页面
     */
    private void Refresh() {
        // Refresh finishes this instance and starts a new one with the same entity, resetting the
        // camera, parsed fields and the current time.
        // A screen the user has already left stays closed.
        if (isFinishing()) {
            return;
        }
        this.finish();
        Intent intent = new Intent(this, MyTrainScanCodeActivity.class);
        intent.putExtra("entity",m_entity);
        startActivity(intent);
    }

    //获取mac地址
    public String getLocalMacAddress() {
        // Reads the MAC address from the current Wi-Fi connection info; the value is sent
        // unchanged with the sign request.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    //时间转换成long类型
    private long time2Date(String str) {
        // Parses with the same pattern and zone used in initVariables, then divides milliseconds
        // by 1000, so 1700000000123 ms gives 1700000000 seconds.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdr.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        Date date = null;
        try {
            date = sdr.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long nlDate = date.getTime() / 1000;
        return nlDate;
    }
}
