package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.News;

public class NewsActivity extends MultipanelActivity {

	/** Contains the news-link (optional) */
	public static final String EXTRA_LINK = "link";
	/** Contains the news-imageUrl (optional) */
	public static final String EXTRA_IMAGE_URL = "image_url";
	/** Contains the news-headline (optional) */
	public static final String EXTRA_HEADLINE = "headline";
	/** Contains the news-text (optional) */
	public static final String EXTRA_TEXT = "text";

	/**
	 * Creates an instance of {@link NewsActivity}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TipAndWin", "onCreate() NewsActivity entered...");

		// Determine if the app is running on a tablet
		setIsTablet((LinearLayout) findViewById(R.id.ll_fragments) != null);

		// Get view-references
		tv_header = (TextView) findViewById(R.id.tv_header);
		iv_selectedLeague = (ImageView) findViewById(R.id.iv_selected_league);

		// Add fragments dynamically
		if (isTablet()) {
			// ListView on the left
			Fragment newsListFragment = new NewsListFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment1, newsListFragment, NewsListFragment.TAG);
			ft.commit();

			// NewsDetails on the right
			Fragment newsDetailFragment = new NewsDetailFragment();
			ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment2, newsDetailFragment, NewsDetailFragment.TAG);
			ft.commit();
		} else if (savedInstanceState == null) {
			// ListView only (a recreated activity gets its list or its open detail back from the fragment manager)
			Fragment newsListFragment = new NewsListFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment, newsListFragment, NewsListFragment.TAG);
			ft.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycle the images on the newsListFragment
		NewsListFragment newsListFragment = (NewsListFragment) getSupportFragmentManager().findFragmentByTag(
				NewsListFragment.TAG);
		if (newsListFragment != null) {
			newsListFragment.recycle();
		}
	}

	/**
	 * Callback if a league has been changed.
	 */
	@Override
	public void onLeagueChanged(int leagueID) {
		// Intentionally left blank
	}

	/**
	 * Displays the news-detail
	 * 
	 * @param news News to display
	 */
	public void showNewsDetailFragment(News news) {
		if (!isTablet()) {
			// Pass extras
			Bundle extras = new Bundle();
			extras.putString(NewsActivity.EXTRA_LINK, news.link);
			extras.putString(NewsActivity.EXTRA_IMAGE_URL, news.imageUrl);
			extras.putString(NewsActivity.EXTRA_HEADLINE, news.headline);
			extras.putString(NewsActivity.EXTRA_TEXT, news.text);

			// Add fragment and add to backstack
			Fragment f = new NewsDetailFragment();
			f.setArguments(extras);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fl_fragment, f, NewsDetailFragment.TAG);
			ft.addToBackStack(null);
			ft.commit();
		} else {
			// Refresh the current fragment
			NewsDetailFragment newsDetailFragment = (NewsDetailFragment) getSupportFragmentManager()
					.findFragmentByTag(NewsDetailFragment.TAG);
			if (newsDetailFragment != null) {
				newsDetailFragment.refreshView(news);
			}
		}
	}
}
