package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pridavan.tipandwin_soccer.view.custom_views.LineChartView;

/**
 * Shows the player's points summed up over the finished matchdays of the current league as a line.
 */
public class PointsProgressionFragment extends Fragment {

	/** Static TAG for reference */
	public static final String TAG = PointsProgressionFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private LineChartView lcv_chart = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() PointsProgressionFragment entered...");
		View v = inflater.inflate(R.layout.points_chart_fragment, container, false);

		// Get view-references
		lcv_chart = (LineChartView) v.findViewById(R.id.lcv_chart);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get parent
		parent = (MultipanelActivity) getActivity();

		refreshView();
	}

	/**
	 * Computes the points per finished matchday from the database and redraws the chart. Called on
	 * a league change.
	 */
	public void refreshView() {
		lcv_chart.setPoints(MyStatisticsFragment.getPointsPerMatchday(parent));
		lcv_chart.invalidate();
	}
}
