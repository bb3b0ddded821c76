package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 培训接口
 */
public interface ITrainingResource {

    /** 培训签到(flag "1")/签退(flag "2"); ret: ok / existed / unmatch / unsign */
    @FormUrlEncoded
    @POST("JoinSign")
    Call<Object> JoinSign(@Field("sessionid") String sessionId, @Field("baseid") String baseId,
                          @Field("trainingid") String trainingId, @Field("area") String area,
                          @Field("lat") double lat, @Field("lng") double lng, @Field("mac") String mac,
                          @Field("device") String device, @Field("flag") String flag);

    /** 某一天(秒)我的签到记录 */
    @GET("FetchJoinSignRecord")
    Call<Object> FetchJoinSignRecord(@Query("sessionid") String sessionId, @Query("baseid") String baseId,
                                     @Query("date") long date);

    /** 培训的签到日志: 统计行和记录行, 按开始行和行数分页 */
    @GET("FetchPostSignRecord")
    Call<Object> FetchPostSignRecord(@Query("sessionid") String sessionId, @Query("trainid") String trainId,
                                     @Query("startdate") long startDate, @Query("enddate") long endDate,
                                     @Query("flag") String flag, @Query("startrow") int startRow,
                                     @Query("rowcount") int rowCount);
}
