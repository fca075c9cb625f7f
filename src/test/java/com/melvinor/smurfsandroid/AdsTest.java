/*
 * Robolectric tests that drive the ad bridge through CC_Android's native entry points. They check
 * the outcome by counting lines logged under the ad SDK classes' tags. Each test starts the game
 * through GameHost and fires one or more requests. It then idles or waits for posted work before
 * asserting counts of shows, loads, rewards and consent settings.
 */
package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertEquals;

import com.melvinor.smurfsandroid.adnetwork.ApplovinMaxMediation;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String MEDIATION = "AdNetworkMediation";

    @Test
    public void rewardedVideoPlaysAndRewardsWhenLoadedAndLoadsWhenNot() {
        GameHost.start();
        // Counts the loads made during start-up, so the assertion below measures only the load
        // this test causes.
        long loads = count("MaxRewardedAd", "loadAd");
        CC_Android.fromNative_FyberMediationRequestAndPlayRewardedVideo();
        // The first ad is still playing, so the second request finds none ready and loads one.
        CC_Android.fromNative_FyberMediationRequestAndPlayRewardedVideo();
        assertEquals(1, count("MaxRewardedAd", "showAd"));
        assertEquals(loads + 1, count("MaxRewardedAd", "loadAd"));
        // Lets the queued playback callbacks run, so the reward has been logged before it is
        // counted.
        GameHost.idle();
        assertEquals(1, count(MEDIATION, "ApplovinMaxMediation: onUserRewarded amount=1"));
    }

    @Test
    public void offerWallShowsReadyContentAndRequestsTheNextAfterDismissal() {
        GameHost.start();
        CC_Android.fromNative_FyberMediationShowOfferWall();
        CC_Android.fromNative_FyberMediationShowOfferWall();
        assertEquals(1, count("TJPlacement", "showContent OfferWall"));
        // The second call comes while content is showing. It neither shows again nor logs that no
        // offer is available.
        assertEquals(0, count(MEDIATION, "showOfferWall: no special Offer available"));
        GameHost.idle();
        CC_Android.fromNative_FyberMediationShowOfferWall();
        assertEquals(2, count("TJPlacement", "showContent OfferWall"));
    }

    @Test
    @Config(shadows = NativeCalls.Activity.class)
    public void earnedOfferWallCurrencyAddsUpAndIsResetWhenReported() throws Exception {
        GameHost.start();
        NativeCalls.calls.clear();
        // Reads the static earned-currency listener by reflection, so the test can deliver
        // currency the way the SDK would.
        Field field = Tapjoy.class.getDeclaredField("earnedCurrencyListener");
        field.setAccessible(true);
        TJEarnedCurrencyListener listener = (TJEarnedCurrencyListener) field.get(null);
        listener.onEarnedCurrency("Smurfberry", 5);
        // Earnings reach CCsettings asynchronously, so each running sum is awaited: 5, then 5 + 10
        // = 15.
        GameHost.waitFor(() -> stored() == 5);
        listener.onEarnedCurrency("Smurfberry", 10);
        GameHost.waitFor(() -> stored() == 15);
        // Reporting the reward hands the engine the whole 15 in one native call and resets the
        // stored amount to 0.
        CC_Android.fromNative_FyberMediationRequestOfferWallReward();
        GameHost.waitFor(() -> stored() == 0);
        assertEquals("[offer wall reward 15]", NativeCalls.calls.toString());
    }

    @Test
    public void chartboostShowsAReadyInterstitialOrRequestsOne() {
        GameHost.start();
        long loads = count("MaxInterstitialAd", "loadAd");
        CC_Android.fromNative_Chartboost(0);
        CC_Android.fromNative_Chartboost(0);
        GameHost.idle();
        assertEquals(1, count("MaxInterstitialAd", "showAd"));
        // One load for the second message, one after the shown ad was hidden.
        assertEquals(loads + 2, count("MaxInterstitialAd", "loadAd"));
    }

    @Test
    public void targetedAdsSetTheOfferWallConsent() {
        GameHost.start();
        CC_Android.fromNative_SetTargetedAdsEnabled(true);
        assertEquals("userConsent=TRUE", lastConsent());
        CC_Android.fromNative_SetTargetedAdsEnabled(false);
        assertEquals("userConsent=FALSE", lastConsent());
    }

    private static int stored() {
        // A default of -1 tells an absent key apart from a stored zero.
        return SmurfsAndroid.CCsettings.getInt(ApplovinMaxMediation.ON_CURRENCY_GRANTED, -1);
    }

    private static String lastConsent() {
        // Keeps the last userConsent line, or null when none was logged, since each toggle appends
        // another line.
        return ShadowLog.getLogsForTag("TJPrivacyPolicy").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("userConsent=")).reduce((a, b) -> b).orElse(null);
    }

    private static long count(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(prefix)).count();
    }
}
