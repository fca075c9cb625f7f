/*
 * Loads sounds on a background thread: initSounds creates the manager's lists and map, addSounds
 * then registers the sounds, and begin starts the manager's thread. mAddingSounds stays true while
 * that setup runs.
 */
package com.melvinor.smurfsandroid;

import android.os.AsyncTask;
import android.util.Log;

class SoundTask extends AsyncTask<String, Void, Void> {
	
	public SoundTask(){
	    Log.d("SmurfsAndroid::SoundTask", "Load Sounds");  		
	}
	
	@Override
    protected void onPreExecute() {
     }

	@Override
	protected Void doInBackground(String... params) {
		if (SmurfsAndroid.mSoundManager != null)
		{
			SmurfsAndroid.mAddingSounds = true;
			SmurfsAndroid.mSoundManager.initSounds(SmurfsAndroid.CONTEXT);
			
			if (SmurfsAndroid.mSoundManager != null)
			{
				SmurfsAndroid.addSounds();
				SmurfsAndroid.mSoundManager.begin();
			}
			
			SmurfsAndroid.mAddingSounds = false;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	}	
}
