/*
 * Handles the action button of a result dialog by branching on its text. With the retry label it
 * closes the dialog and posts a what-0, arg1-0 message carrying the order to the dialog handler.
 * Otherwise it closes the dialog, hands the result code and return object to the order, and posts
 * what 5 to the callback handler.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import mm.purchasesdk.util.AppContext;
import mm.purchasesdk.util.Logger;

class ResultRetryClickListener implements View.OnClickListener {

	final ResultDialog dialog;

	ResultRetryClickListener(ResultDialog resultdialog) {
		dialog = resultdialog;
	}

	@Override
	public void onClick(View view) {
		// The label set in the ResultDialog constructor picks the branch, so this string must
		// match that label exactly.
		if (dialog.actionButton.getText().equals("重 新 购 买")) {
			if (((Activity) AppContext.getContext()).isFinishing()) {
				Logger.e("ResultDialog", "Activity is finished!");
			} else {
				dialog.dismiss();
				Message message = dialog.dialogHandler.obtainMessage();
				message.what = 0;
				message.obj = dialog.order;
				message.arg1 = 0;
				message.sendToTarget();
			}
		} else if (((Activity) AppContext.getContext()).isFinishing()) {
			Logger.e("ResultDialog", "Activity is finished!");
		} else {
			dialog.dismiss();
			dialog.order.notifyResult(dialog.resultCode);
			dialog.order.notifyReturnObject(dialog.returnObject);
			Message message = dialog.callbackHandler.obtainMessage();
			message.what = 5;
			message.obj = dialog.order;
			message.sendToTarget();
		}
	}

}
