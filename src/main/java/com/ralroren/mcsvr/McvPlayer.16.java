package com.ralroren.mcsvr;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;
import android.os.Build;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

// McvPlayer: the accessors for box and mode state, the test drawing routines, and the
// vsync, swap and shot-texture handling. Members used here but declared in other parts
// of the class:
//   boolean isSyncNull()
//   public EglRender getMcvRender()
//   public int getCanvasWidth()
//   public int getCanvasHeight()
//   public boolean isSyncInitOk()
//   void senddata(byte[] bs, int i)
//   void sendSyncSwapWaiting()
//   public void usleep(int i)
public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    public static McBoxMgr mMcBoxMgr = new McBoxMgr();

    ArrayList<TMcvShot> mcvShotList;
    class TMcvShot{TGtRect outRect=new TGtRect();int winno;int texid;long tick;int width,height;boolean isend;}
    private boolean mAutoVideoPlayMode;
    private McCast mMcCast;
    private int mBoxno;

    private static IMcSvrActivity mcsvr;
    private static boolean mIsKeepLastSurface;
    private EglHelper mEglHelper;
    private int testtexid;
    private String mBoxModel;protected UDPHelper m_udp;
    private ArrayList<Mcv> m_mcvlist;

    public boolean isMcBox(){return mMcBoxType!=0;}
    /**
     * This is also true when the manager holds a box model, even if the type is 0.
     */
    public boolean isMcBox1(){return mMcBoxType!=0||mMcBoxMgr.model_box!=null;}
    private boolean mIsMcNet;
    private boolean mIsStopExec;

    public boolean isStopExec() {
        return mIsStopExec;
    }
    public void setStopExec(boolean b) {
        mIsStopExec = b;
    }

    public boolean isAutoVideoPlayMode() {
        return mAutoVideoPlayMode;
    }
    public void setAutoVideoPlayMode(boolean a) {
        mAutoVideoPlayMode = a;
    }
    private String mMcBoxModel;
    public boolean isV1() {return mBoxModel.equals("V1");}
    public boolean isV4(){return mBoxModel.equals("V4")||mBoxModel.equals("V4k");}
    public boolean is70(){if(mcsvr!=null)return mcsvr.is70();else return false;}
    public boolean isHisi(){return Build.DEVICE.startsWith("Hi");}
    public boolean isRTK(){return Build.DEVICE.startsWith("kylin");}
    public boolean isRK(){return Build.DEVICE.startsWith("rk");}
    public boolean isRK3399(){return mBoxModel.equals("RK3399");}
    public  static boolean is3128(){return Build.DEVICE.indexOf("3128")>=0;}
    public  static boolean is3566(){return Build.DEVICE.indexOf("3566")>=0;}
    public  static boolean is3588(){return Build.DEVICE.indexOf("3588")>=0;}
    private int mMcBoxType;
    boolean mIsPreviewApp;private Object mDrawLock;

    private long mFrameNo;
    VsyncListener mVsyncListener;
    private boolean mIsUseSwapDVI;
    private long mSyncSwapVSyncTick;
    private long mSyncSwapFrameCount;
    private long mSyncSwapFrameStep;
    private int mSyncSwapHeadBoxNo;
    private boolean mIsEndFrame;
    private Object crSwap,crVTick;
    private long mLastVSyncTick;private sync.TCM_SyncSwap mTCM_SyncSwap;

    /**
     * This sends unicast, stamped with this box's own number.
     */
    public void sendSyncSwap(long frameno, int tag) {sendSyncSwap(frameno,tag,mBoxno,false);}
    public void sendSyncSwap(long frameno, int tag, int boxno, boolean broad) {
        // Without a UDP helper, or once the player is stopped, nothing is sent.
        if(m_udp==null||mIsStopPlayer)return;
        // The one shared TCM_SyncSwap is filled and serialized under its own lock, so concurrent
        // senders cannot mix each other's fields.
        synchronized (mTCM_SyncSwap) {
            // The length must be set before CopyToBuf_C, and it also bounds the bytes sent.
            mTCM_SyncSwap.head.len = mTCM_SyncSwap.length();
            mTCM_SyncSwap.head.cmd = 7004;
            mTCM_SyncSwap.tag = tag;
            mTCM_SyncSwap.boxno = boxno;
            mTCM_SyncSwap.frameno = frameno;
            byte[] buf = BufMgr.getSendBuf();
            mTCM_SyncSwap.CopyToBuf_C(buf, 0);
            if(broad)m_udp.broad(7770,buf,mTCM_SyncSwap.head.len);
            else senddata(buf, mTCM_SyncSwap.head.len);
        }
    }

    interface VsyncListener{void onVsync(long tick);}
    public VsyncListener getVsyncListener() {
        return mVsyncListener;
    }
    public void setVsyncListener(VsyncListener v) {
        mVsyncListener = v;
    }

    private long mVSyncFrameNonos,mVSyncFirstTick;
    // Every mSyncSwapFrameStep vsyncs the head box broadcasts a swap for the current frame.
    public void doFrame(long nanotick) {
        // The vsync timestamp is in nanoseconds, but the tick clock is in milliseconds. The time
        // already spent since the vsync is subtracted, so mLastVSyncTick is back-dated to the
        // vsync itself. For example, with a vsync 3.4 ms ago and tms 10000, passtms is 3 and the
        // tick becomes 9997, since the fraction is truncated.
        long passns=System.nanoTime()-nanotick;long tms= sa.GetTickCount();long passtms=passns/1000000;
        boolean issync=false;
        synchronized (crVTick) {
            mLastVSyncTick = tms - passtms;
            mVSyncFrameNonos=nanotick;
            mSyncSwapVSyncTick = tms;mSyncSwapFrameCount++;
            // This is the swap cadence. With a step of 3, every third vsync is a sync frame. A
            // step of 0 or 1 makes every vsync a sync frame, because the test is >=.
            if(mSyncSwapFrameCount>=mSyncSwapFrameStep){mSyncSwapFrameCount=0;issync=true;}
        }
        // This is set once, on the first vsync, and stays fixed while it is non-zero.
        if(mVSyncFirstTick==0)mVSyncFirstTick=mLastVSyncTick;
        // Listeners get the callback-time tick, not the back-dated vsync tick. They are notified
        // even when swap sync is off or the player is stopped.
        if(mVsyncListener!=null)mVsyncListener.onVsync(mSyncSwapVSyncTick);
        if(!mIsUseSwapDVI)return;
        if(mIsMcNet||mIsStopPlayer)return;
        if(!isSyncInitOk())return;
        if(isSyncNull())return;
        // Off-cadence vsyncs only report waiting, and never broadcast a swap.
        if(!issync){sendSyncSwapWaiting();return;}

        if(mSyncSwapHeadBoxNo>0&&mBoxno==mSyncSwapHeadBoxNo){
            if(!mIsEndFrame){
                // A head box whose frame is not finished yet gets one short sleep. mIsEndFrame is
                // read again under crSwap below, so a frame that finishes during the sleep can
                // still swap on this vsync.
                sendSyncSwapWaiting();usleep(1500);sa.ps("wait draw swap isend=%d",mIsEndFrame?1:0);}
                else sendSyncSwapWaiting();
        }else sendSyncSwapWaiting();
        boolean sendsw=false;
        synchronized (crSwap) {
            // Only the head box broadcasts. It also needs a non-zero head number, at least one
            // frame drawn, and the end of the current frame reached.
            if (mFrameNo > 0 && mSyncSwapHeadBoxNo > 0 && mBoxno == mSyncSwapHeadBoxNo&&mIsEndFrame)sendsw=true;
        }
        if(sendsw){
            // Tag 2 is broadcast on port 7770 with the frame number from g, not mFrameNo.
            sendSyncSwap(g.getFrameNo(),2,mBoxno,true);
        }
    }
    void setMcvNull(int win) {
                // The lock order is m_mcvlist, then mMcBoxMgr. The slot is nulled rather than
                // removed, so window numbers stay aligned with list indices, and every loop over
                // the list skips nulls. win must be a valid index.
                synchronized (m_mcvlist)
                {
                    // This is a reference comparison. It clears the manager's last-mcv pointer
                    // only when it is this exact window.
                    synchronized (mMcBoxMgr){if(mMcBoxMgr.m_lastmcv==m_mcvlist.get(win))mMcBoxMgr.m_lastmcv=null;}
                    m_mcvlist.set(win, null);
                }
    }
    public Object getDrawLock(){return mDrawLock;}
    public void setAppMode(boolean a) {mIsPreviewApp = a;    }
    public int getMcBoxType() {return mMcBoxType;    }
    public void setMcBoxType(int val) {mMcBoxType = val;    }
    public String getMcBoxModel() {    return mMcBoxModel;    }
    public void setMcBoxModel(String s) {mMcBoxModel = s;}
    public McCast getMcCast() {        return mMcCast;    }

    public void drawEditIcon(){
        if(!g.isInEdit())return;
        for(int i=0;i<m_mcvlist.size();i++)if(m_mcvlist.get(i)!=null)m_mcvlist.get(i).drawEditIcon();
    }
    public void test3DQuad() {
        // All the test routines share testtexid. Whichever bitmap loads first is reused by all of
        // them. A 0 result means the load failed, and it is retried on the next call.
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        getMcvRender().getCamera().setLook(0,0,3,0,0,0);
        TGt3DQuad q=new TGt3DQuad();
        q.p[0].set(0,2,0);q.p[1].set(2,2,0);q.p[2].set(2,0,0);q.p[3].set(0,0,0);
        getMcvRender().draw3DQuad(testtexid,q.p,null,0,null);
    }
    private float[] m1,m2,m3;
    private EglShaderDraw3DQuadList.Q3DBuffer qbuf;
    public void test3DQuadList2() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test3.bmp");
            if (testtexid == 0) return;
        }
        // One buffer with room for two quads is created on first use and shared by the quad-list
        // tests.
        if(qbuf==null)qbuf=getMcvRender().createVertexBufferQ(2);
        ArrayList<TGt3DQuad> quadlist=new ArrayList<TGt3DQuad>();
        quadlist.add(new TGt3DQuad());
        quadlist.add(new TGt3DQuad());
        ArrayList<TGtQuad> quadtextlist=new ArrayList<TGtQuad>();
        quadtextlist.add(new TGtQuad());
        quadtextlist.add(new TGtQuad());
        quadtextlist.get(0).setWH(0,0,1,1);
        quadtextlist.get(1).setWH(0,0,1,1);


        quadlist.get(0).p[0].set(-200,0,-200);
        quadlist.get(0).p[1].set(200,0,-200);
        quadlist.get(0).p[2].set(200,0,200);
        quadlist.get(0).p[3].set(-200,0,200);


        // Bottom is the canvas height and top is 0, so y grows downward, as in pixel coordinates.
        // On a 1920x1080 canvas, y=0 is the top edge and y=1080 the bottom.
        Matrix.orthoM(m2,0,0,getCanvasWidth(),getCanvasHeight(),0,0,2000);
        Matrix.setLookAtM(m3, 0,0,-300,0, 0,0,0, 0f, 0,1);
        Matrix.multiplyMM(m1, 0, m2, 0, m3, 0);
        // Only the first of the two prepared quads is uploaded and drawn.
        getMcvRender().updateVertextBufferQ(qbuf,0,1,quadlist,quadtextlist,null);
        getMcvRender().draw3DQuadList(testtexid,qbuf,0,1,0,m1);
    }
    public void test3DQuadList1() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        if(qbuf==null)qbuf=getMcvRender().createVertexBufferQ(2);
        ArrayList<TGt3DQuad> quadlist=new ArrayList<TGt3DQuad>();
        quadlist.add(new TGt3DQuad());
        quadlist.add(new TGt3DQuad());
        ArrayList<TGtQuad> quadtextlist=new ArrayList<TGtQuad>();
        quadtextlist.add(new TGtQuad());
        quadtextlist.add(new TGtQuad());
        quadtextlist.get(0).setWH(0,0,1,1);
        quadtextlist.get(1).setWH(0,0,1,1);
        quadlist.get(0).p[0].set(0,0,0);
        quadlist.get(0).p[1].set(200,0,0);
        quadlist.get(0).p[2].set(200,200,0);
        quadlist.get(0).p[3].set(0,200,0);
        quadlist.get(1).p[0].set(0,0,0);
        quadlist.get(1).p[1].set(200,0,0);
        quadlist.get(1).p[2].set(200,200,0);
        quadlist.get(1).p[3].set(0,200,0);
        quadlist.get(1).move(300,100,0);
        Matrix.orthoM(m2,0,0,getCanvasWidth(),getCanvasHeight(),0,0,1000);
        Matrix.setLookAtM(m3, 0,0,0,300, 0,0,0, 1f, 1,0);
        Matrix.multiplyMM(m1, 0, m2, 0, m3, 0);
        getMcvRender().updateVertextBufferQ(qbuf,0,2,quadlist,quadtextlist,null);
        getMcvRender().draw3DQuadList(testtexid,qbuf,0,2,0,m1);
    }
    public void test3DQuadList() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        if(qbuf==null)qbuf=getMcvRender().createVertexBufferQ(2);
        ArrayList<TGt3DQuad> quadlist=new ArrayList<TGt3DQuad>();
        quadlist.add(new TGt3DQuad());
        quadlist.add(new TGt3DQuad());
        ArrayList<TGtQuad> quadtextlist=new ArrayList<TGtQuad>();
        quadtextlist.add(new TGtQuad());
        quadtextlist.add(new TGtQuad());
        quadtextlist.get(0).setWH(0,0,1,1);
        quadtextlist.get(1).setWH(0,0,1,1);
        quadlist.get(0).p[0].set(-200,0,-200);
        quadlist.get(0).p[1].set(200,0,-200);
        quadlist.get(0).p[2].set(200,0,200);
        quadlist.get(0).p[3].set(-200,0,200);
        quadlist.get(1).p[0].set(0,0,0);
        quadlist.get(1).p[1].set(200,0,0);
        quadlist.get(1).p[2].set(200,0,200);
        quadlist.get(1).p[3].set(0,0,200);
        quadlist.get(1).move(300,0,100);
        Matrix.orthoM(m2,0,0,getCanvasWidth(),getCanvasHeight(),0,0,1000);
        Matrix.setLookAtM(m3, 0,0,-300,0, 0,0,0, 0,0f,1);
        Matrix.multiplyMM(m1, 0, m2, 0, m3, 0);
        getMcvRender().updateVertextBufferQ(qbuf,0,2,quadlist,quadtextlist,null);
        getMcvRender().draw3DQuadList(testtexid,qbuf,0,2,0,m1);
    }
    public void testProjRect() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        getMcvRender().getCamera().setLook(-1,-1,3,0,0,0);
        TGt3DQuad q=new TGt3DQuad();
        q.p[0].set(-1,1,-0);q.p[1].set(1,1,0);q.p[2].set(1,-1,0);q.p[3].set(-1,-1,-0);
        TGtRect r=new TGtRect();r.set(0,0,400,400);
        getMcvRender().drawWallRect(testtexid, r, null, 0, q.p,null,1,null);
    }
    public void testProjRect2() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        getMcvRender().getCamera().setLook(0,0,3,0,0,0);
        TGt3DQuad q=new TGt3DQuad();
        q.p[0].set(0,1,0);q.p[1].set(1,1,0);q.p[2].set(1,0,0);q.p[3].set(0,0,0);
    }
    int texCube;
    float ma;

    McvMesh mMesh;
    Txt3D mTxt3D;
    public int getMcBoxFaceSize() {
        return mMcBoxFaceSize;
    }
    private int mMcBoxFaceSize;
    private McBoxSize mMcBoxFaceSize3;
    long beginFactoryTick;
    public McBoxSize getMcBoxFaceSize3() {
        return mMcBoxFaceSize3;
    }
    public void setMcBoxFaceSize(int facesize) {
        mMcBoxFaceSize=facesize;
    }
    public void setMcBoxFaceSize(McBoxSize facesize3) {
        // This copies into the held McBoxSize instead of keeping the argument's reference.
        mMcBoxFaceSize3.setsize(facesize3);
    }
    void testTxt3D(){
        String f="/sdcard/test1.m3dt";
        if(mMesh==null){
            if(McFileUtils.IsExists(f)){
                mMesh=new McvMesh();
                mMesh.load(f);
            }else {
                sa.dbg("create test txt3d");
                long tmtick= sa.GetTickCount();
                Bitmap b=BmpUtils.LoadBmp("/sdcard/t4b.bmp");
                // This returns before sm.beginGetP, so no begin is left without its matching
                // endGetP.
                if (b==null) {
                    return;
                }
                mTxt3D.setBmp(b);
                if(mTxt3D.calcLine(false,true,0,0)){
                    mTxt3D.calcFace();
                    mMesh=mTxt3D.createMesh(10,Color.rgb(255,200,64),Color.rgb(220,192,192),0.001f,10,1,10,8,0,0);
                    sa.dbg("aa1c");
                }
                sa.dbg("create test txt3dmesh at %d ms", sa.GetTickCount()-tmtick);
            }
        }
        // Positions come from sm.getP only between beginGetP and endGetP.
        sm.beginGetP();
        if (texCube == 0) {
            Bitmap b=BmpUtils.LoadBmp("/sdcard/sky5b.jpg");
            texCube =g.getPlayer().getEglHelper().createTextureCube1x6(b);
        }
        g.getPlayer().getMcvRender();
        if(mMesh!=null) {
            float[] m=sm.getm1();
            sm.getm2();
            // The angle grows by one degree per call around the y axis, so the mesh turns
            // continuously.
            ma+=1;
            sm.matIdentiy(m);
            Matrix.rotateM(m,0,ma,0,1,0);
            TGtPos pl=sm.getP(),pt=sm.getP();
            pl.set(0,0.2f,1);pt.set(0,0,0);
            TGtPos scale=sm.getP();
            scale.set(1,1,1);
            g.getPlayer().getMcvRender().getCamera().setLook(pl.x, pl.y, pl.z, pt.x, pt.y, pt.z);
            g.getPlayer().getMcvRender().drawMesh(0,mMesh,null,0, m,scale, 0.3f,texCube,null, 3,0.95f,1,-1,0);
        }
        sm.endGetP();
    }

    void drawFactoryVer(){
        // The first call only records the start tick. The version text is drawn only after 10 s
        // have passed.
        if(beginFactoryTick==0){beginFactoryTick= sa.GetTickCount();return;}
        if(sa.GetTickCount()-beginFactoryTick<10*1000)return;
        mcsvr.drawFactoryVerMess();
    }
    private boolean mIsStopPlayer;

    void checkMcvShotTimeout(){
        long tick=sa.GetTickCount();
        synchronized (mcvShotList) {
            // The loop runs backwards so that remove(i) does not shift entries that have not been
            // visited yet. Entries with texid 0 are never removed here.
            for (int i = mcvShotList.size() - 1; i >= 0; i--) {
                // A shot expires once it is more than 1000 ms old. Its texture is freed before the
                // entry is dropped.
                if (mcvShotList.get(i).texid!=0&&tick - mcvShotList.get(i).tick > 1000) {
                    g.getEglHelper().freeTexture(mcvShotList.get(i).texid);
                    mcvShotList.get(i).texid=0;
                    sa.dbg("remove mcvshot "+mcvShotList.get(i).winno);
                    mcvShotList.remove(i);
                }
            }
        }
    }
    /**
     * The first entry matching winno is returned, or null if none matches.
     */
    TMcvShot findMcvShot(int winno){
        synchronized (mcvShotList) {
            for (int i = 0; i < mcvShotList.size(); i++)
                if (mcvShotList.get(i).winno==winno) return mcvShotList.get(i);
        }
        return null;
    }
    void DrawMcvForShot(GL10 gl){
        for(int i=0;i<m_mcvlist.size();i++){
            Mcv v;
            v=m_mcvlist.get(i);
            if(v!=null){
                // Each window is guarded on its own, so one window that throws does not stop the
                // others from drawing. The error is reported with code -2.
                try {
                    if(v.isStartOk())
                    {
                        if(mIsKeepLastSurface){
                            // mIsKeepLastSurface is static, and the first window that starts
                            // clears it for all players.
                            mIsKeepLastSurface=false;
                        }
                        v.drawToFBO();
                    }else if(!v.isStartFail2()) v.isStartFail();
                }catch (Exception e){e.printStackTrace();if(mcsvr!=null)mcsvr.onMcvError(v, -2, e);}
            }}
    }


}
