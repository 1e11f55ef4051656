/*
 * Extends the box size with a zoom factor zoom2v, an output ratio zoomout and a target screen
 * size, parsed from and written to the same comma form with extra Z, D and S tokens. refreshZoom2v
 * derives zoomout from the target width against 3840, and zoom2v from how far the unzoomed box
 * must shrink to fit the target. convertToVS then writes the box scaled by zoom2v into a plain
 * McBoxSize and divides DP by the same factor, so the physical lengths hold. getDisplayOutSize
 * reports the on-screen pixel size from the same factors.
 */
package com.ralroren.mcsvr;

import android.graphics.Point;

//按分辨率比例，在屏幕序列化
public class McBoxZoom extends McBoxSize {
    /**
     * Both 0 and 1 mean no zoom for isZoom and convertToVS; getDisplayOutSize treats 0 as 1.
     */
    public float zoom2v = 1.0f;
    public float zoomout = 1.0f; //实际比例
    /**
     * Target size from the S token or refreshZoom2v; destwidth 0 makes refreshZoom2v() a no-op.
     */
    public int destwidth = 0, destheight = 0;

    public McBoxZoom() {
    }

    /**
     * Unlike the base parse, this resets len_d0 but not L1, L2 or the zoom fields, so values
     * missing from the string keep their previous ones. It never calls refreshLengthByDP, so the
     * len_ values are stale afterwards.
     */
    @Override
    public boolean setsize(String strsize, String model) {
        if (strsize == null || strsize.length() == 0) {
            return false;
        }

        String strs[] = strsize.split(strsize.indexOf(',') > 0 ? "," : "x");
        int len = strs.length;
        if (len < 3)
            return false;

        this.model = model;
        corner = 0;
        DP = 4;
        len_floorHeight = 0;
        len_d0 = 0;
        try {
            width = Integer.parseInt(strs[0]);
            height = Integer.parseInt(strs[1]);
            depth = Integer.parseInt(strs[2]);
            if (len >= 4) {
                corner = Integer.parseInt(strs[3]);
            }

            for (int i = 0; i < strs.length; ++i) {
                if (strs[i].startsWith("L1=")) {
                    len_d1 = Float.parseFloat(strs[i].substring(3));
                } else if (strs[i].startsWith("L2=")) {
                    len_d2 = Float.parseFloat(strs[i].substring(3));
                } else if (strs[i].charAt(0) == 'd') {
                    len_d0 = Float.parseFloat(strs[i].substring(1));
                } else if (strs[i].charAt(0) == 'P') {
                    DP = Float.parseFloat(strs[i].substring(1));
                } else if (strs[i].charAt(0) == 'H') {
                    len_floorHeight = Float.parseFloat(strs[i].substring(1));
                } else if (strs[i].charAt(0) == 'Z') {
                    zoom2v = Float.parseFloat(strs[i].substring(1));
                } else if (strs[i].charAt(0) == 'D') {
                    zoomout = Float.parseFloat(strs[i].substring(1));
                } else if (strs[i].charAt(0) == 'S') {
                    // Expects "S1920x1080": the digits between S and the first x are the width,
                    // the rest the height. A token with no x after the S is skipped. A string
                    // without commas is split on x, so this token works only in the comma form.
                    int p = strs[i].indexOf('x');
                    if (p > 0) {
                        destwidth = Integer.parseInt(strs[i].substring(1,p));
                        destheight = Integer.parseInt(strs[i].substring(p+1));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean isZoom() {
        return zoom2v != 0 && zoom2v !=1;
    }

    @Override
    public boolean isRoundCorner() {
        // Uses the integer corner because this class's parse leaves len_corner unrefreshed.
        return corner>0;
    }

    /**
     * Example: with zoom2v 2, DP 4 and width 1000, dest gets a width near 2000 and DP 2, so
     * len_width stays 2000 × 2 × 0.001 = 4.0. Model and len_d0 are not written to dest.
     */
    public void convertToVS(McBoxSize dest) {
        if (zoom2v == 0 || zoom2v == 1)
            return;

        if (zoom2v == 0 || zoom2v == 1)
            return;
        float w2 = width * zoom2v;
        float h2 = height * zoom2v;
        float d2 = depth * zoom2v;
        float c2 = corner * zoom2v;

        //自然放大和自然缩小会导致微调
        dest.DP = DP / zoom2v;
        dest.width = sa.f2n4(w2);
        dest.height = sa.f2n4(h2);
        // Depth is the scaled width-plus-depth sum minus whatever width became, so rounding in
        // width is absorbed by depth. Adding 0.01 before truncation turns 150.995 into 151.
        dest.depth = (int) (w2 + d2 - dest.width+0.01f);
        dest.corner = sa.f2n4(c2);
        dest.len_floorHeight = len_floorHeight;
        dest.len_d1 = len_d1;
        dest.len_d2 = len_d2;
        dest.refreshLengthByDP();
    }


    @Override
    public void setsize(McBoxSize that) {
        if (that == null)
            return;

        this.width = that.width;
        this.height = that.height;
        this.depth = that.depth;
        this.corner = that.corner;
        this.DP = that.DP;
        this.len_floorHeight = that.len_floorHeight;
        this.len_d1 = that.len_d1;
        this.len_d2 = that.len_d2;
        this.model = that.model;
    }

    @Override
    public void set(McBoxZoom that) {
        if (that == null)
            return;

        this.width = that.width;
        this.height = that.height;
        this.depth = that.depth;
        this.corner = that.corner;
        this.DP = that.DP;
        this.len_floorHeight = that.len_floorHeight;
        this.len_d1 = that.len_d1;
        this.len_d2 = that.len_d2;
        this.model = that.model;
        this.zoomout = that.zoomout;
        this.zoom2v = that.zoom2v;
        this.destwidth = that.destwidth;
        this.destheight = that.destheight;
    }

    //传统的format
    @Override
    public String getSizeXml(int OutType) {
        if (OutType == McBoxMgr.BOXTYPE_MCCNR) {
            String strzoom;
            // Z, D and S are written only when zoom2v is not 1, matching what the parse reads
            // back; L1 and L2 follow when either is non-zero.
            if (zoom2v != 1)
                strzoom = String.format("%d,%d,%d,%d,P%s,H%s,Z%s,D%s,S%dx%d", width, height, depth, corner, sa.f2s(DP),
                        sa.f2s(len_floorHeight), sa.f2s(zoom2v), sa.f2s(zoomout), destwidth, destheight);
            else
                strzoom = String.format("%d,%d,%d,%d,P%s,H%s", width, height, depth, corner, sa.f2s(DP), sa.f2s(len_floorHeight));

            if (len_d1 != 0 || len_d2 != 0)
                return strzoom + String.format(",L1=%s,L2=%s", sa.f2s(len_d1), sa.f2s(len_d2));
            else
                return strzoom;
        }
        // OutType 8 or 9 writes the same tokens and always ends with the d token.
        if (OutType == 8 || OutType == 9) {
            String str;
            if (zoom2v != 1)
                str = String.format("%d,%d,%d,%d,P%s,H%s,Z%s,D%s,S%dx%d", width, height, depth, corner, sa.f2s(DP),
                        sa.f2s(len_floorHeight), sa.f2s(zoom2v), sa.f2s(zoomout), destwidth, destheight);
            else
                str = String.format("%d,%d,%d,%d,P%s,H%s", width, height, depth, corner, sa.f2s(DP), sa.f2s(len_floorHeight));

            if (len_d1 != 0 || len_d2 != 0)
                str += String.format(",L1=%s,L2=%s", sa.f2s(len_d1), sa.f2s(len_d2));

            return str + String.format(",d%s", sa.f2s(len_d0));
        }

        return toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof McBoxZoom)) return false;
        McBoxZoom that = (McBoxZoom) (obj);
        if (that == null) return false;
        boolean equ = false;
        // Compares the integer corner and both zoom factors; L1, L2 and model are ignored.
        if (width == that.width && height == that.height && depth == that.depth)
            equ = (len_floorHeight == that.len_floorHeight) && (corner == that.corner) && (DP == that.DP) &&
                    (zoom2v == that.zoom2v) && (zoomout == that.zoomout);
        return equ;
    }


    /**
     * Returns false with p untouched when model is empty. Example: width 1000, depth 500, zoom 1,
     * zoomout 0.5 give an x of 750 before rounding; "CVD" also adds depth to y.
     */
    public boolean getDisplayOutSize(Point p) {
        if (model == null || model.length() == 0)
            return false;

        float zoom = zoom2v == 0 ? 1 : zoom2v;

        if (model.equals("CVD")) {
            p.x = sa.f2n((width + depth) * zoom * zoomout);
            p.y = sa.f2n((height + depth) * zoom * zoomout);
        } else {
            p.x = sa.f2n((width + depth) * zoom * zoomout);
            p.y = sa.f2n((height) * zoom * zoomout);
        }
        return true;
    }

    public void refreshZoom2v() {
        if (destwidth == 0)
            return;
        refreshZoom2v(destwidth, destheight);
    }

    public void refreshZoom2v(int destw, int desth) {
        // Measures the unzoomed box through a plain copy whose lengths are refreshed, so McBoxMgr
        // sees current len_ values.
        McBoxSize zoomed = new McBoxSize();
        zoomed.set(this, false);
        //按基准比例生成尺寸
        float mcudDW = McBoxMgr.getMcvWidth(zoomed, model);
        float mcudDH = McBoxMgr.getMcvHeight(zoomed, model);

        zoomout = destw / 3840f; //4K重新编辑
        float zoom = 1/zoomout;

        // Shrinks further only when the box overflows the target, using the factor of the tighter
        // side. Example: box 3000×1000 with target 1920×1080 has aspect 3 > 1.78, so kw = 0.64 and
        // zoom 2 becomes 1.28.
        if (mcudDW > destw || mcudDH > desth) {
            float kw = destw / mcudDW;
            float kh = desth / mcudDH;
            float k = (mcudDW/mcudDH) > destw/(float)desth ? kw : kh;
            zoom *= k;
        }

        zoom2v = zoom; //基准缩放
        destwidth = destw;
        destheight = desth;
    }
}
