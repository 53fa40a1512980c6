/*
 * Parses a remote UTF-8 XML document into message objects with Android SAX element listeners,
 * choosing the tag tree by parseType. In mommyBook mode one MommyBookMessage is filled from the
 * latestDate, latestXml and notice text, and its copy is added when the root closes. In
 * newsChannel mode one NewsChannelMessage is reused for every item: setters run as each child tag
 * closes, and a copy is added when the item closes unless its owner is babybook. The result is the
 * list, or null when the stream could not be opened, and the stream is closed in finally.
 */
package com.solviLin.mommyBook.ch1.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.solviLin.mommyBook.ch1.db.dto.BaseMessage;
import com.solviLin.mommyBook.ch1.db.dto.MommyBookMessage;
import com.solviLin.mommyBook.ch1.db.dto.NewsChannelMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** 
 * XML을 파싱하여 정보를 만들어 내는 핵심 모듈
 */
public class XmlSaxFeedParser extends BaseFeedParser {

	public XmlSaxFeedParser(String feedUrl,int type) {
		super(feedUrl,type);
	}

	@Override
	public List<BaseMessage> parse() throws Exception {
		final List<BaseMessage> messageList = new ArrayList<BaseMessage>();
		// Shared by all listeners and filled in place; it is final so the anonymous classes can
		// capture it, and the list receives copy() results rather than this instance.
		final BaseMessage currentMessage;		
		
		InputStream is = null;
		try {
			switch(this.parseType){
				case ParseType.mommyBook:
					currentMessage = new MommyBookMessage();
					RootElement mommyBook = new RootElement(MAIN_ROOT);
					
					Element newsChannel;

					// 루트 태그가 끝나면 수집한 정보를 목록에 추가한다.
					mommyBook.setEndElementListener(new EndElementListener(){
						public void end() {
							// The root closes once per document, so this mode yields at most one
							// entry.
							messageList.add(currentMessage.copy());
						}
					});

					// 적어도 newsChannel안의 Element를 get한다.
					newsChannel = mommyBook.getChild(MAIN_NEWS_CHANNEL);

					// leaf 태그에 대한 파싱은 여기서 선언한다.
					newsChannel.getChild(MAIN_NEWS_CHANNEL_LATEST_DATE).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {
									((MommyBookMessage)currentMessage).setLatestDate(body);
								}
							}
					);

					newsChannel.getChild(MAIN_NEWS_CHANNEL_LATEST_XML).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {
									((MommyBookMessage)currentMessage).setLatestXml(body);
								}
							}
					);

					// notice sits under systemInfo, a sibling of newsChannel rather than a child
					// of it.
					mommyBook.getChild(MAIN_SYSTEM_INFO).getChild(MAIN_SYSTEM_INFO_NOTICE).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {
									((MommyBookMessage)currentMessage).setNotice(body);
								}
							}
					);
							
					is = getInputStream();
					if (null != is) {
						// Xml.parse runs the listeners synchronously, so messageList is complete
						// when it returns.
						Xml.parse(is, Xml.Encoding.UTF_8, mommyBook.getContentHandler());
						return messageList;
					}
					// Null marks an unreachable feed, unlike an empty list.
					return null;
				case  ParseType.newsChannel:
					currentMessage = new NewsChannelMessage();
					RootElement newsRss = new RootElement(NEWS_ROOT);
					
					// Only item elements directly under the newsChannel root are matched.
					Element newsItem = newsRss.getChild(NEWS_ITEM);
					newsItem.setEndElementListener(
							new EndElementListener(){
								public void end() {
									// trim and equalsIgnoreCase make " BabyBook " count as
									// babybook too, so such items are skipped.
									if(!((NewsChannelMessage)currentMessage).getNewsOwner().trim().equalsIgnoreCase(BaseFeedParser.NEWS_OWNER_BABYBOOK)){
										messageList.add(currentMessage.copy());
									}
								}
							}
					);
					
					newsItem.getChild(NEWS_DESC).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {
									((NewsChannelMessage)currentMessage).setDescription(body);
								}
							}
					);					

					newsItem.getChild(NEWS_END_DATE).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {				
									((NewsChannelMessage)currentMessage).setEndDate(body);
								}
							}
					);					

					newsItem.getChild(NEWS_LINK).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {				
									((NewsChannelMessage)currentMessage).setLink(body);
								}
							}
					);					

					newsItem.getChild(NEWS_START_DATE).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {	
									((NewsChannelMessage)currentMessage).setStartDate(body);									
								}
							}
					);					

					newsItem.getChild(NEWS_TITLE).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {									
									((NewsChannelMessage)currentMessage).setTitle(body);									
								}
							}
					);					
					
					newsItem.getChild(NEWS_DATA_TYPE).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {									
									((NewsChannelMessage)currentMessage).setNewsType(body);									
								}
							}
					);
					
					newsItem.getChild(NEWS_VIEW_METHOD).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {	
									// A null body is stored as an empty string.
									if(body == null){
										((NewsChannelMessage)currentMessage).setViewMethod("");
									}else{
										((NewsChannelMessage)currentMessage).setViewMethod(body);										
									}
								}
							}
					);			
					
					newsItem.getChild(NEWS_OWNER).setEndTextElementListener(
							new EndTextElementListener(){
								public void end(String body) {	
									// As with viewMethod, the empty string keeps the owner check
									// above from receiving null for this tag.
									if(body == null){
										((NewsChannelMessage)currentMessage).setNewsOwner("");
									}else{
										((NewsChannelMessage)currentMessage).setNewsOwner(body);
									}
								}
							}
					);					

					
					is = getInputStream();
					if (null != is) {
						Xml.parse(is, Xml.Encoding.UTF_8, newsRss.getContentHandler());
						return messageList;
					}
					
					// Leaves the switch, so an unopened stream reaches the null return below.
					break;
				default:
					// An unknown mode returns an empty list without opening a connection.
					return messageList;
			}
			return null;		
			
		} finally {
			// Closes only a stream that was opened; errors from close are ignored so they don't
			// replace the result.
			if (null != is) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
	}
}
