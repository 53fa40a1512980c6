/*
 * Declares copy(), which implementations return as a duplicate of themselves.
 */
package com.solviLin.mommyBook.ch1.db.dto;

public interface BaseMessage {
	public BaseMessage copy();
}
