/*
 * Tells the rest of the app to block the screen while a blacklisted app or a password field is in
 * front, and to resume when it leaves. For focus, text and window events it resolves the package
 * and checks it against a comma-separated blacklist in Session. When the recording type is 0 or 2,
 * it broadcasts block_screen or resume_screen and toggles BubbleService protection. screenBlocked
 * makes each transition fire once, and an observer keeps the per-app enable flag in sync.
 */
package com.zenmelix.shou.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import io.vec.util.ContextUtils;
import io.vec.util.kv.Session;

import java.util.Arrays;
import java.util.List;

import tv.two33.android.R;

public class ShouAccessibilityService extends AccessibilityService {

	boolean accessibilityEnabled = true;
	private List<String> ignoredApps;
	private String lastPackage;
	private boolean screenBlocked;
	/**
	 * Reloads the enable flag whenever Session reports a change; registered in onServiceConnected.
	 */
	private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			accessibilityEnabled = session.getBoolean("key_app_accessibility_enable", true);

		}
	};
	Session session;
	private boolean observerRegistered;

	/**
	 * Below Lollipop, asks ContextUtils for the foreground app and keeps the event's package if
	 * that returns null. From Lollipop on, it broadcasts the package only when it differs from
	 * lastPackage and returns the event's package unchanged.
	 */
	private String resolvePackageName(String packageName) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ContextUtils.AppInfo appInfo = new ContextUtils.AppInfo();
			appInfo.packageName = packageName;
			ContextUtils.AppInfo foregroundApp = ContextUtils.getForegroundAppInfo(this, appInfo);
			if(foregroundApp != null)
				packageName = foregroundApp.packageName;
		}else
			if(!TextUtils.equals(lastPackage, packageName)) {
				Intent intent = new Intent("com.zenmelix.shou.action_determin_application");
				intent.setPackage(getPackageName());
				intent.putExtra("packageName", packageName);
				sendBroadcast(intent);
			}else
			{
				return packageName;
			}
		lastPackage = packageName;
		return packageName;
	}

	private boolean shouldIgnore(AccessibilityEvent event) {
		// Password events are never ignored; otherwise events with an empty package or a package
		// listed in the ignore_apps resource are skipped.
		return !event.isPassword() && (TextUtils.isEmpty(event.getPackageName()) || ignoredApps.contains(event.getPackageName()));
	}

	// Password fields are always treated as blacklisted.
	private boolean isBlacklisted(AccessibilityEvent event) {
		boolean blacklisted = true;
		if(!event.isPassword()) {
			// A stored value of "a.b,c.d" yields the list ["a.b", "c.d"], matched exactly against
			// the resolved package.
			List<String> blacklist = Arrays.asList(session.getString("key_apps_blacklist", "").split(","));
			String packageName = resolvePackageName(event.getPackageName().toString());
			// Turning the per-app flag off disables blacklist blocking, but password fields still
			// block.
			if(!accessibilityEnabled || blacklist == null || !blacklist.contains(packageName))
				blacklisted = false;
		}
		return blacklisted;
	}

	public void onAccessibilityEvent(AccessibilityEvent event) {
		switch(event.getEventType()) {
			case AccessibilityEvent.TYPE_VIEW_FOCUSED:
			case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
				if(!shouldIgnore(event)) {
					int state = ScreenWorkerService.getRecordingType(this);
					// Only recording types 0 and 2 act; any other type leaves screenBlocked
					// unchanged.
					if(state == 2 || state == 0) {
						if(!screenBlocked && isBlacklisted(event)) {
							Intent intent = new Intent("com.zenmelix.shou.action.block_screen");
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
							BubbleService.enableProtection(this);
							screenBlocked = true;
						}else
						if(screenBlocked && !isBlacklisted(event)) {
							Intent intent = new Intent("com.zenmelix.shou.action.resume_screen");
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
							BubbleService.disableProtection(this);
							screenBlocked = false;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Marks the service as no longer active for other code that reads this key.
		session.putBoolean("key_accessibility_enable", false);
		if(observerRegistered) {
			session.unregisterObserver(settingsObserver);
			observerRegistered = false;
		}
	}

	public void onInterrupt() {
	}

	protected void onServiceConnected() {
		super.onServiceConnected();
		session = new Session(this);
		session.putBoolean("key_accessibility_enable", true);
		accessibilityEnabled = session.getBoolean("key_app_accessibility_enable", true);
		if(!observerRegistered) {
			session.registerObserver(settingsObserver, true);
			observerRegistered = true;
		}
		// Loaded here, so shouldIgnore needs onServiceConnected to have run first.
		ignoredApps = Arrays.asList(getResources().getStringArray(R.array.ignore_apps));
	}


}
