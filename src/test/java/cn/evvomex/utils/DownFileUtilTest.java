/*
 * Downloads user 101's cloud files with DownUserCloud into evvomex/cloud under external storage.
 * The test checks the returned path, the file's content and the final progress, then truncates the
 * file to 10 bytes and resumes from there. A file the cloud lacks ends in onFailure with a message
 * and leaves no file behind.
 */
package cn.evvomex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import cn.evvomex.common.http.progress.DownloadProgressHandler;
import cn.evvomex.host.Host;
import cn.evvomex.listener.ResultStringCallBack;

@RunWith(RobolectricTestRunner.class)
public class DownFileUtilTest {

    private static final String CONTENT = "第一章 项目概述\n本项目面向安徽省创业者提供一站式服务。\n";
    /**
     * Arrays let the anonymous callbacks write results: m_result holds the path or the failure
     * message, and m_progress holds the last bytesRead and a done flag of 1 or 0.
     */
    private final String[] m_result = new String[1];
    private final long[] m_progress = new long[2];

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private void download(String name, long start) {
        // Clearing the result makes waitFor wait for this call's answer rather than a value left
        // by the previous one.
        m_result[0] = null;
        DownFileUtil.DownUserCloud(101, name, start, new DownloadProgressHandler() {
            @Override
            protected void onProgress(long bytesRead, long contentLength, boolean done) {
                m_progress[0] = bytesRead;
                m_progress[1] = done ? 1 : 0;
            }
        }, new ResultStringCallBack() {
            @Override
            public void onSuccess(Map<String, String> map) {
                m_result[0] = map.get("path");
            }

            @Override
            public void onFailure(String string) {
                m_result[0] = string;
            }
        });
        Host.waitFor(() -> m_result[0] != null);
    }

    @Test
    public void downloadsACloudFileAndResumesAPartOne() throws Exception {
        byte[] content = CONTENT.getBytes(StandardCharsets.UTF_8);
        File file = new File(Environment.getExternalStorageDirectory(), "evvomex/cloud/创业计划书.txt");
        download("创业计划书.txt", 0);
        assertEquals(file.getPath(), m_result[0]);
        assertEquals(CONTENT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Progress is reported apart from the result, so the test waits separately for the done
        // flag before checking the total, which equals the UTF-8 byte length.
        Host.waitFor(() -> m_progress[1] == 1);
        assertEquals(content.length, m_progress[0]);

        // a download broken off after 10 bytes goes on from there
        Files.write(file.toPath(), java.util.Arrays.copyOf(content, 10));
        // The start offset matches the 10 bytes already on disk, so the full text results only if
        // the download appends the remaining bytes after them.
        download("创业计划书.txt", 10);
        assertEquals(CONTENT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileTheCloudDoesNotHaveFails() {
        download("没有的文件.txt", 0);
        assertEquals("下载失败", m_result[0]);
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "evvomex/cloud/没有的文件.txt").exists());
    }
}
