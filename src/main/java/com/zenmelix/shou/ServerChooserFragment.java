/*
 * Shows the servers loaded through ServerAPI in a list dialog, checks the row whose region matches
 * the stored setting, and passes a tapped row's label and region to the registered listener.
 * Loading, errors and retry come from DialogListFragment. When loading fails, a default entry with
 * an empty region is inserted at position 0, so a choice can still be made.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.base.DialogListFragment;

import tv.two33.android.R;

public class ServerChooserFragment extends DialogListFragment<Server> implements
        AdapterView.OnItemClickListener {

    ServerAPI serverApi;
    private OnFragmentInteractionListener listener;
    private String selectedRegion;

    public void setOnFragmentInteractionListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showError(Throwable error) {
        super.showError(error);

        // The fallback is added only while attached, since getString needs the activity, and only
        // when isContentShown reports true.
        if (isAdded() && isContentShown()) {
            Server defaultServer = new Server();
            defaultServer.label = getString(R.string.pref_summary_misc_server);
            defaultServer.region = "";

            addItem(0, defaultServer);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View cView, ViewGroup parent) {
        if (cView == null) {
            cView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fragment_server_list_item, null);
        }

        TextView label = findView(cView, R.id.name);
        CheckedTextView status = findView(cView, R.id.checked);
        Server s = getItem(position);
        label.setText(s.label);
        // TextUtils.equals treats two nulls as equal, so a null stored region checks a server
        // whose region is also null.
        status.setChecked(TextUtils.equals(selectedRegion, s.region));

        return cView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverApi = new ServerAPI(getActivity());

        // Only in dialog mode is the style reset to STYLE_NORMAL, with 0 selecting the default
        // theme.
        if (getShowsDialog()) {
            setStyle(STYLE_NORMAL, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
        Server s = getItem(position);
        // listener must be set before any row is tapped, since it is called without a null check;
        // the chosen values are passed on, not saved here.
        listener.onServerChosen(s.label, s.region);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog is used unconditionally, so this fragment has to be shown as a dialog.
        getDialog().setTitle(R.string.pref_title_misc_server);
        getDialog().setCanceledOnTouchOutside(true);
        getListView().setOnItemClickListener(this);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideError();
                load(serverApi.servers());
            }
        });
        load(serverApi.servers());
        // The stored region is read each time the view is created, so reopening the chooser
        // reflects a changed setting.
        selectedRegion = Settings.getServerRegion(getActivity());
        showFooter();
    }

    public interface OnFragmentInteractionListener {
        public void onServerChosen(String label, String region);
    }
}
