/*
 * Indexed list of object entries that the holder releases when done.
 */
package xlq.mcftp;

public interface IMcFtpObjList {
	public TMcFtpObjInfo GetObjInfo(int idx);
	public int GetCount();
	public void Release();
}
