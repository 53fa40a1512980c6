/*
 * Background service that keeps two repeating alarms pointed back at itself and does the work each
 * alarm asks for. A start with neither recognised flag cancels and re-registers both alarms: a
 * refresh alarm whose intent carries FLAG_DO_REFRESH, and a daily alarm carrying
 * FLAG_ENTER_NEW_WEEK. The refresh path fetches the app feed and, when due, the news feed on a
 * worker thread, storing the results through NewsPool and SysInfoPool. The new-week path
 * recomputes the week from the stored profile. Either path can post a notification that opens Main
 * or News.
 */
package com.solviLin.mommyBook.ch1;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.solviLin.mommyBook.ch1.db.NewsPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.db.SysInfoPool;
import com.solviLin.mommyBook.ch1.db.dto.BaseMessage;
import com.solviLin.mommyBook.ch1.db.dto.MommyBookMessage;
import com.solviLin.mommyBook.ch1.util.CommonProperties;
import com.solviLin.mommyBook.ch1.xml.FeedParser;
import com.solviLin.mommyBook.ch1.xml.ParseType;
import com.solviLin.mommyBook.ch1.xml.XmlSaxFeedParser;

import java.util.List;

public class PollingService extends Service {
	
	/**
	 * Refresh alarm handle, kept so that a later plain start can cancel it before registering a
	 * new one.
	 */
	private PendingIntent pendingIntent = null;
	/**
	 * Request code 1 here versus 0 for the refresh alarm keeps the two PendingIntents distinct,
	 * because PendingIntent matching ignores extras.
	 */
	private PendingIntent pendingIntentForNewWeek = null;
	private final static long firstTriggerInterval = 180000;				//startup in 3 minutes 
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	

	@Override
	public void onCreate() {}

	@Override
	public void onDestroy() {
		try {
			pendingIntent.cancel();
			pendingIntentForNewWeek.cancel();
		} catch (Exception e) {}
		finally {
			pendingIntent = null;
			pendingIntentForNewWeek = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final AlarmManager alarmManager = (AlarmManager)getSystemService(
				Context.ALARM_SERVICE);  
		// Dispatch on the extras: an alarm-delivered refresh, an alarm-delivered week check, or
		// anything else, including the null intent of a sticky restart, which reschedules both
		// alarms.
		if (intent != null && intent.getStringExtra(CommonProperties.FLAG_DO_REFRESH) != null && 
				intent.getStringExtra(CommonProperties.FLAG_DO_REFRESH).equalsIgnoreCase("true")) {
			updateFromServer();
		}
		else if (intent != null && intent.getStringExtra(CommonProperties.FLAG_ENTER_NEW_WEEK) != null && 
				intent.getStringExtra(CommonProperties.FLAG_ENTER_NEW_WEEK).equalsIgnoreCase("true")) {
			checkAndNotify();
		}
		else {			
			// Cancelling before re-registering means repeated plain starts leave one refresh
			// alarm, not several.
			if (pendingIntent != null) {				
				alarmManager.cancel(pendingIntent);
				pendingIntent = null;
			}
			Intent tmpIntent = new Intent(getApplicationContext(), PollingService.class);
			tmpIntent.putExtra(CommonProperties.FLAG_DO_REFRESH, "true");
			pendingIntent = PendingIntent.getService(getApplicationContext(), 
					0, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + firstTriggerInterval, CommonProperties.defaultPollingIntervalMilli, pendingIntent);
			
			if (pendingIntentForNewWeek != null) {				
				alarmManager.cancel(pendingIntentForNewWeek);
				pendingIntentForNewWeek = null;
			}
			Intent innerIntent = new Intent(getApplicationContext(), PollingService.class);
			innerIntent.putExtra(CommonProperties.FLAG_ENTER_NEW_WEEK, "true");
			pendingIntentForNewWeek = PendingIntent.getService(getApplicationContext(), 
					1, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The week check first fires half a day after scheduling, then once a day.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_DAY, pendingIntentForNewWeek);
		}
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent that lands in the rescheduling branch.
		return START_STICKY;
	}

	private NewsPool openNewsPool() {
		return new NewsPool(getApplicationContext());
	}
	
	private void releaseNewsPool(NewsPool newsPool) {
		if (newsPool != null) {
			try { newsPool.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Runs on the thread that called onStartCommand. A notification appears only when a week above
	 * zero was stored before. Stored 12, computed 13: notifies with 13 and saves 13. Stored 0,
	 * computed 13: saves silently. Computed 0 or less: nothing changes.
	 */
	private void checkAndNotify() {
		NewsPool newsPool = openNewsPool();
		Bundle profileObj = newsPool.getProfile();
		
		int currWeek = ProfilePool.getCurrentWeekByPara(profileObj.getString("fecundation_date"), 
				profileObj.getString("delivery_date"));
		if (currWeek > 0 && currWeek != profileObj.getInt("weeks")) {
			if (profileObj.getInt("weeks") > 0) {
				showNotification(getText(R.string.notify_new_week).
						toString().replace("CURR_WEEK", String.valueOf(currWeek)), CommonProperties.PAGE_TYPE_MAIN);
			}
			profileObj.putInt("weeks", currWeek);
			newsPool.saveCurrWeek(profileObj);			
		}
		
		releaseNewsPool(newsPool);
		System.gc();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * The pool is opened on the calling thread but closed by the worker at the end of run, so
	 * nothing else may use it after start.
	 */
	private void updateFromServer() {
		final NewsPool newsPool = openNewsPool();
		Bundle profileObj = newsPool.getProfile();

		Thread thread = new Thread() {
			// Filled by the first stage and read by the second: isConnFail for any fetch or parse
			// failure, isValidVersion for whether the feed notice names this edition.
			boolean isValidVersion = true; 
			boolean isConnFail = false;
			
			public void run() {
				//get the newest xml file url
				try {					
					FeedParser parser = new XmlSaxFeedParser(
							"http://feeds.example/app/latest.xml", 
							ParseType.mommyBook);
					List<BaseMessage> messages = parser.parse();
					if (messages != null) {
						// Only the first message is used. An empty list throws here and counts as
						// a connection failure through the catch.
						SysInfoPool.getInstance().setMommyBookMessage((MommyBookMessage)(messages.get(0)));
						isValidVersion = SysInfoPool.getInstance().getMommyBookMessage().getNotice().indexOf("MommyBook_Free") > -1;
					} else {
						isConnFail =  true;					//cannot parse				
					}
				} catch (Exception e) {
					isConnFail =  true;						//internet connection error
				} catch (AssertionError e) {
					isConnFail =  true;
				}
				try {
					// The stored last update date is loaded into SysInfoPool first, so that
					// timingToRefresh has something to compare against.
					if (!isConnFail && isValidVersion && SysInfoPool.getInstance().getMommyBookMessage() != null) {
						SysInfoPool.getInstance().setLastUpdDate(newsPool.getSysLastUpdDate());
						if (SysInfoPool.getInstance().timingToRefresh()) {							
							// Taken before the news is written, so the first fill of an empty
							// store saves without notifying.
							boolean isInitValue = newsPool.getCountOfNewsInfo() <= 0;
							FeedParser parser = new XmlSaxFeedParser(
									SysInfoPool.getInstance().getMommyBookMessage().getLatestXml(), ParseType.newsChannel);		//get information update
							List<BaseMessage> newsList = parser.parse();
							if (newsList != null) {
								newsPool.setNewsInfo(newsList);

								//finally store the update date
								SysInfoPool.getInstance().setLastUpdDate(SysInfoPool.getInstance().getMommyBookMessage().getLatestDate());
								newsPool.saveSysLastUpdDate(SysInfoPool.getInstance().
										getMommyBookMessage().getLatestDate());
								if (!isInitValue) {
									showNotification(getText(R.string.notify_get_news).toString(), CommonProperties.PAGE_TYPE_NEWS);
								}
							}
						}				
					}
				} catch (Exception e) {
				} catch (AssertionError e) {}
				// Placed after both try blocks, so the pool is closed whether the stages succeed
				// or throw an Exception or AssertionError.
				releaseNewsPool(newsPool);				
			}			
		};
		thread.start();
	}
	
	/**
	 * Every notification uses the same NOTIFICATION_ID, so a new one replaces the last. Tapping it
	 * opens Main for PAGE_TYPE_MAIN and News for any other value.
	 */
	private void showNotification(String message, int pageType) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, 
				"MommyBook", System.currentTimeMillis());
        
        PendingIntent intent;
        if (pageType == CommonProperties.PAGE_TYPE_MAIN) {
        	intent = PendingIntent.getActivity(
        			getApplicationContext(), 0,
        			new Intent(getApplicationContext(), Main.class),
        			PendingIntent.FLAG_UPDATE_CURRENT);	
        } else {
        	intent = PendingIntent.getActivity(
        			getApplicationContext(), 0,
        			new Intent(getApplicationContext(), News.class),
        			PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
		notification.setLatestEventInfo(
				getApplicationContext(), 
				"MommyBook", message, intent);		
		notificationManager.notify(CommonProperties.NOTIFICATION_ID, notification);
	}
}
