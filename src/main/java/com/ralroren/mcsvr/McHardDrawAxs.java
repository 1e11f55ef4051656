/*
 * Decodes card-set messages from the server into drawing on the inherited m_canvas, or into
 * screen-shot commands for a connected client. checkHard takes a buffer from m_mcvSvr, switches
 * hard mode on once, hands the buffer to procMsg and then releases it. Each message holds a 2-byte
 * length, a pattern byte and a payload from offset 3. procMsg picks a drawParttern method or a
 * shot command by pattern, all under the player's draw lock, and then posts the canvas. One Paint
 * and one Rect are reused by every draw method.
 */
package com.ralroren.mcsvr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class McHardDrawAxs extends McHardDraw 
{
	public McHardDrawAxs() {
		mPaint=new Paint();
		rt=new android.graphics.Rect();
	}
	@Override
	public void checkHard(){
		// A null buffer means there is nothing to process, and the early return also skips
		// endCardSetMsgBuf.
		byte[] msgbuf= McSvrActivity.m_mcvSvr.beginCardSetMsgBuf();
		if(msgbuf==null){
			return;
		}
		// Hard mode is restarted only for the first message while mIsHartStart is false, ending
		// any previous session before starting a new one.
		if(!mIsHartStart){
			HardEnd();
			HardStart();
			mIsHartStart=true;
		}
		procMsg(msgbuf);
		// Runs even when procMsg returns early, so each non-null buffer from beginCardSetMsgBuf is
		// released.
		McSvrActivity.m_mcvSvr.endCardSetMsgBuf();
	}
	void procMsg(byte[] msgbuf){	
		if(McSvrActivity.getMcvPlayer() == null)return;
		// The 3-byte header must be present before datalen and pattern are read.
		if(!hasBytes(msgbuf,0,3))return;
		// datalen is only logged; the pattern handlers bound their reads by msgbuf.length instead.
		short datalen=pt.buf2short(msgbuf, 0);
		byte pattern=msgbuf[2];
		sa.ps("axs draw datalen=%d mode=%d",datalen,pattern);
		// For drawing patterns the player is pointed at m_bmp, with mcv playback stopped first,
		// unless it already uses m_bmp or m_rk is zero.
		if(pattern==0||pattern==1||pattern==2||pattern==4){
			if(McSvrActivity.getPlayer() != null && McSvrActivity.getPlayer().getBmpMcnet()!=m_bmp && McSvrActivity.m_rk != 0){
				if(m_bmp==null)sa.ps("ERR1");
				McSvrActivity.stopMcv();
				McSvrActivity.getPlayer().setDrawMcnet(m_bmp);
			}
		}
		// postcanvas runs for every pattern, including 3, 14, 15 and unknown values, before the
		// lock is released.
		synchronized (McSvrActivity.getMcvPlayer().getDrawLock()) {
			// 0,1,2,4 draw; 3 leaves hard draw; 14/15 start/stop the AXS shot
			switch(pattern){
			case 0:
				mIsDrawing=true;
				drawParttern0(msgbuf,3);
				break;
			case 1:
				mIsDrawing=true;
				drawParttern1(msgbuf,3);
				break;
			case 2:
				mIsDrawing=true;
				drawParttern2(msgbuf,3);
				break;
			case 3:
                mIsDrawing=false;
				exitHardDraw();
				break;
			case 15:
				stopShot(msgbuf,3);
				break;
			case 14:
				startShot(msgbuf,3);
			break;
			case 4:
				mIsDrawing=true;
				drawParttern4(msgbuf,3);
				break;
			}
		    postcanvas();
		}
	}
	/**
	 * Reads four 2-byte fields as left, top, width and height; 10, 20, 30, 40 gives Rect(10, 20,
	 * 40, 60). Callers must first check that 8 bytes remain.
	 */
	void buf2rect(Rect r,byte[] buf,int off){
       		int l=pt.buf2short(buf, off);
        		off+=2;
        		int t=pt.buf2short(buf, off);
        		off+=2;
        		int w=pt.buf2short(buf, off);
        		off+=2;
        		int h=pt.buf2short(buf, off);
        		r.set(l, t, l+w, t+h);
	}
	/**
	 * Same 8-byte layout as buf2rect, but the last two fields are absolute right and bottom, used
	 * as the far end of a line.
	 */
	void buf2rectPos(Rect r,byte[] buf,int off){
       		int l=pt.buf2short(buf, off);
        		off+=2;
        		int t=pt.buf2short(buf, off);
        		off+=2;
        		int r2=pt.buf2short(buf, off);
        		off+=2;
        		int b=pt.buf2short(buf, off);
        		r.set(l, t, r2, b);
	}
	/**
	 * Comparing off with buf.length-n avoids int overflow in off+n; length 14, off 3 and n 11
	 * passes exactly.
	 */
	private static boolean hasBytes(byte[] buf,int off,int n){
		return buf!=null && off>=0 && n>=0 && off<=buf.length-n;
	}
	/**
	 * Three bytes give red, green and blue, and alpha is forced opaque: 0x12 0x34 0x56 gives
	 * 0xFF123456.
	 */
	int buf2color(byte[] buf,int off){
		int c= 0xff000000;
		c|=(buf[off+0]&0xff)<<16;
		c|=(buf[off+1]&0xff)<<8;
		c|=(buf[off+2]&0xff)<<0;
		return c;
	}
	/**
	 * The payload is an 8-byte rect plus a 3-byte color, 11 bytes in all, filled as one rectangle.
	 */
	void drawParttern0(byte[] buf,int off){
		Canvas canvas=m_canvas;
		if(canvas == null)return;
		if(!hasBytes(buf,off,11))return;
		buf2rect(rt,buf,off);
		off+=8;
		int c=buf2color(buf, off);
		off+=3;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(c);
		canvas.drawRect(rt, mPaint);
		sa.ps("draw rect0:c=%08X rt=%s off=%d",c,rt,off);
	}
	/**
	 * Fills a background rect as in pattern 0, then reads a count byte and a second color,
	 * followed by that many 8-byte rects filled in that color.
	 */
	void drawParttern1(byte[] buf,int off){
		Canvas canvas=m_canvas;
		if(canvas == null)return;
		if(!hasBytes(buf,off,11))return;
		buf2rect(rt,buf,off);
		off+=8;
		int c1=buf2color(buf, off);
		off+=3;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(c1);
		canvas.drawRect(rt, mPaint);
		sa.ps("draw rect:c=%08X rt=%s off=%d",c1,rt,off);

		if(!hasBytes(buf,off,4))return;
		int cnt=buf[off]&0xff;
		off++;
		int c2=buf2color(buf, off);
		off+=3;
		// The count is clamped to the whole 8-byte records left: length 30 with off at 18 allows
		// one rect, whatever the count byte says.
		cnt=Math.min(cnt,(buf.length-off)/8);
		mPaint.setColor(c2);
		for(int i=0;i<cnt;i++){
			buf2rect(rt,buf,off);
			off+=8;
			canvas.drawRect(rt, mPaint);
		}
	}
	/**
	 * Uses the same background, then a count, a color and one more byte, then 8-byte records, each
	 * drawn as a line from (left, top) to (right, bottom).
	 */
	void drawParttern2(byte[] buf,int off){
		Canvas canvas=m_canvas;
		if(canvas == null)return;
		if(!hasBytes(buf,off,11))return;
		buf2rect(rt,buf,off);
		off+=8;
		int c1=buf2color(buf, off);
		off+=3;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(c1);
		canvas.drawRect(rt, mPaint);

		if(!hasBytes(buf,off,5))return;
		int cnt=buf[off]&0xff;
		off++;
		int c2=buf2color(buf, off);
		off+=3;
		byte axs=buf[off];
		off++;
		cnt=Math.min(cnt,(buf.length-off)/8);
		mPaint.setColor(c2);
		for(int i=0;i<cnt;i++){
			buf2rectPos(rt,buf,off);
			off+=8;
			canvas.drawLine(rt.left, rt.top, rt.right, rt.bottom, mPaint);
		}
	}
	/**
	 * Draws the background as in pattern 0, then reads a count and 10-byte cells: an 8-byte rect,
	 * a mode byte and a player id byte.
	 */
	void drawParttern4(byte[] buf,int off){
		Canvas canvas=m_canvas;
		if(canvas == null)return;
		int color;
		int c2;
		if(!hasBytes(buf,off,11))return;
		buf2rect(rt,buf,off);
		off+=8;
		int c1=buf2color(buf, off);
		off+=3;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(c1);
		canvas.drawRect(rt, mPaint);

		if(!hasBytes(buf,off,1))return;
		int cnt=buf[off]&0xff;
		off++;
		cnt=Math.min(cnt,(buf.length-off)/10);
		// The text size is set before the font metrics are taken, so the metrics match the drawn
		// labels.
		mPaint.setTextSize(24.0f);
		//算文字的基准点
		float font_height=DrawUtils.getTextHeight(mPaint);
		float cur_base=DrawUtils.getTextBaseHeight(mPaint);
		for(int i=0;i<cnt;i++){
			buf2rect(rt,buf,off);
			off+=8;
			int mode=buf[off]&0xff;
			off++;
			// The low 4 bits of mode pick the color: 0 black, 1 red, 2 green, 3 blue, anything
			// else white. The second switch yields the same value, so the outline matches the
			// fill.
			switch(mode&0xf){
				case 0:
					color=0xff000000;break;
				case 1:
					color=0xffff0000;break;
				case 2:
					color=0xff00ff00;break;
				case 3:
					color=0xff0000ff;break;
				default:
					color=0xffffffff;break;
			}
			switch(mode&0xf){
				case 0:
					c2=0xff000000;break;
				case 1:
					c2=0xffff0000;break;
				case 2:
					c2=0xff00ff00;break;
				case 3:
					c2=0xff0000ff;break;
				default:
					c2=0xffffffff;break;
			}
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(color);
			canvas.drawRect(rt, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(c2);
			canvas.drawRect(rt, mPaint);

			// An id of 0 draws no label; a nonzero id is drawn in red as decimal text.
			int playid=buf[off]&0xff;
			off++;
			if(playid>0){
				float y=rt.centerY()-font_height/2+font_height-cur_base;
				String idstr=""+playid;
				float len=DrawUtils.getTextWidth(mPaint, idstr);
				// Centers the label horizontally: a cell 100 wide at left 0 with text 20 wide puts
				// x at 40.
				float x=rt.left+(rt.width()-len)/2;
				mPaint.setColor(Color.RED);
				canvas.drawText(idstr, x,y,mPaint);
			}
		}
	}

	/**
	 * Debug routine that blacks out a 256x256 area and draws a 46-pixel white line along the top
	 * edge, under the same lock as procMsg.
	 */
	void test(){
		if(McSvrActivity.getMcvPlayer() == null)return;
		synchronized (McSvrActivity.getMcvPlayer().getDrawLock()) {
			Canvas canvas=m_canvas;
			if(canvas == null)return;
			rt.set(0, 0, 256, 256);

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xff000000);
			canvas.drawRect(rt, mPaint);
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(1.0f);
			mPaint.setColor(0xffffffff);
			sa.ps("test draw 46");
			canvas.drawLine(0, (float)0, 46, (float)0, mPaint);
			postcanvas();
		}
	}
	/**
	 * Sends cmd=1 with the client's local address and the 8-byte rect in left, top, width, height
	 * form. With no client, the payload is never read.
	 */
	void startShot(byte[] buf,int off){
		sa.ps("start shot for AXS ! host=%s",McSvrActivity.mAxsHostIP);
		ClientThread ct=McSvrActivity.m_mcvSvr.getAxsClient();
		if(ct==null){
			sa.ps("not found axs client");
			return;
		}
		sa.ps("found axs client:%s",ct.m_IP);		
		if(!hasBytes(buf,off,8))return;
		buf2rect(rt,buf,off);
		String cmd=String.format("cmd=1;ip=%s;left=%d;top=%d;width=%d;height=%d;",
				ct.m_LocalIP,rt.left,rt.top,rt.width(),rt.height() );// 1=start shot
		ct.SendSvrMsg(cmd,pt.msg_cm_shot);
	}
	/**
	 * When a client is found, sends cmd=2, stops the RGB shot, clears m_IsDisableMcv and restarts
	 * playback. Without a client, none of these steps run.
	 */
	void stopShot(byte[] buf,int off){
		sa.ps("stop shot for AXS! "+McSvrActivity.mAxsHostIP);
		ClientThread ct=McSvrActivity.m_mcvSvr.getAxsClient();
		if(ct==null){
			sa.ps("not found axs client");
			return;
		}
		sa.ps("found axs client:%s",ct.m_IP);		
		String cmd=String.format("cmd=2;ip=%s;",
				ct.m_LocalIP );// 2=stop shot
		ct.SendSvrMsg(cmd,pt.msg_cm_shot);
		McSvrActivity.m_mcvSvr.stopRgbShot();
		McSvrActivity.m_IsDisableMcv=false;
		McSvrActivity.PlayMcv();
	}
	/**
	 * Both fields are created once in the constructor and shared by all draw methods.
	 */
	Paint mPaint;
	Rect rt;
};
