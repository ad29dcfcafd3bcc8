package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.pridavan.tipandwin_soccer.model.Team;
import de.pridavan.tipandwin_soccer.stub.BackendServer;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J11–J13 (league 1 of the stand-in: matchdays 1 and 2 played, matchday 3 with matches 7–9 ahead)
 * and the rules of the tip screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** J11: the tip screen shows the current matchday (3); the tips reach the server and the local database. */
	@Test
	public void tipTheCurrentMatchday() {
		MainMenuActivity menu = register("tipper", "secret", 0);
		TipActivity tips = openTips(menu);
		List<EditText> f = fields(tips);
		assertEquals(6, f.size());
		type(f, 2, 1, 0, 0, 1, 3);
		assertEquals(menu.getString(R.string.upload_tips_successful), toastAfter(() -> click(tips.getWindow().getDecorView(), "Upload tips")));
		assertEquals(List.of("1,7,2,1", "1,8,0,0", "1,9,1,3"), BackendServer.tipsOf("tipper"));
		assertEquals(1, tips.getDatabaseManager().getTip(1, 9).goalsHome);
		assertEquals(3, tips.getDatabaseManager().getTip(1, 9).goalsAway);
	}

	/** tipsValid: no tip at all, then one field of a row empty: a message each, the row marked, nothing sent. */
	@Test
	public void tipsValid() {
		TipActivity tips = openTips(register("tipper", "secret", 0));
		assertEquals(tips.getString(R.string.no_new_tips), toastAfter(() -> click(tips.getWindow().getDecorView(), "Upload tips")));

		List<EditText> f = fields(tips);
		type(f, 2, 1, 3, -1);
		assertEquals(tips.getString(R.string.tips_not_valid), toastAfter(() -> click(tips.getWindow().getDecorView(), "Upload tips")));
		assertEquals(R.drawable.edit_text_round_red, shadowOf(f.get(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.edit_text_round_red, shadowOf(f.get(3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.edit_text_round, shadowOf(f.get(0).getBackground()).getCreatedFromResId());
		assertTrue(BackendServer.tipsOf("tipper").isEmpty());
	}

	/**
	 * The current matchday is the one of the next match by the server's clock, its started matches
	 * locked; a match the server knows as started is refused (MATCH_IN_PAST) and nothing is stored.
	 */
	@Test
	public void currentMatchdayAndLockedMatches() {
		MainMenuActivity menu = register("tipper", "secret", 0);
		// match 6 (matchday 2) has started on the server; the local plan has it an hour ahead
		sql(menu, "UPDATE bundesliga_spiel SET datum = ? WHERE spiel_id = ?", DateTime.now().plusHours(1).toString("yyyy-MM-dd HH:mm:ss"), 6);
		TipActivity tips = openTips(menu);
		List<EditText> f = fields(tips);
		assertEquals(6, f.size());
		assertNotNull(find((View) f.get(0).getParent().getParent(), "Bayer 04 Leverkusen")); // matchday 2: match 4
		for (int i = 0; i < 4; i++)
			assertFalse(f.get(i).isEnabled());
		assertTrue(f.get(4).isEnabled() && f.get(5).isEnabled());

		type(f, -1, -1, -1, -1, 1, 1);
		assertEquals(tips.getString(R.string.one_match_started), toastAfter(() -> click(tips.getWindow().getDecorView(), "Upload tips")));
		assertTrue(BackendServer.tipsOf("tipper").isEmpty());
		assertNull(tips.getDatabaseManager().getTip(1, 6));
	}

	/**
	 * J12: a tapped match shows the teams, their last matches, the head-to-head and how all players
	 * tipped it (MATCH_DETAILS); a match shown through refreshView (tablets) keeps its id on resume;
	 * the counts of a match left for the empty view before they arrive are dropped.
	 */
	@Test
	public void matchDetails() throws Exception {
		MainMenuActivity menu = register("tipper", "secret", 0);
		account("fan1", "pw", null, "1,7,2,0,8,0,1");
		account("fan2", "pw", null, "1,7,1,1,8,0,2");
		TipActivity tips = openTips(menu);
		((View) fields(tips).get(0).getParent().getParent()).performClick();
		idle();
		TipDetailFragment detail = (TipDetailFragment) tips.getSupportFragmentManager().findFragmentByTag(TipDetailFragment.TAG);
		View v = detail.getView();
		assertEquals("FC Bayern München", text(v, R.id.tv_team1));
		assertEquals("RB Leipzig", text(v, R.id.tv_team2));
		assertEquals(2, ((ViewGroup) v.findViewById(R.id.tl_last_five_matches_home)).getChildCount());
		assertNotNull(find(v.findViewById(R.id.tl_direct_compare), tips.getString(R.string.no_data)));
		idleUntil(() -> text(v, R.id.tv_tips_other_users_draw).length() > 0);
		assertEquals("FC Bayern München: 1", text(v, R.id.tv_tips_other_users_home));
		assertEquals("RB Leipzig: 0", text(v, R.id.tv_tips_other_users_away));
		assertEquals("Draw: 1", text(v, R.id.tv_tips_other_users_draw));

		detail.refreshView(new Team(14, "Bayer 04 Leverkusen"), new Team(16, "VfB Stuttgart"), 8);
		idleUntil(() -> text(v, R.id.tv_tips_other_users_away).equals("VfB Stuttgart: 2"));
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(tips);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(tips);
		((TextView) v.findViewById(R.id.tv_tips_other_users_away)).setText("");
		idleUntil(() -> text(v, R.id.tv_tips_other_users_away).length() > 0);
		assertEquals("VfB Stuttgart: 2", text(v, R.id.tv_tips_other_users_away));

		// the empty view (a league change on tablets) before the counts of the match shown arrive
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		detail.refreshView(new Team(12, "FC Bayern München"), new Team(15, "RB Leipzig"), 7);
		detail.refreshView(null, null, 0);
		idle();
		assertEquals(View.GONE, v.findViewById(R.id.tv_tips_other_users_home).getVisibility());
	}

	/** J13: an admin alias with its hometown unlocks admin mode by the header gesture; the results go up (ADD_RESULTS). */
	@Test
	public void adminEntersResults() throws Exception {
		MainMenuActivity menu = register("admin_one", "secret", 0);
		assertEquals(1, BackendServer.call("change_profile", "alias", "admin_one", "feld", "stadt", "wert", "Townville", "key", menu.getDatabaseManager().getKey()).getInt("success"));
		assertTrue(menu.getDatabaseManager().setPlayerProfileField("stadt", "Townville"));

		TipActivity tips = openTips(menu);
		for (int i = 0; i < 3; i++)
			tips.tv_header.performClick();
		tips.tv_header.performLongClick();
		TipActivity admin = next(tips, TipActivity.class);
		idleUntil(() -> !fields(admin).isEmpty());
		assertEquals(admin.getString(R.string.admin_mode), admin.tv_header.getText().toString());
		type(fields(admin), 1, 0, 2, 2, 0, 3);
		assertEquals(admin.getString(R.string.upload_results_successful), toastAfter(() -> click(admin.getWindow().getDecorView(), "Upload results")));
	}

	static TipActivity openTips(MainMenuActivity menu) {
		click(menu.getWindow().getDecorView(), menu.getString(R.string.post_tips_title));
		TipActivity tips = next(menu, TipActivity.class);
		idleUntil(() -> !fields(tips).isEmpty());
		return tips;
	}

	/** The tip fields of the match rows: home and away of each row, in row order. */
	static List<EditText> fields(MultipanelActivity a) {
		List<EditText> list = new ArrayList<>();
		collect(a.findViewById(R.id.tl_matches), list);
		return list;
	}

	private static void collect(View v, List<EditText> list) {
		if (v instanceof EditText)
			list.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), list);
	}

	/** Types the goals into the fields in order; -1 leaves a field empty. */
	static void type(List<EditText> fields, int... goals) {
		for (int i = 0; i < goals.length; i++)
			fields.get(i).setText(goals[i] < 0 ? "" : String.valueOf(goals[i]));
	}

	/** Changes the app's local database, as a stale or later match plan would leave it. */
	static void sql(MultipanelActivity a, String sql, Object... args) {
		SQLiteDatabase db = a.getDatabaseManager().getWritableDatabase();
		db.execSQL(sql, args);
		db.close();
	}
}
