/*
 * Keeps a JSON object of integer values in a file named "hive" and reads and writes it in
 * encrypted form. The constructor reads the file, turns its Base64 text back into plain text and
 * parses it; on any failure it starts from an empty object. GetInt and SetInt work only on the
 * object in memory. Nothing is written until Save, which encrypts the JSON text and replaces the
 * file, unless the earlier read threw. The folder is chosen again on every access, from the state
 * of external storage.
 */
package com.brivarix.hiveandroid;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONObject;

public class ExternalJson {
	Activity mActivity;
	JSONObject mHiveJSON;
	/**
	 * Set only when reading an existing file throws, and checked by Save so that the file is not
	 * overwritten; DeleteAge clears it.
	 */
	private boolean mLoadFailed = false;
	protected static final String UTF8 = "utf-8"; 

	private static final char[] SEKRIT = "PLACEHOLDER_SECRET".toCharArray();

	public ExternalJson(Activity act){
		mActivity = null;
		mHiveJSON = null;
		mActivity = act;
		// Text that does not parse as a JSON object lands in the catch below, including the empty
		// string that decrypt returns when it fails.
		String result = loadFromExternal("hive");
		try{
			mHiveJSON = new JSONObject(result);
		}
		catch (Exception e) {
			Log.d("Hive ExternalJson", "Failed to load");
			// An empty object keeps mHiveJSON non-null, so GetInt, SetInt and Save still work
			// after a failed load.
			mHiveJSON = new JSONObject();
		}		
	}	

	private String loadFromExternal(String fileName) {
		String result = null;

		// getAppRootDir is evaluated on each call, so a read and a later write can reach different
		// folders if the storage state changes in between.
		File file = new File(getAppRootDir(), fileName);
		if (!file.exists()) {
			Log.e("", "file " + file.getAbsolutePath() + " not found");
		} else {
			FileInputStream is = null;
			BufferedReader reader = null;

			try {
				is = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(is, UTF8));
				String line;
				StringBuilder fileContents = new StringBuilder();

				while ((line = reader.readLine()) != null) {
					// readLine drops line terminators, so each line is joined again with "\n".
					fileContents.append(line + "\n");
				}

				result = fileContents.toString();
			} catch (Throwable t) {
				mLoadFailed = true;
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) { /* nothing */
					}
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) { /* nothing */
					}
			}
			// This also runs after a failed read, with result still null; decrypt replaces null
			// with an empty byte array.
			result = decrypt(result);
		}
		return result;
	}

	private void savedToExternal(String data, String file) {
		FileOutputStream fos = null;
		Writer writer = null;
		try {
			File f = new File(getAppRootDir(), file);
			fos = new FileOutputStream(f);
			writer = new OutputStreamWriter(fos, UTF8);
			// The file is overwritten with the encrypted Base64 text. Errors only print a stack
			// trace and are not passed to the caller.
			writer.write(encrypt(data));
			writer.flush();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) { /* ignore */
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) { /* ignore */
				}
			}
		}
	}  

	public void DeleteAge()
	{
		try{
			File f = new File(getAppRootDir(), "hive");
			f.delete();
			// Clearing the flag lets the next Save write a new file.
			mLoadFailed = false;
		}
		catch (Exception excn)
		{
		}
	}

	public int GetInt(String key)
	{
		// Returns 0 for a missing key or a value that cannot be read as an int, so a stored 0
		// looks the same as no value.
		int retval = 0;
		if(null == mHiveJSON)
			return retval;
		try
		{
			retval = mHiveJSON.getInt(key);
		}
		catch (Exception excn)
		{
		}
		return retval;
	}

	public void Save()
	{		
		// Skipping the write leaves an unreadable file as it is, instead of replacing it with the
		// object held in memory.
		if (mLoadFailed) {
			return;
		}
		Log.d("Hive ExternalJson Save", mHiveJSON.toString());	
		savedToExternal(mHiveJSON.toString(), "hive");
	}

	public void SetInt(String key,int int_data)
	{		
		if(null == mHiveJSON)
			return;
		try
		{
			// put replaces any value already stored under key.
			mHiveJSON.put(key, int_data);
		}
		catch (Exception excn)
		{
		}
	}


	/**
	 * Reverses encrypt: decodes the Base64, then decrypts with PBEWithMD5AndDES using the fixed
	 * password. If any step throws, it returns "".
	 */
	protected String decrypt(String data) {
		String result = "";
		try {
			byte[] dec;
			if (data == null) {
				dec = new byte[0];
			} else {
				dec = Base64.decode(data, Base64.DEFAULT);
			}

			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("PBEWithMD5AndDES");
			PBEKeySpec keySpec = new PBEKeySpec(SEKRIT);
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			// The salt and the iteration count of 5 must match encrypt exactly, or stored data
			// cannot be decrypted.
			cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
					"saltval".getBytes(UTF8), 5));

			result = new String(cipher.doFinal(dec), UTF8);
		} catch (Exception excn) {
		}
		return result;
	}


	protected String encrypt(String data) {
		String result = "";
		try {
			byte[] dec;
			if (data == null) {
				dec = new byte[0];
			} else {
				dec = data.getBytes(UTF8);
			}

			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("PBEWithMD5AndDES");
			PBEKeySpec keySpec = new PBEKeySpec(SEKRIT);
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(
					"saltval".getBytes(UTF8), 5));

			// NO_WRAP keeps the Base64 output on one line.
			result = new String(Base64.encode(cipher.doFinal(dec),
					Base64.NO_WRAP), UTF8);
		} catch (Exception excn) {
		}
		return result;
	}

	public File getAppRootDir() {
		File dir;
		boolean sdcard_ready;
		String state = Environment.getExternalStorageState();
		Boolean mExternalStorageAvailable = false;
		Boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = true;
		} else {
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}

		// Only a mounted, writable state selects the external "Android" folder. Read-only or
		// missing storage falls back to the app-private "hive" directory.
		sdcard_ready = mExternalStorageAvailable && mExternalStorageWriteable;
		if (sdcard_ready == true){
			dir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/");
		}else{
			dir = mActivity.getDir("hive", Activity.MODE_PRIVATE);
		}
		if (!dir.exists())
			dir.mkdir();
		Log.d("HiveJson ExternalJson getAppRootDir", dir.toString());
		return dir;
	}
}
