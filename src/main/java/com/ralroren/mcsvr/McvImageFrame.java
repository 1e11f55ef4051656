/*
 * Holds one keyframe of an animated drawable item: its position and size, transform, alpha, text
 * and colour settings, an action tag with its parameters, play-state flags and object-animation
 * info. Keyframes are blended as weighted sums: mul scales the numeric fields and records the
 * weight, then add accumulates another frame into this one. Which colour groups take part depends
 * on flags queried from the parent FrameAni. copyTo and reset keep frame objects reusable, and
 * doInterCalc overwrites only the fields named in mInterTags with sm.lerp results taken from two
 * frames.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageFrame {
    public  String imgfile = null;
    public  FrameAni parent;
    /**
     * These geometry and transform values are the ones that mul scales and add sums, so they must
     * stay linear quantities for blending to work.
     */
    public  float left = 0, top = 0, width = 0, height = 0, alpha = 1.0f, angle = 0;
    public  int angledir = 0;
    public  int tick = 0;
    public  int tick0 = 0;
    public  float vtick = -1f;
    public  Bitmap bmp = null;
    public  boolean visible = true;
    public Object data = null;
    /**
     * Weight is written only by mul (the factor) and by reset (back to 1), and getWeight reads it.
     */
    private  float weight = 1;
    public float x = 0, y = 0, scalex = 1, scaley = 1;
    public  PlayState state = new PlayState();
    public  PlayState state0 = new PlayState();
    /**
     * Distinct bits 1, 2 and 4, so the masks can be combined with OR.
     */
    public  static final int Msk_DestRange = 1;
    public  static final int Msk_SuvRange = 2;
    public  static final int Msk_SrcRange = 4;
    public  RectF suv = null;
    public float para1,para2;
    public DrawAction action = DrawAction.daNull;
    public String spara = "";
    /**
     * Blended by mul and add only while action is daAniPara.
     */
    AniPara.TAniPara tpara;
    public int ring = -1;
    public  float rx = 0,ry = 0;
    public  int ringtag = 0;
    public TGtColor fontcolor = new TGtColor(),
            backcolor = new TGtColor(),
            strokecolor = new TGtColor(0),
            shadowcolor = new TGtColor(0),
            lightcolor = new TGtColor(0);
    public String fontcolorvar = "",
                backcolorvar = "";
    public float fontsize,fontstep,linestep;
    public ObjAniInfo objani = new ObjAniInfo();
    public int vmode = 0;
    public TGtRect vr1 = null;
    public TGtRect cutrect = null;
    /**
     * Type codes for ObjAniInfo.atype and for getAidByName.
     */
    public static final int ATYPE_NULL = 0,ATYPE_IMGANI = 1,ATYPE_TXTANI = 2;
    public TGtColor[] colors = null;
    public String[] colorsvar = null;

    public float volume = 0;

    /**
     * Returns the mode ordinal plus one, so 0 stays free for "no type matched". For example, a
     * text mode with ordinal 2 gives 3, and any atype other than TXTANI or IMGANI gives 0.
     */
    public static int getAidByName(int atype,String aname) {
        int r = 0;
        if(atype == ATYPE_TXTANI) {
            r = TextAni.getAniModeByNameCN(aname).ordinal() + 1;
        } else if(atype == ATYPE_IMGANI) {
            r = ImageAni.getAniModeByNameCN(aname).ordinal() + 1;
        }
        return r;
    }

    static class ObjAniInfo {
        public int atype = 0;
        public int aid = 0;
        public String aname = "";
        public int anitimeMs = 0;
        public int speedlv = 2;
        public int[] colors = null;
        public String apara = "";

        /**
         * The colors array is shared by reference, not duplicated.
         */
        public void copyTo(ObjAniInfo ani) {
            ani.atype = atype;
            ani.aid = aid;
            ani.anitimeMs = anitimeMs;
            ani.speedlv = speedlv;
            ani.aname = aname;
            ani.colors = colors;
            ani.apara = apara;
        }

        public void reset() {
            atype = 0;
            // After reset, aid is -1 rather than the initial 0, so a reset object and a fresh one
            // differ under isEqual.
            aid = -1;
            anitimeMs = 0;
            speedlv = 2;
            aname = "";
            colors = null;
            apara = "";
        }

        public boolean isEqual(ObjAniInfo ani) {
            return ani.atype == atype && ani.aid == aid &&
                    ani.speedlv == speedlv &&
                    ani.anitimeMs == anitimeMs &&
                    aname.equals(ani.aname) &&
                    sa.equal(colors,ani.colors) &&
                    sa.equal(apara,ani.apara);
        }
    }
    /**
     * Each name is the constant without its "da" prefix, and daNull maps to the empty string.
     */
    public static String getDrawActionName(DrawAction da) {
        switch (da) {
            case daNull:
                return "";
            case daAniPara:
                return "AniPara";
            case daBeginTileRing:
                return "BeginTileRing";
            case daCyberpunk:
                return "Cyberpunk";
            case daEndTileRing:
                return "EndTileRing";
            case daMoveDownLoop:
                return "MoveDownLoop";
            case daMoveLeftLoop:
                return "MoveLeftLoop";
            case daMoveRightLoop:
                return "MoveRightLoop";
            case daMoveTopLoop:
                return "MoveTopLoop";
            case daPageEnd:
                return "PageEnd";
            case daPlayNextItem:
                return "PlayNextItem";
            case daVideoAction:
                return "VideoAction";
            case daInitDir:
                return "InitDir";
            case daSetTex:
                return "SetTex";
            case daSetAniPara:
                return "SetAniPara";
            case daNextPage:
                return "NextPage";
            case daPause:
                return "Pause";
            case daResume:
                return "Resume";
        }
        return "";
    }
    /**
     * Scans constants in declaration order and returns the first one whose name matches. For
     * example, "Pause" gives daPause, while an unknown string or "" gives daNull.
     */
    public static DrawAction getDrawAction(String s) {
        DrawAction r = DrawAction.daNull;
        for(int i=0;i<DrawAction.values().length;i++) {
            DrawAction d = DrawAction.values()[i];
            if(getDrawActionName(d).equals(s)) {
                r = d;
                break;
            }
        }
        return r;
    }

    /**
     * Bit-flag play state packed into one int.
     */
    static class PlayState {
        private int value = 0;
        boolean isNull() {
            return value == asNull;
        }
        static final int asNull = 0, asHide = 1, asReset = 2, asKeep = 4, asCmd = 8;
        boolean is(int v) {
            // is(0) is true only when no flag is set; any other mask is true if at least one of
            // its bits is set. For example, with value 6 (reset|keep), is(asHide|asReset) is true.
            return v == 0 ? value == 0 : (value & v) != 0;
        }
        boolean isKeep() {
            return is(asKeep);
        }
        /**
         * set(0) clears everything, while other values are OR-ed in. Keep and hide clear each
         * other only when v is exactly asKeep or asHide.
         */
        void set(int v) {
            if(v == 0) // all
                value = 0;
            else {
                value |= v;
                // keep and hide exclude each other
                if(v == asKeep)
                    cls(asHide);
                if(v == asHide)
                    cls(asKeep);
            }
        }
        void set(PlayState s) {
            if(s == null) {
                value = asNull;
            } else {
                value = s.value;
            }
        }
        /**
         * cls(0) is a no-op, unlike set(0), which clears all flags.
         */
        void cls(int v) {
            if(v == 0) return;
            value = value & (~v);
        }
        void cls() {
            value = asNull;
        }
    }

    /**
     * Only the parent is stored here; every other field keeps its initializer until reset is
     * called.
     */
    public McvImageFrame(FrameAni _parent) {
        parent = _parent;
    }
    public void reset() {
        imgfile = null;
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        alpha = 1.0f;
        angle = 0;
        angledir = 0;
        tick = 0;
        data = null;
        weight = 1;
        visible = true;
        y =0 ;x =0 ;scaley = 1; scalex = 1;

        // Only state is cleared here; state0 keeps its value.
        state.cls();
        action = DrawAction.daNull;
        para1 = 0;
        para2 = 0;
        spara = "";
        tpara = null;
        ring = -1;
        ringtag = 0;
        isPosUV = false;
        rx = 0; ry = 0;
        fontcolor.set(1,1,1,1);
        backcolor.set(0,0,0,0);
        lightcolor.set(0);
        strokecolor.set(0);
        shadowcolor.set(0);
        // Default text size after reset is 24.
        fontsize = 24;
        linestep = fontstep = 0;
        vmode = 0;
        vr1 = null;
        cutrect = null;
        objani.reset();
        volume = 0;
    }

    /**
     * Copies this frame into b. Rects, colour arrays and colorsvar get fresh objects in b, while
     * bmp, data and objani.colors are assigned by reference.
     */
    public void copyTo(McvImageFrame b) {
        b.imgfile = imgfile;
        b.left = left;
        b.top = top;
        b.width = width;
        b.height = height;
        b.angle = angle;
        b.angledir = angledir;
        b.tick = tick;
        b.data = data;
        b.alpha = alpha;
        b.x = x;
        b.y = y;
        b.scalex = scalex;
        b.scaley = scaley;
        b.para1 = para1;
        b.para2 = para2;
        b.spara = spara;
        b.ring = ring;
        b.ringtag = ringtag;
        b.rx = rx;
        b.ry = ry;
        b.isPosUV = isPosUV;
        b.bmp = bmp;
        b.visible = visible;
        b.state.set(state);
        b.state0.set(state0);
        b.volume = volume;
        // Reuses b's existing RectF when there is one, and otherwise builds a new RectF from suv.
        if(suv != null) {
            if(b.suv == null)
                b.suv = new RectF(suv);
            else
                b.suv.set(suv);
        } else
            b.suv = null;
        b.para1 = para1;
        b.action = action;
        b.fontcolor.set(fontcolor);
        b.backcolor.set(backcolor);
        b.strokecolor.set(strokecolor);
        b.shadowcolor.set(shadowcolor);
        b.lightcolor.set(lightcolor);
        b.fontsize = fontsize;
        b.fontstep = fontstep;
        b.linestep = linestep;
        b.vmode = vmode;
        if(vr1 != null) {
            b.vr1 = new TGtRect(vr1);
        } else
            b.vr1 = null;
        if(cutrect != null) {
            b.cutrect = new TGtRect(cutrect);
        } else {
            b.cutrect = null;
        }
        objani.copyTo(b.objani);
        if(colors != null) {
            b.colors = new TGtColor[colors.length];
            for(int i=0;i<colors.length;i++) {
                b.colors[i] = new TGtColor(colors[i]);
            }
        } else
            b.colors = null;
        if(colorsvar != null) {
            b.colorsvar = new String[colorsvar.length];
            for(int i=0;i<colorsvar.length;i++) {
                b.colorsvar[i] = colorsvar[i];
            }
        } else
            b.colorsvar = null;
        // When this frame has no tpara, b keeps whatever tpara it already had.
        if(tpara != null) {
            if(b.tpara == null) {
                b.tpara = AniPara.newPara(tpara);
            } else
                b.tpara.assign(tpara);
        }
    }

    /**
     * Scales every blendable field by f and records f as the weight. tick is an int, so the
     * compound assignment truncates: with f = 0.25, a tick of 10 becomes 2.
     */
    public void mul(float f) {
        weight = f;
        tick *= f;
        left *= f;
        top *= f;
        width *= f;
        height *= f;
        alpha *= f;
        angle *= f;
        x *= f;
        y *= f;
        scalex *= f;
        scaley *= f;
        rx *= f;
        ry *= f;
        volume *= f;
        if(suv != null) {
            suv.left *= f;
            suv.top *= f;
            suv.right *= f;
            suv.bottom *= f;
        }
        fontsize *= f;
        fontstep *= f;
        linestep *= f;

        // mul and add dereference parent, so they need a non-null parent, unlike getTick.
        if(parent.IsAniFontColor() || parent.IsAniBackColor()) {
            fontcolor.mul(f);
            backcolor.mul(f);
        }
        if(parent.isAniExtColor()) {
            shadowcolor.mul(f);
            strokecolor.mul(f);
            lightcolor.mul(f);
        }

        if(colors != null) {
            for(int i=0;i<colors.length;i++) {
                colors[i].mul(f);
            }
        }
        if(action == DrawAction.daAniPara) {
            if(tpara != null) {
                tpara.mul(f);
            }
        }
    }

    /**
     * Adds b's fields into this frame, keeping this frame's weight. For example, after a.mul(0.75)
     * and b.mul(0.25), alpha values of 1 and 0 combine in a.add(b) to 0.75.
     */
    public void add(McvImageFrame b) {
        left += b.left;
        top += b.top;
        width += b.width;
        height += b.height;
        tick += b.tick;
        alpha += b.alpha;
        angle += b.angle;
        x += b.x;
        y += b.y;
        scalex += b.scalex;
        scaley += b.scaley;
        rx += b.rx;
        ry += b.ry;
        volume += b.volume;
        // suv is summed only when both frames have one.
        if(suv != null && b.suv != null) {
            suv.left += b.suv.left;
            suv.top += b.suv.top;
            suv.right += b.suv.right;
            suv.bottom += b.suv.bottom;
        }
        fontsize += b.fontsize;
        fontstep += b.fontstep;
        linestep += b.linestep;

        if(parent.IsAniFontColor() || parent.IsAniBackColor()) {
            fontcolor.add(b.fontcolor);
            backcolor.add(b.backcolor);
        }
        if(parent.isAniExtColor()) {
            strokecolor.add(b.strokecolor);
            shadowcolor.add(b.shadowcolor);
            lightcolor.add(b.lightcolor);
        }

        // Per-entry colours are summed only when both arrays exist and have the same length.
        if(colors != null && b.colors != null && colors.length == b.colors.length) {
            for(int i=0;i<colors.length;i++) {
                colors[i].add(b.colors[i]);
            }
        }
        // tpara is summed only when both frames carry daAniPara and both have parameters.
        if(action == DrawAction.daAniPara) {
            if(tpara != null && b.action == DrawAction.daAniPara) {
                if(b.tpara != null)
                    tpara.add(b.tpara);
            }
        }
    }

    public boolean IsVisible() {
        return visible;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * Takes width and height from r.right and r.bottom, so r must hold sizes there, not edges. For
     * example, RectF(10,20,100,50) gives width 100 and height 50.
     */
    public void setPosWH(RectF r) {
        left = r.left;
        top = r.top;
        width = r.right;
        height = r.bottom;
    }

    /**
     * A null object leaves the frame unchanged.
     */
    public void getFromObj(McvObj iobj) {
        if(iobj == null) return;
        iobj.copyToFrame(this);
    }

    /**
     * Converts the local tick to an absolute one. For example, a parent begin tick of 1000 and a
     * tick of 250 give 1250.
     */
    public int getTick() {
        if(parent == null)
            return tick;
        else {
            return parent.getBeginTick() + tick;
        }
    }

    /**
     * Compares only the fields listed below. para2, spara, ring, rx, ry, vmode, colors, tpara,
     * volume and the play states are not compared, and data and bmp are compared by reference.
     */
    public boolean isEqual(McvImageFrame a) {
        return sa.isEqual(a.imgfile,imgfile) &&
            a.left == left &&
            a.top == top &&
            a.width == width &&
            a.height == height &&
            a.angle == angle &&
            a.tick == tick &&
            a.data == data &&
            a.alpha == alpha &&
            a.x == x &&
            a.y == y &&
            a.scalex == scalex &&
            a.scaley == scaley &&
            a.bmp == bmp &&
            a.visible == visible &&
            isEqualSuv(a) &&
            a.para1 == para1 &&
            a.action == action &&
            a.fontcolor.isEqual(fontcolor) &&
            a.backcolor.isEqual(backcolor) &&
            a.strokecolor.isEqual(strokecolor) &&
            a.shadowcolor.isEqual(shadowcolor) &&
            a.lightcolor.isEqual(lightcolor) &&
            a.fontsize == fontsize &&
            a.fontstep == fontstep &&
            a.linestep == linestep &&
            a.objani.isEqual(objani)
                ;
    }

    /**
     * Two missing rects count as equal; one missing and one present do not.
     */
    public boolean isEqualSuv(McvImageFrame a) {
        if(suv == null && a.suv == null)
            return true;
        else if(suv != null && a.suv != null)
            return sa.isEqual(suv,a.suv);
        else
            return false;
    }

    /**
     * Declaration order is the order getDrawAction scans.
     */
    enum DrawAction {daNull,
        daMoveRightLoop, daMoveLeftLoop, daMoveTopLoop, daMoveDownLoop,
        daPlayNextItem,daCyberpunk,daPageEnd,
        daBeginTileRing,daEndTileRing,daAniPara,
        daVideoAction,daInitDir,daSetTex,daSetAniPara,daNextPage,daPause,daResume
    };

    /**
     * Reset to -1 only by init, not by reset.
     */
    int lastActionPassCount = -1;

    void init() {
        lastActionPassCount = -1;
    }

    boolean isNeedSetAni = false;
    boolean isPosUV = false;
    int isRange = 0;
    boolean isInitOutline = false;

    // tags of the fields that are interpolated between two frames
    ArrayList<String> mInterTags = null;

    /**
     * Linear search of the tag list, which is false when no list exists.
     */
    public boolean isInterCalc(String tag) {
        if(mInterTags == null) {
            return false;
        }
        boolean rt = false;
        for(int i=0;i<mInterTags.size();i++) {
            if(mInterTags.get(i).equals(tag)) {
                rt = true;
                break;
            }
        }
        return rt;
    }

    /**
     * Returns false and changes nothing when there are no tags or either frame is null. Otherwise
     * it returns true, even when no tag matched.
     */
    public boolean doInterCalc(McvImageFrame f1,McvImageFrame f2,float k) {
        if(mInterTags == null) {
            return false;
        }
        if(f1 == null || f2 == null) {
            return false;
        }
        if(isInterCalc("scalex"))
            scalex = sm.lerp(f1.scalex,f2.scalex,k);
        if(isInterCalc("angle"))
            angle = sm.lerp(f1.angle,f2.angle,k);
        if(isInterCalc("alpha"))
            alpha = sm.lerp(f1.alpha,f2.alpha,k);
        // "destrange" and "size" both write width and height from the same inputs, so having both
        // tags gives the same result as having either one.
        if(isInterCalc("destrange")) {
            left = sm.lerp(f1.left,f2.left,k);
            top = sm.lerp(f1.top,f2.top,k);
            width = sm.lerp(f1.width,f2.width,k);
            height = sm.lerp(f1.height,f2.height,k);
        }
        if(isInterCalc("size")) {
            width = sm.lerp(f1.width,f2.width,k);
            height = sm.lerp(f1.height,f2.height,k);
        }
        // Of the scale pair, only scalex has a tag, so scaley is never interpolated here.
        if(isInterCalc("pos")) {
            left = sm.lerp(f1.left,f2.left,k);
            top = sm.lerp(f1.top,f2.top,k);
        }
        return true;
    }
}
