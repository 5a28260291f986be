/*
 * One unit row of the game list, with rate and time kept as strings.
 */
package com.nordetor.mjxxyydd.userdata;

public class GameUnit {
    public String unitname, gamerate, gametime;
    public int usertype, unitid, index;
}
