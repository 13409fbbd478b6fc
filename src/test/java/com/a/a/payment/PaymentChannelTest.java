package com.a.a.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alipay.android.MobileSecurePayer;
import com.alvanex.PayPreferences;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import me.gall.totalpay.android.AndroidUtils;
import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.ChannelHelper;
import me.gall.totalpay.android.PayResult;
import me.gall.totalpay.android.PayTestSupport;
import me.gall.totalpay.android.PaymentContext;

import mm.purchasesdk.PurchaseCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.LocalBillingServer;

/** The carrier and plug-in channels paying against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentChannelTest {

	private Activity activity;
	/**
	 * Outcomes in the order the listener gets them, such as "success", "cancel" or "fail "
	 * followed by a reason.
	 */
	private final List<String> outcomes = new ArrayList<String>();

	private final ChannelHelper.PaymentListener listener = PayTestSupport.recorder(outcomes);

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayTestSupport.openStandIns(activity);
	}

	@After
	public void tearDown() {
		PayTestSupport.closeStandIns();
	}

	/**
	 * The request is built for 600 of item "sword"; paymenttype then picks the channel the billing
	 * names, 6 for carrier and 5 for plug-in here.
	 */
	private PaymentContext paymentContext(int paymentType) throws Exception {
		JSONObject billing = BillingManager.getInstance(activity).createRequestJson(600, "7", "sword", "item", null);
		billing.put("paymenttype", paymentType);
		return new PaymentContext(activity, billing);
	}

	/**
	 * Payment records are stored as JSON strings keyed by the billing's order id.
	 */
	private JSONObject record(PaymentContext context) throws Exception {
		return new JSONObject(PayPreferences.getInstance(activity).getPaymentRecords()
				.getString(context.getBilling().getString("orderid"), null));
	}

	@Test
	public void carrierChannelFailsUnpaidAndSucceedsPaid() throws Exception {
		// Carrier settings are APPID, APPKEY and PAYCODE, with the amount 600 matching the
		// request.
		PayResult detail = new PayResult(new JSONObject().put("APPID", "300001").put("APPKEY", "key")
				.put("PAYCODE", "30000101"), 600);
		PaymentContext unpaid = paymentContext(6);
		new MmPurchasePayment().pay(unpaid, detail, listener);
		PayTestSupport.settle();
		assertTrue(outcomes.isEmpty());
		// The carrier flow reports nothing until both confirm dialogs are clicked; the unpaid
		// answer then becomes a fail with the purchase code's reason.
		PayTestSupport.click("确 认 支 付");
		PayTestSupport.click("确 定");
		assertEquals("fail 订购结果：" + PurchaseCode.getReason(PurchaseCode.ORDER_UNPAID), outcomes.get(0));
		// An unpaid order is stored with status "1" and reaches the server as billing 1 in the
		// pay-fail state.
		assertEquals("1", record(unpaid).getString("status"));
		assertEquals(BillingManager.BILLING_STATE_PAY_FAIL, LocalBillingServer.billing(1).getInt("cliState"));

		LocalBillingServer.setPaid(true);
		PaymentContext paid = paymentContext(6);
		new MmPurchasePayment().pay(paid, detail, listener);
		PayTestSupport.settle();
		PayTestSupport.click("确 认 支 付");
		PayTestSupport.click("确 定");
		// The paid order is stored with status "3" and counts one "sword" in the payment results.
		// The server numbers billings in arrival order, so it is billing 2, completed for 600.
		assertEquals("success", outcomes.get(1));
		assertEquals("3", record(paid).getString("status"));
		assertEquals(1, PayPreferences.getInstance(activity).getPaymentResults().getInt("sword", 0));
		JSONObject onServer = LocalBillingServer.billing(2);
		assertEquals(BillingManager.BILLING_STATE_COMPLETE, onServer.getInt("cliState"));
		assertEquals(600, onServer.getInt("paymentActAmt"));
	}

	@Test
	public void pluginChannelSignsOrderAndReportsOutcome() throws Exception {
		// A fresh 1024-bit RSA pair, Base64-encoded, serves as the channel's signing keys.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		PayResult detail = new PayResult(new JSONObject().put("partner", "2088").put("seller", "shop")
				.put("rsa_private", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()))
				.put("rsa_public", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())), 600);

		// Without the plug-in package installed, the channel reports cancel at once.
		new AlipayPayment().pay(paymentContext(5), detail, listener);
		PayTestSupport.settle();
		assertEquals("cancel", outcomes.get(0));

		// Once a package named com.alipay.android.app is installed, pay shows a dialog and waits:
		// there is still only one outcome until the plug-in answers.
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.alipay.android.app";
		shadowOf(activity.getPackageManager()).installPackage(plugin);
		PaymentContext unpaid = paymentContext(5);
		new AlipayPayment().pay(unpaid, detail, listener);
		PayTestSupport.settle();
		assertEquals(1, outcomes.size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		answerFromPlugin();
		// The unpaid answer reports "fail 4000" and closes the dialog; the order id carries the
		// tp1- prefix.
		assertEquals("fail 4000", outcomes.get(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(unpaid.getBilling().getString("orderid").startsWith("tp1-"));

		LocalBillingServer.setPaid(true);
		new AlipayPayment().pay(paymentContext(5), detail, listener);
		PayTestSupport.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		answerFromPlugin();
		assertEquals("success", outcomes.get(2));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Lets the plug-in's time pass until it answers the running payment. */
	private static void answerFromPlugin() throws Exception {
		// Moves the main looper's clock forward by ANSWER_MILLIS so the plug-in's delayed answer
		// runs, then settles whatever that answer starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MobileSecurePayer.ANSWER_MILLIS));
		PayTestSupport.settle();
	}
}
