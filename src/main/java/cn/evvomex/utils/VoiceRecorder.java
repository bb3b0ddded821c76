/*
 * Wraps AudioRecorder with file handling and timing. Start creates the record directory, deletes
 * any old file of the same name and begins recording. Stop ends it and stores the length in whole
 * seconds; only if the file is non-empty does it keep the file as the last recording and call the
 * callback. Cancel stops recording and deletes the current file.
 */
package cn.evvomex.utils;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

/**
 * 按住说话的录音: 录到 CMTool.RECORD_DIR 下, 停止且有录音文件时回调
 */
public class VoiceRecorder {

    public interface RecorderCallBack {
        void onRecorded();
    }

    private final AudioRecorder m_audioRecorder = new AudioRecorder();
    private RecorderCallBack m_callBack;
    private File m_fileRecord;
    private File m_fileLast;
    private long m_ulStartTime;
    private long m_ulLastTimeInSec;

    public VoiceRecorder(Context context) {
    }

    public void SetCallBack(RecorderCallBack callBack) {
        m_callBack = callBack;
    }

    public void Start(String szFileName) {
        File dir = new File(CMTool.RECORD_DIR);
        dir.mkdirs();
        m_fileRecord = new File(dir, szFileName);
        // Deleting a leftover file means the length check in Stop measures this recording only.
        m_fileRecord.delete();
        m_ulStartTime = SystemClock.elapsedRealtime();
        m_audioRecorder.Start(m_fileRecord);
    }

    public void Stop() {
        m_audioRecorder.Stop();
        // Rounds to the nearest second: 1499 ms gives (1499+500)/1000 = 1, and 1500 ms gives 2.
        // The duration is stored even when no file is kept.
        m_ulLastTimeInSec = (SystemClock.elapsedRealtime() - m_ulStartTime + 500) / 1000;
        if (m_fileRecord != null && m_fileRecord.length() > 0) {
            m_fileLast = m_fileRecord;
            if (m_callBack != null) {
                m_callBack.onRecorded();
            }
        }
    }

    public void Cancel() {
        m_audioRecorder.Cancel();
        if (m_fileRecord != null) {
            m_fileRecord.delete();
        }
    }

    /** 最近一次录好的文件, 没有时为 null */
    public File GetLastRecordFile() {
        return m_fileLast;
    }

    public long GetLastTimeInSec() {
        return m_ulLastTimeInSec;
    }
}
