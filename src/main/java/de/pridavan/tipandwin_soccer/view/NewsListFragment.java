package de.pridavan.tipandwin_soccer.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pridavan.tipandwin_soccer.adapter.NewsAdapter;
import de.pridavan.tipandwin_soccer.model.News;
import de.pridavan.tipandwin_soccer.util.XmlParser;

import java.util.ArrayList;

/**
 * Lists the news of the feed. The feed is downloaded once, when the fragment is first resumed.
 */
public class NewsListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/** Static TAG for reference */
	public static final String TAG = NewsListFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private ListView lv_news = null;
	private NewsAdapter adapter = null;
	private ArrayList<News> news = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() NewsListFragment entered...");
		View v = inflater.inflate(R.layout.news_list_fragment, container, false);

		// Get view-references
		lv_news = (ListView) v.findViewById(R.id.lv_news);
		lv_news.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Get MultipanelActivity
		parent = (MultipanelActivity) getActivity();

		// Set title
		parent.setTitle(getString(R.string.news));
		parent.hideSelectedLeagueIcon();

		// Get the news from the web, if not done yet
		if (news == null) {
			new DownloadNewsTask().execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Open news-details
		((NewsActivity) parent).showNewsDetailFragment(adapter.getItem(position));
	}

	/**
	 * Recycles the images of the list
	 */
	public void recycle() {
		if (adapter != null) {
			adapter.recycle();
		}
	}

	/**
	 * Downloads the news-feed and shows it in the list.
	 */
	private class DownloadNewsTask extends AsyncTask<Void, Void, Void> {

		private boolean success = true;
		private ArrayList<News> result = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "DownloadNewsTask entered...");

			// Show nice dialog
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.loading_data));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The list shows small images only
				result = XmlParser.getNewsForLeague(false);
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadNewsTask: " + e.getMessage());
				success = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			parent.dismissProgressDialog();

			if (!success) {
				parent.showToast(getString(R.string.general_error));
			} else {
				// Fill the list
				news = result;
				adapter = new NewsAdapter(parent, R.layout.row_news, news);
				lv_news.setAdapter(adapter);
			}
		}
	}
}
