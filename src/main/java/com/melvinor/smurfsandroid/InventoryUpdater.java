/*
 * Fetches the store prices of the products in a caller-supplied table and reports each one back to
 * the parent activity by its row index. On Google Play, the product ids are queued and sent to the
 * billing helper in batches of at most 20. Each successful result reports its prices and then
 * starts the next batch, until the queue is empty and mInProgress is cleared. On Kindle, the whole
 * set of prefixed SKUs goes to PurchasingService.getProductData in a single call. Both paths run
 * the query on the main thread, posting it through the parent activity when called from another
 * thread.
 */
package com.melvinor.smurfsandroid;

import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.melvinor.billing.IabHelper;
import com.melvinor.billing.IabResult;
import com.melvinor.billing.Inventory;
import com.melvinor.billing.SkuDetails;
import com.cyreria.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InventoryUpdater {
	final String	TAG = "InventoryUpdater";
	IabHelper mIabHelper = null;
	
	/**
	 * Rows of the product table; column 0 is the product id, and the row index is what setPrice
	 * reports to the parent.
	 */
	String[][] mItemList = null;
	SmurfsAndroid mParent = null;
	/**
	 * Guards against overlapping runs; set by UpdateInventoryAsync and cleared only through
	 * setFinished.
	 */
	boolean mInProgress = false;
	
	/**
	 * Ids still waiting to be queried; each batch takes them from the end of the list.
	 */
	ArrayList<String> mRegisteredProductIds = new ArrayList<String>();
	/**
	 * The batch currently in flight; the listener reads it to look up results, so it must not
	 * change until the callback runs.
	 */
	List<QueryProductDetailsParams.Product> mQueryList = new ArrayList<QueryProductDetailsParams.Product>();
	
	//Used for Google Play Billing
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{
			if(result.isFailure()) 
			{
				Log.e(TAG, "Failed to query inventory: " + result);
				// Drops the unsent batches so a later run does not start with leftover ids.
				mRegisteredProductIds.clear();
				setFinished();
			}
			else
			{
				Log.d(TAG, "Inventory query was successful.");
				for(QueryProductDetailsParams.Product product : mQueryList)
				{
					SkuDetails details = inv.getSkuDetails(product.getProductId());
					// Products the store returned no details for are skipped without a log entry.
					if(details != null)
					{
						setPrice(product.getProductId(), details.getPrice());
					}
				}

				// Batches chain: each successful result starts the next batch while ids remain,
				// and the last one clears mInProgress.
				if(mRegisteredProductIds.size() > 0)
				{
					queryInventoryAsync();
				}
				else
				{
					setFinished();
				}
			}
		}
	};


	//Used for Amazon
	Set<String> mRegisteredSkuSet = new HashSet<String>();
	PurchasingListener mAmazonPurchasingListener = null;
	
	public void UpdateInventoryAsync(SmurfsAndroid parent, IabHelper helper, String[][] productList)
	{
		Log.d(TAG+": UpdateInventoryAsync", " UpdateInventoryAsync called from Smurfsandroid");
		// A request made during a run is dropped, not queued.
		if(mInProgress == true)
		{
			return;
		}
		mInProgress = true;
		mIabHelper = helper;
		mItemList = productList;
		mParent = parent;

		if(SmurfsAndroid.amazonKindle == true)
		{
			for(int i = 0; i < productList.length; i++)
			{
				mRegisteredSkuSet.add(SmurfsAndroid.KindleName+productList[i][0]);
			}
			queryInventoryAsyncAmazon();
		}
		else
		{
			for(int i = 0; i < productList.length; i++)
			{
				// Ids are appended in table order but taken from the end, so batches run from the
				// last row backwards.
				mRegisteredProductIds.add(productList[i][0]);
			}
			queryInventoryAsync();
		}
	}
	public void setFinished()
	{
		mInProgress = false;
	}
	
	
	private void queryInventoryAsync()
	{
		//Add 20 of the registered products to the query list at a time.	
		mQueryList.clear();
		// Example with 45 ids: the first batch takes indices 44..25, the next 24..5 and the last
		// 4..0; after that the listener finds the queue empty and finishes. An empty table sends
		// one empty query.
		for(int i=0; i<20; i++)
		{
			if(mRegisteredProductIds.isEmpty()) 
			{
				break;
			}
	
			mQueryList.add(
					QueryProductDetailsParams.Product.newBuilder()
					.setProductId(mRegisteredProductIds.remove(mRegisteredProductIds.size()-1))
					.setProductType("inapp")
					.build());
		}
		
		//query the inventory for those products
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			doQueryInventoryAsync();
		}
		else
		{
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doQueryInventoryAsync();
				}});
		}
	}
	private void doQueryInventoryAsync()
	{
		try {
			// If this throws, only a log entry results; the listener is not called, so mInProgress
			// stays set.
			mIabHelper.queryInventoryAsync(true, mQueryList, mInventoryListener);
		} catch (Exception e) {//IabAsyncInProgressException
			Log.e(TAG, "IabAsyncInProgressException: " + e.getMessage());
		}
	}
	/**
	 * Linear search on column 0; the first matching row wins, and an unknown sku only produces a
	 * warning.
	 */
	public void setPrice(String sku, String price)
	{
		for(int i = 0; i < mItemList.length; i++)
		{
			if(mItemList[i][0].equals(sku))
			{
				mParent.InventoryUpdate(i, sku, price);
				return;
			}
		}
		Log.w(TAG, "Could not find sku in item list:" + sku);
	}
	
	private void queryInventoryAsyncAmazon()
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			doQueryInventoryAsyncAmazon();
		}
		else
		{
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doQueryInventoryAsyncAmazon();
				}});
		}
	}
	
	private void doQueryInventoryAsyncAmazon()
	{
		try {
			// One request for the whole set, with no batching.
			PurchasingService.getProductData(mRegisteredSkuSet);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}
	
}
