/*
 * Shows a fixed explanation screen whose link view passes a URL from string resources to
 * UIUtils.openUrl.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.vec.util.UIUtils;

import tv.two33.android.R;

public class NoRootFragment extends Fragment {
    public static NoRootFragment newInstance() {
        return new NoRootFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_no_root, container, false);
        // The listener is attached to each newly inflated view, and getActivity and getString are
        // read at click time while the view is on screen.
        v.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openUrl(getActivity(), getString(R.string.no_root_url));
            }
        });
        return v;
    }
}
