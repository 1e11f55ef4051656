/*
 * Holds an RGBA colour as floats, nominally in 0..1, defaulting to opaque black. It converts to
 * and from packed ARGB ints and to an RGBA float array. add clamps each channel to 0..1, while sum
 * and mul leave the range unchecked.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;

public class TGtColor {
    public TGtColor() {}
    public TGtColor(float R,float G,float B,float A) {
        set(R,G,B,A);
    }
    public TGtColor(int _argbColor) {
        set(_argbColor);
    }
    public TGtColor(TGtColor _color) {
        set(_color);
    }
    public float a=1,r=0,g=0,b=0;

    public void set(float R,float G,float B,float A) {
        this.r=R;
        this.g=G;
        this.b=B;
        this.a=A;
    }
    public void set(int _argbColor) {
        // Each byte is scaled by 1/255. For example, 0xFF8000FF becomes a=1, r≈0.502, g=0, b=1.
        this.a=((_argbColor>>24)&0xff)/255.0f;
        this.r=((_argbColor>>16)&0xff)/255.0f;
        this.g=((_argbColor>>8)&0xff)/255.0f;
        this.b=((_argbColor>>0)&0xff)/255.0f;
    }
    public void set(TGtColor _color) {
        this.a=_color.a;
        this.r=_color.r;
        this.g=_color.g;
        this.b=_color.b;
    }

    public void mul(float value) {
        this.a*=value;
        this.r*=value;
        this.g*=value;
        this.b*=value;
    }

    public void add(TGtColor _color) {
        this.a+=_color.a;
        this.r+=_color.r;
        this.g+=_color.g;
        this.b+=_color.b;
        if (this.a>1) this.a=1;
        if (this.r>1) this.r=1;
        if (this.g>1) this.g=1;
        if (this.b>1) this.b=1;

        if (this.a<0) this.a=0;
        if (this.r<0) this.r=0;
        if (this.g<0) this.g=0;
        if (this.b<0) this.b=0;
    }
    /**
     * Unlike add, this does not clamp, so channels can exceed 1 while several colours are
     * accumulated.
     */
    public void sum(TGtColor _color) {
        this.a+=_color.a;
        this.r+=_color.r;
        this.g+=_color.g;
        this.b+=_color.b;
    }

    public int getColor() {
        return Color.argb(sa.f2n(a*255),
                sa.f2n(r*255),
                sa.f2n(g*255),
                sa.f2n(b*255));
    }

    /**
     * Exact float comparison, so colours produced by arithmetic may differ in the last bit.
     */
    public boolean isEqual(TGtColor _color) {
        return (this.a==_color.a
                &&this.r==_color.r
                &&this.g==_color.g
                &&this.b==_color.b);
    }

    /**
     * The order here is RGBA, unlike the ARGB packing of the int form.
     */
    public void tofloat4(float[] _out) {
        _out[0]=this.r;
        _out[1]=this.g;
        _out[2]=this.b;
        _out[3]=this.a;
    }
}
