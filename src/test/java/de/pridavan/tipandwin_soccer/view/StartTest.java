/*
 * Robolectric tests of app start. The launcher path runs through the splash screen to the main
 * menu, where one test saves a screenshot and prints the visible texts. Pressing back during the
 * splash delay must stop the main menu from opening. Without a player, a main-menu entry asks the
 * user to register or log in, and the dialog's buttons open those forms. texts walks the view tree
 * depth-first to build the printed text.
 */
package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import de.pridavan.tipandwin_soccer.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** J1: the launcher shows the splash screen, then the main menu. Also the README's start command: screenshot and screen text. */
	@Test
	public void start() throws Exception {
		// Only this test starts the backend server.
		BackendServer.start();
		MainMenuActivity menu = startApp();
		Fragment f = menu.getSupportFragmentManager().findFragmentByTag(MainMenuFragment.TAG);
		assertNotNull(f);
		assertTrue(f.isVisible());

		View screen = menu.getWindow().getDecorView();
		// The bitmap takes the decor view's size; Bitmap.createBitmap throws if either size is 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Creates the target directory so the stream below can create the file in it.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder shown = new StringBuilder();
		texts(screen, shown);
		System.out.println("Screen (target/screenshot.png):" + shown);
		assertNotNull(find(screen, menu.getString(R.string.options)));
	}

	/** J1: back during the splash screen's delay closes it; the main menu does not open afterwards. */
	@Test
	public void backOnSplashScreen() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		splash.get().onBackPressed();
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		// Advancing the main looper by 1500 ms runs any task due in that time. If the splash delay
		// still fired, the started activity would show up below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	/** J9 without a player, J7: a menu entry asks to register or log in; the dialog's buttons open the forms. */
	@Test
	public void menuWithoutPlayerAsksForRegistration() {
		MainMenuActivity menu = startApp();
		View screen = menu.getWindow().getDecorView();

		click(screen, menu.getString(R.string.groups));
		// Without a player the entry opens a dialog, whose registration button leads to the
		// registration form.
		click(dialog(), menu.getString(R.string.registration));
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG).isVisible());
		click(menu.getWindow().getDecorView(), "Why register?");
		// The string resource holds HTML, so it is converted to plain text before being compared
		// with the dialog message.
		assertEquals(Html.fromHtml(menu.getString(R.string.why_registration_text)).toString(),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().findViewById(android.R.id.button1).performClick();

		// Pops the form off the back stack so the main menu's entries can be clicked again.
		menu.getSupportFragmentManager().popBackStackImmediate();
		click(screen, menu.getString(R.string.options));
		click(dialog(), menu.getString(R.string.login));
		assertTrue(menu.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).isVisible());
	}

	/**
	 * Skips invisible and gone views along with their children. It appends each non-empty TextView
	 * text, buttons included, on a new line indented by two spaces, and visits children in layout
	 * order.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
