package cn.evvomex.utils;

import java.util.Collection;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String szText) {
        return szText == null || szText.length() == 0;
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
