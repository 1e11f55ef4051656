/*
 * Screen size and scale factors used when resizing; fkx and fky start at 1.
 */
package com.ralroren.mcsvr;

public class TResizePara
{
	public boolean    IsResized = false;
	public int         ScreenWidth = 0;
	public int         ScreenHeight = 0;
	public float       fkx = 1.0f;  // 屏宽比(%)
	public float       fky = 1.0f;  // 屏高比
	public float       fkTxtImg;//读到缺省图片尺寸x高/宽,读缺省字体大小x高
	public float	   borderscale;
	public float	   fkfont;
}
