/*
 * Lists users tied to the app whose id comes in the "app_id" argument, as one page of
 * AppActivity's pager. onCreate creates the UserAPI. onViewCreated reads the id, sets the
 * empty-state text and image, and starts fetchList with listForApp; retry hides the error view and
 * repeats that request. getView shows each user's name, username, avatar and a follow button that
 * uses the same UserAPI. Tapping a row opens that user's profile.
 */
package com.zenmelix.shou.route.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.widget.FollowButton;

import tv.two33.android.R;

public class PeopleFragment extends BaseHeaderListFragment<User> implements AdapterView.OnItemClickListener {

    UserAPI userApi;
    String appId;

    public static PeopleFragment newInstance(String appId) {
        PeopleFragment fragment = new PeopleFragment();
        Bundle args = new Bundle();
        args.putString("app_id", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getHeaderOffset() {
        // 1 is the same number as the case that creates this page in
        // AppActivity.pagerAdapter.getItem.
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appId = getArguments().getString("app_id");

        getListView().setOnItemClickListener(this);
        setEmptyText(R.string.activity_no_follower);
        setEmptyImage(R.drawable.ic_no_follower);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setErrorViewHide();
                fetchList(userApi.listForApp(appId));
            }
        });
        fetchList(userApi.listForApp(appId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it is ready for both the first fetch and the follow buttons.
        userApi = new UserAPI(getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_user, parent, false);
        }

        ImageView avatarView = (ImageView) findAdapterViewById(convertView, R.id.profile_avatar);
        TextView nameView = (TextView) findAdapterViewById(convertView, R.id.profile_name);
        TextView usernameView = (TextView) findAdapterViewById(convertView, R.id.profile_username);
        FollowButton followBtn = (FollowButton) findAdapterViewById(convertView, R.id.profile_follow_btn);

        User user = getItem(position);

        // Falls back to the username when the display name is null or empty.
        nameView.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        usernameView.setText(user.username);
        // Without an avatar, the placeholder is set directly and no image request is made; a
        // request still pending for the row's former user is cancelled.
        if(user.avatar != null) {
            Picasso.with(getActivity())
                    .load(user.avatar.small_url)
                    .placeholder(R.drawable.profile_anonymous_user)
                    .into(avatarView);
        } else {
            Picasso.with(getActivity()).cancelRequest(avatarView);
            avatarView.setImageResource(R.drawable.profile_anonymous_user);
        }
        // Rebound on every getView, so a recycled button always acts for the user now shown in its
        // row.
        followBtn.bindTextButton(user, userApi, getActivity());

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItemAtPosition comes from the base class and receives the raw list position. A null
        // user opens nothing; otherwise the profile opens with the user's id and username.
        User user = getItemAtPosition(position);
        if(user != null) ProfileActivity.start(getActivity(), user.id, user.username);
    }

}
