/*
 * Profile setup screen that either forwards straight to Main or collects a nickname and one of two
 * dates. On create it loads the profile and compares the installed version code with the one
 * remembered in preferences. It skips the form only when a nickname exists, no setting page was
 * requested and the version is unchanged. Picking a date on one button resets the other to the
 * placeholder text, so Save stores only the chosen date and clears the other. When GestationPool
 * needs an import, a spinner dialog starts ProgressThread, whose handler message dismisses it.
 */
package com.solviLin.mommyBook.ch1;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solviLin.mommyBook.ch1.db.GestationPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.util.CommonProperties;

import java.util.Calendar;

public class Setting extends Activity {
	
	private ProfilePool profilePool = null;
	private GestationPool gestationPool = null;
	
	private EditText editNickname = null;
	private Button btnSetFirstDate = null;
	private Button btnSetLastDate = null;
	private Button btnSave = null;
	private Button btnCancel = null;
	
	//dialog flag
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Which button opened the picker: 1 for btnSetFirstDate, 2 for btnSetLastDate.
	 * datePickerListener reads it to decide which button shows the result.
	 */
	private short setDateFlag = 0;
	
	/**
	 * Shared by both pickers. Each click reloads it from the stored date or the current time
	 * before opening the dialog, and the listener overwrites its year, month and day.
	 */
	private Calendar dateObj = Calendar.getInstance();
	private ProgressThread progressThread;
	private ProgressDialog progressDialog;
	
	private static final String DISPLAY = "請您輸入暱稱,月經日期或預產日期!";
	private static final String DISPLAY_2 = "注意：您已升級至新版本，請您再次儲存設定值，確保運作正常!";
	
	/**
	 * Preference key under which isLatestVersion keeps the last seen versionCode as a string.
	 */
	private static final String PREF_VERSION_CODE = "MAIN_INFO_NAME_1";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		profilePool = new ProfilePool(getApplicationContext());
		profilePool.reloadProfileData();
		gestationPool = new GestationPool(getApplicationContext());
		doInit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The import thread still uses gestationPool, so it is waited for before the pool closes.
		if (progressThread != null) {
			try { progressThread.join(); } catch (InterruptedException e) {}
		}
		if (profilePool != null) {
			profilePool.close();
		}
		profilePool = null;
		if (gestationPool != null) {
			gestationPool.close();
		}
		gestationPool = null;
		if (btnSetFirstDate != null) {
			btnSetFirstDate.destroyDrawingCache();
			btnSetFirstDate.setOnClickListener(null);
		}
		btnSetFirstDate = null;
		if (btnSetLastDate != null) {
			btnSetLastDate.destroyDrawingCache();
			btnSetLastDate.setOnClickListener(null);
		}
		btnSetLastDate = null;
		if (btnSave != null) {
			btnSave.destroyDrawingCache();
			btnSave.setOnClickListener(null);
		}
		btnSave = null;
		if (btnCancel != null) {
			btnCancel.destroyDrawingCache();
			btnCancel.setOnClickListener(null);
		}
		btnCancel = null;
		editNickname = null;
		
		// The handler is detached only after the join, so the thread has already finished sending
		// its message.
		if (progressThread != null) {
			try { progressThread.releaseHandler(); } catch (Exception e) {}
		}
		progressThread = null;
		progressDialog = null;
		datePickerListener = null;
		
		System.gc();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			// Activity calls onCreateDialog once per id and then reuses the dialog, so the import
			// thread starts only on the first showDialog(PROGRESS_DIALOG) in this activity.
			case PROGRESS_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.common_initImport));
				progressThread = new ProgressThread(handler);
				progressThread.start();
				return progressDialog;
			default:
				return null;
		}
	}
	
	/**
	 * The button not named by setDateFlag is reset to the placeholder, so at most one button shows
	 * a real date.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(
				DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateObj.set(Calendar.YEAR, year);
			dateObj.set(Calendar.MONTH, monthOfYear);
			dateObj.set(Calendar.DAY_OF_MONTH, dayOfMonth);	
			
			if (setDateFlag == 1) {
				btnSetFirstDate.setText(CommonProperties.transformToDateDayString(dateObj.getTime()));
				btnSetLastDate.setText(getText(R.string.setting_setDate));
			} else {
				btnSetFirstDate.setText(getText(R.string.setting_setDate));
				btnSetLastDate.setText(CommonProperties.transformToDateDayString(dateObj.getTime()));
			}
		}
	};
	
	/**
	 * Created with the activity on the UI thread, so ProgressThread's message is handled there,
	 * where dismissing the dialog is allowed.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			boolean isFinish = msg.getData().getBoolean("isFinish");
			if (isFinish) {
				dismissDialog(PROGRESS_DIALOG);
			}
		}
	};
	
	/**
	 * Runs the gestation import off the UI thread, then posts isFinish=true to the handler it was
	 * given.
	 */
	private class ProgressThread extends Thread {
	
		Handler mHandler;
	             
		ProgressThread(Handler h) {
			mHandler = h;
		}
		
		public void releaseHandler() {
			mHandler = null;
		}
	
		public void run() {
			gestationPool.initImport(getApplicationContext());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();				
			b.putBoolean("isFinish", true);            
			msg.setData(b);               
			mHandler.sendMessage(msg);        
		}
	}
	
	private void setViews() {
		btnSetFirstDate = (Button)findViewById(R.id.setting_btnFirstDate);
		btnSetLastDate = (Button)findViewById(R.id.setting_btnLastDate);
		// Prefill: a stored first date wins over a stored due date, and only one of them is shown.
		if (ProfilePool.getFecundationDate() != null) {
			btnSetFirstDate.setText(CommonProperties.transformToDateDayString(
					ProfilePool.getFecundationDate()));
			btnSetLastDate.setText(getText(R.string.setting_setDate));
		} else if (ProfilePool.getDeliveryDate() != null) {
			btnSetFirstDate.setText(getText(R.string.setting_setDate));
			btnSetLastDate.setText(CommonProperties.transformToDateDayString(
					ProfilePool.getDeliveryDate()));
		}
		btnSave = (Button)findViewById(R.id.setting_btnSave);
		btnCancel = (Button)findViewById(R.id.setting_btnCancel);
		editNickname = (EditText)findViewById(R.id.setting_editNickname);
		if (ProfilePool.getNickName() != null && ProfilePool.getNickName().trim().length() > 0) {
			editNickname.setText(ProfilePool.getNickName());
		}
		
		btnSetFirstDate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateFlag = 1;
				// Opens the picker on the stored date, or on today when none is stored.
				if (ProfilePool.getFecundationDate() != null) {
					dateObj.setTime(ProfilePool.getFecundationDate());
				} else {
					dateObj.setTimeInMillis(System.currentTimeMillis());
				}
				new DatePickerDialog(
						Setting.this, datePickerListener, 
						dateObj.get(Calendar.YEAR), dateObj.get(Calendar.MONTH), 
						dateObj.get(Calendar.DAY_OF_MONTH)).show();
			}			
		});
		
		btnSetLastDate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateFlag = 2;
				if (ProfilePool.getDeliveryDate() != null) {
					dateObj.setTime(ProfilePool.getDeliveryDate());
				} else {
					dateObj.setTimeInMillis(System.currentTimeMillis());
				}				
				new DatePickerDialog(
						Setting.this, datePickerListener, 
						dateObj.get(Calendar.YEAR), dateObj.get(Calendar.MONTH), 
						dateObj.get(Calendar.DAY_OF_MONTH)).show();
			}			
		});
		
		btnSave.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save needs a non-blank nickname and at least one button showing a real date
				// rather than the placeholder.
				if (editNickname.getText() != null && 
						editNickname.getText().toString().trim().length() != 0 && 
						(!btnSetFirstDate.getText().toString().equalsIgnoreCase(Setting.this.getText(R.string.setting_setDate).toString()) || 
						!btnSetLastDate.getText().toString().equalsIgnoreCase(Setting.this.getText(R.string.setting_setDate).toString()))) {
					
					ProfilePool.setNickName(editNickname.getText().toString());
					ProfilePool.setRefreshDateRate(CommonProperties.refreshRateMidHours);					//setting default value
					// The button still showing the placeholder decides which date is cleared. A
					// placeholder on the first button saves the due date and nulls the first date;
					// otherwise the reverse happens.
					if (btnSetFirstDate.getText().toString().equalsIgnoreCase(
							Setting.this.getText(R.string.setting_setDate).toString())) {
						ProfilePool.setFecundationDate(null);
						ProfilePool.setDeliveryDate(CommonProperties.transformToDate(btnSetLastDate.getText().toString()));
					} else {
						ProfilePool.setDeliveryDate(null);
						ProfilePool.setFecundationDate(CommonProperties.transformToDate(btnSetFirstDate.getText().toString()));
					}		
					
					Bundle profileObj = new Bundle();
					profileObj.putString("nick_name", ProfilePool.getNickName());
					// A missing date is stored as an empty string rather than left out.
					profileObj.putString("fecundation_date", 
							(ProfilePool.getFecundationDate() != null?CommonProperties.transformToDateString(
									ProfilePool.getFecundationDate()):""));
					profileObj.putString("delivery_date", 
							(ProfilePool.getDeliveryDate() != null?CommonProperties.transformToDateString(
									ProfilePool.getDeliveryDate()):""));
					profileObj.putShort("refresh_date_rate", ProfilePool.getRefreshDateRate());
					profileObj.putInt("weeks", ProfilePool.getCurrentMonthInfo().getInt("weeks"));
					profilePool.saveProfile(profileObj);
					CommonProperties.setSettingPageStatus(false);
					toMainActivity(true);
				} else {
					Toast.makeText(Setting.this, DISPLAY, Toast.LENGTH_LONG).show();
				}
			}			
		});
		
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving without saving goes to Main only when a nickname and at least one date
				// are already stored. Otherwise the activity just closes.
				if (ProfilePool.getNickName() != null &&
						(ProfilePool.getFecundationDate() != null || 
								ProfilePool.getDeliveryDate() != null)) {					
					CommonProperties.setSettingPageStatus(false);
					toMainActivity(false);
				} else {
					Setting.this.finish();
				}
			}			
		});
	}
	
	private void doInit() {
		// Called once per create, before any decision, because the call also records the current
		// version.
		boolean isLatestVersion = isLatestVersion();
		
		if (ProfilePool.getNickName() != null && 
				!CommonProperties.isDoSettingPage() && isLatestVersion) {
			toMainActivity(false);
		} else {			
			setContentView(R.layout.setting);
						
			//ads
			AdView adView = (AdView)findViewById(R.id.adViewInSetting);
			//create ad request
            AdRequest adRequest = new AdRequest.Builder().build();
            //begin loading ad
            adView.loadAd(adRequest);
			
			setViews();
			// The dialog is shown only when the pool reports the import is still needed. The
			// thread itself starts inside onCreateDialog.
			if (gestationPool.isInitImportNecessary()) {
				showDialog(PROGRESS_DIALOG);
			}		
			// After an upgrade with an existing profile, Cancel is disabled so the user must save
			// again.
			if (ProfilePool.getNickName() != null && !isLatestVersion) {
				btnCancel.setEnabled(false);
				Toast.makeText(getApplicationContext(), DISPLAY_2, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * triggerService is true only after Save. PollingService tests only its refresh and new-week
	 * flags, so this start with the refresh-rate extra takes its rescheduling branch and registers
	 * both alarms anew.
	 */
	private void toMainActivity(boolean triggerService) {
		if (triggerService) {
			Intent tmpIntent = new Intent(this, PollingService.class);
			tmpIntent.putExtra(CommonProperties.FLAG_CHANGE_REFRESH_RATE, ProfilePool.getRefreshDateRate());
			startService(tmpIntent);
		}
		
		Intent intent = new Intent();
		intent.setClass(this, Main.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Returns true only when the stored string equals the current versionCode. Otherwise it stores
	 * the current code and returns false, so the first launch after an install or upgrade gets
	 * false. Example: stored "5" and installed 6 gives false and writes "6"; the next run finds
	 * "6" and gets true. If the package lookup fails, -1 is compared and stored.
	 */
	private boolean isLatestVersion() {
		boolean isLatest = false;
		SharedPreferences preference = getSharedPreferences(
				CommonProperties.PREFERENCE_NAME, 
				Context.MODE_PRIVATE);
		int versionCode = -1;
		String localVersionNumber = preference.getString(PREF_VERSION_CODE, null);
		try { 
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; 
		} catch (PackageManager.NameNotFoundException e) {}
		if (localVersionNumber != null && localVersionNumber.trim().equalsIgnoreCase(String.valueOf(versionCode))) {
			isLatest = true;
		} else {
			preference.edit().putString(PREF_VERSION_CODE, String.valueOf(versionCode)).commit();
		}
		return isLatest;
	}
}
