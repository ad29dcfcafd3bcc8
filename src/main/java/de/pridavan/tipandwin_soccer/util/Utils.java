/*
 * Returns the device's Settings.Secure.ANDROID_ID, substituting a fixed fallback string when it is
 * null or empty, so callers always get a non-null id.
 */
package de.pridavan.tipandwin_soccer.util;

import android.content.Context;
import android.provider.Settings;

public class Utils {

	public static String getUdid(Context context) {
		// UDID des Geräts holen
		String androidId = Settings.Secure.getString(context.getContentResolver(), 
		        Settings.Secure.ANDROID_ID);
			
		if (androidId == null || androidId.equals("")) {
		        	androidId = "android_unknown_udid";
		}
		
		return androidId;
	}
	
}
