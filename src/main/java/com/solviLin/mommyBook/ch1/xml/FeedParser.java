/*
 * Contract for fetching a feed and turning it into messages.
 */
package com.solviLin.mommyBook.ch1.xml;

import com.solviLin.mommyBook.ch1.db.dto.BaseMessage;

import java.util.List;

public interface FeedParser {
	List<BaseMessage> parse() throws Exception;
}
