/*
 * Backs the sentence list with the fragment's TextInfo list, reusing row views and setting every
 * text, visibility and background on each call, so a recycled row keeps nothing from its earlier
 * item.
 */
package com.nordetor.mjxxyydd.columns.textbook;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;

import java.util.ArrayList;

import model.TextInfo;

/**
 * The sentences of the shown section: English (hidden in text mode 2) and, when the detail is on,
 * Chinese; the selected or playing sentence is highlighted.
 */
public class SentenceAdapter extends BaseAdapter {
    public final TextbookMain fragment;
    public final ArrayList<TextInfo> items;
    public final LayoutInflater inflater;
    /**
     * -1 highlights no row, and nothing in this class changes the value.
     */
    public int selectedPosition = -1;

    public SentenceAdapter(TextbookMain fragment, Activity activity, ArrayList<TextInfo> items) {
        this.fragment = fragment;
        // The list is kept by reference, not copied, so changes to it show on the next redraw.
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = inflater.inflate(R.layout.item_textbooksentence, parent, false);
        TextInfo item = items.get(position);
        TextView en = convertView.findViewById(R.id.tven);
        TextView cn = convertView.findViewById(R.id.tvcn);
        // An empty englishText falls back to sentenceText, and englishText must not be null here.
        en.setText(item.englishText.length() > 0 ? item.englishText : item.sentenceText);
        // GONE lets the row shrink instead of keeping a blank line where the English was.
        en.setVisibility(item.showTextMode == 2 ? View.GONE : View.VISIBLE);
        cn.setText(item.chineseText.length() > 0 ? item.chineseText : item.translation);
        cn.setVisibility(item.showDetail ? View.VISIBLE : View.GONE);
        // A row is highlighted when its item plays or its position is the selected one, and
        // transparent otherwise, which clears an old highlight on a reused view.
        convertView.setBackgroundResource(item.isPlaying || position == selectedPosition ? R.color.colorAccentBK : android.R.color.transparent);
        return convertView;
    }
}
