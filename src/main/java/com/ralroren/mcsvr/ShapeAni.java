/*
 * Maps animation modes to their Chinese display names and back, using AniMode ordinals as numeric
 * ids. An unknown id, name or mode falls back to aniNull or to the first list entry's name.
 */
package com.ralroren.mcsvr;

public class ShapeAni {
	public static AniName[] aniNameList = {
		new AniName("静止", AniMode.aniNull),
		new AniName("冲击波3", AniMode.aniCircleWave3),
	};
	
	/**
	 * Ids out of range, such as -1 or 5, give aniNull.
	 */
	public static AniMode getAniModeById(int id) {
		if (id >= 0 && id < AniMode.values().length)
			return AniMode.values()[id];
		return AniMode.aniNull;
	}
	
	public static int getAniIdByMode(AniMode mode) {
		return mode.ordinal();
	}
	
	public static AniMode getAniModeByNameCN(String name) {
		if (name == null)
			return AniMode.aniNull;
		// Linear search by exact name; the stored id is then turned back into a mode.
		for (int i = 0; i < aniNameList.length; ++i) {
			if (aniNameList[i].name.equals(name))
				return getAniModeById(aniNameList[i].id);
		}
		return AniMode.aniNull;
	}
	
	public static String getAniNameCN(int id) {
		for (int i = 0; i < aniNameList.length; ++i) {
			if (aniNameList[i].id == id)
				return aniNameList[i].name;
		}
		return aniNameList[0].name;
	}
	
	public static String getAniNameCN(AniMode mode) {
		return getAniNameCN((mode == null ? AniMode.aniNull : mode).ordinal());
	}
	
	public static class AniName {
		public String name;
		public int id;
		
		public AniName(String name, int id) {
			this.name = name;
			this.id = id;
		}
		
		public AniName(String name, AniMode mode) {
			this.name = name;
			id = mode.ordinal();
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public enum AniMode {
		aniNull, aniCircleWave3,
	}
	
}
