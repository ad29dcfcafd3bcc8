package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static de.pridavan.tipandwin_soccer.view.TipsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.pridavan.tipandwin_soccer.stub.BackendServer;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J14–J16 (league 1 of the stand-in: six teams, matchdays 1 and 2 played, matchday 3 ahead) and
 * the rules of the league table.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchdaysLeagueTableTest {

	private static final int GREEN = Color.argb(255, 0, 118, 8), ORANGE = Color.argb(255, 255, 174, 0);

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** J14: the matchdays list; a matchday shows its results and the own tips coloured by how they scored. */
	@Test
	public void matchdaysWithResultsAndScoredTips() throws Exception {
		MainMenuActivity menu = register("tipper", "secret", 0);
		TipActivity tips = openTips(menu);
		type(fields(tips), 1, 0, 2, 2, 2, 0);
		assertEquals(menu.getString(R.string.upload_tips_successful), toastAfter(() -> click(tips.getWindow().getDecorView(), "Upload tips")));
		assertEquals(1, BackendServer.call("add_results", "alias", "tipper", "key", menu.getDatabaseManager().getKey(),
				"results", "1,7,1,0,8,1,1,9,0,2", "latest_matchday_id", "3", "matchday_over", "1").getInt("success"));

		MainMenuActivity again = restartApp();
		click(again.getWindow().getDecorView(), again.getString(R.string.matchdays));
		MatchdaysActivity matchdays = next(again, MatchdaysActivity.class);
		openMatchday(matchdays, 3);
		assertEquals("3. Matchday", matchdays.tv_header.getText().toString());
		assertEquals("1 : 0", cell(matchdays, 0, 1));
		assertEquals("1 : 0", cell(matchdays, 0, 3));
		assertEquals(GREEN, tip(matchdays, 0).getCurrentTextColor());
		assertEquals("2 : 2", cell(matchdays, 1, 3));
		assertEquals(ORANGE, tip(matchdays, 1).getCurrentTextColor());
		assertEquals("2 : 0", cell(matchdays, 2, 3));
		assertEquals(Color.RED, tip(matchdays, 2).getCurrentTextColor());
	}

	/** J15: MatchdaysActivity with other_player shows that player's tips of a matchday (TIPS_OTHER_PLAYER). */
	@Test
	public void anotherPlayersTips() throws Exception {
		MainMenuActivity menu = register("tipper", "secret", 0);
		account("rival", "pw", null, "1,7,3,1,9,0,0");
		Intent intent = new Intent(menu, MatchdaysActivity.class).putExtra(MatchdaysActivity.EXTRA_OTHER_PLAYER, "rival");
		MatchdaysActivity matchdays = Robolectric.buildActivity(MatchdaysActivity.class, intent).setup().get();
		assertEquals("Tips of rival", matchdays.tv_header.getText().toString());
		openMatchday(matchdays, 3);
		idleUntil(() -> matchRows(matchdays).size() == 3);
		assertEquals("3 : 1", cell(matchdays, 0, 3));
		assertEquals("- : -", cell(matchdays, 1, 3));
		assertEquals("0 : 0", cell(matchdays, 2, 3));
	}

	/** J16: the league table from the local results of matchdays 1 and 2. */
	@Test
	public void leagueTable() {
		MainMenuActivity menu = register("tipper", "secret", 0);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.leaguetable));
		LeagueTableActivity table = next(menu, LeagueTableActivity.class);
		List<String[]> rows = tableRows(table);
		assertEquals(6, rows.size());
		assertArrayEquals(new String[] {"pfeil_gruen", "1. ", "", "FC Bayern München", "2", "5", "1", "4", "6"}, rows.get(0));
		assertArrayEquals(new String[] {"pfeil_rot", "6. ", "", "Bayer 04 Leverkusen", "2", "0", "3", "-3", "1"}, rows.get(5));
	}

	/**
	 * Order by points, then goal difference, then goals; the arrows compare with the table after the
	 * last complete matchday before (here matchday 1, as matchday 3 is running): up, down, same.
	 */
	@Test
	public void tableOrderAndTendencyArrows() {
		MainMenuActivity menu = register("tipper", "secret", 0);
		// matchday 2 (local results): 12-14 1:1, 13-15 2:0, 16-17 0:0
		for (int[] r : new int[][] {{4, 1, 1}, {5, 2, 0}, {6, 0, 0}})
			sql(menu, "UPDATE bundesliga_spiel SET tore_heim = ?, tore_gast = ? WHERE spiel_id = ?", r[1], r[2], r[0]);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.leaguetable));
		List<String[]> rows = tableRows(next(menu, LeagueTableActivity.class));
		// after matchday 1: Stuttgart, Bayern, Leverkusen, Schalke, Dortmund, Leipzig
		String[][] expected = {
				{"pfeil_gelb", "VfB Stuttgart", "4", "2"}, {"pfeil_gelb", "FC Bayern München", "4", "1"},
				{"pfeil_gruen", "Borussia Dortmund", "3", "1"}, {"pfeil_rot", "Bayer 04 Leverkusen", "2", "0"},
				{"pfeil_rot", "FC Schalke 04", "2", "0"}, {"pfeil_gelb", "RB Leipzig", "0", "-4"}};
		for (int i = 0; i < 6; i++)
			assertArrayEquals(expected[i], new String[] {rows.get(i)[0], rows.get(i)[3], rows.get(i)[8], rows.get(i)[7]});
		assertEquals("1", rows.get(3)[5]);
		assertEquals("0", rows.get(4)[5]);
	}

	/**
	 * Season over (no match ahead): the final table, its arrows from the last matchday; each of
	 * matchdays 3–6 here ends 1:0 for the home team.
	 */
	@Test
	public void endOfSeasonTable() {
		MainMenuActivity menu = register("tipper", "secret", 0);
		sql(menu, "UPDATE bundesliga_spiel SET tore_heim = 1, tore_gast = 0, datum = ? WHERE spieltag_id > 2",
				DateTime.now().minusDays(1).toString("yyyy-MM-dd HH:mm:ss"));
		click(menu.getWindow().getDecorView(), menu.getString(R.string.leaguetable));
		List<String[]> rows = tableRows(next(menu, LeagueTableActivity.class));
		// after matchday 5: Bayern, Dortmund, Leverkusen, Stuttgart, Leipzig, Schalke
		String[][] expected = {
				{"pfeil_gelb", "FC Bayern München", "6", "15"}, {"pfeil_gelb", "Borussia Dortmund", "6", "13"},
				{"pfeil_gruen", "VfB Stuttgart", "6", "7"}, {"pfeil_rot", "Bayer 04 Leverkusen", "6", "7"},
				{"pfeil_gruen", "FC Schalke 04", "6", "5"}, {"pfeil_rot", "RB Leipzig", "6", "4"}};
		for (int i = 0; i < 6; i++)
			assertArrayEquals(expected[i], new String[] {rows.get(i)[0], rows.get(i)[3], rows.get(i)[4], rows.get(i)[8]});
	}

	/** Taps the row "n. Matchday" of the matchdays list. */
	static void openMatchday(MatchdaysActivity a, int n) {
		ListView list = (ListView) a.findViewById(R.id.lv_list);
		idle();
		assertNotNull(find(list, n + ". " + a.getString(R.string.matchday)));
		list.performItemClick(null, n - 1, n - 1);
		idle();
	}

	/** The match rows of the matchday detail (date rows left out). */
	static List<ViewGroup> matchRows(MultipanelActivity a) {
		List<ViewGroup> rows = new ArrayList<>();
		ViewGroup table = (ViewGroup) a.findViewById(R.id.tl_matches);
		for (int i = 0; i < table.getChildCount(); i++)
			if (((ViewGroup) table.getChildAt(i)).getChildCount() == 4)
				rows.add((ViewGroup) table.getChildAt(i));
		return rows;
	}

	/** Column 1 of a match row: the result; column 3: the tip. */
	static String cell(MultipanelActivity a, int row, int column) {
		View v = matchRows(a).get(row).getChildAt(column);
		return (column == 3 ? tip(a, row) : (TextView) v).getText().toString();
	}

	static TextView tip(MultipanelActivity a, int row) {
		return (TextView) ((ViewGroup) matchRows(a).get(row).getChildAt(3)).getChildAt(1);
	}

	/** The team rows of the league table: arrow (drawable name), rank, "", name, matches, goals, against, difference, points. */
	static List<String[]> tableRows(LeagueTableActivity a) {
		idle();
		List<String[]> rows = new ArrayList<>();
		ViewGroup table = (ViewGroup) a.findViewById(R.id.tl_league_table);
		for (int i = 1; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			String[] cells = new String[9];
			cells[0] = a.getResources().getResourceEntryName(shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
			cells[2] = "";
			for (int c = 1; c < 9; c++)
				if (c != 2)
					cells[c] = ((TextView) row.getChildAt(c)).getText().toString();
			rows.add(cells);
		}
		return rows;
	}
}
