/* Stand-in for the Privonor mobile billing client's BillingClientStateListener (the real library is not served as a jar). */
package com.privonor.android.mobile;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
