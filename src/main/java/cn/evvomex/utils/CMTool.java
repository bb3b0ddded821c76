package cn.evvomex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 通用工具
 */
public class CMTool {

    private static Context m_context;
    private static ProgressDialog m_progressDialog;

    public static void Init(Context context) {
        m_context = context.getApplicationContext();
    }

    public static void toast(String szText) {
        Toast.makeText(m_context, szText, Toast.LENGTH_SHORT).show();
    }

    /** 显示加载中对话框(同一时间只有一个) */
    public static void progressDialogShow(Context context, String szMessage, boolean bCancelable) {
        progressDialogDismiss();
        m_progressDialog = new ProgressDialog(context);
        m_progressDialog.setMessage(szMessage);
        m_progressDialog.setCancelable(bCancelable);
        m_progressDialog.show();
    }

    public static void progressDialogDismiss() {
        if (m_progressDialog != null) {
            if (m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
            }
            m_progressDialog = null;
        }
    }
}
