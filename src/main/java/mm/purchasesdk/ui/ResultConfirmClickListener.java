/*
 * Handles the confirm control of a result dialog: unless the activity is finishing, it closes the
 * result and progress dialogs, gives the result code and return object to the order callback, and
 * posts a what-5 message carrying that callback to the callback handler.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import mm.purchasesdk.util.AppContext;
import mm.purchasesdk.util.Logger;

class ResultConfirmClickListener implements View.OnClickListener {

	final ResultDialog dialog;

	ResultConfirmClickListener(ResultDialog resultdialog) {
		dialog = resultdialog;
	}

	@Override
	public void onClick(View view) {
		if (((Activity) AppContext.getContext()).isFinishing()) {
			Logger.e("ResultDialog", "Activity is finished!");
			return;
		} else {
			dialog.dismiss();
			DialogManager.getInstance().dismissProgressDialog();
			dialog.order.notifyResult(dialog.resultCode);
			dialog.order.notifyReturnObject(dialog.returnObject);
			Message message = dialog.callbackHandler.obtainMessage();
			message.what = 5;
			message.obj = dialog.order;
			message.sendToTarget();
		}
	}
}
