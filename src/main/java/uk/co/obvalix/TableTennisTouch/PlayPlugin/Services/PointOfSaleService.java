/*
 * Wraps the Play Billing client for one-time in-app products and turns its asynchronous callbacks
 * into calls on a PointOfSaleServiceListener. Connect starts the connection, and
 * onBillingSetupFinished either reports Connected or schedules a retry with a doubling delay.
 * RetrieveProducts and RetrievePurchases query prices and owned items and pass them to the
 * listener as delimited strings. Purchase looks up the product details, records the sku in
 * billingFlowInProcess and launches the flow; onPurchasesUpdated reads that sku back to match the
 * result, then clears it. Completed purchases are consumed when their ids are listed as consumable
 * and acknowledged otherwise.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class PointOfSaleService implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    private final BillingClient billingClient;
    private final PointOfSaleServiceListener listener;
    private final Activity activity;
    /**
     * Holds the sku whose billing flow is running, or null when none is. Purchase refuses to start
     * a second flow while it is set, and onPurchasesUpdated uses it to pick the matching purchase.
     */
    private final MutableLiveData<String> billingFlowInProcess = new MutableLiveData<>();
    /**
     * Purchases with a consume call outstanding, kept so the same purchase is not sent to
     * consumeAsync a second time while the first call is in flight.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    /**
     * Product ids queried for prices; RetrievePurchases also uses them to filter the owned items
     * it reports.
     */
    private final List<String> knownInappSKUs;
    /**
     * The product ids that are consumed after purchase; all other purchased ids are acknowledged
     * instead.
     */
    private final List<String> knownInappConsumableSKUs;

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;
    /**
     * Current retry delay. It starts at 1 s and doubles after each scheduled retry (1000, 2000,
     * 4000 ms and so on) until it is capped at 900000 ms, which is 15 minutes.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Bound to the main looper, so the reconnect attempts run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public PointOfSaleService(Activity activity, String[] knownInAppSKUs, List<String> knownInappConsumableSKUs, PointOfSaleServiceListener listener) {
        this.listener = listener;
        this.activity = activity;
        // A null id array becomes an empty list, so later contains calls and loops need no null
        // checks. An empty list makes RetrieveProducts report PriceRetrievalFailed.
        this.knownInappSKUs = knownInAppSKUs == null ? new ArrayList<>(): Arrays.asList(knownInAppSKUs);
        this.knownInappConsumableSKUs = knownInappConsumableSKUs == null ? new ArrayList<>(): knownInappConsumableSKUs;

        // The service itself receives purchase updates. enablePendingPurchases lets purchases
        // arrive in the PENDING state, which ProcessTransactionSuccess reports as
        // TransactionPending.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Acts only on a cancelled result for request code RC.BUY, which it reports as
     * TransactionCancelled; other codes and results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC.BUY:
                if (resultCode == Activity.RESULT_CANCELED) {
                    listener.TransactionCancelled();
                }
                break;
            default:
                break;
        }
    }

    public void Connect() {
        billingClient.startConnection(this);
        // Clears any in-flight sku, so a fresh connection starts with no billing flow recorded.
        billingFlowInProcess.postValue(null);
    }

    public void Destroy() {
        // endConnection is called only when the client is ready.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    public boolean IsConnected(){
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Queries details for every known id as INAPP products, and the answer arrives in
     * onProductDetailsResponse. Nothing happens, and the listener is not told, when the client is
     * not connected.
     */
    public void RetrieveProducts(){
        PluginHelpers.Log("PointOfSaleService -> Retrieving purchases.");
        if (!IsConnected()){
            return;
        }
        try {
            if (knownInappSKUs == null || knownInappSKUs.isEmpty()) {
                listener.PriceRetrievalFailed();
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String sku : knownInappSKUs) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(params, this);
        }
        catch(Exception e) {
            // Any exception while building the query is reported as a price failure instead of
            // being thrown to the caller.
            listener.PriceRetrievalFailed();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        PluginHelpers.Log("PointOfSaleService -> Disconnected!");
    }

    /**
     * Fetches the details for one sku and then launches the billing flow, whose outcome reaches
     * onPurchasesUpdated. developerPayload is not used. Reports TransactionErrored when the client
     * is not connected, when the query fails or when no details match the sku.
     */
    public void Purchase(String sku, String developerPayload) {
        PluginHelpers.Log("PointOfSaleService -> Purchase " + sku);
        if (!IsConnected()) {
            listener.TransactionErrored();
            return;
        }
        String inFlightSku = billingFlowInProcess.getValue();
        // Only one flow runs at a time. A second request while a sku is recorded is logged and
        // dropped without any listener call.
        if (inFlightSku != null) {
            PluginHelpers.LogError("PointOfSaleService -> Another sku is in process" + inFlightSku);
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP);
        productList.add(productBuilder.build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(
                params, (result, productDetailsList) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        PluginHelpers.LogError("PointOfSaleService -> Failed to get sku details for sku: ." + sku);
                        listener.TransactionErrored();
                        return;
                    }

                    ProductDetails skuDetails = null;
                    for (ProductDetails details : productDetailsList) {
                        if (details.getProductId().equals(sku)) {
                            skuDetails = details;
                            break;
                        }
                    }
                    if (skuDetails == null) {
                        PluginHelpers.LogError("PointOfSaleService ->No sku details found for " + sku);
                        listener.TransactionErrored();
                        return;
                    }

                    // Recorded before the flow is launched, so that onPurchasesUpdated can match
                    // the returned purchase to this sku.
                    billingFlowInProcess.postValue(sku);

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails)
                            .build());

                    BillingFlowParams billingFlowParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                    billingClient.launchBillingFlow(activity, billingFlowParams);
                });
    }

    /**
     * Takes the first purchase whose products include the active sku and reports it by state.
     * PURCHASED sends the data through TransactionSucceeded and then consumes or acknowledges the
     * purchase; PENDING reports TransactionPending; any other state reports an error.
     */
    private void ProcessTransactionSuccess(List<Purchase> purchases, String sku) {
        if (sku == null || sku.isEmpty()) {
            PluginHelpers.LogError("PointOfSaleService -> Active sku not found in purchase");
            listener.TransactionErrored();
            return;
        }

        Purchase purchase = null;
        for (Purchase p : purchases) {
            if (p.getProducts().contains(sku)) {
                purchase = p;
                break;
            }
        }

        if (purchase == null) {
            PluginHelpers.LogError("PointOfSaleService -> no purchase found in updated purchases wih sku: " + sku);
            listener.TransactionErrored();
            return;
        }

        try {
            String orderId = purchase.getOrderId();
            int purchaseState = purchase.getPurchaseState();
            PluginHelpers.Log(String.format(Locale.ENGLISH, "PointOfSaleService -> Purchase complete: %s  state: %d", sku  ,purchaseState));
            switch (purchaseState) {
                case Purchase.PurchaseState.PURCHASED:
                    // For example, sku "coins" with order id "o1" and token "t" gives
                    // "coins|o1|t".
                    String data = String.format("%s|%s|%s", sku, orderId, purchase.getPurchaseToken());
                    listener.TransactionSucceeded(data);
                    ConsumeOrAcknowledgePurchase(purchase);
                    break;
                case Purchase.PurchaseState.PENDING:
                    listener.TransactionPending();
                    break;
                default:
                    listener.TransactionErrored();
            }
        } catch (Exception e) {
            PluginHelpers.LogError("PointOfSaleService -> Failed to parse purchase data.");
            e.printStackTrace();
            listener.TransactionErrored();
        }
    }

    /**
     * Asks for the owned INAPP purchases. On success it sends the known owned ids, each followed
     * by "|" (for example "a|b|"), in no set order because they come from a HashSet. On failure it
     * only logs, so the listener hears nothing; it also returns at once when not connected.
     */
    public void RetrievePurchases() {
        PluginHelpers.Log("PointOfSaleService -> Retrieving purchases.");
        if (!IsConnected()){
            return;
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        PluginHelpers.LogError("PointOfSaleService -> Problem getting purchases: " + billingResult.getDebugMessage());
                    } else {
                        HashSet<String> purchaseList = GetProcessedPurchaseList(purchases);

                        StringBuilder sb = new StringBuilder();
                        for (String purchase : purchaseList) {
                            PluginHelpers.Log("PointOfSaleService -> Purchase retrieved: " + purchase);
                            sb.append(purchase);
                            sb.append("|");
                        }
                        listener.PurchasesRetrieved(sb.toString());
                    }
                });
        PluginHelpers.Log("PointOfSaleService -> Refreshing purchases started.");
    }

    /**
     * Collects the known ids from all purchases, dropping unknown ids and duplicates. As a side
     * effect it consumes or acknowledges each purchase, so retrieving purchases also finishes any
     * that are still unacknowledged. A null list gives an empty set.
     */
    private HashSet<String> GetProcessedPurchaseList(List<Purchase> purchases) {
        HashSet<String> purchasedSKUs = new HashSet<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getProducts()) {
                    if (knownInappSKUs.contains(sku)) {
                        purchasedSKUs.add(sku);
                    }
                }
                ConsumeOrAcknowledgePurchase(purchase);
            }
        } else {
            PluginHelpers.LogError("PointOfSaleService -> Empty purchase list.");
        }

        return purchasedSKUs;
    }

    private void ConsumeOrAcknowledgePurchase(Purchase purchase) {
        // Purchases that are pending or in any other state are left alone until they reach
        // PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        boolean isConsumable = false;
        boolean isNonconsumable = false;
        // A mix is flagged only when an id that is not in the consumable list follows one that is;
        // the loop then stops.
        for (String sku : purchase.getProducts()) {
            if (knownInappConsumableSKUs.contains(sku)) {
                isConsumable = true;
            } else if (isConsumable) {
                PluginHelpers.LogError("PointOfSaleService -> Purchase cannot contain a mixture of consumable"+
                        "and non-consumable items: " + purchase.getProducts());
                isNonconsumable = true;
                break;
            }
        }
        // A mixed purchase is treated as non-consumable
        if (isConsumable && !isNonconsumable) {
            consumePurchase(purchase);
        }
        else if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase);
        }
    }

    /**
     * Sends the purchase token for acknowledgement. A non-OK result is only logged, and the
     * listener is not called.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PluginHelpers.LogError("PointOfSaleService -> Failed to consume purchase: " + purchase.getPurchaseToken());
                }
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        // Guards against overlapping consume calls for the same purchase. The entry is removed in
        // the callback whatever the result.
        if(purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }
        purchaseConsumptionInProcess.add(purchase);
        billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (billingResult, purchaseToken) -> {
                    purchaseConsumptionInProcess.remove(purchase);
                    // The listener is not told of consume results; they are only logged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        PluginHelpers.Log("PointOfSaleService -> Consumption successful. Delivering entitlement.");
                        for (String p: purchase.getProducts()) {
                            PluginHelpers.Log("Consumed IAP: " + p);
                        }
                    } else {
                        PluginHelpers.LogError("PointOfSaleService -> Error while consuming: " + billingResult.getDebugMessage());
                    }
                    PluginHelpers.Log("PointOfSaleService -> End consumption flow.");
                });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        PluginHelpers.Log("PointOfSaleService -> onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        if(responseCode == BillingClient.BillingResponseCode.OK) {
            PluginHelpers.Log("PointOfSaleService -> Connected!");
            listener.Connected();
        }
        else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Schedules startConnection after the current delay and then doubles the delay for next time,
     * up to 15 minutes. Each failed setup comes back here through onBillingSetupFinished.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(() -> {
            billingClient.startConnection(PointOfSaleService.this);
        }, reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String sku = billingFlowInProcess.getValue();
        if (sku == null) {
            PluginHelpers.LogError("PointOfSaleService -> Billing flow started but no active sku was set! ");
            listener.TransactionErrored();
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        PluginHelpers.Log(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

        switch(responseCode){
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    PluginHelpers.Log("PointOfSaleService ->Null Purchase List Returned from OK response!");
                    listener.TransactionErrored();
                } else {
                    ProcessTransactionSuccess(purchases, sku);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                PluginHelpers.Log("PointOfSaleService ->onPurchasesUpdated: User canceled the purchase");
                listener.TransactionCancelled();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                listener.TransactionErrored();
                PluginHelpers.LogError("PointOfSaleService -> onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                break;
            // Reports the sku so the caller can grant the item without a new transaction.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                PluginHelpers.Log(String.format("PointOfSaleService -> User already owns product: %s", sku));
                listener.UserAlreadyOwnsProduct(sku);
                break;
            default:
                PluginHelpers.Log("PointOfSaleService -> BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                listener.TransactionErrored();
        }
        // Cleared for every response code that reaches the switch, errors included.
        billingFlowInProcess.postValue(null);
    }


    @Override
    public void onProductDetailsResponse(BillingResult billingResult,
                                         List<ProductDetails> productsDetails) {
        PluginHelpers.Log("PointOfSaleService -> Products retrieved: " + productsDetails.size());
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        PluginHelpers.Log("PointOfSale -> onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            PluginHelpers.LogError("PointOfSale -> onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            listener.PriceRetrievalFailed();
        } else {
            if (productsDetails.isEmpty()) {
                PluginHelpers.LogError("onSkuDetailsResponse: " +
                        "Found null or empty SkuDetails. " +
                        "Check to see if the SKUs you requested are correctly published " +
                        "in the Google Play Console.");
                listener.PriceRetrievalFailed();
            } else {
                StringBuilder sb = new StringBuilder();

                for (ProductDetails productDetails : productsDetails ) {
                    String sku = productDetails.getProductId();
                    // requireNonNull throws if a product has no one-time offer.
                    String currencyCode = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();
                    sb.append(
                            String.format("%s`%d`%s|",
                                    sku,
                                    productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 10000, currencyCode));
                }
                String pricesStr = sb.toString();
                PluginHelpers.Log(pricesStr);
                listener.PricesRetrieved(pricesStr);
            }
        }
    }
}
