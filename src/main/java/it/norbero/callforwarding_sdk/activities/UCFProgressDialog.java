package it.norbero.callforwarding_sdk.activities;

import android.app.ProgressDialog;
import android.content.Context;

import it.norbero.callforwarding_sdk.R;

/**
 * The one modal "loading" spinner of the app's screens. show() replaces a spinner still shown on
 * another screen; dismiss() may be called when nothing is shown.
 */
public class UCFProgressDialog {
	private static UCFProgressDialog instance;

	private ProgressDialog mDialog;

	public static UCFProgressDialog getInstance() {
		if (instance == null)
			instance = new UCFProgressDialog();
		return instance;
	}

	public void show(Context context) {
		dismiss();
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getString(R.string.cf_loading));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = null;
	}
}
