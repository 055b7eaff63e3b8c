package io.vec.util.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelix.shou.LandingActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.zenmelix.shou.service.PushService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.two33.android.R;

/**
 * Follow toggle shown either as a text label or as an icon. The bound child is kept in the tag so
 * onClick and setup know which style to rebind.
 */
public class FollowButton extends RelativeLayout implements View.OnClickListener {

	User user;

	UserAPI api;

	Activity activity;

	private boolean attached;

	private TextView text;

	private ImageView image;

	private View progress;

	public FollowButton(Context context) {
		super(context);
		init(context, null);
	}

	public FollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FollowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.view_follow_button, this, true);
		this.text = (TextView) findViewById(R.id.text_follow_btn);
		this.image = (ImageView) findViewById(R.id.image_follow_btn);
		this.progress = findViewById(android.R.id.progress);
	}

	/**
	 * Rebinds after a request finishes and picks the style by the type of the tagged child. It is
	 * skipped while detached, so a late callback leaves the button disabled.
	 */
	final void setup(View child) {
		if (this.attached) {
			setEnabled(true);
			if (child instanceof ImageView) {
				bindImageButton(user, api, activity);
			} else {
				bindTextButton(user, api, activity);
			}
		}
	}

	/**
	 * A null user or API leaves the button unchanged. The button hides entirely for the signed-in
	 * account. The arguments are stored so setup can rebind later.
	 */
	public void bindTextButton(User user, UserAPI api, Activity activity) {
		if (api != null && user != null) {
			this.user = user;
			this.api = api;
			this.activity = activity;

			// Clears any progress spinner left by a previous request.
			this.progress.setVisibility(GONE);
			if (api.isMe(user.id)) {
				setVisibility(GONE);
			} else {
				setVisibility(VISIBLE);
				this.text.setVisibility(VISIBLE);
				if (user.is_following) {
					this.text.setText(R.string.activity_account_btn_following);
					this.text.setTextColor(getResources().getColor(R.color.shou_white));
					this.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.following_icon, 0, 0, 0);
					setBackgroundResource(R.drawable.btn_following);

				} else {
					this.text.setText(R.string.activity_account_btn_follow);
					this.text.setTextColor(getResources().getColor(R.color.shou_button_color));
					this.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_icon, 0, 0, 0);
					setBackgroundResource(R.drawable.btn_follow);
				}
				setOnClickListener(this);
				setTag(text);
			}
		}
	}

	public void bindImageButton(User user, UserAPI api, Activity activity) {
		if (api != null && user != null) {
			this.user = user;
			this.api = api;
			this.activity = activity;

			this.progress.setVisibility(GONE);
			if (api.isMe(user.id)) {
				setVisibility(GONE);
			} else {
				setVisibility(VISIBLE);
				this.image.setVisibility(VISIBLE);
				if (user.is_following) {
					this.image.setImageResource(R.drawable.following_avatar);
					setBackgroundResource(R.drawable.btn_following);

				} else {
					this.image.setImageResource(R.drawable.follow_avatar);
					setBackgroundResource(R.drawable.btn_follow);
				}
				setOnClickListener(this);
				setTag(image);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.attached = true;
	}

	@Override
	public void onClick(View v) {
		// A null tag means the button was never bound, so the click is ignored.
		final View child = (View) v.getTag();
		if (this.user != null && this.api != null && this.attached && child != null) {
			// Without a token, the landing screen opens instead of sending a request, and the
			// button state is left untouched.
			if (!this.api.hasToken()) {
				LandingActivity.launch(getContext(), true, false);
			} else {
				setEnabled(false);
				// The spinner fills the full width and the height inside the vertical padding. The
				// child is set INVISIBLE rather than GONE, so the layout keeps its size.
				int pHeight = getHeight() - getPaddingTop() - getPaddingBottom();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getWidth(), pHeight);
				this.progress.setLayoutParams(lp);
				this.progress.setVisibility(VISIBLE);
				v.setBackgroundResource(R.drawable.btn_follow_default);
				child.setVisibility(INVISIBLE);
				ShouApplication.logTrackedEventFromContext(this.activity, "Content saving sharing", "Follow", "");
				// The answer changes the user tapped, even if a list has rebound this button since.
				final User user = this.user;
				if (this.user.is_following) {
					this.api.unfollow(this.user.id, new Callback() {
						// Cached counts are adjusted locally instead of refetched. Events carry 1
						// with the own following count and 2 with this user's follower count.
						private void onUnfollowed(User unfollowedUser, Response response) {
							user.is_following = false;
							User me = FollowButton.this.api.getAccount();
							me.num_following--;
							// Clamped so a stale cached count never goes below zero.
							if (me.num_following < 0) {
								me.num_following = 0;
							}
							FollowButton.this.api.saveAccountNumbers(me);
							BusProvider.getBus().post(new ProfileChangedEvent(me.id, 1, me.num_following));
							user.num_followers--;
							BusProvider.getBus().post(new ProfileChangedEvent(user.id, 2, user.num_followers));

							FollowButton.this.setup(child);
							PushService.unfollow(FollowButton.this.activity, unfollowedUser);
						}

						@Override
						public void failure(RetrofitError error) {
							// On failure no state has changed, so rebinding restores the previous
							// look and re-enables the button.
							FollowButton.this.setup(child);
						}

						@Override
						public void success(Object u, Response response) {
							onUnfollowed((User) u, response);
						}
					});
				} else {
					this.api.follow(this.user.id, new Callback() {
						private void onFollowed(User followedUser, Response response) {
							user.is_following = true;
							User me = FollowButton.this.api.getAccount();
							me.num_following++;
							FollowButton.this.api.saveAccountNumbers(me);
							BusProvider.getBus().post(new ProfileChangedEvent(me.id, 1, me.num_following));
							user.num_followers++;
							BusProvider.getBus().post(new ProfileChangedEvent(user.id, 2, user.num_followers));

							FollowButton.this.setup(child);
							PushService.follow(FollowButton.this.activity, followedUser);
						}

						@Override
						public void failure(RetrofitError error) {
							FollowButton.this.setup(child);
						}

						@Override
						public void success(Object u, Response response) {
							onFollowed((User) u, response);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.attached = false;
	}
}
