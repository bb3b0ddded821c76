/*
 * Loads remote images into ImageViews through the Universal Image Loader singleton, which Init
 * must configure before any display call. Every header helper goes through defaultImage.
 * defaultImage uses a single placeholder drawable for loading, failure and empty URL, with memory
 * caching on. Other helpers build user and group header URLs from an id, and the chat image URL
 * from query parameters.
 */
package cn.evvomex.utils.imageutil;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.evvomex.R;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.Cmd;

/**
 * 网络图片加载(Universal Image Loader)
 */
public class ImageLoaderUtil {

    public static void Init(Context context) {
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
    }

    public static void defaultImage(ImageView imageView, String szUrl) {
        defaultImage(imageView, szUrl, R.drawable.image_default);
    }

    /** 加载中、失败或没有地址时显示 resId */
    public static void defaultImage(ImageView imageView, String szUrl, int resId) {
        // A new options object is built on each call; cacheInMemory lets later calls for the same
        // URL reuse the decoded bitmap.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(resId)
                .showImageOnFail(resId)
                .showImageForEmptyUri(resId)
                .cacheInMemory(true)
                .build();
        displayImage(imageView, options, szUrl);
    }

    public static void displayImage(ImageView imageView, DisplayImageOptions options, String szUrl) {
        ImageLoader.getInstance().displayImage(szUrl, imageView, options);
    }

    /** 用户头像 */
    public static void setHeader(ImageView imageView, ImsUserInfo userInfo) {
        // The URL is the base URL plus UserHeader/<user id>.png; user id 15 gives
        // UserHeader/15.png.
        defaultImage(imageView, Cmd.HttpBaseUrl + "UserHeader/" + userInfo.m_ulUserID + ".png");
    }

    /** 聊天图片(消息号、"user"/"group"、消息中的第几张、显示宽高) */
    public static String GetChatImageUrl(String szMsgId, String szType, long ulBmpNum, int nWidth, int nHeight) {
        // Values are joined without URL encoding: ("m1", "group", 0, 100, 80) ends in
        // ChatImage?msgid=m1&type=group&bmpnum=0&width=100&height=80. The prefix is Cmd.HttpUrl,
        // not the Cmd.HttpBaseUrl that the header helpers use.
        return Cmd.HttpUrl + "ChatImage?msgid=" + szMsgId + "&type=" + szType + "&bmpnum=" + ulBmpNum
                + "&width=" + nWidth + "&height=" + nHeight;
    }

    /** 用户头像(只知道头像号时) */
    public static void setHeader(ImageView imageView, long ulUserId) {
        defaultImage(imageView, Cmd.HttpBaseUrl + "UserHeader/" + ulUserId + ".png");
    }

    /** 群头像(系统头像号) */
    public static void setGroupHeader(ImageView imageView, long ulGroupHeader) {
        // Group headers fall back to R.mipmap.group10 instead of the user default image.
        defaultImage(imageView, Cmd.HttpBaseUrl + "GroupHeader/" + ulGroupHeader + ".png", R.mipmap.group10);
    }

    /** 群头像(自定义图片的地址) */
    public static void setGroupHeader(ImageView imageView, long ulGroupHeader, String szUrl) {
        // ulGroupHeader is not used here; only szUrl is loaded.
        defaultImage(imageView, szUrl, R.mipmap.group10);
    }
}
