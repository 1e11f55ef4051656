/*
 * A mutable float rectangle that extends RectF and adds in-place helpers to move, scale, flip,
 * normalize, grow to enclose points or rects, hit-test and convert. Most methods change this
 * object and return nothing, while setWH and init return this so calls can be chained. Edges are
 * not kept ordered automatically: flipx, invX, invY and insy1 can leave left > right or top >
 * bottom. normalOrder, setBounds and refreshBounds() restore the order, and the hit tests assume
 * it holds.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class TGtRect extends RectF {
    public TGtRect(){

    }
    /**
     * A null source gives an all-zero rectangle instead of throwing.
     */
    public TGtRect(RectF src_rect){

        if( src_rect == null ){
            bottom = 0.0f;
            right = 0.0f;
            top = 0.0f;
            left = 0.0f;
            return;
        }
        left = src_rect.left;
        top = src_rect.top;
        right = src_rect.right;
        bottom = src_rect.bottom;
    }

    public TGtRect(float aleft, float atop, float aright, float abottom) {
        left = aleft;
        top = atop;
        right = aright;
        bottom = abottom;
    }
    /**
     * (x, y) is the top-left corner and w, h the size, e.g. setWH(10, 20, 30, 40) gives right 40
     * and bottom 60.
     */
    public TGtRect setWH(float x, float y, float w, float h) {
        left = x;
        top = y;
        right = left + w;
        bottom = top + h;
        return this;
    }
    /**
     * Arguments are left, top, right, bottom despite their names; this behaves like init but
     * returns nothing.
     */
    public void set(float lfx, float tpy, float rty, float bty) {
        left = lfx;
        right = rty;
        top = tpy;
        bottom = bty;

    }
    public TGtRect init(float lfx, float tpy, float rty, float bty) {
        left = lfx;
        right = rty;
        top = tpy;
        bottom = bty;
        return this;
    }
    /**
     * Swaps left and right just like invX, so width() becomes negative for a normal rectangle.
     */
    public void flipx(){
        float tmp = left;
        left = right;
        right = tmp;
    }
    public void flipy(){
        float tmp = top;
        top = bottom;
        bottom = tmp;
    }
    public void move(float x, float y) {
        left += x;
        right += x;
        top += y;
        bottom += y;
    }

    // moves the top-left corner to (x, y), keeping the size
    public void moveto(float x,float y){
        // width() and height() are evaluated before setWH overwrites left and top, which is what
        // keeps the size.
        setWH(x,y,width(),height());
    }

    /**
     * Half of the width left over after the target, truncated toward zero, e.g. width 100 and tgtw
     * 35 give 32.5 then 32; a wider target gives a negative value, e.g. -7.5 becomes -7.
     */
    public float dw2(float tgtw) {
        return (int)((width() - tgtw)/ 2.0f);
    }

    public float dh2(float tgth){
        return (int)((height()-tgth)/2.0f);
    }
    /**
     * Shifts the rectangle so left and top keep only their fractional parts and the size stays the
     * same, e.g. left 3.7, top -2.4 give dx 3, dy -2 and then left 0.7, top -0.4, since the cast
     * truncates toward zero.
     */
    public void floor(){
        float dx = (int) left;
        float dy = (int)top;
        left -= dx;
        top -= dy;
        right -= dx;
        bottom -= dy;

    }

    /**
     * Grows each side outward by x or y, so both width and height grow by twice the amount;
     * negative values shrink it.
     */
    public void outside(int x, int y) {
        left -= x;
        right += x;
        top -= y;
        bottom +=y;
    }
    /**
     * Scales about the origin, not the center, so the position changes along with the size.
     */
    public void mul(float x, float y) {
        left = (left * x);
        right = (right * x);
        top = (top * y);
        bottom = (bottom * y);
    }
    /**
     * Adds pr edge by edge, treating it as per-edge offsets; a null pr leaves this unchanged.
     */
    public void add(TGtRect pr) {
        if( pr == null ) return;
        left += pr.left;
        right += pr.right;
        top += pr.top;
        bottom += pr.bottom;
    }
    public void invY() {
        float t = top;
        top = bottom;
        bottom = t;
    }

    public void invX() {
        float t = left;
        left = right;
        right = t;
    }
    public float getCenterX(){
        return left + (right - left)/2.0f;
    }

    public float getCenterY(){
        return top + (bottom - top)/2.0f;
    }
    /**
     * Mirrors both edges in the unit range, e.g. top 0.2 and bottom 0.9 become 0.8 and 0.1, which
     * leaves top below bottom in value order.
     */
    public void insy1() {
        top = 1 - top;
        bottom = 1 - bottom;
    }
    public void insx1() {
        left = 1 - left;
        right = 1 - right;
    }
    public void tofloat4(float[] buf){
        buf[0] = left;
        buf[1] = top;
        buf[2] = right;
        buf[3] = bottom;
    }
    /**
     * Only grows the rectangle to cover rc and never shrinks it; rc must not be null.
     */
    public void refreshBounds(RectF rc) {
        if( rc.left < left ){
            left = rc.left;
        }
        if( rc.top< top ){
            top = rc.top;
        }
        if( rc.right> right ){
            right = rc.right;
        }
        if( rc.bottom> this.bottom ){
            this.bottom = rc.bottom;
        }
    }

    /**
     * Swaps reversed edges back into order, the same as normalOrder.
     */
    public void refreshBounds(){
        if( right < left){
            float tmp = right;
            right = left;
            left = tmp;
        }
        if( bottom < top){
            float tmp = bottom;
            bottom = top;
            top = tmp;
        }
    }

    public void setBounds(float x1,float y1,float x2,float y2){
        left = x1 < x2 ? x1 : x2;
        top = y1 < y2 ? y1 : y2;
        right = x1 > x2 ? x1 : x2;
        bottom = y1 > y2 ? y1 : y2;
    }
    /**
     * Expands edges just enough to include the point; a point already inside changes nothing.
     */
    public void refreshBounds(float x,float y){
        if( x < left ){
            left = x;
        }
        if( x > right ){
            right = x;
        }
        if( y< top ){
            top = y;
        }
        if( y> this.bottom ){
            this.bottom = y;
        }
    }
    /**
     * Every element of pf must be non-null.
     */
    public void refreshBounds(PointF[] pf){
        for(int i = 0; i < pf.length; i++){
            refreshBounds(pf[i].x,pf[i].y);
        }
    }
    /**
     * Mirrors about cmpvalue; insy1() is the case cmpvalue = 1.
     */
    public void insy1(float cmpvalue) {
        top = cmpvalue-top;
        bottom = cmpvalue- bottom;
    }

    /**
     * Uses exact float comparison, so 0.9999 for right fails.
     */
    public boolean is01(){
        return( (left == 0.0f)
                && (top == 0.0f)
                && (right == 1.0f)
                && (bottom == 1.0f) );
    }

    /**
     * Half-open test: left and top are inclusive, right and bottom exclusive; in0 excludes every
     * edge, and the deviation overload widens each side by that amount.
     */
    public boolean in(float x, float y) {
        if( x < left || x >= right ) return false;
        if( y < top || y >= bottom ) return false;
        return true;
    }
    public boolean in0(float x, float y) {
        if( x <= left || x >= right ) return false;
        if( y <= top || y >= bottom ) return false;
        return true;
    }
    public boolean in(float x, float y,float deviation) {
        if( x < left - deviation || x >= right + deviation) return false;
        if( y < top -deviation || y >= bottom + deviation) return false;
        return true;
    }
    public void round01(){
        left = sa.round01(left);
        top = sa.round01(top);
        right = sa.round01(right);
        bottom = sa.round01(bottom);
    }

    public void clear(){
        left = top = right = bottom = 0f;
    }
    /**
     * With true, the rectangle scales about its center, e.g. left 0, right 10, k 2 gives cx 5 and
     * then -5..15; with false, the top-left stays fixed and the size is multiplied.
     */
    public void zoom(float fkzoom,boolean igoreMiddle_ifzoom){
        if( igoreMiddle_ifzoom ){
            float fw = right - left;
            float fh = bottom - top;
            float cx = left + fw/2.0f;
            float cy = top + fh/2.0f;
            left = cx - fw*fkzoom/2.0f;
            top = cy - fh*fkzoom / 2.0f;
            right = cx + fw*fkzoom/2.0f;
            bottom = cy + fh*fkzoom/2.0f;
        }
        else{
            right = left + (right - left)*fkzoom;
            bottom = top + (bottom-top)*fkzoom;
        }
    }
    /**
     * Prints "x,y wxh" rounded to whole numbers, e.g. "10,20 30x40".
     */
    public String toString1(){
        return String.format("%.0f,%.0f %.0fx%.0f",left,top,width(),height());
    }
    /**
     * Exchanges width and height around the same center, e.g. 0,0,10,4 has center (5,2) and
     * becomes 3,-3,7,7.
     */
    public void rot90(){
        float cx = getCenterX();
        float cy = getCenterY();
        float w = this.width();
        float h = this.height();
        set(cx - h/2.0f, cy - w/2.0f,cx + h/2.0f,cy + w/2.0f);
    }

    public boolean is0(){
        return (left == 0.0f
                && right == 0.0f
                && top == 0.0f
                && bottom == 0.0f);
    }
    /**
     * Checks only the horizontal edges; top and bottom are ignored.
     */
    public boolean isStdU(){
        return ( left >= 0.0f
                && left <= 1.0f
                && right >= 0.0f
                && right <= 1.0f );
    }
    /**
     * Shifts horizontally by the integer part of the smaller edge so it lands near [0,1), e.g.
     * -1.3..-0.8 gives ix -1, then -0.3..0.2, then +1 gives 0.7..1.2.
     */
    public void clamp(){
        if( right >= left ){
            int ix = (int)left;
            left -= ix;
            right -= ix;
        }
        else{
            int ix = (int)right;
            left -= ix;
            right -= ix;
        }
        if( (left < 0.0f) || (right < 0.0f) ){
            left += 1.0f;
            right += 1.0f;
        }
    }
    /**
     * Scales about the center by one factor on both axes.
     */
    public void scale(float scalex){
        float width = width(); // 返回矩形的宽度
        float height = height(); // 返回矩形的高度
        float cx = getCenterX();
        float cy = getCenterY();

        left = cx - width * scalex / 2.0f;
        top = cy - height * scalex / 2.0f;
        right = cx + width * scalex / 2.0f;
        bottom = cy + height * scalex / 2.0f;
    }
    /**
     * Each edge is truncated toward zero, not rounded.
     */
    public Rect toRect(){
        Rect rc = new Rect();
        rc.set((int)left,(int)top,(int)right,(int)bottom);
        return rc;
    }

    public void normalOrder(){
        if( left > right ){
            float tmp = right;
            right = left;
            left = tmp;
        }
        if( top > bottom ){
            float tmp = bottom;
            bottom= top;
            top = tmp;
        }
    }
    /**
     * Overloads rather than overrides equals(Object); each edge must be within err inclusive, and
     * null gives false.
     */
    public boolean equals(TGtRect rc,float err){
        if( rc == null ) return false;

        return (Math.abs(left - rc.left) <= err)
                && (Math.abs(top - rc.top) <= err )
                && (Math.abs(right - rc.right) <= err)
                && (Math.abs(bottom - rc.bottom) <= err);

    }
}
