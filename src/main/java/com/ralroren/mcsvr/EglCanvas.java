/*
 * Receives frames through an ImageReader that runs on its own looper thread and passes each frame
 * to a registered listener; a producer draws into the reader's Surface. init starts the thread,
 * which prepares a Looper and then creates the handler and reader while holding this object's lock
 * before it loops. release quits that looper, closes the reader and waits briefly for the loop to
 * return. The lock shared by release, the thread start-up and the image callback stops a closed or
 * replaced reader from being read. getSurface returns null until the thread has created the
 * reader, so a caller that uses it right after init can get null.
 */
package com.ralroren.mcsvr;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/*
用作 egl实现的canvas 这里只创建离屏不需要创建egl
 */
public class EglCanvas {
	private LooperThread mLooperThread = null;
	private ImageReader mImageReader = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private EglCanvasListener mEglCanvasListener = null;
	private Looper mLooper = null;
	/**
	 * Set under the object lock by release and checked under the same lock by the image callback
	 * and the thread start-up.
	 */
	private boolean mIsRelease = false;

	Handler mHandlerLooper = null;

	public void setEglCanvasListener(EglCanvasListener l) {
		 mEglCanvasListener = l;
	}

	private void initWidthImageReader() {
		if(mImageReader != null)
			return;
		sa.ps("dddd1a:%dx%d",mWidth,mHeight);
		mImageReader = ImageReader.newInstance(mWidth,mHeight,1,1); // format 1 = RGBA_8888, 1 image

		sa.ps("cw=%d ch=%d max=",mWidth,mHeight,mImageReader.getMaxImages());


		mImageReader.setOnImageAvailableListener(new Listener(), null); // null: callbacks run on this thread's looper
	}

	class Listener implements ImageReader.OnImageAvailableListener{

		@Override
		public void onImageAvailable(ImageReader reader) {
			Image img;
			synchronized (EglCanvas.this) {
				// After a resize a callback can still arrive from the old reader; comparing it
				// with the current reader drops that frame.
				if(mIsRelease || reader != mImageReader)
					return;
				img = reader.acquireNextImage();
			}
			// The listener takes ownership of the image and must close it; otherwise it is closed
			// here, because while a frame stays open the single-image reader cannot acquire the
			// next one.
			if(img != null) {
				try {
					if(mEglCanvasListener != null)
						mEglCanvasListener.onImageAvailable(img);
					else
						img.close();
				}
				catch (Exception e) {
					e.printStackTrace();
					img.close();
				}
			}

		}
	};

	public boolean isInit() {
		return mLooperThread != null;
	}

	public void init(int w,int h) {
		// Calling init again with the same size does nothing, while a new size releases the old
		// thread and reader first.
		if(mLooperThread != null && !mIsRelease) {
			if(w == mWidth && h == mHeight)
				return;
			release();
		}
		mWidth = w;
		mHeight = h;
		mIsRelease = false;

		mLooperThread = new LooperThread();
		mLooperThread.start();
	}

	public void release() {
		synchronized (this) {
			mIsRelease = true;
			if(mHandlerLooper != null) {
				mHandlerLooper.getLooper().quit();
			}
			if(mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
			}
			if(mLooperThread != null)
				mLooperThread.mStopped = true;
		}

		if(mLooperThread != null) {
			mLooperThread.Stop();
		}
	}

	public Surface getSurface() {
		if(mImageReader == null)
			return null;
		return mImageReader.getSurface();
	}

	private class LooperThread extends Thread {
		private boolean misRunning = false;
		private boolean mStopped = false;
		public void run() {
			setName("looper");
			sa.pid("LooperThread");
			Looper.prepare();
			synchronized (EglCanvas.this) {
				// release may run before the thread reaches this point; mStopped is set under the
				// same lock, so the thread then exits without creating a reader.
				if(mStopped)
					return;
				mLooper = Looper.myLooper();
				mHandlerLooper = new Handler(mLooper);
				sa.ps("d9: dddd1 ");

				initWidthImageReader();
			}

			sa.ps("d9: dddd2 ");
			misRunning = true;
			Looper.loop();  //阻塞运行 直到Stop
			misRunning = false;
			sa.ps("d9: loop exit ");

		}
		public void Stop()
		{
			if(mHandlerLooper != null) {
				mHandlerLooper.removeCallbacksAndMessages(null); //先主动释放掉
				mHandlerLooper = null;
			}

			if(mLooper != null) {
				mLooper.quit();
				mLooper = null;
			}
			// Waits at most 20 × 20 ms = 400 ms for Looper.loop to return, then carries on whether
			// or not it has.
			if(misRunning) {
				int count=0;
				while(misRunning && count<20) {
					sa.ps("found loop runing .."+count);
					try {
						sleep(20);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public int getWidth(){return mWidth;}
	public int getHeight(){return mHeight;}

	public static interface EglCanvasListener {
		public void onImageAvailable(Image img);
	}

}
