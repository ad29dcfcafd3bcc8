package de.pridavan.tipandwin_soccer.view;

import android.support.v4.app.Fragment;

public class PointsPerMatchdayFragment extends Fragment
{
	public static final String TAG = PointsPerMatchdayFragment.class.getSimpleName();

	public void refreshView()
	{
	}

	public void recycle()
	{
	}
}
