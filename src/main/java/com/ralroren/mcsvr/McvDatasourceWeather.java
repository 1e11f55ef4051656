/*
 * Weather data source that cycles through a city list taken from mPara1. It asks the server for
 * one city's weather and polls until the result is ready. It then fills the table with per-day
 * keys, and when running as head it sends the table to members. With more than one city it moves
 * to the next city every m_playtime ms.
 */
package com.ralroren.mcsvr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class McvDatasourceWeather extends McvDataSource
{

	String m_city;
	ArrayList<String> m_citylist = new ArrayList<String>();
	int m_cityidx = -1;
	int m_playtime; // 单位：毫秒
	long m_cityBeginTick = 0;
	
	public McvDatasourceWeather(String name) {
		super(name);
		// Retry after 30 s on failure, refresh every 6 h (21,600,000 ms), and show each city for
		// 10 s.
		mIntervalFailed = 30 * 1000;
		mIntervalRefresh = 6 * 3600 * 1000;
		m_playtime = 10000;
	}
	
	@Override
	public boolean startGetData()
	{
		// An empty city list makes the fetch fail, so it is retried after the failure interval.
		if (m_citylist.size() == 0) return false;
		
		if (m_cityidx < 0 || m_cityidx >= m_citylist.size()) {
			m_cityidx = 0;
		}
		
		m_city = m_citylist.get(m_cityidx);
		m_cityBeginTick = sa.GetTickCount();		
		g.getMcsvr().startGetWeather(m_city);
		return true;
	}

	@Override
	public void update()
	{
		super.update();
		
		// Polls the server while waiting; a result marks the data ok, and the head device
		// broadcasts it.
		if (mDataState == TDataState.dsWating) {
			if (g.getMcsvr().IsGetWeather(m_city)) {
                Weather.CityWeather wi = g.getMcsvr().getWeaterInfo(m_city);
				if (wi == null) return;
				updateWeatherinfo(wi);
				if (g.ishead()) sendSyncData();
				mLastUpdateTick = sa.GetTickCount();
				mDataState = TDataState.dsOk;
	            sa.ps("d9: get weather data ok!!");
			}
			if (g.getMcsvr().IsGetWeatherFailed(m_city)) {
				mDataState = TDataState.dsFail;
			}
		}
		else if (mDataState == TDataState.dsOk) {
			// With one city, the refresh interval alone drives new fetches; m_cityBeginTick of 0
			// means no fetch has started yet.
			if (m_citylist.size() <= 1) return;
			if (m_cityBeginTick == 0) return; // 还没有显示呢
			if (sa.GetTickCount() - m_cityBeginTick > m_playtime) {
				m_cityidx++;
				if (m_cityidx >= m_citylist.size()) m_cityidx = 0;
				// Moving to the next city starts a fresh fetch, so the shown data changes only
				// after that city's weather arrives.
				doStartGet();
			}
		}
	}

	private void updateWeatherinfo(Weather.CityWeather wi) {
		if (wi == null) return;
		clear();

		put("day1", sa.en2("今日", "Today"));
		put("day2", sa.en2("明日", "Tomorrow"));
		put("day3", sa.en2("后日", "3rd day"));

		Calendar cal = Calendar.getInstance();
		// Keys end in the day number from 1: tq weather, wd temperature, fl wind, tb icon path, rq
		// month and day, nl lunar date, xq weekday.
		for (int i = 0; i < wi.days; i++) {
			String prefix = "" + (i+1);
			put("tq" + prefix, wi.info[i].wea);
			put("wd" + prefix, wi.info[i].temp);
			put("fl" + prefix, wi.info[i].wind);

			if (!sa.isEmptyString(wi.info[i].icon)) {
				put("tb" + prefix, McFileUtils.getDefaultMediaPath() + "Weather/" + wi.info[i].icon);
			}
			else {
				put("tb"+prefix, null);
			}
			
			// The calendar is reset on each pass, so adding i days gives today + i rather than a
			// running total; members that match the head use the head's clock.
			if (g.ismemberSame()) cal.setTimeInMillis( g.getHeadTimeMs() );
			else cal.setTimeInMillis( System.currentTimeMillis() );  
			
			cal.add(Calendar.DATE, i);

			String s = String.format("%d月%d日", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
			put("rq"+prefix, s);

			Lunar lunar = new Lunar(cal);
			put("nl"+prefix, lunar.toString());

			s = String.format("%s", Mcv.wday[cal.get(Calendar.DAY_OF_WEEK)-1]);
			put("xq"+prefix, s);
		}

		put("zl1", wi.quality);
		put("pm25_1", wi.pm25);
		
		put("city1", wi.city);

		if (!sa.isEmptyString(wi.armtime) && wi.armtime.indexOf(':') >= 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date d = sdf.parse(wi.armtime);
				double diffSec = (new Date().getTime() - d.getTime()) * 0.001;
				// Alarms are cleared when armtime is older than 172,800 s (two days).
				if (diffSec > 86400 * 2)
				{
					// 报警时间超过两天则清空
					wi.arm1 = "";
					wi.arm2 = "";
				}
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		}
		put("arm1", wi.arm1);
		put("arm2", wi.arm2);
	}

	@Override
	protected void refreshPara1() {
		m_citylist.clear();
		// Splits on ASCII ',' or full-width '，' (U+FF0C) and skips empty pieces, so "A,,B，C" gives
		// A, B, C.
		if (mPara1.indexOf(0xFF0C) >= 0 || mPara1.indexOf(',') >= 0) {			
			int ps0 = 0;
			int len = mPara1.length();
			for (int i = 0; i <= len; i++) {
				if (i == len || mPara1.charAt(i) == 0xFF0C || mPara1.charAt(i) == ',') {
					if (i - ps0 > 0) {
						m_citylist.add( mPara1.substring(ps0, i) );
					}					
					ps0 = i+1;
				}
			}
		}
		else {
			m_citylist.add(mPara1);
		}
	}
}
