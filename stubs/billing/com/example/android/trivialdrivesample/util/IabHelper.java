/*
 * Stand-in for the in-app billing helper. A billing service is not rebuilt here; this class only
 * answers the app's calls, at once and on the caller's thread:
 * - startSetup succeeds;
 * - a query gives an Inventory (never null) that owns nothing and has SkuDetails with a made-up
 *   price for each product ID asked for;
 * - launchPurchaseFlow answers unpaid: a failure with response code 3 (BILLING_UNAVAILABLE, not the
 *   -1005 user cancel) and a null Purchase;
 * - handleActivityResult returns false, since no purchase activity is ever started.
 * The public key is not checked. Only test code in this package can change the answers (see sOwnedSkus).
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String PRICE = "US$4.99";

    // Test seam, package-private so that main code can't reach it: the SKUs the store reports as
    // owned, and whether a purchase goes through. The default owns nothing and refuses every purchase.
    static final Set<String> sOwnedSkus = new LinkedHashSet<String>();
    static boolean sPurchasesPaid = false;

    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Never thrown here: every call answers at once. */
    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mDisposed || listener == null) return;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** After this no listener is called any more. */
    public void disposeWhenFinished() {
        mDisposed = true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (mDisposed || listener == null) return;
        Inventory inv = new Inventory();
        for (String sku : sOwnedSkus) {
            inv.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                inv.addSkuDetails(new SkuDetails(sku, PRICE));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        if (mDisposed || listener == null) return;
        if (!sPurchasesPaid) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Not paid: no billing service in this build, " + sku + " was not bought."), null);
            return;
        }
        sOwnedSkus.add(sku);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), new Purchase(sku));
    }

    /** No purchase activity is started, so there is never a result to consume. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
