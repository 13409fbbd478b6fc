/*
 * LoadingDialog shows its message in tipTextView and ignores Back until setCancelable(true). After
 * Back closes it, show brings it up again, and dismiss closes it.
 */
package com.a.a.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import njsggwsc.yyh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

	@Test
	public void showsMessageIsNotCancelableUntilSetAndDismisses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadingDialog loading = new LoadingDialog(activity);
		loading.setMessage("正在支付，请稍候");
		loading.show();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("正在支付，请稍候",
				((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
		// Back does nothing here, so a new LoadingDialog starts out not cancelable.
		dialog.onBackPressed();
		assertTrue(loading.isShowing());

		loading.setCancelable(true);
		dialog.onBackPressed();
		assertFalse(loading.isShowing());

		loading.show();
		assertTrue(loading.isShowing());
		loading.dismiss();
		assertFalse(loading.isShowing());
	}
}
