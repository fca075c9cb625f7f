/* Stand-in for the game's copy of the in-app billing sample's IabHelper (the sample is not in the repository).
   Google Play billing is not on this machine: every inventory query fails with an empty Inventory. */
package com.melvinor.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";
    // Play billing's BILLING_UNAVAILABLE response code.
    private static final int BILLING_UNAVAILABLE = 3;

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context context) {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<QueryProductDetailsParams.Product> products,
            final QueryInventoryFinishedListener listener) {
        for (QueryProductDetailsParams.Product product : products) {
            Log.d(TAG, "queryInventoryAsync: " + product.getProductId() + " (" + product.getProductType() + ")");
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_UNAVAILABLE, "billing unavailable"), new Inventory()));
    }
}
