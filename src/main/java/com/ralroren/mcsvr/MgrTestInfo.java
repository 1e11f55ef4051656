/*
 * Keeps a newest-first log of app boot records in a text file, counts how many fall within a
 * recent window, and draws diagnostic lines on the player screen. The constructor loads the log,
 * prepends the current boot, saves it and recomputes the count. drawFactoryVerMess then reads
 * bootcount and the first records.
 */
package com.ralroren.mcsvr;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;

public class MgrTestInfo {
	/**
	 * At most this many boot records are kept; addBootTime drops the oldest before inserting when
	 * the log is full.
	 */
	int keepcount = 10;
	int bootcount = 0; 
	int boothour = 72; 

	
	private ArrayList<String> mRecTestList = new ArrayList<String>();
	McSvrActivity mcsvr = null;
	/**
	 * Static, so it holds the creation tick of the latest instance; drawFactoryVerMess measures
	 * app uptime from it.
	 */
	static long mCreateTick = 0;
	
	public MgrTestInfo(McSvrActivity theone){
		mcsvr = theone;
		mCreateTick = sa.GetTickCount();
		loadTestInfo();
		addBootTime();
		saveTestInfo();
	}
	
	public void free(){
		mcsvr = null;
	}
	
	public void loadTestInfo(){
		McFileUtils.loadTxtFile("/sdcard/test.log", mRecTestList);
		checkBootCount(72);
	}

	public void saveTestInfo(){
		McFileUtils.saveTxtFile("/sdcard/test.log", mRecTestList);
	}
	
	public void addBootTime() {
		String s = String.format("boot[%d] %s", McSvrActivity.m_createCount, sa.datetime2str());
		if(keepcount >= 1 && mRecTestList.size() >= keepcount){
			mRecTestList.remove(mRecTestList.size()-1);
		}
		mRecTestList.add(0, s);

		saveTestInfo();
		checkBootCount(72);
	}


	/**
	 * Counts records from the top of the list until one is older than the window. For 72 hours,
	 * lmilli is 72*3600*1000 = 259200000 ms. The loop stops at the first older record, which
	 * relies on addBootTime inserting at index 0. Records without a space or with an unparsable
	 * date are skipped.
	 */
	public int checkBootCount(int boothour){
		Date now = new Date();
		int cnt = 0;
		long lmilli = boothour*60*60*1000;
		for(int i=0; i<mRecTestList.size(); i++) {
			int k = mRecTestList.get(i).indexOf(' ');
			if(k < 0){
				continue;
			} 
			Date d1 = sa.str2date(mRecTestList.get(i).substring(k+1));
			if(d1 == null)
				continue;
			long lms = now.getTime() - d1.getTime();
			if(lms  > lmilli)
				break;
			cnt++;
		}
		this.boothour = boothour;
		this.bootcount = cnt; 
		return cnt;
	}
	

	public ArrayList<String> getRecTestList(){
		return mRecTestList;
	}
	
	// 画出MAC、AP、BOOT、APP、CPU时间
	public void drawFactoryVerMess(){
		if (g.getPlayer() == null){
			return;
		}
		Date now = new Date();
		long tickcur = sa.GetTickCount();
		// If the stored tick is later than the current one, it is reset so that the app age never
		// goes negative.
		if (mCreateTick > tickcur){
			mCreateTick = tickcur;
		}
		long appstarttick = tickcur - mCreateTick;
		long cputimeMS = SystemClock.uptimeMillis();		// 计算后的CPU启动时间
		// System uptime at the moment this instance was created; red is used when this is negative
		// or at least 300000 ms (5 minutes).
		long cputimeMS0= cputimeMS - appstarttick;			// CPU启动时间 0时间
		int xsize = 8;
		int ned = 36;
		int yy = -4;
		int dcolor = 0xff00c040;
		if(cputimeMS0 < 0 || cputimeMS0 >= 300000){			// 0时间大于5分钟（默认电源打开时间-5分钟），判为异常机
			dcolor = 0xffff0000;
		}
		String sm = McSvrActivity.m_mac0;
		String sfmt = "MAC: %s";
		// Uses characters 0-1, 12-13 and 15-16 of m_mac0, so it must be at least 17 characters
		// long.
		sfmt = String.format(sfmt,  sm.substring(0, 2)+sm.substring(12, 14)+sm.substring(15, 17));
		g.getPlayer().printState(sfmt, xsize, yy+=ned, Integer.MIN_VALUE, dcolor);
		
		sfmt = "AP:%s %s %s";
		sfmt = String.format(sfmt,  
				(McSvrActivity.mApIP.length() > 0)? "OK" : "NO",
				McSvrActivity.m_AP,
				McSvrActivity.mApIP);
		sfmt = String.format("BOOT: %d/%dh %s", bootcount, this.boothour, sfmt);
		int bdcolor = 0xfff0f0f0; 
		if(bootcount >= 2) 
			bdcolor = 0xffff4000; 
		g.getPlayer().printState(sfmt, xsize, yy+=ned, Integer.MIN_VALUE, bdcolor);
		
		// APP 存活时间
		
		sfmt = String.format("APP %s", sa.timelen2str(appstarttick));
		g.getPlayer().printState(sfmt, xsize, yy+=ned, Integer.MIN_VALUE, dcolor);
		sfmt = String.format("CPU %s", sa.timelen2str(cputimeMS) );
		g.getPlayer().printState(sfmt, xsize, yy+=ned, Integer.MIN_VALUE, dcolor);
		// BOOT
		int shcnt = bootcount;
		// At most three recent boot records are drawn, each cut to the text after its first
		// hyphen.
		if(shcnt > 3)
			shcnt = 3;
		for(int i=0; i<shcnt; i++) {
			String r0 = mRecTestList.get(i);
			int k = r0.indexOf('-');
			if(k>=0){ 
				r0 = r0.substring(k+1);
			}
			g.getPlayer().printState(r0, xsize, yy+=ned, Integer.MIN_VALUE, 0xfff0f0f0);
		}
	}

}
