package com.ralroren.mcsvr;
import java.util.ArrayList;

public class McvPlayer implements UDPHelper.IUDPRecvFunc{
	private McCastSendThread mMcCastSendThread;
	private LedSet.TLedSet m_ledset;

	ArrayList<sync.TSyncBoxInfo> m_syncBoxList;
	private ArrayList<Mcv> m_mcvlist;

	private long mHeadDeltaTick;
	protected UDPHelper m_udp;
	private int mBoxno;
	
	private Object crMcnetCut;
	private long mFrameNo;
	
	String m_headIP;
	
	public boolean mInSyncDraw;//开始同步
	ArrayList<TGetSyncPos> m_getposlist;
	private static IMcSvrActivity mcsvr;
	
	//检查在线状态
	private long m_lastCheckOnlineTick;
	private int m_checkOnlineTickCount;

	protected long mMcnetFrameNo;
	protected long mMcnetFrameStartNo;
	protected int mRecvSyncMcnetCount;//从机收到的数量
	protected long mSyncMcnetFrameNo;
	protected long mMemberMcnetFrameNo;
	private long mMemberSendEndNo;
	
	protected Object crMcnet;//等待同步多播时的消
	protected Object crMcnetStart;//等待同步多播时的消

	static class TGetSyncPos{
		long sendtick;
		int boxno;
		String fromIP;
		int state;
	}

	static class TPlayerMsg{
		long beginframeno;
		int msg;
		int n1;
		int n2;
		int n3;
		int n4;
		Object obj;
		String s1;
		String s2;
	}
	
	/**
	 * Only the head answers. Each request adds a new entry in state 0, even if the same IP already
	 * has one; procSyncPosMsg sends the position reply to it.
	 */
	void onRecvGetSyncPos(byte[] psrc, int ipos, String fromIP) {//收到获取当前状态信息（头机收）
		if(!this.ishead()){
			return;
		}
		sync.TCM_GetSyncPos  pkg = new sync.TCM_GetSyncPos();
		pkg.getFromBuf(psrc, ipos);	
		synchronized(m_getposlist){
			TGetSyncPos p = new TGetSyncPos();
			p.boxno = pkg.boxno;
			p.fromIP = fromIP;
			m_getposlist.add(p);
		}
	}
	
	/**
	 * Entry states: 0 = not yet sent, 1 = sent and waiting for an ack, 2 = acked. The list is
	 * cleared only once every entry is acked. After 30 s the method gives up and leaves the
	 * entries as they are.
	 */
	void procSyncPosMsg() {//头机发送当前状态（头机发）
		if(m_getposlist.size() == 0){
			return;
		}
		// Built once before the loop, so every requester gets the same snapshot, even on resends.
		sync.TCM_SyncPos pkg = new sync.TCM_SyncPos();
		pkg.head.cmd = 7008;
		pkg.itemlist = new ArrayList<sync.TSyncPosItem>();
		
		for(int i = 0; i < m_mcvlist.size(); i++){
			Mcv mcv = m_mcvlist.get(i);
			if(mcv == null){
				continue;
			}
			if(mcv.isStartOk()){
			mcv.getSyncPos(pkg.itemlist);			
			}
		}
		pkg.itemcount = pkg.itemlist.size();
		pkg.itemsize = sync.TSyncPosItem.length();		
		pkg.head.len = pkg.length();		
		long starttm = sa.GetTickCount();
		for(;;){
			long tick = sa.GetTickCount();
			boolean errflag = false;
			int cnt = 0;
			// Sends happen while the list is locked, so onRecvSmSyncPos waits for the pass to end.
			// The sleep is outside the lock so acks can land between passes.
			synchronized(m_getposlist){
				for(int i = 0; i < m_getposlist.size(); i++){
					TGetSyncPos p = m_getposlist.get(i);					
					if(p.state == 0){//首次发送
						p.state = 1;
						p.sendtick = tick;
						this.sendSyncPos(pkg, p.fromIP);
					}else if(p.state == 2){//回应
						cnt ++;
						if(cnt >= m_getposlist.size()){
							m_getposlist.clear();
							return;
						}
					}else if(p.state == 1){//等待回应超时
						// Resend to the same IP if no ack came within 5000 ms.
						if(tick - p.sendtick > 5000){
							p.sendtick = tick;
							this.sendSyncPos(pkg, p.fromIP);
						}
					}
				}
			}
			if(errflag){
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(sa.GetTickCount() - starttm > 1000 * 30){//超时
				break;
			}
		}
	}
	
	void sendSyncPos(sync.TCM_SyncPos pkg, String ip){
		byte[] pdst = BufMgr.getSendBuf();	
		pkg.CopyToBuf_C(pdst, 0);			
		m_udp.send(ip, 7770, pdst, pkg.head.len);//发送
	}
	
	void onRecvSmSyncPos(byte[] psrc, int ipos, String fromIP) {//收到回复已经收到当前状态（头机收）
		if(!this.ishead()){
			return;
		}
		sync.TSM_SyncPos  pkg = new sync.TSM_SyncPos();
		pkg.getFromBuf(psrc, ipos);	
		// Marks every entry from this IP, duplicates included, as acked.
		synchronized(m_getposlist){
			for(int i = 0; i < m_getposlist.size(); i++){
				if(m_getposlist.get(i).fromIP.equals(fromIP)){
					m_getposlist.get(i).state = 2;
				}
			}
		}
	}


	void onRecvSamePos(byte[] psrc, int ipos) {//收到开始状态（从机收）
		if(!this.ismember() && !this.ismemberSame()){
			return;
		}
		sync.TCM_SyncPos  pkg = new sync.TCM_SyncPos();
		ipos = pkg.head.getFromBuf(psrc, ipos);
		pkg.getFromBuf(psrc, ipos);
				
		
		TPlayerMsg msg = new TPlayerMsg();
		msg.msg = 3004;
		msg.obj = pkg;
		//头机与从机的时差 ，即 头机多少时间的时候，从机也是多少时间　在头机广播和　从机收到的（时差）+ 网络传输时间 
		mHeadDeltaTick = pkg.svrtick - sa.GetTickCount();
		sa.ps("---- recv samepos[%d]", pkg.curframeno);
		this.addMsg(msg);
	}
	
	sync.TSyncBoxInfo findSyncBox(int boxno) {
		for(int i = 0; i < m_syncBoxList.size(); i++){
			if(m_syncBoxList.get(i).boxno == boxno){
				return m_syncBoxList.get(i);				
			}
		}
		return null;
	}
	
	void doCheckMemberOnline(){
		long tm = sa.GetTickCount();
		// Runs at most once a second. Ticks 0 to 3 send hello, and tick 0 first clears the
		// members' online flags. The tick after that removes boxes that never answered, so a full
		// sweep takes about 5 s.
		if(tm - m_lastCheckOnlineTick > 1000){//检查在线时间间隔
			m_lastCheckOnlineTick = tm;		
			if(m_checkOnlineTickCount > 3){
				synchronized(m_syncBoxList){
					m_checkOnlineTickCount = 0;
					// Walks backwards so that remove(i) does not skip the next box. The head and
					// this box are never removed; boxes with checkonline 2 answered and stay.
					for(int i = m_syncBoxList.size() - 1; i>= 0;i--){
						sync.TSyncBoxInfo info = m_syncBoxList.get(i);
						if(info.mode != sync.TSyncRole.emSyncHead && !(mBoxno > 0 && info.boxno == mBoxno)){
							if(info.checkonline == 2){
								continue;
							}
							m_syncBoxList.remove(i);
							
							String s = String.format("Found Box[%d] offline ! %s curcount=%d", info.boxno, info.IP, m_syncBoxList.size());
							sa.ps(s);
							mcsvr.savelog(s);
						}
					}
					setSyncCount(m_syncBoxList.size());
				}
			}else{
				//设置在线状态
				if(m_checkOnlineTickCount == 0){//开始
					for(int i = 0; i < m_syncBoxList.size();i++){
						if(m_syncBoxList.get(i).mode == sync.TSyncRole.emSyncMember){
							m_syncBoxList.get(i).checkonline = 0;
						}
					}					
				}
				sa.ps("d9: check mbr count=%d,send hello", m_syncBoxList.size() - 1);
				sendSyncHello(2);
				m_checkOnlineTickCount ++;
			}
		}
	}

	private sync.TCM_SyncMcnet mTCM_syncMcnet;//发送发送多播
	public void sendSyncMcnet(long frameno, int tag, String fromip) {//头机调用(发送发送多播)
		// The packet object is shared, so building and sending it happen under its own monitor. A
		// null fromip sends to all; otherwise only to that IP.
		synchronized(mTCM_syncMcnet){
			mTCM_syncMcnet.head.len = mTCM_syncMcnet.length();
			mTCM_syncMcnet.head.cmd = 7010;
			
			mTCM_syncMcnet.tag = tag;
			mTCM_syncMcnet.frameno = frameno;
			byte[] pdst = BufMgr.getSendBuf();
			mTCM_syncMcnet.CopyToBuf_C(pdst, 0);
			if(fromip == null){
				senddata(pdst, mTCM_syncMcnet.head.len);
			}else{
				senddata(pdst, mTCM_syncMcnet.head.len, fromip);
			}
		}
	}
	
	sync.TCM_SyncMcnet mTCM_syncMcnet2;
	public void onRecvSyncMcnet(byte[] psrc, int ipos) {//从机调用(收到发送多播)
		if(!this.ismember()){
			return;
		}		
		// This is a reused instance that is overwritten by each packet. Tag 0 wakes the waiter on
		// crMcnet, and tag 3 wakes the start waiter on crMcnetStart.
		sync.TCM_SyncMcnet pkg = mTCM_syncMcnet2;
		pkg.getFromBuf(psrc, ipos);		
		
		if(pkg.tag == 0){
			synchronized(crMcnet){
				mMcnetFrameNo = pkg.frameno;
				crMcnet.notify();
			}
		}
		if(pkg.tag == 3){
			synchronized(crMcnetStart){
				mMcnetFrameStartNo = pkg.frameno;
				crMcnetStart.notify();
			}
		}
	}
	
	sync.TSM_SyncMcnet mTSMSyncMcnet;//发送回复多播
	public void sendSmSyncMcnet(long frameno, int tag) {//发送回复多播
		sync.TSM_SyncMcnet pkg = mTSMSyncMcnet;
		pkg.head.len = pkg.length();
		pkg.head.cmd = 7011;	
		pkg.tag = tag;
		pkg.frameno = frameno;
		pkg.boxno = mBoxno;
		byte[] pdst = BufMgr.getSendBuf();
		pkg.CopyToBuf_C(pdst, 0);
		senddata(pdst, pkg.head.len);
	}
	
	public void onRecvSmSyncMcnet(byte[] psrc, int ipos, String fromip) {//头机收到回复发送多播
		if(!this.ishead()){
			return;
		}
		sync.TSM_SyncMcnet pkg = mTSMSyncMcnet2;		
		
		pkg.getFromBuf(psrc, ipos);
			
		if(pkg.tag == 0){
			synchronized(crMcnet){//notify的话就是要让sendmcv中wake，这个时候才会一直循环重发
				// Replies for the current sync frame or later are counted. Start (tag 3) is
				// broadcast when all members but the head have replied (getSyncCount() - 1), or
				// when isSyncSingleOk accepts the count.
				if(pkg.frameno >= mSyncMcnetFrameNo){
					mRecvSyncMcnetCount ++;
					if(mRecvSyncMcnetCount >= g.getSyncCount() - 1 || g.isSyncSingleOk(mRecvSyncMcnetCount)){
						long st = sa.GetTickCount();
						long mLastStartSyncTm = mSendHeadBeginTick;
						sendSyncMcnet(mSyncMcnetFrameNo, 3, null);		
						
						if(pkg.frameno > mMemberMcnetFrameNo){
							mMemberMcnetFrameNo = pkg.frameno;
						}
						if(mMcCastSendThread != null){
							crMcnet.notify();//主要是要一直循环 直到到开始走起来（告诉成员我要走了）
						}
					}
				}else{
					// A reply for an older frame gets tag 3 sent back to that member alone, so it
					// can catch up.
					sendSyncMcnet(pkg.frameno, 3, fromip);
				}
				
			}
		}
		if(pkg.tag == 2){
			synchronized(crMcnet){
				// Only ever moves forward, so a late, smaller end number wakes nobody.
				if(pkg.frameno > mMemberSendEndNo){
					mMemberSendEndNo = pkg.frameno;
					crMcnet.notify();
				}
			}
		}
		if(pkg.tag == 1){
			sa.ps("[%d]recv mbr mcnet cut %d", mFrameNo, pkg.frameno);
			// Cut notices for frames already passed are ignored.
			if(pkg.frameno >= mFrameNo){
				synchronized(crMcnetCut){
					mMemberMcnetCutNo = pkg.frameno;
					crMcnetCut.notify();
				}
			}
		}
	}

	public boolean isStartDraw(){
		return mInSyncDraw;
	}
	private boolean mIsLockScreenTmp;
	private long mLockScreenTmpTick;
	private int mLockScreenTmpTimeOut;
	/**
	 * The timeout and start tick are recorded only when locking; unlocking keeps the old values.
	 */
	public void setLockScreenTmp(boolean flag, int timeout) {
		sa.dbg("lockscreen:%s tm=%d", ""+flag, timeout);
		if(flag){
			mLockScreenTmpTick = sa.GetTickCount();
			mLockScreenTmpTimeOut = timeout;
		}
		mIsLockScreenTmp = flag;
	}	

	private boolean sendMcvStart(String name, int mcvno) {//有同步机器的情况下播放动画前调用
		if(g.getMcsvr() == null){
			return false;
		}
		sync.TCM_SyncPos pkg = new sync.TCM_SyncPos();//开始动画前发送的第一个包的内容
		pkg.setMcvName(mcvno, name);
		
		sync.TSyncPosItem item = new sync.TSyncPosItem();		
		pkg.curframeno = g.getFrameNo();
		
		pkg.itemcount = 1;
		pkg.itemlist = new ArrayList<sync.TSyncPosItem>();
		item.item.type = (byte)sync.TSyncItemType.emMcv.ordinal();
		item.item.objno = 0;
		item.item.itemno = 0;
		item.item.subno = 0;
		
		item.item.pageno = 0;
		item.item.mcvno = (byte)mcvno;
		
		pkg.itemlist.add(item);
		
		sa.ps("send same pos[%d]: type=mcv mcvcount=%d itemcount=%d", 
				pkg.curframeno, pkg.mcvcount, pkg.itemcount);

		return g.getMcsvr().sendSyncPos(pkg);		
	}
	int checkMcvWinNo(Mcv mcv, int winno) {
		// Only winno 0 is resolved; any other value is returned unchanged. Tag "top" takes the
		// slot after the last window (winset.size() + 1), and "full" stays at 0. Otherwise,
		// default window mode 1 with windows set picks window 1.
		if(winno == 0){
			if(mcv.winno > 0 && mcv.winno <= this.m_mcvlist.size()){
				winno = mcv.winno;
			}else if(mcv.winno == 0){
				if(mcv.stag.contains("top")){
					winno = m_ledset.winset.size() + 1;
				}else if(mcv.stag.contains("full")){
					
				}else{
					if(mcsvr.getDefaultWinMode() == 1){
						if(m_ledset != null && m_ledset.winset.size() > 0){
							winno = 1;
						}
					}
				}
			}
		}
		return winno;		
	}
	int checkMcvWinNo(McvInfo info, int winno) {
		if(winno == 0){
			if(info.winno > 0 && info.winno <= this.m_mcvlist.size() && info.winno <= m_ledset.winset.size()){
				winno = info.winno;
			}else if(info.winno == 0){
				if(info.stag.contains("top")){
					if(m_ledset != null && m_ledset.isWinSet()){
						winno = m_ledset.winset.size() + 1;
					}
				}else if(info.stag.contains("full")){
					
				}else{
					if(mcsvr.getDefaultWinMode() == 1){
						if(m_ledset != null && m_ledset.isWinSet()){
							winno = 1;
						}
					}
				}
			}
		}
		return winno;		
	}
	public Mcv playMcv(String xml, int winno){
		if(getMcsvr().isPlayLock()){
			return null;
		}
		if(xml == null || xml.length() == 0){
			return null;
		}
		int wno = winno;
		if(wno < 0){
			wno = 0;
		}
		if(g.ismember()){
			return null;
		}
		if(wno >= m_mcvlist.size()){
			sa.prt("BAD WINNO " + wno);
			return null;
		}
		sa.ps("MP Playmcv: " + xml);
		McvInfo info = Mcv.LoadMcvInfo(xml);
		int mcvno = this.checkMcvWinNo(info, wno);
		Mcv mcv = m_mcvlist.get(mcvno);
		// On the same-screen head, the start packet goes out before the new file is loaded, and
		// the old mcv stops sending sync positions first.
		if(g.isheadSame()){
			if(mcv != null){
				mcv.setDisableSyncPos(true);
			}
			sendMcvStart(McFileUtils.getMcvNameByXml(xml), mcvno);//头 一起播放
		}
		Mcv mcv1 = new Mcv();		
	    if(!mcv1.LoadMcvFromXml(xml)){
	    	return null;
	    }
	    mcv1.setMcvNo(mcvno);	    
	    // When windows are set and a full-screen or top slot is the target, slots 0, 1 and top are
	    // all flagged for release so their images are freed at once.
	    if(winno == 0 && m_ledset.isWinSet() && (mcvno==0||mcvno==1||mcvno==m_ledset.winset.size() + 1)){//立即释放全屏的图片
	    	if(m_mcvlist.get(0) != null){
	    		m_mcvlist.get(0).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(1) != null){
	    		m_mcvlist.get(1).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(m_ledset.winset.size() + 1) != null){
	    		m_mcvlist.get(m_ledset.winset.size() + 1).setNeedRelease(true);
	    	}
	    }
	    if(mcv != null){//已经有动画在播放
	    	// The screen is locked for 500 ms while the old mcv in this slot is released.
	    	setLockScreenTmp(true, 500);
	    	sa.ps("found mcv isplaying,close it !");	
	    	sa.ps(mcv.getMcvXml());
	    	releaseMcv(mcvno);
	    }
	    mIsPauseMcv = false;
	    synchronized(m_mcvlist){
	    	m_mcvlist.set(mcvno, mcv1);
	    }	
		resetFPS();
		// If sync drawing has not begun, starting is deferred to the draw loop; otherwise the mcv
		// starts in sync now.
		if(!isStartDraw()){
			mcv1.setNeedStart(true);
		}else{
			mcv1.startSync();
		}
		return mcv1;	
	}	
	public boolean playMcv(Mcv mcv, int winno){
		if(mcv == null){
			return false;
		}
		if(getMcsvr().isPlayLock()){
			return false;
		}
		if(g.ismember()){
			return false;
		}
		if(winno >= m_mcvlist.size()){
			sa.prt("BAD WINNO " + winno);
			return false;
		}
		int mcvno = this.checkMcvWinNo(mcv, winno);
		sa.ps("MP Play mcv: " + mcv.getMcvXml());		
		Mcv mcv1 = m_mcvlist.get(mcvno);	
		
		if(winno == 0 && m_ledset.isWinSet() && (mcvno==0||mcvno==1||mcvno==m_ledset.winset.size() + 1)){//立即释放全屏的图片
	    	if(m_mcvlist.get(0) != null){
	    		m_mcvlist.get(0).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(1) != null){
	    		m_mcvlist.get(1).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(m_ledset.winset.size() + 1) != null){
	    		m_mcvlist.get(m_ledset.winset.size() + 1).setNeedRelease(true);
	    	}
	    }	
		// Replaying the mcv already in this slot does not release it; only its start state is
		// reset.
		if(mcv1 != mcv){
			if(mcv1 != null){
		    	setLockScreenTmp(true, 500);
		    	sa.ps("found mcv isplaying,close it !");
		    	sa.ps(mcv.getMcvXml());
		    	releaseMcv(mcvno);
			}
		    mcv.setMcvNo(mcvno);
		    synchronized(m_mcvlist){
		    	m_mcvlist.set(mcvno, mcv);
		    }		    
		}
		mIsPauseMcv = false;
		resetFPS();
		if(!isStartDraw()){
			mcv.setNeedStart(true);
		}else{
			mcv.startSync();
		}
		return true;
	}
	
	private void mcvSyncFrame(sync.TCM_SyncFrame pkg) {		
		if(pkg.frame.itemcount > 0){
			sa.ps("[%d]recv sync head frame itemcount=%d", pkg.frame.FrameNo, pkg.frame.itemcount);
		}
		for(int i = 0; i < m_mcvlist.size(); i++){
			Mcv mcv = m_mcvlist.get(i);
			if(mcv == null){
				continue;
			}
			mcv.onRecvSyncFrame(pkg, m_headIP);
		}
	}
	
	private void procMsg() {
		TPlayerMsg msg = this.peekMsg();
		while(msg != null){
			if(msg.beginframeno != 0){
				// A message due within the next 7 frames holds the whole queue, because it stays
				// at the head. Example: at frame 100, beginframeno 105 waits, while 108 (100 + 8
				// is not above 108) and 0 run at once.
				if(g.getFrameNo() < msg.beginframeno && g.getFrameNo() + 8 > msg.beginframeno){//在8帧内错过打印消息
					sa.ps("[%d]found msg at %d, delay!", g.getFrameNo(), msg.beginframeno);
					return;
				}
			}
			procMsg1(msg);
			freeMsg();
			msg = peekMsg();
		}
		
	}

	private long mSendHeadBeginTick;
	private long mMemberMcnetCutNo;
	
	private sync.TSM_SyncMcnet mTSMSyncMcnet2;

	boolean mIsPauseMcv;
}
