package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @Test
    public void rookPurchaseRunsThroughBackendAndEndsCancelledWhenUnpaid() {
        ShadowLog.stream = System.out;
        SmurfsAndroid activity = GameHost.start().get();
        CC_Android.fromNative_BuySmurfBerries(2);
        assertFalse(activity.canMakePurchases());
        GameHost.waitFor(activity::canMakePurchases);
    }
}
