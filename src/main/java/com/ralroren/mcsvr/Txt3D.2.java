package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

public class Txt3D {
    /**
     * The eight neighbours in clockwise order starting straight up, with y growing downward; the
     * modulo 8 arithmetic in calcShape relies on this order.
     */
    Point cxy[] = {new Point(0, -1), new Point(1, -1), new Point(1, 0), new Point(1, 1), new Point(0, 1), new Point(-1, 1), new Point(-1, 0), new Point(-1, -1)};
    /**
     * For a move in direction d, the next clockwise search starts at dnext[d], two or three steps
     * counterclockwise of d (a move right, 2, restarts at up, 0), so the trace hugs the area's
     * border instead of cutting inward.
     */
    int dnext[] = { 6, 6, 0,  0,  2,  2,  4,  4};
    Bitmap m_bmp;

    Canvas mCanvas;		//Canvas
    Bitmap mCanvasBmp=null;
    int mCanvasTex;
    int mTestTex1=0;

    public ArrayList<TShapeInfo> m_shapelist = new ArrayList<TShapeInfo>();

    public void drawTest() {
        if (m_bmp == null)
            return;
        if (checkCanvas() == null)
            return;
        mCanvas.drawColor(0xFF000000);
        drawsplist(false);
        drawCanvas();
    }

    void drawBmp() {
        // The texture is created only once, so later changes to m_bmp are not uploaded.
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
     * This returns null until the image size is known. A size change recycles the old bitmap and
     * builds a new bitmap, canvas and empty texture of m_imgw by m_imgh.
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
        // The canvas bitmap is re-uploaded into the same texture on every draw; mCanvasTex stays 0
        // until checkCanvas has run.
        g.getPlayer().getEglHelper().createTextureByBmp(mCanvasBmp, mCanvasTex, false, 0);
        // The temp rect is shared, so it is reset before use.
        sm.resetTmpRect();
        TGtRect rect = sm.getTmpRect();
        rect.set(0, 0, mCanvasBmp.getWidth(), mCanvasBmp.getHeight());
        g.getPlayer().getMcvRender().drawRect(mCanvasTex, rect, null, 0);
    }

    byte m_fillbuf[];
    int m_imgw, m_imgh;

    enum TPointType {                       //点的类型
        emPointNull,                        //点当前是空的,需要 calc 运算
        emPointOut,                         //点当前的轮廓点
        emPointIn,                          //点当前的轮廓电内部
        emPointEnd,                         //当前点是轮廓线的终点
        emPointLink,                        //当前点是轮廓线的连接点
    }

    float m_maxoffset = 1.5f;
    int m_maxstep = 8;

    int cline1x[] = new int[60000];
    int cline1y[] = new int[60000];
    int cline2x[] = new int[60000];
    int cline2y[] = new int[60000];
    int cline1count;
    int cline2count;

    /**
     * This is an 8-connected breadth-first fill over tag-1 pixels. cline1 holds the current
     * frontier and cline2 the next, and setting m_fillbuf to 1 keeps a pixel from being queued
     * twice. It returns the number of pixels queued after the seed.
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
        // The first neighbour outside the area becomes the start direction, so the clockwise scan
        // begins from outside the region.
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
            // Takes the first tag-1 neighbour clockwise from pd; reaching the start point closes
            // the loop and ends the trace.
            for (d = 0; d < 8; d++) {
                dir = (pd + d) % 8;
                p.x = linex + cxy[dir].x;
                p.y = liney + cxy[dir].y;
                if (!isPointTag(p.x, p.y, 1))
                    continue;
                if (p.x == startx && p.y == starty)
                    break;
                // Past 50000 points nothing is appended, bfound stays false and the trace stops,
                // so writes stay inside the 60000-entry buffers.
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
            	// Area neighbours of the path that are not emPointIn also get tag 8, widening the
            	// marked band by one pixel.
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
        if (step!=0)
        	calc = calclineStep(cline1p, cline1count, newlist, step);
        else
        	calc = calcline(cline1p,cline1count, newlist,m_maxoffset,m_maxstep);

        if (!calc)
            return;
        
        if (newlist.size()<2) return;
		int px = newlist.get(newlist.size()-1).x;
		int py = newlist.get(newlist.size()-1).y;
        // A last point within 2 pixels of the first only repeats the closed loop, so it is dropped
        // unless it carries tag 32; the size check keeps at least three points.
        if ((float) Math.sqrt(getdlen2(newlist.get(0).x ,newlist.get(0).y,px,py)) <= 2
                && newlist.size() > 3
                && !isPointTag(px, py, 32)){
            newlist.remove(newlist.size()-1);
        }
        TShapeInfo si = null;
        // There is one TShapeInfo per area number, and later calls for the same area reuse it.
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
        // A start point with tag 4 replaces the area's single outline. Otherwise the path is
        // appended as an extra line, but only when it has more than two points.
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
    boolean calclineStep(Point plist[],int count,ArrayList<Point> newlist,int step){
        newlist.clear();
        if (count<=3){
            for (int i=0;i<count;i++) newlist.add(plist[i]);
            return true;
        }
        // Step defaults to 4 and is capped at count/3 so at least three samples remain; count 10
        // gives step 3 and samples 0, 3, 6, 9. Four to six points use step 2.
        if (count>6) {
            if (step<=1) step=4;
            if (step> count/3) step = count/3;
        }
        else step=2;
        for(int i=0;i<count;i+=step){
            newlist.add(plist[i]);
        }
        // The walk goes backward so removing index i leaves lower indices valid. Neighbours wrap,
        // so the list is treated as closed, and it never shrinks below three points.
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
            // The cross product of unit vectors is the sine of the turn; |sin| <= 0.15, about 8.6
            // degrees, drops the middle point as near-collinear.
            float d = sm.cross2D(x1/len1, y1/len1,x2/len2, y2/len2);
            if (d>=-0.15f&&d<=0.15f) newlist.remove(i);
        }
        return true;
    }
    boolean calcline(Point plist[], int count,ArrayList<Point> newlist,float max_offset,int maxstep) {
        if (count < 2) return false;
        if (count == 2) {
            newlist.add(plist[0]);
            newlist.add(plist[1]);
            return true;
        }
        // Tag 1 marks a pending split point and tag 2 a settled one. Seeding the middle point
        // splits a traced contour, whose first and last points lie next to each other, into two
        // open halves.
        int plistmtag[] = new int[count];
        plistmtag[0] = 1;
        plistmtag[count / 2] = 1;
        plistmtag[count - 1] = 1;
        for (; ; ) {
            int px2 = -1, py2 = -1;
            // Each pass takes the span from the first tag-1 point, or the last settled point
            // before the next tag-1 point, up to that next tag-1 point; the loop ends when no such
            // pair is left.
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
                // Besides settled points and points tagged 32 or 64, a point is forced every
                // maxstep indices, so with the default of 8 no gap exceeds 8 contour pixels.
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
        // Distances are compared squared: the default offset of 1.5 gives 2.25.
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
            // Only the farthest point on each side of the chord is kept, with collinear points on
            // the cross >= 0 side, so a span can split into up to three.
            if (d <= d1&&d<=d2) continue;
            if (cross(plist[i].x, plist[i].y, x1, y1, x2, y2)>=0) {
                if (d>d1) {d1 = d; i1 = i;}
            }
            else{if (d>d2){ d2 = d;i2 = i;} }
        }
        // No point lies farther than max_offset, so the span counts as straight and both ends
        // become settled.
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
    float cross(float x1, float y1, float x2, float y2, float x3, float y3) {
        return cross2d(x2-x1, y2-y1,x3-x2, y3-y2);
    }

    boolean isCrossLine(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,boolean bCalcCrossPoint) {
        if (!isCrossLinePoint(x1,y1,x2,y2,x3,y3,x4,y4)) 
            return false;
        // Both straddle tests must pass. The first rejects only when both ends of the second
        // segment lie strictly on one side. The second also rejects when an end of the first
        // segment lies on the second's line, so touching there is no crossing.
        if (cross2d(x2-x1,y2-y1,x3-x1,y3-y1) * cross2d(x2-x1,y2-y1, x4-x1,y4-y1) > 0)
            return false;
        if (cross2d(x4-x3,y4-y3,x1-x3,y1-y3) * cross2d(x4-x3,y4-y3, x2-x3,y2-y3) >= 0)
            return false;
        else
            return true;
    }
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
    static boolean getCrossLinePoint(PointF out,float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4){
        // A zero determinant means parallel or collinear segments, reported as no crossing. ua and
        // ub are positions along each segment from 0 to 1, ends included. (0,0)-(2,2) against
        // (0,2)-(2,0) gives d=-8, ua=0.5 and the point (1,1).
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
        float xx = x2 - x1;
        float px = x - x1;
        float yy = y2 - y1;
        float py = y - y1;
        float u = xx * px + yy * py;
        double dis;
        // A projection before the start or past the end returns -1, and one exactly at an end
        // gives the distance to that end. A zero-length segment has u=0 and returns the distance
        // to the start.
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
                // Point (1,1) and segment (0,0)-(2,0) give u=2, len2=4, r=0.5, foot (1,0) and
                // distance 1.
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

    boolean isCrossLine(float startx, float starty, float nextx, float nexty,ArrayList<TLinePoint> lastlist){
        boolean bcross = false;
        for(int i=0;i<lastlist.size();i++) {
            // Edges starting at either end of the query segment are skipped, and the last edge
            // wraps to vertex 0.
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
     * This is the signed turn from edge p to p1 onto edge p1 to p2. Since asin covers only ±90
     * degrees, a negative dot product mirrors the angle to ±PI - a. A straight reversal returns
     * 180 or -180 as bInFG picks, and a zero-length edge returns 0.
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
        // Clamping keeps rounding just past ±1 from making asin NaN.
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
    int getTrangleDir(TShapeTrangle t) {
        return getTrangleDir(t.x1, t.y1, t.x2, t.y2, t.x3, t.y3);
    }

    int getTrangleDir(TShapeTrangle3 t) {
        return getTrangleDir(t.x1, t.y1, t.x2, t.y2, t.x3, t.y3);
    }
}
