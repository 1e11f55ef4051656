/*
 * Static int fields that name the video scaling modes.
 */
package com.ralroren.mcsvr;

public class TVideoScaleType {
	public static int vsFull; //全视频显示，全屏
	public static int vsCrop; //居中裁剪
	public static int vsCropTop;
	public static int vsCropBottom;
}
