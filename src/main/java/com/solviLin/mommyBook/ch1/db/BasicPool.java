/*
 * Shared SQLite access for the profile and sysInfo tables, used by subclasses that must assign the
 * protected db handle before any other call. Reads turn rows into Bundle entries whose keys differ
 * from the column names (nickname becomes nick_name, refresh_rate becomes refresh_date_rate,
 * curr_week becomes weeks). The save methods read the same Bundle keys back, so a profile can
 * round-trip through getUserProfile and saveUserProfile. Every query closes its cursor in a
 * finally block, even when the read throws.
 */
package com.solviLin.mommyBook.ch1.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public class BasicPool {

	/* - -------------------------------  Constant  Begin ------------------------------- - */

	protected static final String basic4GetUserProfile = "select * from profile";
	protected static final String basic4SaveUserProfile_1 = "update profile set nickname=?, fecundation_date=?, delivery_date=?, refresh_rate=?, curr_week=?";
	protected static final String basic4SaveUserProfile_2 = "insert into profile (nickname, fecundation_date, delivery_date, refresh_rate, curr_week) values (?, ?, ?, ?, ?)";
	protected static final String basic4SaveUserCurrWeek = "update profile set curr_week=?";
	protected static final String basic4SaveAppSysLastUpdDate_1 = "delete from sysInfo";
	protected static final String basic4SaveAppSysLastUpdDate_2 = "insert into sysInfo(id, last_upd_date) values(?, ?)";
	protected static final String basic4GetAppSysLastUpdDate = "select * from sysInfo";
	
	/* - -------------------------------  Constant  End -------------------------------- - */


	/* - -------------------------------  Variable Begin ------------------------------- - */

	protected SQLiteDatabase db;

	/* - -------------------------------  Variable End --------------------------------- - */


	/* - -------------------------------  Business  Begin ------------------------------ - */

	public boolean isDatabaseOpen() {
		// Stays false when db is null or when isOpen throws, so callers get a plain answer instead
		// of an exception.
		boolean rtn = false;
		if (this.db != null) {
			try {
				rtn = this.db.isOpen();
			} catch (Exception e) {
				// nothing
			}
		}
		return rtn;
	}

	protected Bundle getUserProfile() {
		Bundle profileObj = new Bundle();
		Cursor cursor = null; 
		try {
			cursor = this.db.rawQuery(basic4GetUserProfile, null);
			// Each row overwrites the same keys, so with several profile rows the last one wins;
			// with no rows the Bundle stays empty, which saveUserProfile reads as no stored
			// profile.
			while (cursor.moveToNext()) {
				profileObj.putString("nick_name", cursor.getString(cursor.getColumnIndex("nickname")));
				profileObj.putString("fecundation_date", cursor.getString(cursor.getColumnIndex("fecundation_date")));
				profileObj.putString("delivery_date", cursor.getString(cursor.getColumnIndex("delivery_date")));
				profileObj.putShort("refresh_date_rate", cursor.getShort(cursor.getColumnIndex("refresh_rate")));
				// A null curr_week is stored in the Bundle as -1 rather than 0.
				profileObj.putInt("weeks", cursor.isNull(cursor.getColumnIndex("curr_week")) ? -1 : cursor.getInt(cursor.getColumnIndex("curr_week")));
			}
		} finally {
			if (cursor != null) {
				try {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					// nothing
				}
			}
		}
		return profileObj;
	}

	protected void saveUserProfile(Bundle profileObj) {
		if (profileObj != null) {
			// A non-empty getUserProfile result picks the update, which has no where clause and so
			// sets every profile row; otherwise the insert runs. Null dates become empty strings
			// because those columns are declared not null, and a weeks value that is 0, negative
			// or missing becomes -1.
			this.db.execSQL((this.getUserProfile().size() > 0 ? basic4SaveUserProfile_1 : 
				                                                basic4SaveUserProfile_2), 
					        new Object[]{  
					        	profileObj.getString("nick_name"),
							    ((profileObj.getString("fecundation_date") != null ? profileObj.getString("fecundation_date") : "")), 
							    ((profileObj.getString("delivery_date") != null ? profileObj.getString("delivery_date") : "")),
							    Short.valueOf(profileObj.getShort("refresh_date_rate")),
							    Integer.valueOf((profileObj.getInt("weeks") > 0 ? profileObj.getInt("weeks") : -1))});
		}
	}
	
	protected void saveUserCurrWeek(Bundle profileObj) {
		if (profileObj != null) {
			this.db.execSQL(basic4SaveUserCurrWeek, 
					        new Object[]{(profileObj.getInt("weeks") > 0 ? profileObj.getInt("weeks") : -1)});
		}
	}
	
	protected void saveAppSysLastUpdDate(String lastDate) {
		if (lastDate != null) {
			int serialNo = 0;
			
			// Deleting first and then inserting with id 1 keeps sysInfo at one row at most;
			// serialNo is always 1 here.
			this.db.execSQL(basic4SaveAppSysLastUpdDate_1);			
			this.db.execSQL(basic4SaveAppSysLastUpdDate_2,
					        new Object[]{(++serialNo), lastDate});
		}		
	}
	
	protected String getAppSysLastUpdDate() {
		String rtn = null;
		Cursor cursor = null; 
		
		try {
			cursor = this.db.rawQuery(basic4GetAppSysLastUpdDate, null);
			// Only the first row is read; an empty table returns null.
			if (cursor.moveToNext()) {
				rtn = cursor.getString(cursor.getColumnIndex("last_upd_date"));
			}
		} finally {
			if (cursor != null) {
				try {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					// nothing
				}
			}
		}		
		return rtn;
	}
	
	/* - -------------------------------  Business  End -------------------------------- - */
	
}
