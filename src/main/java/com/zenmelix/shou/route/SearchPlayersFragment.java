/*
 * Lists users matching the query. Each row shows the name, username, avatar and a follow button,
 * and tapping a row opens that user's profile. The query lives in the inherited query field. It is
 * set by search, or read from the arguments when the view is first created. The search and user
 * APIs are created in onViewCreated, so the view must exist before search or retry can run.
 */
package com.zenmelix.shou.route;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.api.SearchAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.GAUtils;
import io.vec.util.widget.FollowButton;

import tv.two33.android.R;

public class SearchPlayersFragment extends SearchListFragment<User> {
    SearchAPI searchApi;
    private UserAPI userApi;

    public static SearchPlayersFragment newInstance(String query) {
        SearchPlayersFragment fragment = new SearchPlayersFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void search(String query) {
        // Keeping query in step with the search means retry and a re-created view repeat this
        // search.
        this.query = query;
        clear();
        mListView.setAdapter(null);
        fetchList(searchApi.searchPlayers(query));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_user, parent, false);
        }

        ImageView avatarImg = (ImageView) findAdapterViewById(rowView, R.id.profile_avatar);
        TextView nameText = (TextView) findAdapterViewById(rowView, R.id.profile_name);
        TextView usernameText = (TextView) findAdapterViewById(rowView, R.id.profile_username);
        FollowButton followButton = (FollowButton) findAdapterViewById(rowView, R.id.profile_follow_btn);

        User user = getItem(position);

        String displayName = user.display_name;
        // An empty or null display name falls back to the username, so that user shows the
        // username on both lines.
        if (TextUtils.isEmpty(displayName)) {
            displayName = user.username;
        }
        nameText.setText(displayName);
        usernameText.setText(user.username);

        // Every bind sets an image and a load still pending for the previous user is cancelled,
        // so a recycled row never keeps the previous user's avatar.
        if (user.avatar != null) {
            Picasso.with(getActivity())
                .load(user.avatar.small_url)
                .placeholder(R.drawable.profile_anonymous_user)
                .fit()
                .into(avatarImg);
        } else {
            Picasso.with(getActivity()).cancelRequest(avatarImg);
            avatarImg.setImageResource(R.drawable.profile_anonymous_user);
        }

        // The follow button is bound again on every call, to whichever user the recycled row now
        // shows.
        followButton.bindTextButton(user, userApi, getActivity());

        // A new listener is set on each bind; it reads the item at this row's position when
        // clicked.
        rowView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            User user = getItem(position);
            ProfileActivity.start(getActivity(), user.id, user.username);
          }
        });

        return rowView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen view is tracked once each time the fragment is created.
        GAUtils.trackScreenView(getActivity(), "com.zenmelix.shou.route.SearchPlayersFragment");
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // search and retry both use these objects, so they exist only once the view has been
        // created.
        searchApi = new SearchAPI(getActivity());
        userApi = new UserAPI(getActivity());
        // A query set since the fragment was built outlives its view.
        if (query == null) {
            query = getArguments().getString("query");
        }

        setEmptyText(R.string.activity_search_no_peoples);
        setEmptyImage(R.drawable.ic_no_results);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setErrorViewHide();
                fetchList(searchApi.searchPlayers(query));
            }
        });
        // With no query, nothing is fetched and the empty view is shown.
        if (TextUtils.isEmpty(query)) {
            setEmptyViewShow();
        } else {
            fetchList(searchApi.searchPlayers(query));
        }
    }
}
