/*
 * Runs a dialog that lists items and acts as its own ListAdapter; subclasses supply getView for
 * the rows. onViewCreated looks up the list, progress, content, empty, error and footer views in
 * the dialog_progress_list layout. load then subscribes to an Observable bound to the fragment. On
 * success ItemsLoadedAction replaces the items and either attaches the fragment as adapter or
 * notifies observers; on failure LoadErrorAction hands the error to BaseAPI.handlerError. Both
 * clear the loading flag and call showError, which picks the visible container from the item count
 * and the error, so load must follow onViewCreated.
 */
package com.zenmelix.shou.base;

import android.app.DialogFragment;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.BaseAPI;

import io.vec.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public abstract class DialogListFragment<T> extends DialogFragment
        implements View.OnClickListener, ListAdapter {

    /**
     * Holds the observers the list view registers through registerDataSetObserver;
     * notifyDataChanged fans out to them.
     */
    private final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * Guards only addItem; onItemsLoaded swaps in a new list without taking it.
     */
    private final Object lock = new Object();
    protected AbsListView listView;
    protected List<T> items = new ArrayList<>();
    private boolean showProgressEnabled = true;
    private View progressContainer;
    private View contentContainer;
    private TextView emptyView;
    private View errorContainer;

    private TextView errorText, retryButton;
    /**
     * True when load finds the list without an adapter, so the spinner appears only on the first
     * fetch and later reloads keep the current rows on screen.
     */
    private boolean firstLoad;
    /**
     * Package-private so the nested actions can clear it when a load ends; while it is true, load
     * ignores further calls.
     */
    boolean loading;
    private int observersRegistered;
    private Subscription subscription;
    private View footer;
    private Button confirmButton, cancelButton;
    private View horizontalDivider;


    public static <V extends View> V findView(View v, int viewId) {
        return ViewUtils.findViewCached(v, viewId);
    }

    /**
     * Leaves only the cancel path in the footer by hiding the confirm button and its divider; the
     * views must already have been found by onViewCreated.
     */
    public void showFooter(){
        footer.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
        horizontalDivider.setVisibility(View.GONE);
    }

    /**
     * Observers are not told; call notifyDataChanged afterwards to redraw. Location follows
     * List.add, so it must lie in 0..size.
     */
    protected void addItem(int location, T item) {
        synchronized (lock) {
            items.add(location, item);
        }
    }

    public void setRetryListener(View.OnClickListener listener) {
        if ( retryButton != null ) {
            retryButton.setOnClickListener(listener);
        }
    }

    /**
     * With no items the empty view shows, or the error container when a throwable is given; with
     * items the list stays visible and any error is hidden. For example, a failed reload after 5
     * rows were loaded keeps those 5 rows shown.
     */
    protected void showError(Throwable throwable){
        if(progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }

        if (getCount() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);

            }
            if(throwable != null && errorContainer != null){
                errorContainer.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
            }
        }
        else{
            listView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
            if(emptyView != null) {
                emptyView.setVisibility(View.GONE);
                errorContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing while a load is running or before onViewCreated has found the list.
     */
    public void load(Observable<List<T>> observable){
        if(!loading && (listView != null)) {
            loading = true;

            /**
             * Check if it's the first load:
             *
             * adapter == null:
             *   When this is the first fetch in the listView
             */
            firstLoad = (listView == null || listView.getAdapter() == null);
            showProgress();
            // The subscription is kept so onDestroy can end it before the fragment goes away.
            this.subscription = AppObservable.bindFragment(this, observable)
                    .subscribe(new ItemsLoadedAction(this), new LoadErrorAction(this));
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public void hideError(){
        if(errorContainer != null){
            errorContainer.setVisibility(View.GONE);
        }
    }

    public ListView getListView() {
        // A GridView under android.R.id.list makes this cast throw ClassCastException.
        return (ListView) listView;
    }

    protected void showProgress(){
        if(firstLoad && showProgressEnabled && listView != null && progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }

        // The empty view is hidden on every load, first or not, so it does not flash over rows
        // that are about to arrive.
        if(emptyView != null)
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    public boolean isContentShown(){
        return contentContainer.getVisibility() == View.VISIBLE &&
               listView.getVisibility() == View.VISIBLE;
    }


    public void notifyDataChanged() {
        dataSetObservable.notifyChanged();
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public T getItem(int position){
        // An out-of-range or negative position returns null instead of throwing.
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0 and hasStableIds is false, so the list cannot track rows by id across
        // changes.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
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
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button is handled here, by dismissing the dialog; other ids fall
        // through.
        switch (view.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending callbacks from touching views of a destroyed fragment.
        if ( subscription != null ) subscription.unsubscribe();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any of these lookups may return null if the layout lacks the view; a null list makes
        // load a no-op.
        this.listView = (AbsListView)view.findViewById(android.R.id.list);
        this.progressContainer = view.findViewById(R.id.progress_container);
        this.contentContainer = view.findViewById(R.id.content_container);
        this.emptyView = (TextView)view.findViewById(android.R.id.empty);
        this.errorContainer = view.findViewById(R.id.error_container);
        this.errorText = (TextView)view.findViewById(R.id.error_text);
        this.retryButton = (TextView)view.findViewById(R.id.retry_btn);

        footer = view.findViewById(R.id.footer);
        confirmButton = (Button)view.findViewById(R.id.btnConfirm);
        cancelButton = (Button)view.findViewById(R.id.btnCancel);
        horizontalDivider = view.findViewById(R.id.horizontalDivider);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
        // Counted, so that each registered observer can be unregistered; an unregister with none
        // registered is skipped.
        observersRegistered++;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Unregistering is skipped while the count is zero.
        if ( observersRegistered > 0 ) {
            observersRegistered--;
            dataSetObservable.unregisterObserver(observer);
        }
    }

    /**
     * Handles a successful emission; call casts the raw value to List.
     */
    static class ItemsLoadedAction implements Action1
    {

        ItemsLoadedAction(DialogListFragment fragment)
        {
            this.fragment = fragment;
        }

        public void onItemsLoaded(List list)
        {
            // A null emission becomes an empty list, so getCount returns 0 and showError shows the
            // empty view.
            if(list == null)
                list = new ArrayList(0);
            fragment.items = list;
            // Only ListView and GridView get the fragment as adapter; the first result attaches
            // it, later ones only notify.
            if(fragment.listView instanceof ListView)
            {
                ListAdapter adapter = ((ListView)fragment.listView).getAdapter();
                if(adapter == null)
                    ((ListView)fragment.listView).setAdapter(fragment);
                else
                    fragment.notifyDataChanged();
            } else
            if(fragment.listView instanceof GridView)
            {
                ListAdapter adapter = ((GridView)fragment.listView).getAdapter();
                if(adapter == null)
                    ((GridView)fragment.listView).setAdapter(fragment);
                else
                    fragment.notifyDataChanged();
            }
            fragment.loading = false;
            fragment.showError(null);
        }

        public void call(Object obj)
        {
            onItemsLoaded((List)obj);
        }

        final DialogListFragment fragment;
    }

    /**
     * Handles a failed load; call casts the raw value to Throwable.
     */
    static class LoadErrorAction
        implements Action1
    {

        LoadErrorAction(DialogListFragment fragment)
        {
            this.fragment = fragment;
        }

        public void onLoadError(Throwable throwable)
        {
            BaseAPI.handlerError(throwable, fragment.getActivity());
            fragment.loading = false;
            fragment.showError(throwable);
        }

        public void call(Object obj)
        {
            onLoadError((Throwable)obj);
        }

        final DialogListFragment fragment;
    }
}
