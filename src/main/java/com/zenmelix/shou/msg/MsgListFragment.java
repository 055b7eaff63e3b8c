/*
 * Runs the chat for one user's room on a Firebase backend, as a list of recent messages that the
 * fragment itself adapts, an input box with an emoji panel, and optional overlay pops that fly
 * across the video. setupFirebase first reads the message node once to learn whether the room is
 * empty, and only then attaches two child listeners. One listener keeps the last 20 messages in
 * the list. The other queues each new message for addMsgView, which mMsgHandler paces through
 * mMsgDelayMillis. The same setup also joins the presence list that feeds the viewer count,
 * watches the live flag and signs in for sending, and onDestroyView undoes all of it.
 */
package com.zenmelix.shou.msg;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.LandingActivity;
import com.zenmelix.shou.Settings;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.DeviceUtils;
import io.vec.util.LogUtils;
import io.vec.util.TimeAgo;
import io.vec.util.widget.EmojiView;
import io.vec.util.widget.EmojiView.EventListener;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.two33.android.R;

public class MsgListFragment extends BaseListFragment<Msg> {

	/**
	 * Handler message code that pops the next queued overlay message.
	 */
	private static final int MSG_QUEUE_NEXT = 1;

	/**
	 * Gap in milliseconds kept between consecutive overlay messages; addMsgView converts it to
	 * pixels using the current scroll speed.
	 */
	private static final long MSG_INTERVAL = 600;

	private static final String EXTRA_USER = "user";

	private static final String EXTRA_ACTION = "action";

	public static final String FIREBASE_CHILD_MSGS = "msgs";

	public static final String FIREBASE_CHILD_PRESENCE = "presence";

	public static final String FIREBASE_CHILD_LIVE_STATUS = "live/status";

	private String mAction;

	/**
	 * Owner of the room; its id names the Firebase path rooms/<id>.
	 */
	User mUser;

	/**
	 * Signed-in sender, set only when the custom-token sign-in succeeds; sendMessage does nothing
	 * while it is null.
	 */
	User mCurrentUser;

	EmojiView mEmojiView;

	EditText mSendText;

	ListView mListView;

	FrameLayout mMsgContainer;

	ImageButton mSendBtn;

	Firebase mFirebaseMsgRef;

	Firebase mFirebasePresenceRef;

	private ValueEventListener mConnectedListener;

	private Firebase mFirebasePresenceListRef;

	private Firebase mFirebaseRoomRef;

	private Firebase mFirebaseConnectedRef;

	private boolean mMsgPopEnable;

	/**
	 * Key of the newest message seen by mOneMsgEventListener, used to skip the existing last
	 * message and repeats.
	 */
	String mLast;

	/**
	 * True when the one-time read in setupFirebase found no messages, so the first message to
	 * arrive is new and must pop.
	 */
	boolean mMsgEmpty;

	private Context mContext;

	private TimeAgo mTimeAgo;

	private ValueEventListener mPresenceListListener;

	private ValueEventListener mLiveStatusListener;

	VideoPlayerActivity mParentActivity;

	/**
	 * Whether the emoji panel is open instead of the soft keyboard; read by the touch and back
	 * handlers.
	 */
	boolean mEmojiShown = false;

	private ImageButton mEmojiImeBtn;

	private View mRootView;

	private UserAPI mUserAPI;

	// next msg will be delayed by ${mMsgDelayMillis} milliseconds
	volatile int mMsgDelayMillis;

	/**
	 * Divisor in addMsgView: a pop takes screenWidth / 120 whole seconds, so 120 is the screen
	 * width covered per second in that formula.
	 */
	private static final int MSG_SECOND_MOVE_WIDTH = 120;

	/**
	 * FIFO of messages waiting to pop; filled by mOneMsgEventListener and drained one at a time by
	 * mMsgHandler.
	 */
	ArrayList<Msg> mMsgQueue = new ArrayList<Msg>();

	private LayoutInflater mLayoutInflater;

	private View mProgressContainer;

	private Animation mSlideInAnimation;

	private Animation mSlideOutAnimation;

	private JSONObject mEmojiJson;

	private View.OnClickListener mSendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sendMessage();
		}
	};

	private EventListener mEventListener = new EventListener() {
		@Override
		public void onBackspace() {
			// A DEL key-down deletes the character before the cursor, as a hardware backspace
			// would.
			mSendText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
		}

		@Override
		public void onEmojiSelected(String hex) {
			// The hex code point is decoded and turned into chars; toChars yields a surrogate pair
			// for code points above U+FFFF.
			String character = String.valueOf(Character.toChars(Integer.decode(
					"0x" + hex).intValue()));
			mSendText.setText(mSendText.getText().append(character).toString());
			// setText puts the cursor back at the start, so it is moved to the end to keep typing
			// after the emoji.
			mSendText.setSelection(mSendText.getText().length());
		}
	};

	private View.OnClickListener mEmojiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening the panel hides the keyboard and closing it brings the keyboard back, so the
			// two never share the space.
			if (!mEmojiShown) {
				mEmojiShown = true;
				showEmojiView(true);
				showKeyboard(false);
			} else {
				mEmojiShown = false;
				showKeyboard(true);
				showEmojiView(false);
			}
		}
	};

	ChildEventListener mMsgEventListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
			if (!isAdded())
				return;

			// Messages that fail to parse or have blank text are dropped and never shown.
			Msg msg = tryGetValue(dataSnapshot);
			if (msg == null || msg.text == null
					|| TextUtils.isEmpty(msg.text.trim())) {
				return;
			}

			// Reveals the list on the first real message when it started hidden.
			showMsg();
			// Removes any matching entry before appending, so a child delivered again is not
			// listed twice.
			remove(msg);
			addAll(msg);
			notifyDataSetChanged();
			// Scrolls to the end so the newest message stays visible.
			mListView.smoothScrollToPosition(mListView.getCount());
		}

		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
			if (!isAdded())
				return;

			Msg msg = tryGetValue(dataSnapshot);
			if (msg != null && msg.text != null
					&& !TextUtils.isEmpty(msg.text.trim())) {
				// An edited message replaces its entry in place; one whose text became blank keeps
				// its old entry.
				replace(msg);
				notifyDataSetChanged();
			}
		}

		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {
			if (!isAdded())
				return;

			Msg msg = tryGetValue(dataSnapshot);
			if (msg != null) {
				remove(msg);
				notifyDataSetChanged();
			}
		}

		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {

		}
	};

	private ChildEventListener mOneMsgEventListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
			if (!isAdded()) return;

			// This listener watches only the last child, so it fires once for the existing newest
			// message when attached and then for each new one.
			Msg msg = tryGetValue(dataSnapshot);
			if (msg == null || msg.text == null
					|| TextUtils.isEmpty(msg.text.trim())) {
				return;
			}

			// A repeat of the message already handled is ignored.
			if (msg.id.equals(mLast))
				return;

			// When the room had messages, the first call delivers the existing last message: it is
			// recorded but not popped, so old chat does not fly across on join.
			if (TextUtils.isEmpty(mLast) && !mMsgEmpty) {
				mLast = msg.id;
				return;
			}

			mLast = msg.id;

			mMsgQueue.add(msg);

			// A delay of 0 means no pop is pacing the queue, so one is started now; otherwise the
			// pending delayed message will reach this one.
			if (mMsgDelayMillis == 0) {
				mMsgHandler.sendEmptyMessage(MSG_QUEUE_NEXT);
			}
		}

		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
		}

		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {
		}

		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {

		}
	};

	final Handler mMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_QUEUE_NEXT:
				// Clearing the delay first means that if the queue is empty the next arrival
				// triggers a pop at once; addMsgView sets a new delay when it pops one.
				mMsgDelayMillis = 0;
				if (!mMsgQueue.isEmpty())  {
					addMsgView(mMsgQueue.remove(0));
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("InflateParams")
	final void addMsgView(final Msg msg) {
		// Each early return leaves mMsgDelayMillis at 0, so later arrivals keep draining the queue
		// without showing anything.
		if (!isAdded())
			return;

		if (!mMsgPopEnable)
			return;

		if (mMsgContainer == null)
			return;

		Point point = DeviceUtils.getDisplaySize(getActivity());
		// The longer side is used so the travel distance matches landscape playback whatever the
		// current orientation.
		int screenWidth = Math.max(point.x, point.y);

		final TextView tvItem = (TextView) mLayoutInflater.inflate(
				R.layout.fragment_video_player_msg_item_view, null);

		tvItem.setText(msg.user_name + " :\t" + replaceSymbol(msg.text));

		// Measures the unattached view so its text width is known before it is placed.
		tvItem.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int viewMeasuredWidth = tvItem.getMeasuredWidth();

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				viewMeasuredWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Starting at a left margin of one screen width places the message just off the right
		// edge.
		layoutParams.leftMargin = screenWidth;
		tvItem.setLayoutParams(layoutParams);
		mMsgContainer.addView(tvItem, layoutParams);

		// Integer division drops the remainder first: a width of 1920 gives 1920 / 120 = 16, so
		// 16000 ms; 1900 gives 15, so 15000 ms.
		int animationTime = screenWidth / MSG_SECOND_MOVE_WIDTH * 1000;

		// Moving left by width + screenWidth + 100 carries the view from the right edge to 100 px
		// past the left edge, where it is removed.
		tvItem.animate().setInterpolator(new LinearInterpolator()).setDuration(animationTime)
				.translationX(-viewMeasuredWidth - screenWidth - 100).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				mMsgContainer.removeView(tvItem);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});

		float speed = (screenWidth + viewMeasuredWidth) * 1.0f / animationTime;
		// Delay until the next pop is the time to travel this view's width plus the 600 ms gap:
		// for a screen width of 1920, a view width of 480 and 16000 ms, speed = 2400 / 16000 =
		// 0.15 px/ms and delay = (480 + 90) / 0.15 = 3800 ms.
		mMsgDelayMillis = (int) ((viewMeasuredWidth + MSG_INTERVAL * speed) / speed);
		mMsgHandler.sendEmptyMessageDelayed(MSG_QUEUE_NEXT, mMsgDelayMillis);
	}


	private void authFirebase() {
		// Signing in needs a stored account holding a Firebase token; without one, mCurrentUser
		// stays null and sending is disabled.
		final User user = mUserAPI.getAccount();

		if (user == null || TextUtils.isEmpty(user.firebase_jwt)) {
			return;
		}

		// The result arrives asynchronously, so mCurrentUser can be null for a while after setup
		// even with a valid account.
		mFirebaseRoomRef.authWithCustomToken(user.firebase_jwt, new Firebase.AuthResultHandler() {
			@Override
			public void onAuthenticated(AuthData authData) {
				mCurrentUser = user;
			}

			@Override
			public void onAuthenticationError(FirebaseError firebaseError) {
				mCurrentUser = null;
			}
		});
	}

	private static final void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException t) {
			t.printStackTrace();
		}
	}

	/**
	 * Lines are joined without separators, which is enough for the JSON resource read here; both
	 * the reader and the stream are always closed.
	 */
	private String convertToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSilently(reader);
			closeSilently(is);
		}

		return sb.toString();
	}

	/**
	 * The bundle outlives recreation of the fragment; onCreate reads both values back.
	 */
	public static MsgListFragment newInstance(User user, String action) {
		MsgListFragment msgListFragment = new MsgListFragment();

		Bundle b = new Bundle();
		b.putParcelable(EXTRA_USER, user);
		b.putString(EXTRA_ACTION, action);

		msgListFragment.setArguments(b);
		return msgListFragment;
	}

	// Replaces :name: emoji codes with their Unicode characters
	private String replaceSymbol(String string) {
		// Matches codes of lowercase letters, digits, underscore, minus and plus between colons,
		// such as :abc_1:.
		Pattern p = Pattern.compile(":[a-z0-9_\\-\\+]+:");
		Matcher m = p.matcher(string);

		while (m.find()) {
			try {
				String unicode = symbol2Unicode(string.substring(m.start() + 1,
						m.end() - 1));
				if (!TextUtils.isEmpty(unicode)) {
					// After a splice the matcher is rebuilt on the new string and searching
					// restarts from its beginning; codes with no mapping stay as typed and are
					// found again but still skipped.
					string = string.substring(0, m.start()) + unicode + string.substring(m.end());
					m = p.matcher(string);
				}
			} catch (Exception e) {
			}
		}

		return string;
	}

	final void sendMessage() {
		// Without a token the user is sent to the landing screen instead of sending.
		if (!mUserAPI.hasToken()) {
			LandingActivity.launch(mContext, true, false);
			return;
		}

		String text = mSendText.getText().toString().trim();

		if (TextUtils.isEmpty(text) || mCurrentUser == null)
			return;

		// The button stays disabled until the write completes, which blocks double sends of the
		// same text.
		mSendBtn.setEnabled(false);
		// push() creates a new time-ordered unique key for the message.
		Firebase ref = mFirebaseRoomRef.child(FIREBASE_CHILD_MSGS).push();
		Msg msg = new Msg();
		msg.text = text;
		if (mCurrentUser.avatar != null) {
			msg.user_avatar_url = mCurrentUser.avatar.small_url;
		}
		msg.user_id = mCurrentUser.id;
		msg.user_web_url = mCurrentUser.web_url;
		msg.user_name = mCurrentUser.username;
		msg.platform = "Android";

		ref.setValue(msg, new Firebase.CompletionListener() {
			@Override
			public void onComplete(FirebaseError firebaseError,
					Firebase firebase) {
				if (firebaseError == null) {
					// Text is cleared only on success, so a failed message stays in the box to
					// resend.
					mSendText.setText("");
				} else {
					Toast.makeText(getActivity(), R.string.msg_send_faild,
							Toast.LENGTH_LONG).show();
				}
				mSendBtn.setEnabled(true);
			}
		});

		// Logged right after the write starts, whatever its outcome.
		ShouApplication.logTrackedEventFromContext(getActivity(),
				"Content saving sharing",
				"Chat",
				"");
	}

	private void setupFirebase() {
		mFirebaseConnectedRef = new Firebase(mContext.getString(R.string.firebase_url) + "/.info/connected");
		mFirebaseRoomRef = new Firebase(mContext.getString(R.string.firebase_url) + "/rooms/" + mUser.id);
		mFirebaseMsgRef = mFirebaseRoomRef.child(FIREBASE_CHILD_MSGS);

		// The one-time read must finish before the child listeners attach, because
		// mOneMsgEventListener relies on mMsgEmpty being set.
		mFirebaseMsgRef.addListenerForSingleValueEvent(
				new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						if (!isAdded())
							return;

						mMsgEmpty = dataSnapshot.getChildrenCount() == 0;
						if (mMsgEmpty) {
							showMsg();
						}

						// onDestroyView nulls this reference, so a read that returns after the
						// view is gone attaches nothing.
						if(mFirebaseMsgRef != null)  {
							mFirebaseMsgRef.limitToLast(20).addChildEventListener(mMsgEventListener);
							mFirebaseMsgRef.limitToLast(1).addChildEventListener(mOneMsgEventListener);
						}
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
					}
				}
		);

		mFirebasePresenceListRef = mFirebaseRoomRef
				.child(FIREBASE_CHILD_PRESENCE);

		// The presence key is pushed only once, so repeated setup reuses the same entry instead of
		// adding viewers.
		if (mFirebasePresenceRef == null) {
			mFirebasePresenceRef = mFirebasePresenceListRef.push();
		}

		authFirebase();

		mConnectedListener = mFirebaseConnectedRef.addValueEventListener(
				new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						boolean connected = dataSnapshot
								.getValue(Boolean.class);
						// On each reconnect the entry is written again and the server is told to
						// delete it on disconnect, so dropped clients leave the count.
						if (connected) {
							if (mFirebasePresenceRef != null) {
								mFirebasePresenceRef.setValue(true);
								mFirebasePresenceRef.onDisconnect().removeValue();
							}
						}
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
					}
				});

		mPresenceListListener = mFirebasePresenceListRef.addValueEventListener(
				new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						if (mParentActivity != null) {
							// The number of presence entries is shown as the viewer count.
							mParentActivity.setViewerCount(dataSnapshot
									.getChildrenCount());
						}
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
					}
				});

		mLiveStatusListener = mFirebaseRoomRef.child(FIREBASE_CHILD_LIVE_STATUS)
				.addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						Boolean status = (Boolean) dataSnapshot.getValue();
						if (status != null) {
							// Live status changes go out on the event bus only when the flag is
							// present.
							BusProvider.getBus().post(
									new LiveChangedEvent(mUser.id, status));
						}
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
					}
				});
	}

	final void showMsg() {
		// Runs only the first time, while the list is still hidden; later calls do nothing.
		if (mListView.getVisibility() == View.GONE) {
			if (mParentActivity != null) {
				mParentActivity.setHeaderVisibility(View.VISIBLE);
			} else {
				mProgressContainer.setVisibility(View.GONE);
			}
			mListView.setVisibility(View.VISIBLE);

			mRootView.findViewById(R.id.bottom_panel).setVisibility(
					View.VISIBLE);
			mRootView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.divider_top).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the snapshot key into id, which the listeners use to spot repeats; on a parse failure
	 * the error is logged and null returned.
	 */
	final Msg tryGetValue(DataSnapshot dataSnapshot) {
		Msg msg = null;
		try {
			msg = dataSnapshot.getValue(Msg.class);
			if (msg != null)
				msg.id = dataSnapshot.getKey();
		} catch (FirebaseException exception) {
			LogUtils.logException("Msg", exception);
			msg = null;
		}
		return msg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Click listeners are attached once per inflated row and read their Msg from the view tag
		// set below, because rows are recycled across positions.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.fragment_msg_item, parent, false);
			convertView.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Msg msg = (Msg) v.getTag();
					if(msg != null) {
						ProfileActivity.start(getActivity(), msg.user_id, msg.user_name);
					}
				}
			});

			convertView.findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Msg msg = (Msg) v.getTag();
					if(msg != null) {
						String atString = "@" + msg.user_name + " ";
						// Repeated taps on the same name add the mention only once.
						if(!mSendText.getText().toString().endsWith(atString)) {
							mSendText.getText().append(atString);
						}
					}
				}
			});
		}

		ImageView avatarImageView = (ImageView)findAdapterViewById(convertView, R.id.avatar);
		TextView tvMsg = (TextView)findAdapterViewById(convertView, R.id.tv_text);
		TextView tvUser = (TextView)findAdapterViewById(convertView, R.id.tv_user);
		TextView tvTime = (TextView)findAdapterViewById(convertView, R.id.tv_time);

		Msg msg = getItem(position);
		tvMsg.setText(Html.fromHtml(replaceSymbol(msg.text)));
		tvUser.setText(Html.fromHtml(msg.user_name));

		Picasso.with(getActivity()).load(msg.user_avatar_url).placeholder(R.drawable.person_image_empty).fit().into(avatarImageView);

		// Messages without a timestamp hide the time field.
		if(msg.created_at != null) {
			tvTime.setText(mTimeAgo.getTimeAgo(msg.created_at.longValue()));
			tvTime.setVisibility(View.VISIBLE);
		} else {
			tvTime.setVisibility(View.GONE);
		}
		avatarImageView.setTag(msg);
		tvUser.setTag(msg);

		return convertView;
	}

	public boolean isEmojiShown() {
		return mEmojiShown;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setAdapter(this);
		// onCreateView or the host's setupAction may have joined the room already.
		if (mFirebaseMsgRef == null) {
			setupAction(mAction, mUser);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back closes an open emoji panel and consumes the press; otherwise the host handles it.
		if (mEmojiShown) {
			mEmojiShown = false;
			mEmojiView.startAnimation(mSlideOutAnimation);
			mEmojiImeBtn
					.setImageResource(R.drawable.ic_emoji_dark);
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pop setting is read once here; changes take effect on the next fragment.
		mMsgPopEnable = Settings.isMessagePopupEnabled(getActivity());
		mLayoutInflater = LayoutInflater.from(getActivity());

		if (getArguments() != null) {
			mUser = getArguments().getParcelable(EXTRA_USER);
			mAction = getArguments().getString(EXTRA_ACTION);
		}

		mContext = getActivity();
		// Inside the video player the host shows the viewer count and header; elsewhere a local
		// progress view is used instead.
		if(getActivity() instanceof VideoPlayerActivity) {
			mParentActivity = (VideoPlayerActivity) getActivity();
		}
		mTimeAgo = new TimeAgo(mContext);
		mUserAPI = new UserAPI(mContext);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_msg,
				container, false);
		mListView = (ListView) mRootView.findViewById(android.R.id.list);
		mEmojiView = (EmojiView) mRootView.findViewById(R.id.emoji_view);

		mProgressContainer = mRootView.findViewById(R.id.progress_container);

		mEmojiView.setEventListener(mEventListener);
		mEmojiImeBtn = (ImageButton) mRootView
				.findViewById(R.id.emoji_ime);
		mEmojiImeBtn.setOnClickListener(mEmojiClickListener);

		mSendText = (EditText) mRootView.findViewById(R.id.msg_text);
		mSendText.requestFocus();

		mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					handled = true;
				}
				return handled;
			}
		});

		mSendText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are swallowed while the emoji panel is open, so tapping the box does not
				// raise the keyboard over it.
				return mEmojiShown;
			}
		});

		mSendBtn = (ImageButton) mRootView.findViewById(R.id.send_btn);
		DrawableCompat.setAutoMirrored(mSendBtn.getDrawable(), true);
		mSendBtn.setOnClickListener(mSendClickListener);

		mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_bottom);
		mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_bottom);
		mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mEmojiView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mEmojiView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// When arguments already name a room, Firebase is joined here; otherwise onActivityCreated
		// or a later setupAction does it.
		if(!TextUtils.isEmpty(mAction) && mUser != null) {
			setupAction(mAction, mUser);
		}

		if(mParentActivity == null) {
			mProgressContainer.setVisibility(View.VISIBLE);
		}
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Each listener is detached and its reference nulled, so callbacks that arrive late find
		// null and do nothing.
		if (mFirebaseConnectedRef != null) {
			mFirebaseConnectedRef.removeEventListener(mConnectedListener);
			mFirebaseConnectedRef = null;
		}

		if (mFirebasePresenceRef != null) {
			mFirebasePresenceRef.onDisconnect();
			// Deleting the presence entry drops this viewer from the count at once instead of
			// waiting for a disconnect.
			mFirebasePresenceRef.removeValue();
			mFirebasePresenceRef = null;
		}

		if (mFirebasePresenceListRef != null) {
			mFirebasePresenceListRef
					.removeEventListener(mPresenceListListener);
			mFirebasePresenceListRef = null;
		}

		if (mFirebaseMsgRef != null) {
			mFirebaseMsgRef.removeEventListener(mMsgEventListener);
			mFirebaseMsgRef.removeEventListener(mOneMsgEventListener);
			mFirebaseMsgRef = null;
		}

		// mFirebaseRoomRef is kept, so the live-status listener is removed through a fresh child
		// reference.
		if (mLiveStatusListener != null) {
			mFirebaseRoomRef.child(FIREBASE_CHILD_LIVE_STATUS)
					.removeEventListener(mLiveStatusListener);
			mLiveStatusListener = null;
		}
	}

	public void setEmojiHeight(int height) {
		// A height of 0 or a call made before the view exists is ignored.
		if (mEmojiView != null && height != 0) {
			ViewGroup.LayoutParams layoutParams = mEmojiView.getLayoutParams();
			layoutParams.height = height;
			mEmojiView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Overlay that receives popped messages; addMsgView shows nothing until one is set.
	 */
	public void setMsgContainer(FrameLayout msgContainer) {
		mMsgContainer = msgContainer;
	}

	public void setupAction(String action, User user) {
		mAction = action;
		// With a null user only the action is stored and no room is joined.
		if(user != null) {
			mUser = user;
			setupFirebase();
		}
	}

	public void showEmojiView(boolean show) {
		if (show) {
			mEmojiView.startAnimation(mSlideInAnimation);
			mEmojiImeBtn
					.setImageResource(R.drawable.ic_ime_dark);
		} else {
			mEmojiView.startAnimation(mSlideOutAnimation);
			mEmojiImeBtn
					.setImageResource(R.drawable.ic_emoji_dark);
		}
	}

	public void showKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(mSendText, 0);
			return;
		}
		imm.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
	}

	public String symbol2Unicode(String emoji) {
		// The emoji table is parsed once from a raw resource and cached for all later lookups.
		if (mEmojiJson == null) {
			try {
				String emojiJSONStr = convertToString(getActivity()
						.getResources().openRawResource(R.raw.emoji));
				mEmojiJson = new JSONObject(emojiJSONStr);
			} catch (Exception exception) {
			}
		}
		String unicode = "";
		try {
			// A code missing from the table leaves the empty string, which replaceSymbol treats as
			// no match.
			unicode = mEmojiJson.getString(emoji);
		} catch (JSONException exception) {
		}
		return unicode;

	}
}
