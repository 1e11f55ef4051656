package com.ralroren.mcsvr;
import android.graphics.Bitmap;
import android.os.Handler;
import java.nio.ByteBuffer;
import java.util.Random;

public class McvPlayer implements UDPHelper.IUDPRecvFunc{
	
	private static IMcSvrActivity mcsvr;
	private LedSet.TLedSet m_ledset;
	protected Object crMcnet;//同步网络共享数据用
	private Object crMcnetSend;//线程发送的交换
	protected Object crMcnetStart;//同步发送第一帧用
	private Object crFrame;//有帧播放了
	protected int mRecvSyncMcnetCount;
	private EglHelper mEglHelper;
	
	private long mFrameNo;
	
	private boolean mIsMcDebug;
	
	private SyncBuf mSyncBuf2;
	
	private long mHeadFrameNo;
	public long d_sendcount;
	long mDrawFrameNo;
	
	protected long mMcnetFrameNo;
	protected long mMcnetFrameStartNo;
	protected long mSyncMcnetFrameNo;
	protected long mMemberMcnetFrameNo;
	
	private long mMemberSendEndNo;
	
	enum TMsgState_SyncFrame
	{
		emMsgFrameNull,
		emMbrWaitHeadFrame1,
		emHeadSendFrame1,
		emHeadWaitMbrFrame1,
		emMbrSendFrame1,
		emMbrWaitHeadFrame2,
		emHeadSEndFrame2
	};
		
	static class TPlayerMsg
	{
		public long beginframeno;
		public int msg;
		public int n1;
		public int n2;
		public String s1;
		public String s2;
		public int n3;
		public int n4;
		public Object obj;
	}
	
	static class TRotParams
	{
		int rotmode = 0;
		float angle0 = 0.0F;
		float angle = 0.0F;
		float x0 = 0.0F;
		float y0 = 0.0F;
		float ledx0 = 0.0F;
		float ledy0 = 0.0F;
	}
	
	private int mDrawThreadId;
	
	private McCastSendThread mMcCastSendThread;
	
	class TMcCastObj
	{
		public long FrameNo;
		public int index;
	}

	enum VideoPlayMode
	{
		vmNormal,
		vmDrawFPS,
		vmDrawFPS2,
		vmVideoFPS,
		vmVideoStep
	}
	public boolean mInSyncDraw;
	ByteBuffer m_cutbuf;
	
	public enum TSyncSetMode
	{
		emSyncSetNull,
		emSyncSetHead,
		emSyncSetMember,
		emSyncSetAuto
	}
	
	enum TPlayerStateBind
	{
		psbindNull,
		psbinding,
		psbindOk,
		psbindFail_badver,
		psbindFail_baddvi,
		psbindFail_autosize,
		psbindFail_badmcv,
		psbindFail_other
	}
	
	static public  interface ScreenShotListender{
		boolean onCutShotBmp(Bitmap bmp);
	};
	
	enum SurfaceState
	{
		surfaceNull,
		surfaceCreated,
		surfaceNeedReset,
		surfaceResized,
		surfaceDestroy,
		surfaceOk
	};
	
	public  interface McvPlayerListender{
		void onDrawStart();
		void onDrawExit();
		void onDrawFrameEnd();
	}
	
	class McCastSendThread extends Thread
	{
		private boolean mIsStop = false;
		private boolean mIsRunning = false;
		private boolean mIsAsyncSend = false;
		private Random mRandom = null;
		private long mLastRecvSendFrameNo = 0;
		private long mSendFrameNo = 0;
		private float mSendDelayMs = 0;
		
		@Override
		public void run()
        {
			TMcCastObj obj = null;
			setName("send");
			sa.pid("SendThread");
			mRandom = new Random(sa.GetTickCount());
        	
        	mIsStop = false;
        	mIsRunning = true;
        	int rdindex=0;
        	boolean hastake = false;
        	int lastusecount = 0;
        	while(!mIsStop)
        	{
        		if(!mIsAsyncSend)
        		{
        			d_sendcount++;
        			
        			obj = (TMcCastObj) mSyncBuf2.beginTakeBuf();
	        		if(obj == null)
	        			continue;
	        		rdindex = obj.index;
	        		
	        		long frameno = obj.FrameNo;
	        		
	        		// With no sync, outside sync drawing, or on frame 0, the frame goes out at
	        		// once with no head/member handshake.
	        		if(isSyncNull() || !mInSyncDraw || frameno==0)
	        		{
	        			sendframe(rdindex, frameno);
	        			mSyncBuf2.endTakeBuf();
	        			continue;
	        		}
	        		
	        		// A member drops frames older than the frame number the head has already
	        		// announced.
	        		if(ismember() && frameno<mMcnetFrameNo){
	        			sa.ps("POST mcnet frame  "+frameno);
	        			mSyncBuf2.endTakeBuf();
	        			continue;
	        		}
	        		
	        		//如果是主机，需要向从机发送同步请求
	        		if(ishead()){
	        			sendHead(rdindex, frameno);
	        		}
	        		
	        		//如果是从机，需要处理数据
	        		if(ismember()){
	        			sendMember(rdindex, frameno);
	        		}
	        		mSyncBuf2.endTakeBuf();
        			continue;
        		}
        		// Async mode: keep resending the held buffer while no new one has been queued (use
        		// count unchanged); once more than one is queued, release it so the next loop
        		// takes a newer one.
        		if(!hastake || mSyncBuf2.getUseCount()!=lastusecount)
        		{
        			if(hastake)
        				mSyncBuf2.endTakeBuf();
        			obj = (TMcCastObj) mSyncBuf2.beginTakeBuf();
        		}
        		mMcCast.sendframe(obj.index);
        		if(mSyncBuf2.getUseCount() > 1)
        		{
        			mSyncBuf2.endTakeBuf();
        			hastake = false;
        		}else
        		{
        			lastusecount = mSyncBuf2.getUseCount();
    				hastake = true;
        		}
        	}
        	mIsRunning = false;
        	sa.ps("mcsend thread exit");
        }
		public void Interrupt() {
			mIsStop = true;
			interrupt();
		}
		
		/**
		 * Head side: announce the frame, wait for the member to reach it, send regardless, then
		 * wait for the member's send-end report.
		 */
		protected void sendHead(final int rdindex, final long sendfno1) {
			
			long sendfno = sendfno1;
			synchronized(crMcnet){
				mRecvSyncMcnetCount = 0;
				mSyncMcnetFrameNo = sendfno;
			}
			sendSyncMcnet(sendfno, 0,null);
			long begintm = sa.GetTickCount();
			
			mSendHeadBeginTick = begintm;
			
			long sendfno2 = 0;
			synchronized(crMcnet){
				long sendt = begintm;
				int i = 0;
				// The first wait is 10 ms and the next 19 are 5 ms each, so about 105 ms in all;
				// wait() releases crMcnet so the receive side can update mMemberMcnetFrameNo.
				for(i=0;i<20 && mMemberMcnetFrameNo<sendfno;i++){
					try {
						crMcnet.wait(i==0?10:5);
						if(mIsStop)
							return;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(mMemberMcnetFrameNo<sendfno){
						if(i>3)
							sa.ps("d9:[%d] send mcnet again %d",g.getFrameNo(), i);
						long sendt2 =sa.GetTickCount();
						// Resend the request at most once per 10 ms, not on every 5 ms wake-up.
						if(sendt2-sendt>=10){
							sendt = sendt2;
							sendSyncMcnet(sendfno, 0,null);
						}
					}
				}
				sendfno2 = mMemberMcnetFrameNo;
			}
			if(mIsStop)
				return;
			if(mMemberMcnetFrameNo < sendfno){
				long dt_sendwait = sa.GetTickCount() - begintm;
				if(dt_sendwait > 100){
					sa.ps("[%d]wait sync send timemout"
							+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!  %d sendno=%d", mFrameNo,dt_sendwait,sendfno);
				}
				if(sendfno2 < sendfno){
					sa.ps("[%d]wait member mcnet ! fno=%d memno=%d",mFrameNo, sendfno,sendfno2);
					try {
						this.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The frame is sent even if the member never caught up, so a lost member delays the
			// head by at most about 105 ms plus 10 ms.
			sendframe(rdindex, sendfno);
			mMcnetFrameNo = sendfno1;
			synchronized(crMcnet){
				// Bounded at 300 ms so a silent member cannot stall the head.
				if(mMemberSendEndNo<sendfno){
					try {
						long begintm_wait = sa.GetTickCount();
						crMcnet.wait(300);
						long waittm = sa.GetTickCount() - begintm_wait;
						if(waittm>100){
							sa.ps("[%d]send wait mbr timeout %d",sendfno1,waittm);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sa.GetTickCount();
		}
		/**
		 * Member side: wait for the head to announce past the last acknowledged number, skip a
		 * stale frame, then report and send.
		 */
		protected void sendMember(final int rdindex, final long sendfno) {
			long sendt = sa.GetTickCount();
			long memfno = 0;
			synchronized(crMcnet){
				if(mMcnetFrameNo<=mLastRecvSendFrameNo){
					try {
						long begintm_wait = sa.GetTickCount();
						// Up to 500 ms for a new head announcement; memfno is read under the lock
						// afterwards.
						crMcnet.wait(500);
						long dttm = sa.GetTickCount() - begintm_wait;
						if(dttm>200)
							sa.ps("d9:[%d]WAIT HEAD SEND TIMEOUT = %d! headsendno=%d lastno=%d", sendfno,
									dttm
									,mMcnetFrameNo,mLastRecvSendFrameNo);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				memfno = mMcnetFrameNo;
			}
			if(mIsStop)
				return;
			int nowindex = rdindex;
			long nowfno = sendfno;
			// The head is already past this frame, so release it and take the next queued buffer
			// instead.
			if(sendfno < memfno)//指定sendframeno已经过时
			{
				if(mSyncBuf2.getUseCount()>0){
					TMcCastObj obj1 = (TMcCastObj) mSyncBuf2.getBuf(0);
					obj1 = (TMcCastObj) mSyncBuf2.getBuf(1);
					mSyncBuf2.endTakeBuf();
					TMcCastObj obj2 = (TMcCastObj) mSyncBuf2.beginTakeBuf();
					d_sendcount++;
					nowindex = obj2.index;
					nowfno = obj2.FrameNo;
					sa.ps("do skip to :%d",  nowfno);
				}else{
					sa.ps("do skil failed!!!!");
				}
			}
			if(nowfno>memfno){
				// At most 3 report/wait rounds of up to 100 ms each.
				for(int i=0;i<3;i++){
					// Expected order is mSendFrameNo <= mFrameNo <= mHeadFrameNo; if it is broken,
					// stop handshaking and send as is.
					if(mFrameNo<mSendFrameNo || mHeadFrameNo<mFrameNo){
						sa.ps("FOUND BAD FRAMENO %d/%d head=%d",mFrameNo, mSendFrameNo,mHeadFrameNo);
						break;
					}
					
					mLastRecvSendFrameNo = memfno;
					
					sendSmSyncMcnet(memfno, 0);
					synchronized(crMcnet){
						if(mMcnetFrameNo<=nowfno ){
							try {
								long begintm_wait = sa.GetTickCount();
								crMcnet.wait(100);
								long dttm = sa.GetTickCount() - begintm_wait;
								if(dttm>20)
									sa.ps("d9:[%d]wait head send timeout2 ="
											+ "%d! headno=%d headno1=%d", nowfno,
											dttm
											,mMcnetFrameNo,memfno);
								memfno = mMcnetFrameNo;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							memfno = mMcnetFrameNo;
						}
					}
					if(memfno < nowfno){
						if(mIsStop)
							return;
						continue;
					}
					break;
				}
			}	
			mLastRecvSendFrameNo = memfno;
			sendSmSyncMcnet(memfno, 0);
			// Wait up to 100 ms for the head's start signal for this frame, so both sides send
			// close together.
			synchronized(crMcnetStart){
				if(mMcnetFrameStartNo<nowfno){
					try {
						long begintm_wait = sa.GetTickCount();
						crMcnetStart.wait(100);
						long dttm = sa.GetTickCount() - begintm_wait;
						if(dttm>80)
							sa.ps("d9:[%d]wait head mcnet2 timeout ="
									+ "%d! headstartno=%d headno1=%d", nowfno,
									dttm
									,mMcnetFrameStartNo,memfno);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sendframe(nowindex, nowfno);
			// Mode 2 tells the head this member has finished sending nowfno.
			sendSmSyncMcnet(nowfno, 2);
			sendt = sa.GetTickCount();
		}
		
		long lastsendtick2 = 0;
		long lastsendtick1 = 0;
		long lastsendtick3 = 0;
		private int tcount1 = 0;
		private long mLastSendDrawFrameNo = 0;
		private boolean isNotifyed = false;
		/**
		 * Sends one buffer. If the draw frame number has not moved since the last send, it waits
		 * up to 30 ms on crMcnetSend first.
		 */
		protected void sendframe(int rdindex,long fno) {
			// The field is read once so one send uses a single delay value.
			float mSendDelayMs = this.mSendDelayMs;
			if(mSendDelayMs>0)
			{
				g.sleep1(mSendDelayMs);
			}

			long ct1 = lastsendtick2;
			lastsendtick2 = sa.GetTickCount();
			lastsendtick1 = ct1;
			final long starttime1 = lastsendtick2;
			long framedt = 0;
			synchronized(crMcnetSend){
				long nowframeno = mDrawFrameNo;
				// The check on mLastSendDrawFrameNo > 0 keeps the very first send from waiting.
				if(mLastSendDrawFrameNo>0 && nowframeno==mLastSendDrawFrameNo){
					try {
						crMcnetSend.wait(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mLastSendDrawFrameNo = nowframeno;
			}
			mMcCast.sendframe(rdindex);
			long endtime1 = sa.GetTickCount();
			// framedt is the gap between the ends of two sends, so it is zero on the first send.
			if(lastsendtick3 != 0)
			{
				framedt = endtime1 - lastsendtick3;
			}
			lastsendtick3 = endtime1;
			long dt = endtime1-starttime1;
			if(dt>=10)
				tcount1 = 0;
			// Runs after the first send only; initDelayMs always leaves mInitDelayMs at 1 or 2.
			if(mInitDelayMs == 0)
			{
				initDelayMs(dt);
			}
			if(framedt > 60 && !mIsMcDebug)
				sa.ps("dd:[%d] --- send end %d senddt=%d framedt=%d",g.getFrameNo(), fno,dt,framedt);
			synchronized(crMcnetSend){
				// Publish the sent number and wake one waiter on crMcnetSend.
				mSendFrameNo = fno;
				crMcnetSend.notify();
			}
		}
		public void setAsyncSend(boolean isasync) {
			mIsAsyncSend = isasync;
		}
		
		private int mInitDelayMs = 0;
		private void initDelayMs(long dt) 
		{
			if(g.isSyncNull())
			{
				mSendDelayMs = 0;
				mInitDelayMs = 2;
				return ;
			}
			
			if(m_ledset.boxset == null)
			{
				mInitDelayMs = 2; 
				return;
			}
			
			LedSet.TSyncBoxSet lbox = g.getBoxSet();
			if(lbox == null)
			{
				mInitDelayMs = 2;
				return;
			}
			float w = lbox.left;
			int h = mCanvasHeight;
			
			sa.ps("**********************************3");
			mSendDelayMs = 0;
			sa.ps("delay %f",mSendDelayMs);
			mInitDelayMs = 1;
		}
		/**
		 * Wakes every crMcnet waiter so sendHead and sendMember see mIsStop, allows 50 ms to exit,
		 * then interrupts.
		 */
		public void Stop() {
			sa.ps("mcsend stop a");
			mIsStop = true;
			if(mSyncBuf2 != null)
				mSyncBuf2.reset();
			synchronized(crMcnet){
				crMcnet.notifyAll();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(mIsRunning)
				this.interrupt();
			sa.ps("mcsend stop b");
		}
		
	}

	private long mDrawThreadLastTick;
	class DrawThread extends Thread
	{
		boolean mIsRunning = false;
		boolean mIsStop = false;
		int mTid = 0;
		private Handler handler = null;
		/**
		 * Even when onRun throws, onDrawThreadExit still runs first; then the error is reported
		 * and the player restarted.
		 */
		public void run()
		{
			mDrawThreadLastTick = sa.GetTickCount();
			Exception ex = null;
			setName("draw");
			sa.pid("DrawThread");
			try
			{
				mDrawThreadId = android.os.Process.myTid();
				mTid = mDrawThreadId;
				System.out.println("drawid tid="+android.os.Process.myTid()); 
				mTexPool.start(mTid);
				mIsRunning = true;
				onRun();
			}catch(Exception e)
			{
				ex  = e;
				sa.ps("dw err exit!");
				e.printStackTrace();
			}
			try{
				onDrawThreadExit();
				mIsRunning = false;
			}catch(Exception e)
			{
				sa.ps("dw err exit2!");
				mIsRunning = false;
				e.printStackTrace();
				if(mcsvr != null) mcsvr.saveError(e,"dw err exit2");
			}
			if(ex != null)
			{
				if(mcsvr!=null)
				{
					mcsvr.onMcvError(null, -1, ex);
					mcsvr.restartPlayer();
				}
			}
		}

		public boolean IsRunning()
		{
			return mIsRunning;
		}

		void onRun() {
			int ir = 0;
			while(!mIsStop)
			{
				mDrawThreadLastTick = sa.GetTickCount();
				// checkEgl returning -1 means retry after 20 ms; any other non-zero value ends the
				// draw loop.
				if(!mIsInitEgl || !mIsInitEglCanvas)
				{
					ir = checkEgl();
					if(ir == -1)
					{
						try {
							sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}else if(ir != 0)
					{
						sa.prt("ERROR INIT CANVAS "+ir);
						break;
					}
				}
			    onDrawFrame(mEglHelper.getGl10());
			}
			System.out.println("dw exit!");
		}
		
		/**
		 * Wakes waiters on crFrame, polls up to 200 × 10 ms = 2 s for the loop to end, then forces
		 * an interrupt.
		 */
		void Stop()
		{
			mIsStop = true;
			synchronized(crFrame)
			{
				crFrame.notifyAll();
			}
			System.out.println("d9: dw s1");
			for(int i=0;i<200 ;i++ ){
				boolean t = IsRunning();
				if(t)
				{
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else
					break;
			}
			System.out.println("d9: dw s2");
			if(IsRunning()){
				System.out.println("d9: dw s3");
				Interrupt();
			}
			if(m_cutbuf!=null)
				m_cutbuf = null;
		}
		/**
		 * Also interrupts the send thread and texture pool, and after 30 ms runs onDrawThreadExit
		 * from the calling thread.
		 */
		private void Interrupt()
		{
			sa.ps("do player Interrupt !!!!!!!!!");
			try{
				this.interrupt();
				if(mMcCastSendThread != null)
					mMcCastSendThread.Interrupt();
				g.getTexPool().Interrupt();
				sleep(30);
				onDrawThreadExit();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	private boolean mIsInitEgl;//第一次初始化
	private boolean mIsInitEglCanvas; 
	
	private TexPool mTexPool;
	private int mCanvasHeight;
	
	private McCast mMcCast;

	private long mSendHeadBeginTick;
	
	private float mSendDelayMs;
}
