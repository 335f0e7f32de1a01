// Stand-in for Play Billing: the answer to acknowledgePurchase. Not the real library; see README.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
