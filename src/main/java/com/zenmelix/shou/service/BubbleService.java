/*
 * Keeps up to four overlay windows on screen: a camera preview bubble, a floating avatar bubble, a
 * message window and a privacy screen. Callers use the static helpers, which send action intents
 * to the service. onStartCommand turns each action into a message code and posts it to a handler
 * on the main looper. The handler reaches the service through a weak reference and calls
 * dispatchMessage, which runs the matching show or hide method. The service also starts chat when
 * it is created and sends chat the disable command when it is destroyed, and each window or camera
 * field is cleared as that object is released.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;

import io.vec.util.CameraHelper;
import io.vec.util.DeviceUtils;
import io.vec.util.OverlayDisplayWindow;
import io.vec.util.OverlayDisplayWindow.OverlayWindowListener;
import io.vec.util.WeakHandler;
import io.vec.util.widget.FloatingWindow;
import io.vec.util.widget.MsgWindow;
import io.vec.util.widget.PrivacyProtectionWindow;

import java.io.IOException;
import java.util.List;

import tv.two33.android.R;

public class BubbleService extends Service {

	//////////////////////////////
	// Service bootstrapping
	private final IBinder binder = new LocalBinder(this);

	/**
	 * Each helper below builds an explicit intent for this service with one action string and
	 * starts it, so the service is created if it is not running; the action is then handled in
	 * onStartCommand.
	 */
	public static void enableCamera(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.camera.enable");

		context.startService(intent);
	}

	public static void enableMsg(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.msg.enable");

		context.startService(intent);
	}

	public static void enableProtection(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.protection.enable");

		context.startService(intent);
	}

	public static void disableCamera(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.camera.disable");

		context.startService(intent);
	}

	public static void disableMsg(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.msg.disable");

		context.startService(intent);
	}

	public static void disableProtection(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.protection.disable");

		context.startService(intent);
	}

	/**
	 * The live flag travels as a boolean extra, and onStartCommand copies it into the live field.
	 */
	public static void showBubble(final Context context, boolean live) {
		final Intent intent = new Intent(context, BubbleService.class);
		intent.setAction("com.zenmelix.shou.action.bubble.show");
		intent.putExtra("com.ox7.shou.action.video.live", live);
		context.startService(intent);
	}

	/**
	 * Stopping the service runs onDestroy, which takes down every window and disables chat.
	 */
	public static void stopBubbleService(final Context context) {
		final Intent intent = new Intent(context, BubbleService.class);
		context.stopService(intent);
	}

	/**
	 * The floating window reports here when it is attached or removed. The news goes out as a
	 * package broadcast, not as a command to this service, because removal also runs from
	 * onDestroy, and a command then would start the service again.
	 */
	public static void notifyBubbleShown(final Context context) {
		context.sendBroadcast(new Intent("com.zenmelix.shou.action.bubble.shown").setPackage(context.getPackageName()));
	}

	/**
	 * Counterpart of notifyBubbleShown, sent under the removed action to this package only.
	 */
	public static void notifyBubbleRemoved(final Context context) {
		context.sendBroadcast(new Intent("com.zenmelix.shou.action.bubble.removed").setPackage(context.getPackageName()));
	}

	//////////////////////////////
	// Service control
	private volatile ServiceHandler handler;

	/**
	 * Codes that onStartCommand posts and dispatchMessage switches on; each value must stay
	 * distinct.
	 */
	private static final int MSG_SHOW_FLOATING_WINDOW = 1;
	private static final int MSG_HIDE_FLOATING_WINDOW = 2;
	private static final int MSG_SHOW_OVERLAY_WINDOW = 3;
	private static final int MSG_RELEASE_OVERLAY_WINDOW = 4;
	private static final int MSG_SHOW_MSG_WINDOW = 5;
	private static final int MSG_HIDE_MSG_WINDOW = 6;
	private static final int MSG_SHOW_PROTECTION_WINDOW = 7;
	private static final int MSG_HIDE_PROTECTION_WINDOW = 8;

	/**
	 * Every command overwrites this from its intent extra, defaulting to false, so it is true only
	 * after showBubble passed true and until the next command arrives.
	 */
	private boolean live;

	/**
	 * The account is fetched again on every command; showFloating reads its id and avatar.
	 */
	private User user;

	private OverlayDisplayWindow overlayWindow;

	private FloatingWindow floatingWindow;

	private MsgWindow msgWindow;

	private PrivacyProtectionWindow privacyWindow;

	// Runs the window operation requested by a handler message on the main looper
	synchronized void dispatchMessage(final Message msg) {
		// Codes not listed fall to default and are ignored; because the method is synchronized,
		// one window operation finishes before another starts on this service.
		switch ( msg.what ) {
		case MSG_SHOW_FLOATING_WINDOW:
			showFloating();
			break;
		case MSG_HIDE_FLOATING_WINDOW:
			hideFloating();
			break;
		case MSG_SHOW_OVERLAY_WINDOW:
			showOverlay();
			break;
		case MSG_RELEASE_OVERLAY_WINDOW:
			releaseOverlay();
			break;
		case MSG_SHOW_MSG_WINDOW:
			showMsgWindow();
			break;
		case MSG_HIDE_MSG_WINDOW:
			hideMsgWindow();
			break;
		case MSG_SHOW_PROTECTION_WINDOW:
			showProtection();
			break;
		case MSG_HIDE_PROTECTION_WINDOW:
			hideProtection();
			break;
		default:
			break;
		}
	}

	/**
	 * Set by the overlay listener when a preview starts, and cleared only by releaseCamera.
	 */
	Camera camera;

	private void showOverlay() {
		// While an overlay exists this does nothing, so repeated camera enables keep the first
		// window and its size.
		if (overlayWindow == null) {
			// bubbleWidth and bubbleHeight hold the portrait shape, so landscape passes them
			// swapped: a 270 by 360 bubble becomes a window 360 wide and 270 high.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				overlayWindow = OverlayDisplayWindow.create(this, bubbleHeight, bubbleWidth);

			else
				overlayWindow = OverlayDisplayWindow.create(this, bubbleWidth, bubbleHeight);

			// The listener starts the preview once a drawing target exists, either a surface
			// holder or a surface texture, and releases the camera when the window is destroyed.
			overlayWindow.setListener(new OverlayWindowListener() {
				@Override
				public void onSurfaceCreated(final SurfaceHolder holder) {
					try {
						// openCamera can return null; the window then stays up without a preview.
						camera = CameraHelper.openCamera(BubbleService.this);
						if (camera == null)
							return;

						List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
						// Picks from the sizes the camera supports, with the bubble size as the
						// target, and writes the choice back through a fresh Parameters object.
						Size size = CameraHelper.getOptimalPreviewSize(sizes, bubbleWidth, bubbleHeight);

						Camera.Parameters parameters = camera.getParameters();
						parameters.setPreviewSize(size.width, size.height);
						camera.setParameters(parameters);

						camera.setPreviewDisplay(holder);
						camera.startPreview();

					} catch (IOException e) {
						// Any failure while opening or configuring the camera dismisses the
						// overlay window.
						e.printStackTrace();
						releaseOverlay();
					} catch (RuntimeException e) {
						e.printStackTrace();
						releaseOverlay();
					}
				}

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface) {
					try {
						// Same steps as onSurfaceCreated, but the preview is bound to a texture
						// instead of a holder.
						camera = CameraHelper.openCamera(BubbleService.this);
						if (camera == null)
							return;

						List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
						Size size = CameraHelper.getOptimalPreviewSize(sizes, bubbleWidth, bubbleHeight);

						Camera.Parameters parameters = camera.getParameters();
						parameters.setPreviewSize(size.width, size.height);
						camera.setParameters(parameters);

						camera.setPreviewTexture(surface);
						camera.startPreview();

					} catch (IOException e) {
						e.printStackTrace();
						releaseOverlay();
					} catch (RuntimeException e) {
						e.printStackTrace();
						releaseOverlay();
					}
				}

				@Override
				public void onWindowDestroyed() {
					releaseCamera();
				}

			});
			overlayWindow.show();
		}
	}

	/**
	 * Dismisses the window and drops the reference so a later camera enable builds a new one; a
	 * second call does nothing, and the camera is freed only by releaseCamera.
	 */
	final void releaseOverlay() {
		if (overlayWindow != null) {
			overlayWindow.dismiss();
			overlayWindow = null;
		}
	}

	/**
	 * Stops the preview before releasing the device, then clears the field that
	 * onConfigurationChanged checks before it reorients.
	 */
	final void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * An existing window is reused, but show is always called again, so the current live flag and
	 * account are applied to it.
	 */
	private void showFloating() {
		if (floatingWindow != null) {
			floatingWindow.show(this.user.id, this.user.avatar, live);

		} else {
			floatingWindow = new FloatingWindow(this);
			floatingWindow.show(this.user.id, this.user.avatar, live);

		}
	}

	/**
	 * Unlike the message and protection windows, the floating window is removed, destroyed and
	 * forgotten, so the next show builds a fresh one.
	 */
	private void hideFloating() {
		if (floatingWindow != null) {
			floatingWindow.remove();
			floatingWindow.destroy();
			floatingWindow = null;
		}
	}

	/**
	 * Creates the privacy window on first use and reuses it afterwards; hideProtection only hides
	 * it.
	 */
	private void showProtection() {
		if (privacyWindow != null) {
			privacyWindow.show();
		} else {
			privacyWindow = new PrivacyProtectionWindow(this);
			privacyWindow.show();
		}
	}

	private void showMsgWindow() {
		if (msgWindow != null) {
			msgWindow.show();
		} else {
			msgWindow = new MsgWindow(this);
			msgWindow.show();
		}
	}

	/**
	 * Keeps the instance so showMsgWindow can show it again; only destroyMsgWindow, called from
	 * onDestroy, destroys it.
	 */
	private void hideMsgWindow() {
		if (msgWindow != null) {
			msgWindow.hide();
		}
	}

	private void destroyMsgWindow() {
		if (msgWindow != null) {
			msgWindow.destroy();
		}
	}

	public void hideProtection() {
		if (privacyWindow != null) {
			privacyWindow.hide();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Portrait size of the camera bubble, set only by a camera enable command; both stay 0 until
	 * then.
	 */
	int bubbleWidth = 0;
	int bubbleHeight = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only while the camera is open: the front camera's display orientation is reapplied for
		// the new rotation and the overlay is resized, swapped in landscape; any other orientation
		// leaves the size unchanged.
		if (camera != null) {
			int cameraId = CameraHelper.findFrontCameraId();
			CameraHelper.setCameraDisplayOrientation(this, cameraId, camera);

			if (overlayWindow != null) {
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
					overlayWindow.resize(bubbleWidth, bubbleHeight);

				else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
					overlayWindow.resize(bubbleHeight, bubbleWidth);
			}

		}

		// The floating and message windows adjust themselves to the new configuration.
		if (floatingWindow != null) {
			floatingWindow.onConfigurationChanged(newConfig);
		}

		if (msgWindow != null) {
			msgWindow.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The service is passed both as a plain reference and as the weakly held one;
		// handleMessage reads the weak one.
		handler = new ServiceHandler(this, this, Looper.getMainLooper());
		ChatService.enableChat(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Chat is disabled first, then the windows are taken down; the protection window is only
		// hidden, not destroyed.
		ChatService.disableChat(this);

		releaseOverlay();
		destroyMsgWindow();
		hideProtection();
		hideFloating();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This is read for every action, not only bubble.show, so any other command resets
			// live to false.
			live = intent.getBooleanExtra("com.ox7.shou.action.video.live", false);
			user = new UserAPI(this).getAccount();
			if (TextUtils.equals(action, "com.zenmelix.shou.action.camera.enable")) {
				// default camera aspect ratio
				int x = DeviceUtils.getDisplaySize(this).x;
				int y = DeviceUtils.getDisplaySize(this).y;
				int width_divider = this.getResources().getInteger(R.integer.camera_width_divider);
				if (x < y) {
					bubbleWidth = x / width_divider;
				} else {
					bubbleWidth = y / width_divider;
				}
				bubbleHeight = bubbleWidth * 4 / 3;

				// The sizes are stored before the message is posted, so showOverlay sees them when
				// it creates a new window.
				handler.sendEmptyMessage(MSG_SHOW_OVERLAY_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.camera.disable")) {
				handler.sendEmptyMessage(MSG_RELEASE_OVERLAY_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.bubble.show")) {
				handler.sendEmptyMessage(MSG_SHOW_FLOATING_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.bubble.hide")) {
				handler.sendEmptyMessage(MSG_HIDE_FLOATING_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.msg.enable")) {
				handler.sendEmptyMessage(MSG_SHOW_MSG_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.msg.disable")) {
				handler.sendEmptyMessage(MSG_HIDE_MSG_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.protection.enable")) {
				handler.sendEmptyMessage(MSG_SHOW_PROTECTION_WINDOW);

			} else if (TextUtils.equals(action, "com.zenmelix.shou.action.protection.disable")) {
				handler.sendEmptyMessage(MSG_HIDE_PROTECTION_WINDOW);
			}
		}

		// START_STICKY lets the system recreate the service after it is killed. The recreated call
		// gets a null intent, which skips all handling above, so no window comes back on its own.
		return START_STICKY;
	}

	/**
	 * Local binder class
	 */
	public static class LocalBinder extends Binder {
		/**
		 * the reference to the service
		 */
		final BubbleService service;

		/**
		 * @param service the service
		 */
		public LocalBinder(BubbleService service) {
			super();
			this.service = service;
		}
	}

	/**
	 * handler for service
	 */
	static final class ServiceHandler extends WeakHandler<BubbleService> {
		/**
		 * the reference to the service
		 */
		final BubbleService service;

		/**
		 * @param service the service
		 * @param ref the service held weakly by the handler
		 * @param looper the looper the handler runs on
		 */
		public ServiceHandler(BubbleService service, BubbleService ref, Looper looper) {
			super(ref, looper);
			this.service = service;
		}

		/* (non-Javadoc)
		 * @see io.vec.util.WeakHandler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// The service is held weakly, so once it has been collected any queued message is
			// dropped.
			BubbleService service = this.getReference();
			if (service == null) {
				return;
			}
			service.dispatchMessage(msg);
		}
	}
}
