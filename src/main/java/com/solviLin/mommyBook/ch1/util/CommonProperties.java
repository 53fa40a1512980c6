/*
 * Shared constants for the app (preference and flag names, feed URLs, polling interval) plus
 * static helpers: date parsing and formatting with the yyyy/MM/dd pattern, a settings-page flag,
 * the zodiac sign for a birthday, and the Chinese zodiac animal name. Other classes parse stored
 * date strings through transformToDate, which returns null instead of throwing. The two
 * getConstellation overloads work as a pair: the Date form gives an index from 1 to 12, and the
 * int form turns it into a name.
 */
package com.solviLin.mommyBook.ch1.util;

import android.icu.util.ChineseCalendar;
import android.os.Build;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonProperties {
	public static final boolean isLogEnableAndAdmobTestEnable = false;					//若是開發版則設定 true，上架前則改為 false
	
	public static final String LICENSE_FLAG = "MommyBook_Free";
	
	public static final String logTagName = "MommyBook";
	public static final String PREFERENCE_NAME = "SolviLin.MommyBook";
	public static final String FLAG_DO_REFRESH = "FLAG_DO_REFRESH";
	public static final String FLAG_ENTER_NEW_WEEK = "FLAG_ENTER_NEW_WEEK";
	public static final String FLAG_CHANGE_REFRESH_RATE = "FLAG_CHANGE_REFRESH_RATE";
	public static final short refreshRateMidHours = 5;
	public static final int PAGE_TYPE_MAIN = 1;
	public static final int PAGE_TYPE_NEWS = 2;
	
	public static final int NOTIFICATION_ID = 0x00a8;		//mommyBook通知的 ID (用來清除通知所使用)
	
	public static final String htmlTestConnUrl = "http://www.feed-host.example/mommyBook/testConn.html";
	public static final String htmlArticleUrl = "http://www.feed-host.example/mommyBook/article.html";
	public static final String baseFeedUrl = "http://www.feed-host.example/mommyBook/mommyBook.xml";
	public static final long defaultPollingIntervalMilli = 18000000L;		//預設 5 小時
	
	public static final String gae_HtmlTestConnUrl = "http://www.feed-host.example/mommyBook/testConn.html";
	public static final String gae_HtmlArticleUrl = "http://article-app.example/MBArticle?week=";
	
	/**
	 * A static flag for the whole process; it holds only what setSettingPageStatus last set.
	 */
	private static boolean isSettingPage = false;
		
	public static boolean isDoSettingPage() {
		return isSettingPage;
	}

	public static void setSettingPageStatus(boolean doInSettingPage) {
		isSettingPage = doInSettingPage;
	}

	public static Date transformToDateAndDay(String dateStr) {
		return toDateByFormat(dateStr, "yyyy/MM/dd EEEE");
	}
	
	public static Date transformToDate(String dateStr) {
		return toDateByFormat(dateStr, "yyyy/MM/dd");
	}
	
	private static Date toDateByFormat(String dateStr, String dateFormat) {
		Date date = null;
		try {
			DateFormat fmtDateObj = new SimpleDateFormat(dateFormat);
			// Null, blank or unparseable text yields null. A new formatter is made on each call,
			// so no instance is shared. DateFormat.parse reads from the start of the text, so
			// anything after the date is ignored.
			if (dateStr != null && dateStr.trim().length() > 0)
				date = fmtDateObj.parse(dateStr);
		} catch (ParseException e) {}
		return date;
	}
	
	/** 轉換為星期幾 */
	public static String transformToDateDayString(Date date) {
		return toStringByFormat(date, "yyyy/MM/dd EEEE");
	}
		
	public static String transformToDateString(Date date) {
		return toStringByFormat(date, "yyyy/MM/dd");
	}
	
	private static String toStringByFormat(Date date, String dateFormat) {
		DateFormat fmtDateObj = new SimpleDateFormat(dateFormat);
		// A null date gives null. Day names from EEEE follow the default locale.
		return (date != null ? fmtDateObj.format(date) : null);
	}
	
	/** 取得生日星座 */
	public static int getConstellation(Date birthday) {
		String[] startDate = { "",		//對齊月份, 從 1 開始
								"01/21",		//水瓶座
								"02/20",		//雙魚座
								"03/21",		//白羊座
								"04/21",		//金牛座
								"05/22",		//雙子座
								"06/22",		//巨蟹座
								"07/23",		//獅子座
								"08/24",		//處女座
								"09/24",		//天秤座
								"10/24",		//天蠍座
								"11/23",		//射手座
								"12/22"};	//魔羯座
		Calendar calBirthday = Calendar.getInstance();
		Calendar calTemp = Calendar.getInstance();
		calBirthday.setTime(birthday);
		// Builds the start day of the sign that begins in the birthday's month, in the birthday's
		// year, as a yyyy/MM/dd string parsed at midnight.
		calTemp.setTime(CommonProperties.transformToDate(calBirthday.get(Calendar.YEAR) 
													  + "/" + startDate[calBirthday.get(Calendar.MONTH)+1]));
		
		int idxConstellation = calBirthday.get(Calendar.MONTH)+1;				//MONTH 是零開始, 星座索引從1開始
		// Before that boundary the previous sign applies, wrapping from 1 to 12. Day 10 of month 2
		// is before 02/20, giving 1; day 10 of month 1 is before 01/21, giving 12.
		if (calBirthday.before(calTemp)) {
			idxConstellation = (idxConstellation-1 < 1) ? 12 : idxConstellation-1; 
		}
		return idxConstellation;
	}
	
	/**
	 * 取得星座名稱
	 * @param monthIdx 星座
	 */
	public static String getConstellation(int monthIdx) {
		String[] constellation = {"",			//對齊星座編號, 從 1 開始
				"水瓶座",
				"雙魚座",
				"白羊座",
				"金牛座",
				"雙子座",
				"巨蟹座",
				"獅子座",
				"處女座",
				"天秤座",
				"天蠍座",
				"射手座",
				"魔羯座"};
		// monthIdx must be 1 to 12; 0 gives the empty string and anything else throws
		// ArrayIndexOutOfBoundsException.
		return constellation[monthIdx];
	}

	/**
	 *  取得生日屬相
	 */
	public static String getLunarAnimal(Date date) {
		String[] lunerAnimal = new String[13];
		lunerAnimal[0] = "";
		lunerAnimal[1] = "鼠兒";
		lunerAnimal[2] = "牛仔";
		lunerAnimal[3] = "虎兒";
		lunerAnimal[4] = "小兔子";
		lunerAnimal[5] = "龍寶貝";
		lunerAnimal[6] = "蛇寶貝";
		lunerAnimal[7] = "小馬";
		lunerAnimal[8] = "羊兒";
		lunerAnimal[9] = "小猴子";
		lunerAnimal[10] = "小雞";
		lunerAnimal[11] = "狗狗";
		lunerAnimal[12] = "小豬仔";
		int baseYear = 64;					//基準年 (民國年)
		int baseModVal = 4;					//基準年的屬相索引 (1~12)
		
		Calendar calBirthday = Calendar.getInstance();
		calBirthday.setTime(date);
		// Setting the time to midnight means that, in the comparisons with the midnight boundaries
		// below, a boundary day counts as inside its range.
		calBirthday.set(Calendar.HOUR_OF_DAY, 0);															//設定時間不計，將所有的時間都設定成0(上午)
		calBirthday.set(Calendar.MINUTE, 0);
		calBirthday.set(Calendar.SECOND, 0);
		calBirthday.set(Calendar.MILLISECOND, 0);
		// The year that the lunar year began in, so a birthday before the Lunar New Year counts in
		// the year before. ChineseCalendar comes with API 24; older systems use the calendar year.
		int year = (Build.VERSION.SDK_INT >= 24) ? new ChineseCalendar(calBirthday.getTime()).get(ChineseCalendar.EXTENDED_YEAR) - 2637
				: calBirthday.get(Calendar.YEAR);
		// Steps from base index 4 by the distance to base year 64 modulo 12, forward for later
		// years and backward for earlier ones. Example: year - 1911 = 102 gives 38 % 12 = 2 steps
		// forward, index 6; year - 1911 = 59 gives 5 steps back (3, 2, 1, 12), ending at index 11.
		int modVal = (Math.abs(year - 1911 - baseYear) % 12);
		int j=baseModVal;
		int i = 1;
		while(i<=modVal) {																					//由基準年找出目前歲次
			if( (year - 1911) > baseYear )	{
				j = ((j+1)>12) ? 1 : (j+1);
			}else {
				j = ((j-1)<1) ? 12 : (j-1);
			}
			i++;
		}
		
		/* 例外：若為正好要過年時期，新的一歲尚未開始，要以前一個屬相來計算 */
		Calendar calTemp12 = Calendar.getInstance();
		// Calendar months are zero-based, so 1 means February. Before the first boundary or after
		// the last one, the index comes from the year found above.
		Calendar calTemp13 = Calendar.getInstance();
		Calendar calTemp14 = Calendar.getInstance();
		Calendar calTemp15 = Calendar.getInstance();
		Calendar calTemp16 = Calendar.getInstance();
		calTemp12.set(2012, 0, 23, 0, 0, 0); calTemp12.set(Calendar.MILLISECOND, 0);
		calTemp13.set(2013, 1, 10, 0, 0, 0); calTemp13.set(Calendar.MILLISECOND, 0);
		calTemp14.set(2014, 0, 31, 0, 0, 0); calTemp14.set(Calendar.MILLISECOND, 0);
		calTemp15.set(2015, 1, 19, 0, 0, 0); calTemp15.set(Calendar.MILLISECOND, 0);
		calTemp16.set(2016, 1, 8, 0, 0, 0); calTemp16.set(Calendar.MILLISECOND, 0);
		// Each range includes its own start and excludes the next start, and overrides the
		// computed index for birthdays inside it.
		if(calBirthday.compareTo(calTemp12) >= 0 && calBirthday.compareTo(calTemp13) < 0) {
			return lunerAnimal[5];		//2012年
		}else if(calBirthday.compareTo(calTemp13) >= 0 && calBirthday.compareTo(calTemp14) < 0) {
			return lunerAnimal[6];		//2013年
		}else if(calBirthday.compareTo(calTemp14) >= 0 && calBirthday.compareTo(calTemp15) < 0) {
			return lunerAnimal[7];		//2014年
		}else if(calBirthday.compareTo(calTemp15) >= 0 && calBirthday.compareTo(calTemp16) < 0) {
			return lunerAnimal[8];		//2015年
		}else {
			return lunerAnimal[j];
		}
		
	}
}
