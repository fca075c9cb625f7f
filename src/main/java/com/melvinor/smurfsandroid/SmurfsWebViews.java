package com.melvinor.smurfsandroid;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyreria.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static holder for the game's webviews and promo image. createWebviews must run before onResume
 * or HandleMessage touch any of these fields.
 */
public class SmurfsWebViews {
	private static final String TAG = "SmurfsWebViews";
	/**
	 * The anchored pattern must match the whole string. Anything it rejects is loaded as a file
	 * under the bundled Webviews assets; a bare name with no dot, such as "guide", always fails to
	 * match.
	 */
	public static final String URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
    
    public static WebView 	mWebView			= null; // container for the HELP screen (guide)
    public static WebView 	mEulaWebView		= null; // container for the EULA screen
    public static WebView 	mOverlayMenuWebView	= null; // container for the OverlayMenu
    public static WebView 	mMessageBoxWebView	= null; // container for the MessageBox
    public static ImageView	mPromoImageView		= null; // container for promotion images

    /**
     * Keys are the hash of the checkbox name followed by the webview index, as built in
     * SetCheckBoxResult.
     */
    private static SparseArray<Boolean> mCheckBoxValues = new SparseArray<Boolean>();	// Web view Javascript calls into this class and records checkbox values, caller then asks for these values
    private static SparseArray<String> mCurrentUrl = new SparseArray<String>();			// Used to keep track of the webview URL for each webview
    
    // This object is needed to connect the CheckBox data
    static Object jsi = new Object() {
        // Exposed to page script as "injection" on the EULA view only. Script calls arrive on a
        // WebView thread rather than the UI thread, which is why the checkbox array is locked.
        @JavascriptInterface
        public void reportCheckboxState(int webview, String name, boolean value) {
                SetCheckBoxResult(webview, name, value);
        }
    };
    
    // Called to connect the current web view for the specified system to the current URL
    public static void SetCurrentUrl(int webview, String url)
    {
        // Both accessors lock the same array so a reader on another thread never sees a
        // half-written entry.
        synchronized (mCurrentUrl) {
            mCurrentUrl.put(webview, url);
        }
    }
    
    // Called by native code to request the current URL being shown in the webview
    public static String GetCurrentUrl(int webview)
    {
        synchronized (mCurrentUrl) {
        	String url = mCurrentUrl.get(webview);
        	// A webview index never recorded, or a null URL stored from getUrl, reads back as an
        	// empty string.
        	if (url == null)
        		url = "";
            return url;
        }
    }

    // This function caches checkbox state for a specified webview and checkbox name
    public static void SetCheckBoxResult(int webview, String name, boolean result) {
        // Example: name "agree" on webview 1 hashes the string "agree1".
        int hash = (name + String.valueOf(webview)).hashCode();
    	synchronized(mCheckBoxValues)
    	{
    		mCheckBoxValues.put(hash, new Boolean(result));
    	}
    }
    
    // This function returns the cached (and set when checked) value for a webview and checkbox name
    public static boolean GetCheckBoxResult(int webview, String name) {
        int hash = (name + String.valueOf(webview)).hashCode();
        Boolean result;
    	
    	synchronized(mCheckBoxValues) {
    		result = mCheckBoxValues.get(hash);
    	}
    	
    	// A checkbox the page never reported reads as unchecked.
    	if (result == null)
    		return false;

    	return result.booleanValue();
    }

	// Shows the help webview only while the help screen is active
	public static void onResume(SmurfsAndroid activity) {
		// mWebView must already exist, so createWebviews has to run before the first resume.
		if (SmurfsAndroid.CheckIfInHelpScreen()) {
			Log.v("HelpScreen", "Turn ON!");
			mWebView.setVisibility(View.VISIBLE);
		} else {
			Log.v("HelpScreen", "Turn OFF!");
			mWebView.setVisibility(View.GONE);
		}
	}

	public static void createWebviews(SmurfsAndroid activity) {
		// Factors are fractions of the screen size. On a 1280x720 screen the help view is 1280x540
		// with a top margin of 180.
		mWebView = SmurfsWebViews.createWebview(activity, 1.0f, 0.75f, 0.00f, 0.25f);
		mEulaWebView = SmurfsWebViews.createWebview(activity, 0.8f, 0.7f, 0.1f, 0.05f);
		// Only this view gets the checkbox bridge, so only EULA pages can report checkbox state.
		mEulaWebView.getSettings().setJavaScriptEnabled(true);
		mEulaWebView.addJavascriptInterface(jsi, "injection");
		mOverlayMenuWebView = SmurfsWebViews.createWebview(activity, 0.7f, 0.55f, 0.15f, 0.25f);
		mMessageBoxWebView = SmurfsWebViews.createWebview(activity, 0.83f, 0.68f, 0.1f, 0.25f);
		mPromoImageView = SmurfsWebViews.createImageView(activity, 0.85f, 0.78f, 0.075f, 0.11f);
	}

	// Create a webview with a given layout width/height and layout margins
	private static WebView createWebview(SmurfsAndroid activity, float widthFactor, float heightFactor, float marginLeftFactor, float marginTopFactor) {
        // Fractions are truncated to whole pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(SmurfsAndroid.mScreenWidth * widthFactor), (int)(SmurfsAndroid.mScreenHeight * heightFactor));
        layoutParams.setMargins((int)(SmurfsAndroid.mScreenWidth * marginLeftFactor), (int)(SmurfsAndroid.mScreenHeight * marginTopFactor), 0, 0);
		WebView webview = new WebView(activity.mGLView.getContext());
		webview.setWebViewClient(new SmurfsWebViewClient());
        // Every view starts hidden. It appears on message 12352 or when a page loaded by 12353
        // finishes.
        webview.setVisibility(View.GONE);        
        webview.setBackgroundResource(0);
        // Transparent so the game's GL view stays visible around the page content.
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setHorizontalScrollBarEnabled(false);
        webview.getSettings().setJavaScriptEnabled(true);
		SmurfsAndroid.mLayout.addView(webview, layoutParams);
		return webview;
	}

	// Create a image view with a given layout width/height and layout margins
	private static ImageView createImageView(SmurfsAndroid activity, float widthFactor, float heightFactor, float marginLeftFactor, float marginTopFactor) {
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(SmurfsAndroid.mScreenWidth * widthFactor), (int)(SmurfsAndroid.mScreenHeight * heightFactor));
	    layoutParams.setMargins((int)(SmurfsAndroid.mScreenWidth * marginLeftFactor), (int)(SmurfsAndroid.mScreenHeight * marginTopFactor), 0, 0);
	    ImageView imageView = new ImageView(activity.mGLView.getContext());
	    imageView.setVisibility(View.GONE);
	    imageView.setBackgroundResource(0);
	    imageView.setBackgroundColor(Color.TRANSPARENT);
	    imageView.setHorizontalScrollBarEnabled(false);
	    SmurfsAndroid.mLayout.addView(imageView, layoutParams);
	    return imageView;
	}

	// Update a webview with a given layout width/height and layout margins
	public static void UpdateWebviewParam(SmurfsAndroid activity, int webview, float width, float height, float marginLeft, float marginTop) {
		UpdateWebviewParam(activity, GetWebview(webview), width, height, marginLeft, marginTop);
	}
	
	// Update a webview with a given layout width/height and layout margins
	private static void UpdateWebviewParam(SmurfsAndroid activity, WebView webview, float width, float height, float marginLeft, float marginTop) {
		if (webview != null) {
			// Unlike createWebview, these values are absolute pixels, not screen fractions.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)width, (int)height);
			layoutParams.setMargins((int)marginLeft, (int)marginTop, 0, 0);
			SmurfsAndroid.mLayout.updateViewLayout(webview, layoutParams);
		}
	}
		
	/**
	 * Index 0 is help, 1 EULA, 2 overlay menu and 3 message box; any other value gives null. The
	 * promo image has no index.
	 */
	private static WebView GetWebview(int webview) {
		if (webview == 0)
			return mWebView;

		if (webview == 1)
			return mEulaWebView;

		if (webview == 2)
			return mOverlayMenuWebView;

		if (webview == 3)
			return mMessageBoxWebView;

		return null;
	}
	
	// True when the name opens as a file under the bundled Webviews assets
	private static boolean isBundledAsset(SmurfsAndroid activity, String name) {
		try {
			activity.getAssets().open("Webviews/" + name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean IsWebViewVisible(int webview) {
		// Only indices 0 to 3 are valid here.
		return GetWebview(webview).getVisibility() == View.VISIBLE;
	}

	// This function handles webview and promo image messages
	public static boolean HandleMessage(SmurfsAndroid activity, Message msg) {
		// Returns true for the message ids handled here and false for any other, so the caller can
		// route it elsewhere.
		switch(msg.what) {
			case 12350: // webview back
				{
					int webview = msg.getData().getInt("type");
					WebView webviewer = GetWebview(webview);
					if (webviewer != null) {
						if (webviewer.canGoBack()== true) {
							webviewer.goBack();
						}
					}
				  }
				  break;

			case 12352: // show webview
				{
					int webview = msg.getData().getInt("type");
					WebView webviewer = GetWebview(webview);
					if (webviewer != null) {
						webviewer.setVisibility(View.VISIBLE);
						// Reset the scroll so a re-shown page starts at the top.
						webviewer.scrollTo(0, 0);
					}
				}
				break;
				  
			case 12353: // load webview
				{
					Bundle b = msg.getData();
					int webview = b.getInt("type");
					float width = b.getFloat("width");
					float height = b.getFloat("height");
					float marginleft = b.getFloat("marginLeft");
					float margintop = b.getFloat("marginTop");
					boolean callback = b.getBoolean("hasFinishedCallback");
					
					// First, check the layout parameters and set as needed
					WebView webviewer = GetWebview(webview);
					// -1 in any of the four fields keeps the current layout. All four must be
					// given to resize.
					if (width != -1 && height != -1 && marginleft != -1 && margintop != -1)
						UpdateWebviewParam(activity, webview, width, height, marginleft, margintop);
					
					if (webviewer != null) {
						// Blank the old page first. The view becomes visible only when the new
						// page finishes loading.
						webviewer.clearView();
						webviewer.getSettings().setAllowFileAccess(true);
						webviewer.getSettings().setJavaScriptEnabled(true);
						webviewer.getSettings().setPluginState(WebSettings.PluginState.ON);
						webviewer.setHorizontalScrollBarEnabled(false);
						if (callback == true) {
							// This client replaces the one set in createWebview. It also reports
							// the finished load to native code and sends http and https links to
							// an outside activity after notifying the engine; other schemes load
							// in place.
							webviewer.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
									view.setVisibility(View.VISIBLE);
									Log.i(TAG, "Set webview visible.");
									// Indicate to SmurfsAndroid the webview is visible
									SmurfsAndroid.FinishedLoadingWebViewMenu();
								}
								
			    	            @Override
			    	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	                if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
			    	                	// Notify the game engine of the link
			    	                	SmurfsAndroid.messageBoxLinkEventNative(url);

			    	                	// Open the link outside the webview
			    	                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			    	                    return true;
			    	                }
			    	                else {
			    	                    return false;
			    	                }
			    	            }
							});
			    		} else {
							// Without the callback, link clicks keep default handling and native
							// code gets no finish notice.
							webviewer.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
									view.setVisibility(View.VISIBLE);
									Log.i(TAG, "Set webview visible.");
								}
							});
			    		}
						
						// The URL is a string, but it could be a filename
						String filename_or_url = b.getString("url");
						String path = "file:///android_asset/Webviews/";
						
						// Kindle and asset builds use the same asset path
						if (SmurfsAndroid.amazonKindle || SmurfsAndroid.useAssets) {
						}

						Pattern pattern = Pattern.compile(URL_REGEX);
						Matcher m = pattern.matcher(filename_or_url);
						if (!isBundledAsset(activity, filename_or_url) && m.find()) {
							Log.d(TAG, "Loading url: " + filename_or_url + " for webview.  amazonKindle: " + SmurfsAndroid.amazonKindle + ", useAssets: " + SmurfsAndroid.useAssets);
							webviewer.loadUrl(filename_or_url);
						}
						else {
							Log.d(TAG, "Loading url: " + path + filename_or_url + " for webview.  amazonKindle: " + SmurfsAndroid.amazonKindle + ", useAssets: " + SmurfsAndroid.useAssets);
							webviewer.loadUrl(path + filename_or_url);
						}
					}
				}
				break;
				
			case 12348: // checkbox state request
				{
					Bundle b = msg.getData();
					int webview = b.getInt("type");
					String name = b.getString("name");
					
					WebView webviewer = GetWebview(webview);
					if (webviewer != null) {
						if (IsWebViewVisible(webview) == true) {
							// Runs script that reads the checked state of the element whose id
							// equals name and reports it through the bridge. The result lands
							// asynchronously, so GetCheckBoxResult called immediately may still
							// return the previous value.
							webviewer.loadUrl("javascript:injection.reportCheckboxState(" + webview + ",'" + name + "',document.getElementById('" + name + "').checked" + ");");
						}
					}
				}
				break;
				
			case 12354: // hide webview
				{
					Bundle b = msg.getData();
					int webview = b.getInt("type");
					WebView webviewer = GetWebview(webview);
					if (webviewer != null) {
						webviewer.setVisibility(View.GONE);
						// Reset the scroll so the next show starts at the top.
						webviewer.scrollTo(0, 0);
					}
				}
				break;

			case 12349: // update current URL
				{
					Bundle b = msg.getData();
					int webview = b.getInt("type");
					WebView webviewer = GetWebview(webview);
					if (webviewer != null) {
						// getUrl is null before any page has loaded; GetCurrentUrl then reports an
						// empty string.
						String url = webviewer.getUrl();
						SmurfsWebViews.SetCurrentUrl(webview, url); // Remember the URL for later
					}
				}
				break;

			case 12379: // show promo image
				{
					// The image name maps to a drawable resource without the extension
					int id = activity.getResources().getIdentifier(msg.getData().getString("url").toLowerCase().replaceFirst(".jpg", ""), "drawable", activity.getPackageName());
					mPromoImageView.setImageResource(id);
					mPromoImageView.setVisibility(View.VISIBLE);
				}
				break;
				
			case 12380: // hide promo image
				{
					mPromoImageView.setVisibility(View.GONE);
				}
				break;
			
			default:
				return false;
		}

		return true;
	}

}
