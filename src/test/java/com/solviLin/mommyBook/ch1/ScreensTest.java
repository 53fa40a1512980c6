/*
 * Robolectric tests of the main, gestation and article screens and of the shared options menu.
 * Each test saves a profile, builds a screen and checks what it shows and which screen its
 * navigation buttons open. The week data is imported into GestationPool before every test, and the
 * row assertions depend on that data. The article test also checks that the loader thread ends
 * quietly when the screen goes away, and that an error page is shown with no network.
 */
package com.solviLin.mommyBook.ch1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solviLin.mommyBook.ch1.db.GestationPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTestBase {

	@Before
	public void importWeeks() {
		// The pool is closed right after the import, so the screens read the weeks back through
		// their own connections.
		GestationPool pool = new GestationPool(app);
		pool.initImport(app);
		pool.close();
	}

	/**
	 * The next started intent is removed as it is read, so repeated calls each see only the intent
	 * from their own click.
	 */
	private static void assertOpens(Activity from, int buttonId, Class<?> target) {
		from.findViewById(buttonId).performClick();
		assertEquals(target.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainShowsTheCurrentWeek() {
		// Ten days since the period is week 1 plus 3 days (10 = 7 + 3), with 280 - 10 = 270 days
		// left, which matches the header text checked below.
		saveProfile("小美", 10, 1);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("首頁 - \"小美\" 的寶貝發展", main.getTitle().toString());
		String info = ((TextView) main.findViewById(R.id.main_info)).getText().toString();
		assertTrue(info, info.startsWith("目前第 1 個月 - 第 1 + 3d 週") && info.endsWith("還有 270 天"));
		// The header icon is chosen by month, here month 1.
		assertEquals(R.drawable.month_1, shadowOf(((ImageView) main.findViewById(R.id.main_icon)).getDrawable()).getCreatedFromResId());
		// There are four rows, with the summary first and the suggestion last.
		assertEquals(4, main.getListAdapter().getCount());
		assertEquals("本週概要|月經期開始，懷孕週數從最後一次月經第一天算起。", row(main, 0));
		assertEquals("本週建議|開始補充葉酸，作息規律。", row(main, 3));
		assertOpens(main, R.id.btnGestation, Gestation.class);
		assertOpens(main, R.id.btnNews, News.class);
		assertOpens(main, R.id.btnArticle, Article.class);
	}

	@Test
	public void gestationShowsAMonthsWeeks() {
		saveProfile("小美", 60, 8);
		Gestation gestation = Robolectric.buildActivity(Gestation.class).setup().get();
		// Sixty days in is month 2, and the first row shown for that month is week 5.
		assertEquals("第 2 月 - 第 5 週|可能開始出現疲倦與噁心。", row(gestation, 0));
		// The month 10 button replaces the rows with weeks 37 to 40, and the title names the
		// chosen month.
		gestation.findViewById(R.id.btnMonth_10).performClick();
		assertEquals(4, gestation.getListAdapter().getCount());
		assertEquals("第 10 月 - 第 37 週|已經足月。", row(gestation, 0));
		assertEquals("第 10 月 - 第 40 週|預產期到了。", row(gestation, 3));
		assertTrue(gestation.getTitle().toString().contains("\"小美\" 於第 10 個月"));
		assertOpens(gestation, R.id.btnMain, Main.class);
		assertOpens(gestation, R.id.btnNews, News.class);
		assertOpens(gestation, R.id.btnArticle, Article.class);
	}

	@Test
	public void articleLoadsTheWeeksPageOrTheErrorPage() throws Exception {
		saveProfile("小美", 60, 8);
		Article article = Robolectric.buildActivity(Article.class).setup().get();
		WebView web = article.findViewById(R.id.articleWebview);
		// The loaded URL carries the stored week, the URL-encoded nickname and the estimated
		// childbirth date in milliseconds, with the last two joined by two pipes.
		assertEquals("http://articles.example/MBArticle?week=8&p=%E5%B0%8F%E7%BE%8E||" + ProfilePool.getEstimatedChildbirthDate().getTime(),
				shadowOf(web).getLastLoadedUrl());
		// A progress dialog stays up while the page loads. It closes after onPageFinished is
		// reported, which goes through the screen's loader thread, so the test waits for it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertOpens(article, R.id.btnMain, Main.class);
		assertOpens(article, R.id.btnNews, News.class);
		assertOpens(article, R.id.btnGestation, Gestation.class);

		// Leaving before the loader reports back ends its thread quietly.
		ActivityController<Article> leaving = Robolectric.buildActivity(Article.class).setup();
		// The loader thread is read from the activity's progressThread field before the screen is
		// torn down, and a handler on it records any exception.
		Thread loader = leaving.get().progressThread;
		Throwable[] failure = new Throwable[1];
		loader.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		web = leaving.get().findViewById(R.id.articleWebview);
		// The page-finished callback is fired just before the screen is destroyed, so the thread
		// reports back to a finished activity.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		leaving.pause().stop().destroy();
		// join waits until the thread ends, so a null failure means it ended without throwing.
		loader.join();
		assertNull(failure[0]);

		// With no active network, the screen loads the bundled error page instead of the article
		// URL.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Article offline = Robolectric.buildActivity(Article.class).setup().get();
		assertEquals("file:///android_asset/html/conn_error.html",
				shadowOf((WebView) offline.findViewById(R.id.articleWebview)).getLastLoadedUrl());
	}

	@Test
	public void optionsMenuOpensSettingAndAbout() {
		saveProfile("小美", 60, 8);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		// The menu is built into a RoboMenu so titles can be read by id; clickMenuItem below goes
		// through the activity's own menu handling.
		main.onCreateOptionsMenu(menu);
		assertEquals("設定", menu.findItem(888).getTitle());
		assertEquals("關於", menu.findItem(999).getTitle());

		shadowOf(main).clickMenuItem(999);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("孕媽日記", shadowOf(about).getTitle().toString());
		// The message is the version label followed by the version name from the package info.
		assertEquals("版本：1.0", shadowOf(about).getMessage().toString());

		shadowOf(main).clickMenuItem(888);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		// Choosing settings finishes Main, so Main is not left behind Setting.
		assertTrue(main.isFinishing());
		Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
		assertNotNull(setting.findViewById(R.id.setting_btnSave));
		// Cancel in Setting returns to Main.
		setting.findViewById(R.id.setting_btnCancel).performClick();
		assertEquals(Main.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
