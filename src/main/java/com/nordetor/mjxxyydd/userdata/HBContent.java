/*
 * Each page also holds the adapter that shows its examples, and each example keeps its own
 * recording, playback and score flags.
 */
package com.nordetor.mjxxyydd.userdata;

import com.nordetor.mjxxyydd.columns.huiben.hbMain;

import java.util.ArrayList;

/**
 * One page of a picture book with its example sentences.
 */
public class HBContent {
    /**
     * These ids are strings here, unlike the int ids of HBWord.
     */
    public String book_id, unit_id, word_id, name, en, zh, photo, photourl;
    public ArrayList<ExampleBean> example;
    public hbMain.ExampleListAdapter textadapter;
    public boolean scrollout;

    public static class ExampleBean {
        public String en, zh, mp3, mp3url, audiopath;
        public int score;
        public boolean if_playing_record, if_recording, if_recorded, if_scoreed;
    }
}
