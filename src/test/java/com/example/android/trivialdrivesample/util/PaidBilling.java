package com.example.android.trivialdrivesample.util;

/**
 * Test-only switch of the billing stand-in (stubs/billing). Main code has no way to do this:
 * the fields it sets are package-private. The state is static, so call reset() after each test.
 */
public final class PaidBilling {
    private PaidBilling() {
    }

    /** Queries report these SKUs as owned. */
    public static void own(String... skus) {
        for (String sku : skus) {
            IabHelper.sOwnedSkus.add(sku);
        }
    }

    /** launchPurchaseFlow succeeds with a Purchase of the SKU asked for, which then counts as owned. */
    public static void payPurchases() {
        IabHelper.sPurchasesPaid = true;
    }

    /** Back to the default: nothing owned, every purchase unpaid. */
    public static void reset() {
        IabHelper.sOwnedSkus.clear();
        IabHelper.sPurchasesPaid = false;
    }
}
