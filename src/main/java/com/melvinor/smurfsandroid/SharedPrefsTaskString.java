/*
 * Saves one String value under one key in the shared settings; the constructor captures both, and
 * doInBackground opens an editor, puts the value and commits it synchronously on the worker
 * thread.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class SharedPrefsTaskString extends AsyncTask<String, Void, Void> {
	SharedPreferences.Editor prefEditor;
	String mKey;
	String mValue;

	// Constructor
	public SharedPrefsTaskString(String Key, String Value){
        mKey = Key;
        mValue = Value;
        Log.d("START SharedPrefsTaskString", mKey);
	}
    
    @Override
    protected Void doInBackground(String... params) {
    	Log.d("DO SharedPrefsTaskString", "Key=" + mKey);
		prefEditor = SmurfsAndroid.CCsettings.edit();
		prefEditor.putString(mKey, mValue);
		prefEditor.commit();
		
		return null;
    }
}
