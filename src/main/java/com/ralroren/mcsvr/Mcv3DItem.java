/*
 * Describes one 3D item of a Mcv3DBox: its mesh, texture, text-source, lighting, water and
 * texture-animation settings, plus the runtime mesh, textures and animations it holds once loaded.
 * Paths are stored as given and resolved through parent.getMediaFile against the mcv directory. A
 * mesh may have a companion XML, read by loadMeshInfo and written by saveMeshInfo, giving usage,
 * transparency and per-material textures. copyFrom copies another item's settings, and release
 * frees its textures and mesh, skipping those held by the player's texture pool or the mcv mesh
 * pool.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Mcv3DItem extends McvItem {

    public Mcv3DItem(McvObj parent, int itemtype){
        super(parent,itemtype);
    }
    public String meshfile,texfile="",oldtexfile="",anifile="",anix="",envfile="",envfile0="",ex="";
    public String srcinfo,srcpara,srcrem; //原始信息
    public int srcinfotype;
    public Txt3D.CreateTxt3DPara mPara;
    public int autosize=1,transparent,colormode,meshtype,blendmode,posinit;
    int movestate;
    long movetick1;

    public Mcv3DBox.M3dDrawMode drawmode = Mcv3DBox.M3dDrawMode.m3drawAuto;
    public float scale=1,fontsize,padding=0.75f,zoomx=1,zoomy=1,kz,reflect=1,refl0,specular=1,envlight=0.3f,msize,mh;
    public Mcv3DBox.M3DBoxAni animode0 = Mcv3DBox.M3DBoxAni.m3AniNull;
    public TGtPos size0,rot0,pos0;
    public TGtPos size1; // target size per axis against the mesh bound (Mcv3DBox)
    public TGtRect suv=null;
    public int alignx=1,isdown,mulcolor=0xffffffff;
    public String mulcolorvar=null;
    public float sun_rotz=0;
    public TGtPos sundir=null;

    public String tsfile="";
    public int tsmode=0,tsstep=1;
    public String tsfile2="";
    public int tsmode2=0,tsstep2=1;
    public TGtRect tsrect2;
    public int backcolor2=0;
    int texWaterArea;
    public String waterAreaFile;
    int txtcountx,txtcounty;
    public Txt3D.CreateWater1 water1;
    EglShaderDrawList.QBuffer waterlineQuads,leftlineQuads,rightlineQuads;
    int texid;
    TexPackAni tsinfo,tsinfo2;
    int loadstate=0;

    /**
     * Only text sources (srcinfotype 1) have creation parameters; each call builds a new para from
     * the srcpara string, so changing the result does not touch this item.
     */
    public Txt3D.CreateTxt3DPara createTxtPara(){
        if(srcinfotype!=1) return null;
        Txt3D.CreateTxt3DPara para = new Txt3D.CreateTxt3DPara();
        para.set(srcpara);
        return para;
    }
    /**
     * Returns the text source string, or an empty string for any non-text source.
     */
    public String getTxt(){
        if(srcinfotype!=1) return "";
        return srcinfo;
    }
    public int getWaterType(){
        return water1!=null?1:0;
    }
    /**
     * Cube drawing picks the env-cube texture by animation mode (EyeRotY gives emTexEnvCube2, any
     * other mode emTexEnvCube3), color drawing uses no texture, and every other draw mode,
     * m3drawAuto included, gets a reflection texture.
     */
    public Mcv3DBox.M3DTexType getTexType(){
        if(drawmode== Mcv3DBox.M3dDrawMode.m3drawCube){
            if(animode== Mcv3DBox.M3DBoxAni.m3AniEyeRotY)
                return Mcv3DBox.M3DTexType.emTexEnvCube2;
            else
                return Mcv3DBox.M3DTexType.emTexEnvCube3;
        }
        if(drawmode== Mcv3DBox.M3dDrawMode.m3drawColor)
            return Mcv3DBox.M3DTexType.emTexNull;
        return Mcv3DBox.M3DTexType.emTexReflect;
    }
    public String getSrcFileBySrcInfo() {
        if(srcinfo==null) return "";
        return parent.getMediaFile(srcinfo,parent.getMcv().getDir());
    }
    /**
     * A null texfile gives an empty string, but an empty texfile is still passed to getMediaFile.
     */
    public String getTexFile(){
        if(texfile==null) return "";
        return parent.getMediaFile(texfile,parent.getMcv().getDir());
    }
    public String getMeshFile(){
        if(meshfile==null || meshfile.length()==0) return "";
        return parent.getMediaFile(meshfile,parent.getMcv().getDir());
    }
    public String getMeshInfoFile(){ //相对路径下的xml文件
        if(meshfile==null || meshfile.length()==0) return "";
        String r1 = parent.getMediaFile(meshfile,parent.getMcv().getDir());
        if(r1.length()==0) return "";
        // The companion file keeps the main part of the resolved mesh path with .xml in place of
        // the rest; an unresolved mesh or a missing companion both yield an empty string.
        String r = McFileUtils.GetFileMain(r1)+".xml";
        if(!McFileUtils.IsExists(r)) return "";
        return r;
    }
    public static class MeshTexInfo{
        public String type="";
        public String file="";
        public int colormode,map,mtrl_id;
        public int transparent = 0;
    }
    /**
     * Contents of a mesh's companion XML; texinfos keeps the order of the tex tags.
     */
    public static class MeshInfo{
        public String usage = "";
        public int transparent = 0;
        public ArrayList<MeshTexInfo> texinfos = new ArrayList<>();
        /**
         * Material ids of zero or below never match; the first entry with that id wins.
         */
        public MeshTexInfo findTexInfo(int mtrlid){
            if(mtrlid<=0) return null;
            for(int i=0;i<texinfos.size();i++){
                if(texinfos.get(i).mtrl_id==mtrlid){
                    return texinfos.get(i);
                }
            }
            return null;
        }
        public MeshTexInfo findTexInfo(String texfile){  //Media/aaa.jpg
            if(texfile==null || texfile.length()==0) return null;
            // Only the file name part is compared, so Media/aaa.jpg matches an entry whose file is
            // aaa.jpg; the comparison is exact and case-sensitive.
            texfile = McFileUtils.GetFileName(texfile);
            for(int i=0;i<texinfos.size();i++){
                if(texinfos.get(i).file.equals(texfile)){
                    return texinfos.get(i);
                }
            }
            return null;
        }
    }
    /**
     * Returns null for an empty path, a missing file or one that cannot be opened; once parsing
     * starts, a parse or read error is logged and whatever was read so far is returned.
     */
    public static MeshInfo loadMeshInfo(String xmlfile){
        if(xmlfile.length()==0) return null;
        MeshInfo r = new MeshInfo();

        if (!McFileUtils.IsExists(xmlfile)) return null;

        FileInputStream FileStr;

        try {
            FileStr = new FileInputStream(xmlfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        XmlPullParser parser = Xml.newPullParser();
        // The XmlUtils read calls below take only a name and no parser, so the parser has to be
        // registered here first.
        XmlUtils.setParser(parser);
        try {
            parser.setInput(FileStr,"UTF-8");
            int eventtype = parser.getEventType();
            while(eventtype != XmlPullParser.END_DOCUMENT){
                switch (eventtype){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if("mesh".equals(parser.getName())){
                            // If more than one mesh tag appears, the last one's values win.
                            r.usage = XmlUtils.ReadString("usage");
                            r.transparent = XmlUtils.ReadInt("transparent");
                        }
                        if("tex".equals(parser.getName())){
                            MeshTexInfo ti = new MeshTexInfo();
                            // Each tex tag adds an entry, in file order.
                            r.texinfos.add(ti);
                            ti.type = XmlUtils.ReadString("type");
                            ti.file = XmlUtils.ReadString("file");
                            ti.colormode = XmlUtils.ReadInt("colormode");
                            ti.map = XmlUtils.ReadInt("map");
                            ti.mtrl_id = XmlUtils.ReadInt("mtrl_id");
                            ti.transparent = XmlUtils.ReadInt("transparent");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:break;
                }
                try{
                    eventtype = parser.next();
                }catch (IOException ex){
                    ex.printStackTrace();
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        try {
            FileStr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Returns true only when the document end, flush and close all succeed; errors while starting
     * the document are logged and writing still goes on.
     */
    public static boolean saveMeshInfo(String xmlfile,MeshInfo mi){
        if(xmlfile.length()==0) return false;
        FileOutputStream FileStr;
        try {
            FileStr = new FileOutputStream(xmlfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Tags are written through the XmlUtils calls below, not through xml directly.
        XmlSerializer xml = XmlUtils.getXmlWriter();
        boolean r=false;
        try {
            xml.setOutput(FileStr,"UTF-8");
            xml.startDocument("UTF-8",true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        XmlUtils.beginTag("mesh");
        XmlUtils.WriteString("usage",mi.usage);
        XmlUtils.WriteInt("transparent",mi.transparent);

        for(int i=0;i<mi.texinfos.size();i++){
            MeshTexInfo ti = mi.texinfos.get(i);
            XmlUtils.beginTag("tex");
            XmlUtils.WriteString("type",ti.type);
            XmlUtils.WriteString("file",ti.file);
            XmlUtils.WriteInt("colormode",ti.colormode);
            XmlUtils.WriteInt("map",ti.map);
            XmlUtils.WriteInt("mtrl_id",ti.mtrl_id);
            XmlUtils.WriteInt("transparent",ti.transparent);
            XmlUtils.endTagInline("tex");
        }

        XmlUtils.endTag("mesh");
        try {
            xml.endDocument();
            FileStr.flush();
            FileStr.close();
            r = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the final step failed the stream is closed again here so it is not left open.
        if(!r){
            try {
                FileStr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return r;
    }
    public String stdmesh="",anipara="";
    public int isMeshEdit=0;

    /**
     * Matches by substring, so a material whose texfile contains mti.file anywhere counts and the
     * first one wins; an empty mti.file matches any material with a non-null texfile.
     */
    m3dt.TM3dMtrl findMtrls(MeshTexInfo mti){
        if(mti==null) return null;
        if(mesh==null || mesh.mtrls==null) return null;
        for(int i=0;i< mesh.mtrls.length;i++){
            if(mesh.mtrls[i].texfile!=null && mesh.mtrls[i].texfile.indexOf(mti.file)>=0 )
                return mesh.mtrls[i];
        }
        return null;
    }

    public static class TxtGroupInfo{
        public Mcv3DBox.M3DTxtPosMode pos= Mcv3DBox.M3DTxtPosMode.emTxtPosNull;
        public TGtRect outrect;
        public String file="";//不带斜杠
        public Mcv3DBox.M3DTxtAni ani= Mcv3DBox.M3DTxtAni.aniT3dNull;
        public int count=0;//组合字体时有效
        public TGtPos meshsize=new TGtPos();
        public float space=1;
    }
    public TxtGroupInfo txtgroup=new TxtGroupInfo();
    public static class SubMeshItem{
        public TGtRect outrect=new TGtRect();
        public TGtPos offset=new TGtPos();
        McvMesh mesh;
        int tag;
    }
    public ArrayList<SubMeshItem> submesh=null;
    /**
     * Indexes are zero-based but file numbers are one-based: idx 0 with txtgroup.file "abc" gives
     * <dir>/abc-1.m3dt.
     */
    public String getSubMeshFile(int idx){
        return String.format("%s/%s-%d.m3dt",
                parent.getMcv().getDir(), txtgroup.file,idx + 1);
    }
    public String getFullFile(String xfile){
        if(xfile==null) return "";
        return parent.getMediaFile(xfile,parent.getMcv().getDir());
    }
    @Override
    public Mcv3DBox getParent(){
        return (Mcv3DBox) parent;
    }
    public String getMcvDir(){
        return parent.getMcv().getDir();
    }

    public int groupcolor1=0,groupcolor2=0;

    public boolean istxtgroup=false,isShareMesh;
    /**
     * Text groups report their stored meshsize instead of mesh bounds, and without a mesh the size
     * is 0; the height and depth getters below follow the same rule.
     */
    public float getMeshWidth() {
        if(istxtgroup) return txtgroup.meshsize.x;
        if(mesh==null) return 0;
        return mesh.getBoundWidth();
    }
    public float getMeshHeight(){
        if(istxtgroup) return txtgroup.meshsize.y;
        if(mesh==null) return 0;
        return mesh.getBoundHeight();
    }
    public float getMeshDepth(){
        if(istxtgroup) return txtgroup.meshsize.z;
        if(mesh==null) return 0;
        return mesh.getBoundDepth();
    }

    public TGtPos mMeshSize=new TGtPos();

    /**
     * Text groups and items without a mesh report 0.
     */
    public float meshstdw(){
        if(istxtgroup) return 0;
        if(mesh==null) return 0;
        return mesh.stdw;
    }
    public float meshstdh(){
        if(istxtgroup) return 0;
        if(mesh==null) return 0;
        return mesh.stdh;
    }

    /**
     * True when the value-4 bit is set in tsmode or tsmode2, e.g. tsmode2 = 5 gives true while
     * tsmode = 3 alone gives false.
     */
    boolean isLeaveAni(){
        return (tsmode2 & 4)!=0 || (tsmode&4)!=0;
    }

    @Override
    public void copyFrom(McvItem item){
        super.copyFrom(item);
        if(!(item instanceof Mcv3DItem)) return;
        Mcv3DItem items = (Mcv3DItem)item;
        srctype = items.srctype;
        meshfile = items.meshfile;
        envfile = items.envfile;
        envfile0 = items.envfile0;
        texfile = items.texfile;
        meshtype = items.meshtype;
        srcinfotype = items.srcinfotype;
        srcinfo = items.srcinfo;
        srcpara = items.srcpara;
        srcrem = items.srcrem;
        autosize = items.autosize;
        zoomx = items.zoomx;
        zoomy = items.zoomy;
        fontsize = items.fontsize;
        fk_zoom = 1;
        kz = items.kz;
        padding = items.padding;
        reflect = items.reflect;
        refl0 = items.refl0;
        specular = items.specular;
        envlight = items.envlight;
        sun_rotz = items.sun_rotz;
        // sundir is shared by reference, unlike size0, rot0 and pos0 below, which get copies.
        sundir = items.sundir;

        tsmode = items.tsmode;
        tsstep = items.tsstep;
        tsfile = items.tsfile;

        tsmode2 = items.tsmode2;
        tsstep2 = items.tsstep2;
        tsfile2 = items.tsfile2;
        tsrect2 = new TGtRect(items.tsrect2);

        backcolor2 = items.backcolor2;

        editorder = items.editorder;

        animode0 = items.animode0;
        animode = items.animode;
        speed_roty = items.speed_roty;
        // A null source vector leaves this item's own value in place.
        if(items.size0!=null) size0 = new TGtPos(items.size0);
        if(items.rot0!=null) rot0 = new TGtPos(items.rot0);
        if(items.pos0!=null) pos0 = new TGtPos(items.pos0);
        msize = items.msize;
        alignx = items.alignx;
        isdown = items.isdown;
        scale = items.scale;

        posinit = items.posinit;
        colormode = items.colormode;
        isShareMesh = items.isShareMesh;
        drawmode = items.drawmode;
        suv = new TGtRect(items.suv);

        istxtgroup=items.istxtgroup;
        // Builds a new submesh list of txtgroup.count entries from the source's outrect and
        // offset, so the source's submesh must hold at least count entries; sub meshes and tags
        // are not copied.
        if(istxtgroup){
            txtgroup.file = items.txtgroup.file;
            txtgroup.count = items.txtgroup.count;
            txtgroup.ani = items.txtgroup.ani;
            txtgroup.pos = items.txtgroup.pos;
            txtgroup.meshsize = new TGtPos(items.txtgroup.meshsize);
            txtgroup.outrect = new TGtRect(items.txtgroup.outrect);
            submesh = new ArrayList<>();
            for(int i=0;i<txtgroup.count;i++){
                SubMeshItem sub = new SubMeshItem();
                sub.outrect = new TGtRect(items.submesh.get(i).outrect);
                sub.offset = new TGtPos(items.submesh.get(i).offset);
                submesh.add(sub);
            }
        }

        waterAreaFile = items.waterAreaFile;
        // water1 is deep-copied into a new object; if the source has none, this item's existing
        // water1 stays.
        if(items.water1!=null){
            water1 = new Txt3D.CreateWater1();
            water1.txthv = items.water1.txthv;
            for(int i=0;i<items.water1.waterline.size();i++){
                water1.waterline.add(new TGtRect(items.water1.waterline.get(i)));
            }
            for(int i=0;i<items.water1.leftline.size();i++){
                water1.leftline.add(new TGtRect(items.water1.leftline.get(i)));
            }
            for(int i=0;i<items.water1.rightline.size();i++){
                water1.rightline.add(new TGtRect(items.water1.rightline.get(i)));
            }
        }
    }

    /**
     * Uses group or mesh bounds scaled by cur_scale; always returns true, even when the size is
     * zero.
     */
    public boolean getMeshSize(TGtPos r){
        r.set(getMeshWidth(),getMeshHeight(),getMeshDepth());
        r.mul(cur_scale);
        return true;
    }
    public McvMesh getMesh(){
        return mesh;
    }
    McvMesh mesh;
    /**
     * Looks first for <mesh main>.icon.png, then for icon.png in the mesh's folder, and returns
     * null if neither exists.
     */
    public Bitmap loadMeshIcon(){
        String meshfile = getMeshFile();
        String s= McFileUtils.GetFileMain(meshfile) + ".icon.png";
        if(!McFileUtils.IsExists(s)){
            //新icon.png
            s = McFileUtils.GetFilePath(meshfile) + "/icon.png";
            if(!McFileUtils.IsExists(s)) return null;
        }
        return BmpUtils.LoadBmpSample(s,384,384);
    }
    int texrefl,texrefl_width,texrefl_height,texrefl_type;
    float fk_zoom=1;
    boolean isNeedSetZoom=false;
    int bordercolor = 0xffc0c0c0;
    int forecolor = 0xffc0c0c0;
    int backcolor = 0xffc0c0c0;

    float movelen=0;
    boolean moveinv=false;
    Mcv3DBox.M3DBoxAni animode = Mcv3DBox.M3DBoxAni.m3AniNull;
    public float speed_roty=0;
    /**
     * cur_scale multiplies the bound size in getMeshSize.
     */
    TGtPos cur_pos = new TGtPos();
    TGtPos cur_scale = new TGtPos(1,1,1);
    TGtPos cur_rot = new TGtPos();
    float[] cur_matWorld = new float[16];
    boolean isCurPos=false;
    boolean isStdRoom=false;

    @Override
    public void release(){
        if(texWaterArea >0){
            g.getEglHelper().freeTexture(texWaterArea);
            texWaterArea =0;
        }

        if(texid!=0){
            if(g.getPlayer().getMeshTexPool().findTex(texid)==null)
                g.getEglHelper().freeTexture(texid);
            texid=0;
        }

        if(mesh!=null && parent.getMcv().getMeshPool().findmesh(mesh)==null) {
            mesh.release();
            mesh = null;
        }
        loadstate=0;
        if(tsinfo!=null){
            tsinfo.release();
            tsinfo=null;
        }
        if(tsinfo2!=null){
            tsinfo2.release();
            tsinfo2=null;
        }
    }
    M3dAni mCurAnix;
    ArrayList<M3dAni> meshAniList;
    /**
     * Exact, case-sensitive match against each cached animation's name; returns null when nothing
     * is cached yet.
     */
    M3dAni findAnix(String file){
        if(file==null || file.length()==0) return null;
        if(meshAniList==null) return null;
        for(int i=0;i<meshAniList.size();i++){
            if(meshAniList.get(i).name.equals(file)){
                return meshAniList.get(i);
            }
        }
        return null;
    }
    /**
     * A null file clears the current animation, on a skin mesh too; mesh must be non-null on every
     * path. Otherwise a cached animation is used, or the file (with .anix appended if missing) is
     * resolved, loaded and cached under its main file name. A missing or unloadable file leaves
     * the current animation unchanged, and picking the current one again does nothing.
     */
    public void setAniAct(String file){
        if(file==null){
            mCurAnix = null;
            if(mesh.isSkinMesh()){
                ((McvSkinMesh)mesh).setAni(null);
            }
            return;
        }
        M3dAni ma = findAnix(file);
        if(ma==null){
            if(!file.endsWith(".anix")) file+=".anix";
            String f1 = parent.getMediaFile(file,parent.getMcv().getDir());
            if(McFileUtils.IsExists(f1)){
                if(meshAniList==null) meshAniList = new ArrayList<>();
                ma = new M3dAni();
                if(ma.load(f1)){
                    ma.name = McFileUtils.GetFileMainName(f1);
                    meshAniList.add(ma);
                }else{
                    ma = null;
                }
            }
            if(ma==null) return;
        }
        if(ma==mCurAnix) return;
        mCurAnix = ma;
        if(mesh.isSkinMesh()){
            ((McvSkinMesh)mesh).setAni(mCurAnix);
        }
    }
    /**
     * True only when mh is exactly zero.
     */
    boolean isNeedScaleToVBox(){
        return mh==0;
    }
}
