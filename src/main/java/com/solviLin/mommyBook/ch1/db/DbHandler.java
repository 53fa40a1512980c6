/*
 * SQLiteOpenHelper for the app database at schema version 2. onCreate builds the gestation, news,
 * profile and sysInfo tables on first open, and onUpgrade migrates older files. The pool classes
 * obtain their writable SQLiteDatabase through it.
 */
package com.solviLin.mommyBook.ch1.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = "mommybook_db";

	public DbHandler(Context context) {  
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 *  gestation
	 *  [description] 記錄孕期的資訊 (孕期1~10個月)
	 *  
	 *  news  
	 *  [description] 計錄新聞消息
	 *  
	 *  profile         
	 *  [description] 使用者資訊 
	 *  
	 *  sysInfo
	 *  [description] 記錄app相關資訊 (最後一次更新app資訊的日期)       
	 *  
	 */           
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("create table gestation (" +
		           "id INTEGER primary key, " +
				   "monthNo INTEGER not null, " +
		           "weekNo INTEGER not null, " +
		           "summary Text not null, " +
				   "checklist Text not null, " + 
		           "babyStatus Text null, " +
		           "suggestion Text not null)");

		db.execSQL("create table news (" +
				   "id INTEGER primary key, " +
		           "title Text not null, " +
		           "startDate Text not null, " +
		           "endDate Text not null, " +
				   "description Text not null, " +
		           "newsType text not null, " +
		           "link Text null)");

		// nickname is the primary key, so a second insert with the same nickname fails.
		db.execSQL("create table profile (" + 
				   "nickname Text primary key, " +
				   "fecundation_date Text not null, " +
		           "delivery_date Text not null, " +
		           "refresh_rate INTEGER not null," + 
				   "curr_week INTEGER null)");

		db.execSQL("create table sysInfo (" +
				   "id INTEGER primary key, " +
				   "last_upd_date Text null " + 
		           ")");
	}
  
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// A version 1 database gets the newsType column, with a single-space default so the not
		// null rule holds for any existing rows. It then loses all news rows and every sysInfo row
		// holding a date, so the stored last-update date is gone after the upgrade.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE news  ADD COLUMN newsType text not null DEFAULT ' ' ;");
			db.execSQL("DELETE FROM news;");
			db.execSQL("DELETE FROM sysInfo where last_upd_date is not NULL;");
		} 
	} 
	
}
