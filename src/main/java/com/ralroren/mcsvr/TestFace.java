/*
 * Follows one face across detection frames and moves a camera eye to track it. Rectangles arrive
 * either as a UDP text message or as an array; both paths cap the count at five, fill mTmpRectList
 * and call procTestInfo. procTestInfo picks the face nearest the last tracked one, or the tallest,
 * rejects jumps of a third of the preview size, and stores the face in a five-slot ring. Once
 * three samples exist, updateLook1 averages recent entries and rebuilds mLook.eye from the
 * starting lookat along the camera's look, right and up axes. updateLook and updateUserLook both
 * lock on this object, so a copy never sees a half-built eye.
 */
package com.ralroren.mcsvr;

//人脸追踪
public class TestFace {
    TGtRect m_rt = new TGtRect();
    int facecount;
    private boolean mIsInitCameraOffset;
    float prevwidth;
    float prevheight;
    int m_lastfacecount;//上一次接收的人脸计数
    float m_lastx0, m_lasty0;
    float m_lastFaceW, m_lastFaceH;//人脸宽度、高度
    int m_movemode = 1;
    /**
     * m_reclist is a ring: m_rechead is the next slot to write, and m_reccount counts filled slots
     * up to this size.
     */
    final int MaxRecFaceCount = 5;
    int m_reccount;
    int m_rechead;
    RecFaceInfo m_reclist[] = new RecFaceInfo[MaxRecFaceCount];
    /**
     * Message keys for faces one to five; index i here fills mTmpRectList[i].
     */
    String[] keyface = {"face1", "face2", "face3", "face4", "face5"};
    /**
     * Allocated on first use with five rects, which are then reused every frame.
     */
    TGtRect[] mTmpRectList;
    TGtRect mSelectFace = new TGtRect();//选择的脸
    int mSkipCount;
    TGtPos mCameraLookToEye = new TGtPos();
    TGtPos lookat0 = new TGtPos();
    TGtPos eye0 = new TGtPos();
    /**
     * Together with mCameraLookToEye, these axes are computed once in the constructor from the
     * initial look and are the basis for every eye placement in updateLook1.
     */
    TGtPos mCameraRight = new TGtPos();
    TGtPos mCameraUp = new TGtPos();
    TGtPos mCameraPos=null;
    /**
     * When true, updateLook1 keeps the starting look length looklen0 instead of deriving a
     * distance from the face size.
     */
    boolean mIsLockLookLen = true;//锁定距离
    float looklen0;
    /**
     * Used only by updateLook_old, as the fixed depth and height of the eye over lookat.
     */
    float eye_dz;
    float eye_dy;
    /**
     * The eye from the previous update, kept only to log large jumps.
     */
    TGtPos mLastEye = new TGtPos();

    /**
     * Keeps its own McBoxLook filled by copyFrom. The lines after the copy read the parameter,
     * which shadows the field, so the starting eye, lookat, length and axes come from the caller's
     * look.
     */
    public TestFace(McBoxMgr.McBoxLook mLook, TGtPos pos) {
        this.mLook = new McBoxMgr.McBoxLook();
        this.mLook.copyFrom(mLook);
        if(pos != null) {
            mCameraPos = new TGtPos(pos);//设置相机位置
        }
        //设置垂直和深度
        eye_dz = mLook.eye.z - mLook.lookat.z;
        eye_dy = mLook.eye.y - mLook.lookat.y;
        looklen0 = mLook.getLookLen();
        eye0.set(mLook.eye);
        lookat0.set(mLook.lookat);
        mLook.calcLookDir(mCameraLookToEye, mCameraRight, mCameraUp);
        // All five ring slots are created up front, so procTestInfo only overwrites them.
        for(int i=0;i< MaxRecFaceCount;i++) {
            m_reclist[i] = new RecFaceInfo();
        }

    }

    static class RecFaceInfo {
        float facewidth;
        float x0, y0;
    };

    /**
     * Empties the ring and forgets the last face. m_lastx0 and the related fields stay as they
     * are, but they are read only while m_lastfacecount is above 0.
     */
    void reset() {
        m_reccount = 0;
        m_rechead = 0;
        m_lastfacecount = 0;

    }
    private McBoxMgr.McBoxLook mLook;//用户设置
    /**
     * Copies the tracked look into the caller's object under the same lock that updateLook holds.
     */
    public void updateUserLook(McBoxMgr.McBoxLook look) {
        if(this.mLook == null) return;
        if(look == null) return;
        synchronized (this) {
            look.copyFrom(this.mLook);
        }
    }

    /**
     * Reads the width, the height and the count, then up to five rects under face1..face5. A count
     * of 0 clears m_lastfacecount, so the next frame chooses a face afresh; a count above five is
     * cut to five.
     */
    void onRecvTestFaceInfo(String testFaceInfo) {
        prevwidth = UDPHelper.getFloat(testFaceInfo,"width" );
        prevheight = UDPHelper.getFloat(testFaceInfo,"height" );
        //获取人脸
        facecount = UDPHelper.getInt(testFaceInfo,"facecount" );
        if(facecount == 0) {
            int lastfacecount = m_lastfacecount;
            m_lastfacecount = 0;
            return;
        }
        else if(facecount > 5) facecount = 5;
        if(mTmpRectList == null) {
            mTmpRectList = new TGtRect[5];
            for(int i=0;i<5;i++) mTmpRectList[i] = new TGtRect();
        }
        for(int idx=0;idx<facecount;idx++) {
            String key = keyface[idx];
            UDPHelper.getRect(mTmpRectList[idx],testFaceInfo, key, false);
        }
        procTestInfo();
    }

    /**
     * Same flow as onRecvTestFaceInfo, but the faces come from an array, which must hold at least
     * min(facecount, 5) entries.
     */
    void onRecvTestInfo(int nWidth, int nHeight, int facecount, TGtRect[] faces) {
        prevwidth = nWidth;
        prevheight = nHeight;
        this.facecount = facecount;
        //获取人脸
        if(this.facecount == 0) {
            int lastfacecount = m_lastfacecount;
            m_lastfacecount = 0;
            return;
        }
        else if(this.facecount > 5) this.facecount = 5;
        if(mTmpRectList == null) {
            mTmpRectList = new TGtRect[5];
            for(int i=0;i<5;i++) mTmpRectList[i] = new TGtRect();
        }
        for(int idx = 0; idx<this.facecount; idx++) {
            mTmpRectList[idx].set(faces[idx]);
        }
        procTestInfo();
    }

    void procTestInfo() {
        if(facecount == 0) return;
        //选择脸
        int bestidx = -1;
        //暂用逻辑：靠近上次的位置
        if(m_lastfacecount > 0 ) {
            //单人脸，因为移动范围不大，可以使用距离法
            if(facecount == 1) {
                TGtRect pf0 = mTmpRectList[0];
                float x0 = pf0.centerX();
                float y0 = pf0.centerY();
                float D = sm.getLength(x0,y0,m_lastx0,m_lasty0);
                //快速判定是否匹配
                if (Math.abs(x0 - m_lastx0) > m_lastFaceW
                        || Math.abs(y0 - m_lasty0) > m_lastFaceH) {
                        sa.ps("TestFace： Found Step!!!! skip:"+mSkipCount);
                        mSkipCount++;
                        if(mSkipCount <=1) {
                            //只跳过一次
                            return;
                        }
                }
            }
            else {
                //多人使用最近距离法，缺点是如果两人距离过近会相互抢
                float bestD1 = 0;
                for (int idx = 0; idx < facecount; idx++) {
                    TGtRect pf0 = mTmpRectList[idx];
                    float x0 = pf0.centerX();
                    float y0 = pf0.centerY();
                    float D = sm.getLength(x0, y0, m_lastx0, m_lasty0);
                    if (bestidx < 0 || D < bestD1) {
                        bestidx = idx;
                        bestD1 = D;
                    }
                }
            }
        }
        //选择脸最大
        if(bestidx < 0) {
            if(facecount == 1) bestidx = 0;
            else {
                float bestfacew = 0;
                int bestface = -1;
                for(int idx=0;idx<facecount;idx++) {
                    TGtRect pt = mTmpRectList[idx];
                    float facew = pt.bottom - pt.top;
                    if (bestface < 0 || facew > bestfacew) {
                        bestface = idx;
                        bestfacew = facew;
                    }
                }
                bestidx = bestface;
                sa.ps("TestFace: change to %f,%f idx=%d",
                        mTmpRectList[bestface].centerX(),
                        mTmpRectList[bestface].centerY(),bestidx);
            }
        }
        if(bestidx < 0) {
            return;
        }
        // An accepted face ends any skip run, so the next large single-face move is skipped once
        // again.
        mSkipCount = 0;
        TGtRect m_rt = this.m_rt;
        m_rt.set(mTmpRectList[bestidx]);
        mSelectFace.set(m_rt);
        float x0 = m_rt.centerX();
        float y0 = m_rt.centerY();
        //检测步骤(上次接收是否有人脸）
        if ((m_lastfacecount > 0) && (Math.abs(x0 - m_lastx0) >= prevwidth/3
                || Math.abs(y0 - m_lasty0) >= prevheight/3)) {
            sa.ps("TestFace: reset 1");
            reset();//偏移太大，从头开始
            m_lastfacecount = 0;
            return;
        }
        //记录人脸数据
        float w = m_rt.width();
        float h = m_rt.height();

        // Overwrites the slot at the head, moves the head forward with wraparound, and lets the
        // count grow until it stays at five.
        RecFaceInfo r = m_reclist[m_rechead];
        m_rechead++;
        if(m_rechead >= MaxRecFaceCount) m_rechead = 0;
        if(m_reccount < MaxRecFaceCount) {
            m_reccount++;
        }
        r.facewidth = w;
        r.x0 = x0;
        r.y0 = y0;
        // Only logs. Before tracking starts, m_lastx0 can be stale, so this can fire with no other
        // effect.
        if (Math.abs(x0 - m_lastx0) >= prevwidth/3
                || Math.abs(y0 - m_lasty0) >= prevheight/3) {
            sa.ps("face step !!!!");
        }
        //设置脸参数
        if (m_reccount >= 3) {
            m_lastfacecount = facecount;
            m_lastx0 = x0;
            m_lasty0 = y0;
            m_lastFaceW = w;
            m_lastFaceH = h;
            //计算，更新相机
            updateLook();
        }
    }

    /**
     * Builds the eye from the current lookat plus eye_dz and eye_dy when the length is locked, and
     * scales x by 1.5 otherwise.
     */
    void updateLook_old() {
        if(m_reccount == 0) return;
        if(mLook == null) return;
        int idx;
        int i;
        //Look位置
        //获取x0,y0
        int count = 0;
        float x0 = 0;
        float y0 = 0;
        for(i=m_reccount-1;i>=0;i--) {
            idx = (m_rechead+i) % m_reccount;
            RecFaceInfo r = m_reclist[idx];
            x0 += r.x0;
            y0 += r.y0;
            count++;
            if(count >= 2) break;//2次
        }
        if(count == 0) return;
        x0 /= count;
        y0 /= count;
        //获取人脸宽度
        float recWidth = 0;
        count = 0;
        for(i=m_reccount-1;i>=0;i--) {
            idx = (m_rechead+i) % m_reccount;
            RecFaceInfo r = m_reclist[idx];
            recWidth += r.facewidth;
            count++;
            if(count >= 5) break;//5次
        }
        if (count == 0) return;
        recWidth /= count;
        //计算fov (取小垂直，取大水平）
        float ratio = prevwidth/prevheight;
        float fon;
        if(prevwidth > prevheight) {
            //定水平角
            float fovX = sm.a2r(mLook.fov);
            fon = fovX;
            Math.atan(ratio*Math.tan(fovX/2));
        }
        else {
            //定竖直角
            float fovY = sm.a2r(mLook.fov);
            fon = (float) Math.atan(prevheight / prevwidth * Math.tan(fovY / 2)) * 2;
        }
        float deepz = (float) ((prevheight/2) / Math.tan(fon / 2));
        //计算绝对位置(z用深度)
        float camy = 0;
        float dx = x0 - prevwidth/2;
        float dy = -(y0 - prevheight/2);
        float angx = (float) Math.atan(dx/deepz);
        float angy = (float) Math.atan(dy/deepz);
        float anglook = (float) Math.atan(recWidth/2/deepz);

        float lookLen=0;
        float mDash3 = 0.12f;
        float mTestZoom = 0.5f;
        lookLen = deepz * mDash3/recWidth + mTestZoom;;

        TGtPos lookat = mLook.lookat;
        TGtPos eye = mLook.eye;
        if(mIsLockLookLen) {
            lookLen = eye_dz;
            camy = eye_dy;
        }
        if(!m_isiniteye) {
            m_isiniteye = true;
            m_eye0 = eye;
        }
        float k= 1;
        if(mIsLockLookLen) k = 1;
        else k = 1.5f;

        eye.set(lookat);
        eye.z += lookLen;
        eye.y += camy;
        eye.x += lookLen*Math.tan(angx)*k;
        eye.y += lookLen*Math.tan(angy)*1;

    }

    /**
     * Holds the lock on this object while the eye is rebuilt, so updateUserLook copies only a
     * finished eye.
     */
    void updateLook() {
        synchronized (this) {
            updateLook1();
        }
    }

    void updateLook1() {
        if(m_reccount == 0) return;
        if(mLook == null) return;
        //Look位置
        //获取x0,y0
        int count = 0;
        float x0 = 0;
        float y0 = 0;
        int idx;
        int i;
        // Walks from the newest sample backward: idx = (m_rechead + i) % m_reccount. Full ring
        // with head 2: i=4 gives slot 1, the newest, then i=3 gives slot 0. With three samples and
        // head 3: i=2 gives 2, then i=1 gives 1. The two newest centres are averaged.
        for(i=m_reccount-1;i>=0;i--) {
            idx = (m_rechead+i) % m_reccount;
            RecFaceInfo r = m_reclist[idx];
            x0 += r.x0;
            y0 += r.y0;
            count++;
            if(count >= 2) break;//2次
        }
        if(count == 0) return;
        x0 /= count;
        y0 /= count;
        //获取人脸宽度
        float recWidth = 0;
        count = 0;
        for(i=m_reccount-1;i>=0;i--) {
            idx = (m_rechead+i) % m_reccount;
            RecFaceInfo r = m_reclist[idx];
            recWidth += r.facewidth;
            count++;
            if(count >= 5) break;//5次
        }
        if (count == 0) return;
        recWidth /= count;
        // With no camera set, both gains stay 1 and no mounting offset is subtracted.
        CameraSet cameraSet = g.getMcsvr().getCameraSet();
        //计算fov (取小垂直，取大水平）
        float ratio = prevwidth/prevheight;
        float fon;
        if(prevwidth > prevheight) {
            //定水平角
            float fovX = sm.a2r(mLook.fov);
            fon = fovX;
            Math.atan(ratio*Math.tan(fovX/2));
        }
        else {
            //定竖直角
            float fovY = sm.a2r(mLook.fov);
            fon = (float) Math.atan(prevheight / prevwidth * Math.tan(fovY / 2)) * 2;
        }
        // Pixel distance to the image plane, so a pixel offset d maps to the angle atan(d/deepz).
        // Example: prevheight 480 and fon 60° give 240/tan 30° ≈ 415.7.
        float deepz = (float) ((prevheight/2) / Math.tan(fon / 2));
        //计算绝对位置(z用深度)
        float dx = x0 - prevwidth/2;
        // Negated because image y grows downward, while a positive angy means up.
        float dy = -(y0 - prevheight/2);
        float angx = (float) Math.atan(dx/deepz);
        float angy = (float) Math.atan(dy/deepz);
        float anglook = (float) Math.atan(recWidth/2/deepz);

        float lookLen=0;
        float mDash3 = 0.12f;
        float mTestZoom = 0.5f;
        // A larger face gives a shorter distance. Example: deepz 415.7 and recWidth 100 give
        // 415.7*0.12/100 + 0.5 ≈ 1.0.
        lookLen = deepz * mDash3/recWidth + mTestZoom;;

        TGtPos lookat = mLook.lookat;
        TGtPos eye = mLook.eye;
        if(mIsLockLookLen) lookLen = looklen0;
        //eye = lookat0 + 视线方向*lookLen + 右方向*dx1 + 上方向*dy1
        float kky = 1, kkx = 1;
        if(cameraSet != null) {
            kkx = cameraSet.fkx;
            kky = cameraSet.fky;
        }
        //锁定距离时调整系数
        if(mIsLockLookLen) {
            if(g.getPlayer().isMcBox()) {
                float k = 1.4f;
                kkx *= k;
            }
            else {
                float k = 0.7f;
                kkx *= k;
                kky *= k;
            }
        }
        // The eye starts from lookat0 each time rather than from its last value, so offsets do not
        // add up across frames.
        eye.set(lookat0);
        // Every early return comes before beginGetP, so each call reaches the matching endGetP at
        // the end.
        sm.beginGetP();
        TGtPos p1 = sm.getP();//dlen方向
        TGtPos p2 = sm.getP();//x方向
        TGtPos p3 = sm.getP();//y方向
        float dx1 = 0;
        float dy1 = 0;
        p1.set(mCameraLookToEye);
        p1.mul(lookLen);
        // Example: lookLen 1, angx 13.5° (tan ≈ 0.24) and kkx 1 give dx1 ≈ 0.24 along the right
        // axis.
        dx1 = (float) ((lookLen*Math.tan(angx))*kkx);
        dy1 = (float) ((lookLen*Math.tan(angy))*kky);
        //减去摄像头偏移
        if(cameraSet != null) {
            dx1 -= (float) (lookLen*Math.tan(cameraSet.faceOffsetX)*kkx);
            dy1 -= (float) (lookLen*Math.tan(cameraSet.faceOffsetY)*kky);
        }
        p2.set(mCameraRight);
        p2.mul(dx1);
        p3.set(mCameraUp);
        p3.mul(dy1);
        eye.add(p1);
        eye.add(p2);
        if(g.getPlayer().isMcBox()) {
            eye.add(p3);
        }
        else {
            eye.add(p3);
        }

        // Logs when the eye moves more than 0.3 since the previous update.
        float dlen2 = sm.getAbsLength(eye, mLastEye);
        if(dlen2 > 0.3)sa.ps("ERROR Test Face: dlen=%f eye=%s  last=%s !!!!", dlen2, eye.getRem(), mLastEye.getRem());
        mLastEye.set(eye);
        sm.endGetP();
    }

    /**
     * Read and written only by updateLook_old.
     */
    boolean m_isiniteye = false;
    TGtPos m_eye0 ;
}
