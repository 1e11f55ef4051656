/*
 * Turns a bitmap, either rendered text or a loaded image, into a triangulated 3D mesh. calcLine
 * tags every pixel in m_pbuf, marks the outer edge with a flood fill from the corner, labels
 * connected areas, then traces each contour and simplifies it into TShapeLine polygons grouped per
 * area in TShapeInfo. createMesh triangulates each shape through calcFace, which collects
 * candidate diagonals between contour points, keeps non-crossing ones in m_links and assembles
 * triangles from them. It can also build bevel rims from calcHeightMap rings, then writes top,
 * bottom, side and bevel faces and centres and scales the result. The static createTxt3DMesh runs
 * the whole chain and saves the mesh; calcLine must run before createMesh on the same instance,
 * and both share the per-pixel buffers and the cline scratch arrays.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import android.graphics.PointF;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Rect;

/**
 * Each instance holds the working state for one bitmap, so a conversion uses its own instance;
 * MINALPHA and the mesh capture fields are static and therefore shared by every instance and every
 * thread.
 */
public class Txt3D {
    /**
     * Threshold for the low byte of each ARGB pixel (the blue channel) when calcLine runs with
     * ispinterArea; setMinAlpha and resetoreMinAlpha change it for all instances at once.
     */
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
    /**
     * When true, createTxt3DMesh keeps the finished mesh in mLastCreateMesh instead of releasing
     * it after saving; setNeedMesh also clears any previously kept mesh.
     */
    private static boolean mIsNeedMeshInfo = false;
    private static McvMesh mLastCreateMesh = null;

    /**
     * Stored as an ordinal in the 4-bit field at bits 12..15 of m_pbuf and decoded with values(),
     * so the order of these five constants must not change and no more than sixteen may exist.
     */
    enum TPointType {
        emPointNull,
        emPointOut,
        emPointIn,
        emPointEnd,
        emPointLink,
    }

    /**
     * Per-pixel flag bits in the low part of m_pbuf. Elsewhere the same bits appear as literals: 1
     * means pok, 4 poutline, 8 pset, 32 pn and 64 px.
     */
    static final int pok = 1; //本来是黑色的笔画
    static final int poutline = 4; //外轮廓
    static final int pinline = 2; //向内扩充一个像素
    /**
     * Temporary mark set by insline on background pixels next to a stroke; they are promoted to
     * pok only after the whole scan.
     */
    static final int pins = 0x10;
    /**
     * Marks pixels already reached by a calcShape trace, so calcLine does not start a second trace
     * on the same contour.
     */
    static final int pset = 0x8;
    /**
     * Set by calcPointTag when the 8 neighbours contain a single foreground run of at most 3
     * pixels, i.e. a stroke tip; calcline keeps such points.
     */
    static final int pn = 0x20; //能量消亡点
    /**
     * Set by calcPointTag when the neighbours form three or more separate foreground runs, i.e. a
     * junction; calcline keeps such points.
     */
    static final int px = 0x40; //能量爆发点
    /**
     * Set by calcPointTag when the neighbours form exactly two foreground runs, the ordinary case
     * for a pixel in the middle of a stroke edge.
     */
    static final int plink = 0x80; //能量相连点
    static final int plinkStep = 0x100;
    static final int poutStep = 0x200;
    public static final int createtxt_waterarea = 1;

    /**
     * Maximum perpendicular deviation, in pixels, that calcline tolerates before it splits a
     * contour segment; calcImageShape lowers it to 1.0.
     */
    float m_maxoffset = (float) 1.5;
    /**
     * Overwritten by calcLine from its offset argument and passed to calcline as the largest index
     * gap allowed between kept contour points; 0 disables forced points.
     */
    int m_maxstep = 8;
    /**
     * Area numbers above 255 are dropped by setPointArea, so at most 255 areas can be labelled in
     * one bitmap.
     */
    int[] m_pbuf; //低位:点标记 .12-15位:点类型 .16-23位:区域号
    /**
     * Ring number per pixel written by calcHeightMap: 1 for boundary pixels, increasing inward, 0
     * where no ring reached; calcmaxmove walks up these numbers to find inset targets.
     */
    short[] m_step;
    /**
     * Visited flags for the breadth-first fills; each fill calls clearfilltag first, so clearbuf
     * does not need to reset it.
     */
    byte[] m_fillbuf;
    /**
     * Highest ring number reached by the last calcHeightMap; drawstep draws nothing while it is 0.
     */
    int m_bufstep = 0;
    /**
     * Set by createMesh to 1 before the first triangulation and to 2 before the second one on the
     * inset contours.
     */
    int calcpass = 0;
    int m_imgw, m_imgh;
    /**
     * Number of areas that survived the small-region filter in calcLine; also the last area number
     * handed out.
     */
    int m_areacount;
    public ArrayList<TShapeInfo> m_shapelist = new ArrayList<TShapeInfo>(); //一个个字或形状
    /**
     * Computed as txtBounds width over bitmap width (and height over height), so a value near 1
     * means the foreground fills the bitmap; createTxt3DMesh copies both onto the saved mesh.
     */
    public float stdw = 1, stdh = 1; //原始画布坐标转换为标准坐标的缩小系数
    public TGtRect txtBounds = new TGtRect();
    /**
     * Shape currently being triangulated by calcTrangleShape; the triangle helpers read it instead
     * of taking a parameter.
     */
    TShapeInfo m_sp;
    /**
     * Drawing surface for drawTest; checkCanvas recreates the bitmap, canvas and texture whenever
     * the bitmap size no longer matches m_imgw by m_imgh.
     */
    Canvas mCanvas;
    int mCanvasTex;
    int mTestTex1 = 0;
    Bitmap mCanvasBmp = null;
    Paint mPaint = new Paint();
    McvMesh mMesh = null;
    /**
     * Diagonals accepted for the current shape during calcTrangleShape; cleared at the start of
     * each shape, so links never mix between shapes.
     */
    ArrayList<TLink> m_links = new ArrayList<>();


    /**
     * 辅助计算的几个缓冲区
     **/
    int[] cline1x = new int[60000];
    /**
     * Two frontier buffers for the breadth-first fills and the contour trace; a fill copies cline2
     * back into cline1 after each ring, and each ring, like each traced contour, must fit in 60000
     * entries.
     */
    int[] cline1y = new int[60000];
    int[] cline2x = new int[60000];
    int[] cline2y = new int[60000];
    int cline1count, cline2count;

    /**
     * Four-neighbour offsets used by fillOutArea, in the order up, down, right, left with y
     * growing downward.
     */
    Point[] dxy = {new Point(0, -1), new Point(0, 1), new Point(1, 0), new Point(-1, 0)};
    /**
     * Eight-neighbour offsets in clockwise screen order starting straight up; index i and i+4 are
     * opposite directions, which calcPointTag and calcShape rely on.
     */
    Point[] cxy = {new Point(0, -1), new Point(1, -1), new Point(1, 0), new Point(1, 1), new Point(0, 1), new Point(-1, 1), new Point(-1, 0), new Point(-1, -1)};
    /**
     * For the cxy direction just stepped in, the direction where calcShape resumes its neighbour
     * scan, roughly a quarter turn back; after a step right (2) the scan restarts at up (0), after
     * a step down (4) at right (2).
     */
    int[] dnext = {6, 6, 0, 0, 2, 2, 4, 4};

    /**
     * One accepted diagonal between two contour points; isdel is set once two triangles have been
     * built on it, so it takes part in no further triangle.
     */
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

        /**
         * A proper crossing test through isCrossLine; links that only touch at an endpoint lying
         * on the other segment's line are not counted as crossing.
         */
        boolean isCross(TLinePoint _p1, TLinePoint _p2) {
            if (isCrossLine(_p1.x, _p1.y, _p2.x, _p2.y,
                    p1.x, p1.y, p2.x, p2.y, false)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Allocates the three per-pixel arrays for the current m_imgw by m_imgh; calcLine calls it
     * only when the size changed.
     */
    void initbuf() {
        m_pbuf = new int[m_imgw * m_imgh];
        m_step = new short[m_imgw * m_imgh];
        m_fillbuf = new byte[m_imgw * m_imgh];
    }

    /**
     * Resets tags, types, areas and ring numbers for a new calcLine on a same-sized bitmap;
     * m_fillbuf is left alone because every fill clears it first.
     */
    void clearbuf() {
        for (int i = 0; i < m_pbuf.length; i++) {
            m_pbuf[i] = 0;
        }
        for (int i = 0; i < m_step.length; i++) {
            m_step[i] = 0;
        }
    }

    /**
     * ORs the flag in without bounds checks; callers must pass coordinates inside the bitmap.
     */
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

    /**
     * ORs the ordinal into bits 12..15, so it is only correct on a pixel whose type field is still
     * 0; calcLine calls it exactly once per pixel after the buffers are cleared.
     */
    void setPointType(int x, int y, TPointType tag) {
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

    /**
     * Ring numbers are stored as short, so values above 32767 would wrap.
     */
    void setPointStep(int x, int y, int step) {
        m_step[y * m_imgw + x] = (short) step;
    }

    void setPointStep(int idx, int step) {
        m_step[idx] = (short) step;
    }

    /**
     * ORs the number into bits 16..23, so it must only be applied to a pixel whose area is 0 or
     * was cleared by clsPointArea; setting 3 and then 5 would read back as 7.
     */
    void setPointArea(int x, int y, int area) {
        if (area > 0xff) return;
        m_pbuf[y * m_imgw + x] |= area << 16;
    }

    void setPointArea(int idx, int area) {
        if (area > 0xff) return;
        m_pbuf[idx] |= area << 16;
    }

    /**
     * Clears the area field so the pixel can be relabelled; calcLine uses it when it discards a
     * tiny region.
     */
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
        // A non-foreground pixel counts as dark only when it lies inside the image and both
        // horizontal neighbours are foreground; such a pixel then needs at least 7 foreground
        // pixels among its 8 neighbours, since it does not count itself.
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
        // Counts foreground in the full 3x3 block including the centre; for a foreground pixel 7
        // or more means interior, exactly 2 means itself plus one neighbour (the end of a
        // one-pixel spur), anything else an edge pixel.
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
            if (dcount >= 7) {
                // Filling the gap pixel changes the counts seen by later pixels, so the row-major
                // order of calcLine's classification loop affects the result.
                setPointTag(x, y, pok);
                return TPointType.emPointIn;
            }
            return TPointType.emPointNull;
        }
        if (dcount >= 7) {
            return TPointType.emPointIn;
        }
        if (dcount == 2) { //1个邻居系列成一条线,
            return TPointType.emPointEnd;
        }
        return TPointType.emPointOut;
    }

    Bitmap m_bmp;

    /**
     * Only records the bitmap and its size; the per-pixel buffers are allocated or cleared later
     * by calcLine.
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

    /**
     * Walks the 8 neighbours in cxy order and back to the first, counting changes between
     * foreground and background; half of that count is the number of separate foreground runs.
     * With only the up and down neighbours set there are 4 changes, so 2 runs and plink. inpcount
     * counts the foreground neighbours once each.
     */
    void calcPointTag(int x, int y) {
        // Pixels on the outer frame are skipped so every neighbour read stays inside the bitmap.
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
        // One run with at most 3 neighbours is a tip (pn), two runs a normal edge (plink), three
        // or more a junction (px); a pixel with no background neighbour gets no flag.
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
     * Zeroes the outer rows and columns of the pixel array before tagging, so no foreground
     * touches the image edge; fillOutArea relies on the corner pixel being background.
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

    /**
     * Writes the pok mask as opaque white pixels into a PNG at a fixed path; the loop variable
     * runs over flat indices, not rows.
     */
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

    /**
     * Builds m_shapelist from m_bmp. isWaterArea thickens strokes by one pixel first; ispinterArea
     * selects the foreground test (blue byte against MINALPHA, otherwise alpha of at least 64);
     * offset becomes m_maxstep; a non-zero _topstep makes calcShape sample contours at a fixed
     * stride. Returns false with txtBounds left empty when there is no bitmap, no size or no
     * foreground, and false when the corner pixel is foreground after classification.
     */
    public boolean calcLine(boolean isWaterArea, boolean ispinterArea, float offset, int _topstep) {
        txtBounds.set(0, 0, 0, 0); //避免访问无效区域
        if (m_bmp == null) return false;
        if (m_imgw == 0 || m_imgh == 0) {
            return false;
        }
        // Truncated toward zero, so 1.9 becomes 1 and 0.5 becomes 0, which leaves only corner and
        // tagged points in calcline.
        m_maxstep = (int) offset;
        int bmp[];
        m_shapelist.clear();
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
                // Android pixel ints are ARGB, so the low byte tested here is the blue channel
                // while the other branch tests the alpha byte.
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
        // Row-major scan for the bounding box of all foreground pixels; the first hit seeds
        // txtBounds and later hits only extend it.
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
        stdw = txtBounds.width() / m_imgw;
        stdh = txtBounds.height() / m_imgh;

        if (isWaterArea) {
            insline();
        }
        // Classification happens in row-major order, and getptype may set pok on gap pixels while
        // it runs, so earlier results can influence later ones.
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
        // Marks poutline on foreground pixels reached from the outside background; background
        // inside holes is never reached, so hole edges stay unmarked here.
        if (!fillOutArea()) {
            return false;
        }
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                int idx = y * m_imgw + x;
                // Edge pixels that the outside fill did not reach border a hole; marking them
                // pinline lets the same calcPointTag pass cover outer edges and hole edges.
                if (getPointType(idx) == TPointType.emPointOut && !isPointTag(idx, poutline)) {
                    setPointTag(idx, pinline); //填充一层内部点
                }
                if (isPointTag(idx, poutline) || isPointTag(idx, pinline)) { //给所有的边界点设置连线点
                    calcPointTag(x, y);
                }
            }
        }
        // Labels 8-connected foreground regions; a region for which fillArea reports at most 4
        // pixels is erased (pok and area cleared) and its number is reused for the next region.
        m_areacount = 0; //分区设置,计算面积
        for (int y = 0; y < m_imgh; y++) {
            for (int x = 0; x < m_imgw; x++) {
                int idx = y * m_imgw + x;
                if (isPointTag(idx, pok) && getPointArea(idx) == 0) {
                    int narea;
                    narea = m_areacount + 1;
                    int na = fillArea(x, y, narea);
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
                // Each boundary pixel that belongs to a kept area and was not yet visited starts
                // one contour trace; calcShape marks pset along the whole contour so the scan
                // skips its other pixels.
                if (isPointTag(idx, pok)
                        && getPointType(idx) != TPointType.emPointIn
                        && !isPointTag(idx, pset)
                        && getPointArea(idx) > 0
                ) {
                    setPointTag(idx, pset);
                    calcShape(x, y, _topstep);
                }
            }
        }
        return true;
    }


    /**
     * For every shape: recomputes point directions (smoothing only the outline), finds inset
     * targets tx,ty from the calcHeightMap rings, settles targets whose sweep areas overlap, then
     * builds bevel triangles into zlist running from z0 at the contour to z1 at the targets.
     * lines[0] is the outline, so the inner loop starts at 1 to avoid a second pass over it.
     */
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
            for (int i = 1; i < shp.lines.size(); i++) {
                zoomLine1(shp, shp.lines.get(i), bold, z0, z1);
            }
        }
    }

    /**
     * For a plain point, the segment to the next point and the two targets form a quad, emitted as
     * two triangles. A point with crossing points in xp instead gets a fan from itself (at z0)
     * through the sorted crossing targets (at z1), then two triangles closing to the next point.
     * Indices wrap so the last point connects back to the first.
     */
    void zoomLine1(TShapeInfo shp, TShapeLine ln, float bold, float z0, float z1) {
        float x[] = new float[4];
        float y[] = new float[4];
        float z[] = new float[4];
        for (int p = 0; p < ln.plist.size(); p++) {
            if (p == ln.plist.size() - 1) {
                sa.dbg();
            }
            if (shp.zlist.size() == 243) {
                sa.dbg();
            }
            TLinePoint lp = ln.plist.get(p);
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
                tt.set(lp.x, lp.y, z0, tp.tx, tp.ty, z1, lp1.x, lp1.y, z0);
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
            tt.set(x[1], y[1], z[1], x[0], y[0], z[0], x[3], y[3], z[3]);
            shp.zlist.add(zt);
            tt = new TShapeTrangle3();
            zt = tt;
            tt.set(x[1], y[1], z[1], x[3], y[3], z[3], x[2], y[2], z[2]);
            shp.zlist.add(zt);
        }
        // Runs over the whole zlist, so triangles from earlier lines are checked again; any
        // triangle with positive getTrangleDir is flipped, leaving every triangle with
        // non-positive orientation.
        for (int i = 0; i < shp.zlist.size(); i++) {
            TShapeTrangle3 t = shp.zlist.get(i);
            if (getTrangleDir(t) > 0) {
                t.invert();
            }
        }

    }

    /**
     * Grows in two phases, marking pins first and promoting afterwards; promoting during the scan
     * would let newly set pixels grow again and smear strokes along the rows.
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
     * Breadth-first fill from the corner over background using 4-neighbours; foreground pixels it
     * reaches are marked poutline but never enqueued, so only their outer side is found, and
     * diagonal-only contact marks nothing. Returns true once a ring adds no pixels.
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
            for (int i = 0; i < cline1count; i++) {
                for (int d = 0; d < 4; d++) {
                    int x1 = cline1x[i] + dxy[d].x;
                    int y1 = cline1y[i] + dxy[d].y;
                    if (x1 < 0 || y1 < 0 || x1 >= m_imgw || y1 >= m_imgh) {
                        continue;
                    }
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

    /**
     * Clears the canvas to opaque black, draws every shape's contours and uploads the canvas as a
     * texture; does nothing without a bitmap or canvas.
     */
    public void drawTest() {
        if (m_bmp == null)
            return;
        if (checkCanvas() == null)
            return;
        mCanvas.drawColor(0xFF000000);
        drawsplist(false);
        drawCanvas();
    }

    /**
     * The texture is created on the first call and cached in mTestTex1, so later changes to m_bmp
     * are not uploaded again.
     */
    void drawBmp() {
        if (mTestTex1==0)
            mTestTex1 = g.getEglHelper().createTextureByBmp(m_bmp);
        TGtRect rect = sm.getTmpRect();
        rect.set(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
        g.getPlayer().getMcvRender().drawRect(mTestTex1, rect, null, 0);
    }

    void drawsplist(boolean bdrawbmp) {
        for (int i = 0; i < m_shapelist.size(); i++) {
            drawsp(m_shapelist.get(i), bdrawbmp);
        }
    }

    /**
     * Returns null while no bitmap size is known; otherwise keeps one canvas bitmap and texture
     * matching the current size.
     */
    Canvas checkCanvas(){
        if (m_imgw==0) return null;
        if (mCanvasBmp!=null&&(mCanvasBmp.getWidth()!=m_imgw||mCanvasBmp.getHeight()!=m_imgh)){
            mCanvasBmp.recycle(); 
            mCanvasBmp = null;
        }
        if (mCanvasBmp==null){
            mCanvasBmp = Bitmap.createBitmap(m_imgw, m_imgh, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mCanvasBmp);
            mCanvasTex = g.getPlayer().getEglHelper().createEmptyTex(m_imgw, m_imgh);
        }
        return mCanvas;
    }
    void drawCanvas(){
        if (mCanvasTex==0) return;
        g.getPlayer().getEglHelper().createTextureByBmp(mCanvasBmp, mCanvasTex, false, 0);
        sm.resetTmpRect();
        TGtRect rect = sm.getTmpRect();
        rect.set(0, 0, mCanvasBmp.getWidth(), mCanvasBmp.getHeight());
        g.getPlayer().getMcvRender().drawRect(mCanvasTex, rect, null, 0);
    }

    /**
     * Breadth-first 8-neighbour fill over pok pixels that writes areano into each reached pixel
     * and returns the number of pixels enqueued. The seed is labelled but not flagged as visited,
     * so it is counted when a neighbour reaches it again: a 2-pixel blob returns 2, a lone pixel
     * returns 0.
     */
    int fillArea(int x, int y, int areano) {
        clearfilltag();
        int txtfillcount=0;
        cline1x[0] = x;
        cline1y[0] = y;
        cline1count = 1;
        setPointArea(x, y, areano);
        for (; ; ) {
            cline2count = 0;
            for (int i = 0; i < cline1count; i++) {
                for (int d = 0; d < 8; d++) {
                    int nx = cline1x[i] + cxy[d].x;
                    int ny = cline1y[i] + cxy[d].y;
                    if (nx >= 0 && ny >= 0 && nx < m_imgw && ny < m_imgh && m_fillbuf[m_imgw * ny + nx] == 0 && isPointTag(nx, ny, 1)) {

                        setPointArea(nx, ny, areano);
                        m_fillbuf[m_imgw * ny + nx] = 1;
                        cline2x[cline2count] = nx;
                        cline2y[cline2count] = ny;
                        cline2count++;
                        txtfillcount++;
                        if (nx==48 &&ny==121){
                            sa.dbg();
                        }
                    }
                }
            }
            if (cline2count == 0) return txtfillcount;
            cline1count = cline2count;
            for (int i = 0; i < cline1count; i++) {
                cline1x[i] = cline2x[i];
                cline1y[i] = cline2y[i];
            }

        }
    }
    /**
     * Traces one contour from the start pixel by following its foreground border, simplifies it
     * and stores it on the shape of its area. The scan at each step starts at pd and takes the
     * first foreground neighbour; tracing ends on returning to the start, when no neighbour is
     * found, or after 50000 points. A start pixel carrying poutline (bit 4) makes the result the
     * area's outline; otherwise it becomes an inner line.
     */
    void calcShape(int startx, int starty, int step) {
        cline1x[0] = startx;
        cline1y[0] = starty;
        cline1count = 1;
        int linex, liney;
        Point p=new Point(),np = new Point();
        int d,dir;
        int pd;  //计算通路的开始方向
        int areano = getPointArea(startx, starty);
        if (areano <= 0) return;
        boolean bline = false;
        if (isPointTag(startx, starty, 4))
            bline = true;
        dir = -1;
        // The first background neighbour in cxy order fixes the starting scan direction, so the
        // trace begins by hugging the background side.
        for (d = 0; d < 8; d++) {
            if (!isPointTag(startx + cxy[d].x, starty + cxy[d].y, 1)) {
                dir = d;
                break;
            }
        }
        if (dir < 0)
            return; //不可能的事情，因为已经确认是非空区域，则必定也有边界，所以不会出现
        pd = dir;
        linex = startx;
        liney = starty;
        setPointTag(linex, liney, 8);
        for (; ; ) {
            //continue clear line
            boolean bfound = false;
            for (d = 0; d < 8; d++) {
                dir = (pd + d) % 8;
                p.x = linex + cxy[dir].x;
                p.y = liney + cxy[dir].y;
                if (!isPointTag(p.x, p.y, 1))
                    continue;
                if (p.x == startx && p.y == starty)
                    break;
                if (cline1count <= 50000) {
                    cline1x[cline1count] = p.x;
                    cline1y[cline1count] = p.y;
                    cline1count++;
                    setPointTag(p.x, p.y, 8);
                    linex = p.x;
                    liney = p.y;
                    pd = dnext[dir];
                    bfound = true;
                } else {
                    sa.dbg("Found Bad loop ?!");
                }
                break;
            }
            if (!bfound) break;
        }
        //标记 tag,这样 路线的 全内部 点很快就能处理到
        for (int i = 0; i < cline1count; i++)
        {
            p.x = cline1x[i];
            p.y = cline1y[i];
        	for(d=0;d<8;d++){
        		np.x=cxy[d].x+p.x;
        		np.y=cxy[d].y+p.y;
        		if (!isPointTag(np.x,np.y, 1))
        				continue;
            	if (getPointType(np.x,np.y)!=TPointType.emPointIn){
            		if (!isPointTag(np.x, np.y, 8)){
                		setPointTag(np.x, np.y, 8);
                	}
            	}
        	}
        }
        Point cline1p[] = new Point[cline1count];
        for (int i = 0; i < cline1p.length; i++) cline1p[i] = new Point(cline1x[i], cline1y[i]);
        ArrayList<Point> newlist = new ArrayList<Point>();
        boolean calc;
        // A non-zero step samples the contour at a fixed stride; otherwise calcline keeps the
        // points needed to stay within m_maxoffset.
        if (step!=0)
        	calc = calclineStep(cline1p, cline1count, newlist, step);
        else
        	calc = calcline(cline1p,cline1count, newlist,m_maxoffset,m_maxstep);

        if (!calc)
            return;
        
        if (newlist.size()<2) return;
		int px = newlist.get(newlist.size()-1).x;
		int py = newlist.get(newlist.size()-1).y;
        // Drops the last point when it lies within 2 pixels of the first, the list has more than 3
        // points and it is not a tip; for first (10,10) and last (11,11) the distance is about
        // 1.41, so it is removed as a duplicate closing vertex.
        if ((float) Math.sqrt(getdlen2(newlist.get(0).x ,newlist.get(0).y,px,py)) <= 2
                && newlist.size() > 3
                && !isPointTag(px, py, 32)){
            newlist.remove(newlist.size()-1);
        }
        TShapeInfo si = null;
        // Contours of the same area are collected on one TShapeInfo, found by a linear search on
        // areano.
        for (int i = 0; i < m_shapelist.size(); i++) {
            if (m_shapelist.get(i).areano == areano) {
                si = m_shapelist.get(i);
                break;
            }
        }
        if (si == null) {
            si = new TShapeInfo();
            si.areano = areano;
            m_shapelist.add(si);
            si = m_shapelist.get(m_shapelist.size() - 1); //safe.
        }
        // A later outline trace for the same area replaces the earlier outline points; inner
        // contours with 2 points or fewer are discarded.
        if (bline) {
            if (newlist.size() < 2) {
            	return;
            }
            if (si.outline.plist.size() > 0){
            	int la = si.outline.areano;
            }
            si.outline.plist.clear();
            si.outline.areano = areano;
            for (int i = 0; i < newlist.size(); i++) {
                TLinePoint lp = new TLinePoint();
                lp.x = newlist.get(i).x;
                lp.y = newlist.get(i).y;
                si.outline.addPoint(lp);
            }
        } else {
            TShapeLine p1 = new TShapeLine();
            p1.areano = areano;
            for (int j = 0; j < newlist.size(); j++) {
                TLinePoint lp = new TLinePoint();
                lp.x = newlist.get(j).x;
                lp.y = newlist.get(j).y;
                p1.addPoint(lp);
            }
            if (p1.plist.size() > 2)
                si.lines.add(p1);
        }
        sa.dbg();
    }
    /**
     * Keeps every step-th contour point, then removes nearly straight points. Up to 3 points are
     * copied unchanged; 4 to 6 points use stride 2; otherwise a step of 1 or less becomes 4 and
     * the step is capped at count/3. For 30 points with step 1 that keeps indices 0, 4, ..., 28.
     */
    boolean calclineStep(Point plist[],int count,ArrayList<Point> newlist,int step){
        newlist.clear();
        if (count<=3){
            for (int i=0;i<count;i++) newlist.add(plist[i]);
            return true;
        }
        if (count>6) {
            if (step<=1) step=4;
            if (step> count/3) step = count/3;
        }
        else step=2;
        for(int i=0;i<count;i+=step){
            newlist.add(plist[i]);
        }
        // Walks backwards so removals do not shift unvisited indices; index 0 is never removed and
        // at least 3 points are always kept. A point equal to its predecessor is dropped, and a
        // point whose value d from sm.cross2D on the two normalised edge directions lies within
        // plus or minus 0.15 is dropped.
        for(int i=newlist.size()-1;i>0&&newlist.size()>3;i--)
        {
            int i0 = i-1;
            if (i0<0) i0 = newlist.size()-1;
            int i1=i+1;
            if (i1>=newlist.size()) i1 = 0;
            float x1 = newlist.get(i).x-newlist.get(i0).x;
            float y1 = newlist.get(i).y-newlist.get(i0).y;
            if (x1==0&&y1==0){
                newlist.remove(i);
                continue;
            }
            float x2 = newlist.get(i1).x-newlist.get(i).x;
            float y2 = newlist.get(i1).y-newlist.get(i).y;
            if (x2==0&&y2==0){
                continue;
            }
            float len1 = sm.getLength(x1, y1);
            float len2 = sm.getLength(x2, y2);
            float d = sm.cross2D(x1/len1, y1/len1,x2/len2, y2/len2);
            if (d>=-0.15f&&d<=0.15f) newlist.remove(i);
        }
        return true;
    }
    /**
     * Splits the contour by greatest deviation. Tag 1 marks a pending breakpoint and tag 2 a
     * settled one; both ends and the middle start pending. Each round takes the first pending
     * point after the latest settled or pending one as a segment and lets calcline1 either settle
     * both ends or add up to two new pending points. Fewer than 2 points fail.
     */
    boolean calcline(Point plist[], int count,ArrayList<Point> newlist,float max_offset,int maxstep) {
        if (count < 2) return false;
        if (count == 2) {
            newlist.add(plist[0]);
            newlist.add(plist[1]);
            return true;
        }
        int plistmtag[] = new int[count];
        plistmtag[0] = 1;
        plistmtag[count / 2] = 1;
        plistmtag[count - 1] = 1;
        for (; ; ) {
            int px2 = -1, py2 = -1;
            for (int i = 0; i < count; i++) {
                if (plistmtag[i] == 1) {
                    if (px2 < 0) {
                        px2 = i;
                        continue;
                    } else {
                        py2 = i;
                        break;
                    }
                }
                if (plistmtag[i] == 2) {
                    px2 = i;
                }
            }
            if (px2 < 0 || py2 < 0) break;
            calcline1(plist, px2, py2, plistmtag, max_offset);
        }
        // With maxstep 0 only settled points, tips (32) and junctions (64) are kept; otherwise a
        // point is also forced whenever maxstep indices pass without a kept point, so with 8 and
        // the next breakpoint at 20, points 8 and 16 are added.
        if (maxstep==0) {
            for (int i = 0; i < count; i++) {
                if (plistmtag[i] == 2 || isPointTag(plist[i].x,plist[i].y,32)||isPointTag(plist[i].x,plist[i].y,64))
                    newlist.add(plist[i]);
            }
        }
        else
        {
            int si = 0;
            for (int i = 0; i < count; i++) {
                if (i - si >= maxstep || plistmtag[i] == 2 || isPointTag(plist[i].x,plist[i].y,32)||isPointTag(plist[i].x,plist[i].y,64)) {
                    newlist.add(plist[i]);
                    si = i;
                }
            }
        }
        return true;
    }
    // 在 mstart 和 mend 之间找出连线两侧偏离最远的点并标记
    boolean calcline1(Point plist[], int mstart, int mend, int plistmtag[], float max_offset) {
        // Compares squared distances against max_offset squared, so 1.5 gives a threshold of 2.25.
        // The farthest point on each side of the chord, chosen by the sign of cross, becomes a new
        // breakpoint; when none exceeds the threshold both ends are settled with tag 2 and false
        // is returned.
        float max = max_offset * max_offset;
        float x1 = plist[mstart].x;
        float y1 = plist[mstart].y;
        float x2 = plist[mend].x;
        float y2 = plist[mend].y;
        float d;
        int i1 = -1, i2 = -1;
        float d1 = 0;
        float d2 = 0;
        for (int i = mstart; i < mend; i++) {
            d=(float) getLineDist2(plist[i].x, plist[i].y, x1, y1, x2, y2);
            if (d <= max) continue;
            if (d <= d1&&d<=d2) continue;
            if (cross(plist[i].x, plist[i].y, x1, y1, x2, y2)>=0) {
                if (d>d1) {d1 = d; i1 = i;}
            }
            else{if (d>d2){ d2 = d;i2 = i;} }
        }
        if (i1 < 0&&i2<0) {
            plistmtag[mstart] = 2;
            plistmtag[mend] = 2;
            return false;
        }
        if (i1>=0) {
            plistmtag[i1] = 1;
        }
        if (i2>=0) {
            plistmtag[i2] = 1;
        }
        return true;
    }
    /**
     * Cross product of the edge p1 to p2 with the edge p2 to p3; its sign tells which way the path
     * turns at p2, and 0 means the three points are collinear.
     */
    float cross(float x1, float y1, float x2, float y2, float x3, float y3) {
        return cross2d(x2-x1, y2-y1,x3-x2, y3-y2);
    }

    /**
     * Bounding-box rejection first, then the two straddle tests; the first allows an endpoint of
     * the second segment to lie on the first line, the second rejects when either endpoint of the
     * first segment lies on the second line, so collinear overlaps and touches at such endpoints
     * are not crossings.
     */
    boolean isCrossLine(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,boolean bCalcCrossPoint) {
        if (!isCrossLinePoint(x1,y1,x2,y2,x3,y3,x4,y4)) 
            return false;
        if (cross2d(x2-x1,y2-y1,x3-x1,y3-y1) * cross2d(x2-x1,y2-y1, x4-x1,y4-y1) > 0)
            return false;
        if (cross2d(x4-x3,y4-y3,x1-x3,y1-y3) * cross2d(x4-x3,y4-y3, x2-x3,y2-y3) >= 0)
            return false;
        else
            return true;
    }
    /**
     * Tests the new segment against every edge i to i+1 of the closed list, but only edges whose
     * start point differs from both endpoints in both x and y are tested.
     */
    boolean isCrossLine(int startx, int starty, int nextx, int nexty,ArrayList<TLinePoint> lastlist){
        boolean bcross = false;
        for(int i=0;i<lastlist.size();i++) {
            if (lastlist.get(i).x!=startx && lastlist.get(i).y!=starty && lastlist.get(i).x!=nextx && lastlist.get(i).y!=nexty) {
                int i2 = i + 1;
                if (i2 >= lastlist.size()) i2 = 0;
                if (isCrossLine(startx,starty,nextx,nexty, lastlist.get(i).x, lastlist.get(i).y,  lastlist.get(i2).x, lastlist.get(i2).y,false)) {
                    return true;
                }
            }
        }
        return bcross;
    }
    /**
     * Solves the two segments in parametric form; ua runs along the first and ub along the second,
     * and the point is written only when both lie in 0..1. For (0,0)-(2,2) against (0,2)-(2,0): d
     * is -8, ua is 0.5, giving (1,1). Parallel or collinear segments return false.
     */
    static boolean getCrossLinePoint(PointF out,float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4){
        float d = (y4-y3)*(x2-x1) - (x4-x3)*(y2-y1);
        if (d == 0) {
            return false;
        }

        float yd = y1 - y3;
        float xd = x1 - x3;
        float ua = ((x4-x3)*yd - (y4-y3)*xd) / d;
        float ub = ((x2-x1)*yd - (y2-y1)*xd) / d;

        if (ua>= 0 && ua<= 1 && ub >= 0 && ub <= 1) {
            out.x = x1 + ua * (x2-x1);
            out.y = y1 + ua * (y2-y1);
            return true;
        }

        return false;
    }

    /**
     * 求解 点 (x, y) 到线段 (x1, y1)-(x2, y2) 的距离，垂足落在线段之外时返回 -1
     */
    static float getDistanceLine(float x, float y, float x1, float y1, float x2, float y2)
    {
        // u is the dot product of the segment direction with the vector to the point; a negative u
        // or one beyond the squared length means the foot falls outside the segment, while exactly
        // 0 or exactly the squared length give the endpoint distance. A zero-length segment has u
        // equal to 0 and returns the distance to its single point.
        float xx = x2 - x1;
        float px = x - x1;
        float yy = y2 - y1;
        float py = y - y1;
        float u = xx * px + yy * py;
        double dis;
        if (u <= 0) {
            if (u != 0) {
                return -1;
            }
            dis = Math.sqrt(px * px + py * py);
        }
        else {
            float len2 = xx * xx + yy * yy;
            if (u >= len2) {
                if (u != len2) {
                    return -1;
                }
                float dx = x - x2;
                float dy = y - y2;
                dis = Math.sqrt(dx * dx + dy * dy);
            }
            else {
                float r = u / len2;
                float dx = x - (x1 + xx * r);
                float dy = y1 + yy * r - y;
                dis = Math.sqrt(dx * dx + dy * dy);
            }
        }
        return (float) dis;
    }
    // 点 (x, y) 到 (x1, y1)-(x2, y2) 所在直线的距离
    static float getDistanceLine0(float x, float y, float x1, float y1, float x2, float y2) {
        // Projects onto the infinite line; a zero-length segment falls back to the distance to its
        // point, and a point whose projection lands on the first endpoint returns its distance to
        // that endpoint.
        float xx = x2 - x1;
        float px = x - x1;
        float yy = y2 - y1;
        float py = y - y1;
        float u = xx * px + yy * py;
        double dis;
        if (u == 0) {
            dis = Math.sqrt(px * px + py * py);
        }
        else {
            float len2 = xx * xx + yy * yy;
            if (len2 == 0) {
                float dx = x - x2;
                float dy = y - y2;
                dis = Math.sqrt(dx * dx + dy * dy);
            }
            else {
                float r = u / len2;
                float dx = x - (x1 + xx * r);
                float dy = y1 + yy * r - y;
                dis = Math.sqrt(dx * dx + dy * dy);
            }
        }
        return (float) dis;
    }

    /**
     * Skips only edges whose start coincides exactly with either endpoint; an edge ending at an
     * endpoint is still tested, but isCrossLine does not count that touch as a crossing, so
     * candidate links that share contour vertices survive.
     */
    boolean isCrossLine(float startx, float starty, float nextx, float nexty,ArrayList<TLinePoint> lastlist){
        boolean bcross = false;
        for(int i=0;i<lastlist.size();i++) {
            if ((lastlist.get(i).x!=startx||lastlist.get(i).y!=starty) && (lastlist.get(i).x!=nextx||lastlist.get(i).y!=nexty)) {
                int i2 = i + 1;
                if (i2 >= lastlist.size()) i2 = 0;
                if (isCrossLine(startx,starty,nextx,nexty, lastlist.get(i).x, lastlist.get(i).y,  lastlist.get(i2).x, lastlist.get(i2).y,false)) {
                    return true;
                }
            }
        }
        return bcross;
    }
    
    /**
     * Turn at (x1,y1) from the incoming direction to the outgoing one: the asin of the cross of
     * the unit vectors, pushed past a quarter turn when their dot is negative. A straight
     * continuation gives 0, a full reversal ±180 chosen by bInFG, and a zero-length edge 0; a
     * right-angle turn gives asin(1) before sm.r2a.
     */
    float getEdgeAngle(float x,float y,float x1,float y1,float x2,float y2,boolean bInFG){
        float v1x=x1-x,v1y=y1-y;
        float v2x=x2-x1,v2y=y2-y1;
        float len1 = sm.getLength(v1x,v1y);
        float len2 = sm.getLength(v2x,v2y);
        if (len1==0||len2==0) return 0;
        v1x = v1x/len1; v1y=v1y/len1;
        v2x = v2x/len2; v2y=v2y/len2;
        float crossv = sm.cross2D(v1x, v1y, v2x, v2y);
        float dotv = sm.dot2d(v1x, v1y, v2x, v2y);
        if (crossv==0){
            return dotv<0?(bInFG?180:-180):0;
        }
        float a  = (float)Math.asin(sa.clamp(crossv,-1,1));
        if (Float.isNaN(a)){
            sa.dbg();
        }
        if (dotv<0){
            float PI = 3.1415925f;
            a= ((crossv<0)?(-PI):PI)-a;
        }
        return sm.r2a(a);
    }
    int getTrangleDir(float x1, float y1,
                      float x2, float y2,
                      float x3, float y3)                             //获得三角形的方向,小于0 是 逆时针方向，大于0 是顺时针方向
    {
        float d1 = cross(x1, y1, x2, y2, x3, y3);
        if (d1 == 0)
            return 0;                                                   //三点成一线
        return (d1 > 0) ? 1 : -1;
    }
    /**
     * Both overloads only read the three vertex coordinates, so 2D triangles and the xy of 3D
     * triangles share one orientation rule.
     */
    int getTrangleDir(TShapeTrangle t) {
        return getTrangleDir(t.x1, t.y1, t.x2, t.y2, t.x3, t.y3);
    }

    int getTrangleDir(TShapeTrangle3 t) {
        return getTrangleDir(t.x1, t.y1, t.x2, t.y2, t.x3, t.y3);
    }

	/**
	 * Draws the outline and every inner line as closed polylines, four floats per segment in the
	 * shared buffer; inner lines start at index 1 because index 0 is the outline drawn first.
	 * Nothing is drawn before checkCanvas has created the canvas.
	 */
	void drawsp(TShapeInfo sp,boolean isnew){
		sp.outline.plist.size();
		if (mCanvas==null){
			return;
		}
		mPaint.setColor(Color.rgb(0xff,0x00,0xff));
		float buf[]=sm.getFloatBuf();
		if (sp.outline.plist.size()>0){
			for (int i=0;i<sp.outline.plist.size();i++){
				buf[i*4+0]=sp.outline.plist.get(i).x;
				buf[i*4+1]=sp.outline.plist.get(i).y;
				if (i==sp.outline.plist.size()-1){
					buf[i*4+2]=sp.outline.plist.get(0).x;
					buf[i*4+3]=sp.outline.plist.get(0).y;
				}else {
					buf[i*4+2]=sp.outline.plist.get(i+1).x;
					buf[i*4+3]=sp.outline.plist.get(i+1).y;
				}
			}
			mCanvas.drawLines(buf, 0, sp.outline.plist.size()*4, mPaint);
		}
		
		for (int i=1;i<sp.lines.size();i++){
			sp.lines.get(i);
			for (int i2=0;i2<sp.lines.get(i).plist.size();i2++){
				buf[i2*4+0]=sp.lines.get(i).plist.get(i2).x;
				buf[i2*4+1]=sp.lines.get(i).plist.get(i2).y;
				if (i2==sp.lines.get(i).plist.size()-1){
					buf[i2*4+2]=sp.lines.get(i).plist.get(0).x;
					buf[i2*4+3]=sp.lines.get(i).plist.get(0).y;
				}else {
					buf[i2*4+2]=sp.lines.get(i).plist.get(i2+1).x;
					buf[i2*4+3]=sp.lines.get(i).plist.get(i2+1).y;
				}
			}
			mCanvas.drawLines(buf, 0, sp.lines.get(i).plist.size()*4, mPaint);
		}	
	}
	/**
	 * Draws each triangle's three edges as a closed path in the shared buffer.
	 */
	void drawspTrangle(TShapeInfo sp){
		mPaint.setColor(Color.rgb(0xff,0xff,0));
		for (int i=0;i<sp.tlist.size();i++){
			sm.makeBufMoveTo(sp.tlist.get(i).x1, sp.tlist.get(i).y1);
			sm.makeBufLineTo(sp.tlist.get(i).x2, sp.tlist.get(i).y2);
			sm.makeBufLineTo(sp.tlist.get(i).x3, sp.tlist.get(i).y3);
			sm.makeBufLineTo(sp.tlist.get(i).x1, sp.tlist.get(i).y1);
			mCanvas.drawLines(sm.getFloatBuf(), 0,12, mPaint);
		}
	}

	/**
	 * Builds a fixed two-triangle quad with per-vertex colours once and keeps it in mMesh, then
	 * draws it with the camera placed on the z axis.
	 */
	void testdrawMesh(){
		if (mMesh==null){
			mMesh=new McvMesh();
			mMesh.setVcount(6);
			McvMesh m1=mMesh;
			m1.setvertex(0, 5f, 5f, 0, 0.0f, 0.0f);
			m1.setvertex(1, 0f, 5f, 0, 1.0f, 0.0f);
			m1.setvertex(2, 0f, 0f, 0, 0.0f, 1.0f);
			
			m1.setvertex(3, 5f, 5f, 0, 0.0f, 0.0f);
			m1.setvertex(4, 0f, 0f, 0, 0.0f, 1.0f);
			m1.setvertex(5, 5f, 0f, 0, 1.0f, 1.0f);
			
			m1.setcolor(0, 0xff0000ff);
			m1.setcolor(1, 0xffff0000);
			m1.setcolor(2, 0xff00ff00);
			
			m1.setcolor(3, 0xff0000ff);
			m1.setcolor(4, 0xff00ff00);
			m1.setcolor(5, 0xff000000);
			m1.updatevbuf();
		}
		g.getPlayer().getMcvRender().getCamera().setLook(0.0f, 0.0f, -25.0f, 0.0f, 0.0f, 0.0f);
		g.getPlayer().getMcvRender().drawMesh(0, mMesh, null, 0, null, null, 1.0f, 0, null, 1, 0.95f, 1f, -1,0.0f);
	}

	/**
	 * Builds the mesh from m_shapelist, which calcLine must have filled. roleHeight 0 (height
	 * above 0 and sideMode not 1) also emits the bottom and side walls. deep > 0 adds a bevel:
	 * HeightMapCount rings from calcHeightMap give inset targets, and a second triangulation of
	 * the inset contours forms the top. side_tex and line_tex are passed through to the vertex
	 * writers. Returns null when there are no shapes or no triangles.
	 */
	public McvMesh createMesh(float height,int side_tex,int line_tex,float scale,float smooth,int deep,float deep_height,int HeightMapCount,int sideMode,int top_side){
		McvMesh ret=new McvMesh();
		//为0时输出底面和侧面
		int roleHeight;
		if (!(height<=0)&&sideMode!=1){
			roleHeight=0;
		}else {
			roleHeight=1;
		}
		ArrayList<TShapeInfo> tris=m_shapelist;
		if (tris==null||tris.size()==0){
			return null;
		}
		int edgeMode=top_side==1?1:2;
		if (deep==0){
			deep_height=0;
		}
		float bottomZ;
		float topZ;
		// With a bevel the top rises by deep_height. sideMode 2 also lifts the bottom and stacks a
		// second bevel: height 20 and deep_height 1.5 give bottomZ 1.5, bevel base 21.5 and topZ
		// 23.
		if (deep>0){
			topZ=height+deep_height;
			if (sideMode==2){
				bottomZ=deep_height+0.0f;
				height=topZ;
				topZ+=deep_height;
			}else {
				bottomZ=0;
			}
		}else {
			topZ=height;
			bottomZ=0;
		}
		if (deep>0&&HeightMapCount>0){
			calcHeightMap(HeightMapCount);
		}
		// Line indices and snapped points must be current before the bevel targets and the
		// triangulation read them.
		for (int i=0;i<m_shapelist.size();i++){
			m_shapelist.get(i).refreshLineIndex();
			m_shapelist.get(i).marginPointAllLine();
		}
		if (deep>0&&HeightMapCount>0){
			zoomLine(HeightMapCount,height,topZ);
		}else {
			// Without a bevel every target equals its point, so zoom later leaves the contours
			// unchanged.
			for (int i=0;i<m_shapelist.size();i++){
				m_shapelist.get(i).clearmaxmoved();
			}
		}
		calcpass=1;
		calcFace();
		int topcount=0;
		int trianglecount=0,linecount=0;
		int zptricount=0;
		// Counts triangles so the vertex buffer can be sized up front: top faces (sideMode 0 or
		// 1), bottom faces, two per contour segment for side walls, and bevel triangles, doubled
		// for the mirrored copy in sideMode 2. The top is left out when deep > 0 because the
		// second pass adds it through resize.
		for (int i=0;i<m_shapelist.size();i++){
			if (sideMode==0||sideMode==1){
				topcount+=m_shapelist.get(i).tlist.size();
			}
			if (roleHeight==0){
				if (sideMode!=2){
					trianglecount+=m_shapelist.get(i).tlist.size();
				}
				for (int i2=0;i2<m_shapelist.get(i).lines.size();i2++){
					linecount+=m_shapelist.get(i).lines.get(i2).plist.size();
				}
			}
			if (sideMode==2){
				zptricount+=m_shapelist.get(i).zlist.size()*2;
			}else {
				zptricount+=m_shapelist.get(i).zlist.size();
			}
		}
		ret.setVcount(((deep>0?0:topcount)+trianglecount+linecount*2+zptricount)*3);
		float minx=0f;
		float miny=0f;
		float maxx=0f;
		float maxy=0f;
		boolean load_point=false;
		// The xy bounds come from the first-pass triangles only; bevel and inset vertices lie
		// within the contour area.
		for (int i=0;i<m_shapelist.size();i++){
			TShapeInfo sl=m_shapelist.get(i);
			for (int i2=0;i2<sl.tlist.size();i2++){
				TShapeTrangle t=sl.tlist.get(i2);
				if (load_point==false){
					minx=Math.min(t.x1,Math.min(t.x2,t.x3));
					miny=Math.min(t.y1,Math.min(t.y2,t.y3));
					maxx=Math.max(t.x1,Math.max(t.x2,t.x3));
					maxy=Math.max(t.y1,Math.max(t.y2,t.y3));
					load_point=true;
				}else {
					if (t.x1<minx){
						minx=t.x1;
					}
					if (t.x2<minx){
						minx=t.x2;
					}
					if (t.x3<minx){
						minx=t.x3;
					}
					if (t.y1<miny){
						miny=t.y1;
					}
					if (t.y2<miny){
						miny=t.y2;
					}
					if (t.y3<miny){
						miny=t.y3;
					}
					if (t.x1>maxx){
						maxx=t.x1;
					}
					if (t.x2>maxx){
						maxx=t.x2;
					}
					if (t.x3>maxx){
						maxx=t.x3;
					}
					if (t.y1>maxy){
						maxy=t.y1;
					}
					if (t.y2>maxy){
						maxy=t.y2;
					}
					if (t.y3>maxy){
						maxy=t.y3;
					}
				}
			}
		}
		if (load_point==false){
			return null;
		}
		
		ret.mBounds.set(minx, miny, maxx, maxy);
		ret.initSave(true);
		int z_hasAdd=0;
		for (int i=0;i<m_shapelist.size();i++){
			TShapeInfo sl=m_shapelist.get(i);
			//顶面
			if (deep==0&&sideMode!=2){
				for (int i2=0;i2<sl.tlist.size();i2++){
					if (i2==3){
						sa.dbg();
					}
					// The top repeats each triangle's vertex order at z equal to height, while the
					// bottom below writes 3, 2, 1 so it faces the opposite way.
					ret.saveVertex(sl.tlist.get(i2).x1, sl.tlist.get(i2).y1, height, side_tex, 1);
					ret.saveVertex(sl.tlist.get(i2).x2, sl.tlist.get(i2).y2, height, side_tex, 1);
					ret.saveVertex(sl.tlist.get(i2).x3, sl.tlist.get(i2).y3, height, side_tex, 1);
					z_hasAdd+=3;
				}
			}
			if (roleHeight==0){
				//底面, 顶点反序
				if (sideMode!=2){
					for (int i2=0;i2<sl.tlist.size();i2++){
						ret.saveVertex(sl.tlist.get(i2).x3, sl.tlist.get(i2).y3, bottomZ, side_tex, 3);
						ret.saveVertex(sl.tlist.get(i2).x2, sl.tlist.get(i2).y2, bottomZ, side_tex, 3);
						ret.saveVertex(sl.tlist.get(i2).x1, sl.tlist.get(i2).y1, bottomZ, side_tex, 3);
						z_hasAdd+=3;
					}
				}
				for (int i2=0;i2<sl.lines.size();i2++){
					sl.lines.get(i2).plist.size();
				}
				//侧面: 每条线的每一段输出两个三角形
				for (int i2=0;i2<sl.lines.size();i2++){
					TShapeLine tl=sl.lines.get(i2);
					for (int i3=0;i3<tl.plist.size();i3++){
						int find2=i3+1;
						if (find2>=tl.plist.size()){
							find2=0;
						}
						// saveEdgeFace writes one wall quad as two triangles between height and
						// bottomZ, hence 6 added vertices per segment; the index wraps so the last
						// point joins the first.
						ret.saveEdgeFace(tl.plist.get(i3).x, tl.plist.get(i3).y, tl.plist.get(find2).x,
								tl.plist.get(find2).y, height, bottomZ, line_tex, edgeMode);
						z_hasAdd+=6;
					}
				}
			}
		}
		for (int i=0;i<m_shapelist.size();i++){
			TShapeInfo sl=m_shapelist.get(i);
			for (int i2=0;i2<sl.zlist.size();i2++){
				TShapeTrangle3 zlist_i2=sl.zlist.get(i2);
				ret.saveVertex(zlist_i2.x1, zlist_i2.y1, zlist_i2.z1, side_tex, 1);
				ret.saveVertex(zlist_i2.x2, zlist_i2.y2, zlist_i2.z2, side_tex, 1);
				ret.saveVertex(zlist_i2.x3, zlist_i2.y3, zlist_i2.z3, side_tex, 1);
				z_hasAdd+=3;
			}
		}
		if (sideMode==2){
			//向下翻转的z面
			for (int i=0;i<m_shapelist.size();i++){
				TShapeInfo sl=m_shapelist.get(i);
				for (int i2=0;i2<sl.zlist.size();i2++){
					TShapeTrangle3 zlist_i2=sl.zlist.get(i2);
					// Mirrors each bevel vertex about the bevel base onto the underside: with base
					// 21.5 and bottomZ 1.5, z 23 maps to 0.
					ret.saveVertex(zlist_i2.x1, zlist_i2.y1, bottomZ-(zlist_i2.z1-height), side_tex, 1);
					ret.saveVertex(zlist_i2.x2, zlist_i2.y2, bottomZ-(zlist_i2.z2-height), side_tex, 1);
					ret.saveVertex(zlist_i2.x3, zlist_i2.y3, bottomZ-(zlist_i2.z3-height), side_tex, 1);
					z_hasAdd+=3;
				}
			}
		}
		// Moves every contour onto its inset targets and triangulates again (calcpass 2); these
		// triangles form the flat top at topZ, plus a flat face at z 0 in sideMode 2.
		if (deep>0){
			for (int i=0;i<m_shapelist.size();i++){
				m_shapelist.get(i).zoom(HeightMapCount);
			}
			int vcount=ret.getVcount();
			if (isdebug){
				sa.dbg("=============pass 2=========================");
			}
			calcpass=2;
			calcFace();
			int tcount=0;
			for (int i=0;i<m_shapelist.size();i++){
				tcount+=m_shapelist.get(i).tlist.size();
			}
			ret.resize(vcount+(sideMode==2?tcount*2:tcount)*3);
			for (int i=0;i<m_shapelist.size();i++){
				TShapeInfo sl=m_shapelist.get(i);
				for (int i2=0;i2<sl.tlist.size();i2++){
					TShapeTrangle t=sl.tlist.get(i2);
					ret.saveVertex(t.x1, t.y1, topZ, side_tex, 1);
					ret.saveVertex(t.x2, t.y2, topZ, side_tex, 1);
					ret.saveVertex(t.x3, t.y3, topZ, side_tex, 1);
					z_hasAdd+=3;
				}
			}
			if (sideMode==2){
				for (int i=0;i<m_shapelist.size();i++){
					TShapeInfo sl=m_shapelist.get(i);
					for (int i2=0;i2<sl.tlist.size();i2++){
						TShapeTrangle t=sl.tlist.get(i2);
						ret.saveVertex(t.x1, t.y1, 0.0f, side_tex, 1);
						ret.saveVertex(t.x2, t.y2, 0.0f, side_tex, 1);
						ret.saveVertex(t.x3, t.y3, 0.0f, side_tex, 1);
						z_hasAdd+=3;
					}
				}
			}
		}
		
		// Shifts each written vertex by half the bounds width and height and half the depth,
		// scales, then sets the box to plus or minus half the scaled size before normals are
		// computed and smoothed.
		float depth=topZ-0.0f;
		float w2=ret.mBounds.width()/2;
		float h2=ret.mBounds.height()/2;
		float z2=depth/2;
		//移到中心
		for (int i=0;i<z_hasAdd;i++){
			ret.move(i, -w2, -h2, -z2);
		}
		ret.doscale(scale);
		w2=ret.mBounds.width()/2;
		h2=ret.mBounds.height()/2;
		z2=depth*scale/2;
		ret.bound_p1.set(-w2,-h2,-z2);
		ret.bound_p2.set(w2, h2, z2);
		ret.calcNormal();
		ret.smoothNormal(smooth);
		ret.updatevbuf();
		sa.dbg("OK mesh fcount=%d",ret.getVcount()/3);
		return ret;
	}

	//按正弦曲线在 zBase 和 zPeak 之间插值
	float cutZ(float pos,float zPeak,float zBase){
		// Half a sine period over pos 0..1: pos 0 and 1 give zBase, pos 0.5 gives zPeak.
		return zBase+(float)Math.sin(pos*3.1415925f)*(zPeak-zBase);
	}

	//把三角形从尖端向对边切成 step 层, 返回输出到 cuts 的三角形个数
	int cutTrangle(TShapeTrangle t,int step,TShapeTrangle3 cuts[],float zPeak,float zBase,
			ArrayList<TShapeTrangle3> addlist){
		// Slices a triangle into step layers from the vertex opposite the selected edge towards
		// that edge, heights following cutZ. The first layer is one triangle and each further
		// layer two, so step 3 yields 5; cuts must hold at least 2*step-1 preallocated triangles.
		// When addlist is given, flagged edges that meet the tip also get side triangles fanning
		// from the tip.
		if (addlist!=null){
			addlist.clear();
		}
		// Edge k runs from vertex k to the next one, so the tip is the remaining vertex, with A
		// the tip-to-a side and B the b-to-tip side.
		int sel=t.selectEdge();
		float ax,ay,bx,by,tipx,tipy;
		boolean edgeA,edgeB;
		if (sel==1){
			tipx=t.x3;
			tipy=t.y3;
			ax=t.x1;
			ay=t.y1;
			bx=t.x2;
			by=t.y2;
			edgeB=t.isEdge2;
			edgeA=t.isEdge3;
		}else if (sel==2){
			tipx=t.x1;
			tipy=t.y1;
			ax=t.x2;
			ay=t.y2;
			bx=t.x3;
			by=t.y3;
			edgeA=t.isEdge1;
			edgeB=t.isEdge3;
		}else {
			tipx=t.x2;
			tipy=t.y2;
			ax=t.x3;
			ay=t.y3;
			bx=t.x1;
			by=t.y1;
			edgeB=t.isEdge1;
			edgeA=t.isEdge2;
		}
		if (addlist==null){
			edgeB=false;
			edgeA=false;
		}
		float dstep=1.0f/step;
		cuts[0].x1=tipx;
		cuts[0].y1=tipy;
		cuts[0].z1=cutZ(0.0f,zPeak,zBase);
		float pos=dstep+0.0f;
		float dax=ax-tipx;
		float pax=dax*pos+tipx;
		float day=ay-tipy;
		float pay=day*pos+tipy;
		float dbx=bx-tipx;
		float pbx=tipx+dbx*pos;
		float dby=by-tipy;
		float pby=tipy+dby*pos;
		float z=cutZ(pos,zPeak,zBase);
		cuts[0].x2=pax;
		cuts[0].y2=pay;
		cuts[0].z2=z;
		cuts[0].x3=pbx;
		cuts[0].y3=pby;
		cuts[0].z3=z;
		int count=1;
		for (int i=1;i<step;i++){
			pos+=dstep;
			float nax=tipx+dax*pos;
			float nay=tipy+day*pos;
			float nbx=tipx+dbx*pos;
			float nby=tipy+dby*pos;
			float nz=cutZ(pos,zPeak,zBase);
			cuts[count].x1=pbx;
			cuts[count].y1=pby;
			cuts[count].z1=z;
			cuts[count].x2=pax;
			cuts[count].y2=pay;
			cuts[count].z2=z;
			cuts[count].x3=nax;
			cuts[count].y3=nay;
			cuts[count].z3=nz;
			count++;
			cuts[count].x1=pbx;
			cuts[count].y1=pby;
			cuts[count].z1=z;
			cuts[count].x2=nax;
			cuts[count].y2=nay;
			cuts[count].z2=nz;
			cuts[count].x3=nbx;
			cuts[count].y3=nby;
			cuts[count].z3=nz;
			count++;
			if (edgeA){
				TShapeTrangle3 side=new TShapeTrangle3();
				side.set(cuts[0].x1, cuts[0].y1, cuts[0].z1, pax, pay, z, nax, nay, nz);
				addlist.add(side);
			}
			if (edgeB){
				TShapeTrangle3 side=new TShapeTrangle3();
				side.set(cuts[0].x1, cuts[0].y1, cuts[0].z1, pbx, pby, z, nbx, nby, nz);
				addlist.add(side);
			}
			pby=nby;
			z=nz;
			pax=nax;
			pbx=nbx;
			pay=nay;
		}
		return count;
	}

    /**
     * Paints the ring map: ring 0 foreground white, background black, other rings cycling through
     * five colours by ring number; needs the canvas from checkCanvas.
     */
    void drawstep(){
    	if (m_bufstep==0)  return;
    	int[] buffer = new int[m_imgw*m_imgh];
        int size=m_imgw*m_imgh;
        int[]color=new int[]{
        		0xff888888,//灰色
        		0xffff0000,
        		0xff00ff00,
        		0xff0000ff,
        		0xffffff00,
        };
        for (int i=0;i<size;i+=1){	
        	int step=getPointStep(i);
        	int clr = 0xff << 24;
            if (step==0){
            	if (isPointTag(i,1)){
                    clr|=0x00ffffff;
                }
            }else{ 	
            	clr=color[step%color.length];
            }
            buffer[i]=clr;
        }
        Bitmap map = Bitmap.createBitmap(m_imgw, m_imgh, Bitmap.Config.ARGB_8888);
    	map.setPixels(buffer, 0, m_imgw, 0, 0, m_imgw, m_imgh);
        mCanvas.drawBitmap(map,0,0,null);
    }


    //求出step步长图
    void calcHeightMap(int step) {
        // Ring 1 is every foreground pixel that is not interior, including hole edges; each
        // further ring is an 8-neighbour breadth-first step into unvisited foreground, up to step
        // rings. Pixels never reached keep ring 0. s is raised before a ring is tried, so when the
        // fill runs out early m_bufstep ends one above the last ring written.
        clearfilltag();
        int xx, yy, xt = m_imgw, yt = m_imgh;
        cline1count = 0;
        for (yy = 0; yy < m_imgh; yy++) {
            for (xx = 0; xx < m_imgw; xx++) {
                int xy = yy * m_imgw + xx;
                //只填充第一边外轮廓 不要管啥内点不内点
                if (isPointTag(xy, 1) && (getPointType(xy) != TPointType.emPointIn)) {
                    cline1x[cline1count] = xx;
                    cline1y[cline1count] = yy;
                    cline1count++;
                    m_fillbuf[yy * m_imgw + xx] = 1;
                    setPointStep(xx, yy, 1);
                }
            } //end for xx
        } //end yy

        int s = 1;
        if (1 < step) {
            do {
                s++;
                {
                    cline2count = 0;

                    //收集可以填充的点
                    for (int i = 0; i < cline1count; i++) {
                        for (int j = 0; j < 8; j++) {
                            xx = cline1x[i] + cxy[j].x;
                            yt = cline1y[i] + cxy[j].y;
                            //越界
                            if (xx < 0 || yt < 0 || xx >= m_imgw || yt >= m_imgh) {
                                continue;
                            }
                            //已经填充
                            if (m_fillbuf[yt * m_imgw + xx] != 0) {
                                continue;
                            }
                            if (isPointTag(xx, yt, 1)) {
                                m_fillbuf[yt * m_imgw + xx] = 1;
                                cline2x[cline2count] = xx;
                                cline2y[cline2count] = yt;
                                setPointStep(xx, yt, s);
                                cline2count++;
                            }
                        }
                    }


                    if (cline2count == 0) {
                        break;
                    }

                    cline1count = cline2count;

                    for (int i = 0; i < cline1count; i++) {
                        cline1x[i] = cline2x[i];
                        cline1y[i] = cline2y[i];
                    }
                } //end loop
            } while (s < step); //end line
        }
        m_bufstep = s;
    }



    /**
     * Triangulates every shape in turn and drops triangles with a near-zero edge; calcpass must be
     * set by the caller first.
     */
    public void calcFace() {
        sa.dbg("----------sp=%d---------", m_shapelist.size());
        int cnt = 0;
        for (int i = 0; i < m_shapelist.size(); i++) {
            if (isdebug) sa.dbg("========sp[%d] begin============================", i);
            calcTrangleShape(m_shapelist.get(i));
            m_shapelist.get(i).removeBadTrangle();
            cnt += m_shapelist.get(i).tlist.size();
            if (isdebug) sa.dbg("========sp[%d] end============================", i);
        }

        sa.dbg("ok t=%d",cnt);
        return;
    }

    /**
     * True when the candidate segment properly crosses any accepted link of the current shape.
     */
    boolean isCrossLinks(TLinePoint pp1, TLinePoint pp2) {
        for (int i = 0; i < m_links.size(); i++) {
            if (m_links.get(i).isCross(pp1, pp2)) {
                return true;
            }
        }
        return false;
    }


    void printspline(TShapeInfo spx) {
        sa.ps("splines = %d", spx.lines.size());
        for (int i = 0; i < spx.lines.size(); i++) {
            sa.dbg("sp line[%d] %s outline=%b", i, spx.lines.get(i).isnew ? "NEW" : "", spx.lines.get(i).isoutline);
            spx.lines.get(i).printline();
        }
    }

    /**
     * Triangulation of one shape. It resets triangles and candidate links, splits self-crossing
     * lines, then checkLink gives each contour point candidate diagonals that stay inside its
     * angle, over foreground and clear of contour edges. doSelectLinks keeps a non-crossing
     * subset, and three passes turn links into triangles, each link serving at most two. Finally
     * degenerate triangles are removed and the rest oriented alike.
     */
    void calcTrangleShape(TShapeInfo spx) {
        m_sp = spx;
        clearCalcFace(m_sp);
        int i, j;
        m_sp.refreshIndex();

        TShapeLine line;

        // A single line of exactly 3 points becomes one triangle; with fewer points the shape gets
        // none.
        if (m_sp.lines.size() == 1 && m_sp.lines.get(0).plist.size() <= 3) {
            //简单的启用
            if (m_sp.lines.get(0).plist.size() == 3) {
                m_sp.addTrangle(m_sp.lines.get(0).plist.get(0), m_sp.lines.get(0).plist.get(1), m_sp.lines.get(0).plist.get(2));
            }
            return;
        }

        if (isdebug) printspline(m_sp);
        //继续

        if (calcpass == 2) sa.dbg();

        m_links.clear();

        checkLineCross(m_sp);

        TShapeLine line2;
        TLinePoint p1, p2, p21, p22;
        //形成简单三角
        for (i = m_sp.lines.size() - 1; i >= 0; i--) {
            line2 = m_sp.lines.get(i);
            // Three-point outline lines are already triangles, so they are added directly.
            if (line2.plist.size() == 3 && line2.isoutline) {
                m_sp.addTrangle(line2.plist.get(0), line2.plist.get(1), line2.plist.get(2));
            }
        }

        m_sp.refreshLineIndex();
        m_sp.calcAngleDir(false);

        checkLine(m_sp);

        if (calcpass == 2) sa.dbg();

        TLinePoint p;
        //把所有的点连起来
        for (i = 0; i < m_sp.lines.size(); i++) {
            line = m_sp.lines.get(i);
            for (j = 0; j < line.plist.size(); j++) {
                p = line.plist.get(j);
                if (j == 76 && p.isLink(line, 119)) sa.dbg();
                checkLink(m_sp, p);
                if (j == 76 && p.isLink(line, 119)) sa.dbg();
            }
        }

        //裁剪重复的连线
        doSelectLinks(m_sp);

        if (isdebug) printlinks();


        // Parallel to m_links; a link retires when it reaches 2, since an interior diagonal
        // borders exactly two triangles.
        int[] linkcount = new int[m_links.size()];
        int index1, index2;

        //用2条边形成三角
        for (index1 = 0; index1 < m_links.size(); index1++) {
            if (m_links.get(index1).isdel) {
                continue;
            }

            TLink link = m_links.get(index1);
            p1 = link.p1.getPrevPoint();
            p2 = link.p1.getNextPoint();
            p21 = link.p2.getPrevPoint();
            p22 = link.p2.getNextPoint();

            //找2个点一样的

            for (index2 = 0; index2 < m_links.size(); index2++) {
                if (index2 == index1) {
                    continue;
                }

                TLink link2 = m_links.get(index2);

                if (link2.isdel) {
                    continue;
                }

                // Two live links sharing an endpoint form a triangle when the far end of the
                // second link is a contour neighbour of either end of the first, because the third
                // side is then a contour edge. addTrangle rejects duplicates, so the counters only
                // grow for new triangles.
                if (link2.p1 == link.p1 || link2.p2 == link.p2 || link2.p1 == link.p2 || link2.p2 == link.p1) {
                    if (link2.p1 == p1 || link2.p1 == p2 || link2.p1 == p21 || link2.p1 == p22) {
                        if (m_sp.addTrangle(link.p1, link.p2, link2.p1)) {
                            if (index1 == 55 || index2 == 55) {
                                sa.dbg();
                            }
                            linkcount[index1]++;
                            linkcount[index2]++;
                        }
                    }
                    if (link2.p2 == p1 || link2.p2 == p2 || link2.p2 == p21 || link2.p2 == p22) {
                        if (m_sp.addTrangle(link.p1, link.p2, link2.p2)) {
                            if (index1 == 55 || index2 == 55) {
                                sa.dbg();
                            }

                            linkcount[index1]++;
                            linkcount[index2]++;
                        }
                    }
                }
                if (linkcount[index2] == 2) {
                    m_links.get(index2).isdel = true;
                }
                if (linkcount[index1] == 2) {
                    m_links.get(index1).isdel = true;
                    break;
                }
            }
        }

        sa.dbg();


        //修复2边的
        for (index1 = 0; index1 < m_links.size(); index1++) {
            if (m_links.get(index1).isdel) {
                continue;
            }
            if (calcpass == 2 && index1 == 45) {
                sa.dbg();
            }
            TLink link = m_links.get(index1);

            p1 = link.p1.getPrevPoint();
            p2 = link.p1.getNextPoint();
            p21 = link.p2.getPrevPoint();
            p22 = link.p2.getNextPoint();
            if (p1.isSamePosition(p21) || p1.isSamePosition(p22)) {
                if (m_sp.addTrangle(link.p1, link.p2, p1)) {
                    linkcount[index1]++;
                    if (linkcount[index1] == 2) {
                        link.isdel = true;
                        continue;
                    }
                }
            }
            // When the previous and next neighbours of link.p1 coincide, the second test would
            // only repeat the first, so it is skipped.
            if (p2.isSamePosition(p1)) {
                continue;
            }

            if (p2.isSamePosition(p21) || p2.isSamePosition(p22)) {
                if (m_sp.addTrangle(link.p1, link.p2, p2)) {
                    linkcount[index1]++;
                    if (linkcount[index1] == 2) {
                        link.isdel = true;
                        continue;
                    }
                }
            }

        }


        TLink link2;
        //这时可能剩余几个边,可以继续尝试把三角形补起来
        for (index1 = 0; index1 < m_links.size(); index1++) {
            if (m_links.get(index1).isdel) {
                continue;
            }

            TLink link = m_links.get(index1);

            for (index2 = 0; index2 < m_links.size(); index2++) {
                if (m_links.get(index2).isdel || index2 == index1) {
                    continue;
                }

                link2 = m_links.get(index2);

                int index3;
                // A chain of two live links plus a third live link back to the start, found by
                // findLinks, closes a triangle; all three links have their counters raised.
                if (link2.p1 == link.p2) {
                    index3 = findLinks(link2.p2, link.p1, true);
                    if (index3 >= 0 && m_sp.addTrangle(link.p1, link.p2, link2.p2)) {
                        linkcount[index1]++;
                        if (linkcount[index1] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            link.isdel = true;
                        }
                        linkcount[index2]++;
                        if (linkcount[index2] == 2) {
                            if (index2 == 55) {
                                sa.dbg();
                            }
                            link2.isdel = true;
                        }
                        linkcount[index3]++;
                        if (linkcount[index3] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            m_links.get(index3).isdel = true;
                        }
                        continue;
                    }
                }


                if (link2.p1 == link.p1) {
                    index3 = findLinks(link2.p2, link.p2, true);
                    if (index3 >= 0 && m_sp.addTrangle(link.p1, link.p2, link2.p2)) {
                        linkcount[index1]++;
                        if (linkcount[index1] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            link.isdel = true;
                        }
                        linkcount[index2]++;
                        if (linkcount[index2] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            link2.isdel = true;
                        }
                        linkcount[index3]++;
                        if (linkcount[index3] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            m_links.get(index3).isdel = true;
                        }
                    }
                }
            }

        }


        // Links still live at this point are left without a triangle; they are only counted for
        // logging.
        int linkbadcnt = 0;
        for (i = 0; i < m_links.size(); i++) {
            if (!m_links.get(i).isdel) {
                TLink link = m_links.get(i);
                if (isdebug) sa.dbg("[%d]cf:found bad link[%d] %.0f,%.0f -- %.0f,%.0f ", linkbadcnt, i, link.p1.x, link.p1.y, link.p2.x, link.p2.y);
                linkbadcnt++;
            }
        }

        //检查三角的方向

        int kk;
        // Runs backwards so removals do not skip entries; collapsed and collinear triangles are
        // removed and clockwise ones flipped, so the remaining triangles share one winding.
        for (i = m_sp.tlist.size() - 1; i >= 0; i--) {
            if (m_sp.tlist.get(i).isCollapse()) {
                m_sp.tlist.remove(i);
                continue;
            }
            kk = getTrangleDir(m_sp.tlist.get(i));
            if (kk == 0) {
                sa.dbg("Found bad trangle  delete it!");
                m_sp.tlist.get(i).printTrangle(i);
                m_sp.tlist.remove(i);
            } else if (kk > 0) {
                m_sp.tlist.get(i).invert();
            }
        }


        sa.dbg("ok, tcount=" + spx.tlist.size());
        if (isdebug) {
            m_sp.printTrangle();
        }
        return;
    }
    /**
     * Logs every link with its endpoints and retired flag.
     */
    void printlinks() {
        int i;
        TLink l;
        for (i = 0; i < m_links.size(); i++) {
            l = m_links.get(i);
            sa.ps("link[%d] %.0f,%.0f-%.0f,%.0f  isdel=%b", i, l.p1.x, l.p1.y, l.p2.x, l.p2.y, l.isdel);
        }
    }

    /**
     * Link selection uses the distance-and-facing strategy of doSelectLinks_dmin_a.
     */
    private void doSelectLinks(TShapeInfo spx) {
        doSelectLinks_dmin_a(spx);
        return;
    }


    /**
     * Repeats passes over all contour points; for each point, candidates that cross accepted links
     * are removed from both ends and the shortest remaining one is accepted and removed from both
     * candidate lists. Passes stop once one accepts nothing. Since k runs downward, removing an
     * entry below jj shifts jj down by one.
     */
    private void doSelectLinks_dmin(TShapeInfo spx) {

        int i, j, k;
        boolean isok = false;

        TLink link;
        TLinePoint p1,p2;
        float x,y,x2,y2;
        float dd;
        int jj;
        float mindis;
        do {
            isok = false;

            //以最小距离优先
            for (i = 0; i < spx.lines.size(); i++) {
                for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                    p1 = spx.lines.get(i).plist.get(j);
                    jj = -1;
                    mindis = -1;

                    for (k = p1.links.size() - 1; k >= 0; k--) {
                        p2 = p1.links.get(k);
                        //如果与已经产生的线相交
                        if (isCrossLinks(p1, p2)) {
                            if (jj > k) {
                                jj--;
                            }
                            p1.removeLink(p2);
                            p2.removeLink(p1);
                            continue;
                        }

                        x = p1.x;
                        y = p1.y;
                        x2 = p2.x;
                        y2 = p2.y;
                        dd = sm.getLength2(x, y, x2, y2);

                        if (mindis == -1 || dd < mindis) {
                            jj = k;
                            mindis = dd;
                        }
                    }

                    if (jj >= 0) {
                        p2 = p1.links.get(jj);
                        link = new TLink(p1, p2);
                        m_links.add(link);

                        p1.removeLink(p2);
                        p2.removeLink(p1);
                        isok = true;
                    }

                }
            }
        } while (isok);
    }

    /**
     * Like doSelectLinks_dmin, but also tracks ii, the candidate whose direction, divided by dd,
     * gives the largest dot with the point's outward direction jx,jy. dotmin holds that best dot
     * and dotmax that candidate's dd. Zero-length candidates only compete as shortest.
     */
    private void doSelectLinks_dmin_a(TShapeInfo spx) {
        int i, j, k;
        boolean isok = false;

        TLink link;
        TLinePoint p1,p2;
        float x,y,x2,y2;
        float dd;
        int ii,jj;
        float mindis;
        do {
            isok = false;

            //以最小距离优先
            for (i = 0; i < spx.lines.size(); i++) {
                for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                    p1 = spx.lines.get(i).plist.get(j);
                    jj = ii = -1;
                    mindis = -1;

                    float dotmax = 0f;
                    float dotmin = -100.0f;

                    for (k = p1.links.size() - 1; k >= 0; k--) {
                        p2 = p1.links.get(k);
                        //如果与已经产生的线相交
                        if (isCrossLinks(p1, p2)) {
                            if (jj > k) {
                                jj--;
                            }
                            if (ii > k) {
                                ii--;
                            }
                            p1.removeLink(p2);
                            p2.removeLink(p1);
                            continue;
                        }

                        x = p1.x;
                        y = p1.y;
                        x2 = p2.x;
                        y2 = p2.y;
                        dd = sm.getLength2(x, y, x2, y2);


                        if (mindis == -1 || dd < mindis) {
                            mindis = dd;
                            jj = k;
                        }

                        if (dd > 0) {
                            float dot = (x2 - x) / dd * p1.jx + (y2 - y) / dd * p1.jy;
                            if (dotmin == -100.0f || dot > dotmin) {
                                ii = k;
                                dotmin = dot;
                                dotmax = dd;
                            }
                        }
                    }

                    if (jj >= 0) {
                        // prefer the best-facing link when it is not much longer than the shortest one
                        if (ii >= 0 && dotmax <= mindis * 2.5f) {
                            jj = ii;
                        }
                        p2 = p1.links.get(jj);
                        if (p1.isPos(68, 51) && p2.isPos(65,39)) sa.dbg();
                        link = new TLink(p1, p2);
                        m_links.add(link);

                        p1.removeLink(p2);
                        p2.removeLink(p1);
                        isok = true;
                    }

                }
            }
        } while (isok);
    }


    /**
     * Per line and pass accepts a single link: candidates must be shorter than the best so far and
     * are ranked by facing dot, crossing candidates being removed from both ends on the way.
     * Passes repeat until a pass accepts none.
     */
    private void doSelectLinks_dmin_angle(TShapeInfo spx) {
        //先处理所有可以处理的角度
        int i, j, k;
        boolean isok = false;

        TLink link;
        TLinePoint p1,p2;
        float x,y,x2,y2;
        float dd;
        int ii,jj;
        float mindis;
        do {
            isok = false;

            for (i = 0; i < spx.lines.size(); i++) {
                //以最小距离优先
                ii = jj = -1;
                mindis = -1;
                for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                    p1 = spx.lines.get(i).plist.get(j);
                    float dotmax = -100.0f;
                    for (k = p1.links.size() - 1; k >= 0; k--) {
                        p2 = p1.links.get(k);
                        x = p1.x;
                        y = p1.y;
                        x2 = p2.x;
                        y2 = p2.y;
                        dd = sm.getLength2(x, y, x2, y2);
                        if (dd == 0) {
                            continue;
                        }
                        if (mindis != -1 && dd >= mindis) {
                            continue;
                        }

                        //如果与已经产生的线相交
                        if (isCrossLinks(p1, p2)) {
                            if (ii == j && jj > k) {
                                jj--;
                            }
                            p1.removeLink(p2);
                            p2.removeLink(p1);
                            continue;
                        }

                        //检查是否在角度内
                        float dot = (x2 - x)/dd * p1.jx + (y2 - y)/dd * p1.jy;
                        if (dotmax == -100.0f || dot > dotmax) {
                            mindis = dd;
                            ii = j;
                            jj = k;
                            dotmax = dot;
                        }
                    }
                }

                //取出找到的最小连线
                if (ii >= 0 && jj >= 0) {
                    p1 = spx.lines.get(i).plist.get(ii);
                    p2 = p1.links.get(jj);
                    link = new TLink(p1, p2);
                    m_links.add(link);
                    p1.removeLink(p2);
                    p2.removeLink(p1);
                    isok = true;
                }
            }
        } while (isok);
    }



    //找出连接的已经存在的
    int findLinks(TLinePoint p1, TLinePoint p2, boolean isnotdel) {
        // Order-insensitive search for a link between p1 and p2, returning its index or -1; with
        // isnotdel retired links are ignored.
        int i;
        for (i = 0; i < m_links.size(); i++) {
            if (isnotdel && m_links.get(i).isdel) {
                continue;
            }
            if (m_links.get(i).p1 == p1 && m_links.get(i).p2 == p2) {
                return i;
            }
            if (m_links.get(i).p1 == p2 && m_links.get(i).p2 == p1) {
                return i;
            }
        }
        return -1;
    }



    private void clearCalcFace(TShapeInfo spx) {
        // Must run before checkLink, which only appends to the per-point candidate lists; it also
        // clears bit 0 of tag on every line after the outline.
        spx.tlist.clear();

        int i,j;
        for (i = 1; i < spx.lines.size(); i++) {
            spx.lines.get(i).tag &= ~1;
        }

        //all point link clear;
        for (i = 0; i < spx.lines.size(); i++) {
            for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                spx.lines.get(i).plist.get(j).links.clear();
            }
        }
    }



    //如果p3有同位置的点
    boolean inAngleAllSamePoint(TLinePoint p1, TLinePoint p2, TShapeLine sline) {
        // For each other point of sline at exactly p1's position that carries isSame, p2 must also
        // lie inside that point's angle; returns false at the first one where it does not.
        for (int i = 0; i < sline.plist.size(); i++) {
            if (!sline.plist.get(i).isSame) {
                continue;
            }

            TLinePoint point2 = sline.plist.get(i);
            if (point2 == p1) continue;

            if (point2.x == p1.x && point2.y == p1.y ) {
                if (!isInAngle(p2, point2)) {
                    return false;
                }
            }
        } //end all

        return true;
    }


    //检查p1点所有可以连接的点
    private boolean checkLink(TShapeInfo spx, TLinePoint p1) {
        // Every point of every line is tested as a partner. Because isInAngle1 rejects points
        // already in p1.links, the same pair is not added twice when it is later visited from the
        // other end. The pair is stored on both points.
        TLinePoint point2, p1p, p1n;
        TShapeLine line;
        boolean isFound = false;
        boolean isok, isoutline;
        int i, j, k;

        //相邻的前后两点不能连接
        p1p = p1.getPrevPoint();
        p1n = p1.getNextPoint();

        if (calcpass == 2 && p1.isPos(65.0f, 39.0f)) sa.dbg();
        if (calcpass == 2 && p1.isPos(68.0f, 51.0f)) sa.dbg();


        for (i = 0; i < spx.lines.size(); i++) {
            line = spx.lines.get(i);
            for (j = 0; j < line.plist.size(); j++) {
                point2 = line.plist.get(j);

                if (p1.isPos(65.0f, 39.0f) && point2.isPos(68.0f, 51.0f)) sa.dbg();

                isoutline = p1.parent.isoutline;
                //在角度内
                if (isInAngle1(point2, p1, p1p, p1n, isoutline)) {
                    // A point shared by several contour passes needs the partner inside the angles
                    // of all copies, otherwise the link could leave the shape at one of them.
                    if (p1.isSame) {
                        isok = false;
                        for (k = 0; k < spx.lines.size(); k++) {
                            if (!inAngleAllSamePoint(p1, point2, spx.lines.get(k))) {
                                isok = true;
                                break;
                            }
                        }
                        if (isok) continue;
                    }

                    if (!spx.isCrossLines(p1.x, p1.y, point2.x, point2.y) ) {

                        if (p1.isPos(65.0f, 39.0f) && point2.isPos(68.0f, 51.0f)) sa.dbg();
                        if (p1.isPos(68.0f, 51.0f) && point2.isPos(65.0f, 39.0f)) sa.dbg();

                        p1.links.add(point2);
                        point2.links.add(p1);
                        isFound = true;
                    }

                }
            }
        }
        return isFound;
    }
	
	/**
	 * Angle test using pm's own contour neighbours and the outline flag of pm's line.
	 */
	private boolean isInAngle(TLinePoint px, TLinePoint pm) {
		return isInAngle1(px, pm
				,pm.getPrevPoint()
				,pm.getNextPoint()
				,pm.parent.isoutline
				);
	}

	/**
	 * Rejects pm itself, its neighbours, existing links and coincident points. The segment
	 * midpoint, after adding 0.4 and truncating, must be a foreground pixel: for pm (10,10) and px
	 * (13,10) that is pixel 11. Finally the turn towards px must be strictly greater than the turn
	 * towards the next contour point, and not a full reversal.
	 */
	private boolean isInAngle1(TLinePoint px, TLinePoint pm,
			TLinePoint pmprev,TLinePoint pmnext
			,boolean isoutline) {
		if(px == pm || px == pmprev || px == pmnext)
			return false;
		if(px.isLink(pm))
			return false;
		if(px.x == pm.x && px.y == pm.y)
			return false;
	
		if(m_pbuf != null)
		{
			float tx = (px.x + pm.x)/ 2 + 0.4f;
			float ty = (px.y + pm.y)/ 2 + 0.4f;
			if(!isPointTag((int)tx, (int)ty,1))
				return false;
			if(pm.idx ==76 && px.idx==119)
			{
				sa.dbg(m_pbuf[(int)ty *m_imgw + (int)tx]);
			}
		}
		
		float angle0 = getEdgeAngle(pmprev.x, pmprev.y, pm.x, pm.y, pmnext.x, pmnext.y
				,isoutline);
		float angle1 = getEdgeAngle(pmprev.x, pmprev.y, pm.x, pm.y, px.x, px.y
				,isoutline);
		if(angle1 == -180 || angle1 == 180)
			return false;
		if(Math.abs(angle1 - angle0 ) < 0.001f)
			return false;
		if(angle1 > angle0) 
			return true;
		return false;
	}

	/**
	 * Refreshes isSame flags within every line and across all pairs of lines.
	 */
	private void checkLine(TShapeInfo sh) {
		sh.checkSamePointAllLine();
	}

	boolean checkLineCross(TShapeInfo shape,int srcidx)//根据线是否交叉拆分线
	{
		// Splits a line at repeated positions: the points kept on this line get tmptag 1, and
		// points tagged 2, 3 or 0 become new lines inserted right after it. A line of at most 3
		// points is left as is, and one made only of repeated points is marked for deletion.
		TShapeLine tline = shape.lines.get(srcidx);
		//3: parts joined into one new line, 2: split into two new lines, 0: one new line from the rest
		int tag = 3;
		if(tline.plist.size() <= 3)
			return false;
		tline.refreshSamePoint();
		
		int idx0 = -1,idx1 = -1;
		for(int i=0;i<tline.plist.size();i++)
		{
			if(tline.plist.get(i).isSame)
				continue;
			idx0 = i;
			break;
		}
		if(idx0 < 0)
		{
			tline.isdel = true; 
			return false;
		}
		for(int i=idx0+1;i<tline.plist.size();i++)
		{
			if(tline.plist.get(i).isSame)
			{
				idx1 = i;
				break;
			}
		}
		if(idx1 < 0)
		{
			return false;
		}
 
		int side0 = -1,sidesame0 = 0;
		for(int i=1;i<tline.plist.size();i++)
		{
			int tf = modidx(idx0-i,tline.plist.size());
			if(tf == idx1)
			{
				tf ++;
				tf = modidx(tf, tline.plist.size());
			}
			else if(!tline.plist.get(tf).isSame)
				continue;
			else if(tline.plist.get(tf).isSamePosition(tline.plist.get(idx1)))
			{
				sidesame0 = 1;
				tf ++;				
				tf = modidx(tf, tline.plist.size());
			}
			side0 = tf;
			break;
		}
		
		// Every tmptag is reset to 0 before the ranges are assigned, so leftovers from an earlier
		// split cannot leak into this one.
		tline.setTmpTag(0, tline.plist.size()-1, 0);
		if(sidesame0 > 0)//同状态不交叉，拆线
		{
			tag = 0;
			tline.setTmpTag(idx0, idx1, 1);
			tline.setTmpTag(side0, idx0, 1);
		}
		else//有镂空，且交叉的
		{
			tag = 2;
			tline.setTmpTag(idx0, idx1-1, 1);
			tline.setTmpTag(side0 +1, idx0 , 1);
			int idx2 = -1;//B
			for(int i=0;i<tline.plist.size();i++)
			{
				int tf = (idx1+i+1)%tline.plist.size();
				if(tf == side0)
					break;
				if(tline.isSamePosition(tf, idx1))
				{
					idx2 = tf;
					break;
				}
			}
			int idx3 = -1;  //C
			for(int i=0;i<tline.plist.size();i++)
			{
				int tf = (idx1+i+1)%tline.plist.size();
				if(tf == side0)
					break;
				if(tline.isSamePosition(tf, side0))
				{
					idx3 = tf;
					break;
				}
			}
			if(idx3 < 0)
				sa.dbg("ERROR C1 C=%d",side0);
			if(idx2 < 0)
				sa.dbg("ERROR B1 B=%d",idx1);
			
			if(idx3 >= 0 && idx2 >= 0)
			{
				if(idx3 <= idx2)
				{
					tline.setTmpTag(idx3, idx2, 1);
				}
				else 
				{
					tline.setTmpTag(idx2, idx3, 1);
				}
				
				if(idx2-1 >= idx3)
					tline.setTmpTag(idx1, idx3-1, 2);
				else
					tline.setTmpTag(idx1, idx2-1, 2);
				
				if(idx3+1 <= idx2)
					tline.setTmpTag(idx2+1, side0, 3);
				else
					tline.setTmpTag(idx3+1, side0, 3);
				if(tline.isSamePosition(idx1,idx2-1,idx3+1,side0))
				{
					tag = 3;
				}
			}
			else
				tag = 0;
		}
		
		if(tag == 3)
		{
			// The second part is reversed before appending so the joined line continues in one
			// direction.
			TShapeLine nl = tline.newLineByTmpTag(2);		
			nl.isnew = true;
			TShapeLine nl2 = tline.newLineByTmpTag(3);
			nl2.isnew = true;

			nl2.invert();
			for(int i=0;i<nl2.plist.size();i++)
				nl.plist.add(nl2.plist.get(i));
			nl.refreshIndex();
			shape.lines.add(srcidx+1, nl);
			sa.dbg("NEW lineII pcount=%d",nl.plist.size());

		}
		else if(tag > 0)
		{
			TShapeLine nl = tline.newLineByTmpTag(2);		
			nl.isnew = true;
			
			TShapeLine nl2 = tline.newLineByTmpTag(3);
			nl2.isnew = true;
			
			int ccount = 0;
			if(nl.plist.size()>2)
			{
				shape.lines.add(srcidx+1, nl);
				ccount++;
			}
			if(nl2.plist.size()>2)
			{
				shape.lines.add(srcidx+1+ccount, nl2);
			}
		}
	 
		else
		{
			
			TShapeLine nl = tline.newLineByTmpTag(0);	
			nl.isnew = true;
			
			if(nl.plist.size() > 2)
			{
				shape.lines.add(srcidx+1, nl);
			}
		}
		// Points without tmptag 1 now belong to the new lines; removing them leaves this line with
		// its own part, after which order, indices and line numbers are refreshed.
		for(int i = tline.plist.size()-1;i>=0;i--)
		{
			if(tline.plist.get(i).tmptag != 1)
			{
				tline.plist.remove(i);
			}
		}
		tline.checkOrder();
		tline.refreshIndex();
		shape.refreshIndex();
		shape.refreshLineIndex();
		return true;
	}
	
	 
	/**
	 * Prepares a shape for triangulation: clears delete flags, snaps near points together, inserts
	 * crossing points, flags repeats, splits lines at repeats, removes lines marked for deletion
	 * and refreshes the flags. The split loop reads the live size, so lines inserted during it are
	 * also processed.
	 */
	private void checkLineCross(TShapeInfo sh) {
		sh.newlines.clear();	
		for(int i=0;i<sh.lines.size();i++)
			sh.lines.get(i).isdel = false;
		
		if(calcpass == 2)
		{
			sa.dbg();
		}		
		for(int j=0;j<sh.lines.size();j++)
		{
			sh.lines.get(j).marginPoint();
		}
		
		boolean iscross = false;
		for(int j=0;j<sh.lines.size();j++)
		{
			TShapeLine tline = sh.lines.get(j);
			if(tline.checkCrossPoint())
				iscross = true;
			tline.checkSamePoint();
		}
		
		if(isdebugCross && iscross)
		{
			sa.dbg(" after cross point !----");
			printspline(sh);
			sa.dbg(" after point end!----");			
		}
		
		for(int j=0;j<sh.lines.size();j++)
		{
			TShapeLine tline = sh.lines.get(j);			
			if(tline.isdel)
				continue;
			int bcount = sh.lines.size();
			if(checkLineCross(sh,j))//不仅仅拆线了，把线原来的删了
				iscross = true;
			if(sh.lines.size() != bcount)
				sa.dbg("cutcross: sp lines=%d",sh.lines.size());
		}

		for(int i= sh.lines.size()-1;i>=0;i--)
		{
			TShapeLine tshline = sh.lines.get(i);
			if(!tshline.isdel) continue;
			sh.lines.remove(i);	
		}
		
		sh.refreshLineIndex();
	 		
		for(int i=0;i<sh.lines.size();i++)
		{
			sh.lines.get(i).checkSamePoint();
		}
		if(iscross && isdebug)
		{
			sa.dbg("DEBUG CROSS BEGIN--------------------");		
			printspline(sh);
			sa.dbg("DEBUG CROSS END--------------------");
		}
	}

	/**
	 * Builds a shape whose outline has only two points and triangulates it; with a single line of
	 * fewer than 3 points no triangle is produced.
	 */
	public void test()
	{
		float ffz = 100;
		float pfz = 100;
		m_shapelist.clear();
		TShapeInfo shape = new TShapeInfo();
		m_shapelist.add(shape);
		shape.clear();
		TShapeLine pline = shape.outline;
		pline.isoutline = false;
		pline.addPoint(ffz+0, pfz);

		pline.addPoint(ffz+100, pfz);

		pline.checkOrder();
		
		
		calcFace();
	}
  
	/**
	 * Text mode with default font, size 128 and depth 30.
	 */
	public static boolean createTxt3D(
			String fname, 
			String txt, 
			CreateTxt3DListener listener
			) {
		boolean ret = createTxt3D(fname, txt, "黑体", 128, 30, 0, listener);
		
		return ret;
	}
	
	public static boolean createTxt3D(
			String fname, 
			String txt, 
			String fontname,
			float fontsize,
			float depth,
			int mtype,
			CreateTxt3DListener listener
			) {

		
		CreateTxt3DPara para = new CreateTxt3DPara();
		int foutdist = Math.max((int)(fontsize/12.0f), 4);
		int ffontstep = foutdist/2;
		
		para.fontname = fontname;
		para.fontsize = fontsize;
		para.depth = depth;
		
		
		boolean ret = false;
		// With a listener the work runs on a new thread and true only means it was started; the
		// real result reaches the listener.
		if(listener != null) 
		{
			createTxt3DMesh(txt,fname,mtype,para,listener);
			ret = true;
		}
		else 
		{
			ret = createTxt3DMesh(txt,fname,para,mtype);
		}

		return ret;
	}
	
	public static void createTxt3DMesh(
			final String txt,
			final String meshfile,
			final int mtype,
			final CreateTxt3DPara para,
			final CreateTxt3DListener listener			
			)
	{
		if(listener == null)
			return ;
	    // The listener is called on the worker thread; because mLastCreateMesh is static,
	    // concurrent runs write the same field.
	    new Thread( new Runnable () {
            @Override
            public void run() {
            	boolean ret = createTxt3DMesh(txt,meshfile,
            			para,mtype);

    	        listener.onCreateFinish(meshfile,para,ret);
            }
        }).start();		
	}
	
	private static int sz(float fm) {
		// Truncates, then rounds an odd result up to even: 7.9 gives 8, 8.5 gives 8.
		int ret = (int)fm;
		if(ret % 2 != 0)
			ret += 1;
		return ret;
	}
	private static Bitmap createCanvasBitmp(int w,int h) {
		// Refuses zero sizes and anything above 16777216 pixels, returning null instead of
		// allocating.
		if(w == 0 || h == 0)
			return null;
		if(w * h > 1024 * 1024 * 16)
		{
			sa.ps("TXT SIZE TOO BIG!!!!! %dx%d",w,h);
			return null;
		}
		try {
			return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static interface CreateTxt3DListener {
		abstract void onCreateFinish(String fullpath,CreateTxt3DPara para,boolean ret);
	}

	/**
	 * Renders txt into a scratch bitmap so DrawUtils fills picinfo with the cut layout, then pulls
	 * it inward by 5 percent of the bitmap height: with rh 100, y1 moves down 5, y2 up 5, each x
	 * right 5 and each width shrinks by 10. r receives the full bitmap rectangle.
	 */
	public static boolean calcTxtOutRect(String txt, CreateTxt3DPara para,
			TextAni.TTxtCutInfo picinfo,TGtRect r) {
		if(para == null || txt == null || txt.length() == 0)
			return false;


		Paint paint = new Paint();
	    paint.setTypeface(g.getFont(para.fontname, null));
		paint.setTextSize(para.fontsize);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(para.bold); 
		paint.setAntiAlias(true);
		 
		float tw = DrawUtils.getTextWidth(paint,txt);
		float th = DrawUtils.getTextHeight(paint);
		float fm = DrawUtils.getTextBaseHeight(paint);

		tw += para.fontstep*(txt.length()-1);
		DrawUtils.setDisableOffset(false);
		int rw = sz(tw), rh = sz(th);
		Bitmap bitmap = createCanvasBitmp(rw, rh);
		if(bitmap == null)
			return false;
		DrawUtils.setTxtCutInfo(picinfo);
		RectF ctr = new RectF(0,0,rw,rh);
		Canvas canvas = new Canvas(bitmap);
		DrawUtils.DrawTxt(canvas,paint,txt,ctr,true,0,para.fontstep);
		DrawUtils.setTxtCutInfo(null);

		float dfrac = 0.05f;
		picinfo.y1 = (int)(picinfo.y1 + rh * dfrac);
		picinfo.y2 = (int)(picinfo.y2 - rh * dfrac);
		for(int i=0;i<picinfo.xlist.length;i++)
		{
			picinfo.xlist[i] = picinfo.xlist[i] + rh * dfrac;
			picinfo.wlist[i] = picinfo.wlist[i] - rh * dfrac*2;
		}
		bitmap.recycle();
		if(r != null)
		{
			r.set(ctr);
		}
		return true;
	}
	public static void setNeedMesh(boolean b)
	{
		mIsNeedMeshInfo = b;
		mLastCreateMesh = null;
	}
	public static McvMesh getLastCreateMesh()
	{
		return mLastCreateMesh;
	}

    /**
     * Segments of the smoothed text silhouette, normalised to the water bitmap size and sorted
     * into rising, falling and flat groups by createWaterAreaBmp1.
     */
    public static class CreateWater1 {
        float txthv; //每行文字的高度相对输出位图高度的比例
        ArrayList<TGtRect> waterline = new ArrayList<TGtRect>();
        ArrayList<TGtRect> leftline = new ArrayList<TGtRect>();
        ArrayList<TGtRect> rightline = new ArrayList<TGtRect>();
    }
    @SuppressWarnings("UnusedDeclaration")
    static public void setMinAlpha(int alpha) {
        MINALPHA = alpha;
    }

    @SuppressWarnings("UnusedDeclaration")
    static public void resetoreMinAlpha() {
        MINALPHA = 230;
    }

    @SuppressWarnings("UnusedDeclaration")
    static public int getMinAlpha() {
        return MINALPHA;
    }

    //mode: 0 = src为文字, 其他 = src为图片文件路径; 生成的mesh保存到meshPath
    public static boolean createTxt3DMesh(String src, String meshPath, CreateTxt3DPara para, int mode) {
        // mode 0 draws src as text, other modes load it as an image. Mode 1 tests foreground on
        // the blue byte, modes 0 and 2 on alpha. The bitmap may be padded and inverted, may
        // produce a water-area image, then calcLine and createMesh run and the mesh is saved to
        // meshPath. Returns false on any missing input or failed step.
        mLastCreateMesh = null;
        if (para == null || src == null || src.length() == 0)
            return false;
        if (meshPath == null || meshPath.length() == 0)
            return false;

        int lines = 1;
        Bitmap bmp;
        if (mode == 0) {
            //将文字绘制到位图
            Paint paint = new Paint();
            paint.setTypeface(g.getFont(para.fontname, null));
            paint.setTextSize(para.fontsize);
            paint.setColor(Color.WHITE);
            paint.setFakeBoldText(para.bold);
            paint.setAntiAlias(true);
            float txtw = DrawUtils.getTextWidth(paint, src);
            float txth = DrawUtils.getTextHeight(paint);
            DrawUtils.getTextBaseHeight(paint);
            float totalw = txtw + para.fontstep * (src.length() - 1);
            DrawUtils.setDisableOffset(false);
            int w = sz(totalw);
            int h = sz(txth);
            // indexOf returning 0 is treated as not found, so text starting with a separator, such
            // as "|ab", is drawn as a single line.
            if (src.indexOf('\n') <= 0 && src.indexOf('|') <= 0) {
                bmp = createCanvasBitmp(w, h);
                if (bmp == null)
                    return false;
                RectF rc = new RectF(0.0f, 0.0f, w, h);
                DrawUtils.DrawTxt(new Canvas(bmp), paint, src, rc, true, 0, para.fontstep);
            } else {
                //多行文字, 以换行或'|'分隔
                String[] ss;
                if (src.indexOf('\n') > 0)
                    ss = src.split("\n");
                else
                    ss = src.split("\\|");

                float maxw = 0.0f;
                for (int i = 0; i < ss.length; i++) {
                    float lw = DrawUtils.getTextWidth(paint, ss[i]) + para.fontstep * (ss[i].length() - 1);
                    if (lw > maxw)
                        maxw = lw;
                }

                // Width is the widest line plus 4 and height the truncated line height times the
                // line count; alignx 1 centres each line, 2 aligns right, anything else left.
                int bw = (int) (maxw + 4.0f);
                float lineh = (int) (txth + 2.0f);
                int bh = (int) (ss.length * lineh);
                bmp = createCanvasBitmp(bw, bh);
                if (bmp == null)
                    return false;

                float fbw = bw;
                RectF rc = new RectF(0.0f, 0.0f, fbw, bh);
                Canvas canvas = new Canvas(bmp);
                int alignx = para.alignx;
                for (int i = 0; i < ss.length; i++) {
                    if (ss[i].length() != 0) {
                        float lw = DrawUtils.getTextWidth(paint, ss[i]) + para.fontstep * (ss[i].length() - 1);
                        float x = alignx == 1 ? (fbw - lw) / 2.0f : alignx == 2 ? fbw - lw : 0.0f;
                        float y = i * lineh;
                        rc.set(x, y, x + fbw, y + lineh);
                        DrawUtils.DrawTxt(canvas, paint, ss[i], rc, i == 0, 0, para.fontstep);
                    }
                }
                lines = ss.length;
            }
        } else {
            if (!McFileUtils.IsExists(src))
                return false;

            bmp = BmpUtils.LoadBmp(src);
            if (bmp != null) {
                int maxsize = McvDefault.getTxt3DTextureMaxSize();
                if (g.getPlayer() != null) {
                    if (g.getPlayer().mMcBoxMgr.getBoxMcvHeight() > 384) {
                        maxsize = g.getPlayer().mMcBoxMgr.getBoxMcvHeight();
                    }
                }

                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // The image is swapped for the zoomed copy only when zoomBmp returns one; the
                // original is recycled at that point.
                if (w > maxsize || h > maxsize) {
                    Bitmap zoomed = BmpUtils.zoomBmp(bmp, maxsize, maxsize, true);
                    if (zoomed != null) {
                        bmp.recycle();
                        bmp = zoomed;
                    }
                }
            }
            lines = 1;
        }

        if (bmp == null)
            return false;

        //反转: 将图片置于留边的位图中央后再反转
        if (para.invs && para.item != null) {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int nw;
            int nh;
            // Pads the image so it sits inside an enlarged canvas. In box mode the canvas takes
            // the box aspect: a 180 by 60 image in a 100 by 100 box is wider than the box, so the
            // canvas is 200 by 200 with offsets 10 and 70. Otherwise each side is divided by 0.92.
            if (para.item.autosize == 0) {
                float boxw = para.item.parent.width;
                float boxh = para.item.parent.height;
                float fw = w;
                float fh = h;
                float boxr = boxw / boxh;
                if (fw / fh > boxr) {
                    nw = (int) (fw / 0.9f);
                    nh = (int) (boxh / boxw * nw);
                } else {
                    nh = (int) (fh / 0.9f);
                    nw = (int) (boxr * nh);
                }
            } else {
                nw = (int) (w / 0.92f);
                nh = (int) (h / 0.92f);
            }

            int ox = (nw - w) / 2;
            int oy = (nh - h) / 2;
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            Bitmap bmp1 = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            bmp1.setPixels(pixels, 0, w, ox, oy, w, h);
            bmp.recycle();
            bmp = BmpUtils.invsBitmap(bmp1, false);
            if (bmp != bmp1)
                bmp1.recycle();
        }

        //四角都是相同的近白色时视为白底图片, 反转
        if (mode == 1 && !para.invs) {
            int c0 = bmp.getPixel(0, 0);
            int c1 = bmp.getPixel(bmp.getWidth() - 1, 0);
            int c2 = bmp.getPixel(bmp.getWidth() - 1, bmp.getHeight() - 1);
            int c3 = bmp.getPixel(0, bmp.getHeight() - 1);
            if (c0 == c1 && c1 == c2 && c2 == c3 && Color.red(c0) > 240
                    && Color.blue(c0) > 240 && Color.green(c0) > 240) {
                Bitmap bmp1 = BmpUtils.invsBitmap(bmp, true);
                if (bmp1 != bmp)
                    bmp.recycle();
                bmp = bmp1;
            }
        }

        //水纹区域
        if ((para.tag & 1) != 0 && para.item != null) {
            // Water output needs a save path and a box with waterArea; the box rectangle is moved
            // into waterArea coordinates and scaled by the item before the silhouette is built.
            if (para.waterSavePath == null || para.waterSavePath.length() == 0)
                return false;

            Mcv3DBox box = (Mcv3DBox) para.item.parent;
            TGtRect outarea = new TGtRect();
            outarea.setWH(box.left, box.top, box.width, box.height);
            TGtRect waterArea = box.waterArea;
            if (waterArea == null)
                return false;

            outarea.move(-waterArea.left, -waterArea.top);
            if (para.item.scale != 1.0f)
                outarea.zoom(para.item.scale, true);

            if (para.item.water1 == null)
                para.item.water1 = new CreateWater1();

            Bitmap waterBmp = createWaterAreaBmp(bmp, lines, (int) waterArea.width(), (int) waterArea.height(),
                    outarea, para.item.padding, para.item.water1);
            if (waterBmp == null)
                return false;

            BmpUtils.saveImage(waterBmp, para.waterSavePath + para.waterAreaFile);
            waterBmp.recycle();
        }

        // The finally block recycles the working bitmap whether or not a mesh was produced.
        try {
            Txt3D txt3d = new Txt3D();
            txt3d.setBmp(bmp);
            // Text mode passes 0, so calcShape uses calcline; image modes sample at para.maxstep,
            // or 8 when it is 0.
            int maxstep = mode != 0 ? (para.maxstep == 0.0f ? 8 : (int) para.maxstep) : 0;
            if (txt3d.calcLine(false, mode != 2 && mode != 0, para.maxstep, maxstep)) {
                int backmode = para.backmode;
                // Arguments map as scale 0.001, bevel on when borderwidth > 0, bevel height
                // borderdepth, ring count borderwidth, sideMode from backmode and top_side from
                // smoothmode.
                McvMesh mesh = txt3d.createMesh(para.depth, para.forecolor, para.bordercolor, 0.001f, para.smooth,
                        para.borderwidth > 0 ? 1 : 0, para.borderdepth, para.borderwidth, backmode,
                        para.smoothmode);
                if (mesh != null) {
                    mesh.stdw = txt3d.stdw;
                    mesh.stdh = txt3d.stdh;
                    boolean saved = mesh.save(meshPath);
                    if (mIsNeedMeshInfo)
                        mLastCreateMesh = mesh;
                    else
                        mesh.release();
                    return saved;
                }
            }
            return false;
        } finally {
            bmp.recycle();
        }
    }

    public static Bitmap createWaterAreaBmp(Bitmap draw, int lines, int boxwidth, int boxheight, TGtRect outarea, float padingTxt,
                                            CreateWater1 water1) {
        // Crops to the non-transparent bounds, fits that aspect into outarea with padding, and
        // builds the water bitmap from the crop, which is recycled afterwards.
        if (draw == null || outarea == null)
            return null;

        Rect rect = BmpUtils.getAlphaRect(draw);
        if (rect == null || rect.width() == 0)
            return null;

        draw = BmpUtils.cutBitmap(draw, rect);

        TGtRect txtarea = new TGtRect();
        Mcv3DBox.getTxtMeshOutArea((float) rect.width() / (float) rect.height(), outarea, txtarea, padingTxt);

        Bitmap bmpRet = createWaterAreaBmp1(draw, lines, boxwidth, boxheight, txtarea, water1);
        draw.recycle();

        return bmpRet;
    }


    static Bitmap createWaterAreaBmp1(Bitmap draw, int lines, int boxwidth, int boxheight, TGtRect outarea, CreateWater1 water1) {
        // Output is at most 512 on its long side and keeps the box aspect: a 1024 by 256 box gives
        // 512 by 128, a 300 by 600 box 256 by 512. The text is scaled into outarea, each column is
        // filled from its topmost opaque pixel downward, and the result is inverted, so pixels
        // above the silhouette become opaque white and those below transparent.
        if (draw == null || outarea == null)
            return null;

        if (boxheight == 0)
            return null;

        int bw = 0;
        int bh = 512;

        if (boxwidth > boxheight) {
            if (boxwidth <= 512)
                bw = boxwidth;
            else
                bw = 512;
            bh = (bw * boxheight) / boxwidth;

        } else {
            if (boxheight <= 512)
                bh = boxheight;

            bw = (bh * boxwidth) / boxheight;
        }

        int[] dstcolors = new int[bw * bh];

        //将输出区域计入到 dstcolors中
        float radw1 = (float) bw / (float) boxwidth;
        float radh1 = radw1;

        float txtradw = outarea.width() / draw.getWidth();
        float txtradh = outarea.height() / draw.getHeight();

        Bitmap draw1 = BmpUtils.zoomBmp(draw, (int) (draw.getWidth() * txtradw * radw1), (int) (draw.getHeight() * txtradh * radh1), false);

        int iw = draw1.getWidth();
        int ih = draw1.getHeight();

        int dstcolors1[] = new int[iw * ih];
        draw1.getPixels(dstcolors1, 0, iw, 0, 0, iw, ih);

        int leftx = (int) (outarea.left * radw1);
        int topy = (int) (outarea.top * radh1);

        //首先获取总轮廓线(map)
        ArrayList<PointF> polyline = new ArrayList<PointF>();

        //轮廓的左边开始填充,
        if (leftx > 0) {
            for (int i = 0; i < leftx; i++) {
                polyline.add(new PointF(i, bh - 1));
            }
        }

        //计算轮廓点
        for (int x = 0; x < iw; x++) {

            //获取第x列最上面的不透明点

            int maxy = -1;
            for (int y = 0; y < ih; y++) {
                // A non-zero alpha byte, after the arithmetic shift, marks an opaque pixel; the
                // first one per column is the silhouette height.
                if ((dstcolors1[y * iw + x] >> 24) != 0) {
                    maxy = y;
                    break;
                }
            }

            if (maxy >= 0) {
                maxy += topy;
                if ((x + leftx) >= 0 && (x + leftx) < bw) {
                    polyline.add(new PointF(x + leftx, maxy));

                    for (int i = maxy; i < bh; i++) {
                        if (i >= 0 && i < bh)
                            dstcolors[i * bw + x + leftx] = 0xFFFFFFFF;
                    }
                }

            } else {
                // Columns without text sit on the bottom row so the polyline stays continuous
                // across gaps.
                polyline.add(new PointF(x + leftx, bh - 1));
            }
        }

        //轮廓最右边从leftx+iw开始填
        if ((leftx + iw) < bw) {
            for (int i = (leftx + iw); i < bw; i++) {
                polyline.add(new PointF(i, bh - 1));
            }
        }

        //反色,将dstcolors 反过来
        for (int i = 0; i < dstcolors.length; i++)
            dstcolors[i] = ~dstcolors[i];


        //现在已获取最匹配轮廓线，开始平滑它
        ArrayList<PointF> outpolyline = new ArrayList<PointF>();

        if (polyline.size() > 0) {
            outpolyline.add(polyline.get(0));
            // -1 means no previous slope yet, so the first pair never triggers a break.
            float olddy = -1.0f; //上一个斜率
            for (int i = 2; i < polyline.size(); i += 2) {
                int a = i - 2;
                int b = i;

                float dy = polyline.get(b).y - polyline.get(a).y;
                float dx = polyline.get(b).x - polyline.get(a).x;

                if (b == 56) {
                    sa.dbg();
                }

                float ddy = dy / dx;
                float ddy1;
                if (ddy > 0)
                    ddy1 = ddy;
                else
                    ddy1 = -ddy;


                // A slope more than 1.5 times the previous one, or steeper than 8, marks a jump;
                // the steepest adjacent pair between a and b is kept so the jump stays sharp.
                if (olddy != -1.0f && (ddy1 > olddy * 1.5 || ddy >= 8.0f || ddy <= -8.0f)) {

                    //加到点之间的最大差异点
                    if (outpolyline.size() > 0 && outpolyline.get(outpolyline.size() - 1) != polyline.get(a)) {
                        //找a..b之间相邻高度差最大的两点加入outpolyline; 找不到时加入a点和b点.
                        int k = -1;
                        float modmax = -1.0f;
                        for (int m = a + 1; m <= b; m++) {
                            float ddy2 = polyline.get(m).y - polyline.get(m - 1).y;
                            if (ddy2 < 0)
                                ddy2 = -ddy2;

                            if (k < 0 || ddy2 > modmax) {
                                k = m;
                                modmax = ddy2;
                            }
                        }

                        if (k < 0) {
                            outpolyline.add(polyline.get(a));
                            outpolyline.add(polyline.get(b));
                        } else {
                            outpolyline.add(polyline.get(k - 1));
                            outpolyline.add(polyline.get(k));
                        }
                    } else {
                        outpolyline.add(polyline.get(b));
                    }
                }

                olddy = ddy1;
            }
            outpolyline.add(polyline.get(polyline.size() - 1));
        }

        //去除与前后点高度差都很小的点
        for (int i = outpolyline.size() - 2; i > 0; i--) {
            float dy = Math.abs(outpolyline.get(i).y - outpolyline.get(i - 1).y);
            float dy1 = Math.abs(outpolyline.get(i).y - outpolyline.get(i + 1).y);
            if (dy < 3 && dy1 < 3) { //连续高度微差,去除
                outpolyline.remove(i);
            }
        }

        //输出平滑后的轮廓点
        for (int i = 0; i < outpolyline.size(); i++) {
            sa.ps("[%d]%.0f,%.0f", i, outpolyline.get(i).x, outpolyline.get(i).y);
        }

        //生成water1
        if (water1 != null) {
            // Integer division: ih 100 with 3 lines gives 33 before conversion.
            float lineh = ih / lines;
            water1.txthv = lineh / (float) bh;
            water1.leftline.clear();
            water1.waterline.clear();
            water1.rightline.clear();

            float t = lineh / 3.0f;
            for (int i = 0; i < outpolyline.size() - 1; i++) {
                float dy = outpolyline.get(i + 1).y - outpolyline.get(i).y;
                float dx = outpolyline.get(i + 1).x - outpolyline.get(i).x;
                float ddy = (dy / dx);
                if (!(ddy > 0))
                    ddy = -ddy;

                TGtRect r1 = new TGtRect();
                r1.set(outpolyline.get(i).x, outpolyline.get(i).y, outpolyline.get(i + 1).x, outpolyline.get(i + 1).y);

                r1.mul(1.0f / (float) bw, 1.0f / (float) bh);
                // Steep segments (slope above 4) that rise by more than a third of a line height
                // go to leftline, those that fall by more go to rightline, and steep ones with
                // smaller change are dropped; gentler segments go to waterline.
                if (ddy > 4.0f) {
                    if (dy < -t)
                        water1.leftline.add(r1);
                    if (dy > t)
                        water1.rightline.add(r1);
                } else {
                    water1.waterline.add(r1);
                }
            }
        }


        draw1.recycle();
        return Bitmap.createBitmap(dstcolors, bw, bh, Bitmap.Config.ARGB_8888);

    }

    //--------------------------------------------------------------------------------------------

    public static ArrayList<TShapeInfo> calcImageShape(Bitmap bmp, boolean noalpha, int maxstep, int minalpha) {
        // Changes the global alpha threshold for the duration of the call and restores the default
        // in finally, so other threads see the temporary value meanwhile. Offset 0 makes m_maxstep
        // 0; returns the shapes, or null when calcLine fails.
        try {
            Txt3D txt3DRef = new Txt3D();
            Txt3D.setMinAlpha(minalpha);
            txt3DRef.setBmp(bmp);
            txt3DRef.m_maxoffset = 1.0f;
            if (txt3DRef.calcLine(false, noalpha, 0.0f, maxstep)) {
                return txt3DRef.m_shapelist;
            }
        } finally {
            Txt3D.resetoreMinAlpha();
        }
        return null;
    }

    void printspline() {
        for (int i = 0; i < m_shapelist.size(); i++) {
            sa.dbg("---------SP[%d] -------------------------", i);
            printspline(m_shapelist.get(i));
            sa.dbg("---------SP[%d] end-------------------------", i);
        }
    }

    //点(px,py)是否在三角形(x1,y1)(x2,y2)(x3,y3)内
    boolean InTrangle(float px, float py, float x1, float y1, float x2, float y2, float x3, float y3) {
        // Barycentric test with a 1e-6 tolerance, so points on an edge count as inside; a
        // degenerate triangle with zero determinant always returns false.
        float dx23 = x2 - x3;
        float dy23 = y2 - y3;
        float dx31 = x3 - x1;
        double det = (y1 - y3) * dx23 + dy23 * dx31;
        if (det == 0.0)
            return false;

        double inv = 1.0 / det;
        float a = (float) (((py - y3) * dx23 + dy23 * (x3 - px)) * inv);
        if (!(a < -1e-06f) && !(a > 1.000001f)) {
            float b = (float) (((py - y1) * dx31 + (y3 - y1) * (x1 - px)) * inv);
            if (!(b < -1e-06f) && !(b > 1.000001f)) {
                float c = 1.0f - a - b;
                if (!(c < -1e-06f) && !(c > 1.000001f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * z component of the cross product; positive, negative or 0 tells on which side of the first
     * vector the second lies.
     */
    float cross2d(float x1, float y1, float x2, float y2) {
        return x1 * y2 - y1 * x2;
    }

    //点(px,py)到直线(x1,y1)-(x2,y2)距离的平方
    double getLineDist2(float px, float py, float x1, float y1, float x2, float y2) {
        // Squared cross product divided by the squared length: point (0,1) against (0,0)-(2,0)
        // gives 4/4, a squared distance of 1. A zero-length line returns the squared distance to
        // its point.
        double cross = (x1 - px) * (y2 - py) - (y1 - py) * (x2 - px);
        double cross2 = cross * cross;
        float dx = x2 - x1;
        float dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0.0) {
            float ex = px - x1;
            float ey = py - y1;
            return ex * ex + ey * ey;
        }
        return cross2 / len2;
    }

    /**
     * Dot product of the vectors from the point to both ends; negative when the point lies inside
     * the circle that has the segment as its diameter.
     */
    double getLineDot(float px, float py, float x1, float y1, float x2, float y2) {
        return (x1 - px) * (x2 - px) + (y1 - py) * (y2 - py);
    }

    float getdlen2(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    //两条线段的包围盒是否相交
    boolean isCrossLinePoint(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // The first segment is reordered to max then min and the second to min then max, so the
        // final test compares ranges; boxes that only touch still count as overlapping.
        if (x1 < x2) {
            float t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y1 < y2) {
            float t = y2;
            y2 = y1;
            y1 = t;
        }
        if (!(x3 < x4)) {
            float t = x4;
            x4 = x3;
            x3 = t;
        }
        if (!(y3 < y4)) {
            float t = y4;
            y4 = y3;
            y3 = t;
        }
        return !(x3 > x1) && !(x4 < x2) && !(y3 > y1) && !(y4 < y2);
    }

    //将下标回绕到[0,count)范围
    int modidx(int idx, int count) {
        // Wraps once in either direction, so it is valid for indices from -count up to 2*count-1:
        // -1 with count 5 gives 4, 6 gives 1.
        if (idx >= 0 && idx < count)
            return idx;
        if (idx >= count)
            return idx - count;
        return idx + count;
    }
    /**
     * Text-to-mesh settings; set parses them from the key=value string form and toStrPara writes
     * them back.
     */
    public static class CreateTxt3DPara{
        public String fontname = "黑体";
        public float fontsize = 128;
        public float depth = 20;
        public boolean bold = false;
        public int forecolor = 0xFFFCEACE;
        public int bordercolor = 0xFFFCEACE;
        public float maxstep = 0;
        public int borderwidth = 3; //描边宽度
        public float borderdepth = 1.5f; //描边深度
        public float smooth = 1.0f;
        public int smoothmode = 0;
        public float fontstep = 0;
        public String waterAreaFile;//if with waterMark
        public int waterwidth; //waterMark width
        public int waterheight; //waterMark height
        public String waterSavePath;//waterMark path
        public boolean invs;//反转文字
        public int backmode;
        public Mcv3DItem item;
        public int shapetype;
        public float width;
        public float height;
        public float uborder;
        public int alignx = 1;
        public float r1;
        public float r2;
        public int n1;
        public int n2;
        public int tag = 0;
        /**
         * The fixed keys are always written; the optional keys only when they differ from their
         * defaults, so a round trip through set keeps them.
         */
        public String toStrPara(){
            String res;
            res = String.format("fontname=%s;fontsize=%.1f;depth=%.2f;bold=%d;forecolor=#%08X;bordercolor=#%08X;maxstep=%.0f;borderwidth=%d;borderdepth=%.1f;smooth=%.1f;fontstep=%.0f;tag=%d;",
                    fontname,fontsize,depth,bold?1:0,forecolor,bordercolor,maxstep,borderwidth,borderdepth,smooth,fontstep,tag
                    );
            if (smoothmode!=0)
                res = UDPHelper.putInt(res,"smoothmode",smoothmode);
            if (alignx!=1)
                res = UDPHelper.putInt(res,"alignx",alignx);
            if (invs)
                res = UDPHelper.putInt(res,"invs",1);
            if (backmode!=0)
                res = UDPHelper.putInt(res,"backmode",backmode);
            if (shapetype!=0)
                res = UDPHelper.putInt(res,"shape",shapetype);
            if (width!=0)
                res = UDPHelper.putFloat(res,"width",width);
            if (height!=0)
                res = UDPHelper.putFloat(res,"height",height);
            if (uborder!=0)
                res = UDPHelper.putFloat(res,"uborder",uborder);
            if (r1!=0)
                res = UDPHelper.putFloat(res,"r1",r1);
            if (r2!=0)
                res = UDPHelper.putFloat(res,"r2",r2);
            if (n1!=0)
                res = UDPHelper.putInt(res,"n1",n1);
            if (n2!=0)
                res = UDPHelper.putInt(res,"n2",n2);
            return res;
        }
        public CreateTxt3DPara(){
        }
        public CreateTxt3DPara(String para){
            set(para);
        }
        public void init(){
            fontname = "黑体";
            fontsize = 128;
            depth = 20;
            bold = false;
            forecolor = 0xFFFCEACE;
            bordercolor = 0xFFFCEACE;
            maxstep = 0;
            borderwidth = 3; //描边宽度
            borderdepth = 1.5f; //描边深度
            smooth = 1.0f;
            fontstep = 0;
            tag = 0;
            backmode = 0;
            alignx = 1;
        }
        /**
         * init runs first, so keys missing from the string fall back to defaults. fontsize, the
         * colours, maxstep and fontstep are only taken when non-zero, so the string cannot set
         * them to 0. The fields from tag onward are assigned whatever getInt or getFloat returns
         * even when the key is absent, and bold is finally taken from that unconditional read.
         */
        public void set(String str){
            init();
            if (str==null||str.length()==0)
                return;
            if (UDPHelper.checkKey(str, "depth")) {
                this.depth = UDPHelper.getFloat(str, "depth");
            }
            if (UDPHelper.checkKey(str, "bold")) {
                this.bold = UDPHelper.getInt(str, "bold")==1 ;
            }
            String tmpStr;
            tmpStr = UDPHelper.getValue(str, "fontname");
            if (tmpStr.length()>0)
                this.fontname = tmpStr;
            float ft =UDPHelper.getFloat(str, "fontsize");
            if (ft!=0)
                this.fontsize = ft;

            int cr = UDPHelper.getColor(str, "forecolor");
            if (cr!=0)
                this.forecolor = cr;

            cr = UDPHelper.getColor(str, "bordercolor");
            if (cr!=0)
                this.bordercolor = cr;

            ft = UDPHelper.getFloat(str, "maxstep");
            if (ft != 0)
                this.maxstep = ft;

            if (UDPHelper.checkKey(str, "borderwidth")) {
                this.borderwidth = (int)UDPHelper.getFloat(str, "borderwidth");
            }

            if (UDPHelper.checkKey(str, "borderdepth")) {
                this.borderdepth = UDPHelper.getFloat(str, "borderdepth");
            }

            if (UDPHelper.checkKey(str, "smooth")) {
                this.smooth = UDPHelper.getFloat(str, "smooth");
            }

            ft = UDPHelper.getFloat(str, "fontstep");
            if (ft != 0)
                this.fontstep = ft;

            if (UDPHelper.checkKey(str, "alignx")) {
                this.alignx = UDPHelper.getInt(str, "alignx");
            }


            this.tag = UDPHelper.getInt(str,"tag");
            this.smoothmode = UDPHelper.getInt(str,"smoothmode");
            this.bold = UDPHelper.getInt(str,"bold")==1;
            this.invs = UDPHelper.getInt(str,"invs")==1;
            this.shapetype = UDPHelper.getInt(str,"shape");
            this.backmode = UDPHelper.getInt(str,"backmode");
            this.width = UDPHelper.getFloat(str,"width");
            this.height = UDPHelper.getFloat(str,"height");
            if (UDPHelper.checkKey(str, "depth")) this.depth = UDPHelper.getFloat(str,"depth");
            this.uborder = UDPHelper.getFloat(str,"uborder");
            this.r1 = UDPHelper.getFloat(str,"r1");
            this.r2 = UDPHelper.getFloat(str,"r2");
            this.n1 = UDPHelper.getInt(str,"n1");
            this.n2 = UDPHelper.getInt(str,"n2");
        }
    }
    static class TCalcPoint{
        int x;
        int y;
        int tag;
    }

    /**
     * Triangle in 3D used for bevel and layered faces; invert swaps the first and third vertices
     * to flip its winding.
     */
    public static class TShapeTrangle3{
        float x1,y1,z1;
        float x2,y2,z2;
        float x3,y3,z3;
        void set(float xx1,float yy1,float zz1,float xx2,float yy2,float zz2,float xx3,float yy3,float zz3){
            x1 = xx1;
            y1 = yy1;
            z1 = zz1;
            x2 = xx2;
            y2 = yy2;
            z2 = zz2;
            x3 = xx3;
            y3 = yy3;
            z3 = zz3;
        }
        void invert(){
            float t;
            t = x3;
            x3 = x1;
            x1 = t;
            t = y3;
            y3 = y1;
            y1 = t;
            t = z3;
            z3 = z1;
            z1 = t;
        }
        /**
         * Collapsed when any pair of vertices gives sm.getAbsLength of 0.01 or less.
         */
        boolean isCollapse(){
            if (sm.getAbsLength(x1,y1,z1,x2,y2,z2)<=0.01f)
                return true;
            if (sm.getAbsLength(x2,y2,z2,x3,y3,z3)<=0.01f)
                return true;
            if (sm.getAbsLength(x3,y3,z3,x1,y1,z1)<=0.01f)
                return true;
            return false;
        }
    };
    /**
     * All contours of one labelled area. lines[0] is always the outline object; the constructor
     * and clear keep it there. tlist holds the flat triangles of the current pass, zlist the bevel
     * triangles, and qd1, qd2 and bd1 are scratch values reused by checkCrossQuad.
     */
    public class TShapeInfo {
        int areano;
        public ArrayList<TShapeLine> lines = new ArrayList<>();
        ArrayList<TShapeTrangle> tlist = new ArrayList<>();
        ArrayList<TShapeTrangle3> zlist = new ArrayList<>();
        ArrayList<TShapeLine> newlines = new ArrayList<>();
        PointF t_calcMaxMove_p = new PointF();
        TGtQuad qd1 = new TGtQuad();
        TGtQuad qd2 = new TGtQuad();
        TGtRect bd1 = new TGtRect();
        public TShapeLine outline = new TShapeLine();
        TShapeInfo(){
            outline.isoutline = true;
            lines.add(outline);
        }
        /**
         * Replaces the outline with a fresh object; zlist is not cleared here.
         */
        void clear(){
            lines.clear();
            tlist.clear();
            outline = new TShapeLine();
            outline.isoutline = true;
            lines.add(outline);
        }
        /**
         * True when some line has consecutive points at the two positions, within the one-unit
         * tolerance of isPos.
         */
        boolean isLine(float x1,float y1,float x2,float y2){
            int i;
            for (i=0;i<lines.size();i++){
                if (lines.get(i).getLineIndex(x1,y1,x2,y2)>=0)
                    return true;
            }
            return false;
        }
        /**
         * Each triangle contributes its flagged edges beyond the first: one with three flagged
         * edges adds 2.
         */
        int getHoleCount(){
            int i;
            int count = 0;
            int count2;
            for (i=0;i<tlist.size();i++){
                count2 = tlist.get(i).getEdgeCount();
                if (count2>1)
                    count += (count2 - 1);
            }

            return count;
        }
        TLinePoint findLinePoint(float x,float y){
            int i;
            for (i=0;i<lines.size();i++){
                TLinePoint lp = lines.get(i).findLinePoint(x,y);
                if (lp!=null)
                    return lp;
            }
            return null;
        }

        /**
         * Moves every line onto its targets; see TShapeLine.zoom.
         */
        void zoom(float zm){
            int i;
            for (i=0;i<lines.size();i++){
                lines.get(i).zoom(zm);
            }
        }

        void printTrangle(){
            sa.ps("trangle = %d",tlist.size());
            for (int i=0;i<tlist.size();i++){
                tlist.get(i).printTrangle(i);
            }
        }

        /**
         * Snaps outline points and targets together; inner lines that fall below 3 points are
         * removed, iterating backwards and stopping before the outline at index 0.
         */
        void marginTxy(){
            //边缘化最外侧的线
            outline.removeRepeat(1.5f);
            outline.marginTxy();
            for (int i=lines.size()-1;i>=1;i--){
                lines.get(i).marginTxy();
                if (lines.get(i).plist.size()<3)
                    lines.remove(i);
            }
        }
        /**
         * Removes triangles with a near-zero edge from both lists, walking backwards so removals
         * do not skip entries.
         */
        void removeBadTrangle(){
            for (int i=tlist.size()-1;i>=0;i--){
                if (tlist.get(i).isCollapse()){
                    sa.dbg("Remove bad trange:%d",i);
                    tlist.remove(i);
                }
            }
            if (zlist!=null)
                for (int i=zlist.size()-1;i>=0;i--){
                    if (zlist.get(i).isCollapse()){
                        sa.dbg("Remove bad trange:%d",i);
                        zlist.remove(i);
                    }
                }
        }

        /**
         * The per-line pass clears and sets the flags and must come first; the cross-line pass
         * only adds flags, so doing it first would be undone.
         */
        void checkSamePointAllLine(){
            int i,i2;
            for (i=0;i<lines.size();i++){
                lines.get(i).checkSamePoint();
            }
            for (i=0;i<lines.size();i++){
                for (i2=i+1;i2<lines.size();i2++){
                    lines.get(i).checkSamePoint(lines.get(i2));
                }
            }
        }

        /**
         * Only the outline gets direction smoothing when fix is set; inner lines keep the raw
         * directions.
         */
        void calcAngleDir(boolean fix){
            outline.calcAngleDir();
            if (fix)
                outline.adjustAngleDir();
            for (int i=1;i<lines.size();i++){
                lines.get(i).calcAngleDir();
            }
        }

        void refreshLineBounds(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).refreshBounds();
            }
        }
        /**
         * Nearest crossing from (x1,y1) over all lines, skipping lines whose bounds do not contain
         * the start; refreshLineBounds must have run, because bounds start as null.
         */
        boolean getNearCross(float x1,float y1,float x2,float y2,PointF pt){
            int i;
            boolean br=false;
            float dis=-1,dis2;
            PointF newp = new PointF();
            for (i=0;i<lines.size();i++){
                if (!lines.get(i).bounds.in(x1,y1))
                    continue;
                if (lines.get(i).getNearCross(x1,y1,x2,y2,newp)){
                    dis2 = sm.getLength(x1,y1,newp.x,newp.y);
                    if (dis<0||dis2<dis){
                        dis = dis2;
                        pt.x = newp.x;
                        pt.y = newp.y;
                        br =  true;
                    }
                }
            }
            return br;
        }
        /**
         * Computes each line's targets, then pulls any target whose move crosses a contour halfway
         * back to the crossing: a crossing 4 units away leaves a 2-unit move. If sm.getAbsLength
         * of the shortened move is under 1, the point stays and is marked isStopMove.
         */
        void calcmaxmove(float m){
            int i;
            refreshLineBounds();
            for (i=0;i<lines.size();i++){
                lines.get(i).calcmaxmove(m);
            }
            PointF newpt = new PointF();
            for (i=0;i<lines.size();i++){
                TShapeLine l = lines.get(i);
                int i2;
                for (i2=0;i2<l.plist.size();i2++){
                    if (i2==21)
                        sa.dbg();
                    TLinePoint lp = l.plist.get(i2);
                    if (getNearCross(lp.x,lp.y,lp.tx,lp.ty,newpt)){
                        if (isdebugCross)
                        sa.dbg("Found txy cross edge! %s  %.0f,%.0f->%.0f,%.0f  ",lp.getrem(),lp.tx,lp.ty,newpt.x,newpt.y);
                        lp.tx = lp.x + (newpt.x - lp.x) / 2;
                        lp.ty = lp.y + (newpt.y - lp.y) / 2;
                        if (sm.getAbsLength(lp.tx,lp.ty,lp.x,lp.y)<1){
                            lp.tx = lp.x;
                            lp.ty = lp.y;
                            lp.isStopMove = true;
                        }
                    }
                }
            }
        }
        void clearmaxmoved(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).clearMaxMoved();
            }
        }
        void printmaxmove(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).printmaxmove();
            }
        }
        /**
         * getPrevPoint and getNextPoint rely on idx and parent, so this must follow any list edit
         * before neighbours are read.
         */
        void refreshIndex(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).refreshIndex();
            }
        }
        void refreshLineIndex(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).lineindex = i;
            }
        }

        void marginPoint(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).marginPoint();
            }
        }

        /**
         * Snaps within each line of more than 3 points, then snaps points of later lines within
         * 1.5 onto points of earlier lines.
         */
        void marginPointAllLine(){
            int i,i2;
            for (i=0;i<lines.size();i++){
                if (lines.get(i).plist.size()>3)
                    lines.get(i).marginPoint();
            }
            for (i=0;i<lines.size();i++)
                for (i2=i+1;i2<lines.size();i2++)
                    lines.get(i).marginPointOfLine(lines.get(i2));
        }

        void checkCrossQuad(float sm) {
            for (int i = 0; i < lines.size(); i++)
                checkCrossQuad(lines.get(i), sm);
        }
        /**
         * The quad spans an edge and its two targets, i.e. the strip the edge sweeps while moving
         * inward; each edge wraps from the last point to the first.
         */
        void checkCrossQuad(TShapeLine line, float sampl) {
            int i,i2;
            TLinePoint t_p1,t_p2;
            for (i = 0; i < line.plist.size(); i++) {
                i2 = i+1;
                if (i2>=line.plist.size())
                    i2 = 0;
                t_p1 = line.plist.get(i);
                t_p2 = line.plist.get(i2);
                if (i==10) {
                    sa.dbg();
                }
                // 四边形：边的两个端点及其移动目标
                qd1.set( t_p1.x, t_p1.y, t_p2.x, t_p2.y, t_p2.tx, t_p2.ty, t_p1.tx, t_p1.ty);
                qd1.getBounds(bd1);
                checkCrossQuad(t_p1, t_p2, qd1, bd1, sampl);
            }
        }

        /**
         * Splits the quad into triangles 0-1-2 and 0-2-3 and tests both.
         */
        boolean InQuad(float x, float y, TGtQuad quad) {
            if (InTrangle(x, y, quad.p[0].x,quad.p[0].y , quad.p[1].x,quad.p[1].y, quad.p[2].x,quad.p[2].y))
                return true;
            if (InTrangle(x, y, quad.p[0].x,quad.p[0].y , quad.p[2].x,quad.p[2].y, quad.p[3].x,quad.p[3].y))
                return true;
            return false;
        }

        //check each line
        void checkCrossQuad(TLinePoint t_p1,TLinePoint t_p2,TGtQuad quad,TGtRect bd,float sampl){
            // For every other point: one within 0.5 of an edge end is pinned together with p1.
            // Otherwise, if its target lies strictly inside the quad's box and inside the quad, a
            // crossing between its move and p1's or p2's move sends both to the average target and
            // pins them; with no such crossing the point is recorded in p1's crossing list for the
            // bevel fan.
            float x,y;
            TLinePoint t_p3;
            PointF pt = new PointF();
            for (int ia = 0; ia < lines.size(); ia++) {
                TShapeLine linea = lines.get(ia);
                for (int i = 0; i < linea.plist.size(); i++) {
                    if (t_p1.idx == 10) {
                        if (i == 19)
                            sa.dbg();
                    }
                    t_p3 = linea.plist.get(i);
                    if (t_p3 == t_p1 || t_p3 == t_p2)
                        continue;
                    if (t_p3.isPos(t_p1,0.5f)||t_p3.isPos(t_p2,0.5f)) {
                        t_p3.isStopMove = t_p1.isStopMove = true;
                        t_p3.tx = t_p3.x;
                        t_p3.ty = t_p3.y;
                        t_p1.tx = t_p1.x;
                        t_p1.ty = t_p1.y;
                        continue;
                    }
                    x = t_p3.tx; //check tx ty
                    y = t_p3.ty;
                    if ((x>bd.left&&x<bd.right) && (y>bd.top&&y<bd.bottom)) {
                        if (InQuad(x, y, quad)) {
                            if (getCrossLinePoint(pt,t_p3.x, t_p3.y, t_p3.tx, t_p3.ty, t_p1.x, t_p1.y, t_p1.tx, t_p1.ty)){
                                x = (t_p3.tx+t_p1.tx)/2;
                                y = (t_p3.ty+t_p1.ty)/2;
                                t_p3.tx = x;
                                t_p3.ty = y;
                                t_p1.tx =x;
                                t_p1.ty = y;
                                t_p3.isStopMove = t_p1.isStopMove = true;
                                if (isdebugCross)
                                    sa.dbg("found cross quad[%d] p[%d] !  at %.0f,%.0f",t_p1.idx,i,t_p3.x,t_p3.y);
                                continue;
                            }else
                            if (getCrossLinePoint(pt,t_p3.x, t_p3.y, t_p3.tx, t_p3.ty, t_p2.x, t_p2.y, t_p2.tx, t_p2.ty)){
                                x = (t_p3.tx+t_p2.tx)/2;
                                y = (t_p3.ty+t_p2.ty)/2;
                                t_p3.tx = x;
                                t_p3.ty = y;
                                t_p2.tx =x;
                                t_p2.ty = y;
                                t_p3.isStopMove = t_p2.isStopMove = true;
                                if (isdebugCross)
                                    sa.dbg("found cross quad[%d] p[%d] !  at %.0f,%.0f",t_p1.idx,i,t_p3.x,t_p3.y);
                                continue;
                            }
                            if (isdebugCross)
                                sa.ps("Found In Quad[%d]!! [%d]txy=%.0f %.0f  ",t_p1.idx,t_p3.idx,x,y);
                            t_p1.addCrossPoint(t_p3);
                            continue;
                        }
                    }
                }
            }
        }

        /**
         * True when the segment crosses an edge of any line of the shape.
         */
        boolean  isCrossLines(float x1,float y1,float x2,float y2){
            int i;
            for (i=0;i<lines.size();i++){
                if (isCrossLine(x1,y1,x2,y2,lines.get(i).plist))
                    return true;
            }
            return false;
        }
        /**
         * Refuses a triangle with the same three point objects in any order, so callers can count
         * only real additions; coordinates and point references are both stored.
         */
        boolean addTrangle(TLinePoint p1, TLinePoint p2, TLinePoint p3){
            if (findTrangle(p1,p2,p3)>=0)
                return false;
            if (calcpass == 2&& tlist.size()==47)
                sa.dbg();
            if (p1.x==p2.x&&p1.y==p2.y)
                sa.dbg();
            if (p2.x==p3.x&&p2.y==p3.y)
                sa.dbg();
            if (p1.x==p3.x&&p1.y==p3.y)
                sa.dbg();
            TShapeTrangle p;
            p = new TShapeTrangle();
            p.x1 = p1.x;
            p.y1 = p1.y;
            p.x2 = p2.x;
            p.y2 = p2.y;
            p.x3 = p3.x;
            p.y3 = p3.y;
            tlist.add(p);
            p.p1 = p1;p.p2 = p2;p.p3 = p3;
            return true;
        }
        /**
         * The first loop matches exact vertex order, the second any order.
         */
        int findTrangle(TLinePoint p1, TLinePoint p2, TLinePoint p3){
            int i;
            for (i=0;i<tlist.size();i++){
                if (tlist.get(i).p1==p1&&tlist.get(i).p2==p2&&tlist.get(i).p3==p3){
                    return i;
                }
            }
            for (i=0;i<tlist.size();i++){
                if (tlist.get(i).isTrangle(p1,p2,p3))
                    return i;
            }

            return -1;
        }

    };
	/**
	 * Flat triangle; edge 1 runs from vertex 1 to 2, edge 2 from 2 to 3 and edge 3 from 3 to 1.
	 * p1..p3 keep the contour points it was built from.
	 */
	public static class TShapeTrangle{
		float x1 ;
		float y1 ;
		float x2 ;
		float y2 ;
		float x3 ;
		float y3 ;
		boolean isEdge1;
		boolean isEdge2;
		boolean isEdge3;
		TLinePoint p1,p2,p3;
		/**
		 * Only the coordinates are swapped; p1 and p3 keep their original order.
		 */
		void invert(){
			float tmpx,tmpy;
			tmpx = x3;
			tmpy = y3;
			x3 = x1;
			y3 = y1;
			x1 = tmpx;
			y1 = tmpy;
			
		}
		/**
		 * A single flagged edge wins outright; otherwise the longest flagged edge, and 0 when no
		 * edge is flagged. With edges 1 and 2 flagged and squared lengths 4 and 9, edge 2 is
		 * chosen.
		 */
		int selectEdge(){
			if( isEdge1 && !isEdge2 && !isEdge3 )
				return 1;
			if( isEdge2 && !isEdge1 && !isEdge3 )
				return 2;
			if( isEdge3 && !isEdge1 && !isEdge2 )
				return 3;
				
			float L1 = sm.getLength2(x1, y1, x2, y2);
			float L2 = sm.getLength2(x2, y2, x3, y3);
			float L3 = sm.getLength2(x3, y3, x1, y1);
			int i=0;
			float L=0;
			if( isEdge1 ){
				i= 1;
				L = L1;
			}
			if( isEdge2 ){
				if( L2>L ){
					L = L2;
					i = 2;
				}
			}
			if( isEdge3 ){
				if( L3 > L )
					i = 3;
			}
			return i;
			
		}
		int getEdgeCount(){
			int n = 0;
			if( isEdge1 )
				n ++;
			if( isEdge2 )
				n ++;
			if( isEdge3 )
				n ++;
			return n;
		}
		boolean isPos(float x,float y){
			if( x1==x && y1 ==y )return true;
			if( x2==x && y2 ==y )return true;
			if( x3==x && y3 ==y )return true;
			return false;
		}
		boolean isLine(){
			return sm.isLine(x1, y1, x2, y2, x3, y3);
		}
		/**
		 * Identity match in any order; all three query points must be among the vertices.
		 */
		boolean isTrangle(TLinePoint sp1,TLinePoint sp2,TLinePoint sp3){
			int flags = 0;
			if( p1==sp1 || p2==sp1 || p3==sp1 )
				flags ++;
			if( p1==sp2 || p2==sp2 || p3==sp2 )
				flags ++;
			if( p1==sp3 || p2==sp3 || p3==sp3 )
				flags ++;
			if( flags == 3 )
				return true;
			return false;
		}
		boolean isCollapse(){
			//任意一条边的长度小于0.01
			if( sm.getAbsLength(x1, y1, x2, y2)<=0.01f)
				return true;
			if( sm.getAbsLength(x2, y2, x3, y3)<=0.01f)
				return true;
			if( sm.getAbsLength(x3, y3, x1, y1)<=0.01f)
				return true;
			return false;
		}
		void printTrangle(int i){
			sa.ps("[%d](%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f)",i,
					x1,y1,x2,y2,x3,y3);
		}
	}
	/**
	 * One closed polygon; point idx and parent must match plist after any edit, and the last point
	 * connects back to the first.
	 */
	public class TShapeLine{
		public ArrayList<TLinePoint> plist = new ArrayList<TLinePoint>();
		public boolean isoutline ; //外面走向 
		float angle;  //外侧角度，正值：重心在外面，负值：重心在里面
	     int id=0;
	     int tag = 0;
	     public int areano;//区域编号
	     boolean isdel;//是否被删除
	     boolean isnew;
	     public int lineindex = 0;//在所有线中的编号
	     public TGtRect bounds ;
	     public void addPoint(float x ,float y){
	    	 TLinePoint p = new TLinePoint();
	    	 p.x = x;
	    	 p.y = y;
	    	 p.idx = plist.size();
	    	 p.parent = this;
	    	 plist.add(p);
	     }
	     public void addPoint(TLinePoint lp){
	    	 lp.idx = plist.size();
	    	 if( lp.idx==5 )
	    		 sa.dbg();
	    	 lp.parent = this;
	    	 plist.add(lp);
	     }
	     /**
	      * Inclusive circular range: with 10 points, ss 8 and se 1 tags indices 8, 9, 0 and 1.
	      */
	     public void setTmpTag(int ss,int se,int stag){
	    	 int ee = se;
	    	 if( se <ss ) ee += plist.size();
	    	 for(int i=ss;i<=ee ; i++ ){
	    		 int si = i % plist.size();
		    	 plist.get(si).tmptag = stag;
	    	 }
	     }
	     /**
	      * Adds the same point objects, not copies; for more than 2 points refreshIndex then
	      * points their parent at the new line, changing the neighbours those points report.
	      */
	     public TShapeLine newLineByTmpTag(int stag){
	           TShapeLine tmpline = new TShapeLine();
	           tmpline.isoutline = this.isoutline;
	           for(int i=0;i<plist.size() ; i++ ){
	        	   if( plist.get(i).tmptag == stag )
	        		   tmpline.plist.add(plist.get(i));
	           }
	           if( tmpline.plist.size()>2 ){
	        	   tmpline.checkOrder();
	        	   tmpline.refreshIndex();
	           }
	           return tmpline;
	     }

	     
	     /**
	      * Circular inclusive ranges; true as soon as any point of the first range sits at exactly
	      * the same position as any point of the second.
	      */
	     boolean isSamePosition( int ss1,int se1 ,int ss2,int se2){
	    	 int ee1 = se1;
	    	 if( se1 < ss1)ee1 += plist.size();
	    	 int ee2 = se2;
	    	 if( se2 < ss2 ) ee2 += plist.size();
	    	 for(int i=ss1;i<=ee1 ; i++ ){
	    		 TLinePoint lp1 = plist.get( i% plist.size() );
	    		 for(int j=ss2 ; j<=ee2 ; j++ ){
	    			 TLinePoint lp2 = plist.get( j% plist.size() );
	    			 if( lp1.isSamePosition(lp2) )
	    				 return true;
	    		 }
	    	 }
	    	 return false;
	     }
	     
	     /**
	      * Sums the turn at every point; a clearly positive total (above 10) forces isoutline true
	      * and a clearly negative one (below -10) forces it false. A total within 0.001 of zero is
	      * reported as a bad line. Lines of 2 points get ±360 and single points 0.
	      */
	     void checkOrder(){
    	   if( plist.size() < 3 ){
    		   if( plist.size() <= 1 ){
    			   angle = 0;//只有一个点的无法计算角度，也是程式错误
    		   }else if( isoutline ){
    			   angle = 360 ;
    		   }else{
    			   angle  = -360;
    		   }
    		   return;
    	   }
    	   refreshIndex();
    	   sm.beginGetP();
    	   try{
    	       sm.getP();
    	       sm.getP();
    	       angle = 0;
    	       for(int i=0; i< plist.size() ; i++ ){
    	    	   TLinePoint p = plist.get(i);
    	    	   TLinePoint pa0 = p.getPrevPoint();
    	    	   TLinePoint pa1 = p.getNextPoint();
    			   float a = getEdgeAngle(pa0.x,pa0.y,p.x,p .y,pa1.x,pa1.y, isoutline );
   			       angle += a;
    	       }
    	       sa.dbg("angle="+angle);
    	       if( angle>=-0.001f && angle<=0.001f ){
    	    	   angle = 0;
    	           sa.ps("FOUND BAD LINE [%d]",lineindex);
    	    	   return;
    	       }
    	       if( angle>10 ){
    	    	   if( isoutline==false && isoutline ==false ){
    	    	        sa.dbg("极性反转:line[%d] p[0]=%s",lineindex,plist.get(0).getrem());
    	    	        isoutline = true;
    	    	   }
    	       }
    	       if( angle<-10 ){
    	    	   if( isoutline ==true ){
    	    	        sa.dbg("极性反转:line[%d] p[0]=%s",lineindex,plist.get(0).getrem());
    	    	        isoutline = false;
    	    	   }
    	       }
    	   }finally{
    		   sm.endGetP();
    	   }
     }
	     /**
	      * Reverses point order in place; idx is not refreshed here.
	      */
	     void invert(){
	    	 for(int i=0; i<this.plist.size()/2 ; i++ ){
	    	       TLinePoint p = this.plist.get( this.plist.size()-1-i );
	    	       this.plist.set( this.plist.size()-1-i,this.plist.get(i) );
	    	       this.plist.set(i, p);
	    	 }
	     }
	     /**
	      * Of all edges the target segment crosses, keeps the crossing nearest to (ax1,ay1).
	      */
	     boolean getNearCross(float ax1,float ay1,float ax2,float ay2 ,PointF cpt){
	    	 boolean getp =false;
	    	 float curdis = -1;
	    	 PointF rcpt = new  PointF();
	    	 for(int i=0 ; i<plist.size() ; i++ ){
	    		 int j = i+1 ;
	    		 if( j>= plist.size() )j = 0;
	    		 if( !isCrossLine(ax1,ay1,ax2,ay2,plist.get(i).x,plist.get(i).y,plist.get(j).x,plist.get(j).y ,true ) )continue;
	    		 if( getCrossLinePoint(rcpt, ax1,ay1,ax2,ay2,plist.get(i).x,plist.get(i).y,plist.get(j).x,plist.get(j).y)){
	    		   float ld = sm.getLength(rcpt.x, rcpt.y, ax1, ay1);
	    		   if( curdis <0 || ld<curdis ){
	    			   cpt.x = rcpt.x;
	    			   cpt.y = rcpt.y;
	    			   curdis= ld;
	    			   getp   = true;
	    		   }
	    		 }	    	  
	    	 }
	    	 return getp;
	     }
	     /**
	      * Finds both positions within the isPos tolerance and returns the start index of the edge
	      * they form in either direction, or -1 when they are missing or not adjacent; the first
	      * match of each wins.
	      */
	     int getLineIndex(float x1,float y1,float x2,float y2){
	    	 int pc = plist.size();
	    	 int i1 = -1;
	    	 for(int i=0;i<pc ; i++ ){
	    		 if( plist.get(i).isPos(x1,y1) ){
	    			 i1 = i;
	    			 break;
	    		 }
	    	 }
	    	 if( i1<0 ) return -1;
	    	 int i2 = -1;
	    	 for(int i=0;i<pc ; i++ ){
	    		 if( plist.get(i).isPos(x2,y2) ){
	    			 i2 = i;
	    			 break;
	    		 }
	    	 }
	    	 if( i2<0 ) return -1;
	    	 if( i2 ==(i1+1) % pc )//起点在终点之前
	    		 return i1;
	    	 if( i1 ==(i2+1) % pc )//终点在起点之前
		    	 return i2;
	    	 return -1;//不连续
	     }
	     TLinePoint findLinePoint(float x,float y){
	    	 for(int i=0;i<plist.size();i++){
	    		 if( plist.get(i).isPos(x, y) )return plist.get(i);	    		 
	    	 }
	    	 return null;	    	 
	     }
	     
	     /**
	      * Snaps every point within 1.5 onto each point in turn, later points seeing already moved
	      * values, then removes the resulting repeats and spikes.
	      */
	     void marginPoint(){
	    	 for(int i1=0;i1<plist.size(); i1++ ){
	    		 float xx = plist.get(i1).x;
	    		 float yy = plist.get(i1).y; 
	    		 for(int i2=0;i2<plist.size() ; i2++ ){
	    			 if( i2== i1 )continue;
	    			 if( plist.get(i2).isPos(xx,yy,1.5f) ){
	    				 plist.get(i2).x = xx;
	    				 plist.get(i2).y = yy;
	    			 }
	    		 }
	    	 }
	    	 removeRepeat(1.5f);

	     }

	     /**
	      * Snaps points of line2 within 1.5 onto this line's points; only line2 moves.
	      */
	     void marginPointOfLine(TShapeLine line2){
	    	 for(int i1=0;i1<plist.size(); i1++ ){
	    		 float xx = plist.get(i1).x;
	    		 float yy = plist.get(i1).y; 
	    		 for(int i2=0;i2<line2.plist.size() ; i2++ ){
	    			 if( line2==this && i2== i1 )continue;
	    			 if( line2.plist.get(i2).isPos(xx,yy,1.5f) ){
	    				 line2.plist.get(i2).x = xx;
	    				 line2.plist.get(i2).y = yy;
	    			 }
	    		 }
	    	 }
	     }
	     void zoom(float standardL){
	    	 //判断是否有精确定位点
	    	 ArrayList<TLinePoint> txplist = new ArrayList<TLinePoint>();
	    	 boolean modified = false;
	    	 for(int i=0 ;i<plist.size() ; i++ ){
	    		 TLinePoint p = plist.get(i);
	    		 if( p.xp==null ){
	    			 txplist.add(p);
	    			 p.idx = txplist.size()-1;
	    		 }else{
	    			 txplist.add(p);
	    			 for(int j=0;j<p.xp.size() ;j++ ){
	    				 TLinePoint tmp = new TLinePoint();
	    				 tmp.copyFrom(p.xp.get(j));
	    				 txplist.add(tmp);
	    				 tmp.idx = txplist.size()-1;
	    			 }
	    			 modified = true;
	    		 }
	    	 }
	    	 if( modified ){
	    		 plist = txplist;
	    	 }
	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 plist.get(i).x = plist.get(i).tx;
	    		 plist.get(i).y = plist.get(i).ty;
	    	 }
	    	 removeRepeat(1.5f);
	     }
	     /**
	      * Targets equal positions afterwards, so a later zoom leaves the line where it is.
	      */
	     void clearMaxMoved(){
	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 TLinePoint p = plist.get(i);
    		     p.parent = this;
	    		 p.idx = i;
	    		 p.tx = p.x;
	    		 p.ty = p.y;
	    		 p.isStopMove = false;	    		 
	    	 }
	     }

	     void refreshIndex(){
	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 TLinePoint p = plist.get(i);
    		     p.parent = this;
	    		 p.idx = i;
	    	 }
	     }
	     public void printline(){
	    	 printAddLine();
	     }
	     void printAddLine(){
	   	      sa.ps("line pcount=%d",plist.size());
	   	      for(int i=0; i< plist.size() ; i++ ){
	   	          sa.ps("line.addPoint(%.0f,%.0f);//[%d] a=%.0f",plist.get(i).x,plist.get(i).y,i,plist.get(i).innerAngle);    
	   	      }		     
	     }
	     void removeLinePoint(){//去除三个点在线上的顶点
	    	 // The first and last points are never removed.
	    	 for(int i=plist.size()-2 ; i>0 ;i-- ){
	    		 if(  plist.get(i).isPos(94, 176) )
	    		     sa.dbg();
	        		 
	    		 float x1,y1,x2,y2,x3,y3;
	    		 x1 = plist.get(i).x;
	    		 y1 = plist.get(i).y;
	    		 x2 = plist.get(i-1).x;
	    		 y2 = plist.get(i-1).y;
	    		 x3 = plist.get(i+1).x;
	    		 y3 = plist.get(i+1).y;

	    		 if( sm.isLine(x1, y1, x2, y2, x3, y3) ){
	    			 plist.remove(i);	    			 
	    		 }
	    	 }
	    	 refreshIndex();
	    }
	     /**
	      * An empty line leaves the previous bounds unchanged.
	      */
	     void refreshBounds(){
	    	 if( bounds==null ) bounds = new TGtRect();
	    	 if( plist.size()==0 ) return;
	    	 bounds.set(plist.get(0).x, plist.get(0).y, plist.get(0).x, plist.get(0).y);
	    	 for(int i=1 ;i<plist.size(); i++ ){
	    		 bounds.refreshBounds(plist.get(i).x, plist.get(i).y);
	    	 }
	     }
	     void marginTxy(){
	    	 for(int i=0;i<plist.size() ; i++ )
	    		 plist.get(i).tmptag = 0;//0未定位的，1:每条边只有一个顶点
	    	 //与所有顶点的位置作自动合并

	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 float xx = plist.get(i).tx;
	    		 float yy = plist.get(i).ty;
	    		 for(int j=0;j<plist.size() ;j++ ){
	    			 if( j==i )continue;
	    			 float dd = sm.getAbsLength(xx, yy,plist.get(j).tx,plist.get(j).ty);
	    			 if( dd<=1.5f ){
	    				 if( isdebugCross ){
	    					 if( plist.get(i).isPos(46,77) ||
	    							 plist.get(j).isPos(46,77) ){
	    						 sa.dbg();
	    					 }
		    		         sa.dbg("margintxy %s ->%.0f,%.0f",plist.get(i).getrem(),xx,yy);	    						 
	    				 }
	    				 plist.get(j).tx = xx;
	    				 plist.get(j).ty = yy;
	    			 }
	    		 }	    		 
	    	 }
	    	 
	    	 for( int i=0 ;i<plist.size() ;i++ ){
	    		 int pre1 = modidx(i+1,plist.size());
	    		 if( plist.get(pre1).tmptag==1 ){
	    			 int cur1 = pre1;
	    			 for(int j=pre1+1;j<plist.size() ;j++ ){
	    		    	  int cj = j<plist.size()?j:j - plist.size();
	    				 if( plist.get(cj).isSameTxy(plist.get(pre1)) )
	    					 cur1 = j;
	    				 else
	    					 break;
	    			 }
	    			 //目标线的两头是看是否靠近，并且这两个点的间距要满足最小差值
	    			 pre1 = modidx(pre1-1,plist.size());
	    			 cur1 = modidx(cur1+1,plist.size());
	    			 if( sm.getAbsLength(plist.get(pre1).tx,plist.get(pre1).ty,
	    					                       plist.get(cur1).tx,plist.get(cur1).ty)<=1.5f ){
	    				 float cx = (plist.get(pre1).tx +plist.get(cur1).tx )/2;
	    				 float cy = (plist.get(pre1).ty +plist.get(cur1).ty )/2;
		    			 sa.dbg("Found U points. [%d]~[%d] at %.0f,%.0f",pre1,cur1,cx,cy );	    					 
		    			 //让所有的坐标都为同一个点
		    			 int cnt = cur1 - pre1 + 1;
		    			 for(int j=0 ;j<cnt ; j++ ){
		    				 int scj = modidx(pre1+j,plist.size());
		    				 plist.get(scj).tx = cx;
		    				 plist.get(scj).ty = cy;
		    			 }		    				 
	    			 }
	    		 }
	    	 }
	     }
	     /**
	      * Removes back-and-forth spikes: when point i lies within zmin of point i-2, both i and
	      * i-1 are dropped. With (0,0), (5,0), (0.5,0) and zmin 1.5 the last two go. Lines of 3
	      * points or fewer are left alone.
	      */
	     void removeA(float zmin){
	    	 if( plist.size() <=3  ) return;
	    	 for(int i=plist.size()-1; i>=0 ;i-- ){
	    		 int i0 = i-1;
	    		 if( i==0 ) i0 = plist.size()-1;
	    		 int i1 = i-2;
	    		 if( i1<0 ) i1+=plist.size();
	    		 float dd2 = sm.getAbsLength(plist.get(i).x,plist.get(i).y,plist.get(i1).x,plist.get(i1).y);
	    		 if( dd2 <=zmin ){
	    			 if( isdebugCross )
	    			       sa.dbg("剔除尖点，合并:" + plist.get(i0).getrem() );
	    			 plist.remove(i);
	    			 if( i0>i ) i0 --;
	    			 if( i0 >=0 && i0<plist.size() )
	    			    plist.remove(i0);
	    			 i --;
	    		 }
	    	 }
	    	 
	     }
	     
	     /**
	      * Removes a point within zmin of its predecessor; at index 0 the predecessor is the last
	      * point, and the last point is what gets removed. Lines under 3 points are untouched;
	      * spikes are removed next and indices refreshed.
	      */
	     void removeRepeat(float zmin){
	    	 if( plist.size()<3 ) return;
	    	 for(int i=plist.size()-1; i>=0 ;i-- ){
	    		 if( i==36 ) sa.dbg();
	    		 int i0 = i-1;
	    		 if( i==0 ) i0 = plist.size()-1;
	    		 float dd2 = sm.getAbsLength(plist.get(i).x,plist.get(i).y,plist.get(i0).x,plist.get(i0).y);
	    		 if( dd2 <=zmin ){
	    			 if( i==0 )
	    			 {
	    				 if( isdebugCross )
	    		     	    sa.dbg("移除合并:" + plist.get(i0).getrem() );
		    			 plist.remove(i0);
	    			 }
	    			 else
	    			 {
	    				 if( isdebugCross )
		    		     	 sa.dbg("移除合并:" + plist.get(i).getrem() );
	    			     plist.remove(i);
	    			 }
	    		 }
	    	 }
	    	 removeA(zmin);//除了相同的连续点外
	    	 refreshIndex();
	     }

	     /**
	      * Clears isSame on points that no longer have an exact duplicate on this line and
	      * re-flags the pairs that remain.
	      */
	     void refreshSamePoint(){
	    	 for(int i=0;i<this.plist.size() ; i++ ){
	    		TLinePoint p1 = plist.get(i);
	    		if( p1.isSame ){
	    			p1.isSame =false;
	    			for(int j=0;j<this.plist.size();j++ ){
	    				if( i!=j && plist.get(j).x==p1.x && plist.get(j).y ==p1.y ){
	    					p1.isSame = true;
	    					plist.get(j).isSame = true;
	    					break;
	    				}
	    			}
	    			if( !p1.isSame ){
	    				if( isdebugCross )
	    				    sa.dbg("FREE same point[%d]%.0f,%.0f ",i,p1.x , p1.y );
	    			}
	    		}
	    	 }
	     }

	     /**
	      * Exact position match only; both points of each pair are flagged.
	      */
	     void checkSamePoint(){
	    	 //找同一线上的点
	    	 for(int i=0;i<this.plist.size();i++ ) plist.get(i).isSame =false;
	    	 for(int i=0;i<this.plist.size() ; i++ ){
	    		TLinePoint p1 = plist.get(i);
	    		for(int j=0;j<this.plist.size();j++ ){
	    			if( i!=j && plist.get(j).x==p1.x && plist.get(j).y ==p1.y ){
	    				if( isdebugCross )
	    				   sa.dbg("found same point[%d]%.0f,%.0f  [%d]"
	    					,i,p1.x,p1.y,j );
	    				p1.isSame = true;
	    				plist.get(j).isSame = true;
	    				break;
	    			}
	    		}
	    	 }
	     }
	     /**
	      * Only sets flags, never clears them, so it must follow the per-line pass.
	      */
	     void checkSamePoint(TShapeLine line2 ){
	    	 if( line2 ==this ) return;
	    	 //找两条线上位置相同的点
	    	 for(int i=0;i<this.plist.size() ; i++ ){
	    		TLinePoint p1 = plist.get(i);
	    		for(int j=0;j<line2.plist.size();j++ ){
	    			if( line2.plist.get(j).x==p1.x && line2.plist.get(j).y ==p1.y ){
	    				if( isdebugCross )
	    				   sa.dbg("found same point[%d-%d]%.0f,%.0f  [line%d-%d]"
	    					,lineindex,i,p1.x,p1.y,line2.lineindex,j );
	    				p1.isSame = true;
	    				line2.plist.get(j).isSame = true;
	    			}
	    		}
	    	 }
	     }

			boolean checkCrossPoint()	//检查内部交点，在交点处插入顶点
			{
				PointF pcp=new PointF();
				boolean found=false;
				// An edge that crosses a later, non-adjacent edge gets the crossing point inserted
				// into both edges, snapped to an endpoint within 1.5 and skipped on an edge whose
				// end it equals. After one insertion the inner loop stops and the outer loop
				// continues from the new point.
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint pa=plist.get(i),pa1=pa.getNextPoint();

					for(int j=i+1;j< plist.size();j++)
					{
						TLinePoint pb=plist.get(j);
						TLinePoint pb1=pb.getNextPoint();
						if(pb.isSamePosition(pa) ||pb1.isSamePosition(pa)) continue;
						if(pb.isSamePosition(pa1) ||pb1.isSamePosition(pa1)) continue;

						if(isCrossLine(pa.x,pa.y,pa1.x,pa1.y,pb.x,pb.y,pb1.x,pb1.y,false))
						{
							if(Txt3D.getCrossLinePoint(pcp,pa.x,pa.y,pa1.x,pa1.y,pb.x,pb.y,pb1.x,pb1.y))	//存在内部交点要调整
							{
								sa.ps("Found cross at %.0f,%.0f  %.0f,%.0f-%.0f,%.0f  %.0f,%.0f-%.0f,%.0f",pcp.x,pcp.y,pa.x,pa.y,pa1.x,pa1.y,pb.x,pb.y,pb1.x,pb1.y);
								if(sm.getAbsLength(pcp.x,pcp.y, pa.x,pa.y)<=1.5f)	//防止丢失原来塑形线上个点的误差，稍稍调整一下
								{ pcp.x=pa.x;pcp.y=pa.y;	}
								if(sm.getAbsLength(pcp.x,pcp.y, pa1.x,pa1.y)<=1.5f) 
								{ pcp.x=pa1.x;pcp.y=pa1.y;	}
								if(sm.getAbsLength(pcp.x,pcp.y, pb.x,pb.y)<=1.5f) 
								{ pcp.x=pb.x;pcp.y=pb.y;	}
								if(sm.getAbsLength(pcp.x,pcp.y, pb1.x,pb1.y)<=1.5f) 
								{ pcp.x=pb1.x;pcp.y=pb1.y;	}
								int ninsert=j+1;
								TLinePoint crosspp0=new TLinePoint();
								crosspp0.x=pcp.x;
								crosspp0.y=pcp.y;
								crosspp0.tx=pcp.x;
								crosspp0.ty=pcp.y;
								crosspp0.parent=this;
								if(!crosspp0.isSamePosition(pa) && !crosspp0.isSamePosition(pa1))
								{
									plist.add(i+1, crosspp0);
									// The first insertion lies before index j+1, so the second
									// position moves up by one.
									ninsert++;
								}
								crosspp0=new TLinePoint();

								crosspp0.x=pcp.x;
								crosspp0.y=pcp.y;
								crosspp0.tx=pcp.x;
								crosspp0.ty=pcp.y;
								crosspp0.parent=this;
								if(!crosspp0.isSamePosition(pb) && !crosspp0.isSamePosition(pb1))
								{
									plist.add(ninsert, crosspp0);
								}
								refreshIndex();
								found=true;
								break;	//继续对剩下的边进行交点检查
							}
						}
					}
				}
				return found;
			}

			void calcAngleDir()	//计算各个角度及方向
			{
				sm.beginGetP();
				TGtPos vt0=sm.getP(),vt1=sm.getP(),jx=sm.getP();
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint pm=plist.get(i),pstart=plist.get(i>0 ? i-1:plist.size()-1),pend=plist.get(i>=plist.size()-1 ? 0:i+1);
					float xm=pm.x,ym=pm.y;
					if(xm==99 && ym==17) sa.dbg();
					float v1x=pstart.x-xm,v1y=pstart.y-ym,v2x=pend.x-xm,v2y=pend.y-ym;
					float vl1=(float)Math.sqrt(v1x*v1x+v1y*v1y),vl2=(float)Math.sqrt(v2x*v2x+v2y*v2y);
					if(vl1==0 || vl2==0)
					{
						pm.jx=pm.jy=pm.innerAngle=0;
						continue;
					}
					float v1x_1=v1x/vl1,v1y_1=v1y/vl1,v2x_1=v2x/vl2,v2y_1=v2y/vl2;
					float vsumx=v1x_1+v2x_1,vsumy=v1y_1+v2y_1;//向量和，用于计算方向
					float vsmll=(float)Math.sqrt(vsumx*vsumx+vsumy*vsumy);
					if(vsmll==0)
					{
						vt0.set(0,0,1);
						vt1.set(v2x_1-v1x_1,v2y_1-v1y_1,0);
						sm.cross3d(jx, vt0, vt1);
						jx.normalize();
						vsumx=jx.x;
						vsumy=jx.y;
					}
					else
					{
						vsumx/=vsmll;
						vsumy/=vsmll;
					}
					float vcrossz=sm.cross2D(v1x_1, v1y_1, v2x_1, v2y_1);
					float vdot=sm.dot2d(v1x_1, v1y_1, v2x_1, v2y_1);
					float vang=(float)Math.asin(sa.clamp(vcrossz,-1,1));
					vang=Math.abs(vang);
					if(vcrossz>=0) //逆时针
					{
						if(vdot<0) vang=3.1415925f-vang;
					}
					else	//顺时针
					{
						if(vdot<=0) vang+=3.1415925f;
						else vang=6.283185f-vang;
					}
					if(isoutline)//是外部图形，更新角度
					{
						vang=6.283185f-vang;
					}
					pm.innerAngle=sm.r2a(vang);
					if(vcrossz>0)	//反向
					{
						vsumx=-vsumx;
						vsumy=-vsumy;
					}
					pm.jx=vsumx;
					pm.jy=vsumy;
					pm.jk=10f;	//默认为外侧
					float jktmp=1-vsmll*vsmll/4;
					if(jktmp<0) jktmp=0;
					jktmp=(float)Math.sqrt(jktmp);
					if(jktmp==0)
					{
						pm.jk=10;
					}
					else
					{
						pm.jk=1/jktmp;
						if(pm.jk>10) pm.jk=10;	//限制夹角太尖锐的情况
					}
				}
				sm.endGetP();
			}
			void adjustAngleDir() //调整平滑角度方向
			{
				// Groups runs of up to 4 following points each at most 2 units from the previous
				// one, replaces their directions with the normalised average and recomputes jk
				// from that average against the next edge. An average of length 0.3 or less is
				// left unchanged; lines under 5 points are skipped.
				if(plist.size()<5) return;
				//求中心线平均值
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint pl0=plist.get(i);
					if(i==36)
					{
						sa.dbg();
					}
					int lastl=-1;
					for(int j=1;j<4;j++)
					{
						int im=(i+j)%plist.size();
						if(im!=i)
						{
							float vlen=sm.getAbsLength(pl0.x, pl0.y, plist.get(im).x, plist.get(im).y);
							if(vlen>2) break;
							pl0=plist.get(im);
							lastl=im;
						}
					}
					// lastl is -1 when the next point is already far away; a group that would wrap
					// past the end is skipped as well.
					if(lastl<=i) continue;	//不需要平均化
					float evgx=0,evgy=0;
					int count=0;
					for(int k=i;k<=lastl;k++)
					{
						evgx+=plist.get(k).jx;
						evgy+=plist.get(k).jy;
						count++;
					}
					if(evgx==0 && evgy==0)
					{
						i=lastl;
						continue;
					}
					evgx/=count;
					evgy/=count;
					float vllavg=(float)Math.sqrt(evgx*evgx+evgy*evgy);
					if(vllavg<=0.3f)
					{
						i=lastl;
						continue;
					}
					evgx/=vllavg;
					evgy/=vllavg;
					for(int k=i;k<=lastl;k++)
					{
						float jkcur=plist.get(k).jk;	//用原来的jk值
						int k1=(k+1)%plist.size();
						float vx1=plist.get(k1).x-plist.get(k).x,vy1=plist.get(k1).y-plist.get(k).y,vll1=(float)Math.sqrt(vx1*vx1+vy1*vy1);
						if(vll1>0)
						{
							float jacos=sm.dot2d(evgx, evgy, vx1/vll1, vy1/vll1);
							if(jacos<0) jacos=-jacos;
							if(jacos>1f) jacos=1f;
							//计算jk，注意用vx1，vy1计算出相应的jk
							float jktmp=1-jacos*jacos;
							jktmp=(float)Math.sqrt(jktmp);
							if(jktmp==0)
							{
								jkcur=10;
							}
							else
							{
								jkcur=1/jktmp;
								if(jkcur>10) jkcur=10;	//限制夹角太尖锐的情况
							}
						}
						plist.get(k).jx=evgx;
						plist.get(k).jy=evgy;
						plist.get(k).jk=jkcur;	
					}
					i=lastl;
				}
			}

			void printmaxmove(TLinePoint pm)
			{
				sa.ps("[%d](%.0f,%.0f)  tx=%f, ty=%f jx=%.2f,jy=%.2f a=%.0f",pm.idx,pm.x,pm.y,pm.tx,pm.ty,pm.jx,pm.jy,pm.innerAngle);
			}
			/**
			 * Walks up the ring numbers from the point's pixel; at each step, among next-ring
			 * pixels in the 5 by 5 window, it picks the one whose direction has the largest
			 * positive dot with jx,jy. When no pixel qualifies after at least 3 steps and the
			 * direction to the position one step back still has a dot above 0.3, that position
			 * becomes the target; otherwise the point stays.
			 */
			void calcmaxmove_maxdot(TLinePoint pm,float startStep)	//最大点积
			{
				if(pm.isPos(79,149))
				{
					sa.dbg();
				}
				int xm=(int)pm.x,ym=(int)pm.y;
				pm.tx=pm.x;	//设置uv位置
				pm.ty=pm.y;
				float ix,iy;
				int curstep=getPointStep(xm, ym);	//初始位置
				float bestx=pm.tx,besty=pm.ty;	//初始位置
				ix=pm.tx;iy=pm.ty;
				int step=0;
				while(true)
				{
					curstep++;
					float bestdot=0;	//取得点积最大的方向
					int bestlx=0,bestly=0;
					int hasbest=0;
					for(int i=ym-2;i<=ym+2;i++)	//x-2~x+2,y-2~y+2
					{
						if(i<0 || i>=m_imgh) continue;
						for(int j=xm-2;j<=xm+2;j++)
						{
							if(j<0 || j>=m_imgw) continue;
							int lx=j,ly=i;
							int wt=getPointStep(lx, ly);
							if(wt!=curstep) continue;
							float len=getdlen2(xm, ym, lx, ly);
							if(len==0) continue;
							float vx=(lx-xm)/len,vy=(ly-ym)/len;
							float curdot=sm.dot2d(pm.jx, pm.jy, vx,vy);
							if(curdot<=0) continue;
							if(hasbest==0 || curdot>bestdot)
							{
								bestdot=curdot;
								bestlx=lx;
								bestly=ly;
								hasbest=1;
							}
						}
					}
					if(hasbest==0)	//没有下一步的相邻点
					{
						if(step>=3)	//已经确定调整方向
						{
							float ld=getdlen2(xm, ym, ix, iy);
							if(ld>0)
							{
								float vx=(ix-pm.x)/ld,vy=(iy-pm.y)/ld;
								float dotval=sm.dot2d(pm.jx, pm.jy, vx,vy);
								if(dotval>0.3f)	//角度偏差不大，与jx,jy取点积，是有效的方向就最终目的地
								{
									pm.tx=ix;	//ix,iy的位置是最大位置的前一点
									pm.ty=iy;
								}
							}
						}
						break;
					}
					ix=bestx;
					iy=besty;
					bestx=bestlx;
					besty=bestly;
					step++;
					xm=bestlx;	//保存计算点
					ym=bestly;
				}
			}
			/**
			 * Same ring walk, taking the nearest next-ring pixel each step. After 3 or more steps
			 * the target is the second-last pixel reached: from ring 1 through 2, 3 and 4 it ends
			 * at the ring-3 pixel. With fewer steps the target stays at the last pixel reached.
			 */
			void calcmaxmove(TLinePoint pm)
			{
				if(pm.isPos(151, 168))
				{
					sa.dbg();
				}
				int xm=(int)pm.x,ym=(int)pm.y;
				pm.tx=pm.x;	//设置uv位置
				pm.ty=pm.y;
				int curstep=getPointStep(xm, ym);	//初始位置
				float bestx=pm.tx,besty=pm.ty;	//初始位置
				int step=0;
				while(true)
				{
					curstep++;
					float bestdist=0;	//取得距离最小的点
					int bestlx=0,bestly=0;
					int hasbest=0;
					for(int i=ym-2;i<=ym+2;i++)	//x-2~x+2,y-2~y+2
					{
						if(i<0 || i>=m_imgh) continue;
						for(int j=xm-2;j<=xm+2;j++)
						{
							if(j<0 || j>=m_imgw) continue;
							int lx=j,ly=i;
							int wt=getPointStep(lx, ly);
							if(wt!=curstep) continue;
							float curdist=getdlen2(xm, ym, lx, ly);
							if(hasbest==0 || curdist<bestdist)
							{
								bestdist=curdist;
								bestlx=lx;
								bestly=ly;
								hasbest=1;
							}
						}
					}
					if(hasbest==0)	//没有下一步的相邻点
					{
						if(step>=3)	//已经确定调整方向，取最远点的前一点
						{
							pm.tx=bestx;
							pm.ty=besty;
						}
						break;
					}
					//下一点为最近点
					bestx=pm.tx;
					besty=pm.ty;
					pm.tx=bestlx;
					pm.ty=bestly;
					step++;
					xm=bestlx;
					ym=bestly;
				}
			}
			/**
			 * An edge is flagged when its original segment crosses the moved edge, or either of
			 * its original segments from point l0 crosses the target segment joining the
			 * neighbours' targets.
			 */
			boolean isCrossEdge(int l0,float startStep)	//tx,ty不能穿越两个边
			{
				int l0pre=l0-1;
				if(l0pre<0) l0pre=plist.size()-1;
				int l0next=l0+1;
				if(l0next>=plist.size()) l0next=0;
				if(isCrossLine(plist.get(l0).x,plist.get(l0).y ,plist.get(l0next).x,plist.get(l0next).y ,plist.get(l0).tx,plist.get(l0).ty ,plist.get(l0next).tx,plist.get(l0next).ty,false))
				{
					return true;
				}
				if(isCrossLine(plist.get(l0).x,plist.get(l0).y ,plist.get(l0pre).x,plist.get(l0pre).y ,plist.get(l0).tx,plist.get(l0).ty ,plist.get(l0next).tx,plist.get(l0next).ty,false))
				{
					return true;
				}
				if(l0==24) sa.dbg();
				if(isCrossLine(plist.get(l0).x,plist.get(l0).y ,plist.get(l0next).x,plist.get(l0next).y ,plist.get(l0).tx,plist.get(l0).ty ,plist.get(l0pre).tx,plist.get(l0pre).ty,false))
				{
					return true;
				}
				return false;
			}
			/**
			 * Resets targets, walks each point inward, then for triangles or corners of at least
			 * 270 degrees sets the move to 70 percent of its length along jx,jy (10 becomes 7).
			 * Nearby targets are snapped together, and on lines of more than 3 points both ends of
			 * any edge whose move crosses the contour are recomputed with the direction-following
			 * walk.
			 */
			void calcmaxmove(float startStep) //调整移动距离
			{
				clearMaxMoved();
				for(int k=0;k<plist.size();k++)
				{
					calcmaxmove(plist.get(k));
				}
				if(lineindex==8) sa.dbg();
				//三角形或角度不小于270度的尖角，沿jx,jy方向缩短移动距离
				for(int k=0;k<plist.size();k++)
				{
					if(plist.size()==3 || !(plist.get(k).innerAngle<270))
					{
						TLinePoint pl0=plist.get(k);
						float oldtx=pl0.tx,oldty=pl0.ty;
						float movelen=sm.getLength(pl0.tx-pl0.x,pl0.ty-pl0.y)*0.7f;
						pl0.tx=pl0.x+pl0.jx*movelen;
						pl0.ty=pl0.y+movelen*pl0.jy;
						if(isdebugCross)
							sa.ps("adjust txy\uff1a[%d]%.0f,%.0f -%.0f,%.0f =>  tx=%.0f,%.0f",pl0.idx,pl0.x,pl0.y,oldtx,oldty,pl0.tx,pl0.ty);
					}
				}
				marginTxy();
				if(plist.size()>3)
				{
					ArrayList<TLinePoint> crossl=new ArrayList<>();//存放交叉的边
					for(int l0=0;l0<plist.size();l0++)
					{
						if(l0==38) sa.dbg();
						if(isCrossEdge(l0,startStep))
						{
							TLinePoint pa=plist.get(l0);
							if(crossl.indexOf(pa)<0) 
							{
								crossl.add(pa);
								if(pa.isPos(151, 74))
								{
									sa.dbg();
								}
							}
							TLinePoint pb=plist.get(modidx(l0+1,plist.size()));
							if(crossl.indexOf(pb)<0)
							{
								crossl.add(pb);
								if(pb.isPos(151, 168))
								{
									sa.dbg();
								}
							}
						}
					}
					for(int k=0;k<crossl.size();k++)
					{
						calcmaxmove_maxdot(crossl.get(k),startStep);
					}
				}
			}
		/**
		 * Logs position, target, direction and inner angle of every point.
		 */
		void printmaxmove() //打印各点的移动位置
		{
			for(int i=0;i<plist.size();i++)
			{
				printmaxmove(plist.get(i));
			}
		}


			boolean isSamePosition(int pi1,int pi2)
		{
			return plist.get(pi1).isSamePosition(plist.get(pi2));
		}
		/**
		 * Finds the first point shared exactly with another line and reports both indices through
		 * idet; a null idet makes it return false even when points coincide.
		 */
		boolean isSamePoint(TShapeLine tmpl,int [] idet)	//重叠多余点检查
			{
				if(tmpl==null || tmpl==this) return false;
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint plt=plist.get(i);
					for(int j=0;j<tmpl.plist.size();j++)
					{
						if(tmpl.plist.get(j).x==plt.x && tmpl.plist.get(j).y==plt.y && idet!=null)
						{
							idet[0]=i;
							idet[1]=j;
							return true;
						}
					}
				}
				return false;
			}


	}

        /**
         * Contour vertex: original position, inset target, outward direction and the candidate
         * links used while triangulating.
         */
        public static class TLinePoint{
			/**
			 * Candidate partners, kept symmetric by checkLink and removeLink; contour neighbours
			 * are never stored here.
			 */
			ArrayList<TLinePoint> links=new ArrayList<>();	//连接结构
			public float x=0,y=0;	//原始轮廓坐标
			public float innerAngle;	//内角角度
			public int isinter=0;
			public int isconcave=0;

			float jx,jy,jk;	//jx,jy为外侧移动方向，jk为移动方向的倍率（最大为10）
			float tx,ty;	//表示外侧移动后的位置
			int idx;	//顶点的下标
			public TShapeLine parent;
			boolean isSame;
			boolean isStopMove;
			int tmptag;	//临时标记值
			ArrayList<TLinePoint> xp;	//交点集合，按与本点的距离排序
			/**
			 * Copies position, tag, direction, target and parent only; links, idx, jk and the
			 * flags keep their defaults.
			 */
			public void copyFrom(TLinePoint tp0)
		{
			x=tp0.x;
			y=tp0.y;
			isinter=tp0.isinter;
			tmptag=tp0.tmptag;
			jx=tp0.jx;
			jy=tp0.jy;
			tx=tp0.tx;
			ty=tp0.ty;
			parent=tp0.parent;
		}
		/**
		 * Inclusive box tolerance of 1 unit on each axis, so (10.5,11) matches (10,10).
		 */
		boolean isPos(float tsx,float tsy)
		{
			return x-tsx>=-1 && x-tsx<=1 && y-tsy>=-1 && y-tsy<=1;
		}
		boolean isSamePosition(TLinePoint tp1)
		{
			return x==tp1.x && y==tp1.y;
		}
		boolean isSameTxy(TLinePoint tp1)
		{
			return tx==tp1.tx && ty==tp1.ty;
		}
		
		boolean isPos(TLinePoint tp0)
		{
			return isPos(tp0.x,tp0.y);
		}
		boolean isPos(TLinePoint tp0,float fint)
		{
			return isPos(tp0.x,tp0.y,fint);
		}
		boolean isPos(float tsx,float tsy,float fint)
		{
			return x-tsx>=-fint && x-tsx<=fint && y-tsy>=-fint && y-tsy<=fint;
		}
	
		boolean isPos(int tsx,int tsy)
		{
			return x-tsx>=-1 && x-tsx<=1 && y-tsy>=-1 && y-tsy<=1;
		}
	/**
	 * Point moved by jkmul along the outward direction, scaled by jk.
	 */
	float gettx(float jkmul){return x+jkmul*jx*this.jk;}
		float getty(float jkmul){return y+jkmul*jy*this.jk;}
		String getrem()
		{
			return String.format("[%d]%.0f,%.0f",idx,x,y);
		}
		void addCrossPoint(TLinePoint cp0)	//按与本点的距离由近到远插入交点
		{
			if(isdebugCross) sa.dbg("crossp[%d] txy:%.0f,%.0f ",cp0.idx,cp0.tx,cp0.ty);
			int i;
			float lenv=sm.getAbsLength(cp0.tx,cp0.ty,x,y);
			if(xp==null)
			{
				xp=new ArrayList<>();
				xp.add(cp0);
				return;
			}
			for(i=0;i<xp.size();i++)
			{
				if(sm.getAbsLength(xp.get(i).tx,xp.get(i).ty,x,y)>lenv)
				{
					xp.add(i,cp0);
					break;
				}
			}
			if(i>=xp.size()) xp.add(cp0);
		}
		/**
		 * Relies on idx and parent being current; wraps to the last point.
		 */
		TLinePoint getPrevPoint()
		{
			int idx0=idx-1;
			if(idx0<0) idx0=parent.plist.size()-1;
			return parent.plist.get(idx0);
		}
		TLinePoint getNextPoint()
		{
			int idx0=idx+1;
			if(idx0>=parent.plist.size()) idx0=0;
			return parent.plist.get(idx0);
		}
		boolean isLink(TShapeLine tsl,int idx0)
		{
			if(idx0<0|| idx0>=tsl.plist.size()) return false;
			return  isLink(tsl.plist.get(idx0));
		}
		/**
		 * Contour neighbours count as linked; any other point only if it is in links.
		 */
		boolean isLink(TLinePoint nextp)
		{
		//默认直接联接
		if(nextp!=getPrevPoint() && nextp!=getNextPoint())
		{
			for(int i=0;i<links.size();i++)
			{
				if(links.get(i)==nextp) return true;
			}
			
			return false;
		}
		return true;
		}
		/**
		 * Removes only the first occurrence.
		 */
		private void removeLink(TLinePoint tl)
		{
			for(int i=0;i<links.size();i++)
			{
				if(links.get(i)==tl)
				{
					links.remove(i);
					return;
				}
			}
		}		
	}
}
