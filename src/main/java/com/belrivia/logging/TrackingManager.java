/*
 * Sends tracking pings for named events on a background thread pool. The monitoring config
 * supplies the base URL and path, and Macros supplies the values that replace placeholders in that
 * URL before a GET is sent. recordEvent only sends once setMonitoring has supplied a config with a
 * non-null base URL; events recorded earlier are dropped, not queued.
 */
package com.belrivia.logging;

import com.belrivia.macros.MacroStrings;
import com.belrivia.macros.Macros;
import com.belrivia.manifest.pojos.Monitoring;
import com.belrivia.manifest.pojos.Performance;
import com.belrivia.networking.HttpInvoker;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class TrackingManager {

    /**
     * Lazily created shared instance; getInstance is synchronized so concurrent first calls build
     * only one.
     */
    private static TrackingManager trackingManager = null;
    private Monitoring monitoring;
    private Performance performance;
    private ExecutorService executorService;

    public static synchronized TrackingManager getInstance() {
        if (trackingManager == null)
            trackingManager = new TrackingManager();
        return trackingManager;
    }

    /**
     * The constructor is public, so other instances can exist, each with its own cached thread
     * pool.
     */
    public TrackingManager() {
        executorService = Executors.newCachedThreadPool();
    }

    public void setMonitoring(Monitoring monitoring) {
        this.monitoring = monitoring;
    }

    public void setPerformance(Performance performance) {
        this.performance = performance;
    }

    /**
     * Returns at once; the URL is built and sent on a pool thread, so the monitoring config is
     * read when the task runs, not when the event is recorded.
     */
    public void recordEvent(final String event) {

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (monitoring != null && monitoring.getBaseURL() != null) {
                    String url = TrackingManager.this.monitoring.getBaseURL() + TrackingManager.this.monitoring.getUri_content();
                    url = replaceAdMacros(event, url);

                    new HttpInvoker().get(url, null);
                }
            }
        });
    }

    /**
     * Macro keys are passed to replaceAll, so they act as regex patterns; quoteReplacement keeps
     * any '$' or '\' in values literal.
     */
    private String replaceAdMacros(String event, String url) {

        Map<String, String> macroMap = Macros.getInstance().getMap();

        for (String item : macroMap.keySet()) {
            if (url.contains(item) && Macros.getInstance().getMap().get(item) != null)
                url = url.replaceAll(item, Matcher.quoteReplacement(Macros.getInstance().get(item)));
        }

        // Unlike the first pass, keys missing from the map are still replaced, because Macros.get
        // returns an empty string for them.
        for (String item : MacroStrings.AD_FIELDS) {
            if (url.contains(item))
                url = url.replaceAll(item, Matcher.quoteReplacement(Macros.getInstance().get(item)));
        }

        // For example, recordEvent("OnAdReady") puts "OnAdReady" wherever the event-name
        // placeholder appears.
        url = url.replaceAll(MacroStrings.EVENT_NAME, Matcher.quoteReplacement(event));

        return url;
    }
}
