/*
 * A plain holder for the feed's latest date, latest XML name and notice text, with a
 * field-by-field copy.
 */
package com.solviLin.mommyBook.ch1.db.dto;

public class MommyBookMessage implements BaseMessage {
	private String latestDate;
    private String latestXml;
    private String notice;
	
	public String getNotice() {
		return notice;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	public void setLatestDate(String date) {
		// These setters trim their argument, so a null argument throws. The notice is stored as
		// given.
		latestDate = date.trim();
	}
    public String getLatestDate() {
        return latestDate;
    }
    public void setLatestXml(String xmlName) {
    	latestXml = xmlName.trim();
    }
    public String getLatestXml() {
        return latestXml;
    }
	
	@Override
	public MommyBookMessage copy() {
		// Strings are immutable, so copying the references gives an independent message.
		MommyBookMessage copy = new MommyBookMessage();
		copy.latestDate = latestDate;
		copy.latestXml = latestXml;
		copy.notice = notice;
		return copy;
	}

}
