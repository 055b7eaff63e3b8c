/*
 * Builds a tab strip that mirrors a ViewPager. setViewPager installs PageListener on the pager and
 * rebuilds the tabs from its adapter, one weighted TextView per page. PageListener keeps
 * currentPosition and currentPositionOffset in step with scrolling and redraws, and onDraw turns
 * those two values into the indicator's span. Page selection moves the selected state between
 * tabs. Every pager event goes on to delegatePageListener after the strip's own work, because the
 * strip holds the pager's listener slot.
 */
package io.vec.util.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.vec.util.UIUtils;

/**
 * A row of equally wide tabs, one per page of a ViewPager, titled by the adapter's getPageTitle.
 * The selected tab is in the selected state of the text colours, and a line under the tabs follows
 * the pager while it scrolls. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * The state set used to look up the selected colour for the indicator.
     */
    private static final int[] SELECTED_STATE = new int[] {
            android.R.attr.state_selected
    };

    /**
     * Holds the tabs in page order, so a child's index equals its page index.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;

    /**
     * A single instance, installed on the pager, that forwards events to the delegate.
     */
    private final PageListener pageListener = new PageListener();
    private ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager pager;
    private ColorStateList textColor;

    /**
     * The page the indicator starts from. currentPositionOffset is the fraction, from 0 up to just
     * below 1, of the way to the next page.
     */
    private int currentPosition;
    private float currentPositionOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the tab row to the full width, so the weighted tabs share it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // The indicator is drawn in onDraw.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        // 3 dp and 12 dp in pixels. Density 2.0 gives 6 px and 24 px.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        indicatorPaint.setAntiAlias(true);
        // Grey until a colour resource sets the indicator colour.
        indicatorPaint.setColor(0xFF666666);
    }

    /**
     * Builds one tab per page and follows the pager from now on. The adapter must be set first.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        //noinspection deprecation
        pager.setOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * Receives the pager's page events after the strip has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Text colours for every tab, normally a selector whose selected state marks the current tab.
     * The selected colour also paints the indicator.
     */
    public void setTextColorResource(int resId) {
        //noinspection deprecation
        textColor = getResources().getColorStateList(resId);
        // Falls back to the default colour when the list has no selected entry.
        indicatorPaint.setColor(textColor.getColorForState(SELECTED_STATE, textColor.getDefaultColor()));
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(textColor);
        }
        invalidate();
    }

    /**
     * Sets the title of one tab, counted in reading order: in RTL the pages run in reverse, so
     * index 0 is the last tab. An index without a tab is ignored.
     */
    public void setTabTitle(int index, String title) {
        int count = tabsContainer.getChildCount();
        // In RTL with 3 tabs, index 0 maps to position 2 and index 2 to position 0. The bounds
        // check below catches any other index.
        int position = UIUtils.isRtl() ? count - 1 - index : index;
        if (position >= 0 && position < count) {
            ((TextView) tabsContainer.getChildAt(position)).setText(title);
        }
    }

    private void notifyDataSetChanged() {
        // Rebuilds from scratch, so titles set through setTabTitle are replaced by the adapter's.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gives an empty strip, and currentPosition still takes the
        // pager's current item.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        currentPosition = pager.getCurrentItem();
        // An offset of 0 puts the indicator fully under the current tab.
        currentPositionOffset = 0;
        updateSelection(currentPosition);
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A tab built before setTextColorResource keeps the default colour until that call
        // recolours every tab.
        if (textColor != null) {
            tab.setTextColor(textColor);
        }
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed when the tab is made. A rebuild makes new tabs with new
                // positions.
                pager.setCurrentItem(position);
            }
        });
        // Width 0 with weight 1 gives every tab an equal share of the row.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // Only the given page's tab is selected. A position without a tab selects none.
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Keeps the tab under the indicator on screen when the tabs are wider than the strip.
     */
    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge, plus the pager's progress into it, sits at the
            // strip's left edge. HorizontalScrollView clamps this, so it has no effect when the
            // tabs fit.
            scrollTo(tab.getLeft() + offset, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = tabsContainer.getChildAt(currentPosition);
        // No tab at this position, as with an empty adapter, means no line is drawn.
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        // Between two pages the line slides towards the next tab by the scroll offset.
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (currentPositionOffset > 0f && next != null) {
            // At offset 0.25, between a tab spanning 0 to 100 and one spanning 100 to 200, the
            // line spans 25 to 125.
            left += (next.getLeft() - left) * currentPositionOffset;
            right += (next.getRight() - right) * currentPositionOffset;
        }
        // Fills the strip's bottom indicatorHeight pixels.
        int height = getHeight();
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the first page on screen, so the indicator always moves from it towards
            // position + 1.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Moves the strip by the same fraction of the tab's width. Halfway through a 150
                // px tab scrolls 75 px past its left edge.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selection follows the chosen page, which can arrive before the scroll has settled.
            updateSelection(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling stops, the strip settles on the current tab with no offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
