package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Xml;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * McBox 管理器：持有魔方视图模型、用户输出配置与渲染缓冲。
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue", "WeakerAccess", "unused"})
public class McBoxMgr
{
    /** 当前 McBox 类型。 */
    public static int mcboxtype=1;

    // ---------- 内部数据类 ----------

    /**
     * 屏幕点击位置在 McBox 面上的对应坐标。
     */
    public static class ClickPos {
        public float x,y;
        public int faceid;
    }

    public static class TDrawFace {
        int texid;
        int faceid;
        int color=0xffffffff;
        float alpha=1;
    }

    public static class TmpDrawInfo1{
        public int texid;

        public TGtRect suv=new TGtRect();
        public int mulcolor=0xffffffff;
        public float alpha=1;
    }

    /**
     * &lt;out/&gt; 标签一条：{@link #toRect} 为目标区域，{@link #suv} 为来源区域，
     * {@link #faceid} 指向所在的面；{@link #out2}/{@link #suv2} 由 initUserOutRect 计算。
     */
    static class TUserOutInfo{
        TGtRect toRect;
        TGtRect suv;
        int faceid;

        TGtQuad out2;
        TGtQuad suv2;

        TGtQuad df_suv;
        TGtQuad df_out;
        DrawBuf df;
    }

    /** 备份 &lt;out&gt; 四边。 */
    static class TBakUserOut{
        TGtQuad out=new TGtQuad();
        TGtQuad suv=new TGtQuad();
    }

    /** 渲染模式。 */
    public enum McBoxDrawMode{
        emMcv,
        emPrev,
        emOut,
        em3DProj
    }

    /**
     * 一个输出面的渲染缓冲：来源四边形、预览四边形、输出四边形及对应的源面/输出面。
     */
    static class DrawBuf{
        TGtQuad out;
        TGtQuad suv;
        TGt3DQuad outvbuf0;
        TGtQuad prev;

        McBoxModel.FaceInfo outface;
        McBoxModel.FaceInfo srcface;

        boolean istmp;

        /**
         * The argument order (suv, prev, out, source face, output face) differs from the field
         * order. outvbuf0 and istmp are left unchanged.
         */
        void set(TGtQuad suv, TGtQuad prev, TGtQuad out, McBoxModel.FaceInfo sface, McBoxModel.FaceInfo oface){
            this.out=out;
            this.suv=suv;
            this.prev=prev;
            this.outface = oface;
            srcface=sface;
        }
    }
    // --------- 数据定义（全局） ---------

    /**
     * 按面组织的顶点缓冲（McBoxFace 列表）及观察视角列表。
     */
    static public class McBoxMesh {
        public ArrayList<McBoxFace> facelist;
        public ArrayList<McBoxLook> looklist;
        public ArrayList<McBoxLook> looklistInv;
        float h, r1, r2;
        McBoxSize size0;
        TGtPos trans0, scale0;
        TGtPos scale = new TGtPos(1, 1, 1);
        TGtPos trans = new TGtPos(0, 0, 0);

        public McBoxFace findface(int faceid) {
            for (int i = 0; i < facelist.size(); i++) {
                if (facelist.get(i).faceid==faceid)
                    return facelist.get(i);
            }
            return null;
        }

        /**
         * Axes come from face 5 (y = p1-p2, x = p2-p3) and face 2 (z = p0-p1), all normalized. If
         * either face is absent, it returns false and the refs are left unchanged.
         */
        public boolean getCubeXYZ(TGtPos refx,TGtPos refy, TGtPos refz) {
            McBoxFace face = findface(5); //front
            if (face == null)
                return false;
            McBoxFace face1 = findface(2); //right
            if (face1 == null)
                return false;

            refy.set(face.vbuf.p[1]);
            refy.sub(face.vbuf.p[2]);
            refx.set(face.vbuf.p[2]);
            refx.sub(face.vbuf.p[3]);
            refz.set(face1.vbuf.p[0]);
            refz.sub(face1.vbuf.p[1]);
            refy.normalize();
            refx.normalize();
            refz.normalize();
            return true;
        }

        /**
         * Length of the p0-p1 edge of face 5, or 0 when that face is absent.
         */
        float getEdgeLen() {
            McBoxFace face = findface(5); //front
            if (face == null)
                return 0;
            return sm.getLength(face.vbuf.p[0], face.vbuf.p[1]);
        }

        public McBoxMesh() {
            facelist = new ArrayList<>();
            looklist = new ArrayList<>();
            looklistInv = new ArrayList<>();
        }

        /**
         * Deep-copies transforms, faces and looks, but mesh3d stays shared. scale0 and trans0 are
         * copied only together with size0, so they must be set whenever size0 is.
         */
        public void copyFrom(McBoxMesh from) {
            scale = new TGtPos(from.scale);
            trans = new TGtPos(from.trans);
            r2 = from.r2;
            r1 = from.r1;
            h = from.h;
            if (from.size0 != null) {
                scale0 = new TGtPos(from.scale0);
                trans0 = new TGtPos(from.trans0);
                size0 = new McBoxSize(from.size0);
            }
            facelist.clear();
            for (int i = 0; i < from.facelist.size(); i++) {
                McBoxFace le = new McBoxFace();
                le.copyFrom(from.facelist.get(i));
                // McBoxFace.copyFrom keeps the source mesh, so the copy is repointed here.
                // Otherwise resetvbuf would apply the source mesh's scale and trans.
                le.mesh = this;
                facelist.add(le);
            }

            looklist.clear();
            for (int i = 0; i < from.looklist.size(); i++) {
                McBoxLook le = new McBoxLook();
                le.copyFrom(from.looklist.get(i));
                looklist.add(le);
            }
            looklistInv.clear();
            for (int i = 0; i < from.looklistInv.size(); i++) {
                McBoxLook le = new McBoxLook();
                le.copyFrom(from.looklistInv.get(i));
                looklistInv.add(le);
            }
        }

        TGtPos bound_p1 = null, bound_p2 = null;

        /**
         * Face 0 seeds the bounds and later faces widen them. A face with mesh3d contributes its
         * precomputed bounds instead of its quad. An empty facelist leaves retp1 and retp2
         * untouched.
         */
        public void getBounds(TGtPos retp1, TGtPos retp2) {
            int i;
            for (i = 0; i < facelist.size(); i++) {
                if (facelist.get(i).mesh3d != null) {
                    if (i == 0) {
                        retp1.set(facelist.get(i).mesh3d.bound_p1);
                        retp2.set(facelist.get(i).mesh3d.bound_p2);
                    }
                    else {
                        retp1.refreshByMin(facelist.get(i).mesh3d.bound_p1);
                        retp2.refreshByMax(facelist.get(i).mesh3d.bound_p2);
                    }
                    continue;
                }
                if (i == 0) {
                    retp1.set(facelist.get(i).vbuf.p[0]);
                    retp2.set(facelist.get(i).vbuf.p[0]);
                }
                for (int j = 0; j < 4; j++) {
                    retp1.refreshByMin(facelist.get(i).vbuf.p[j]);
                    retp2.refreshByMax(facelist.get(i).vbuf.p[j]);
                }
            }
        }

        public void resettrans() {
            scale.set(1, 1, 1);
            trans.set(0, 0, 0);
        }

        /**
         * Width adds the z extent to the x extent, and height adds half the z extent to the y
         * extent. For example, a 2x2x2 box gives (4,3). Returns null without size0 or when its
         * width is 0.
         */
        public PointF getDefaultMeshSize() {
            if (size0 == null || size0.width == 0)
                return null;
            TGtRect bound;
            bound = new TGtRect();
            TGtPos retp1 = new TGtPos();
            TGtPos retp2 = new TGtPos();

            getBounds(retp1, retp2);
            float w = retp2.x - retp1.x + (retp2.z - retp1.z);
            float h = retp2.y - retp1.y + 0.5f * (retp2.z - retp1.z);
            return new PointF(w, h);
        }

        public void initBounds(){
            if (bound_p1==null){
                bound_p1=new TGtPos();
                bound_p2=new TGtPos();
            }
            getBounds(bound_p1, bound_p2);
        }
    }

    /**
     * 一张面的顶点缓冲：vbuf0 为原始顶点，vbuf 为经所属 mesh 缩放/平移后的顶点。
     */
    public static class McBoxFace {
        public TGt3DQuad vbuf;//当前顶点
        public TGt3DQuad vbuf0;//原始顶点
        public int faceid;
        public McBoxModel.FaceInfo faceinfo;
        public McBoxMesh mesh;
        public McvMesh mesh3d;
        public ArrayList<TGt3DQuad> quadlist;
        public ArrayList<TGtQuad> suvlist;

        public McBoxFace(McBoxModel.FaceInfo aface, McBoxMesh amesh) {
            faceid = aface.id;
            faceinfo = aface;
            mesh = amesh;
        }
        public McBoxFace() {
            mesh = null;
            faceinfo = null;
        }

        public void copyFrom(McBoxFace from) {
            if (from == null)
                return;
            faceid = from.faceid;
            vbuf = new TGt3DQuad();
            vbuf.set(from.vbuf);
            vbuf0 = new TGt3DQuad();
            vbuf0.set(from.vbuf0);
            faceinfo = from.faceinfo;
            mesh = from.mesh;

            mesh3d = from.mesh3d;
        }

        /**
         * Rebuilds vbuf from vbuf0 plus the mesh transform. It needs vbuf to be already allocated.
         */
        void resetvbuf() {
            if (vbuf0 == null || mesh == null)
                return;
            vbuf.set(vbuf0);
            vbuf.st(mesh.scale, mesh.trans);
        }

        /**
         * Does nothing unless both lists exist. The inputs are copied, so callers may reuse them.
         * With dmcb, the latest quad replaces both vbuf and vbuf0.
         */
        public void addFaceOut(TGt3DQuad a, TGtQuad b, boolean dmcb) {
            if (quadlist == null || suvlist == null) {
                return;
            }
            TGt3DQuad qa = new TGt3DQuad(a);
            TGtQuad qb = new TGtQuad();
            qb.set(b);
            quadlist.add(qa);
            suvlist.add(qb);
            if (dmcb) {
                if (vbuf == null) {
                    vbuf = new TGt3DQuad();
                }
                vbuf.set(qa);
                if (vbuf0 == null) {
                    vbuf0 = new TGt3DQuad();
                }
                vbuf0.set(qa);
            }
        }
    }

    /**
     * 图标编辑操作类型。
     */
    public enum IconEditType{
        emNull,
        emMove,
        emSize,
        emRot,
        emDel,
        emDrag,
        emDragTop,
        emDragBottom,
        emDragLeft,
        emDragRight,
    }

    static class IconEditTex{
        RectF drawrect = new RectF();
        int texid;
        Bitmap bmp;
        boolean visible=true;
        int lastfaceid;

        IconEditType type;
        int loadstate;
    }

    // ---------- 内部运行状态 ----------

    int mTileCount=1;
    public McBoxModel model_mcv = null;
    McBoxModel base_model = null;

    ArrayList<DrawBuf> drawbuf = new ArrayList<>();

    ArrayList<TUserOutInfo> userOutList;

    public McBoxModel model_user=null;

    TGtRect mDrawRect = new TGtRect();
    TGtRect mTmpSuv1 = new TGtRect();

    public  void setDrawRect(TGtRect rect){
        mDrawRect.set(rect);
    }

    Mcv m_lastmcv;

    public Mcv getlastmcv(){
        return m_lastmcv;
    }
    public void setlastmcv(Mcv a){
        m_lastmcv=a;
    }

    boolean mIsUserOutRect;

    public boolean loadUserOut(String url){
        if (!McFileUtils.IsExists(url)){
            return false;
        }
        sa.ps("Found UserOut!");
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream (url);
            XmlPullParser parser = Xml.newPullParser();
            // XmlUtils.ReadInt/ReadRect take no parser argument, so the parser is registered
            // before any tag is read.
            XmlUtils.setParser(parser);
            // The list is replaced once parsing starts. On a parse error, the entries read so far
            // stay in it and the method returns false.
            userOutList=new ArrayList<TUserOutInfo>();
            parser.setInput(inputStream, "UTF-8");
            int event = 0;
            int faceid = 0;
            event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT){
                switch(event){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("main".equals(parser.getName())) {
                    }
                    else
                    if ("face".equals(parser.getName())) {
                        faceid=XmlUtils.ReadInt("id");
                    }else
                    if ("out".equals(parser.getName())) {
                        TUserOutInfo cur=new TUserOutInfo();
                        // An <out> takes the id of the enclosing <face>, or 0 outside any face,
                        // because </face> resets it.
                        cur.faceid=faceid;
                        cur.toRect = XmlUtils.ReadRect("to", true);
                        cur.suv = XmlUtils.ReadRect("from", true);
                        userOutList.add(cur);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("face".equals(parser.getName())) {

                        faceid=0;
                    }
                    break;
                }
                event= parser.next();
            }
            inputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            //parse error
        }
        return false;
    }

    /** 求 userOutList 的整体 toRect 外框。 */
    TGtRect getUserOutRect(){
        if (userOutList==null || userOutList.size()==0)
            return null;
        TGtRect defrect=new TGtRect();
        for (int i=0;i<userOutList.size();i++){
            TUserOutInfo cur=userOutList.get(i);
            defrect.refreshBounds(cur.toRect);
        }
        return defrect;
    }

    // Needs base_model and a non-empty drawbuf. Fills out2/suv2 of every entry and sets
    // mIsUserOutRect. Returns false on every path.
    boolean initUserOutRect(McBoxModel forceBase){
        if (userOutList==null || userOutList.size()==0)
            return false;
        if (drawbuf==null || drawbuf.size()==0)
            return false;
        TGtRect defrect=new TGtRect();
        TGtRect defrect2=new TGtRect();
        for (int i=0;i<userOutList.size();i++){
            TUserOutInfo cur=userOutList.get(i);
            // Clears the links from any earlier call. An entry whose face or draw buffer is not
            // found keeps df null and takes the fallback path below.
            cur.df=null;
            cur.df_out=null;
            cur.df_suv=null;
            McBoxModel.FaceInfo face=null;
            //寻找当前的face
            for (int c=0;c< base_model.faces.size();c++){
                if (base_model.faces.get(c).id==cur.faceid){
                    face=base_model.faces.get(c);
                    break;
                }
            }
            if (face==null || face.outQuad==null)
                continue;
            face.outQuad.torect(defrect);
            defrect.normalOrder();
            DrawBuf face2=null;
            for (int c=0;c<drawbuf.size();c++){
                DrawBuf ct=drawbuf.get(c);
                ct.outface.outQuad.torect(defrect2);
                defrect2.normalOrder();
                // A draw buffer matches when the rect of its output face equals the rect of this
                // face's outQuad within 0.1, with both rects normalized first.
                if (defrect.equals(defrect2,0.1f)){
                    face2=ct;
                    break;
                }
            }
            if (face2==null)
                continue;
            cur.df_suv = face2.suv;
            cur.df_out = face2.out;
            cur.df = face2;
        }

        if (model_user!=null) {
            int onlySwap = checkUserCfgOnlySwap(forceBase);
            sa.ps("UserCfg onlySwap=%d",onlySwap);
            if (onlySwap == 2) {
                // 错误输出
                g.getPlayer().printState(sa.en2("\u9519\u8bef\u8f93\u51fa\u914d\u7f6e:-1","ERROR OutRect Setting:-1"), 8, 8);
            }
        }

        // Temp positions from getP stay valid only until endGetP. The loop below uses only
        // continue, so every path reaches endGetP.
        sm.beginGetP();
        TGtPos org_son=sm.getP();
        TGtPos xdiv=sm.getP();
        TGtPos ydiv=sm.getP();
        TGtPos src=sm.getP();
        TGtQuad src3=new TGtQuad();
        TGtQuad src2=new TGtQuad();
        // For each entry, src3 becomes the source quad in texture space, and suv2 is its "from"
        // rect mapped into src3.
        for (int i=0;i<userOutList.size();i++) {
            TUserOutInfo cur = userOutList.get(i);
            if (cur.df_suv==null) {
                DrawBuf df=findDrawBufByOutFace(cur.faceid);
                if (df==null)
                    continue;
                src3.set(df.suv);
            }else {
                src3.set(cur.df_suv);
                // mcboxtype 为 6 且平铺数大于 1 时，纹理按 mTileCount 横向扩大
                if (mcboxtype==6 && mTileCount>1){
                    DrawBuf drawBuf= cur.df;
                    mTmpSuv1.set(drawBuf.srcface.mcvRect);
                    mTmpSuv1.mul(1.0f/model_mcv.mcvwidth,1.0f/model_mcv.mcvheight);
                    mTmpSuv1.insy1(); // 倒过来
                    mTmpSuv1.mul(mTileCount,1);
                    src3.set(mTmpSuv1);
                }

                // 矫正旋转问题
                int rot1=cur.df_out.getRotAngle90();
                int rot2=src3.getRotAngle90();
                if (rot1!=rot2){
                    int angle=rot2-rot1;
                    if (angle<0)
                        angle+=360;
                    src3.RotCW(angle);
                }
            }

            // The frame uses corners 0, 1 and 3 only: origin p0, x-axis p1-p0, y-axis p3-p0.
            // Corner 2 is ignored, so src3 is treated as a parallelogram.
            org_son.set(src3.p[0].x, src3.p[0].y, 0);
            xdiv.set(src3.p[1].x, src3.p[1].y, 0);
            ydiv.set(src3.p[3].x, src3.p[3].y, 0);
            xdiv.sub(org_son);
            ydiv.sub(org_son);

            cur.out2 = new TGtQuad();
            cur.suv2 = new TGtQuad();

            cur.out2.set(cur.toRect);
            cur.suv2.set(cur.suv);

            // 把 suv2 从相对坐标换算到 src3 所在的坐标系
            for (int c=0;c<4;c++){
                src.set(org_son);
                src.add(xdiv, cur.suv2.p[c].x);
                src.add(ydiv, cur.suv2.p[c].y);
                cur.suv2.p[c].x = src.x;cur.suv2.p[c].y = src.y;
            }
        }
        sm.endGetP();
        mIsUserOutRect=true;
        return false;
    }

    // Returns 0 without a base model. Returns 2 when the two accumulated outQuad bounds differ by
    // more than 0.01, otherwise 1. initUserOutRect reports 2 as an out-rect configuration error.
    int checkUserCfgOnlySwap(McBoxModel forceBase){
        if (forceBase == null)
            return 0;
        TGtRect defrect=new TGtRect();
        TGtRect defrect2=new TGtRect();
        for (int i = 0; i < forceBase.faces.size(); i++)
        {
            McBoxModel.FaceInfo cur = forceBase.faces.get(i);
            defrect2.refreshBounds(cur.outQuad.p);
            defrect.refreshBounds(cur.outQuad.p);
        }

        if (!defrect2.equals(defrect,0.01f))
            return 2;
        return 1;
    }

    /** 按面 id 返回面颜色。 */
    static public int getFaceColor(int faceid){
        switch (faceid){
            case 1:
                return 0xff089747;
            case 2:
                return 0xffeb6400;
            case 3:
                return 0xffc0c000;
            case 4:
                return 0xff01479d;
            case 5:
                return 0xff800000;
            case 6:
                return 0xff808080;
        }
        return 0xff404040;
    }

    // Maps each face letter to the opposite one. Any other letter gives ' '.
    static public char getFaceInv(char face){
        switch(face){
            case 'L':return 'R';
            case 'R':return 'L';
            case 'T':return 'D';
            case 'D':return 'T';
            case 'F':return 'B';
            case 'B':return 'F';
        }
        return ' ';
    }

    /** int id inverse 1<->2 3<->4 5<->6 */
    static public int getFaceInv(int id) {
        switch (id) {
            case 1:    return 2;
            case 2:    return 1;
            case 3:    return 4;
            case 4:    return 3;
            case 5:    return 6;
            case 6:    return 5;
        }
        return 0;
    }

    // Ids 1..6 map to L, R, T, D, F, B, the same pairing that getFaceInv uses. Any other id gives
    // "".
    static public String getFaceName(int faceid)
    {
        switch (faceid) {
            case 1:
                return "L";
            case 2:
                return "R";
            case 3:
                return "T";
            case 4:
                return "D";
            case 5:
                return "F";
            case 6:
                return "B";
        }
        return "";
    }

    // Unknown letters give char 0, not the ' ' returned by getFaceInv(char).
    public char getSideFace(char face0) {
        if (face0=='F')
            return 'B';
        else if (face0 == 'B')
            return 'F';
        else if (face0 == 'L')
            return 'R';
        else if (face0 == 'R')
            return 'L';
        else if (face0 == 'D')
            return 'T';
        else if (face0 == 'T')
            return 'D';
        return 0;
    }

    // Same pairing as getFaceInv(int). Unknown ids give 0.
    int getSideFace(int face0) {
        switch (face0) {
        case 5:
            return 6;
        case 6:
            return 5;
        case 1:
            return 2;
        case 2:
            return 1;
        case 3:
            return 4;
        case 4:
            return 3;
        }
        return 0;
    }
    
    static public class McBoxInfo
    {
        public String boxname;
        public String model;
        public long mac;
        public McBoxSize size3;
    }

    static public class FaceColor{
        int faceid;//McBoxModel.FaceInfo.id
        TGtColor mulcolor = new TGtColor();
    }
    static public class MbCfg {
        public int mcboxtype=0;
        public int format=0;
        public String model="";
        public int size=0;
        public McBoxSize size3=new McBoxSize();

        public int outwidth=0;
        public int outheight=0;

        public String rem="";
        ArrayList<McBoxLook> looks;
        ArrayList<McBoxLook> lookInvs;
        public McBoxZoom zoomSize;
        ArrayList<FaceColor> colors;
        public int screen_dx;
    }

    /**
     * 观察视角：视点、注视点与 FOV。
     * <p>
     * 观察方向的单位向量由 {@link #calcLookDir(TGtPos,TGtPos,TGtPos)} 计算，不单独存。
     */
    static public class McBoxLook {
        public String rem="";
        public String face="";
        public float fov;
        public TGtRect boundmcv;
        public TGtPos eye=new TGtPos(0, 0, 1);
        public TGtPos lookat=new TGtPos();
        public int index=-1;

        public void copyFrom(McBoxLook b) {
            if (this==b)
                return;
            if (b==null)
                return;
            eye=new TGtPos(b.eye);
            lookat=new TGtPos(b.lookat);

            rem=b.rem;
            face=b.face;
            fov=b.fov;
            index=b.index;
            if (b.boundmcv!=null)
                boundmcv=new TGtRect(b.boundmcv);
        }

        /** 缩放 eye 到目标 LookLen 长度，lookat 不变。 */
        public void setLookLen(float l) {
            float len0 = sm.getLength(lookat, eye);
            if (len0 == 0) return;
            eye.sub(lookat);
            float ratio = l / len0;
            eye.mul(ratio, ratio, ratio);
            eye.add(lookat);
        }

        /** 将 eye 到 lookat 的距离缩放 ratio 倍，lookat 不变。 */
        public void zoomLookLen(float ratio) {
            float len0 = sm.getLength(lookat, eye);
            if (len0 == 0) return;
            eye.sub(lookat);
            eye.mul(ratio, ratio, ratio);
            eye.add(lookat);
        }

        /**
         * 获取LookLen
         */
        public float getLookLen() {
            return sm.getLength(lookat, eye);
        }

        public String getRem(){
            return String.format("eye=%.2f,%.2f,%.2f lookat=%.2f,%.2f,%.2f",eye.x,eye.y,eye.z,
                    lookat.x,lookat.y,lookat.z);
        }
        @Override
        public boolean equals(Object bb) {
            McBoxLook b2= (McBoxLook) bb;
            if (bb==null)
                return false;
            if (b2.fov!=fov)
                return false;
            if ( b2.eye.equals(eye)
                && b2.lookat.equals(lookat))
                return true;
            return false;
        }

        /**
         * pz points from lookat toward eye. px = worldUp x pz, so a view parallel to the y axis
         * gives a zero cross product and no usable px or py.
         */
        public void calcLookDir(TGtPos pz,TGtPos px,TGtPos py){

            // 计算OpenGL看向的方向
            sm.beginGetP();
            pz.set(eye);
            pz.sub(lookat);
            pz.normalize();
            TGtPos pzy=sm.getP();
            pzy.set(0,1,0);
            sm.cross3d(px,pzy,pz);
            px.normalize();//水平方向
            sm.cross3d(py,pz,px);
            py.normalize();//竖直方向
            sm.endGetP();
        }

    }

    static class FaceHelpTex{
        int texid;
        Bitmap bmp;
        int loadstate;
        int faceid;
    }

    public interface DrawListener{
        void onDraw();
    }

}
