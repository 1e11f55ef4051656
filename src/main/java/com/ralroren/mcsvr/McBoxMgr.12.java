package com.ralroren.mcsvr;
import android.graphics.Point;
import android.graphics.PointF;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

public class McBoxMgr {

    public static class MbCfg
    {
        ArrayList<FaceColor> colors;
        ArrayList<McBoxLook> looks;
        ArrayList<McBoxLook> lookInvs;
        //通用属性
        public int screen_dx;
        public McBoxZoom zoomSize;

        //公共
        public int mcboxtype = 0;
        public int format = 0;

        public String model = "";
        public int size = 0;
        public McBoxSize size3 = new McBoxSize();

        public int outwidth = 0;
        public int outheight = 0;
        public String rem="";

    }
    //创建球面网格（仅面5）
    public boolean createLedMeshMcBall(McBoxModel m)
    {
        // A zero r1 means unset, and the radius then falls back to 0.5.
        float r = 0.5f;
        if (m.mesh.r1 != 0)
            r = m.mesh.r1;
        // Faces are re-pointed at this mesh before the lookup below, so faces already in the list
        // refer to the current mesh.
        for (int i = 0; i < m.mesh.facelist.size(); i++) {
            McBoxFace f = m.mesh.facelist.get(i);
            f.mesh=m.mesh;
        }

        for (int i = 0; i < m.faces.size(); i++) {
            McBoxModel.FaceInfo fi = m.faces.get(i);
            McBoxFace bf = m.mesh.findface(fi.id);
            if (bf==null) {
                bf = new McBoxFace(fi,m.mesh);
                m.mesh.facelist.add(bf);
            }
            fi.facemesh = bf;
            // An existing 3D mesh is released before being replaced. Only face 5 then receives a
            // new sphere mesh.
            if (bf.mesh3d != null)
                bf.mesh3d.release();
            if (bf.faceid==5) {
                bf.mesh3d = McvMesh.createSphereMesh(r, 36,180,1,false);
            }
        }

        return true;
    }
    public boolean getCurBoxSize(TGtPos s, TGtPos p)
    {
        if (model_box==null)
            return false;
        return getVirtualBoxSize(model_box, s, p);
    }
    public static boolean getVirtualBoxSize(McBoxModel m,TGtPos s,TGtPos p)// size&pos
    {
        if (s==null)
            return false;
        if (m==null)
            return false;
        // Types 1 and 2 take size and position straight from the mesh transform. Type 4 defers to
        // the corner layout, and any other type returns false.
        if (mcboxtype==1) {//无需模型，直接取栅格范围
            s.set(m.mesh.scale);
            p.set(m.mesh.trans);
            return true;
        }
        else if (mcboxtype==2) {//无需模型，直接取栅格范围
            s.set(m.mesh.scale);
            p.set(m.mesh.trans);
            return true;
        }
        else if (mcboxtype==4) {
            return mFaceLayoutMcCorner.getVirtualBoxSize(m,s,p);
        }
        else if (mcboxtype==0)
        {
            McBoxSize ms = m.face_size3;

            s.set(ms.len_width, ms.len_height, ms.len_depth);
            // The box origin is its corner at minus half the width and depth, lifted to floor
            // height plus half the height. For example, 4x2x6 with floor 1 gives s = (4,2,6) and p
            // = (-2,2,-3).
            p.set(-ms.len_width / 2, ms.len_floorHeight + ms.len_height / 2, -ms.len_depth / 2);
            return true;
        }
        return false;
    }
    //p1：脚本相对尺寸，p2：相对偏移
    public static boolean resizeQuadByVSize(TGt3DQuad q, TGtPos p1,TGtPos p2,McvLayoutPara sty,int facebk,String anchor)
    {
        // Every sm.getP() below is taken between beginGetP and endGetP. Every path must reach
        // endGetP before returning.
        sm.beginGetP();
        TGtPos vsize= sm.getP();
        TGtPos pos= sm.getP();

        TGtPos vs= sm.getP();
        TGtPos p= sm.getP();
        g.getPlayer();
        boolean ret= McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, pos);
        if (ret)//取该虚拟盒子的尺寸
        {
            vs.set(vsize.x/p1.x,vsize.y/p1.y,vsize.z/p1.z);
            boolean scale_fill=false;
            // scale_fill is set only when a scale tag is present and does not contain "fill". An
            // empty tag with no anchor takes the per-axis stretch branch.
            if (sty!=null&&sty.scaletag.length() != 0)
                if (sty==null||!sty.scaletag.contains("fill"))
                    scale_fill = true;

            float s=vs.x;
            //扩展显示指定用了按比例缩放方式时，不填充XYZ方向，否则填充
            if ((anchor!=null && anchor.length() != 0) || scale_fill) {
                // Scales uniformly about the quad centre, then moves the centre to (center+p2)*vs
                // + pos. The quad keeps its aspect ratio while its position still follows the box.
                float scale = getNewScale(sty == null ? null : sty.scaletag, vs.x, vs.y, vs.z);  // 等比例缩放
                TGtPos center = sm.getP();
                q.getCenterPos(center);            //视场从中间扩展
                for (int x = 0; x < 4; x++) {    //面上的Q指原始尺寸，通过计算落地到目标尺寸
                    q.p[x].x = (q.p[x].x - center.x) * scale + (center.x + p2.x) * vs.x + pos.x;
                    q.p[x].y = (q.p[x].y - center.y) * scale + (center.y + p2.y) * vs.y + pos.y;
                    q.p[x].z = (q.p[x].z - center.z) * scale + (center.z + p2.z) * vs.z + pos.z;
                }
                TGtPos min_f = sm.getP();
                TGtPos max_f = sm.getP();
                sm.getBoundBoxByCenter(pos, vsize, min_f, max_f);
                TGtPos min = sm.getP();
                TGtPos max = sm.getP();
                q.getBounds(min, max);
                TGtPos offset = sm.getP();
                offset.set(0, 0, 0);//非规则视场的全部相对偏移
                float dx = 0, dy = 0, dz = 0;
                // Only the first matching edge keyword applies, tested in the order bott, left,
                // top, right, front, back. The matching quad edge is then moved flush with the
                // same edge of the box.
                if (anchor!=null) {
                    //锚定点：按虚拟盒子边界对齐
                    if (anchor.contains("offset"))
                    {
                        offset = UDPHelper.getGtPos(anchor, "offset");
                        // The offset in the anchor string is in script units, so it is scaled by
                        // vs like every other position.
                        offset.mul(vs);
                    }
                    if (anchor.contains("bott"))//底部
                        dy = min_f.y - min.y;
                    else if (anchor.contains("left"))
                        dx = min_f.x - min.x;
                    else if (anchor.contains("top"))
                        dy = max_f.y - max.y;
                    else if (anchor.contains("right"))
                        dx = max_f.x - max.x;
                    else if (anchor.contains("front"))
                        dz = max_f.z - max.z;
                    else if (anchor.contains("back"))
                        dz = min_f.z - min.z;
                }
                q.move(dx, dy, dz);//1.整体偏移下
                q.move(offset);
            }
            else {
                p.set(p1);
                p.mul(vs);
                p.add(pos);
                q.st(vs,p);
                vs.min();//面的尺寸
            }

            //固定边框，外部值内部
            if (sty != null && sty.border.length() > 0 && sty.borderwidth > 0) {

                // Border width is in script units and is scaled by the vertical factor. For
                // example, borderwidth 0.1 with vs.y = 2 gives a border of 0.2.
                float borderh = sty.borderwidth * vs.y;
                if (sty.border.equals("top")) {
                    q.p[3].y = q.p[0].y - borderh;
                    q.p[2].y = q.p[1].y - borderh;
                }
                if (sty.border.equals("bottom")) {
                    q.p[0].y = q.p[3].y + borderh;
                    q.p[1].y = q.p[2].y + borderh;
                }
                if (sty.border.equals("left")) {
                    // When p0 and p1 share x, the quad lies in a constant-x side plane, so its
                    // width runs along z rather than x.
                    if (q.p[0].x == q.p[1].x) {//左右
                        q.p[1].z = q.p[0].z - borderh;
                        q.p[2].z = q.p[3].z - borderh;
                    } else {                    //前后
                        q.p[1].x = q.p[0].x + borderh;
                        q.p[2].x = q.p[3].x + borderh;
                    }
                }
                if (sty.border.equals("right")) {
                    if (q.p[0].x == q.p[1].x) {//左右
                        q.p[0].z = q.p[1].z + borderh;
                        q.p[3].z = q.p[2].z + borderh;
                    } else {                    //前后
                        q.p[0].x = q.p[1].x - borderh;
                        q.p[3].x = q.p[2].x - borderh;
                    }
                }
                if (sty.border.equals("front")) {
                    q.p[1].z = q.p[0].z - borderh;
                    q.p[2].z = q.p[3].z - borderh;
                }
                if (sty.border.equals("back")) {
                    q.p[0].z = q.p[1].z + borderh;
                    q.p[3].z = q.p[2].z + borderh;
                }
            }
        }
        sm.endGetP();
        return  ret;
    }

    /**
     * Maps a script position into the box. For example, dpos (1,1,1), spos (2,2,2), box size
     * (4,4,4) and offset (0.5,0,0) give vs = 2 and a result of (3,2,2) + pos.
     */
    public static boolean resizePosByVSize(TGtPos dpos, TGtPos spos, TGtPos offset)//on return  dpos=dpos*vs+offset*vs+pos
    {
        sm.beginGetP();
        TGtPos vsize= sm.getP();
        TGtPos pos= sm.getP();

        TGtPos vs= sm.getP();
        TGtPos p= sm.getP();
        g.getPlayer();
        boolean ret= McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, pos);

        if (ret)
        {
            vs.set(vsize.x/spos.x,vsize.y/spos.y,vsize.z/spos.z);
            p.set(offset);
            p.mul(vs);
            p.add(pos);
            dpos.mul(vs.x,vs.y,vs.z);
            dpos.add(p);
        }

        sm.endGetP();
        return  ret;

    }
    /**
     * Inverse of resizePosByVSize. It recovers the script offset from a world position in the
     * current box.
     */
    public static boolean getVBoxPos(TGtPos dpos, TGtPos offset,TGtPos p1,TGtPos p0)//on return  offset=(dpos-pos)/vs-p0
    {
        sm.beginGetP();
        TGtPos vsize= sm.getP();
        TGtPos pos= sm.getP();

        TGtPos vs= sm.getP();
        TGtPos p= sm.getP();
        g.getPlayer();
        boolean ret= McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, pos);

        if (ret)
        {
            vs.set(vsize.x/p1.x,vsize.y/p1.y,vsize.z/p1.z);
            p.set(dpos);
            p.sub(pos);

            p.mul(1.0f/vs.x,1.0f/vs.y,1.0f/vs.z);
            p.sub(p0);
            offset.set(p);
        }

        sm.endGetP();
        return  ret;

    }
    /**
     * When anchor is non-null the three axis factors are merged into one uniform factor, so the
     * result keeps its proportions.
     */
    public static boolean resizeScaleByVSize(TGtPos dpos, TGtPos spos,String anchor)
    {
        sm.beginGetP();
        try {
            TGtPos vsize = sm.getP();
            TGtPos v = sm.getP();
            TGtPos vs = sm.getP();
            sm.getP();
            g.getPlayer();
            boolean ret = McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, v);
            if (!ret)
                return false;
            vs.set(vsize.x / spos.x, vsize.y / spos.y, vsize.z / spos.z);
            if (anchor != null) {
                float scle = getNewScale(anchor, vs.x, vs.y, vs.z);
                vs.set(scle, scle, scle);

            }
            dpos.mul(vs);

        }
        finally {
            sm.endGetP();
        }
        return  true;

    }

    public static float resizeScaleByVSize(float dpos,  TGtPos spos,String anchor)
    {
        sm.beginGetP();
        float scle;
        try {
            TGtPos vsize = sm.getP();
            TGtPos v = sm.getP();
            TGtPos vs = sm.getP();
            sm.getP();
            g.getPlayer();
            boolean ret = McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, v);
            // With no current box the value is returned unscaled.
            if (!ret)
                return  dpos;
            vs.set(vsize.x / spos.x, vsize.y / spos.y, vsize.z / spos.z);
            scle = getNewScale(anchor, vs.x, vs.y, vs.z);
        }
        finally {
            sm.endGetP();
        }
        return  dpos * scle;

    }

    /**
     * Only types 2 and 4 have a layout. For other types the wrappers below return false.
     */
    public static FaceLayout getFaceLayoutMgr()
    {
        if (mcboxtype==2)
            return mFaceLayoutMcBar;
        else if (mcboxtype==4)
            return mFaceLayoutMcCorner;
         return  null;
    }
    public static boolean getMcvPos(PointF pnt, McBoxSize size1,McBoxSize size2,int dir)
    {

        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getMcvPos(pnt, size1, size2, dir);
    }
    public static boolean getMcvPos(TGtRect pnt, McBoxSize size1, McBoxSize size2,int dir)
    {

        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getMcvPos(pnt,size1,size2,dir);
    }
    public static boolean getMcvStdSize(Point pnt, McBoxSize size1)
    {
        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getMcvStdSize(pnt,size1);
    }
    public static boolean getNewRect(TGtRect r,McBoxSize mcbSize, McBoxSize vsize, int minw, int minh)
    {
        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getNewRect(r, mcbSize, vsize, minw, minh);
    }
    /**
     * Collapses the three axis factors into one. For sx=2, sy=1, sz=3: auto gives 1, min gives 1,
     * avg gives 2, avg7 gives 1.4, max gives 3. "avg7" must be tested before "avg" because it also
     * contains "avg". An unknown tag returns sx unchanged.
     */
    static float getNewScale(String scaletag,float sx,float sy,float sz)
    {
        if (scaletag ==null|| scaletag.length() == 0||scaletag.contains("auto")) {//等比填充
                // In auto mode the vertical factor wins when it is smaller than either other axis.
                // Otherwise the three are averaged.
                if (sy < sx || sy < sz)
                    sx = sy;
                else
                    sx = (sx + sy + sz) / 3;

        }
        else if (scaletag.contains("min"))
        {
               sx = sx < sy ? sx : sy;
               sx = sx < sz ? sx : sz;
        }
        else if (scaletag.contains("avg7"))
            sx = ((sx + sy + sz) / 3)*0.7f;
        else if (scaletag.contains("avg"))
            sx = (sx + sy + sz) / 3;
        else if (scaletag.contains("max"))
        {
            sx = sx > sy ? sx : sy;
            sx = sx > sz ? sx : sz;
        }
        else if (scaletag.contains("sy"))
            sx = sy;
        else if (scaletag.contains("sx"))
            sx = sx;
        else if (scaletag.contains("sz"))
            sx = sz;
        return  sx;
    }

    public static boolean resizeQuadByCamera(TGt3DQuad q,int facebk,TGtCamera camera)
    {
        EglRender render = g.getPlayer().getMcvRender();

        if (camera==null)
            camera=render.getCamera();
        // Only mode 2 turns the quad to face the viewer. Any other facebk leaves q untouched and
        // still returns true.
        if (facebk==2){//朝向相机：按视线方向重建四个角点
            sm.beginGetP();
            //1.相机的视线方向
            TGtPos center = sm.getP();
            q.getCenterPos(center);
            TGtPos vect_nv =sm.getP();
            vect_nv.set(center);
            // While the shadow map is built, the light position stands in for the eye. The quad
            // then faces the light in that pass.
            if (!render.mInCreateShadowMap)
                vect_nv.sub(camera.eye);
            else
                vect_nv.sub(render.mLightPos);
            vect_nv.normalize();

            TGtPos vect_up =sm.getP();

            // The up direction must be read from p0 and p3 before the corners are overwritten
            // below.
            vect_up.set(q.p[0]);
            vect_up.sub(q.p[3]);
            vect_up.normalize();
            float h=q.getHeight();
            float w=q.getWidth();
            TGtPos vleft= sm.getP();
            TGtPos vup= sm.getP();
            sm.cross3d(vleft,vect_nv,vect_up);
            sm.cross3d(vup,vleft,vect_nv);
            // Width and height are kept. p0/p1 are the upper pair and p2/p3 the lower pair, and p0
            // and p3 share the same side.
            vleft.mul(w/2);
            vup.mul(h/2);
            q.p[0].set(center);
            q.p[0].add(vup);
            q.p[0].sub(vleft);
            q.p[1].set(center);
            q.p[1].add(vup);
            q.p[1].add(vleft);
            q.p[2].set(center);
            q.p[2].sub(vup);
            q.p[2].add(vleft);
            q.p[3].set(center);
            q.p[3].sub(vup);
            q.p[3].sub(vleft);
            sm.endGetP();

        }
        return true;
    }
    public boolean getFaceSuv(McBoxModel m, char cube_mapping_uv, TGtRect suv, String ui_style)
    {
        boolean ret=false;
        if (mcboxtype==4)
            ret= mFaceLayoutMcCorner.getFaceSuv(m,cube_mapping_uv,suv);
        if (ret) {
            // A "-V1" style always spans the full vertical texture range.
            if (ui_style.indexOf("-V1") >= 0)//纵向，竖向
            {
                suv.top = 0;
                suv.bottom = 1;
            }
        }
        return  ret;
    }
    //户外盒子按当前小时返回环境色
    public int getTimeColor()
    {
        int tc=0;
        // Only an outdoor type-4 box gets a time-of-day colour. In all other cases 0 is returned.
        // Hours come from the device's local clock, and every colour is fully opaque.
        if (mcboxtype==4)
        {
            if (model_box!=null )
            {
                if (model_box.face_size3.isOutDoor())
                {
                    Date now = new Date();
                    int hr = now.getHours();
                    if (hr < 5)
                        tc = 0xFF000000;
                    else if (hr < 7)
                        tc = 0xFF404058;
                    else if (hr < 10)
                        tc = 0xFFA0A0A0;
                    else if (hr < 14)
                        tc = 0xFFE0E0E0;
                    else if (hr < 15)
                        tc = 0xFFC0C0C0;
                    else if (hr < 18)
                        tc = 0xFFA0A0A0;
                    else if (hr < 19)
                        tc = 0xFF403020;
                    else
                        tc = 0xFF000000;
                }
            }
        }
        return  tc;
    }
    public boolean isInitMcv()
    {
        return  model_mcv!=null&&m_lastmcv!=null;
    }
    public static class McBoxInfo
    {
        public  String boxname;
        public  McBoxSize size3;
        public  long mac;
        public  String model;
    }
    public static McvMesh createBoxRoomMesh(String data,int style,McBoxSize size,TGtPos view_pos,boolean iscurved,float statusbar_h,Mcv fillby_mcv)
    {
        McvMesh tt=null;
        // Types 0 and 4 both build rooms with the corner layout. Other types return null.
        if (mcboxtype==4||mcboxtype==0)
        {
            tt= mFaceLayoutMcCorner.createBoxRoomMesh(data,style, size, view_pos, iscurved, statusbar_h,fillby_mcv);
        }
        return  tt;
    }
    static McBoxInfo mUploadBoxInfo;
    static McBarLayout mFaceLayoutMcBar=new McBarLayout();
    static McCornerLayout mFaceLayoutMcCorner=new McCornerLayout();

    // 盒子类型：0、1、2、4
    public static int mcboxtype = 1;

    public static String getMcvModel()
    {
        String thismodel="";
        // Returns "" when there is no manager or no mcv model yet.
        if (McvPlayer.mMcBoxMgr != null)
            if (McvPlayer.mMcBoxMgr.model_mcv != null) {
                g.getPlayer();
                thismodel = McvPlayer.mMcBoxMgr.model_mcv.model;
            }
        return thismodel;
    }

    Mcv m_lastmcv;
    public McBoxModel model_box=null;//包含facesize
    public McBoxModel model_mcv=null;
    McBoxModel model_set;
    public static McBoxModel createBoxModel(String data,McBoxSize McbSize)
    {
        McBoxModel mbabs=getBoxModel(data);
        if (mbabs==null)
            return null;

        // Works on a copy so that resize does not alter the model returned by getBoxModel.
        McBoxModel mbox= new McBoxModel();
        mbox.copyFrom(mbabs);
        mbox.resize(McbSize);
        return mbox;
    }

    public static boolean isModel(String model,String models)
    {
        // Prefix match. An empty or null prefix returns false instead of matching every model.
        if (model!=null &&models!=null&&models.length()!=0)
        {
            return  model.startsWith(models);
        }
        return  false;
    }

    public boolean onSaveUserCfg(String file)
    {
        McBoxModel m=new McBoxModel();
        MbCfg cfg=new MbCfg();
        sa.ps("d9e:save userxml "+file);
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return  false;
        }
        if (!loadUserCfg(fis,cfg,m))
            return false;
        if (m.face_size3 !=null) {
            sa.ps("d9e:on save user cfg model=%s", m.face_size3.toString());
        }

        // The loaded settings are copied in only when a settings model exists. Even without one
        // the method still returns true.
        if (model_set!=null)
            model_set.copyFrom(m);
        return  true;
    }
    public static String getStdMeshFile(String scenes,String name,int para,McBoxSize size,Mcv fillby_mcv)
    {
        String file="";

        String scn_name="";
        String mdir="";//m3d

        //如果能找到标准库中的分屏或其它参考背景，需要将文件名+dir变成媒体路径
        String model=size.model;
        if (fillby_mcv!=null) {
            mdir = fillby_mcv.getDir();
            // For type 0 the reference media's model overrides the size's model when choosing
            // files.
            if (mcboxtype==0)
            {
                model = fillby_mcv.model;
            }
        }
        if (scenes.equals("room")) {
            // A name containing '/' or "$(" is treated as a path, not as a library folder.
            if (name.indexOf('/') >= 0 || name.indexOf("$(")>=0)//路径
                file = McFileUtils.getMediaFile(name, mdir);
            else {
                if (para > 0) {
                    if (model.length() == 0)
                    {
                        file = String.format("$(stdroom)/%s/CU.m3dt", name);
                    }
                    else {
                        if (size.isRoundCorner())
                        {
                            file = String.format("$(stdroom)/%s/CC-%d.m3dt", name, para);
                        }
                        else{
                            file = String.format("$(stdroom)/%s/CL-%d.m3dt", name, para);
                            scn_name = String.format("$(stdroom)/%s/%s-%d.m3dt", name, model, para);
                        }
                }
                } else {
                    if (name.indexOf(".m3dt")>=0)
                    {
                        if (size.isRoundCorner()){
                            file = String.format("$(stdroom)/%s", name);
                        }
                        else {
                            file = String.format("$(stdroom)/%s", name);
                        }
                    }
                    else if (model.length() != 0&&!model.equals("MCR")) {
                        if (!size.isRoundCorner()) {
                            file = String.format("$(stdroom)/%s/CL.m3dt", name);
                            scn_name = String.format("$(stdroom)/%s/%s.m3dt", name, model);
                        } else {
                            file = String.format("$(stdroom)/%s/CC.m3dt", name);
                        }
                    } else {//get cu

                        if (model.equals("MCR"))
                            file = String.format("$(stdroom)/%s/CUR.m3dt", name);
                        else
                            file = String.format("$(stdroom)/%s/CU.m3dt", name);
                        // A folder without a CU file falls back to CL.
                        if (!McFileUtils.IsExists(McFileUtils.getMediaFile(file,mdir)))
                            file = String.format("$(stdroom)/%s/CL.m3dt", name);
                    }
                }
            }
        }
        if (file.length()==0)
            return "";
        // A file named for the exact model is preferred when it exists. Otherwise the generic file
        // is used, and "" is returned if neither exists or the scene is not "room".
        if (scn_name.length()>0)//优先使用与型号对应的文件
        {
             scn_name=McFileUtils.getMediaFile(scn_name,mdir);
             if (McFileUtils.IsExists(scn_name))
                 return  scn_name;
        }
            file=McFileUtils.getMediaFile(file,mdir);
        if (!McFileUtils.IsExists(file))
            return "";
        return  file;
    }
    public static void setUploadBoxInfo(McBoxInfo info)
    {
        McBoxMgr.mUploadBoxInfo = info;
    }
}
