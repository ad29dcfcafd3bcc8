/*
 * Shows another player's profile (alias, registration time, favourites, home town and land) and
 * downloads that player's profile image from the server. Profile data comes from the fragment
 * arguments read in onCreateView or from refreshView(Player). Both paths end in
 * fillProfileOtherUserFragment, which fills the fields or, when no alias is set, shows the
 * empty-state text through clearView. parent is assigned only in onResume, and both the fill
 * method and the download task use it, so neither may run before the first onResume. The task
 * decodes the base64 image and keeps the bitmap in a field so that onDestroy can recycle it.
 */
package de.pridavan.tipandwin_soccer.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Player;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class ProfileOtherUserFragment extends Fragment {

	// Identifier of this fragment
	public final static String TAG =
			ProfileOtherUserFragment.class.getSimpleName();

	/**
	 * Null until onResume casts the host activity. A host that is not a MultipanelActivity throws
	 * ClassCastException there.
	 */
	private MultipanelActivity parent = null;

	/**
	 * A null alias means no player is selected. In that case fillProfileOtherUserFragment shows
	 * the empty-state view instead of data.
	 */
	private String aliasOtherUser = null;
	/**
	 * Chooses which empty-state hint clearView shows. It is set only from the "my_statistics"
	 * argument.
	 */
	private boolean isMyStatisticsFragment = false;
	/**
	 * Already a display string. From the arguments it is used as given. From refreshView it is
	 * formatted as dd.MM.yyyy HH:mm.
	 */
	private String registeredSince = null;
	private String favPlayer = null;
	private String favTeam = null;
	private String favNation = null;
	private String homeTown = null;
	private String homeLand = null;

	/**
	 * Bound in onCreateView. fillProfileOtherUserFragment writes to them, so it needs the view to
	 * exist.
	 */
	private EditText et_alias = null;
	private EditText et_registeredSince = null;
	private EditText et_favPlayer = null;
	private EditText et_favTeam = null;
	private EditText et_favNation = null;
	private EditText et_hometown = null;
	private EditText et_homeland = null;
	private ImageView iv_profileImage = null;

	// For memory management -> recycling image
	private Bitmap image = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() ProfileOtherUserFragment entered...");

		View v = inflater.inflate(R.layout.profile_other_user_fragment,
				container, false);
		et_alias = (EditText) v.findViewById(R.id.et_alias);
		et_registeredSince = (EditText) v
				.findViewById(R.id.et_registered_since);
		et_favPlayer = (EditText) v.findViewById(R.id.et_fav_player);
		et_favTeam = (EditText) v.findViewById(R.id.et_fav_team);
		et_favNation = (EditText) v.findViewById(R.id.et_fav_nation);
		et_hometown = (EditText) v.findViewById(R.id.et_hometown);
		et_homeland = (EditText) v.findViewById(R.id.et_homeland);
		iv_profileImage = (ImageView) v.findViewById(R.id.iv_profile_image);

		Bundle extras = getArguments();
		// Each argument is copied only if its key is present, so an absent key leaves the field
		// unchanged. When the view is created again, the keys that are present overwrite values
		// set earlier by refreshView.
		if (extras != null && extras.containsKey("my_statistics"))
			isMyStatisticsFragment = extras.getBoolean("my_statistics");
		if (extras != null && extras.containsKey("alias"))
			aliasOtherUser = extras.getString("alias");
		if (extras != null && extras.containsKey("registriert_seit"))
			registeredSince = extras.getString("registriert_seit");
		if (extras != null && extras.containsKey("lieblings_spieler"))
			favPlayer = extras.getString("lieblings_spieler");
		if (extras != null && extras.containsKey("lieblings_team"))
			favTeam = extras.getString("lieblings_team");
		if (extras != null && extras.containsKey("lieblings_nation"))
			favNation = extras.getString("lieblings_nation");
		if (extras != null && extras.containsKey("stadt"))
			homeTown = extras.getString("stadt");
		if (extras != null && extras.containsKey("land"))
			homeLand = extras.getString("land");

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// parent is assigned here, before fillProfileOtherUserFragment and the download task read
		// it.
		parent = (MultipanelActivity) getActivity();
		parent.setTitle(aliasOtherUser);
		// The task reads aliasOtherUser only when it runs in the background.
		new DownloadProfileImageTask().execute();

		// On phones the league icon is always hidden. On tablets it is hidden only when the host
		// is a GroupsActivity.
		if (!parent.isTablet()) {
			parent.hideSelectedLeagueIcon();
		} else {
			if (parent instanceof GroupsActivity)
				parent.hideSelectedLeagueIcon();
		}

		// Fill profile view
		fillProfileOtherUserFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// image holds the bitmap from the most recent download. It is recycled here and the
		// reference cleared, and System.gc() asks the VM to collect it.
		if (image != null) { // Bitmap available -> memory management
			image.recycle();
			image = null;
			System.gc();
		}
	}

	/**
	 * Hides the content layout and shows the empty text. Both views are null-checked because a
	 * layout may lack them. getView() must be non-null, so call this only while the view exists.
	 * The parameter takes precedence over the field of the same name.
	 */
	public void clearView(boolean isMyStatisticsFragment) {
		// Set content invisible
		RelativeLayout rl_content = (RelativeLayout) getView().findViewById(
				R.id.rl_content);
		if (rl_content != null)
			rl_content.setVisibility(View.GONE);

		// Set empty text view visible
		TextView tv_empty = (TextView) getView().findViewById(R.id.tv_empty);
		if (tv_empty != null) {
			tv_empty.setVisibility(View.VISIBLE);
			if (!isMyStatisticsFragment) {
				tv_empty.setText(R.string.profile_choose_player_to_show_profile);
			} else {
				tv_empty.setText(R.string.profile_go_to_ranklist_and_choose_player_to_show_profile);
			}
		}
	}

	/**
	 * otherPlayer and its registeredSince must be non-null. For example, a registration at 18:30
	 * on 5 March 2014 becomes "05.03.2014 18:30", and the fill method then appends a space and the
	 * oclock string.
	 */
	public void refreshView(Player otherPlayer) {

		DateTimeFormatter formatter = DateTimeFormat
				.forPattern("dd.MM.yyyy HH:mm");

		// Save new selected alias
		aliasOtherUser = otherPlayer.alias;

		// Fill personal data of other player into profile view
		registeredSince = otherPlayer.registeredSince.toString(formatter);
		favPlayer = otherPlayer.favPlayer;
		favTeam = otherPlayer.favTeam;
		favNation = otherPlayer.favNation;
		homeTown = otherPlayer.homeTown;
		homeLand = otherPlayer.homeLand;
		fillProfileOtherUserFragment();

		// The image shown belongs to the previous player
		iv_profileImage.setImageResource(R.drawable.profile_image);
		new DownloadProfileImageTask().execute();
	}

	/**
	 * Writes the stored fields into the view.
	 */
	private void fillProfileOtherUserFragment() {

		if (aliasOtherUser != null) {

			parent.setTitle(aliasOtherUser);
			// Only on tablets is the content shown again and the empty text hidden. This undoes an
			// earlier clearView in the same pane.
			if (parent.isTablet()) {
				// Set empty text view gone
				TextView tv_empty = (TextView) getView().findViewById(
						R.id.tv_empty);
				if (tv_empty != null)
					tv_empty.setVisibility(View.GONE);

				// Set content visible
				RelativeLayout rl_content = (RelativeLayout) getView()
						.findViewById(R.id.rl_content);
				if (rl_content != null)
					rl_content.setVisibility(View.VISIBLE);
			}

			et_alias.setText(aliasOtherUser);
			et_registeredSince.setText(registeredSince + " "
					+ getString(R.string.oclock));
			et_favPlayer.setText(favPlayer);
			et_favTeam.setText(favTeam);
			et_favNation.setText(favNation);
			et_hometown.setText(homeTown);
			et_homeland.setText(homeLand);

		} else {
			// Nothing selected -> clear profile view
			clearView(isMyStatisticsFragment);
		}
	}

	/**
	 * Loads the profile image for the alias held in aliasOtherUser when doInBackground runs.
	 */
	private class DownloadProfileImageTask extends
			AsyncTask<Void, Void, Void> {

		// Store received base64 encoded image
		private String base64Image = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Log.d("TipAndWin", "DownloadProfileImageTask entered...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Include parameters for MySQL
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				// The own alias and key identify the requester, and alias_other selects which
				// profile image is returned.
				data.add(new BasicNameValuePair("alias", parent
						.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("alias_other", aliasOtherUser));
				data.add(new BasicNameValuePair("key", parent
						.getDatabaseManager().getKey()));

				// Request server side part with JSONArray for response
				JSONArray serverResponse = parent.getServerManager().request(
						parent,
						ServerManager.SERVER_COMMAND.DOWNLOAD_PROFILE_IMAGE,
						data);

				// Get response code
				if (serverResponse == null)
					throw new Exception(
							getString(R.string.error_contacting_server));
				else if (serverResponse.getJSONObject(0).getInt("success") == 1) {
					// Get bitmap as base64 encoded string
					base64Image = serverResponse.getJSONObject(0).getString(
							"image");
				}

			} catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadProfileImageTask: "
						+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread. BitmapFactory.decodeByteArray returns null when the bytes are
			// not a decodable image, and that null is then passed to the ImageView.
			if (base64Image != null) {
				// Convert from base64 encoded string to byte array
				byte[] imageAsBytes = Base64.decode(base64Image.getBytes(), Base64.DEFAULT);
				// Convert from byte array to image
				image = BitmapFactory.decodeByteArray(imageAsBytes, 0,
						imageAsBytes.length);
				// Show image
				iv_profileImage.setImageBitmap(image);
			}
		}
	}
}
