package io.vec.util.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout that enables swiping based on multiple child views.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Result of ViewCompat.canScrollVertically with -1 for this child.
     */
    private static boolean isViewScrollable(View view) {
        return ViewCompat.canScrollVertically(view, -1);
    }

    /**
     * Returns false when any listed child is non-null, shown and not scrollable by
     * isViewScrollable. Otherwise it returns true, including when no children were set.
     */
    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            // Iterate through the scrollable children and check if any of them can not scroll up
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() &&  !isViewScrollable(view)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Set the children view that the gesture is allowed to scroll
     * @param viewIds the resource ids of the child views that can scroll
     */
    public void setSwipeableChildren(int... viewIds) {
        assert(viewIds != null);
        // Ids are looked up now, so call this after the children exist. Missing ids leave null
        // entries, which canChildScrollUp() skips.
        swipeableChildren = new View[viewIds.length];
        for (int i = 0; i < viewIds.length; ++i) {
            swipeableChildren[i] = findViewById(viewIds[i]);
        }
    }
}
