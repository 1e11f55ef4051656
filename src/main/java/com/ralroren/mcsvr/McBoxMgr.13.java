package com.ralroren.mcsvr;
import android.graphics.PointF;
import java.util.ArrayList;

public class McBoxMgr {

    public static class McBoxInfo {
        public String boxname;
        public long mac;
        public String model;
        public McBoxSize size3;
    }

    static McBoxInfo mUploadBoxInfo = null;

    /**
     * Only one static instance is kept and overwritten. The caller's size3 object is never stored:
     * a null gives a null size3, otherwise a new McBoxSize is filled by setsize.
     */
    public static void setUploadBoxInfo(String model, McBoxSize size3, String boxname, long mac) {
        if (mUploadBoxInfo == null) mUploadBoxInfo = new McBoxInfo();
        mUploadBoxInfo.boxname = boxname;
        mUploadBoxInfo.mac = mac;
        mUploadBoxInfo.model = model;
        mUploadBoxInfo.size3 = new McBoxSize();
        if (size3 == null) mUploadBoxInfo.size3 = null;
        else mUploadBoxInfo.size3.setsize(size3);
    }

    public static McBoxInfo getUploadBoxInfo() {
        return mUploadBoxInfo;
    }

    public static int mcboxtype = 1;
    public static int ZOOM_MODE = 0;

    public McBoxModel model_box = null;
    public McBoxModel model_mcv = null; //当前画面模型
    //旧格式画面布局
    McBoxModel m_oldmodel = null;

    public static McBoxLook getInvLook(McBoxLook look, String model)
    {
        McBoxLook inv = new McBoxLook();
        inv.fov = look.fov;
        inv.eye = new TGtPos();
        inv.lookat = new TGtPos();
        //new eye = 2*lookat - eye
        sm.beginGetP();
        inv.lookat.set(look.lookat);
        TGtPos ve = sm.getP();
        ve.set(look.eye);
        ve.sub(look.lookat);
        inv.eye.set(look.lookat);
        inv.eye.sub(ve);
        sm.endGetP();
        // Only BF6 keeps 'T' and 'D' faces. Other models drop them before getFaceInv. A null model
        // or face throws here.
        if(model.equals("BF6"))
        {
            inv.face = "";
            for(int i=0;i<look.face.length();i++)
                inv.face += getFaceInv(look.face.charAt(i));
        }else{
            inv.face = "";
            for(int i=0;i<look.face.length();i++)
            {
                if(look.face.charAt(i)=='T' || look.face.charAt(i)=='D' ) continue;
                inv.face += getFaceInv(look.face.charAt(i));
            }
        }
        return inv;
    }

    //return true:same
    static boolean isSameFaces(String s1, String s2)
    {
        if(s1.length()!=s2.length()) return false;
        if(s1.equals(s2)) return true;
        for(int i=0;i<s1.length();i++)
            if(s2.indexOf(s1.charAt(i))<0) return false;
        return true;
    }

    /**
     * lookinvs gets one entry per look, in the same order. A match is the very object stored in
     * looks (j includes i), so setting its index also changes that entry of looks. Null looks adds
     * nothing.
     */
    static void createLookInvs(ArrayList<McBoxLook> looks, ArrayList<McBoxLook> lookinvs, String model)
    {
        if(looks==null) return;
        for(int i=0;i<looks.size();i++)
        {
            McBoxLook src = looks.get(i);
            String faceInv = getFaceInv(src.face);
            //lookat invs
            int lookinv=-1;
            for(int j=0;j<looks.size();j++)
            {
                McBoxLook src2 = looks.get(j);
                if(isSameFaces(src2.face, faceInv))
                {
                    lookinv=j;
                    break;
                }
            }
            McBoxLook lv=null;
            if(lookinv>=0) lv = looks.get(lookinv);
            else lv = getInvLook(src, model);
            if(lv!=null)
            {
                lv.index = src.index;
                lookinvs.add(lv);
            }
        }
    }

    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    int getPreviewWidth() {
        return mPreviewWidth;
    }

    int getPreviewHeight() {
        return mPreviewHeight;
    }

    public static float getBestFov(McBoxMesh modelMesh, float fov, float previewW, float previewH) {
        // 45 is used when there is no mesh or mesh size.
        if (modelMesh == null) return 45;
        PointF sz = modelMesh.getDefaultMeshSize();
        if (sz == null) return 45;
        return getBestFov(fov, sz.x, sz.y, previewW, previewH);
    }
    /**
     * The aspect ratios decide the fit: a mesh wider than the preview fits by width, otherwise by
     * height. fov0 divides a length here. Example: meshH 2 and fov0 1 give atan(1), which is
     * passed through sm.r2a and doubled.
     */
    public static float getBestFov(float fov0, float meshW, float meshH, float previewW, float previewH) {
        float past = meshW / meshH;
        float bst = previewW / previewH;
        float ret = 0;
        if (past > bst) {
            //w case
            ret = (float) Math.atan(previewH / (previewW / meshW) * 0.5f / fov0);
        } else {
            ret = (float) Math.atan(meshH * 0.5f / fov0);
        }
        return sm.r2a(ret) * 2;
    }

    /**
     * Returns 30 with no manager, and the current camera fov when no outline UV is found.
     * cutMargin is a fraction added to 1: 0.2 widens the tangent by 20%.
     */
    static float getBestFov(McBoxLook look, float previewW, float previewH, float cutMargin) {
        if (g.getMcBoxMgr() == null) return 30;
        TGtRect prevRect = new TGtRect();
        TGtRect mayuv = new TGtRect();
        float[] zUV = g.getPlayer().mMcBoxMgr.
                getOutface3DLineUV(prevRect, mayuv, look, previewW, previewH);
        float w0 = prevRect.width();
        float h0 = prevRect.height();
        float fov0 = g.getPlayer().getMcvRender().getCamera().getFov();
        if (zUV == null) return fov0;
        float a0 = (float) Math.tan(sm.a2r(fov0 / 2.0f));
        float fov_best = 0;

        if (w0 > h0) {
            //用w计算fov
            fov_best = sm.r2a((float) Math.atan(mayuv.width() * (a0 * previewW / previewH) * previewH / previewW * (cutMargin + 1)));
        } else {
            float h1 = previewW > previewH ? h0 * previewW / previewH : h0;
            fov_best = sm.r2a((float) Math.atan(h1 * a0 * (cutMargin + 1)));
        }
        return fov_best * 2;
    }

    EglFBO mFBO = null;

    ArrayList<DrawBuf> drawbuf = new ArrayList<DrawBuf>();

    TGtRect mPrevRect = new TGtRect();

    public void setPrevRect(TGtRect rc) {
        mPrevRect.set(rc);
    }

    static class DrawBuf {
        boolean istmp;
        TGtQuad out;
        TGtQuad suv;
        TGtQuad prev;
        TGt3DQuad outvbuf0;
        McBoxModel.FaceInfo outface;
        McBoxModel.FaceInfo srcface;

        void set(TGtQuad srcUV, TGtQuad prev, TGtQuad out, McBoxModel.FaceInfo srcface, McBoxModel.FaceInfo outface) {
            this.out = out;
            suv = srcUV;
            this.prev = prev;
            this.outface = outface;
            this.srcface = srcface;
        }
    }


    boolean calcOutlinePosOfVBox(Mcv3DItem outlineLayer, String lrPos, TGtPos startP, TGtPos endP, TGtPos outWorldPos) {
        if (mcboxtype != 4) return false;
        if (!g.getPlayer().mMcBoxMgr.isInitMcv()) return false;
        TGtCamera mCamera = g.getPlayer().getMcvRender().getCamera();
        if (mCamera == null) return false;
        Mcv3DLayer layer = outlineLayer.getParent().parent3DLayer;
        if (layer == null) return false;

        // A zero msize falls back to size0.max(); with no size0 the call returns false.
        float boxMax = outlineLayer.msize;
        if (boxMax == 0) {
            if (outlineLayer.size0 == null) return false;
            boxMax = outlineLayer.size0.max();
        }
        sm.beginGetP();
        // Every sm.getP() is inside this try, so endGetP runs on each early return as well.
        try {
            TGtPos msz = sm.getP();
            TGtPos min = sm.getP();
            TGtPos startPos = sm.getP();
            TGtPos endPos = sm.getP();
            TGtPos resPos = sm.getP();
            getVirtualBoxSize(model_box, msz, min);
            float newW = msz.y * boxMax;
            float offset = 0.0f;
            if (lrPos.equals("right")) {
                offset = newW * 0.85f;
            } else if (lrPos.equals("left")) {
                offset = newW * 0.85f;
            }
            TGtPos camEye = sm.getP();
            camEye.set(mCamera.eye);
            TGtPos camLook = sm.getP();
            camLook.set(mCamera.lookat);
            startPos.set(startP);
            endPos.set(endP);
            //应用实际高度
            if (layer != null && layer.vsize != null) {
                resizePosByVSize(startPos, layer.vsize, layer.vpos);
                resizePosByVSize(endPos, layer.vsize, layer.vpos);
            }

            TGtPos lineP1 = sm.getP();
            TGtPos lineP2 = sm.getP();
            if (lrPos.equals("right")) {
                lineP1.set(1.0f, 2.0f, 0.0f);
                lineP2.set(1.0f, -2.0f, 0.0f);
            } else if (lrPos.equals("left")) {
                lineP1.set(0.0f, 2.0f, 1.0f);
                lineP2.set(0.0f, -2.0f, 1.0f);
            } else return false;
            if (layer != null && layer.vsize != null) {
                resizePosByVSize(lineP1, layer.vsize, layer.vpos);
                resizePosByVSize(lineP2, layer.vsize, layer.vpos);
            }
            TGtPos dir = sm.getP();
            dir.setSub(endPos, startPos);
            if (dir.length() == 0) return false;
            dir.normalize();
            //lineP1,lineP2 边线线段

            //光线射线和平面的交点
            TGtPos newp = sm.getP();
            boolean cross = sm.isInTriangle(camEye, lineP1, lineP2, startPos, dir, newp,false);

            if (cross) {
                //光线射到平面
                TGtPos forwd = sm.getP();
                forwd.setSub(camLook, camEye);
                forwd.normalize();
                //计算与平面的夹角
                float angl = Math.abs(sm.dot3d(forwd, dir));
                angl = angl + 0.1f;
                if (angl < 0.8f) {
                    if (angl < 0.1)
                        angl = 0.1f;
                    float tmp = (float) (Math.sqrt(1 - angl * angl));
                    offset = offset / tmp;
                }
                //插值计算,（newp和start）在lineP1和lineP2 上偏移一点
                float distAll = sm.getLength(startPos, newp);
                // If the backed-off point would overshoot 1.2 times the start-to-hit distance, the
                // result steps 0.2 of boxMax along dir from the start instead, so it never lands
                // before startPos.
                if (offset > distAll * 1.2f) {
                    resPos.set(startPos);
                    resPos.add(dir, boxMax * 0.2f);
                } else {
                    resPos.set(newp);
                    resPos.add(dir, -offset);
                }
                //反一次的空间
                if (layer != null && layer.vsize != null) {
                    getVBoxPos(resPos, outWorldPos, layer.vsize, layer.vpos);
                } else {
                    outWorldPos.set(resPos);
                }
            }
            // When there is no crossing, outWorldPos is left untouched.
            return cross;
        } finally {
            sm.endGetP();
        }
    }

    /**
     * Only box type 4 and face ids 1 to 6 fill outface. Otherwise it is left unchanged and false
     * is returned.
     */
    public static boolean getMcvFaceQuad(int faceid, TGt3DQuad outface) {
        if (McBoxMgr.mcboxtype == 4) {
            switch (faceid) {
                case 1: outface.set(0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1); break;
                case 2: outface.set(1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1); break;
                case 3:outface.set(0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1); break;
                case 4: outface.set(0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1); break;
                case 5: outface.set(0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1); break;
                case 6:outface.set(0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0); break;
                default: return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Types without a case give an empty model name.
     */
    public String getDefaultModel() {
        switch (mcboxtype) {
            case 1: return "BD3";
            case 2: return "TT5";
            case 4: return "CL";
            case 6: return "RT2";
            case 8: return "Q1";
            case 9: return "B2";
            default: return "";
        }
    }

    /**
     * This must run again after mcboxtype changes. Only type 8 uses mode 1.
     */
    static void initZoomMode() {
        ZOOM_MODE = 0;
        if (mcboxtype == 8) {
            ZOOM_MODE = 1;
        }
    }

    /**
     * Only the first drawbuf entry is used. The LED size wins over the FBO1 size when it is set.
     * Reaching the copy always returns true.
     */
    boolean checkCopyRectForYX() {
        if (model_mcv == null) return false;
        if (drawbuf == null || drawbuf.size() == 0) return false;
        if (g.getPlayer() == null || !g.getPlayer().mYXMgr.isInitOk()) {
            return false;
        }
        int i = 0;
        //yx led support
        {
            TGtQuad mcv0 = getLoopSuv(drawbuf.get(i));
            float sw = 0, sh = 0;
            if (g.getPlayer().mYXMgr.mLedSet.mcvwidth > 0) {
                sw = g.getPlayer().mYXMgr.mLedSet.mcvwidth;
                sh = g.getPlayer().mYXMgr.mLedSet.mcvheight;
            } else {
                sw = g.getPlayer().getFBO1Width();
                sh = g.getPlayer().getFBO1Height();
            }
            mTmpRect.set(0, 0, sw, sh);
            mcv0.torect(mTmpSuv1);
            mTmpSuv1.insy1();
            mTmpSuv1.mul(g.getPlayer().getFBO1Width(), g.getPlayer().getFBO1Height());
            g.getPlayer().setNeedCopyRectFBO1(mTmpSuv1, mTmpRect);
            return true;
        }
    }

    TGtRect mSuvMcv = new TGtRect();

    TGtRect mTmpRect = new TGtRect();

    TGtRect mTmpSuv1 = new TGtRect();

    TGtCamera mCameraBall = new TGtCamera();

    McBoxLook mLookBall = new McBoxLook();

    float[] mTmpMat1 = new float[16];

    /**
     * Textures 4096 or larger on either side are rejected.
     */
    boolean drawBall(int texid, int texw, int texh, Mcv cfg) {
        if (cfg == null) return false;
        if (texw >= 4096 || texh >= 4096) {
            sa.dbg("bad mf texsize %dx%d", texw, texh);
            return false;
        }
        // The FBO is square on the smaller mcv side and rebuilt whenever that size changes.
        // Example: 1920x1080 gives 1080, radius 540, and a half ball because 1920 < 2160.
        int szFBO = cfg.m_mcvwidth;
        if (szFBO > cfg.m_mcvheight) szFBO = cfg.m_mcvheight;

        EglRender render = g.getPlayer().getMcvRender();
        render.setClipRect(null);
        McvPage mp = cfg.getCurPage();
        if (mp == null) return false;
        g.getPlayer().bindFBO1();
        if (mFBO != null) {
            if (mFBO.getFboWidth() != szFBO || mFBO.getFboHeight() != szFBO) {
                mFBO.freeFBO();
                mFBO = null;
            }
        }
        if (mFBO == null) {
            mFBO = new EglFBO();
            mFBO.initFBO(szFBO, szFBO, true);
        }
        float mzZ = szFBO / 2;
        boolean use_half_ball = cfg.m_mcvwidth < cfg.m_mcvheight * 2;
        // The sphere mesh is rebuilt when the half/full choice or the radius changes.
        if (mMeshBall != null) {
            if (mIsHalfBall != use_half_ball) {
                mMeshBall.release();
                mMeshBall = null;
            }
        }
        if (mMeshBall != null) {
            if (mMeshBall_Radius != mzZ) {
                mMeshBall.release();
                mMeshBall = null;
            }
        }
        if (mMeshBall == null) {
            mMeshBall_Radius = mzZ;
            mMeshBall = McvMesh.createSphereMesh(mzZ + 1, 72, use_half_ball ? 180 : 0, 1, use_half_ball);
            mIsHalfBall = use_half_ball;
        }

        TGtCamera camera = render.getCamera();
        float push_w = cfg.m_mcvwidth;
        float push_h = cfg.m_mcvheight;
        mFBO.beginFBO();
        mFBO.clearFBOScreen();

        float distFactor = 6.0f;
        float szBall = mzZ;

        {
            // The eye sits at 6 radii, so the half-angle is atan(1/6). The near plane is 0.6
            // radius and the far plane 12 radii.
            float fovball = sm.r2a((float) Math.atan(szBall / (distFactor * szBall))) * 2;
            mLookBall.eye.set(0, 0, distFactor * szBall);
            mLookBall.lookat.set(0, 0, 0);
            mLookBall.fov = fovball;
            mCameraBall.setLook(mLookBall.eye, mLookBall.lookat);
            mCameraBall.initMatProjectOH(szFBO, szFBO, mLookBall.fov, 1, szBall * distFactor * 0.1f, szBall * distFactor * 2);
            render.setCamera(mCameraBall);
            mSuvMcv.set(0, 0, 1, 1);
            float pfw = g.getPlayer().getFBO1Width();
            float pfh = g.getPlayer().getFBO1Height();
            // In zoom mode 1 the full 0..1 source UV is used. Otherwise only the pushed part of
            // FBO1 is used.
            if (ZOOM_MODE == 0) {
                mSuvMcv.set(0, 0, push_w / pfw, push_h / pfh);
            }
            int rot = 0;
            int pageRot = 0;
            // Only the fractional part of m_du turns the ball about Y. 2.25 gives -90. Truncation
            // is toward zero, so -0.25 gives +90.
            float dv = (mp.m_du - (int) (mp.m_du));
            float rotV = -dv * 360;
            mSuvMcv.insy1();
            render.setZEnable(true);
            float mtmp1[] = mTmpMat1;
            sm.matInitRotate(mtmp1, rotV, 0, 1, 0);
            float envV = 0;
            if (mp.stag.contains("nolight")) {
                render.mIsSunLight = false;
                envV = 1.0f;
            } else {
                render.mIsSunLight = true;
                envV = 0.5f;
                if (UDPHelper.checkKey(mp.stag, "envlight"))
                    envV = UDPHelper.getFloat(mp.stag, "envlight");
                render.setObjLightWeight(mp.lightWeight);
            }
            render.setMeshColorWhite();
            render.setDrawMesh_UseVColor(true);
            render.drawMesh(texid, mMeshBall, mSuvMcv, rot, mtmp1, null, envV, pageRot, null, 0, 0, 0, -1, 0);
        }
        mFBO.endFBO();
        // The camera is restored only after the FBO pass ends.
        render.setCamera(camera);
        // The result is copied back into FBO1 only when drawing from the player's own FBO texture.
        // When the view is not landscape, the copy uses push_w for both sides.
        if (texid == g.getPlayer().getFBOTexId()) {
            if (!(push_w > push_h)) {
                //保持画面比例
                push_h = push_w;
            }
            mTmpRect.set(0, 0, push_h, push_h);
            g.getPlayer().bindFBO1();
            mTmpSuv1.set(0, 1, 1, 0);
            render.drawRect(mFBO.getFBOTexId(), mTmpRect, mTmpSuv1, 0);
            g.getPlayer().bindFBO0();
        }
        // Light weight is reset so the per-page weight does not carry over into later draws.
        render.setObjLightWeight(1.0f);
        return true;
    }

    McvMesh mMeshBall;
    float mMeshBall_Radius;
    boolean mIsHalfBall;
    Mcv m_lastmcv;

    /**
     * The old layout is used only for an old type 1 shown on a current type 9. It is rebuilt only
     * when the old model name or box size changes.
     */
    boolean checkOldModel(McBoxModel mc) {
        if (m_lastmcv == null || m_lastmcv.oldmodel == null || m_lastmcv.oldmodel.length() == 0) {
            m_oldmodel = null;
            return false;
        }
        int nowiden = getBoxTypeByModel(mc.model);
        int oldiden = getBoxTypeByModel(m_lastmcv.oldmodel);
        if (oldiden == 1 && nowiden == 9) {
            boolean diff = (m_oldmodel == null) || (!m_oldmodel.model.equals(m_lastmcv.oldmodel)) || (m_oldmodel.face_size != m_lastmcv.boxsize);
            if (diff) {
                m_oldmodel = new McBoxModel();
                if (!m_oldmodel.createDefaultModel(m_lastmcv.oldmodel)) {
                    m_oldmodel = null;
                } else {
                    McBoxSize boxsize3 = m_lastmcv.boxsize3;
                    m_oldmodel.resize(oldiden, m_lastmcv.boxsize, boxsize3);
                }
            }
        } else {
            m_oldmodel = null;
        }
        if (m_oldmodel != null) {
            mc.mcvwidth = m_lastmcv.m_mcvwidth;
            mc.mcvheight = m_lastmcv.m_mcvheight;
            // Faces missing from the old model keep their own rects.
            for (int i = 0; i < mc.faces.size(); i++) {
                McBoxModel.FaceInfo fi = mc.faces.get(i);
                McBoxModel.FaceInfo oi = m_oldmodel.findFace(fi.id);
                if (oi != null) {
                    fi.mcvRect.set(oi.mcvRect);
                    fi.mcvQuad.set(oi.mcvQuad);
                }
            }
            if (!g.isInEditApp() && g.getPlayer().mYXMgr.isInitOk()) {
                if (mc.faces.size() > 0 && g.getPlayer().mYXMgr.mLedSet.mcvwidth > 0) {
                    McBoxModel.FaceInfo fix = mc.faces.get(0);
                    mTmpRect.set(0, 0, g.getPlayer().mYXMgr.mLedSet.mcvwidth, g.getPlayer().mYXMgr.mLedSet.mcvheight);
                    g.getPlayer().setNeedCopyRectFBO1(fix.mcvRect, mTmpRect);
                }
            }

        }
        // Without an old layout any pending FBO1 copy rect is cleared.
        if (m_oldmodel == null) {
            g.getPlayer().setNeedCopyRectFBO1(null, null);
        }
        return m_oldmodel != null;
    }

    void checkModelSize(Mcv cfg)
    {
        if (cfg == null) return;
        int nowiden = getBoxTypeByModel(cfg.model);
        if(nowiden==9 || nowiden==8)
        {
            //BOX sizes, check boxsize, old mcv
            if (cfg.oldmodel.length()==0 && cfg.boxsize==0) {
                cfg.boxsize = cfg.m_mcvheight;
            }
        }
    }
    void checkModelSize(McBoxModel mb)
    {
        int nowiden = getBoxTypeByModel(mb.model);
        // The McBoxModel is left alone unless it belongs to the current box type. A positive
        // face_size is never replaced.
        if(nowiden != mcboxtype) return;
        if(nowiden==9 || nowiden==8)
        {
            //BOX sizes, check boxsize, old mcv
            if (mb.face_size>0) return;
            if(mb.face_size3.height>0) mb.face_size = mb.face_size3.height;
        }
    }


    TGtRect getMcvRect(int faceid) {
        // When an old layout exists it wins, even when the face is missing there. The returned
        // rect is the model's own object.
        if (m_oldmodel != null) {
            McBoxModel.FaceInfo fo = m_oldmodel.findFace(faceid);
            if (fo == null) return null;
            return fo.mcvRect;
        }
        if (model_mcv == null) return null;
        McBoxModel.FaceInfo fi = model_mcv.findFace(faceid);
        if (fi == null) return null;
        return fi.mcvRect;
    }
}
