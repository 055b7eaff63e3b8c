/*
 * Adds pull-to-refresh to BaseListFragment using the fragment_progress_list_pull layout.
 * onViewCreated registers this fragment as the refresh listener, and onFetchFinished stops the
 * indicator after the parent's handling, on success or error. onRefresh is empty, so subclasses
 * override it to start a fetch.
 */
package com.zenmelix.shou.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.vec.util.widget.MultiSwipeRefreshLayout;

import tv.two33.android.R;

public abstract class PullListFragment<T> extends BaseListFragment<T> implements
        SwipeRefreshLayout.OnRefreshListener {

    protected MultiSwipeRefreshLayout swipeLayout;

    @Override
    public void onRefresh() {
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_list_pull, container, false);
    }

    @Override
    protected void onFetchFinished(Throwable error) {
        super.onFetchFinished(error);
        // The null check covers layouts without swipe_layout.
        if ( swipeLayout != null) swipeLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        if (swipeLayout != null) {
            // Listing the empty view too lets a swipe start when the list has no rows.
            swipeLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
            swipeLayout.setColorSchemeResources(R.color.refresh_progress);
            swipeLayout.setOnRefreshListener(this);
        }
    }
}
