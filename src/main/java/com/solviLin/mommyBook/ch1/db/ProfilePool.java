/*
 * Caches one user's pregnancy profile (nickname, conception and due dates, refresh rate) in static
 * fields, and derives the current month, week and remaining days from it. The constructor opens a
 * writable database through DbHandler. The inherited getUserProfile and saveUserProfile read and
 * store the profile bundle, and close() releases both. reloadProfileData copies a stored profile
 * into the static fields, which all callers share. The date helpers turn either date into the
 * other using a fixed 280-day span.
 */
package com.solviLin.mommyBook.ch1.db;

import android.content.Context;
import android.os.Bundle;

import com.solviLin.mommyBook.ch1.util.CommonProperties;

import java.util.Calendar;
import java.util.Date;

public class ProfilePool extends BasicPool {
	public static final String CURR_MONTH = "month";
	public static final String CURR_WEEKS = "weeks";
	public static final String CURR_REMAIN_DAYS = "days";
	
	public static final String PREF_NICKNAME = "nick_name";
	public static final String PREF_FECUNDATION_DATE = "fecundation_date";
	public static final String PREF_DELIVERY_DATE = "delivery_date";
	public static final String PREF_REFRESH_DATE_RATE = "refresh_date_rate";	
	
	private DbHandler dbHandler;
	private static final int TOTAL_PREGNANCY_DAYS = 280;
	
	private static String nickName = null;
	private static Date fecundationDate = null;
	private static Date deliveryDate = null;
	private static short refreshDateRate = 0;
	
	public ProfilePool(Context ctx) {
		dbHandler = new DbHandler(ctx);
		// Each pool keeps this database open until close() is called.
		db = dbHandler.getWritableDatabase();
	}
	
	public void close() {
		if(db != null) {
			// Errors while closing the database are swallowed so the helper still gets closed.
			// Call close() only once, since dbHandler is null afterwards.
			try { db.close(); }catch(Exception ex) {}
		}
		db = null;
		dbHandler.close();
		dbHandler = null;
	}
	
	public void reloadProfileData() {
		Bundle profileObj = getUserProfile();
		// An empty stored profile leaves the cached static values as they were.
		if(profileObj.size() > 0) {
			resetProfileData(profileObj);
		}
	}
	
	public static void resetProfileData(Bundle profileObj) {
		setNickName(profileObj.getString(PREF_NICKNAME));
		// Missing keys give null strings, hence null dates, and a refresh rate of 0.
		setRefreshDateRate(profileObj.getShort(PREF_REFRESH_DATE_RATE));
		setFecundationDate(CommonProperties.transformToDate(profileObj.getString(PREF_FECUNDATION_DATE)));
		setDeliveryDate(CommonProperties.transformToDate(profileObj.getString(PREF_DELIVERY_DATE)));
	}
	
	public static String getNickName() {
		return nickName;
	}
	public static void setNickName(String nickName) {
		ProfilePool.nickName = nickName;
	}
	public static Date getFecundationDate() {
		return fecundationDate;
	}
	public static void setFecundationDate(Date firstDate) {
		ProfilePool.fecundationDate = firstDate;
	}
	public static Date getDeliveryDate() {
		return deliveryDate;
	}
	public static void setDeliveryDate(Date deliveryDate) {
		ProfilePool.deliveryDate = deliveryDate;
	}
	public static short getRefreshDateRate() {
		return refreshDateRate;
	}
	public static void setRefreshDateRate(short refreshRate) {
		ProfilePool.refreshDateRate = refreshRate;
	}
	
	/**
	 * 依據「預估產期」或「預產期」的資料來看目前是在第幾個月，及取得週數與剩幾天
	 *@Return month: 懷孕的月份（以資訊呈現來看是以4週為一個月）, weeks: 週數, days: 剩幾天
	 */
	public static Bundle getCurrentMonthInfo() {
		Bundle dataObj = new Bundle();
		
		// With no date the bundle comes back empty. A start date that is not before the current
		// instant stores only month 0, so callers must expect absent keys.
		if(ProfilePool.getEstimatedPregnancyDate() != null) {
			Calendar cal_fecundation = Calendar.getInstance();																//算出 預估懷孕或預產期的日期
			cal_fecundation.setTime(ProfilePool.getEstimatedPregnancyDate());
			Calendar cal_now = Calendar.getInstance();	

			long daysDiff, weeks;
			int currMonth = 0;																											//若使用者在懷孕期間，判斷是否懷孕期間第幾個月
			if(cal_fecundation.before(cal_now)) {
				// Whole elapsed days, truncated. Example: 45 days gives weeks 45/7 = 6 (long
				// division), month ceil(6/4.0) = 2, 280 - 45 = 235 remaining days and the text "6
				// + 3d".
				daysDiff = (cal_now.getTimeInMillis() - cal_fecundation.getTimeInMillis()) / (24*60*60*1000);			//至今日總共經歷多少天
				weeks = (long) Math.ceil(daysDiff/7);																	//已滿的週數
				currMonth = (int)Math.ceil((double)weeks/4);
				// Months are clamped to 1..10, so the first week (weeks 0, month 0) still reports
				// month 1.
				if(currMonth>10)
					currMonth=10;
				else if(currMonth<1)
					currMonth=1;
				
				// Remaining days are stored only up to day 280 and week values only up to week 40,
				// so past those points the keys are absent.
				if( (TOTAL_PREGNANCY_DAYS - daysDiff) >= 0 ) {
					dataObj.putInt(CURR_REMAIN_DAYS, (int)(TOTAL_PREGNANCY_DAYS - daysDiff));
				}
				if(Math.ceil(daysDiff/7) <= 40) {
					dataObj.putInt(CURR_WEEKS, (int)Math.ceil(daysDiff/7));
					dataObj.putString(CURR_WEEKS + "_STR", dataObj.getInt(CURR_WEEKS) + " + " + daysDiff%7 + "d");
				}
			}
			dataObj.putInt(CURR_MONTH, currMonth);
		}
		
		return dataObj;
	}
	
	/** 取得目前設定下，預估的懷孕日期 */
	public static Date getEstimatedPregnancyDate() {
		// A set conception date wins; otherwise the result is the due date minus 280 days, or null
		// if neither is set.
		return ( (ProfilePool.getFecundationDate() != null) ? ProfilePool.getFecundationDate() : calculateDate(ProfilePool.getDeliveryDate(), PREF_FECUNDATION_DATE) );
	}
	
	/** 取得目前設定下，預估的生產日期  */
	public static Date getEstimatedChildbirthDate() {
		// The mirror of the above: the due date, else conception plus 280 days, else null.
		return ( (ProfilePool.getDeliveryDate() != null) ? ProfilePool.getDeliveryDate() : calculateDate(ProfilePool.getFecundationDate(), PREF_DELIVERY_DATE) );
	}
	
	/** 依據指定日期往前往後推算出另一個日期（受懷孕天數影響，產期也跟著被影響，所以公式要運算一下） */
	private static Date calculateDate(Date theDate, String dateType) {
		if(theDate==null)
			return null;
		Calendar cal = Calendar.getInstance();											//算出 預估懷孕或預產期的日期
		cal.setTime(theDate);
		if(dateType.equalsIgnoreCase(PREF_FECUNDATION_DATE)) {
			cal.add(Calendar.DAY_OF_YEAR, TOTAL_PREGNANCY_DAYS*-1);					//往前回算
		}else {
			cal.add(Calendar.DAY_OF_YEAR, TOTAL_PREGNANCY_DAYS*1);					//往後推算
		}
		return cal.getTime();
	}
	
	/////////////////////////////////
	
	/** 依據目前的懷孕日或產期 找出目前懷孕的週期 */
	public static int getCurrentWeekByPara(String fecundationDate, String deliveryDate) {
		int currWeek = 0;
		
		// Works from raw strings rather than the cached fields: a non-blank conception string is
		// used, else the due date string moved back 280 days. Returns 0 when no date parses, when
		// the date is not before now, or past week 40.
		if(fecundationDate!=null || deliveryDate!=null) {
			Date pregnancyDate;
			if(fecundationDate!=null && fecundationDate.trim().length()>0) {
				pregnancyDate = CommonProperties.transformToDate(fecundationDate);
			}else {
				pregnancyDate = calculateDate(CommonProperties.transformToDate(deliveryDate), PREF_FECUNDATION_DATE);
			}
			if(pregnancyDate!=null) {
				Calendar cal_fecundation = Calendar.getInstance();																//算出 預估懷孕或預產期的日期
				cal_fecundation.setTime(pregnancyDate);
				Calendar cal_now = Calendar.getInstance();	
	
				//判斷是否懷孕期間
				if(cal_fecundation.before(cal_now)) {
					long daysDiff = (cal_now.getTimeInMillis() - cal_fecundation.getTimeInMillis()) / (24*60*60*1000);	//至今日總共經歷多少天
					if(Math.ceil(daysDiff/7) <= 40) {
						currWeek = (int)Math.ceil(daysDiff/7);
					}
				}
			}
		}
		
		return currWeek;
	}
	
	/** 取回目前的個人基本資料 */
	public Bundle getProfile() {
		return this.getUserProfile();
	}
	
	/** 儲存個人基本資料 */
	public void saveProfile(Bundle profileObj) {
		if(profileObj != null)
			this.saveUserProfile(profileObj);
	}

}
