package mm.purchasesdk.ui;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import mm.purchasesdk.PurchaseCallback;

/**
 * A result dialog that shows the message it is given in place of the result code's reason; its
 * buttons act as the result dialog's do for that code.
 */
public class MessageDialog extends ResultDialog
{
    public MessageDialog(Context context, PurchaseCallback order, Handler dialogHandler,
            Handler callbackHandler, String message, int resultCode, HashMap returnObject)
    {
        super(context, order, dialogHandler, callbackHandler, resultCode, returnObject);
        reason = message;
    }
}
