package com.melvinor.smurfsandroid.amazoniap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.melvinor.smurfsandroid.SmurfsAndroid;
import com.cyreria.Log;

import java.util.Date;
import java.util.List;

/**
 * Interface to the Amazon IAP 2.0 SDK.
 * 
 * All requests in the Amazon IAP 2.0 SDK are asynchronous.  This means in practice that any request will not 
 * return right away against Amazon. When Amazon returns with the result of a request (generally supply by a receipt)
 * then the callback will be called on this class instance.  If you call for multiple purchases to be made before any 
 * of the actual responses are received, then you cannot rely on the respective responses coming in the same order 
 * that you placed the calls.  
 * 
 * For this reason, we will require calls follow once at a time with each call waiting for a 
 * response before another request is made.
 *
 */
public class AmazonIAPInterface implements PurchasingListener
{

	private static final String TAG = "AmazonIAPInterface";
	private SmurfsAndroid mParent;

	/**
	 * Each request kind pairs an in-flight flag with the id returned by PurchasingService;
	 * responses are compared to that id by string.
	 */
	private boolean mRequestingUserData = false;
	private RequestId mUserDataRequestId;

	private boolean mPurchasing = false;
	private String mLastPurchaseSku = null;
	private RequestId mPurchaseRequestId;

	private boolean mRequestingPurchasesUpdate = false;
	private RequestId mPurchasesUpdateRequestId;
	private boolean mInitialized = false;

	private boolean mHasUserData = false;

	public AmazonIAPInterface(SmurfsAndroid parent)
	{
		mParent = parent;
		// mInitialized is always false here, so the listener is registered on construction; public
		// methods call init again only if it is still false.
		if(!mInitialized) init();
	}

	/**
	 * Will request the purchases updates from Amazon.
	 */
	public void getPurchasesUpdates()
	{
		if(!mInitialized) init();
		if( !mHasUserData )
		{
			Log.w(TAG, "We don't have valid UserData.  Rejecting getPurchasesUpdates.");
			return;
		}

		// A second update request while one is pending is dropped, not queued.
		if( mRequestingPurchasesUpdate && mPurchasesUpdateRequestId != null )
		{
			Log.w( TAG, "Already requesting purchases update with request id: " + mPurchasesUpdateRequestId.toString() );
		}
		else 
		{

			Log.d(TAG, "Requesting Purchases Update");
			// false asks only for receipts changed since the previous call, not the full history.
			mPurchasesUpdateRequestId = PurchasingService.getPurchaseUpdates(false);
			mRequestingPurchasesUpdate = true;
		}
	}



	/**
	 * Will request the UserData from Amazon.
	 */
	public void getUserData()
	{
		if(!mInitialized) init();

		Log.d(TAG, "Requesting UserData");
		// There is no in-flight guard here; a new call replaces the stored id, so an earlier
		// response then logs a mismatch.
		mUserDataRequestId = PurchasingService.getUserData();
		mRequestingUserData = true;
	}

	/**
	 * This will initialize this class, such that it will be able to receive calls and make calls to the Amazon
	 * IAP 2.0 SDK.
	 */
	protected void init()
	{
		Log.d(TAG, "Initialized a new Amazon IAP 2.0 Interface");
		// Set before registering so the public methods do not call init again.
		mInitialized = true;
		PurchasingService.registerListener(mParent.getApplicationContext(), this);
		Log.d(TAG, "Amazon IAP SDK Version: 2.0.61.0");
		if(PurchasingService.IS_SANDBOX_MODE) 
		{
			Log.d(TAG, "PurchasingService is in SANDBOX mode.  Will run against Amazon App Tester app.");
		}
		else
		{
			Log.d(TAG, "PurchasingService is in LIVE mode.  Will run against Amazon Store.");
		}		
	}

	public void notifyFulfillment(String receiptId)
	{
		if(!mInitialized) init();
		// Without user data the fulfillment is only logged and never sent.
		if( !mHasUserData )
		{
			Log.w(TAG, "We don't have valid UserData.  Rejecting notifyFulfillment.");
			return;
		}
		else 
		{

			Log.d(TAG, "Marking purchase with receipt id: " + receiptId + " as \"FULFILLED\"" );
			PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse)
	{
		if(productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
		{
			for(Product product : productDataResponse.getProductData().values())
			{
				// The item list holds the product ids without the Amazon prefix.
				mParent.mInventoryUpdater.setPrice(product.getSku().substring(SmurfsAndroid.KindleName.length()), product.getPrice());
			}
		}
		mParent.mInventoryUpdater.setFinished();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		// These checks only log. The status switch below runs for unrequested and mismatched
		// responses too.
		if(!mPurchasing) 
		{
			Log.w(TAG, "Got an un-requested PurchaseResponse ...");
		}
		else if(!mPurchaseRequestId.toString().equals(purchaseResponse.getRequestId().toString()))
		{
			Log.w(TAG, "Got a PurchaseResponse with a request id that does not match ...");
			Log.w(TAG, "\t Original Request ID: " + mPurchaseRequestId.toString());
			Log.w(TAG, "\t Received Request ID: " + purchaseResponse.getRequestId().toString());
		}
		else
		{
			Log.d(TAG, "Got back a valid PurchaseResponse with status: " + purchaseResponse.getRequestStatus().name());
		}

		switch (purchaseResponse.getRequestStatus())
		{
		case SUCCESSFUL:
			final Receipt receipt = purchaseResponse.getReceipt();
			processReceipt( receipt );
			break;
		case FAILED:
			// Every listed failure status reports mParent.mBought to the parent. Unlisted statuses
			// report nothing but still reach the reset below.
			Log.e(TAG, "Failed to purchase item! Clear waitingForPurchaseResolution=" + mParent.mBought);
			mParent.AndroidPurchaseFail(mParent.mBought);
			break;
		case INVALID_SKU:
			Log.e(TAG, "Sku is invalid! Clear waitingForPuchaseResolution=" + mParent.mBought);
			mParent.AndroidPurchaseFail(mParent.mBought);
			break;
		case ALREADY_PURCHASED:
			Log.e(TAG, "Already purchased item! Clear waitingForPurchaseResolution=" + mParent.mBought);
			mParent.AndroidPurchaseFail(mParent.mBought);
			break;
		case NOT_SUPPORTED:
			Log.e(TAG, "Purchasing is not supported! Clear waitingForPurchaseResolution=" + mParent.mBought);
			mParent.AndroidPurchaseFail(mParent.mBought);
			break;
		default:
			break;
		}

		// Always runs, whatever the status, so the parent leaves its waiting state.
		mParent.SetPurchaseStatus(false);
		mParent.AndroidIAPResponse();

		// Regardless of what happened, the error can allow them to try the purchase again.
		mPurchasing = false;
		// Clearing the id lets purchase accept a new request.
		mPurchaseRequestId = null;
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		if(!mRequestingPurchasesUpdate)
		{
			Log.w(TAG, "Got an un-requested PurchaseUpdatesResponse ...");
		}
		else if(!mPurchasesUpdateRequestId.toString().equals(purchaseUpdatesResponse.getRequestId().toString()))
		{
			Log.w(TAG, "Got a PurchaseUpdatesResponse with a request id that does not match ...");
			Log.w(TAG, "\t Original Request ID: " + mPurchasesUpdateRequestId.toString());
			Log.w(TAG, "\t Received Request ID: " + purchaseUpdatesResponse.getRequestId().toString());
		}
		else
		{
			Log.d(TAG, "Got back a valid PurchaseUpdatesResponse with status: " + purchaseUpdatesResponse.getRequestStatus().name());
		}

		switch (purchaseUpdatesResponse.getRequestStatus())
		{
		case SUCCESSFUL:
			List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
			for(int i = 0; i < receipts.size(); i++)
			{
				processReceipt( receipts.get(i) );
			}

			break;
		default:
			break;
		}

		// Cleared even for a failed or mismatched response, so another update may be requested.
		mRequestingPurchasesUpdate = false;
	}

	/**
	 * On a successful response with valid user data, the user ID is passed to the parent and
	 * mHasUserData is set.  On any other response, mHasUserData is cleared, which indicates that
	 * we do not have valid user data for the current session.
	 */
	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse)
	{
		if(!mRequestingUserData)
		{
			Log.w(TAG, "Got an un-requested UserDataResponse ...");
		} 
		else if(!mUserDataRequestId.toString().equals(userDataResponse.getRequestId().toString()))
		{
			Log.w(TAG, "Got a UserDataResponse with a request id that does not match ...");
			Log.w(TAG, "\t Original Request ID: " + mUserDataRequestId.toString());
			Log.w(TAG, "\t Received Request ID: " + userDataResponse.getRequestId().toString());
		} 
		else
		{
			Log.d(TAG, "Got back a valid UserDataResponse with status: " + userDataResponse.getRequestStatus().name());
		}

		switch (userDataResponse.getRequestStatus())
		{
		case SUCCESSFUL:
			// Success with no user data counts as no user data, which blocks purchases, updates
			// and fulfillment.
			if(userDataResponse.getUserData() != null)
			{
				String userId = userDataResponse.getUserData().getUserId();
				mParent.setAmazonUserId(userId);
				Log.d(TAG, "User Id: " + userId);
				mHasUserData = true;
			} 
			else 
			{
				Log.w(TAG, "User Data was invalid");
				mHasUserData = false;
			}
			break;
		case FAILED:
			mHasUserData = false;
			break;
		case NOT_SUPPORTED:
			mHasUserData = false;
			break;
		// Other statuses leave mHasUserData as it was.
		default:
			break;
		}

		mRequestingUserData = false;
	}

	/**
	 * Will take the specified receipt and notify the parent android class about the currently purchased item.
	 * Will distinguish between a purchase canceled from one that is purchased.
	 * 
	 * @param receipt - valid receipt object from Amazon
	 */
	protected void processReceipt( Receipt receipt )
	{
		if(receipt != null)
		{
			Date purchaseDate = receipt.getPurchaseDate();
			Date cancelDate = receipt.getCancelDate();
			ProductType productType = receipt.getProductType();
			String sku = receipt.getSku();
			// Stays 0 when the receipt has neither a purchase nor a cancel date. The purchase date
			// takes precedence.
			long dateMillis = 0L;
			boolean isCanceled = receipt.isCanceled();
			// Every receipt reaches the parent as either succeeded or canceled, never both.
			boolean isPurchased = !isCanceled;
			String receiptId = receipt.getReceiptId();

			if(purchaseDate != null)
			{
				dateMillis = purchaseDate.getTime();
			}
			else if( cancelDate != null )
			{
				dateMillis = cancelDate.getTime();
			}

			if(isPurchased) 
			{
				Log.d(TAG, "Successful purchase of " + sku + " at time: " + dateMillis);
				Log.d(TAG, "Successful purchase of " + sku + " and product type of: " + productType.name());
				mParent.onPurchaseSucceeded(sku, receiptId, dateMillis);
			}
			else
			{
				mParent.onPurchaseCanceled(sku, receiptId, dateMillis);
			}
		}
	}

	/**
	 * Will initiate a new purchase from Amazon for a single item.  If there is currently an in-process
	 * purchase initiated from Amazon then this will NOT continue to purchase the new item.  Instead, it 
	 * will report an error and the purchase will be rejected.
	 * 
	 * @param sku - the sku of the new item you wish to purchase
	 */
	public void purchase( String sku )
	{
		if(!mInitialized) init();
		// Without user data the purchase fails to the parent as a failed response would; a
		// purchase rejected while another is in flight is only logged.
		if( !mHasUserData )
		{
			Log.w(TAG, "We don't have valid UserData.  Rejecting purchase of (" + sku + ").");
			mParent.AndroidPurchaseFail(mParent.mBought);
			mParent.SetPurchaseStatus(false);
			mParent.AndroidIAPResponse();
		}
		else if( mPurchasing && mPurchaseRequestId != null )
		{
			Log.w(TAG, "Already purchasing an item with SKU: " + mLastPurchaseSku + " and request id: " + 
					mPurchaseRequestId.toString());
		}
		else
		{
			Log.d(TAG, "Attempting purchase of sku: " + sku);
			mLastPurchaseSku = sku;
			// Only one purchase may be in flight; mPurchasing and the id are cleared only in
			// onPurchaseResponse.
			mPurchaseRequestId = PurchasingService.purchase(sku);
			mPurchasing = true;
		}
	}

}
