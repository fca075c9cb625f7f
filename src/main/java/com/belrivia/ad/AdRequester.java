/*
 * Turns either inline ad markup or a queue of demand sources into an Ad. Markup is parsed
 * directly. Otherwise, each source URL is filled with the zone, every macro, the ad type and the
 * size, then fetched over HTTP. The response is parsed with a JSON strategy or, failing that, a
 * VAST XML strategy, moving to the next source until one yields an ad or none remain. Ads fetched
 * from sources are cached per zone in adMap for getAd. Tracking events are recorded along the way,
 * and exceptions end in a null result instead of propagating.
 */
package com.belrivia.ad;

import com.belrivia.ad.pojos.Ad;
import com.belrivia.ad.pojos.AdMarkup;
import com.belrivia.ad.strategy.AdStrategy;
import com.belrivia.ad.strategy.JSONAdStrategy;
import com.belrivia.ad.strategy.VastAdStrategy;
import com.belrivia.logging.TrackingManager;
import com.belrivia.macros.Macros;
import com.belrivia.manifest.pojos.DemandSource;
import com.belrivia.networking.HttpInvoker;
import com.belrivia.utils.JSONUtils;
import com.belrivia.utils.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class for ad requesting
 */
public class AdRequester {

    /**
     * Keyed by zone; a later fetch for the same zone replaces the earlier ad.
     */
    private ConcurrentHashMap<String, Ad> adMap = new ConcurrentHashMap<>();

    /**
     * Synchronous getter for the ad by the zone
     *
     * @param target zone/target of the ad
     */
    public synchronized Ad getAd(String target) {
        // Unknown zones give null; a null target makes ConcurrentHashMap throw
        // NullPointerException.
        return adMap.containsKey(target) ? adMap.get(target) : null;
    }

    public Ad fetchAd(String target, Queue<DemandSource> demandSourceQueue, AdMarkup adMarkup, AdType adType, AdSize adSize) {
        Ad ad = null;
        try {
            // Inline markup bypasses the demand sources: the parsed ad is returned at once, is not
            // stored in adMap, and records no OnAdReady event.
            if (adMarkup != null) {
                ad = convertADMtoAd(adMarkup);
                return ad;
            } else {
                // Works on a copy so the caller's queue is not consumed. Each recursive call holds
                // one fewer source: with A, B and C where A fails, the next call sees only B and
                // C.
                Queue<DemandSource> demandSources = new LinkedList<>(demandSourceQueue);
                if (demandSources != null && !demandSources.isEmpty()) {
                    DemandSource demandSource = demandSources.remove();
                    if (demandSource != null) {
                        ad = fetchAdFromDemandSource(target, demandSource, adMarkup, adType, adSize);
                        if (ad != null) {
                            addAdToAdMap(ad, target);
                        }
                        // On failure, recurses with the remaining sources and returns that result
                        // directly, so OnAdReady is recorded once, by the call that found the ad.
                        if (ad == null) {
                            ad = fetchAd(target, demandSources, adMarkup, adType, adSize);
                            return ad;
                        }
                    }

                }
            }
        } catch (Exception e) {
        }
        if (ad != null) {
            adReadyEventCall();
        }
        return ad;
    }


    /**
     * Records OnAdUnavailable when the markup is empty or matches neither format; a download that
     * throws or returns null yields null without that event.
     */
    private Ad convertADMtoAd(AdMarkup adMarkup) {
        AdStrategy adStrategy;
        Ad ad = null;
        try {
            if (isValidResponse(adMarkup.getAdm())) {
                adStrategy = getAdStrategy(adMarkup.getAdm());
                if (adStrategy != null) {
                    ad = adStrategy.downloadAd(adMarkup.getAdm(), VerveHandler.getInstance().getVastURL());
                } else adFailedEventCall();
            } else adFailedEventCall();
        } catch (Exception e) {
        }
        return ad;
    }

    private Ad fetchAdFromDemandSource(String target, DemandSource demandSource, AdMarkup adMarkup, AdType adType, AdSize adSize) {
        AdStrategy adStrategy;
        String formatedURL;
        Ad ad = null;
        try {
            formatedURL = formatURLFromDemandSource(demandSource, target, adType, adSize);
            // Events go OnAdRequested, then AdReturned once the HTTP call returns, whatever its
            // content; an empty or unrecognised response adds OnAdUnavailable.
            adRequestEventCall();
            String response = getAdFromURL(formatedURL);
            adReturnedEventCall();
            if (isValidResponse(response)) {
                adStrategy = getAdStrategy(response);
                if (adStrategy != null) {
                    ad = adStrategy.downloadAd(response, VerveHandler.getInstance().getVastURL());
                } else adFailedEventCall();
            } else adFailedEventCall();
        } catch (Exception e) {
        }
        return ad;
    }

    /**
     * Formats valid url by sources and macros
     */
    private String formatURLFromDemandSource(DemandSource demandSource, String target, AdType adType, AdSize adSize) throws UnsupportedEncodingException {
        String url = null;
        if (demandSource != null && demandSource.getUrl() != null) {
            url = demandSource.getUrl();
            if (url.contains("%ZONE%")) {
                // Zones "_b", "_r" and "_i" are sent as an empty value. URLEncoder turns spaces
                // into "+", which is rewritten to "%20", so "my zone" becomes "my%20zone".
                String value = URLEncoder.encode((target.equals("_b") || target.equals("_r") || target.equals("_i")) ? "" : target, "UTF-8").replaceAll("\\+", "%20");
                url = url.replaceAll("%ZONE%", value);
            }
            // Macro keys act as regular expressions in replaceAll. URL encoding turns '$' and '\'
            // in the value into escapes, so the replacement text is taken literally.
            for (Map.Entry<String, String> entry : Macros.getInstance().getMap().entrySet()) {
                String value = URLEncoder.encode(entry.getValue(), "UTF-8").replaceAll("\\+", "%20");
                url = url.replaceAll(entry.getKey(), value);
            }
            if (url.contains("%PRODUCT%")) {
                String value = URLEncoder.encode(adType.toString(), "UTF-8").replaceAll("\\+", "%20");
                url = url.replaceAll("%PRODUCT%", value);
            }
            // MEDIUM_RECTANGLE gives "300x250"; FULLSCREEN gives an empty string, so the
            // placeholder is simply removed.
            if (url.contains("%AD_SIZE%")) {
                String value = URLEncoder.encode(adSize.getAdRequestValue(), "UTF-8").replaceAll("\\+", "%20");
                url = url.replaceAll("%AD_SIZE%", value);
            }
        }
        return url;
    }


    /**
     * Fetches ad with formated url
     *
     * @return Response in JSON or/and XML
     */
    private String getAdFromURL(String url) {
        HttpInvoker invoker = new HttpInvoker();
        return invoker.invoke(url);
    }

    private boolean isValidResponse(String response) {
        return response != null && !response.isEmpty();
    }

    /**
     * Based on the response it defines which strategy to use
     *
     * @return AdStrategy Object which fetches the ad
     */
    private AdStrategy getAdStrategy(String response) {
        AdStrategy strategy = null;
        if (response != null) {
            // JSON is tried before XML, so a response that parses as JSON never reaches the VAST
            // strategy; null means neither format matched.
            if (JSONUtils.toJson(response) != null) {
                strategy = new JSONAdStrategy();
            } else if (XMLUtils.toXML(response)) {
                strategy = new VastAdStrategy();
            }
        }
        return strategy;
    }

    /**
     * Adds new Ad to adMap - by Zone as Key
     *
     * @param ad     Request fetched Ad Object
     * @param target ad Key - Zone
     */
    private synchronized void addAdToAdMap(Ad ad, String target) {
        adMap.put(target, ad);
    }

    /**AdStatus Events**/

    /*
     * OnAdRequested
     */
    private void adRequestEventCall() {
        TrackingManager.getInstance().recordEvent("OnAdRequested");
    }

    /*
     * AdReturned
     */
    private void adReturnedEventCall() {
        TrackingManager.getInstance().recordEvent("AdReturned");
    }

    /*
     * OnAdReady
     */
    private void adReadyEventCall() {
        TrackingManager.getInstance().recordEvent("OnAdReady");
    }

    /*
     * OnAdUnavailable
     */
    private void adFailedEventCall() {
        TrackingManager.getInstance().recordEvent("OnAdUnavailable");
    }
}
