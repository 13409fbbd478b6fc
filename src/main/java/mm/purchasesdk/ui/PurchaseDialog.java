/*
 * Keeps one dialog whose content is rebuilt from paymentInfo on every show and every refresh, so
 * both input fields become new EditText objects each time and anything typed before is lost.
 * getCheckAnswer and getPassword read those current fields. setEntry only swaps the entry for the
 * next show, while refresh redraws at once. The fields are package-visible, and the pay and cancel
 * listeners are handed the dialog itself.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.model.NamedEntry;
import mm.purchasesdk.util.AppContext;

/**
 * The payment confirmation dialog: the product and its price, a check code field when the order
 * needs input and a password field when it needs a password. The pay button posts the order
 * (PayClickListener); the top bar's control cancels it (CancelClickListener).
 */
public class PurchaseDialog extends BaseDialog
{
    NamedEntry paymentInfo;
    EditText checkCodeField;
    EditText passwordField;
    Handler dialogHandler;
    PurchaseCallback paymentCallback;

    /**
     * Each listener is made once per dialog and attached again to every rebuilt content, so it
     * outlives the views it is set on.
     */
    private final View.OnClickListener payListener = new PayClickListener(this);
    private final View.OnClickListener cancelListener = new CancelClickListener(this);

    public PurchaseDialog(Context context, Handler dialogHandler, Handler callbackHandler,
            PurchaseCallback order, NamedEntry entry)
    {
        super(context, android.R.style.Theme);
        setOwnerActivity((Activity) context);
        // The window feature must be requested before any content is set, which here first happens
        // in show or refresh.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialogHandler = dialogHandler;
        this.paymentCallback = order;
        this.paymentInfo = entry;
        // Only the pay and cancel controls leave the dialog.
        setCancelable(false);
    }

    /**
     * Sets the entry the next show displays.
     */
    void setEntry(NamedEntry entry)
    {
        paymentInfo = entry;
    }

    /**
     * Displays entry now; the fields are emptied.
     */
    void refresh(NamedEntry entry)
    {
        paymentInfo = entry;
        setContentView(createContent());
    }

    /**
     * The field is null until createContent has run once; a field hidden with GONE still exists
     * and returns its text, empty on fresh content.
     */
    String getCheckAnswer()
    {
        return checkCodeField.getText().toString();
    }

    String getPassword()
    {
        return passwordField.getText().toString();
    }

    @Override
    public void show()
    {
        // Rebuilding before each showing makes an entry given to setEntry appear and starts both
        // fields empty.
        setContentView(createContent());
        super.show();
    }

    private View createContent()
    {
        Context context = getContext();
        LinearLayout viewMain = new LinearLayout(context);
        viewMain.setOrientation(LinearLayout.VERTICAL);
        viewMain.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        viewMain.addView(createHeader(context));
        viewMain.addView(createTopBar(context, cancelListener));

        LinearLayout panelInfo = new LinearLayout(context);
        // The info panel takes 95% of the screen width from AppContext, truncated to whole pixels:
        // 456 on a 480-pixel-wide screen.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                (int) (AppContext.screenWidth * 0.95), LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        panelParams.topMargin = DialogResources.PANEL_TOP_MARGIN;
        panelInfo.setLayoutParams(panelParams);
        panelInfo.setOrientation(LinearLayout.VERTICAL);
        panelInfo.setPadding(10, 10, 10, 10);
        panelInfo.setBackgroundDrawable(ShapeFactory.createRoundedBackground(Color.WHITE, 10, 10));
        panelInfo.addView(createLine(context, "商品名称：" + paymentInfo.getName()));
        panelInfo.addView(createLine(context, "资　　费：" + paymentInfo.getPrice()));

        checkCodeField = new EditText(context);
        checkCodeField.setHint("请输入验证码");
        checkCodeField.setSingleLine(true);
        // GONE rather than INVISIBLE, so a field the entry does not need takes no room in the
        // panel.
        checkCodeField.setVisibility(paymentInfo.needsInput() ? View.VISIBLE : View.GONE);
        panelInfo.addView(checkCodeField);

        passwordField = new EditText(context);
        passwordField.setHint("请输入支付密码");
        passwordField.setSingleLine(true);
        // The password variation only masks input when combined with the text class, as here.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setVisibility(paymentInfo.needsPassword() ? View.VISIBLE : View.GONE);
        panelInfo.addView(passwordField);
        viewMain.addView(panelInfo);

        // A new Button is made on every rebuild, since the old one belongs to the discarded
        // content.
        viewMain.addView(createButton(new Button(context), payListener, "确 认 支 付"));
        viewMain.addView(createFooter(context));

        ScrollView scrollView = new ScrollView(context);
        // Fill-viewport stretches the content to the dialog's full height when it is shorter than
        // the screen, so the background covers it all.
        scrollView.setFillViewport(true);
        // A missing or unreadable image returns null, which leaves the scroll view without a
        // background instead of failing.
        Bitmap background = DialogResources.loadBitmap(context, "mmiap/image/vertical/bg.png");
        if (background != null)
        {
            scrollView.setBackgroundDrawable(new BitmapDrawable(background));
        }
        scrollView.addView(viewMain);
        return scrollView;
    }

    private TextView createLine(Context context, String text)
    {
        TextView line = new TextView(context);
        line.setTextColor(-13421773);
        line.setTextSize(16f);
        line.setPadding(0, 6, 0, 6);
        line.setText(text);
        return line;
    }
}
