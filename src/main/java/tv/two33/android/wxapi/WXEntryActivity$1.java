package tv.two33.android.wxapi;

import android.content.Intent;

import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.api.model.User;

import rx.functions.Action1;

class WXEntryActivity$1 implements Action1 {
	final WXEntryActivity activity;

	WXEntryActivity$1(WXEntryActivity wxentryactivity) {
		activity = wxentryactivity;
	}

	/**
	 * The account is saved even if the activity is already finishing. Only the switch to the next
	 * screen depends on that check.
	 */
	public void onLoginSuccess(User userobj) {
		activity.userApi.saveAccount(userobj);
		if (!activity.isFinishing()) {
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
			}
			Intent intent = new Intent(activity, ScreenActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@Override
	public void call(Object obj) {
		onLoginSuccess((User) obj);
	}
}
