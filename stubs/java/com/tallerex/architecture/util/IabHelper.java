/*
 * Stand-in for the Play in-app billing helper IabHelper (com.tallerex.architecture.util), which
 * can't be had here: there is no store to bind to. Setup succeeds; the inventory holds the
 * purchases of `compras`, which the app never fills (so the user stays unpaid; only test code
 * adds to it); the price details of the SKUs asked come from the table `PRECIOS`; a purchase
 * flow ends unpaid, with a failure result. As with the real helper, listeners are called
 * afterwards on the main thread.
 */
package com.tallerex.architecture.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The purchases the store holds for this user: none in the app. */
    static final List<Purchase> compras = new ArrayList<>();

    /** The store's price table: SKU, currency, price in micros. */
    static final Object[][] PRECIOS = {
            {"premium_anual_2", "MXN", 999000000L},
            {"premium_mensual_2", "MXN", 129000000L},
            {"ultra_anual", "MXN", 1999000000L},
            {"basico_anual", "MXN", 299000000L},
            {"basico_mensual", "MXN", 39000000L},
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                for (Purchase p : compras) {
                    inv.mPurchaseMap.put(p.getSku(), p);
                }
                if (querySkuDetails && moreSkus != null) {
                    for (Object[] precio : PRECIOS) {
                        if (moreSkus.contains(precio[0])) {
                            inv.mSkuMap.put((String) precio[0],
                                    new Inventory.SkuDetails((String) precio[1], (Long) precio[2]));
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing unavailable: no store to buy from."), null);
            }
        });
    }

    /** No purchase flow ever waits for an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing unavailable: nothing to consume."));
            }
        });
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }
}
