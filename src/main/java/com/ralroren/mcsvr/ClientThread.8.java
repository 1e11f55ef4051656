package com.ralroren.mcsvr;
import android.os.Message;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import xlq.mcftp.IMcFtpDownload;

public class ClientThread extends Thread {
	
	
public void OnRecvRelay(byte[] buf, int off, int len)
{
	int idx = off;
	
	int mode = pt.buf2int(buf, idx);
	
	idx += 4 + 12;
	
	String rname1 = pt.ubuf2string(buf, idx, 40);
	idx += 80;
	
	String rname2 = pt.ubuf2string(buf, idx, 40);
	
	if (mode != -1){
		McSvrActivity.m_relayMode = mode;
	}
	
	if (rname1.length() > 0){
		McSvrActivity.m_relayName1 = rname1;
	}
	
	if (rname2.length() > 0){
		McSvrActivity.m_relayName2 = rname2;
	}
	
	McSvrActivity.SaveConfig();
	
	String msg = McSvrActivity.m_language == 0 ? "已上传继电器设置" : "set relay ok";
	
	SendSvrMsg(msg, 0);
}
public void SendMcvBright(){
	
	pt.TSM_McvBright msg = new pt.TSM_McvBright();
	
	msg.head.cmd = 342;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.brightMode = McSvrActivity.m_brightMode;
	msg.brightManual = McSvrActivity.m_brightManual;
	msg.curBright = McSvrActivity.getcurBright();
	msg.brightTimeCount = 0;
	if (McSvrActivity.m_mcvSvr.m_brightTime != null){
		msg.brightTimeCount = McSvrActivity.m_mcvSvr.m_brightTime.size();
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/mcv.bright.xml";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0);	
	
	SendBuf(buf, 0, msg.head.len);			
}

public void SendMcvVolume(){
	
	pt.TSM_McvVolume msg = new pt.TSM_McvVolume();
	
	msg.head.cmd = 349;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.volumeMode = McSvrActivity.m_volumeMode;
	msg.volumeManual = McSvrActivity.m_volumeManual;
	msg.curVolume = McSvrActivity.m_curVolume < 0 ? 100 : McSvrActivity.m_curVolume;
	msg.volumeTimeCount = 0;
	if (McSvrActivity.m_mcvSvr.m_volumeTime != null){
		msg.volumeTimeCount = McSvrActivity.m_mcvSvr.m_volumeTime.size();
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/mcv.volume.xml";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0);	
	
	SendBuf(buf, 0, msg.head.len);			
}


public void SendMcvRelay(){
	
	pt.TSM_McvRelay msg = new pt.TSM_McvRelay();
	
	msg.head.cmd = 343;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.relayMode = McSvrActivity.m_relayMode;
	msg.relayTimeCount = 0;
	if (McSvrActivity.m_mcvSvr.m_relayTime != null){
		msg.relayTimeCount = McSvrActivity.m_mcvSvr.m_relayTime.size();
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/mcv.relay.xml";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0,McSvrActivity.m_relayName1, McSvrActivity.m_relayName2);	
	
	SendBuf(buf, 0, msg.head.len);				
}


public void SendHdmiInSet(){
	pt.TSM_HdmiInSet msg = new pt.TSM_HdmiInSet();
	msg.head.cmd = 337;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.hdmiStartMode = McSvrActivity.m_hdmiStartMode;
	msg.hdmiCutLevel = McSvrActivity.m_hdmiCutLevel;
	msg.hdmiTimeMode = 0;
	if (McPlayListMgr.m_timerMcvHdmi != null){
		if (McPlayListMgr.m_timerMcvHdmi.pagelist.size() > 0){
			if (McPlayListMgr.m_timerMcvHdmi.pagelist.get(0).PlayTimeMode == Mcv.TPlayTimeMode.pmPopup){
				msg.hdmiTimeMode = 1;
			}
		}
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/timer_hdmi.mcv";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0);	
	
	SendBuf(buf, 0, msg.head.len);	
}

public void SendSvrData(int c, int d1, int d2, int d3, int d4)
{
	pt.TSM_SvrData msg = new pt.TSM_SvrData();
	
	msg.head.cmd = 345;
	msg.head.len = msg.length();
	
	msg.cmd = c;
	msg.n[0] = d1;
	msg.n[1] = d2;
	msg.n[2] = d3;
	msg.n[3] = d4;
	msg.tag = 0;
	
	byte[] buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0, null);	
	
	SendBuf(buf, 0, msg.head.len);	
	
}

public void OnRecvFTP(byte[]buf, int off, int len)
{
	int idx = off;
	
	pt.buf2int(buf, idx);
	
	idx += 4;
	int ftptype = pt.buf2int(buf, idx);idx += 4;
	String AddrIP = pt.cbuf2string(buf, idx, 40);idx += 40;
	int port = pt.buf2int(buf, idx);idx += 4;
	String user = pt.cbuf2string(buf, idx, 20);idx += 20;
	String pass = pt.cbuf2string(buf, idx, 20);idx += 20;
	String filetype = pt.cbuf2string(buf, idx, 10);idx += 10;
	String Path = pt.ubuf2string(buf, idx, 80);idx += 160;
	String CacheDir = pt.ubuf2string(buf, idx, 80);idx += 160;
	
	int ftpTimeOut = pt.buf2int(buf, idx); idx += 4;
	pt.buf2int(buf);
	String GroupName = "";
	if (ftpTimeOut > 0 && ftpTimeOut < 500){
		GroupName  = pt.ubuf2string(buf, idx + 4, ftpTimeOut);
	}
	
	System.out.println("Recv FTP:"+AddrIP+" " + Path);
	
	int isPlay = ((ftptype & 0x10) != 0) ? 1 : 0;
	
	FTP m_pFtp = null;
	
	if (McSvrActivity.mMgrFtp != null){
		
		m_pFtp = McSvrActivity.mMgrFtp.FtpDownLoad(AddrIP, port, user, pass, filetype,
		   isPlay, Path, CacheDir, ftptype, GroupName);
		
	}
	
	pt.TSM_FTP msg = new pt.TSM_FTP();
	msg.head.cmd = 346;
	msg.head.len = msg.length();
	
	if (m_pFtp != null){
		msg.tag = 0;
		msg.ftpTimeOut = m_pFtp.getTimeOut();
	}
	else{
		msg.tag = 1;
		msg.ftpTimeOut = 0;
	}
	byte[] buffer = getSendBuf();
	
	msg.CopyToBuf_C(buffer, 0);	
	sa.ps("FTP start tag=%d", msg.tag);
	SendBuf(buffer, 0, msg.head.len);	
}

public void OnRecvFTPState(byte[]buf, int off, int len)
{
	int idx = off;
	
	int no = pt.buf2int(buf, idx); idx += 4;
	
	String path = "";
	
	int ftpj;
	String msgftp = "";
	
	if (len > 16){
		path = pt.ubuf2string(buf, idx, 80);
	}
	pt.TSM_FTPState msg = new pt.TSM_FTPState();
	msg.head.cmd = 347;
	msg.head.len = msg.length();
	
	msg.tag = 0;		
	msg.progress = 0;
	msg.progress2 = 0;		
	msg.state = 0;
	msg.speed = 0.0f;
	
	boolean bcurdown = false;
	if ((no & 8) != 0){ //current download 		
		if (McSvrActivity.m_mcFtp == null || McSvrActivity.m_mcFtp.GetDownloadMgr().getDownloadState() == IMcFtpDownload.TMcFtpDownState.mcDown_Null)
		{
			msg.state = 0;
			msg.progress = 0;
			msg.progress2 = 0;
			
			sa.ps("ftp state null");
		}
		else if ((no & 1) != 0){ //stop ftp
			McSvrActivity.m_mcFtp.GetDownloadMgr().stopDownload();
		}
		else{
			
			IMcFtpDownload ftp = McSvrActivity.m_mcFtp.GetDownloadMgr();
			
			if (path.length() > 0 && !McSvrActivity.m_mcvSvr.getFtpOssSvrPath().equals(path)){
				;
			}
			else{
				bcurdown = true;
			}
			if (bcurdown){
				msg.progress = (int)ftp.getDownloadProgress();
				msg.progress2 = (int)ftp.getDownloadFileProgress();		
				msg.state = 0;
				
				msgftp = "";
				switch (ftp.getDownloadState()){
				case mcDown_Null:
					msg.state = 0; break;
				case mcDown_Prepare:
					msg.state = 1;break;
				case mcDown_doing:
					msg.state = 1; break;
				case mcDown_Ok:
					msg.state = 2; break;
				default:
					msg.state = 3;
				}
				
				msg.speed = ftp.getDownloadSpeedKB();
				if (msg.state == 1){
					msgftp = ftp.getStateMess(ftp.getDownloadState()) + ":" + ftp.getDownloadFile();
				}else {
					msgftp = ftp.getStateMess(ftp.getDownloadState()) + ":" + ftp.getErrorMess();
				}		
			}
		}
	}
	else{
		FTP ftp = null;
		
		if (McSvrActivity.mMgrFtp != null){
			ftpj = 0;
			if (path.length() > 0){
				ftp = McSvrActivity.mMgrFtp.FindFtpBySvrPath(path);
			}
			else{
				ftp = McSvrActivity.mMgrFtp.GetFtpByIndex(ftpj);
			}
		}
		
		if (no == 1 && McSvrActivity.mMgrFtp != null){
			McSvrActivity.mMgrFtp.FtpStop();				
		}			
		if (ftp != null){
			if (no == 2){
				ftp.stop();
			}
			
			msg.progress = ftp.getAllProgress();
			msg.progress2 = ftp.getCurFileProgress();
			
			msg.state = ftp.getState().ordinal();
			msg.speed = ftp.getSpeed();				
			
			if (msg.state == 1){
				msgftp = FTP.getFtpStateMess(ftp.getState()) + ":" + ftp.getCurFile();
			}else{
				msgftp = FTP.getFtpStateMess(ftp.getState()) + ":" + FTP.getStateMess(ftp.getDownState());
			}
		}
	}
	
	sa.ps("FTP: Client get ftp state! path=%s   sm = %d msg=%s", path, msg.tag, msgftp);
	
	byte[] mbuf = getSendBuf();
	
	msg.CopyToBuf_C(mbuf, 0, msgftp, path);	
	
	SendBuf(mbuf, 0, msg.head.len);


}

public void OnRecvSetMcv(byte[]bb, int off, int len)
{
	int idx = off;
	
	int tag = pt.buf2int(bb, idx); idx += 4;
	int command = pt.buf2int(bb, idx); idx += 4;
	int[] n = new int[8];
	for (int i = 0; i < 8; i++) {
		n[i] = pt.buf2int(bb, idx); idx += 4;
	}
	
	String objname = pt.ubuf2string(bb, idx, 100); idx += 200;
	String tokenstr = pt.ubuf2string(bb, idx, 100); idx += 200;
	int bufsize = pt.buf2int(bb, idx);
	idx += 4;
	
	Mcv mcv = McSvrActivity.getActiveMcv();
	
	switch (command){
	case 101:{ //text
		int index = n[0];
		
		String txt = "";
		txt = pt.ubuf2string(bb, idx, bufsize / 2 - 1);
				
		if (mcv != null){
			mcv.SetMcvText(index, objname, txt, tag);
		}
	}
		break;
	case 102:{ //text style			
		int index = n[0];
		
		String txt = "";
		int cnt = bufsize / 2 - 1;
		txt = pt.ubuf2string(bb, idx, cnt);				
		
		if (mcv != null){
			mcv.SetMcvTxtStyle(index, objname, txt);
		}
	}
		break;
	case 103:{ //setObjVisible	
		int pn = n[0];
		int br = n[1];
		
		if (mcv != null){
			mcv.setObjVisible(pn, objname, br);
		}
	}
		// falls through to set the image box
	case 106:{ //image
		if (mcv != null){
			mcv.setImageBox(objname, "", tokenstr);
		}
	}
		break;
	case 104:{ //grid prop
		int pn = n[0];
		String gprop = pt.ubuf2string(bb, idx, bufsize / 2 - 1);
		
		if (mcv != null){
			mcv.setMcvGridProp(pn, gprop);
		}
	}			
		break;
	case 105:{ //grid row
		int pn = n[0];
		int row = n[1];
		String rowprop = pt.ubuf2string(bb, idx, bufsize / 2 - 1);
		
		if (mcv != null){
			mcv.setMcvGridRow(pn, row, rowprop);
		}
	}
		break;
	case 115:{ //播放音频
		if (mcv != null && McSvrActivity.getPlayer() != null){
			int play = n[1];
			McSvrActivity.getPlayer().playSound(tokenstr, play == 1);
		}
	}
		break;
	case 107:{ //set Obj Pos			
		int pn = n[0];
		if (mcv != null){
			mcv.setObjPos(pn, objname, n[1], n[2], n[3]);				
		}
	}
		break;
	case 108:{ //set Obj Pos Ex			
		int pn = n[0];
		if (mcv != null){
			mcv.setObjPosEx(pn, objname, n[1], n[2], n[3], n[4]);				
		}
	}

	break;
	case 109:{ //set obj size
		int pn = n[0];
		if (mcv != null){
			mcv.setObjSize(pn, objname, n[1], n[2]);
		}
	}
		break;
	case 110:{ //set obj move
		int pn = n[0];
		if (mcv != null){
			mcv.setObjMove(pn, objname, n[1], n[2], n[3]);
		}
	}			
	break;	
	}
}


public void OnRecvSetMcid(byte[]bb, int off, int len)
{
	int idx = off;
	
	pt.buf2int(bb, idx); idx += 4;
		
	McSvrActivity.m_mcid = pt.cbuf2string(bb, idx, 11);

	McSvrActivity.SaveConfig();
			
	pt.TSM_SetMcid msg = new pt.TSM_SetMcid();
	msg.head.cmd = 348;
	msg.head.len = msg.length();
	msg.tag = 0;

	byte[] mbuf = getSendBuf();
	
	msg.CopyToBuf_C(mbuf, 0);			
	SendBuf(mbuf, 0, msg.head.len);

}

public void OnRecvTmpText(byte[]bb, int off, int len)
{
	int idx = off;
	
	pt.TCM_TmpText msg =  new pt.TCM_TmpText();
							
	msg.tag = pt.buf2int(bb, idx);idx += 4;
	msg.playtimeAll = pt.buf2int(bb, idx);idx += 4;
	msg.playCountAll = pt.buf2int(bb, idx);idx += 4;
	msg.left = pt.buf2int(bb, idx);idx += 4;
	msg.top = pt.buf2int(bb, idx);idx += 4;
	msg.width = pt.buf2int(bb, idx);idx += 4;
	msg.height = pt.buf2int(bb, idx);idx += 4;
	msg.borderwidth = pt.buf2int(bb, idx);idx += 4;
	msg.bordercolor = pt.buf2int(bb, idx);idx += 4;
	msg.fontsize = pt.buf2float(bb, idx);idx += 4;
	msg.fontcolor = pt.buf2int(bb, idx);idx += 4;
	msg.backmode = pt.buf2int(bb, idx);idx += 4;
	msg.backcolor = pt.buf2int(bb, idx);idx += 4;
	msg.alignx = pt.buf2int(bb, idx);idx += 4;
	msg.aligny = pt.buf2int(bb, idx);idx += 4;
	msg.playtime = pt.buf2float(bb, idx);idx += 4;
	msg.wrap = pt.buf2int(bb, idx);idx += 4;
	msg.speedLevel = pt.buf2int(bb, idx);idx += 4;
	msg.drawmode = pt.buf2int(bb, idx);idx += 4;
	idx += 16;
	msg.aniMode = pt.ubuf2string(bb, idx, 20);idx += 40;
	msg.txt = pt.ubuf2string(bb, idx, 400);
	
	McSvrActivity.m_CM_TmpText = msg;

	// Send State to Handle
		
	Message m = new Message();
	m.what = McSvrActivity.m_msg_addTmpText;

	McSvrActivity.mainHandler.sendMessage(m);

	// send msg to client
	
	pt.TSM_TmpText msg_state = new pt.TSM_TmpText();		
	msg_state.head.cmd = 350;
	msg_state.head.len = msg_state.length();
	msg_state.tag = 0;

	byte[] mbuf = getSendBuf();
	
	msg_state.CopyToBuf_C(mbuf, 0);			
	SendBuf(mbuf, 0, msg_state.head.len);	
}


public void OnRecvBeginCheckTime(byte[]bb, int off, int len)
{
	int idx = off;
	
	pt.buf2int(bb, idx);
	
}

public long     m_lastCheckTimeTick;
private int    m_checkTimeCount;


public void beginCheckTime()
{
    long tick = new Date().getTime();
    if (tick - m_lastCheckTimeTick > 3000){
        System.out.println("begin check time !!!!");
        m_checkTimeCount = 0;
        SendCheckTime();
    }
}


public void SendCheckTime(){
    m_lastCheckTimeTick = new Date().getTime();
    pt.TCM_CheckTime msg = new pt.TCM_CheckTime();
    msg.head.cmd = 352;
    msg.head.len = msg.length();
    msg.tag = 0;
    msg.ledTick = new Date().getTime();
    m_checkTimeCount++;
    msg.no = m_checkTimeCount;  // check time count
    
    msg.CopyToBuf_C(getSendBuf(), 0); 
    SendBuf(getSendBuf(), 0, msg.head.len);    
}


}
