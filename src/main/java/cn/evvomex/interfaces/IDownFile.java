/*
 * Describes a download of one named file for a user, starting at byte offset start, and returns
 * the raw ResponseBody so Gson does not convert it and the caller can stream it.
 */
package cn.evvomex.interfaces;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 下载用户云盘文件(从第 start 个字节起)
 */
public interface IDownFile {

    @GET("downFile")
    Call<ResponseBody> downFile(@Query("userid") long userid, @Query("filename") String fileName,
                                @Query("start") long start);
}
