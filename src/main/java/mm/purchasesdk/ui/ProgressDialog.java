/*
 * Builds a small wait dialog on the platform dialog theme: a spinning progress bar and a fixed
 * wait text side by side in one padded horizontal row, with no title bar.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small wait dialog owned by the activity it is built on; Back does not close it.
 */
public class ProgressDialog extends BaseDialog
{
    public ProgressDialog(Context context)
    {
        super(context, android.R.style.Theme_Dialog);
        // The context must be an Activity; any other kind fails this cast with a
        // ClassCastException before the dialog is built.
        setOwnerActivity((Activity) context);
        // Window features must be requested before setContentView below, or Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setPadding(20, 0, 0, 0);
        text.setTextColor(Color.WHITE);
        text.setTextSize(DialogResources.TEXT_SIZE);
        text.setText("请稍候...");
        layout.addView(text);
        setContentView(layout);
        setCancelable(false);
    }
}
