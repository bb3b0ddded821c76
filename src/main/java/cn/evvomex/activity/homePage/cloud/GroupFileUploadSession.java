/*
 * Start runs run() on a new thread. That thread reads the file in PIECE_SIZE chunks starting at
 * m_nDoneLength and posts each chunk to the file server, with the session, group, name, offset and
 * total as query parameters. Pause, Resume and Cancel are called from other threads and share the
 * two flags under this object's lock; the loop waits on that lock between pieces. A piece that
 * fails is not counted, so after a resume the same offset is sent again.
 */
package cn.evvomex.activity.homePage.cloud;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

import cn.evvomex.MyApplication;
import cn.evvomex.utils.Cmd;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 一个群文件的上传: 在自己的线程里把文件分片发给文件服务器, 可暂停、继续、取消
 */
public class GroupFileUploadSession implements Runnable {

    /** 每片的字节数 */
    public static final int PIECE_SIZE = 16 * 1024;

    public String m_szFileName;
    /** 已上传的字节数(上传线程写) */
    public volatile int m_nDoneLength = 0;
    /** 界面每秒记下的已上传字节数和这一秒的速度 */
    public int m_nLastDoneLength = 0;
    public int m_nSpeed = 0;
    public long m_ulFileLength;

    private final File m_file;
    private final long m_ulGroupID;
    private final OkHttpClient m_client;
    private boolean m_bPause = false;
    private boolean m_bCancel = false;

    public GroupFileUploadSession(long ulGroupID, File file, OkHttpClient client) {
        m_ulGroupID = ulGroupID;
        m_file = file;
        m_client = client;
        m_szFileName = file.getName();
        m_ulFileLength = file.length();
    }

    public void Start() {
        new Thread(this, "group-file-upload").start();
    }

    public synchronized boolean IsPause() {
        return m_bPause;
    }

    public synchronized void Pause(long ulGroupID) {
        // Takes effect between pieces; a piece that is already being sent finishes first.
        m_bPause = true;
    }

    public synchronized void Resume(long ulGroupID) {
        m_bPause = false;
        // Wakes the upload thread if it is waiting in WaitWhilePaused.
        notifyAll();
    }

    /** 取消: 上传线程停下, 并通知服务器丢弃已收到的部分 */
    public synchronized void Cancel(long ulGroupID) {
        m_bCancel = true;
        // Wakes a paused upload thread so it sees the flag and stops; a running thread stops
        // before its next piece.
        notifyAll();
    }

    private synchronized boolean IsCancel() {
        return m_bCancel;
    }

    /** 暂停时等待; 返回 false 表示已取消 */
    private synchronized boolean WaitWhilePaused() throws InterruptedException {
        // The loop guards against spurious wakeups, and cancelling takes priority over pausing.
        while (m_bPause && !m_bCancel) {
            wait();
        }
        return !m_bCancel;
    }

    @Override
    public void run() {
        try (RandomAccessFile in = new RandomAccessFile(m_file, "r")) {
            byte[] piece = new byte[PIECE_SIZE];
            // For example, a 40,000-byte file is sent as pieces of 16,384, 16,384 and 7,232 bytes
            // at offsets 0, 16,384 and 32,768.
            while (m_nDoneLength < m_ulFileLength && WaitWhilePaused()) {
                // Seeking each time matters because a failed piece leaves the file pointer past
                // data that was never counted.
                in.seek(m_nDoneLength);
                int nLength = in.read(piece);
                try {
                    // Only the nLength bytes just read are sent, so the short last piece carries
                    // no leftover bytes from the buffer.
                    Send("UploadGroupFile", RequestBody.create(MediaType.parse("application/octet-stream"), piece, 0, nLength));
                    // Advanced only after the server replies ok; the offset in Send uses the value
                    // from before this addition.
                    m_nDoneLength += nLength;
                } catch (IOException | JSONException e) {
                    // 发送失败时暂停, 由用户点"继续"重发这一片
                    Pause(m_ulGroupID);
                }
            }
            // This point is also reached when the upload completes; the cancel notice is sent only
            // when the flag is set.
            if (IsCancel()) {
                Send("CancelGroupFileUpload", RequestBody.create(null, new byte[0]));
            }
        } catch (IOException | InterruptedException | JSONException e) {
            // Failures while reading, being interrupted or sending the cancel notice end the
            // thread after logging, without a retry.
            e.printStackTrace();
        }
    }

    /** 服务器回复 ret 不是 ok 时按失败处理 */
    private void Send(String szCall, RequestBody body) throws IOException, JSONException {
        // Throws IOException for an HTTP error status and JSONException when the body is not a
        // JSON object; run treats both as a failed piece.
        HttpUrl url = HttpUrl.get(Cmd.HttpPostFileUrl + szCall).newBuilder()
                .addQueryParameter("sessionid", MyApplication.m_szSessionId)
                .addQueryParameter("groupid", String.valueOf(m_ulGroupID))
                .addQueryParameter("filename", m_szFileName)
                .addQueryParameter("offset", String.valueOf(m_nDoneLength))
                .addQueryParameter("total", String.valueOf(m_ulFileLength))
                .build();
        // try-with-resources closes the response, which releases its connection back to the
        // client.
        try (Response response = m_client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            String szRet = new JSONObject(response.body().string()).optString("ret");
            if (!response.isSuccessful() || !"ok".equals(szRet)) {
                throw new IOException(szCall + ": " + response.code() + " " + szRet);
            }
        }
    }
}
