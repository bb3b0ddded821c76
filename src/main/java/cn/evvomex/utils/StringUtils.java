/*
 * Null-safe emptiness checks for strings, collections and text fields, plus an MD5 helper that
 * returns a hex digest.
 */
package cn.evvomex.utils;

import android.widget.EditText;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

    /**
     * Whitespace-only input counts as empty, because getEditText trims first: "  " becomes "".
     */
    public static boolean isEmpty(EditText editText) {
        return isEmpty(getEditText(editText));
    }

    /** 输入框去掉首尾空白的内容 */
    public static String getEditText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /** 32 位小写 MD5 */
    public static String MD5(String szText) {
        try {
            // The text is UTF-8 encoded before hashing. Signum 1 makes BigInteger read the 16-byte
            // digest as unsigned, and %032x pads leading zeros, so the result is always 32
            // characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(szText.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
