package com.solviLin.mommyBook.ch1.xml;

/** 
 * 게시판 정보를 가지고 parsing을 할지? newsChannel에 대한 정보를를 가지고 parsing을 할지에 대한 type 값을 둔다.
 */
public final class ParseType {
	/**
	 * Selects the branch in XmlSaxFeedParser.parse. Any other value yields an empty list.
	 */
	public static final int mommyBook = 0x0001;
	public static final int newsChannel = 0x0002;
}
