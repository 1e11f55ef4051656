package com.ralroren.mcsvr;
import android.os.Bundle;
import android.os.Message;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientThread extends Thread {

	public void OnRecvSetSvrAddr(byte[] recvbuf, int offset, int buflen) {
		int start = offset;
		boolean change = false;
		pt.TSM_SetSvrAddr cmd = new pt.TSM_SetSvrAddr();
		cmd.tag = 0;
		int wm = pt.buf2int(recvbuf, offset);
		offset += 4;
		McSvrActivity.m_oldHostAddr = McSvrActivity.m_HostAddr;
		McSvrActivity.m_oldHostPort = McSvrActivity.m_HostPort;
		if( wm==1 )
		{
			String host = pt.ubuf2string( recvbuf, offset, 100 );
			offset += 100;
			offset += 100;
			int port = pt.buf2int( recvbuf, offset );

			if( !McSvrActivity.m_HostAddr.equals( host ) || McSvrActivity.m_HostPort!=port )
			{
				McSvrActivity.m_HostAddr = host;
				McSvrActivity.m_HostPort = port;
				change = true;
			}
		}
		if( McSvrActivity.m_WorkMode!=wm )
		{
			McSvrActivity.m_LastCheckCount_ClientSocket = 0;
			McSvrActivity.m_WorkMode = wm;
			change = true;
		}
		int timer = 0;
		if( buflen>216 )
		{
			timer = pt.buf2int( recvbuf, start + 208 );
		}
		if( (timer&1)!=0 )
			McSvrActivity.m_InTestWordkMode = 1;
		else
		{
			McSvrActivity.m_InTestWordkMode = 0;
			McSvrActivity.SaveConfig();
		}

		if( change )
		{
			McSvrActivity.m_ChangeWorkMode = 1;
		}
		cmd.head.cmd = 318;
		cmd.head.len = cmd.length();
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C(cmdbuf, 0);
		SendBuf(cmdbuf, 0, cmd.head.len);
	}
	
	public void SendSvrMsg(String msg, int code )
	{
		pt.TSM_SvrMsg cmd = new pt.TSM_SvrMsg();
		cmd.head.cmd = 319;
		cmd.head.len = cmd.length();
		cmd.tag = code;
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C(cmdbuf, 0, msg);
		SendBuf(cmdbuf, 0, cmd.head.len);
	}
	
	public void OnRecvSvrMsg(byte[] recvbuf, int offset, int buflen) {
		int msgcode = pt.buf2int(recvbuf, offset );
		offset += 4;
		pt.ubuf2string( recvbuf, offset, 100 );
		String str = "";
		switch( msgcode )
		{
		case 2001: str = McSvrActivity.m_mcnetMgr.IsInitOk() ? McSvrActivity.m_mcnetMgr.mcnet_cmd4( 107, 0, 0, 0 ) : ""; break;
		case 2004: str = McSvrActivity.m_mcvSvr.m_YXMess; break;
		default: msgcode = 0; break;
		}
		SendSvrMsg( str, msgcode );
	}
	
	public void OnRecvDebug(byte[] recvbuf, int offset, int buflen) {
		int cmd = pt.buf2int(recvbuf, offset );
		offset += 4;
		String str = pt.ubuf2string(recvbuf, offset, 100);
		String resp = "null";
		if( str.equals( "state" ) )
		{
			SendSvrMsg( McSvrActivity.m_debugconfig, 300 );
		}else if( str.equals( "hello" ) )
		{
			SendSvrMsg( String.format( "hello! ver=%d ", McSvrActivity.m_ver ), 300 );
			SendSvrMsg( String.format( "connect: workmode=%d, localIP=%s, host=%s,port=%d, home=%s ",
					McSvrActivity.m_WorkMode, McSvrActivity.m_LocalIP, McSvrActivity.m_HostAddr, McSvrActivity.m_HostPort,
					McSvrActivity.m_HomeAddr ), 300 );

			String clientopen = "clientsocket=null";
			if( McSvrActivity.m_clientSocket!=null )
				clientopen = McSvrActivity.m_clientSocket.IsConnect()?"is connected ":"disconn";
			SimpleDateFormat sdf 		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datetime				= sdf.format( new Date( McSvrActivity.m_lastConnectTime ));
			SendSvrMsg( String.format( "connect state:  %s lastconnect %s homeState=%d", clientopen, datetime, McSvrActivity.m_ConnectHomeState ), 300 );
			SendSvrMsg( String.format( "draw:  mcv=%s  lastdraw=%d ", McSvrActivity.m_defaultMcv, McSvrActivity.m_lastDrawTick ), 300 );
		}else if( str.indexOf( "home " )>=0 )
		{
			int sendcode	= 300;
			String newaddr	= "null";
			int newport		= 0;
			boolean rechg	= false;
			String reply = "home set ";
			int aip = str.indexOf( "addr=" );
			if( aip>=0 )
			{
				int endip = str.indexOf( ' ',  aip);
				if( endip<0 ) endip=str.length();
				if( (endip)<=(aip+5) ) 	reply += ("null");
				else{
					newaddr = str.substring( aip+5, endip );
					reply += newaddr;
				}
				McSvrActivity.m_HomeAddr = newaddr;
				rechg = true;
			}
			aip = str.indexOf( "port=" );
			if( aip>=0 )
			{
				int endip = str.indexOf( ' ',  aip);
				if( endip<0 ) endip=str.length();
				if( (endip)<=(aip+5) ) 	reply += ("0");
				else{
					newaddr = str.substring( aip+5, endip );
					newport = Integer.parseInt( newaddr );
					reply += newaddr;
				}
				McSvrActivity.m_HomePort = newport;
				rechg = true;
			}
			if( rechg ){
				McSvrActivity.SaveConfig();
				McSvrActivity.m_ConnectHomeState = 0;
				McSvrActivity.connectHome();
			}
			SendSvrMsg( reply, sendcode );
		}else if( str.equals( "close" ) )
		{
			// deliberately throws ArithmeticException
			McSvrActivity.m_lastConnectTime = 20/0;
		}else if( str.equals( "loadconfig" ) )
		{
			int sendcode	= 300;
			String filename = McSvrActivity.mcpath+"/config.xml";
			if( !McSvrActivity.LoadConfig( filename ) )
			{
				McSvrActivity.m_WorkMode = 1;
				McSvrActivity.m_HostAddr = "203.0.113.10";
				McSvrActivity.m_HostPort = 8302;
				str = "Load Config Failed :" + filename;
			}else
				str = String.format( "Load Config ok! mcv=%s host=%s port=%d", McSvrActivity.m_defaultMcv, McSvrActivity.m_HostAddr, McSvrActivity.m_HostPort );
			SendSvrMsg( str, sendcode );
		}else if( str.equals( "dd" ) ){
			String resp2 = "dd";
			if( McFileUtils.CheckDir( "/mnt/extsd/" ) )
				resp2 += ".extsd";
			if( McFileUtils.CheckDir( "/mnt/extsd" ) )
				resp2 += ".extsd2";
			if( McFileUtils.CheckDir( "/mnt/usbhost1" ) )
				resp2 += ".usbhost";
			SendSvrMsg( resp2, 300 );
		}else if( str.equals( "config" ) ){
			String config_file = McSvrActivity.mcpath+"/config.xml";
			int sendcode = 1;
			FileInputStream fis;
			try {
				fis = new FileInputStream(config_file);
				resp = McSvrActivity.getString(fis, "utf-8");
				sendcode = 0;

				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			int len = resp.length();
			int sendpos = 0;
			while( len>0 )
			{
				int sendlen = (len>98)?98:len;
				SendSvrMsg( resp.substring( sendpos, sendpos+sendlen ), sendcode );
				len -= sendlen;
				sendpos += sendlen;
			}
		}else{
			SendSvrMsg( "what you say ?", 300 );
		}
	}
	
	public void OnRecvCardSet(byte[] recvbuf, int offset, int buflen) {
		int result = pt.buf2int( recvbuf, offset );
		offset += 4;
		int handle = pt.buf2int( recvbuf, offset );
		offset += 4;
		int ex_msgcode = pt.buf2int( recvbuf, offset );
		offset += 4;
		pt.TCardSet cardset = new pt.TCardSet();
		cardset.LoadFromBuf( recvbuf, offset );
		System.out.println( "recv cardset ");
		
		pt.TSM_CardSet cmd = new pt.TSM_CardSet();
		cmd.tag = 0;
		cmd.head.cmd = 323;
		if( cardset.cardtype==0 )
		{
			if( McSvrActivity.m_mcnetMode!=0 )
			{
				McSvrActivity.m_mcnetMode = 0;
				McSvrActivity.ResetMcnet();
			}
			return;
		}
		if( McSvrActivity.m_mcnetMgr.IsInitOk() )
		{
			if( !McSvrActivity.ResetMcnet( cardset ) )
				cmd.tag = -1;
		}
		cmd.head.len = cmd.length();
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C( cmdbuf, 0, handle, ex_msgcode );
		SendBuf(cmdbuf, 0, cmd.head.len);
	}
	
	public void OnRecvGetCardSet(byte[] recvbuf, int offset, int buflen) {
		int flag = pt.buf2int( recvbuf, offset );
		offset += 4;
		int handle = pt.buf2int( recvbuf, offset );
		offset += 4;
		int ex_msgcode = pt.buf2int( recvbuf, offset );
		offset += 4;
		sa.ps( "Recv GetCardSet tag=%d", flag );
		
		pt.TSM_GetCardSet cmd = new pt.TSM_GetCardSet();
		cmd.tag = 1;
		cmd.handle = handle;
		if( McSvrActivity.m_mcnetMgr.IsInitOk() )
		{
			try {
				if( (flag&1)!=0 )
				{
					if( (handle<McSvrActivity.m_cardsetList.length) && (McSvrActivity.m_cardsetList[handle]!=null) )
					{
						cmd.config.assign( McSvrActivity.m_cardsetList[handle] );
						cmd.tag = 0;
					}else if( handle==0 ){
						cmd.config.assign( McSvrActivity.m_cardset );
						cmd.tag = 0;
					}else
						cmd.tag = -1;
					cmd.config.cardtype = McSvrActivity.m_mcnetMode;
				}else{
					cmd.config.assign(  McSvrActivity.m_cardset );
					cmd.tag = 0;
				}
			} catch (Exception e) {
				cmd.tag = 2;
				e.printStackTrace();
			}
		}
		cmd.head.cmd = 324;
		cmd.head.len = cmd.length();
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C( cmdbuf, 0, handle, ex_msgcode );
		SendBuf(cmdbuf, 0, cmd.head.len);
	}

	public void OnRecvSetTime(byte[] recvbuf, int offset, int buflen) {
		int timetype = pt.buf2int( recvbuf, offset );
		offset += 4;
		String stime = pt.cbuf2string( recvbuf, offset, 40 );
		offset += 40;
		String msg = McSvrActivity.m_language==0?"设置成功":"set clock ok";
		boolean rechg = false;
		int     code = 0;
		if( timetype==2 && buflen>(offset+1) ) {
			String tz = pt.cbuf2string( recvbuf, offset, 40 );
			McSvrActivity.m_mcvSvr.setTimezone(tz);
			System.out.println( "set timezone " + tz );
		}
		System.out.println( "set time:" + stime );
		if( stime.length()==15 && McSvrActivity.m_mcnetMgr.IsInitOk() )
		{
			rechg = true;
		}else{
			code = 2;
			msg = McSvrActivity.m_language==0?"设置失败":"set clock failed";
		}
		SendSvrMsg( msg, (code<<16)+326 );
		if( rechg )
		{
			Message msg2 = new Message();
			msg2.what = McSvrActivity.m_msg_settime;
			msg2.arg1 = 1;
			McSvrActivity.m_stime = stime;
			McSvrActivity.mainHandler.sendMessage(msg2);
		}
	}

	public void OnRecvGetTime(byte[] recvbuf, int offset, int buflen) {
		int timetype = pt.buf2int( recvbuf, offset );
		offset += 4;
		String stime = pt.cbuf2string( recvbuf, offset, 40 );
		offset += 40;

		Date date = new Date();
		String ymdhis = String.format("%04d%02d%02d.%02d%02d%02d", date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
		SendSvrMsg( ymdhis, 325);
		SendSvrMsg( McSvrActivity.m_mcvSvr.getTimezone(), 2003);
	}


	
	public int clienttype = 0;

	DatagramSocket m_ds = null;
	
	public boolean initUdpSocket() {
		System.out.println( "init udp" );
		if( m_ds!=null )
			return true;
		boolean bRet = true;
		try {
			m_ds = new DatagramSocket();
		} catch (SocketException e) {
			bRet = false;
			e.printStackTrace();
		}
		return bRet;
	}

	public boolean sendVideoData( byte[] buf, int offset, int len )
	{
		if( m_ds==null )
			return false;
		DatagramPacket dp = null;
		try {
			dp = new DatagramPacket( buf, offset, len, InetAddress.getByName( "127.0.0.1"), 6004 );
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
		try {
			m_ds.send( dp );
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void OnRecvVideoData(byte[] recvbuf, int offset, int buflen) {
		int axisx = pt.buf2int( recvbuf, offset );
		offset += 4;
		int axisy = pt.buf2int( recvbuf, offset );
		offset += 4;
		int datalen = pt.buf2int( recvbuf, offset );
		offset += 4;
		sendVideoData( recvbuf, offset, datalen );
	}
	
	public void OnRecvVideoNetCmd(byte[] recvbuf, int offset, int buflen) {
		int cmd 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int wh 			= pt.buf2int( recvbuf, offset );
		offset += 4;
		int height 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int addrlen 	= pt.buf2int( recvbuf, offset );
		offset += 4;
		int axisx 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int axisy 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int videodecode = wh&15;
		String msg = "";
		
		pt.TSM_VideoNetCmd rcmd = new pt.TSM_VideoNetCmd();
		rcmd.head.cmd = 331;
		rcmd.head.len = rcmd.length();
		rcmd.tag = 0;
		rcmd.cmd = cmd;
		switch( cmd )
		{
		case 101:
		{
			if( !McSvrActivity.m_mcvSvr.startVideoNet( height, addrlen, axisx, axisy, videodecode ) )
			{
				rcmd.tag = 1;
				msg = "start videonet failed";
			}
			if( m_ds==null )
			{
				if( !initUdpSocket() )
				{
					rcmd.tag = 2;
					msg = "udp failed";
				}
			}
			McSvrActivity.m_VideoNetLastTime = (new Date()).getTime();
		}
		break;
		case 102:
		{
			McSvrActivity.m_mcvSvr.stopVideoNet( 102 );
		}
		break;
		case 103:
		{
			McSvrActivity.m_VideoNetLastTime = (new Date()).getTime();
		}
		break;
		}
		byte[] cmdbuf = getSendBuf();
		rcmd.CopyToBuf_C(cmdbuf, 0, msg );
		SendBuf(cmdbuf, 0, rcmd.head.len);
	}
	
	public void OnRecvHdmiIn(byte[] recvbuf, int offset, int buflen) {
		int cmd = pt.buf2int( recvbuf, offset );
		offset += 4;
		int datatype = pt.buf2int( recvbuf, offset );
		offset += 4;
		int param = pt.buf2int( recvbuf, offset );
		offset += 4;
		int mapleft = pt.buf2int( recvbuf, offset );
		offset += 4;
		int maptop = pt.buf2int( recvbuf, offset );
		offset += 4;
		int mapwidth = pt.buf2int( recvbuf, offset );
		offset += 4;
		int mapheight = 0;
		if( (datatype&1)!=0 )
		{
			mapheight = (int)pt.buf2short( recvbuf, offset );
		}

		pt.TSM_HdmiIn rcmd = new pt.TSM_HdmiIn();
		rcmd.head.cmd = 336;
		rcmd.head.len = rcmd.length();
		rcmd.tag = 0;
		rcmd.cmd = cmd;
		String msg = "";
		sa.ps( "Recv HDMIIN cmd" );
		switch( cmd )
		{
		case 101:
		case 103:
			if( McSvrActivity.m_openhdmi )
			{
				Message msg2 = new Message();
				msg2.what = McSvrActivity.m_msg_hdmiinStart;
				Bundle bd = new Bundle();
				bd.putInt( "objtype", cmd==103?2:1 );
				bd.putInt( "n1", param );
				if( (this.clienttype==2 || this.clienttype==3) && mapleft==0 && maptop==0 )
				{
					mapleft = McSvrActivity.m_hdmiin_left;
					maptop = McSvrActivity.m_hdmiin_top;
					mapwidth = McSvrActivity.m_hdmiin_width;
					mapheight = McSvrActivity.m_hdmiin_height;
				}
				bd.putInt( "n2", mapleft );
				bd.putInt( "n3", maptop );
				bd.putInt( "n4", mapwidth );
				bd.putInt( "n5", mapheight );
				msg2.setData( bd );
				McSvrActivity.mainHandler.sendMessage( msg2 );
			}else
			{
				rcmd.tag = 1;
				msg = "can't start HDMI_IN /AV_IN !";
			}
			break;
		case 102:
		{
			Message msg2 = new Message();
			msg2.what = McSvrActivity.m_msg_hdmiinStop;
			McSvrActivity.mainHandler.sendMessage( msg2 );
		}
			break;
		case 104:
			if( McSvrActivity.m_mcnetMgr.IsInitOk() )
			{
				McSvrActivity.m_mcnetMgr.mcnet_cmd( 133, param, 0, 0 );
				McSvrActivity.m_hdmiCutLevel = param;
				McSvrActivity.SaveConfig();
			}
			break;

		case 105:
		{
			McSvrActivity.m_hdmiStartMode = param;
			McSvrActivity.SaveConfig();
		}
			break;
			
		case 106:
		{
			SendHdmiInSet();
		}
			break;
		}
		byte[] sendbuf = getSendBuf();
		rcmd.CopyToBuf_C( sendbuf, 0, msg );
		SendBuf( sendbuf, 0, rcmd.head.len );
	}
	
	public void OnRecvAdbCmd( byte[] recvbuf, int offset, int buflen )
	{
		int cmd 		= pt.buf2int( recvbuf, offset );
		int cmdtag 		= pt.buf2int( recvbuf, offset+=4);
		int w 			= pt.buf2int( recvbuf, offset+=4);
		int h	 		= pt.buf2int( recvbuf, offset+=4);
		int a_len	 	= pt.buf2int( recvbuf, offset+=4);
		offset += 4;
		String cmdline = pt.cbuf2string(recvbuf, offset, 200 );
		
		pt.TSM_AdbCmd rcmd = new pt.TSM_AdbCmd();
		rcmd.head.cmd = 338;
		rcmd.head.len = rcmd.length();
		rcmd.tag = cmd;
		rcmd.ret = 0;
		byte[] sendbuf = getSendBuf();
		rcmd.CopyToBuf_C( sendbuf, 0 );
		SendBuf( sendbuf, 0, rcmd.head.len );
		
		if( cmdline.equals( "reboot" ) )
		{
			McSvrActivity.mainHandler.sendEmptyMessage( McSvrActivity.m_msg_Reboot );
			try {
				Thread.currentThread().sleep( 5000 );
				McSvrActivity.reboot();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		McSvrActivity.m_mcnetMgr.mcnet_cmd3( 128, cmdtag, w, h, cmdline, "" );
    }
	
	public void OnRecvGetMac(byte[] recvbuf, int offset, int buflen) {
		int tag = pt.buf2int( recvbuf, offset );
		offset += 4;
		
		pt.TSM_GetMac cmd = new pt.TSM_GetMac();
		cmd.head.cmd = 339;
		cmd.head.len = cmd.length();
		String str = "";
		if (McSvrActivity.m_mcvSvr.maclist == null) {
			if (McSvrActivity.m_mac0!=null && McSvrActivity.m_mac0.length() > 0) {
				cmd.tag = 0;
				str = McSvrActivity.m_mac0;
			}else 
				cmd.tag = 1;
		}else {
			cmd.tag = 0;
			str = McSvrActivity.m_mcvSvr.maclist.get(0);
			if (McSvrActivity.m_mcvSvr.maclist.size() == 2)
				str += " " + McSvrActivity.m_mcvSvr.maclist.get(1);
			else if (McSvrActivity.m_mcvSvr.maclist.size() == 3)
				str += " " + McSvrActivity.m_mcvSvr.maclist.get(2);
		}
		byte[] sendbuf = getSendBuf();
		cmd.CopyToBuf_C(sendbuf, 0, str );
		SendBuf(sendbuf, 0, cmd.head.len);
	}

}
