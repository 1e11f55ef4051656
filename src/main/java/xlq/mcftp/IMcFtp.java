/*
 * Client facade: callers supply STS credentials and a user, then reach the manager, download and
 * upload objects. A listener receives end-of-download and percent progress events.
 */
package xlq.mcftp;

public interface IMcFtp {
	public interface OnFtpListener {
		public void OnDownloadEnd(IMcFtp obj, boolean success);	//下载结束事件
		public void OnDownProgress(int bfb);
	};

	public void SetSTS(TStsInfo stsinfo); // 设置sts对像
	public void SetFtpUser(String ftpUser); // 设置用户
	public String GetFtpUser(); // 得到下载客户端的用户

	public IMcFtpMgr GetFtpMgr(); // 管理类对像
	public IMcFtpDownload GetDownloadMgr(); // 退回下载客户端
	public IMcFtpUpload GetUploadMgr(); // 退回上传客户端
	
	public TStsInfo getSTS();

	public void SetShareMediaSet(TShareMediaSet node); // 共享外部媒体
	

	public void Release();

	public void setUserTag(Object userTag);

	public Object getUserTag();
	
	public void setFtpListner(OnFtpListener listener);

};
