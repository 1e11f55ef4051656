package com.ralroren.mcsvr;

import android.os.Message;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ClientThread extends Thread {
	String m_IP = null;
	boolean mIsStartAXS = false;
	long mStartAXSTick = 0;
	
	public void OnRecvMcvPlayState(byte[] buf, int ofs, int buflen) {
		int playModeTag = pt.buf2int(buf,ofs); ofs+=4;
		int playMode = pt.buf2int(buf, ofs); ofs+=4;
		int listlen = pt.buf2int(buf, ofs); ofs+=4;
		if (listlen < 0 || ofs < 0 || ofs > buf.length || listlen > buf.length - ofs)
			return;
		boolean isDelAllFiles = ((playModeTag&4) != 0);
		if (pt.isBit(playModeTag, 6) && buf.length - ofs - listlen >= 4) {
			int playMinSec = pt.buf2int(buf, ofs+listlen);
			McSvrActivity.playMgr.m_playMcvMinSec = playMinSec;
		}
		
		McSvrActivity.m_IsStopMcvByHand = false;
		boolean isChanged = false;
		//有播放列表内容
		if (playMode==1 && ((playModeTag&1) != 0 || isDelAllFiles)) {
			if (listlen > 0) {
				McSvrActivity.m_IsNeedResetPlayList = true;
				String strList=new String(buf, ofs, listlen);
				boolean isLxPlay = ((playModeTag&16) != 0);
				McSvrActivity.playMgr.SavePlayMcvList(strList, isDelAllFiles, isLxPlay);
				McSvrActivity.playMgr.setNeedResetWinPlayList(true);
				
				isChanged = true;
			}
		}
		//有播放模式内容
		if (!isDelAllFiles || McSvrActivity.playMgr.m_playMcvMode!=3) {
			if (McSvrActivity.playMgr.m_playMcvMode != playMode && playMode!=2) {
				McSvrActivity.playMgr.m_playMcvMode = playMode;
				isChanged = true;
			}
			
			if (playMode==0 && (playModeTag&8) != 0) {
				McSvrActivity.playMgr.delPlayMcvList();
			}
		} else {
			McSvrActivity.playMgr.setNeedResetWinPlayList(true);
		}
		if (playMode==1) {
			if ((playModeTag&2) != 0)
			{
				McPlayListMgr.m_playMcvModeTag |= 2;
			} else {
				McPlayListMgr.m_playMcvModeTag &= ~2;
			}
		}
		if (McSvrActivity.SaveConfig() && isChanged) {
			McSvrActivity.m_IsNeedPlayMcv = true;
		}
	}
	
	public void SendMcvPlayState() {
		SendMcvPlayState(true);
		SendMcvPlayState(false);
	}
	//获取播放列表和当前播放模式
	public void SendMcvPlayState(boolean isTimer) {
		pt.TSM_McvPlayState mcd = new pt.TSM_McvPlayState();
		mcd.head.cmd = 340;
		mcd.head.len = mcd.length();
		mcd.tag = McSvrActivity.playMgr.m_playMcvModeTag;
		mcd.playmode = McSvrActivity.playMgr.m_playMcvMode;
		mcd.datalen = 0;
		if (isTimer || mcd.playmode == 1) {
			String fn = "";
			if (isTimer) {
				fn = McSvrActivity.mcpath + "/timer.mcv";
				if (!McFileUtils.IsExists(fn))
					return;
				mcd.playmode = 2;
			} else if (mcd.playmode == 1) {
				fn = McSvrActivity.mcpath + "/playlist.txt";
			}
			if (McFileUtils.IsExists(fn))
			{
				try {
					FileInputStream fis=new FileInputStream(fn);
					try {
						int datalen = fis.available();
						if (datalen<60000) {
							mcd.datalen = datalen;
							fis.read(getSendBuf(), mcd.head.len, mcd.datalen);
							mcd.head.len += mcd.datalen;
						}
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		if (McSvrActivity.playMgr.m_playMcvMinSec!=0) {
			mcd.tag |= 64;
			mcd.minplaysec = McSvrActivity.playMgr.m_playMcvMinSec;
			mcd.head.len =  mcd.length();
		}
		byte[] sendbuf = getSendBuf();
		mcd.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, mcd.head.len);
		SendSvrData(101, McSvrActivity.m_rebootTimeMin, 0, 0, 0);
	}
	
	public void OnRecvCmd(byte[] buf, int ofs, int buflen) {
		int cmd = pt.buf2int(buf, ofs); ofs+=4;
		int p1 = pt.buf2int(buf, ofs); ofs+=4;
		int p2 = pt.buf2int(buf, ofs); ofs+=4;
		int p3 = pt.buf2int(buf, ofs); ofs+=4;
		pt.buf2int(buf, ofs); ofs+=4;
		float p5 = pt.buf2float(buf, ofs); ofs+=4;
		pt.buf2float(buf, ofs); ofs+=4;
		String data = pt.ubuf2string(buf, ofs,200);
		
		System.out.println("cmd " + cmd + " " + p1);
		String retData = "";
		switch (cmd) {
		case 101:
			McSvrActivity.m_brightManual = p1;
			McSvrActivity.m_brightMode = 1;
			McSvrActivity.m_tickNeedCheckBright = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckBright = true;
			break;
		case 102:
			McSvrActivity.m_brightMode = p1;
			McSvrActivity.m_tickNeedCheckBright = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckBright = true;
			break;
		case 106: //OPT_SET_RELAY
			McSvrActivity.m_mcvSvr.SetRelay(p1, p2);
			break;
		case 107: //OPT_SET_RELAYMODE
			McSvrActivity.m_relayMode = p1;
			McSvrActivity.SaveConfig();
			McSvrActivity.m_IsNeedCheckRelay = true;
			break;
		case 108: //OPT_MCNETPORT
			if (McSvrActivity.m_mcnetMgr.IsInitOk()) {
				McSvrActivity.m_mcnetMgr.mcnet_cmd(133, p1, 0, 0);
			}
			break;
		case 109: //OPT_REBOOTTIME
			McSvrActivity.m_rebootTimeMin = p1;
			McSvrActivity.SaveConfig();
			break;
		case 110: // 调整接口
			if (McSvrActivity.m_rgbmode != p1) {
				McSvrActivity.m_rgbmode = p1;
				McSvrActivity.SaveConfig();
				Message m = new Message();
				m.what = McSvrActivity.m_msg_resetRGB;
				McSvrActivity.mainHandler.sendMessage(m);
			}
			break;
		case 111: //OPT_MCNETPROTOCOL
			if (McSvrActivity.m_mcnetMgr.IsInitOk()) {
				McSvrActivity.m_mcnetMgr.mcnet_cmd(138, p1, 0, 0);
			}
			break;
		case 112: //OPT_FASTBOOT
			McSvrActivity.m_FastBoot = p1;
			McSvrActivity.SaveConfig();
			break;
		case 113: //OPT_REPLAY
			{
				Message m = new Message();
				m.what = McSvrActivity.m_msg_replayMcv;
				m.arg1=p1;
				McSvrActivity.mainHandler.sendMessage(m);
			}
			break;
		case 114: //OPT_SETVOLUME
			McSvrActivity.m_volumeManual = p1;
			McSvrActivity.m_volumeMode = 1;
			McSvrActivity.m_tickNeedCheckVolume = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckVolume = true;
			break;
		case 115: //OPT_SETVOLUME_MODE
			McSvrActivity.m_volumeMode = p1;
			McSvrActivity.m_tickNeedCheckVolume = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckVolume = true;
			break;
		case 116: //OPT_MCVTIMEMODE
			if (p1!=McSvrActivity.m_timeMode) {
				McSvrActivity.m_timeMode = p1;
				McSvrActivity.m_hasCheckTime = false;
				McSvrActivity.SaveConfig();
				McSvrActivity.m_mcvSvr.RestartMcSvr();
			}
			break;
		case 120: // OPT_OPENSCREEN
		{
			Message m = new Message();
			m.what = McSvrActivity.m_msg_openScreen;
			m.arg1=p1;
			McSvrActivity.mainHandler.sendMessage(m);
		}
		break;
		case 121: // OPT_CLOSESCREEN
		{
			Message m = new Message();
			m.what = McSvrActivity.m_msg_closeScreen;
			m.arg1=p1;
			McSvrActivity.mainHandler.sendMessage(m);
		}
		break;
		case 123: //OPT_LOGMODE
			if (p1!=McSvrActivity.m_logmode) {
				McSvrActivity.m_logmode = p1;
				McSvrActivity.SaveConfig();
			}
			break;
		case 124: //OPT_REBOOT
			McSvrActivity.mainHandler
					.sendEmptyMessage(McSvrActivity.m_msg_Reboot);
			try {
				Thread.currentThread().sleep(3000);
				McSvrActivity.reboot();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case 125: //OPT_MCVTIMER
		{
			boolean openTimer = (p1==1);
			if (McSvrActivity.playMgr.m_IsOpenMcvTimer != openTimer) {
				McSvrActivity.playMgr.m_IsOpenMcvTimer = openTimer;
				McSvrActivity.SaveConfig();
				Message m = new Message();
				if (McSvrActivity.playMgr.m_IsOpenMcvTimer) {
					m.what = McSvrActivity.m_msg_loadTimerMcv;
					McSvrActivity.mainHandler.sendMessage(m);
				}
				McSvrActivity.m_IsNeedPlayMcv = true;
			}
		}
			break;
		case 126: //OPT_TIMEONOFF
			McSvrActivity.m_OnTimeMin = p1;
			McSvrActivity.m_OffTimeMin = p2;
			McSvrActivity.SaveConfig();
			McSvrActivity.m_msg_CheckOnOff = 1;
			break;
		case 127: //OPT_LXMODE
			McSvrActivity.m_lxmode = p1;
			McSvrActivity.SaveConfig();
			McSvrActivity.m_IsNeedPlayMcv = true;
			if (McSvrActivity.m_rgbmode != 1) 
			{
				McSvrActivity.m_rgbmode = 1;
				McSvrActivity.SaveConfig();
				Message m = new Message();
				m.what = McSvrActivity.m_msg_resetRGB;
				McSvrActivity.mainHandler.sendMessage(m);
			}
			break;
		case 128: //OPT_AUTOSIZE
			if (McSvrActivity.m_autosize != p1) {
				McSvrActivity.m_autosize = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case 129: //OPT_BRIGHT
			if (McSvrActivity.DEFAULT_BRIGHT != p1) {
				McSvrActivity.DEFAULT_BRIGHT = p1;
				McSvrActivity.SaveConfig();
			}
			break;
		case 130: //OPT_SYNCMODE
			if (McSvrActivity.m_SyncMode != p1) {
				McSvrActivity.m_SyncMode = p1;
				McSvrActivity.m_SyncMode0 = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			} else {
				if (McSvrActivity.m_SyncMode0 != p1) {
					McSvrActivity.m_SyncMode0 = p1;
					McSvrActivity.SaveConfig();
				}
			}
			break;
		case 131: //OPT_PAUSE
			McSvrActivity.mainHandler
			.sendEmptyMessage(McSvrActivity.m_msg_pauseMcv);
			break;
		case 132: //OPT_RESUME
			McSvrActivity.mainHandler
					.sendEmptyMessage(McSvrActivity.m_msg_resumeMcv);
			break;
		case 134: //OPT_SETACTIVEWIN
			McSvrActivity.m_activeWinNo = p1;
			break;
		case 135: //OPT_STARTRGBSHOT
			McSvrActivity.stopMcv();
			McSvrActivity.m_mcvSvr.startRgbShot(p1, p2);
			sendGetNextData(5);
			break;
		case 136: //OPT_STOPRGBSHOT
			McSvrActivity.m_mcvSvr.stopRgbShot();
			McSvrActivity.PlayMcv();
			break;
		case 140: //OPT_ENABLE_YXSCREEN
			McSvrActivity.m_yxdisable = 0;
			McSvrActivity.setNeedResetPlayer();
			break;
		case 141: //OPT_SWAPYXAREA
			if (McSvrActivity.getPlayer()!=null)
				McSvrActivity.getPlayer().swapYXArea();
			break;
		case 142: //OPT_DISABLE_YXSCREEN
			McSvrActivity.m_yxdisable = 1;
			McSvrActivity.setNeedResetPlayer();
			break;
		case 143: //OPT_SWAPYXSCREEN
			if (McSvrActivity.getPlayer()!=null)
				McSvrActivity.getPlayer().swapYXScreen();
			break;
		case 144: //OPT_SETAUTOVIDEO
			if (p1!=McSvrActivity.m_AutoVideoPlayMode) {
				sa.ps("set autovideo "+p1);
				McSvrActivity.m_AutoVideoPlayMode = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case 147: //OPT_HELLO_MESS
		{
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_hellomess);
		}
		break;
		case 150: //命令 获取播放列表
			SendMcvPlayState();
			break;
		case 151: //OPT_TEST_SELECTFACE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSelectFace(p1);
			}
			break;
		case 152: //OPT_TEST_ROTFACE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testRotFace(p1, p2);
			}
			break;
		case 153: //OPT_TEST_SWAPFACE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSwapFace(p1, p2);
			}
			break;
		case 154: //OPT_TEST_SAVESET
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSaveSet();
			}
			break;
		case 155: //OPT_TEST_STARTSET
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testStartSet();
			}
			break;
		case 156: //OPT_TEST_SETMODEL
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSetModel(data, p1==0);
			}
			break;
		case 157: //OPT_TEST_SETSIZE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSetSize(p1);
			}
			break;
		case 158: //OPT_TEST_SETRESET
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testReset(p1);
			}
			break;
		case 159: //OPT_TEST_SETOUTSIZE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSetOutSize(p1, p2,p3==0);
			}
			break;
		case 160: //OPT_DEL_MODEL
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.mIsNeedResetMcBoxInfo = true;
				McSvrActivity.getPlayer().mMcBoxMgr.testDelSet();
			}
			break;
		case 161:
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.setUserScreenDx(p1, p2,p3!=0);
			}
			break;
		case 163:
		{
			float syncCopyProgress = 0;
			int state=0;
			if (McSvrActivity.m_mcvSvr.mMgrFile!=null) {
				syncCopyProgress = McSvrActivity.m_mcvSvr.mMgrFile.getSyncCopyProgress();
				state = McSvrActivity.m_mcvSvr.mMgrFile.getSyncCopyState();
			}
			retData = String.format("jd=%f;state=%d", syncCopyProgress, state);
		}
		break;
		case 166: // AUTOMODE_SETWIN
			if (McSvrActivity.m_defaultWinMode != p1) {
				McSvrActivity.m_defaultWinMode = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case 167: // AUTOMODE_INUM
			if (McSvrActivity.m_ledDP != p5) {
				McSvrActivity.m_ledDP = p5;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case 180: //OPT_STARTAXS
			sa.ps("Recv StartAXS from %s", m_IP);
			mStartAXSTick = sa.GetTickCount();
			mIsStartAXS = true;
			break;
		case 181: //OPT_STOPAXS
			sa.ps("Recv StopAXS from %s", m_IP);
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_stopaxs);
			break;
		case 171: //硬件检测
			if (p1 == 1) {
				McSvrActivity.startDisableMcBox();
			} else {
				McSvrActivity.stopDisableMcBox();
			}
			break;
		case 177:
			sa.ps("recv need shot png");
			McSvrActivity.m_clientWaitShot = this;
			McSvrActivity.m_mcnetMgr.mcnet_cmd(187,0, 0, 0);
			break;
		default:
			break;
		}

		pt.TSM_Cmd msg = new pt.TSM_Cmd();
		msg.head.cmd = 341;
		msg.head.len = msg.length();
		msg.tag=cmd;
		msg.ret=0;
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0, retData);
		SendBuf(sendbuf, 0, msg.head.len);
	}
}
