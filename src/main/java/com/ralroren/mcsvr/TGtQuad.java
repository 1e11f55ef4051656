/*
 * Holds a quadrilateral as four corner points and edits them in place. The rectangle builders
 * (set(RectF), setWH, set(x1,y1,x2,y2), RST) store corners as top-left, top-right, bottom-right,
 * bottom-left in y-down coordinates. Most other methods assume that order. Transforms such as
 * move, mul, zoom and the rotations rewrite the shared array p, and queries such as getBounds,
 * calcUV2 and in read it back. Because p is public and getPoint hands out the same array, callers
 * see every later change.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;

// 四边形
public class TGtQuad {
    /**
     * Every setter copies coordinates into the existing four PointF objects instead of replacing
     * them, so arrays or points taken earlier stay live. A copy built from a null source leaves p
     * null, and any method that reads p then throws.
     */
    public PointF[] p = null;

    public	TGtQuad()
    {
        p = new PointF[4];
        // A separate PointF for each slot, so the corners never alias one another.
        for ( int i = 0 ; i < 4 ; i++ ) p[i] = new PointF(0,0);
    }

    public TGtQuad(TGtQuad other) {
        if (other == null) return;
        p = new PointF[4];
        for ( int i = 0 ; i < 4 ; i++ ) p[i] = new PointF(0,0);
        set(other);
    }

    public void clear() {
        for ( int i = 0 ; i < 4 ; i++ )
            p[i].set(0,0);
    }

    public void set(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
    {
        p[0].x = x1;
        p[0].y = y1;
        p[1].x = x2;
        p[1].y = y2;
        p[2].x = x3;
        p[2].y = y3;
        p[3].x = x4;
        p[3].y = y4;
    }
    /**
     * A null rect leaves the corners unchanged, whereas setRect(RectF) has no such check.
     */
    public void set(RectF rect) {
        if (rect == null)
            return;
        set(rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom);
    }
    public void set(PointF p0, PointF p1, PointF p2, PointF p3) {
        p[0].x = p0.x;
        p[0].y = p0.y;
        p[1].x = p1.x;
        p[1].y = p1.y;
        p[2].x = p2.x;
        p[2].y = p2.y;
        p[3].x = p3.x;
        p[3].y = p3.y;
    }
    /**
     * src needs at least four elements; only values are copied, so later edits to src do not reach
     * this quad.
     */
    public void set( PointF[] src)
    {
        for (int i = 0; i < 4; i++) {
            p[i].x = src[i].x;
            p[i].y = src[i].y;
        }
    }
    /**
     * Swaps only x between p0/p1 and p3/p2, leaving y alone. The rectangle
     * (0,0),(10,0),(10,5),(0,5) becomes (10,0),(0,0),(0,5),(10,5): the same area with the corner
     * order mirrored.
     */
    public void flipX() {
        float t = p[0].x;
        p[0].x = p[1].x;
        p[1].x = t;
        t = p[2].x;
        p[2].x = p[3].x;
        p[3].x = t;
    }
    public void flipY() {
        float t = p[0].y;
        p[0].y = p[3].y;
        p[3].y = t;
        t = p[1].y;
        p[1].y = p[2].y;
        p[2].y = t;
    }
    public void set(TGtQuad src) {
        if ( src==null) return;
        set(src.p);
    }
    /**
     * A negative width or height still stores four corners, but their order is then mirrored.
     */
    public void setWH(float x1, float y1, float width, float height) {
        p[0].x = x1;
        p[0].y = y1;
        p[1].x = x1 + width;
        p[1].y = y1;
        p[2].x = x1 + width;
        p[2].y = y1 + height;
        p[3].x = x1;
        p[3].y = y1 + height;
    }
    public void set(float x1, float y1, float x2, float y2)
    {
        p[0].x = x1;
        p[0].y = y1;
        p[1].x = x2;
        p[1].y = y1;
        p[2].x = x2;
        p[2].y = y2;
        p[3].x = x1;
        p[3].y = y2;
    }
    /**
     * Each pass shifts the labels by one, so the new p0 is the old p1. One pass on
     * (0,0),(10,0),(10,5),(0,5) gives (10,0),(10,5),(0,5),(0,0). A loop of zero or less does
     * nothing.
     */
    public void MovePoint(int loop)
    {
        for ( int i = 0 ; i < loop; i++ )
        {
            float x0 = p[0].x, y0 = p[0].y;
            p[0].x = p[1].x; p[0].y = p[1].y;
            p[1].x = p[2].x; p[1].y = p[2].y;
            p[2].x = p[3].x; p[2].y = p[3].y;
            p[3].x = x0;		 	p[3].y = y0;
        }
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public PointF[] getPoint() {
        return p;
    }

    public void move(float dx, float dy)
    {
        for (int i = 0; i < 4; i++) {
            p[i].x += dx;
            p[i].y += dy;
        }
    }
    /**
     * Uses exact float equality and tests only that the quad is axis-aligned, not its corner
     * order. A rectangle relabelled by 180 degrees also passes.
     */
    public boolean isRect() {
        return ((p[0].x == p[3].x) &&
                (p[1].x == p[2].x) &&
                (p[0].y == p[1].y) &&
                (p[2].y == p[3].y));
    }
    public boolean isXT() {
        return ((p[0].y == p[1].y) &&
                (p[2].y == p[3].y));
    }
    public boolean isYT() {
        return ((p[0].x == p[1].x) &&
                (p[2].x == p[3].x));
    }
    public void setRect(RectF rect) {
        set(rect.left,rect.top,rect.right,rect.top,rect.right,rect.bottom,rect.left,rect.bottom);
    }

    public void setRect(RectF rect, float angle, float cx, float cy)
    {
        setRect(rect);
        if ( angle == 0 ) return ;
        // Converts degrees with the literal 3.1415925f rather than Math.PI. The formula sends
        // (cx+1, cy) at 90 degrees to (cx, cy-1).
        double fangle = ((angle * 3.1415925f) / 180);
        float sin = (float) Math.sin(fangle);
        float cos = (float) Math.cos(fangle);
        for ( int i = 0 ; i < 4 ; i++ ) {
            float x0 = p[i].x-cx, y0 = p[i].y-cy;
            p[i].x = x0*cos+y0*sin+cx;
            p[i].y = -x0*sin+y0*cos+cy;
        }
    }
    /**
     * Scales about the origin, not the centre, so the quad also moves unless the origin is inside
     * it.
     */
    public void mul(float sx, float sy) {
        for ( int i = 0 ; i < 4 ; i++ ) {
            p[i].x*=sx;
            p[i].y*=sy;
        }
    }
    public void RotCW(int angle) {
        if ( angle == 0 ) return;
        int loop = (angle/90)%4;
        if (loop < 0)	loop += 4;
        MovePoint(loop);
    }
    /**
     * Mirrors inside a 0..1 range, so 0.2 becomes 0.8. The corner labels keep their order.
     */
    public void ins_y1() {
        for ( int i = 0 ; i < 4 ; i++ )
            p[i].y=1.0f-p[i].y;
    }
    public void ins_x1() {
        for ( int i = 0 ; i < 4 ; i++ )
            p[i].x=1.0f-p[i].x;
    }
    public RectF	torect(RectF rect) {
        // Reads only p0 and p2 as opposite corners; for a rotated quad use getBounds instead. rect
        // must be non-null.
        rect.set(this.p[0].x,this.p[0].y,this.p[2].x, this.p[2].y);
        return rect;
    }
    /**
     * Assumes the top-left-first order and insets each side. With l=1 and t=2, (0,0)-(10,10)
     * becomes (1,2),(9,2),(9,8),(1,8). Negative values grow the quad.
     */
    public void zoomin(float l, float t) {
        p[0].x += l;
        p[0].y += t;
        p[1].x -= l;
        p[1].y += t;
        p[2].x -= l;
        p[2].y -= t;
        p[3].x += l;
        p[3].y -= t;
    }
    //TODO: 中心不应该使用平均算法计算，请用交叉对角线求交点
    public void zoom(float ux, float uy) {
        float cx = centerX();
        float cy = centerY();
        for ( int i = 0 ; i < 4 ; i++ ) {
            // With ux=2 and a centre x of 5, the x values 0 and 10 become -5 and 15.
            p[i].x=(p[i].x-cx)*ux+cx;
            p[i].y=(p[i].y-cy)*uy+cy;
        }
    }
    // 构造szw*szh的矩形(szh为负时上下颠倒)，以(cx,cy)为原点旋转angle度，再平移(dx,dy)
    public void RST(float angle, float szw, float szh, float cx, float cy, float dx, float dy) {
        if ( szh >= 0 ) {
            p[0].x = 0; p[0].y = 0;
            p[1].x = szw; p[1].y = 0;
            p[2].x = szw; p[2].y = szh;
            p[3].x = 0; p[3].y = szh;
        }
        else {
            szh = -szh;
            p[3].x = 0; p[3].y = 0;
            p[2].x = szw; p[2].y = 0;
            p[1].x = szw; p[1].y = szh;
            p[0].x = 0; p[0].y = szh;
        }
        // After rotating about (cx,cy), the code adds dx,dy instead of cx,cy, so the pivot lands
        // on (dx,dy). With angle 0, size 10x5, pivot (0,0) and offset (3,4), the result is
        // (3,4),(13,4),(13,9),(3,9).
        double fangle = ((angle * Math.PI)/180);
        double sin = Math.sin(fangle);
        double cos = Math.cos(fangle);
        for ( int i = 0 ; i < 4 ; i++ ) {
            double x0 = p[i].x-cx, y0 = p[i].y-cy;
            p[i].x = sm.d2f(x0*cos+y0*sin+dx);
            p[i].y = sm.d2f(-x0*sin+y0*cos+dy);
        }
    }
// 求得当前四边形的中心
    public float centerX() {
        float sx = 0;
        for (int i = 0; i < 4; i++) {
            sx += p[i].x;
        }
        // Divides the plain vertex sum by four; for a 0..10 square this gives 5.
        sx /= 4;
        return sx;
    }
    public float centerY() {
        float sy = 0;
        for (int i = 0; i < 4; i++) {
            sy += p[i].y;
        }
        sy /= 4;
        return sy;
    }
    /**
     * Uses the same degree constant and formula as setRect, pivoting on the vertex average.
     */
    public void rotCenter(float angle) {
        float cx = centerX();
        float cy = centerY();
        double fangle = ((angle * 3.1415925f) / 180);
        float cos = (float) Math.cos(fangle);
        float sin = (float) Math.sin(fangle);
        for ( int i = 0 ; i < 4 ; i++ ) {
            float x0 = p[i].x-cx, y0 = p[i].y-cy;
            p[i].x = x0*cos+y0*sin+cx;
            p[i].y = -x0*sin+y0*cos+cy;
        }
    }
    public void rotLeftTop(float angle, boolean sameTopLeft) {
        // Keeps only the current bounding-box size and discards the actual shape, then rebuilds an
        // upright rectangle and rotates it by -angle.
        TGtRect rect = new TGtRect();
        getBounds(rect);
        if ( sameTopLeft)
        {
            float d1x = rect.left, d1y = rect.top;
            RST(-angle, rect.width(), rect.height(),0,0,0,0);
            getBounds(rect);
            // The rotation can carry the box away from its old place, so the quad is shifted until
            // the new bounds' left-top matches the old one.
            move(d1x-rect.left, d1y-rect.top);
        }
        else
            RST(-angle, rect.width(), rect.height(), 0, 0, rect.left, rect.top);
    }
// 取得当前四边形的边框
    public void getBounds(TGtRect bounds)
    {
        // Seeding from p0 makes the box tight in any corner order, with no sentinel values needed.
        float l = p[0].x, t = p[0].y;
        float r = l, b = t;
        for (int i = 1; i < 4; i++) {
            if (p[i].x < l) {
                l = p[i].x;
            }
            if (p[i].y < t) {
                t = p[i].y;
            }
            if (p[i].x > r) {
                r = p[i].x;
            }
            if (p[i].y > b) {
                b = p[i].y;
            }
        }
        bounds.set(l, t, r, b);
    }
/**
 * 扩展bounds使其包围当前四边形
 */
    public void refreshBounds(TGtRect bounds)
    {
        // The box only grows. Starting from all zeros therefore keeps the origin inside.
        float l = bounds.left;
        float t = bounds.top;
        float r = bounds.right;
        float b = bounds.bottom;
        for (int i = 0; i < 4; i++) {
            if (p[i].x < l) {
                l = p[i].x;
            }
            if (p[i].y < t) {
                t = p[i].y;
            }
            if (p[i].x > r) {
                r = p[i].x;
            }
            if (p[i].y > b) {
                b = p[i].y;
            }
        }
        bounds.set(l, t, r, b);

    }
// u,v转换为x,y
    public PointF calcUV2(float u,float v) {
        // This local p hides the field; the three-argument overload still reads the field corners.
        PointF	p = new PointF();
        calcUV2(u,v,p);
        return p;
    }
    public PointF calcUV2(float u,float v,PointF out) {
        float ru, rv;
        ru=1-u;
        rv=1-v;
        // Bilinear blend with u running from p0 toward p1 and v from p0 toward p3. For example,
        // (0,0) gives p0, (1,0) gives p1 and (0.5,0.5) gives the middle.
        float	sx = ru*rv*p[0].x+u*rv*p[1].x+u*v*p[2].x+ru*v*p[3].x;
        float	sy = ru*rv*p[0].y+u*rv*p[1].y+u*v*p[2].y+ru*v*p[3].y;
        out.set(sx, sy);
        return out;
    }

    private void swap(PointF p1,PointF p2) {
        float	t;
        t = p1.x;
        p1.x = p2.x;
        p2.x = t;
        t = p1.y;
        p1.y = p2.y;
        p2.y = t;
    }
    /**
     * Swaps whole points between the top and bottom rows. flipY, by contrast, swaps only y values.
     */
    public void invY() {
        swap(p[0],p[3]);
        swap(p[1],p[2]);
    }
    public void invX() {
        swap(p[0],p[1]);
        swap(p[3],p[2]);
    }
    public boolean isEmpty() {
        // A -0.0f coordinate compares equal to 0, so it still counts as empty.
        for (int i = 0; i < 4; i++) {
            if (p[i].x != 0 || p[i].y != 0)
                return false;
        }
        return true;
    }

    // 检查是否为矩形式旋转过90度,返回0,90,180,270或者-1(如果不是成90度的旋转矩形)
    public int		toRectAngleLT(TGtRect r)
    {
        int angle = -1;
        if ( p[0].y == p[1].y ) {
            // 横向
            if ( p[0].x < p[1].x )  {
                // For (0,0),(10,0),(10,5),(0,5), r gets origin (0,0), width 10 and height 5. If -1
                // is returned, r is left untouched.
                r.setWH(p[0].x, p[0].y, p[2].x-p[3].x, p[2].y-p[1].y);
                angle = 0;
            } else {
                r.setWH(p[2].x, p[2].y, p[0].x-p[1].x, p[0].y-p[3].y);
                angle = 180;
            }
        } else if ( p[0].x == p[1].x ) {
            // 纵向
            if ( p[0].y < p[1].y )  {
                // For p0 (10,0), p1 (10,4), p2 (0,4), p3 (0,0), r gets origin (0,0), width 4 and
                // height 10.
                r.setWH(p[3].x, p[3].y, p[1].y-p[0].y, p[1].x-p[2].x);
                angle = 90;
            } else {
                r.setWH(p[1].x, p[1].y, p[3].y-p[2].y, p[3].x-p[0].x);
                angle = 270;
            }
        }
        return angle;
    }
    // 0,90,180,270, -1表示不是成立的
    public int		getRotAngle90() {
        int dir = -1;
        // Same classification as toRectAngleLT, but it compares through sa.isnear instead of ==
        // and fills no rectangle.
        if ( sa.isnear(p[0].y,p[1].y)) {
            // 横向
            return p[0].x<p[1].x?0:180;
        } else if ( sa.isnear(p[0].x, p[1].x) ) {
            return p[0].y<p[1].y?90:270;
        }
        return dir;
    }
    // 返回u方向的单位向量
    void getDirU(PointF dir) {
        // When p0 and p1 coincide, this branch fires and returns (1,0).
        if ( p[1].y == p[0].y ) {
            if ( p[1].x>=p[0].x)
                dir.set(1, 0);	// 东
            else
                dir.set(-1, 0);	// 西
        } else if ( p[1].x == p[0].x ) {
            if ( p[1].y >= p[0].y )
                dir.set(0, 1);		// 南
            else
                dir.set(0, -1);		// 北
        } else {
            // Only a slanted edge reaches this branch, and it divides by the value from
            // sm.getLength.
            dir.x = p[1].x-p[0].x;
            dir.y = p[1].y-p[0].y;
            float len = sm.getLength(dir.x, dir.y);
            if ( len == 0 ) {
                dir.x = 0;
                dir.y = 0;
            } else {
                dir.x/=len;
                dir.y/=len;
            }
        }
    }
// 返回v方向的单位向量
    void		getDirV(PointF dir) {
        // Mirrors getDirU along the p0-to-p3 edge; coincident points again give (1,0).
        if ( p[3].y == p[0].y ) {
            if ( p[3].x>=p[0].x)
                dir.set(1, 0);	// 东
            else
                dir.set(-1, 0);	// 西
        } else if ( p[3].x == p[0].x ) {
            if ( p[3].y >= p[0].y )
                dir.set(0, 1);		// 南
            else
                dir.set(0, -1);		// 北
        } else {
            dir.x = p[3].x-p[0].x;
            dir.y = p[3].y-p[0].y;
            float len = sm.getLength(dir.x, dir.y);
            if ( len == 0 ) {
                dir.x = 0;
                dir.y = 0;
            } else {
                dir.x/=len;
                dir.y/=len;
            }
        }
    }
// 在x方向上进行平移
// left,right是对应当前四边形的比例 (上下切线)
    public void	trans_x(float left, float right)
    {
        float dx, dy,udx,udy,len;
        dx = p[1].x-p[0].x;
        dy = p[1].y-p[0].y;
        len = sm.getLength(dx, dy);
        if ( len > 0 ) {
            udx = dx*(1/len);
            udy = dy*(1/len);
            // p1 is rebuilt from the old p0 before p0 moves, so both fractions are measured from
            // the original start of the edge. Swapping these steps would shift p1 twice. An edge
            // whose length is not positive stays as it is.
            p[1].set(udx*(right*len), (right*len)*udy);
            p[1].x+=p[0].x;
            p[1].y+=p[0].y;
            p[0].x+=udx*(len*left);
            p[0].y+=udy*(len*left);
        }
        // The bottom edge runs from p3 to p2 and is cut with the same fractions.
        dx = p[2].x-p[3].x;
        dy = p[2].y-p[3].y;
        len = sm.getLength(dx, dy);
        if ( len > 0 )	{
            udx = dx*(1/len);
            udy = dy*(1/len);
            p[2].set(udx*(right*len), (right*len)*udy);
            p[2].x+=p[3].x;
            p[2].y+=p[3].y;
            p[3].x+=udx*(left*len);
            p[3].y+=udy*(left*len);
        }
    }

    public String toString1()
    {
        // Uses %f in the default locale, so the decimal separator can differ between devices.
        return String.format("[0]%f,%f [1]%f,%f [2]%f,%f [3]%f,%f",
                p[0].x, p[0].y,
                p[1].x, p[1].y,
                p[2].x, p[2].y,
                p[3].x, p[3].y);
    }
    @Override
    public String toString() {
        return String.format("%.2f,%.2f %.2f,%.2f %.2f,%.2f %.2f,%.2f",
                p[0].x, p[0].y,
                p[1].x, p[1].y,
                p[2].x, p[2].y,
                p[3].x, p[3].y);
    }
// 注意这里是一个convex的图形(但是任意顶角小于180),并且没有起点终点剔除的思想
    boolean in(float x, float y) {
        // Splits the quad along the diagonal p1–p3 and returns true if sm.inTrangle accepts either
        // half.
        if ( sm.inTrangle(p[1].x, p[1].y, p[0].x, p[0].y, p[3].x, p[3].y, x, y) ) return true;
        if ( sm.inTrangle(p[1].x, p[1].y, p[3].x, p[3].y, p[2].x, p[2].y, x, y) ) return true;
        return false;
    }

}
