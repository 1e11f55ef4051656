package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;

public class McBoxMgr
{
    //McBox Model Dat
    public static int mcboxtype = 1;
    /**
     * Static, so the corner layout, the model list and the look-index mode are shared by every
     * McBoxMgr instance.
     */
    static McCornerLayout mFaceLayoutMcCorner = new McCornerLayout();
    static List<McBoxModel> mModelList = new ArrayList<com.ralroren.mcsvr.McBoxModel>();
    public static boolean mIsStaticLookIndex = false;

    Mcv	  		   m_lastmcv;


    /**
     * When looks or lookInvs is set, setCurLook, getLookInfo and getLookInfoInv check it before
     * the model's own look lists.
     */
    public static class MbCfg{
        public McBoxZoom zoomSize;
        public int mcboxtype = 0;
        public int format = 0;
        public String model = "";
        public int size = 0;
        public McBoxSize size3 = new McBoxSize();
        public int outwidth = 0;
        public int outheight = 0;
        public int screen_dx;
        public String rem = "";
        ArrayList<McBoxLook> looks;
        ArrayList<McBoxLook> lookInvs;
        ArrayList<FaceColor> colors;
    }

    /**
     * Case-sensitive exact match, and the first match wins. A null or empty name returns null.
     */
    public McBoxModel findModelInfo(String modelname)
    {
        if(modelname == null || modelname.length() == 0)
            return null;

        for(int i = 0; i < mModelList.size(); i ++) {
            if(mModelList.get(i).model.equals(modelname))
                return mModelList.get(i);
        }
        return null;
    }

    /**
     * The list is cleared once here. Each findClicklayers1 call then appends to it, so hits from
     * mirrored positions and from the clicked point build up together.
     */
    public boolean findClicklayers(McvPage page, int x, int y, ArrayList<McvLayer> list)
    {
        int i;
        list.clear();

        //如果是内容打印出来的布局，允许多个图层同时存在，只要在同一个间格（corner）中的图层也可以一起被选中
        if(model_mcv==null) return false;
        McBoxModel.FaceInfo clickface = null;
        for(i = 0; i < model_mcv.faces.size(); i ++){
            if(model_mcv.faces.get(i).isOutFace())
            {
                McBoxModel.FaceInfo face = model_mcv.faces.get(i);
                if(face.mcvRect.contains(x, y)){
                    clickface = face;
                    break;
                }
            }
        }
        if(clickface == null) return false;

        // Faces are walked from last to first. A face is skipped when its usage is 0 or 4, its
        // putmode is 0, or its type does not contain the clicked face's type.
        for(i = model_mcv.faces.size() - 1; i >= 0; i --)
        {
            McBoxModel.FaceInfo face = model_mcv.faces.get(i);
            if(face.usage == 0 ||  face.usage == 4) continue;
            if(face.putmode == 0) continue;
            if (face.type.indexOf(clickface.type) < 0) continue;
            for (int j = 0; j < face.subface.size(); j++) {
                if (face.subface.get(j).mainface == clickface) {
                    float fx = face.subface.get(j).mcvQuad.p[0].x;
                    float fy = face.subface.get(j).mcvQuad.p[0].y;
                    // Offset of the click inside the clicked face, measured from its first quad
                    // corner.
                    float _x = x - clickface.mcvQuad.p[0].x;
                    float _y = y - clickface.mcvQuad.p[0].y;
                    int sx, sy;

                    // With rot 90 the axes swap. Example: clicked face origin (100,50), height 40,
                    // click (110,60), subface origin (300,200): rot 0 gives (310,210), rot 90
                    // gives (300+40-10, 200+10) = (330,210).
                    if (face.subface.get(j).rot != 90) {
                        sx = (int) (fx + _x);
                        sy = (int) (fy + _y);
                    } else {
                        sx = (int) (fx + clickface.mcvRect.height() - _y);
                        sy = (int) (fy + _x);
                    }

                    findClicklayers1(page, sx, sy, list);
                }
            }
        }
        // The real click point is searched last, after every mirrored position.
        findClicklayers1(page, x, y, list);
        if(list.size()>0)
            return true;
        else
            return false;
    }

    /**
     * Walks layers from the top of the list downward. The first plain hit becomes minobj. Later
     * hits are added only if their clientRect crosses minobj's, with 8 passed as the margin.
     */
    public void findClicklayers1(McvPage page, int x, int y, ArrayList<McvLayer> lay)
    {
        int i;
        McvObj minobj = null;

        int size = page.layerlist.size();
        if(size == 0) return;
        McvLayer layer = null;

        int truefaceId;
        for(i=size-1; i>=0; i--)
        {
            layer = page.layerlist.get(i);
            McvObj obj = layer.obj;
            if(!layer.isShow || obj.visible==0 || obj.isHide()) continue;

            // proj3d is a 1-based look index. Such a layer is hit when the point lies in an outer
            // face whose type appears in the look's face string. This branch needs model_mcv to be
            // set.
            if(obj.proj3d != 0){
                McBoxLook look = this.getLookInfo(obj.proj3d-1);
                if(look == null) continue;
                for(truefaceId = 0; truefaceId < model_mcv.faces.size(); truefaceId++){
                    if(!model_mcv.faces.get(truefaceId).isOutFace()) continue;
                    if(look.face.indexOf(model_mcv.faces.get(truefaceId).type) < 0) continue;
                    if(model_mcv.faces.get(truefaceId).mcvRect.contains(x, y)){
                        lay.add(layer);
                        if(minobj == null) minobj = obj;
                        break;
                    }
                }
                continue;
            }

            // Half-open test: left and top edges count as inside, right and bottom edges do not.
            boolean enabled = x>=obj.left&&x<obj.left+obj.width;
            if(enabled) enabled = y>=obj.top&&y<obj.top+obj.height;
            if(!enabled) continue;

            if(minobj!=null){
                //如果包含在允许范围内的其他对象中，则可以支持同时选中多图层
                if(sa.isCrossRect(minobj.clientRect, obj.clientRect, 8))
                    lay.add(layer);
                continue;
            }
            lay.add(layer);
            minobj = obj;
        }
    }
    //根据mcv点坐标找到该点对应的面
    public McBoxModel.FaceInfo findClickFaceByMcvPos(float x, float y)
    {
        if(model_mcv == null) return null;
        for(int i = 0; i < model_mcv.faces.size(); i ++){
            if(model_mcv.faces.get(i).isOutFace()){
                McBoxModel.FaceInfo face = model_mcv.faces.get(i);
                if(face.mcvRect.contains(x, y))
                    return face;
            }
        }
        return null;
    }

    //根据mcv点坐标找到该点对应的面
    public McBoxModel.FaceInfo findNearestFaceByMcvPos(float x, float y)
    {
        if(model_mcv == null) return null;
        int miniface=-1;
        float len,minlen = 0;
        for(int i = 0; i < model_mcv.faces.size(); i ++){
            if(model_mcv.faces.get(i).isOutFace()){
                McBoxModel.FaceInfo face = model_mcv.faces.get(i);
                if(face.mcvRect.in(x,y))    //如果点在某一个面内
                    return face;

                len = sm.getLength(face.mcvRect.getCenterX(), face.mcvRect.getCenterY(), x, y);
                if(miniface < 0 || len < minlen){
                    minlen = len;
                    miniface = i;
                }
            }
        }
        if(miniface < 0) return null;
        return model_mcv.faces.get(miniface);
    }

    static class IconEditTex{
        IconEditType type;
        Bitmap bmp;
        int texid;
        int lastfaceid;
        RectF drawrect = new RectF();
        boolean visible = true;
        int loadstate;
    }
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
        emDragRight
    };
    TGtRect mDrawRect = new TGtRect();
    public TGtRect getDrawRect(){
        return mDrawRect;
    }


    public enum McBoxDrawMode {emMcv, emPrev, emOut, em3DProj};
    public McBoxModel model_box = null;
    public McBoxModel model_mcv = null;

    public MbCfg userCfg = null;

    private boolean mIsUseGL3D = true;
    private float 			mPrevCamaraFov = 45.0f;
    private int				mPreviewWidth = 0;
    private int				mPreviewHeight = 0;

    private McBoxLook 		mCurLook = null;
    private int				mCurLookIndex = -1;


    TGtRect mPrevRect	= new TGtRect();
    float mPrevScale = 1f;
    float mPrevScale2D = 1f;
    public float getPrevScale(){
        if(drawmode == McBoxDrawMode.emMcv)
            return mPrevScale2D;
        else if(drawmode == McBoxDrawMode.emPrev)
            return mPrevScale;
        return 1.0f;
    }

    private McBoxDrawMode drawmode = McBoxDrawMode.emOut;

    /**
     * With r != 0, the visible icon whose centre is nearest wins, provided it lies within r. With
     * r == 0, the first visible icon whose rect contains the point wins. Hidden icons never match.
     */
    public IconEditType findClickIcon(float x, float y, float r){
        int i;
        int minid=-1;
        float minrange = 0;
        if(r != 0){	//如果有点击范围，则找到最匹配的
            RectF dstrect;
            for(i = 0; i < IconEditlist.size(); i ++){
                if(!IconEditlist.get(i).visible) continue;

                dstrect = IconEditlist.get(i).drawrect;
                float xc = dstrect.centerX();
                float yc = dstrect.centerY();
                float range = sm.getAbsLength(xc, yc, x, y);
                if(range <= r){//范围对应的圆域内
                    if(minid < 0 || range < minrange){
                        minrange = range;
                        minid = i;
                    }
                }
            }
            if(minid >= 0)
                return IconEditlist.get(minid).type;
            return IconEditType.emNull;
        }
        for(i = 0; i < IconEditlist.size(); i ++){
            if(!IconEditlist.get(i).visible) continue;
            if(IconEditlist.get(i).drawrect.contains(x, y))
                return IconEditlist.get(i).type;
        }
        return IconEditType.emNull;
    }

    public McBoxModel.FaceInfo findClickFace(float x, float y) {
        int i;
        float fx, fy;

        if(model_box == null) return null;
        // Edges of the preview rect count as inside.
        if(x < mPrevRect.left || x > mPrevRect.right ||
                y < mPrevRect.top || y > mPrevRect.bottom) return null;

        // Screen to preview-model coordinates. Example: left 100, scale 2, x 300 gives fx 100.
        fx = (x-mPrevRect.left)/mPrevScale;
        fy = (y-mPrevRect.top)/mPrevScale;

        for(i = 0; i < model_box.faces.size(); i ++){
            McBoxModel.FaceInfo face = model_box.faces.get(i);
            if(!face.isOutFace()) continue;
            if(face.prevQuad == null) continue;
            PointF pt = sm.getQuadUV(face.prevQuad.p, fx, fy);
            // The UV range is half-open [0,1), and the first outer face in list order that accepts
            // the point is returned.
            if(pt.x < 0 || pt.x >= 1.0f || pt.y < 0 || pt.y >= 1.0f) continue;
            return model_box.faces.get(i);
        }
        return null;
    }
    private int mEditFaceId = 0;
    public int getEditFaceId() {
        return mEditFaceId;
    }
    public void setEditFaceId(int mEditFaceId) {
        this.mEditFaceId = mEditFaceId;
        // Every edit icon is stamped with the new face id.
        for(int i = 0; i < IconEditlist.size(); i ++)
            IconEditlist.get(i).lastfaceid = mEditFaceId;
    }
    public boolean init3dmodel(McBoxModel model, McBoxModel modelmcv){
        int i;
        if(model==null) return false;

        // Type 4 builds its corner mesh and then continues with normal face linking. Types 6, 8
        // and 9 build their own mesh and return true without linking faces.
        if(McBoxMgr.mcboxtype == 4)
        {
            if(!mFaceLayoutMcCorner.createLedMesh(model, modelmcv)) return false;
        }
        if(McBoxMgr.mcboxtype == 6) {
            createLedMeshMcRing(model);
            return true;
        }
        if(McBoxMgr.mcboxtype == 8) {
            createLedMeshMcBall(model);
            return true;
        }
        if(McBoxMgr.mcboxtype == 9) {
            createLedMeshMcPie(model);
            return true;
        }
        if(model.mesh == null) return false;
        for(i = 0; i < model.mesh.facelist.size(); i ++){
            model.mesh.facelist.get(i).mesh = model.mesh;
        }

        boolean ret = true;
        for(i = 0; i < model.faces.size(); i ++){
            McBoxModel.FaceInfo faceinfo = model.faces.get(i);
            if(!faceinfo.isOutFace()) continue;
            McBoxFace facemesh = model.mesh.findface(faceinfo.id);
            // A missing mesh face makes the result false, but the remaining faces are still
            // linked.
            if(facemesh == null) {
                sa.ps("INIT 3DM Failed ! NOT FOUND facemesh:"+faceinfo.type);
                ret = false;
                continue;
            }
            faceinfo.facemesh = facemesh;
            faceinfo.facemesh.mesh = model.mesh;
            facemesh.faceinfo = faceinfo;
        }
        // Vertex buffers are not reset for type 4.
        if(McBoxMgr.mcboxtype != 4)
            for(i = 0; i < model.mesh.facelist.size(); i++)
                model.mesh.facelist.get(i).resetvbuf();
        return ret;
    }

    public RectF getPrevRect(){
        return mPrevRect;
    }

    /**
     * Face id 0 is never empty, and a page with no layers is empty. A visible layer fills the face
     * when its faceid matches, when its look covers the face, or when its centre lies in the face.
     * Look layers skip the centre test.
     */
    public boolean isEmptyFace(McvPage page, int faceId)
    {
        if(faceId==0) return false;

        int size = page.layerlist.size();
        if(size == 0) return true;
        McvLayer lay;
        for(int i=size-1; i>=0; i--)
        {
            lay = page.layerlist.get(i);
            McvObj obj = lay.obj;
            if(!lay.isShow||obj.visible==0 || obj.isHide()) continue;

            if(obj.faceid == faceId) return false;
            if(obj.proj3d != 0){
                McBoxLook look = this.getLookInfo(obj.proj3d-1);
                if(look != null && isInLook(look, faceId))
                    return false;
                continue;
            }
            McBoxModel.FaceInfo nearestface = findClickFaceByMcvPos(obj.getCenterX(), obj.getCenterY());
            if(nearestface!=null && nearestface.id==faceId)	//如果物件的中心对应的是这个FACE,则不是空白面
                return false;
        }

        return true;
    }
    /**
     * True only when a visible object's centre is nearest this face and the object's bounds cover
     * the face's whole mcvRect, edges included.
     */
    public boolean isFullFace(McvPage page, int faceId)
    {
        if(faceId==0) return false;

        int size = page.layerlist.size();
        if(size == 0) return false;
        McvLayer lay;
        for(int i=size-1; i>=0; i--)
        {
            lay = page.layerlist.get(i);
            McvObj obj = lay.obj;
            if(!lay.isShow||obj.visible==0 || obj.isHide()) continue;

            McBoxModel.FaceInfo nearestface = findNearestFaceByMcvPos(obj.getCenterX(), obj.getCenterY());
            if(nearestface!=null && nearestface.id==faceId){ //如果物件的中心对应的是这个FACE
                if(obj.left <= nearestface.mcvRect.left && obj.top <= nearestface.mcvRect.top &&
                        obj.left+obj.width >= nearestface.mcvRect.right && obj.top+obj.height >= nearestface.mcvRect.bottom)
                    return true;
            }
        }
        return false;
    }

    static class FaceHelpTex{
        Bitmap bmp;
        int texid;
        int faceid;
        int loadstate;
    }
    int	mBoxBorderColor = 0xff808080;
    public int getBoxBorderColor() {
        return mBoxBorderColor;
    }

    public void setBoxBorderColor(int mBoxBorderColor) {
        this.mBoxBorderColor = mBoxBorderColor;
    }

    public float getPrevCamaraFov() {
        return mPrevCamaraFov;
    }

    public void setPrevCamaraFov(float mPrevCamaraFov) {
        this.mPrevCamaraFov = mPrevCamaraFov;
    }
    public void setPreviewSize(int w, int h){
        mPreviewWidth = w;
        mPreviewHeight = h;
    }
    public boolean isUseGL3D() {
        return mIsUseGL3D;
    }

    private ArrayList<FaceHelpTex> facehelplist = new ArrayList<FaceHelpTex>();
    private boolean mIsShowFaceHelp = false;

    public ArrayList<IconEditTex> IconEditlist = new ArrayList<IconEditTex>();

    private FaceHelpTex findFaceHelp(int faceid)
    {
        for(int i = 0; i < facehelplist.size(); i ++){
            if(facehelplist.get(i).faceid == faceid)
                return facehelplist.get(i);
        }
        return null;
    }

    public void setFaceHelpBmp(int faceid, Bitmap bmp)
    {
        if(bmp == null) return;
        FaceHelpTex tex = findFaceHelp(faceid);
        if(tex != null){
            // Replacing the bitmap leaves loadstate as it is, so a texture already created from
            // the old bitmap keeps being returned.
            tex.bmp = bmp;
        }else{
            FaceHelpTex newtex = new FaceHelpTex();
            newtex.faceid = faceid;
            newtex.bmp = bmp;
            facehelplist.add(newtex);
        }
    }

    //loadstate: 1 = texture created, 2 = creation failed
    int getFaceHelpTexId(int faceid)
    {
        FaceHelpTex tex = findFaceHelp(faceid);
        if(tex == null) return 0;
        if(tex.loadstate == 1) return tex.texid;
        if(tex.loadstate == 2) return 0;
        tex.texid = g.getEglHelper().createTextureByBmp(tex.bmp);
        if(tex.texid == 0)
            tex.loadstate = 2;
        else
            tex.loadstate = 1;
        return tex.texid;
    }

    public boolean isShowFaceHelp() {
        return mIsShowFaceHelp;
    }

    public void setShowFaceHelp(boolean mIsShowFaceHelp) {
        this.mIsShowFaceHelp = mIsShowFaceHelp;
    }

    public IconEditTex findIconEdit(IconEditType type){
        return findIconEdit(type, false);
    }

    public IconEditTex findIconEdit(IconEditType type, boolean create)
    {
        for(int i = 0; i < IconEditlist.size(); i ++){
            if(IconEditlist.get(i).type == type)
                return IconEditlist.get(i);
        }
        if(create){
            IconEditTex tex = new IconEditTex();
            tex.type = type;
            IconEditlist.add(tex);
            return tex;
        }
        return null;
    }

    public void setIconEditVisible(IconEditType type, boolean visible)
    {
        IconEditTex tex = findIconEdit(type);
        if(tex == null) return;
        tex.visible = visible;
    }

    /**
     * This frees every texture and then drops all entries, so bitmaps, rects and visibility are
     * lost too.
     */
    public void freeEditIconTex()
    {
        for(int i = 0; i < IconEditlist.size(); i ++){
            if(IconEditlist.get(i).texid != 0){
                g.getPlayer().getEglHelper().freeTexture(IconEditlist.get(i).texid);
                IconEditlist.get(i).texid = 0;
            }
        }
        IconEditlist.clear();
    }

    public void setIconEditBmp(IconEditType type, Bitmap bmp)
    {
        if(bmp == null) return;
        IconEditTex tex = findIconEdit(type);
        if(tex != null){
            tex.bmp = bmp;
        }else{
            IconEditTex newtex = new IconEditTex();
            newtex.type = type;
            newtex.bmp = bmp;
            IconEditlist.add(newtex);
        }
    }

    /**
     * Unlike setIconEditVisible, an unknown type gets a new entry here. The rect values are copied
     * into drawrect.
     */
    public void setIconEditRect(IconEditType type, RectF rect)
    {
        if(rect == null) return;
        IconEditTex tex = findIconEdit(type);
        if(tex == null){
            tex = new IconEditTex();
            tex.type = type;
            IconEditlist.add(tex);
        }
        if(rect == null)
            tex.drawrect.set(0, 0, 0, 0);
        else
            tex.drawrect.set(rect);
    }

    //loadstate: 1 = texture created, 2 = creation failed
    int getIconEditTexId(IconEditType type)
    {
        IconEditTex tex = findIconEdit(type);
        if(tex == null) return 0;
        if(tex.loadstate == 1) return tex.texid;
        if(tex.loadstate == 2) return 0;
        tex.texid = g.getEglHelper().createTextureByBmp(tex.bmp);
        if(tex.texid == 0)
            tex.loadstate = 2;
        else
            tex.loadstate = 1;
        return tex.texid;
    }

    public McBoxLook getCurLook() {
        return mCurLook;
    }

    public void setCurLook(McBoxLook mCurLook) {
        this.mCurLook = mCurLook;
    }

    public int getCurLookIndex() {
        return mCurLookIndex;
    }
    public int getLookCount(){
        if(model_box == null) return 0;
        if(model_box.mesh != null) return model_box.mesh.looklist.size();
        return 0;
    }

    /**
     * Lookup order is page custom looks, then user config looks, then the model mesh list by
     * position. For a user look, the stored and returned index is look.index rather than the
     * argument. Returns -1 when nothing matches.
     */
    public int setCurLook(int index)
    {
        if(m_lastmcv!=null && m_lastmcv.getCurPage()!=null && m_lastmcv.getCurPage().looks!=null) {
            McBoxLook look  = m_lastmcv.getCurPage().findCustomLook(index);
            if(look!=null) {
                mCurLook = look;
                mCurLookIndex = index;
                return index;
            }
        }
        if(userCfg!=null && userCfg.looks!=null)
        {
            McBoxLook look  = findUserLook(index);
            if(look!=null) {
                mCurLook = look;
                mCurLookIndex = look.index;
                return look.index;
            }
        }
        if(model_box == null) return -1;
        if(model_box != null && model_box.mesh!=null)
        {
            if(index>=0&&index<model_box.mesh.looklist.size())
            {
                mCurLook = model_box.mesh.looklist.get(index);
                mCurLookIndex = index;
                return index;
            }
        }
        return -1;
    }
    /**
     * Same lookup order as setCurLook. With mIsStaticLookIndex, mesh looks are matched by their
     * index field instead of list position.
     */
    public McBoxLook getLookInfo(int index)
    {
        if(m_lastmcv!=null && m_lastmcv.getCurPage()!=null && m_lastmcv.getCurPage().looks!=null) {
            McBoxLook look  = m_lastmcv.getCurPage().findCustomLook(index);
            if(look!=null) return look;
        }
        if(userCfg!=null && userCfg.looks!=null)
        {
            McBoxLook look  = findUserLook(index);
            if(look!=null) return look;
        }
        if(model_box == null) return null;
        if(model_box != null && model_box.mesh!=null){
            if(McBoxMgr.mIsStaticLookIndex){
                for(int i=0; i<model_box.mesh.looklist.size(); i++)
                    if(model_box.mesh.looklist.get(i).index==index) return model_box.mesh.looklist.get(i);
            }else{
                if(index>=0&&index<model_box.mesh.looklist.size())
                return model_box.mesh.looklist.get(index);
            }

        }
        return null;
    }


    /**
     * Looks up the registered model with model_box's name. In static-index mode, user lookInvs are
     * not consulted.
     */
    public McBoxLook getLookInfoInv(int index){
        if(model_box == null) return null;
        McBoxModel mesh = getBoxModel(model_box.model);
        if(mesh != null && mesh.mesh != null){
            if(McBoxMgr.mIsStaticLookIndex){
                for(int i=0; i<mesh.mesh.looklistInv.size(); i++)
                    if(mesh.mesh.looklistInv.get(i).index==index) return mesh.mesh.looklistInv.get(i);
            }else{
                if(userCfg!=null && userCfg.lookInvs!=null){
                    for(int i=0; i<userCfg.lookInvs.size(); i++)
                        if(userCfg.lookInvs.get(i).index==index) return userCfg.lookInvs.get(i);
                }
                if(index>=0&&index<mesh.mesh.looklistInv.size())
                    return mesh.mesh.looklistInv.get(index);
            }
        }
        return null;
    }
    /**
     * Builds the union of the mcvRects of the outer faces named in look.face. Characters with no
     * face are skipped. Returns true even when nothing matched, leaving mcvRect unchanged. Needs
     * model_mcv to be set.
     */
    public boolean getLookMcvBounds(McBoxLook look, TGtRect mcvRect)
    {
        if(look == null) return false;
        boolean first = true;
        McBoxModel.FaceInfo faceinfo;
        for(int i = 0; i < look.face.length(); i ++){
            faceinfo = model_mcv.findOutFace(look.face.charAt(i));
            if(faceinfo == null) continue;
            if(first){
                first = false;
                mcvRect.set(faceinfo.mcvRect);
            }else{
                mcvRect.refreshBounds(faceinfo.mcvRect);
            }
        }
        return true;
    }

}
