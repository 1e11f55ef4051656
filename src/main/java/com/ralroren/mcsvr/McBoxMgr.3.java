package com.ralroren.mcsvr;

import android.graphics.PointF;
import com.ralroren.mcsvr.McBoxModel.FaceInfo;
import java.util.ArrayList;

/**
 * Builds draw buffers that map quads of a source model onto the faces of an output model, plus
 * preview and 2D layout rectangles. Static settings such as mcboxtype and ZOOM_MODE pick the
 * branches in init1.
 */
public class McBoxMgr {
    public static int MAX_MCVWIDTH = McBoxMgr.MAX_MCVWIDTH0;
    public static int MAX_MCVHEIGHT = McBoxMgr.MAX_MCVHEIGHT0;
    public static int mcboxtype = 1;
    public static int ZOOM_MODE = 0;
    private McBoxLook m3dlayerLook;
    McBoxSize mOutBoxSize3;
    Mcv m_lastmcv;
    float m_lastmcvheight;
    float m_lastmcvwidth;
    private boolean mIsInitOk=false;
    public McBoxModel model_box=null;
    public McBoxModel model_mcv=null;
    public String last_srcmodel="";
    public String last_destmodel="";
    public int last_autocopyface=-1;
    public boolean last_emptymodel=false;
    private boolean mIsCrossFace=false;
    private McBoxLook mCurLook=null;
    private int mCurLookIndex=-1;
    private int mIsAutoCopyFace=1;
    private int mFaceTag=0;
    boolean mIsTile=false;
    int mTileCount0=1;
    int mTileCount=1;
    private boolean mIsNeedRefreshMF=false;
    ArrayList<DrawBuf> drawbuf=new ArrayList<>();
    private TGtRect mInitDrawRect=null;
    private int mAppPreviewLook=-1;
    TGtRect mDrawRect=new TGtRect();
    TGtRect mPrevRect=new TGtRect();
    float mPrevScale=1.0f;
    float mPrevScale2D=1.0f;
    long mLastLoopBeginTick=0;
    McBoxModel m_oldmodel=null;

    /**
     * One face to draw. suv is the source quad, prev the preview quad and out the output quad.
     * istmp marks extra tiles appended by the tiling step, and outvbuf0 keeps the unsplit vertex
     * buffer of that tile.
     */
    static class DrawBuf {
        boolean istmp;
        TGtQuad out;
        FaceInfo outface;
        TGt3DQuad outvbuf0;
        TGtQuad prev;
        FaceInfo srcface;
        TGtQuad suv;

        void set(TGtQuad suv,TGtQuad prev,TGtQuad out,FaceInfo srcface,FaceInfo outface) {
            this.out=out;
            this.suv=suv;
            this.prev=prev;
            this.outface=outface;
            this.srcface=srcface;
        }
    }

	/**
	 * Returns false if a model id is null, a model is missing or invalid, the custom size doesn't
	 * match, or no buffer is built. When nothing changed since the last call, only the look is
	 * reset. With mcboxtype 0 it only records mcv.
	 */
	public boolean init1(String szSrcModel,String szDestModel,
			boolean bEmptyModel,TGtRect vrc,Mcv mcv) {
        if(mcboxtype==0){
            m_lastmcv=mcv;
            return true;
        }
        mLastLoopBeginTick=0;
        McBoxSize outSize=mOutBoxSize3;
        // The FBO is resized only when ZOOM_MODE is 1 or an old model is set, which are exactly
        // the cases where source quads are not scaled to the mcv size further down. It is
        // reinitialised only when its size differs, so repeated calls don't rebuild it.
        if(null!=mcv
        &&g.getPlayer()!=null
        &&(ZOOM_MODE==1||mcv.oldmodel.length()>0)) {
            if(g.getPlayer().getFBO1Width()!=mcv.m_mcvwidth
            ||g.getPlayer().getFBO1Height()!=mcv.m_mcvheight){
                g.getPlayer().initFBOParam1(mcv.m_mcvwidth,mcv.m_mcvheight, LedSet.TMcvFillMode.emFillParent);
                g.getPlayer().setNeedInitFBO1();
            }
        }
        if(g.getPlayer()!=null)g.getPlayer().setNeedCopyRectFBO1(null,null);
        m3dlayerLook=null;
        boolean bEmptyModel2=false;
        String modelid=szSrcModel;
        // without a source model the destination model is used as source
        if(szSrcModel==null&&szDestModel!=null){
            bEmptyModel2=true;
            modelid=szDestModel;
        }
        String outmodelid=szDestModel;
        if(modelid==null||outmodelid==null)return false;
        if(modelid.endsWith("BD6")){
        }
        // Unbind the previous look from its mcv before dropping it.
        if(mCurLook!=null)mCurLook.boundmcv=null;
		mCurLook=null;
		mCurLookIndex=-1;
        sa.dbg("-- init mcbox model %s,%s",modelid,outmodelid);
        boolean isNeedResetModel=true;
        // nothing changed since the last call: reuse the built model
        if(McBoxMgr.mcboxtype==1&&model_box!=null
        &&last_srcmodel.equals(modelid)&&last_destmodel.equals(outmodelid)
        &&last_autocopyface==mIsAutoCopyFace&&last_emptymodel==bEmptyModel2
        &&(mcv==null||(mcv.m_mcvwidth==m_lastmcvwidth&&mcv.m_mcvheight==m_lastmcvheight))){
            isNeedResetModel=false;
            m_lastmcv=mcv;
            if(mcv!=null&&mcv.defaultLookId>0){
                // defaultLookId is 1-based and 0 means none. The reuse path honours it, while the
                // rebuild path at the end does not.
                setCurLook(mcv.defaultLookId-1);
            }else if(mAppPreviewLook>=0){
                setCurLook(mAppPreviewLook);
            }else {
                setCurLook(0);
            }

        	if(g.getPlayer()!=null){
        		g.getPlayer().setMcBoxModel(outmodelid);
        	}
            initUserOutRect(model_box);
            sa.dbg("has found old model! "+modelid);
            return true;
        }
        if(isNeedResetModel) {
            McBoxModel sourmodel = getBoxModel(modelid);
            if(sourmodel==null){
                sa.dbg("not found srcmodel:%s",modelid);
                sa.ps("d12");
                return false;
            }
            if(!sourmodel.isDataOk()) {
                sa.ps("error smodel " + modelid);
                return false;
            }
            checkModelSize(sourmodel);
            checkModelSize(mcv);
            McBoxModel outmodel=null;
            if(outmodelid!=null){
                outmodel=getBoxModel(outmodelid);
                if(outmodel==null){
                    sa.dbg("not found destmodel:%s",outmodelid);
                    return false;
                }
            }else outmodel=sourmodel;
            if(!outmodel.isDataOk()) {
                sa.dbg("error dmodel " + outmodelid);
                return false;
            }
            checkModelSize(outmodel);
            mIsNeedRefreshMF=true;
            last_srcmodel=modelid;
            last_destmodel=outmodelid;
            last_autocopyface=mIsAutoCopyFace;
            last_emptymodel=bEmptyModel2;
            if(vrc!=null)mInitDrawRect=new TGtRect(vrc);
            else mInitDrawRect=null;
            McBoxModel boxmodel=sourmodel;
            if((McBoxMgr.mcboxtype==1||McBoxMgr.mcboxtype==8)
            		&&mcv!=null&&mcv.boxsize!=0){
            	float s1=(float)mcv.m_mcvwidth/(float)boxmodel.mcvwidth;
            	float s2=(float)mcv.m_mcvheight/(float)boxmodel.mcvheight;
            	McBoxModel temp=new McBoxModel();
            	temp.copyFrom(boxmodel);
            	temp.resize(s1,s2);
            	boxmodel=temp;
            }

            if(McBoxMgr.mcboxtype==9&&mcv!=null&&mcv.boxsize!=0){
                // Uniform scale from the box size, e.g. boxsize 128 over face_size 64 gives 2.0 on
                // both axes.
                float s1=(float)mcv.boxsize/(float)boxmodel.face_size;
                McBoxModel temp=new McBoxModel();
                temp.copyFrom(boxmodel);
                temp.resize(s1,s1);
                boxmodel=temp;
            }
            if(isCustomSize()&&mcv!=null&&mcv.boxsize3.width!=0){
                // The mcv must already have the size that boxsize3 implies, otherwise init fails
                // instead of stretching.
                if(mcv.m_mcvwidth!=getMcvWidth(mcv.boxsize3,mcv.model)
                ||mcv.m_mcvheight!=getMcvHeight(mcv.boxsize3,mcv.model)){
                    sa.ps("ERROR mcv width! invalid boxsize3");
                    return false;
                }
                McBoxModel temp=new McBoxModel();
            	temp.copyFrom(boxmodel);
                temp.resize(mcv.boxsize3);
                boxmodel=temp;
            }
            float fOutScale=1.0f;
            // Applies only to output quads. Example: player face size 96 over face_size 64 gives
            // 1.5. It stays 1 when either size is 0, which avoids dividing by zero.
            if(McBoxMgr.mcboxtype==1
            &&g.getPlayer()!=null
            &&g.getPlayer().getMcBoxFaceSize()!=0
            &&outmodel.face_size>0){
                fOutScale=(float)g.getPlayer().getMcBoxFaceSize()/outmodel.face_size;
            }
            if((McBoxMgr.mcboxtype==9||McBoxMgr.mcboxtype==8)
            &&!g.isInEditApp()
            &&g.getPlayer()!=null&&g.getPlayer().mYXMgr.isInitOk()){
                float fLedMcvHeight=g.getPlayer().mYXMgr.mLedSet.mcvheight;
                // Match the output face to the LED mcv height, e.g. 128 over face_size 64 gives
                // 2.0.
                if((fLedMcvHeight>0)&&(outmodel.face_size!=fLedMcvHeight)
                &&outmodel.face_size>0){
                    McBoxModel temp2=new McBoxModel();
                    temp2.copyFrom(outmodel);
                    float fScaleFace=fLedMcvHeight/outmodel.face_size;
                    temp2.resize(fScaleFace,fScaleFace);
                    outmodel=temp2;
                }
            }
            if(isCustomSize()&&outSize!=null){
                boolean is_auto_compare=false;
                if((outSize.model.length()>0)&&(!outSize.model.equals(outmodel.model))) is_auto_compare=true;
                if(!outmodel.face_size3.equals(outSize)) is_auto_compare=true;
                // A differing model name or face_size3 fails outside the editor. Inside the
                // editor, the output model is resized to outSize instead.
                if(is_auto_compare){
                    if(!g.isInEditApp()){
                        sa.ps("MCBar:not found dmodel :%s",outmodel.face_size3.toString());
                        return false;
                    }
                    McBoxModel temp2=new McBoxModel();
                    temp2.copyFrom(outmodel);
                    temp2.resize(outSize);
                    outmodel=temp2;
                }else {
                    if(McBoxMgr.mcboxtype==2){
                        McBoxModel temp2=new McBoxModel();
                        temp2.copyFrom(outmodel);
                        autoLookFov(temp2.mesh);
                        outmodel=temp2;
                    }
                }
            }
            if(McBoxMgr.mcboxtype==6&&mcv!=null&&mcv.boxsize3.width!=0){
                outmodel.resizeMesh(outmodel.model,mcv.boxsize3);
            }
            McBoxModel boxtmp=boxmodel;
            McBoxModel outmodeltemp=outmodel;
            // Bit 1 rotates source face 6 by 180 degrees. Bit 4 also flips it in y, but only when
            // bit 1 is clear. Both apply only to mcboxtype 2. Bit 2 dims output face 4 to 90
            // percent.
            if(mFaceTag!=0){
                if(McBoxMgr.mcboxtype==2&&mFaceTag!=0){
                    McBoxModel temp=new McBoxModel();
                    temp.copyFrom(boxtmp);
                    if((mFaceTag&1)!=0){
                        FaceInfo f1 = temp.findFace(6);
                        if(f1!=null)f1.mcvQuad.RotCW(180);
                    }else if((mFaceTag&4)!=0){
                        FaceInfo f1 = temp.findFace(6);
                        if(f1!=null){
                            f1.mcvQuad.RotCW(180);
                            f1.mcvQuad.invY();
                        }
                    }
                    boxtmp=temp;
                }
                if((mFaceTag&2)!=0){
                    McBoxModel temp2=new McBoxModel();
                    temp2.copyFrom(outmodeltemp);
                    FaceInfo f2 = temp2.findFace(4);
                    if(f2!=null){
                        f2.mulcolor.set(0.9f,0.9f,0.9f,1.0f);
                    }
                    outmodeltemp=temp2;
                }
            }
            float mcv_scaleX=1f;
            float mcv_scaleY=1f;
            // Source quads are scaled to the mcv size only in ZOOM_MODE 0 with no old model.
            // Otherwise they stay in model units and the FBO follows the mcv size.
            if(ZOOM_MODE==0&&mcv!=null&&mcv.oldmodel.length()==0) {
                mcv_scaleX = (float) mcv.m_mcvwidth / (float) boxtmp.mcvwidth;
                mcv_scaleY = (float) mcv.m_mcvheight / (float) boxtmp.mcvheight;
            }
            if(null!=mcv){
                m_lastmcvwidth=mcv.m_mcvwidth;
                m_lastmcvheight=mcv.m_mcvheight;
                m_lastmcv=mcv;
                checkOldModel(boxtmp);
            }else {
                m_lastmcvwidth=0;
                m_lastmcvheight=0;
                m_lastmcv=null;
                m_oldmodel=null;
            }
            drawbuf=new ArrayList<>();
            // Only faces with usage 0 or 5 that have an output face get a buffer. subface is
            // cleared on every face, including skipped ones.
            for(int i=0;i<boxtmp.faces.size();i++){
                FaceInfo f=boxtmp.faces.get(i);
                f.subface.clear();
                if(!outmodeltemp.hasOutFace(f.type))continue;
                if(f.usage==0||f.usage==5){
                    // The output face is looked up by the first character of the type.
                    FaceInfo outface = outmodeltemp.findOutFace(f.type.charAt(0));
                    TGtQuad mcv_srcuv=new TGtQuad();
                    TGtQuad mcv_prev=new TGtQuad();
                    TGtQuad mcv_out=new TGtQuad();
                    mcv_out.set(outface.outQuad);
                    mcv_prev.set(outface.prevQuad);
                    mcv_srcuv.set(f.mcvQuad);
                    // Undo the face rotation on the preview quad.
                    if(f.rot!=0)mcv_prev.RotCW(-f.rot);
                    DrawBuf buf=new DrawBuf();
                    mcv_srcuv.mul(mcv_scaleX,mcv_scaleY);
                    mcv_out.mul(fOutScale,fOutScale);
                    buf.set(mcv_srcuv,mcv_prev,mcv_out,f,outface);
                    drawbuf.add(buf);
                }
            }
            refreshCopyFace(boxtmp,outmodeltemp,mcv_scaleX,mcv_scaleY,fOutScale,outSize,false);
            // Every output face without a buffer gets one with null suv and srcface. Later loops
            // must tolerate a null suv.
            if(McBoxMgr.mcboxtype==4){
                for(int i=0;i<outmodeltemp.faces.size();i++){
                    FaceInfo faceout=outmodeltemp.faces.get(i);
                    DrawBuf db=findDrawBufByOutFace(faceout.id);
                    if(db==null){
                        TGtQuad mcv_srcuv=new TGtQuad();
                        TGtQuad mcv_prev=new TGtQuad();
                        TGtQuad mcv_out=new TGtQuad();
                        mcv_out.set(faceout.outQuad);
                        mcv_prev.set(faceout.prevQuad);
                        DrawBuf buf=new DrawBuf();
                        mcv_srcuv.mul(mcv_scaleX,mcv_scaleY);
                        mcv_out.mul(fOutScale,fOutScale);
                        buf.set(null,mcv_prev,mcv_out,null,faceout);
                        drawbuf.add(buf);
                    }
                }
            }

            // Second pass over faces with usage other than 0, laying out their mcv rectangles from
            // the output faces named by the characters of type.
            for(int i=0;i<boxtmp.faces.size();i++){
                FaceInfo face_mcv=boxtmp.faces.get(i);
                if(face_mcv.usage==0)continue;
                int size_x=0;
                int size_y=0;
                // putmode 0 takes the bounding box of the named faces. If none of them is found,
                // the rectangle becomes 0,0,0,0.
                if(face_mcv.putmode==0){
                    float top=0f,left=0f,right=0f,bottom=0f;
                    boolean is_first=true;
                    for(int j=0;j<face_mcv.type.length();j++){
                        char fchar=face_mcv.type.charAt(j);
                        FaceInfo faceout=boxtmp.findOutFace(fchar);
                        if(faceout!=null){
                            if(is_first){
                                is_first=false;
                                left=faceout.mcvRect.left;
                                top=faceout.mcvRect.top;
                                right=faceout.mcvRect.right;
                                bottom=faceout.mcvRect.bottom;
                            }else{
                                if(faceout.mcvRect.left<left)left=faceout.mcvRect.left;
                                if(faceout.mcvRect.top<top)top=faceout.mcvRect.top;
                                if(faceout.mcvRect.right>right)right=faceout.mcvRect.right;
                                if(faceout.mcvRect.bottom>bottom)bottom=faceout.mcvRect.bottom;
                            }
                        }
                    }
                    if(face_mcv.putpos==null)face_mcv.putpos=new PointF();
                    face_mcv.putpos.x=left;
                    face_mcv.putpos.y=top;
                    face_mcv.mcvRect.set(left,top,right,bottom);
                }else {
                    for(int j=0;j<face_mcv.type.length();j++){
                        char fchar=face_mcv.type.charAt(j);
                        FaceInfo faceout=boxtmp.findOutFace(fchar);
                        if(faceout!=null){
                            // putmode 2 lays faces side by side, summing the widths and keeping
                            // the last height. Any other putmode stacks them vertically. putpos
                            // must already be set here.
                            if(face_mcv.putmode==2){
                                size_x+=faceout.width;
                                size_y=faceout.height;
                            }else {
                                size_x=faceout.width;
                                size_y+=faceout.height;
                            }
                        }
                    }
                    face_mcv.mcvRect.setWH(face_mcv.putpos.x,face_mcv.putpos.y,size_x,size_y);
                }
            }
            mPrevScale=1;
            if(vrc!=null){
                float w=outmodeltemp.prevwidth;
                float h=outmodeltemp.prevheight;
                // Fit the preview into vrc, keeping the aspect ratio, and centre it. Example: a
                // 400x400 preview in an 800x600 vrc gives scale 1.5, a 600x600 size and offsets of
                // 100 and 0.
                float scalex=vrc.width()/w;
                float scaley=vrc.height()/h;
                float scale=scalex;
                if(scalex>scaley)scale=scaley;
                w*=scale;
                h*=scale;
                float offsetx=(vrc.width()-w)/2f;
                float offsety=(vrc.height()-h)/2f;
                for(int i=0;i<drawbuf.size();i++){
                    for(int j=0;j<4;j++){
                        drawbuf.get(i).prev.p[j].x=drawbuf.get(i).prev.p[j].x*scale+offsetx;
                        drawbuf.get(i).prev.p[j].y=drawbuf.get(i).prev.p[j].y*scale+offsety;
                    }
                }
                mPrevScale=scale;
                mPrevRect.set(offsetx,offsety,offsetx+w,offsety+h);
                if(outmodeltemp.outwidth>0){
                    float scaleX=vrc.width()/outmodeltemp.outwidth;
                    float scaleY=vrc.height()/outmodeltemp.outheight;
                    // The smaller ratio is used on both axes, keeping the aspect ratio and
                    // anchoring at the origin.
                    if(scaleX>scaleY)scaleX=scaleY;
                    for(int i=0;i<drawbuf.size();i++){
                        for(int j=0;j<4;j++){
                            drawbuf.get(i).out.p[j].x=drawbuf.get(i).out.p[j].x*scaleX+0;
                            drawbuf.get(i).out.p[j].y=drawbuf.get(i).out.p[j].y*scaleX+0;
                        }
                    }
                }
                float mcvw=boxtmp.mcvwidth;
                float mcvh=boxtmp.mcvheight;
                // The 2D view keeps a 32-pixel margin on each side. Example: an 864x664 vrc leaves
                // 800x600. offsety already includes the top margin, and the left margin is added
                // in setWH.
                float vrcw=vrc.width()-64;
                float vrch=vrc.height()-64;
                scalex=vrcw/mcvw;
                scaley=vrch/mcvh;
                scale=scalex;
                if(scalex>scaley)scale=scaley;
                mPrevScale2D=scale;
                mcvw*=scale;
                mcvh*=scale;
                offsetx=(vrcw-mcvw)/2f;
                offsety=32+(vrc.height()-32*2-mcvh)/2f;
                mDrawRect.setWH(vrc.left+32+offsetx,vrc.top+offsety,mcvw,mcvh);
            }else {
                if(m_lastmcv!=null)mDrawRect.setWH(0,0,m_lastmcv.m_mcvwidth,m_lastmcv.m_mcvheight);
                else mDrawRect.setWH(0,0,boxtmp.mcvwidth,boxtmp.mcvheight);
            }
            // The divisor for texture coordinates. It is the FBO size when a player and mcv exist,
            // else MAX_MCV* in ZOOM_MODE 0, else the box size.
            int w=0,h=0;
            if(g.getPlayer()!=null&&m_lastmcv!=null){
                w=g.getPlayer().getFBO1Width();
                h=g.getPlayer().getFBO1Height();
            }
            else if(ZOOM_MODE==0){
                w=MAX_MCVWIDTH;
                h=MAX_MCVHEIGHT;
            }else {
                w=boxtmp.mcvwidth;
                h=boxtmp.mcvheight;
            }
            // source quads to texture coordinates of the FBO, y flipped
            float scalex=1.0f/w;
            float scaley=1.0f/h;
            for(int i=0;i<drawbuf.size();i++){
                if(drawbuf.get(i).suv!=null) {
                    drawbuf.get(i).suv.mul(scalex, scaley);
                    if(g.isInEditApp())drawbuf.get(i).suv.zoomin(scalex, scaley);
                    for(int j=0;j<4;j++){
                        drawbuf.get(i).suv.p[j].y = 1.0f - drawbuf.get(i).suv.p[j].y;
                    }
                }
            }
            // A mesh failure is only logged, and init goes on.
            if(!init3dmodel(outmodeltemp,boxtmp)){
                sa.ps("init model mesh failed!! "+outmodelid);
            }
            if(McBoxMgr.mcboxtype==2){
                // A tile count of 0 with tiling on means computed from the mcv. The result is
                // always at least 1.
                int tilecount=mTileCount0;
                if(mIsTile&&tilecount==0){
                    tilecount=calcTileCount(m_lastmcv);
                }
                if(tilecount<=0)tilecount=1;
                mTileCount=tilecount;
                TGt3DQuad newfaceuv=new TGt3DQuad();
                TGtQuad prevfaceuv=new TGtQuad();
                for (int i_d=0; i_d< drawbuf.size();i_d++) {
                    DrawBuf db=drawbuf.get(i_d);
                    if(db.outface!=null&&db.outface.facemesh!=null){
                        db.outface.facemesh.resetvbuf();
                    }
                }
                // split faces 4, 5 and 6 into tilecount strips along x
                if(tilecount>1){
                    // len is taken before the loop, so tiles appended inside it are not split
                    // again.
                    int len=drawbuf.size();
                    for(int i_d=0;i_d<len;i_d++){
                        int faceid=drawbuf.get(i_d).outface.id;
                        if(!(faceid==5||faceid==6||faceid==4)){
                            continue;
                        }
                        DrawBuf db=drawbuf.get(i_d);
                        if(db.outface==null||db.outface.facemesh==null)continue;
                        newfaceuv.set(db.outface.facemesh.vbuf);
                        prevfaceuv.set(db.out);
                        FaceInfo f_out=db.outface;
                        float offset=0;
                        float fstep=1.0f/tilecount;
                        // Each tile covers an equal slice of x, e.g. 4 tiles give 0-0.25, 0.25-0.5
                        // and so on. Every tile gets its own outface copy and out quad, so slicing
                        // doesn't touch f_out. Extra tiles share suv, srcface and prev with the
                        // first.
                        for(int tilei=0;tilei<tilecount;tilei++){
                            DrawBuf dbnew=null;
                            if(tilei==0){
                                dbnew=db;
                                dbnew.out=new TGtQuad(prevfaceuv);
                                dbnew.outface=new FaceInfo();
                                dbnew.outface.copyFrom(f_out);
                            }else {
                                dbnew=new DrawBuf();
                                dbnew.istmp=true;
                                drawbuf.add(dbnew);
                                dbnew.outface=new FaceInfo();
                                dbnew.outface.copyFrom(f_out);
                                dbnew.out=new TGtQuad(prevfaceuv);
                                dbnew.suv=db.suv;
                                dbnew.srcface=db.srcface;
                                dbnew.prev=db.prev;
                            }
                            if(dbnew.outvbuf0==null)dbnew.outvbuf0=new TGt3DQuad();
                            dbnew.outvbuf0.set(newfaceuv);
                            dbnew.out.trans_x(offset,offset+fstep);
                            dbnew.outface.facemesh.vbuf.set(newfaceuv);
                            dbnew.outface.facemesh.vbuf.trans_x(offset,offset+fstep);
                            offset+=fstep;
                        }
                    }
                }
            }
            if(McBoxMgr.mcboxtype==6){
                int tilecount=mTileCount0;
                if(mIsTile&&tilecount==0){
                    tilecount=calcTileCount(m_lastmcv);
                }
                mTileCount=tilecount<=0?1:tilecount;
            }
            // The built models are published only after every step has succeeded.
            model_box=outmodeltemp;
            model_box.clearLookBounds();
            model_mcv=boxtmp;
			mIsCrossFace=false;
        }
        // Only reached after a rebuild, since the reuse path has already returned.
        if(drawbuf.size()==0){
            sa.ps("set mcbox %s Failed! qd=%d",model_box.model,drawbuf.size());
            return false;
        }
        sa.dbg("set mcbox %s qd=%d",model_box.model,drawbuf.size());

        if(g.getPlayer()!=null){
            g.getPlayer().setMcBoxModel(model_box.model);
        }
        initUserOutRect(model_box);
        if(mAppPreviewLook>=0){
            setCurLook(mAppPreviewLook);
        }else
        setCurLook(0);
        // Only this path sets mIsInitOk. The reuse path returns before it.
        mIsInitOk=true;
    	return mIsInitOk;
	}

}
