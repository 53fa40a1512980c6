/*
 * News store with an in-memory cache: getNewsInfo loads the news table into the newsInfo list once
 * and then serves that list until close clears it, while setNewsInfo replaces both the table and
 * the cache. Whether a message opens in a browser is kept inside the startDate column as a
 * browser_ prefix, added by update and removed again when rows are read. Like GestationPool, it
 * opens its own database in the constructor. It forwards profile, current-week and
 * last-update-date calls to BasicPool.
 */
package com.solviLin.mommyBook.ch1.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.solviLin.mommyBook.ch1.db.dto.BaseMessage;
import com.solviLin.mommyBook.ch1.db.dto.NewsChannelMessage;

import java.util.LinkedList;
import java.util.List;

public class NewsPool extends BasicPool {
	
	/* - -------------------------------  Constant  Begin ------------------------------- - */

	private static final String sql4GetNewsInfo = "select * from news order by id";
	private static final String sql4GetNewsCategory = "SELECT distinct newsType FROM news order by id";
	private static final String sql4Update_1 = "delete from news";
	private static final String sql4Update_2 = "insert into news(id, title, startDate, endDate, description, link, newsType) values(?, ?, ?, ?, ?, ?, ?)";
    private static final String sql4GetCountOfNewsInfo = "select count(*) from news";

	/* - -------------------------------  Constant  End --------------------------------- - */


	/* - -------------------------------  Variable Begin ------------------------------- - */

	private DbHandler dbHandler;
	// 新聞資訊緩存
	private List<BaseMessage> newsInfo = new LinkedList<BaseMessage>();
	
	/* - -------------------------------  Variable  End --------------------------------- - */


	/* - -------------------------------  Constructor Begin ------------------------------ - */

	public NewsPool(Context context) {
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
		
		this.newsInfo.clear();
	}

	// 資料庫中的新聞筆數 (緩存已有資料時回傳 0)
	public int getCountOfNewsInfo() {
		
		int rest = 0;
		
		if( newsInfo.size() == 0 ){
		
			Cursor cursor = null;
			try {
					cursor = this.db.rawQuery(sql4GetCountOfNewsInfo,  null);	
					
					while (cursor.moveToNext()) {
						rest = cursor.getInt(0);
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
		
		}
		
		return rest;
		
	}

	public List<BaseMessage> getNewsInfo() {
		// An empty cache triggers a reload on each call, so an empty table is queried every time.
		if( newsInfo.size() == 0 ){
			Cursor cursor = null; 
			try {
					cursor = this.db.rawQuery(sql4GetNewsInfo,  null);	
		
					while (cursor.moveToNext()) {
						NewsChannelMessage msg = new NewsChannelMessage();
						msg.setTitle(cursor.getString(cursor.getColumnIndex("title")));
						msg.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
						msg.setDescription(cursor.getString(cursor.getColumnIndex("description")));
						msg.setLink(cursor.getString(cursor.getColumnIndex("link")));
						msg.setNewsType(cursor.getString(cursor.getColumnIndex("newsType")));
						String startDate = cursor.getString(cursor.getColumnIndex("startDate"));
						// 以瀏覽器開啟的新聞，startDate 前綴為 "browser_"
						if(startDate.startsWith("browser")){
							msg.setViewMethod("browser");
							// Everything up to the first underscore is dropped, so browser_X gives
							// X; with no underscore, indexOf returns -1 and the whole string
							// stays.
							startDate = startDate.substring(startDate.indexOf("_") + 1);
						}else {
							msg.setViewMethod("");
						}
						msg.setStartDate(startDate);
						newsInfo.add(msg);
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
		}
		
		return this.newsInfo;
	}
	
	public String[] getNewsCategory(){
	
		List<String> newsTypeList = new LinkedList<String>();
		
		Cursor cursor = null; 
		
		try {
		
		// One entry per distinct newsType, in the order SQLite returns them.
		cursor = this.db.rawQuery(sql4GetNewsCategory,  null);	
		
		while (cursor.moveToNext()) {
			newsTypeList.add(cursor.getString(cursor.getColumnIndex("newsType")));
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
		
		//將List轉換成String[]
		String[] resultCategory = new String[newsTypeList.size()];
		
		for( int i = 0; i < newsTypeList.size(); i++ ){
			resultCategory[i] = newsTypeList.get(i);
		}
		
		return resultCategory;
	
	}
	
	public List<BaseMessage> getNewsInfo(List<String> newsType) {
		// The cache is loaded first so that filtering works before any explicit getNewsInfo call.
		// A null or empty filter, or an empty cache, returns the cache list itself, so changes to
		// the result change the cache. Otherwise a new list holds the messages whose trimmed
		// newsType is in the filter; for example, a stored type of "health " matches a filter
		// entry "health".
		List<BaseMessage> tempNewsInfo = null;
		this.getNewsInfo();
		if( newsType != null && newsType.size() != 0 && this.newsInfo.size() != 0 ){
			tempNewsInfo = new LinkedList<BaseMessage>();
			for( BaseMessage msg : newsInfo ){
				// Each cached message is cast to NewsChannelMessage, which holds for every entry
				// that getNewsInfo and setNewsInfo put there.
				if( newsType.contains(((NewsChannelMessage)msg).getNewsType().trim())){
						tempNewsInfo.add(msg);
				}
			}
		}else {
			tempNewsInfo = this.newsInfo;
		}
		return tempNewsInfo;
	}
	
	public void setNewsInfo(List<BaseMessage> newsInfo) {
		// The table is rewritten before the cache is replaced, so a failing insert leaves the old
		// cache in place.
		this.update(newsInfo);
		// 以新資料取代緩存
		this.newsInfo.clear();
		this.newsInfo.addAll(newsInfo);
	}

	private void update(List<BaseMessage> newsInfo) {

		// The table is emptied and rows are inserted with ids from 1 in list order, which is the
		// order getNewsInfo reads them back by id. Every element must be a NewsChannelMessage with
		// a non-null viewMethod. A view method of browser, in any letter case or with surrounding
		// spaces, prefixes startDate with browser_, so start date X is stored as browser_X.
		int serialNo = 0;

		this.db.execSQL(sql4Update_1);

		for( BaseMessage msg : newsInfo ){
			NewsChannelMessage newsMsg = (NewsChannelMessage)msg;
			this.db.execSQL(sql4Update_2, 
					              new Object[]{(++serialNo),
								   			   newsMsg.getTitle(),
								   			   newsMsg.getViewMethod().trim().equalsIgnoreCase("browser")?"browser_"+newsMsg.getStartDate():newsMsg.getStartDate(),
								   			   newsMsg.getEndDate(),
								   			   newsMsg.getDescription(),
								   			   newsMsg.getLink(),
								   			   newsMsg.getNewsType()});
		}
	}
	
	public Bundle getProfile() {
		return this.getUserProfile();
	}

	public void saveCurrWeek(Bundle profileObj) {
		if (profileObj != null) {
			this.saveUserCurrWeek(profileObj);
		}
	}

	public void saveProfile(Bundle profileObj) {
		if (profileObj != null) {
			this.saveUserProfile(profileObj);
		}
	}

	public void saveSysLastUpdDate(String lastDate) {
		this.saveAppSysLastUpdDate(lastDate);
	}

	public String getSysLastUpdDate() {
		return this.getAppSysLastUpdDate();
	}

	/* - -------------------------------  Business  End ---------------------------------- - */

}
