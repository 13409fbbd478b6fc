/*
 * Static helpers for an Android payment flow that read device identifiers and SIM/carrier data,
 * check and switch network state, look up resources and manifest meta-data by name, run background
 * work, send SMS and show a confirmation dialog. Dual-SIM handling uses reflection: isDualSim,
 * isSimReady and getDeviceIMSI(Context, int) each try the Gemini-named TelephonyManager methods
 * first, then index-taking getSimState/getSubscriberId. Several pieces of static state are shared:
 * carrier (written by detectCarrier and read by getCurrentCarrier, getCarrierName and
 * isPaymentAvailableForCurrentCarrier), the receivers map behind
 * registerReceiver/unregisterReceiver/clearReceivers, and one lazily created single-thread
 * executor behind executeTask, submitTask and finishTask. detectCarrier must run before any
 * carrier lookup, or those lookups report code 0. testConnection runs ConnectionTester on its own
 * thread and waits for it with a timeout.
 */
package me.gall.totalpay.android;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.alipay.android.Base64;
import com.a.a.dialog.ConfirmDialog;
import com.alvanex.Logger;
import com.alvanex.PayPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AndroidUtils {
    
    /**
     * Callable that makes one HTTP GET to a fixed page and reports through the optional listener;
     * it yields true only for status 200 with a body containing the expected marker text.
     */
    private static final class ConnectionTester implements Callable<Boolean>
    {
        private ConnectionListener listener;

        ConnectionTester(ConnectionListener listener)
        {
            this.listener = listener;            
        }
        
        /**
         * Flow: set the in-progress flag, open and connect, check the status, read the body, then
         * call connected() on success. Any exception, including the one thrown for a non-200
         * status, calls disconnected(). A 200 response whose body lacks the marker calls neither
         * callback and returns false. The finally block always clears the flag, so
         * isTestingConnection is true only while this method is running.
         */
        public final Boolean call()
        {
            HttpURLConnection conn = null;
            boolean isConnected = false;
            
            try
            {
                // Written from the tester thread; the field is volatile so isTestingConnection
                // sees the change from other threads.
                AndroidUtils.runningConnectionTest = true;
                URL url = new URL("http://www.baidu.com");
                Logger.d(AndroidUtils.getLogName(AndroidUtils.class), "TEST:"+url.toString());
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect phase is limited to 5 seconds here; no read timeout is set, so
                // the overall wait is bounded by the timeout that testConnection passes to
                // FutureTask.get.
                conn.setConnectTimeout(5 * 1000);
                conn.connect();
                int responseCode = conn.getResponseCode();
                Logger.d(AndroidUtils.getLogName(AndroidUtils.class), "ResponseCode:"+responseCode);
                if( responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    // consumeStream decodes the body as UTF-8 and closes the stream.
                    String data = AndroidUtils.consumeStream(is);
                    isConnected = data.contains("百度");
                    
                    if (isConnected && (listener != null))
                        listener.connected();
                } else
                    throw new Exception("responseCode:"+responseCode);
            }
            catch (Exception e) {
                Logger.w(AndroidUtils.getLogName(AndroidUtils.class), "Network problem:"+e);
                if (listener != null)
                    listener.disconnected();
            }
            finally {
                // conn stays null if the URL or openConnection fails, so the null check keeps the
                // finally block from throwing.
                if (conn != null)
                    conn.disconnect();
                
                AndroidUtils.runningConnectionTest = false;
            }
            
            return isConnected;
        }

    }

    /**
     * Preferences key under which getLocalGenerateUUID keeps its generated UUID.
     */
    private static final String LOCAL_UID = "LOCAL_UID";

    /**
     * Action name to receiver, with one entry per action. Registering again under the same action
     * replaces the map entry, so only the latest receiver for an action can be unregistered
     * through this class.
     */
    private static Map<String, BroadcastReceiver> receivers = new ConcurrentHashMap<String, BroadcastReceiver>();

    /**
     * Null until the first executeTask/submitTask call and again after finishTask; it is recreated
     * on demand.
     */
    private static ExecutorService executorService;

    /**
     * Set through setAppRunning and read through isAppRunning; no method here reads it for any
     * other purpose.
     */
    private static boolean running;

    /**
     * -1 means detectCarrier has not run yet. Otherwise it holds 0 to 3 as returned by
     * getCarrierByIMSI, which are also the indices into CARRIER_NAMES.
     */
    private static int carrier = -1;

    /**
     * Indexed by carrier code: 0 is the unknown label and 1 to 3 match getCarrierByIMSI's codes.
     */
    private static final String[] CARRIER_NAMES = new String[] { "未知",
            "中国移动", "中国联通", "中国电信" };
    
    /**
     * Flag for a test that is in progress, set and cleared only by ConnectionTester.call.
     */
    private static volatile boolean runningConnectionTest;
    
    /**
     * unregisterReceiver removes entries while this loop walks keySet. ConcurrentHashMap iterators
     * are weakly consistent and do not throw ConcurrentModificationException, so removing during
     * iteration is allowed.
     */
    public static void clearReceivers(Context context) {
        for (String actionName : receivers.keySet()) {
            unregisterReceiver(context, actionName);
        }

        receivers.clear();
    }

    /**
     * Same as the two-argument form, with UTF-8 decoding.
     */
    public static final String consumeStream(InputStream is) throws IOException {
        return consumeStream(is, "UTF-8");
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then decodes everything at once and closes
     * the input stream. The whole body is logged at debug level. An unknown encoding name throws
     * UnsupportedEncodingException, which is an IOException.
     */
    public final static String consumeStream(InputStream is, String encoding) throws IOException
    {
        int len;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bas = new ByteArrayOutputStream(1024);
        while ((len = is.read(buffer)) != -1) {
            bas.write(buffer, 0, len);
        }
        bas.flush();
        bas.close();
        // Decoding after all bytes are collected keeps a multi-byte character that spans two
        // chunks intact. Decoding each chunk separately could cut it in two.
        String s = new String(bas.toByteArray(), encoding);
        Logger.d(getLogName(AndroidUtils.class), "Data:" + s);
        is.close();

        return s;
    }

    /**
     * Any failure gives false, including an app with no meta-data at all, where the null metaData
     * throws and is caught.
     */
    public static boolean containsManifestMetaKey(Context context, String key) {
        boolean contains;
        try {
            contains = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .containsKey(key);
        } catch (Exception e) {
            Logger.d(
                    getLogName(AndroidUtils.class),
                    e.getMessage() + " unknown meta key or not exist:" + key);
            contains = false;
        }

        return contains;
    }

    /**
     * price is in hundredths. 1250 becomes 12.5f and is formatted with the default locale's
     * currency format. substring(1) removes the first character, which is the symbol only in
     * locales that place a one-character symbol in front, for example a one-character symbol
     * followed by "12.50" gives "12.50".
     */
    public static String convertPriceIntoString(int price) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        String s = numberFormat.format(price / 100f);
        return s.substring(1);
    }

    /**
     * Closes in but not os, so the caller still owns the output stream. os is flushed before in is
     * closed.
     */
    public static void copy(InputStream in, OutputStream os) throws IOException {
        int len;
        byte[] buffer = new byte[1024];
        while ((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        os.flush();
        in.close();
    }

    /**
     * Call this during initialization, before getCurrentCarrier and the methods that use it. An
     * unreadable IMSI comes back as "" and is stored as carrier 0.
     */
    public static void detectCarrier(Context context) {
        String deviceIMSI = getDeviceIMSI(context);
        carrier = getCarrierByIMSI(deviceIMSI);
    }

    /**
     * Tasks run one at a time on a single worker thread, in the order they were submitted. An
     * executor that finishTask has shut down is replaced rather than rejecting the task.
     */
    public static void executeTask(Runnable runnable) {
        if (executorService == null)
            executorService = Executors.newSingleThreadExecutor();

        if (executorService.isShutdown() || executorService.isTerminated()) {
            Logger.e(getLogName(AndroidUtils.class), "ExecutorService is stopped.");
            executorService = Executors.newSingleThreadExecutor();
        }

        executorService.execute(runnable);
    }

    public static String extractString(String htmlString, String symbol1, String symbol2) {
        int i = htmlString.indexOf(symbol1);
        if (i != -1) {
            // Returns text from the start of symbol1, which is included, up to symbol2, which is
            // not: extractString("a<b>c", "<", ">") gives "<b". symbol2 is searched from one
            // character past symbol1's start, and the result is null when either is missing.
            int end = htmlString.indexOf(symbol2, i + 1);
            if (end != -1)
                return htmlString.substring(i, end);
        }
        return null;
    }

    /**
     * A missing id surfaces as the NullPointerException thrown by getViewIdentifier, not as a null
     * view.
     */
    public static final View findViewByName(Context context, View view, String name) {
        return view.findViewById(getViewIdentifier(context, name));
    }

    /**
     * shutdown lets queued tasks finish but accepts no new ones. Nulling the field makes the next
     * executeTask/submitTask create a fresh executor.
     */
    public static void finishTask() {
        if (executorService != null)
            executorService.shutdown();
        executorService = null;
    }

    /**
     * Hashes only the first signing certificate with SHA-1 and passes the 20-byte digest to
     * Base64.p, returning its result. A package with no signatures would fail at index 0.
     */
    public static String gainSignature(Context context) throws NameNotFoundException, NoSuchAlgorithmException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();

        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] publicKey = md.digest(cert);
        return Base64.p(publicKey);
    }

    /**
     * Prefix match on the IMSI. "46007…" gives 1, "46006…" gives 2, "46005…" gives 3, and anything
     * else, including "", gives 0. A null argument throws NullPointerException.
     */
    public static int getCarrierByIMSI(String deviceIMSI) {
        int carrier;

        if (deviceIMSI.startsWith("46000") || deviceIMSI.startsWith("46002")
                || deviceIMSI.startsWith("46007")) {
            carrier = 1;
        } else if (deviceIMSI.startsWith("46001") || deviceIMSI.startsWith("46006")) {
            carrier = 2;
        } else if (deviceIMSI.startsWith("46003") || deviceIMSI.startsWith("46005")) {
            carrier = 3;
        } else
            carrier = 0;

        return carrier;
    }

    /**
     * Before detectCarrier has run, getCurrentCarrier returns 0, so this yields the unknown label.
     */
    public static String getCarrierName() {
        return CARRIER_NAMES[getCurrentCarrier()];
    }

    /**
     * Returns 0 while carrier is still -1 but does not store it, so a later detectCarrier still
     * takes effect.
     */
    public static int getCurrentCarrier() {
        if (carrier == -1) {
            Logger.e(getLogName(AndroidUtils.class),
                    "Call detectCarrier() at first in your initilization.");
            return 0;
        } else {
            Logger.e(getLogName(AndroidUtils.class), "carrier is :" + carrier);
            return carrier;
        }
    }

    /**
     * Returns the mobile network's extra info. The result is null when the permission is missing
     * or the lookup throws, for example when there is no mobile network info and getExtraInfo is
     * called on null.
     */
    public static String getDataConnectionNetworkInfo(Context context) {
        String extraInfo = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(getLogName(AndroidUtils.class), "ACCESS_NETWORK_STATE permission denied.");
        } else
            try {
                extraInfo = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getExtraInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

        return extraInfo;
    }

    /**
     * Builds "<package> <versionName>", for example "com.example.app 1.2". A failed lookup leaves
     * the version part empty. A null versionName becomes "null" through String.valueOf.
     */
    public static String getDefaultProductName(Context context) {
        String versionName = "";
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return context.getPackageName() + " " + versionName;
    }

    /**
     * Returns "" instead of null when READ_PHONE_STATE is missing or the SIM serial cannot be
     * read.
     */
    public static String getDeviceICCID(Context context) {
        String iccid = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                iccid = getTelephonyManager(context).getSimSerialNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(getLogName(AndroidUtils.class), "iccid=" + iccid);
        }

        return iccid == null ? "" : iccid;
    }

    /**
     * The serial-number property is read only when Secure.getString throws, not when it returns
     * null. A null result, or the one shared id checked below, gives null, which getDeviceUniqueID
     * treats as unusable.
     */
    private static String getDeviceIDHash(Context context) {
        String str = null;
        try {
            str = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        } catch (Exception e) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getMethod("get", new Class[] { String.class });
                str = (String) method.invoke(clazz, new Object[] { "ro.serialno" });
            } catch (Exception ignored) {
            }
        }
        Logger.d(getLogName(AndroidUtils.class), "androidId=" + str);
        // "9774d56d682e549c" is a known shared id that does not identify a device.
        if (str == null || str.equals("9774d56d682e549c"))
            return null;
        else
            return str;
    }

    /**
     * Returns "" when the permission is missing or the device id is null or throws.
     */
    public static String getDeviceIMEI(Context context) {
        String imei = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                imei = getTelephonyManager(context).getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(getLogName(AndroidUtils.class), "imei=" + imei);
        }

        return imei != null ? imei : "";
    }

    /**
     * Never returns null. On a dual-SIM device the IMSI comes from the SIM chosen by getReadySim.
     * The IllegalStateException it throws when no SIM is ready is caught here and yields "". On
     * other devices the IMSI is read only when the SIM state is READY or UNKNOWN.
     */
    public final static String getDeviceIMSI(Context context) {
        String imsi = null;

        if (isDualSim()) {
            try {
                int readySim = getReadySim(context);
                imsi = getDeviceIMSI(context, readySim);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                        || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
                    Logger.d(getLogName(AndroidUtils.class), "Sim state ready.");
                    imsi = telephonyManager.getSubscriberId();
                } else
                    throw new Exception("Sim card is not ready yet.");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(getLogName(AndroidUtils.class), "Couldn't get the operator.");
            }
        }

        imsi = imsi != null ? imsi : "";
        Logger.d(getLogName(AndroidUtils.class), "imsi=" + imsi);

        return imsi;
    }

    /**
     * Reads the subscriber id of SIM simIndex through the Gemini-named methods and falls back to
     * the index-taking standard names. The state string is compared with "5", the same comparison
     * isSimReady makes against SIM_STATE_READY. Returns null when that SIM is not ready or neither
     * method pair can be used.
     */
    public static String getDeviceIMSI(Context context, int simIndex) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        String simState;
        try {
            Method getSimStateGemini = TelephonyManager.class.getMethod("getSimStateGemini",
                    new Class[] { Integer.TYPE });
            Method getSubscriberIdGemini = TelephonyManager.class.getMethod("getSubscriberIdGemini",
                    new Class[] { Integer.TYPE });
            Object[] obParameter = new Object[1];
            obParameter[0] = new Integer(simIndex);
            Object obState = getSimStateGemini.invoke(telephonyManager, obParameter);
            // The subscriber id is fetched before the state is checked, so an exception here also
            // sends control to the fallback, even when the SIM is not ready.
            Object obID = getSubscriberIdGemini.invoke(telephonyManager, obParameter);
            simState = obState.toString();
            if (simState.equals("5")) {
                Logger.d(getLogName(AndroidUtils.class), "IMSI of sim " + simIndex + " is " + imsi);
                imsi = obID.toString();
            } else
                Logger.d(getLogName(AndroidUtils.class), "Sim " + simIndex + " is not ready.");

        } catch (Exception e) {
            // Reached when a Gemini method is missing or any call in the block above fails,
            // including the state check.
            Method getSimState;
            try {
                getSimState = TelephonyManager.class.getMethod("getSimState",
                        new Class[] { Integer.TYPE });
                Method getSubscriberId = TelephonyManager.class.getMethod("getSubscriberId",
                        new Class[] { Integer.TYPE });
                Object[] obParameter = new Object[1];
                obParameter[0] = new Integer(simIndex);
                Object obState = getSimState.invoke(telephonyManager, obParameter);
                Object obID = getSubscriberId.invoke(telephonyManager, obParameter);
                simState = obState.toString();
                if (simState.equals("5")) {
                    Logger.d(getLogName(AndroidUtils.class), "IMSI of sim " + simIndex + " is "
                            + imsi);
                    imsi = obID.toString();
                } else {
                    Logger.d(getLogName(AndroidUtils.class), "Sim " + simIndex + " is not ready.");
                    imsi = null;
                }

            } catch (Exception e1) {
                Logger.d(getLogName(AndroidUtils.class), "It may not be a dual sim device." + e);
                imsi = null;
            }
        }

        return imsi;
    }

    /**
     * Returns "" when the permission is missing or the line number is null or cannot be read.
     */
    public static String getDevicePhonenumber(Context context) {
        String phoneNumber = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                phoneNumber = getTelephonyManager(context).getLine1Number();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(getLogName(AndroidUtils.class), "phoneNumber=" + phoneNumber);
        }

        return phoneNumber != null ? phoneNumber : "";
    }

    /**
     * Tries sources in order and moves on while the current value fails that step's check: phone
     * number (blank), then ICCID (under 20 characters after trim), IMEI (under 10), MAC address
     * (blank), android id (under 10), and finally the stored local UUID. Every earlier getter
     * returns "" rather than null, except getDeviceIDHash.
     */
    public static String getDeviceUniqueID(Context context) {
        String uniqueID = getDevicePhonenumber(context);
        if (uniqueID == null || uniqueID.trim().equals("")) {
            Logger.d(getLogName(AndroidUtils.class), "phoneNumber is empty. Try iccid.");
            uniqueID = getDeviceICCID(context);
        }
        if (uniqueID == null || uniqueID.trim().length() < 20) {
            Logger.d(getLogName(AndroidUtils.class), "iccid is empty or invalid .Try imei.");
            uniqueID = getDeviceIMEI(context);
        }
        if (uniqueID == null || uniqueID.trim().length() < 10) {
            Logger.d(getLogName(AndroidUtils.class), "imei is empty.Try mac.");
            uniqueID = getMacAddress(context);
        }
        if (uniqueID == null || uniqueID.trim().equals("")) {
            Logger.d(getLogName(AndroidUtils.class), "mac is empty.Try android_id.");
            uniqueID = getDeviceIDHash(context);
        }
        if (uniqueID == null || uniqueID.trim().length() < 10) {
            Logger.d(getLogName(AndroidUtils.class), "idhash is empty.Try local uuid.");
            uniqueID = getLocalGenerateUUID(context);
        }

        Logger.d(getLogName(AndroidUtils.class), "uniqueID is " + uniqueID);
        return uniqueID.trim();
    }

    public static final int getDrawableIdentifier(Context context, String name)
            throws FileNotFoundException {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Resources.getIdentifier returns 0 for an unknown name. That case becomes a
     * FileNotFoundException naming the folder, for example "icon is not found in res/drawable/.".
     */
    public static final int getIdentifier(Context context, String name, String valueType)
            throws FileNotFoundException {
        int id = context.getResources().getIdentifier(name, valueType,
                context.getPackageName());
        if (id == 0)
            throw new FileNotFoundException(name + " is not found in res/" + valueType + "/.");

        return id;
    }

    public static final int getLayoutIdentifier(Context context, String name)
            throws FileNotFoundException {
        return getIdentifier(context, name, "layout");
    }

    /**
     * The first call stores a random UUID and commits it. Every later call returns that same
     * stored value, so the id stays stable until the app's preferences are cleared.
     */
    public static String getLocalGenerateUUID(Context context) {
        if (!PayPreferences.getSetting(context).contains(LOCAL_UID)) {
            PayPreferences.getSetting(context).edit()
                    .putString(LOCAL_UID, UUID.randomUUID().toString()).commit();
        }

        return PayPreferences.getInstance(context).getSetting(context).getString(LOCAL_UID, "");
    }

    /**
     * Returns the first non-loopback address in enumeration order, which may be IPv6. Returns null
     * when only loopback addresses exist or listing interfaces fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                for (Enumeration<InetAddress> enumIpAddr = en.nextElement()
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress address = enumIpAddr.nextElement();
                    Logger.d(getLogName(AndroidUtils.class), "IP:" + address.getHostAddress());
                    if (!address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (SocketException ex) {
            Logger.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }

    /**
     * Log tag from the simple class name, for example "AndroidUtils".
     */
    public final static String getLogName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public final static String getLogName(String tag) {
        return tag;
    }

    /**
     * Hashes encryString.getBytes(), which uses the platform default charset, and returns 32
     * upper-case hex characters. Any failure, including a null argument, returns null.
     */
    public static String getMD5Msg(String encryString) {
        try {
            byte[] btInput = encryString.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // byte0 is sign-extended when promoted to int, and & 0xf after the unsigned shift
                // keeps only the high nibble. For example, byte -1 becomes 0xFFFFFFFF, shifts to
                // 0x0FFFFFFF and masks to 15, giving 'F'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns the Wi-Fi MAC address, or "" when ACCESS_WIFI_STATE is missing or the lookup fails.
     */
    public static String getMacAddress(Context context) {
        String macAddress = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                WifiInfo info = getWifiManager(context).getConnectionInfo();
                macAddress = info.getMacAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(getLogName(AndroidUtils.class), "mac=" + macAddress);
        }

        return macAddress != null ? macAddress : "";
    }

    public static boolean getManifestMetaBooleanValue(Context context, String key, boolean defaultValue) {
        try {
            // Bundle.getBoolean returns false for a missing key. The passed default survives
            // only when the app has no meta-data bundle (the null metaData throws and is caught)
            // or the lookup fails.
            defaultValue = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getBoolean(key);
        } catch (Exception e) {
            Logger.d(
                    getLogName(AndroidUtils.class),
                    e.getMessage() + " unknown meta key or not exist:" + key);
        }

        return defaultValue;
    }

    /**
     * As in the boolean variant, Bundle.getInt returns 0 for a missing key, so defaultValue is
     * kept only when there is no meta-data bundle or the lookup throws.
     */
    public static int getManifestMetaIntValue(Context context, String key, int defaultValue) {
        try {
            defaultValue = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt(key);
        } catch (Exception e) {
            Logger.d(
                    getLogName(AndroidUtils.class),
                    e.getMessage() + " unknown meta key or not exist:" + key);
        }

        return defaultValue;
    }

    /**
     * Returns null when the key is absent, the app has no meta-data bundle, or the lookup fails.
     */
    public static String getManifestMetaValue(Context context, String key) {
        String result = null;

        try {
            result = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString(key);
        } catch (Exception e) {
            Logger.d(
                    getLogName(AndroidUtils.class),
                    e.getMessage() + " unknown meta key or not exist:" + key);
        }

        return result;
    }

    /**
     * For example "android-19" on API level 19.
     */
    public static String getOSVersion() {
        return "android-" + Build.VERSION.SDK_INT;
    }

    /**
     * With both SIMs ready, index 0 is kept unless SIM 0 is not carrier code 1 and SIM 1 is. For
     * example, codes 2 and 1 give index 1, while codes 1 and 1 give index 0. With exactly one SIM
     * ready, that SIM's index is returned. With none ready, IllegalStateException is thrown.
     */
    public static int getReadySim(Context context) {
        int simIndex = 0;
        final boolean isSim0Ready = isSimReady(context, 0);
        final boolean isSim1Ready = isSimReady(context, 1);
        if (isSim0Ready && isSim1Ready) {
            int carrierBySim0 = getCarrierByIMSI(getDeviceIMSI(context, 0));
            int carrierBySim1 = getCarrierByIMSI(getDeviceIMSI(context, 1));
            if (carrierBySim0 != 1 && carrierBySim1 == 1) {
                simIndex = 1;
            }
        } else if (isSim0Ready) {
            simIndex = 0;
        } else if (isSim1Ready) {
            simIndex = 1;
        } else
            throw new IllegalStateException("None sim is ready.");

        return simIndex;
    }

    /**
     * Unlike getDeviceIMSI, this skips the SIM-state and dual-SIM checks and can return null.
     */
    public final static String getStandardDeviceIMSI(Context context) {
        String imsi = null;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imsi = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(getLogName(AndroidUtils.class), "Couldn't get the operator.");
        }
        Logger.d(getLogName(AndroidUtils.class), "imsi=" + imsi);

        return imsi;
    }

    public static final int getStringIdentifier(Context context, String name)
            throws FileNotFoundException {
        return getIdentifier(context, name, "string");
    }

    /**
     * Turns the checked FileNotFoundException into an unchecked NullPointerException, so callers
     * need no throws clause but still fail when the style is missing.
     */
    public static final int getStyleIdentifier(Context context, String name) {
        int result;
        try {
            result = getIdentifier(context, name, "style");
        } catch (FileNotFoundException e) {
            throw new NullPointerException(name + " is not found.");
        }

        return result;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Same conversion as getStyleIdentifier, for ids in res/id.
     */
    public static final int getViewIdentifier(Context context, String name) {
        int result;
        try {
            result = getIdentifier(context, name, "id");
        } catch (FileNotFoundException e) {
            throw new NullPointerException(name + " is not found.");
        }

        return result;
    }

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Inflating with a null root means the root element's layout_ attributes are not applied until
     * the view is added to a parent.
     */
    public static final View inflateView(Context context, String viewName)
            throws FileNotFoundException {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(getLayoutIdentifier(context, viewName), null);
    }

    public static boolean isAppRunning() {
        return running;
    }

    /**
     * NameNotFoundException is the only not-installed signal; other exceptions propagate.
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            if (pm.getApplicationInfo(packageName, 0) != null)
                installed = true;
        } catch (NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Both checks return true when their permission is missing, so this also reports true when
     * connectivity cannot be checked.
     */
    public final static boolean isConnectedOrConnecting(Context context) {
        return isWifiConnect(context) || isMobileConnect(context);
    }

    /**
     * Detects dual-SIM support only by whether an int-parameter SIM-state method exists, trying
     * the Gemini name first and then the standard name. No method is invoked.
     */
    public static boolean isDualSim() {
        try {
            TelephonyManager.class.getMethod("getSimStateGemini",
                    new Class[] { Integer.TYPE });
            Logger.d(getLogName(AndroidUtils.class), "It is a mediatek device.");
            return true;
        } catch (Exception e1) {
            try {
                TelephonyManager.class.getMethod("getSimState", new Class[] { Integer.TYPE });
                Logger.d(getLogName(AndroidUtils.class), "It is a mstar device.");
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns true when ACCESS_NETWORK_STATE is missing. Otherwise all three must hold: connected
     * or connecting, available, and telephony data state DATA_CONNECTED. A null NetworkInfo throws
     * inside the try and gives false.
     */
    public static boolean isMobileConnect(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(getLogName(AndroidUtils.class), "ACCESS_NETWORK_STATE permission denied.");
            return true;
        } else {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo.isConnectedOrConnecting() && networkInfo.isAvailable()
                        && getTelephonyManager(context).getDataState() == TelephonyManager.DATA_CONNECTED) {
                    Logger.d(getLogName(AndroidUtils.class), "mobile is connected. " + "Type:"
                            + networkInfo.getTypeName() + " APN:" + networkInfo.getExtraInfo());
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Before detectCarrier runs, the current carrier reads as 0, so this matches only a PayResult
     * whose carrier is 0.
     */
    public static boolean isPaymentAvailableForCurrentCarrier(PayResult payResult) {
        return getCurrentCarrier() == payResult.getCarrier();
    }

    /**
     * Uses the same two reflective method names as isDualSim. It returns false when neither
     * exists, when the call fails, or when the state is not SIM_STATE_READY.
     */
    public static boolean isSimReady(Context context, int index) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simState = null;
        boolean result = false;

        try {
            Method getSimStateGemini = TelephonyManager.class.getMethod("getSimStateGemini",
                    new Class[] { Integer.TYPE });
            Object[] parameters = new Object[1];
            parameters[0] = new Integer(index);
            simState = getSimStateGemini.invoke(telephonyManager, parameters).toString();
            result = simState.equals(TelephonyManager.SIM_STATE_READY + "");
        } catch (Exception e) {
            try {
                Method getSimState = TelephonyManager.class.getMethod("getSimState",
                        new Class[] { Integer.TYPE });
                Object[] parameters = new Object[1];
                parameters[0] = new Integer(index);

                simState = getSimState.invoke(telephonyManager, parameters).toString();
                result = simState.equals(TelephonyManager.SIM_STATE_READY + "");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }
    
    public static boolean isTestingConnection()
    {
        return runningConnectionTest;
    }

    /**
     * The permission check is on ACCESS_WIFI_STATE, and a missing permission returns true. The
     * state itself is read from ConnectivityManager for TYPE_WIFI, and a null NetworkInfo gives
     * false.
     */
    public static boolean isWifiConnect(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(getLogName(AndroidUtils.class), "ACCESS_WIFI_STATE permission denied.");
            return true;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (networkInfo.isConnectedOrConnecting());
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * The map entry is stored before the context registration, so a receiver whose registration
     * throws still stays in the map.
     */
    public static void registerReceiver(Context context, String actionName, BroadcastReceiver receiver) {
        receivers.put(actionName, receiver);

        IntentFilter intentFilter = new IntentFilter(actionName);
        context.registerReceiver(receiver, intentFilter);
        Logger.d(getLogName(AndroidUtils.class), "Register receiver:" + actionName);
    }

    /**
     * Splits content into SMS-sized parts and sends each one with the same sent and delivery
     * intents. isDualSim and getReadySim are checked again for each part. When no SIM is ready,
     * getReadySim's IllegalStateException propagates to the caller. The log line prints the full
     * content once per part.
     */
    @SuppressWarnings("unchecked")
    public static void sendTextMessage(Context context, String destinationAddress, String content,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        SmsManager smsManager = SmsManager.getDefault();
        List<String> smsText = smsManager.divideMessage(content);
        for (String text : smsText) {
            // Only SIM 1 takes the reflective route. A ready SIM 0, or a single-SIM device, goes
            // through the default SmsManager.
            if (isDualSim() && getReadySim(context) == 1) {
                try {
                    Class<?> clazz = Class.forName("android.telephony.gemini.GeminiSmsManager");
                    Method sendTextMessageGemini = clazz.getMethod("sendTextMessageGemini",
                            new Class[] { String.class, String.class, String.class, int.class,
                                    PendingIntent.class, PendingIntent.class });
                    Object[] parameters = new Object[6];
                    parameters[0] = destinationAddress;
                    parameters[1] = "";
                    parameters[2] = text;
                    parameters[3] = getReadySim(context);
                    parameters[4] = sentIntent;
                    parameters[5] = deliveryIntent;
                    // Invoked with a null target, so sendTextMessageGemini is called as a static
                    // method. If this reflective call fails, the part is only logged and is not
                    // resent through the default manager.
                    sendTextMessageGemini.invoke(null, parameters);
                } catch (Exception e) {
                    Logger.e(getLogName(AndroidUtils.class), "It may be a mstar device." + e);
                }
            } else {
                smsManager.sendTextMessage(destinationAddress, "", text, sentIntent, deliveryIntent);
            }

            Logger.d(getLogName(AndroidUtils.class), "Send " + content + " to "
                    + destinationAddress);
        }
    }

    public static void setAppRunning(boolean running) {
        AndroidUtils.running = running;
    }

    /**
     * From API 9, reflects into ConnectivityManager's mService field and calls its
     * setMobileDataEnabled. Below 9, fetches the internal telephony service and calls
     * enableDataConnectivity or disableDataConnectivity on it. Reflection failures propagate as
     * the declared checked exceptions, and the trailing sleep runs only after a successful call.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        Logger.d(getLogName(AndroidUtils.class), "SDK_INT is " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= 9) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Class conMgrClass = Class.forName(connectivityManager
                    .getClass().getName());
            Field iConnectivityManagerField = conMgrClass
                    .getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField
                    .get(connectivityManager);
            Class iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled",
                            Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } else {
            TelephonyManager telephonyService = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // These two branches only log. The reflective call below runs anyway, even when the
            // data state already matches the request.
            if (telephonyService.getDataState() == TelephonyManager.DATA_CONNECTED && enabled)
                Logger.d(getLogName(AndroidUtils.class),
                        "Already enable. No need to turn on data connection.");
            else if (telephonyService.getDataState() != TelephonyManager.DATA_CONNECTED && !enabled)
                Logger.d(getLogName(AndroidUtils.class),
                        "Already disable. No need to turn off data connection.");

            Method getITelephonyMethod = Class.forName(telephonyService.getClass().getName())
                    .getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            Object iTelephonyService = getITelephonyMethod.invoke(telephonyService);
            Class iTelephonyServiceClass = Class.forName(iTelephonyService.getClass().getName());
            Method dataConnectionMethod = null;
            if (!enabled) {
                dataConnectionMethod = iTelephonyServiceClass
                        .getDeclaredMethod("disableDataConnectivity");
                Logger.d(getLogName(AndroidUtils.class), "Ready to disable data connection state.");
            } else {
                dataConnectionMethod = iTelephonyServiceClass
                        .getDeclaredMethod("enableDataConnectivity");
                Logger.d(getLogName(AndroidUtils.class), "Ready to enable data connection state.");
            }
            dataConnectionMethod.setAccessible(true);
            dataConnectionMethod.invoke(iTelephonyService);
            Logger.d(getLogName(AndroidUtils.class), "Success change data connection state.");
        }

        // Blocks the calling thread for 2 seconds after the change, so this method should not run
        // on the UI thread.
        SystemClock.sleep(2 * 1000);
    }

    /**
     * Also sleeps 2 seconds on the caller's thread after asking WifiManager to change state.
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(enabled);
        SystemClock.sleep(2 * 1000);
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. The dialog is built and
     * shown on the UI thread. A button is added only for a non-null listener, and the dialog is
     * made non-cancelable.
     */
    public static void showAlert(final Context context, final String title, final String msg,
            final OnClickListener positiveButtonListener, final OnClickListener negativeButtonListener) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                ConfirmDialog ad = ConfirmDialog.getInstance(context);
                if (title != null)
                    ad.setTitle(title);
                if (msg != null)
                    ad.setMessage(msg);
                if (positiveButtonListener != null)
                    ad.setPositiveButton("确定", positiveButtonListener);
                if (negativeButtonListener != null)
                    ad.setNegativeButton("取消", negativeButtonListener);
                ad.setCancelable(false);
                ad.show();
            }
        });

    }

    /**
     * Same executor handling as executeTask, but returns the Future so the caller can wait for or
     * cancel the task.
     */
    public static Future<?> submitTask(Runnable runnable) {
        if (executorService == null)
            executorService = Executors.newSingleThreadExecutor();

        if (executorService.isShutdown() || executorService.isTerminated()) {
            Logger.e(getLogName(AndroidUtils.class), "ExecutorService is stopped.");
            executorService = Executors.newSingleThreadExecutor();
        }

        return executorService.submit(runnable);
    }
    
    /**
     * Uses a 5-second overall timeout and no listener.
     */
    public static boolean testConnection(Context context)
    {
        return testConnection(context, 5, null);
    }

    /**
     * synchronized, so only one caller waits on a test at a time. When neither Wi-Fi nor mobile
     * reports connected, no request is made and disconnected() is called. If get times out or is
     * interrupted, cancel() is called, but the tester thread keeps running and may still call
     * connected() or disconnected() afterwards.
     */
    public synchronized static boolean testConnection(Context context, int timeout, ConnectionListener listener)
    {
        if (AndroidUtils.isConnectedOrConnecting(context))
        {
            FutureTask<Boolean> task = new FutureTask<Boolean>(new ConnectionTester(listener));
            new Thread(task).start();
            try
            {
                return task.get(timeout, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (listener != null)
                    listener.cancel();
            }
        }
        else if (listener != null)
            listener.disconnected();
        
        return false;
    }

    /**
     * The entry is removed before unregistering, so a failed unregister, for example for a
     * receiver that was registered with a different context, still drops it from the map. That
     * exception is ignored.
     */
    public static void unregisterReceiver(Context context, String actionName) {
        BroadcastReceiver receiver = receivers.remove(actionName);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }

            Logger.d(getLogName(AndroidUtils.class), "Unregister receiver:" + actionName);
        }
    }

}
