/*
 * Holds a list of child display objects and passes lifecycle calls (start, update, draw, pause,
 * release) to each one, placing them relative to its own left/top. Before the children it draws a
 * background, which may be a picture texture, nothing, or a colour fill, and it can render itself
 * into an off-screen framebuffer to make a snapshot texture. After loading, it resolves colour
 * names for text boxes, finds a background object, positions the children and sets its own
 * visibility from dock settings. Resizing scales its rectangle and each child's geometry, fonts
 * and animations by zoom factors, or fits a dock rectangle when one is set.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvGroupBox extends McvObj {
    boolean IsEnd;
    public int backcolor;
    public String backcolorvar = "";
    /**
     * GL texture id of the background picture; 0 means not loaded yet. updateTex creates it and
     * release frees it and resets it to 0.
     */
    int mBackTexId = 0;

    /**
     * In drawBackGround, 3 draws the picture, 0 draws nothing, and any other value fills with
     * backcolor.
     */
    public int backmode;
    public int fontcolor;
    public boolean mIsUseToLayerout = false;
    public String dockwin = "";  //停靠窗口名字
    /**
     * When above 0, onAfterLoaded reads the "hide" and "bind" keywords in dockwin to set
     * visibility; getDockRect overwrites it with the chosen window's id.
     */
    public int dockwinId = 0;

    /**
     * Tick recorded by start; isPlayEnd reports false until 5000 ticks have passed since then.
     */
    long begintick = 0L;
    int datarow = -1;
    /**
     * Reused by drawBackGround on every draw.
     */
    TGtRect mRect = new TGtRect();
    /**
     * Children in draw order; newObj uses the current size as the new child's id.
     */
    public ArrayList<McvObj> objlist = new ArrayList<>();
    /**
     * Palette indexed by "$colorN" names in getColorByName.
     */
    ArrayList<Integer> colors = new ArrayList<>();

    String backimg;
    String backobj;
    String backcolor_obj1;
    String backcolor_obj2;
    /**
     * Resolved from backobj in onAfterLoaded; while non-null, drawBackGround draws nothing.
     */
    McvObj backobj1;

    String grouptype;
    String layout;
    String layoutfile;
    int m_oldwidth;
    public int m_oldheight;
    boolean m_isChangeSize;
    /**
     * When non-null, resizeObj takes its zoom from this rectangle instead of the caller's values.
     */
    TGtRect dockRect;

    /**
     * Off-screen buffer for createShotTex. mShotTexId is kept separately, so releaseKeepShot can
     * free the buffer while the snapshot texture survives.
     */
    EglFBO mEglFBO = null;
    int mShotTexId = 0;
    int mShotTexWidth;
    int mShotTexHeight;

    public McvGroupBox(McvPage mcvPage, int id) {
        super(mcvPage, id);
        objtype = "McGroupBox";
        curitemno = -1;
    }

    int getColors(int index) {
        return 0;
    }

    void setColors(int index, int color) {
    }

    int getColorsCount() {
        return 0;
    }


    @Override
    public void draw() {
        // Clearing the clip before and after drawing stops a clip left by a child from carrying
        // into later drawing.
        getCanvas().setClipRect(null);
        drawBackGround();
        // Only visible == 1 children are drawn; values 0 and 2 are skipped.
        for (int i = 0; i < objlist.size(); i++) {
            if (objlist.get(i).visible == 1) {
                objlist.get(i).draw();
                objlist.get(i).drawBorder();
            }
        }
        getCanvas().setClipRect(null);
    }

    @Override
    public boolean start() {
        // Children with visible 2 are not started, only marked as not ended, so they still hold
        // back completion in update.
        begintick = sa.GetTickCount();
        for (int i = 0; i < objlist.size(); i++) {
            if (objlist.get(i).visible == 2) {
                objlist.get(i).setPlayEnd(false);
            } else {
                objlist.get(i).start();
            }
        }
        return true;
    }

    @Override
    public void stop() {
        if (objlist == null) return;
        System.out.println("---------- Stop page !!-----------");
        for (int i = 0; i < objlist.size(); i++) {
            McvObj obj = objlist.get(i);
            if (obj != null) {
                obj.stop();
            }
        }
    }

    @Override
    public void update() {
        // Only visible == 1 children are updated, but visible 2 children still count toward
        // completion; visible 0 ones are ignored. For example, a visible-2 child that never ends
        // keeps the group unfinished.
        boolean complete = true;
        for (int i = 0; i < objlist.size(); i++) {
            McvObj obj = objlist.get(i);
            if (obj != null && obj.visible!=0) {
                if (obj.visible == 1) {
                    obj.update();
                }
                if (!obj.isPlayEnd()) complete = false;
            }
        }
        setPlayEnd(complete);
    }


    @Override
    public void updateTex() {
        if (backmode == 3 && backimg.length() > 0) {
            // The picture loads lazily, once. If the bitmap fails to load, backimg is cleared so
            // no further attempt is made. If no media file is found, the next call tries again.
            if (mBackTexId == 0) {
                String filename = getMediaFile(McFileUtils.GetFileName(backimg), mcv.getDir());
                if (filename.length() > 0) {
                    Bitmap bmp = BmpUtils.LoadBmp(filename);
                    if (bmp != null) {
                        mBackTexId = g.getEglHelper().createTextureId();
                        g.getEglHelper().updateTexture(mBackTexId, bmp);

                    } else {
                        backimg = "";
                    }
                }
            }
        }
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).updateTex();
        }

    }

    @Override
    public void release() {
        // Frees the children and framebuffer first, then both owned textures, resetting their ids
        // to 0 so updateTex reloads the background.
        super.release();
        releaseKeepShot();
        if (mShotTexId != 0) {
            g.getEglHelper().freeTexture(mShotTexId);
            mShotTexId = 0;
        }
        if (mBackTexId != 0) {
            g.getEglHelper().freeTexture(mBackTexId);
            mBackTexId = 0;
        }
    }

    /**
     * Releases the children and the framebuffer but keeps mShotTexId, so a snapshot made by
     * createShotTex stays usable.
     */
    public void releaseKeepShot() {
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).release();
        }
        if (mEglFBO != null) {
            mEglFBO.freeFBO();
            mEglFBO = null;
        }
    }

    @Override
    public boolean isPlayEnd() {
        // Children with visible 0 are skipped. Each other child must report both play end and
        // animation end. The result is forced to false for 5000 ticks: with start at tick 1000, a
        // call at 4000 returns false, and a call at 6000 returns the computed value.
        boolean complete = true;
        for (int i = 0; i < objlist.size(); i++) {
            McvObj obj = objlist.get(i);
            if (obj != null) {
                String strName = obj.Name;
                if (obj.visible == 0) continue;
                if (!obj.isPlayEnd()) sa.dbg();
                if (!obj.isPlayEnd() || !obj.isAniEnd()) complete = false;
            }
        }
        return sa.GetTickCount() - begintick >= 5000 ? complete : false;
    }

    boolean IsNothing() {
        return false;
    }

    @Override
    protected void addChild(McvObj child) {
        objlist.add(child);
        child.parentPage = this.parentPage;
        child.parentGroupBox = this;
    }


    /**
     * Returns the first child whose Name matches exactly, or null for an empty list.
     */
    public McvObj FindObjByName(String propname) {
        if (objlist == null || objlist.size() == 0) return null;

        for (int i = 0; i < objlist.size(); i++) {
            McvObj obj = objlist.get(i);
            if (obj.Name.equals(propname))
                return obj;
        }
        return null;
    }



    @Override
    public void onAfterLoaded() {
        super.onAfterLoaded();
        for (int i = 0; i < objlist.size(); i++) {
            McvObj obj = objlist.get(i);
            if (obj != null) obj.onAfterLoaded();
        }
        refreshDataSource();
        refreshObjColor();
        backobj1 = findObj(backobj);

        // In layout mode the children keep their current positions instead of being offset by the
        // group.
        if (!mIsUseToLayerout) onMove();
        m_isChangeSize = false;
        // "hide" hides the group outside the edit app. "bind" then shows it only when dockwinId is
        // within the window count, so "bind" overrides "hide". For example, with 2 windows and
        // dockwinId 3, the group is hidden.
        if(dockwinId > 0)
        {
            if(!g.isInEditApp() && dockwin.contains("hide"))
            {
                visible = 0;
            }
            if(dockwin.contains("bind") && g.getPlayer()!=null)
            {
                LedSet.TLedSet curLedSet = g.getPlayer().getLedSet();
                if (dockwinId > curLedSet.winset.size())
                {
                    visible = 0;
                }else
                {

                    visible = 1;
                }
            }
        }
    }

    void refreshBoundSize() {
        width = 320;
        height = 240;
    }

    /**
     * Only McTextBox children are handled, not McInfoBox ones. The resolved colour is masked to
     * its low 24 bits, which drops the alpha byte.
     */
    void refreshObjColor() {
        for (int i = 0; i < objlist.size(); i++) {
            if (objlist.get(i).objtype.equals("McTextBox")) {
                McvTextBox obj = (McvTextBox) objlist.get(i);
                if (obj.fontcolorName.length() > 0)
                {
                    obj.fontcolor = getColorByName(obj.fontcolorName) & 0xffffff;
                }
                if (obj.backcolorName.length() > 0) {
                    obj.backcolor = getColorByName(obj.backcolorName) & 0xffffff;
                }

            }
        }
    }

    /**
     * Returns null for a null or empty name.
     */
    McvObj findObj(String objName) {
        if (objName == null || objName.length() == 0) return null;
        for (int i = 0; i < objlist.size(); i++) {
            if (objlist.get(i).Name.equals(objName))
                return objlist.get(i);
        }
        return null;
    }

    void clearObj() {
        objlist.clear();
    }

    void refreshBackground() {

    }

    void drawBackGround() {

        if (backobj1 != null) return;
        mRect.setWH(left, top, width, height);

        // If backmode is 3 but the texture is not loaded yet (id 0), control falls through to the
        // else branch and fills with backcolor.
        if (backmode == 3 && mBackTexId > 0)    //picture
        {
            getCanvas().drawRect(mBackTexId, mRect, null, 1);
        } else if (backmode == 0)    // transparent
        {

        } else {
            getCanvas().drawColor(mRect, backcolor);
        }

    }

    /**
     * "#..." names are parsed by sa.getColor. "$colorN" names index colors, where substring(6)
     * skips the six-character prefix. Out-of-range indexes and other forms give 0; for example
     * "$color5" with three palette entries gives 0.
     */
    int getColorByName(String cname) {
        if (cname == null || cname.length() == 0) return 0;
        if (cname.charAt(0) == '#') {

            return sa.getColor(cname);
        } else if (cname.startsWith("$color")) {
            int idx = sa.getInt(cname.substring(6));
            if (idx >= 0 && idx < colors.size()) return colors.get(idx);
        }
        return 0;
    }


    boolean Resize(int w, int h, int mxexpend, int myexpend) {
        return true;
    }


    void setDataSource(McvDataSource dataSource) {

    }

    @Override
    boolean refreshDataSource() {
        // Refreshes its own source and then each child's; the result is true regardless of the
        // children's results.
        super.refreshDataSource();
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).refreshDataSource();
        }
        return true;
    }

    void refreshDatasourceName() {

    }

    @Override
    public void onMove() {
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).left = objlist.get(i).left0 + left;
            objlist.get(i).top = objlist.get(i).top0 + top;
            objlist.get(i).onMove();
        }

    }

    /**
     * The framebuffer is rebuilt when the group's size changes, and the old snapshot texture is
     * freed with it because its dimensions no longer match. Returns false if the buffer cannot be
     * initialised.
     */
    boolean createShotTex() {
        if (mEglFBO == null)
            mEglFBO = new EglFBO();
        else if (mEglFBO.getFboWidth() != width || mEglFBO.getFboHeight() != height) {
            mEglFBO.freeFBO();
            mEglFBO = new EglFBO();
            if (mShotTexId != 0) {
                g.getEglHelper().freeTexture(mShotTexId);
                mShotTexId = 0;
            }
        }
        if (!mEglFBO.isInitFBO()) {
            mEglFBO.initFBO((int) width, (int) height);
        }
        if (!mEglFBO.isInitFBO()) return false;

        mEglFBO.beginFBO();
        mEglFBO.clearFBOScreen();

        // Draws the group into the bound buffer, then copies the result into the existing snapshot
        // texture or into a new one.
        draw();
        if (mShotTexId != 0)

            mEglFBO.createTexFromFBO(mShotTexId);
        else
            mShotTexId = mEglFBO.createTexFromFBO();
        mEglFBO.endFBO();
        g.getPlayer().getEglHelper().setTextureRepeat(mShotTexId);
        mShotTexWidth = mEglFBO.getFboWidth();
        mShotTexHeight = mEglFBO.getFboHeight();
        return mShotTexId != 0;
    }

    int getShotTexId() {
        return mShotTexId;
    }

    int getShowTexWidth() {
        // Reports 0 while no snapshot exists.
        if (mShotTexId == 0) return 0;
        return mShotTexWidth;
    }

    int getShowTexHeight() {
        if (mShotTexId == 0) return 0;
        return mShotTexHeight;
    }


    /**
     * Only McTextBox, McInfoBox (both cloned as McvTextBox) and McImageBox are copied; other types
     * return null and are not added. Unlike addChild, only parentGroupBox is set here.
     */
    McvObj newObj(McvObj obj) {
        McvObj dstobj = null;
        if (obj.objtype.equals("McTextBox")) {
            dstobj = new McvTextBox(getPage(), objlist.size());
            dstobj.copyFrom(obj);
        }
        if (obj.objtype.equals("McInfoBox")) {
            dstobj = new McvTextBox(getPage(), objlist.size());
            dstobj.copyFrom(obj);
        }
        if (obj.objtype.equals("McImageBox")) {
            dstobj = new McvImageBox(getPage(), objlist.size());
            dstobj.copyFrom(obj);
        }
        if (dstobj != null) {
            synchronized (objlist) {
                objlist.add(dstobj);
            }
            dstobj.parentGroupBox = this;
        }
        return dstobj;
    }

    @Override
    void copyFrom(McvObj other) {
        super.copyFrom(other);
        if (!(other instanceof McvGroupBox)) return;
        McvGroupBox srcGroupBox = (McvGroupBox) other;
        release();
        objlist.clear();
        for (int i = 0; i < srcGroupBox.objlist.size(); i++) {
            newObj(srcGroupBox.objlist.get(i));
        }
    }

    /**
     * Largest positive inforow among McInfoBox children, or 0 if there are none.
     */
    int getMaxInfoRow() {
        int maxrow = 0;
        for (int i = 0; i < objlist.size(); i++) {
            McvObj obj = objlist.get(i);
            if (obj.objtype.equals("McInfoBox")) {
                McvTextBox textBox = (McvTextBox) obj;
                if (textBox.inforow > 0) {
                    if (textBox.inforow > maxrow)
                        maxrow = textBox.inforow;
                }
            }
        }
        return maxrow;
    }

    void resizeObj(float xzoom, float yzoom, float fontzoom, float pixzoom) {
        // X and y zoom are the ratio of the dock size to the group size, and font and pixel zoom
        // use the smaller one. For example, 320x240 docked into 640x240 gives xzoom 2, yzoom 1 and
        // fontzoom 1. The group is then moved to the dock origin.
        if (dockRect != null) {
            xzoom = dockRect.width() / width;
            yzoom = dockRect.height() / height;
            if (xzoom < yzoom) {
                fontzoom = xzoom;
                pixzoom = xzoom;
            } else {
                fontzoom = yzoom;
                pixzoom = yzoom;
            }
            resizeObj1(xzoom, yzoom, fontzoom, pixzoom);
            left0 = dockRect.left;
            top0 = dockRect.top;
            left = left0;
            top = top0;
            return;
        }
        resizeObj1(xzoom, yzoom, fontzoom, pixzoom);
    }

    private void resizeObj1(float xzoom, float yzoom, float fontzoom, float pixzoom) {
        // Scaling starts from the geometry restoreFromPos0 puts back, and refreshPos0 at the end
        // stores the scaled result.
        restoreFromPos0();
        float o_left = left;
        float o_top = top;
        float o_width = width;
        float o_hight = height;
        left = o_left * xzoom;
        top = o_top * yzoom;
        width = o_width * xzoom;
        height = o_hight * yzoom;
        clientRect = new RectF(left, top, left + width, top + height);
        for (int objid = 0; objid < objlist.size(); objid++) {
            McvObj obj = objlist.get(objid);
            if (obj != null) {
                obj.restoreFromPos0();
                o_left = obj.left;
                o_top = obj.top;
                o_width = obj.width;
                o_hight = obj.height;
                boolean isResized = false;
                if (obj.objtype.equals("McTextBox") || obj.objtype.equals("McInfoBox")) {
                    McvTextBox obj1 = (McvTextBox) obj;
                    // A 90-degree text box has its axes swapped, so width scales by yzoom and
                    // height by xzoom around the scaled centre. For example, left 10, width 40,
                    // xzoom 2 and yzoom 1 give width 40, centre 60 and left 40.
                    if (obj1.angle == 90) {
                        float width1 = o_width * yzoom;
                        float height1 = o_hight * xzoom;
                        float left1 = (o_left + o_width / 2) * xzoom - width1 / 2;
                        float top1 = (o_top + o_hight / 2) * yzoom - height1 / 2;
                        obj.left = left1;
                        obj.top = top1;
                        obj.width = width1;
                        obj.height = height1;
                        obj1.refreshClientRect90();
                        isResized = true;
                    }
                }

                if (!isResized) {
                    obj.left = o_left * xzoom;
                    obj.top = o_top * yzoom;
                    obj.width = o_width * xzoom;
                    obj.height = o_hight * yzoom;
                    obj.clientRect = new RectF(obj.left, obj.top, obj.left + obj.width, obj.top + obj.height);
                }

                // Borders scale with yzoom but never drop below 1.
                if (obj.borderWidth > 0) {
                    obj.borderWidth *= yzoom;
                    if (obj.borderWidth < 1) obj.borderWidth = 1;
                }
            }
            if (obj.anilist != null) {
                for (int i = 0; i < obj.anilist.size(); i++) {
                    obj.anilist.get(i).resize(xzoom, yzoom);
                }
            }

            if (obj.objtype.equals("McTextBox") || obj.objtype.equals("McInfoBox")) {
                McvTextBox obj1 = (McvTextBox) obj;
                // Font-related sizes scale by fontzoom, while left padding follows xzoom.
                obj1.fontsize *= fontzoom;
                obj1.fontstep *= fontzoom;
                obj1.numsize *= fontzoom;

                obj1.padleft *= xzoom;

                if (obj1.fontEffect != Mcv.FE.feEmpty) {
                    obj1.ResizeEffect(yzoom);
                }
                // In drawmode 1 each item's zoom is also scaled by fontzoom.
                if (obj1.drawmode == 1) {
                    for (int i = 0; i < obj1.getItemCount(); i++) {
                        McvItem item = obj1.getItem(i);
                        item.zoom *= fontzoom;
                    }
                }
            }
            if (obj.objtype.equals("McImageBox")) {
                McvImageBox obj1 = (McvImageBox) obj;
                // Image source offsets scale with their axes.
                obj1.m_srcdx *= xzoom;
                obj1.m_srcdy *= yzoom;
            }
            if (obj.objtype.equals("McShapeBox")) {
                obj.onResize(xzoom, yzoom, fontzoom);
            }
            // Each video item's output rectangles are scaled by the x and y zoom.
            if (obj.objtype.equals("McVideoBox")) {
                McvVideoBox obj1 = (McvVideoBox) obj;
                for (int i = 0; i < obj1.videolist.size(); i++) {
                    McvVideoItem videoItem = obj1.videolist.get(i);
                    if (videoItem.outlist != null && videoItem.outlist.size() > 0) {
                        for (int j = 0; j < videoItem.outlist.size(); j++) {
                            videoItem.outlist.get(j).out.mul(xzoom, yzoom);
                        }
                    }
                }
            }
            // Stores the scaled geometry as the child's new base.
            obj.refreshPos0();
        }
        refreshPos0();
    }

    @Override
    public void pause() {
        // Base state changes first, then each child follows.
        super.pause();
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).resume();
        }
    }

    @Override
    public void setPause(boolean isPause) {
        super.setPause(isPause);
        for (int i = 0; i < objlist.size(); i++) {
            objlist.get(i).setPause(isPause);
        }
    }

   boolean getDockRect(String dockStr,LedSet.TLedSet curLedSet,TGtRect dockRect)
    {
        if(curLedSet==null || curLedSet.winset.size()<2) return false;
       if(dockStr.contains("main"))
       {
           LedSet.TWinSet winSet=curLedSet.winset.get(0);
           dockRect.setWH(winSet.left,winSet.top,winSet.width,winSet.height);
           return true;
       }
       if(dockStr.contains("right"))
       {
           LedSet.TWinSet selWinSet=null;
           for (int i=0;i< curLedSet.winset.size();i++)
           {
               LedSet.TWinSet winSet=curLedSet.winset.get(i);
               if(selWinSet==null)
               {
                   selWinSet=winSet;
                   continue;
               }
               if(winSet.left> selWinSet.left)
               {
                   selWinSet=winSet;
               }
           }
           dockRect.setWH(selWinSet.left,selWinSet.top,selWinSet.width,selWinSet.height);
           dockwinId=selWinSet.id;
           return true;
       }else if(dockStr.contains("left"))
       {
           LedSet.TWinSet selWinSet=null;
           for (int i=0;i< curLedSet.winset.size();i++)
           {
               LedSet.TWinSet winSet=curLedSet.winset.get(i);
               if(selWinSet==null) selWinSet=winSet;
               if(winSet.left< selWinSet.left)
               {
                   selWinSet=winSet;
               }
           }
           dockRect.setWH(selWinSet.left,selWinSet.top,selWinSet.width,selWinSet.height);
           dockwinId=selWinSet.id;
           return true;
       }
       return false;
    }

}
