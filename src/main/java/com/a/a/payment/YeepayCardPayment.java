/*
 * Runs a prepaid phone-card payment inside the host Activity. pay() stores the request and posts a
 * message, so the Handler shows the card-entry screen; that screen's confirm button fills the
 * request fields, validates them and asks BillingManager for an order id. When
 * requestBillingComplete receives the id, a background task sends the fields as a GET query to the
 * card gateway and reads a result code out of the returned page. Code 1 starts polling the billing
 * host for the final state. Every screen change goes through the Handler as a message code, which
 * it also records in state for onBack.
 */
package com.a.a.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.a.a.dialog.LoadingDialog;
import com.alvanex.Logger;

import me.gall.totalpay.android.AndroidUtils;
import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.ChannelHelper;
import me.gall.totalpay.android.PayResult;
import me.gall.totalpay.android.PaymentContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class YeepayCardPayment extends PaymentChannel {

    /**
     * Message codes for the Handler; each becomes the value of state when it is handled.
     */
    private static final int SHOW_PROCESSING_DIALOG = 0x01;
    private static final int HIDE_PROCESSING_DIALOG = 0x02;
    private static final int SHOW_YEEPAYINFO = 0x03;
    private static final int SHOW_YEEPAYMAIN = 0x04;
    private static final int SHOW_YEEPAYFAIL = 0x05;
    private static final int SHOW_YEEPAYSUCCESS = 0x06;
    private static final int SHOW_ERROR_TOAST = 0x07;

    /**
     * Labels for the card-type spinner. Position 0 is a prompt, and the array matches
     * YEEPAY_CARD_TYPES_CODE index by index.
     */
    private static final String[] YEEPAY_CARD_TYPES = new String[]{
        "请选择充值卡类型", "移动卡", "联通卡", "电信卡"
    };
    /**
     * Gateway codes matched by index to YEEPAY_CARD_TYPES. Index 0 is null, so choosing the prompt
     * leaves pd_FrpId null and localCheckParams rejects it.
     */
    private static final String[] YEEPAY_CARD_TYPES_CODE = new String[]{
        null, "SZX", "UNICOM", "TELECOM"
    };
    /**
     * Face values offered in the amount spinner, copied as text into pa7_cardAmt.
     */
    private static final String[] YEEPAY_CARD_AMT_TYPES = new String[]{
        "50", "100"
    };
    /**
     * Name of the SharedPreferences file that maps a device id to the time first recorded for it.
     */
    private static final String TP_YEEPAY_USERS = "TP_YEEPAY_USERS";
    /**
     * Request fields named after the query keys that constructBillingParams sends. The confirm
     * button sets them all except p2_Order, which requestBillingComplete fills from the order
     * JSON.
     */
    private String p1_MerId;
    private String p2_Order;
    private String p3_Amt;
    private String p4_verifyAmt;
    private String p5_Pid;
    private String p6_Pcat;
    private String p7_Pdesc;
    private String p8_Url;
    private String pd_FrpId;
    private String pa7_cardAmt;
    private String pa8_cardNo;
    private String pa9_cardPwd;
    private String pz_userId;
    private String pz1_userRegTime;
    private Context context;
    private JSONObject billing;
    private PayResult paymentDetail;
    private ChannelHelper.PaymentListener listener;
    private LoadingDialog progressDialog;
    private String MerKey;
    /**
     * Code of the last message the Handler processed; onBack compares it with SHOW_YEEPAYMAIN.
     */
    private int state;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this object. Background tasks post here so that view work runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Set before the switch, so hide-dialog and toast messages also overwrite state.
            state = msg.what;
            switch (msg.what) {
                case SHOW_PROCESSING_DIALOG:
                    // The dialog is created once and reused. A later show with a null obj keeps
                    // whatever message was set last, such as the polling text.
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(context);
                        progressDialog.setMessage("请稍候");
                        progressDialog.setCancelable(false);
                    }
                    if (msg.obj != null) {
                        progressDialog.setMessage((String) msg.obj);
                    }
                    progressDialog.show();
                    Logger.d(AndroidUtils.getLogName(getClass()), "SHOW_PROCESSING_DIALOG");
                    break;
                case HIDE_PROCESSING_DIALOG:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Logger.d(AndroidUtils.getLogName(getClass()), "HIDE_PROCESSING_DIALOG");
                    }
                    break;
                case SHOW_YEEPAYINFO:
                    showInfoView();
                    break;
                case SHOW_YEEPAYMAIN:
                    showMainView();
                    break;
                case SHOW_YEEPAYFAIL:
                    showFailView(((String) msg.obj));
                    break;
                case SHOW_YEEPAYSUCCESS:
                    showSuccessView(((String) msg.obj));
                    break;
                case SHOW_ERROR_TOAST:
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
                default:
                    break;
            }
        }
    };


    /**
     * Joins the fields by plain concatenation without encoding; parseUrl does the encoding
     * afterwards. A null field is sent as the text "null", and pa_MP is always sent empty.
     */
    private String constructBillingParams() {
        return "?p1_MerId=" + p1_MerId + "&p2_Order=" + p2_Order + "&p3_Amt=" + p3_Amt + "&p4_verifyAmt=" + p4_verifyAmt
                + "&p5_Pid=" + p5_Pid + "&p6_Pcat=" + p6_Pcat + "&p7_Pdesc=" + p7_Pdesc + "&p8_Url=" + p8_Url
                + "&pa_MP=&pa7_cardAmt=" + pa7_cardAmt + "&pa8_cardNo=" + pa8_cardNo + "&pa9_cardPwd=" + pa9_cardPwd
                + "&pd_FrpId=" + pd_FrpId + "&pz_userId=" + pz_userId + "&pz1_userRegTime=" + pz1_userRegTime + "&MerKey=" + MerKey;
    }

    /**
     * Goes through the Handler, so it can be called from the background tasks.
     */
    private void dismissPayingProgress() {
        handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
    }

    /**
     * Test mode from ChannelHelper picks the sandbox host; both hosts use the same card request
     * path.
     */
    private String getBillingAddress() {
        return (ChannelHelper.isTestMode(context) ? "http://sandbox.payserver.example" : "http://api.payserver.example") + "/cardpro/req.jsp";
    }

    /**
     * Used as p8_Url. The path embeds getPaymentType(), so with type 4 it contains
     * /escrow/4/order/result.
     */
    private String getCallbackURL() {
        return (ChannelHelper.isTestMode(context) ? "http://sandbox.payserver.example" : "http://api.payserver.example") + "/totalpayserver/escrow/" + this.getPaymentType() + "/order/result";
    }

    /**
     * HTML text shown when polling ends without a final state; it shows p2_Order in bold so the
     * user can quote it.
     */
    private String getMissingErrorHint() {
        return "支付未完成，您的订单号码为：<b>" + this.p2_Order + "</b>，请牢记订单号码，致电客服解决问题，客服电话：010-12345678。";
    }

    /**
     * Returns the stored time for userId, or null if none was saved. It uses the application
     * context, so every Activity reads the same file.
     */
    private String getUserReg(Context context, String userId) {
        return context.getApplicationContext().getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE).getString(userId, null);
    }

    /**
     * Checks fields in order and toasts the first problem found. It returns true only when card
     * type, amount, number and password all pass.
     */
    private boolean localCheckParams() {
        if (this.pd_FrpId == null) {
            Toast.makeText(context, "充值卡类型未选择", Toast.LENGTH_SHORT).show();
            return false;
        }
        // An empty amount shows a toast and reaches the final return false.
        if (this.pa7_cardAmt.length() <= 0) {
            Toast.makeText(context, "面额未填写", Toast.LENGTH_SHORT).show();
        } else {
            try {
                int cardAmt = Integer.parseInt(this.pa7_cardAmt);
                // The amount must parse as an int from 0 to 1000. "50" passes; "abc" or "1500"
                // goes to the catch and shows the same illegal-amount toast.
                if (cardAmt < 0 || cardAmt > 1000) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(context, "非法的充值卡面额" + this.pa7_cardAmt, Toast.LENGTH_SHORT).show();
                return false;
            }

            if (this.pa8_cardNo.length() <= 0) {
                Toast.makeText(context, "卡号未填写", Toast.LENGTH_SHORT).show();
                return false;
            }

            // The card number may have up to 20 characters and the password up to 19.
            if (this.pa8_cardNo.length() > 20) {
                Toast.makeText(context, "卡号非法", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (pa9_cardPwd.length() <= 0) {
                Toast.makeText(context, "卡密未填写", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (pa9_cardPwd.length() > 19) {
                Toast.makeText(context, "卡密非法", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Splits the URL and rebuilds it through the multi-argument URI constructor, which quotes
     * characters that are illegal in each component. For example, the Chinese p6_Pcat text or the
     * space in p7_Pdesc becomes percent-encoded before the URL is opened.
     */
    private URL parseUrl(String path) throws MalformedURLException, URISyntaxException {
        URL url = new URL(path);
        return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef()).toURL();
    }

    /**
     * Polls the billing host for the order's final state on a background task; time counts
     * attempts starting at 0.
     */
    private void requestBillingResult(final int time) {
        AndroidUtils.executeTask(new Runnable() {

            @Override
            public final void run() {
                // 0 means no final answer, 1 means success and any value above 1 is a final
                // failure; the finally block branches on this value.
                int serState = 0;
                // Defaults shown when the query fails before the server answers
                String failRemark = "网络错误";
                String balanceamt = "0";
                HttpURLConnection conn = null;
                try {
                    // The path is the billing host, then "tpbilling/", then the id from the
                    // billing JSON. It does not use p2_Order.
                    URL url = parseUrl(BillingManager.getBillingHost(context) + "tpbilling" + "/" + billing.getInt("id"));
                    Logger.d(AndroidUtils.getLogName(getClass()), "GET:" + url);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10 * 1000);
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    Logger.d(AndroidUtils.getLogName(getClass()), "RESPONSE:" + responseCode);
                    if (responseCode == 200) {
                        String result = AndroidUtils.consumeStream(conn.getInputStream());
                        Logger.d(AndroidUtils.getLogName(getClass()), "RESPONSE:" + result);
                        JSONObject jsonObject = new JSONObject(result);
                        serState = Integer.parseInt(jsonObject.getString("serState"));
                        if (serState == 1) {
                            balanceamt = jsonObject.getString("balanceamt");
                            failRemark = "网络错误";
                        } else {
                            failRemark = jsonObject.getString("failRemark");
                            balanceamt = "0";
                        }
                    } else {
                        // A non-200 response goes to the catch and leaves serState at 0, so the
                        // finally block treats it like an unfinished order.
                        throw new Exception("ResponseCode:" + responseCode);
                    }
                } catch (Exception exception) {
                    Logger.w(AndroidUtils.getLogName(getClass()), exception.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // The decision sits in finally so it runs after a parse error too; any
                    // exception leaves serState at 0.
                    if (serState == 1) {
                        dismissPayingProgress();
                        handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYSUCCESS, "支付成功，本次支付金额为" + p3_Amt + "元，卡内余额" + balanceamt + "元<br /><b>余额有效期为1个月<b/>，在有效期内您可以多次使用直至余额为0，谢谢"));
                    } else {
                        if (serState > 1) {
                            dismissPayingProgress();
                            handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, "很遗憾，本次支付失败，您可以返回重新进行支付。<br />失败原因：" + failRemark));
                        } else {
                            // Attempts 0, 1 and 2 each sleep 30 seconds and schedule the next one,
                            // and attempt 3 gives up. That makes four queries over about 90
                            // seconds, after the 12-second wait in requestBillingComplete.
                            if (time > 2) {
                                dismissPayingProgress();
                                handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, getMissingErrorHint()));
                            } else {
                                // No final state yet: poll again later
                                SystemClock.sleep(30000);
                                requestBillingResult(time + 1);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores time under the device id; commit writes the change synchronously.
     */
    private void saveUserReg(Context context, String checkCode, String time) {
        context.getApplicationContext().getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE).edit().putString(checkCode, time).commit();
    }

    /**
     * Replaces the Activity's content with the failure layout, so context must be an Activity. The
     * back button reports the failure to the listener; the screen itself stays until the listener
     * acts.
     */
    private void showFailView(String failInfo) {
        dismissPayingProgress();
        Activity activity = (Activity) context;
        try {
            ViewGroup contentView = (ViewGroup) AndroidUtils.inflateView(activity, "tp_yeepaycp_fail");
            activity.setContentView(contentView);
            TextView failReasonView = (TextView) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_fail_reason");
            failReasonView.setText(Html.fromHtml(failInfo));
            Button backButton = (Button) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_back_button");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        listener.onFail("Billing fail", paymentDetail);
                    }
                }
            });
        } catch (Exception e) {
            // Layout or lookup errors are only printed, so the content may already have been
            // replaced.
            e.printStackTrace();
        }
    }

    /**
     * Help screen. Its back button goes through the Handler to showMainView, which inflates a
     * fresh entry screen, so earlier input is not kept.
     */
    private void showInfoView() {
        Activity activity = (Activity) context;
        try {
            ViewGroup contentView = (ViewGroup) AndroidUtils.inflateView(activity, "tp_yeepaycp_info");
            activity.setContentView(contentView);
            Button backButton = (Button) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_back_button");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
                }
            });
            TextView infoView = (TextView) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_info_text");
            // The text is a string resource found by name and rendered as HTML.
            infoView.setText(Html.fromHtml(context.getString(AndroidUtils.getStringIdentifier(context, "tp_yeepaycp_info_detail"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the card-entry screen. The two spinners write pd_FrpId and pa7_cardAmt as the
     * selection changes, and the confirm button gathers the remaining fields.
     */
    private void showMainView() {
        try {
            final Activity activity = (Activity) context;
            final ViewGroup contentView = (ViewGroup) AndroidUtils.inflateView(activity, "tp_yeepaycp_main");
            Spinner cardTypeView = (Spinner) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_cardtype");
            ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(activity, AndroidUtils.getLayoutIdentifier(context, "tp_layout_spinner"), YEEPAY_CARD_TYPES);
            cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cardTypeView.setAdapter(cardTypeAdapter);
            cardTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the position through the code array; the prompt at position 0 yields
                    // null.
                    pd_FrpId = YEEPAY_CARD_TYPES_CODE[position];
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                    pd_FrpId = null;
                }
            });

            Spinner cardAmtView = (Spinner) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_cardamt");
            ArrayAdapter<String> cardAmtAdapter = new ArrayAdapter<String>(activity, AndroidUtils.getLayoutIdentifier(context, "tp_layout_spinner"), YEEPAY_CARD_AMT_TYPES);
            cardAmtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cardAmtView.setAdapter(cardAmtAdapter);
            cardAmtView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    pa7_cardAmt = YEEPAY_CARD_AMT_TYPES[position];
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                    pa7_cardAmt = null;
                }
            });

            // The content view is set only after both spinners are wired.
            activity.setContentView(contentView);
            final Button confirm = (Button) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_confirm_button");
            confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    // The merchant id and key come from the channel parameters carried in
                    // paymentDetail.
                    p1_MerId = paymentDetail.getParam("MerId");
                    MerKey = paymentDetail.getParam("MerKey");
                    // The price is in cents with a floor of 10. Dividing by 100f gives text in
                    // whole units: 500 becomes "5.0", and 5 is raised to 10, giving "0.1".
                    int priceInCent = paymentDetail.getPrice();
                    if (priceInCent < 10) {
                        priceInCent = 10;
                    }
                    p3_Amt = String.valueOf(priceInCent / 100f);
                    p4_verifyAmt = "true";
                    // If the product name can't be read, p5_Pid keeps its earlier value, which is
                    // null the first time.
                    try {
                        p5_Pid = BillingManager.getBillingProductName(billing);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    p6_Pcat = "手机游戏";
                    p7_Pdesc = Build.MANUFACTURER + " " + Build.MODEL;
                    p8_Url = getCallbackURL();
                    pa8_cardNo = ((EditText) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_cardno")).getText().toString();
                    pa9_cardPwd = ((EditText) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_cardpwd")).getText().toString();
                    // The first confirm on a device stores the current time; later confirms reuse
                    // the saved value.
                    pz_userId = AndroidUtils.getDeviceUniqueID(context);
                    pz1_userRegTime = getUserReg(activity, pz_userId);
                    if (pz1_userRegTime == null) {
                        pz1_userRegTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        saveUserReg(context, pz_userId, pz1_userRegTime);
                    }
                    // Only when validation passes is the button disabled and the keyboard hidden
                    // so the dialog can be seen. BillingManager then answers through
                    // requestBillingComplete or requestBillingError on this object.
                    if (localCheckParams()) {
                        confirm.setEnabled(false);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (activity.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        showRunningProgress();
                        // Registers the merchant id as the appid property before the order request
                        // is made.
                        BillingManager.getInstance(context).addBillingProperty("appid", p1_MerId);
                        BillingManager.getInstance(context).requestBillingOrderId(paymentDetail, YeepayCardPayment.this, billing);
                    }
                }
            });

            // Tapping the info text opens the help screen through the Handler.
            TextView infoView = (TextView) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_info");
            infoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    handler.sendEmptyMessage(SHOW_YEEPAYINFO);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog with no new text, so it keeps its current message.
     */
    private void showRunningProgress() {
        this.showRunningProgress(null);
    }

    /**
     * Posts rather than showing the dialog directly, so it can be called from worker threads.
     */
    private void showRunningProgress(String message) {
        handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, message));
    }

    /**
     * Success screen; its back button reports success to the listener with paymentDetail.
     */
    private void showSuccessView(String successInfo) {
        dismissPayingProgress();
        Activity activity = (Activity) context;
        try {
            ViewGroup contentView = (ViewGroup) AndroidUtils.inflateView(activity, "tp_yeepaycp_success");
            activity.setContentView(contentView);
            TextView successInfoView = (TextView) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_success_info");
            successInfoView.setText(Html.fromHtml(successInfo));
            Button backButton = (Button) AndroidUtils.findViewByName(activity, contentView, "tp_yeepaycp_back_button");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        listener.onSuccess(paymentDetail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean forceNetwork() {
        return true;
    }

    @Override
    public final int getPaymentType() {
        // This number is also embedded in the callback URL path built by getCallbackURL.
        return 4;
    }

    @Override
    public final boolean onBack() {
        return state == SHOW_YEEPAYMAIN;
    }

    @Override
    public final void onResult(Intent data) {
    }

    @Override
    public final void pay(PaymentContext request, PayResult result, ChannelHelper.PaymentListener listener) {
        this.context = request.getContext();
        this.billing = request.getBilling();
        this.listener = listener;
        this.paymentDetail = result;
        handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
    }

    @Override
    public final void requestBillingComplete(JSONObject json) throws JSONException {
        this.p2_Order = json.getString("orderid");
        AndroidUtils.executeTask(new Runnable() {

            @Override
            public final void run() {
                HttpURLConnection conn = null;
                try {
                    // The log line records only the base address, not the query holding the card
                    // data.
                    URL url = parseUrl((getBillingAddress() + constructBillingParams()));
                    Logger.d(AndroidUtils.getLogName(getClass()), "Create:" + getBillingAddress());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    Logger.d(AndroidUtils.getLogName(getClass()), "RESPONSE:" + responseCode);
                    if (responseCode == 200) {
                        String result = AndroidUtils.consumeStream(conn.getInputStream());
                        Logger.d(AndroidUtils.getLogName(getClass()), "RESPONSE:" + result);
                        // The result code is embedded in the page text, in one of two formats
                        String errorCodeHint = "订单的提交状态[r1_Code：";
                        int start = result.indexOf(errorCodeHint);
                        int end;
                        if (start == -1) {
                            errorCodeHint = "errorCode:";
                            start = result.indexOf(errorCodeHint);
                            if (start != -1) {
                                end = result.indexOf(";", start);
                            } else {
                                throw new Exception("非法订单");
                            }
                        } else {
                            end = result.indexOf("]", start);
                        }
                        if (end != -1) {
                            // A non-numeric substring throws NumberFormatException, and the catch
                            // shows its message on the failure screen.
                            int errorCode = Integer.parseInt(result.substring(start + errorCodeHint.length(), end));
                            switch (errorCode) {
                                // Code 1 means the gateway accepted the card. The dialog text
                                // changes, this worker thread waits 12 seconds and polling starts
                                // at attempt 0.
                                case 1:
                                    showRunningProgress("正在获取支付结果，该过程可能需要2分钟，请耐心等待");
                                    SystemClock.sleep(12 * 1000);
                                    requestBillingResult(0);
                                    break;
                                // Each other code throws with a user-facing message, which the
                                // catch below puts on the failure screen.
                                case -1:
                                    throw new Exception("签名较验失败或未知错误");
                                case 2:
                                    throw new Exception("卡密成功处理过或者提交卡号过于频繁");
                                case 95:
                                    throw new Exception("支付方式未开通");
                                case 11:
                                    throw new Exception("订单号重复");
                                case 5:
                                    throw new Exception("卡数量过多，目前最多支持10张卡");
                                case 8001:
                                    throw new Exception("卡面额组填写错误");
                                case 8002:
                                    throw new Exception("卡号密码为空或者数量不相等（使用组合支付时）");
                                case 112:
                                    throw new Exception("业务状态不可用，未开通此类卡业务");
                                case 66:
                                    throw new Exception("支付金额有误");
                                default:
                                    throw new Exception("未知错误" + result);
                            }
                        } else {
                            throw new Exception("未知错误" + result);
                        }
                    } else {
                        throw new Exception("响应码错误:" + responseCode);
                    }
                } catch (Exception e) {
                    // The message is rendered as HTML by showFailView, which also hides the
                    // progress dialog.
                    handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, e.getMessage()));
                    Logger.w(AndroidUtils.getLogName(getClass()), "Validate Billing Error" + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    @Override
    public final void requestBillingError(Exception exception) {
        Logger.w(AndroidUtils.getLogName(getClass()), "Fail to create billing." + exception);
        listener.onFail("Create Billing Error", paymentDetail);
    }
}
