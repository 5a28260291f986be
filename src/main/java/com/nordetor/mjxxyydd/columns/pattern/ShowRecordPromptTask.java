/*
 * Posted to the UI thread when a recording ends; it refreshes the record row at recordIndex and
 * resets the record button's text and icon level.
 */
package com.nordetor.mjxxyydd.columns.pattern;

public class ShowRecordPromptTask implements Runnable
{
    public final RecordFinishListener outer;
    public ShowRecordPromptTask(RecordFinishListener thiz)
    {
        outer=thiz;
    }
    @Override
    public void run()
    {
        patternFollow thiz=outer.outerAction.follow;
        thiz.updateRecord(thiz.recordIndex, thiz.recordIndex);
        thiz.recordText.setText("点击录音");
        thiz.recordIcon.setImageLevel(1);
    }
}
