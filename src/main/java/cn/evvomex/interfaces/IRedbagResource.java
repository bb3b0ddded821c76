package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 红包和支付接口
 */
public interface IRedbagResource {

    /** 抢红包: ret 为 "ok"(money 为分)、"exist"(已领过)或其他 */
    @FormUrlEncoded
    @POST("CatchRedbag")
    Call<Object> CatchRedbag(@Field("sessionid") String sessionId, @Field("nickname") String nickName,
                             @Field("redbagid") long redbagId, @Field("fromuserid") long fromUserId, @Field("groupid") long groupId);

    /** 红包限额: ret */
    @GET("GetRedbagLimite")
    Call<Object> GetRedbagLimite(@Query("sessionid") String sessionId);
}
