/*
 * Picks a small icon resource from a file name's extension, case-insensitively.
 */
package cn.evvomex.view;

import android.content.Context;

import java.util.Locale;

import cn.evvomex.R;

/**
 * 文件图标
 */
public class FileTool {

    /** 按文件扩展名取小图标: 图片、文档、其他 */
    public static int getFileSmallIcon(Context context, String szFileName) {
        // A fixed locale makes "PHOTO.JPG" match; matches() needs the whole name to fit, so only
        // the last extension counts: "a.png.txt" gets the document icon.
        String szName = szFileName.toLowerCase(Locale.ENGLISH);
        if (szName.matches(".*\\.(jpg|jpeg|png|gif|bmp)")) {
            return R.mipmap.icon_small_image;
        } else if (szName.matches(".*\\.(txt|doc|docx|xls|xlsx|ppt|pptx|pdf)")) {
            return R.mipmap.icon_small_doc;
        }
        return R.mipmap.icon_small_file;
    }
}
