/*
 * Turns a JSON ad response into an Ad. downloadAd ignores its url argument and hands the string to
 * readAdResponse, which reads the creative_tag, adType and copy fields, downloads the HTML found
 * at the creative tag through HttpInvoker, and stores that HTML and the raw JSON on the Ad.
 * Malformed JSON, a network or parsing exception, or a null HTML result all yield null rather than
 * a partial Ad.
 */
package com.belrivia.ad.strategy;

import com.belrivia.ad.pojos.Ad;
import com.belrivia.ad.pojos.Copy;
import com.belrivia.networking.HttpInvoker;

import org.json.JSONObject;

public class JSONAdStrategy implements AdStrategy {

	@Override
	public Ad downloadAd(String adResponse, String url) {
		
		Ad ad = readAdResponse(adResponse);
		
		return ad;
	}
	
	private Ad readAdResponse(String adString) {
		
		Ad ad;
		
		try {
			ad = new Ad();
			
			JSONObject adJSON = new JSONObject(adString);
			if (adJSON.has("creative_tag")) {
				String creative_tag = adJSON.getString("creative_tag");
				if (creative_tag != null) {
					ad.setCreative_tag(creative_tag);
				} else {
					return returnAdFailed();
				}
			}
			
			// Only the exact value "hosted" sets the flag; any other adType leaves the Ad at its
			// default.
			if (adJSON.has("adType")) {
				if (adJSON.getString("adType").equals("hosted")) {
					ad.setHosted(true);
				}
			}
			
			if (adJSON.has("copy")) {
				
				JSONObject copyObj = adJSON.getJSONObject("copy");
				
				// A copy object without brandName comes back as null, so the Ad is kept but
				// carries no Copy.
				Copy copy = readCopy(copyObj);
				
				if (copy != null) {
					ad.setCopy(copy);
				}
			}
			
			if (ad != null) {
				// The HTML download happens after the fields are read, so it uses the creative tag
				// set above, and any exception it throws falls through to the catch and yields
				// null.
				String html = fetchCreativeTag(ad);
				ad.setHtml(html);
				
				if (ad.getHtml() == null) {
					return returnAdFailed();
				}
			}
			
			// The raw JSON is stored only after the HTML has been fetched.
			ad.setJson(adString);
			
		} catch (Exception e) {
			ad = returnAdFailed();
		}
		
		return ad;
	}
	
	private Copy readCopy(JSONObject copyObj) {
		Copy copy = new Copy();
		try {
			if (copyObj.has("brandName")) {
			}
			// a missing brandName throws and the copy is dropped
			copy.setBrandName(copyObj.getString("brandName"));

		} catch(Exception e) {
			copy = null;
		}
		return copy;
	}
	
	// downloads the creative and injects the bridge script source
	private String fetchCreativeTag(Ad ad) {

		HttpInvoker httpInvoker = new HttpInvoker();
		String html = httpInvoker.invoke(ad.getCreative_tag());
		// Every occurrence of the bridge placeholder in the downloaded markup is replaced with a
		// fixed script URL.
		html = html.replaceAll("<!--BRIDGE_SRC-->", "https://templates.example/bridge/android-next.js");

		return html;

	}
	
	private Ad returnAdFailed() {
		return null;
	}
	
}
