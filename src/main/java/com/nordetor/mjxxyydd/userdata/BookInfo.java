package com.nordetor.mjxxyydd.userdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The current book: its units and per-book settings. UnitInfo is filled by Gson from the
 * /bookdata/allunit reply, so its field names are the reply's keys.
 */
public class BookInfo {
    public int m_BookID;
    public String m_BookName, m_GradeSem, m_bookPhoto;
    public boolean m_actived, m_exerbookrefresh, m_videobookrefresh, m_hasGamePara;
    public UnitInfo m_CurrentUnit;
    public ArrayList<UnitInfo> m_unitlist, m_Studyingunitlist;
    public int m_StudyingUnitIndex, m_AddLetter, m_gametype;
    public int m_ContinueStartSecond, m_ContinueDecRate, m_ContinueStartCross, m_ContinueDecCross, m_ContinueShowRate, m_ContinueDecLetter;

    /** The unit of m_unitlist with that _id, or null. */
    public UnitInfo findUnitByID(int id) {
        if (m_unitlist != null)
            for (UnitInfo unit : m_unitlist)
                if (unit._id == id) return unit;
        return null;
    }

    /** Stores the chosen book id, read as "BookID" from "YSMJFiles" when the app starts. */
    public static void setBookID(Context context, int id) {
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("BookID", id).apply();
    }

    public static class UnitInfo {
        // _id: -100 word book, -200 favourites, -300 search, -400 exercise book.
        public int _id, _index, StudyingIndex, StudyingPage, userType, freecount;
        public int is_diandu2, is_exercise, is_lesson, is_notes, is_text, is_word2;
        public int exerlastscore, m_Exerstate, m_exerCount;
        public String unitname, unittitle, namecn, photo, photourl, fullName, exerrightrate;
        public boolean dataupdated;
        public Date m_ExerStarttime;
        public ArrayList<ExerData> m_exerlist;
        public ArrayList<PatternData> m_patternlist;
        public ArrayList<HashMap<String, Object>> m_classlist, m_noteslist, m_songlist, m_videolist;
        public SectionData m_cursection;
        public ArrayList<SectionData> m_sectionlist;
        public ArrayList<model.TextInfo> m_textlist;

        /** Empties the video list before a new search fills it. */
        public void clearData() {
            m_videolist = new ArrayList<>();
        }
    }
}
