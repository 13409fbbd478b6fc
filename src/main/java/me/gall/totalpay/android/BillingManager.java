/*
 * Builds billing records from device data, signs them and exchanges them as JSON POSTs with a
 * remote pay server. A caller builds a billing with createRequestJson. The server then assigns a
 * numeric id through createBillingRequest and an order id through requestBillingOrderId, and later
 * state changes go through updateBillingClientState. Each state update is first saved in
 * PayPreferences under its orderid and removed only after the server answers 200 or 201, so
 * uploadRemainBillings can resend whatever is left. All callers share one instance, whose context
 * and extra properties carry over between calls.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sdk.pay.billing.Billing;
import com.alvanex.Logger;
import com.alvanex.PayPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	/**
	 * Client state codes sent as cliState. The public update methods accept only 1 to 5; 6 is sent
	 * only by requestBillingOrderId, and 0 is rejected there.
	 */
	public static final int BILLING_STATE_START = 0;
	public static final int BILLING_STATE_COMPLETE = 1;
	public static final int BILLING_STATE_REQUEST_FAIL = 2;
	public static final int BILLING_STATE_SIGN_FAIL = 3;
	public static final int BILLING_STATE_PAY_FAIL = 4;
	public static final int BILLING_STATE_CANCEL = 5;
	public static final int BILLING_STATE_REQUEST = 6;

	/**
	 * Both base URLs end with a slash so that paths such as tpbilling and tpbilling/{id} can be
	 * appended directly; getBillingHost picks one by test mode.
	 */
	private static final String HOST_TEST = "http://test.billing-host.example/payserver/";
	private static final String HOST_PRODUCTION = "http://billing-host.example/payserver/";

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static BillingManager billingManager;
	/**
	 * Extra fields merged into every order id request body. It stays null until the first
	 * addBillingProperty and is never cleared here.
	 */
	private Map<String, String> billingProperties;
	private Context context;

	private BillingManager(Context c) {
		context = c;
	}

	/**
	 * 建立暫時的OrderId
	 */
	private String createLocalBillingOrderId() {
		// The tplocal- prefix marks an order id made on the device; requestBillingOrderId later
		// overwrites it with the server's order id.
		return "tplocal-" + UUID.randomUUID().toString();
	}

	public static String getBillingHost(Context c) {
		return ChannelHelper.isTestMode(c) ? HOST_TEST : HOST_PRODUCTION;
	}

	public static int getBillingId(JSONObject o) throws JSONException {
		return o.getInt("id");
	}

	/**
	 * return the product's name which the billing is buying.
	 */
	public static String getBillingProductName(JSONObject o)
			throws JSONException {
		return o.getString("productname");
	}

	public static String getBillingProductType(JSONObject o)
			throws JSONException {
		return o.getString("producttype");
	}

	/**
	 * Keeps one instance but replaces its context on every call, so later work uses the most
	 * recent caller's context, including pending tasks that read the field when they run.
	 */
	public static BillingManager getInstance(Context c) {
		if (billingManager == null) {
			billingManager = new BillingManager(c);
		}

		billingManager.context = c;

		return billingManager;
	}

	private void removeBilling(JSONObject bill) {
		try {

			// Looks up the stored copy by orderid, the same key saveBilling uses. A missing
			// orderid or a store error is only printed, so an upload still counts as finished.
			String orderId = bill.getString("orderid");

			// remove the billing
			Logger.d(AndroidUtils.getLogName(getClass()),
					"Remove billing by orderid:" + orderId);
			if (PayPreferences.getInstance(context).getBillings()
					.contains(orderId)) {
				PayPreferences.getInstance(context).getBillings().edit()
						.remove(orderId).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A later put with the same key overwrites the earlier one. Because these entries are added
	 * after paymenttype and cliState in requestBillingOrderId, a key with either name replaces
	 * that value.
	 */
	public void addBillingProperty(String key, String value) {
		if (billingProperties == null) {
			billingProperties = new HashMap<String, String>();
		}
		billingProperties.put(key, value);
	}

	/**
	 * Create the billing on the server with an empty random code.
	 */
	public JSONObject createBillingRequest(JSONObject billing) throws IOException, NoSuchAlgorithmException, JSONException {
		// Sends an empty randomCode header.
		return createBillingRequest(billing, "");
	}

	/**
	 * Create the billing on the server and store the returned id in it.
	 */
	public JSONObject createBillingRequest(JSONObject billing, String randomCode) throws IOException,
			NoSuchAlgorithmException, JSONException {

		// The billing must already hold every field signRequest reads, or JSONException is thrown
		// before anything is sent.
		HttpURLConnection connection = null;
		JSONObject response = null;

		try {

			URL url = new URL(BillingManager.getBillingHost(context)
					+ "tpbilling");
			Logger.d(AndroidUtils.getLogName(getClass()), "CREATE:" + url.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.addRequestProperty("content-type", "application/json");

			String authSign = BillingManager.getInstance(context).signRequest(
					billing);
			connection.addRequestProperty("Auth", authSign);
			Logger.d(AndroidUtils.getLogName(BillingManager.class), "auth: <hidden>");
			// A null randomCode is sent as an empty header rather than failing.
			connection.addRequestProperty("randomCode", randomCode == null ? "" : randomCode);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);

			OutputStream output = connection.getOutputStream();
			Logger.d(AndroidUtils.getLogName(getClass()), "CONTENT:"
					+ billing.toString());
			output.write(billing.toString().getBytes("utf-8"));
			output.flush();
			output.close();

			connection.connect();
			final int responseCode = connection.getResponseCode();
			Logger.d(AndroidUtils.getLogName(getClass()), "ResponseCode:"
					+ responseCode);
			// Only 201 Created counts as success. The returned id is written into the caller's
			// billing object, which is where requestBillingOrderId reads it next; any other code
			// reaches the caller as IllegalArgumentException.
			if (responseCode == HttpURLConnection.HTTP_CREATED) {

				InputStream input = connection.getInputStream();
				String result = AndroidUtils.consumeStream(input);
				response = new JSONObject(result);

				billing.put("id", response.getInt("id"));

			} else {
				throw new IllegalArgumentException("responseCode:"
						+ responseCode);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The connection is disconnected on both the success and the failure path.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	public JSONObject createProxyRequest(int amount, String channelId,
			String productName, String productType, String merOrderId) {

		// Same object as createRequestJson plus isProxy true; if that put fails the error is only
		// printed and the flag is absent.
		JSONObject o = createRequestJson(amount, channelId, productName,
				productType, merOrderId);
		try {
			o.put("isProxy", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * Return request json object of the product. Do not send network.
	 * 
	 * @param amount
	 * @param channelId
	 * @param productName
	 * @param productType
	 * @param merOrderId
	 * @return
	 */
	public JSONObject createRequestJson(int amount, String channelId,
			String productName, String productType, String merOrderId) {
		JSONObject request = new JSONObject();
		// Each lookup error is caught and only printed, so the returned object may lack later
		// fields, and signRequest then fails on the first missing one. A non-numeric channelId
		// throws NumberFormatException out of this method.
		try {

			// randomCode stays empty in the body; createBillingRequest sends its own value as a
			// header.
			request.put("randomCode", "");

			request.put("paymentamt", amount);
			request.put("productname", productName);
			request.put("producttype", productType);
			request.put("uid", AndroidUtils.getDeviceUniqueID(context));
			request.put("cid", Integer.parseInt(channelId));
			request.put("app", context.getPackageName());
			request.put("sign", AndroidUtils.gainSignature(context));
			request.put("iccid", AndroidUtils.getDeviceICCID(context));
			request.put("imei", AndroidUtils.getDeviceIMEI(context));
			request.put("mac", AndroidUtils.getMacAddress(context));
			request.put("imsi", AndroidUtils.getDeviceIMSI(context));
			request.put("phonenumber",
					AndroidUtils.getDevicePhonenumber(context));
			request.put("osVersion", AndroidUtils.getOSVersion());
			request.put("brand", android.os.Build.MANUFACTURER);
			request.put("model", android.os.Build.MODEL);
			// A null merOrderId becomes an empty string, so signRequest's getString on it still
			// succeeds.
			request.put("merOrderId", (merOrderId == null) ? "" : merOrderId);
			request.put("createtime", System.currentTimeMillis());

			String tempOrderId = createLocalBillingOrderId();
			Logger.d(AndroidUtils.getLogName(getClass()), "tempOrderId:"
					+ tempOrderId);
			request.put("orderid", tempOrderId);

			// The network label is wifi when Wi-Fi is connected, then the mobile description
			// (unknown when that is null), and none otherwise.
			String network = "none";
			if (AndroidUtils.isWifiConnect(context)) {
				network = "wifi";
			} else if (AndroidUtils.isMobileConnect(context)) {
				network = AndroidUtils.getDataConnectionNetworkInfo(context);
				if (network == null) {
					network = "unknown";
				}
			}
			request.put("network", network);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Logger.d(AndroidUtils.getLogName(getClass()), request.toString());

		return request;
	}

	/**
	 * Requesting billing
	 */
	public void requestBillingOrderId(final PayResult billingResult,
			final Billing.BillingListener billingListener, final JSONObject billing) {

		Logger.d(AndroidUtils.getLogName(getClass()), "requestBillingOrderId");

		Thread task = new Thread() {

			@Override
			public void run() {
				HttpURLConnection connection = null;

				try {

					// Creates the server billing first when there is no id or the id is 0, so the
					// following URL always carries a server id. A create failure goes straight to
					// requestBillingError.
					if (!billing.has("id")
							|| (billing.has("id") && BillingManager
									.getBillingId(billing) == 0)) {
						createBillingRequest(billing);
					}

					URL url = new URL(BillingManager.getBillingHost(context)
							+ "tpbilling/" + BillingManager.getBillingId(billing));
					Logger.d(AndroidUtils.getLogName(getClass()),
							"REQUEST:" + url);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.addRequestProperty("content-type",
							"application/json");
					connection.addRequestProperty("Auth", BillingManager
							.getInstance(context).signRequest(billing));
					connection.setDoOutput(true);
					connection.setConnectTimeout(10000);

					// The body holds only paymenttype and cliState 6 plus any billingProperties,
					// so billing must contain paymenttype.
					JSONObject requestData = new JSONObject();
					requestData
							.put("paymenttype", billing.getInt("paymenttype"));
					requestData.put("cliState", BILLING_STATE_REQUEST);

					if (billingProperties != null) {
						for (String key : billingProperties.keySet()) {
							requestData.put(key, billingProperties.get(key));
						}
					}

					OutputStream output = connection.getOutputStream();
					output.write(requestData.toString().getBytes("utf-8"));
					output.flush();
					output.close();
					Logger.d(AndroidUtils.getLogName(getClass()), "DATA:"
							+ requestData.toString());

					connection.connect();
					int responseCode = connection.getResponseCode();
					Logger.d(AndroidUtils.getLogName(getClass()), "RESPONSE:"
							+ responseCode);
					// On 200 the server order id replaces the tplocal- placeholder in billing
					// before requestBillingComplete sees it. A non-200 code or any exception goes
					// to requestBillingError.
					if (responseCode == HttpURLConnection.HTTP_OK) {

						InputStream input = connection.getInputStream();
						String result = AndroidUtils.consumeStream(input);
						JSONObject response = new JSONObject(result);

						billing.put("orderid", response.getString("orderid"));
						billingListener.requestBillingComplete(billing);

					} else {
						throw new Exception("ResponseCode:" + responseCode);
					}
				} catch (Exception e) {
					billingListener.requestBillingError(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};

		// The thread is handed to AndroidUtils.executeTask rather than started here.
		AndroidUtils.executeTask(task);
	}

	public void saveBilling(JSONObject bill) {
		try {
			// Stores the whole bill as a JSON string under its orderid, replacing any earlier copy
			// with the same key.
			String billOrderid = bill.getString("orderid");

			PayPreferences
					.getInstance(context)
					.getBillings()
					.edit()
					.putString(bill.getString("orderid"), bill.toString())
					.commit();

			Logger.d(AndroidUtils.getLogName(getClass()),
					"Save billing " + billOrderid + " at first.");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sign the Authentication token
	 */
	public String signRequest(JSONObject requestData)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			JSONException {

		// Joins 14 fields with ":::" in a fixed order: paymentamt, cid, uid, imsi, merOrderId,
		// sign, app, iccid, imei, mac, phonenumber, osVersion, brand, model. Changing the order
		// changes the token, and any missing key throws JSONException.
		StringBuffer authBuffer = new StringBuffer();
		authBuffer.append(requestData.getInt("paymentamt"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getInt("cid"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("uid"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("imsi"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("merOrderId"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("sign"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("app"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("iccid"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("imei"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("mac"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("phonenumber"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("osVersion"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("brand"));
		authBuffer.append(":::");
		authBuffer.append(requestData.getString("model"));

		MessageDigest stepOneMD5 = MessageDigest.getInstance("MD5");
		stepOneMD5.reset();
		stepOneMD5.update(authBuffer.toString().getBytes("UTF-8"));
		byte[] stepOneMsgDigest = stepOneMD5.digest();
		StringBuffer stepOneBuffer = new StringBuffer();
		// Produces two lowercase hex digits per byte. Byte 0x0a prints as "a" from toHexString, so
		// a "0" is prefixed to give "0a", while byte -1 masks to 255 and prints "ff". The 16 MD5
		// bytes therefore make 32 characters.
		for (int i = 0; i < stepOneMsgDigest.length; i++) {
			if (Integer.toHexString(0xFF & stepOneMsgDigest[i]).length() == 1) {
				stepOneBuffer.append("0").append(
						Integer.toHexString(0xFF & stepOneMsgDigest[i]));
			} else {
				stepOneBuffer.append(Integer.toHexString(0xFF
						& stepOneMsgDigest[i]));
			}
		}
		String stepOne = stepOneBuffer.toString();
		// The first hex digest plus the fixed suffix is hashed again, and the second 32-character
		// hex string becomes the Auth header value.
		String stepTwo = new StringBuffer().append(stepOne).append("YOUR_SIGN_SALT")
				.toString();

		MessageDigest stepThreeMD5 = MessageDigest.getInstance("MD5");
		stepThreeMD5.reset();
		stepThreeMD5.update(stepTwo.getBytes("UTF-8"));
		byte[] stepThreeMsgDigest = stepThreeMD5.digest();
		StringBuffer stepThreeBuffer = new StringBuffer();
		for (int i = 0; i < stepThreeMsgDigest.length; i++) {
			if (Integer.toHexString(0xFF & stepThreeMsgDigest[i]).length() == 1) {
				stepThreeBuffer.append("0").append(
						Integer.toHexString(0xFF & stepThreeMsgDigest[i]));
			} else {
				stepThreeBuffer.append(Integer.toHexString(0xFF
						& stepThreeMsgDigest[i]));
			}
		}
		String stepThree = stepThreeBuffer.toString();

		return stepThree;
	}

	/**
	 * Saves the bill before checking the network, so it survives offline or failed uploads until
	 * uploadRemainBillings resends it. With no connection nothing is sent at all.
	 */
	public void updateBillingClientState(final JSONObject bill) {

		saveBilling(bill);

		if (AndroidUtils.isConnectedOrConnecting(context)) {
			Thread task = new Thread() {

				@Override
				public void run() {
					HttpURLConnection connection = null;

					try {

						URL url = null;
						JSONObject data = null;

						// A positive id means the server already has this billing, so only state
						// fields go to tpbilling/{id}; otherwise the whole bill is posted to
						// tpbilling as a new one. The update path needs cliState and
						// paymentActAmt, which the four-argument overload sets.
						if (bill.has("id") && bill.getInt("id") > 0) {
							url = new URL(BillingManager.getBillingHost(context) + "tpbilling/"
									+ bill.getInt("id"));
							Logger.d(AndroidUtils.getLogName(BillingManager.class), "UPDATE:"
									+ url.toString());

							data = new JSONObject();
							int cliState = bill.getInt("cliState");
							data.put("paymenttype", bill.getInt("paymenttype"));
							data.put("paymentActAmt", bill.getInt("paymentActAmt"));
							data.put("cliState", cliState);
							data.put("orderid", bill.getString("orderid"));

						} else {
							url = new URL(BillingManager.getBillingHost(context) + "tpbilling");
							Logger.d(AndroidUtils.getLogName(BillingManager.class), "CREATE:"
									+ url.toString());

							data = bill;
						}

						connection = (HttpURLConnection) url.openConnection();

						Logger.d(AndroidUtils.getLogName(BillingManager.class), "CONTENT:"
								+ data.toString());
						connection.setConnectTimeout(10000);
						connection.addRequestProperty("content-type", "application/json");

						// The token is signed over the full bill even when only a subset is sent,
						// so both paths need every field signRequest reads.
						String sign = signRequest(bill);

						connection.addRequestProperty("Auth", sign);
						connection.setDoOutput(true);

						OutputStream output = connection.getOutputStream();
						output.write(data.toString().getBytes("utf-8"));
						output.flush();
						output.close();

						connection.connect();
						final int responseCode = connection.getResponseCode();
						Logger.d(AndroidUtils.getLogName(BillingManager.class), "ResponseCode:"
								+ responseCode);
						if (responseCode == HttpURLConnection.HTTP_OK
								|| responseCode == HttpURLConnection.HTTP_CREATED) {

							// 201 means the bill was created by this call. The new id is put only
							// on the in-memory bill, since removeBilling deletes the stored copy
							// next.
							if (responseCode == HttpURLConnection.HTTP_CREATED) {
								InputStream input = connection.getInputStream();
								String result = AndroidUtils.consumeStream(input);
								JSONObject response = new JSONObject(result);
								bill.put("id", response.getInt("id"));
								Logger.d(AndroidUtils.getLogName(BillingManager.class),
										"It is a offline billing." + bill.getInt("id"));
							}

							Logger.d(AndroidUtils.getLogName(BillingManager.class),
									"Result is uploaded.");
							removeBilling(bill);
						} else {
							throw new Exception("Not valid response:" + responseCode);
						}

					} catch (Exception e) {
						// Failures are only logged, so the saved copy stays for a later
						// uploadRemainBillings.
						Logger.d(AndroidUtils.getLogName(getClass()), "Upload fail:"
								+ e);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			};

			AndroidUtils.executeTask(task);

		} else {
			Logger.d(AndroidUtils.getLogName(getClass()), "Network disable.");
		}

	}

	/**
	 * 
	 * @param billing
	 * @param clientState
	 *            the state of billing. See more
	 *            BILLING_STATE_START,BILLING_STATE_COMPLETE
	 *            ,BILLING_STATE_REQUEST_FAIL,BILLING_STATE_SIGN_FAIL
	 *            ,BILLING_STATE_PAY_FAIL,BILLING_STATE_CANCEL
	 */
	public void updateBillingClientState(JSONObject billing, int clientState) {
		// Passes 0 as paymentActAmt, so calling this overload with BILLING_STATE_COMPLETE always
		// throws IllegalArgumentException.
		updateBillingClientState(billing, clientState, 0, null);
	}

	/**
	 * 
	 * @param billing
	 * @param clientState
	 *            the state of billing. See more
	 *            BILLING_STATE_START,BILLING_STATE_COMPLETE
	 *            ,BILLING_STATE_REQUEST_FAIL,BILLING_STATE_SIGN_FAIL
	 *            ,BILLING_STATE_PAY_FAIL,BILLING_STATE_CANCEL
	 * @param paymentActAmt
	 */
	public void updateBillingClientState(JSONObject billing, int clientState,
			int paymentActAmt) {
		updateBillingClientState(billing, clientState, paymentActAmt, null);
	}

	/**
	 * Updating the state of billing and uploading it to the server.
	 * 
	 * @param billing
	 *            should include orderid,paymenttype,
	 * @param clientState
	 * @param paymentActAmt
	 * @param failRemark
	 */
	public void updateBillingClientState(JSONObject billing, int clientState,
			int paymentActAmt, String failRemark) {

		Logger.e(AndroidUtils.getLogName(getClass()),
				"updateBillingClientState:billing:" + billing.toString());

		// Only 1 to 5 pass. BILLING_STATE_START and BILLING_STATE_REQUEST throw before anything is
		// written to the billing.
		if (clientState <= 0 || clientState >= 6) {
			throw new IllegalStateException("cliState could not be "
					+ clientState);
		}

		if (!(billing.has("paymenttype"))) {
			throw new IllegalArgumentException(
					"paymenttype has not be setting.");
		}

		if (!(billing.has("orderid"))) {
			throw new IllegalArgumentException("orderid has not be setting.");
		}

		// A completed state must report a positive paid amount. For example, COMPLETE with 0
		// throws, while PAY_FAIL with 0 is stored as paymentActAmt 0.
		if (clientState == BILLING_STATE_COMPLETE && paymentActAmt <= 0) {
			throw new IllegalArgumentException("paymentActAmt could not be "
					+ paymentActAmt);
		}

		try {
			billing.put("cliState", clientState);
			billing.put("paymentActAmt", paymentActAmt);

			// A null failRemark leaves any earlier failRemark in the billing as it was.
			if (failRemark != null) {
				billing.put("failRemark", failRemark);
			}

			// Errors after the checks are only printed; saving and uploading happen in the
			// one-argument overload.
			updateBillingClientState(billing);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateBillingClientState(JSONObject billing, int clientState,
			String failRemark) {
		// Also passes 0 as the amount, so this overload cannot report COMPLETE either.
		updateBillingClientState(billing, clientState, 0, failRemark);
	}

	public void uploadRemainBillings() {

		Map<String, ?> billings = PayPreferences.getInstance(context)
				.getBillings().getAll();

		Logger.d(AndroidUtils.getLogName(getClass()),
				"Remain:" + billings.size());

		// Keys are copied to an array first, because each update saves to and may later remove
		// entries from the same store.
		Object[] keys = billings.keySet().toArray();

		for (Object key : keys) {

			try {
				// A value that is not a JSON string throws, is printed, and the loop moves on.
				// Each entry is resent through updateBillingClientState, which saves it again and
				// starts one upload per entry when connected.
				String jsonString = (String) billings.get(key);
				JSONObject o = new JSONObject(jsonString);
				updateBillingClientState(o);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
