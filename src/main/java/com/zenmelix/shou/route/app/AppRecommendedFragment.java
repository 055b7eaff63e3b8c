/*
 * Lists apps recommended for the app whose id comes in the "app_id" argument, as one page of
 * AppActivity's pager. onCreate creates the AppAPI before onViewCreated uses it. onViewCreated
 * reads the id, sets the empty-state text and image, and starts fetchList with getInfluxApps; the
 * retry button hides the error view and repeats that request. The base list fragment calls getView
 * for each row, and tapping a row opens AppActivity for that app.
 */
package com.zenmelix.shou.route.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;

import tv.two33.android.R;

public class AppRecommendedFragment extends BaseHeaderListFragment<App> implements AdapterView.OnItemClickListener {

    AppAPI appApi;
    String appId;

    public static AppRecommendedFragment newInstance(String appId) {
        AppRecommendedFragment fragment = new AppRecommendedFragment();
        Bundle args = new Bundle();
        args.putString("app_id", appId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 2 is the same number as the case that creates this page in AppActivity.pagerAdapter.getItem.
     */
    @Override
    public int getHeaderOffset() {
        return 2;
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
        setEmptyText(R.string.activity_no_games);
        setEmptyImage(R.drawable.ic_no_results);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setErrorViewHide();
                fetchList(appApi.getInfluxApps(appId));
            }
        });
        fetchList(appApi.getInfluxApps(appId));
    }

    /**
     * Runs before onViewCreated, so appApi exists when the first fetch starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appApi = new AppAPI(getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a missing row is inflated.
        if(convertView == null) convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_list_item_recommended, parent, false);

        ImageView iconView = (ImageView) findAdapterViewById(convertView, R.id.app_icon);
        TextView labelView = (TextView) findAdapterViewById(convertView, R.id.title);
        TextView playersView = (TextView) findAdapterViewById(convertView, R.id.players);
        TextView viewersView = (TextView) findAdapterViewById(convertView, R.id.casts);

        App app = getItem(position);
        Picasso.with(getActivity())
                .load(app.icon.medium_url)
                .placeholder(R.drawable.app_placeholder)
                .into(iconView);
        labelView.setText(app.label);
        // Player and cast counts go through StringUtils.formatCount before being put into their
        // string templates.
        playersView.setText(getString(R.string.activity_account_text_game_players, StringUtils.formatCount(app.num_users)));
        viewersView.setText(getString(R.string.activity_account_text_game_casts, StringUtils.formatCount(app.num_casts)));

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // List positions include header rows, so the header count is subtracted to index the data.
        // A null item opens nothing.
        App app = getItem(position - getListView().getHeaderViewsCount());
        if(app != null) AppActivity.start(getActivity(), app);
    }
}
