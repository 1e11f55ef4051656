package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import java.nio.Buffer;
import java.util.ArrayList;

public class McvPlayer implements UDPHelper.IUDPRecvFunc
{
        private boolean mIsNeedCopyRect;

        private int mCanvasWidth;
        private int mCanvasHeight;
        private int mTmpCanvasWidth;
        private int mTmpCanvasHeight;

        private Object mDrawLock = new Object();

        private ArrayList<Mcv> m_mcvlist;

        private RectF m_rt1;

        private EglHelper mEglHelper;
        private EglRender mMcvRender;

        private int mFBOTexId;
        int mTmpRotTexId;
        TGtRect mTmpSuv;

        private int mCanvasWidthAdd;

        private LedSet.TLedSet m_ledset;
        private long mFrameNo;

        private boolean mIsMcNet;
        boolean mIsHello;

        private LedSet.TDrawOffset mDrawAllOffset;
        private float mOutOffsetX;

        public static McBoxMgr mMcBoxMgr = new McBoxMgr();

        private int mIsNeedInitFBO1;
        private TGtRect mOutRectFBO1;

        TGtRect mCopySrcRect;
        TGtRect mCopyDestRect;

        public YXMgr mYXMgr;

        private McvVideoItem m_voutItem;

        Mcv3DLayer.TestFaceListener mTestFaceListener;

        SimpleTexPool mMeshTexPool;

        ArrayList<TMcvShot> mcvShotList = new ArrayList<TMcvShot>();

        Bitmap mBmpMcnet;
        int mBmpCanvasTexid;
        TGtRect mBmpMcnetRect;
        boolean mBmpMcnetNeedInit;
        boolean mBmpMcnetUpdate;

        public boolean mIsZoomOutRect;
        protected TGtRect mZoomOutRect;

        class TMcvShot {
                int winno;
                int texid;
                int width;
                int height;
                long tick;
                TGtRect outRect = new TGtRect();
                boolean isend;
        }

        /**
         * Replaces the shot for a window, or adds one if none exists. The shot owns its texid, and
         * the previous nonzero texture is freed before the new id is stored.
         */
        public void setMcvShot(int winno, int texid, int width, int height, TGtRect rect) {
                TMcvShot mcvShot = findMcvShot(winno);
                synchronized (mcvShotList) {
                        if (mcvShot == null) {
                                mcvShot = new TMcvShot();
                                mcvShot.winno = winno;
                                mcvShotList.add(mcvShot);
                        }

                        if (mcvShot.texid != 0) {
                                g.getEglHelper().freeTexture(mcvShot.texid);
                        }
                        sa.ps("set mcvshot " + winno);

                        // When the box manager is ready, its draw buffer and user output are
                        // backed up before the shot changes.
                        if (mMcBoxMgr != null) {
                                if (mMcBoxMgr.isInitOk()) {
                                        mMcBoxMgr.last_drawbuf = mMcBoxMgr.drawbuf;
                                        mMcBoxMgr.doBakUserOut();
                                }
                        }

                        mcvShot.texid = texid;
                        mcvShot.width = width;
                        mcvShot.height = height;
                        mcvShot.isend = false;
                        mcvShot.tick = sa.GetTickCount();
                        mcvShot.outRect.set(rect);
                }
        }

        /**
         * A non-null bitmap marks the texture for re-creation and upload on the next draw. Null
         * only stops further bitmap drawing; the texture is kept.
         */
        public void setDrawMcnet(Bitmap bmp) {
                synchronized (mDrawLock) {
                        this.mBmpMcnet = bmp;
                        if (this.mBmpMcnet != null) {
                                sa.ps("set draw mcnet start!!");
                                mBmpMcnetNeedInit = true;
                                mBmpMcnetUpdate = true;
                        } else {
                                sa.ps("set draw mcnet end!!");
                        }
                }
        }

        public Bitmap getBmpMcnet() {
                return mBmpMcnet;
        }

        public void setBmpMcnetNeedUpdate() {
                mBmpMcnetUpdate = true;
        }

        /**
         * Draws the bitmap onto the current GL target. It must run on the thread whose EGL context
         * is current.
         */
        void drawBmpCanvasMcnet() {
                if (mBmpMcnet == null) {
                        return;
                }
                // The texture is sized from the bitmap only here, so a bitmap of a new size needs
                // setDrawMcnet again, not just setBmpMcnetNeedUpdate.
                if (mBmpMcnetNeedInit) {
                        mBmpMcnetNeedInit = false;
                        if (mBmpCanvasTexid != 0) {
                                g.getEglHelper().freeTexture(mBmpCanvasTexid);
                        }
                        mBmpCanvasTexid = g.getEglHelper().createEmptyTex(mBmpMcnet.getWidth(), mBmpMcnet.getHeight());
                }

                if (mBmpCanvasTexid == 0) {
                        return;
                }

                float ox = 0;
                // On V1 or 70 hardware with the net output on, the bitmap is drawn one pixel to
                // the right.
                if ((isV1() || is70()) && mIsMcNet) {
                        ox = 1;
                }

                mBmpMcnetRect.set(ox, 0, mBmpMcnet.getWidth(), mBmpMcnet.getHeight());
                // The upload runs under mDrawLock so setDrawMcnet cannot set the flags halfway
                // through it.
                synchronized (mDrawLock) {
                        if (mBmpMcnetUpdate) {
                                sa.ps("d9:update bmp mcnet");

                                float w = 0;
                                float h = 0;

                                if (mCanvasWidth >= mBmpMcnet.getWidth()) {
                                        w = mBmpMcnet.getWidth();
                                        h = mCanvasHeight;
                                } else {
                                        w = mCanvasWidth;
                                        h = mBmpMcnet.getHeight();
                                }

                                g.getEglHelper().updateTexture(mBmpCanvasTexid, mBmpMcnet);
                                mBmpMcnetUpdate = false;
                        }
                }

                getMcvRender().setClipRect(null);
                getMcvRender().drawRect(mBmpCanvasTexid, mBmpMcnetRect, null, 0);
        }

        /**
         * Draws the bitmap to the main output and, when the net output is on, again to the second
         * output.
         */
        void onDrawBmpMcnet() {
                if (mBmpMcnet == null) {
                        return;
                }

                mFrameNo++;

                mEglHelper.setCurrentMain();

                BeginFrame();
                drawBmpCanvasMcnet();
                EndFrame();

                if (mIsMcNet) {
                        BeginFrame2();
                        drawBmpCanvasMcnet();
                        EndFrame2();
                }
        }

        float getOutOffsetX() {
                return mOutOffsetX;
        }

        int getCanvasWidthAdd() {
                return mCanvasWidthAdd;
        }

        boolean mIsShowPageTick;

        public void setShowPageTick(boolean bo) {
                mIsShowPageTick = bo;
        }

        public boolean getShowPageTick() {
                return mIsShowPageTick;
        }

        void test2(String cmd) {
        }

        long mHelloBeginTick;

        public void doHello() {
                mHelloBeginTick = sa.GetTickCount();
                mIsHello = true;
        }

        /**
         * Mode 1 carries a copy of the led set, so later changes by the caller do not affect it.
         * Mode 2 requests re-init without new settings.
         */
        public void setNeedInitFBO1(LedSet.TLedSet ledset) {
                if (m_ledset == null) {
                        m_ledset = new LedSet.TLedSet();
                }
                m_ledset.copyFrom(ledset);
                mIsNeedInitFBO1 = 1;
        }

        public void setNeedInitFBO1() {
                mIsNeedInitFBO1 = 2;
        }

        public McvVideoItem getVoutItem() {
                return m_voutItem;
        }

        public void setVoutItem(McvVideoItem item) {
                this.m_voutItem = item;
        }

        public void setTestFaceListener(Mcv3DLayer.TestFaceListener listener) {
                this.mTestFaceListener = listener;
        }

        public Mcv3DLayer.TestFaceListener getTestFaceListener() {
                return mTestFaceListener;
        }

        public SimpleTexPool getMeshTexPool() {
                if (mMeshTexPool == null) {
                        mMeshTexPool = new SimpleTexPool();
                }
                return mMeshTexPool;
        }

        /**
         * Paints the lock screen on the main output and, when the net output is on, on the second
         * output.
         */
        public void drawPlayLock() {
                mEglHelper.setCurrentMain();
                BeginFrame();
                drawPlayLock1();
                EndFrame();

                if (mIsMcNet) {
                        BeginFrame2();
                        drawPlayLock1();
                        EndFrame2();
                }
        }

        public void drawPlayLock1() {
                getMcvRender().setClipRect(null);
                getMcvRender().drawColor(null, -12582912);
                printState(sa.en2("\u8bd5\u7528\u671f\u7ed3\u675f\uff01\u8bf7\u8054\u7cfb\u4f9b\u5e94\u5546",
                                "Probation period expired! contact the supplier"), 16.0f, 16.0f, -8388608, -1);
        }

        // Redraws the FBO content rotated by the led set's angle
        void checkRotFBO1() {
                if (!mYXMgr.isInitOk()) {
                        return;
                }
                // A rotation of zero leaves the FBO as it is.
                if (mYXMgr.mLedSet == null || mYXMgr.mLedSet.rot == 0) {
                        return;
                }

                // The temp texture is created once at the temp canvas size and shared with
                // checkCopyRectFBO1.
                if (mTmpRotTexId == 0) {
                        mTmpRotTexId = g.getPlayer().getEglHelper().createEmptyTex(mTmpCanvasWidth, mTmpCanvasHeight, true);
                }
                if (mTmpRotTexId == 0) {
                        return;
                }

                // FBO1 is copied into the temp texture first, because it is both source and target
                // of the redraw.
                bindFBO1();
                g.getEglHelper().createTexFromFBO(mTmpCanvasWidth, mTmpCanvasHeight, mTmpRotTexId, 0, 0,
                                mTmpCanvasWidth, mTmpCanvasHeight, false, true);

                float rot = mYXMgr.mLedSet.rot;
                m_rt1.set(0, 0, mTmpCanvasWidth, mTmpCanvasHeight);
                // The V range 1 to 0 flips the copied texture back upright.
                mTmpSuv.set(0, 1, 1, 0);
                getMcvRender().drawColor(m_rt1, -16777216);

                // Integer division, so an odd width rounds down: 1921 gives a center of 960.
                float cx = mTmpCanvasWidth / 2;
                float cy = mTmpCanvasHeight / 2;
                getMcvRender().drawRectAngle(mTmpRotTexId, m_rt1, mTmpSuv, 0, rot, 0.5f, 0.5f, cx, cy, 1.0f, 1.0f, 1.0f);
        }

        /**
         * Only draws the ball effect when the current page of the first Mcv uses effect 3. An
         * empty list throws from get(0).
         */
        void checkBallFBO1() {
                if (!mYXMgr.isInitOk()) {
                        return;
                }
                if (mMcBoxMgr == null) {
                        return;
                }

                Mcv mcv = m_mcvlist.get(0);
                if (mcv == null) {
                        return;
                }

                McvPage page = mcv.getCurPage();
                if (page == null) {
                        return;
                }
                if (page.effect != 3) {
                        return;
                }

                mMcBoxMgr.drawBall(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, mcv);
        }

        void checkCopyRectFBO1() {
                // The box copy check runs even when no copy rect is pending.
                if (isMcBox()) {
                        g.getMcBoxMgr().checkCopyRectForYX();
                }
                if (!mIsNeedCopyRect) {
                        return;
                }

                if (mTmpRotTexId == 0) {
                        mTmpRotTexId = g.getPlayer().getEglHelper().createEmptyTex(mTmpCanvasWidth, mTmpCanvasHeight, true);
                }
                if (mTmpRotTexId == 0) {
                        return;
                }

                bindFBO1();
                g.getEglHelper().createTexFromFBO(mTmpCanvasWidth, mTmpCanvasHeight, mTmpRotTexId, 0, 0,
                                mTmpCanvasWidth, mTmpCanvasHeight, false, true);

                // source rect in texture coordinates, flipped vertically
                mTmpSuv.set(mCopySrcRect);
                // Pixels become 0..1 texture units; a 192-pixel left edge on a 1920-wide canvas
                // becomes 0.1.
                mTmpSuv.mul(1.0f / mTmpCanvasWidth, 1.0f / mTmpCanvasHeight);
                mTmpSuv.insy1();
                getMcvRender().drawRect(mTmpRotTexId, mCopyDestRect, mTmpSuv, 0);
        }

        /**
         * Null resets the offset to identity: scale 1, shift 0.
         */
        public void setOutRectFBO1(TGtRect rect) {
                if (rect == null) {
                        mOutRectFBO1 = null;
                        mDrawAllOffset.sx = 1;
                        mDrawAllOffset.sy = 1;
                        mDrawAllOffset.dx = 0;
                        mDrawAllOffset.dy = 0;
                        return;
                }

                if (mOutRectFBO1 == null) {
                        mOutRectFBO1 = new TGtRect();
                }
                mOutRectFBO1.set(rect);

                // With no canvas size yet the rect is stored, but the offset keeps its old values.
                if (mTmpCanvasWidth == 0) {
                        return;
                }

                float w = rect.width();
                float h = rect.height();
                // Scale is the output size over the canvas size; a 960-wide rect on a 1920 canvas
                // gives sx = 0.5.
                mDrawAllOffset.sx = w / mTmpCanvasWidth;
                mDrawAllOffset.sy = h / mTmpCanvasHeight;
                mDrawAllOffset.dx = rect.left;
                mDrawAllOffset.dy = rect.top;
        }

        /**
         * Returns null before FBO1 exists. Otherwise the FBO size is fitted into width by height,
         * keeping its aspect ratio.
         */
        public Bitmap createScreenShot(int width, int height) {
                if (getFBOTexId() == 0) {
                        return null;
                }

                int texid = getFBOTexId();
                int w = (int) sa.getFitWidth(getFBO1Width(), getFBO1Height(), width, height);
                int h = (int) sa.getFitHeight(getFBO1Width(), getFBO1Height(), width, height);
                return getEglHelper().saveTextureToBitmap(texid, w, h, false, false);
        }

        boolean mIsOutStepInfo;

        static class TOutStepInfo {
                Buffer vbuf;
                int facecount;
                TGtRect outRect = new TGtRect();
                int stepnum = 16;
                int wrapnum = 2;
        }

        TOutStepInfo mOutStepInfo;

        int mOutWrapNum;
        int mOutStepNum;

        /**
         * Only records the layout and turns the stepped output on; the mesh is built at draw time.
         */
        void setOutStep(int wrapnum, int stepnum) {
                sa.ps("player open dazhe: %d %d", wrapnum, stepnum);
                mOutWrapNum = wrapnum;
                mOutStepNum = stepnum;
                mIsOutStepInfo = true;
        }

        // Rebuilds the per-line triangle mesh when the output rect or step layout changes
        void drawOutStepLine(int textureid, TGtRect destRect, TGtRect srcRect, int stepnum, int wrapnum) {
                if (destRect == null) {
                        return;
                }

                int h = (int) destRect.height();
                int w = (int) destRect.width();

                boolean isOk = mOutStepInfo != null && mOutStepInfo.outRect.equals(destRect, 0.01f);
                if (isOk) {
                        if (stepnum != mOutStepInfo.stepnum)
                                isOk = false;
                        else if (wrapnum != mOutStepInfo.wrapnum)
                                isOk = false;
                }

                if (!isOk) {
                        if (mOutStepInfo != null && mOutStepInfo.vbuf != null)
                                mOutStepInfo.vbuf.clear();

                        if (mOutStepInfo == null)
                                mOutStepInfo = new TOutStepInfo();

                        // Each destination row is one pixel tall and drawn as two triangles, so
                        // the face count is twice the truncated height; a 100.6-pixel rect gives
                        // 100 rows and 200 faces.
                        int facecount = h * 2;
                        ArrayList<TGtTrangle> dftlist = new ArrayList<TGtTrangle>();
                        ArrayList<TGtTrangle> suvlist = new ArrayList<TGtTrangle>();
                        TGtTrangle dft0;
                        TGtTrangle suv0;

                        float unith = srcRect.height() / h;
                        float left = srcRect.left;
                        float right = srcRect.right;

                        float t;

                        // A wrapnum or stepnum of zero makes wn zero, and the integer divide below
                        // throws ArithmeticException.
                        int wn = wrapnum * stepnum;//打折的宽度

                        // hn0 is the number of bands of wn rows, rounded up so a partial last band
                        // is still visited; h = 10 with wn = 4 gives 3 bands.
                        int hn0 = h / wn;
                        if (h % wn != 0)
                                hn0++;

                        int hn;
                        int wr;
                        int st;
                        boolean IsEnd = false;

                        for (int i = 0; i < hn0; i++) {
                                for (st = 0; st < stepnum; st++) {
                                        for (wr = 0; wr < wrapnum; wr++) {
                                                // Destination row walks st-major while the source
                                                // row below walks wr-major. With stepnum = 2 and
                                                // wrapnum = 2, destination rows 0,1,2,3 take source
                                                // rows 0,2,1,3.
                                                hn = i * wn + st * wrapnum + wr;
                                                // hn only grows inside a band, so once it passes the
                                                // last row every later row would too, and both outer
                                                // loops stop.
                                                if (hn >= h) {
                                                        IsEnd = true;
                                                        break;
                                                }

                                                dft0 = new TGtTrangle();
                                                // First triangle of the row: top-right, top-left,
                                                // bottom-left. Its texture triangle below uses the
                                                // same corner order.
                                                dft0.set(destRect.right, hn + destRect.top, destRect.left, hn + destRect.top, destRect.left, hn + 1 + destRect.top);
                                                dftlist.add(dft0);

                                                // The source row offset is scaled by unith, the
                                                // source height per destination row, then shifted by
                                                // srcRect.top.
                                                t = (i * wn + wr * stepnum + st) * unith + srcRect.top;

                                                suv0 = new TGtTrangle();
                                                suv0.set(right, t, left, t, left, t + unith);
                                                suvlist.add(suv0);

                                                dft0 = new TGtTrangle();
                                                // Second triangle of the row: top-right,
                                                // bottom-left, bottom-right. Together the two cover
                                                // the full row.
                                                dft0.set(destRect.right, hn + destRect.top, destRect.left, hn + 1 + destRect.top, destRect.right, hn + 1 + destRect.top);
                                                dftlist.add(dft0);

                                                suv0 = new TGtTrangle();
                                                suv0.set(right, t, left, t + unith, right, t + unith);
                                                suvlist.add(suv0);
                                        }

                                        if (IsEnd)
                                                break;
                                }

                                if (IsEnd)
                                        break;
                        }
                        mOutStepInfo.vbuf = g.getPlayer().getMcvRender().createVertexBufferT(facecount, dftlist, suvlist);
                        mOutStepInfo.facecount = facecount;

                        mOutStepInfo.stepnum = stepnum;
                        mOutStepInfo.wrapnum = wrapnum;
                        mOutStepInfo.outRect.set(destRect);
                }

                // The mesh is drawn against the full canvas size, so destRect is in canvas pixels.
                getMcvRender().drawTrangleList(textureid, mOutStepInfo.vbuf, 0, mOutStepInfo.facecount, mCanvasWidth, mCanvasHeight, 0, 0);
        }

        /**
         * Logs each destination row with its source row, using the same index formulas as
         * drawOutStepLine.
         */
        static void testStepLine(int height, int stepnum, int wrapnum) {
                int i = 0;
                int st, wr;
                int h = height;
                int wn = wrapnum * stepnum;//打折的宽度

                int hn0 = h / wn;

                if (h % wn != 0)
                        hn0++;

                sa.ps("-------test 发送卡打折输出-----------------");

                for (i = 0; i < hn0; i++) {
                        for (st = 0; st < stepnum; st++) {
                                for (wr = 0; wr < wrapnum; wr++) {
                                        sa.ps("[%d]src=%d", i * wn + st * wrapnum + wr, (i * wn + wr * stepnum + st));
                                }
                        }
                }
        }

        /**
         * Draws FBO1 flipped upright into the zoom rect.
         */
        public void drawFBOZoom() {
                mTmpSuv.set(0, 1, 1, 0);
                mMcvRender.drawRect(mFBOTexId, mZoomOutRect, mTmpSuv, 0);
        }

        /**
         * Null turns zoom off and keeps the last rect. mZoomOutRect must be non-null for the set
         * call.
         */
        public void setZoomOutRect(TGtRect rect) {
                if (rect == null) {
                        mIsZoomOutRect = false;
                        return;
                }
                mIsZoomOutRect = true;
                mZoomOutRect.set(rect);
        }

        void ds1(String s) {
        }

        void resetMcnetSend() {
        }

        void syncSwap() {
        }

        static class TTmpText {
                int tag;
                int playtimeAll;
                int playCountAll;
                int left, top, width, height;
                int borderwidth;
                int bordercolor;
                int fontcolor;
                int backmode;
                int backcolor;
                int alignx;//对齐方式
                int aligny;
                float playtime;//播放时间
                int wrap;//换行模式
                int speedLevel; // 显示速度
                int drawmode;
                String aniMode;// 播放动画
                float fontsize;
                int[] res;
                String txt;

                /**
                 * res is shared by reference, not cloned. playCountAll is not copied.
                 */
                public void copyFrom(TTmpText from) {
                        this.tag = from.tag;
                        this.playtimeAll = from.playtimeAll;
                        this.left = from.left;
                        this.top = from.top;
                        this.width = from.width;
                        this.height = from.height;
                        this.borderwidth = from.borderwidth;
                        this.bordercolor = from.bordercolor;
                        this.fontsize = from.fontsize;
                        this.fontcolor = from.fontcolor;

                        this.backmode = from.backmode;
                        this.backcolor = from.backcolor;
                        this.alignx = from.alignx;
                        this.aligny = from.aligny;
                        this.playtime = from.playtime;
                        this.wrap = from.wrap;
                        this.speedLevel = from.speedLevel;
                        this.drawmode = from.drawmode;
                        this.res = from.res;
                        this.aniMode = from.aniMode;
                        this.txt = from.txt;
                }
        }

        class TShowMessage {
                String msg;
                int timeout;
        }

        static class TDviHead {
                int boxno;//盒子编号

                long vmin;
                long vmax;
        }

        /**
         * Runs its own Looper so Choreographer.getInstance binds to this thread. Choreographer
         * throws on a thread without a Looper.
         */
        private class VSyncThread extends Thread implements Choreographer.FrameCallback {

                private Handler mHandler = null;
                private Looper mLooper = null;
                private int mStop = 0;

                @Override
                public void run() {
                        {setName("vs");
                                Looper looper = mLooper;
                        }
                        sa.pid( "vs Thread");
                        Looper.prepare();
                        mLooper = Looper.myLooper();
                        mHandler = new Handler(mLooper);
                        cg = Choreographer.getInstance();
                        sa.pid( "vs1");
                        // Frame callbacks fire once, so doFrame re-posts itself for every frame.
                        cg.postFrameCallback(this);
                        Looper.loop();
                        sa.ps("vs exit!!");
                        // Reached after Stop quits the looper; the pending callback and messages
                        // are dropped here.
                        cg.removeFrameCallback(this);
                        cg = null;
                        if (mHandler != null) {
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler = null;
                        }
                }
        Choreographer cg = null;
        Object crVSync = new Object();

        /**
         * The callback is posted through the handler so Choreographer is touched only on its own
         * thread. mHandler is null until run has started.
         */
        public void doresume() {
                sa.ps("resume vs");
                mStop = 0;

                        mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                                if (cg != null) {
                                        sa.ps("resume vs1");
                                        cg.postFrameCallback(VSyncThread.this);
                                }
                        }

                });
        }

        public void dopause() {
                sa.ps("pause vs");
                mStop = 1;
                mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                                if (cg != null) {
                                        sa.ps("pause vs2");
                                        cg.removeFrameCallback(VSyncThread.this);
                                }
                        }
                });
        }

        /**
         * mStop is set before quitting so a doFrame already queued returns without re-posting. The
         * 30 ms sleep gives it time to run.
         */
        public void Stop() {
                sa.pid( "vs3");

                if (mLooper != null) {
                        try {

                                mStop = 1;
                                cg.removeFrameCallback(VSyncThread.this);
                                sleep(30);

                                mLooper.quit();

                                mLooper = null;

                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
        }

                private long mSendVSyncCount;

                @Override
                public void doFrame(long frameTimeNanos) {
                        if (mStop != 0) {
                                sa.ps("vs stop");
                                return;
                        }
                        if (g.getPlayer() != null) {
                                g.getPlayer().doFrame(frameTimeNanos);
                        }

                        // Checked again because a pause can arrive while the player draws the
                        // frame.
                        if (mStop == 0)
                                cg.postFrameCallback(this);
                }
        }

        void refreshCanvas() {
        }

        static class TGetSyncPos {
                String fromIP;
                int boxno;
                long sendtick;
                int state;
        }

        /**
         * Fixed tables of 64 entries, so indexes must stay below 64.
         */
        static class TmpSwapData {
                long[] v = new long[64];
                long[] b = new long[64];
                int[] a = new int[64];
                int[] oldno = new int[64];
                int[] boxno = new int[64];
        }

        static class MotionPara {
                int mode;
                int type;
                int duration;// 运动时间
                int maxfps;// 最高的刷新率
                int col;
                int step;
                int colwidth;// 每个屏的宽度
                int colheight;// 每个屏的高度
        }

        public static class MotionInfo {
                float x0;
                float y0;
                float outx0;
                float outy0;
                float angle;
        }

        interface VsyncListener {
                void onVsync(long frameTimeNanos);
        }
}
