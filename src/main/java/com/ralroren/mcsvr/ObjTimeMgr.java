/*
 * Builds a timeline of rectangles from a page's layers, each covering a tick range for a whole
 * object, one of its items, or a layer animation. refreshByMcvPage clears everything and tags page
 * objects. It then adds rectangles layer by layer through addTimeRect and gives each one a track
 * row (layerno) so overlapping rectangles stack. The findTimeRect lookups and getMaxEndTick read
 * the finished list. mIsNeedRefreshRect is cleared by each rebuild and set from outside through
 * setNeedRefreshRect.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;

public class ObjTimeMgr {
	public ArrayList<ObjTimeRect> timelist = new ArrayList<>();
	private int maxlayer=0;
	private long mLastRefreshTick=0;
	/**
	 * Starts true so the first check asks for a build.
	 */
	private boolean mIsNeedRefreshRect=true;

	public enum ObjTimeType{
		Null,
		Txt,
		Image,
		Video,
		Data
	}
	
	public static class ObjTimeRect{
		public McvLayer layer;
		public McvObj obj;
		public FrameAni ani;
		public int showstate;
		public int begintick;//开始时刻
		public int endtick;//结束时刻
		public int repeatmode;//0只演一次  2保持最后一帧
		public int layerno;//所处的轨道(在y轴上的层次)
		public int itemindex =-1;//对应obj的项目索引(-1表示整个)
		public String rem="";
		public TGtRect showRect=new TGtRect();
		public ObjTimeType type;

		/**
		 * Example: begintick 1000 and endtick 3500 give 2500.
		 */
		public int getPlayTick(){
			return endtick-begintick;
		}

		//判断区间[fbegintick,fendtick]内是否与矩形块重叠
		public boolean isCrossTick(int fbegintick,int fendtick) {
			// Clips both ranges to their intersection, and a non-empty intersection means overlap.
			// Ranges that only touch, such as 1000-3000 and 3000-5000, give 3000<3000 and count as
			// not overlapping.
			int begintick1=begintick;
			int endtick1=endtick;
			if(fbegintick>begintick1){
				begintick1=fbegintick;
			}
			if(fendtick<endtick1){
				endtick1=fendtick;
			}
			return (begintick1<endtick1);
		}


		public boolean isCrossTick(ObjTimeRect checkrect) {
			int begintick2=checkrect.begintick;
			int endtick2=checkrect.endtick;
			// Rectangles that keep showing after their end, being the end item with repeat on, get
			// this large end tick. The comparison itself is left to sa.insect.
			int mb=10000000;
			if(checkrect.isEndItem() && checkrect.isRepeat()) {
				//一直显示
				endtick2=mb;
			}
			int begintick1=begintick;
			int endtick1=endtick;
			if(isEndItem() && isRepeat()) {
				//一直显示
				endtick1=mb;
			}
			if(sa.insect(begintick1,endtick1,begintick2,endtick2, true)) {
				return true;
			}else {
				return false;
			}
		}

		/**
		 * With no animation, or one controlled by the object, only the last item counts, such as
		 * itemindex 2 of 3 items. A whole-object rectangle (itemindex -1) does not count. Any
		 * other animation always counts as the end item.
		 */
		public boolean isEndItem(){
			if(ani==null || ani.isCtrlByObj()){
				//没动画或者是由obj控制动画
				if(obj!=null && itemindex>=0){
					if(itemindex==obj.getItemCount()-1){
						return true;
					}
				}
				return false;
			}
			return true;
		}
		public boolean isRepeat(){
			if(obj!=null && obj.isRepeat()){
				return true;
			}
			return false;
		}
	}
	public void refreshByMcvPage(McvPage page) {
		// The rebuild time is kept for getLastRefreshTick, and a null page still leaves an empty
		// list.
		mLastRefreshTick=sa.GetTickCount();
		timelist.clear();
		maxlayer=0;
		if(page==null){
			return;
		}
		// tmptag starts at 1 for hidden objects and 0 for visible ones. The next loop adds 1 for
		// each layer whose animation draws the object, so a hidden object drawn by two layers ends
		// at 3.
		for(int itemi=0;itemi<page.objlist.size();itemi++){
			if(page.objlist.get(itemi).visible==0){
				//不显示
				page.objlist.get(itemi).tmptag=1;
			}else{
				page.objlist.get(itemi).tmptag=0;
			}

		}
		
		for(int itemi=0;itemi<page.objlist.size();itemi++){
			McvObj obj=page.objlist.get(itemi);

			for(int layeri=0;layeri<page.layerlist.size();layeri++){
				FrameAni mca = page.layerlist.get(layeri).ani;
				if(mca!=null ) {
					if( mca.drawobj==obj) {
						//有对象显示
						obj.tmptag++;
					}
				}
			}
		}
		
		for(int layeri=0;layeri<page.layerlist.size();layeri++){
			McvLayer mcl=page.layerlist.get(layeri);
			// Each layer adds zero or more rectangles, in layer order.
			addTimeRect(mcl.obj,mcl.ani,mcl);
		}
	
		// Each rectangle still in row 0 scans backwards for the nearest earlier rectangle that has
		// a row and overlaps it, and takes that row plus one, or row 1 if none is found. Example:
		// A gets row 1. If B overlaps A, B gets row 2. If C overlaps B, C gets row 3 even when row
		// 1 is free at that time.
		for(int rti=0;rti<this.timelist.size();rti++){
			if(timelist.get(rti).layerno==0){
				//检查可以放在哪个层次
				int l=0;

				for(int j=rti-1;j>=0;j--){
					if(timelist.get(j).layerno==0)continue;
					if(timelist.get(j).isCrossTick(timelist.get(rti))){
						l=timelist.get(j).layerno;
						break;
					}

				}
				l++;
				timelist.get(rti).layerno=l;
			}
		}
		mIsNeedRefreshRect = false;
	}

	public void setNeedRefreshRect(boolean isNeedRefreshRect) {
		mIsNeedRefreshRect = isNeedRefreshRect;
	}

	public boolean isNeedRefreshRect() {
		return mIsNeedRefreshRect;
	}

	/**
	 * Layers whose animation has a command other than acNull, and layers without an object, add
	 * nothing. An object with no items gives one rectangle. A layer animation not controlled by
	 * the object gives one rectangle for the animation. Otherwise each item gets its own
	 * rectangle.
	 */
	void addTimeRect(McvObj obj,FrameAni ani,McvLayer mcl){
		
			int begintick=0;
			if(mcl.ani!=null && mcl.ani.anicmd!=FrameAni.AniCmd.acNull)return;
			if(obj==null)return;
			begintick=obj.getBegintick();
			
			if(obj.getItemCount()==0){
				ObjTimeRect tr=new ObjTimeRect();
				tr.layer=mcl;
				tr.begintick=begintick;
				tr.ani =ani;
				int timlen=0;
				// An end tick of 0 means the length comes from the animation, or is 0 without one.
				// Example: begin 500 with a 3000-tick show length gives 500-3500.
				if(obj.getEndtick()==0 ){
					if(ani!=null){
						timlen = ani.getShowTimeLen();
					}
				}else{
					timlen =obj.getEndtick()-obj.getBegintick();
				}
				sa.ps("refresh tm: timlen=%d",timlen);
				 tr.obj=obj;
				 tr.endtick=tr.begintick+timlen;
				 begintick=tr.endtick;
				 tr.itemindex=-1;
				tr.layerno =0;

				tr.rem = obj.Name;
            	if(obj.Name.length() == 0){
            		tr.rem = Mcv.getObjTypeName(obj.objtype)+"-"+(mcl.indexofLayer+1);
            	}
            	tr.type = getObjTimeType(obj);
			   timelist.add(tr);
			}else{
				if(mcl.ani!=null && !mcl.ani.isCtrlByObj()){
					ObjTimeRect tr=new ObjTimeRect();
					tr.layer=mcl;
					tr.obj=obj;
					tr.ani =ani;
					tr.itemindex =-1;

					// With two or more frames, the first and last frame ticks set the range.
					// Otherwise the animation's own begin and end ticks are used.
					if(ani.isCtrlByObj() || ani.framelist.size()<2){
						tr.begintick = ani.getBeginTick();
						tr.endtick = ani.getEndTick();
					}else{
						tr.begintick=ani.getFirstFrame().tick;
						tr.endtick=ani.getLastFrame().tick;
					}
					// Without a last frame, repeatmode keeps its default of 0.
					if(ani.getLastFrame()!=null){
						if(ani.getLastFrame().state0.isKeep()){
							tr.repeatmode=2;
						}else{
							tr.repeatmode=0;
						}
					}
					if(obj!=null){
						tr.rem=obj.getObjRem();
						tr.type = getObjTimeType(obj);
					} else{
						tr.type = ObjTimeType.Data;
					}
					tr.layerno=0;
					timelist.add(tr);
				}else{
					// Items are chained back to back from the object's begin tick. Example: begin
					// 0 with durations 2000 and 3000 gives 0-2000 and 2000-5000.
					for(int itemi=0;itemi<obj.getItemCount();itemi++){
						ObjTimeRect tr=new ObjTimeRect();
						tr.layer=mcl;
						tr.begintick=begintick;
						tr.ani =ani;
						int timlen =obj.getItemDuration(itemi);
						sa.ps("refresh tm: timlen=%d",timlen);
						 tr.obj=obj;
						 tr.endtick=tr.begintick+timlen;
						 begintick=tr.endtick;
						 tr.itemindex=itemi;
						 
						 tr.layerno=0;
						 tr.rem=obj.getItemRem(itemi);
						 tr.type = getObjTimeType(obj);
						   timelist.add(tr);

					}
				}
			}
	}

	/**
	 * Only these two object type names are mapped, and any other type gives Null.
	 */
	ObjTimeType getObjTimeType(McvObj obj){
		ObjTimeType type = ObjTimeType.Null;
		if(obj.objtype.equals("McTextBox")){
			type = ObjTimeType.Txt;
		}else if(obj.objtype.equals("McImageBox")){
			type = ObjTimeType.Image;
		}
		return type;
	}

	
	/**
	 * Returns the first match. For a per-item object that is the rectangle of item 0.
	 */
	public ObjTimeRect findTimeRect(McvLayer layer) {
		for (int i = 0; i < timelist.size(); i++) {
				if (timelist.get(i).layer == layer ) {
					return timelist.get(i);
				}
		}
		return null;
	}
	
	/**
	 * A given animation is matched by object and animation. Otherwise a negative itemindex finds
	 * the object's rectangle without an animation, and any other index finds that item's
	 * rectangle.
	 */
	public ObjTimeRect findTimeRect(McvObj obj,int itemindex,FrameAni ani) {
		if (obj == null) {
			return null;
		}
		if(ani!=null) {
			for (int i = 0; i < timelist.size(); i++) {
					if (timelist.get(i).obj == obj && timelist.get(i).ani == ani) {
						return timelist.get(i);
					}
			}
		}else if(itemindex<0){
			for (int i = 0; i < timelist.size(); i++) {
				if (timelist.get(i).obj == obj && timelist.get(i).ani==null) {
					return timelist.get(i);
				}
		}}else{
			for (int i = 0; i < timelist.size(); i++) {
				if (timelist.get(i).obj == obj && timelist.get(i).itemindex==itemindex) {
					return timelist.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * All four fields must match, with objects and animations compared by reference.
	 */
	public ObjTimeRect findTimeRect(McvObj obj,int itemindex,FrameAni ani,McvLayer layer) {
		 
		 
		for (int i = 0; i < timelist.size(); i++) {
			ObjTimeRect rect = timelist.get(i);
				if (	rect.layer == layer &&
						rect.obj == obj && rect.itemindex==itemindex
					&& rect.ani==ani) {
					return rect;
				}
		}
		return null;
	}

	/**
	 * Returns 0 for an empty list. It uses stored end ticks, without the long end that isCrossTick
	 * gives repeating end items.
	 */
	public int getMaxEndTick(){
		int mct = 0;
		for (int i = 0; i < timelist.size(); i++) {
			 if(timelist.get(i).endtick>mct){
				 mct = timelist.get(i).endtick;
			 }
		}
		return mct;
	}
	public long getLastRefreshTick(){
		return mLastRefreshTick;
	}
}
