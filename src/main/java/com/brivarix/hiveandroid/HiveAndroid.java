/*
 * Static front for one shared Hivejni instance. The constructors build that instance, optionally
 * with an expansion zip file, and building another replaces it. Each static query passes through
 * to Hivejni once an instance exists, and otherwise returns a fixed default. setCountry passes
 * through without that check.
 */
package com.brivarix.hiveandroid;

import android.app.Activity;
import android.view.ViewGroup;

import com.android.vending.expansion.zipfile.ZipResourceFile;

public class HiveAndroid {

	public final static int revision = 50180;

	private static Hivejni mHivejni = null;

	public HiveAndroid(Activity act, ViewGroup viewGroup) {
		mHivejni = new Hivejni(act, viewGroup);
	}

	public HiveAndroid(Activity act, ViewGroup viewGroup, ZipResourceFile expFile) {
		mHivejni = new Hivejni(act, viewGroup, expFile);
	}

	public static void setCountry(String country_code) {
		Hivejni.setCountry(country_code);
	}

	/**
	 * 
	 * @return true if user has entered age; otherwise false.
	 */
	public static boolean hasUserAge() {
		boolean has_age = false;

		if (mHivejni != null)
			has_age = Hivejni.hasUserAge();

		return has_age;
	}

	public static boolean isUserYoung() {
		// Defaults to true before any instance exists, unlike the other queries, which default to
		// false.
		boolean is_young = true;

		if (mHivejni != null)
			is_young = Hivejni.isUserYoung();

		return is_young;
	}

	public static boolean isUserCoppaProtected() {
		boolean is_protected = false;

		if (mHivejni != null)
			is_protected = Hivejni.isUserCoppaProtected();

		return is_protected;
	}

	public static boolean onBackPressed() {
		boolean result = false;

		if (mHivejni != null)
			result = Hivejni.onBackPressed();

		return result;
	}

	public static boolean isUserInUsa() {
		boolean result = false;

		if (mHivejni != null)
			result = Hivejni.isUserInUsa();

		return result;
	}

	/**
	 * delete stored age data from device.
	 */
	public static void deleteAge() {
		// Unlike the other wrappers, this calls an instance method on the stored Hivejni.
		if (null != mHivejni)
			mHivejni.deleteAge();
	}

	public static void hideDatePicker() {
		if(null != mHivejni)
			Hivejni.fromNative_hideDatePicker();
	}
}
