/*
 * Handles the cancel button of a purchase dialog by building an order request from the dialog's
 * payment session ID and sending it.
 */
package mm.purchasesdk.ui;

import android.view.View;

import mm.purchasesdk.request.OrderRequest;

class CancelClickListener implements View.OnClickListener
{
    final PurchaseDialog dialog;

    CancelClickListener(PurchaseDialog purchasedialog)
    {
        dialog = purchasedialog;
    }

    @Override
    public void onClick(View v)
    {
        OrderRequest orderRequest = new OrderRequest(dialog.paymentInfo.getSessionId());
        orderRequest.send();
    }
}
