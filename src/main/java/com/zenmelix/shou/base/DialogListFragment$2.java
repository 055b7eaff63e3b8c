package com.zenmelix.shou.base;

import com.zenmelix.shou.api.BaseAPI;

import rx.functions.Action1;

/**
 * Error callback for load(). It reports through BaseAPI, clears loading so a retry can call
 * load(), then shows the error state.
 */
class DialogListFragment$2
    implements Action1
{

    DialogListFragment$2(DialogListFragment dialoglistfragment)
    {
        fragment = dialoglistfragment;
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
