/*
 * Holds the play schedule for an mcv. setPara reads the order id, date range, daily hours and sync
 * mode from a parameter string, and InPlayTime checks the current time against both windows.
 */
package com.ralroren.mcsvr;

import java.util.Date;

public class TPlayMcv{
	
	String mcv;
	Date beginDate;
	Date endDate;
	int paraTag = 0;
	int	 beginHourMin = 0;
	int	 endHourMin = 0;
	String	 orderid = null;
	
	int		syncmode = 0;
	
	int 	tmp_syncmode = 0;
	
	boolean IsOrderMcv(){
		return ((orderid != null) && (orderid.length()>0));
	}
	
	void setPara(String para){
		// An empty para resets only paraTag and keeps every other field.
		if( para == null || para.length() == 0 ){
			paraTag = 0;
			return;
		}
		orderid = UDPHelper.getValue(para, "orderid");
		beginDate = UDPHelper.getDate(para,"begindate");
		endDate = UDPHelper.getDate(para, "enddate");
		beginHourMin = UDPHelper.getInt(para,"begintime");	
		endHourMin = UDPHelper.getInt(para, "endtime");
		
		syncmode = UDPHelper.getInt(para,"syncmode");
		
	}
	/**
	 * A window is checked only when both of its ends are nonzero, and its bounds are inclusive;
	 * hours are HHMM, e.g. 1830 is 18:30 today.
	 */
	boolean InPlayTime(){
		long t = (new Date()).getTime();
		if( beginDate != null && endDate != null ){
			if( t < beginDate.getTime() || t > endDate.getTime() ){
				return false;
			}
		}
		if( beginHourMin != 0 && endHourMin != 0 ){
			long beginHourTime = MakeTime(beginHourMin/100, beginHourMin%100);
			long endHourTime = MakeTime(endHourMin/100,endHourMin%100);
			if( t < beginHourTime || t > endHourTime ){
				return false;
			}
		}
		return true;
	}
	long MakeTime(int hour,int min){
		Date tmp = new Date();
		tmp.setHours(hour);
		tmp.setMinutes(min);
		tmp.setSeconds(0);
		return tmp.getTime();
	}
	
}
