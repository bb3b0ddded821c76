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
}
