/*
 * Turns drawing requests given in a layout's logical coordinates into calls on the EglRender
 * fetched once from McvPlayer at construction. drawRect shows the usual path: a null rect becomes
 * the full size of the current Mcv, the rect is scaled and shifted by that Mcv's offset, the
 * static border offset is added to x, texture coordinates are mirrored per the tile fields, and a
 * texture held as several tiles is split into one render call per tile through isOutRect or
 * isOutQuad. setCurMcv must come before any draw that passes a null rect or needs the offset.
 * setClipRect, setClipBorder and setDisableClip together decide which clip the renderer receives.
 * Scratch rects and point arrays kept in fields are overwritten by each call, and the quad methods
 * change the caller's points in place.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;

public class McvCanvas {
	/**
	 * The Mcv whose size fills in null rects and whose offset maps logical to output coordinates;
	 * it stays null until setCurMcv, and reading its size on a null rect then throws
	 * NullPointerException.
	 */
	protected Mcv mMcv = null;
    private EglRender mMcvRender = null;
    private boolean mIsDisableClip = false;
    public McvCanvas() {
        // The renderer is read from the player once here, so the player must already hold one, and
        // every draw and effect call forwards to this cached object.
        mMcvRender = McvPlayer.getPlayer().getMcvRender();
        // Four reusable points written by isOutQuad and setp4; setp4 and the point flips index 0
        // to 3, so the length must stay 4.
        p4new = new PointF[4];
        for (int i = 0; i < p4new.length; i++) {
            p4new[i] = new PointF();
        }
    }

    public void release() {
    }

    public void setCurMcv(Mcv mcv) {
        mMcv = mcv;
    }

    /**
     * Converts width and height to right and bottom: (10, 20, 30, 40) becomes RectF(10, 20, 40,
     * 60).
     */
    void setClipRect(int l, int t, int w, int h) {
        setClipRect(new RectF(l, t, l + w, t + h));
    }
    
    /**
     * While disabled, setClipRect returns at once, so the renderer and mClipRect keep their last
     * clip.
     */
    public void setDisableClip(boolean bDisable) {
    	mIsDisableClip = bDisable;
    }
    
    private TGtRect mBorderRect = new TGtRect();
    private boolean mIsBorderRect = false;
    /**
     * A null rect turns the limit off; mBorderRect keeps its old values but is ignored while
     * mIsBorderRect is false.
     */
    public void setClipBorder(TGtRect rect)
    {
    	if (rect == null) {
    		mIsBorderRect = false;
    	}
    	else {
    		mBorderRect.set(rect);
    		mIsBorderRect = true;
    	}
    }
    boolean isDisableClip() { return mIsDisableClip; }

    /**
     * A rect whose left and right are both 0 counts as no clip, so RectF(0, 10, 0, 20) takes the
     * else branch. For any other rect, mClipRect keeps the logical rect, while rt1 is cut to the
     * border limit, mapped by getOutRect, shifted by the border offset and sent to the renderer.
     */
    void setClipRect(RectF rect) {
        if (mIsDisableClip) {
        	return;
        }
        
        if (rect != null && (rect.left != 0 || rect.right != 0)) {
	    	if (rect.left == 0 && rect.right == 0) {
	    		sa.dbg();
	    	}
	    	mClipRect.set(rect);
	    	rt1.set(rect);
	        if (mIsBorderRect) {
		    	// rt1 is the output argument of sa.getCrossRect; when it returns false, rt1
		    	// collapses to a zero-size rect at the clip's top-left, so the renderer gets an
		    	// empty clip.
		    	boolean brect = sa.getCrossRect(rect, mBorderRect, rt1);
		    	if (!brect) { //没交集：
		    		rt1.setWH(rect.left, rect.top, 0, 0);
		    	}
	        }
	        // Mapping comes after the border cut, so the limit is compared in logical units. rt1
	        // is also drawRect's scratch, so its contents are replaced by later draws.
	        getOutRect(rt1);
	        rt1.left += mBorderOffsetX;
	        rt1.right += mBorderOffsetX;
	        mMcvRender.setClipRect(rt1);
        }
        else {
        	// Without a usable rect, the border limit itself becomes the clip and is sent as it
        	// is, without getOutRect or the border offset.
        	if (mIsBorderRect) {
        		mMcvRender.setClipRect(mBorderRect);  
        		mClipRect.set(mBorderRect);
        	}
        	else {
        		// With no border limit, mClipRect becomes all zeros, which getClipRect then
        		// reports, and the renderer gets null.
        		mClipRect.set(0,0,0,0);
            	mMcvRender.setClipRect(null);
        	}
        }
    }
    private RectF mClipRect = new RectF();
    /**
     * Copies the last logical clip, not the mapped one, into rect; a null argument is ignored.
     */
    void getClipRect(RectF rect) {
        if (rect == null) {
            return;
        }

        rect.set(mClipRect);
    }
    
    /**
     * Tile mirroring state read by flipUV and flip. Mode 1 or 2 mirrors that axis on odd or even
     * tile numbers, and mode 3 or 4 mirrors both axes on odd or even numbers of that axis. The
     * numbers start at -1, and since -1 % 2 is -1 in Java, neither the odd nor the even test
     * matches, so nothing is mirrored until a number is set.
     */
    public int tilemodex = 0;
    public int tilemodey = 0;
    public int tilenox = -1;
    public int tilenoy = -1;
    public void setTilemodex(int tilemodex) {
		this.tilemodex = tilemodex;
	}

	public void setTilemodey(int tilemodey) {
		this.tilemodey = tilemodey;
	}

	public void setTilenox(int tilenox) {
		this.tilenox = tilenox;
	}

	public void setTilenoy(int tilenoy) {
		this.tilenoy = tilenoy;
	}
	/**
	 * Swapping left and right leaves left greater than right; that reversed rect is how a mirrored
	 * texture region is passed on, and drawVideoTex turns it back by reversing the destination
	 * instead.
	 */
	void flipX(RectF rect)
    {
    	float tmp = rect.left;
    	rect.left = rect.right;
    	rect.right = tmp;
    }
    
    void flipY(RectF rect)
    {
    	float tmp = rect.top;
    	rect.top = rect.bottom;
    	rect.bottom = tmp;
    } 
    /**
     * Rules run one after another, so two matching rules on the same axis cancel: tilemodex 1 with
     * tilenox 3 flips X (3 % 2 == 1), then tilemodey 3 with tilenoy 1 flips X and Y, leaving only
     * Y mirrored. On its own, tilemodex 1 with tilenox 3 turns suv (0, 0, 1, 1) into (1, 0, 0, 1).
     */
    public void flipUV(RectF suv)
	{
    	if (tilemodex == 0 && tilemodey == 0) {
    		return;
    	}
         if (tilemodex == 1 && tilenox % 2 == 1) {
        	 flipX(suv);
         }
         
         if (tilemodex == 2 && tilenox % 2 == 0) {
        	 flipX(suv);
         }
         
         if (tilemodey == 1 && tilenoy % 2 == 1) {
        	 flipY(suv);
         }
         if (tilemodey == 2 && tilenoy % 2 == 0) {
        	 flipY(suv);
         }
          
         if (tilemodex == 3 && tilenox % 2 == 1) {
        	 flipX(suv);
        	 flipY(suv);
         }
         
         if (tilemodex == 4 && tilenox % 2 == 0) {
        	 flipX(suv);
        	 flipY(suv);
         }
         
         if (tilemodey == 3 && tilenoy % 2 == 1) {
        	 flipX(suv);
        	 flipY(suv);
         }
         if (tilemodey == 4 && tilenoy % 2 == 0) {
        	 flipX(suv);
        	 flipY(suv);
         }
	}
    
    void flipX(TGtQuad quad)
    {
    	quad.flipX();
    }
    
    void flipY(TGtQuad quad)
    {
    	quad.flipY();
    }   
    /**
     * Same rules and order as flipUV(RectF), applied to a quad of texture coordinates through
     * TGtQuad's own flips.
     */
    public void flipUV(TGtQuad quad)
	{
         if (tilemodex == 0 && tilemodey == 0) {
    		return;
    	}
    	
         if (tilemodex == 1 && tilenox % 2 == 1) {
        	 flipX(quad);        	 
         }
         
         if (tilemodex == 2 && tilenox % 2 == 0) {
        	 flipX(quad);
         }
         
         if (tilemodey == 1 && tilenoy % 2 == 1) {
        	 flipY(quad);
         }
         if (tilemodey == 2 && tilenoy % 2 == 0) {
        	 flipY(quad);
         }
          
         if (tilemodex == 3 && tilenox % 2 == 1) {
        	 flipX(quad);
        	 flipY(quad);
         }
         
         if (tilemodex == 4 && tilenox % 2 == 0) {
        	 flipX(quad);
        	 flipY(quad);
         }
         
         if (tilemodey == 3 && tilenoy % 2 == 1) {
        	 flipX(quad);
        	 flipY(quad);
         }
         if (tilemodey == 4 && tilenoy % 2 == 0) {
        	 flipX(quad);
        	 flipY(quad);
         }
	}
    
    /**
     * Copies exactly four points into des's existing PointF objects; both arrays need at least
     * four non-null entries, and a null array makes the call do nothing.
     */
    void setp4(PointF[] des, PointF[] src) {
    	if (des == null || src == null) {
    		return;
    	}
    	for (int j = 0; j < 4; j++)
    	{    		    		
    			des[j].x = src[j].x;
    			des[j].y = src[j].y;
    	}
	}
    
    /**
     * Same mirroring rules as flipUV, but it reorders four corner points instead of swapping rect
     * edges.
     */
    public void flip(PointF[] p4) {
    	if (tilemodex == 0 && tilemodey == 0) {
    		return;
    	}
    	
         if (tilemodex == 1 && tilenox % 2 == 1) {
        	 flipX(p4);        	 
         }
         
         if (tilemodex == 2 && tilenox % 2 == 0) {
        	 flipX(p4);
         }
         
         if (tilemodey == 1 && tilenoy % 2 == 1) {
        	 flipY(p4);
         }
         if (tilemodey == 2 && tilenoy % 2 == 0) {
        	 flipY(p4);
         }
          
         if (tilemodex == 3 && tilenox % 2 == 1) {
        	 flipX(p4);
        	 flipY(p4);
         }
         
         if (tilemodex == 4 && tilenox % 2 == 0) {
        	 flipX(p4);
        	 flipY(p4);
         }
         
         if (tilemodey == 3 && tilenoy % 2 == 1) {
        	 flipX(p4);
        	 flipY(p4);
         }
         if (tilemodey == 4 && tilenoy % 2 == 0) {
        	 flipX(p4);
        	 flipY(p4);
         }
    }
     
    
    /**
     * Corner order is 0 (left, top), 1 (right, top), 2 (right, bottom), 3 (left, bottom), as
     * isOutQuad writes it; swapping 0 with 1 and 2 with 3 exchanges the left and right columns.
     */
    void flipX(PointF[] p4)
    {
    	float tmpx = p4[0].x;
    	float tmpy = p4[0].y;
    	
    	p4[0].x = p4[1].x;
    	p4[0].y = p4[1].y;
    	
    	p4[1].x = tmpx;
    	p4[1].y = tmpy;
    	
    	tmpx = p4[3].x;
    	tmpy = p4[3].y;
    	
    	p4[3].x = p4[2].x;
    	p4[3].y = p4[2].y;
    	
    	p4[2].x = tmpx;
    	p4[2].y = tmpy;
    }
    
    /**
     * Swapping 0 with 3 and 1 with 2 exchanges the top and bottom rows.
     */
    void flipY(PointF[] p4)
    {
    	float tmpx = p4[0].x;
    	float tmpy = p4[0].y;
    	
    	p4[0].x = p4[3].x;
    	p4[0].y = p4[3].y;
    	
    	p4[3].x = tmpx;
    	p4[3].y = tmpy;
    	
    	tmpx = p4[1].x;
    	tmpy = p4[1].y;
    	
    	p4[1].x = p4[2].x;
    	p4[1].y = p4[2].y;
    	
    	p4[2].x = tmpx;
    	p4[2].y = tmpy;
    }
    public void setDrawRectEx(float alpha)
    {
        mMcvRender.setDrawRectEx(alpha);
    }
    
    public void closeDrawRectEx()
    {
    	mMcvRender.closeDrawRectEx();
    }
    
    /**
     * Maps arch like an x coordinate and scales k by sx only: with sx 2 and dx 10, arch 5 becomes
     * 20 and k 0.3 becomes 0.6. Unlike getOutRect, this checks only that an offset exists, not
     * isOffset.
     */
    public void setDrawArch(float arch, float k)
    {
    	if (mMcv != null) {
    		LedSet.TDrawOffset offset = mMcv.getOffset();
    		if(offset != null)
    		{
    			arch = offset.sx * arch + offset.dx;
    			k = offset.sx * k;
    		}
    	}
    	mMcvRender.setDrawArch(arch, k);
    }
    
    public void closeDrawArch()
    {
    	mMcvRender.closeDrawArch();
    }
    
    public void setDrawPage(float turnratio)
    {
        mMcvRender.setDrawPage(turnratio);
    }
    
    public void closeDrawPage()
    {
    	mMcvRender.closeDrawPage();
    }
    
    public void setDrawBlur(float radius, int type)
    {
    	mMcvRender.setDrawBlur(radius,type);
    }
    
    public void closeDrawBlur()
    {
    	mMcvRender.closeDrawBlur();
    }
    
    public void setDrawAni(int rows, int cols, int frame, float next)
    {
    	mMcvRender.setDrawAni(rows, cols, frame, next);
    }
    
    public void closeDrawAni()
    {
    	mMcvRender.closeDrawAni();
    }
    
    public void setDrawMsk(int mskid, RectF msksuv)
    {
    	mMcvRender.setDrawMsk(mskid,msksuv);
    }
      	
    public void closeDrawMsk()
    {
    	mMcvRender.closeDrawMsk();
    }
    
    /**
     * Adds the static border offset to x only, and y is never shifted; callers apply it after
     * getOutRect, so it is in output units.
     */
    void refreshOffsetX(RectF rect) {
    	if (mBorderOffsetX != 0) {
	        rect.left += mBorderOffsetX;
	        rect.right += mBorderOffsetX;
    	}
    }
    void refreshOffsetX(PointF pt) {
    	if (mBorderOffsetX != 0) {
	        pt.x += mBorderOffsetX;
    	}
    }
    /**
     * A null rect means the whole Mcv, which needs a current Mcv. The rect is mapped and then
     * shifted by the border offset; a plain fill gets no tile mirroring.
     */
    public void drawColor(RectF rect,int clr)
    {
        TGtRect rt = new TGtRect();
        if(rect == null)
        {
            rt.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt.set(rect);
        }
        getOutRect(rt);
        refreshOffsetX(rt); 
        mMcvRender.drawColor(rt,clr);
    }
    
    public void drawCircle(RectF rect,int clr)
    {
        TGtRect rt = new TGtRect();
        if(rect == null)
        {
            rt.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt.set(rect);
        }
        getOutRect(rt);
        refreshOffsetX(rt);
        mMcvRender.drawCircle(rt,clr);
    }
    public void drawCircle(RectF rect,int clr,float linewidth,int steps)
    {
        TGtRect rt = new TGtRect();
        if(rect == null)
        {
            rt.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt.set(rect);
        }
        getOutRect(rt);
        refreshOffsetX(rt);
        mMcvRender.drawCircle(rt,clr, linewidth,steps);
    }
    /**
     * width replaces the mapped width in output units and is not scaled by the offset: with sx 2
     * and dx 0, a left of 10 maps to 20, and width 3 makes right 23.
     */
    public void drawColorWidth(RectF rect,int clr,float width)
    {
        TGtRect rt = new TGtRect();
        if(rect == null)
        {
            rt.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt.set(rect);
        }
        getOutRect(rt);
        refreshOffsetX(rt);
    	rt.right = rt.left + width;
        mMcvRender.drawColor(rt,clr);
    }
    
    /**
     * The minAlpha argument is used as the output-space height, set after mapping; drawBoxLine and
     * drawBorder pass their scaled line thickness here.
     */
    public void drawColorHeight(RectF rect,int clr,float minAlpha)
    {
        TGtRect rt = new TGtRect();
        if(rect == null)
        {
            rt.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt.set(rect);
        }
        getOutRect(rt);
        refreshOffsetX(rt);
        rt.bottom = rt.top + minAlpha;
        mMcvRender.drawColor(rt,clr);
    }
    
    /**
     * Returns exactly what sa.getCrossRect returns; dstRect is its output argument.
     */
    public boolean isCrossRect(RectF rt1, RectF rt2, RectF dstRect) {
    	boolean b = sa.getCrossRect(rt1, rt2, dstRect);
    	if (!b) {
    		return false;
    	}
    	return true;
    }
    /**
     * Cuts one texture tile out of a draw. src is the tile's region in whole-texture units, suv is
     * the region to draw, and dst is where suv lands. outdst gets the part of dst covered by the
     * region written to outsuv, by a linear map from suv to dst. outsuv is then rewritten relative
     * to src so it addresses the tile's own texture, and realsuv, when given, keeps the
     * whole-texture version.
     */
    public boolean isOutRect(RectF src, RectF dst, RectF suv, RectF outdst,
    		RectF outsuv, RectF realsuv) {
    	if (suv == null) {
    		suv = new RectF(0,0,1,1);
    	}
    	boolean b = isCrossRect(src, suv, outsuv);
    	if (!b) {
    		return false;
    	}
    	
    	if (realsuv != null) {
    		realsuv.set(outsuv);
    	}
    	
    	// Example: src (0.5, 0, 1, 1), suv (0, 0, 1, 1), dst (0, 0, 200, 100) and outsuv (0.5, 0,
    	// 1, 1) give outdst (100, 0, 200, 100) and a tile-local outsuv of (0, 0, 1, 1). A
    	// zero-width suv or src divides by zero in float, which gives infinity or NaN rather than
    	// an exception.
    	float l = dst.left + (dst.width()*(outsuv.left - suv.left))/suv.width();
    	float t = dst.top + (dst.height()*(outsuv.top - suv.top))/suv.height();
    	float r = dst.left + (dst.width()*(outsuv.right - suv.left))/suv.width();
    	float bt= dst.top + (dst.height()*(outsuv.bottom - suv.top))/suv.height();
    	
    	outdst.left = l;
    	outdst.top = t;
    	outdst.right = r;
    	outdst.bottom = bt;
    	
    	// Width and height are read before left and top are rewritten, because right and bottom
    	// are rebuilt from the old size.
    	float w = outsuv.width();
    	float h = outsuv.height();
    	outsuv.left = (outsuv.left - src.left)/src.width();
    	outsuv.top = (outsuv.top - src.top)/src.height();
    	outsuv.right = outsuv.left + w/src.width();
    	outsuv.bottom = outsuv.top + h/src.height();
    	return true;
    }
    
    /**
     * Quad form of isOutRect: dest[0] is the origin, dest[1] minus dest[0] is the u edge and
     * dest[3] minus dest[0] is the v edge. dest[2] is never read, so the result follows the
     * parallelogram spanned by those three points.
     */
    public boolean isOutQuad(RectF src, PointF[] dest, RectF suv, PointF[] outdest,
    		RectF outsuv) {
    	if (suv == null) {
    		suv = new RectF(0,0,1,1);
    	}
    	boolean b = isCrossRect(src, suv, outsuv);
    	if (!b) {
    		return false;
    	}    	   
    		
    	//这个公式中suv[4]不用输入，根据suv自己算出来;
    	
    	float x1 = dest[0].x + (dest[(1)%4].x - dest[(0)%4].x)*(outsuv.left-suv.left)/suv.width() + (dest[(3)%4].x - dest[(0)%4].x)*(outsuv.top-suv.top)/suv.height();  
    	// Example: dest (0,0), (100,0), (100,50), (0,50) with suv (0, 0, 1, 1) and outsuv (0.5, 0,
    	// 1, 1) give corners (50,0), (100,0), (100,50), (50,50).
    	float y1 = dest[0].y + (dest[(1)%4].y - dest[(0)%4].y)*(outsuv.left-suv.left)/suv.width() + (dest[(3)%4].y - dest[(0)%4].y)*(outsuv.top-suv.top)/suv.height();
    	float x2 = dest[0].x + (dest[(1)%4].x - dest[(0)%4].x)*(outsuv.right-suv.left)/suv.width() + (dest[(3)%4].x - dest[(0)%4].x)*(outsuv.top-suv.top)/suv.height();
    	float y2 = dest[0].y + (dest[(1)%4].y - dest[(0)%4].y)*(outsuv.right-suv.left)/suv.width() + (dest[(3)%4].y - dest[(0)%4].y)*(outsuv.top-suv.top)/suv.height();
    	float x3 = dest[0].x + (dest[(1)%4].x - dest[(0)%4].x)*(outsuv.left-suv.left)/suv.width() + (dest[(3)%4].x - dest[(0)%4].x)*(outsuv.bottom-suv.top)/suv.height();
    	float y3 = dest[0].y + (dest[(1)%4].y - dest[(0)%4].y)*(outsuv.left-suv.left)/suv.width() + (dest[(3)%4].y - dest[(0)%4].y)*(outsuv.bottom-suv.top)/suv.height();
    	float x4 = dest[0].x + (dest[(1)%4].x - dest[(0)%4].x)*(outsuv.right-suv.left)/suv.width() + (dest[(3)%4].x - dest[(0)%4].x)*(outsuv.bottom-suv.top)/suv.height();
    	float y4 = dest[0].y + (dest[(1)%4].y - dest[(0)%4].y)*(outsuv.right-suv.left)/suv.width() + (dest[(3)%4].y - dest[(0)%4].y)*(outsuv.bottom-suv.top)/suv.height();
     	
    	// Points are written into outdest's existing objects as 0 (left, top), 1 (right, top), 2
    	// (right, bottom), 3 (left, bottom), the order the point flips depend on.
    	outdest[0].x = x1;
    	outdest[0].y = y1;
    	outdest[1].x = x2;
    	outdest[1].y = y2;
    	outdest[3].x = x3;
    	outdest[3].y = y3;
    	outdest[2].x = x4;
    	outdest[2].y = y4;
    	
    	float w = outsuv.width();
    	float h = outsuv.height();
    	outsuv.left = (outsuv.left - src.left)/src.width();
    	outsuv.top = (outsuv.top - src.top)/src.height();
    	outsuv.right = outsuv.left + w/src.width();
    	outsuv.bottom = outsuv.top + h/src.height();
    	return true;
    }
    /**
     * Scratch shared by the draw methods and, for rt1, by setClipRect: every call overwrites them,
     * so the renderer receives these objects, not the caller's.
     */
    private RectF suv1 = new RectF();
    private RectF suv2 = new RectF();
    private TGtRect rt1 = new TGtRect();
    private RectF rt2 = new RectF();
    /**
     * For a tile list, each tile gets its own cut-out rect and tile-local suv, mirrored per tile,
     * and tiles for which isOutRect reports false are skipped. Otherwise the whole suv is mirrored
     * and drawn with texid.
     */
    public void drawRect(Tex tex, RectF rect, RectF suv, int filter) {
    	if(rect == null)
        {
            rt1.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt1.set(rect);
        }	
    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	
    	//根据偏移量计算透传下来的rect
    	getOutRect(rt1);
    	refreshOffsetX(rt1);
    	if (tex.isTexList())  {
    		for (int j = 0; j < tex.texlist.length; j++) {
    			boolean isOut = isOutRect(tex.suvlist[j], rt1, suv1, rt2, suv2, null);
    			if (!isOut) {
    				continue;
    			}
    			flipUV(suv2);
    			mMcvRender.drawRect(tex.texlist[j], rt2, suv2, filter);
    		}
    		return;
    	}    
    	
    	flipUV(suv1);
    	mMcvRender.drawRect(tex.texid, rt1, suv1, filter);
    }

    public void drawRect(int texid, RectF rect, RectF suv, int filter) {
        if(rect == null)
        {
            rt1.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt1.set(rect);
        }	
    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	//根据偏移量计算透传下来的rect
    	getOutRect(rt1);
    	refreshOffsetX(rt1);
    	mMcvRender.drawRect(texid, rt1, suv1, filter);
    }
    
    /**
     * Same as the rect form above, but rot, offx and offy go to the renderer unmapped.
     */
    public void drawRect(int texid, RectF rect, RectF suv, int rot,float offx,float offy) {
    	if(rect == null)
        {
            rt1.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt1.set(rect);
        }	
    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	
    	flipUV(suv1);
    	//根据偏移量计算透传下来的rect
    	getOutRect(rt1);
    	refreshOffsetX(rt1);
    	mMcvRender.drawRect(texid, rt1, suv1, rot,offx,offy);
    }
    
    private PointF[] p4new = null;
    /**
     * Maps the caller's points in place. With an active offset, each point is scaled and shifted
     * and then moved by the border offset; otherwise only the border offset is added. The caller's
     * array therefore holds output coordinates afterwards.
     */
    public void drawQuad(Tex tex, PointF[] p4, RectF suv, int blendMode) {
    	
    	TGtRect rt11 = new TGtRect();
    	// getOutPos itself ignores isOffset, so this check is what keeps an inactive offset from
    	// being applied.
    	if(mMcv != null && mMcv.isOffset() == true){
    		for(int i = 0; i < 4; i++)
    		{
    			getOutPos(p4[i]);
    			refreshOffsetX(p4[i]);
    		}
    	}
    	else
    	{
        	refreshOffsetX(p4[0]);
        	refreshOffsetX(p4[1]);
        	refreshOffsetX(p4[2]);
        	refreshOffsetX(p4[3]);
    	}
    	
    	if (tex.isTexList())  {
    		for (int j = 0; j < tex.texlist.length; j++) {
    			// A null suv is replaced inside isOutQuad, and the cut quad is written into the
    			// shared p4new.
    			boolean isOut = isOutQuad(tex.suvlist[j], p4, suv, p4new, suv2);
    			if (!isOut) {
    				continue;
    			}
    			flipUV(suv2);
    			mMcvRender.drawQuad(tex.texlist[j], 
    					0, 0, p4new, suv2, blendMode, 1, null);
    		}
    		return;
    	}    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawQuad(tex.texid, 0, 0, p4, suv1, blendMode, 1, null);
    }
    /**
     * Passes blendMode into the filter argument of the PointF overload; p4's points are mapped in
     * place there, while suv's points are copied before mirroring.
     */
    public void drawQuad(int tex, TGtQuad p4, TGtQuad suv, int blendMode) {
    	drawQuad(tex,p4.p,suv.p,blendMode);
    }
    public void drawQuad(int texid, PointF[] rect, PointF[] suv, int filter) {
    	TGtRect rt11 = new TGtRect();
    	if(mMcv != null && mMcv.isOffset() == true){
    		for(int i = 0; i < 4; i++)
    		{
    			getOutPos(rect[i]);
    			refreshOffsetX(rect[i]);
    		}
    	}
    	else
    	{
        	refreshOffsetX(rect[0]);
        	refreshOffsetX(rect[1]);
        	refreshOffsetX(rect[2]);
        	refreshOffsetX(rect[3]);
    	}
    	
    	// With no tile mode, the caller's suv array goes straight to the renderer.
    	if (tilemodex == 0 && tilemodey == 0) {
    		mMcvRender.drawQuad2(texid, rect, suv, filter);
    	}
    	else {
    		// flip a copy of the texture coordinates, not the positions
    		setp4(p4new,suv);
        	flip(p4new);
        	mMcvRender.drawQuad2(texid, rect, p4new, filter);
    	}
    	
     }    
    /**
     * Colour fill of a quad; the points are mapped in place as in drawQuad.
     */
    public void drawQuadColor(int color,PointF[] rect) {    	
    	//根据偏移量计算透传下来的rect
    	TGtRect rt11 = new TGtRect();
    	if(mMcv != null && mMcv.isOffset() == true){
    		for(int i = 0; i < 4; i++)
    		{
    			getOutPos(rect[i]);
    			refreshOffsetX(rect[i]);
    		}
    	}
    	else
    	{
        	refreshOffsetX(rect[0]);
        	refreshOffsetX(rect[1]);
        	refreshOffsetX(rect[2]);
        	refreshOffsetX(rect[3]);
    	}
    	mMcvRender.drawQuadColor(rect,color);
    }
    
    public void drawQuadColor(int[] colors,PointF[] rect) {    	
    	//根据偏移量计算透传下来的rect
    	TGtRect rt11 = new TGtRect();
    	if(mMcv != null && mMcv.isOffset() == true){
    		for(int i = 0; i < 4; i++)
    		{
    			getOutPos(rect[i]);
    			refreshOffsetX(rect[i]);
    		}
    	}
    	else
    	{
        	refreshOffsetX(rect[0]);
        	refreshOffsetX(rect[1]);
        	refreshOffsetX(rect[2]);
        	refreshOffsetX(rect[3]);
    	}
    	mMcvRender.drawQuadColor4(rect,colors,-1);
    }
    
    /**
     * Only the border offset is applied to the rect, not dx or dy. sx and sy go to the renderer as
     * separate scale factors when the offset is active, and 1 otherwise.
     */
    public void drawColorAngle(RectF rect,int clr,float angle,float offx,float offy)
    {
        TGtRect rt = new TGtRect();
        if(rect == null)
        {
            rt.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt.set(rect);
        }
        refreshOffsetX(rt); 
        float scalex = 1.0f;
        float scaley = 1.0f;    
        if(mMcv != null && mMcv.isOffset() == true){
        	scalex = mMcv.m_offset.sx;
        	scaley = mMcv.m_offset.sy;
        }
        mMcvRender.drawColorAngle(rt,clr,angle,offx,offy,scalex,scaley);
    }
    
    /**
     * The rect stays in logical units and gets no tile mirroring, while the pivot cx, cy is mapped
     * through getOutPosX/Y whenever an offset exists. sx and sy are passed as scale factors only
     * when the offset is active.
     */
    public void drawRectAngle(Tex tex, RectF rect, RectF suv, int filter,float angle,float offx,float offy,float cx,float cy,float scale)
    {
        if(rect == null)
        {
            rt1.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt1.set(rect);
        }        
        
        float scalex = 1.0f;
        float scaley = 1.0f;    
        if(mMcv != null && mMcv.isOffset() == true){
        	scalex = mMcv.m_offset.sx;
        	scaley = mMcv.m_offset.sy;
        }
        cx = getOutPosX(cx);
        cy = getOutPosY(cy);
        
        if (tex.isTexList())  {
        	float w = rt1.width();
        	float h = rt1.height();
        	float l = rt1.left;
        	float t = rt1.top;
        	// For tiles, the rect is first moved back by offx and offy as fractions of its size:
        	// with w 200 and offx 0.5, left moves by -100.
        	rt1.setWH(l - offx * w, t - offy * h, w, h);
    		for (int j = 0; j < tex.texlist.length; j++) {
    			//suvlist[] -- 数组在这个矩形的区域
    			boolean isOut = isOutRect(tex.suvlist[j], rt1, suv, rt2, suv2, null);
    			if (!isOut) {
    				continue;
    			}
    			// dx, dy is the gap from the original top-left to the tile's top-left, and the
    			// tile is moved so that this gap turns by angle degrees. At angle 0 both shifts
    			// are 0. At 90 with dx -100 and dy 0 the shift is (-100, 100), moving a tile at
    			// (100, 0) to (0, 100).
    			float dx = l - rt2.left;
    			float dy = t - rt2.top;
    			double rad = 3.1415925f*angle/180.0f;
    			float newl = (float)(-dx*Math.cos(rad) + Math.sin(rad)*dy) + dx;
    			float newt = dy - (float)(dy*Math.cos(rad) + dx*Math.sin(rad));
    			rt2.left  += newl;
    			rt2.top += newt;
    			rt2.right += newl;
    			rt2.bottom += newt;
    			
    			mMcvRender.drawRectAngle(tex.texlist[j], rt2, suv2, filter, angle, offx, offy, cx, cy,scale,scalex,scaley);
    		}
    		return;
        }
        mMcvRender.drawRectAngle(tex.texid, rt1, suv, filter, angle, offx, offy, cx, cy,scale,scalex,scaley);
    }
    
    /**
     * Integer-texture form with the same mapping rules as above, without tile splitting.
     */
    public void drawRectAngle(int tex, RectF rect, RectF suv, int filter,float angle,float offx,float offy,float cx,float cy,float scale)
    {
        if(rect == null)
        {
            rt1.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt1.set(rect);
        }        
        
        float scalex = 1.0f;
        float scaley = 1.0f;    
        if(mMcv != null && mMcv.isOffset() == true){
        	scalex = mMcv.m_offset.sx;
        	scaley = mMcv.m_offset.sy;
        }
        cx = getOutPosX(cx);
        cy = getOutPosY(cy);
        mMcvRender.drawRectAngle(tex, rt1, suv, filter, angle, offx, offy, cx, cy,scale,scalex,scaley);
    }
    /**
     * Writes m_angledir on the renderer reached through g, not through the mMcvRender field.
     */
    public void setRotAngleDir(int dir)
    {
    	g.getPlayer().getMcvRender().m_angledir = dir;
    }
    
    public void drawRectAlpha(Tex tex, RectF rect, RectF suv, int blendMode,float alpha) {
    	// alpha at or below 0 draws nothing. At or above 1 it draws opaque through drawRect, with
    	// blendMode passed as the filter.
    	if (alpha <= 0) {
    		return;
    	}
    	if (alpha >= 1) {
    		drawRect(tex,rect,suv,blendMode);
    		return;
    	}
    	// Partial-alpha path: maps the rect as drawRect does, but into a new TGtRect. A NaN alpha
    	// fails both checks above and lands here.
    	TGtRect rt11 = new TGtRect();
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);
    	if (tex.isTexList())  {
    		for (int j = 0; j < tex.texlist.length; j++) {
    			boolean isOut = isOutRect(tex.suvlist[j], rt11, suv, rt2, suv2, null);
    			if (!isOut) {
    				continue;
    			}
    			flipUV(suv2);
    			// blendMode 2 selects draw type 2; any other value selects 3.
    			int drawtype = blendMode == 2 ? 2:3;
    			mMcvRender.drawRectAlpha(tex.texlist[j], 
    					rt2, suv2, drawtype, alpha);
    		}
    		return;
    	}    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	int drawtype = blendMode == 2 ? 2:3;
    	mMcvRender.drawRectAlpha(tex.texid, rt11, suv1, drawtype, alpha);
    }
    TGtRect mTmpRect = new TGtRect();
    /**
     * Uses the field mTmpRect as its rect, so that rect is overwritten on every call.
     */
    public void drawVideoTex(int texid, RectF rect, RectF suv, int blendMode, int color) {
    	TGtRect rt11 = mTmpRect;
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);
    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    		// Only a caller-supplied suv goes through sa.clampSuv01 with the mapped rect; the
    		// default (0, 0, 1, 1) does not.
    		sa.clampSuv01(suv1, rt11);
    	}
    	//suv校准
    	flipUV(suv1);
    	// A reversed suv, whether from flipUV or from the caller, is put back to left less than
    	// right, and the destination edges are swapped instead so the image stays mirrored. For
    	// example, suv (1, 0, 0, 1) with rect left 10 and right 50 becomes suv (0, 0, 1, 1) with
    	// left 50 and right 10.
    	if (suv1.left > suv1.right)
    	{
    		float tmp = suv1.left;
    		suv1.left = suv1.right;
    		suv1.right = tmp;
    		
    		float fRectTmp = rt11.left;
    		rt11.left = rt11.right;
    		rt11.right = fRectTmp;
    	}
    	if (suv1.top > suv1.bottom)
    	{    		
    		float tmp = suv1.top;
    		suv1.top = suv1.bottom;
    		suv1.bottom = tmp;
    		
    		float fRectTmp = rt11.top;
    		rt11.top = rt11.bottom;
    		rt11.bottom = fRectTmp;
    	}
    	mMcvRender.drawVideoTex(texid, rt11, suv1, blendMode, color);
    }
    /**
     * Scratch quad for drawVideoQuad's texture coordinates, overwritten on each call.
     */
    TGtQuad suvquad = new TGtQuad();
    /**
     * Maps quad's points in place as drawQuad does; suv is set into suvquad and mirrored there, so
     * the caller's suv quad is not flipped.
     */
    public void drawVideoQuad(int texid, TGtQuad quad, TGtQuad suv, int blendMode,int color) {
    	TGtRect rt11 = new TGtRect();
    	if(mMcv != null && mMcv.isOffset() == true){
    		for(int i = 0; i < 4; i++)
    		{
    			getOutPos(quad.p[i]);
    			refreshOffsetX(quad.p[i]);
    		}
    	}
    	else
    	{
        	refreshOffsetX(quad.p[0]);
        	refreshOffsetX(quad.p[1]);
        	refreshOffsetX(quad.p[2]);
        	refreshOffsetX(quad.p[3]);
    	}
    	
    	if (suv == null) {
    		suvquad.set(0,0,1,1);
    	}
    	else {
    		suvquad.set(suv);
    	}
    	flipUV(suvquad);
    	mMcvRender.drawVideoQuad(texid, quad.p, suvquad, blendMode, color);
    }
    
    public void drawVideoQuad(int texid, TGtQuad quad, RectF suv, int blendMode,int color) {
    	TGtRect rt11 = new TGtRect();
    	if(mMcv != null && mMcv.isOffset() == true){
    		for(int i = 0; i < 4; i++)
    		{
    			getOutPos(quad.p[i]);
    			refreshOffsetX(quad.p[i]);
    		}
    	}
    	else
    	{
        	refreshOffsetX(quad.p[0]);
        	refreshOffsetX(quad.p[1]);
        	refreshOffsetX(quad.p[2]);
        	refreshOffsetX(quad.p[3]);
    	}
    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawVideoQuad(texid, quad.p, suv1, blendMode, color);
    }
    /**
     * The alpha texture id is fetched from the renderer by effIndex before anything else and
     * reused for every tile.
     */
    public void drawMinAlpha(Tex tex, RectF rect, RectF suv, int effIndex, 
    		float minalpha, boolean isBlend, float fLayerAlpha, int color) {
    	
    	int alphaTexId = mMcvRender.getEffTexId(effIndex);
    	TGtRect rt11 = new TGtRect();
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);
    	if (tex.isTexList())  {
    		for (int j = 0; j < tex.texlist.length; j++) {
    			boolean isOut = isOutRect(tex.suvlist[j], rt11, suv, rt2, suv2, null);
    			if (!isOut) {
    				continue;
    			}
    			flipUV(suv2);
    			mMcvRender.drawMinAlhpa(tex.texlist[j], 
    					rt2, suv2, alphaTexId, minalpha, isBlend,fLayerAlpha,color);
    		}
    		return;
    	}    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawMinAlhpa(tex.texid, 
    			rt11, suv1, alphaTexId, minalpha, isBlend,fLayerAlpha,color);
    }
    
    /**
     * Ignores any tile list and draws tex.texid; mskrect goes to the renderer without mapping, and
     * 3 is passed as the final argument.
     */
    public void drawMsk(Tex tex, RectF rect, RectF suv, int mskTexId,RectF mskrect,float alpha) {
    	
    	TGtRect rt11 = new TGtRect();
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawMsk(tex.texid, rt11, suv1, mskTexId, mskrect, alpha,3);
    }
    
    /**
     * Here too mskrect is passed unmapped, while rect is mapped and shifted.
     */
    public void drawMsk(int texid, RectF rect, RectF suv, int mskTexId,RectF mskrect,float alpha, boolean isBlend, boolean isMskEffect, int mskType) {
    	TGtRect rt11 = new TGtRect();
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawMsk(texid, rt11, suv1, mskTexId, mskrect, alpha, isBlend, isMskEffect, mskType);
    }
    
    /**
     * Same tile splitting and mirroring as drawRect, with blendMode, density and color forwarded
     * per tile.
     */
    public void drawLight(Tex tex, RectF rect, RectF suv, int blendMode,float density,int color) {
    	TGtRect rt11 = new TGtRect();
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);
    	if (tex.isTexList())  {
    		for (int j = 0; j < tex.texlist.length; j++) {
    			boolean isOut = isOutRect(tex.suvlist[j], rt11, suv, rt2, suv2, null);
    			if (!isOut) {
    				continue;
    			}
    			flipUV(suv2);
    			mMcvRender.drawLight(tex.texlist[j], rt2, suv2, blendMode, density,color);
    		}
    		return;
    	}    	
    	
    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawLight(tex.texid, rt11, suv1, blendMode, density,color);
    }	
    
    public void drawLight(int texid, RectF rect, RectF suv, int blendMode,float density,int color) {
    	

    	TGtRect rt11 = new TGtRect();
    	if(rect == null)
        {
            rt11.setWH(0, 0, mMcv.m_mcvwidth, mMcv.m_mcvheight);
        }
        else
        {
        	rt11.set(rect);
        }
    	getOutRect(rt11);
    	refreshOffsetX(rt11);

    	if (suv == null) {
    		suv1.set(0,0,1,1);
    	}
    	else {
    		suv1.set(suv);
    	}
    	flipUV(suv1);
    	mMcvRender.drawLight(texid, rt11, suv1, blendMode, density,color);
    }	

    /**
     * Scales and then shifts each edge, but only when a current Mcv has an active offset: with dx
     * 20 and sx 2, a left of 10 becomes 40. Otherwise it returns false and leaves rect unchanged,
     * including when getOffset returns null.
     */
    boolean getOutRect(TGtRect rect)	{
    	if(mMcv != null && mMcv.isOffset() == true){
    		LedSet.TDrawOffset offset = mMcv.getOffset();
    		if (offset == null) return false;
    		rect.left = offset.dx + rect.left * offset.sx;
    		rect.top = offset.dy + rect.top * offset.sy;
    		rect.right = offset.dx + rect.right * offset.sx;
    		rect.bottom = offset.dy + rect.bottom * offset.sy;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Unlike getOutRect, this does not test isOffset, so any existing offset is applied; callers
     * that must respect an inactive offset check isOffset first.
     */
    boolean getOutPos(PointF pos)	{
    	if(mMcv == null)
    	{
    		return false;
    	}
		LedSet.TDrawOffset offset = mMcv.getOffset();
		if (offset == null) return false;
		pos.x = offset.dx + pos.x * offset.sx;
		pos.y = offset.dy + pos.y * offset.sy;
		return true;
    }
    
    /**
     * Returns x unchanged when there is no current Mcv or no offset, and dx + x * sx otherwise;
     * getOutPosY does the same with dy and sy.
     */
    float getOutPosX(float x) {
    	if(mMcv == null)
    	{
    		return x;
    	}
		LedSet.TDrawOffset offset = mMcv.getOffset();
		if (offset == null) return x;
		x = offset.dx + x*offset.sx;
		return x;
    }
    
    float getOutPosY(float y) {
    	if(mMcv == null)
    	{
    		return y;
    	}
		LedSet.TDrawOffset offset = mMcv.getOffset();
		if (offset == null) return y;
		y = offset.dy + y * offset.sy;
		return y;
    }
    /**
     * Static, so one value is shared by every McvCanvas, and setting it through any instance
     * shifts the output of all of them.
     */
    private static float mBorderOffsetX = 0;
    public void setBorderOffsetX(float offsetx) {
    	mBorderOffsetX = offsetx;
    }
    
    public float getBorderOffsetX() {
    	return mBorderOffsetX;
    }
    private TGtRect tmpRect1 = new TGtRect();
    /**
     * Draws four bars inside rect. The output thickness is the larger of width scaled by sx and by
     * sy, rounded by adding 0.5 and truncating, and at least 1: width 2 with sx 1.5 and sy 0.5
     * gives 3 and 1, so 3. Width 0 or no current Mcv draws nothing.
     */
    public void drawBoxLine(RectF rect, int clr, int width) {
    	if (mMcv == null || width == 0) {
			return;
		}
    	int w1 = (int)(width * mMcv.getOffset().sx + 0.5f);
    	int h2 = (int)(width * mMcv.getOffset().sy + 0.5f);
    	if (w1 < h2) w1 = h2;
    	if (w1 < 1) w1 = 1;
    	
    	float x = rect.left;
    	float y = rect.top;
    	float w = rect.width();
    	float h = rect.height();
    	
    	// The clip is reset first: with a border limit set, the limit becomes the clip; otherwise
    	// clipping is cleared.
    	setClipRect((RectF)null);
    	// The top and bottom bars span w - width, and the side bars span h or h - width in logical
    	// units, but each bar's thickness is replaced after mapping by w1 through drawColorHeight
    	// and drawColorWidth.
    	tmpRect1.setWH(x, y, w - width, width);
    	drawColorHeight(tmpRect1, clr, w1);
    	
    	tmpRect1.setWH(x + w - width, y, width, h);
    	drawColorWidth(tmpRect1, clr, w1);
    	
    	tmpRect1.setWH(x, y + h - width, w - width, width);
    	drawColorHeight(tmpRect1, clr, w1);
    	
    	tmpRect1.setWH(x, y, width, h-width);
    	drawColorWidth(tmpRect1, clr, w1);
    }
    
    private TGtRect tmprect3 = new TGtRect();
    //width == 多少个像素点
    public void drawBorder(float x, float y, float w, float h, int width, int color,int inset,float angle) {
    	if (width == 0) {
			return;
		}
    	int w1 = (int)(width * mMcv.getOffset().sx + 0.5f);
    	int h2 = (int)(width * mMcv.getOffset().sy + 0.5f);
    	if (w1 < h2) w1 = h2;
    	if (w1 < 1) w1 = 1;
    	
    	if (angle == 0) {
    		// The inset shrinks w and h by twice its value; x moves right by inset and y moves down
    		// by inset.
    		x += inset;
        	y += inset;
        	// Example: x 10, w 100 and inset 5 give x 15 and w 90, so the right edge moves from
        	// 110 to 105.
        	w -= inset;
        	w -= inset;
        	h -= inset;
        	h -= inset;
	    	
	    	setClipRect((RectF)null);
	    	tmprect3.setWH(x, y, w - width, width);	    		    	
	    	drawColorHeight(tmprect3, color, w1);
	    	
	    	tmprect3.setWH(x + w - width, y, width, h);
	    	drawColorWidth(tmprect3, color, w1);
	    	
	    	tmprect3.setWH(x, y + h - width, w, width);
	    	drawColorHeight(tmprect3, color, w1);
	    	
	    	tmprect3.setWH(x, y, width, h);
	    	drawColorWidth(tmprect3, color, w1);
    	}
    	else {
    		setClipRect((RectF)null);
    		// drawQuadColor maps the quad's points in place, so setRect refills the quad before
    		// each bar.
    		TGtQuad quad = new TGtQuad();
    		float cx = x + w/2;
    		float cy = y + h/2;
    		tmprect3.setWH(x, y, w - width, width);
        	quad.setRect(tmprect3, -angle, cx, cy);	
        	drawQuadColor(color,quad.p);	
        	
        	tmprect3.setWH(x + w - width, y, width, h);	    		    	
        	quad.setRect(tmprect3, -angle, cx, cy);	
        	drawQuadColor(color,quad.p);	
	    	
	    	tmprect3.setWH(x, y + h - width, w, width);	    		    	
        	quad.setRect(tmprect3, -angle, cx, cy);	
        	drawQuadColor(color,quad.p);	
	    	
	    	tmprect3.setWH(x, y, width, h);	    		    	
        	quad.setRect(tmprect3, -angle, cx, cy);	
        	drawQuadColor(color,quad.p);	
    	}
    }  
    
    /**
     * Maps each point with getOutPos but adds no border offset, changing the caller's points in
     * place before they are sent.
     */
    void drawline(PointF[] p4,int width,int height,float linewidth) {
		for(int i = 0; i < p4.length; i++)
    	{    		    		
    			getOutPos(p4[i]);
    	}
		
		mMcvRender.drawline(p4, width, height, linewidth);
	}
    
}
