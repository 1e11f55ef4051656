/*
 * Checks for an OEM update by downloading a version XML file and comparing it with the last known
 * version and date. start queues the download into mcpath. When the download ends, the listener
 * calls checkUpdateInfo, which parses the file into mUpdate through readUpdateInfo. It then
 * reports the result to the UpdateListener. ReadInt and ReadString read attributes through the
 * static m_parser, so they work only while readUpdateInfo is positioned on a tag.
 */
package com.ralroren.mcsvr;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckUpdateOem {
	String m_url = "";
	String lastUpdateDate ;
	String lastUpdateVer ;

	
	DownloadHttp m_download = new DownloadHttp();
	public CheckUpdateOem() {
		m_download.setDownloadListener(new DownloadHttp.DownloadListener() {
			
			@Override
			public void onProgress(float pro0, int completeCount, int totalCount) {
			}
			
			@Override
			public boolean onDownloadFailed(String url, String localpath) {
				
				return false;
			}
			
			@Override
			public boolean onDownloadFinish(String url, String localpath) {				
				return true;
			}
			
			@Override
			public void onDownloadEnd(boolean complete) {
				// A failed download only logs a message; onCheckEnd is not called in that case.
				if (!complete){
					sa.ps("check mcm update failed! download failed." );
					return;
				}
				
				checkUpdateInfo(m_updatexml);
			}
		});
	}

	
	
	public static class TOemUpdate{
		public int vercode;
		public String date="";
		public String vername="";
		public String msg = "";
		public String title="";
		public String url="";
		public int tag;
		public String stag="";
	}
	public TOemUpdate getUpdateInfo()
	{
		return mUpdate;
	}
	
	/**
	 * Overwritten by each parsed "ver" tag, so when a file holds several such tags the last one
	 * wins.
	 */
	protected TOemUpdate mUpdate = new TOemUpdate();
	/**
	 * Set once an update is found and never cleared, so it stays true across later checks.
	 */
	protected boolean mIsUpdateInfo = false;
	public boolean isUpdateInfo(){return mIsUpdateInfo;};
	
	public void setUpdateListener(UpdateListener updateListener)
	{
		mUpdateListener = updateListener;
	}
	
	private UpdateListener mUpdateListener = null;	
	public interface UpdateListener{ 			
		public abstract void onCheckEnd(boolean hasUpdate,TOemUpdate up);
	}
	
	String m_updatexml="";
	/**
	 * Runs asynchronously: the result arrives later through onDownloadEnd and the UpdateListener,
	 * not as a return value.
	 */
	public void start(String url,String updatedate,String updatever)
	{
		
		m_url = url;
		lastUpdateDate = updatedate;
		lastUpdateVer = updatever;
		
		m_download.clearDownload();
		
		m_updatexml = String.format("%soem_ver.xml",McSvrActivity.mcpath);
		
		m_download.clearDownload();
		
		m_download.AddDownload(m_url, m_updatexml);
		m_download.startDownload();
	}
	
	static XmlPullParser m_parser;
	/**
	 * Reads an attribute of the parser's current tag. It returns 0 when there is no parser, the
	 * attribute is missing, or the text is not an integer.
	 */
	static int ReadInt(String s)
	{
		int val = 0;
		try{
			if (m_parser == null) return val;
			s = m_parser.getAttributeValue(null, s);
			if (s != null){
				val = Integer.parseInt(s);
			}			
		}
		catch(Exception e){
			
		}
		return val;
	}
	/**
	 * Same lookup as ReadInt, but returns the empty string when there is no parser or no such
	 * attribute.
	 */
	static String ReadString(String s)
	{
		String val = "";
		try{
			if (m_parser == null) return val;
			s = m_parser.getAttributeValue(null, s);
			if (s != null){
				val = s;
			}			
		}
		catch(Exception e){
			
		}
		return val;
	}
	
	boolean checkUpdateInfo(String updatefile){
		sa.ps("d9:read "+updatefile);
		
		boolean hasupdate=false;
		if(readUpdateInfo(updatefile)){			
			// Compares strings, not numbers. Vername "2.1" against the last version "2.0" counts
			// as newer. The version test is skipped when the last version is empty, but a later
			// date alone still counts as an update.
			hasupdate = (lastUpdateVer.length()>0 && mUpdate.vername.compareTo(lastUpdateVer)>0)||mUpdate.date.compareTo(lastUpdateDate)>0;			
		}
		if (hasupdate)
			mIsUpdateInfo=true;
		sa.ps("d9:c2 ");
		
		// The listener hears about every completed check, whether or not an update was found.
		if(mUpdateListener!=null){		
			mUpdateListener.onCheckEnd(hasupdate,mUpdate);
		}
		
		return hasupdate;
	}

	/**
	 * Returns true once any "ver" tag has been read, even if a later parse error stops the loop.
	 */
	boolean readUpdateInfo(String file)
	{
		boolean rfound=false;
		if (!McFileUtils.IsExists(file)) return false;			
		try {
			FileInputStream fs=new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
			// Publishes the parser to the static readers before parsing starts.
			m_parser = parser;
			try {
				parser.setInput(fs, "UTF-8");//设置输入流 并指明编码方式
				
			
				int cur = parser.getEventType();
								
				while(cur != XmlPullParser.END_DOCUMENT){
										
					switch (cur){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if("ver".equals(tag)){
							rfound=true;
							
							mUpdate.vercode=ReadInt("vercode");
							mUpdate.vername=ReadString("vername");
							mUpdate.date=ReadString("date");
							mUpdate.msg=ReadString("msg");
							mUpdate.title=ReadString("title");
							mUpdate.tag=ReadInt("tag");
							mUpdate.url=ReadString("url");
							mUpdate.stag=ReadString("stag");
							
							// Falls back to vername, so stag is never empty unless vername is also
							// empty.
							if(mUpdate.stag.length()==0) mUpdate.stag = mUpdate.vername;
						}
						
					
						break;
					case XmlPullParser.END_TAG:							
						break;
					}
					try {
						cur = parser.next();
						
					} catch (IOException e) {
						e.printStackTrace();
						// Leaves the while loop, keeping whatever was read so far.
						break;
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				
			}
			
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return rfound;
	}
}
