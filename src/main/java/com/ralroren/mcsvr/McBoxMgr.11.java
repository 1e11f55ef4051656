package com.ralroren.mcsvr;

import android.graphics.PointF;
import java.util.ArrayList;

public class McBoxMgr {

    public static int mcboxtype = 1;

    /**
     * For a bar with height 100 and depth 40, the result is 240. Types other than bar, ring and
     * corner give 0.
     */
    public static int getOutHeight(McBoxSize size, String model) {
        if (mcboxtype == 2) {          // bar
            return size.height + size.depth + size.height;
        } else if (mcboxtype == 6) {   // ring
            return size.height * 2;
        } else if (mcboxtype == 4) {   // corner
            return mFaceLayoutMcCorner.getDefaultOutHeight(size, model);
        }
        return 0;
    }

    public void setOutBoxSize3(McBoxSize size) {
        if (size == null) {
            this.mOutBoxSize3 = null;
        } else {
            // The existing instance is reused; the caller's object is never stored.
            if (this.mOutBoxSize3 == null)
                this.mOutBoxSize3 = new McBoxSize();
            this.mOutBoxSize3.setsize(size);

            // Only the bar type recomputes the 3d layer size. That step also needs model_box to be
            // set beforehand.
            if (mcboxtype == 2)
                auto3dLayerSize();
        }
    }

    public McBoxModel model_box = null;
    public McBoxModel model_mcv = null;
    private int mFaceTag = 0;  // 当前展开渲染的face数据
    boolean mIsTile = false;  // 是否拼接模式
    int mTileCount0 = 1;      // 设定的分割数
    int mTileCount = mTileCount0;  // 实际的分割数

    int[] mLoopFaceList = null; //是否循环渲染指定的面，为null表示不循环
    int mLoopFaceTimeOut = 0;   // 循环面的超时时间

    public static int ZOOM_MODE = 0;

    public static int MAX_MCVWIDTH0 = 1280;
    public static int MAX_MCVHEIGHT0 = 720;
    public static int MAX_MCVWIDTH = MAX_MCVWIDTH0;
    public static int MAX_MCVHEIGHT = MAX_MCVHEIGHT0;

    static McCornerLayout mFaceLayoutMcCorner = new McCornerLayout();

    McBoxSize mOutBoxSize3;   // 外层box尺寸(max),用于计算最佳的 m3dLayerWidth, m3dLayerHeight

    private int m3dLayerWidth = 1280;
    private int m3dLayerHeight = 720;

    private int mTexFBO1Width;
    private int mTexFBO1Height;
    private boolean mIsTexPlayerFBO1 = false;
    private int mTexPlayerFBO1;

    McBoxModel m_oldmodel = null;
    Mcv m_lastmcv;

    public static McBoxModel initByModel(String modelBox, McBoxSize size) {
        McBoxModel model = getBoxModel(modelBox);
        if (model == null)
            return null;

        // A new instance filled by copyFrom is resized, so the object returned by getBoxModel is
        // not resized here.
        McBoxModel model2 = new McBoxModel();
        model2.copyFrom(model);
        if (isCustomSize())
            model2.resize(size);
        return model2;
    }

    public static void restoreMaxSize() {
        // The maxima are reset only in zoom mode 0. In other modes, values grown by checkMaxSize
        // stay in place.
        if (ZOOM_MODE == 0) {
            MAX_MCVWIDTH = MAX_MCVWIDTH0;
            MAX_MCVHEIGHT = MAX_MCVHEIGHT0;
        }
    }

    public int getBoxMcvWidth() {
        if (this.model_box == null) return 0;

        if ((mcboxtype == 1) || (mcboxtype == 6)) {
            int faceid = g.getPlayer().getMcBoxFaceSize();
            return this.model_box.getMcvWidth(faceid);
        } else if ((mcboxtype == 8) || (mcboxtype == 9)) {
            return model_box.mcvwidth;
        } else { // bar
            return getMcvWidth(g.getPlayer().getMcBoxFaceSize3(), model_box.model);
        }
    }

    public int getBoxMcvHeight() {
        if (this.model_box == null) return 0;

        if ((mcboxtype == 1) || (mcboxtype == 6)) {
            int faceid = g.getPlayer().getMcBoxFaceSize();
            return this.model_box.getMcvHeight(faceid);
        } else if ((mcboxtype == 8) || (mcboxtype == 9)) {
            return model_box.mcvwidth;
        } else { // bar
            return getMcvHeight(g.getPlayer().getMcBoxFaceSize3(), model_box.model);
        }
    }

    public static boolean checkMaxSize(String strmodel) {
        McvInfo info = Mcv.LoadMcvInfo(strmodel);
        if (info == null)
            return false;
        return checkMaxSize(info.ScreenWidth, info.ScreenHeight);
    }

    /**
     * The maxima only ever grow. Returns true if either one grew.
     */
    public static boolean checkMaxSize(int screenWidth, int screenHeight) {
        boolean changed = false;

        if (screenWidth > MAX_MCVWIDTH) {
            MAX_MCVWIDTH = screenWidth;
            changed = true;
        }
        if (screenHeight > MAX_MCVHEIGHT) {
            MAX_MCVHEIGHT = screenHeight;
            changed = true;
        }
        return changed;
    }

    public static boolean calcOutRectInCamera(TGtCamera camera, float object_width, float object_height, float offset, TGtRect outRect) {
        return calcOutRectInCamera(camera.getLookLength(), camera.getAspec(), camera.getFov(), object_width, object_height, offset, outRect);
    }

    /**
     * Projects an object of the given size, seen at distance live_length, into view coordinates
     * where the whole view spans 0 to 1 and the centre is 0.5. For example, fov 90 and live_length
     * 10 give cam_h 10; with aspec 16/9, cam_w is about 17.78. An object 20 by 10 then gives the
     * rect 0.219..0.781 by 0.25..0.75.
     */
    public static boolean calcOutRectInCamera(float live_length, float aspec, float fov, float object_width, float object_height, float offset, TGtRect outRect) {

        double cam_tan = Math.tan(sm.a2r(fov / 2));

        float cam_h = (float) (live_length * cam_tan);   // 高度=活动中心线长度*tan(半视角)
        float cam_w = aspec * cam_h;           // 宽度=高*纵横比

        // A non-zero offset scales both half extents by offset/live_length.
        if (offset != 0) {
            float offset_rate = offset / live_length;
            cam_h = cam_h * offset_rate;
            cam_w = cam_w * offset_rate;
        }

        // This guards the divisions below. A zero fov or zero distance returns false and leaves
        // outRect untouched.
        if ((cam_w == 0) || (cam_h == 0)) return false;

        // Half of the object's share of the full view width, so the rect width equals
        // object_width/(2*cam_w).
        float w = (object_width / (cam_w*2)) / 2;
        float h = (object_height / (cam_h*2)) / 2;

        outRect.set(0.5F - w, 0.5F - h, 0.5F + w, 0.5F + h);
        return true;
    }

    public void autoLookLen(McBoxMesh mesh) {
        if (mesh == null) return;
        if (mesh.size0 == null) return;
        if (mesh.size0.width == 0) return;

        TGtRect rect = new TGtRect();

        TGtPos p1 = new TGtPos();
        TGtPos p2 = new TGtPos();

        mesh.getBounds(p1, p2);

        // The bounds are padded by the box depth: twice the depth on width and half the depth on
        // height.
        float live_width = p2.x - p1.x + (p2.z - p1.z) * 2;
        float live_height = p2.y - p1.y + (p2.z - p1.z) * 0.5F;

        float aspec = (float) m3dLayerWidth / m3dLayerHeight;

        for (int i = 0; i < mesh.looklist.size(); i++) {
            McBoxLook look = mesh.looklist.get(i);
            float live_len = sm.getLength(look.lookat, look.eye);   //活动中心线长度
            float fov = look.fov;

            // The fov falls back in order: the look's own value, then the current camera, then the
            // default.
            if (fov == 0)
                fov = g.getPlayer().getMcvRender().getCamera().getFov();
            if (fov == 0)
                fov = this.getDefaultCameraFov();

            // 活动后的位置,从外到内计算
            rect.clear();
            calcOutRectInCamera(live_len, aspec, fov, live_width, live_height, 0, rect);

            if (rect.width() > 0) {
                // Sets the distance so the larger rect side fills 0.9 of the view. Apparent size
                // scales inversely with distance, so a larger side of 0.45 gives the factor
                // 0.9/0.45 = 2 and halves the distance.
                look.setLookLen(live_len / (0.9F / (rect.width() > rect.height() ? rect.width() : rect.height())));
            }
        }
    }

    public float calcLookZoom(McBoxMesh mesh, McBoxLook look, float bk_width, float bk_height) {
        float view_zoom = 1;   // 画面缩小倍率, < 1 为放大
        if (mesh == null) return 1.0F;

        PointF bk_size = mesh.getDefaultMeshSize();
        if (bk_size == null)
            return 1.0F;

        float bk_realwidth_1 = bk_size.x;
        float bk_realheight_1 = bk_size.y;

        float aspec = bk_width / bk_height;   // 3d图层纵横比

        // 活动中心线长度
        float live_len = sm.getLength(look.lookat, look.eye);
        float fov = look.fov;

        if (fov == 0)
            fov = g.getPlayer().getMcvRender().getCamera().getFov();
        if (fov == 0)
            fov = this.getDefaultCameraFov();

        // 活动后的位置,从外到内计算
        TGtRect rect = new TGtRect();
        rect.clear();
        calcOutRectInCamera(live_len, aspec, fov, bk_realwidth_1, bk_realheight_1, 0, rect);
        if (rect.width() > 0) {
            // For example, a larger side of 0.6 gives a zoom of 1.5.
            view_zoom = (0.9F / (rect.width() > rect.height() ? rect.width() : rect.height()));
        }
        return view_zoom;
    }

    public void autoLookFov(McBoxMesh mesh) {
        if (mesh == null) return;
        PointF bk_size = mesh.getDefaultMeshSize();
        if (bk_size == null) return;

        float bk_width = bk_size.x;
        float bk_height = bk_size.y;

        float aspect_w = get3dLayerWidth();
        float aspect_h = get3dLayerHeight();

        for (int i = 0; i < mesh.looklist.size(); i++) {
            McBoxLook look = mesh.looklist.get(i);
            float live_len = sm.getLength(look.lookat, look.eye);
            look.fov = getBestFov(live_len, bk_width, bk_height, aspect_w, aspect_h);
        }
    }

    public int get3dLayerWidth() {
        return m3dLayerWidth;
    }

    public int get3dLayerHeight() {
        return m3dLayerHeight;
    }

    public void set3dLayerSize(int width, int height) {
        this.m3dLayerWidth = width;
        this.m3dLayerHeight = height;
    }

    private void auto3dLayerSize() {
        if (this.mOutBoxSize3 == null)
            return;

        if (this.model_box == null)
            return;

        int width_fix = getMcvWidth(this.mOutBoxSize3, model_box.model);
        int height_fix = getMcvHeight(this.mOutBoxSize3, this.model_box.model);
        // The layer size is chosen from the aspect of the outer box. For example, 3000x400 gives
        // ratio 7.5, so 2048x512; 3000 exceeds 2048, so the result is doubled to 4096x1024. A
        // height_fix of 0 makes the float ratio infinite (NaN when both are 0), which lands in the
        // 384 or the 1280x720 branch.
        float ratio = (float) width_fix / height_fix;
        int width = 2048;
        int height = 512;

        if (ratio >= 8) {
            height = 384;
        } else if (ratio >= 4) {
            height = 512;
        } else if (ratio >= 2) {
            width = 1024;
            height = 512;
        } else {
            width = 1280;
            height = 720;
        }

        // The size is doubled at most once, even if the content is still larger afterwards.
        if ((width_fix <= width) && (height_fix <= height)) {
        } else {
            width *= 2;
            height *= 2;
        }
        this.set3dLayerSize(width, height);
    }

    void setFaceTag(int faceTag) {
        this.mFaceTag = faceTag;
    }

    int getFaceTag() {
        return mFaceTag;
    }

    /**
     * Returns null and adds nothing when there is no mcv model or no face with that id.
     */
    public TGtQuad getMcvFaceQuad(ArrayList<TGtQuad> outlist, int faceid, int angle) {
        // MCV的面矩形（原始）
        if (this.model_mcv == null) return null;

        McBoxModel.FaceInfo faceft = this.model_mcv.findFace(faceid);
        if (faceft != null) {
            TGtQuad q = new TGtQuad();
            q.set(faceft.mcvRect);
            q.RotCW(angle);
            if (outlist != null)
                outlist.add(q);
            return q;
        }
        return null;
    }

    // 折叠的mcv，获取展开效果的anim面列表
    boolean getMcvFaceList(int tag, ArrayList<TGtQuad> outlist) {
        if (outlist == null) return false;
        outlist.clear();

        if (tag == 11) {
            getMcvFaceQuad(outlist, 3, 90);
            getMcvFaceQuad(outlist, 5, 90);
            getMcvFaceQuad(outlist, 4, 90);
            getMcvFaceQuad(outlist, 6, -90);
            return true;
        } else if (tag == 1) {
            getMcvFaceQuad(outlist, 3, 0);
            getMcvFaceQuad(outlist, 5, 0);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 6, 0);
            return true;
        } else if (tag == 21) {
            getMcvFaceQuad(outlist, 3, 0);
            getMcvFaceQuad(outlist, 5, 0);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 6, 0);
            return true;
        } else if (tag == 22) {
            getMcvFaceQuad(outlist, 1, -90);
            getMcvFaceQuad(outlist, 5, -90);
            getMcvFaceQuad(outlist, 2, -90);
            getMcvFaceQuad(outlist, 6, -90);
            return true;
        } else if (tag == 13) {
            getMcvFaceQuad(outlist, 1, 90);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 2, -90);
            getMcvFaceQuad(outlist, 3, 180);
            return true;
        } else if (tag == 3) {
            getMcvFaceQuad(outlist, 1, 0);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 2, 0);
            getMcvFaceQuad(outlist, 3, 0);
            return true;
        } else if (tag == 23) {
            getMcvFaceQuad(outlist, 1, 0);
            getMcvFaceQuad(outlist, 4, -90);
            getMcvFaceQuad(outlist, 2, -180);
            getMcvFaceQuad(outlist, 3, 90);
            return true;
        } else if ((tag == 12) || (tag == 2)) {
            // A ring shows only its front face in this layout.
            if (mcboxtype == 6) {
                getMcvFaceQuad(outlist, 5, 0);
                return true;
            }
            getMcvFaceQuad(outlist, 1, 0);
            getMcvFaceQuad(outlist, 5, 0);
            getMcvFaceQuad(outlist, 2, 0);
            // Bit 0 of mFaceTag turns the back face upside down.
            if ((mFaceTag & 1) != 0)
                getMcvFaceQuad(outlist, 6, 180);
            else
                getMcvFaceQuad(outlist, 6, 0);
            return true;
        }
        return false;
    }

    public static int getFaceIdByName(String strname) {
        // Unknown names give 0. A null name throws.
        if (strname.equals("F"))
            return 5;
        else if (strname.equals("B"))
            return 6;
        else if (strname.equals("T"))
            return 3;
        else if (strname.equals("D"))
            return 4;
        else if (strname.equals("L"))
            return 1;
        else if (strname.equals("R"))
            return 2;
        return 0;
    }

    public void setTileMode(boolean isTile, int tileCount) {
        this.mIsTile = isTile;
        this.mTileCount0 = tileCount;
    }

    public boolean isTile() {
        return mIsTile;
    }

    public int getTileCount() {
        return mTileCount;
    }

    /**
     * h is the box height rescaled by the mcv aspect. For example, a 4000x500 box with a 1000x500
     * mcv gives h = 1000 and a ratio of 4, so 4 tiles. Ratios below 1.5 give 1, and the rest round
     * half up.
     */
    public int calcTileCount(Mcv mcv) {
        if (mcv == null)
            return 1;
        if (this.model_box == null) return 1;
        float w1 = this.model_box.mcvwidth;
        float h1 = this.model_box.mcvheight;

        float w = w1;
        float h = h1 / mcv.m_mcvheight * mcv.m_mcvwidth;
        if (mcv.m_mcvwidth == 0)
            return 1;

        float tilecount = w / h;
        if (tilecount < 1.5F)
            return 1;

        return (int) (tilecount + 0.5f);
    }

    public static int getRingLength(int faceid, McBoxSize size) {
        if (mcboxtype != 2)
            return 0;

        // Face ids 11 and 1 give the same result. For L with height 100 and depth 40, the length
        // is 240. Faces other than L, R and T give 0.
        faceid %= 10;
        int width = size.width;
        int depth = size.depth;
        int height = size.height;

        if (faceid == 1) {    // 1=L
            return (height + depth) + (height);
        } else if (faceid == 2) {  // 2=R
            return (width + depth) + (width + depth);
        } else if (faceid == 3) {    // 3=T
            return (width + height) + (height);
        }
        return 0;
    }

    public boolean isModel(String strModel) {
        if (this.model_box == null)
            return false;

        return this.model_box.model.equals(strModel);
    }

    public static boolean isCustomSize() {
        return (mcboxtype == 2) || (mcboxtype == 6) || (mcboxtype == 4);
    }

    public static boolean isCustomSizeOne() {
        return (mcboxtype == 1) || (mcboxtype == 9) || (mcboxtype == 8);
    }

    public boolean is3DLayerZoomToFBO() {
        if ((ZOOM_MODE == 0) && (mcboxtype == 6))
            return false;
        else if ((ZOOM_MODE == 0) && (mcboxtype == 4))
            return false;
        return true;
    }

    public void prepareDraw() {
        // This is cleared first, so every early return leaves the temporary FBO1 texture unused
        // for this frame.
        mIsTexPlayerFBO1 = false;

        if (this.m_lastmcv == null)
            return;

        boolean isNewfbo1 = (mcboxtype == 6) && (mIsTile) && (ZOOM_MODE == 0);
        if (!isNewfbo1)
            return;

        g.getPlayer().bindFBO1();
        int go1Width = g.getPlayer().getFBO1Width();
        int go1Height = g.getPlayer().getFBO1Height();

        // The temporary texture is only needed when the mcv is smaller than FBO1 in both width and
        // height.
        if ((m_lastmcv.m_mcvwidth >= go1Width) || (m_lastmcv.m_mcvheight >= go1Height))
            return;

        // 需要临时创建一个新的FBO1
        if (this.mTexPlayerFBO1 != 0) {
            // An existing texture is freed only when the mcv size has changed. Otherwise its id is
            // passed back to createTexFromFBO.
            if ((this.mTexFBO1Width != this.m_lastmcv.m_mcvwidth) ||
                    (this.mTexFBO1Height != this.m_lastmcv.m_mcvheight)) {
                sa.ps("reset tmp fbo1 size");
                g.getEglHelper().freeTexture(this.mTexPlayerFBO1);
                this.mTexPlayerFBO1 = 0;
            }
        }

        this.mTexFBO1Width = this.m_lastmcv.m_mcvwidth;
        this.mTexFBO1Height = this.m_lastmcv.m_mcvheight;
        this.mTexPlayerFBO1 = g.getEglHelper().createTexFromFBO(go1Width, go1Height,
                this.mTexPlayerFBO1,
                0, 0,
                this.mTexFBO1Width, this.mTexFBO1Height,
                false, true);
        if (this.mTexPlayerFBO1 == 0)
            return;
        this.mIsTexPlayerFBO1 = true;
    }

    /**
     * A null or empty string clears looping and succeeds. Each character must name a face of
     * m_oldmodel when it is set, otherwise of model_mcv. Duplicate characters are kept.
     */
    boolean setLoopOutFace(String strFaceList, int timeout) {
        if ((strFaceList == null) || (strFaceList.length() == 0)) {
            mLoopFaceList = null;
            mLoopFaceTimeOut = 0;
            return true;
        }

        McBoxModel model_find = this.model_mcv;
        if (this.m_oldmodel != null)
            model_find = this.m_oldmodel;
        if (model_find == null)
            return false;

        int[] faceIdList = new int[strFaceList.length()];
        for (int i = 0; i < strFaceList.length(); i++) {
            McBoxModel.FaceInfo ft = model_find.findFace(strFaceList.charAt(i));
            // An unknown face clears the list but leaves the previous timeout as it was.
            if (ft == null) {
                mLoopFaceList = null;
                return false;
            } else {
                faceIdList[i] = ft.id;
            }
        }
        mLoopFaceList = faceIdList;
        mLoopFaceTimeOut = timeout;
        return true;
    }

    boolean getBoxMeshBounds(TGtPos bound_min, TGtPos bound_max) {
        if (this.model_box == null)
            return false;

        // The mesh bounds are computed lazily on first use.
        if (this.model_box.mesh.bound_p1 == null)
            this.model_box.mesh.initBounds();
        bound_min.set(this.model_box.mesh.bound_p1);
        bound_max.set(this.model_box.mesh.bound_p2);
        return true;
    }

    float getBoxMeshSize() {
        if (this.model_box == null)
            return 0;

        if (this.model_box.mesh.bound_p1 == null)
            this.model_box.mesh.initBounds();
        return sm.getAbsLength(this.model_box.mesh.bound_p1, this.model_box.mesh.bound_p2);
    }

    public static boolean isMcBox() {
        return mcboxtype == 1;
    }

    public static boolean isMcRing() {
        return mcboxtype == 6;
    }

    public static boolean isMcBar() {
        return mcboxtype == 2;
    }

    public static boolean isMcCorner() {
        return mcboxtype == 4;
    }

    public static int getBoxTypeByModel(String model) {
        // The order of the checks decides the type, so a name that contains both a box code and
        // "TT5" is type 1. Unknown names give 0.
        if ((model.contains("BD6")) ||
                (model.contains("BF6")) ||
                (model.contains("BD3")) ||
                (model.contains("BT5")) ||
                (model.contains("BG5")) ||
                (model.contains("BL5")))
            return 1;
        else if (model.contains("TT5")) {
            return 2;
        } else if (model.contains("RT2"))
            return 6;
        else if (model.startsWith("CL") || model.startsWith("CV") || model.startsWith("CF"))
            return 4;
        else if (model.equals("B1") || model.equals("B2"))
            return 9;
        else if (model.equals("Q1"))
            return 8;

        return 0;
    }

    // 计算圆环mesh
    public boolean createLedMeshMcRing(McBoxModel model) {
        if (model.face_size3.isEmpty())
            return false;

        float circumference_out = model.face_size3.width;
        float circumference_in = model.face_size3.depth;
        float r2 = model.mesh.r2;
        // Keeps the height-to-circumference ratio of face_size3 on a circle of radius r2. For
        // example, outer 1000, inner 600, height 100 and r2 0.5 give r1 0.3 and h about 0.314.
        float h = model.face_size3.height * (6.283185F * r2 / circumference_out);
        model.mesh.r1 = circumference_in / circumference_out * r2;
        model.mesh.r2 = r2;
        model.mesh.h = h;

        for (int i = 0; i < model.mesh.facelist.size(); i++) {
            model.mesh.facelist.get(i).mesh = model.mesh;
        }

        for (int i = 0; i < model.faces.size(); i++) {
            McBoxModel.FaceInfo ft = model.faces.get(i);

            McBoxFace face = model.mesh.findface(ft.id);
            if (face == null) {
                face = new McBoxFace(ft, model.mesh);
                model.mesh.facelist.add(face);
            }
            ft.facemesh = face;

            // Each face's old mesh is released before it is rebuilt. The wall meshes use 36
            // segments.
            if (face.mesh3d != null)
                face.mesh3d.release();
            if (face.faceid == 5) {             // F
                face.mesh3d = McvMesh.createColumnMesh(model.mesh.r2, model.mesh.h, 36, 0x00010000, false);
            } else if (face.faceid == 6) {      // B
                face.mesh3d = McvMesh.createColumnMesh(model.mesh.r1, model.mesh.h, 36, 0x00030000, true);
            } else if (face.faceid == 3) {      // T
                face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, model.mesh.h/2, 36, 0);
            } else if (face.faceid == 4) {      // D
                face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, -model.mesh.h/2, 36, 0x00020000);
            }
        }
        return true;
    }


    public boolean createLedMeshMcPie(McBoxModel model) {
        // 饼状
        model.mesh.r1 = 0;
        model.mesh.r2 = 0.25F;
        model.mesh.h = 0.1F;

        for (int i = 0; i < model.mesh.facelist.size(); i++) {
            model.mesh.facelist.get(i).mesh = model.mesh;
        }

        for (int i = 0; i < model.faces.size(); i++) {
            McBoxModel.FaceInfo ft = model.faces.get(i);

            McBoxFace face = model.mesh.findface(ft.id);
            if (face == null) {
                face = new McBoxFace(ft, model.mesh);
                model.mesh.facelist.add(face);
            }
            ft.facemesh = face;

            if (face.mesh3d != null) {
                face.mesh3d.release();
                face.mesh3d = null;
            }

            if (face.faceid == 2) {
                face.mesh3d = McvMesh.createColumnMesh(model.mesh.r2, model.mesh.h, 36, 0x00010000, false);
            } else if (face.faceid != 1) {
                if (face.faceid == 5) {
                    face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, model.mesh.h/2, 36, 0);
                } else if (face.faceid == 6) {
                    face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, -model.mesh.h/2, 36, 0x00020000);
                }
            }
            // Every pie face mesh is rotated, unlike the ring meshes.
            if (face.mesh3d != null)
                face.mesh3d.rotUp2Left();
        }
        return true;
    }
}
