/*
 * Decodes a video file with MediaCodec onto a SurfaceTexture bound to an external OES texture,
 * plays its first audio track through an AudioTrack, and can keep several players in lockstep as a
 * head or member. start, startExec or updateTexture lead to startAsync, which opens the extractors
 * and decoders through initMediaCodecSys and launches VideoThread and, when an audio decoder
 * exists, AudioThread. VideoThread feeds samples with putBufferToCoder and paces each output
 * buffer in renderBuffer, while the render thread latches frames in updateTexture and
 * doUpdateTexture, balanced by the mPutCount and mGetCount counters. In head and member modes,
 * positions, repeats and start handshakes go out as TCM_SyncVideo messages through the
 * SyncListener and come back through onRecvSyncCmd, which wakes threads blocked on the cr*
 * monitors. stop and release set mIsStop, notify the wait monitors and wait for bounded times for
 * the threads to finish.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements OnFrameAvailableListener so each frame the decoder releases to the surface is counted
 * in mPutCount, the counterpart of the mGetCount latches done by the render thread.
 */
public class MCVideoTexture extends McvVideoTexture implements SurfaceTexture.OnFrameAvailableListener {
	
	private static final String TAG = "Decoder";
	private String mVideoPath="";
	private MediaExtractor videoExtactor;
	private MediaExtractor audioExtactor;
	private MediaCodec videoDecoder = null;
	private MediaCodec audioDecoder = null;
	private AudioTrack audioTrack = null;
	private MediaFormat videoFormat;
	private MediaFormat audioFormat;
	
	
	private String videoMime="";
	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;
	private boolean mIsStop=false;
	private boolean isRepeat=false;
	private TSyncMode mSyncMode=TSyncMode.SyncNull;
	private SyncListener mSyncListener=null;
	private boolean m_isPlaying = false;
	private boolean mIsNeedCopy=false;
	private int mTextureId=0;
	private SurfaceTexture surfaceTexture;
	private Surface surface = null;
	private long mPutCount=0;
	private long mGetCount=0;
	private Context mContext=null;
	private int mVideoWidth=0;
	private int mVideoHeight=0;
	private int mVideoOutWidth=0;
	private int mVideoOutHeight=0;
	private TGtRect mVideoOutRect=new TGtRect();
	/**
	 * 10 ms in microseconds; used for audio dequeues and for draining video output after end of
	 * input.
	 */
	private static final long TIMEOUT_US = 10000;	
	
	/**
	 * Action codes carried in the low 16 bits of mTCM_syncVideo.tag; sendHeadPosition sets bit 16
	 * to mark a head frame that was not rendered, and onRecvSyncCmd splits the two parts back out.
	 */
	private static final int action_Start = 1001;
	private static final int action_HeadPos=1002;
	private static final int action_MemberPos=1003;
	private static final int action_Repeat=1004;
	private static final int action_done=1005;		
	private static final int action_First=1006;
	private static final int action_MemberRepeat=1007;
	private static final int action_MemberUpdate=1008;
	private static final int action_RepeatHello=1010;
	private static final int action_RepeatHello1=1011;
	private static final int action_RepeatHello2=1012;

	private int mVideoTime=0;
	private int mVideoFPS=0;
	private int mTexWidth=0;
	private int mTexHeight=0;
	private boolean mIsNeedSyncStart=false;
	private McvVideoListender mMcvVideoListender=null;
	private boolean mIsRecvFirst=false;
	private boolean mIsFirst=false;
	private boolean mIsError1=false;
	private boolean mIsPlayAudio=false;
	protected Object crTexture=new Object();
	private String mName="";
	private boolean mIsRunningAudio=false;

	/**
	 * Static monitors and counters are shared by every instance: crReleaseAudio keeps AudioTrack
	 * creation and audio release apart, and crStartVideo and crStopVideo, with mInStartVideo and
	 * mInStopVideo, keep codec starting and stopping from overlapping across players.
	 */
	private static Object crReleaseAudio=new Object();
	private boolean mIsStartVideoCodec=false;
	private static Object crStartVideo=new Object();
	private static Object crStopVideo=new Object();
	private static int mInStopVideo=0;
	private static int mInStartVideo=0;
	private static Object crPlayVideo=new Object();
	private boolean mIsTexOk=false;
	/**
	 * Shared barrier monitor for checkMatch; mInWaitMarch counts the instances that have arrived.
	 */
	private static Object crMarch=new Object();
	private static int mInWaitMarch=0;
	private static boolean m_InUse;
	McvVideoBox mParent=null;
	public String videoFmt="";
	public String audioFmt="";
	/**
	 * All in milliseconds: begin plus offset is the first seek target, a positive end tick stops
	 * playback at that position, and mCutTime2 stops that many ms before the track duration.
	 */
	public int mVideoBeginTick=0,
		mVideoEndTick=0,
		mVideoOffsetTick=0,
		mCutTime2=0;
	McvVideoBox mLocalHeadBox=null;
	
	private void waitStopEnd()
	{
	}
	
	public void setSurface(Surface surface)
	{
		this.surface=surface;
	}
	
	@Override
	public void setRepeat(boolean val) {
		
		this.isRepeat=val;	
	}
	
	@Override
	public boolean isRepeat() {
		return this.isRepeat;
	}

	private int mCurTexIndex=0;
	
	public boolean isPlayAudio() {		
		return mIsPlayAudio;
	}
	
	@Override
	public void setPlayAudio(boolean val){
		mIsPlayAudio=val;
	}
	
	VideoThread mThread=null;
	private long mFirstFrameNo=0;
	private long mLastPutBufferPos=-1;
	/**
	 * 0 while inside the action range, 1 once the last queued sample reached the action end, 2
	 * after the end-of-stream buffer for the action was queued; driven by putBufferToCoder.
	 */
	private int mAniEndState=0;
	private boolean mIsVideoEnd=false;
	private boolean mIsVideoExit=false;
	/**
	 * Hand-off between video and audio threads at a loop point: emRepeatStart makes the audio
	 * thread drop its output, emAudioWaitVideo means audio has stopped and waits for video.
	 */
	private VideoRepeatState mIsVideoRepeat=VideoRepeatState.emRepeatNull;
	private int mDebug_FrameAvaliable=0;
	private boolean mIsClearFrame=false;
	private boolean mIsRecvHeadRepeat=false;
	private int mMemberRepeatCount=0;
	private int mMemberUpdateTexCount=0;
	private long mMemberUpdatePosition=0;
	/**
	 * Head-side flag: set after each rendered frame and cleared once g.getMinSyncCount() members
	 * have acknowledged latching that position.
	 */
	private boolean mIsWaitMemberUpdate=false;
	private boolean mIsRecvMemberRepeat=false;
	
	private long mRepeatID=0;


	private int mMemberRepeatCount2=0;


	private long mLastoutpos=0;
	/**
	 * mNextAction is set by playAction and picked up by VideoThread, which seeks to its beginpos
	 * and moves it to mCurAction.
	 */
	VideoAni.VideoAction mCurAction;
	VideoAni.VideoAction mNextAction;
	VideoAni mVideoAni;
	private boolean mIsAudioRepeat=false;
	private int mAudioRepeatState=0;
		
	
	/**
	 * True only for action_First and action_Start, the messages that isInvalid rejects while a
	 * related texture is releasing.
	 */
	public static boolean IsNeedWait(int val)
	{
		return val == action_First || val==action_Start;
	}
	
	private Object crWaitMember=new Object();
	private Object crWaitHead=new Object();
	private int mWaitTimeoutCount=0;
	/**
	 * -1 until the first rendered buffer; waitUpdateTex treats a negative value as nothing to wait
	 * for.
	 */
	private long mLastRenderPos=-1; 
	private long mLastRenderUpdateFrameNo=0;
	private long mLastRenderTick=0;
    private long fps_step=0;
	
	
	private boolean mIsTimeError=false;
	private int mSkipStep=0;
	private long mLastSkipPos=-1;
	
	private Object crUpdateTex=new Object();


	private boolean isNeedAutoVideoMode=false;


	private boolean mIsDoSkip=false;
	int chunklen=0;
	byte []chunk=null;
	
	private int debug=0;
	boolean isPause=false;
	private int mVid=0;
	private sync.TCM_SyncVideo mTCM_syncVideo = null;
	private boolean mIsAbortStarting=false;
	private boolean mIsReleasing=false;
	private boolean mInClose=false;
	private Object crAudio=new Object();
	private Object crRepeat=new Object();
	private boolean mIsEnterStop=false;
	private Object crStopSelf=new Object();
	private int mDebug_stop1=0;
	private int mDebug_stop2=0;
	private boolean mIsWait=false;
	
	/**
	 * Fixed 20 ms back-off used by the decode loop while a video action is not ready or input is
	 * idle.
	 */
	void dosleep()
	{
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}					
	}
	
	/**
	 * Clears positions, counters and skip state for a fresh pass after a seek or loop, then
	 * flushes the decoder so no buffer from the old position is rendered afterwards; videoDecoder
	 * must be non-null.
	 */
	void resetState()
	{
		mMemberPosition=0;
		mMemberRepeatCount=0;
		mMemberUpdatePosition=0;
		mMemberUpdateTexCount=0;
		mIsWaitMemberUpdate=false;
		mIsRecvMemberRepeat=false;

	
		mHeadPosition=0;
		mIsRecvHeadRepeat=false;
		mHeadUpdateFrameNo=0;
		mUpdateFrameNo=0;						
		mLastoutpos=0;
		mLastRenderPos=-1;
		mLastRenderUpdateFrameNo=0;
		
		mLastSkipPos=-1;
		// mUpdateTexPosition is set to -1 under crPlayTick so getPlayTick never pairs a new tick
		// with an old position.
		synchronized (crPlayTick) {
			mUpdateTexPosTick=sa.GetTickCount();
			mUpdateTexPosition=-1;
		}
	
		mLastRenderTick=0;
		mIsTimeError=false;
		
		mIsVideoEnd=false;
		mSkipStep=0;
		mIsDoSkip=false;
		mLastPutBufferPos=-1;
		
		videoDecoder.flush();
	}
	
	@Override
	public long getLastUpdatePos()
	{
		return mUpdateTexPosition;
	}
	
	@Override
	public long getCurDrawPos()
	{
		return mLastoutpos;
	}
	
	/**
	 * Blocks the decode thread until the render thread has latched the last released frame, i.e.
	 * mUpdateTexPosition has reached mLastRenderPos, so decoding does not run ahead of the
	 * texture. Returns true at once before the first render and false when stopping; waits up to
	 * 100 ms on crTexture, which doUpdateTexture, stopExec and pause notify.
	 */
	boolean waitUpdateTex()
	{
		if(mLastRenderPos<0)
			return true;
		
		synchronized (crTexture) {
			
			if(mIsStop)
				return false;
			
			if(mUpdateTexPosition<0 || mUpdateTexPosition<mLastRenderPos)
			{
				try {
					sa.GetTickCount();
					crTexture.wait(100);
					sa.GetTickCount();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		
			boolean ret=false;
			
			if(mUpdateTexPosition<0 || mUpdateTexPosition < mLastRenderPos)
			{
				sa.ps("[%d]%s wait update tex failed ,pos=%d",g.getFrameNo(),mParent.Name,mLastoutpos);
			}
			else
				ret=true;
			

			// As head with an outstanding member-update wait, also gives the members up to 100 ms
			// to report g.getMinSyncCount() action_MemberUpdate acks, which onRecvSyncCmd counts.
			if(isSyncHead() && this.mIsWaitMemberUpdate)
			{
				synchronized (crUpdateTex) {
					if(mMemberUpdateTexCount<g.getMinSyncCount())
					{
						try {
							long t1=sa.GetTickCount();
							crUpdateTex.wait(100);
							long t2=sa.GetTickCount();
							if(t2-t1>95)
								sa.ps("[%d]wait mbr updatetex timeout !!! count=%d",g.getFrameNo(),mMemberUpdateTexCount);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}			
				}
				
				if(mUpdateTexPosition<0 || mUpdateTexPosition < mLastRenderPos)
				{
					sa.ps("wait update tex failed 2");
					ret=false;
				}	
			}
			
			return ret;
		}
	}
	
	/**
	 * Picks a player mode from the video fps against the player's fps, for videos above 20 fps
	 * only. Unsynced: 25 or 24 fps video with the player at 48–52 gives vmDrawFPS2, at 23–27 gives
	 * vmDrawFPS; 30 or 29 fps with the player at 54 or more gives vmDrawFPS2. With g.isMcNet() and
	 * a single video box, a 30 fps video with the player at 40 gives vmVideoFPS, at 20 (above 15)
	 * vmVideoStep; anything else falls back to vmNormal.
	 */
	public void autoVideoMode()
	{
		float f1=g.getPlayer().getFps();
		if(mVideoFPS==0 || f1==0)
			return;
		
		McvPlayer.VideoPlayMode vpm2=McvPlayer.VideoPlayMode.vmNormal;
		int tmpFPS=mVideoFPS;
		if(tmpFPS>20)
		{
			if(g.isMcNet())
			{
				if(this.mParent!=null && this.mParent.getPage()!=null && this.mParent.getPage().getVideoBoxCount()==1)
				{
					if(f1>tmpFPS+1)
					{
						vpm2=McvPlayer.VideoPlayMode.vmVideoFPS;
					}
					else if(f1<tmpFPS-5)
					{
						if(f1>tmpFPS/2)
							vpm2=McvPlayer.VideoPlayMode.vmVideoStep;
					}
				}
			}else
			{
				if(f1==0)
				{
					isNeedAutoVideoMode=true;
					return;
				}				
				
				if(tmpFPS==25 || tmpFPS==24)
				{
					if(f1>=48 && f1<=52)
						vpm2=McvPlayer.VideoPlayMode.vmDrawFPS2;
					else if(f1>=23 && f1<=27)
						vpm2=McvPlayer.VideoPlayMode.vmDrawFPS;
				}
				if(tmpFPS==30 || tmpFPS==29)
				{
					if(f1>=54)
						vpm2=McvPlayer.VideoPlayMode.vmDrawFPS2;
					else if(f1>=27 && f1<=33)
						vpm2=McvPlayer.VideoPlayMode.vmDrawFPS;
				}
			}
		}
		
		g.getPlayer().setVideoPlayMode(vpm2);
		
		refreshMaxFPS();
		
		isNeedAutoVideoMode=false;				
	}
	
	/**
	 * Caps the player's fps to the video rate when unsynced or head in open video mode: vmVideoFPS
	 * caps at mVideoFPS, vmVideoStep at half, e.g. 30 fps video gives 15. A lower positive limit
	 * from getMcnetMaxFps is kept instead.
	 */
	public void refreshMaxFPS()
	{
		if(mVideoFPS==0)
			return;
		
		if(!mIsOpenVideoMode)
			return;
		
		if(g.isSyncNull() || g.ishead())
		{
			if(g.getPlayer().isMcNet() 
					&& g.getPlayer().getVideoPlayMode()==McvPlayer.VideoPlayMode.vmVideoFPS
			)
			{
				if(g.getMcsvr()!=null && g.getMcsvr().getMcnetMaxFps()>0 
						&& g.getMcsvr().getMcnetMaxFps()<mVideoFPS)
					sa.ps("Found user lock mcnet fps :"+g.getMcsvr().getMcnetMaxFps());
				else
					g.getPlayer().setMaxFps(mVideoFPS);
			}
			if(g.getPlayer().isMcNet() 
					&& g.getPlayer().getVideoPlayMode()==McvPlayer.VideoPlayMode.vmVideoStep)
			{
				int tmpfps=mVideoFPS/2;
				if(g.getMcsvr()!=null && g.getMcsvr().getMcnetMaxFps()>0 
						&& g.getMcsvr().getMcnetMaxFps()<tmpfps)
					sa.ps("Found user lock mcnet fps :"+g.getMcsvr().getMcnetMaxFps());
				else
					g.getPlayer().setMaxFps(tmpfps);
			}
		}			
	}

	/**
	 * Decides whether one decoded output buffer is shown, paces it against wall clock, coordinates
	 * it with sync peers, then releases it to the surface (render) or discards it. Called only
	 * from VideoThread with a real output index.
	 */
	public void renderBuffer(int index, MediaCodec.BufferInfo info,long tBeginPlaytime,long pausetime2)
	{
		try {
			// Output geometry is read once per open: crop-right and crop-bottom are inclusive, so
			// 1919 becomes right 1920, and stride and slice-height give the padded buffer size
			// that getTexWidth and getTexHeight fall back on.
			if(mVideoOutWidth ==0)
			{
				MediaFormat outfmt= videoDecoder.getOutputFormat();
				if(outfmt!=null)
				{
					try {
						if(outfmt.containsKey("crop-left"))
						{
							mVideoOutRect.left=outfmt.getInteger("crop-left");
							mVideoOutRect.top=outfmt.getInteger("crop-top");
							mVideoOutRect.right=outfmt.getInteger("crop-right")+1;
							mVideoOutRect.bottom=outfmt.getInteger("crop-bottom")+1;
						}
						if (outfmt.containsKey("slice-height")) {
							mVideoOutHeight= outfmt.getInteger("slice-height");
						} else
							if (outfmt.containsKey("height")) {
							mVideoOutHeight= outfmt.getInteger("height");
						}
		
						if (outfmt.containsKey("stride")) {
							mVideoOutWidth= outfmt.getInteger("stride");
						} else if (outfmt.containsKey("width")) {
							mVideoOutWidth= outfmt.getInteger("width");
						}
					}
					catch(Exception e)
					{
						sa.ps("GET VIDEO RECT FAILED");
					}
				}
			}			 
			// Empty buffers are dropped, and in head or member mode so are buffers with a
			// presentation time of 0 or less.
			boolean render = info.size > 0 && (isSyncNull()||info.presentationTimeUs > 0)?true:false;
			long curpos=info.presentationTimeUs;
			if(!render)
			{
				videoDecoder.releaseOutputBuffer(index, render);
				return;
			}
			
			long tmpHeadFrameNo=g.getFrameNo()+1;
			
			mIsFirst=false;			
			 
			// Estimates fps from the step between consecutive output times, snapping common steps:
			// 33366 µs gives 33 ms, hence 30; 41708 µs gives 41 ms, hence 1000/41 = 24. The stored
			// rate changes only when it moves by more than 5, which also refreshes the animation
			// tick and the max fps.
			if (mLastoutpos != 0) {

				fps_step = (curpos - mLastoutpos) / 1000;
				int tmpFps=0;
				if (fps_step == 33 || fps_step==34)
					tmpFps = 30;
				else if (fps_step == 40)
					tmpFps = 25;
				else if (fps_step == 16 || fps_step==17)
					tmpFps = 60;
				else if (fps_step > 0)
					tmpFps = (int) (1000 / fps_step);
				if (mVideoFPS == 0 || Math.abs(tmpFps-mVideoFPS)>5) {
					mVideoFPS = tmpFps;
					checkAniTick();
					if(g.getPlayer().isAutoVideoPlayMode())
						isNeedAutoVideoMode=true;					
					refreshMaxFPS();
				}
			}
			

			mLastoutpos = curpos;
			// Wakes any thread waiting on crAVSync for mLastoutpos to advance.
			synchronized (crAVSync) {
				crAVSync.notify();
			}
			if (mVideoFPS>0 && g.getPlayer().isAutoVideoPlayMode() && isNeedAutoVideoMode && mSyncMode!=TSyncMode.SyncMember)
			{
				autoVideoMode();
			}
			
			int currentFPS =(int) g.getPlayer().getFps();

			long ms=curpos/1000;
			// Wall-clock ms since playback began, excluding time spent paused, compared below with
			// the buffer time in ms.
			long tpassTime=System.currentTimeMillis()-tBeginPlaytime-pausetime2;
			boolean render3=false;
			boolean render3a;
			
			McvPlayer.VideoPlayMode vmodenow=g.getPlayer().getVideoPlayMode();
			// Members always follow the head's decision. vmVideoStep alternates skip and render,
			// showing every second frame; draw-fps modes render every frame.
			if(mSyncMode==TSyncMode.SyncMember)
			{
				render3=true;
			}
			else if(vmodenow==McvPlayer.VideoPlayMode.vmVideoStep)
			{
				if (mSkipStep<1){
					mSkipStep=1;
					render3=false;
				}
				else
				{
					mSkipStep=0;
					render3=true;
				}
			}
			else
			if(vmodenow==McvPlayer.VideoPlayMode.vmDrawFPS || vmodenow==McvPlayer.VideoPlayMode.vmDrawFPS2){
				render3=true;
			}
			else if(currentFPS>0 && currentFPS+2<mVideoFPS)
			{
				
				long pad=20;
				if(fps_step>0 && ms+fps_step+pad<tpassTime)
				{
					render3a=false;
					
					int skipg=3;
					if(currentFPS>0 && mVideoFPS>0)
					{
						skipg=mVideoFPS/currentFPS;
						if(skipg<=1)
							skipg=2;
					}
					
					mSkipStep++;
	 
					if(mSkipStep<skipg)
						render3a=false;
					else{
						render3a=true;
						mSkipStep=0;
					}				
					 
					render3=render3a;
				}
				else
				{
					render3=true;
				}
			}
			else
			{
				render3=true;
			}

			
			McvPlayer.VideoPlayMode vmode=g.getPlayer().getVideoPlayMode();
			switch(mSyncMode)
			{
				case SyncNull:
				{	
					// Unsynced: sleep until the frame is due in normal or video-fps mode, then
					// drop it if the previous frame was not latched in time.
					if(render3)
					{
						if(vmode==McvPlayer.VideoPlayMode.vmNormal || vmode==McvPlayer.VideoPlayMode.vmVideoFPS || !mIsOpenVideoMode)
						{
								sa.GetTickCount();
								sleepRender(curpos,tBeginPlaytime,pausetime2);
								sa.GetTickCount();
						}
						
					
						if(!waitUpdateTex())
							render3=false;					
					}
					
					break;
				}
				
				case SyncHead:
				{
					if(render3)
					{
						// Head: same pacing unless a member has announced a repeat, in which case
						// the frame is not rendered and the members are not waited on.
						if((vmode==McvPlayer.VideoPlayMode.vmNormal || (vmode==McvPlayer.VideoPlayMode.vmVideoFPS && !g.getPlayer().isMcNet()) || !this.mIsOpenVideoMode) && !mIsRecvMemberRepeat)
						{
							sleepRender(curpos,tBeginPlaytime,pausetime2);
							
						}
						
					
						if(!mIsRecvMemberRepeat && !waitUpdateTex())
							render3=false;
						
						if(mIsStop || mIsRecvMemberRepeat)
						{
							render3=false;
							
						}
						
						// The frame number sent to members is one ahead of g.getFrameNo(), two
						// ahead for the first frame, giving members time to receive it before that
						// frame is drawn.
						tmpHeadFrameNo=g.getFrameNo()+1;
						
						if(mUpdateFrameNo==0)
						{
							sa.ps("head is first!");
							tmpHeadFrameNo++;
						}
						
						mUpdateFrameNo=tmpHeadFrameNo;
						
						mIsDoSkip=false;
					}
					else
					{
						mIsDoSkip=true;
					}
					
					if(mIsRecvMemberRepeat)
						sa.ps("found mbr wait repeat!!");
					
					{
						// Resetting mMemberPositionCount under crWaitMember starts a new count of
						// member replies for this head position; the position is sent even for
						// skipped frames, with the render flag telling members to skip too.
						synchronized (crWaitMember) {
							mMemberPositionCount=0;
							sendHeadPosition(mLastoutpos,tmpHeadFrameNo,render3);
						}

					}
					
					
					break;
				}
				
				case SyncMember:
				{
					synchronized (crWaitHead) {
						if(mIsStop)
							return;
						
						long tpts2=info.presentationTimeUs;
						
						// A member more than two frame steps behind the head drops the frame to
						// catch up, e.g. step 40 ms, frame at 1,000,000 µs and head at 1,080,000
						// µs.
						if(fps_step>0 && tpts2+(fps_step+fps_step)*1000<=mHeadPosition)
						{
							sa.ps("need skip:"+tpts2);
							render3=false;
						}
						else
						{
							if(mWaitTimeoutCount>0 && !mIsStop && !mIsRecvHeadRepeat && (vmode==McvPlayer.VideoPlayMode.vmNormal || vmode==McvPlayer.VideoPlayMode.vmVideoFPS || !mIsOpenVideoMode))
							{							
								sa.GetTickCount();
								sleepRender(curpos,tBeginPlaytime,pausetime2);
								sa.GetTickCount();
							}
	
							// wait until the head has reached this position
							boolean breakWait=false;
							long w1=sa.GetTickCount(),w2;
							int wc=0;
							// Waits in rounds of up to 300 ms, re-reporting its position each
							// round so the head can advance; after more than 3 rounds it
							// increments mWaitTimeoutCount and later frames stop waiting until an
							// action_HeadPos resets the count.
							while(true)
							{
								if(mIsRecvHeadRepeat || tpts2<=mHeadPosition
										|| mWaitTimeoutCount>0)
									break;
								wc++;
								
								mIsWait=true;
								try {
									crWaitHead.wait(300);
								
									w2=sa.GetTickCount();
									if(w2-w1>130)
										sa.ps("wait headpos timeout=%d mypos=%d headpos=%d",(w2-w1),tpts2,mHeadPosition);
									mIsWait=false;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	
								if(mIsStop || isPause ||  mIsRecvHeadRepeat)
								{
									sa.ps("break wait");
									breakWait=true;
									break;
								}												
								
								if(tpts2>mHeadPosition)
								{
									mMemberPosition=info.presentationTimeUs;
									sendMemberPosition();
								}
								
								
								if(wc>3)
								{
									mWaitTimeoutCount++;
									sa.ps("mbr wait time out !! count=%d vs=%d heads=%d fps=%.1f",wc,info.presentationTimeUs,mHeadPosition,g.getPlayer().getFps());
									if(!mIsError1)
									{
										mIsError1=true;
										if(g.getMcsvr()!=null)
											g.getMcsvr().saveError(null,"mbr video time out!");
									}
									break;
								}
						    }
							
							// A member renders only if the head rendered the same position, and
							// displays it at the head's frame number.
							render3=(!breakWait && !mIsRecvHeadRepeat)?mHeadRender:false;
							mUpdateFrameNo=mHeadUpdateFrameNo;
						}
					}
						
					if(render3)
					{
						waitUpdateTex();
						if(mIsStop)
							render3=false;
					}
					break;
				}
			}

			 
			// videoDecoder may have been cleared by a concurrent release.
			if(videoDecoder==null)
				return;
			
			try
			{
				// Recording the rendered position and frame number lets waitUpdateTex and
				// updateTexture track the frame now queued on the surface; the head also arms the
				// wait for member latch acks.
				if(render3)
				{
					long t1=sa.GetTickCount();
					if(mLastRenderPos==-1)
						sa.ps("d9:first render");
					mLastRenderPos=this.mLastoutpos;
					mLastRenderUpdateFrameNo=mUpdateFrameNo;
					mLastRenderTick=t1;
					if(!mIsRecvMemberRepeat)
					{
						synchronized (crUpdateTex) {
							mIsWaitMemberUpdate=true;
							mMemberUpdateTexCount=0;
							mMemberUpdatePosition=this.mLastoutpos;							
						}
					}
				}
				else
				{
					mLastSkipPos=this.mLastoutpos;
				}
				// Releasing with render true sends the frame to the surface, which then calls
				// onFrameAvailable.
				videoDecoder.releaseOutputBuffer(index, render3);	
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
			RefreshFPS();		
			// After the release, the head holds its next frame until members report
			// mMemberPosition at least curpos, in 50 ms slices; it resends its position about once
			// a second and gives up after 100 slices or once g.getMinSyncCount() member repeats
			// arrived.
			switch(mSyncMode)
			{
				case SyncNull:
				{
					break;
				}
				
				case SyncHead:
				{
					long t1=sa.GetTickCount(),t2,wc=0;
					synchronized (crWaitMember) {
						while(!mIsRecvMemberRepeat 
								&& curpos>mMemberPosition 
								&& mWaitTimeoutCount==0 
								&& g.getCurSyncCount()>1)
						{
							wc++;
							if(mIsStop || isPause)
								return;
							if(mMemberRepeatCount>=g.getMinSyncCount())
								break;
							try {	
								crWaitMember.wait(50);
								
								if(mIsRecvMemberRepeat)
								{
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								if(mIsStop){
									sendHeadPosition(curpos,tmpHeadFrameNo,render3);
									return;
								}
							}
																						
							t2=System.currentTimeMillis();
							if(t2-t1>1000)
							{
								sendHeadPosition(curpos,tmpHeadFrameNo,render3);
								
								t1=t2;
							}
							if(wc>100)
							{
								mWaitTimeoutCount++;
								sa.ps("head wait timeout=%dms pos=%d, mbrpos=%d",t2-t1,curpos,mMemberPosition);
								if(!mIsError1)
								{
									mIsError1=true;
									if(g.getMcsvr()!=null)
										g.getMcsvr().saveError(null,"head video time out!");
								}

								break;
							}
						}
					}
					t2=sa.GetTickCount();
					if(t2-t1>40)
					{
						sa.ps("dd wait mbr pos end, timeout=%d",t2-t1);
					}
					
					break;
				}
				
				case SyncMember:
				{
					// Members report each frame's position after releasing it so the head can move
					// on.
					mMemberPosition=curpos;
					sendMemberPosition();
				}
			}
		} catch (Throwable e) {
			throw e;
		}
	}
	
	@Override
	public void setVid(int val) {
		
		mVid=val;
	}


	@Override
	public int getVid() {
		return mVid;
	}


	/**
	 * mTCM_syncVideo is one shared message object for every send, so each sender fills and sends
	 * it under its lock.
	 */
	void sendHeadPosition(long pos,long frameno,boolean mRender)
	{
		synchronized (mTCM_syncVideo) {			
			this.mTCM_syncVideo.pos=pos;
			this.mTCM_syncVideo.tag=action_HeadPos;
			// Bit 16 set means the head skipped this frame; members read tag >> 16 and skip when
			// it is nonzero.
			if(!mRender)
				this.mTCM_syncVideo.tag=this.mTCM_syncVideo.tag | 0x10000;
			this.mTCM_syncVideo.frameno=frameno;
			this.mTCM_syncVideo.vid=this.getVid();
			mSyncListener.sendSyncVideo(mTCM_syncVideo);			
		}		
	}
	
	/**
	 * Sends a bare action with a frame number and position 0.
	 */
	void sendAction(int action,long frameno)
	{
		synchronized (mTCM_syncVideo) {
			this.mTCM_syncVideo.vid=this.getVid();
			this.mTCM_syncVideo.pos=0;
			this.mTCM_syncVideo.tag=action;
			this.mTCM_syncVideo.frameno=frameno;
			mSyncListener.sendSyncVideo(mTCM_syncVideo);			
		}
	}
	/**
	 * Same as the two-argument form but carries pos, used by members to acknowledge a latched
	 * position.
	 */
	void sendAction(int action,long frameno,long pos)
	{
		synchronized (mTCM_syncVideo) {
			this.mTCM_syncVideo.vid=this.getVid();
			this.mTCM_syncVideo.pos=0;
			this.mTCM_syncVideo.tag=action;
			this.mTCM_syncVideo.frameno=frameno;
			this.mTCM_syncVideo.pos=pos;
			mSyncListener.sendSyncVideo(mTCM_syncVideo);			
		}
	}
	
	/**
	 * Only vid, pos and tag are set; frameno keeps whatever the previous send left in the shared
	 * message.
	 */
	void sendMemberPosition()
	{
		synchronized (mTCM_syncVideo) {
			this.mTCM_syncVideo.vid=this.getVid();
			this.mTCM_syncVideo.pos=mMemberPosition;
			this.mTCM_syncVideo.tag=action_MemberPos;
			mSyncListener.sendSyncVideo(mTCM_syncVideo);			
		}
	}
	
	/**
	 * Decode thread: one instance per start, running until stop, end of playback or an error, then
	 * releasing the video codec and extractor it used.
	 */
	private class VideoThread extends Thread
	{
		long pts=0;
		public VideoThread()
		{
		}

		@Override
		public void run() {			
				    
				setName("video"+MCVideoTexture.this.mName);
				sa.pid(MCVideoTexture.this.mName);
				

				// A stop requested before the thread ran ends it at once.
				if(mIsStop)
				{
					sa.ps("BAD START2! found istop.");
					m_isPlaying=false;
					return;
				}
				mIsWait=false;
				long pausetime2=0;
				mHeadPosition=0;
				mIsRecvHeadRepeat=false;
				mMemberRepeatCount=0;
				mMemberUpdatePosition=0;
				mMemberUpdateTexCount=0;
				mIsWaitMemberUpdate=false;
				mIsRecvMemberRepeat=false;
				mHeadUpdateFrameNo=0;				
				mMemberPosition=0;
				mLastSeekPosition=-1;
				mIsVideoExit=false;
				mRepeatID=0;
				mIsVideoEnd=false;
				
				MediaCodec.BufferInfo vbuf=new MediaCodec.BufferInfo();
				
				vbuf.presentationTimeUs=0;
				sa.ps("d9: run !  vbuf.pos=%d isdecode=%d",vbuf.presentationTimeUs,mIsStop?1:0);

				MCVideoTexture.printTid("decode");

				m_isPlaying=true;
				mIsNeedCopy=false;
				mUpdateTexPosTick=sa.GetTickCount();
				mUpdateTexPosition=-1;
				mUpdateFrameNo=0;
				
				mLastoutpos=0;
				mLastRenderPos=-1;
				mLastRenderUpdateFrameNo=0;								
				mLastSkipPos=-1;
				mLastRenderTick=0;
				fps_step = 0;
				mIsFirst=true;
				mIsVideoRepeat=VideoRepeatState.emRepeatNull;
				mSkipStep=0;
				mIsDoSkip=false;
				if(g.getPlayer().getFps()==0)
					if(g.getPlayer().getVideoPlayMode()!=McvPlayer.VideoPlayMode.vmNormal  && !isSyncMember())
					{					    
						sa.ps("reset vm 0");
						g.getPlayer().setVideoPlayMode(McvPlayer.VideoPlayMode.vmNormal);
					}
				
				// Head and member both run the first-frame handshake before timing begins;
				// unsynced playback starts immediately.
				if(!isSyncNull())
				{
					syncFirst();				
				}
				
				long tBeginPlaytime = System.currentTimeMillis();		
				long tBeginPlaytime2 = sa.GetTickCount();		
				
				// Seeking to begin plus offset and moving tBeginPlaytime back by the same ms keeps
				// pts and elapsed time aligned, e.g. begin 5000 makes the first frame at 5,000,000
				// µs due straight away.
				if(mVideoBeginTick>0 || mVideoOffsetTick>0)
				{
					videoExtactor.seekTo((mVideoOffsetTick+mVideoBeginTick)*1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);														
					tBeginPlaytime-=(mVideoBeginTick+mVideoOffsetTick);
				}
				
					ByteBuffer[] decoderInputBuffers =null;
					boolean isDecodeEnd = false, isputeof = false,isFirst=true,isFirstSeek=true;
					int outputBufferIndex=0;
					
					while (!mIsStop) {
						
						if(videoDecoder==null)
						{
							sa.ps("d9: null decoder");
							break;
						}
						
						// While paused, hidden or animation-hidden, the loop idles in 20 ms steps
						// and adds that time to pausetime2 so pacing resumes without a jump; a
						// pending one-shot update keeps decoding running while hidden.
						if((isPause || mParent.visible==0 || mParent.mIsAniHide) && mNeedUpdateTexOnce==0) {
							long pause1=System.currentTimeMillis();
							try {
								Thread.sleep(20);
								pausetime2+=(System.currentTimeMillis()-pause1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						
						
						
						// Switching to a queued video action: wait until the animation data is
						// ready, reset and seek to its beginpos; on is3588 the very first seek
						// only sleeps 10 ms instead of resetting.
						if((mVideoAni!=null) && mNextAction!=null)
						{
							if(!mVideoAni.isInitOk())
							{
								dosleep();
								continue;
							}							
								
							sa.ps("[%d]nextaction, seek to %d",g.getFrameNo(),mNextAction.beginpos);
							
							if(isFirstSeek && McvPlayer.is3588())
							{
								try {
									Thread.sleep(10);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								isFirstSeek=false;
							}
							else
					
								resetState();
							
							videoExtactor.seekTo(mNextAction.beginpos,MediaExtractor.SEEK_TO_CLOSEST_SYNC);							
							mAniEndState=0;
							
							mCurAction=mNextAction;
							mNextAction=null;
						}
						
						
						// Input buffers are fetched lazily and retried every 20 ms while the codec
						// refuses.
						if(decoderInputBuffers==null)
						{
				    
							try {
								decoderInputBuffers = videoDecoder
										.getInputBuffers();
							} catch (Exception e2) {
								e2.printStackTrace();
								try {									
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
						}

						boolean try_putbuffer=false;
						// putBufferToCoder returns -1 after queuing end of stream, -2 when a
						// finished non-repeating action has nothing more to queue, 0 otherwise.
						if (!isputeof) {
							try {
								int v = putBufferToCoder(videoExtactor, videoDecoder,decoderInputBuffers);
								try_putbuffer=(v==-2);								
								if(v==-1)
									isputeof=true;
								if(isputeof)
								{
									sa.ps("found put eos !!");
								}
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("mediacodec put Failed!!");
								break;
							}
							
						}
						try {
							// Until input reaches EOS a timeout of 0 makes this non-blocking;
							// after it, TIMEOUT_US lets the decoder drain. Pacing comes from
							// renderBuffer and the 5 ms input wait.
							outputBufferIndex = videoDecoder.dequeueOutputBuffer(vbuf,isputeof?TIMEOUT_US:0);
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("mediacodec Failed!!");
							break;
						}
						boolean render=false;
						// Only real buffer indexes go to renderBuffer; the three INFO codes are
						// status and carry no frame.
						if(outputBufferIndex!=MediaCodec.INFO_TRY_AGAIN_LATER &&
								outputBufferIndex!=MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED &&
								outputBufferIndex!=MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
						{
							if(isFirst)
							{
								sa.ps("d9:first video "+vbuf.presentationTimeUs);
								isFirst=false;
							}
							
							renderBuffer(outputBufferIndex,vbuf,tBeginPlaytime,pausetime2);
							render=true;
						}
						
						
						if(videoDecoder==null)
							break;
							
						// In action mode the end-of-stream and repeat handling below is skipped;
						// looping is done in putBufferToCoder and an idle finished action sleeps
						// 20 ms per pass.
						if(mVideoAni!=null)
						{
							if(!render && try_putbuffer)
								dosleep();
							continue;
						}
						
						isDecodeEnd=((vbuf.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)?true:false;
						if(isDecodeEnd)
						{
							sa.ps("Found videostream isend!");

						}
						
						// A member treats an announced head repeat as its own end so both restart
						// together.
						synchronized (crWaitRepeat) {
							if(mIsRecvHeadRepeat && isSyncMember())
							{
								sa.ps("found recv head repeat ! mypos=%d headpos=%d",mLastoutpos,mHeadPosition);
								isDecodeEnd=true;
							}							
						}
						
						// The head treats a member repeat announcement as an end for the same
						// reason.
						if(mIsRecvMemberRepeat)
						{
							mIsRecvMemberRepeat=false;
							if(isSyncHead())
							{
								sa.ps("reset by mbr !!!!!");
								isDecodeEnd=true;
							}
						}
						
						// Once end of stream was queued, an empty 10 ms output wait means the
						// decoder is drained.
						if (isputeof && outputBufferIndex==MediaCodec.INFO_TRY_AGAIN_LATER)
						{
							isDecodeEnd=true;
						}
						// Playback ends early at the end tick, or mCutTime2 ms before the
						// duration, e.g. duration 60000 and cut 2000 stop at 58,000,000 µs.
						if(mVideoEndTick>0 && vbuf.presentationTimeUs>=mVideoEndTick*1000L)
						{
							sa.ps("found end by endtick");
							isDecodeEnd=true;
						}
						else if(mCutTime2>0 && vbuf.presentationTimeUs>=(mVideoTime-mCutTime2)*1000L)
						{
							sa.ps("found end by endtick2 "+mCutTime2);
							isDecodeEnd=true;
						}
						
						if(mCurAction!=null)
							continue;
						
						mIsVideoEnd=isDecodeEnd;
						
						if (!mIsStop && isDecodeEnd) {							
							// Without repeat, the head announces the end under a new repeat id; a
							// member announces its own and waits up to 300 ms for the head's, then
							// the thread exits.
							if (!isRepeat) {
								
								sa.ps("Play End! timelen=%d",(sa.GetTickCount()-tBeginPlaytime2));
								if(isSyncHead())
								{
									synchronized (crWaitRepeat) {
										mRepeatID++;
										sa.ps("repeat[%d]",mRepeatID);
										sendAction(action_Repeat,mRepeatID);		
										sa.ps("d9:r1b");									
									}

								
								}
								
								if(isSyncMember())
								{
									synchronized (crWaitRepeat) {
										mRepeatID++;
										sa.ps("repeat[%d]",mRepeatID);
										
										if(!mIsRecvHeadRepeat)
										{
											sendAction(action_MemberRepeat,mRepeatID);		

											try {
												crWaitRepeat.wait(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											
										}
										mIsRecvHeadRepeat=false;
																	
									}
								}
								sa.ps("exit play.");
								break;
							}
							
							
							sa.ps("d9:r1");
							
							// Unsynced players publish the incremented repeat id only after
							// resetState below, under crLocal when a local head coordinates them.
							long nextRepeatId=mRepeatID;
							if(isSyncNull())
							{
								nextRepeatId++;
							}else if(isSyncHead())
							{
								synchronized (crWaitRepeat) {
									mRepeatID++;
									sa.ps("repeat[%d]",mRepeatID);
									sendAction(action_Repeat,mRepeatID);
									sa.ps("d9:r1b");

								}
							}
							
							if(isSyncMember())
							{
								synchronized (crWaitRepeat) {
									mRepeatID++;
									sa.ps("repeat[%d]",mRepeatID);
									if(!mIsRecvHeadRepeat)
									{
										sendAction(action_MemberRepeat,mRepeatID);
										try {
											crWaitRepeat.wait(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										
									}
									mIsRecvHeadRepeat=false;
								}
							}
														
							// Marks the loop for the audio thread unless audio already reached its
							// end and is waiting.
							if(mIsVideoRepeat!=VideoRepeatState.emAudioWaitVideo)
							{
								mIsVideoRepeat=VideoRepeatState.emRepeatStart;
							}
							
							// Gives the audio thread up to 200 ms to flush and seek back,
							// signalled by mAudioRepeatState 1 on crRepeat.
							if(mIsRunningAudio)
							{
								synchronized (crRepeat) {
									if(mIsAudioRepeat)
									{
										if(mAudioRepeatState==0)
										try {
											sa.ps("wait auodio repeat !!");
											crRepeat.wait(200);
											sa.ps("wait auodio repeat 2!!");
										} catch (InterruptedException e2) {
											e2.printStackTrace();
										}										
									}
									mAudioRepeatState=0;									
								}
							}
							
							// Frames still on the surface are drained before the flush discards
							// the decoder's queued output.
							checkFrameUpdate();
							
							try {
									videoDecoder.flush();
								} catch (Exception e1) {
									sa.ps("REPEAT ERROR");
									e1.printStackTrace();
									break;
								}
								
							
							// Optional pause between loops: mInRepeatDelay is 1 during it and 2
							// after, and is cleared at the next first latch; stopExec notifies
							// crWaitRepeat to cut it short.
							if(mRepeatDelay>0)
							{								
								synchronized (crWaitRepeat) {
									try{
										mInRepeatDelay=1;
										sa.ps("repeat delay :"+mRepeatDelay);
										crWaitRepeat.wait(mRepeatDelay);
										sa.ps("repeat delay end:"+mRepeatDelay);
										mInRepeatDelay=2;
										
										if(mIsStop)
											break;
										
									}
									catch(InterruptedException ex)
									{
										ex.printStackTrace();
									}
								}								
							}	
							// onCompleted runs under crAudio so it never overlaps an audio write
							// or releaseAudio.
							synchronized (crAudio) {
								sa.ps("d9:r1c");
								mMcvVideoListender.onCompleted();								
								sa.ps("d9: repeat video 1 "+mVideoPath);
								
							}
							synchronized (crPlayTick) {
								resetState();
								if(isSyncNull())
								{
									if(mLocalHeadBox!=null)
									{
										synchronized (crLocal) {
											mRepeatID=nextRepeatId;
											sa.ps("[%d]%s repeat%d",g.getFrameNo(),mParent.Name,mRepeatID);
										}
									}
									else
										mRepeatID=nextRepeatId;
								}
							}
							
							// Loops restart at the begin tick only; the offset applies to the
							// first pass.
							videoExtactor.seekTo(mVideoBeginTick*1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							checkMatch();
							
							mIsVideoRepeat=VideoRepeatState.emRepeatNull;
							
							sa.ps("d9: repeat video 2  timelen=%d",(sa.GetTickCount()-tBeginPlaytime2));																					
							tBeginPlaytime2=sa.GetTickCount();		
							
							tBeginPlaytime = System.currentTimeMillis()- mVideoBeginTick;
								
							decoderInputBuffers = videoDecoder
									.getInputBuffers();
							vbuf = new MediaCodec.BufferInfo();
							vbuf.presentationTimeUs = 0;
							
							// Loop handshake: the head sends RepeatHello, waits up to 200 ms for
							// g.getMinSyncCount() RepeatHello1 replies, then sends RepeatHello2;
							// each member waits up to 200 ms for each head message, replying
							// RepeatHello1 in between.
							if(isSyncHead())
							{
								synchronized (crRepeatHello) {
									mMemberRepeatCount2=0;
								
									sendAction(action_RepeatHello,g.getFrameNo());



									try {
										long t1=sa.GetTickCount();
										crRepeatHello.wait(200);
										long t2=sa.GetTickCount();
										if(t2-t1>95)
											sa.ps("wait mbr repeatcount timeout!! "+(t2-t1));
										sendAction(action_RepeatHello2,g.getFrameNo());									

									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									
								}
							}
							
							if(isSyncMember())
							{
								synchronized (crRepeatHello) {
									if(!mIsRecvRepeatHello)
									{
										try {
											crRepeatHello.wait(200);
								
										} catch (InterruptedException e) {
										
											e.printStackTrace();
										}

									}
									sa.ps("repeat hello1 "+mIsRecvRepeatHello);
									sendAction(action_RepeatHello1,g.getFrameNo());
									mIsRecvRepeatHello=false;
								}
								
								synchronized (crRepeatHello) {
									if(!mIsRecvRepeatHello2)
									{
										try {										
											crRepeatHello.wait(200);
								
										} catch (InterruptedException e) {
										
											e.printStackTrace();
										}									

									}
									sa.ps("repeat hello2 "+mIsRecvRepeatHello2);

									mIsRecvRepeatHello2=false;
								}
							}
							
							sa.ps("repeat end.");
							isputeof = false;
							pausetime2 = 0;
							isFirst = true;
							
							continue;
						}
					}
					// Exit path: mInClose tells close() to wait until this thread has released the
					// codec and extractor it still holds.
					mInRepeatDelay=0;
					mIsVideoExit=true;
					sa.ps("video thread exit!! "+MCVideoTexture.this.mName);
					sa.ps("lastoutpos=%d lastrenderpos=%d lastupdattex=%d put=%d get=%d",mLastoutpos,mLastRenderPos,mUpdateTexPosition,mPutCount,mGetCount);
					
					
					checkFrameUpdate();
					sa.ps("2:lastoutpos=%d lastupdattex=%d",mLastoutpos,mUpdateTexPosition);
				

					mInClose=true;
					if (videoDecoder!=null) {
						// A decoder left after an action end-of-stream is flushed before release.
						if(mAniEndState==2)
							videoDecoder.flush();
						releaseVideoDecoder();
						videoDecoder = null;
					}
					if (videoExtactor!=null) {
							try {
								videoExtactor.release();
							} catch (Exception e) {
								
								e.printStackTrace();
							}					
						videoExtactor=null;
					}
								
					// Waits up to 2 s, in 20 ms steps, for the audio thread to release its own
					// decoder.
					if(audioDecoder!=null)
					{
						int cc=0;
						while(cc<100)
						{
							if(audioDecoder==null)
								break;
							cc++;
							try {
								Thread.sleep(20);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						if(audioDecoder!=null)
						{
							sa.ps("FOUND Audio not release! "+mName);
							sa.ps("");
						}
					}					
					
					sa.ps("d9 exit 2");
					m_isPlaying=false;
					mInClose=false;
					
					// Completion is reported only for a natural end, after a 60 ms or 50 ms delay
					// depending on g.ishead() and g.isheadSame().
					if (mMcvVideoListender!=null && !mIsStop && isDecodeEnd) {
						if(g.ishead())
						{
							try {
								Thread.sleep(60);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
							
						}
						if(g.isheadSame())
						{
							try {
								Thread.sleep(50);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
							
						}
						mMcvVideoListender.onCompleted();						
					}
					BufMgr.freebuf();
			}
		}
	
		
	private class AudioThread extends Thread
	{
		private void sleepRender(long nextRenderTime,long beginTime,long pausetime)
		{
			long nextRenderTime2=nextRenderTime/1000;
			long tmpTime=nextRenderTime2-(System.currentTimeMillis()-beginTime-pausetime);
			sa.GetTickCount();
			while(tmpTime>10)
			{
				int sleepTime=20;
				if(20>tmpTime-10)
					sleepTime=(int)(tmpTime-10);
				try {
					sleep(sleepTime);
					tmpTime=nextRenderTime2-(System.currentTimeMillis()-beginTime-pausetime);
					if(mIsStop || mIsVideoExit || mIsVideoRepeat==VideoRepeatState.emRepeatStart)
						return;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			sa.GetTickCount();
			if(mLastoutpos!=0 && nextRenderTime>mLastoutpos+20000)
			{
				while(nextRenderTime2-mLastoutpos/1000>100)
				{
					synchronized (crAVSync) {
						try {
							crAVSync.wait(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(mIsStop || mIsVideoExit || mIsVideoRepeat==VideoRepeatState.emRepeatStart)
						return;
				}
				sa.GetTickCount();
			}
		}

		/**
		 * Audio thread: decodes the selected audio track and writes PCM into a streaming
		 * AudioTrack, looping with the video when repeat is set and exiting when the video thread
		 * exits or stop is requested.
		 */
		@Override
		public void run() {			
			setName("audio"+MCVideoTexture.this.mName);																					
			if(audioDecoder==null)
				return;
			
			sa.ps("run audio");

			mIsRunningAudio=true;
			boolean isFirst=true;
			int channelCount=0,sampleRate=0,useRate=0;
			int channel=0;
			int data_width=AudioFormat.ENCODING_PCM_16BIT;
			int buffsize=0;
			int bufmax=256*1024;
			
			try {
				MediaFormat m_AudioFormat = audioFormat;
				channelCount = m_AudioFormat.getInteger("channel-count");
				sampleRate = m_AudioFormat.getInteger("sample-rate");
				if(channelCount==1)
					channel= AudioFormat.CHANNEL_OUT_MONO;
				else
					channel= AudioFormat.CHANNEL_OUT_STEREO;
				buffsize=AudioTrack.getMinBufferSize(sampleRate, channel, data_width);
				if(m_AudioFormat.containsKey("max-input-size"))
				{
					bufmax=m_AudioFormat.getInteger("max-input-size")*1024;
				}

				// The track's sample rate is doubled when audioFmt names HE-AAC, or, with no
				// format string, when the rate is below 30000 and max-input-size is under 800;
				// e.g. 22050 becomes 44100.
				useRate=sampleRate;
				if(audioFmt.length()>0)
				{
					if(audioFmt.indexOf("HE-AAC")>=0)
						useRate=sampleRate*2;
				}
				else
					if(sampleRate<30000 && bufmax<800*1024)
						useRate=sampleRate*2;					 
			} catch (Exception e) {
				e.printStackTrace();
				mIsRunningAudio=false;
				releaseAudio();
				return;
			}
			
			// When the platform reports a minimum buffer size, four times that replaces the
			// max-input-size value.
			if(buffsize>0)
				bufmax=buffsize*4;					 
			
			// Creation under crReleaseAudio so releaseAudio cannot run while the track is being
			// built.
			synchronized (crReleaseAudio) {
				try {
					audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, useRate, channel, data_width, bufmax, AudioTrack.MODE_STREAM);
					audioTrack.play();
					audioTrack.setStereoVolume(mVolume,mVolume);
				} catch (Exception e) {
					e.printStackTrace();
					mIsRunningAudio=false;
					releaseAudio();
					return;
				}
			}
			
			ByteBuffer[] inputBuffers;
			ByteBuffer[] outputBuffers;
			try {
				inputBuffers = audioDecoder.getInputBuffers();
				outputBuffers = audioDecoder.getOutputBuffers();
			} catch (Exception e) {
				sa.ps("Found audiocodec error!!!");
				e.printStackTrace();
				mIsRunningAudio=false;
				releaseAudio();
				return;
			}

			MediaCodec.BufferInfo adbuf=new MediaCodec.BufferInfo();
			
			mIsAudioRepeat=isRepeat;
			mAudioRepeatState=0;
			sa.ps("d9: start audio ");
			long tBeginPlaytime2 = sa.GetTickCount();		
			boolean inputeof=false;
			int  reason;
			while (true) {
				if(mIsStop || Thread.interrupted())
				{
					reason=0;
					break;
				}
				
				if(mIsVideoExit )
				{
					reason=1;
					break;
				}									
					
				// Audio waits for the first video output so sound never starts before picture;
				// paused or waiting for a video loop, it idles in 20 ms steps.
				if(!isPause && mIsVideoRepeat!=VideoRepeatState.emAudioWaitVideo)
				{
					if(mLastoutpos==0)
					{
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}										
						continue;
					}
					
					// Volume changes from setVolume are applied here, on the thread that owns the
					// track.
					if(mIsNeedSetVolume)
					{
						if(audioTrack!=null)
						{
							mIsNeedSetVolume=false;
							audioTrack.setStereoVolume(mVolume, mVolume);
						}
					}

					if(!inputeof){
						int inputBufIndex;
						try
						{
							inputBufIndex = audioDecoder
								.dequeueInputBuffer(TIMEOUT_US);									
						}
						catch(Exception e)
						{
							e.printStackTrace();
							reason=3;
							break;
						}
						if (inputBufIndex >= 0) {
							ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
					            	
							if(mIsStop)	{
								sa.ps("find stop");
								reason=7;
								break;
							}
							int ret = audioExtactor
									.readSampleData(
											inputBuffer, 0);

							if (ret < 0) {
								sa.ps("InputBuffer eos "+mName);
								audioDecoder
										.queueInputBuffer(
												inputBufIndex,
												0,
												0,
												0,
												MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								inputeof=true;
							} else {
								audioDecoder
										.queueInputBuffer(
												inputBufIndex,
												0,
												ret,
												audioExtactor
														.getSampleTime(),
												0);
								audioExtactor.advance();
							}
						}
					}else
					{
						sa.ps("audio eos "+mName);
					}
					
					if(audioDecoder==null)
					{
						reason=2;
						break;
					}
					
					try { 
						int outputBufIndex = audioDecoder
								.dequeueOutputBuffer(adbuf, TIMEOUT_US);
						if(outputBufIndex== MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
							outputBuffers = audioDecoder.getOutputBuffers();
						else
						if (outputBufIndex!=MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
								&& outputBufIndex!=MediaCodec.INFO_TRY_AGAIN_LATER) {
							ByteBuffer l_decodeOutputBuffer = outputBuffers[outputBufIndex];

							// While the video is looping, decoded audio is discarded so the old
							// pass does not play over the new one.
							if(mIsVideoRepeat==VideoRepeatState.emRepeatStart)
							{
								sa.ps("audio: found video repeat 1");
								audioDecoder.releaseOutputBuffer(outputBufIndex, false);
							}
							else
							{
								if (isFirst) {												
									sa.ps("d9:first audio "+adbuf.presentationTimeUs);
									isFirst=false;
								}

								if(mIsVideoEnd)
								{
									sa.ps("audio: found video end!");
								}
								else
								{
									// The write happens under crAudio so releaseAudio cannot free
									// the track mid-write; chunk is reused and regrown to twice
									// the needed size, e.g. a 4096-byte buffer allocates 8192.
									synchronized (crAudio) {
										sa.GetTickCount();
										int chunkLength=adbuf.size;
										
										if(chunk==null || chunklen<chunkLength)
										{
											chunklen=chunkLength*2;
											chunk=new byte[chunklen];
										}
										l_decodeOutputBuffer.get(chunk,0,chunkLength);
										l_decodeOutputBuffer.clear();
										audioTrack.write(chunk, 0, chunkLength);
										audioDecoder.releaseOutputBuffer(
												outputBufIndex, false);												
									}
								}
							}
						}
						
						// The loop continues until audio end of stream, a video loop or the video
						// end; any of these sets emAudioWaitVideo.
						boolean iseos=(adbuf.flags
								& MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
						
						if(!iseos && mIsVideoRepeat!=VideoRepeatState.emRepeatStart && !mIsVideoEnd)
						{												
							if(inputeof)
								sa.ps("audio is eos !!!!!!!!!!! timelen=%d",(sa.GetTickCount()-tBeginPlaytime2));
							continue;
						}
						
						if(mIsVideoRepeat==VideoRepeatState.emRepeatStart)
							sa.ps("found video repeat!");
						
						mIsVideoRepeat=VideoRepeatState.emAudioWaitVideo;
						sa.ps("d9 checkrepeat audio 1 <%s>",mName);
						// On repeat, audio flushes and seeks back to 0, then sets
						// mAudioRepeatState 1 to release the video thread's wait; on failure it
						// clears mIsAudioRepeat and notifies so video does not wait.
						if(mIsAudioRepeat)
						{
							try {
								audioDecoder.flush();
								Thread.sleep(10);
								audioExtactor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							} catch (Exception e) {
								synchronized (crRepeat) {
									mIsAudioRepeat=false;
									crRepeat.notifyAll();
								}
								e.printStackTrace();
								reason=4;
								break;
							}
							
							sa.ps("d9 repeat audio 2 timelen=%d",(sa.GetTickCount()-tBeginPlaytime2));
							inputBuffers = audioDecoder
									.getInputBuffers();
							adbuf = new MediaCodec.BufferInfo();
							adbuf.presentationTimeUs = 0;
							tBeginPlaytime2 = sa.GetTickCount();		
							synchronized (crRepeat) {
								mAudioRepeatState=1;
								crRepeat.notifyAll();
							}	
							sa.ps1("aa4");
							inputeof=false;
							isFirst=true;
							continue;
						}												
						
						// Exit reasons: 0 stop or interrupt, 1 video exited, 2 decoder gone, 3
						// codec error, 4 repeat failed, 5 finished without repeat, 7 stop during
						// input.
						reason=5;
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached only when the try block above throws.
					reason=3; 
					break;

				} else {
					try {
						Thread.sleep(20);									
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sa.ps("d9 audio[%s] exit=%d ",mName,reason);
			mIsRunningAudio=false;
			releaseAudio();
			sa.ps("d9 audio exit 2");
		}
	}
	/**
	 * Closes any previous session first and refuses to start if its decoder survived; on failure
	 * it releases whatever initMediaCodecSys1 created.
	 */
	private boolean initMediaCodecSys() {
		if(videoDecoder!=null || m_isPlaying)
		{
			sa.ps("Found video codec is working..... close it!");
			
			close();
			
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(videoDecoder!=null)
				return false;
		}
		
		
		
		boolean ret= initMediaCodecSys1();
		if(!ret)
		{
			sa.ps("init failed");
			if(videoDecoder!=null)
			{
				releaseVideoDecoder();
				videoDecoder=null;			
			}
			
			if(videoExtactor!=null)
			{
				videoExtactor.release();
				videoExtactor=null;
			}
			
			releaseAudio();
		}
		
		return ret;
	}
	
	/**
	 * Scans the device codec list for the software HEVC decoder name.
	 */
	public static boolean isSupportGoogleH265() {
		boolean ret=false;
		
	   int numCodecs = MediaCodecList.getCodecCount();
	   for (int i = 0; i < numCodecs; i++) {
	       String fmtname =MediaCodecList.getCodecInfoAt(i).getName();
	       sa.dbg(fmtname);
	       if(fmtname.toLowerCase().equals("omx.google.hevc.decoder"))
	       {
	    	  ret=true;
	    	  break;
	       }
	   }
	
	   return ret;
	}
	
	/**
	 * Needs a surface and an existing file; selects the first video track, reads size, duration
	 * and frame rate, reports onPrepared, starts the decoder, then optionally opens audio and
	 * joins the start barrier.
	 */
	private boolean initMediaCodecSys1() {
		
		if(surface==null)
		{
			return false;
		}
		
		sa.ps("d9: mc:"+mVideoPath);
		if(!new File(mVideoPath).exists())
			return false;
		try
		{
			videoFormat=null;
			videoExtactor=new MediaExtractor();

			videoExtactor.setDataSource(mVideoPath);
			videoMime="";
			Log.d(TAG, "getTrackCount: " + videoExtactor.getTrackCount());
			for (int i = 0; i < videoExtactor.getTrackCount(); ++i) {
		           MediaFormat format = videoExtactor.getTrackFormat(i);
		           String mime = format.getString(MediaFormat.KEY_MIME);
		           if (mime.startsWith("video")) {
		              videoMime=mime;				          
			          videoFormat=format;
		              videoExtactor.selectTrack(i);				              
		              videoTrackIndex=i;
		              break;
		           }
		    }
		} catch (Exception e2) {
			e2.printStackTrace();
			sa.ps("CAN NOT SURPPORT this fmt:" + mVideoPath);
			return false;
		}
		
		if(videoFormat==null)
			return false;
		
		
		{
			System.out.println("media format:");
			System.out.println(videoFormat.toString());			
		}
		boolean mRet=false;
		try
		{
			synchronized (crPlayTick) {
				mUpdateTexPosTick=sa.GetTickCount();
				mUpdateTexPosition=-1;
				
			}

			mVideoWidth=videoFormat.getInteger("width");
			mVideoHeight=videoFormat.getInteger("height");
			mVideoOutWidth=0;
			mVideoOutHeight=0;
			// durationUs is converted to ms, e.g. 60,000,000 µs gives 60000.
			if(videoFormat.containsKey("durationUs"))
				mVideoTime = (int) (Long.valueOf(videoFormat.getLong("durationUs")) / 1000);
			else
				mVideoTime=0;
			
			mVideoFPS=0;
			if(videoFormat.containsKey("frame-rate"))
			{
				mVideoFPS=videoFormat.getInteger("frame-rate");
				if(mVideoFPS>0)
				{
					if(g.getPlayer().isAutoVideoPlayMode())
					{
						isNeedAutoVideoMode=true;
					}			
					
					refreshMaxFPS();
					
					checkAniTick();
				}				
			}
			
			
			if(mMcvVideoListender!=null)
				mMcvVideoListender.onPrepared();
			
			mRet=startVideoDecoder();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if(!mRet)
			return false;
		
		
						
		// A previous audio decoder gets up to 1 s to be released before a new one is opened; if it
		// remains, startup fails.
		if (mIsPlayAudio) {
			
			if(audioDecoder!=null)
			{
				int cc=0;
				while(cc<50)
				{
					cc++;
					if(audioDecoder==null)
						break;
					
					try {
						Thread.sleep(20);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				
				if(audioDecoder!=null)
				{
					sa.ps("[%s]Found Last Audio not release!!!!!! ",mName);
					return false;
				}
			}
			
			synchronized (crReleaseAudio) {
			audioDecoder=null;
			try {
				sa.ps("start audio %s ",mName);
				audioExtactor = new MediaExtractor();

				audioExtactor.setDataSource(mVideoPath);
				// Only the first audio/ track is used; a failure to create or start its decoder
				// leaves video playing without sound.
				for (int i = 0; i < audioExtactor.getTrackCount(); ++i) {
					
				           MediaFormat format = audioExtactor.getTrackFormat(i);
				           String mime = format.getString(MediaFormat.KEY_MIME);
				           if (mime.startsWith("audio/")) {
				        	   sa.ps("audio: "+mime);
				        	   sa.ps(format.toString());
				        	   audioExtactor.selectTrack(i);
					           try {							
								audioDecoder = MediaCodec.createDecoderByType(mime);	
								audioFormat=format;
								audioTrackIndex=i;
								audioDecoder.configure(format, null, null,0);
								audioDecoder.start();
								sa.ps("d9:audio start");
								break;
							} catch (Exception e) {
								e.printStackTrace();
								break;
							}		
				        }	                                     
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}			
			}
		}

		// Waits at the start barrier so several players begin together.
		checkMatch();							
		
		return true;			
	}
	
	/**
	 * Feeds one sample to the decoder and handles the end of a video action. At the action end the
	 * state goes to 1; the next free input buffer then gets end of stream and state 2; on the
	 * following call a repeating action resets and seeks to beginpos, while a non-repeating one
	 * returns -2 until another action is queued.
	 */
	private int putBufferToCoder(MediaExtractor extractor, MediaCodec codec, ByteBuffer[] buffers)
	{
		VideoAni.VideoAction curAction=mCurAction;
		if(curAction==null)
			curAction=mNextAction;
		
		// handle the end of the current action range
		if(curAction!=null)
		{
			if(mLastPutBufferPos>=curAction.endpos)
			{
				if(mIsRepeatAni)
				{
					if(mAniEndState==2)
					{
						mAniEndState=0;
						sa.ps("[%d]repeat action, seek to %d",g.getFrameNo(),curAction.beginpos);
						resetState();
						extractor.seekTo(curAction.beginpos,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					}
				}
				else if(mAniEndState==2)
					return -2;
				mAniEndState=1;
			}
			else
			{
				if(mAniEndState!=0)
					sa.ps("endstate=0");
				mAniEndState=0;
			}
		}
		
		sa.GetTickCount();
		int ret=0;
		// Waits at most 5 ms for an input buffer; 0 is returned with nothing queued when none is
		// free.
		int inputIndex=codec.dequeueInputBuffer(5000);
		if(inputIndex>=0)
		{
			if(mAniEndState==1)
			{
				sa.ps("endstate=2");
				mAniEndState=2;
				codec.queueInputBuffer(inputIndex,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return 0;
			}
			int sampleSize=extractor.readSampleData(buffers[inputIndex],0);
			if(sampleSize<0)
			{
				sa.ps("found video end");
				codec.queueInputBuffer(inputIndex,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				ret=-1;
			}
			else
			{
				long sampleTime=extractor.getSampleTime();
				// Without actions, a sample time earlier than the last output sets mIsTimeError,
				// and from then on samples are queued with time 0.
				if(mVideoAni==null)
				{
					if(!mIsTimeError && sampleTime<mLastoutpos)
					{
						sa.ps("Found tick \u5012\u6d41! lastout=%d cur=%d",mLastoutpos,sampleTime);
						mIsTimeError=true;
					}
					if(mIsTimeError)
						sampleTime=0;
				}
				mLastPutBufferPos=sampleTime;
				codec.queueInputBuffer(inputIndex,0,sampleSize,sampleTime,0);
				extractor.advance();
			}
		}
		sa.GetTickCount();
		return ret;
	}
	
	/**
	 * Member-side state from head messages: the head's position, render flag and assigned frame
	 * number.
	 */
	private long mHeadPosition=0;
	private long mHeadUpdateFrameNo=0;
	
	/**
	 * Head-side state: the furthest member position accepted and how many members replied since
	 * the last head position.
	 */
	private long mMemberPosition=0;
	private int mMemberPositionCount=0;
	private long mLastSeekPosition=0;
	private long mUpdateFrameNo=0;
	
	private boolean  mHeadRender=false;
	private Object crMbrCount=new Object();
	
	/**
	 * Member handling of an action_HeadPos: stores the head position and render flag, taking the
	 * frame number only for rendered frames. If renderBuffer is waiting it is woken; otherwise the
	 * member replies with its current position at once so the head is not left waiting.
	 */
	public void sync_playNext(long head_position,long frameno,boolean render)
	{	
		boolean ret=false;
		
		synchronized (this.crWaitHead) {
			mHeadPosition=head_position;
			mHeadRender=render;
			if(render)
			mHeadUpdateFrameNo=frameno;
			if (mIsWait){
				crWaitHead.notify();
				ret=false;
			}else
				ret=true;
		}
	
		if(ret)
		{
			sendMemberPosition();
			
			if(!m_isPlaying)
			{
				System.out.println("Found Need Start!");
			}
		}
	}
	
	private Object crWaitRepeat=new Object();
	private Object crRepeatHello=new Object();
	private boolean mIsRecvRepeatHello=false;
	private boolean mIsRecvRepeatHello2=false;
	private boolean mIsRecvHeadEnd=false;
	private int mDebug_EmptyFrame=0;
	private boolean mIsVideoExited=false;
	private int mDebug2=0;
	private long mUpdateTexPosition=-1;
	
	private long mUpdateTexPosTick=0;
	private boolean mIsStarting = false;
	
	/**
	 * Head handling of a member position; positions behind the head's own output are stale and
	 * ignored. When g.isWaitAllMember() holds, mMemberPosition advances only once
	 * g.getMinSyncCount() replies arrived for the current head position, e.g. with a minimum of 2
	 * the first reply is only counted.
	 */
	public void sync_memberPlayEnd(long pos,String from)
	{
		if(pos<mLastoutpos)
		{
			if(mLastoutpos-pos>55000)
				sa.ps("[%d]Found mbr %s later pos=%d ,last=%d",g.getFrameNo(),from,pos,mLastoutpos);
			return;
		}
		
		synchronized (crWaitMember) {
			if(g.isWaitAllMember())
			{
				synchronized (crMbrCount) {
					mMemberPositionCount++;
					if(mMemberPositionCount>=g.getMinSyncCount())
					if(mMemberPosition<pos)
					{
						mMemberPosition=pos;
						crWaitMember.notify();
					}
				}
			}
			else
			{
				mMemberPosition=pos;
				crWaitMember.notify();
			}			
		}		
	}

	private void sync_SendPlayNext()
	{
		if(mSyncListener==null)
			return;
		
		synchronized (mTCM_syncVideo) {
			this.mTCM_syncVideo.vid=this.getVid();
			this.mTCM_syncVideo.tag=action_HeadPos;
			this.mTCM_syncVideo.pos=0;

			mSyncListener.sendSyncVideo(mTCM_syncVideo);
		}		
	}

	/**
	 * Head announces playback start; members answer action_done and start themselves.
	 */
	private void sync_SendPlayStart()
	{
		if(mSyncListener==null)
			return;
		
		sa.ps("d9:[%d]Send Play Start",g.getFrameNo());
		synchronized (mTCM_syncVideo) {
			this.mTCM_syncVideo.vid=this.getVid();
			this.mTCM_syncVideo.tag=action_Start;
			this.mTCM_syncVideo.pos=0;
			mSyncListener.sendSyncVideo(mTCM_syncVideo);
		}
	}

	@Override
	public void setSyncMode(TSyncMode mode)
	{
		mSyncMode=mode;
	}

	@Override
	public void setSyncListener(SyncListener listener)
	{
		mSyncListener=listener;
	}
	
	/**
	 * Synced start on the calling thread: opens the codecs, and unless aborted starts VideoThread
	 * and, with audio, AudioThread; the head waits 30 ms more so members get ahead of it.
	 */
	public void sync_playstart()
	{
		if(mSyncMode==TSyncMode.SyncNull)
			return;
		
		waitStopEnd();
		
		System.out.println("sync start begin");
		if(!initMediaCodecSys())
		{
			if(mMcvVideoListender!=null)
				mMcvVideoListender.onError(-103);
			return;
		}
		
		if(mIsAbortStarting)
		{
			mIsStarting=false;
			return;
		}
		
		if(isSyncHead())
		try {
			Thread.sleep(30);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		mIsStop=false;
		mIsVideoExit=false;
		mThread=new VideoThread();

		m_isPlaying=true;
		
		mThread.start();
		if(audioDecoder!=null)
			new AudioThread().start();			
				
		System.out.println("sync start end");
		return;
	}
	
	public boolean isSyncHead()
	{
		return mSyncMode==TSyncMode.SyncHead;
	}

	public boolean isSyncMember()
	{
		return mSyncMode==TSyncMode.SyncMember;
	}

	public boolean isSyncNull()
	{
		return mSyncMode==TSyncMode.SyncNull;
	}
	public static void printTid(String msg)
	{
		System.out.println(String.format("Thread: %s tid=%d id=%d",msg,android.os.Process.myTid(),Thread.currentThread().getId()));
	}

	@Override
	public boolean isPlaying()
	{
		return m_isPlaying;
	}
	
	/**
	 * Configures the OES texture with linear filtering and edge clamping, then wraps it in a
	 * SurfaceTexture and Surface that the decoder renders into; the sync message header is filled
	 * once because the same object is reused for every send.
	 */
	public MCVideoTexture(Context context, int textureId,McvVideoBox parentObj) {
		super(context,textureId,parentObj);

		m_InUse=true;
		mContext=context;
		mTextureId=textureId;	
		mParent=parentObj;
		mTCM_syncVideo = new sync.TCM_SyncVideo();
		mTCM_syncVideo.head.cmd = sync.CM_SyncVideo;
		mTCM_syncVideo.head.len = mTCM_syncVideo.length();
		
		GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

		GlWrapper.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GlWrapper.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GlWrapper.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GlWrapper.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		sa.glerr("cc3d");

		surfaceTexture = new SurfaceTexture(mTextureId);

		surfaceTexture.setOnFrameAvailableListener(this);

		surface = new Surface(surfaceTexture);
		
		sa.ps("d9: new mcp");
		
	}


	/**
	 * Each frame arriving on the surface increments mPutCount under crPut and wakes
	 * updateTexture's wait; callbacks from any other SurfaceTexture are only counted as empty.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture2) {
		if (surfaceTexture2 == surfaceTexture) {			
			synchronized (crPut) {
				mPutCount++;
				crPut.notify();
		    }
		}else
		{
			mDebug_EmptyFrame++;
			sa.ps("Found Empty Frame");

		}
	}

	/**
	 * Starts playback on a new thread, ignoring calls while a start is pending. The thread locks
	 * this object, so starts run one at a time, waits up to about 0.9 s for a release, then starts
	 * directly when unsynced; a head first sends action_Start and waits for action_done, and a
	 * member starts right away.
	 */
	private void startAsync()
	{
		mIsTexOk=false;
		if(mIsStarting)
		{
			sa.ps("found starting ....");
			return;
		}
		if(mIsAbortStarting)
		{
			mIsStarting=false;
			return;
		}
		if(surfaceTexture==null)
		{
			sa.ps("FOUND Surface is null !!!!!!!!");
			return;
		}
		mAniEndState=0;
		mIsStarting=true;
		mTexWidth=0;
		mTexHeight=0;
		sa.ps("d9:start async "+mName);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				sa.ps("d9:start begin "+mName);
				synchronized (MCVideoTexture.this) {
					if(mIsReleasing)
					{
						for(int i=0;i<30;i++)
						{
							try {
								if(mIsAbortStarting)
								{
									sa.ps("abort starting!!!");
									mIsStarting=false;
									return;
								}
								Thread.sleep(30);
								if(!mIsReleasing)
									break;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					waitStopEnd();
					if(mIsAbortStarting)
					{
						mIsStarting=false;
						return;
					}
					mIsStop=false;
					mIsVideoExit=false;
					if(mSyncMode==TSyncMode.SyncNull)
					{
						if(!initMediaCodecSys())
						{
							if(mMcvVideoListender!=null)
								mMcvVideoListender.onError(-102);
							mIsStarting=false;
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return;
						}
						if(mIsAbortStarting)
						{
							mIsStarting=false;
							return;
						}
						mThread=new VideoThread();
						m_isPlaying=true;
						mThread.start();
						if(audioDecoder!=null)
							new AudioThread().start();
						mIsStarting=false;
						sa.ps("d9:mc start end !! "+mName);
						return;
					}
					if(mIsAbortStarting)
					{
						mIsStarting=false;
						m_isPlaying=false;
						sa.ps("d9:mc start abort !!");
						return;
					}
					if(isSyncHead())
					{
						sync_SendPlayStart();
						waitAction();
						sync_playstart();
					}
					if(isSyncMember())
					{
						sync_playstart();
					}
					mIsStarting=false;
					sa.ps("d9 start end!");
				}
			}
		}).start();
	}

	Object crPut=new Object();
	
	Object crPlayTick=new Object();
	
	private Object crAction = new Object();
	
	private long fps_t1=0;
	private int fps_count=0;
	private float fps=0;
	
	/**
	 * Returns at once; aborts a pending start, waiting up to 2.5 s for it, drains frames when
	 * called on the draw thread, then releases everything on a new thread.
	 */
	@Override
	public void release()
	{
		sa.ps("mc release");
		if(mIsReleasing)
			return;
		
		sa.ps("mc release 1");
		mIsReleasing=true;
		
		if(mIsStarting)
		{
			this.mIsAbortStarting=true;
			sa.ps("Found starting when release !");			
			
			int i=0;
			while(i<50)
			{
				if(!mIsStarting)
					break;
				i++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mIsAbortStarting=false;
			sa.ps("end wait..");
		}
		sa.ps("mc release 2");
		waitStopEnd();
		
		if(g.isInDrawThread())
			checkFrameUpdate();
		
		sa.ps("mc release 3");
		mIsReleasing=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				mIsReleasing=true;
				releaseExec();
				mIsReleasing=false;
				sa.ps("mc release 4");				
			}
		}).start();				
	}
	
	/**
	 * Closes the decoders, then releases the SurfaceTexture under crPut so frame counting and
	 * draining see a consistent state.
	 */
	private void releaseExec()
	{
		sa.prt("mv release a");
		try {
			close();
			
			
			synchronized (crPut) {
				if(surfaceTexture!=null)
				{
					surfaceTexture.setOnFrameAvailableListener(null);					
					surfaceTexture.release();
					surfaceTexture=null;
					surface=null;
					mPutCount=0;
					mGetCount=0;
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		sa.prt("mv release b");
		
		mIsReleasing=false;
		m_InUse=false;
	}
	
	/**
	 * Waits up to 3 s each for a running stopExec and for VideoThread's exit cleanup, stops
	 * playback if still running, then releases the video codec, audio and the video extractor.
	 */
	private void close()
	{
				
		sa.ps("d9 close 1 "+videoDecoder);
		if(mIsEnterStop)
		{
			sa.ps("found stoping ...");
			for(int i=0;i<100;i++)
			{
				try {
					Thread.sleep(30);
					if(!mIsEnterStop)
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(mIsEnterStop)
				sa.ps("Found Last Stop timeout !!!!");
		}
		
		
		if(videoDecoder!=null || m_isPlaying)
		{
			if(mInClose)
			{								
				for(int i=0;i<100;i++)
				{
					try {
						Thread.sleep(30);
						if(!mInClose)
							break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if(m_isPlaying)
				stopExec();				
			if (videoDecoder!=null) {
				System.out.println("found old codec "+videoDecoder);
				releaseVideoDecoder();
				videoDecoder=null;
			}
			m_InUse=false;
		}
		
		sa.ps("d9 close 2");
		releaseAudio();
		sa.ps("d9 close 3");
		if (videoExtactor!=null) {
			videoExtactor.release();
			videoExtactor=null;
		}				
	}	
	
	/**
	 * Gives a running audio thread 100 ms to exit, passes through crReleaseAudio to wait out any
	 * AudioTrack creation, then releases decoder, extractor and track under crAudio.
	 */
	private void releaseAudio()
	{
		if(mIsRunningAudio)
		{
			sa.ps("Found audio isruning ...");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		sa.ps("release audio:"+mName);
		synchronized (crReleaseAudio) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized (crAudio) {
			sa.ps("release audio 1 ");

			if(audioDecoder!=null)
			{
				
				sa.ps("audio close!!");
				try {
					audioDecoder.stop();
					audioDecoder.release();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				audioDecoder=null;
			}
			if(audioExtactor!=null)
			{
				audioExtactor.release();			
				audioExtactor=null;
			}
			if(audioTrack!=null)
			{
				audioTrack.release();
				audioTrack=null;
			}
			
		}		
		
		sa.ps("release audio 2");
	}
	
	/**
	 * Only unsynced players start here; a head defers to the next updateTexture call through
	 * mIsNeedSyncStart, and a member waits for the head's action_Start.
	 */
	@Override
	public boolean start() {	
		mIsTexOk=false;			
		
		sa.ps("d9:mc video tex start !!!! "+mName);
		
		if(mSyncMode==TSyncMode.SyncHead)
		{
			this.mIsNeedSyncStart=true;

			return true;
		}
		
		if(mSyncMode==TSyncMode.SyncNull)
		{
			startAsync();
		}
		
		return true;
	}

	@Override
	public boolean startExec() {
		startAsync();
		return true;
	}	
	/**
	 * mIsStop is set first so every loop sees it; the blocking stopExec runs inline or on a new
	 * thread depending on isStopExec of the player.
	 */
	@Override
	public void  stop() {	
		mIsStop=true;
		if(g.isInDrawThread())
			checkFrameUpdate();
		
		System.out.println("do stop! a");
		
		if(g.getPlayer().isStopExec())
			stopExec();
		else
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					sa.ps("do stopthread");
					stopExec();
					System.out.println("do stop! a2");
				}
			}).start();
	}

	/**
	 * Waits up to 4 s for a concurrent stop, sets the stop flags, and wakes every wait the video
	 * thread may sit in. It then waits about 500 ms for VideoThread, interrupts and waits 600 ms
	 * more, and checks the audio thread similarly; clearing mIsStop at the end lets the next start
	 * proceed.
	 */
	@Override
	public void stopExec() {
		
		System.out.println("d9: stop exec. ");
		
		if(this.mIsEnterStop)
		{
			int cc=0;
			while(cc<200)
			{
				if(!mIsEnterStop)
					break;
				
				cc++;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(mIsEnterStop)
				sa.ps("do stop timeout!!!");
		}
		
		synchronized (this.crStopSelf) {
			mIsEnterStop=true;
			mIsStop=true;				
		}
			
		System.out.println("--stop a");
		synchronized (crTexture) {
			crTexture.notifyAll();
		}
		
		if(isSyncHead())
		{
				synchronized (crWaitMember) {
					crWaitMember.notifyAll();
				}						
		}						
		
		synchronized (crWaitHead) {
			crWaitHead.notify();							
		}
		
		synchronized (crAction) {
			crAction.notifyAll();
		}

			
		synchronized (crPut) {
			crPut.notifyAll();
		}
		
		synchronized (this.crWaitRepeat) {
			crWaitRepeat.notifyAll();
		}				

		synchronized (this.crRepeatHello) {
			crRepeatHello.notifyAll();
		}				

		System.out.println("--mc stop b");
		try {
			Thread.sleep(20);
		
			int cc=0;
			while(cc<50 && this.m_isPlaying)
			{
				Thread.sleep(10);
				cc++;
			}
			
			System.out.println("--mc stop b1");
			
			// The interrupt only breaks sleeps and waits; the thread still has to observe mIsStop.
			if(m_isPlaying && mThread!=null)
			{
				mDebug_stop1++;
				mThread.interrupt();									
				int n=0;
				while(n<30)
				{
					if(!m_isPlaying)
						break;
					n++;
					Thread.sleep(20);
				}
				if(m_isPlaying)
				{
					sa.prt("MC stop timeout !!!!!!");													
				}
			}
			
			System.out.println("--mc stop b2");
			// the counter continues from the wait above
			while (cc < 5 && mIsRunningAudio) {
				Thread.sleep(10);
				cc++;
			}
			
			if(mIsRunningAudio)
			{
				mDebug_stop2++;
				mThread.interrupt();				
				int n=0;
				while(n<30)
				{
					if(!mIsRunningAudio)
						break;
					n++;
					Thread.sleep(20);
				}
				if(mIsRunningAudio)
				{
					sa.prt("MC audio stop timeout !!!!!!");
				}				
			}
			
			
			System.out.println("--mc stop b3");
		} catch (Exception e) {
			
			e.printStackTrace();
		}		
		m_isPlaying=false;
		m_InUse=false;
		synchronized (this.crStopSelf) {
			System.out.println("--mc stop b4");
			mIsEnterStop=false;
			mIsStop=false;
		}
		
		System.out.println("--mc stop end");
	}
	
	private long computePresentationTime() {
		frameIndex++;
		return frameIndex * 1000000 / 30 + 132;
	}

	/**
	 * Called each render frame. Latches a pending frame even while paused, triggers a deferred
	 * head start, and in video-fps or draw-fps modes waits up to 40 or 33 ms for a frame when none
	 * is pending. vmDrawFPS2 latches only on even values of g.getFrameNo() unless frames are being
	 * drained, halving the rate.
	 */
	@Override
	public void updateTexture() {
		if(this.isPause && mPutCount>mGetCount)
		{
			sa.ps("found frame at PAUSE");
			doUpdateTexture();
		}
		
		sa.GetTickCount();
	
				
		if(mDebug_stop1!=0|| mDebug_stop2!=0)
			sa.ps("%s stop1=%d stop2=%d",mName,mDebug_stop1,mDebug_stop2);

		if(mIsNeedSyncStart)
		{
			mIsNeedSyncStart=false;
			sa.ps("d9: isneed start!!");
			startAsync();
		}
		
		McvPlayer.VideoPlayMode vmode=g.getPlayer().getVideoPlayMode();

			
		if(mIsOpenVideoMode && !g.isMcNet() && (vmode==McvPlayer.VideoPlayMode.vmVideoFPS || vmode==McvPlayer.VideoPlayMode.vmDrawFPS))
		{
			if(mPutCount<=mGetCount && (mLastSkipPos==-1|| mLastSkipPos<mLastRenderPos))
			{
				synchronized (crPut) {
					if(!mIsStop)
					try {
						long t1=mLastRenderPos;
						long t2=sa.GetTickCount();
						if(g.isMcNet())
						{
							crPut.wait(30);
						}
						else
						{
							crPut.wait((vmode==McvPlayer.VideoPlayMode.vmDrawFPS)?33:40);
						}

						t2=sa.GetTickCount()-t2;
						sa.ps("dd: wait put dt=%d",t2);
						if(mPutCount==mGetCount)
						if(mLastRenderPos!=t1)
						{
							crPut.wait(5);
							if(mPutCount>mGetCount )
								sa.ps("dd:wait put ok.");							
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
			}
		}
		
		
		if(mIsOpenVideoMode && vmode==McvPlayer.VideoPlayMode.vmDrawFPS2)
		{
			if(g.getFrameNo() %2 !=0 && !mIsClearFrame)
				return;	
		}

	
		
		// On the first latch after a start or loop, the frame number is stored for getBeginFrameNo
		// and listeners get onFirstFrame.
		if(mPutCount>mGetCount)
		{		
			if(this.mUpdateTexPosition==-1)
			{
				sa.ps("[%d]FIRST UPDATE AT %d",g.getFrameNo(),mLastRenderUpdateFrameNo);
				mBeginFrameNo=mLastRenderUpdateFrameNo;
				mInRepeatDelay=0;
				if(mMcvVideoListender!=null)
				{
					mMcvVideoListender.onFirstFrame();					
				}
			}
			if(mPutCount>mGetCount)
				{
				// A frame is shown no earlier than the frame number assigned to it, which keeps
				// head and members displaying the same frame together.
				if(g.getFrameNo()>=mLastRenderUpdateFrameNo)
					{
					if(mLocalHeadBox!=null)
					{
						syncUpdateLocal();
					}
					else 
						doUpdateTexture();
					}
				}
			
			sa.GetTickCount();
		}
	}

	long mBeginFrameNo=0;
	long mLastUpdateTexTick=0;

	/**
	 * Latches one frame per call, counting it in mGetCount; the latched position becomes
	 * mUpdateTexPosition under crPlayTick, members acknowledge it to the head, and crTexture is
	 * notified to release waitUpdateTex.
	 */
	@Override
	public void doUpdateTexture() {
		if(mPutCount<=mGetCount) 
			return;			
		synchronized (crTexture) {
			mGetCount++;
			long t3=sa.GetTickCount();
			if(t3==0)
			{
				mLastUpdateTexTick=t3;
			}
			mLastUpdateTexTick=t3;
			try
			{
				surfaceTexture.updateTexImage();
				
				
				// The actual texture size is read once on these devices and used in place of the
				// output-format size.
				if(
				(McvPlayer.is3566() || McvPlayer.is3588() || g.isInEditApp())
				&& mTexWidth==0)
				{
					int[] out=new int[2];
					if(GlWrapper.getTexSizeOES(mTextureId, out))
					{						
						mTexWidth=out[0];
						mTexHeight=out[1];
					}
				}
				
				
				mIsTexOk=true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
			sa.GetTickCount();		
			
			synchronized (crPlayTick) {
				mUpdateTexPosTick=sa.GetTickCount();				
				mUpdateTexPosition=mLastRenderPos;	
			}
			
			if(isSyncMember())
			{
				sendAction(action_MemberUpdate,g.getFrameNo(),mUpdateTexPosition);
			}
			
			crTexture.notify();
			if(mNeedUpdateTexOnce==1)
			{
				sa.dbg("clear updatetex once");
				mNeedUpdateTexOnce=0;
			}			
		}
	}

	@Override
	public int getTextureId() {
		return mTextureId;
	}

	@Override
	boolean setDataSource(String path)
	{
		mVideoPath=path;
		mVideoTime=0;
		return true;
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}
	

	@Override
	public void setListener(McvVideoListender lisentener) {
		mMcvVideoListender=lisentener;
		
	}

	
	/**
	 * First-frame handshake after a 70 ms delay: the head picks a start 5 frames ahead of
	 * g.getFrameNo(), sends action_First and waits for action_done; a member waits for that
	 * message unless it already arrived, then acknowledges. Both then poll in 10 ms steps until
	 * g.getFrameNo() reaches the chosen frame.
	 */
	private void syncFirst()
	{
		try {
			Thread.sleep(70);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(mIsStop)
			return;

		
		if(isSyncMember()) 					
		{
			if(!mIsRecvFirst)
				waitAction();
			else
				sendAction(action_done,g.getFrameNo());
			
			mIsRecvFirst=false;
		}
		
		if(isSyncHead())
		{
			mFirstFrameNo=g.getFrameNo()+5;
			
			sa.ps("send first "+mFirstFrameNo);
			sendAction(action_First, mFirstFrameNo);
			waitAction();
		}
	
		while(!mIsStop)
		{
			if (g.getFrameNo() < mFirstFrameNo) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		}
		
		
		sa.ps("d9:[%d]first at %d put=%d get=%d",g.getFrameNo(),mFirstFrameNo,mPutCount,mGetCount);
	}
	
	/**
	 * Waits on crAction for up to 1 s, or 200 ms after an earlier timeout or when the head is
	 * alone, for an answer delivered through notifyAction, stop or pause.
	 */
	private void waitAction()
	{	
		synchronized (crAction) {
			if(!this.mIsStop)
			{
				try {
					long wait_timeout=1000;
					if(isSyncHead() && (mWaitTimeoutCount>0 || g.getCurSyncCount()<=1))
						wait_timeout=200;
					
					if(isSyncMember() && mWaitTimeoutCount>0)
						wait_timeout=200;
					
					 crAction.wait(wait_timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void notifyAction()
	{
		synchronized (crAction) {
			crAction.notify();
		}
	}
	/**
	 * Dispatches sync messages from peers: low 16 bits select the action, upper bits carry the
	 * head's skip flag. Each action is acted on only by the side it is meant for, head or member.
	 */
	@Override
	public void onRecvSyncCmd(sync.TCM_SyncVideo msgobj,String fromPlayer) {
		int tag=(msgobj.tag & 0xffff);
		if(tag==0)
			return;
		
		sa.GetTickCount();
		
		int steptag=(msgobj.tag >> 16);
		
		switch (tag) {
		case action_MemberUpdate:
		{	
			if(isSyncHead())
			{
				synchronized (crUpdateTex) {
					// Only acks at or beyond the last rendered head position count, so late acks
					// for older frames do not release the wait.
					if(mIsWaitMemberUpdate && msgobj.pos>=mMemberUpdatePosition)
					{
						mMemberUpdateTexCount++;
						if(mMemberUpdateTexCount>=g.getMinSyncCount())						
						{
							mIsWaitMemberUpdate=false;
							crUpdateTex.notify();
						}							
					}
				}
			}
			break;
		}
		
		case action_Start:
			if(isSyncMember())
			{
				sa.ps("recv vido start");
				sendAction(action_done, g.getFrameNo());
				startAsync();
			}
			break;
			
		case action_HeadPos:
			if(isSyncMember()) 
			{
				if(mWaitTimeoutCount!=0)
				{
					sa.ps("RESET WAIT HEAD!!!  "+mWaitTimeoutCount);
					mWaitTimeoutCount=0;
				}
				
				sync_playNext(msgobj.pos,msgobj.frameno,steptag==0?true:false);
			}
			
			break;

		case action_MemberPos:			
			if(isSyncHead()) 
			{
				if(mWaitTimeoutCount!=0)
				{
					sa.ps("RESET WAIT MBR!!!  "+mWaitTimeoutCount);
					mWaitTimeoutCount=0;
				}
				sync_memberPlayEnd(msgobj.pos,fromPlayer); 
			}
			break;
		case action_done:
			if(isSyncHead())
			{
				notifyAction();
			}
			
			break;
		case action_First:
		{
			if(isSyncMember())
			{
				mIsRecvFirst=true;
				mFirstFrameNo=msgobj.frameno;
				sendAction(action_done, g.getFrameNo());
				notifyAction();
			}
			break;
		}
		case action_Repeat:
		{
			if(isSyncMember())
			{
				synchronized (crWaitRepeat) {
					// Repeat ids only grow, so a repeat id no greater than the local one is an old
					// announcement; the notify still wakes the waiting member.
					if(msgobj.frameno>mRepeatID)
					{
						mIsRecvHeadRepeat=true;
					}
					
					crWaitRepeat.notify();
				}
				if(mIsRecvHeadRepeat)
				{
					synchronized (crWaitHead) {
						crWaitHead.notify();										
					}
					synchronized (crUpdateTex) {
						crUpdateTex.notify();
					}

				}
			}
			
			break;
		}
		
		case action_MemberRepeat:
		{	
			if(isSyncHead())
			{
		    	sa.ps("d9:found mbr[%s] repeat[%d] myrepeat[%d]",fromPlayer,msgobj.frameno,mRepeatID);
		    	synchronized(this.crWaitMember)
		    	{		    		
		    		if(msgobj.frameno>mRepeatID)
		    		{
			    		mMemberRepeatCount++;
			    		mIsRecvMemberRepeat=true;
			    		mIsWaitMemberUpdate=false;
			    		sa.ps("stop wait found mbr repeat[%d]! ",mMemberRepeatCount);	
			    		crWaitMember.notify();	
			    		
		    		}
		    	}
		    	if(mIsRecvMemberRepeat)
		    	{
		    		
		    		synchronized (this.crUpdateTex) {
		    			this.crUpdateTex.notify();											
					}

		    		synchronized (this.crTexture) {
		    			this.crTexture.notify();											
					}
		    	}
			}
			
			break;
		}
		 
		case action_RepeatHello:
		{
			if(isSyncMember()) 
			{
				sa.ps("recv head repeat hello");
				
				synchronized (crRepeatHello) {
					mIsRecvRepeatHello=true;
					crRepeatHello.notify();
				}
				
			}
			
			
			break;
		}

		case action_RepeatHello1:
		{
			if(isSyncHead()) 
			{			
				sa.ps("recv mbr[%s] sm repeat hello %d",fromPlayer,mMemberRepeatCount2);
				synchronized (crRepeatHello) {
					mMemberRepeatCount2++;
					if(mMemberRepeatCount2>=g.getMinSyncCount())
					{
						sa.ps("ok, repeat end!");
						crRepeatHello.notify();
					}
				}
			}
			break;
		}
		case action_RepeatHello2:
		{
			if(isSyncMember()) 
			{
				sa.ps("recv head repeat hello2");
				
				synchronized (crRepeatHello) {
					mIsRecvRepeatHello2=true;
					crRepeatHello.notify();
				}
				
			}
			
			break;
		}
	
		}
		
		sa.GetTickCount();
	}
	/**
	 * Counts rendered frames and recomputes the rate once more than 1000 ticks pass, e.g. 31
	 * frames over 1033 ticks give 30.0.
	 */
	private void RefreshFPS(){
		long  t2= sa.GetTickCount();
		fps_count++;
		if(fps_t1==0)
			fps_t1=t2;
		else
		{
			if(t2-fps_t1>1000){
				fps=(float)(fps_count*1000)/(t2-fps_t1);
				fps_t1=t2;
				fps_count=0;
			}
		}
	}
	@Override
	public float getFps() {
		return fps;
	}

	@Override
	public int getCurrentPosition() {
		int ms=0;
		if(videoDecoder!=null && mUpdateTexPosition!=-1)
		{
			ms=(int)(mUpdateTexPosition/1000);
		}
		return ms;
	}
	
	int mLastPlayTick=0;

	/**
	 * Interpolates between latches: the last latched position in ms plus the ticks since it, e.g.
	 * 2,000,000 µs latched 15 ticks ago gives 2015.
	 */
	@Override
	public int getPlayTick() {
		if(videoDecoder==null)
			return 0;

		synchronized (crPlayTick) {
			if(this.mUpdateTexPosTick==-1)
				return mLastPlayTick;
			
			int ms=(int)(mUpdateTexPosition/1000);
			long t1=sa.GetTickCount();
			
			if(mUpdateTexPosTick==0 || mUpdateTexPosTick>=t1)
			{	
				mLastPlayTick=ms;
			}			
			else
				mLastPlayTick=ms+(int)(sa.GetTickCount()-mUpdateTexPosTick);			
		}
		
		return mLastPlayTick;
	}
	
	@Override
	public int getPlayTimeMs() {
		return mVideoTime;
	}

	/**
	 * SEEK_TO_NEXT_SYNC lands on the first sync sample at or after the requested time.
	 */
	@Override
	public void seekto(int ms) {
		if(videoExtactor!=null)
		{
			videoExtactor.seekTo((long)ms*1000, MediaExtractor.SEEK_TO_NEXT_SYNC);
		}
	}

	/**
	 * Wakes threads blocked in texture, member and action waits so they notice isPause and stop
	 * waiting.
	 */
	@Override
	public void pause() {
		isPause=true;
		synchronized (crTexture) {
			crTexture.notifyAll();
		}
		
		if(isSyncHead())
		{
				synchronized (crWaitMember) {
					crWaitMember.notifyAll();
				}						
		}						
		
		synchronized (crAction) {
			crAction.notifyAll();
		}
				
	}

	@Override
	public void resume() {
		 isPause=false;
	}

	public static boolean InUse()
	{
		return m_InUse;
	}

	@Override
	public boolean isStarting() {
		return mIsStarting;
	}
	
	@Override
	public void setName(String Name)
	{
		mName=Name;
	}

	@Override
	public String getName()
	{
		return mName;
	}
	private float mVolume=1.0f;
	/**
	 * The audio thread applies the new volume on its next pass through mIsNeedSetVolume.
	 */
	@Override
	public void setVolume(float vloume) {
		if(mVolume!=vloume)
		{
			synchronized (this) {
				mVolume=vloume;
				mIsNeedSetVolume=true;
			}
		}
	}

	@Override
	public boolean isStopping() {
		return mIsEnterStop;
	}
	private boolean mIsNeedSetVolume=false;
	public static void initGlobal()
	{
		crStopVideo=new Object();
		crStopVideo=new Object();
		mInStopVideo=0;
		mInStartVideo=0;
		crPlayVideo=new Object();
		crMarch=new Object();									
		mInWaitMarch=0;
	}
	
	private void releaseVideoDecoder()
	{
		this.releaseVideoDecoder(mIsStartVideoCodec);
	}
	
	private Object crTmp=new Object();
	private boolean mIsTmpStop=false;
	private int marchCount=0;
	/**
	 * Waits for any codec start in progress, registers as stopping, and releases an unstarted
	 * codec at once; the count is dropped afterwards and waiting starters are notified when no
	 * stop remains.
	 */
	private void releaseVideoDecoder(boolean is_running)
	{
		if(videoDecoder==null)
			return ;			
		
		sa.ps("d9: do release vd " +mName);
		synchronized (crStartVideo) {
			if(mInStartVideo>0)
			{
				sa.ps("d9: found mc starting "+mInStartVideo);
				try {
					crStartVideo.wait();
				} catch (InterruptedException e) {
					mInStartVideo=0;
					sa.ps("d9: clear mInStartVideo!!!");
					e.printStackTrace();
				}
			}
		}
		
		synchronized (crStopVideo) {
			mInStopVideo++;
		}
		
		
		
		if(!is_running)
		{
			try {
				videoDecoder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			videoDecoder=null;
		}
		
		// A started codec is stopped and released here on a helper thread. The caller waits
		// at most 3 s for it.
		if(is_running)
		try {			
			mIsTmpStop=true;
			// stop the codec on a helper thread so a hung stop() can time out
			Thread tmpThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					sa.ps("vd stop. "+getName());	
					synchronized (crStopVideo) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mIsStartVideoCodec=false;
					MediaCodec mc1=videoDecoder;
					videoDecoder=null;
					if(mc1!=null)
					{
						try {
							mc1.stop();
							mc1.release();

						} catch (Exception e) {
							e.printStackTrace();
						}	
					}

					sa.ps("vd stop ok."+getName());	
					synchronized (crTmp) {
						mIsTmpStop=false;	
						crTmp.notify();
					}
				}
			});
			tmpThread.start();		
			synchronized (crTmp) {
				boolean time_out=false;
				try {
					crTmp.wait(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					time_out=true;
				}
				
				// time_out is true only if this wait was interrupted, so the timeout message is
				// written when the 3 s wait elapsed without the helper finishing.
				if(mIsTmpStop && !time_out)
				{
					String msg="FOUND STOP TIME OUT !! "+mName;
					sa.ps(msg);
					g.getMcsvr().savelog(msg);
					tmpThread.interrupt();					
					sa.ps("d9:tmp end");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (crStopVideo) {
			if(mInStopVideo>0)
				mInStopVideo--;
			sa.ps("d9:[%s] release mc %d",mName,mInStopVideo);
			if(mInStopVideo==0)
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				crStopVideo.notifyAll();
			}
		}
	}
	
	/**
	 * Barrier across marchCount players: each arrival increments the shared count, the last one
	 * resets it and wakes the rest, and the others wait in 30 ms slices for up to 100 + 200 ms per
	 * missing player, e.g. 500 ms for the first of three.
	 */
	private void checkMatch()
	{
		if(marchCount>0)
		{
			synchronized (crMarch) {
				mInWaitMarch++;
				if(mInWaitMarch>=marchCount)
				{
					mInWaitMarch=0;
					crMarch.notifyAll();
				}else
				{
					sa.ps("d9: wait march "+mInWaitMarch);
					try {						
						int wait_time=100+(marchCount-mInWaitMarch)*200;
						long t1=sa.GetTickCount();
						int c=0;
						while(c<300 && sa.GetTickCount()-t1<wait_time)
						{
							if(mIsAbortStarting || this.mIsStop)
							{
							    sa.ps("d9:abort start.");
							    break;
							}
							crMarch.wait(30);
							if(mInWaitMarch==0)
								break;
							c++;							
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}										
				}		
			}
			sa.ps("d9: march end!");
		}		
	}
	
	/**
	 * Creation is serialized across instances by crPlayVideo, and abort is checked between create,
	 * configure and start; mIsStartVideoCodec is set before start so the release path stops the
	 * codec.
	 */
	private boolean configVideoDecoder(String videoMime)
	{
		boolean ret=false;
		synchronized (crPlayVideo) {
					
			try {
				videoDecoder = MediaCodec.createDecoderByType(videoMime);
				ret=true;
				if(mIsAbortStarting || mIsStop)
				{
					ret=false;
					sa.ps("found need release,stop start");
				}
				else				
				videoDecoder.configure(videoFormat, surface, null,0);
				
				if(mIsAbortStarting || mIsStop)
				{
					ret=false;
					sa.ps("found need release,stop start 2");
				}
				else
				{					
					mIsStartVideoCodec=true;
					videoDecoder.start();
				}
			} catch (Exception e2) {
				ret=false;
				sa.ps("start err 1");
				mIsStartVideoCodec=false;
				e2.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Waits for other players' codec stops to finish and counts itself as starting so releases
	 * wait for it; Hisi and RTK players try only video/avc.
	 */
	private boolean startVideoDecoder()
	{
		boolean ret=false;
		synchronized (crStopVideo) {
			if(mInStopVideo>0)
			{
				sa.ps("d9: found mc stopping "+mInStopVideo);
				try {
					crStopVideo.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (crStartVideo) {
			mInStartVideo++;
		}

		// On these devices the track MIME is tried first, then video/avc, then video/mp4v-es.
		// Elsewhere the decoder is
		// created by type video/avc, falling back to video/mp4v-es, whatever the track MIME; it is
		// still configured with the track's format.
		if(McvPlayer.is3128() 
		|| McvPlayer.is3566()
		|| McvPlayer.is3588())
		{
			sa.ps("FOUND 3128 av ");
			ret=false;
			if(videoMime.length()>0)
			ret=this.configVideoDecoder(videoMime);
			
			if(ret)
			{
			}
			else
			if(this.configVideoDecoder("video/avc"))
			{
				ret=true;
			}
			else
			if(this.configVideoDecoder("video/mp4v-es"))
			{
				ret=true;
				sa.ps("av1");
			}
			else
			{
				sa.ps("av2");
				ret=false;
			}
					
		}
		else{			
			if(g.getPlayer().isHisi() || g.getPlayer().isRTK())
			{
				ret=this.configVideoDecoder("video/avc");				
			}
			else
			{
				ret=this.configVideoDecoder("video/avc");
				
				if(!ret)
					ret=this.configVideoDecoder("video/mp4v-es");
			}			
		}		

		synchronized (crStartVideo) {
			if(mInStartVideo>0)
				mInStartVideo--;
			
			sa.ps("d9: start mc %d",mInStartVideo);
			if(mInStartVideo==0)
				crStartVideo.notifyAll();
		}
		
		if(this.mIsAbortStarting || this.mIsStop)
		{
			ret=false;
			sa.ps("d9:abort start.");
		}
		
		return ret;
	}
	
	private int mInRepeatDelay=0;
	int mRepeatDelay=0;
	private int mNeedUpdateTexOnce=0;
	
	Object crLocal=new Object();
	boolean mIsRepeatAni=false;
	@Override
	public void setMarchCount(int var) {
		
		marchCount=var;
	}
	/**
	 * While this box's texture or its parent's is releasing, start and first-frame messages are
	 * reported invalid.
	 */
	@Override
	public boolean isInvalid(int msgid) {
		
		if(mParent!=null && (
				mParent.mcv.isReleasing()
				|| (mParent.parentObj!=null && mParent.parentObj.mcv.isReleasing())
				)
		)
		{
			if(IsNeedWait(msgid))
			{				
				sa.ps("d9: found invalid mc "+mName);				
				return true;
			}
		}
		return false;
	}
	
	@Override
	void onMcvPlayerEvent(int what) {
		switch (what) {
			case McvPlayer.msg_setVideoPlayMode: {
				refreshMaxFPS();
				break;
			}
		}	
	}

	@Override
	public void setOpenVideoMode(boolean val) {
		this.mIsOpenVideoMode=val;
		sa.ps("open vmode");
	}

	@Override
	public void setVideoFmt(String fmt) {
		videoFmt=fmt;
	}

	@Override
	public void setAudioFmt(String fmt) {
		audioFmt=fmt;			
	}

	@Override
	public boolean isTexOk() {
		return mIsTexOk;
	}

	@Override
	public boolean isPause() {
		return isPause;
	}

	@Override
	public int getVideoBeginTick() {
		return mVideoBeginTick;
	}

	@Override
	public void setVideoBeginTick(int val) {
		mVideoBeginTick=val;		
	}

	@Override
	public int getVideoEndTick() {
		return mVideoEndTick;
	}

	@Override
	public void setVideoEndTick(int val) {
		mVideoEndTick=val;			
	}

	@Override
	public void setCutTime2(int val) {
		mCutTime2=val;
		
	}

	public int getNeedUpdateTexOnce() {
		return mNeedUpdateTexOnce;
	}

	@Override
	public void setNeedUpdateTexOnce(int var) {
		mNeedUpdateTexOnce=var;						
	}

	@Override
	public void setRepeatDelay(int val) {
		this.mRepeatDelay=val;
		
	}

	@Override
	public boolean isInRepeatDelay() {

		return this.mInRepeatDelay!=0?true:false;
	}


	public long getBeginFrameNo() {
		
		return mBeginFrameNo;
	}

	@Override
	public int getTexWidth() {
		return mTexWidth==0?mVideoOutWidth:mTexWidth;
	}

	@Override
	public int getTexHeight() {
		return mTexHeight==0?mVideoOutHeight:mTexHeight;						
	}

	@Override
	public boolean isReleasing() {
		
		sa.ps("McVideoTexture: is releasing 1"+mIsReleasing);
		return mIsReleasing;
	}

	@Override
	public void setLocalHead(McvVideoBox head) {
		
		mLocalHeadBox=head;
	}
	@Override
	public long getLastRenderPos() {
		return this.mLastRenderPos;
	}
	@Override
	public long getRepeatID() {
		return mRepeatID;
	}
	/**
	 * Ready when this player is in the same loop, has a frame pending whose assigned frame number
	 * has come, and has rendered at least pos.
	 */
	@Override
	public boolean isPreparedUpdateTex(long repeatId,long pos) {
		if(this.getRepeatID()!=repeatId)
			return false;
		boolean ret=mPutCount>mGetCount 
				&& g.getFrameNo()>=this.mLastRenderUpdateFrameNo 
				&& this.mLastRenderPos>=pos
				;		
		return ret;
	}
	/**
	 * Needed when this player is in an earlier loop, or has a due frame still behind pos.
	 */
	@Override
	public boolean isNeedUpdateTex(long repeatId,long pos) {
		if(this.getRepeatID()<repeatId)
			return true;
		boolean ret=mPutCount>mGetCount 
				&& g.getFrameNo()>=this.mLastRenderUpdateFrameNo 
				&& this.mLastRenderPos<pos
				;		
		return ret;
	}
	/**
	 * Local head coordination for boxes in the same process: the head latches only when every
	 * local member is ready at the same loop and position, then latches them all. Otherwise it
	 * finds the furthest rendered position and latches itself and any member still behind it so
	 * laggards catch up.
	 */
	void syncUpdateLocal()
	{
		if(mLocalHeadBox==null)
			return;
		boolean ret=false;
		if(mLocalHeadBox==mParent)
		{
			// all local members must be ready for the same frame
			if(isPreparedUpdateTex(mRepeatID, this.mLastRenderPos))
			{
				ret=true;
				for(int i=0;i<this.mLocalHeadBox.mskVideoList.size();i++)
				{
					McvVideoTexture mc1=mLocalHeadBox.mskVideoList.get(i).mVideoTexture;
					if(mc1==null || !mc1.isPreparedUpdateTex(mRepeatID, this.mLastRenderPos))
					{
						ret=false;
						break;
					}
				}
			}
				
			if(ret)
			{
				doUpdateTexture();
				int cc=0;
				for(cc=0;cc<this.mLocalHeadBox.mskVideoList.size();cc++)
				{
					McvVideoTexture mc1=mLocalHeadBox.mskVideoList.get(cc).mVideoTexture;
					if(mc1!=null
							&& mc1.getRepeatID()<=mRepeatID
							&& mc1.getLastRenderPos()<=this.mLastRenderPos
					)
					{
						mc1.doUpdateTexture();
					}
				}
			}
			else
			{
				long mx=mLastRenderPos;
				for(int cc=0;cc<this.mLocalHeadBox.mskVideoList.size();cc++)
				{
					McvVideoTexture mc1=mLocalHeadBox.mskVideoList.get(cc).mVideoTexture;
					if(mc1!=null)
					{
						long pos=mc1.getLastRenderPos();
						if(pos>mx)
							mx=pos;	
					}
				}
				
				if(this.mLastRenderPos<mx)
				{
					sa.ps("local head add update");
					doUpdateTexture();
				}
				
				for(int cc=0;cc<this.mLocalHeadBox.mskVideoList.size();cc++)
				{
					McvVideoTexture mc1=mLocalHeadBox.mskVideoList.get(cc).mVideoTexture;
					if(mc1!=null && mc1.isNeedUpdateTex(mRepeatID, mx))
					{
						sa.ps("localmbr add update");
						mc1.doUpdateTexture();
					}
				}
			}
		}	
	}
	

	
	@Override
	public void setVideoAction(VideoAni obj) {
		mVideoAni=obj;
		
		checkAniTick();
	}

	/**
	 * Queues a named action for VideoThread to seek to; repeatmode 1 makes it loop from beginpos
	 * at its end.
	 */
	@Override
	public void playAction(String action) {
		
		if(mVideoAni==null)
			return;
		
		sa.ps("[%d] play video action %s",g.getFrameNo(),action);
		
		VideoAni.VideoAction tmp=mVideoAni.findAction(action);
		if(tmp==null)
			return;
		
		 mIsRepeatAni =false;
		
		if(tmp.repeatmode==1)
		 mIsRepeatAni =true;
			
		mNextAction=tmp;
		
		sa.ps("action: begin=%d end=%s",mNextAction.beginpos,mNextAction.endpos);
	}
	
	/**
	 * The animation's timing is refreshed whenever the frame rate becomes known or changes.
	 */
	void checkAniTick()
	{
		if(mVideoAni!=null && this.mVideoFPS!=0)
			mVideoAni.refreshFPS(this.mVideoFPS);
		
	}

	@Override
	public boolean isVideoAction() {		
		return mVideoAni!=null;
	}

	@Override
	public VideoAni.VideoAction getCurAction() {
		return mCurAction;
	}

	@Override
	public int getCurTexPositionMs() {
		if(this.mUpdateTexPosition<0)
			return -1;
		
		return (int)(mUpdateTexPosition/1000);
	}

	@Override
	public void setVideoOffsetTick(int val) {
		this.mVideoOffsetTick=val;
		
	}

	@Override
	public int getRepeatDelay() {

		return this.mRepeatDelay;
	}

	/**
	 * null until the output format supplied a crop rectangle.
	 */
	@Override
	public TGtRect getTexRect()
	{
		if(this.mVideoOutRect.width()==0)
			return null;
		
		return mVideoOutRect;					
	}

	enum VideoRepeatState
	{
		emRepeatNull,
		emRepeatStart,
		emAudioWaitVideo,
	}
	
	private long frameIndex = 0;
	
	private Object crAVSync=new Object();
	
	/**
	 * Drains frames still pending on the surface before a flush, loop or release. Off the draw
	 * thread it waits up to 600 ms for the render thread to latch them; on the draw thread it
	 * latches them directly. mIsClearFrame lets updateTexture latch on odd frames meanwhile.
	 */
	private void checkFrameUpdate()
	{
		if(mPutCount>mGetCount || (mUpdateTexPosition!=0 
			&& mUpdateTexPosition<mLastRenderPos)
				)
		{
			mIsClearFrame=true;
			sa.ps("d9: Found Frame IsAvaliable !! put=%d get=%d",mPutCount,mGetCount);			
			
			
			if(!g.isInDrawThread() || surfaceTexture==null)
			{
				if(mMcvVideoListender!=null && !mIsStop)
				{
					synchronized (crTexture) {
						int cc=0;
						while(cc<30)
						{
							if(mPutCount<=mGetCount)
								break;
							
							cc++;
						try {
							crTexture.wait(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						}
					}
				
					sa.ps("d9: Frame :get=%d,put=%d",mGetCount,mPutCount);
				}
			}
			else
			{				
				if(mPutCount==mGetCount)
				{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				synchronized (crPut) {
					while(mGetCount<mPutCount)
					{
						mGetCount++;
						surfaceTexture.updateTexImage();												
					}
				}
				
				sa.ps("d1:get=%d,put=%d",mGetCount,mPutCount);
				
			}
			
			mIsClearFrame=false;
			synchronized (crPut) {
				crPut.notify();
			}
		}
		
	}
			
	/**
	 * Sleeps in 10 ms steps until wall time is within 15 ms of the frame's pts, except in action
	 * mode, then trims the gap from the last render. e.g. next 1,040,000 µs, last 1,000,000 µs and
	 * 30 ticks since gives dt 8, so it sleeps 8000 µs; gaps outside 1–200 are ignored.
	 */
	private void sleepRender(long nextRenderTime,long beginTime,long pausetime)
	{
		long nextRenderTime2=nextRenderTime/1000;
		
		if(this.mVideoAni==null)
		{
			if(nextRenderTime2<System.currentTimeMillis()-beginTime-pausetime)
				return;					
			while(System.currentTimeMillis()-beginTime-pausetime<nextRenderTime2-15)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	
		if(!this.mIsDoSkip && this.mLastRenderTick!=0)
		{
			if(mLastRenderPos>0 && nextRenderTime>mLastRenderPos)
			{
				long dt=(nextRenderTime-mLastRenderPos)/1000 - (sa.GetTickCount()-mLastRenderTick)-2;
				if(dt>1 && dt<200)
				{
					g.getPlayer().usleep((int)(dt*1000));
				}
			}
		}
	}
	
	/**
	 * Enables the alternative play modes; when false, renderBuffer always paces by pts.
	 */
	protected boolean mIsOpenVideoMode=false;

}
