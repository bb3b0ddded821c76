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

    /** 订单的支付凭据(charge); 出错时返回 ret */
    @FormUrlEncoded
    @POST("GetMoneyCharge")
    Call<Object> GetMoneyCharge(@Field("orderno") String orderNo, @Field("channeltype") String channelType,
                                @Field("paytype") String payType);

    /** 用余额发红包(金额单位: 分, 支付密码为 MD5); ret 为 "ok" 或失败原因 */
    @FormUrlEncoded
    @POST("GetPayCharge")
    Call<Object> GetPayCharge(@Field("amount") int amount, @Field("sessionid") String sessionId,
                              @Field("subject") String subject, @Field("kind") int kind,
                              @Field("orderno") String orderNo, @Field("body") String body,
                              @Field("channel") String channel, @Field("remark") String remark,
                              @Field("count") int count, @Field("friendid") long friendId,
                              @Field("groupid") long groupId, @Field("nickname") String nickName,
                              @Field("paypassword") String payPassword);

    /** 红包的支付凭据(charge); 出错时返回 ret */
    @FormUrlEncoded
    @POST("GetCharge")
    Call<Object> GetCharge(@Field("amount") int amount, @Field("sessionid") String sessionId,
                           @Field("subject") String subject, @Field("kind") int kind,
                           @Field("orderno") String orderNo, @Field("body") String body,
                           @Field("channel") String channel, @Field("clientip") String clientIp,
                           @Field("friendid") long friendId, @Field("groupid") long groupId,
                           @Field("count") int count, @Field("remark") String remark,
                           @Field("nickname") String nickName);

    /** 红包限额: ret */
    @GET("GetRedbagLimite")
    Call<Object> GetRedbagLimite(@Query("sessionid") String sessionId);
}
