/*
 * One listening question whose items stay a raw JSONArray rather than a typed list, with start and
 * end times as strings.
 */
package com.nordetor.mjxxyydd.userdata;

import org.json.JSONArray;

public class ListeningData {
    public int _id, repeatcount, itemcount, index, score5, score100;
    public String media, mediaurl, timestart, timeend, instruction, question, questioncn, title, useranswer;
    public JSONArray items;
    public boolean submited;
}
