/*
 * Robolectric tests of PollingService and the boot receiver. A start without a flag schedules two
 * repeating alarms. A start flagged for a new week posts a notification only when the computed
 * week differs from the stored one, and stores the new week. The boot broadcast starts the
 * service. Flags travel as string extras whose value is true.
 */
package com.solviLin.mommyBook.ch1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.solviLin.mommyBook.ch1.db.ProfilePool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class ServiceTest extends AppTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(NotificationManager.class);
	}

	/**
	 * A null flag sends a bare start intent, which is the case that schedules the alarms.
	 */
	private void start(String flag) {
		Intent intent = new Intent(app, PollingService.class);
		if (flag != null) {
			intent.putExtra(flag, "true");
		}
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void startWithoutFlagSetsBothAlarms() {
		start(null);
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// Robolectric does not advance elapsedRealtime on its own here, so the trigger times can
		// be compared exactly with this value.
		long now = SystemClock.elapsedRealtime();
		// The refresh alarm fires first after 180000 ms (3 minutes), then every 5 hours; the
		// new-week alarm fires after 12 hours, then every 24.
		long[][] expected = {{now + 180000, 5 * 60 * 60 * 1000}, {now + 12 * 60 * 60 * 1000, 24 * 60 * 60 * 1000}};
		for (ScheduledAlarm alarm : alarms) {
			// The two alarms are told apart by their interval, so the test does not depend on
			// their order in the list.
			String flag = alarm.interval == expected[0][1] ? "FLAG_DO_REFRESH" : "FLAG_ENTER_NEW_WEEK";
			long[] times = expected[flag.equals("FLAG_DO_REFRESH") ? 0 : 1];
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
			assertEquals(times[0], alarm.triggerAtTime);
			assertEquals(times[1], alarm.interval);
			assertEquals("true", shadowOf(alarm.operation).getSavedIntent().getStringExtra(flag));
		}
	}

	@Test
	public void newWeekIsNotifiedAndStored() {
		// Forty days in is week 5 (40 / 7 rounds down), while the stored count is 3, so a new week
		// is detected.
		saveProfile("小美", 40, 3);
		start("FLAG_ENTER_NEW_WEEK");
		Notification notification = shadowOf(notifications()).getNotification(168);
		assertEquals("寶貝已進入第 5 週!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's tap intent opens Main.
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		ProfilePool pool = new ProfilePool(app);
		assertEquals(5, pool.getProfile().getInt("weeks"));
		pool.close();

		// Opening Main removes the notification again.
		Robolectric.buildActivity(Main.class).setup();
		assertNull(shadowOf(notifications()).getNotification(168));
	}

	@Test
	public void firstWeekCountOrSameWeekPostsNothing() {
		// A stored count of -1 gets the computed week 5 stored without any notification. The
		// second start finds the week unchanged and posts nothing either.
		saveProfile("小美", 40, -1);
		start("FLAG_ENTER_NEW_WEEK");
		assertNull(shadowOf(notifications()).getNotification(168));
		ProfilePool pool = new ProfilePool(app);
		assertEquals(5, pool.getProfile().getInt("weeks"));
		pool.close();

		start("FLAG_ENTER_NEW_WEEK");
		assertNull(shadowOf(notifications()).getNotification(168));
	}

	@Test
	public void bootStartsThePollingService() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Exactly one manifest receiver answers the boot broadcast. It is created by reflection
		// because its class is known only through the package manager.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(1, receivers.size());
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
				.getDeclaredConstructor().newInstance();
		receiver.onReceive(app, boot);
		assertEquals(PollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
