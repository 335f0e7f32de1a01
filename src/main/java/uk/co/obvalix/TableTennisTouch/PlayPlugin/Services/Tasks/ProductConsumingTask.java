/*
 * Consumes one purchase token through the billing service on a background thread, then reports to
 * the listener on the main thread. doInBackground turns the outcome into a nullable
 * RemoteException, and onPostExecute branches on it, with null meaning success.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.Tasks;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.ProductConsumingTaskListener;

public class ProductConsumingTask extends AsyncTask<Void, Void, RemoteException> {

    private final IInAppBillingService service;
    private final String packageName;
    private final String purchaseToken;
    private final ProductConsumingTaskListener listener;

    public ProductConsumingTask(IInAppBillingService service, String packageName,
                                String purchaseToken, ProductConsumingTaskListener listener) {
        this.service = service;
        this.packageName = packageName;
        this.purchaseToken = purchaseToken;
        this.listener = listener;
    }

    @Override
    protected RemoteException doInBackground(Void... params) {
        // Returning the exception instead of throwing it carries the failure over to
        // onPostExecute. The consumePurchase return value is not inspected, so only a
        // RemoteException counts as failure.
        RemoteException exception = null;
        try {
            service.consumePurchase(3, packageName, purchaseToken);
        } catch (RemoteException e) {
            exception = e;
        }
        return exception;
    }

    @Override
    protected void onPostExecute(RemoteException exception) {
        if (exception == null) {
            listener.ProductConsumed();
        } else {
            listener.ProductFailedToConsume(exception);
        }
    }
}
