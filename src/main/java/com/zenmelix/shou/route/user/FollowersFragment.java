/*
 * Shows the followers of the user whose id was given to newInstance, as rows in the list managed
 * by BaseHeaderListFragment. The id travels in the argument bundle and is read in onViewCreated.
 * The first load, the retry button and onRefresh then all fetch userApi.getFollowers for it. Each
 * row shows the avatar, the name, the username and a follow button, and tapping a row opens that
 * user's profile.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.widget.FollowButton;

import tv.two33.android.R;

public class FollowersFragment extends BaseHeaderListFragment<User> implements AdapterView.OnItemClickListener {

    String userId;
    UserAPI userApi;

    /**
     * The id is kept in the fragment arguments, which Android restores when it recreates the
     * fragment.
     */
    public static FollowersFragment newInstance(String userId) {
        FollowersFragment f = new FollowersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public int getHeaderOffset() {
        // FollowingFragment returns 1 here.
        return 2;
    }

    @Override
    public void onRefresh() {
        fetchList(userApi.getFollowers(userId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, which runs before onViewCreated, so the first fetch there can use it.
        userApi = new UserAPI(getActivity());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated only when none is passed in.
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_user, parent, false);
        }
        ImageView avatarView = (ImageView) view.findViewById(R.id.profile_avatar);
        TextView nameView = (TextView) view.findViewById(R.id.profile_name);
        TextView usernameView = (TextView) view.findViewById(R.id.profile_username);
        FollowButton followBtn = (FollowButton) view.findViewById(R.id.profile_follow_btn);

        User user = getItem(position);

        // isEmpty is true for null or "", so a user whose display_name is "" shows the username on
        // both lines.
        nameView.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        usernameView.setText(user.username);

        if (user.avatar != null) {
            Picasso.with(getActivity()).load(user.avatar.small_url).placeholder(R.drawable.profile_anonymous_user).into(avatarView);
        } else {
            // Reset explicitly, and a load still pending for the previous user cancelled, so a
            // recycled row never keeps the previous user's picture.
            Picasso.with(getActivity()).cancelRequest(avatarView);
            avatarView.setImageResource(R.drawable.profile_anonymous_user);
        }

        // Rebound on every call so a recycled row's button follows this row's user and not the
        // previous one.
        followBtn.bindTextButton(user, userApi, getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // argument
        Bundle bundle = getArguments();
        // Must be set before the fetch below, and before any retry or onRefresh, since each passes
        // userId.
        userId = bundle.getString("userId");

        getListView().setOnItemClickListener(this);
        setEmptyText(R.string.activity_no_follower);
        setEmptyImage(R.drawable.ic_no_follower);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error view before the refetch starts.
                setErrorViewHide();
                fetchList(userApi.getFollowers(userId));
            }
        });

        fetchList(userApi.getFollowers(userId));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a non-null item opens a profile and logs the event.
        User user = getItemAtPosition(position);
        if (user != null) {
            ProfileActivity.start(getActivity(), user.id, user.username);
            ShouApplication.logTrackedEventFromContext(getActivity(), "Content consumption", "Profile viewed", "");
        }
    }
}
