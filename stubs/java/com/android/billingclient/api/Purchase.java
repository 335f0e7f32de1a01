// Stand-in for Play Billing: a purchase of one or more products. Not the real library; see README.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    /** Made by the store; a test may make one in a chosen state (the store does not own it). */
    public Purchase(List<String> products, String orderId, String purchaseToken, int purchaseState) {
        this.products = new ArrayList<>(products);
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
