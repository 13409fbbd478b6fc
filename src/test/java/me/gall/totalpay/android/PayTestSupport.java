package me.gall.totalpay.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;

import standin.LocalBillingServer;

/** What the payment tests share: a signed app whose HTTP goes to the local billing stand-in. */
public final class PayTestSupport {

	private PayTestSupport() {
	}

	/** Gives the app a signing certificate and routes HTTP through the local billing stand-in. */
	public static void openStandIns(Context context) throws IOException {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature("30820122") };
		LocalBillingServer.proxyOn();
	}

	public static void closeStandIns() {
		LocalBillingServer.proxyOff();
		LocalBillingServer.stop();
	}

	/** A channel listener that writes "success", "fail <reason>" or "cancel" into outcomes. */
	public static ChannelHelper.PaymentListener recorder(final List<String> outcomes) {
		return new ChannelHelper.PaymentListener() {
			public void onSuccess(PayResult result) {
				outcomes.add("success");
			}

			public void onFail(String reason, PayResult result) {
				outcomes.add("fail " + reason);
			}

			public void onCancel() {
				outcomes.add("cancel");
			}
		};
	}

	/** Lets the task thread and the main thread run until both are idle. */
	public static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			AndroidUtils.submitTask(new Runnable() {
				public void run() {
				}
			}).get(20, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Clicks the control showing label in the latest dialog, as a user does, then settles. */
	public static void click(String label) throws Exception {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
		settle();
	}

	/** The first TextView (or Button) under root showing text. */
	public static TextView find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
