package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 我的财富接口
 */
public interface IMyWealth {

    /** 我的资金: [{"sum": 可用余额}] */
    @GET("FetchMyMoney")
    Call<Object> FetchMyMoney(@Query("sessionid") String sessionId);
}
