package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pridavan.tipandwin_soccer.view.custom_views.BarChartView;

/**
 * Shows the player's points on each finished matchday of the current league as a bar.
 */
public class PointsPerMatchdayFragment extends Fragment {

	/** Static TAG for reference */
	public static final String TAG = PointsPerMatchdayFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private BarChartView bcv_chart = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() PointsPerMatchdayFragment entered...");
		View v = inflater.inflate(R.layout.points_chart_fragment, container, false);

		// Get view-references; the layout shows the line chart, this fragment the bar chart
		v.findViewById(R.id.lcv_chart).setVisibility(View.GONE);
		bcv_chart = (BarChartView) v.findViewById(R.id.bcv_chart);
		bcv_chart.setVisibility(View.VISIBLE);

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
		bcv_chart.setPoints(MyStatisticsFragment.getPointsPerMatchday(parent));
		bcv_chart.invalidate();
	}
}
