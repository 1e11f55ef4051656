/*
 * Keeps a process-wide list of font entries and a name-to-file registry, and turns a font name
 * into an Android Typeface, loading each file at most once. setFontDir reads font.xml and then
 * userfont.xml from the font directory into fontlist and registers every entry in reglist.
 * LoadFont resolves a name through reglist and the directory, reuses any entry already bound to
 * the same file, and otherwise creates the Typeface and can write the list back with saveFontInfo.
 * All state is static, so every instance shares it.
 */
package com.ralroren.mcsvr;

import android.graphics.Typeface;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class McvFontPool
{
	/**
	 * Entries in load order; fontname can grow into an alias chain ending in "||" through
	 * LoadFont, and font holds the Typeface once created.
	 */
	protected static List<FontInfo> fontlist = new ArrayList<FontInfo>();
	protected static String m_fontDir = "";
	static int m_curFontVer = 0;
	
	/**
	 * Name-to-file map that LoadFont consults before the file it is given; a later RegFont for the
	 * same name replaces the earlier file.
	 */
	protected static Map<String, String> reglist = new HashMap<String, String>();
	
	/**
	 * Set by LoadFontInfo even when the file is missing, so saveFontInfo writes to whichever XML
	 * was loaded last.
	 */
	public static String fontxml = "";
	
	public McvFontPool(){
		LoadDefaultFont();
	}
	
	/**
	 * Order matters: font.xml clears the list and loads base entries (user 0), userfont.xml
	 * appends user entries (user 1), then every entry is registered so LoadFont can resolve names
	 * to files.
	 */
	public static void setFontDir(String value){
		m_fontDir = McFileUtils.pather(value);
		String _fontxml = m_fontDir + "font.xml";
		if(McFileUtils.IsExists(_fontxml)){
			fontlist.clear();
			LoadFontInfo(_fontxml, 0);
		}
		
		_fontxml = m_fontDir + "userfont.xml";
		if(McFileUtils.IsExists(_fontxml)){
			addUserFont(_fontxml);
		}
		
		for(int i=0;i<fontlist.size();i++){
			RegFont(fontlist.get(i).fontname, fontlist.get(i).fontfile);
		}
	}
	
	public static void addUserFont(String userfontxml){	
		LoadFontInfo(userfontxml, 1);
	}
	
	public static void addUserFont(String name, String fontfile){
		FontInfo fnt = new FontInfo();
		fnt.fontname = name;
		fnt.fontfile = fontfile;
		fnt.user = 1;
		
		fontlist.add(fnt);
		RegFont(name, fontfile);
	}
	
	public static String getFontDir(){
		return m_fontDir;
	}
	
	/**
	 * Drops the Typeface references and empties the list; reglist and fontxml are kept.
	 */
	public  static void Clear(){
		for(int i=0;i<fontlist.size();i++){
			fontlist.get(i).font = null;
		}
		fontlist.clear();
	}
	
	public int getFontCount(){
		return fontlist.size();
	}
	
	/**
	 * Example with m_fontDir "/fonts/": name "Arial" registered as "arial.ttf" has no '/', so it
	 * resolves to "/fonts/arial.ttf"; an empty file with no registration gives "/fonts/Arial.ttf".
	 * Returns null when the resolved file does not exist.
	 */
	public static Typeface LoadFont(String fontname, String fontfile){
		Typeface face = getFont(fontname);
		if(face != null) return face;
		
		String lstfile = reglist.get(fontname);
		if(lstfile != null){
			fontfile = lstfile;
		}
		
		if(fontfile == null || fontfile.length() == 0){
			fontfile = m_fontDir + fontname + ".ttf";
		}else{
			if(fontfile.indexOf('/') < 0){ fontfile = m_fontDir + fontfile;	}
		}
		if(!McFileUtils.IsExists(fontfile)) return null;
		
		// A file already in the list gets this name appended as an alias, e.g. "Arial||" plus
		// "Helvetica||" becomes "Arial||Helvetica||", and its existing Typeface is returned.
		String impname = fontname + "||";
		//find exists
		for(int i=0;i<fontlist.size();i++){
			FontInfo fi = fontlist.get(i);
			if(fi.fontfile.equals(fontfile)){
				if(!fi.fontname.endsWith("||")) fi.fontname += "||";
				if(fi.fontname.indexOf(impname)<0) fi.fontname += impname;
				return fi.font;
			}
		}
		
		//not exists, create
		FontInfo fi = GetFontInfo(fontname);	
		boolean changed = false;
		if(fi == null){ //not exists			
			fi = new FontInfo();
			fi.fontname = impname;
			fontlist.add(fi);
			changed = true;
		}
		
		if(!fi.fontfile.endsWith(fontfile)){
			fi.fontfile = fontfile;
		}
		fi.font = null;
		try{
			fi.font = Typeface.createFromFile(fontfile);
		}catch(Exception e){
			sa.ps("Load Font Failed:" + fontfile);
			e.printStackTrace();
		}
		if(fi.font == null) return null;
		
		// Only a newly added entry triggers a save, and only when g.isInEditApp() is false.
		if(changed && !g.isInEditApp()){ //first load
			saveFontInfo();
		}
		
		return fi.font;
	}
	
	/**
	 * Matches only the whole name or the name plus "||", so an alias later in a chain is not found
	 * here, while GetFontInfo does find it.
	 */
	public static Typeface getFont(String fontname){
		if(fontlist == null) fontlist = new ArrayList<FontInfo>();
		
		String impname = fontname + "||";
		for(int i=0;i<fontlist.size();i++){
			FontInfo fi = fontlist.get(i);
			if(fi.fontname.equals(fontname) || fi.fontname.equals(impname) ){
				return fi.font;
			}
		}
		return null;
	}
	
	public static void RegFont(String name, String fontfile){
		reglist.put(name, fontfile);
	}
	
	/**
	 * Searches for the substring name + "||", which finds the name at any position in an alias
	 * chain.
	 */
	public static FontInfo GetFontInfo(String fontname){
		if(fontlist==null) return null;
		
		String impname = fontname + "||";
		for(int i=0;i<fontlist.size();i++){
			FontInfo fi = fontlist.get(i);
			if(fi.fontname.equals(fontname) || fi.fontname.indexOf(impname)>=0 ) return fi;
		}
		return null;
	}
	
	public boolean Init(String app){
		return false;
	}
	
	/**
	 * Default name-to-file pairs; two names share simsun.ttf, and entries read later from XML can
	 * replace any of these.
	 */
	void LoadDefaultFont(){
		sa.ps("d9: load font...");
		RegFont("Acanthus Black SSi", "acanthus.ttf");
		RegFont("Arial", "arial.ttf");
		RegFont("锐线体", "RXT.ttf");
		RegFont("综艺方黑", "ZYFH.ttf");
		RegFont("秀丽摇扬体","XLYYT.ttf");
		RegFont("汉真广标", "HGZB.ttf");
		RegFont("叶根友毛笔行书", "ygymbxsjt.ttf");
		RegFont("全新硬笔隶书简", "LSJ.ttf");
		RegFont("华文行楷", "XK.ttf");
		RegFont("宋体", "simsun.ttf");
		RegFont("楷体", "simkai.ttf");
		RegFont("新宋体", "simsun.ttf");
	}
	
	
	/**
	 * Parses a font list XML and appends to fontlist; returns false only when the file is missing
	 * or cannot be opened, and true even if parsing stops on an error.
	 */
	public static boolean LoadFontInfo(String file, int user){
		fontxml = file;
		
		if(!McFileUtils.IsExists(file)) return false;

		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		XmlPullParser parser = Xml.newPullParser();
		
		XmlUtils.setParser(parser);
		
		try {
			parser.setInput(is, "UTF-8");
			
			int level = -1;
			int eventType= parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType)
	            {
				case XmlPullParser.START_DOCUMENT:
					break;
	            case XmlPullParser.START_TAG:
	            	// level becomes 1 inside fontlist and 0 after it, so font tags outside a
	            	// fontlist element are ignored.
	            	if("fontlist".equals(parser.getName())){
	            		level = 1;
	            		m_curFontVer = XmlUtils.ReadInt("ver");
	            	}
	            	else if("font".equals(parser.getName()) && level == 1){
	            		String fontfile = XmlUtils.ReadString("file");
	            		String _fontfile = m_fontDir + fontfile;
	            		int isdefault = XmlUtils.ReadInt("default");
	            		// An entry is kept when its file exists in the font directory or when it
	            		// is marked default, even without a file.
	            		if(McFileUtils.IsExists(_fontfile) || isdefault == 1){
		            		FontInfo fi = new FontInfo();
		            		fi.fontname = XmlUtils.ReadString("name");
		            		fi.fontfile = fontfile;
		            		fi.def = isdefault;
		            		// The icon is the font path with a png extension, emptied when that
		            		// file is absent.
		            		fi.icon = McFileUtils.ReplFileExt(_fontfile, "png");
		            		fi.user = user;
		            		if(!McFileUtils.IsExists(fi.icon)){
		            			fi.icon = "";
		            		}else {
		            			if(g.isInEditApp()){
		            				fi.bmp = BmpUtils.LoadBmp(fi.icon);
		            			}		            			
		            		}
		            		
		            		fontlist.add(fi);
	            		}
	            	}
	            	
	            	break;
	            case XmlPullParser.END_TAG:
	            	if("fontlist".equals(parser.getName())){
	            		level = 0;
	            	}
	            	
	                break;
	            default:
	                break;
	            }
				try {
					eventType = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			} //while
		} catch (XmlPullParserException  e) {
			e.printStackTrace();
		}
		
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}	
	
	/**
	 * Writes every entry to fontxml with the current version; returns false when no XML was loaded
	 * or when the file cannot be opened or finished.
	 */
	public static boolean saveFontInfo(){
		if(fontxml == null || fontxml.length() == 0) return false;
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(fontxml);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		XmlSerializer serailizer = XmlUtils.getXmlWriter();
		try {
			serailizer.setOutput(os, "UTF-8");
			serailizer.startDocument("UTF-8", true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		XmlUtils.beginTag("fontlist");
		XmlUtils.WriteInt("ver", m_curFontVer);
		for(int i=0;i<fontlist.size();i++){
			FontInfo fi = fontlist.get(i);
			
			XmlUtils.beginTag("font");
			// Only the trailing "||" is removed, so "Arial||Helvetica||" is written as
			// "Arial||Helvetica".
			if(fi.fontname.endsWith("||")){
				XmlUtils.WriteString("name", fi.fontname.substring(0, fi.fontname.length() - 2));
			}else{
				XmlUtils.WriteString("name", fi.fontname);
			}

			// Only the bare file name is saved, because loading prefixes m_fontDir again.
			XmlUtils.WriteString("file", McFileUtils.GetFileName(fi.fontfile));
			XmlUtils.WriteInt("default", fi.def);
			XmlUtils.WriteInt("user", fi.user);
			
			XmlUtils.endTagInline("font");
		}
		
		XmlUtils.endTag("fontlist");
		
		
		boolean saved = false;
		try {
			serailizer.endDocument();		
			os.flush();
			os.close();
			saved = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// On failure the stream is closed here so it is not left open.
			if(!saved){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return saved;
	}
	
	public static FontInfo getFontInfo(int i){
		if(i<0 || i>=fontlist.size()) return null;
		return fontlist.get(i);
	}
}
