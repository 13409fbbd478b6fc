/*
 * Tests AndroidUtils' helpers for device identity, carrier, connectivity, SMS, resource lookup,
 * the task queue, manifest metadata and price text under Robolectric. setUp gives the shadow
 * TelephonyManager a phone number, SIM serial and device id before each test. Tests then grant or
 * deny permissions on the shadow application to steer what the helpers can read. setNetwork builds
 * connected or disconnected NetworkInfo for one network type, so connectivity is driven without a
 * real network. Process-wide state changed by a test, such as static TelephonyManager fields, the
 * default Locale and the billing server proxy, is restored in finally blocks.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alvanex.PayPreferences;
import com.android.internal.telephony.ISms;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import njsggwsc.yyh.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import standin.LocalBillingServer;

/** AndroidUtils' device, network and resource helpers. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

	private Application app;
	/**
	 * Values set on this shadow are what TelephonyManager reports; the first test shows the
	 * helpers return them only after READ_PHONE_STATE is granted.
	 */
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setLine1Number("13800138000");
		telephony.setSimSerialNumber("89860012345678901234");
		telephony.setDeviceId("860000000000001");
	}

	private void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The detailed and the coarse state both follow connected, the subtype is 0, and the
		// network is marked available in either case.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void deviceIdsNeedPhonePermission() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Without READ_PHONE_STATE the IMEI and phone number read as empty. The id returned is the
		// one kept under LOCAL_UID in the settings store, and a second call returns the same id.
		String local = AndroidUtils.getDeviceUniqueID(app);
		assertEquals("", AndroidUtils.getDeviceIMEI(app));
		assertEquals("", AndroidUtils.getDevicePhonenumber(app));
		assertEquals(PayPreferences.getSetting(app).getString("LOCAL_UID", null), local);
		assertEquals(local, AndroidUtils.getDeviceUniqueID(app));

		// Granting the permission makes the telephony values from setUp readable.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("13800138000", AndroidUtils.getDevicePhonenumber(app));
		assertEquals("89860012345678901234", AndroidUtils.getDeviceICCID(app));
		// a phone number is too short to identify the device: the IMEI does
		assertEquals("860000000000001", AndroidUtils.getDeviceUniqueID(app));
	}

	@Test
	public void carrierFollowsImsi() throws Exception {
		// Carrier codes read from the IMSI prefix: 46007 and, below, 46002 give 1, 46001 gives 2,
		// 46003 gives 3, and an empty string gives 0.
		assertEquals(1, AndroidUtils.getCarrierByIMSI("460070123456789"));
		assertEquals(2, AndroidUtils.getCarrierByIMSI("460010123456789"));
		assertEquals(3, AndroidUtils.getCarrierByIMSI("460030123456789"));
		assertEquals(0, AndroidUtils.getCarrierByIMSI(""));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// getStandardDeviceIMSI returns this subscriber id, and its 46002 prefix maps to carrier 1
		// like 46007.
		telephony.setSubscriberId("460020123456789");
		assertEquals(1, AndroidUtils.getCarrierByIMSI(AndroidUtils.getStandardDeviceIMSI(app)));

		// the SDK's indexed SIM methods give this device no readable SIM: the carrier is unknown
		AndroidUtils.detectCarrier(app);
		assertEquals("未知", AndroidUtils.getCarrierName());
		// With the carrier unknown, a result without a carrier field counts as payable and one
		// naming carrier 1 does not.
		assertTrue(AndroidUtils.isPaymentAvailableForCurrentCarrier(new PayResult(new JSONObject(), 0)));
		assertFalse(AndroidUtils.isPaymentAvailableForCurrentCarrier(new PayResult(new JSONObject().put("carrier", 1), 0)));
	}

	@Test
	public void connectivityChecksAndConnectionTest() throws Exception {
		// The listener records callbacks in order, so the final check also proves cancel was never
		// called.
		final List<String> heard = new ArrayList<String>();
		ConnectionListener listener = new ConnectionListener() {
			public void connected() {
				heard.add("connected");
			}

			public void disconnected() {
				heard.add("disconnected");
			}

			public void cancel() {
				heard.add("cancel");
			}
		};
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		// Wi-Fi is down and mobile is connected but its data state is disconnected, so both the
		// connectivity check and testConnection must report false.
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		telephony.setDataState(TelephonyManager.DATA_DISCONNECTED);
		assertFalse(AndroidUtils.isConnectedOrConnecting(app));
		// This failure reports disconnected to the listener, the first entry checked at the end.
		assertFalse(AndroidUtils.testConnection(app, 5, listener));

		telephony.setDataState(TelephonyManager.DATA_CONNECTED);
		assertTrue(AndroidUtils.isMobileConnect(app));
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		assertTrue(AndroidUtils.isWifiConnect(app));
		try {
			// proxyOn routes HTTP to LocalBillingServer, so testConnection can succeed without an
			// outside network; finally turns the proxy off and stops the server even if the
			// assertion fails.
			LocalBillingServer.proxyOn();
			assertTrue(AndroidUtils.testConnection(app, 5, listener));
		} finally {
			LocalBillingServer.proxyOff();
			LocalBillingServer.stop();
		}
		assertEquals("[disconnected, connected]", heard.toString());
		// Once testConnection has returned, no connection test is still marked as running.
		assertFalse(AndroidUtils.isTestingConnection());
	}

	@Test
	public void textMessageGoesToReadySim() throws Exception {
		// the platform's SMS service: subscription 0, no IMS
		boolean cacheEnabled = ReflectionHelpers.getStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled");
		Object sms = ReflectionHelpers.getStaticField(TelephonyManager.class, "sISms");
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
		// Every ISms method on this proxy returns 0 for an int, false for a boolean and null
		// otherwise.
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getReturnType() == int.class ? Integer.valueOf(0)
								: method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		try {
			// With SIM slot 0 ready, the message is handed to SmsManager, whose shadow records the
			// last destination and text.
			telephony.setSimState(0, TelephonyManager.SIM_STATE_READY);
			AndroidUtils.sendTextMessage(app, "10658000", "ORDER 30000101", null, null);
			assertEquals("10658000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
			assertEquals("ORDER 30000101", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

			// With slot 0 absent, sendTextMessage throws IllegalStateException instead of sending.
			telephony.setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
			try {
				AndroidUtils.sendTextMessage(app, "10658000", "ORDER", null, null);
				fail();
			} catch (IllegalStateException expected) {
				// no SIM is ready
			}
		} finally {
			ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", cacheEnabled);
			ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", sms);
		}
	}

	@Test
	public void resourcesAreFoundByName() throws Exception {
		// Identifiers are looked up by resource name and must equal the compiled R value.
		assertEquals(R.string.app_name, AndroidUtils.getStringIdentifier(app, "app_name"));
		// Inflates the tp_progress_dialog layout by name, then finds its tipTextView child through
		// the id name.
		TextView tip = (TextView) AndroidUtils.findViewByName(app, AndroidUtils.inflateView(app, "tp_progress_dialog"),
				"tipTextView");
		assertTrue(tip != null);
		// The two lookups fail differently: a missing layout name raises FileNotFoundException,
		// and a missing view id name raises NullPointerException.
		try {
			AndroidUtils.getLayoutIdentifier(app, "tp_missing");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try {
			AndroidUtils.getViewIdentifier(app, "missing_view");
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void tasksRunInOrderOnOneThreadAfterFinish() throws Exception {
		// Each task appends its letter followed by the id of the thread that ran it, so both order
		// and thread can be checked.
		final List<String> ran = new ArrayList<String>();
		Runnable[] tasks = new Runnable[3];
		for (int i = 0; i < 3; i++) {
			// One letter of abc per index: a, b, c.
			final String name = "abc".substring(i, i + 1);
			tasks[i] = new Runnable() {
				public void run() {
					ran.add(name + Thread.currentThread().getId());
				}
			};
		}
		AndroidUtils.executeTask(tasks[0]);
		// get() waits for b; the asserts below check that a ran before it on the same thread.
		AndroidUtils.submitTask(tasks[1]).get(10, TimeUnit.SECONDS);
		// After finishTask, a task submitted later must still be accepted and run, as c shows.
		AndroidUtils.finishTask();
		AndroidUtils.submitTask(tasks[2]).get(10, TimeUnit.SECONDS);
		assertEquals(3, ran.size());
		// substring(1) drops the letter and leaves the thread id, so equal strings mean a and b
		// shared a thread.
		assertEquals(ran.get(0).substring(1), ran.get(1).substring(1));
		assertTrue(ran.get(0).startsWith("a") && ran.get(1).startsWith("b") && ran.get(2).startsWith("c"));
	}

	@Test
	public void manifestMetaDataSetsChannel() {
		// Before any metadata is set, the key is absent and the channel id defaults to "0".
		assertFalse(AndroidUtils.containsManifestMetaKey(app, "TP_CHANNEL_ID"));
		assertEquals("0", ChannelHelper.getChannelId(app));
		Bundle meta = new Bundle();
		meta.putInt("TP_CHANNEL_ID", 7);
		meta.putBoolean("TP_TEST_MODE", true);
		meta.putString("TP_NAME", "shop");
		// Replaces the app's manifest metadata on the shadow package manager; the int 7 stored
		// here comes back as the string "7".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		assertTrue(AndroidUtils.containsManifestMetaKey(app, "TP_CHANNEL_ID"));
		assertEquals("shop", AndroidUtils.getManifestMetaValue(app, "TP_NAME"));
		assertEquals("7", ChannelHelper.getChannelId(app));
		// TP_TEST_MODE set to true puts ChannelHelper in test mode and makes BillingManager return
		// its test billing host.
		assertTrue(ChannelHelper.isTestMode(app));
		assertEquals("http://test.billing-host.example/payserver/", BillingManager.getBillingHost(app));
	}

	@Test
	public void priceTextIsInYuan() {
		// The default locale is saved, changed to Locale.CHINA for the formatting, and restored in
		// finally so other tests keep theirs.
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINA);
			// The amount is divided by 100 and shown with two decimals: 1999 becomes 19.99 and 10
			// becomes 0.10.
			assertEquals("19.99", AndroidUtils.convertPriceIntoString(1999));
			assertEquals("0.10", AndroidUtils.convertPriceIntoString(10));
		} finally {
			Locale.setDefault(old);
		}
	}
}
