/*
 * Wraps one private SharedPreferences file as static getters and setters for string, boolean and
 * long values. Init must run before any other call, since every method uses the field it sets.
 * Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package cn.evvomex.utils.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置(SharedPreferences)
 */
public class SetMgr {

    /**
     * Null until Init; each Init call replaces it.
     */
    private static SharedPreferences m_preferences;

    public static void Init(Context context) {
        m_preferences = context.getSharedPreferences("evvomex", Context.MODE_PRIVATE);
    }

    public static String GetString(String szKey, String szDefault) {
        return m_preferences.getString(szKey, szDefault);
    }

    public static void PutString(String szKey, String szValue) {
        m_preferences.edit().putString(szKey, szValue).apply();
    }

    public static boolean GetBoolean(String szKey, boolean bDefault) {
        return m_preferences.getBoolean(szKey, bDefault);
    }

    public static void PutBoolean(String szKey, boolean bValue) {
        m_preferences.edit().putBoolean(szKey, bValue).apply();
    }

    public static long GetLong(String szKey, long ulDefault) {
        return m_preferences.getLong(szKey, ulDefault);
    }

    public static void PutLong(String szKey, long ulValue) {
        m_preferences.edit().putLong(szKey, ulValue).apply();
    }
}
