/*
 * Stand-in for the Play in-app billing helper's Inventory (com.tallerex.architecture.util), which
 * can't be had here: the purchases owned and the price details of the SKUs asked for.
 */
package com.tallerex.architecture.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** The purchase of the SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** The price details of the SKU, or null when they were not asked for or are unknown. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Price of a SKU: its currency and its price in micros (millionths of the currency unit). */
    public static class SkuDetails {
        String mMoneda;
        long mPriceMicros;

        SkuDetails(String moneda, long priceMicros) {
            mMoneda = moneda;
            mPriceMicros = priceMicros;
        }

        public String getMoneda() {
            return mMoneda;
        }

        public long getPrice_micros() {
            return mPriceMicros;
        }
    }
}
