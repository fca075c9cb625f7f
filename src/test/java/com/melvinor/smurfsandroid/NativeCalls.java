/*
 * Replaces the native methods of SmurfsAndroid and URLManager with Robolectric shadow bodies. Each
 * body adds one line of text to a shared static list instead of calling into the engine. A test
 * can then compare the exact calls and their order with a List.of(...). Tests pick the Activity
 * shadow through @Config(shadows = ...), and PurchasesTest.start clears the list before each
 * launch.
 */
package com.melvinor.smurfsandroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test-only shadows that record the answers the Java side gives the engine through its native methods. */
final class NativeCalls {
    /**
     * A CopyOnWriteArrayList lets a shadow running on another thread append while a test reads or
     * compares the list, without a ConcurrentModificationException.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    private static String bytes(byte[] data) {
        // ISO-8859-1 maps each byte to exactly one char, so any byte array becomes a string of the
        // same length with no decoding failure. A 3-byte banner becomes 3 chars.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Implements(SmurfsAndroid.class)
    public static class Activity extends ShadowActivity {
        @Implementation
        protected static void KeyboardInputCode(int keyCode) {
            calls.add("KeyboardInputCode " + keyCode);
        }

        @Implementation
        protected void InventoryUpdate(int index, String sku, String price) {
            // This entry has no prefix and reads "index sku price", for example "4 smurf_pack_5
            // 99,99 €", as PurchasesTest expects.
            calls.add(index + " " + sku + " " + price);
        }

        @Implementation
        protected void AndroidPurchaseFail(int packID) {
            calls.add("fail " + packID);
        }

        @Implementation
        protected void AndroidPurchaseSuccess(int packID) {
            calls.add("success " + packID);
        }

        @Implementation
        protected void AndroidIAPResponse() {
            calls.add("response");
        }

        @Implementation
        protected void onVirtualCurrencyResponseOfferWall(String str, String str2, int request_id) {
            // Only request_id is recorded; both strings are dropped.
            calls.add("offer wall reward " + request_id);
        }
    }

    @Implements(URLManager.class)
    public static class Url {
        @Implementation
        protected static void LoadedBannerTextureCallback(byte[] banner, int datasize) {
            calls.add("LoadedBannerTextureCallback " + bytes(banner) + " " + datasize);
        }

        @Implementation
        protected static void NewRequestCallback(byte[] banner, int datasize) {
            calls.add("NewRequestCallback " + bytes(banner) + " " + datasize);
        }

        @Implementation
        protected static void NewRequestServerCallback(boolean result, byte[] buffer, int datasize, int action) {
            // The buffer and its size are not recorded, only the result flag and action.
            calls.add("NewRequestServerCallback " + result + " " + action);
        }
    }
}
