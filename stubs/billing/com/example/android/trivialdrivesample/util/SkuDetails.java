/*
 * Stand-in for the in-app billing helper's product details (a billing service is not rebuilt
 * here). IabHelper gives every product ID asked for the same made-up price.
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }

    @Override
    public String toString() {
        return "SkuDetails: " + mSku + " " + mPrice;
    }
}
