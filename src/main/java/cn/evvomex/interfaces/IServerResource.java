package cn.evvomex.interfaces;

import cn.evvomex.model.ImsGoldYEEntity;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 服务订单接口
 */
public interface IServerResource {

    /** 下单(kind: "FwService" 代理服务, "PxCourse" 在线课程; mode 优惠方式; count 数量); 返回 Status、OrderNumber、OrderId、Info */
    @FormUrlEncoded
    @POST("FetchFCHOrder")
    Call<Object> FetchFCHOrder(@Field("appkey") String appKey, @Field("sessionid") String sessionId,
                               @Field("platform") String platform, @Field("productid") String productId,
                               @Field("message") String message, @Field("kind") String kind,
                               @Field("mode") String mode, @Field("count") int count);

    /** 创业金币余额 */
    @GET("FetchCYQYEMode")
    Call<ImsGoldYEEntity> FetchCYQYEMode(@Query("appkey") String appKey, @Query("sessionid") String sessionId,
                                         @Query("platform") String platform, @Query("serviceid") String serviceId,
                                         @Query("cyqmainid") String cyqMainId);
}
