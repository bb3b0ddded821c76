package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 创业金融接口
 */
public interface IEntrepreneurResource {

    /** 创业项目 */
    @GET("FetchEntrepreneurFinanceList")
    Call<Object> FetchEntrepreneurFinanceList(@Query("startrow") int startRow, @Query("rowcount") int rowCount,
                                              @Query("key") String key, @Query("industry") String industry,
                                              @Query("stage") String stage, @Query("province") String province,
                                              @Query("city") String city, @Query("district") String district,
                                              @Query("financing") String financing, @Query("amount") String amount,
                                              @Query("status") String status);
}
