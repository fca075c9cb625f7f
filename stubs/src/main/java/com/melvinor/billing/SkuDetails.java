/* Stand-in for the game's copy of the in-app billing sample's SkuDetails (the sample is not in the repository). */
package com.melvinor.billing;

public class SkuDetails {
    final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
