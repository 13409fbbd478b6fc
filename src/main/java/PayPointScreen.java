import android.app.Activity;

import com.a.a.payment.MmPurchasePayment;

import me.gall.totalpay.android.AndroidUtils;
import me.gall.totalpay.android.ChannelHelper;
import me.gall.totalpay.android.PayResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.meteoroid.core.AppManager;

/**
 * The pay points: a table of point ids, whether each is bought (saveBytes, read by scripts as
 * point[n] and kept in the saved game) and how often each was offered since the last map update
 * (remainingCounts, zeroed by GameWorld.update). One point at a time is offered on screen.
 */
public final class PayPointScreen {
    /** Point ids the scripts and battles charge: chargePoint n and BattleScene's point 20. */
    static final short[] POINT_IDS = {10, 11, 20, 60, 80};
    public static byte[] saveBytes = new byte[POINT_IDS.length];
    public static byte[] remainingCounts = new byte[POINT_IDS.length];
    /** Index of the point on screen, -1 when none; the game waits while it is shown. */
    static int offered = -1;
    /** Set from the request to charge until the payment's outcome comes. */
    static boolean charging;

    /** Table index of a point id, -1 when the id has no point. */
    public int indexOfItem(int id) {
        for (int i = 0; i < POINT_IDS.length; i++) {
            if (POINT_IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** A point can be offered while it is not bought and not yet offered since the last update. */
    public boolean hasRemaining(int index) {
        return index >= 0 && saveBytes[index] == 0 && remainingCounts[index] == 0;
    }

    static void offer(int id) {
        offered = GameCanvas.settings.indexOfItem(id);
        if (offered >= 0) {
            remainingCounts[offered]++;
        }
    }

    /**
     * The hook for the payment code: asks it to charge point id; the outcome comes to charged.
     * A point is charged through the carrier channel (MmPurchasePayment) on the UI thread, with
     * the carrier's app id and key (manifest meta-data MM_APPID, MM_APPKEY), the point's pay code
     * (MM_PAYCODE_id) and price in fen (TP_PRICE_id).
     */
    static void charge(final int id) {
        final Activity activity = AppManager.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("APPID", AndroidUtils.getManifestMetaValue(activity, "MM_APPID"));
                    params.put("APPKEY", AndroidUtils.getManifestMetaValue(activity, "MM_APPKEY"));
                    params.put("PAYCODE", AndroidUtils.getManifestMetaValue(activity, "MM_PAYCODE_" + id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PayResult detail = new PayResult(params,
                        AndroidUtils.getManifestMetaIntValue(activity, "TP_PRICE_" + id, 0));
                ChannelHelper.pay(activity, new MmPurchasePayment(), detail, "\u4ed8\u8d39\u70b9" + id,
                        new ChannelHelper.TotalPayListener() {
                            public void onComplete() {
                                charged(id, true);
                            }

                            public void onFail(String reason, PayResult result) {
                                charged(id, false);
                            }

                            public void onCancel() {
                                charged(id, false);
                            }
                        });
            }
        });
    }

    /** What the bought points give beyond point[n]: point 20 lifts the level cap. */
    static void applyBought() {
        if (saveBytes[GameCanvas.settings.indexOfItem(20)] != 0) {
            BattleScene.battleFlag = BattleScene.MAX_LEVEL;
        }
    }

    /** The payment's outcome for point id: a paid point is bought. */
    static void charged(int id, boolean paid) {
        synchronized (GameCanvas.instance) {
            int index = GameCanvas.settings.indexOfItem(id);
            charging = false;
            offered = -1;
            if (paid) {
                saveBytes[index] = 1;
                applyBought();
                GameCanvas.showNotice("\u8d2d\u4e70\u6210\u529f", 1);
            } else {
                GameCanvas.showNotice("\u8d2d\u4e70\u672a\u5b8c\u6210", 1);
            }
        }
    }

    static void keyPressed(int key) {
        if (charging) {
            return;
        }
        if (key == -5 || key == 53 || key == -6) {
            charging = true;
            charge(POINT_IDS[offered]);
        } else if (key == -7) {
            offered = -1;
        }
    }

    static void draw(int x, int y) {
        GameCanvas.drawFrame(x + 20, y + 110, 200, 90, 21000);
        GameCanvas.drawText("\u4ed8\u8d39\u70b9 " + POINT_IDS[offered], x + 120, y + 125, 17, 21000);
        GameCanvas.drawText(charging ? "\u8bf7\u7a0d\u5019..." : "\u662f\u5426\u8d2d\u4e70\uff1f", x + 120, y + 150, 17, 21000);
        GameCanvas.drawSoftKeys(x, y, !charging, !charging, 21000);
    }
}
