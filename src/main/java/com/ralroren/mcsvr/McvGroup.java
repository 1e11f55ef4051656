/*
 * Holds a named set of display objects of one group type, with its column, sync index and head
 * object, plus pop-up animation state whose timeout defaults to 2000.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;
import java.util.List;

public class McvGroup {
	
	public static enum TGroupType {gpDefault, gpSync, gpWord, gpSame, gpGrid}
	public  String groupname = ""; 
	public int id = 0;
	public String datasourceName = null;
	public TGroupType type = TGroupType.gpDefault; 
	public McvObj head = null;
	public int tag = 0;
	public int syncIndex = -1;
	public int column = 0;
	public List<McvObj> objlist = new ArrayList<McvObj>();
	
	public enum TPopAniType{ popNull, popShow, popHide, popFadeIn, popFadeOut, popTimeOut, popFadeInOut};
	public TPopAniType popani = TPopAniType.popNull;
	public float popAlpha = 1.0f;
	public long popBeginTick = 0;
	public int popTimeOut = 2000;
	
	/**
	 * Gives null for an index outside the list and casts any other entry to McvTextBox.
	 */
	public McvTextBox getTextBox(int index){
		if(index>=0 && index<objlist.size()){
			return (McvTextBox)objlist.get(index);
		}else return null;
	}

}
