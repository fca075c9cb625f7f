/*
 * Bridges native game code and the Facebook SDK: ExecuteFacebook takes a command number, runs it
 * at once when the session is valid, and otherwise opens a login dialog whose listener replays the
 * same command from mAction. Request answers arrive in listener classes that parse JSON and pass
 * the user's and friends' details to native code through the static native methods, while flags
 * such as mLoggedIn and mAllowLogin are written to SmurfsAndroid. The token and expiry are kept in
 * CC_Android options by saveCredentials, and a session from an earlier run is only seen after
 * kFacebookInit calls restoreCredentials.
 */
package com.melvinor.smurfsandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.melvinor.facebook.AsyncFacebookRunner;
import com.melvinor.facebook.DialogError;
import com.melvinor.facebook.Facebook;
import com.melvinor.facebook.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelvinorFacebook {
	// option keys for the saved session
	private static final String EXPIRES = "expires_in";
	/**
	 * Key for the stored access token; EXPIRES above holds its expiry, and both are written and
	 * read only by saveCredentials and restoreCredentials.
	 */
	private static final String TOKEN = "access_token";

	// Facebook messages
	public static final int kFacebookMsgNone 		= 0;
	public static final int kFacebookMsgError 		= 1;
	public static final int kFacebookMsgCancel 		= 2;
	public static final int kFacebookMsgSuccess 	= 3;
	public static final int kFacebookMsgLoggedIn 	= 4;
	public static final int kFacebookMsgLoggedOut 	= 5;

	private static final String KEY = "facebook-credentials";
		
	// Context Members
	private Activity mActivity;

	// Facebook Vars
	private Facebook facebook;
    private AsyncFacebookRunner mAsyncRunner;
	
	// Facebook Commands
	private int mAction;
	/**
	 * Command numbers accepted by ExecuteFacebook; the last one received is kept in mAction so
	 * LoginDialogListener can run it once a login succeeds.
	 */
	public  static final int kFacebookPostWall 	    = 0;
	public  static final int kFacebookUploadPic 	= 1;
	public  static final int kFacebookLogin			= 2;
	public  static final int kFacebookGetFriends    = 3;
	public  static final int kFacebookPostStory		= 4;
	public  static final int kFacebookGetInfo		= 5;
	public  static final int kFacebookLogout        = 6;
	public  static final int kFacebookIsLoggedIn    = 7;
	public  static final int kFacebookInit          = 8;
	

	
	// facebook permisions
    private static final String[] PERMISSIONS_PUBLISH =
        new String[] {"publish_stream"};
    /**
     * Permission list that login() passes to facebook.authorize.
     */
    private static final String[] PERMISSIONS_NOTHING =
    	new String[] {""};
	
	// Facebook State For Completion Listener
	private String mOption;
	/**
	 * File path kept by the kFacebookUploadPic case so LoginDialogListener can hand it to
	 * uploadPicture after a login.
	 */
	private String mPath;
	public static final int ccRequestState_None     = 0;
    public static final int ccRequestState_FriendInfo =1;
    public static final int ccRequestState_MyInfo =2;
    public static final int ccRequestState_PostImage =3;
    public static final int ccRequestState_MyId =4; 
	
	// For Login Listener
    private String  messageToPost;
	
	// For Adding to WallPost String
    public String mStory;
    /**
     * Set together with mStory by the kFacebookPostStory case; postStory2 reads both, so they must
     * be non-null before it runs.
     */
    public String mIconPath;
	
	// Friendlist Vars
    private int numFriends;
    
    // If my Info is requested
    public String mName;
    /**
     * Filled from the "me" response by GeneralInfoListener, along with mName above, on the
     * request's background thread.
     */
    public String mFirstName;
    public String mLastName;
    public String mId;
    public String mLink;
    
    // JNI INTERFACE
    public static native void onFacebook(boolean loggedIn);
    /**
     * Called once per friend by FriendsRequestListener with the total count and a zero-based
     * index, so for 3 friends it receives indexes 0, 1 and 2, each with count 3.
     */
    public static native void sendFriendInfo(int count,int index,String name,String id,String firstname,String lastname,String picurl);
    /**
     * Receives the signed-in user's name fields and id after a successful "me" request.
     */
    public static native void sendFBInfo(String name, String firstname, String lastname, String id);
    
	// Constructor/Init
    public MelvinorFacebook(Facebook facebook) {
    	// The cast requires SmurfsAndroid.CONTEXT to be an Activity; it supplies the launching
    	// intent's extras and is the parent of the login and post dialogs.
    	mActivity = (Activity) SmurfsAndroid.CONTEXT;
        this.facebook = facebook;
        // One runner, built on the same Facebook instance, is shared by every request this object
        // issues.
        mAsyncRunner = new AsyncFacebookRunner(facebook);
    }
    
    
    // -------------------------------------------------------------------------------------------
    // EXECUTE FUNCTIONS 
    // -------------------------------------------------------------------------------------------
    
    
    // Execute for Facebook from Java
    public void ExecuteFacebook(int doWhat, String option,String path)
    {
    	
    	// ***
    	Log.d("*****","*****");
    	Log.d("*****","*****");
    	Log.d("*****","*****");
    	Log.d("ExecuteFacebook","Entry Point");
    	Log.d("doWhat="+doWhat,"name="+option);
    	Log.d("*****","*****");
    	Log.d("*****","*****");
    	Log.d("*****","*****");
    	Log.d("*****","*****");
    	// ***
    	
    	// Store Command For Login / Login Callback
    	mAction=doWhat;
    	
    	// Commands that need a session either run now or call login(), after which
    	// LoginDialogListener switches on mAction again; a number not listed here does nothing.
    	switch(mAction)
    	{
    		case kFacebookPostStory:
    		{
    			// Kept in fields rather than passed on, because postStory2 may run later from the
    			// login callback.
    			mStory = option;
    			mIconPath = path;
    			Log.d("MelvinorFaceBook, post smurf story",mStory);
    			if(facebook.isSessionValid())
    				postStory2();
    			else
    				login();
    			
    			break;
    		}
    		case kFacebookPostWall: // post to wall without a picture
    		{
    			Log.d("MelvinorFaceBook","Gonna Post On Wall");

    	        // An intent extra named facebookMessage takes precedence; option is used only when
    	        // that extra is absent.
    	        messageToPost = mActivity.getIntent().getStringExtra("facebookMessage");
    	        if (messageToPost == null) messageToPost = option; 
    			
    			if(facebook.isSessionValid())
    				postToWall(messageToPost);
    			else
    				login();
    			
    			break;
    		}	
    		case kFacebookUploadPic: // post to wall with a picture
    		{
    			Log.d("MelvinorFaceBook","Gonna Upload a Picture");
    			
    			messageToPost = mActivity.getIntent().getStringExtra("facebookMessage");
    			if(messageToPost==null) messageToPost = option; // default to whatever is passed in
    			mPath = path;
    			
    			if(facebook.isSessionValid())
					uploadPicture(mPath);
				else
					login();
    			
    			break;
    		}
    		case(kFacebookLogin):
    		{
    			Log.d("MelvinorFaceBook","log in if session is invalid");
    			login();
    			break;
    		}
    		case(kFacebookGetFriends):
    		{
    			Log.d("MelvinorFaceBook","Getting List of Friends?");
    			// Without a valid session nothing is requested and no login is offered, unlike the
    			// posting commands; kFacebookGetInfo below behaves the same way.
    			if(facebook.isSessionValid())
    			{
    				Log.d("MelvinorFaceBook - Logged On","Getsmurffriends()");
        			getSmurfFriends(); // request friend list
    			}
    			
    			break;
    		}
    		case(kFacebookGetInfo):
    		{
    			Log.d("MelvinorFaceBook","Get Name, Id of User");
    			if(facebook.isSessionValid())
    				getInfo();
    			break;
    		}
    		case(kFacebookLogout):
    		{
    			Log.d("MelvinorFacebook change account","log out");
    			logout();
    			break;
    		}
    		case(kFacebookIsLoggedIn):
    		{
    			Log.d("MelvinorFacebook isLoggedin","return isSessionValid()");
    			// The answer goes into SmurfsAndroid.mLoggedIn instead of being returned, since
    			// this method returns void and is run from FacebookTask.
    			SmurfsAndroid.mLoggedIn = facebook.isSessionValid();
    			break;
    		}
    		case(kFacebookInit):
    		{
    			Log.d("Init Facebook","See if session is valid");
				// Loads the token and expiry saved by an earlier saveCredentials call into the
				// Facebook object.
				restoreCredentials(facebook); // get from previous session
				if(!facebook.isSessionValid())
				{
					Log.d("Session is not valid","Clear info");
					// A missing or expired session is wiped and the cleared values saved, so later
					// restores also find none; unlike logout(), native code is not sent
					// onFacebook(false) here.
					mAsyncRunner.logout(mActivity.getApplicationContext(), null);
					facebook.setAccessToken(null);
			        facebook.setAccessExpires(0);
			        saveCredentials(facebook);
	    			SmurfsAndroid.mLoggedIn=false;
				}
				else
				{
					Log.d("Session is valid", "Get Info");
					SmurfsAndroid.mLoggedIn=true;
					// getInfo's listener hands the user's name and id to native code through
					// sendFBInfo.
					getInfo();
				}
    			break;
    		}
    	} // end switch
 
    	// return
    	Log.d("Executefacebook","Exits..");
    }
    
    
    
    // -------------------------------------------------------------------------------------------
    // FACEBOOK REQUEST FUNCTIONS : REQUEST / RESPONSE
    // -------------------------------------------------------------------------------------------
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
	class Friends {
		/**
		 * One object holds one friend row parsed by FriendsRequestListener before it is passed to
		 * sendFriendInfo.
		 */
		String name;
		String uid;
		String picURL;
		String firstname; 
		String lastname;
	}
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void getFriendInfo(){
    	// Requests each friend's profile by uid from SmurfsAndroid.FriendList, which must hold at
    	// least numFriends entries; with the cap below, 200 friends from the last list lead to 128
    	// requests, each answered in FriendsInfoListener.
    	Log.d("Get Personal Info","From The Friend List");
    	// make sure request doesnt kill it (only want to store so many friends on Disk/ in Memory)
        if(numFriends>128) 
        	numFriends = 128;
                	
        // iterate through each friend, request their info
        for(int i=0;i<numFriends;i++)
        {
          Log.d("Request Info About",SmurfsAndroid.FriendList[i].name);
          // Requests are queued asynchronously; the loop does not wait for any answer.
          mAsyncRunner.request(SmurfsAndroid.FriendList[i].uid, new FriendsInfoListener());
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void getInfo()
    {
    	// Graph path me is the signed-in user; GeneralInfoListener handles the answer.
    	mAsyncRunner.request("me", new GeneralInfoListener());
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void getSmurfFriends()
    {
    	// Selects the five columns FriendsRequestListener reads, for every uid listed as a friend
    	// of the current user.
    	String fqlQuery = "SELECT uid, name, pic_square, first_name, last_name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())";
        Bundle params = new Bundle();
        params.putString("method", "fql.query");
        params.putString("query", fqlQuery);
        // Sent as the REST method fql.query over POST with a null graph path; the answer comes
        // back as a bare JSON array.
        mAsyncRunner.request(null, params, "POST", new FriendsRequestListener(),null);
        // Zeroed while the request is in flight; FriendsRequestListener sets the real count when
        // the answer is parsed.
        numFriends = 0;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void login() {
    	Log.d("Melvinor Login","facebook.authorize ENTRY");
        // Returns once the dialog is started; the outcome arrives later in LoginDialogListener,
        // which also runs any command waiting in mAction.
        facebook.authorize(mActivity, PERMISSIONS_NOTHING,-1, new LoginDialogListener());
    	Log.d("Melvinor Login","facebook.authorize EXIT");
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void logout() 
    {
    	Log.d("MelvinorFacebook LOGOUT", "Remove From Facebook");
        // With a null listener the server-side result is not observed, and the local clearing
        // below runs without waiting for it.
        mAsyncRunner.logout(mActivity.getApplicationContext(), null);
        Log.d("Clear Access Tokens", "and any game flags");
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        // Saving the cleared token and zero expiry makes the next restoreCredentials report no
        // session.
        saveCredentials(facebook);

        SmurfsAndroid.mLoggedIn = false;
        onFacebook(false);
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    // Publish a fixed message through the REST stream.publish method
    public void postFriendsWall(String name,String id)
    {
        // Sends a fixed message text as a stream.publish POST; FriendWallPostDialogListener only
        // logs the outcome.
        Log.d("About to post on friends wall","id="+id);
    	Bundle params = new Bundle();
        params.putString("message", "Write This On Friends Wall");
        params.putString("method", "stream.publish");
        mAsyncRunner.request("", params, "POST", new FriendWallPostDialogListener(),null);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void postStory2() {
        Bundle params = new Bundle();
        Log.d("Post Story","On Facebook Wall");
       	Log.d("GETTING mStory",mStory);
        Log.d("GETTING mIconPath",mIconPath);
        // A path shorter than five characters falls back to a default picture, so "" or "a.pn" use
        // the default while "a.png" is sent as is.
        if(mIconPath.length() <5)
        	params.putString("picture", "http://icons.vendor.example/FBIcon.png");
        else
        	params.putString("picture", mIconPath);
        
    	// The link sent with the story depends on the SmurfsAndroid.amazonKindle flag.
    	if(SmurfsAndroid.amazonKindle)
    	{
    		params.putString("link", "http://www.amazon.com/gp/mas/dl/android?p=com.melvinor.smurfsandroid");
    	}
    	else
    	{
    		params.putString("link", "http://www.vendor.example/android/smurfs_fb.htm");
    	}
        params.putString("caption", mStory);
        // Opens the feed dialog; WallPostDialogListener only logs a failure or cancel and nothing
        // is reported to native code.
        facebook.dialog(mActivity, "feed", params, new WallPostDialogListener());
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Upload a String Only To Facebook - Using FaceBook Dialog
    public void postToWall(String message){
        Bundle parameters = new Bundle();
        parameters.putString("message", message);
        // Shows the stream.publish dialog prefilled with message.
        facebook.dialog(mActivity, "stream.publish", parameters, new WallPostDialogListener());
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void updateFriends() 
    {
    	// request the user's friend list and reset the friend count
    	mAsyncRunner.request("me/friends", new FriendsInfoListener());
        // FriendsInfoListener only logs a top-level name field of this answer; friend rows for
        // native code are sent by FriendsRequestListener.
        numFriends = 0;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    public void uploadPicture(String path) {
        // Upload a Photo To FaceBook Wall using AsyncRunner. Listener is implemented below.
    	
    	// params
    	Bundle params = new Bundle();
        params.putString("method", "photos.upload");

        // pull bitmap resource from external storage
        try {
        	// path is taken relative to the external storage root, so "pics/v.png" becomes that
        	// root followed by /pics/v.png.
        	File root = Environment.getExternalStorageDirectory();
        	File bitmapFile = new File(root,path);
        	String absoluteFile = bitmapFile.getAbsolutePath();
        	Log.d("MelvinorFacebook::UploadPicture FileName=",absoluteFile);
        	
        	// decodeFile returns null rather than throwing when the file is missing or not an
        	// image, hence the null check below.
        	Bitmap bitmap = BitmapFactory.decodeFile(absoluteFile);
        	
        	if(bitmap!=null)
        	{
            	Bundle params2 = new Bundle();
            	params2.putString("method", "photos.upload");

            	ByteArrayOutputStream stream = new ByteArrayOutputStream();
            	// PNG is lossless, so the quality value 90 does not change the bytes.
            	bitmap.compress(Bitmap.CompressFormat.PNG,90,stream);
            	byte[] bytes = stream.toByteArray();

            	params2.putByteArray("picture", bytes);
            	params2.putString("caption", "My Smurfs' Village!");
            	
            	  // The encoded bytes go as the picture parameter of a photos.upload POST;
            	  // UploadImageDialogListener only logs the outcome.
            	  mAsyncRunner.request(null, params2, "POST", new UploadImageDialogListener(),null);
        	}
        	else
        	{
        		Log.d("bitmap decoder ERROR,could not find file?",absoluteFile);
        	}

        } catch (Exception e) {
            // Failed to load bmp file.
        	Log.d("MelvinorFacebook::UploadPicture","Failed");
            // Any exception while reading or encoding is logged and swallowed; native code hears
            // nothing.
            e.printStackTrace();
        }

        
       
    }

    
    // -------------------------------------------------------------------------------------------
    // FACEBOOK CONTROLLER CALLBACKS
    // -------------------------------------------------------------------------------------------

    class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {

        	Log.d("loginDialoglistener","Entering...");
            
        	// Credentials are saved first so the new session survives a restart; native code and
        	// both SmurfsAndroid flags are then updated.
        	saveCredentials(facebook);
            
            onFacebook(true); // notify native side
            SmurfsAndroid.mLoggedIn=true;
            SmurfsAndroid.mAllowLogin=true;
            
      		// Replays the command stored by the most recent ExecuteFacebook call, so if another
      		// command arrived while the dialog was open, that later one runs; kFacebookLogout and
      		// kFacebookIsLoggedIn get no follow-up.
      		switch (mAction) 
      		{
    			case(kFacebookLogin):{Log.d("loginlistener","login and fetch user info");getInfo();break;}
    			case(kFacebookInit):	      {getInfo(); break;}
    			case(kFacebookUploadPic):     {Log.d("loginlistener","upload picture"); uploadPicture(mPath);break;}
    			case(kFacebookPostWall):	  {Log.d("loginlistener","post on wall"); postToWall(messageToPost);break;}
    			case(kFacebookPostStory):	  {Log.d("loginlistener","post story/pic to the wall"); postStory2(); break;}
    			case(kFacebookGetInfo):       {Log.d("loginlistener","Get The User Info"); getInfo(); break;}
    			case(kFacebookGetFriends):
    			{
    				Log.d("loginlistener","get list of friends");
    				// Both calls reset numFriends to zero; only getSmurfFriends' answer feeds
    				// sendFriendInfo.
    				updateFriends(); // updates friend list
    				getSmurfFriends(); // requests the uid,pic_square,name,etc of each friend
    				break;
    			}
      		}
       }

        /**
         * Each of the three failure paths reports logged-out to native code and allows another
         * login attempt, but leaves SmurfsAndroid.mLoggedIn unchanged.
         */
        public void onFacebookError(FacebookError error) {
        	Log.d("Authentication with Facebook failed!",error.getErrorType());
            onFacebook(false);
            SmurfsAndroid.mAllowLogin = true;
        }

        public void onError(DialogError error) {
            onFacebook(false);
            SmurfsAndroid.mAllowLogin = true;
        }

        public void onCancel() {
            onFacebook(false);
            SmurfsAndroid.mAllowLogin = true;
        }

    }

    // -------------------------------------------------------------------------------------------
    // FACEBOOK CALLBACKS - Required Classes for Facebook Interface
    // -------------------------------------------------------------------------------------------
    
    //  GENERAL INFO CALLBACK
    public class GeneralInfoListener implements AsyncFacebookRunner.RequestListener{

		public void onComplete(String response, Object state) {
            try {
                // process the response here: executed in background thread
                Log.d("General Info lenth="+response.length(),"Response: " + response);
                // Every field is read with getString, so an answer missing any of them, such as an
                // error object, throws JSONException and triggers logout(), clearing the saved
                // session.
                JSONObject json = new JSONObject(response);
                
                // get the name and id
                mName 		= json.getString("name");
                mFirstName 	= json.getString("first_name");
                mLastName	= json.getString("last_name");
                mId 		= json.getString("id");
                mLink       = json.getString("link");
                Log.d("Name ="+mName,"Link="+mLink);

                // pass the user info to native code
                sendFBInfo(mName,mFirstName,mLastName,mId);
            } catch (JSONException e) {
                Log.w("Facebook-Example", "JSON Error in response");
                logout(); // clear the credentials and call onFacebook(false)
            }
        }
        
    	/**
    	 * Transport and server failures are only logged: no logout and no native callback follow.
    	 */
    	public void onIOException(IOException e, Object state) {
    		 Log.d("GeneralInfo","IOException");	
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			 Log.d("GeneralInfo","FileNotFound");	
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			 Log.d("GeneralInfo","Malformed URL");	
		}

		public void onFacebookError(FacebookError e, Object state) {
			 Log.d("GeneralInfo","FacebookError");											
		}
    }
    
    
  //  FRIENDS CALLBACK
    public class FriendsInfoListener implements AsyncFacebookRunner.RequestListener {

        public void onComplete(String response, Object state) {
            try {
                // process the response here: executed in background thread
                Log.d("Friends Info length="+response.length(),"Response: " + response);
                // Only the name is read and logged; nothing is stored or sent to native code.
                JSONObject json = new JSONObject(response);
                
                // get the name
                String name = json.getString("name");
                Log.d("Name =",name);
  
            } catch (JSONException e) {
                Log.w("FriendsInfoListener", "JSON Error in response");
            }
        }
        
    	public void onIOException(IOException e, Object state) {
    		 Log.d("FriendInfo","IOException");	
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			 Log.d("FriendInfo","FileNotFound");	
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			 Log.d("FriendInfo","Malformed URL");	
		}

		public void onFacebookError(FacebookError e, Object state) {
			 Log.d("FriendRequest","FacebookError");											
		}
    }
    
    
 //  FRIENDS CALLBACK
    public class FriendsRequestListener implements AsyncFacebookRunner.RequestListener {

        /**
         * Runs on a background thread. The response is a bare array like [{...},{...}], wrapped as
         * {"data":[...]} so that JSONObject can parse it. The local numFriends shadows the field,
         * which is set through MelvinorFacebook.this.
         */
        public void onComplete(String response, Object state) {
            // If the answer is not an array, for example an error object, getJSONArray throws and
            // the numFriends field keeps its previous value.
            try {
                // process the response here: executed in background thread
                
                // the result is already an array, wrap it in an object to parse it
                int numFriends=0;
                String myData = "{\"data\":" + response + "}";
            	JSONObject json = new JSONObject(myData);
            	
            	// parse the json array
            	JSONArray jsonArray = json.getJSONArray("data");
                if(jsonArray!=null) {
                    numFriends = jsonArray.length();
                }
                
                // store the number of friends
                MelvinorFacebook.this.numFriends = numFriends;
                
                
                // for each element, get the name and id of the friend
                for(int i=0;i<numFriends;i++)
                {
                	JSONObject o;
                	Friends friend = new Friends();
                	o = jsonArray.getJSONObject(i);
                	friend.name 	    = o.getString("name");
                	friend.uid          = o.getString("uid");
                	friend.picURL		= o.getString("pic_square");
                	friend.firstname    = o.getString("first_name");
                	friend.lastname     = o.getString("last_name");
                	// Parsing stops at the first bad row: with three friends where the second
                	// lacks first_name, only index 0 is sent, though the numFriends field was
                	// already set to 3.
                	sendFriendInfo(numFriends,i,friend.name,friend.uid,friend.firstname,friend.lastname,friend.picURL);
                }
            } catch (JSONException e) {
                Log.w("JSON Error in response",e.getLocalizedMessage());
            }
        }
        
    	public void onIOException(IOException e, Object state) {
    		 Log.d("FriendRequest","IOException");	
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			 Log.d("FriendRequest","FileNotFound");	
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			 Log.d("FriendRequest","Malformed URL");	
		}

		public void onFacebookError(FacebookError e, Object state) {
			 Log.d("FriendRequest","FacebookError");											
		}
    }
    
    
    //  UPLOAD IMAGE ON WALL CALLBACK
    class UploadImageDialogListener implements AsyncFacebookRunner.RequestListener{

		/**
		 * Only logs the server's reply; success is not passed to native code.
		 */
		public void onComplete(String response, Object state) {
			Log.d("UploadImage Listener-OnComplete",response);
		}

		public void onIOException(IOException e, Object state) {
			Log.d("UploadImage Listener ERROR","IoException");
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			
			Log.d("UploadImage Listener ERROR","FileNotFound");
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.d("UploadImage Listener ERROR","Malformedurl");
		}

		public void onFacebookError(FacebookError e, Object state) {
			Log.d("UploadImage Listener ERROR","Facebook");
		}
    } 
    
    //  POST ON WALL CALLBACK
    class WallPostDialogListener implements Facebook.DialogListener{
		public void onCancel() {Log.d("WallPost Listener Cancel","hmmmm...");}
		/**
		 * Success is ignored; no flag or native call follows a post.
		 */
		public void onComplete(Bundle values){}
		public void onError(DialogError e){Log.d("WallPost Listener Error","Dialog");}
		public void onFacebookError(FacebookError e){Log.d("WallPost Listener Error","FaceBook");}
    }
    
    //  POST ON FRIENDS WALL CALLBACK
    class FriendWallPostDialogListener implements AsyncFacebookRunner.RequestListener{
		public void onComplete(String response, Object state) {	
			Log.d("FriendWallPost Listener-OnComplete",response);	
		}
		public void onIOException(IOException e, Object state){	
			Log.d("FriendWallPost Listener ERROR","IoException");
		}
		public void onFileNotFoundException(FileNotFoundException e,Object state) {	
			Log.d("FriendWallPost Listener ERROR","FileNotFound");	
		}
		public void onMalformedURLException(MalformedURLException e,Object state){	
			Log.d("FriendWallPost Listener ERROR","Malformedurl");
		}
		public void onFacebookError(FacebookError e, Object state) {	
			Log.d("FiendWallPost Listener ERROR","Facebook");	
		}
    }
    
    //  FRIENDS REQUEST CALLBACK
    class FriendsDialogListener implements AsyncFacebookRunner.RequestListener{
		/**
		 * Logs each outcome and stores nothing.
		 */
		public void onComplete(String response, Object state) {	
			Log.d("FriendListener-OnComplete",response);	
		}
		public void onIOException(IOException e, Object state){	
			Log.d("FriendListener ERROR","IoException");	
		}
		public void onFileNotFoundException(FileNotFoundException e,Object state) {	
			Log.d("FriendListener ERROR","FileNotFound");	
		}
		public void onMalformedURLException(MalformedURLException e,Object state){	
			Log.d("FriendListener ERROR","Malformedurl");	
		}
		public void onFacebookError(FacebookError e, Object state) {	
			Log.d("Friend Listener ERROR","Facebook");	
		}
    }
  
    // -------------------------------------------------------------------------------------------
    // FACEBOOK LOCAL SAVE - SESSION SAVE
    // -------------------------------------------------------------------------------------------
    
    public boolean saveCredentials(Facebook facebook) {
        // The token is stored as given, including null after a logout, and the method returns true
        // regardless.
        CC_Android.fromNative_CCOptionsSetString(TOKEN, facebook.getAccessToken());
        CC_Android.fromNative_CCOptionsSetLong(EXPIRES, facebook.getAccessExpires());
        return true;
    }
    
    public boolean restoreCredentials(Facebook facebook) {
    	// Missing values default to a null token and zero expiry; an exception from the long
    	// getter also leaves zero.
    	facebook.setAccessToken(CC_Android.fromNative_CCOptionsGetStringJava(TOKEN, null));
    	double svexp=0;
    	try{
    		svexp = CC_Android.fromNative_CCOptionsGetLong(EXPIRES, 0);
    		}catch(Exception x){}
    	facebook.setAccessExpires((long)svexp);
        // Reports whether the restored token and expiry form a valid session.
        return facebook.isSessionValid();
    }
    
}
