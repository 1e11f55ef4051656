package com.ralroren.mcsvr;
import android.os.Message;

public class ClientThread extends Thread {
	long m_LastTestNetTick = 0;

	/**
	 * 发送LED屏信息
	 */
	private void SendTestLed() {
		
		pt.TSM_TestLed m = new pt.TSM_TestLed();

		m.head.cmd = 315;
		m.head.len = m.length();

		m.ver = McSvrActivity.m_ver;
		if ( McSvrActivity.m_lock_dvi == 2 ) {
			m.width = McSvrActivity.m_lock_width;
			m.height = McSvrActivity.m_lock_height;
		} else {
			m.width = McSvrActivity.m_config_width;
			m.height = McSvrActivity.m_config_height;
		}
		
		m.diskspace = (int) (McSvrActivity.getAvailaleSize()/1000000);
		
		m.para |= McSvrActivity.getcurBright()&0xff;//低8位放亮度 
		m.mtmode = (byte) (McSvrActivity.mt.mMotionSet.mode&0xff);

		int tag = 0;
		tag |= 0x02;
		tag |= (McSvrActivity.m_rgbmode==0) ? 0 : 0x10;
		tag |= (McSvrActivity.m_openhdmi==false) ? 0 : 0x40;
		tag |= (McSvrActivity.m_3gType==0) ? 0 : 0x80;
		tag |= (McSvrActivity.m_FastBoot==0) ? 0 : 0x0400;
		tag |= (McSvrActivity.m_timeMode==0) ? 0 : 0x0800;
		tag |= ( (McSvrActivity.m_mc100type&1)==0 ) ? 0 : 0x1000;
		tag |= (McSvrActivity.m_demo==0) ? 0 : 0x2000;;
		tag |= (McSvrActivity.m_wrapmode==0) ? 0 : 0x4000;
		tag |= (McSvrActivity.m_is98!=0) ? 0x8000 : 0;
		tag |= (McSvrActivity.m_lxmode!=0) ? 0x10000 : 0;
		tag |= (McSvrActivity.m_groupCode.length()>0) ? 0x20000 : 0;
		tag |= (McSvrActivity.m_autosize&7)<<20;//bit20~22
		tag |= (McSvrActivity.playMgr.m_playMcvMode&3)<<23;
		tag |= (McSvrActivity.m_IsLockLD) ? 0x04000000 : 0;
		tag |= (McSvrActivity.m_AutoVideoPlayMode==0 || McSvrActivity.m_AutoVideoPlayMode==1) ? 0x08000000 : 0;
		tag |= (McSvrActivity.m_lock_dvi!=0) ? 0x10000000 : 0;//bit28 是否锁定分辨率
		if ( McSvrActivity.isPlayMcvFromUSB() && McFileUtils.IsExists(McSvrActivity.m_usbpath) )
			tag |= 0x20000000; //bit29 usb
		if ( McSvrActivity.m_pwd.length()>0 ) tag |= 0x01; //设置了密码
		String model = McSvrActivity.m_model;

		if ( McSvrActivity.m_isMcBox==1 ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = (short) McSvrActivity.m_mcvSvr.mMcBoxInfo.size;
			m.tag2 |= 0x01; //size
		}
		if ( McSvrActivity.m_isMcBox==2 ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==6 ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==4 ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==8 ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==9 ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		
		if ( McSvrActivity.isOEM() ) {
			tag |= 0x00040000;
		}
		
		m.tag2 |= 0x02; //model2
		m.model2 = McSvrActivity.m_model;
		if ( McSvrActivity.isOEM() ) {
			m.model2 += "/" + McSvrActivity.OEM_NAME;
		}
		if ( McSvrActivity.m_isMcBox!=0 ) m.model2 += "/"+McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
		if ( McSvrActivity.m_mcvSvr.m_YXLedSet!=null ) {
			if ( McSvrActivity.m_mcvSvr.m_YXLedSet.model.length()>0 ) m.model2 += "/"+McSvrActivity.m_mcvSvr.m_YXLedSet.model;
			else m.model2 += "/YX";
		}
		
		m.tag2 |= 0x04; //qcpass
		m.qcpass = McSvrActivity.mQCPass;
		
		m.tag2 |= 0x08; //code2
		m.code2 = McSvrActivity.m_groupCode;
		
		m.tag2 |= 0x10; //boxtype
		if ( McSvrActivity.m_isMcBox!=0 ) m.boxtype = (byte)(McSvrActivity.m_isMcBox&0xff);
		
		m.tag2 |= 0x20; //str_tag
		m.stag = "";
		if ( McSvrActivity.m_ledDP!=0 ) m.stag += String.format("DP=%s;", sa.f2s(McSvrActivity.m_ledDP));
		if ( McSvrActivity.m_ledFloorHeight!=0 ) m.stag += String.format("floor=%s;", sa.f2s(McSvrActivity.m_ledFloorHeight));
		
		byte[] data = getSendBuf();
		m.CopyToBuf_C(data, 0, 
				McSvrActivity.m_LedName, 
				McSvrActivity.m_mcvSvr.getCurMcv(),
				tag,
				McSvrActivity.m_mcid,  //bak32[0]
				McSvrActivity.m_mcid64,
				model,
				McSvrActivity.m_groupCode
		);
		SendBuf(data, 0, m.head.len);
	}
	public void OnRecvTestNet(byte[] data, int offset, int len) {
		long curTime = sa.GetTickCount();
		if ( m_LastTestNetTick == 0 || curTime-m_LastTestNetTick>=4000 ) {
			SendTestNet();
		}
	}
	public void SendTestNet() {
		m_LastTestNetTick = sa.GetTickCount();
		pt.TSM_TestNet m = new pt.TSM_TestNet();
		m.head.cmd = 320;
		m.head.len = m.length();

		m.tag = 0;
		
		byte[] data = getSendBuf();
		m.CopyToBuf_C(data, 0, "ok");
		SendBuf(data, 0, m.head.len);
	}
	/**
	 * 管理员相关操作
	 */
	public void OnRecvGetAdmin(byte[] data, int offset, int len) {
		pt.TSM_GetAdmin m = new pt.TSM_GetAdmin();
		m.head.cmd = 313;
		m.head.len = m.length();

		m.tag = 0;
		m.videomode =  McSvrActivity.m_videomode;
		
		byte[] senddata = getSendBuf();
		m.CopyToBuf_C(senddata, 0, McSvrActivity.m_WifiSSID);
		SendBuf(senddata, 0, m.head.len);
	}

	public void OnRecvSetAdmin(byte[] data, int offset, int len) {
		System.out.println("SET ADMIN !!! ");
		pt.TSM_SetAdmin m = new pt.TSM_SetAdmin();
		m.head.cmd = 314;
		m.head.len = m.length();
		//修该服务器参数
		m.tag = 1;
		pt.buf2int(data, offset);
		offset += 4;
		McSvrActivity.m_videomode = pt.buf2int(data, offset);

		boolean bSucc2 = McSvrActivity.SaveConfig();
		if ( bSucc2 ) {
			m.tag = 0;
			Message msg = new Message();
    		msg.what = 103;
    		McSvrActivity.mainHandler.sendMessage(msg);
		}
		
		byte[] senddata = getSendBuf();
		m.CopyToBuf_C(senddata, 0, McSvrActivity.m_WifiSSID);
		SendBuf(senddata, 0, m.head.len);
	}

	public void OnRecvGetScreenSize(byte[] data, int offset, int len) {
		SendScreenSize();
	}
	public void SendScreenSize() {
		pt.TSM_GetScreenSize m = new pt.TSM_GetScreenSize();
		m.tag = 0;
		m.width = McSvrActivity.getScreenWidth();
		m.height = McSvrActivity.getScreenHeight();
		m.head.cmd = 307;
		m.head.len = m.length();
		byte[] senddata = getSendBuf();
		m.CopyToBuf_C(senddata, 0);
		SendBuf(senddata, 0, m.head.len);
	}
	public void OnRecvSetScreenSize(byte[] data, int offset, int len) {
		int wid = pt.buf2int(data, offset);
		int hei = pt.buf2int(data, offset+4);
		McSvrActivity.OnSetScreenSize(wid, hei);
	}

	/**
	 * 获取LED屏参数
	 */
	public void OnRecvGetLedConfig(byte[] data, int offset, int len) { //CFG
		pt.buf2int(data, offset);
		offset += 4;
		int mcv = pt.buf2int(data, offset);
		int para = pt.buf2int(data, offset+4);
		{
			pt.TSM_GetLedConfig m = new pt.TSM_GetLedConfig();
			m.tag = 0;
			m.config.SSID = McSvrActivity.m_WifiSSID;
			m.config.wifiPwd = McSvrActivity.m_WifiPwd;
			m.config.wifiType = McSvrActivity.m_WifiType;
			m.config.fontscale = McSvrActivity.m_McvFontScale;
			m.config.SvrAddr = McSvrActivity.m_HostAddr;
			m.config.SvrPort = McSvrActivity.m_HostPort;
			m.config.WorkMode = McSvrActivity.m_WorkMode;
			m.config.LedName = McSvrActivity.m_LedName;
			m.config.openAP = McSvrActivity.m_openAP;
			m.config.is_setOpenAP = 0;
			if ( McSvrActivity.m_lock_dvi==2 ) {
				m.config.screenwidth = McSvrActivity.m_lock_width;
				m.config.screenheight = McSvrActivity.m_lock_height;
			} else {
				m.config.screenwidth = McSvrActivity.m_config_width;
				m.config.screenheight = McSvrActivity.m_config_height;
			}
			m.config.staticIP = McSvrActivity.m_StaticIP;
			m.config.gateway = McSvrActivity.m_gateway;
			m.config.ipmask = McSvrActivity.m_ipmask;
			if ( McSvrActivity.m_IPType==1 && McSvrActivity.m_LocalIP.length()>0 &&
					!McSvrActivity.m_StaticIP.equals(McSvrActivity.m_LocalIP) ) {
				m.config.ethmode = McSvrActivity.m_IPType;
			} else m.config.ethmode = McSvrActivity.m_IPType; 
			m.config.netmode = McSvrActivity.m_netmode;
			if ( McSvrActivity.m_lock_dvi!=0 ) m.config.mcnetMode = 0;
			else m.config.mcnetMode = McSvrActivity.m_mcnetMode;
			m.config.ver = McSvrActivity.m_ver;
			m.config.ret1 = 0;
			m.config.ret1 |= (McSvrActivity.m_kstate!=0) ? 0x01:0;
			m.config.tag1 = 0;
			m.config.tag1 |= McSvrActivity.m_language & 0x0F;
			m.config.tag1 |= (McSvrActivity.m_rgbmode!=0) ? 0x20 : 0;
			m.config.tag1 |= (McSvrActivity.m_FastBoot!=0) ? 0x40 : 0;
			m.config.tag1 |= (McSvrActivity.m_timeMode!=0) ? 0x80 : 0;
			if ( McSvrActivity.m_wrapmode>0 ) {
				m.config.tag1 |= 0x100;
				m.config.tag1 |= ((McSvrActivity.m_wrapmode-1)<<11); //bit11~13
			}
			if ( McSvrActivity.m_lxmode!=0 ) m.config.tag1 |= 0x200;
			if ( McSvrActivity.m_apmode==2 ) m.config.tag1 |= 0x400;
			if ( McSvrActivity.m_mcnetWidth!=0 ) { //mcnet分辨率
				m.config.tag1 |= 0x4000;
				
				m.config.mcnetWidth = McSvrActivity.m_mcnetWidth;
				m.config.mcnetHeight = McSvrActivity.m_mcnetHeight;
			}
			if ( McSvrActivity.m_apmode==3 ) m.config.tag1 |= 0x10000;
			m.config.tag1 |= (McSvrActivity.m_AutoVideoPlayMode==0 || McSvrActivity.m_AutoVideoPlayMode==1) ? 0x20000 : 0;
			m.config.tag1 |= (McSvrActivity.m_lock_dvi!=0) ? 0x40000 : 0;
			if ( McSvrActivity.m_WifiFailCount>0 ) m.config.tag1 |= 0x80000;
			
			m.config.apssid = McSvrActivity.m_apssid;
			m.config.appwd = McSvrActivity.m_appwd;
			m.config.dns1 = McSvrActivity.m_dns1;
			m.config.dns2 = McSvrActivity.m_dns2;
			
			m.config.wrapcount = (short) (McSvrActivity.m_wrapmode+1);
			m.config.wrapheight = (short) McSvrActivity.m_wrapheight;
			m.config.wrapwidth = (short) McSvrActivity.m_wrapwidth;
			m.config.wrapwidth2 = (short) McSvrActivity.m_wrapwidth2;
			m.config.wrapwidth3 = (short) McSvrActivity.m_wrapwidth3;
			m.config.wrapwidth4 = (short) McSvrActivity.m_wrapwidth4;
			m.config.wrapwidth5 = (short) McSvrActivity.m_wrapwidth5;
			m.config.wrapwidth6 = (short) McSvrActivity.m_wrapwidth6;
			m.config.wrapwidth7 = (short) McSvrActivity.m_wrapwidth7;
			m.config.wrapwidth8 = (short) McSvrActivity.m_wrapwidth8;
			if ( m.config.wrapcount>=9 ) {
				for ( int i=0;i<m.config.wrapcount-8;++i ) {
					m.config.wrapwidthEx[i] = (short)McSvrActivity.m_wrapwidthEx[i];
				}
			}
			//输出分辨率
			m.config.tag1 |= 0x200000;
			m.config.mcvwidth = McSvrActivity.m_mcvWidthStd;
			m.config.mcvheight = McSvrActivity.m_mcvHeightStd;
			
			//输出打折和扫描
			m.config.tag1 |= 0x400000;
			m.config.dazhe = (short) McSvrActivity.m_outDazhe;
			m.config.saomiao = (short) McSvrActivity.m_outSaoMiao;
			
			m.head.cmd = 322;
			m.head.len = m.length();

			byte[] senddata = getSendBuf();
			m.CopyToBuf_C(senddata, 0, mcv, para);
			SendBuf(senddata, 0, m.head.len);
			SendMcvBright();
			
			SendMcvRelay();
			SendMcvVolume();
			
			sendConfigOnOff(); //电源 传感器
			SendSvrData(101, McSvrActivity.m_rebootTimeMin, 0, 0, 0); //自动重启分
			
			if ( McSvrActivity.IsV2() ) {
				sendV2Port();
			}
			SendSmBindSet();
			SendSmRotSet();
			
			sendSmSameMode();
			sendVout();
			
			SendWinSet();
			
			if ( McSvrActivity.m_mcnetMgr.IsInitOk() ) {
				SendSvrMsg(McSvrActivity.m_mcnetMgr.mcnet_cmd4(107,0,0,0), 2001);
			}
		}
	}
}
