package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Mcv extends McvObj
{
	/***************************************************************************************************************
	 * XML
	 ***************************************************************************************************************/

	/***************************************************************************************************************
	 * XML Set
	 ***************************************************************************************************************/

	/**
	 * 局部更新
	 * @param box
	 * @param xml
	 */
	public void setMcvTxtStyle(McvTextBox box, String xml)
	{
		// A value that fails to parse skips all later keys and the restart flag. Keys handled
		// before it stay applied to the box.
		try{
			boolean needStart = false;
			
			// A box in draw mode 1 is switched to mode 0 first and then always flagged to restart,
			// even when the xml has no animation key.
			if (box.drawmode == 1) {
				box.setdrawmode0();
				needStart = true;
			}
			
			String v;
			
			//字体名称
			v = UDPHelper.getValue(xml, "fontname");
			if (v.length()>0) {
				if (v.charAt(0)=='\"' || v.charAt(0)=='\'') {
					//引号
					v = v.substring(1,v.length()-1);
				}
				box.setFontname(v);
			}
			
			//字体颜色
			v = UDPHelper.getValue(xml, "fontcolor");
			if (v.length()>0) {
				int cl = Color.parseColor(v);			
				box.setFontColor(cl);
			}
		
			//字体大小
			v = UDPHelper.getValue(xml, "fontsize");
			if (v.length()>0) {
				float f = Float.parseFloat(v);
				box.setFontSize(f);
			}
			
			//背景色			
			v = UDPHelper.getValue(xml, "backcolor");
			if (v.length()>0) {
				int cl = Color.parseColor(v);
				// The top byte of the ARGB value picks the back mode. "#80FF0000" gives alpha 0x80
				// and mode 1, "#00FF0000" gives alpha 0 and mode 0, and "#FF0000" gives alpha 255
				// and mode 2 because parseColor makes six-digit colours opaque.
				int alpha = (cl>>24)&0xFF;
				if (alpha==255) {
					box.setBackmode(2);
				}
				else if (alpha==0) {
					box.setBackmode(0);
				}
				else {
					box.setBackmode(1);
				}
				box.setBackColor(cl);
			}
			
			//边框色 		
			v = UDPHelper.getValue(xml, "bordercolor");
			if (v.length()>0) {
				int cl = Color.parseColor(v);
				box.setBorderColor(cl);
			}
			
			//边框宽度 		
			v = UDPHelper.getValue(xml, "borderwidth");
			if (v.length()>0) {
				int borderWidth = Integer.parseInt(v);
				box.setBorderWidth(borderWidth);
			}
			
			//效果参数1 		
			v = UDPHelper.getValue(xml, "anipara1");
			if (v.length()>0) {
				if (v.charAt(0)=='#'){
					box.aniPara1 = Color.parseColor(v);
				}
				else {
					box.aniPara1 = Integer.parseInt(v);
				}
			}
			
			//动画模式 
			v = UDPHelper.getValue(xml, "animode");
			if (v.length()>0) {
				// Anything starting with a digit, or with '-' (which sorts below '9'), is taken as
				// an enum index. An index outside the enum range is ignored and sets no restart.
				// Anything else is looked up by name.
				if (v.charAt(0)<='9') {
					int nAniMode = Integer.parseInt(v);
					if (nAniMode>=0 && nAniMode<TextAni.AniMode.values().length) {
						box.animode = TextAni.AniMode.values()[nAniMode];
						needStart = true;
					}				
				}
				else {
					box.animode = TextAni.getAniModeByNameCN(v);
					needStart = true;
				}
			}
			
			//水平对齐
			v = UDPHelper.getValue(xml, "alignx");
			if (v.length()>0) {
				int nAlignX = Integer.parseInt(v);
				box.setAlignx(nAlignX);
			}
			
			//水平对齐
			v = UDPHelper.getValue(xml, "align");
			// "align" is applied after "alignx", so it wins when both are given.
			if (v.length()>0) {
				int nAlignX = Integer.parseInt(v);
				box.setAlignx(nAlignX);
			}
			
			//开始播放动画!!!!!
			if (needStart) {
				box.setNeedStart(true);
			}
		}
		catch(Exception se)
		{
			se.printStackTrace();
		}
	}

	public void setMcvGridProp(int boxId, String xml)
	{
		McvGrid box = FindGrid(boxId);
		if (box==null) {
			return;
		}
		
		try
		{
			//滚动模式
			String v = UDPHelper.getValue(xml, "scroll");
			if (v.length()>0) {
				box.scrollmode = Integer.parseInt(v);
			}
			
			//新加行特效动画 
			v = UDPHelper.getValue(xml, "appendani");
			if (v.length()>0) {
				box.appendAni = TextAni.getAniModeByNameCN(v);
			}
			
			//新加行特效时长 
			v = UDPHelper.getValue(xml, "appendani_timeout");
			if (v.length()>0) {
				box.appendAni_timeout = Integer.parseInt(v);
			}
			
			//新加行特效参数1 
			v = UDPHelper.getValue(xml, "appendani_para1");
			if (v.length()>0) {
				if (v.charAt(0)=='#') {
					box.appendAni_para1 = Color.parseColor(v);
				}
				else {
					box.appendAni_para1 = Integer.parseInt(v);
				}
			}
		}
		catch (Exception e) {			
			e.printStackTrace();			
		}
	}

	public void setMcvGridRow(int boxId, int rowNo, String xml)
	{
		McvGrid grid = FindGrid(boxId);
		if (grid==null) {
			return;
		}
		// Rows outside 0..getDataRowCount()-1 are ignored.
		if (rowNo<0 || rowNo>=grid.getDataRowCount()) {
			return;
		}
		try
		{			
			//属性
			for (int col=0; col<grid.column; col++)
			{
				McvTextBox box = grid.getTextBox(rowNo, col);				
				if (box==null) {
					continue;
				}
				// setMcvTxtStyle catches its own exceptions, so a bad value still reaches every
				// column of the row.
				setMcvTxtStyle(box,xml);
			}			
		}
		catch (Exception e) {			
			e.printStackTrace();			
		}
	}

	
	/***************************************************************************************************************
	 * XML Load
	 ***************************************************************************************************************/
	public int crc = 0;

	/**
	 * 从xml加载到McvInfo中
	 * @param filename
	 */
	public static McvInfo LoadMcvInfo(String filename)
	{
		if (filename==null || filename.length()==0) {
			return null;
		}
		// The XmlUtils.Read* calls take no parser argument, so a whole load runs under the shared
		// XmlUtils lock.
		synchronized(XmlUtils.getLockObj()){
			return LoadMcvInfo1(filename);
		}	
	}
	
	private static McvInfo LoadMcvInfo1(String filename)
	{
		FileInputStream inputStream = null; 
		if (!McFileUtils.IsExists(filename)) {
			return null;
		}
		
		McvInfo pMcvInfo = new McvInfo();
		
		try {
			inputStream =  new FileInputStream(filename);
			
			int eventType;   
	        
			XmlPullParser parser = Xml.newPullParser();
	       
			XmlUtils.setParser(parser);
	        String encoding = "UTF-8";							
	        try 
	        {   
	        	parser.setInput(inputStream, encoding);
	        	eventType = parser.getEventType();
	        	while(eventType != XmlPullParser.END_DOCUMENT)
	        	{
	        		switch(eventType)
	        		{
	                case XmlPullParser.START_DOCUMENT:
	                    break;
	                case XmlPullParser.START_TAG:
	                	{
	                		String tagName = parser.getName();
	                		
	                		// Only "mcv" tags are read. If more than one appears, the last one
	                		// overwrites the earlier values.
	                		if ("mcv".equals(tagName)) 
	                		{
	                			pMcvInfo.Name = XmlUtils.ReadString("name");
	                			pMcvInfo.mcvid = XmlUtils.ReadString("mcvid");
	                			pMcvInfo.version = readInt("version");
	                			
	                			pMcvInfo.ScreenWidth = readInt("screenwidth");
	                			pMcvInfo.ScreenHeight = readInt("screenheight");
	                			pMcvInfo.winno = readInt("winno");
	                			pMcvInfo.model = XmlUtils.ReadString("model");	                			
	                			pMcvInfo.oldmodel = XmlUtils.ReadString("oldmodel");
	                			pMcvInfo.mbname = XmlUtils.ReadString("mbname");
	                			pMcvInfo.mbtype = XmlUtils.ReadString("mbtype");
	                			pMcvInfo.mbver = XmlUtils.ReadInt("mbver");	                			
	                			pMcvInfo.defaultLookId = XmlUtils.ReadInt("defaultLookId");
                			
	                			pMcvInfo.boxsize = XmlUtils.ReadInt("boxsize");
	                			// A zero or absent boxsize defaults to 192 for models starting
	                			// with "B".
	                			if (pMcvInfo.boxsize==0 && pMcvInfo.model.length()>0 && pMcvInfo.model.startsWith("B")) {
	                				pMcvInfo.boxsize = 192; //通用
	                			}
	                			
	                			pMcvInfo.stag = XmlUtils.ReadString("stag");
	                		
	                			pMcvInfo.keys = XmlUtils.ReadString("keys");
                			
	                			pMcvInfo.boxsize3.setsize(XmlUtils.ReadString("boxsize3"), pMcvInfo.model);
                			
	                			pMcvInfo.frommb = XmlUtils.ReadString("frommb");
	                			pMcvInfo.frommbstyle = XmlUtils.ReadInt("frommb"); 
	                		}
			                	
	                		break;
		                }
	                case XmlPullParser.END_TAG:
	                	break;
	        		}
	        		
	        		try {
	        			// An IO error while reading ends the loop. A parse error also ends it. In
	        			// both cases the partly filled info is still returned. Only a missing file
	        			// returns null.
	        			eventType = parser.next();
	        		} 
	        		catch (IOException ie) {
	        			ie.printStackTrace();
	        			break;
	        		}
	        	}//while
	        } 
	        catch (XmlPullParserException xppe) {
	        	xppe.printStackTrace();
	        }
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}	
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pMcvInfo;
	}
	
	
	/**
	 * 从一个xml文件来加载MCV
	 * @param filename
	 */
	public boolean LoadMcvFromXml(String filename)
	{
		// The CRC is taken from the file before it is opened and parsed.
		crc = (int) McFileUtils.getCrc32(filename);
		sa.ps("Load Mcv: %s", filename);
		
		FileInputStream inputStream = null;
		try  {
			inputStream = new FileInputStream(filename);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			sa.dbg("fail 1");
			return false;
		}
		
		
		boolean result;
		try  
		{
			this.setMcvXml(filename);	
			result = LoadMcvFromXml(inputStream);
			if (!result) {
				sa.dbg("fail 2");
				inputStream.close();
				// mLoadMcv is cleared on every exit path.
				mLoadMcv = null;
				return false;
			}
			inputStream.close();
			inputStream = null;
			// Frame animations are set up only after a successful parse.
			afterLoadFrameAni();
			sa.dbg("load end");
		}
		catch (Exception se) {
			if (inputStream!=null){
				try {
					inputStream.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			sa.dbg("fail 3");
			se.printStackTrace();
			
			mLoadMcv = null;
			return false;
		}
		
		mLoadMcv = null; 
		return result;
	}

	static Mcv mLoadMcv = null;
	
	/**
	 * 装载mcv中的通用参数!
	 * @param object
	 */
	public static void LoadObjDefault(McvObj object)
	{
		object.id = readInt("id");
		object.Name = XmlUtils.ReadString("name");
		object.left = readFloat("left");
		object.top = readFloat("top");
		object.width = readFloat("width");
		object.height = readFloat("height");
		object.rem = XmlUtils.ReadString("rem");
		// destrect, destrange, destcenter and size are applied in this order, and each one present
		// overrides the geometry set before it.
		if (XmlUtils.CheckKey("destrect")) {
			TGtRect rect1 = XmlUtils.ReadRect("destrect",false);
			object.left = rect1.left;
			object.top = rect1.top;
			object.width = rect1.width();
			object.height = rect1.height();
		}
		if (XmlUtils.CheckKey("destrange")) {
			TGtRect rect1 = XmlUtils.ReadRect("destrange",true);
			object.left = rect1.left;
			object.top = rect1.top;
			object.width = rect1.width();
			object.height = rect1.height();
		}	
		if (XmlUtils.CheckKey("destcenter")) {
			TGtRect rect1 =XmlUtils.ReadRect("destcenter",false); 
			// For destcenter, left/top hold the centre and right/bottom hold the size. A centre of
			// (100,50) with size (40,20) gives left 80, top 40, width 40, height 20.
			object.left = rect1.left - rect1.right/2f;
			object.top = rect1.top - rect1.bottom/2f;
			object.width = rect1.right;
			object.height = rect1.bottom;
		}	
		if (XmlUtils.CheckKey("size")) {
			PointF sz = XmlUtils.ReadPointF("size");
			object.width = sz.x;
			object.height = sz.y;
		}
		
		// A missing or non-positive size becomes 8 before it is saved into left0..height0.
		if (object.width<=0) {
			object.width = 8;  
		}
		if (object.height<=0) {
			object.height = 8;
		}
		object.left0 = object.left;
		object.top0 = object.top;
		object.width0 = object.width;
		object.height0 = object.height;
		object.angledir = XmlUtils.ReadInt("angledir");		//屏幕翻转
		object.borderWidth = readBorderWidth();
		object.bordercolorvar = XmlUtils.ReadString("bordercolorvar"); //边框色变量
		// A bordercolorvar names the variable whose value is the colour. Otherwise borderColor is
		// kept as the variable name only if such a variable exists, and the colour is still read
		// from the attribute.
		if (object.bordercolorvar.length()>0) {
			object.borderColor = readColorValue(object.bordercolorvar);
		}
		else {
			String varname = XmlUtils.ReadString("borderColor");
			if (findVarByName(varname)!=null) {
				object.bordercolorvar = varname;
			}
			object.borderColor = readBorderColor();
		}
			
		object.editmode = readString("editmode"); 
		// editmode is kept ending in ';' unless it is empty, so "a" becomes "a;".
		if (object.editmode.length()>0 && !object.editmode.endsWith(";")) {
			object.editmode += ";";
		}
		object.editBindTo = readString("editBindTo");
		object.entertimeMs = readInt("entertime"); //动画耗时
		object.visible = readInt("visible",1);  //是否可见
		
		//数据绑定
		if (XmlUtils.CheckKey("dataname")) { 
			object.dataname = readString("dataname");
		}
		else {
			object.dataname = null; 
		}
		
		if (XmlUtils.CheckKey("datasourceName")) { 
			object.datasourceName = readString("datasourceName");
		}
		else {
			object.datasourceName = null; 
		}

		//组名
		if (XmlUtils.CheckKey("groupname")) { 
			object.groupname = readString("groupname");
		}
		else {
			object.groupname = null; 
		}
		
		object.tilex = readInt("tilex",1);
		object.tiley = readInt("tiley",1);
		object.tilew = readInt("tilew");
		object.tileh = readInt("tileh");
		object.tilemodex  = readInt("tilemodex");
		object.tilemodey  = readInt("tilemodey");
		if (XmlUtils.CheckKey("tilerect")) { 
			object.tilerect = XmlUtils.ReadRect("tilerect",false);
		}
		if (XmlUtils.CheckKey("cutrect")) { 
			object.cutrect = XmlUtils.ReadRect("cutrect",false);
		}
		// cutrange overrides cutrect when both are given.
		if (XmlUtils.CheckKey("cutrange")) { 
			object.cutrect = XmlUtils.ReadRect("cutrange",true);
		}
		
		object.tilering = readInt("tilering");
		// mIsRepeat is true when "repeat" is absent. repeate keeps the raw value from
		// XmlUtils.ReadInt.
		object.mIsRepeat = readInt("repeat",1)!=0; //循环属性
		object.repeate = XmlUtils.ReadInt("repeat"); //循环属性(原有)
		object.proj3d = readInt("proj3d");
		object.proj3d2 = readInt("proj3d2");
		if (XmlUtils.CheckKey("p1")) {			
			object.quad3d = XmlUtils.ReadQuad3D("p");
		}
		if (XmlUtils.CheckKey("quad_forward")) {
			object.quad3d_forward = XmlUtils.ReadInt("quad_forward");
		}
		else {
			// When quad_forward is absent, the key spelled quad_foward is read instead.
			object.quad3d_forward = XmlUtils.ReadInt("quad_foward");
		}		
		object.quad3d_center_gravity = XmlUtils.ReadString("quad_gravity");
		object.quad3d_lighttex = XmlUtils.ReadString("quad_lighttex");
		
		// An explicit zenable wins. Otherwise a loaded quad turns z on, and without one the flag
		// is left as is.
		if (XmlUtils.CheckKey("zenable")) {
			object.isZEnabled = XmlUtils.ReadInt("zenable")!=0;
		}
		else if (object.quad3d!=null){
			object.isZEnabled = true;
		}
		object.setBegintick(readInt("begintick"));
		object.endtick0 = readInt("endtick0");
		object.s_clockbox = readString("clockbox"); //时钟索引
		object.updateItemMode = readInt("updateItemMode"); 
		object.mulcolorvar = XmlUtils.ReadString("mulcolorvar"); 
		// Same precedence as the border colour. Without mulcolorvar or mulcolor, mulcolor is left
		// unchanged.
		if (object.mulcolorvar.length()>0) {
			object.mulcolor = readColorValue(object.mulcolorvar);
		}
		else {
			if (XmlUtils.CheckKey("mulcolor")) {
				String varname = XmlUtils.ReadString("mulcolor");
				if (findVarByName(varname)!=null) {
					object.mulcolorvar = varname;
				}
				object.mulcolor = readColor("mulcolor");
			}
		}

		object.mskmode = XmlUtils.ReadInt("mskmode");
		object.mskobj = XmlUtils.ReadString("mskobj");

		object.isPhysics = XmlUtils.ReadInt("isPhysics");
		object.hitmode = XmlUtils.ReadInt("hitmode");
		
		if (XmlUtils.CheckKey("pos")) {
			object.pos = XmlUtils.ReadGtPos("pos");
		}
		if (XmlUtils.CheckKey("v0")) {
			object.v0 = XmlUtils.ReadGtPos("v0");
		}
		if (XmlUtils.CheckKey("g0")) {
			object.g0 = XmlUtils.ReadGtPos("g0");
		}
		if (XmlUtils.CheckKey("fd")) {
			object.fd = XmlUtils.ReadFloat("fd");
		}
			
		// lightRaidus is read if present, otherwise lightRadius.
		if (XmlUtils.CheckKey("lightRaidus")) {
			object.lightRaidus = XmlUtils.ReadFloat("lightRaidus");
		}
		else {
			object.lightRaidus = XmlUtils.ReadFloat("lightRadius");
		}		
		
		object.lightIntensity = XmlUtils.ReadFloat("lightIntensity");
		object.lightWeight = XmlUtils.ReadFloat("lightWeight",1); 
		object.isshadow = XmlUtils.ReadInt("isshadow");
		
		if (XmlUtils.CheckKey("lightColor")) {
			object.lightColor = readColor("lightColor");
		}
		// A positive light intensity with no colour gets opaque white.
		if (object.lightIntensity>0 && object.lightColor==0) {
			object.lightColor = 0xFFFFFFFF;
		}
		object.brightWeight = XmlUtils.ReadFloat("brightWeight",1); 
		object.stag = XmlUtils.ReadString("stag"); 
		
		String v = XmlUtils.ReadString("layoutPara");
		if (v.length()>0) {
			object.layoutPara = new McvLayoutPara();
			object.layoutPara.set(v);
		}
			
		{
			
			object.path = XmlUtils.ReadString("path");  //路径名	
			
			//路径的起始位置
			object.path_u0 = XmlUtils.ReadFloat("path_u0");  
		
			//轨道的绑定方式
			object.path_binddir = XmlUtils.ReadInt("path_binddir");  
		}		
		
		// Runs last so the client rect uses the final geometry and clipping.
		object.refreshClientRect();
	}

	public static int readSpeedLevel(String key) {
		return readSpeedLevel(key,2);
	}

	public static int readSpeedLevel(String key, int defaultLevel) {
		// The specific key wins and takes the given default. Otherwise the generic speed keys are
		// tried in this order, and if none is present the default is returned (2 for the
		// one-argument form).
		if (XmlUtils.CheckKey(key)) { 
			return readInt(key,defaultLevel);
		}
		else if (XmlUtils.CheckKey("speedlevel")) {
			return readInt("speedlevel");
		}
		else if (XmlUtils.CheckKey("speedLevel")) {
			return readInt("speedLevel");
		}
		else if (XmlUtils.CheckKey("speedLv")) {
			return readInt("speedLv");
		}
		else if (XmlUtils.CheckKey("speedlv")) {
			return readInt("speedlv");
		}
		return defaultLevel;
	}

	/**
	 * @param key
	 * @param valueKey
	 * @param varName
	 */
	public static int readColorVar(String key, String valueKey, TString varName) 
	{
		// A literal value under valueKey wins. Next, the key's text is tried as a variable name,
		// whose value becomes the colour and whose name is stored in varName. Failing both, the
		// key is read as a colour.
		String varvalue = XmlUtils.ReadString(valueKey);
		if (varvalue.length()>0) {
			int cl = readColorValue(varvalue);
			return cl;
		}
		varvalue = XmlUtils.ReadString(key);
		McvVar var = findVarByName(varvalue);
		if (var!=null){
			int cl = readColorValue(var.value);
			if (varName!=null) {
				varName.set(varvalue);
			}
			return cl;
		}
		return XmlUtils.ReadColor(key);
	}

	/**
	 * @param key
	 * @param key2
	 * @param defaultValue
	 * @param varName
	 */
	public static float readFloatVar(String key, String key2, float defaultValue, TString varName) 
	{
		String varvalue = XmlUtils.ReadString(key2);
		if (varvalue.length()>0) {
			float f = readFloatByValue(varvalue,defaultValue,false);
			if (varName!=null) {
				varName.set(varvalue);
			}
			return f;
		}
		varvalue = XmlUtils.ReadString(key);
		McvVar var = findVarByName(varvalue);
		if (var!=null){
			float f = readFloatByValue(varvalue,defaultValue,false);
			if (varName!=null) {
				varName.set(varvalue);
			}
			return f;
		}
		return XmlUtils.ReadFloat(key,defaultValue);
	}
	
	public static int readBorderWidth() {
		// The camelCase key wins over the lower-case one. If neither is present the result is 0.
		if (XmlUtils.CheckKey("borderWidth")) {
			return readInt("borderWidth");
		}
		else if (XmlUtils.CheckKey("borderwidth")) {
			return readInt("borderwidth");
		}
		return 0;
	}

	public static int readBorderColor() 
	{
		if (XmlUtils.CheckKey("borderColor")) {
			return readColor("borderColor");
		}
		else if (XmlUtils.CheckKey("bordercolor")) {
			return readColor("bordercolor");
		}
		return 0;
	}	
}
