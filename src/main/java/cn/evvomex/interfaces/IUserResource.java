package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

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
}
