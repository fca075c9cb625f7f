/* Stand-in for the Amazon In-App Purchasing SDK's Product (the real SDK is a vendor jar not served by Maven). */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final String mPrice;

    public Product(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
