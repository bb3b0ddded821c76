/*
 * Adds download progress reporting to an OkHttp client. A network interceptor wraps each response
 * body so that every read from it posts the bytes read so far, the total length and an end flag to
 * the handler set with setProgressHandler, which delivers them on the main thread. The handler
 * sits in one static slot shared by all clients built here.
 */
package cn.evvomex.common.http.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 给 OkHttp 加上下载进度: 读响应体时把已读字节数报给 setProgressHandler 设置的 handler
 */
public class ProgressHelper {

    private static DownloadProgressHandler s_handler;

    /**
     * A null builder is replaced by a new one; either way the interceptor is added and the same
     * builder is returned, so the caller still builds the client.
     */
    public static OkHttpClient.Builder addProgress(OkHttpClient.Builder builder) {
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        builder.addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // s_handler is read when each response arrives, so a handler set after the client is
            // built still applies to later responses, and a null handler means no messages are
            // sent.
            return response.newBuilder().body(new ProgressResponseBody(response.body(), s_handler)).build();
        });
        return builder;
    }

    public static void setProgressHandler(DownloadProgressHandler handler) {
        s_handler = handler;
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody m_body;
        private final DownloadProgressHandler m_handler;
        private BufferedSource m_source;

        ProgressResponseBody(ResponseBody body, DownloadProgressHandler handler) {
            m_body = body;
            m_handler = handler;
        }

        @Override
        public MediaType contentType() {
            return m_body.contentType();
        }

        @Override
        public long contentLength() {
            return m_body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created once and cached, so repeated source() calls share one running byte count.
            if (m_source == null) {
                m_source = Okio.buffer(new ForwardingSource(m_body.source()) {
                    private long m_ulRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        // At end of stream the read returns -1, which is not added; e.g. reads of
                        // 8192, then 1808, then -1 report 8192, 10000, 10000.
                        m_ulRead += n == -1 ? 0 : n;
                        if (m_handler != null) {
                            // A message is posted on every read, including the final -1 read that
                            // sets the end flag; contentLength() is -1 when the length is unknown.
                            m_handler.obtainMessage(0, new long[]{m_ulRead, contentLength(), n == -1 ? 1 : 0}).sendToTarget();
                        }
                        return n;
                    }
                });
            }
            return m_source;
        }
    }
}
