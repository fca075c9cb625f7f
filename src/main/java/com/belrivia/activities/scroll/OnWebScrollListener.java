/*
 * Reports a view's scroll position to a banner's web content each time the view tree signals a
 * scroll change. The tracked view is held weakly, and callbacks stop doing anything once that view
 * is collected. Each report puts start and current coordinates into one shared JSON object and
 * sends it as a MBRIX.scroll(...) javascript: URL through bannerAdView.sendScrollCommand.
 */
package com.belrivia.activities.scroll;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.belrivia.api.adview.BannerAdView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class OnWebScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    private BannerAdView bannerAdView;
    private final WeakReference<View> scrollableView;

    JSONObject jsonObject;
    boolean calculateDeltaScroll;
    int prevScrollX;
    int prevScrollY;

    /**
     * The banner's context must be an Activity, because of the cast on the window-manager line.
     * The initial start values come from the scroll offsets at construction.
     */
    public OnWebScrollListener (View scrollableView, boolean calculateDeltaScroll, BannerAdView bannerAdView) {
        jsonObject = new JSONObject();
        prevScrollX = 0;
        prevScrollY = 0;
        this.calculateDeltaScroll = false;

        this.bannerAdView = bannerAdView;

        this.calculateDeltaScroll = calculateDeltaScroll;
        this.scrollableView = new WeakReference<View>(scrollableView);
        prevScrollX = scrollableView.getScrollX();
        prevScrollY = scrollableView.getScrollY();
        try {

            View view = this.scrollableView.get();
            if(view != null) {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager windowManager = ((Activity) bannerAdView.getContext()).getWindowManager();
                windowManager.getDefaultDisplay().getMetrics(dm);
                int currentX = view.getScrollX();
                int currentY = view.getScrollY();
                jsonObject.put("startX", currentX);
                jsonObject.put("startY", currentY);
                // maxX is the view height in density-independent units, so 960 px at density 2.0
                // gives 480.0.
                jsonObject.put("maxX", scrollableView.getHeight() / dm.density);
                jsonObject.put("maxY", 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollChanged() {
        if (scrollableView == null ) {
            return;
        }

        // The view may already be garbage collected, since only a WeakReference holds it; in that
        // case no message is sent.
        View view = scrollableView.get();
        if(view != null) {
            int currentX = view.getScrollX();
            int currentY = view.getScrollY();

            try {
                // startX/startY always carry the stored previous position. Without delta mode this
                // stays the position captured at construction.
                jsonObject.put("startX", prevScrollX);
                jsonObject.put("startY", prevScrollY);
            } catch (Exception e) {
            }


            // In delta mode the stored position moves forward to the current one. The next message
            // then starts where this one ended: a scroll from y 100 to 160 sends startY 100, and
            // the next sends startY 160.
            if (calculateDeltaScroll) {
                int deltaScrollX = currentX - prevScrollX ;
                int deltaScrollY = currentY - prevScrollY ;
                prevScrollX = currentX;
                prevScrollY = currentY;
            }

            try {
                jsonObject.put("currX", currentX);
                jsonObject.put("currY", currentY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole shared JSON object is serialized into the call, including maxX/maxY if the
            // constructor set them.
            String formatedJavaScript = "javascript:MBRIX.scroll(" + jsonObject + ")";
            bannerAdView.sendScrollCommand(formatedJavaScript);
        }
    }

}
