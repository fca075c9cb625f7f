/*
 * Writes one int under one key into the shared settings from an AsyncTask worker thread, so the
 * synchronous commit stays off the caller's thread; the execute arguments are ignored.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class SharedPrefsTaskInt extends AsyncTask<String, Void, Void> {
	SharedPreferences.Editor prefEditor;
	String mKey;
	int mValue;

	// Constructor
	public SharedPrefsTaskInt(String Key, int Value){
		mKey = Key;
		mValue = Value;
		Log.d("START SharedPrefsTaskInt", mKey);
	}
    
    @Override
    protected Void doInBackground(String... params) {
    	Log.d("DO SharedPrefsTaskInt or Uint", "Key=" + mKey);
		prefEditor = SmurfsAndroid.CCsettings.edit();
		prefEditor.putInt(mKey, mValue);
		prefEditor.commit();
		
		return null;
    }
}
