/*
 * Robolectric tests drive the shared DialogManager's purchase, progress, result and message
 * dialogs on the main looper and check what each dialog sends to two recording Handlers.
 * dialogHandler receives order actions such as retry and pay, and callbackHandler receives the
 * final result. Each test builds fresh recorders and a fresh order. The manager comes from
 * getInstance, so tearDown dismisses every dialog to keep one test's dialogs out of the next.
 * Buttons are found by their visible label, and click idles the main looper so that messages
 * posted by a click arrive before the asserts run.
 */
package mm.purchasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.gall.totalpay.android.PayTestSupport;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;
import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.model.NamedEntry;
import mm.purchasesdk.util.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

	/**
	 * Filled by dialogHandler; callbackMessages is filled by callbackHandler. Tests clear them
	 * inside loops so size checks count only one round.
	 */
	private final List<Message> dialogMessages = new ArrayList<Message>();
	private final List<Message> callbackMessages = new ArrayList<Message>();
	private Handler dialogHandler;
	private Handler callbackHandler;
	private PurchaseCallback order;
	private DialogManager manager;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setContext(activity);
		dialogHandler = recorder(dialogMessages);
		callbackHandler = recorder(callbackMessages);
		// Tests compare this order only by identity (assertSame) against each message's obj.
		order = new PurchaseCallback(null);
		manager = DialogManager.getInstance();
	}

	@After
	public void tearDown() {
		manager.dismissAll();
	}

	/**
	 * Messages to these handlers are handled when the main looper runs; click idles it for that
	 * reason.
	 */
	private static Handler recorder(final List<Message> into) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles msg once handleMessage returns, clearing what, obj and data,
				// so a copy is kept instead.
				Message copy = Message.obtain(msg);
				into.add(copy);
			}
		};
	}

	/**
	 * needsPassword and needsInput choose which input fields the purchase dialog shows; session
	 * and "c1" come back as SessionId and CheckId in the pay message.
	 */
	private static NamedEntry entry(String session, boolean needsPassword, boolean needsInput) {
		return new NamedEntry("金币", "2.00元", session, "c1", 1, false, needsPassword, needsInput);
	}

	private static View content(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	private void click(Dialog dialog, String label) {
		PayTestSupport.find(content(dialog), label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resultDialogShowsSuccessOrFailureAndReportsTheResult() {
		// 102 and 104 both show the success title and 401 the failure title. Each press of the OK
		// button closes the dialog and sends exactly one what 5 message carrying the order.
		for (int code : new int[] { 102, 104, 401 }) {
			callbackMessages.clear();
			manager.showResultDialog(code, order, dialogHandler, callbackHandler, null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			String title = code == 401 ? "支 付 失 败" : "支 付 成 功";
			assertNotNull(code + " " + title, PayTestSupport.find(content(dialog), title));
			click(dialog, "确 定");
			assertFalse(dialog.isShowing());
			assertEquals(1, callbackMessages.size());
			assertEquals(5, callbackMessages.get(0).what);
			assertSame(order, callbackMessages.get(0).obj);
		}
		// The top bar's control reports the result too.
		callbackMessages.clear();
		manager.showResultDialog(401, order, dialogHandler, callbackHandler, null);
		click(ShadowDialog.getLatestDialog(), "返 回");
		assertEquals(5, callbackMessages.get(0).what);
	}

	@Test
	public void retryCodesKeepProgressAndRepostTheOrder() {
		// The progress dialog is opened first to check that retry codes leave it showing, unlike
		// the message dialog in progressAndMessageDialogs.
		manager.showProgressDialog();
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int code : new int[] { 403, 404, 115 }) {
			dialogMessages.clear();
			// For 403, 404 and 115 the retry button sends what 0, arg1 0 with the order to
			// dialogHandler and nothing to callbackHandler.
			manager.showResultDialog(code, order, dialogHandler, callbackHandler, null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			click(dialog, "重 新 购 买");
			assertFalse(dialog.isShowing());
			assertEquals(1, dialogMessages.size());
			assertEquals(0, dialogMessages.get(0).what);
			assertEquals(0, dialogMessages.get(0).arg1);
			assertSame(order, dialogMessages.get(0).obj);
			assertTrue(callbackMessages.isEmpty());
		}
	}

	@Test
	public void payButtonRefusesEmptyFieldsThenPostsTheOrder() {
		manager.showPurchaseDialog(dialogHandler, callbackHandler, order, entry("s1", true, true));
		PurchaseDialog dialog = (PurchaseDialog) ShadowDialog.getLatestDialog();
		assertNotNull(PayTestSupport.find(content(dialog), "商品名称：金币"));

		// Three spaces count as empty, and the check code is checked before the password: with the
		// code filled but no password, the toast switches to the password prompt and still nothing
		// is sent.
		dialog.checkCodeField.setText("   ");
		click(dialog, "确 认 支 付");
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		dialog.checkCodeField.setText("ab12");
		click(dialog, "确 认 支 付");
		assertEquals("请输入支付密码", ShadowToast.getTextOfLatestToast());
		assertTrue(dialogMessages.isEmpty());

		dialog.passwordField.setText("654321");
		click(dialog, "确 认 支 付");
		// Once both fields are filled, the pay message is what 2, arg1 1, with the field values
		// and the entry's session and check ids in its data bundle.
		assertEquals(1, dialogMessages.size());
		Message message = dialogMessages.get(0);
		assertEquals(2, message.what);
		assertEquals(1, message.arg1);
		assertSame(order, message.obj);
		assertEquals("ab12", message.getData().getString("CheckAnswer"));
		assertEquals("654321", message.getData().getString("Password"));
		assertEquals("s1", message.getData().getString("SessionId"));
		assertEquals("c1", message.getData().getString("CheckId"));
		assertTrue(message.getData().getBoolean("NeedPasswd"));
		// The order waits behind the progress dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		// ProgressDialog here is this package's class, since android.app.ProgressDialog is not
		// imported.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
	}

	@Test
	public void cancelEndsTheWaitingOrder() throws Exception {
		final List<Integer> codes = new ArrayList<Integer>();
		OnPurchaseListener listener = new OnPurchaseListener() {
			public void onBeforeApply() {
			}

			public void onAfterApply() {
			}

			public void onInitFinish(int code) {
				codes.add(code);
			}

			public void onBillingFinish(int code, HashMap info) {
				codes.add(code);
			}

			public void onQueryFinish(int code, HashMap info) {
			}

			public void onUnsubscribeFinish(int code) {
			}
		};
		// Runs the public purchase path: l, then cI().a with the listener alone, then with a code
		// and the listener. The listener records the codes from onInitFinish and onBillingFinish
		// in arrival order.
		Purchase.l("300001", "key");
		Purchase.cI().a(AppContext.getContext(), listener);
		Purchase.cI().a(AppContext.getContext(), "30000101", listener);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PurchaseDialog && dialog.isShowing());
		click(dialog, "返 回");
		// Pressing back on the purchase dialog ends the order with ORDER_CANCEL, reported after
		// INIT_OK.
		assertEquals(Arrays.asList(PurchaseCode.INIT_OK, PurchaseCode.ORDER_CANCEL), codes);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void progressAndMessageDialogs() {
		manager.showMessageDialog(401, "余额不足", order, dialogHandler, callbackHandler, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Clears the message dialog so the progress checks below start with nothing showing.
		manager.dismissAll();

		manager.showProgressDialog();
		Dialog progress = ShadowDialog.getLatestDialog();
		// A second call while the progress dialog is showing creates no new dialog, so the latest
		// dialog is still the first one.
		manager.showProgressDialog();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(progress.isShowing());
		manager.dismissProgressDialog();
		assertFalse(progress.isShowing());

		manager.showProgressDialog();
		progress = ShadowDialog.getLatestDialog();
		// Showing a message dialog closes the progress dialog, and its OK button still reports
		// what 5 to callbackHandler.
		manager.showMessageDialog(401, "余额不足", order, dialogHandler, callbackHandler, null);
		Dialog message = ShadowDialog.getLatestDialog();
		assertNotNull(PayTestSupport.find(content(message), "余额不足"));
		assertFalse(progress.isShowing());
		click(message, "确 定");
		assertEquals(5, callbackMessages.get(0).what);
	}

	@Test
	public void refreshShowsTheNewEntryAndDismissAllClosesEverything() {
		manager.showPurchaseDialog(dialogHandler, callbackHandler, order, entry("s1", false, false));
		PurchaseDialog dialog = (PurchaseDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.passwordField.isShown());
		// The refresh reuses the same dialog: the password field appears because the new entry
		// needs a password, and paymentInfo now holds session s2.
		manager.refreshPurchaseDialog(entry("s2", true, false));
		assertTrue(dialog.passwordField.isShown());
		assertEquals("s2", dialog.paymentInfo.getSessionId());

		manager.showProgressDialog();
		Dialog progress = ShadowDialog.getLatestDialog();
		manager.showResultDialog(403, order, dialogHandler, callbackHandler, null);
		Dialog result = ShadowDialog.getLatestDialog();
		// A single call closes the purchase, progress and result dialogs together.
		manager.dismissAll();
		assertFalse(dialog.isShowing());
		assertFalse(progress.isShowing());
		assertFalse(result.isShowing());
	}
}
