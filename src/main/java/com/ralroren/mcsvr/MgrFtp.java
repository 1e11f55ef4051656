/*
 * Keeps a list of FTP download tasks keyed by server path, persists it to an XML file and restarts
 * unfinished tasks after a reload. FtpDownLoad either resumes a matching running task or stops and
 * replaces it, then starts the task and hands it to Add, which stores it and rewrites the file.
 * When a task ends, the internal listener saves the list again and then forwards the event to the
 * listener set by setOnFtpListener. setSaveFile must be called first, because Save and Load return
 * false while no file path is set. The usual startup order is Load, then restoreAllFtp.
 */
package com.ralroren.mcsvr;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/*
 * 管理多个ftp  
 */
public class MgrFtp {
	/**
	 * Default connection settings, used only by the three-argument FtpDownLoad, which returns null
	 * until m_svrip is set.
	 */
	public String m_svrip;
	public int m_port = 21;
	public String m_user;
	public String m_pwd;
	public String m_charset = "GBK";

	public List<FTP> ftplist = new ArrayList<FTP>();
	String m_xml = null;
	
	FTP.OnFtpListener m_onFtpLitener= null;
	
	
	void setSaveFile(String xml){
		m_xml = xml;
	}
	
		
	/**
	 * Every task started here gets this listener, so a finished task always triggers a save before
	 * the external listener hears of it.
	 */
	FTP.OnFtpListener m_onFtpEnd = new FTP.OnFtpListener(){

		@Override
		public void OnFtpEnd(FTP ftp, boolean bSuccess){
			MgrFtp.this.onFtpEnd1(ftp, bSuccess);
		}

		@Override
		public void OnProgress(int progress){
		}
	};


	void setOnFtpLitener(FTP.OnFtpListener pftp){
		m_onFtpLitener = pftp;
	}

	
	
	/**
	 * A task with the same server path replaces the existing entry in place, and the old object is
	 * stopped unless it is this same task; the whole list is then rewritten to disk.
	 */
	void Add(FTP pftp){
		int idx = GetFtpIndexBySvrPath(pftp.m_ftpSvrPath); 
		if (idx >= 0){
			if (ftplist.get(idx) != pftp){
				ftplist.get(idx).stop();
			}
			ftplist.set(idx, pftp);
		}else{
			ftplist.add(pftp);
		}
		
		Save();
	}
	
	/**
	 * Writes one main element with a count and one ftp element per task, and returns true only if
	 * every write and endDocument succeed.
	 */
	boolean Save(){
		if (m_xml == null){
			return false;
		}
		FileOutputStream fos = null;
		Writer writer = null;
		XmlSerializer serializer = null;
		boolean bWritten = true;

		try{
			File file = new File(m_xml);
			fos = new FileOutputStream(file);
			writer = new OutputStreamWriter(fos, "utf-8");
			serializer = Xml.newSerializer();
			serializer.setOutput(fos, "UTF-8");

			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "main"); 
			
			serializer.attribute(null, "count", Integer.toString(ftplist.size()));
			for(int i=0; i<ftplist.size(); i++){
				serializer.startTag(null, "ftp");
				FTP pftp = ftplist.get(i);
				// State is stored as its enum ordinal, so Load depends on the TFtpState constant
				// order staying the same.
				serializer.attribute(null, "state", Integer.toString(pftp.getState().ordinal()));
				serializer.attribute(null, "svrip", pftp.m_svrip);
				serializer.attribute(null, "port", Integer.toString(pftp.m_port));
				serializer.attribute(null, "user", pftp.m_user);
				// The password goes through EnStr.encryptPassword here, and Load reverses it with
				// decryptPassword.
				serializer.attribute(null, "pwd", EnStr.encryptPassword(pftp.m_pwd));
				serializer.attribute(null, "charset", pftp.m_charset);
				serializer.attribute(null, "filetype", Integer.toString(pftp.m_filetype));
				serializer.attribute(null, "svrpath", pftp.m_ftpSvrPath);
				serializer.attribute(null, "destpath", pftp.m_ftpDestPath);
				serializer.attribute(null, "mode", Integer.toString(pftp.m_taskmode));
				serializer.attribute(null, "para", pftp.m_para);
				serializer.endTag(null, "ftp");
			}
			
			serializer.endTag(null, "main");
			
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			bWritten = false;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			bWritten = false;
		}catch (IOException e) {
			e.printStackTrace();
			bWritten = false;
		}
		if (serializer != null){
			try{
				serializer.endDocument();
				writer.flush();
				fos.close();
				return bWritten;
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}finally{
				try{
					fos.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		return false;
	}


	
	/**
	 * Running tasks are stopped and the list is cleared before the path check, so the list is
	 * empty even when no file is set. Loaded tasks are not started. It returns true whenever the
	 * file opens, even if parsing stopped early.
	 */
	boolean Load(){
		// FtpStop() would save the empty list over the file before it is read
		for(int i=0; i<ftplist.size(); i++){
			ftplist.get(i).stop();
		}
		ftplist.clear();
		if (m_xml == null){
			return false;
		}
	    FileInputStream fin;
		try{
			fin = new FileInputStream(m_xml);
		}catch (FileNotFoundException e2){
			e2.printStackTrace();
			return false;
		}
	    XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
	    try {
	        parser.setInput(fin, "UTF-8");   //设置输入流 并指明编码方式
	        
	        FTP pftp = null;
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT){

	        	eventType = parser.getEventType();
	            if(eventType==XmlPullParser.START_TAG){
	            	if ("ftp".equals(parser.getName())){
	            		// A missing or non-numeric state, port, filetype or mode throws
	            		// NumberFormatException, which ends parsing.
	            		int nstate = Integer.parseInt(parser.getAttributeValue(null, "state"));
	            		// Out-of-range ordinals are skipped, and only states that IsFtpEnd treats
	            		// as unfinished (ftpNull or ftpStart) are rebuilt, so finished tasks drop
	            		// out of the list.
	            		if (nstate < FTP.TFtpState.values().length){
	            			FTP.TFtpState state = FTP.TFtpState.values()[nstate];
	            			if (!IsFtpEnd(state)){
	            				pftp = new FTP();
	            				pftp.setFtpState(state);
	            				pftp.m_svrip = parser.getAttributeValue(null, "svrip");
	            				pftp.m_port = Integer.parseInt(parser.getAttributeValue(null, "port"));
	            				pftp.m_user = parser.getAttributeValue(null, "user");
	            				pftp.m_pwd = EnStr.decryptPassword(parser.getAttributeValue(null, "pwd"));
	            				pftp.m_charset = parser.getAttributeValue(null, "charset");
	            				pftp.m_filetype = Integer.parseInt(parser.getAttributeValue(null, "filetype"));
	            				pftp.m_ftpSvrPath = parser.getAttributeValue(null, "svrpath");
	            				pftp.m_ftpDestPath = parser.getAttributeValue(null, "destpath");
	            				pftp.m_taskmode = Integer.parseInt(parser.getAttributeValue(null, "mode"));
	            				pftp.m_para = parser.getAttributeValue(null, "para");
	            				ftplist.add(pftp);
	            			}
	            		}
	            	}
	            }
	            try{
	            	eventType = parser.next();
	            }catch (IOException e) {
	    			e.printStackTrace();
					break;
	    		}
	        }
	    } catch (XmlPullParserException e1) {
	    	e1.printStackTrace();
	    } catch (NumberFormatException e1) {
	    	e1.printStackTrace();
	    }
		try{
			fin.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	
	
	void testftp(){
		Thread tid = new Thread(new Runnable(){
			@Override
			public void run(){
				FTP ftp = new FTP();
	            try {
					ftp.connect("192.168.0.8", 21, "user", "8888");
					ftp.download("/", "/sdcard/d1");
					ftp.disconnect();
				}catch (IOException e){
					System.out.println("连接FTP出错：" + e.getMessage());
				}
				
			}
		});
		System.out.println("ftp tid "+tid.getId());
		tid.start();
	}
	

	public MgrFtp(){
	}
	
	
	public void setDefaultSettings(String serverIP, int port, String user, String pwd, String charset){
		m_svrip = serverIP;
		m_port = port;
		m_user = user;
		m_pwd = pwd;
		// An empty charset falls back to GBK, the same default as the field.
		m_charset = (charset.length() == 0) ? "GBK" : charset;
		Save();
	}
	

	public FTP FindFtpBySvrPath(String ftpsvrpath){
		for(int i=0; i<ftplist.size(); i++){
			String svrpath = ftplist.get(i).m_ftpSvrPath;
			// Null-safe comparison, so a task whose server path is null matches a null argument.
			if(svrpath == null ? ftpsvrpath == null : svrpath.equals(ftpsvrpath)){
				return ftplist.get(i);
			}
		}
		return null;
	}
	
	
	public FTP FindFtpByDestPath(String ftpdstpath){
		for(int i=0; i<ftplist.size(); i++){
			if(ftplist.get(i).m_ftpDestPath.equals(ftpdstpath)){
				return ftplist.get(i);
			}
		}
		return null;
	}

	public int GetFtpIndexBySvrPath(String ftpsvrpath){
		for(int i=0; i<ftplist.size(); i++){
			String svrpath = ftplist.get(i).m_ftpSvrPath;
			if(svrpath == null ? ftpsvrpath == null : svrpath.equals(ftpsvrpath)){
				return i;
			}
		}
		return -1;
	}

	public FTP GetFtpByIndex(int idx){
		if (idx >= 0 && idx < ftplist.size()){
			return ftplist.get(idx);
		}
		return null;
	}

	
	/**
	 *  下载ftp
	 */
	public FTP FtpDownLoad(String ip, int port, String user, String pwd, String charset
			, int filetype, String ftpsvrpath, String ftpdestpath, int taskmode, String para){

		if(charset.length() == 0) {
			charset = "GBK";
		}
		FTP pftp = null;
		if (ftpsvrpath != null && ftpsvrpath.length() > 0){
			pftp = FindFtpBySvrPath(ftpsvrpath);
			if (pftp != null){
				
				if (pftp.m_svrip.equals(ip) 
						&& pftp.m_port == port
						&& pftp.m_user.equals(user)
						&& pftp.m_pwd.equals(pwd)
						&& pftp.m_charset.equals(charset)
						&& pftp.m_filetype == filetype
						&& pftp.m_ftpDestPath.equals(ftpdestpath)){
					//续传
					pftp.m_taskmode = taskmode;
					if (pftp.IsEnd() == false){
						return pftp;
					}
				}
				//断开旧的加入新的
				pftp.stop();
				// Removing the old task before Add means Add appends the new one instead of
				// replacing it in place.
				ftplist.remove(pftp);
				pftp = null;
			}
		}
		
		if (pftp == null){
			pftp = new FTP();
		}
		pftp.m_svrip = ip;
		pftp.m_port = port;
		pftp.m_user = user;
		pftp.m_pwd = pwd;
		pftp.m_charset = charset;
			
		pftp.m_filetype = filetype; 
		pftp.m_ftpSvrPath = ftpsvrpath;
		pftp.m_ftpDestPath = ftpdestpath;
		pftp.m_taskmode = taskmode;
		pftp.m_para = para;
		pftp.setOnFtpListener(m_onFtpEnd);
		pftp.start();
		Add(pftp);
		return pftp;
	}

	/**
	 *  下载ftp
	 */
	public FTP FtpDownLoad(String ftpsvrpath, String ftpdestpath, int taskmode){
		if (m_svrip == null){
			return null;
		}
		FTP pftp = null;
		if (ftpsvrpath != null && ftpsvrpath.length() > 0){
			pftp = FindFtpBySvrPath(ftpsvrpath);
			if (pftp != null){
				if (pftp.m_ftpSvrPath.equals(ftpsvrpath) && pftp.m_ftpDestPath.equals(ftpdestpath)){
					pftp.m_taskmode = taskmode;
					if (pftp.IsEnd() == false){
						//续传
						return pftp;
					}
				}
				//断开旧的加入新的
				pftp.stop();
				ftplist.remove(pftp);
			}
		}
		
		pftp = new FTP();
		pftp.m_svrip = m_svrip;
		pftp.m_port = m_port;
		pftp.m_user = m_user;
		pftp.m_pwd = m_pwd;
		pftp.m_charset = m_charset;
			
		pftp.m_ftpSvrPath = ftpsvrpath;
		pftp.m_ftpDestPath = ftpdestpath;
		pftp.m_taskmode = taskmode;
		pftp.setOnFtpListener(m_onFtpEnd);
		pftp.start();
		Add(pftp);
		return pftp;
	}

	void onFtpEnd1(FTP ftp, boolean bSuccess){
		System.out.println("ftp end !!!!! ");
		// Saving before notifying lets the external listener see the file already holding the
		// task's final state.
		Save();
		if (m_onFtpLitener != null){
			m_onFtpLitener.OnFtpEnd(ftp, bSuccess);
		}
	}
	
	/**
	 * Any state other than ftpNull and ftpStart counts as ended.
	 */
	boolean IsFtpEnd(FTP.TFtpState state){
		return state != FTP.TFtpState.ftpNull
				&& state != FTP.TFtpState.ftpStart;
	}
	
	/**
	 * Starts every task loaded by Load that has not ended, reattaching the internal listener so
	 * that its completion is saved.
	 */
	void restoreAllFtp(){
		for(int i=0; i<ftplist.size(); i++){
			FTP pftp = ftplist.get(i);
			if (pftp.IsEnd() == false){
				System.out.println("**  found last ftp ["+ pftp.m_ftpDestPath+"] is "+ pftp.getState() +", continue last ftp !!");
				pftp.setOnFtpListener(m_onFtpEnd);
				pftp.start();
			}
		}
	}

	
	/**
	 * Saves the now empty list, which overwrites any tasks previously stored in the file.
	 */
	void FtpStop(){
		for(int i=0; i<ftplist.size(); i++){
			FTP pftp = ftplist.get(i);
			pftp.stop();
		}
		ftplist.clear();
		Save();
	}

}
