/*
 * Static bridge that native code calls through JNI for platform services: reading packaged assets
 * from the APK or an expansion zip, writing, appending, renaming and deleting files in the app's
 * private files directory, clock and locale queries, device identifiers, a numeric text field and
 * a month-and-year birthday picker. A constructor must run first, because it stores the Activity
 * and layout in static fields that every other method reads, and its init loads the saved JSON
 * store and seeds Birthday. Most results return to native code as byte arrays or primitives. User
 * input flows back later through the native SetText and SetDatePickerText callbacks. The stored
 * birth year and month also drive the age and country checks.
 */
package com.brivarix.hiveandroid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Hivejni {
	/**
	 * Shared by every static method, so any call made before a constructor has run fails on this
	 * null.
	 */
	static Activity mActivity = null;
	/**
	 * Stays null unless the three-argument constructor is used, which switches GetAssetFd from APK
	 * assets to the zip.
	 */
	private static ZipResourceFile mExpansionFile = null;
	private static ViewGroup mLayout;
	public static String mText="";
	/**
	 * Backing store for the birth year, month and day keys; created in init, so the JSON getters
	 * and setters need a constructor to have run.
	 */
	private static ExternalJson saveData=null;
	
	static EditText mEditText = null;
	/**
	 * Guards against opening the entry field twice; set when the field opens and cleared by the
	 * Done action or by onBackPressed.
	 */
	public static boolean keyboardShowing = false;
	
	public static DatePickerDialog mDatePicker=null;
	public static DatePicker mDp=null;

	/**
	 * Holds the picked month and year between the picker listener and fromNative_saveJSON; the day
	 * is always forced to 1.
	 */
	public static Date Birthday=null;
	
	public Hivejni(Activity activity,ViewGroup layout){
		mActivity = activity;
		mLayout= layout;
		
		init();
		Log.d("Hivejni", "Created");
	}
	
	public Hivejni(Activity activity,ViewGroup layout,ZipResourceFile expansionFile){
		mActivity = activity;
		mLayout= layout;
		mExpansionFile = expansionFile;
		
		init();
		Log.d("Hivejni", "Created with Expansion");
	}
	
	private void init(){
		// Must come before the lookups below, since fromNative_getJSONInt reads through saveData.
		saveData= new ExternalJson(mActivity);
		
		Birthday = new Date();

		// A zero for either key means no birthday was saved, so a default is built from the
		// current calendar instead of the stored values.
		if (fromNative_getJSONInt("birthYear")==0 || fromNative_getJSONInt("birthDay")==0){
			Calendar cal = Calendar.getInstance();
			Birthday.setYear(cal.get(Calendar.YEAR)-21);
			Birthday.setMonth(cal.get(Calendar.MONTH));
			Birthday.setDate(1);
		}
		else{
			Birthday.setYear(fromNative_getJSONInt("birthYear"));
			// Stored months are 1-based while Date months are 0-based, so a stored 3 becomes index
			// 2.
			Birthday.setMonth(fromNative_getJSONInt("birthMonth") - 1);
			Birthday.setDate(1);
		}
		
		mDatePicker= new DatePickerDialog(mActivity, mDateSetListener,Birthday.getYear(), Birthday.getMonth(),1);
		
	}
	
	public void deleteAge(){
		saveData.DeleteAge();
	}

	static public void fromNative_LaunchURL(String url){
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(url));	
        mActivity.startActivity(i);
	}
	
	
	/**
	 * Runs when the keyboard's Done key is pressed on the entry field; any other action returns
	 * false so the system handles it.
	 */
	private static TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView arg0, int arg1,
	            KeyEvent arg2) {
	        boolean handled = false;
	        if (arg1 == EditorInfo.IME_ACTION_DONE) {
	        	// View changes must run on the UI thread, while the text is read and sent to
	        	// native code right away.
	        	mActivity.runOnUiThread(new Runnable() {
        			public void run() {
        			mEditText.setVisibility(View.GONE);
        			}
    			});
	        	
	        	//send back to native land
	        	SetText(mEditText.getText().toString());
	        	
	            InputMethodManager imm = (InputMethodManager)
	                    mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	            handled = true;
	            
	            keyboardShowing = false;
	        }
	        return handled;
	    }
	};
	
	/**
	 * Shows a number-only entry field over the layout. The incoming text is stripped of everything
	 * but digits, dots and commas, so "$1,234.50 USD" becomes "1,234.50". The field is created and
	 * added to the layout once and reused on later calls.
	 */
	static public void fromNative_VanityKeyboard(final String text) {
		if (!keyboardShowing){
			keyboardShowing = true;
			mText = text.replaceAll("[^0-9.,]+", "");
			
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mEditText==null){
					mEditText = new EditText(mActivity);
					mEditText.setText(mText, TextView.BufferType.EDITABLE);
					mLayout.addView(mEditText);
					}            
	
					mEditText.setVisibility(View.VISIBLE);
					mEditText.bringToFront();
					InputMethodManager imm = (InputMethodManager)
		                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					//attach a listener 
					mEditText.setOnEditorActionListener(mEditorActionListener);
				}
			});
		}
	}

    /**
     * Opens a packaged file either from the APK assets or, when an expansion zip is set, from the
     * zip under an "assets/" prefix, so "img/a.png" is looked up as "assets/img/a.png". On failure
     * it logs and returns null, and callers that use the result inside their own try blocks end in
     * their catch branch.
     */
    static AssetFileDescriptor GetAssetFd(String file)  throws IOException {  
        AssetFileDescriptor assetFileDescriptor=null;
        if (mExpansionFile==null){
	        	try {
	        		assetFileDescriptor= mActivity.getAssets().openFd(file);
	        	} catch (final Exception e) {
	        		Log.e("GetAssetFd","Failed getting File from asset folder");
	        		e.printStackTrace();
	        	}
        }
        else
	        try {
	            assetFileDescriptor=mExpansionFile.getAssetFileDescriptor("assets/"+file);
	        } 
	        catch (final Exception e) {
	    		Log.e("GetAssetFd","Failed getting File from Expansion File");
	            e.printStackTrace();
	        }

        return assetFileDescriptor; 
    } 	

    /**
     * Everything runs on the UI thread: the dialog is shown first, because its view tree must
     * exist before findDatePicker can search the decor view for the DatePicker.
     */
    public static void fromNative_showDatePicker(){
    	mActivity.runOnUiThread(new Runnable()  { 
            public void run()  { 
		if (mDatePicker==null)   
			mDatePicker= new DatePickerDialog(mActivity, mDateSetListener,Birthday.getYear(), Birthday.getMonth(),1);
		mDatePicker.show();
		mDp= findDatePicker((ViewGroup) mDatePicker.getWindow().getDecorView());
		if (mDp != null && (ViewGroup) mDp.getChildAt(0)!=null && ((ViewGroup) mDp.getChildAt(0)).getChildAt(0)!=null) {

	   		// Only for the two listed model strings, the first and third views two levels inside
	   		// the picker are given a white background.
	   		if (((ViewGroup) ((ViewGroup) mDp.getChildAt(0)).getChildAt(0)).getChildAt(0)!=null && (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFJWA")))
	   			((ViewGroup) ((ViewGroup) mDp.getChildAt(0)).getChildAt(0)).getChildAt(0).setBackgroundColor(Color.WHITE);
	   		
	   		if (((ViewGroup) ((ViewGroup) mDp.getChildAt(0)).getChildAt(0)).getChildAt(2)!=null && (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFJWA")))
	   			((ViewGroup) ((ViewGroup) mDp.getChildAt(0)).getChildAt(0)).getChildAt(2).setBackgroundColor(Color.WHITE);

		}
		// hide the day column so only month and year can be picked
		try {
			// Scans the picker's declared fields for either of the two day-column names and makes
			// that view GONE. If mDp is null the getClass call throws, and the catch below
			// swallows it.
			Field f[] = mDp.getClass().getDeclaredFields();
			for (Field e : f){
					if (e.getName().equals("mDaySpinner")  || e.getName().equals("mDayPicker")){
						 Field datePicker = e;
						 datePicker.setAccessible(true);
						 Object mday= new Object();
						 mday = datePicker.get(mDp); 
						 ((View) mday).setVisibility(View.GONE);
					 }
		   		}			

		} catch (Exception ex) {
		    ex.printStackTrace();
		}
		
    }});
    }
    
    public static void fromNative_hideDatePicker(){
    	// Cancelling only when the dialog is showing makes repeated calls harmless.
    	if (mDatePicker!=null)
    		if (mDatePicker.isShowing())
    			mDatePicker.cancel();
    }
    
    /**
     * Stores the day into the JSON data before saving, so the day is written along with whatever
     * year and month keys were set before.
     */
    public static void fromNative_saveJSON(){
    	fromNative_setJSONInt("birthDay",Birthday.getDate());
    	saveData.Save();
    }
    
    public static void fromNative_setJSONInt(String key,int val){
    	saveData.SetInt(key,val);
    }
    
    public static int fromNative_getJSONInt(String key){
    	return saveData.GetInt(key);
    }
    
    public static native void SetText(String sentText);
    public static native void SetDatePickerText(String sentText,String sentText1);
    /**
     * Updates Birthday with the picked year and month and passes them to native code as text with
     * a 1-based month, so index 0 is sent as "1".
     */
    public static DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
 
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                	Birthday.setYear(year);
                	Birthday.setMonth(monthOfYear);
                	Birthday.setDate(1);
                	//don't know what day, but fake it for now
                	SetDatePickerText(Integer.toString(year), Integer.toString(monthOfYear+1));
                }
            };

    
    /**
     * Depth-first search that returns the first DatePicker found under the group, descending into
     * nested groups in child order, or null when there is none or the group is null.
     */
    private static DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child =  group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				
				}
				else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}
    
	/**
	 * Returns "ES" when the default locale's three-letter language code is "spa" and "EN"
	 * otherwise, including when the lookup throws.
	 */
	static public byte[] fromNative_GetLangID() {
		String defaultLangID="EN";
		try{
			
	        if (Locale.getDefault().getISO3Language().equals("spa")){
	        	defaultLangID="ES";	
	        }
	        else defaultLangID="EN";
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return  defaultLangID.getBytes();
	}

	static public int fromNative_GetAndroidDevice() {
		return 2;
	}

	static public int fromNative_GetGraphicSet() { 
		return 4;
	}

	static public boolean fromNative_IsKindle() {
		if (Build.MODEL.equals("Kindle Fire"))return true;
		return false;
	}

	/**
	 * Mode selects a field of the current local time: 0 year, 1 month counted from 1, 2 day, 3
	 * hour (0-23), 4 minute, 5 second, so mode 1 in March gives 3. Any other mode returns 99.
	 */
	static public int fromNative_GetDate(int mode){
		int answer=99;
		Calendar cal = Calendar.getInstance();
		
		switch (mode){
		case  0:
			answer = cal.get(Calendar.YEAR);
			break;
		case  1:
			answer = cal.get(Calendar.MONTH)+1;
			break;
		case 2: 
			answer = cal.get(Calendar.DAY_OF_MONTH);
			break;
		case 3: 
			answer = cal.get(Calendar.HOUR_OF_DAY);
			break;
		case 4: 
			answer = cal.get(Calendar.MINUTE);
			break;
		case 5: 
			answer = cal.get(Calendar.SECOND);
			break;
		}
		
		return answer;
	}

	static public byte[] fromNative_GetModel(){
		return Build.MODEL.getBytes();
	}


	static public byte[] fromNative_GetAndroidID() {
		// String.valueOf turns a missing id into the text "null" instead of throwing.
		return (String.valueOf(Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID))).getBytes();
	}

	// builds a device id from the android id, the device id and the sim serial
	static public byte[] fromNative_GetDeviceID() {
		// String concatenation turns a null telephony value into "null", so hashCode never sees
		// null. The UUID's high 64 bits come from the Android id's hash and its low 64 from the
		// device id hash shifted left 32 bits OR the SIM serial hash.
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		UUID deviceUuid = new UUID(new String(fromNative_GetAndroidID()).hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!"9774d56d682e549c".equals(androidId)) {
			try {
				UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return deviceUuid.toString().getBytes();
	}
	
	static public long fromNative_CCSecondsSince1970() {
		return System.currentTimeMillis()/1000L;
	}
	
	static public long fromNative_CCTimeZoneDifference() {

		// The zone's offset from UTC at this moment, including any daylight saving, in seconds;
		// for example UTC-5 gives -18000.
		return Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())/1000L;
	}
	
	
	static public long fromNative_CCLocalizedSecondsSince1970() {
		// Calendar.getTimeInMillis counts from the epoch in UTC, so this matches
		// fromNative_CCSecondsSince1970 up to the moment of the call.
		return Calendar.getInstance().getTimeInMillis()/1000L;
	}

	static public void fromNative_fileRename(String oldName,String newName){
    	try {
    		Log.d("RENAME:" + oldName,"TO:" +newName);
    		File f = new File(mActivity.getFilesDir(), oldName);  
    		// Both names resolve inside the private files directory; a failed rename is silent,
    		// with only success logged.
    		if (f.renameTo(new File(mActivity.getFilesDir(), newName))){
    			Log.d("SUCCESS!","FILE RENAMED");
	 
    		}
		} catch (Exception e) {
			e.printStackTrace();

		}
    }
	
    /**
     * Reads a whole packaged file through GetAssetFd into a buffer sized from the descriptor
     * length; any exception, including a null descriptor, makes it return null.
     */
    static public byte[] fromNative_fileRead(String fileName) {
    	byte[] returnData= null;
    	try {
    		AssetFileDescriptor afd = GetAssetFd(fileName);    	
        	int len=(int)afd.getLength();
        	InputStream in = afd.createInputStream();
        	returnData  = new byte[len];
        	if (returnData==null) {
        		returnData=null;
        		Log.d("Hivejni::fromNative_fileRead", "FILE READ ERROR2 NO MEMORY");
			}
        	else{
	        	in.read(returnData);
	        	in.close();
	        	afd.close();
        	}
		} catch (Exception e) {
			e.printStackTrace();
			returnData=null;
		}
    	return returnData;
    }	

    static public boolean fromNative_fileWrite(String fileName, int offset, int length,byte[] data) {
		boolean result=false;
	    try {
			//Save a file into private file area 
	    	if (offset > 0) {
	    		RandomAccessFile raf = new RandomAccessFile(new File(mActivity.getFilesDir(), fileName), "rw");
	    		raf.seek(offset);
	    		raf.write(data, 0, length);
	    		raf.close();
	    		return true;
	    	}
	    	FileOutputStream fos = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
	    	fos.getChannel().position(offset);
			fos.write(data, 0, length);
			fos.close();
			result = true;	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}


    static public boolean fromNative_fileAppend(String fileName, int offset, int length,byte[] data) {
		boolean result=false;
	    try {
			//Save a file into private file area 
	    	FileOutputStream fos = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
	    	fos.getChannel().position(offset);
			fos.write(data, 0, length);
			fos.close();
			result = true;	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
    
    /**
     * Returns the packaged file's length, or -1 when it cannot be opened, since the null
     * descriptor's exception is swallowed.
     */
    static public int fromNative_fileGetSize(String fileName) {
    	int len=-1;
    	try {
    		AssetFileDescriptor afd = GetAssetFd(fileName); 	
        	len=(int)afd.getLength();
        	afd.close();            
    	} 
    	catch (Exception e) {}
		return len;
	}
    
    static public boolean fromNative_fileDelete(String fileName) {
    	try {
            File f = new File(mActivity.getFilesDir(), fileName);  
            // Returns true only when the file existed in the private files directory and was
            // removed.
            if (f.exists())
                if (f.delete()) {
                    return true;
                }
		} 
    	catch (Exception e) {e.printStackTrace();}
    	
		return false;
	}  
    
    /**
     * Checks packaged assets through GetAssetFd, not the private files directory, so files written
     * by fromNative_fileWrite are not seen here.
     */
    static public boolean fromNative_doesFileExist(String fileName) {
    	try {
    		AssetFileDescriptor afd = GetAssetFd(fileName);
        	int len=(int)afd.getLength();
        	afd.close();            
            if (len==-1){
            	Log.d("Hivejni::fromNative_doesFileExist No",fileName);
            	return false;
            } 
            else{
            	Log.d("Hivejni::fromNative_doesFileExist Yes",fileName);
                return true;
            }
    	} 
    	catch (Exception e) {
        	Log.d("Hivejni::fromNative_doesFileExist Exception No",fileName);

            return false;
    	}
	}
	
    /**
     * True when the effective country code is US or one of the listed codes UM, PR or VI. A
     * non-empty forceCountry overrides the device locale.
     */
    static public boolean fromNative_checkLocale() {
    	String country= null;
		if (forceCountry != null && !forceCountry.equals(""))
			 country =forceCountry;
		else{
			if (country ==null || country=="")
				country = mActivity.getResources().getConfiguration().locale.getCountry();
		}
	return ( country.equals("US")|| country.equals("UM") || country.equals("PR")|| country.equals("VI"));
	}

    /**
     * Set through setCountry and read by fromNative_checkLocale and fromNative_GetLocaleID, where
     * a non-empty value replaces the locale's country.
     */
    public static String forceCountry="";
	static public byte[] fromNative_GetLocaleID() {
		String s=mActivity.getResources().getConfiguration().locale.getCountry();
		if (forceCountry != null && !forceCountry.equals("")){
			s =forceCountry;
		}
		return s.getBytes();
	}
	
	static public void setCountry(String countryIn) { 
		forceCountry = countryIn;
	}
	
	/**
	 * Returns true when the back press was consumed to close an open entry field; the flag is
	 * cleared at once while hiding waits for the UI thread.
	 */
	static public boolean onBackPressed(){
				if (keyboardShowing){
			    	mActivity.runOnUiThread(new Runnable() {
			        public void run() {
			        	if (mEditText!=null)
			        		mEditText.setVisibility(View.GONE);
			        }});
		        	keyboardShowing = false;
		        	return true;
				}
			return false;
			}
	
	public static byte[] fromNative_getCacheLocation(String _name) {
		byte[] returnData;
		try {
			// The path is the app cache directory joined with the given name, returned as bytes
			// for native code.
			String s = mActivity.getCacheDir() + "/" + _name;
			if (s == null) {
				returnData = new byte[1];
				returnData[0] = 0x00;
			} else {
				returnData = s.getBytes();
			}
		} catch (Exception ex) {
			    Log.d("Hivejni::fromNative_getCacheLocation", "ERROR");
	            ex.printStackTrace();
	        	returnData=null;
		}
		return returnData;		
	}
	
	/**
	 * Both stored values must be positive; the zero left by a missing key counts as no age.
	 */
	public static boolean hasUserAge() {
		return fromNative_getJSONInt("birthMonth") > 0 && fromNative_getJSONInt("birthYear") > 0;
	}
	
	public static boolean isUserCoppaProtected() {
		return isUserInUsa() && isUserYoung();
	}
	
	public static boolean isUserInUsa() {
		return fromNative_checkLocale();
	}
	
	public static boolean isUserYoung() {
		// A user with no stored age is treated as young.
		if (!hasUserAge()) return true;
		java.util.Date userBirthdate = new java.util.Date();
		// Date years count from 1900, so a stored 2010 becomes 110. The new Date keeps today's day
		// and time, and only year and month are replaced.
		userBirthdate.setYear(fromNative_getJSONInt("birthYear") - 1900);
		userBirthdate.setMonth(fromNative_getJSONInt("birthMonth") - 1);

		java.util.Date coppaCutoffBirthdate = new java.util.Date();
		// The cutoff is now minus 13 years. A birth month one month later than the current month,
		// thirteen years back, falls after it and counts as young. The same month, being created
		// first, does not.
		coppaCutoffBirthdate.setYear(coppaCutoffBirthdate.getYear() - 13);

		return userBirthdate.after(coppaCutoffBirthdate); // coppa kicks in when user age <= 12
	}
	
	public static  int[] fromNative_loadTexture(String _name,  boolean isRetina ) {
		return null;
	}
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the default charset: two characters
	 * per byte, so 0x0A becomes "0a", 32 characters in all. Any exception returns the empty
	 * string.
	 */
	public static final String md5(final String s) {
		   try {
		        // Create MD5 Hash
		        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		        digest.update(s.getBytes());
		        byte messageDigest[] = digest.digest();
		        
		        // Create Hex String
		        StringBuffer hexString = new StringBuffer();
		        for (int i=0; i<messageDigest.length; i++) {
		            String h = Integer.toHexString(0xFF & messageDigest[i]);
		            while (h.length() < 2)
		                h = "0" + h;
		            hexString.append(h);
		        }
		        return hexString.toString();
		        
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		   return "";
	}
}
