/*
 * Measures and lays out an AbsListView with EXACTLY specs of 480 x 2000 px so its rows exist as
 * children, then maps a list position to its child view or taps it through performItemClick.
 */
package com.zenmelix.shou.host;

import android.view.View;
import android.widget.AbsListView;

/** Lays a list out on a phone-sized screen (480 x 2000 px), as the window would. */
public final class Screen {
    private Screen() {
    }

    /** The row at a list position (headers counted), laid out. */
    public static View row(AbsListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Children are indexed from the first visible position: position 5 with first visible 2 is
        // child 3; a position off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row at a list position. */
    public static void tapRow(AbsListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }
}
