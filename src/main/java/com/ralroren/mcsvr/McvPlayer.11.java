package com.ralroren.mcsvr;
import java.util.ArrayList;

public class McvPlayer implements UDPHelper.IUDPRecvFunc{
	private static IMcSvrActivity mcsvr;
	private ArrayList<Mcv> m_mcvlist;

 
	private Object crFrame;
	private Object crSwap;
	private Object crVTick;
 
	private int mBoxno;
	private long mFrameNo;
	private long mFrameTick;//head time tick

	private long mHeadFrameNo;

	enum TMsgState_SyncFrame{
		emMsgFrameNull,   //开始时候，接收中或完成接收在开始写包前不能发送如下列的命令
		emMbrWaitHeadFrame1,//从成员接收完成前等待的命令标志
		emHeadSendFrame1,  //得到命令，并已经发出命令
		emHeadWaitMbrFrame1,//成员等待接收命令,此时头在等待同步发送完成
		emMbrSendFrame1,     //命令接收完成，开始等待返回上一个命令的播放状态
		emMbrWaitHeadFrame2,   //等待开始下一个同步命令的标志
		emHeadSEndFrame2   //head已经收到前一个同步帧返回的帧信息,可以进行下一个帧的同步
	}

	private long mWaitReplyFrameNo;
	private long mWaitBeginFrameNo;
	private long mWaitReplyBeginTick;
	boolean m_IsNeedReplySync;
	private TMsgState_SyncFrame mSyncFrameState;
 
 
	
	int m_RecvMemberSyncCount;
	enum VideoPlayMode{
		vmNormal,vmDrawFPS,vmDrawFPS2,vmVideoFPS,vmVideoStep
	}
	

	ArrayList<sync.TSyncBoxInfo> m_syncBoxList;
 
	
	void onRecvSyncFrameHead(sync.TCM_SyncFrame frame) {
		
		if(!ismember())return;
		count_recvheadframe++;
		if(m_lastpacketno != 0 && frame.no < m_lastpacketno) {
			if(m_lastpacketno > 99999980 && frame.no < 20) {
				m_lastpacketno = frame.no;
			}else {
				return;
			}
		}else {
			if(frame.no > m_lastpacketno) m_lastpacketno = frame.no;
		}
		if(frame.frame.FrameNo <= mFrameNo && mSyncFrameState!=TMsgState_SyncFrame.emMbrWaitHeadFrame1){
			if(frame.frame.FrameNo >= mWaitBeginFrameNo || mSyncFrameState==TMsgState_SyncFrame.emMbrWaitHeadFrame2 ) {
				if( (frame.frame.tag&2) != 0) {
					synchronized (crFrame){
						mSyncFrameState = TMsgState_SyncFrame.emHeadSEndFrame2;
						crFrame.notify();
					}
				}else {
					sa.ps1("d9: head repeat sync frame "+frame.frame.FrameNo);
					synchronized (crFrame){
						sa.ps1("notify wait frame.");
						crFrame.notify();
					}
				}
			}
		}else{
			synchronized (crFrame){
				mSyncFrameState = TMsgState_SyncFrame.emHeadSendFrame1;//等待命令后，重发播放命令
				m_IsNeedReplySync = ( frame.frame.tag&4) !=0;
				mIsRecvHeadSyncFrame =true;
				mHeadFrameNo = frame.frame.FrameNo;
				crFrame.notify();
			}
		}
	}
	


	void onRecvSyncFrameMember(sync.TCM_SyncFrame frame, String from) {
		
		if(!ishead()){
			return;
		}
		count_recvmbrframe++;
		for(int i=0;i<m_mcvlist.size();i++){
			Mcv mcv = m_mcvlist.get(i);
			if(mcv!=null)mcv.onRecvSyncFrame(frame,from);
		}
		boolean m_IsNeedReplySync = this.m_IsNeedReplySync;
		if(frame.frame.FrameNo >= mWaitReplyFrameNo ){
			synchronized (crFrame) {
				m_RecvMemberSyncCount++;
				if(m_RecvMemberSyncCount==1)mWaitReplyBeginTick=(sa.GetTickCount());
				if(m_RecvMemberSyncCount >= g.getSyncCount()-1||g.isSyncSingleOk(m_RecvMemberSyncCount) ){
					if(sa.GetTickCount()-mWaitReplyBeginTick > 40) {
						sa.ps("dd:[%d] recv delay  %s",(mFrameNo),from);
					}
					mSyncFrameState = TMsgState_SyncFrame.emMbrSendFrame1;
					crFrame.notify();
				}
			}
		}else{
			sa.ps("head miss mbr[%s] frameno: %d, wait=%d",from,(frame.frame.FrameNo),(mWaitReplyFrameNo));
		}
	}
 

	private Mcv getOnlyOneMcv() {
		Mcv mcv = null;int n=0;
		for(int i=0;i<m_mcvlist.size();i++){
			if(m_mcvlist.get(i)!=null){
				n++;
				mcv = (m_mcvlist.get(i));
			}
	 	}
		if(n>1)mcv=null;
		return mcv;
	}

	void sendSyncFrame(boolean isHeadWaitFrame,boolean isHeadReplySync){
		
		sync.TCM_SyncFrame frame;
		Mcv mcv = getOnlyOneMcv();
		
		if(mcv!=null){
			frame = mcv.mCM_syncFrame;
			frame.frame.itemcount = (mcv.m_syncitemcount);
		}else{
			frame = mTSendSyncFrame ;
			
			for(int i=0;i<m_mcvlist.size();i++){
				if(m_mcvlist.get(i)!=null)
					m_mcvlist.get(i).pushCmSyncFrame(frame);
			}
			
		}
		
	 	byte[] sbuf1 = m_sbuf1;
	 	int len = frame.head.length() + frame.frame.length();
	 	count_syncframe++;

		frame.head.cmd = 7003;
 		frame.frame.FrameNo = mFrameNo;
 		frame.frame.FrameTick = mFrameTick;
 		frame.head.len = len = frame.length();
 		frame.no = (int)(count_syncframe%(100*1000*1000));

		int tag = 0;
 		if(ismember()) tag |= 1;
 		if(isHeadWaitFrame) tag |= 2;
 		if(isHeadReplySync) tag |= 4;
 		
 		frame.frame.tag = tag;
 		len = frame.CopyToBuf_C(sbuf1, 0);
 		frame.head.len = len;
 		
		senddata(sbuf1, frame.head.len);
		for(int i=0;i<m_mcvlist.size();i++){
			Mcv mcv2 = m_mcvlist.get(i);
			if(mcv2!=null)mcv2.clearSyncItem();
		}
	}
	
	 
	TDviHead mDviHead;
	private long mLastRecvHeadTick;
	private long mHeadDeltaMs;
	private long mHeadDeltaTick;
	private int mHeadClockState;
	private int mSendClockCount;
	int m_synccount;
	private LedSet.TLedSet m_ledset;
	private int mHeadTimeClock;
	long mSyncSwapBeginTick;
	int mSyncSwapCount;
	private boolean mIsTestOE;
	private int mOE;
	private long mLastVSyncTick;
	void onRecvSyncSwapMcnet(int tag,long fno,String from) {
		if(tag==1 && ishead()) {
			if(fno != g.getFrameNo() ) {
				sa.ps("[%d]d9: found bad swap!  %s frame=%d",(g.getFrameNo()),from,(fno));
				sendSyncSwap(g.getFrameNo(), 3);
				return;
			}
			synchronized (crSwap) {
				mSyncSwapCount++;
				if(mSyncSwapCount==1) {
					mSyncSwapBeginTick = (sa.GetTickCount());
				}
				if(mSyncSwapCount >= g.getMinSyncCount()) {
					if(sa.GetTickCount()-mSyncSwapBeginTick>30) {
						sa.ps("found delay swap !"+from);
					}
					crSwap.notify();
				}
			}
		}
		if(tag==2 && ismember() ) {
			synchronized (crSwap) {
				crSwap.notify();
			}
		}

		if(tag==3 && g.getFrameNo()==fno ) {
			sa.ps("d9:[%d]found slowly ,do quick !",(fno));
			synchronized (crSwap) {
				crSwap.notify();
			}
			return;
		}
	}
	
	void onRecvSyncSwapDVI(int tag,long fno,String from,int boxno) {
		sa.ps("d9:recv swap tag=%d fno=%d from=%s", tag,(fno), from);
		if(tag==1 && ishead() ) {
			if(boxno>0 && boxno<=mSyncBoxVTick.length) {
				synchronized (crSwap) {
					long ttick = sa.GetTickCount();
					if(boxno==mBoxno) {
						mSyncBoxVTick[boxno-1] = ttick;
					}else {
						mSyncBoxVTick[boxno-1] = ttick-1;
					}
					if(boxno==mBoxno)checkDviHead();
				}
			}
		}
		if(tag==2 && (ishead() || ismember()) ) {
			synchronized (crSwap) {
				mSyncSwapFrameNo = fno;
				mSyncSwapDviTick = sa.GetTickCount();
				crSwap.notify();
			}
			synchronized (crVTick) {
				mSyncSwapFrameCount = 0;
			}
		}
		if(tag==4) {
			if(mSyncSwapHeadBoxNo != boxno) {
				synchronized (crSwap) {
					sa.ps("set dvihead "+boxno);
					mSyncSwapHeadBoxNo = boxno;
				}
			}
		}
	}
	// 得到每个设备最后刷新时间，
	// 如果boxs没有全刷新则，由本地箱检测dvihead
	// 如果boxs全刷新，则选取 最小刷新时间为dvihead,并通知
	
	int mLastDviHead;
	int mLastDviHeadCount;
	private byte[] m_sbuf1;
	private sync.TCM_SyncFrame mTSendSyncFrame;
	long mLastDviHeadVdt;
	private int mSyncSwapHeadBoxNo;
	private long mSyncSwapHeadBoxTick;
	long count_recvheadframe;
	int m_lastpacketno;
	long count_recvmbrframe;
	long count_syncframe;
	long[] mSyncBoxVTick;
	private long mSyncSwapFrameCount;
	private long mSyncSwapFrameNo;
	sync.TCM_SyncCmd mTCM_syncCmd2;
	private long mSyncSwapDviTick;
	sync.TSyncInitState mSyncInitState;
	private int msg_IsSyncInitOk; //等待初始化
	private boolean mIsRecvHeadSyncFrame;
	void checkDviHead() {
		if(!ishead())return;
		synchronized (crSwap) {
			boolean isOk = false;
			long tnow = sa.GetTickCount();
			int n = 0;
		    for (int i = 0; i < m_synccount; i++){
			    if (mSyncBoxVTick[i] != 0){
		        	n++;
		        }
		    }
		    
		    int mxNext = mLastDviHead;
		    
		    if (n < m_synccount){
		    	mxNext = mBoxno;mLastDviHeadVdt = 17L;isOk = true;
		    }else{
		    	if (getDviHeadBoxNo(mDviHead)){
		    		if (mDviHead.boxno == mLastDviHead){
		    			mLastDviHeadVdt = (mDviHead.vmax - mDviHead.vmin);
		    		}else{
		    			long vdt = mDviHead.vmax - mDviHead.vmin;
		    			if ((vdt >= 0) && (vdt <= mLastDviHeadVdt - 2)){
		    				mxNext = mDviHead.boxno;
		    				mLastDviHeadVdt = vdt;
		    			}
		    		}
		    	}
		    	if (mxNext <= 0){
		    		mxNext = mBoxno;
		    		mLastDviHeadVdt = 17L;
		    	}
		    	mSyncSwapHeadBoxTick = tnow;
		    }
		    if (mxNext != mLastDviHead){
		    	sa.ps("d9: found new dvihead "+mxNext);
		    	mLastDviHead = mxNext;
		    	mLastDviHeadCount = 1;
		    }else{
		    	mLastDviHeadCount++;
		    	if ((mLastDviHeadCount >= 2) && (mxNext != this.mSyncSwapHeadBoxNo))isOk = true;
		    }
		    if (isOk){
		    	sendSyncSwap(g.getFrameNo(), 4, mxNext, false);
		    }
		}
	}
	
	void checkUpdateTex() {
		for(int i=0;i<m_mcvlist.size();i++) {
			Mcv mcv = m_mcvlist.get(i);
			if(mcv!=null) {
				if(mcv.isStartOk()) {
					mcv.checkUpdateTex();
				}
			}
			
		}
	}
	void updateFrameTex(){
		for(int i=0;i<m_mcvlist.size();i++) {
			Mcv mcv = m_mcvlist.get(i);
			if(mcv!=null) {
				if(mcv.isStartOk()) {
					try{
						mcv.updateTex();
					}catch(Exception e){
						sa.ps("Found Error updatetex!!!!");
						e.printStackTrace();
						if(mcsvr!=null){
							mcsvr.onMcvError(mcv, -2, e);
							mcsvr.restartPlayer();
						}
					}
				}
			}
		}
	}
	
	int getHeadTimeClock() {
		return mHeadTimeClock;
		
	}

	void onRecvSyncCmd(byte[] sbuf, int rlen, String from) {
		sync.TCM_SyncCmd cmd = mTCM_syncCmd2;
		cmd.getFromBuf(sbuf, rlen);
		switch(cmd.cmd){
		case 116:
			if(ismember())g.getMcsvr().doOpenScreen();
			break;
		case 114:
			if(ismember())g.getMcsvr().doCloseScreen();
			break;
		case 115:
			if(ismember())g.getMcsvr().doReboot();
			break;
		case 110:
			if(ismember())setBright(cmd.f1);
			break;
		case 113:
			{
				if(ismember())mHeadTimeClock = cmd.n1;
			}
			break;
		case 112:
			if(ismember() || (cmd.tag&1)!=0){
				sa.prt("recv stop mcv");
				releaseMcv();
			}
			
			break;
		case 111:
			if(ismember())StopSync();
			break;
		case 109:
			if(ismember() && cmd.tag==1){
				long tnow = sa.GetTickCount();
				long tms = System.currentTimeMillis();
				long deltaTick = cmd.n3 - tnow + 1;
				long deltaMs = cmd.n4 - tms;
				// drop a clock sample whose interval does not match the head's own interval
				if(mLastRecvHeadTick != 0 && Math.abs(cmd.n1 - (tnow - mLastRecvHeadTick)) > 1){
					mLastRecvHeadTick = tnow;
					return;
				}
				mHeadDeltaTick = deltaTick;
				mHeadDeltaMs = deltaMs;
				mHeadClockState = 2;
				mLastRecvHeadTick = tnow;
				mSendClockCount++;
			}
			break;
		case 106:
			if(ismember()){
				sa.ps("[%d]recv head sync start! tag=[%d]  st1=%s vm=%d",g.getFrameNo(),cmd.tag,mSyncInitState.toString(),cmd.n1);
				clearMbrWait();
				if(cmd.tag==1){
					msg_IsSyncInitOk = 2;
				}
				if(cmd.tag==2){
					msg_IsSyncInitOk = 3;
				}
				if(cmd.n1<VideoPlayMode.values().length){
					setVideoPlayMode(VideoPlayMode.values()[cmd.n1]);
				}
			}
			break;
		case 119:
			{
				if(cmd.tag==0){
					mcsvr.doPlayMcv();
				}
			}
			break;
		case 131:
			if(ishead()){
				int boxno = cmd.n1;
				boolean isAllReady = true;
				synchronized (m_syncBoxList) {
					for(int i=0;i<m_syncBoxList.size();i++){
						if(m_syncBoxList.get(i).boxno==mBoxno)continue;
						if(m_syncBoxList.get(i).boxno==boxno){
							m_syncBoxList.get(i).isSyncStart = true;
						}else{
							if(!m_syncBoxList.get(i).isSyncStart){
								isAllReady = false;
							}
						}
					}
				}
				if(isAllReady){
					sa.ps("found all mbr start ok!");
					if(cmd.tag==1){
						msg_IsSyncInitOk = 2;
					}
					if(cmd.tag==2){
						msg_IsSyncInitOk = 3;
					}
				}
			}
			break;
		case 101:
			if(m_ledset!=null&&m_ledset.canChangeSyncMode==2)break;
			switch(cmd.n1){
			case 0:
				setSyncPlayMode(sync.TSyncPlayMode.emSyncPlaySelf);
				break;
			case 1:
				setSyncPlayMode(sync.TSyncPlayMode.emSyncPlaySame);
				break;
			case 2:
				setSyncPlayMode(sync.TSyncPlayMode.emSyncPlayBind);
				break;
			}
			break;
		case 107:
			sa.GetTickCount();
			if(ismember()){
				if(cmd.tag==1){
					mIsTestOE=true;
				}
				if(cmd.tag==2){
					mIsTestOE=false;
				}
			}
			if(ishead() ){
				if(cmd.tag==3){
					sync.TSyncBoxInfo box = findSyncBox(cmd.n1);
					if(box!=null){
						mOE = (int)(cmd.n3 - mLastVSyncTick)%17;
						synchronized (crVTick) {
							box.lastVSyncTick = (cmd.n3);
						}
					}
				}
			}
			break;
		case 121:
			if(ismember()){
				sa.prt("recv pause mcv");
				this.pauseMcv();
			}
			break;
		case 122:
			if(ismember()){
				sa.prt("recv resume mcv");
				this.resumeMcv();
			}
			break;
		case 123:
			if(ismember()){
				if(cmd.n1<VideoPlayMode.values().length){
					setVideoPlayMode(VideoPlayMode.values()[cmd.n1]);
				}
			}
			break;
		case 118:
		case 120:
			mcsvr.onRecvSyncCmd(cmd.cmd, cmd.tag, cmd.n1, cmd.n2, cmd.n3, cmd.n4, cmd.scmd, from);
			break;
		case 130:
			if(ismember()){
				mcsvr.onRecvHeadMotionData(cmd);
			}
			break;
		default:
			break;
		}
	}	
	
	sync.TCM_SyncItemCmd mTCM_syncItemCmd2;
	void onRecvSyncItemCmd(byte[] sbuf, int rlen, String from) {
		sync.TCM_SyncItemCmd cmd = mTCM_syncItemCmd2;
		cmd.getFromBuf(sbuf, rlen);
		Mcv mcv = findMcv(cmd.item.mcvno);
		if(mcv!=null){
			McvObj obj = mcv.findObj(cmd.item);
			if(obj!=null){
				obj.onRecvItemCmd(cmd);
			}
		}
	}
	
	void sendGetSyncPos(){
		sync.TCM_GetSyncPos gpos = new sync.TCM_GetSyncPos();
		gpos.head.cmd = 7007;
		gpos.head.len = gpos.length();
		gpos.tag = 0;
		gpos.boxno = mBoxno;
		byte[] sendbuf = BufMgr.getSendBuf();
		gpos.CopyToBuf_C(sendbuf, 0);
		senddata(sendbuf, gpos.head.len);
	}

	public long getHeadTimeMs(){
		return System.currentTimeMillis() + mHeadDeltaMs;
	}

	void StopSync() {
		sa.prt("Stop Sync -------------------------------");
		releaseMcv();
		mHeadFrameNo = mFrameNo = 0;
		mSyncInitState = sync.TSyncInitState.emSyncInitNull;	
		clearMsg();
		
			
	}

}
