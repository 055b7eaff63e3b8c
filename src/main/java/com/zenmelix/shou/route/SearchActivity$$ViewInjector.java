/*
 * Binds the search activity's tab strip and pager to the views found by id through the ButterKnife
 * finder, and reset sets both fields back to null.
 */
package com.zenmelix.shou.route;

import butterknife.ButterKnife;

import tv.two33.android.R;

public class SearchActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zenmelix.shou.route.SearchActivity target, Object source) {
    // The string names the field in the error that ButterKnife reports when the view is missing.
    target.tabStrip = (io.vec.util.widget.PagerSlidingTabStrip) finder.findRequiredView(source, R.id.search_tabs, "field 'mTabs'");
    target.pager = (android.support.v4.view.ViewPager) finder.findRequiredView(source, R.id.search_pager, "field 'mPager'");
  }

  public static void reset(com.zenmelix.shou.route.SearchActivity target) {
    target.tabStrip = null;
    target.pager = null;
  }
}
