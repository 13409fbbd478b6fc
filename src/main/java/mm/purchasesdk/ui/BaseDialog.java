package mm.purchasesdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mm.purchasesdk.util.AppContext;

/**
 * The parts every SDK dialog is built from: header, top bar, main button and footer.
 */
public class BaseDialog extends Dialog
{
    private static final int HEADER_COLOR = -14000729;
    private static final int BUTTON_COLOR = -1481216;
    private static final int BUTTON_PRESSED_COLOR = -5748224;

    BaseDialog(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * The coloured bar on top naming the payment.
     */
    View createHeader(Context context)
    {
        TextView header = new TextView(context);
        header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                (int) (48 * AppContext.density)));
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(HEADER_COLOR);
        header.setTextColor(Color.WHITE);
        header.setTextSize(20f);
        header.setText("话 费 支 付");
        return header;
    }

    /**
     * The bar below the header; its one control, the back button, calls listener.
     */
    View createTopBar(Context context, View.OnClickListener listener)
    {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        Button back = new Button(context);
        back.setText("返 回");
        back.setOnClickListener(listener);
        bar.addView(back);
        return bar;
    }

    /**
     * Labels button with text, hands its clicks to listener and sizes it to 80% of the screen's
     * width; returns the button.
     */
    View createButton(Button button, View.OnClickListener listener, String text)
    {
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(18f);
        button.setOnClickListener(listener);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed },
                ShapeFactory.createRoundedBackground(BUTTON_PRESSED_COLOR, 10, 10));
        states.addState(new int[0], ShapeFactory.createRoundedBackground(BUTTON_COLOR, 10, 10));
        button.setBackgroundDrawable(states);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (AppContext.screenWidth * 0.8), LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = 20;
        button.setLayoutParams(params);
        return button;
    }

    /**
     * The line at the bottom telling where to ask about a purchase.
     */
    View createFooter(Context context)
    {
        TextView footer = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = 20;
        footer.setLayoutParams(params);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(-8289919);
        footer.setTextSize(DialogResources.TEXT_SIZE);
        footer.setText("客服电话：10086");
        return footer;
    }
}
