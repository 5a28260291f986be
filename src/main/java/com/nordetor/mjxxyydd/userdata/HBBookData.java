/*
 * Plain data for one picture book: ids, position, name, grade and picture.
 */
package com.nordetor.mjxxyydd.userdata;

public class HBBookData {
    public int _id, index;
    public String name, grade, photo, photourl;
}
