package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class McvPlayer implements UDPHelper.IUDPRecvFunc
{
    private Context mContext;
    private EglHelper mEglHelper;
    private EglRender mMcvRender;
    private int mFBOTexId;
    private int mConfigWidth;
    private int mConfigHeight;

    private static IMcSvrActivity mcsvr;
    private McCast mMcCast;

    private VideoPlayMode mVideoPlayMode;
    private static String mcpath="/sdcard/mcdata";
    public YXMgr mYXMgr;

    private TGtRect mTmpRect;

    private Tex mRgbShotTex;
    private boolean mInRgbShot;
    private TGtRect mRectRgbShot;

    ArrayList<sync.TSyncBoxInfo> m_syncBoxList;
    private ArrayList<Mcv> m_mcvlist;
    protected UDPHelper m_udp;
    private float m_fkVolume;

    public static  class MotionInfo{
        float x0,y0;
        float outx0,outy0;
        float angle;
    }
    enum VideoPlayMode{  vmNormal ,vmDrawFPS, vmDrawFPS2, vmVideoFPS, vmVideoStep,}

    static class MotionPara{
        int mode;
        int type;
        int colwidth;
        int colheight;
        int step;
        int col;
        int maxfps;
        int duration;
    }
    MotionPara mMotionPara;
    public void setMotionMX(int _mode,int _type,int _col,int _colwidth,int _colheight,
                            int _step,int _maxfps,int _duration)
    {
        mMotionPara.mode=_mode;
        mMotionPara.type=_type;
        mMotionPara.colwidth=_colwidth;
        mMotionPara.colheight=_colheight;
        mMotionPara.step=_step;
        mMotionPara.col=_col;
        mMotionPara.maxfps=_maxfps;
        mMotionPara.duration=_duration;
    }
    public boolean isMX1()
    {
        // MX1 means mode 1 combined with type 7.
        return mMotionPara.mode==1&&mMotionPara.type==7;
    }
    boolean getMotionInfo(MotionInfo mtinfo)
    {
        return mcsvr.getMotionInfo(mtinfo);
    }

    public static int msg_mcvshot=0;

    static class TPlayerMsg{
        int msg,n1,n2,n3,n4;
        long beginframeno;
        String s1,s2;
        Object obj;
    }

    boolean mIsWaitAllMember;
    public void setWaitAllMember(boolean iswait){
        mIsWaitAllMember=iswait;
    }

    StringEx msgfps;

    int m_texttex;
    Buffer m_testvbuf;

    private int testtexid;
    private RectF m_rt1;

    boolean mIsIPChanged;
    private int mIsShowYXArea;

    public int getMsgTop() {
        return mMsgTop;
    }

    public void setMsgTop(int msgTop) {
        mMsgTop = msgTop;
    }

    private int mMsgTop;

    public static void initGlobal()
    {
        MCVideoTexture.initGlobal();
        MEVideoTexture.initGlobal();
    }
    public static void uninitGlobal()
    {
        // The TV texture is released only if one exists.
        if (g.getTVTexture()!=null)
            g.getTVTexture().releaseStatic();
        MEVideoTexture.releaseStatic();
    }

    public String getSyncBoxIP(int infoidx)
    {
        // An out-of-range index yields an empty string instead of throwing.
        if (infoidx <0||infoidx >= m_syncBoxList.size()) return "";
        return m_syncBoxList.get(infoidx).IP;
    }


    public void testDrawList()
    {
        if (m_testvbuf ==null)
        {
            ArrayList< TGtRect> lr = new ArrayList<>();
            ArrayList< TGtRect> lr1 = new ArrayList<>();
            for (int i=0;i<8;i++) {
                lr.add(new TGtRect());
                lr1.add(new TGtRect());
            }
            lr.get(0).setWH(40,20,300,200);
            lr1.get(0).set(0.2f,0,1,1);
            lr.get(1).setWH(540,20,300,200);
            lr1.get(1).set(0.2f,0,0.5f,1);
            // Only the first two of the eight rectangles are set, matching the count of 2.
            m_testvbuf =  getMcvRender().m_drawList.createVertexBuffer(2, lr,lr1);

            Bitmap b1 = BmpUtils.LoadBmp("/sdcard/test1.bmp");
            // If the bitmap is missing m_texttex stays 0 and is never reloaded, because the buffer
            // already exists.
            if (b1 != null)
                m_texttex = getEglHelper().createTextureByBmp(b1);
        }
        getMcvRender().m_drawList.mShader1.drawTrangleList (
                m_texttex, m_testvbuf, 0, 4,
                getCanvasWidth(),getCanvasHeight(),
                0,0,null,1.0f,-1);
    }

    public void setYXLed(YXBoardInfo board, YXLedSet led)
    {
        mYXMgr.mBoardInfo = board;
        mYXMgr.mLedSet = led;
    }



    private TVTexture mTVTexture;
    private int mIsPortrait;
    public int getIsPortrait(){
        return mIsPortrait;
    }

    public void swapYXArea()
    {
        // Toggles between 1 and 0; from 2 it switches straight to 1.
        if (mIsShowYXArea!=1)
            mIsShowYXArea = 1;
        else
            mIsShowYXArea = 0;
    }

    public void swapYXScreen()
    {
        // Toggles between 2 and 0; from 1 it switches straight to 2.
        if (mIsShowYXArea!=2)
            mIsShowYXArea =2;
        else
            mIsShowYXArea = 0;
        sa.ps("show yx area:"+ mIsShowYXArea);
    }

    public void testQuad()
    {
        // testtexid is shared with testPP, so whichever test runs first decides which image both
        // draw.
        if (testtexid==0){
            testtexid = mEglHelper.createTextureByBmp("/sdcard/road1.bmp");
            if (testtexid==0) return;
        }
        TGtQuad q1=new TGtQuad(),q2=new TGtQuad();
        q1.set( 64,0,192,0, 256,256, 0,256);
        q1.move(100,100);
        q2.set( 0.351f,0.231f, 0.659f,0.229f, 0.994f,0.774f, 0.047f,0.779f);
        getMcvRender().drawQuad3(testtexid, q1.p, q2.p, 0);
    }

    public TVTexture getTVTexture() {
        return mTVTexture;
    }

    public TVTexture initTVTexture()
    {
        // Created once; the 3566 and 3588 paths both use TVTexture_Rk3566.
        if (mTVTexture==null)
        {
            if (is3566())
                mTVTexture = new TVTexture_Rk3566(mContext);
            else
            if (is3588())
                mTVTexture = new TVTexture_Rk3566(mContext);
            else
                mTVTexture = new TVTextureV1(mContext);
        }
        // Every call starts the texture if it is not already running.
        if (!mTVTexture.isStart())
            mTVTexture.doStart();
        return mTVTexture;
    }

    public int getFBO1Width()
    {
        return mTmpCanvasWidth;
    }
    public int getFBO1Height()
    {
        return mTmpCanvasHeight;
    }

    public int getFBOTexId() {
        return mFBOTexId;
    }

    private int mTmpCanvasWidth;
    private int mTmpCanvasHeight;

    public int getConfigWidth() {
        return mConfigWidth;
    }

    public int getConfigHeight() {
        return mConfigHeight;
    }

    private int mTexPPId;
    //测试 判断
    public void testPP()
    {
        if (testtexid==0){
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test15_1024.bmp");
            if (testtexid==0) return;
        }
        if (mTexPPId==0)
        {
            Bitmap bmp = BmpUtils.LoadBmp("/sdcard/testPP1_1024.bmp");
            if (bmp==null) return;
            mTexPPId = mEglHelper.createTextureByBmpPoint(bmp,0,false,1);
            if (mTexPPId==0) return;
            // Requires the bitmap to be at least 201 pixels tall, or getPixel throws.
            sa.ps("c=%08x", bmp.getPixel(0, 200));
            mMcvRender.initDrawPP();
        }

        RectF txt=new RectF(), rt=new RectF();
        txt.set(0,0,300,300);
        mMcvRender.drawColor(txt,0xff0000ff);

        rt.set(0,0,1024,1024);
        mMcvRender.drawPP(testtexid,rt,null,0, mTexPPId,rt);
    }
    private long mFrameNo;
    private int mBoxno;
    void drawTestFPS()
    {
        msgfps.format("%d %d/%df",mFrameNo,(int)getFps(),(int)mMcCast.getsendfps());

        //按设备号决定显示位置
        int txtx=0;
        // The box number picks the text x position; any other number draws at 0.
        switch (mBoxno){
            case 1:txtx=1216;break;
            case 2:txtx=10;break;
            case 3:txtx=1100;break;
            case 4:txtx=10;break;
        }
        printTxt(msgfps,txtx,0);
    }

    void onRecvSyncInfoData( byte[] data,int pos)
    {
        sync.TCM_SyncInfoData si=new sync.TCM_SyncInfoData();
        pos = si.getFromBuf(data,pos);
        sa.ps("recv head ds sync! dtype=%d dname=%s idx=%d",si.datatype,si.s1,si.no);
        // Only bit 0 of datatype routes to a data source; a missing Mcv or data source drops the
        // packet.
        if ((si.datatype & 1)!=0)
        {
            Mcv mcv = getMcv(si.syncitem.mcvno);
            if (mcv==null) return;

            McvDataSource ds = mcv.getDatasourceMgr().getDataSource(si.s1);
            if (ds==null) {
                sa.ps("NOT Found DS!! "+si.s1);
                return;
            }
            // pos now points past the header, so the data source reads only its payload.
            ds.onRecvSyncInfoData(si, data, pos);
        }

    }

    void onRecvSyncData(byte[]data,int pos)
    {
        sync.TCM_SyncData si=new sync.TCM_SyncData();
        pos = si.getFromBuf(data,pos);
        sa.ps("recv head ds sync! dtype=%d idx=%d",si.datatype,si.no);
        // Bit 1 of datatype marks list-box data; other object types ignore it.
        if ((si.datatype &2)!=0)
        {
            Mcv mcv = getMcv(si.syncitem.mcvno);
            if (mcv==null) return;
            McvObj o = mcv.findObj(si.syncitem);
            if (o!=null && o.objtype.equals("McListBox"))
                ((McvListBox)o).m_data.onRecvSyncData(si, data, pos);
        }

    }

    private int fboWidth;
    private int fboHeight;
    private int fbo;
    private int fboTexId;
    //先画到自建的fbo, 再恢复原fbo并把fbo纹理画出来
    void testFBO()
    {
        EglRender render = g.getPlayer().getMcvRender();
        if (fbo==0)
        {
            int[] fbos=new int[1];
            GlWrapper.glGenFramebuffers(1,fbos,0);
            fbo=fbos[0];
            fboTexId = g.getEglHelper().createTextureId();
            GlWrapper.glActiveTexture(33984);
            GlWrapper.glBindTexture(3553,fboTexId);
            GlWrapper.glTexImage2D(3553,0,6408,fboWidth,fboHeight,0,6408,5121,null);
            GlWrapper.glTexParameterf(3553,10241,9729.0f);
            GlWrapper.glTexParameterf(3553,10240,9729.0f);
            GlWrapper.glTexParameterf(3553,10242,33071.0f);
            GlWrapper.glTexParameterf(3553,10243,33071.0f);
            // Unbinding leaves the new texture untouched by later texture calls on the same unit.
            GlWrapper.glBindTexture(3553,0);
        }
        int oldfbo = render.getFramebuffer();
        int oldtexid = render.getFramebufferTexId();
        int oldw = render.mCanvasWidth;
        int oldh = render.mCanvasHeight;
        // Render target, target texture and canvas size are saved first and restored before the
        // final draw; without the restore the last drawRect would land in this offscreen buffer
        // instead of the screen.
        render.bindFramebuffer(fbo);
        render.bindFramebufferTex(fboTexId);
        render.setCanvasSize(fboWidth,fboHeight);
        GlWrapper.glClearColor(0,0.5f,0,1);
        GlWrapper.glClear(16384);
        m_rt1.set(0,0,640,360);
        getCanvas().drawColor(m_rt1,-65281);
        render.bindFramebuffer(oldfbo);
        render.bindFramebufferTex(oldtexid);
        render.setCanvasSize(oldw,oldh);
        m_rt1.set(0,0,640,360);
        getCanvas().drawRect(fboTexId,m_rt1,null,0);
    }


    private int mIsNeedShotTex;
    private Bitmap mShotBmp;
    private int mShotBmpHeight;
    private int mShotBmpWidth;
    public void putMcvShot(ByteBuffer datadraw,int width,int height)
    {
        // Once a shot is stored the flag blocks every further frame until it is cleared, so the
        // bitmap is not overwritten while it is still pending.
        if (mIsNeedShotTex!=0) return;
        try{
            if (mShotBmp!=null)
            {
                if (mShotBmpWidth!=width||mShotBmpHeight!=height) {
                    mShotBmp.recycle();
                    mShotBmp=null;
                }
            }
            if (mShotBmp==null) {
                mShotBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mShotBmpWidth=width;
                mShotBmpHeight=height;
            }
            if (mShotBmp!=null) {
                // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound;
                // the buffer must hold at least width*height*4 bytes, e.g. 1920x1080 needs
                // 8294400.
                datadraw.position(0);
                mShotBmp.copyPixelsFromBuffer(datadraw);
            } else return;
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        mIsNeedShotTex=1;
    }

    public void doMcvShot()
    {
        // Static flag: repeated requests are ignored until closeMcvShot clears it.
        if (msg_mcvshot==1) return;
        msg_mcvshot=1;
        doScreenShot();
    }

    public void closeMcvShot()
    {
        if (mShotBmp!=null && !mShotBmp.isRecycled())
            mShotBmp.recycle();
        mShotBmp=null;
        msg_mcvshot=0;
    }

    int tex_img,tex_wave;
    void testWave()
    {
        // -1 marks a failed load so the files are not reread every frame.
        if (tex_wave==-1) return;
        if (tex_wave==0)
        {
            tex_img = getEglHelper().createTextureByBmp("/sdcard/test1.jpg");
            tex_wave = getEglHelper().createTextureByBmp("/sdcard/wave1.jpg");
            if (tex_wave==0)
            {
                tex_wave = -1;
                return;
            }
        }
        EglRender render = getMcvRender();

        render.setDrawWave(tex_wave,null,0,0);
        mTmpRect.setWH(0,0,320,240);
        render.drawRect(tex_img, mTmpRect,null,0);
        render.closeDrawWave();
    }

    public Tex getRgbShotTexUnused()
    {
        return mRgbShotTex;
    }

    public void DrawFrame_RgbShot(GL10 gl1)
    {
        Bitmap b = mcsvr.getRgbShotCanvas();
        if (b==null) return;
        mFrameNo++;
        setKeepSurface(false);
        if (mRgbShotTex!=null)
        {
            // The texture is rebuilt whenever the source bitmap changes size.
            if (mRgbShotTex.imgw!=b.getWidth()||mRgbShotTex.imgh!=b.getHeight()) {
                mRgbShotTex.release();
                mRgbShotTex =null;
            }
        }
        if (mRgbShotTex==null)
        {
            mRgbShotTex = new Tex();
            int texid=mEglHelper.createTextureId();
            mRgbShotTex.setTexid(texid);
            mRgbShotTex.imgw = b.getWidth();
            mRgbShotTex.imgh = b.getHeight();
        }
        // A failed texture id skips drawing for this frame; the frame counter has already
        // advanced.
        if (mRgbShotTex.texid==0) return;
        // The bitmap's monitor is held during the upload, so code that locks the same bitmap
        // cannot change it mid-copy.
        synchronized(b)
        {
            mRectRgbShot.setWH(0,0,b.getWidth(),b.getHeight());
            mEglHelper.updateTexture(mRgbShotTex.texid,b);
        }
        mMcvRender.drawRect(mRgbShotTex.texid, mRectRgbShot,null,0);
    }



    public void startRgbShot(int w,int h)
    {
        TPlayerMsg msg;
        msg=new TPlayerMsg();
        // The request is queued through addMsg rather than applied here; n1 and n2 carry width and
        // height.
        msg.msg=3009;
        msg.n1=w;
        msg.n2=h;
        addMsg(msg);
    }

    private void startRgbShot1(int w,int h)
    {
        mInRgbShot=true;
    }

    public void stopRgbShot()
    {
        TPlayerMsg msg;
        msg=new TPlayerMsg();
        msg.msg=3010;
        addMsg(msg);
    }
    private void stopRgbShot1()
    {
        sa.ps("stop rgb shot");
        if (mRgbShotTex!=null) {
            mRgbShotTex.release();
            mRgbShotTex = null;
        }
        mInRgbShot=false;
    }

    public String getMcPath(){
        return mcpath;
    }

    public void usleep(int uticks)
    {
        if (mMcCast!=null && McCast.isInitOk())
            mMcCast.usleep(uticks);
        else if (uticks>=1000)
        try{
            Thread.sleep(uticks/1000);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    public VideoPlayMode getVideoPlayMode()
    {
        return mVideoPlayMode;
    }

    public void setVideoPlayMode(int ordinal)
    {
        // Out-of-range ordinals are ignored and the mode stays unchanged.
        if (ordinal<0||ordinal>=VideoPlayMode.values().length) return;
        setVideoPlayMode(VideoPlayMode.values()[ordinal]);
    }
    public void setVideoPlayMode(VideoPlayMode vpm)
    {
        // While a sync setup exists outside McNet mode, every requested mode is forced to
        // vmNormal.
        if (!isSyncNull() && !g.isMcNet())
            vpm = VideoPlayMode.vmNormal;
        // Other screens are told the mode before it takes effect here.
        if (ishead())
        {
            //通知从屏
            sendSyncCmd(123, 0,vpm.ordinal(),0,0,0,null);
        }
        if (isheadSame() && mcsvr!=null) {
            mcsvr.sendSameCmd(10, vpm.ordinal(), 0);
        }
        mVideoPlayMode=vpm;
        if (isMcNet()) initSendFps();
        this.setDebugValue2(mVideoPlayMode.ordinal());
        synchronized (m_mcvlist) {
            for (int i = 0; i < m_mcvlist.size(); i++) {
                Mcv mcv = m_mcvlist.get(i);
                if (mcv == null) continue;
                // Every non-null Mcv gets event 3011 after the mode has been stored.
                mcv.onMcvPlayerEvent(3011);
            }
        }
    }

    private ArrayList<MEVideoTexture> melist;

    public void registerME(MEVideoTexture tex)
    {
        synchronized(melist) {
            for (int i=0;i<melist.size();i++)
            {
                // Entries are matched by identity, so a texture is registered at most once.
                if (melist.get(i)==tex) return;
            }
            melist.add(tex);
        }
    }

    public void unregisterME(MEVideoTexture tex)
    {
        synchronized(melist) {
            for (int i=0;i<melist.size();i++)
            {
                if (melist.get(i)==tex) {
                    melist.remove(i);
                    return;
                }
            }
        }
    }

    public MEVideoTexture FindME(int vid)
    {
        synchronized(melist) {
            for (int i=0;i<melist.size();i++)
            {
                // Returns the first texture with this vid, or null when none matches.
                if (melist.get(i).getVid()==vid)
                    return melist.get(i);
            }
            return null;
        }
    }

    private String mEthIP;

    public void setEthIP(String ip)
    {
        // An empty address is ignored and the previous one stays in effect.
        if (ip.length()==0) return;
        if (!ip.equals(mEthIP)){
            mEthIP=ip;
            if (m_udp!=null && mcsvr.is4GModel()) {
                // ".255" is appended to whatever getIPHead returns; the broadcast address only
                // changes when the IP actually differs.
                String broadip=sa.getIPHead(mEthIP)+".255";
                m_udp.setBroadIP(broadip);
            }
        }
    }

    public void onIPChanged()
    {
        // The flag is set under this object's lock.
        synchronized(this) {
            mIsIPChanged=true;
        }
    }

    public boolean isHdmiIn()
    {   if (!isV1()&&!isV4()) return false;
        synchronized(m_mcvlist) {
            for (int i = 0; i < m_mcvlist.size(); i++) {
                if (m_mcvlist.get(i) == null) continue;
                if (m_mcvlist.get(i).isHdmiIn())
                    return true;
            }
        }
        return false;
    }

    private McvSoundBox mSoundBox;
    private int mSountBoxState;

    public boolean playSound(String fname, boolean stopOther)
    {
        try{
            sa.ps("play sound :"+fname);
            // The volume level is kept and written back after muting, so m_fkVolume still holds
            // the previous value rather than 0.
            float v = m_fkVolume;
            setVolume(0);
            m_fkVolume = v;

            if (mSoundBox==null) {
                mSoundBox = new McvSoundBox(null, 0);
                mSoundBox.loopmode=2;
            }
            synchronized(mSoundBox.soundlist) {
                McvSoundItem item = new McvSoundItem(mSoundBox, 0);
                if (stopOther)
                {
                    if (mSoundBox.soundlist.size()>0){
                        mSoundBox.stop();
                        mSoundBox.soundlist.clear();
                    }
                    // -1 means no current item after the list was cleared.
                    mSoundBox.curitemno=-1;
                }
                item.file=fname;
                mSoundBox.soundlist.add(item);
            }
            // Without stopOther a new item only starts playback when it is the sole entry;
            // otherwise it waits in the queue.
            if (stopOther || mSoundBox.soundlist.size()==1)
                mSoundBox.start();
            mSountBoxState=1;
            sa.ps("d9: soundlist size=%d",mSoundBox.soundlist.size());
        }catch(Exception e){
            e.printStackTrace();
            // Always reports true, even when starting playback threw.
            return true;
        }
        return true;
    }

    public void stopSound()
    {
        if (mSoundBox==null) return;
        mSoundBox.stop();
    }
    public boolean isPlayingSound()
    {
        if (mSoundBox ==null) return false;
        synchronized(mSoundBox.soundlist) {
            for (int i = 0; i < mSoundBox.soundlist.size(); i++) {
                // Playing means at least one queued item has isPlayEnd equal to 0.
                if (mSoundBox.soundlist.get(i).isPlayEnd == 0)
                    return true;
            }
        }
        return false;
    }

}
