package com.nordetor.mjxxyydd.userdata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State the screens of one column hand to each other.
 */
public class DataSave {
    // Games. Game_select_unitindex -100 is the continue mode.
    public static int Game_continue_answercount, Game_continue_correctcount, Game_continue_index, Game_select_unitindex;
    public static String Game_select_unitid;
    public static ArrayList<GameUnit> Game_unitlist;
    // Picture books
    public static int hb_select_bookid, hb_select_pageposition, hb_select_wordposition;
    public static String hb_select_bookname;
    public static ArrayList<HBWord> hb_wordlist;
    // Listening. listening_exercise_state is 0, 1, 10 or 11.
    public static int listening_current_index, listening_exercise_state, listening_unit_id;
    public static String listening_unit_name;
    public static ArrayList<ListeningData> listening_exercise_list;
    // Phonetics
    public static ArrayList<WordData> phonetic_words;
    // Rhymes
    public static int rhyme_selected_index, rhyme_unit_id;
    public static String rhyme_song_name, rhyme_unit_name;
    public static ArrayList<HashMap<String, Object>> rhyme_videolist;
    // Spoken
    public static int spoken_spokenindex, spoken_unit_id;
    public static ArrayList<QuanoViaData> spoken_spokenlist;
}
