/*
 * Logs each URL a WebView is about to open and returns false, so the WebView loads it itself.
 */
package com.melvinor.smurfsandroid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyreria.Log;

public class SmurfsWebViewClient extends WebViewClient{
	
    private static final String TAG = "[SmurfsAndroid]";
      
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d(TAG,"Webview shouldOverrideUrlLoading "+url );
        return false;
    }
}
