// Stand-in for Play Billing: which kind of purchases to list. Not the real library; see README.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    // The store sells in-app products only, so the product type is not kept.
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
