/*
 * Removes every entry from SmurfsAndroid.CCsettings on a background thread.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class SharedPrefsTaskClear extends AsyncTask<String,Void,Void> {

    SharedPreferences.Editor prefEditor;

    // Constructor
	public SharedPrefsTaskClear()
	{
		Log.d("SmurfsAndroid::SharedPrefsTaskClear", "Start");
	}
	
	// TASK/THREAD ROUTINE
	@Override
	protected Void doInBackground(String... params) {

		Log.d("SmurfsAndroid::SharedPrefsTaskClear", "doInBackground");
		prefEditor = SmurfsAndroid.CCsettings.edit();
		// clear takes effect only at commit, which writes synchronously on the task thread.
		prefEditor.clear();
		prefEditor.commit();
	   return null;
	}
}
