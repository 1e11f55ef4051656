package com.ralroren.mcsvr;

import android.content.Context;
import java.util.ArrayList;
import java.util.Map;

public class McvPlayer implements UDPHelper.IUDPRecvFunc{
	static class TPlayerMsg{
		long  beginframeno;
		int msg;
		int n1, n2, n3, n4;
		String s1, s2;		
		Object obj;
	}

	private int mCanvasWidth;
	private int mCanvasHeight;
	private int mTmpCanvasWidth;
	private int mTmpCanvasHeight;
	private int mBoxno;
	 private Context mContext;
	 private EglHelper mEglHelper;
	 private EglRender mMcvRender;
	 private TxtTexture mDefaultTxt;
	 private TxtTexture mStateTxt;
	 private TxtTexture mPanelTxt;
	 private LedSet.TLedSet m_ledset;

	 sync.TSyncRole   m_syncrole;
	 sync.TSyncPlayMode m_syncPlayMode;
	 int m_synccount; //最大同步个数
	 ArrayList<sync.TSyncBoxInfo> m_syncBoxList;
	 String m_headIP;

 	private ArrayList<Mcv> m_mcvlist;
    private McvCanvas      mMcvCanvas;
    private long mHeadDeltaTick; // 用于作为校准分身机的时间

	public  short            mSyncGroupId;
	public  SyncCopyMgr      mSyncCopyMgr;
	private TGtRect          mTmpRect;

	// 同步数据测试参数
	MPVideoTexture mVideoTexture;

	sync.TSyncDataHead                  head;
	sync.TCM_SyncVideo                  mTCM_syncVideo;
	sync.TCM_SyncInfoTxt                mTCM_syncInfoTxt;
	sync.TCM_SyncVideoME 				mTCM_syncVideoME;
	sync.TCM_SyncVideoData              mRecvVideoData;
	sync.TSM_SyncVideoData              mTSM_syncVideoData;
	sync.TCM_SyncSwap                   mTSM_SyncSwap;

	private Map<Integer, Object> mVideoTextureList;

	public  void printTxt(StringEx s,float x,float y){
		mDefaultTxt.setTxt(s);
		mDefaultTxt.updateTexture();
		mMcvRender.drawTex(mDefaultTxt.getTextureId(), x, y, mDefaultTxt.getOutWidth(), mDefaultTxt.getOutHeight(),1);
	}

	public void printState(String state,float x,float y,int backcolor,int fontcolor){
		int oldbackcolor = mStateTxt.getBackColor();
		int oldfontcolor = mStateTxt.getFontColor();

		mStateTxt.setBackColor(backcolor);
		mStateTxt.setFontColor(fontcolor);
		mStateTxt.setTxt(state);
		mStateTxt.updateTexture();
		mTmpRect.set(mStateTxt.getTxtRect());
		mTmpRect.outside(8, 8);
		mTmpRect.move(x, y);
		mMcvRender.drawColor(mTmpRect, backcolor);
		drawTxt(mStateTxt, x, y, 1);
		mStateTxt.setBackColor(oldbackcolor);
		mStateTxt.setFontColor(oldfontcolor);
	}

	public void drawTxt(TxtTexture txt, float x, float y, int bHorMirror){
		mTmpRect.set(txt.getTxtRect());
		mTmpRect.move(x, y);
		mMcvRender.drawRect(txt.getTextureId(), mTmpRect , txt.getSuvRect(), bHorMirror); 
	}


	
	
	private boolean mIsMsgBox;
	private String mMsgBoxMess;
	private long mMsgBoxBeginTick;
	private int mMsgBoxTimeOut;


	public  void printState(StringEx state,float x,float y){
		mStateTxt.setTxt(state);
		mStateTxt.updateTexture();
		mMcvRender.drawTex(mStateTxt.getTextureId() , x,y, mStateTxt.getOutWidth(), mStateTxt.getOutHeight(),1);
	}

	private void  DrawMsgBox(){

		if(mIsMsgBox == false){
			return;
		}

		long tick = sa.GetTickCount();
		if(tick - mMsgBoxBeginTick > mMsgBoxTimeOut){
			mIsMsgBox = false;

			setKeepSurface(false);
			return ;
		}

		DrawMsgBox(mMsgBoxMess,4,4);
	}

	private void  DrawMsgBox(String msg,float x,float y){
		mPanelTxt.setTxt(msg);
		mPanelTxt.updateTexture();
		mMcvRender.drawTex(mPanelTxt.getTextureId(),x,y,mPanelTxt.getOutWidth(),mPanelTxt.getOutHeight(),1);

	}
	
	void closeTest(){
		if(mVideoTexture != null){
			mVideoTexture.release();
		}
	}
	//时间轴
	private long mFrameNo;
	private long mFrameTick;

	public long getFrameNo(){
	    return mFrameNo;
    }
    public long getFrameTick(){ return  mFrameTick; }

    void  setSyncRole(sync.TSyncRole role){
		m_syncrole = role;
	}

	boolean ishead() { return m_syncrole == sync.TSyncRole.emSyncHead && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlayBind; }
	boolean ismember() { return  m_syncrole==sync.TSyncRole.emSyncMember && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlayBind; }
	boolean isSyncNull(){ return  m_syncrole==sync.TSyncRole.emSyncNull || m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySelf || m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame; }
	boolean isSyncSame() { return m_syncrole != sync.TSyncRole.emSyncNull && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame;}

	boolean isheadSame(){
		return m_syncrole==sync.TSyncRole.emSyncHead && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame;
	}
	boolean  ismemberSame(){
		return m_syncrole==sync.TSyncRole.emSyncMember && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame
				&& g.getMcsvr().isSameConnectOK();
	}

	sync.TSyncRole getSyncRole(){ return  m_syncrole; }
	sync.TSyncPlayMode getSyncPlayMode() { return  m_syncPlayMode; }
	void  setSyncPlayMode(sync.TSyncPlayMode mode){
		m_syncPlayMode = mode;
}
	int  getSyncCount(){ return  m_synccount; }
	int  getMinSyncCount(){
			int rt;
			rt = m_synccount - 1;
			if(rt <= 0) rt = 1;
			if(rt > 4) rt = 5;
			return  rt;
	}
	void setSyncCount(int synccount){ m_synccount = synccount; }
	int  getCurSyncCount(){ return  m_syncBoxList.size(); }

	public McvCanvas getCanvas(){ return  mMcvCanvas; }
	public Context     getContext(){ return  mContext; }
    public EglHelper   getEglHelper(){ return mEglHelper; }
	private static McvBmpPool m_bmppool;
	private static McvTagPool m_tagpool = new McvTagPool();
	public static McvBmpPool getBmpPool(){ return  m_bmppool; }
	public static McvTagPool getTagPool(){ if(m_tagpool == null) m_tagpool = new McvTagPool(); return  m_tagpool; }
	public static void InitBmpPool(){
		if(m_bmppool != null){
			m_bmppool.Clear();
		}
		m_bmppool = new McvBmpPool();
	}
	public EglRender getMcvRender(){ return mMcvRender; }
    public LedSet.TLedSet getLedSet(){ return  m_ledset; }
    public int   getBoxno(){ return mBoxno; }
	
	public int getCanvasWidth() {
		if (mTmpCanvasWidth != 0)
			return mTmpCanvasWidth;
		else
			return mCanvasWidth;
	}

	public int getCanvasHeight() {
		if (mTmpCanvasHeight != 0)
			return mTmpCanvasHeight;
		else
			return mCanvasHeight;
	}

    private int   mIsStartDviSync;

    @Override
    public void onRecv(UDPHelper helper, String ip,int port,
                    final byte[] recvbufs, int dwSize) {
        try{
			onRecv1(helper, ip, port, recvbufs, dwSize);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
 	public void onRecv1(UDPHelper helper, String ip,int port,
			final byte[] recvbufs, int dwSize){
			TPlayerMsg msg;

		if(dwSize < 8)
			return ;

		if(isSyncNull())
		{
			return;
		}

		int nPos = 0;
		nPos = head.getFromBuf(recvbufs, nPos);
		// packets of another sync group carry a different crc
		if(head.crc != mSyncGroupId + 7777){
			return ;
		}

		sa.GetTickCount();
		switch (head.cmd) {
			case 7001: // cm 发现同步
				if (m_headIP.length() == 0) {
					m_headIP = ip;
				}
				onRecvSyncHello(recvbufs, nPos, ip);

				break;
			case 7002:
				onRecvSmSyncHello(recvbufs, nPos, ip);
				break;
			case 7003:
				if (m_headIP.length() == 0) {
					m_headIP = ip;
				}
				onRecvSyncFrame(recvbufs, nPos, ip);
				break;
			case 7004: {
				sync.TCM_SyncSwap swap = mTSM_SyncSwap;
				swap.getFromBuf(recvbufs, nPos);
				if (isMcNet()) {
					onRecvSyncSwapMcnet(swap.tag, swap.frameno, ip);
				} else {
					onRecvSyncSwapDVI(swap.tag, swap.frameno, ip, swap.boxno);
				}
				break;
			}
			case 7006:
				onRecvSyncCmd(recvbufs, nPos, ip);
				break;
			case 7007: // get_syncpos syncpos
				onRecvGetSyncPos(recvbufs, nPos, ip);
				break;
			case 7008:
				onRecvSyncPos(recvbufs, nPos);
				break;
			case 7009:
				onRecvSmSyncPos(recvbufs, nPos, ip);
				break;
			case 7010:
				onRecvSyncMcnet(recvbufs, nPos);
				break;
			case 7011:
				onRecvSmSyncMcnet(recvbufs, nPos, ip);
				break;
			case 7012:
			{
				mTCM_syncVideo.getFromBuf(recvbufs, nPos);
				McvVideoTexture texture = getVideoTexture(mTCM_syncVideo.vid);
				if(texture == null || texture.isInvalid(mTCM_syncVideo.tag)){
					if(g.ismember()){
						final int vid =	mTCM_syncVideo.vid;
						final int tag = mTCM_syncVideo.tag & 0xffff;
						// the texture may not exist yet; wait for it off the receive thread
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								McvVideoTexture texture = getVideoTexture(vid);
								sa.ps("d9: NOT FOUND MC %08x tag=%d", vid, tag);
								if(g.ismember()){
									if(MCVideoTexture.IsNeedWait(mTCM_syncVideo.tag)){
										for(int i = 0 ; i < 50 ;i ++){
											try{
												Thread.sleep(30);
												texture = getVideoTexture(vid);
												if(texture != null && !texture.isInvalid(mTCM_syncVideo.tag)){
													break;
												}
											}catch (Exception ex){
												ex.printStackTrace();
											}
										}
										sa.ps("d9: sv 2");
									}
								}


								if(texture != null && !texture.isInvalid(mTCM_syncVideo.tag)){
									sa.ps("d9: sv 3");
									texture.onRecvSyncCmd(mTCM_syncVideo, ip);
								}
							}
						});
						t.start();
					}else{
						sa.ps("d9: NOT FOUND MC %08x tag=%d from=%s", mTCM_syncVideo.vid, mTCM_syncVideo.tag, ip);
						return ;
					}
				}else{
					texture.onRecvSyncCmd(mTCM_syncVideo, ip);
				}

				break;
			}
			case 7013:
			{
				msg = new TPlayerMsg();
				sync.TCM_SyncMcvStart mcvstart = new sync.TCM_SyncMcvStart(); mcvstart.getFromBuf(recvbufs, nPos);
				sa.ps("d9:[%d] recv mcvstart %s tag=%d frame=%d", mFrameNo, mcvstart.mcvxml, mcvstart.tag, mcvstart.frameno);
				msg.msg = 3001;
				msg.n1 = mcvstart.mcvno;
				msg.n2 = mcvstart.tag;
				msg.n3 = mcvstart.crc;
				msg.s1 = mcvstart.mcvxml;
				msg.beginframeno = mcvstart.frameno;
				addMsg(msg);
			}break;
			case 7014:
			{
				sync.TSM_SyncMcvStart mcvstart = new sync.TSM_SyncMcvStart(); mcvstart.getFromBuf(recvbufs, nPos);
				sa.ps("d9: recv mcv start end :" + mcvstart.boxno +" " + ip);
				onRecvSmMcvStart(mcvstart.tag, mcvstart.mcvno, mcvstart.boxno);
			}
			break;
			case 7015:
			{
				if (g.ismember()) {
					mTCM_syncInfoTxt.getFromBuf(recvbufs, nPos);
					Mcv mcv = findMcv(mTCM_syncInfoTxt.syncitem.mcvno);
					if (mcv != null) {
						McvObj obj = mcv.findObj(mTCM_syncInfoTxt.syncitem);
						if (obj != null) {
							final McvTextBox txtbox;
							txtbox = (McvTextBox) obj;

							txtbox.mRecvInfoTxt = mTCM_syncInfoTxt.txt;
							if ((mTCM_syncInfoTxt.tag & 0x01) != 0)
								txtbox.mRecvInfoFontColor = mTCM_syncInfoTxt.n1;
							else
								txtbox.mRecvInfoFontColor = 0;

							txtbox.mIsRecvInfoTxt = true;
						}
					}
				}
				break;
			}
			case 7017: {
				msg = new TPlayerMsg();
				sync.TCM_SyncMcvStop mcvstop = new sync.TCM_SyncMcvStop(); mcvstop.getFromBuf(recvbufs, nPos);
				sa.ps("d9:recv mcvstop %s", mcvstop.mcvxml);
				msg.msg = 3002;
				msg.n1 = mcvstop.mcvno;
				msg.n2 = mcvstop.tag;
				msg.n3 = mcvstop.crc;
				msg.s1 = mcvstop.mcvxml;
				addMsg(msg);
				break;
			}
			// 复制资源管理
			case 7020:
				sa.ps("[%d]recv copy dir !!!", g.getFrameNo());
				mSyncCopyMgr.onRecvSyncCopyDir(recvbufs, nPos, ip);
				break;
			case 7021:
				mSyncCopyMgr.onRecvSmSyncCopyDir(recvbufs, nPos);
				break;
			case 7022:
				mSyncCopyMgr.onRecvSyncCopyFileBegin(recvbufs, nPos);
				break;
			case 7023:
				mSyncCopyMgr.onRecvSmSyncCopyFileBegin(recvbufs, nPos);
				break;
			case 7024:
				mSyncCopyMgr.onRecvSyncCopyFileData(recvbufs, nPos);
				break;
			case 7025:
				mSyncCopyMgr.onRecvSmSyncCopyFileData(recvbufs, nPos);
				break;
			case 7026:
			{
				if (g.ismember()) {
					onRecvSyncInfoData(recvbufs, nPos);
				}
				break;
			}
				case 7036:
				{
					if (g.ismember()) {
						onRecvSyncItemCmd(recvbufs, nPos, ip);
					}
					break;
				}
			case 7028:
			{
				if (g.ismember()) {
					onRecvSyncData(recvbufs, nPos);
				}
				break;
			}
			case 7030:
			{
				mTCM_syncVideoME.getFromBuf(recvbufs, nPos);
				final int vid = mTCM_syncVideoME.vid;
				final int tag = mTCM_syncVideoME.tag;

				MEVideoTexture texture = FindME(vid);
				if (texture == null) {
					sa.ps("NOT FOUND ME!! vid=%d", vid);
					return;
				}
				texture.onRecvSyncCmd(mTCM_syncVideoME, ip);
				break;
			}
				case 7031:
				{
					if (g.ismember()) {
						mRecvVideoData.getFromBuf(recvbufs, nPos);
						final MEVideoTexture texture = FindME(mRecvVideoData.vid);
						if (texture != null) {
							texture.onRecvVideoData(mRecvVideoData, ip, recvbufs, nPos);
						}
					}
					break;
				}
				case 7032:
				{
					if (g.ishead()) {
						mTSM_syncVideoData.getFromBuf(recvbufs, nPos);
						final MEVideoTexture texture = FindME(mTSM_syncVideoData.vid);

						if (texture != null) {
							texture.onRecvMbrVideoState(mTSM_syncVideoData, ip);
						}
					}
					break;
				}
			default:
				break;
		}

		sa.GetTickCount();
	}


	private McvVideoTexture getVideoTexture(int vid){
		Object otexture = null;
		synchronized (mVideoTextureList){
			 otexture = mVideoTextureList.get(vid);
		}


		if(otexture != null){
			return (McvVideoTexture)otexture;
		}

		McvVideoTexture texture = null;
		synchronized (m_mcvlist) {
			for(int i=0;i < m_mcvlist.size();i++)
			{
				if (m_mcvlist.get(i) == null) continue;
				Mcv mcv = m_mcvlist.get(i);
				if(mcv.isReleasing() || mcv.isReleased()) continue;

				for(int j=0;j<mcv.pagelist.size();j++)
				{
					for(int k=0;k<mcv.pagelist.get(j).objlist.size();k++) {
						if (mcv.pagelist.get(j).objlist.get(k).getVid() == vid) {
							McvObj obj = mcv.pagelist.get(j).objlist.get(k);
							if(obj.objtype.equals("McNoticeBox")){
								texture = ((McvNoticeBox)obj).getCurVideoTexture();

							}else if(obj.objtype.equals("McVideoBox")){
								texture = ((McvVideoBox)obj).getCurVideoTexture();
							}
							break;
						}
					}
				}
			}

			if(texture == null){
				return null;
			}

			synchronized (mVideoTextureList){
				mVideoTextureList.put(vid, texture);
			}

			return texture;
		}
	}

	public void delVideoTexture(int vid){
		synchronized (mVideoTextureList){
			mVideoTextureList.remove(vid);
		}
	}

	public void onRecvSyncPos(byte[] recvbufs,int nPos){

		if (!ismember() && !ismemberSame())
			return;

		sync.TCM_SyncPos pos = new sync.TCM_SyncPos();
		pos.getFromBuf(recvbufs, nPos);

		TPlayerMsg msg = new TPlayerMsg();
		msg.msg = 3004;
		msg.obj = pos;

		long tick1 = sa.GetTickCount();
		mHeadDeltaTick = pos.svrtick - tick1;

		addMsg(msg);
	}

	void doResetDrawDVI(){


		try{
			Thread.sleep(80);
		}catch (InterruptedException ex){
			ex.printStackTrace();
		}
		mIsStartDviSync = 1;

	}
}
