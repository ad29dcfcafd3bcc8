/*
 * Holds app-wide constants (log tag, flags, version text, app id) and mutable static state such as
 * timestamps and a scroll position shared across screens; the mutable values last only as long as
 * the process.
 */
package de.pridavan.tipandwin_soccer.util;

public class Globals {
	
	public static final boolean logEnabled = true;
	public static final String logTag = "TipAndWin";
	public static final boolean isTestServer = false;

	public static final String version = "1.4.2, 07.03.2014";
	
	public static boolean isFirstAppStart = true;
	
	public static long timeLastLikeDislike = 0;
	public static long timeLastComment = 0;
	public static long timeLastBackPressed = 0;
	
	public static int lastScrollPositionMenuLeft = 0;
	
    // App-ID der Facebook-App
 	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
 	
}
