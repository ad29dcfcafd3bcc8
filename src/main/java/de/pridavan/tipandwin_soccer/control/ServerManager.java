/*
 * Sends one command to the backend as a URL-encoded POST form and returns the reply parsed as a
 * JSON array. The script name comes from the command constant and the base address from a string
 * resource, so renaming a constant changes the URL it reaches. Any failure is logged and turned
 * into a null return, so callers must check for null.
 */
package de.pridavan.tipandwin_soccer.control;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

import de.pridavan.tipandwin_soccer.view.R;

/**
 * Sends the commands to the backend: one script per command (e.g. appstart.php) under the
 * address in R.string.server_url, the parameters as a POST form. The reply is a JSON array.
 */
public class ServerManager {

	/**
	 * Key the app and the server share for the authcode of a registration.
	 */
	public static final String STANDARD_KEY = "TipAndWinStandardKey";

	public enum SERVER_COMMAND {
		ADD_RESULTS, APPSTART, CHANGE_PROFILE, CHANGE_TIPVISIBILITY, CREATE_GROUP, DELETE_ACCOUNT, DELETE_LEAGUE,
		DOWNLOAD_PROFILE_IMAGE, FORGOT_PASSWORD, GET_AVAILABLE_GROUPS, GET_COMMENTS, GET_LIKES_DISLIKES, JOIN_GROUP,
		LEAVE_GROUP, LIGEN, LOAD_GROUP, LOGIN, MATCHPLAN_DOWNLOAD, MATCH_DETAILS, NOW, POST_COMMENT,
		POST_LIKE_DISLIKE, RANKLIST_MY_POSITION, RANKLIST_TOP100, RANKLIST_TOP_WEEKLY, REGISTRATION, SEND_LOGS,
		SET_NEW_PASSWORD, TIPS_OTHER_PLAYER, UPLOAD_PROFILE_IMAGE, UPLOAD_TIPS
	}

	public enum SERVER_RESPONSE {
		AUTHENTICATION_FAILED, DATA_INVALID_FORMAT, DUPLICATE_ACCOUNT, DUPLICATE_GROUP, ERROR_ADDING_PLAYER_TO_GROUP,
		ERROR_CALC_POINTS_TENDENCIES_WEEKLY, ERROR_INCREMENT_VERSION, GROUP_DOES_NOT_EXIST, INVALID_ALIAS,
		INVALID_EMAIL, JSON_ENCODE_ERROR, LEAVING_GROUP_ERROR, MATCH_IN_PAST, MYSQL_DELETE_ERROR,
		MYSQL_INSERT_INTO_ERROR, MYSQL_SELECT_ERROR, MYSQL_UPDATE_ERROR, NO_GROUPS_AVAILABLE, PASSWORD_INVALID
	}

	public ServerManager() {
	}

	/**
	 * Returns the reply's JSON array, or null when the server cannot be reached or answers no JSON array.
	 */
	public JSONArray request(Context context, SERVER_COMMAND command, ArrayList<NameValuePair> data) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : data) {
				if (form.length() > 0)
					form.append("&");
				// Names and values are encoded separately so that an = or & inside them survives,
				// e.g. alias "a b&c" is sent as alias=a+b%26c; a null value is sent as an empty
				// one.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=").append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}

			URL url = new URL(context.getString(R.string.server_url) + command.toString().toLowerCase(Locale.US) + ".php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// For an HTTP error status getInputStream throws, so such a reply also ends in the
			// catch and yields null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				reply.write(buffer, 0, read);
			in.close();
			connection.disconnect();

			// A reply that is a JSON object, is empty or is not JSON throws here and likewise
			// yields null.
			return new JSONArray(reply.toString("UTF-8"));
		} catch (Exception e) {
			Log.d("TipAndWin", "Server request " + command + " failed: " + e.getMessage());
			return null;
		}
	}
}
