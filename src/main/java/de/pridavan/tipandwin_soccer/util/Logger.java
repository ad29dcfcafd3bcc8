/*
 * Builds a diagnostic report: a header with app version and device data, followed by the whole
 * current logcat output read line by line; returns null if reading fails.
 */
package de.pridavan.tipandwin_soccer.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Logger {

	public static String getLogs() {
		BufferedReader bufferedReader = null;
		try {
			// logcat -d dumps the buffered log and exits, so readLine reaches end of stream and
			// the loop ends.
			Process process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			StringBuilder sb = new StringBuilder();
	        sb.append("App-Version: " + Globals.version + "\n");
	        sb.append("Android - Version: " + Build.VERSION.SDK_INT + "\n");
	        sb.append("Hersteller: " + Build.MANUFACTURER + "\n");
	        sb.append("Geraetebezeichnung: " + Build.DEVICE + "\n");
	        sb.append("Modell: " + Build.MODEL + "\n\n\n");
	        
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line + "\n");
			}
			return sb.toString();
		} catch (IOException e) {
			Log.d(Globals.logTag, "Fehler beim Lesen der Logs: " + e.getMessage());
			return null;
		} finally {
			// Closing runs in finally on both paths; a failure while closing is only logged and
			// does not change the returned value.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					Log.d(Globals.logTag, "Fehler beim Schlie\ufb02en des BufferedReaders f\u00b8r die Logs: " + e.getMessage());
				}
			}
		}
	}

}
