/*
 * Lists the casts recorded for the app whose id comes in the "app_id" argument, as one page of
 * AppActivity's pager. onCreate creates the CastAPI and TimeAgo helper before onViewCreated uses
 * them. onViewCreated reads the id, sets the empty-state text and image, and starts fetchList with
 * listForApp; retry hides the error view and repeats that request. getView fills each row with
 * thumbnail, title, view count and relative creation time, plus either a live badge or the
 * duration. Tapping a row opens the video player.
 */
package com.zenmelix.shou.route.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.TimeAgo;
import io.vec.util.TimeUtils;

import tv.two33.android.R;

public class AppVideosFragment extends BaseHeaderListFragment<Cast> implements AdapterView.OnItemClickListener {

    /**
     * Turns a parsed creation time into relative text for each row; it is built from the activity
     * in onCreate.
     */
    private TimeAgo timeAgo;
    CastAPI castApi;

    String appId;

    public static AppVideosFragment newInstance(String appId) {
        AppVideosFragment fragment = new AppVideosFragment();
        Bundle args = new Bundle();
        args.putString("app_id", appId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 0 is the same number as the case that creates this page in AppActivity.pagerAdapter.getItem.
     */
    @Override
    public int getHeaderOffset() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appId = getArguments().getString("app_id");

        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.activity_no_videos);
        setEmptyImage(R.drawable.ic_no_videos);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setErrorViewHide();
                fetchList(castApi.listForApp(appId));
            }
        });
        fetchList(castApi.listForApp(appId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are created here, before onViewCreated and getView use them.
        castApi = new CastAPI(getActivity());
        timeAgo = new TimeAgo(getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a missing row is inflated.
        if(convertView == null) convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_video, parent, false);

        ImageView thumbnailView = (ImageView) findAdapterViewById(convertView, R.id.video_thumbnail);
        TextView viewersView = (TextView) findAdapterViewById(convertView, R.id.viewers);
        TextView createdAtView = (TextView) findAdapterViewById(convertView, R.id.createdat);
        TextView liveView = (TextView) findAdapterViewById(convertView, R.id.live);
        TextView titleView = (TextView) findAdapterViewById(convertView, R.id.title);
        TextView durationView = (TextView) findAdapterViewById(convertView, R.id.duration);

        Cast cast = getItem(position);
        Picasso.with(getActivity())
                .load(cast.snapshot.small_url)
                .placeholder(R.drawable.cast_placeholder)
                .into(thumbnailView);
        titleView.setText(cast.title);
        viewersView.setText(getString(R.string.activity_account_text_user_views, StringUtils.formatCount(cast.num_views)));
        // created_at is parsed as an ISO date, then shown relative to now.
        createdAtView.setText(timeAgo.getTimeAgo(TimeUtils.parseIsoDate(cast.created_at)));
        // video_duration is cast to long before formatting, so any fraction is dropped.
        durationView.setText(TimeUtils.formatShortTime((long)cast.video_duration));

        // stage 1: the cast is live
        if(cast.stage == 1) {
            // Both views are set in each branch because rows are reused; otherwise a recycled row
            // would keep the previous cast's badge or duration.
            liveView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.GONE);
        } else {
            liveView.setVisibility(View.GONE);
            durationView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Subtracts the header rows from the list position, then opens the player with the cast's
        // user and token and logs the selection. A null cast does nothing.
        Cast cast = getItem(position - getListView().getHeaderViewsCount());
        if(cast != null) {
            VideoPlayerActivity.start(getActivity(), cast.user, cast.token);
            ShouApplication.logTrackedEventFromContext(getActivity(), "Content consumption", "Video selected", "");
        }
    }

}
