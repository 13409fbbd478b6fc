/*
 * Builds a dialog with no title bar that reports a payment result. The constructor picks the
 * title, icon, colors, reason text and button label from the result code and whether a return
 * object exists, and loads the background bitmaps; show() then builds the whole view tree. Codes
 * 102 and 104 count as success and add a notice panel, any other code is a failure, and 403, 404
 * and 115 get a retry label that ResultRetryClickListener checks against the button's text.
 * Dismissing this dialog also dismisses the purchase dialog through DialogManager.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.util.AppContext;
import mm.purchasesdk.util.Logger;

/**
 * A dialog displaying payment result information.
 */
public class ResultDialog extends BaseDialog {

	private final String TAG = "ResultDialog";
	private Bitmap iconBitmap;
	private ImageView iconView;
	private TextView messageView;
	/**
	 * Package-private so the click listeners can pass it on to the order callback.
	 */
	int resultCode;
	private ScrollView scrollView;
	private int titleColor;

	/**
	 * Set only in the constructor; buttonText becomes the action button's label, which the retry
	 * listener compares with the retry label.
	 */
	String title = "", reason = "", buttonText = "";
	private Drawable infoBackground, background;
	private Boolean showSupportInfo = true;

	/**
	 * These handlers, the callback, the return object and the button are package-private because
	 * both click listeners read them.
	 */
	Handler dialogHandler;
	Handler callbackHandler;
	PurchaseCallback order;
	HashMap returnObject;
	Button actionButton;

	/**
	 * The action button always gets retryListener, which decides by the button's text whether to
	 * retry or confirm; confirmListener goes to the top bar.
	 */
	private View.OnClickListener retryListener = new ResultRetryClickListener(this);
	private View.OnClickListener confirmListener = new ResultConfirmClickListener(
			this);

	public ResultDialog(Context context, PurchaseCallback order,
			Handler dialogHandler, Handler callbackHandler, int resultCode,
			HashMap returnObject) {
		super(context, android.R.style.Theme);
		// The cast needs an Activity context; the owner set here is compared with AppContext's
		// context just below.
		setOwnerActivity((Activity) context);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// AppContext is repointed at this dialog's activity only when it holds null or another
		// context, so every view built later uses this activity.
		if (AppContext.getContext() != null
				&& AppContext.getContext() == getOwnerActivity()) {
			// don't have to update context object
		} else {
			AppContext.setContext(context);
		}
		this.resultCode = resultCode;
		this.dialogHandler = dialogHandler;
		this.callbackHandler = callbackHandler;
		this.order = order;
		this.returnObject = returnObject;
		actionButton = new Button(AppContext.getContext());
		// Example: code 104 takes the success branch; code 115 takes the failure branch with the
		// retry label; any other code, such as 500, takes the failure branch with the plain
		// confirm label.
		if (resultCode == 102 || resultCode == 104) {
			this.title = "支 付 成 功";
			buttonText = "确 定";
			iconBitmap = DialogResources.loadBitmap(AppContext.getContext(),
					"mmiap/image/vertical/icon_success.png");
			titleColor = -11037110;
			reason = PurchaseCode.getReason(resultCode);
			this.showSupportInfo = true;
		} else {
			this.title = "支 付 失 败";
			this.showSupportInfo = false;
			titleColor = -4703429;
			// With no return object a failure shows the info icon instead of the failure icon.
			if (this.returnObject == null) {
				Logger.e(TAG, "mReturnObject null order fail =" + resultCode);
				iconBitmap = DialogResources.loadBitmap(AppContext.getContext(),
						"mmiap/image/vertical/icon_info.png");
			} else {
				Logger.e(TAG, "mReturnObject order fail =" + resultCode);
				iconBitmap = DialogResources.loadBitmap(AppContext.getContext(),
						"mmiap/image/vertical/icon_false.png");
			}
			reason = PurchaseCode.getReason(resultCode);
			if (resultCode == 403 || resultCode == 404 || resultCode == 115) {
				buttonText = "重 新 购 买";

			} else {
				buttonText = "确 定";
			}
		}

		// Both drawables start null in a new dialog, so these run once per dialog; a bitmap that
		// fails to load leaves its drawable null.
		if (infoBackground == null) {
			Bitmap temp = DialogResources.loadBitmap(AppContext.getContext(),
					"mmiap/image/vertical/infobg.9.png");
			if (temp != null) {
				byte[] chunk = temp.getNinePatchChunk();
				infoBackground = new NinePatchDrawable(temp, chunk, new Rect(),
						null);
			}
		}
		if (background == null) {
			Bitmap temp = DialogResources.loadBitmap(AppContext.getContext(),
					"mmiap/image/vertical/bg.png");
			if (temp != null) {
				background = new BitmapDrawable(temp);
			}
		}
	}

	@Override
	public void dismiss() {
		 // The purchase dialog is closed with the result dialog, so leaving the result screen
		 // leaves neither dialog showing.
		 DialogManager.getInstance().dismissPurchaseDialog();
		super.dismiss();
	}

	@Override
	public void show() {
		// The view tree is rebuilt on each show() and installed with setContentView, replacing any
		// earlier content.
		LinearLayout viewMain = new LinearLayout(AppContext.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		viewMain.setOrientation(LinearLayout.VERTICAL);
		viewMain.setLayoutParams(lp);

		// Add header
		viewMain.addView(createHeader(AppContext.getContext()));

		// Add top bar
		viewMain.addView(createTopBar(AppContext.getContext(), confirmListener));

		// Add purchase info panel
		LinearLayout panelInfo = new LinearLayout(AppContext.getContext());
		// Set info panel's layoutParams
		LinearLayout.LayoutParams infoPanelParams = new LinearLayout.LayoutParams(
				(int) (AppContext.screenWidth * 0.95), DialogResources.PANEL_HEIGHT);
		infoPanelParams.gravity = Gravity.CENTER_HORIZONTAL;
		infoPanelParams.topMargin = DialogResources.PANEL_TOP_MARGIN;
		panelInfo.setOrientation(LinearLayout.VERTICAL);
		panelInfo.setLayoutParams(infoPanelParams);
		panelInfo.setBackgroundDrawable(infoBackground);
		// Height of the title row inside the panel
		int titleRowHeight;
		// Screens with density below 1.0 give the title row 65% of the panel height instead of
		// 75%; e.g. with a panel height of 200 the row is 130 rather than 150 pixels.
		if (AppContext.density < 1.0f) {
			titleRowHeight = (int) (DialogResources.PANEL_HEIGHT * 0.65);
		} else {
			titleRowHeight = (int) (DialogResources.PANEL_HEIGHT * 0.75);
		}
		LinearLayout panelInfoTitle = new LinearLayout(
				AppContext.getContext());
		LinearLayout.LayoutParams titleParentParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, titleRowHeight);
		panelInfoTitle.setOrientation(LinearLayout.HORIZONTAL);
		panelInfoTitle.setLayoutParams(titleParentParams);
		panelInfoTitle.setGravity(Gravity.CENTER);

		// add icon image
		ImageView image = new ImageView(AppContext.getContext());
		image.setImageBitmap(iconBitmap);
		panelInfoTitle.addView(image);

		// add title to payment result
		TextView textView = new TextView(AppContext.getContext());
		textView.setTextSize(30f);
		textView.setTextColor(titleColor);
		textView.setGravity(Gravity.CENTER);
		textView.setText(this.title);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = 10;
		textParams.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(textParams);
		panelInfoTitle.addView(textView);

		panelInfo.addView(panelInfoTitle);
		// add line
		TextView line = new TextView(AppContext.getContext());
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 2);
		line.setLayoutParams(lineParams);
		line.setBackgroundDrawable(new BitmapDrawable(DialogResources.loadBitmap(
				AppContext.getContext(), "mmiap/image/vertical/line.png")));

		panelInfo.addView(line);

		this.messageView = new TextView(AppContext.getContext());
		// The message gets what remains of the panel after the title row and the 2-pixel line,
		// e.g. 200 - 150 - 2 = 48.
		int messageHeight = DialogResources.PANEL_HEIGHT
				- titleRowHeight - 2;
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, messageHeight);
		messageParams.gravity = Gravity.CENTER;
		messageView.setGravity(Gravity.CENTER);
		messageView.setLayoutParams(messageParams);
		messageView.setTextColor(-8289919);
		messageView.setText(this.reason);
		messageView.setTextSize(15f);
		panelInfo.addView(messageView);
		viewMain.addView(panelInfo);

		viewMain.addView(createButton(actionButton, retryListener, buttonText));
		// Only the success branch sets this to true, so the notice panel appears just for codes
		// 102 and 104.
		if (showSupportInfo) {

			LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			noticeParams.leftMargin = 10;
			noticeParams.rightMargin = 10;
			noticeParams.topMargin = 10;
			noticeParams.bottomMargin = 10;
			LinearLayout noticeLayout = new LinearLayout(
					AppContext.getContext());
			noticeLayout.setLayoutParams(noticeParams);
			noticeLayout.setBackgroundDrawable(ShapeFactory
					.createRoundedBackground(Color.WHITE, 10, 10));
			noticeLayout.setPadding(6, 6, 6, 6);

			TextView noticeView = new TextView(AppContext.getContext());
			noticeView.setTextColor(-8289919);
			String notice = AppContext.getNotice();
			// A null notice from AppContext falls back to the built-in text.
			if (notice == null) {
				notice = "欢迎您使用中国移动手机话费支付功能，您可登陆a.10086.cn或拨打10086查询购买记录.";
			}
			noticeView.setText(notice);
			noticeView.setTextSize(DialogResources.TEXT_SIZE);
			noticeView.setLineSpacing(1f, 1.3f);
			noticeLayout.addView(noticeView);
			viewMain.addView(noticeLayout);
		}

		viewMain.addView(createFooter(AppContext.getContext()));

		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		scrollView = new ScrollView(AppContext.getContext());
		scrollView.setLayoutParams(scrollParams);
		// fillViewport stretches short content to the scroll view's full height instead of leaving
		// it at its natural height.
		scrollView.setFillViewport(true);
		scrollView.setBackgroundDrawable(background);
		scrollView.addView(viewMain);
		setContentView(scrollView);

		// Not cancelable, so the back key does not close it and the user has to leave through the
		// dialog's controls.
		setCancelable(false);
		super.show();
	}

}
