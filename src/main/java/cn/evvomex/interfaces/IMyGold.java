package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 金币接口
 */
public interface IMyGold {

    /** 用创业金币支付订单(支付密码为 MD5); ret 为 "ok" 或失败原因 */
    @FormUrlEncoded
    @POST("PayTicket")
    Call<Object> PayTicket(@Field("sessionid") String sessionId, @Field("orderno") String orderNo,
                           @Field("paypassword") String payPassword, @Field("quarterid") String quarterId,
                           @Field("platform") String platform, @Field("remark") String remark);
}
