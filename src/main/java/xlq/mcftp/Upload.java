/*
 * Queues local files and folders and uploads them to the object store on a background thread,
 * reporting progress through polled getters and a completion callback. addUploadFile appends under
 * the object lock; startUpload resets counters, resolves the destination folder and starts
 * UploadThread, which sums sizes and then runs doUpload for each entry in order, ending at the
 * first failure or when m_IsStop is set. Each file goes through UploadFile: either a direct put,
 * or, when the shared media settings call for it and the file is large enough, a put of the data
 * under a CRC-tagged name in the resource path plus a small XML ".link" file at the requested key.
 * UploadFile1 skips the put when the remote object already has the same size and CRC, and
 * put_object_from_file_sts blocks until the asynchronous put has finished.
 */
package xlq.mcftp;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class Upload implements IMcFtpUpload {
	
	@Override
	public void clearUpload() {
		// stopUpload waits at most 300 ms; the worker is then joined before the list is cleared.
		stopUpload();
		// The join is skipped when called from the worker itself, which would otherwise wait on
		// its own end.
		if( mUploadThread != null && mUploadThread != Thread.currentThread() )
		{
			try {
				mUploadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Both branches empty the queue; only the second takes the lock that addUploadFile uses.
		if( m_IsRunning )
		{
			m_uploadList.clear();
		}
		else
		{
			synchronized (this) {
				m_uploadList.clear();
			}
		}
		// Resets counters, sets state to mcUpload_Null and m_fileno to -1.
		OnInit();
	}
	
	@Override
	public boolean addUploadFile(String szFile, String subdir) {
		
		// A path that is neither a file nor a folder is rejected with false and nothing is queued.
		TUploadFile a = new TUploadFile();

		// szFile should be utf8 coding
		if( McFileUtils.isFile(szFile) )
		{
			a.isdir = false;
		}
		else
		{
			if( McFileUtils.isDir(szFile) )
				a.isdir = true;
			else
				return false;
		}
		
		a.szFile = szFile;  // have check
		// Recomputed by calcAllSize when the worker starts, with folder sizes from getFolderSize.
		a.size   = McFileUtils.getFileSize(a.szFile);
		
		// A non-empty szDestPath replaces the startUpload destination for this entry in doUpload;
		// null becomes empty, meaning the common destination.
		if( subdir != null )
		{
			a.szDestPath = subdir;
		}
		else
			a.szDestPath = "";

		synchronized (this) {
			m_uploadList.add(a);
		}
		
		return true;
	}

	// 异步！
	@Override
	public int startUpload(String destPath) {
		// Returns -1 while a run is active, -3 without STS info and 0 once the worker is started;
		// the outcome arrives later through getters and the listener.
		if( m_IsRunning )
		{
			return -1;
		} 
		
		if( mMcFtp.getSTS() == null )
		{
			return -3;
		}
			
		// OnInit resets counters but keeps the queue, so entries added before this call are
		// uploaded.
		OnInit();
		
		// 设置上传目录
		if( destPath == null || destPath.length() == 0 )
		{
			m_destPath = "";
		}
		else
			m_destPath = osh.toutf8(destPath);

		m_destPath = McFileUtils.pather(m_destPath);
		// 加上bucket目录，存储到当前区域
		m_destPath = osh.roomer(m_destPath); // exam: /room1/ ...
		m_IsStop = false;
		// Set here, before the thread starts, so a second startUpload right away gets -1.
		m_IsRunning = true;
		mUploadThread = new UploadThread();
		mUploadThread.start();
		
		return 0;
	}
	
	@Override
	public long getUploadAllSize() {
		return m_UploadAllSize;
	}

	@Override
	public long getUploadAllPutSize() {
		// Bytes of finished entries plus bytes sent so far of the current put.
		return (m_uploadPutSize+m_curPutSize);
	}

	@Override
	public int getUploadAllFileCount() {
		// Counts every queued entry, not only those still waiting.
		return m_uploadList.size();
	}

	@Override
	public int getUploadFileIndex() {
		return m_fileno;
	}

	@Override
	public String getUploadFile() {
		// m_fileno is -1 before the first entry and equal to the list size after the last; both
		// give "".
		if( m_fileno < 0 || m_fileno >= m_uploadList.size() )
			return "";
		else
			return m_uploadList.get(m_fileno).szFile;
	}

	@Override
	public TMcFtpUploadState getUploadState() {
		return m_state;
	}

	@Override
	public float getUploadFileProgress() {
		return m_UploadFileProgress;
	}

	@Override
	public float getUploadProgress() {
		// E.g. 2,500 of 10,000 bytes gives 25.0; state Ok forces 100 and a zero total gives 0.
		if( m_state == TMcFtpUploadState.mcUpload_Ok )
			return 100.0F;
		else if( getUploadAllSize() == 0 )
			return 0.0F;
		else
		return (float)(100.0*getUploadAllPutSize()/getUploadAllSize());
	}

	@Override
	public float getUploadSpeedKB()
	{
		return m_UploadSpeedKB;
	}

	@Override
	public void setUploadListener(McFtpListener mcb) {
		// Called once per run, on the worker thread, after it ends: event 1 on success, 2 on
		// failure or stop.
		m_callback = mcb;
	}

	// 阻塞关闭.
	@Override
	public void stopUpload() {
		// The worker loop checks this flag before each entry, and the progress callback cancels
		// the running put when it is set.
		m_IsStop = true;
		if( m_IsRunning && mUploadThread != null )
		{
			// Waits on the thread object, which run() notifies on exit; the wait ends after 300 ms
			// even if the worker is still busy, so this can return before it stops.
			synchronized (mUploadThread) {
				try {
					mUploadThread.wait(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			
				boolean isRunning = m_IsRunning;
			}
		}
	}
	
	//-------------------------------
	//-------------------------------
    McFtp mMcFtp;
    /**
     * Local path CreateLinkXml writes each link XML to before it is uploaded; the same path is
     * reused for every link.
     */
    String mTmpLinkFile = "";
    
	/**
	 * One queued entry: local path, folder flag, byte size and optional destination folder.
	 */
	static class TUploadFile {
		String szFile;
		boolean isdir;
		long size;
		
		String szDestPath; // dest + obj path(utf8)
		long crc;
	}
	
	ArrayList<TUploadFile> m_uploadList;
	
	/**
	 * Index of the entry being uploaded; the worker increments it before each entry.
	 */
	int  m_fileno;
	String m_destPath;

	//-------------------------------
	public Upload(McFtp ph,String subdir)
	{
        m_uploadList = new ArrayList<TUploadFile>();
        mMcFtp = ph;
		OnInit();
	}

	// called any times
	void OnInit()
	{
		// Leaves the queue and m_curPutSize untouched.
		m_IsRunning = false;
        m_IsStop = false;
		m_uploadPutSize = 0;
        m_state = TMcFtpUploadState.mcUpload_Null;
        m_fileno = -1;
        m_UploadFileProgress = 0;
        m_UploadProgress = 0;
        m_UploadSpeedKB = 0;
        m_UploadAllSize = 0;
        m_destPath = "";
	}
    
    /**
     * Runs on the worker; stores each entry's size, so doUpload can sum earlier entries, and their
     * total, e.g. a 4 MB file plus a 6 MB folder gives 10 MB.
     */
    void calcAllSize()
    {
        long allfull = 0;
        for(int n=0;n<m_uploadList.size();n++)
        {
        	String szFile = m_uploadList.get(n).szFile;
        	long fsize = 0;
        	
        	if( McFileUtils.isDir(szFile) )
				fsize = McFileUtils.getFolderSize(szFile);
			else
				fsize = McFileUtils.getFileSize(szFile);

        	m_uploadList.get(n).size = fsize;
        	allfull += fsize;
        }
        
        m_UploadAllSize   = allfull;
    }

    // called only in thread.
    boolean doUpload(int idx)
    {
    	// Any false here, for a bad index, missing STS info, empty path or a path that is no
    	// longer a file or folder, stops the whole run.
    	if( idx < 0 || idx >= m_uploadList.size() )
    		return false;
    	 
    	if( mMcFtp.getSTS() == null )
    		return false;
    	
        TUploadFile a = m_uploadList.get(idx);
    	
        if( a.szFile.length() == 0 )
        	return false;
        
        // Earlier entries' sizes become the done total; e.g. sizes 100, 200, 300 at index 2 give
        // 300, which resets the count even after per-file additions from a folder.
        long sendsize = 0;
        for(int n=0;n<idx;n++)
        {
			sendsize += m_uploadList.get(n).size;
        }

        m_uploadPutSize = sendsize;
    	boolean isdir = McFileUtils.isDir(a.szFile);
        if( !isdir && !McFileUtils.isFile(a.szFile) )
        	return false;
        
        String fileName = McFileUtils.GetFileName(a.szFile);
        fileName = osh.toutf8(fileName);
        // /root/dir/file.jpg(ObjectPath)
        String destP = m_destPath;
        
        // An entry's own sub-folder replaces the destination; with none it goes to the destination.
        if( a.szDestPath.length() != 0 )
        {
        	destP = osh.toutf8(a.szDestPath);
        	// The entry's folder is turned into an object path and prefixed by osh.roomer.
        	destP = osh.roomer(osh.patherObj(destP));
        }
        
        boolean fok = false;
        if( isdir )
        {
        	// Folders are uploaded with their sub-folders (savedir true).
        	fok = UploadDir(a.szFile,destP,true);
        }
        else
        {
        	String fo = destP + fileName;
        	// With an empty destination the file goes to the room root from osh.getRoomPath().
        	if( m_destPath == null || destP.length() == 0 )
        	{
        		fo = osh.getRoomPath() + fileName;
        	}
        		
        	fok = UploadFile(a.szFile,fo);
        }
        
        return fok;
    }

    boolean UploadDir(String szDir, String subdir, boolean savedir)
    {
    	// An empty subdir falls back to the room path, which must still pass osh.checkRoom.
    	if( subdir == null || subdir.length() == 0 )
		{
    		subdir = osh.getRoomPath();
		}
    		
    	if( !osh.checkRoom(subdir) )
    		return false;
    	
    	if( !McFileUtils.isDir(szDir) )
    		return false;

    	File file = new File(szDir);
    	File[] tempList = file.listFiles();

		for (int i = 0; i < tempList.length; i++) {
			if (!tempList[i].isDirectory()) {
				String subname = tempList[i].getName();
				subname = osh.toutf8(subname);

				String dirname = McFileUtils.GetFileName(szDir);
				dirname = osh.toutf8(dirname);

				String sfile = tempList[i].getAbsolutePath();
				String destpath = "";
				
				if( subdir.length() == 0 )
				{
					// Each file goes to subdir + the local folder's own name + "/" + file name;
					// e.g. /sd/pics with subdir "/room1/" puts a.png at "/room1/pics/a.png".
					destpath =  dirname + "/" + subname;
				}
				else
				{
					destpath = subdir + dirname + "/" + subname;
				}
				
				// The first failing file aborts the folder with false; files already sent stay
				// uploaded.
				if( !UploadFile(sfile,destpath) )
				{
					osh.ps("upload failed! %s",sfile);
					return false;
				}
			}

			if( tempList[i].isDirectory() )
			{
				// Sub-folders whose name starts with '.' are skipped; others recurse with subdir +
				// folder name + "/", so /sd/pics/trip lands under "/room1/pics/trip/".
				if( savedir && tempList[i].getName().charAt(0) != '.' )
				{
					String sfile = tempList[i].getAbsolutePath();
					
					String dirname = McFileUtils.GetFileName(szDir);
					dirname = osh.toutf8(dirname);
					if( subdir.length() != 0 )
						dirname = subdir + dirname + "/";
					
					if( !UploadDir(sfile,dirname,savedir) )
					{
			            osh.ps("upload dir failed! %s",sfile);
						return false;
					}
				}
			}
		}
		
		return true;

    }
    
    private boolean m_uploadok;
    
    /**
     * Total bytes of the queue, from calcAllSize.
     */
    long m_UploadAllSize;   // calc
	/**
	 * Bytes of files already finished, excluding the current put.
	 */
	long m_uploadPutSize;   // progress.
    /**
     * Bytes sent of the current put, written by the SDK progress callback.
     */
    long m_curPutSize;
    long m_curBeginTick;
    float m_UploadSpeedKB;
    float m_UploadFileProgress;
    
    float m_UploadProgress;
	TMcFtpUploadState m_state;

    /**
     * m_IsStop requests a stop; m_IsRunning is true from startUpload until the worker ends.
     */
    boolean m_IsStop;
	boolean m_IsRunning;

	//-------------------------------
    //-------------------------------
    boolean UploadFile(String szFile, String objid)
    {
    	// The object key must pass osh.checkRoom, else nothing is sent.
    	if( !osh.checkRoom(objid) )
    		return false;
    	
		boolean fRet = false;
		
		// save link box.
		boolean ressave = false;
		// Link mode applies when res_mode is non-zero and the file is at least res_minsize bytes.
		if( mMcFtp.m_sm.res_mode != 0 && McFileUtils.getFileSize(szFile) >= mMcFtp.m_sm.res_minsize )
		{
			ressave = true;
		}
		
		// skip the link box for listed extensions
		if( ressave && mMcFtp.m_sm.res_fileext1.length() > 0 )
		{
			String fe = McFileUtils.GetFileExt(szFile);
			if( fe.length() > 0 )
			{
				// A plain substring test on the extension list text, so an extension matching any
				// part of it turns link mode off.
				if( mMcFtp.m_sm.res_fileext1.indexOf(fe) >= 0 )
				{
					ressave = false;
				}
			}
		}

		if( ressave )
		{
			long crc = osh.getCRC(szFile);
			
			String objext = osh.getObjectExt(objid);
			String objmain = osh.getObjectMain(objid);
			
			String objpath = osh.getObjectPath(objid);
			// Data key: room path + res_path + main name + CRC as 8 uppercase hex digits +
			// extension, e.g. main "a", ext "png", crc 0x1F gives "a.0000001F.png" after the two
			// folders.
			String resobjid = String.format("%s%s%s.%08X.%s",osh.getRoomPath(),mMcFtp.m_sm.res_path,objmain,crc,objext);
			
			if( UploadFile1(szFile,resobjid) )
			{
				//------------------------------------------------
				String xmlfile = mTmpLinkFile; // temp file name
            	String xmlobj = ""; // utf8, result
            	
            	// The link keeps the original folder and main name plus CRC and ".link"; without
            	// an extension "null" stands in, e.g. "a.0000001F.null.link".
            	if( objext.length() == 0 )
            		xmlobj = String.format("%s%s.%08X.null.link",objpath,objmain,crc,objext);
            	else
            		xmlobj = String.format("%s%s.%08X.%s.link",objpath,objmain,crc,objext);

            	// The link is put only after its XML, recording the local path, data key and user,
            	// has been written.
            	if( CreateLinkXml(xmlfile,szFile,osh.toutf8(resobjid),mMcFtp.GetFtpUser()) )
            	{
            		fRet = UploadFile1(xmlfile,xmlobj);
            	}
			}
		}
		else
		{
			fRet = UploadFile1(szFile,objid); // objid is full name. need utf8
		}
		// Progress adds the local file size, not the link file size, once the put succeeds.
		if( fRet )
		{
			m_curPutSize = 0;
			m_uploadPutSize += McFileUtils.getFileSize(szFile);
		}
        
		return fRet;
    }
    
	boolean CreateLinkXml(String xmlfile,String file,String relink,String FtpUser)
	{
		System.out.println("Save Set:"+xmlfile);
		boolean retOK = false;
	
		FileOutputStream fos = null;
		try {
			// If the file cannot be opened, false is returned before anything is written.
			fos = new FileOutputStream(xmlfile);
		} catch (FileNotFoundException e0) {
			e0.printStackTrace();
			return false;
		}
		
		XmlSerializer xmgr = XmlUtils.getXmlWriter();
	
		try {
			xmgr.setOutput(fos, "UTF-8");
			// Setup errors are printed and writing continues.
			xmgr.startDocument("UTF-8", true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// The "file" element holds version 100, local size, data key, upload time, local path and
		// user.
		XmlUtils.beginTag("file");
	
	    XmlUtils.WriteInt("ver", 100);
	    
	    long fileSize = McFileUtils.getFileSize(file);
	    
	    XmlUtils.WriteInt("ver", 100);
	    XmlUtils.WriteInt("size",fileSize);
	    XmlUtils.WriteString("linkto", relink);
	    XmlUtils.WriteString("uploadtime", osh.DateTime2Str(null));
	    XmlUtils.WriteString("from", file);
	    XmlUtils.WriteString("user", FtpUser);
	    
	    XmlUtils.endTag("file");
	
		// retOK is true only when ending the document, flushing and closing all succeed.
		try {
			xmgr.endDocument();
			fos.flush();
			fos.close();
			retOK = true;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return retOK;
	}

    boolean UploadFile1(String szFile, String objid)
    {
    	boolean fRet = false;
        
        // Each put starts its byte count and start tick afresh.
        m_curPutSize = 0;
        m_curBeginTick = osh.GetTickCount();
        
        // A remote object with the same size and CRC counts as success without sending.
        if( isexists_upload_file(szFile,objid) )
        {
        	// 已存在，那么，就无需 重传 !
        	osh.ps("\u5df2\u5b58\u5728\uff0c\u65e0\u987b\u4e0a\u4f20:%s",szFile);
        	return true;
        }
        String fname = osh.toutf8(szFile);
        // Files over 10 MiB (10,485,760 bytes) take the multipart path; either branch returns
        // false on failure.
        if( McFileUtils.getFileSize(szFile) > 1024*1024*10 )
        { 
        	fRet = multipart_upload_file_from_file(fname,objid);
        	if( !fRet )
        		return false;
        }
        else
        { 
        	// 直接传一下，
        	fRet = put_object_from_file_sts(fname,objid);
        	if( !fRet )
        		return false;
        	
        }

        return true;
    }

    //-------------------------------
    boolean put_object_from_file_sts(String filename,String remoteKey)
    {
    	OSSClient tc = mMcFtp.getClient();
    	if( tc == null )
    		return false;
    	
    	// m_uploadok and task are single fields shared with the callbacks, so this handles one put
    	// in flight at a time.
    	m_uploadok = false;
        m_curPutSize = 0;
    	PutObjectRequest put = new PutObjectRequest(mMcFtp.m_sts.bucket, remoteKey, filename);

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
    		@Override
    		public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // currentSize is the number of bytes sent so far for this file
                m_curPutSize = currentSize;

        		// A stop request cancels the running put from within the progress callback.
        		if( m_IsStop && task != null )
        		{
        			task.cancel();
        		}

    		}
    	});
    	
    	task = tc.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {  
    		@Override
    	    public void onSuccess(PutObjectRequest request, PutObjectResult result) {  
    			m_uploadok = true; 
    			osh.ps("oss send file end! "+filename);
    	    };  
    	    
    	    @Override  
    	    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {  
    	    	if (clientExcepion != null) {
    	            // 本地异常如网络异常等  
    	    		clientExcepion.printStackTrace();
    	        }
    	    	
    	        m_uploadok = false;
    	        osh.ps("oss send file fail! "+filename);
    	    }  
    	}); 
    	
    	osh.ps("uu1");
    	// Blocks the worker until a callback has run, making the asynchronous put synchronous; the
    	// result is then read from m_uploadok.
    	task.waitUntilFinished();
        osh.ps("uu2");
    	
    	return m_uploadok;
    }
    
    boolean multipart_upload_file_from_file(String filename, String remoteKey)
    {
        // The multipart path sends the file with the same single put.
        return this.put_object_from_file_sts(filename, remoteKey);
    }

    boolean isexists_upload_file(String filename,String remoteKey)
    {
    	// No remote object, a size mismatch or no stored CRC (0) means the file is uploaded again.
    	TMcFtpObjInfo oinfo = mMcFtp.mMcFtpMgr.getObjectInfo(remoteKey);
    	if( oinfo == null )
    		return false;

        if( McFileUtils.getFileSize(filename) != oinfo.size )
        	return false;
        
        if( oinfo.crc == 0 )
        	return false;

        // Local CRC is computed over the whole file and compared with the remote crc metadata.
        long lrel = osh.getCRC(filename);
        if( oinfo.crc == lrel )
        {
        	return true;
        }
        else
        	return false;
    }
    
    //-------------------------------
    //-------------------------------
    UploadThread mUploadThread;
    
    McFtpListener m_callback;
    OSSAsyncTask task;
    
    class UploadThread extends Thread
    {
    	public void run(){
	        // State goes Prepare, doing, then Ok or Failed; a stop leaves it at doing.
	        m_state = TMcFtpUploadState.mcUpload_Prepare;
	        calcAllSize();
	        m_IsRunning = true;
	        m_state = TMcFtpUploadState.mcUpload_doing;
	        while( !m_IsStop )
	        {
	        	// m_fileno starts at -1 from OnInit, so the first pass handles entry 0.
	        	m_fileno++;
	        	if( m_fileno >= m_uploadList.size() )
	        	{
	        		m_state = TMcFtpUploadState.mcUpload_Ok;
	        		break;
	        	}
	        	
	        	// The first failing entry ends the run; later entries are not tried.
	        	if( doUpload(m_fileno) )
	        	{
	        		long ncurputsize = getUploadAllPutSize();
	 
	        		osh.ps("Upload success!  :%s",getUploadFile());
	        	}
	        	else
	        	{
	        		m_state = TMcFtpUploadState.mcUpload_Failed;
	        		osh.ps("Upload Failed!  :%s",getUploadFile());
	        		break;
	        	}
	        } 
	        
	        m_IsRunning = false;

	        // Wakes stopUpload's wait on this thread object; notify needs its monitor held.
	        synchronized (this) {
                this.notify();
			}
	        
            // Event 1 only for Ok; failed or stopped runs report 2.
            if( m_callback != null )
            {
            	if( m_state == TMcFtpUploadState.mcUpload_Ok )
            		m_callback.onMcFtpEvent(1, 0, 0, null,null);
            	else
            		m_callback.onMcFtpEvent(2, 0, 0, null,null);
            }
        }
    };

}
