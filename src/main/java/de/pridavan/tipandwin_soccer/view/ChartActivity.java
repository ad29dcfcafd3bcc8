/*
 * Hosts one of two chart fragments, chosen by a boolean intent extra: points progression or points
 * per matchday. The chosen fragment is placed in fl_fragment under its TAG on every resume, and a
 * league change looks it up by that tag to refresh it.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.util.Globals;

public class ChartActivity extends MultipanelActivity {

	public static final String EXTRA_IS_POINTS_PROGRESS = "is_points_progress";

	private boolean isPointsProgress = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Globals.logTag, "onCreate() ChartActivity entered...");

		// Herausfinden, ob es sich um ein Smartphone oder Tablet handelt
		LinearLayout ll_fragments = (LinearLayout) findViewById(R.id.ll_fragments);
		// Tablet layouts contain ll_fragments, so its presence decides tablet mode.
		setIsTablet(ll_fragments != null);

		tv_header = (TextView) findViewById(R.id.tv_header);
		iv_selectedLeague = (ImageView) findViewById(R.id.iv_selected_league);

		// Extras des Intents verarbeiten
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// getBoolean yields false when the extra is missing, so the per-matchday chart is the
			// default.
			isPointsProgress = extras.getBoolean(EXTRA_IS_POINTS_PROGRESS);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		/* CHECKEN, WELCHES FRAGMENT GERADE GEÖFFNET WERDEN MUSS
		 * UND DORTHIN WECHSELN */
		if (isPointsProgress) {
			PointsProgressionFragment pointsProgressFragment = new PointsProgressionFragment();
			// replace swaps out whatever fragment sits in fl_fragment, so each resume installs a
			// fresh instance instead of stacking another on top.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment, pointsProgressFragment, PointsProgressionFragment.TAG);
			ft.commit();
		} else {
			PointsPerMatchdayFragment pointsPerMatchdayFragment = new PointsPerMatchdayFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment, pointsPerMatchdayFragment, PointsPerMatchdayFragment.TAG);
			ft.commit();
		}
	}

	// Methode wird aufgerufen, wenn die Liga umgestellt wird
	@Override
	public void onLeagueChanged(int newLeague) {
		// newLeague is not passed on; the shown fragment reloads itself through refreshView, and
		// the progression fragment is checked first if both tags were found.
		FragmentManager fragmentManager = getSupportFragmentManager();
		PointsProgressionFragment pointsProgressionFragment = (PointsProgressionFragment) fragmentManager.findFragmentByTag(PointsProgressionFragment.TAG);
		PointsPerMatchdayFragment pointsPerMatchdayFragment = (PointsPerMatchdayFragment) fragmentManager.findFragmentByTag(PointsPerMatchdayFragment.TAG);

		if (pointsProgressionFragment != null) {
			pointsProgressionFragment.refreshView();
		} else if (pointsPerMatchdayFragment != null) {
			pointsPerMatchdayFragment.refreshView();
		}
	}

}
