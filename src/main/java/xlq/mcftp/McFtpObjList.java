/*
 * Holds listed object entries in insertion order; McFtpMgr.getObjectList fills it through Add, and
 * GetObjInfo returns null for an index out of range.
 */
package xlq.mcftp;

import java.util.ArrayList;

public class McFtpObjList implements IMcFtpObjList {
	
	public int GetCount() {
		return mList.size();
	}

	public TMcFtpObjInfo GetObjInfo(int n)
	{
		if( n >= 0 && n < mList.size() )
	        return mList.get(n);
	    else
	        return null;
	}
	
	public void Release() {
	}
	
	//-------------------------------
	ArrayList<TMcFtpObjInfo> mList = new ArrayList<TMcFtpObjInfo>();

	//-------------------------------
	public void Clear() {
		mList.clear();
	}
	
	public void Add(TMcFtpObjInfo t) {
		mList.add(t);
	}

}
