/*
 * Stores one boolean under mKey in SmurfsAndroid.CCsettings off the UI thread, using the key and
 * value given to the constructor.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class SharedPrefsTaskBool extends AsyncTask<String,Void,Void> {

	String mKey;
	boolean mValue;

    SharedPreferences.Editor prefEditor;
	public SharedPrefsTaskBool(String key, boolean value)
	{
		mKey = key;
		mValue = value;
		Log.d("START SharedPrefsTaskBool", mKey);
	}
	
	// TASK/THREAD ROUTINE
	@Override
	protected Void doInBackground(String... params) {

	   Log.d("DO SharedPrefsTaskBool","Key="+mKey);
	   prefEditor = SmurfsAndroid.CCsettings.edit();
	   prefEditor.putBoolean(mKey, mValue);
	   // commit blocks until the write finishes, which happens on the task's background thread.
	   prefEditor.commit();
	   
	   return null;
	}
}
