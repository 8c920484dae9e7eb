/*
 * Wraps one private SharedPreferences file, named after this class's simple name, in typed getters
 * and a type-dispatching put. Getters without a default return "", false, 0 or 0L for missing
 * keys. String arrays are stored as one ":"-joined string and split back on read. Every write goes
 * through commit, so it finishes before the call returns.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SP本地缓存类
 *
 */
public class SPDataUtils {

    /**
     * 获取SP
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // Each call looks up the same named file, so all methods share one store.
        return context.getSharedPreferences(SPDataUtils.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * 获取编辑器
     */
    private static SharedPreferences.Editor getEdit(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static String getString(Context context, String key) {
        return getSharedPreferences(context).getString(key, "");
    }

    public static String getString(Context context, String key, String def) {
        return getSharedPreferences(context).getString(key, def);
    }

    public static boolean getBoolean(Context context, String key) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static float getFloat(Context context, String key) {
        return getSharedPreferences(context).getFloat(key, 0f);
    }

    public static long getLong(Context context, String key) {
        return getSharedPreferences(context).getLong(key, 0L);
    }

    public static int getInt(Context context, String key) {
        return getSharedPreferences(context).getInt(key, 0);
    }

    public static String[] getStringArray(Context context, String key) {
        String s = getString(context, key);
        // ["a","b"] is stored as "a:b" and read back as two elements; an element holding ":" comes
        // back split, and a missing key gives one empty element.
        String[] strings = s.split(":");
        return strings;
    }

    public static Map<String, ?> getAll(Context context) {
        return getSharedPreferences(context).getAll();
    }

    public static boolean contains(Context context, String key) {
        return getSharedPreferences(context).contains(key);
    }

    /**
     * 存储
     */
    public static void put(Context context, String key, Object data) {
        SharedPreferences.Editor editor = getEdit(context);

        // Values of any other type, or null, match no branch: nothing is stored, but commit still
        // runs.
        if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof String[]) {
            String[] data2 = (String[]) data;
            StringBuilder stringB = new StringBuilder();
            for (int i = 0; i < data2.length; i++) {
                if (i != 0) {
                    stringB.append(":");
                }
                stringB.append(data2[i]);
            }
            editor.putString(key, stringB.toString());
        }

        // commit writes synchronously; its boolean result is ignored, so a failed write goes
        // unnoticed.
        editor.commit();
    }
    /**
     * 删除
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getEdit(context);

        editor.remove(key);

        editor.commit();
    }

    /**
     * 清空所有数据
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getEdit(context);

        editor.clear();

        editor.commit();
    }

}
