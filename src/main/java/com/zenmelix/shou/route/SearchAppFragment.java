/*
 * Shows app search results as a grid of poster tiles sized to the screen width. Clicking a tile
 * opens the app's detail screen with a shared-element transition on the thumbnail. On the first
 * view the query comes from the arguments; after that it comes from search, which the activity
 * triggers through setQuery and refreshIfPending. Posters load through a Volley image loader, and
 * its request queue lives from onCreate to onDestroy.
 */
package com.zenmelix.shou.route;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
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
import com.zenmelix.shou.api.SearchAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.route.app.AppActivity;

import io.vec.util.ConvertUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.ImageMemoryCache;

import tv.two33.android.R;

/**
 * Shows app results in a grid. searchedQuery is the query this fragment searches and retries
 * with; it is set from arguments and by search.
 */
public class SearchAppFragment extends SearchListFragment<App>
                               implements AdapterView.OnItemClickListener {

    SearchAPI searchApi;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    private GridView gridView;
    /**
     * Tile width in pixels, set by updateColumnCount; getView sizes every row from it.
     */
    private int itemWidth;
    String searchedQuery;

    /**
     * The query is stored in the arguments, so it is still there when the fragment manager
     * re-creates the fragment.
     */
    public static SearchAppFragment newInstance(String query) {
        SearchAppFragment fragment = new SearchAppFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The column count is how many 280dp tiles fit across the screen, with at least one. For
     * example, if 280dp is 560px on a 1440px screen, that gives 2 columns; the margin is (2+1)*8 =
     * 24dp, or 48px, so each tile is (1440-48)/2 = 696px wide.
     */
    private void updateColumnCount() {
        int screenWidth = DeviceUtils.getDisplaySize(getActivity()).x;
        int tileWidth = ConvertUtils.dpToPx(getActivity(), 280.0F);
        int cols = screenWidth / tileWidth;
        if (cols == 0) {
            cols = 1;
        }
        int margin = ConvertUtils.dpToPx(getActivity(), (cols + 1) * 8);
        itemWidth = (screenWidth - margin) / cols;
        // Before onViewCreated sets gridView, only itemWidth is updated; onViewCreated calls this
        // again so the grid gets the count.
        if (gridView != null) {
            gridView.setNumColumns(cols);
        }
    }

    @Override
    public void search(String query) {
        // Storing the query here means retry and a re-created view repeat the latest search.
        searchedQuery = query;
        clear();
        mListView.setAdapter(null);
        fetchList(searchApi.searchApps(query));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_item, parent, false);
            // Tiles are 16:10, so a width of 696px gives a height of 10*696/16 = 435px.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, 10 * itemWidth / 16);
            rowView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = rowView.getLayoutParams();
            // A recycled row keeps its old size after the column count changes, so it is resized
            // whenever its width differs from itemWidth.
            if (params != null && params.width != itemWidth) {
              params.width = itemWidth;
              params.height = 10 * itemWidth / 16;
            }
        }

        NetworkImageView thumbnailImg = (NetworkImageView) findAdapterViewById(rowView, R.id.video_thumbnail);
        TextView titleText = (TextView) findAdapterViewById(rowView, R.id.title);

        App app = getItem(position);
        // The default image shows until the poster URL loads through this fragment's image loader.
        thumbnailImg.setDefaultImageResId(R.drawable.cast_placeholder_black);
        if (app.poster != null) {
            thumbnailImg.setImageUrl(app.poster.medium_url, imageLoader);
        }
        titleText.setText(app.label);
        return rowView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumnCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(getActivity());
        // The queue and loader serve only this fragment's tiles, while the memory cache is a
        // shared static instance.
        imageLoader = new ImageLoader(requestQueue, ImageMemoryCache.INSTANCE);
        searchApi = new SearchAPI(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the image queue ends its dispatcher threads.
        requestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked tile's thumbnail is the shared element; its transition name is also the
        // intent key that carries the poster URL.
        View imageView = view.findViewById(R.id.video_thumbnail);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                new Pair<View, String>(imageView, "detail:header:image")
            );
        Intent intent = new Intent(getActivity(), AppActivity.class);
        intent.putExtra("appId", getItem(position).id);
        intent.putExtra("appName", getItem(position).label);

        App app = getItem(position);

        if (app.poster != null) {
            intent.putExtra("detail:header:image", app.poster.medium_url);
        }
        intent.putExtra("icon", app.icon.medium_url);
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The list view provided by the base class is cast here, so the layout must supply a
        // GridView.
        gridView = (GridView) mListView;
        // This can be null if the activity had no query when the tab was built. A query searched
        // since then outlives the view.
        if (searchedQuery == null) {
            searchedQuery = getArguments().getString("query");
        }

        // This runs after gridView is set, so the column count reaches the grid.
        updateColumnCount();
        mListView.setOnItemClickListener(this);

        setEmptyText(R.string.activity_search_no_games);
        setEmptyImage(R.drawable.ic_no_results);
        // Retry uses searchedQuery, so it repeats the most recent search.
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setErrorViewHide();
                fetchList(searchApi.searchApps(searchedQuery));
            }
        });
        // With no query, nothing is fetched and the empty view is shown.
        if (TextUtils.isEmpty(searchedQuery)) {
            setEmptyViewShow();
        } else {
            fetchList(searchApi.searchApps(searchedQuery));
        }
    }
}
