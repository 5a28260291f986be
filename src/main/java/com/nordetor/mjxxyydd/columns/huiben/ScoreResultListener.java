/*
 * Receives the score for a recorded take, stores it on that take's ExampleBean and refreshes the
 * list so getView shows the score icons.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.media.ScoreRequest;

import android.text.TextUtils;

public class ScoreResultListener implements ScoreRequest.ScoreListener {
    public final RecordCompleteListener listener;

    public ScoreResultListener(RecordCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(int state, String overall, int phones, String json) {
        if(listener.adapter.content.scrollout) return;
        // An empty score counts as "0.0". Floor drops the fraction, so "79.6" stores 79, which
        // falls in the 60 band.
        if (TextUtils.isEmpty(overall)) overall="0.0";
        float floatScore = Float.parseFloat(overall);
        listener.exampleBean.score = (int) Math.floor(floatScore);
        listener.exampleBean.if_scoreed=true;
        listener.adapter.notifyDataSetChanged();

    }
}
