package cn.evvomex.utils;

import cn.evvomex.common.http.progress.DownloadProgressHandler;
import cn.evvomex.common.http.progress.ProgressHelper;
import cn.evvomex.interfaces.IDownFile;
import cn.evvomex.listener.ResultStringCallBack;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownFileUtil {
    public static Call DownUserCloud(long userid, String fileName, long start, DownloadProgressHandler downloadProgressHandler, final ResultStringCallBack callBack) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        Retrofit.Builder builder=new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Cmd.HttpUrl);
        OkHttpClient.Builder httpbuilder=ProgressHelper.addProgress(null);
        httpbuilder.addInterceptor(logging);
        Retrofit retrofit =builder
                .client(httpbuilder.build())
                .build();


        IDownFile iDownFile = retrofit.create(IDownFile.class);
        ProgressHelper. setProgressHandler(downloadProgressHandler);
        final Call<ResponseBody > call = iDownFile.downFile(userid, fileName, start) ;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(callBack != null)
                    callBack.onFailure("下载失败");
            }
        });
        return call;
    }
}
