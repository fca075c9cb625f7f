package com.belrivia.api.adview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.belrivia.activities.scroll.CompositeScrollListener;
import com.belrivia.activities.scroll.OnListGridScrollListener;
import com.belrivia.activities.scroll.OnRecycleScrollListener;
import com.belrivia.activities.scroll.OnWebScrollListener;
import com.belrivia.activities.viewability.OpenMeasurement;
import com.belrivia.activities.viewability.VolumeContentObserver;
import com.belrivia.activities.webview.AdWebView;
import com.belrivia.ad.AdSize;
import com.belrivia.ad.AdType;
import com.belrivia.ad.VerveHandler;
import com.belrivia.ad.pojos.Ad;
import com.belrivia.ad.pojos.AdMarkup;
import com.belrivia.listeners.IVerveAPIListener;
import com.belrivia.listeners.IVerveCallback;
import com.belrivia.logging.TrackingManager;
import com.belrivia.macros.Macros;
import com.belrivia.utils.Utils;

import fgl.android.support.annotation.NonNull;
import fgl.android.support.annotation.Nullable;
import fgl.android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for creating Banner for Verve SDK.
 * This class extends {@link FrameLayout}
 */
@SuppressWarnings("unused")
public class BannerAdView extends FrameLayout implements IVerveCallback {
	
	/**
	 * Constant for maximum value of autoFetch Interval value in milliseconds
	 */
	public static final int AUTOREFRESH_MAX	= 30000;
	/**
	 * Constant for minimum value of autoFetch Interval value in milliseconds
	 */
	public static final int AUTOREFRESH_MIN	= 15000;
	/**Timer to used to autofetch banners*/
	private Timer timer;
	/**TimerTask used with timer for autofetching banners*/
	private TimerTask timerTask;
	/**AutoFetch Interval value in milliseconds*/
	private int autoFetchInterval = AUTOREFRESH_MIN;
	/**Flag to check if banner is autofetched or not*/
	private boolean autoFetch;
	/**WebView to render Ads creatives*/
	private AdWebView adWebView;
	/**Root Layout of {@link BannerAdView}*/
	private FrameLayout rootLayout;
	/**App ID*/
	private String appID;
	/**Height of expanded WebView in pixles*/
	private int expandedHeightPixels;
	/**Width of expanded WebView in pixles*/
	private int expandedWidthPixels;
	/**Height of {@link BannerAdView} in pixles*/
	private int heightPixels;
	/**Width of {@link BannerAdView} in pixles*/
	private int widthPixels;
	/**Ad Zone selected for {@link BannerAdView}*/
	private String zone;
	/**{@link AdSize} for {@link BannerAdView}*/
	private AdSize adSize;
	/**Flag to check if webview is expanded to full screen mode*/
	private boolean overrideTouch;
	/**Instance of {@link OpenMeasurement} for IAB integration */
	private OpenMeasurement openMeasurement;
	/**
	 * An instance of {@link VolumeContentObserver}
	 * which observes volume changes
	 * */
	private VolumeContentObserver volumeContentObserver;

	private boolean rewarded;

	//KPI Segment
	private boolean isInsideInteractionView;
	private OnRecycleScrollListener onRecyclerScrollListener;
	private OnWebScrollListener onWebScrollListener;
	private OnListGridScrollListener onListGridScrollListener;
	private CompositeScrollListener compositeScrollListener;
	private boolean isTouchInteractionSet;
	private WeakReference<AbsListView.OnScrollListener> userDefinedListener;
	private WeakReference<View> viewWeakReference;

	/**
	 * A listener interface used to forward ad event callbacks to
	 * publisher
	 */
	private IVerveAPIListener iVerveAPIListener;

	/**
	 * Instantiates a new banner ad view.
	 *
	 * @param context
	 *            the context
	 */
	public BannerAdView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new banner ad view.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attributes
	 */
	public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		try{
			// In the layout editor the SDK is skipped entirely.
			if(isInEditMode()){
				return;
			}
			if(attrs != null){
				setAttributesForKeys(attrs);
				if (isValid()) {
					VerveHandler.getInstance().setiVerveCallback(this);
					init();
					loadBannerAd(zone);
					setBackgroundColor(Color.TRANSPARENT);
				}
			}else{
				// With no attributes, a white 100 px placeholder is shown instead of an ad.
				View v = new View(context);
				FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 100);

				setBackgroundColor(Color.WHITE);

				this.addView(v, lp);
			}
		}catch(Exception e){}
	}

	/**
	 * Instantiates a new banner ad view.
	 * 
	 * @param context
	 *            the context
	 * @param appID
	 *            the app id
	 * @param adSize
	 *            the add size
	 */
	public BannerAdView(Context context, String appID, AdSize adSize, IVerveAPIListener iVerveListener) {
		super(context);
		try{

			// mandatory check for passing parameter
			if (appID != null && adSize != null) {
				this.appID = appID;
				this.adSize = adSize;

				if (isValid()) {
					VerveHandler.getInstance().setiVerveCallback(this);
					this.iVerveAPIListener = iVerveListener;

					init();

					setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}catch(Exception e){}
	}

	/**
	 * this method will get the custom attributes of {@link BannerAdView} from
	 * Attribute
	 * 
	 * @param attrs
	 *            {@link AttributeSet}
	 */
	private void setAttributesForKeys(AttributeSet attrs) {
		// get the set key value
		zone = getAttributeStringValue(attrs, "ad_keyword");

		// get the app id value
		appID = getAttributeStringValue(attrs, "app_id");

		// get the adsize value
		adSize = getAdSize(attrs);
	}

	/**
	 * Gets the attribute string value.
	 * 
	 * @param attributes
	 *            {@link AttributeSet}
	 * @param name
	 *            the name
	 * @return the attribute string value
	 */
	private String getAttributeStringValue(AttributeSet attributes, String name) {
		String value = null;
		try {
			value = attributes.getAttributeValue(
					"http://schemas.android.com/apk/res-auto", name);
			// Values are read from the res-auto namespace first, then from the library namespace.
			if (value == null) {
				value = attributes.getAttributeValue(
						"http://schemas.android.com/apk/lib/com.belrivia", name);
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Gets the ad size.
	 * 
	 * @param attrs
	 *            {@link AttributeSet}
	 * @return the ad size
	 *            {@link AdSize}
	 */
	private AdSize getAdSize(AttributeSet attrs) {
		AdSize adSize = null;
		try {
			int adSizeIndex = attrs.getAttributeListValue(
					"http://schemas.android.com/apk/res-auto", "ad_size",
					AdSize.names(), 0);
			// Index 0 doubles as "not found", so the first AdSize name in res-auto still triggers
			// the fallback lookup.
			if (adSizeIndex == 0) {
				adSizeIndex = attrs.getAttributeListValue(
						"http://schemas.android.com/apk/lib/com.belrivia", "ad_size",
						AdSize.names(), 0);
			}
			// An out-of-range index is caught and leaves adSize null, which isValid rejects.
			adSize = AdSize.values()[adSizeIndex];
		} catch (Exception e) {
		}
		return adSize;
	}

	/**
	 * Checks if is valid.
	 * 
	 * @return true, if is valid
	 */
	private boolean isValid() {
		boolean result = true;
		// Only appID and adSize are checked; a null zone passes.
		if (appID == null || adSize == null) {
			result = false;
			Log.e("VerveSDK",
					"Please enter a valid appID, ad_keyword and adsize");
		}
		return result;
	}

	/**
	 * initialise to display the Ad
	 */
	private void init() {

		// init builds the views only once; loadBannerAd nulls adWebView first so that a fresh
		// WebView is created.
		if (adWebView == null) {
			overrideTouch = false;
			rewarded = false;
			DisplayMetrics displayMetrics = new DisplayMetrics();

			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int dh = displayMetrics.heightPixels;
			int dw = displayMetrics.widthPixels;
			// The shorter display side is used, so in landscape the banner keeps its portrait
			// width.
			int screenWidth = (dw < dh) ? dw : dh;
			rootLayout = new FrameLayout(getContext());
			rootLayout.setBackgroundColor(Color.TRANSPARENT);
			// Height in px is derived from the screen width and the AdSize aspect ratio,
			// truncating to whole dp before converting back. Example: screen 1080x1920 at density
			// 3.0 gives width 360 dp; with an AdSize of 320 by 50 that is 360 × 50/320 = 56.25,
			// which becomes 56 dp, which becomes 168 px.
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, dpToPx((int)(screenWidth / displayMetrics.density * ((float) adSize.getHeight() / adSize.getWidth())))));
			widthPixels = screenWidth;
			// heightPixels must match the height given to rootLayout, because dispatchTouchEvent,
			// collapseWebViewToBanner and sendDeviceData rely on it.
			heightPixels = dpToPx((int)(screenWidth / displayMetrics.density * ((float) adSize.getHeight()/ adSize.getWidth())));
			addView(rootLayout);

			adWebView = new AdWebView(getContext());
			adWebView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, dpToPx((int)(screenWidth / displayMetrics.density * ((float) adSize.getHeight()/ adSize.getWidth())))));
			adWebView.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			rootLayout.addView(adWebView);

			adWebView.bringToFront();
			openMeasurement = new OpenMeasurement(Macros.getInstance().isOMEnabled());
			volumeContentObserver = new VolumeContentObserver(new Handler(), this);
			volumeContentObserver.registerService();
		}
	}

	/**
	 *show WebView
	 */
	public void showWebview() {
		if(adWebView != null){
			adWebView.setVisibility(View.VISIBLE);
		}
	}

	/*
	converting dp to pixles
	 */
	private int dpToPx(int dp) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// Results are rounded to the nearest pixel. Example: 56 dp at density 2.625 is 147 px.
		return Math.round((float) dp * density);
	}
	
	/**
	 * Sets the viewID on which you the ad to be observed and decide the logic to load the next ad
	 * View should be either {@link RecyclerView}, {@link ListView} or {@link GridView} 
	 * @param recyclerView {@link RecyclerView}
	 */
	public void setViewInteraction(RecyclerView recyclerView) {

		this.isInsideInteractionView = viewContainsAdView(recyclerView);

		if (recyclerView != null) {

			this.viewWeakReference		= new WeakReference<>(recyclerView);
			this.isTouchInteractionSet 	= true;

			// The previous listener is removed so that repeated calls do not stack listeners.
			if (onRecyclerScrollListener != null) {
				recyclerView.removeOnScrollListener(onRecyclerScrollListener);
			}

			onRecyclerScrollListener = new OnRecycleScrollListener(recyclerView, this);

			if (checkCompatibility(recyclerView, "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
				recyclerView.addOnScrollListener(onRecyclerScrollListener);
			} else if (checkCompatibility(recyclerView, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
				recyclerView.setOnScrollListener(onRecyclerScrollListener);
			}
		}
	}

	public void setViewInteraction(WebView web) {

		this.isInsideInteractionView = viewContainsAdView(web);

		if (web != null) {

			this.viewWeakReference = new WeakReference<>(web);
			this.isTouchInteractionSet = true;

			this.onWebScrollListener = new OnWebScrollListener(web, false, this);
			web.getViewTreeObserver().addOnScrollChangedListener(this.onWebScrollListener);
		}
	}

	public void setViewInteraction(ScrollView web) {

		this.isInsideInteractionView = viewContainsAdView(web);

		if (web != null) {

			this.viewWeakReference = new WeakReference<>(web);
			this.isTouchInteractionSet = true;

			this.onWebScrollListener = new OnWebScrollListener(web, false, this);
			web.getViewTreeObserver().addOnScrollChangedListener(this.onWebScrollListener);
		}
	}

	public void setViewInteraction(HorizontalScrollView web) {

		this.isInsideInteractionView = viewContainsAdView(web);

		if (web != null) {

			this.viewWeakReference = new WeakReference<>(web);
			this.isTouchInteractionSet = true;

			this.onWebScrollListener = new OnWebScrollListener(web, false, this);
			web.getViewTreeObserver().addOnScrollChangedListener(this.onWebScrollListener);
		}
	}


	/**
	 * Sets the viewID on which you the ad to be observed and decide the logic to load the next ad
	 * @param listView {@link ListView}
	 */
	public void setViewInteraction(ListView listView) {
		setViewInteraction(listView, null);
	}

	public void setViewInteraction(ListView listView, AbsListView.OnScrollListener onScrollListener) {

		this.isInsideInteractionView = viewContainsAdView(listView);

		if (listView != null) {

			this.viewWeakReference = new WeakReference<>(listView);
			this.isTouchInteractionSet = true;

			this.onListGridScrollListener = new OnListGridScrollListener();

			if (onScrollListener != null) {

				// Only a weak reference is kept; the list view itself holds the listener strongly
				// through the composite.
				this.userDefinedListener = new WeakReference<>(onScrollListener);
				compositeScrollListener = new CompositeScrollListener();

				compositeScrollListener.registerListener(onScrollListener);
				compositeScrollListener.registerListener(onListGridScrollListener);

				// AbsListView holds a single OnScrollListener, so the composite lets both the
				// app's listener and the SDK's listener receive events.
				listView.setOnScrollListener(compositeScrollListener);

			} else {
				listView.setOnScrollListener(onListGridScrollListener);
			}
		}
	}

	/**
	 * Sets the viewID on which you the ad to be observed and decide the logic to load the next ad
	 * View should be {@link GridView}
	 * @param gridView {@link GridView}
	 */
	public void setViewInteraction(GridView gridView) {
		setViewInteraction(gridView, null);
	}

	public void setViewInteraction(GridView gridView, AbsListView.OnScrollListener absListViewListener) {

		this.isInsideInteractionView = viewContainsAdView(gridView);

		if (gridView != null) {

			this.viewWeakReference = new WeakReference<>(gridView);
			this.isTouchInteractionSet = true;

			this.onListGridScrollListener = new OnListGridScrollListener();

			if (absListViewListener != null) {

				this.userDefinedListener = new WeakReference<>(absListViewListener);
				this.compositeScrollListener = new CompositeScrollListener();

				this.compositeScrollListener.registerListener(absListViewListener);
				this.compositeScrollListener.registerListener(onListGridScrollListener);

				gridView.setOnScrollListener(this.compositeScrollListener);

			} else {
				gridView.setOnScrollListener(onListGridScrollListener);
			}
		}
	}

	/**
	 * Method to check if AdViewID in the hierarchy of containerView
	 * @param containerView {@link View} containing Child View
	 * @return true if containerView is the ancestor of adViewID | false if not
	 */
	private boolean viewContainsAdView(View containerView) {
		View temp = this;

		while (temp != null) {

			// Views are matched by ID, starting with this view itself. containerView must not be
			// null.
			if (containerView.getId() == temp.getId()) {
				return true;
			}

			ViewParent tempA = temp.getParent();

			// The walk stops at the first parent that is not a View, such as the view root.
			if (tempA instanceof View) {
				temp = (View) temp.getParent();
			} else {
				temp = null;
			}
		}

		return false;
	}

	/**
	 * getMethod finds only public methods, including inherited ones. This picks whichever
	 * scroll-listener method the bundled RecyclerView has.
	 */
	private boolean checkCompatibility(Object object, String method, Class<?>... classes) {
		boolean methodPresent = false;
		try {
			object.getClass().getMethod(method, classes);
			methodPresent = true;
		} catch (NoSuchMethodException e) {
			methodPresent = false;
		}
		return methodPresent;
	}
	
	/**
	 * set whether the banner should be autoloaded after particular interval and called autofetchInterval method to set a particular interval
	 * @param autoFetch {@link boolean} auto fetching of add if true
	 */
	public void setAutoFetch(boolean autoFetch) {
		this.autoFetch = autoFetch;
	}

	/**
	 * sets the ad auto fetching interval within limits
	 * @param autoFetchInterval {@link int} autoFetchInterval
	 */
	public void setAutoFetchInterval(int autoFetchInterval) {
		// Accepted range is greater than 15000 and up to 30000 ms. setAutoFetch(true) must be
		// called first, or the interval is ignored and no timer starts.
		if (autoFetchInterval > AUTOREFRESH_MIN
				&& autoFetchInterval <= AUTOREFRESH_MAX
				&& autoFetch) {
			this.autoFetchInterval = autoFetchInterval;

			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timerTask = new TimerTask() {

				@Override
				public void run() {
					// views must be changed on the UI thread
					post(new Runnable() {

						@Override
						public void run() {
							if (zone != null) {
								removeAll();
								loadBannerAd(zone);
							}
						}
					});
				}
			};
			// The first refresh always fires after AUTOREFRESH_MAX (30 s), whatever the interval;
			// it then repeats every autoFetchInterval ms.
			timer.scheduleAtFixedRate(timerTask, AUTOREFRESH_MAX, this.autoFetchInterval);
		}
	}

	/**
	 * Expand WebView Height to Ad's Height to {@link BannerAdView} height
	 * @param heightDpToExpand {@link float} expanding to the height in dp
	 * @param shouldTouchBeOverride {@link boolean} override Touch if true
	 */
	public void expandBanner(float heightDpToExpand, boolean shouldTouchBeOverride) {
		this.overrideTouch = shouldTouchBeOverride;
		// The dp value is truncated before conversion, so 90.7 dp becomes 90 dp.
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, dpToPx((int) heightDpToExpand)));
		adWebView.setLayoutParams(
				new FrameLayout.LayoutParams(widthPixels, dpToPx((int) heightDpToExpand)));
		// A non-zero expandedHeightPixels is what sendDeviceData treats as expanded mode.
		expandedHeightPixels = dpToPx((int) heightDpToExpand);
		expandedWidthPixels = widthPixels;
		adWebView.loadUrl("javascript:MBRIX.onWebViewExpanded(" + heightDpToExpand + ")");
	}

	/**
	 * Expand WebView Height to Ad's Height to {@link BannerAdView} height
	 * @param percentpToExpand {@link int} expanding to thr number of % of screen
	 * @param shouldTouchBeOverride {@link boolean} override Touch if true
	 */
	public void expandBannerViaPercent(int percentpToExpand, boolean shouldTouchBeOverride) {
		this.overrideTouch = shouldTouchBeOverride;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (percentpToExpand == 100) {
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, dm.heightPixels));
			adWebView.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, dm.heightPixels));
			expandedHeightPixels = dm.heightPixels;
			expandedWidthPixels = widthPixels;
		} else {
			// Multiplication comes before division so integer math keeps precision. Example: 1920
			// × 40 / 100 = 768 px.
			int screenHeightToExpand = dm.heightPixels * percentpToExpand / 100;
			expandedHeightPixels = screenHeightToExpand;
			expandedWidthPixels = widthPixels;

			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, screenHeightToExpand));
			adWebView.setLayoutParams(
					new FrameLayout.LayoutParams(widthPixels, screenHeightToExpand));
		}
		// The script gets the full screen height in pixels in both branches, whatever the
		// percentage.
		adWebView.loadUrl("javascript:MBRIX.onWebViewExpanded(" + dm.heightPixels + ")");
	}

	/**
	 * also disable the touch if touching outside the {@link BannerAdView} height
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// With overrideTouch set, only the bottom strip of banner height receives touches.
		// Example: view height 1920 and banner 168 px means touches with y below 1752 are dropped.
		float screenHeightExcludingBanner = getHeight() - heightPixels;
		float yAxis = event.getY(0);
		if (yAxis < screenHeightExcludingBanner && overrideTouch) {
			return false;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Collapse WebView Height to Banner's Height (i.e returning to default state)
	 */
	public void collapseWebViewToBanner() {
		this.overrideTouch = false;
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));
		adWebView.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));
		adWebView.loadUrl("javascript:MBRIX.onWebViewCollapsed()");
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * begin load and showing banner Ad via {@link VerveHandler}
	 * @param keywords {@link String} value of ad tag
	 */
	public void loadBannerAd(String keywords) {
		zone = keywords;
		// A null or blank zone falls back to "_b".
		if(keywords == null || keywords.trim().length() == 0){
			keywords = "_b";
		}
		final String zoneSelected = keywords;
		if(adWebView != null){
			// The observer and OM session of the old creative are stopped before it is destroyed;
			// init registers a new observer.
			if(volumeContentObserver != null) {
				volumeContentObserver.unregisterService();
			}
			destoryOM();
			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread that has one. Teardown and rebuild run 1 s later, and the fetch starts only
			// after init has made the new WebView.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					removeAll();
					adWebView.destroy();
					adWebView = null;
					expandedHeightPixels = 0;
					expandedWidthPixels = 0;
					init();
					VerveHandler.getInstance().fetchManifest(appID, getContext(), zoneSelected, AdType.BANNER, adSize);
				}
			}, 1000);
		}else{
			// With no WebView yet, the fetch starts at once without the delay.
			VerveHandler.getInstance().fetchManifest(appID, getContext(), keywords, AdType.BANNER, adSize);
		}
	}

	/**
	 * begin load and showing banner Ad via {@link VerveHandler}
	 * @param zone {@link String} value of ad tag
	 *
	 * @param adIdentifier
	 * @param adMarkup
	 */
	public void loadBannerAdWithAdm(String zone, String adIdentifier, String adMarkup) {
		if(zone == null || zone.trim().length() == 0){
			zone = "_b";
		}
		final String zoneSelected = zone;
		final AdMarkup am = new AdMarkup(adIdentifier, adMarkup);
		if(adWebView != null){
			if(volumeContentObserver != null) {
				volumeContentObserver.unregisterService();
			}
			destoryOM();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					removeAll();
					adWebView.destroy();
					adWebView = null;
					expandedHeightPixels = 0;
					expandedWidthPixels = 0;
					init();
					VerveHandler.getInstance().fetchManifest(appID, getContext(), zoneSelected, am, AdType.BANNER, adSize);
				}
			}, 1000);
		}else{
			VerveHandler.getInstance().fetchManifest(appID, getContext(), zone, am, AdType.BANNER, adSize);
		}
	}

	/**
	 * Loads creative corresponding to ad zone which is successfully fetched via {@link VerveHandler}
	 * @param zone {@link String} value of ad tag
	 */
	private void showBannerAd(final String zone) {
		// The main looper is used so the WebView is touched on the UI thread, whatever thread
		// delivered onAdReady.
		Handler handler = new Handler(getContext().getMainLooper());
		final BannerAdView view = this;
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Ad ad = VerveHandler.getInstance().showBannerAd(zone);
				if (ad != null) {
					try {
						if (ad.isHosted()) {
							// Hosted ads always get a fixed 50 dp height, replacing the
							// aspect-ratio height from init.
							heightPixels 	= dpToPx(50);
							rootLayout.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));
							adWebView.setLayoutParams(
									new FrameLayout.LayoutParams(widthPixels,
											heightPixels));
						}
						
						// sdkVars is merged into the ad JSON before initBannerWebView reads it.
						try {
							JSONObject jsonObject = new JSONObject(ad.getJson());
							jsonObject.put("sdkVars",
									AdWebView.getJSONObject());
							ad.setJson(jsonObject.toString());
						} catch (JSONException e) {
							Log.w("VerveSDK", "Could not add sdkVars to ad JSON", e);
						}
						
						adWebView.initBannerWebView(ad, view);
						adWebView.loadCreativeWithHTML(ad.getCreative_tag(),
								ad.getHtml());
						view.bringChildToFront(adWebView);
						TrackingManager.getInstance().recordEvent("OnAdShowing");
					} catch (Exception e) {
					}
				} else {
					// A null ad from the handler is reported as a load failure.
					onAdFailedToLoad(zone);
				}
			}
		};
		handler.post(runnable);
	}

	/**
	 * handling if webview is visible with respect to screen
	 */
	public void sendWebViewIsVisible() {
		isVisibleJSFuncCall(isVisible(adWebView));
	}

	/**
	 * checking if view is visible with respect to screen
	 * @param view value of  ad
	 */
	private boolean isVisible(View view) {
		if (view == null) {
			return false;
		}
		if (!view.isShown()) {
			return false;
		}

		final Rect actualPosition = new Rect();
		view.getGlobalVisibleRect(actualPosition);
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final Rect screen = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		// The result is true only when the view's global rect overlaps the display rect; a view
		// that is not shown returns false earlier.
		return actualPosition.intersect(screen);
	}

	private void isVisibleJSFuncCall(boolean isAdVisible) {
		if (adWebView != null) {
			String val = "javascript:MBRIX.isAdVisible(" + String.valueOf(isAdVisible) + ")";
			adWebView.loadUrl(val);
		}
	}

	/**
	 * calling the JS that scrolling to ad shown on view
	 * @param isScrollListenerSubscribed true if scrolling implemented in app or false if not.
	 */
	private void isScrollListenerSubscribedJSCall(boolean isScrollListenerSubscribed) {
		if (adWebView != null) {
			adWebView.loadUrl("javascript:MBRIX.isScrollListenerSubscribed(" + String.valueOf(isScrollListenerSubscribed) + ")");
		}
	}

	/**
	 * checking the scrolling status - whether scrolling is implemented in application or not
	 */
	public void setScrollableState() {

		// Any stored listener or view reference counts as subscribed, even if the weak reference
		// no longer holds its view.
		if (onWebScrollListener != null || onListGridScrollListener != null
				|| compositeScrollListener != null || onRecyclerScrollListener != null || viewWeakReference != null) {
			isScrollListenerSubscribedJSCall(true);

		} else {
			isScrollListenerSubscribedJSCall(false);
		}
	}

	/**
	 * begin Open Measurement process
	 *
	 * @param videoAd true while doing {@link VideoView} Ads.
	 */
	public void beginOM(boolean videoAd) {
		if (openMeasurement != null) {
			if(videoAd) {
				openMeasurement.createAdSessionForVideo(adWebView);
			} else {
				openMeasurement.createAdSessionForDisplay(adWebView);
				openMeasurement.impressionForBannerDisplay();
			}
		}
	}

	/**
	 * Stop Open Measurement process.
	 */
	private void destoryOM(){
		if(openMeasurement != null) {
			openMeasurement.stopSession();
		}
	}


	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(adWebView != null && adWebView.getUrl() != null){
			// Nothing is sent until the WebView has a URL. INVISIBLE and GONE both report not
			// visible.
			if(visibility == VISIBLE){
				isVisibleJSFuncCall(true);
			}else if(visibility == INVISIBLE){
				isVisibleJSFuncCall(false);
			}else if(visibility == GONE){
				isVisibleJSFuncCall(false);
			}
		}
	}

	/**
	 * @return {@link IVerveAPIListener} instance
	 */
	public IVerveAPIListener getiVerveAPIListener() {
		return iVerveAPIListener;
	}

	/**
	 * Sets {@link IVerveAPIListener}
	 * @param iVerveAPIListener
	 */
	public void setiVerveAPIListener(IVerveAPIListener iVerveAPIListener) {
		this.iVerveAPIListener = iVerveAPIListener;
	}

	/**
	 *remove the Ad View from {@link BannerAdView} root Layout
	 */
	public void removeAll() {
		this.removeAllViews();
	}

	/**
	 * Ad Lifecycle Methods
	 *
	 */
	@Override
	public void onAdReady(String zone) {
		if (zone != null) {
			if (iVerveAPIListener != null) {
				iVerveAPIListener.onAdReady(zone);
			}
			// zone is non-null here, so only a blank value is replaced with "_b".
			zone = (zone == null || zone.trim().length() == 0) ? "_b" : zone;
			showBannerAd(zone);
		}
	}

	@Override
	public void onAdFailedToLoad(String zone) {
	if (iVerveAPIListener != null) {
		iVerveAPIListener.onAdFailed(zone);
	}
	}

	@Override
	public void onAdClosed(String zone) {
		if (iVerveAPIListener != null) {
			// The close event is recorded only when a listener is set.
			TrackingManager.getInstance().recordEvent("OnAdClosed");
			iVerveAPIListener.onAdClosed(zone);
			// onAdRewarded fires only after onAdClosed, and only when a listener is set.
			if(rewarded){
				iVerveAPIListener.onAdRewarded(zone);
			}
		}
	}

	/**
	 * Set flag if app wants to show rewarded ad.
	 * @param rewarded {@link boolean} rewarded flag (true if ad is rewarded)
	 */
	public void setRewarded(boolean rewarded) {
		this.rewarded = rewarded;
	}

	/**
	 * set volume in a manner understandable for JS
	 * @param volumeValue volume of Ad Creative
	 */
	public void setVolumeForJS(float volumeValue) {
		if(adWebView != null){
			adWebView.loadUrl("javascript:MBRIX.setVolume(" + volumeValue + ")");
		}
	}

	/**
	 * sending device data to JS
	 */
	public void sendDeviceData() {
		try {
			int webviewHeight;
			int webviewWidth;
			if(expandedHeightPixels != 0) {
				//it means webview is in expanded mode
				webviewHeight = expandedHeightPixels;
				webviewWidth = expandedWidthPixels;
			} else {
				webviewHeight = heightPixels;
				webviewWidth = widthPixels;
			}

			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("screenWidth", Utils.getSize(getContext(), false));
			jsonObject.put("screenHeight", Utils.getSize(getContext(), true));
			jsonObject.put("webviewWidth", webviewWidth);
			jsonObject.put("webviewHeight", webviewHeight);
			// Offsets are the display size minus the WebView size, in pixels.
			jsonObject.put("webviewOffsetX", displayMetrics.widthPixels - webviewWidth);
			jsonObject.put("webviewOffsetY", displayMetrics.heightPixels - webviewHeight);
			jsonObject.put("orientation", getContext().getResources().getConfiguration().orientation);
			jsonObject.put("devicePixelRatio", displayMetrics.density);
			adWebView.loadUrl(
			"javascript:MBRIX.onDeviceData(" + jsonObject + ')');
		} catch (Exception e) { //handle exception
		}
	}

	/**
	 * Sending REST/Touch Scrolling Data
	 * @param url {@link String}
	 */
	public void sendScrollCommand(String url) {
		if (adWebView != null) {
			adWebView.loadUrl(url);
		}
	}

	/**
	 * Stop the auto-fetch timer and remove OpenMeasurement instance
	 */
	public void onDestory() {
		if (timer != null) {
			timer.cancel();
		}
		if (openMeasurement != null) {
			openMeasurement.stopSession();
		}
	}
}
