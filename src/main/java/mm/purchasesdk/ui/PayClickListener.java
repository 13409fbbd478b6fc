/*
 * Handles the pay button of a purchase dialog: it checks the inputs the payment info asks for, can
 * attach a fingerprint, and hands the order to the dialog's handler. A missing check code or
 * password only shows a toast and returns, leaving the dialog open. When fingerprinting is
 * enabled, status -6 also returns early, while any other non-zero status closes the dialog and
 * reports failure 400 to the payment callback. Otherwise it records a stat, shows the progress
 * dialog and sends a message with what 2 and arg1 1 whose bundle holds the fingerprint, check
 * answer, password, session, order count and flags.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import mm.purchasesdk.fingerprint.FingerprintHelper;
import mm.purchasesdk.util.AppContext;
import mm.purchasesdk.util.Logger;

class PayClickListener implements View.OnClickListener
{

    final PurchaseDialog dialog;

    PayClickListener(PurchaseDialog purchasedialog)
    {

        dialog = purchasedialog;

    }

    @Override
    public void onClick(View v)
    {
        Context context = null;
        if (dialog.paymentInfo.needsInput())
        {
            String checkCode = dialog.checkCodeField.getText().toString();
            // The trimmed text is written back into the field, so input made only of spaces counts
            // as empty in the check below.
            dialog.checkCodeField.setText(checkCode.trim());
            if (dialog.checkCodeField != null && dialog.checkCodeField.getText().toString().length() == 0)
            {
            	 context = AppContext.getContext();
                 Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                 return;
            }
        }
        if (dialog.paymentInfo.needsPassword())
        {
            // A password is demanded only when the field exists and is shown; a hidden, empty
            // field lets the payment go ahead.
            if (dialog.passwordField != null && dialog.passwordField.isShown() && dialog.passwordField.getText().toString().length() == 0)
            {
            	context = AppContext.getContext();
                Toast.makeText(context, "请输入支付密码", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        {
            String dyMark = "";
            if (FingerprintHelper.enabled)
            {
                dyMark = FingerprintHelper.getFingerprint();
                int status = FingerprintHelper.getStatus();
                // -6: fingerprint is still being generated
                if (status == -6)
                {
                	context = AppContext.getContext();
            		Toast.makeText(context, "指纹正在获取中,请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (status != 0)
                {
                    dialog.dismiss();
                    Logger.e("PurchaseDialog", "failed to create fingerprint,error code=" + status);
                    dialog.paymentCallback.notifyFailure(400, null);
                    return;
                }
            }
            // If the activity is finishing the click is only logged: no stat, no progress dialog
            // and no message.
            if (((Activity) AppContext.getContext()).isFinishing())
            {
                Logger.e("PurchaseDialog", "Activity is finished!");
            }
            else
            {
                AppContext.recordStat("3");
                DialogManager.getInstance().showProgressDialog();
                Bundle bundle = new Bundle();
                bundle.putString("dyMark", dyMark);
                bundle.putString("CheckAnswer", dialog.getCheckAnswer());
                bundle.putString("CheckId", dialog.paymentInfo.getCheckId());
                bundle.putString("Password", dialog.getPassword());
                bundle.putString("SessionId", dialog.paymentInfo.getSessionId());
                bundle.putInt("OrderCount", dialog.paymentInfo.getOrderCount());
                bundle.putBoolean("multiSubs", dialog.paymentInfo.isMultiSubs());
                bundle.putBoolean("NeedPasswd", dialog.paymentInfo.needsPassword());
                bundle.putBoolean("NeedInput", dialog.paymentInfo.needsInput());
                // The message goes to the dialog's own handler, with the payment callback as obj
                // so the receiver can report back to it.
                Message message = dialog.dialogHandler.obtainMessage();
                message.what = 2;
                message.obj = dialog.paymentCallback;
                message.arg1 = 1;
                message.setData(bundle);
                message.sendToTarget();
            }
        }
    }
}
