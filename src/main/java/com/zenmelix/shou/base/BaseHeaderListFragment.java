/*
 * Puts a header view as tall as the host's header at the top of the list, then reports every
 * scroll and every touch on the swipe layout to the host activity so it can move its own header.
 * The host must implement OnFragmentInteractionListener; it is captured in onAttach, used from
 * onViewCreated, which runs later, and cleared in onDetach.
 */
package com.zenmelix.shou.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import tv.two33.android.R;

public abstract class BaseHeaderListFragment<T> extends PullListFragment<T> {
    protected OnFragmentInteractionListener listener;
    protected View headerView;

    public BaseHeaderListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host activity does not implement the
            // listener.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pushes the progress container down by the header height so it starts below the header
        // area.
        setProgressContainerMargin(listener.getHeaderHeight());

        getListView().setHeaderDividersEnabled(false);

        // inflate header view
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_header_placeholder, getListView(), false);
        // fit header
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listener.getHeaderHeight()));
        // Added as not selectable, so taps on it do nothing; it still takes list position 0,
        // shifting list positions one past adapter indices.
        getListView().addHeaderView(headerView, null, false);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Runs on every scroll step, passing the subclass's getHeaderOffset so the host
                // can position its header.
                listener.onScroll(getHeaderOffset(), view, headerView);
            }
        });

        if (swipeLayout != null) {
            swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    listener.onTouch(event);

                    // Returning false leaves the event unconsumed, so the swipe layout still
                    // handles it after the host has seen it.
                    v.performClick();
                    return false;
                }
            });
        }
    }

    public abstract int getHeaderOffset();

    public interface OnFragmentInteractionListener {
        public int getHeaderHeight();
        public void onScroll(final int offset, final AbsListView v, final View header);
        public void onTouch(final MotionEvent event);
    }

}
