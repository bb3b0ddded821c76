package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 首页接口
 */
public interface INewIMainPage {

    /** 首页广告: strType、strImage、strPacket、strTarget 和 mapParameters(参数名到值) */
    @GET("HomeAdModelResource")
    Call<Object> HomeAdModelResource();

    /** 推荐的创业场地 */
    @GET("FetchSpaceTop")
    Call<Object> FetchSpaceTop(@Query("key") String key, @Query("startrow") int startRow, @Query("rowcount") int rowCount,
                               @Query("province") String province, @Query("city") String city, @Query("district") String district,
                               @Query("type") String type, @Query("area") String area, @Query("price") String price,
                               @Query("facility") String facility, @Query("policy") String policy);

    /** 创业活动 */
    @GET("FetchAction")
    Call<Object> FetchAction(@Query("startrow") int startRow, @Query("rowcount") int rowCount, @Query("key") String key,
                             @Query("type") String type, @Query("province") String province, @Query("city") String city,
                             @Query("district") String district, @Query("organizer") String organizer, @Query("status") String status);

    /** 某类新闻(如 "安徽双创") */
    @GET("FetchDoublePolicy")
    Call<Object> FetchDoublePolicy(@Query("type") String type, @Query("startrow") int startRow, @Query("rowcount") int rowCount,
                                   @Query("key") String key);

    /** 服务机构 */
    @GET("FetchFwtagency")
    Call<Object> FetchFwtagency(@Query("startrow") int startRow, @Query("rowcount") int rowCount, @Query("key") String key,
                                @Query("type") String type, @Query("province") String province, @Query("city") String city,
                                @Query("district") String district, @Query("level") String level);
}
