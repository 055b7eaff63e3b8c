package tv.two33.android.wxapi;

import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import rx.functions.Action1;

import tv.two33.android.R;

class WXEntryActivity$2 implements Action1 {
	final WXEntryActivity activity;

	WXEntryActivity$2(WXEntryActivity wxentryactivity) {
		activity = wxentryactivity;
	}

	/**
	 * The failure toast always shows. Dismissing the dialog and finishing happen only while the
	 * activity is not already finishing.
	 */
	public void onLoginFailure(Throwable throwable) {
		LogUtils.log("WXEntryActivity", (new StringBuilder("Weixin UserAPI failed ")).append(throwable).toString());
		ToastUtils.showToast(activity, 0, activity.getString(R.string.activity_account_toast_failed_to_sign_in_with_weixin), 0);
		if (!activity.isFinishing()) {
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
			}
			activity.finish();
		}
	}

	@Override
	public void call(Object obj) {
		onLoginFailure((Throwable) obj);
	}
}
