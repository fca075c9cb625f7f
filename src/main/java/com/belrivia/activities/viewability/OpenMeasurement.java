/*
 * Wraps the IAB Open Measurement SDK to measure WebView ads. A session is built in a fixed order:
 * activate the SDK, create a partner, create an HTML session context from that partner and the
 * WebView, then create a configuration. The session is made from the context and configuration,
 * the WebView is registered, and the session is started. The enabled flag gates activation and
 * session creation. The adSession field links creation, impression reporting, start and finish.
 */
package com.belrivia.activities.viewability;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.iab.omid.library.verve.Omid;
import com.iab.omid.library.verve.adsession.AdEvents;
import com.iab.omid.library.verve.adsession.AdSession;
import com.iab.omid.library.verve.adsession.AdSessionConfiguration;
import com.iab.omid.library.verve.adsession.AdSessionContext;
import com.iab.omid.library.verve.adsession.Owner;
import com.iab.omid.library.verve.adsession.Partner;

public class OpenMeasurement {



    private AdSession adSession;
    private AdEvents adEvents;
    private Partner partner;
    private AdSessionContext adSessionContext;
    private AdSessionConfiguration adSessionConfiguration;
    private boolean activated;
    private boolean enabled;


    public OpenMeasurement(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only re-runs activation when enabled. Otherwise it returns the last stored result, which is
     * false until an activation succeeds. Any exception from the SDK is recorded as not activated.
     */
    public boolean isActivated(Context context) {
        try {
            if (enabled) {
                String version = Omid.getVersion();
                activated = Omid.activateWithOmidApiVersion(version, context);
            }
        } catch (Exception e) {
            activated = false;
        }
        return activated;
    }


    public void createAdSessionForVideo(WebView webView) {

        try {
            if (enabled) {
                // The video path activates with the application context, while the display path
                // uses the WebView's own context.
                isActivated(webView.getContext().getApplicationContext());
                // The partner has to exist before createContext, because the HTML session context
                // is built from it.
                createPartner();
                createContext(webView);
                createConfigurationForVideo();

                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                adSession.registerAdView(webView);
                startSession();

            }
        } catch (Exception e) {
            // getLocalizedMessage can be null, and Log.d with a null message may itself throw.
            Log.d("OMSDK", e.getLocalizedMessage());
        }
    }

    public void createAdSessionForDisplay(WebView webView) {
        try {
            if (enabled) {

                isActivated(webView.getContext());
                createPartner();
                createContext(webView);
                createConfigurationForDisplay();
                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                adSession.registerAdView(webView);
                startSession();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void impressionForBannerDisplay() {
        try {
            // Builds a new AdEvents from the current session on each call. If no session was
            // created, the library call fails and the exception is only printed.
            AdEvents adEvents = AdEvents.createAdEvents(adSession);
            adEvents.impressionOccurred();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void createPartner() {
        partner = Partner.createPartner("Verve", "4.0.0.001");
    }

    private void createContext(WebView webView) {
        final String customReferenceData = "";
        adSessionContext =
                AdSessionContext.createHtmlAdSessionContext(partner, webView, customReferenceData);
    }

    private void createConfigurationForDisplay() {
        // The display configuration passes NATIVE and null as owners.
        adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);
    }

    private void createConfigurationForVideo() {
        // The video configuration gives both owners to JAVASCRIPT.
        Owner mediaEventsOwner = Owner.JAVASCRIPT;
        Owner impressionOwner = Owner.JAVASCRIPT;
        adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(mediaEventsOwner, impressionOwner, false);
    }

    public void startSession() {
        try {
            if (adSession != null) {
                adSession.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopSession() {
        try {
            if (adSession != null) {
                adSession.finish();
                // Clearing the field makes a second stopSession, or a later startSession, a no-op
                // until a new session is created.
                adSession = null;
            }
        } catch (Exception e) {
        }
    }

}
