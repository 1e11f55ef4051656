/*
 * Wraps a column-major 4x4 float array, and set copies all 16 entries.
 */
package com.ralroren.mcsvr;

public class TGtMatrix {
    float[] m=new float[16];

    void set(TGtMatrix srcMatrix) {
        System.arraycopy(srcMatrix.m,0,this.m,0,16);
    }
}
