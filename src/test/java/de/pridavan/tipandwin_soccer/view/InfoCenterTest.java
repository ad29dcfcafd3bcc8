/*
 * Robolectric tests of the info center: the new-info badge in the main menu, the list of infos,
 * and the detail with likes, dislikes and paged comments. A player is registered through
 * AppDriver, and extra comments and votes are posted straight to BackendServer with that player's
 * key; the app's results are then checked against BackendServer's replies. The comment and vote
 * checks depend on the Globals timestamps, which startApp clears and which the tests move back a
 * minute to get past the limits without waiting. Two tests hold the app's AsyncTasks on an
 * overridden executor to recreate the activity while a load is still pending.
 */
package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoCenterTest {

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** J28: the menu's badge counts the new infos; the info center lists them, newest first, and resets the badge. */
	@Test
	public void infoCenterListAndBadge() {
		MainMenuActivity menu = register("infoleser", "geheim123", 0);
		TextView badge = (TextView) menu.findViewById(R.id.tv_new_infos);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge shows 3 because the server offers three infos to a new player.
		assertEquals("3", badge.getText().toString());

		InfoCenterActivity info = openInfoCenter(menu).get();
		ListView list = (ListView) info.findViewById(R.id.lv_list);
		idle();
		// The adapter count covers all infos, not only the rows laid out.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Der 3. Spieltag steht bevor", headline(list, 0));
		assertEquals("Willkommen", headline(list, 2));
		// Opening the info center hides the badge.
		assertEquals(View.GONE, info.findViewById(R.id.tv_new_infos).getVisibility());

		// The next start of the app shows no badge
		MainMenuActivity again = restartApp();
		assertEquals(View.GONE, again.findViewById(R.id.tv_new_infos).getVisibility());
	}

	/** J29: likes, dislikes and a page of comments; a like; the "more" footer, also after a refresh; posting a comment. */
	@Test
	public void infoDetail() throws Exception {
		MainMenuActivity menu = register("infoleser", "geheim123", 0);
		String key = menu.getDatabaseManager().getKey();
		// Twelve comments, so the first page cannot hold them all.
		for (int i = 1; i <= 12; i++)
			BackendServer.call("post_comment", "alias", "infoleser", "info_id", "4", "kommentar", "Kommentar " + i, "key", key);
		// A like and a dislike from the same player are both counted, giving 1 and 1.
		BackendServer.call("post_like_dislike", "alias", "infoleser", "info_id", "4", "is_like", "1", "key", key);
		BackendServer.call("post_like_dislike", "alias", "infoleser", "info_id", "4", "is_like", "0", "key", key);
		ActivityController<InfoCenterActivity> controller = openInfoCenter(menu);
		View detail = openFirstInfo(controller.get());
		ListView comments = (ListView) detail.findViewById(R.id.lv_list);
		TextView likes = (TextView) detail.findViewById(R.id.tv_likes);
		TextView dislikes = (TextView) detail.findViewById(R.id.tv_dislikes);
		assertEquals("1", likes.getText().toString());
		assertEquals("1", dislikes.getText().toString());
		// The first page shows 10 comments plus a footer, newest first.
		assertEquals(10, comments.getCount() - comments.getFooterViewsCount());
		assertEquals("Kommentar 12", commentText(comments, 0));

		// The app's own vote is allowed because startApp reset the vote time and the earlier votes
		// bypassed the app.
		click(detail, "Like");
		idleUntil(() -> "2".equals(likes.getText().toString()));

		// Phones refresh the detail on every resume: the footer still loads the older comments
		controller.pause().resume();
		// The refresh rebuilds the list, so the test waits until the rows and the footer are back.
		idleUntil(() -> comments.getCount() > 1 && comments.getFooterViewsCount() > 0);
		assertEquals(1, comments.getFooterViewsCount());
		// The footer is the last adapter position, built fresh so that it need not be laid out.
		View footer = comments.getAdapter().getView(comments.getCount() - 1, null, comments);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(controller.get().getString(R.string.infocenter_load_more_comments), ((TextView) footer).getText().toString());
		footer.performClick();
		// Loading the two older comments removes the footer once nothing is left to load.
		idleUntil(() -> comments.getFooterViewsCount() == 0);
		assertEquals(12, comments.getCount());
		// Index 11 holds the oldest comment, since the order is newest first.
		assertEquals("Kommentar 1", commentText(comments, 11));

		((TextView) detail.findViewById(R.id.et_comment)).setText("Toller Spieltag!");
		click(detail, "Send");
		String posted = controller.get().getString(R.string.infocenter_success_uploading_comment);
		idleUntil(() -> posted.equals(ShadowToast.getTextOfLatestToast()));
		// The new comment is placed first, which makes 13 in all.
		assertEquals(13, comments.getCount());
		assertEquals("Toller Spieltag!", commentText(comments, 0));
		// The server also returns comments newest first.
		assertEquals("Toller Spieltag!", BackendServer.call("get_comments", "alias", "infoleser", "info_id", "4",
				"letzte_kommentar_id", "0", "key", key).getJSONArray("kommentare").getJSONObject(0).getString("kommentar"));
	}

	/**
	 * J29 on a phone, an info with an image: the image has a height from the first showing; the detail
	 * stays open when the activity is recreated (a configuration change) while its comments load.
	 */
	@Test
	public void infoDetailRecreated() {
		ActivityController<InfoCenterActivity> controller = openInfoCenter(register("infoleser", "geheim123", 0));
		idle();
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks now wait in this executor until runAll, so the comment load is still pending
		// at the recreation.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		controller.get().showInfoCenterDetailFragment(new Info(4, "Matchday 3 ahead", "Der 3. Spieltag steht bevor", "Text", "Text", null, true, 1, false));
		idle();
		WebView page = (WebView) controller.get().findViewById(R.id.wv_content);
		// The page HTML must not carry a zero image height, even though it is shown for the first
		// time.
		assertFalse(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("height=\"0px\""));
		// The activity is recreated while the comment load is held.
		controller.recreate();
		// The held tasks run only after the recreation, so their results reach the new activity.
		tasks.runAll();
		idle();
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof InfoCenterDetailFragment);
	}

	/**
	 * J29 on an info without comments: the heading turns from "No comments yet." with the first comment;
	 * the comment checks (empty, the same again, one a minute) and the one-vote-a-minute limit.
	 */
	@Test
	public void commentChecksAndVoteLimit() throws Exception {
		MainMenuActivity menu = register("infoleser", "geheim123", 0);
		InfoCenterActivity info = openInfoCenter(menu).get();
		View detail = openFirstInfo(info);
		TextView comment = (TextView) detail.findViewById(R.id.et_comment);
		TextView heading = (TextView) detail.findViewById(R.id.tv_infocenter_comments);
		assertEquals(info.getString(R.string.infocenter_no_comments), heading.getText().toString());

		// A comment made only of spaces counts as empty.
		comment.setText("   ");
		click(detail, "Send");
		assertEquals(info.getString(R.string.infocenter_comment_cant_be_empty), ShadowToast.getTextOfLatestToast());
		comment.setText("Erster!");
		click(detail, "Send");
		idleUntil(() -> info.getString(R.string.infocenter_success_uploading_comment).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(info.getString(R.string.infocenter_comments), heading.getText().toString());
		assertEquals(Gravity.LEFT, heading.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		comment.setText("Erster!");
		click(detail, "Send");
		// Repeating the same text is caught before the one-a-minute check, which would otherwise
		// answer here.
		assertEquals(info.getString(R.string.infocenter_same_comment_as_before), ShadowToast.getTextOfLatestToast());
		comment.setText("Zweiter!");
		click(detail, "Send");
		// A different text within a minute of the last comment is refused.
		assertEquals(info.getString(R.string.infocenter_comment_not_so_often), ShadowToast.getTextOfLatestToast());
		// Moving the last comment time back a minute passes the limit without waiting.
		Globals.timeLastComment -= 60000L;
		// The refused text is still in the field, so this click sends it.
		click(detail, "Send");
		idleUntil(() -> "Zweiter!".equals(commentText((ListView) detail.findViewById(R.id.lv_list), 0)));

		TextView likes = (TextView) detail.findViewById(R.id.tv_likes);
		TextView dislikes = (TextView) detail.findViewById(R.id.tv_dislikes);
		click(detail, "Like");
		idleUntil(() -> "1".equals(likes.getText().toString()));
		click(detail, "Dislike");
		// A second vote within a minute is refused by the app, with no request.
		assertEquals(info.getString(R.string.infocenter_like_dislike_not_so_often), ShadowToast.getTextOfLatestToast());
		Globals.timeLastLikeDislike -= 60000L;
		click(detail, "Dislike");
		idleUntil(() -> "1".equals(dislikes.getText().toString()));
		// The server confirms the dislike.
		assertEquals(1, BackendServer.call("get_likes_dislikes", "alias", "infoleser", "info_id", "4", "key",
				menu.getDatabaseManager().getKey()).getInt("dislikes"));
	}

	/** Taps the info center entry of the main menu; returns the controller of the activity it starts. */
	private static ActivityController<InfoCenterActivity> openInfoCenter(MainMenuActivity menu) {
		click(menu.getWindow().getDecorView(), menu.getString(R.string.infocenter));
		return Robolectric.buildActivity(InfoCenterActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
	}

	/** Taps the newest info; returns the detail once its likes and comments have loaded. */
	private static View openFirstInfo(InfoCenterActivity info) {
		ListView list = (ListView) info.findViewById(R.id.lv_list);
		// The rows of the list are laid out on the looper, so idle is needed before getChildAt(0)
		// can be tapped.
		idle();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();
		View detail = info.getSupportFragmentManager().findFragmentByTag(InfoCenterDetailFragment.TAG).getView();
		idleUntil(() -> detail.findViewById(R.id.tv_likes).getVisibility() == View.VISIBLE
				&& ((ListView) detail.findViewById(R.id.lv_list)).getAdapter() != null);
		return detail;
	}

	private static String headline(ListView list, int row) {
		// The row is built fresh from the adapter, so rows that are not laid out can be read too.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_headline)).getText().toString();
	}

	static String commentText(ListView list, int row) {
		// Same as headline, but reads the comment text of a row.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_text)).getText().toString();
	}
}
