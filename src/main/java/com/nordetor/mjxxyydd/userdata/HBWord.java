/*
 * One picture-book word with its ids, text, picture and audio.
 */
package com.nordetor.mjxxyydd.userdata;

public class HBWord {
    public int book_id, unit_id, word_id, index;
    public String worden, wordzh, phonetic, photo, photourl, audio, audiourl;
}
