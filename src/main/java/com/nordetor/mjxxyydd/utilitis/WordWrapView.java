/*
 * Flows the visible children left to right in rows, and starts a new row when the next child would
 * pass the available width. onMeasure measures each child and adds up the row heights to size the
 * group. onLayout repeats the same wrap test with the measured sizes to place the children, so the
 * two methods must keep the same rule or children land outside the measured area. Children that
 * are GONE take no space and get no gap.
 */
package com.nordetor.mjxxyydd.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when a child no longer fits,
 * with a 4 dp gap between children and lines.
 */
public class WordWrapView extends ViewGroup {
    public WordWrapView(Context context) {
        super(context);
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Converts 4 dp to pixels and truncates the result, so a density of 2.75 gives 11 px.
     */
    int gap() {
        return (int) (4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // An UNSPECIFIED width never forces a wrap, so every child goes on one row.
        int maxWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int gap = gap(), x = 0, y = 0, lineHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthSpec, heightSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 test keeps a child wider than the whole row on a row of its own, instead
            // of leaving an empty row above it.
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            x += w + gap;
            // Subtracting the gap drops the trailing gap after the last child on a row from the
            // widest row's width.
            width = Math.max(width, x - gap);
            lineHeight = Math.max(lineHeight, h);
        }
        // y is the top of the last row, so the last row's height is added to get the content
        // height.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout runs in the group's own coordinates, so the right limit is the width minus the
        // right padding.
        int maxRight = r - l - getPaddingRight();
        int gap = gap(), x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The same wrap rule as onMeasure, with the left padding as the start of a row in
            // place of 0.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += lineHeight + gap;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
