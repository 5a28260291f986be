package com.nordetor.mjxxyydd.userdata;

public class DTWordData {
    public int _id, unitid;
    // wordcn uses "|" for line breaks.
    public String worden, wordcn, phonetic, audio0, audio1;
}
