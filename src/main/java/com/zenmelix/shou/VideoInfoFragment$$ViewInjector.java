/*
 * Copies views from the inflated fragment_video_info layout into the package-private view fields
 * of VideoInfoFragment, and clears them again. inject looks up each id through the ButterKnife
 * Finder, which fails when a required id is missing from source. reset sets the same fields back
 * to null.
 */
package com.zenmelix.shou;

import butterknife.ButterKnife.Finder;

import tv.two33.android.R;

public class VideoInfoFragment$$ViewInjector {
  /**
   * Each lookup passes a field description that the Finder puts in its error message when the id
   * is absent. Any cast throws ClassCastException if the layout holds a different view type for
   * that id.
   */
  public static void inject(Finder finder, final com.zenmelix.shou.VideoInfoFragment target, Object source) {
    target.appPanel = finder.findRequiredView(source, R.id.app_panel, "field 'mAppPanelView'");
    target.viewersText = (android.widget.TextView) finder.findRequiredView(source, R.id.viewers, "field 'mViewersView'");
    target.likersView = (android.widget.TextView) finder.findRequiredView(source, R.id.likers, "field 'mLikersView'");
    target.likeProgress = finder.findRequiredView(source, R.id.like_progress, "field 'mLikeProgress'");
    target.hatersView = (android.widget.TextView) finder.findRequiredView(source, R.id.haters, "field 'mHatersView'");
    target.hatersProgress = finder.findRequiredView(source, R.id.hate_progress, "field 'mHatersProgress'");
    target.appIcon = (android.widget.ImageView) finder.findRequiredView(source, R.id.app_icon, "field 'mAppIconView'");
    target.appName = (android.widget.TextView) finder.findRequiredView(source, R.id.app_name, "field 'mAppNameText'");
    target.biographyText = (android.widget.TextView) finder.findRequiredView(source, R.id.profile_biography, "field 'mBiographyText'");
    target.appActionButton = (android.widget.Button) finder.findRequiredView(source, R.id.app_action, "field 'mAppActionView'");
  }

  /**
   * Nulls every field that inject assigns, so both lists must stay in step when a view is added or
   * removed.
   */
  public static void reset(com.zenmelix.shou.VideoInfoFragment target) {
    target.appPanel = null;
    target.viewersText = null;
    target.likersView = null;
    target.likeProgress = null;
    target.hatersView = null;
    target.hatersProgress = null;
    target.appIcon = null;
    target.appName = null;
    target.biographyText = null;
    target.appActionButton = null;
  }
}
