/*
 * A non-cancellable dialog whose only content is a spinning ProgressBar, kept in one static field
 * and handed out through getInstance.
 */
package com.zy.bilibili;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A plain progress indicator shown while a dialog's text is fetched. The same dialog is given
 * back for the same activity, so the one that is shown is the one that is dismissed.
 */
public class LoadingDialog extends Dialog {
	private static LoadingDialog instance;
	private final Activity activity;

	private LoadingDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		setCancelable(false);
		setContentView(new ProgressBar(activity));
	}

	public static LoadingDialog getInstance(Activity activity) {
		// Identity comparison: a different or recreated activity gets a new dialog built on its
		// own context, and the old instance is dropped.
		if (instance == null || instance.activity != activity) {
			instance = new LoadingDialog(activity);
		}
		return instance;
	}
}
