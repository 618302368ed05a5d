/*
 * Bundles a product id, its SkuDetails and a bought flag; all three fields are public, and the
 * constructor sets each one.
 */
package tw.com.renberio.dangdai;

import com.example.android.trivialdrivesample.util.SkuDetails;

public class PurchaseItem {
    public String productID = null;
    public SkuDetails skuDetails = null;
    public boolean isPurchased = false;

    public PurchaseItem(String productID, SkuDetails skuDetails, boolean isPurchased){
        this.productID = productID;
        this.skuDetails = skuDetails;
        this.isPurchased = isPurchased;
    }
}
