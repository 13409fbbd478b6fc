/*
 * Shows a confirmation dialog with a title, a message, an optional extra note and two buttons,
 * built from the tp_alert_dialog layout looked up by name. One instance is kept per Context.
 * Setters only store values, and show builds a new AlertDialog each time from whatever is stored,
 * so settings made after show appear only on the next show. onConfigurationChanged dismisses and
 * rebuilds a dialog that is showing, so it is laid out again for the new screen shape.
 */
package com.a.a.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvanex.PayPreferences;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import me.gall.totalpay.android.AndroidUtils;

/**
 * 提示用户是否确定或要把事件处理的界面
 */
public final class ConfirmDialog {

	private static ConfirmDialog instance;
	static Context mContext;

	Window window;
	TextView mTitleView, mContentTextView;
	Button mPositiveBtn, mNegativeBtn;
	View.OnClickListener mPositiveButtonListener, mNegativeButtonListener;
	// 当点击确定或取消时关闭它的对话框
	View.OnClickListener mDefaultListener;
	Dialog mDialog;

	ScrollView mMainScrollView;

	String mTitle;
	String mContentMsg, mPositiveBtnMsg, mNegativeBtnMsg, mStickMsg;

	/**
	 * 是否显示附加提示消息
	 */
	boolean mStickMsgEnabled;

	boolean mCancelable = true;


	public static ConfirmDialog getInstance(Context context) {
		// Asking with a different Context replaces the instance, so texts and listeners set on the
		// old one are lost.
		if (instance == null || mContext != context) {
			instance = new ConfirmDialog(context);
		}
		return instance;
	}

	private ConfirmDialog(Context context) {
		mContext = context;
		mContentMsg = "";
		mStickMsgEnabled = false;
	}

	/**
	 * Valid only after show has created mDialog.
	 */
	public final void dismiss() {
		mDialog.dismiss();
	}

	public final void onConfigurationChanged() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			show();
		}
	}

	public final void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	public final void setMessage(String msg) {
		mContentMsg = msg;
	}

	public final void setNegativeButton(String msg, View.OnClickListener listener) {
		this.mNegativeButtonListener = listener;
		mNegativeBtnMsg = msg;
	}

	public final void setPositiveButton(String msg, View.OnClickListener listener) {
		this.mPositiveButtonListener = listener;
		mPositiveBtnMsg = msg;
	}

	/**
	 * 附加提示语，为空时使用默认的客服提示语
	 * 
	 * @param stickMsg
	 */
	public final void setStickMsg(String stickMsg) {
		if (stickMsg != null && !stickMsg.trim().equals(""))
			mStickMsg = stickMsg;
		else {
			// An empty or blank note falls back to the customer-service message stored in
			// PayPreferences.
			mStickMsg = PayPreferences.getInstance(mContext).getCommonMsgs()
					.getString(PayPreferences.TP_MSG_COSTOM_SERVICE, "");
		}
	}

	/**
	 * 是否显示附加提示语
	 * 
	 * @param enabled
	 */
	public final void setStickMsgEnable(boolean enabled) {
		mStickMsgEnabled = enabled;
	}

	public final void setTitle(String title) {
		mTitle = title;
	}

	public final void show() {
		// The Context must be an Activity, and nothing is shown while it is finishing, since
		// adding a dialog window to a finishing Activity can fail.
		Activity activity = (Activity) mContext;
		if (!activity.isFinishing()) {
			mDialog = new AlertDialog.Builder(mContext).create();

			mDefaultListener = new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					mDialog.dismiss();
				}
			};

			// The dialog is shown first and its window content is replaced afterward, so the
			// custom layout takes the place of the AlertDialog's default content.
			mDialog.show();
			mDialog.setCancelable(mCancelable);

			window = mDialog.getWindow();
			try {
				window.setContentView(AndroidUtils.getLayoutIdentifier(
						mContext, "tp_alert_dialog"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mMainScrollView = (ScrollView) window.findViewById(AndroidUtils
					.getViewIdentifier(mContext, "tp_main_scrollview"));
			mTitleView = (TextView) window.findViewById(AndroidUtils
					.getViewIdentifier(mContext, "tp_alert_title"));
			mContentTextView = (TextView) window.findViewById(AndroidUtils
					.getViewIdentifier(mContext, "tp_alert_content"));

			mPositiveBtn = (Button) window.findViewById(AndroidUtils
					.getViewIdentifier(mContext, "tp_alert_left_btn"));
			mNegativeBtn = (Button) window.findViewById(AndroidUtils
					.getViewIdentifier(mContext, "tp_alert_right_btn"));

			if (mTitle != null)
				mTitleView.setText(mTitle);

			String contentMsg = mContentMsg;
			if (mStickMsgEnabled) {
				// The extra note is appended after a blank line only when setStickMsgEnable(true)
				// was called.
				contentMsg += "\n\r\n" + mStickMsg;
			}

			if (contentMsg != null) {
				mContentTextView.setText(contentMsg);

				String content;
				try {
					// Re-reading GB2312 bytes as ISO-8859-1 yields one char per byte, so the
					// length is the GB2312 byte count: 120 Chinese characters become 240, which
					// exceeds 200 and caps the scroll area.
					content = new String(contentMsg.getBytes("gb2312"),
							"iso-8859-1");
					// 内容较长时限制滚动区域的高度
					if (content.length() > 200) {
						// 横屏150dp，竖屏200dp
						int mainSVheightDp = (mContext.getResources()
								.getDisplayMetrics().heightPixels <= mContext
								.getResources().getDisplayMetrics().widthPixels ? 150
								: 200);

						// Height in pixels is dp times density, so 150dp at density 2.0 gives
						// 300px; the rule keeps the scroll area below the title bar.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, (int) (mainSVheightDp
										* mContext.getResources()
												.getDisplayMetrics().density));
						params.addRule(RelativeLayout.BELOW, AndroidUtils
								.getViewIdentifier(mContext,
										"tp_alert_title_bar"));
						mMainScrollView.setLayoutParams(params);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			if (mPositiveBtnMsg != null) {
				mPositiveBtn.setText(mPositiveBtnMsg);
				// A button without its own listener just dismisses the dialog.
				mPositiveBtn
						.setOnClickListener(mPositiveButtonListener == null ? mDefaultListener
								: mPositiveButtonListener);
			}
			if (mNegativeBtn != null) {
				mNegativeBtn.setText(mNegativeBtnMsg);
				mNegativeBtn
						.setOnClickListener(mNegativeButtonListener == null ? mDefaultListener
								: mNegativeButtonListener);
			}
		}
	}

}
