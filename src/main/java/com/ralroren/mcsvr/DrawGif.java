/*
 * Plays a GIF decoded with android.graphics.Movie inside a target rectangle on a Canvas. open()
 * decodes the file and resets playback, and setPos() and setScaletype() feed resizegif(), which
 * works out the scale and centring offsets. update() maps an outside animation clock onto a frame
 * time, applying the repeat count, delay and mode. draw() then renders that frame, so update()
 * must run before draw() each frame or the picture stays on frame 0. updateTex() separately keeps
 * a Tex and uploads a given bitmap into it.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DrawGif {
	private static final int DEFAULT_MOVIE_DURATION = 1000;	
	private int		repeatPlayCount = 1;
	private int		repeatDelayTime = 0;
	private int		repeatMode = 0;		//0:循环 1:停留 2:透明 
	private boolean	repeatInvisible = false;
	

	
	private Movie 	mMovie = null;
	/**
	 * Clock value that counts as time zero; it is set from the first update() after open().
	 */
	private long	mMovieStart=0;
	private int		mCurrentAnimationTime = 0;
	private float		mScaleX = 1;	//缩放
	private float		mScaleY = 1;	//缩放
	private boolean	isVisibleGif = true;
	private boolean	isHighSample = false;
	private String 			m_lastgif = "";
	private float			m_gifx = 0;
	private float			m_gify = 0;
	private int				m_giftimeMs = 0;	//gif播放一遍的时长
	
	private int				scaletype = 0;
	private float			width  = 100;
	private float			height = 80;
	private float			left   = 0;
	private float			top    = 0;
	private int				alpha = 0xff;
	
	private Paint 			paint = new Paint();
	
	private Tex				mTex = null;
	public void setScaletype(int scaletype)
	{
		this.scaletype = scaletype;
	}
	
	public float getWidth()
	{
		return this.width;
	}
	
	public float getHeight()
	{
		return this.height;
	}
	public void release()
	{
		if(mTex != null)
		{
			mTex.release();
			mTex = null;
		}
		mMovie = null;
	}
	
	public void setPos(float x,float y,float w,float h)
	{
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
		resizegif();
	}
	public int getRepeatDelayTime() {
		return repeatDelayTime;
	}

	public void setRepeatDelayTime(int repeatDelayTime) {
		this.repeatDelayTime = repeatDelayTime;
	}

	public boolean isRepeatInvisible() {
		return repeatInvisible;
	}

	public void setRepeatInvisible(boolean repeatInvisible) {
		this.repeatInvisible = repeatInvisible;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
	}

	public int getRepeatPlayCount() {
		return repeatPlayCount;
	}

	public void setRepeatPlayCount(int repeatPlayCount) {
		this.repeatPlayCount = repeatPlayCount;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public boolean isVisible()
	{
		return isVisibleGif;
	}
	
	/**
	 * Duration in ms; a reported 0 becomes 1000, and 1 to 200 ms is treated as a still image of
	 * 10000, e.g. 150 gives 10000.
	 */
	private int getGifDuration()
	{
		if(mMovie == null)
			return 0;
		int duration = mMovie.duration();

		if(duration == 0)
			duration = DEFAULT_MOVIE_DURATION;
		else if(duration <= 200)		//200ms以内当成静图
			duration = 10000;
		return duration;
	}
	public boolean open(String file)
	{
		if(mMovie != null)
		{
			// Reopening the file that is already loaded keeps the current playback instead of
			// decoding again.
			if(file.equals(m_lastgif))
				return true;
		}
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(new File(file)), 64*1024);
	        is.mark(2048*128);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mMovie = Movie.decodeStream(is);
		try {
			if(is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(mMovie == null)
			return false;
		
		int w = mMovie.width();
		// A decoded movie with zero width counts as a failed load.
		if(mMovie.width() == 0)
		{
			return false;
		}
		m_giftimeMs = getGifDuration();
		m_lastgif = file;
		isVisibleGif = true;
		resizegif();
		// Together with isFirst, this makes the next update() take its clock value as the new
		// start.
		mMovieStart = 0;
		mCurrentAnimationTime = 0;
		isFirst = true;
		mIsPlayEnd = false;
		
		return true;
	}
	
	public boolean isPlayEnd()
	{
		return mIsPlayEnd;
	}

	
	private void resizegif()
	{
		if (mMovie == null)
			return;
		
		
		float destw = this.width;
		float desth = this.height;
		if (mMovie.width() == 0)	//为0则未加载
		{
			mScaleX = 1;
			mScaleY = 1;
			m_gifx = 0;
			m_gify = 0;
			return;
		}
		int gifw = mMovie.width();
		int gifh = mMovie.height();

		// Type 1 stretches each axis on its own; any other type fits the whole GIF with equal
		// scales and centres it.
		if(scaletype == 1)		//拉伸
		{
			m_gifx = 0;
			m_gify = 0;
			mScaleX = destw / (float) gifw;
			mScaleY = desth / (float) gifh;
		}
		else
		{
			float scx = (float) gifw / destw;
			float scy = (float) gifh / desth;
			// The larger ratio wins, e.g. a 200x100 GIF into 100x80 gives ratios 2 and 1.25, scale
			// 0.5, size 100x50 and offsets 0 and 15.
			if(scx > scy)
				mScaleX = 1 / scx;
			else
				mScaleX = 1 / scy;
			mScaleY = mScaleX;
			scx = gifw*mScaleX;
			scy = gifh*mScaleY;
			m_gifx = (destw - scx)/2;
			m_gify = (desth - scy)/2;
		}

	}
	
	private boolean isFirst = false;
	private boolean mIsPlayEnd = false;
	
	public void draw(Canvas canvas)
	{
		if (isVisibleGif == false)
			return;
		if (mMovie == null)
			return;
		mMovie.setTime(mCurrentAnimationTime);
		mLastAnimationTime = mCurrentAnimationTime;
		canvas.save();
		canvas.scale(mScaleX, mScaleY);


		if(paint.getAlpha() != alpha)
		{
			paint.setAlpha(alpha);
		}
		// Positions are divided by the scale because the canvas is already scaled, e.g. left 10 at
		// scale 0.5 is drawn at 20 and lands at 10.
		float xx = (left + m_gifx)/mScaleX;
		float yy = (top + m_gify)/mScaleY;

		//先清为透明
		canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
		
		mMovie.draw(canvas, xx, yy, paint);
		canvas.restore();
		
		
	}
	private long mLastAnimationTime;
	
	public void update(long animationTime)
	{
		if(isFirst)
		{
			isFirst = false;
			mMovieStart=animationTime;
		}
		long movieDuration = getGifDuration();
		if(movieDuration == 0)
			return;
		long delta = animationTime - mMovieStart;
		// Set after one full duration whatever the repeat mode, and cleared only by open().
		if(delta >= movieDuration)
		{
			mIsPlayEnd = true;
		}
		
		// Mode 2 stops advancing after one play, leaving the last computed frame, and hides it if
		// repeatInvisible is set.
		if(repeatMode == 2)
		{
			if(delta > movieDuration)
			{
				if(repeatInvisible)
					isVisibleGif = false;
				return;
			}
		}
		int relativeMovieTime;
		if(repeatDelayTime == 0)
			relativeMovieTime = (int)(delta % movieDuration);
		else
		{
			// One cycle is count plays plus a pause, e.g. 1000 ms, count 2 and delay 500 give
			// 2500; delta 2700 maps to 200.
			relativeMovieTime = (int)(delta % (repeatPlayCount*movieDuration + repeatDelayTime));
			if(repeatInvisible)
			{
				// In that example, 2000 to 2499 falls in the pause and hides the GIF when
				// repeatInvisible is set.
				if(relativeMovieTime >= (int)(repeatPlayCount*movieDuration))
					isVisibleGif = false;
				else if(isVisibleGif == false)
				{
					// Leaving the pause restarts the clock here, so the next cycle begins at frame
					// 0.
					isVisibleGif = true;
					mMovieStart = animationTime;
					relativeMovieTime = 0;
				}
				
			}
			
			relativeMovieTime = relativeMovieTime % (int)movieDuration;
		}
		
		mCurrentAnimationTime = relativeMovieTime;
	}

	public void updateTex(Bitmap bitmap)
	{
		
		// The Tex is created once, on first use, with an id from createTextureId(); later calls
		// only upload a non-null bitmap once isTexOk() holds.
		if(mTex == null)
		{
			sa.ps("d9: update gif tex");
			int id1 = g.getEglHelper().createTextureId();

			mTex = new Tex();
			this.mTex.setTexid(id1);
				
		}
		if(bitmap != null && mTex.isTexOk())
		{
			g.getEglHelper().updateTexture(this.mTex.texid, bitmap);

		}
	}
	public Tex getTex() {
		return mTex;
	}
	
	public int getGifTimeMs()
	{
		return m_giftimeMs;
	}
}
