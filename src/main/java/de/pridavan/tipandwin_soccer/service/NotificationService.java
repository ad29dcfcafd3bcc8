/*
 * Runs as an alarm-driven broadcast receiver that warns about matches kicking off soon. Each
 * delivery opens the database, walks the current matchday of every league, counts matches starting
 * within the next 35 minutes and how many of them have no tip, and posts one notification if that
 * count is above zero. In every case the receiver then re-arms a one-shot alarm 30 minutes ahead,
 * so the check repeats until cancelAllAlarms removes the pending broadcast.
 */
package de.pridavan.tipandwin_soccer.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import de.pridavan.tipandwin_soccer.control.DatabaseManager;
import de.pridavan.tipandwin_soccer.model.League;
import de.pridavan.tipandwin_soccer.model.Matchday;
import de.pridavan.tipandwin_soccer.util.Globals;
import de.pridavan.tipandwin_soccer.view.MainMenuActivity;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class NotificationService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DatabaseManager databaseManager = null;

		try {
			databaseManager = new DatabaseManager(context);
			DateTime currentDate = new DateTime();
			// The window is 35 minutes while alarms come every 30, so windows overlap: a run at
			// 12:00 covers up to 12:35 and the next at 12:30 covers up to 13:05, so a match at
			// 12:32 is counted by both runs.
			DateTime checkDate = currentDate.plusMinutes(35);
			
			int counterMatchesInCheckInterval = 0;
			int counterMatchesWithoutTips = 0;
			
			final ArrayList<League> leagues = databaseManager.getLeagues();
			for (int i = 0; i < leagues.size(); i++) {
				Matchday currentMatchday =  databaseManager.getCurrentMatchday(currentDate, leagues.get(i).id);
				if (currentMatchday != null) {
					for (int y = 0; y < currentMatchday.matches.size(); y++) {
						// Both bounds are strict, so a match starting exactly now or exactly at
						// checkDate is not counted.
						if (currentMatchday.matches.get(y).date.isAfter(currentDate.getMillis()) &&
						        currentMatchday.matches.get(y).date.isBefore(checkDate.getMillis())) {
							counterMatchesInCheckInterval++;
							if (currentMatchday.matches.get(y).tip == null) {
								counterMatchesWithoutTips++;
							}
						}
					}
				}
			}
			
			if (counterMatchesInCheckInterval > 0) {
				showNotification(context, counterMatchesInCheckInterval, counterMatchesWithoutTips);
			}
		} catch (Exception e) {
			Log.d(Globals.logTag, "Fehler im NotificationService: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Re-arming in finally keeps the polling chain going even when the database read
			// throws; without it one failure would stop all later checks.
			setupNextAlarm(context);
			if (databaseManager != null) {
				databaseManager.close();
			}
		}
	}

	@SuppressLint("NewApi")
	private void showNotification(Context context, int notificationCount, int countMatchesWithoutTips) {
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent newIntent = new Intent(context, MainMenuActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, newIntent, 0);

		Notification.Builder builderNotification = new Notification.Builder(context);
		builderNotification.setContentTitle(context
				.getString(R.string.settings_tipandwin_notification_service_title));
		// For several matches the X and Y markers in the string become the total and the untipped
		// count; a single match gets a fixed text without counts.
		if (notificationCount > 1) {
			builderNotification.setContentText(context
					.getString(R.string.settings_tipandwin_notification_service_text)
					.replace("X", String.valueOf(notificationCount))
					.replace("Y", String.valueOf(countMatchesWithoutTips)));
		} else {
			builderNotification.setContentText(context
					.getString(R.string.settings_tipandwin_notification_service_text_one_match));
		}
		
		builderNotification.setSmallIcon(R.drawable.appicon).setContentIntent(pIntent)
				.setVibrate(new long[] { 100, 200, 100, 500 })
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Notification notification = builderNotification.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, notification);
	}

	public static void setupNextAlarm(Context context) {
		final Intent intentAlarm = new Intent(context, NotificationService.class);
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// set() fires once, 30*60*1000 = 1,800,000 ms ahead; reusing request code 1 with
		// FLAG_UPDATE_CURRENT makes a repeated call replace the pending alarm rather than add a
		// second one.
		alarmManager.set( AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 30 * 60 * 1000,
				PendingIntent.getBroadcast(context, 1, intentAlarm,
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void cancelAllAlarms(Context context) {
		final Intent intentAlarm = new Intent(context, NotificationService.class);
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent must match the one from setupNextAlarm (same receiver, request code 1)
		// so AlarmManager finds and cancels it.
		alarmManager.cancel(PendingIntent.getBroadcast(context, 1, intentAlarm,
				PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
