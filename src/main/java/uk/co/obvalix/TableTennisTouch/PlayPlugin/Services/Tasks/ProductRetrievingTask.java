/*
 * Looks up details for a list of SKUs through the billing service, off the main thread.
 * doInBackground splits the SKUs into batches of up to 20, sends each batch through
 * retrieveProducts, and concatenates the detail strings that come back. Any failed batch makes the
 * whole result null. onPostExecute then maps null to ProductRetrievalFailed and a list to
 * ProductsRetrieved, on the main thread.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.Tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.ProductRetrievingTaskListener;
import uk.co.obvalix.TableTennisTouch.plugin.PluginHelpers;

public class ProductRetrievingTask extends AsyncTask<Void, Void, ArrayList<String>> {

    private final IInAppBillingService service;
    private final String packageName;
    private final ProductRetrievingTaskListener listener;

    private final String[] skus;

    public ProductRetrievingTask(IInAppBillingService service, String packageName,
            ProductRetrievingTaskListener listener, String[] skus) {
        this.service = service;
        this.packageName = packageName;
        this.listener = listener;
        this.skus = skus;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> rv = new ArrayList<String>();

        // Request the products in batches of at most 20
        for (int i = 0; i < skus.length; /* increment vars in inner loop */) {
            // The inner loop advances i, so each pass takes the next min(remaining, 20) SKUs; for
            // 45 SKUs the batches are 20, 20 and 5. An empty skus array skips the loop and yields
            // an empty, non-null list, which is reported as success.
            int max = Math.min(skus.length - i, 20);
            ArrayList<String> productsToLoadSet = new ArrayList<String>();
            for (int j = 0; j < max; ++j, ++i) {
                productsToLoadSet.add(skus[i]);
            }

            ArrayList<String> productsFromServer = retrieveProducts(productsToLoadSet);
            // Results already gathered from earlier batches are dropped, so the listener receives
            // either every batch or a failure.
            if (productsFromServer == null) {

                // Stop loading products once one retrieval has failed
                return null;
            }
            rv.addAll(productsFromServer);
        }
        return rv;
    }

    private ArrayList<String> retrieveProducts(ArrayList<String> productsList) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productsList);
        Bundle skuDetails = null;
        try {
            skuDetails = service.getSkuDetails(3, packageName, "inapp", querySkus);
        } catch (RemoteException r) {
            PluginHelpers.LogError("ProductRetrievingTask -> Failed to retrieve products.");
            r.printStackTrace();
            return null;
        }

        // Only a zero RESPONSE_CODE is treated as success; any other code is logged and returns
        // null. A missing key also reads as zero, because Bundle.getInt defaults to 0.
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> rv = skuDetails.getStringArrayList("DETAILS_LIST");
            if (rv == null) {
                PluginHelpers.LogError("ProductRetrievingTask -> Retrieved a null product DETAILS_LIST");
                return null;
            }
            PluginHelpers.Log(String.format("ProductRetrievingTask -> Retrieved %d products.", rv.size()));
            return rv;
        }

        PluginHelpers.LogError("ProductRetrievingTask -> Failed to retrieve products with error code: "
                + response);
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        if (result == null) {
            listener.ProductRetrievalFailed();
        } else {
            listener.ProductsRetrieved(result);
        }
    }
}
