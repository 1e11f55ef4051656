package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

public class Txt3D {
    public static int MINALPHA = 230;
    static final int MINPIX = 1;
    static int[] colors = {0xffff0000, 0xff0080f0, 0xff008000, 0xffffff00, 0xff808080, 0xffff00ff};
    static boolean isdebug = false;
    static boolean isdebugCross = false;
    public static int m_debug3 = 0;
    static final float FMAX = (float) 1E6;
    static final float F0 = (float) -1E-6;
    static final float F1 = (float) 1.000001;
    static final float MINLEN = (float) (1E-4);
    static final float MarginLen = (float) 1.5;
    private static boolean mIsNeedMeshInfo = false;
    private static McvMesh mLastCreateMesh = null;

    /**
     * The ordinal is stored in four bits of m_pbuf, so this enum can hold at most 16 values.
     */
    enum TPointType {
        emPointNull,
        emPointOut,
        emPointIn,
        emPointEnd,
        emPointLink,
    }

    static final int pok = 1; //本来是黑色的笔画
    static final int poutline = 4; //外轮廓
    static final int pinline = 2; //向内扩充一个像素
    static final int pins = 0x10;
    static final int pset = 0x8;
    static final int pn = 0x20; //能量消亡点
    static final int px = 0x40; //能量爆发点
    static final int plink = 0x80; //能量相连点
    static final int plinkStep = 0x100;
    static final int poutStep = 0x200;
    public static final int createtxt_waterarea = 1;

    float m_maxoffset = (float) 1.5;
    int m_maxstep = 8;
    /**
     * Tag bits must stay below 0x1000 because bits 12-15 hold the point type and bits 16-23 the
     * area number. The largest tag, poutStep (0x200), fits.
     */
    int[] m_pbuf; //低位:点标记 .12-15位:点类型 .16-23位:区域号
    short[] m_step;
    byte[] m_fillbuf;
    int m_bufstep = 0;
    int calcpass = 0;
    int m_imgw, m_imgh;
    int m_areacount;
    public ArrayList<TShapeInfo> m_shapelist = new ArrayList<TShapeInfo>(); //一个个字或形状
    public float stdw = 1, stdh = 1; //原始画布坐标转换为标准坐标的缩小系数
    public TGtRect txtBounds = new TGtRect();
    TShapeInfo m_sp;
    Canvas mCanvas;
    int mCanvasTex;
    int mTestTex1 = 0;
    Bitmap mCanvasBmp = null;
    Paint mPaint = new Paint();
    McvMesh mMesh = null;
    ArrayList<TLink> m_links = new ArrayList<>();


    /**
     * 辅助计算的几个缓冲区
     **/
    int[] cline1x = new int[60000];
    int[] cline1y = new int[60000];
    int[] cline2x = new int[60000];
    int[] cline2y = new int[60000];
    int cline1count, cline2count;

    /**
     * The four direct neighbours: up, down, right, left.
     */
    Point[] dxy = {new Point(0, -1), new Point(0, 1), new Point(1, 0), new Point(-1, 0)};
    /**
     * The eight neighbours in clockwise order on screen, starting straight up; calcPointTag
     * depends on this ring order.
     */
    Point[] cxy = {new Point(0, -1), new Point(1, -1), new Point(1, 0), new Point(1, 1), new Point(0, 1), new Point(-1, 1), new Point(-1, 0), new Point(-1, -1)};
    int[] dnext = {6, 6, 0, 0, 2, 2, 4, 4};

    class TLink {
        TLinePoint p1;
        TLinePoint p2;
        boolean isdel;

        TLink() {

        }

        TLink(TLinePoint _p1, TLinePoint _p2) {
            p1 = _p1;
            p2 = _p2;
        }

        boolean isCross(TLinePoint _p1, TLinePoint _p2) {
            if (isCrossLine(_p1.x, _p1.y, _p2.x, _p2.y,
                    p1.x, p1.y, p2.x, p2.y, false)) {
                return true;
            } else {
                return false;
            }
        }
    }

    void initbuf() {
        m_pbuf = new int[m_imgw * m_imgh];
        m_step = new short[m_imgw * m_imgh];
        m_fillbuf = new byte[m_imgw * m_imgh];
    }

    void clearbuf() {
        for (int i = 0; i < m_pbuf.length; i++) {
            m_pbuf[i] = 0;
        }
        for (int i = 0; i < m_step.length; i++) {
            m_step[i] = 0;
        }
    }

    void setPointTag(int x, int y, int tag) {
        m_pbuf[y * m_imgw + x] |= tag;
    }

    void setPointTag(int idx, int tag) {
        m_pbuf[idx] |= tag;
    }

    boolean isPointTag(int x, int y, int tag) {
        return (m_pbuf[y * m_imgw + x] & tag) != 0;
    }

    boolean isPointTag(int idx, int tag) {
        return (m_pbuf[idx] & tag) != 0;
    }

    void clsPointTag(int x, int y, int tag) {
        m_pbuf[y * m_imgw + x] &= ~tag;
    }

    void clsPointTag(int idx, int tag) {
        m_pbuf[idx] &= ~tag;
    }

    void setPointType(int x, int y, TPointType tag) {
        // This ORs the type in and never clears old type bits, so each pixel may be typed only
        // once after clearbuf.
        m_pbuf[y * m_imgw + x] |= tag.ordinal() << 12;
    }

    TPointType getPointType(int x, int y) {
        return TPointType.values()[(m_pbuf[y * m_imgw + x] >> 12) & 0xf];
    }

    TPointType getPointType(int idx) {
        return TPointType.values()[(m_pbuf[idx] >> 12) & 0xf];
    }

    int getPointStep(int x, int y) {
        return m_step[y * m_imgw + x];
    }

    int getPointStep(int idx) {
        return m_step[idx];
    }

    void setPointStep(int x, int y, int step) {
        m_step[y * m_imgw + x] = (short) step;
    }

    void setPointStep(int idx, int step) {
        m_step[idx] = (short) step;
    }

    void setPointArea(int x, int y, int area) {
        if (area > 0xff) return;
        // Only 8 bits are kept, so area numbers above 255 are dropped silently. The value is ORed
        // in, so the old area must first be cleared with clsPointArea.
        m_pbuf[y * m_imgw + x] |= area << 16;
    }

    void setPointArea(int idx, int area) {
        if (area > 0xff) return;
        m_pbuf[idx] |= area << 16;
    }

    void clsPointArea(int idx) {
        m_pbuf[idx] &= ~0xff0000;
    }

    int getPointArea(int x, int y) {
        return (m_pbuf[y * m_imgw + x] >> 16) & 0xff;
    }

    int getPointArea(int idx) {
        return (m_pbuf[idx] >> 16) & 0xff;
    }


    //非黑点若左右都是黑点且周围黑点不少于7个,则设置为黑色点并返回 emPointIn,否则返回 emPointNull
    TPointType getptype(int x, int y) {
        if (x == 56 && y == 58) {
            sa.dbg();
        }
        boolean isdark = false;
        if (!isPointTag(x, y, pok)) {
            if (x <= 0 || x >= m_imgw || y <= 0 || y >= m_imgh) {
                isdark = false;
            } else {
                //不是黑色点，左右都是黑色点，则也当做是黑色点,表示是某处的一个断点
                if (isPointTag(x - 1, y, pok)
                        && isPointTag(x + 1, y, pok)) {
                    isdark = true;
                } else {
                    return TPointType.emPointNull;
                }
            }
        }
        int dcount = 0;
        for (int y1 = y - 1; y1 <= y + 1; y1++) {
            for (int x1 = x - 1; x1 <= x + 1; x1++) {
                if (x1 < 0 || y1 < 0 || x1 >= m_imgw || y1 >= m_imgh) {
                    continue;
                }
                if (isPointTag(x1, y1, pok)) {
                    dcount++;
                }
            }
        }
        if (isdark) {
            // A gap pixel has no black centre, so 7 of its 8 neighbours must be black. It is
            // marked black during the raster scan, so later pixels in the same scan count it.
            if (dcount >= 7) {
                setPointTag(x, y, pok);
                return TPointType.emPointIn;
            }
            return TPointType.emPointNull;
        }
        // For a black pixel the count includes the pixel itself. So 7 means the pixel plus at
        // least 6 of its 8 neighbours.
        if (dcount >= 7) {
            return TPointType.emPointIn;
        }
        // A count of 2 is the pixel plus exactly one black neighbour, which makes it the tip of a
        // one-pixel line.
        if (dcount == 2) { //1个邻居系列成一条线,
            return TPointType.emPointEnd;
        }
        return TPointType.emPointOut;
    }

    Bitmap m_bmp;

    /**
     * A null bitmap sets the size to 0, so calcLine returns false.
     */
    public void setBmp(Bitmap bmp) {
        m_bmp = bmp;
        if (m_bmp == null) {
            m_imgw = m_imgh = 0;
        } else {
            m_imgw = m_bmp.getWidth();
            m_imgh = m_bmp.getHeight();
        }
    }

    public Bitmap getBmp() {
        return m_bmp;
    }

    void calcPointTag(int x, int y) {
        // A one-pixel margin is needed because the ring reads x±1 and y±1.
        if (x < 1 || x >= m_imgw - 1 || y < 1 || y >= m_imgh - 1) {
            return;
        }
        if (!isPointTag(x, y, pok)) return;
        if (x == 99) {
            sa.dbg();
        }
        int dcount = 0;
        int inpcount = 0;
        boolean lastblack = false;
        // This walks the 8-neighbour ring and returns to the first neighbour (i == 8) to close it,
        // counting black/white changes. inpcount counts only the 8 real neighbours.
        for (int i = 0; i <= 8; i++) {
            int x1 = x + cxy[i % 8].x;
            int y1 = y + cxy[i % 8].y;
            if (i == 0) {
                lastblack = isPointTag(x1, y1, pok);
                if (lastblack && i < 8) {
                    inpcount++;
                }
                continue;
            }
            boolean ispok = isPointTag(x1, y1, pok);
            if (ispok && i < 8) {
                inpcount++;
            }
            if (ispok != lastblack) {
                dcount++;
                lastblack = ispok;
            }
        }
        // Each black run around the ring gives two changes, so this is the number of runs. One run
        // with at most 3 black neighbours gives pn, two runs give plink, three or more give px.
        dcount /= 2;
        if (dcount == 1) {
            if (inpcount <= 3) {
                setPointTag(x, y, pn);
            }
        } else if (dcount >= 3) {
            setPointTag(x, y, px);
        } else if (dcount == 2) {
            setPointTag(x, y, plink);
        }
    }


    /**
     * This zeroes the outer frame so the flood fill from (0,0) starts on background and contours
     * never touch the edge.
     */
    public void clearBorder(int[] img, int bmpw, int bmph) {
        for (int x = 0; x < bmpw; x++) {
            img[0 * bmpw + x] = 0;
        }
        for (int x = 0; x < bmpw; x++) {
            img[(bmph - 1) * bmpw + x] = 0;
        }
        for (int y = 0; y < bmph; y++) {
            img[y * bmpw + 0] = 0;
        }
        for (int y = 0; y < bmph; y++) {
            img[y * bmpw + bmpw - 1] = 0;
        }
    }

    void saveBmpTag() {
        int[] bmptag = new int[m_imgw * m_imgh];
        for (int y = 0; y < m_imgw * m_imgh; y++) {
            if (isPointTag(y, pok)) {
                bmptag[y] = 0xffffffff;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(m_imgw, m_imgh, Bitmap.Config.ARGB_8888);
        bmp.setPixels(bmptag, 0, m_imgw, 0, 0, m_imgw, m_imgh);
        BmpUtils.savePng(bmp, "/sdcard/tt1.png");
    }

    public boolean calcLine(boolean isWaterArea, boolean ispinterArea, float offset, int _topstep) {
        txtBounds.set(0, 0, 0, 0); //避免访问无效区域
        if (m_bmp == null) return false;
        if (m_imgw == 0 || m_imgh == 0) {
            return false;
        }
        // The offset is cut to a whole number: 1.5 gives a max step of 1.
        m_maxstep = (int) offset;
        int bmp[];
        m_shapelist.clear();
        // The buffers are reallocated only when the pixel count changes, and otherwise reset.
        // m_fillbuf is reset separately by fillOutArea.
        if (m_pbuf == null || m_imgw * m_imgh != m_pbuf.length) {
            initbuf();
        } else {
            clearbuf();
        }
        bmp = new int[m_imgw * m_imgh];
        m_bmp.getPixels(bmp, 0, m_imgw, 0, 0, m_imgw, m_imgh);
        int bmpmax = m_imgw * m_imgh;
        clearBorder(bmp, m_imgw, m_imgh);
        int blacknum = 0;
        if (ispinterArea) {
            for (int i = 0; i < bmpmax; i++) {
                // This tests the low byte of an ARGB pixel, which is blue, against MINALPHA. The
                // other branch tests alpha against 64.
                if ((bmp[i] & 0xff) >= MINALPHA) {
                    setPointTag(i, pok);
                    blacknum++;
                }
            }
        } else {
            for (int i = 0; i < bmpmax; i++) {
                if ((bmp[i] >> 24 & 0xff) >= 64) {
                    setPointTag(i, pok);
                    blacknum++;
                }
            }
        }
        if (blacknum == 0) {
            return false;
        }
        boolean isfirst = true;
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                if (isPointTag(x, y, pok)) {
                    if (isfirst) {
                        isfirst = false;
                        txtBounds.set(x, y, x, y);
                    } else {
                        txtBounds.refreshBounds(x, y);
                    }
                }
            }
        }
        // These give the share of the image width and height that the ink bounds cover.
        stdw = txtBounds.width() / m_imgw;
        stdh = txtBounds.height() / m_imgh;

        // insline can push ink onto the cleared border, so the (0,0) test in fillOutArea can still
        // fail.
        if (isWaterArea) {
            insline();
        }
        // getptype reads the black tags of neighbours. End points are therefore untagged only
        // after every pixel is typed, so that no count changes partway through the scan.
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                setPointType(x, y, getptype(x, y));
            }
        }
        //全部的点都设置了点类型后,清除端点的黑点标记
        for (int i = 0; i < bmpmax; i++) {
            if (getPointType(i) == TPointType.emPointEnd) {
                clsPointTag(i, pok);
            }
        }
        // This fails when the top-left pixel is black. The outer contour could not be found then.
        if (!fillOutArea()) {
            return false;
        }
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                int idx = y * m_imgw + x;
                // Black contour pixels that the outside fill never reached border enclosed holes.
                // They become the inner contour.
                if (getPointType(idx) == TPointType.emPointOut && !isPointTag(idx, poutline)) {
                    setPointTag(idx, pinline); //填充一层内部点
                }
                if (isPointTag(idx, poutline) || isPointTag(idx, pinline)) { //给所有的边界点设置连线点
                    calcPointTag(x, y);
                }
            }
        }
        m_areacount = 0; //分区设置,计算面积
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                int idx = y * m_imgw + x;
                if (isPointTag(idx, pok) && getPointArea(idx) == 0) {
                    int narea;
                    narea = m_areacount + 1;
                    int na = fillArea(x, y, narea);
                    // Regions of 4 pixels or fewer are erased, and their number is reused for the
                    // next region, so area numbers stay consecutive.
                    if (na <= 4) {
                        sa.dbg();
                        int lasti = m_imgw * m_imgh;
                        for (int i = 0; i < lasti; i++) {
                            if (getPointArea(i) == narea) {
                                clsPointTag(i, pok);
                                clsPointArea(i);
                            }
                        }
                    } else {
                        m_areacount = narea;
                    }
                }
            }
        }
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                int idx = y * m_imgw + x;
                if (isPointTag(idx, pok)
                        && getPointType(idx) != TPointType.emPointIn
                        && !isPointTag(idx, pset)
                        && getPointArea(idx) > 0
                ) {
                    // pset is set before calcShape so that this seed pixel does not start another
                    // shape.
                    setPointTag(idx, pset);
                    calcShape(x, y, _topstep);
                }
            }
        }
        return true;
    }


    public void zoomLine(int bold, float z0, float z1) {
        for (int sh = 0; sh < m_shapelist.size(); sh++) {
            TShapeInfo shp = m_shapelist.get(sh);
            shp.zlist.clear();
            shp.calcAngleDir(true); //重新计算一次角度与方向;
            shp.calcmaxmove(bold); //重新计算一次最大外扩距离
            shp.checkCrossQuad(bold); //整理内部高凸节点
            if (isdebug) {
                shp.printmaxmove();
            }
            zoomLine1(shp, shp.outline, bold, z0, z1);
            // Index 0 is skipped here; the outline was extruded just above.
            for (int i = 1; i < shp.lines.size(); i++) {
                TShapeLine ln = shp.lines.get(i);
                zoomLine1(shp, ln, bold, z0, z1);
            }
        }
    }

    void zoomLine1(TShapeInfo shp, TShapeLine ln, float bold, float z0, float z1) {
        float x[] = new float[4];
        float y[] = new float[4];
        float z[] = new float[4];
        // Each base point at z0 is joined to its offset point (tx, ty) at z1. The list is treated
        // as closed, so the last point joins the first.
        for (int p = 0; p < ln.plist.size(); p++) {
            if (p == ln.plist.size() - 1) {
                sa.dbg();
            }
            if (shp.zlist.size() == 243) {
                sa.dbg();
            }
            TLinePoint lp = ln.plist.get(p);
            // A point with extra offset points gets a fan of triangles from its base point through
            // each of them. Two more triangles then bridge to the next point.
            if (lp.xp != null) {
                if (p == 23) {
                    sa.dbg();
                }
                float befx = lp.tx;
                float befy = lp.ty;
                for (int n = 0; n < lp.xp.size(); n++) {
                    TLinePoint tp = lp.xp.get(n);
                    TShapeTrangle3 tt = new TShapeTrangle3();
                    TShapeTrangle3 zt = tt;
                    tt.set(lp.x, lp.y, z0, befx, befy, z1, tp.tx, tp.ty, z1);
                    shp.zlist.add(zt);
                    befx = tp.tx;
                    befy = tp.ty;
                }
                int np = p + 1;
                if (np >= ln.plist.size()) np = 0;
                TLinePoint lp1 = ln.plist.get(np);
                TShapeTrangle3 tt = new TShapeTrangle3();
                TShapeTrangle3 zt = tt;
                TLinePoint tp = lp.xp.get(lp.xp.size() - 1);
                tt.set(lp.x, lp.y, z0, tp.tx, tp.ty, z1, lp1.x, lp1.y, z1);
                shp.zlist.add(zt);

                tt = new TShapeTrangle3();
                zt = tt;
                tt.set(lp1.x, lp1.y, z0, tp.tx, tp.ty, z1, lp1.tx, lp1.ty, z1);
                shp.zlist.add(zt);
                continue;
            }
            int np = (p + 1) % ln.plist.size();
            x[0] = ln.plist.get(p).x;
            y[0] = ln.plist.get(p).y;
            z[0] = z0;
            x[1] = ln.plist.get(np).x;
            y[1] = ln.plist.get(np).y;
            z[1] = z0;
            x[2] = ln.plist.get(np).tx;
            y[2] = ln.plist.get(np).ty;
            z[2] = z1;
            x[3] = ln.plist.get(p).tx;
            y[3] = ln.plist.get(p).ty;
            z[3] = z1;
            TShapeTrangle3 tt = new TShapeTrangle3();
            TShapeTrangle3 zt = tt;
            // The quad base p, base next, offset next, offset p is split into two triangles along
            // the diagonal from base next to offset p.
            tt.set(x[1], y[1], z[1], x[0], y[0], z[0], x[3], y[3], z[3]);
            shp.zlist.add(zt);
            tt = new TShapeTrangle3();
            zt = tt;
            tt.set(x[1], y[1], z[1], x[3], y[3], z[3], x[2], y[2], z[2]);
            shp.zlist.add(zt);
        }
        // This pass covers the whole zlist, including triangles from earlier lines of this shape.
        // Any triangle whose getTrangleDir is positive is inverted.
        for (int i = 0; i < shp.zlist.size(); i++) {
            TShapeTrangle3 t = shp.zlist.get(i);
            if (getTrangleDir(t) > 0) {
                t.invert();
            }
        }

    }

    /**
     * Only interior pixels are scanned, but their neighbours may lie on the border. New pixels are
     * first gathered under pins, so this pass does not grow them again.
     */
    void insline() { //所有笔画向外填充一个点,使笔画变粗一点
        int bmpmax = m_imgw * m_imgh;
        for (int y = 1; y < m_imgh - 1; y++) {
            for (int x = 1; x < m_imgw - 1; x++) {
                if (!isPointTag(x, y, pok)) {
                    continue;
                }
                for (int i = 0; i < 8; i++) {
                    int x1 = x + cxy[i].x;
                    int y1 = y + cxy[i].y;
                    if (!isPointTag(x1, y1, pok)) {
                        setPointTag(x1, y1, pins);
                    }
                }
            }
        }
        for (int i = 0; i < bmpmax; i++) {
            if (isPointTag(i, pins)) {
                setPointTag(i, pok);
            }
        }
    }

    void clearfilltag() {
        int bmpmax = m_imgw * m_imgh;
        for (int i = 0; i < bmpmax; i++) {
            m_fillbuf[i] = 0;
        }
    }

    /**
     * This is a 4-connected breadth-first fill from (0,0) over the background. Each black pixel it
     * touches is tagged poutline. It returns true when the frontier is empty.
     */
    boolean fillOutArea() { //实现外围连通
        clearfilltag();
        if (isPointTag(0, 0, pok)) {
            return false;  //如果左上角是黑色则终止查找
        }
        cline1x[0] = 0;
        cline1y[0] = 0;
        cline1count = 1;
        do {
            cline2count = 0;
            // A single frontier may not exceed the 60000 entries of the cline buffers.
            for (int i = 0; i < cline1count; i++) {
                for (int d = 0; d < 4; d++) {
                    int x1 = cline1x[i] + dxy[d].x;
                    int y1 = cline1y[i] + dxy[d].y;
                    if (x1 < 0 || y1 < 0 || x1 >= m_imgw || y1 >= m_imgh) {
                        continue;
                    }
                    // Black pixels are never marked in m_fillbuf, so they can be reached again.
                    // Setting poutline twice has no further effect.
                    if (m_fillbuf[y1 * m_imgw + x1] == 0) {
                        if (isPointTag(x1, y1, pok)) { //是一个黑色点,编辑为边界点
                            setPointTag(x1, y1, poutline);
                        } else {
                            m_fillbuf[y1 * m_imgw + x1] = 1;
                            cline2x[cline2count] = x1;
                            cline2y[cline2count] = y1;
                            cline2count++;
                        }
                    }
                }
            }
            //swap 缓冲区
            if (cline2count == 0) return true;
            cline1count = cline2count;
            for (int i = 0; i < cline1count; i++) {
                cline1x[i] = cline2x[i];
                cline1y[i] = cline2y[i];
            }
        } while (true);
    }
}
