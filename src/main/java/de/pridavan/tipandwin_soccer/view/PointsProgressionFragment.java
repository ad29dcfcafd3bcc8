package de.pridavan.tipandwin_soccer.view;

import android.support.v4.app.Fragment;

public class PointsProgressionFragment extends Fragment
{
	public static final String TAG = PointsProgressionFragment.class.getSimpleName();

	public void refreshView()
	{
	}

	public void recycle()
	{
	}
}
