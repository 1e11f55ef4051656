/*
 * Implements IMcnetMgr with fixed results (mode 0, commands return 0, stop does nothing, both
 * status checks false) and never uses the stored McnetManagerImpl.
 */
package com.ralroren.mcsvr;

public class McnetMgr implements IMcnetMgr{
	private McnetManagerImpl mgr=null;
	McnetMgr(McnetManagerImpl mgr){	
		this.mgr=mgr;
	}
	@Override
	public int get_mcnetMode() {
		return 0;
	}
	@Override
	public int mcnet_cmd(int cmd, int arg1, int arg2, int arg3) {
		return 0;
	}
	@Override
	public void mcnet_stop() {
		
	}
	@Override
	public boolean IsInitOk() {
		return false;
	}
	@Override
	public boolean IsActive() {
		return false;
	}
	
}
