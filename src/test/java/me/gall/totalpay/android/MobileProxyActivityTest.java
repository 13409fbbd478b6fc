/*
 * Drives MobileProxyActivity the way a payment channel starts it and checks its steps, QR codes,
 * cancel reporting and no-network dialog. ChannelHelper.pay calls ProxyChannel, which starts the
 * activity with price, product and text extras. start takes that intent from the host activity and
 * builds the activity from it, while outcomes records what the TotalPayListener hears. qrText
 * reads back the QR image the activity shows and decodes it with ZXing. setUp and tearDown give
 * the host app a signing certificate and route HTTP to LocalBillingServer, then undo the routing.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.payment.BasePayment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import njsggwsc.yyh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileProxyActivityTest {

	private Activity host;
	/**
	 * Filled by the listener passed in start, and cleared between the two flows of
	 * closeAndBackReportCancelOnce.
	 */
	private final List<String> outcomes = new ArrayList<String>();

	/** A channel that pays through the mobile proxy screen, as the app would start it. */
	private static final class ProxyChannel extends BasePayment {
		/**
		 * The price comes from the PayResult handed to ChannelHelper.pay, 200 in start.
		 */
		public void pay(PaymentContext context, PayResult detail, ChannelHelper.PaymentListener l) {
			Intent intent = new Intent(context.getContext(), MobileProxyActivity.class);
			intent.putExtra("PRICE", detail.getPrice());
			intent.putExtra("PRODUCT", "金币");
			intent.putExtra("TEXT", "100个金币");
			context.getContext().startActivity(intent);
		}

		public boolean onBack() {
			return false;
		}

		public boolean forceNetwork() {
			return true;
		}

		public int getPaymentType() {
			return 3;
		}
	}

	@Before
	public void setUp() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		PayTestSupport.openStandIns(host);
	}

	@After
	public void tearDown() {
		PayTestSupport.closeStandIns();
	}

	private ActivityController<MobileProxyActivity> start() {
		// Passes 200 as the price, which the first test expects to see shown as 2.00.
		ChannelHelper.pay(host, new ProxyChannel(), new PayResult(new JSONObject(), 200), "金币",
				new ChannelHelper.TotalPayListener() {
					public void onComplete() {
						outcomes.add("complete");
					}

					public void onFail(String reason, PayResult result) {
						outcomes.add("fail " + reason);
					}

					public void onCancel() {
						outcomes.add("cancel");
					}
				});
		// Robolectric records the started intent instead of launching the activity, so the intent
		// is taken from the host's shadow and the activity is built from it.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(MobileProxyActivity.class, intent).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the QR code the image view shows, its clear pixels read as white. */
	private static String qrText(Activity a) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.tp_proxypay_code_img)).getDrawable())
				.getBitmap();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// A pixel with alpha 0 becomes opaque white and any other becomes opaque black, so the
			// reader gets dark modules on a light ground; 0x00ffffff, for example, becomes
			// 0xffffffff.
			pixels[i] = pixels[i] >>> 24 == 0 ? 0xffffffff : 0xff000000;
		}
		// The code puts the text's UTF-8 bytes in the QR code as ISO-8859-1 characters.
		String latin1 = new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
				Collections.singletonMap(DecodeHintType.CHARACTER_SET, "ISO-8859-1")).getText();
		// Turning the ISO-8859-1 text back into bytes recovers the UTF-8 bytes, which decode to
		// the original text, Chinese product names included.
		return new String(latin1.getBytes("ISO-8859-1"), "UTF-8");
	}

	@Test
	public void stepsShowPriceAndCodesAndUnpaidValidationFails() throws Exception {
		MobileProxyActivity activity = start().get();
		// At first only the message step is shown and the picture step stays hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tp_proxypay_msg_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tp_proxypay_pic_layout).getVisibility());
		assertEquals("金币", text(activity, R.id.tp_intro_product));
		assertEquals("100个金币", text(activity, R.id.tp_intro_msg));
		// The price line is convertPriceIntoString(200) followed by 元, so it holds 2.00.
		assertEquals(AndroidUtils.convertPriceIntoString(200) + "元", text(activity, R.id.tp_intro_price));
		assertTrue(text(activity, R.id.tp_intro_price).contains("2.00"));

		// The first click shows the picture step with a QR code whose text ends with the proxy
		// APK's file name.
		activity.findViewById(R.id.tp_mobilepay_btn_1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tp_proxypay_pic_layout).getVisibility());
		assertTrue(qrText(activity).endsWith("/totalpay-android-mobile-proxy.apk"));

		// settle lets the task thread and the main looper go idle before the second click, which
		// then shows the order code and the second row of buttons.
		PayTestSupport.settle();
		activity.findViewById(R.id.tp_mobilepay_btn_1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tp_mobilepay_btn2_layout).getVisibility());
		// The order code is JSON: the price in the same unit as PRICE (200), the product name and
		// a six-character random code.
		JSONObject order = new JSONObject(qrText(activity));
		assertEquals(200, order.getInt("price"));
		assertEquals("金币", order.getString("productName"));
		assertEquals(6, order.getString("randomCode").length());

		// Validating without any payment hides the code, relabels the first button to pay again
		// and shows a failure message, while the listener hears nothing.
		activity.findViewById(R.id.tp_mobilepay_btn_2_2).performClick();
		PayTestSupport.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.tp_proxypay_code_img).getVisibility());
		assertEquals(host.getString(R.string.tp_proxypay_btn_pay_again), text(activity, R.id.tp_mobilepay_btn_2_1));
		assertTrue(text(activity, R.id.tp_proxypay_code_intro).contains("验证未通过"));
		assertTrue(outcomes.isEmpty());
	}

	@Test
	public void closeAndBackReportCancelOnce() throws Exception {
		ActivityController<MobileProxyActivity> closed = start();
		// The close button finishes the activity; after destroy, outcomes must hold exactly one
		// cancel.
		closed.get().findViewById(R.id.tp_mobileproxy_close_btn).performClick();
		assertTrue(closed.get().isFinishing());
		closed.pause().stop().destroy();
		assertEquals("[cancel]", outcomes.toString());

		outcomes.clear();
		ActivityController<MobileProxyActivity> backed = start();
		// Back arrives as a down then an up event, as from a key press, and this path must also
		// report exactly one cancel.
		backed.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		backed.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(backed.get().isFinishing());
		backed.pause().stop().destroy();
		assertEquals("[cancel]", outcomes.toString());
	}

	@Test
	public void withoutNetworkTheConnectionDialogShows() throws Exception {
		// The network permissions are granted but no network is set up in this test, so the
		// connectivity check reports offline.
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE);
		assertTrue(!AndroidUtils.isConnectedOrConnecting(host));
		// The activity is built directly with only PRICE, without a channel or listener, because
		// only the dialog is checked.
		Intent intent = new Intent(host, MobileProxyActivity.class).putExtra("PRICE", 200);
		MobileProxyActivity activity = Robolectric.buildActivity(MobileProxyActivity.class, intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("无网络", ((TextView) dialog.findViewById(R.id.tp_alert_title)).getText().toString());
		assertEquals("设置网络", ((TextView) dialog.findViewById(R.id.tp_alert_left_btn)).getText().toString());
		// The right button of the no-network dialog finishes the activity; the left one is labeled
		// for network settings.
		dialog.findViewById(R.id.tp_alert_right_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
