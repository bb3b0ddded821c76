/*
 * Process-wide singleton holding the device's image list and the user's selection. init must run
 * first: it stores the application context and queries the media store, and initData does nothing
 * until a context is set. The image list and the checked list are returned as live objects, so
 * callers see later refills and edit the selection directly; the result flag and count are plain
 * fields set by the album screen.
 */
package cn.evvomex.view.localalbum.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机相册: 媒体库里的图片和选中的图片(相册页与聊天页共用)
 */
public class LocalImageHelper {

    private static LocalImageHelper m_instance;

    private Context m_context;
    private final List<LocalFile> m_listFile = new ArrayList<>();
    private final List<LocalFile> m_listChecked = new ArrayList<>();
    private boolean m_bResultOk = false;
    private int m_nCurrentSize = 0;

    /** 一张图片: 媒体库地址和文件路径 */
    public static class LocalFile {
        private final String m_szOriginalUri;
        private final String m_szPath;

        LocalFile(String szOriginalUri, String szPath) {
            m_szOriginalUri = szOriginalUri;
            m_szPath = szPath;
        }

        public String getOriginalUri() {
            return m_szOriginalUri;
        }

        public String getPath() {
            return m_szPath;
        }
    }

    public static synchronized LocalImageHelper getInstance() {
        if (m_instance == null) {
            m_instance = new LocalImageHelper();
        }
        return m_instance;
    }

    public static void init(Context context) {
        // The application context is kept instead of the caller's so the singleton does not hold
        // on to an activity.
        getInstance().m_context = context.getApplicationContext();
        getInstance().initData();
    }

    /** 从媒体库读出所有图片 */
    public synchronized void initData() {
        if (m_context == null) {
            return;
        }
        // Clearing before the query means a null cursor leaves the list empty rather than stale.
        m_listFile.clear();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = m_context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Each entry pairs a content address, built from the media store base URI and the row
            // id, with the file path column.
            m_listFile.add(new LocalFile(uri + "/" + cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
    }

    public synchronized List<LocalFile> getFolder() {
        return m_listFile;
    }

    public List<LocalFile> getCheckedItems() {
        return m_listChecked;
    }

    public boolean isResultOk() {
        return m_bResultOk;
    }

    public void setResultOk(boolean bResultOk) {
        m_bResultOk = bResultOk;
    }

    public int getCurrentSize() {
        return m_nCurrentSize;
    }

    public void setCurrentSize(int nCurrentSize) {
        m_nCurrentSize = nCurrentSize;
    }
}
