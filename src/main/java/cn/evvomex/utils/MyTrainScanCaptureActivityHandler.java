/*
 * Runs a barcode scan loop on two threads. This handler runs on the main looper and asks the
 * camera for one preview frame at a time. The camera delivers each frame to a decode handler on a
 * dedicated background thread, which runs zxing on it and posts success or failure back here. A
 * failure just requests the next frame, so only one frame is in flight at a time; a success hands
 * the result to the activity and stops the loop. Construction starts the preview and the first
 * request, and quitSynchronously stops the camera and the decode thread.
 */
package cn.evvomex.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import cn.evvomex.activity.homePage.training.MyTrainScanCodeActivity;
import cn.evvomex.view.camera.CameraManager;

/**
 * 培训扫码界面的消息处理: 开始预览, 在解码线程里用 zxing 解每一帧预览, 解出后在主线程调用 handleDecode
 */
public final class MyTrainScanCaptureActivityHandler extends Handler {

    /**
     * DECODE goes from the camera to the decode thread's handler; the other two codes go from that
     * thread back to this main-thread handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final MyTrainScanCodeActivity m_activity;
    private final HandlerThread m_decodeThread;
    private final Handler m_decodeHandler;
    /**
     * Used only on the decode thread; decodeWithState keeps state between calls, so decode resets
     * it after every frame.
     */
    private final MultiFormatReader m_reader = new MultiFormatReader();

    public MyTrainScanCaptureActivityHandler(MyTrainScanCodeActivity activity, Vector<BarcodeFormat> decodeFormats,
                                             String characterSet) {
        // Binding to the main looper makes handleMessage, and through it the activity callbacks,
        // run on the UI thread whichever thread builds this handler.
        super(Looper.getMainLooper());
        m_activity = activity;
        // 没有指定格式时解二维码
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        // POSSIBLE_FORMATS limits the reader to the given formats; the character set hint is added
        // only when one is given, otherwise zxing picks its own.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        m_reader.setHints(hints);

        m_decodeThread = new HandlerThread("decode");
        m_decodeThread.start();
        // For a DECODE message, obj carries the raw preview bytes and arg1 and arg2 carry the
        // frame width and height, as passed to decode.
        m_decodeHandler = new Handler(m_decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // The preview must be running before restartPreviewAndDecode asks for the first frame.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /** 解码线程: 解出后把结果发回主线程, 否则要下一帧 */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The crop is the whole frame (left 0, top 0, full width and height) and is not
            // mirrored; the first width*height bytes of the planar YUV data are read as luminance.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = m_reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 这一帧里没有码
        } finally {
            // Resetting in finally means a failed frame leaves no reader state behind for the next
            // one.
            m_reader.reset();
        }
        if (result != null) {
            // obtainMessage targets this handler, so the result crosses from the decode thread
            // back to the main thread.
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE_SUCCEEDED) {
            // 解出一次后不再解码: 界面跳转或重新打开自己
            m_activity.handleDecode((Result) message.obj, null);
        } else if (message.what == DECODE_FAILED) {
            // Only failure asks for another frame; after a success nothing requests one, so
            // decoding stops.
            CameraManager.get().requestPreviewFrame(m_decodeHandler, DECODE);
        }
    }

    private void restartPreviewAndDecode() {
        CameraManager.get().requestPreviewFrame(m_decodeHandler, DECODE);
        m_activity.drawViewfinder();
    }

    /** 停止预览和解码线程, 等解码线程结束 */
    public void quitSynchronously() {
        CameraManager.get().stopPreview();
        // quit stops the decode looper. join waits at most 500 ms, and an interrupt is ignored so
        // shutdown goes on.
        m_decodeThread.quit();
        try {
            m_decodeThread.join(500L);
        } catch (InterruptedException e) {
            // 继续退出
        }
        // Drops results the decode thread already posted, so none reaches the activity after
        // shutdown.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
