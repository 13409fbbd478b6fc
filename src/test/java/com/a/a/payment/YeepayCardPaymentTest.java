package com.a.a.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.PayResult;
import me.gall.totalpay.android.PayTestSupport;
import me.gall.totalpay.android.PaymentContext;

import njsggwsc.yyh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.LocalBillingServer;

/** The card payment's screens against the card gateway and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class YeepayCardPaymentTest {

	private Activity activity;
	private final List<String> outcomes = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayTestSupport.openStandIns(activity);
	}

	@After
	public void tearDown() {
		PayTestSupport.closeStandIns();
	}

	private void fill(String cardNo, String cardPwd) {
		((EditText) activity.findViewById(R.id.tp_yeepaycp_cardno)).setText(cardNo);
		((EditText) activity.findViewById(R.id.tp_yeepaycp_cardpwd)).setText(cardPwd);
		activity.findViewById(R.id.tp_yeepaycp_confirm_button).performClick();
	}

	@Test
	public void formRefusesBadCardsAndUnpaidCardEndsInFail() throws Exception {
		JSONObject billing = BillingManager.getInstance(activity).createRequestJson(600, "7", "sword", "item", null);
		billing.put("paymenttype", 4);
		// MerId and MerKey are the card gateway's settings; the amount 600 matches the request.
		PayResult detail = new PayResult(new JSONObject().put("MerId", "10001").put("MerKey", "k"), 600);
		new YeepayCardPayment().pay(new PaymentContext(activity, billing), detail,
				PayTestSupport.recorder(outcomes));
		// The form's views are read only after the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner cardType = (Spinner) activity.findViewById(R.id.tp_yeepaycp_cardtype);
		// The spinner's first item is a prompt, so a card type still counts as unchosen at
		// selection 0.
		assertEquals("请选择充值卡类型", cardType.getSelectedItem());

		fill("12345678901234567", "1234567890");
		assertEquals("充值卡类型未选择", ShadowToast.getTextOfLatestToast());
		// Selection 1 is the first real card type; idling lets the selection be handled before the
		// next fill.
		cardType.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		fill("", "1234567890");
		assertEquals("卡号未填写", ShadowToast.getTextOfLatestToast());
		// The card type is checked first, then an empty number, then the number itself: 21 digits
		// are refused while the 17 below pass.
		fill("123456789012345678901", "1234567890");
		assertEquals("卡号非法", ShadowToast.getTextOfLatestToast());
		// None of the refused forms created a billing.
		assertNull(LocalBillingServer.billing(1));

		fill("12345678901234567", "1234567890");
		PayTestSupport.settle();
		assertEquals(4, LocalBillingServer.billing(1).getInt("paymenttype"));
		TextView reason = (TextView) activity.findViewById(R.id.tp_yeepaycp_fail_reason);
		assertTrue(reason.getText().toString(), reason.getText().toString().contains("未支付"));
		// The failure shows on the form, but no outcome is reported until back is pressed.
		assertTrue(outcomes.isEmpty());
		activity.findViewById(R.id.tp_yeepaycp_back_button).performClick();
		assertEquals("[fail Billing fail]", outcomes.toString());
	}
}
