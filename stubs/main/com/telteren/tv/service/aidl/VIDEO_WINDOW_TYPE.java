// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public class VIDEO_WINDOW_TYPE {
    public int x;
    public int y;
    public int width;
    public int height;
}
