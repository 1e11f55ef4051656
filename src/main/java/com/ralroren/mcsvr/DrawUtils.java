/*
 * Static Android drawing helpers, mostly for text: measuring strings, drawing a line of text into
 * a RectF that is rewritten to the area actually covered, and effect passes (shadow, 3D extrusion,
 * gradient, hollow, image fill, outline) that draw text, read the canvas bitmap back into an int
 * array, rewrite those pixels and store them again. Text drawing depends on static state set
 * beforehand: setFontVertical picks a horizontal or one of two vertical layouts,
 * beginNumFont/endNumFont give digit runs their own size and colour, setDisableOffset skips metric
 * adjustment, and setTxtCutInfo receives per-character positions. Colour arithmetic, an animated
 * tiled border, mask layers and wrapped messages sit alongside. Because that state is static,
 * every caller shares it until it is changed back.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawUtils {
	public static int debug = 0;

	//================================输出字符====================================
	/****************************************
	* 功能：求输出一行字时的高度
	**************************************/
	public static float getTextHeight(Paint paint)
	{
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The ascent is negative and the descent positive, so the difference is the full line
		// height; ascent -28 with descent 7 gives 35.
		return fm.descent - fm.ascent;
	}
	


	/**** 功能：求输出一行字时的最小高度 *****/
	public static float getTextHeightMin(Paint paint)
	{
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Returns the same descent-minus-ascent span as getTextHeight(Paint).
		return fm.descent-fm.ascent;
	}
	public static float getTextBaseHeight(Paint paint)
    { 
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The descent is the distance below the baseline; DrawTxtX subtracts it from the line
        // height to place the baseline inside a line box.
        return fm.descent;
    }
	
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	public static float getTextOffsetY(Paint paint)
	{
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The bottom terms cancel, so the result equals -fm.top, the distance from the top of the
        // font's glyph bounds down to the baseline.
        return (fm.bottom-fm.top-fm.bottom);
	}
	
	public static float getTextWidth(Paint paint, String s)
	{
		// Null or empty input yields 0 without calling measureText.
		if (s == null || s.length() == 0) return 0;
		return paint.measureText(s);
	}
	
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	public static float getTextWidthLine(Paint paint, String s){
		// Both '|' and '\n' split lines here and the widest piece wins: "ab|wxyz" measures "ab"
		// and "wxyz" and returns the larger width.
		if (s == null || s.length() == 0) return 0;
		float rc = 0;
		if (s.indexOf('|') >= 0 || s.indexOf('\n') >= 0) {
			int curpos = 0;
			for(int i=0; i<s.length(); i++) {
				if (s.charAt(i)=='|' || s.charAt(i)=='\n') {
					float cw = paint.measureText(s.substring(curpos, i));
					if (cw > rc) rc = cw;
					curpos = i+1;
				}
			}
			// A trailing separator leaves curpos equal to the length, so no empty final piece is
			// measured.
			if (curpos < s.length()) {
				float cw = paint.measureText(s.substring(curpos));
				if (cw > rc) rc = cw;
			}
		} else {
			rc = paint.measureText(s);
		}
		return rc;
	}
	
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	public static float getTextHeight(Paint paint, String s)
	{
		return getTextHeight(paint, s, 0);
	}
	
	public static float getTextHeight(Paint paint, String s, float space)
	{
		float h = getTextHeight(paint);
		// Only '\n' counts here, unlike getTextWidthLine which also splits on '|'.
		int n = sa.countof(s, '\n');
		if (n==0) return h;
		// n newlines give n+1 lines with n gaps between them: line height 20, two newlines and
		// space 4 give 20*3 + 2*4 = 68.
		return h * (n+1) + (n+1-1)*space;
	}
	
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	public static Rect getTextSize(Paint p, String text)
	{
		float h = getTextHeight(p);
		if (h > 0) sa.dbg();

		Rect rect = new Rect();
		// getTextBounds gives tight glyph bounds measured from the baseline, so top is usually
		// negative; text must not be null.
		p.getTextBounds(text, 0, text.length(), rect);
		return rect;
	}
	
	//-----------------------
	public static void DrawTxt(Canvas canvas, Paint p, String text, RectF paddr, boolean isdo)
	{
		// Passes bgcolor 0 and no letter spacing, so when isdo is true the canvas is cleared to
		// transparent before drawing.
		DrawTxt(canvas, p, text, paddr, isdo, 0, 0);
	}
	
	private static void drawText(Canvas canvas, String str, float x, float y, Paint paint, float rot_angle){
		// Rotating about the draw point and then rotating back by the opposite angle leaves the
		// canvas matrix as it was for later draws; angle 0 skips both.
		if (rot_angle!=0){
			canvas.rotate(rot_angle, x, y);
		}
		canvas.drawText(str, x, y, paint);
		if (rot_angle!=0){
			canvas.rotate(-rot_angle, x, y);
		}
	}
	
	/**
	 * When true, DrawTxtX uses paddr.top as the baseline itself, and number-font mode does not
	 * move the other segments down.
	 */
	private static boolean isDisableOffset;
	public static void setDisableOffset(boolean isdo){
		isDisableOffset = isdo;
	}
	
	private static float numsize;
	private static int   numcolor;
	private static boolean isNumFont;
	private static boolean isHtmlFont;
	/**
	 * paddr is both input and output: it gives the top-left to draw at and is rewritten to the
	 * area covered. Layout 1 goes to DrawTxtH, 2 to DrawTxtH2, any other value draws horizontally,
	 * splitting digit runs off when number-font mode is on.
	 */
	public static void DrawTxt(Canvas canvas, Paint p, String text, RectF paddr, boolean isdo, int bgcolor, float space)
	{
		if (m_isvertical==1) {
			DrawTxtH(canvas, p, text, paddr, isdo, bgcolor, false);
		} else if (m_isvertical==2){
			DrawTxtH2(canvas, p, text, paddr, isdo, bgcolor, false);
			
		} else {
			// "ab12.5cd" splits into "ab", "12.5" and "cd"; a '.' only stays inside a run that
			// began with a digit, so ".5" splits into "." and "5".
			if (isNumFont && text != null){
				// 把数字（含小数点）与其他文字分段
				List<String> slist = new ArrayList<String>();
				int tpos = 0;
				boolean first_num = false;
				for(int i=0; i<text.length(); i++){
					if (text.charAt(i)>='0' && text.charAt(i)<='9'){
						if (!first_num){
							first_num = true;
							if (i>tpos) slist.add(text.substring(tpos, i));
							tpos = i;
						}
					} else if (first_num && text.charAt(i)!='.') {
						slist.add(text.substring(tpos, i));
						first_num = false;
						tpos = i;
					}
				}
				// Whatever follows the last switch point, digits or not, becomes the final
				// segment.
				if (tpos<text.length()) {
					slist.add(text.substring(tpos, text.length()));
				}
				
				//-------------------------------
				RectF rct = new RectF();
				rct.set(paddr);
				float left = rct.left;
				float top = rct.top;
				float bottom = rct.bottom;
				int old_color = p.getColor();
				float old_size = p.getTextSize();
				
				float nh = 0;
				float ntop = top;
				// If digits use another size, non-digit segments are moved down by 0.8 of the
				// height difference so the two sizes roughly share a baseline: normal height 20,
				// digit height 30 and top 100 give ntop 108. A smaller digit size would give ntop
				// above top, which is clamped.
				if (numsize != 0 && numsize != old_size && !isDisableOffset){
					nh = getTextHeight(p);
					p.setTextSize(numsize);
					
					ntop = (int)((getTextHeight(p)-nh) * 0.8f + top);
					if (ntop<top) ntop = top;
				}
				
				
				int lx = 0;
				// With right alignment each segment is drawn at rct.left and rct.left then moves
				// left by that segment's width, so segments are visited from last to first.
				boolean isRight = (p.getTextAlign() == Paint.Align.RIGHT);
				//-------------------------------
				if (isRight){
					for(int i=slist.size()-1; i>=0; i--){
						String s = slist.get(i);
						
						float rct_right = rct.right;
						// Style depends on the first character only: above '9' uses the paint's
						// own size and colour, anything else, including punctuation or a space
						// that sorts below '9', uses the number size and colour.
						if (s.charAt(0) > '9') {
							if (numsize!=0 && numsize != old_size){
								p.setTextSize(old_size);
							}
							
							p.setColor(old_color);
							rct.top = ntop;
							// isdo is passed only for the first segment drawn, so the canvas is
							// cleared once before any text rather than between segments.
							DrawTxtX(canvas, p, s, rct, isdo && i==slist.size()-1, bgcolor, space);
						} else {
							if (numsize!=0 && numsize != old_size){
								p.setTextSize(numsize);
								nh = getTextHeight(p);
							}
							
							p.setColor(numcolor);
							rct.top = paddr.top;
							DrawTxtX(canvas, p, s, rct, isdo && i==slist.size()-1, bgcolor, space);
						}
						// rct.width() is the segment width because DrawTxtX sets rct.right to
						// rct.left plus what it drew.
						lx += rct.width();
						rct.left -= rct.width();
						// bottom keeps the lowest bottom of any segment, since digit and normal
						// segments can differ in height.
						if (rct.bottom > bottom) {
							bottom = rct.bottom;
						}
					}
				} else {
					for(int i=0; i<slist.size(); i++){
						String s = slist.get(i);
						
						if (s.charAt(0) > '9') {
							if (numsize!=0 && numsize != old_size){
								p.setTextSize(old_size);
							}
							
							p.setColor(old_color);
							rct.top = ntop;
							DrawTxtX(canvas, p, s, rct, isdo && i==0, bgcolor, space);
						} else {
							if (numsize!=0 && numsize != old_size){
								p.setTextSize(numsize);
								nh = getTextHeight(p);
							}
							
							p.setColor(numcolor);
							rct.top = paddr.top;
							DrawTxtX(canvas, p, s, rct, isdo && i==0, bgcolor, space);
						}
						lx += rct.width();
						rct.left += rct.width();
						if (rct.bottom > bottom) {
							bottom = rct.bottom;
						}
					}
				}
				// The result spans from the original left over the summed segment widths, from the
				// original top down to the lowest segment bottom.
				paddr.left = left;
				paddr.right = paddr.left + lx;
				paddr.top = top;
				paddr.bottom = bottom;

				//=======恢复
				p.setColor(old_color);
				p.setTextSize(old_size);
			} else {
				DrawTxtX(canvas, p, text, paddr, isdo, bgcolor, space);
			}
		}
	}
	
	/**
	 * Size 0 makes digits keep the paint's current size; the colour always applies to digit runs
	 * until endNumFont.
	 */
	public static void beginNumFont(int color, float size){
		 isNumFont = true;
		 numsize = size;
		 numcolor = color;
	}

	public static void endNumFont(){
		 isNumFont = false;
	}
	
	
	public static void beginHtmlFont(int color, float size){
		 // Only the flag is stored; the colour and size arguments are not kept.
		 isHtmlFont = true;
	}

	public static void endHtmlFont(){
		 isHtmlFont = false;
	}
	
	public static void drawText(Canvas canvas, String s, float x, float y, Paint paint) {
		// Only strings containing "<font " go through Html.fromHtml, and the parsed text is drawn
		// rather than the raw markup.
		if (isHtmlFont && s.indexOf("<font ")>=0) {
			CharSequence cs = Html.fromHtml(s);
			canvas.drawText(cs, 0, cs.length(), x, y, paint);
		} else {
			canvas.drawText(s, x, y, paint);
		}
	}

	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	private static float[] poslist = new float[200];
	private static float[] wlist = new float[100];

    /**
     * Draws one line with paddr.top as the top of the line box: baseline = top + line height -
     * descent, so top 10, ascent -28, descent 7 put the baseline at 38. paddr.right and bottom
     * become the drawn extent, clamped to the canvas.
     */
    public static void DrawTxtX(Canvas canvas, Paint p, String text, RectF paddr, boolean isdo, int bgcolor, float space)
    {
        if (isdo) {
        	// isdo wipes the whole canvas, not just paddr: colour 0 clears to transparent, any
        	// other colour replaces every pixel via SRC. This runs before the null-text check, so
        	// null text still clears.
        	if (bgcolor == 0){
        		canvas.drawColor(bgcolor, PorterDuff.Mode.CLEAR);  
        	} else {
				canvas.drawColor(bgcolor, PorterDuff.Mode.SRC);
        	}
        }
        if (text == null || text.length() == 0) return;

		float nw = getTextWidth(p, text);
		// In this mode only paddr.right is updated; paddr.bottom keeps its incoming value.
		if (isDisableOffset) {
			drawText(canvas, text, paddr.left, paddr.top, p);
			paddr.right = paddr.left+nw;
			return;
		}
        
        
        float nh = getTextHeight(p);
        float base_h = getTextBaseHeight(p);

        // A string that measures zero wide still gets a box one line height wide.
        if (nw == 0) nw = nh;
        
        // Italic text gets extra room on both sides and its start moves right by one margin: nh 35
        // gives a margin of 35*0.06+1.2 = 3.3 and 6.6 extra width.
        if (p.getTypeface()!=null && p.getTypeface().isItalic()){
            float offset = nh*0.06f+1.2f;
            nw += offset * 2;
            paddr.left += offset;
        }

        if (p.getTextSkewX()!=0) {
        	nw += nh*0.1f+1.2f;
        }
        p.getTextScaleX();
        
        if (text.length() == 0) {
            paddr.right = paddr.left + nw;
	    	paddr.bottom = paddr.top + nh;
            return;
        }

	    // With letter spacing each character is placed separately via drawPosText, advancing by
	    // its glyph width plus space; widths 10 and 12 with space 2 put the characters at left and
	    // left+12 and give right = left+26, trailing space included.
	    if (space != 0) {
	    	int n = text.length();
	    	// Growing wlist to 2n and poslist to 4n keeps poslist twice as long as wlist.
	    	if (n>wlist.length) {
	    		wlist = new float[n*2];
	    		poslist = new float[n*4];
	    	}
	    	p.getTextWidths(text, wlist);
	
	    	float left = paddr.left;
	    	float top = paddr.top + nh - base_h;
	    	for(int i=0; i<n; i++){
	    		poslist[i*2+0] = left;
	    		poslist[i*2+1] = top;
	    		left += wlist[i] + space;
	    	}
	    	paddr.right = left;
	    	paddr.bottom = paddr.top + nh;
	    	
	    	canvas.drawPosText(text, poslist, p);
	    	// Each call allocates fresh arrays of the text's length and fills one x and one width
	    	// per character, plus the line's vertical span, then sets isok.
	    	if (mTxtCutInfo != null){
	    		mTxtCutInfo.wlist = new float[text.length()];
	    		mTxtCutInfo.xlist = new float[text.length()];
	    		for(int i=0; i<mTxtCutInfo.wlist.length; i++){
	    			mTxtCutInfo.xlist[i] = poslist[i*2+0];
	    			mTxtCutInfo.wlist[i] = wlist[i];
	    		}
				mTxtCutInfo.y1 = (int)paddr.top;
				mTxtCutInfo.y2 = (int)paddr.bottom;
	    		mTxtCutInfo.isok = true;
	    	}
	    } else {
	    	float left = paddr.left;
	    	float top = paddr.top + nh - base_h;
	
	    	drawText(canvas, text, left, top, p);
	    	// Right uses nw, which includes any italic or skew margin, not the bare measured
	    	// width.
	    	paddr.right = paddr.left + nw;
	    	paddr.bottom = paddr.top + nh;

	    	if (mTxtCutInfo != null){
	    		mTxtCutInfo.wlist = new float[text.length()];
	    		mTxtCutInfo.xlist = new float[text.length()];
	    		// Without spacing the x positions are rebuilt by summing getTextWidths from the
	    		// line's left edge.
	    		p.getTextWidths(text, mTxtCutInfo.wlist);
	    		for(int i=0; i<mTxtCutInfo.wlist.length; i++){
	    			mTxtCutInfo.xlist[i] = left;
	    			left += mTxtCutInfo.wlist[i];
	    		}
				mTxtCutInfo.y1 = (int)paddr.top;
				mTxtCutInfo.y2 = (int)paddr.bottom;
	    		mTxtCutInfo.isok = true;
	    	}
	    	
	    }
    	
    	// The reported area is clamped to the canvas, so callers reading paddr back never get
    	// coordinates outside it.
    	if (paddr.right>canvas.getWidth()) {
    		paddr.right = canvas.getWidth();
    	}
    	if (paddr.bottom > canvas.getHeight()){
    		paddr.bottom = canvas.getHeight();
    	}
    	if (paddr.top < 0){
    		paddr.top = 0;
    	}
    	if (paddr.left < 0){
    		paddr.left = 0;
    	}
    }
    
    /**
     * 1 selects DrawTxtH and 2 selects DrawTxtH2 inside DrawTxt; any other value draws
     * horizontally, for every later call until changed.
     */
    private static int m_isvertical;
    
    public static void setFontVertical(int isvertical){
    	m_isvertical = isvertical;
    }
    
    /**
     * Characters advance left to right along x, each glyph drawn rotated -90 degrees about its
     * draw point. With offsetonly true nothing is drawn and only paddr is computed; canvas may
     * then be null, since the clear and clamp steps check for it.
     */
    public static void DrawTxtH(Canvas canvas, Paint p, String text, RectF paddr, 
    		boolean isdo, int bgcolor, boolean offsetonly)
    {
        if (isdo && canvas != null) {
            if (bgcolor == 0){
                canvas.drawColor(bgcolor, PorterDuff.Mode.CLEAR);
            } else {
                canvas.drawColor(bgcolor, PorterDuff.Mode.SRC);
            }
        }
        if (text == null || text.length() == 0) return;

    	float nw = getTextWidth(p, text);
    	float nh = getTextHeight(p);
    	float base_h = getTextBaseHeight(p);
    	
    	if (nw == 0) nw = nh;
        if (p.getTypeface()!=null && p.getTypeface().isItalic()) {
        	nw += (int)(nh*0.1f+1.2f);
        }
        if (p.getTextSkewX()!=0) {
        	nw += (int)(nh*0.1f+1.2f);
        }
    	
        if (text.length() == 0) {
        	paddr.right = paddr.left + nw;
        	paddr.bottom = paddr.top + nh;
        	return;
        }
        
        
        // h is the band height: 1.06 times the scaled line height, but no less than the average
        // character width; nh 35 at scale 1 gives 37.1, while 120 width over 3 characters raises
        // it to 40.
        float h = p.getTextScaleX() * nh * 1.06f;
        float y_inc = nw/text.length();
        if (h<y_inc) h = y_inc;
        
        float x = paddr.left + nh - base_h;
        float y = paddr.top+h - (int)(0.55f * base_h);
        
        // Characters whose code is below 'z' are drawn at the vertical centre of the incoming
        // paddr, others at y.
        float y0 = (paddr.top + paddr.bottom)/2;
    	// The extra gap is 15% of the average width, truncated, and halved for six or more
    	// characters: y_inc 40 gives 6, or 3 for a long string.
    	int inc = (int)(y_inc*0.15f);
    	if (text.length()>=6) inc /= 2;
    	if (inc<0) inc = 1;
    	
    	int nwid = 0;
        for (int i=0; i<text.length(); i++) {
        	float lw;
        	// A space advances nh/3 without drawing; other characters advance by the ascent part
        	// of the line (nh minus descent) plus inc.
        	if (text.charAt(i)==' ') {
        		lw = nh/3;
        	} else {
	            String st = ""+text.charAt(i);
	            float   yy = y;
	            if (text.charAt(i) < 'z') {
	                yy = y0;
	            }
	    		if (!offsetonly) drawText(canvas, st, x, yy, p, -90);
	    		lw = (nh - base_h)+inc;
        	}
    		x += lw;
    		// nwid is an int, so each float advance is truncated as it is added, while x keeps the
    		// fraction.
    		nwid += lw;
        }
        paddr.right = paddr.left + nwid;
        paddr.bottom = paddr.top + h;
    	if (canvas != null){
    		if (paddr.right>canvas.getWidth()) {
    			paddr.right = canvas.getWidth();
    		}
    		if (paddr.bottom > canvas.getHeight()){
    			paddr.bottom = canvas.getHeight();
    		}
    	}
    	if (paddr.top < 0){
    		paddr.top = 0;
    	}
    	if (paddr.left < 0){
    		paddr.left = 0;
    	}
    }

    /**
     * Like DrawTxtH except that characters with codes 30 to 130 are drawn upright at y and advance
     * by their own width plus 1 plus inc, while all others are rotated -90 degrees; every
     * character uses the same y.
     */
    public static void DrawTxtH2(Canvas canvas, Paint p, String text, RectF paddr, 
    		boolean isdo, int bgcolor, boolean offsetonly)
    {
        if (isdo && canvas != null) {
            if (bgcolor == 0){
                canvas.drawColor(bgcolor, PorterDuff.Mode.CLEAR);
            } else {
                canvas.drawColor(bgcolor, PorterDuff.Mode.SRC);
            }
        }
        if (text == null || text.length() == 0) return;

    	float nw = getTextWidth(p, text);
    	float nh = getTextHeight(p);
    	float base_h = getTextBaseHeight(p);
    	
    	if (nw == 0) nw = nh;
        if (p.getTypeface()!=null && p.getTypeface().isItalic()) {
        	nw += (int)(nh*0.1f+1.2f);
        }
        if (p.getTextSkewX()!=0) {
        	nw += (int)(nh*0.1f+1.2f);
        }
    	
        if (text.length() == 0) {
        	paddr.right = paddr.left + nw;
        	paddr.bottom = paddr.top + nh;
        	return;
        }
        
        
        float h = p.getTextScaleX() * nh * 1.06f;
        float y_inc = nw/text.length();
        if (h<y_inc) h = y_inc;
        
        float x = paddr.left + nh - base_h;
        float y = paddr.top+h - (int)(0.55f * base_h);
        
    	int inc = (int)(y_inc*0.15f);
    	if (text.length()>=6) inc /= 2;
    	if (inc<0) inc = 1;
    	
    	int nwid = 0;
    	boolean lastIsAscii = false;
        for (int i=0; i<text.length(); i++) {
        	float lw;
        	if (text.charAt(i)==' ') {
        		lw = nh/3;
        	} else {
	            char c = text.charAt(i);
	            if (c>=1*16+14 && c<=8*16+2) {
	                String st = ""+c;
    	    		drawText(canvas, st, x, y, p, 0);
	                float wlen = getTextWidth(p, st);
	                lw = inc + (wlen+1);
	                
	                lastIsAscii = true;
	            } else {
	            	// On the switch from an upright run to a rotated character, half a line height
	            	// is added to both x and nwid before drawing.
	            	if (lastIsAscii == true) {
	            		lw = nh/2;
	            		x += lw;
			    		nwid += lw;
	            	}
	                lastIsAscii = false;
            		drawText(canvas, ""+c, x, y, p, -90);
	    			lw = (nh - base_h)+inc;
	            }
        	}
    		x += lw;
    		nwid += lw;
        }
        paddr.right = paddr.left + nwid;
        paddr.bottom = paddr.top + h;
    	if (canvas != null){
    		if (paddr.right>canvas.getWidth()) {
    			paddr.right = canvas.getWidth();
    		}
    		if (paddr.bottom > canvas.getHeight()){
    			paddr.bottom = canvas.getHeight();
    		}
    	}
    	if (paddr.top < 0){
    		paddr.top = 0;
    	}
    	if (paddr.left < 0){
    		paddr.left = 0;
    	}
    }

	//================================算法图形====================================
	
	public static void DrawTxt_Null(Bitmap bitmap, Canvas canvas, Paint p, String text, RectF paddr)
	{
    	DrawTxt(canvas, p, text, paddr, true);
	}
	
	public static void DrawTxt_Shadow(Bitmap bitmap, Canvas canvas, Paint p, String text, RectF paddr, 
    		float dx, float dy, float blurr, int shadow_color)
	{
		// A negative offset casts the shadow up or left, so the text start moves right or down by
		// the offset plus blur plus 2: dx -3 with blur 4 moves left by 9.
		if (dx<=0) paddr.left += -dx + blurr+2;
		if (dy<=0) paddr.top += -dy + blurr+2;
    	// The shadow layer stays set on the paint after return.
    	p.setShadowLayer(blurr, dx, dy, shadow_color);
    	
    	DrawTxt(canvas, p, text, paddr, true);

    	// paddr then becomes the total area from the origin: a zero offset adds blur on both sides
    	// plus 4, a positive one adds offset plus blur plus 2, and negative offsets were covered
    	// by the shift before drawing.
    	paddr.left = paddr.top = 0;
		if (dx==0) {
			paddr.right += blurr + blurr+4;
		} else if (dx>0) {
			paddr.right += dx + blurr+2;
		}
		if (dy==0) {
			paddr.bottom += blurr + blurr+4;
		} else if (dy>0) {
			paddr.bottom += dy + blurr+2;
		}
	}
	
	/**
	 * Copies rect's pixels into a new array with a transparent border of offset pixels on every
	 * side and row stride w: a 100x40 rect with offset 3 gives a 106x46 array, with the rect's
	 * first pixel at index 3*106+3. Bitmap.getPixels throws if rect lies outside the bitmap.
	 */
	public static int[] getBmpPixels(Bitmap bitmap, Rect rect, int offset){
		int w = rect.width()+offset*2;
		int[] bmp_pixels = new int[w * (rect.height()+offset*2)];
		Arrays.fill(bmp_pixels, 0);
		
		bitmap.getPixels(bmp_pixels, offset*w+offset, w, rect.left, rect.top, rect.width(), rect.height());
		return bmp_pixels;
	}
	

	
	/**
	 * The eight neighbour offsets, starting straight up and going clockwise with y growing
	 * downward; DrawTxt_3D uses the index as its extrusion direction.
	 */
	static int[] cx = {0, 1, 1, 1, 0,-1,-1,-1};
	static int[] cy = {-1,-1, 0, 1, 1, 1, 0,-1};
	/**
	 * True when any of the eight neighbours has zero alpha; x and y must be at least one pixel
	 * inside the array.
	 */
	static boolean IsEdgePoint(int[] bmp_pixels, int w, int x, int y){
		for (int i=0; i<8; i++){
			if ((bmp_pixels[(y+cy[i])*w + (x+cx[i])] & 0xff000000)==0){
				return true;
			}
		}
		return false;
	}
	
	public static void setRect(Rect n, RectF r){
		// Casting truncates toward zero, so fractional edges are cut rather than rounded.
		n.left = (int)r.left;
		n.top = (int)r.top;
		n.right = (int)r.right;
		n.bottom = (int)r.bottom;
	}
	
	public static class TBorderRect {
		float angle;
		float pos1;
		float pos2;
		RectF outRect;
		RectF uvRect;
	}
	
	/**
	 * Tiles four bitmap strips of thickness d around the rectangle, one tile every interv pixels,
	 * scrolled by move_pos along the perimeter. bmpList[0] runs down the left edge, [1] right
	 * along the bottom, [2] up the right edge, [3] left along the top; the tile overhang at the
	 * end of one edge carries onto the next.
	 */
	public static void DrawBorderBmp(Canvas canvas, Paint paint, float left, float top, float right, float bottom, 
			Bitmap[] bmpList, int d, float move_pos, float interv, boolean isa, int[] rectpos, int poslen){
		
		float w = right - left;
		float l = (w + bottom - top)*2;
		// l is the perimeter, reused later as a loop variable; move_pos is negated and wrapped
		// into [0, l): w 100 and h 50 give l 300, and move_pos 40 becomes 260.
		move_pos = -move_pos % l;
		
		
		if (move_pos < 0) {
			move_pos += l;
		}
		
		float h2 = bottom-top;
		// Perimeter distance at which each edge starts, in the order left, bottom, right, top: h
		// 50 and w 100 give 0, 50, 150, 200, 300.
		float[] vecpos = new float[5];
		vecpos[0] = 0;
		vecpos[1] = vecpos[0] + h2;
		vecpos[2] = vecpos[1] + w;
		vecpos[3] = vecpos[2] + h2;
		vecpos[4] = vecpos[3] + w;
		float fd = d;
		
		int p;
		// Finds the edge containing move_pos; 260 lands on edge 3, whose range is 200 to 300.
		for(p=0; p<4; p++){
			if (move_pos >= vecpos[p] && move_pos < vecpos[p+1]) break;
		}
		if (p==4) p = 0;
		
		RectF a = new RectF();
		Rect rect = new Rect();
		// Offset into the starting edge: 260 - 200 = 60. The four passes begin at that edge and
		// wrap round via (p+i)%4.
		float cur_pos = move_pos - vecpos[p];
		for(int i=0; i<4; i++){
			// xx is the phase within one tile; each edge draws that partial tile first, cut from
			// the matching end of the bitmap, then whole tiles to the edge's end.
			float xx = cur_pos % interv;
			int ppos = (p+i)%4;
			int bbw = bmpList[ppos].getWidth();
			int bbh = bmpList[ppos].getHeight();

			// 左边，从上往下
			if (ppos==0){
				// The source part is scaled to the partial length: interv 20, xx 5 and bitmap
				// height 40 take the bottom 10 rows, rows 30 to 40, into a 5-pixel strip at the
				// top.
				int bx = (int)(xx/interv * bbh);
				float seg;
				if (xx>=h2) {
					seg = h2;
					cur_pos = xx - h2;
				} else {
					seg = xx;
					cur_pos = 0;
				}
				setWH(rect, 0, bbh-bx, bbw, (int)(seg/interv * bbh));
				setWH(a, left, top, fd, seg);
				drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				
				float step;
				// Full tiles follow; the last is cut to the remaining length with its source
				// scaled to match, and the overshoot end - h2 carries into the next edge as
				// cur_pos.
				for (l = seg; l < h2; l += step) {
					float end = l + interv;
					if (end > h2) {
						cur_pos = end - h2;
						step = h2 - l;
					} else {
						step = interv;
					}
					setWH(rect, 0, 0, bbw, (int)(step/interv * bbh));
					setWH(a, left, top+l, fd, step);
					drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				}
			} else {
				// xx has already taken in the carry, so cur_pos is cleared and each edge block
				// sets it again from its own overshoot.
				cur_pos = 0;
			}
			// 底边，从左往右
			if (ppos==1){
				// The bottom edge takes its partial tile from the right end of the bitmap and then
				// tiles rightward from left.
				int bx = (int)(xx/interv * bbw);
				float seg;
				if (xx>=w) {
					cur_pos = xx - w;
					seg = w;
				} else {
					seg = xx;
				}
				
				setWH(rect, bbw - bx, 0, (int)(seg/interv * bbw), bbh);
				float y = bottom - fd;
				setWH(a, left, y, seg, fd);
				drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				
				float step;
				for (l = seg; l < w; l += step) {
					float end = l + interv;
					if (end > w) {
						cur_pos = end - w;
						step = w - l;
					} else {
						step = interv;
					}
					setWH(rect, 0, 0, (int)(step/interv * bbw), bbh);
					setWH(a, left+l, y, step, fd);
					drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				}
			}
			// 右边，从下往上
			if (ppos==2){
				// The right edge runs upward, so destination rects are placed from bottom - seg
				// and each full tile sits above the previous one.
				int bx = (int)(xx/interv * bbh);
				float seg;
				if (xx>=h2){
					cur_pos = xx - h2;
					seg = h2;
				} else {
					seg = xx;
				}
				
				int bs = (int)(seg/interv * bbh);
				setWH(rect, 0, bx - bs, bbw, bs);
				float x = right - fd;
				setWH(a, x, bottom - seg, fd, seg);
				drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				
				float step;
				for (l = seg; l < h2; l += step) {
					float end = l + interv;
					if (end > h2) {
						cur_pos = end - h2;
						step = h2 - l;
					} else {
						step = interv;
					}
					int bxx = (int)(step/interv * bbh);
					setWH(rect, 0, bbh - bxx, bbw, bxx);
					setWH(a, x, bottom - l - step, fd, step);
					drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				}
			}
			// 顶边，从右往左
			if (ppos==3){
				int bx = (int)(xx/interv * bbw);
				// On the top edge xx itself is cut to the edge width and used as the first segment
				// length.
				if (xx>=w){
					cur_pos = xx - w;
					xx = w;
				}
				
				int bs = (int)(xx/interv * bbw);
				setWH(rect, bx - bs, 0, bs, bbh);
				setWH(a, right - xx, top, xx, fd);
				drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				
				float step;
				for (l = xx; l < w; l += step) {
					float end = l + interv;
					if (end > w) {
						step = w - l;
						cur_pos = end - w;
					} else {
						step = interv;
					}
					int bxx = (int)(step/interv * bbw);
					setWH(rect, bbw - bxx, 0, bxx, bbh);
					// Tiles step leftward from the right corner, each taking the right-hand part
					// of the bitmap when cut short.
					setWH(a, right - l - step, top, step, fd);
					drawRect(canvas, bmpList[ppos], rect, a, paint, rectpos, poslen);
				}
			}
		}
		

	}
	
	/**
	 * rlist holds widths of consecutive horizontal bands ending at the first zero; band i's
	 * content is redrawn shifted left by the bands before it and down by i*h. rlist {100,100,0}
	 * with h 50 sends a rect at x 120..130 to x 20..30, 50 lower; rlist[0] == 0 means a single
	 * plain draw.
	 */
	public static void drawRect(Canvas canvas, Bitmap bitmap, Rect src, RectF des, Paint paint, int[] rlist, int h){
		if (rlist[0] == 0) {
			canvas.drawBitmap(bitmap, src, des, paint);
			return;
		}
		RectF xx = new RectF(des);
		int px = 0;
		for(int i=0; i<rlist.length && rlist[i] != 0; i++){
			if (des.left < px+rlist[i] && des.right > px){
				xx.left = des.left-px;
				xx.right = des.right-px;
				xx.top = des.top + i*h;
				xx.bottom = des.bottom + i*h;
				canvas.drawBitmap(bitmap, src, xx, paint);
			}
			px += rlist[i];
		}
	}
	
	/**
	 * TGtRect is assigned to a RectF here, so it is a RectF subclass; this one instance is reused
	 * by every tiled drawRect call.
	 */
	static TGtRect mTmpRect = new TGtRect();
	/**
	 * Fills des with a grid of small_w by small_h copies of src; the last row and column are not
	 * cut, so a 50-wide des with small_w 20 gets tiles at 0, 20 and 40, the last ending at 60.
	 */
	public static void drawRect(Canvas canvas, Bitmap bitmap, Rect src, RectF des, Paint paint, float small_w, float small_h){
		if (small_w == 0 || small_h == 0){
			canvas.drawBitmap(bitmap, src, des, paint);
			return;
		}
		RectF xx = mTmpRect;
		
		
		for(float py=des.top; py<des.bottom; py += small_h){
			for(float px = des.left; px<des.right; px += small_w){
				xx.set(px, py, px+small_w, py+small_h);
				canvas.drawBitmap(bitmap, src, xx, paint);
			}
		}
	}
	
	public static void setWH(Rect src, int x, int y, int w, int h){
		src.set(x, y, x+w, y+h);
	}
	
	public static void setWHF(Rect src, float x, float y, float w, float h){
		// Each edge is truncated after adding, so x 0.6 with width 0.6 gives left 0 and right 1.
		src.set((int)x, (int)y, (int)(x+w), (int)(y+h));
	}
	
	public static void setWH(RectF src, float x, float y, float w, float h){
		src.set(x, y, x+w, y+h);
	}
	
	public static void moveRect(Rect rect, float vx, float vy){
		// The compound assignment truncates each shifted edge to int, so 10 moved by 1.7 becomes
		// 11.
		rect.left += vx;
		rect.right += vx;
		rect.top += vy;
		rect.bottom += vy;
	}
	
	/**********************************************************
	3D立体效果
	canvas, p, text, paddr, 文字
	blurr: 深度
	color: 名字颜色
	back_color: 边颜色
	mode： 0～7 -- 按 cx/cy 的方向；8 -- 从中间到外
	**********************************************************/
	public static void DrawTxt_3D(Bitmap bitmap, Canvas canvas, Paint p, String text, RectF paddr, 
    		int blurr, int color, int back_color, int mode, int[] mask)
	{
		// Drawing with isdo true clears the canvas first, so the bitmap then holds only this text.
		DrawTxt(canvas, p, text, paddr, true);
    	
    	int w = (int)paddr.width();
    	int h = (int)paddr.height();
    	if (blurr<=0) blurr = 1;
    
    	Rect arect = new Rect();
    	setRect(arect, paddr);
    	
    	// The copy has a transparent border of blurr pixels, giving the extrusion room on every
    	// side; nw and nh are the padded size.
    	int[] bmp_pixels = getBmpPixels(bitmap, arect, blurr);
    	int nw = w+blurr*2;
    	int nh = h+blurr*2;
    	byte[] pixmap = new byte[nw*nh];
    	Arrays.fill(pixmap, (byte)0);

		// Row scan: bit 1 marks the first opaque pixel of each run, bit 2 the first transparent
		// pixel after a run.
		for(int y=0; y<nh; y++){
			boolean is_in = false;
			for(int x=0; x<nw; x++){
				int pos = y*nw + x;
				if ((bmp_pixels[pos] & 0xff000000)!=0) {
					if (is_in==false){
						is_in = true;
						pixmap[pos] |= 0x1;
					}
				} else {
					if (is_in==true){
						is_in = false;
						pixmap[pos] |= 0x2;
					}
				}
			}
		}
		

		// Column scan: bit 4 marks where a run starts from above, bit 8 the first transparent
		// pixel below a run.
		for(int x=0; x<nw; x++){
			boolean is_in = false;
			for(int y=0; y<nh; y++){
				int pos = y*nw + x;
				if ((bmp_pixels[pos] & 0xff000000)!=0) {
					if (is_in==false){
						is_in = true;
						pixmap[pos] |= 0x4;
					}
				} else {
					if (is_in==true){
						is_in = false;
						pixmap[pos] |= 0x8;
					}
				}
			}
		}
		
		// Where a marked pixel touches the next marked pixel only by its lower-left or lower-right
		// corner, its flags are copied into the empty left, right or lower neighbour so
		// consecutive outline pixels share an edge; updates are visible to later pixels in the
		// same scan.
		for(int y=1; y<nh-1; y++){
			for(int x=1; x<nw-1; x++){
				int pos = y*nw + x;
				if (pixmap[pos] != 0){
					if (pixmap[pos-1] == 0 && pixmap[pos+nw-1] != 0 && pixmap[pos+nw] == 0){
						if ((pixmap[pos] & 0x2) != 0){
							pixmap[pos-1] = pixmap[pos];
						} else {
							pixmap[pos+nw] = pixmap[pos];
						}
					} else if (pixmap[pos+1] == 0 && pixmap[pos+nw+1] != 0 && pixmap[pos+nw] == 0){
						if ((pixmap[pos] & 0x2) != 0){
							pixmap[pos+nw] = pixmap[pos];
						} else {
							pixmap[pos+1] = pixmap[pos];
						}
					}
				}
			}
		}
		
		int a = Color.alpha(color);
		int aa = Color.red(color);
		int ab = Color.green(color);
		int ac = Color.blue(color);
		// Shade table indexed by the flag bits: 60% of the colour, plus 20% each for bits 2 and 4,
		// capped at the colour; red 200 gives 120 with no bits, 159 with bit 2 and 198 with both.
		// Bits 1 and 8 do not change the shade.
		int[] c_list = new int[0x10];
		for(int i=0; i<0x10; i++){
			int a1 = (int)(aa*0.6f);
			int a2 = (int)(ab*0.6f);
			int a3 = (int)(ac*0.6f);
			if ((i&0x2) != 0){
				a1 += (int)(aa*0.19999999f);
				a2 += (int)(ab*0.19999999f);
				a3 += (int)(ac*0.19999999f);
			}
			if ((i&0x4) != 0){
				a1 += (int)(aa*0.19999999f);
				a2 += (int)(ab*0.19999999f);
				a3 += (int)(ac*0.19999999f);
			}
			
			if (a1 > aa) a1 = aa;
			if (a2 > ab) a2 = ab;
			if (a3 > ac) a3 = ac;
			
			c_list[i] = Color.argb(a, a1, a2, a3);
		}

		int dx, dy;			// 每一步的偏移
		int i_inc, j_inc;	// 扫描方向
		int mx, my;			// mode 8 的中心点
		// Modes 0 to 7 step along one cx/cy direction, scanning columns and rows in that
		// direction's sign. Mode 8 extrudes toward a point centred horizontally and half a height
		// below the image. Any higher mode returns with only the plain text drawn.
		if (mode < 8) {
			dx = cx[mode];
			dy = cy[mode];
			i_inc = (dx==0) ? 1 : dx;
			j_inc = (dy==0) ? 1 : dy;
			mx = 0;
			my = 0;
		} else if (mode == 8){
			mx = nw/2;
			my = nh/2 + nh;
			dy = 1;
			i_inc = 1;
			j_inc = 1;
			dx = 0;
		} else {
			return;
		}
		int i_end, j_end;
		int i_begin, j_begin;
		// The scan loops stop before the end index, so the last column and row in the scan
		// direction are skipped.
		if (i_inc>=0) {
			i_end = nw-1;
			i_begin = 0;
		} else {
			i_end = 0;
			i_begin = nw-1;
		}
		if (j_inc>=0) {
			j_end = nh-1;
			j_begin = 0;
		} else {
			j_end = 0;
			j_begin = nh-1;
		}
		
		int col = 0;
    	int blurr2 = blurr;
    	
    	// Mode 8 writes the padded pixels back first because it draws lines on the canvas, then
    	// reads the result into bmp_pixels and smooths it.
    	if (mode==8){
    		BmpUtils.setPixels(bitmap, bmp_pixels, 0, nw, 0, 0, nw, nh);
    		Paint p1 = new Paint();
    		p1.setAntiAlias(false);

    		// Pass 0 runs each row from the left edge to the centre and pass 1 from the right edge
    		// in, so lines from each half are drawn from the outside toward the middle.
    		for(int k=0; k<2; k++){
        		int col2 = 0;
	    		for(int row=0; row<nh; row++){
	    			int i_end2, i_begin2, i_mini;
	    			
	    			if (k==0) {
	    				i_end2 = nw/2+1;
	    				i_begin2 = 0;
	    				i_mini = 1;
	    			} else {
	    				i_end2 = nw/2;
	    				i_begin2 = nw-1;
	    				i_mini = -1;
	    			}
	    			
		    		if (back_color!=0){
		    			// With back_color set, the colour shades from color at the first text row
		    			// to back_color at the last: nh 50 and blurr 5 give color at row 5,
		    			// back_color at row 45 and an even mix at row 25; pixels with bit 8 use
		    			// the 70% darker col2.
		    			col = BlendColor(back_color, color, (float)(row-blurr*1)/(nh-blurr*1-blurr*1), false);
		    			col2 = MulColor(col, 0.7f, false);
		    		}
		    		for(int x=i_begin2; x!=i_end2; x+=i_mini){
		    			int pos = row*nw + x;
						if (pixmap[pos] !=0){
							
							
				    		if (back_color==0) col = c_list[pixmap[pos]];
				    		else {
				    			if ((pixmap[pos] & 0x8)!=0) {
				    				col = col2;
				    			} else {
				    				col = col;
				    			}
				    		}
				    		
				    		p1.setColor(col);
				    		
				    		float xx0 = mx-x;
					    	float yy0 = my-row;
					    	// ll0 scales the vector toward (mx, my) so each line is exactly blurr
					    	// pixels long.
					    	float ll0 = blurr/(float)Math.sqrt(xx0*xx0+yy0*yy0);
					    	xx0 = ll0 * xx0 + x;
					    	yy0 = ll0 * yy0 + row;
					    	canvas.drawLine(x, row, xx0, yy0, p1);
						}
		    		}
	    		}
    		}
    		
    		bitmap.getPixels(bmp_pixels, 0, nw, 0, 0, nw, nh);
    		
    		BlurImg1(bmp_pixels, nw, nh);
    	} else {
    		int col2 = 0;
    		for(int row=j_begin; row!=j_end; row+=j_inc){
	    		if (back_color!=0){
	    			
	    			col = BlendColor(back_color, color, (float)(row-blurr*1)/(nh-blurr*1-blurr*1), false);
	    			col2 = MulColor(col, 0.7f, false);
	    		}
	    		for(int x=i_begin; x!=i_end; x+=i_inc){
	    			int pos = row*nw + x;
					if (pixmap[pos] !=0){
						if (back_color==0) col = c_list[pixmap[pos]];
			    		else {
			    			if ((pixmap[pos] & 0x8)!=0) {
			    				col = col2;
			    			} else {
			    				col = col;
			    			}
			    		}
						
	    				int px = x;
	    				int py = row;
	    				// Writes blurr pixels in total, the outline pixel itself included, each
	    				// one step further along dx, dy.
	    				for(int k=0; k<blurr2; k++){
							bmp_pixels[py*nw + px] = col;
	    					px += dx;
		    				py += dy;
	    				}
					}
	    		}
	    	}
	    	
	    	BlurImg1(bmp_pixels, nw, nh);
    	}
    	
		// mask is an unpadded width-by-height array; each opaque mask pixel is copied, forced
		// fully opaque, into the padded array offset by blurr.
		if (mask!=null){
			int rrr = arect.width();
			int r2 = arect.height();
			for(int y=0; y<r2; y++){
				for(int x=0; x<rrr; x++){
					int pos = y*rrr + x;
					if ((mask[pos] & 0xff000000)!=0){
						int pos2 = (y+blurr)*nw + (x+blurr);
						
						bmp_pixels[pos2] = (mask[pos] & 0xffffff) | 0xff000000;
					}
				}
			}
		}
    	
    	// The padded result is written at the bitmap origin.
    	BmpUtils.setPixels(bitmap, bmp_pixels, 0, nw, 0, 0, nw, nh);
    	
		// Without a mask the text is redrawn over the extrusion at offset (blurr, blurr) without
		// clearing; paddr finally covers the whole padded area.
		paddr.top = paddr.left = blurr;
		if (mask==null){
			DrawTxt(canvas, p, text, paddr, false);
		}
    	paddr.set(0, 0, nw, nh);
	}
	
	/**
	 * Writes count pixels from (x, y), stepping by i_inc and j_inc, with no bounds check.
	 */
	private void draw3DLine(int[] bmp_pixels, int w, int x, int y, int i_inc, int j_inc, int count, int col){
		for(int j=0; j<count; j++){
			bmp_pixels[y*w + x] = col;
			x += i_inc;
			y += j_inc;
		}
	}
	public static int MulColor(int c, float v, boolean mul_alpha)
	{
		// 10-bit fixed point: v 0.5 gives 512, so a channel of 200 becomes 200*512>>10 = 100.
		// Colour channels are capped at 255 for v above 1; alpha is scaled only when mul_alpha is
		// true.
		int c2 = (int)(v*1024);
		int a = ((c >> 24) & 0xff) * c2 >> 10;
		int r = ((c >> 16) & 0xff) * c2 >> 10;
		int g = ((c >> 8) & 0xff) * c2 >> 10;
		int b = ((c >> 0) & 0xff) * c2 >> 10;
		
		if (r > 0xff) r = 0xff;
		if (g > 0xff) g = 0xff;
		if (b > 0xff) b = 0xff;
		if (mul_alpha) return Color.argb(a, r, g, b);
		return Color.argb(((c >> 24) & 0xff), r, g, b);
	}
	
	
	/**
	 * Euclidean RGB distance, alpha ignored, truncated: black against white gives 441.
	 */
	public static int subColorRGB(int c1, int c2){
		int r1 = (c1>>16)&0xff;
		int r2 = (c2>>16)&0xff;
		int g1 = (c1>>8)&0xff;
		int g2 = (c2>>8)&0xff;
		int b1 = (c1>>0)&0xff;
		int b2 = (c2>>0)&0xff;
		
		int r = r1-r2;
		int g = g1-g2;
		int b = b1-b2;
		
		return (int)Math.sqrt(r*r+g*g+b*b);
	}

	/**
	 * Squared distance, for comparisons without the square root or its truncation.
	 */
	public static int subColorRGB2(int c1, int c2){
		int r1 = (c1>>16)&0xff;
		int r2 = (c2>>16)&0xff;
		int g1 = (c1>>8)&0xff;
		int g2 = (c2>>8)&0xff;
		int b1 = (c1>>0)&0xff;
		int b2 = (c2>>0)&0xff;
		
		int r = r1-r2;
		int g = g1-g2;
		int b = b1-b2;
		
		return r*r+g*g+b*b;
	}
	
	/**
	 * Takes v as 0 to 255, which maps to the fraction v/255.
	 */
	public static int MulColor(int c, int v, boolean mul_alpha){
		return MulColor(c, v/255.0f, mul_alpha);
	}
	
	/**
	 * Each channel is clamped to 0..255 before packing, so sums and differences cannot spill into
	 * the next byte.
	 */
	public static int Argb(int a, int r, int g, int b){
		if (a<0) {
			a = 0;
		} else if (a>0xff) {
			a = 0xff;
		}
		
		if (r<0) {
			r = 0;
		} else if (r>0xff) {
			r = 0xff;
		}

		if (g<0) {
			g = 0;
		} else if (g>0xff) {
			g = 0xff;
		}
		
		if (b<0) {
			b = 0;
		} else if (b>0xff) {
			b = 0xff;
		}
		
		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Low byte becomes red and bits 16 to 23 become blue, and a zero top byte is read as opaque:
	 * 0x000000FF gives opaque red.
	 */
	public static int Rgb2Color(int c){
		int a = c>>24;
		if (a==0) a = 0xff;
		else a = a & 0xff;
		int b = (c>>16) & 0xff;
		int g = (c>>8) & 0xff;
		int r = c & 0xff;
		return Color.argb(a, r, g, b);
	}

	
	public static int AddColor(int c1, int c2){
		// Channel-wise sum, saturated at 255 by Argb.
		int a = ((c1>>24) & 0xff)+((c2>>24) & 0xff);
		int r = ((c1>>16) & 0xff)+((c2>>16) & 0xff);
		int g = ((c1>>8) & 0xff)+((c2>>8) & 0xff);
		int b = ((c1>>0) & 0xff)+((c2>>0) & 0xff);
		
		return Argb(a, r, g, b);
	}
	
	/**********************************************************
	//颜色混合，
	//BlendColor(col1, col2, 0)	: col2;
	//BlendColor(col1, col2, 1)	: col1;
	//BlendColor(col1, col2, 0.3)	: 0.3*col1 + 0.7*col2;
	**********************************************************/
	public static int BlendColor(int c1, int c2, float v, boolean using_alpha)
	{
		// v is clamped to 0..1, and the ends return the inputs unchanged. Otherwise each colour is
		// scaled and summed: reds 200 and 100 at v 0.3 give 59 + 69 = 128. With using_alpha false
		// both alphas are kept and added, so two opaque inputs saturate at 255.
		if (v<0) v=0;
		else if (v>1) v=1;
		
		if (v==0) return c2;
		if (v==1) return c1;
		
		return AddColor(
				MulColor(c1, v, using_alpha), 
				MulColor(c2, 1.0f-v, using_alpha)
		);
	}
	
	/**
	 * Same mix with v in 0..255 and no shortcut at the ends.
	 */
	public static int BlendColor(int c1, int c2, int v, boolean using_alpha){
		if (v<0) v=0;
		else if (v>255) v=255;
		return AddColor(
			MulColor(c1, v, using_alpha), 
			MulColor(c2, 255-v, using_alpha));
	}
	
	
	
	/**
	 * Two in-place passes that skip the outer border. Horizontally an opaque pixel with opaque
	 * left and right neighbours gets the RGB mean of the three, and a transparent pixel between
	 * two opaque ones copies its left neighbour. The centre's alpha is kept; the left neighbour is
	 * read after it was already updated.
	 */
	public static void BlurImg1(int[] bmp_pixels, int w, int h){
		for(int j=1; j<h-1; j++){
			for(int i=1; i<w-1; i++){
				int pos = j*w + i;
				if ((bmp_pixels[pos] & 0xff000000)==0) {
					if ((bmp_pixels[pos-1] & 0xff000000)!=0 && (bmp_pixels[pos+1] & 0xff000000)!=0) {
						bmp_pixels[pos] = bmp_pixels[pos-1];
					}
					continue;
				}
				
				int col = bmp_pixels[pos];
				int r = (col>>16)&0xff;
				int g = (col>>8)&0xff;
				int b = col & 0xff;
				
				int col2 = bmp_pixels[pos-1];
				if ((col2 & 0xff000000)!=0){
					r += (col2>>16)&0xff;
					g += (col2>>8)&0xff;
					b += col2 & 0xff;
				} else {
					continue;
				}
				
				col2 = bmp_pixels[pos+1];
				if ((col2 & 0xff000000)!=0){
					r += (col2>>16)&0xff;
					g += (col2>>8)&0xff;
					b += col2 & 0xff;
				} else {
					continue;
				}
				
				r /= 3;
				g /= 3;
				b /= 3;
				
				bmp_pixels[pos] = (r<<16) | (g<<8) | b | (col & 0xff000000);
			}
		}
		
		// The vertical pass averages with the pixels above and below and does not fill gaps.
		for(int i=1; i<w-1; i++){
			for(int j=1; j<h-1; j++){
				int pos = j*w + i;
				if ((bmp_pixels[pos] & 0xff000000)==0) {
					continue;
				}
				
				int col = bmp_pixels[pos];
				int r = (col>>16)&0xff;
				int g = (col>>8)&0xff;
				int b = col & 0xff;
				
				int col2 = bmp_pixels[pos-w];
				if ((col2 & 0xff000000)!=0){
					r += (col2>>16)&0xff;
					g += (col2>>8)&0xff;
					b += col2 & 0xff;
				} else {
					continue;
				}
				
				col2 = bmp_pixels[pos+w];
				if ((col2 & 0xff000000)!=0){
					r += (col2>>16)&0xff;
					g += (col2>>8)&0xff;
					b += col2 & 0xff;
				} else {
					continue;
				}
				
				r /= 3;
				g /= 3;
				b /= 3;
				
				bmp_pixels[pos] = (r<<16) | (g<<8) | b | (col & 0xff000000);
			}
		}
	}	
	
	//=======================================================================

	//渐变字
	public static void DrawTxt_Fade(Bitmap bitmap, Canvas canvas, Paint p, String text, RectF paddr, 
    		int color1, int color2, boolean is_horz, int mid_color, int mid_pos)
	{
		DrawTxt(canvas, p, text, paddr, true);
    	
    	int w = (int)paddr.width();
    	int h = (int)paddr.height();
    

		Rect rect = new Rect();
		setRect(rect, paddr);
		
    	int[] bmp_pixels = getBmpPixels(bitmap, rect, 0);
		

		// Vertical gradient by row fraction d: the ramp is 0 below lw = 0.1*mid_pos, 1 above 0.85
		// and linear between; mid_pos 2 gives lw 0.2 and kk about 1.54, so d 0.5 gives 0.46.
		// Without mid_color it runs from color1 at the top to color2.
		if (!is_horz) {
			float lw = 0.1f * mid_pos;
			float kk = 1/(0.85f-lw);

			// ww is the share of the ramp spent going from color1 to mid_color before heading to
			// color2: mid_pos 2 gives 0.32, and a negative value becomes 0.
			float ww = 0.5f - mid_pos*0.09f;
			if (ww<0) ww = 0;
			float ii;
			float jj;
			if (ww==0) {
				ii = 1;
				jj = 1;
			} else {
				ii = 1/ww;
				jj = 1/(1-ww);
			}
			for(int i=0; i<h; i++){
				float d = i/(float)h;
				float a;
				if (d<lw) {
					a = 0;
				} else if (d>0.85f) {
					a = 1;
				} else {
					a = (d-lw)*kk;
				}
				int col;
				if (mid_color == 0){
					col = BlendColor(color2, color1, a, true);
				} else {
					if (a==0){
						col = color1;
					} else if (a<=ww) {
						col = BlendColor(mid_color, color1, a*ii, true);
					} else {
						col = BlendColor(color2, mid_color, (a-ww)*jj, true);
					}
				}
				// When the gradient colour is nearly opaque, alpha above 252, only the RGB is
				// replaced so the glyph's antialiased edge alpha survives; otherwise the whole
				// pixel, alpha included, is replaced. Transparent pixels are left alone.
				a = (col >> 24) & 0xff;
				for(int j=0; j<w; j++){
					int pos = i*w + j;
					if ((bmp_pixels[pos] & 0xff000000) != 0){
						if (a>0xff-3){
							bmp_pixels[pos] &= 0xff000000;
							bmp_pixels[pos] |= (col & 0xffffff);
						} else {
							bmp_pixels[pos] = col;
						}
					}
				}
			}
		} else {
			for(int i=0; i<w; i++){
				float d = i/(float)w;
				// Horizontal mode goes from color1 at the left column to color2 at the right, and
				// keeps the glyph's alpha only when the colour is exactly opaque.
				int col = BlendColor(color1, color2, 1.0f-d, false);
				int a = (col >> 24) & 0xff;
				for(int j=0; j<h; j++){
					int pos = j*w + i;
					if ((bmp_pixels[pos] & 0xff000000) != 0){
						if (a==0xff){
							bmp_pixels[pos] &= 0xff000000;
							bmp_pixels[pos] |= (col & 0xffffff);
						} else {
							bmp_pixels[pos] = col;
						}
					}
				}
			}
		}
    	// The tinted pixels are written at the bitmap origin and paddr becomes (0, 0, w, h).
    	BmpUtils.setPixels(bitmap, bmp_pixels, 0, w, 0, 0, w, h);
    	paddr.set(0, 0, w, h);
	}


	//空心字
	public static void DrawTxt_Empty(Bitmap bitmap, Canvas canvas, Paint p, String text, RectF paddr, 
    		int color)
	{
		// The paint is left opaque white after return.
		p.setColor(0xffffffff);
		DrawTxt(canvas, p, text, paddr, true);
    	
    	int w = (int)paddr.width();
    	int h = (int)paddr.height();
    

		Rect rect = new Rect();
		setRect(rect, paddr);
    	int[] bmp_pixels = getBmpPixels(bitmap, rect, 0);
		int b_a = (color >> 24) & 0xff;
		// Coverage is inverted: empty pixels take color, fully opaque glyph pixels become
		// transparent, and partial edge pixels get the inverted alpha when color is opaque (0x40
		// becomes 0xBF) or plain color otherwise.
		for(int y=0; y<h; y++){
			for(int x=0; x<w; x++){
				int pos = y*w + x;
				if ((bmp_pixels[pos] & 0xff000000)==0) {
					bmp_pixels[pos] = color;
				} else if ((bmp_pixels[pos] & 0xff000000)==0xff000000){
					bmp_pixels[pos] = 0;
				} else {
					if (b_a==0xff){
						bmp_pixels[pos] = (~bmp_pixels[pos] & 0xff000000) | (0xffffff & color);
					} else {
						bmp_pixels[pos] = color;
					}
				}
			}
		}

    	BmpUtils.setPixels(bitmap, bmp_pixels, 0, w, 0, 0, w, h);
    	paddr.set(0, 0, w, h);
	}
	
	//填充图片
	public static void DrawTxt_FillImg(Bitmap bitmap, Canvas canvas, Paint p, String text, RectF paddr, 
    		String img_name)
	{
		// The text is drawn opaque white only for its alpha; if the image cannot be loaded, that
		// white text is all that is left.
		p.setColor(0xffffffff);
		DrawTxt(canvas, p, text, paddr, true);
		Bitmap bmp = BmpUtils.LoadBmp(img_name);
		if (bmp == null) return;
    	
    	int w = (int)paddr.width();
    	int h = (int)paddr.height();
    

		Rect arect = new Rect();
		setRect(arect, paddr);
    	int[] bmp_pixels = getBmpPixels(bitmap, arect, 0);
    	
    	// The image is stretched over paddr and read back, then its RGB is joined with the text's
    	// alpha so the image shows only inside the glyph shapes.
    	canvas.drawBitmap(bmp, null, paddr, p);
    	int[] bmp_pixels2 = getBmpPixels(bitmap, arect, 0);
    	
		for(int y=0; y<h; y++){
			for(int x=0; x<w; x++){
				int pos = y*w + x;
				bmp_pixels2[pos] = (bmp_pixels2[pos]&0xffffff) | (bmp_pixels[pos] & 0xff000000);
			}
		}
    	// The loaded image is recycled once its pixels are copied, so it must not be used after
    	// this.
    	bmp.recycle();
    	
    	BmpUtils.setPixels(bitmap, bmp_pixels2, 0, w, 0, 0, w, h);
    	paddr.set(0, 0, w, h);
	}

	public static void DrawBmpWithMask(Canvas canvas, Rect r, Bitmap bmp, Bitmap mask, Bitmap bg){
		if (bmp==null) return;
		Paint p = new Paint();
		
		// bmp is drawn with the SRC_IN paint inside the mask layer, so only the parts where the
		// mask has alpha remain; a null bmp returns before anything is drawn.
		int count = beginDrawWithMask(canvas, p, r, mask, bg);
		canvas.drawBitmap(bmp, null, r, p);
		endDrawWithMask(canvas, p, count);
	}
	
	public static int beginDrawWithMask(Canvas canvas, Paint p, Rect r, Bitmap mask, Bitmap bg){
		if (bg!=null){
			// bg is drawn before the layer opens, so it is not masked.
			canvas.drawBitmap(bg, null, r, p);
		}
		int count = canvas.saveLayer(new RectF(r), p, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				  | Canvas.MATRIX_SAVE_FLAG
				  | Canvas.CLIP_SAVE_FLAG
				  | Canvas.CLIP_TO_LAYER_SAVE_FLAG 
				  | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				  | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		// The mask goes into the new layer first; switching the paint to SRC_IN afterwards makes
		// later draws keep only pixels the mask covers.
		canvas.drawBitmap(mask, null, r, p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The returned count must go to endDrawWithMask, and the paint stays in SRC_IN until then.
		return count;
	}
	
	
	public static void endDrawWithMask(Canvas canvas, Paint p, int count){
		// Clearing the xfermode first stops the paint from keeping SRC_IN for later draws;
		// restoreToCount then composites the layer onto the canvas.
		p.setXfermode(null);
		canvas.restoreToCount(count);
	}
	
	public static int saveLayer(Canvas canvas, Paint p, Rect r){
		int count = canvas.saveLayer(new RectF(r), p, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				  | Canvas.MATRIX_SAVE_FLAG
				  | Canvas.CLIP_SAVE_FLAG
				  | Canvas.CLIP_TO_LAYER_SAVE_FLAG 
				  | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				  | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		// Opens a layer with the same flags but no mask; the caller restores it with the returned
		// count.
		return count;
	}

	/***********************************************
	框线的图片一般是一个角的是完整的图片，其他的都是旋转的
	***********************************************/
	public static Bitmap[] InitBorderBmp(Bitmap bmp, boolean isLeftTop){
		Bitmap[] list = new Bitmap[4];
		// The four entries follow DrawBorderBmp's edge order; with isLeftTop the source is the
		// left-edge strip, otherwise it is the bottom strip, and the other entries come from
		// BmpUtils.RotBmp with the listed angles.
		if (!isLeftTop) {
			list[0] = BmpUtils.RotBmp(bmp, 90.0f);
			list[1] = bmp;
			list[2] = BmpUtils.RotBmp(bmp, 270.0f);
			list[3] = BmpUtils.RotBmp(bmp, 180.0f);
		} else {
			list[0] = bmp;
			list[1] = BmpUtils.RotBmp(bmp, -90.0f);
			list[2] = BmpUtils.RotBmp(bmp, -180.0f);
			list[3] = BmpUtils.RotBmp(bmp, -270.0f);
		}
		return list;
	}

    public static void DrawMessage(Canvas canvas, String text, int color, int size, int left, int top, int width) {
        TextPaint paint = new TextPaint();
        paint.setColor(color);
        paint.setTextSize(size);
        // StaticLayout wraps the text to width with normal spacing and font padding included.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        // The translation is done between save and restore so the canvas matrix is unchanged
        // afterwards.
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
    }
    
    /**
     * w is used as the text size; antialiasing is always on.
     */
    public static Paint createPaintByTxtStyle(float w, int color, Typeface face){
		Paint p = new Paint();
		p.setTypeface(face);
		p.setTextSize(w);
		p.setColor(color);
		p.setAntiAlias(true);
		return p;
    }
    
    public static boolean isAntiAlias(float w, String f_name){
		// Any size above 16 returns true; at 16 or below only the three named font families return
		// false, and f_name must not be null there.
		if (!(w<=16)){
			return true;
		}
    	if (f_name.equals("宋体") || f_name.equals("新宋体") || f_name.equals("仿宋")){
    		return false;
    	}
    	return true;
    }
    
	//切割文字 -------------------------------------------------
	protected static TextAni.TTxtCutInfo mTxtCutInfo = null;
	public static void setTxtCutInfo(TextAni.TTxtCutInfo info){
		mTxtCutInfo = info;
	}

	//=========================================
	//镂空字
	public static void DrawTxt_LunKuo(Bitmap bitmap, Canvas canvas, Paint p, String text, TGtRect pos, 
			int lunkuo_w, int lunkuo_color, boolean is_empty)
	{
		// With is_empty the text is drawn first on a cleared canvas; otherwise the outline is
		// built around whatever the bitmap already holds in pos.
		if (is_empty) DrawTxt(canvas, p, text, pos, true);
	    	
	    Rect arect = pos.toRect();
    	int w = arect.width();
    	int h = arect.height();
    	if (lunkuo_w <= 0){
    		lunkuo_w = 1;
    	}
    	
    	// Two padded copies: bmp_pixels is only read as the source, and bmp_pixels2 receives the
    	// outline.
    	int[] bmp_pixels = getBmpPixels(bitmap, arect, lunkuo_w);
    	int[] bmp_pixels2 = getBmpPixels(bitmap, arect, lunkuo_w);
    	int lw = lunkuo_w*lunkuo_w;
    	int nw = w+lunkuo_w*2;
    	int nh = h+lunkuo_w*2;
    	

    	int col = p.getColor();
		for(int y=lunkuo_w; y<nh-lunkuo_w; y++){
			for(int x=lunkuo_w; x<nw-lunkuo_w; x++){
				int pos2 = y*nw + x;
				if ((bmp_pixels[pos2] & 0xff000000)==0){
					continue;
				}
				
				// For outlines wider than 2, pixels whose 3x3 block is fully opaque are skipped,
				// as their discs would only cover ground the edge pixels already reach.
				if (lunkuo_w>2){
					// 周围全是不透明的点（内部点）就跳过
					int sub_count = 0;
					for(int y2=y-1; y2<=y+1; y2++){
						for(int x2=x-1; x2<=x+1; x2++){
							int pos3 = y2*nw + x2;
							if ((bmp_pixels[pos3] & 0xff000000)==0xff000000){
								sub_count++;
							}
						}
					}
					if (sub_count == 9){
						continue;
					}
				}
				
				int back_col = bmp_pixels[pos2];
				int back_a = (back_col >> 24) & 0xff;
				back_col &= 0xff000000;
				back_col |= (lunkuo_color & 0xffffff);
				// Stamps a disc of radius lunkuo_w, using squared distance, so width 2 reaches (2,
				// 0) but not (2, 1).
				for(int y2=y-lunkuo_w; y2<=y+lunkuo_w; y2++){
					for(int x2=x-lunkuo_w; x2<=x+lunkuo_w; x2++){
						int pos3 = y2*nw + x2;
						if ((y2-y)*(y2-y)+(x2-x)*(x2-x) > lw) {
							continue;
						}
						int a1 = ((bmp_pixels2[pos3] >> 24) & 0xff);
						int a2 = ((bmp_pixels[pos3] >> 24) & 0xff);
						// Source pixels with alpha 250 or more are never overwritten. Empty ones
						// take the outline colour when the stamping pixel's alpha is higher than
						// what is already there; partial ones blend the paint colour and the
						// outline colour by their own alpha.
						if (a2<0xff-5){
							if (a2==0){
								if (back_a > a1){
									bmp_pixels2[pos3] = back_col;
								}
							} else {
								if (back_a > a2){
									bmp_pixels2[pos3] = BlendColor(col, lunkuo_color, a2, false);
								}
							}
						}
					}
				}
			}
		}
    	// The padded result is written at the bitmap origin and pos becomes the padded area.
    	BmpUtils.setPixels(bitmap, bmp_pixels2, 0, nw, 0, 0, nw, nh);

    	pos.set(0, 0, nw, nh);
	}
	
	public static int SetColorAlpha(int color, int alpha){
		if (alpha>0xff) alpha = 0xff;
		// Alpha above 255 is capped, and a negative one is masked by & 0xff, so -1 gives 255.
		return ((alpha & 0xff)<<24) | (0x00ffffff & color);
	}

	public static int SetColorAlphaF(int color, float alpha){
		// The fraction is scaled to 0..255 and truncated: 0.5 gives 127.
		return (((int)(255*alpha))<<24) | (0x00ffffff & color);
	}
	
	public static float getColorAlpha(int color){
		// Returns the alpha byte as a fraction from 0 to 1.
		return (float)((color>>24)&0xff)/255.0f;
	}

	
}
