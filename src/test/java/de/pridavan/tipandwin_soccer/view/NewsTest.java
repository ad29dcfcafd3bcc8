package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.adapter.NewsAdapter;
import de.pridavan.tipandwin_soccer.model.News;
import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.stub.NewsSite;
import de.pridavan.tipandwin_soccer.util.XmlParser;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
	}

	/** J30: the news entry lists the feed, each row with its item's image; tapping an item shows its page with the teaser once and the article. */
	@Test
	public void newsListAndArticle() throws Exception {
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
		idleUntil(() -> list.getChildAt(1).findViewById(R.id.pb_loading).getVisibility() == View.GONE);
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.iv_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), colour = NewsSite.COLOURS[1];
		assertEquals(Color.red(colour), Color.red(pixel), 8);
		assertEquals(Color.green(colour), Color.green(pixel), 8);
		assertEquals(Color.blue(colour), Color.blue(pixel), 8);
		// the row with this image, bound anew to an item whose image is not loaded yet, shows the spinner alone
		new NewsAdapter(news, R.layout.row_news, XmlParser.getNewsForLeague(false)).getView(3, list.getChildAt(1), list);
		assertEquals(View.GONE, image.getVisibility());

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

	/** J30 on a phone: the article stays open and loads anew when the activity is recreated (a configuration change) while it downloads. */
	@Test
	public void articleRecreated() {
		MainMenuActivity menu = register("newsreader", "geheim123", 0);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.news));
		ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.lv_news);
		idleUntil(() -> list.getChildCount() > 1);
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle();
		controller.recreate();
		tasks.runAll();
		idle();
		View detail = controller.get().getSupportFragmentManager().findFragmentByTag(NewsDetailFragment.TAG).getView();
		ViewGroup pane = (ViewGroup) controller.get().findViewById(R.id.fl_fragment);
		assertSame(detail, pane.getChildAt(pane.getChildCount() - 1));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data.contains("Der Spieler unterschreibt einen Vertrag bis 2017"));
	}

	/** J30: a teaser that the page writes otherwise (here without its full stop) shows an error, not some other part of the page. */
	@Test
	public void articleWithoutItsTeaser() {
		MainMenuActivity menu = register("newsreader", "geheim123", 0);
		click(menu.getWindow().getDecorView(), menu.getString(R.string.news));
		ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		NewsActivity news = controller.get();
		ListView list = (ListView) news.findViewById(R.id.lv_news);
		idleUntil(() -> list.getChildCount() > 1);
		News item = (News) list.getAdapter().getItem(1);
		news.showNewsDetailFragment(new News(item.headline, item.text.replace(".", ""), null, item.imageUrl, item.link));
		assertEquals(news.getString(R.string.general_error), toastAfter(() -> idle()));
		WebView page = (WebView) news.getSupportFragmentManager().findFragmentByTag(NewsDetailFragment.TAG).getView().findViewById(R.id.wv_content);
		assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
		// the list's image downloads still running lay out no window after this test
		controller.pause().stop().destroy();
	}

	/** XmlParser: an item without an image keeps the previous item's image; large images drop "_sm" once. */
	@Test
	public void feedItemWithoutImage() throws Exception {
		ArrayList<News> news = XmlParser.getNewsForLeague(true);
		assertEquals(4, news.size());
		assertTrue(news.get(1).imageUrl.matches("http://127\\.0\\.0\\.1:\\d+/news/bilder/2-kl\\.jpg"));
		assertEquals("Trainerwechsel beim Tabellenletzten", news.get(2).headline);
		assertEquals(news.get(1).imageUrl, news.get(2).imageUrl);
		assertTrue(news.get(3).imageUrl.endsWith("/news/bilder/4-kl.jpg"));
		assertEquals(site() + "artikel/3.html", news.get(2).link);
		assertTrue(news.get(2).pubDate.matches(" \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d "));
	}

	/** The news site stand-in on the backend stand-in's server. */
	private static String site() {
		return "http://127.0.0.1:" + BackendServer.server().getAddress().getPort() + "/news/";
	}
}
