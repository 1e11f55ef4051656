package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Image object with a list of McvImageItem entries and one animation mode; items without their own
 * play time use playtime, 5 seconds by default.
 */
public class McvImageBox extends McvObj {
    private boolean mIsAni;
    public AniPara.TAniPara tpara;
    public float playtime = 5.0F;
    public ImageAni.AniMode animode = ImageAni.AniMode.aniNull;
    private TGtRect lastRect = new TGtRect();
    public boolean IsTransparent;
    public int packcount;
    public int backmode;
    public int backcolor;
    public int blendmode;
    public int scaletype;
    public int repeatMode;
    public int repeatPlayCount;
    public int repeatDelayTime;
    public boolean repeatInvisible;
    private ArrayList<FrameAni> bindAni;
    public float fadetime;
    public String imgborder;
    public String imgmask;
    public int speedLevel;
    public List<McvTextBox> bindTextBox;
    public ArrayList<McvImageItem> imglist;
    public int forecolor;
    public String spara;
    public int ring;
    public int ringstep;
    public int ringoffset;
    boolean mIsBorder4;
    public TxtImgMode txtimgmode;
    public int txtimgAniTime;
    public float txtimgspeed;
    private int nextitemno;
    private TGtRect mLastAniRect;
    float[] matWorld;
    boolean isMatWorld;
    AniDanzi mAniDanzi;
    private int mLastObjAniFrameIndex;
    private long mLastObjAniBeginTick;
    private boolean mIsObjAni;
    private int mLastObjAniPassCount;
    boolean mIsAniPos;
    TGtPos mPos;
    TGtPos mScale;
    TGtPos mRot;
    boolean mIsAniMsize;
    float mAniMsize;
    boolean mIsSplitPage;
    int pageTimeMs;

    /**
     * Applies one animation frame to this box: the animation switch, colours and font size (sent
     * to the parent text box when there is one), and the hidden flag.
     */
    void updateAniAtFrame(FrameAni ani, McvImageFrame frame) {
        int atype = frame.objani.atype;
        int found = 0;
        if (atype != 0) {
            // only react once per frame change or new pass
            if (mLastObjAniFrameIndex != frame.parent.getCurFrameIndex()
                    || mLastObjAniPassCount != frame.parent.getPassCount()) {
                // atype 1 sets this box's own animode; atype 2 applies only when the parent object
                // is a McTextBox.
                if (frame.objani.atype == 1) {
                    ImageAni.AniMode mode = ImageAni.AniMode.aniNull;
                    if (frame.objani.aid > 0) {
                        // aid is one-based with 0 meaning no id, so aid 1 maps to ordinal 0;
                        // copyToFrame writes ordinal + 1 to match. With no id, a non-empty Chinese
                        // name is looked up instead.
                        mode = ImageAni.getAniModeById(frame.objani.aid - 1);
                        found = 1;
                    } else if (frame.objani.aname.length() > 0) {
                        mode = ImageAni.getAniModeByNameCN(frame.objani.aname);
                        found = 1;
                    }
                    // The animation restarts only when the mode or its parameter string differs
                    // from the current one, so the same frame values do not restart it.
                    if (found != 0 && (mode != this.animode || !sa.equal(spara, frame.objani.apara))) {
                        this.mIsObjAni = true;
                        mLastObjAniFrameIndex = frame.parent.getCurFrameIndex();
                        mLastObjAniPassCount = frame.parent.getPassCount();
                        // The start tick is the frame's tick offset by the animation's own begin
                        // tick.
                        mLastObjAniBeginTick = frame.tick + ani.getBeginTick();
                        this.animode = mode;
                        spara = frame.objani.apara;
                        beforeAni(mode);
                    }
                } else if (frame.objani.atype == 2 && this.parentObj != null
                        && this.parentObj.objtype.equals("McTextBox")) {
                    McvTextBox textBox = (McvTextBox) this.parentObj;
                    TextAni.AniMode txtMode = TextAni.AniMode.aniTxtNull;
                    int txtFound;
                    if (frame.objani.aid > 0) {
                        txtMode = TextAni.getAniModeById(frame.objani.aid - 1);
                        txtFound = 1;
                    } else if (frame.objani.aname.length() <= 0) {
                        txtFound = 0;
                    } else {
                        txtMode = TextAni.getAniModeByNameCN(frame.objani.aname);
                        txtFound = 1;
                    }
                    ImageAni.AniMode curMode = this.animode;
                    if (txtFound != 0 && (curMode != curMode || frame.isNeedSetAni)) {
                        sa.ps("ani set[%s] animode=%s ", textBox.Name, textBox.animode.toString());
                        boolean wasMoveX = textBox.IsAniMoveX();
                        boolean needCutTxtImage = TextAni.isNeedCutTxtImage(textBox.animode);
                        textBox.animode = txtMode;
                        // The text box is refreshed only when the change alters its move-x or
                        // cut-image behaviour.
                        if (textBox.IsAniMoveX() != wasMoveX
                                || TextAni.isNeedCutTxtImage(textBox.animode) != needCutTxtImage) {
                            textBox.setNeedRefresh(true);
                        }
                        textBox.setSpeedLevel(frame.objani.speedlv);
                        textBox.setImgAni(txtMode, this, "", "", frame.objani.apara, frame);
                        beforeAni(this.animode);
                        this.mIsObjAni = true;
                        mLastObjAniFrameIndex = frame.parent.getCurFrameIndex();
                        mLastObjAniPassCount = frame.parent.getPassCount();
                        mLastObjAniBeginTick = frame.tick + ani.getBeginTick();
                        sa.ps("-- set ani::%s, tick0=%d ", txtMode.name(), Integer.valueOf(ani.getTick0(frame.tick)));
                    }
                }
            }
        } else {
            boolean mIsObjAni = this.mIsObjAni;
            this.mIsObjAni = false;
        }
        // With a parent text box, every flagged property goes to that box; without one, only the
        // font and back colours are kept, as forecolor and backcolor.
        if (ani.IsAniFontColor() || ani.IsAniBackColor() || ani.IsAniFontSize() || ani.isAniExtColor()) {
            if (this.parentObj != null && this.parentObj.objtype.equals("McTextBox")) {
                McvTextBox textBox = (McvTextBox) this.parentObj;
                if (ani.IsAniFontColor()) {
                    textBox.setFontColor(frame.fontcolor.getColor());
                }
                if (ani.IsAniBackColor()) {
                    textBox.setBackColor(frame.backcolor.getColor());
                    // A fully opaque back colour (a == 1.0) gives backmode 2; any other alpha
                    // gives 1.
                    textBox.setBackmode(frame.backcolor.a == 1.0 ? 2 : 1);
                }
                if (ani.isAniExtColor()) {
                    textBox.setStrokecolor(frame.strokecolor.getColor());
                    textBox.setShadowcolor(frame.shadowcolor.getColor());
                    textBox.setLightcolor(frame.lightcolor.getColor());
                }
                if (ani.IsAniFontSize()) {
                    textBox.setFontSize(frame.fontsize);
                    textBox.setFontStep(frame.fontstep);
                    textBox.setLineStep(frame.linestep);
                }
                // Rotation is copied only when one of the colour or size flags above is also set.
                if (ani.IsAniRot()) {
                    textBox.angle = angle;
                }
            } else {
                if (ani.IsAniFontColor()) {
                    forecolor = frame.fontcolor.getColor();
                }
                if (ani.IsAniBackColor()) {
                    backcolor = frame.backcolor.getColor();
                }
            }
        }
        // isFrameOk == 2 hides the animation whatever the frame's own visible flag says.
        if (ani.isFrameOk == 2) {
            ani.mIsAniHide = true;
        } else {
            ani.mIsAniHide = !frame.visible;
        }
    }

    /**
     * Handles only type 3 (3D) animations. A missing frame or isFrameOk == 0 leaves the animation
     * hidden.
     */
    public void updateFrameAni3(FrameAni ani) {
        if (ani == null) {
            return;
        }
        if (ani.frametype != 3) {
            return;
        }
        Mcv3DFrame curFrame = (Mcv3DFrame) ani.getCurFrame();
        if (curFrame != null && ani.isFrameOk != 0) {
            if (curFrame.visible) {
                sa.brk();
            }
            ani.mIsAniHide = !curFrame.visible;
            int rotSet = 0;
            // Reset on every call; it becomes true only when a 3D move or a path sets position or
            // rotation below.
            mIsAniPos = false;
            int posSet;
            if (ani.isMove3D()) {
                mIsAniPos = true;
                if (ani.isPos3()) {
                    mPos.set(curFrame.pos);
                    // Only y is offset by ani.dy; x and z come straight from the frame.
                    mPos.y += ani.dy;
                    posSet = 1;
                } else {
                    posSet = 0;
                }
                if (ani.isScale3()) {
                    mScale.set(curFrame.scale);
                }
                if (ani.isMsize()) {
                    mIsAniMsize = true;
                    mAniMsize = curFrame.scalex;
                } else {
                    mIsAniMsize = false;
                }
                if (ani.isRot3()) {
                    mRot.set(curFrame.rot);
                    rotSet = 1;
                }
            } else {
                posSet = 0;
            }
            // movement along a path is added on top of the frame's own position/rotation
            if (curFrame.mPath != null) {
                // The temporaries from sm.getP are taken between beginGetP and endGetP; keep the
                // two calls paired on every way out of this block.
                sm.beginGetP();
                TGtPos p = sm.getP();
                TGtPos p1 = sm.getP();
                // The path position is offset by path_u0 before lookup.
                float progress = curFrame.path_progress + path_u0;
                if (curFrame.mPath.getPosByProgress(progress, p)) {
                    // When the frame already set a position, the path point is added to it;
                    // otherwise the path point becomes the position.
                    if (posSet != 0) {
                        mPos.add(p);
                    } else {
                        mPos.set(p);
                        mIsAniPos = true;
                    }
                }
                if (curFrame.path_binddir == 1) {
                    TGtPos p2 = sm.getP();
                    curFrame.mPath.getDirT(progress, p2);
                    // Only yaw is taken from the path direction, from its z and x components;
                    // pitch and roll stay 0.
                    p1.set(0.0F, sm.calcAngle(p2.z, p2.x), 0.0F);
                    if (rotSet != 0) {
                        mRot.add(p1);
                    } else {
                        mRot.set(p1);
                        mIsAniPos = true;
                    }
                }
                sm.endGetP();
            }
            updateAniAtFrame(ani, curFrame);
            return;
        }
        ani.mIsAniHide = true;
    }

    @Override
    public void clearFrameAni() {
        if (anilist != null) {
            releaseAni(anilist);
            // Bitmaps are released before the list is cleared, while the frames can still be
            // reached.
            anilist.clear();
        }
    }

    public void releaseAni(ArrayList<FrameAni> list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            releaseAni(list.get(i));
        }
    }

    /**
     * Recycles each frame bitmap and nulls it; a bitmap found in the tag pool ends the release at
     * that frame.
     */
    public void releaseAni(FrameAni ani) {
        if (ani == null) {
            return;
        }
        for (int i = 0; i < ani.getFrameCount(); i++) {
            McvImageFrame frame = ani.getFrame(i);
            if (frame.bmp != null) {
                // bitmaps owned by the shared pool must not be recycled here
                if (McvPlayer.getBmpPool() != null && McvPlayer.getTagPool().FindTag(frame.bmp) != null) {
                    return;
                }
                if (!frame.bmp.isRecycled()) {
                    frame.bmp.recycle();
                }
                frame.bmp = null;
            }
        }
    }

    @Override
    public void setFrameAni(ArrayList<FrameAni> list) {
        if (getMcv() != null) {
            setFrameAni(list, getMcv().getDir());
        } else {
            setFrameAni(list, "");
        }
    }

    public void setFrameAni(ArrayList<FrameAni> anilist, String s) {
        // Locks on this box, as drawani does around updateFrameAni, so the list swap and its check
        // never interleave with an update.
        synchronized (this) {
            this.anilist = anilist;
            checkFrameAni(s);
            return;
        }
    }

    public void setSplitPage(boolean mIsSplitPage, int pageTimeMs) {
        this.mIsSplitPage = mIsSplitPage;
        this.pageTimeMs = pageTimeMs;
    }

    public void AddBindTextBox(McvTextBox box) {
        bindTextBox.add(box);
    }

    public void setBindAni(ArrayList<FrameAni> bindAni) {
        this.bindAni = bindAni;
    }

    @Override
    public void updateDatasource() {
        if (this.datasource == null) {
            return;
        }
        // Data is applied only once per data-source update tick.
        if (this.datasource.isDataOk() && this.datasource.mLastUpdateTick != mLastUpdateDataTick) {
            mLastUpdateDataTick = this.datasource.mLastUpdateTick;
            String dataname;
            if (this.dataname != null && this.dataname.length() != 0) {
                dataname = this.dataname;
            } else {
                dataname = Name;
            }
            // loop > 0 fills one item per key; otherwise the single value goes to item 0.
            int loop = UDPHelper.getInt(this.datasource.mPara2, "loop");
            int loopPlaytime = UDPHelper.getInt(this.datasource.mPara2, "playtime");
            int itemNo = 0;
            if (loop > 0) {
                if (playtime != loopPlaytime) {
                    // A play time of 0 from the data source falls back to 5 seconds.
                    playtime = loopPlaytime == 0 ? 5 : loopPlaytime;
                }
                // Items are rebuilt only when the count changes, so existing items keep their
                // textures.
                if (imglist.size() != loop) {
                    Clear();
                    for (int k = 0; k < loop; k++) {
                        newItem();
                    }
                }
                int keyNo;
                for (; itemNo < loop; itemNo = keyNo) {
                    McvDataSource datasource = this.datasource;
                    // Keys are one-based while items are zero-based: item 0 reads key 1.
                    keyNo = itemNo + 1;
                    datasource.beginKeyNo(keyNo);
                    String value = this.datasource.getString(dataname);
                    if (value != null) {
                        setInfoImg(value, itemNo);
                    }
                    this.datasource.endKeyNo();
                }
            } else {
                String s = this.datasource.get(dataname);
                if (s != null) {
                    setInfoImg(s, 0);
                }
            }
        }
    }

    void setInfoImg(String s, int i) {
        // An empty list gets one item so index 0 exists.
        if (imglist.size() == 0) {
            newItem();
        }
        // An unchanged file name skips reloading the image and texture.
        if (imglist.get(i).file.equals(s)) {
            return;
        }
        imglist.get(i).setImgFile(s);
        imglist.get(i).setNeedRefreshTex();
    }

    @Override
    public void copyFrom(McvObj obj) {
        super.copyFrom(obj);
        McvImageBox box = (McvImageBox) obj;
        playtime = box.playtime;
        animode = box.animode;
        fadetime = box.fadetime;
        scaletype = box.scaletype;
        speedLevel = box.speedLevel;
        blendmode = box.blendmode;
        imgborder = box.imgborder;
        imgmask = box.imgmask;
        alpha = box.alpha;
        angle = box.angle;
        backcolor = box.backcolor;
        backmode = box.backmode;
        repeatMode = box.repeatMode;
        repeatPlayCount = box.repeatPlayCount;
        repeatDelayTime = box.repeatDelayTime;
        repeatInvisible = box.repeatInvisible;
        packcount = box.packcount;
        editmode = box.editmode;
        ring = box.ring;
        ringoffset = box.ringoffset;
        ringstep = box.ringstep;
        imglist.clear();
        for (int i = 0; i < box.imglist.size(); i++) {
            McvImageItem item = box.imglist.get(i);
            // The index passed is the copy's position in the new list.
            McvImageItem copy = new McvImageItem(this, imglist.size());
            copy.file = item.file;
            copy.destName = item.destName;
            copy.zoom = item.zoom;
            copy.imgw = item.imgw;
            copy.imgh = item.imgh;
            // A .png item marks the box transparent and raises blendmode 0 to 1; a non-zero
            // blendmode is kept. IsTransparent is never cleared here.
            if (copy.file.endsWith(".png")) {
                IsTransparent = true;
                if (blendmode == 0) {
                    blendmode = 1;
                }
            }
            copy.imgrow = item.imgrow;
            copy.imglen = item.imglen;
            copy.imgrowheight = item.imgrowheight;
            imglist.add(copy);
        }
    }

    public void checkAniNull() {
        if (parentObj != null && parentObj.objtype.equals("McTextBox")) {
            // For a text box child, the animation state follows the text box rather than animode.
            mIsAni = ((McvTextBox) parentObj).isTxtAni();
            return;
        }
        mIsAni = animode != ImageAni.AniMode.aniNull;
    }

    @Override
    public boolean drawani(FrameAni mFrameAni) {
        boolean drawn = false;
        if (mFrameAni == null) {
            return false;
        }
        this.mAniFaceId = mFrameAni.faceid;
        // While animation updates are locked, the last computed frame state is drawn again.
        if (!getMcv().isLockAniUpdate()) {
            synchronized (this) {
                updateFrameAni(mFrameAni);
            }
        }
        mIsAniHide = mFrameAni.mIsAniHide;
        if (!mFrameAni.mIsAniHide) {
            // draw with the given animation, then restore the previous one
            int savedFaceId = this.mAniFaceId;
            FrameAni savedFrameAni = this.mFrameAni;
            this.mFrameAni = mFrameAni;
            if (!isOutMsk()) {
                draw1();
                drawBorder();
            }
            this.mAniFaceId = savedFaceId;
            this.mFrameAni = savedFrameAni;
            drawn = true;
        }
        // Runs whether or not anything was drawn.
        freeUnused();
        return drawn;
    }

    @Override
    public void drawBorder() {
        if (borderWidth != 0.0F && !mIsBorder4) {
            int borderColor = this.borderColor;
            // Zero alpha draws no border at all.
            if (alpha == 0.0F) {
                return;
            }
            // The object alpha scales the colour's own alpha, e.g. 0.5 × 0.8 gives 0.4.
            int color = alpha != 1.0F ? DrawUtils.SetColorAlphaF(borderColor, alpha * DrawUtils.getColorAlpha(borderColor))
                    : borderColor;
            // This mode draws the border around lastRect instead of the box rectangle, and only
            // for a positive width.
            if (animode == ImageAni.AniMode.aniYaoHuang) {
                if (borderWidth > 0.0F) {
                    drawBorder(lastRect.left, lastRect.top, lastRect.width(), lastRect.height(), borderWidth, color, 0);
                }
                return;
            }
            drawBorder(left, top, width, height, borderWidth, color, 0);
        }
    }

    boolean isOutMsk() {
        if (parentObj != null) {
            return parentObj.mIsOutMsk;
        }
        return mIsOutMsk;
    }

    @Override
    public float getDefaultItemPlayTimeSec() {
        return playtime;
    }

    @Override
    public void copyToFrame(McvImageFrame frame) {
        super.copyToFrame(frame);
        frame.objani.atype = 1;
        frame.objani.aid = animode.ordinal() + 1;
        frame.objani.speedlv = speedLevel;
    }

    @Override
    public void pause() {
        super.pause();
        // Stores the item begin tick that matches the page's current tick.
        beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
    }

    int findItemBindTxt(int i) {
        for (int k = 0; k < imglist.size(); k++) {
            if (imglist.get(k).txtitemno == i) {
                return k;
            }
        }
        return -1;
    }

    public McvImageItem getImageItem(int i) {
        if (i >= 0 && i < imglist.size()) {
            return imglist.get(i);
        }
        return null;
    }

    @Override
    public int getItemDuration(int i) {
        if (i >= 0 && i < imglist.size()) {
            McvImageItem item = imglist.get(i);
            float playtime = this.playtime;
            // An item's own play time overrides the box's; seconds become milliseconds, e.g. 2.5
            // gives 2500. An index out of range gives 0.
            return (int) ((item.playtime > 0.0F ? item.playtime : playtime) * 1000.0F);
        }
        return 0;
    }

    @Override
    public String getItemRem(int i) {
        // Labels are one-based: item 0 of "Img" gives "Img-1".
        return String.format("%s-%d", Name, Integer.valueOf(i + 1));
    }

    @Override
    public Bitmap getItemIcon(int i) {
        if (i >= 0 && i < imglist.size()) {
            return imglist.get(i).bmpIcon;
        }
        return null;
    }

    @Override
    public void delItem(int i) {
        if (i >= 0 && i < imglist.size()) {
            imglist.get(i).release();
            imglist.remove(i);
            // Keeps curitemno on the last item; removing the only item leaves it at -1.
            if (curitemno >= imglist.size()) {
                curitemno = imglist.size() - 1;
            }
        }
    }

    public void setAni(ImageAni.AniMode animode) {
        this.animode = animode;
        beforeAni(animode);
    }

    public void setScaletype(int scaletype) {
        this.scaletype = scaletype;
        for (int i = 0; i < imglist.size(); i++) {
            // Each item gets the converted value, not the raw box value; items added later are not
            // updated here.
            imglist.get(i).scaletype = getScaleTypeByOldScale(this.scaletype);
        }
    }

    @Override
    public boolean CopyFrom(McvObj obj, int i) {
        super.CopyFrom(obj, i);
        boolean isImageBox = obj instanceof McvImageBox;
        int itemNo = 0;
        // super.CopyFrom has already run, so a source of another type still copies the base fields
        // before false is returned.
        if (!isImageBox) {
            return false;
        }
        McvImageBox box = (McvImageBox) obj;
        playtime = box.playtime;
        imglist.clear();
        for (; itemNo < box.imglist.size(); itemNo++) {
            ((McvImageItem) newItem()).copyFrom(box.imglist.get(itemNo));
        }
        backmode = box.backmode;
        backcolor = box.backcolor;
        animode = box.animode;
        angle = box.angle;
        txtimgmode = box.txtimgmode;
        txtimgAniTime = box.txtimgAniTime;
        txtimgspeed = box.txtimgspeed;
        return true;
    }

    @Override
    public void onResetCurTick() {
        long tickCount = getTickCount();
        // In the editor the start follows the page's current tick; otherwise it is now plus the
        // box's begin offset.
        if (g.isInEdit()) {
            beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
        } else {
            beginItemTick = tickCount + getBegintick();
        }
    }

    @Override
    public boolean onUpload(ArrayList<McvObj.TUploadMcvFileInfo> list) {
        boolean onUpload = super.onUpload(list);
        for (int i = 0; i < imglist.size(); i++) {
            McvImageItem item = imglist.get(i);
            // Only packed-animation items add an upload entry, and only when their media path
            // resolves to a non-empty name.
            if (item.packani != 0) {
                String mediaFile = getMediaFile(item.packani_file, getMcv().getDir());
                if (mediaFile.length() > 0) {
                    McvObj.TUploadMcvFileInfo info = new McvObj.TUploadMcvFileInfo();
                    info.src = imglist.get(i);
                    info.sfile = mediaFile;
                    list.add(info);
                    onUpload = true;
                }
            }
        }
        return onUpload;
    }

    @Override
    public void onFrameCmd(McvImageFrame frame) {
        if (frame.action == McvImageFrame.DrawAction.daPlayNextItem) {
            nextitemno = curitemno + 1;
            // Passing the last item ends play; with repeat, play wraps to item 0, otherwise the
            // box hides unless it is at the page end.
            if (nextitemno >= imglist.size()) {
                setPlayEnd(true);
                if (mIsRepeat) {
                    nextitemno = 0;
                } else if (!isAtPageEnd()) {
                    setHide(true);
                }
            }
        }
    }

    boolean isFreeMove() {
        if (animode == ImageAni.AniMode.aniQiuQian) {
            return true;
        }
        return animode == ImageAni.AniMode.aniRoma;
    }

    void initDanzi(String spara, McvImageFrame frame) {
        this.spara = spara;
        AniDanzi mAniDanzi = this.mAniDanzi;
        // The previous instance is released before it is replaced.
        if (mAniDanzi != null) {
            mAniDanzi.release();
        }
        this.mAniDanzi = new AniDanzi(this, frame);
        this.mAniDanzi.init(spara);
    }

    void checkAniPara() {
        // Parameters are parsed once; a later mode change keeps the old tpara. Only QiuQian and
        // Roma build one, so other modes leave it null.
        if (tpara != null) {
            return;
        }
        if (animode == ImageAni.AniMode.aniQiuQian) {
            tpara = new AniPara.TParaQiuQian();
            tpara.parse(spara);
        }
        if (animode == ImageAni.AniMode.aniRoma) {
            tpara = new AniPara.TParaRoma();
            tpara.parse(spara);
        }
    }

    @Override
    public TGtRect getLastAniRect() {
        return mLastAniRect;
    }

    @Override
    public boolean getCollideQuad(TGtPos[] poss, float[] fs) {
        // Needs both the 3D quad and a world matrix. The matrix is copied into fs and the four
        // corners into poss, which must hold four non-null entries.
        if (quad3d == null) {
            return false;
        }
        if (!isMatWorld) {
            return false;
        }
        sm.copyMatrix(matWorld, fs);
        poss[0].set(quad3d.p[0]);
        poss[1].set(quad3d.p[1]);
        poss[2].set(quad3d.p[2]);
        poss[3].set(quad3d.p[3]);
        return true;
    }
}
