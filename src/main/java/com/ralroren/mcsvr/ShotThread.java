/*
 * Turns raw ARGB screen frames into JPEG images on a worker thread. putScreenShot hands over the
 * latest buffer under crBuf. run polls every 50 ms, copies that buffer into a reused bitmap,
 * scales it down when an output size is set and smaller, compresses it at quality 60 into m_baos,
 * and passes the bytes to the listener. crShot guards the bitmap and the output stream against
 * checkShot, which resends the last image if it is less than 200 ms old.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ShotThread extends Thread {
	
	private Bitmap mShotBmp = null;
	private int mShotBmpWidth = 0;
	private int mShotBmpHeight = 0;
	private long mLastShotTick = 0;
	/**
	 * Holds the latest JPEG; it is replaced when the frame size changes and set to null after the
	 * loop ends.
	 */
	private ByteArrayOutputStream m_baos = new ByteArrayOutputStream();
	private Object crShot = new Object();
	private final Object crBuf = new Object();
	volatile boolean mIsStop = false;
	/**
	 * Set by putScreenShot and cleared by run; only the newest frame is kept, so frames arriving
	 * between two polls are dropped.
	 */
	volatile boolean mIsShotBuf = false;
	volatile boolean mIsRuning = false;
	
	interface ShotListener {
		boolean onCutShotBmp(Bitmap sbmp);		// 返回已截图,默认替换后进行压缩。如果返回true，则不进行处理
		void onScreenShotEnd(ByteArrayOutputStream baos, int bmpw, int bmph);		// 收到编码后的图片 
	}
	ShotListener mShotListener = null;
	
	/**
	 * Target size; scaling happens only when both values are nonzero and at least one is smaller
	 * than the frame.
	 */
	int mShotOutWidth = 0;
	int mShotOutHeight = 0;
	
	public void setShotListener(ShotListener sl) {
		mShotListener = sl;
	}

	@Override
	public void run() {
		setName("shot");
		mIsRuning = true;
		while (!mIsStop) {
			if (mIsShotBuf && !mIsPause) {
				// 有截图要处理
				ByteBuffer argb;
				int imgw;
				int imgh;
				// Reads the frame fields as one consistent set and clears the flag, so the same
				// frame is not processed twice.
				synchronized (crBuf) {
					mIsShotBuf = false;
					argb = m_argb;
					imgw = m_imgw;
					imgh = m_imgh;
				}
				// A change in size discards the bitmap and the stream so that both are rebuilt at
				// the new size below.
				if (mShotBmp != null && (mShotBmpWidth != imgw || mShotBmpHeight != imgh)) {
					synchronized (crShot) {
						mShotBmp.recycle();
						mShotBmp = null;
						if (m_baos != null) {
							try {
								m_baos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							m_baos = null;
						}
					}
				}
				if (mShotBmp == null) {
					mShotBmp = Bitmap.createBitmap(imgw, imgh, Bitmap.Config.ARGB_8888);
					mShotBmpWidth = imgw;
					mShotBmpHeight = imgh;
					m_baos = new ByteArrayOutputStream();					
				}
				if (mShotBmp != null) {
					// Rewinds the buffer because copyPixelsFromBuffer reads from its current
					// position.
					argb.position(0);
					mShotBmp.copyPixelsFromBuffer(argb);
					Bitmap outbmp = mShotBmp;
					int outw = mShotBmpWidth;
					int outh = mShotBmpHeight;
					if (mShotOutWidth != 0 && mShotOutHeight != 0) {
						if (mShotOutWidth < mShotBmpWidth
								|| mShotOutHeight < mShotBmpHeight) {
							outbmp = BmpUtils.zoomBmp(mShotBmp, mShotOutWidth, mShotOutHeight, true);
							outw = outbmp.getWidth();
							outh = outbmp.getHeight();
						}
					}
		
					// 回调已处理的图片，不做压缩
					if (mShotListener == null || !mShotListener.onCutShotBmp(outbmp)) {
						synchronized (crShot) {
							m_baos.reset();
							outbmp.compress(Bitmap.CompressFormat.JPEG, 60, m_baos);
							@SuppressWarnings("unused")
							int olen = m_baos.size();
							mLastShotTick = sa.GetTickCount();
						}
						if (mShotListener != null)
							mShotListener.onScreenShotEnd(m_baos, outw, outh);
					}
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (mShotBmp != null) {
			synchronized (crShot) {
				mShotBmp.recycle();
				mShotBmp = null;
				try {
					m_baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_baos = null;				
			}
		}
		mIsRuning = false;
	}
	
	public void Stop() {
		mIsStop = true;
		// The calling thread waits up to about 100 ms for run to finish, then interrupts the shot
		// thread if it is still running.
		for (int i = 0; i < 10; ++i) {
			if (!mIsRuning)
				break;
			try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mIsRuning) {
    		sa.ps("d9:found shot running.");
			this.interrupt();
		}
		
	}
	
	
	public boolean checkShot() {
		long tk = sa.GetTickCount();
		// Resends the last JPEG only when one exists and was made less than 200 ms ago; returns
		// whether it did.
		if (m_baos != null && mLastShotTick != 0) {
			if (tk - mLastShotTick < 200) {
				synchronized (crShot) {
					if (m_baos != null) {
						if (mShotListener != null)
							mShotListener.onScreenShotEnd(m_baos, mShotBmpWidth, mShotBmpHeight);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	ByteBuffer m_argb = null;
	int m_imgw = 0;
	int m_imgh = 0;
	
	/**
	 * The buffer is stored by reference and read later by run on its own thread.
	 */
	public void putScreenShot(ByteBuffer argb, int w, int h) {
		synchronized (crBuf) {
			m_argb = argb;
			m_imgw = w;
			m_imgh = h;
			mIsShotBuf = true;
		}
		
	}
	
	
	private boolean mIsPause = false;
	
	private void Pause() {
		mIsPause = true;
	}

	private void Resume() {
		mIsPause = false;
	}
}
