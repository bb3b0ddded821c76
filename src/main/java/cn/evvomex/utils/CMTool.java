/*
 * Static helpers used across the app: chat text conversion between emotion names, two-digit
 * emotion codes and img tags, time, size and number formatting, dp and screen measurements, QR
 * code creation and saving, and small view, dialog and network utilities. Init must run first: it
 * stores the application context that toast, dip2px(int) and getWindowWidth read, and sets PIC_DIR
 * and RECORD_DIR used by the bitmap savers. The index in m_emotionChian is both the code number
 * and the img src value, so the three emotion methods depend on its order.
 */
package cn.evvomex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.user.UserChatActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.cmdpacket.CmdPacketToModel;
import cn.evvomex.viewModel.UtilModel;

/**
 * 通用工具
 */
public class CMTool {

    private static Context m_context;
    private static ProgressDialog m_progressDialog;

    /** 图片和录音的目录 */
    public static String PIC_DIR = "";
    public static String RECORD_DIR = "";

    /** 表情名, 序号即表情图条中的格子; 消息里的表情码为 "/:" 加两位序号 */
    public static final String[] m_emotionChian = {
            "微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡", "大哭",
            "尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "酷", "冷汗", "抓狂", "吐",
            "偷笑", "可爱", "白眼", "傲慢", "饥饿", "困", "惊恐", "流汗", "憨笑", "大兵",
            "奋斗", "咒骂", "疑问", "嘘", "晕", "折磨", "衰", "骷髅", "敲打", "再见",
            "擦汗", "抠鼻", "鼓掌", "糗大了", "坏笑", "左哼哼", "右哼哼", "哈欠", "鄙视", "委屈",
            "快哭了", "阴险", "亲亲", "吓", "可怜", "菜刀", "西瓜", "啤酒", "篮球", "乒乓"};

    private static final String IMAGE_CODE = "/:<bo>";
    /** 群消息里的图片码 */
    private static final String GROUP_IMAGE_CODE = "/:<bo";

    /** 群类型, 序号即类型号(3、5 未用) */
    private static final String[] GROUP_TYPES = {"未分类", "创业交流", "行业交流", "同学校友", "兴趣爱好", "同事",
            "政策咨询", "技术交流", "投资融资", "人才招聘", "培训学习", "产品推广", "企业服务", "生活服务"};
    /**
     * Matches "/:" followed by exactly two digits; group 1 is the index into m_emotionChian.
     */
    private static final Pattern EMOTION_CODE = Pattern.compile("/:(\\d\\d)");

    public static void Init(Context context) {
        m_context = context.getApplicationContext();
        // External app storage can be unavailable, in which case getExternalFilesDir returns null
        // and internal storage is used.
        File root = m_context.getExternalFilesDir(null);
        if (root == null) {
            root = m_context.getFilesDir();
        }
        PIC_DIR = root.getAbsolutePath() + "/pic";
        RECORD_DIR = root.getAbsolutePath() + "/record";
        new File(PIC_DIR).mkdirs();
        new File(RECORD_DIR).mkdirs();
    }

    public static void toast(String szText) {
        Toast.makeText(m_context, szText, Toast.LENGTH_SHORT).show();
    }

    /** 显示加载中对话框(同一时间只有一个) */
    public static void progressDialogShow(Context context, String szMessage, boolean bCancelable) {
        // Closes any dialog still showing so at most one exists; progressDialogDismiss also resets
        // m_progressDialog to null.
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

    /** 打开与某人的私聊: 好友资料取自好友列表, 否则向服务器取 */
    public static void jumpContact(final Activity activity, final long ulUserId) {
        // Users already known to the application open at once; otherwise the chat opens only after
        // the server replies.
        ImsUserInfo userInfo = ((MyApplication) activity.getApplication()).GetUserInfo(ulUserId);
        if (userInfo != null) {
            OpenUserChat(activity, userInfo);
            return;
        }
        UtilModel.FetchList(null, UtilHttpRequest.getIUserResource().FetchUserInfo(ulUserId), new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList list) {
                OpenUserChat(activity, new ImsUserInfo(CmdPacketToModel.onFetchCmdPacket(list).get(0)));
            }

            @Override
            public void onFailure(String string) {
                toast("获取联系人信息失败");
            }
        });
    }

    private static void OpenUserChat(Activity activity, ImsUserInfo userInfo) {
        Intent intent = new Intent(activity, UserChatActivity.class);
        intent.putExtra("cn.evvomex.ImsUserInfo", userInfo);
        activity.startActivity(intent);
        // Called right after startActivity so the slide animation applies to this transition.
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * ulTime is in seconds and is scaled to milliseconds for Date; Locale.CHINA fixes the language
     * and the device time zone is used.
     */
    public static String getFormatedTime(long ulTime) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ulTime * 1000));
    }

    public static String getOnlineStatus(short usStatus) {
        switch (usStatus) {
            case Cmd.IMS_USER_STATUS_ONLINE:
                return "在线";
            case Cmd.IMS_USER_STATUS_BUSY:
                return "忙碌";
            case Cmd.IMS_USER_STATUS_LEAVE:
                return "离开";
            default:
                return "离线";
        }
    }

    /** 输入框里的表情 "&&$&名称&$&&" 换成表情码 */
    public static String ChinaToEmotionReplace(String szText) {
        for (int i = 0; i < m_emotionChian.length; i++) {
            // Example: "&&$&发呆&$&&" (index 3) becomes "/:03"; Locale.US keeps the digits ASCII,
            // and with 60 names every code is two digits.
            szText = szText.replace("&&$&" + m_emotionChian[i] + "&$&&", String.format(Locale.US, "/:%02d", i));
        }
        return szText;
    }

    /** 表情码换成 "[名称]", 图片码(私聊或群)换成 "[图片]" */
    public static String EmotionToChianReplace(String szText) {
        // The longer private image code is replaced first; otherwise the group code would match
        // its first five characters and leave a stray ">" after "[图片]".
        Matcher matcher = EMOTION_CODE.matcher(szText.replace(IMAGE_CODE, "[图片]").replace(GROUP_IMAGE_CODE, "[图片]"));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // Example: "/:13" becomes "[呲牙]"; an index past the table, such as "/:75", is left as
            // written.
            String szName = index < m_emotionChian.length ? "[" + m_emotionChian[index] + "]" : matcher.group();
            // quoteReplacement stops "$" or "\" in the inserted text from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(szName));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** "[名称]" 换成 &lt;img src="序号"&gt;, 供 Html.fromHtml 取表情图 */
    public static String EmotionReplace(String szText) {
        for (int i = 0; i < m_emotionChian.length; i++) {
            // Example: "[微笑]" becomes <img src="0">; "[图片]" is not a name and stays as text.
            szText = szText.replace("[" + m_emotionChian[i] + "]", "<img src=\"" + i + "\">");
        }
        return szText;
    }

    public static int dip2px(int dp) {
        return dip2px(m_context, dp);
    }

    public static int dip2px(Context context, int dp) {
        return Dp2Px(context, dp);
    }

    public static int getWindowWidth() {
        return getWindowsWidth(m_context);
    }

    public static int getWindowsWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowsHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** 图片在 maxWidth x maxHeight(dp)内按比例缩小后的宽高(像素) */
    public static int[] compressionImage(int nMaxWidth, int nMaxHeight, int nWidth, int nHeight) {
        // Scale is capped at 1 so small images are never enlarged. Example with density 2 and a
        // 100 x 100 dp box: 200 px limits, so a 400 x 100 image scales by min(1, 0.5, 2) = 0.5 to
        // 200 x 50.
        float scale = Math.min(1f, Math.min((float) dip2px(nMaxWidth) / nWidth, (float) dip2px(nMaxHeight) / nHeight));
        return new int[]{Math.round(nWidth * scale), Math.round(nHeight * scale)};
    }

    public static boolean SaveBmp(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        // Creates the parent folder, such as PIC_DIR/user, before opening the stream.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes PNG data; PNG is lossless, so the quality value 100 has no effect. An
            // IOException, including one from closing the stream, returns false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static void CopyFile(String szSrc, String szDst) throws IOException {
        try (InputStream in = new FileInputStream(szSrc); OutputStream out = new FileOutputStream(szDst)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, ending the loop; the destination is overwritten,
            // and both streams close even when an exception propagates.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** 二维码图片 */
    public static Bitmap Create2DCode(Context context, String szText) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Example: at density 3 the code is 600 x 600 pixels, giving a 360000-entry pixel array.
        int size = dip2px(context, 200);
        BitMatrix matrix = new QRCodeWriter().encode(szText, BarcodeFormat.QR_CODE, size, size, hints);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // BitMatrix.get takes x then y, while the array is row-major, hence y * size + x.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /** 用户二维码存为 PIC_DIR/user/<id>-scan.bmp */
    public static void saveUserBitmap(Bitmap bitmap, long ulUserId) {
        // Example: user 42 is saved to PIC_DIR/user/42-scan.bmp; the boolean result of SaveBmp is
        // not returned.
        SaveBmp(bitmap, new File(PIC_DIR + "/user/" + ulUserId + "-scan.bmp"));
    }

    /** 群二维码存为 PIC_DIR/group/<id>-scan.bmp */
    public static void saveGroupBitmap(Bitmap bitmap, long ulGroupId) {
        SaveBmp(bitmap, new File(PIC_DIR + "/group/" + ulGroupId + "-scan.bmp"));
    }

    public static String getGroupType(long ulType) {
        // The range is checked on the long before the int cast, so large values cannot wrap into a
        // valid index; out-of-range types fall back to the first entry.
        return ulType >= 0 && ulType < GROUP_TYPES.length ? GROUP_TYPES[(int) ulType] : GROUP_TYPES[0];
    }

    /** 关键字标红, 供 Html.fromHtml 显示 */
    public static String SetRedText(String szText) {
        return "<font color='red'>" + szText + "</font>";
    }

    /** 弹出软键盘 */
    public static void showSoftKeyBoard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * 按宽高比设置 LinearLayout 里控件的大小: 宽为屏幕宽度 * fScale 再减去 fMarginDp,
     * 高按 nWidth:nHeight 的比例(如 720x240 的图在任意屏幕上等比铺满)
     */
    public static void setHeightLinearLayout(Context context, View view, int nWidth, int nHeight, float fScale, float fMarginDp) {
        // Example: a 1080 px screen, fScale 1 and a 20 dp margin at density 3 give 1080 - 60 =
        // 1020 wide, and a 720:240 ratio gives 1020 * 240 / 720 = 340 high.
        int width = (int) (getWindowsWidth(context) * fScale - fMarginDp * context.getResources().getDisplayMetrics().density);
        // A new LayoutParams replaces the old one, so margins and weight previously set on the
        // view are not kept.
        view.setLayoutParams(new LinearLayout.LayoutParams(width, width * nHeight / nWidth));
    }

    /** 是否为整数(null 不是) */
    public static boolean isInteger(String szText) {
        // Allows one leading minus only: "-12" passes, "+12" and "" do not.
        return szText != null && szText.matches("-?\\d+");
    }

    /** 时间(秒) -> "yyyy-MM-dd HH:mm" */
    public static String getAllTime(long ulTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ulTime * 1000));
    }

    /** 文件大小: B / KB / MB / GB */
    public static String getFileSize(long ulSize) {
        if (ulSize < 1024) {
            return ulSize + "B";
        } else if (ulSize < 1024 * 1024) {
            // Locale.ENGLISH keeps "." as the decimal mark. Example: 1536 bytes gives "1.5KB";
            // values under 1024, including negatives, print as whole bytes.
            return String.format(Locale.ENGLISH, "%.1fKB", ulSize / 1024.0);
        } else if (ulSize < 1024 * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1fMB", ulSize / 1024.0 / 1024.0);
        }
        return String.format(Locale.ENGLISH, "%.1fGB", ulSize / 1024.0 / 1024.0 / 1024.0);
    }

    /** 在 anchor 下方弹出 */
    public static void showPopupdown(PopupWindow popupWindow, View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public static int getScreenWidth(Context context) {
        return getWindowsWidth(context);
    }

    public static int Dp2Px(Context context, float dp) {
        // Adding 0.5 before truncation rounds positive results to nearest: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 按列数等分屏幕宽度(减去 nMarginDp 的边距), 高度按 nWidth:nHeight 的比例; view 的父布局是 RelativeLayout
     */
    public static void setHeightRelativeLayout(Context context, View view, int nWidth, int nHeight, int nColumns, int nMarginDp) {
        // Example: a 1080 px screen, 30 dp margin at density 3 and 3 columns give (1080 - 90) / 3
        // = 330 px wide; a 1:1 ratio gives 330 high.
        int width = (getScreenWidth(context) - Dp2Px(context, nMarginDp)) / nColumns;
        // Reuses the existing params, so the cast fails unless they are RelativeLayout params;
        // other settings in them are kept.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = width * nHeight / nWidth;
        view.setLayoutParams(params);
    }

    /** 列表行上的操作面板从右侧滑入 */
    public static void showTools(Context context, View view) {
        // Starts one screen width to the right and slides to its laid-out position in 200 ms.
        TranslateAnimation animation = new TranslateAnimation(getScreenWidth(context), 0, 0, 0);
        animation.setDuration(200);
        view.startAnimation(animation);
    }

    /** 操作面板向右滑出后移除 */
    public static void hideTools(final Context context, final View view) {
        TranslateAnimation animation = new TranslateAnimation(0, getScreenWidth(context), 0, 0);
        animation.setDuration(200);
        view.startAnimation(animation);
        // Removal waits the same 200 ms as the animation, so the view disappears only after
        // sliding out; changing one duration means changing both.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideToolsFast(context, view);
            }
        }, 200);
    }

    /** 立即移除操作面板 */
    public static void hideToolsFast(Context context, View view) {
        view.clearAnimation();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** 当前是否有可用网络 */
    public static boolean CheckNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 是否为 11 位手机号 */
    public static boolean getIsMobile(String szMobile) {
        // Requires exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more.
        return szMobile != null && szMobile.matches("1[3-9]\\d{9}");
    }

    /** 短信中的数字(验证码) */
    public static String getNum(String szText) {
        // Keeps every digit in order, so "code 12 34" gives "1234"; text without digits gives "".
        return szText.replaceAll("[^0-9]", "");
    }
}
