package de.pridavan.tipandwin_soccer.view;

import android.support.v4.app.Fragment;

public class NewsListFragment extends Fragment
{
	public static final String TAG = NewsListFragment.class.getSimpleName();

	public void refreshView()
	{
	}

	public void recycle()
	{
	}
}
