/*
 * Wraps a progress dialog that is built once in the constructor from the tp_progress_dialog layout
 * and the loading_dialog style, both looked up by name. The other methods forward to that dialog,
 * and setMessage changes its tip text.
 */
package com.a.a.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;

import me.gall.totalpay.android.AndroidUtils;

/**
 * 请等待.......
 */
public final class LoadingDialog {
	Context mContext;

	TextView mTipTextView;

	boolean mCostomServiceEnabled;

	Dialog mDialog;

	public LoadingDialog(Context context) {
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		try {
			View view = inflater.inflate(AndroidUtils.getLayoutIdentifier(
					mContext, "tp_progress_dialog"), null);
			LinearLayout viewLayout = (LinearLayout) view.findViewById(AndroidUtils.getViewIdentifier(mContext, "dialog_view"));
			mTipTextView = (TextView) view.findViewById(AndroidUtils.getViewIdentifier(mContext, "tipTextView"));

			mDialog = new Dialog(mContext, AndroidUtils.getStyleIdentifier(
					mContext, "loading_dialog"));
			// Starts non-cancelable; setCancelable can change this later.
			mDialog.setCancelable(false);
			// Only the dialog_view sub-layout becomes the content, sized to wrap its contents.
			mDialog.setContentView(viewLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public final void dismiss() {
		mDialog.dismiss();
	}

	public final void hide() {
		mDialog.hide();
	}

	public final boolean isShowing() {
		return mDialog.isShowing();
	}

	public final void setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
	}

	public final void setMessage(String msg) {
		mTipTextView.setText(msg);
	}

	public final void show() {
		// The Context must be an Activity; show does nothing once it is finishing.
		Activity activity = (Activity) mContext;
		if (!activity.isFinishing()) {
			mDialog.show();
		}
	}

}
