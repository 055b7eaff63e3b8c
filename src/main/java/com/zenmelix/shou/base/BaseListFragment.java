/*
 * Base fragment that shows a list and acts as its own ListAdapter, keeping its items in mObjects.
 * fetchList subscribes to an Rx observable and replaces the items with each result, attaching
 * itself as the adapter on the first success and notifying observers on later ones. Meanwhile
 * onFetchPrepared and onFetchFinished switch between the progress, empty, error and content views
 * found in onViewCreated. Subclasses supply getView and must call fetchList only after the view
 * exists.
 */
package com.zenmelix.shou.base;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.BaseAPI;

import io.vec.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public abstract class BaseListFragment<T> extends BaseFragment implements ListAdapter {
    protected List<T> mObjects;
    public AbsListView mListView;
    /**
     * Held by the helpers that add, clear, remove or replace items.
     */
    private final Object mLock = new Object();
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private View mContentContainer;
    private TextView mEmptyView;
    private TextView mRetryView;
    private TextView mErrorView;
    private View mErrorContainer;
    private View mProgressContainer;
    /**
     * Set while a fetch is in flight; fetchList ignores calls until success or error clears it.
     */
    boolean mLoading;
    /**
     * True when the current fetch started before any adapter was attached; only then is the
     * progress container shown.
     */
    private boolean mFirstLoad;
    /**
     * Counts registrations so unregisterDataSetObserver never drives it below zero.
     */
    private int mRegisteredObservers;
    private Subscription mSubscription;

    public BaseListFragment() {
        super();

        mObjects = new ArrayList<>();
    }

    /**
     * Looks up a child view through ViewUtils.findViewCached, typed by the caller's assignment.
     */
    public static <T extends View> T findAdapterViewById(final View adapterView, final int id) {
        return ViewUtils.findViewCached(adapterView, id);
    }

    /**
     * None of the item helpers notify observers; call notifyDataSetChanged afterwards so the list
     * redraws.
     */
    protected void addAll(final Collection<? extends T> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
    }

    public void addAll(final T... object) {
        synchronized (mLock) {
            List<T> list = mObjects;
            for (T item : object) {
                list.add(item);
            }
            mObjects = list;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    protected void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
    }

    /**
     * Does nothing if a fetch is already running or the list view has not been found yet. Each
     * result replaces the whole item list rather than appending to it, and a null result becomes
     * an empty list. On error the old items stay, the error goes to BaseAPI.handlerError, and
     * onFetchFinished receives it.
     */
    public void fetchList(final Observable<List<T>> delegated) {
        if (!mLoading) {
            if (mListView != null) {
                mLoading = true;
                mFirstLoad = (mListView != null && mListView.getAdapter() == null);
                onFetchPrepared();

                // bindFragment ties delivery to this fragment; the subscription is kept so
                // onDestroy can cancel it.
                mSubscription = AppObservable.bindFragment(this, delegated)
                        .subscribe(new Action1<List<T>>() {
                            @Override
                            public void call(final List<T> result) {
                                final List<T> objects = (result == null) ? new ArrayList<T>(0) : result;

                                mObjects = objects;

                                // Only ListView and GridView get the adapter; any other
                                // AbsListView is left without one even though mObjects still
                                // changes.
                                if (mListView instanceof ListView) {
                                    if (mListView.getAdapter() == null) {
                                        ((ListView) mListView).setAdapter(BaseListFragment.this);
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                } else if (mListView instanceof GridView) {
                                    if (mListView.getAdapter() == null) {
                                        ((GridView) mListView).setAdapter(BaseListFragment.this);
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                }

                                mLoading = false;
                                onFetchFinished(null);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable error) {
                                BaseAPI.handlerError(error, getActivity());

                                mLoading = false;

                                onFetchFinished(error);
                            }
                        });
            }
        }
    }

    @Override
    public int getCount() {
        return mObjects != null ? mObjects.size() : 0;
    }

    public TextView getErrorView() {
        return mErrorView;
    }

    @Override
    public T getItem(final int position) {
        if (mObjects != null && position >= 0 && position < mObjects.size()) {
            return mObjects.get(position);
        }

        return null;
    }

    /**
     * Goes through the list view, so header views count: with one header, position 1 returns
     * getItem(0).
     */
    public T getItemAtPosition(final int position) {
        return (T) mListView.getItemAtPosition(position);
    }

    /**
     * Every item reports id 0, consistent with hasStableIds returning false.
     */
    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    /**
     * Casts without checking, so it throws ClassCastException when the list is a GridView.
     */
    public ListView getListView() {
        return (ListView) mListView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_progress_list, container, false);

        return view;
    }

    /**
     * Cancels a pending fetch so its callbacks do not run after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Always hides the progress container. With no items the empty view is shown and the error
     * container hidden, unless an error arrived and an error container exists, in which case the
     * error container shows and the content container hides. With items, the list and content show
     * and the empty and error views hide. Example: a failed refresh with 10 items already loaded
     * still shows those 10, because errors never clear mObjects.
     */
    protected void onFetchFinished(final Throwable error) {
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.GONE);
        }

        if (getCount() == 0) {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
                if (mErrorContainer != null) {
                    mErrorContainer.setVisibility(View.GONE);
                }
            }

            if (error != null && mErrorContainer != null) {
                mErrorContainer.setVisibility(View.VISIBLE);
                mContentContainer.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.GONE);
            }
        } else {
            mListView.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            if (mErrorContainer != null) {
                mErrorContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the progress container only on the first load, so refreshes keep the current list
     * visible, and hides any earlier empty message.
     */
    protected void onFetchPrepared() {
        if (mFirstLoad && mListView != null && mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up by id in the inflated layout; a subclass layout lacking one of these
        // ids leaves that field null, which the null-checking setters tolerate.
        mListView = (AbsListView) view.findViewById(android.R.id.list);

        mProgressContainer = view.findViewById(R.id.progress_container);
        mContentContainer = view.findViewById(R.id.content_container);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        mErrorContainer = view.findViewById(R.id.error_container);
        mErrorView = (TextView) view.findViewById(R.id.error_text);
        mRetryView = (TextView) view.findViewById(R.id.retry_btn);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
        mRegisteredObservers++;
    }

    /**
     * Indexes at or beyond the size are ignored; a negative index still reaches List.remove and
     * throws.
     */
    public void remove(final int index) {
        synchronized (mLock) {
            if (index < mObjects.size()) {
                mObjects.remove(index);
            }
        }
    }

    /**
     * Removes the first element equal to object by equals; null is ignored.
     */
    public void remove(final T object) {
        synchronized (mLock) {
            if (object != null) {
                mObjects.remove(object);
            }
        }
    }

    /**
     * Finds the first element equal to object and puts object in its place, so an updated copy
     * that is equal under equals replaces the old one; with no match nothing changes.
     */
    public void replace(final T object) {
        synchronized (mLock) {
            final int index = mObjects.indexOf(object);

            if (index >= 0) {
                mObjects.set(index, object);
            }
        }
    }

    /**
     * Draws the image above the empty text as its top compound drawable; 0 removes it.
     */
    public void setEmptyImage(final int resId) {
        if (mEmptyView != null) {
            mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        }
    }

    public void setEmptyText(final int resId) {
        if (mEmptyView != null) {
            mEmptyView.setText(resId);
        }
    }

    public void setEmptyText(final CharSequence text) {
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    /**
     * Forces the empty state whatever the item count: the content container stays visible but the
     * list itself is hidden.
     */
    public void setEmptyViewShow() {
        mContentContainer.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    public void setErrorText(final int resId) {
        if (mErrorView != null) {
            mErrorView.setText(resId);
        }
    }

    public void setErrorViewHide() {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike setErrorViewHide, this also hides the list, content, empty and progress views, and
     * expects all of them to exist.
     */
    public void setErrorViewShow() {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.VISIBLE);
        }

        mListView.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Replaces the layout params with full-size FrameLayout params carrying the given top margin,
     * so the progress container's parent must be a FrameLayout; any earlier margins or gravity are
     * lost.
     */
    protected void setProgressContainerMargin(final int topMargin) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = topMargin;
        mProgressContainer.setLayoutParams(params);
    }

    protected void setProgressContainerVisibility(final int visibility) {
        mProgressContainer.setVisibility(visibility);
    }

    public void setRetryClickListener(final View.OnClickListener retryClickListener) {
        if (mRetryView != null) {
            mRetryView.setOnClickListener(retryClickListener);
        }
    }

    public void setRetryText(final int resId) {
        if (mRetryView != null) {
            mRetryView.setText(resId);
        }
    }

    /**
     * Only decrements and unregisters while the count is positive, so extra unregister calls are
     * ignored.
     */
    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        if (mRegisteredObservers > 0) {
            mRegisteredObservers--;
            mDataSetObservable.unregisterObserver(observer);
        }
    }
}
