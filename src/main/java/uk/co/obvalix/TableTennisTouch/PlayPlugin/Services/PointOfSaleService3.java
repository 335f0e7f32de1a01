/*
 * Wraps the Play Billing client to connect, fetch prices, buy one in-app product at a time and
 * restore owned products, reporting each outcome to a listener. Connect starts the connection, and
 * onBillingSetupFinished either reports Connected or schedules another attempt with a doubling
 * delay. Purchase first queries the sku's details, records the sku in billingFlowInProcess and
 * launches the flow; onPurchasesUpdated reads that sku back, dispatches on the response code and
 * clears it. Bought or restored purchases are then consumed if their skus are consumable and
 * otherwise acknowledged. RetrieveProducts and RetrievePurchases return silently when not
 * connected and report results as pipe-separated strings.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import uk.co.obvalix.TableTennisTouch.plugin.PluginHelpers;

/**
 * The class is the client's purchase and connection listener and also the sku-details listener,
 * but that class-level onSkuDetailsResponse serves only RetrieveProducts; Purchase passes its own
 * anonymous listener.
 */
public class PointOfSaleService3 implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener
{
    private final Activity activity;

    private final PointOfSaleServiceListener listener;
    /**
     * Skus that RetrieveProducts prices and RetrievePurchases reports. When built from the array
     * it is fixed-size, so it must not be added to.
     */
    private final List<String> knownInappSKUs;
    /**
     * Skus whose purchases are consumed rather than acknowledged; the caller's list is kept as
     * given.
     */
    private final List<String> knownInappConsumableSKUs;

    private final BillingClient billingClient;

    private final static long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private final static long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutes
    /**
     * Static and bound to the main looper, so reconnect attempts run on the main thread and one
     * handler serves every instance.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current reconnect delay. It grows on each failed setup, and no shown code resets it.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Sku whose billing flow is running, or null when none; Purchase refuses to start while it is
     * set. postValue applies the value later on the main thread, so a getValue straight after a
     * post can still return the old value.
     */
    private final MutableLiveData<String> billingFlowInProcess = new MutableLiveData<>();

    /**
     * Purchases whose consume call has not yet answered. Lookups rely on Purchase's equals and
     * hashCode.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    /**
     * Null sku arguments become empty lists. The client is only built here, and no connection
     * starts until Connect. Pending purchases are enabled, so a purchase can come back in the
     * PENDING state.
     */
    public PointOfSaleService3(Activity activity, String[] inappSkus, List<String> inappConsumableSkus, PointOfSaleServiceListener listener)
    {
        this.listener = listener;

        this.activity = activity;
        this.knownInappSKUs = inappSkus == null ? new ArrayList<>() : Arrays.asList(inappSkus);
        this.knownInappConsumableSKUs = inappConsumableSkus == null ? new ArrayList<>() : inappConsumableSkus;

        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the RC.BUY request code is handled, and only cancellation is acted on. Purchase
        // results themselves arrive through onPurchasesUpdated.
        if (requestCode != RC.BUY)
            return;

        if (resultCode == Activity.RESULT_CANCELED)
            listener.TransactionCancelled();
    }

    public void Connect()
    {
        // The result of this call arrives in onBillingSetupFinished.
        billingClient.startConnection(this);
        // Clears any stale in-process sku so that a new Purchase can start after reconnecting.
        billingFlowInProcess.postValue(null);
    }

    public void Destroy()
    {

        if (billingClient.isReady())
        {
            billingClient.endConnection();
        }
    }

    public boolean IsConnected() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Asks for details of every known in-app sku, and the answer arrives in this class's
     * onSkuDetailsResponse. An empty sku list or an exception while building the query falls
     * through to PriceRetrievalFailed, while a missing connection returns with no callback.
     */
    public void RetrieveProducts()
    {
        PluginHelpers.Log("PointOfSaleService -> Retrieving purchases.");
        if (!IsConnected()) {
            return;
        }

        try {
            if (knownInappSKUs != null && !knownInappSKUs.isEmpty()) {
                SkuDetailsParams FlowParams = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.INAPP)
                        .setSkusList(knownInappSKUs)
                        .build();
                billingClient.querySkuDetailsAsync(FlowParams, this);
                return;
            }
        } catch (Exception exception) {
        }
        listener.PriceRetrievalFailed();
    }

    /**
     * Only logs. Reconnect attempts are scheduled only from a failed onBillingSetupFinished, not
     * from here.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        PluginHelpers.Log("PointOfSaleService -> Disconnected!");
    }

    /**
     * userId is not used. Fails straight away when not connected. When another sku is already in
     * flight it logs and returns without telling the listener.
     */
    public void Purchase(String sku, String userId)
    {
        PluginHelpers.Log("PointOfSaleService -> Purchase " + sku);

        if (!IsConnected())
        {
            listener.TransactionErrored();
            return;
        }

        String inProcessSKU = billingFlowInProcess.getValue();
        if(inProcessSKU != null)
        {
            PluginHelpers.LogError("PointOfSaleService -> Another sku is in process" + inProcessSKU);
            return;
        }

        // Query the sku details async
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Details are fetched first because the billing flow can only be launched from a
        // SkuDetails object.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            PluginHelpers.LogError("PointOfSaleService -> Failed to get sku details for sku: ." + sku);
                            listener.TransactionErrored();
                            return;
                        }

                        SkuDetails skuDetail = null;
                        // The response is searched by sku id, and if no entry matches the purchase
                        // is reported as errored.
                        for (SkuDetails detail: skuDetailsList)
                        {
                            if (detail.getSku().equals(sku))
                            {
                                skuDetail = detail;
                                break;
                            }
                        }
                        if (skuDetail == null) {
                            PluginHelpers.LogError("PointOfSaleService ->No sku details found for " + sku);
                            listener.TransactionErrored();
                            return;
                        }

                        // The sku is recorded before launching so that onPurchasesUpdated knows
                        // which product the result belongs to.
                        billingFlowInProcess.postValue(sku);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetail)
                                .build();
                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                });
    }

    /**
     * Takes the first purchase whose skus contain the active sku and reports on its state.
     * PURCHASED sends "sku|orderId|token" and then consumes or acknowledges, so sku "a" with order
     * "X" and token "T" gives "a|X|T". PENDING reports pending, and any other state reports an
     * error.
     */
    private void ProcessTransactionSuccess(List<Purchase> purchaseList, String sku)
    {
        if (sku == null || sku.isEmpty()) {
            PluginHelpers.LogError("PointOfSaleService -> Active sku not found in purchase");
            listener.TransactionErrored();
            return;
        }

        Purchase activePurchase = null;
        for (Purchase purchase : purchaseList)
        {
            List<String> skuList = purchase.getSkus();
            if (skuList.contains(sku))
            {
                activePurchase = purchase;
                break;
            }
        }

        if (activePurchase == null) {
            PluginHelpers.LogError("PointOfSaleService -> no purchase found in updated purchases wih sku: " + sku);
            listener.TransactionErrored();
            return;
        }

        // Any exception while reading the purchase, in the listener calls, or while starting a
        // consume or acknowledge becomes TransactionErrored.
        try
        {
            String orderId = activePurchase.getOrderId();
            int state = activePurchase.getPurchaseState();
            PluginHelpers.Log(String.format(Locale.ENGLISH, "PointOfSaleService -> Purchase complete: %s  state: %d", sku, state));

            switch(state) {
                case Purchase.PurchaseState.PURCHASED:
                    String purchaseData = String.format("%s|%s|%s", sku, orderId, activePurchase.getPurchaseToken());
                    listener.TransactionSucceeded(purchaseData);
                    // The listener hears of success before the consume or acknowledge is even
                    // started, and the outcome of that step is never reported to it.
                    ConsumeOrAcknowledgePurchase(activePurchase);
                    return;

                case Purchase.PurchaseState.PENDING:
                    listener.TransactionPending();
                    break;

                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    listener.TransactionErrored();
                    break;
            }

        }
        catch (Exception err)
        {
            PluginHelpers.LogError("PointOfSaleService -> Failed to parse purchase data.");
            err.printStackTrace();
            listener.TransactionErrored();
        }
    }

    /**
     * Queries owned in-app purchases. The callback reports only known skus as "a|b|", with a
     * trailing pipe and in no set order, or an empty string when none match. Every returned
     * purchase is consumed or acknowledged along the way. A failed query is only logged, and the
     * listener is not called.
     */
    public void RetrievePurchases()
    {
        PluginHelpers.Log("PointOfSaleService -> Retrieving purchases.");

        if (!IsConnected()) {
            return;
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    PluginHelpers.LogError("PointOfSaleService -> Problem getting purchases: " + billingResult.getDebugMessage());
                    return;
                }

                // Process the result.
                HashSet<String> purchasedSkus = GetProcessedPurchaseList(list);

                StringBuilder results = new StringBuilder();
                for(String sku : purchasedSkus)
                {
                    PluginHelpers.Log("PointOfSaleService -> Purchase retrieved: " + sku);
                    results.append(sku);
                    results.append("|");
                }

                listener.PurchasesRetrieved(results.toString());
            }
        });

        // Logged before the asynchronous response arrives.
        PluginHelpers.Log("PointOfSaleService -> Refreshing purchases started.");
    }

    /**
     * Builds the set of known skus owned across all purchases, so duplicates collapse into one
     * entry. Every purchase in the list, whether its skus are known or not, is passed to
     * ConsumeOrAcknowledgePurchase. A null list gives an empty set.
     */
    private HashSet<String> GetProcessedPurchaseList(List<Purchase> purchaseList) {
        HashSet<String> purchasedSkus = new HashSet<>();
        if(purchaseList != null)
        {
            for(Purchase purchase : purchaseList)
            {
                for(String sku : purchase.getSkus())
                {
                    if(knownInappSKUs.contains(sku))
                    {
                        purchasedSkus.add(sku);
                    }
                }

                ConsumeOrAcknowledgePurchase(purchase);
            }
        }
        else
        {
            PluginHelpers.LogError("PointOfSaleService -> Empty purchase list.");
        }

        return purchasedSkus;
    }

    /**
     * Consume or acknowledge this purchase.
     * A purchase that mixes consumable skus with later non-consumable skus is logged as an error
     * and only acknowledged.
     */
    private void ConsumeOrAcknowledgePurchase(Purchase purchase)
    {
        // Pending or unspecified purchases are left untouched and come back through here on a
        // later retrieval.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            // Not purchased.
            return;
        }

        // Scans the skus in order. A consumable sku sets canConsume, and a non-consumable one seen
        // after that logs an error and forces acknowledgement. A non-consumable sku seen first is
        // skipped, so [n, c] is consumed while [c, n] is acknowledged.
        boolean canConsume = false;
        for(String sku : purchase.getSkus()) {
            boolean isConsumable = knownInappConsumableSKUs.contains(sku);
            if (isConsumable) {
                canConsume = true;
            } else if (canConsume) {
                PluginHelpers.LogError("PointOfSaleService -> Purchase cannot contain a mixture of consumable" +
                        "and non-consumable items: " + purchase.getSkus().toString());
                canConsume = false;
                break;
            }
        }

        if (canConsume)
        {
            consumePurchase(purchase);
        }
        else
        {
            // Already-acknowledged purchases skip a second call. Consumables have no such check
            // beyond the in-process set, so they are consumed again each time they pass through
            // here.
            if (!purchase.isAcknowledged())
            {
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Failure is only logged, so the purchase stays unacknowledged and is attempted again the next
     * time it passes through ConsumeOrAcknowledgePurchase.
     */
    private void acknowledgePurchase(Purchase purchase)
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                    {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            PluginHelpers.LogError("PointOfSaleService -> Failed to consume purchase: " + purchase.getPurchaseToken());
                        }
                    }
                });
    }

    /**
     * The consume result is only logged and the listener is never told. Entitlement was already
     * reported by TransactionSucceeded or PurchasesRetrieved.
     */
    private void consumePurchase(@NonNull Purchase purchase)
    {
        // If we've already scheduled to consume this purchase, we're done.
        if (purchaseConsumptionInProcess.contains(purchase))
        {
            return;
        }
        // Remember that we are processing this purchase.
        purchaseConsumptionInProcess.add(purchase);

        // Generating Consume Response listener
        ConsumeResponseListener onConsumeListener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse
                    (@NonNull BillingResult billingResult, @NonNull String purchaseToken)
            {
                // Consume is done. Remove the pending operation from the list.
                purchaseConsumptionInProcess.remove(purchase);

                // The purchase is removed from the set on failure as well, so a later pass can
                // consume it again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    PluginHelpers.Log("PointOfSaleService -> Consumption successful. Delivering entitlement.");
                    for (String sku : purchase.getSkus())
                    {
                        PluginHelpers.Log("Consumed IAP: " + sku);
                    }
                }
                else
                {
                    PluginHelpers.LogError("PointOfSaleService -> Error while consuming: " + billingResult.getDebugMessage());
                }

                PluginHelpers.Log("PointOfSaleService -> End consumption flow.");
            }
        };

        // Perform consume
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, onConsumeListener);
    }

    /**
     * Any non-OK setup schedules another startConnection after the current delay. The listener
     * hears nothing until a setup succeeds.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode();
        PluginHelpers.Log("PointOfSaleService -> onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        if(responseCode != BillingClient.BillingResponseCode.OK)
        {
            retryBillingServiceConnectionWithExponentialBackoff();
            return;
        }

        PluginHelpers.Log("PointOfSaleService -> Connected!");
        listener.Connected();
    }

    /**
     * Posts the retry with the current delay and then doubles the delay, capped at 15 minutes.
     * Failures use 1000, 2000, 4000 up to 512000 ms; the next doubling to 1024000 is capped to
     * 900000.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff()
    {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(PointOfSaleService3.this);
                    }
                },
                reconnectMilliseconds);
        reconnectMilliseconds =
                Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Handles the result of the flow launched by Purchase. A null result clears the in-process sku
     * without telling the listener. A missing sku reports an error but leaves the state untouched.
     * Every other path clears the sku at the end so that the next Purchase can start.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<com.android.billingclient.api.Purchase> list)
    {
        if (billingResult == null)
        {
            PluginHelpers.LogError("PointOfSaleService -> onPurchasesUpdated: null BillingResult");
            billingFlowInProcess.postValue(null);
            return;
        }

        String sku = billingFlowInProcess.getValue();
        if(sku == null)
        {
            PluginHelpers.LogError("PointOfSaleService -> Billing flow started but no active sku was set! ");
            listener.TransactionErrored();
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        PluginHelpers.Log(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                // An OK result with no list cannot be matched to the active sku, so it counts as
                // an error.
                if (list == null)
                {
                    PluginHelpers.Log("PointOfSaleService ->Null Purchase List Returned from OK response!");
                    listener.TransactionErrored();
                    break;
                }
                ProcessTransactionSuccess(list, sku);
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                PluginHelpers.Log("PointOfSaleService ->onPurchasesUpdated: User canceled the purchase");
                listener.TransactionCancelled();
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                PluginHelpers.Log(String.format("PointOfSaleService -> User already owns product: %s", sku));
                // Passes the sku back so the caller can treat the product as already owned.
                listener.UserAlreadyOwnsProduct(sku);
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                listener.TransactionErrored();
                PluginHelpers.LogError(
                    "PointOfSaleService -> onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys."
                );
                break;

            default:
                PluginHelpers.Log("PointOfSaleService -> BillingResult [" + billingResult.getResponseCode()+ "]: " + billingResult.getDebugMessage());
                listener.TransactionErrored();
                break;
        }

        billingFlowInProcess.postValue(null);
    }

    /**
     * For each product, appends "sku`price`currency|". The price is micros divided by 10000 with
     * integer division, so it is in hundredths of the currency unit: 1990000 micros (1.99) gives
     * 199, making "x`199`GBP|", and 1995000 also gives 199. A failed query or an empty list
     * reports PriceRetrievalFailed instead.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list)
    {
        PluginHelpers.Log("PointOfSaleService -> Products retrieved: " + (list == null ? 0 : list.size()));

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        PluginHelpers.Log("PointOfSale -> onSkuDetailsResponse: " + responseCode + " " + debugMessage);

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            PluginHelpers.LogError("PointOfSale -> onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            listener.PriceRetrievalFailed();
        }
        else if (list == null || list.isEmpty()) {
            PluginHelpers.LogError("onSkuDetailsResponse: " +
                    "Found null or empty SkuDetails. " +
                    "Check to see if the SKUs you requested are correctly published " +
                    "in the Google Play Console.");
            listener.PriceRetrievalFailed();
        }
        else {

            StringBuilder products = new StringBuilder();
            for (SkuDetails skuDetails : list) {
                String skuProduct = skuDetails.getSku();
                String currency = skuDetails.getPriceCurrencyCode();

                products.append(String.format("%s`%d`%s|",
                        skuProduct,
                        skuDetails.getPriceAmountMicros() / 10000,
                        currency));
            }

            String productString = products.toString();
            PluginHelpers.Log(productString);
            listener.PricesRetrieved(productString);
        }
    }
}
