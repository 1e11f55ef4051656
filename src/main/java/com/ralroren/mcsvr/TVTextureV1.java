/*
 * Feeds frames from an external HDMI-receiver service into an OpenGL texture. The constructor
 * wraps a new texture in a SurfaceTexture and Surface, doStart hands that Surface to the service
 * in a started Intent, and the frame listener counts frames that updateTexture later latches. The
 * start flag and the plug state set by the broadcast receiver are static, so every instance shares
 * one service session. Stop only stops the service when no started page still has video boxes;
 * otherwise it just hides this texture.
 */
package com.ralroren.mcsvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

public class TVTextureV1 extends  TVTexture implements SurfaceTexture.OnFrameAvailableListener {
	/**
	 * Registered once per process by the first instance built while an activity exists;
	 * releaseStatic clears it so a later instance registers again.
	 */
	static  MsgReceiver msgReceiver;
	/**
	 * -1 until the first plug broadcast arrives, then 1 for plugged or 0 for unplugged.
	 */
	static int mIsPluged=-1;
	/**
	 * Static, so one instance's doStart makes isStart true for every instance.
	 */
	static boolean m_isStart;

	boolean isSurfaceOk=false;

	Context mContext = null;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private int mTextureId = 0;
	private long mInitTick = 0;

	McvPage parentPage = null;
	boolean mIsVisible = true;
	int debug=0;
	long mPutCount =0;
	long mGetCount = 0;
	static boolean mIsAppFirstStart =true;

	private boolean mIsFrameAvailable=false;
	public TVTextureV1(final Context context) {
		super(context);
		mContext = context;

		mTextureId = g.getEglHelper().createTextureId();
		surfaceTexture = new SurfaceTexture(mTextureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);
		sa.ps("tv_102 init !! start="+m_isStart);

		if (g.getMcsvr()!=null && g.getMcsvr().getActivity() != null) {
			if (msgReceiver == null) {
				mInitTick = sa.GetTickCount();
				msgReceiver = new MsgReceiver();
			}
		}
	}

	@Override
	public void setParentPage(McvPage page) {
		parentPage = page;
	}

	@Override
	public boolean isStart() {
		return m_isStart;
	}

	@Override
	public void release() {
		Stop();
		if (surfaceTexture != null) {
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (mTextureId != 0) {
			g.getEglHelper().freeTexture(mTextureId);
			mTextureId = 0;
		}
	}

	@Override
	public void releaseStatic()
	{
		if (msgReceiver!=null)
		{
			try {
				g.getMcsvr().getActivity().unregisterReceiver(msgReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			msgReceiver=null;
		}
	}

	/**
	 * False while this page, or any started page of any Mcv, still has video boxes, since they all
	 * share the one running service.
	 */
	private boolean isCanStopRX()
	{
		if (parentPage!=null && parentPage.getVideoBoxCount()> 0)
			return false;
		int mcvCount = g.getPlayer().getMcvCount();
		for (int i=0;i<mcvCount;i++)
		{
			Mcv mcv = g.getPlayer().getMcv(i);
			if(mcv==null)
				continue;
			for (int j = 0; j < mcv.pagelist.size(); j++) {
				if (mcv.pagelist.get(j).isStarted() &&  mcv.pagelist.get(j).getVideoBoxCount() > 0)
					return false;
			}
		}

		return true;
	}

	@Override
	public void Stop() {
		if (isCanStopRX())
		{
			// The service is only told to stop when it is running; otherwise Stop1 does nothing,
			// because it also checks m_isStart.
			if (m_isStart == true) {
				dostop();
			}else{
				Stop1();
			}
		}else{
			Stop1();
		}
	}

	private void Stop1(){
		if (m_isStart == true) {
			System.out.println("stop hdmirx 2");
			setVisible(false);
		}
	}

	@Override
	public void setVisible(boolean is_visible) {
		mIsVisible = is_visible;
	}

	@Override
	public boolean isVisible() {
		return mIsVisible;
	}

	@Override
	public void doStart() {
		if (  surface==null)
			return ;

		if (m_isStart == true) {
			System.out.println("start hdmirx 2");
			return;
		}

		// With a cable already in, marking the state started lets dostop really stop any service
		// still running, then 300 ms pass before it is restarted with this Surface.
		if (mIsPluged == 1)
		{
			if (mIsAppFirstStart)
			{
				mIsAppFirstStart = false;
			}
			m_isStart=true;
			if (dostop()) {
				sa.ps("wait stop");
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sa.ps("wait stop2");
			}
		}

		m_isStart = true;

		System.out.println("start hdmirx");
		Intent intent = new Intent();
		if (McvPlayer.is3566()) {
			intent.setClassName("com.android.rockchip.camera2", "com.android.rockchip.camera2.HdmiRxPlayerService");
		} else {
			intent.setClassName("com.rtk.SourceIn", "com.rtk.SourceIn.HdmiRxPlayerService");
		}
		intent.putExtra("surface", surface);
		intent.putExtra("width", 0);
		intent.putExtra("height", 0);
		startService(g.getMcsvr().getActivity(), intent);
		debug=1;

	}

	void startService(Context cx,Intent intent)
	{
		// From API 26 a service started from the background must go through
		// startForegroundService.
		if (Build.VERSION.SDK_INT>=26)
			cx.startForegroundService(intent);
		else
			cx.startService(intent);
	}

	public  boolean dostop(){
		if (m_isStart == false) {
			sa.ps("not start, cancel stop");
			return false;
		}

		// Cleared before the activity check, so the shared state reads stopped even when no stop
		// request can be sent.
		m_isStart = false;

		System.out.println("stop hdmirx");
		if (g.getMcsvr()==null || g.getMcsvr().getActivity() == null) {
			return false;
		}

		Intent intent1 = new Intent();
		if (McvPlayer.is3566()) {
			intent1.setClassName("com.android.rockchip.camera2", "com.android.rockchip.camera2.HdmiRxPlayerService");
		} else {
			intent1.setClassName("com.rtk.SourceIn", "com.rtk.SourceIn.HdmiRxPlayerService");
		}

		g.getMcsvr().getActivity().stopService(intent1);

		try {
			Thread.sleep(200);
		}catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// True only when a stop request was sent, which tells doStart to wait.
		return  true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Callbacks from any other SurfaceTexture are ignored.
		if (surfaceTexture==this.surfaceTexture) {
			synchronized (this) {
				mPutCount++;
				this.mIsFrameAvailable=true;
			}
		}
	}

	@Override
	public void updateTexture() {
		// Example: with put 3 and get 1, the next two calls latch one frame each and later calls
		// do nothing until another frame arrives. updateTexImage must run on the thread holding
		// the texture's GL context.
		boolean latch = false;
		synchronized (this) {
			if (mGetCount<mPutCount) {
				mGetCount++;
				this.mIsFrameAvailable=false;
				latch = true;
			}
		}
		if (latch) {
			surfaceTexture.updateTexImage();
		}
	}

	@Override
	public int IsPluged()
	{
		return mIsPluged;
	}

	@Override
	public int getTextureId() {
		return mTextureId;
	}

	public class MsgReceiver extends BroadcastReceiver
	{
		public MsgReceiver()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HDMIRX_PLUGGED");
			sa.ps("d9: reg tv msg!!");
			// Creating the receiver also subscribes it, so the constructor alone is enough to
			// start receiving plug broadcasts.
			g.getMcsvr().getActivity().registerReceiver(this, filter);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra counts as unplugged.
			int plugtmp =intent.getBooleanExtra("state", false)? 1:0;
			mIsPluged = plugtmp;
			System.out.println("HDMI IN STATE ="+(plugtmp!=0));
		}
	}
}
