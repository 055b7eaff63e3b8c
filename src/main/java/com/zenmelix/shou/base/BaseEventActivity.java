/*
 * Keeps each subclass registered on the shared event bus from onCreate until onDestroy, so it
 * receives events even while stopped.
 */
package com.zenmelix.shou.base;

import android.os.Bundle;

import com.zenmelix.shou.event.BusProvider;

public class BaseEventActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BusProvider.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BusProvider.getBus().unregister(this);
    }
}
