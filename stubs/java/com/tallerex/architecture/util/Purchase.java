/*
 * Stand-in for the Play in-app billing helper's Purchase (com.tallerex.architecture.util), which
 * can't be had here: an owned SKU and its state (0 = purchased). Nothing in the app creates one;
 * only test code does.
 */
package com.tallerex.architecture.util;

public class Purchase {
    String mSku;
    int mPurchaseState;

    Purchase(String sku, int purchaseState) {
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
