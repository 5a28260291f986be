package com.nordetor.mjxxyydd.columns.exercise;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjxxyydd.columns.textbook.TextbookMain;

/** Touch filters, by selector: 3 keeps TextbookMain's seek bar still while no segment is loaded. */
public class TouchHandler implements View.OnTouchListener {
    public final int selector;
    public final Object owner;

    public TouchHandler(int selector, Object owner) {
        this.selector = selector;
        this.owner = owner;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return selector == 3 && ((TextbookMain) owner).segmentDurationMs <= 0;
    }
}
