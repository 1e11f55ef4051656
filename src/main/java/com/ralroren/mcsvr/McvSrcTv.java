/*
 * Holds one scheduled playback window for a TV source and decides whether a given moment falls
 * inside it. The text fields hold the configured schedule. RefreshDay turns them, at most once per
 * day of month, into the parsed fields datetype1, begindate1, enddate1, begintime1 and endtime1.
 * checkTime calls RefreshDay first, then tests the date rule and finally the time window against
 * those parsed values. A parse failure or an unrecognised type text sets datetype1 to dtNull, and
 * checkTime then returns false.
 */
package com.ralroren.mcsvr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class McvSrcTv {
	public String  datetype    = null;
	/**
	 * Dates are parsed as yyyy-MM-dd, and times as HH:mm:ss appended to a date, so these strings
	 * must follow those patterns or RefreshDay sets the entry to dtNull.
	 */
	public String  begindate   = null;
	public String  begintime   = null;
	public String  endtime     = null;
	public String  enddate     = null;
	
	//见McvDateType
	public McvDateType		datetype1  = McvDateType.dtNull;
	/**
	 * Parsed results of RefreshDay: begintime1 and endtime1 are absolute instants, and enddate1
	 * lies one day past the configured end date.
	 */
	public Date 			begindate1 = null;
	public Date			    begintime1 = null;
	public Date			    enddate1   = null;
	public Date			    endtime1   = null;
	/**
	 * Day of month of the last RefreshDay run; -1 makes the next call parse again.
	 */
	public int              checkDay   = -1;
	
	public int      tag        = 0;
	/**
	 * When true, the caller sets datetype1 directly and the text datetype is ignored.
	 */
	public boolean 	isUseDateType1 = false;
  	
    /**
     * Resets every schedule field to its initial value except isUseDateType1, so a directly set
     * type mode survives a clear.
     */
    public void clear() {
		datetype   = null;
		begindate  = null;
		begintime  = null;
		endtime    = null;
		enddate    = null;
		
		datetype1  = McvDateType.dtNull;
		begindate1 = null;
		begintime1 = null;
		enddate1   = null;
		endtime1   = null;
		checkDay   = -1;
		
		tag        = 0;
    }

    public void RefreshDay(Calendar calendar) {
    	int day = calendar.get(Calendar.DATE);
    	//当天之前进行计算后，则不需再计算
    	if(checkDay == day) return;
    	// Stored before parsing, so a failed parse is not retried until the day of month changes.
    	checkDay = day;
  	
    	//1 进行datetype1的初始化
    	if(!isUseDateType1) {
          	// Without a configured type nothing is parsed, and datetype1 keeps its previous value.
          	if(datetype == null ) return;
        	// Reset first so that unrecognised text ends at dtNull and the method returns at the
        	// check below.
        	datetype1 = McvDateType.dtNull;
        	if(datetype.equals("每天")) {
	    		datetype1 = McvDateType.dtEveryday;
	    	}   	
	    	else if(datetype.equals("周一至周五")) 
	    		datetype1 = McvDateType.dtWeek15;
	    	else if(datetype.equals("周六")) 
	    		datetype1 = McvDateType.dtWeek6;
	    	else if(datetype.equals("周日")) 
	    		datetype1 = McvDateType.dtWeek7;
	    	else if(datetype.equals("周一")) 
	    		datetype1 = McvDateType.dtWeek1;
	    	else if(datetype.equals("周二")) 
	    		datetype1 = McvDateType.dtWeek2;
	    	else if(datetype.equals("周三")) 
	    		datetype1 = McvDateType.dtWeek3;
	    	else if(datetype.equals("周四")) 
	    		datetype1 = McvDateType.dtWeek4;
	    	else if(datetype.equals("周五")) 
	    		datetype1 = McvDateType.dtWeek5;
	    	else if(datetype.equals("指定日期")) 
	    		datetype1 = McvDateType.dtDate;
	    	else if(datetype.equals("起止日期") || datetype.equals("指定日期段")) 
	    		datetype1 = McvDateType.dtDateRange;
	    	else if(datetype.equals("起止时间")) 
	    		datetype1 = McvDateType.dtTimeRange;
    	}
    	
		if(datetype1 == McvDateType.dtNull) return;
    	
		try {
  	        if(datetype1 == McvDateType.dtDate) {
  	    	    SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd");    
  	    	    begindate1 = format0.parse(begindate);
  	        }
	    	    
  	        if(datetype1 == McvDateType.dtDateRange) {
  		    	// An empty end date turns the range into a single day.
  		    	if(enddate == null || enddate.length() == 0) enddate = begindate;
  		        // The range is parsed only while either bound is still unset, so later runs keep
  		        // the first parsed dates.
  		        if(begindate1 == null || enddate1 == null) {
  		    	    SimpleDateFormat fomat0 = new SimpleDateFormat("yyyy-MM-dd");    
  		    	    begindate1 = fomat0.parse(begindate);
  		    	    enddate1 = fomat0.parse(enddate);
  		    	    //加一天，使结束日期当天也包含在内
  		    	    enddate1 = new Date(enddate1.getTime() + 1000 * 60 * 60 * 24);
  		        }
  	        }
  	        // For dtTimeRange the times are attached to the configured begin and end dates, giving
  	        // one absolute interval; every other type attaches them to today's date taken from
  	        // calendar.
  	        if(datetype1 == McvDateType.dtTimeRange) {
  		    	if(enddate == null || enddate.length() == 0) enddate = begindate;
  		        SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	    begintime1 = format0.parse(begindate + " " + begintime);
	    	    endtime1 = format0.parse(enddate + " " + endtime);
  	        }  
  	        else {
  	        	 SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	        	 // Calendar months are zero-based, hence the +1; the numbers are not zero-padded,
  	        	 // which the yyyy-MM-dd HH:mm:ss parser accepts.
  	        	 String sdate0 = String.format("%d-%d-%d", 
    	        		             calendar.get(Calendar.YEAR), 
    	        		             calendar.get(Calendar.MONTH) + 1, 
    	        		             calendar.get(Calendar.DATE));
  	        	 begintime1 = format0.parse(sdate0 + " " + begintime);
		    	 endtime1 = format0.parse(sdate0 + " " + endtime);
  	        }
  	        
  	        // A window from 22:00:00 to 06:00:00 parses to today 22:00 and today 06:00, and the
  	        // end moves to tomorrow 06:00. checkTime then accepts 23:00 because it is after begin.
  	        // It also accepts 03:00 today, because for types other than dtTimeRange a time up to
  	        // endtime1 minus one day counts as the tail of yesterday's window. Equal times such as
  	        // 08:00 to 08:00 give a 24-hour window.
  	        if (endtime1.getTime() <= begintime1.getTime()) {
  	        	//结束时间不晚于开始时间时，视为次日结束
  	        	endtime1 = new Date(endtime1.getTime() + 1000 * 60 * 60 * 24);
  	        }
  			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during parsing disables the entry until the day of month changes.
			datetype1 = McvDateType.dtNull;
		}
    }
    

    /**
     * 
     * @param stdTime 当前检测的绝对时间
     * @param calendar 当前检测时间的日历
     * @return 是否播放
     */
    public boolean checkTime(Date stdTime, Calendar calendar ) {
    	//当天之前进行计算后，则不需再计算
    	RefreshDay(calendar);
		// Unknown or unparsable schedules never play; otherwise the date rule below is checked
		// first and the time window last.
		if(datetype1 == McvDateType.dtNull) return false;
    	//1、比对日期，再比对时间

        switch(datetype1){
    	// These types have no weekday or date restriction; dtTimeRange's dates are already inside
    	// begintime1 and endtime1.
    	case dtEveryday: //每天
    	case dtTimeRange://起止时间
    	    break;
    	case dtWeek15:   //周一至周五
    	{
			int iweek = calendar.get(Calendar.DAY_OF_WEEK);//1-7表示周日-周六
    		if(iweek == Calendar.SATURDAY || iweek == Calendar.SUNDAY) return false;	
    	}		
    	   break;
    	case dtWeek1: //周一
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) return false;
     	    break;
    	case dtWeek2://周二
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) return false;
     	    break;
    	case dtWeek3: //周三
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) return false;
     	    break;
    	case dtWeek4://周四
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) return false;
     	    break;
    	case dtWeek5: //周五
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) return false;
     	    break;
    	case dtWeek6://周六
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) return false;
     	    break;
    	case dtWeek7: //周日
    		if( calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) return false;
     	    break;
    	// Compares year, month and day-of-month through the Date getters, which read the default
    	// time zone.
    	case dtDate:    // 指定日期        
                if(stdTime.getYear() != begindate1.getYear()
                  || stdTime.getMonth() != begindate1.getMonth()
 		          || stdTime.getDate() != begindate1.getDate()) return false;
    		break;
    	case dtDateRange:// 起止日期
        	// enddate1 already points to the start of the day after the end date, so the whole
        	// last day passes.
        	if(stdTime.getTime() < begindate1.getTime()) return false;
        	if(stdTime.getTime() > enddate1.getTime()) return false;
    		break;
    	default:
    		return false; 		
        }
    	//日期满足后，判断当前时间是否在开始与结束时间之间
        //2、比对时间
        // Before today's begin, a window that began the day before and runs past midnight (its end
        // a day back) still holds.
    	return begintime1 != null
    		 && endtime1 != null
    	     && (stdTime.getTime() >= begintime1.getTime()
    	         || datetype1 != McvDateType.dtTimeRange && stdTime.getTime() <= endtime1.getTime() - 1000 * 60 * 60 * 24)
                 && stdTime.getTime() <= endtime1.getTime();
    }
}
