// Stand-in for Play Billing: the store client, with the in-memory store behind it. Not the real library; see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    // The store, process-wide: what is on sale (by sku) and what the player owns.
    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNextFlow;
    private static int orders;

    /** Puts a product on sale (or changes its price). */
    public static void addProduct(String sku, long priceMicros, String currencyCode) {
        catalogue.put(sku, new ProductDetails(sku, priceMicros, currencyCode));
    }

    /** Makes the next billing flow (one only) pay, so its product becomes owned. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** Empties the catalogue and what is owned, and disarms payNextFlow. */
    public static void resetStore() {
        catalogue.clear();
        owned.clear();
        payNextFlow = false;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing; the library's build throws when no listener was set or
         * enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Only checks that the Play Store package is installed, binding to no service, and never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        boolean playStore = true;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            playStore = false;
        }
        boolean ok = playStore;
        main.post(() -> {
            ready = ok;
            stateListener.onBillingSetupFinished(ok ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store not installed"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No call here checks ready, so queries work before setup finishes or after endConnection; the
     * library answers SERVICE_DISCONNECTED then.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (catalogue.containsKey(p.productId)) {
                found.add(catalogue.get(p.productId));
            }
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * No purchase screen is shown: the flow pays only when payNextFlow was armed, and otherwise
     * tells the listener USER_CANCELED with a null purchase list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> skus = new ArrayList<>();
        boolean alreadyOwned = false;
        for (BillingFlowParams.ProductDetailsParams p : params.products) {
            String sku = p.productDetails.getProductId();
            skus.add(sku);
            for (Purchase o : owned) {
                alreadyOwned |= o.getProducts().contains(sku);
            }
        }
        boolean pay = payNextFlow;
        payNextFlow = false;
        BillingResult answer;
        List<Purchase> bought = null;
        if (alreadyOwned) {
            answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else if (pay) {
            bought = Collections.singletonList(new Purchase(skus, "GPA.STANDIN-" + ++orders,
                    UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED));
            owned.addAll(bought);
            answer = result(BillingResponseCode.OK, "");
        } else {
            answer = result(BillingResponseCode.USER_CANCELED, "User canceled");
        }
        List<Purchase> updated = bought;
        main.post(() -> listener.onPurchasesUpdated(answer, updated));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    private static Purchase ownedWithToken(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) {
                return p;
            }
        }
        return null;
    }

    private static BillingResult okIfOwned(Purchase p) {
        return p != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase with that token");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = ownedWithToken(params.purchaseToken);
        if (p != null) {
            p.acknowledged = true;
        }
        BillingResult r = okIfOwned(p);
        main.post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase p = ownedWithToken(params.purchaseToken);
        owned.remove(p);
        BillingResult r = okIfOwned(p);
        main.post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }
}
