package com.melvinor.smurfsandroid;

import android.os.AsyncTask;
import android.util.Log;

import com.melvinor.facebook.Facebook;

/**
 * Creates the shared Facebook object and its wrapper on a background thread. Until it completes,
 * SmurfsAndroid.mMelvinorFacebook may still be null.
 */
class InitFBTask extends AsyncTask<String,Void,Void> {

	
	// Constructor
	public InitFBTask()
	{	
	}
	
	// TASK/THREAD ROUTINE
	@Override
	protected Void doInBackground(String... params) {

	   Log.d("----","----");
	   Log.d("SmurfsAndroid::InitFBTask","INSIDE BG THREAD");
	   Log.d("----","----");
	   
	   	// Create Facebook Vars - Assign Controller
		SmurfsAndroid.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SmurfsAndroid.mMelvinorFacebook = new MelvinorFacebook(SmurfsAndroid.mFacebook);
	   
	   return null;
	}
	
   // RUNS BEFORE TASK IS POSTED
   @Override
   protected void onPreExecute() {
       // runs on the UI thread
   }

   // RUNS AFTER STUFF IS DONE
   @Override
   protected void onPostExecute(Void result) {
	   Log.d("======","======");
	   Log.d("SmurfsAndroid::InitFBTaskTask::onPostExecute","Returned I hope");
	   Log.d("======","======");
   }
}
