/*
 * Guards every native McnetManager call behind McnetManager.s_initok, returning -1, or "" for
 * mcnet_cmd4, when the library is not loaded. The four command calls hold this object's lock. When
 * cmd_timeout is nonzero, they sleep that many milliseconds before releasing the lock, so commands
 * from different threads run one at a time and are spaced apart. Message reads and the other calls
 * take no lock.
 */
package com.ralroren.mcsvr;

public class McnetManagerImpl {
	McnetManager mNative=new McnetManager();
	public boolean IsInitOk(){
		if (!McnetManager.s_initok) { 
			return false;
		}
		return true;
	}
	/**
	 * Only reports the shared flag; none of the calls here check it.
	 */
	public boolean IsActive(){
		if (!McnetManager.s_active) { 
			return false;
		}
		return true;
	}
	public int mcnet_hello(int module_id_src,int module_id_dst){
		if(!IsInitOk())return -1;
		return mNative.mcnet_hello(module_id_src, module_id_dst);
	}
	public int mcnet_init(){
		if(!IsInitOk())return -1;
		return mNative.mcnet_init();
	}
	public int mcnet_uninit(){
		if(!IsInitOk())return -1;
		return mNative.mcnet_uninit();
	}
	public int mcnet_stop(){
		if(!IsInitOk())return -1;
		return mNative.mcnet_stop();
	}
	public int mcnet_active(){
		if(!IsInitOk())return -1;
		return mNative.mcnet_active();
	}
	public void setActive(boolean active){
		McnetManager.s_active=active;
	}
	public void mcnet_resume(){
	}
	/**
	 * Delay in milliseconds after each command; 0 means no wait.
	 */
	int cmd_timeout=0;
	public void setCmdDelay(int timeout){
		cmd_timeout=timeout;
	}
	   public int mcnet_cmd(int cmd,int arg1,int arg2,int arg3){
		if(!IsInitOk())return -1;
		synchronized (this) {
			int ret=mNative.mcnet_cmd(cmd,  arg1,  arg2,  arg3);
			// Sleeping inside the lock also holds off the next caller: with a delay of 50, when
			// two threads issue commands together, the second native call starts at least 50 ms
			// after the first returns.
			if(cmd_timeout!=0){
				try{
					Thread.sleep(cmd_timeout);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
			return ret;
		}
	}
	public int mcnet_install(String file,String path){
		if(!IsInitOk())return -1;
		return mNative.mcnet_install(file,path);
	}
	public int mcnet_tmpip(String ip){
		if(!IsInitOk())return -1;
		return mNative.mcnet_tmpip(ip);
	}
	public int mcnet_cmd2(int cmd,int arg1,int arg2,int arg3,int arg4,int arg5,int arg6,int arg7){
		if(!IsInitOk())return -1;
		synchronized (this) {
			int ret=mNative.mcnet_cmd2(cmd,  arg1,  arg2,  arg3,  arg4,  arg5,  arg6,  arg7);
			if(cmd_timeout!=0){
				try{
					Thread.sleep(cmd_timeout);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
			return ret;
		}
	}
	   public int mcnet_cmd3(int cmd,int arg1,int arg2,int arg3,String arg4,String arg5){
		if(!IsInitOk())return -1;
		synchronized (this) {
			int ret=mNative.mcnet_cmd3(cmd,  arg1,  arg2,  arg3,  arg4,  arg5);
			if(cmd_timeout!=0){
				try{
					Thread.sleep(cmd_timeout);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
			return ret;
		}
	}
	   public String mcnet_cmd4(int cmd,int arg1,int arg2,int arg3){
		// A String result cannot carry -1, so an empty string marks the unloaded case.
		if(!IsInitOk())return "";
		synchronized (this) {
			String ret=mNative.mcnet_cmd4(cmd,  arg1,  arg2,  arg3);
			if(cmd_timeout!=0){
				try{
					Thread.sleep(cmd_timeout);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
			return ret;
		}
	}
	public int mcnet_getmsg(int msg_id){
		if(!IsInitOk())return -1;
		return mNative.mcnet_getmsg(msg_id);
	}
	public int mcnet_getmsgEx(int msg_id,byte buf[],int nSize){
		if(!IsInitOk())return -1;
		return mNative.mcnet_getmsgEx(msg_id,buf,nSize);
	}
	public int mcnet_getmsgInt(int msg_id,int buf[],int offsetInt){
		if(!IsInitOk())return -1;
		return mNative.mcnet_getmsgInt(msg_id,buf,offsetInt);
	}
}
