/*
 * Shared wrapper around android.hardware.Camera for scanning: init creates the instance once and
 * get returns it, null before init. Calls follow openDriver, startPreview, requestPreviewFrame
 * once per frame wanted, then stopPreview and closeDriver; the previewing flag makes repeated
 * start or stop calls do nothing. Frames reach the decoder as Handler messages.
 */
package cn.evvomex.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码用的相机: 在 SurfaceHolder 上打开后置相机, 开始/停止预览, 把下一帧预览交给解码线程
 */
public final class CameraManager {

    /**
     * Null until init; the context passed to init is not kept.
     */
    private static CameraManager s_cameraManager;

    private Camera m_camera;
    private boolean m_bPreviewing;

    private CameraManager() {
    }

    public static void init(Context context) {
        if (s_cameraManager == null) {
            s_cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return s_cameraManager;
    }

    /** 打开相机, 预览画在 holder 上(竖屏) */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (m_camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none, which becomes an IOException.
            m_camera = Camera.open();
            if (m_camera == null) {
                throw new IOException("no camera");
            }
            m_camera.setPreviewDisplay(holder);
            // Rotates the on-screen preview 90 degrees for portrait; frame data bytes keep the
            // sensor orientation.
            m_camera.setDisplayOrientation(90);
        }
    }

    /** 关闭相机; 没有打开时什么也不做 */
    public void closeDriver() {
        if (m_camera != null) {
            m_camera.release();
            m_camera = null;
            // Reset together with the camera so a later open starts from a stopped preview.
            m_bPreviewing = false;
        }
    }

    public void startPreview() {
        if (m_camera != null && !m_bPreviewing) {
            m_camera.startPreview();
            m_bPreviewing = true;
        }
    }

    public void stopPreview() {
        if (m_camera != null && m_bPreviewing) {
            // Clears a pending one-shot request so no frame arrives after stopping.
            m_camera.setOneShotPreviewCallback(null);
            m_camera.stopPreview();
            m_bPreviewing = false;
        }
    }

    /** 下一帧预览(NV21)作为消息 nMessage 发给 handler: obj 为数据, arg1/arg2 为宽高 */
    public void requestPreviewFrame(final Handler handler, final int nMessage) {
        if (m_camera != null && m_bPreviewing) {
            // One-shot: each call delivers one frame, so the decoder must call again for the next.
            m_camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from the current parameters when the frame arrives.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    // The message is handled on the handler's own thread, not in this camera
                    // callback.
                    handler.obtainMessage(nMessage, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }
}
