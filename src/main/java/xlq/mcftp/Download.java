/*
 * Runs a queue of object downloads from an OSS bucket on one background thread. Callers queue
 * object ids with addDownloadFile, then startDownload starts a DownloadThread. That thread sums
 * the sizes through mgr, walks the list by m_fileno and hands each entry to DownloadItem, which
 * recurses through directories via DownloadDir and ends in DownloadFile1. Files under 10 MiB
 * stream in one request; larger ones are fetched in 100 MiB ranges into a resumable temp file. The
 * worker writes m_curGetSize, m_downAllGetSize and m_state for the progress getters, and polls
 * m_IsStop, set by Stop, between reads.
 */
package xlq.mcftp;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.Range;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

//--------------------------------------------
// McFtp 下载
//--------------------------------------------

public class Download implements IMcFtpDownload {
	/**
	 * Source of the OSS client, bucket and STS info used by every request.
	 */
	McFtp mMcFtp = null;

	// 单线程(在线程中下载)
	boolean m_IsRunning;
	/**
	 * Set by Stop and polled by the worker loops between reads; a stop leaves partial data and
	 * makes the current transfer return false.
	 */
	boolean m_IsStop; // 是否停止标志
	/**
	 * Filled once per run by calcAllSize before the first file starts.
	 */
	long m_downAllSize; // 总计字节
	/**
	 * Bytes of files already finished or skipped as up to date; the file in progress is counted
	 * separately in m_curGetSize.
	 */
	long m_downAllGetSize; // 已经下载了多少字节

	// downfile list
	public class TDownloadFile {
		String szObjid;
		String szDestFile;
		long size;
		int crc;

		TDownloadFile() {
			szObjid = "";
			szDestFile = "";
			size = 0;
			crc = 0;
		}

	}

	public class TMultDownloadInfo {
		String objid; // objid
		String file; // save path
		long file_pos; // 当前位置
		int tag; // 块标记
		int objcrc; // 需要校验时，保存当前需要的crc
		long objsize; // 需要校验时，保存当前需要的大小
	}

	/**
	 * Queue of requested objects in download order; add, clear and indexed reads lock on the list
	 * itself.
	 */
	ArrayList<TDownloadFile> m_downloadList = new ArrayList<TDownloadFile>();
	ArrayList<TMultDownloadInfo> m_rec_downloadfile = new ArrayList<TMultDownloadInfo>(); // 多线程文件下载记录列表

	/**
	 * Takes the manager from the McFtp.getMcFtp() instance, not from pMcFtp, and resets all
	 * counters through OnInit.
	 */
	public Download(McFtp pMcFtp) {
		mMcFtp = pMcFtp;
		mgr = McFtp.getMcFtp().GetFtpMgr();
		m_IsRunning = false;
		OnInit();
	}

	public void clearDownload() {
		if (m_IsRunning)
			Stop();
		// Waits for the worker to finish before clearing, except when called on the worker itself,
		// where join would never return.
		if (mThread != null && mThread != Thread.currentThread()) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (m_downloadList) {
			m_downloadList.clear();
		}
	}

	void printLine(String s) {
		System.out.println(s);
	}

	/**
	 * Rejects null, empty or rooted ids such as "/a.txt", and prefixes the room path to ids that
	 * fail checkRoom. A null destination becomes empty, so DownloadItem later builds the path from
	 * the save path.
	 */
	public boolean addDownloadFile(String szObjid, String szDestFile) {
		if (szObjid == null || szObjid.length() == 0 || szObjid.charAt(0) == '\\'
				|| szObjid.charAt(0) == '/') {
			// Error from obj
			printLine("Error from obj");
			return false;
		}

		if (!osh.checkRoom(szObjid)) {
			szObjid = osh.getRoomPath() + szObjid;
		}

		TDownloadFile d = new TDownloadFile();
		d.szObjid = szObjid;
		if (szDestFile == null)
			d.szDestFile = "";
		else
			d.szDestFile = szDestFile;
		synchronized (m_downloadList) {
			m_downloadList.add(d);
		}

		return true;
	}

	public int startDownload(String szSavePath) {
		return startDownload(szSavePath, TMcFtpDownFailMode.DownFail_Exit);
	}

	public long getDownloadAllSize() {
		return m_downAllSize;
	}

	public long getDownloadAllGetSize() {
		// Finished bytes plus the bytes read so far of the file in progress.
		return m_downAllGetSize + m_curGetSize;
	}

	public int getDownloadAllFileCount() {
		return m_downloadList.size();
	}

	int m_fileno; // 当前个数

	public int getDownloadFileIndex() {
		return m_fileno;
	}

	String m_curDestFile;

	public String getDownloadFile() {
		return m_curDestFile;
	}

	public String getDownloadFile(int index) {
		synchronized (m_downloadList) {
			if (index >= 0 && index < m_downloadList.size()) {
				return m_downloadList.get(index).szObjid;
			}
		}
		return "";
	}

	TMcFtpDownState m_state; // 当前状态

	public TMcFtpDownState getDownloadState() {
		return m_state;
	}

	/**
	 * Percentage of the current file from 0 to 100, returning 0 before a size is known.
	 */
	public float getDownloadFileProgress() {
		double p = m_curGetSize;
		double s = m_curFileSize;
		if (s == 0) {
			return 0.0f;
		}
		return (float) (p * 100 / s);
	}

	public float getDownloadProgress() {
		long getsz = getDownloadAllGetSize();
		long sz = getDownloadAllSize();
		if (sz == 0) {
			return 0.0f;
		}
		// Integer division truncates to tenths: 1234 of 5000 bytes gives 1234000 / 5000 = 246,
		// then 24.6.
		float jd = (float) (getsz * 1000 / sz) * 0.1f;
		System.out.println(String.format("sz=%d all=%d jd=%f", getsz, sz, jd));
		return jd;
	}

	float m_DownloadProgress; // 下载进度

	float m_DownloadSpeedKB; // 下载速度

	public float getDownloadSpeedKB() {
		return m_DownloadSpeedKB;
	}

	/**
	 * Linear scan returning the first matching index or -1; it reads the list without taking the
	 * lock.
	 */
	public int FindDownloadFile(String szObjid) {
		for (int i = 0; i < m_downloadList.size(); i++) {
			if (m_downloadList.get(i).szObjid.equals(szObjid)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 if a run is active and -3 without STS info. Returns -4 if the save directory
	 * neither exists nor can be created, otherwise 0 after starting the worker.
	 */
	public int startDownload(String szSavePath, TMcFtpDownFailMode nFailMode) {
		if (m_IsRunning)
			return -1;
		if (mMcFtp.getSTS() == null) {
			return -3;
		}

		// Resets counters from the previous run; the queued list is kept.
		OnInit();

		m_szSavePath = szSavePath;
		if (m_szSavePath != null) {
			McFileUtils.pather(m_szSavePath);

			if (!McFileUtils.IsExists(m_szSavePath)
					&& !McFileUtils.CheckDir(m_szSavePath)) {
				return -4;
			}
			McFileUtils.unpather(m_szSavePath);
		}
		m_failmode = nFailMode;

		m_IsStop = false;
		m_IsRunning = true;
		mThread = new DownloadThread();
		mThread.start();

		return 0;
	}

	/**
	 * Cancel is written after Stop has already signalled the worker.
	 */
	public void stopDownload() {
		Stop();
		m_state = TMcFtpDownState.mcDown_Cancel;
	}

	public String getDownloadSavePath() {
		return m_szSavePath;
	}

	// -----------------------------------------------------------------------------------------
	long m_curFileSize; // 当前下载文件字节数
	long m_curGetSize; // 当前已下载的文件字节数
	long m_curBeginSize; // 续传的起始位置。
	long m_curBeginTick; // 当前开始的时间tick

	TMcFtpDownFailMode m_failmode; // 失败时的应对方式

	String m_szSavePath; // 下载的保存路径

	/**
	 * Streams the whole object into psz_filename in one request, truncating any existing file.
	 * Returns true only when the stream reached its end; a stop or any exception returns false and
	 * leaves a partial file.
	 */
	protected boolean get_object_to_file_sts(String psz_filename,
			String psz_objectkey) {
		m_curGetSize = 0;
		OSSClient client = mMcFtp.getClient();

		boolean result = false;

		if (null == client) {
			return false;
		}

		GetObjectRequest get = new GetObjectRequest(mMcFtp.getBucket(),
				psz_objectkey);

		File downloadedFile = new File(psz_filename);

		FileOutputStream fos = null;
		InputStream is = null;
		try {
			fos = new FileOutputStream(downloadedFile);
			GetObjectResult getResult = client.getObject(get);
			if (getResult != null) {
				is = getResult.getObjectContent();
				byte[] buffer = new byte[8192];
				int len = 0;
				int i = 0;
				long pos = 0;
				long _jiange = 0;
				long curtick = new Date().getTime();

				while (true) {
					if (m_IsStop)
						break;
					len = is.read(buffer);
					if (len < 0)
						break;
					i++;
					pos += len;
					_jiange += len;
					// m_curGetSize tracks this file's bytes for the progress getters.
					m_curGetSize = pos;

					fos.write(buffer, 0, len);
					// Every 100 reads the speed is resampled, but only once more than a second has
					// passed.
					if ((i % 100) == 0) {
						long t = new Date().getTime();
						long jiange = t - curtick;
						if (jiange > 1000) {
							// Bytes per millisecond equals kilobytes (1000 bytes) per second:
							// 3,000,000 bytes over 1500 ms gives 2000.
							m_DownloadSpeedKB = _jiange / jiange;
							curtick = t;
							_jiange = 0;
						}
						printProgress();
					}
				}
				is.close();
				fos.close();
				System.out.println("downsize=" + pos);
				printProgress();
				// len is negative only when the loop ended at end of stream rather than on a stop.
				result = len < 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// 分片下载
	boolean get_object_to_file_part(String psz_filename,
			String psz_objectkey, long objcrc, long objsize) {

		// The temp file is named from the expected CRC, for example name.00001A2B.tmp for CRC
		// 0x1A2B, so a later call for the same object can resume it.
		String tmpfname = String.format("%s.%08X.tmp", psz_filename, objcrc);
		FileOutputStream fos = null;
		boolean isips = false; // 是否续传
		long filebegin = 0;

		// A shorter temp file is appended to from its current length, and one of exactly objsize
		// is just renamed. A larger one falls through and is overwritten from byte 0.
		if (McFileUtils.IsExists(tmpfname)) {
			long ll = McFileUtils.getFileSize(tmpfname);
			if (ll < objsize) {
				filebegin = ll;
				isips = true;
			} else if (ll == objsize) {
				// 已经有缓存文件，直接改名后返回
				McFileUtils.rename(tmpfname, psz_filename);
				return true;
			}
		}

		OSSClient client = mMcFtp.getClient();

		if (null == client) {
			return false;
		}

		GetObjectRequest get = new GetObjectRequest(mMcFtp.getBucket(),
				psz_objectkey);

		File downloadedFile = new File(psz_filename);

		try {
			if (isips) {
				fos = new FileOutputStream(tmpfname, true);
			} else {
				fos = new FileOutputStream(tmpfname);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// 所有分块都已下载完成
		boolean _allok = false;
		InputStream is = null;

		try {
			// Each request covers at most 100 MiB. Range ends are inclusive, so 250 MiB gives the
			// ranges 0..100Mi-1, 100Mi..200Mi-1 and 200Mi..250Mi-1.
			long getsize = 100 * 1024 * 1024; // 每块100M

			while (!m_IsStop) {
				long endsize = filebegin + getsize;
				if (endsize > objsize)
					endsize = objsize;

				// Restarting the count from filebegin makes progress include the bytes already in
				// the temp file.
				m_curGetSize = filebegin;
				// 设定读取位置
				get.setRange(new Range(filebegin, (endsize - 1)));

				GetObjectResult getResult = client.getObject(get);
				is = getResult.getObjectContent();
				byte[] buffer = new byte[8192];
				int len = 0;
				int i = 0;

				long pos = 0;
				long curtick = new Date().getTime();
				long _jiange = 0;

				while (true) {
					if (m_IsStop)
						break;
					len = is.read(buffer);
					i++;
					if (len < 0)
						break;

					_jiange += len;
					pos += len;
					m_curGetSize += len;

					fos.write(buffer, 0, len);

					if (m_curGetSize > 1000 * 1000) {
						debug1 = 1;
					}

					if ((i % 100) == 0) {
						long t = new Date().getTime();
						long jiange = t - curtick;
						if (jiange > 1000) {
							m_DownloadSpeedKB = _jiange / jiange;
							curtick = t;
							_jiange = 0;
						}
						printProgress();
					}
				}
				is.close();
				is = null;

				System.out.println("downsize=" + pos);
				if (m_IsStop)
					break;

				// Only a range ending at objsize marks completion; a stop exits with _allok false
				// and keeps the temp file for resuming.
				if (endsize < objsize) {
					filebegin = endsize;
				} else {
					_allok = true;
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			fos.close(); // 马上关闭
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The rename comes after the output stream is closed, so the final name appears only for a
		// completed file.
		if (_allok) {
			printProgress();
			McFileUtils.rename(tmpfname, psz_filename);
		}

		return _allok;
	}

	// --------------------------------------------
	// 内用函数
	long calcAllSize() {
		long res = 0;
		for (int i = 0; i < m_downloadList.size(); i++) {
			TDownloadFile d;
			// Each element is fetched under the lock and rechecked against the current size, so a
			// concurrent clear ends the loop instead of throwing.
			synchronized (m_downloadList) {
				if (i >= m_downloadList.size())
					break;
				d = m_downloadList.get(i);
			}
			res += mgr.getObjectSize(d.szObjid);
		}
		return res;
	}

	/**
	 * Called by the constructor and by each startDownload; clears per-run counters and the save
	 * path but not the download list.
	 */
	void OnInit() {
		m_IsRunning = false;
		m_IsStop = false;
		m_downAllGetSize = 0;
		m_state = TMcFtpDownState.mcDown_Null;
		m_fileno = -1;
		m_DownloadProgress = 0;
		m_DownloadSpeedKB = 0;

		m_curGetSize = 0;
		m_curFileSize = 0;
		m_curBeginSize = 0;

		m_failmode = TMcFtpDownFailMode.DownFail_Exit;
		m_szSavePath = "";
		m_curDestFile = "";
		m_curObjFile = "";

		m_downAllSize = 0;
		m_downAllGetSize = 0;
	}

	/**
	 * Signals the worker, waits 50 ms for it to notice, then interrupts it and marks the run as
	 * not running.
	 */
	void Stop() {
		if (!m_IsRunning)
			return;

		m_IsStop = true; // 通知停止

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (m_IsRunning) {
			if (mThread != null) {
				mThread.interrupt();
			}
			m_IsRunning = false;
		}
	}

	/**
	 * A directory entry goes to its own destination or to the save path. A file with no
	 * destination goes to the save path joined to the object's name with no separator added.
	 */
	boolean DownloadItem(int index) {
		if (McFtp.getMcFtp().getSTS() == null) {
			return false;
		}

		boolean result = false;

		TDownloadFile d = null;
		synchronized (m_downloadList) {
			if (index >= 0 && index < m_downloadList.size())
				d = m_downloadList.get(index);
		}
		if (d != null) {
			if (d.szObjid.length() == 0) {
				return false;
			}

			String szObjid = d.szObjid;

			if (osh.isDir(szObjid)) // 下载目录
			{
				String szDestFile = d.szDestFile;
				if (szDestFile.isEmpty()) {
					szDestFile = m_szSavePath;
				}
				if (szDestFile == null || szDestFile.isEmpty()) {
					return false;
				}

				result = DownloadDir(szObjid, szDestFile);
			} else {
				String szDestFile;

				String fname = osh.getObjPathName(szObjid);

				// 下载文件
				if (d.szDestFile.isEmpty()) {
					if (m_szSavePath == null || m_szSavePath.isEmpty()) {
						return false;
					}
					szDestFile = String.format("%s%s", m_szSavePath, fname);
				} else {
					szDestFile = d.szDestFile;
				}

				result = DownloadFile(szObjid, szDestFile);
			}
		}

		return result;
	}

	/**
	 * Mirrors a remote directory under szDestPath/<dir name>, creating it if absent. It downloads
	 * each file entry and recurses into subdirectories with that root as parent. The list is
	 * released on every return after it is obtained.
	 */
	boolean DownloadDir(String szObjid, String szDestPath) {
		if (!osh.isDir(szObjid)) {
			return false;
		}
		if (!osh.checkRoom(szObjid)) {
			return false;
		}

		IMcFtpObjList list = mgr.getObjectList(szObjid);
		if (list == null) {
			return false;
		}

		String szDestRoot = String.format("%s/%s",
				McFileUtils.unpather(szDestPath),
				osh.getObjPathName(szObjid));
		// Rejects a root that resolves outside szDestPath, as a name containing .. would.
		if (!isInsideDir(szDestPath, szDestRoot)) {
			System.out.println(String.format("目标路径无效: %s", szDestRoot));
			list.Release();
			return false;
		}
		if (!McFileUtils.IsExists(szDestRoot)) {
			McFileUtils.CheckDir(szDestRoot);
			if (!McFileUtils.IsExists(szDestRoot)) {
				System.out.println(String.format("创建文件夹失败: %s", szDestRoot));
				list.Release();
				return false;
			}
		}

		System.out.println(String.format("start download dir: %s", szDestRoot));

		boolean result = true;

		int cnt = list.GetCount();
		for (int i = 0; i < cnt; i++) {
			TMcFtpObjInfo objinfo = list.GetObjInfo(i);
			if (objinfo.isfile) {
				String s = String.format("%s/%s", szDestRoot,
						osh.getObjPathName(objinfo.objid));
				if (isInsideDir(szDestRoot, s)) {
					result = DownloadFile(objinfo.objid, s);
				} else {
					System.out.println(String.format("目标路径无效: %s", s));
					result = false;
				}
				// In Exit mode the first failure stops the walk; in Ignore mode the returned value
				// is that of the last entry processed.
				if (!result && m_failmode == TMcFtpDownFailMode.DownFail_Exit) {
					break;
				}
			} else {
				result = DownloadDir(objinfo.objid, szDestRoot);
				if (!result && m_failmode == TMcFtpDownFailMode.DownFail_Exit) {
					break;
				}
			}
		}

		list.Release();

		return result;
	}

	/**
	 * With res_mode 1, a .link object is first saved as the link file itself. Its data object then
	 * goes into local_res_path under the link file's main name, or next to the link file under the
	 * name from getFileNameByObjLink. Other objects download directly.
	 */
	boolean DownloadFile(String szObjid, String szDestFile) {
		boolean result = true;

		boolean isuselink = false;

		if (McFtp.g_sm().res_mode == 1) {
			String s = osh.getObjectExt(szObjid);
			if (s.equals("link")) {
				isuselink = true;

				String obj1 = osh.get_dataid_by_linkid(szObjid);
				s = McFileUtils.GetFileExt(szDestFile);
				// The destination must also carry the link extension.
				if (!s.equals("link"))
					return false; // 名称不正确

				result = DownloadFile1(szObjid, szDestFile);
				if (!result)
					return false;

				// 下载真实文件（带缓存）
				if (McFtp.g_sm().local_res_mode == 1
						&& McFtp.g_sm().local_res_path.length() > 0) {
					s = McFileUtils.GetFileMainName(szDestFile);

					s = String.format("%s/%s",
							McFtp.g_sm().local_res_path, s);
					if (!McFileUtils.IsExists(McFtp.g_sm().local_res_path)
							&& !McFileUtils
									.CheckDir(McFtp.g_sm().local_res_path)) {
						return false;
					}

					result = DownloadFile1(obj1, s);
				} else {
					// szDestFile替换真实文件名
					String outname = osh.getFileNameByObjLink(szObjid);
					if (outname == null) {
						return false;
					}

					s = String.format("%s/%s",
							McFileUtils.GetFilePath(szDestFile),
							outname);
					// The real name comes from the link, so the target must resolve inside the
					// link file's folder.
					if (!isInsideDir(McFileUtils.GetFilePath(szDestFile), s)) {
						return false;
					}

					result = DownloadFile1(obj1, s);
				}

			}
		}

		// 非link对象直接下载
		if (!isuselink) {
			result = DownloadFile1(szObjid, szDestFile);
		}

		return result;
	}

	/**
	 * Skips the transfer when the local file already matches the server size and CRC, counting its
	 * bytes as done. Otherwise objects of 10 MiB or more use the ranged, resumable path and
	 * smaller ones a single request. On success the size is added to m_downAllGetSize and the
	 * current-file fields are cleared.
	 */
	boolean DownloadFile1(String szObjid, String szDestFile) {
		if (!osh.checkRoom(szObjid)) {
			return false;
		}

		m_curGetSize = 0;
		m_curBeginTick = osh.GetTickCount();

		TMcFtpObjInfo objinfo = mgr.getObjectInfo(szObjid);
		if (objinfo == null) {
			System.out.println(String.format("找不到服务器文件:%s", szObjid));
			return false;
		}
		m_curFileSize = objinfo.size;

		if (McFileUtils.IsExists(szDestFile)) {
			// 返回已有对象大小
			long ll = McFileUtils.getFileSize(szDestFile);
			boolean isok = false;
			if (ll == objinfo.size) {
				ll = osh.getCRC(szDestFile);
				if (objinfo.crc == ll) {
					isok = true;
				}
			}
			if (isok) {
				System.out.println(String.format("已存在，无须下载:%s", szDestFile));
				m_downAllGetSize += objinfo.size;

				m_curGetSize = 0;

				return true;
			}
		}

		m_curDestFile = szDestFile;
		m_curObjFile = szObjid;

		// 单文件下载
		boolean isips = false; // 是否分片下载
		long blocksize = 10 * 1024 * 1024; // 分片大小 10M

		// 判断是否需分片下载
		if (objinfo.size >= blocksize) {
			isips = true;
		} else {
			isips = false;
		}

		if (!isips)
		// 简单下载
		{
			if (!get_object_to_file_sts(szDestFile, szObjid)) {
				return false;
			}
		} else {
			// 分片下载:
			if (!get_object_to_file_part(szDestFile, szObjid, objinfo.crc,
					objinfo.size)) {
				return false;
			}
		}

		m_downAllGetSize += objinfo.size;
		m_curGetSize = 0;

		m_curDestFile = "";
		m_curObjFile = "";

		System.out.println(String.format("downlod ok:%s", szDestFile));

		return true;
	}

	/**
	 * Compares canonical paths, adding a trailing separator to the base so /data/ab is not taken
	 * as inside /data/a.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	void printProgress() {
		System.out.println(String.format("%.1f%%", getDownloadProgress()));
	}

	String m_curObjFile; // 下载的对象文件
	int debug1 = 0;

	// --------------------------------------------
	public String getStateMess(TMcFtpDownState n) {
		String szmess = "";
		switch (n) {
		case mcDown_Null:
			szmess = "无";
			break;
		case mcDown_Prepare:
		case mcDown_doing:
			szmess = "正在传输";
			break;
		case mcDown_Ok:
			szmess = "已成功";
			break;
		case mcDown_Failed:
			szmess = "已结束，有异常";
			break;
		case mcDown_Cancel:
			szmess = "已取消";
			break;
		}
		return szmess;
	}

	public String getErrorMess() {
		return "";
	}

	// 线程
	Thread m_thread; // 线程句柄
	IMcFtpMgr mgr = null;

	DownloadThread mThread = null;

	/**
	 * Runs one pass over the list, in state Prepare while sizes are summed and then doing.
	 * m_fileno starts at -1, so the first pre-increment yields 0. In Exit mode the first failure
	 * sets Failed; in Ignore mode failures are skipped and reaching the end sets Ok. The listener
	 * reports success only for Ok.
	 */
	class DownloadThread extends Thread {
		// 线程
		public void run() {
			setName("download");

			m_state = TMcFtpDownState.mcDown_Prepare;

			// 计算总字节
			m_downAllSize = calcAllSize();
			m_downAllGetSize = 0;

			m_state = TMcFtpDownState.mcDown_doing;
			m_IsRunning = true;

			boolean isok = true;
			while (true) {
				if (m_IsStop) {
					break;
				}

				m_fileno++;

				if (m_fileno < m_downloadList.size()) {
					// 下载文件
					isok = DownloadItem(m_fileno);
					if (isok) {
						System.out.println(String.format(
								"Download success!  :%s", getDownloadFile(
										(m_fileno))));
					} else {
						if (m_failmode == TMcFtpDownFailMode.DownFail_Exit) {
							m_state = TMcFtpDownState.mcDown_Failed;
							System.out.println(String.format(
									"Download Failed!  :%s",
									getDownloadFile((m_fileno))));
							break;
						}
					}
				} else {
					m_state = TMcFtpDownState.mcDown_Ok;
					break;
				}
			}

			if (mMcFtp.m_listener != null) {
				mMcFtp.m_listener.OnDownloadEnd(mMcFtp, m_state == TMcFtpDownState.mcDown_Ok ? true:false);
			}

			m_IsRunning = false;
		}
	};
}
