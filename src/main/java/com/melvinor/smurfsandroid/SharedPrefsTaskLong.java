/*
 * Stores one long under one key in the shared settings from a background AsyncTask, and the
 * blocking commit runs there; the key and value come from the constructor, and the execute
 * arguments are unused.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class SharedPrefsTaskLong extends AsyncTask<String, Void, Void> {
	SharedPreferences.Editor prefEditor;
	String mKey;
	long mValue;

	// Constructor
	public SharedPrefsTaskLong(String Key, long Value){
		mKey = Key;
		mValue = Value;
		Log.d("START SharedPrefsTaskLong", mKey);
	}
    
    @Override
    protected Void doInBackground(String... params) {
    	Log.d("DO SharedPrefsTaskLong", "Key=" + mKey);
		prefEditor = SmurfsAndroid.CCsettings.edit();
		prefEditor.putLong(mKey, mValue);
		prefEditor.commit();
		
		return null;
    }
}
