package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class Txt3D {

	int m_imgw;
	int[] m_pbuf;
	
	private boolean isInAngle(TLinePoint px, TLinePoint pm) {
		return isInAngle1(px, pm
				,pm.getPrevPoint()
				,pm.getNextPoint()
				,pm.parent.isoutline
				);
	}

	private boolean isInAngle1(TLinePoint px, TLinePoint pm,
			TLinePoint pmprev,TLinePoint pmnext
			,boolean isoutline) {
		if(px == pm || px == pmprev || px == pmnext)
			return false;
		if(px.isLink(pm))
			return false;
		if(px.x == pm.x && px.y == pm.y)
			return false;
	
		// With a pixel buffer set, the midpoint of px–pm must be a tagged pixel. The +0.4 before
		// truncation rounds fractions of .6 and up to the next pixel, e.g. 10.6 becomes 11 and
		// 10.5 stays 10.
		if(m_pbuf != null)
		{
			float tx = (px.x + pm.x)/ 2 + 0.4f;
			float ty = (px.y + pm.y)/ 2 + 0.4f;
			if(!isPointTag((int)tx, (int)ty,1))
				return false;
			if(pm.idx ==76 && px.idx==119)
			{
				sa.dbg(m_pbuf[(int)ty *m_imgw + (int)tx]);
			}
		}
		
		float angle0 = getEdgeAngle(pmprev.x, pmprev.y, pm.x, pm.y, pmnext.x, pmnext.y
				,isoutline);
		float angle1 = getEdgeAngle(pmprev.x, pmprev.y, pm.x, pm.y, px.x, px.y
				,isoutline);
		// A point straight back along the edge (±180) is never inside the angle.
		if(angle1 == -180 || angle1 == 180)
			return false;
		// Angles within 0.001 count as equal, so a point in line with pmnext is outside.
		if(Math.abs(angle1 - angle0 ) < 0.001f)
			return false;
		if(angle1 > angle0) 
			return true;
		return false;
	}

	private void checkLine(TShapeInfo sh) {
		sh.checkSamePointAllLine();
	}

	/**
	 * Splits one line at its repeated points and returns true when it changed the line. Lines with
	 * 3 or fewer points, or with no second repeated point, are left as they are. A line whose
	 * points are all repeats is only marked isdel. New lines go in right after srcidx, so a caller
	 * walking by index visits them next.
	 */
	boolean checkLineCross(TShapeInfo shape,int srcidx)//根据线是否交叉拆分线
	{
		TShapeLine tline = shape.lines.get(srcidx);
		//3: parts joined into one new line, 2: split into two new lines, 0: one new line from the rest
		int tag = 3;
		if(tline.plist.size() <= 3)
			return false;
		tline.refreshSamePoint();
		
		int idx0 = -1,idx1 = -1;
		for(int i=0;i<tline.plist.size();i++)
		{
			if(tline.plist.get(i).isSame)
				continue;
			idx0 = i;
			break;
		}
		if(idx0 < 0)
		{
			tline.isdel = true; 
			return false;
		}
		for(int i=idx0+1;i<tline.plist.size();i++)
		{
			if(tline.plist.get(i).isSame)
			{
				idx1 = i;
				break;
			}
		}
		if(idx1 < 0)
		{
			return false;
		}
 
		// Walks backwards from idx0, wrapping around, to the nearest earlier repeated point. If
		// that point is idx1 itself or sits at idx1's position, side0 steps one forward and
		// sidesame0 records the coincidence.
		int side0 = -1,sidesame0 = 0;
		for(int i=1;i<tline.plist.size();i++)
		{
			int tf = modidx(idx0-i,tline.plist.size());
			if(tf == idx1)
			{
				tf ++;
				tf = modidx(tf, tline.plist.size());
			}
			else if(!tline.plist.get(tf).isSame)
				continue;
			else if(tline.plist.get(tf).isSamePosition(tline.plist.get(idx1)))
			{
				sidesame0 = 1;
				tf ++;				
				tf = modidx(tf, tline.plist.size());
			}
			side0 = tf;
			break;
		}
		
		// All tags are cleared to 0 first. Tag 1 points stay in tline (see the removal loop
		// below), tags 2 and 3 go to new lines, and tag 0 points are dropped or form the rest
		// line.
		tline.setTmpTag(0, tline.plist.size()-1, 0);
		if(sidesame0 > 0)//同状态不交叉，拆线
		{
			tag = 0;
			tline.setTmpTag(idx0, idx1, 1);
			tline.setTmpTag(side0, idx0, 1);
		}
		else//有镂空，且交叉的
		{
			tag = 2;
			tline.setTmpTag(idx0, idx1-1, 1);
			tline.setTmpTag(side0 +1, idx0 , 1);
			int idx2 = -1;//B
			for(int i=0;i<tline.plist.size();i++)
			{
				int tf = (idx1+i+1)%tline.plist.size();
				if(tf == side0)
					break;
				if(tline.isSamePosition(tf, idx1))
				{
					idx2 = tf;
					break;
				}
			}
			int idx3 = -1;  //C
			for(int i=0;i<tline.plist.size();i++)
			{
				int tf = (idx1+i+1)%tline.plist.size();
				if(tf == side0)
					break;
				if(tline.isSamePosition(tf, side0))
				{
					idx3 = tf;
					break;
				}
			}
			if(idx3 < 0)
				sa.dbg("ERROR C1 C=%d",side0);
			if(idx2 < 0)
				sa.dbg("ERROR B1 B=%d",idx1);
			
			if(idx3 >= 0 && idx2 >= 0)
			{
				if(idx3 <= idx2)
				{
					tline.setTmpTag(idx3, idx2, 1);
				}
				else 
				{
					tline.setTmpTag(idx2, idx3, 1);
				}
				
				if(idx2-1 >= idx3)
					tline.setTmpTag(idx1, idx3-1, 2);
				else
					tline.setTmpTag(idx1, idx2-1, 2);
				
				if(idx3+1 <= idx2)
					tline.setTmpTag(idx2+1, side0, 3);
				else
					tline.setTmpTag(idx3+1, side0, 3);
				// When both pieces meet at both ends, they form one closed loop. The tag-3 piece
				// is reversed and appended to the tag-2 piece below.
				if(tline.isSamePosition(idx1,idx2-1,idx3+1,side0))
				{
					tag = 3;
				}
			}
			else
				tag = 0;
		}
		
		if(tag == 3)
		{
			TShapeLine nl = tline.newLineByTmpTag(2);		
			nl.isnew = true;
			TShapeLine nl2 = tline.newLineByTmpTag(3);
			nl2.isnew = true;

			nl2.invert();
			for(int i=0;i<nl2.plist.size();i++)
				nl.plist.add(nl2.plist.get(i));
			nl.refreshIndex();
			shape.lines.add(srcidx+1, nl);
			sa.dbg("NEW lineII pcount=%d",nl.plist.size());

		}
		else if(tag > 0)
		{
			TShapeLine nl = tline.newLineByTmpTag(2);		
			nl.isnew = true;
			
			TShapeLine nl2 = tline.newLineByTmpTag(3);
			nl2.isnew = true;
			
			int ccount = 0;
			// Pieces of 2 points or fewer are discarded. nl2 goes after nl so the two keep their
			// order.
			if(nl.plist.size()>2)
			{
				shape.lines.add(srcidx+1, nl);
				ccount++;
			}
			if(nl2.plist.size()>2)
			{
				shape.lines.add(srcidx+1+ccount, nl2);
			}
		}
	 
		else
		{
			
			TShapeLine nl = tline.newLineByTmpTag(0);	
			nl.isnew = true;
			
			if(nl.plist.size() > 2)
			{
				shape.lines.add(srcidx+1, nl);
			}
		}
		// Removes backwards so the remaining indices stay valid while deleting.
		for(int i = tline.plist.size()-1;i>=0;i--)
		{
			if(tline.plist.get(i).tmptag != 1)
			{
				tline.plist.remove(i);
			}
		}
		tline.checkOrder();
		tline.refreshIndex();
		shape.refreshIndex();
		shape.refreshLineIndex();
		return true;
	}
	
	 
	private void checkLineCross(TShapeInfo sh) {
		sh.newlines.clear();	
		for(int i=0;i<sh.lines.size();i++)
			sh.lines.get(i).isdel = false;
		
		if(calcpass == 2)
		{
			sa.dbg();
		}		
		for(int j=0;j<sh.lines.size();j++)
		{
			sh.lines.get(j).marginPoint();
		}
		
		boolean iscross = false;
		for(int j=0;j<sh.lines.size();j++)
		{
			TShapeLine tline = sh.lines.get(j);
			if(tline.checkCrossPoint())
				iscross = true;
			tline.checkSamePoint();
		}
		
		if(isdebugCross && iscross)
		{
			sa.dbg(" after cross point !----");
			printspline(sh);
			sa.dbg(" after point end!----");			
		}
		
		// sh.lines.size() is re-read on every pass, so lines inserted by the split are checked
		// too. Lines marked isdel are removed only after this loop, so j stays valid.
		for(int j=0;j<sh.lines.size();j++)
		{
			TShapeLine tline = sh.lines.get(j);			
			if(tline.isdel)
				continue;
			int bcount = sh.lines.size();
			if(checkLineCross(sh,j))//不仅仅拆线了，把线原来的删了
				iscross = true;
			if(sh.lines.size() != bcount)
				sa.dbg("cutcross: sp lines=%d",sh.lines.size());
		}

		for(int i= sh.lines.size()-1;i>=0;i--)
		{
			TShapeLine tshline = sh.lines.get(i);
			if(!tshline.isdel) continue;
			sh.lines.remove(i);	
		}
		
		sh.refreshLineIndex();
	 		
		for(int i=0;i<sh.lines.size();i++)
		{
			sh.lines.get(i).checkSamePoint();
		}
		if(iscross && isdebug)
		{
			sa.dbg("DEBUG CROSS BEGIN--------------------");		
			printspline(sh);
			sa.dbg("DEBUG CROSS END--------------------");
		}
	}
 
	public ArrayList<TShapeInfo> m_shapelist = new ArrayList<TShapeInfo>();
	int calcpass = 0;

	static boolean isdebug = false;
	static boolean isdebugCross = false;

	public void test()
	{
		float ffz = 100;
		float pfz = 100;
		m_shapelist.clear();
		TShapeInfo shape = new TShapeInfo();
		m_shapelist.add(shape);
		shape.clear();
		TShapeLine pline = shape.outline;
		pline.isoutline = false;
		pline.addPoint(ffz+0, pfz);

		pline.addPoint(ffz+100, pfz);

		pline.checkOrder();
		
		
		calcFace();
	}
  
	public static boolean createTxt3D(
			String fname, 
			String txt, 
			CreateTxt3DListener listener
			) {
		boolean ret = createTxt3D(fname, txt, "黑体", 128, 30, 0, listener);
		
		return ret;
	}
	
	public static boolean createTxt3D(
			String fname, 
			String txt, 
			String fontname,
			float fontsize,
			float depth,
			int mtype,
			CreateTxt3DListener listener
			) {

		
		CreateTxt3DPara para = new CreateTxt3DPara();
		int foutdist = Math.max((int)(fontsize/12.0f), 4);
		int ffontstep = foutdist/2;
		
		para.fontname = fontname;
		para.fontsize = fontsize;
		para.depth = depth;
		
		
		boolean ret = false;
		if(listener != null) 
		{
			createTxt3DMesh(txt,fname,mtype,para,listener);
			ret = true;
		}
		else 
		{
			ret = createTxt3DMesh(txt,fname,para,mtype);
		}

		return ret;
	}
	
	public static void createTxt3DMesh(
			final String txt,
			final String meshfile,
			final int mtype,
			final CreateTxt3DPara para,
			final CreateTxt3DListener listener			
			)
	{
		if(listener == null)
			return ;
	    // The listener is called on this new thread, not on the caller's thread.
	    new Thread( new Runnable () {
            @Override
            public void run() {
            	boolean ret = createTxt3DMesh(txt,meshfile,
            			para,mtype);

    	        listener.onCreateFinish(meshfile,para,ret);
            }
        }).start();		
	}
	
	/**
	 * Truncates, then bumps odd values to even, e.g. 37.8 gives 38 and 36.9 gives 36.
	 */
	private static int sz(float fm) {
		int ret = (int)fm;
		if(ret % 2 != 0)
			ret += 1;
		return ret;
	}
	private static Bitmap createCanvasBitmp(int w,int h) {
		if(w == 0 || h == 0)
			return null;
		// Caps the bitmap at 16M pixels, about 64 MiB at 4 bytes per ARGB_8888 pixel. A zero size
		// or a failed allocation also returns null.
		if(w * h > 1024 * 1024 * 16)
		{
			sa.ps("TXT SIZE TOO BIG!!!!! %dx%d",w,h);
			return null;
		}
		try {
			return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static interface CreateTxt3DListener {
		abstract void onCreateFinish(String fullpath,CreateTxt3DPara para,boolean ret);
	}

	public static boolean calcTxtOutRect(String txt, CreateTxt3DPara para,
			TextAni.TTxtCutInfo picinfo,TGtRect r) {
		if(para == null || txt == null || txt.length() == 0)
			return false;


		Paint paint = new Paint();
	    paint.setTypeface(g.getFont(para.fontname, null));
		paint.setTextSize(para.fontsize);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(para.bold); 
		paint.setAntiAlias(true);
		 
		float tw = DrawUtils.getTextWidth(paint,txt);
		float th = DrawUtils.getTextHeight(paint);
		float fm = DrawUtils.getTextBaseHeight(paint);

		// Letter spacing is added once per gap, e.g. 5 characters with fontstep 4 add 16.
		tw += para.fontstep*(txt.length()-1);
		DrawUtils.setDisableOffset(false);
		int rw = sz(tw), rh = sz(th);
		// Cut info is set only while drawing and is reset to null right after.
		DrawUtils.setTxtCutInfo(picinfo);
		Bitmap bitmap = createCanvasBitmp(rw, rh);
		if(bitmap == null)
			return false;
		RectF ctr = new RectF(0,0,rw,rh);
		Canvas canvas = new Canvas(bitmap);
		DrawUtils.DrawTxt(canvas,paint,txt,ctr,true,0,para.fontstep);
		DrawUtils.setTxtCutInfo(null);

		// Shrinks the cut area by 5% of the height on each side. With rh 100, y1 gains 5, y2 loses
		// 5, each x moves 5 right and each width loses 10.
		float dfrac = 0.05f;
		picinfo.y1 = (int)(picinfo.y1 + rh * dfrac);
		picinfo.y2 = (int)(picinfo.y2 - rh * dfrac);
		for(int i=0;i<picinfo.xlist.length;i++)
		{
			picinfo.xlist[i] = picinfo.xlist[i] + rh * dfrac;
			picinfo.wlist[i] = picinfo.wlist[i] - rh * dfrac*2;
		}
		bitmap.recycle();
		if(r != null)
		{
			r.set(ctr);
		}
		return true;
	}
	
	private static boolean mIsNeedMeshInfo = false;

	private static McvMesh mLastCreateMesh = null;
	/**
	 * Changing the flag also clears any previously kept mesh.
	 */
	public static void setNeedMesh(boolean b)
	{
		mIsNeedMeshInfo = b;
		mLastCreateMesh = null;
	}
	public static McvMesh getLastCreateMesh()
	{
		return mLastCreateMesh;
	}
}
