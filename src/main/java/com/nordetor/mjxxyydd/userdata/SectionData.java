package com.nordetor.mjxxyydd.userdata;

import com.nordetor.mjxxyydd.columns.diandu.DianduMain;

import java.util.ArrayList;

/**
 * A section of a read-along unit, filled by Gson from the section list reply.
 */
public class SectionData {
    public int _id, page_start, page_end;
    public String sectionname, sectioncn, photo, photourl;
    public ArrayList<DianduMain.DialogItem> dialogdatalist;
}
