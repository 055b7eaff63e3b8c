/*
 * Groups the views registered at one path, one per distinct QueryParams, and tracks whether
 * listening there is active. Activity rests only on the stop listener: activate sets it, while
 * deactivate or removeStopListener clears it, so isActive and hasActiveDefaultQuery follow those
 * calls. markComplete fans out to every stored view.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryMap {
    private Path path;
    private Map<QueryParams, View> views;
    private StopListener stopListener;

    public QueryMap(Path path) {
        this.path = path;
        this.views = new HashMap<QueryParams, View>();
    }

    public void activate(StopListener listener) {
        this.stopListener = listener;
    }

    public boolean contains(QueryParams params) {
        return this.views.containsKey(params);
    }

    /**
     * Stops the listener and then drops it, so a second call does nothing.
     */
    public void deactivate() {
        if (this.stopListener != null) {
            this.stopListener.stopListening();
            this.stopListener = null;
        }
    }

    public View getDefaultView() {
        return this.views.get(QueryParams.DEFAULT_PARAMS);
    }

    /**
     * Both this and getViews return live views of the map, so later set calls show through.
     */
    public Set<QueryParams> getParamsSet() {
        return this.views.keySet();
    }

    public Path getPath() {
        return this.path;
    }

    public View getView(QueryParams params) {
        return this.views.get(params);
    }

    public Collection<View> getViews() {
        return this.views.values();
    }

    public boolean hasActiveDefaultQuery() {
        return this.hasDefaultQuery() && this.isActive();
    }

    public boolean hasDefaultQuery() {
        return this.views.containsKey(QueryParams.DEFAULT_PARAMS);
    }

    public boolean isActive() {
        return this.stopListener != null;
    }

    public boolean isEmpty() {
        return this.views.isEmpty();
    }

    public void markComplete() {
        for (View view : this.views.values()) {
            view.markComplete();
        }
    }

    /**
     * Hands the listener to the caller without stopping it and leaves the map inactive; returns
     * null if the map was already inactive.
     */
    public StopListener removeStopListener() {
        StopListener listener = this.stopListener;
        this.stopListener = null;
        return listener;
    }

    public void set(QueryParams p, View v) {
        this.views.put(p, v);
    }

    @Override
    public String toString() {
        return this.views.keySet().toString();
    }

}
