package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class Txt3D {

    public static class CreateWater1 {
        float txthv; //每行文字的高度相对输出位图高度的比例
        ArrayList<TGtRect> waterline = new ArrayList<TGtRect>();
        ArrayList<TGtRect> leftline = new ArrayList<TGtRect>();
        ArrayList<TGtRect> rightline = new ArrayList<TGtRect>();
    }

    public static int MINALPHA = 230; //判断透明度的阈值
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

    float m_maxoffset = 1.5f;
    public ArrayList<TShapeInfo> m_shapelist = new ArrayList<TShapeInfo>();
    public float stdw = 1.0f;
    public float stdh = 1.0f;

    //---------------------mesh---------------------------------------------------

    static private McvMesh mLastCreateMesh = null;
    private static boolean mIsNeedMeshInfo = false;// 是否需要保留最后生成的mesh

    //mode: 0 = src为文字, 其他 = src为图片文件路径; 生成的mesh保存到meshPath
    public static boolean createTxt3DMesh(String src, String meshPath, CreateTxt3DPara para, int mode) {
        // Cleared first so that any failed call leaves no mesh from an earlier call.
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
            // fontstep is added once between each pair of adjacent characters, e.g. 5 characters
            // with fontstep 2 add 8 pixels.
            float totalw = txtw + para.fontstep * (src.length() - 1);
            DrawUtils.setDisableOffset(false);
            int w = sz(totalw);
            int h = sz(txth);
            // Text is treated as multi-line only when '\n' or '|' appears after the first
            // character. A separator at index 0 still takes the single-line path.
            if (src.indexOf('\n') <= 0 && src.indexOf('|') <= 0) {
                bmp = createCanvasBitmp(w, h);
                if (bmp == null)
                    return false;
                RectF rc = new RectF(0.0f, 0.0f, w, h);
                DrawUtils.DrawTxt(new Canvas(bmp), paint, src, rc, true, 0, para.fontstep);
            } else {
                //多行文字, 以换行或'|'分隔
                String[] ss;
                // When both separators are present, '\n' wins and any '|' stays in the line text.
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

                // Adds 4 pixels of width margin. Line height is txth plus 2, truncated, e.g. txth
                // 30.6 gives lineh 32.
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
                        // alignx 1 centres and 2 right-aligns; anything else left-aligns. E.g. fbw
                        // 100, lw 60 gives x 20 or 40.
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
                    // A box taller than 384 raises the texture cap to the box height.
                    if (g.getPlayer().mMcBoxMgr.getBoxMcvHeight() > 384) {
                        maxsize = g.getPlayer().mMcBoxMgr.getBoxMcvHeight();
                    }
                }

                int w = bmp.getWidth();
                int h = bmp.getHeight();
                if (w > maxsize || h > maxsize) {
                    // The image is replaced only when zooming succeeds. Otherwise the full-size
                    // bitmap goes on.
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
            if (para.item.autosize == 0) {
                float boxw = para.item.parent.width;
                float boxh = para.item.parent.height;
                float fw = w;
                float fh = h;
                float boxr = boxw / boxh;
                // The image fills 90% of the side that limits it, and the new bitmap takes the box
                // aspect ratio. E.g. a 180x90 image in a square box gives 200x200, offset 10,55.
                if (fw / fh > boxr) {
                    nw = (int) (fw / 0.9f);
                    nh = (int) (boxh / boxw * nw);
                } else {
                    nh = (int) (fh / 0.9f);
                    nw = (int) (boxr * nh);
                }
            } else {
                // With autosize, each axis is padded on its own to 92%, e.g. 92x46 becomes 100x50.
                nw = (int) (w / 0.92f);
                nh = (int) (h / 0.92f);
            }

            int ox = (nw - w) / 2;
            int oy = (nh - h) / 2;
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            Bitmap bmp1 = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            // Stride w copies the source rows into the centre. The border keeps the new bitmap's
            // transparent pixels.
            bmp1.setPixels(pixels, 0, w, ox, oy, w, h);
            bmp.recycle();
            bmp = BmpUtils.invsBitmap(bmp1, false);
            // invsBitmap may return its input, so the source is recycled only when a new bitmap
            // came back.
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
            // The water branch returns before the try block below, so its failures skip mesh
            // creation entirely.
            if (para.waterSavePath == null || para.waterSavePath.length() == 0)
                return false;

            Mcv3DBox box = (Mcv3DBox) para.item.parent;
            TGtRect outarea = new TGtRect();
            outarea.setWH(box.left, box.top, box.width, box.height);
            TGtRect waterArea = box.waterArea;
            if (waterArea == null)
                return false;

            // Puts the box rectangle in coordinates relative to the water area's top-left corner
            // before scaling.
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

        try {
            Txt3D txt3d = new Txt3D();
            txt3d.setBmp(bmp);
            // Text mode always uses a step of 0. Images use para.maxstep, or 8 when it is 0. The
            // flag after false is true for every mode other than 0 and 2.
            int maxstep = mode != 0 ? (para.maxstep == 0.0f ? 8 : (int) para.maxstep) : 0;
            if (txt3d.calcLine(false, mode != 2 && mode != 0, para.maxstep, maxstep)) {
                int backmode = para.backmode;
                McvMesh mesh = txt3d.createMesh(para.depth, para.forecolor, para.bordercolor, 0.001f, para.smooth,
                        para.borderwidth > 0 ? 1 : 0, para.borderdepth, para.borderwidth, backmode,
                        para.smoothmode);
                if (mesh != null) {
                    mesh.stdw = txt3d.stdw;
                    mesh.stdh = txt3d.stdh;
                    boolean saved = mesh.save(meshPath);
                    // The mesh is kept only when mIsNeedMeshInfo is set. Otherwise it is released
                    // right after saving.
                    if (mIsNeedMeshInfo)
                        mLastCreateMesh = mesh;
                    else
                        mesh.release();
                    return saved;
                }
            }
            return false;
        } finally {
            // Recycles the working bitmap on every exit from this block, including exceptions.
            bmp.recycle();
        }
    }

    public static Bitmap createWaterAreaBmp(Bitmap draw, int lines, int boxwidth, int boxheight, TGtRect outarea, float padingTxt,
                                            CreateWater1 water1) {
        if (draw == null || outarea == null)
            return null;

        // Crops to the non-transparent bounds. A zero-width result means nothing was drawn.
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
        if (draw == null || outarea == null)
            return null;

        if (boxheight == 0)
            return null;

        // The longer side is capped at 512 and the other side is scaled to match, e.g. a 1024x256
        // box gives 512x128.
        int bw = 0;
        int bh = 512;

        if (boxwidth > boxheight) {
            if (boxwidth <= 512)
                bw = boxwidth;
            else
                bw = 512;
            bh = (bw * boxheight) / boxwidth;

        } else {
            if (boxwidth <= 512)
                bh = boxwidth;

            bw = (bh * boxwidth) / boxheight;
        }

        int[] dstcolors = new int[bw * bh];

        //将输出区域计入到 dstcolors中
        float radw1 = (float) bw / (float) boxwidth;
        // One scale for both axes keeps the box aspect ratio.
        float radh1 = radw1;

        float txtradw = outarea.width() / draw.getWidth();
        float txtradh = outarea.height() / draw.getHeight();

        // Resizes the cropped text to the text area's size in output pixels.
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
                // The signed shift is nonzero for any alpha above 0, so every pixel that is not
                // fully transparent counts. MINALPHA is not used here.
                if ((dstcolors1[y * iw + x] >> 24) != 0) {
                    maxy = y;
                    break;
                }
            }

            if (maxy >= 0) {
                maxy += topy;
                if ((x + leftx) >= 0 && (x + leftx) < bw) {
                    polyline.add(new PointF(x + leftx, maxy));

                    // Everything from the top edge down is set to opaque white. The inversion
                    // below turns these cells into 0 and all others into 0xFFFFFFFF, so the result
                    // is opaque only above the text.
                    for (int i = maxy; i < bh; i++) {
                        if (i >= 0 && i < bh)
                            dstcolors[i * bw + x + leftx] = 0xFFFFFFFF;
                    }
                }

            } else {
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
            float olddy = -1.0f; //上一个斜率
            // Compares chords between every second contour point. The first chord only sets the
            // reference slope, because olddy starts at -1.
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


                // A break point is kept where the slope magnitude grows past 1.5 times the
                // previous one or reaches 8.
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
            // The first and last contour points are always kept.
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
            // Height of one text line in output pixels. A third of it is the minimum vertical
            // change for a side edge.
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

                // Normalizes the segment to 0..1 of the output bitmap.
                r1.mul(1.0f / (float) bw, 1.0f / (float) bh);
                // Steep segments rising by more than t go to leftline; those falling by more than
                // t go to rightline. Steep segments with a smaller change are dropped. Gentle ones
                // form the waterline.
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
        // The caller owns the returned bitmap and must recycle it.
        return Bitmap.createBitmap(dstcolors, bw, bh, Bitmap.Config.ARGB_8888);

    }

    //--------------------------------------------------------------------------------------------

    public static ArrayList<TShapeInfo> calcImageShape(Bitmap bmp, boolean noalpha, int maxstep, int minalpha) {
        try {
            Txt3D txt3DRef = new Txt3D();
            // MINALPHA is static and shared. It is set only for this call and reset to 230 in
            // finally, not to its previous value.
            Txt3D.setMinAlpha(minalpha);
            txt3DRef.setBmp(bmp);
            txt3DRef.m_maxoffset = 1.0f;
            if (txt3DRef.calcLine(false, !noalpha, 0.0f, maxstep)) {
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
        // Barycentric test with a tolerance of 1e-6, so points on an edge count as inside. A
        // degenerate triangle returns false.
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

    float cross2d(float x1, float y1, float x2, float y2) {
        return x1 * y2 - y1 * x2;
    }

    //点(px,py)到直线(x1,y1)-(x2,y2)距离的平方
    double getLineDist2(float px, float py, float x1, float y1, float x2, float y2) {
        // The squared cross product over the squared length is the squared distance. A zero-length
        // line falls back to the distance to (x1,y1).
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

    double getLineDot(float px, float py, float x1, float y1, float x2, float y2) {
        // Negative exactly when the point lies inside the circle whose diameter is the segment.
        return (x1 - px) * (x2 - px) + (y1 - py) * (y2 - py);
    }

    float getdlen2(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    //两条线段的包围盒是否相交
    boolean isCrossLinePoint(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // Sorts the first segment's maximum into x1/y1 and the second's minimum into x3/y3. Boxes
        // that only touch still count as overlapping.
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
        // Wraps only once, so idx must lie in [-count, 2*count). E.g. with count 5, 6 gives 1 and
        // -1 gives 4.
        if (idx >= 0 && idx < count)
            return idx;
        if (idx >= count)
            return idx - count;
        return idx + count;
    }
}
