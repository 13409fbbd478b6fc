/*
 * Tests how BillingManager builds, signs, creates and updates billing records against
 * LocalBillingServer. setUp gives the app a signing certificate and routes HTTP to that server
 * before getting the manager; tearDown turns the routing off and stops the server. request builds
 * a billing for an amount with cid 7, product sword and payment type 6. drainTasks waits for work
 * queued on the task thread, so assertions see what the manager writes in the background. Billings
 * that cannot be uploaded stay in PayPreferences' billing store, keyed by order id, until
 * uploadRemainBillings sends them.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvanex.PayPreferences;
import com.sdk.pay.billing.Billing;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.LocalBillingServer;

/** The billing records of BillingManager against the local billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

	private Application app;
	/**
	 * Got only after the certificate is installed, since created billings carry the app's
	 * signature in sign.
	 */
	private BillingManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PayTestSupport.openStandIns(app);
		manager = BillingManager.getInstance(app);
	}

	@After
	public void tearDown() {
		PayTestSupport.closeStandIns();
	}

	private JSONObject request(int amount) throws Exception {
		// Arguments as the first test reads them back: amount, cid "7", product name "sword", then
		// "item" and null.
		JSONObject billing = manager.createRequestJson(amount, "7", "sword", "item", null);
		billing.put("paymenttype", 6);
		return billing;
	}

	/** Waits for the tasks queued before on the one task thread. */
	private static void drainTasks() throws Exception {
		// get() bounds the wait to 20 s and throws TimeoutException if the queue does not reach
		// this task.
		AndroidUtils.submitTask(new Runnable() {
			public void run() {
			}
		}).get(20, TimeUnit.SECONDS);
	}

	@Test
	public void requestJsonDescribesDeviceAndProduct() throws Exception {
		JSONObject billing = manager.createRequestJson(600, "7", "sword", "item", null);
		assertEquals(600, billing.getInt("paymentamt"));
		assertEquals(7, billing.getInt("cid"));
		assertEquals("sword", BillingManager.getBillingProductName(billing));
		assertEquals(app.getPackageName(), billing.getString("app"));
		assertEquals(AndroidUtils.gainSignature(app), billing.getString("sign"));
		// A new billing has an empty merchant order id and a local order id starting with
		// tplocal-; the server replaces the order id later.
		assertEquals("", billing.getString("merOrderId"));
		assertTrue(billing.getString("orderid").startsWith("tplocal-"));
		assertFalse(billing.getString("uid").isEmpty());
	}

	@Test
	public void createdBillingIsSignedAndGetsServerId() throws Exception {
		JSONObject billing = request(600);
		String auth = manager.signRequest(billing);
		// The auth is 32 lowercase hex digits, the same for equal requests of 600 and different
		// for 601.
		assertTrue(auth.matches("[0-9a-f]{32}"));
		assertEquals(auth, manager.signRequest(request(600)));
		assertNotEquals(auth, manager.signRequest(request(601)));

		// createBillingRequest also writes the server's id into billing itself, which getBillingId
		// reads back.
		JSONObject response = manager.createBillingRequest(billing);
		int id = response.getInt("id");
		assertEquals(id, BillingManager.getBillingId(billing));
		assertEquals("sword", LocalBillingServer.billing(id).getString("productname"));
	}

	@Test
	public void orderIdComesFromServer() throws Exception {
		final JSONObject billing = request(600);
		// Properties added to the manager go out with the billing, so the server record shows
		// appid afterwards.
		manager.addBillingProperty("appid", app.getPackageName());
		final JSONObject[] done = new JSONObject[1];
		final CountDownLatch latch = new CountDownLatch(1);
		// Both callbacks count down, so the await cannot hang on an error; an error leaves done[0]
		// null and the orderid check below then fails.
		manager.requestBillingOrderId(null, new Billing.BillingListener() {
			public void requestBillingComplete(JSONObject b) {
				done[0] = b;
				latch.countDown();
			}

			public void requestBillingError(Exception e) {
				latch.countDown();
			}
		}, billing);
		assertTrue(latch.await(20, TimeUnit.SECONDS));
		JSONObject onServer = LocalBillingServer.billing(BillingManager.getBillingId(billing));
		assertEquals(onServer.getString("orderid"), done[0].getString("orderid"));
		// After the request the server record holds the state BILLING_STATE_REQUEST.
		assertEquals(BillingManager.BILLING_STATE_REQUEST, onServer.getInt("cliState"));
		assertEquals(app.getPackageName(), onServer.getString("appid"));
	}

	@Test
	public void stateIsUploadedAndRemovedOnline() throws Exception {
		JSONObject billing = request(600);
		manager.createBillingRequest(billing);
		// The upload runs on the task thread, so drainTasks must finish before the local store and
		// the server are checked.
		manager.updateBillingClientState(billing, BillingManager.BILLING_STATE_COMPLETE, 600);
		drainTasks();
		// Once uploaded, the billing is no longer kept in the local billing store.
		assertFalse(PayPreferences.getInstance(app).getBillings().contains(billing.getString("orderid")));
		JSONObject onServer = LocalBillingServer.billing(billing.getInt("id"));
		assertEquals(BillingManager.BILLING_STATE_COMPLETE, onServer.getInt("cliState"));
		assertEquals(600, onServer.getInt("paymentActAmt"));
	}

	@Test
	public void stateIsKeptOfflineAndUploadedLater() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// Wi-Fi and mobile are both reported disconnected and unavailable, so the state update
		// below cannot be uploaded.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		JSONObject billing = request(600);
		String orderId = billing.getString("orderid");
		// The cancel state with the remark closed is kept locally under its order id.
		manager.updateBillingClientState(billing, BillingManager.BILLING_STATE_CANCEL, "closed");
		drainTasks();
		assertTrue(PayPreferences.getInstance(app).getBillings().contains(orderId));

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		// uploadRemainBillings sends the kept billing from the task thread; afterwards the local
		// entry is gone and the server holds it.
		manager.uploadRemainBillings();
		drainTasks();
		assertFalse(PayPreferences.getInstance(app).getBillings().contains(orderId));
		// This is the first billing the server receives in this test, found under id 1.
		JSONObject onServer = LocalBillingServer.billing(1);
		assertEquals(orderId, onServer.getString("orderid"));
		assertEquals("closed", onServer.getString("failRemark"));
	}

	@Test
	public void invalidStateOrMissingOrderIdIsRefused() throws Exception {
		JSONObject billing = request(600);
		// START and REQUEST may not be reported as client states, so each raises
		// IllegalStateException.
		for (int state : new int[] { BillingManager.BILLING_STATE_START, BillingManager.BILLING_STATE_REQUEST }) {
			try {
				manager.updateBillingClientState(billing, state);
				fail("state " + state);
			} catch (IllegalStateException expected) {
			}
		}
		// Without an orderid even a valid state is refused, with IllegalArgumentException.
		billing.remove("orderid");
		try {
			manager.updateBillingClientState(billing, BillingManager.BILLING_STATE_PAY_FAIL);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// None of the refused updates leaves anything in the local billing store.
		assertTrue(PayPreferences.getInstance(app).getBillings().getAll().isEmpty());
	}
}
