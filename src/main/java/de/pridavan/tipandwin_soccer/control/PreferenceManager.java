/*
 * Stores and reads per-app settings: the current league, the league to open at start, whether
 * notifications are enabled, and a Twitter access token and secret. Each value lives in its own
 * private SharedPreferences file whose name is the same as its key. Getters fall back to -1 for
 * leagues, false for notifications and null for the Twitter strings when nothing has been saved.
 * The class holds no state, so each call needs a Context.
 */
package de.pridavan.tipandwin_soccer.control;

import android.content.Context;
import android.content.SharedPreferences;

import de.pridavan.tipandwin_soccer.service.NotificationService;

public class PreferenceManager {
	private static final String SHARED_PREF_CURRENT_LEAGUE = "current_league";
	private static final String SHARED_PREF_LEAGUE_AT_APPSTART = "league_at_appstart";
	private static final String SHARED_PREF_NOTIFICATION_SERVICE = "notification_service";
	private static final String SHARED_PREF_TWITTER_ACCESS_TOKEN = "twitter_access_token";
	private static final String SHARED_PREF_TWITTER_ACCESS_SECRET = "twitter_access_secret";

	public PreferenceManager() {

	}

	public void setCurrentLeague(Context context, int selectedLeague) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_CURRENT_LEAGUE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		edit.putInt(SHARED_PREF_CURRENT_LEAGUE, selectedLeague);
		// commit writes synchronously, so a getter called right after returns the new value.
		edit.commit();
	}

	public int getCurrentLeague(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_CURRENT_LEAGUE, Context.MODE_PRIVATE);

		// -1 means no league has been chosen yet.
		return pref.getInt(SHARED_PREF_CURRENT_LEAGUE, -1);
	}

	
	public void setLeagueAtAppStart(Context context, int selectedLeague) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_LEAGUE_AT_APPSTART, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		edit.putInt(SHARED_PREF_LEAGUE_AT_APPSTART, selectedLeague);
		edit.commit();
	}

	public int getLeagueAtAppStart(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_LEAGUE_AT_APPSTART, Context.MODE_PRIVATE);

		return pref.getInt(SHARED_PREF_LEAGUE_AT_APPSTART, -1);
	}
	
	/**
	 * Saves the flag first and then cancels or schedules alarms to match, so the stored value and
	 * the alarm state stay in step.
	 */
	public void setNotificationServiceEnabled(Context context, boolean enabled) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NOTIFICATION_SERVICE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		edit.putBoolean(SHARED_PREF_NOTIFICATION_SERVICE, enabled);
		edit.commit();
		
		if (!enabled) {
			NotificationService.cancelAllAlarms(context);
		}
		else {
			NotificationService.setupNextAlarm(context);
		}
	}
	
	public boolean getNotificationServiceEnabled(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NOTIFICATION_SERVICE, Context.MODE_PRIVATE);

		// Notifications stay off until the user enables them.
		return pref.getBoolean(SHARED_PREF_NOTIFICATION_SERVICE, false);
	}
	
	public void setTwitterAccessToken(Context context, String accessToken) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_TWITTER_ACCESS_TOKEN, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		edit.putString(SHARED_PREF_TWITTER_ACCESS_TOKEN, accessToken);
		edit.commit();
	}

	public String getTwitterAccessToken(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_TWITTER_ACCESS_TOKEN, Context.MODE_PRIVATE);

		// null means the user has not authorised Twitter yet; the secret getter below follows the
		// same rule.
		return pref.getString(SHARED_PREF_TWITTER_ACCESS_TOKEN, null);
	}
	
	public void setTwitterAccessSecret(Context context, String accessSecret) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_TWITTER_ACCESS_SECRET, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		edit.putString(SHARED_PREF_TWITTER_ACCESS_SECRET, accessSecret);
		edit.commit();
	}

	public String getTwitterAccessSecret(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_TWITTER_ACCESS_SECRET, Context.MODE_PRIVATE);

		return pref.getString(SHARED_PREF_TWITTER_ACCESS_SECRET, null);
	}
}
