/*
 * Server-side queries that list a directory's objects, read one object's info or size, and total a
 * directory's size.
 */
package xlq.mcftp;

//--------------------------------------------
//McFtp 管理接口
//--------------------------------------------

public interface IMcFtpMgr {
	public IMcFtpObjList getObjectList(String szParenId);	//null为错误
	public TMcFtpObjInfo getObjectInfo(String szObjId);
	public long getDirectorySize(String dirid, boolean useCache);
	public long getObjectSize(String objId);
}
