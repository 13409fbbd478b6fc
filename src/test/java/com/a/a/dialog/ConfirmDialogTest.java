/*
 * Checks ConfirmDialog and AndroidUtils.showAlert through the dialog Robolectric showed last,
 * reading its views by their tp_alert ids. The tests cover the texts placed in the title, content
 * and buttons, and whether a click or Back closes the dialog. They also cover the scroll area's
 * height for a long message. One click counter serves as every listener, so a test can count
 * clicks on either button.
 */
package com.a.a.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvanex.PayPreferences;

import me.gall.totalpay.android.AndroidUtils;

import njsggwsc.yyh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

	private Activity activity;
	/**
	 * Counts clicks from every button given the counter listener; the first test expects one click
	 * and the showAlert test two.
	 */
	private final int[] clicks = new int[1];
	private final View.OnClickListener counter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clicks[0]++;
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTitleMessageServiceLineAndButtons() {
		// The service line stored under tp_msg_costom_service is appended to the message after
		// "\n\r\n", as the content assertion below shows.
		PayPreferences.getInstance(activity).getCommonMsgs().edit()
				.putString("tp_msg_costom_service", "客服电话：4000-000-000").commit();
		ConfirmDialog confirm = ConfirmDialog.getInstance(activity);
		confirm.setTitle("购买确认");
		confirm.setMessage("确定花费2元购买金币吗？");
		confirm.setStickMsg(" ");
		confirm.setStickMsgEnable(true);
		confirm.setPositiveButton("购买", counter);
		confirm.setNegativeButton("取消", null);
		confirm.show();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("购买确认", text(dialog, R.id.tp_alert_title));
		assertEquals("确定花费2元购买金币吗？\n\r\n客服电话：4000-000-000", text(dialog, R.id.tp_alert_content));
		assertEquals("购买", text(dialog, R.id.tp_alert_left_btn));
		assertEquals("取消", text(dialog, R.id.tp_alert_right_btn));
		// A short message leaves the scroll area at its layout height.
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT,
				dialog.findViewById(R.id.tp_main_scrollview).getLayoutParams().height);

		// A button given a listener runs it and leaves the dialog showing. Only the negative
		// button, passed null, closes it.
		dialog.findViewById(R.id.tp_alert_left_btn).performClick();
		assertEquals(1, clicks[0]);
		assertTrue(dialog.isShowing());
		// Without its own listener the button only closes the dialog.
		dialog.findViewById(R.id.tp_alert_right_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void longMessageLimitsTheScrollArea() {
		// A 101-character message is long enough for the dialog to fix the scroll area's height
		// instead of wrapping its content.
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < 101; i++) {
			message.append('长');
		}
		ConfirmDialog confirm = ConfirmDialog.getInstance(activity);
		confirm.setMessage(message.toString());
		confirm.show();

		Dialog dialog = ShadowDialog.getLatestDialog();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialog
				.findViewById(R.id.tp_main_scrollview).getLayoutParams();
		// The expected height is 150 dp in landscape and 200 dp in portrait, scaled by density; at
		// density 1.5 in portrait that is (int) (200 * 1.5) = 300 px. A square screen counts as
		// landscape because of <=.
		float density = activity.getResources().getDisplayMetrics().density;
		boolean landscape = activity.getResources().getDisplayMetrics().heightPixels
				<= activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals((int) ((landscape ? 150 : 200) * density), params.height);
		// The limited scroll area is also pinned below the title bar.
		assertEquals(R.id.tp_alert_title_bar, params.getRules()[RelativeLayout.BELOW]);
	}

	@Test
	public void showAlertShowsTheDialogWithItsButtons() {
		// showAlert supplies its own 确定 and 取消 labels and hands each button one of the two
		// listeners; both are the counter here.
		AndroidUtils.showAlert(activity, "支付失败", "网络不可用", counter, counter);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("支付失败", text(dialog, R.id.tp_alert_title));
		assertEquals("网络不可用", text(dialog, R.id.tp_alert_content));
		Button positive = (Button) dialog.findViewById(R.id.tp_alert_left_btn);
		Button negative = (Button) dialog.findViewById(R.id.tp_alert_right_btn);
		assertEquals("确定", positive.getText().toString());
		assertEquals("取消", negative.getText().toString());
		// Each click counts once, giving 2, and neither click closes the dialog.
		positive.performClick();
		negative.performClick();
		assertEquals(2, clicks[0]);
		// Not cancelable: Back leaves it up.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}
}
