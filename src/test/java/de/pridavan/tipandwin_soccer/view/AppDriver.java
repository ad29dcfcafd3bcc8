package de.pridavan.tipandwin_soccer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.crypto.Encrypt;
import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.util.Globals;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user does: starts it from the launcher activity, clicks views by their text,
 * waits for the app's own background tasks.
 */
public class AppDriver {

	/** Starts the app in a new process: SplashScreenActivity and, after its delay, the activity it starts. */
	public static MainMenuActivity startApp() {
		Globals.isFirstAppStart = true;
		Globals.timeLastLikeDislike = 0;
		Globals.timeLastComment = 0;
		Globals.timeLastBackPressed = 0;
		Globals.lastScrollPositionMenuLeft = 0;
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return next(splash, MainMenuActivity.class);
	}

	/** The next app start with a player: waits for its sync with the server (AppStartTask), which shows no error. */
	public static MainMenuActivity restartApp() {
		ShadowToast.reset();
		MainMenuActivity menu = startApp();
		idleUntil(() -> !Globals.isFirstAppStart);
		assertNull("error at app start", ShadowToast.getTextOfLatestToast());
		return menu;
	}

	/** Builds the activity that {@code from} started last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!intent.getComponent().getClassName().equals(type.getName()))
			fail("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The content of the dialog shown last. */
	public static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return d.getWindow().getDecorView();
	}

	public static View find(View root, String text) {
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the visible view showing this text, as a user would. */
	public static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull("nothing shows '" + text + "'", v);
		v.performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the condition holds (the app's AsyncTasks run on real threads). */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the action and waits for the toast it leads to; returns its text. */
	public static String toastAfter(Runnable action) {
		int shown = ShadowToast.shownToastCount();
		action.run();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the progress dialog of the app's last task is gone; returns the text of the latest toast. */
	public static String waitForTasks() {
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * J3 as a user does it from the main menu: registration form, the league choice (ticks the
	 * leagues of the given rows), matchplan download. Returns the main menu with the new player.
	 */
	public static MainMenuActivity register(String alias, String password, int... leagueRows) {
		MainMenuActivity menu = startApp();
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		click(dialog(), menu.getString(R.string.registration));
		View form = menu.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG).getView();
		((TextView) form.findViewById(R.id.et_alias)).setText(alias);
		((TextView) form.findViewById(R.id.et_password)).setText(password);
		((TextView) form.findViewById(R.id.et_password_confirmation)).setText(password);
		((TextView) form.findViewById(R.id.et_email)).setText(alias + "@example.com");
		((TextView) form.findViewById(R.id.et_email_confirmation)).setText(alias + "@example.com");
		click(form, menu.getString(R.string.registration));
		chooseLeagues(leagueRows);
		idleUntil(() -> menu.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG) == null && menu.getDatabaseManager().playerExists());
		return menu;
	}

	/** Ticks the rows of the league choice dialog once it shows, then downloads their match plans. */
	public static void chooseLeagues(int... rows) {
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_choose_leagues) != null);
		ListView list = (ListView) dialog().findViewById(R.id.lv_choose_leagues);
		idle();
		for (int row : rows)
			((CheckBox) list.getChildAt(row).findViewById(R.id.cb_league)).performClick();
		click(dialog(), "Download match plans");
	}

	/**
	 * A player registered on the stand-in directly, with the request the app's registration sends,
	 * following the given leagues ("1,3"; null for none). Returns the player's key.
	 */
	public static String account(String alias, String password, String leagues) throws Exception {
		String hash = Encrypt.sha256(password), email = alias + "@example.com";
		String key = BackendServer.call("registration", "alias", alias, "passwort", hash, "email", email,
				"authcode", Encrypt.hmac(alias + email + hash, ServerManager.STANDARD_KEY), "newsletter", "0", "udid", alias).getString("key");
		if (leagues != null)
			BackendServer.call("matchplan_download", "alias", alias, "leagues", leagues, "key", key);
		return key;
	}

	/** A player as {@link #account(String, String, String)} who tipped these ("league,match,home,away,..."). */
	public static String account(String alias, String password, String leagues, String tips) throws Exception {
		String key = account(alias, password, leagues);
		assertEquals(1, BackendServer.call("upload_tips", "alias", alias, "tips", tips, "key", key).getInt("success"));
		return key;
	}

	/** The stand-in's reply to the login that the app sends. */
	public static JSONObject loginReply(String alias, String password) throws Exception {
		return BackendServer.call("login", "alias", alias, "passwort", Encrypt.sha256(password), "udid", alias);
	}

	/** J4 as a user does it from the main menu: the login form; returns once the login's download is over. */
	public static MainMenuActivity login(String alias, String password) {
		MainMenuActivity menu = startApp();
		click(menu.getWindow().getDecorView(), menu.getString(R.string.groups));
		click(dialog(), menu.getString(R.string.login));
		View form = menu.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
		((TextView) form.findViewById(R.id.et_alias)).setText(alias);
		((TextView) form.findViewById(R.id.et_password)).setText(password);
		click(form, menu.getString(R.string.login));
		// (not the database: the app's background task shares its connection)
		idleUntil(() -> menu.getString(R.string.login_successful).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		return menu;
	}
}
