// Stand-in for Play Billing: the answer to consumeAsync. Not the real library; see README.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
