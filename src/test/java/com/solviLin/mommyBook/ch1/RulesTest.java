/*
 * Unit tests for the date rules: the pregnancy month, week and days left from either the
 * last-period or the delivery date, and the week number from stored strings. They also check the
 * star sign and lunar animal of a date, and the database upgrade from version 1. Dates are built
 * relative to now in whole days, so the results do not depend on when the tests run.
 */
package com.solviLin.mommyBook.ch1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solviLin.mommyBook.ch1.db.NewsPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.util.CommonProperties;

import org.junit.Test;

import java.util.Date;

public class RulesTest extends AppTestBase {

	private static Date day(String date) {
		return CommonProperties.transformToDate(date);
	}

	/**
	 * DAY is a long, so days * DAY is computed in long arithmetic and large offsets do not
	 * overflow an int.
	 */
	private static String daysFromNow(int days) {
		return CommonProperties.transformToDateString(new Date(System.currentTimeMillis() + days * DAY));
	}

	/**
	 * Weeks and days are read with get, so a missing key prints as null in the joined text.
	 */
	private static String monthInfo() {
		Bundle info = ProfilePool.getCurrentMonthInfo();
		return info.getInt("month") + "/" + info.get("weeks") + "/" + info.get("days");
	}

	@Test
	public void currentMonthInfoFromEitherDate() {
		ProfilePool.setFecundationDate(day(daysFromNow(-200)));
		// Two hundred days since the period gives month 7, week 28 (200 / 7 = 28.57, rounded down)
		// and 80 days left. A delivery date 80 days ahead gives the same result, so the two dates
		// are treated as 280 days apart.
		assertEquals("7/28/80", monthInfo());
		ProfilePool.setFecundationDate(null);
		ProfilePool.setDeliveryDate(day(daysFromNow(80)));
		assertEquals("7/28/80", monthInfo());
		ProfilePool.setDeliveryDate(null);
		ProfilePool.setFecundationDate(day(daysFromNow(3)));
		// A period date in the future gives month 0 with no week or day entries. A date 290 days
		// back, past the 280-day span, gives month 10, also without them.
		assertEquals("0/null/null", monthInfo());
		ProfilePool.setFecundationDate(day(daysFromNow(-290)));
		assertEquals("10/null/null", monthInfo());
		ProfilePool.setFecundationDate(day(daysFromNow(-3)));
		// Three days in gives week 0 (3 / 7 rounds down), 277 days left and month 1.
		assertEquals("1/0/277", monthInfo());
	}

	@Test
	public void currentWeekByParaPrefersTheFecundationDate() {
		// When both strings are set, the period date wins: 70 days ago is week 10, although a
		// delivery date 30 days ahead would give 250 days, or week 35.
		assertEquals(10, ProfilePool.getCurrentWeekByPara(daysFromNow(-70), daysFromNow(30)));
		// An empty period string falls back to the delivery date: 70 days ahead means 210 days in,
		// or week 30.
		assertEquals(30, ProfilePool.getCurrentWeekByPara("", daysFromNow(70)));
		// A future period date, one past the span, and null strings all give week 0.
		assertEquals(0, ProfilePool.getCurrentWeekByPara(daysFromNow(5), ""));
		assertEquals(0, ProfilePool.getCurrentWeekByPara(daysFromNow(-290), ""));
		assertEquals(0, ProfilePool.getCurrentWeekByPara(null, null));
	}

	@Test
	public void constellationChangesOnItsFirstDay() {
		// Each pair of adjacent days straddles a sign boundary, so a start day that is off by one
		// fails one side of a pair.
		assertEquals(12, CommonProperties.getConstellation(day("2026/01/20")));
		assertEquals(1, CommonProperties.getConstellation(day("2026/01/21")));
		assertEquals(11, CommonProperties.getConstellation(day("2026/12/21")));
		assertEquals(12, CommonProperties.getConstellation(day("2026/12/22")));
		assertEquals("魔羯座", CommonProperties.getConstellation(12));
	}

	@Test
	public void lunarAnimalFollowsTheLunarNewYear() {
		// The adjacent pairs fall around the lunar new year rather than the calendar year's start,
		// so the animal must change on the lunar date.
		assertEquals("小兔子", CommonProperties.getLunarAnimal(day("1975/06/01")));
		assertEquals("虎兒", CommonProperties.getLunarAnimal(day("1974/06/01")));
		assertEquals("狗狗", CommonProperties.getLunarAnimal(day("1970/06/01")));
		assertEquals("龍寶貝", CommonProperties.getLunarAnimal(day("2013/02/09")));
		assertEquals("蛇寶貝", CommonProperties.getLunarAnimal(day("2013/02/10")));
		assertEquals("羊兒", CommonProperties.getLunarAnimal(day("2016/02/07")));
		assertEquals("小猴子", CommonProperties.getLunarAnimal(day("2016/02/08")));
		assertEquals("蛇寶貝", CommonProperties.getLunarAnimal(day("2026/02/16")));
		assertEquals("小馬", CommonProperties.getLunarAnimal(day("2026/02/17")));
	}

	@Test
	public void upgradeFromVersionOneEmptiesNewsAndKeepsTheProfile() {
		// Builds the version-1 schema by hand under the app's database name, with a row in each
		// table except gestation, so that opening NewsPool runs the upgrade.
		SQLiteDatabase old = app.openOrCreateDatabase("mommybook_db", 0, null);
		old.execSQL("create table gestation (id INTEGER primary key, monthNo INTEGER not null, weekNo INTEGER not null, "
				+ "summary Text not null, checklist Text not null, babyStatus Text null, suggestion Text not null)");
		old.execSQL("create table news (id INTEGER primary key, title Text not null, startDate Text not null, "
				+ "endDate Text not null, description Text not null, link Text null)");
		old.execSQL("create table profile (nickname Text primary key, fecundation_date Text not null, "
				+ "delivery_date Text not null, refresh_rate INTEGER not null, curr_week INTEGER null)");
		old.execSQL("create table sysInfo (id INTEGER primary key, last_upd_date Text null)");
		old.execSQL("insert into news values (?, ?, ?, ?, ?, ?)", new Object[] {1, "舊新聞", "2012/01/01", "", "", ""});
		old.execSQL("insert into profile values (?, ?, ?, ?, ?)", new Object[] {"小美", "2026/10/01", "", 5, 8});
		old.execSQL("insert into sysInfo values (?, ?)", new Object[] {1, "2012/01/01"});
		// Recording version 1 in the file is what marks it as old for the open that follows.
		old.setVersion(1);
		old.close();

		NewsPool pool = new NewsPool(app);
		// After the upgrade, the news rows and the last update date are gone, while the profile's
		// nickname and week count remain.
		assertEquals(0, pool.getCountOfNewsInfo());
		assertNull(pool.getSysLastUpdDate());
		assertEquals(8, pool.getProfile().getInt("weeks"));
		assertEquals("小美", pool.getProfile().getString("nick_name"));
		assertFalse(pool.getNewsCategory().length > 0);
		pool.close();
	}
}
