package tv.two33.android.wxapi;

import android.app.ProgressDialog;

class WXEntryActivity$3 implements Runnable {
	final WXEntryActivity activity;

	final int messageResId;

	WXEntryActivity$3(WXEntryActivity wxentryactivity, int messageResId) {
		activity = wxentryactivity;
		this.messageResId = messageResId;
	}

	@Override
	public void run() {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setMessage(activity.getString(messageResId));
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.show();
	}
}
