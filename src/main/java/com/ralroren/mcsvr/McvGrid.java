/*
 * Shows tabular text through a fixed set of text boxes that act as a window over a larger cell
 * list. txtlist holds every data cell row by row, column cells per row, and objlist holds the
 * visible boxes; beginrow is the first data row shown. setGridData, GridClear and GridAddRow
 * change the data and flag the boxes for redraw. Update, called repeatedly after Start, moves
 * beginrow on a timer for the scroll modes and ends row animations set by setRowAni once their
 * timeout passes.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class McvGrid {

	public int id = 0;
	public McvObj head = null;
	public int syncIndex = -1;
	public int column = 0;
	public int rowcount = 0;  //可显示的行数
	public int datarowcount = 0;
	public List<McvObj> objlist = new ArrayList<McvObj>();
	public List<String> txtlist = new ArrayList<String>();
	public int playtime = 0;
	public int scrollmode = 3; //0:无,1滚动,2翻页, 3:显示最新行
	
	/**
	 * First data row shown in the top visible row; every conversion between box position and cell
	 * index adds beginrow*column.
	 */
	public int beginrow = 0;
	public long begintick = 0;
	public long lasttick = 0;
	
	//自动动画
	public TextAni.AniMode appendAni = TextAni.AniMode.aniTxtNull;
	public int appendAni_timeout=10000;
	public int appendAni_para1 = 0;
	
	ArrayList<RowAni> mRowAnis = new ArrayList<RowAni>(); //当前被设置过动画的行
	public McvTextBox getTextBox(int index){
		if(index>=0 && index<objlist.size()){
			return (McvTextBox)objlist.get(index);
		}else return null;
	}	
	
	/**
	 * Takes a data row: with column 3 and beginrow 2, data row 4 column 1 gives box index
	 * (4-2)*3+1 = 7; rows not on screen give null.
	 */
	public McvTextBox getTextBox(int row, int col){
		int i = (row - beginrow)*column + col;
		if(i>=0 && i<objlist.size())
			return (McvTextBox)objlist.get(i);
		return null;
	}	
	
	/**
	 * Takes a visible row and adds beginrow, unlike getTextBox(row, col), which takes a data row.
	 */
	public String getCellText(int row, int col){
		row = beginrow + row;
		int i = row*column + col;
		if(i>=0 && i<txtlist.size()){
			return txtlist.get(i);
		}else return "";
	}
	
	/**
	 * Finds the box position i and writes into the cell it currently shows; nothing happens if the
	 * box is not in this grid or the cell does not exist.
	 */
	public void setCellText(McvTextBox tb, String text){
		for(int i=0;i<objlist.size();i++){
			if(objlist.get(i) == tb){
				int idx = beginrow*column + i;
				if(idx<txtlist.size()){
					txtlist.set(idx, text);
				}
				return;
			}
		}
	}
	
	/**
	 * Replaces all cells with s split on '|', in row order; a string made only of '|' yields no
	 * cells and returns before the refresh.
	 */
	public void setGridData(int rows, String s){
		beginrow = 0; //从第一数据行开始显示
		String[] vals = s.split("\\|");
		txtlist.clear();
		if(vals.length == 0) return;
		
		for(int i=0;i<vals.length;i++){
			txtlist.add(vals[i]);
		}	
		
		setNeedRefresh();
	}	
	
	public void GridClear(){
		beginrow = 0;
		txtlist.clear();
		
		setNeedRefresh();
	}
	
	/**
	 * A rowid inside the data inserts before that row, but only when the values fill whole rows;
	 * any other rowid appends and pads the last row.
	 */
	public void GridAddRow(int rows, int rowid, String s){
		String[] vals = s.split("\\|");
		if(rowid >= 0 && column*rowid < txtlist.size()){
			//insert only whole rows
			if(vals.length % column == 0){
				int idx = rowid*column;
				// Inserting backwards at one index keeps the order: column 2, values a,b,c,d at
				// rowid 1 end up at cells 2 to 5 as a,b,c,d.
				for(int i=vals.length-1;i>=0;i--){
					txtlist.add(idx, vals[i]); //insert
				}//for
			}
		}else{
			//add to end
			for(int i=0;i<vals.length;i++){
				txtlist.add(vals[i]);
			}//for
			
			// Pads to a whole row: 5 values with column 3 leave 2 over, so one empty cell is
			// added, giving 2 rows.
			int leftcol = vals.length % column;
			if(leftcol>0){ //not full
				for(int j=leftcol;j<column;j++){
					txtlist.add("");
				}//for
			}//if
			
			rowid = getDataRowCount() - 1;
			// Keeps the newest rows at the bottom: 10 data rows with rowcount 4 give beginrow 6.
			if(scrollmode == 3){ //显示最新数据
				int rowtosee = getDataRowCount();
				if(rowtosee > rowcount){
					beginrow = rowtosee - rowcount;
				}else{
					beginrow = 0;
				}
			}
		}
		
		if(appendAni != TextAni.AniMode.aniTxtNull){
			setRowAni(rowid, appendAni, appendAni_timeout, appendAni_para1);
		}
		
		setNeedRefresh();
	}
	
	/**
	 * Counts whole rows only, so column must be nonzero.
	 */
	public int getDataRowCount(){
		int cnt = txtlist.size();
		cnt = cnt / column;
		return cnt;
	}
	
	/**
	 * Boxes with drawmode 1 are switched by setdrawmode0 before each is flagged for redraw.
	 */
	public void setNeedRefresh(){
		for(int i=0;i<objlist.size();i++){
			McvTextBox obj = (McvTextBox)objlist.get(i);
			if(obj != null){
				if(obj.drawmode == 1){
					obj.setdrawmode0();
				}
				obj.setNeedRefresh(true);
			}
		}
	}
	
	public boolean IsPlayEnd(){
		return false;
	}
	
	public boolean Start(){
		begintick = (new Date()).getTime();
		lasttick = 0;
		
		return true;
	}
	
	//for scroll
	public void Update(){	
		if(scrollmode != 0){
			long curtick = (new Date()).getTime();
			// The first call only records the time, so the first step happens one interval later.
			if(lasttick == 0){
				lasttick = curtick;
			}else{			
				int ms = playtime;
				//default
				if(ms == 0){
					ms = 10000;
					if(scrollmode == 1){
						ms = 2000; //scroll, default 2s
					}
					if(scrollmode == 3){
						ms = 500; //update row, default 0.5s
					}
				}
				
				if(curtick - lasttick > ms){
					lasttick = curtick;

					// Wraps early once fewer than rowcount/4 rows remain: 20 data rows, column 1,
					// rowcount 8 reset to 0 when beginrow reaches 18.
					if(scrollmode == 1){ //scroll
						beginrow++;
						if(beginrow*column >= txtlist.size()){
							beginrow = 0;
						}else if(beginrow*column >= (txtlist.size() - (rowcount/4)*column)){
							beginrow = 0;
						}
					}
					
					if(scrollmode == 2){ //page
						beginrow += rowcount;
						if(beginrow*column >= txtlist.size()){
							beginrow = 0;
						}
					}
					
					if(scrollmode == 3){
						int rowtosee = getDataRowCount();
						if(rowtosee > rowcount){
							beginrow = rowtosee - rowcount;
						}else{
							beginrow = 0;
						}
					}
				}
			}//else
		}//mode
				
		//##row-animation
		long curTicks = sa.GetTickCount();
		// Expired entries stay in mRowAnis with mode aniTxtNull and are reused by findRowAni; a
		// timeout of 0 never expires.
		for(int ri=0;ri<mRowAnis.size();ri++){
			RowAni ra = mRowAnis.get(ri);
			if(ra.am == TextAni.AniMode.aniTxtNull) continue;
			if(ra.beginTick == 0) continue;
			if(ra.timeoutMs == 0) continue;
			
			if(curTicks - ra.beginTick > ra.timeoutMs ){ //timeout
				ra.am = TextAni.AniMode.aniTxtNull;
				for(int col=0;col<column;col++){
					McvTextBox tb = getTextBox(ra.row, col);
					if(tb==null) continue;
					tb.animode = TextAni.AniMode.aniTxtNull;
					tb.start();
				}
			}
		}
	}
	
	/**
	 * Keeps one entry per data row and restarts its clock; only boxes currently showing that row
	 * get the mode and are flagged to start.
	 */
	public void setRowAni(int row, TextAni.AniMode am, int timeout, int aniPara1){
		RowAni ra = findRowAni(row);
		if(ra==null){
			ra = new RowAni();
			mRowAnis.add(ra);
			ra.row = row;
		}
		
		ra.am = am;
		ra.timeoutMs = timeout;
		ra.beginTick = sa.GetTickCount();
		
		for(int col=0; col<column;col++){
			McvTextBox tb = getTextBox(row, col);
			if(tb==null) continue;
			tb.animode = am;
			tb.aniPara1 = aniPara1;
			tb.setNeedStart(true);
		}
	}
	
	public RowAni findRowAni(int row){
		RowAni ra = null;
		for(int i=0;i<mRowAnis.size();i++){
			if(mRowAnis.get(i).row == row){
				ra = mRowAnis.get(i);
				break;
			}
		}
		return ra;
	}

	class RowAni{
		TextAni.AniMode am;
		long beginTick;
		int timeoutMs;
		int row;
	}
	
}
