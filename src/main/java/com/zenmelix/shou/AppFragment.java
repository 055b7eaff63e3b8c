/*
 * Shows a grid of apps fetched from AppAPI; the initial load, pull-to-refresh and the retry button
 * each start a new fetch. The column count comes from the display width at roughly 280dp per
 * column. Cell width is that width minus 8dp gutters, and cells keep a 16:10 shape. Posters load
 * through a Volley ImageLoader backed by a shared memory cache, and the request queue is stopped
 * on destroy. Tapping a cell opens AppActivity with the thumbnail as a shared-element transition.
 */
package com.zenmelix.shou;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.PullListFragment;
import com.zenmelix.shou.route.app.AppActivity;

import io.vec.util.ConvertUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.ImageMemoryCache;

import tv.two33.android.R;

public class AppFragment extends PullListFragment<App> implements AdapterView.OnItemClickListener {
    AppAPI appApi;
    private GridView gridView;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private int columnWidth;

    public static AppFragment newInstance() {
        return new AppFragment();
    }

    /**
     * Example: a width of 2560px, where 280dp is 560px, gives 4 columns. The five 8dp gutters
     * total 40dp, here 80px, so columnWidth is (2560 - 80) / 4 = 620.
     */
    private void updateColumns() {
        int width = DeviceUtils.getDisplaySize(getActivity()).x;
        int columns = width / ConvertUtils.dpToPx(getActivity(), 280);
        // A screen narrower than one column still gets a single column.
        if (columns == 0) columns = 1;
        columnWidth = (width - ConvertUtils.dpToPx(getActivity(), 8 * (columns + 1))) / columns;
        // gridView is null until onViewCreated, while a configuration change can arrive earlier.
        if (gridView != null)
            gridView.setNumColumns(columns);
    }

    /**
     * A pull to refresh starts another fetch of the list.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        fetchList(appApi.getApps());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_item, parent, false);
            // Height is width * 10 / 16 with integer division, so a 620px width gives 387px.
            convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth * 10 / 16));
        } else {
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // Recycled cells are resized in place only when the column width has changed, for
            // example after rotation.
            if (params != null && params.width != columnWidth) {
                params.width = columnWidth;
                params.height = columnWidth * 10 / 16;
            }
        }

        NetworkImageView thumb = findAdapterViewById(convertView, R.id.video_thumbnail);
        TextView title = findAdapterViewById(convertView, R.id.title);

        App app = getItem(position);
        // The placeholder shows while the poster loads, or permanently when the app has no poster.
        thumb.setDefaultImageResId(R.drawable.cast_placeholder_black);
        if (app.poster != null) {
            thumb.setImageUrl(app.poster.medium_url, imageLoader);
        }
        title.setText(app.label);

        return convertView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumns();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, ImageMemoryCache.INSTANCE);
        appApi = new AppAPI(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View imageView = view.findViewById(R.id.video_thumbnail);
        App app = getItem(position);

        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(getActivity(), Pair.<View, String>create(imageView, "detail:header:image"));

        Intent intent = new Intent(getActivity(), AppActivity.class);
        intent.putExtra("appId", app.id);
        intent.putExtra("appName", app.label);
        intent.putExtra("icon", app.icon.medium_url);
        if (app.poster != null) {
            intent.putExtra("detail:header:image", app.poster.medium_url);
        }
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

        ShouApplication.logTrackedEventFromContext(getActivity(),
                "Content consumption", "Game viewed", app.label);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the fragment_feed layout to supply a GridView as the list view.
        gridView = (GridView) mListView;
        updateColumns();

        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.activity_no_games);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error view is hidden before the new fetch.
                setErrorViewHide();
                fetchList(appApi.getApps());
            }
        });

        fetchList(appApi.getApps());
    }
}
