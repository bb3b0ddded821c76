/*
 * Checks for a newer build and offers it. CheckUpdateImmediately downloads a JSON map from
 * Cmd.HttpVesionUrl, keeps it in the instance and compares its versionCode with the installed one.
 * ShowUpdate reads the title, text and download url from that map, so it must follow a check that
 * loaded it on the same instance; the positive button opens the url with ACTION_VIEW.
 */
package cn.evvomex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.JsonUtil;

/**
 * 版本更新: 读取 Cmd.HttpVesionUrl 的 ver.json(versionCode、versionName、url、content),
 * 比本应用的 versionCode 新时提示下载
 */
public class AppUpdate {

    private Context m_context;
    private Map<String, String> m_mapVersion;

    private AppUpdate(Context context) {
        // Keeps the application context, so the instance does not hold on to the activity.
        m_context = context.getApplicationContext();
    }

    /** 每次检查用一个新实例(保存本次读到的版本信息) */
    public static AppUpdate GetInstance(Activity activity) {
        return new AppUpdate(activity);
    }

    /** 在工作线程调用: 服务器上的版本比本应用新时返回 true */
    public boolean CheckUpdateImmediately() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Cmd.HttpVesionUrl).openConnection();
            // try-with-resources closes the reader after parsing.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                m_mapVersion = JsonUtil.gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                }.getType());
            }
            int nVersionCode = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionCode;
            // Strictly greater: server 12 against installed 11 gives true, 11 against 11 gives
            // false. Any exception, including a network error, a missing key or non-numeric text,
            // also gives false.
            return Integer.parseInt(m_mapVersion.get("versionCode")) > nVersionCode;
        } catch (Exception e) {
            return false;
        }
    }

    /** 提示新版本; 立即更新时打开下载地址 */
    public void ShowUpdate(View view, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本 " + m_mapVersion.get("versionName"));
        builder.setMessage(m_mapVersion.get("content"));
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_mapVersion.get("url"))));
            }
        });
        // A null listener only closes the dialog.
        builder.setNegativeButton("以后再说", null);
        builder.show();
    }
}
