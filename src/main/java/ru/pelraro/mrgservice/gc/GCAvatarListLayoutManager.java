/*
 * A linear layout manager whose left and right padding are computed rather than set, so that one
 * item of the given width sits centred.
 */
package ru.pelraro.mrgservice.gc;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class GCAvatarListLayoutManager extends LinearLayoutManager {
    private int itemWidth;

    public GCAvatarListLayoutManager(Context context, int orientation, boolean reverseLayout, int itemWidth) {
        super(context, orientation, reverseLayout);
        this.itemWidth = itemWidth;
    }

    public int getPaddingLeft() {
        // With a width of 1080 and an itemWidth of 300, each side gets (1080 - 300) / 2 = 390 px.
        return (getWidth() - itemWidth) / 2;
    }

    public int getPaddingRight() {
        return getPaddingLeft();
    }
}
