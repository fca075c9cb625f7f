/*
 * Hosts ad creatives in a WebView. Each init method applies the WebSettings, then attaches an
 * AdViewClient bound to either the full-screen AdViewActivity or a BannerAdView, then turns on
 * content debugging when the app is flagged debuggable. The activity path also adds an sdkVars
 * object, built from the Macros map, to the ad's JSON before the client is created. Loading a
 * creative uses whatever settings and client the init methods have already applied.
 */
package com.belrivia.activities.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belrivia.activities.AdViewActivity;
import com.belrivia.ad.pojos.Ad;
import com.belrivia.api.adview.BannerAdView;
import com.belrivia.macros.Macros;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdWebView extends WebView {

    private WebSettings webSettings;
    private AdViewClient adViewClient;

    public AdWebView(Context context) {
        super(context);
    }

    /**
     * setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process; it
     * exists from KitKat (API 19), and passing false leaves the current setting as it was.
     */
    public void enableWebViewDebugging(boolean debug) {
        if (debug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Steps run in this order: settings, client, debugging. An exception in any step is caught and
     * ends initialization, so the later steps are not done.
     */
    public void initWebView(Ad ad, AdViewActivity context) {
        try {
            initWebSettings();
            initWebClient(ad, context);
            enableWebViewDebugging(isAppDebuggable());
        } catch (Exception e) {
        }
    }

    public void initBannerWebView(Ad ad, BannerAdView bannerAdView) {
        try {
            initWebSettings();
            initWebClient(ad, bannerAdView);
            enableWebViewDebugging(isAppDebuggable());
        } catch (Exception e) {
        }
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the application flags; a null ApplicationInfo
     * counts as not debuggable.
     */
    private boolean isAppDebuggable() {
        ApplicationInfo info = getContext().getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * JavaScript is on and every load bypasses the cache. From API 17, media may play without a
     * user gesture, and from API 21, mixed HTTP content is allowed in compatibility mode.
     */
    public void initWebSettings() {
        webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    private void initWebClient(Ad ad, AdViewActivity context) throws Exception {
        if (ad.getJson() != null) {
            try {
                // For example, {"id":1} becomes {"id":1,"sdkVars":{...}}. A JSONException is
                // logged and the JSON is left as it was, so the client is still created.
                JSONObject json = new JSONObject(ad.getJson());
                json.put("sdkVars", getJSONObject());
                ad.setJson(json.toString());
            } catch (JSONException e) {
                Log.w("AdWebView", "Could not add sdkVars to ad JSON", e);
            }
        }
        adViewClient = new AdViewClient(ad, context);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(adViewClient);
        setWebChromeClient(new WebChromeClient());
    }

    /**
     * Unlike the activity overload, the banner path leaves the ad JSON untouched.
     */
    public void initWebClient(Ad ad, BannerAdView bannerAdView) {
        adViewClient = new AdViewClient(ad, bannerAdView);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(adViewClient);
        setWebChromeClient(new WebChromeClient());
    }

    public void loadCreative(String creative) {
        loadUrl(creative);
    }

    public void loadCreativeWithHTML(String baseUrl, String creative) {
        loadDataWithBaseURL(baseUrl, creative, "text/html", "UTF-8", null);
    }

    public static JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> map : Macros.getInstance().getMap().entrySet()) {
            // Strips every '%' and lowercases the key, so "%APP_ID%" becomes "app_id"; keys
            // differing only in case or percent signs collide, and one value overwrites the other.
            String str = map.getKey().replaceAll("%", "").toLowerCase();
            jsonObject.put(str, map.getValue());
        }
        return jsonObject;
    }

}
