/*
 * Downloads a remote FTP directory tree or a single file to local storage with Apache Commons Net,
 * and also offers separate resumable upload methods. start() launches an FtpThread worker and an
 * FtpKeepThread watchdog. The worker connects up to maxcount_connect times, runs download() or
 * downloadFile(), and reports the outcome through m_ftpState and OnFtpListener. The watchdog
 * restarts the whole job when a blocking call bracketed by beginCheckTimeOut and endCheckTimeOut
 * stays open for over 30 seconds. Resuming relies on a per-directory ftpfile.log that records each
 * downloaded file's remote timestamp; the connection fields, m_ftpSvrPath, m_ftpDestPath and
 * m_filetype must be set before start().
 */
package com.ralroren.mcsvr;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTP{

	static int debug1=1;

	/**
	 * Host for the no-argument connect(); an empty value makes that connect() return false at
	 * once, which the worker counts as a failed attempt.
	 */
	public String m_svrip;
    public int m_port=21;

    public String m_user; 
    public String m_pwd;

    /**
     * Control-channel encoding; connect() replaces a null or empty value with GBK. getFtpString
     * also encodes paths with it, and downloadFile chooses its fallback name form when it equals
     * UTF-8.
     */
    public String m_charset="GBK";
	
	/**
	 * Single client shared by the worker and the watchdog; the watchdog may set it to null after a
	 * timeout, and init() in start() then builds a new one.
	 */
	public FTPClient ftpClient = new FTPClient();
	

	/**
	 * Detailed transfer state shown by getStateMess; connect() and the watchdog read it to see
	 * whether a Cancel is in force.
	 */
	private DownloadState m_stateDown=DownloadState.Null;
	private DownloadState m_stateUp=DownloadState.Null;
	/**
	 * start() resets it to 0; getAllProgress switches to per-file progress when it is 1.
	 */
	private int m_ftpmode=0; //1：上传，2：下载
	public int m_errno=0;//出错代码

	/**
	 * The worker tests only bit 0: clear runs a tree download, set runs a single-file download.
	 */
	public int m_filetype=0;//0：文件夹，1：文件

	/**
	 * Identity of the current worker; both thread loops keep running only while this still points
	 * to their worker, so replacing or nulling it ends an older pair of threads.
	 */
	public Thread m_ftpThread = null;
	public FtpKeepThread m_ftpKeepThread = null;

	/**
	 * Set by stop() and by start() when replacing a running worker; start() clears it before the
	 * new worker runs so that its loop can begin.
	 */
	public boolean m_ftpIsStop=false;
	
	public String m_ftpSvrPath="";
	/**
	 * Local target; must be non-empty because the worker reads its first character, and a value
	 * not starting with '/' is placed under McSvrActivity.mcpath.
	 */
	public String m_ftpDestPath="";
	
	public int m_taskmode=0;
	
	public String m_para="";//参数
	
	/**
	 * Milliseconds; used as the connect timeout, plus 5000 as the data timeout, and plus 5000 as
	 * the minimum spacing between the worker's connection attempts (20000 ms by default).
	 */
	public int ConnnectTimeout=15000;
	public int maxcount_connect = 3;

	/**
	 * Set in downloadFile as the bytes since the last report divided by 2000, e.g. 1,000,000 bytes
	 * give 500.0.
	 */
	public float m_speed=0;

	/**
	 * Transfer states; Error has no case in getStateMess, so it shows the default text.
	 */
	public static enum DownloadState
	{
		Null,//无下载
		
		Recving,
		Ok,//下载结束
		
		Connecting,
		ConnectFail,
		
		Cancel,
		
		DiskError,//磁盘已满
		FileError,//文件不存在或错误
		UploadFail,//上传失败
		
		Error,//下载发生出错
	};
	
	
	/**
	 * Coarse job lifecycle: ftpStart when the worker begins, ftpOk or ftpFail when a still-current
	 * worker ends.
	 */
	private TFtpState m_ftpState = TFtpState.ftpNull;
	public static enum TFtpState
	{
		ftpNull,
		ftpStart,
		ftpOk,
		ftpFail,
	}
	
	/**
	 * 获取文件下载状态
	 */
	public static String getStateMess(DownloadState state)
	{
		String msg="";
		switch(state)
		{
			case Null:
				msg ="无下载";
				break;
				
			case Recving:
				msg="正在传输";
				break;
				
			case Ok:
				msg="下载结束";
				break;
		
			case Connecting:
				msg="连接中";
				break;
				
			case ConnectFail:
				msg="连接异常或登录失败";
				break;
				
			case Cancel:
				msg="取消或停止";
				break;
				
			case DiskError:
				msg="磁盘已满";
				break;
				
			case FileError:
				msg="文件不存在或错误";
				break;
				
			case UploadFail:
				msg="上传失败";
				break;
			
			default:
				msg="未知异常";
		}
		
		return msg;
	}
	
	
	/**
	 * Maps each TFtpState to its display message.
	 */
	public static String getFtpStateMess(TFtpState state)
	{
		String msg="";
		switch(state)
		{
			case ftpNull:
				msg="无";
				break;
			case ftpStart:
				msg="正在传输";
				break;
			case ftpOk:
				msg="已成功";
				break;
			case ftpFail:
				msg="已结束，有异常";
				break;
			default:
				msg="已终止";
		}
		
		return msg;
	}
	
	
	/**
	 * The field initializer already creates the client, so init() here only attaches a console
	 * logger of protocol commands.
	 */
	public FTP()
	{
		init();
	}
	
	
	/**
	 * Both callbacks run on the worker thread: OnProgress through setFileProgress with a
	 * percentage, and OnFtpEnd once when a still-current worker finishes.
	 */
	public interface OnFtpListener
	{
		//进度整数百分比0-100
		void OnProgress(int progress);
		void OnFtpEnd(FTP ftp,boolean bok);
	}
	OnFtpListener m_listener = null;
	public void setOnFtpListener(OnFtpListener listener)
	{
		m_listener =listener;
	}
	
	public int getMode()
	{
		return m_ftpmode;
	}
	
	protected void setFtpState(TFtpState state)
	{
		m_ftpState =state;
	}
	
	/**
	 * True only once the worker has set ftpOk or ftpFail; a job that was never started reads as
	 * not ended.
	 */
	public boolean IsEnd()
	{
		boolean bend=true;
		if(m_ftpState == TFtpState.ftpNull)
			bend=false;
		else  if(m_ftpState ==TFtpState.ftpStart)
			bend = false;
		return bend;
	}

	/**
	 * Builds a client only when the watchdog has dropped the old one, then attaches a listener
	 * that prints protocol commands to standard output.
	 */
	void init()
	{
		if(ftpClient==null)
			ftpClient =new FTPClient();
		
		if(ftpClient!=null){
			ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
		}
	}

	/**
	 * If a previous worker is still registered and not stopped, it is flagged, interrupted and its
	 * connection aborted before being replaced; the old watchdog then ends because m_ftpThread no
	 * longer matches its worker.
	 */
	public void start()
	{
		init();
		
		if(m_ftpThread!=null && !m_ftpIsStop)
		{
			m_ftpIsStop=true;
			m_ftpThread.interrupt();
			stopClient();
		}
		m_ftpmode=0;
		m_speed=0;

		System.out.println("start ftp :"+m_ftpSvrPath);
		setState(DownloadState.Connecting);

		m_ftpIsStop =false;
		m_ftpThread = new FtpThread();
		m_ftpThread.start();
		
		m_ftpKeepThread = new FtpKeepThread();
		// Binding the watchdog to this worker lets its loop end once the worker is replaced.
		m_ftpKeepThread.keepThread = m_ftpThread;
		m_ftpKeepThread.start();
	
		return ;
	}
	
	/**
	 * 开始检测超时
	 */
	void beginCheckTimeOut()
	{
		if(m_ftpKeepThread!=null)
			m_ftpKeepThread.beginCheckTimeOut();
	}
	
	/**
	 * 结束检测超时
	 */
	void endCheckTimeOut()
	{
		if(m_ftpKeepThread!=null)
			m_ftpKeepThread.endCheckTimeOut();
	}
	
	/**
	 * Marks the job cancelled, aborts the connection and drops both thread references. Because
	 * m_ftpThread is nulled, a worker that leaves its loop after this point skips its end block,
	 * so m_ftpState and OnFtpEnd are left as they were.
	 */
	public void stop()
	{
		System.out.println("stop ftp !");
		// Setting Cancel before aborting lets connect() keep it instead of writing ConnectFail,
		// and lets the watchdog skip its restart.
		setState(DownloadState.Cancel);
		
		if(m_ftpThread!=null)
		{
			if(!m_ftpIsStop)
			{
				m_ftpIsStop =true;
				stopClient();
				
				setState(DownloadState.Cancel);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				try{
					m_ftpThread.interrupt();
					m_ftpThread=null;
					if(m_ftpKeepThread!=null){
						m_ftpKeepThread.interrupt();
						m_ftpKeepThread = null;
					}
				}catch(Exception e)
				{
					System.out.println("Found Error in stop ftp");
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public boolean isConnected()
	{
		if(ftpClient==null)
			return false;
		return ftpClient.isConnected();
	}
	
    /** 
     * 连接FTP服务器
     * @return true 连接成功 false 连接失败 
     */ 
    public boolean connect(String host, int port,String username, String password){
    	ftpClient.setConnectTimeout(ConnnectTimeout); 
        try { 
        	setState(DownloadState.Connecting);

    		if(m_charset==null || m_charset.length()==0)
    			m_charset="GBK";
    		
    		ftpClient.setControlEncoding(m_charset);
            ftpClient.connect(host, port);
            ftpClient.setDataTimeout(ConnnectTimeout+5000);
            // A 2xx greeting is required before logging in; otherwise, or when the login is
            // refused, the connection is closed and false is returned.
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) { 
                if (ftpClient.login(username, password)) { 
                	return true;
                }
            } 
            disconnect();
        } catch (SocketException e) { 
            e.printStackTrace(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } 
        setState(DownloadState.ConnectFail);
        
        return false; 
    } 
    
    /**
     * Connection used by the worker: the connect and the login are timed by the watchdog, and a
     * false result leaves a Cancel state untouched.
     */
    public boolean connect(){
    	if(m_svrip.length()==0)
    		return false;
    	
    	System.out.println("connect FTP :"+m_svrip);
    	ftpClient.setConnectTimeout(ConnnectTimeout); 
        try { 
        	setState(DownloadState.Connecting);

    		if(m_charset==null || m_charset.length()==0)
    			m_charset="GBK";
    		
    		beginCheckTimeOut();
    		ftpClient.setControlEncoding(m_charset);
            ftpClient.connect(m_svrip, m_port);
            ftpClient.setDataTimeout(ConnnectTimeout+5000);
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) { 
                if (ftpClient.login(m_user, m_pwd)) { 
                	endCheckTimeOut();
                	return true;
                }
            } 
            endCheckTimeOut();
            disconnect();
        } catch (SocketException e) { 
            e.printStackTrace(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } 
    	System.out.println("ftp connect failed !");

        if(m_stateDown !=DownloadState.Cancel)
        	setState(DownloadState.ConnectFail);
        
        return false; 
    }
    
    
    /**
     * 强制停止连接
     */
    public void stopClient()
    {
        try { 
        	m_stopClientTick = new Date().getTime();
            ftpClient.abort();
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
        try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
        try{
        	ftpClient.disconnect();
        }catch(IOException e){
            e.printStackTrace(); 
        }
    }
	
    
    /**
     * 获取全部进度百分比,0-100
     */
    public int getAllProgress()
    {
    	if(m_ftpState == TFtpState.ftpOk)
    		return 100;
    	
    	if(m_ftpmode==1)
    		return getCurFileProgress();
    	
    	if(m_allsize==0)
    		return 0;
    	return (int)(m_cursize*100/m_allsize);
    }
    
    public int getCurFileProgress()
    {
    	return m_curfileProgress;
    }
    
    public String getCurFile()
    {
    	return m_curfile;
    }
    
    /**
     * 获取状态
     */
    public DownloadState getDownState()
    {
    	return m_stateDown;
    }
    
    public TFtpState getState(){
    	return m_ftpState;
    }
    
    public void setState(DownloadState state)
    {
    	System.out.println("state="+state);
    	m_stateDown =state;
    }

    public long m_allsize=0;//全部长度
    public long m_cursize=0;//当前长度
    
    public int m_curfileProgress=0;
    public String m_curfile="";

	
	/**
	 * Stores the per-file percentage and forwards it to the listener.
	 */
	void setFileProgress(int progress)
	{
		m_curfileProgress =progress;
		if(m_listener!=null)
			m_listener.OnProgress(progress);
	}
	
    /**从FTP服务器下载文件 
     * @param remote - 远程文件路径 
     * @param local  - 本地文件路径 
     * @return true 下载成功, false 下载失败 
     * @throws IOException 
     */ 
    public boolean download(String remote, String local) throws IOException { 

    	boolean result=false;
		m_ftpmode=2;
		m_errno=0;
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

		setState(DownloadState.Recving);

		m_allsize= getDownloadSize(remote);
		if(m_allsize==0){
			setState(DownloadState.Cancel);
			return true;
		}
		m_cursize =0;
		setFileProgress(0);

		result = downloadDir(remote,"",local);

		if(result==true)
			setState(DownloadState.Ok);

		return result;
    }
    
    /**
     * 获取远程文件/目录大小
     * @throws IOException 
     */
    public long getDownloadSize(String remote) throws IOException
    {
		m_ftpmode=2;
		m_errno=0;
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		
		return getDirSize(remote,"");
    }
    
    /**递归统计远程FTP服务器上所有文件的大小 
     * @param remote - 远程文件夹名 
     * @param relative - 相对路径
     * @return 文件总大小 
     * @throws IOException 
     */ 
    protected long getDirSize(String remote,String relative) throws IOException 
    { 
        long size=0;
        //递归查询文件夹 
        if(remote.charAt(remote.length()-1)!='/')
        	remote+="/";
        
        if(relative.length()>0)
        {
        	remote +=relative;
        	remote +="/";//目录
        }
        
        //路径中的中文转码
        String ftpRemote = getFtpString(remote);

        beginCheckTimeOut();
        FTPFile[] allFile; 
        allFile = ftpClient.listFiles(ftpRemote); 
        endCheckTimeOut();
        
        if(allFile.length==0)
        	return 0;

        for(int currentFile=0;currentFile<allFile.length;currentFile++)
        { 
        	FTPFile file = allFile[currentFile];
        	String fileName=file.getName();
        	
            if (file.isDirectory() && !fileName.equals(".") && !fileName.equals("..")) { 
                size += getDirSize(remote,fileName);//是目录
            } 
            else if (file.isFile()) { 
                size += file.getSize();
            }
        } 
        
        return size;
    } 
    
    
   
    
    /**
     * 检查文件夹，不存在则创建
     */
    public boolean CheckDir(String dir)
    {
    	File file=new File(dir);
    	
    	if(!file.exists())
    	{
    		boolean bcf = file.mkdirs(); 
    		if(bcf)
    			return true;
    		else
    			return false;
    	}
    	return true;
    }
    
    /**
     * FTP字符串转码
     */
    String getFtpString(String remote)
    {
    	try {
			remote=new String(remote.getBytes(m_charset),m_charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return remote;
    }
    
    /**递归下载远程FTP服务器上所有文件和文件夹 
     * @param remote - 远程文件夹名 
     * @param relative - 相对路径
     * @param local  - 本地文件夹名 
     * @return 是否成功 
     * @throws IOException 
     */ 
    protected boolean downloadDir(String remote,String relative,String local) throws IOException 
    { 
        if(remote.charAt(remote.length()-1)!='/')
        	remote+="/";
        
        if(relative.length()>0)
        {
        	remote +=relative;
        	remote +="/";//目录
        }
        

        //递归查询文件夹 
        beginCheckTimeOut();
        FTPFile[] allFile; 
        allFile = ftpClient.listFiles(getFtpString(remote)); 
        endCheckTimeOut();
        
        if(allFile.length==0)
        	return true;
        
    	if(!CheckDir(local))
    	{
    		System.out.println("create dir fail !!"+local);
    		return false;
    	}
    	
        if(local.charAt(local.length()-1)!='/')
        	local+="/";
    	
        boolean bok = true;
        for(int currentFile=0;currentFile<allFile.length;currentFile++)
        { 
        	FTPFile file = allFile[currentFile];
        	String fileName=file.getName();
        	
        	// Names that are empty, "." or "..", or that contain '/' or the local separator, are
        	// skipped so that a listed name cannot point outside the local directory.
        	if(!isLocalEntryName(fileName))
        	{
        		System.out.println("skip entry:"+fileName);
        		continue;
        	}
        	
            if (file.isDirectory()) { 
            	// remote already ends with '/', so the recursion appends the child name as its
            	// relative part.
            	bok = downloadDir(remote,fileName,local+fileName);//是目录
            	if(!bok)
            		return false;
            } 
            else if (file.isFile()) { 
            	bok = downloadFile(file,remote+fileName,local+fileName);
            	if(!bok)
            		return false;
            }
        } 
        
        // If every entry was skipped, bok stays true and the directory counts as done. An empty
        // listing returns true without creating the local directory.
        return bok;
    } 

    /**
     * 判断远程列表中的名称能否作为本地目录下的一个条目
     */
    private static boolean isLocalEntryName(String name)
    {
    	return name!=null && name.length()>0
    			&& !name.equals(".") && !name.equals("..")
    			&& name.indexOf('/')<0 && name.indexOf(File.separatorChar)<0;
    }

    /**
     * Returns where the line starting with key begins in log, or -1.
     */
    private static int findLogEntry(String log,String key)
    {
    	if(log.startsWith(key))
    		return 0;
    	int index=log.indexOf("\n"+key);
    	return index<0?-1:index+1;
    }

    /**
     * Single-file download: the remote path must list as exactly one entry, otherwise the state
     * becomes FileError. The local parent directory is created before the transfer.
     */
    public boolean downloadFile(String remote, String local) throws IOException {

		m_ftpmode=2;
		m_errno=0;
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
	
		setState(DownloadState.Recving);
	

		beginCheckTimeOut();
		FTPFile[] remotes = ftpClient.listFiles(getFtpString(remote));
		endCheckTimeOut();

		if(remotes.length!=1)
		{
			System.out.println("远程文件不存在");
			setState(DownloadState.FileError);
			return false;
		}
		
		if(!CheckDir(GetFilePath(local)))
		{
			System.out.println("create dir fail !!"+local);
			return false;
		}
	
		return downloadFile(remotes[0], remote, local);

    }
    
    
    /*
     * 判断是否继续传输
     * return: 0：相同，不继续 1：继续（断点续传） 2：重新传输
     */
    public int iscontinue(File localFile,FTPFile remotefile)
    {
    	//0：不继续 1：继续 2：重新下载
    	
    	//长度
		long locallen=localFile.length();
		long remotelen=remotefile.getSize();
		
		if(locallen>remotelen)
			return 2;
		
    	Calendar cafile=remotefile.getTimestamp();//最后更新时间
    	cafile.getTime();
    	
    	final Date date=new Date();//当前时间
    	
    	long filetime=remotefile.getTimestamp().getTime().getTime();
    	
    	long localtime=getLastFtpFileTime(localFile);

		if(localtime==0)
			return 2;
    	
    	if(filetime>localtime)// 远程文件更新
    		return 2;

    	if(locallen>remotelen)
    		return 2;

    	if(locallen==remotelen)
    		return 0; //已经下载过

		return 1;
		
    }
    
    
	/**
	 * 获取可用空间
	 */
	public static long getAvailaleSize(String path) {
		if(path==null || path.length()==0)
		{
			File sdpath=Environment.getExternalStorageDirectory();
			path=sdpath.getPath();
		}
		
		File file = new File(path);
		StatFs stat = new StatFs(file.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
    
	/*
	 * 获取文件路径
	 */
	public static String GetFilePath(String filename)
	{
		filename=filename.trim();
		
		int indexFound=-1;
		int n,indexFound1;
		
		n=filename.lastIndexOf("/");
		indexFound1 = filename.lastIndexOf("\\");
		if(n<0 && indexFound1<0)//找不到
			filename="";
		else
		{
			if(indexFound1>n)
				n=indexFound1;
			indexFound =n;
			filename=filename.substring(0, indexFound);
		}
		return filename;
	}
	
	/**
	 * 获取文件名
	 */
	public static String GetFileName(String filename)
	{
		int indexFound=-1;
		int n,indexFound1;
		n=filename.lastIndexOf("/");
		indexFound1 = filename.lastIndexOf("\\");
		if(n<0 && indexFound1<0)
			indexFound=-1;
		else
		{
			if(indexFound1>n)
				n=indexFound1;
			indexFound=n;
			indexFound++;//去掉/号
			filename=filename.substring(indexFound);
		}
		return filename;
	}
	
	/**
	 * 删除目录
	 */
	public static boolean delDir(String localPath)
	{
		if(localPath.length()==0 || localPath.equals("/"))
			return false;
		return delDir(new File(localPath));
	}
	
	/**
	 * Deletes the contents depth-first, then the directory itself. Returns false for a missing
	 * path or a regular file, and true once the walk has run, whatever the individual delete calls
	 * reported.
	 */
	public static boolean delDir(File file)
	{
		boolean result=false;
		
		if(file!=null && file.exists())
		{
			if(file.isFile())
				return false;

			File[] files = file.listFiles();
			for(File f : files)
			{
				if (f.isFile())
				{ // 是文件
					f.delete();
				} else if (f.isDirectory())
				{ // 是文件夹
					delDir(f);
				}
			}
			
			file.delete();//删除文件夹
			
			result=true;
		}
		
		return result;
	}
	
	
	/**
	 * Returns 0 for a missing local file, which iscontinue treats as a restart.
	 */
	public long getLastFtpFileTime(File f)
	{
		if(!f.exists())
			return 0;
		
		return getLastFtpFileTime(f.getPath());
	}
	
	/**
	 * Looks up the file's entry in the ftpfile.log beside it, whose lines read "name=millis\n",
	 * e.g. "b.txt=12345\n" gives 12345. Returns 0 when the log is missing or unreadable, has no
	 * entry, the entry lacks a closing newline, or its value is not a number.
	 */
	public long getLastFtpFileTime(String localfile)
	{
		String configfile=GetFilePath(localfile)+"/ftpfile.log";
		File szCfgFile=new File(configfile);
		
		if(!szCfgFile.exists())
			return 0;
		
		String result="";
		boolean bok=false;

		FileInputStream is=null;
		try {
			is = new FileInputStream(szCfgFile);
			
			try {
				// available() sizes the buffer for the whole log, which is then read in a single
				// call.
				int len=is.available();
				byte[] b=new byte[len];
				is.read(b);
				is.close();
				result=new String(b,0,len);
				bok=true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(bok==false)
			return 0;
		
		String sfile=GetFileName(localfile);
		String fileName=sfile+"=";
		
		// The lookup matches "name=" only at the start of a line and uses the first match.
		int index=findLogEntry(result,fileName);
		if(index>=0)
		{
			int endindex = result.indexOf('\n',index);
			if(endindex<0)
				return 0;
			
			String para = result.substring(index+fileName.length(), endindex);
			
			long ltime=0;
			try
			{
				ltime = Long.parseLong(para);
			}catch(Exception e){}
			
			return ltime;
		}
		
		return 0;
	}
	
	/**
	 * Replaces the file's entry by removing the first matching line and appending "name=time\n" at
	 * the end, then rewrites the log. For example, "a=1\nb=2\n" with a set to 7 becomes
	 * "b=2\na=7\n". If the log exists but cannot be read, nothing is written.
	 */
	public void setLastFtpFileTime(String localfile,long time)
	{
		String configfile=GetFilePath(localfile)+"/ftpfile.log";
		File szCfgFile=new File(configfile);
		String result="";
		boolean bok=false;
		
		String sfile=GetFileName(localfile);
		String fileName=sfile+"=";

		if(szCfgFile.exists())
		{
			FileInputStream is=null;
			try {
				is = new FileInputStream(szCfgFile);
				
				try {
					int len=is.available();
					byte[] b=new byte[len];
					is.read(b);
					is.close();
					result=new String(b,0,len);
					bok=true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			if(bok==false)
				return;
			

			int index=findLogEntry(result,fileName);
			if(index>=0)
			{
				int endindex = result.indexOf('\n',index);
				if(endindex>=0)
				{
					String s1 = result.substring(0, index);
					String s2 = result.substring(endindex+1);
					result = s1+s2;
				}
			}

		}
		
		String szLine="";
		// Each entry written here ends in '\n', which the reader needs in order to accept it.
		szLine = String.format("%s%d\n",fileName,time);
		result +=szLine;
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(szCfgFile);
			
			try {
				os.write(result.getBytes(), 0, result.getBytes().length);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	 /**从FTP服务器下载文件 
     * @param remote - 远程文件路径 
     * @param local  - 本地文件路径 
     * @return true 下载成功, false 下载失败 
     * @throws IOException 
     */ 
    public boolean downloadFile(FTPFile remotefile,String remote, String local) throws IOException { 
    	System.out.println("--------------- ftp download:"+remote);
    	
    	m_curfile=remote;
    	
    	long filelen=remotefile.getSize();

    	long localfilelen=0;//文件已下载大小

    	File localfile=new File(local);
    	int iscont=0;//0:相同， 1：继续下载 2：重新下载
    	boolean bRewrite=false;
    	if(localfile.exists())
    	{
    		if(localfile.isDirectory())
    		{
    			// The grandparent of local must be non-empty before the directory is deleted. For
    			// example, "/sd/x" gives "" and is kept, while "/sd/a/x" gives "/sd" and is handed
    			// to McFileUtils.delDir.
    			String subDir = GetFilePath(GetFilePath(local));
    			if(subDir.length()>0){
    				McFileUtils.delDir(local);
    			}
    			//else 保护根目录不删除
    			bRewrite=true;
    		}
    		else{
	    		localfilelen = localfile.length();
	    		iscont=iscontinue(localfile,remotefile);
	    		if(iscont==0)
	    		{
	    			// A file judged complete still adds its length to m_cursize, so the overall
	    			// percentage accounts for it.
	    			m_cursize+=localfilelen;
	    			System.out.println("已经下载过");
	    			setState(DownloadState.Ok);
	    			return true;
	    		}
	    		if(iscont==2)
	    		{
	    			System.out.println("重新下载");
	    			localfilelen=0;
	    			localfile.delete();
	    			bRewrite=true;
	    		}else
	    		{
	    			System.out.println("继续下载");
	    		}
    		}
    	}

		// Needs the missing bytes plus a 10,000,000-byte margin free. For example, a
		// 50,000,000-byte file with 20,000,000 bytes already local needs more than 40,000,000
		// bytes free.
		long localDiskSpace = getAvailaleSize(GetFilePath(local));
		if(filelen-localfilelen+10000*1000 > localDiskSpace)
		{
			System.out.println("diskspace error :"+localDiskSpace);
			this.setState(DownloadState.DiskError);
			return false;
		}
    	

		long ftptime = remotefile.getTimestamp().getTime().getTime();
        // Appends to the existing bytes when resuming; a restart or a fresh file truncates.
        OutputStream out = new FileOutputStream(localfile,!bRewrite);

        beginCheckTimeOut();
        // The REST offset makes the server send from the first missing byte, matching the append
        // position.
        if(localfilelen>0)
        	ftpClient.setRestartOffset(localfilelen);

		InputStream in;
		String ftpRemote = getFtpString(remote);
        in = ftpClient.retrieveFileStream(ftpRemote);
        // A null stream means the server refused the transfer. One retry follows: when the charset
        // is UTF-8, the path is converted from its GBK bytes read as ISO-8859-1; otherwise the
        // unconverted path is used. The offset is set again so the retry resumes at the same
        // place.
        if(in==null)
        {
    		String rf=remote;
    		if(m_charset.equals("UTF-8"))
    			rf=new String(remote.getBytes("GBK"),"iso-8859-1");
    		if(localfilelen>0)
        		ftpClient.setRestartOffset(localfilelen);
    		in=ftpClient.retrieveFileStream(rf);
    		if(in==null)
    		{
        		System.out.println("FTP file error:"+remote);
        		out.close();
        		endCheckTimeOut();
        		return false;
    		}
    		else
    			System.out.println("Down: Change charset !");
    		
        }else
        {
			System.out.println("down:"+remote);
        }
        
        endCheckTimeOut();
        
        byte[] bytes = new byte[4096]; 
        int c; 
        
        // Bytes already present count toward the overall total before the loop adds new ones.
        m_cursize+=localfilelen;

        long newTick=0;
        long lastProgressTick=new Date().getTime();
        int lastPos=0;
        int showProgPos=0;

        setFileProgress(0);
        
        try {
        while (true) {

        	// Each read is timed, so a single read that stalls for over 30 s triggers the watchdog
        	// restart.
        	beginCheckTimeOut();
            c = in.read(bytes); 
            endCheckTimeOut();

            if(c<0){
            	System.out.println("ftp download file end");
            	break;
            }else if(c==0){
            	System.out.println("ftp read empty !!");
            	continue;
            }
            
            out.write(bytes, 0, c); 
            localfilelen+=c;
            m_cursize+=c;
            
            lastPos+=c;

            
            // Example: 4096 of 8192 bytes give 50; the value is capped at 100.
            long progress =localfilelen*100/filelen;
            if(progress>100)
            	progress=100;
            
            showProgPos=m_curfileProgress=(int)progress;

            newTick = new Date().getTime();
            // Reports at most once per 2 s, plus when the file reaches 100.
            if(progress==100 || newTick - lastProgressTick>=2000)
            {
            	m_speed = (float)lastPos/2000;
            	if(m_speed==0 && lastPos>0)
            		m_speed=1;
            	lastProgressTick = new Date().getTime();
            	setFileProgress(showProgPos);
            	System.out.println("下载进度："+showProgPos);
            	lastPos=0;
            }
            
            // Stops as soon as the listed size is reached, without waiting for the end of the
            // stream.
            if(localfilelen>=filelen){
            	System.out.println("ftp download file end 1");
            	break;
            }
        } 
        
        } catch(IOException e) {
        	// Both streams are closed and the partial local file is kept, so the worker's retry
        	// after this IOException can resume it in append mode.
        	try {
        		in.close();
        	} catch(IOException e2) {
        		e2.printStackTrace();
        	}
        	out.close();
        	throw e;
        }
        // The timestamp is logged before completePendingCommand, so the entry is written even if
        // the server's final reply is negative.
        in.close();
        out.close(); 
        
        //设置上次修改时间
        if(ftptime>0)
        	setLastFtpFileTime(local,ftptime);
        
        boolean upNewStatus; 
        
        System.out.println("FTP: wait complete");

        upNewStatus=false;
        try{
        	beginCheckTimeOut();
        	// Commons Net requires this call after retrieveFileStream to read the transfer's
        	// closing reply before further commands.
        	upNewStatus = ftpClient.completePendingCommand(); 
        	endCheckTimeOut();
        }catch(Exception e){
        	e.printStackTrace();
        }
        
    	if(upNewStatus==false){
    		this.setState(DownloadState.ConnectFail);
    	}
    	else
    	{
    		setState(DownloadState.Ok);
    	}
        
        return upNewStatus; 
    } 
	
	
    /** 
     * 上传文件 
     * @param localFile - 本地文件名 
     * @param romotUpLoadePath - 上传服务器文件路径 
     * @param reWrite 
     * @return UploadStatus 上传结果 
     * @throws IOException 
     */
    public UploadStatus uploadFile(String localFile, String romotUpLoadePath,boolean reWrite) throws IOException { 
    	m_ftpmode=1;
    	m_errno=0;
    	setFileProgress(0);

        ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        ftpClient.setControlEncoding(m_charset);
        if(romotUpLoadePath.contains("/")){//先创建文件夹 
            String fptUrl = romotUpLoadePath.substring(0, romotUpLoadePath.lastIndexOf("/")+1);
            romotUpLoadePath = romotUpLoadePath.substring(romotUpLoadePath.lastIndexOf("/")+1);
            if(CreateDirecroty(fptUrl,ftpClient) ==UploadStatus.Create_Directory_Fail){ 
                return UploadStatus.Create_Directory_Fail; 
            } 
        } 

        UploadStatus result;
        // 检查远程是否存在文件 
        FTPFile[] files = ftpClient.listFiles(getFtpString(romotUpLoadePath)); 
        // Anything other than exactly one listing entry counts as absent, so the file is uploaded
        // from offset 0.
        if(files.length != 1)
        { 
            File f = new File(localFile);
            result = uploadFile(romotUpLoadePath, f, ftpClient, 0); 
            return result; 
        } 
        else
        { 
        	long remoteSize=0;
        	remoteSize=files[0].getSize();

            File f=new File(localFile); 
            long localSize = f.length(); 
            
        	// Uses the same rule as downloads: 0 returns File_Exits, 1 resumes from the remote
        	// size, and 2 goes straight to deleting the remote file and uploading from scratch.
        	int iscont = iscontinue(f,files[0]);
        	
        	long curProgress=0;
        	if(iscont==0)
        	{
        		m_cursize+=localSize;
        		System.out.println("已经上传过");
        		return UploadStatus.File_Exits;
        		
        	}else if(iscont==2)
        	{
        		System.out.println("重新上传");
        		curProgress=1;
        	}else{
        		curProgress=0;
        		System.out.println("继续上传");
        	}
            
            if(curProgress==0) 
            { 
                result=uploadFile(romotUpLoadePath, f, ftpClient, remoteSize); 
            } 
            else 
            { 
            	result=UploadStatus.Upload_From_Break_Failed;
            } 
            // Reached both when a resume failed and when a restart was chosen; a failed delete
            // stops with Delete_Remote_Faild.
            if(result == UploadStatus.Upload_From_Break_Failed) 
            { 
                if(!ftpClient.deleteFile(romotUpLoadePath)) 
                { 
                    return UploadStatus.Delete_Remote_Faild; 
                } 
                result = uploadFile(romotUpLoadePath, f, ftpClient, 0); 
            } 
        } 

        return result; 
    } 
    
    public void disconnect() throws IOException
    {
        if(ftpClient.isConnected()){ 
            ftpClient.disconnect(); 
        } 
    }

    /** 
     * 递归创建远程服务器目录 
     * @param remote 远程服务器文件绝对路径 
     * @param ftpClient FTPClient 对象 
     * @return 目录创建是否成功 
     * @throws IOException 
     */ 
    public UploadStatus CreateDirecroty(String remote, FTPClient ftpClient) throws IOException { 
        UploadStatus status = UploadStatus.Create_Directory_Success; 
        String directory = remote.substring(0, remote.lastIndexOf("/")+1); 
        if(!directory.equalsIgnoreCase("/") && !ftpClient.changeWorkingDirectory(getFtpString(directory))){ 
            //如果远程目录不存在，则递归创建远程服务器目录 
            int start=0; 
            int end = 0; 
            if(directory.startsWith("/")){ 
                start = 1; 
            } 
            end = directory.indexOf("/", start); 
            
            do{ 
                String subDirectory = getFtpString(remote.substring(start, end));
                if(!ftpClient.changeWorkingDirectory(subDirectory)){ 
                    if(ftpClient.makeDirectory(subDirectory)){ 
                        ftpClient.changeWorkingDirectory(subDirectory); 
                    }else { 
                        System.out.println("创建目录失败"); 
                        return UploadStatus.Create_Directory_Fail; 
                    } 
                } 
                
                start = end + 1; 
                end = directory.indexOf("/", start); 
                
                //检查所有目录是否创建完毕 
            }while(end>start); 
        } 
        return status; 
    } 
    
    /** 
     * 上传文件到服务器,新上传和断点续传 
     * @param remoteFile 远程文件名，在上传之前已经将服务器工作目录做了改变 
     * @param localFile 本地文件File句柄，绝对路径 
     * @param ftpClient FTPClient 引用 
     * @param remoteSize 远程已有大小，大于0时断点续传 
     * @return 
     * @throws IOException 
     */ 
    public UploadStatus uploadFile(String remoteFile,File localFile,FTPClient ftpClient,long remoteSize) throws IOException{ 
        //显示进度的上传 
        long step = Math.max(localFile.length() / 100, 1); 
        long process=0; 
        long localreadbytes = 0L; 
        RandomAccessFile raf = new RandomAccessFile(localFile,"r"); 

        remoteFile.indexOf('/');
        
        OutputStream out= null;
        
        remoteFile = getFtpString(remoteFile);
        out = ftpClient.appendFileStream(remoteFile); 

        // A null stream means the server refused the append; its reply text is printed and the
        // local file is closed.
        if(out==null){
        	String s1=ftpClient.getReplyString();
        	System.out.println(s1);
        	raf.close();
        	
            return UploadStatus.Upload_New_File_Failed; 
        } 
        
        // When resuming, the local file is read from the remote size onward, and progress starts
        // at that offset's percentage.
        if(remoteSize>0){ 
            ftpClient.setRestartOffset(remoteSize); 
            process=remoteSize /step; 
            raf.seek(remoteSize); 
            localreadbytes=remoteSize; 
        } 
        byte[] bytes = new byte[1024]; 
        int c; 
        try {
        while((c = raf.read(bytes))!= -1){ 
            out.write(bytes,0,c); 
            localreadbytes+=c; 
            // Reports only when the percentage changes to a multiple of 5, e.g. at 5, 10 and 15.
            if(localreadbytes / step != process){
                process=localreadbytes / step; 
                
                if(process % 5==0)
                {
		            System.out.println("上传进度:" + process);
		            setFileProgress((int)process);
                }
            } 
        } 
        } catch(IOException e) {
        	raf.close();
        	throw e;
        }
        out.flush(); 
        raf.close(); 
        out.close(); 
        setFileProgress(100);
        
        // Reads the server's final reply; its outcome chooses between the resume results and the
        // new-file results.
        boolean result =ftpClient.completePendingCommand(); 
        if(remoteSize>0){ 
            return result?UploadStatus.Upload_From_Break_Success:UploadStatus.Upload_From_Break_Failed; 
        }else { 
            return result?UploadStatus.Upload_New_File_Success:UploadStatus.Upload_New_File_Failed; 
        } 
    } 
    
    /**
     * Example: 15000 ms times 3 attempts gives 45000.
     */
    public int getTimeOut()
    {
    	return ConnnectTimeout*maxcount_connect;
    }

    public float getSpeed()
    {
		return m_speed;
    }
    
    
	//是否正在传输
	public boolean IsDownloading()
	{
		if(m_ftpState==TFtpState.ftpStart)
			return true;
		return false;
	}
   
	/**
	 * Watchdog bound to one worker. It wakes once a second and, while a timed call is open for
	 * more than 30 s, interrupts and drops the worker, disconnects, waits for the worker to end
	 * and drops the client. It then calls start() again unless a Cancel was set in the meantime.
	 */
	class FtpKeepThread extends Thread
    {
    	public Thread keepThread=null;
    	private int m_checkTimeoutState=0;//0,不检测，1：需要检测
    	private int m_keepTimeout =30000;//30秒上无数据重启
    	private long m_beginTick=0;//检测开始时间
    	
    	/**
    	 * 开始检测超时
    	 */
    	public void beginCheckTimeOut()
    	{
    		m_beginTick = new Date().getTime();
    		m_checkTimeoutState =1;
    	}
    	
    	/**
    	 * 结束检测超时
    	 */
    	public void endCheckTimeOut()
    	{
    		m_checkTimeoutState=0;
    	}
    	
    	public void run()
    	{
    		setName("ftpkeeper");
    		System.out.println("Start keep thread !");
    		
    		boolean bTimeout=false;
    		// Ends when the job is stopped, when its worker is replaced or nulled, or when a
    		// timeout is found.
    		while(!m_ftpIsStop && m_ftpThread==this.keepThread)
    		{
                if(m_checkTimeoutState ==1)
    			{
    				long newTick = new Date().getTime();
    				long timewait=newTick - m_beginTick;
    				// A negative wait, from the clock moving back, restarts the window instead of
    				// firing.
    				if(timewait<0)
    				{
    					m_beginTick =newTick;
    				}
    				else if(timewait>m_keepTimeout)
    				{
    					bTimeout =true;
    				}
    			}
    			
    			if(bTimeout)break;

    			try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		System.out.println("Exit keep thread !");
    		// Clears the shared reference only if no newer watchdog has replaced it.
    		if(m_ftpKeepThread==this)
    			m_ftpKeepThread=null;
    		
    		if(bTimeout)
    		{
    			System.out.println("FOUND FTP TIMEOUT !");
    			Thread oldThread = m_ftpThread;
    			if(m_ftpThread!=null)
    			{
    				m_ftpThread.interrupt();
    				m_ftpThread = null;
    			}
    			if(ftpClient!=null)
    			{
					try {
						ftpClient.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The old worker is waited for, so it never meets a null client.
					if(oldThread!=null)
					{
						try {
							oldThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
    				ftpClient=null;
    			}
    			
    			// A stop() while the old worker was waited for stands.
    			if(m_stateDown==DownloadState.Cancel)
    				return;
    			System.out.println("Restart FTP !");
    			// With m_ftpThread already null, start() does not try to stop the old worker
    			// again, and init() builds a new client.
    			FTP.this.start();
    		}
    	}
    	
    };
    
    /**
     * Time of the last stopClient; the worker waits 2 s before reconnecting when it is recent.
     */
    private long m_stopClientTick=0;
    
	/**
	 * Worker: makes connection attempts at most once per ConnnectTimeout+5000 ms, e.g. at 0, about
	 * 20 s and about 40 s with the defaults. It gives up with ConnectFail after maxcount_connect
	 * failures in a row. After a connection, a transfer that returns ends the loop whether it
	 * succeeded or not; an IOException is caught and the loop retries after the spacing.
	 */
	class FtpThread extends Thread
	{
		public void run()
		{
			setName("ftp");
			
			System.out.println("ftp tid="+android.os.Process.myTid());

			setFtpState(TFtpState.ftpStart);
			
			int maxcount_connect=FTP.this.maxcount_connect;
			int counter_connect=0;
			long tick_connect=0;
			
			boolean bok = false;

			while(!m_ftpIsStop && m_ftpThread==this)
			{
				long newTick=new Date().getTime();
				
				// Waits 2 s when a stopClient happened less than 2 s ago, so that the aborted
				// connection can close.
				if(m_stopClientTick!=0)
				{
					long wait=newTick-m_stopClientTick;
					if(wait<2000){
						try {
							Thread.sleep(2000);
							m_stopClientTick=newTick;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(tick_connect == 0 || (newTick-tick_connect)> ConnnectTimeout+5000){
					counter_connect++;
					boolean bConnectOk=true;
					if(connect()==false)
					{
						bConnectOk=false;
						if(counter_connect>=FTP.this.maxcount_connect)
						{
							setState(DownloadState.ConnectFail);
							break;
						}
					}
	
					if(bConnectOk)
					{
						boolean downok=false;
						// A successful connection resets the failure count, so the limit counts
						// consecutive failures.
						counter_connect=0;
						try{
							
							String szPath = m_ftpDestPath;
							if(m_ftpDestPath.charAt(0) !='/')
							{
								szPath=McSvrActivity.mcpath + "/" + m_ftpDestPath;
							}
							
							if((m_filetype & 1)==0)
							{
								downok = download(m_ftpSvrPath,szPath);
							}
							else
							{
								downok = downloadFile(m_ftpSvrPath,szPath);
							}
							
							if(downok){
								System.out.println("download end.");
								bok = true;
							}
	
							// Unless the job was stopped, a state still Recving or Null after the
							// transfer is turned into Error, then replaced by Ok when the transfer
							// returned true.
							if(!m_ftpIsStop)
							{
								if(m_stateDown==DownloadState.Recving || m_stateDown ==DownloadState.Null)
									setState(DownloadState.Error);
								
								disconnect();
								
								if(downok){//下载结束，
									setState(DownloadState.Ok);
								}
							}
							
							//没有异常的跳出
							break;
						}
						catch(IOException e)
						{
							System.out.println("FTP下载过程中出错："+e.getMessage());
	
							e.printStackTrace();
						}
					}
					
					tick_connect = newTick;
				}
				
				try {
					disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}//while
			
			// Only the still-registered worker publishes ftpOk or ftpFail and calls OnFtpEnd, so
			// workers replaced by start(), stop() or the watchdog end silently.
			if(m_ftpThread==this)
			{
				System.out.println("Ftp End = "+bok);
				setFtpState(bok?TFtpState.ftpOk:TFtpState.ftpFail);
				if(m_listener!=null){
					m_listener.OnFtpEnd(FTP.this, bok);
				}
				m_ftpThread=null;
			}

			System.out.println("ftp thread exit tid="+android.os.Process.myTid());
		}
	}
	
	//上传过程记录
	public enum UploadStatus { 
	      Create_Directory_Fail,        //远程服务器相应目录创建失败 
	      Create_Directory_Success,     //远程服务器闯将目录成功 
	      Upload_New_File_Success,      //上传新文件成功 
	      Upload_New_File_Failed,       //上传新文件失败 
	      File_Exits,                   //文件已经存在 
	      Remote_Bigger_Local,          //远程文件大于本地文件 
	      Upload_From_Break_Success,    //断点续传成功 
	      Upload_From_Break_Failed,     //断点续传失败 
	      Delete_Remote_Faild;          //删除远程文件失败 
	}
}
