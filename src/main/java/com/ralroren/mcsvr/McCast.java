/*
 * Java bindings for native casting functions; the class loads one of two native libraries when
 * first initialized and records whether that worked.
 */
package com.ralroren.mcsvr;

import java.nio.ByteBuffer;

public class McCast
{
    public static boolean s_initok = false;

    public static boolean isInitOk() {
        return s_initok;
    }

    static {
        // The library is chosen by McvPlayer's chip checks. If loading fails, the warning is
        // printed and s_initok stays false, and any native call then throws UnsatisfiedLinkError.
        try {
            if (McvPlayer.is3566() || McvPlayer.is3588()) {
                sa.ps("load castrx");
                System.loadLibrary("McCastRX");
            }
            else {
                sa.ps("load casta");
                System.loadLibrary("McCastA");
            }
            s_initok = true;
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("WARNING: Could not load mccast!");
        }
    }

    public native int hello();

    public native int initcast(String dev);
    public native int uninitcast();

    public native void usleep(int ms);

    public native float getsendfps();

    public native void setsendfps(float fpsgl); //直接设置

    public native void setoe(int odeven);

    public native int sendframe(int xoffset);

    public native int cutscreen(ByteBuffer displayImage, int xoffset, int yoffset, int width, int height, int liney, int lines);

    public native int resetmcnet();
}
