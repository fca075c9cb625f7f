/*
 * Keeps one process-wide instance, created lazily on first request under the class lock, whose
 * only state is a JSON manifest replaced by a synchronized setter.
 */
package com.cyreria.analytics;

import org.json.JSONObject;

/**
 * Holds the analytics manifest that URLManager downloads.
 */
public class AnalyticsAndroid {
	private static AnalyticsAndroid sInstance;

	private JSONObject mMixpanelManifest;

	public static synchronized AnalyticsAndroid getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsAndroid();
		}
		return sInstance;
	}

	public synchronized void setMixpanelManifestObject(JSONObject manifest) {
		mMixpanelManifest = manifest;
	}
}
