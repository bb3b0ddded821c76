/*
 * Downloads a user's cloud file through Retrofit and OkHttp, reports progress through a handler,
 * and writes the body into a local file from a given offset so a download can resume.
 * DownUserCloud builds a fresh client for each call, registers the progress handler, enqueues the
 * request and returns the Call so the caller can cancel it. The result reaches
 * ResultStringCallBack either as a map of path and length or as a fixed failure message.
 */
package cn.evvomex.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.evvomex.common.http.progress.DownloadProgressHandler;
import cn.evvomex.common.http.progress.ProgressHelper;
import cn.evvomex.interfaces.IDownFile;
import cn.evvomex.listener.ResultStringCallBack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownFileUtil {
    public static Call DownUserCloud(long userid, final String fileName, final long start, DownloadProgressHandler downloadProgressHandler, final ResultStringCallBack callBack) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, including the file bytes being
        // downloaded.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        Retrofit.Builder builder=new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .baseUrl(Cmd.HttpUrl);
        // The OkHttp builder comes from ProgressHelper, where progress reporting is hooked in, and
        // the logging interceptor is added on top.
        OkHttpClient.Builder httpbuilder=ProgressHelper.addProgress(null);
        httpbuilder.addInterceptor(logging);
        Retrofit retrofit =builder
                .client(httpbuilder.build())
                .build();


        IDownFile iDownFile = retrofit.create(IDownFile.class);
        // The handler is registered before the call is enqueued.
        ProgressHelper. setProgressHandler(downloadProgressHandler);
        final Call<ResponseBody > call = iDownFile.downFile(userid, fileName, start) ;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // 从 start 处写入存储卡 evvomex/cloud 下的同名文件(续传)
                File file = new File(Environment.getExternalStorageDirectory(), "evvomex/cloud/" + fileName);
                try {
                    // A non-2xx status or a missing body becomes an IOException sent to the same
                    // onFailure, so callers see one failure path.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                        // With start=1000 and a 500-byte body, bytes 1000–1499 are written and
                        // setLength cuts the file at 1500. This drops stale tail bytes left by an
                        // older, longer copy.
                        out.seek(start);
                        // The whole body is read into memory before it is written.
                        out.write(response.body().bytes());
                        out.setLength(out.getFilePointer());
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("path", file.getPath());
                // This is the whole file's length after the write, 1500 in the example above, not
                // the number of bytes this response carried.
                map.put("length", String.valueOf(file.length()));
                if(callBack != null)
                    callBack.onSuccess(map);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The Throwable is not passed on, so the caller gets only the fixed message.
                if(callBack != null)
                    callBack.onFailure("下载失败");
            }
        });
        return call;
    }
}
