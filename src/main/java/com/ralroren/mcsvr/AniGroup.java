/*
 * Holds one animation group's settings. getNewTick scales a tick by tickstep × playspeed and then
 * adds dtick; getOldTick divides by the same product and then subtracts dtick. With step 2, speed
 * 1.5 and dtick 0, getNewTick(4) = 12 and getOldTick(12) = 4.
 */
package com.ralroren.mcsvr;

public class AniGroup {
	public String name = "";
	public int aniBeginTick = 0;
	public int aniT = 0;
	public String face = "";
	public int faceid = 0;
	public int repeat = 0;
	public float playspeed = 1.0f; // 播放速度.
	public String rem = "";
	public int tickstep = 1;
	public int dtick = 0;
	public TGtRect cutrect = null;
	boolean isSaved = false;
	public int keeplast;
	public int aniT0 = 0;
	public String editmode = "";
	public float dx = 0, dy = 0;
	public AniGroup() {
		
	}
	public int getOldTick(int newTick) {
		int mapT = (int) (newTick / (playspeed*tickstep)) - dtick;
		return mapT;
	}
	public int getNewTick(int oldTick) {
		int mapT = ((int) (oldTick * tickstep * playspeed)) + dtick;
		return mapT;
	}
}
