/*
 * Puts the profile screen's views into ProfileActivity's package-private fields and clears them
 * again. inject looks up each view by resource id through the finder, starting from source, and
 * casts it to the field's widget type. reset sets the same thirteen fields back to null.
 * ProfileActivity calls ButterKnife.inject(this) before setupViews, and setupViews reads pager,
 * tabStrip and retryView, so injection has to happen first.
 */
package com.zenmelix.shou.route.user;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.vec.util.widget.FollowButton;
import io.vec.util.widget.PagerSlidingTabStrip;

import tv.two33.android.R;

public class ProfileActivity$$ViewInjector {
  /**
   * findRequiredView throws if source has no view with the id, and the message includes the quoted
   * description. A wrong widget type fails at the cast. The header, loading and error views stay
   * plain Views, so they need no cast.
   */
  public static void inject(ButterKnife.Finder finder, ProfileActivity activity, Object source) {
    activity.tabStrip = ((PagerSlidingTabStrip)finder.findRequiredView(source, R.id.profile_tabs, "field 'mTabs'"));
    activity.pager = ((ViewPager)finder.findRequiredView(source, R.id.profile_pager, "field 'mPager'"));
    activity.header = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    activity.loadingView = finder.findRequiredView(source, R.id.progress, "field 'mLoading'");
    activity.errorContainer = finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    activity.retryView = ((TextView)finder.findRequiredView(source, R.id.retry_btn, "field 'mRetryView'"));
    activity.avatarView = ((ImageView)finder.findRequiredView(source, R.id.profile_avatar, "field 'mAvatarView'"));
    activity.displayNameText = ((TextView)finder.findRequiredView(source, R.id.profile_name, "field 'mDisplayNameText'"));
    activity.userNameText = ((TextView)finder.findRequiredView(source, R.id.profile_username, "field 'mUserNameText'"));
    activity.viewsText = ((TextView)finder.findRequiredView(source, R.id.profile_views, "field 'mViewsText'"));
    activity.biographyText = ((TextView)finder.findRequiredView(source, R.id.profile_biography, "field 'mBiographyText'"));
    activity.followButton = ((FollowButton)finder.findRequiredView(source, R.id.profile_follow_btn, "field 'mFollowButton'"));
    activity.editProfileButton = ((TextView)finder.findRequiredView(source, R.id.edit_profile_btn, "field 'mEditProfileBtn'"));
  }
  
  /**
   * Dropping the references means the activity no longer holds its view tree. Any activity code
   * that reads these fields afterwards will get null.
   */
  public static void reset(ProfileActivity activity) {
    activity.tabStrip = null;
    activity.pager = null;
    activity.header = null;
    activity.loadingView = null;
    activity.errorContainer = null;
    activity.retryView = null;
    activity.avatarView = null;
    activity.displayNameText = null;
    activity.userNameText = null;
    activity.viewsText = null;
    activity.biographyText = null;
    activity.followButton = null;
    activity.editProfileButton = null;
  }
}
