/*
 * Shows one news article in a WebView by downloading its page, cutting the article body out of the
 * HTML and wrapping it with the news image, headline and teaser. The news comes either from the
 * arguments read in onCreateView or from the host calling refreshView directly. Each refreshView
 * with a non-null news starts a DownloadArticleStringTask. The task reads the shared news in the
 * background and stores its result in htmlString. On the UI thread it then dismisses the progress
 * dialog and either fills the WebView or shows an error toast. Its UI steps need parent, which
 * onResume assigns.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.News;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class NewsDetailFragment extends Fragment {

	/** Static TAG for reference */
	public static final String TAG = NewsDetailFragment.class.getSimpleName();

	private MultipanelActivity parent = null;

	private WebView wv_content = null;

	private TextView tv_empty = null;

	/**
	 * Written by the background task and read by fillNewsDetailFragment only after a successful
	 * run.
	 */
	private String htmlString = null;

	/**
	 * Shared with the running task, which reads its link, text, headline and imageUrl and rewrites
	 * imageUrl.
	 */
	private News news = null;

	/**
	 * Holds the most recently started task so that onDestroy can cancel it.
	 */
	private DownloadArticleStringTask downloadArticleStringTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() NewsDetailFragment entered...");
		View v = inflater.inflate(R.layout.news_detail_fragment, container, false);

		// Get view-references
		wv_content = (WebView) v.findViewById(R.id.wv_content);
		tv_empty = (TextView) v.findViewById(R.id.tv_empty);

		// Get the news from Bundle
		Bundle extras = getArguments();
		if (extras != null) {
			String link = null;
			String imageUrl = null;
			String headline = null;
			String text = null;

			// A missing key leaves the matching value null; the third News constructor argument is
			// always null here.
			if (extras.containsKey(NewsActivity.EXTRA_LINK)) {
				link = extras.getString(NewsActivity.EXTRA_LINK);
			}
			if (extras.containsKey(NewsActivity.EXTRA_IMAGE_URL)) {
				imageUrl = extras.getString(NewsActivity.EXTRA_IMAGE_URL);
			}
			if (extras.containsKey(NewsActivity.EXTRA_HEADLINE)) {
				headline = extras.getString(NewsActivity.EXTRA_HEADLINE);
			}
			if (extras.containsKey(NewsActivity.EXTRA_TEXT)) {
				text = extras.getString(NewsActivity.EXTRA_TEXT);
			}

			news = new News(headline, text, null, imageUrl, link);
		}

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

		// Refresh view
		refreshView(news);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask does not run onPostExecute, so the detached fragment is not touched
		if (downloadArticleStringTask != null) {
			downloadArticleStringTask.cancel(true);
		}
	}

	/**
	 * Fill the fragment with content
	 * 
	 * @param news Content to display
	 */
	public void refreshView(News news) {
		this.news = news;

		// With null nothing is loaded and the views keep their current state.
		if (news != null) {
			// Get the page from the web
			downloadArticleStringTask = new DownloadArticleStringTask();
			downloadArticleStringTask.execute();
		}
	}

	/**
	 * Opens the htmlString in a webView
	 */
	private void fillNewsDetailFragment() {
		// The base URL lets relative links and images in the page resolve against that site.
		wv_content.loadDataWithBaseURL("http://www.1asport.de", htmlString, "text/html", "utf-8", "");
		wv_content.setVisibility(View.VISIBLE);

		// The null check allows layouts that lack the empty-state text.
		if (tv_empty != null) {
			tv_empty.setVisibility(View.GONE);
		}
	}

	/**
	 * Downloads the html-text of the selected article.
	 *
	 */
	private class DownloadArticleStringTask extends AsyncTask<Void, Void, Void> {

		private boolean success = true;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download starts, so parent must already be set.
			super.onPreExecute();
			Log.d("TipAndWin", "DownloadArticleTask entered...");

			// Show nice dialog
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.loading_data));
		}

		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder htmlText = new StringBuilder();
			Scanner scanner = null;
			try {
				URL url = new URL(news.link);
				URLConnection connection = url.openConnection();

				scanner = new Scanner(connection.getInputStream(), "UTF-8");
				// Reading stops at the first line containing the marker text; that line is kept
				// and everything after it is dropped.
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					// Get rid of the last HTML-lines that are not needed
					if (line.contains("Wir schicken dir gerne die")) {
						htmlText.append(line);
						break;
					}
					htmlText.append(line);
				}
				scanner.close();

				// Get the interesting part of the article
				int indexStart = htmlText.indexOf(news.text + "</p>");
				// A page without the teaser followed by a closing paragraph tag fails the whole
				// task through the catch below.
				if (indexStart == -1) {
					throw new Exception("Teaser not found on the page");
				}
				indexStart += news.text.length() + 7;
				int indexEnd = htmlText.indexOf("</p>", indexStart);
				// The article body runs from just past the teaser paragraph to the next closing
				// paragraph tag; if no such tag follows, substring throws and the task fails as
				// well.
				String articleContent = htmlText.substring(indexStart, indexEnd);

				// Changes the shared news object in place; running it again on the same news
				// changes nothing further, because the replaced part is gone.
				news.imageUrl = news.imageUrl.replace("-kl.jp", "-gr.jp");

				// Calculate image-height dynamically from the view width
				float density = getResources().getDisplayMetrics().density;
				// The height follows the width in density-independent pixels: a 1080-pixel-wide
				// view at density 3 is 360 wide, and 360 divided by 1.87 gives 192 after
				// truncation.
				int imageHeight = (int) ((getView().getWidth() / density) / 1.87f);
				// Construct a new html-text with custom css, header ...
				String newHtmlText = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"http://f1.eu.readspeaker.com/css/adspace-player/rs_adplayer.css\"/></head><body><center><img src=\""
						+ news.imageUrl
						+ "\" width=\"100%\" height=\""
						+ imageHeight
						+ "px\"/></center><h3>"
						+ news.headline + "</h3>" + news.text + "<br/><br/>"
						+ articleContent + "</body></html>";
				// Replace all occurrences of certain unicode-letters by their HTML-equivalent
				newHtmlText = newHtmlText.replaceAll("\u2030", "&auml;");
				// Each listed character becomes an HTML entity; every pattern is a single literal
				// character, so replaceAll acts like a plain replace.
				newHtmlText = newHtmlText.replaceAll("\u02c6", "&ouml;");
				newHtmlText = newHtmlText.replaceAll("\u00b8", "&uuml;");
				newHtmlText = newHtmlText.replaceAll("\u0192", "&Auml;");
				newHtmlText = newHtmlText.replaceAll("\u00f7", "&Ouml;");
				newHtmlText = newHtmlText.replaceAll("\u2039", "&Uuml;");

				// Get rid of last section
				if (newHtmlText.contains("clear-float")) {
					// Drops everything from a fixed distance before the first clear-float marker
					// onward, including the closing body and html tags.
					newHtmlText = newHtmlText.substring(0, newHtmlText.indexOf("clear-float") - 18);
				}

				htmlString = newHtmlText;
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadArticleStringTask: " + e.getMessage());
				// Any exception, from the network or from parsing, only marks the run as failed;
				// the scanner is closed if it was opened.
				success = false;
				if (scanner != null) {
					scanner.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Dismissed for both outcomes before the result is shown.
			parent.dismissProgressDialog();

			if (!success) {
				parent.showToast(getString(R.string.general_error));
			} else {

				// Set the HTML-text to the webView
				fillNewsDetailFragment();
			}
		}
	}
}
