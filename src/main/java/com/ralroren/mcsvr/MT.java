/*
 * Reads a motion configuration from mt.xml into a TMotionSet, takes incoming motion messages keyed
 * by a datatype number, and turns them into either a rotation angle and origin for the player or a
 * jump to a tagged page. onRecvMT and onRecvHeadMotionData write the per-datatype records, and
 * getMotionInfo reads them back on the branch chosen by mMotionSet.mode. loadMotionSet should run
 * first, because mode, disable, desc and xyz decide which branches do anything at all. On a group
 * head, the computed angles are sent as sync commands, and on a member they come back through
 * onRecvHeadMotionData. The 1031 and 3B paths share mMotionData31 to remember the last page jumped
 * to.
 */
package com.ralroren.mcsvr;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each motion record also serves as its own lock. Writers and readers synchronize on the same
 * record, so a tick and its timestamp change together.
 */
public class MT {

	/**
	 * Holds the last three event times. Only mode 1 uses it.
	 */
	TMotionData1 motiondata1 = new TMotionData1();
	TMotionData3 motiondata3 = new TMotionData3();
	TMotionData6 motiondata6 = new TMotionData6();
	/**
	 * Datatype 107 samples use the TMotionData3 layout. Mode 7 reads them.
	 */
	TMotionData3 motiondata7 = new TMotionData3();
	TMotionData8 motiondata8 = new TMotionData8();
	/**
	 * Remembers page-jump progress for the 1031 tag path and the 3B byte path.
	 */
	TMotionData31 mMotionData31 = new TMotionData31();
	
	static class TMotionData1
	{
		/**
		 * Time of the last accepted event. Events that arrive less than 1000 ticks after it are
		 * dropped.
		 */
		long lastEventTick;
		/**
		 * Index 0 is the oldest entry and index 2 the newest. Zero means the slot has not been
		 * filled yet.
		 */
		long[] lastRecvTick = new long[3];
		int dir = 1;
		int eventCount;
	}
	/**
	 * Keeps a two-sample history. tick1/time1 is the previous sample and tick2/time2 the latest,
	 * and getMotionInfo interpolates between them. headangle is the angle received from the head
	 * when this device is a member.
	 */
	static class TMotionData3
	{
		int tick;
		int state;
		int tick1,tick2;
		long time;
		long time1,time2;
		boolean badstate;
		float headangle;
		int state1;int state2;
	}
	static class TMotionData6
	{
		float anglex,angley,anglez;
		int state;
	}
	/**
	 * Same history as TMotionData3, plus max, which is the tick range carried in each 108 message.
	 * badstate latches a suspect transition until the tick falls back below half the range.
	 */
	static class TMotionData8
	{
		int tick;
		int state;
		int tick1,tick2;
		long time;
		long time1,time2;
		boolean badstate;
		float r0;
		float headangle;
		int max;
		int state1;int state2;
	}
	
	/**
	 * lastPage -1 means no page has been chosen yet, so the next tag search starts at page 0.
	 */
	static class TMotionData31
	{
		String lastMcvHash;
		int lastPage;
		String lastTag;
		int lastState;
		public TMotionData31()
		{
			lastMcvHash = "";
			lastPage = -1;
			lastTag = "";
			lastState = 0;
		}
		/**
		 * Identifies the current Mcv by its toString text. When that text changes, lastPage resets
		 * so the search restarts from the first page. lastTag and lastState are kept.
		 */
		void checkMcv(Mcv m)
		{
			if(m == null) return;
			if(lastMcvHash.equals(m.toString())) 
			{
				return;
			}
			lastMcvHash = m.toString();
			lastPage = -1;
		}
	}
	
	//同步相关命令结构
	sync.TCM_SyncCmd motionCmd = new sync.TCM_SyncCmd();
	
	/**
	 * Fields come from attributes of the <mt> element. mode picks the getMotionInfo branch (1, 3,
	 * 7 or 8), desc picks the tilt recogniser for datatype 106, and type picks the mode 7 variant.
	 */
	static class TMotionSet
	{
		int mode;//0 不用 1 设备倾斜
		int type;
		int allwidth,allheight;
		int x0,y0;
		int x1,y1,x2,y2;
		float da;
		float da2;
		float cr;
		float speedr;
		int dir;//0 顺时钟 1 逆时钟
		int xyz;
		int boxno;

		int disable;
		int sync;
		int desc;
		int col;
		int colwidth,colheight;
		int colstep;
		int duration;
		int maxfps;
		float max;
		float max_angle;
		float angle1,angle2,ar;
		int maxtestcount;
	}
	
	static class TPageState
	{
		int pageno;
		String tag;
	}
	
	TMotionSet mMotionSet = new TMotionSet();
	
	/**
	 * Returns true only after the whole document parses. If several <mt> elements appear, the last
	 * one sets the fields.
	 */
	boolean loadMotionSet()
	{
		// This preset is applied before the file check, so it stays in place even when mt.xml is
		// missing and the method returns false.
		if(McSvrActivity.m_motionMode==1)
		{
			mMotionSet.allwidth=362;
			mMotionSet.allheight=362;
			mMotionSet.x0=181;
			mMotionSet.y0=181;
			mMotionSet.mode=1;
			mMotionSet.da=-6;
		}
		String cfgFile = McSvrActivity.mcpath + "/mt.xml";
		if(!McFileUtils.IsExists(cfgFile))
		{
			return false;
		}
		FileInputStream fin;
		try {
			fin = new FileInputStream(cfgFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	    XmlPullParser parser = Xml.newPullParser();
	    // ReadInt and ReadFloat take no parser argument, so the parser has to be registered before
	    // any attribute is read.
	    XmlUtils.setParser(parser);
	    
	    int eventType=0;
		try {
			parser.setInput(fin,"UTF-8");
			eventType = parser.getEventType();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			closeCfg(fin);
			return false;
		}
		while(eventType!=XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
			case XmlPullParser.START_DOCUMENT:break;
			case XmlPullParser.START_TAG:
			{
				String tag = parser.getName();
				if ("mt".equals(tag)) {	
					
					int mode = XmlUtils.ReadInt("mode");
					mMotionSet.mode=mode;
					mMotionSet.type = XmlUtils.ReadInt("type");
					mMotionSet.allwidth = XmlUtils.ReadInt("allwidth");
					mMotionSet.allheight = XmlUtils.ReadInt("allheight");
					mMotionSet.x0 = XmlUtils.ReadInt("x0");
					mMotionSet.y0 = XmlUtils.ReadInt("y0");
					mMotionSet.da = XmlUtils.ReadFloat("da");
					mMotionSet.da2 = XmlUtils.ReadFloat("da2");
					mMotionSet.boxno = XmlUtils.ReadInt("boxno");
					mMotionSet.sync = XmlUtils.ReadInt("sync");
					mMotionSet.dir = XmlUtils.ReadInt("dir");
					mMotionSet.xyz = XmlUtils.ReadInt("xyz");
					
					mMotionSet.disable = XmlUtils.ReadInt("disable");
					mMotionSet.maxtestcount = XmlUtils.ReadInt("maxtestcount");
					mMotionSet.angle1 = XmlUtils.ReadFloat("angle1");
					mMotionSet.angle2 = XmlUtils.ReadFloat("angle2");
					mMotionSet.ar = XmlUtils.ReadFloat("ar");
					mMotionSet.desc = XmlUtils.ReadInt("desc");
					
					mMotionSet.x1 = XmlUtils.ReadInt("x1",mMotionSet.x0);
					mMotionSet.y1 = XmlUtils.ReadInt("y1",mMotionSet.y0);
					
					mMotionSet.x2 = XmlUtils.ReadInt("x2", mMotionSet.x0);
					mMotionSet.y2 = XmlUtils.ReadInt("y2", mMotionSet.y0);
					
					mMotionSet.cr = XmlUtils.ReadFloat("cr");
					mMotionSet.speedr = XmlUtils.ReadFloat("speedr",1);
					
					// When both names are present, max_value wins over max.
					if(XmlUtils.CheckKey("max_value"))
					{
						mMotionSet.max = XmlUtils.ReadFloat("max_value", 0);
					}
					else
					{
						mMotionSet.max = XmlUtils.ReadFloat("max", 0);
					}
					
					mMotionSet.max_angle = XmlUtils.ReadFloat("max_angle",360);
					
					mMotionSet.col = XmlUtils.ReadInt("col");
					mMotionSet.colwidth = XmlUtils.ReadInt("colwidth");
					mMotionSet.colheight = XmlUtils.ReadInt("colheight");
					mMotionSet.colstep = XmlUtils.ReadInt("colstep");
					
					mMotionSet.maxfps = XmlUtils.ReadInt("maxfps");
					mMotionSet.duration = XmlUtils.ReadInt("duration");
					
					sa.ps("load motion set "+mode);
				}
			}
			break;
			}
			try {
				eventType = parser.next();
			} catch (IOException e) {
				sa.ps("ERROR MT XML 1");
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				sa.ps("ERROR MT XML 2");
				e.printStackTrace();
				closeCfg(fin);
				return false;
			}
		}
		closeCfg(fin);
		return true;
	}

	private void closeCfg(FileInputStream fin)
	{
		try {
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void onRecvMT(String message)
    {
    	// Setting disable to 1 drops every datatype, including the ones that drive page jumps.
    	if(mMotionSet.disable==1)
    	{
    		return;
    	}
		// Datatypes handled here: 101 is a direct event, 103, 107 and 108 are tick samples, 106 is
		// tilt angles, and 1031 is three axis values mapped to a page tag.
		int dt = UDPHelper.getInt(message,"datatype");
		if(dt==101)
		{
			onRecvMotionEvent1();
		}
		
		if(dt==103)
		{
			sa.GetTickCount();
			// Shifts the history one slot. Example: samples at times 1000 and then 1200 leave
			// time1=1000 and time2=1200.
			synchronized (motiondata3) {
				motiondata3.time = sa.GetTickCount();
				motiondata3.tick = UDPHelper.getInt(message, "tick");
				motiondata3.state = UDPHelper.getInt(message, "state");
				motiondata3.tick1 = motiondata3.tick2;
				motiondata3.time1 = motiondata3.time2;
				motiondata3.tick2 = motiondata3.tick;
				motiondata3.time2 = motiondata3.time;
			}
			sa.ps("recv motion3 : tick=%d state=%d time=%d", motiondata3.tick,motiondata3.state,motiondata3.time);
		}
		
		if(dt==107)
		{
			sa.ps(message);
			sa.GetTickCount();
			// Unlike 103, this also shifts state, because getMotionInfo7_1 and 7_2 decide by the
			// state pair.
			synchronized (motiondata7) {
				motiondata7.time = sa.GetTickCount();
				motiondata7.tick = UDPHelper.getInt(message, "tick");
				motiondata7.state = UDPHelper.getInt(message, "state");
				motiondata7.tick1 = motiondata7.tick2;
				motiondata7.state1 = motiondata7.state2;
				motiondata7.time1 = motiondata7.time2;
				motiondata7.tick2 = motiondata7.tick;
				motiondata7.state2 = motiondata7.state;
				motiondata7.time2 = motiondata7.time;
			}
		}
		
		if(dt==106)
		{
			float ax = UDPHelper.getFloat(message, "ax");
			float ay = UDPHelper.getFloat(message, "ay");
			float az = UDPHelper.getFloat(message, "az");
			
			// Tilt messages only act in mode 1. xyz picks the axis tested: 1 uses ax, 3 keeps az,
			// and any other value uses ay.
			if(mMotionSet.mode==1)
			{
				if(mMotionSet.xyz==1) az = ax;
				else if(mMotionSet.xyz!=3) az = ay;
				
				// Fires once when both ax and ay enter the ar box around (angle1, angle2), and
				// rearms once either leaves it. Example: angle1=10 and ar=2 accept ax values from
				// 8 to 12.
				if(mMotionSet.desc==3)
				{
					//微倾识别
					boolean found = (ax-mMotionSet.angle1>=-mMotionSet.ar && ax-mMotionSet.angle1<=mMotionSet.ar)
							&& (ay-mMotionSet.angle2>=-mMotionSet.ar && ay-mMotionSet.angle2<=mMotionSet.ar);
	
					if(motiondata6.state == 0)
					{
						if(found)
						{
							motiondata6.state = 1;
							{
								sa.ps("Found MT1 event by s6 D_XY!");
								onRecvMotionEvent1();
							}
						}
					}
					else if(motiondata6.state == 1)
					{
						if(!found)
						{
							motiondata6.state = 0;
						}
					}
				}
				else if(mMotionSet.desc==1)
				{
					// Three steps for a downward tilt. Going below angle1 arms it, a value in the
					// open range (angle2-10, angle2) fires, and going back above angle1 rearms it.
					// Example: angle1=-5, angle2=-30 arms at -6 and fires at -32.
					if(motiondata6.state == 0)
					{
						if(az < mMotionSet.angle1)
						{
							motiondata6.state = 1;
						}
					}
					else if(motiondata6.state == 1)
					{
						if(az<mMotionSet.angle2 && az>mMotionSet.angle2-10)
						{
							motiondata6.state = 2;
							{
								sa.ps("Found MT1 event by s6!");
								onRecvMotionEvent1();
							}
						}
					}
					else if(motiondata6.state == 2)
					{
						if(az > mMotionSet.angle1 )
						{
							motiondata6.state = 0;
						}
					}
				}
				else if(mMotionSet.desc==0)
				{
					// Mirror of desc 1 for an upward tilt. Above angle1 arms it, (angle2,
					// angle2+10) fires, and dropping below angle1 rearms it.
					if(motiondata6.state == 0)
					{
						if(az > mMotionSet.angle1)
						{
							motiondata6.state = 1;
						}
					}
					else if(motiondata6.state == 1)
					{
						if(az>mMotionSet.angle2 && az<mMotionSet.angle2+10)
						{
							motiondata6.state = 2;
							{
								sa.ps("Found MT1 event by s6!");
								onRecvMotionEvent1();
							}
						}
					}
					else if(motiondata6.state == 2)
					{
						if(az < mMotionSet.angle1)
						{
							motiondata6.state = 0;
						}
					}
				}
			}
		}
		
		if(dt==108)
		{
			sa.ps(message);
			McSvrActivity.m_mcvSvr.setComInfo(message);
			sa.GetTickCount();
			// max comes from each message, so mode 8 scales ticks by the range the sender reports.
			synchronized (motiondata8) {
				motiondata8.time = sa.GetTickCount();
				motiondata8.tick = UDPHelper.getInt(message, "tick");
				motiondata8.state = UDPHelper.getInt(message, "state");
				motiondata8.max = UDPHelper.getInt(message, "max");
				
				motiondata8.tick1 = motiondata8.tick2;
				motiondata8.state1 = motiondata8.state2;
				motiondata8.time1 = motiondata8.time2;
				
				motiondata8.tick2 = motiondata8.tick;
				motiondata8.state2 = motiondata8.state;
				motiondata8.time2 = motiondata8.time;
			}
		}
		
		if(dt==1031)
		{
			float ax,ay,az;
			
			// With xyz 3 the x and z inputs are swapped before scaling.
			if(mMotionSet.xyz==3) {
				ax = UDPHelper.getFloat(message, "az");
				ay = UDPHelper.getFloat(message, "ay");
				az = UDPHelper.getFloat(message, "ax");
			}else
			{
				ax = UDPHelper.getFloat(message, "ax");
				ay = UDPHelper.getFloat(message, "ay");
				az = UDPHelper.getFloat(message, "az");
			}
			
			float maxv = mMotionSet.max;
			// Scales so that maxv raw units equal 360 degrees. With no max configured, maxv is
			// 3600, so a raw 900 becomes 90.
			if(maxv==0) maxv = 60*60;
			
			ax = ax/maxv*360.0f;ay=ay/maxv*360.0f;az=az/maxv*360.0f;
			String xyz = String.format("recv xyz: x=%.2f y=%.2f z=%.2f", ax,ay,az);
			McSvrActivity.m_mcvSvr.setComInfo(xyz);
			sa.ps(xyz);
			
			float xyzr = mMotionSet.angle1;
			if(xyzr==0) xyzr = 360;
			// Folds each axis into the angle1 range, or 360 if angle1 is unset. Java's float %
			// keeps the sign, so -400 becomes -40.
			ax = ax%xyzr;ay=ay%xyzr;az=az%xyzr;
			
			float angleSim = 3;
			// Tolerance for calling two axes equal. It defaults to 3 degrees and is replaced by da
			// when da is non-zero.
			if(mMotionSet.da!=0) angleSim = mMotionSet.da;
			
			float dax = Math.abs(ax-ay);
			float day = Math.abs(ay-az);
			
			Mcv mcv = McSvrActivity.mcv;
			if(mcv==null) return;
			mMotionData31.checkMcv(mcv);
			
			McvPage page = mcv.getPage(mcv.getCurPageno());
			if(page==null) return;
			
			String newtag = "";

			// Tags by which neighbouring axes agree. Example: x=10, y=11, z=30 gives dax=1 and
			// day=19, so the tag is [12]. With no match the empty tag asks for a page with no tag.
			if(dax<angleSim && day<angleSim) newtag = "[123]";
			else if(dax<angleSim) newtag = "[12]";
			else if(day<angleSim) newtag = "[23]";
			
			doMcvMT3A(newtag);
		}
    }
    
    private void onRecvMotionEvent1()
    {
		// Accepts at most one event per 1000 ticks. maxtestcount is compared before the increment,
		// so a limit of 3 lets counts 0 to 3 through, which is four events.
		long tick = sa.GetTickCount(); 
		if(tick - motiondata1.lastEventTick < 1000) return;
		if(mMotionSet.maxtestcount>0 && motiondata1.eventCount>mMotionSet.maxtestcount) return;
		
		motiondata1.eventCount++;
		sa.ps("RECV MT [%d]------------dt=%d",motiondata1.eventCount,tick - motiondata1.lastEventTick);
		
		motiondata1.lastEventTick = tick;
		
		synchronized(motiondata1){
			motiondata1.lastRecvTick[0] = motiondata1.lastRecvTick[1];
			motiondata1.lastRecvTick[1] = motiondata1.lastRecvTick[2];
			motiondata1.lastRecvTick[2] = tick;
		}
		sa.ps("recv motion : dt=%d", motiondata1.lastRecvTick[2]-motiondata1.lastRecvTick[1]);
		
		// Only a head with sync enabled sends tag 101, so that members shift their own history in
		// onRecvHeadMotionData.
		if(mMotionSet.sync==1 && McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ishead())
		{
			motionCmd.cmd = sync.SyncCmd_MotionData;
			motionCmd.tag = 101;
			motionCmd.n1 = 0;
			motionCmd.n2 = 0;
			
			McSvrActivity.getPlayer().sendSyncCmd(motionCmd);
		}
		
    }
    
    //判断两角度取绝对值后按 r 取模是否在 d 误差内相等
    boolean isModEquas(float ang1,float ang2,float r,float d)
    {
    	// Adding d before the modulo lines up values on either side of the wrap. Example: 359.95
    	// and 0.02 with r=360 and d=0.1 give 0.05 and 0.12, which differ by 0.07, so they count as
    	// equal.
    	if(ang1<0) ang1 = -ang1;
    	if(ang2<0) ang2 = -ang2;
    	float mx1 = (ang1+d)%r;
    	float mx2 = (ang2+d)%r;
    	if(Math.abs(mx1-mx2)<=d) return true;
    	return false;
    }
    
    
    /**
     * Fills the rotation angle, rotation origin and output centre, which is always the screen
     * middle. Returns false when there is not enough data yet or the mode is not handled.
     */
    public boolean getMotionInfo(McvPlayer.MotionInfo info)
    {
    	if(mMotionSet.mode==1)
    	{
    		//模式 1 - 倾斜设备控制
    		synchronized(motiondata1)
    		{
    			// Needs three recorded events, so that there is a full last interval to measure
    			// against.
    			if(motiondata1.lastRecvTick[0]==0 || motiondata1.lastRecvTick[2]==0)
    			{
    				return false;
    			}
    			
    			long tt = sa.GetTickCount();
    			
    			long dt = tt - motiondata1.lastRecvTick[2];
    			long dx = motiondata1.lastRecvTick[2] - motiondata1.lastRecvTick[1];
    			
    			// The last event interval counts as one full turn. Example: dx=2000 and dt=500
    			// give 90 degrees, then da is added, and the sign flips when dir is 1. Past one
    			// interval the angle keeps growing beyond 360.
    			float fk = (float) (dt*360.0/dx);
    			fk += mMotionSet.da;
    			if(mMotionSet.dir==1) fk = -fk;
    			
    			info.angle = fk;
    			info.x0 = mMotionSet.x0;
    			info.y0 = mMotionSet.y0;
    			info.outx0 = McSvrActivity.getScreenWidth()/2;
    			info.outy0 = McSvrActivity.getScreenHeight()/2;
    			return true;
    		}
    	}
    	else if(mMotionSet.mode==3)
    	{
    		//模式 3 - 模拟晃头控制
    		synchronized(motiondata3)
    		{
	    		float fk = 0;
	    		
	    		int syncBoxNo = mMotionSet.boxno;
	    		// A boxno of 0 in the config falls back to the activity's sync box number.
	    		if(syncBoxNo==0) syncBoxNo = McSvrActivity.m_SyncBoxNo;
	    		
	    		// Members show the head's angle instead of local samples.
	    		if(McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ismember())
	    		{
	    			fk = motiondata3.headangle;
	    		}
	    		else
	    		{
		    		if(motiondata3.state==0 || motiondata3.time1==0)
		    		{
		    			return false;
		    		}
		    		
		    		// Converts a tick to degrees: tick 74 gives 0 and tick 0 gives -37.
		    		float a1 = motiondata3.tick1*0.5f - 37.0f;
		    		float a2 = motiondata3.tick2*0.5f - 37.0f;
		    		long tt = sa.GetTickCount();
		    		long dt = tt-motiondata3.time2;
		    		long dt2 = motiondata3.time2-motiondata3.time1;
		    		float fkx = 1;
		    		// fkx is the fraction of the previous interval that has passed since the
		    		// latest sample. Example: time1=1000, time2=1200 and now 1300 give 0.5, which
		    		// is the midpoint of a1 and a2. Once more than one interval has passed, it
		    		// stays at a2.
		    		if(dt>=0 && dt<=dt2)
		    		{
		    			fkx = dt/(float)(dt2);
		    		}
		    		
		    		fk = a1*(1-fkx) + a2*fkx;
	    		}
	    		
	    		float dx = 0;
	    		// Boxes 2 and 3 shift the origin one screen width, divided by cos(angle), to the
	    		// left or right. At 60 degrees that is two widths.
	    		if(syncBoxNo==2) dx = -McSvrActivity.getScreenWidth()/(float) Math.cos(fk*3.1415925f/180);
	    		else if(syncBoxNo==3) dx = McSvrActivity.getScreenWidth()/(float) Math.cos(fk*3.1415925f/180);
	    		
    			info.angle = fk;
    			info.x0 = mMotionSet.x0 + dx;
    			info.y0 = mMotionSet.y0 + 0;
    			info.outx0 = McSvrActivity.getScreenWidth()/2;
    			info.outy0 = McSvrActivity.getScreenHeight()/2;
    			
    			
    			// The head sends its angle with tag 103 on every call, including angles it
    			// received as a member.
    			if(McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ishead())
    			{
    				motionCmd.cmd = sync.SyncCmd_MotionData;
    				motionCmd.tag = 103;
    				motionCmd.f1 = fk;
    				
    				McSvrActivity.getPlayer().sendSyncCmd(motionCmd);
    			}
    			
    			return true;
    		}
    	}
    	else if(mMotionSet.mode==7)
    	{
    		if(mMotionSet.type==2)
    		{
    			return getMotionInfo7_2(info);
    		}
    		else
    		{
	    		return getMotionInfo7_1(info);
    		}
    	}
    	else if(mMotionSet.mode==8)
    	{
    		synchronized(motiondata8)
    		{
    			float fk = 0;
    			float syncAngle = 0;
    			
    			if(McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ismember())
	    		{
	    			fk = motiondata8.headangle;
	    			sa.ps("a=%f da=%f v3", fk,mMotionSet.da);
	    		}
	    		else
	    		{
    			
		    		// The sample pair needs a previous timestamp before interpolation can start.
		    		if(motiondata8.state1==0 && motiondata8.state1 ==1)
		    		{
		    			return false;
		    		}
		    		
		    		if(motiondata8.time1==0)
		    		{
		    			return false;
		    		}
		    		
		    		if(motiondata8.badstate)
		    		{
		    			// While latched, a tick above half the range returns true without writing
		    			// info. A lower tick clears the latch and carries on.
		    			if(motiondata8.tick > motiondata8.max/2)
		    			{
		    				return true;
		    			}
		    			else
		    			{
		    				sa.ps("d9: unlock bad state 1");
		    			}
		    			
		    			motiondata8.badstate = false;
		    		}
		    		else
		    		{
		    			if(motiondata8.state1 == 2 && motiondata8.state2==1 && motiondata8.tick1 > motiondata8.max/2)
		    			{
		    				sa.ps("d9: Found bad state 1,lock it");
		    				motiondata8.badstate = true;
		    				return true;
		    			}
		    		}
		    		
		    		// A jump of more than half the range between samples skips the update instead
		    		// of interpolating across it.
		    		if(Math.abs(motiondata8.tick1-motiondata8.tick2)> motiondata8.max/2)
		    		{
		    			return true;
		    		}
		    		
		    		float maxA = 360;
		    		// Converts ticks to degrees as 360/max per tick, and state 2 counts from the
		    		// other end. Example: max=200 and tick 50 give 90, or 270 in state 2.
		    		float fktick = maxA/motiondata8.max;
		    		
		    		float a1 = motiondata8.tick1*fktick;
		    		float a2 = motiondata8.tick2*fktick;
		    		
		    		if(motiondata8.state1==2) a1 = maxA - a1;
		    		if(motiondata8.state2==2) a2 = maxA - a2;
	
		    		long tt = sa.GetTickCount();
		    		long dt = tt-motiondata8.time2;
		    		long dt2 = motiondata8.time2-motiondata8.time1;
		    		float fkx = 1;
		    		if(dt>=0 && dt<=dt2)
		    		{
		    			fkx = dt/(float)(dt2);
		    		}
		
		    		// When the two angles match modulo 360, for example 0 and 360, it snaps to a2
		    		// and copies tick2 into tick1, so the next call does not sweep a full turn.
		    		boolean t1To0 = isModEquas(a1, a2, 360, 0.1f);
		    		if(t1To0)
		    		{
		    			fk = a2;
		    			motiondata8.tick1 = motiondata8.tick2;
		    		}
		    		else
		    		{
		    			fk = a1*(1-fkx) + a2*fkx;
		    		}
		    		
		    		if(motiondata8.state==2 || motiondata8.state==3)
		    		{
		    			fk = -fk;
		    		}
		    		
		    		sa.ps("a=%f a1=%f a2=%f da=%f v4", fk,a1,a2,mMotionSet.da);
		    		syncAngle = fk;
	    		}
				
				// Moves the origin around a circle of radius cr centred on (x0, y0) at angle
				// fk*speedr+da2. Example: cr=100, fk=90, speedr=1, da2=0 give dx≈0 and dy=100.
				float dvr = fk*3.1415925f/180;
				float dvr2 = dvr*mMotionSet.speedr + (mMotionSet.da2*3.1415925f/180);
				float dx = (float) (mMotionSet.cr*Math.cos(dvr2));
				float dy = (float) (mMotionSet.cr*Math.sin(dvr2));
    			info.angle = fk + mMotionSet.da;
    			info.x0 = mMotionSet.x0 + dx;
    			info.y0 = mMotionSet.y0 + dy;
    			info.outx0 = McSvrActivity.getScreenWidth()/2;
    			info.outy0 = McSvrActivity.getScreenHeight()/2;
    			
    			if(McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ishead() && mMotionSet.sync==1)
    			{
    				motionCmd.cmd = sync.SyncCmd_MotionData;
    				motionCmd.tag = 108;
    				// syncAngle leaves out da, so each receiver adds its own offset. For a member
    				// it stays 0.
    				motionCmd.f1 = syncAngle;
    				
    				McSvrActivity.getPlayer().sendSyncCmd(motionCmd);
    			}
    			
    			return true;
    		}
    	}
    	return false;
    }
    
    public boolean getMotionInfo7_1(McvPlayer.MotionInfo info)
    {
    	synchronized(motiondata7)
		{
			float fk = 0;
			// Members use the head's angle with the origin left at (x0, y0).
			if(McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ismember())
    		{
    			fk = motiondata7.headangle;
    			info.x0 = mMotionSet.x0 + 0;
    			info.y0 = mMotionSet.y0 + 0;
    		}
    		else
    		{
	    		if(motiondata7.state1==0 )
	    		{
	    			return false;
	    		}
	    		
	    		if(motiondata7.time1==0)
	    		{
	    			return false;
	    		}
	    		
	    		if(motiondata7.badstate)
	    		{
	    			if(motiondata7.tick > mMotionSet.max/2.0f)
	    			{
	    				return true;
	    			}
	    			else
	    			{
	    				sa.ps("d9: unlock bad state 1");
	    			}
	    			
	    			motiondata7.badstate = false;
	    		}
	    		else
	    		{
	    			if(motiondata7.state1 == 2 && motiondata7.state2==1 && motiondata7.tick1 > mMotionSet.max/2.0f)
	    			{
	    				sa.ps("d9: Found bad state 1,lock it");
	    				motiondata7.badstate = true;
	    				return true;
	    			}
	    		}
	    		
	    		if(Math.abs(motiondata7.tick1-motiondata7.tick2)> mMotionSet.max/2.0f)
	    		{
	    			return true;
	    		}
	    		
	    		float maxA = 360;
	    		// Unlike mode 8, ticks are scaled by the configured max, not by a range carried in
	    		// the message.
	    		float fktick = maxA/mMotionSet.max;
	    		
	    		float a1 = motiondata7.tick1*fktick;
	    		float a2 = motiondata7.tick2*fktick;
	    		
	    		if(motiondata7.state1==2) a1 = maxA - a1;
	    		if(motiondata7.state2==2) a2 = maxA - a2;
	
	    		long tt = sa.GetTickCount();
	    		long dt = tt-motiondata7.time2;
	    		long dt2 = motiondata7.time2-motiondata7.time1;
	    		float fkx = 1;
	    		if(dt>=0 && dt<=dt2)
	    		{
	    			fkx = dt/(float)(dt2);
	    		}
	    		
	    		fk = a1*(1-fkx) + a2*fkx;
	    		fk = -fk;
	    		
	    		// The da correction is scaled by sin² of the angle: nothing at 0 or 180 and the
	    		// full amount at ±90. Example: fk=-90 and da=4 give -86 in state 1 and -94 in
	    		// state 2.
	    		float y0 = (float) Math.sin(fk*3.1415925f/180);
	    		y0 = y0*y0;
	    		float mda = y0*mMotionSet.da;
	    		
	    		if(motiondata7.state == 1)
	    		{
	    			fk += mda;
	    		}
	    		
	    		if(motiondata7.state == 2)
	    		{
	    			fk -= mda;
	    		}
	    		
	    		// The origin x slides from x1 to x2 as |angle| goes from 0 to 360. At 90 the
	    		// weights are 0.75 on x1 and 0.25 on x2.
	    		float fkx2 = Math.abs(fk)/360;
	    		
	    		info.x0 = mMotionSet.x1*(1-fkx2) + mMotionSet.x2*fkx2;
	    		info.y0 = mMotionSet.y0 + 0;
	    		
	    		sa.ps("a=%f a1=%f a2=%f fkx=%.2f x0=%.0f max=%.0f", fk,a1,a2,fkx2,info.x0,mMotionSet.max);
    		}
    		
    		info.angle = fk;
			info.outx0 = McSvrActivity.getScreenWidth()/2;
			info.outy0 = McSvrActivity.getScreenHeight()/2;
			
			if(McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().ishead() && mMotionSet.sync==1)
			{
				motionCmd.cmd = sync.SyncCmd_MotionData;
				motionCmd.tag = 107;
				motionCmd.f1 = fk;
				
				McSvrActivity.getPlayer().sendSyncCmd(motionCmd);
			}
			
			return true;
		}
    }
    
    public boolean getMotionInfo7_2(McvPlayer.MotionInfo info)
    {
    	if(motiondata7.time1==0)
		{
			return false;
		}
    	synchronized(motiondata7)
		{
	    	float maxM = mMotionSet.max;
    		
    		// The angle is proportional to the tick. Example: max=100 and max_angle=90 turn tick
    		// 50 into 45.
    		float a = motiondata7.tick/maxM*mMotionSet.max_angle;
    		float a1 = motiondata7.tick1/maxM*mMotionSet.max_angle;
    		float a2 = motiondata7.tick2/maxM*mMotionSet.max_angle;
    		
    		long tt = sa.GetTickCount();
    		long dt = tt-motiondata7.time2;
    		long dt2 = motiondata7.time2-motiondata7.time1;
    		float fkx = 1;
    		if(dt>=0 && dt<=dt2)
    		{
    			fkx = dt/(float)(dt2);
    		}
    		
    		// The state pair decides the result. With the same state twice it interpolates. A
    		// change from 1 to 2 pins it at max_angle, and a change from 2 to 0, or a current
    		// state of 0, sets it to 0. Any other change keeps the angle from the current tick.
    		if(motiondata7.state1 == motiondata7.state2)
    		{
    			a = (a1*(1-fkx) + a2*fkx);
    		}
    		else if(motiondata7.state1 == 1&& motiondata7.state2 == 2)
    		{
    			a = mMotionSet.max_angle;
    		}
    		else if(motiondata7.state1 == 2 && motiondata7.state2 == 0 || motiondata7.state==0)
    		{
    			a = 0;
    		}
    		
    		sa.ps("[%d]a=%f  a1=%f a2=%f s1=%d s2=%d dt=%d v5",g.getFrameNo(), a,a1,a2,motiondata7.state1,motiondata7.state2,dt);
    			
    		info.angle = -a;
    		// The origin x slides from x1 to x2 as the angle goes from 0 to max_angle.
    		float fkx2 = Math.abs(-a)/mMotionSet.max_angle;
    		info.x0 = mMotionSet.x1*(1-fkx2) + mMotionSet.x2*fkx2;
    		info.y0 = mMotionSet.y0;
    		info.outx0 = McSvrActivity.getScreenWidth()/2;
			info.outy0 = McSvrActivity.getScreenHeight()/2;
			return true;
		}
    }
    
    
    public void onRecvHeadMotionData(sync.TCM_SyncCmd cmd)
    {
    	// Member side. Only motion-data commands are used, and any tag without a case is ignored.
    	if(cmd.cmd != sync.SyncCmd_MotionData) return;
    	switch(cmd.tag)
    	{
    	case 101:
    	{
    		// Uses the local arrival time, so mode 1 on a member measures the intervals between
    		// the head's events as they arrive here.
    		long tt = sa.GetTickCount();
    		synchronized(motiondata1)
    		{
	    		motiondata1.lastRecvTick[0] = motiondata1.lastRecvTick[1];
				motiondata1.lastRecvTick[1] = motiondata1.lastRecvTick[2];
				motiondata1.lastRecvTick[2] = tt;
    		}
    		sa.ps("recv head motion : dt=%d", motiondata1.lastRecvTick[2]-motiondata1.lastRecvTick[1]);
    	}
    	break;
    	
    	case 103:
    	{
    		synchronized(motiondata3)
    		{
	    		// Stores the head's angle, which getMotionInfo returns directly for members.
	    		motiondata3.time = sa.GetTickCount();
	    		motiondata3.headangle = cmd.f1;
    		}
    	}
    	break;
    	
    	case 108:
    	{
    		synchronized(motiondata8)
    		{
    			sa.ps("recv motion8 "+cmd.f1);
    			motiondata8.time = sa.GetTickCount();
    			motiondata8.headangle = cmd.f1;
    		}
    	}
    	break;
    	}
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////////////
    //MT 模式 3A
    int getNextPageNo_MT3A(String tag)
    {
    	// Returns the page to jump to, or -1 when no jump is needed or no page is found.
    	Mcv mcv = McSvrActivity.mcv;
    	if(mcv==null) return -1;
    	
    	mMotionData31.checkMcv(mcv);
    	
    	McvPage page = mcv.getPage(mcv.getCurPageno());
    	
	
    	int nextno = -1;
    	
    	if(tag.length()>0)
    	{
    		// Searches only when the current page's pageTag does not already contain the tag.
    		// Example: tag [12] on a page tagged [12][23] stays put. The search starts after
    		// lastPage, so repeating a tag moves through matching pages in order.
    		if(page==null || page.pageTag.indexOf(tag)<0)
    		{
    			if(page!=null) sa.ps("found need change page tag!! tag=%s lasttag=%s lastpage=%d", tag,page.pageTag,mMotionData31.lastPage);
    			nextno = mcv.findPageByTag(tag,mMotionData31.lastPage+1);
    			sa.ps("nextno=%d", nextno);
    		}
    	}
    	else
    	{
    		// An empty tag asks for a page with no tag, unless the current page already has none.
    		if(page==null || page.isEmptyPageTag()) return -1;
    		
    		sa.ps("found need change page tag!! tag=%s lasttag=%s lastpage=%d", tag,page.pageTag,mMotionData31.lastPage);
    		nextno = mcv.findPageByEmptyTag(mMotionData31.lastPage<0?0:mMotionData31.lastPage+1);
    		sa.ps("nextno=%d", nextno);
    	}
    	
    	return nextno;
    }
    
    boolean doMcvMT3A(String tag)
    {
    	Mcv mcv = McSvrActivity.mcv;
    	if(mcv==null) return false;
    	
    	boolean flag = false;
    	// On a jump, the tag and page are recorded before gotoPage so that the reply built in
    	// onRecvMT3B reports that page.
    	int nextpageno = getNextPageNo_MT3A(tag);
    	if(nextpageno>=0)
    	{
    		g.isSyncNull();
    		sa.ps("MT3A: play tag=%s page=%d", tag,nextpageno);
    		mMotionData31.lastTag = tag;
    		mMotionData31.lastPage = nextpageno;
    		mcv.gotoPage(nextpageno);
    		flag = true;
    	}
    	// Even without a jump, the first call records the current page, so later searches start
    	// after it.
    	if(mMotionData31.lastPage < 0 && mcv!=null)
    	{
    		mMotionData31.lastPage = mcv.getCurPageno();
    	}
    	return flag;
    }
    
    private byte[] buf_mt3b = null;
    private StringBuilder tag_mt3b = new StringBuilder(10);
    void onRecvMT3B(UDPHelper udp,String ipaddr,int port,byte[] data,int offset,int L)
    {
    	int b0 = offset+0;
		int b1 = offset+1;
    	// Only frames whose first two bytes are f1 00 or f0 00 are handled. Any other frame is
    	// logged and dropped.
    	if( (data[b0] == (byte)0xf1 && data[b1] == (byte)0x0) 
    	 || (data[b0] == (byte)0xf0 && data[b1] == (byte)0x0)
    	   )
    	{
    		
    	}
    	else
    	{
    		sa.ps("found bad com data !! b0=%02x b1=%02x",data[b0],data[b1]);
    		return;
    	}

    	byte btag = data[offset+6];
    	// When L is 3, tag values 1 and 2 are swapped.
    	if(L==3)
    	{
    		if(btag==1) btag = 2;
    		else if(btag==2) btag = 1;
    	}
		// Builds the tag text in place: a value below 9 becomes "[5]" written into three slots,
		// and 9 or more is appended as decimal text such as "[12]".
		if(btag<9)  tag_mt3b.setLength(3);
		else  tag_mt3b.setLength(0);
		
		if(btag<9)
		{
			tag_mt3b.setCharAt(0,'[');
			tag_mt3b.setCharAt(1,(char) (btag+'0'));
			tag_mt3b.setCharAt(2,']');
		}
		else
		{
			tag_mt3b.append('[');
			tag_mt3b.append(btag);
			tag_mt3b.append(']');
		}
		
		
		// lastState changes only when the tag actually caused a jump.
		if(doMcvMT3A(tag_mt3b.toString()))
		{
			mMotionData31.lastState = btag;
		}
		
		// The reply buffer is created once and reused. Byte 0 is f1, and bytes that are never
		// written stay 0.
		if(buf_mt3b==null) 
		{
			buf_mt3b = new byte[12];
			buf_mt3b[0] = (byte) 0xf1;
		}
		
		boolean isend = false;
		int len = 0;
		if(mMotionData31.lastPage>=0 && McSvrActivity.mcv!=null)
		{
			McvPage p = McSvrActivity.mcv.getPage(mMotionData31.lastPage);
			if(p!=null)
			{
				isend = p.isPlayEnd();
				len = p.getPlayDurationMs();
				// The page duration in milliseconds is written least significant byte first.
				// Example: 1500 (0x5DC) becomes DC 05 00 00. When there is no page, the bytes from
				// the previous reply are kept.
				buf_mt3b[2] = (byte) (len&0xff); 
				buf_mt3b[3] = (byte) ((len>>8)&0xff); 
				buf_mt3b[4] = (byte) ((len>>16)&0xff); 
				buf_mt3b[5] = (byte) ((len>>24)&0xff); 
			}
		}
		if(isend)
		{
			// Byte 6 is 0xff once the last page has finished playing, and otherwise the last state
			// that caused a jump.
			buf_mt3b[6] = (byte) (0xff);
		}
		else
		{
			buf_mt3b[6] = (byte) (mMotionData31.lastState);
		}
		
		// Only the first 8 of the 12 buffer bytes are sent.
		McSvrActivity.m_mcvSvr.mMgrRecv.sendToUserComData(udp,buf_mt3b,0,8);
    }
    
}
