/*
 * Binds the views AppActivity needs into its package-private fields and clears them again. inject
 * looks up each view by resource id through the ButterKnife Finder, which requires the view to be
 * present and uses the quoted description when reporting a missing one, then casts the view to the
 * field's type. reset nulls the same eight fields. inject needs the layout already set, so
 * AppActivity calls it right after setContentView.
 */
package com.zenmelix.shou.route.app;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;

import io.vec.util.widget.PagerSlidingTabStrip;

import tv.two33.android.R;

public class AppActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final AppActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tabs, "field 'mTabs'");
        target.tabStrip = (PagerSlidingTabStrip) view;
        view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
        target.pager = (ViewPager) view;
        view = finder.findRequiredView(source, R.id.header, "field 'mHeaderView'");
        // The header is kept as a plain View because only its translation is changed.
        target.headerView = view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.toolbar = (Toolbar) view;
        view = finder.findRequiredView(source, R.id.app_thumbnail, "field 'mThumbnailView'");
        target.thumbnailView = (NetworkImageView) view;
        view = finder.findRequiredView(source, R.id.app_icon, "field 'mIconView'");
        target.iconView = (ImageView) view;
        view = finder.findRequiredView(source, R.id.app_name, "field 'mAppNameView'");
        target.appNameView = (TextView) view;
        view = finder.findRequiredView(source, R.id.app_action, "field 'mActionBtn'");
        target.actionButton = (Button) view;
    }

    /**
     * Sets every field that inject fills back to null, so the activity holds no references to the
     * old view tree.
     */
    public static void reset(AppActivity target) {
        target.tabStrip = null;
        target.pager = null;
        target.headerView = null;
        target.toolbar = null;
        target.thumbnailView = null;
        target.iconView = null;
        target.appNameView = null;
        target.actionButton = null;
    }
}
