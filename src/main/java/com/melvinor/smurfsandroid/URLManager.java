/*
 * Fetches data over HTTP and passes the results either back as strings or to native callbacks. A
 * constructed instance checks connectivity through haveInternet, which also keeps
 * SmurfsAndroid.CONNECTED current, and each request method checks it again before touching the
 * network. GetHttpConnection builds the pooled client stored in SmurfsAndroid.mHttpClient.
 * NewRequest and NewRequestNoCallback both need that client, so it has to run before them or they
 * report failure. DownloadFromUrl instead uses a plain HttpURLConnection, and its dowhat code
 * chooses how the body is read and which native callback or option update receives it.
 */
package com.melvinor.smurfsandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyreria.Log;
import com.cyreria.analytics.AnalyticsAndroid;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class URLManager
{
	/**
	 * Used to reach the app's private files directory and the connectivity service, and held for
	 * the object's lifetime.
	 */
	private Context mContext;
	/**
	 * Absolute path of the app's files directory, captured once when the object is built.
	 */
	private final String PATH;

	URLManager(Context context)
	{
		mContext = context;
		PATH = mContext.getFilesDir().toString();
		// Called for its side effect: it sets SmurfsAndroid.CONNECTED, so the flag reflects
		// connectivity as soon as the manager exists. The returned value is discarded.
		haveInternet(mContext);
	}
	
	/**
	 * Reads the whole body at url with a blocking stream and returns it without line breaks, since
	 * readLine strips them and nothing adds them back: a body "a\nb" comes back as "ab". Any
	 * exception, including a malformed URL, is logged and yields the empty string, so callers
	 * can't tell a failure from an empty body.
	 */
	static public String getHttpData(String url)
	{
		URL requestUrl;
		String response = "";
		StringBuffer data = new StringBuffer();
        try 
        {
        	requestUrl = new URL(url);
        	BufferedReader in = new BufferedReader(new InputStreamReader(requestUrl.openStream()));
        
        
        	String line;
        	
        		while ((line = in.readLine()) != null) 
        		{
        			data.append(line);
        		}
        		in.close();
        		
        	
        	response = data.toString();
        }
        
        catch (Exception e) 
        {
             Log.e("HttpRequest="+url, e.toString());
        }
        
        return response;
        
	}

	
	/**
	 * Downloads url with a GET and routes the body by dowhat. Code 0 sends raw bytes to
	 * LoadedBannerTextureCallback, 1 and 2 send NUL-terminated bytes to NewRequestCallback, 3 only
	 * logs, and 4 reads an analytics manifest into options. Any other value reads nothing. When
	 * offline nothing is requested and no callback fires, and a non-200 status also ends without a
	 * callback. Only IOException is caught at this level.
	 */
	public void DownloadFromUrl(String url, int dowhat, byte[] dat)
	{
		String data = "NA";
		HttpURLConnection ucon = null;
		
		try
		{
			int byteCount = 0;
			
			if(!haveInternet(mContext))
			{
				Log.d("DownloadURL", "Internet IS NOT CONNECTING!");
			}
			else
			{	
				URL newURL = new URL(url);

				long startTime = System.currentTimeMillis();
				Log.d("URLManager", "URL: " + url);
			
				// Open a connection to that URL. 
				ucon = (HttpURLConnection) newURL.openConnection();
			
				//setup our request method
				ucon.setRequestMethod("GET");
			
				ucon.connect(); //connect to server!
			
				int serverResponse = ucon.getResponseCode();
		        
		        // Only status 200 is read. Any other code, even another 2xx, disconnects and skips
		        // every callback.
		        if( serverResponse == HttpURLConnection.HTTP_OK)
		        {
		        	Log.d("URLManager", "HTTP_OK");
		        
		        	InputStream is = ucon.getInputStream();
		        
			        if( is != null)
			        {
			        	Log.d("URLManager", "STREAM IS OK DoWhat="+dowhat);
			        	
			        	int rawData = 0;
			        	StringBuffer buffer = new StringBuffer("");
			        
			        	switch(dowhat)
			        	{
			        	case 0:
			        		// Reads the image's bytes and returns early
			        		Log.d("URLManager", "Get Texture To Buffer=" + url);
			        		ByteArrayBuffer tex = new ByteArrayBuffer(0);
			        		while((rawData = is.read()) != -1)
			        		{
			        			tex.append(rawData);
			        		}
			        		// byteCount equals the array length here, because no terminator is
			        		// added, unlike cases 1 and 2.
			        		byteCount = tex.length();
			        		byte [] texdata = tex.toByteArray();
			        		Log.d("LoadedCallback", "Downloaded=" + byteCount);   
			        		LoadedBannerTextureCallback(texdata , byteCount);
			        		is.close();
			        		ucon.disconnect();
			        		// Returning here skips the shared close and disconnect after the
			        		// switch, which this branch has already done.
			        		return;
			        	case 1:
			        		while((rawData = is.read()) != -1)
			        		{
			        			// Each byte read is 0 to 255, so the char cast keeps its value and
			        			// the later (byte) cast restores the same bits.
			        			buffer.append((char)rawData);
			        			byteCount++;
			        		}
			        		
			        		Log.d("URLManager", "Loaded Data =" + byteCount);
			        		Log.d("URLData", buffer.toString());
			        		
			        		//convert to byte []
			        		ByteArrayBuffer baf = new ByteArrayBuffer(0);
			        		for(int i=0 ; i<byteCount ;i++)
			        		{
			        			baf.append((byte)buffer.charAt(i));
			        			Log.d("ConvertChar="+i, ""+buffer.charAt(i));
			        		}
			        		
			        		// The NUL terminator is added after counting, so the array is one
			        		// longer than byteCount: three body bytes give a four-byte array
			        		// passed with size 3.
			        		baf.append('\0');
			        		
			        		//and call it back
			        		NewRequestCallback(baf.toByteArray(), byteCount);
			        		break;
			        	case 2:
			        		//Read the first line here only
			        		BufferedReader r = new BufferedReader(new InputStreamReader(is));
			        		String total = r.readLine();
			        		// For an empty body readLine returns null. That is treated as an empty
			        		// line, so the callback still gets a one-byte array holding only the
			        		// NUL.
			        		if(total == null) total = "";
			        		Log.d("StreamReader", total);
			        		
			        		// The size passed is one more than the number of bytes in the line,
			        		// counting the trailing NUL in the array.
			        		byte[] lineBytes = (total + "\0").getBytes();
			        		NewRequestCallback(lineBytes, lineBytes.length);
			        		break;
			        	case 3:
			        		Log.d("URLManager", "Downloading a Picture into image buffer");
			        		// Reads nothing; the stream is just closed after the switch.
			        		break;
			        	case 4:
			        		Log.d("URLManager::MixPanel", "Downloading a MixPanel Manifest");
			        		StringBuilder sb = new StringBuilder();
			        		
						    String line;
						    BufferedReader rbr = new BufferedReader(new InputStreamReader(is));
						    while ((line = rbr.readLine()) != null) 
						    {
						        // Lines are joined with no separator, so the text compared and
						        // stored below has its line breaks removed.
						        sb.append(line);
						    }
						    
						    // process json manifest
						    try
						    {
						    	// Verbose
						    	Log.d("URLManager::MixPanel", sb.toString());
						    	
						    	// Check if it is valid
						    	if(sb.toString().equals("OK") || sb.toString().equals("ERROR"))
						    	{
						    		// Nothing
						    	}
						    	else
						    	{
						    		// Set mpmanifest in settings
							    	JSONObject json = new JSONObject(sb.toString());
							    	// Reached only when the body parsed as a JSON object. A body
							    	// of exactly "OK" or "ERROR" skips parsing and leaves the
							    	// options untouched.
							    	AnalyticsAndroid.getInstance().setMixpanelManifestObject(json);
						    		// The raw text, not the parsed object, is stored under the
						    		// option key "mpmanifest".
						    		CC_Android.fromNative_CCOptionsSetString("mpmanifest", sb.toString());
							    	
						    		Log.d("URLManager::MixPanel Hash", CC_Android.md5(sb.toString()));
				
					    			// Check if this player is chosen to send MixPanel
							    	Random rand = new Random();
							    	// nextInt(100) gives 0 to 99, so with r = 25 the values 0 to
							    	// 24 select this device, a one-in-four chance. An r of 0 never
							    	// selects and an r of 100 or more always does. A new draw is
							    	// taken on every download, so the choice can change between
							    	// downloads.
							    	int randomNumber = rand.nextInt(100);
						    		Log.d("URLManager::MixPanel Random", Integer.toString(randomNumber));
							    	
							    	// A missing or non-integer "r" throws here, after the manifest
							    	// was already stored. The catch then resets "mpmanifest" to an
							    	// empty string, and "mpsender" is left as it was.
							    	if(randomNumber < json.getInt("r"))
							    	{
							    		Log.d("URLManager::MixPanel Selected", "True");
										CC_Android.fromNative_CCOptionsSetBool("mpsender", true);
							    	}
							    	else
							    	{
							    		Log.d("URLManager::MixPanel Selected", "False");
										CC_Android.fromNative_CCOptionsSetBool("mpsender", false);
							    	}
						    	}
						    }
						    catch(Exception e)
						    {
						    	// Log
						    	Log.e("URLManager::MixPanel", "Error");
				    			// Clears any manifest stored earlier in this branch, so a failed
				    			// parse or a missing "r" leaves no manifest option behind. The
				    			// analytics object may still hold the parsed JSON.
				    			CC_Android.fromNative_CCOptionsSetString("mpmanifest", "");
						    	e.printStackTrace();
						    }
						    
			        		break;
			        	}
			        	
			        	// Cases 1 to 4 and unknown codes all reach this point, where the stream
			        	// and connection are released.
			        	is.close();
			        	ucon.disconnect();
			        }
			        else
			        {
			        	Log.d("URLManager", "COULD NOT GET THE STREAM");
			        }
		        }
		        else
		        {
		        	Log.d("URLManager", "COULD NOT OPEN HTTP");
		        	// Non-200 replies disconnect without reading the body.
		        	ucon.disconnect();
		        }
		        
		        // Elapsed time is integer-divided to whole seconds, so 1900 ms logs as 1 sec.
		        Log.d("URLManager", "download ready in"
		                            + ((System.currentTimeMillis() - startTime) / 1000)
		                            + " sec");
			}
		}
		catch (IOException e) 
		{
			Log.e("URLManager", "Error: "+ e);
			// If the failure came before openConnection, ucon is still null, hence the check.
			if(ucon != null) ucon.disconnect();
		}
	}
	
	/**
	 * Builds the shared pooled client and stores it in SmurfsAndroid.mHttpClient, replacing any
	 * earlier one. NewRequest and NewRequestNoCallback fail without it.
	 */
	public void GetHttpConnection()
	{
		final BasicHttpParams httpParams = new BasicHttpParams();
	
		// Used as the wait for a pooled connection. The connect and read timeouts below use the
		// same 7000 ms as literals.
		int timeoutSocket = 7000;
	
	    //Set connections parameters
	    ConnManagerParams.setTimeout(httpParams, timeoutSocket);
	    // At most 10 connections to one host and 10 overall. An 11th concurrent request waits up
	    // to the 7000 ms pool timeout.
	    ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
	    ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
	    ConnManagerParams.setMaxTotalConnections(httpParams, 10);
	
	    // Pooled connections are reused without the stale check before each request.
	    HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
	    HttpConnectionParams.setConnectionTimeout(httpParams, 7000);
	    HttpConnectionParams.setSoTimeout(httpParams, 7000);
	    HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
	
	    // set parameter
	    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
	    // With expect-continue, a POST sends its headers first and waits for the server's 100
	    // reply before sending the body.
	    HttpProtocolParams.setUseExpectContinue(httpParams, true);
	    
	    // The user agent gets an extra platform marker when the device flag on SmurfsAndroid is
	    // set.
	    if(SmurfsAndroid.amazonKindle == true)
	    {
	    	HttpProtocolParams.setUserAgent(httpParams, "Smurfs/1.46.0 AMAZON");
	    }
	    else
	    {
	    	HttpProtocolParams.setUserAgent(httpParams, "Smurfs/1.46.0");
	    }
	
	    // set the connection manager and other parameters
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    // Only plain http on port 80 and https on port 443 are registered, as defaults for URLs
	    // that give no port.
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
	    // The thread-safe manager lets requests from several threads share this one client.
	    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	    SmurfsAndroid.mHttpClient = new DefaultHttpClient(cm, httpParams);
	}
	
	/**
	 * Sends one request chosen by action and reports the outcome through NewRequestServerCallback,
	 * passing action back. Actions 0, 2 and 28 send a POST and return no data; every other value
	 * sends a GET of query and returns its body. The url argument is used only by action 28.
	 * Failures, including being offline, report false with a null buffer and size 0.
	 */
	public void NewRequest(String url, String query,int action)
	{
		Log.d("URLManager::NewRequest","Inside NewRequest callback="+action);
		
		if(!haveInternet(mContext))
		{
			Log.d("URLManager::NewRequest", "Internet IS NOT CONNECTING!");
			
			NewRequestServerCallback(false, null, 0, action);
		}
		else
		{
			Log.d("URLManager::NewRequest", "Internet Is Connected");
			
			Log.d("URLManager::NewRequest","Passed QUERY: "+query);
	
			// Uploads (map, analytics) and the Facebook / Ad ID link-up go out as POST
			if(action==2 || action==0 || action==28)
			{
				String postReceiverUrl = "";
				
				if(action==2)
				{
					Log.d("URLManager::NewRequest","Upload Map to server");
				}
				else if(action==28)
				{
					Log.d("URLManager::NewRequest","Facebook and Ad ID link up");
				}
				else
				{
					Log.d("URLManager::NewRequest", "Upload Analytics to server");
				}
				
				// Only spaces, < and > are percent-encoded, so "a b<c>" becomes "a%20b%3cc%3e".
				// Other reserved characters pass through as given.
				postReceiverUrl = query.replace(" ", "%20").replace("<", "%3c").replace(">", "%3e");
				
				File fhandler = null;
				
				// Action 2 uploads the map file and action 0 the analytics file. Action 28 also
				// gets the analytics file handle but never attaches it.
				if(action == 2) 
				{
					fhandler = new File(mContext.getFilesDir(), "default01.smurfmap");
				}
				else
				{
					fhandler = new File(mContext.getFilesDir(), "adata.mkt");
				}
				
				if(fhandler == null && action!=28)
				{
					Log.e("URLManager::NewRequest", "HTTP POST ERROR FILE NOT FOUND");
					
					NewRequestServerCallback(false, null, 0, action);
				}
				else
				{

					Log.d("URLManager::NewRequest", "Upload:"+fhandler.getName()+" To:"+postReceiverUrl);
					
					//Starting the upload
					
					try
					{	
						HttpPost postRequest = null;
						
						if(action == 28)
						{
							// Action 28 posts to url with the raw query as its body; the others
							// post to the encoded query.
							postRequest = new HttpPost(url);
						}
						else
						{
							postRequest = new HttpPost(postReceiverUrl);
						}
						
						if(SmurfsAndroid.mHttpClient == null || postRequest == null)
						{
							Log.e("URLManager::NewRequest", "BAD CLIENT OR POST FOR UPLOAD...ABORT");
							
							NewRequestServerCallback(false, null, 0, action);
						}
						else
						{
							FileBody uploadFilePart = null;
							
							if(action != 28)
							{
								// FileBody reads the file when the entity is written, not here, so
								// a missing file surfaces as an exception during execute and
								// reports false.
								uploadFilePart = new FileBody(fhandler, "fnam", "plain/text", "UTF-8" );
								if(uploadFilePart == null)
								{
									Log.e("URLManager::NewRequest", "BAD FILEBODY FOR UPLOAD..ABORT");
									
									NewRequestServerCallback(false, null, 0, action);
									return;
								}
							}
						
							MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
							StringEntity sEnt = null;
							
							if(reqEntity == null)
							{
								Log.e("URLManager::NewRequest", "BAD REQENTITY FOR UPLOAD..");
								
								NewRequestServerCallback(false, null, 0, action);
							}
							else
							{
								
								reqEntity.setMode(HttpMultipartMode.STRICT);
								
								if(action == 2)
								{
									// The form field name differs per upload: "fnam" for the map
									// and "adata" for analytics.
									reqEntity.addPart("fnam", uploadFilePart);
								}
								else if(action == 0)
								{
									reqEntity.addPart("adata", uploadFilePart);
								}
								else if(action == 28)
								{
									// The query is sent as a plain text body, not as a multipart
									// form.
									sEnt = new StringEntity(query);
								}
			
								if(action == 28)
								{
									postRequest.setEntity(sEnt);
								}
								else
								{
									postRequest.setEntity(reqEntity.build());
								}
								
								// A 2xx status counts as success. The reply body is only logged,
								// and the callback carries no data.
								HttpResponse response = SmurfsAndroid.mHttpClient.execute(postRequest);
								
								HttpEntity resEntity = response.getEntity();
			
								if (resEntity != null) 
								{
									// Reading the body to a string also consumes the entity, which
									// returns the connection to the pool.
									Log.d("URLManager::NewRequest", "Response content length is: " + resEntity.getContentLength());
									
									//Get response data
									Log.d("URLManager::NewRequest", "RESPONSE: " + EntityUtils.toString(resEntity));
								}
								else
								{
									Log.d("URLManager::NewRequest", "Error: Response is Empty");
								}            
								// Integer division by 100 keeps the status class: 201 gives 2 and
								// counts as success, while 302 gives 3 and 404 gives 4, and both
								// fail.
								NewRequestServerCallback(response.getStatusLine().getStatusCode() / 100 == 2, null, 0, action);
							}
						}
					}
					catch (Exception ex) 
					{
						ex.printStackTrace();
						Log.d("URLManager::NewRequest", ex.getMessage());
						
						NewRequestServerCallback(false, null, 0, action);
					}
				}
			}
			else //STANDARD HTTP CONNECTION HERE
			{	
				try
				{	
					ByteArrayOutputStream byt = null;
					HttpResponse response = null;
					HttpGet httpGet = null;
					StatusLine statusLine = null;
		
					Log.d("URLManager::NewRequest",""+action+" REQUEST DATA QUERY IS="+query);
					// Only spaces are encoded on the GET path, unlike the POST path, which also
					// encodes < and >.
					query = query.replace(" ", "%20");
					httpGet = new HttpGet(query);
					Log.d("URLManager::NewRequest", "HTTPGET ACQUIRED");
					
					if(httpGet == null)
					{
						Log.e("URLManager::NewRequest", "HTTPGET FAILED");
						NewRequestServerCallback(false, null, 0, action);
					}
					else
					{
						Log.d("URLManager::NewRequest", "HTTPCLIENT ACQUIRED");
			            
			            if(SmurfsAndroid.mHttpClient == null)
			            {
			            	Log.e("URLManager::NewRequest", "HTTPCLIENT is null");
			            	
			            	NewRequestServerCallback(false, null, 0, action);
			            }
			            else
			            {
			            	Log.d("URLManager::NewRequest", ""+action+" HTTPCLIENT EXECUTE-PRE");
			            	response = null;
			            	try
			           		{
			            		// Execute errors are only printed. response stays null, and the
			            		// check below reports failure.
			            		response = SmurfsAndroid.mHttpClient.execute(httpGet);
			           		}
			            	catch(Exception e)
			            	{
			            		e.printStackTrace();
			            	}
				            Log.d("URLManager::NewRequest", ""+action+" HTTPCLIENT EXECUTE-POST");
				            
				            if(response == null)
				            {
				            	Log.e("URLManager::NewRequest", ""+action+" RESPONSE TO CLIENT is null");
				            	NewRequestServerCallback(false, null, 0, action);
				            }
				            else
				            {
					            statusLine = response.getStatusLine();
			
					            if(statusLine == null)
					            {
					            	Log.e("URLManager::NewRequest", ""+action+" RESPONSE Statutline is null");
					            	
					            	NewRequestServerCallback(false, null, 0, action);
					            }
					            else
					            {
							        int statusCode = statusLine.getStatusCode();
							        // Only 200 counts on this path, while the POST path accepts
							        // any 2xx.
							        if (statusCode != HttpStatus.SC_OK)
							        {
							            Log.e("URLManager::NewRequest", ""+action+" HTTP ERROR: " + statusLine.getReasonPhrase());
							            // The entity is released so its pooled connection is freed.
							            EntityUtils.consumeQuietly(response.getEntity());
							            NewRequestServerCallback(false, null, 0, action);
							            return;
							        }
							        
							        byt = new ByteArrayOutputStream();
							        if(byt == null)
							        {
							        	Log.e("URLManager::NewRequest", ""+action+"Output Stream is null");
							        	
							        	NewRequestServerCallback(false, null, 0, action);
							        }
							        else
							        {
								        // The entity is buffered fully in memory before the
								        // callback, so the body size is bounded by the heap.
								        response.getEntity().writeTo(byt);
								        
								        byte[] buf = new byte[byt.size()];
								        if(buf == null)
								        {
								        	Log.e("URLManager::NewRequest", ""+action+"byte buffer is null");
								        	
								        	NewRequestServerCallback(false, null, 0, action);
								        }
								        else
								        {
									        byte[] buffer = byt.toByteArray();
							    
									        byt.close();
									        
									        Log.d("URLManager::NewRequest", ""+action+" Response: "+response.getEntity().toString());
									        Log.d("URLManager::NewRequest",""+action+" BYTEARRAYOUTPUTSTREAM DOWNLOAD="+buf.length);
			
									        // buffer holds exactly the body bytes, with no NUL
									        // terminator, and its length is passed alongside.
									        NewRequestServerCallback(true, buffer, buffer.length, action);
								        }
							        }
					            }
				            }
			            }
					}
				}
		        catch(Exception e)
		        {
		        	// Catches errors from building the request, such as an invalid URL in query,
		        	// and from reading the body.
		        	Log.e("URLManager::NewRequest", ""+action+" Error in http connection: "+e.toString());
		        	
		        	e.printStackTrace();
		        	
		        	NewRequestServerCallback(false, null, 0, action);
		        }
			} 
		}
	}
	
	/**
	 * Performs the same GET as NewRequest's non-POST path, but returns the body as a String
	 * instead of calling back. It returns null when offline, when the client is missing, on a
	 * non-200 status or on any exception. url is not used.
	 */
	public String NewRequestNoCallback(String url, String query)
	{
		Log.d("URLManager::NewRequestNoCallback","Inside NewRequestNoCallback");
		
		if(!haveInternet(mContext))
		{
			Log.d("URLManager::NewRequestNoCallback", "Internet IS NOT CONNECTING!");
			return null;
		}
		else
		{
			Log.d("URLManager::NewRequestNoCallback", "Internet Is Connected");
			
			Log.d("URLManager::NewRequestNoCallback","Passed QUERY: "+query);
	
			try
			{	
				ByteArrayOutputStream byt = null;
				HttpResponse response = null;
				HttpGet httpGet = null;
				StatusLine statusLine = null;
	
				Log.d("URLManager::NewRequestNoCallback"," REQUEST DATA QUERY IS="+query);
				query = query.replace(" ", "%20");
				httpGet = new HttpGet(query);
				Log.d("URLManager::NewRequestNoCallback", "HTTPGET ACQUIRED");
				
				if(httpGet == null)
				{
					Log.e("URLManager::NewRequestNoCallback", "HTTPGET FAILED");
					return null;
				}
				else
				{
					Log.d("URLManager::NewRequestNoCallback", "HTTPCLIENT ACQUIRED");
		            
		            if(SmurfsAndroid.mHttpClient == null)
		            {
		            	Log.e("URLManager::NewRequestNoCallback", "HTTPCLIENT is null");
		            	
		            	return null;
		            }
		            else
		            {
		            	Log.d("URLManager::NewRequestNoCallback", "HTTPCLIENT EXECUTE-PRE");
		            	response = null;
		            	try
		           		{
		            		response = SmurfsAndroid.mHttpClient.execute(httpGet);
		           		}
		            	catch(Exception e)
		            	{
		            		e.printStackTrace();
		            	}
			            Log.d("URLManager::NewRequestNoCallback", "HTTPCLIENT EXECUTE-POST");
			            
			            if(response == null)
			            {
			            	Log.e("URLManager::NewRequestNoCallback", "RESPONSE TO CLIENT is null");
			            	return null;
			            }
			            else
			            {
				            statusLine = response.getStatusLine();
		
				            if(statusLine == null)
				            {
				            	Log.e("URLManager::NewRequestNoCallback", "RESPONSE Statutline is null");
				            	
				            	return null;
				            }
				            else
				            {
						        int statusCode = statusLine.getStatusCode();
						        if (statusCode != HttpStatus.SC_OK)
						        {
						            Log.e("URLManager::NewRequestNoCallback", "HTTP ERROR: " + statusLine.getReasonPhrase());
						            EntityUtils.consumeQuietly(response.getEntity());
						            // The thrown exception is caught below, so a non-200 reply
						            // ends as null like every other failure.
						            throw new IOException(statusLine.getReasonPhrase());
						        }
						        
						        byt = new ByteArrayOutputStream();
						        response.getEntity().writeTo(byt);
						        
						        byte[] buf = new byte[byt.size()];
						        byte[] buffer = byt.toByteArray();
				    
						        byt.close();
						        
						        // The bytes are decoded with the platform default charset.
						        String result = new String(buffer);
						        
						        Log.d("URLManager::NewRequestNoCallback", "Result="+result);

						        return result;
				            }
			            }
		            }
				}
			}
	        catch(Exception e)
	        {
	        	Log.e("URLManager::NewRequestNoCallback", "Error in http connection: "+e.toString());
	        	
	        	e.printStackTrace();
	        	
	        	return null;
	        }
		} 
	}
	

    /**
     * Returns true when the active network reports connected, roaming included. It returns false
     * when there is no active network or it isn't connected. It also writes the same answer to
     * SmurfsAndroid.CONNECTED, so each request that calls it refreshes that flag.
     */
    public boolean haveInternet(Context context) 
    {
        boolean connected = false;

        ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        
        if(networkInfo == null)
        {
        	Log.d("DANGER!", "INTERNET HAS NO CONNECTIVITY");
        	SmurfsAndroid.CONNECTED=false;
        	connected = false;
        }      
        else if(!networkInfo.isConnected())
        {
        	Log.d("WARNING!", "INTERNET IS NOT CONNECTED");
        	SmurfsAndroid.CONNECTED=false;
        	connected = false;
        }
        else if(networkInfo.isRoaming())
        {
        	Log.d("WELL OK,", "INTERNET IS CONNECTED VIA ROAMING");
    		SmurfsAndroid.CONNECTED = true;
        	connected = true;        	
        }
        else
        {
        	Log.d("HURRAH!?", "WE ARE CONNECTED TO THE INTERNET BY DEFAULT");
        	connected = true;
        	SmurfsAndroid.CONNECTED = true;
        }

        return connected;
    }
    
    /**
     * Native receiver for DownloadFromUrl case 0: the raw body bytes and their exact count.
     */
    public static native void LoadedBannerTextureCallback(byte[] banner, int datasize);
    /**
     * Native receiver for DownloadFromUrl cases 1 and 2. The size excludes the trailing NUL in
     * case 1 but includes it in case 2.
     */
    public static native void NewRequestCallback(byte[] banner, int datasize);
	/**
	 * Native receiver for NewRequest. result is the success flag, buffer and datasize carry GET
	 * bodies, and action is the code that was passed to NewRequest.
	 */
	public native static void NewRequestServerCallback(boolean result, byte[] buffer, int datasize, int action);
}
