package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 专家和企业接口
 */
public interface ITechnologyResource {

    /** 企业, 按名称关键字、行业和省市筛选 */
    @GET("FetchCompany")
    Call<Object> FetchCompany(@Query("startrow") int startRow, @Query("rowcount") int rowCount, @Query("key") String key,
                              @Query("industry") String industry, @Query("province") String province, @Query("city") String city);

    /** 专家, 按领域、姓名关键字、职称、类型和省市区筛选 */
    @GET("FetchExpert")
    Call<Object> FetchExpert(@Query("startrow") int startRow, @Query("rowcount") int rowCount,
                             @Query("organizetype") String organizeType, @Query("key") String key,
                             @Query("professionaltitle") String professionalTitle, @Query("type") String type,
                             @Query("province") String province, @Query("city") String city, @Query("district") String district);
}
