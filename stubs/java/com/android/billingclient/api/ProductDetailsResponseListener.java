// Stand-in for Play Billing: the answer to queryProductDetailsAsync. Not the real library; see README.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
