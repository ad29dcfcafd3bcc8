package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;

import de.pridavan.tipandwin_soccer.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * J41: the main menu's share bar. Facebook and Google+ run on their stand-ins, Twitter on twitter4j and
 * signpost against the Twitter stand-in of the backend server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** Facebook: the share icon opens the share bar; Facebook signs in, shows the feed dialog and posts. */
	@Test
	public void facebook() {
		MainMenuActivity menu = shareBar();
		menu.findViewById(R.id.iv_facebook).performClick();
		View feed = dialog();
		assertNotNull(find(feed, menu.getString(R.string.app_name)));
		assertEquals(menu.getString(R.string.fb_success), toastAfter(() -> click(feed, "Share")));
	}

	/** Facebook: a cancelled post and a post that cannot load (no network) are reported apart. */
	@Test
	public void facebookCancelledOrFailed() {
		MainMenuActivity menu = shareBar();
		menu.findViewById(R.id.iv_facebook).performClick();
		assertEquals(menu.getString(R.string.fb_cancelled), toastAfter(() -> click(dialog(), "Cancel")));

		shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(menu.getString(R.string.fb_error), toastAfter(() -> menu.findViewById(R.id.iv_facebook).performClick()));
	}

	/** Google+: the share starts for its result (request code 1), which is kept from the Facebook session. */
	@Test
	public void googlePlus() {
		MainMenuActivity menu = shareBar();
		menu.findViewById(R.id.iv_googleplus).performClick();
		ShadowActivity.IntentForResult share = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(1, share.requestCode);
		shadowOf(menu).receiveResult(share.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Twitter: the first share authorizes in the browser and tweets with the access token it stores; a
	 * second share tweets with the stored token, no browser, and the same tweet is reported as a duplicate.
	 */
	@Test
	public void twitter() throws Exception {
		MainMenuActivity menu = shareBar();
		assertEquals(menu.getString(R.string.twitter_successful), toastAfter(() -> {
			menu.findViewById(R.id.iv_twitter).performClick();
			browse(menu);
		}));
		assertNotNull(menu.getPreferenceManager().getTwitterAccessToken(menu));

		assertEquals(menu.getString(R.string.twitter_duplicate), toastAfter(() -> menu.findViewById(R.id.iv_twitter).performClick()));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	/** Twitter: the main menu made anew (e.g. turned) while the browser authorizes still tweets on the callback. */
	@Test
	public void twitterAfterRecreation() {
		register("sharer", "secret12", 0);
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		menu.get().findViewById(R.id.iv_twitter).performClick();
		idleUntil(() -> shadowOf(menu.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(menu.get()).getNextStartedActivity();
		menu.recreate();
		menu.get().startActivity(browser);
		assertEquals(menu.get().getString(R.string.twitter_successful), toastAfter(() -> browse(menu.get())));
	}

	/** Twitter: a stored token that Twitter no longer accepts (access revoked) shows Twitter's error. */
	@Test
	public void twitterError() {
		MainMenuActivity menu = shareBar();
		menu.getPreferenceManager().setTwitterAccessToken(menu, "4711-revoked");
		menu.getPreferenceManager().setTwitterAccessSecret(menu, "secret");
		String error = toastAfter(() -> menu.findViewById(R.id.iv_twitter).performClick());
		assertTrue(error, error.contains("Invalid or expired token"));
	}

	/** A registered player's main menu with the share bar opened by the share icon. */
	private static MainMenuActivity shareBar() {
		MainMenuActivity menu = register("sharer", "secret12", 0);
		View share = menu.findViewById(R.id.iv_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_share).getVisibility());
		return menu;
	}

	/**
	 * The browser: opens the address the app started, follows it to its redirect and hands that to the
	 * singleTask main menu as Android does (paused while the browser shows, then onNewIntent and onResume).
	 */
	private static void browse(MainMenuActivity menu) {
		idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent view = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(menu);
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
			page.setInstanceFollowRedirects(false);
			assertEquals(302, page.getResponseCode());
			instrumentation.callActivityOnNewIntent(menu, new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		instrumentation.callActivityOnResume(menu);
	}
}
