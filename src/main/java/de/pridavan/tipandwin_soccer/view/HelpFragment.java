/*
 * Shows a bundled HTML help page in a WebView. The page is loaded on every resume and chosen by
 * the default locale's display language: German, or otherwise English.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Locale;

public class HelpFragment extends Fragment{
	public static final String TAG = HelpFragment.class.getSimpleName();

	private MultipanelActivity parent = null;
	private WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() HelpFragment entered...");

		// inflate the layout for this fragment
		View v = inflater.inflate(R.layout.help_fragment, container, false);

		//set view objects
		this.webView = (WebView)v.findViewById(R.id.wv_help);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.parent = (MultipanelActivity)getActivity();

		this.parent.setTitle(this.getString(R.string.help_title));

		// load right content in web view depending on set locale
		loadContent();
	}

	private void loadContent()
	{
		// The display language is lowercased before the comparison. A German locale named in
		// German gives "deutsch" and named in English gives "german"; any other value gets the
		// English page.
		String language = Locale.getDefault().getDisplayLanguage().toLowerCase();

		if(language.equals("deutsch") || language.equals("german"))
		{
			this.webView.loadUrl("file:///android_asset/help_deutsch.html");
		}
		else
		{
			this.webView.loadUrl("file:///android_asset/help_englisch.html");
		}
	}
}
