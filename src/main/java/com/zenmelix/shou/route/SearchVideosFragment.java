/*
 * Lists video casts matching the query, with snapshot, title, view count, age and a live badge;
 * tapping a cast opens the video player. It is built without a query, so its view always opens on
 * the empty state. Results load only when search runs, through setQuery and refreshIfPending. The
 * search API is created in onCreate, but search also needs the list view, so the view must exist
 * first.
 */
package com.zenmelix.shou.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.SearchAPI;
import com.zenmelix.shou.api.model.Cast;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.TimeAgo;
import io.vec.util.TimeUtils;

import tv.two33.android.R;

public class SearchVideosFragment extends SearchListFragment<Cast>
                                  implements AdapterView.OnItemClickListener {

    SearchAPI searchApi;
    private TimeAgo timeAgo;

    /**
     * No arguments are set, so the fragment carries no query of its own until setQuery is called.
     */
    public static SearchVideosFragment newInstance() {
        SearchVideosFragment fragment = new SearchVideosFragment();
        return fragment;
    }

    @Override
    public void search(String query) {
        this.query = query;
        clear();
        mListView.setAdapter(null);
        fetchList(searchApi.searchVideos(query));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_video, parent, false);
        }

        ImageView thumbnailImg = (ImageView) findAdapterViewById(rowView, R.id.video_thumbnail);
        TextView viewersText = (TextView) findAdapterViewById(rowView, R.id.viewers);
        TextView createdAtText = (TextView) findAdapterViewById(rowView, R.id.createdat);
        TextView liveText = (TextView) findAdapterViewById(rowView, R.id.live);
        TextView titleText = (TextView) findAdapterViewById(rowView, R.id.title);

        Cast cast = getItem(position);
        // Picasso replaces any load still pending for a recycled row's image view, so an old
        // snapshot does not land in the new row.
        Picasso.with(getActivity())
                .load(cast.snapshot.small_url)
                .placeholder(R.drawable.cast_placeholder)
                .into(thumbnailImg);
        titleText.setText(cast.title);

        // The view count is formatted by StringUtils and placed into the views string resource.
        viewersText.setText(getString(R.string.activity_account_text_user_views,
                StringUtils.formatCount(cast.num_views)));

        // created_at is parsed as an ISO date and shown as a time relative to now.
        createdAtText.setText(timeAgo.getTimeAgo(TimeUtils.parseIsoDate(cast.created_at)));

        // stage 1 marks a live cast
        if (cast.stage == 1) {
            liveText.setVisibility(View.VISIBLE);
        } else {
            liveText.setVisibility(View.GONE);
        }
        return rowView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchApi = new SearchAPI(getActivity());
        timeAgo = new TimeAgo(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts list header rows, so they are subtracted to get the item index; with
        // one header, position 3 is item 2.
        Cast cast = getItem(position - getListView().getHeaderViewsCount());
        if (cast != null) {
            VideoPlayerActivity.start(getActivity(), cast.user, cast.token);
            // The video choice is logged with an empty label.
            ShouApplication.logTrackedEventFromContext(
                getActivity(), "Content consumption", "Video selected", ""
            );
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mListView.setOnItemClickListener(this);

        setEmptyText(R.string.activity_search_no_videos);
        setEmptyImage(R.drawable.ic_no_results);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setErrorViewHide();
                // Retry uses query, the value last passed to search.
                fetchList(searchApi.searchVideos(query));
            }
        });
        // The view starts on the empty state, and results replace it only after search runs.
        setEmptyViewShow();
    }
}
