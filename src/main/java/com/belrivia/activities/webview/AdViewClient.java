package com.belrivia.activities.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrivia.R;
import com.belrivia.activities.AdViewActivity;
import com.belrivia.activities.ClickOutActivity;
import com.belrivia.ad.pojos.Ad;
import com.belrivia.api.adview.BannerAdView;
import com.belrivia.utils.Utils;

import org.json.JSONObject;

public class AdViewClient extends WebViewClient {

	private AdViewActivity adViewActivity;
	private BannerAdView bannerAdView;
	private Ad ad;
	private boolean isRedirectEnabled;

	public AdViewClient(Ad ad, AdViewActivity adView) {
		this.ad = ad;
		this.adViewActivity = adView;
	}

	public AdViewClient(Ad ad, BannerAdView adView) {
		this.ad = ad;
		this.bannerAdView = adView;
	}


	@Override
	public void onPageFinished(WebView view, String url) {
		// A JSON payload takes precedence; VAST is used only when getJson is null. Any exception
		// is printed and loading carries on.
		if (ad != null) {
			try {
				if (ad.getJson() != null) {
					passPayloadForJSON(view);
				} else {
					passPayloadForVAST(view);
				}
				sendIsVisibleForFullScreenAd(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private void passPayloadForJSON(WebView view) throws Exception {
		JSONObject json = new JSONObject(ad.getJson());
		json.put("sdkName", "Verve-1.0");
		if (bannerAdView != null) {
			json.put("api", "banner");
		} else {
			json.put("api", "fullscreen");
		}
		view.loadUrl("javascript:receivePayload(" + json + ")");

		if (bannerAdView != null) {
			// For banners, the scrollable state and visibility are sent after the payload has been
			// delivered.
			bannerAdView.setScrollableState();
			bannerAdView.sendWebViewIsVisible();
		}
	}

	private void passPayloadForVAST(WebView view) throws Exception {
		if (ad.getVast() != null) {
			// The VAST payload is always labelled fullscreen.
			JSONObject jsonObject = AdWebView.getJSONObject();
			jsonObject.put("sdkName", "Verve-1.0");
			jsonObject.put("api", "fullscreen");
			view.loadUrl("javascript:receivePayload(" + jsonObject + ")");
		}
	}

	private void sendIsVisibleForFullScreenAd(WebView view) {
		if (adViewActivity != null) {
			view.loadUrl("javascript:MBRIX." + "isAdVisible(" + true + ")");
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			// Handlers are matched in order, and each URL runs at most one branch. Any exception a
			// handler throws, such as parse errors, is swallowed.
			if (url.startsWith("bridge://")) {
				//javaScript callbacks from webview
				if (url.equals("bridge://expanded")) {
					bannerAdView.showWebview();
				} else if (url.startsWith("bridge://calendar_")) {
					Log.d("bridge-url-calls", "CALENDAR");

				} else if (url.equals("bridge://camera")) {
					Log.d("bridge-url-calls", "Camera");

				} else if (url.startsWith("bridge://vibrate_")) {
					Log.d("bridge-url-calls", "vibrate_");
					vibrate(url);

				} else if (url.equals("bridge://landscape")) {
					Log.d("bridge-url-calls", "setLandscape orientation");
					landscape();

				} else if (url.equals("bridge://portrait")) {
					Log.d("bridge-url-calls", "portrait");
					portrait();

				} else if (url.startsWith("bridge://command")) {
					// ignored

				} else if (url.equals("bridge://allow-back")) {
					Log.d("bridge-url-calls", "allow-back");
					back();

				} else if (url.startsWith("bridge://metrics")) {
					// ignored

				} else if (url.startsWith("bridge://optin")) {
					beginOM(url);

				} else if (url.startsWith("bridge://open?url=")) {
					click(url);

				} else if (url.startsWith("bridge://expand=")) {
					expand(url);

				} else if (url.startsWith("bridge://expandPercent=")) {
					expandPercent(url);

				} else if (url.equals("bridge://collapse")) {
					collapse();

				} else if (url.equals("bridge://enableRedirect")) {
					// Only URLs that are not bridge commands or intent schemes are affected by
					// this flag, and it is never reset.
					isRedirectEnabled = true;

				} else if (url.equals("bridge://reward")) {
					reward();

				} else if (url.equals("bridge://deviceData")) {
					sendDeviceData();

				} else if (url.equals("bridge://close")) {
					close();
				}
			} else if (isIntentAction(url)) {
				//intent for SMS, phone or email
				openIntent(url);

			} else if (isRedirectEnabled) {
				//spawn the new window for redirect url's
				if (adViewActivity != null) {
					openURLinNewWebViewUsingAdView(url);
				} else if (bannerAdView != null) {
					openURLinNewWebViewUsingBanner(url);
				}
			}
		} catch (Exception e) {
		}

		// Always returns true, so the WebView itself never navigates. URLs that match nothing are
		// dropped.
		return true;
	}


	private void vibrate(String url) {
		if (adViewActivity != null) {
			String[] duration = url.split("_");
			adViewActivity.vibrateDevice(Long.valueOf(duration[1]));
		}
	}

	private void landscape() {
		if (adViewActivity != null) {
			// Orientation requests are skipped on API level 26.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				adViewActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
	}

	private void portrait() {
		if (adViewActivity != null) {
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				adViewActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	}

	private void back() {
		if (adViewActivity != null) {
			adViewActivity.setBackButtonEnabled(true);
		}
	}

	private void click(String url) {
		if (adViewActivity != null) {
			openClickOut(url);
		} else if (bannerAdView != null) {
			openClickOut(url);
		}
	}

	private void openClickOut(String url) {
		String[] urlArray = url.split("url=", 2);
		if (urlArray != null && urlArray.length > 1 && urlArray[1] != null) {
			int localIndex = urlArray[1].lastIndexOf("&local=");
			String[] clickArray = localIndex < 0 ? new String[]{urlArray[1], ""}
					: new String[]{urlArray[1].substring(0, localIndex), urlArray[1].substring(localIndex + "&local=".length())};
			if (clickArray != null && clickArray[0] != null && clickArray[1] != null) {
				if (clickArray[1].equals("true")) {
					try {
						if (adViewActivity != null) {
							openURLinNewWebViewUsingAdView(clickArray[0]);
						}
						if (bannerAdView != null) {
							openURLinNewWebViewUsingBanner(clickArray[0]);
						}
					} catch (ActivityNotFoundException ex) {
						if (adViewActivity != null) {
							openURLUsingAdViewActivity(clickArray[0]);
						}
						if (bannerAdView != null) {
							openURLUsingBannerContext(clickArray[0]);
						}
					}
				} else {
					if (adViewActivity != null) {
						openURLUsingAdViewActivity(clickArray[0]);
					}
					if (bannerAdView != null) {
						openURLUsingBannerContext(clickArray[0]);
					}
				}
			}
		}

	}

	private void openURLinNewWebViewUsingAdView(String url) {
		Intent intent = new Intent(this.adViewActivity, ClickOutActivity.class);
		intent.putExtra("url", url);
		if (ad.getCopy() != null && ad.getCopy().getBrandName() != null) {
			intent.putExtra("title", ad.getCopy().getBrandName());
		}
		adViewActivity.startActivity(intent);
		// Animations are only applied if the R$anim class exists at runtime and both resources
		// resolve through Utils.isResource.
		try {
			// nested classes are looked up with '$'
			Class.forName("com.belrivia.R$anim");
		} catch (ClassNotFoundException e) {
			return;
		}
		if (Utils.isResource(adViewActivity, R.anim.slide_in) && Utils.isResource(adViewActivity, R.anim.slide_out)) {
			adViewActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	private void openURLUsingAdViewActivity(String url) {
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the intent start its activity from the given context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			adViewActivity.startActivity(intent);
		}
	}

	private void openURLinNewWebViewUsingBanner(String url) {
		if (url != null) {
			// The banner's context must be an Activity for the transition cast that follows the
			// start call.
			Intent intent = new Intent(bannerAdView.getContext(), ClickOutActivity.class);
			intent.putExtra("url", url);
			if (ad.getCopy() != null && ad.getCopy().getBrandName() != null) {
				intent.putExtra("title", ad.getCopy().getBrandName());
			}
			bannerAdView.getContext().startActivity(intent);
			((Activity) bannerAdView.getContext()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	private void openURLUsingBannerContext(String url) {
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			bannerAdView.getContext().startActivity(intent);
		}
	}

	private void expand(String url) {
		if (bannerAdView != null) {
			String[] urlArray = url.split("expand=");
			if (urlArray != null && urlArray[1] != null) {
				String[] touch = urlArray[1].split("&touch=");
				if(touch[0] != null && touch[1] != null) {
					float zone = Float.valueOf(touch[0]);
					bannerAdView.expandBanner(zone, Boolean.valueOf(touch[1]));
				}
			}
		}
	}

	private void expandPercent(String url) {
		if (bannerAdView != null) {
			String[] urlArray = url.split("expandPercent=");
			if (urlArray != null && urlArray[1] != null) {
				String[] touch = urlArray[1].split("&touch=");
				if(touch[0] != null && touch[1] != null) {
					int zone = Integer.valueOf(touch[0]);
					bannerAdView.expandBannerViaPercent(zone, Boolean.valueOf(touch[1]));
				}
			}
		}
	}

	private void beginOM(String url) {
		String isVideo = "bridge://optin\\?";
		String[] strings = url.split(isVideo);
		boolean video_is_on = false;
		if (strings != null) {
			if (strings.length > 1 && "video".equals(strings[1])) {
				video_is_on = true;
			}
			if (adViewActivity != null) {
				adViewActivity.beginOM(video_is_on);
			}
			if (bannerAdView != null) {
				bannerAdView.beginOM(video_is_on);
			}
		}
	}

	private void reward() {
		if (adViewActivity != null) {
			adViewActivity.setRewarded(true);
		}
		if (bannerAdView != null) {
			bannerAdView.setRewarded(true);
		}
	}

	private void collapse() {
		if (bannerAdView != null) {
			bannerAdView.collapseWebViewToBanner();
		}
	}

	private void sendDeviceData() {
		if (bannerAdView != null) {
			bannerAdView.sendDeviceData();
		}
		if (adViewActivity != null) {
			adViewActivity.sendDeviceData();
		}
	}

	private void close() {
		if (adViewActivity != null) {
			adViewActivity.close();
		} else if (bannerAdView != null) {
		}
	}

	private boolean isIntentAction(String url) {
		return url.startsWith("tel:") ||
				url.startsWith("sms:") ||
				url.startsWith("smsto:") ||
				url.startsWith("mailto:") ||
				url.startsWith("mms:") ||
				url.startsWith("mmsto:") ||
				url.startsWith("fb:") ||
				url.startsWith("twitter:") ||
				url.startsWith("maps:");
	}

	private void openIntent(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Context context = null;
			// If both targets were set, the banner's context would win. With no context the call
			// throws, and the exception is swallowed.
			if (adViewActivity != null) {
				context = adViewActivity;
			}

			if (bannerAdView != null) {
				context = bannerAdView.getContext();
			}
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

}
