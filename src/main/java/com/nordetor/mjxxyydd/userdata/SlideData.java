/*
 * One slide picture and its display time, Serializable so it can go into a Bundle.
 */
package com.nordetor.mjxxyydd.userdata;

import java.io.Serializable;

public class SlideData implements Serializable {
    public String photo, photourl;
    // ms
    public int slidetime;
}
