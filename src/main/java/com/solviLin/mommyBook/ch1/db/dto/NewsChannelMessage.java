/*
 * Holds one news entry in eight string fields, all starting empty rather than null, and shares the
 * BaseMessage type with the other feed messages. The setters store whatever they are given, null
 * included. copy() builds a new instance carrying the same field values. That copy is independent
 * because strings are immutable.
 */
package com.solviLin.mommyBook.ch1.db.dto;

public class NewsChannelMessage implements BaseMessage {
	private String title = "";
	private String startDate = "";
	private String endDate = "";
	private String description = "";
	private String link = "";
	private String newsType = "";
	private String viewMethod = "";
	private String newsOwner = "";

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getNewsType() {
		return newsType;
	}
	public void setNewsType(String newsType) {
		this.newsType = newsType;
	}
	public String getViewMethod() {
		return viewMethod;
	}
	public void setViewMethod(String viewMethod) {
		this.viewMethod = viewMethod;
	}
	public String getNewsOwner() {
		return newsOwner;
	}
	public void setNewsOwner(String newsOwner) {
		this.newsOwner = newsOwner;
	}

	/**
	 * The fields are assigned directly rather than through the setters. A field added to the class
	 * must also be copied here, or every copy resets it to the empty default.
	 */
	@Override
	public NewsChannelMessage copy() {
		NewsChannelMessage copy = new NewsChannelMessage();
		copy.title = title;
		copy.startDate = startDate;
		copy.endDate = endDate;
		copy.description = description;
		copy.link = link;
		copy.newsType = newsType;
		copy.viewMethod = viewMethod;
		copy.newsOwner = newsOwner;
		return copy;
	}
}
