/*
 * One sentence pattern with its translation, audio, picture, media and notes.
 */
package com.nordetor.mjxxyydd.userdata;

public class PatternData {
    public int _id, mediatype;
    public String pattern, patterncn, audio, audiourl, photo, photoUrl, media, mediaUrl, mediaen, mediazh, notes;
}
