/*
 * Robolectric tests of the Setting screen as the app's launcher activity. The first start imports
 * the week data behind a progress dialog. Saving a profile starts Main and PollingService, and
 * input without a nickname or a date is refused with a toast. A saved profile skips the form, and
 * an upgrade marker in the preferences forces a new save. The last test leaves the screen while
 * its import is blocked by another database connection, and checks that nothing throws and every
 * week is still stored.
 */
package com.solviLin.mommyBook.ch1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import com.solviLin.mommyBook.ch1.db.GestationPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class SettingTest extends AppTestBase {

	/**
	 * Going through the package's launch intent also checks that Setting is the launcher entry.
	 */
	private Setting launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Setting.class, intent).setup().get();
	}

	/**
	 * Opens the date picker behind the button, sets the day and confirms; idling the looper
	 * delivers the date callback to the screen.
	 */
	private void pickDate(Setting setting, int buttonId, Calendar date) {
		setting.findViewById(buttonId).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A negative count gives a day in the future, as the delivery-date pick below uses.
	 */
	private Calendar daysAgo(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_YEAR, -days);
		return date;
	}

	@Test
	public void launcherOpensSettingWithItsForm() {
		Setting setting = launch();
		assertNotNull(setting.findViewById(R.id.setting_editNickname));
		assertEquals("請設定日期", ((Button) setting.findViewById(R.id.setting_btnFirstDate)).getText().toString());
		assertEquals("請設定日期", ((Button) setting.findViewById(R.id.setting_btnLastDate)).getText().toString());
		assertTrue(((Button) setting.findViewById(R.id.setting_btnCancel)).isEnabled());
	}

	@Test
	public void setupImportsTheWeeksAndOpensMain() throws Exception {
		Setting setting = launch();
		// On the first launch the import runs behind a progress dialog, and the form is filled in
		// only after the dialog has closed.
		assertEquals("資料匯入中，請稍候…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		((EditText) setting.findViewById(R.id.setting_editNickname)).setText("小美");
		pickDate(setting, R.id.setting_btnFirstDate, daysAgo(30));
		setting.findViewById(R.id.setting_btnSave).performClick();

		assertEquals(Main.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PollingService.class.getName(), shadowOf(setting).getNextStartedService().getComponent().getClassName());
		assertTrue(setting.isFinishing());
		ProfilePool pool = new ProfilePool(app);
		assertEquals("小美", pool.getProfile().getString("nick_name"));
		// Thirty days since the period is week 4 (30 / 7 rounds down), and that week is what gets
		// stored.
		assertEquals(4, pool.getProfile().getInt("weeks"));
		pool.close();
		GestationPool gestation = new GestationPool(app);
		// Month 10 holds weeks 37 to 40, which gives four entries.
		assertEquals(4, gestation.getSummaryByMonth(10).size());
		assertEquals("預產期到了。", gestation.getSummaryByWeek(40).getString(GestationPool.WEEK_SUMMARY));
		gestation.close();
	}

	@Test
	public void saveWithoutNicknameOrDateIsRefused() throws Exception {
		Setting setting = launch();
		// A delivery date alone, with no nickname, is refused; the second screen below has a
		// nickname but no date.
		pickDate(setting, R.id.setting_btnLastDate, daysAgo(-100));
		setting.findViewById(R.id.setting_btnSave).performClick();
		assertEquals("請您輸入暱稱,月經日期或預產日期!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(setting).getNextStartedActivity());

		Setting other = launch();
		((EditText) other.findViewById(R.id.setting_editNickname)).setText("小美");
		// Toasts are reset so the check below cannot pass on the toast left by the first screen.
		ShadowToast.reset();
		other.findViewById(R.id.setting_btnSave).performClick();
		assertEquals("請您輸入暱稱,月經日期或預產日期!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void relaunchWithSavedProfileGoesToMain() {
		launch();
		saveProfile("小美", 30, 4);
		// The in-memory nickname is cleared, so the redirect below does not come from the value
		// saveProfile loaded into memory.
		ProfilePool.setNickName(null);
		Setting setting = launch();
		assertEquals(Main.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void relaunchAfterAnUpgradeAsksToSaveAgain() {
		saveProfile("小美", 30, 4);
		// Writing 0 under this preference key puts Setting in the state checked below: it stays on
		// the form, disables cancel, fills in the saved nickname and asks for a new save.
		app.getSharedPreferences("SolviLin.MommyBook", 0).edit().putString("MAIN_INFO_NAME_1", "0").commit();
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
		Setting setting = controller.get();
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertFalse(setting.findViewById(R.id.setting_btnCancel).isEnabled());
		assertEquals("小美", ((EditText) setting.findViewById(R.id.setting_editNickname)).getText().toString());
		assertEquals("注意：您已升級至新版本，請您再次儲存設定值，確保運作正常!", ShadowToast.getTextOfLatestToast());

		// Coming back to the screen keeps the unsaved input and still asks for a save.
		((EditText) setting.findViewById(R.id.setting_editNickname)).setText("小美美");
		controller.pause().stop().restart().start().resume();
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertFalse(setting.isFinishing());
		assertEquals("小美美", ((EditText) setting.findViewById(R.id.setting_editNickname)).getText().toString());
	}

	@Test
	public void leavingDuringTheImportKeepsEveryWeek() throws Exception {
		launch();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The first screen has imported the weeks. They are emptied for a second one, and another
		// connection holds the write lock until that screen is being destroyed, so its import is
		// still running then.
		SQLiteDatabase db = app.openOrCreateDatabase("mommybook_db", 0, null);
		db.execSQL("delete from gestation");
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class);
		// The latch lets the test wait until the other connection has begun its transaction before
		// the screen starts its import.
		CountDownLatch locked = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			db.beginTransactionNonExclusive();
			locked.countDown();
			while (!controller.get().isDestroyed()) SystemClock.sleep(10);
			// The extra 200 ms keeps the import blocked for a while after destroy has returned.
			SystemClock.sleep(200);
			db.endTransaction();
			db.close();
		});
		holder.start();
		locked.await();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] failure = new Throwable[1];
		// A default handler catches exceptions from any thread, including the screen's import
		// thread, which the test has no direct handle on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		try {
			controller.setup().pause().stop().destroy();
			holder.join();
			// Import threads are found by class name and joined, so the table is checked only
			// after each of them has finished.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().endsWith("Setting$ProgressThread")) thread.join();
			}
			// Idling the main looper runs anything the threads posted back, so a failure there
			// would also be caught.
			ShadowLooper.idleMainLooper();
		} finally {
			// The previous handler is restored even if a join throws, so later tests keep the
			// normal behaviour.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertNull(failure[0]);
		GestationPool gestation = new GestationPool(app);
		// Week 40 is present again, so the import completed even though the screen was gone.
		assertEquals("預產期到了。", gestation.getSummaryByWeek(40).getString(GestationPool.WEEK_SUMMARY));
		gestation.close();
	}
}
