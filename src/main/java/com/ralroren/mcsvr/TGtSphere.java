/*
 * Holds a sphere as a center position and a float radius r.
 */
package com.ralroren.mcsvr;

public class TGtSphere {
    TGtPos   center = new TGtPos();
    float    r;
}
