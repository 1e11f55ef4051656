/*
 * Builds the vertex data that maps parts of a source frame onto an LED layout. It builds area
 * geometry (triangles, or quads when ant is set), card rectangles taken from board output ranges,
 * per-board textures and buffers for boards in ppmode 1, and a debug highlight buffer for one
 * board's data. The caller sets mLedSet and mBoardInfo, calls init() to check them, then calls
 * initBuf() on the draw thread; initBuf frees the old VBOs and rebuilds the area buffer, the card
 * buffer, their VBOs and the board textures. The renderer then reads the counts and buffers
 * through the getters, release() frees VBOs and textures, and setDebugBoard() drives the debug
 * state and its buffer.
 */
package com.ralroren.mcsvr;

import java.nio.Buffer;
import java.util.ArrayList;

public class YXMgr {


	

	YXBoardInfo mBoardInfo;
	YXLedSet    mLedSet;
	int mAreaQuadCount = 0;
	int	mAreaTrangleCount = 0,mCardTrangleCount=0,mDebugTrangleCount=0;
	 
	EglShaderDrawList.QBuffer mAreaQBuffer = null;
	Buffer mAreaBuffer = null;
	Buffer mCardBuffer = null;
	Buffer mDebugBuffer = null;
	int mAreaVBO = 0;
	int mCardVBO = 0;
	/**
	 * init() resets this to 0 and sets 1 only on success; initBuf sets 2 when a build step fails,
	 * and nothing here resets it to 1 after that.
	 */
	int mInitOk = 0; //1 ok 2 fail
	boolean mIsDebugBoard = false;

	/**
	 * Holds the board and data id chosen through setDebugBoard action 1, the colour set by action
	 * 4 and the full-height flag set by action 5; isNeedRefreshCardBuf is only raised here, by
	 * action 2.
	 */
	static class DebugBoardData{
		int bid,dataid;
		int color = 0xffff0000;
		boolean full = false;
		boolean isNeedRefreshCardBuf = false;
	}
	DebugBoardData mDebugBoardData = new DebugBoardData();
	/**
	 * Returns true once a setup attempt has ended, whether it succeeded (1) or a build failed (2),
	 * so true does not mean the buffers exist; setDebugBoard uses it only as a gate.
	 */
	boolean isInitOk(){
	    return (mInitOk == 1)||(mInitOk == 2);
    }

    /**
     * Returns 0 (no flip) until an LED set is assigned.
     */
    int getScreenTrans(){
	    if (mLedSet == null) return 0;
        else{
            return mLedSet.screenflip;
        }
    }

    /**
     * Two triangles per card rectangle, because initCardBuf sets this to twice the rectangle
     * count.
     */
    int getCardTrangleCount(){
	    return mCardTrangleCount;
    }

    int getAreaTrangleCount(){
	    return mAreaTrangleCount;
    }

    Buffer getCardBuffer(){
		return mCardBuffer;
	}
	int getCardVBO(){
		return mCardVBO;
	}

	Buffer getAreaBuffer(){
		return mAreaBuffer;
	}

	int getAreaVbo(){
	    return mAreaVBO;
    }

    int getAreaQuadCount(){
	    return mAreaQuadCount;
    }

    EglShaderDrawList.QBuffer getAreaQBuffer(){
        return mAreaQBuffer;
    }
    int getDebugTrangleCount(){
	    return mDebugTrangleCount;
    }
    Buffer	getDebugBuffer(){
	    return mDebugBuffer;
    }
	
     /**
      * Only validates: both configs must be set and the screen size must be nonzero. On failure
      * mInitOk stays 0, and no GPU object is made here; initBuf does that.
      */
     boolean init(){
		 boolean ret = false;
		 mInitOk = 0;
		if (mLedSet != null && mBoardInfo != null){
			if (mLedSet.screenwidth == 0 || mLedSet.screenheight == 0){

			}else 
				ret = true;
		}
		if(ret)mInitOk = 1;
		return ret;
	}
	/**
	 * Zeroes each handle after freeing it, so a second call does nothing; the CPU-side Buffers are
	 * kept.
	 */
	void freeBuf() {
		if (mAreaVBO != 0){
			g.getEglHelper().freeVBO(mAreaVBO);
			mAreaVBO = 0;
		}
		if (mCardVBO != 0){
			g.getEglHelper().freeVBO(mCardVBO);
			mCardVBO = 0;
		}

	}
	/**
	 * The VBOs are freed even when there is no board info; textures are freed only for boards
	 * still in ppmode 1, because a failed load moves a board to ppmode 2 with no texture.
	 */
	void release(){
		freeBuf();
		if (mBoardInfo == null)return;
		for(int i=0; i<mBoardInfo.boardinfo.size(); i++){
			if (mBoardInfo.boardinfo.get(i).ppmode==1) {
				YXBoardInfo.YXBoard b = mBoardInfo.boardinfo.get(i);
				if (b.pptexid != 0) {
					g.getEglHelper().freeTexture(b.pptexid);
					b.pptexid = 0;
				}
			}
		}

	}
	/**
	 * These keep the last size and fbo type passed to initAreaBuffer.
	 */
	int initWidth,initHeight,initFboType=0;
	/**
	 * Must run on the draw thread, because it creates GL objects; elsewhere it marks the failure
	 * (2) and returns. It needs mLedSet and mBoardInfo set, as init() checks. The order is: free
	 * the old VBOs, build the area buffer and its VBO, build the card buffer and its VBO, then
	 * load textures.
	 */
	boolean initBuf(int width,int height,int fboType){

		if (! g.isInDrawThread()){ sa.ps("not in drawthread!");mInitOk = 2; return false;}
		freeBuf();
		long t1 = sa.GetTickCount();
		if (! initAreaBuffer(width,height,fboType)){sa.ps("init area buf failed!");mInitOk=2; return false;}
		if (! initCardBuf()){sa.ps("init card buf failed!");mInitOk=2; return false;}
		mCardVBO = g.getEglHelper().createVBO(mCardBuffer);
		for(int i=0; i<mBoardInfo.boardinfo.size(); i++){
			if (mBoardInfo.boardinfo.get(i).ppmode==1){
				YXBoardInfo.YXBoard b = mBoardInfo.boardinfo.get(i);
				// A board that already has a texture keeps it, so repeated builds do not reload
				// it. A missing file name or a failed load moves the board to ppmode 2, so later
				// passes skip it.
				if (b.pptexid==0){
					if (b.pptexFile == null || b.pptexFile.length()==0)
						b.ppmode = 2;
					else{
						b.pptexid = g.getEglHelper().createTextureByBmpNearest(b.pptexFile);
						if (b.pptexid == 0){
							sa.ps("init ppfile failed ! "+b.pptexFile);
							b.ppmode = 2;
						}
					}
				}
				
			}
		}
		long t2 = sa.GetTickCount();
		sa.ps("Load yxset end!  acount=%d acount2=%d dcount=%d dt=%d",mAreaTrangleCount,mAreaQuadCount, mCardTrangleCount, t2-t1);
		return true;
	}
	
	/**
	 * Frees any existing area VBO before rebuilding, so only one area VBO handle is kept at a
	 * time.
	 */
	boolean initAreaBuffer(int width,int height,int fboType){
		initWidth = width;
		initHeight = height;
		initFboType = fboType;		
		if (mAreaVBO != 0){
			g.getEglHelper().freeVBO(mAreaVBO);
			mAreaVBO = 0;
		}
		
		if (!initAreaBuffer(width,height))   {sa.ps("init area buf failed!");return false;}
		mAreaVBO = g.getEglHelper().createVBO(mAreaBuffer);

		return true;
	}

	boolean isUsePutBuffer(){
		return mLedSet.mAreaInfo.isUsePutBuffer;
	}
	/**
	 * Returns false on an empty area list or when a vertex buffer cannot be made. Source
	 * coordinates pass through these steps in order: shift by arealeft/areatop, border extension,
	 * scaling by width/height, wrap remapping, flip bits, then y inversion.
	 */
	boolean initAreaBuffer(int width,int height){
		ArrayList<TGtQuad> sq1 = new ArrayList<TGtQuad>();  //dest
		ArrayList<TGtQuad> suv1 = new ArrayList<TGtQuad>();  //src
		ArrayList<TGtTrangle> st1 = new ArrayList<TGtTrangle>();  //dest , fix to area size
		ArrayList<TGtTrangle> suvt1 = new ArrayList<TGtTrangle>();  //src
		if (mLedSet.mAreaInfo.arealist.size() == 0)return false;
		int i;
		int j;
		for(i=0; i<mLedSet.mAreaInfo.arealist.size(); i++){
			YXLedSet.TAreaItem ai = mLedSet.mAreaInfo.arealist.get(i);
			// Areas that are not sources are skipped, and so is any areatype other than 3 or 4.
			if (!ai.issrc)continue;
			// A four-corner area stays one quad when ant is set on the area or on the whole LED
			// set. Otherwise it is cut along the diagonal from corner 1 to corner 3 into triangles
			// (1,0,3) and (1,3,2).
			if (ai.areatype == 4){

				if (ai.ant == 1 || mLedSet.ant == 1){
					TGtQuad q = new TGtQuad();
					q.set(ai.tp);
					q.move(ai.putx, ai.puty);
					sq1.add(q);
					TGtQuad s = new TGtQuad();
					s.set(ai.sp);
					suv1.add(s);
				}else{// split to 2 trangle
					TGtTrangle t = new TGtTrangle().set(ai.sp[1],ai.sp[0],ai.sp[3]);
					suvt1.add(t);
					t = new TGtTrangle().set(ai.tp[1],ai.tp[0],ai.tp[3]);
                    t.move(ai.putx,ai.puty);
                    st1.add(t);
					t = new TGtTrangle().set(ai.sp[1],ai.sp[3],ai.sp[2]);
					suvt1.add(t);
					t = new TGtTrangle().set(ai.tp[1],ai.tp[3],ai.tp[2]);
                    t.move(ai.putx,ai.puty);
                    st1.add(t);
				}
			}
			if (ai.areatype == 3){
				TGtTrangle t = new TGtTrangle().set(ai.sp[0],ai.sp[1],ai.sp[2]);
				suvt1.add(t);
				t=new TGtTrangle().set(ai.tp[0],ai.tp[1],ai.tp[2]);
                t.move(ai.putx,ai.puty);
                st1.add(t);
			}
		}

		// Only source points get this offset; destination points are moved only by putx/puty
		// above.
		float datax = mLedSet.arealeft,datay=mLedSet.areatop;
            for (i = 0; i < suvt1.size(); i++) {
                float x = suvt1.get(i).p[0].x + datax;
                float y = suvt1.get(i).p[0].y + datay;
                suvt1.get(i).p[0].x = x;
                suvt1.get(i).p[0].y = y;
                x = suvt1.get(i).p[1].x + datax;
                y = suvt1.get(i).p[1].y + datay;
                suvt1.get(i).p[1].x = x;
                suvt1.get(i).p[1].y = y;
                x = suvt1.get(i).p[2].x + datax;
                y = suvt1.get(i).p[2].y + datay;
                suvt1.get(i).p[2].x = x;
                suvt1.get(i).p[2].y = y;
            }
            for (i = 0; i < suv1.size(); i++) {
                float x = suv1.get(i).p[0].x + datax;
                float y = suv1.get(i).p[0].y + datay;
                suv1.get(i).p[0].x = x;
                suv1.get(i).p[0].y = y;
                x = suv1.get(i).p[1].x + datax;
                y = suv1.get(i).p[1].y + datay;
                suv1.get(i).p[1].x = x;
                suv1.get(i).p[1].y = y;
                x = suv1.get(i).p[2].x + datax;
                y = suv1.get(i).p[2].y + datay;
                suv1.get(i).p[2].x = x;
                suv1.get(i).p[2].y = y;

                x = suv1.get(i).p[3].x + datax;
                y = suv1.get(i).p[3].y + datay;
                suv1.get(i).p[3].x = x;
                suv1.get(i).p[3].y = y;
            }
            // The border grows destination and source triangles by the same amount; quads are not
            // grown.
            if (mLedSet.mAreaInfo.border != 0){ //bw
                float bw = mLedSet.mAreaInfo.border;
                for(i=0; i<st1.size(); i++)st1.get(i).extend(bw);
                for(i=0; i<suvt1.size(); i++)suvt1.get(i).extend(bw);
            }


        // Width and height must be nonzero. For example, with width 1920 a source x of 960 becomes
        // 0.5.
        float xx = 1.0f/ width;
        float yy = 1.0f/ height;
		for(i=0; i<suvt1.size(); i++){//normalize to 0~1
			suvt1.get(i).p[0].x *= xx;
			suvt1.get(i).p[0].y *= yy;
			suvt1.get(i).p[1].x *= xx;
			suvt1.get(i).p[1].y *= yy;
			suvt1.get(i).p[2].x *= xx;
			suvt1.get(i).p[2].y *= yy;
		}

		for(i=0; i<suv1.size(); i++){//normalize to 0~1
			suv1.get(i).p[0].x *= xx;
			suv1.get(i).p[0].y *= yy;
			suv1.get(i).p[1].x *= xx;
			suv1.get(i).p[1].y *= yy;
			suv1.get(i).p[2].x *= xx;
			suv1.get(i).p[2].y *= yy;
			suv1.get(i).p[3].x *= xx;
			suv1.get(i).p[3].y *= yy;
		}
		// Only triangles are remapped here; quads keep plain normalized coordinates. wrapBeginX
		// needs wrapCount+1 entries, the last one being the total width.
		if (g.isScreenWrapMode()){
			McvPlayer pn = g.getPlayer();
			float sumwidth = pn.wrapBeginX[pn.wrapCount];
			float rt = 1.0f/ pn.wrapCount;

			float ww_row = 1.0f / pn.wrapCount;
			float oo_row = 0.0f;
            float widthRatio = (pn.wrapBeginX[1] - pn.wrapBeginX[0])/sumwidth;
            float offRatio = pn.wrapBeginX[0]/sumwidth;
            // Example with wrapCount 2 and wrapBeginX {0,1000,2000}: segment 0 has offRatio 0 and
            // widthRatio 0.5, so x 0.25 becomes 0.5 and y 0.4 becomes 0.2. A vertex at x 0.75
            // passes 0.51, so the loop moves to segment 1: x becomes (0.75-0.5)/0.5 = 0.5 and y
            // becomes 0.2+0.5 = 0.7.
            int screenno = 0;
				// map each wrapped screen segment onto its own row of the texture
				for(i=0; i<suvt1.size(); i++){
					for(j=0; j<3; j++){
						// screenno only moves forward, and by at most one segment per vertex, so
						// triangles must come in order of increasing x. The 0.01 margin keeps a
						// vertex lying on a boundary in the current segment.
						if (suvt1.get(i).p[j].x >= offRatio+widthRatio+0.01f && screenno < pn.wrapCount-1){
                            screenno++;
                            widthRatio = (pn.wrapBeginX[screenno+1] - pn.wrapBeginX[screenno])/sumwidth;
                            offRatio = pn.wrapBeginX[screenno]/sumwidth;
                            oo_row+=rt;
						}
							suvt1.get(i).p[j].x -= offRatio;
							suvt1.get(i).p[j].x /= widthRatio;
							suvt1.get(i).p[j].y = suvt1.get(i).p[j].y*ww_row + oo_row;
					}
				}

		}

		int flip = mLedSet.screenflip; //bit 0: flip x, bit 1: flip y
		// Mirroring happens after normalization, so a flipped x of 0.2 becomes 0.8 and stays in
		// 0..1.
		for(i=0; i<suvt1.size(); i++) {
			for (j=0; j < 3; j++){
                if ((flip&1)!=0)suvt1.get(i).p[j].x = 1.0f- suvt1.get(i).p[j].x;
                if ((flip&2)!=0)suvt1.get(i).p[j].y = 1.0f- suvt1.get(i).p[j].y;
			}
		}
		for(i=0; i<suv1.size(); i++) {
            for (j=0; j < 4; j++){
                if ((flip&1)!=0)suv1.get(i).p[j].x = 1.0f- suv1.get(i).p[j].x;
                if ((flip&2)!=0)suv1.get(i).p[j].y = 1.0f- suv1.get(i).p[j].y;
            }
		}

		// Every source y is inverted after the flip step, so flip bit 1 and this inversion cancel
		// each other out.
		for(i=0; i<suvt1.size(); i++){
			suvt1.get(i).p[0].y = 1.0f-suvt1.get(i).p[0].y;
			suvt1.get(i).p[1].y = 1.0f-suvt1.get(i).p[1].y;
			suvt1.get(i).p[2].y = 1.0f-suvt1.get(i).p[2].y;
		}

		for(i=0; i<suv1.size(); i++){
			suv1.get(i).p[0].y = 1.0f-suv1.get(i).p[0].y;
			suv1.get(i).p[1].y = 1.0f-suv1.get(i).p[1].y;
			suv1.get(i).p[2].y = 1.0f-suv1.get(i).p[2].y;
			suv1.get(i).p[3].y = 1.0f-suv1.get(i).p[3].y;
		}

		// With no triangles, mAreaBuffer is left as it was and the build still succeeds; quads
		// below work the same way.
		mAreaTrangleCount = st1.size();
		if(mAreaTrangleCount>0) {
			mAreaBuffer = g.getPlayer().getMcvRender().createVertexBufferT(mAreaTrangleCount, st1, suvt1);
			if (mAreaBuffer == null) {
				return false;
			}
		}

		mAreaQuadCount = sq1.size();
		if (mAreaQuadCount>0) {
			mAreaQBuffer = g.getPlayer().getMcvRender().createVertexBufferQ(mAreaQuadCount, sq1, suv1);
			if (mAreaQBuffer == null) {
				return false;
			}
		}

		return true;
		
	}
	

	/**
	 * For each output range of each data entry on the board, appends one destination rectangle and
	 * one source rectangle. cx/cy move the source, dx/dy move the destination, alignx picks where
	 * the source x starts, and aligny -6 mirrors the source. Boards in ppmode 1 write into their
	 * own lists instead of the shared ones.
	 */
	void addCardBuf(ArrayList<TGtRect> setdest,ArrayList<TGtRect> setsuv,
		YXLedSet.TCardItem ci, YXLedSet.TAreaItem ai, YXBoardInfo.YXBoard boardinfo,
		float cx, float cy,float dx,float dy,int alignx,int aligny)
	{
		if (boardinfo == null){
			return;
		}
		int i,j;
		ArrayList<TGtRect> destl = setdest;
		ArrayList<TGtRect> suvl = setsuv;

		if (boardinfo.ppmode==1){
			if (boardinfo.ppdest == null) boardinfo.ppdest = new ArrayList<TGtRect>();
			if (boardinfo.ppsuv == null) boardinfo.ppsuv = new ArrayList<TGtRect>();
			destl = boardinfo.ppdest;
			suvl = boardinfo.ppsuv;
		}
		float move_x = 0;
        // these card types shift the destination by one pixel
        if(g.isMcNet() &&(g.getPlayer().isV1() ||g.getPlayer().isV4()||g.getPlayer().is70()) ){
                move_x = 1;
        }
		for(i=0; i<boardinfo.data.size(); i++)
			for(j=0; j<boardinfo.data.get(i).range.size(); j++){
				YXBoardInfo.TData data = boardinfo.data.get(i);
				YXBoardInfo.OutRange or = data.range.get(j);
				TGtRect dr = new TGtRect();
				// Destination is the range's target corner plus the group and area data offsets;
				// invx swaps the x edges to mirror it.
				dr.setWH(or.tx1+dx+ai.datax,or.ty1+dy+ai.datay,or.w,or.h);
				if (or.invx){
					float xx = dr.left;
					dr.left = dr.right;
					dr.right = xx;
				}
                // The shift is added to both edges after any swap, so the width is unchanged.
                dr.left +=move_x;
                dr.right +=move_x;

				destl.add(dr);
				TGtRect suv = new TGtRect();
				float tx = or.sx1;
				// -2 starts at sleft, -3 centres the row in the board and -4 right-aligns it; -1
				// and other values keep sx1. Example with board width 256, rowwidth 200 and sleft
				// 10: -4 gives 66 and -3 gives 38.
				if (alignx==-1){

				}else{
					if (alignx == -4)tx = or.sleft + boardinfo.width - data.rowwidth;
					else if (alignx == -2)tx = or.sleft;
					else if (alignx == -3)tx = or.sleft + (boardinfo.width - data.rowwidth)/2;
				}
				// When ppmode is not 0, the source always spans the full row width rather than the
				// range width.
				float wwidth = or.w;
				if (boardinfo.ppmode!=0){
					wwidth = data.rowwidth;
				}

				// Measures the source from the opposite corner and gives it negative width and
				// height, mirroring both axes. Example: board height 128 and sy1 28 give ty 100.
				if (aligny==-6){
                    float ty = or.sy1;
                    ty = boardinfo.height - or.sy1;
                    tx = boardinfo.width-tx;
                    float uvtx = tx + cx + ai.putx + ai.board_tpx+0;
                    float uvty = cy + ty+ai.puty + ai.board_tpy;
                    float uvh = or.h;
                    // Inclusive span: sy1 10 and sy2 19 give a height of 10.
                    if (or.sy2>or.sy1){
                        uvh = or.sy2 - or.sy1 + 1;
                    }
                    float uvw = -wwidth;
                    suv.setWH(uvtx,uvty,uvw,-uvh);
                }else{
                    float ty = or.sy1;
                    float uvtx = (cx + tx+ai.putx + ai.board_tpx)+0;
                    float uvty = cy + ty+ai.puty + ai.board_tpy;
                    float uvh = or.h;
                    if (or.sy2>or.sy1){
                        uvh = or.sy2 - or.sy1 + 1;
                    }
                    float uvw = wwidth;
                    suv.setWH(uvtx,uvty,uvw,uvh);
                }

				suvl.add(suv);
			}
	}
	/**
	 * Adds destination rectangles only, and only for ranges whose data id matches. In full mode
	 * each rectangle covers the whole range; otherwise it is a 2-pixel strip centred vertically,
	 * so r.h 16 gives y+7. Unlike addCardBuf, only the isV1 check adds the one-pixel shift here.
	 */
	void addDebugBuf(ArrayList<TGtRect> setdest,
					 YXLedSet.TCardItem ci, YXLedSet.TAreaItem ai, YXBoardInfo.YXBoard boardinfo,
					 float cx, float cy,int dataid)
	{
		int i,j;
		float move_x = 0;
        if(g.getPlayer().isV1())
            move_x = 1;
		for(i=0; i<boardinfo.data.size(); i++)
		    for(j=0; j<boardinfo.data.get(i).range.size(); j++)
		        if(boardinfo.data.get(i).dataid == dataid) {
                    YXBoardInfo.OutRange r = boardinfo.data.get(i).range.get(j);
                    TGtRect dr = new TGtRect();
                    float  xw = r.tx1+cx+ai.datax;
                    if (ci.datawidth > 0){
                        xw+= ci.w - boardinfo.datawidth;
                    }
                    float  yh = r.ty1+cy+ai.datay;
                    if (mDebugBoardData.full) dr.setWH(xw,yh,r.w,r.h);
                    else
                        dr.setWH(xw,yh+(r.h-2)/2,r.w,2);
                    if (r.invx){
                        float xx = dr.left;
                        dr.left = dr.right;
                        dr.right = xx;
                    }
                    dr.left +=move_x;
                    dr.right +=move_x;
                    setdest.add(dr);
                }
	}
	/**
	 * Per-board lists are cleared first because addCardBuf only appends, and a rebuild would
	 * otherwise double them. A null entry in a board group ends the whole build with false.
	 */
	boolean initCardBuf(){
		int i,j;
		ArrayList<TGtRect> setdest = new ArrayList<TGtRect>();
		ArrayList<TGtRect> setsuv = new ArrayList<TGtRect>();
		for(j=0; j<mBoardInfo.boardinfo.size(); j++){
			YXBoardInfo.YXBoard b = mBoardInfo.boardinfo.get(j);
			if (b.ppdest != null) b.ppdest.clear();
			if (b.ppsuv != null) b.ppsuv.clear();
		}
		
		for(i=0; i<mLedSet.mCardInfo.cardlist.size(); i++){
			YXLedSet.TCardItem ci = mLedSet.mCardInfo.cardlist.get(i);
			if (ci.area == null)
				continue;
			for(j=0; j<ci.area.size(); j++){
				YXLedSet.TAreaItem ai = ci.area.get(j);
				if (ai.boardgroup==null){//全显示
					if (ai.board==null)continue;
					addCardBuf(setdest,setsuv,ci,ai,ai.board, 0,0,  0,0,  -1,-1);
				}else{
					int k;
					for(k=0; k<ai.boardgroup.boardlist.size(); k++){
						YXLedSet.TBoardItem bi =  ai.boardgroup.boardlist.get(k);
						if (bi==null)return false;
						sa.ps("---cno=%d ano=%d board=%d destidx=%d",i,j,bi.bid,setdest.size());
						addCardBuf(setdest,setsuv,ci,ai,bi.board,bi.sx,bi.sy,  bi.datax,bi.datay,bi.alignx,bi.aligny);
					}
				}
			}
			
		}
		if (setdest.size()>0) {
			// makeCardBufSuv scales in place, so each list must go through it exactly once; a
			// second pass would scale the values again.
			makeCardBufSuv(setsuv);
			mCardBuffer = g.getPlayer().getMcvRender().createVertexBuffer(setdest.size(), setdest, setsuv);
			if (mCardBuffer == null)return false;
			mCardTrangleCount = setdest.size()*2;
		}
		for(j=0; j<mBoardInfo.boardinfo.size(); j++){
			YXBoardInfo.YXBoard board_t = mBoardInfo.boardinfo.get(j);
			if (board_t.ppmode==1){
				if (board_t.ppdest == null || board_t.ppdest.size()==0){
					board_t.ppmode = 2;
				}else{
					// The draw path for ppmode boards is set up on first need; if that fails, only
					// the current board moves to ppmode 2.
					if (g.getPlayer().getMcvRender().m_drawPP == null)
						if (! g.getPlayer().getMcvRender().initDrawPP()){
							sa.ps("init draw pp failed!");
							board_t.ppmode = 2;
							continue;
						}
					makeCardBufSuv(board_t.ppsuv);
					board_t.ppbuf = g.getPlayer().getMcvRender().createVertexBufferPP(board_t.ppdest.size(),board_t.ppdest, board_t.ppsuv);
					if (board_t.ppbuf == null){
						board_t.ppmode = 2;
					}else board_t.ppTrangleCount = board_t.ppdest.size()*2;
				}
			}
		}
		return true;
	}
	/**
	 * Scales by the put area size, then inverts y. Example with putright 1024 and putbottom 1024:
	 * a left of 512 becomes 0.5, and a top of 256 becomes 0.25 and then 0.75.
	 */
	private void makeCardBufSuv(ArrayList<TGtRect> suvl) {
		int i;
		float xx,yy;
		xx = 1.0f/mLedSet.mAreaInfo.putright;
		yy = 1.0f/mLedSet.mAreaInfo.putbottom;
		for(i=0; i<suvl.size(); i++){//normalize to 0~1
			TGtRect r = suvl.get(i);
			r.left *= xx;
			r.top *= yy;
			r.right *= xx;
			r.bottom *= yy;
		}
		for(i=0; i<suvl.size(); i++){//flip vertically
			TGtRect r = suvl.get(i);
			r.top = 1.0f-r.top;
			r.bottom = 1.0f-r.bottom;
		}
	}

	int getPutRight(){
	    return mLedSet.mAreaInfo.putright;
    }

    int getPutBottom(){
	    return mLedSet.mAreaInfo.putbottom;
    }

	void stopDebugBoard() {
		mIsDebugBoard = false;
	}

	static class TDebugBoardRet{
		int sdx;
	};
	/**
	 * Returns 0 on success, -1 without board info or before any setup attempt, -2 for an unknown
	 * board, -3 for data id 0 and -4 when the board lacks that data. Actions 0, 4 and 5 return
	 * before these checks, so they work at any time.
	 */
	int setDebugBoard(int action_mode,int bid,int datatype_id,int param,TDebugBoardRet res){
		//action: 0:stop debugboard 1:select board and data 2: set sdx 3:get sdx 4 set color 5 set full
		if (action_mode == 0){//stop
			stopDebugBoard();
			return 0;
		}
		if (action_mode == 4){//4 set color
			mDebugBoardData.color = param;
			return 0;
		}

		if (action_mode == 5){//5 set full
			mDebugBoardData.full = param==0?false:true;
			return 0;
		}

		if (mBoardInfo==null){
			return -1;
		}
		if (!isInitOk()){
			return -1;
		}
		YXBoardInfo.YXBoard board = mBoardInfo.findBordInfo(bid);
		if (board==null){return -2;}
		if (datatype_id==0){return -3;}
		YXBoardInfo.TData td = board.findData(datatype_id);
		if (td==null){return -4;}
		if (action_mode==1){
			mIsDebugBoard = true;
			mDebugBoardData.bid = bid;
			mDebugBoardData.dataid = datatype_id;
			initDebugBuf(bid,datatype_id);
			if (res!=null){
				res.sdx = td.getSdx();
			}
		}else if (action_mode==2){
			// Only changes sdx and raises the refresh flag; the card buffer is not rebuilt here.
			td.setSdx(param,board.align);
			mDebugBoardData.isNeedRefreshCardBuf = true;
		}else if (action_mode==3){
			if (res != null)
				res.sdx = td.getSdx();
		}
		return 0;
	}
	/**
	 * Collects the matching board's strips on every card area and replaces mDebugBuffer, with no
	 * source coordinates. The debug triangle count is twice the number of strips.
	 */
	boolean initDebugBuf(int bid,int dataid){
		ArrayList<TGtRect> setdest = new ArrayList<TGtRect>();
		ArrayList<TGtRect> setsuv = new ArrayList<TGtRect>();
		int i,j;
		for(i=0; i<mLedSet.mCardInfo.cardlist.size(); i++){
			YXLedSet.TCardItem ci = mLedSet.mCardInfo.cardlist.get(i);
			if (ci.area == null)
				continue;
			for(j=0; j<ci.area.size(); j++){
				YXLedSet.TAreaItem ai = ci.area.get(j);
				if (ai.boardgroup==null){//全显示
					if (ai.board==null)continue;
					if (ai.board.bid==bid)
						addDebugBuf(setdest,ci,ai,ai.board, 0,0,   dataid);
				}else{
					int k;
					for(k=0; k<ai.boardgroup.boardlist.size(); k++){
						YXLedSet.TBoardItem bi =  ai.boardgroup.boardlist.get(k);
						if (bi==null)return false;
						if (bi.board != null && bi.board.bid==bid)
							addDebugBuf(setdest,ci,ai,bi.board,bi.datax,bi.datay,  dataid);
					}
				}
			}

		}

		mDebugBuffer = g.getPlayer().getMcvRender().createVertexBuffer(setdest.size(), setdest, null);
		if (mDebugBuffer == null)return false;
		mDebugTrangleCount = setdest.size()*2;
		return true;
	}

}
