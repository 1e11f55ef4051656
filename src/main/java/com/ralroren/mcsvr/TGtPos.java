/*
 * A mutable 3-component float vector, used both as a point and as a direction. Most operations
 * change the instance in place and return nothing. add, sub, dot and getlen treat a null argument
 * as a no-op or zero. tovec4 produces the homogeneous form with w=1 for 4x4 matrix products.
 * refreshByMin and refreshByMax let one instance track a running lower or upper corner of a
 * bounding box.
 */
package com.ralroren.mcsvr;

public class TGtPos {

    public TGtPos() {       }
    public TGtPos(float nx,float ny,float nz) {
        this.x=nx;
        this.y=ny;
        this.z=nz;
    }

    public TGtPos(TGtPos _p) {
        // A null source leaves all components at 0.
        if (_p==null) return;
        set(_p);
    }
    public void set(float nx,float ny,float nz) {
        this.x=nx;
        this.y=ny;
        this.z=nz;
    }
    public void set(TGtPos _p) {
        this.x=_p.x;
        this.y=_p.y;
        this.z=_p.z;
    }
    public void set(TGtPos _p,float scale) {
        this.x=_p.x*scale;
        this.y=_p.y*scale;
        this.z=_p.z*scale;
    }
    public void setSub(TGtPos _p,TGtPos _p2) {
        this.x=_p.x-_p2.x;
        this.y=_p.y-_p2.y;
        this.z=_p.z-_p2.z;
    }
    public void setAdd(TGtPos _p,TGtPos _p2) {
        this.x=_p.x+_p2.x;
        this.y=_p.y+_p2.y;
        this.z=_p.z+_p2.z;
    }
    public void add(TGtPos o) {
        if (o==null) return;
        this.x+=o.x;
        this.y+=o.y;
        this.z+=o.z;
    }
    public void add(TGtPos o,float scale) {
        if (o==null) return;
        this.x+=o.x*scale;
        this.y+=o.y*scale;
        this.z+=o.z*scale;
    }
    public float dot(TGtPos o) {
        if (o==null) return 0;
        return (x*o.x+y*o.y+z*o.z);
    }
    public void sub(TGtPos o) {
        if (o==null) return;
        this.x-=o.x;
        this.y-=o.y;
        this.z-=o.z;
    };
    public void mul(float scale) {
        this.x*=scale;
        this.y*=scale;
        this.z*=scale;
    }
    public void div(float per) {
        // A zero divisor is replaced by 1e-7, giving very large components instead of infinity or
        // NaN.
        if (per==0) per=0.0000001f;
        this.x/=per;
        this.y/=per;
        this.z/=per;
    }
    public void inv() {
        this.x=-this.x;
        this.y=-this.y;
        this.z=-this.z;
    }
    public void mul(TGtPos scale) {
        this.x*=scale.x;
        this.y*=scale.y;
        this.z*=scale.z;
    }
    public void mul(float sx,float sy,float sz) {
        this.x*=sx;
        this.y*=sy;
        this.z*=sz;
    }
    /**
     * Returns the Euclidean distance between the two points.
     */
    public float getlen(TGtPos o) {
        if (o==null) return 0;
        return (float)Math.sqrt(
                (o.x-this.x)*(o.x-this.x)
                        +(o.y-this.y)*(o.y-this.y)
                        +(o.z-this.z)*(o.z-this.z)
        );
    }
    public float length() {
        return (float)Math.sqrt(
                this.x*this.x
                        +this.y*this.y
                        +this.z*this.z
        );
    }
    /**
     * The squared length avoids the square root, which is enough when comparing lengths.
     */
    public float squreLength() {
        return (
                this.x*this.x
                        +this.y*this.y
                        +this.z*this.z
        );
    }
    public void normalize() {
        float len=length();
        // A zero vector is left unchanged rather than divided by zero.
        if (len==0) return;
        this.x/=len;
        this.y/=len;
        this.z/=len;
    }

    public float[] tovec4() {
        return tovec4(new float[4]);
    }
    public float[] tovec4(float[] out4) {
        out4[0]=x;
        out4[1]=y;
        out4[2]=z;
        // With w=1, translations in a matrix apply, as they should for points.
        out4[3]=1;
        return out4;
    }

    public float x,y,z;
    public void move(float px,float py,float pz) {
        this.x+=px;
        this.y+=py;
        this.z+=pz;
    }
    public void rotY(float _angle) {
        // A vector lying on the Y axis is unchanged by any Y rotation, so the trigonometry is
        // skipped.
        if (this.x*this.x+this.z*this.z==0) return;

        double rad= sm.a2r(_angle);
        float sinA=(float)Math.sin(rad);
        float cosA=(float)Math.cos(rad);

        // Rotating (1,0,0) by 90 gives tx=0 and tz=1, that is (0,0,1).
        float tx=cosA*this.x-sinA*this.z;// x*cos-z*sin
        float tz=sinA*this.x+cosA*this.z;// x*sin+z*cos

        this.x=tx;
        this.z=tz;
    }

    // 绕Z轴旋转
    public void rotZ(float _angle) {
        double rad= sm.a2r(_angle);
        float sinA=(float)Math.sin(rad);
        float cosA=(float)Math.cos(rad);

        // Rotating (1,0,0) by 90 gives tx=0 and ty=1, that is (0,1,0), with z untouched.
        float ty=x*sinA+y*cosA;  // 可以反推出来 cos(A+B)=cos(A)cos(B)-sin(A)sin(B)
        float tx=x*cosA-y*sinA;  // sin(A+B)=sin(A)cos(B)+cos(A)sin(B)

        this.x=tx;
        this.y=ty;
    }

    public boolean is1() {
        return (x==1&&y==1&&z==1);
    }
    public boolean is0() {
        return (x==0&&y==0&&z==0);
    }
    public void refreshByMin(TGtPos p2) {
        if (p2.x<this.x) this.x=p2.x;
        if (p2.y<this.y) this.y=p2.y;
        if (p2.z<this.z) this.z=p2.z;
    }
    public void refreshByMin(float x,float y,float z) {
        if (x<this.x) this.x=x;
        if (y<this.y) this.y=y;
        if (z<this.z) this.z=z;
    }
    public void refreshByMax(TGtPos p2) {
        if (p2.x>this.x) this.x=p2.x;
        if (p2.y>this.y) this.y=p2.y;
        if (p2.z>this.z) this.z=p2.z;
    }
    public void refreshByMax(float x,float y,float z) {
        if (x>this.x) this.x=x;
        if (y>this.y) this.y=y;
        if (z>this.z) this.z=z;
    }
    @Override
    public boolean equals(Object o) {
        TGtPos o2=(TGtPos)o;
        if (o==null) return false;
        return (o2.x==this.x&&o2.y==this.y&&o2.z==this.z);
    }
    public void clear() {
        this.x=0;
        this.y=0;
        this.z=0;
    }

    /**
     * Precision 0 to 2 picks that many decimals, and any other value falls back to six.
     */
    public String getRem(int precision) {
        if (precision==0) return String.format("%.0f,%.0f,%.0f",x,y,z);
        else if (precision==1) return String.format("%.1f,%.1f,%.1f",x,y,z);
        else if (precision==2) return String.format("%.2f,%.2f,%.2f",x,y,z);
        return String.format("%f,%f,%f",x,y,z);
    }
    public String getRem() {
        return String.format("%f,%f,%f",x,y,z);
    }

    /**
     * Linear interpolation toward p2. per 0 keeps this and per 1 gives p2; x going from 0 to 4
     * with per 0.25 gives 1.
     */
    public void blend(TGtPos p2,float per) {
        this.x=this.x*(1-per)+p2.x*per;
        this.y=this.y*(1-per)+p2.y*per;
        this.z=this.z*(1-per)+p2.z*per;
    }

    public float min() {
        float min=x<y? x:y;
        return (min<z? min:z);
    }
    public float max() {
        float max=x>y? x:y;
        return (max>z? max:z);
    }

    @Override
    public String toString() {
        return this.getRem();
    }

    /**
     * Scales along the current direction so the length grows by add. (3,4,0) with add 5 becomes
     * factor 2, that is (6,8,0). add -10 gives factor -1 and reverses the vector to (-3,-4,0).
     */
    public void addLen(float add) {
        float len=length();
        if (len==0) return;
        float _len=(add+len);
        this.mul(_len/len);
    }
}
