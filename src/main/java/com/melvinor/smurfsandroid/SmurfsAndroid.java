/*
 * Builds in onCreate the Java-side services the native engine relies on (the engine bridge, a GL
 * view with web views above it, sounds, networking, stores, cloud save and ads) and publishes
 * several of them through static fields that other classes read. Engine requests arrive either as
 * direct method calls or as numbered messages that runSystemThread posts to a main-looper handler,
 * which offers each message to SmurfsWebViews before its own switch. Work that needs the GL
 * context is queued with runOnGLThread and drained by runGLThreadHook on the GL thread. Results
 * from stores, the ad network, cloud save and the accelerometer go back to the engine through the
 * native methods, whose library is loaded when the class is initialised.
 */
package com.melvinor.smurfsandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyreria.GLThreadMethod;
import com.cyreria.Log;
import com.cyreria.RuntimePermissionsHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melvinor.billing.IabHelper;
import com.melvinor.billing.IabResult;
import com.melvinor.billing.Inventory;
import com.melvinor.facebook.Facebook;
import com.melvinor.smurfsandroid.Audio.AudioManager;
import com.melvinor.smurfsandroid.CloudSave.CloudSave;
import com.melvinor.smurfsandroid.CloudSave.CloudSaveEventListener;
import com.melvinor.smurfsandroid.CloudSave.GooglePlayBase;
import com.melvinor.smurfsandroid.adnetwork.AdNetworkBase;
import com.melvinor.smurfsandroid.adnetwork.AdNetworkEventListener;
import com.melvinor.smurfsandroid.adnetwork.ApplovinMaxMediation;
import com.melvinor.smurfsandroid.amazoniap.AmazonIAPInterface;
import com.melvinor.smurfsandroid.rook.RookPaymentManager;
import com.zenvalin.Cameramanager;

import cz.msebera.android.httpclient.client.HttpClient;

import de.bravelin.rooksdk.sdk.models.Payment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game's activity. It creates every Java part the native engine uses, answers the engine's
 * requests that CC_Android forwards, and passes results back through its native methods.
 */
public class SmurfsAndroid extends Activity implements AdNetworkEventListener, CloudSaveEventListener,
		AccelerometerListener, RookPaymentManager.PurchaseCallbacks
{
	private static final String TAG = "SmurfsAndroid";
	private static final String ENGINE_LIBRARY = "smurfsandroid";
	private static final String TEXTURE_RESDIR = "textures";
	/**
	 * Measured in multiples of standard gravity: the sensor listener reports a shake once the
	 * acceleration vector is more than twice as long as gravity.
	 */
	private static final float SHAKE_THRESHOLD = 2.0f;

	// Store items: the product id, then the price shown until the store answers.
	static final String[][] PRODUCTS = {
		{"smurf_pack_1", "$4.99"},
		{"smurf_pack_2", "$9.99"},
		{"smurf_pack_3", "$19.99"},
		{"smurf_pack_4", "$49.99"},
		{"smurf_pack_5", "$99.99"},
	};

	// Sound effects; the engine plays them by index.
	static final int[] SOUND_EFFECTS = { R.raw.plop, R.raw.tap };

	// Shared with the other parts of the game
	public static boolean amazonKindle = false;
	/**
	 * In this class it is only read, by isConnected while mURLManager is still null.
	 */
	public static boolean CONNECTED = false;
	public static boolean useAssets = true;
	/**
	 * Prefix put before a PRODUCTS id to form the SKU sent to the Amazon store in BuySmurfBerries,
	 * and also accepted by productIndex when a SKU comes back.
	 */
	public static String KindleName = "amzn_";
	/**
	 * Set to the activity at the start of onCreate; the static helpers isConnected and
	 * IsRookAndroidPaymentEnabled read it, and the latter returns false while it is null.
	 */
	public static Context CONTEXT = null;
	/**
	 * The private "Options" preferences; they also hold the set of scheduled notification ids kept
	 * by rememberNotification.
	 */
	public static SharedPreferences CCsettings = null;
	public static SharedPreferences mDefaultSharedPreferences = null;
	/**
	 * The secure Android id, or an empty string when the platform returns null; it is passed to
	 * the Rook payment calls as the player's id.
	 */
	public static String mAndroidID = "";
	public static String mLocaleID = "";
	/**
	 * Full display size in pixels, read once in onCreate and handed to the GL view.
	 */
	public static int mScreenWidth = 0;
	public static int mScreenHeight = 0;
	public static RelativeLayout mLayout = null;
	public static HttpClient mHttpClient = null;
	/**
	 * Created in onCreate; download and NewRequestTask call it from worker threads, not from the
	 * UI thread.
	 */
	public static URLManager mURLManager = null;
	public static SoundManager mSoundManager = null;
	public static boolean mAddingSounds = false;
	public static Facebook mFacebook = null;
	public static MelvinorFacebook mMelvinorFacebook = null;
	/**
	 * Cleared by executeFacebook when a login starts; further login requests are then dropped
	 * until it is true again.
	 */
	public static boolean mAllowLogin = true;
	public static boolean mLoggedIn = false;
	public static MelvinorFacebook.Friends[] FriendList = null;

	/**
	 * Lock-free queue from any thread to the GL thread: runOnGLThread adds at the tail and
	 * runGLThreadHook takes from the head, so methods run in the order they were queued.
	 */
	private static final ConcurrentLinkedQueue<GLThreadMethod> mGLThreadMethods = new ConcurrentLinkedQueue<GLThreadMethod>();

	/**
	 * Receipt id of the last successful Amazon purchase whose SKU matched a product, stored just
	 * before AndroidPurchaseSuccess is called.
	 */
	public String amazonReceipt = "";
	public String mDeviceId = "";
	public String mProductID = "";
	/**
	 * Index into PRODUCTS of the pack most recently sent to a store, or -1 before the first
	 * purchase.
	 */
	public int mBought = -1;
	public MelvinorSurfaceView mGLView = null;
	public SmurfsWebViews mSmurfsWebViews = null;
	public SystemFontHandler mSystemFontHandler = null;

	private AudioManager mAudioManager;
	public InventoryUpdater mInventoryUpdater;
	private IabHelper mIabHelper;
	private AmazonIAPInterface mAmazonIAP;
	private GooglePlayBase mGooglePlayBase;
	private GoogleApiClient mApiClient;
	private RookPaymentManager mRookPaymentManager;
	private long mRookRequestId = 0;
	private AdNetworkBase mAdNetwork;
	/**
	 * Set when a purchase is handed to a store and cleared through SetPurchaseStatus(false) by the
	 * Rook result callbacks; while it is true canMakePurchases refuses new purchases.
	 */
	private boolean mPurchaseInProgress = false;
	private ProgressBar mProgressBar;
	/**
	 * True only while mSensorListener is registered, so ToggleAccelerometer neither registers
	 * twice nor unregisters a listener that is not registered.
	 */
	private boolean mAccelerometerOn = false;

	/**
	 * Bound to the main looper, so the messages from runSystemThread and the Runnable from
	 * setAmazonUserId run on the UI thread, whichever thread sent them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// SmurfsWebViews gets the first claim on every message; only the ones it returns false
			// for reach handleSystemMessage.
			if (!SmurfsWebViews.HandleMessage(SmurfsAndroid.this, msg)) {
				handleSystemMessage(msg);
			}
		}
	};

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			onAccelerationChanged(x, y, z);
			// Length of the acceleration vector in units of g, after every sample has already gone
			// to onAccelerationChanged. For example, (0, 0, 9.81) gives about 1.0 at rest, while
			// (20, 5, 9.81) gives sqrt(400 + 25 + 96.2) / 9.81, which is about 22.8 / 9.81 = 2.33;
			// that exceeds SHAKE_THRESHOLD and calls onShake.
			float force = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			if (force > SHAKE_THRESHOLD) {
				onShake(force);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// The shared Google Play billing query; its answer is only logged.
	private final IabHelper.QueryInventoryFinishedListener mPurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d(TAG, "Google purchases check: " + result);
		}
	};

	static {
		// Runs when the class is initialised, before onCreate, so that the native methods below
		// can be linked; if the library cannot be loaded, initialisation of this class fails with
		// that error.
		System.loadLibrary(ENGINE_LIBRARY);
	}

	/**
	 * Order matters: CONTEXT and the static settings come first because later helpers and static
	 * engine calls read them, and mLayout has to exist before the GL view is added and before
	 * showProgress can attach its bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		CONTEXT = this;
		// The device counts as an Amazon device by manufacturer name alone; this flag then selects
		// the Amazon store for purchases and the KindleName prefix for SKUs.
		amazonKindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
		CCsettings = getSharedPreferences("Options", MODE_PRIVATE);
		mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null id is turned into an empty string, so later string use of mAndroidID and
		// mDeviceId never meets null.
		mAndroidID = androidId != null ? androidId : "";
		mDeviceId = mAndroidID;
		mProductID = Build.PRODUCT;
		mLocaleID = Locale.getDefault().toString();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;

		// The engine bridge, the GL view and the web views above it
		new CC_Android(this);
		// The GL view fills the layout; views added later, such as the progress bar, are drawn
		// above it.
		mLayout = new RelativeLayout(this);
		mGLView = new MelvinorSurfaceView(this, mScreenWidth, mScreenHeight);
		mLayout.addView(mGLView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mLayout);
		mSmurfsWebViews = new SmurfsWebViews();
		// SmurfsWebViews keeps its web views in static fields, which onBackPressed reads.
		SmurfsWebViews.createWebviews(this);
		MelvinorRenderer.addXmlFile(TEXTURE_RESDIR, R.xml.textures);

		mSystemFontHandler = new SystemFontHandler();
		mSystemFontHandler.Init();

		// Sound
		mAudioManager = new AudioManager(this);
		// Each sound is keyed by its position in SOUND_EFFECTS, so R.raw.tap becomes sound 1;
		// addSounds registers the same pairs with mSoundManager.
		for (int i = 0; i < SOUND_EFFECTS.length; i++) {
			mAudioManager.addSound(i, SOUND_EFFECTS[i]);
		}
		mSoundManager = new SoundManager();
		// execute() runs SoundTask on AsyncTask's serial executor, the same executor onDestroy
		// uses.
		new SoundTask().execute();

		// Network and Facebook
		mURLManager = new URLManager(this);
		mURLManager.GetHttpConnection();
		new InitFBTask().execute();

		// Store
		mInventoryUpdater = new InventoryUpdater();
		mIabHelper = new IabHelper(this);
		// mAmazonIAP is created only here, so it stays null on other devices; BuySmurfBerries and
		// onPurchaseFulfilled check amazonKindle before they use it.
		if (amazonKindle) {
			mAmazonIAP = new AmazonIAPInterface(this);
			mAmazonIAP.getUserData();
		}
		mRookPaymentManager = new RookPaymentManager(this);
		// Paired with the shutdown call in onDestroy.
		mRookPaymentManager.initialize();

		// Cloud save
		mGooglePlayBase = new GooglePlayBase(this);
		mGooglePlayBase.onCreate(savedInstanceState);
		// The API client is built here with no APIs added; onStart connects it, onStop disconnects
		// it, and getApiClient hands it out only to a signed-in player.
		mApiClient = new GoogleApiClient.Builder(this).build();
		CloudSave.getInstance().setParent(this);
		// CloudSave is a singleton; this activity becomes its parent and receives its events
		// through the CloudSaveEventListener methods, many of which are native.
		CloudSave.getInstance().setEventListener(this);

		// Ads
		mAdNetwork = new ApplovinMaxMediation();
		// The activity is passed both as host and as event listener; the listener callbacks are
		// the native methods under AdNetworkEventListener.
		mAdNetwork.onCreate(this, this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Connecting here and disconnecting in onStop ties the client to the time the activity is
		// visible; onActivityResult and CloudLogout also connect or disconnect it.
		mApiClient.connect();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		mGLView.onResume();
		SmurfsWebViews.onResume(this);
		mAdNetwork.onResume();
		mGooglePlayBase.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");
		mAdNetwork.onPause();
		mGLView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Disconnected before super.onStop, mirroring the connect in onStart.
		mApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// Unregisters the sensor listener if it is registered, so no more samples reach the native
		// methods after the activity is gone.
		ToggleAccelerometer(false);
		mRookPaymentManager.shutdown();
		// Queued behind SoundTask on the same executor, so the sounds are set up before they go.
		final SoundManager soundManager = mSoundManager;
		// The Runnable uses the captured soundManager rather than reading the static field when it
		// runs, so a new activity that replaces mSoundManager in the meantime does not change
		// which manager is ended.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				// end() is called only for a manager that is still running; a manager that has
				// already stopped is left alone.
				if (soundManager.isRunning) {
					soundManager.end();
				}
			}
		});
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each result goes to the first handler that claims it, the ad network before
		// GooglePlayBase, so a result claimed by the ad network never reaches the sign-in
		// handling.
		if (mAdNetwork.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (mGooglePlayBase.onActivityResult(requestCode, resultCode, data)) {
			// After a successful sign-in the client is reconnected before CloudSave is told, so
			// the cloud-save work that follows has a client that is already connecting.
			if (mGooglePlayBase.isSignedIn()) {
				mApiClient.connect();
				CloudSave.getInstance().onSignInSuccess();
			} else {
				CloudSave.getInstance().onSignInFailure();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if (mAdNetwork.OnBackPressed()) {
			return;
		}
		// Checked in this order: message box, overlay menu, EULA, main web view. The first one
		// that is visible and has history goes back one page, and the activity handles Back itself
		// only when none of them does.
		WebView[] webviews = { SmurfsWebViews.mMessageBoxWebView, SmurfsWebViews.mOverlayMenuWebView,
				SmurfsWebViews.mEulaWebView, SmurfsWebViews.mWebView };
		for (WebView webview : webviews) {
			if (webview.getVisibility() == View.VISIBLE && webview.canGoBack()) {
				webview.goBack();
				return;
			}
		}
		super.onBackPressed();
	}

	// ------------------------------------------------------------------------------------------
	// Calls into the engine
	// ------------------------------------------------------------------------------------------
	public static native boolean CheckIfInHelpScreen();
	public static native void FinishedLoadingWebViewMenu();
	public static native void messageBoxLinkEventNative(String url);
	public static native void KeyboardInputCode(int keyCode);
	public static native void KeyboardInputUTF32(int codePoint);
	public static native void onRookPaymentMethods(long requestId, String[] methods, String errorMessage);
	public native void InventoryUpdate(int index, String sku, String price);
	public native void AndroidPurchaseFail(int packID);
	public native void AndroidPurchaseSuccess(int packID);
	public native void AndroidIAPResponse();
	public native void CloudSaveError(int errorType);
	public native void CloudSaveSnapshotLoaded();
	public native void CloudSaveSnapshotConflict();

	// AccelerometerListener
	public native void onAccelerationChanged(float x, float y, float z);
	/**
	 * Called only when the force exceeds SHAKE_THRESHOLD, with the force given in g.
	 */
	public native void onShake(float force);

	// AdNetworkEventListener
	public native void onInterstitialReady();
	public native void onInterstitialShown();
	public native void onInterstitialLoadFailed(int errorCode);
	public native void onInterstitialDismissed();
	public native void onAdAvailable(int ofw_status);
	public native void onAdNotAvailable(int ofw_status);
	public native void onRequestError(String str);
	public native void onOfferWallStarted();
	public native void onOfferWallDismissed(int ofw_status);
	public native void onVirtualCurrencyResponseOfferWall(String str, String str2, int request_id);
	public native void onVirtualCurrencySuccessEvent(String str, String str2, int request_id);
	public native void onVirtualCurrencyErrorEvent(String str, String str2);
	public native void onVirtualCurrencyFailWithErrorOfferWall(String str, String str2);
	public native void onRewardedVideoRequestError();
	public native void onRewardedVideoPlaybackRequested();
	public native void onRewardedVideoPlaybackFinished();
	public native void onRewardedVideoPlaybackError();
	public native void onRewardedVideoPlaybackAborted();
	public native void onInitialized();

	// CloudSaveEventListener
	public native void onCloudSaveConflictPreviewReady(String previewImageRelativePath);
	public native void onCloudSaveConflictResolutionSuccess(CloudSave.CloudSaveResolutionType selectedResolutionType);
	public native void onCloudSaveConflictResolutionFailure();
	public native void onCloudSaveMigrationFailure();
	public native void onCloudSaveSnapshotNoData();
	public native void onCloudSaveSnapshotContentsUnavailable();
	public native void onCloudSaveSnapshotStateKeyNotFound();
	public native void onCloudSaveSnapshotInternalError();
	public native void onCloudSaveSnapshotReconnectionRequired();
	public native void onCloudSaveSnapshotStaleData();
	public native void onCloudSaveSnapshotNotFound();
	public native void onCloudSaveWriteSuccess();
	public native void onCloudSaveWriteFailure();

	// The loaded snapshot is written where the engine reads it.
	public void onCloudSaveSnapshotLoadingSuccess()
	{
		CloudSave cloudSave = CloudSave.getInstance();
		// A preview load goes to the preview file and a normal load to the load file;
		// CloudSaveDeleteSaveGame later removes only the load file, and cleanupOldSaves removes
		// the preview and conflict files.
		String path = cloudSave.wasLastLoadPreview() ? CloudSave.CLOUD_SAVE_PREVIEW_FILEPATH : CloudSave.CLOUD_SAVE_LOAD_FILEPATH;
		writeFile(path, cloudSave.getLoadedData());
		// The engine is told only after the file is written, so it can read the file at once; a
		// failed write is only logged, and the engine is still told.
		CloudSaveSnapshotLoaded();
	}

	// Both versions are written for the conflict previews.
	public void onCloudSaveSnapshotConflict()
	{
		CloudSave cloudSave = CloudSave.getInstance();
		// The base data and the conflicting data go to separate files before the native conflict
		// notice, so the engine can read both.
		writeFile(CloudSave.CLOUD_SAVE_CONFLICT_BASE_FILEPATH, cloudSave.getLoadedData());
		writeFile(CloudSave.CLOUD_SAVE_CONFLICT_CONFLICT_FILEPATH, cloudSave.getConflictData());
		CloudSaveSnapshotConflict();
	}

	public void onCloudSaveMigrationSuccess()
	{
		setSharedPreferencesBooleanValue("hasMigratedCloudSave", true);
	}

	/**
	 * Writes into the app's private files directory and replaces any file of that name; null data
	 * still leaves an empty file, and a failed open or write is logged rather than thrown.
	 */
	private void writeFile(String name, byte[] data)
	{
		try {
			FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
			try {
				if (data != null) {
					out.write(data);
				}
			} finally {
				// Closing in finally releases the stream even when write throws.
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write " + name + ": " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------------------------------
	// GL thread
	// ------------------------------------------------------------------------------------------
	// Runs on the GL thread before each frame.
	public static void runGLThreadHook()
	{
		GLThreadMethod method;
		// Polls until the queue is empty, so methods added while it drains run in the same pass; a
		// method that throws ends the loop and leaves the rest queued for the next call.
		while ((method = mGLThreadMethods.poll()) != null) {
			method.run();
		}
	}

	static void runOnGLThread(GLThreadMethod method)
	{
		// Callable from any thread; the method does not run here but later, on the GL thread.
		mGLThreadMethods.add(method);
	}

	// ------------------------------------------------------------------------------------------
	// Messages from CC_Android, delivered on the UI thread
	// ------------------------------------------------------------------------------------------
	public void runSystemThread(int what, Bundle data)
	{
		// obtainMessage takes a message from the shared pool; the Bundle rides along, and mHandler
		// handles the message on the main looper.
		Message msg = mHandler.obtainMessage(what);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	private void handleSystemMessage(Message msg)
	{
		final Bundle data = msg.getData();
		// The what codes are shared with CC_Android; an unknown code is logged and otherwise
		// ignored.
		switch (msg.what) {
			case 12346: // toast
				Toast.makeText(this, data.getString("text"), Toast.LENGTH_LONG).show();
				break;
			case 12371: // e-mail
				sendEmail();
				break;
			case 12369: // PayPal button
				Log.d(TAG, "PayPal button " + data.getBoolean("action") + ": PayPal is not offered on Android");
				break;
			case 12375: // Chartboost: an interstitial from the ad network
				// A ready interstitial is shown; otherwise one is only requested, and nothing is
				// shown for this message.
				if (mAdNetwork.isInterstitialReady()) {
					mAdNetwork.showInterstitial();
				} else {
					mAdNetwork.requestInterstitial();
				}
				break;
			case 12374: // progress bar
				showProgress(data.getInt("data"));
				break;
			case 12361: // Facebook
				executeFacebook(data.getInt("action"), data.getString("option"), data.getString("path"));
				break;
			case 12355: // launch URL
				// Goes through startActivitySafely, so a URL that no app can open is only logged.
				startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("url"))));
				break;
			case 12357: // URL request
				// The second argument to DownloadFromUrl picks the kind of request: 2 for a plain
				// URL request, 1 for a load that sends the posted bytes, 0 for an image; only the
				// load case passes data.
				download(data.getString("url"), 2, null);
				break;
			case 12356: // load from URL
				download(data.getString("url"), 1, data.getByteArray("data"));
				break;
			case 12360: // load image from URL
				download(data.getString("url"), 0, null);
				break;
			case 12378: // check Google purchases
				// Queries with an empty product list; mPurchasesListener only logs the result.
				mIabHelper.queryInventoryAsync(false, new ArrayList<com.android.billingclient.api.QueryProductDetailsParams.Product>(), mPurchasesListener);
				break;
			default:
				Log.w(TAG, "Unknown system message " + msg.what);
				break;
		}
	}

	private void sendEmail()
	{
		// ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps; the subject is the
		// app name followed by the version bytes from the engine, decoded with the default
		// charset.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + new String(CC_Android.fromNative_GetVersion()));
		startActivitySafely(Intent.createChooser(intent, getString(R.string.app_name)));
	}

	private void startActivitySafely(Intent intent)
	{
		// Catches only ActivityNotFoundException; any other failure of startActivity still
		// propagates.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity for " + intent);
		}
	}

	// A value from 0 to 99 shows the bar at that value; any other value hides it.
	private void showProgress(int progress)
	{
		// The bar is created on first use, full width and pinned to the bottom of mLayout, and is
		// reused afterwards.
		if (mProgressBar == null) {
			mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			mProgressBar.setMax(100);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mLayout.addView(mProgressBar, params);
		}
		// For example, 42 shows the bar at 42 of 100, while 100 or -1 hides it; the bar is never
		// removed from the layout, only hidden.
		if (progress >= 0 && progress < 100) {
			mProgressBar.setProgress(progress);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	// A login is refused while another one is still running.
	private void executeFacebook(int action, String option, String path)
	{
		// Requests that arrive before mMelvinorFacebook is set are dropped, not queued.
		if (mMelvinorFacebook == null) {
			Log.w(TAG, "Facebook is not ready yet");
			return;
		}
		if (action == MelvinorFacebook.kFacebookLogin) {
			if (!mAllowLogin) {
				return;
			}
			// Cleared before the task starts, so a second login message that arrives while the
			// first task runs is dropped.
			mAllowLogin = false;
		}
		new FacebookTask(action, option, path).execute();
	}

	private void download(final String url, final int dowhat, final byte[] dat)
	{
		// Runs on AsyncTask's shared thread pool, so several downloads can run at once and finish
		// in any order, all off the UI thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				mURLManager.DownloadFromUrl(url, dowhat, dat);
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	// Requests from CC_Android
	// ------------------------------------------------------------------------------------------
	public static boolean isConnected()
	{
		// Before the URL manager exists the static CONNECTED flag answers; afterwards the
		// manager's own check decides, using CONTEXT.
		if (mURLManager == null) {
			return CONNECTED;
		}
		return mURLManager.haveInternet(CONTEXT);
	}

	public static void addSounds()
	{
		// Needs mSoundManager to exist already, which onCreate makes sure of before it starts
		// SoundTask.
		for (int i = 0; i < SOUND_EFFECTS.length; i++) {
			mSoundManager.addSound(i, SOUND_EFFECTS[i]);
		}
	}

	// Rook payments are switched by the bool resource rook_payment_enabled.
	public static boolean IsRookAndroidPaymentEnabled()
	{
		return CONTEXT != null && CONTEXT.getResources().getBoolean(R.bool.rook_payment_enabled);
	}

	// Removes the copies that earlier previews and conflicts left behind.
	public void cleanupOldSaves()
	{
		// Each delete stands alone; a file that is missing only makes deleteFile return false.
		deleteFile(CloudSave.CLOUD_SAVE_PREVIEW_FILEPATH);
		deleteFile(CloudSave.CLOUD_SAVE_CONFLICT_BASE_FILEPATH);
		deleteFile(CloudSave.CLOUD_SAVE_CONFLICT_CONFLICT_FILEPATH);
	}

	// Fetches the Rook payment methods for this player and sets up Google billing.
	public void CheckGoogleBilling()
	{
		// The pre-increment gives each fetch a new id, 1 for the first and 2 for the second; the
		// inventory update starts at once, without waiting for the payment methods.
		mRookPaymentManager.fetchPaymentMethods(++mRookRequestId, mAndroidID);
		UpdateIAPInventory();
	}

	public void ToggleAccelerometer(boolean on)
	{
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (on && !mAccelerometerOn) {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Stays false when the device has no accelerometer or registration fails, so a later
			// call with true tries again.
			mAccelerometerOn = accelerometer != null
					&& sensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		} else if (!on && mAccelerometerOn) {
			// Removes this listener from every sensor it was registered for.
			sensorManager.unregisterListener(mSensorListener);
			mAccelerometerOn = false;
		}
	}

	private PendingIntent notificationIntent(int nId, String txt)
	{
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("type", nId);
		intent.putExtra("alarm_message", txt);
		// The request code is the notification id, and extras play no part when PendingIntents are
		// matched, so a call with the same id finds the alarm set earlier for that id even with
		// null text; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		return PendingIntent.getBroadcast(this, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// Clears the shown notifications and the alarms still waiting, also those of an earlier run.
	public void cancelNotifications()
	{
		// Iterates over a copy because each deleteNotificationWithId call stores a new set; ids
		// are kept as decimal strings and parsed back here.
		for (String nId : new ArrayList<String>(CCsettings.getStringSet("scheduledNotifications", new HashSet<String>()))) {
			deleteNotificationWithId(Integer.parseInt(nId));
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}

	// AlarmReceiver shows the notification notificationTime seconds from now.
	public void sendNotification(int nId, String txt, int iconID, int notificationTime)
	{
		// From TIRAMISU on, posting notifications needs a runtime permission; the permission is
		// requested, but the alarm below is set whatever the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			RuntimePermissionsHelper.CheckAndRequestPermission(this, Manifest.permission.POST_NOTIFICATIONS,
					RuntimePermissionsHelper.PERMISSIONS_REQUEST_POST_NOTIFICTIONS);
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Seconds are widened to long before the multiplication, so large delays do not overflow
		// int: 3,000,000 s gives 3,000,000,000 ms, which is beyond int range. RTC_WAKEUP wakes the
		// device at that wall-clock time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + notificationTime * 1000L, notificationIntent(nId, txt));
		rememberNotification(nId, true);
	}

	public void deleteNotificationWithId(int nId)
	{
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling needs only a matching PendingIntent, which notificationIntent rebuilds from
		// the id alone.
		alarmManager.cancel(notificationIntent(nId, null));
		rememberNotification(nId, false);
	}

	// The ids of the alarms still waiting are kept in the options, so that they survive a restart.
	private void rememberNotification(int nId, boolean scheduled)
	{
		// The set returned by getStringSet must not be modified, so a copy is edited and saved;
		// apply writes it to disk in the background.
		Set<String> ids = new HashSet<String>(CCsettings.getStringSet("scheduledNotifications", new HashSet<String>()));
		if (scheduled) {
			ids.add(String.valueOf(nId));
		} else {
			ids.remove(String.valueOf(nId));
		}
		CCsettings.edit().putStringSet("scheduledNotifications", ids).apply();
	}

	// The date that many days from today, as yyyy-mm-dd; days may be negative.
	public String getDate(int days)
	{
		// Whole days are added in milliseconds with long arithmetic, and the date is formatted in
		// the default time zone; days = -1 gives yesterday.
		return new Date(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000).toString();
	}

	public void BuySmurfBerries(int packID)
	{
		// Every refusal reports both the failure and the end of the purchase exchange to the
		// engine. packID must be a valid index into PRODUCTS, where 2 selects smurf_pack_3, or the
		// lookup below throws.
		if (!canMakePurchases()) {
			AndroidPurchaseFail(packID);
			AndroidIAPResponse();
			return;
		}
		// Set before any store is asked, even when the Rook start then fails.
		mBought = packID;
		String sku = PRODUCTS[packID][0];
		if (amazonKindle) {
			// On Amazon devices the purchase is marked as in progress before the request, and the
			// SKU gets the KindleName prefix, so pack 0 becomes amzn_smurf_pack_1.
			SetPurchaseStatus(true);
			mAmazonIAP.purchase(KindleName + sku);
		} else if (mRookPaymentManager.startRookPurchase(packID, sku, mAndroidID, this)) {
			SetPurchaseStatus(true);
		} else {
			AndroidPurchaseFail(packID);
			AndroidIAPResponse();
		}
	}

	public void LaunchCameraManager(String mode)
	{
		startActivity(new Intent(this, Cameramanager.class).putExtra("mode", mode));
	}

	public void UpdateIAPInventory()
	{
		mInventoryUpdater.UpdateInventoryAsync(this, mIabHelper, PRODUCTS);
	}

	public boolean facebookIsPhotoPostingSupported()
	{
		return mMelvinorFacebook != null;
	}

	public boolean isFacebookLoggedIn()
	{
		return mLoggedIn;
	}

	public void showKeyboard()
	{
		mGLView.ShowKeyboard();
	}

	public String md5String(String src)
	{
		return CC_Android.md5(src);
	}

	public String md5Data(byte[] src, int len)
	{
		try {
			// Hashes only the first len bytes of src and turns each digest byte into two lowercase
			// hex digits, 32 characters for MD5's 16 bytes, so a byte of 10 becomes 0a. Any
			// failure, including a len beyond the array, is logged and gives an empty string.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(src, 0, len);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			Log.e(TAG, "md5Data: " + e.getMessage());
			return "";
		}
	}

	// Reads the frame on the GL thread and saves it as a PNG at location.
	public void TakeScreenshot(final String location, final int x, final int y, final int w, final int h)
	{
		// Queued instead of run directly because glReadPixels needs the GL context, which is
		// current only on the GL thread; the file is written on that thread too.
		runOnGLThread(new GLThreadMethod() {
			@Override
			public void run() {
				// Four bytes per RGBA pixel, so 100 x 50 needs 20,000 bytes; the direct buffer in
				// native byte order is filled by glReadPixels.
				ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
				GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// The RGBA bytes match the in-memory byte order of ARGB_8888, so they are copied
				// in unchanged.
				bitmap.copyPixelsFromBuffer(pixels);
				// GL rows run bottom-up.
				Matrix flip = new Matrix();
				flip.preScale(1, -1);
				Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, w, h, flip, false);
				try {
					FileOutputStream out = new FileOutputStream(new File(location));
					// The quality value is ignored for PNG, which is lossless.
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "TakeScreenshot: " + e.getMessage());
				}
			}
		});
	}

	public AudioManager getAudioManager()
	{
		return mAudioManager;
	}

	// The game's files ship in the assets; null when a file is missing.
	public AssetFileDescriptor GetExpansionAssetFd(String path)
	{
		try {
			// openFd throws IOException both for a missing asset and for an asset stored
			// compressed; both cases give null.
			return getAssets().openFd(path);
		} catch (IOException e) {
			Log.w(TAG, "Missing asset " + path);
			return null;
		}
	}

	public InputStream GetExpansionAssetIS(String path)
	{
		try {
			// The caller owns the returned stream and has to close it.
			return getAssets().open(path);
		} catch (IOException e) {
			Log.w(TAG, "Missing asset " + path);
			return null;
		}
	}

	public void setSharedPreferencesIntValue(String key, int value)
	{
		// UpdateLastCloudSaveDate and onCloudSaveMigrationSuccess store their values through these
		// setters; each call creates and executes its own task object.
		new SharedPrefsTaskInt(key, value).execute();
	}

	public void setSharedPreferencesBooleanValue(String key, boolean value)
	{
		new SharedPrefsTaskBool(key, value).execute();
	}

	public void setSharedPreferencesStringValue(String key, String value)
	{
		new SharedPrefsTaskString(key, value).execute();
	}

	public void setSharedPreferencesLongValue(String key, long value)
	{
		new SharedPrefsTaskLong(key, value).execute();
	}

	// ------------------------------------------------------------------------------------------
	// Cloud save
	// ------------------------------------------------------------------------------------------
	// Cloud saves run only for a signed-in player.
	public GoogleApiClient getApiClient()
	{
		// Callers get null while no player is signed in and have to handle it.
		return mGooglePlayBase.isSignedIn() ? mApiClient : null;
	}

	public boolean IsGooglePlaySignedIn()
	{
		return mGooglePlayBase.isSignedIn();
	}

	// Drops the copy of the cloud save that the last load wrote.
	public void CloudSaveDeleteSaveGame()
	{
		deleteFile(CloudSave.CLOUD_SAVE_LOAD_FILEPATH);
	}

	public void CloudLogin()
	{
		mGooglePlayBase.startSignInIntent();
	}

	public void CloudLogout()
	{
		mGooglePlayBase.signOut();
		mApiClient.disconnect();
	}

	public void loadCloudSave()
	{
		CloudSave.getInstance().load();
	}

	public void UpdateLastCloudSaveDate()
	{
		// Stores the current time, in milliseconds since the epoch, under lastSuccessfulCloudSave.
		setSharedPreferencesLongValue("lastSuccessfulCloudSave", System.currentTimeMillis());
	}

	public void previewCloudSave()
	{
		CloudSave.getInstance().preview();
	}

	public void previewSnapshotConflictBase()
	{
		CloudSave.getInstance().previewBase();
	}

	public void previewSnapshotConflictModified()
	{
		CloudSave.getInstance().previewModified();
	}

	public void resolveSnapshotConflictUsingBase()
	{
		CloudSave.getInstance().resolveUsingBaseVersion();
	}

	public void resolveSnapshotConflictUsingModified()
	{
		CloudSave.getInstance().resolveUsingModifiedVersion();
	}

	public void saveToCloud(byte[] data, boolean force)
	{
		CloudSave.getInstance().save(data, force);
	}

	public String GetAccountName()
	{
		// Null while no player is signed in.
		return mGooglePlayBase.isSignedIn() ? mGooglePlayBase.getPlayerDisplayName() : null;
	}

	public long getCloudSaveSnapshotTimestamp()
	{
		return CloudSave.getInstance().getSnapshotTimestamp();
	}

	public long getCloudSaveConflictTimestamp()
	{
		return CloudSave.getInstance().getConflictTimestamp();
	}

	// ------------------------------------------------------------------------------------------
	// Purchases
	// ------------------------------------------------------------------------------------------
	public void onPurchaseFulfilled(String receipt)
	{
		// Only the Amazon store is told about fulfilment; on other devices the receipt is ignored.
		if (amazonKindle) {
			mAmazonIAP.notifyFulfillment(receipt);
		}
	}

	public boolean canMakePurchases()
	{
		// On a non-Amazon device with rook_payment_enabled false this is false even when no
		// purchase is running, so BuySmurfBerries fails at once.
		return !mPurchaseInProgress && (amazonKindle || IsRookAndroidPaymentEnabled());
	}

	public void SetPurchaseStatus(boolean inProgress)
	{
		mPurchaseInProgress = inProgress;
	}

	// Once the store knows the user, earlier purchases are restored; posted, because the store
	// interface records the user data only after this call.
	public void setAmazonUserId(String userId)
	{
		Log.d(TAG, "Amazon user " + userId);
		mHandler.post(new Runnable() {
			public void run() { mAmazonIAP.getPurchasesUpdates(); }
		});
	}

	private int productIndex(String sku)
	{
		// Accepts both the plain id and the KindleName-prefixed one: amzn_smurf_pack_2 and
		// smurf_pack_2 both give 1, and an unknown SKU gives -1.
		for (int i = 0; i < PRODUCTS.length; i++) {
			if (sku.equals(PRODUCTS[i][0]) || sku.equals(KindleName + PRODUCTS[i][0])) {
				return i;
			}
		}
		return -1;
	}

	public void onPurchaseSucceeded(String sku, String receiptId, long dateMillis)
	{
		// Unknown SKUs are rejected before the receipt is stored, so amazonReceipt keeps the last
		// matching one.
		if (productIndex(sku) < 0) {
			Log.w(TAG, "Purchase of " + sku + " is no item of the game; receipt " + receiptId + " dropped");
			return;
		}
		amazonReceipt = receiptId;
		AndroidPurchaseSuccess(productIndex(sku));
	}

	public void onPurchaseCanceled(String sku, String receiptId, long dateMillis)
	{
		// The index goes on as found, so an unknown SKU reaches the engine as -1.
		AndroidPurchaseFail(productIndex(sku));
	}

	// RookPaymentManager.PurchaseCallbacks
	public void onPurchaseSucceeded(int productIndex, String productId, String receiptData, Payment payment)
	{
		// Success is reported first, then the in-progress flag is cleared, then the end of the
		// exchange; the failure path keeps the same order.
		AndroidPurchaseSuccess(productIndex);
		SetPurchaseStatus(false);
		AndroidIAPResponse();
	}

	public void onPurchaseCancelled(int productIndex)
	{
		// Cancellation and an unavailable store both take the failure path, with "cancelled" as
		// the message for a cancellation.
		onPurchaseFailed(productIndex, "cancelled");
	}

	public void onPurchaseFailed(int productIndex, String message)
	{
		Log.w(TAG, "Purchase of pack " + productIndex + " failed: " + message);
		AndroidPurchaseFail(productIndex);
		SetPurchaseStatus(false);
		AndroidIAPResponse();
	}

	public void onPurchaseUnavailable(int productIndex, String message)
	{
		onPurchaseFailed(productIndex, message);
	}

	// ------------------------------------------------------------------------------------------
	// Ads
	// ------------------------------------------------------------------------------------------
	public void showRewardedSurvey()
	{
		// The ad calls that act on the network are moved to the UI thread, while
		// isRewardedSurveyReady runs on the caller's thread.
		runOnUiThread(new Runnable() {
			public void run() { mAdNetwork.showRewardedSurvey(); }
		});
	}

	public boolean isRewardedSurveyReady()
	{
		return mAdNetwork.isRewardedSurveyReady();
	}

	public void requestAndPlayRewardedVideo()
	{
		runOnUiThread(new Runnable() {
			// The same request as requestVideo, but with true as the first argument; both use the
			// placement name smurfberry_bit.
			public void run() { mAdNetwork.requestRewardedVideo(true, "smurfberry_bit"); }
		});
	}

	public void requestVideo()
	{
		runOnUiThread(new Runnable() {
			public void run() { mAdNetwork.requestRewardedVideo(false, "smurfberry_bit"); }
		});
	}

	public void showOfferWall()
	{
		runOnUiThread(new Runnable() {
			public void run() { mAdNetwork.showOfferWall(); }
		});
	}

	public void requestOfferWallReward()
	{
		runOnUiThread(new Runnable() {
			public void run() { mAdNetwork.requestOfferWallReward(); }
		});
	}

	public void setTargetedAdsEnabled(final boolean enabled)
	{
		runOnUiThread(new Runnable() {
			public void run() { mAdNetwork.setTargetedAdsEnabled(enabled); }
		});
	}

	public boolean requestScreenShotPermission()
	{
		return RuntimePermissionsHelper.CheckAndRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				RuntimePermissionsHelper.PERMISSIONS_REQUEST_CODE_SCREEN_SHOT);
	}

	public boolean areNotificationsEnabled()
	{
		// Reports the system's per-app notification setting; sendNotification sets its alarms
		// whatever this returns.
		return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
	}
}
