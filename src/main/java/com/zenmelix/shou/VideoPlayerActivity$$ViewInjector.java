/*
 * Copies views from the activity layout into VideoPlayerActivity's fields and clears them again.
 * ButterKnife calls inject once the content view is set, and reset when the binding is released.
 * Each lookup is made through the Finder against the given source, and the result is cast to the
 * field's widget type.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import tv.two33.android.R;

public class VideoPlayerActivity$$ViewInjector {
    /**
     * Each findRequiredView call fails, using its text as the description, when the id is absent
     * from the source. A view whose type differs from its field's type makes the cast throw, so
     * layout and field types must agree.
     */
    public static void inject(ButterKnife.Finder finder, final VideoPlayerActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.container, "field 'mRoot'");
        target.rootView = view;
        view = finder.findRequiredView(source, R.id.header, "field 'mHeaderView'");
        target.headerView = view;
        view = finder.findRequiredView(source, R.id.progress_container, "field 'mProgressContainer'");
        target.progressContainer = view;
        view = finder.findRequiredView(source, R.id.player, "field 'mPlayerLayout'");
        target.playerLayout = (FrameLayout) view;
        view = finder.findRequiredView(source, R.id.info, "field 'mInfoLayout'");
        target.infoLayout = (FrameLayout) view;
        view = finder.findRequiredView(source, R.id.msg, "field 'mMsgLayout'");
        target.msgLayout = (FrameLayout) view;
        view = finder.findRequiredView(source, R.id.msg_container, "field 'mMsgContainer'");
        target.msgContainer = (RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.video_info, "field 'mVideoInfoView'");
        target.videoInfoButton = (ImageButton) view;
        view = finder.findRequiredView(source, R.id.profile_avatar, "field 'mAvatarView'");
        target.avatarView = (ImageView) view;
        view = finder.findRequiredView(source, R.id.platform, "field 'mPlatformView'");
        target.platformView = (TextView) view;
        view = finder.findRequiredView(source, R.id.model, "field 'mModelView'");
        target.modelView = (TextView) view;
    }

    /**
     * Nulls every field that inject set, so the activity stops holding the views.
     */
    public static void reset(VideoPlayerActivity target) {
        target.rootView = null;
        target.headerView = null;
        target.progressContainer = null;
        target.playerLayout = null;
        target.infoLayout = null;
        target.msgLayout = null;
        target.msgContainer = null;
        target.videoInfoButton = null;
        target.avatarView = null;
        target.platformView = null;
        target.modelView = null;
    }
}
