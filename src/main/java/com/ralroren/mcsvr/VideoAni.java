/*
 * Reads an animation description XML: the ani element gives fps, key colour and frame-number base,
 * and each action element gives a named frame range. loadAniInfo() fills actionlist, then
 * refreshFPS() converts frame numbers to microsecond positions and only then marks the object
 * ready. findAction() looks up a range by name.
 */
package com.ralroren.mcsvr;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoAni {

	/**
	 * One named frame range. beginpos and endpos are filled only by refreshFPS().
	 */
	public static class VideoAction {
		public String action = "";
		public int beginFrameNo;	// 帧序号
		public int endFrameNo;
		long beginpos;				// 时间位置，微秒单位
		long endpos;
		public int repeatmode;
	};
	public int fps = 0;
	public int keycolor = 0;
	public int base = 1;
	boolean mIsInitOk = false;

	ArrayList<VideoAction> actionlist = new ArrayList<VideoAction>();

	/**
	 * Returns the first action with exactly this name, or null.
	 */
	VideoAction findAction(String s) {
		int i;
		for(i=0; i<actionlist.size(); i++) {
			if (actionlist.get(i).action.equals(s)) {
				return actionlist.get(i);
			}
		}
		return null;
	}
	
	boolean isInitOk() {
		return mIsInitOk;
	}
	
	/**
	 * t is the frame duration in microseconds, rounded to fixed values for 25, 30 and 60 fps and
	 * computed by integer division otherwise. At 25 fps, frame 50 starts at 2,000,000 µs.
	 */
	void refreshFPS(int fps) {
		long t = 0;
		if (fps==25) t = 40000;
		else if (fps==30) t=33333;
		else if (fps==60) t=16667;
		else t = 1000000/fps;
		int i;
		for(i=0; i<actionlist.size(); i++) {
			VideoAction a = actionlist.get(i);
			a.beginpos = t*a.beginFrameNo;
			a.endpos = t*a.endFrameNo;
		}	
		mIsInitOk = true;
	}
	
	/**
	 * Clears the list first. It returns false only when the file is missing or cannot be opened;
	 * parse errors are printed and leave a partial list with true. It does not set mIsInitOk.
	 */
	boolean loadAniInfo(String anifile) {
		if (!McFileUtils.IsExists(anifile)) return false;
		
		actionlist.clear();
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(anifile);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
		}
		
		XmlPullParser xmlPullParser = Xml.newPullParser();
		XmlUtils.setParser(xmlPullParser);
		try {
			xmlPullParser.setInput(fis, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				 case XmlPullParser.START_DOCUMENT:
					 break;
				 case XmlPullParser.START_TAG:
					 if ("ani".equals(xmlPullParser.getName())) {
						 fps = XmlUtils.ReadInt("fps"); 
						 keycolor = XmlUtils.ReadColor("keycolor");
						 base = XmlUtils.ReadInt("base", 1);
					 }
					 else if ("action".equals(xmlPullParser.getName())) {
						 VideoAction a = new VideoAction();
						 a.action = XmlUtils.ReadString("name");
						 a.beginFrameNo = XmlUtils.ReadInt("begin");
						 // Positive frame numbers are made zero-based by subtracting base, so with
						 // base 1 frame 1 becomes 0; zero stays 0.
						 if (a.beginFrameNo>0) a.beginFrameNo-=base;
						 a.endFrameNo = XmlUtils.ReadInt("end");
						 if (a.endFrameNo>0) a.endFrameNo-=base;
						 a.repeatmode = XmlUtils.ReadInt("repeat");
						 actionlist.add(a);
					 }
					 	
					 break;
				 case XmlPullParser.END_TAG:
					 break;
				}
				try {
					eventType = xmlPullParser.next();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
}
