/*
 * Robolectric tests for the news screen and the feed path behind it: stored rows, the category
 * filter dialog, opening an entry in the browser or in NewsDetail, and refresh from the menu or
 * from PollingService. They also cover the feed parser and how NewsPool and SysInfoPool store and
 * compare data. Before each test a local FeedServer is started over the test's feeds folder and
 * set as the JVM's HTTP proxy, so plain HTTP requests made by the code under test go to it. A
 * profile sixty days along is also saved before each test.
 */
package com.solviLin.mommyBook.ch1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solviLin.mommyBook.ch1.db.NewsPool;
import com.solviLin.mommyBook.ch1.db.SysInfoPool;
import com.solviLin.mommyBook.ch1.db.dto.BaseMessage;
import com.solviLin.mommyBook.ch1.db.dto.MommyBookMessage;
import com.solviLin.mommyBook.ch1.db.dto.NewsChannelMessage;
import com.solviLin.mommyBook.ch1.xml.XmlSaxFeedParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.FeedServer;

public class NewsTest extends AppTestBase {

	private HttpServer server;

	@Before
	public void startFeedServer() throws Exception {
		// The port is read back from the running server rather than fixed, so the proxy settings
		// point at whichever port it actually bound.
		server = FeedServer.start(new File(getClass().getResource("/feeds").toURI()), 0);
		// These JVM-wide properties send java.net HTTP connections through the local server.
		// stopFeedServer clears them so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// This saves a profile whose last period began sixty days ago, with a stored week count of
		// 8.
		saveProfile("小美", 60, 8);
	}

	@After
	public void stopFeedServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Builds an entry whose type also names its link and whose description is the title plus a
	 * fixed suffix. Each row can then be recognised by its title, and each started intent by its
	 * link.
	 */
	private static NewsChannelMessage news(String title, String type, String viewMethod) {
		NewsChannelMessage message = new NewsChannelMessage();
		message.setTitle(title);
		message.setStartDate("2026/12/01");
		message.setEndDate("2026/12/31");
		message.setDescription(title + "說明");
		message.setLink("http://news.example/" + type + ".html");
		message.setNewsType(type);
		message.setViewMethod(viewMethod);
		return message;
	}

	/**
	 * The pool is closed before the activity is built, so the new News screen reads the entries
	 * back from the database.
	 */
	private News openNewsWith(NewsChannelMessage... messages) {
		NewsPool pool = new NewsPool(app);
		pool.setNewsInfo(Arrays.<BaseMessage>asList(messages));
		pool.close();
		return Robolectric.buildActivity(News.class).setup().get();
	}

	@Test
	public void listShowsStoredNewsOrSaysThereIsNone() {
		// With nothing stored, the adapter has no rows and a toast is shown instead.
		News empty = Robolectric.buildActivity(News.class).setup().get();
		assertEquals(0, empty.getListAdapter().getCount());
		assertEquals("目前沒有新聞", ShadowToast.getTextOfLatestToast());

		News news = openNewsWith(news("講座", "講座", "browser"), news("展覽", "展覽", ""));
		assertEquals(2, news.getListAdapter().getCount());
		// A row's value joins the start and end dates with a tilde and puts the description on the
		// next line.
		assertEquals("講座|2026/12/01 ~ 2026/12/31\n講座說明", row(news, 0));
		news.findViewById(R.id.btnMain).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the intent
		// from the click just before it.
		assertEquals(Main.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		news.findViewById(R.id.btnGestation).performClick();
		assertEquals(Gestation.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		news.findViewById(R.id.btnArticle).performClick();
		assertEquals(Article.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void filterNarrowsTheListToTheCheckedCategories() {
		News none = Robolectric.buildActivity(News.class).setup().get();
		// Menu item 102 opens the category filter. With no stored news it only shows a toast.
		shadowOf(none).clickMenuItem(102);
		assertEquals("目前沒有可篩選的類別", ShadowToast.getTextOfLatestToast());

		News news = openNewsWith(news("講座", "講座", "browser"), news("展覽", "展覽", ""), news("課程", "課程", ""));
		shadowOf(news).clickMenuItem(102);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The looper is idled so the dialog's list has its items before their checked states are
		// read; every category starts checked.
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new boolean[] {true, true, true}, new boolean[] {
				dialog.getListView().isItemChecked(0), dialog.getListView().isItemChecked(1), dialog.getListView().isItemChecked(2)});
		// Unchecking the second category and confirming removes that row, so the third entry moves
		// up to position 1.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, news.getListAdapter().getCount());
		assertTrue(row(news, 1).startsWith("課程|"));

		// A changed but cancelled filter leaves the shown rows, and a tap opens the row shown.
		shadowOf(news).clickMenuItem(102);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.onBackPressed();
		// Position 1 still gives the third entry's link as the url extra, so the cancelled change
		// did not rebuild the list.
		news.getListView().performItemClick(null, 1, 1);
		assertEquals("http://news.example/課程.html", shadowOf(news).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void browserItemOpensTheBrowserAndOthersOpenNewsDetail() {
		News news = openNewsWith(news("講座", "講座", "browser"), news("展覽", "展覽", "embedded"));
		// An entry whose view method is browser starts an ACTION_VIEW intent with its link as the
		// data, not an in-app screen.
		news.getListView().performItemClick(null, 0, 0);
		Intent browser = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/講座.html", browser.getDataString());

		// Any other view method opens NewsDetail. The test then builds that screen from the very
		// intent News started.
		news.getListView().performItemClick(null, 1, 1);
		Intent detail = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsDetail.class.getName(), detail.getComponent().getClassName());
		ActivityController<NewsDetail> controller = Robolectric.buildActivity(NewsDetail.class, detail).setup();
		// The WebView is found as the first child of the container, not by an id.
		WebView web = (WebView) ((FrameLayout) controller.get().findViewById(R.id.web_container)).getChildAt(0);
		assertEquals("http://news.example/展覽.html", shadowOf(web).getLastLoadedUrl());
		// After a full stop and restart, the container's first child is read again and must still
		// have the entry's link as its last loaded URL.
		controller.pause().stop().restart().start().resume();
		web = (WebView) ((FrameLayout) controller.get().findViewById(R.id.web_container)).getChildAt(0);
		assertEquals("http://news.example/展覽.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void refreshStopsAtTheLicenceCheckOrWhenUnreachable() throws Exception {
		News news = Robolectric.buildActivity(News.class).setup().get();
		// Menu item 100 starts a refresh. The work finishes off the main thread, so waitFor polls
		// until the expected toast appears.
		shadowOf(news).clickMenuItem(100);
		waitFor(() -> "此版本無法更新新聞".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("此版本無法更新新聞", ShadowToast.getTextOfLatestToast());
		// The index message is still stored before the refresh stops, while no news rows are
		// added.
		assertEquals("測試用公告", SysInfoPool.getInstance().getMommyBookMessage().getNotice());
		assertEquals(0, news.getListAdapter().getCount());

		// The proxy settings stay in place while the server is stopped, so the next refresh cannot
		// connect and shows a different toast.
		server.stop(0);
		shadowOf(news).clickMenuItem(100);
		waitFor(() -> "無法連線，請稍後再試!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("無法連線，請稍後再試!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceRefreshStopsAtTheLicenceCheck() throws Exception {
		// The flag is passed as the string true, the same form the service's alarms carry.
		Intent intent = new Intent(app, PollingService.class).putExtra("FLAG_DO_REFRESH", "true");
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
		// The stored index message becomes non-null once the background fetch has run, and that is
		// the signal the test waits on.
		waitFor(() -> SysInfoPool.getInstance().getMommyBookMessage() != null);
		assertEquals("測試用公告", SysInfoPool.getInstance().getMommyBookMessage().getNotice());
		NewsPool pool = new NewsPool(app);
		// No news is written and the last update date stays null; with a null date,
		// timingToRefresh reports a refresh as due, as the last test shows.
		assertEquals(0, pool.getCountOfNewsInfo());
		assertNull(pool.getSysLastUpdDate());
		pool.close();
	}

	@Test
	public void parserReadsBothFeedTypes() throws Exception {
		// Type 1 parses the index feed, whose first message gives the latest date and the URL of
		// the news feed.
		MommyBookMessage index = (MommyBookMessage) new XmlSaxFeedParser(
				"http://www.feeds.example/mommyBook/mommyBook.xml", 1).parse().get(0);
		assertEquals("2026/12/01", index.getLatestDate());
		assertEquals("http://www.feeds.example/mommyBook/news.xml", index.getLatestXml());

		// Type 2 parses a news feed, here fetched from the URL taken out of the index.
		List<BaseMessage> items = new XmlSaxFeedParser(index.getLatestXml(), 2).parse();
		assertEquals(2, items.size());
		NewsChannelMessage first = (NewsChannelMessage) items.get(0);
		NewsChannelMessage second = (NewsChannelMessage) items.get(1);
		assertEquals("孕婦健康講座|browser|講座|http://news.example/talk.html", first.getTitle() + "|"
				+ first.getViewMethod() + "|" + first.getNewsType() + "|" + first.getLink());
		// The second item's end date comes back as the empty default.
		assertEquals("產後瑜珈班|embedded|2026/12/15||報名中", second.getTitle() + "|" + second.getViewMethod()
				+ "|" + second.getStartDate() + "|" + second.getEndDate() + "|" + second.getDescription());

		// A feed that cannot be fetched makes parse return null rather than an empty list, so
		// callers have to check for null.
		assertNull(new XmlSaxFeedParser("http://www.feeds.example/missing.xml", 2).parse());
	}

	@Test
	public void newsPoolKeepsTheViewMethodThroughTheBrowserPrefix() {
		NewsPool pool = new NewsPool(app);
		// The second type carries a trailing space, and the category list keeps it as stored.
		pool.setNewsInfo(Arrays.<BaseMessage>asList(news("講座", "講座", "browser"), news("展覽", "展覽 ", "embedded")));
		pool.close();
		NewsPool reread = new NewsPool(app);
		List<BaseMessage> all = reread.getNewsInfo();
		// After a store and reread, browser survives while embedded comes back empty; the start
		// date is kept as written.
		assertEquals("browser|2026/12/01", ((NewsChannelMessage) all.get(0)).getViewMethod() + "|" + ((NewsChannelMessage) all.get(0)).getStartDate());
		assertEquals("|2026/12/01", ((NewsChannelMessage) all.get(1)).getViewMethod() + "|" + ((NewsChannelMessage) all.get(1)).getStartDate());
		// Filtering by the name without the space still finds the entry whose stored type has a
		// trailing space.
		assertEquals("展覽", ((NewsChannelMessage) reread.getNewsInfo(Arrays.asList("展覽")).get(0)).getTitle());
		// Categories come back in the order the entries were stored.
		assertArrayEquals(new String[] {"講座", "展覽 "}, reread.getNewsCategory());
		reread.close();
	}

	@Test
	public void timingToRefreshComparesTheStoredAndServerDates() {
		SysInfoPool sysInfo = SysInfoPool.getInstance();
		// With no index message and no stored date, a refresh is due.
		assertTrue(sysInfo.timingToRefresh());
		MommyBookMessage message = new MommyBookMessage();
		message.setLatestDate("2026/12/01");
		sysInfo.setMommyBookMessage(message);
		assertTrue(sysInfo.timingToRefresh());
		sysInfo.setLastUpdDate("2026/11/30");
		// A stored date one day before the server's latest date still calls for a refresh; an
		// equal date does not.
		assertTrue(sysInfo.timingToRefresh());
		sysInfo.setLastUpdDate("2026/12/01");
		assertFalse(sysInfo.timingToRefresh());
		// Setting a null string leaves the last update date equal to the index message's latest
		// date. In the deprecated Date constructor used below, the year counts from 1900 and the
		// month from 0.
		sysInfo.setLastUpdDate((String) null);
		assertEquals(new Date(126, 11, 1), sysInfo.getLastUpdDate());
	}
}
