/*
 * Binds the seventeen widgets of the video player layout into fields of VideoPlayerFragment, and
 * clears them again. inject finds each view by its resource id through the Butter Knife Finder and
 * casts it to the field's widget type. reset nulls the same seventeen fields. The fragment calls
 * inject from onCreateView, before any code that uses these fields.
 */
package com.zenmelix.shou;

import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import tv.two33.android.R;

// Generated code from Butter Knife. Do not modify!
public class VideoPlayerFragment$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, so a root view that lacks one of these ids stops
   * injection with an exception whose message includes the quoted description. Each cast must also
   * match the widget type the layout declares for that id, or a ClassCastException follows.
   */
  public static void inject(Finder finder, final VideoPlayerFragment target, Object source) {
    target.textureView = (TextureView) finder.findRequiredView(source, R.id.video_view, "field 'mTextureView'");
    target.cover = (ImageView) finder.findRequiredView(source, R.id.video_cover, "field 'mCover'");
    target.wholePanel = finder.findRequiredView(source, R.id.panel, "field 'mWholePanel'");
    target.controllers = finder.findRequiredView(source, R.id.controllers, "field 'mControllers'");
    target.msgContainer = (FrameLayout) finder.findRequiredView(source, R.id.msg_container, "field 'mMsgContainer'");
    target.infoPanel = finder.findRequiredView(source, R.id.info_panel, "field 'mInfoPanel'");
    target.loadingView = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.seekBar = (SeekBar) finder.findRequiredView(source, R.id.seek_bar, "field 'mSeekBar'");
    target.titleView = (TextView) finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
    target.startText = (TextView) finder.findRequiredView(source, R.id.start_text, "field 'mStartText'");
    target.endText = (TextView) finder.findRequiredView(source, R.id.end_text, "field 'mEndText'");
    target.playPauseView = (ImageView) finder.findRequiredView(source, R.id.play_pause, "field 'mPlayPause'");
    target.errorText = (TextView) finder.findRequiredView(source, R.id.error, "field 'mErrorText'");
    target.liveView = (ImageView) finder.findRequiredView(source, R.id.live, "field 'mLiveView'");
    target.rotateView = (ImageButton) finder.findRequiredView(source, R.id.rotate, "field 'mRotateView'");
    target.shareView = (ImageButton) finder.findRequiredView(source, R.id.share, "field 'mShareView'");
    target.fullscreenButton = (ImageButton) finder.findRequiredView(source, R.id.fullscreen, "field 'mFullscreenBtn'");
  }

  /**
   * Clears exactly the fields that inject sets, so the fragment stops holding the views after they
   * are gone; calling inject again restores them.
   */
  public static void reset(VideoPlayerFragment target) {
    target.textureView = null;
    target.cover = null;
    target.wholePanel = null;
    target.controllers = null;
    target.msgContainer = null;
    target.infoPanel = null;
    target.loadingView = null;
    target.seekBar = null;
    target.titleView = null;
    target.startText = null;
    target.endText = null;
    target.playPauseView = null;
    target.errorText = null;
    target.liveView = null;
    target.rotateView = null;
    target.shareView = null;
    target.fullscreenButton = null;
  }
}
