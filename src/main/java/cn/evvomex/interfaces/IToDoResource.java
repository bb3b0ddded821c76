package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 待办接口
 */
public interface IToDoResource {

    /** 待办标为已处理, ret 为 "ok" */
    @FormUrlEncoded
    @POST("updateState")
    Call<Object> updateState(@Field("sessionid") String sessionId, @Field("uid") long uid);
}
