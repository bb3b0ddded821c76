package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 用户接口
 */
public interface IUserResource {

    /** 登录: 成功时返回 XNS_IM/LOGIN 数据包(ret、sessionid、token 和本人信息) */
    @FormUrlEncoded
    @POST("Login")
    Call<Object> Login(@Field("username") String username, @Field("password") String password);

    /** 注册: ret 为 "ok" 或失败原因 */
    @FormUrlEncoded
    @POST("Register")
    Call<Object> Register(@Field("username") String username, @Field("password") String password);

    /** 用户资料: XNS_IM/FETCH_USER_BASEINFO 数据包 */
    @GET("FetchUserInfo")
    Call<Object> FetchUserInfo(@Query("userid") long userId);

    /** IM 数据包通道: 发出一个数据包(JSON), ret 为 "ok" */
    @FormUrlEncoded
    @POST("SendPacket")
    Call<Object> SendPacket(@Field("sessionid") String sessionId, @Field("packet") String packet);

    /** IM 数据包通道: 取发给本人的数据包(没有时服务器等一会儿再答) */
    @GET("FetchPacket")
    Call<Object> FetchPacket(@Query("sessionid") String sessionId);
}
