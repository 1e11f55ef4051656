package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import com.briletor.connect.android.pgJniConnect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Date;

public class ClientThread extends Thread {
	static public pgJniConnect m_Cnnt = null;
	ServerThread serverThread;
	protected Socket clientSocket;
	Bitmap mTestOutBmp;
	// 输入流
	DataInputStream in = null;
	// 输出流
	DataOutputStream out = null;
	boolean isStop = false;
	boolean isClosing = false;
	String m_IP = null;
	long m_dwLastRecvTick = 0;
	boolean m_IsHostConnect = false;
	boolean m_IsHomeConnect;
	DatagramSocket m_ds = null;
	int m_nettype; // 网络类型 0=tcp 1=p2p
	private int m_ppstate;
	private int m_iSessID; // 会话 ID

	ProcDataThread mProcDataThread;
	SendThread mSendThread;
	long m_foundcount;// 统计发现客户端离线次数
	public int m_closethreadCount;
	public FileOutputStream m_fout;
	public void closeSocket() {
		sa.dbg("----close client sock!!!------------");
		if (m_nettype == 0) {
			try {
				if (clientSocket != null)
					clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (m_nettype == 1) {
			System.out.println("closesocket sid=" + m_iSessID
					+ " tid=" + getId());
			DevDisconnect();
		}
	}

	public void Stop() {
		Stop(0);
	}
	
	public int getCloseThreadCount(){
		return m_closethreadCount;	
	}

	public boolean Stop(int timeout) {
		m_closethreadCount ++;
		this.isStop = true;
		this.interrupt();
		System.out.println("stop tid " + this.getId());
		if (timeout > 0) {
			int c = 0;
			while (c * 20 < timeout) {
				c += 1;
				if (!IsRuning()) {
					return true;
				}
				try {
					ClientThread.currentThread().sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (IsRuning()) {
					System.out.println("d7: stop thread failed tid="
								+ this.getId());
				return false;
			} else
				return true;
		}
    	return true;   	
    }   
    
    public void onError()
    {
    	release();
    }
    
	public boolean IsConnect() {
		// 不同网络连接表现的结果不一样，TCP连接用isConnected, P2P连接只能用心跳包标识
		try {
			if (m_nettype ==1 ){
				if(m_ppstate != 2) return false;
			}
			if (m_nettype == 0) {
				boolean conn = clientSocket != null
						&& clientSocket.isConnected()
						&& clientSocket.isClosed() == false;
				if (conn == false)
					return false;
			}
			long time = new java.util.Date().getTime();
			if (m_IsHostConnect || m_IsHomeConnect) {			
				long dt = time - m_dwLastRecvTick;
				int interval =  20 * 1000; //20s
				if(m_nettype == 1){//p2p connect
					interval = 80*1000; 
				}	
				if(McSvrActivity.m_3gType != 0){ //手机连接时
					interval = 120*1000; 
				}
				if(McSvrActivity.m_netdelay != 0){ 
					interval = 120*1000; 
				}
					
				if (m_dwLastRecvTick > 0 && (dt) > interval +  5*1000) {
					if ((m_foundcount %500) == 0) {
						System.out.println("--found disconnect to MC100 Center !!! "+m_foundcount);
					}
					if (clientSocket != null)
						Close();
					m_foundcount++;
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("is conn err");
			return false;
		}
		m_foundcount = 0;
		return true;
	}

	
	public void release() {// when close!!!
		synchronized (this) { // 清除指针记录
			if (MgrUpdate.m_UpdateClient == this) {
				MgrUpdate.m_UpdateClient = null;
			}
			if (McSvrActivity.m_mcvSvr.mTcpCmdClient == this) {
				McSvrActivity.m_mcvSvr.mTcpCmdClient = null;
			}
			if (McSvrActivity.m_mcvSvr.m_sameClient == this) {
				McSvrActivity.m_mcvSvr.m_sameClient = null;
			}
			if (McSvrActivity.m_clientWaitV6k == this)
				McSvrActivity.m_clientWaitV6k = null;
			if (McSvrActivity.m_clientWaitShot == this)
				McSvrActivity.m_clientWaitShot = null;
			System.out.println("client is closed!");
			if (mTestOutBmp != null) {
				if(g.getPlayer() != null)g.getPlayer().setDrawMcnet(null);
				mTestOutBmp.recycle();
				mTestOutBmp = null;
			}
			m_ppstate = 0;
			if(serverThread!=null)
			{
				synchronized (serverThread.clients) {					
					serverThread.clients.remove(this);			
				}
			}else
			{
				McSvrActivity.OnDisconnectClient(this);
			}
			
			if(m_fout != null){
				try {
					m_fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_fout = null;
			}
			if (m_ds != null) {
				m_ds.close();
				m_ds = null;
			}
		}

	}

	public void Close() {
		if (isClosing) {
			return;
		}
		sa.ps("do close sock !" + m_IP);
		isClosing = true;
		release();
		if (mSendThread != null) {
			mSendThread.Stop();
			mSendThread = null;
		}
		if (mProcDataThread != null) {
			mProcDataThread.Stop();
			mProcDataThread = null;
		}
		if (clientSocket != null) {
			try {
				if (clientSocket.isConnected()) {
				}
				clientSocket.close();
				clientSocket = null;
				System.out.println("LED:关闭连接");

				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				in = null;
				out = null;
				isClosing = false;
			} catch (IOException e) {
				System.out.println("...close error ");
				e.printStackTrace();
			}
		}
		
		if (m_nettype == 1) {
			isClosing = true;
			if (m_Cnnt != null) {
				System.out.println("Close! sid=" + m_iSessID
						+ " tid=" + getId() + " clear m_cnnt=" + m_Cnnt);
				DevDisconnect();
			}
		}
		isClosing = false;

	}

	public String getCmdName(int nCmd) {
		switch (nCmd) {
		case 325:
			return "CM_GetTime";
		case 326:
			return "CM_SetTime";
		case 300 :
			return "CM_Hello";
		case 301 :
			return "CM_BeginFile";
		case 302:
			return "CM_FileData";
		case 303 :
			return "CM_DefaultMcv";
		case 304 :
			return "CM_FontScale";
		case 306 :
			return "CM_SetWifi";
		case 307 :
			return "CM_GetScreenSize";
		case 308 :
			return "CM_SetScreenSize";
		case 600 :
			return "CM_SetMcv";
		case 310 :
			return "this.OnRecvMcvList";
		case 311 :
			return "this.OnRecvDelMcv";
		case 313 :
			return "CM_GetAdmin";
		case 314 :
			return "CM_SetAdmin";
		case 315 :
			return "CM_TestLed";
		case 316 :
			return "CM_SetLedName";
		case 318 :
			return "CM_SetSvrAddr";
		case 319 :
			return "CM_SvrMsg";
		case 320 :
			return "CM_TestNet";
		case 321 :
			return "CM_LedConfig";
		case 322 :
			return "CM_GetLedConfig";
		case 323 :
			return "CM_CardSet";
		case 324 :
			return "CM_GetCardSet";
		case 330 :
			return "CM_Debug";
		case 331 :
			return "CM_VideoNetCmd";
		case 332:
			return "CM_VideoData";
		case 348:
			return "CM_SetMcid";
		case 401:
			return "CM_GridData";
		case 402:
			return "CM_GridClear";
		case 403:
			return "CM_GridAddRow";
		case 410:
			return "CM_MessageBox";
		case 412:
			return "CM_SetImageBox";
		case 413:
			return "CM_SetTexts";
		case 414:
			return "CM_CheckMcv";
		case 415:
			return "CM_SetVideoBox";
		case 416:
			return "CM_DelUserFile";
		case 336 :
			return "CM_HdmiIn";
		case 350 :
			return "CM_TmpText";
		case 351:
			return "CM_BeginCheckTime";
		case 352:
			return "CM_CheckTime";
		case 338:
			return "CM_AdbCmd";
		case 339:
			return "CM_GetMac";
		case 1110:
			return "CM_UserCmd";
		case 341:
			return "CM_Cmd";
		case 3110:
			return "CM_McvShot";
		case 340:
			return "CM_McvPlayState";
		case 343:
			return "CM_Relay";
		case 346:
			return "CM_FTP";
		case 347:
			return "CM_FTPState";
		case 355:
			return "CM_SetWifiAP";
		case 356:
			return "CM_SetPlayUSB";
		case 359:
			return "CM_GetPlayUSB";
		case 357:
			return "CM_LedPwd";
		case 6101:
			return "CM_SmLedLogin";
		case 6105:
			return "CM_SmMcvTotal";
		default:
			return nCmd + "";
		}
	}

	public void OnRecv(byte[] data, int start, int count) {
		int nlen = pt.buf2int(data, start + 4);
		int nCmd = nlen & 0x0000FFFF;
		// without a valid password only a few commands are accepted
		if (IsPwdOk() || nCmd == 320
				|| nCmd == 357
				|| nCmd == 315
				|| nCmd == 382
				|| nCmd == 380
				|| nCmd == 384
				|| nCmd == 322
				|| nCmd == 325) {
		} else {
			SendLedPwd(2);
			sa.ps("cmd=%d found error PWD !!!! ",nCmd );
			SendSvrMsg(
					en2("请先输入操作密码",
							"Input login password !"), 0);

			return;
		}

		if ((McSvrActivity.m_logmode & 1) != 0
				&& nCmd != 320
				&& nCmd != 357
				&& nCmd != 315
				&& nCmd != 302
				&& nCmd != 364
				&& nCmd != 366) {
			sa.ps("cmd=" + nCmd);
		}
		int p = start + 8;
		switch (nCmd) {
		case 300:
			OnRecvHello(data, p, count);
			break;
		case 301:// 开始接收文件 start
			OnRecvBeginFile(data, p, count);
			break;
		case 302:// 接收文件数据
			OnRecvFileData(data, p, count);
			break;
		case 303:
			OnRecvDefaultMcv(data, p, count);
			break;
		case 304:
			OnRecvFontScale(data, p, count);
			break;
		case 306:
			OnRecvSetWifi(data, p, count);
			break;
		case 355:
			OnRecvSetWifiAP(data, p, count);
			break;
		case 356:
			OnRecvSetPlayUSB(data, p, count);
			break;
		case 359:
			OnRecvGetPlayUSB(data, p, count);
			break;
		case 348:
			OnRecvSetMcid(data, p, count);
			break;

		case 307:
			OnRecvGetScreenSize(data, p, count);
			break;
		case 515:
			OnRecvCheckFont(data, p, count);
			break;
		case 308:
			OnRecvSetScreenSize(data, p, count);
			break;
		case 600:
			OnRecvSetMcv(data, p, count);
			break;
		case 414:
			OnRecvCheckMcv(data, p, count);
			break;
		case 310:
			OnRecvMcvList(data, p, count);
			break;
		case 311:
			OnRecvDelMcv(data, p, count);
			break;
		case 313:
			OnRecvGetAdmin(data, p, count);
			break;
		case 314:
			OnRecvSetAdmin(data, p, count);
			break;
		case 315:
			OnRecvTestLed(data, p, count);
			break;
		case 316:
			OnRecvSetLedName(data, p, count);
			break;
		case 318:
			OnRecvSetSvrAddr(data, p, count);
			break;
		case 319:
			OnRecvSvrMsg(data, p, count);
			break;
		case 320:
			OnRecvTestNet(data, p, count);
			break;
		case 330:
			OnRecvDebug(data, p, count);
			break;
		case 331:
			OnRecvVideoNetCmd(data, p, count);
			break;
		case 332:
			OnRecvVideoData(data, p, count);
			break;
		case 336:
			OnRecvHdmiIn(data, p, count);
			break;
		case 322:
			OnRecvGetLedConfig(data, p, count);
			break;
		case 324:
			OnRecvGetCardSet(data, p, count);
			break;
		case 321:
			OnRecvLedConfig(data, p, count);
			break;
		case 323:
			OnRecvCardSet(data, p, count);
			break;
		case 325:
			OnRecvGetTime(data, p, count);
			break;
		case 326:
			OnRecvSetTime(data, p, count);
			break;
		case 338:
			OnRecvAdbCmd(data, p, count);
			break;
		case 339:
			OnRecvGetMac(data, p, count);
			break;
		case 341:
			OnRecvCmd(data, p, count);
			break;
		case 343:
			OnRecvRelay(data, p, count);
			break;
		case 340:
			OnRecvMcvPlayState(data, p, count);
			break;
		case 346:
			OnRecvFTP(data, p, count);
			break;
		case 347:
			OnRecvFTPState(data, p, count);
			break;
		case 350:
			OnRecvTmpText(data, p, count);
			break;
		case 351:
			OnRecvBeginCheckTime(data, p, count);
			break;
		case 352:
			OnRecvCheckTime(data, p, count);
			break;
		case 416:
			OnRecvDelUserFile(data, p, count);
			break;
		case 401:
			OnRecvGridData(data, p, count);
			break;
		case 402:
			OnRecvGridClear(data, p, count);
			break;
		case 403:
			OnRecvGridAddRow(data, p, count);
			break;
		case 410:
			OnRecvMessageBox(data, p, count);
			break;
		case 412:
			OnRecvSetImageBox(data, p, count);
			break;
		case 413:
			OnRecvSetTexts(data, p, count);
			break;
		case 415:
			OnRecvSetVideoBox(data, p, count);
			break;
		case 1110:
			OnRecvUserCmd(data ,p , count);
			break;
		case 3110:
			OnRecvMcvShot(data, p, count);
			break;
		case 5001:
			OnRecvTestMsg(data, p, count);
			break;
		case 357:
			OnRecvLedPwd(data, p, count);
			break;
		case 494:
			OnRecvSetParam(data, p, count);
			break;
		case 373:
			OnRecvSetCode(data, p, count);
			break;
		case 5031:
			OnRecvFtpGetSts(data, p, count);
			break;
		case 5032:
			OnRecvFtpSetSts(data, p, count);
			break;
		case 5033:
			OnRecvFtpSetRoom(data, p, count);
			break;
		case 5034:
			OnRecvFtpShareMedia(data, p, count);
			break;
		case 5030:
			OnRecvFtpTask(data, p, count);
			break;
		case 362:
			OnRecvDownloadMcv(data, p, count);
			break;
		case 363:
			OnRecvSmBeginFile(data, p, count);
			break;
		case 364:
			OnRecvSmFileData(data, p, count);
			break;
		case 367:
			OnRecvSmData(data, p, count);
			break;
		case 6101:
			OnRecvSmLedLogin(data, p, count);
			break;
		case 6105:
			OnRecvSmMcvTotal(data, p, count);
			break;
		case 501:
			OnRecvSetVout(data, p, count);
			break;
		case 375:
			OnRecvGetV2Port(data, p, count);
			break;
		case 376:
			OnRecvSetV2Port(data, p, count);
			break;
		case 616:
			OnRecvPacket(data, p, count);
			break;
		case 368:
			OnRecvDownloadFile(data, p, count);
			break;
		case 390:
			OnRecvDownFile(data, p, count);
			break;
		case 392:
			OnRecvGetMcvWin(data, p, count);
			break;
		case 394:
			OnRecvSetMcvWin(data, p, count);
			break;
		case 366:
			OnRecvData(data, p, count);
			break;
		case 386:
			OnRecvSendDataBegin(data, p, count);
			break;
		case 387:
			OnRecvSendData(data, p, count);
			break;
		case 382:
			OnRecvSyncPos(data, p, count);
			break;
		case 384:
			OnRecvSyncCmd(data, p, count);
			break;
		case 477:
			OnRecvSameGroup(data, p, count);
			break;
		case 380:
			OnRecvSameMode(data, p, count);
			break;
		case 480:
			OnRecvClientInfo(data, p, count);
			break;
		case 452:
			OnRecvBindSet(data, p, count);
			break;
		case 453:
			OnRecvRotSet(data, p, count);
			break;
		case 461:
			OnRecvGetNetInfo(data, p, count);
			break;
		case 460:
			OnRecvStopMcv(data, p, count);
			break;
		case 458:
			OnRecvGetRunTime(data, p, count);
			break;
		case 471:
			OnRecvYXDebug(data, p, count);
			break;
		case 472:
			OnRecvSyncCopyMcv(data, p, count);
			break;
		case 474:
			OnRecvComData(data, p, count);
			break;
		case 482:
			OnRecvGetLook(data, p, count);
			break;
		case 484:
			OnRecvSetLook(data, p, count);
			break;
		case 486:
			OnRecvGetColor(data, p, count);
			break;
		case 488:
			OnRecvSetColor(data, p, count);
			break;
		case 490:
			OnRecvGetModel(data, p, count);
			break;
		case 492:
			OnRecvSetModel(data, p, count);
			break;
		case 496:
			OnRecvTestOut(data, p, count);
			break;
		case 506:
			OnRecvPortSet(data, p, count);
			break;
		case 508:
			OnRecvGetPortSet(data, p, count);
			break;
		case 510:
			OnRecvSetLockPlay(data, p, count);
			break;
		case 512:
			OnRecvGetLockPlay(data, p, count);
			break;
		case 513:
			OnRecvGetCardTypeV6k(data, p, count);
			break;
		case 620:
			OnRecvTcpCmd(data, p, count);
			break;
		case 7020:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSyncCopyDir(data,
						p, m_IP);
			}
			break;
		case 7022:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSyncCopyFileBegin(
						data, p);
			}
			break;
		case 7024:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSyncCopyFileData(
						data, p);
			}
			break;
		case 7021:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSmSyncCopyDir(data, p);
			}
			break;
		case 7023:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSmSyncCopyFileBegin(
						data, p);	
			}
			break;
		case 7025:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSmSyncCopyFileData(
						data, p);
			}
			break;
		default:
			break;
		}
	}
}
