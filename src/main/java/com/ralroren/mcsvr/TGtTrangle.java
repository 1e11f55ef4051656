/*
 * A triangle stored as three PointF vertices, which the constructor allocates once and which set,
 * move and extend then change in place. getPoint returns the live array, so changes a caller makes
 * there change the triangle. extend and extend1 push each vertex outward a fixed distance, from
 * the centroid or from the incenter.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;

public class TGtTrangle {
    public PointF[] p =  null;
    public TGtTrangle(){
        p = new PointF[3];
        for(int i = 0; i < 3; i++ ){
            p[i] = new PointF(0.0f,0.0f);
        }
    }
    public TGtTrangle set(float x1,float y1,float x2,float y2,float x3,float y3){
        p[0].x = x1;
        p[0].y = y1;
        p[1].x = x2;
        p[1].y = y2;
        p[2].x = x3;
        p[2].y = y3;
        return this;
    }
    /**
     * Copies the coordinates, not the references, so later changes to p1..p3 do not affect this
     * triangle.
     */
    public TGtTrangle set(PointF p1,PointF p2,PointF p3){
        p[0].x = p1.x;
        p[0].y = p1.y;
        p[1].x = p2.x;
        p[1].y = p2.y;
        p[2].x = p3.x;
        p[2].y = p3.y;
        return this;
    }

    public PointF[] getPoint(){
        return p;
    }

    public void move(float dx,float dy){
        for(int i = 0; i < p.length; i++ ){
            p[i].x +=  dx;
            p[i].y += dy;
        }
    }

    /**
     * Moves each vertex k units along its direction from the centroid; a vertex on the centroid is
     * skipped to avoid dividing by zero, and a negative k pulls vertices inward.
     */
    public void extend(float k){
        float ox = 0.0f;
        float oy = 0.0f;
        for(int i = 0; i < 3; i++ ){
            ox += p[i].x;
            oy += p[i].y;
        }
        ox /= 3.0f;
        oy /= 3.0f;
        for(int i = 0; i < 3; i++){
            float tx = p[i].x - ox;
            float ty = p[i].y - oy;
            float len = (float)Math.sqrt(tx * tx + ty * ty);
            if( len == 0.0f ) continue;
            p[i].x += k * tx / len;
            p[i].y += k * ty / len;
        }
    }
    float getlen(PointF p1,PointF p2){
        return (float)Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }
    // pushes each vertex away from the incenter by k
    public void extend1(float k){
        float la = getlen(p[1], p[2]);
        float lb = getlen(p[2], p[0]);
        float lc = getlen(p[0], p[1]);

        // Weighting each vertex by the length of its opposite side gives the incenter.
        float ox = p[0].x * la +p[1].x * lb +  p[2].x * lc;
        float lsum = la+lb+lc;
        ox /= lsum;
        float oy = p[0].y * la +p[1].y * lb +  p[2].y * lc;

        oy /= lsum;
        for(int i = 0; i < 3; i++){
            float tx = p[i].x - ox;
            float ty = p[i].y - oy;
            float len = (float)Math.sqrt(tx * tx + ty * ty);
            if( len == 0.0f ) continue;
            p[i].x += k * tx / len;
            p[i].y += k * ty / len;
        }
    }
}
