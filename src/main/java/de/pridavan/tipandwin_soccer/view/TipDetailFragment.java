package de.pridavan.tipandwin_soccer.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Match;
import de.pridavan.tipandwin_soccer.model.Team;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * This class represents the Tip Detail Fragment of the main activity. It
 * shows the details of a selected match.
 */
public class TipDetailFragment extends Fragment {
    public static final String TAG = TipDetailFragment.class.getSimpleName();

    // Reference to the parent activity
    private MultipanelActivity parent = null;

    // The view elements which are updated
    private ImageView iv_team1 = null;
    private TextView tv_team1 = null;
    private ImageView iv_team2 = null;
    private TextView tv_team2 = null;
    private TextView tv_empty = null;
    private TextView tv_strich = null;
    private TextView tv_separator = null;
    private TextView tv_lastFiveMatches = null;
    private TextView tv_directCompare = null;
    private TableLayout tl_lastFiveMatchesHome = null;
    private TableLayout tl_lastFiveMatchesAway = null;
    private LinearLayout ll_lastFiveMatches = null;
    private TableLayout tl_directCompare = null;
    private FrameLayout fl_directCompare = null;
    private LinearLayout ll_directCompare = null;
    private TextView tv_directCompareOverall = null;
    private TextView tv_tipsOtherUsers = null;
    private TextView tv_tipsOtherUsersHome = null;
    private TextView tv_tipsOtherUsersAway = null;
    private TextView tv_tipsOtherUsersDraw = null;
    private WebView wv_tipsOtherUsers = null;
    private Team teamHome = null;
    private Team teamAway = null;
    /**
     * -1 means no match was passed in the arguments. onResume passes 0 to refreshView instead.
     */
    private int matchId = -1;
    private TextView tv_lastFiveMatchesHome = null;
    private TextView tv_lastFiveMatchesAway = null;

    // The background thread which is used to get the tips by other users
    private GetTipsOtherUsersTask getTipsOtherUsersTask = null;

    /**
     * Reads the five match extras once when the view is created. Without all of them the teams
     * stay null, matchId stays -1, and onResume shows the "Empty" state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("TipAndWin", "onCreateView() TipDetailFragment entered...");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tip_detail_fragment, container,
                false);

        // Initialize the necessary view elements
        this.iv_team1 = (ImageView) v.findViewById(R.id.iv_team1);
        this.iv_team2 = (ImageView) v.findViewById(R.id.iv_team2);
        this.tv_team1 = (TextView) v.findViewById(R.id.tv_team1);
        this.tv_team2 = (TextView) v.findViewById(R.id.tv_team2);
        this.tv_empty = (TextView) v.findViewById(R.id.tv_empty);
        this.tv_strich = (TextView) v.findViewById(R.id.tv_strich);
        this.tv_separator = (TextView) v.findViewById(R.id.tv_separator);
        this.tv_directCompare = (TextView) v
                .findViewById(R.id.tv_direct_compare);
        this.tl_lastFiveMatchesAway = (TableLayout) v
                .findViewById(R.id.tl_last_five_matches_away);
        this.tl_lastFiveMatchesHome = (TableLayout) v
                .findViewById(R.id.tl_last_five_matches_home);
        this.ll_lastFiveMatches = (LinearLayout) v
                .findViewById(R.id.ll_last_five_matches);
        this.fl_directCompare = (FrameLayout) v
                .findViewById(R.id.fl_direct_compare);
        this.ll_directCompare = (LinearLayout) v
                .findViewById(R.id.ll_direct_compare);
        this.tl_directCompare = (TableLayout) v
                .findViewById(R.id.tl_direct_compare);
        this.tv_directCompareOverall = (TextView) v
                .findViewById(R.id.tv_direct_compare_overall);
        this.tv_tipsOtherUsers = (TextView) v
                .findViewById(R.id.tv_tips_other_users);
        this.tv_tipsOtherUsersHome = (TextView) v
                .findViewById(R.id.tv_tips_other_users_home);
        this.tv_tipsOtherUsersAway = (TextView) v
                .findViewById(R.id.tv_tips_other_users_away);
        this.tv_tipsOtherUsersDraw = (TextView) v
                .findViewById(R.id.tv_tips_other_users_draw);
        this.wv_tipsOtherUsers = (WebView) v
                .findViewById(R.id.wv_tips_other_users);
        this.tv_lastFiveMatchesHome = (TextView) v
                .findViewById(R.id.tv_last_five_matches_home);
        this.tv_lastFiveMatchesAway = (TextView) v
                .findViewById(R.id.tv_last_five_matches_away);

        // All five keys must be present. A partial set is ignored as a whole, so a single missing
        // key leaves both teams null.
        Bundle extras = this.getArguments();
        if (extras != null) {
            // Check first if the arguments contain the needed extras
            if (extras.containsKey("match_id")
                    && extras.containsKey("team1_id")
                    && extras.containsKey("team2_id")
                    && extras.containsKey("team1_name")
                    && extras.containsKey("team2_name")) {

                // Retrieve match id and the two teams
                this.matchId = extras.getInt("match_id");
                // Team ids double as image lookup keys and drawable levels in refreshView.
                this.teamHome = new Team(extras.getInt("team1_id"),
                        extras.getString("team1_name"));
                this.teamAway = new Team(extras.getInt("team2_id"),
                        extras.getString("team2_name"));
            }
        }

        return v;
    }

    /**
     * The parent is assigned here and not in onCreateView. refreshView dereferences it when both
     * teams are set, so a call from outside must come after the first onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.parent = (MultipanelActivity) this.getActivity();

        // Set the title
        this.parent.setTitle(this.getString(R.string.post_tips_title));

        // Don't display the selected league icon on smartphones
        if (!this.parent.isTablet()) {
            this.parent.hideSelectedLeagueIcon();
        }
        
        // refreshView runs on every resume. It clears the tables first, so the rows do not pile up
        // across pause and resume cycles.
        if (this.matchId != -1) {
            this.refreshView(teamHome, teamAway, matchId);
        } else {
            // Unset match id: the task is then started with 0 if both teams exist.
            this.refreshView(teamHome, teamAway, 0);
        }
    }

    /**
     * cancel(true) interrupts the background request. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so the views are not touched while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cancel background tasks
        if (this.getTipsOtherUsersTask != null) {
            this.getTipsOtherUsersTask.cancel(true);
        }
    }

    /**
     * Updates the several text views and the web view. Either the selected
     * teams or the "Empty" text are displayed.
     */
    public void refreshView(Team teamHome, Team teamAway, int matchId) {
        // Cancel the task of an earlier refresh, so its result never lands on other teams
        if (this.getTipsOtherUsersTask != null) {
            this.getTipsOtherUsersTask.cancel(true);
        }

        // Remove all previous data which might exists
        this.tl_lastFiveMatchesAway.removeAllViews();
        // All three tables are cleared before either branch. Otherwise every call would append
        // another set of rows below the old ones.
        this.tl_lastFiveMatchesHome.removeAllViews();
        this.tl_directCompare.removeAllViews();

        this.teamHome = teamHome;
        this.teamAway = teamAway;
        this.matchId = matchId;

        // Both teams must be set to show the details. If either is null, everything is hidden and
        // only "Empty" may show.
        if ((teamHome != null) && (teamAway != null)) {
            // Check whether the text "Empty" exists - if so it must be hidden
            if (this.tv_empty != null) {
                // findViewById returns null when the inflated layout has no view with that id.
                // This is why some views are checked for null and others are used directly.
                this.tv_empty.setVisibility(View.GONE);
            }

            // Display the views
            this.iv_team1.setVisibility(View.VISIBLE);
            this.iv_team2.setVisibility(View.VISIBLE);
            this.tv_team1.setVisibility(View.VISIBLE);
            this.tv_team2.setVisibility(View.VISIBLE);
            this.tv_separator.setVisibility(View.VISIBLE);
            this.tv_strich.setVisibility(View.VISIBLE);
            if (this.tv_lastFiveMatches != null) {
                this.tv_lastFiveMatches.setVisibility(View.VISIBLE);
            }
            this.tv_directCompare.setVisibility(View.VISIBLE);
            this.ll_lastFiveMatches.setVisibility(View.VISIBLE);
            this.tl_lastFiveMatchesAway.setVisibility(View.VISIBLE);
            this.tl_lastFiveMatchesHome.setVisibility(View.VISIBLE);
            this.fl_directCompare.setVisibility(View.VISIBLE);
            this.ll_directCompare.setVisibility(View.VISIBLE);
            this.tl_directCompare.setVisibility(View.VISIBLE);
            this.tv_tipsOtherUsers.setVisibility(View.VISIBLE);
            this.tv_tipsOtherUsersHome.setVisibility(View.VISIBLE);
            this.tv_tipsOtherUsersAway.setVisibility(View.VISIBLE);
            this.tv_tipsOtherUsersDraw.setVisibility(View.VISIBLE);

            // Fill the views with their content
            this.iv_team1.setImageResource(this.parent
                    .getImageResourceIdFromString(teamHome.id));
            // The team id is also set as the drawable level. It only changes the picture for
            // drawables that react to levels, such as a level list.
            this.iv_team1.setImageLevel(teamHome.id);
            this.iv_team2.setImageResource(this.parent
                    .getImageResourceIdFromString(teamAway.id));
            this.iv_team2.setImageLevel(teamAway.id);
            this.tv_team1.setText(teamHome.name);
            this.tv_team2.setText(teamAway.name);

            // The two table fills read the database synchronously on the UI thread. Only the tips
            // of other users are fetched in the background.
            this.fillLastFiveMatches();
            this.fillDirectCompare();
            this.fillTipsOtherUsers(matchId);
        } else {
            // The text "Empty" should be displayed instead of the
            // selected match
            if (this.tv_empty != null) {
                this.tv_empty.setVisibility(View.VISIBLE);
            }
            if (this.tv_lastFiveMatchesHome != null) {
                this.tv_lastFiveMatchesHome.setVisibility(View.GONE);
            }
            if (this.tv_lastFiveMatchesAway != null) {
                this.tv_lastFiveMatchesAway.setVisibility(View.GONE);
            }
            this.iv_team1.setVisibility(View.GONE);
            this.iv_team2.setVisibility(View.GONE);
            this.tv_team1.setVisibility(View.GONE);
            this.tv_team2.setVisibility(View.GONE);
            this.tv_separator.setVisibility(View.GONE);
            this.tv_strich.setVisibility(View.GONE);
            if (this.tv_lastFiveMatches != null) {
                this.tv_lastFiveMatches.setVisibility(View.GONE);
            }
            this.tv_directCompare.setVisibility(View.GONE);
            this.ll_lastFiveMatches.setVisibility(View.GONE);
            this.tl_lastFiveMatchesAway.setVisibility(View.GONE);
            this.tl_lastFiveMatchesHome.setVisibility(View.GONE);
            this.fl_directCompare.setVisibility(View.GONE);
            this.ll_directCompare.setVisibility(View.GONE);
            this.tl_directCompare.setVisibility(View.GONE);
            this.tv_tipsOtherUsers.setVisibility(View.GONE);
            this.tv_tipsOtherUsersHome.setVisibility(View.GONE);
            this.tv_tipsOtherUsersAway.setVisibility(View.GONE);
            this.tv_tipsOtherUsersDraw.setVisibility(View.GONE);
            // The web view is only hidden here. In the other branch it becomes visible in
            // onPostExecute, once the chart URL is loaded.
            this.wv_tipsOtherUsers.setVisibility(View.GONE);
        }

    }

    /**
     * Standard method to fill the tips of the other users
     * into the designated text views and the web view. The method
     * starts a background task to perform the request on the 
     * web server.
     */
    private void fillTipsOtherUsers(int matchId) {
        // A new task is created on every refresh because an AsyncTask instance can be executed
        // only once. The field keeps only the latest task, which is the one onPause cancels.
        this.getTipsOtherUsersTask = new GetTipsOtherUsersTask();
        this.getTipsOtherUsersTask.execute(matchId);
    }

    /**
     * Standard method to fill the direct compare table layout
     * with the data (Content and design). All matches between the
     * home team and the away team are added to this layout with alternating
     * background colors (white and grey). Note: The data are fetched from the
     * database.
     */
    @SuppressWarnings("deprecation")
    private void fillDirectCompare() {
        // The head-to-head query is restricted to the current league. The win and draw counts
        // below are queried without a league.
        ArrayList<Match> directCompare = this.parent.getDatabaseManager()
                .getDirectCompareTeams(this.teamHome, this.teamAway,
                        this.parent.getPreferenceManager()
                                .getCurrentLeague(this.getActivity()));

        // If an empty array list is returned it means that no matches
        // could be found...
        if ((directCompare == null) || (directCompare.size() == 0)) {
            // An empty result shows one white "no data" line and hides the summary text. Null and
            // an empty list are handled the same way.
            TextView noData = new TextView(this.parent);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            noData.setLayoutParams(lp);
            noData.setText(this.getString(R.string.no_data));
            noData.setTextColor(Color.WHITE);
            // distinguishes between tablets and smart phones
            if (this.parent.isTablet() && !this.parent.isKindle()) {
                // Non-Kindle tablets get 14sp, all other devices 12sp. The same rule is used in
                // every text size choice in this class.
                noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            this.tl_directCompare.addView(noData);

            // Furthermore the direct compare text view which contains the
            // stats of the direct compare matches is hidden
            this.tv_directCompareOverall.setVisibility(View.GONE);
        }
        // Else add the matches to the table layout
        else {
            for (int i = 0; i < directCompare.size(); i++) {
                // Alternate white and light grey row backgrounds
                if (i % 2 == 0) {
                    // Even indexes are white and odd ones light grey, so the first row is always
                    // white. The direct compare rows ignore the isHomeTeam flag.
                    this.addMatchRow(directCompare.get(i), true, true,
                            Color.WHITE);
                }
                else {
                    this.addMatchRow(directCompare.get(i), true, true,
                            Color.LTGRAY);
                }
            }

            // Get the stats for the direct compare
            int victoriesTeamHome = this.parent
                    .getDatabaseManager()
                    .getTeamVictoriesVersusAnotherTeam(this.teamHome,
                            this.teamAway);
            int victoriesTeamAway = this.parent
                    .getDatabaseManager()
                    .getTeamVictoriesVersusAnotherTeam(this.teamAway,
                            this.teamHome);
            int draws = this.parent.getDatabaseManager()
                    .getTeamDrawVersusAnotherTeam(this.teamHome, this.teamAway);

            // The total comes from the three stat queries, not from the number of rows above. For
            // example, 3 home wins, 2 away wins and 1 draw give 6.
            int sum = victoriesTeamHome + victoriesTeamAway + draws;

            // Set up the direct compare text by placing the stats into
            // its placeholders
            String text = this.getString(R.string.direct_compare_text);
            // replaceAll reads the placeholder as a regular expression and the value as a
            // replacement string, so a '$' or '\' in a team name is treated as a group reference.
            text = text.replaceAll("%MATCHES%", String.valueOf(sum));
            text = text.replaceAll("%TEAM1%", this.teamHome.name);
            text = text.replaceAll("%TEAM2%", this.teamAway.name);
            text = text.replaceAll("%VICTORY1%",
                    String.valueOf(victoriesTeamHome));
            text = text.replaceAll("%VICTORY2%",
                    String.valueOf(victoriesTeamAway));
            text = text.replaceAll("%DRAW%", String.valueOf(draws));

            // distinguishes between tablets and smart phones
            if (this.parent.isTablet() && !this.parent.isKindle()) {
                this.tv_directCompareOverall.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                this.tv_directCompareOverall.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP, 12);
            }
            // The resource text is parsed as HTML, so markup in it is rendered and not shown
            // literally.
            this.tv_directCompareOverall.setText(Html.fromHtml(text));
            this.tv_directCompareOverall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Standard method to fill the last five matches table layouts
     * with the data (Content and design). All the last five matches
     * for the home team and the away team are retrieved from the
     * database and added to the table layouts with a grey white
     * alternation.
     */
    private void fillLastFiveMatches() {
        // The heading text views are optional and exist only in some layouts. The two tables are
        // filled either way.
        ArrayList<Match> lastFiveMatchesHome = this.parent
                .getDatabaseManager().getLastFiveMatches(this.teamHome);
        ArrayList<Match> lastFiveMatchesAway = this.parent
                .getDatabaseManager().getLastFiveMatches(this.teamAway);

        if (this.tv_lastFiveMatchesHome != null) {
            this.tv_lastFiveMatchesHome.setVisibility(View.VISIBLE);
            this.tv_lastFiveMatchesHome.setText(this
                    .getString(R.string.last_five_matches_smartphone)
                    + " ("
                    + this.teamHome.name
                    + "): ");
        }

        // Add the home team last five matches
        if ((lastFiveMatchesHome != null) && (lastFiveMatchesHome.size() > 0)) {
            // Same white and grey alternation as in the direct compare. isDirectCompare is false
            // and isHomeTeam true, so the rows go to the home table.
            for (int i = 0; i < lastFiveMatchesHome.size(); i++) {
                if (i % 2 == 0) {
                    this.addMatchRow(lastFiveMatchesHome.get(i), false, true,
                            Color.WHITE);
                } else {
                    this.addMatchRow(lastFiveMatchesHome.get(i), false, true,
                            Color.LTGRAY);
                }
            }
        }
        // If an empty array list is returned it means that no matches
        // could be found...
        else {
            TextView noData = new TextView(this.parent);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            noData.setLayoutParams(lp);
            noData.setText(this.getString(R.string.no_data));
            noData.setTextColor(Color.WHITE);
            // distinguishes between tablets and smart phones
            if (this.parent.isTablet() && !this.parent.isKindle()) {
                noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            this.tl_lastFiveMatchesHome.addView(noData);
        }

        if (this.tv_lastFiveMatchesAway != null) {
            this.tv_lastFiveMatchesAway.setVisibility(View.VISIBLE);
            this.tv_lastFiveMatchesAway.setText(this.getString(R.string.last_five_matches_smartphone)
                    + " ("
                    + this.teamAway.name
                    + "): ");
        }

        // Add the away team last five matches
        if ((lastFiveMatchesAway != null) && (lastFiveMatchesAway.size() > 0)) {
            for (int i = 0; i < lastFiveMatchesAway.size(); i++) {
                if (i % 2 == 0) {
                    this.addMatchRow(lastFiveMatchesAway.get(i), false, false,
                            Color.WHITE);
                } else {
                    this.addMatchRow(lastFiveMatchesAway.get(i), false, false,
                            Color.LTGRAY);
                }
            }
        }
        // If an empty array list is returned it means that no matches
        // could be found...
        else {
            TextView noData = new TextView(this.parent);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            noData.setLayoutParams(lp);
            noData.setText(this.getString(R.string.no_data));
            noData.setTextColor(Color.WHITE);
            // distinguishes between tablets and smart phones
            if (this.parent.isTablet() && !this.parent.isKindle()) {
                noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            this.tl_lastFiveMatchesAway.addView(noData);
        }
    }

    /**
     * Standard method to add a match row to a given table layout.
     * A match row contains the two teams, their goals and the name
     * of the teams. The match row has the following structure:
     * 
     * <Layout (Vertical), IMAGE Home Team> 
     * <Layout (Horizontal), GOALS Home Team : GOALS Away Team>
     * <Layout (Vertical), IMAGE Away Team>
     * 
     * @param match: The match which should be added to the table row
     * @param isDirectCompare: Tells the method whether the match should be
     *          added to the table row "Direct Compare" or to one of the table
     *          rows "Last five matches <Team Name>"
     * @param isHomeTeam: Tells the method whether the match should be added to
     *          the table row "Last five matches <Home Team> or to the table row
     *          "Last five matches <Away Team>"
     * @param backgroundColor: Tells the method the background to set for the
     *          match row
     */
    private void addMatchRow(Match match, boolean isDirectCompare,
            boolean isHomeTeam, int backgroundColor) {
        // Builds one row: home team (40%), score (20%) and away team (40%). The parts are sized by
        // weight, with a width of 0.
        TableRow rowMatch = new TableRow(this.parent.getApplicationContext());
        TableLayout.LayoutParams lpRowMatch = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        rowMatch.setLayoutParams(lpRowMatch);
        rowMatch.setBackgroundColor(backgroundColor);

        // Build linear layout 1: Home team of the match
        LinearLayout llTeam1 = new LinearLayout(
                this.parent.getApplicationContext());
        llTeam1.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 0.4 lets the row split its width by weights alone. The weights
        // 0.4 + 0.2 + 0.4 add up to 1.
        TableRow.LayoutParams lpLlTeam1 = new TableRow.LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        // The 5 here and the right margin of the away block are raw pixels, not dp.
        lpLlTeam1.setMargins(5, 0, 0, 0);
        lpLlTeam1.gravity = Gravity.CENTER_VERTICAL;
        lpLlTeam1.weight = 0.4f;
        llTeam1.setLayoutParams(lpLlTeam1);

        // Add the image view and the text view
        llTeam1.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ivTeam1 = new ImageView(this.parent.getApplicationContext());
        TableRow.LayoutParams lpIvTeam1 = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIvTeam1.gravity = Gravity.CENTER_HORIZONTAL;
        ivTeam1.setLayoutParams(lpIvTeam1);
        ivTeam1.setImageResource(this.parent
                .getImageResourceIdFromString(match.home));
        ivTeam1.setImageLevel(match.home);

        TextView tvTeam1 = new TextView(this.parent.getApplicationContext());
        TableRow.LayoutParams lpTvTeam1 = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvTeam1.gravity = Gravity.CENTER_HORIZONTAL;
        tvTeam1.setLayoutParams(lpTvTeam1);
        // distinguishes between tablets and smart phones
        if (this.parent.isTablet() && !this.parent.isKindle()) {
            tvTeam1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            tvTeam1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        tvTeam1.setTextColor(Color.BLACK);
        tvTeam1.setGravity(Gravity.CENTER_HORIZONTAL);
        // The displayed name comes from a database lookup by id, not from the teamHome or teamAway
        // fields. This is because a last-five match may involve any opponent.
        tvTeam1.setText(this.parent.getDatabaseManager().getTeamNameById(
                match.home));

        llTeam1.addView(ivTeam1);
        llTeam1.addView(tvTeam1);

        // Build the layout, which will display the goals of the game
        LinearLayout llContainer = new LinearLayout(
                this.parent.getApplicationContext());
        llContainer.setOrientation(LinearLayout.HORIZONTAL);
        TableRow.LayoutParams lpLlContainer = new TableRow.LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        lpLlContainer.gravity = Gravity.CENTER;
        lpLlContainer.weight = 0.2f;
        llContainer.setLayoutParams(lpLlContainer);
        llContainer.setGravity(Gravity.CENTER);

        // Display the goals of the home team
        TextView tvGoalsTeam1 = new TextView(
                this.parent.getApplicationContext());
        TableRow.LayoutParams lpTvGoalsTeam1 = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvGoalsTeam1.gravity = Gravity.CENTER_VERTICAL;
        tvGoalsTeam1.setGravity(Gravity.CENTER_VERTICAL);
        tvGoalsTeam1.setLayoutParams(lpTvGoalsTeam1);
        tvGoalsTeam1.setTextColor(Color.BLACK);
        // A goal count of -1 is shown as the strich string instead of a number. The away goals use
        // the same rule.
        if (match.goalsHome != -1) {
            tvGoalsTeam1.setText(String.valueOf(match.goalsHome));
        } else {
            tvGoalsTeam1.setText(this.getString(R.string.strich));
        }

        // Display the strich ":"
        TextView tvStrich = new TextView(this.parent.getApplicationContext());
        TableRow.LayoutParams lpTvStrich = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvStrich.gravity = Gravity.CENTER_VERTICAL;
        tvStrich.setLayoutParams(lpTvStrich);
        // distinguishes between tablets and smart phones
        if (this.parent.isTablet() && !this.parent.isKindle()) {
            tvStrich.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            tvStrich.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        tvStrich.setGravity(Gravity.CENTER_VERTICAL);
        tvStrich.setTextColor(Color.BLACK);
        tvStrich.setText(" : ");

        // Display the goals of the away team
        TextView tvGoalsTeam2 = new TextView(
                this.parent.getApplicationContext());
        TableRow.LayoutParams lpTvGoalsTeam2 = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvGoalsTeam2.gravity = Gravity.CENTER_VERTICAL;
        tvGoalsTeam2.setGravity(Gravity.CENTER_VERTICAL);
        tvGoalsTeam2.setLayoutParams(lpTvGoalsTeam2);
        tvGoalsTeam2.setTextColor(Color.BLACK);
        if (match.goalsAway != -1) {
            tvGoalsTeam2.setText(String.valueOf(match.goalsAway));
        } else {
            tvGoalsTeam2.setText(this.getString(R.string.strich));
        }

        // Build the linear layout 2: Away team of the match
        LinearLayout llTeam2 = new LinearLayout(
                this.parent.getApplicationContext());
        llTeam2.setOrientation(LinearLayout.VERTICAL);
        TableRow.LayoutParams lpLlTeam2 = new TableRow.LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        lpLlTeam2.setMargins(0, 0, 5, 0);
        lpLlTeam2.gravity = Gravity.CENTER_VERTICAL;
        lpLlTeam2.weight = 0.4f;
        llTeam2.setLayoutParams(lpLlTeam2);

        // Add the image view and the text view
        llTeam2.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ivTeam2 = new ImageView(this.parent.getApplicationContext());
        TableRow.LayoutParams lpIvTeam2 = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIvTeam2.gravity = Gravity.CENTER_HORIZONTAL;
        ivTeam2.setLayoutParams(lpIvTeam2);
        ivTeam2.setImageResource(this.parent
                .getImageResourceIdFromString(match.away));
        ivTeam2.setImageLevel(match.away);

        TextView tvTeam2 = new TextView(this.parent.getApplicationContext());
        TableRow.LayoutParams lpTvTeam2 = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTvTeam2.gravity = Gravity.CENTER_HORIZONTAL;
        tvTeam2.setLayoutParams(lpTvTeam2);
        // distinguishes between tablets and smart phones
        if (this.parent.isTablet() && !this.parent.isKindle()) {
            tvTeam2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            tvTeam2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        tvTeam2.setTextColor(Color.BLACK);
        tvTeam2.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTeam2.setText(this.parent.getDatabaseManager().getTeamNameById(
                match.away));

        llTeam2.addView(ivTeam2);
        llTeam2.addView(tvTeam2);

        llContainer.addView(tvGoalsTeam1);
        llContainer.addView(tvStrich);
        llContainer.addView(tvGoalsTeam2);

        rowMatch.addView(llTeam1);
        rowMatch.addView(llContainer);
        rowMatch.addView(llTeam2);

        // isDirectCompare takes precedence. isHomeTeam only chooses between the two last-five
        // tables.
        if (!isDirectCompare) {
            if (isHomeTeam) {
                this.tl_lastFiveMatchesHome.addView(rowMatch);
            } else {
                this.tl_lastFiveMatchesAway.addView(rowMatch);
            }
        } else {
            this.tl_directCompare.addView(rowMatch);
        }
    }
    
    /**
     * This task contacts the web server to retrieve the statistics about the
     * tips of the other users. The statistics are drawn in a chart.
     */
    private class GetTipsOtherUsersTask extends
            AsyncTask<Integer, Void, Void> {
        /**
         * The counts start at 0 in every task. If the request fails, they stay 0 and onPostExecute
         * still shows them.
         */
        int tipsTeamHome = 0;
        int tipsTeamAway = 0;
        int tipsDraw = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("TipAndWin", "GetTipsOtherUsersTask entered...");
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // The parameter names and the values sent are what the MATCH_DETAILS request
                // receives. The league comes from the current preference, not from the match.
                int matchId = params[0];

                // Collect the data which should be send to the web service
                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("alias", parent
                        .getDatabaseManager().getAlias()));
                data.add(new BasicNameValuePair("liga_id", String
                        .valueOf(parent.getPreferenceManager()
                                .getCurrentLeague(parent))));
                data.add(new BasicNameValuePair("spiel_id",
                        String.valueOf(matchId)));
                data.add(new BasicNameValuePair("key", parent
                        .getDatabaseManager().getKey()));

                // Send the request to the server
                JSONArray serverResponse = parent.getServerManager().request(
                        parent,
                        ServerManager.SERVER_COMMAND.MATCH_DETAILS, data);

                // A null response is turned into an exception so that it takes the same logging
                // path as the other errors.
                if (serverResponse == null) {
                    throw new Exception(
                            getString(R.string.error_contacting_server));
                }

                // Only the first object of the array is read. An empty array makes getJSONObject
                // throw, and the catch below handles it.
                int success = serverResponse.getJSONObject(0).getInt("success");
                String errorMsg = serverResponse.getJSONObject(0).getString(
                        "error_msg");

                // With success 0, the error message is mapped to a string resource. The exception
                // is only logged, so the user never sees these texts.
                if (success == 0) {
                    if (errorMsg
                            .equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED
                                    .toString())) {
                        throw new Exception(
                                getString(R.string.error_authentication));
                    } else if (errorMsg
                            .equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR
                                    .toString())) {
                        throw new Exception(
                                getString(R.string.error_select_server));
                    } else {
                        throw new Exception(getString(R.string.general_error));
                    }
                }

                // These are read only after success was not 0. An earlier exception leaves all
                // three counts at 0.
                this.tipsTeamHome = serverResponse.getJSONObject(0).getInt(
                        "count_team1");
                this.tipsTeamAway = serverResponse.getJSONObject(0).getInt(
                        "count_team2");
                this.tipsDraw = serverResponse.getJSONObject(0).getInt(
                        "count_draw");

            } catch (Exception e) {
                // Every error ends up here, including JSON and network failures. The task then
                // finishes normally and the chart is still drawn.
                Log.d("TipAndWin", "Error in GetTipsOtherUsersTask: " + e.getMessage());
            }

            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {
            // This runs on the UI thread, so the view fields can be set here. It is skipped when
            // onPause cancelled the task.
            super.onPostExecute(result);

            // Set the chart type and the background
            String chartType = "cht=p3";
            String background = "&chf=bg,s,FF000000";

            // Set the colors: ff1313 (home), 41ccff (guest), eade26 (draw)
            String colorTeamHome = "ff1313";
            String colorTeamAway = "41ccff";
            String colorDraw = "eade26";

            // Show the tip counts in the colors of the chart
            tv_tipsOtherUsersHome.setText(teamHome.name + ": " + tipsTeamHome);
            // The argb values match the hex chart colors: ff1313 is 255, 19, 19; 41ccff is 65,
            // 204, 255; eade26 is 234, 222, 38.
            tv_tipsOtherUsersHome.setTextColor(Color.argb(255, 255, 19, 19));
            tv_tipsOtherUsersHome.setVisibility(View.VISIBLE);
            tv_tipsOtherUsersAway.setText(teamAway.name + ": " + tipsTeamAway);
            tv_tipsOtherUsersAway.setTextColor(Color.argb(255, 65, 204, 255));
            tv_tipsOtherUsersAway.setVisibility(View.VISIBLE);
            tv_tipsOtherUsersDraw.setText(getString(R.string.draw) + ": " + tipsDraw);
            tv_tipsOtherUsersDraw.setTextColor(Color.argb(255, 234, 222, 38));
            tv_tipsOtherUsersDraw.setVisibility(View.VISIBLE);

            // Without any tips, show equal parts instead of an empty chart
            if ((tipsTeamHome == 0) && (tipsTeamAway == 0) && (tipsDraw == 0)) {
                // This only changes the chart data. The text views above already show the real
                // zero counts.
                tipsTeamHome = 1;
                tipsTeamAway = 1;
                tipsDraw = 1;
            }

            int width;

            // Consider the display density
            float scale = getResources().getDisplayMetrics().density;
            // The width is converted from pixels to dp and reduced by 20. For example, 1600 px at
            // density 2 gives 800 - 20 = 780.
            width = (int) ((getView().getWidth() / scale) - 20);

            // The image size is limited to 300000 pixels
            while ((width*width) > 300000) {
                // Steps of 10 until width² is at most 300000. From 780 this stops at 540 (291600),
                // since 550² = 302500 is still too large.
                width -= 10;
            }

            // Load the chart into the web view
            wv_tipsOtherUsers.loadUrl("http://chart.apis.google.com/chart?"
                    + chartType + background + "&chs=" + width + "x" + width
                    + "&chd=t:" + tipsTeamHome + "," + tipsTeamAway + ","
                    + tipsDraw + "&chco=" + colorTeamHome + "," + colorTeamAway
                    + "," + colorDraw);
            // Made visible only after loading starts. In the "Empty" state refreshView hides it
            // again.
            wv_tipsOtherUsers.setBackgroundColor(Color.TRANSPARENT);
            wv_tipsOtherUsers.setVisibility(View.VISIBLE);

            // Use software rendering for the web view
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // setLayerType exists only from API 11 (Honeycomb) on. The version check keeps
                // older devices from calling it, and the NewApi lint warning is suppressed for
                // this reason.
                wv_tipsOtherUsers.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }
}
