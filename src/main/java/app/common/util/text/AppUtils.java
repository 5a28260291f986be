package app.common.util.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.media.HttpRequestTask;

/**
 * Static helpers for strings, paths, request parameters, preferences and row layouts.
 */
public class AppUtils {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder joinBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** Appends a and b to sb, e.g. a path: sb "files/book", 3, "/img/". */
    public static String appendToString(StringBuilder sb, Object a, Object b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendToString(StringBuilder sb, Object a, Object b, Object c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static <K, V> HashMap<K, V> mapOf(K k1, V v1) {
        HashMap<K, V> map = new HashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static <K, V> HashMap<K, V> mapOf(K k1, V v1, K k2, V v2) {
        HashMap<K, V> map = mapOf(k1, v1);
        map.put(k2, v2);
        return map;
    }

    /** Puts key = id into map, then adds the common params to params and signs them for task. */
    public static void putAndAttach(int id, Map<String, String> map, String key, HttpRequestTask task, Map<String, String> params) {
        map.put(key, String.valueOf(id));
        task.addCommonParams(params);
    }

    /** Puts k1 = id and k2 = v2 into map. */
    public static void putTwo(int id, Map<String, ? super String> map, String k1, String k2, String v2) {
        map.put(k1, String.valueOf(id));
        map.put(k2, v2);
    }

    /** Gives task the two params plus the common ones. */
    public static void applyParams(String k1, String v1, String k2, String v2, HttpRequestTask task) {
        task.addCommonParams(mapOf(k1, v1, k2, v2));
    }

    public static SharedPreferences.Editor editPrefs(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode).edit();
    }

    /** The path is a file with content. */
    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    /** sb from start without its last n characters. */
    public static String trimEnd(StringBuilder sb, int n, int start) {
        return sb.substring(start, Math.max(start, sb.length() - n));
    }

    /** Sets the row's orientation and gravity and returns new params of width x height. */
    public static LinearLayout.LayoutParams createLayoutParams(LinearLayout row, int orientation, int gravity, int width, int height) {
        row.setOrientation(orientation);
        row.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }
}
