package com.solviLin.mommyBook.ch1;

import android.app.Application;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.db.SysInfoPool;
import com.solviLin.mommyBook.ch1.util.CommonProperties;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.function.BooleanSupplier;

/** Resets the app's static state between tests and holds the helpers the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final long DAY = 24L * 60 * 60 * 1000;

	protected Application app;

	@Before
	public void resetStatics() {
		app = RuntimeEnvironment.getApplication();
		ProfilePool.setNickName(null);
		ProfilePool.setFecundationDate(null);
		ProfilePool.setDeliveryDate(null);
		CommonProperties.setSettingPageStatus(false);
		SysInfoPool.getInstance().setMommyBookMessage(null);
		SysInfoPool.getInstance().setLastUpdDate((Date) null);
	}

	/** Stores and loads a profile whose last period began the given number of days ago. */
	protected Bundle saveProfile(String nickName, int daysAgo, int weeks) {
		Bundle profile = new Bundle();
		profile.putString("nick_name", nickName);
		profile.putString("fecundation_date", CommonProperties.transformToDateString(
				new Date(System.currentTimeMillis() - daysAgo * DAY)));
		profile.putShort("refresh_date_rate", (short) 5);
		profile.putInt("weeks", weeks);
		ProfilePool pool = new ProfilePool(app);
		pool.saveProfile(profile);
		pool.close();
		ProfilePool.resetProfileData(profile);
		return profile;
	}

	/** Title and value text of a list row, as "title|value". */
	protected static String row(ListActivity activity, int position) {
		View view = activity.getListAdapter().getView(position, null, activity.getListView());
		return ((TextView) view.findViewById(R.id.list_item_title)).getText() + "|"
				+ ((TextView) view.findViewById(R.id.list_item_value)).getText();
	}

	/** Runs the main looper until the condition holds, for up to 40 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}
}
