/*
 * Routes an update package to a handler chosen by substrings or the ending of its path: library
 * packages go to the native manager, .mcu packages are unzipped and installed through the native
 * manager, .mip packages become update.zip for an external update service, and apk or .led
 * packages are installed natively or through an external install service. The tests are separate
 * ifs, so a path matching several runs each branch and the last one sets the result. Progress
 * lives in the static m_UpdateState and m_UpdateMess, written by setUpdateState, and onTimer later
 * shows them on screen and clears a finished state.
 */
package com.ralroren.mcsvr;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class MgrUpdate {

	McSvrActivity mcsvr;
	McnetManagerImpl m_mcnetMgr;

	public MgrUpdate(McSvrActivity mcsvr) //构造函数
	{
		this.mcsvr = mcsvr;
		this.m_mcnetMgr = McSvrActivity.m_mcnetMgr;
	}
	public void free()
	{
		mcsvr = null;
	}

	// state:0,正常状态. 1:正在更新状态. 2:结束状态
	public static int m_UpdateState = 0;
	public static String m_UpdateMess = "";
	/**
	 * Set by other code; when it is not null every progress message is also pushed to this client.
	 */
	public static ClientThread m_UpdateClient = null; // 接收更新状态的客户端
	/**
	 * Returns true only when the launching intent carries an "updateapk" extra, and records that
	 * value as the last applied update before saving the config; returns false when there are no
	 * extras or no such key.
	 */
	public boolean ChkUpdateEnd()
	{//检测是否更新结束
		Bundle bundle = mcsvr.getIntent().getExtras();  
		if (bundle == null) return false;
		String updateapk = bundle.getString("updateapk");  
		if (updateapk == null) return false;
	    System.out.println("mcsvr update ok !!");
	    McSvrActivity.m_UpdateApkFile = updateapk;
	    McSvrActivity.SaveConfig();
	    return true;
	}
	//state:0-无.1-正在更新.2-更新完毕
	public void setUpdateState(String message, int state)
	{
		m_UpdateMess = message;
		m_UpdateState = state;
		System.out.println(m_UpdateMess);
		if (m_UpdateClient!=null) {
			m_UpdateClient.SendSvrMsg(message, pt.msg_cm_updatemess);
		}
	}
	/**
	 * File.renameTo reports failure by returning false rather than throwing.
	 */
	public static boolean MoveFile(String srcPath, String destPath) {
		return new File(srcPath).renameTo(new File(destPath));
	}
	
	public boolean ChkUpdate(String updatePath, String mcuMd5, boolean isAutoUpdateFile)
	{
		boolean b=false;
		System.out.println("update:"+updatePath);
		// A .mip path may be missing and still go on, because an update.zip moved there by an
		// earlier call can be reused further down.
		if (!McFileUtils.IsExists(updatePath)&&(updatePath.indexOf(".mip")<0))
		{//更新包不存在
			return false;
		}
		if (updatePath.indexOf(".lso")>=0)
		{//.so 文件更新
			if (m_mcnetMgr != null && m_mcnetMgr.IsInitOk()) // 已经初始化
			{
				// The install is attempted only when the native manager reports mcnet_active() as
				// 0; otherwise b stays false.
				if (m_mcnetMgr.mcnet_active()==0)
				{
					String str=McFileUtils.GetFileName(updatePath);
					str=McFileUtils.GetFileMain(str)+".so";
					int ret=m_mcnetMgr.mcnet_install(updatePath,"[path]/system/lib/"+str);
					if (ret==0)
							b = true;
				}
			}
		}
		if (updatePath.indexOf(".mcu")>=0)
		{//.mcu文件更新
			b = startUpdateMcu(updatePath);
		}
		if (updatePath.indexOf(".mip")>=0)
		{//.mip文件更新
			String lmUpdateDir,myupdatefile;
			// Auto updates unpack next to the package itself; manual ones always use /mnt/sdcard.
			if (isAutoUpdateFile) {
				lmUpdateDir = McFileUtils.GetFilePath(updatePath);
				myupdatefile = lmUpdateDir + "/update.zip";
				}
			else {
				lmUpdateDir = "/mnt/sdcard";
				myupdatefile = "/mnt/sdcard/update.zip";
				}
			System.out.println("u:"+updatePath);
			if (McFileUtils.IsExists(updatePath))
			{
				// An old update.zip is removed first so the rename has a free target.
				File f = new File(myupdatefile);
				if (f.exists()) {
					f.delete();
				}
				if (!MoveFile(updatePath, myupdatefile)) return false;
				File tempfile = new File(myupdatefile);
				if (!tempfile.exists())
				{
					System.out.println("no found update.zip!");
					return  false;
				}
			}
			else
			{
				if (!McFileUtils.IsExists(myupdatefile))
				{
					return false;
				}
			}
			Intent mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			mIntent.putExtra("cmd", "update");// 传递给服务
			// The service gets the directory that holds update.zip, not the file path.
			mIntent.putExtra("para1", lmUpdateDir);// 传递给服务
			mIntent.setComponent(new ComponentName("com.ralroren.mcupdate","com.ralroren.mcupdate.McUpdate"));
			ComponentName cmdname = mcsvr.startService(mIntent);// 启动服务
			if (cmdname == null) {
				System.out.println("do settime failed");
			}
			else
			{
				System.out.println("begin update ..");//执行更新程序
				b = true;
			}
		}
		// The endsWith tests match any name ending in "apk" or "apk.1", with or without a dot
		// before it.
		if (updatePath.indexOf(".led")>=0 || updatePath.endsWith("apk") || updatePath.endsWith("apk.1"))
		{//调用安装须是apk文件结尾.而升级程序根据升级包后缀
			b = startUpdateLed(updatePath);
		}
		return b;
	}
	
	public boolean startUpdateLed(String updatePath)
	{
		boolean b = false;
		System.out.println("do  update :" + updatePath);
		// Native path: up to 4 send attempts 15 ms apart, then up to 50 polls 100 ms apart, about
		// 5 seconds, waiting for a state of 2 or more; b is true only if such a state was seen.
		if (McSvrActivity.m_realtek != 0 || McSvrActivity.m_rk != 0 )
		{
			setUpdateState( "正在更新..", 1);
			j: for (int i = 0; i < 4; i++) {
				int ret=m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_INSTALLAPK, 0, 0, 0, updatePath, "");
				if (ret == 0)
					break j;
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				  sa.ps("ret=%d send again!!", ret);
			}
			j: for (int j = 0; j < 50; j++) 
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				int ret=m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_UPDATESTATE,0,0,0);
				if (ret >= 2){
					setUpdateState("更新结束", ret);
					b = true;
					break j;
				}
			}
				// Runs whatever the poll found, so the final message is always this one with state
				// 2.
				setUpdateState("更新结束. 稍后启动", 2);
				if (m_UpdateState == 1) m_UpdateState = 2;
		}
		else 
		{
			// The install service is told which package and activity to start afterwards; b only
			// shows whether startService found the service.
			Intent mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			mIntent.putExtra("cmd", "install");// 传递给服务
			mIntent.putExtra("para1", updatePath);// 传递给服务
			mIntent.putExtra("para2", "");
			mIntent.putExtra("pkg", "com.ralroren.mcsvr"); 
			mIntent.putExtra("activity", "com.ralroren.mcsvr.McSvrActivity"); 
			mIntent.setComponent(new ComponentName("com.ralroren.mcinstall","com.ralroren.mcinstall.McInstall"));
			ComponentName cmdname = mcsvr.startService(mIntent);// 启动服务
			if (cmdname == null) {
				System.out.println("do update failed");
				b = false;
			}
			else
			{
				b = true;
			}
		}
		return b;
	}
	/**
	 * Returns false without doing anything when the native manager is missing, not initialised or
	 * active. The value called md5 is the package's file name, and this name is what gets compared
	 * and reported.
	 */
	public boolean startUpdateMcu(String updatePath)
	{
		String md5 = McFileUtils.GetFileName(updatePath);
		boolean b = false;
		int ret;
		if (m_mcnetMgr != null && m_mcnetMgr.IsInitOk() ) // 已经初始化
		{
			if (m_mcnetMgr.mcnet_active() == 0)
			{	
				// Names containing "_force" or "lms_led" skip the version check; any other name
				// that contains the last version reported by the native side counts as already
				// applied.
				if (md5.indexOf("_force") < 0 && md5.indexOf("lms_led") < 0) //非强制更新时检查当前版本
				{
					String cur = m_mcnetMgr.mcnet_cmd4(McnetManager.MCNET_CMD_LASTMCU, 0, 0, 0);
					if (cur.length() > 0 && md5.indexOf(cur)>=0)
					{
						// 无需更新
						McSvrActivity.m_UpdateApkFile = md5;
						McSvrActivity.SaveConfig();
						setUpdateState( "已经更新过", 2);
						return true;
					}
				}

				// 开始更新
				boolean oldChk = McSvrActivity.m_IsNeedCheckDead;
				// The saved setting is restored on both exits after this point, the unzip failure
				// and the normal end.
				McSvrActivity.m_IsNeedCheckDead = false; // 更新期间关闭死机检测
				String name = McFileUtils.GetFileMain(McFileUtils.GetFileName(updatePath));
				// Any old unpack directory is deleted so that files left by an earlier package
				// cannot mix with the new ones.
				String strDir =  McSvrActivity.sdpath+"/"+name;
				if (McFileUtils.IsExists(strDir)) {
					sa.ps("d9:del dir" + strDir);
					McFileUtils.delDir(strDir);
				}
				File f = new File(updatePath);

				//解压到sdcard目录
				try {
					sa.ps("mcu:%s->%s", f, strDir);
					ZipUtils.upZipFile(f, strDir);
				} catch (Exception e) {
					setUpdateState( "打开更新包失败。请检查sdcard是否已满", 2);
					e.printStackTrace();
					McSvrActivity.m_IsNeedCheckDead = oldChk;
					return false;
				}
				setUpdateState("正在更新...", 1);
				j: for (int i = 0; i < 4; i++) 
				{
					ret=m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_UPDATE,0, 0, 0, strDir, md5);
					
					if (ret == 0)
					{
						break j;
					}
					try {
						Thread.sleep(15);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sa.ps("send again!!");
				}
				// Polls up to 100 times at 100 ms, about 10 seconds. States below 2 mean still
				// running; 2 is done, 3 a bad package, 4 already applied, 5 unopenable, and only 2
				// and 4 count as success.
				j: for (int j = 0; j < 100; j++) 
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					ret=m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_UPDATESTATE,0,0,0);
					if (ret < 2) continue;
					b = (ret == 2 || ret == 4);
					String s = "更新完毕..";
					if (ret==3)//更新错误
						s = "更新包错误.";
					if (ret==4)//无需更新
						s = "已经更新过.";
					if (ret==5)//无法打开更新包
						s = "无法打开更新包.";
					setUpdateState( s, 2);
					if (ret == 2) {
						// Only a fresh install (state 2) reports the new name back to the client
						// as the last applied package.
						if (m_UpdateClient!=null) m_UpdateClient.SendSvrMsg(md5, pt.msg_cm_lastmcu);
					}
					break j;
				}
				McSvrActivity.m_IsNeedCheckDead = oldChk;
				// Replaces the result text set inside the loop.
				setUpdateState("更新结束.", 2);
			}
		}
		return b;
	}
	/**
	 * In state 1 shows the native progress text, or a default chosen by m_language; state 2 is
	 * shown once and then reset to 0 so it is not repeated.
	 */
	void onTimer()
	{
		if (m_UpdateState>0)  {
			if (m_UpdateState==1 && m_mcnetMgr.IsInitOk()) {
				String mess = m_mcnetMgr.mcnet_cmd4(McnetManager.MCNET_CMD_UPDATEMESS, 0, 0, 0);
				if (mess.length()>0) {
					McSvrActivity.printMessage(mess);
				}
				else 
				{//默认消息
					McSvrActivity.printMessage(McSvrActivity.m_language == 0 ? "正在更新...":"Upgrading ...");
				}
			}
			if (m_UpdateState==2)  {
				McSvrActivity.printMessage(m_UpdateMess);
				System.out.println(m_UpdateMess);
				m_UpdateState = 0;
			}
		}
	}
	public static void testMcnetCmd()
	{
	 	sa.ps("test mcnet cmd!!");
		// Sends the command codes 1000 to 1019, 100 ms apart.
		for (int i=0;i<20;i++)
		{
			sa.ps("test %d", i);
			McSvrActivity.m_mcnetMgr.mcnet_cmd3(1000+i, 0, 0, 0, "hello", "");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
