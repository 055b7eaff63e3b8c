package io.vec.util.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.api.model.Image;
import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.service.BubbleService;
import com.zenmelix.shou.service.ChatService;

import io.vec.util.NetworkUtils;
import io.vec.util.anim.FlipAnimation;

import tv.two33.android.R;

/**
 * Basic implementation of a chat bubble window
 */
public class FloatingWindow implements View.OnTouchListener {

	/**
	 * Forwards single taps to toggleMenu. Dragging is handled in onTouch, so only a tap opens or
	 * closes the menu.
	 */
	static class GestureListener extends GestureDetector.SimpleOnGestureListener {

		final FloatingWindow window;

		GestureListener(FloatingWindow window) {
			this.window = window;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			window.toggleMenu();
			return true;
		}

	}

	private final GestureDetectorCompat gestureDetector;

	private Context context;
	/**
	 * The window manager used to update and attach the window
	 */
	private final WindowManager windowManager;

	/**
	 * The layout params, used to update the docked window position
	 */
	WindowManager.LayoutParams layoutParams;

	/**
	 * Root view of the floating view
	 */
	View rootView;

	/**
	 * Avatar displayed
	 */
	CircleImageView avatarView;

	/**
	 * Message counter
	 */
	TextView msgsText;

	/**
	 * Message container
	 */
	View msgsContainer;

	/**
	 * Viewers counter
	 */
	TextView viewersText;

	/**
	 * Viewers container
	 */
	View viewersContainer;

	/**
	 * Flip view
	 */
	View flipPanel;

	/**
	 * Flips between avatar, message counter and viewers counter
	 */
	FlipAnimation flipAnimation;

	/**
	 * Window menu
	 */
	FloatingMenuWindow menuWindow;

	/**
	 * Msg list window which shows the chat
	 */
	MsgListWindow msgListWindow;

	/**
	 * is bound to the ChatService service
	 */
	boolean chatBound = false;

	/**
	 * is attached to the window manager
	 */
	boolean attached;

	/**
	 * is animating to a new position
	 */
	boolean animating;

	/**
	 * is docked to the left edge
	 */
	boolean dockedLeft;

	/**
	 * Last number of viewers received
	 */
	int lastViewerCount;

	/**
	 * The slide animator is used to animate into the new docked position
	 */
	private ValueAnimator slideAnimator;

	/**
	 * Screen size
	 */
	private final Point screenSize = new Point();

	/**
	 * The finger first press position
	 */
	private final PointF touchDown = new PointF();

	/**
	 * The window position when touch was started
	 */
	private final Point windowStart = new Point();

	/**
	 * Message 1 is the idle timeout posted by scheduleHide. Message 0 slides the window
	 * horizontally from arg1 to arg2 and keeps the current docking side.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					animateTo(msg.arg1, msg.arg2, dockedLeft);
					break;

				// Idle timeout: flips whichever counter is visible back to the avatar and dims the
				// bubble to half opacity. If neither counter is visible, the flip reuses the views
				// it was last given. It does nothing while detached.
				case 1:
					if (attached) {
						if (msgsContainer.getVisibility() == View.VISIBLE) {
							flipAnimation.setViews(msgsContainer, avatarView);
						} else if (viewersContainer.getVisibility() == View.VISIBLE) {
							flipAnimation.setViews(viewersContainer, avatarView);
						}
						flipPanel.startAnimation(flipAnimation);
						rootView.animate().alpha(0.5f);
					}
					break;
			}
		}
	};

	/**
	 * chatBound is true from a successful bindService on, connected yet or not, so destroy always
	 * unbinds and a connection arriving later is not made.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the ChatService instance
			ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
			chatService = binder.getService();
			chatService.addChatListener(chatListener);
			chatBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			chatService.removeChatListener(chatListener);
			chatService = null;
		}
	};

	/**
	 * Bound chat service
	 */
	ChatService chatService;

	ChatService.ChatListener chatListener = new ChatService.ChatListener() {

		@Override
		public void onMessageAdded(Msg msg, int droppedCount) {
			// Zero counts and updates while detached are ignored. Every message restarts the 3
			// second idle timer.
			if (droppedCount > 0 && attached) {
				msgsText.setText(String.valueOf(droppedCount));
				scheduleHide(3000);

				// Flips to the message counter only if the chat list is closed and the counter is
				// not already showing. Repeated messages then just update the number.
				if (!msgListWindow.isShowing() && msgsContainer.getVisibility() != View.VISIBLE) {
					if (avatarView.getVisibility() == View.VISIBLE) {
						flipAnimation.setViews(avatarView, msgsContainer);
					} else if (viewersContainer.getVisibility() == View.VISIBLE) {
						flipAnimation.setViews(viewersContainer, msgsContainer);
					}
					flipPanel.startAnimation(flipAnimation);
				}
			}
		}

		@Override
		public void onCountChanged(int newCount) {
		}

	};

	private ValueEventListener presenceListener;
	private Firebase presenceRef;

	@SuppressLint("InflateParams")
	public FloatingWindow(Context context) {
		this.context = context;
		this.gestureDetector = new GestureDetectorCompat(context, new GestureListener(this));
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		this.windowManager.getDefaultDisplay().getSize(screenSize);
		this.layoutParams = createLayoutParams();

		this.dockedLeft = true;
		// Inflated without a parent because it becomes the root of its own window through addView.
		this.rootView = LayoutInflater.from(context).inflate(R.layout.window_floating_view, null);
		this.avatarView = (CircleImageView) rootView.findViewById(R.id.user_avatar);
		this.viewersText = (TextView) rootView.findViewById(R.id.viewers);
		this.viewersContainer = rootView.findViewById(R.id.viewers_container);
		this.msgsText = (TextView) rootView.findViewById(R.id.msgs);
		this.msgsContainer = rootView.findViewById(R.id.msgs_container);
		this.flipPanel = rootView.findViewById(R.id.flip_panel);

		this.flipAnimation = new FlipAnimation();

		this.rootView.setOnTouchListener(this);
		this.msgsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!msgListWindow.isShowing()) {
					msgListWindow.show(menuWindow);
				}
			}
		});
		// BIND_AUTO_CREATE starts the service if needed. The chat listener is registered only once
		// onServiceConnected arrives, so messages sent before that are not counted.
		this.chatBound = this.context.bindService(new Intent(context, ChatService.class), connection, Context.BIND_AUTO_CREATE);

		this.msgListWindow = new MsgListWindow(context);
	}

	final void moveTo(int newX, int newY) {
		if (this.attached) {
			this.layoutParams.x = newX;
			this.layoutParams.y = newY;
			this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
		}
	}

	/**
	 * Interpolates x only and keeps y. For example, x1 = -10, x2 = 710 and fraction 0.5 give -10 +
	 * 360 = 350. The animating flag blocks touches while the slide runs. dockedLeft changes as
	 * soon as the slide starts, not when it ends.
	 */
	private void animateTo(final int x1, final int x2, boolean docked) {
		this.slideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
		this.slideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
			}

			@Override
			public void onAnimationStart(Animator animation) {
				animating = true;
			}
		});
		this.slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				int newX = x1 + (int) ((x2 - x1) * fraction);
				moveTo(newX, layoutParams.y);
			}
		});
		this.slideAnimator.start();
		this.dockedLeft = docked;
	}

	/**
	 * Restores full opacity and replaces any pending idle message, so each call restarts the
	 * countdown and only the latest delay counts.
	 */
	private void scheduleHide(long delay) {
		rootView.animate().alpha(1.0f);
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, delay);
	}

	/**
	 * A null or recycled bitmap falls back to the logo. Presence watching starts only after the
	 * avatar load settles, whether it succeeded or failed.
	 */
	private void applyAvatar(Bitmap response, boolean watchState, String roomId) {
		if (response != null && !response.isRecycled()) {
			avatarView.setImageBitmap(response);
		} else {
			avatarView.setImageResource(R.drawable.shou_logo);
		}
		if (watchState) {
			watchRoom(roomId);
		}
	}

	private void watchRoom(String roomId) {
		// Keeps at most one presence listener. remove() clears presenceRef so a later watch can
		// register again.
		if (presenceRef == null) {
			presenceRef = new Firebase(context.getString(R.string.firebase_url) + "/rooms/" + roomId).child("presence");
			presenceListener = presenceRef.addValueEventListener(new ValueEventListener() {
				@Override
				public void onCancelled(FirebaseError error) {
				}

				@Override
				public void onDataChange(DataSnapshot snapshot) {
					if (attached) {
						// The number of children under the presence node is shown as the viewer
						// count. Only a rise flips to the viewers panel and restarts the timer; a
						// drop just updates the number.
						int viewerCount = (int) snapshot.getChildrenCount();
						viewersText.setText(String.valueOf(viewerCount));
						if (viewerCount > lastViewerCount) {
							scheduleHide(3000);
							if (avatarView.getVisibility() == View.VISIBLE) {
								flipAnimation.setViews(avatarView, viewersContainer);
							} else if (msgsContainer.getVisibility() == View.VISIBLE) {
								flipAnimation.setViews(msgsContainer, viewersContainer);
							}
							flipPanel.startAnimation(flipAnimation);
						}
						lastViewerCount = viewerCount;
					}
				}
			});
		}
	}

	private void loadAvatar(String avatarUrl, final boolean watchState, final String roomId) {
		// The tag marks the avatar as already requested, so only the first call loads. Later calls
		// load nothing, even with a different URL; they only start again the presence watching that
		// remove() stopped.
		if (this.avatarView != null && this.avatarView.getTag() == null) {
			this.avatarView.setTag(avatarUrl);

			if (NetworkUtils.isConnected(this.context) && !TextUtils.isEmpty(avatarUrl)) {
				// Zero max width and height make Volley decode the image without downscaling.
				int maxWidth = 0;
				int maxHeight = 0;
				Volley.newRequestQueue(this.context).add(new ImageRequest(avatarUrl, new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						applyAvatar(response, watchState, roomId);
					}
				}, maxWidth, maxHeight, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						applyAvatar(null, watchState, roomId);
					}
				}));
			} else {
				// When offline or given an empty URL, the logo is applied at once, and presence
				// watching still starts if requested.
				this.applyAvatar(null, watchState, roomId);
			}
		} else if (watchState) {
			watchRoom(roomId);
		}
	}

	private WindowManager.LayoutParams createLayoutParams() {
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Drawn above other apps. Not focusable, so key input stays with the app behind. Not
		// touch-modal, so touches outside the bubble pass through.
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
			| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		// With this gravity, x is measured from the left edge and y is an offset from the vertical
		// center, so y = 0 is mid-screen.
		layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		return layoutParams;
	}

	/**
	 * The menu is created on the first tap. Closing it restarts the 5 second timer. On dismiss,
	 * the bubble either stays dimmed, if the menu asks for that, or restarts the timer.
	 */
	final void toggleMenu() {
		if (this.attached) {
			if (this.menuWindow == null) {
				this.menuWindow = new FloatingMenuWindow(this.context, msgListWindow);
			}
			if (this.menuWindow.isShowing()) {
				this.menuWindow.dismiss();
				scheduleHide(5000);
			} else {
				this.menuWindow.show(this.rootView, this.dockedLeft, new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (attached) {
							if (menuWindow.shouldStayDimmed()) {
								rootView.animate().alpha(0.5f);
							} else {
								scheduleHide(5000);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * The menu is dismissed before the root view is removed because it is anchored to the root
	 * view. The presence listener is dropped so no viewer updates arrive while the bubble is
	 * hidden.
	 */
	public void remove() {
		if (this.attached) {
			if (this.menuWindow != null) {
				this.menuWindow.dismiss();
			}
			this.windowManager.removeView(this.rootView);
			this.attached = false;
			if (this.presenceRef != null) {
				this.presenceRef.removeEventListener(this.presenceListener);
				this.presenceRef = null;
			}
			BubbleService.notifyBubbleRemoved(this.context);
		}
	}

	/**
	 * The window manager should call here when the orientation changes
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a right-docked bubble moves, since its x depends on the screen width. A left-docked
		// x does not depend on the width. It slides from the old right snap to the new one.
		int oldX = screenSize.x;
		this.windowManager.getDefaultDisplay().getSize(screenSize);
		if (!dockedLeft)
			animateTo(oldX - rootView.getWidth() + 10, screenSize.x - rootView.getWidth() + 10, dockedLeft);
	}

	/**
	 * The avatar loads asynchronously and may finish after addView. Calling show while already
	 * attached does nothing.
	 */
	public void show(String roomId, Image image, boolean watchState) {
		if (!this.attached) {

			if (image != null)
				this.loadAvatar(image.small_url, watchState, roomId);

			this.windowManager.addView(this.rootView, this.layoutParams);
			this.attached = true;
			this.scheduleHide(5000);

			if (!watchState)
				this.viewersText.setVisibility(View.GONE);

			BubbleService.notifyBubbleShown(this.context);
		}
	}

	/**
	 * Does not detach the window; remove() does that.
	 */
	public void destroy() {
		if (this.chatBound) {
			this.context.unbindService(this.connection);
			this.chatBound = false;
		}
		if (this.msgListWindow != null) {
			this.msgListWindow.destroy();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While a slide runs, touches are swallowed without moving the window. Returning true
		// keeps the rest of the gesture coming after ACTION_DOWN.
		if (!animating) {
			boolean gestured = this.gestureDetector.onTouchEvent(event);

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Moves use raw screen deltas from these start points, because the window
					// moves under the finger. View-relative coordinates would shift as it moves.
					this.windowStart.set(this.layoutParams.x, this.layoutParams.y);
					this.touchDown.set(event.getRawX(), event.getRawY());
					this.rootView.animate().alpha(1.0f);
					this.handler.removeMessages(1);
					break;

				case MotionEvent.ACTION_MOVE:
					int newX = this.windowStart.x + (int) (event.getRawX() - this.touchDown.x);
					int newY = this.windowStart.y + (int) (event.getRawY() - this.touchDown.y);
					this.moveTo(newX, newY);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					int sw = this.screenSize.x;
					int vw = this.rootView.getWidth();
					int x = this.layoutParams.x;
					// Snaps to the edge nearer the bubble's center. With sw = 1080, vw = 120 and x
					// = 400, 460 < 540 gives left at -10. A right snap targets 1080 - 120 + 10 =
					// 970, so both sides overhang by 10 px.
					if (x + (vw / 2) < sw / 2) {
						this.animateTo(x, -10, true);
					} else {
						this.animateTo(x, sw - vw + 10, false); // snap to r edge
					}
					// A tap went to toggleMenu, which handles the timer itself.
					if (!gestured) {
						this.scheduleHide(5000);
					}
					break;

				default:
					break;
			}
		}
		return true;
	}

}
