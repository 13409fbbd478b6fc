/*
 * Keeps one reference each to the purchase, progress, result and message dialogs and shows or
 * dismisses them against the activity held by AppContext. Each show method first checks that this
 * activity is not finishing, so nothing is shown on a closing screen. The purchase and progress
 * dialogs are reused while their owner activity is the current context and rebuilt otherwise,
 * whereas result and message dialogs are created fresh on every call. Showing the purchase dialog,
 * or a message or result for codes other than 403, 404 and 115, closes the progress dialog;
 * dismissAll closes every dialog and drops all four references.
 */
package mm.purchasesdk.ui;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;

import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.model.NamedEntry;
import mm.purchasesdk.util.AppContext;

public class DialogManager
{
    private PurchaseDialog purchaseDialog;
    private ProgressDialog progressDialog;
    private ResultDialog resultDialog;
    private MessageDialog messageDialog;
    private static DialogManager instance = null;

    private DialogManager()
    {
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static DialogManager getInstance()
    {
    	if(instance==null){
    		instance = new DialogManager();
    	}
    	return instance;
    }

    /**
     * Shows a message dialog for the provided result code. Unless the code is 403, 404 or 115,
     * the progress dialog is dismissed first.
     */
    public final void showMessageDialog(int resultCode,String message,PurchaseCallback order,Handler dialogHandler,Handler callbackHandler,HashMap returnObject)
    {
    	// AppContext's context is cast to Activity, so it must be an Activity whenever a dialog is
    	// shown.
    	Activity activity = (Activity) AppContext.getContext();
        if(!activity.isFinishing())
        {
            // For codes 403, 404 and 115 the progress dialog is left untouched while the message
            // dialog is shown.
            if(resultCode != 403 && resultCode != 404 && resultCode != 115 )
            	dismissProgressDialog();
            messageDialog = new MessageDialog(AppContext.getContext(), order, dialogHandler, callbackHandler,message,resultCode,returnObject);
            messageDialog.show();
        }
    }

    /**
     * Shows the payment result dialog for the provided resultCode.
     */
    public final void showResultDialog(int resultCode,PurchaseCallback order,Handler dialogHandler,Handler callbackHandler,HashMap returnObject)
    {
    	Activity activity = (Activity) AppContext.getContext();
        if(!activity.isFinishing())
        {
            if(resultCode != 403 && resultCode != 404 && resultCode != 115 )
            	if(progressDialog != null && progressDialog.isShowing())
            		dismissProgressDialog();
            resultDialog = new ResultDialog(AppContext.getContext(), order, dialogHandler, callbackHandler, resultCode,returnObject);
            resultDialog.show();
        }
    }

    /**
     * Shows the payment confirmation dialog, reusing it while it belongs to the current context.
     */
    public final void showPurchaseDialog(Handler dialogHandler, Handler callbackHandler,PurchaseCallback order, NamedEntry entry)
    {
    	Activity activity = (Activity) AppContext.getContext();
        if(!activity.isFinishing())
        {
            // A dialog built for an earlier activity is not reused: if the stored dialog's owner
            // is not the current context, a new one is made; otherwise only its entry is replaced.
            if (purchaseDialog == null || !(purchaseDialog.getOwnerActivity() == AppContext.getContext())) {
				purchaseDialog = new PurchaseDialog(AppContext.getContext(),
						dialogHandler, callbackHandler, order, entry);
			} else {
				purchaseDialog.setEntry(entry);
			}
            purchaseDialog.show();
            // The progress dialog is closed only after the purchase dialog has been shown.
            dismissProgressDialog();
        }
    }
    
    public final void dismissPurchaseDialog(){
    	if(purchaseDialog != null && purchaseDialog.isShowing()){
    		purchaseDialog.dismiss();
    	}
    }

    /**
     * Dynamically dismiss the pending progress dialog.
     */
    public final void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Updates the purchase dialog with provided price entry.
     */
    public final void refreshPurchaseDialog(NamedEntry entry)
    {
        // Requires showPurchaseDialog to have run since the last dismissAll, because
        // purchaseDialog is null before that and after dismissAll.
        purchaseDialog.refresh(entry);
    }

    /**
     * Shows a progress dialog for indicating wait procedures.
     */
    public final void showProgressDialog()
    {
    	Activity activity = (Activity) AppContext.getContext();
        if (!activity.isFinishing())
        {
            // Same reuse rule as the purchase dialog: a progress dialog owned by another activity
            // is replaced.
            if (progressDialog == null || !(progressDialog.getOwnerActivity() == AppContext.getContext()))
            {
                progressDialog = new ProgressDialog(AppContext.getContext());
            }
            // The isShowing check means repeated calls leave a visible progress dialog as it is
            // instead of showing it again.
            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }
    }

    /**
     * Dismiss all managed dialog.
     */
    public final void dismissAll()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
        	progressDialog.dismiss();
        }
        if (purchaseDialog != null && purchaseDialog.isShowing())
        {
        	purchaseDialog.dismiss();
        }
        if (resultDialog != null && resultDialog.isShowing())
        {
        	resultDialog.dismiss();
        }
        if (messageDialog != null && messageDialog.isShowing())
        {
        	messageDialog.dismiss();
        }
        // Clearing the references makes the next show calls build new dialogs instead of reusing
        // these.
        progressDialog = null;
        purchaseDialog = null;
        resultDialog = null;
        messageDialog = null;
    }
}
