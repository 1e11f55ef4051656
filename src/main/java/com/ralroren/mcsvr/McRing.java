/*
 * Plain integer codes with no behavior; for codes 1 to 23 the tens digit gives the group and the
 * last digit the X, Y or Z variant.
 */
package com.ralroren.mcsvr;

public class McRing{
	//三种鼠标形状
	public static final int RingNull=0;
	public static final int RingBars=4;

	//普通鼠标
		public static final int RingX=1;
		public static final int RingY=2;
		public static final int RingZ=3;
	//代理鼠标
		public static final int RingXU=11;
		public static final int RingYU=12;
		public static final int RingZU=13;
	//影子鼠标
		public static final int RingXV=21;
		public static final int RingYV=22;
		public static final int RingZV=23;
}
