/*
 * Holds the objects of one page and runs them through load, start, per-frame update, texture
 * update, draw, stop and release, optionally drawing them through an ordered list of layers whose
 * frame animations can also issue page commands. Page time comes from getCurTick, which is either
 * a self tick advanced one FRAME_STEP_TICK per new frame number or the sa.GetTickCount difference
 * since frameAniBeginTick, both shifted by a sync delta; animations, commands, 3D paths and sync
 * messages all read it. update1 decides when the page has finished playing according to
 * PlayTimeMode, playcount and endByAni, and start resets the counters and restarts the objects.
 * Resize and UnResized scale the objects, animations, layouts and page effect between the current
 * size and a new one, recording the factors so they can be undone. The page also caches its own
 * textures, draws an animated textured border round its edges and keeps an editor selection list.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class McvPage extends McvObj {
    /**
     * Whether checkLayoutTex still has to build the layout snapshots: start sets ltNull and
     * checkLayoutTex moves to ltOk before building, so the build runs once per start.
     */
    enum LayoutTexState {
        ltNull,ltOk,ltFail
    }
    /**
     * Cache entry for a texture created by loadPageTex or loadPageCubeTex, looked up by its file
     * path sfile and freed by freepageTex when the page is released; imgw and imgh keep the source
     * bitmap size.
     */
    class PageTex{
        String sfile;
        int texid;
        boolean iscube;
        int imgw;
        int imgh;
    }
    /**
     * Selects the end rule in update1: pmTimeLen ends by elapsed time, pmNormal by finished passes
     * counted against playcount, and every other mode, pmPopup included, mirrors the finished
     * state; pmPopup pages outside the editor are also only updated inside their time ranges.
     */
    public Mcv.TPlayTimeMode PlayTimeMode= Mcv.TPlayTimeMode.pmNormal;
    /**
     * Only read in pmTimeLen and getPlayDurationMs; update1 compares the tick difference since
     * begintick with playtime*1000, so the default 600 ends the page after 600000 ticks.
     */
    public float playtime=600;

    /**
     * Number of passes in pmNormal; update1 counts finished passes in countOfPlayed and restarts
     * the page until the count reaches this value, so 1 ends after the first pass.
     */
    public int playcount=1;
    /**
     * A value of 0 skips the background fill in draw1, as does setting transparent.
     */
    public int backcolor=0;
    public String backcolorvar="";
    public boolean transparent=false;
    public String tsfile;

    /**
     * Read by checkPlayState for pmPopup pages; the first range whose checkTime matches opens the
     * page, and a null or empty list leaves playstate unchanged.
     */
    public List<McvSrcTv> timelist;//播放时间范围
    public ArrayList<McvObj> objlist=new ArrayList<McvObj>();

    /**
     * Set from sa.GetTickCount in start and read by the pmTimeLen check in update1 and by
     * getBeginTick.
     */
    private long begintick=0;
    /**
     * Base of getCurTick when the self tick is not used; start and resetCurTick move it to the
     * current sa.GetTickCount value.
     */
    private long frameAniBeginTick = 0;
    /**
     * Page tick at start, subtracted so the page tick sent by sendSyncPageTick and received by
     * setSyncPageTick is relative to the start of this page.
     */
    private long beginPageTick=0;
    /**
     * checkPlayState moves ppClosed to ppNeedOpen when a time range matches and ppOpened to
     * ppNeedClose when none does; start sets ppOpened for every mode except pmPopup, and stop sets
     * ppClosed.
     */
    public Mcv.TPopState playstate= Mcv.TPopState.ppClosed;
    public int chktimeIndex=-1;
    /**
     * Begin time of the matched range, truncated to a multiple of 1000 by checkPlayState.
     */
    public long playstateBeginTime=0;

    public String editmode="";
    public String borderImg="";
    public String borderAni="";//静止,顺时针,逆时针,震荡,闪烁
    public int borderRepeatCount=0;
    public float borderMoveSpeed=0;
    public int borderDuration=0;
    public int borderBlendmode=0;

    public boolean IsHideGlobal=false;

    public String timerMcv=null;
    public int timerUsage=0;

    public List<McvGroup> grouplist=new ArrayList<McvGroup>();

    public ArrayList<McvCopyRect> copylist;

    public String memo="";
    public String pageTag="";

    public boolean isPlayCtrl=false;
    public PageAni.PageAniMode pageAni=PageAni.PageAniMode.aniPageNull;
    boolean is_infostep=false;

    public int effect=0;
    public int eff_para1=0;
    public int eff_para2=0;
    public String eff_para="";
    TPageEffect mPageEffect;
    public int selfloop=0;//1循环播放本页,2不循环,其他按内容判断
    public boolean endByAni=false;//是否通过动画播放结束
    public boolean IsStopCheckPop=false;//是否忽略自动时间区间检查

    /**
     * Created lazily by initBorder from updateTex while borderWidth is nonzero, and released by
     * release and clearBorder.
     */
    private Tex borderTex=null;

    /**
     * Finished passes in the current run; start clears it, so update1 saves and restores it around
     * its own restart.
     */
    private int countOfPlayed=0;

    public int mLayoutId=0;

    public List<McvGrid> gridlist=new ArrayList<McvGrid>();
    /**
     * Only created inside the edit app; adding or deleting objects flags it so its rectangles are
     * rebuilt.
     */
    public ObjTimeMgr mObjTimeMgr=null;

    public ArrayList<McvLayer> layerlist=new ArrayList<McvLayer>();
    public ArrayList<AniGroup> anigrouplist=new ArrayList<AniGroup>();

    public ArrayList<McvGroupBox> layouts=new ArrayList<McvGroupBox>();

    public ArrayList<DataSourceInfo> m_dataset=new ArrayList<DataSourceInfo>();

    /**
     * Parallel lists filled by setCustomLook: the look at index i belongs to the id at the same
     * index of looksid.
     */
    public ArrayList<McBoxMgr.McBoxLook> looks=null;
    public ArrayList<Integer> looksid=null;
    /**
     * 1 forces the self tick, 2 forbids it, any other value follows whether the player reports
     * isMcBox; see isUseSelfTick.
     */
    public int selfTickMode=0;

    /**
     * When either mIsAutoCopyFace or mFaceTag is 0 or more, start passes these three values to
     * mcv.initMcBoxMgr and aborts the start if it fails.
     */
    public int mIsAutoCopyFace=-1;
    public int mCopyFaceId=-1;
    public int mFaceTag=-1;

    public String mLoopFaces="";
    public int mLoopFaceTimeOut=0;
    /**
     * Set when a layer animation issues acPageEnd and cleared by start; with endByAni set, update1
     * uses it instead of the object states to decide that the pass is over.
     */
    public boolean mIsEndAni=false;

    //3D
    public ArrayList<McvPath3D> pathlist=new ArrayList<McvPath3D>();
    public float rotT=0;//旋转周期，秒为单位
    /**
     * True only while stop is stopping the child objects; read through isPageStop.
     */
    private boolean mInPageStop=false;
    /**
     * Tick of the last sendSyncPageTick from drawlayerlist; 0 means none sent yet, and a new one
     * goes out once 4000 ticks have passed.
     */
    long mLastSyncPageTick=0;

    /**
     * Reflects the kind of the layer drawn last: true for an animation layer with frames, false
     * for a plain object layer.
     */
    private boolean mIsdrawByAni=false;
    /**
     * Highest xml line, frame tick and layer index drawn successfully, printed when animation
     * debugging is on; drawlayerlist resets the first two at the start of each pass.
     */
    int mLastAniXmlLine=0;
    int mLastAniTick=0;
    int mLastLayerNo=0;

    //====borderimg
    private PointF p4[]=null;
    private TGtRect suv=new TGtRect();
    /**
     * Offset of the border pattern along the page perimeter, moved each frame according to the
     * border animation type.
     */
    private long borderPosition=0;
    /**
     * Frame-to-frame tick difference kept by update: mElapseTick is the change since the previous
     * update, and is 0 on the first update and while paused.
     */
    long mElapseBeginTick=0;
    long mElapseTick=0;
    /**
     * Rotation accumulator advanced by updateRot and wrapped back by 100 when it passes plus or
     * minus 100.
     */
    float m_du=0;
    public boolean isKeepPause=false;
    private BorderAniType borderAniType=BorderAniType.baNull;

    public enum BorderAniType{//边框运行类型
        baNull,
        baCW,//顺时针旋转
        baCCW,//逆时针
        baZhenDang,//震荡
        baShanShuo//闪烁
    }
    /**
     * 30*1000 = 30000; only read and written through getMaxUnusedTime and setMaxUnusedTime.
     */
    private int mMaxUnusedTime=30*1000;

    /**
     * Frame counting for refreshCurTick: ani_lastframeno is the last frame number seen,
     * ani_framecount2 counts distinct frames and ani_lastframecount2 starts at -1 so the first
     * frame adds no time.
     */
    private long ani_lastframecount2=-1;
    private long ani_framecount2;
    private long ani_lastframeno=0;
    private boolean isSetCurTick=false;
    protected int mCurTick=0;
    /**
     * Tick captured at the first getCurTick call while paused, so the page time stays frozen until
     * an unpaused call clears it.
     */
    protected long mLastPauseTick1=0;

    LayoutTexState mLayoutTexState= LayoutTexState.ltNull;

    /**
     * Per-face background color drawn by draw1 over the McBox background; face is resolved from
     * the id on the first draw that needs it.
     */
    static class FaceProp{
        int id;
        int backcolor=0;
        McBoxModel.FaceInfo face;
    }
    ArrayList<FaceProp> mFaceProps=new ArrayList<FaceProp>();
    ArrayList<PageTex> pagetexlist=new ArrayList<PageTex>();
    /**
     * Sync message reused by every sendSyncPageTick call; its single item list is created on first
     * use.
     */
    sync.TCM_SyncPos synsPageTick=new sync.TCM_SyncPos();
    /**
     * Offset added to getCurTick so this page follows the page tick received through
     * setSyncPageTick.
     */
    private int deltaCurTick=0;

    /**
     * Current logical page size used by Resize; 0 means not yet set, in which case Resize takes
     * the mcv size first.
     */
    public int PageWidth=0;
    public int PageHeight=0;
    public float pagezoom=1.0f;
    public boolean m_isResized=false;
    /**
     * Factors of the last resizeObjList call and the size before it, used by UnResized to scale
     * back.
     */
    public TResizePara m_lastResizePara=new TResizePara();
    /**
     * Scratch objects reused by drawEffect2 and resizeObj so per-frame and per-object work does
     * not allocate.
     */
    TGtRect mTmpRect1=new TGtRect();
    TGtRect mTmpRect2=new TGtRect();
    TGtRect mTmpRect3=new TGtRect();
    TGt3DQuad mTmpQuad3d1=new TGt3DQuad();
    TGtPos mTmpPos1=new TGtPos();
    TGtPos mTmpPos2=new TGtPos();
    int pageno;

    /**
     * The page starts with the full mcv size and no parent page; objtype "McPage" identifies it
     * among objects.
     */
    McvPage(Mcv mcv1,int pageno1){
        mcv=mcv1;
        parentPage=null;
        pageno=pageno1;
        width=mcv.m_mcvwidth;
        height=mcv.m_mcvheight;
        countOfPlayed=0;
        objtype="McPage";
        if(g.isInEditApp())
            mObjTimeMgr=new ObjTimeMgr();
    }

    /**
     * Adopts obj into objlist as a direct child of this page, detaching it from any group box.
     */
    @Override
    protected void addChild(McvObj obj) {
        objlist.add(obj);
        obj.parentPage=this;
        obj.parentGroupBox=null;
    }

    /**
     * Matches by the objtype string "McTvBox" only.
     */
    boolean hasTvBox() {
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).objtype.equals("McTvBox"))
                return true;
        }
        return false;
    }

    /**
     * When a TV box is present, every other object is released first and the TV boxes last, with a
     * 200 pause in between if the page has video; the border, the page effect, the layouts and the
     * cached page textures follow, and the layout texture count change is passed to sa.dbg.
     */
    @Override
    public void release() {
        System.out.println("release page");
        int cnt1= EglHelper.getCreatetexCount();
        if(hasTvBox()) {
            sa.ps("release1 for tvbox ");
            boolean hasmp4=hasVideo();
            for (int i = 0; i < objlist.size(); i++) {
                if(!objlist.get(i).objtype.equals("McTvBox"))
                    objlist.get(i).release();
            }
            if(hasmp4)
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            sa.ps("release2 for tvbox ");
            for (int i = 0; i < objlist.size(); i++) {
                if(objlist.get(i).objtype.equals("McTvBox"))
                    objlist.get(i).release();
            }
        }else {
            for (int i = 0; i < objlist.size(); i++) {
                objlist.get(i).release();
            }
        }
        if(borderTex!=null){
            borderTex.release();
            borderTex=null;
        }
        if(mPageEffect!=null){
            mPageEffect.release();
            mPageEffect=null;
        }
        if(layouts.size()>0){
            for(int i=0;i<layouts.size();i++)
                layouts.get(i).release();
            cnt1= EglHelper.getCreatetexCount()-cnt1;
            sa.dbg(cnt1);
        }
        freepageTex();
    }
    /**
     * Draws one object for the current frame in one of three ways: ring tiling at three horizontal
     * offsets, a single draw, or a grid of tiles, and restores the object position and animation
     * offsets afterwards.
     */
    void drawobj(McvObj obj)
    {
        if(obj==null)
            return;
        // checkHide may change the hidden state, so it runs before isHide is read; objects with
        // visible other than 1 are then skipped.
        obj.checkHide();
        if(obj.isHide())
            return;
        if(obj.visible==1)
        {
            // Ring tiling draws the object a page width to the left, in place and a page width to
            // the right, so content sliding off one side appears on the other; an object still at
            // its original left with no animations needs only the in-place draw.
            if(obj.tilering!=0)
            {
                float mcvwidth=getMcv().m_mcvwidth;
                if(obj.left==obj.left0&&obj.anilist.size()==0)
                    drawobj(obj,0,0);
                else{
                    drawobj(obj,-mcvwidth,0);
                    drawobj(obj,0,0);
                    drawobj(obj,mcvwidth,0);
                }
                if(obj.anilist!=null)
                {
                    for(int i=0;i<obj.anilist.size();i++)
                    {
                        obj.anilist.get(i).dleft=0;
                        obj.anilist.get(i).dtop=0;
                    }
                }
                return;
            }
            // A single plain draw; the rotation direction and bright weight are set on the
            // renderer for this object and reset to 0 and 1.0 after, and clock boxes get no border
            // here.
            if(obj.tilex<=1&&obj.tiley<=1&&obj.tilemodex==0&&obj.tilemodey==0)
            {
                getCanvas().setRotAngleDir(obj.angledir);
                g.getPlayer().getMcvRender().setBrightWeight(obj.brightWeight);
                obj.draw();
                if(!(obj instanceof McvClockBox))
                    obj.drawBorder();
                g.getPlayer().getMcvRender().setBrightWeight(1.0f);
                getCanvas().setRotAngleDir(0);
            }
            else
            {
                // Grid tiling: the object is moved to each tile in turn and drawn, with left and
                // top saved here so they can be restored after the loop.
                float left0=obj.left;
                float top0=obj.top;
                int tilex=obj.tilex;
                int tiley=obj.tiley;
                if(tilex<1)
                    tilex=1;
                if(tiley<1)
                    tiley=1;
                int tilew=obj.tilew;
                // Missing tile sizes split the page evenly, e.g. a 1920 wide mcv with tilex 3
                // gives tiles 640 wide.
                if(tilew==0)
                    tilew=getMcv().m_mcvwidth/tilex;
                int tileh=obj.tileh;
                if(tileh==0)
                    tileh=getMcv().m_mcvheight/tiley;
                for(int y=0;y<tiley;y++) {
                    for(int x=0;x<tilex;x++) {
                        float aniw;
                        float anih;
                        // With tilerect set, tiles are placed from the rect corner rather than the
                        // object position, and a tile starting past the right or bottom edge is
                        // skipped; e.g. tilerect left 100, right 500, tilew 200 draws tiles at
                        // 100, 300 and 500 and skips 700.
                        if(obj.tilerect!=null) {
                            aniw=obj.tilerect.left+x*tilew;
                            anih=obj.tilerect.top+y*tileh;
                            if(aniw>obj.tilerect.right||anih>obj.tilerect.bottom)
                                continue;
                            obj.left=aniw;
                            obj.top=anih;
                        }else {
                            aniw=x*tilew;
                            anih=y*tileh;
                            obj.left = left0 + aniw;
                            obj.top = top0 + anih;
                        }
                        // Animations receive the tile offset so their own positions move with the
                        // tile.
                        if(obj.anilist!=null)
                            for(int i=0;i<obj.anilist.size();i++) {
                                obj.anilist.get(i).dleft=aniw;
                                obj.anilist.get(i).dtop=anih;
                            }
                        obj.tilenox=x;
                        obj.tilenoy=y;
                        obj.onMove();
                        getCanvas().setTilemodex(obj.tilemodex);
                        getCanvas().setTilemodey(obj.tilemodey);
                        getCanvas().setTilenox(obj.tilenox);
                        getCanvas().setTilenoy(obj.tilenoy);
                        getCanvas().setRotAngleDir(obj.angledir);
                        g.getPlayer().getMcvRender().setBrightWeight(obj.brightWeight);
                        obj.draw();
                        getCanvas().setRotAngleDir(0);
                        getCanvas().setTilemodex(0);
                        getCanvas().setTilemodey(0);
                        obj.drawBorder();
                        g.getPlayer().getMcvRender().setBrightWeight(1.0f);
                    }
                }
                // Restores the original position and clears the animation offsets so the next
                // frame starts from the untiled state; onMove lets the object recompute what
                // depends on its position.
                obj.left=left0;
                obj.top=top0;
                if(obj.anilist!=null)
                {
                    for(int i=0;i<obj.anilist.size();i++)
                    {
                        obj.anilist.get(i).dleft=0;
                        obj.anilist.get(i).dtop=0;
                    }
                }
                obj.onMove();
            }
        }
    }
    /**
     * True only while stop is running the child stops; see mInPageStop.
     */
    boolean isPageStop(){
        return mInPageStop;
    }
    /**
     * Marks the page closed, stops each non-null child with mInPageStop set, reports stObjStop
     * through setResState and clears m_isStarted; a null objlist returns before any state changes.
     */
    @Override
    public void stop() {
        if(objlist==null)
            return;
        playstate= Mcv.TPopState.ppClosed;
        playstateBeginTime=0;
        System.out.println("---------- Stop page !!-----------"+Name);

        mInPageStop=true;
        for(int i=0;i<objlist.size();i++) {
            McvObj obj=objlist.get(i);
            if(obj!=null)
                obj.stop();
        }
        setResState(sync.TSyncResState.stObjStop);

        mInPageStop=false;
        m_isStarted=false;
    }
    /**
     * Draws the page content, then the second page effect when effect is 2, then the editor
     * selection borders when in edit.
     */
    @Override
    public  void draw()
    {
        draw1();
        if(effect==2)
            drawEffect2();
        if(g.isInEdit())
            drawSelect();
    }
    /**
     * refreshCurTick runs before anything is drawn so the self tick has advanced for this frame.
     */
    void draw1(){
        sa.glerr("draw1");
        refreshCurTick();
        getCanvas().setClipRect(null);
        // Background only for opaque pages with a nonzero color; when the McBox manager is
        // initialized it draws the background and the per-face colors, otherwise the whole canvas
        // is filled with backcolor.
        if(!transparent){
            if(backcolor!=0){
                McBoxMgr mMcBoxMgr= g.getPlayer().mMcBoxMgr;
                if(mMcBoxMgr.isInitOk()){
                    mMcBoxMgr.drawBackground(backcolor);
                    if(mFaceProps.size()>0){
                        for(int i=0;i<mFaceProps.size();i++){
                            FaceProp prop=mFaceProps.get(i);
                            if(prop.face==null)
                                prop.face=mMcBoxMgr.getFaceInMcv(prop.id);
                            if(prop.face!=null){
                                if(prop.backcolor!=0){
                                    getCanvas().drawColor(prop.face.mcvRect,prop.backcolor);
                                }
                            }
                        }
                    }
                    // In edit with face help enabled, each outer face of the model gets its help
                    // texture drawn over the face rectangle, skipped when the texture id is not
                    // positive.
                    if(g.isInEdit()&&mMcBoxMgr.isShowFaceHelp()){
                        if(mMcBoxMgr.model_mcv!=null)
                        for(int i=0;i<mMcBoxMgr.model_mcv.faces.size();i++){
                            McBoxModel.FaceInfo face=mMcBoxMgr.model_mcv.faces.get(i);
                            if(face.isOutFace()){
                                int helptexid=mMcBoxMgr.getFaceHelpTexId(face.id);
                                if(helptexid>0){
                                    TGtRect mcvRect=face.mcvRect;
                                    getCanvas().drawRect(helptexid,mcvRect,null,0);

                                }
                            }
                        }
                    }
                }else{
                    getCanvas().drawColor(null,backcolor);
                }
            }
        }
        // Pages with layers are drawn in layer order, which may interleave frame animations; pages
        // without layers draw objlist in list order. onAfterLoaded creates one layer per object
        // when none were loaded.
        if(layerlist.size()>0){
            drawlayerlist();
        }else{
            drawobjlist();
        }
        getCanvas().setClipRect(null);
        drawBorder();
        sa.glerr("draw2");
    }
    /**
     * Synchronizes on objlist like update, AddObj and the unit methods, so the list is not changed
     * while it is drawn.
     */
    void drawobjlist() {
        synchronized (objlist) {
            for(int i=0;i<objlist.size();i++)
                drawobj(objlist.get(i));
        }
    }

    /**
     * Draws the layers in order, runs command animations instead of drawing them, collects the
     * selected layer's rectangle in edit, and prints debug information when animation debugging is
     * on.
     */
    void drawlayerlist() {
        mLastAniXmlLine=0;
        mLastAniTick=0;
        // With head-same play, the page tick is broadcast on the first pass and then whenever 4000
        // ticks have passed since the last one.
        if(g.getPlayer().isheadSame()) {
            if (mLastSyncPageTick == 0 || getCurTick() - mLastSyncPageTick >= 4000) {
                mLastSyncPageTick = getCurTick();
                sendSyncPageTick();
            }
        }
        boolean hasSelObj=false;
        float selx=0,sely=0,selw=0,selh=0,selangle=0;
        synchronized (layerlist){
            // A layer whose animation carries a command is not drawn in this loop; its command
            // fires when the tick within the animation cycle reaches anicmdtick. With duration
            // 10000 and anicmdtick 3000, a tick of 23500 gives 3500 and fires if the last check
            // was before 3000, and a jump from 9990 to 3100 fires too because the cycle wrapped.
            for(int j=0;j<layerlist.size();j++) {
                if (layerlist.get(j).ani != null && layerlist.get(j).ani.anicmd != FrameAni.AniCmd.acNull) {
                    int curtick=getCurTick();
                    FrameAni ani = layerlist.get(j).ani;
                    int duration = ani.getDuration();
                    // A zero duration is skipped before the modulo, which would throw
                    // ArithmeticException.
                    if (duration == 0)
                        continue;
                    int curtick2 = curtick % duration;
                    if (curtick2 >= ani.anicmdtick) {
                        if (ani.lastCheckTime == -1 || ani.lastCheckTime < ani.anicmdtick || curtick2 < ani.lastCheckTime) {
                            if(g.getPlayer().isDebugAni())
                                sa.dbg("docmd line=%d %s anitick=%d playtime=%d tick=%d lastcheck=%d",
                                        ani.xmlline,ani.sanicmd,ani.anicmdtick,curtick2,curtick,ani.lastCheckTime);
                            doAniCmd(ani, j);
                        }
                    }
                    // Remembering the cycle tick for every command layer, fired or not, is what
                    // keeps a command from firing again on the following frames.
                    ani.lastCheckTime=curtick2;
                    continue;
                }
                sa.glerr(301);
                drawlayer(layerlist.get(j));
                sa.glerr(302);
                // In edit, the rectangle and angle of the selected layer's object are kept so its
                // border can be drawn after all layers.
                if(g.isInEdit()) {
                    if(layerlist.get(j).obj!=null) {
                        if (layerlist.get(j) == mcv.getSelectLayer()) {
                            selx = layerlist.get(j).obj.left;
                            sely = layerlist.get(j).obj.top;
                            selw = layerlist.get(j).obj.width;
                            selh = layerlist.get(j).obj.height;
                            selangle = layerlist.get(j).obj.angle;
                            hasSelObj = true;
                        }
                    }
                }
            }
        }
        // Draws a magenta border 4 wide around the selected object, then draws the selected layer
        // again on top when it is hovered, unless its object is a shape box.
        if(hasSelObj) {
            getCanvas().drawBorder(selx, sely, selw, selh, 4, Color.rgb(255, 0, 255), 0, selangle);
            if(mcv.m_selectovered) {
                if (mcv.getSelectLayer() == null || mcv.getSelectLayer().obj == null || (!mcv.getSelectLayer().obj.objtype.equals("McShapeBox")))
                    drawlayer(mcv.getSelectLayer());
            }
        }
        if(g.getPlayer().isDebugAni()) {
            getCanvas().setClipRect(null);
            String sss=String.format("%d %d %d", mLastAniTick, mLastAniXmlLine, getCurTick());
            g.getPlayer().printTxt(sss);
            sss=String.format("lastlayer=%d anitick=%d line=%d tick=%d",
                    mLastLayerNo,mLastAniTick, mLastAniXmlLine, getCurTick());
            sa.ps(sss);
        }
    }

    /**
     * Applies a layer command; j is the index of the command layer, so acClear and acReset affect
     * only the plain (acNull) animations before it, while acStart starts every other plain
     * animation in the list.
     */
    void doAniCmd(FrameAni mcvani, int j) {
        if(mcvani==null||mcvani.anicmd== FrameAni.AniCmd.acNull)
            return;
        switch (mcvani.anicmd){
            // Disables earlier plain animations without touching their play state.
            case acClear://禁用前面的动画(不含自己)
                for( int i=0;i<j;i++){
                    FrameAni ani=layerlist.get(i).ani;
                    if(ani!=null&&ani.anicmd== FrameAni.AniCmd.acNull)
                        ani.enable=false;
                }
                break;
            // Re-enables earlier plain animations and clears their play-end flag so they run
            // again.
            case acReset:
                for( int i=0;i<j;i++){
                    FrameAni ani=layerlist.get(i).ani;
                    if(ani!=null&&ani.anicmd== FrameAni.AniCmd.acNull) {
                        ani.enable = true;
                        ani.setPlayEnd(false);
                    }
                }
                break;
            case acStart:
                for( int i=0;i<layerlist.size();i++){
                    FrameAni ani=layerlist.get(i).ani;
                    if(ani!=null&&ani.anicmd== FrameAni.AniCmd.acNull&&ani!=mcvani)
                        ani.start();
                }
                break;
            // The page does not stop here; update1 reads mIsEndAni when endByAni is set.
            case acPageEnd:
                sa.ps("Stop Page By Ani!");
                mIsEndAni=true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isDrawByAni() {
        return mIsdrawByAni;
    }

    /**
     * Animation layers with frames draw through drawani and take their shown state from the
     * animation's hide flag; other layers draw their object and count as shown when it is neither
     * hidden nor visible 0. A layer with neither does nothing.
     */
    void drawlayer(McvLayer layer) {
        if(layer==null)
            return;
        if(layer.ani!=null&&layer.ani.framelist.size()>0) {
            mIsdrawByAni=true;
            boolean succ = drawani(layer.ani);
            if(succ){
                if(layer.indexofLayer>mLastLayerNo)
                    mLastLayerNo=layer.indexofLayer;
            }
            layer.isShow=!layer.ani.mIsAniHide;
        } else if (layer.obj != null) {
            mIsdrawByAni=false;
            drawobj(layer.obj);
            layer.isShow = !layer.obj.isHide()&&layer.obj.visible!=0;
        }
    }

    /**
     * Draws the object shifted by dleft and dtop, telling its animations and mTiledx/mTiledy about
     * the shift, and puts everything back afterwards; used for the three ring-tiling draws.
     */
    void drawobj(McvObj obj,float dleft,float dtop){
        float left0=obj.left;
        float top0=obj.top;
        obj.left=obj.left+dleft;
        obj.top=obj.top+dtop;
        if(obj.anilist!=null)
        {
            for(int i=0;i<obj.anilist.size();i++)
            {
                obj.anilist.get(i).dleft=dleft;
                obj.anilist.get(i).dtop=dtop;
            }
        }
        obj.mTiledx=dleft;
        obj.mTiledy=dtop;
        obj.onMove();
        obj.draw();
        obj.drawBorder();
        getCanvas().setRotAngleDir(0);
        obj.left=left0;
        obj.top=top0;
        obj.mTiledx=0;
        obj.mTiledy=0;
        obj.onMove();
    }
    /**
     * Same temporary shift as the other overload, but the frame comes from the animation object's
     * drawani call, and its success is returned.
     */
    boolean drawobj(McvObj obj,FrameAni ani,float dleft,float dtop){
        boolean succ=false;
        float left0=obj.left;
        float top0=obj.top;
        obj.left=obj.left+dleft;
        obj.top=obj.top+dtop;
        obj.mTiledx=dleft;
        obj.mTiledy=dtop;
        obj.onMove();
        g.getPlayer().getMcvRender().setBrightWeight(obj.brightWeight);
        succ=ani.drawobj.drawani(ani);
        if(!(obj instanceof McvClockBox))
            obj.drawBorder();
        g.getPlayer().getMcvRender().setBrightWeight(1.0f);
        getCanvas().setRotAngleDir(0);
        obj.left=left0;
        obj.top=top0;
        obj.mTiledx=0;
        obj.mTiledy=0;
        obj.onMove();
        return succ;
    }
    /**
     * Draws one frame of a layer animation: disabled animations and ones without an object return
     * false, the time is set from getCurTick, and the object is started on first use. Tiling
     * follows the same three cases as drawobj, and a successful draw raises mLastAniTick and
     * mLastAniXmlLine.
     */
    @Override
    public boolean drawani(FrameAni drawani) {
        if(drawani.drawobj==null)
            return false;
        if(drawani.xmlline==163&&getCurTick()>=7200)
            sa.dbg();
        if(drawani.enable==false)
            return false;
        drawani.drawobj.mAniFaceId=drawani.faceid;
        drawani.settime(getCurTick());
        boolean succ=false;
        // Only when the animation is controlled by its object does the object's hidden state stop
        // the draw.
        if(drawani.isCtrlByObj()) {
            drawani.drawobj.checkHide();
            if (drawani.drawobj.isHide())
                return false;
        }
        // Starting lazily lets an object that appears only through an animation begin when its
        // first frame is drawn.
        if(!drawani.drawobj.isStarted()) {
            drawani.drawobj.start();
        }
        McvObj mcvobj=drawani.drawobj;
        drawani.getCurFrame();
        //先考虑循环播放
        if(mcvobj.tilering>0) {
            float dleft=-getMcv().m_mcvwidth;
            drawobj(mcvobj,drawani,dleft,0);
            drawobj(mcvobj,drawani,0,0);
            drawobj(mcvobj,drawani,getMcv().m_mcvwidth,0);
            drawani.dleft=0;
            drawani.dtop=0;
        }else if(mcvobj.tilex<=1&&mcvobj.tiley<=1&&mcvobj.tilemodex==0&&mcvobj.tilemodey==0){
            getCanvas().setRotAngleDir(mcvobj.angledir);
            succ=drawani.drawobj.drawani(drawani);
            getCanvas().setRotAngleDir(0);
        }else {
            float left0 = mcvobj.left;
            float top0 = mcvobj.top;
            int tilex = mcvobj.tilex;
            int tiley = mcvobj.tiley;
            if (tilex < 1)
                tilex = 1;
            if (tiley < 1)
                tiley = 1;
            int tilew = mcvobj.tilew;
            // Missing tile sizes divide tilerect when it exists, otherwise the page; e.g. a
            // tilerect 900 wide with tilex 3 gives 300.
            if(tilew==0){
                if(mcvobj.tilerect!=null)
                    tilew=(int)mcvobj.tilerect.width()/tilex;
                else
                    tilew=getMcv().m_mcvwidth/tilex;
            }
            int tileh = mcvobj.tileh;
            if(tileh==0){
                if(mcvobj.tilerect!=null)
                    tileh=(int)mcvobj.tilerect.height()/tiley;
                else
                    tileh=getMcv().m_mcvheight/tiley;
            }
            for (int y = 0; y < tiley; y++) {
                for (int x = 0; x < tilex; x++) {
                    // With tilerect, the animation offset is the absolute tile corner; without it,
                    // it is the tile offset from the object position. Any successful tile counts
                    // as success for the whole draw.
                    if(mcvobj.tilerect!=null) {
                        float tileleft=mcvobj.tilerect.left+x*tilew;
                        float tiletop=mcvobj.tilerect.top+y*tileh;
                        if(tileleft>mcvobj.tilerect.right||tiletop>mcvobj.tilerect.bottom)
                            continue;
                        mcvobj.left=tileleft;
                        mcvobj.top=tiletop;
                        drawani.dleft=tileleft;
                        drawani.dtop=tiletop;
                    }else {
                        float aniw = drawani.dleft = x * tilew;
                        float anih = drawani.dtop = y * tileh;
                        mcvobj.left = left0 + aniw;
                        mcvobj.top = top0 + anih;
                    }
                    mcvobj.tilenox=x;
                    mcvobj.tilenoy=y;
                    mcvobj.onMove();
                    getCanvas().setTilemodex(mcvobj.tilemodex);
                    getCanvas().setTilemodey(mcvobj.tilemodey);
                    getCanvas().setTilenox(mcvobj.tilenox);
                    getCanvas().setTilenoy(mcvobj.tilenoy);
                    getCanvas().setRotAngleDir(mcvobj.angledir);
                    if(drawani.drawobj.drawani(drawani))
                        succ=true;
                    mcvobj.left=left0;
                    mcvobj.top=top0;
                    getCanvas().setRotAngleDir(0);
                    getCanvas().setTilemodex(0);
                    getCanvas().setTilemodey(0);
                }
            }
            mcvobj.onMove();
            drawani.dleft=0;
            drawani.dtop=0;
        }
        // The frame tick recorded is tick0 when set, otherwise tick, and only larger values
        // replace mLastAniTick.
        if(succ) {
            int curno = drawani.getCurFrameIndex();
            if (curno >= 0) {
                McvImageFrame frame = drawani.getFrame(curno);
                if (frame != null) {
                    int tick = frame.tick0;
                    if (tick == 0)
                        tick = frame.tick;
                    if (tick > mLastAniTick)
                        mLastAniTick = tick;
                }
            }
            if (drawani.xmlline > mLastAniXmlLine)
                mLastAniXmlLine = drawani.xmlline;
        }
        return succ;
    }

    /**
     * Draws the page border as four textured quads of thickness borderWidth, top, right, bottom
     * and left, with the texture coordinate u carried from edge to edge so the pattern runs
     * unbroken round the page. Nothing is drawn until the border texture is ready.
     */
    @Override
    public void drawBorder() {
        if(borderWidth!=0){
            if(borderTex==null)
                return;
            if(!borderTex.isTexOk())
                return;
            float page_w=mcv.m_mcvwidth;
            float page_h=mcv.m_mcvheight;
            // Perimeter of the page; for 1920 by 1080 it is 6000.
            float pageroundlen=(page_w+page_h)*2;

            float edge_len=pageroundlen/borderRepeatCount;

            float movespeed=borderMoveSpeed;

            boolean is_alpha=borderBlendmode==2;
            float hong_k_x=0;
            float hong_k_y=0;
            float hong_w_x=page_w;
            float hong_w_y=0;
            // baCW and baCCW move borderPosition by borderMoveSpeed each frame in opposite
            // directions, baZhenDang swings it on a sine, baShanShuo skips drawing on alternate
            // periods, and baNull keeps it at 0.
            switch(borderAniType){
                case baNull:
                    borderPosition=0;
                    break;
                case baCW:
                    borderPosition-=movespeed;
                    if(borderPosition>1000000)
                        borderPosition=(long)(borderPosition%edge_len);
                    break;
                case baCCW:
                    borderPosition+=movespeed;
                    if(borderPosition<-1000000)
                        borderPosition=(long)(borderPosition%edge_len);
                    break;
                // Trace: with borderDuration 1500, at a tick of 1500 the sine argument is
                // 1500*0.001/1500*6283.0 = 6.283, so one full swing takes borderDuration ticks,
                // and the amplitude is 8 times the move speed.
                case baZhenDang:
                    new Date().getTime();
                    borderPosition=(int)(movespeed*8*Math.sin(sa.GetTickCount()*0.001/borderDuration*6283.0));
                    break;
                // With borderDuration 1500, ticks 0 to 1499 give 0 and return without drawing,
                // 1500 to 2999 give 1 and draw, so the border blinks every 1500 ticks.
                case baShanShuo:
                    if((int)(sa.GetTickCount()*0.001*1000.0/borderDuration)%2==0)
                        return;
                    borderPosition=0;
                    break;
                default:
                    break;
            }
            if(p4==null){
                p4=new PointF[4];
                p4[0]=new PointF();
                p4[1]=new PointF();
                p4[2]=new PointF();
                p4[3]=new PointF();
            }
            // Length of the perimeter covered by one texture repeat; a repeat count of 0 is
            // treated as 4. For 1920 by 1080 with 4 repeats it is 1500, so the top edge spans
            // 1920/1500 = 1.28 repeats.
            float pagerimu=pageroundlen/(borderRepeatCount==0?4:borderRepeatCount);

            float heng_guo_lunw=pagerimu;
            float kuan_lunw=borderWidth;
            float suv_length=page_w/heng_guo_lunw;
            float u=borderPosition%pageroundlen/heng_guo_lunw;
            setp4(hong_k_x,hong_k_y
                    ,hong_w_x,hong_w_y,hong_w_x,hong_w_y+kuan_lunw,hong_k_x,hong_k_y+kuan_lunw);
            boolean guo_b=false;
            // Clockwise motion negates both the start and the span of u, so the texture runs the
            // other way along each edge.
            if(borderAniType==BorderAniType.baCW){
                guo_b=true;
            }
            if(guo_b)
                suv.setWH(-u,0,-suv_length,1);
            else
                suv.setWH(u,0,suv_length,1);

            // Blend mode 2 is passed when borderBlendmode is 2, otherwise 1.
            getCanvas().drawQuad(borderTex,p4,suv,is_alpha?2:1);

            hong_k_x=page_w;
            hong_k_y=0;
            hong_w_x=page_w;
            hong_w_y=page_h;
            heng_guo_lunw=pagerimu;
            kuan_lunw=borderWidth;
            // The next edge starts where the previous one ended in u; with the 1500 example the
            // right edge starts at u+1.28 and spans 1080/1500 = 0.72.
            u=u+suv_length;
            suv_length=page_h/heng_guo_lunw;
            setp4(hong_k_x,hong_k_y,hong_w_x,hong_w_y,hong_w_x-kuan_lunw,hong_w_y,hong_w_x-kuan_lunw,hong_k_y);
            if(guo_b)
                suv.setWH(-u,0,-suv_length,1);
            else
                suv.setWH(u,0,suv_length,1);
            getCanvas().drawQuad(borderTex,p4,suv,is_alpha?2:1);

            hong_k_x=page_w;
            hong_k_y=page_h;
            hong_w_x=0;
            hong_w_y=page_h;

            heng_guo_lunw=pagerimu;
            kuan_lunw=borderWidth;
            u=u+suv_length;
            suv_length=page_w/heng_guo_lunw;

            setp4(hong_k_x,hong_k_y,hong_w_x,hong_w_y,hong_w_x,hong_w_y-kuan_lunw,hong_k_x,hong_k_y-kuan_lunw);
            if(guo_b)
                suv.setWH(-u,0,-suv_length,1);
            else
                suv.setWH(u,0,suv_length,1);
            getCanvas().drawQuad(borderTex,p4,suv,is_alpha?2:1);

            hong_k_x=0;
            hong_k_y=page_h;
            hong_w_x=0;
            hong_w_y=0;
            heng_guo_lunw=pagerimu;
            kuan_lunw=borderWidth;
            u=u+suv_length;
            suv_length=page_h/heng_guo_lunw;

            setp4(hong_k_x,hong_k_y,hong_w_x,hong_w_y,hong_w_x+kuan_lunw,hong_w_y,hong_w_x+kuan_lunw,page_h);
            if(guo_b)
                suv.setWH(-u,0,-suv_length,1);
            else
                suv.setWH(u,0,suv_length,1);
            getCanvas().drawQuad(borderTex,p4,suv,is_alpha?2:1);
        }
    }
    /**
     * Fills the four corners of the border quad in order: two on the outer edge, then two on the
     * inner edge, the last paired with the first.
     */
    private void setp4(float hong_k_x,float hong_k_y,float hong_w_x,float hong_w_y,
                       float hong_w_x1,float hong_w_y1,float hong_k_x1,float hong_k_y1){
        p4[0].x=hong_k_x;                    p4[0].y=hong_k_y;
        p4[1].x=hong_w_x;                    p4[1].y=hong_w_y;
        p4[2].x=hong_w_x1;                   p4[2].y=hong_w_y1;
        p4[3].x=hong_k_x1;                  p4[3].y=hong_k_y1;
    }

    /**
     * Computes the tick elapsed since the previous update, updates the objects under the objlist
     * lock, then advances the rotation.
     */
    @Override
    public void update() {
        long tick2=getCurTick();
        // The elapsed value restarts at 0 on the first update and while paused, so resuming does
        // not report the whole pause as one step.
        if(mElapseBeginTick!=0&&!mIsPause){
            mElapseTick=tick2-mElapseBeginTick;
            mElapseBeginTick=tick2;
        } else {
            mElapseBeginTick=tick2;
            mElapseTick=0;
        }
        synchronized (objlist){
            sa.glerr("update1");
            update1();
            sa.glerr("update2");
        }
        updateRot();
    }
    /**
     * Advances m_du so it gains 1 every rotT seconds at the detected frame rate; rotT 0 resets the
     * rotation to 0 on the player and the box manager.
     */
    void updateRot(){
        if(rotT==0){
            g.getPlayer().setRotDu(0);
            if(g.getMcBoxMgr()!=null)
                g.getMcBoxMgr().setRotdu(0);
            return;
        }
        float fps=g.getPlayer().getFps();
        // The frame rate is snapped to 30 below 35, to 60 at 55 or more, and to 50 otherwise or
        // when it reads 0; e.g. rotT 10 at 60 adds 1/600 per frame.
        float fps0=50;
        if(fps!=0){
            if(fps<35)
                fps0=30;
            else if(!(fps<55))
                fps0=60;
        }
        float ds=1/(rotT*fps0);
        m_du=m_du+ds;
        if(m_du>100)
            m_du-=100;
        if(m_du<-100)
            m_du+=100;
        g.getPlayer().setRotDu(m_du);
    }
    /**
     * Per-frame play logic: a paused page does nothing; for a member player it only updates
     * visible objects, otherwise it checks popup time ranges, updates objects, decides whether the
     * pass is over, applies the end rule of PlayTimeMode and then moves the 3D paths.
     */
    public void update1() {
        if(IsPause)
            return;
        if(objlist==null)
            return;
        boolean isVip=g.ismember();
        if(isVip){
            for(int i=0;i<objlist.size();i++) {
                if(objlist.get(i).visible==0)
                    continue;
                objlist.get(i).update();
            }
        }else{
            // Popup pages outside the editor are only updated while opened; IsStopCheckPop skips
            // the time check, leaving playstate unchanged here.
            if(PlayTimeMode== Mcv.TPlayTimeMode.pmPopup&&!g.isInEdit()) {
                if(IsStopCheckPop==false)
                    checkPlayState();
                if (playstate != Mcv.TPopState.ppOpened)
                    return;
            }
            // The pass is over only when every non-null object with nonzero visible reports both
            // play end and animation end; objects with visible 0 are ignored, and those with a
            // value other than 0 or 1 are counted but not updated.
            boolean isOver=true;
            for(int i=0;i<objlist.size();i++){
                McvObj obj=objlist.get(i);
                if(obj!=null){
                    String s=obj.Name;
                    if(obj.visible==0)
                        continue;
                    if(!obj.isPlayEnd()) {
                        sa.dbg();
                    }
                    if(obj.visible==1)
                        obj.update();
                    if(!obj.isPlayEnd()||!obj.isAniEnd())
                        isOver=false;
                }
            }
            // With endByAni the object states are ignored and only an acPageEnd command ends the
            // pass.
            if(endByAni){
                isOver=mIsEndAni;
            }
            // Even then, a layer animation that has not reached its play end keeps the pass
            // running.
            if(isOver) {
                for (int i = 0; i < layerlist.size(); i++) {
                    if (layerlist.get(i).ani == null)
                        continue;
                    if (layerlist.get(i).ani.isPlayEnd())
                        continue;
                    isOver = false;
                    break;
                }
            }
            UpdateGrid();
            // pmTimeLen ends by time alone; pmNormal counts passes. With playcount 3 the first two
            // passes restart the page and the third sets play end.
            if(PlayTimeMode== Mcv.TPlayTimeMode.pmTimeLen){
                long tick2=sa.GetTickCount();
                if(tick2-begintick>playtime*1000)
                    setPlayEnd(true);
            }else if(PlayTimeMode== Mcv.TPlayTimeMode.pmNormal){
                if(isOver){
                    countOfPlayed++;
                    if(playcount==1)
                        setPlayEnd(true);
                    else{
                        if(countOfPlayed<playcount){
                            // start()会清零播放次数，需要恢复
                            int played=countOfPlayed;
                            start();
                            countOfPlayed=played;
                        }else
                            setPlayEnd(true);
                    }
                }
            }else{
                // Other modes, pmPopup included, copy isOver into the play-end flag each frame.
                setPlayEnd(isOver);
            }
            updatePathList();
        }
    }
    /**
     * Builds layout snapshots once per start, creates the border texture or finishes loading it
     * when a border is wanted, then lets every object update its textures.
     */
    @Override
    public void updateTex() {
        sa.glerr("updatetex1");
        checkLayoutTex();
        if(borderWidth!=0){
            if(borderTex==null)
                initBorder();
            else if(!borderTex.isLoadEnd())
                borderTex.createTexture();
        }
        for(int i=0;i<objlist.size();i++) {
            objlist.get(i).updateTex();
        }
        sa.glerr("updatetex2");
    }

    /**
     * Each add method passes the current list size as the new object's index and flags the time
     * manager, if any, to rebuild.
     */
    public McvImageBox addImageBox(){
        McvImageBox imgbox=new McvImageBox(this,objlist.size());
        objlist.add(imgbox);
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return imgbox;
    }
    public McvVideoBox addVideoBox(){
        McvVideoBox videobox=new McvVideoBox(this,objlist.size());
        objlist.add(videobox);
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return videobox;
    }
    public McvTextBox addTextBox(){
        McvTextBox txtbox=new McvTextBox(this,objlist.size());
        objlist.add(txtbox);
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return txtbox;
    }
    public McvShapeBox addShapeBox(){
        McvShapeBox shapebox=new McvShapeBox(this,objlist.size());
        objlist.add(shapebox);
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return shapebox;
    }
    public McvClockBox addClockBox(){
        McvClockBox clockbox = new McvClockBox(this,objlist.size());
        objlist.add(clockbox);
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return clockbox;
    }

    public int getPageno() {
        return pageno;
    }
    /**
     * Fills a page sync item; the state, mcv number and page number are cast to byte.
     */
    @Override
    public void getSyncItem(sync.TSyncItem item) {
        item.type=(byte)sync.TSyncItemType.emMcvPage.ordinal();
        item.state=(byte) resState.ordinal();
        item.mcvno=(byte) mcv.getMcvNo();
        item.pageno=(byte) pageno;
    }

    @Override
    public void getSyncPosInfo(sync.TSyncPosInfo si) {
        si.curno=0;
    }

    /**
     * The page's own position item comes first, followed by each object's items in list order.
     */
    @Override
    public void getSyncPos(ArrayList<sync.TSyncPosItem> itemlist) {
        itemlist.add(getSyncPosItem());
        for(int i=0;i<objlist.size();i++){
            objlist.get(i).getSyncPos(itemlist);
        }
    }

    /**
     * Sends a single emMcvPage position item for this page with the current frame number; returns
     * false when g.getMcsvr() is null.
     */
    public boolean sendSyncPos() {
        if (g.getMcsvr() == null) return false;
        sync.TCM_SyncPos synspos = new sync.TCM_SyncPos();
        synspos.setMcvName(mcv.getMcvNo(), mcv.getMcvName());
        sync.TSyncPosItem item = new sync.TSyncPosItem();
        synspos.curframeno= g.getFrameNo();
        synspos.itemcount=1;
        synspos.itemlist=new ArrayList<sync.TSyncPosItem>();
        item.item.type=(byte)sync.TSyncItemType.emMcvPage.ordinal();
        item.item.objno=0;
        item.item.itemno=0;
        item.item.subno=0;
        item.item.pageno=(byte) pageno;
        item.item.mcvno=(byte) mcv.getMcvNo();

        synspos.itemlist.add(item);
        sa.ps("send same pos[%d]: type=mcvPage mcvcount=%d itemcount=%d pageno=%d",
                synspos.curframeno,
                synspos.mcvcount,
                synspos.itemcount,
                pageno);
        return mcv.sendSyncPos(synspos);
    }

    /**
     * Starts the page: sets up the McBox faces, resets tick, counters and play state, syncs
     * position, resumes a paused page, then starts layers or objects and resets the out effect.
     * Returns false only when initMcBoxMgr fails.
     */
    @Override
    public boolean start() {
        sa.ps("page start ! %s",Name);
        mIsEndAni=false;
        if(g.getPlayer().isMcBox()){
            boolean is3d=false;
            for(int i1=0;i1<objlist.size();i1++){
                if(objlist.get(i1).proj3d!=0)
                    is3d=true;
            }
            // A failed face setup returns before any counters or states are reset.
            if(mIsAutoCopyFace>=0||mFaceTag>=0){
                if(!mcv.initMcBoxMgr(mIsAutoCopyFace,mCopyFaceId,mFaceTag)){
                    sa.ps("INIT MCBOX ERROR 2");
                    return false;
                }
            }
            if(mLoopFaces.length()>0)
                g.getPlayer().mMcBoxMgr.setLoopOutFace(mLoopFaces,mLoopFaceTimeOut);
            else
                g.getPlayer().mMcBoxMgr.setLoopOutFace(null,0);
        }
        mLayoutTexState= LayoutTexState.ltNull;
        // With the self tick, the page time restarts from 0.
        if(isUseSelfTick()){
            mCurTick=0;
            isSetCurTick=true;
        }
        countOfPlayed=0;
        m_du=0;
        m_isStarted=true;
        setPlayEnd(false);
        checkBindVisible();
        begintick=sa.GetTickCount();
        frameAniBeginTick=sa.GetTickCount();
        beginPageTick=getCurTick();
        // Popup pages keep their playstate so checkPlayState decides when they open.
        if(PlayTimeMode!=Mcv.TPlayTimeMode.pmPopup)
            playstate= Mcv.TPopState.ppOpened;
        // With head-same play, standard pages send their position unless mcv.IsStaring() is true.
        if(g.isheadSame()) {
            if (!mcv.IsStaring()&&IsStdPage()) {
                sendSyncPos(); //保持一致
            }
        }
        // A paused page is resumed; when isKeepPause is set the start ends here and the objects
        // are not restarted.
        if(mIsPause){
            sa.ps("Found page is pause, do resume!");
            resume();
            if(isKeepPause) {
                isKeepPause=false;
                return true;
            }
        }
        // Without any video boxes or notice video items, the player's video mode returns to
        // vmNormal.
        if(getVideoBoxCount()==0) {
            if(g.getPlayer().getVideoPlayMode()!=McvPlayer.VideoPlayMode.vmNormal){
                sa.ps("reset vm normal.");
                g.getPlayer().setVideoPlayMode(McvPlayer.VideoPlayMode.vmNormal);
            }
        }
        isKeepPause=false;
        setHide(false);
        refreshEndTick();
        // Each animation is reset to its first frame before its layer starts.
        if(layerlist.size()>0){
            for(int i=0;i<layerlist.size();i++) {
                McvLayer mcvLayer = layerlist.get(i);
                if (mcvLayer.ani != null)
                    mcvLayer.ani.getFirstFrame();
                layerlist.get(i).start();
            }
        }else {
            // With a TV box, the other objects start first, then after a 200 pause the TV boxes
            // start together with their animations; the non-TV objects on this path are started
            // without startani. Objects with visible 2 only have their play end cleared.
            if (hasTvBox()) {
                sa.ps("start1 for tvbox");
                for (int i = 0; i < objlist.size(); i++) {
                    if(!objlist.get(i).objtype.equals("McTvBox")) {
                        if (objlist.get(i).visible == 2)
                            objlist.get(i).setPlayEnd(false);
                        else {
                            objlist.get(i).start();
                        }
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sa.ps("start2 for tvbox");
                for (int i = 0; i < objlist.size(); i++) {
                    if(objlist.get(i).objtype.equals("McTvBox")) {
                        if (objlist.get(i).visible == 2)
                            objlist.get(i).setPlayEnd(false);
                        else {
                            objlist.get(i).start();
                            objlist.get(i).startani();
                        }
                    }
                }
            } else {
                for (int i = 0; i < objlist.size(); i++) {
                    if (objlist.get(i).visible == 2)
                        objlist.get(i).setPlayEnd(false);
                    else {
                        objlist.get(i).start();
                        objlist.get(i).startani();
                    }
                }
            }
        }
        // The out effect is set from effect and eff_para1 on every start that gets this far, then
        // reset.
        g.getPlayer().mMcBoxMgr.setOutEffect(effect,eff_para1);
        g.getPlayer().mMcBoxMgr.resetOutEffect();
        sa.ps("page start end!");
        return true;
    }

    /**
     * Marks the page as starting and adds a start item when head; without g.ismember() it also
     * starts directly.
     */
    @Override
    public void startSync() {
        synchronized (this) {
            mPlayState = McvObj.PlayState.mpStarting;
        }
        sendStartSync();
        if(!g.ismember()) {
            start();
        }
    }

    public void sendStartSync()
    {
        if(g.ishead()) {
            resState=sync.TSyncResState.stObjStart;
            sync.TSyncItem item=new sync.TSyncItem();
            item.type=(byte) sync.TSyncItemType.emMcvPage.ordinal();
            item.state=(byte)resState.ordinal();
            item.mcvno=(byte) mcv.getMcvNo();
            item.pageno=(byte) getPageno();
            item.objno=0;
            mcv.addSyncItem(item);
        }
    }
    /**
     * Starts each object named in the sync message for this mcv and page at the received current
     * item, using objno as the index into objlist, then marks the page started.
     */
    public boolean start(sync.TCM_SyncPos synspos) {
        for(int i=0;i<synspos.itemlist.size();i++){
            sync.TSyncPosItem item=synspos.itemlist.get(i);
            if(item.item.mcvno==mcv.getMcvNo()&&item.item.pageno==pageno){
                if(item.item.type==sync.TSyncItemType.emMcvObj.ordinal()){
                    objlist.get(item.item.objno).start(item.info.curno, 0, 0L);
                }
            }
        }
        synchronized (this){
            mPlayState = McvObj.PlayState.mpStarted;
        }
        m_isStarted=true;
        return true;
    }

    /**
     * Standard pages are those ended by content or by time length; start sends their position for
     * head-same play.
     */
    boolean IsStdPage(){
        return PlayTimeMode==Mcv.TPlayTimeMode.pmNormal||
                PlayTimeMode== Mcv.TPlayTimeMode.pmTimeLen;
    }
    boolean IsGlobalPage(){
        return PlayTimeMode==Mcv.TPlayTimeMode.pmGlobal;
    }
    /**
     * Finishes loading: merges identical video boxes, fixes grid columns, links objects to their
     * groups and to the objects named by s_clockbox, lets animations and layouts finish, creates
     * one layer per object when none were loaded, marks matching video boxes and creates the page
     * effect.
     */
    @Override
    public void onAfterLoaded() {
        checkSameVideo();
        // A grid group whose object count is not a multiple of its column count falls back to one
        // column; e.g. 7 objects in 3 columns becomes 1 column. A column count of 0 is checked as
        // 1 and left as it is.
        for(int i=0;i<grouplist.size();i++){
            if(grouplist.get(i).type== McvGroup.TGroupType.gpGrid){
                int col=grouplist.get(i).column;
                if(col==0)
                    col=1;
                int objcount=grouplist.get(i).objlist.size();
                if(objcount%col!=0)
                    grouplist.get(i).column=1;
            }
        }
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj==null)
                continue;
            if(obj.groupname!=null)
                obj.group=FindGroup(obj.groupname);
            // Text boxes bound to a data source, directly or through their group, are switched to
            // drawmode 0.
            if(obj.datasourceName!=null||(obj.group!=null&&obj.group.datasourceName!=null)){
                if(obj.objtype.equals("McTextBox"))
                    ((McvTextBox)obj).drawmode=0;
            }
            if(obj.s_clockbox!=null&&obj.s_clockbox.length()>0){
                obj.inClockBox=FindObjByName(obj.s_clockbox);
            }
            obj.refreshDataSource();
            obj.refreshEndTick();
            obj.refreshMskObj();
            obj.onAfterLoaded();
        }
        for(int i=0;i<layerlist.size();i++){
            FrameAni ani=layerlist.get(i).ani;
            if(ani!=null)
                ani.onAfterLoaded();
        }
        for(int i=0;i<layouts.size();i++){
            layouts.get(i).onAfterLoaded();
        }
        // One layer per object, in objlist order, so a page with objects draws through
        // drawlayerlist from now on.
        if(layerlist.size()==0){
            for(int i=0;i<objlist.size();i++){
                newObjLayer(objlist.get(i));
            }
        }
        autoMarch();
        if(effect!=0){
            if(mPageEffect==null) {
                mPageEffect = new TPageEffect();
                mPageEffect.init(this);
            }
        }
    }

    /**
     * Finds the first time range that contains now and moves playstate: a closed page in range
     * becomes ppNeedOpen with the range's begin time, an opened page out of range is stopped and
     * becomes ppNeedClose.
     */
    void checkPlayState() {
        if(timelist==null)
            return;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        if(timelist.size()==0)
            return;
        // Reset before the search so -1 means no range matched.
        chktimeIndex=-1;
        boolean isInAllTime=false;
        for(int i=0;i<timelist.size();i++){
            if(timelist.get(i).checkTime(date,calendar)){
                chktimeIndex=i;
                isInAllTime=true;
                break;
            }
        }
        if(playstate== Mcv.TPopState.ppClosed){//停止中
            if (isInAllTime) {
                McvSrcTv timeRange = timelist.get(chktimeIndex);
                if (timeRange.begintime1 != null) {
                    playstateBeginTime = timeRange.begintime1.getTime();
                } else {
                    if (timeRange.begindate1 != null)
                        playstateBeginTime = timeRange.begindate1.getTime();
                }
                // Truncates to a multiple of 1000, e.g. 12345678 becomes 12345000.
                playstateBeginTime = playstateBeginTime - playstateBeginTime % 1000;
                playstate = Mcv.TPopState.ppNeedOpen;
            }
        }else if(playstate== Mcv.TPopState.ppOpened){
            if(!isInAllTime) {
                // stop sets ppClosed, so ppNeedClose is assigned after it.
                stop();
                playstate = Mcv.TPopState.ppNeedClose;
            }
        }
    }

    @Override
    public void onRunInMainThread() {
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).onRunInMainThread();
        }
    }
    /**
     * True only when at least one video or notice box exists and each of them reports isAllMp4;
     * false as soon as one does not.
     */
    public boolean isAllMp4(){
        boolean isVideoBox=false;
        int videocount=0;
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj.objtype.equals("McVideoBox")){
                if(!((McvVideoBox)objlist.get(i)).isAllMp4())
                    return false;
                videocount++;
            }
            if(obj.objtype.equals("McNoticeBox")){
                if(!((McvNoticeBox)obj).isAllMp4())
                    return false;
                videocount++;
            }
        }
        if(videocount>0)
            isVideoBox=true;
        return isVideoBox;
    }

    /**
     * Creates the border texture and reads the animation type and duration; the texture is created
     * only when the media file resolves and the bitmap decodes, and its loading goes through
     * g.getTexPool().startLoad.
     */
    private void initBorder() {
        if(borderTex!=null)
            return;
        if(borderImg!=null&&borderImg.length()>0){
            String mediafile= getMediaFile(borderImg,mcv.getDir());
            if(mediafile.length()==0)
                return;
            Bitmap bmp= BmpUtils.LoadBmp(mediafile);
            if(bmp!=null){
                borderTex=new Tex();
                g.getTexPool().startLoad(borderTex,mediafile,1);
            }
        }
        int blendmode=borderBlendmode;
        // Unknown or empty borderAni values leave the default baCW; the Chinese and English
        // keywords map to the same types.
        borderAniType=BorderAniType.baCW;
        if((borderAni.equals("静止")||borderAni.equals("static")))
            borderAniType=BorderAniType.baNull;
        if(borderAni.equals("顺时针")||borderAni.equals("cw"))
            borderAniType=BorderAniType.baCW;
        else if(borderAni.equals("逆时针")||borderAni.equals("ccw"))
            borderAniType=BorderAniType.baCCW;
        else if(borderAni.equals("震荡")||borderAni.equals("zhendang"))
            borderAniType=BorderAniType.baZhenDang;
        else if(borderAni.equals("闪烁")||borderAni.equals("shanshuo"))
            borderAniType=BorderAniType.baShanShuo;
        // 0 falls back to 1500, the period used by baZhenDang and baShanShuo.
        if(borderDuration==0)
            borderDuration=1500;
    }

    /**
     * True when any object of this page overlaps any object of otherpage, each test allowing
     * margin of slack; e.g. with margin 10, a left of 110 against another object's right edge at
     * 100 still counts as overlapping.
     */
    public boolean IsOverPage(McvPage otherpage,int margin) {
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj==null)
                continue;
            for(int j=0;j<otherpage.objlist.size();j++){
                McvObj obj2=otherpage.objlist.get(j);
                if(obj2==null)
                    continue;
                if(obj.left-margin>obj2.left+obj2.width
                        ||obj.top-margin>obj2.top+obj2.height
                        ||obj2.left-margin>obj.left+obj.width
                        ||obj2.top-margin>obj.top+obj.height
                        )
                    continue;
                return true;
            }
        }
        return false;
    }

    @Override
    public void pause() {
        sa.ps("pause page！");
        mIsPause=true;
        for(int i=0;i<objlist.size();i++){
            objlist.get(i).pause();
        }
    }

    @Override
    public void resume() {
        sa.ps("resume page！");
        mIsPause=false;
        for(int i=0;i<objlist.size();i++){
            objlist.get(i).resume();
        }
    }

    /**
     * Grid start and update hold the mcv lock.
     */
    public void StartGrid() {
        synchronized (mcv){
            for(int i=0;i<gridlist.size();i++){
                gridlist.get(i).Start();
            }
        }
    }
    public void UpdateGrid() {
        synchronized (mcv){
            for(int i=0;i<gridlist.size();i++){
                gridlist.get(i).Update();
            }
        }
    }
    public McvGrid FindGrid(int id) {
        for(int i=0;i<gridlist.size();i++){
            McvGrid grid=gridlist.get(i);
            if(grid.id==id)
                return grid;
        }
        return null;
    }

    /**
     * Looks for an exact Name match among top-level objects first, then searches one level into 3D
     * layers and group boxes; null or empty names and an empty page give null.
     */
    public McvObj FindObjByName(String objname){
        if(objlist==null||objlist.size()==0)
            return null;
        if(objname==null||objname.length()==0)
            return null;
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj.Name.equals(objname))
                return obj;
        }
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj.objtype.equals("Mc3DLayer")){
                McvObj obj2=((Mcv3DLayer)obj).FindObjByName(objname);
                if(obj2!=null)
                    return obj2;
            }
            if(obj.objtype.equals("McGroupBox")){
                McvObj obj2=((McvGroupBox)obj).FindObjByName(objname);
                if(obj2!=null)
                    return obj2;
            }
        }
        return null;
    }
    /**
     * First TV box in list order, or null.
     */
    public McvTvBox findTvBox() {
        if(objlist==null||objlist.size()==0)
            return null;
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj.objtype.equals("McTvBox"))
                return (McvTvBox)obj;
        }
        return null;
    }
    public McvGroup FindGroup(int id) {
        for(int i=0;i<grouplist.size();i++){
            McvGroup grp=grouplist.get(i);
            if(grp.id==id)
                return grp;
        }
        return null;
    }
    /**
     * Groups without a name are skipped; a null name gives null.
     */
    public McvGroup FindGroup(String groupname) {
        if(groupname==null)
            return null;
        for(int i=0;i<grouplist.size();i++){
            McvGroup grp=grouplist.get(i);
            if(grp.groupname==null)
                continue;
            if(grp.groupname.equals(groupname))
                return grp;
        }
        return null;
    }

    /**
     * Clears references to obj held by text boxes and groups: text box image bindings are nulled,
     * obj is removed from each group, and a group whose head was obj takes its first remaining
     * object as head, or null when empty.
     */
    private void onDelObj(McvObj obj) {
        for(int i=0;i<objlist.size();i++){
            McvObj imgbox=objlist.get(i);
            if(imgbox.objtype.equals("McTextBox")){
                McvTextBox txtbox=(McvTextBox)imgbox;
                if(txtbox.bindImageObj==obj)
                    txtbox.bindImageObj=null;
                if(txtbox.bindImageAniObj==obj)
                    txtbox.bindImageAniObj=null;
            }
        }
        for(int i=0;i<grouplist.size();i++){
            McvGroup grp=grouplist.get(i);
            // Iterating backwards lets removal happen without skipping the next entry.
            for(int j=grp.objlist.size()-1;j>=0;j--) {
                if(grp.objlist.get(j)==obj)
                    grp.objlist.remove(j);
                if(grp.head==obj){
                    if(grp.objlist.size()==0)
                        grp.head=null;
                    else
                        grp.head=grp.objlist.get(0);
                }
            }
        }
    }

    /**
     * Hook run at the end of onAfterLoaded; here it only runs autoMarchVideo.
     */
    protected void autoMarch() {
        autoMarchVideo();
    }
    /**
     * @return true 表示合并成功
     */
    protected boolean autoMarchVideo() {
        // Sets marchCount on every video box when the page is all mp4, has at least two video
        // boxes, and each box has the same item count as the first with every item duration
        // nonzero and within 200 of the first's; e.g. 10000 and 10150 pass, 10000 and 10250 fail.
        if(!isAllMp4())
            return false;
        ArrayList<McvVideoBox> boxlist=new ArrayList<>();
        for (int i = 0; i < objlist.size(); i++) {
            if (objlist.get(i).objtype.equals("McVideoBox")) {
                boxlist.add((McvVideoBox) objlist.get(i));
            }
        }
        if(boxlist.size()<2)
            return false;
        McvVideoBox first=boxlist.get(0);
        for(int i=1;i<boxlist.size();i++){
            McvVideoBox nextBox=boxlist.get(i);
            if(nextBox.videolist.size()!=first.videolist.size())
                return false;
            for(int j=0;j<nextBox.videolist.size();j++){
                int tick1=nextBox.videolist.get(j).getPlaytimeMs();
                int tick2=first.videolist.get(j).getPlaytimeMs();
                if(tick1==0||tick2==0)
                    return false;
                int dt=tick1-tick2;
                if(dt<-200||dt>200)
                    return false;
            }
        }
        if (boxlist.size() > 0)
            sa.ps("Found marchcount=%d", boxlist.size());
        for(int i=0;i<boxlist.size();i++){
            McvVideoBox box=boxlist.get(i);
            box.marchCount=boxlist.size();
        }
        return true;
    }
    /**
     * Counts video boxes whose hasMeVideo is true.
     */
    public int getMeVideoCount(){
        int count=0;
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).objtype.equals("McVideoBox"))
                if(((McvVideoBox)objlist.get(i)).hasMeVideo())
                    count++;
        }
        return count;
    }
    /**
     * Each video box counts once and each video item inside a notice box counts once, so a notice
     * box with two video items adds 2.
     */
    public int getVideoBoxCount(){
        int count=0;
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).objtype.equals("McVideoBox"))
                count++;
            if(objlist.get(i).objtype.equals("McNoticeBox")){
                McvNoticeBox noticeBox=(McvNoticeBox)objlist.get(i);
                for(int j=0;j<noticeBox.noticelist.size();j++) {
                    if (noticeBox.noticelist.get(j).srctype == TSrcType.src_video)
                        count++;
                }
            }
        }
        return count;
    }
    /**
     * True when no video or notice box has sound, including a page with none of them.
     */
    public boolean isMute(){
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).objtype.equals("McVideoBox")){
                if(!((McvVideoBox)objlist.get(i)).isMute()){
                    return false;
                }
            }
            if(objlist.get(i).objtype.equals("McNoticeBox")){
                if(!((McvNoticeBox)objlist.get(i)).isMute()){
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * False only when pageTag contains one of the bracketed markers [123], [12] or [23]; null,
     * empty and other tags count as empty.
     */
    public boolean isEmptyPageTag(){
        if(pageTag==null||pageTag.length()==0)
            return true;
        if(pageTag.indexOf("[123]")>=0||pageTag.indexOf("[12]")>=0||pageTag.indexOf("[23]")>=0)
            return false;
        return true;
    }

    @Override
    void onMcvPlayerEvent(int event) {
        for(int i=0;i<objlist.size();i++){
            objlist.get(i).onMcvPlayerEvent(event);
        }
    }

    /**
     * Adds a hidden copy of each object of mcvpage tagged with unitId and named with the unit
     * suffix, e.g. "Title" with unit 5 becomes "Title-5"; unit 0, a null page, a unit already
     * present or more than 1024 objects add nothing, the last two also setting a unit error.
     */
    void mcUnitAdd(McvPage mcvpage, int unitId) {
        if(unitId==0)
            return;
        if(mcvpage==null)
            return;
        synchronized (objlist) {
            for (int i = 0; i < objlist.size(); i++) {
                if (objlist.get(i).mUnitId==unitId) {
                    getMcv().setUnitError("unitId已经存在,不能新添");
                    return;
                }
            }
        }
        if(objlist.size()>1024){
            getMcv().setUnitError("控件太多，无法刷新:"+objlist.size());
            return;
        }
        for(int i=0;i<mcvpage.objlist.size();i++){
            McvObj obj=mcvpage.objlist.get(i);
            McvObj newobj=newObj(obj);
            if(newobj!=null) {
                newobj.id=0;
                newobj.Name=obj.Name+"-"+unitId;
                newobj.visible=0;
                newobj.mUnitId=unitId;
            }
        }
    }

    /**
     * Clones text, info and image objects into new boxes appended to objlist under the draw lock;
     * info objects become McvTextBox instances, and other types give null without adding anything.
     */
    McvObj newObj(McvObj protoobj) {
        synchronized (g.getPlayer().getDrawLock()) {
            McvObj obj=null;
            if (protoobj.objtype.equals("McTextBox")) {
                obj = new McvTextBox(this, objlist.size());
                obj.copyFrom(protoobj);
            }
            if (protoobj.objtype.equals("McInfoBox")) {
                obj = new McvTextBox(getPage(), objlist.size());
                obj.copyFrom(protoobj);
            }
            if (protoobj.objtype.equals("McImageBox")) {
                obj = new McvImageBox(this, objlist.size());
                obj.copyFrom(protoobj);
            }
            if (obj != null) {
                synchronized (objlist) {
                    objlist.add(obj);
                }
            }
            return obj;
        }
    }

    /**
     * Offsets are applied from left0 and top0, so repeated calls with x 10 place the objects at
     * left0+10 each time rather than moving further.
     */
    void mcUnitPos(int unitId, int x, int y) {
        synchronized (objlist) {
            for (int i = 0; i < objlist.size(); i++) {
                if (objlist.get(i).mUnitId==unitId) {
                    objlist.get(i).left=objlist.get(i).left0+x;
                    objlist.get(i).top=objlist.get(i).top0+y;
                    objlist.get(i).onMove();
                }
            }
        }
    }

    /**
     * Sets the visibility of each object of the unit and starts those not yet started.
     */
    void mcUnitShow(int unitId, int show) {
        synchronized (objlist) {
            for (int i = 0; i < objlist.size(); i++) {
                if (objlist.get(i).mUnitId==unitId) {
                    objlist.get(i).visible=show;
                    if(!objlist.get(i).isStarted())
                        objlist.get(i).start();
                }
            }
        }
    }

    /**
     * Creates a text, info, image or notice box with default position and size and appends it; a
     * missing name is generated from the type, and unknown types give null.
     */
    public McvObj AddObj(String objtype, String objname) {
        synchronized (objlist) {
            if (objname == null || objname.length() == 0) {
                String typename = Mcv.getObjTypeName(objtype);
                if (typename.length() > 0)
                    objname = mcv.newObjName(typename);
            }
            McvObj obj = null;
            if (objtype.equals("McTextBox") || objtype.equals("McInfoBox")) {
                McvTextBox txtbox = new McvTextBox(this, objlist.size());
                obj = txtbox;
                txtbox.objtype = objtype;
                txtbox.fontsize=16;
                txtbox.left=8;
                txtbox.top=8;
                txtbox.width=160;
                txtbox.height=32;
                txtbox.alignx=1;
                txtbox.aligny=1;
                txtbox.playtime=5;
            }
            if (objtype.equals("McImageBox")) {
                McvImageBox imgbox = new McvImageBox(this, objlist.size());
                obj = imgbox;
                imgbox.objtype = objtype;
                imgbox.left=8;
                imgbox.top=8;
                imgbox.width=320;
                imgbox.height=180;
            }
            if (objtype.equals("McNoticeBox")) {
                McvNoticeBox noticebox=new McvNoticeBox(this,objlist.size());
                obj=noticebox;
                noticebox.objtype = objtype;
                noticebox.left=8;
                noticebox.top=8;
                noticebox.width=320;
                noticebox.height=180;
            }
            if (obj != null) {
                obj.Name = objname;
                obj.objtype = objtype;
                obj.refreshClientRect();
                objlist.add(obj);
            }
            return obj;
        }
    }

    /**
     * 根据坐标，获取点中的控件
     * @param ignoreUnsel 是否忽略禁止编辑的控件
     */
    McvObj FindObjAt(int x,int y,boolean ignoreUnsel){
        // Hit test from the top of the draw order down: the last matching object in objlist wins.
        // Sound boxes, visible 0 and hidden objects never match.
        if(objlist==null||objlist.size()==0)
            return null;
        for(int i=objlist.size()-1;i>=0;i--){
            if(objlist.get(i).objtype.equals("McSoundBox"))
                continue;
            McvObj obj=objlist.get(i);
            if(obj.visible==0)
                continue;
            if(obj.isHide())
                continue;
            // With ignoreUnsel, image boxes need "enable" in editmode, other objects are excluded
            // by "disable", and text boxes with no text items and empty editmode are excluded.
            if(obj.objtype.equals("McImageBox")){
                if(ignoreUnsel&&obj.editmode.indexOf("enable")<0)
                    continue;
            }else {
                if (ignoreUnsel&&obj.editmode.indexOf("disable") >= 0)
                    continue;
                if (obj.objtype.equals("McTextBox")) {
                    McvTextBox textbox = (McvTextBox) obj;
                    if (ignoreUnsel&&
                            (textbox.txtlist == null || textbox.txtlist.size() == 0) &&
                            textbox.editmode.length()==0)
                        continue;
                }
            }
            // Without clientRect the test is half-open: x from left up to but not including
            // left+width.
            if(obj.clientRect!=null) {
                if (obj.clientRect.contains((float) x, (float) y))
                    return obj;
            }else {
                if (x < obj.left || x >= obj.left + obj.width)
                    continue;
                if (y < obj.top || y >= obj.top + obj.height)
                    continue;
                return obj;
            }
        }
        return null;
    }

    /**
     * Removes the object at index i; the stop, release and removal happen under the draw lock so a
     * frame does not see a released object still in the list, and its layers go with it. An
     * out-of-range index returns false.
     */
    public boolean delObj(int i) {
        if(i<0||i>=objlist.size())
            return false;
        synchronized (g.getPlayer().getDrawLock()) {
            McvObj obj=objlist.get(i);
            if(obj==mcv.getSelectObj())
                mcv.setSelectObj(null);
            if(obj instanceof McvClockBox){
                McvClockBox clockbox=(McvClockBox)obj;
                clockbox.onDelete();
            }
            obj.stop();
            obj.release();
            synchronized (objlist) {
                dellayer(obj);
                objlist.remove(i);
            }
        }
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return true;
    }
    /**
     * Removes every layer that shows obj directly or through its animation, iterating backwards so
     * removals do not skip entries.
     */
    public void dellayer(McvObj obj) {
        for(int i=layerlist.size()-1;i>=0;i--){
            if(layerlist.get(i).obj!=null&&layerlist.get(i).obj==obj){
                ondellayer(layerlist.get(i));
                layerlist.remove(i);
            }else if(layerlist.get(i).ani!=null&&layerlist.get(i).ani.drawobj==obj){
                ondellayer(layerlist.get(i));
                layerlist.remove(i);
            }
        }
    }
    /**
     * Called before a layer is removed; empty here for subclasses to override.
     */
    protected void ondellayer(McvLayer layer) {
    }
    public boolean dellayer(FrameAni ani) {
        boolean isDel=false;
        for(int i=layerlist.size()-1;i>=0;i--){
            if(layerlist.get(i).ani!=null&&layerlist.get(i).ani==ani){
                ondellayer(layerlist.get(i));
                layerlist.remove(i);
                isDel=true;
            }
        }
        return isDel;
    }
    /**
     * Out-of-range indexes are ignored.
     */
    public void dellayer(int index) {
        if(index<0||index>=layerlist.size())
            return;
        ondellayer(layerlist.get(index));
        layerlist.remove(index);
    }

    public int getMaxUnusedTime() {
        return mMaxUnusedTime;
    }

    public void setMaxUnusedTime(int mMaxUnusedTime) {
        this.mMaxUnusedTime = mMaxUnusedTime;
    }
    /**
     * Ignored unless the self tick is used; objects are told through onSetCurTick.
     */
    public void setCurTick(int tick){
        if(!isUseSelfTick())
            return;
        mCurTick=tick;
        isSetCurTick=true;
        for(int i=0;i<objlist.size();i++)
            objlist.get(i).onSetCurTick();
    }
    /**
     * Restarts the page time: the self tick goes back to 0, otherwise the wall-clock base moves to
     * now.
     */
    public void resetCurTick() {
        if(isUseSelfTick())
            mCurTick=0;
        else
            frameAniBeginTick =sa.GetTickCount();
        for(int i=0;i<objlist.size();i++)
            objlist.get(i).onResetCurTick();
    }

    public boolean isSetCurTick(){
        return isSetCurTick;
    }

    /**
     * selfTickMode 1 and 2 override; otherwise the self tick follows isMcBox, and no player means
     * no self tick.
     */
    public boolean isUseSelfTick() {
        if(selfTickMode==1)
            return true;
        if(selfTickMode==2)
            return false;
        if(g.getPlayer()==null)
            return false;
        return g.getPlayer().isMcBox();
    }

    /**
     * Advances the self tick by FRAME_STEP_TICK once for each new frame number after the first;
     * paused, edit and preview drawing leave it unchanged.
     */
    public void refreshCurTick() {
        if(mIsPause)
            return;
        if(g.isInEdit())
            return;
        if(g.getPlayer().isDrawPreview())
            return;
        if(ani_lastframeno!=g.getFrameNo()){
            ani_lastframeno=g.getFrameNo();
            ani_framecount2++;
            int dtick=0;
            if(ani_lastframecount2>=0){
                // ani_framecount2 grows by one per new frame and the last count is updated right
                // after, so dtick is one step except on the first frame, where it is 0.
                dtick=(int)(ani_framecount2-ani_lastframecount2)*FrameAni.FRAME_STEP_TICK;
            }
            ani_lastframecount2=ani_framecount2;
            if(isUseSelfTick()) {
                isSetCurTick = true;
                mCurTick += dtick;
            }
        }
    }

    public int getObjIndex(McvObj obj) {
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i)==obj)
                return i;
        }
        return -1;
    }
    public void setNeedRefreshTimeMgr(){
        if(mObjTimeMgr==null)
            return;
        mObjTimeMgr.setNeedRefreshRect(true);
    }

    /**
     * Hiding or showing the page cascades to every object.
     */
    @Override
    public void setHide(boolean hide) {
        super.setHide(hide);
        for(int i=0;i<objlist.size();i++){
            objlist.get(i).setHide(hide);
        }
    }

    /**
     * indexofLayer records the position at creation; reordering with goBack or goFront does not
     * change it.
     */
    public McvLayer newLayer() {
        McvLayer layer=new McvLayer(this);
        layerlist.add(layer);
        layer.indexofLayer=layerlist.size()-1;
        return layer;
    }
    /**
     * Clears the layer list.
     */
    public void initLayer(){
        layerlist.clear();
        for(int i=0;i<objlist.size();i++){
        }
    }


    public McvLayer newObjLayer(McvObj obj){
        McvLayer layer=new McvLayer(this);
        layer.obj=obj;
        layer.ani=null;
        layer.isReference=false;
        layerlist.add(layer);
        return layer;
    }
    /**
     * The layer draws ani and also points at its object; isReference marks it as an animation
     * layer.
     */
    public McvLayer newAniLayer(FrameAni ani) {
        McvLayer layer=new McvLayer(this);
        layer.obj=ani.drawobj;
        layer.ani=ani;
        layer.isReference=true;
        layerlist.add(layer);
        return layer;
    }
    /**
     * Sets the end state of each layer animation's last frame: kept when its group keeps the last
     * frame and controls it, otherwise hidden unless state0 already keeps it. Then marks objects
     * with visible 0 by tmptag 1, others by 0.
     */
    void afterLoadFrameAni(){
        for(int i=0;i<layerlist.size();i++){
            FrameAni ani=layerlist.get(i).ani;
            if(ani==null)
                continue;
            McvImageFrame frame=ani.getLastFrame();
            if(frame==null)
                continue;
            if(ani.anigroup!=null&&ani.ctrlmode== FrameAni.LifeCtrlMode.ctrlByAniGroup) {
                if (ani.anigroup.keeplast == 1) {
                    ani.getLastFrame().state.set(McvImageFrame.PlayState.asKeep);
                    continue;
                }
            }
            if(!ani.getLastFrame().state0.isKeep())
                ani.getLastFrame().state.set(McvImageFrame.PlayState.asHide);
        }
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj.visible!=0) {
                obj.tmptag=0;
                continue;
            }
            obj.tmptag=1;
        }
    }
    @Override
    public void setNeedRefresh() {
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            obj.setNeedRefresh();
        }
    }
    /**
     * selfloop 1 and 2 decide directly; otherwise a page loops only when no layer has an animation
     * and no layer object begins after tick 0.
     */
    public boolean isLoopPlayPage(){
        if(selfloop==1)
            return true;
        if(selfloop==2)
            return false;
        if(layerlist.size()>0){
            for(int i=0;i<layerlist.size();i++){
                if(layerlist.get(i).ani!=null)
                    return false;
                if(layerlist.get(i).obj!=null){
                    if(layerlist.get(i).obj.getBegintick()>0)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Self tick: mCurTick plus the sync delta. Otherwise the sa.GetTickCount difference since
     * frameAniBeginTick plus the delta, frozen while paused; e.g. base 1000 and a pause first seen
     * at 6000 returns 5000 until resumed.
     */
    @Override
    public int getCurTick() {
        if(isUseSelfTick())
            return mCurTick+deltaCurTick;
        if(mIsPause){
            if(mLastPauseTick1==0)
                mLastPauseTick1=sa.GetTickCount();
            return (int)(mLastPauseTick1 -frameAniBeginTick) +deltaCurTick;
        }else{
            if(mLastPauseTick1!=0){
                mLastPauseTick1=0;
            }
            return (int)(sa.GetTickCount()-frameAniBeginTick+deltaCurTick);
        }
    }

    public long getElapseTick() {
        return mElapseTick;
    }

    /**
     * endtick becomes the largest end tick of the layer animations and the objects, each object
     * refreshing its own first.
     */
    @Override
    public void refreshEndTick(){
        int maxtick=0;
        for(int i=0;i<layerlist.size();i++){
            McvLayer layer=layerlist.get(i);
            if(layer.ani!=null){
                if(layer.ani.getEndTick()>maxtick)
                    maxtick=layer.ani.getEndTick();
            }
        }
        for(int i=0;i<objlist.size();i++) {
            objlist.get(i).refreshEndTick();
            if(objlist.get(i).getEndtick()>maxtick)
                maxtick=objlist.get(i).getEndtick();
        }
        endtick=maxtick;
    }

    void addLayoutObj(McvGroupBox groupbox) {
        layouts.add(groupbox);
    }

    /**
     * Builds layout snapshots once per start: every layout is started, updated and given textures
     * with load prepare on, then all snapshots are created, then kept shots released; the previous
     * load-prepare flag is restored and the texture count change is passed to sa.dbg.
     */
    public void checkLayoutTex() {
        if(layouts.size()==0)
            return;
        if(mLayoutTexState!= LayoutTexState.ltNull)
            return;
        mLayoutTexState= LayoutTexState.ltOk;
        int cnt= EglHelper.getCreatetexCount();
        boolean isloadpre=g.isLoadPrepare();
        g.setLoadPrepare(true);
        for(int i=0;i<layouts.size();i++){
            layouts.get(i).start();
            layouts.get(i).update();
            layouts.get(i).updateTex();
        }
        for(int i=0;i<layouts.size();i++){
            layouts.get(i).createShotTex();
        }
        for(int i=0;i<layouts.size();i++){
            layouts.get(i).releaseKeepShot();
        }
        cnt= EglHelper.getCreatetexCount()-cnt;
        sa.dbg(cnt);
        g.setLoadPrepare(isloadpre);
        sa.dbg("-----------check layers end !!! ");
    }
    public McvGroupBox findLayoutObj(String refname) {
        for(int i=0;i<layouts.size();i++){
            if(layouts.get(i).Name.equals(refname))
                return layouts.get(i);
        }
        return null;
    }
    /**
     * Linear search by face id, null when absent.
     */
    public FaceProp getFaceProp(int faceid){
        for(int i=0;i<mFaceProps.size();i++){
            if(mFaceProps.get(i).id==faceid)
                return mFaceProps.get(i);
        }
        return null;
    }

    /**
     * Stores the color under this page's faceid, adding a FaceProp when none exists.
     */
    public void setFaceBackColor(int color) {
        FaceProp faceprop=getFaceProp(faceid);
        if(faceprop==null){
            faceprop=new FaceProp();
            faceprop.id=faceid;
            mFaceProps.add(faceprop);
        }
        faceprop.backcolor=color;
    }

    /**
     * Swaps the layer with the one before it, drawing it earlier; the first layer stays put.
     */
    public void goBack(McvLayer layer0){
        synchronized (g.getPlayer().getDrawLock()) {
            for(int i=0;i<layerlist.size();i++){
                if(layerlist.get(i)==layer0){
                    if(i==0)
                        return;
                    McvLayer layer1=layerlist.get(i-1);
                    layerlist.set(i-1,layer0);
                    layerlist.set(i,layer1);
                }
            }
        }
    }
    /**
     * Swaps the layer with the one after it; the break stops the loop from finding the layer again
     * at i+1 and pushing it to the end.
     */
    public void goFront(McvLayer layer0){
        synchronized (g.getPlayer().getDrawLock()) {
            for (int i = 0; i < layerlist.size(); i++) {
                if (layerlist.get(i) == layer0) {
                    if (i + 1 >= layerlist.size())
                        return;
                    McvLayer layer1 = layerlist.get(i + 1);
                    layerlist.set(i + 1, layer0);
                    layerlist.set(i, layer1);
                    break;
                }
            }
        }
    }
    McvLayer findLayer(McvObj obj) {
        for(int i=0;i<layerlist.size();i++){
            if(layerlist.get(i).obj==obj)
                return layerlist.get(i);
        }
        return null;
    }

    /**
     * Moves the object's layer, if any, and the object itself one step back in their lists.
     */
    public void goBack(McvObj obj){
        McvLayer layer = findLayer(obj);
        if(layer!=null)
            goBack(layer);
        synchronized (g.getPlayer().getDrawLock()) {
            for(int i=0;i<objlist.size();i++){
                if(objlist.get(i)==obj){
                    if(i==0)
                        return;
                    McvObj obj1=objlist.get(i-1);
                    objlist.set(i-1,obj);
                    objlist.set(i,obj1);
                }
            }
        }
    }
    public void goFront(McvObj obj){
        McvLayer layer = findLayer(obj);
        if(layer!=null)
            goFront(layer);
        synchronized (g.getPlayer().getDrawLock()) {
            for (int i = 0; i < objlist.size(); i++) {
                if (objlist.get(i) == obj) {
                    if (i + 1 >= objlist.size())
                        return;
                    McvObj obj1 = objlist.get(i + 1);
                    objlist.set(i + 1, obj);
                    objlist.set(i, obj1);
                    break;
                }
            }
        }
    }
    /**
     * Stops at the first object that refuses and returns false.
     */
    @Override
    public boolean beforeSave() {
        for(int i=0;i<objlist.size();i++){
            if(!objlist.get(i).beforeSave())
                return false;
        }
        return true;
    }

    /**
     * The type is passed through StockHelper.getDataSourceTypeNameLevel1 before the lookup, and
     * 3600 is returned when no entry exists or its timeout is 0.
     */
    public float getDataSourceTimeoutSec(String type){
        type= StockHelper.getDataSourceTypeNameLevel1(type);
        DataSourceInfo info=findDataSourceInfo(type);
        if(info!=null&&info.timeoutSec!=0)
            return info.timeoutSec;
        return 3600;
    }

    DataSourceInfo findDataSourceInfo(String type) {
        for(int i=0;i<m_dataset.size();i++){
            if(m_dataset.get(i).type.equals(type))
                return m_dataset.get(i);
        }
        return null;
    }

    /**
     * Frees each cached texture and empties the cache under its lock.
     */
    void freepageTex() {
        synchronized (pagetexlist) {
            for(int i=0;i<pagetexlist.size();i++){
                sa.dbg("free pagetex[%d]:%s", i, pagetexlist.get(i).sfile);
                g.getEglHelper().freeTexture(pagetexlist.get(i).texid);
            }
            pagetexlist.clear();
        }
    }

    PageTex findPageTex(String sfile) {
        synchronized (pagetexlist) {
            for(int i=0;i<pagetexlist.size();i++){
                if(pagetexlist.get(i).sfile.equals(sfile))
                    return pagetexlist.get(i);
            }
            return null;
        }
    }

    /**
     * Loads a cube texture once per file: a 6:1 image (e.g. 3072x512) becomes a 1x6 cube, a 4:3
     * image (e.g. 2048x1536, whose ratio equals 1.3333334f) a 4x3 cube, and any other ratio, a
     * failed decode or texture id 0 gives null. The bitmap is recycled once uploaded.
     */
    PageTex loadPageCubeTex(String sfile) {
        PageTex tex=findPageTex(sfile);
        if(tex!=null)
            return tex;
        PageTex newtex=new PageTex();
        Bitmap bmp=BmpUtils.LoadBmp(sfile);
        if(bmp==null){
            sa.ps("Load tex failed !"+sfile);
            return null;
        }
        newtex.imgw=bmp.getWidth();
        newtex.imgh=bmp.getHeight();
        float aspect=(float)bmp.getWidth()/bmp.getHeight();
        if(aspect==6.0f){
            newtex.texid=g.getPlayer().getEglHelper().createTextureCube1x6(bmp);
        }else{
            if(aspect!=1.3333334f){
                sa.ps("Load tex failed 2!"+sfile);
                bmp.recycle();
                return null;
            }
            newtex.texid=g.getPlayer().getEglHelper().createTextureCube4x3(bmp);
        }
        bmp.recycle();
        if(newtex.texid==0){
            sa.ps("Load tex failed 3!"+sfile);
            return null;
        }
        newtex.sfile=sfile;
        newtex.iscube=true;
        synchronized (pagetexlist) {
            sa.dbg("add pagetex[%d] %s", pagetexlist.size(), newtex.sfile);
            pagetexlist.add(newtex);
            return newtex;
        }
    }

    /**
     * Like loadPageCubeTex but for a flat texture of any ratio; the id from createTextureByBmp is
     * cached as returned.
     */
    PageTex loadPageTex(String sfile) {
        PageTex tex=findPageTex(sfile);
        if(tex!=null)
            return tex;
        PageTex newtex=new PageTex();
        Bitmap bmp=BmpUtils.LoadBmp(sfile);
        if(bmp==null){
            sa.ps("Load tex failed !"+sfile);
            return null;
        }
        newtex.imgw=bmp.getWidth();
        newtex.imgh=bmp.getHeight();
        newtex.texid=g.getEglHelper().createTextureByBmp(bmp);
        bmp.recycle();
        newtex.sfile=sfile;
        newtex.iscube=false;
        synchronized (pagetexlist) {
            sa.dbg("add pagetex[%d] %s", pagetexlist.size(), newtex.sfile);
            pagetexlist.add(newtex);
            return newtex;
        }
    }

    /**
     * True for any video box, or any notice box with video.
     */
    public boolean hasVideo() {
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).objtype.equals("McVideoBox"))
                return true;
            if(objlist.get(i).objtype.equals("McNoticeBox")&&((McvNoticeBox)objlist.get(i)).hasVideo())
                return true;
        }
        return false;
    }

    /**
     * True when any object may play video sound: video boxes with an item volume above 0, notice
     * boxes with video, and such video boxes inside 3D layers; objects with "nomusic;" in editmode
     * and video boxes whose mskHeadBox is another box are skipped.
     */
    public boolean hasVideoSound() {
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).editmode.indexOf("nomusic;")>=0)
                continue;
            if(objlist.get(i).objtype.equals("McVideoBox")){
                McvVideoBox videoBox=(McvVideoBox)objlist.get(i);
                if(videoBox.mskHeadBox!=null&&videoBox.mskHeadBox!=videoBox)
                    continue;
                for(int j=0;j<videoBox.videolist.size();j++){
                    if(videoBox.videolist.get(j).volume>0)
                        return true;
                }
            }
            if(objlist.get(i).objtype.equals("McNoticeBox")&&((McvNoticeBox)objlist.get(i)).hasVideo())
                return true;
            if(objlist.get(i).objtype.equals("Mc3DLayer")){
                Mcv3DLayer layer3d=(Mcv3DLayer)objlist.get(i);
                for(int j=0;j<layer3d.objlist.size();j++){
                    if(layer3d.objlist.get(j).editmode.indexOf("nomusic;")<0
                            &&layer3d.objlist.get(j).objtype.equals("McVideoBox")){
                        McvVideoBox videoBox=(McvVideoBox)layer3d.objlist.get(j);
                        if(videoBox.mskHeadBox==null||videoBox.mskHeadBox==videoBox){
                            for(int k=0;k<videoBox.videolist.size();k++){
                                if(videoBox.videolist.get(k).volume>0)
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean hasSoundBox() {
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).objtype.equals("McSoundBox"))
                return true;
        }
        return false;
    }

    /**
     * Sends the page tick relative to beginPageTick in the reused message; false when g.getMcsvr()
     * is null.
     */
    boolean sendSyncPageTick() {
        if(g.getMcsvr()==null)
            return false;
        synsPageTick.setMcvName(mcv.getMcvNo(), mcv.getMcvName());
        if(synsPageTick.itemlist==null){
            synsPageTick.itemlist=new ArrayList<sync.TSyncPosItem>();
            synsPageTick.itemlist.add(new sync.TSyncPosItem());
        }
        sync.TSyncPosItem item=synsPageTick.itemlist.get(0);
        synsPageTick.curframeno=g.getFrameNo();
        synsPageTick.itemcount=1;
        item.item.type=(byte)sync.TSyncItemType.emPageTick.ordinal();
        item.item.objno=0;
        item.item.itemno=0;
        item.item.subno=0;
        item.item.pageno=(byte) pageno;
        item.item.mcvno=(byte) mcv.getMcvNo();
        item.info.position=getCurTick()-beginPageTick;
        return mcv.sendSyncPos(synsPageTick);
    }

    /**
     * Adjusts deltaCurTick so this page's tick follows position. tick0 is the tick without the
     * delta, and the new delta replaces the old only when they differ by 200 or more. E.g. tick0
     * 10000, beginPageTick 0, delta 0: position 10150 gives 150 and is ignored, 10500 sets the
     * delta to 500.
     */
    void setSyncPageTick(long position) {
        int curtick=getCurTick();
        int olddelta=deltaCurTick;
        long tick0=curtick-olddelta;
        int dt=(int)(position-(tick0-beginPageTick));
        if(dt-olddelta>-200&&dt-olddelta<200){
            sa.dbg("[%d] syncpageTick small dt=%d", g.getFrameNo(), dt);
        }else{
            deltaCurTick=dt;
            sa.dbg("[%d] syncpageTick curtick=%d dt=%d", g.getFrameNo(), tick0, deltaCurTick);
        }
    }

    /**
     * True when animation groups exist, or a layer animation or an object's first animation is
     * moved.
     */
    public boolean isPlaySpeed() {
        if(anigrouplist.size()>0)
            return true;
        for(int i=0;i<layerlist.size();i++){
            if(layerlist.get(i).ani!=null&&layerlist.get(i).ani.isMoved())
                return true;
        }
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).anilist!=null&&objlist.get(i).anilist.size()>0
                    &&objlist.get(i).anilist.get(0).isMoved())
                return true;
        }
        return false;
    }

    /**
     * Speed of the first animation group, else the first layer animation, else the first object
     * animation, else 1.0.
     */
    public float getPlaySpeed() {
        if(anigrouplist.size()>0)
            return anigrouplist.get(0).playspeed;
        for(int i=0;i<layerlist.size();i++){
            if(layerlist.get(i).ani!=null)
                return layerlist.get(i).ani.playspeed;
        }
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).anilist!=null&&objlist.get(i).anilist.size()>0)
                return objlist.get(i).anilist.get(0).playspeed;
        }
        return 1.0f;
    }

    /**
     * Applies playspeed to animation groups, layer animations and object animations; command ticks
     * are recomputed from anicmdtick0, e.g. 1000 with dtick 0, tickstep 1 and speed 2 gives 2000,
     * and an animation speed of 1.5 then gives 3000.
     */
    public void setPlaySpeed(float playspeed) {
        if(anigrouplist.size()>0){
            for(int i=0;i<anigrouplist.size();i++){
                AniGroup grp=anigrouplist.get(i);
                grp.playspeed=playspeed;
                grp.aniT=(int)(grp.aniT0*grp.playspeed*grp.tickstep);
                for(int j=0;j<layerlist.size();j++){
                    if(layerlist.get(j).ani!=null){
                        FrameAni ani=layerlist.get(j).ani;
                        int cmdtick=ani.anicmdtick0;
                        if(grp!=null)
                            cmdtick=(int)((cmdtick+grp.dtick)*grp.tickstep*grp.playspeed);
                        if(ani.playspeed!=1.0f)
                            cmdtick=(int)(cmdtick*ani.playspeed);
                        ani.anicmdtick=cmdtick;
                    }
                }
            }
            for(int i=0;i<layerlist.size();i++){
                if(layerlist.get(i).ani!=null)
                    layerlist.get(i).ani.refreshTickBySpeed();
            }
        }else{
            for(int i=0;i<layerlist.size();i++){
                if(layerlist.get(i).ani!=null){
                    layerlist.get(i).ani.playspeed=playspeed;
                    layerlist.get(i).ani.refreshTickBySpeed();
                }
            }
        }
        for(int i=0;i<objlist.size();i++){
            if(objlist.get(i).anilist!=null&&objlist.get(i).anilist.size()>0){
                for(int j=0;j<objlist.get(i).anilist.size();j++){
                    FrameAni ani=objlist.get(i).anilist.get(j);
                    ani.playspeed=playspeed;
                    ani.refreshTickBySpeed();
                }
            }
        }
    }

    /**
     * Applies the inverse of the last resize factors, e.g. 1.5 becomes 0.6667, and restores the
     * page size saved by Resize.
     */
    public void UnResized() {
        if(m_lastResizePara.IsResized){
            resizeObjList(1.0f/m_lastResizePara.fkx, 1.0f/m_lastResizePara.fky,
                    1.0f/m_lastResizePara.fkfont, 1.0f/m_lastResizePara.borderscale,
                    1.0f/m_lastResizePara.fkTxtImg);
            m_lastResizePara.IsResized=false;
            PageWidth=m_lastResizePara.ScreenWidth;
            PageHeight=m_lastResizePara.ScreenHeight;
        }
    }

    /**
     * Scales the page from PageWidth by PageHeight to the new size; false for a non-positive size
     * or unknown page size, true without change when the size is the same. From 1920x1080 to
     * 960x1080, width level 0.5 and height level 1.0: fonts take 0.5 by default, 1.0 with fkfont=1
     * or for the MCBALL box type without fkfont, and borders take the mean 0.75.
     */
    public boolean Resize(int newWidth, int newHeight, String fixTxtImg) {
        if(newWidth<=0||newHeight<=0)
            return false;
        if(PageWidth==0||PageHeight==0){
            PageWidth=mcv.m_mcvwidth;
            PageHeight=mcv.m_mcvheight;
        }
        if(PageWidth==0||PageHeight==0)
            return false;
        float width_level=(float)newWidth/PageWidth;
        float height_level=(float)newHeight/PageHeight;
        if(width_level==1&&height_level==1)
            return true;
        m_lastResizePara.ScreenWidth=PageWidth;
        m_lastResizePara.ScreenHeight=PageHeight;
        PageWidth=newWidth;
        PageHeight=newHeight;
        // 字体缩放默认取较小比例，fkfont=1 时取较大比例
        boolean useWidthLevel;
        if(editmode.contains("fkfont=1"))
            useWidthLevel=width_level>height_level;
        else if(McBoxMgr.mcboxtype==McBoxMgr.BOXTYPE_MCBALL&&!editmode.contains("fkfont"))
            useWidthLevel=width_level>height_level;
        else
            useWidthLevel=width_level<height_level;
        float fontlevel=useWidthLevel?width_level:height_level;
        // A non-empty fixTxtImg makes the text image zoom 0.
        float zoom=(fixTxtImg!=null&&fixTxtImg.length()!=0)?0:fontlevel;
        float borderscale=(width_level+height_level)*0.5f;
        resizeObjList(width_level,height_level,fontlevel,borderscale,zoom);
        // Layer animations follow the box size mapping when mcv.mNewSize is set, otherwise the
        // plain factors.
        for(int i=0;i<layerlist.size();i++){
            if(layerlist.get(i).ani!=null){
                FrameAni ani=layerlist.get(i).ani;
                if(getMcv().mNewSize!=null)
                    ani.resize(getMcv().boxsize3,getMcv().mNewSize);
                else
                    ani.resize(width_level,height_level);
            }
        }
        for(int i=0;i<anigrouplist.size();i++){
            AniGroup grp=anigrouplist.get(i);
            if(grp.cutrect!=null)
                resizeRect(grp.cutrect,width_level,height_level,grp.faceid);
        }
        for(int i=0;i<layouts.size();i++){
            layouts.get(i).resizeObj(width_level,height_level,fontlevel,borderscale);
        }
        if(mPageEffect!=null){
            mPageEffect.resize(width_level,height_level);
            eff_para=mPageEffect.getParaString();
        }
        return true;
    }

    /**
     * Records the factors for UnResized, sets pagezoom to the font level, scales the page border
     * width and move speed, and resizes each object, handing group boxes and 3D layers to their
     * own resizeObj.
     */
    private void resizeObjList(float width_level, float height_level, float fontlevel, float borderscale, float zoom){
        m_lastResizePara.IsResized=true;
        m_lastResizePara.fkx=width_level;
        m_lastResizePara.fky=height_level;
        m_lastResizePara.fkfont=fontlevel;
        m_lastResizePara.borderscale=borderscale;
        m_lastResizePara.fkTxtImg=zoom;
        pagezoom=fontlevel;
        // The move speed scales by the mean factor times 1.2; widths or speeds that end at 0
        // become 1.
        if(borderWidth!=0){
            borderWidth*=borderscale;
            if(borderWidth==0)
                borderWidth=1;
            if(borderMoveSpeed!=0) {
                borderMoveSpeed *= (width_level + height_level)/2f*1.2f;
                if (borderMoveSpeed == 0)
                    borderMoveSpeed = 1;
            }
        }
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj==null)
                continue;
            if(obj instanceof McvGroupBox)
                ((McvGroupBox)obj).resizeObj(width_level,height_level,fontlevel,borderscale);
            else if(obj instanceof Mcv3DLayer)
                ((Mcv3DLayer)obj).resizeObj(width_level,height_level,fontlevel,borderscale);
            else{
                resizeObj(obj, width_level, height_level, fontlevel);
                if(obj.width==128&&obj.height==192){
                    sa.dbg();
                }
            }
        }
    }
    /**
     * Resizes one object starting from restoreFromPos0 and ending with refreshPos0. Text rotated
     * 90 swaps the factors around its center: left 100, top 100, width 200, height 50 with width
     * level 0.5 and height level 1 gives width 200, height 25, left 0 and top 112.5.
     */
    public void resizeObj(McvObj obj, float width_level, float height_level, float fontlevel) {
        obj.restoreFromPos0();
        float left=obj.left;
        float top=obj.top;
        float width=obj.width;
        float height=obj.height;
        McBoxSize newSize=getMcv().mNewSize;
        boolean isresized=false;
        if(obj.objtype.equals("McTextBox")||obj.objtype.equals("McInfoBox")){
            McvTextBox textBox=(McvTextBox)obj;
            if(textBox.angle==90){
                float newWidth=width*height_level;
                float newHeight=height*width_level;
                left=(left+width/2f)*width_level-newWidth/2f;
                top=(top+height/2f)*height_level-newHeight/2f;
                obj.left=left;
                obj.top=top;
                obj.width=newWidth;
                obj.height=newHeight;
                textBox.refreshClientRect90();
                isresized=true;
            }
            textBox.resizeSpeedLv(width_level,height_level,fontlevel);
        }
        if(!isresized) {
            // With mNewSize the mcv maps the object by box size; otherwise position, size, tile
            // size (truncated to int), tilerect and cutrect are multiplied, and clientRect is
            // rebuilt either way.
            if (newSize != null) {
                McBoxMgr.getBoxTypeByModel(getMcv().model);
                getMcv().resizeObjBySize3(obj, width_level, height_level);
            } else {
                obj.left = left * width_level;
                obj.top = top * height_level;
                obj.width = width * width_level;
                obj.height = height * height_level;
                obj.tilew = (int) (obj.tilew * width_level);
                obj.tileh = (int) (obj.tileh * height_level);
                if(obj.tilerect!=null){
                    obj.tilerect.mul(width_level,height_level);
                }
                if(obj.cutrect!=null)
                    obj.cutrect.mul(width_level,height_level);
            }
            obj.clientRect=new RectF(obj.left,obj.top,obj.left+obj.width,obj.top+obj.height);
        }
        // Object borders follow the height factor and stay at least 1.
        if(obj.borderWidth>0) {
            obj.borderWidth = obj.borderWidth * height_level;
            if (obj.borderWidth < 1)
                obj.borderWidth = 1;
        }
        // A 3D box with a water area maps or scales it and recreates the text meshes (srcinfotype
        // 1).
        if(obj.objtype.equals("Mc3DBox")){
            Mcv3DBox box3d=(Mcv3DBox) obj;
            if(box3d.waterArea!=null&&box3d.waterArea.width()>0){
                if(newSize!=null){
                    TGtRect area=new TGtRect(box3d.waterArea);
                    McBoxMgr.getMcvPos(area,mcv.boxsize3,newSize,0);
                    box3d.waterArea=area;
                }else{
                    box3d.waterArea.mul(width_level,height_level);
                }
                for(int i=0;i<box3d.meshlist.size();i++){
                    Mcv3DItem item=box3d.meshlist.get(i);
                    if(item.srcinfotype==1){
                        box3d.createTxt3D(item,item.srcinfo,item.srcpara,0);
                    }
                }
            }
        }
        if(obj.objtype.equals("McShapeBox")){
            obj.onResize(width_level,height_level,fontlevel);
        }
        if(obj.objtype.equals("McImageBox")){
            McvImageBox imgBox=(McvImageBox)obj;
            // A tilew in editmode fixes the tile count: width 350 with tilew 100 gives
            // (int)(3.5+0.3) = 3 tiles and a width of 350/3.
            if(imgBox.editmode.indexOf("tilew=")>=0){
                int tilew=UDPHelper.getInt(imgBox.editmode,"tilew");
                if(tilew>0){
                    float boxwidth=imgBox.width;
                    int countW=(int)(boxwidth/tilew+0.3f);
                    imgBox.width=boxwidth/countW;
                    imgBox.tilew=tilew;
                    imgBox.tilex=countW;
                }
            }
            if(imgBox.editmode.indexOf("tileh=")>=0){
                int tileh=UDPHelper.getInt(imgBox.editmode,"tileh");
                if(tileh>0){
                    float boxheight=imgBox.height;
                    int countH=(int)(boxheight/tileh+0.3f);
                    imgBox.height=boxheight/countH;
                    imgBox.tileh=tileh;
                    imgBox.tiley=countH;
                }
            }
            // Texture repeats come from the size divided by the layout tile size, e.g. width 600
            // and tilew 200 repeat 3 times; inside a 3D layer the current box size along the
            // face's axes is used instead, and nothing changes when that size is unavailable.
            if(imgBox.layoutPara!=null&&(imgBox.layoutPara.tilew>0||imgBox.layoutPara.tileh>0)){
                if(imgBox.parent3DLayer==null){
                    float tx=1,ty=1;
                    if(imgBox.layoutPara.tilew>0)
                        tx=imgBox.width/imgBox.layoutPara.tilew;
                    if(imgBox.layoutPara.tileh>0)
                        ty=imgBox.height/imgBox.layoutPara.tileh;
                    for(int i=0;i<imgBox.imglist.size();i++){
                        imgBox.imglist.get(i).suv=new TGtRect(0,0,tx,ty);
                    }
                }else{
                    TGtPos curpos=mTmpPos1;
                    TGtPos maxpos=mTmpPos2;
                    if(g.getPlayer().mMcBoxMgr.getCurBoxSize(curpos,maxpos)){
                        float tx=1,ty=1;
                        if(imgBox.layoutPara.tileface.equals("F")
                                ||imgBox.layoutPara.tileface.equals("B")
                                ){
                            if(imgBox.layoutPara.tilew>0)
                                tx=curpos.x/imgBox.layoutPara.tilew;
                            if(imgBox.layoutPara.tileh>0)
                                ty=curpos.y/imgBox.layoutPara.tileh;
                        }else if(imgBox.layoutPara.tileface.equals("L")
                                ||imgBox.layoutPara.tileface.equals("R")
                                ) {
                            if (imgBox.layoutPara.tilew > 0)
                                tx = curpos.z / imgBox.layoutPara.tilew;
                            if (imgBox.layoutPara.tileh > 0)
                                ty = curpos.y / imgBox.layoutPara.tileh;
                        }else if(imgBox.layoutPara.tileface.equals("T")
                                ||imgBox.layoutPara.tileface.equals("D")
                                ){
                            if(imgBox.layoutPara.tilew>0)
                                tx=curpos.x/imgBox.layoutPara.tilew;
                            if(imgBox.layoutPara.tileh>0)
                                ty=curpos.z/imgBox.layoutPara.tileh;
                        }
                        for(int i=0;i<imgBox.imglist.size();i++){
                            imgBox.imglist.get(i).suv=new TGtRect(0,0,tx,ty);
                        }
                    }
                }
            }
        }
        // With mNewSize, an object in a 3D layer with vsize keeps proportions by the smallest axis
        // factor when it has a center gravity or lies on face 0, otherwise scales by the two axes
        // of its face; other quads scale per axis.
        if(obj.quad3d!=null&&newSize!=null){
            if(obj.parent3DLayer!=null&&obj.parent3DLayer.vsize!=null){
                float width_level2=(float)newSize.width/mcv.boxsize3.width;
                float height_level2=(float)newSize.height/mcv.boxsize3.height;
                float depth_level2=(float)newSize.depth/mcv.boxsize3.depth;
                float mink=width_level2;
                if(!(mink<height_level2))
                    mink=height_level2;
                if(!(mink<depth_level2))
                    mink=depth_level2;
                int face01=obj.quad3d.getFaceXYZ();
                if((obj.quad3d_center_gravity.length()<=0)){
                    if(face01==0){
                        obj.width=width*mink;
                        obj.height=height*mink;
                    }else if(face01==1){
                        obj.width=width*depth_level2;
                        obj.height=height*height_level2;
                    }else if(face01==2){
                        obj.width=width*width_level2;
                        obj.height=height*depth_level2;
                    }else if(face01==3){
                        obj.width=width*width_level2;
                        obj.height=height*height_level2;
                    }
                }else{
                    obj.width=width*mink;
                    obj.height=height*mink;
                }
                refreshPos0();
            }else {
                float width_level2 = (float) newSize.width / mcv.boxsize3.width;
                float height_level2 = (float) newSize.height / mcv.boxsize3.height;
                float depth_level2 = (float) newSize.depth / mcv.boxsize3.depth;
                obj.quad3d.mul(width_level2, height_level2, depth_level2);
            }
        }
        if(obj.anilist!=null) {
            if (newSize != null) {
                for (int i = 0; i < obj.anilist.size(); i++)
                    obj.anilist.get(i).resize(getMcv().boxsize3, newSize);
            } else {
                for (int i = 0; i < obj.anilist.size(); i++)
                    obj.anilist.get(i).resize(width_level, height_level);
            }
        }
        // Text sizes follow the font level and the left padding the width level; animation
        // parameters are reparsed, resized and written back.
        if(obj.objtype.equals("McTextBox")||obj.objtype.equals("McInfoBox")){
            McvTextBox textbox=(McvTextBox)obj;
            textbox.fontsize=textbox.fontsize*fontlevel;
            textbox.fontstep=textbox.fontstep*fontlevel;
            textbox.numsize*=fontlevel;
            textbox.padleft*=width_level;
            if(textbox.fontEffect != Mcv.FE.feEmpty)
                textbox.ResizeEffect(height_level);
            if(textbox.spara.length()>0){
                AniPara.TAniPara para=AniPara.createAniPara(textbox.spara);
                if(para==null){
                    para=new AniPara.TAniPara();
                    para.parse(textbox.spara);
                }
                if(para.isParaOk()){
                    para.resize(width_level,height_level,fontlevel,textbox);
                    textbox.spara=para.makepara();
                }
            }
            // In drawmode 1 every item zoom is scaled; otherwise only items with their own
            // properties get a new font size.
            if(textbox.drawmode==1){
                for(int i=0;i<textbox.getItemCount();i++)
                    textbox.getItem(i).zoom*=fontlevel;
            }else{
                for(int i=0;i<textbox.getItemCount();i++){
                    McvTextItem item=textbox.txtlist.get(i);
                    if(item.isItemProp){
                        item.fontsize*=fontlevel;
                    }
                }
            }
        }
        // Source offsets and parsed animation parameters of image boxes are scaled and written
        // back.
        if(obj.objtype.equals("McImageBox")){
            McvImageBox imgbox=(McvImageBox)obj;
            imgbox.m_srcdx*=width_level;
            imgbox.m_srcdy*=height_level;
            if(imgbox.spara.length()>0){
                imgbox.checkAniPara();
                if(imgbox.tpara!=null){
                    imgbox.tpara.resize(width_level,height_level,fontlevel,imgbox);
                    imgbox.spara=imgbox.tpara.makepara();
                }
            }
        }
        if(obj.objtype.equals("McShapeBox")){
            McvShapeBox shapebox=(McvShapeBox)obj;
        }
        // Output rectangles of video items are resized; with a max_aspeh limit the tallest rect
        // sets one height for all, e.g. a 400x300 rect (0.75) under a 0.5 limit gives every rect a
        // height of 200 from its top.
        if(obj.objtype.equals("McVideoBox")){
            McvVideoBox videoBox=(McvVideoBox)obj;
            for(int j=0;j<videoBox.videolist.size();j++){
                McvVideoItem item=videoBox.videolist.get(j);
                if(item.outlist!=null&&item.outlist.size()>0){
                    for(int i=0;i<item.outlist.size();i++){
                        McvVideoItem.TOutRect rect=item.outlist.get(i);
                        if(rect.outquad!=null){
                            resizeQuad(rect.outquad,width_level,height_level,0);
                        }else{
                            resizeRect(rect.out,width_level,height_level,0);
                        }
                    }
                    if(obj.layoutPara!=null) {
                        if(obj.layoutPara.max_aspeh>0){
                            float max_aspeh=0;
                            int max_index=-1;
                            for(int i=0;i<item.outlist.size();i++){
                                if(item.outlist.get(i).outquad==null){
                                    float aspeh=item.outlist.get(i).out.height()/item.outlist.get(i).out.width();
                                    if(aspeh>max_aspeh) {
                                        max_aspeh = aspeh;
                                        max_index = i;
                                    }
                                }
                            }
                            if(max_aspeh>obj.layoutPara.max_aspeh){
                                float newh=item.outlist.get(max_index).out.width();
                                newh*=obj.layoutPara.max_aspeh;
                                for(int i=0;i<item.outlist.size();i++){
                                    item.outlist.get(i).out.bottom=item.outlist.get(i).out.top+newh;
                                }
                            }
                        }
                        // With bottom gravity, plain rectangles are moved to end at the object's
                        // bottom while keeping their height.
                        if(obj.layoutPara.gravity.contains("bottom")){
                            float bottom0=obj.top+obj.height;
                            for(int i=0;i<item.outlist.size();i++){
                                McvVideoItem.TOutRect rect=item.outlist.get(i);
                                if(rect.outquad!=null)
                                    continue;
                                float old_h=rect.out.height();
                                rect.out.bottom=bottom0;
                                rect.out.top=rect.out.bottom-old_h;
                            }
                        }
                    }
                }
            }
        }
        obj.refreshPos0();
    }
    /**
     * Uses box size mapping when mNewSize is set, else multiplies by the factors; resizeQuad does
     * the same per corner.
     */
    void resizeRect(TGtRect rect, float width_level, float height_level,int face){
        if(getMcv().mNewSize!=null){
            McBoxMgr.getMcvPos(rect,getMcv().boxsize3,getMcv().mNewSize,face);
        }else {
            rect.mul(width_level, height_level);
        }
    }
    void resizeQuad(TGtQuad quad, float width_level, float height_level,int face){
        if(getMcv().mNewSize!=null){
            for(int i=0;i<4;i++){
                McBoxMgr.getMcvPos(quad.p[i],getMcv().boxsize3,getMcv().mNewSize,face);
            }
        }else {
            quad.mul(width_level, height_level);
        }
    }

    /**
     * Copies look into the entry for id, adding a new entry and creating the lists on first use.
     */
    public void setCustomLook(int id, McBoxMgr.McBoxLook look) {
        McBoxMgr.McBoxLook oldlook=findCustomLook(id);
        if(oldlook==null){
            oldlook=new McBoxMgr.McBoxLook();
            if(looks==null)
                looks=new ArrayList<McBoxMgr.McBoxLook>();
            if(looksid==null)
                looksid=new ArrayList<Integer>();
            looks.add(oldlook);
            looksid.add(id);
        }
        oldlook.copyFrom(look);
    }
    /**
     * The Integer from looksid is unboxed, so the comparison is by value.
     */
    public McBoxMgr.McBoxLook findCustomLook(int id) {
        if(looksid==null||looks==null)
            return null;
        for(int i=0;i<looksid.size();i++){
            if(looksid.get(i)==id)
                return looks.get(i);
        }
        return null;
    }

    /**
     * First object with nonzero proj3d, or null.
     */
    public McvObj findProj3D() {
        if(objlist==null||objlist.size()==0)
            return null;
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj.proj3d!=0)
                return obj;
        }
        return null;
    }
    /**
     * The cast binds before the multiplication, so playtime 2.7 gives 2000; other modes use
     * endtick, computed when still 0.
     */
    public int getPlayDurationMs() {
        if(PlayTimeMode==Mcv.TPlayTimeMode.pmTimeLen)
            return (int)playtime*1000;
        if(endtick==0)
            refreshEndTick();
        return endtick;
    }

    //========各种特效begin
    void drawEffect2() {
        // Runs only when drawing into FBO1 with an initialized effect whose video box has a
        // texture: copies the page area from the FBO, turns the video frame into a texture, and
        // draws the copy with a wave driven by it, tiled when suv spans more than 1.
        EglRender glcanvas=g.getPlayer().getMcvRender();
        if(g.getPlayer().getFBO1()==0)
            return;
        if(glcanvas.getFramebuffer()!=g.getPlayer().getFBO1())
            return;
        if(mPageEffect==null)
            return;
        if(!mPageEffect.isInitOk())
            return;
        TPageEffect.Effect2 effpara=(TPageEffect.Effect2)mPageEffect.getEffectPara();
        if(effpara.mVideoBox==null)
            return;
        if(effpara.mVideoBox.mVideoTexture==null)
            return;
        int videotex = effpara.mVideoBox.mVideoTexture.getTextureId();
        if(videotex==0)
            return;
        float w0=getMcv().m_mcvwidth;
        float h0=getMcv().m_mcvheight;
        if(effpara.outrect==null)
            effpara.outrect=new TGtRect(0,0,w0,h0);
        int fbo_w = g.getPlayer().getFBO1Width();
        int fbo_h = g.getPlayer().getFBO1Height();
        g.getPlayer().getFBOTexId();
        if(effpara.outrect==null)
        effpara.outrect=new TGtRect(0,0,getMcv().m_mcvwidth,getMcv().m_mcvheight);

        effpara.texid=g.getPlayer().getEglHelper().createTexFromFBO(fbo_w, fbo_h, effpara.texid, (int)effpara.outrect.left, (int)effpara.outrect.top, (int)effpara.outrect.width(), (int)effpara.outrect.height(),false,true);
        mTmpRect1.set(0,0,effpara.mVideoBox.width,effpara.mVideoBox.height);
        TGtRect suv0=mTmpRect3;
        mTmpRect2.set(effpara.suv);
        // When suv spans more than one unit it is used for tiling, so the video is sampled over
        // the unit rectangle.
        if(effpara.suv.width()>1||effpara.suv.height()>1){
            mTmpRect2.set(0,0,1,1);
        }
        int texid2=effpara.mVideoBox.converToFBOTex(videotex,mTmpRect1,mTmpRect2,suv0,0,0);
        if(texid2==0)
            return;
        suv.set(0,0,1,1);
        suv.insy1();
        glcanvas.setDrawWave(texid2,suv0,effpara.weight,effpara.depth);
        glcanvas.setDrawRectEx(effpara.mVideoBox.alpha);
        if(effpara.suv.width()>1||effpara.suv.height()>1){
            // Columns come from suv width and rows from suv height: suv 2 by 3 over a 1920x1080
            // outrect gives 2 columns 960 wide and 3 rows 360 high.
            int tilex0=(int)effpara.suv.height();
            int tiley0=(int)effpara.suv.width();
            if(tiley0==0)
                tiley0=1;
            if(tilex0==0)
                tilex0=1;
            float tilew=effpara.outrect.width()/tiley0;
            float tileh=effpara.outrect.height()/tilex0;
            float left0=effpara.outrect.left;
            float top0=effpara.outrect.top;
            for(int y=0;y<tilex0;y++){
                for(int x=0;x<tiley0;x++){
                    mTmpRect1.setWH(left0+x*tilew,top0+y*tileh,tilew,tileh);
                    getCanvas().drawRect(effpara.texid,mTmpRect1,suv,1);
                }
            }
        }else {
            getCanvas().drawRect(effpara.texid, effpara.outrect, suv, 1);
        }
        glcanvas.closeDrawWave();
        glcanvas.setDrawRectEx(1);
    }

    //========各种特效end
    @Override
    public boolean isReleasing() {
        // True when any layer object, or any object when there are no layers, is still releasing.
        if(layerlist.size()>0){
            for(int i=0;i<layerlist.size();i++) {
                McvLayer mcvLayer = layerlist.get(i);
                if (mcvLayer.ani != null)
                    mcvLayer.ani.getFirstFrame();
                if(layerlist.get(i).obj!=null){
                    if(layerlist.get(i).obj.isReleasing())
                        return true;
                }
            }
        }else{
            for(int i=0;i<objlist.size();i++) {
                if (objlist.get(i).isReleasing())
                    return true;
            }
        }
        return false;
    }

    /**
     * Outside the edit app, merges video boxes playing the same media into one box with several
     * outputs, then removes the merged boxes, marked visible 3, going backwards.
     */
    boolean checkSameVideo(){
        boolean ret=false;
        if(g.isInEditApp())
            return ret;
        for(int i=0;i<objlist.size();i++) {
            if (objlist.get(i).objtype.equals("McVideoBox")) {
                McvVideoBox videoBox=(McvVideoBox )objlist.get(i);
                if(videoBox.visible==3)
                    continue;
                if(checkSameVideo(videoBox))
                    ret=true;
            }
        }
        if(ret){
            for(int i=objlist.size()-1;i>=0;i--) {
                if (objlist.get(i).objtype.equals("McVideoBox")) {
                    McvVideoBox videoBox=(McvVideoBox )objlist.get(i);
                    if(videoBox.visible==3)
                        objlist.remove(videoBox);
                }
            }
        }
        return ret;
    }

    /**
     * 查找相同的，合并out区域
     * @param videoBox
     * @return
     */
    private boolean checkSameVideo(McvVideoBox videoBox) {
        // Merges into videoBox every other video box with the same item count, face and blur
        // settings and, per item, the same resolved file and effect, provided none of its items
        // has outputs yet; videoBox first gains an output for itself when it has none, then one
        // per merged box, each with its own rect, uv and mask.
        boolean ret=false;
        for(int i=0;i<objlist.size();i++) {
            if (objlist.get(i)==videoBox)
                continue;
            if (objlist.get(i).objtype.equals("McVideoBox")) {
                McvVideoBox videoBox2=(McvVideoBox)objlist.get(i);
                if(videoBox2.getItemCount()!=videoBox.getItemCount())
                    continue;
                if(videoBox2.faceid!=videoBox.faceid)
                    continue;
                if(videoBox2.blurmode!=videoBox.blurmode)
                    continue;
                if(videoBox2.blur!=videoBox.blur)
                    continue;
                {
                    boolean sameSrc=true;
                    boolean hasOut=false;
                    for(int j=0;j<videoBox2.videolist.size();j++){
                        String sfile2=videoBox2.getMediaFile(videoBox2.videolist.get(j).file,getMcv().getDir());
                        String sfile1=videoBox.getMediaFile(videoBox.videolist.get(j).file,getMcv().getDir());
                        if(!(sfile2.equals(sfile1)&&videoBox.videolist.get(j).effect==videoBox2.videolist.get(j).effect)){
                            sameSrc=false;
                            break;
                        }
                        if(videoBox2.videolist.get(j).outlist!=null){
                            hasOut=true;
                            break;
                        }
                    }
                    if(sameSrc&&!hasOut){
                        for(int j=0;j<videoBox2.videolist.size();j++) {
                            McvVideoItem item1 = videoBox.videolist.get(j);
                            McvVideoItem item2 = videoBox2.videolist.get(j);
                            if(item1.outlist==null){
                                McvVideoItem.TOutRect outRect=new McvVideoItem.TOutRect();
                                item1.outlist=new ArrayList<McvVideoItem.TOutRect>();
                                item1.outlist.add(outRect);
                                outRect.out=new TGtRect();
                                outRect.out.setWH(videoBox.left,videoBox.top,videoBox.width,videoBox.height);
                                outRect.suv=new TGtRect();
                                outRect.suv.set(item1.u1,item1.v1,item1.u2,item1.v2);
                                outRect.mskmode=videoBox.mskmode;
                                outRect.mskobj=videoBox.mskobj;
                            }
                            McvVideoItem.TOutRect outRect=new McvVideoItem.TOutRect();
                            item1.outlist.add(outRect);
                            outRect.out=new TGtRect();
                            outRect.out.setWH(videoBox2.left,videoBox2.top,videoBox2.width,videoBox2.height);
                            outRect.suv=new TGtRect();
                            outRect.suv.set(item2.u1,item2.v1,item2.u2,item2.v2);
                            outRect.mskobj=videoBox2.mskobj;
                            outRect.mskmode=videoBox2.mskmode;
                        }
                        sa.ps("Found Same videobox,"+" margin!  "+videoBox2.Name);
                        videoBox2.visible=3;
                        ret=true;
                    }
                }
            }
        }
        return ret;
    }

    McvPath3D findPath(String pathname){
        for(int i=0;i<pathlist.size();i++){
            McvPath3D path3D=pathlist.get(i);
            if(path3D.name.equals(pathname))
                return path3D;
        }
        return null;
    }

    /**
     * Sets every 3D path to the current page tick; update1 calls it after the end checks.
     */
    void updatePathList(){
        long tick2=getCurTick();
        for(int i=0;i<pathlist.size();i++){
            pathlist.get(i).setTime(tick2);
        }
    }

    /**
     * Passes the speed variable to each object and one level into group boxes and 3D layers.
     */
    @Override
    void refreshSpeedVar(String varname, float speed) {
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            obj.refreshSpeedVar(varname,speed);
            if(obj instanceof McvGroupBox){
                McvGroupBox groupBox=(McvGroupBox)obj;
                for(int j=0;j<groupBox.objlist.size();j++){
                    groupBox.objlist.get(j).refreshSpeedVar(varname,speed);
                }
            }else if(obj instanceof Mcv3DLayer){
                Mcv3DLayer mcv3DLayer=(Mcv3DLayer)obj;
                for(int j=0;j<mcv3DLayer.objlist.size();j++){
                    mcv3DLayer.objlist.get(j).refreshSpeedVar(varname,speed);
                }
            }
        }
    }

    /**
     * Collects fonts from text boxes at top level and one level inside group boxes and 3D layers.
     */
    public void getFontList(ArrayList<String> fontlist) {
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            if(obj instanceof McvTextBox){
                McvTextBox txtbox=(McvTextBox)obj;
                txtbox.getFontList(fontlist);
            }
            if(obj instanceof McvGroupBox){
                McvGroupBox groupbox=(McvGroupBox)obj;
                for(int j=0;j<groupbox.objlist.size();j++){
                    McvObj obj2=groupbox.objlist.get(j);
                    if(obj2 instanceof McvTextBox){
                        McvTextBox txtbox=(McvTextBox)obj2;
                        txtbox.getFontList(fontlist);
                    }
                }
            }else if(obj instanceof Mcv3DLayer){
                Mcv3DLayer layer3d=(Mcv3DLayer)obj;
                for(int j=0;j<layer3d.objlist.size();j++){
                    McvObj obj2=layer3d.objlist.get(j);
                    if(obj2 instanceof McvTextBox){
                        McvTextBox txtbox=(McvTextBox)obj2;
                        txtbox.getFontList(fontlist);
                    }
                }
            }
        }
    }

    /**
     * Same one-level walk as refreshSpeedVar.
     */
    @Override
    void onIPChanged() {
        for(int i=0;i<objlist.size();i++){
            McvObj obj=objlist.get(i);
            obj.onIPChanged();
            if(obj instanceof McvGroupBox){
                McvGroupBox groupbox=(McvGroupBox)obj;
                for(int j=0;j<groupbox.objlist.size();j++){
                    groupbox.objlist.get(j).onIPChanged();
                }
            }else if(obj instanceof Mcv3DLayer){
                Mcv3DLayer layer3d=(Mcv3DLayer)obj;
                for(int j=0;j<layer3d.objlist.size();j++){
                    layer3d.objlist.get(j).onIPChanged();
                }
            }
        }
    }

    public McvNoticeBox addNoticeBox() {
        McvNoticeBox noticebox=new McvNoticeBox(this,objlist.size());
        objlist.add(noticebox);
        if(mObjTimeMgr!=null)
            mObjTimeMgr.setNeedRefreshRect(true);
        return noticebox;
    }

    /**
     * Editor update of objects with visible 1, under the objlist lock.
     */
    @Override
    public void updateForEditor() {
        if(objlist==null)
            return;
        synchronized (objlist){
            for(int i=0;i<objlist.size();i++){
                McvObj obj=objlist.get(i);
                if(obj==null)
                    continue;
                String s=obj.Name;
                if(obj.visible==0)
                    continue;
                if(!obj.isPlayEnd()){
                    sa.dbg();
                }
                if(obj.visible==1)
                    obj.updateForEditor();
            }
        }
    }

    /**
     * updateTex recreates the border through initBorder when borderWidth is nonzero.
     */
    public void clearBorder() {
        if(borderTex!=null){
            borderTex.release();
            borderTex=null;
        }
    }

    /**
     * Creates timelist on first use.
     */
    public McvSrcTv newSrcTv() {
        if(timelist==null)
            timelist=new ArrayList<McvSrcTv>();
        McvSrcTv timerange=new McvSrcTv();
        timelist.add(timerange);
        return timerange;
    }
    /**
     * Editor selection list; additions, removals and clearing hold the page lock.
     */
    public List<McvObj> m_selobjlist=new ArrayList<McvObj>();
    public void hideSelObjAll(){
        synchronized (this) {
            m_selobjlist.clear();
        }
    }
    public void addSelObj(McvObj obj){
        synchronized (this) {
            m_selobjlist.add(obj);
        }
    }
    public void removeSelObj(McvObj obj){
        synchronized (this) {
            for(int i=0;i<m_selobjlist.size();i++){
                if(m_selobjlist.get(i)==obj){
                    m_selobjlist.remove(i);
                    break;
                }
            }
        }
    }
    public boolean isSelObj(McvObj obj){
        for(int i=0;i<m_selobjlist.size();i++){
            if(m_selobjlist.get(i)==obj)
                return true;
        }
        return false;
    }
    /**
     * Draws a magenta border 2 wide around each selected object.
     */
    public void drawSelect(){
        for(int i=0;i<m_selobjlist.size();i++){
            m_selobjlist.get(i).drawBorder(2,Color.MAGENTA,0);
        }
    }

    public long getBeginTick() {
        return begintick;
    }

    /**
     * Called by start; empty here.
     */
    public void checkBindVisible() {
    }
}
