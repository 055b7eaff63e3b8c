/*
 * Base class for the search tabs. setQuery stores a query and raises the pending flag only when
 * the query changes, and refreshIfPending clears the flag before calling search, so each change is
 * searched once.
 */
package com.zenmelix.shou.route;

import android.text.TextUtils;

import com.zenmelix.shou.base.BaseListFragment;

public abstract class SearchListFragment<T> extends BaseListFragment<T> {
    protected String query;
    protected boolean queryChanged;

    public void setQuery(String query) {
        if (!TextUtils.equals(query, this.query)) {
            this.query = query;
            queryChanged = true;
        }
    }

    public void refreshIfPending() {
        if (queryChanged) {
            queryChanged = false;
            search(query);
        }
    }

    public abstract void search(String query);
}
