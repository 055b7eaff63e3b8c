/*
 * Registers on the shared bus in onResume and unregisters in onPause, so subclasses receive events
 * only while resumed.
 */
package com.zenmelix.shou.base;

import com.zenmelix.shou.event.BusProvider;

public class BaseEventFragment extends BaseFragment {

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getBus().register(this);
    }
}
