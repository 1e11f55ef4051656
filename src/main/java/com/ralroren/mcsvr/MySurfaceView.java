/*
 * Wraps a SurfaceView and tracks from its holder callbacks whether the surface can be drawn on.
 * lockCanvas gives a canvas only while the view is visible and the surface is ready, and it marks
 * a lock failure once it has been refused for more than 5 seconds in a row. unlockCanvas posts the
 * canvas and tries once more if posting throws.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback
{  
	private boolean isSurfaceOk = false;
	private boolean isError = false;
	private int backColor = Color.BLACK;
	private boolean isLockFailed = false, isNeedCheckId = true;
	private int lockstate = 0;
	private int id1 = -1;
	private Surface sf1 = null;
	long m_beginTick=0;
	long m_lastLockTick=0;
	public MySurfaceView(Context context) 
	{
		super(context);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}
	public void surfaceCreated(SurfaceHolder holder) 
	{
		isNeedCheckId = true;
		m_beginTick = new Date().getTime();
		m_lastLockTick=0;
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Readiness is set on the first size or format callback, not on creation, so locking waits
		// for surfaceChanged.
		this.isSurfaceOk = true;
		sa.ps("surface ok");
	}
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		sa.ps("surface destroy");
		this.isSurfaceOk = false;
		isNeedCheckId = false;
	}

	/**
	 * Reads the surface's generation id through reflection; returns -1 for a null surface and 0
	 * when the reflective call fails.
	 */
	public int getSurfaceId(Surface sf)
	{
		if (sf==null) return -1;
		Integer id=0;
		//getGenerationId
		try {
			Method method = Surface.class.getMethod("getGenerationId");  
			method.setAccessible(true); 
			try {
				id = (Integer) method.invoke(sf);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return id;
	}
		
	public boolean IsSurfaceOk()
	{
		return isSurfaceOk;
	}
	public boolean isLockFailed()
	{
		return isLockFailed;
	}
	public Canvas lockCanvas() 
	{
		long t = new Date().getTime();
		
		if (getVisibility()!=View.VISIBLE) {
			return null;
		}
		// m_lastLockTick marks the start of a failing stretch and goes back to 0 after a
		// successful lock. Example: a refused call at t=1000 stores 1000; a refused call at 6001
		// is 5001 ms later, so lockFailed is set, and lockstate keeps that from happening again.
		if (this.m_lastLockTick==0) {
			m_lastLockTick = t;
		}
		sa.ps("dd1");
		if (this.isSurfaceOk == false) 
		{   sa.ps("dd1 no ok");
			// 超过5秒仍无法锁定则标记失败
			if (lockstate == 0 && m_lastLockTick!=0 && t - m_lastLockTick > 5000) 
			{
				lockstate = 1;
				isLockFailed = true;
			}
			return null;
		}
		sa.ps("dd1 ok");
		m_lastLockTick=0;
		return getHolder().lockCanvas();
		
	}
	public void unlockCanvas(Canvas canvas)	
	{
		if (canvas != null)
		{
			try
			{
				getHolder().unlockCanvasAndPost(canvas);
			} 
			catch (Exception e) 
			{
				// isError records that posting failed once before the retry.
				isError = true;
			 	e.printStackTrace();
			 	try
				{
					getHolder().unlockCanvasAndPost(canvas);
				}
				catch (Exception exception)
				{
					System.out.println("------------------");
					exception.printStackTrace();
				}
			}
		}
	}
	public void setBackgroundColor(int color) 
	{
		this.backColor = color;
		// Only a colour that is not fully opaque changes the surface, putting it on top with a
		// transparent format; opaque colours are only stored.
		if (Color.alpha(this.backColor) != 255) 
		{
			this.setZOrderOnTop(true);
			this.getHolder().setFormat(PixelFormat.TRANSPARENT);
		}
	}
	protected void clearSurface(Canvas canvas) 
	{
		// CLEAR mode sets every pixel to fully transparent instead of blending over what is there.
		canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
	}
	
	public void release()
	{
	}
	@Override
	protected void onDraw(Canvas canvas) 
	{
	}
	public Paint paint_clear = null;
}
