/*
 * Uploads local chat images one by one to the contacts HTTP service, and sends the matching
 * one-to-one or group IM message for each upload the server accepts. Paths and messages are paired
 * by index. Each image's upload reports to the caller's callback through its own result handler,
 * and every image is handled independently of the others.
 */
package cn.evvomex.utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.model.ImsMessage;
import cn.evvomex.viewModel.UtilModel;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 上传文件
 */
public class UploadFileUtil {

    /** 逐张上传聊天图片, 传好的再作为消息发出; 失败时 onFailure 的参数为该消息的时间 */
    public static void UploadChatImage(List<String> paths, List<ImsMessage> messages, final MyApplication application,
                                       final ResultStringCallBack callBack) {
        // The loop runs over paths, so messages must have at least as many entries; index i in
        // both lists describes the same image.
        for (int i = 0; i < paths.size(); i++) {
            final ImsMessage message = messages.get(i);
            // The lambda captures this message, so the send happens only after its own upload
            // succeeds.
            Upload(paths.get(i), message, () -> application.m_IMCImpl.SendMessage(message), callBack);
        }
    }

    /** 同上, 传好的作为群消息发出 */
    public static void UploadGroupChatImage(List<String> paths, List<ImsGroupMessage> messages, final MyApplication application,
                                            final ResultStringCallBack callBack) {
        for (int i = 0; i < paths.size(); i++) {
            final ImsGroupMessage message = messages.get(i);
            // An ImsGroupMessage is passed where Upload takes an ImsMessage, so the failure report
            // uses the same time field for group messages.
            Upload(paths.get(i), message, () -> application.m_GroupMgrImpl.SendGroupMessage(message), callBack);
        }
    }

    private static void Upload(String szPath, final ImsMessage message, final Runnable send, final ResultStringCallBack callBack) {
        File file = new File(szPath);
        // The body is always labelled image/png, and the file name sent is the last path segment.
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), file);
        UtilModel.FetchMap(null, UtilHttpRequest.getIContactsResource().UploadChatImage(MyApplication.m_szSessionId, file.getName(), body),
                new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        // Only a "ret" of "ok" counts as success; any other or missing value is
                        // reported exactly like a transport failure.
                        if ("ok".equals(map.get("ret"))) {
                            // The message is sent before the caller hears of success.
                            send.run();
                            callBack.onSuccess(map);
                        } else {
                            callBack.onFailure(String.valueOf(message.m_ulTime));
                        }
                    }

                    @Override
                    public void onFailure(String string) {
                        callBack.onFailure(String.valueOf(message.m_ulTime));
                    }
                });
    }
}
