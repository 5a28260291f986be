package com.nordetor.mjxxyydd.userdata;

public class QuanoViaData {
    // needbuystate: 1..99 needs the book; +100 once the book is activated.
    public int wordid, needbuystate;
    public String worden, wordcn, phonetic, photo, photourl, video, videourl;
}
