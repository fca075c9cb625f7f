package com.melvinor.smurfsandroid;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs one ExecuteFacebook command on a background thread. SmurfsAndroid.mMelvinorFacebook must
 * already exist. mAllowLogin is re-enabled once that call returns, even while a login dialog is
 * still open.
 */
class FacebookTask extends AsyncTask<String,Void,Void> {

	int mOption;
	String mText;
	String mPath;
	
	// Constructor
	public FacebookTask(int option,String text,String path)
	{
		Log.d("EnterFacebook Asynchronously="+option,"String="+text);
		// for executing code
		mOption 	 = option;
		
		mText        = text;
		// for path
		mPath        = path;
	}
	
	// TASK/THREAD ROUTINE
	@Override
	protected Void doInBackground(String... params) {

	   Log.d("ASYNCH FACEBOOK","INSIDE BG THREAD");
	   SmurfsAndroid.mMelvinorFacebook.ExecuteFacebook(mOption,mText,mPath);
	   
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
	   Log.v("FB POST EXECUTE", "CLEAR LOGIN FLAG");
	   SmurfsAndroid.mAllowLogin = true;
   }
}
