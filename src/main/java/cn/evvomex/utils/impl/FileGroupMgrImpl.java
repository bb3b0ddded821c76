/*
 * Keeps the list of group file upload sessions and one shared OkHttpClient, both created on first
 * use by InitAppData. UploadFile adds each new session to the list and starts it. The list is
 * handed out so the interface can read each session's progress.
 */
package cn.evvomex.utils.impl;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.evvomex.activity.homePage.cloud.GroupFileUploadSession;
import okhttp3.OkHttpClient;

/**
 * 群文件上传管理: 全部上传会话的列表(上传线程在原处更新各会话的进度)
 */
public class FileGroupMgrImpl {

    private List<GroupFileUploadSession> m_listUploadSession;
    private OkHttpClient m_client;

    /** 第一次使用时建立会话列表 */
    public void InitAppData() {
        if (m_listUploadSession == null) {
            // 界面每秒在后台线程里遍历该列表, 增删在主线程
            m_listUploadSession = new CopyOnWriteArrayList<GroupFileUploadSession>();
            m_client = new OkHttpClient();
        }
    }

    /**
     * Returns null until InitAppData or UploadFile has run once.
     */
    public List<GroupFileUploadSession> GetFileUploadSessionList() {
        return m_listUploadSession;
    }

    /** 开始把本地文件上传到群 */
    public GroupFileUploadSession UploadFile(long ulGroupID, String szFilePath) {
        InitAppData();
        GroupFileUploadSession session = new GroupFileUploadSession(ulGroupID, new File(szFilePath), m_client);
        // The session is in the list before Start, so readers of the list see it from the
        // beginning of its upload.
        m_listUploadSession.add(session);
        session.Start();
        return session;
    }
}
