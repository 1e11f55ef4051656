package com.ralroren.mcsvr;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageBox extends McvObj {
	public static interface onShowImageListener{
		void onShowImage(McvImageBox mcvImageBox, int itemNo);
	}	
	
	enum TxtImgMode {
		emTxtImgNull,
		emTxtImgLiuGuang1,
		emTxtImgLiuGuang2,
		emTxtImgLiuGuang3,
		emTxtImgZhanFang,
		emTxtImgFuYun,
		emTxtDaZi,
		emTxtLuoZi,
		emTxtNingJu,
		emTxtZhuZi,
		emTxtBoLang,
		emTxtHuanKuai,
		emTxtDaGun,
		emTxtErRenZhuan,
		emTxtKuaiLeZuHe,
		emTxtYinXian,
		emTxtDanzi,
		emTxtLuoZi2,
		emTxtZhuZi2
	}
	
	public float speed_scale;				//速度按该比例缩放。 某些命令刷新时，会自动调用。 表达式由spara定义
	public String speed_scale_var;				//变量名名
	public String spara;
	
	public ArrayList<McvImageItem> imglist;
	private TGtRect lastRect=new TGtRect(); 
	McvImageItem lastsrc;
	
	private int movespeedfps1;
	private int movespeedfps2;
	private TGtRect m_rt; //DrawRing用
	
	private int nextitemno;
	
	private TGtRect mTmpSuv1,mTmpRect1;
	/**
	 * Draws the texture as five pieces: top and bottom strips across the full width, left and
	 * right strips between them, then the centre. Borders are scaled so the largest border edge
	 * becomes dstBorderPx; with borders left 8, top 4, right 8, bottom 4 and dstBorderPx 16,
	 * fscale is 2 and the top strip is 8 px tall.
	 */
	public void drawBorder4(McvImageItem img, RectF rtdst, float dstBorderPx,int color){
		if (!img.isTexOk())		return;
		if (img.imgw==0)		return;
		if (img.mBorder4==null)	return;
		float txw=img.imgw;
		float txh=img.imgh;
		float fu=1.0f/img.imgw;
		float fv=1.0f/img.imgh;
		
		RectF dst;
		TGtRect border=img.mBorder4;
		float fz=border.left;
		if (border.top>fz)		fz=border.top;
		if (border.bottom>fz)	fz=border.bottom;
		if (border.right>fz)	fz=border.right;
		// All borders zero means nothing to draw, and it keeps fscale from dividing by zero.
		if (fz==0)				return;
		
		dst=rtdst;
		float fscale=dstBorderPx/fz;
		
		EglRender render=g.getPlayer().getMcvRender();
		if (alpha<1){
			render.setDrawRectEx(alpha);
		}

		TGtRect suv=mTmpSuv1;
		TGtRect rt=mTmpRect1;
		
		if (border.top>0){
			rt.set(dst.left, dst.top, dst.right, dst.top+border.top*fscale);
			suv.setWH(0, 0, txw, border.top);
			// suv is built in texels, then multiplied by 1/imgw and 1/imgh to give 0..1 texture
			// coordinates.
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}
		if (border.bottom>0){
			rt.set(dst.left, dst.bottom-border.bottom*fscale, dst.right, dst.bottom);
			suv.setWH(0, txh-border.bottom, txw, border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}
		if (border.left>0){
			// Side strips start below the top strip and end above the bottom one, so the corners
			// are drawn only once, by the top and bottom strips.
			rt.set(dst.left, dst.top+border.top*fscale,
					dst.left+border.left*fscale, dst.bottom-border.bottom*fscale);
			suv.setWH(0, border.top, border.left, txh-border.top-border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}
		if (border.right>0){
			rt.set(dst.right-border.right*fscale, dst.top+border.top*fscale,
					dst.right, dst.bottom-border.bottom*fscale);
			suv.setWH(txw-border.right, border.top, border.right, txh-border.top-border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}	
		if (true){
			rt.set(dst.left+border.left*fscale, dst.top+border.top*fscale,
					dst.right-border.right*fscale, dst.bottom-border.bottom*fscale);
			suv.set(border.left, border.top, txw-border.right, txh-border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}

		// Alpha is reset so later draws are not faded.
		render.setDrawRectEx(1);		
	}
	

	boolean mIsPathPos;
	TGtPos mPathPos; //上次结果
	TGtPos mTmpPos1;
	/**
	 * mIsPathPos is cleared first, so a failed lookup leaves it false. While paused the previous
	 * mPathPos stays valid.
	 */
	void updateByPath(){	
		mIsPathPos=false;
		
		if (this.mPath==null)		return;
		if (this.mIsPause){
			mIsPathPos=true;
			return;
		}
		float u=mPath.getProgress()+path_u0;
		boolean isOK=mPath.getPosByProgress(u, mTmpPos1);
		if (isOK){
			mPathPos.set(mTmpPos1);
			mIsPathPos=true;
		}
	}
	
	void drawRingX1(McvImageItem img,int color){
		img.prepareTex();
		if (!img.isTexOk()){
			drawLast(color);
			return;
		}
		if (img.imgw==0)		return;
		
		

		long curframe=getPlayFrameCount1();
		// The scroll offset in pixels grows with the frame count; movespeedfps1 3 and
		// movespeedfps2 2 give 150 px at frame 100.
		long move=(int) (movespeedfps1*curframe/movespeedfps2);
		long move1=move%(img.imgw*100);
		// After two image widths of scrolling the next item is chosen, or play ends. On the last
		// item nextitemno goes back to 0.
		if (move>=img.imgw*2){
			if (imglist.size()<=1){
				setPlayEnd(true);
			}else if (curitemno+1>= imglist.size()){
				//放完了。
				nextitemno=0;
				setPlayEnd(true);
			}else{
				nextitemno=curitemno+1;				
			}
		}

		
		//整页写多遍
		if ((int)height/2+img.imgw<=width){
			// With width 500 and imgw 120, writeCount is 4, writeW is 480 and removeAll is
			// move%500.
			int writeCount=(int) (width/img.imgw);
			float writepx=width;
			
			TGtRect suv=mTmpSuv1;
		
			int writeW=img.imgw*writeCount;
			int removeAll=(int) (move%(int)width);
			int removeimg=(int) (writeCount*img.imgw-removeAll);
			if (removeimg>0){
				float w1=removeimg;
				m_rt.setWH(left,top,w1,height);
				float u0=(float) removeAll/img.imgw;
				suv.set(u0,0,writeCount,1);
				getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			}

			float drawfrom=removeAll;
			float drawW;
			if (removeAll>writeW)	drawW=writeW;
			else					drawW=drawfrom;
			
			m_rt.setWH(this.left+width-drawfrom, this.top, drawW, this.height);
			float u0=drawW/img.imgw;
			suv.set(0,0,u0,1);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}else{
			// The image is wider than the box, so two copies one box width apart are drawn and the
			// second fills the gap the first leaves.
			float movepx=(int) (move%width);
			
			TGtRect suv=mTmpSuv1;
			suv.setWH(0,0,1,1);
			m_rt.setWH(left-movepx,top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			
			suv.setWH(0,0,1,1);
			m_rt.setWH(left+width-movepx,top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}
		
		if (alpha<1)
			g.getPlayer().getMcvRender().setDrawRectEx(alpha);
		g.getPlayer().getMcvRender().setDrawRectEx(1);
		
		// lastRect is kept for drawLast when a later texture is not ready. The previous item's
		// texture is freed once a different item is drawn.
		lastRect.set(m_rt);
		if (lastsrc!=null && lastsrc!=img){
			if (lastsrc.isTexOk()){
				lastsrc.freeTex();
			}
		}
	}


	/**
	 * Same timing as drawRingX1, but the strip moves to the right.
	 */
	void drawRingXR1(McvImageItem img,int color){
		img.prepareTex();
		if (!img.isTexOk()){
			drawLast(color);
			return;
		}
		if (img.imgw==0)		return;
		
		long curframe=getPlayFrameCount1();
		long move=(int) (movespeedfps1*curframe/movespeedfps2);
		long move1=move%(img.imgw*100);
		if (move>=img.imgw*2){
			if (imglist.size()<=1){
				setPlayEnd(true);
			}else if (curitemno+1>= imglist.size()){
				//放完了。
				nextitemno=0;
				setPlayEnd(true);
			}else{
				nextitemno=curitemno+1;				
			}
		}

		EglRender render=g.getPlayer().getMcvRender();
		if (alpha<1){
			render.setDrawRectEx(alpha);
		}

		if ((int)height/2+img.imgw<=width){
			int writeCount=(int) (width/img.imgw);
			float writepx=width;
			
			TGtRect suv=mTmpSuv1;
		
			float writeW=img.imgw*writeCount;
			int removeAll=(int) (move%(int)width);
			int removeimg=(int) (writeCount*img.imgw-removeAll);
			if (removeimg>0){
				float w1=removeimg;
				m_rt.setWH(left+writepx-w1,top,w1,height);
				float u0=(float) 0;
				float u1=(float)(removeimg)/img.imgw;
				suv.set(u0,0,u1,1);
				getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			}

			float drawfrom=removeAll;
			float drawW=writeW;
			if (drawfrom<=drawW)	drawW=drawfrom;
			
			m_rt.setWH(this.left+drawfrom-drawW, this.top, drawW, this.height);
			
			float u0=1-((float) drawW/img.imgw);
			suv.set(u0, 0, 1, 1);
			
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}else{
			float movepx=(int) (move%width);
			
			TGtRect suv=mTmpSuv1;
			suv.setWH(0,0,1,1);
			m_rt.setWH(left-(width-movepx),top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			
			suv.setWH(0,0,1,1);
			m_rt.setWH(left+movepx,top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}
		
		g.getPlayer().getMcvRender().setDrawRectEx(1);
		
		lastRect.set(m_rt);
		if (lastsrc!=null && lastsrc!=img){
			if (lastsrc.isTexOk()){
				lastsrc.freeTex();
			}
		}
	}

	
	
	@Override
	void refreshSpeedVar(String varname,float v){
		// A null speed_scale_var means no variable is bound, and other variables are ignored.
		if (speed_scale_var==null)		return;
		if (speed_scale_var.equals(varname)==false)		return;
		speed_scale=v;
	}

	long ani_beginframeno;

	
	McvMesh meshGrid;
	int meshGridCol,meshGridRow;
	int meshGridDir;

	float meshGridWidth,meshGridHeight;
	float[] matGrid;
	float[] m1;
	/**
	 * The mesh is built once. Later calls return true without looking at col, row or quad. Only
	 * faces 3 (xy) and 1 (zy) are handled, and the mesh starts at y 0; the height comes from the
	 * translate at draw time.
	 */
	boolean checkMeshGrid(int col,int row,TGt3DQuad quad){
		if (meshGrid!=null)		return true;
		if (quad==null)				return false;
		
		meshGridCol=col;
		meshGridRow=row;
		int dir=quad.getFaceXYZ();
		meshGridDir=dir;
		
		sm.matIdentiy(matGrid);
		if (dir==3){//xy
			meshGridWidth=quad.getWidth();
			meshGridHeight=quad.getHeight();
			meshGrid=McvMesh.createGridMeshXY(quad.p[3].x,0,quad.p[3].z,
					quad.p[2].x-quad.p[3].x,quad.p[0].y-quad.p[3].y, meshGridCol, meshGridRow);
			return true;
		}
		else if (dir==1){//zy

			meshGridWidth=quad.getWidth();
			meshGridHeight=quad.getHeight();
			meshGrid=McvMesh.createGridMeshZY(quad.p[3].x,0,quad.p[3].z,
					quad.p[2].z-quad.p[3].z,quad.p[0].y-quad.p[3].y, meshGridCol, meshGridRow);
			return true;
		}
		return false;
	}
	
	//折叠
	void drawZheDie(McvImageItem img,TGt3DQuad dst){		
		if (img==null)		return;
		img.prepareTex();
		if (!img.isTexOk())		return;
		img.refreshRect(m_rt);
		
		EglRender render=g.getPlayer().getMcvRender();

		if (false==checkMeshGrid(2,128,dst))		return;
				
		float sh0=Math.min(meshGridWidth, meshGridHeight);
		float a1=UDPHelper.getFloat(spara, "a");		//幅度%
		// A zero or absent parameter takes its default: a 0.1 of the shorter side, f 3 waves,
		// begin 30, end 150 frames.
		if (a1==0)		a1=0.1f;
		float h=sh0*a1;				//幅度高度px
		
		// Frames since ani_beginframeno, wrapping every 10000 frames.
		long curframe=(g.getFrameNo()-ani_beginframeno)%10000L;
		float f1=UDPHelper.getFloat(spara, "f");
		if (f1==0) f1=3;
		int begin=	UDPHelper.getInt(spara, "begin");
		if (begin==0) begin=30;
		int endend=UDPHelper.getInt(spara, "end");
		if (endend==0) endend=150;
		
		
		//前面折叠好了，后面直接全部完成。
		float w1=1;
		if (curframe<begin){
			h=0;
			w1=1;
		}
		else if (curframe>endend){
			w1=0;
		}
		else{
			// With begin 30 and end 150, frame 90 gives fsc 0.5.
			float fsc=(float)(curframe-begin)/(endend-begin);
			
			float fsc1=FrameAni.calcVMode(fsc, 1, null);
			w1=sm.lerp(1.0f, 0, fsc1);
			h=sm.lerp(0, h, fsc1);
		}
		
		// Fully folded: nothing is drawn.
		if (w1==0)		return;

		float[] buf=meshGrid.fbuf;
		for(int y=0;y<=meshGridRow;y++){
			float a=(float) y/meshGridRow;
			a=a*6.283185f*f1;		//频率
			float dy=(float) (h*Math.sin(a));		//h指整体高度
			for(int x=0;x<=meshGridCol;x++){
				int offsetV=y*(meshGridCol+1)+x;
				// Only zy faces get the sine offset on x.
				if (meshGridDir==1)
					buf[offsetV*meshGrid.VERTEXFLOAT+0]=dst.p[3].x+dy;
			}
		}
		meshGrid.updatevbuf();

		// Scaling y by w1 squeezes the mesh toward y 0. The translate then puts its base at the
		// quad's p[3].y.
		sm.matScaleInit(m1, 1, w1, 1);
		sm.matMulRight(m1, matGrid);
		
		sm.matTranslate(m1,0,dst.p[3].y, 0);
		
		render.setDrawMesh_UseVColor(true);
		render.drawMesh(img.tex.texid, meshGrid, null, 3, m1);
	}
	
	//从上往下折
	void drawZheDieUp(McvImageItem img,TGt3DQuad dst){
		
		if (img==null)		return;
		img.prepareTex();
		if (!img.isTexOk())		return;
		img.refreshRect(m_rt);
		
		EglRender render=g.getPlayer().getMcvRender();

		if (false==checkMeshGrid(2,128,dst))		return;
				
		float sh0=Math.min(meshGridWidth, meshGridHeight);
		float a1=UDPHelper.getFloat(spara, "a");		//幅度%
		if (a1==0)		a1=0.1f;
		float h=sh0*a1;				//幅度高度px
		
		long curframe=(g.getFrameNo()-ani_beginframeno)%10000L;
		float f1=UDPHelper.getFloat(spara, "f");
		if (f1==0) f1=3;
		int begin=	UDPHelper.getInt(spara, "begin");
		if (begin==0) begin=30;
		int endend=UDPHelper.getInt(spara, "end");
		if (endend==0) endend=150;
		
		
		//前面折叠好了，后面直接全部完成。
		float w1=1;		
		float h1;
		if (curframe<begin){
			h=0;
			w1=1;
			h1=h;
		}
		else if (curframe>endend){
			h=h;
			w1=0;
			h1=h;
		}
		else{
			float fsc=(float)(curframe-begin)/(endend-begin);
			
			float fsc1=FrameAni.calcVMode(fsc, 1, null);
			w1=sm.lerp(1.0f, 0, fsc1);
			h1=sm.lerp(0, h, fsc1);
		}
		// The wave fades as the image unfolds: h1 is 0 before begin and reaches h after end.
		h1=h-h1;

		// Before begin the image has not started to unfold, so nothing is drawn.
		if (w1==1)		return;

		float[] buf=meshGrid.fbuf;
		for(int y=0;y<=meshGridRow;y++){
			float a=(float) y/meshGridRow;
			a=a*6.283185f*f1;		//频率
			float dy=(float) (h1*Math.sin(a));		//h指整体高度
			for(int x=0;x<=meshGridCol;x++){
				int offsetV=y*(meshGridCol+1)+x;
				if (meshGridDir==1)
					buf[offsetV*meshGrid.VERTEXFLOAT+0]=dst.p[3].x+dy;
			}
		}
		meshGrid.updatevbuf();

		sm.matScaleInit(m1, 1, 1-w1, 1);
		sm.matMulRight(m1, matGrid);
		
		sm.matTranslate(m1,0,dst.p[3].y, 0);
		
		render.setDrawMesh_UseVColor(true);
		render.drawMesh(img.tex.texid, meshGrid, null, 3, m1);
	}

	//贴图匀速运动，播完自动下一次
	void calc_aniMoveUV(McvImageItem img,TGtRect suv){
		
		//每帧移动
		double u1=UDPHelper.getFloat(spara, "du");
		double v1=UDPHelper.getFloat(spara, "dv");
		if (u1==0&&v1==0){
			if (img.imgw>0){
				// The default is the pixel speed in image widths per frame; 3/2/300 gives 0.005, a
				// full loop every 200 frames.
				u1=(float) movespeedfps1/movespeedfps2/img.imgw;
			}
			else{
				u1=10/1000.0f;
			}
		}
		long curframe=getPlayFrameCount1()%100000;
		
		u1*=curframe;
		v1*=curframe;
		// Once the shift reaches a whole texture, setNext is called. The frame count wraps at
		// 100000.
		if (u1>=1 || u1<=-1 || 
				v1>=1 || v1<=-1){
			setNext();
		}
		// Only the fraction is kept; floor maps -0.25 to 0.75.
		u1-=Math.floor(u1);
		v1-=Math.floor(v1);
		
		if (img.suv!=null)
			suv.set(img.suv);
		else
			suv.set(0, 0, 1, 1);
		
		suv.move((float)u1, (float)v1);
	}

	
	private float getSpeedFpsByLv(int lv){
		// Negative levels give 1, and levels above 9 give 32.
		if (lv<0)		return 1;
		switch(lv){
		case 0:
			return 0.25f;
		case 1:
			return 0.5f;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 4;
		case 5:
			return 8;
		case 6:
			return 12;
		case 7:
			return 16;
		case 8:
			return 20;
		case 9:
			return 24;
		default:
			return 32;
		}		
	}

	@Override public void onMove() {}

	@Override public void prepareDraw() {}
}
