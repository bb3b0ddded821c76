/*
 * Robolectric tests cover signing in and out of a training by scanning its QR code with the
 * camera. scan opens the screen for ticket 5001, fires the preview surface callbacks so the camera
 * starts, feeds one synthetic frame that encodes the text, waits for the first toast, then pauses
 * the screen. code builds the scanned text from LINK with the training id, an expiry in epoch
 * seconds and a flag, where 1 signs in and 2 signs out in these tests. setUp fixes the static
 * location fields, and tearDown clears them and restores the time zone, because both outlive a
 * single test.
 */
package cn.evvomex.activity.homePage.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.model.TrainingTicketEntity;
import cn.evvomex.view.camera.CameraManager;

@RunWith(RobolectricTestRunner.class)
public class MyTrainScanCodeActivityTest {

    /**
     * Codes for this training are built on this base. Text that does not match, such as
     * other.example, gets the same refusal as a code for another training.
     */
    private static final String LINK = "http://xz.example/site_app/edm.aspx?id=69&";
    /**
     * JUnit creates a new instance for each test, so this captures the zone in force before the
     * test, and tearDown puts it back.
     */
    private final TimeZone m_zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.login("zhangsan", "123456");
        MyApplication.m_szLocationProvince = "安徽省";
        MyApplication.m_szLocationCity = "合肥市";
        MyApplication.m_szLocationDistrict = "蜀山区";
        MyApplication.m_szLocationStreet = "长江西路";
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(m_zone);
        MyApplication.m_szLocationProvince = MyApplication.m_szLocationCity = "";
        MyApplication.m_szLocationDistrict = MyApplication.m_szLocationStreet = "";
    }

    static TrainingTicketEntity ticket(String baseId) {
        TrainingTicketEntity entity = new TrainingTicketEntity();
        entity.m_szBaseId = baseId;
        // The training id that a code's trainId must equal. A code carrying 302 is refused.
        entity.m_szTrainingId = "301";
        entity.m_szTitle = "创业基础培训（第三期）";
        return entity;
    }

    /** A preview frame (NV21, 640x480) with the text as a QR code in it. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame holds 640 × 480 = 307200 luma bytes followed by half that again in chroma,
        // 460800 bytes in all. Chroma 128 is neutral, and luma 255 makes the background white.
        byte[] data = new byte[640 * 480 * 3 / 2];
        Arrays.fill(data, (byte) 128);
        Arrays.fill(data, 0, 640 * 480, (byte) 255);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (code.get(x, y)) {
                    // The 400 × 400 code sits at x offset (640 − 400) / 2 = 120 and y offset (480
                    // − 400) / 2 = 40, centred, with its dark modules set to luma 0.
                    data[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        return data;
    }

    /** Opens the scan screen for the ticket, lets the camera show a code, and returns the screen. */
    private static MyTrainScanCodeActivity scan(String code) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTrainScanCodeActivity.class)
                .putExtra("entity", ticket("5001"));
        ActivityController<MyTrainScanCodeActivity> controller = Robolectric.buildActivity(MyTrainScanCodeActivity.class, intent).setup();
        MyTrainScanCodeActivity activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // Each callback registered on the fake holder is called by hand. The assert after it
        // expects the camera to be previewing as a result.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The Camera comes from CameraManager's private m_camera field through reflection.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "m_camera");
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame(code));
        // Any toast ends the wait, so callers reset the toasts before each scan.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        controller.pause();
        return activity;
    }

    private static String code(String trainId, long expiry, String flag) {
        // The expiry is in epoch seconds, a count that does not depend on the time zone.
        return LINK + "trainId=" + trainId + "&time=" + expiry + "&flag=" + flag;
    }

    @Test
    public void theTrainingsCodeSignsInAndOutThenShowsTheRecord() throws Exception {
        // a device outside GMT+8: a code valid for ten more minutes is still valid
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Ten minutes ahead in epoch seconds. The New York zone checks that the screen's expiry
        // test is not thrown off by the device's offset.
        long expiry = System.currentTimeMillis() / 1000 + 600;
        MyTrainScanCodeActivity activity = scan(code("301", expiry, "1"));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyTrainingJoinSignRecord.class.getName(), next.getComponent().getClassName());
        // The record screen gets the same ticket, identified by base id 5001.
        assertEquals("5001", next.<TrainingTicketEntity>getParcelableExtra("entity").m_szBaseId);
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        scan(code("301", expiry, "1"));
        // A second sign-in with the same code is answered with "已签到" instead of being recorded
        // again.
        assertEquals("已签到", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        scan(code("301", expiry, "2"));
        assertEquals("签退成功", ShadowToast.getTextOfLatestToast());

        // the record screen the scan opened shows both, with the place
        MyTrainingJoinSignRecord record = Robolectric.buildActivity(MyTrainingJoinSignRecord.class, next).setup().get();
        TextView enter = record.findViewById(R.id.text_enter_location);
        // The enter location first shows the placeholder "暂无" until the record has loaded.
        Host.waitFor(() -> !"暂无".contentEquals(enter.getText()));
        // The place is the province, city, district and street set in setUp, joined without
        // separators.
        assertEquals("安徽省合肥市蜀山区长江西路", enter.getText().toString());
        assertEquals("安徽省合肥市蜀山区长江西路", ((TextView) record.findViewById(R.id.text_leave_location)).getText().toString());
    }

    @Test
    public void anotherTrainingsOrAnExpiredCodeIsRefusedAndScanningStartsAgain() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        MyTrainScanCodeActivity activity = scan(code("302", now + 600, "1"));
        assertEquals("培训与二维码不匹配", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by one second runs the delayed restart: the screen finishes
        // and starts a new scan screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(MyTrainScanCodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ShadowToast.reset();
        // An expiry sixty seconds in the past is refused as "二维码已失效".
        scan(code("301", now - 60, "1"));
        assertEquals("二维码已失效", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        scan("http://other.example/x");
        assertEquals("培训与二维码不匹配", ShadowToast.getTextOfLatestToast());

        // a sign-out before any sign-in is refused by the server
        ShadowToast.reset();
        scan(code("301", now + 600, "2"));
        assertEquals("请联系工作人员先进行入场签到", ShadowToast.getTextOfLatestToast());
    }
}
