/*
 * Gives the app's list screens a shared options menu with two entries, settings and about, and
 * handles both picks. Choosing about shows a dialog with the app name and the installed version
 * name. Choosing settings raises the shared setting-page flag, starts Setting and finishes the
 * current screen, so it is not left on the back stack. Subclasses call clearNotification to cancel
 * the notification posted under the shared id.
 */
package com.solviLin.mommyBook.ch1;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import com.solviLin.mommyBook.ch1.util.CommonProperties;

/**
 * Base of the list screens: the options menu with settings and about, and clearing the
 * notification that PollingService posts.
 */
public class BaseActivity extends ListActivity {

	/**
	 * These ids are what onMenuItemSelected matches, and the tests find the entries by these
	 * values.
	 */
	protected static final int MENU_OPTION_ID_SETTING = 888;
	protected static final int MENU_OPTION_ID_ABOUT = 999;

	protected void clearNotification() {
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(CommonProperties.NOTIFICATION_ID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_OPTION_ID_SETTING, Menu.NONE, getString(R.string.common_setting))
			.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_OPTION_ID_ABOUT, Menu.NONE, getString(R.string.common_about))
			.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == MENU_OPTION_ID_ABOUT) {
			showAboutDialog();
		} else if (item.getItemId() == MENU_OPTION_ID_SETTING) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Setting.class);
			// The flag is raised before startActivity, so it is already true when the Setting
			// screen is created.
			CommonProperties.setSettingPageStatus(true);
			startActivity(intent);
			finish();
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	protected void showAboutDialog() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(getString(R.string.common_version) + versionName)
			.setPositiveButton(R.string.common_ok, null)
			.show();
	}
}
