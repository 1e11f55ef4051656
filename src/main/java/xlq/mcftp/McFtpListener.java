/*
 * Single callback for upload and download results; newevent holds one of the MCFTP_EVENT codes
 * declared here and aFileName names the file concerned.
 */
package xlq.mcftp;

/*
 * 功能描述:globalpad上传管理
 */
public interface McFtpListener {


	//newevent是事件标志，这里主要定义共有的

	//上传成功     result=网络上传出错码 rec_size=从上次开始成功传送的字节数，uploadsize_int=当前文件总已上传的字节数，filesize_int=当前文件的总大小
	int MCFTP_EVENT_UploadOk = 1;
	//上传失败
	int MCFTP_EVENT_UploadFail = 2;
	//下载队列下载完成
	int MCFTP_EVENT_DownloadOk = 3;
	//下载任务下载失败
	int MCFTP_EVENT_DownloadFail = 4;
	//下载队列中的一个下载成功
	int MCFTP_EVENT_DownItemOk = 5;
	//下载队列中的一个下载失败
	int MCFTP_EVENT_DownItemFail = 6;



	void onMcFtpEvent(int result,int rec_size,int newevent,String aFileName,Object pGlobalPad);
}
