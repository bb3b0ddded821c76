package cn.evvomex.interfaces;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 群接口
 */
public interface IGroupResource {

    /** 加入群成员, ret 为 "ok" */
    @FormUrlEncoded
    @POST("addGroupMember")
    Call<Object> addGroupMember(@Field("groupid") long groupId, @Field("membername") String memberName,
                                @Field("userid") String userId);

    /** 修改群资料的一项(群主或管理员), ret 为 "ok" */
    @FormUrlEncoded
    @POST("SetGroupInfo")
    Call<Object> SetGroupInfo(@Field("key") String key, @Field("value") String value, @Field("groupid") String groupId,
                              @Field("sessionid") String sessionId);
}
