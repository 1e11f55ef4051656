/*
 * Contract for queueing object downloads and starting them in a save directory under a failure
 * policy. It also covers stopping them and polling counts, byte totals, progress, speed and state.
 */
package xlq.mcftp;

//--------------------------------------------
// McFtp 下载
//--------------------------------------------

public interface IMcFtpDownload {
	// 下载失败的应对方式定义
	public enum TMcFtpDownFailMode {
		DownFail_Exit,		// 停止下载
		DownFail_Ignore 	// 忽略之后再下载
	};

	/**
	 * Prepare comes before doing; Ok, Failed and Cancel are where a run ends.
	 */
	public enum TMcFtpDownState { 
		mcDown_Null, 
		mcDown_doing, 
		mcDown_Ok, 
		mcDown_Failed,
		mcDown_Prepare,		//准备中
		mcDown_Cancel
		};
	
	public void clearDownload();	//清除下载列表（如果正在下载中，会自动终止下载)
	//szDestFile为空时,直接保存到保存目录下
	public boolean addDownloadFile(String szObjid,String szDestFile);
	public int startDownload(String szSavePath, TMcFtpDownFailMode n);	// ret:0 ok
	public int startDownload(String szSavePath);	// ret:0 ok
	public void stopDownload();
	public long getDownloadAllSize();	//字节
	public long getDownloadAllGetSize();	//字节
	public int getDownloadAllFileCount();
	public int getDownloadFileIndex();	//0起步
	public String getDownloadFile();
	public int FindDownloadFile(String szObjid);	//是否存在downfilelist中
	public String getDownloadFile(int n);
	public TMcFtpDownState getDownloadState();
	
	//--------------------------------------------------------------
	public float getDownloadFileProgress();
	/**
	 * Overall percent across all queued files, from 0 to 100.
	 */
	public float getDownloadProgress();
	/**
	 * Kilobytes per second, resampled at most about once a second.
	 */
	public float getDownloadSpeedKB();
	//--------------------------------------------------------------
	public String getDownloadSavePath();
	public String getErrorMess();
	public String getStateMess(TMcFtpDownState n);

}
