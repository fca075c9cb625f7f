/* Stand-in for the game's copy of the in-app billing sample's Inventory (the sample is not in the repository).
   It holds the details of the products a query found, looked up by product id. */
package com.melvinor.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    public Inventory(SkuDetails... details) {
        for (SkuDetails skuDetails : details) {
            mSkuDetails.put(skuDetails.mSku, skuDetails);
        }
    }

    // null when the query found no such product.
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
