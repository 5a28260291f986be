/*
 * One listed unit with English and Chinese names and a picture.
 */
package com.nordetor.mjxxyydd.userdata;

public class SmallUnitData {
    public int _id, userType, index, is_song, is_word;
    public String unitname, nameen, namecn, photo, photourl;
}
