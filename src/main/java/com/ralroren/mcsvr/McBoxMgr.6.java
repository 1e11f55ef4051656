package com.ralroren.mcsvr;

import java.util.ArrayList;

public class McBoxMgr {
	//>>------------------ const var --------------------
	public static enum McBoxDrawMode {
		emMcv,
		emPrev,
		emOut,
		em3DProj,
	}
	//>>------------------ public var --------------------
	public static int ZOOM_MODE;	//全局变量
	public static int mcboxtype = 1;
	private McBoxLook mCurLook = null;
	private boolean mIsCrossFace = false;
	private int mIsAutoCopyFace = 1;		//自动填充面
	private int mCopyFaceId = 0;
	public com.ralroren.mcsvr.McBoxModel model_box = null;
	public com.ralroren.mcsvr.McBoxModel model_mcv = null;		//模型-画布
	public static class FaceColor{
		int faceid;
		TGtColor mulcolor = new TGtColor();
	}
	static class DrawBuf{
		TGtQuad out;		//最终要画的坐标,2维
		TGt3DQuad outvbuf0;
		TGtQuad suv;		//参考图
		TGtQuad prev;
		McBoxModel.FaceInfo outface;	//外部mesh的对应face
		McBoxModel.FaceInfo srcface;		//画布参考面
		boolean istmp;

		void set( TGtQuad suv, TGtQuad prev, TGtQuad out, McBoxModel.FaceInfo srcface, McBoxModel.FaceInfo outface ) {
			this.out =out;
			this.suv = suv;
			this.prev = prev;
			this.outface = outface;
			this.srcface = srcface;
		}
	}
	public static class TDrawFace{
		int faceid;
		int texid;
		int color = -1;
		float alpha = 1;
	}

	//>>------------------ local var --------------------
	TGtCamera mPreviewCamera = new TGtCamera();
	McBoxLook mPreviewLookFrom;
	McBoxLook mPreviewLook = new McBoxLook();
	TGt3DQuad mTmp3dQuad = new TGt3DQuad();
	int[] mLoopFaceList = null;				        //循环的面
	long mLastLoopBeginTick = 0;
	int mLoopFaceTimeOut = 0; 	                    //0时间到之后再转
	int mLoopFaceIndex = 0;			                //循环面当前index
	McBoxModel m_oldmodel = null;

	boolean mIsTile = false;
	int mTileCount = 1;
	float m_du = 0;               //画布左右转动
	private float mPrevCamaraFov = 45;

	ArrayList<DrawBuf>	drawbuf = new ArrayList<>();
	TGtQuad mTmpQuad1 = new TGtQuad();
	TGtQuad mTmpQuad2 = new TGtQuad();
	TGtRect mTmpRect = new TGtRect();
	TGtRect mTmpSuv1 = new TGtRect();		//临时使用
	TGtCamera mOutCamera = new TGtCamera();
	//画笔
	int mBoxBorderColor = 0xff808080;
	int mBoxBorderWidth = 2;

	//fbo
	private int mTexPlayerFBO1;
	Mcv m_lastmcv;
	private boolean mIsTexPlayerFBO1 = false;
	private McBoxDrawMode drawmode = McBoxDrawMode.emOut;

	//按当前视角设置相机
	void makeCamera(TGtCamera camTmp){
		if( g.getPlayer()==null ){
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		float fov = mPrevCamaraFov;
		if( mCurLook!=null ){
			camTmp.setLook( mCurLook.eye, mCurLook.lookat );
			if( mCurLook.fov!=0 ){
				fov = mCurLook.fov;
			}
		}
		camTmp.initMatProject( g2d.getCanvasWidth(), g2d.getCanvasHeight(), fov,
				0, getCameraNearLen(), getCameraFarLen() );
		g2d.setCamera( camTmp );
	}


	//<editor-fold desc="轨道相机的距离">
	float getCameraNearLen() {
		float edge;
		if(mCurLook!=null){
			// The near plane is 5% of the eye-to-lookat distance, e.g. a distance of 10 gives 0.5.
			// With no look, it is 0.2 of the largest mesh edge.
			edge = 0.05f * sm.getAbsLength(mCurLook.eye, mCurLook.lookat);
		}else{
			//模型最大边长
			float big_len = getBoxMeshSize();
			float edge_scale = 0.2f;
			edge = big_len * edge_scale;
		}
		return edge;
	}

	float getCameraFarLen(){
		float big_len = getBoxMeshSize();
		if(mCurLook!=null){
			// The far plane is 2.5 times the look distance but never under 3 times the mesh size.
			// For example, distance 4 and mesh 10 give 10 raised to 30.
			float distance = sm.getAbsLength(mCurLook.eye, mCurLook.lookat)*2.5f;
			//不能低于最大边长的3倍
			if(distance < big_len*3){
				distance = big_len*3;
			}
			return distance;
		}
		// With no look the far plane is 5 times the mesh size, capped at 100. A mesh of 30 gives
		// 150, which is cut to 100.
		float distance = big_len * 5.0f;
		if (distance > 100) {
			distance = 100;
		}
		return distance;
	}
	//</editor-fold>


	void makeCamera( TGtCamera camTmp, McBoxLook look, float canvas_dy_ratio){
		EglRender g2d = g.getPlayer().getMcvRender();
		makeCamera( camTmp, look, g2d.getCanvasWidth(), g2d.getCanvasHeight(), canvas_dy_ratio );
	}
	void makeCamera( TGtCamera camTmp, McBoxLook look, float camera_w, float camera_h, float canvas_dy_ratio){
		if( g.getPlayer()==null ){
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		float fov = mPrevCamaraFov;
		if( look!=null ){
			camTmp.setLook( look.eye, look.lookat );
			if( look.fov!=0 ){
				fov = look.fov;
			}
		}
		camTmp.initMatProject( camera_w, camera_h, fov, canvas_dy_ratio,
				getCameraNearLen(), getCameraFarLen() );
		g2d.setCamera( camTmp );
	}

	//通过outface找到本矩形的 srcquad,outquad
	DrawBuf findDrawBufByOutFace( int outface ){
		int i;
		for( i=0;i<drawbuf.size();i++ ){
			// Returns the first buffer whose out face has this id, or null if there is none.
			if( drawbuf.get(i).outface.id==outface ){
				return drawbuf.get(i);
			}
		}
		return null;
	}
	//通过画布face找到本矩形的 srcquad,outquad
	DrawBuf findDrawBufBySrcFace( int srcface ){
		int i;
		for( i=0;i<drawbuf.size();i++ ){
			if( drawbuf.get(i).srcface.id==srcface ){
				return drawbuf.get(i);
			}
		}
		return null;
	}

	void drawPrevBy3D( int outTexId, int canvas_w, int canvas_h){
		EglRender g2d = g.getPlayer().getMcvRender();
		int lightsrc = g2d.mLightSourceCount;
		g2d.mLightSourceCount = 0;
		int smode = g2d.mShadowMode;
		g2d.mShadowMode = 0;
		
		// Type 1 uses the current look directly. Types 4, 6, 8 and 9 draw textured meshes. All
		// other types use a copy of the look with a fov fitted to the box.
		if( mcboxtype==1 ){
			makeCamera( mPreviewCamera);
			drawPrevBy3D1( outTexId);
		}else if( mcboxtype!=6 && mcboxtype!=4 && mcboxtype!=8 && mcboxtype!=9) {
			McBoxLook curlook = getCurLook();
			float camera_w = g2d.getCanvasWidth();
			float camera_h = g2d.getCanvasHeight();
			float ref_fov = 0;
			// This compares references, so the best fov is only recomputed when getCurLook() hands
			// back a different look object. Changing fields on the same look keeps the old fov.
			if (mPreviewLookFrom != curlook) {
				mPreviewLookFrom = curlook;
				mPreviewLook.copyFrom(mPreviewLookFrom);

				//把box看成球，找一个最合适的fov
				ref_fov = getBestFov(model_box.mesh, mPreviewLook.getLookLen(), camera_w, camera_h);
				mPreviewLook.fov = ref_fov;
			}
			makeCamera(mPreviewCamera, mPreviewLook, 0.0f);
			drawPrevBy3D1(outTexId);
		}else {
			makeCamera( mPreviewCamera);
			drawPrevBy3D6( outTexId, canvas_w, canvas_h);
		}
		g2d.mLightSourceCount = lightsrc;
		g2d.mShadowMode = smode;
	}

	//画补面（copy_rect）
	void drawCopyList(int outtexid ){
		if( outtexid==0 ) return;
		if( m_lastmcv==null ) return;
		McvPage page = m_lastmcv.getCurPage();if( page==null ) return;
		if( page.copylist==null || page.copylist.size()==0 ) return;
		EglRender g2d = g.getPlayer().getMcvRender();
		TGtRect suv1 = mTmpSuv1;
		TGtQuad srcquad = mTmpQuad2;
		DrawBuf r2;
		int i,rot;
		for( i=0;i<page.copylist.size();i++ ){
			McvCopyRect it = page.copylist.get(i);
			getMcvSuv( it.srcRect, suv1 );
			srcquad.set( suv1 );
			if( it.rot!=0 ){
				srcquad.RotCW( it.rot );
			}
			rot = 0;
			// The loop stops at the first copy rect whose destface has no draw buffer.
			r2 = findDrawBufByOutFace(it.destface);if( r2==null ) break;
			if( drawmode== McBoxDrawMode.emPrev && r2.outface.facemesh.vbuf!=null ) {
				g2d.draw3DQuad(outtexid, r2.outface.facemesh.vbuf.p, srcquad.p, rot, null);
			}
			if( drawmode== McBoxDrawMode.emOut ) {
				if( mcboxtype==6 && mIsTile ) {
					if( ZOOM_MODE!=1 && m_lastmcv!=null && mIsTexPlayerFBO1 ) {
						mTmpSuv1.set(r2.srcface.mcvRect);
						// mcvRect is divided by the mcv size to give 0..1 uv. Multiplying x by
						// mTileCount repeats the texture that many times across the face.
						mTmpSuv1.mul( 1.0f/model_mcv.mcvwidth,1.0f/model_mcv.mcvheight);
						mTmpSuv1.insy1();
						mTmpSuv1.mul( mTileCount, 1.0f );
						mTmpQuad1.set(mTmpSuv1);
						g.getPlayer().getMcvRender().drawQuad( mTexPlayerFBO1, r2.out, mTmpQuad1, 1, 1.0f, r2.outface.mulcolor );
					}else {
						mTmpQuad1.set(r2.suv);
						mTmpQuad1.mul( mTileCount, 1.0f );
						g.getPlayer().getMcvRender().drawQuad( outtexid, r2.out, mTmpQuad1, 1, 1.0f, r2.outface.mulcolor );
					}
				}else {
					g2d.drawQuad( outtexid, r2.out, r2.suv, 1, 1.0f, r2.outface.mulcolor );
				}
			}
		}
	}


	//画box的部分照片（有可能是六个面，有可能是一个面）
	void drawPrevBy3D1( int outTexId ){
		if( g.getPlayer()==null ){
			return;
		}
		if (model_box.mesh == null) {
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		int i;
		DrawBuf ptbuf;
		TGtQuad srcquad;
		for( i=0;i<drawbuf.size();i++ ){
			ptbuf = drawbuf.get( i );
			if( ptbuf.outface.facemesh==null ) continue;			//外部图片没有画面也没关系
			int face_id = ptbuf.outface.id;
			// Auto copy modes 1 and 4 draw the suv of face mCopyFaceId onto the other out faces.
			// The copy source itself keeps its own image.
			if (ptbuf.outface.isOutFace() && ((mIsAutoCopyFace == 1 || mIsAutoCopyFace==4) && mCopyFaceId != ptbuf.outface.id)) {
				if (mCopyFaceId>0) {
					DrawBuf ptbuf_auto = findDrawBufByOutFace(mCopyFaceId);
					// In mode 4, face 4 takes face 3's image, face 3 keeps its own, and out faces
					// that are not ring faces are skipped without being drawn.
					if(mIsAutoCopyFace==4){
						if(ptbuf.outface.id== 4){
							//mCopyFaceId引发的copy自动填充
							ptbuf_auto = findDrawBufByOutFace(3);
						}else if(ptbuf.outface.id== 3){
							ptbuf_auto = null;
						}
						else if(!ptbuf.outface.isRingFace()){
							continue;
						}
					}
					if(ptbuf_auto!=null) {
						g2d.draw3DQuad(outTexId, ptbuf.outface.facemesh.vbuf.p, ptbuf_auto.suv.p, 1, null);
						continue;
					}
				}
			}
			// Modes 2 and 3 fill every out face except 2, 3 and 5 with the image of its side face.
			// If there is no buffer for the side face, the face's own image is drawn.
			if( ptbuf.outface.isOutFace() && (mIsAutoCopyFace==3||mIsAutoCopyFace==2) && face_id!= 5 && face_id!=2 && face_id!=3){
				int sideid = getSideFace(face_id);
                DrawBuf ptbuf_auto = findDrawBufByOutFace(sideid);
                if( ptbuf_auto!=null) {
					g2d.draw3DQuad(outTexId, ptbuf.outface.facemesh.vbuf.p, ptbuf_auto.suv.p, 1, null);
					continue;
				}
			}
			if( ptbuf.srcface.rot!=0 ){
				// A rotated source face is handled by rotating the 3D corners the opposite way, so
				// the uv quad can be used as it is.
				mTmp3dQuad.set( ptbuf.outface.facemesh.vbuf );
				mTmp3dQuad.RotCW( -ptbuf.srcface.rot );
				g2d.draw3DQuad(outTexId, mTmp3dQuad.p, ptbuf.suv.p, 1, null);
			}else {
				int move_start = 0;
				srcquad = getLoopSuv(ptbuf, move_start);
				g2d.draw3DQuad(outTexId, ptbuf.outface.facemesh.vbuf.p, srcquad.p, 0, null);
			}
		}
		// Copy rects and then edit borders are drawn after all faces so they lie on top.
		drawCopyList(outTexId);
		if (g.isInEdit()){
			for( i=0;i<drawbuf.size();i++ ) {
				ptbuf = drawbuf.get(i);
				if (ptbuf.outface.facemesh == null) continue;
				g2d.draw3DQuadLine(mBoxBorderColor, ptbuf.outface.facemesh.vbuf.p, 3, null, mBoxBorderWidth);
			}
		}
		//画编辑模式下的编辑图标
		g.getPlayer().drawEditIcon();
	}

	//轮播图buf的uv
	TGtQuad getLoopSuv(DrawBuf ptbuf){
		return getLoopSuv(ptbuf, 0);
	}
	TGtQuad getLoopSuv(DrawBuf ptbuf, int check_movex) {
		TGtQuad srcquad;
		DrawBuf curbuf;
		srcquad = ptbuf.suv;
		if (mLoopFaceList != null && mLoopFaceTimeOut != 0 && mLoopFaceList.length != 0) {
			//轮询face
			int i = 0;
			long tick = sa.GetTickCount();
			if (mLastLoopBeginTick == 0) {
				mLastLoopBeginTick = tick;
			}
			long left_ms = tick - mLastLoopBeginTick;
			// The loop index advances at most once per call, after mLoopFaceTimeOut ms. It is
			// never reset, so every read of it has to go through the modulo below.
			if(left_ms > mLoopFaceTimeOut){
				sa.ps("tick=%d loopbegin=%d index=%d",tick, mLastLoopBeginTick, mLoopFaceIndex+1);
				mLastLoopBeginTick = tick;
				mLoopFaceIndex++;
			}
			//记录的序列中找自己
			if(m_oldmodel ==null ) {
				for (i = 0; i < mLoopFaceList.length; i++) {
					if (mLoopFaceList[i] == ptbuf.srcface.id){
						//drawbuf里面找得到
						int target_idx;
						int old_search_fid;
						// Each face shows the face that sits mLoopFaceIndex places after it in the
						// loop list. With 3 entries, position 1 and index 4 give (1+4)%3 = 2.
						target_idx = i+mLoopFaceIndex;
						target_idx = target_idx%mLoopFaceList.length;
						old_search_fid = mLoopFaceList[target_idx];
						int old_buf_idx = findSrcfaceInDrawBuf(old_search_fid);
						if(old_buf_idx>=0) {
							curbuf = drawbuf.get(old_buf_idx);
							if(curbuf!=null){
								srcquad = curbuf.suv;
							}
							break;
						}
					}
				}
			}
			else{
				//按照序列找uv
				int target_idx = mLoopFaceIndex + check_movex;
				target_idx = target_idx%mLoopFaceList.length;
				int lindex = mLoopFaceList[target_idx];
				//找到目标的uv范围
				McBoxModel.FaceInfo srcface = m_oldmodel.findFace(lindex);
				if(srcface!=null){
					srcquad.set( srcface.mcvRect );
					// Converts mcv pixel coordinates to 0..1 by the FBO1 size.
					srcquad.mul( 1.0f/g.getPlayer().getFBO1Width(),1.0f/g.getPlayer().getFBO1Height() );
					srcquad.ins_y1();
				}
			}
		}
		return srcquad;
	}


	//画box的部分照片（有可能是六个面，有可能是一个面）
	void drawPrevBy3D6( int outTexId, int canvas_w, int canvas_h){
		if( g.getPlayer()==null ){
			return;
		}
		if (model_box.mesh == null) {
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		g2d.setDrawMesh_UseVColor(false);

		if(mcboxtype == 9 ) {
			g2d.mDrawMesh_color0 = 0xffffffff;
			g2d.mDrawMesh_color1 = 0xff202020;
			g2d.mDrawMesh_color2 = 0xffffffff;
			g2d.mDrawMesh_color3 = 0xff404040;
		}else {
			g2d.mDrawMesh_color0 = 0xffc0c0c0;
			g2d.mDrawMesh_color1 = 0xffffffff;
			g2d.mDrawMesh_color2 = 0xff808080;
			g2d.mDrawMesh_color3 = 0xffffffff;
		}
		g2d.setZEnable(true);
		for(int i=0;i<drawbuf.size();i++) {
			DrawBuf ptbuf = drawbuf.get(i);
			if (ptbuf.outface == null || ptbuf.outface.facemesh == null || ptbuf.outface.facemesh.mesh3d == null ) {
				continue;
			}
			if(ptbuf.outface.usage == 5) {
				//外立面
				g2d.drawMesh(0, ptbuf.outface.facemesh.mesh3d, null, 0, null);
			}else if(ptbuf.srcface==null){
				//纯黑
				g2d.mDrawMesh_color0 = 0xff000000;
				g2d.mDrawMesh_color1 = 0xff000000;
				g2d.mDrawMesh_color2 = 0xff000000;
				g2d.mDrawMesh_color3 = 0xff000000;
				g2d.drawMesh(0, ptbuf.outface.facemesh.mesh3d, null, 0, null);
				g2d.mDrawMesh_color0 = 0xffc0c0c0;
				g2d.mDrawMesh_color1 = 0xffffffff;
				g2d.mDrawMesh_color2 = 0xff808080;
				g2d.mDrawMesh_color3 = 0xffffffff;
			}
			else {
				float[] rot_world = null;
				if(model_box.screen_dx!=0) {
					rot_world = sm.getm1();
					// The mesh is turned around the Y axis by screen_dx. When it is 0 no matrix is
					// passed.
					sm.matInitRotate(rot_world, model_box.screen_dx, 0f, 1f, 0f );
				}
				if( ZOOM_MODE !=1 && m_lastmcv!=null && mIsTexPlayerFBO1){
					mTmpSuv1.set(ptbuf.srcface.mcvRect);
					mTmpSuv1.mul( 1.0f/model_mcv.mcvwidth,1.0f/model_mcv.mcvheight);
					mTmpSuv1.insy1();
					mTmpSuv1.mul( mTileCount, 1.0f );
					checkMoveUV(mTmpSuv1);
					g2d.drawMesh( mTexPlayerFBO1, ptbuf.outface.facemesh.mesh3d, mTmpSuv1, 0, rot_world );
				}else {
					TGtQuad srcquad = getLoopSuv(ptbuf, i);
					srcquad.torect(mTmpSuv1);
					mTmpRect.set(mTmpSuv1);
					mTmpRect.mul(canvas_w, canvas_h);
					mTmpSuv1.mul(mTileCount, 1.0f);
					checkMoveUV(mTmpSuv1);
					g2d.drawMesh( outTexId, ptbuf.outface.facemesh.mesh3d, mTmpSuv1, 0, rot_world );
				}
			}
		}
		//画编辑模式下的编辑图标
		g.getPlayer().drawEditIcon();
		// Mesh colors are left white so that later mesh draws are not tinted by this box's
		// palette.
		g2d.setMeshColorWhite();
	}

	boolean checkMoveUV(TGtRect uv654){
        if (mcboxtype == 8 && m_du!=0) {
            //	左右移动参数, 大于1或小于-1取余数
            float norm_left_du = (int) m_du;
            float rotdu = m_du - norm_left_du;
            uv654.move(rotdu, 0);
			return true;
        }
		return false;
	}

	void setRotdu(float du){
	    m_du = du;
    }
	void draw3DProjMesh(int outTexId){
		draw3DProjMesh(outTexId, mCurLook, true );
	}
	void draw3DProjMesh(int outTexId, McBoxLook dynamic_look, boolean update_camera){
		if( dynamic_look ==null) {
			return;
		}
		if (model_box.mesh == null) {
			return;
		}
		if( update_camera) {
			makeCamera(mOutCamera, dynamic_look, 0);
		}
		int i;
		DrawBuf ptbuf;
		EglRender g2d = g.getPlayer().getMcvRender();
		for( i=0;i<drawbuf.size();i++ ) {
			ptbuf = drawbuf.get(i);
			// Only faces whose source type appears in the look's face list, and whose usage is 0,
			// are projected.
			if (ptbuf.outface.facemesh == null || dynamic_look.face.indexOf(ptbuf.srcface.type)<0) {
				continue;
			}
            if(drawbuf.get(i).srcface.usage==0) {
				mTmpSuv1.set(0, 1, 1, 0 );
				TGtColor mulcolor1 = ptbuf.outface.getMulColor();
				// A color picked by the user overrides the face's own mul color. In the edit app
				// no tint is applied at all.
				FaceColor find = findUserColor(ptbuf.outface.id);//从界面选的颜色
				if(find!=null){
					mulcolor1 = find.mulcolor;
				}
				if( g.isInEditApp()){
					mulcolor1 = null;
				}
				mTmpQuad1.set(drawbuf.get(i).out.p);
				// The output quad is copied before being shifted by the player's x offset, so
				// drawbuf.out itself stays unchanged.
				mTmpQuad1.move(g.getPlayer().getOutOffsetX(), 0);
				g2d.drawWallQuad(outTexId, mTmpQuad1.p, mTmpSuv1, 0, ptbuf.outface.facemesh.vbuf.p, null, 1.0f, mulcolor1, null);
			}
		}
	}

	public McBoxDrawMode getDrawMode(){
		return drawmode;
	}

	void drawBackground(int color){
		EglRender g2d = g.getPlayer().getMcvRender();
		if( mIsCrossFace==false ) {
			g2d.drawColor(null, color);
			return;
		}
		if(model_mcv==null ) {return;}
		int i;
		// mcvQuad is in mcv units. It is scaled to the canvas only when ZOOM_MODE is 1, e.g. a
		// canvas of 1080 over an mcv of 540 doubles it.
		float zoomX = g2d.getCanvasWidth() / model_mcv.mcvwidth;
		float zoomY = g2d.getCanvasHeight() / model_mcv.mcvheight;
		for (i = 0; i < model_mcv.faces.size(); i++) {
			if (model_mcv.faces.get(i).isOutFace()) {
				mTmpQuad1.set(model_mcv.faces.get(i).mcvQuad);
				if (ZOOM_MODE == 1) {
					mTmpQuad1.mul(zoomX, zoomY);
				}
				g2d.drawQuadColor(mTmpQuad1.p, color);
			}
		}
	}

	void drawFace( int facetype, int texid, int color, float alpha ){
		if(model_mcv==null ) {return;}
		EglRender g2d = g.getPlayer().getMcvRender();
		McvCanvas gc = g.getPlayer().getCanvas();
		McBoxModel.FaceInfo face = model_mcv.findFace(facetype);if( face==null ) return;
		if (texid!=0) {
			g2d.setDrawRectEx( alpha );
			g2d.setDrawMulColor( color );
			gc.drawRect( texid, face.mcvRect, null, 3 );
			// Alpha and mul color are reset after each rect so later draws are not faded or
			// tinted.
			g2d.setDrawRectEx( 1.0f );
			g2d.setDrawMulColor( 0xffffffff );
		}else {
			g2d.drawColor(  face.mcvRect, color);
		}
	}
	void drawFace( ArrayList<TDrawFace> drawfaces, int texid ){
		for( int i=0;i<drawfaces.size();i++ ){
			TDrawFace it = drawfaces.get(i);
			drawFace( it.faceid, it.texid, it.color, it.alpha );
		}
	}

	//画look能看到的外部面
	void drawFrontFace( int tex, int color, float alpha, McBoxLook fromcamera ){
		if( fromcamera==null || model_mcv==null) {return;}
		int i;
		EglRender g2d = g.getPlayer().getMcvRender();
		McvCanvas gc = g.getPlayer().getCanvas();
		McBoxModel.FaceInfo face;
		for( i=0;i<model_mcv.faces.size();i++ ){
			face = model_mcv.faces.get(i);
			if (face.isOutFace()==false || fromcamera.face.indexOf(face.type)<0 ){
				continue;
			}
			g2d.setDrawRectEx( alpha );
			g2d.setDrawMulColor( color );
			gc.drawRect( tex, face.mcvRect, null, 3 );
			g2d.setDrawRectEx( 1.0f );
			g2d.setDrawMulColor( 0xffffffff );
		}
	}
}
