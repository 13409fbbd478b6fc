/*
 * Runs a four-step purchase screen. Step 1 shows the price and description and fetches a random
 * code in the background. Step 2 shows a QR code for downloading a helper app. Step 3 shows a QR
 * code with the order as JSON. Step 4 shows a failure message with retry buttons. Button clicks
 * move between steps based on mCurrentStep, and validateBilling asks the server for the order
 * state. Worker threads reach the UI only by posting messages to mHandler, which is bound to the
 * main looper. mHasCallbackToListener lets onDestroy report a cancel only when no other listener
 * callback has already been made.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import com.alvanex.Logger;
import com.a.a.dialog.ConfirmDialog;
import com.a.a.dialog.LoadingDialog;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Handler.Callback, so every message posted to mHandler lands in handleMessage on
 * the main thread. It also acts as the single click listener for all four buttons.
 */
public class MobileProxyActivity extends Activity implements Handler.Callback, View.OnClickListener {

	private TextView mIntroMsgLabel;
	private TextView mIntroMsg;
	private TextView mIntroProductLabel;
	private TextView mIntroProduct;
	private TextView mIntroPriceLabel;
	private TextView mIntroPrice;
	/**
	 * These groups are switched per step: steps 1 and 2 show the one-button group, and steps 3 and
	 * 4 show the two-button group.
	 */
	private ViewGroup mOneBtnGroup;
	private ViewGroup mTwoBtnsGroup;
	/**
	 * mMsgGroup is visible only in step 1, and mPicGroup only in steps 2 to 4.
	 */
	private ViewGroup mMsgGroup;
	private ViewGroup mPicGroup;

	private ImageView mBarCodeImageView;
	private TextView mBarCodeMsg;
	private Button mOneButton;
	private Button mLeftButton;
	private Button mRightButton;
	private Button mCloseButton;
	private ImageView mStepImageView;

	/**
	 * Message codes handled in handleMessage; each HANDLE_PERFORM_STEP_n maps to performStep(n).
	 */
	private static final int HANDLE_SHOW_PROCESS = 1;
	private static final int HANDLE_DISMISS_PROCESS = 2;
	private static final int HANDLE_PERFORM_STEP_1 = 3;
	private static final int HANDLE_PERFORM_STEP_2 = 4;
	private static final int HANDLE_PERFORM_STEP_3 = 5;
	private static final int HANDLE_PERFORM_STEP_4 = 6;
	private static final int HANDLE_SHOW_TOAST = 7;
	private LoadingDialog progressDialog;
	/**
	 * Set to true wherever onFail, onComplete or onCancel is called, so onDestroy does not send a
	 * second callback.
	 */
	private boolean mHasCallbackToListener = false;
	private String mMessage;
	private String mProductName;
	private int mPrice;
	/**
	 * Written by the worker thread in requestForRandomCode and read by step 3 and validateBilling;
	 * it stays null until the server answers with HTTP 200.
	 */
	private String mRandomCode;
	private Handler mHandler;
	/**
	 * Holds the last step shown; onClick branches on it and onResume re-runs it.
	 */
	private int mCurrentStep = 1;

	/**
	 * Encodes str as a 600x600 QR matrix and paints set modules opaque blue (ARGB ff/00/00/ff).
	 * Unset pixels stay 0, which is fully transparent. Returns null only if the charset conversion
	 * throws.
	 */
	private Bitmap create2DCode(String str)
			throws com.google.zxing.WriterException {
		Bitmap bitmap = null;
		try {
			// Turns the UTF-8 bytes into one char per byte, so ZXing's default ISO-8859-1 byte
			// mode writes the original UTF-8 bytes into the code.
			str = new String(str.getBytes("UTF-8"), "iso-8859-1"); // 这里设置自己需要的字符编码
			BitMatrix matrix = new MultiFormatWriter().encode(str,
					BarcodeFormat.QR_CODE, 600, 600);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// One int per module in row-major order; a 600x600 matrix gives 360000 entries.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						// The index y * width + x matches the stride of width passed to setPixels
						// below.
						pixels[y * width + x] = 0xff0000ff;
					}
				}
			}

			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Posts instead of touching the dialog directly, so worker threads can call it safely; only
	 * handleMessage on the main thread dismisses the dialog.
	 */
	private void dismissProgressDialog() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);
		}
	}

	/**
	 * Builds a JSON object from the channel id, device id and price, and logs it before returning.
	 */
	private JSONObject generateBillingBarCodeJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("cid", ChannelHelper.getChannelId(this));
			jo.put("uid", AndroidUtils.getDeviceUniqueID(this));
			jo.put("paymentamt", mPrice);
			jo.put("productname", AndroidUtils.getDeviceUniqueID(this));
			jo.put("producttype", AndroidUtils.getDeviceUniqueID(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.d(AndroidUtils.getLogName(getClass()),
				"generateShortCodeRequestJson:" + jo.toString());
		return jo;
	}

	/**
	 * Inflates the layout and resolves every view by resource name. If a lookup throws
	 * FileNotFoundException, the stack trace is printed and the fields not yet assigned stay null.
	 */
	private void initViews() {
		try {
			ViewGroup view = (ViewGroup) AndroidUtils.inflateView(this,
					"tp_layout_mobileproxy_intro");
			setContentView(view);

			mIntroMsgLabel = (TextView) AndroidUtils.findViewByName(this, view,
					"tp_intro_msg_label");
			mIntroMsg = (TextView) AndroidUtils.findViewByName(this, view,
					"tp_intro_msg");
			mIntroProductLabel = (TextView) AndroidUtils.findViewByName(this,
					view, "tp_intro_product_label");
			mIntroProduct = (TextView) AndroidUtils.findViewByName(this, view,
					"tp_intro_product");
			mIntroPriceLabel = (TextView) AndroidUtils.findViewByName(this,
					view, "tp_intro_price_label");
			mIntroPrice = (TextView) AndroidUtils.findViewByName(this, view,
					"tp_intro_price");

			mOneBtnGroup = (ViewGroup) AndroidUtils.findViewByName(this, view,
					"tp_mobilepay_btn1_layout");
			mTwoBtnsGroup = (ViewGroup) AndroidUtils.findViewByName(this, view,
					"tp_mobilepay_btn2_layout");
			mMsgGroup = (ViewGroup) AndroidUtils.findViewByName(this, view,
					"tp_proxypay_msg_layout");
			mPicGroup = (ViewGroup) AndroidUtils.findViewByName(this, view,
					"tp_proxypay_pic_layout");

			mOneButton = (Button) AndroidUtils.findViewByName(this, view,
					"tp_mobilepay_btn_1");
			mLeftButton = (Button) AndroidUtils.findViewByName(this, view,
					"tp_mobilepay_btn_2_1");
			mRightButton = (Button) AndroidUtils.findViewByName(this, view,
					"tp_mobilepay_btn_2_2");
			mCloseButton = (Button) AndroidUtils.findViewByName(this, view,
					"tp_mobileproxy_close_btn");
			// All buttons share onClick, which tells them apart by reference and by mCurrentStep.
			mOneButton.setOnClickListener(this);
			mLeftButton.setOnClickListener(this);
			mRightButton.setOnClickListener(this);
			mCloseButton.setOnClickListener(this);

			mBarCodeImageView = (ImageView) AndroidUtils.findViewByName(this,
					view, "tp_proxypay_code_img");
			mBarCodeMsg = (TextView) AndroidUtils.findViewByName(this, view,
					"tp_proxypay_code_intro");

			mStepImageView = (ImageView) AndroidUtils.findViewByName(this, view,
					"tp_proxypay_intro_img");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the step first so that onClick and onResume see it, then sets group visibility,
	 * progress image and texts for that step.
	 */
	private void performStep(int step) {
		mCurrentStep = step;
		switch (step) {
		case 1: {
			try {
				// Starts the random-code request as soon as step 1 shows, so the code can already
				// be present when step 3 needs it.
				requestForRandomCode();
				mMsgGroup.setVisibility(View.VISIBLE);
				mOneBtnGroup.setVisibility(View.VISIBLE);
				mPicGroup.setVisibility(View.GONE);
				mTwoBtnsGroup.setVisibility(View.GONE);
				mStepImageView.setImageResource(AndroidUtils
						.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_1"));

				// When an extra is null, its label and value keep whatever the layout defines.
				if (mMessage != null) {
					mIntroMsgLabel.setText(getString(AndroidUtils
							.getStringIdentifier(this, "tp_label_description")));
					mIntroMsg.setText(mMessage);
				}
				if (mProductName != null) {
					mIntroProductLabel.setText(getString(AndroidUtils
							.getStringIdentifier(this, "tp_label_product")));
					mIntroProduct.setText(mProductName);
				}

				mIntroPriceLabel.setText(getString(AndroidUtils
						.getStringIdentifier(this, "tp_label_price")));
				// The price text is the converted price string followed by the unit string
				// resource.
				mIntroPrice.setText(AndroidUtils.convertPriceIntoString(mPrice)
						+ getString(AndroidUtils.getStringIdentifier(this,
								"tp_label_price_unit")));

				mOneButton.setText(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_btn_useit")));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;

		case 2: {
			try {
				mMsgGroup.setVisibility(View.GONE);
				mOneBtnGroup.setVisibility(View.VISIBLE);
				mPicGroup.setVisibility(View.VISIBLE);
				mTwoBtnsGroup.setVisibility(View.GONE);
				mStepImageView.setImageResource(AndroidUtils
						.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_2"));

				// Download address of the helper APK; it picks the -test.apk variant when
				// ChannelHelper.isTestMode is true.
				String url = "http://portal.example/minisite/pay/totalpay-android-mobile-proxy"
						+ (ChannelHelper.isTestMode(this) ? "-test.apk" : ".apk");
				try {
					mBarCodeImageView.setImageBitmap(create2DCode(url));
				} catch (WriterException e) {
					e.printStackTrace();
				}
				mBarCodeMsg.setText(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_msg_download_app")));

				mOneButton.setText(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_btn_already_installed")));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;

		case 3: {
			try {
				mMsgGroup.setVisibility(View.GONE);
				mOneBtnGroup.setVisibility(View.GONE);
				mPicGroup.setVisibility(View.VISIBLE);
				mTwoBtnsGroup.setVisibility(View.VISIBLE);
				mStepImageView.setImageResource(AndroidUtils
						.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_3"));
				mBarCodeImageView.setVisibility(View.VISIBLE);
				mBarCodeMsg.setText(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_msg_get_shortcode")));
				mLeftButton.setText(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_btn_back")));
				mRightButton.setText(getString(AndroidUtils
						.getStringIdentifier(this, "tp_proxypay_btn_validate")));

				// If the code has not arrived, this either reports the lost connection or waits
				// for the worker thread to fill it in.
				if (mRandomCode == null) {
					if (!AndroidUtils.isConnectedOrConnecting(this)) {
						showToast("not connected");
						showConnectionDialog();
					} else {
						// count is a millisecond budget: 10000 minus 1000 per pass gives at most
						// ten one-second sleeps before giving up.
						int count = 10000;
						showRunningProcess("正在连接服务器，请稍候。。。");
						while (mRandomCode == null && count > 0) {
							count -= 1000;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						dismissProgressDialog();
					}
				}
				// Still null after the wait or while offline, so the connection dialog is shown;
				// the QR code below is still built.
				if (mRandomCode == null) {
					showConnectionDialog();
				}

				// Payload for the scanning device. Android's JSONObject.put with a null value
				// removes the key, so a null code, product or text is simply left out.
				JSONObject jo = new JSONObject();
				try {
					jo.put("price", mPrice);
					jo.put("productName", mProductName);
					jo.put("text", mMessage);
					jo.put("randomCode", mRandomCode);
					jo.put("cid", ChannelHelper.getChannelId(this));
					Logger.d(AndroidUtils.getLogName(MobileProxyActivity.class),
							"bar code content:" + jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					mBarCodeImageView.setImageBitmap(create2DCode(jo.toString()));
				} catch (WriterException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;

		case 4: {
			try {
				mMsgGroup.setVisibility(View.GONE);
				mOneBtnGroup.setVisibility(View.GONE);
				mPicGroup.setVisibility(View.VISIBLE);
				mTwoBtnsGroup.setVisibility(View.VISIBLE);
				// Step 4 hides the QR image, so the picture group carries only the failure text.
				mBarCodeImageView.setVisibility(View.GONE);
				mStepImageView.setImageResource(AndroidUtils
						.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_4"));
				// The failure string resource holds HTML markup, rendered through Html.fromHtml.
				mBarCodeMsg.setText(Html.fromHtml(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_msg_buy_failed"))));
				mLeftButton.setText(getString(AndroidUtils.getStringIdentifier(
						this, "tp_proxypay_btn_pay_again")));
				mRightButton.setText(getString(AndroidUtils
						.getStringIdentifier(this, "tp_proxypay_btn_invalidate_again")));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;

		}

	}

	/**
	 * Sends a GET to the billing host plus mobileProxy/randomCode with 10 s connect and read
	 * timeouts, and stores the body as mRandomCode. A non-200 reply shows a toast, reports onFail
	 * with an empty PayResult and finishes. An exception only shows a toast, which leaves
	 * mRandomCode null for step 3 to handle.
	 */
	private void requestForRandomCode() {
		if (!AndroidUtils.isConnectedOrConnecting(this)) {
			showConnectionDialog();
		} else {
			AndroidUtils.executeTask(new Thread() { // 独立线程
				@Override
				public final void run() {
					HttpURLConnection conn = null;
					try {
						URL url = new URL(BillingManager
								.getBillingHost(MobileProxyActivity.this)
								+ "mobileProxy/randomCode");
						Logger.d(AndroidUtils.getLogName(ChannelHelper.class),
								"URL:" + url.toString());
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.connect();
						int responseCode = conn.getResponseCode();
						Logger.d(AndroidUtils.getLogName(getClass()),
								"RESPONSE:" + responseCode);
						if (responseCode == HttpURLConnection.HTTP_OK) {
							mRandomCode = AndroidUtils.consumeStream(conn
									.getInputStream());
						} else {
							// The toast goes through mHandler because it must be shown on the main
							// thread.
							Message message = new Message();
							message.obj = "购买失败，服务器出现异常";
							message.what = HANDLE_SHOW_TOAST;
							mHandler.sendMessage(message);
							if (ChannelHelper.getTotalPayListener() != null) {
								PayResult result = new PayResult(
										new JSONObject(), 0);
								ChannelHelper.getTotalPayListener().onFail(
										"购买失败，服务器出现异常", result);
								// Marks the callback as made before finish, so onDestroy does not
								// also send onCancel.
								mHasCallbackToListener = true;
							}
							finish();
							return;
						}
					} catch (Exception e) {
						Message message = new Message();
						message.obj = "购买失败，网络异常";
						message.what = HANDLE_SHOW_TOAST;
						mHandler.sendMessage(message);
						Logger.d(AndroidUtils.getLogName(getClass()),
								"Network problem:" + e);
						return;
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Set when the user opens network settings from the dialog; onResume reads it and clears it.
	 */
	private boolean isCheckingNetwork = false;

	/**
	 * Shows a non-cancelable dialog. The positive button opens wireless settings and flags
	 * isCheckingNetwork; the negative button reports onCancel and finishes.
	 */
	private void showConnectionDialog() {
		final ConfirmDialog connectDialog = ConfirmDialog
				.getInstance(MobileProxyActivity.this);
		connectDialog.setMessage("无法连接网络，请检查您的网络设置");
		connectDialog.setTitle("无网络");
		connectDialog.setPositiveButton("设置网络", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectDialog.dismiss();
				isCheckingNetwork = true;
				Intent intent = new Intent();
				// API 11 and above use the ACTION_WIRELESS_SETTINGS action; older versions target
				// the settings component explicitly.
				if (Build.VERSION.SDK_INT > 10) {
					intent = new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				} else {
					intent.setComponent(new ComponentName(
							"com.android.settings",
							"com.android.settings.WirelessSettings"));
					intent.setAction("android.intent.action.VIEW");
				}
				startActivity(intent);
			}
		});
		connectDialog.setNegativeButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ChannelHelper.getTotalPayListener() != null) {
					ChannelHelper.getTotalPayListener().onCancel();
					mHasCallbackToListener = true;
				}
				finish();
			}
		});
		connectDialog.setCancelable(false);
		connectDialog.show();
		Logger.d(AndroidUtils.getLogName(getClass()), "SHOW_CONNECT_DIALOG");
	}

	/**
	 * Posts the dialog message; before onCreate creates mHandler this does nothing.
	 */
	private void showRunningProcess(String msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.obj = msg;
			message.what = HANDLE_SHOW_PROCESS;
			mHandler.sendMessage(message);
		}
	}

	private void showToast(String msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.obj = msg;
			message.what = HANDLE_SHOW_TOAST;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Asks the billing host for mobileProxy/<random code>/order on a worker thread. A 200 reply
	 * whose JSON has cliState 1 ends with a success toast, onComplete and finish. Any other
	 * cliState, any non-200 code, or any exception (including a body that does not parse or lacks
	 * cliState) leads to step 4.
	 */
	private void validateBilling() {
		if (!AndroidUtils.isConnectedOrConnecting(MobileProxyActivity.this)) {
			showConnectionDialog();
		}
		showRunningProcess("正在验证请稍候。。。");
		AndroidUtils.executeTask(new Runnable() { // 独立线程
					@Override
					public final void run() {
						HttpURLConnection conn = null;
						try {
							URL url = new URL(BillingManager
									.getBillingHost(MobileProxyActivity.this)
									+ "mobileProxy/"
									+ mRandomCode
									+ "/order");
							Logger.d(AndroidUtils.getLogName(ChannelHelper.class),
									"URL:" + url.toString());
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.setConnectTimeout(10000);
							conn.connect();
							int responseCode = conn.getResponseCode();
							Logger.d(AndroidUtils.getLogName(getClass()),
									"RESPONSE:" + responseCode);
							dismissProgressDialog();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								String checkBillingFlag = AndroidUtils
										.consumeStream(conn.getInputStream());
								JSONObject jo = new JSONObject(checkBillingFlag);
								int flag = jo.getInt("cliState");
								if (flag == 1) {
									dismissProgressDialog();
									showToast("购买成功");
									if (ChannelHelper.getTotalPayListener() != null) {
										ChannelHelper.getTotalPayListener()
												.onComplete();
										mHasCallbackToListener = true;
									}
									finish();
								} else {
									dismissProgressDialog();
									// Step 4 is reached through the handler because performStep
									// changes views and must run on the main thread.
									mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
								}
							} else {
								dismissProgressDialog();
								mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
							}
						} catch (Exception e) {
							dismissProgressDialog();
							mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
							Logger.d(AndroidUtils.getLogName(getClass()),
									"Network problem:" + e);
						} finally {
							if (conn != null) {
								conn.disconnect();
							}
						}
					}
				});
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case HANDLE_SHOW_PROCESS: {
			// The loading dialog is created once and reused; a null msg.obj falls back to a
			// default message.
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(MobileProxyActivity.this);
				progressDialog.setCancelable(false);
			}
			progressDialog.setMessage(msg.obj == null ? "请稍候" : (String) msg.obj);
			progressDialog.show();
		}
			break;

		case HANDLE_SHOW_TOAST: {
			if (msg.obj != null) {
				Toast.makeText(MobileProxyActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
			}
		}
			break;

		case HANDLE_DISMISS_PROCESS: {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
			break;

		case HANDLE_PERFORM_STEP_1:
			performStep(1);
			break;

		case HANDLE_PERFORM_STEP_2:
			performStep(2);
			break;

		case HANDLE_PERFORM_STEP_3:
			performStep(3);
			break;

		case HANDLE_PERFORM_STEP_4:
			performStep(4);
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseButton) {
			Toast.makeText(this, "计费取消", Toast.LENGTH_LONG).show();
			if (ChannelHelper.getTotalPayListener() != null) {
				ChannelHelper.getTotalPayListener().onCancel();
				mHasCallbackToListener = true;
			}
			finish();
		} else {
			switch (mCurrentStep) {
			case 1:
				if (v == mOneButton) {
					performStep(2);
				}
				break;
			case 2:
				if (v == mOneButton) {
					performStep(3);
				}
				break;
			case 3:
				if (v == mLeftButton) {
					performStep(2);
				} else if (v == mRightButton) {
					validateBilling();
				}
				break;
			case 4:
				if (v == mLeftButton) {
					performStep(3);
				} else if (v == mRightButton) {
					validateBilling();
				}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		mPrice = intent.getIntExtra("PRICE", 0);
		mProductName = intent.getStringExtra("PRODUCT");
		mMessage = intent.getStringExtra("TEXT");
		// The handler is bound explicitly to the main looper, so messages from worker threads are
		// handled on the UI thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
		mRandomCode = null;
		mHasCallbackToListener = false;
		initViews();
		performStep(1);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 获取屏幕信息
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		lp.height = (int) (display.getHeight() * 0.75); // 高度设置为屏幕的0.75
		lp.width = (int) (display.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		lp.alpha = 1.0f; // 设置本身透明度
		lp.dimAmount = 0.0f; // 设置黑暗度

		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawable(null);
	}

	@Override
	protected void onDestroy() {
		if (!mHasCallbackToListener && ChannelHelper.getTotalPayListener() != null) {
			mHasCallbackToListener = true;
			ChannelHelper.getTotalPayListener().onCancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (ChannelHelper.getTotalPayListener() != null) {
				ChannelHelper.getTotalPayListener().onCancel();
				mHasCallbackToListener = true;
				finish();
			}
		}
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isCheckingNetwork) {
			isCheckingNetwork = false;
			if (AndroidUtils.isConnectedOrConnecting(MobileProxyActivity.this)) {
				dismissProgressDialog();
				performStep(mCurrentStep);
			} else {
				showConnectionDialog();
			}
		} else {
			Logger.d(AndroidUtils.getLogName(getClass()),
					"No need to check network.");
		}
	}
}
