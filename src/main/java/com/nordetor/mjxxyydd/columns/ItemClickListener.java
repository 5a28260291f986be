/*
 * Handles list taps according to the selector. Only selector 7 acts: it treats the owner as a
 * TextbookMain and plays the tapped row through ButtonClickListener.playAt.
 */
package com.nordetor.mjxxyydd.columns;

import android.view.View;
import android.widget.AdapterView;

import com.nordetor.mjxxyydd.columns.textbook.ButtonClickListener;
import com.nordetor.mjxxyydd.columns.textbook.TextbookMain;

/** List taps, by selector: 7 plays the tapped sentence of TextbookMain. */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int selector;
    public final Object owner;

    public ItemClickListener(int selector, Object owner) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (selector == 7) {
            TextbookMain f = (TextbookMain) owner;
            // recordState 0 is the idle state, so taps are ignored during a recording (state 1) or
            // any other state.
            if (f.recordState == 0) ButtonClickListener.playAt(f, position);
        }
    }
}
