package com.melvinor.smurfsandroid;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs one URLManager.NewRequest on a background thread; the answer reaches the game through
 * URLManager's native callback.
 */
class NewRequestTask extends AsyncTask<String, Void, Void> {
	String mUrl;
	String mQuery;
	int mCallback;

	public NewRequestTask(String url, String query, int callback) {
		mUrl = url;
		mQuery = query;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(String... params) {
		Log.d("NewRequestTask", "url=" + mUrl + " callback=" + mCallback);
		SmurfsAndroid.mURLManager.NewRequest(mUrl, mQuery, mCallback);
		return null;
	}
}
