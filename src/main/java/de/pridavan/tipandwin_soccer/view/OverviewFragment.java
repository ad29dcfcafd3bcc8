package de.pridavan.tipandwin_soccer.view;

import android.support.v4.app.Fragment;

public class OverviewFragment extends Fragment
{
	public static final String TAG = OverviewFragment.class.getSimpleName();

	public void refreshView()
	{
	}

	public void recycle()
	{
	}
}
