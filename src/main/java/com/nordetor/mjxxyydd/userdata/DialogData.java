/*
 * Plain data for one dialogue line: text, audio, picture, role and timing, with no logic.
 */
package com.nordetor.mjxxyydd.userdata;

public class DialogData {
    public int _id, keyword_id1, keyword_id2, keyword_id3, if_read;
    public String showen, readen, txtcn, mp3, mp3url, pattern, example, analysis, photo, photourl, media, mediaurl;
    public String rolename, roleinfo, rolephoto, rolephotourl, timestart, timeend;
}
