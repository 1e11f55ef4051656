package com.ralroren.mcsvr;

import android.graphics.PointF;

public class TRayPickInfo{
	//屏幕点击坐标[0~1] 到 射线 从人眼到每一个像素的射线
	TGtPos   eye = new TGtPos();//人眼
	TGtPos   dir = new TGtPos();// 是凝视某点的 射线 方向
	TGtPos   pickpos = new TGtPos();//拾取到碰撞 pos
	PointF    outuv = new PointF();     //[1-1] uv
	float      picklen = 0;//到了uv位置
	float      picku = 0; //u  顺时针: 图片左上角:0,右上角U=1.0
	float      pickv = 0; //v  顺时针: 图片左上角:0,右下角V=1.0

	/**
	 * Starts false; the pick fields hold their defaults until set.
	 */
	boolean   isPick = false;

}
