/*
 * Static entry points that hand clock, locale, device and settings values back as numbers, strings
 * or byte arrays, and forward settings writes, web requests, event tracking and manifest downloads
 * to the BeelineAnalyticsAndroid singleton. Mixpanel events use static fields on that class as
 * shared state: a begin call opens the current event, add calls fill its JSON properties, and the
 * end call sends it and clears both fields. File helpers read, size and check names containing any
 * of the listed substrings in the activity's private files directory, and every other name through
 * GetExpansionAssetFd. Writes, renames and deletes act only on the private files directory.
 */
package com.brivarix.beelineanalytics;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class JniFunnel   {
	
	static boolean flag = false;
	  
	static public long fromNative_CCSecondsSince1970()
	{
		// Integer division drops the milliseconds, so 1 500 ms becomes 1 second.
		return System.currentTimeMillis()/1000;
	}

	static public long fromNative_CCLocalizedSecondsSince1970()
	{
		// getTimeInMillis does not depend on the calendar's time zone, so the zone's offset is
		// added to it.
		Calendar calendar = Calendar.getInstance();

		// In a zone at UTC+02:00 the offset is 7 200 000 ms, so the result is 7 200 seconds ahead
		// of the plain epoch count. getOffset is given the instant, so daylight saving in force at
		// that moment is included.
		return  (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()))/1000;
	}

	static public long fromNative_CCTimeZoneDifference()
	{
		Calendar calendar = Calendar.getInstance();
		// Offset of the default zone at the current instant, in milliseconds and including
		// daylight saving; for UTC-05:00 this is -18 000 000, which becomes -18 000 seconds.
		long utc_offset=calendar.getTimeZone().getOffset(System.currentTimeMillis());
	    long totalz_offset=utc_offset/1000;

		return  totalz_offset;
	}

	static public void fromNative_CCOptionsInit(String a)
	{
		// Only logs the name; no settings state is set up here.
		Log.d("CCOptionsInit", "File=" + a);
	}

	// GetString
	static public byte[] fromNative_CCOptionsGetString(String a, String b)
	{
		// Looks up key a in CCsettings and uses b as the default.
		String value = BeelineAnalyticsAndroid.getInstance().CCsettings.getString(a, b);
		// A null result becomes a one-byte array holding a zero byte, so the caller always gets a
		// non-null array.
		if (value==null) return new byte[] {'\0'};
		// getBytes uses the platform default charset and adds no terminating zero, unlike the null
		// case above.
		return value.getBytes();
	}
	
	static public String fromNative_CCOptionsGetStringJava(String a, String b)
	{
		// Same lookup as the byte variant, but a null result is passed through unchanged.
		String value = BeelineAnalyticsAndroid.getInstance().CCsettings.getString(a, b);
		return value;
	}
	
	// SetString
	static public void fromNative_CCOptionsSetString(String a, String b)
	{
		// The write is handed to a SharedPrefsTask created on the singleton and started with
		// execute. The int, float and bool setters below follow the same path with boxed values.
		BeelineAnalyticsAndroid.getInstance().new SharedPrefsTask<String>(a, b).execute();
	}

	static public boolean fromNative_CCOptionsGetBool(String a, boolean b)
	{
		return BeelineAnalyticsAndroid.getInstance().CCsettings.getBoolean(a, b);
	}
	
	static public int fromNative_CCOptionsGetInt(String a, int b)
	{
		return BeelineAnalyticsAndroid.getInstance().CCsettings.getInt(a, b);
	}
	
	static public float fromNative_CCOptionsGetFloat(String a, float b)
	{
		return BeelineAnalyticsAndroid.getInstance().CCsettings.getFloat(a, b);
	}
	
	static public void fromNative_CCOptionsSetInt(String a, int b)
	{
		BeelineAnalyticsAndroid.getInstance().new SharedPrefsTask<Integer>(a, b).execute();
	}
	
	static public void fromNative_CCOptionsSetFloat(String a, float b)
	{
		BeelineAnalyticsAndroid.getInstance().new SharedPrefsTask<Float>(a, b).execute();
	}
	
	static public void fromNative_CCOptionsSetBool(String a, boolean b)
	{
		BeelineAnalyticsAndroid.getInstance().new SharedPrefsTask<Boolean>(a, b).execute();
	}
	
	static public String fromNative_GetAmazonReceipt()
	{
		return BeelineAnalyticsAndroid.getInstance().amazonReceipt;
	}
	
	static public int fromNative_GetDate(int focus)
	{
		Calendar now = Calendar.getInstance();
		
		// Returned for any focus outside 0 to 5.
		int ret = 99;
		
		switch(focus)
		{
		default:
			break;
		case 0: // year
			ret =  now.get(Calendar.YEAR);
			break;
	        case 1: // month
	        	// Calendar.MONTH counts from zero, so March gives 2 here and 3 is returned,
	        	// keeping the range 1 to 12.
	        	ret =  now.get(Calendar.MONTH)+1;
	        	break;
	        case 2: // day
	        	ret =  now.get(Calendar.DAY_OF_MONTH);
	        	break;
	        case 3: // hour
	        	// HOUR_OF_DAY is the 24-hour clock, 0 to 23.
	        	ret =  now.get(Calendar.HOUR_OF_DAY);
	        	break; 
	        case 4: // minute
	        	ret =  now.get(Calendar.MINUTE);
	        	break;
	        case 5: // seconds
	        	ret =  now.get(Calendar.SECOND);
	        	break;
			
		}
		
		return ret;
	}
	
	static public byte[] fromNative_GetDateString(int days)
	{
		final long MILLISECONDS_PER_SECOND = 1000;
		final long SECONDS_PER_MINUTE = 60;
		final long MINUTES_PER_HOUR = 60;
		final long HOURS_PER_DAY = 24;
		
		long TODAY = System.currentTimeMillis();
		 
		// The constants are long, so the product is computed in long and cannot overflow int; days
		// = -1 subtracts 86 400 000 ms, giving yesterday at the same time of day.
		TODAY = TODAY + (days*HOURS_PER_DAY*MINUTES_PER_HOUR*SECONDS_PER_MINUTE*MILLISECONDS_PER_SECOND);
		
		Date d = new Date(TODAY);
		
		// java.sql.Date.toString formats the value as yyyy-mm-dd in the default time zone.
		return d.toString().getBytes();
	}
	
	static public boolean fromNative_Connected()
	{
		// Reads the CONNECTED field as it stands, while fromNative_IsConnected asks the singleton
		// through isConnected().
		return BeelineAnalyticsAndroid.getInstance().CONNECTED;
	}
	
	static public boolean fromNative_IsConnected()
	{
		Log.d("fromNative", "Is Connected?");
		return BeelineAnalyticsAndroid.getInstance().isConnected();
	}
	
	static public boolean fromNative_IsAmazon()
	{
		return BeelineAnalyticsAndroid.getInstance().amazonKindle;
	}
	
	static public byte[] fromNative_GetProductID()
	{
		return BeelineAnalyticsAndroid.getInstance().getProductId().getBytes();
	}
	
	static public byte[] fromNative_GetDeviceID()
	{
		return BeelineAnalyticsAndroid.getInstance().getDeviceId().getBytes();
	}
	
	static public byte[] fromNative_GetVersion()
	{
		return BeelineAnalyticsAndroid.getInstance().getVersion().getBytes();
	}
	
	static public byte[] fromNative_GetLocaleID()
	{
		return BeelineAnalyticsAndroid.getInstance().getLocaleId().getBytes();
	}
	
	static public byte[] fromNative_GetLangID()
	{
		try
		{
			String vexyLang = "EN";
	        // getISO3Language gives a three-letter code. French and German are each matched under
	        // both of their three-letter forms, and any other language keeps the EN default.
	        String lang = Locale.getDefault().getISO3Language();
	        if (lang.equals("fra") || lang.equals("fre")) vexyLang = "FR";
	        else if (lang.equals("ger") || lang.equals("deu")) vexyLang = "GE";
	        else if (lang.equals("ita")) vexyLang = "IT";
	        else if (lang.equals("spa")) vexyLang = "SP";
			return vexyLang.getBytes();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Reached when getISO3Language throws, for example when the locale has no three-letter
		// code.
		return "EN".getBytes();
	}

	static public byte[] fromNative_GetModel()
	{
		return Build.MODEL.getBytes();
	}
	
	static public byte[] fromNative_GetAndroidID()
	{
		return BeelineAnalyticsAndroid.getInstance().getAndroidId().getBytes();
	}

	static public byte[] fromNative_MD5String(String input)
	{
	    // Returns the lowercase hex MD5 digest of input as bytes; see md5String.
	    return md5String(input).getBytes();
	}

	static public void fromNative_NewRequest(String url, String queryString, int Callback)
	{
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("query", queryString);
		args.putInt("callback", Callback);
		
		Log.d("NewRequest", queryString);
		
		// The Bundle is filled and then read straight back, so the task receives the url, query
		// and callback values exactly as passed in.
		BeelineAnalyticsAndroid.NewRequestTask newRequest = BeelineAnalyticsAndroid.getInstance().new NewRequestTask(args.getString("url"), args.getString("query"), args.getInt("callback"));

		if(newRequest!=null)
		{
		    Log.d("NewRequest", "About To Execute");
		    newRequest.execute();
		}
		else
		{
		    Log.d("NewRequest", "Failed!!!");
		}
	}

	static public boolean fromNative_IsKindle()
	{
		// Exact, case-sensitive match against a single model string; any other model returns
		// false.
		return Build.MODEL.equals("Kindle Fire");
	}

	// Hoover events
	static public void fromNative_HooverBeginTrackEvent(String event)
	{
		// These Hoover methods only forward to the singleton, which holds the state of the event
		// being built.
		BeelineAnalyticsAndroid.getInstance().HooverBeginTrackEvent(event);
		return;
	}

	static public void fromNative_HooverAddEventString(String name, String val)
	{
		BeelineAnalyticsAndroid.getInstance().HooverAddEventString(name, val);
		return;
	}

	static public void fromNative_HooverAddEventInt(String name, int val)
	{
		BeelineAnalyticsAndroid.getInstance().HooverAddEventInt(name, val);
		return;
	}
	
	static public void fromNative_HooverEndTrackEvent()
	{
		BeelineAnalyticsAndroid.getInstance().HooverEndTrackEvent();
		return;
	}
	
	static public void fromNative_HooverDownloadManifest()
    {
    	Log.d("CC_Android::fromNative_HooverDownloadManifest", "Download Manifest");
	    BeelineAnalyticsAndroid.getInstance().DownloadManifest();
	    return;
    }
	
	static public void fromNative_HooverAttemptSendEvent()
	{
        Log.d("CC_Android::fromNative_HooverAttemptSendEvent","Send Event");
	    BeelineAnalyticsAndroid.getInstance().AttemptSendEvent();
	    return;
	}
	
	// MixPanel Events
	
	static public void fromNative_MPBeginTrackEvent(String event)
	{
		// Logs the first reason a begin is refused: an event is already open, the Mixpanel sender
		// is off, or the name is not in mMixpanelEvents. Only one reason is logged.
		if (BeelineAnalyticsAndroid.currentMPEvent != "")
		{
			Log.d("CC_Android::fromNative_MPBeginTrackEvent","Error 1");
		}
		else if (!BeelineAnalyticsAndroid.mMixpanelSender )
		{
			Log.d("CC_Android::fromNative_MPBeginTrackEvent","Error 2");
		}
		else if (!BeelineAnalyticsAndroid.mMixpanelEvents.contains(event) )
		{
			Log.d("CC_Android::fromNative_MPBeginTrackEvent","Error 3");
		}
		
		// A new event opens only when all three conditions hold. Otherwise the call is ignored,
		// and following add calls go to whatever event is still open, or are dropped if none is.
		if (BeelineAnalyticsAndroid.currentMPEvent == "" &&
			BeelineAnalyticsAndroid.mMixpanelSender &&
			BeelineAnalyticsAndroid.mMixpanelEvents.contains(event) )
		{
			BeelineAnalyticsAndroid.mpEvent = new JSONObject();
			BeelineAnalyticsAndroid.currentMPEvent = event;
		}
		return;
	}
	
	static public void fromNative_MPAddEventString(String key, String val)
	{
		// Properties are stored only while an event is open (mpEvent non-null); otherwise the call
		// does nothing.
		if (BeelineAnalyticsAndroid.mpEvent != null)
		{
			try
			{
				// JSONObject.put throws for a null key, which is caught and logged below.
				BeelineAnalyticsAndroid.mpEvent.put(key, val);
			}
			catch(Exception ex)
			{
	    		Log.d("CC_Android::fromNative_MPAddEventStringProperty","FAILED");
	    		ex.printStackTrace();
			}
		}
		
		return;
	}
	
	static public void fromNative_MPAddEventInt(String key, int val)
	{
		if (BeelineAnalyticsAndroid.mpEvent != null)
		{
			try
			{
				BeelineAnalyticsAndroid.mpEvent.put(key, val);
			}
			catch(Exception ex)
			{
	    		Log.d("CC_Android::fromNative_MPAddEventIntProperty","FAILED");
	    		ex.printStackTrace();
			}
			
		}
		return;
	}
	
	
	static public void fromNative_MPEndTrackEvent()
	{
		if (BeelineAnalyticsAndroid.mpEvent != null)
		{
			// Sends the collected properties under the event name, then clears both fields so the
			// next begin call can open a new event. The expected order is begin, then adds, then
			// end.
			BeelineAnalyticsAndroid.mMixpanel.track(BeelineAnalyticsAndroid.currentMPEvent, BeelineAnalyticsAndroid.mpEvent);
			BeelineAnalyticsAndroid.currentMPEvent = "";
			BeelineAnalyticsAndroid.mpEvent = null;
		}
		
		return;
	}
	
	
	static public void fromNative_MPDownloadManifest()
    {
    	Log.d("CC_Android::fromNative_MPDownloadManifest","download manifest");
	    BeelineAnalyticsAndroid.getInstance().MPDownloadManifest();
	    return;
    }


    // File Functions
    
	static public boolean fromNative_fileWrite(String location,
			      int offset,
			      int size,
			      byte[] data)
	{
	 		try
	 		{
	 	    		// offset 100 with size 20 overwrites bytes 100 to 119 in place and extends the
	 	    		// file if it was shorter.
	 	    		if (offset > 0)
	 	    		{
	 	    			// Open without truncating so the existing contents before and after the chunk stay.
	 	    			RandomAccessFile raf = new RandomAccessFile(new File(BeelineAnalyticsAndroid.getInstance().getActivity().getFilesDir(), location), "rw");
	 	    			raf.seek(offset);
	 	    			raf.write(data,0,size);
	 	    			raf.close();
	 	    			return true;
	 	    		}
	 	    		// offset 0 or below takes this path. openFileOutput with MODE_PRIVATE
	 	    		// truncates the file, so the data replaces the whole content.
	 	    		FileOutputStream outa = BeelineAnalyticsAndroid.getInstance().getActivity().openFileOutput(location, Context.MODE_PRIVATE);
	 	    		FileChannel outaChannel = outa.getChannel();
	 	    		// A zero position changes nothing. A negative offset makes position throw, and
	 	    		// the method returns false.
	 	    		outaChannel.position(offset);
	 			    outa.write(data,0,size);
	 			    outa.close();
	 			    return true;
	 	 	}
	 	 	catch (Exception ex)
	 	 	{
	 	 	      	ex.printStackTrace();
	 	 	      	// Any failure, such as a missing directory, is reported as false.
	 	 	      	return false;
	 	 	}
	}
	
	static public byte[] fromNative_fileRead(String location)
	{
		byte data[] = null;
	
		try
		{
		    
				// Names containing any of these substrings are read from the private files
				// directory; every other name is read through the expansion asset descriptor.
				if(location.contains(".smurfmap") || 
				   location.contains(".smurfsmap") || 
				   location.contains(".dat") ||
				   location.contains(".jpg") || 
				   location.contains("2011") ||
				   location.contains("2012") ||
				   location.contains("2013") ||
				   location.contains(".mkt") ||
				   location.contains(".crmhvr"))
				{
	   			   FileInputStream inputStream = BeelineAnalyticsAndroid.getInstance().getActivity().openFileInput(location);
				   // available() on a local file stream gives the bytes left to read, which is
				   // used as the whole file size.
				   int fileSize = inputStream.available();
				   
				   data = new byte[fileSize];
				   
				   if (data == null)
				   {
					   Log.d("CC_Android::fromNative_fileRead", "FILE READ ERROR NO MEMORY");
					   
	   				   data = null;
				   }
				   else
				   {
	   				int ret = inputStream.read(data);
	 			    inputStream.close();
				   }
				   
				   
				}
				else
				{
					AssetFileDescriptor xyz = BeelineAnalyticsAndroid.getInstance().GetExpansionAssetFd(location);
					// The asset length is cast to int, so sizes above Integer.MAX_VALUE do not
					// fit.
					int fileSize = (int)xyz.getLength();
					InputStream lInputStream = xyz.createInputStream();
					data = new byte[fileSize];
					
					   if (data == null)
					   {
						   Log.d("CC_Android::fromNative_fileRead", "FILE READ ERROR2 NO MEMORY");
						   
		   				   data = null;
					   }
					   else
					   {
		   				   int ret = lInputStream.read(data);				 			   
							   lInputStream.close();
								xyz.close();
					   }

				}
				
	    }
	    catch(Exception ex)
	    {
			ex.printStackTrace();
			// A missing file or any read failure gives the caller null.
			data = null;
		}
	
	    return data;
	}
	
	static public int fromNative_fileGetSize(String location)
	{
		// -1 is the failure value returned to the caller.
		int ret = -1;
		try
		{
			// Uses the same name routing as fromNative_fileRead, so size and read agree on where a
			// file lives.
			if(location.contains(".smurfmap") ||
			   location.contains(".smurfsmap") || 
			   location.contains(".dat") ||
			   location.contains(".jpg") || 
			   location.contains("2011") ||
			   location.contains("2012") ||
			   location.contains("2013") ||
			   location.contains(".mkt") ||
			   location.contains(".crmhvr"))
			{
				FileInputStream fr = BeelineAnalyticsAndroid.getInstance().getActivity().openFileInput(location);
			    ret = fr.available();
			    fr.close();
			}
			else
			{
				AssetFileDescriptor xyz = BeelineAnalyticsAndroid.getInstance().GetExpansionAssetFd(location);
			  	ret = (int)xyz.getLength();
			    xyz.close();
			}
		    
		    
		    
		    if(ret == -1)
		    {
		    	ret = -1;
		    }
		}
		catch(Exception ex)
		{
			// A missing file throws FileNotFoundException and ends up here as -1.
			ret = -1;
		}
	
	    return ret;
	
	}
	
	
	
	static public void fromNative_fileRename(String old, String nu)
	{
				try{
			        Log.d("RENAME:"+old, "TO:"+nu);
			        File oldFile = new File(BeelineAnalyticsAndroid.getInstance().getActivity().getFilesDir(), old);
			        File newFile = new File(BeelineAnalyticsAndroid.getInstance().getActivity().getFilesDir(), nu);
			        // renameTo returns false when the rename fails. Only success is logged, and
			        // nothing is reported back to the caller.
			        boolean renamed = oldFile.renameTo(newFile);
			        
			        if (renamed) {
			            Log.d("SUCCESS!", "FILE RENAMED");
			        }
				} catch(Exception ex){
					ex.printStackTrace();
				}
			    
	}
	
	static public boolean fromNative_fileDelete(String location)
	{
		
	      try 
	      {
		        // Resolved inside the private files directory. The result is false for a missing
		        // file, a failed delete or an exception.
		        File file= new File(BeelineAnalyticsAndroid.getInstance().getActivity().getFilesDir(), location);
		        if (file.exists()) 
		        { 	      
		                if (file.delete()) 
		                {
		                        return true;
		                }
		                else
	
		                {
		                        return false;
		                }
		        } 
		        else 
		        {
		                return false;
		        }
	      }
	      catch (Exception ex)
	      {
	                ex.printStackTrace();
	      }
	      
	      return false;
	}
	
	static public boolean fromNative_doesFileExist(String location)
	{
		Log.d("CC_Android::fromNative_doesFileExist",location);
		try
		{
			long ret = -1;
			// Same routing as fromNative_fileRead. The file counts as present when its size can be
			// read, so a zero-length file returns true.
			if(location.contains(".smurfmap") ||
			   location.contains(".smurfsmap") || 
			   location.contains(".dat") ||
			   location.contains(".jpg") || 
			   location.contains("2011") ||
			   location.contains("2012") ||
			   location.contains("2013") ||
			   location.contains(".mkt") ||
			   location.contains(".crmhvr"))
			{
				FileInputStream fr = BeelineAnalyticsAndroid.getInstance().getActivity().openFileInput(location);
			    ret = fr.available();
			    fr.close();
			}
			else
			{
				AssetFileDescriptor xyz = BeelineAnalyticsAndroid.getInstance().GetExpansionAssetFd(location);
			    ret = (int)xyz.getLength();
			    xyz.close();
			}
		    
		    
		    
		    if(ret == -1)
		    {
				Log.d("CC_Android::fromNative_doesFileExist No",location);
		    	return false;
		    }
		    else
		    {
				Log.d("CC_Android::fromNative_doesFileExist Yes",location);
		    	return true;
		    }
		}
		catch(Exception ex)
		{
			// Opening a missing private file or asset throws, which is how the false case is
			// usually reached.
			Log.d("CC_Android::fromNative_doesFileExist Exception No",location);
		    return false;
		}
	}
	
	static public byte[] fromNative_getCacheLocation(String path)
	{
		byte[] res = null;
		
		try
		{
			// Concatenating the File with strings uses its path, giving cacheDir/path as one
			// string.
			path=BeelineAnalyticsAndroid.getInstance().getActivity().getCacheDir()+"/"+path;
			if (path==null) return new byte[] {'\0'};
			
			res = path.getBytes();
		}
		catch(Exception ex)
		{
			Log.d("CC_Android::fromNative_getCacheLocation","ERROR");
			ex.printStackTrace();
		}
		
		// null only when an exception was thrown above.
		return res;
	}
	
	
	// Help Functions
	
	private static String md5String(String str) 
	{
	        try 
	        {
	                // Hashes the default-charset bytes of str, so the same text gives the same
	                // digest only under the same charset.
	                MessageDigest md5 = MessageDigest.getInstance("MD5");
	                md5.reset();
	                md5.update(str.getBytes());
	                byte[] digest = md5.digest();
	 
	                // Each digest byte becomes two hex characters, so 16 MD5 bytes give a
	                // 32-character string.
	                StringBuilder md5Str = new StringBuilder(digest.length << 1);
	                for (int i = 0, len = digest.length; i < len; i++) 
	                {
	                        // The mask and shift take the high nibble first. Byte -1 (0xFF) gives
	                        // 15 and then 15, so "ff". Character.forDigit returns lowercase, and a
	                        // byte such as 0x0A keeps its leading zero as "0a".
	                        md5Str.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
	                        md5Str.append(Character.forDigit((digest[i] & 0x0f), 16));
	                }
	 
	                return md5Str.toString();
	        } 
	        catch (NoSuchAlgorithmException e) 
	        {
	          e.printStackTrace();
	          // null is returned only when no MD5 implementation is available.
	          return null;
	        }
	}

	

}
