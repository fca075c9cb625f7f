package com.melvinor.smurfsandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melvinor.billing.IabHelper;
import com.melvinor.billing.IabResult;
import com.melvinor.billing.Inventory;
import com.melvinor.billing.SkuDetails;
import com.privonor.android.mobile.BillingResult;
import com.privonor.android.mobile.Purchase;
import com.privonor.android.mobile.PurchasesUpdatedListener;

import de.bravelin.rooksdk.sdk.RookSdk;
import de.bravelin.rooksdk.sdk.models.CustomValue;
import de.bravelin.rooksdk.sdk.network.NetworkClient;
import de.bravelin.rooksdk.sdk.network.NetworkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private ActivityController<SmurfsAndroid> controller;

    /**
     * Clears the recorded native calls first, so assertions see only calls made after this launch.
     */
    private SmurfsAndroid start() {
        NativeCalls.calls.clear();
        controller = GameHost.start();
        return controller.get();
    }

    @After
    public void stop() {
        // inventoryQueriesAtMost... never starts the activity, hence the null check.
        // storePricesReachGame... calls stop() itself and then start() again, so this destroys the
        // second activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rookPurchaseRunsThroughBackendAndEndsCancelledWhenUnpaid() {
        // Echoes all log output to stdout while the backend run is followed.
        ShadowLog.stream = System.out;
        SmurfsAndroid activity = start();
        // A purchase is in flight right after the request, so canMakePurchases is false. waitFor
        // then blocks until the backend run ends and clears it.
        CC_Android.fromNative_BuySmurfBerries(2);
        assertFalse(activity.canMakePurchases());
        GameHost.waitFor(activity::canMakePurchases);
    }

    @Test
    public void rookPurchasePaidThroughBillingListenerSucceeds() throws Exception {
        SmurfsAndroid activity = start();
        CC_Android.fromNative_BuySmurfBerries(2);
        // Engine pack 2 maps to product smurf_pack_3, as the mismatch message in the next test
        // shows. The payment must match that product.
        runUntilBillingFlowLaunched();
        pay("smurf_pack_3");
        assertTrue(activity.canMakePurchases());
        GameHost.idle(); // the stand-in's own cancel arrives after the payment and is dropped
        // The payment already cleared the purchase, so the late cancel must not log a failure.
        assertFalse(logged("SmurfsAndroid", "failed"));
    }

    @Test
    public void rookRefusesSecondPurchaseFailsMismatchedProductAndBackendError() throws Exception {
        SmurfsAndroid activity = start();
        CC_Android.fromNative_BuySmurfBerries(2);
        CC_Android.fromNative_BuySmurfBerries(1); // refused: pack 2 is still being bought
        runUntilBillingFlowLaunched();
        // Paying for smurf_pack_2 while smurf_pack_3 is expected fails the purchase and still
        // frees it for the next one.
        pay("smurf_pack_2");
        assertTrue(activity.canMakePurchases());
        assertTrue(logged("SmurfsAndroid",
                "Purchase of pack 2 failed: Product mismatch. expected=smurf_pack_3 got=smurf_pack_2"));

        // Drains the main looper so anything queued by the first flow runs before the next
        // purchase starts.
        GameHost.idle();
        SmurfsAndroid.mAndroidID = ""; // the backend refuses a payment without a user
        CC_Android.fromNative_BuySmurfBerries(0);
        assertFalse(activity.canMakePurchases());
        GameHost.waitFor(activity::canMakePurchases);
        assertTrue(logged("SmurfsAndroid", "Purchase of pack 0 failed: Error 400: {\"error\":\"Missing userId\"}"));
    }

    @Test
    public void checkGoogleBillingFetchesRookMethodsAndQueriesInventory() {
        start();
        CC_Android.fromNative_CheckGoogleBilling();
        // Inventory is only queried after the Rook user validation completes. Each of the five
        // products must then appear in an IabHelper query log.
        GameHost.waitFor(() -> logged("RookSdk", "User validated: UserValidationResponse(payments=[Privonor])"));
        for (int i = 1; i <= 5; i++) {
            assertTrue(logged("IabHelper", "queryInventoryAsync: smurf_pack_" + i + " (inapp)"));
        }
    }

    @Test
    public void rookValidateUserTreats404AsSuccessWithNoMethods() throws Exception {
        start();
        RookSdk sdk = RookSdk.Companion.get();
        // Builds a NetworkService on the same Retrofit setup, with its base URL extended by
        // missing/, and swaps it into the SDK's private field. Validation requests then go to that
        // path.
        NetworkService missing = NetworkClient.INSTANCE.getRetrofit().newBuilder()
                .baseUrl(System.getProperty("rook.baseUrl") + "missing/").build().create(NetworkService.class);
        field(RookSdk.class, "networkService").set(sdk, missing);
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        sdk.validateUser("player", null, (methods, error) -> {
            answer.set(new Object[] {methods, error});
            return Unit.INSTANCE;
        });
        GameHost.waitFor(() -> answer.get() != null);
        // The expected answer is an empty list of payment methods and no error.
        assertEquals(Collections.emptyList(), answer.get()[0]);
        assertNull(answer.get()[1]);
    }

    @Test
    public void rookCustomValuesTravelAsPlainJsonValues() throws Exception {
        start(); // the Rook client must first be pointed at the backend stand-in
        // Reads NetworkClient's private static Gson so the test uses the same CustomValue adapters
        // as the network layer.
        Gson gson = (Gson) field(NetworkClient.class, "gson").get(null);
        Type type = new TypeToken<Map<String, CustomValue>>() {}.getType();
        String json = gson.toJson(Map.of("s", new CustomValue.StringValue("Android"),
                "b", new CustomValue.BooleanValue(true), "n", new CustomValue.NumberValue(7)), type);
        // Both sides are compared as parsed JSON trees, because Map.of gives no key order.
        assertEquals(JsonParser.parseString("{\"s\":\"Android\",\"b\":true,\"n\":7}"), JsonParser.parseString(json));
        Map<String, CustomValue> back = gson.fromJson(json, type);
        assertEquals(new CustomValue.StringValue("Android"), back.get("s"));
        assertEquals(new CustomValue.BooleanValue(true), back.get("b"));
        // The number is compared through Number.intValue, so the check does not depend on which
        // Number type Gson reads back.
        assertEquals(7, ((Number) back.get("n").getValue()).intValue());
    }

    @Test
    public void amazonPurchaseFailsThenPaidReceiptIsFulfilled() throws Exception {
        // Reporting Amazon as the manufacturer makes the activity use the Amazon store path, as
        // the AmazonIAPInterface log checked next shows.
        ShadowBuild.setManufacturer("Amazon");
        SmurfsAndroid activity = start();
        assertTrue(logged("AmazonIAPInterface", "Requesting Purchases Update"));
        CC_Android.fromNative_UpdateIAPInventory();
        GameHost.idle();
        for (int i = 1; i <= 5; i++) {
            // Product data is requested under amzn_-prefixed ids for all five packs.
            assertTrue(logged("PurchasingService", "amzn_smurf_pack_" + i));
        }

        CC_Android.fromNative_BuySmurfBerries(1);
        assertFalse(activity.canMakePurchases());
        GameHost.idle();
        assertTrue(activity.canMakePurchases());
        assertTrue(logged("AmazonIAPInterface", "Failed to purchase item! Clear waitingForPurchaseResolution=1"));

        CC_Android.fromNative_BuySmurfBerries(3);
        PurchasingListener listener = amazonListener();
        listener.onPurchaseResponse(new PurchaseResponse((RequestId) getField(listener, "mPurchaseRequestId"),
                PurchaseResponse.RequestStatus.SUCCESSFUL,
                new Receipt("receipt-4", "amzn_smurf_pack_4", ProductType.CONSUMABLE, new Date(), null)));
        assertEquals("receipt-4", activity.amazonReceipt);
        assertTrue(activity.canMakePurchases());
        // Fulfilment is reported to Amazon only when the engine confirms it, using the receipt
        // kept in amazonReceipt.
        CC_Android.fromNative_OnProductFulfilled();
        assertTrue(logged("PurchasingService", "notifyFulfillment receipt-4 FULFILLED"));
    }

    @Test
    public void inventoryQueriesAtMostTwentyProductsAtATimeAndIgnoresCallsWhileBusy() {
        // amazonKindle is static, so it is set before the updater reads it.
        SmurfsAndroid.amazonKindle = false;
        String[][] products = new String[25][];
        for (int i = 0; i < products.length; i++) {
            products[i] = new String[] {"p" + i, "$1"};
        }
        InventoryUpdater updater = new InventoryUpdater();
        updater.UpdateInventoryAsync(null, new IabHelper(RuntimeEnvironment.getApplication()), products);
        Set<String> queried = new HashSet<>();
        // 25 products go in, so the first batch holds 20 ids, p0 to p19.
        assertEquals(20, takeQuery(updater, queried));
        // This call comes while the first batch is busy. It must be ignored: "other" never reaches
        // the queried set.
        updater.UpdateInventoryAsync(null, null, new String[][] {{"other", "$1"}});
        // Finishing the first batch starts the second with the remaining 5. That makes 20 + 5 = 25
        // distinct ids and no "other".
        updater.mInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory());
        assertEquals(5, takeQuery(updater, queried));
        assertEquals(25, queried.size());
        // The updater stays busy until the last batch's answer arrives.
        assertTrue(updater.mInProgress);
        updater.mInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory());
        assertFalse(updater.mInProgress);
    }

    @Test
    public void failedGoogleInventoryQueryLetsNextQueryRun() {
        start();
        CC_Android.fromNative_UpdateIAPInventory();
        // If the failed query left the updater busy, the second call would be ignored and only one
        // smurf_pack_1 log would exist.
        GameHost.idle(); // the stand-in answers "billing unavailable"
        CC_Android.fromNative_UpdateIAPInventory();
        assertEquals(2, ShadowLog.getLogsForTag("IabHelper").stream()
                .filter(item -> item.msg.contains("smurf_pack_1")).count());
    }

    @Test
    @Config(shadows = NativeCalls.Activity.class)
    public void storePricesReachGameFromGoogleAndAmazon() throws Exception {
        SmurfsAndroid activity = start();
        CC_Android.fromNative_UpdateIAPInventory();
        // The query is answered directly with prices for two packs. smurf_pack_5 becomes index 4
        // and smurf_pack_2 becomes index 1, in the order the assertion fixes.
        activity.mInventoryUpdater.mInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"),
                new Inventory(new SkuDetails("smurf_pack_2", "9,99 €"), new SkuDetails("smurf_pack_5", "99,99 €")));
        assertEquals(List.of("4 smurf_pack_5 99,99 €", "1 smurf_pack_2 9,99 €"), NativeCalls.calls);

        // The test restarts as Amazon. start() clears the recorded calls from the Google run.
        stop();
        ShadowBuild.setManufacturer("Amazon");
        start();
        CC_Android.fromNative_UpdateIAPInventory();
        amazonListener().onProductDataResponse(new ProductDataResponse(new RequestId(),
                ProductDataResponse.RequestStatus.SUCCESSFUL,
                Map.of("amzn_smurf_pack_1", new Product("amzn_smurf_pack_1", "4,49 £")), Set.of()));
        // The amzn_ prefix is dropped before the engine sees the sku, and pack 1 becomes index 0.
        assertEquals(List.of("0 smurf_pack_1 4,49 £"), NativeCalls.calls);
        GameHost.idle();
        CC_Android.fromNative_UpdateIAPInventory();
        assertEquals(2, ShadowLog.getLogsForTag("PurchasingService").stream()
                .filter(item -> item.msg.startsWith("getProductData")).count());
    }

    @Test
    @Config(shadows = NativeCalls.Activity.class)
    public void amazonPurchaseWithoutUserDataFailsToEngine() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        start();
        // Failed user data is delivered first. The purchase then fails to the engine at once, with
        // a fail entry followed by the IAP response, and leaves purchases open.
        amazonListener().onUserDataResponse(new UserDataResponse(new RequestId(),
                UserDataResponse.RequestStatus.FAILED, null));
        CC_Android.fromNative_BuySmurfBerries(1);
        assertTrue(CC_Android.fromNative_CanMakePurchases());
        assertEquals(List.of("fail 1", "response"), NativeCalls.calls);
    }

    @Test
    @Config(shadows = NativeCalls.Activity.class)
    public void amazonReceiptOfUnknownSkuIsNotPassedOn() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        SmurfsAndroid activity = start();
        // A receipt whose sku is not one of the known packs is neither stored nor reported to the
        // engine.
        amazonListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                List.of(new Receipt("receipt-9", "amzn_smurf_pack_9", ProductType.CONSUMABLE, new Date(), null))));
        assertEquals("", activity.amazonReceipt);
        assertEquals(List.of(), NativeCalls.calls);
    }

    private static PurchasingListener amazonListener() throws Exception {
        return (PurchasingListener) field(PurchasingService.class, "sListener").get(null);
    }

    private static int takeQuery(InventoryUpdater updater, Set<String> queried) {
        // Adds this batch's product ids to the running set and returns the batch size, so
        // successive batches can be summed and checked for overlap.
        updater.mQueryList.forEach(product -> queried.add(product.getProductId()));
        return updater.mQueryList.size();
    }

    // Runs the main looper one message at a time, so the stand-in's cancel is still queued afterwards.
    private static void runUntilBillingFlowLaunched() throws InterruptedException {
        // A 10-second deadline turns a flow that never launches into a failed assertion instead of
        // an endless loop.
        long end = System.currentTimeMillis() + 10000;
        while (!logged("PrivonorMobileSDK", "Billing flow launched successfully.")) {
            assertTrue("billing flow not launched", System.currentTimeMillis() < end);
            // Work may still be coming from background threads, so an idle looper is polled rather
            // than treated as finished. runOneTask runs a single message so later ones stay
            // queued.
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
    }

    private static void pay(String productId) throws Exception {
        // Follows privonorPayment to billingClient to listener by reflection. It then reports an
        // OK purchase of the given product, as if the billing client had sent it.
        Object privonor = getField(RookSdk.Companion.get(), "privonorPayment");
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) getField(getField(privonor, "billingClient"), "listener");
        listener.onPurchasesUpdated(new BillingResult(BillingResult.OK, "OK"),
                List.of(new Purchase("order-7", "order-7", List.of(productId))));
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring of any message under the tag, not the whole message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static Object getField(Object owner, String name) throws Exception {
        // Looks the field up on the owner's runtime class.
        return field(owner.getClass(), name).get(owner);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        // setAccessible opens private ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
