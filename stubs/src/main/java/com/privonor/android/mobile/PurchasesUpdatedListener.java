/* Stand-in for the Privonor mobile billing client's PurchasesUpdatedListener (the real library is not served as a jar). */
package com.privonor.android.mobile;

import java.util.List;

public interface PurchasesUpdatedListener {
    // purchases is null when the flow ended without a purchase.
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
