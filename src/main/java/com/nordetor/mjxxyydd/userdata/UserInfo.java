/*
 * Each setter changes the field first and then writes the same value under its own key with
 * apply(), which saves in the background, and this class never reads the values back from the
 * file.
 */
package com.nordetor.mjxxyydd.userdata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The user and the sound settings. The setters also save the value in "YSMJFiles".
 */
public class UserInfo {
    /**
     * Until a setter runs, the defaults hold: repeat 1, audio and letter sound on, auto-next off
     * with an interval of 0.
     */
    public int m_UserID, m_autoNextInterval, m_autoNextRepeat = 1, Logintimes;
    public String m_CurTradeNo = "", m_WXstate = "";
    public boolean m_openAudio = true, m_letterSound = true, m_autoNext;
    public Map<String, String> paraList = new HashMap<>();

    public void setOpenAudio(Context context, boolean on) {
        m_openAudio = on;
        save(context).putBoolean("OpenAudio", on).apply();
    }

    public void setletterSound(Context context, boolean on) {
        m_letterSound = on;
        save(context).putBoolean("LetterSound", on).apply();
    }

    public void setAutoNext(Context context, boolean on) {
        m_autoNext = on;
        save(context).putBoolean("AutoNext", on).apply();
    }

    /**
     * The seconds are stored as given, with no range check, so 0 or a negative number is saved
     * too.
     */
    public void setAutoNextInterval(Context context, int seconds) {
        m_autoNextInterval = seconds;
        save(context).putInt("AutoNextInterval", seconds).apply();
    }

    public void setAutoNextRepeat(Context context, int times) {
        m_autoNextRepeat = times;
        save(context).putInt("AutoNextRepeat", times).apply();
    }

    /**
     * Each call opens a new Editor, so every setter saves only its own key.
     */
    static android.content.SharedPreferences.Editor save(Context context) {
        return context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
    }
}
