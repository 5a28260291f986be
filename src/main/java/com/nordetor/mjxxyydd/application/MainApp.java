package com.nordetor.mjxxyydd.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the state that the screens share (user, book, paths, screen size).
 */
public class MainApp extends Application {
    public static MainApp instance;
    public static UserInfo userInfo = new UserInfo();
    public static BookInfo bookInfo = new BookInfo();
    public static String filesPath, videoCachePath;
    public static String deviceId = "", wxAppId = "", sizeLimit = "1.0";
    public static boolean adsDisabled;
    public static int screenWidth, screenHeight;
    public static float scale;
    /**
     * The one setting that points every backend and media URL at another server: its scheme, host
     * and port replace those of the URL. Read from the system property "mjxxyydd.server"; empty
     * leaves the URLs as written.
     */
    public static String serverUrl = System.getProperty("mjxxyydd.server", "");
    public final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        serverUrl = System.getProperty("mjxxyydd.server", serverUrl);
        filesPath = getFilesDir().getAbsolutePath();
        videoCachePath = getCacheDir().getAbsolutePath() + "/video";
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        scale = dm.density;
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = id == null ? "" : id;
        loadState(this);
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Replaces the scheme, host and port of url with serverUrl, when that setting is set.
     */
    public static String rewriteUrl(String url) {
        if (serverUrl == null || serverUrl.isEmpty() || url == null) return url;
        int start = url.indexOf("://");
        if (start < 0) return url;
        int path = url.indexOf('/', start + 3);
        return serverUrl + (path < 0 ? "/" : url.substring(path));
    }

    public static final ProxyServer proxyServer = new ProxyServer();

    public static ProxyServer getProxyServer() {
        return proxyServer;
    }

    /**
     * The media cache in its plainest form: for "<source url>&filename=<name>" the file
     * videoCachePath/<name> when it is already cached, else the source URL to stream.
     */
    public static class ProxyServer {
        public String getProxyUrl(String url) {
            int at = url.lastIndexOf("&filename=");
            if (at < 0) return rewriteUrl(url);
            File cached = new File(videoCachePath, url.substring(at + "&filename=".length()));
            if (cached.isFile() && cached.length() > 0) return cached.getAbsolutePath();
            return rewriteUrl(url.substring(0, at));
        }
    }

    /**
     * Reloads the book and the user with their saved settings from "YSMJFiles", as at a start:
     * Advert calls it when it restarts the app (after a book change or a payment).
     */
    public static void loadState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        bookInfo = new BookInfo();
        userInfo = new UserInfo();
        bookInfo.m_BookID = prefs.getInt("BookID", 0);
        userInfo.m_UserID = prefs.getInt("UserID", 0);
        userInfo.m_openAudio = prefs.getBoolean("OpenAudio", userInfo.m_openAudio);
        userInfo.m_letterSound = prefs.getBoolean("LetterSound", userInfo.m_letterSound);
        userInfo.m_autoNext = prefs.getBoolean("AutoNext", userInfo.m_autoNext);
        userInfo.m_autoNextInterval = prefs.getInt("AutoNextInterval", userInfo.m_autoNextInterval);
        userInfo.m_autoNextRepeat = prefs.getInt("AutoNextRepeat", userInfo.m_autoNextRepeat);
    }

    /**
     * Shows an advertisement over activity when one is due (kind 3: after a video search). The
     * tree holds no advertisement screen to show, so none is ever due.
     */
    public void showAdIfDue(Activity activity, int kind) {
    }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities))
            activity.finish();
    }

    public static void exitApp() {
        if (instance != null)
            instance.finishAllActivities();
    }

    public class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    }
}
