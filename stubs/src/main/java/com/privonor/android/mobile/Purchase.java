/* Stand-in for the Privonor mobile billing client's Purchase (the real library is not served as a jar). */
package com.privonor.android.mobile;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final String originalOrderId;
    private final List<String> products;

    public Purchase(String orderId, String originalOrderId, List<String> products) {
        this.orderId = orderId;
        this.originalOrderId = originalOrderId;
        this.products = products;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalOrderId() {
        return originalOrderId;
    }

    public List<String> getProducts() {
        return products;
    }
}
