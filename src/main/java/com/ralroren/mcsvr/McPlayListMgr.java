/*
 * Keeps the mcv play list and timer tables and decides which mcv to start next. The play list
 * lives both in the static m_playmcvList and in playlist.txt under McSvrActivity.mcpath, one entry
 * per line as a name with an optional '|' parameter suffix. Writers rewrite or append that file,
 * and an overwrite through SavePlayMcvList reloads it via LoadPlayMcvList, which drops names whose
 * folders are missing. Timer tables are read as XML from timer_hdmi.mcv, timer.mcv and
 * addtimer.mcv; CheckTimerMcv uses them to start or stop HDMI input and timed mcvs, and hands back
 * to CheckPlayMcvList when a timed mcv closes. CheckPlayMcvList picks a strategy by m_playMcvMode:
 * the ordered play list, every mcv folder under mcpath, or per-window rotations when the player
 * has a window layout. Most state is static and shared across instances, and some code locks on
 * the play list and timer table objects.
 */
package com.ralroren.mcsvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class McPlayListMgr
{
	/**
	 * Returns the shared activity held in McSvrActivity.m_mcvSvr; instance calls such as PlayMcv,
	 * SaveConfig, saveMcState and startHdmiIn go through it.
	 */
	public McSvrActivity main()
	{
		return McSvrActivity.m_mcvSvr;
	}
	
    /**
     * Empties the list but keeps the list object, so later code sees an empty list rather than
     * null; also flags the window rotations for a rebuild and deletes playlist.txt.
     */
    public void delPlayMcvList()
    {
        if (m_playmcvList != null)
        	synchronized (m_playmcvList)
        	{
        		m_playmcvList.clear();
        	}
        setNeedResetWinPlayList(true);
        McFileUtils.delFile(McSvrActivity.mcpath+"/playlist.txt");
    }
    
	// 保存播放表 (包括timer: time 修改定时)
	static void SavePlayMcvList(String txt, boolean isAdd, boolean isTimer){
		// Three paths. With isTimer, each line of txt is first removed from the timer table's
		// pages. With isAdd and a loaded list, lines not already listed are appended and the file
		// is rebuilt from the list, so txt itself is never written. Otherwise, including isAdd
		// with a null list, txt replaces playlist.txt (null or empty gives an empty file) and the
		// list is reloaded from it.
		try {
			String fpath = McSvrActivity.mcpath + "/playlist.txt";
			if (txt != null && txt.length() != 0) {
				// 如果删除定时文件，就先在定时表中去除已经加入的播放表
				if (isTimer == true && m_timerMcv != null) {
					String[] tmps = txt.split("\n");
					synchronized (m_timerMcv) {
						// Lines are walked from last to first, so with isAdd an empty list given
						// "a\nb" ends up as [b, a].
						for (int i = tmps.length - 1; i >= 0; i--) {
							// Skips empty lines and lines starting with a NUL character.
							if (tmps[i].length() <= 0 || tmps[i].charAt(0) == 0)
								continue;
							int of = m_timerMcv.findTimerMcv(tmps[i]);
							if (of >= 0) {
								m_timerMcv.pagelist.remove(of);
							}
						}
					}
				}
				if (isAdd == true && m_playmcvList != null) {
					boolean ischg = false;
					String[] tmps = txt.split("\n");
					// findInPlayList locks the same object again; Java monitors are reentrant, so
					// this nesting does not block.
					synchronized (m_playmcvList) {
						for (int i = tmps.length - 1; i >= 0; i--) {
							if (tmps[i].length() <= 0 || tmps[i].charAt(0) == 0)
								continue;
							if(findInPlayList(tmps[i])<0){
								TPlayMcv tmp = new TPlayMcv();
								tmp.mcv = tmps[i];
								m_playmcvList.add(tmp);
								ischg = true;
							}
						}
					}
					// The rebuild goes through the overwrite path, which also reloads the list
					// from disk.
					if(ischg) SavePlayMcvList();
					return;
				}
			}
			FileOutputStream os = new FileOutputStream(fpath);
			try {
				if (txt != null && txt.length() > 0) {
					// Written with the platform default charset, the same one LoadPlayMcvList
					// decodes with.
					os.write(txt.getBytes(), 0, txt.getBytes().length);
				}
				McFileUtils.closefile(os);
				// Reloading makes the in-memory list match the file and drops entries whose
				// folders do not exist; if the write throws, the close and reload are skipped.
				LoadPlayMcvList();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Serializes the list as name lines, adding "|syncmode=N" only for non-zero syncmode: entries
	 * a (0) and b (2) give "a\nb|syncmode=2\n". Only mcv and a non-zero syncmode are written. The
	 * list must be non-null, and it is read without its lock.
	 */
	static void SavePlayMcvList() {
		String fpath = McSvrActivity.mcpath + "/playlist.txt";
		String txt = "";
		for (int i = 0; i < m_playmcvList.size(); i++) {
			txt += m_playmcvList.get(i).mcv;
			if(m_playmcvList.get(i).syncmode!=0)
				txt += "|syncmode=" + m_playmcvList.get(i).syncmode;
			txt += "\n";
		}
		SavePlayMcvList(txt, false, false);
		checkSyncGroupByPlayList();
	}
	/**
	 * Reads the whole file in one buffer sized by available(); a missing or empty file leaves the
	 * in-memory list untouched. Each line is split at its first '|' into the name and a parameter
	 * string passed to setPara.
	 */
	static void LoadPlayMcvList() {
		String fpath = McSvrActivity.mcpath + "/playlist.txt";
		if (!McFileUtils.IsExists(fpath)) {
			return;
		}
		String txt = "";
		try {
			FileInputStream in;
			in = new FileInputStream(fpath);
			try {
				int fl = in.available();
				byte[] buf = new byte[fl];
				in.read(buf);
				in.close();
				txt = new String(buf, 0, fl);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (txt.length() == 0)
			return;
		if (m_playmcvList == null)
			m_playmcvList = new ArrayList<TPlayMcv>();

		synchronized (m_playmcvList) {
			m_playmcvList.clear();

			int pa = 0;
			// Character 10 is the newline; with none in the text the whole text is one line.
			int pb = txt.indexOf((char) 10);
			if (pb < 0)
				pb = txt.length();
			boolean islast = false;
			String lnc;
			String fp;
			// Existence is checked under the USB dir's mcdata/ folder when playing from USB and
			// that dir exists, else under mcpath.
			if (McSvrActivity.isPlayMcvFromUSB() && McFileUtils.IsExists(McSvrActivity.m_usbdir))
				fp = McFileUtils.pather(McSvrActivity.m_usbdir) + "mcdata/";
			else
				fp = McFileUtils.pather(McSvrActivity.mcpath);
			while (pb >= 0) {
				TPlayMcv tmp = new TPlayMcv();
				lnc = txt.substring(pa, pb);
				int pac = lnc.indexOf('|');
				if(pac>=0){
					tmp.mcv = lnc.substring(0, pac);
					tmp.setPara(lnc.substring(pac+1));
				}else
					tmp.mcv = lnc;			
				// check mcv is exist ...
				if (McFileUtils.IsExists(fp + tmp.mcv))
					m_playmcvList.add(tmp);

				if (islast)
					break;
				pa = pb + 1;
				pb = txt.indexOf((char) 10, pa);
				// Catches a final line with no trailing newline. "a\nb": "a" is read, then pb is
				// -1 with pa 2 < 3, so pb becomes 3, "b" is read and islast ends the loop.
				// "a\nb\n" ends when pa 4 is not below length 4.
				if (pb < 0 && pa < txt.length()) {
					pb = txt.length();
					islast = true;
				}
			}
		}
		checkSyncGroupByPlayList();
	}
	/**
	 * Acts only when a sync or same headset check passes, else m_IsSyncGroup is left unchanged. It
	 * becomes m_SyncMode0 if any entry has a non-zero syncmode that differs from a non-zero
	 * m_SyncMode0, else 0: m_SyncMode0 1 with entries 0 and 2 gives 1.
	 */
	static void checkSyncGroupByPlayList(){
		if (m_playmcvList == null)
			return;
		if(McSvrActivity.isSyncHeadSetOk()==false && McSvrActivity.isSameHeadSetOk()==false)
			return;
		for(int i=0;i<m_playmcvList.size();i++){
			if(McSvrActivity.m_SyncMode0!=0 && m_playmcvList.get(i).syncmode!=0 && m_playmcvList.get(i).syncmode!=McSvrActivity.m_SyncMode0){
				McSvrActivity.m_IsSyncGroup = McSvrActivity.m_SyncMode0;
				return;
			}			
		}
		McSvrActivity.m_IsSyncGroup = 0;
		return;		
	}
	/**
	 * Index of the first exact name match, or -1 when not found or when the list is null.
	 */
	static int findInPlayList(String mcv) {
		if (m_playmcvList == null)
			return -1;
		synchronized (m_playmcvList) {
			for (int i = 0; i < m_playmcvList.size(); i++) {
				if (m_playmcvList.get(i).mcv.equals(mcv))
					return i;
			}
		}
		return -1;		
	}
	/**
	 * Appends to memory and to the file without a duplicate check, lock, existence filter or
	 * reload. mcv "abc" with para "x" writes the line "abc|x"; the file is opened for append only
	 * when it already exists.
	 */
	void addPlayList(String mcv,String para) {
		String txt;
		if(para!=null&&para.length()>0)
			txt = mcv+"|"+para;
		else
			txt = mcv;
		System.out.println("add playlist:"+txt);		
		TPlayMcv tmp = new TPlayMcv();
		tmp.mcv = mcv;
		tmp.setPara(para);
		if (m_playmcvList == null)
			m_playmcvList = new ArrayList<TPlayMcv>();
		m_playmcvList.add(tmp);
		String fpath = McSvrActivity.mcpath + "/playlist.txt";
		boolean isa = McFileUtils.IsExists(fpath);
		try {
			FileOutputStream os = new FileOutputStream(fpath, isa);
			try {				
				os.write((txt + "\n").getBytes());
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first match, then rewrites the file even if nothing matched; returns true
	 * whenever the list exists.
	 */
	public boolean delMcvInPlayList(String mcv) {
		if (m_playmcvList == null)
			return false;
		synchronized (m_playmcvList) {
			for (int i = 0; i < m_playmcvList.size(); i++) {
				if (m_playmcvList.get(i).mcv.equals(mcv)) {
					m_playmcvList.remove(i);
					break;
				}
			}
		}
		SavePlayMcvList();
		refreshWinPlayList(mcv);
		setNeedResetWinPlayList(true);
		return true;
	}	
	/**
	 * Each table is replaced only when its XML parses, so a failed parse keeps the previous table.
	 * Pages whose timerMcv file is missing are dropped, walking backwards so removals do not shift
	 * unvisited indices. The play list is reloaded at the end.
	 */
	public void LoadTimerMcv() {
		// load timer.mcv
		String fpath = McSvrActivity.mcpath + "/timer_hdmi.mcv";
		if (McFileUtils.IsExists(fpath)) {
			try {
				FileInputStream in = new FileInputStream(fpath);
				Mcv tmc = new Mcv();
				if (tmc.LoadMcvFromXml(in)) {
					m_timerMcvHdmi = tmc;
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("-------Load timer hdmi  error !");
			}
		}
		fpath = McSvrActivity.mcpath + "/timer.mcv";
		if (McFileUtils.IsExists(fpath)) {
			try {
				FileInputStream in = new FileInputStream(fpath);
				Mcv tmc = new Mcv();
				if (tmc.LoadMcvFromXml(in)) {
					m_timerMcv = tmc;
				}
				// 过滤mcv 文件不存在的
				if(m_timerMcv!=null&&m_timerMcv.pagelist!=null){
					for(int i=m_timerMcv.pagelist.size()-1;i>=0;i--){
						boolean ise = false;
						McvPage mcx = m_timerMcv.pagelist.get(i);
						if(mcx.timerMcv!=null){
							String mf = McSvrActivity.getMcvFile(mcx.timerMcv);
							if(McFileUtils.IsExists(mf)) ise = true;
						}
						if(ise == false)
							m_timerMcv.pagelist.remove(i);
					}
				}
				// With no timer pages left, timer-list mode 2 falls back to 0 and the timer switch
				// is turned off.
				if(m_timerMcv==null||m_timerMcv.pagelist==null||m_timerMcv.pagelist.size()<=0){
					if(m_playMcvMode==2) m_playMcvMode = 0;
					if(m_IsOpenMcvTimer) m_IsOpenMcvTimer = false;
				}			
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("-------Load timer  mcv error !");
			}
		}
		LoadPlayMcvList();
	}
	/**
	 * Merges addtimer.mcv into m_timerMcv, so LoadTimerMcv must have set it first. A page whose
	 * timerMcv name already exists replaces that page in place. Otherwise it is appended with
	 * pageno equal to the old size: with 3 pages it becomes page 3.
	 */
	public void LoadAddTimer() {
		// load addtimer.mcv
		String fpath = McSvrActivity.mcpath + "/addtimer.mcv";
		if (McFileUtils.IsExists(fpath)) {
			try {
				FileInputStream in = new FileInputStream(fpath);
				Mcv tmc = new Mcv();
				if (tmc.LoadMcvFromXml(in)) {
					for(int i=0;i<tmc.pagelist.size();i++){
						McvPage page = tmc.pagelist.get(i);
						int of = m_timerMcv.findTimerMcv(page.timerMcv);
						if(of<0){	
							page.mcv=m_timerMcv;
							page.pageno=m_timerMcv.pagelist.size() ;							
							m_timerMcv.pagelist.add(tmc.pagelist.get(i));
						}else{
							page.mcv=m_timerMcv;
							m_timerMcv.pagelist.set(of, page);
						}							
					}
				}
				// 过滤mcv 文件不存在的
				if(m_timerMcv.pagelist!=null){
					for(int i=m_timerMcv.pagelist.size()-1;i>=0;i--){
						boolean ise = false;
						McvPage mcx = m_timerMcv.pagelist.get(i);
						if(mcx.timerMcv!=null){
							String mf = McSvrActivity.getMcvFile(mcx.timerMcv);
							if(McFileUtils.IsExists(mf)) ise = true;
						}
						if(ise == false)
							m_timerMcv.pagelist.remove(i);
					}
				}
				if(m_timerMcv==null||m_timerMcv.pagelist==null||m_timerMcv.pagelist.size()<=0){
					if(m_playMcvMode==2) m_playMcvMode = 0;
					if(m_IsOpenMcvTimer) m_IsOpenMcvTimer = false;
				}			
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("-------Load timer  mcv error !");
			}
		}
		LoadPlayMcvList();
	}
	// 定时定默认目录 前置屏
    public void CheckTimerMcv()
    {    	
    	// Does nothing before m_IsInitMcv is set, or with no player, a member player, a closed
    	// screen or mcv disabled. Otherwise it checks the HDMI timer, then the mcv timer.
    	if(!main().m_IsInitMcv) return;
    	
    	if(McSvrActivity.getPlayer()==null||McSvrActivity.getPlayer().ismember()||McSvrActivity.m_IsCloseScreen||McSvrActivity.m_IsDisableMcv)
    		return;  
    	
    	// 打开前置定时
    	if(m_timerMcvHdmi!=null){
    		Mcv.TPopState p = m_timerMcvHdmi.CheckTimer();
    		if(p==Mcv.TPopState.ppNeedOpen){
    			int playtag = 1;
    			// timertag 1 selects playtag 2 (HDMI plus front screen); any other value gives 1.
    			if(m_timerMcvHdmi.timertag==1) playtag = 2;  // HDMI + 前置
    			System.out.println("start hdmi in !! "+playtag);
       			main().startHdmiIn(playtag, 0, 0,0, 0, 0);
    		}
    		if(p==Mcv.TPopState.ppNeedClose){
    			System.out.println("stop hdmi in !!");
       			main().stopHdmiIn();
    		}
    	}
    		
    	if(m_timerMcv!=null){
	    	Mcv.TMcvTimer tmc = new Mcv.TMcvTimer();    	
	    	Mcv.TPopState p;    	
	    	boolean isOnMcvAndtoTimer = false;
	    	// 在播放定时期间，播放表如果正在循环播放另一个节目
	    	if(m_playMcvMode==1){
	    		isOnMcvAndtoTimer = true;
    			main();
		    	if(McSvrActivity.m_curMcv!=null&&McSvrActivity.m_curMcv.length()!=0) {
    				main();
					if(findInPlayList(McSvrActivity.m_curMcv)>=0){
						long tt = sa.GetTickCount();
						boolean isLoop = false;
				    	if(McSvrActivity.mcv!=null&&McSvrActivity.mcv.getMcvEndTick()>0&&(tt-McSvrActivity.mcv.getMcvEndTick())>3000){
    						main();
				    		isLoop = true;
				    		sa.ps("found mcv isneed loopplay !!!!"+McSvrActivity.m_curMcv);
				    	}
						isOnMcvAndtoTimer = isLoop;
					}
    			}					
	    	}
	    	// Same lock as SavePlayMcvList's page removal, so pages are not removed during the
	    	// check.
	    	synchronized(m_timerMcv){
	    		p = m_timerMcv.CheckTimerMcv(tmc,isOnMcvAndtoTimer);    	
	    	} 	    	
	    	if(p==Mcv.TPopState.ppNeedOpen){
	    		if(tmc.mcv!=null){//打开定时器
	    			System.out.println("timer mcv : START !!!!!!!!!!!");
	    			Date ct = new Date(main().getCurTick()+1000);
	    			// Start time one tick-offset of 1000 ahead, packed as decimal HHMMSS: 14:05:09
	    			// gives 140509.
	    			int mct = ct.getHours()*10000+ct.getMinutes()*100+ct.getSeconds();
	    			main();
					Mcv tm = McSvrActivity.PlayMcv(tmc.mcv,mct,0);
					// Remembered only when PlayMcv returned an mcv.
					if(tm!=null)
						m_lastTimerMcv = tmc.mcv;
	    		}
	    	}
			// 关闭定时器
			if(p==Mcv.TPopState.ppNeedClose){
				if(tmc.mcv!=null){
            		String mc = tmc.mcv;
            		main();
            		// A close acts only if the timed mcv is the one now playing; the play list
            		// then resumes, or the default mcv plays when CheckPlayMcvList returns false.
            		if(mc.equals(McSvrActivity.m_curMcv)){
    	    			System.out.println("timer mcv : STOP !!!!!!!!!!");
    	    			m_lastTimerMcv = "";
    	    			if(!CheckPlayMcvList())
    	    			{
    	    				main();
    	    				McSvrActivity.PlayMcv(McSvrActivity.m_defaultMcv);
    	    			}
            		}
				}
			}		
    	}  	
    }

    /**
     * Returns false (nothing played) for no player, member players, USB play, modes other than 1
     * and 3, or active HDMI input. A closed screen or disabled mcv returns true, so CheckTimerMcv
     * does not fall back to the default mcv.
     */
    public boolean CheckPlayMcvList(){
    	if(McSvrActivity.getPlayer()==null||McSvrActivity.getPlayer().ismember()||McSvrActivity.getPlayer().ismemberSame()) return false;
    	if(McSvrActivity.m_isPlayUSB==1) return false;
    	if(m_playMcvMode!=1&&m_playMcvMode!=3) return false;
    	if(McSvrActivity.m_IsStartHdmiIn!=0)
    		return false;
    	if(McSvrActivity.m_IsCloseScreen||McSvrActivity.m_IsDisableMcv)
    		return true;
    	
    	if(g.getPlayer().getLedSet().isWinSet())
    		return CheckPlayMcvListWinSet();
    	return CheckPlayMcvList1();
    }
    /**
     * Picks the start point. A pending reset flag is cleared and the current mcv is used.
     * Otherwise, when tag bit value 2 is set, the saved last mcv is used instead.
     */
    public boolean CheckPlayMcvList1()
    {
    	main();
    	String curmcv = McSvrActivity.m_curMcv;
    	boolean isLast = false;
    	if(McSvrActivity.m_IsNeedResetPlayList){
    		McSvrActivity.m_IsNeedResetPlayList = false;
    		isLast = false;
    	}else		
	    if((m_playMcvModeTag&2)!=0){// 有最后节目
	    	Date ct = new Date();
	    	// getDate is the day of the month, so the 5th of one month also matches a saved day
	    	// from the 5th of another.
	    	if(ct.getDate()==m_playMcvLastDay){
    			main();
	    		if(McSvrActivity.m_curMcv!=null&&McSvrActivity.m_curMcv.equals(m_playMcvLastMcv))
	    			return false;
	    	}
	    	// Nothing playing on the saved day: replay the saved mcv and stop here if that worked.
	    	if(ct.getDate()==m_playMcvLastDay&&(McSvrActivity.m_curMcv==null&&m_playMcvLastMcv.length()>0)){
				Mcv tm = McSvrActivity.PlayMcv(m_playMcvLastMcv);
				if(tm!=null)
					isLast = true;
				if(isLast) return true;
	    	}
	    	curmcv = m_playMcvLastMcv;		
	    }
    	if(curmcv==null) curmcv = "";
    	// 有默认目录  下次重新启动时 确定从默认目录开始
		if(curmcv.length()==0&&(m_playMcvModeTag&2)!=0&&McSvrActivity.m_defaultMcv.length()>0){
			Date ct = new Date();
			m_playMcvLastMcv = McSvrActivity.m_defaultMcv;
			m_playMcvLastDay = ct.getDate();
			main().SaveConfig();
			main();
			McSvrActivity.PlayMcv(McSvrActivity.m_defaultMcv);
			return true;
		}    	
    	
    	// Mode 3 reports true even when nothing could be played.
    	if(m_playMcvMode == 3){              	
    		boolean isok = playListAll(curmcv);
    		if(!isok)
    			System.out.println("play mode 3 failed !");
 			return true;
    	}
    	
    	// A null or empty list leaves the result false.
    	if(m_playmcvList!=null&&m_playmcvList.size()>0){ // 播放播放目录循环
    		isLast = playByList(curmcv,true); 
    		McSvrActivity.setPlayPara(null); // an order entry's para is for the play the list starts, not a later one by hand
    	
			if(!isLast){
				// Home type 1 falls back to the default mcv when the list played nothing.
				if(McSvrActivity.m_HomeType==1){// 前置播放 没有播放表 就从前置屏 拉目录
					if(McSvrActivity.m_defaultMcv!=null)
						isLast = main().PlayMcv(McSvrActivity.m_defaultMcv,0,0)!=null;
				}else
					System.out.println("play mode 0b failed !");
			}		
    	}; 
		return isLast;
	}
    /**
     * On success marks the mcv as loop playing and saves its name and day of month as the resume
     * point through saveMcState.
     */
    boolean playNextMcv(String mcv){
    	sa.ps("play next mcv :"+mcv);
		boolean isLoop = false;
		Mcv tm = main().PlayMcv(mcv);
		if(tm!=null){
			isLoop = true;
			tm.isLoopPlaying = true;
		}
		if(isLoop){
	    	McPlayListMgr.m_playMcvLastMcv = mcv;
	    	Date ct = new Date();
	    	McPlayListMgr.m_playMcvLastDay = ct.getDate();
	    	main().saveMcState();
		}
		return isLoop;    	
    }
    /**
     * tmp_syncmode of the entry playByList last started.
     */
    public int mPlayMcvList_SyncMode = 0;
	/**
	 * Candidates are subfolders of mcpath holding mcv.xml, except fonts, update and playusb1, in
	 * listFiles order, which java.io.File does not guarantee. Each is tried once, starting after
	 * curmcv and wrapping: [a,b,c] with current b tries c, a, b; an unknown current tries a, b, c.
	 */
	boolean playListAll(String curmcv){
		if(curmcv==null||curmcv.length()==0){
			main();
			curmcv = McSvrActivity.m_curMcv;
		}
		if(curmcv==null) curmcv = "";
		// 打开文件夹 所有节目播放
		File fs = new File(McSvrActivity.mcpath);
		if (!fs.exists()) {
			return false;
		}
		File[] flist = fs.listFiles();
		if (flist.length == 0) {
			return false;
		}
		ArrayList<String> mlist = new ArrayList<String>();
		for (int i = 0; i < flist.length; i++) {
			File fl = flist[i];
			if (fl.isDirectory() == false
					|| fl.getName().equals("fonts")
					|| fl.getName().equals("update")
					|| fl.getName().equals("playusb1")
					|| McFileUtils.IsExists(fl.getPath()
							+ "/mcv.xml") == false)
				continue;
			mlist.add(fl.getName());
		}
		if (mlist.size() == 0) {
			return false;
		}
		int sidx = -1;
		if(curmcv.length()>0)
			for (int i = 0; i < mlist.size(); i++) {
				if (mlist.get(i).equals(curmcv)) {
					sidx = i;
				}
			}
		if (sidx < 0) {
			sidx = -1;
		}
		boolean isfound = false;
		for (int k = 0; k < mlist.size(); k++) {
			isfound = playNextMcv(mlist.get((sidx + k + 1) % mlist.size()));
			if(isfound)
				break;
		}
		return isfound;
	}
	
    /**
     * The current entry is found by name. If it is absent, the saved last mcv's index minus one is
     * used, so the step below lands on that entry again: [a,b,c] with unknown current and last b
     * replays b.
     */
    private boolean playByList(String curmcv,boolean isNear){
    	if(m_playmcvList==null||m_playmcvList.size()==0) return false;
    	if(curmcv==null||curmcv.length()==0){
			main();
			curmcv = McSvrActivity.m_curMcv;
		}
    	if(curmcv==null)
    		curmcv = "";
    	synchronized(m_playmcvList){// 按播放表 
        	boolean isLoop = false;
        	for(int k=0;k<m_playmcvList.size();k++){
	    		int playi = -1;    	
				if(curmcv.length()>0) // 查找已经播放的节目
					for(int i=0;i<m_playmcvList.size();i++){           	
						if(m_playmcvList.get(i).mcv.equals(curmcv)){
							playi = i;
							break;
						}
					}
				if(playi<0){// 当前播放是否在列表，如果不在，就查找上次播过的节目，如果都未找到，就查找最后播放
					for(int i=0;i<m_playmcvList.size();i++){           	
						if(m_playmcvList.get(i).mcv.equals(m_playMcvLastMcv)){
							playi = i-1;
							break;
						}
					}
				}				
				// Still not found: isNear starts from entry 0 without stepping, which also covers
				// a last mcv at index 0 giving -1.
				if(playi<0) {
					if(!isNear) {
						System.out.println("not found curmcv in list!!");
						return false;
					}
					playi = 0; // 立刻停止现在的节目播放当前指定的节目
				}
				else {// 不是指定播放，接着播放下一个节目
					playi++;
					if(playi>=m_playmcvList.size()) playi=0;
				}
				TPlayMcv tm = m_playmcvList.get(playi);
				boolean istimerok = true;
				// An entry plays only if the timer table allows it, it is inside its play time and
				// its sync mode is accepted.
				if(m_timerMcv!=null&&m_timerMcv.isTimerOk(tm.mcv)==false) istimerok = false;
				// 检查是否有传入参数，如果有修改para，同时保存一个播放时的参数表
				if(tm.IsOrderMcv()){
					main();
					McSvrActivity.setPlayPara(tm);
				}
				// 开始逐条播放
	    		if(istimerok&&tm.InPlayTime()&&main().checkMcvSyncMode(tm)){
	    			// A one-entry list whose only mcv is already current counts as success without
	    			// restarting it.
	    			if(m_playmcvList.size()!=1||tm.mcv.equals(curmcv)==false){
	    				isLoop = playNextMcv(tm.mcv);
	    				if(isLoop)
	    					mPlayMcvList_SyncMode = tm.tmp_syncmode;
	    			}else{
	    				isLoop = true;
	    				mPlayMcvList_SyncMode = tm.tmp_syncmode;
	    			}
	    			if(isLoop) 
	    				break;
	    		}
				main();
				McSvrActivity.setPlayPara(null);	    		
				// 无论是不是随机播放 没成功播放  就循环检查一次
				if(m_playmcvList.size()>1){ // 播几条循环几次
	    			// Tries every other entry once in list order after playi: size 4 and playi 2
	    			// gives 3, 0, 1. The outer loop repeats the attempt up to once per entry,
	    			// stopping at the first success.
	    			for(int ij=1;ij<m_playmcvList.size();ij++){      				
	    				int tt = (playi+ij)%m_playmcvList.size();
	    	    		tm = m_playmcvList.get(tt);
	    	    		istimerok = true;
	    	    		if(m_timerMcv!=null&&m_timerMcv.isTimerOk(tm.mcv)==false) istimerok = false;
	    	    		
	    	    		if(tm.IsOrderMcv()){
	    					main();
	    	    			McSvrActivity.setPlayPara(tm);
	    	    		}
	    				if(istimerok&&tm.InPlayTime()&&main().checkMcvSyncMode(tm)){
	    					isLoop = playNextMcv(tm.mcv);
	    					if(isLoop){
	    						mPlayMcvList_SyncMode = tm.tmp_syncmode;
	    						break;
	    					}
	    				}
						main();
	    				McSvrActivity.setPlayPara(null);	    						    		
	    			} 
				}
				if(isLoop)
					break;
        	}
    	    return isLoop;
    	}
    }
    
	/**
	 * True when a timer table exists with at least one page; pagelist must be non-null.
	 */
	static boolean checkTimePlayList(){
		if(m_timerMcv ==null||m_timerMcv.pagelist.size()==0)
			return false;
		return true;
	}
	////// Start + Win ///////////////////////////////
	
	static class WinPlayList{
		/**
		 * One window's rotation: winno matches the index used with getMcv in
		 * CheckPlayMcvListWinSet, and mcvlist holds the names played there in order.
		 */
		int winno;
		ArrayList<String> mcvlist;
		WinPlayList(){mcvlist=new ArrayList<String>();}
		/**
		 * First index of the name, or -1.
		 */
		int findmcv(String mcv){
			for(int i=0;i<mcvlist.size();i++){
				if(mcvlist.get(i).equals(mcv))
					return i;
			}
			return -1;
		}
	}
	/**
	 * Null until built; CheckPlayMcvListWinSet builds it on demand.
	 */
	ArrayList<WinPlayList> mWinPlayInfo = null;
	/**
	 * Set by the delete methods; the next build drops all rotations before refilling them.
	 */
	boolean mIsNeedResetWinPlayList = false;
	/**
	 * Without a window layout the rotations are discarded. Otherwise each name is filed into its
	 * window; without a reset, existing rotations are kept and added to.
	 */
	void prepareWinPlayList(ArrayList<String> mcvlist){
		if(mIsNeedResetWinPlayList){
			mIsNeedResetWinPlayList = false;
			mWinPlayInfo = null;		
		}
		if(g.getPlayer()==null||g.getPlayer().getLedSet().isWinSet()==false){
			mWinPlayInfo = null;
			return;
		}
		if(mWinPlayInfo==null) 
			mWinPlayInfo = new ArrayList<WinPlayList>();
		for(int i=0;i<mcvlist.size();i++){
			String mcvname = mcvlist.get(i);
			refreshWinPlayList(mcvname);
		}	
	}
	private WinPlayList findWinPlayList(int winno){
		if(mWinPlayInfo==null) return null;
		for(int i=0;i<mWinPlayInfo.size();i++){			
			if(mWinPlayInfo.get(i).winno==winno)
				return mWinPlayInfo.get(i);
		}
		return null;
	}
	/**
	 * Returns false before the rotations are built. A name whose mcv.xml info cannot be loaded is
	 * removed from the first window holding it. Otherwise it is moved into the window from
	 * info.winno, 0 meaning window 1, and appended to that window, which is created if needed.
	 */
	public boolean refreshWinPlayList(String mcvname){
		if(mWinPlayInfo==null) return false;
		String fp = String.format("%s/%s/mcv.xml",McSvrActivity.mcpath,mcvname);
		McvInfo info = Mcv.LoadMcvInfo(fp);
		// 如果没有mcv文件 就从已有的播放列表中清理出来
		if(info==null){
			for(int i=0;i<mWinPlayInfo.size();i++){			
				int fi = mWinPlayInfo.get(i).findmcv(mcvname);
				if(fi>=0){
					mWinPlayInfo.get(i).mcvlist.remove(fi);
					break;
				}
			}
			return false;
		}
		// 如果已经添加到正确的分区播放列表 就算成功
		int winno = info.winno;
		if(winno==0) winno = 1;
		for(int i=0;i<mWinPlayInfo.size();i++){			
			int fi = mWinPlayInfo.get(i).findmcv(mcvname);
			if(fi>=0){// 不在正确的分区中，摘除后，下面会添加到正确的分区中
				if(mWinPlayInfo.get(i).winno==winno)
					return true;
				else
					mWinPlayInfo.get(i).mcvlist.remove(fi);
				break;
			}			
		}
		// 没有播放列表 ，下面新建添加到播放列表
		WinPlayList wplist = findWinPlayList(winno); 
		if(wplist==null){
			wplist = new WinPlayList();
			wplist.winno = winno;
			mWinPlayInfo.add(wplist);
		}
		wplist.mcvlist.add(mcvname);
		return true;
	}
	/**
	 * Builds rotations when missing or flagged, from the folder scan in mode 3 or the play-list
	 * names in mode 1; in mode 3 an empty scan returns false. Returns true once the player exists.
	 */
	public boolean CheckPlayMcvListWinSet(){
		if(g.getPlayer()==null)
			return false;
		
		// 准备数据
		if(mWinPlayInfo==null||mIsNeedResetWinPlayList){
			if(m_playMcvMode==3){
				ArrayList<String> mlist = new ArrayList<String>();
				File fs = new File(McSvrActivity.mcpath);
				if (!fs.exists()) {
					return false;
				}
				File[] flist = fs.listFiles();
				if (flist.length == 0) {
					return false;
				}
				
				for (int i = 0; i < flist.length; i++) {
					File fl = flist[i];
					if (fl.isDirectory() == false
							|| fl.getName().equals("fonts")
							|| fl.getName().equals("update")
							|| fl.getName().equals("playusb1")
							|| McFileUtils.IsExists(fl.getPath()
									+ "/mcv.xml") == false)
						continue;
					mlist.add(fl.getName());
				}
				if (mlist.size() == 0) {
					return false;
				}
				prepareWinPlayList(mlist);
			}
			if(m_playMcvMode==1&&m_playmcvList!=null){
				ArrayList<String> list = new ArrayList<String>();
				for(int i=0;i<m_playmcvList.size();i++){
					list.add(m_playmcvList.get(i).mcv);
				}
				prepareWinPlayList(list);
			}
		}
		
		// 分屏自播放
		for(int i=1;i<=g.getPlayer().getLedSet().winset.size();i++){
			Mcv amc = g.getPlayer().getMcv(i);
			// do/while(false) lets each break skip straight to the next window.
			do{
				WinPlayList wp = findWinPlayList(i);
				if(wp==null||wp.mcvlist.size()==0) break;	
				// 分区节目还在播放时不切换
				if(amc!=null&&!amc.isMcvEnd())
					break;
				// Next index after the window's current mcv, wrapping; index 0 when there is none
				// or it is not in the list. With [a,b] and a playing, b is next; with b playing, a
				// is next.
				int idx = 0;
				if(amc!=null){
					int fi = wp.findmcv(amc.getMcvName());
					if(fi>=0){
						idx = fi+1;
						if(idx>=wp.mcvlist.size())
							idx = 0;
					}else
						idx = 0;
				}
				if(idx>=0){
					String mcvname  = wp.mcvlist.get(idx);
					if(playNextMcv(mcvname)==false){
						// A name that fails to play is removed from that window's rotation.
						wp.mcvlist.remove(mcvname);
						break;
					}					
				}
			}while(false);
		}		
		return true;
	}
	void setNeedResetWinPlayList(boolean isset){
		mIsNeedResetWinPlayList = isset;
	}
	////// End   + Win ///////////////////////////////
	
	public static List<TPlayMcv> m_playmcvList=null; 	//定时播放列表
	/**
	 * SavePlayMcvList and CheckTimerMcv lock on this object around page checks and removals.
	 */
	public static Mcv m_timerMcv=null; 	//定时表
	public static Mcv m_timerMcvHdmi=null;   //前置屏幕定时表
	/**
	 * Set when a timer starts an mcv, cleared to "" when the timer stops it.
	 */
	public String m_lastTimerMcv = null;
	static ArrayList<String> m_timePlayList = new ArrayList<String>();//前置屏 目录定时表 即定时mcv播放表
	
	/**
	 * Mode 2 falls back to 0 when the timer table has no pages; CheckPlayMcvList acts only for 1
	 * and 3.
	 */
	public static int m_playMcvMode = 0; // 0:none 1:playlist 2:timerlist 3:allmcv
	/**
	 * Resume point written by playNextMcv and by the default-mcv path.
	 */
	public static String m_playMcvLastMcv = ""; //  DirPath
	/**
	 * Day of the month (1-31) when m_playMcvLastMcv was saved, -1 when none.
	 */
	static int m_playMcvLastDay = -1;
	/**
	 * Bit value 2 enables resuming from the saved last mcv.
	 */
	public static int m_playMcvModeTag = 0;
	public static int m_playMcvMinSec = 0; // 每个节目播放的最小时间
	/**
	 * Turned off when loading leaves the timer table without pages.
	 */
	public static boolean m_IsOpenMcvTimer = false;
}
