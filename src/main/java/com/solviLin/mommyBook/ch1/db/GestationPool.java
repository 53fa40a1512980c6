/*
 * Weekly pregnancy content store: initImport fills the gestation table from ten text assets, and
 * the getters read it back as Bundles keyed by the public constants. Lookups go either by month,
 * returning up to four summaries, or by week, returning all four text fields. Each instance opens
 * its own writable database through a DbHandler in the constructor and must be closed with close,
 * after which db and dbHandler are null. isInitImportNecessary is the check for an empty table
 * before running initImport. Profile calls pass through to the inherited BasicPool methods.
 */
package com.solviLin.mommyBook.ch1.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GestationPool extends BasicPool {

	/* - -------------------------------  Constant  Begin ------------------------------- - */
	
	private static final String sql4GetSummaryByMonth = "select summary, weekNo from gestation where monthNo = ? order by weekNo asc";
	private static final String sql4GetSummaryByWeek = "select * from gestation where weekNo = ?";
	private static final String sql4CleanRecords = "delete from gestation";
	private static final String sql4IsInitImportNecessary = "select * from gestation";
	private static final String sql4InitImport = "insert into gestation(id, monthNo, weekNo, summary, checklist, babyStatus, suggestion) values(?, ?, ?, ?, ?, ?, ?)";

	// 月資訊 KEY 值設定
	public static final String MONTY_SUMMARY_W1 = "MONTY_SUMMARY_W1";
	public static final String MONTY_SUMMARY_W2 = "MONTY_SUMMARY_W2";
	public static final String MONTY_SUMMARY_W3 = "MONTY_SUMMARY_W3";
	public static final String MONTY_SUMMARY_W4 = "MONTY_SUMMARY_W4";
	
	// 週資訊 KEY 值設定
	public static final String WEEK_SUMMARY = "WEEK_SUMMARY";
	public static final String WEEK_CHECKLIST = "WEEK_CHECKLIST";
	public static final String WEEK_BABY_STATUS = "WEEK_BABY_STATUS";
	public static final String WEEK_SUGGESTION = "WEEK_SUGGESTION";
	
	/* - -------------------------------  Constant  End --------------------------------- - */


	/* - -------------------------------  Variable Begin ------------------------------- - */

	private DbHandler dbHandler;
	
	/* - -------------------------------  Variable  End --------------------------------- - */


	/* - -------------------------------  Constructor Begin ------------------------------ - */

	public GestationPool(Context context) {
		this.dbHandler = new DbHandler(context);
		this.db = this.dbHandler.getWritableDatabase();
	}

	/* - -------------------------------  Constructor End -------------------------------- - */


	/* - -------------------------------  Business  Begin -------------------------------- - */

	public void close() {
		if (this.db != null) {
			try {
				this.db.close();
			} catch (Exception e) {
				// nothing
			}
		}
		this.db = null;

		this.dbHandler.close();
		this.dbHandler = null;
	}

	public Bundle getSummaryByMonth(int month) {

		Bundle dataObj = new Bundle();

		Cursor cursor = null; 

		try {
			cursor = this.db.rawQuery(sql4GetSummaryByMonth, 
					                  new String[]{String.valueOf(month)});

			// Keys follow row position, not the stored weekNo. For month 2 with rows of weekNo 5,
			// 6, 7 and 8, they land in W1 to W4 in that order because the query sorts by weekNo; a
			// fifth row falls through the switch and is dropped.
			int weekNo = 1;
			while (cursor.moveToNext()) {
				switch (weekNo++) {
					case 1: 
						dataObj.putString(MONTY_SUMMARY_W1, cursor.getString(cursor.getColumnIndex("summary")));
						break;
					case 2:
						dataObj.putString(MONTY_SUMMARY_W2, cursor.getString(cursor.getColumnIndex("summary")));
						break;
					case 3:
						dataObj.putString(MONTY_SUMMARY_W3, cursor.getString(cursor.getColumnIndex("summary")));
						break;
					case 4:
						dataObj.putString(MONTY_SUMMARY_W4, cursor.getString(cursor.getColumnIndex("summary")));
						break;
				}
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

		return dataObj;

	}

	public Bundle getSummaryByWeek(int week) {

		Bundle dataObj = new Bundle();

		Cursor cursor = null; 

		try {
			cursor = this.db.rawQuery(sql4GetSummaryByWeek, 
					                  new String[]{String.valueOf(week)});			

			// weekNo has no unique constraint, so if several rows match, the last one's texts are
			// kept; no match leaves the Bundle empty.
			while (cursor.moveToNext()) {
				dataObj.putString(WEEK_SUMMARY, cursor.getString(cursor.getColumnIndex("summary")));
				dataObj.putString(WEEK_CHECKLIST, cursor.getString(cursor.getColumnIndex("checklist")));
				dataObj.putString(WEEK_BABY_STATUS, cursor.getString(cursor.getColumnIndex("babyStatus")));
				dataObj.putString(WEEK_SUGGESTION, cursor.getString(cursor.getColumnIndex("suggestion")));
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

		return dataObj;
	}

	public boolean isInitImportNecessary() {

		boolean rtn = false;

		Cursor cursor = null; 

		try {
			cursor = this.db.rawQuery(sql4IsInitImportNecessary, null);

			// Only the row count matters: an empty gestation table means the import has not run.
			int recordCount = cursor.getCount();
			rtn = (recordCount <= 0);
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

	// 從 assets 的 raw.m1 ~ raw.m10 匯入各月份的週資訊
	public void initImport(Context context) {

		AssetManager am = context.getAssets();

		String fileName = "raw.m";

		BufferedReader br = null;	
		// seqNo and weekNo are not reset per file, so ids and week numbers run on across all ten
		// months. If m1 holds four blocks, the first block of m2 is stored as id 5, week 5.
		short seqNo = 1;
		int weekNo = 1;

		// Existing rows are wiped first, so a repeat import replaces rather than duplicates the
		// data.
		this.db.execSQL(sql4CleanRecords);

		for (short idx = 1; idx <= 10; idx++) {

			try {
				// An IOException from opening or reading a file ends only that file's work; the
				// loop moves on to the next month.
				br = new BufferedReader(new InputStreamReader(am.open(fileName + String.valueOf(idx)), "UTF-8")); 
				// A file whose reader is not ready is skipped without inserting anything.
				if (br != null && br.ready()) {

					Bundle dataObj = new Bundle();									
					for (String data = null; (data=br.readLine()) != null; ) {
						if (data.trim().length() > 0) {
							// An [end] line writes the fields gathered since the previous [end]
							// and then clears them. An [end] with nothing gathered is ignored, and
							// fields after the last [end] in a file are never written. Missing
							// fields are bound as null, which the not null columns reject, except
							// babyStatus.
							if (data.equalsIgnoreCase("[end]") && dataObj.size() > 0) {
								this.db.execSQL(sql4InitImport,
										        new Object[]{(seqNo++), 
															 idx, 
							                                 (weekNo++),
							                                 dataObj.getString("summary"),
							                                 dataObj.getString("checklist"),
							                                 dataObj.getString("babyStatus"),
							                                 dataObj.getString("suggestion")});
								dataObj.clear();
							} else if (data.startsWith("[summary]")) {
								// The tag is cut off and the rest of the line is kept as-is; lines
								// matching no tag are ignored.
								dataObj.putString("summary", data.substring("[summary]".length()));
							} else if (data.startsWith("[checklist]")) {
								dataObj.putString("checklist", data.substring("[checklist]".length()));									
							} else if (data.startsWith("[babyStatus]")) {
								dataObj.putString("babyStatus", data.substring("[babyStatus]".length()));
							} else if (data.startsWith("[suggestion]")) {
								dataObj.putString("suggestion", data.substring("[suggestion]".length()));									
							}
						}
					}
				}
			} catch (IOException e) {
				// nothing
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// nothing
					} 
				}
			}
		}			
	}

	public Bundle getProfile() {
		return this.getUserProfile();
	}

	public void saveProfile(Bundle profileObj) {
		if (profileObj != null) {
			this.saveUserProfile(profileObj);
		}
	}
	
	/* - -------------------------------  Business  End ---------------------------------- - */
}
