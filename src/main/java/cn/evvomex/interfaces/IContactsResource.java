/*
 * Retrofit interface for chat history, chat media and group lookup requests. GET methods send
 * their arguments as query parameters, form POSTs send them as url-encoded fields, and
 * UploadChatImage sends the file as the raw request body with the session and name in the query.
 * Retrofit leaves a null String query value out of the URL. Responses are typed as Object, so Gson
 * yields maps, lists or primitives that the caller must inspect.
 */
package cn.evvomex.interfaces;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 联系人和群聊天记录接口
 */
public interface IContactsResource {

    /** 与某人的聊天记录(数据包), 新的在前; key 为空时不筛选 */
    @GET("FetchUserLeaveWord")
    Call<Object> FetchUserLeaveWord(@Query("userid") long userId, @Query("touserid") long toUserId,
                                    @Query("startrow") int startRow, @Query("rowcount") int rowCount, @Query("key") String key);

    @FormUrlEncoded
    @POST("DeleteUserWord")
    Call<Object> DeleteUserWord(@Field("userid") long userId, @Field("touserid") long toUserId);

    /**
     * The message id is passed as a string, unlike the numeric user id.
     */
    @FormUrlEncoded
    @POST("DeleteUserWordByWordId")
    Call<Object> DeleteUserWordByWordId(@Field("userid") long userId, @Field("msgid") String msgId);

    /** ret: 语音数据(Base64) */
    @GET("FetchChatVoice")
    Call<Object> FetchChatVoice(@Query("type") String type, @Query("msgid") String msgId);

    /** ret: 图片地址 */
    @GET("repeat")
    Call<Object> repeat(@Query("bmpnum") long bmpNum, @Query("msgid") String msgId, @Query("type") String type);

    /** 上传聊天图片, ret 为 "ok" */
    @POST("UploadChatImage")
    Call<Object> UploadChatImage(@Query("sessionid") String sessionId, @Query("name") String name, @Body RequestBody file);

    /** 按名称搜索公开的群(XNS_GROUP/SEARCH_GROUP 数据包), 分页 */
    @GET("SearchGroup")
    Call<Object> SearchGroup(@Query("key") String key, @Query("startrow") int startRow, @Query("rowcount") int rowCount,
                             @Query("userid") long userId);

    /** 公开的群按人数排行(XNS_GROUP/FETCH_GROUP_RANK 数据包), 分页 */
    @GET("FetchGroupRank")
    Call<Object> FetchGroupRank(@Query("startrow") int startRow, @Query("rowcount") int rowCount);

    /** 群成员(数据包) */
    @GET("FetchGroupMember")
    Call<Object> FetchGroupMember(@Query("groupid") long groupId);

    /** 群聊天记录(数据包), 新的在前; key 为空时不筛选 */
    @GET("FetchGroupLeaveWord")
    Call<Object> FetchGroupLeaveWord(@Query("userid") long userId, @Query("groupid") long groupId,
                                     @Query("startrow") int startRow, @Query("rowcount") int rowCount, @Query("key") String key);

    /**
     * Group form of DeleteUserWord: the second field is groupid instead of touserid.
     */
    @FormUrlEncoded
    @POST("DeleteGroupWord")
    Call<Object> DeleteGroupWord(@Field("userid") long userId, @Field("groupid") long groupId);

    /**
     * Group form of DeleteUserWordByWordId, with the same userid and msgid fields.
     */
    @FormUrlEncoded
    @POST("DeleteGroupWordByWordId")
    Call<Object> DeleteGroupWordByWordId(@Field("userid") long userId, @Field("msgid") String msgId);
}
