/*
 * Holds the XML tag names and fixed text values shared by the feed parsers, and opens the
 * configured address as a stream. The constructor stores the parse mode and turns the string into
 * a URL, rethrowing a malformed address as an unchecked exception. Subclasses read parseType to
 * pick which tag tree to match, then call getInputStream to fetch the document. getInputStream
 * returns null when opening fails, so callers check for null before parsing.
 */
package com.solviLin.mommyBook.ch1.xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class BaseFeedParser implements FeedParser {
	
	/**
	 * Tag names under the mommyBook root; the indented constants are its direct children.
	 */
	public static final String MAIN_ROOT = "mommyBook";				
		public static final String MAIN_NEWS_CHANNEL = "newsChannel";			
		public static final String MAIN_SYSTEM_INFO = "systemInfo";				
	
	public static final String NEWS_ROOT = "newsChannel";			
		public static final String NEWS_ITEM = "item";				
		
	public static final String MAIN_NEWS_CHANNEL_LATEST_DATE = "latestDate";	
	public static final String MAIN_NEWS_CHANNEL_LATEST_XML = "latestXml";		
	public static final String MAIN_SYSTEM_INFO_NOTICE = "notice";				
	
	public static final String NEWS_DESC = "description";		
		public static final String NEWS_END_DATE = "endDate";		
		public static final String NEWS_START_DATE = "startDate";	
		public static final String NEWS_LINK = "link";				
		public static final String NEWS_TITLE = "title";				
		public static final String NEWS_DATA_TYPE = "newsType";		
		public static final String NEWS_VIEW_METHOD = "viewMethod";	
		public static final String NEWS_OWNER = "newsOwner";		
	
	/**
	 * Expected text of the newsOwner and viewMethod tags; the SAX parser drops items whose owner
	 * is babybook.
	 */
	public static final String NEWS_OWNER_MOMMYBOOK = "mommybook";	
	public static final String NEWS_OWNER_BABYBOOK = "babybook";	
	public static final String NEWS_VIEW_METHOD_BROWSER = "browser";  
	public static final String NEWS_VIEW_METHOD_EMBEDDED = "embedded";  

	/**
	 * Mode value from ParseType, 0x0001 for the main document or 0x0002 for the news channel.
	 */
	protected int parseType = 0;
	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl,int type){
		this.parseType = type;
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	protected InputStream getInputStream() {
		InputStream stream = null;
		try {
			URLConnection urlConn = feedUrl.openConnection();  
			// 1000*60 = 60000 ms, a 60 second limit on connecting only.
			urlConn.setConnectTimeout(1000*60);
			stream = urlConn.getInputStream();		   
		} catch (Exception e) {
			
		}
		// Any exception while opening or connecting leaves this null.
		return stream;
	}
}
