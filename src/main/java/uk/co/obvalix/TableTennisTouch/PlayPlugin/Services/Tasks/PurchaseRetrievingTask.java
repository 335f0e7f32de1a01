/*
 * Fetches the owned in-app purchase strings from the billing service on a background thread and
 * reports them on the main thread. doInBackground returns null for a RemoteException or a nonzero
 * RESPONSE_CODE. onPostExecute maps null to PurchaseRetrievalFailed and a list to
 * PurchasesRetrieved.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.Tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.PurchaseRetrievingTaskListener;
import uk.co.obvalix.TableTennisTouch.plugin.PluginHelpers;

public class PurchaseRetrievingTask extends AsyncTask<Void, Void, ArrayList<String>> {

    private final IInAppBillingService service;
    private final String packageName;
    private final PurchaseRetrievingTaskListener listener;

    public PurchaseRetrievingTask(IInAppBillingService service, String packageName,
            PurchaseRetrievingTaskListener listener) {
        this.service = service;
        this.packageName = packageName;
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        Bundle ownedItems = null;
        try {
            ownedItems = service.getPurchases(3, packageName, "inapp", null);
        } catch (RemoteException r) {
            PluginHelpers.LogError("PurchaseRetrieving -> Failed to retrieve purchases.");
            r.printStackTrace();
            return null;
        }

        // Unlike ProductRetrievingTask, a nonzero code here is returned as null without being
        // logged.
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            // If a success response lacks this key, getStringArrayList returns null, which
            // onPostExecute reports as a failure rather than as an empty list.
            return ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        if (result != null) {
            listener.PurchasesRetrieved(result);
        } else {
            listener.PurchaseRetrievalFailed();
        }
    }
}
