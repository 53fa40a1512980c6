/*
 * Holds feed state for the whole app: an eagerly built singleton keeps the local last-update date,
 * and a static field keeps the latest MommyBookMessage. timingToRefresh compares the two to decide
 * whether to refresh.
 */
package com.solviLin.mommyBook.ch1.db;

import com.solviLin.mommyBook.ch1.db.dto.MommyBookMessage;
import com.solviLin.mommyBook.ch1.util.CommonProperties;

import java.util.Date;

public class SysInfoPool extends BasicPool {
	private static SysInfoPool sysInfoPool = new SysInfoPool();
	private static MommyBookMessage mommyBookMessage = null;
	
	private Date lastUpdDate = null;
	
	private SysInfoPool() {}
	
	public static SysInfoPool getInstance() {
		if(sysInfoPool==null) {
			sysInfoPool = new SysInfoPool();
		}
		return sysInfoPool;
	}
	
	public void setMommyBookMessage(MommyBookMessage mommyBookMessage) {
		SysInfoPool.mommyBookMessage = mommyBookMessage;
	}

	public MommyBookMessage getMommyBookMessage() {
		return mommyBookMessage;
	}

	public Date getLastUpdDate() {
		return lastUpdDate;
	}

	public void setLastUpdDate(Date lastUpdDate) {
		this.lastUpdDate = lastUpdDate;
	}
	
	public void setLastUpdDate(String lastUpdDate) {
		if(lastUpdDate!=null) {
			// A null string keeps the current date, while a blank or unparseable one sets it to
			// null.
			this.lastUpdDate = CommonProperties.transformToDate(lastUpdDate);
		}
	}
	
	public boolean timingToRefresh() {
		if(lastUpdDate==null || mommyBookMessage==null) {
			return true;
		}
		
		Date serverDate = CommonProperties.transformToDate(mommyBookMessage.getLatestDate());
		// Returns false only when the server date parses and the local date is the same or later,
		// for example one day later. Otherwise it returns true.
		return !(serverDate!=null && lastUpdDate.compareTo(serverDate)>=0);
	}

}
