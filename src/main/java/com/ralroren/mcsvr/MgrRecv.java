/*
 * Decodes each received UDP datagram and acts on it. onRecv sorts packets by their first bytes
 * into three kinds: tagged buffers passed to the UDP client, binary payloads (handled by onRecvBuf
 * or onRecvUserData), and key=value text commands chosen by their cmd number. Text commands update
 * static settings on McSvrActivity, post messages to its main handler, queue TMsgCardSet items on
 * m_msglist1, or answer the sender by unicast or broadcast. User commands (7600 and 12000) go
 * through onRecvUserCmd, which splits batched commands, runs each in onRecvUserCmd1 and may send
 * an acknowledgement. Replies to packets that arrived with the 0xC1 0x98 marker are wrapped and
 * sent to loopback port 7100 instead of to the sender, and several buffers and fields are reused
 * across calls.
 */
package com.ralroren.mcsvr;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

// 处理udp 接收数据
public class MgrRecv {

	/**
	 * Command codes read as a short at offset 2 of packets that start with the 0xC1 0x98 marker;
	 * onRecvBuf switches on them, with 570 queueing the raw payload and 518 handing it to userCom.
	 */
	public static final int UDPDATA_AXS_DRAW = 570;
	public static final int UDPDATA_USERCOM = 518;

	/**
	 * Owning activity, through which handler posts, IP lookups and managers are reached; most
	 * command handlers dereference it, so free(), which nulls it, belongs after receiving has
	 * stopped.
	 */
	McSvrActivity mcsvr;
	public MgrRecv(McSvrActivity _mcsvr)
	{
		mcsvr = _mcsvr;
	}
	
	public void free()
	{
		mcsvr = null;
	}

	//com
	public static UserCom userCom = new UserCom();
	
	/**
	 * Entry point for every datagram: _this is the socket helper that received it and is also used
	 * for replies, and len counts the valid bytes from index 0.
	 */
	public void onRecv(UDPHelper _this,String remoteip,int remoteport,byte[] buf,int len)
	{
		// Bytes 0-1 select the packet family and bytes 2-3 hold a short command, so anything
		// shorter than 4 bytes is dropped before either is read.
		if(len<4) return ;

		pt.buf2int(buf, 0);
    short cmd = pt.buf2short(buf, 2);
	if(cmd==ClientThreadUDP.UDP_BUFTAG) 
	{
		// Tagged buffers are dropped when no UDP client exists.
		if(mcsvr.m_udpClient==null) return ;
		// Bytes 2 and 3 are zeroed before the whole buffer is passed on, so m_udpClient sees the
		// tag cleared.
		buf[2] = 0;
		buf[3] = 0;
		
		
	    sa.ps(McSvrActivity.m_LedName+": recv udp sync from "+remoteip);
		
		mcsvr.m_udpClient.onRecvBuf(_this,remoteip,remoteport,buf,0,len);
		return ;
	}
	
	
	// Stays true for marker packets, whose replies go through sendToUserCmd to loopback port 7100
	// wrapped as cmd=120; plain text packets (false) are answered directly to their sender.
	boolean is_com_event = true;
	int idx_buf=0;
	
	if( (buf[0]&0xff) == 0xC1 && (buf[1]&0xff) == 0x98)
	{
		// Binary commands consumed by onRecvBuf end here; otherwise the 4-byte header is skipped
		// and the rest is parsed as text, e.g. a 30-byte packet becomes a 26-byte string read from
		// index 4.
		if(onRecvBuf(_this,remoteip,remoteport,buf,len))
		{
			return ;
		}
		len-=4;
		idx_buf = 4;
	}
	else if( (buf[0]&0xff) == 0xf1 && (buf[1]&0xff) == 0xf1)
	{
		// The user-data header is parsed from offset 0 into the shared mUserData, and the datalen
		// payload bytes that start right after headlen are handed on; nothing in these packets is
		// parsed as text.
		mUserData.getFromBuf(buf, 0);
		onRecvUserData(mUserData, buf,mUserData.headlen,mUserData.datalen);
		return ;
		
	}
	else {
		is_com_event = false;
		idx_buf = 0;
	}
	
	
	// Decoded with the platform default charset; every field below is read from this key=value
	// text through UDPHelper.
	String s = new String(buf,idx_buf,len);
	
    
	int cmdno = UDPHelper.getInt(s,"cmd");
	
	// Every command except 11000 is logged.
	if(cmdno!=11000) sa.ps("RECV UDP from %s: %s", remoteip,s);

	// A cmd value of 0 ends processing without any reply.
	if(cmdno==0) return ;
  	
	switch (cmdno) {
	case 0x03E9:	// 1001  	
	case 0x044d:	// 1101
	{
		// The sender is kept in m_phoneIPList, once per address, and answered with 1002 carrying
		// the LED name and AP.
		refreshPhoneList(remoteip);
		_this.send(remoteip, remoteport, String.format("cmd=%d;name=%s;ap=%s", 1002, McSvrActivity.m_LedName,McSvrActivity.m_AP));
		
	}
		break;
	case 0x03EF:	// 1007
	case 0x0453:	// 1107
	{
		String name = UDPHelper.getValue(s, "name");
		String mcid = UDPHelper.getValue(s, "mcid");
		String ip = UDPHelper.getValue(s, "ip");
		int mode = UDPHelper.getInt(s, "mode");
		
		// Hello fields are copied into a Bundle and posted to the main handler, so the activity
		// handles them on that handler's looper thread rather than on the receiving one.
		Message			msg1 = new Message();
		msg1.what = McSvrActivity.m_msg_onHello;
		Bundle msgdata1=new Bundle();
		msgdata1.putString("name", name);
		msgdata1.putString("mcid", mcid);
		msgdata1.putString("ip", ip);
		msgdata1.putInt("mode", mode);
		msg1.setData(msgdata1);
		mcsvr.mainHandler.sendMessage(msg1);

		
	}
		break;
		
	case 0x07d1:	// 2001 get ip by mcid
	{
		String myip = "";
		String remote_hip = sa.getIPHead(remoteip);
		
		// Only a request naming this device's 64-bit id is answered; any other 2001 returns
		// silently.
		if(UDPHelper.getLong(s, "mcid")!=McSvrActivity.m_mcid64) return ;
		
		
		try {
			myip = mcsvr.getLocalIPAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		System.out.println("get ip: "+myip+" "+McSvrActivity.m_LocalIP);
		
		
		
		// m_LocalIP takes the new lookup even when getLocalIPAddress threw, in which case it
		// becomes the empty string.
		McSvrActivity.m_LocalIP = myip;
		if(sa.getIPHead(myip).equals(remote_hip)==false)
		{
			// 对非正常 ip 段，修改 ip , 后再回复
			
			String tmpip = remote_hip+".77";
			String tmpmask = "255.255.255.0";
			String tmpgw = remote_hip+".1";
			
			if(remoteip.endsWith(".77")) tmpip = remote_hip+".78";
			
			McSvrActivity.m_TmpIP77 = tmpip;

			// mIsSetTmp77 and its tick mark the temporary address as in progress and are saved
			// with the config before setip runs.
			McSvrActivity.mIsSetTmp77 = true;
			McSvrActivity.mSetTmp77Tick = sa.GetTickCount();
			McSvrActivity.SaveConfig();
			mcsvr.setip(tmpip, tmpmask,tmpgw,"","");
			
			// The calling thread pauses 2000 ms before clearing the flag and sending 2002; if the
			// sleep is interrupted the flag is left set.
			try {
				Thread.currentThread().sleep(2000);
				McSvrActivity.mIsSetTmp77 = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}



		}
		// 2002 is sent once the id matched, whether or not the address was changed.
		_this.send(remoteip, remoteport, String.format("cmd=%d;name=%s", 2002, McSvrActivity.m_LedName));				
		
	}
	break;
	
	case 0x0BB9:	// 3001 广播连接
	{
		boolean bSend = false;
		sa.ps("RECV 3001 CONNECT 0.3 --------------- from %s",remoteip);
		{
			String sndbuf = String.format("cmd=%d;name=%s;mcid=%d", 3002, McSvrActivity.m_LedName,McSvrActivity.m_mcid64);
			// 3002 is first broadcast on the sender's port; everything below runs only when that
			// broadcast reports failure, and the recovery needs m_rk nonzero.
			bSend = _this.broad(remoteport,sndbuf);
			if(bSend==false){
				if(McSvrActivity.m_rk != 0){
					
					// 获取 ip端  检查 169
					if(remoteip.startsWith("169.254")){
				    	// A 169.254 sender takes the same temporary .77/.78 address change as 2001
				    	// when the heads differ, then 3002 is unicast to it after 1200 ms;
				    	// matching heads get no retry.
				    	sa.ps("FOUND  connect direct by "+remoteip);

						String remote_hip = sa.getIPHead(remoteip);				
						String myip = "";
						try {
							myip = mcsvr.getLocalIPAddress();
						} catch (SocketException e) {
							e.printStackTrace();
						}
						System.out.println("get ip: "+myip+" "+McSvrActivity.m_LocalIP);
						
						if(sa.getIPHead(myip).equals(remote_hip)==false)
						{
							// 对非正常 ip 段，修改 ip , 后再回复
							
							String tmpip = remote_hip+".77";
							String tmpmask = "255.255.255.0";
							String tmpgw = remote_hip+".1";
							
							if(remoteip.endsWith(".77")) tmpip = remote_hip+".78";
							
							McSvrActivity.m_TmpIP77 = tmpip;

							McSvrActivity.mIsSetTmp77 = true;
							McSvrActivity.mSetTmp77Tick = sa.GetTickCount();
							McSvrActivity.SaveConfig();
							mcsvr.setip(tmpip, tmpmask,tmpgw,"","");
							
							
							try {
								Thread.currentThread().sleep(1200);
								if( _this.send(remoteip, remoteport, sndbuf))
									sa.ps("send agian 1, ok!");
								else
									sa.ps("send agian failed!");
									
								McSvrActivity.mIsSetTmp77 = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}

						
						
					}
					else{
						// 打开 255 路由
						
				    	sa.ps("open route255!");
						// For any other sender the mcnet manager is asked to open the 255 route,
						// and after 400 ms the broadcast is retried once.
						mcsvr.m_mcnetMgr.mcnet_cmd(IMcnetMgr.MCNET_CMD_ROUTE255, 0, 0,0);
						
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// 重做 广播
						bSend = _this.broad(remoteport,sndbuf);
						if(bSend){
					    	sa.ps("send agian, ok!");
							
						}else 
					    	sa.ps("broad failed 2! "+remoteip);

					}
				}
				else 
			    	sa.ps("broad failed! do send to "+remoteip);
			}
			
		}

		
	}
    	break;
	case 0x0Fa1:	// 4001 scan
	{
		// Bit 0x0002 is always set and each option adds its own bit; e.g. rgbmode 1, HDMI open and
		// every other option off gives 0x0002|0x0010|0x40 = 0x52, sent as tag=82.
		int mcv_tag = 0;
		
		
		mcv_tag |= 0x0002;

		mcv_tag |= McSvrActivity.m_rgbmode==0?0:0x0010;	// rgb mode
		mcv_tag|=McSvrActivity.m_openhdmi?0x40:0;
		mcv_tag |= McSvrActivity.m_3gType==0?0:0x80;
		mcv_tag |= McSvrActivity.m_FastBoot==0?0:0x0400;
		mcv_tag |= McSvrActivity.m_timeMode==0?0:0x0800;
		mcv_tag |= (McSvrActivity.m_mc100type&1)==0?0:0x1000;
		
		
		// Box types add a suffix with the box model, e.g. model A on an MCBOX whose box model is B
		// reports model2=A/MCBOX/B; other box types leave the plain model.
		String s2 = McSvrActivity.m_model;
		if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBOX){
			s2 += "/MCBOX/"+McSvrActivity.mMcBoxInfo.model;
		}
		if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBAR){
			s2 += "/MCBAR/"+McSvrActivity.mMcBoxInfo.model;
		}
		if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCRING){
			s2 += "/MCRING/"+McSvrActivity.mMcBoxInfo.model;
		}
		if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCCNR){
			s2 += "/MCCNR/"+McSvrActivity.mMcBoxInfo.model;
		}
		
		// Values follow the format order; wifi carries the SSID only while a Wi-Fi address is
		// known, mac carries the 64-bit id and boxtype the raw m_isMcBox value.
		String outbuf = String.format("cmd=%d;name=%s;mcv=%s;ver=%d;width=%d;height=%d;tag=%d;mcid=%s;model=%s;sys=%s;mac=%d;wifi=%s;ap=%s;model2=%s;boxtype=%d",
				4002, McSvrActivity.m_LedName,McSvrActivity.m_curMcv,McSvrActivity.m_ver,
				McSvrActivity.m_config_width,McSvrActivity.m_config_height,mcv_tag,
				McSvrActivity.m_mcid,McSvrActivity.m_model,android.os.Build.DEVICE,
				McSvrActivity.m_mcid64,
				McSvrActivity.m_WifiIP.length()>0?McSvrActivity.m_WifiSSID:"",
				McSvrActivity.m_apssid,
				s2,
				McSvrActivity.m_isMcBox
				
				);
	     
		String remote_hip = sa.getIPHead(remoteip);
		String myip="";
		try {
			myip = mcsvr.getLocalIPAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		System.out.println("FOUND SCAN IP by : "+remoteip+" cur:"+myip);
		// The reply is unicast when the sender's address head matches the Wi-Fi, Ethernet or AP
		// head, and broadcast on the sender's port otherwise.
		if(remote_hip.equals(sa.getIPHead(McSvrActivity.m_WifiIP))
			||remote_hip.equals(sa.getIPHead(McSvrActivity.mEthIP))
			||remote_hip.equals(sa.getIPHead(McSvrActivity.mApIP))
			)
			_this.send(remoteip, remoteport,outbuf);
		else
			_this.broad(remoteport,outbuf);
		
		// In work mode 1, a scan from the configured host while the client socket is absent or
		// disconnected sets m_ChangeWorkMode to 1.
		if(McSvrActivity.m_WorkMode==1 && McSvrActivity.m_HostAddr.equals(remoteip)	
					&& (McSvrActivity.m_clientSocket==null||!McSvrActivity.m_clientSocket.IsConnect()))
		{
			McSvrActivity.m_ChangeWorkMode = 1;
		}

	}
		break;
	case 0x0FA3:	// 4003
	{
		long headmac = UDPHelper.getLong(s, "mac");
		// 4004 reports this device's sync settings and id; the requested head id is only used to
		// decide whether to relay.
		String outbuf = String.format("cmd=4004;samemode=%d;headmac=%d;autosame=%d;mac=%d;",
				McSvrActivity.m_syncSameType, 
				McSvrActivity.m_syncheadmac,
				McSvrActivity.m_syncSameAuto,
				McSvrActivity.m_mcid64
				);
		
		String remote_hip = sa.getIPHead(remoteip);
		String myip="";
		try {
			myip = mcsvr.getLocalIPAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		System.out.println("FOUND SCAN IP by : "+remoteip+" cur:"+myip);
		String cmdfrom = UDPHelper.getValue(s, "cmdfrom");
		
		if((headmac!=0&&headmac!=McSvrActivity.m_mcid64)&&McSvrActivity.mApIP.equals("192.168.43.1")&&!remoteip.equals(McSvrActivity.mApIP)&&cmdfrom.length()==0)
		{
			sa.ps("broad 4003 from %s ",remoteip);
			_this.send("192.168.43.255", 6900, String.format("cmd=4003;mac=%d;cmdfrom=%s", headmac,remoteip));
		}
		else if(cmdfrom.length()>0&&!remoteip.equals(McSvrActivity.mApIP))
		{
			// A relayed request (cmdfrom set) not sent by the AP is answered straight to the
			// original sender in cmdfrom, on the port the relay used.
			sa.ps("send 4004 to cmdfrom "+cmdfrom);
			_this.send(cmdfrom, remoteport,outbuf);
		}
		else if(remote_hip.equals(sa.getIPHead(McSvrActivity.m_WifiIP))
			||remote_hip.equals(sa.getIPHead(McSvrActivity.mEthIP))
			||remote_hip.equals(sa.getIPHead(McSvrActivity.mApIP))
			)
		{
			// Otherwise the same unicast-or-broadcast rule as 4001 applies.
			sa.ps("send 4004 to %s",remoteip);
			_this.send(remoteip, remoteport,outbuf);
		}
		else
		{
			sa.ps("broad 4004");
			_this.broad(remoteport,outbuf);
		}
	}
		break;
	case 0x0FA5:	// 4005  set syncmode
	{
		Message msg9 = new Message();
		msg9.what = McSvrActivity.m_msg_SetSameMode;
		msg9.obj = null;
		
		long headmac = UDPHelper.getLong(s, "headmac");
		int samemod = UDPHelper.getInt(s, "samemode");
		int sameauto = UDPHelper.getInt(s, "autosame");
		// The new values are saved before SetSameMode is posted, and the random seed is reset to 0
		// both in the config and in the message; 4006 acknowledges through udpReply.
		McSvrActivity.m_syncSameAuto = sameauto;
		McSvrActivity.m_syncSameType0 = samemod;
		McSvrActivity.m_syncSameSeed = 0;
		
		McSvrActivity.m_syncheadmac = headmac;
		McSvrActivity.SaveConfig();
		
		Bundle msgData9=new Bundle();
		msgData9.putLong("headmac", headmac);
		msgData9.putInt("synctype", samemod);
		msgData9.putInt("randseed", 0);
		msg9.setData(msgData9);					
		mcsvr.mainHandler.sendMessage(msg9);
		
		udpReply(_this,remoteip, remoteport, String.format("cmd=4006;tag=0;"));
		
	}
		break;
	case 0x0FA7:	// 4007  sync cmd
	{
		// When mIsSelf4007 is set, exactly one 4007 is consumed and the flag cleared without
		// applying it.
		if(mIsSelf4007){
			sa.ps("self 4007");
			mIsSelf4007 = false;
			return ;
		}
		int syncmode = UDPHelper.getInt(s, "syncmode");
		int syncgroup = UDPHelper.getInt(s, "syncgroup");
		// syncgroup is written and saved only when it differs from the stored value.
		if(syncgroup!=McSvrActivity.m_IsSyncGroup){
			sa.ps("save syncgroup "+syncgroup);
			McSvrActivity.m_IsSyncGroup = syncgroup;
			McSvrActivity.SaveConfig();
		}
		
		// A changed syncmode always resets the player; an unchanged mode 2 resets it only when the
		// player's sync is null, and mode 1 only when it is not in same-sync. Each reset sets the
		// reset tick 1010 ms in the past.
		if(McSvrActivity.m_SyncMode != syncmode)
		{
			McSvrActivity.m_SyncMode = syncmode;
			McSvrActivity.setNeedResetPlayer();
			McSvrActivity.mNeedResetPlayerTick = sa.GetTickCount()-1010;
		}else if(McSvrActivity.m_SyncMode==2){
			if(McSvrActivity.getMcvPlayer()!=null&&McSvrActivity.getMcvPlayer().isSyncNull())
			{
				sa.ps("re syncmode");
				McSvrActivity.setNeedResetPlayer();
				McSvrActivity.mNeedResetPlayerTick = sa.GetTickCount()-1010;
			}
		}else if(McSvrActivity.m_SyncMode==1 &&
				 McSvrActivity.getMcvPlayer()!=null&&McSvrActivity.getMcvPlayer().isSyncSame()==false){
			sa.ps("re same");
			McSvrActivity.setNeedResetPlayer();
			McSvrActivity.mNeedResetPlayerTick = sa.GetTickCount()-1010;
			
		}

	}
		break;
	case 0x0FA8:	// 4008
	{
		Message msg9 = new Message();
		msg9.what = McSvrActivity.m_msg_SetSameMode;
		msg9.obj = null;
		
		long headmac = UDPHelper.getLong(s, "headmac");
		int samemod = UDPHelper.getInt(s, "samemode");
		UDPHelper.getInt(s, "autosame");
		
		// A 4008 is ignored by the device whose id it carries and by any device bound to a
		// different head; samemode 0 stops same mode, any other value posts SetSameMode.
		if(McSvrActivity.m_mcid64 == headmac) return ;
		
		if(headmac!=McSvrActivity.m_syncheadmac){
			sa.ps("Found Invalid 4008 : from mac="+headmac);
			return ;
		}
		
		if(samemod==0)
		{
			mcsvr.stopSame();
		}
		else
		{
			Bundle msgData9=new Bundle();
			msgData9.putLong("headmac", headmac);
			msgData9.putInt("synctype", samemod);
			msgData9.putInt("randseed", 0);
			msg9.setData(msgData9);					
			mcsvr.mainHandler.sendMessage(msg9);
		}
		
	}
		break;
		
	case 0x1771:	// 6001 card set for mcnet
	{
		// m_msglist1 is created on first use and shared with the 570 path of onRecvBuf; each 6001
		// queues msg plus para1..para8 as data[0..7].
		if(mcsvr.m_msglist1==null) mcsvr.m_msglist1 = new LinkedList<TMsgCardSet>();
		
		TMsgCardSet msg = new TMsgCardSet();
		
		msg.msg = UDPHelper.getInt(s, "msg");
		System.out.println("recv 6001: "+msg.msg);
		for(int i=0;i<8;i++)
		{
			msg.data[i] = UDPHelper.getInt(s, "para"+(i+1));
		}
		
		mcsvr.m_msglist1.offer(msg);
	}	
		break;
	case 0x1773:	// 6003	config for mcnet
	{
		
		int ledwidth = UDPHelper.getInt(s, "ledwidth");
		int ledheight = UDPHelper.getInt(s, "ledheight");
		int cardtype = UDPHelper.getInt(s, "cardtype");

		if(ledwidth==0||ledheight==0)
		{
			int rk = McSvrActivity.m_rk;
		}
		
		int cardwidth = UDPHelper.getInt(s, "cardwidth");
		int maxfps = UDPHelper.getInt(s, "maxfps");
		boolean load_card_config = false;
		// Card settings are loaded and saved when cardwidth or maxfps is nonzero; wlist and hlist
		// are comma-separated number lists parsed into the TCardSet.
		if(cardwidth!=0||maxfps!=0) 
		{
			load_card_config = true;
		}
		
		if(load_card_config)
		{
			pt.TCardSet cs = new pt.TCardSet();
			cs.cardtype = cardtype;
			cs.cardwidth = cardwidth;
			cs.cardheight = UDPHelper.getInt(s, "cardheight");
			cs.xcount = UDPHelper.getInt(s, "xcount");
			cs.ycount = UDPHelper.getInt(s, "ycount");
			cs.iscrossx = UDPHelper.getInt(s, "iscrossx");
			cs.isright = UDPHelper.getInt(s, "isright");
			cs.isdown = UDPHelper.getInt(s, "isdown");
			
			cs.cardtag = UDPHelper.getInt(s, "cardtag");
			
			cs.maxfps = UDPHelper.getInt(s, "maxfps");

			String s1 = UDPHelper.getValue(s, "wlist");
			String s2 = UDPHelper.getValue(s, "hlist");
			
			mcsvr.getnumlist(s1,cs.wlist, ',');
			mcsvr.getnumlist(s2,cs.hlist, ',');
			
			mcsvr.m_mcnetcfg.saveMcnetCfg(cs);
				
		}
		
		// Nothing more happens when size and card type match the current ones and no card settings
		// arrived.
		if(ledwidth==McSvrActivity.m_config_width
			&& ledheight==McSvrActivity.m_config_height
			&& McSvrActivity.m_mcnetMode==cardtype && !load_card_config) 
			break;
		
		// Negative width, height or card type keep the current value; after any change the mcnet
		// config, the main config and the mcnet reset run in that order.
		if(ledwidth>=0)
			McSvrActivity.m_config_width = ledwidth;
		if(ledheight>=0)
			McSvrActivity.m_config_height = ledheight;
		if(cardtype>=0)
		{
			sa.ps("d9f:mcnetmode="+McSvrActivity.m_mcnetMode);
			McSvrActivity.m_mcnetMode = cardtype;
		}
		
		McSvrActivity.m_mcnetcfg.screenwidth = ledwidth;
		McSvrActivity.m_mcnetcfg.screenheight = ledheight;
		McSvrActivity.m_mcnetcfg.cardno = McSvrActivity.m_mcnetMode;
		McSvrActivity.m_mcnetcfg.saveMcnetCfg();
		
		McSvrActivity.SaveConfig();

		
			
		mcsvr.ResetMcnet();
		


	}
	break;
	case 0x1775:	// 6005  reset config
	{
		mcsvr.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_resetConfig);
	}
	break;
    case 0x1777:	// 6007
	{
		int tag = UDPHelper.getInt(s, "tag");
		// tag 1 shows box info unless /data/hide_keyhello exists, 3 and 5 show the restore and
		// cancel messages, 4 runs restoreFactory(2), and other tags do nothing.
		if(tag==1)
		{
			if(McFileUtils.IsExists("/data/hide_keyhello")==false)
				mcsvr.showBoxInfo();
		}
		else if(tag==3)
		{
			McSvrActivity.ShowMsgBox(McSvrActivity.en2("即将恢复出厂设置！","Will Restore Factory Setting!"),4,4);
		}
		else if(tag==5)
		{
			McSvrActivity.ShowMsgBox(McSvrActivity.en2("已取消！","cancel."),4,4);
		}
		else if(tag==4)
		{
			mcsvr.restoreFactory(2);
		}
		
		
	}
		break;
    case 0x1779:	// 6009
	{
    	// reset net
    	sa.ps("MC100 RESET NET!");
    	mcsvr.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_resetNet);
	}
    	break;
    case 0x1C85:	// 7301 温湿度
	{
		// The four readings are stored as received strings; m_isRecvDgn marks that at least one
		// 7301 has arrived.
		mcsvr.m_dgn.liangdu = UDPHelper.getValue(s, "ld");
		mcsvr.m_dgn.shidu = UDPHelper.getValue(s, "sd");
		mcsvr.m_dgn.wendu = UDPHelper.getValue(s, "wd");
		mcsvr.m_dgn.zaosheng = UDPHelper.getValue(s, "zy");
		mcsvr.m_isRecvDgn = true;
	}
		break;
    case 0x1C89:	// 7305 start hdmi-in
	{
		sa.ps("msg start hdmiin!");
		// Start is refused when userCom is enabled and isStart(8000) is false, leaving
		// mHdmiInState unchanged.
		if(!userCom.isStart(8000) && userCom.isEnabled())
		{
			sa.ps("found usercom, dont init hdmiin!");
			return ;
		}
		McSvrActivity.mHdmiInState = 1;
		// Remembered so that a later 7306 posts a stop message only after a start was accepted
		// here.
		mIsRecvedHdmiIn = true;
		
		Message msg5 = new Message();
		msg5.what = McSvrActivity.m_msg_hdmiinStart;
		Bundle msgdata5=new Bundle();
		msgdata5.putInt("objtype", 1);
		msgdata5.putInt("n1", McSvrActivity.m_hdmiin_left);
		msgdata5.putInt("n2", McSvrActivity.m_hdmiin_top);
		msgdata5.putInt("n3", McSvrActivity.m_hdmiin_width);
		msgdata5.putInt("n4", McSvrActivity.m_hdmiin_height);
		msgdata5.putInt("n5", 0);
		msg5.setData(msgdata5);
		McSvrActivity.mainHandler.sendMessage(msg5);
	}
		break;
    case 0x1C8A:	// 7306 stop hdmi-in
	{
		// The state becomes 2 on every 7306, even when no stop message is posted.
		McSvrActivity.mHdmiInState = 2;
		if(mIsRecvedHdmiIn)
		{
			Message msg6 = new Message();
			msg6.what = McSvrActivity.m_msg_hdmiinStop;
			McSvrActivity.mainHandler.sendMessage(msg6);
		}
	}
		break;
    case 0x1C8D:	// 7309 hdmi-in state
	{
		int state = UDPHelper.getInt(s, "state");
		String s1 = UDPHelper.getValue(s, "fmt");
		if(s1.length()>0)
		{
			if(McSvrActivity.mHdmiInFmt==null) McSvrActivity.mHdmiInFmt = new IMcSvrActivity.HdmiFmt();
			// fmt is split at the first x and the first p, e.g. 1920x1080p60 gives width 1920,
			// height 1080 and hz 60; a part that is not a number makes Integer.parseInt throw.
			int p1 = s1.indexOf('x');
			int p2 = s1.indexOf('p');
			if(p1>=0 && p2>=0)
			{
				McSvrActivity.mHdmiInFmt.width = Integer.parseInt(s1.substring(0,p1));
				McSvrActivity.mHdmiInFmt.height = Integer.parseInt(s1.substring(p1+1,p2));
				McSvrActivity.mHdmiInFmt.hz = Integer.parseInt(s1.substring(p2+1));
			}
		}
		sa.ps("mcnet hdmiIN %d fmt=%s",state,s1);
		// State 1 means active; any other value is stored as 2 before onFoundHdmiIn is told the
		// raw state.
		if(state==1)
		{
			McSvrActivity.mHdmiInState = 1;		
		}
		else McSvrActivity.mHdmiInState = 2;
		McSvrActivity.m_mcvSvr.onFoundHdmiIn(state);
	}
    	break;
    case 0x1C8E:	// 7310 usb state
	{
		String s1 = UDPHelper.getValue(s, "usb");
		
		sa.ps("mcnet found USB:"+s1);
		
		// Repeated reports of the same USB path leave the switch through this break, so
		// m_msg_foundUSB is posted once per new path.
		if(McSvrActivity.m_usbdir.equals(s1))
		{
			sa.ps("has exists!");
			break;
		}
		McSvrActivity.m_usbdir = s1;
		
		McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_foundUSB);
		
	}
    	break;
    case 0x1C98:	// 7320 扩展信息
	{
    	mcsvr.putExInfo(s);
	}
    	break;
    	
    case 0x1C99:	// 7321 开启扩展板服务
	{
    	McSvrActivity.m_mcvSvr.startAxsSPI();
	}
    	break;
    case 0x1C9F:	// 7327 shot end
	{
		sa.ps("found shot end");
		// The file /sdcard/1.png is sent as shot_<date>.png only while a waiting client is
		// connected and the file exists.
		if(McSvrActivity.m_clientWaitShot!=null&&McSvrActivity.m_clientWaitShot.IsConnect())
		{
			if(McFileUtils.IsExists("/sdcard/1.png"))
			{
				String destName = "shot_"+sa.getDateFile(true)+".png";
					
				McSvrActivity.m_clientWaitShot.StartSendFile("/sdcard/1.png", destName, "");
			}
		}
	}
		break;
    	
    case 0x1CB6:	// 7350 亮度
	{
		// Only action 1 changes brightness, by one step clamped to 0..100, e.g. 100 with dir 1
		// stays 100; the result is applied, switched to manual mode and flagged for a delayed
		// save.
		int action = UDPHelper.getInt(s,"action");
		int dir = UDPHelper.getInt(s,"dir");
		if(action==1)
		{
			int curBright = McSvrActivity.getcurBright(); 
			if(dir==1){
				if(curBright<100) curBright++;
			}
			else if(dir==-1){
				if(curBright>0) curBright--;
			}
			McSvrActivity.m_brightManual = curBright;
			McSvrActivity.m_brightMode = 1;
			McSvrActivity.setBright(curBright);
			McSvrActivity.m_tickNeedSaveBright = sa.GetTickCount();
			McSvrActivity.m_IsNeedSaveBright = true;
		}
	}
    break;
		
	case 0x1DB0:	// 7600 user cmd
	case 0x2EE0:	// 12000 user cmd
	{
		onRecvUserCmd(s,_this,remoteip,remoteport,is_com_event);
	}
    	break;
	case 0x2AF8:	// 11000 mt
	{
		mcsvr.mt.onRecvMT(s);
	}
    	break;
    case 0x2EE6:	// 12006 mcnet 发送 v6k 消息
	{
		// Everything after the first msg= is passed on, e.g. cmd=12006;msg=abc gives abc.
		int pos = s.indexOf("msg=");
		
		if(pos>=0)
		{
			onRecvV6k(s.substring(pos + 4));
		} else
			sa.ps("BAD VK6 MSG:" + s);

	}
		break;
    case 0x2ee7:	// 12007 axs host ip
	{
		McSvrActivity.mAxsHostIP = UDPHelper.getValue(s, "ip");
	}
    	break;
	}
	
	}
	
	
	
	
	/**
	 * Returns true only when the packet is consumed; false makes onRecv parse the bytes after the
	 * 4-byte header as text. len includes that header and is at least 4 when called from onRecv.
	 */
	public boolean onRecvBuf(UDPHelper _this,String remoteip,int remoteport,byte[] buf,int len)
	{
		sa.ps("RECV BUF len="+len);
		sa.buf2short(buf, 0);
		short cmd = sa.buf2short(buf, 2);
		switch(cmd)
		{
			case UDPDATA_USERCOM:	// 518 用户交互
			{
				// Until userCom is initialized, 518 packets fall back to the text path in onRecv.
				if(userCom.isInitOk()==false) return false;
				return userCom.onRecvBuf(_this,remoteip,remoteport,buf,4,len-4);
			}
			
			case UDPDATA_AXS_DRAW:	// 570
			{
				TMsgCardSet msg = new TMsgCardSet();
				// Payload is everything after the header, e.g. len 100 copies 96 bytes from index
				// 4 into a new array queued on m_msglist1.
				int nn_len = len-4;
				sa.ps("recv cmd_axs buf len=%d",nn_len);
				msg.buf = new byte[nn_len];
				System.arraycopy(buf,4,msg.buf,0,nn_len);
				if(mcsvr.m_msglist1==null) mcsvr.m_msglist1 = new LinkedList<TMsgCardSet>();
				mcsvr.m_msglist1.offer(msg);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reused for every 0xF1 0xF1 packet, so its fields only describe the latest one.
	 */
	private pt.TUserData mUserData = new pt.TUserData();
	/**
	 * Set by SetNeedRet; while nonzero, onRecvUserCmd acknowledges every action whose name does
	 * not start with Get.
	 */
	public static int mIsNeedCmdRet = 0;

	/**
	 * Addresses are only added, at most once each, by refreshPhoneList.
	 */
	private ArrayList<String> m_phoneIPList = new ArrayList<String>();
	/**
	 * Exact string match against the stored addresses.
	 */
	public boolean isPhoneClient(String ip)
	{
		for(int i=0;i<m_phoneIPList.size();i++)
		{
			if(m_phoneIPList.get(i).equals(ip)) return true;
		}
		return false;		
	}
	
	/**
	 * Adds ip only when no equal entry exists, so repeated 1001/1101 hellos keep one entry per
	 * address.
	 */
	public void refreshPhoneList(String ip)
	{
		boolean bOk = false;
		for(int i=0;i<m_phoneIPList.size();i++)
		{
			if(m_phoneIPList.get(i).equals(ip)) bOk=true;
		}
		if(bOk==false)
			m_phoneIPList.add(ip);
	}
	
	/**
	 * Sender of the latest user command, recorded by onRecvUserCmd1 and used by sendScreenShot as
	 * the image destination.
	 */
	String mFromIP;
	UDPHelper mFromObj;
	int mFromPort;
	
	/**
	 * Unicasts when this device's address head matches the target's and broadcasts on the same
	 * port otherwise; an address lookup that throws leaves an empty local address.
	 */
	public void udpReply(UDPHelper _this,String ip,int port,String s)
	{
		String rhip = sa.getIPHead(ip);
		
		String myip="";
		try {
			myip = mcsvr.getLocalIPAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if(sa.getIPHead(myip).equals(rhip))
		{
			_this.send(ip, port, s);
		}else
		{
			_this.broad(port,s);
		}
	}
	/**
	 * Reply buffers reused for each acknowledgement; mCmdRetValue is reset to 0 on every call.
	 */
	private String mCmdRetValue = "";
	private StringBuilder mCmdRet = new StringBuilder(100);
	boolean mIsSelf4007 = false;
	boolean mIsRecvedHdmiIn = false;
	/**
	 * Runs one or more user commands and, when mIsNeedCmdRet is set, sends an acknowledgement such
	 * as do=SetVolume;ret=0;cmdcount=1; for a non-Get action.
	 */
	public void onRecvUserCmd(String s,UDPHelper _this,String remoteip,int remoteport,boolean is_com_event)
	{
		mCmdRetValue = "0";

		if(s.startsWith("cmd=7600"))
		{
			// support multi cmd
			boolean isFinished = false;
			int startPos=0;
			while(!isFinished){
				// Batches are split at each later cmd=7600; searching from startPos+3 skips the
				// match at startPos. For cmd=7600;do=A cmd=7600;do=B the first piece runs up to
				// the second match, the second to the end of the string.
				int p1 = s.indexOf("cmd=7600",startPos+3);
				if(p1<0) {
					p1 = s.length();
					isFinished = true;
				}
				String subcmd = s.substring(startPos,p1);
				onRecvUserCmd1(subcmd,_this,remoteip,remoteport,is_com_event);
				startPos = p1;
			}
		}
		else onRecvUserCmd1(s,_this,remoteip,remoteport,is_com_event);
		
		if(mIsNeedCmdRet!=0)
		{
			// The action name comes from action, falling back to do, read from the whole received
			// text.
			String do2 = UDPHelper.getValue(s, "action");
			if(do2.length()==0) do2 = UDPHelper.getValue(s, "do");
			if(do2.startsWith("Get")==false)
			{
				mCmdRet.setLength(0);
				mCmdRet.append("do=");
				mCmdRet.append(do2);
				mCmdRet.append(";ret=");
				mCmdRet.append(mCmdRetValue);
				mCmdRet.append(';');
				mCmdRet.append("cmdcount=");
				mCmdRet.append(1);
				mCmdRet.append(';');
				
				sendToUserCmd(mCmdRet.toString(),_this,remoteip,remoteport,is_com_event);
			}
		}


	}
	
	/**
	 * mcvfiles is filled by the GetMcvCount worker thread and read by GetMcvList, both under its
	 * lock.
	 */
	int mcvBeginIndex = 0;
	ArrayList<String> mcvfiles = new ArrayList<String>();
	/**
	 * Reused by sendToUserCmd to build wrapped replies.
	 */
	StringBuilder sbUserCmd = new StringBuilder(2000);
	
	/**
	 * Returns the reply text for commands that produce one, s1 for SetMcv and null otherwise; the
	 * mFrom fields are set before anything else.
	 */
	public String onRecvUserCmd1(String s,UDPHelper fromObj1,String fromIP1,int port1,boolean iscom1)
	{
		mFromObj = fromObj1;
		mFromIP = fromIP1;
		mFromPort = port1;
		sa.ps("user cmd:"+s);
		
		// 同步主机: 带 headmac 转发广播命令
		if(McSvrActivity.isSyncHead()||McSvrActivity.isSyncHeadSame())
		{
			// On a sync head, a broadcast command already carrying a headmac is skipped entirely;
			// one without it is rebroadcast on port 6900 with this device's id appended, then run
			// locally after a 10 ms pause. A device id of 0 skips the rebroadcast.
			if(UDPHelper.getInt(s, "broad")==1)
			{
				if(UDPHelper.getLong(s, "headmac")!=0)
				{
					sa.ps("skip this cmd.");
					return null;
				}
				if(McSvrActivity.m_mcid64!=0)
				{
					String bcmd = s+" headmac="+String.valueOf(McSvrActivity.m_mcid64);
					McSvrActivity.udp.broad(6900, bcmd);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		String do0 = UDPHelper.getValue(s, "action");
		if(do0.length()==0) do0 = UDPHelper.getValue(s, "do");
		
		// KeyEvent goes to userCom only when it has commands, and the chain keeps checking
		// afterwards.
		if(userCom.getCmdCount()>0 && do0.equals("KeyEvent"))
		{
			userCom.onRecvCmd(fromObj1, fromIP1, port1, s);
		}
		
		if(do0.equals("PlayMcv"))
		{
			// count is stored as mPlayMcvPass; an empty mcv plays without a name, and default=1
			// sets the default even to an empty name.
			String mcv = UDPHelper.getValue(s, "mcv");
			McSvrActivity.mPlayMcvPass = UDPHelper.getInt(s, "count");
			if(mcv.length()>0)
				McSvrActivity.PlayMcv(mcv);
			else
				McSvrActivity.PlayMcv();
			if(UDPHelper.getInt(s, "default")==1)
				McSvrActivity.SetDefaultMcv(mcv, 0);
			return null;
		}
		if(do0.equals("DelMcv"))
		{
			String mcv = UDPHelper.getValue(s, "mcv");
			// The default is cleared first if it names mcv; an empty name then falls back to the
			// current mcv. Names with a slash, or equal to . or .., are rejected, so the deleted
			// directory is always a direct child of mcpath.
			if(mcv.equals(McSvrActivity.m_defaultMcv))
				McSvrActivity.SetDefaultMcv("", 0);
			if(mcv.length()==0) mcv = McSvrActivity.m_curMcv;
			if(mcv.length()==0) return null;
			if(mcv.indexOf('/')>=0 || mcv.equals("..") || mcv.equals(".")) return null;
			// Deleting the current mcv requests stop and next; the play list entry is removed only
			// when the directory existed and was deleted.
			if(mcv.equals(McSvrActivity.m_curMcv))
			{
				McSvrActivity.m_IsNeedStopMcv = true;
				McSvrActivity.m_IsNeedNextMcv = true;
			}
			
			String mcvdir = McSvrActivity.mcpath+"/"+mcv;
			if(McFileUtils.IsExists(mcvdir) && McFileUtils.delDir(mcvdir))
				McSvrActivity.playMgr.delMcvInPlayList(mcv);
			if(mcv.equals(McSvrActivity.m_defaultMcv))
			{
				McSvrActivity.m_defaultMcv = "";
				McSvrActivity.SaveConfig();
			}
			return null;
		}
		if(do0.equals("SetNeedRet"))
		{
			mIsNeedCmdRet = UDPHelper.getInt(s, "retmode");
			return null;
		}
		if(do0.equals("GetMcv"))
		{
			String ret = mcsvr.getCurMcv();
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("GetPage"))
		{
			int pageno = -1;
			if(McSvrActivity.mcv!=null) pageno = McSvrActivity.mcv.getCurPageno();
			String ret = ""+pageno;
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("GetFPS"))
		{
			String ret;
			if(McSvrActivity.getMcvPlayer()!=null)
			{
				float fps = McSvrActivity.getMcvPlayer().getFps();
				float netfps = McSvrActivity.getMcvPlayer().getNetFps();
				float mefps = McSvrActivity.getMcvPlayer().getMeFps();
				ret = String.format("fps=%.1f;netfps=%.1f;mefps=%.1f;debug1=%d;debug2=%d",
						fps,netfps,mefps,
						McSvrActivity.getMcvPlayer().getDebugValue1(),
						McSvrActivity.getMcvPlayer().getDebugValue2());
			}
			else ret = "";
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("GetComLog"))
		{
			String ret = mcsvr.getComInfo();
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("GetBoxInfo"))
		{
			// Free space is reported in units of 1,000,000 bytes, e.g. 8,500,000,000 gives
			// disk=8500; the id is printed as 12 zero-padded hex digits.
			int disk = (int)(mcsvr.mMgrFile.getAvailaleSize()/1000000L);
			String stime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			String rem = UDPHelper.getValue(s, "rem");
			int volume = McSvrActivity.m_volumeManual;
			String ret = String.format("do=GetBoxInfo;name=%s;w=%d;h=%d;ver=%d;disk=%d;mac=%012x;bright=%d;volume=%d;model=%s;time='%s';IP=%s;df='%s'",
					McSvrActivity.m_LedName,
					McSvrActivity.getScreenWidth(),
					McSvrActivity.getScreenHeight(),
					McSvrActivity.m_ver,
					disk,
					McSvrActivity.m_mcid64,
					McSvrActivity.getcurBright(),
					volume,
					McSvrActivity.m_model,
					stime,
					McSvrActivity.m_LocalIP,
					McSvrActivity.m_debuginfo);
			// When rem contains sys the reply is replaced by a system summary whose rem lists
			// flags, e.g. /RK/MCBOX for a nonzero m_rk on an MCBOX.
			if(rem.indexOf("sys")>=0)
			{
				String sysrem = "";
				if(McSvrActivity.m_rk!=0) sysrem = "/RK";
				if(McSvrActivity.m_realtek!=0) sysrem += "/V1";
				if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBOX) sysrem += "/MCBOX";
				if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBAR) sysrem += "/MCBAR";
				if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCRING) sysrem += "/MCRING";
				if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCCNR) sysrem += "/MCCNR";
				if(mcsvr.m_YXLedSet!=null) sysrem += "/YX";
				if(McSvrActivity.isSyncHead()) sysrem += "/BindHead";
				ret = String.format("model=%s;sys=%s;android=%d;ver=%s;rem=%s",
						McSvrActivity.m_model,
						Build.DEVICE,
						Build.VERSION.SDK_INT,
						McSvrActivity.m_debuginfo,
						sysrem);
			}
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("reboot"))
		{
			McSvrActivity.reboot();
			return null;
		}
		if(do0.equals("GetVer"))
		{
			String ret = String.format("do=GetVer;ver=%d", McSvrActivity.m_ver);
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("McSvrState"))
		{
			String ret = String.format("do=McSvrState;state=%s", McSvrActivity.getStates());
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("SetTime"))
		{
			String time = UDPHelper.getValue(s, "time");
			if(time.length()>0)
			{
				String stime = McSvrActivity.getstime(time);
				if(stime.length()>0)
				{
					sa.ps("d9a3:"+stime);
					McSvrActivity.m_mcvSvr.SetDateTime(stime, 0);
				}
			}
			return null;
		}
		if(do0.equals("GetHello"))
		{
			String ret = String.format("do=GetHello");
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
			return ret;
		}
		if(do0.equals("PlayPage"))
		{
			// A page name takes precedence; otherwise pageno counts from 1, so pageno 1 shows
			// index 0 and values below 1 are ignored.
			String page = UDPHelper.getValue(s, "page");
			if(page.length()>0)
			{
				if(McSvrActivity.mcv!=null)
				{
					int pageidx = McSvrActivity.mcv.findPage(page);
					if(pageidx>=0) McSvrActivity.mcv.showPage(pageidx);
				}
			}
			else
			{
				int pageidx = UDPHelper.getInt(s, "pageno")-1;
				if(pageidx>=0 && McSvrActivity.mcv!=null) McSvrActivity.mcv.showPage(pageidx);
			}
			return null;
		}
		if(do0.equals("StopMcv"))
		{
			McSvrActivity.stopMcv();
			return null;
		}
		if(do0.equals("PauseMcv"))
		{
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_pauseMcv);
			return null;
		}
		if(do0.equals("ResumeMcv"))
		{
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_resumeMcv);
			return null;
		}
		if(do0.equals("SetVolume"))
		{
			int volume = UDPHelper.getInt(s, "value");
			// The volume is always applied; save nonzero also stores it, switches to manual mode
			// and saves the config.
			if(UDPHelper.getInt(s, "save")!=0)
			{
				McSvrActivity.m_volumeManual = volume;
				McSvrActivity.m_volumeMode = 1;
				McSvrActivity.m_IsNeedCheckVolume = true;
				McSvrActivity.SaveConfig();
			}
			mcsvr.setVolume(volume);
			return null;
		}
		if(do0.equals("SetBright"))
		{
			// Same rule as SetVolume: always applied, and saved as manual brightness only when
			// save is nonzero.
			int bright = UDPHelper.getInt(s, "value");
			if(UDPHelper.getInt(s, "save")!=0)
			{
				McSvrActivity.m_brightManual = bright;
				McSvrActivity.m_brightMode = 1;
				McSvrActivity.m_IsNeedCheckBright = true;
				McSvrActivity.SaveConfig();
			}
			McSvrActivity.setBrightSdk(bright);
			return null;
		}
		if(do0.equals("SetMcv"))
		{
			String type = UDPHelper.getValue(s, "type");
			int objid = UDPHelper.getInt(s, "objid");
			String objname = UDPHelper.getValue(s, "objname");
			int tag = UDPHelper.getInt(s, "tag");
			int n1 = UDPHelper.getInt(s, "n1");
			String s1 = UDPHelper.getValue(s, "s1");
			// Arguments arrive positionally: tag fills the bAutoChangePage parameter and n1 fills
			// tag1.
			OnRecvSetMcv(type,s1,objname,objid,tag,n1,s);
			return s1;
		}
		if(do0.equals("SaveMcv"))
		{
			if(McSvrActivity.mcv!=null)
				McSvrActivity.mcv.Save(McSvrActivity.mcv.getMcvXml(), false);
			return null;
		}
		if(do0.equals("SetLedName"))
		{
			McSvrActivity.m_LedName = UDPHelper.getValue(s, "name");
			McSvrActivity.SaveConfig();
			return null;
		}
		if(do0.equals("ShowFPS"))
		{
			int show = UDPHelper.getInt(s, "show");
			if(McSvrActivity.getMcvPlayer()!=null)
			{
				McSvrActivity.getMcvPlayer().setShowFPS(show);
				if(UDPHelper.getKey(s, "x"))
				{
					int x = UDPHelper.getInt(s, "x");
					int y = UDPHelper.getInt(s, "y");
					McSvrActivity.getMcvPlayer().setShowFPS(x, y);
				}
			}
			return null;
		}
		if(do0.equals("MaxFPS"))
		{
			int fps = UDPHelper.getInt(s, "fps");
			if(McSvrActivity.getMcvPlayer()!=null)
				McSvrActivity.getMcvPlayer().setMaxFps(fps);
			return null;
		}
		if(do0.equals("SetVideoPlayMode"))
		{
			int mode = UDPHelper.getInt(s, "mode");
			int save = UDPHelper.getInt(s, "save");
			McvPlayer.VideoPlayMode vmode;
			// Only modes 0 to 3 map to a player mode; any other value returns before anything is
			// stored.
			if(mode==0) vmode = McvPlayer.VideoPlayMode.vmNormal;
			else if(mode==1) vmode = McvPlayer.VideoPlayMode.vmDrawFPS;
			else if(mode==2) vmode = McvPlayer.VideoPlayMode.vmDrawFPS2;
			else if(mode==3) vmode = McvPlayer.VideoPlayMode.vmVideoFPS;
			else return null;
			
			McSvrActivity.m_VideoPlayMode = mode;
			if(save==1)
			{
				McSvrActivity.m_VideoPlayMode0 = McSvrActivity.m_VideoPlayMode;
				McSvrActivity.SaveConfig();
			}
			if(McSvrActivity.getMcvPlayer()!=null)
			{
				McvPlayer.VideoPlayMode oldmode = McSvrActivity.getMcvPlayer().getVideoPlayMode();
				McSvrActivity.getMcvPlayer().setVideoPlayMode(vmode);
				// The player is reset only when it is not in automatic mode and moves away from
				// vmNormal to a different mode.
				if(!McSvrActivity.getMcvPlayer().isAutoVideoPlayMode() && oldmode!=vmode
						&& oldmode==McvPlayer.VideoPlayMode.vmNormal)
				{
					McSvrActivity.setNeedResetPlayer();
				}
			}
			return null;
		}
		if(do0.equals("SetAutoVideoMode"))
		{
			int mode = UDPHelper.getInt(s, "mode");
			int save = UDPHelper.getInt(s, "save");
			// A changed automatic mode resets the player; save=1 saves the config either way.
			if(mode!=McSvrActivity.m_AutoVideoPlayMode)
			{
				McSvrActivity.m_AutoVideoPlayMode = mode;
				McSvrActivity.setNeedResetPlayer();
			}
			if(save==1) McSvrActivity.SaveConfig();
			return null;
		}
		// This and the branches after it do not return, so checking continues through the rest of
		// the chain and the method ends with null.
		if(do0.equals("Logcat"))
		{
			mcsvr.sendMcnetUdp(String.format("cmd=%d", 121));
		}
		if(do0.equals("StopLogcat"))
		{
			mcsvr.sendMcnetUdp(String.format("cmd=%d", 122));
		}
		// The preview mode is applied only when the prevmode key is present.
		if(do0.equals("Camera") && UDPHelper.checkKey(s, "prevmode"))
		{
			int prevmode = UDPHelper.getInt(s, "prevmode");
			if(mcsvr.mMgrCamera!=null) mcsvr.mMgrCamera.setPrevMode(prevmode);
		}
		if(do0.equals("StartFtp") || do0.equals("StartFTP"))
		{
			String svrip = UDPHelper.getValue(s, "svrip");
			String user = UDPHelper.getValue(s, "user");
			String pwd = UDPHelper.getValue(s, "pwd");
			String charset = UDPHelper.getValue(s, "charset");
			String ftppath = UDPHelper.getValue(s, "ftppath");
			String destpath = UDPHelper.getValue(s, "destpath");
			int mode = UDPHelper.getInt(s, "mode");
			String para = UDPHelper.getValue(s, "para");
			int filetype = UDPHelper.getInt(s, "filetype");
			int port = UDPHelper.getInt(s, "port");
			// A port of 0 becomes 21; mode 0 selects ftp mode 6 and any other value 2.
			if(port==0) port = 21;
			int ftpmode = mode==0?6:2;
			sa.ps("Recv cmd startftp: "+ftppath);
			if(McSvrActivity.mMgrFtp!=null)
				McSvrActivity.mMgrFtp.FtpDownLoad(svrip,port,user,pwd,charset,filetype,ftppath,destpath,ftpmode,para);
		}
		if(do0.equals("GetFtpState"))
		{
			String ftppath = UDPHelper.getValue(s, "ftppath");
			FTP ftp = null;
			if(McSvrActivity.mMgrFtp!=null)
			{
				// An empty ftppath selects the first transfer; with no transfer found the reply
				// carries state 0 only.
				if(ftppath.length()>0) ftp = McSvrActivity.mMgrFtp.FindFtpBySvrPath(ftppath);
				else ftp = McSvrActivity.mMgrFtp.GetFtpByIndex(0);
			}
			String ret;
			if(ftp!=null)
			{
				int progress = ftp.getAllProgress();
				ftp.getCurFileProgress();
				int state = ftp.getState().ordinal();
				float speed = ftp.getSpeed();
				ret = String.format("do=GetFtpState;state=%d;progress=%d;speed=%.1f", state, progress, speed);
			}
			else ret = String.format("do=GetFtpState;state=%d;", 0, 0);
			sendToUserCmd(ret,fromObj1,fromIP1,port1,iscom1);
		}
		if(do0.equals("StopFtp"))
		{
			String ftppath = UDPHelper.getValue(s, "ftppath");
			if(McSvrActivity.mMgrFtp!=null)
			{
				FTP ftp;
				if(ftppath.length()>0) ftp = McSvrActivity.mMgrFtp.FindFtpBySvrPath(ftppath);
				else ftp = McSvrActivity.mMgrFtp.GetFtpByIndex(0);
				// FtpStop runs before the selected transfer, if found, is stopped.
				McSvrActivity.mMgrFtp.FtpStop();
				if(ftp!=null) ftp.stop();
			}
		}
		if(do0.equals("GetMcvCount"))
		{
			// Counting runs on a new thread, so the count reply is sent from that thread after
			// this method has returned.
			mcvBeginIndex = 0;
			// 在线程中统计节目数量
			new Thread(new Runnable() {
				@Override
				public void run() {
					int cnt;
					synchronized(mcvfiles) {
						cnt = McSvrActivity.getMcvCount(mcvfiles);
					}
					sendToUserCmd(String.format("do=GetMcvCount;count=%d", cnt),fromObj1,fromIP1,port1,iscom1);
				}
			}).start();
		}
		if(do0.equals("GetMcvList"))
		{
			StringBuilder sb = new StringBuilder();
			int begin = UDPHelper.getInt(s, "begin");
			int count = UDPHelper.getInt(s, "count");
			// A negative count becomes 1 and at most 20 names are returned; e.g. begin 5, count 30
			// and 22 files give names 5..21, count=17, end=1.
			if(count<0) count = 1;
			int n = 0;
			int isend;
			synchronized(mcvfiles) {
			int end = (count>20?20:count)+begin;
			if(end>mcvfiles.size()) end = mcvfiles.size();
			for(int k=begin;k<end;k++)
			{
				sb.append(McFileUtils.getMcvNameByXml(mcvfiles.get(k)));
				n++;
				if(k<end-1) sb.append('|');
			}
			isend = end>=mcvfiles.size()?1:0;
			}
			sendToUserCmd(String.format("do=GetMcvList;begin=%d;count=%d;end=%d;mcvlist=%s", begin, n, isend, sb.toString()),
					fromObj1,fromIP1,port1,iscom1);
		}
		if(do0.equals("GetScreenShot"))
		{
			// Only retmode 2 is served; mIsUdpShot marks that a 480 by 300 capture was requested.
			if(UDPHelper.getInt(s, "retmode")!=2)
			{
				sa.ps("bad get screenshot cmd");
				return null;
			}
			McvPlayer player = McSvrActivity.getPlayer();
			if(player!=null)
			{
				player.doScreenShot(480, 300);
				mIsUdpShot = true;
			}
		}
		if(do0.equals("StartHdmiIn"))
		{
			McSvrActivity.m_mcvSvr.startHdmiIn();
		}
		if(do0.equals("StopHdmiIn"))
		{
			McSvrActivity.m_mcvSvr.stopHdmiIn();
		}
		return null;
	}
	
	/**
	 * Shared outgoing buffer; the lock keeps one header and payload copy from mixing with another.
	 */
	private byte[] buf_usercom = new byte[1400];
	public void sendToUserComData(UDPHelper _this,byte[] sndbuf,int sndoff,int sndlen)
	{
		// Total size is payload plus the 4-byte header, e.g. 1396 bytes fit exactly in 1400 and
		// 1397 are rejected.
		int sndlen1 = sndlen + 4;
		if(sndlen1>1400){
			sa.ps("found bad comdata !!!");
			return;
		}
		synchronized(buf_usercom)
		{
			buf_usercom[0] = (byte)0xC1;
			buf_usercom[1] = (byte)0x98;
			buf_usercom[2] = (byte)0;
			buf_usercom[3] = (byte)0;
			System.arraycopy(sndbuf, sndoff, buf_usercom, 4, sndlen);
			
			// With no helper given, the activity's udp1 socket is used.
			if(_this==null)
				McSvrActivity.udp1.send("127.0.0.1", 7100, buf_usercom, sndlen1);
			else
				_this.send("127.0.0.1", 7100, buf_usercom, sndlen1);
		}
	}
	
	
	public void onRecvV6k(String msg){
		// Dropped when no client is waiting for these messages.
		if(McSvrActivity.m_clientWaitV6k!=null) McSvrActivity.m_clientWaitV6k.onRecvV6k(msg);
	}
	
	public void sendToUserCmd(String sCmdRet,UDPHelper _this,String remoteip,int remoteport,boolean is_com_event)
	{
		// Without a socket helper there is nowhere to reply, so nothing is sent.
		if( _this==null)
		{
			sa.ps("d9:a2");
			return ;
		}
		if(is_com_event==false)
		{
			_this.send(remoteip, remoteport, sCmdRet);
			sa.ps("d9: sendtouser: "+sCmdRet);
		}
		else{
			// Marker-packet replies become cmd=120;value="<reply>" sent to loopback port 7100; the
			// reply text is inserted as is.
			sbUserCmd.setLength(0);
			sbUserCmd.append("cmd=120;value=\"");
			sbUserCmd.append(sCmdRet);
			sbUserCmd.append('"');
			_this.send("127.0.0.1", 7100, sbUserCmd.toString());
		}
	}
	
	/**
	 * Maps the type name to a pt command constant, leaving 0 when no name matches, then applies it
	 * to the active mcv; most object changes are skipped when no mcv is active.
	 */
	public void OnRecvSetMcv(String do0,String s1,String objname,int objNo,int bAutoChangePage,int tag1,String s)
	{
		Mcv mcv1 = McSvrActivity.getActiveMcv();
		
		int mcvcmd = 0;
		if(do0.equals("Txt")){
			mcvcmd = pt.CMD_SetMcv_Txt;
		}else if(do0.equals("TxtStyle")){
			mcvcmd = pt.CMD_SetMcv_TxtStyle;
		}else if(do0.equals("GridProp")){
			mcvcmd = pt.CMD_SetMcv_GridProp;
		}else if(do0.equals("GridRow")){
			mcvcmd = pt.CMD_SetMcv_GridRow;
		}else if(do0.equals("Visible")){
			mcvcmd = pt.CMD_SetMcv_Visible;
		}else 
		if(do0.equals("ImgFile")){
			mcvcmd = pt.CMD_SetMcv_ImgFile;
		}else 
		if(do0.equals("ObjPos")){
			mcvcmd = pt.CMD_SetMcv_ObjPos;
		}else 
		if(do0.equals("ObjMove")){
			mcvcmd = pt.CMD_SetMcv_ObjMove;
		}else 
		if(do0.equals("ObjPosSize")){
			mcvcmd = pt.CMD_SetMcv_ObjPosEx;
		}
		else if(do0.equals("ObjSize")){
			mcvcmd = pt.CMD_SetMcv_ObjSize;
		}
		else if(do0.equals("PlaySound")){
			mcvcmd = pt.CMD_SetMcv_PlaySound;
		}
		else if(do0.equals("StopSound")){
			mcvcmd = pt.CMD_SetMcv_StopSound;
		}
		else if(do0.equals("VideoRGB")){
			mcvcmd = pt.CMD_SetMcv_VideoRgb;
		}
		else if(do0.startsWith("Unit")){
			if(do0.equals("UnitLayout")){
				mcvcmd = pt.CMD_SetMcv_UnitLayout;
			}
			else if(do0.equals("UnitAdd")){
				mcvcmd = pt.CMD_SetMcv_UnitAdd;
			}
			else if(do0.equals("UnitPos")){
				mcvcmd = pt.CMD_SetMcv_UnitPos;
			}
			else if(do0.equals("UnitShow")){
				mcvcmd = pt.CMD_SetMcv_UnitShow;
			}
			else if(do0.equals("UnitActive")){
				mcvcmd = pt.CMD_SetMcv_UnitActive;
			}
			else if(do0.equals("UnitDeleteAll")){
				mcvcmd = pt.CMD_SetMcv_UnitDeleteAll;
			}
			else if(do0.equals("UnitDelete")){
				mcvcmd = pt.CMD_SetMcv_UnitDelete;
			}
			else if(do0.equals("UnitMoveToX")){
				mcvcmd = pt.CMD_SetMcv_UnitMoveToX;
			}
			else if(do0.equals("UnitClear")){
				mcvcmd = pt.CMD_SetMcv_UnitClear;
			}
		}
		
		switch(mcvcmd)
		{
		case pt.CMD_SetMcv_Txt:	// Txt
		{
			if(mcv1!=null)
			mcv1.SetMcvText(objNo,objname,s1,bAutoChangePage);
		}
			break;
		case pt.CMD_SetMcv_TxtStyle:	// TxtStyle
		{
			if(mcv1!=null)
			mcv1.SetMcvTxtStyle(objNo,objname,s1);
			break;
		}
		case pt.CMD_SetMcv_Visible:	// Visible
		{
			// Visible applies both the visibility flag and an image box update with s1 for the
			// same object name.
			if(mcv1!=null)
			mcv1.setObjVisible(objNo,objname,tag1);				
			if(mcv1!=null)
			mcv1.setImageBox(objname,"",s1);
		}
			break;
		case pt.CMD_SetMcv_GridProp:	// GridProp
		{
			if(mcv1!=null)
			mcv1.setMcvGridProp(objNo, s1);				
		}
			break;
		case pt.CMD_SetMcv_GridRow:	// GridRow
		{
			if(mcv1!=null)
			mcv1.setMcvGridRow(objNo, tag1,s1);				
		}
			break;
		case pt.CMD_SetMcv_ImgFile:	// ImgFile
		{
			if(mcv1!=null)
			mcv1.setImageBox(objname,"",s1);
		}
			break;

		case pt.CMD_SetMcv_ObjPos:	// ObjPos
		{
			if(mcv1!=null)
			mcv1.setObjPos(objNo,objname,
					UDPHelper.getInt(s,"left"),
					UDPHelper.getInt(s,"top"),
					UDPHelper.getInt(s,"movetime")
					);
		}
			break;

		case pt.CMD_SetMcv_ObjMove:	// ObjMove
		{
			if(mcv1!=null)
			mcv1.setObjMove(objNo,objname,
					UDPHelper.getInt(s,"dx"),
					UDPHelper.getInt(s,"dy"),
					UDPHelper.getInt(s,"movetime")
					);
		}
			break;

		case pt.CMD_SetMcv_ObjPosEx:	// ObjPosSize
		{
			if(mcv1!=null)
			mcv1.setObjPosEx(objNo,objname,
					UDPHelper.getInt(s,"left"),
					UDPHelper.getInt(s,"top"),
					UDPHelper.getInt(s,"width"),
					UDPHelper.getInt(s,"height")
					);
			
		}
			break;
		case pt.CMD_SetMcv_ObjSize:	// ObjSize
		{
			if(mcv1!=null)
			mcv1.setObjSize(objNo,objname,
					UDPHelper.getInt(s,"width"),
					UDPHelper.getInt(s,"height"));
		}
			break;
		case pt.CMD_SetMcv_UnitLayout:	// UnitLayout
		{
			// UnitLayout is the only unit command that reports an error when no mcv is active.
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitLayout, s);
			else{
				mcsvr.onMcvUnitError(-1,"需要先播放一个节目");
			}
		}
			break;
		case pt.CMD_SetMcv_UnitAdd:	// UnitAdd
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitAdd, s);
		}
			break;
		case pt.CMD_SetMcv_UnitPos:	// UnitPos
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitPos, s);
		}
			break;
		case pt.CMD_SetMcv_UnitShow:	// UnitShow
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitShow, s);
		}
			break;
		case pt.CMD_SetMcv_UnitActive:	// UnitActive
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitActive, s);
		}
			break;
		case pt.CMD_SetMcv_UnitDeleteAll:	// UnitDeleteAll
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitDeleteAll, s);
		}
			break;
		case pt.CMD_SetMcv_UnitDelete:	// UnitDelete
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitDelete, s);
		}
			break;
		case pt.CMD_SetMcv_UnitMoveToX:	// UnitMoveToX
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitMoveToX, s);
		}
			break;
		case pt.CMD_SetMcv_UnitClear:	// UnitClear
		{
			if(mcv1!=null)
			mcv1.addMcvMsg(Mcv.msg_UnitClear, s);
		}
			break;
		case pt.CMD_SetMcv_PlaySound:	// PlaySound
		{
			// Plays through the player even without an active mcv; mode 1 loops the sound.
			if(McSvrActivity.getMcvPlayer()!=null)
			{
				String soundfile = UDPHelper.getValue(s, "file");
				int isloop = UDPHelper.getInt(s, "mode");

				McSvrActivity.getMcvPlayer().playSound(soundfile,isloop==1);
			}
		}
			break;
		case pt.CMD_SetMcv_StopSound:	// StopSound
		{
			// Stopping needs both an active mcv and a player.
			if(mcv1!=null&&McSvrActivity.getMcvPlayer()!=null)
			{
				UDPHelper.getValue(s, "file");
				UDPHelper.getInt(s, "mode");

				McSvrActivity.getMcvPlayer().stopSound();
			}
		}
			break;
		case pt.CMD_SetMcv_VideoRgb:	// VideoRGB
		{
			if(mcv1!=null)
			{

				int icolor = UDPHelper.getColor(s, "color");
				
				mcv1.setVideoRgb(objNo,objname, icolor);
			}
		}
			break;
		}
	}
	

	/**
	 * Sends an encoded image to the sender recorded by onRecvUserCmd1, as a user-data header
	 * followed by the image bytes in one datagram.
	 */
	public void sendScreenShot(ByteArrayOutputStream shot1,int shot_w,int shot_h)
	{
		if(shot1==null) return ;
		if(mFromObj == null) return ;
		byte[] data_buf = shot1.toByteArray();
		int data_len = data_buf.length;
		
		// Images over 64000 bytes are not sent.
		if(data_len>64000) return ;
		
		
		// The shared header is refilled on every call; headlen comes from the header's own length,
		// datalen is the image size and imgw and imgh are cut to short.
		mTmpShotHead.tag = -3599;
		mTmpShotHead.headlen = (short)mTmpShotHead.length();
		mTmpShotHead.datalen = data_len;
		mTmpShotHead.datatype = 1;
		mTmpShotHead.datafmt = 3;
		
		mTmpShotHead.imgw = (short)shot_w;
		mTmpShotHead.imgh = (short)shot_h;
		
		mTmpShotHead.CopyToBuf_C(mSendBuf, 0);

		// Payload is placed right after the header, so the datagram length is headlen plus
		// datalen.
		System.arraycopy(data_buf, 0, mSendBuf, mTmpShotHead.headlen, mTmpShotHead.datalen);
		int sndlen = mTmpShotHead.headlen + mTmpShotHead.datalen;
		
		mFromObj.send(mFromIP, mFromPort,mSendBuf,sndlen);
		
	}
	/**
	 * Shared send buffer and header reused for every screenshot.
	 */
	byte[] mSendBuf = new byte[65000];
	boolean mIsUdpShot = false;
	pt.TUserData mTmpShotHead = new pt.TUserData();
	
	/**
	 * Handles parsed user data whose payload is len bytes of buf from idx1: datatype 1 fills an
	 * image box in the current mcv, datatype 2 writes a file; both checks run independently.
	 */
	public static void onRecvUserData(pt.TUserData ud,byte[] buf,int idx1,int len)
	{
		if(ud.datatype==1){
			String sFile = ud.s1;
			if(McSvrActivity.mcv==null) return ;
			McSvrActivity.mcv.setImageBoxData(sFile,ud.tag1, buf, idx1, len,
					ud.imgw,ud.imgh,ud.datafmt);
		}
		if(ud.datatype==2){
			// 保存至 用户文件
			String sFile = ud.s1;
			if(sFile.length()==0) return ;
			
			// Relative names are resolved under mcpath, e.g. a.png becomes mcpath/a.png.
			if( sFile.charAt(0) != '/' ){
				sFile = McSvrActivity.mcpath + "/" + sFile;
			}
			// Nothing is written unless McvPlayer.isInMcpath accepts the resolved path and the
			// directory check succeeds.
			if( !McvPlayer.isInMcpath(sFile) ) return ;
			
			sa.ps("recv userfile :" + sFile);

			String sDir = McFileUtils.GetFilePath(sFile);
			if( McFileUtils.CheckDir(sDir)==false ) return ;
			
			File f = new File(sFile);
			
			// The stream is closed in finally even when the write throws; any exception is printed
			// and the method returns.
			try {
				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(buf,idx1,len);
				} finally {
					fos.close();
				}

			}catch(Exception e){
				e.printStackTrace();
				return ;
			}
			
		}
			
	}
	
}
