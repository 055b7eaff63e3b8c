/*
 * Lists a user's casts, loading them through the user API when the view is created, on retry and
 * on refresh. Each row shows a thumbnail, title, view count, age and either a live label or a
 * duration, and tapping a row opens the player. On the signed-in account's own profile, each row
 * gets a menu anchor whose popup edits the title, deletes the cast or shares its link. Edits and
 * deletes go through the cast API and change the adapter's items only once the server answers and
 * the fragment is still added. A delete also lowers the stored video count and posts the new count
 * on the event bus.
 */
package com.zenmelix.shou.route.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.TimeAgo;
import io.vec.util.TimeUtils;
import io.vec.util.UIUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class VideosFragment extends BaseHeaderListFragment<Cast> implements AdapterView.OnItemClickListener {
	UserAPI userApi;
	CastAPI castApi;
	private TimeAgo timeAgo;
	User user;
	/**
	 * Set in onViewCreated from whether user is the signed-in account; getView reads it to show or
	 * hide each row's menu anchor.
	 */
	private boolean isOwnProfile;
	/**
	 * Each deleteCast call overwrites this with its own subscription, and onDestroy unsubscribes
	 * whichever one it holds.
	 */
	private Subscription deleteSubscription;

	/**
	 * onCreate reads the user back from these arguments, so the fragment relies on them being set
	 * this way.
	 */
	public static VideosFragment newInstance(User user) {
		VideosFragment fragment = new VideosFragment();

		Bundle args = new Bundle();
		args.putParcelable("user", user);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The position is the adapter index captured when the row was bound. A delete removes the
	 * cast's row wherever it stands when the server answers, since earlier deletes may have moved it.
	 */
	final void showItemMenu(View anchorView, Cast cast, int position) {
		PopupMenu menu = new PopupMenu(getActivity(), anchorView);
		menu.inflate(R.menu.profile_videos);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each action works on the cast captured when the row was bound, not on whatever
				// item sits at that position when the menu is used.
				switch (item.getItemId()) {
					case R.id.action_edit:
						showEditDialog(cast);
						break;
					case R.id.action_delete:
						deleteCast(cast, position);
						break;
					case R.id.action_share:
						UIUtils.share(getActivity(), "text/plain", getString(R.string.cast_link, cast.token));
						break;
					default:
						break;
				}

				return false;
			}
		});

		menu.show();
	}

	private void showEditDialog(final Cast cast) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_one_edittext, null, false);
		final EditText editText = (EditText) view.findViewById(R.id.text);

		// A missing title becomes an empty string on the cast itself, so the dialog title, the
		// field text and the cursor position below all have a string to work with.
		if (cast.title == null)
			cast.title = "";

		builder.setTitle(cast.title);
		editText.setText(cast.title);
		// Puts the cursor after the last character, e.g. at 5 for a five-letter title.
		editText.setSelection(cast.title.length());
		builder.setIcon(R.drawable.toast_icon);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				// The new title is sent as typed; the cast in the list keeps its old title until
				// the server confirms.
				castApi.updateCastTitle(cast.token, editText.getText().toString(), new Callback<Void>() {
					@Override
					public void success(Void aVoid, Response response) {
						// The answer may come after the fragment is detached, and this guard keeps
						// the adapter untouched then; the title is read from the field again at
						// this point.
						if (isAdded()) {
							cast.title = editText.getText().toString();
							notifyDataSetChanged();
						}
					}

					@Override
					public void failure(RetrofitError error) {
					}
				});
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// Asks the dialog window to keep the soft keyboard shown once the field has
					// focus, so typing can start without an extra tap.
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog.show();
	}

	final void deleteCast(final Cast cast, final int position) {
		deleteSubscription = AppObservable.bindFragment(this, castApi.delete(cast.token)).subscribe(new Action1<Cast>() {
			@Override
			public void call(Cast deleted) {
				// indexOf gives -1 when no item in the list matches the cast any more, for example
				// after a refresh replaced the items, and onDeleted then does nothing.
				onDeleted(mObjects.indexOf(cast));
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable t) {
				// Delete error
			}
		});
	}

	private void onDeleted(int position) {
		// Runs only for a found row and an attached fragment; otherwise neither the list nor the
		// stored count changes.
		if (position >= 0 && isAdded()) {
			remove(position);
			notifyDataSetChanged();

			// The stored account's video count drops by one and is saved (12 becomes 11), and that
			// new count is what the event carries to bus subscribers.
			User account = userApi.getAccount();
			account.num_videos--;
			userApi.saveAccountNumbers(account);

			BusProvider.getBus().post(new ProfileChangedEvent(account.id, 0, account.num_videos));
		}
	}

	@Override
	public void onRefresh() {
		fetchList(userApi.getVideos(user.id));
	}

	@Override
	public int getHeaderOffset() {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// Rows are recycled, so a view is inflated only when none is passed in, and every field
		// below is set again on each call so nothing from the previous cast remains.
		if (convertView == null)
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_video, viewGroup, false);

		ImageView videoThumbnail = (ImageView) findAdapterViewById(convertView, R.id.video_thumbnail);
		TextView viewers = (TextView) findAdapterViewById(convertView, R.id.viewers);
		TextView createdAt = (TextView) findAdapterViewById(convertView, R.id.createdat);
		TextView live = (TextView) findAdapterViewById(convertView, R.id.live);
		TextView title = (TextView) findAdapterViewById(convertView, R.id.title);
		TextView duration = (TextView) findAdapterViewById(convertView, R.id.duration);
		ImageView contextualMenuAnchor = (ImageView) findAdapterViewById(convertView, R.id.contextual_menu_anchor);
		final Cast cast = getItem(position);

		Picasso.with(getActivity()).load(cast.snapshot.small_url).placeholder(R.drawable.cast_placeholder).into(videoThumbnail);
		title.setText(cast.title);
		viewers.setText(getString(R.string.activity_account_text_user_views, StringUtils.formatCount(cast.num_views)));
		// created_at is parsed as an ISO date and shown relative to now by timeAgo.
		createdAt.setText(timeAgo.getTimeAgo(TimeUtils.parseIsoDate(cast.created_at)));
		duration.setText(TimeUtils.formatShortTime((long) cast.video_duration));

		// A cast at stage 1 shows the live label in place of its duration; any other stage shows
		// the duration and hides the label.
		if (cast.stage == 1) {
			live.setVisibility(View.VISIBLE);
			duration.setVisibility(View.GONE);
		} else {
			live.setVisibility(View.GONE);
			duration.setVisibility(View.VISIBLE);
		}

		// The anchor's listener captures this row's cast and position, and both are replaced each
		// time the view is bound again.
		if (isOwnProfile) {
			contextualMenuAnchor.setVisibility(View.VISIBLE);
			contextualMenuAnchor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showItemMenu(view, cast, position);
				}
			});
		} else {
			contextualMenuAnchor.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API helpers and the formatter are built here, before onViewCreated and getView use
		// them.
		userApi = new UserAPI(getActivity());
		castApi = new CastAPI(getActivity());
		timeAgo = new TimeAgo(getActivity());
		user = getArguments().getParcelable("user");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must be known before the first fetch binds rows, since getView reads it.
		isOwnProfile = userApi.isMe(user.id);

		mListView.setOnItemClickListener(this);
		setEmptyText(R.string.activity_no_videos);
		setEmptyImage(R.drawable.ic_no_videos);
		setRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The error view is hidden first so the retry shows the list's own loading state
				// again.
				setErrorViewHide();
				fetchList(userApi.getVideos(user.id));
			}
		});

		fetchList(userApi.getVideos(user.id));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (deleteSubscription != null)
			deleteSubscription.unsubscribe();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// List positions count header views, so the header count is subtracted to get the adapter
		// index; with one header, a tap at 3 reads item 2.
		Cast cast = getItem(position - getListView().getHeaderViewsCount());
		if (cast != null) {
			VideoPlayerActivity.start(getActivity(), user, cast.token);
			ShouApplication.logTrackedEventFromContext(getActivity(), "Content consumption", "Video selected", "");
		}
	}
}
