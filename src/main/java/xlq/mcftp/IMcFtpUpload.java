package xlq.mcftp;

/**
 * Upload queue contract: set the listener before startUpload, because per-file results and
 * failures are reported only through it. stopUpload takes effect after the active file finishes.
 * The queue can be restarted afterwards.
 */
public interface IMcFtpUpload {

	/**
	 * The declaration order does not follow the upload lifecycle, since mcUpload_Prepare comes
	 * last, so compare states by name rather than by ordinal.
	 */
	public enum TMcFtpUploadState {
		mcUpload_Null,
		mcUpload_doing,
		mcUpload_Ok,
		mcUpload_Failed,
		mcUpload_Prepare,
	}

	/**
	 * 获取文件上传状态
	 *
	 * @return 文件上传状态 详细见TMcFtpUploadState定义
	 */
	TMcFtpUploadState getUploadState();

	/**
	 * 设置文件上传监听器，启动上传前先设置监听器，然后执行文件列表(上传事件，都是在监听器中返回):
	 *
	 * @param pListener 指定的监听器
	 */
	void setUploadListener(McFtpListener pListener);

	/**
	 * 增加默认上传文件
	 *
	 * @param localfile  本地文件
	 * @param remotefile 远程文件名(包括路径) 注:如果远程文件名中指定的目录不存在，会建立这个目录
	 * @return true=操作成功  false=操作失败
	 */
	boolean addUploadFile(String localfile, String remotefile);

	/**
	 * 获取当前激活的上传文件
	 *
	 * @return 文件名(完整的路径名，不包含paht)
	 */
	String getUploadFile();

	/**
	 * 获取当前激活的上传文件索引
	 *
	 * @return 文件索引号(0~size)
	 */
	int getUploadFileIndex();

	/**
	 * 获取当上传文件列表中的文件数
	 *
	 * @return 文件列表中的文件数
	 */
	int getUploadAllFileCount();

	/**
	 * 获取所有文件上传总大小
	 */
	long getUploadAllSize();

	/**
	 * 获取所有文件已上传的总大小
	 */
	long getUploadAllPutSize();

	/**
	 * 获取当前激活文件的上传进度，供UI刷新上传用，返回值为百分比，如0,10,20,30,50,55,67,70,85,90,93,100
	 *
	 * @return 上传进度，介于0~100之间
	 */
	float getUploadFileProgress();
	/**
	 * 获取当前总上传进度，供UI刷新上传用，返回值为百分比，如0,10,20,30,50,55,67,70,85,90,93,100
	 *
	 * @return 上传进度，介于0~100之间
	 */
	float getUploadProgress();

	/**
	 * 获取上传速度(从start后开始计算)
	 *
	 * @return 返回上传速度
	 */
	float getUploadSpeedKB();

	/**
	 * 清空上传要上传的文件列表
	 */
	void clearUpload();

	/**
	 * 开始上传
	 * 开始上传列表中的文件，上传过程，都是在监听器中进行通知
	 *
	 * @param pStrDir 如demo/abc/则文件都存放在这个目录里
	 * @return 成功返回开始上传的数目(<0错误)
	 */
	int startUpload(String pStrDir);

	//停止上传，注意：当文件上传过程中，一但停止，只有当前上传完成后，才会真正停止掉
	//停止后，可重新启动
	void stopUpload();

}
