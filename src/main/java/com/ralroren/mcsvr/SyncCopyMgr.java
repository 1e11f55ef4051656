/*
 * Copies a local directory tree to other boxes through a request/reply protocol in which the box
 * running sendFolderSync is the head (sender) and the others are members (receivers). The head
 * sends a create-directory request, then for each file a begin request and numbered data chunks,
 * blocking in waitNotify after each send. The member handlers answer each request; the head
 * handlers count the replies and wake the waiting sender through crCopy. The reply counters are
 * shared between the sending thread and the receive handlers, so resetNotify must run before every
 * request. mIsHead decides which side's handlers act.
 */
package com.ralroren.mcsvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncCopyMgr {

	/**
	 * Supplies the box number, the storage path, the UDP helper and the same-mode flags.
	 */
	McvPlayer mMcvPlayer = null;
	
	int mBoxno = 0;
	
	/**
	 * Set by Stop and cleared at the start of sendFolderSync; the wait loop and both copy loops
	 * check it to abort.
	 */
	boolean mIsStop = false;
	
	/**
	 * True only while sendFolderSync runs, including its error returns; the onRecv handlers use it
	 * to pick the head or member role.
	 */
	boolean mIsHead = false;
	
	private String mSyncCopy_Error = ""; //错误信息

	private int mSyncCopy_State = 0;
	
	/**
	 * Successful replies counted since the last resetNotify; isReplyOk compares it with the
	 * required count.
	 */
	private int mSyncCopy_BoxCount = 0; // 返回box计数
	
	/**
	 * Last nonzero tag from the directory replies; 3 and 5 get their own error messages.
	 */
	private int mSyncCopy_tag = 0;
	
	/**
	 * Begin replies with tag 2; reset in syncCopyFile, not in resetNotify.
	 */
	private int mSyncCopy_NotNeedCount = 0; // 不需要复制的box数量
	
	/**
	 * Sender address of the last directory request; member replies go there, so a member drops its
	 * replies until one has arrived.
	 */
	private String m_headIP = "";
	
	/**
	 * Monitor for waitNotify and the notify calls in the reply handlers.
	 */
	Object crCopy = new Object();
	
	int mState = 0; // 同步进度状态， 0：空闲, 1:进行中, 2:成功, 3:失败
	
	boolean mInSyncCopyFile = false;
	float mProgress = 0.0f;
	String mcpath;
	
	public SyncCopyMgr(McvPlayer player) {
		mMcvPlayer = player;
		mBoxno = mMcvPlayer.getBoxno();
		mcpath = McvPlayer.getMcpath();
	}
	
	/**
	 * In same mode, the data goes over the PC link when sendSameData reports success, and
	 * otherwise falls back to UDP. The head broadcasts on SYNC_PORT; a member unicasts to the head
	 * address it recorded.
	 */
	void senddata(byte[] buf, int len)
	{
		// same mode set by a PC link goes over that link; else the sync channel as in bind mode
		if ((mMcvPlayer.isheadSame() || mMcvPlayer.ismemberSame())
				&& McvPlayer.getMcsvr().sendSameData(buf, len))
			return;
		UDPHelper m_udp = mMcvPlayer.m_udp;
		if (m_udp == null)
			return;

		if (isHead()) {
			m_udp.broad(sync.SYNC_PORT, buf, len);
		}
		else
		{
			if (m_headIP.length() > 0)
				m_udp.send(m_headIP, sync.SYNC_PORT, buf, len);
		}
	}
	
	void setError(String msg)
	{
		sa.ps(msg);
		mSyncCopy_Error = msg;
	}
	String getError()
	{
		return mSyncCopy_Error;
	}
	
	/**
	 * Clears the counters before each request, so the waiter sees only replies to that request;
	 * the fail box number becomes -1.
	 */
	protected void resetNotify()
	{
		mSyncCopy_FailCount = 0;
		mSyncCopy_BoxCount = 0;
		mSyncCopy_FailBoxNo = -1;
		mSyncCopy_State = 1;
		mSyncCopy_tag = 0;
	}
	
	/**
	 * Same mode needs half the same-group boxes, rounded down but at least one: 5 boxes need 2,
	 * and 1 box needs 1. Otherwise the global minimum applies.
	 */
	protected boolean isReplyOk()
	{
		if (mMcvPlayer.isheadSame() || mMcvPlayer.ismemberSame())
		{
			// 至少需要一半的同组盒子回复
			int minBoxCount = McvPlayer.getMcsvr().getSameBoxCount() / 2;
			if (minBoxCount == 0)
				minBoxCount = 1;
			return mSyncCopy_BoxCount >= minBoxCount;
		}
		
		return mSyncCopy_BoxCount >= g.getMinSyncCount();
	}
	
	/**
	 * Loops because a notify can arrive before the threshold is met, and recomputes the time left
	 * from a fixed deadline. It returns on enough replies, any failure reply, Stop, timeout or
	 * interruption, so callers must check isReplyOk themselves.
	 */
	protected void waitNotify(int outtime)
	{
		long end = System.currentTimeMillis() + outtime;
		try {
			synchronized (crCopy) {
				long left = outtime;
				while (left > 0 && !isReplyOk() && mSyncCopy_FailCount == 0 && !mIsStop) {
					crCopy.wait(left);
					left = end - System.currentTimeMillis();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The 30 ms sleep gives the sending loop time to see the flag before the member-side output
	 * stream is closed.
	 */
	public void Stop()
	{
		mIsStop = true;
		synchronized (crCopy) {
			crCopy.notifyAll();
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (output != null) {
			McFileUtils.closefile(output);
		}
	}
	
	/**
	 * Head entry point. It returns false when the source is missing, too few boxes reply to the
	 * first directory round, or any box returns a nonzero tag. The speed log divides bytes by
	 * milliseconds, which gives roughly KB/s.
	 */
	public boolean sendFolderSync(String localpath, String dstpath,
			McFileUtils.CopyListener listener, long mcvsize, int delflag)
	{
		sa.ps("d9:c0 send copy %s (%dM)", dstpath, mcvsize / 1000000);
		// 检查源目录是否存在
		if (!McFileUtils.IsExists(localpath))
		{
			return false;
		}
		long dt = sa.GetTickCount();
		mIsHead = true;
		mIsStop = false;
		
		// 1. 创建根目录
		
		resetNotify();
		// Only this round carries mcvsize and delflag, so members check disk space, and may free
		// it, before anything is written.
		sendSyncCopyDir(0, dstpath, mcvsize, delflag);
		waitNotify(3000);
		
		if (!isReplyOk())
		{
			sa.ps("create new dir failed!!! " + dstpath);
			setError(sa.en2("盒子通讯异常", "Box transfer error."));
			mIsHead = false;
			return false;
		}
		if (mSyncCopy_tag != 0)
		{
			if (mSyncCopy_tag == 5) {
				setError(sa.en2("有盒子磁盘已满", "Found a box Insufficient disk"));
			}
			else
			if (mSyncCopy_tag == 3)
			{
				setError(sa.en2("有盒子版本不一致", "Found box not same version"));
			}
			else
			{
				setError(sa.en2("无法复制，有异常", "Found Copy Error"));
			}
			mIsHead = false;
			return false;
		}
		
		boolean ret = sendFolderSync1(localpath, dstpath, listener);
		if (listener != null) {
			listener.onCopyEnd(ret ? 0 : (-1));
			long dt1 = sa.GetTickCount();
			sa.ps("sync copydir dt=%dms speed= %dk/s", (dt1-dt), mcvsize / (dt1-dt));
		}
		
		mIsHead = false;
		return ret;
	}
	
	/**
	 * Sends the directory again with size 0, so members skip the space check, then walks the
	 * entries depth-first. Files go through syncCopyFile and subdirectories recurse. It stops at
	 * the first failure or when mIsStop is set.
	 */
	private boolean sendFolderSync1(String localpath, String dstpath, McFileUtils.CopyListener listener)
	{
		resetNotify();
		sendSyncCopyDir(0, dstpath, 0, 0);
		waitNotify(3000);
		
		if (!isReplyOk())
		{
			sa.ps("create new dir failed: " +dstpath);
			setError(sa.en2("盒子通讯异常2", "Box transfer error. 2"));
			
			return false;
		}
		
		// 2. 创建子目录和文件
		String fullpath = "";
		String notepath = "";
		File file = new File(localpath);
		String[] fileNames = file.list();
		for (int i = 0; i < fileNames.length; i++) {
			if (mIsStop)
				return false;
            if (localpath.endsWith(File.separator)) {
            	fullpath = localpath + fileNames[i];
            } else {
            	fullpath = localpath + File.separator + fileNames[i];
            }
            file = new File(fullpath);
            // Destination paths always use "/", whatever the local separator is.
            notepath = dstpath + "/" + file.getName().toString();
            if (file.isFile())
            {
            	if (!syncCopyFile(fullpath, notepath, listener))
            		return false;
            }
            if (file.isDirectory())
            {
            	if (!sendFolderSync1(localpath + "/" +fileNames[i], dstpath + "/" + fileNames[i], listener))
            		return false;
            }
        }
		
		return true;
	}

	
	public int getState()
	{
		return mState;
	}
	
	/**
	 * Asks the members whether they need the file, then streams it in numbered chunks starting at
	 * 0, then sends an end marker. mState is 1 while copying, 2 on success or skip, and 3 on
	 * failure. Any failure reply aborts at once. A shortfall with no failure reply resends the
	 * same chunk up to 5 times, 20 ms apart.
	 */
	public boolean syncCopyFile(String localfilepath, String dstfilepath, McFileUtils.CopyListener listener)
	{
	    // 检查源文件是否存在
		File file = new File(localfilepath);
		if (!file.isFile()) {
			return false;
		}
		resetNotify();
		mSyncCopy_NotNeedCount = 0;
		sendSyncCopyFileBegin(0, localfilepath, dstfilepath, file.lastModified());
		waitNotify(1000);
		
		if (!isReplyOk())
		{
			setError(sa.en2("盒子通讯异常3", "Box transfer error.3"));
			mState = 3;
			return false;
		}
		// Uses the player's minimum, not isReplyOk's rule: with a minimum of 2, two "not needed"
		// replies skip the file, and its full length is still reported to the listener.
		if (mSyncCopy_NotNeedCount >= mMcvPlayer.getMinSyncCount())
		{
			sa.ps("step:" +dstfilepath);
			
			if (listener != null) {
				listener.onWriteSize(file.length());
			}			
			mState = 2;
			return true;
		}
		System.out.println("d9:copy " + file);
		mInSyncCopyFile = true;
		
		mState = 1;
        FileInputStream fis = null;
        int readcount = 0;
        int fileno = 0;
        int totalWrite = 0;
        try {
            fis = new FileInputStream(file);
            // 32 << 10 = 32768-byte chunks.
            byte[] buff = new byte[32 << 10];
            
            while ((readcount = fis.read(buff)) != -1) {
            	if (mIsStop)
            	{
            		fis.close();
            		mState = 3;
            		return false;
            	}
            	// Reset for each chunk, so the count covers only this chunk's acknowledgements.
            	resetNotify();
            	sendSyncCopyFileData(0, fileno, buff, 0, readcount);
            	waitNotify(300);
            	if (!isReplyOk())
            	{
            		if (mSyncCopy_FailCount > 0)
            		{
            			setError(sa.en2("盒子异常:", "Box error:")
            					+ g.getSyncBoxIP(mSyncCopy_FailBoxNo));
            			fis.close();
            			mState = 3;
            			return false;
            		}
            		
            		// repeat send
            		boolean bSendOk = false;
            		// A resend keeps the same fileno; a member that already wrote it only
            		// acknowledges the repeat, so the data is not written twice.
            		for (int cs = 0; cs < 5; cs++)
            		{
            			sa.ps("d9: repeat send data ! %d no=%d reply=%d/%d",
            					cs, fileno, mSyncCopy_BoxCount, g.getSyncCount());
            			Thread.sleep(20);
            			resetNotify();
                    	sendSyncCopyFileData(0, fileno, buff, 0, readcount);
                    	waitNotify(300);
                    	if (isReplyOk())
                    	{
                    		sa.ps("d9:repeat send ok");
                    		bSendOk = true;
                    		break;
                    	}
            		}
            		if (!bSendOk)
            		{
                		setError(sa.en2("盒子通讯异常4",
                				"Box transfer error.3"));
            			fis.close();
            			mState = 3;
                		return false;
            		}
            	}
            	fileno++;
            	totalWrite += readcount;
            	// Progress is reported in batches of more than 500000 bytes; the remainder is
            	// reported after the end marker.
            	if (listener != null && totalWrite > 500000) {
    				listener.onWriteSize(totalWrite);
    				totalWrite = 0;
    			}
            } // while end
            
            fis.close();
            resetNotify();
        	// The end marker carries fileno, the chunk count, which equals the member's lastno +
        	// 1; for an empty file it is 0, which always passes the sequence check.
        	sendSyncCopyFileData(2, fileno, null, 0, 0);
        	waitNotify(300);
        	if (!isReplyOk())
        	{
                setError(sa.en2("盒子通讯异常6", "Box transfer error.6"));
    			fis.close();
    			mState = 3;
        		return false;
        	}
        	
        	if (totalWrite > 0 && listener != null) {
        		listener.onWriteSize(totalWrite);
        	}
        	
			mState = 2;
			return true;
        } catch (Exception e) {
        	mState = 3;
            System.out.println("copy dir error !");
            e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }finally
        {
        	mInSyncCopyFile = false;
        }
        return false;
	}
	
	public float getProgress()
	{
		return mProgress;
	}
		
	/*
	 * 一.创建目录
	 * [cmd:7020] 回复tag: 0:成功, 3:版本不一致, 5:磁盘空间不足
	 */
	
	public void sendSyncCopyDir(int tag, String newpath, long mcvsize, int delold)
	{
		// A member compares vertag with 261 and replies 3 when they differ.
		sa.ps("d9:[%d] send copy dir %s", g.getFrameNo(), newpath);
		sync.TCM_SyncCopyDir pack = new sync.TCM_SyncCopyDir();
		pack.head.len = pack.length();
		pack.head.cmd = sync.CM_SyncCopyDir;
		pack.tag = tag;
		pack.boxno = g.getBoxNo();
		pack.vertag = 261;
		pack.newpath = newpath;
		pack.mcvsize = mcvsize;
		pack.delold = delold;
		
		byte[] buf = BufMgr.getSendBuf();
		pack.CopyToBuf_C(buf, 0);
		senddata(buf, pack.head.len);
	}
	
	/**
	 * Member side: records the sender as the head and replies 0, 3 or 5. It needs mcvsize +
	 * 10,000,000 bytes free: an mcvsize of 50,000,000 needs more than 60,000,000 available. If
	 * delold is set, it deletes the mcv files and checks again. The directory is created only when
	 * the reply is 0.
	 */
	public void onRecvSyncCopyDir(byte[] buf, int len, String recvip)
	{
		if (isHead())
			return;
		m_headIP = recvip;
		sync.TCM_SyncCopyDir pack = new sync.TCM_SyncCopyDir();
		pack.getFromBuf(buf, len);
		sa.dbg("d9:c1 recv copydir %s tag=",  recvip, pack.tag);
		
		int rettag = 0;
		if (pack.vertag != 261)
		{
			rettag = 3;
		}
		else if (pack.mcvsize != 0)
		{
			long size = McFileUtils.getAvailaleSize(mcpath);
			if (pack.mcvsize + 10000000L > size)
			{
				if (pack.delold != 0)
				{
					sa.ps("del all mcv !!!!");
					McFileUtils.delAllMcv(mcpath, "demo1");
					size = McFileUtils.getAvailaleSize(mcpath);
					if (pack.mcvsize + 10000000L < size)
					{
						
					}
					else
						rettag = 5;
				}
				else
					rettag = 5;
			}
		}
		sa.ps("d9:mbr recv copy dir %s  tag=%d",  pack.newpath, rettag);
		if (rettag == 0) {
			File file = new File(pack.newpath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		
		sync.TSM_SyncCopyDir repPack = new sync.TSM_SyncCopyDir();
		repPack.head.len = repPack.length();
		repPack.head.cmd = sync.SM_SyncCopyDir;
		repPack.tag = rettag;
		repPack.boxno = mBoxno;
		
		buf = BufMgr.getSendBuf();
		repPack.CopyToBuf_C(buf, 0);
		senddata(buf, repPack.head.len);
	}
	
	/**
	 * Head side: counts every reply, whatever its tag, keeps the last nonzero tag and wakes the
	 * sender once the threshold is met.
	 */
	public void onRecvSmSyncCopyDir(byte[] buf, int len)
	{
		if (!isHead())
			return;
		
		sync.TSM_SyncCopyDir pack = new sync.TSM_SyncCopyDir();
		pack.getFromBuf(buf, len);
		sa.ps("d9:head recv[%d] sm copydir tag=%d mincount=%d", pack.boxno, pack.tag, g.getMinSyncCount());
		
		synchronized (this) {
			sa.ps("d9:d2");
			mSyncCopy_BoxCount++;
			if (pack.tag != 0)
				mSyncCopy_tag = pack.tag;
			if (isReplyOk())
			{
				synchronized (crCopy) {
					crCopy.notify();
				}
			}
		}
	}
	/*
	 * 二.传送文件
	 * [cmd:7022][tag][boxno][string:file][size][modify]
	 * 回复tag: 0:需要复制, 1:出错, 2:不需要复制
	 */
	
	public void sendSyncCopyFileBegin(int tag, String srcfilepath, String desFileName, long modify)
	{
		sa.ps("d9:send copyfile begin:%s edit:%d", desFileName, modify);
		sync.TCM_SyncCopyFileBegin pack = new sync.TCM_SyncCopyFileBegin();
		pack.head.len = pack.length();
		pack.head.cmd = sync.CM_SyncCopyFileBegin;
		pack.tag = tag;
		pack.boxno = g.getBoxNo();
		pack.file = desFileName;
		pack.size = McFileUtils.getFileSize(srcfilepath);
		pack.lastModified = modify;
		
		byte[] buf = BufMgr.getSendBuf();
		pack.CopyToBuf_C(buf, 0);
		senddata(buf, pack.head.len);
	}
	
	/**
	 * Member side: replies 2 when an existing file has the same size and sa.isDataFile rejects its
	 * name; modification times are not compared. Otherwise it closes any previous stream, opens a
	 * new one and sets lastno to -1 so chunk 0 is accepted, replying 1 if the open fails.
	 */
	public void onRecvSyncCopyFileBegin(byte[] buf, int len)
	{
		if (isHead())
			return;
		sync.TCM_SyncCopyFileBegin pack = new sync.TCM_SyncCopyFileBegin();
		pack.getFromBuf(buf, len);
		
		int retTag = 0;
		File file = new File(pack.file);
		
		// 判断是否相同，相同则不需要复制
		if (file.exists() && file.length() == pack.size &&
				!sa.isDataFile(pack.file) )
		{
			retTag = 2;
		}
		out_lastModified = pack.lastModified;
		if (retTag == 0) {
			// 创建新文件
			if (output != null)
				McFileUtils.closefile(output);
			try {
				outfile = new File(pack.file);
				output = new FileOutputStream(outfile);
				
				outsize = pack.size;
				lastno = -1;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				retTag = 1;
			}
		}
		sa.ps("d9:recv head copyfile begin:%s ,tag=%d", pack.file, retTag);
		
		sync.TSM_SyncCopyFileBegin repPack = new sync.TSM_SyncCopyFileBegin();
		repPack.head.len = repPack.length();
		repPack.head.cmd = sync.SM_SyncCopyFileBegin;
		repPack.tag = retTag;
		repPack.boxno = mBoxno;
		
		buf = BufMgr.getSendBuf();
		repPack.CopyToBuf_C(buf, 0);
		senddata(buf, repPack.head.len);
	}
	
	/**
	 * Every reply counts toward the threshold, including tag 1; tag 2 also counts as "not needed".
	 */
	public void onRecvSmSyncCopyFileBegin(byte[] buf, int len)
	{
		if (!isHead())
			return;
		
		sync.TSM_SyncCopyFileBegin pack = new sync.TSM_SyncCopyFileBegin();
		pack.getFromBuf(buf, len);
		
		synchronized (this) {
			mSyncCopy_BoxCount++;
			if (pack.tag == 2)
				mSyncCopy_NotNeedCount++;
			if (isReplyOk())
			{
				synchronized (crCopy) {
					crCopy.notify();
				}
			}
		}
	}
	
	/*
	 * 三.传送文件数据
	 * [cmd:7024][tag][boxno][no][长度][数据]
	 * tag: 2:结束, 0:继续
	 */
	public void sendSyncCopyFileData(int tag, int no, byte[] data, int offset, int len)
	{
		// The header length covers the fixed part plus the payload, which is copied right after
		// the serialized header into the shared send buffer.
		sa.dbg("d9:c2 send copyfile data[%d] len=%d", no, len);
		sync.TCM_SyncCopyFileData pack = new sync.TCM_SyncCopyFileData();
		pack.head.len = pack.length() + len;
		pack.head.cmd = sync.CM_SyncCopyFileData;
		pack.tag = tag;
		pack.boxno = g.getBoxNo();
		pack.no = no;
		pack.datalen = len;
		
		
		byte[] buf = BufMgr.getSendBuf();
		int headLen = pack.CopyToBuf_C(buf, 0);
		if (len > 0)
			System.arraycopy(data, offset, buf, headLen, len);
		senddata(buf, pack.head.len);
	}
	
	private FileOutputStream output = null;
	private File outfile = null;
	private int lastno = -1;
	private long outsize = 0;
	private long out_lastModified = 0;
	
	/**
	 * Member side: replies 1 when no file is open or a write fails, and 0 for a repeat of the last
	 * number, without writing it. A gap gets 2. With lastno at 4, chunk 4 is only acknowledged, 5
	 * is written and 6 is refused. Tag bit 2 ends the file.
	 */
	public void onRecvSyncCopyFileData(byte[] buf, int len)
	{
		if (isHead())
			return;
		sync.TCM_SyncCopyFileData pack = new sync.TCM_SyncCopyFileData();
		int headLen = pack.getFromBuf(buf, len);
		sa.dbg("d9:c2 recv copyfile data[%d] len=%d", pack.no, pack.datalen);
		if (output == null)
		{
			sendSmSyncCopyFileData(1);
			return;
		}
		if (pack.no == lastno)
		{
			sendSmSyncCopyFileData(0); //重复调用的命令，包号凑的很巧
			return;
		}
		if (pack.no > 0 && lastno + 1 != pack.no)
		{
			sa.ps("Bad data synccopy tag=2 no=%d lastno=%d", pack.no, lastno);
			sendSmSyncCopyFileData(2);
			return;
		}
		
		lastno = pack.no;
		
		if (pack.datalen > 0) {
			try {
				output.write(buf, headLen, pack.datalen);
			} catch (IOException e) {
				e.printStackTrace();
				sendSmSyncCopyFileData(1);
				return;
			}
		}
		if ((pack.tag & 2) != 0)
		{
			sa.ps("copy end.");
			McFileUtils.closefile(output);
			output = null;
			String edit = outfile.getPath();
			// The modification time is set after the stream is closed, so no later write changes
			// it.
			if (outfile != null && out_lastModified != 0)
			{
				outfile.setLastModified(out_lastModified);
			}
			if (outfile != null && outfile.length() != outsize)
			{
				sa.ps("FOUND BAD FILE :%s out=%d file=%d ",
						outfile.getName(), outsize, outfile.length());
			}
			outfile = null;
			sa.ps("d9:file edit %d", new File(edit).lastModified());
		}
		sendSmSyncCopyFileData(0);
	}
	
	/**
	 * Tag 0 acknowledges; any other value reports an error to the head and is logged here.
	 */
	public void sendSmSyncCopyFileData(int tag)
	{
		sync.TSM_SyncCopyFileData pack = new sync.TSM_SyncCopyFileData();
		pack.head.len = pack.length();
		pack.head.cmd = sync.SM_SyncCopyFileData;
		pack.tag = tag;
		pack.boxno = mBoxno;
		
		byte[] buf = BufMgr.getSendBuf();
		pack.CopyToBuf_C(buf, 0);
		senddata(buf, pack.head.len);
		if (tag != 0)
			sa.ps("d9: bad synccopy tag= " + tag);
	}
	
	/**
	 * Any failure ends waitNotify early; the box number gives the IP address shown in the error
	 * message.
	 */
	private int mSyncCopy_FailCount = 0;
	private int mSyncCopy_FailBoxNo = 0;
	
	/**
	 * Tag 0 counts as an acknowledgement. Any other tag counts as a failure and wakes the sender
	 * at once, whatever the reply count.
	 */
	public void onRecvSmSyncCopyFileData(byte[] buf, int len)
	{
		if (!isHead())
			return;
		sync.TSM_SyncCopyFileData pack = new sync.TSM_SyncCopyFileData();
		pack.getFromBuf(buf, len);
		sa.dbg("d9:c3 recv [%d] sm copydata tag=%d", pack.boxno, pack.tag);
		if (pack.tag == 0) {
			synchronized (this) {
				mSyncCopy_BoxCount++;
				if (isReplyOk())
				{
					synchronized (crCopy) {
						crCopy.notify();
					}
				}
			}
		}
		else
		{
			sa.ps("d9: Found bad error tag=%d boxno=%d box=%s",
					pack.tag, pack.boxno, g.getSyncBoxIP(pack.boxno));
			synchronized (this) {
				mSyncCopy_FailCount++;
				mSyncCopy_FailBoxNo = pack.boxno;
				synchronized (crCopy) {
					crCopy.notify();
				}
			}	
		}
	}
	
	public boolean isHead()
	{
		return mIsHead;
	}
}
