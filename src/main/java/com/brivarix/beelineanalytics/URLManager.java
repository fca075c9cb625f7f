/*
 * Bridges native code to HTTP: it downloads and uploads data and hands results back through three
 * native callback methods. Each request path first checks connectivity with haveInternet, which
 * also records the connection state on the BeelineAnalyticsAndroid singleton. GetHttpConnection
 * must run before NewRequest or NewRequestNoCallback, because both use the shared client it stores
 * in BeelineAnalyticsAndroid.mHttpClient and fail without it. DownloadFromUrl instead opens its
 * own HttpURLConnection and branches on DoWhat to decide how the body is read and where it goes.
 * NewRequest branches on RequestType between a GET whose body is returned and a multipart upload
 * of a local file.
 */
package com.brivarix.beelineanalytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class URLManager {
	/**
	 * Implemented in native code; receives the body fetched for DoWhat 0 together with its byte
	 * length.
	 */
	public static native void LoadedBannerTextureCallback(byte[] Data, int Len);
	/**
	 * Receives the bodies read for DoWhat 1 and 2; the two cases count the trailing zero byte
	 * differently in the length they pass.
	 */
	public static native void NewRequestCallback(byte[] Data, int Len);	
	/**
	 * Reports the outcome of NewRequest, with RequestType passed back alongside each result;
	 * failures pass null data and length 0.
	 */
	public static native void NewRequestServerCallback(boolean status, byte[] Data, int Len, int RequestType);	
	/**
	 * Path of the app's private files directory, fixed at construction.
	 */
	private final String PATH;
	private Context mContext;
	
	URLManager(Context context){ 
		this.mContext = context;	
		PATH = this.mContext.getFilesDir().toString();		
		// Called only for its side effect of setting the singleton's CONNECTED flag; the returned
		// value is discarded.
		haveInternet(this.mContext);	
	}
	
	/**
	 * Fetches a URL with a plain stream and joins its lines with no separators, so a body of
	 * "a\nb" becomes "ab". Any exception is logged and yields the empty string, so a caller cannot
	 * tell a failure from an empty body.
	 */
	public static String getHttpData(String strURL) {
		String result = "";
        StringBuffer byteData = new StringBuffer();
        try {
            URL url = new URL(strURL);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(url.openStream()));
            String strData = " ";
            while ((strData = reader.readLine()) != null) {
            	byteData.append(strData);
            }
            reader.close();
            result = byteData.toString();
        } catch (Exception ex) {
        	Log.e("HttpRequest="+strURL, ex.toString());
        }
        return result;
    }

	
	/**
	 * Downloads URL and dispatches on DoWhat. When offline, on a non-200 response or on an
	 * IOException it only logs and returns, so no callback is made in those cases.
	 */
	public void DownloadFromUrl(String URL, int DoWhat, byte[] BufferToStore) {
		int bytesread = 0;
		
		try { 		
			if(!haveInternet(mContext)){ Log.d("DownloadURL","Internet IS NOT CONNECTING!"); return;}
			else {							
			URL url = new URL(URL); 
			// Elapsed time is logged in whole seconds by integer division, so 1999 ms shows as 1.
			long startTime = System.currentTimeMillis();
			Log.d("URLManager","URL: " + URL);										
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			ucon.connect();
			if(ucon.getResponseCode() == HttpURLConnection.HTTP_OK){
			Log.d("URLManager","HTTP_OK");
			InputStream is = ucon.getInputStream();
			if(is != null){
			Log.d("URLManager","STREAM IS OK DoWhat="+DoWhat);
			try {
			switch(DoWhat){
			case 0:			
			{
				Log.d("URLManager","Get Texture To Buffer="+URL);
				// Case 0 does not read the stream already opened; getHttpData fetches the URL a
				// second time, and its result, empty on error, goes to the texture callback.
				String Xml = getHttpData(URL);
	        	int iLength = Xml.length();
	        	byte[] xmlbuffer = Xml.getBytes();
	        	Log.d("LoadedCallback","Downloaded="+Integer.toString(iLength));
	        	// The length passed is the byte count, which exceeds iLength, the character count,
	        	// when the text holds multibyte characters.
	        	LoadedBannerTextureCallback(xmlbuffer, xmlbuffer.length);
    			is.close();		
    			ucon.disconnect();
	        	// Returning here skips the timing log; the finally block still runs and closes the
	        	// stream and connection again.
	        	return;
			}
			
			case 1:
			{				// Read the stream byte by byte into the callback buffer
				StringBuffer baf = new StringBuffer("");
				int current = 0;
				// Each read is tested for -1 before it is narrowed to a byte.
				while ((current = is.read()) != -1) {
                    // Each byte 0 to 255 is kept as one char, so the later cast back to byte
                    // restores it unchanged: byte 0xE9 reads as 233, is stored as char 233 and
                    // casts back to 0xE9.
                    baf.append((char)current);
                    bytesread++;
				}
				Log.d("URLManager","Loaded Data ="+bytesread);
				Log.d("URLData",baf.toString());
				ByteArrayBuffer Newbyte = new ByteArrayBuffer(0);
				for(int i=0; i<bytesread; i++){					
					byte ConvertChar = (byte) baf.charAt(i);
					Newbyte.append(ConvertChar);
					Log.d("ConvertChar="+i,""+baf.charAt(i));
				}
				// A zero terminator is appended, but the reported length is bytesread, which
				// excludes it; the three bytes "abc" give a four-byte array with length 3.
				Newbyte.append(0);	
				
				NewRequestCallback(Newbyte.toByteArray(),bytesread);
				break;
			}
			case 2:
			{
				BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is used, and a body with no line becomes the
				// empty string.
				String str1 = localBufferedReader.readLine();
				if (str1 == null) str1 = "";
				Log.d("StreamReader",str1);
				// Here the terminator is counted in the length: a line "OK" gives 3 bytes and a
				// length of 3.
				byte[] lineBytes = (str1 + "\0").getBytes();
				NewRequestCallback(lineBytes,lineBytes.length);
				break;				
			}    
			case 3:
			{
				Log.d("URLManager","Downloading a Picture into image buffer");
				
				break;
			}
			case 4:
			{				// MixPanel manifest
				Log.d("URLManager::MixPanel","Downloading a MixPanel Manifest");
				StringBuilder buffer = new StringBuilder();
				
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null) {						
					buffer.append(line);
				}
				try {	
					Log.d("URLManager::MixPanel",buffer.toString());
					
					// The literal replies OK and ERROR mean that no manifest is sent; any other
					// body must parse as JSON.
					if(!buffer.toString().equals("OK") && (!buffer.toString().equals("ERROR"))){
					
						// The parsed manifest is stored in a static field before the later steps
						// run, so it stays set even if reading "r" throws afterwards.
						BeelineAnalyticsAndroid.mMixpanelManifest = new JSONObject(buffer.toString());
						JniFunnel.fromNative_CCOptionsSetString("mpmanifest", buffer.toString()); // Report to prefs to let it know...
						Log.d("URLManager::MixPanel Hash", BeelineAnalyticsAndroid.md5(buffer.toString()));
						
						// nextInt(100) yields 0 to 99, so a manifest value r of 30 selects 30 of
						// the 100 outcomes, about 30 percent of runs; an r of 0 never selects and
						// 100 or more always does.
						int rand = new Random().nextInt(100);
						Log.d("URLManager::MixPanel Random",Integer.toString(rand));
						if (rand < BeelineAnalyticsAndroid.mMixpanelManifest.getInt("r")){
							Log.d("URLManager::MixPanel Selected","True");
							JniFunnel.fromNative_CCOptionsSetBool("mpsender", true); // Report to sender to let it know...
						} else {
							Log.d("URLManager::MixPanel Selected","False");
							JniFunnel.fromNative_CCOptionsSetBool("mpsender", false); // Report to sender to let it know...
						}
					
					}

				} catch (Exception ex) {
					Log.e("URLManager::MixPanel", "Error");
					// On a JSON parse error or a missing or non-integer "r", the stored manifest
					// string is reset to empty, overwriting any value just saved.
					JniFunnel.fromNative_CCOptionsSetString("mpmanifest", "");
					ex.printStackTrace();
				}			
				
				break;
			}
			
			}		
			} finally {
			// Runs for every DoWhat value, including the early return in case 0.
			is.close();		
			ucon.disconnect();	
			}
			} else {Log.d("URLManager","COULD NOT GET THE STREAM");}
			} else {Log.d("URLManager","COULD NOT OPEN HTTP"); ucon.disconnect();}
			Log.d("URLManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
			}
		} catch (IOException e) { Log.e("URLManager","Error: " + e);}	
	}
	
	/**
	 * Builds the one shared client that NewRequest and NewRequestNoCallback use, and stores it
	 * where both read it.
	 */
	public void GetHttpConnection(){		
		// Parameters for HTTP
		final BasicHttpParams httpParams = new BasicHttpParams();
		// Waiting for a pooled connection, connecting and each socket read are all limited to 7000
		// ms.
		ConnManagerParams.setTimeout(httpParams, 7000);		
		// Allows at most 10 connections in total and 10 per route, so up to 10 concurrent requests
		// to one host.
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(10));
		ConnManagerParams.setMaxTotalConnections(httpParams,10); 	

		// With stale checking off, a pooled connection the server has closed is not probed before
		// reuse.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);		
		HttpConnectionParams.setConnectionTimeout(httpParams, 7000);
		HttpConnectionParams.setSoTimeout(httpParams, 7000);		
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);		
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);		
		// Sets the default charset used for request content.
		HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");		
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		// The user agent carries the app version, with a suffix added when the singleton flag
		// tested here is set.
		if(BeelineAnalyticsAndroid.getInstance().amazonKindle) HttpProtocolParams.setUserAgent(httpParams, "Smurfs/"+BeelineAnalyticsAndroid.getInstance().getVersion()+" AMAZON");
		else HttpProtocolParams.setUserAgent(httpParams, "Smurfs/"+BeelineAnalyticsAndroid.getInstance().getVersion());
		 
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain HTTP on port 80 and HTTPS on port 443 with the library's default SSL socket
		// factory.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// Create an HTTP client with the ThreadSafeClientConnManager. 
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.	
		
		final ThreadSafeClientConnManager ccm 
			= new ThreadSafeClientConnManager(httpParams,schemeRegistry);
	
		// Held in a static field, so every URLManager instance shares one client and its
		// connection pool.
		BeelineAnalyticsAndroid.mHttpClient = new DefaultHttpClient(ccm,httpParams);
		return;
	}
	
	/**
	 * RequestType 0 and 2 upload a local file by multipart POST; any other value performs a GET
	 * and passes its body back.
	 */
	public void NewRequest(String UnitID, String LINK, int RequestType){ 
	Log.d("URLManager::NewRequest","Inside NewRequest callback="+RequestType);
		// When offline, the callback fires with false before any request is built.
		if(!haveInternet(mContext)){ Log.d("URLManager::NewRequest","Internet IS NOT CONNECTING!"); NewRequestServerCallback(false,null,0,RequestType); return;}
		else {	
		Log.d("URLManager::NewRequest","Internet Is Connected");
		Log.d("URLManager::NewRequest","Passed QUERY: "+LINK);
		if (RequestType !=2 && RequestType !=0)
		{
	  try {
		  
		  Log.d("URLManager::NewRequest",RequestType +" REQUEST DATA QUERY IS="+LINK);
		  // Only spaces are escaped here; any other character that is invalid in a URI makes the
		  // HttpGet constructor throw, and the outer catch reports false.
		  LINK = LINK.replace(" ","%20");
	      HttpGet httpget = new HttpGet(LINK);
	   
		  Log.d("URLManager::NewRequest","HTTPGET ACQUIRED");
		  
		  if(httpget==null) { Log.e("URLManager::NewRequest","HTTPGET FAILED"); NewRequestServerCallback(false,null,0,RequestType); return; }

		  Log.d("URLManager::NewRequest","HTTPCLIENT ACQUIRED");
		  if(BeelineAnalyticsAndroid.mHttpClient==null) {Log.e("URLManager::NewRequest","HTTPCLIENT is null"); NewRequestServerCallback(false,null,0,RequestType); return; }

		  Log.d("URLManager::NewRequest",RequestType +" HTTPCLIENT EXECUTE-PRE");
		  
		  HttpResponse response=null;
		  // Execution errors are swallowed here and show up as the null response check below.
		  try {
			  response = BeelineAnalyticsAndroid.mHttpClient.execute(httpget);
		  } catch (Exception e) { e.printStackTrace(); };
		  
		  Log.d("URLManager::NewRequest",RequestType +" HTTPCLIENT EXECUTE-POST");
		  
		  if(response==null) { Log.e("URLManager::NewRequest",RequestType +" RESPONSE TO CLIENT is null"); NewRequestServerCallback(false,null,0,RequestType); return; }
		  
		  final StatusLine statusLine = response.getStatusLine();
		  if(statusLine==null) { Log.e("URLManager::NewRequest",RequestType +" RESPONSE Statutline is null"); NewRequestServerCallback(false,null,0,RequestType); return; }

		  if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
		      Log.e("URLManager::NewRequest",RequestType +" HTTP ERROR: " + statusLine.getReasonPhrase());
		      NewRequestServerCallback(false,null,0,RequestType);
		      // Consuming the entity on error releases its connection back to the pool.
		      try { if (response.getEntity() != null) response.getEntity().consumeContent(); } catch (IOException e) { e.printStackTrace(); }
		      return;
		  }

		  ByteArrayOutputStream Buffer = new ByteArrayOutputStream();
		  if(Buffer==null) { Log.e("URLManager::NewRequest",RequestType +"Output Stream is null"); NewRequestServerCallback(false,null,0,RequestType); return; }
		  
		  // The whole body is buffered in memory before the callback, so a large response costs
		  // its full size in heap.
		  response.getEntity().writeTo(Buffer);
		  byte[] byteBuffer = new byte[Buffer.size()];
		  if(byteBuffer==null){ Log.e("URLManager::NewRequest",RequestType +"byte buffer is null"); NewRequestServerCallback(false,null,0,RequestType); return; }
		  byteBuffer = Buffer.toByteArray();
		  Buffer.close();
		  
		  final String response_ = response.getEntity().toString();
		  Log.d("URLManager::NewRequest",RequestType +" Response: " + response_);
		  Log.d("URLManager::NewRequest",RequestType +" BYTEARRAYOUTPUTSTREAM DOWNLOAD="+byteBuffer.length);
		  
		  // On success the callback gets the raw body bytes, with no terminator added.
		  NewRequestServerCallback(true,byteBuffer,byteBuffer.length,RequestType);
		  return;
		  
		} catch (Exception e) {
		  Log.e("URLManager::NewRequest",RequestType +" Error in http connection: "+e.toString());
		  e.printStackTrace();
		  NewRequestServerCallback(false,null,0,RequestType);
		}		
		
		} else {
		  HttpEntity resEntity = null;
		  HttpResponse response=null;
		  
		  if(RequestType==2)  Log.d("URLManager::NewRequest","Upload Map to server");
		  else Log.d("URLManager::NewRequest","Upload Analytics to server");
		  
		  // Spaces, < and > are escaped, so "a b<c>" becomes "a%20b%3cc%3e".
		  LINK = LINK.replace(" ","%20");
		  LINK = LINK.replace("<","%3c");
		  LINK = LINK.replace(">","%3e");		  
		  
		  File file = null;
		  // RequestType 2 uploads one fixed file from the files directory and type 0 another. A
		  // missing file makes writing the request body throw, and the catch below reports that as
		  // false.
		  if(RequestType==2)  file = new File(mContext.getFilesDir(), "default01.smurfmap"); 
		  else  file = new File(mContext.getFilesDir(), "adata.mkt"); 	  

		  if (file==null){ Log.e("URLManager::NewRequest","HTTP POST ERROR FILE NOT FOUND");  NewRequestServerCallback(false,null,0,RequestType); return; }
		  else {		  
		  Log.d("URLManager::NewRequest","Upload:"+file.getName()+" To:"+LINK);
		  
		  try {
	        HttpPost httppost = new HttpPost(LINK);
	        if(BeelineAnalyticsAndroid.mHttpClient==null || httppost==null) { Log.e("URLManager::NewRequest","BAD CLIENT OR POST FOR UPLOAD...ABORT"); NewRequestServerCallback(false,null,0,RequestType); return;}
	        
		    // The file part carries the file name "fnam", content type plain/text and charset
		    // UTF-8.
		    FileBody bin = new FileBody(file,"fnam", "plain/text", "UTF-8");        
		    if(bin == null){ Log.e("URLManager::NewRequest","BAD FILEBODY FOR UPLOAD..ABORT"); NewRequestServerCallback(false,null,0,RequestType); return; }		        
		    
		    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		    if(reqEntity == null){ Log.e("URLManager::NewRequest","BAD REQENTITY FOR UPLOAD.."); NewRequestServerCallback(false,null,0,RequestType); return;	}		    
		    
		    StringBody boundary = new StringBody("--<thisSureIsABoundary!!dnsiovd>");
		    StringBody contentDisp = new StringBody("Content-Disposition: form-data; name=<temp.bin>; filename=<fnam>");
		    
		    // The form field name is "fnam" for type 2 and "adata" for type 0.
		    if(RequestType==2)   reqEntity.addPart("fnam", bin);	  
		    else   reqEntity.addPart("adata", bin);	
		    		    
		    httppost.setEntity(reqEntity);		    
		     		    
		    response = BeelineAnalyticsAndroid.mHttpClient.execute(httppost);
		    resEntity = response.getEntity();
		    // Any 2xx status counts as uploaded: 204 / 100 is 2, while 302 / 100 is 3.
		    boolean uploaded = response.getStatusLine().getStatusCode() / 100 == 2;
		    if (resEntity != null) {
		        Log.d("URLManager::NewRequest","Response content length is: " + resEntity.getContentLength());
		        // Reading the body into a string also consumes it, which returns the connection to
		        // the pool.
		        Log.d("URLManager::NewRequest","RESPONSE: " + EntityUtils.toString(resEntity)); 
		        // Success is reported with no payload, and only for a 2xx status.
		        NewRequestServerCallback(uploaded,null,0,RequestType);
		    } else {
		        NewRequestServerCallback(uploaded,null,0,RequestType);
		    }
		  } catch (Exception e) {
		    e.printStackTrace();
		    NewRequestServerCallback(false,null,0,RequestType);
		  }
		  }
		}
	}
}
	
	/**
	 * Synchronous GET that returns the body as a String. It returns null when offline, when no
	 * shared client exists, on a non-200 status or on any other error.
	 */
	public String NewRequestNoCallback(String UnitID, String LINK){ 
	Log.d("URLManager::NewRequestNoCallback","Inside NewRequestNoCallback");
	String response="";
		if(!haveInternet(mContext)){ 
			Log.d("URLManager::NewRequestNoCallback","Internet IS NOT CONNECTING!");			
			return null;
		} else {	
		Log.d("URLManager::NewRequestNoCallback","Internet Is Connected");
		Log.d("URLManager::NewRequestNoCallback","Passed QUERY: "+LINK);		
	    try {
		  Log.d("URLManager::NewRequestNoCallback"," REQUEST DATA QUERY IS="+LINK);
		  LINK = LINK.replace(" ","%20");
	      HttpGet httpget = new HttpGet(LINK);
		  Log.d("URLManager::NewRequestNoCallback","HTTPGET ACQUIRED");
		  if(httpget==null) { Log.e("URLManager::NewRequestNoCallback","HTTPGET FAILED"); return null; }
		  Log.d("URLManager::NewRequestNoCallback","HTTPCLIENT ACQUIRED");
		  if(BeelineAnalyticsAndroid.mHttpClient==null) { Log.e("URLManager::NewRequestNoCallback","HTTPCLIENT is null"); return null; }
		  Log.d("URLManager::NewRequestNoCallback","HTTPCLIENT EXECUTE-PRE");		  
		  HttpResponse httpResponse=null;
		  try {
			  httpResponse = BeelineAnalyticsAndroid.mHttpClient.execute(httpget);
		  } catch (Exception e) { e.printStackTrace(); };		  
		  Log.d("URLManager::NewRequestNoCallback","HTTPCLIENT EXECUTE-POST");		  
		  if(httpResponse==null) { Log.e("URLManager::NewRequestNoCallback","RESPONSE TO CLIENT is null"); return null; }		  
		  final StatusLine statusLine = httpResponse.getStatusLine();
		  if(statusLine==null) { Log.e("URLManager::NewRequestNoCallback","RESPONSE Statutline is null");	return null; }
		  if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
		      Log.e("URLManager::NewRequestNoCallback","HTTP ERROR: " + statusLine.getReasonPhrase());
		      if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
		      // Throwing here lets the catch below turn a bad status into the same null result as
		      // other failures.
		      throw new IOException(statusLine.getReasonPhrase());
		  }
		  ByteArrayOutputStream Buffer = new ByteArrayOutputStream();
		  httpResponse.getEntity().writeTo(Buffer);
		  byte[] byteBuffer = new byte[Buffer.size()];
		  byteBuffer = Buffer.toByteArray();
		  Buffer.close();		  
		  // The bytes are decoded with the platform default charset.
		  response = new String(byteBuffer);
		  Log.d("URLManager::NewRequestNoCallback","Result="+response);
		  return response;
		} catch (Exception e) {
		  Log.e("URLManager::NewRequestNoCallback","Error in http connection: "+e.toString());
		  e.printStackTrace();
		  return null;
		}
	}
}

	
	
	/**
	 * Returns true for any active, connected network, roaming included, and mirrors the result
	 * into the singleton's CONNECTED flag on every path.
	 */
	public boolean haveInternet(Context CallingContext)
	{
	    boolean result = false;
	    
	    // getActiveNetworkInfo requires the app to hold the network state permission.
	    ConnectivityManager connManager = (ConnectivityManager)CallingContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connManager.getActiveNetworkInfo();
	    if(netInfo == null)
	    {
	        Log.d("DANGER!","INTERNET HAS NO CONNECTIVITY");
	        BeelineAnalyticsAndroid.getInstance().CONNECTED = false;
	        return result;
	    }
	    if(!netInfo.isConnected())
	    {
	        Log.d("WARNING!","INTERNET IS NOT CONNECTED");
	        BeelineAnalyticsAndroid.getInstance().CONNECTED = false;
	        return result;
	    }                
	    if(netInfo.isRoaming())
	    {
	        // here is the roaming option you can change it if you want to disable internet while roaming, just return false
	        Log.d("WELL OK,","INTERNET IS CONNECTED VIA ROAMING");
	        result = true;
	        BeelineAnalyticsAndroid.getInstance().CONNECTED = true;
	        return result;
	    }
	    
	    Log.d("HURRAH!?","WE ARE CONNECTED TO THE INTERNET BY DEFAULT");
	    result = true;
	    BeelineAnalyticsAndroid.getInstance().CONNECTED = true;
	    return result;
	}
}
