package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.News;
import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.util.XmlParser;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** J30: the news entry lists the feed; tapping an item shows its page with the teaser once and the article. */
	@Test
	public void newsListAndArticle() {
		MainMenuActivity menu = register("newsreader", "geheim123", 0);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.news));
		NewsActivity news = next(menu, NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.lv_news);
		idleUntil(() -> list.getChildCount() > 1);
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("Schalke verpflichtet einen neuen Innenverteidiger", ((TextView) row.findViewById(R.id.tv_headline)).getText().toString());
		String teaser = "Der Revierklub hat sich die Dienste eines erfahrenen Abwehrspielers gesichert.";
		assertEquals(teaser, ((TextView) row.findViewById(R.id.tv_text)).getText().toString());

		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		idle();
		WebView page = (WebView) news.getSupportFragmentManager().findFragmentByTag(NewsDetailFragment.TAG).getView().findViewById(R.id.wv_content);
		idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h3>Schalke verpflichtet einen neuen Innenverteidiger</h3>"));
		assertEquals(html.indexOf(teaser), html.lastIndexOf(teaser));
		assertTrue(html.contains(teaser + "<br/><br/>Der Spieler unterschreibt einen Vertrag bis 2017"));
		assertFalse(html.contains("Wir schicken"));
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	/** XmlParser: an item without an image keeps the previous item's image; large images drop "_sm" once. */
	@Test
	public void feedItemWithoutImage() throws Exception {
		ArrayList<News> news = XmlParser.getNewsForLeague(true);
		assertEquals(4, news.size());
		assertEquals("http://127.0.0.1:0/news/bilder/2-kl.jpg", news.get(1).imageUrl);
		assertEquals("Trainerwechsel beim Tabellenletzten", news.get(2).headline);
		assertEquals(news.get(1).imageUrl, news.get(2).imageUrl);
		assertEquals("http://127.0.0.1:0/news/bilder/4-kl.jpg", news.get(3).imageUrl);
		assertEquals(site() + "artikel/3.html", news.get(2).link);
		assertTrue(news.get(2).pubDate.matches(" \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d "));
	}

	/** The news site stand-in on the backend stand-in's server. */
	private static String site() {
		return "http://127.0.0.1:" + BackendServer.server().getAddress().getPort() + "/news/";
	}
}
