/*
 * Stores the layout of one box-style model. Each face has a rectangle and quad on a flat canvas
 * (mcv), an output quad (outQuad) and an optional piece of a 3D mesh. The model also keeps its
 * overall sizes: face_size for single-edge types and face_size3 for width, height and depth.
 * Resizing dispatches on box type. Bar and corner resizing rewrite each face's canvas rectangle
 * from a fixed layout. They then use refreshFacePos to map old output columns and rows to new
 * ones, and rebuild each outQuad with its rotation kept. Mesh rescaling measures against baseline
 * scale, translation and size captured in afterLoad. createDefaultModel fills the model from an
 * XML asset.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class McBoxModel {
    /**
     * Width of the flat canvas that holds every face's mcv rectangle; each resize path recomputes
     * it from its own layout.
     */
    public int mcvwidth;
    public int mcvheight;
    /**
     * Single edge length used when a cube, ball or pie is scaled; getMcvWidth and getMcvHeight
     * divide by it, so zero means "do not scale".
     */
    public int face_size;
    /**
     * Only checked for zero in isDataOk within this class.
     */
    int prevwidth;
    int prevheight;
    int outwidth;
    int outheight;
    public String model = "";
    public String rem = "";
    public McBoxSize face_size3 = new McBoxSize();  //三维尺寸
    public McBoxMgr.McBoxMesh mesh = null;
    /**
     * Faces in load order; the lookups below return the first match, so order decides which
     * duplicate wins.
     */
    public List<FaceInfo> faces = new ArrayList<FaceInfo>();
    public int id;
    public int id2;
    public Bitmap icon;
    public int screen_dx;
    public int face_num;

    /**
     * The model counts as loaded only with a model name, nonzero prevwidth and mcvwidth, and at
     * least one face.
     */
    boolean isDataOk()
    {
        if (model.length()==0)
            return false;
        if (prevwidth ==0 || mcvwidth ==0)
            return false;
        if (faces.size()==0)
            return false;
        return true;
    }
    /**
     * Every character of types must occur in the type string of some output face; each character
     * is searched on its own, so one face may satisfy several characters, and an empty types
     * returns true.
     */
    public boolean hasOutFace(String types)
    {
        for (int i=0;i<types.length();i++)
        {
            char c = types.charAt(i);
            boolean b = false;
            for (int j=0;j<faces.size();j++)
            {
                if (faces.get(j).isOutFace() && faces.get(j).type.indexOf(c)>=0)
                {
                    b = true;
                    break;
                }
            }
            if (!b)
                return false;
        }
        return true;
    }
    /**
     * Containment match: a face whose type is "LR" is found for both 'L' and 'R'; returns null
     * when no output face contains c.
     */
    public FaceInfo findOutFace(char c)
    {
        for (int i=0;i<faces.size();i++)
        {
            if (faces.get(i).isOutFace() && faces.get(i).type.indexOf(c)>=0)
            {
                return faces.get(i);
            }
        }
        return null;
    }
    /**
     * Requires an exact type string and the same rotation; returns null when none matches.
     */
    public  FaceInfo findFace(String type,int rot)
    {
        for (int i=0;i<faces.size();i++)
        {
            if (faces.get(i).type.equals(type) && faces.get(i).rot == rot)
                return faces.get(i);
        }
        return null;
    }
    public FaceInfo findFace(int id)
    {
        for (int i=0;i<faces.size();i++)
            if (faces.get(i).id == id)
                return faces.get(i);
        return null;
    }
    /**
     * Unlike findOutFace this is an exact match against the one-character string, so a face typed
     * "LR" is not found for 'L'.
     */
    public FaceInfo findFace(char type)
    {
        String s = "" + type;
        for (int i=0;i<faces.size();i++)
            if (faces.get(i).type.equals(s))
                return faces.get(i);
        return null;
    }
    /**
     * Removes only the first face with this id and does nothing if there is none.
     */
    public void delFace(int id)
    {
        for (int i=0;i<faces.size();i++)
        {
            if (faces.get(i).id == id)
            {
                faces.remove(i);
                return;
            }
        }

    }

    /**
     * One face of the model: mcvRect and mcvQuad place it on the flat canvas, outQuad places it in
     * the output layout, and facemesh links it to its part of the 3D mesh.
     */
    static public class FaceInfo {
        public int id;
        public String type;
        public int height;
        public int width;
        public int putmode;
        public TGtRect mcvRect = new TGtRect();
        public McBoxMgr.McBoxFace facemesh = null;
        public TGtQuad outQuad;
        public TGtQuad mcvQuad;
        public TGtQuad prevQuad;   //不受缩放影响
        public TGtQuad prevQuad1;  //不受缩放影响
        public PointF putpos;
        public int usage;
        public int rot;

        public ArrayList<SubFaceInfo> subface = new ArrayList<SubFaceInfo>();

        /**
         * Output faces are those with usage 0 or 5 and putmode 0; hasOutFace and findOutFace only
         * consider these.
         */
        public boolean isOutFace()
        {
            return (usage == 0 || usage ==5) && putmode == 0;
        }
        boolean isRingFace()
        {
            return id == 5 || id == 6 || id == 1 || id == 2;
        }
        boolean isRingFaceH()
        {
            return id == 5 || id == 6 || id == 3 || id == 4;
        }
        /**
         * Returns false and leaves pos untouched when the face has no mesh or vertex buffer;
         * otherwise the vertex buffer computes the position for (u, v).
         */
        public boolean calcPosByUV(TGtPos pos,float u,float v)
        {
            if (facemesh == null || facemesh.vbuf == null)
                return false;
            facemesh.vbuf.calcPosByUV(pos,u,v);
            return true;
        }
        /**
         * Starts with all four components at 1; getMulColor returns this same object, so a caller
         * that changes it changes the face.
         */
        public TGtColor mulcolor = new TGtColor(1,1,1,1);

        public TGtColor getMulColor()
        {
            return mulcolor;
        }
        /**
         * Quads, rectangle, put position and face mesh are copied into new objects rather than
         * shared. A reference that is null in src leaves this face's own value as it was.
         * prevQuad, prevQuad1 and subface are not copied.
         */
        public void copyFrom(FaceInfo src)
        {
            id = src.id;
            type = src.type;
            height = src.height;
            width = src.width;
            usage = src.usage;
            rot = src.rot;
            putmode = src.putmode;
            if (src.facemesh != null)
            {
                facemesh = new McBoxMgr.McBoxFace();
                facemesh.copyFrom(src.facemesh);
            }
            if (src.outQuad != null)
            {
                outQuad = new TGtQuad();
                outQuad.set(src.outQuad);
            }
            if (src.mcvQuad !=null)
            {
                mcvQuad = new TGtQuad();
                mcvQuad.set(src.mcvQuad);
            }
            if (src.mcvRect !=null)
                mcvRect = new TGtRect(src.mcvRect);
            if (src.putpos !=null)
            {
                putpos = new PointF();
                putpos.set(src.putpos.x,src.putpos.y);
            }
            mulcolor.set(src.mulcolor);
        }
        @Override
        public String toString()
        {
            return String.format("face id=%d name=%s src=%s to=%s",id,type,mcvRect.toString1(),outQuad.toString());
        }

    }

    /**
     * Links an old start coordinate of a column or row in the output layout to its new start
     * coordinate. Faces in the same column share one instance.
     */
    class TmpPosInfo
    {
        int oldpos;
        int newpos;
        char valuetype;
    }

    static enum FaceType
    {
        emNull,
        emLeft,
        emRight,
        emTop,
        emBottom,
        emFront,
        emBack
    }

    static class SubFaceInfo
    {
        TGtQuad mcvQuad;
        int rot;
        FaceInfo mainface;
    }
    /**
     * Clears the cached boundmcv of every look entry; does nothing when there is no mesh.
     */
    void  clearLookBounds(){
        if(mesh==null)return;
        for (int i=0;i<mesh.looklist.size();i++){
            mesh.looklist.get(i).boundmcv = null;
        }
    }
    /**
     * A null source is ignored. The mesh is replaced only when src has one; otherwise the current
     * mesh stays. The face list is always cleared and refilled with copies.
     */
    public void copyFrom(McBoxModel src)
    {
        if (src ==null)
            return ;
        this.model = src.model;
        this.face_size = src.face_size;
        face_size3.setsize(src.face_size3);
        mcvwidth = src.mcvwidth;
        mcvheight = src.mcvheight;
        prevwidth = src.prevwidth;
        prevheight = src.prevheight;
        if (src.mesh != null)
        {
            mesh = new McBoxMgr.McBoxMesh();
            mesh.copyFrom(src.mesh);
        }
        faces.clear();
        for (int i=0;i<src.faces.size();i++)
        {
            FaceInfo srf = src.faces.get(i);
            FaceInfo newf = new FaceInfo();
            newf.copyFrom(srf);
            faces.add(newf);

        }
    }
    /**
     * Scales in place. Depth and face_size follow scaley, outQuad is not touched, and int fields
     * are truncated by the compound assignment, e.g. face_size 100 times 0.333 becomes 33.
     */
    public void resize(float scalex,float scaley)
    {
        if (scalex ==1 && scaley ==1)
            return;
        face_size3.width *= scalex;
        face_size3.height *= scaley;
        face_size3.depth *= scaley;
        face_size *= scaley;
        mcvwidth *= scalex;
        mcvheight *= scaley;
        for (int i=0;i<faces.size();i++)
        {
            FaceInfo fc = faces.get(i);
            fc.mcvRect.mul(scalex,scaley);
            fc.mcvQuad.mul(scalex,scaley);
            fc.width *= scalex;
            fc.height *= scaley;
        }
    }
    /**
     * Cubes scale uniformly by newsize/face_size, e.g. face_size 100 and newsize 150 gives 1.5 on
     * both axes. Ball and pie take newsize as the new edge. Every other type is resized from
     * size3.
     */
    public boolean resize(int boxtype,int newsize,McBoxSize size3)
    {
        if (boxtype ==McBoxMgr.BOXTYPE_MCBOX)
        {
            float s = newsize / ((float)face_size);
            resize(s,s);
            return true;
        }
        if (boxtype == McBoxMgr.BOXTYPE_MCBALL)
        {
            resizeMcBall(newsize);
            return true;
        }
        if (boxtype == McBoxMgr.BOXTYPE_MCPIE)
        {
            resizeMcPie(newsize);
            return true;
        }
        return resize(size3,boxtype);

    }
    /**
     * Uses the global McBoxMgr.mcboxtype, not a type derived from this model's name.
     */
    public boolean resize(McBoxSize size3)
    {
        return resize(size3,McBoxMgr.mcboxtype);
    }
    /**
     * Corner resizing reports success only when resizeMcCorner returns 0. Bar and ring report true
     * whatever their own codes are. Other types return false without changes.
     */
    public boolean resize(McBoxSize size3,int boxtype)
    {
        if (boxtype == McBoxMgr.BOXTYPE_MCCNR)
        {
            return resizeMcCorner(size3) ==0;
        }
        if (boxtype == McBoxMgr.BOXTYPE_MCBAR)
        {
            resizeMcBar(size3);
            return true;
        }
        if (boxtype == McBoxMgr.BOXTYPE_MCRING)
        {
            resizeMcRing(size3);
            return true;
        }
        return false;
    }
    public void resizeMcBar(McBoxSize size3)
    {
        resizeMcBar(size3.width,size3.height,size3.depth);
    }
    public void resizeMcRing(McBoxSize size3)
    {
        resizeMcRing(size3.width,size3.height,size3.depth);
    }
    public int getFaceWidth(int fid)
    {
        return getFaceWidth(fid,face_size3);
    }
    public int getFaceHeight(int fid)
    {
        return getFaceHeight(fid,face_size3);
    }
    /**
     * Faces 1, 2, 5 and 6 are as tall as the box height, faces 3 and 4 as tall as its depth;
     * unknown ids give 0.
     */
    public int getFaceHeight(int fid,McBoxSize sz)
    {
        int h = 0;

        switch (fid)
        {
            case 1: h = sz.height; break; //leftface
            case 2: h = sz.height; break;
            case 3: h = sz.depth; break;
            case 4: h = sz.depth; break;
            case 5: h = sz.height; break;
            case 6: h = sz.height; break;
            default:
                break;
        }
        return h;
    }
    /**
     * Faces 1 and 2 span the depth, faces 3 to 6 the width; with a 100x50x20 box, face 3 is 100
     * wide and 20 tall.
     */
    public int getFaceWidth(int fid,McBoxSize sz)
    {
        int h = 0;

        switch (fid)
        {
            case 1: h = sz.depth; break; //leftface
            case 2: h = sz.depth; break;
            case 3: h = sz.width; break;
            case 4: h = sz.width; break;
            case 5: h = sz.width; break;
            case 6: h = sz.width; break;
            default:
                break;
        }
        return h;
    }
    //mcbar 目前只有 TT5 在用
    public   int resizeMcBar(float w,float h,float d)
    {
        // Returns -2 for a zero width, -3 for any model other than TT5, and 0 with no change when
        // all three ratios to the current size are exactly 1.
        if (w ==0)
            return  -2;

        if (!model.equals("TT5"))
            return -3;
        if (face_size3.width > 0)
        {
            float x = w/ face_size3.width;
            float y = h/ face_size3.height;
            float z = d/ face_size3.depth;
            if (x ==1 && y ==1 && z==1)
                return 0;
        }
        McBoxSize retsz = new McBoxSize();
        retsz.setsize(w,h,d);
        // Rebuilds the canvas as a cross. Left face 1 at x 0, face 5 at d, face 2 at d+w, face 4
        // below face 5 at y h, and face 6 below that at y h+d. With w=100, h=50, d=20 the canvas
        // is 140 by 120.
        for (int i=0;i<faces.size();i++)
        {
            FaceInfo fc = faces.get(i);
            switch (fc.id)
            {
                case 1://leftface
                    fc.mcvRect.setWH(0,0,d,h);
                    fc.mcvQuad.set(fc.mcvRect);
                    fc.width =(int)d;
                    fc.height = (int)h;
                    break;
                case 4:
                    fc.mcvRect.setWH(d,h,w,d);
                    fc.mcvQuad.set(fc.mcvRect);
                    fc.width =(int)w;
                    fc.height = (int)d;
                    break;
                case 5:
                    fc.mcvRect.setWH(d,0,w,h);
                    fc.mcvQuad.set(fc.mcvRect);
                    fc.width =(int)w;
                    fc.height = (int)h;
                    break;
                case 2:
                    fc.mcvRect.setWH(d+w,0,d,h);
                    fc.mcvQuad.set(fc.mcvRect);
                    fc.width =(int)d;
                    fc.height = (int)h;
                    break;
                case 6:
                    fc.mcvRect.setWH(d,h+d,w,h);
                    fc.mcvQuad.set(fc.mcvRect);
                    fc.width =(int)w;
                    fc.height = (int)h;
                    break;
                default:
                    break;
            }
        }
        TGtRect findrc = new TGtRect();
        TmpPosInfo[] xposinfos = new TmpPosInfo[faces.size()];
        TmpPosInfo[] yposinfos = new TmpPosInfo[faces.size()];
        // refreshFacePos as shown always returns true, so ret is 0 here; the position arrays carry
        // the actual outcome.
        int ret =  refreshFacePos(xposinfos,yposinfos,retsz)? 0: -1;


        // Faces whose column or row could not be mapped keep their old outQuad.
        for (int i=0;i<faces.size();i++)
        {
            if (xposinfos[i]==null || yposinfos[i] == null)
                continue;
            FaceInfo fc = faces.get(i);
            // The face is rebuilt unrotated at its new top-left. For 90 or 270 degrees width and
            // height are swapped, so the rotated face fills the transposed box. It is then turned
            // back by the same angle.
            int ang = fc.outQuad.toRectAngleLT(findrc);
            if (ang % 180 !=0)
                findrc.setWH(xposinfos[i].newpos, yposinfos[i].newpos, getFaceHeight(fc.id,retsz),getFaceWidth(fc.id,retsz));
            else
                findrc.setWH(xposinfos[i].newpos, yposinfos[i].newpos, getFaceWidth(fc.id,retsz),getFaceHeight(fc.id,retsz));
            fc.outQuad.set(findrc);
            if (ang > 0)
                fc.outQuad.rotLeftTop(ang,true);
        }
        // face_size3 is updated only after the faces, because refreshFacePos matches old outQuad
        // positions and the early ratio check used the old size.
        face_size3.setsize(w,h,d);
        mcvwidth = (int)(w+d+d);
        mcvheight = (int)(h+d+h);
        // resizeMesh measures against mesh.size0; if afterLoad never set it, it is taken from
        // face_size3, which now already holds the new size, so afterLoad must have run for the
        // mesh to follow.
        resizeMesh(model,w,h,d);
        return ret;

    }

    /**
     * Returns -2 for a zero width and 0 when the size is unchanged. With no previous width all
     * ratios are 1, so only the stored sizes change.
     */
    public int   resizeMcRing(float w,float h,float d)
    {
        if (w ==0)
            return  -2;
        float  x,y,z;
        if (face_size3.width > 0)
        {
            x = w/ face_size3.width;
            y = h/ face_size3.height;
            z = d/ face_size3.depth;
            if (x ==1 && y ==1 && z==1)
                return 0;
        }
        else
        {
            z = x = y = 1;
        }
        McBoxSize retsz = new McBoxSize();
        retsz.setsize(w,h,d);
        for (int i=0;i<faces.size();i++)
        {
            FaceInfo fc = faces.get(i);
            fc.mcvRect.mul(x,y);
            fc.mcvQuad.mul(x,y);
            // Face 6 is stretched horizontally by the depth ratio, all other output quads by the
            // width ratio; canvas quads always use width and height ratios.
            if (fc.id ==6)
                fc.outQuad.mul(z,y);
            else
                fc.outQuad.mul(x,y);
        }
        face_size3.setsize(w,h,d);
        // The ring canvas is w wide and twice h tall; no mesh rescaling is done for rings here.
        mcvwidth = (int)w;
        mcvheight = (int)h * 2;
        return 0;
    }
    /**
     * Scales canvas rectangles and quads by val/face_size, e.g. face_size 200 and val 300 gives
     * 1.5. The canvas becomes val wide and 2*val tall. Output quads are not changed.
     */
    public int  resizeMcBall(float val)
    {
        if (val ==0)
            return  -2;
        float dx ;
        if (face_size > 0)
            dx = val / face_size;
        else
            dx = 1;
        for (int i=0;i<faces.size();i++)
        {
            FaceInfo fc = faces.get(i);
            fc.mcvRect.mul(dx,dx);
            fc.mcvQuad.mul(dx,dx);
        }
        face_size = (int)val;

        mcvwidth = face_size;
        mcvheight = face_size *2;
        return 0;
    }
    public int  resizeMcPie(float val)
    {
        return resizeMcBall(val);
    }
    void resizeMesh(String model,McBoxSize size3)
    {
        resizeMesh(model, size3.width,size3.height,size3.depth);
    }
    /**
     * Ratios are taken against the baseline size0, and scale and translation are first restored
     * from scale0 and trans0, so repeated resizes do not compound. Two resizes to width 150 from a
     * baseline of 100 both apply 1.5, not 2.25. A zero width returns at once.
     */
    void resizeMesh(String model,float w,float h,float d)
    {
        if (w ==0)
            return ;
        float  x = 0,y = 0,z = 0;
        if (mesh != null)
        {
            if (mesh.size0 ==null)
            {
                mesh.size0 = new McBoxSize();
                mesh.size0.setsize(face_size3);
                if (mesh.scale0==null)
                    mesh.scale0 = new TGtPos(mesh.scale);
                if (mesh.trans0 == null)
                    mesh.trans0 = new TGtPos(mesh.trans);

            }
            x = w / (this.mesh.size0.width);
            y = h / (this.mesh.size0.height);
            // For RT2 the depth ratio is fixed at 1, so its mesh keeps its depth.
            if (model.equals("RT2"))
                z = 1;
            else
                z = d / (this.mesh.size0.depth);
            if (x ==1 && y ==1 && z==1)
                return;
            mesh.scale.set(mesh.scale0);
            mesh.trans.set(mesh.trans0);
            mesh.scale.mul(x, y, z);
            mesh.trans.mul(x, y, z);
            for (int i = 0; i < mesh.facelist.size(); i++) {
                if (mesh.facelist.get(i).mesh != mesh)
                    sa.dbg();
                // Each face's vertex buffer is reset after the scale and translation change.
                mesh.facelist.get(i).resetvbuf();
            }
            //重算视角
            sm.beginGetP();
            sm.getP();
            sm.getP();
            // Ring models keep their look lengths. For other types every look entry is zoomed by
            // the width ratio. In ZOOM_MODE 0 the player's field of view is also refit when a
            // player exists.
            if(McBoxMgr.mcboxtype != McBoxMgr.BOXTYPE_MCRING){

                if(McBoxMgr.ZOOM_MODE==0) {
                    for (int i = 0; i < mesh.looklist.size(); i++) {
                        mesh.looklist.get(i).zoomLookLen(x);//仅x轴有效
                    }
                    if(null!=g.getPlayer())
                        g.getPlayer().mMcBoxMgr.autoLookFov(mesh);
                }else {
                    for (int i = 0; i < mesh.looklist.size(); i++) {
                        mesh.looklist.get(i).zoomLookLen(x);//仅x轴有效
                    }
                }
            }
            sm.endGetP();
        }
    }

    /**
     * Maps each face's outQuad column and row to new start coordinates for the given size. It
     * fills xposinfos and yposinfos by face index and leaves null where no mapping is found.
     */
    private boolean refreshFacePos(TmpPosInfo[] xposinfos,TmpPosInfo[] yposinfos,McBoxSize size)
    {
        TGtRect findrc = new TGtRect();
        TmpPosInfo ppos = null; //当前 POS 信息
        int oldxpos = 0;
        int newxpos = 0;
        int oldypos = 0;
        int newypos = 0;
        // Walks columns from old x 0. The first face whose bounds start at the current old x sets
        // that column's old width and adds its new width from getFaceWidth. Every face starting at
        // the same x shares that entry. Example: face 1 at old x 0 width 40 and face 5 at old x
        // 40, new depth 20: face 1 maps to 0 and face 5 to 20.
        while (true)
        {
            ppos = null;
            int nextxpos = oldxpos;
            for (int i = 0; i < faces.size(); i++) {
                faces.get(i).outQuad.getBounds(findrc);
                if (findrc.left == oldxpos) {
                    if (ppos == null) {
                        ppos = new TmpPosInfo();
                        ppos.oldpos = oldxpos;
                        ppos.newpos = newxpos;
                        nextxpos = (int) findrc.width() + oldxpos;
                        newxpos += getFaceWidth(faces.get(i).id,size);
                        xposinfos[i] = ppos;
                    } else
                        xposinfos[i] = ppos;
                }
            }
            // The walk stops when no face starts at the current x or the column has zero width,
            // which also keeps it from looping forever.
            if (ppos ==null) //没有找到有效的pos
                break;
            if (nextxpos == oldxpos) //位置没有前进
                break;
            oldxpos = nextxpos;
        }
        // Same walk over rows, using bounds top, bounds height and getFaceHeight.
        while (true)
        {
            ppos = null;
            int nextypos = oldypos;
            for (int i = 0; i < faces.size(); i++) {
                faces.get(i).outQuad.getBounds(findrc);
                if (findrc.top == oldypos) {
                    if (ppos == null) {
                        ppos = new TmpPosInfo();
                        ppos.oldpos = oldypos;
                        ppos.newpos = newypos;
                        nextypos = (int) findrc.height() + oldypos;
                        newypos += getFaceHeight(faces.get(i).id,size);
                        yposinfos[i] = ppos;
                    } else
                        yposinfos[i] = ppos;
                }
            }
            if (ppos ==null) //没有找到有效的pos
                break;
            if (nextypos == oldypos) //位置没有前进
                break;
            oldypos = nextypos;
        }
        sa.dbg("found old mesh outsize =%dx%d newsize=%dx%d",oldxpos,oldypos,newxpos,newypos);
        TGtRect srcrc = new TGtRect();
        // Faces with no column are right-aligned to a mapped face whose old right edge matches.
        // New left = partner's new left + partner's new width − own new width, e.g. 20 + 100 − 20
        // = 100. A later matching partner overwrites an earlier one, and rows get no such
        // fallback.
        for (int i=0;i<faces.size();i++)
        {
            if (xposinfos[i] !=null)
                continue;
            FaceInfo fcinfo = faces.get(i);
            fcinfo.outQuad.getBounds(srcrc);
            for (int j=0;j<faces.size();j++)
            {
                if (j==i)
                    continue;
                if (xposinfos[j] == null)
                    continue;
                FaceInfo fcinfo2 = faces.get(j);
                fcinfo2.outQuad.getBounds(findrc);
                if (findrc.right == srcrc.right)
                {
                    ppos = new TmpPosInfo();
                    ppos.oldpos = (int)srcrc.left;
                    ppos.newpos = xposinfos[j].newpos + getFaceWidth(fcinfo2.id,size) - getFaceWidth(fcinfo.id,size);
                    findrc.width();
                    xposinfos[i] = ppos;
                }
            }
        }
        // Faces still without a column or row are only reported; the method returns true either
        // way.
        for (int i=0;i<faces.size();i++)
        {
            if (xposinfos[i] ==null )
                sa.ps("Found BadX  face=%d",faces.get(i).id);
            if (yposinfos[i] ==null )
                sa.ps("Found BadY  face=%d",faces.get(i).id);
        }
        return true;
    }

    /**
     * Runs the mapping against the current size and returns the id of the first face lacking a
     * column or row, or -1 when every face is mapped.
     */
    public int  checkBadFace()
    {
        TmpPosInfo[] xposinfos = new TmpPosInfo[faces.size()];
        TmpPosInfo[] yposinfos = new TmpPosInfo[faces.size()];
        refreshFacePos(xposinfos,yposinfos,this.face_size3);
        boolean btmp = false;
        if (!btmp)
        {
            for (int i=0;i<faces.size();i++)
            {
                if (xposinfos[i] ==null )
                {
                    return faces.get(i).id;
                }
                if (yposinfos[i] ==null )
                {
                    return faces.get(i).id;
                }
            }
        }
        return -1;


    }
    /**
     * Captures the baseline scale, translation and size that resizeMesh measures against, then
     * rebuilds the inverse look list from the current looks.
     */
    void afterLoad()
    {
        if (mesh !=null)
        {
            mesh.scale0 = new TGtPos();
            mesh.trans0 = new TGtPos();
            mesh.scale0.set(mesh.scale);
            mesh.trans0.set(mesh.trans);
            mesh.size0 = new McBoxSize();
            mesh.size0.setsize(face_size3);
            mesh.looklistInv.clear();
            McBoxMgr.createLookInvs(mesh.looklist,mesh.looklistInv,this.model);
        }
    }
    /**
     * Returns the union of all output quad bounds, or null when there are no faces.
     */
    public TGtRect getOutBounds() {
        TGtRect srcrc = null;
        TGtRect findrc = new TGtRect();
        for (int i=0;i<faces.size();i++) {
            faces.get(i).outQuad.getBounds(findrc);
            if (srcrc ==null)
                srcrc = new TGtRect(findrc);
            else
                srcrc.refreshBounds(findrc);
        }
        return srcrc;
    }
    /**
     * Integer scaling that multiplies before dividing, e.g. mcvwidth 300, face_size 100, size 150
     * gives 450; with face_size 0 the width is returned unscaled.
     */
    public int getMcvWidth(int size) {
        if (face_size ==0)
            return mcvwidth;
        else
            return mcvwidth*size / face_size;
    }
    public int getMcvHeight(int size)
    {
        if (face_size ==0)
            return mcvheight;
        else
            return mcvheight  * size / face_size;
    }

    /**
     * Sets the canvas size to the right and bottom of the union of non-empty canvas quads. The
     * first face seeds the union and later ones extend it.
     */
    public void refreshMcvSizeByFace() {
        TGtRect srcrc = new TGtRect();
        for (int i=0;i<faces.size();i++)
        {
            FaceInfo fcinfo = faces.get(i);
            if (fcinfo.mcvQuad.isEmpty())
                continue;
            if (i==0)
                fcinfo.mcvQuad.torect(srcrc);
            else
                fcinfo.mcvQuad.refreshBounds(srcrc);
        }
        mcvwidth = (int)srcrc.right;
        mcvheight = (int)srcrc.bottom;
    }

    /**
     * Returns -2 for a zero width and 0 when the size equals the current one. Models with an
     * unknown prefix return -3 and change nothing. Known prefixes lay out the canvas, remap output
     * quads and store the new size. The mesh is not resized here.
     */
    public int  resizeMcCorner(McBoxSize retsz)
    {
        float  w = retsz.width;
        float  d = retsz.depth;
        float  h = retsz.height;
        if (w ==0)
            return  -2;
        if (face_size3.width > 0)
        {
            if (face_size3.equals(retsz))
                return 0;
        }
        // CL places face 5 then face 2 side by side, so the canvas is w+d wide and h tall.
        if (model.startsWith("CL"))
        {
            mcvwidth = (int)(w+d);
            mcvheight = (int) h;
            for (int i=0;i<faces.size();i++)
            {
                FaceInfo fc = faces.get(i);
                switch (fc.id)
                {
                    case 5:
                        fc.mcvRect.setWH(0,0,w,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)w;
                        fc.height = (int)h;
                        break;
                    case 2:
                        fc.mcvRect.setWH(w,0,d,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)d;
                        fc.height = (int)h;
                        break;
                    default:
                        break;
                }
            }
        }
        else if (model.equals("CVD"))
        {
            mcvwidth = (int)(w+d);
            mcvheight = (int) (h+d);
            for (int i=0;i<faces.size();i++)
            {
                FaceInfo fc = faces.get(i);
                switch (fc.id)
                {
                    case 1://leftface
                        fc.mcvRect.setWH(0,0,d,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)d;
                        fc.height = (int)h;
                        break;
                    case 4:
                        fc.mcvRect.setWH(d,h,w,d);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)w;
                        fc.height = (int)d;
                        break;
                    case 6:
                        fc.mcvRect.setWH(d,0,w,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)w;
                        fc.height = (int)h;
                        break;
                    default:
                        break;
                }
            }
        }
        else if (model.startsWith("CV"))
        {
            mcvwidth = (int)(w+d);
            mcvheight = (int) h;
            for (int i=0;i<faces.size();i++)
            {
                FaceInfo fc = faces.get(i);
                switch (fc.id)
                {
                    case 1://leftface
                        fc.mcvRect.setWH(0,0,d,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)d;
                        fc.height = (int)h;
                        break;
                    case 6:
                        fc.mcvRect.setWH(d,0,w,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)w;
                        fc.height = (int)h;
                        break;
                    default:
                        break;
                }
            }
        }
        else if (model.startsWith("CF"))
        {
            float x0 = w + d;
            mcvwidth = (int)x0 *2;
            mcvheight = (int) h;
            for (int i=0;i<faces.size();i++)
            {
                FaceInfo fc = faces.get(i);
                switch (fc.id)
                {
                    case 5:
                        fc.mcvRect.setWH(0,0,w,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)w;
                        fc.height = (int)h;

                        break;
                    case 6:
                        fc.mcvRect.setWH(x0,0,w,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)w;
                        fc.height = (int)h;

                        break;
                    case 1: //l
                        fc.mcvRect.setWH(w+w+d,0,d,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)d;
                        fc.height = (int)h;
                        break;
                    case 2: //r
                        fc.mcvRect.setWH(w,0,d,h);
                        fc.mcvQuad.set(fc.mcvRect);
                        fc.width =(int)d;
                        fc.height = (int)h;
                        break;
                    default:
                        break;
                }

            }

        }
        else
        {
            sa.ps("ERROR Resize:"+ model);
            return -3;
        }
        TGtRect findrc = new TGtRect();
        TmpPosInfo[] xposinfos = new TmpPosInfo[faces.size()];
        TmpPosInfo[] yposinfos = new TmpPosInfo[faces.size()];
        // The rebuild below matches the one in the bar path: faces are placed at their mapped
        // position, with width and height swapped for quarter-turn rotations.
        boolean ret = refreshFacePos(xposinfos,yposinfos,retsz);
        for (int i=0;i<faces.size();i++)
        {
            if (xposinfos[i]==null || yposinfos[i] == null)
                continue;
            FaceInfo fc = faces.get(i);
            int ang = fc.outQuad.toRectAngleLT(findrc);
            if (ang % 180 !=0)
                findrc.setWH(xposinfos[i].newpos, yposinfos[i].newpos, getFaceHeight(fc.id,retsz),getFaceWidth(fc.id,retsz));
            else
                findrc.setWH(xposinfos[i].newpos, yposinfos[i].newpos, getFaceWidth(fc.id,retsz),getFaceHeight(fc.id,retsz));
            fc.outQuad.set(findrc);
            if (ang > 0)
                fc.outQuad.rotLeftTop(ang,true);
        }
        face_size3.setsize(retsz);
        return ret?0:-1;

    }
    /**
     * Picks the asset file by box type, with different file names inside the edit app, and parses
     * it with a pull parser. Returns true only when a model with this name is found and
     * loadModelInfo accepts it. The model name is set before parsing, so it stays set even when
     * loading fails.
     */
    boolean createDefaultModel(String model1)
    {
        if (g.getMcsvr() ==null)
            return false;
        Context ctx =  g.getMcsvr().getmainContext();
        if (ctx ==null)
            return false;
        int boxtype = McBoxMgr.getBoxTypeByModel(model1);
        String xmlName = null ;
        if (g.isInEditApp())
        {
            if (boxtype == McBoxMgr.BOXTYPE_MCBOX)
                xmlName = "mcbox_model.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCRING)
                xmlName = "mcring_model.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCBAR)
                xmlName = "mcbar_model.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCPIE)
                xmlName = "mcpie_model.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCBALL)
                xmlName = "mcball_model.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCCNR)
                xmlName = "mccnr_model.xml";
        }
        else
        {
            if (boxtype == McBoxMgr.BOXTYPE_MCBOX)
                xmlName = "xm1.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCRING)
                xmlName = "xm6.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCBAR)
                xmlName = "xm2.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCPIE)
                xmlName = "xm9.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCBALL)
                xmlName = "xm8.xml";
            else if (boxtype == McBoxMgr.BOXTYPE_MCCNR)
                xmlName = "xm4.xml";
        }
        AssetManager assetMgr = ctx.getAssets();
        InputStream in = null;
        try
        {
            in = assetMgr.open(xmlName);
            XmlPullParser m_parser = Xml.newPullParser();
            XmlUtils.setParser(m_parser);
            this.model = model1;
            m_parser.setInput(in, "UTF-8");
            int event = m_parser.getEventType();
            boolean ret = false;
            boolean bFound = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG: {
                        if ("main".equals(m_parser.getName())) {
                            int type = McBoxMgr.BOXTYPE_MCBOX;
                            // A main tag without an mcboxtype attribute counts as the cube type;
                            // any mismatch with the requested type aborts with false.
                            if (XmlUtils.CheckKey("mcboxtype"))
                                type = XmlUtils.ReadInt("mcboxtype");
                            if (type != boxtype){
                                sa.ps("BAD MODEL boxtype ="+type);

                                return false;
                            }
                        }
                        if ("model".equals(m_parser.getName())) {
                            if (XmlUtils.ReadString("name").equals(model1)) {
                                ret = true;
                                if (McBoxMgr.loadModelInfo(m_parser, this))
                                    bFound = true;
                                // Forcing the end event and skipping next() leaves the loop right
                                // after the first model with a matching name.
                                event = XmlPullParser.END_DOCUMENT;
                                continue;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                event = m_parser.next();
            }
            return ret && bFound;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return  false;
        }
        finally
        {
            // The asset stream is closed on every exit path, including the early return on a type
            // mismatch.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    //缩放整个模型的大小
    public void scale(float sc)
    {
        // Scales both the single edge and the three-axis size by sc, e.g. face_size 100 with sc
        // 0.5 gives 50, then resizes through the box type derived from this model's name.
        int sz = (int)(this.face_size * sc);
        McBoxSize boxsz = new McBoxSize();
        boxsz.setsize(this.face_size3);
        boxsz.scale(sc,sc,sc);
        int boxtype = McBoxMgr.getBoxTypeByModel(model);
        this.resize(boxtype,sz,boxsz);
    }
    /**
     * Logs the model summary followed by one line per face.
     */
    public void print()
    {
        sa.ps("BOX MODEL: %s size=%d size3=%s mcvwidth=%dx%d",model,face_size,face_size3.toString(),mcvwidth,mcvheight);
        for (int i=0;i<faces.size();i++)
        {
            sa.ps("[%d] %s",i,faces.get(i).toString());
        }
    }
}
