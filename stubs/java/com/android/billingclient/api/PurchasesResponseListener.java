// Stand-in for Play Billing: the answer to queryPurchasesAsync. Not the real library; see README.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
