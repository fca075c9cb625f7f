/*
 * Sends the scroll position of a RecyclerView to a banner's web content on every scroll callback.
 * The position is built as a JSON object and passed to bannerAdView.sendScrollCommand as a
 * MBRIX.scroll(...) javascript: URL.
 */
package com.belrivia.activities.scroll;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belrivia.api.adview.BannerAdView;

import fgl.android.support.v7.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public class OnRecycleScrollListener extends RecyclerView.OnScrollListener {

    private BannerAdView bannerAdView;
    JSONObject jsonObject;
    int prevScrollX;
    int prevScrollY;

    /**
     * The banner's context must be an Activity, since the cast on the window-manager line throws
     * ClassCastException otherwise. maxX is the height divided by display density, so 960 px at
     * density 2.0 gives 480.0.
     */
    public OnRecycleScrollListener(RecyclerView recyclerView, BannerAdView bannerAdView) {

        jsonObject = new JSONObject();
        prevScrollX = 0;
        prevScrollY = 0;

        this.bannerAdView = bannerAdView;
        prevScrollX = recyclerView.computeHorizontalScrollOffset();
        // These offsets are taken once, here; onScrolled never updates them.
        prevScrollY = recyclerView.computeVerticalScrollOffset();

        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = ((Activity)bannerAdView.getContext()).getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int currentX = recyclerView.getScrollX();
            int currentY = recyclerView.getScrollY();
            jsonObject.put("startX", currentX);
            jsonObject.put("startY", currentY);
            jsonObject.put("maxX", recyclerView.getHeight()/dm.density);
            jsonObject.put("maxY", 1000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int currentX = recyclerView.computeHorizontalScrollOffset();
        int currentY = recyclerView.computeVerticalScrollOffset();

        try {
            // Overwrites the startX/startY set in the constructor with the offsets captured at
            // construction, so every message reports the same start point.
            jsonObject.put("startX", prevScrollX);
            jsonObject.put("startY", prevScrollY);
        } catch (Exception e) {
        }

        try {
            jsonObject.put("currX", currentX);
            jsonObject.put("currY", currentY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String formatedJavaScript = "javascript:MBRIX.scroll(" + jsonObject + ")";
        // The same JSON object is reused and mutated on each call, so keys from earlier calls stay
        // in it.
        bannerAdView.sendScrollCommand(formatedJavaScript);
    }

}
