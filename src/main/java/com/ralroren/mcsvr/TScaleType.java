/*
 * Integer scale-mode constants; CENTER, CENTER_X and CENTER_Y share the value 0, so they cannot be
 * told apart.
 */
package com.ralroren.mcsvr;

public class TScaleType{
    public static final int CENTER  = 0;
    public static final int CENTER_X  = 0;
    public static final int CENTER_Y  = 0;
    public static final int FULL     = 1;

    public static final int CROP     = 2;
    public static final int FITCENTER = 4;

    public static final int CUT       = 5;
    public static final int TILE = 8;
    public static final int TILEX = 9;
}
