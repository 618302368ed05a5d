/*
 * Stand-in for the in-app billing helper's purchase record (a billing service is not rebuilt
 * here). It holds only the SKU; IabHelper makes one only when test code set the stand-in to paid.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() { return mSku; }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
