/*
 * Forwards the device's media volume to ad web content whenever a system setting changes. Each
 * instance serves exactly one target, a fullscreen AdViewActivity or a BannerAdView, chosen by the
 * constructor. The other field stays null, and each method checks which one is set.
 * registerService starts the callbacks and unregisterService stops them.
 */
package com.belrivia.activities.viewability;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.belrivia.activities.AdViewActivity;
import com.belrivia.api.adview.BannerAdView;

public class VolumeContentObserver extends ContentObserver {

	private AudioManager audioManager;
	private AdViewActivity adViewActivity;
	private BannerAdView bannerAdView;

	public VolumeContentObserver(Handler handler, AdViewActivity adViewActivity) {
		super(handler);
		this.adViewActivity = adViewActivity;
		audioManager = (AudioManager) adViewActivity.getSystemService(Context.AUDIO_SERVICE);
	}

	public VolumeContentObserver(Handler handler, BannerAdView adView) {
		super(handler);
		this.bannerAdView = adView;
		audioManager = (AudioManager) adView.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public float currentVolumeRightNow(){
		// The float cast comes before the division, so 7 of 15 gives about 0.467 instead of
		// integer 0.
		return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean deliverSelfNotifications() {
		// Changes made by this observer itself are not delivered.
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Every change under Settings.System reaches this method, not only volume changes, so the
		// current volume is re-sent each time.
		if (adViewActivity != null) {
			adViewActivity.setVolumeForJS(currentVolumeRightNow());
		} else if (bannerAdView != null) {
			bannerAdView.setVolumeForJS(currentVolumeRightNow());
		}
    }

	public void registerService() {
		if (adViewActivity != null) {
			// The activity path registers and unregisters on the application context's resolver;
			// the banner path uses the view's context.
			adViewActivity.getApplicationContext().getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true, this);
		} else if (bannerAdView != null) {
			bannerAdView.getContext().getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true, this);
		}
	}

	public void unregisterService() {
		if (adViewActivity != null) {
			adViewActivity.getApplicationContext().getContentResolver().unregisterContentObserver(this);
		} else if (bannerAdView != null) {
			bannerAdView.getContext().getContentResolver().unregisterContentObserver(this);
		}
	}

}
