package com.ralroren.mcsvr;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Xml;

import com.ralroren.mcsvr.McBoxModel.FaceInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

////////////////////////////////////////////////////////////
// mc贴图盒子，各面贴图管理(盒子模型 FaceInfo, MCV贴图.)
////////////////////////////////////////////////////////////
public class McBoxMgr
{
    public static int ZOOM_MODE;
    public static int mcboxtype = 1;
    public static int MAX_MCVWIDTH = McBoxMgr.MAX_MCVWIDTH0;
    public static int MAX_MCVHEIGHT = McBoxMgr.MAX_MCVHEIGHT0;
    private static String mUserCfg = "mb";
    private static int mResetMode = 0;
    private static String mTestModel = null;
    private static boolean mTestModelKeep = false;
    private static int mTestSize = 0;
    McBoxModel model_set;

    public static class FaceColor //面颜色
    {
        int faceid;
        TGtColor mulcolor = new TGtColor();
    }

    public static class MbCfg //盒子配置文件
    {
        public int mcboxtype = 0;//1:mcvmcbox 2:mcbox3d
        public int format = 0;
        public String model = ""; //模型
        public int size = 0;  //盒子 大小 1/16
        public McBoxSize size3 = new McBoxSize(); //盒子三维大小  1/16
        public McBoxZoom zoomSize = null;
        public int outwidth = 0; //rt width size.
        public int outheight = 0;// rt height size.
        public int screen_dx = 0;
        public String rem = "";//备注
        ArrayList<McBoxLook> looks;  //预设的观察点
        ArrayList<McBoxLook> lookInvs; //反向预置观察点
        ArrayList<FaceColor> colors; //预设的各面颜色
    }

    public McBoxModel model_box = null;  //盒子模型信息
    public McBoxModel model_mcv = null;  //贴图模型信息
    public McBoxModel model_user = null; //用户自定义模型信息
    public MbCfg userCfg = null; // 用户自定义参数配置
    private float mDefaultCameraFov = 45.0f;
    private McBoxLook mCurLook = null; //缺省观察点......

    private int mIsAutoCopyFace = 1;  //是否使用自动贴图管理。
    private int mCopyFaceId = 0;
    private boolean mIsNeedRefreshMF = false;
    ArrayList<DrawBuf> drawbuf = new ArrayList<>();
    // 盒子绘制矩形(投影到屏幕空间)
    private TGtRect mInitDrawRect = null;
    int mOutEffect = 0;
    int mOutEffPara1 = 0;
    DrawMF mDrawMF = null;
    ArrayList<TUserOutInfo> userOutList;
    TGtCamera mPreviewCamera = new TGtCamera();
    TGtPos mTmpPos = new TGtPos();
    McBoxModel base_model = null;

    public boolean getMcvBoundRect(String face, TGtRect outRect)
    {
        if (null == model_mcv) {
            return false;
        }
        outRect.set(0, 0, 0, 0);
        boolean isFirst = true;
        for (int i = 0; i < model_mcv.faces.size(); ++i) {
            FaceInfo fi = model_mcv.faces.get(i);
            if (!fi.isOutFace()) continue;
            // Only faces with usage 0 whose type character appears in the face string are merged.
            if (0 == fi.usage && face.indexOf(fi.type) >= 0) {
                if (isFirst) {
                    outRect.set(fi.mcvRect);  //first rect
                    isFirst = false;
                } else {
                    outRect.refreshBounds(fi.mcvRect);  //update bounds rect.
                }
            }
        }
        // False when nothing matched; outRect is then left at 0,0,0,0.
        return !isFirst;
    }

    int mTestSelectFaceId = -1;
    long mTestSelectBeginTick = 0;

    //得到mcv贴图 坐标系下的坐标系 左下右上
    public FaceInfo getFaceInMcv(int fid)
    {
        return getFaceInMcv(fid, false);
    }

    public FaceInfo getFaceInMcv(int fid, boolean isInverse)
    {
        if (null == model_mcv) {
            return null;
        }
        FaceInfo fi;
        for (int i = 0; i < model_mcv.faces.size(); ++i) {
            fi = model_mcv.faces.get(i);
            if (fi.id == fid) {
                return fi;
            }
        }
        // The inverse face is searched on the manager from PlayerAccessor with isInverse false, so
        // this recurses at most once.
        if (isInverse) {
            int faceInv = getFaceInv(fid); //try out inverse face
            fi = g.getMcBoxMgr().getFaceInMcv(faceInv, false);
            if (null != fi) {
                return fi;
            }
        }
        return null;
    }

    /**
     * Maps each character to its inverse face. An empty string gives an empty string.
     */
    public static String getFaceInv(String s)  //各面字符取反向面
    {
        String rs = "";
        for (int i = 0; i < s.length(); ++i) {
            rs += getFaceInv(s.charAt(i));
        }
        return rs;
    }

    public TGtRect getInitDrawRect()
    {
        return mInitDrawRect;
    }

    public boolean getMcvSuvInFBO(int faceid, TGtQuad uv)
    {
        FaceInfo fi = model_mcv.findFace(faceid);
        if (null == fi) {
            return false;
        }

        uv.set(fi.mcvQuad);
        float kx, ky;

        // Mode 0 divides by the global maximum mcv size, other modes by this model's own size. For
        // example, with a width of 1024, an x of 256 becomes 0.25.
        if (ZOOM_MODE == 0) //mcbox 2d
        {
            kx = 1.0f / MAX_MCVWIDTH;
            ky = 1.0f / MAX_MCVHEIGHT;
        } else {
            kx = 1.0f / model_mcv.mcvwidth;
            ky = 1.0f / model_mcv.mcvheight;
        }

        uv.mul(kx, ky);
        // The y axis is flipped, so 0.25 becomes 0.75.
        for (int i = 0; i < 4; ++i) {
            uv.p[i].y = 1.0f - uv.p[i].y;  //y 反向
        }
        return true;
    }

    public float getDefaultCameraFov()
    {
        return mDefaultCameraFov;
    }

    public void setDefaultCameraFov(float mDefaultCameraFov)
    {
        this.mDefaultCameraFov = mDefaultCameraFov;
    }

    public int isAutoCopyFace()
    {
        return mIsAutoCopyFace;
    }

    public void setAutoCopyFace(int isOpen, int copyFaceId)
    {
        mIsAutoCopyFace = isOpen;
        mCopyFaceId = copyFaceId;
    }

    boolean getRayFromScreen(float x, float y, TGtPos ray)
    {
        return mPreviewCamera.getRayFromScreen(x, y, ray);
    }

    static class DrawBuf //绘制过程中的数据。
    {
        TGtQuad out; //mcv out;
        TGtQuad suv; //out对应的uv，主要用于计算 mfboxflt(清晰度,mcv尺寸对应的比例)
        TGtQuad prev;
        FaceInfo outface; //原始 mcv对应的 face.
        FaceInfo srcface; //mcboxout对应的脸.
        boolean istmp; //是否是使用tmp算的？
        TGt3DQuad outvbuf0;

        void set(TGtQuad uv, TGtQuad prev, TGtQuad out, FaceInfo srcface, FaceInfo outface)
        {
            this.out = out;
            this.suv = uv;
            this.prev = prev;
            this.outface = outface;
            this.srcface = srcface;
        }
    }

    //控件平面，朝向用户的方向
    public boolean isInLook(McBoxLook look, int faceid)
    {
        if (null == look || 0 == faceid) {
            return false;
        }

        FaceInfo fi = getFaceInMcv(faceid);
        if (null == fi) {
            return false;
        }
        if (look.face.indexOf(fi.type) >= 0) {
            return true;
        }
        return false;
    }

    //当前观察的面（的deftype：普通面(不旋转，不反转)）
    public char getDefaultFaceInLook()
    {
        if (null == mCurLook) {
            return 'F';
        }

        // A non-empty face string on the look takes priority; its first character is used.
        if (mCurLook.face.length() > 0) {
            return mCurLook.face.charAt(0);
        }
       
        // 从 look计算出观察的面
        TGtPos p = new TGtPos();
        p.set(mCurLook.lookat);
        p.sub(mCurLook.eye);
       
        // The view direction runs from eye to lookat. Negative z gives F, positive z gives B. Only
        // an exact zero z falls back to y: negative gives T, otherwise D.
        if (p.z < 0) return 'F';
        if (p.z == 0) {
            return p.y < 0 ? 'T' : 'D';
        }
        return 'B';
    }

    //当前观察的面（的默认观察面）: 控制面
    public FaceInfo getDefaultFaceInfo()
    {
        if (null == model_mcv) {
            return null;
        }
        char defType = getDefaultFaceInLook();
        return model_mcv.findOutFace(defType);
    }

    //计算 当前面在屏幕位置(归一化)
    public float[] getOutface3DLineUV(RectF outRectUV)
    {
        return getOutface3DLineUV(outRectUV, null, mCurLook, 0, 0);
    }
   
    //计算 当前面在屏幕位置(归一化)
    public float[] getOutface3DLineUV(
            RectF outRectUV,  //face范围(归一化)
            RectF outRtRect, //face范围。
            McBoxLook look,
            float screen_w,
            float screen_h)
    {
        EglRender render = g.getPlayer().getMcvRender();
        if (null == look) {
            return null;
        }

        TGtCamera camera = render.getCamera();
        TGtCamera camlook = new TGtCamera();

        // A zero screen width means the look camera's own screen size is used.
        if (0 == screen_w) {
            makeCamera(camlook, look, 0);
            screen_w = camlook.getScreenwidth();
            screen_h = camlook.getScreenheight();
        } else {
            makeCamera(camlook, look, screen_w, screen_h, 0);
        }

        // Both axes are divided by the larger screen side, which keeps the aspect ratio. On
        // 1920x1080 both divide by 1920, so y reaches at most 0.5625.
        float kxy = screen_w;
        if (screen_h > screen_w) { //包含
            kxy = screen_h;
        }

        float minx = 0, maxx = 0;
        float miny = 0, maxy = 0;
        boolean isStart = true;
        int pcnt = 0;
        int k, m;

        float[] linebuf;
        TGtPos[] outPos;

        // With draw buffers, the outline comes from the projected face quads. Without them, it
        // comes from the 36 points of the model box cube.
        if (drawbuf.size() > 0) {

            // This counting pass must skip exactly the faces the filling pass skips, or linebuf is
            // sized wrong. Each face adds 4 segments.
            for (int i = 0; i < drawbuf.size(); ++i) {
                if (drawbuf.get(i).srcface.usage != 0) {
                    continue;
                }
                DrawBuf face = drawbuf.get(i);
                if (face.outface.facemesh == null) {
                    continue;
                }
                if (look.face.indexOf(face.outface.type) < 0) {
                    continue;
                }
                pcnt += 4;
            }

            if (0 == pcnt) {
                return null;
            }

            // Each segment takes 4 floats (x1, y1, x2, y2). For example, 2 faces give pcnt 8 and
            // 32 floats.
            linebuf = new float[pcnt << 2];

            for (k = m = 0; m < drawbuf.size(); ++m) //构造MCV的线框(屏幕归一化坐标)
            {
                if (drawbuf.get(m).srcface.usage != 0) //天空盒子，不计算.
                {
                    continue;
                }

                DrawBuf face = drawbuf.get(m);
                if (face.outface.facemesh == null) {
                    continue;
                }
                if (look.face.indexOf(face.outface.type) < 0) {
                    continue;
                }

                for (int i = 0; i < 4; ++i) {
                    PointF uv = drawbuf.get(m).outface.mcvQuad.p[i]; //Mcv贴图区

                    if (drawbuf.get(m).outface.facemesh.vbuf != null) { //有3D信息时
                        camlook.calcScreenPos(drawbuf.get(m).outface.facemesh.vbuf.p[i], mTmpPos);
                        float nx = mTmpPos.x / kxy;
                        float ny = mTmpPos.y / kxy;
                        // Each new point ends the previous segment and starts the next, so the
                        // four corners form a connected outline.
                        if (i > 0) {
                            linebuf[((k - 1) << 2) + 2] = nx;
                            linebuf[((k - 1) << 2) + 3] = ny;
                        }
                        linebuf[(k << 2)] = nx;
                        linebuf[(k << 2) + 1] = ny;
                        ++k;
                        if (isStart) {
                            minx = maxx = nx;
                            miny = maxy = ny;
                            isStart = false;
                        } else {
                            if (nx < minx) {
                                minx = nx;
                            }
                            if (nx > maxx) {
                                maxx = nx;
                            }
                            if (ny < miny) {
                                miny = ny;
                            }
                            if (ny > maxy) {
                                maxy = ny;
                            }
                        }
                    }
                }
                // Closes the quad: the last segment ends at this face's first point, which is 4
                // points back.
                if (k >= 4) {
                    linebuf[((k - 1) << 2) + 2] = linebuf[((k - 4) << 2)];
                    linebuf[((k - 1) << 2) + 3] = linebuf[((k - 4) << 2) + 1];
                }
            }
        } else { //box3d.
            if (null == model_box) {
                return null;
            }
            outPos = McvMesh.getCubePos(model_box.mesh.bound_p1, model_box.mesh.bound_p2);

            if (null == outPos) {
                return null;
            }

            pcnt = 36;
            // 36 points give 144 floats.
            linebuf = new float[pcnt << 2];
            for (k = m = 0; m < outPos.length; ++m) {
                camlook.calcScreenPos(outPos[m], mTmpPos);

                float nx = mTmpPos.x / kxy;
                float ny = mTmpPos.y / kxy;
                if (m > 0) {
                    linebuf[((k - 1) << 2) + 2] = nx;
                    linebuf[((k - 1) << 2) + 3] = ny;
                }
                linebuf[(k << 2)] = nx;
                linebuf[(k << 2) + 1] = ny;
                ++k;
                if (isStart) {
                    minx = maxx = nx;
                    miny = maxy = ny;
                    isStart = false;
                } else {
                    if (nx < minx) {
                        minx = nx;
                    }
                    if (nx > maxx) {
                        maxx = nx;
                    }
                    if (ny < miny) {
                        miny = ny;
                    }
                    if (ny > maxy) {
                        maxy = ny;
                    }
                }
            }
        }

        // Bounds with no width or no height, including the case of a single distinct point, give
        // null.
        if (minx >= maxx || miny >= maxy) {
            return null;
        }

        if (outRectUV != null) {
            outRectUV.set(minx, miny, maxx, maxy);
        }
        // This converts back to a fraction of each screen side: x * kxy / screen_w.
        if (outRtRect != null) {
            // 记录当前的 mcv面范围
            outRtRect.set(
                    minx * kxy / screen_w,
                    miny * kxy / screen_h,
                    maxx * kxy / screen_w,
                    maxy * kxy / screen_h);
        }

        // camlook is always a new object, so the render camera is always rebuilt here.
        if (camera != camlook) //获取完lineuv后，恢复camera
        {
            makeCamera(camera);
        }

        return linebuf;
    }

    void releaseEffect()
    {
        sa.dbg("release mbmgr effect!");
        if (!g.isInDrawThread()) {
            sa.dbg();
        }
        // mIsNeedRefreshMF is set only when an effect existed to release.
        if (mDrawMF != null) {
            mDrawMF.release();
            mDrawMF = null;
            mIsNeedRefreshMF = true;
        }
    }

    void setOutEffect(int outEffect, int para1)
    {
        mOutEffect = outEffect;
        mOutEffPara1 = para1;
        // Effect 0 also releases the current effect.
        if (0 == mOutEffect) {
            releaseEffect();
        }
    }

    boolean loadUserCfg()
    {

        // The whole load holds the XmlUtils lock because the Read* helpers read from the one
        // parser registered through XmlUtils.setParser.
        synchronized (XmlUtils.getLockObj()) {
            boolean isok = loadUserCfg1();
            if (!isok) {
                sa.ps("not usercfg.");
            }
            // For mcboxtype 2 and above, the file's mcboxtype must equal the running one; on a
            // mismatch userCfg is dropped and the load counts as failed. Type 1 accepts any file.
            if (isok && (mcboxtype >= 2)) {
                if (userCfg.mcboxtype != mcboxtype) {
                    sa.ps("BAD  mbcfg!!! mcboxtype=" + userCfg.mcboxtype);
                    userCfg = null;
                    isok = false;
                }
            }
            // The reset mode is cleared after every attempt, successful or not, so test overrides
            // and the tmp file apply to one load only.
            mResetMode = 0;
            return isok;
        }
    }

    //获得用户配置文件名
    public static String getUserModelFile()
    {
        String filepath = McvPlayer.getMcpath() + "/";
        filepath += mUserCfg;
        return filepath + "cfg.xml";
    }

    //读取用户配置文件, 更新userCfg, model_user
    //判断mResetMode参数,进行特殊处理。
    private boolean loadUserCfg1()
    {
        sa.ps("d9e: load usercfg1");
        String filepath = getUserModelFile();
        // Mode 3 reads the tmp config instead of the user file, but only when the tmp file exists.
        if (mResetMode == 3) {
            if (McFileUtils.IsExists(getTmpCfgFile())) {
                filepath = getTmpCfgFile();
            }
        }
        if (!McFileUtils.IsExists(filepath)) {
            // Mode 2 with no user file still succeeds: defaults from initUserCfg plus any test
            // size or model, with model_user left unchanged.
            if (mResetMode == 2) {
                initUserCfg();
                if (mTestSize != 0) {
                    userCfg.size = mTestSize;
                }
                if (mTestModel != null && mTestModel.length() > 0) {
                    userCfg.model = mTestModel;
                }
                return true;
            }
            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filepath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // userCfg is replaced before parsing, so a failed parse leaves a fresh, partly filled
        // userCfg behind while returning false.
        userCfg = new MbCfg();
        McBoxModel model_user2 = new McBoxModel();
        boolean isok = loadUserCfg(fis, userCfg, model_user2);
        if (!isok) {
            return false;
        }

        if (model_user2.face_size3 != null) {
            sa.ps("d9e:load user cfg model=%s", model_user2.face_size3.toString());
        }
        // model_set receives the parsed model before the mode 2 test overrides are applied.
        if (null != model_set) {
            sa.ps("d9e:model_set copy from model 1");
            model_set.copyFrom(model_user2);
        }
        if (mResetMode == 2) {
            if (mTestSize != 0) {
                userCfg.size = mTestSize;
            }
            if (mTestModel != null && mTestModel.length() > 0) {
                userCfg.model = mTestModel;
                // With mTestModelKeep, the test model's faces are copied and the user's face data
                // laid over them, and that copy becomes model_user.
                if (mTestModelKeep) {
                    McBoxModel boxnullModel = new McBoxModel();
                    McBoxModel newModel = getBoxModel(mTestModel);
                    if (newModel != null) {
                        boxnullModel.copyFrom(newModel);
                        boxnullModel.model = mTestModel;
                        setBoxModelByUserCfg(boxnullModel, model_user2);
                        this.model_user = boxnullModel;
                        model_user2 = boxnullModel;
                    }
                }

            }
        }
        // model_user is replaced only when the parsed model has faces; otherwise the previous one
        // stays.
        if (model_user2.faces.size() > 0) {
            model_user = model_user2;
        }
        return true;
    }

    //读取用户配置文件, 更新cfg
    public static boolean loadUserCfg(InputStream fis, McBoxMgr.MbCfg cfg, McBoxModel model_user2)
    {
        // A null stream returns false at once; every other path closes the stream before
        // returning.
        if (null == fis) {
            return false;
        }
       
        /*在Android SDK中，为我们提供了一个Pull解析器，它采用依次遍历的方式，对整个配置文件（XML文件）进行解析，
        在遍历的同时会产生相应的触发事件，当开发人员需要时可以调用相应的事件方法进行读取。
        （需要特别指出的是：该方法只适用于文件相对较小的情况）。在整个遍历过程中，会分别产生如下的触
        发事件：
        文档开始事件；文档结束事件；
        元素开始事件（访问文档根节点下的元素事件）；元素结束事件；
        属性事件（解析元素中的属性事件）；文本事件（元素内的文本事件）。
        */
       
		//获得Pull解析器对象
        boolean retok = false;
        // Starts true, so a file with no model tag still loads; only a mid-parse exception makes
        // success depend on reading a model.
        boolean isok = true;
        XmlPullParser parser = Xml.newPullParser();
        XmlUtils.setParser(parser);
        try {
			//指定解析的XML数据
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            try {
                while (eventType != XmlPullParser.END_DOCUMENT)  //复杂的解析xml代码。未使用DOM方式。
                {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:

                            if ("main".equals(parser.getName())) {
                                cfg.mcboxtype = XmlUtils.ReadInt("mcboxtype");
                                cfg.format = XmlUtils.ReadInt("format");
                                cfg.model = XmlUtils.ReadString("model");
                                cfg.size = XmlUtils.ReadInt("size");
                                // size3 is parsed against cfg.model, so model must be read before
                                // it.
                                cfg.size3.setsize(XmlUtils.ReadString("size3"), cfg.model);
                                // zoomSize stays null unless the key is present.
                                if (XmlUtils.CheckKey("zoomsize")) {
                                    cfg.zoomSize = new McBoxZoom();
                                    cfg.zoomSize.setsize(XmlUtils.ReadString("zoomsize"), cfg.model);
                                }
                                cfg.outwidth = XmlUtils.ReadInt("outwidth");
                                cfg.outheight = XmlUtils.ReadInt("outheight");
                                cfg.screen_dx = XmlUtils.ReadInt("screen_dx");
                                cfg.rem = XmlUtils.ReadString("rem");
                            }

                            if ("model".equals(parser.getName())) {
                                if (model_user2 != null && loadModelInfo(parser, model_user2)) {
                                    retok = true;
                                }
                            }

                            if ("look".equals(parser.getName())) {
                                if (null == cfg.looks) {
                                    cfg.looks = new ArrayList<>();
                                }
                                McBoxLook look = new McBoxLook();
                                look.index = XmlUtils.ReadInt("index");
                                look.eye = XmlUtils.ReadGtPos("eye");
                                // The attribute "at" is accepted when "lookat" is absent.
                                if (XmlUtils.CheckKey("lookat")) {
                                    look.lookat = XmlUtils.ReadGtPos("lookat");
                                } else {
                                    look.lookat = XmlUtils.ReadGtPos("at");
                                }
                                look.face = XmlUtils.ReadString("face");
                                look.fov = XmlUtils.ReadFloat("fov");
                                look.rem = XmlUtils.ReadString("rem");
                                cfg.looks.add(look);
                            }

                            if ("color".equals(parser.getName())) {
                                if (null == cfg.colors) {
                                    cfg.colors = new ArrayList<>();
                                }
                                FaceColor fc = new FaceColor();
                                fc.faceid = XmlUtils.ReadInt("faceid");
                                fc.mulcolor.r = XmlUtils.ReadFloat("r");
                                fc.mulcolor.g = XmlUtils.ReadFloat("g");
                                fc.mulcolor.b = XmlUtils.ReadFloat("b");
                                // Alpha is always 1; a file cannot set it.
                                fc.mulcolor.a = 1;
                                cfg.colors.add(fc);
                            }

                            break;
                    }

                    // An IOException while advancing stops the loop, but inverse looks are still
                    // built and the result stays true.
                    try {
                        //在产生完相应的事件后要调用此方法跳转到下一个事件状态
                        eventType = parser.next();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if (null == cfg.lookInvs) {
                    cfg.lookInvs = new ArrayList<>();
                }
                createLookInvs(cfg.looks, cfg.lookInvs, cfg.model);  //根据 look, 创建 infos.

            } catch (Exception e) {
                // 解析中途出错时，以是否读到模型为准
                isok = retok;
                e.printStackTrace();
            }
        } catch (Exception e) {
            isok = false;
            e.printStackTrace();
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isok;
    }

    //根据用户配置设置盒子模型
    void setBoxModelByUserCfg()
    {
    	setBoxModelByUserCfg(model_box, model_user);
    }
    
    void setBoxModelByUserCfg(McBoxModel model_box_need_modify, McBoxModel model_user)
    {
    	if (null == model_user) return;
    	if(null == model_box_need_modify) return;

    	//0 设置整体的大小比例
    	if (mcboxtype == 1) {
            if (0 != model_user.face_size) {
                float k = (float) model_user.face_size / model_box_need_modify.face_size;
                model_box_need_modify.resize(k, k);

                if (base_model != null) {
                    k = (float) model_user.face_size / base_model.face_size;
                    base_model.resize(k, k);
                }
            }
        } else {
            if (!model_user.face_size3.isEmpty()) {
                model_box_need_modify.resize(model_user.face_size3);

                if (base_model != null) {
                    base_model.resize(model_user.face_size3);  //对其进行相同的转换
                }
            }
        }

        // 保存刚开始 未经过定制的box.
        if (userOutList != null && base_model == null) { //初始化时
            base_model = new McBoxModel();
            base_model.copyFrom(model_box_need_modify); //save orignal model.
            sa.ps("d9:init base model");
            base_model.print();  //打印输出。
        }
        // 根据用户配置
        for (int i = 0; i < model_user.faces.size(); ++i) {
            FaceInfo fuser = model_user.faces.get(i);
            FaceInfo fi = model_box_need_modify.findFace(fuser.id);
            if (null == fi) continue;
            if (!(null == fuser.mcvQuad || fuser.mcvQuad.isEmpty())) {

                fi.mcvQuad.set(fuser.mcvQuad);
            }
            if (!(null == fuser.mcvRect || fuser.mcvRect.is0())) {
                fi.mcvRect.set(fuser.mcvRect);
            }
            if (!(null == fuser.outQuad || fuser.outQuad.isEmpty())) {
                fi.outQuad.set(fuser.outQuad); //更新 outQuad.ScreenPoint数据。
            }
        }

        // The mesh itself is resized only for type 2.
        if (null != model_box_need_modify.mesh && 2 == mcboxtype) {
            if (!model_user.face_size3.isEmpty()) {
                model_box_need_modify.resizeMesh(model_box_need_modify.model, model_user.face_size3);
            }
        }

        int face_size = model_user.face_size;
    }

    //mc box uv 计算
    int getSwapIdAtMcBox(TGtQuad uv)
    {
        // 0 means no match; it is also returned when there is no base model, a null uv, or a
        // zero-width uv.
        if (null == base_model) {
            return 0;
        }
        TGtRect rc0 = new TGtRect();

        TGtRect rc = new TGtRect();

        if (null != uv) {
            uv.torect(rc);
            // Corner order is normalized on both rects, so the quad winding does not affect
            // matching.
            rc.normalOrder();
            if (rc.width() == 0) {
                return 0;
            }
            FaceInfo fi;
            for (int i = 0; i < base_model.faces.size(); ++i) {
                fi = base_model.faces.get(i);
                if (null == fi.outQuad) continue;
                fi.outQuad.torect(rc0);
                rc0.normalOrder();
                // Rects match within a tolerance of 0.1; the first matching face wins.
                if (rc0.equals(rc, 0.1f)) {
                    return fi.id;
                }
            }
        }
        return 0;
    }

    void testSelectFace(int faceId)
    {
        mTestSelectBeginTick = sa.GetTickCount();
        mTestSelectFaceId = faceId;
    }

}
