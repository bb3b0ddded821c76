package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 资讯接口
 */
public interface INewsResource {

    /** 我的收藏(type 为收藏的类别), 从 startRow 起 rowCount 条 */
    @GET("GetFavoriteNewsList")
    Call<Object> GetFavoriteNewsList(@Query("sessionid") String sessionId, @Query("type") String type,
                                     @Query("startrow") String startRow, @Query("rowcount") String rowCount);

    /** 删除收藏: all 为 "yes" 时删除该类别的全部收藏; ret 为 "ok" */
    @FormUrlEncoded
    @POST("DeleteMyFavourite")
    Call<Object> DeleteMyFavourite(@Field("relid") String relId, @Field("type") String type,
                                   @Field("sessionid") String sessionId, @Field("all") String all);

    /** 某类政策资讯, 按地点(如 "中央")、省市区、关键字、系统(部门)、领域筛选, 从 startRow 起 rowCount 条 */
    @GET("FetchTypePlicy")
    Call<Object> FetchTypePlicy(@Query("type") String type, @Query("state") String state, @Query("place") String place,
                                @Query("province") String province, @Query("city") String city, @Query("district") String district,
                                @Query("startrow") int startRow, @Query("rowcount") int rowCount, @Query("key") String key,
                                @Query("department") String department, @Query("region") String region);

    /** 一条资讯的详情(键与 ImsNews 字段同名) */
    @GET("FetchNewsDetail")
    Call<Object> FetchNewsDetail(@Query("newsid") String newsId, @Query("sessionid") String sessionId);

    /** 收藏("1")或取消收藏("0")一条资讯; ret 为 "ok" */
    @FormUrlEncoded
    @POST("CollectNews")
    Call<Object> CollectNews(@Field("newsid") String newsId, @Field("collect") String collect,
                             @Field("sessionid") String sessionId);
}
