package com.nordetor.mjxxyydd.userdata;

public class ExerData {
    // score5: -1 not scored yet, else 0..5. exertime in ms.
    public int _id, qtype, index, score5 = -1, score100, exertime;
    public String question, answer, items, media, mediaurl, note, prompt, instruction, title, useranswer, useraudio;
    public boolean submited, is_recording;
}
