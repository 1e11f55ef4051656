package com.ralroren.mcsvr;

import android.os.Bundle;
import android.os.Message;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// 客户端连接线程：处理文件上传、默认节目、WiFi设置、字体缩放、握手、测试和客户端信息等消息
public class ClientThread extends  Thread{
	public int clienttype = 0;
	public int clientver = 0;
	public long clientmac = 0L;
	String m_destDir = null;
	String m_LocalIP = "";
	String m_IP = null;
	int m_nettype;
	public boolean m_IsSvrOk;
	public FileOutputStream m_fout;
	public String m_sfile;
	pt.TCM_FileData mTCM_fileData;
	pt.TSM_FileData mTSM_fileData;
	private String mLastDefaultMcv;
	private long mLastDefaultMcvTick;
	
	public void OnRecvBeginFile(byte[] buf,int offset,int buflen) 
	{
		//收到上传
		pt.TSM_BeginFile mSM_BeginFile=new pt.TSM_BeginFile();
		
		mSM_BeginFile.tag = 0;
		
		String path = pt.ubuf2string(buf,offset,200);
		offset += 200*2;
		
		String name = pt.ubuf2string(buf,offset,200);
		offset += 200*2;
		int size = pt.buf2int(buf,offset);
		offset += 4;

		pt.buf2int(buf,offset);	//包序号，这里不用
		offset += 4;
		int datalen = pt.buf2int(buf,offset);
		offset += 4;
		
		System.out.println("收到上传:"+path+"/"+name);

			long availableSize = McSvrActivity.getAvailaleSize();
			//1.建目录
			String sdir;
			//如果指定了绝对路径，则保存到绝对目录
			if(path.length()>0 && path.charAt(0)=='/'){
				sdir = path;
			}else{
				sdir = McSvrActivity.mcpath + "/" +path;
			}

			if( offset+datalen>buf.length ){
				//非法数据
				mSM_BeginFile.tag = 4;
				System.out.println("发现坏数据[401] begin");
				
			}else if( !McFileUtils.CheckDir(sdir) ){
				mSM_BeginFile.tag = 2;
				System.out.println("无法建立目录:" + sdir);
			}else{
				//2.写文件
				try{
					if(m_fout!=null){
						m_fout.close();
						m_fout = null;
					}
					
					m_sfile = sdir  + "/" + name; 
	
					if(name.startsWith("Media/") || name.startsWith("media/")  ){	//媒体文件存到默认媒体目录
						String filename = name.substring(6);
						m_sfile = McFileUtils.getDefaultMediaPath() + filename;
					}
					m_destDir = path;
	
					//如果收到空的文件,则检查下是否有同名文件	
					if(datalen==0){
						if(McFileUtils.IsExists(m_sfile)){
							boolean isExists = true;
							FileInputStream fin = new FileInputStream(m_sfile);
							int filelen = fin.available();
							if(filelen==size && !path.equals("update")){
								
								//如果文件小于12M，且bmp 则重传
								
								isExists=false;
								if(!m_sfile.endsWith("m3dt") && !m_sfile.endsWith("dat") && ( filelen >= 12*1024*1024 || (!m_sfile.endsWith(".bmp")) ) ) 
									mSM_BeginFile.tag = 5;
							}
							fin.close();
	
							if(isExists && filelen<size && availableSize<size-filelen+1000*1000 ){
								mSM_BeginFile.tag = 3;
								System.out.println("磁盘空间不够");
							}
						}else{
							//检查磁盘空间
							if( availableSize<size+1000*1000 ){
								mSM_BeginFile.tag = 3;
								System.out.println("磁盘空间不够");
							}
						}
					}else{
						m_fout = new FileOutputStream(m_sfile);
						
						m_fout.write(buf, offset, datalen);
						if(datalen>=size){
							if(m_sfile.indexOf("mcv.xml")>=0){
								//同步写入磁盘,防止更新过程中出现意外
								m_fout.flush();
								m_fout.getChannel().force(true);
								m_fout.getFD().sync();
								m_fout.close();
								
								if(McSvrActivity.m_mcnetMgr.IsInitOk()){
									McSvrActivity.m_mcnetMgr.mcnet_cmd(174, 0, 0, 0);
								}
								sa.ps("fd sync3");
								
							}else{
								McFileUtils.closefile(m_fout);
							}
							m_fout = null;
							

							System.out.println(m_sfile + "传输结束");
							if(m_destDir.equals("update")){
								System.out.println("recv update :" + m_sfile);
								Message m = new Message();
								m.what = McSvrActivity.m_msg_UpdateApk;
								Bundle b = new Bundle();
								b.putString("file", m_sfile);
								m.setData(b);
								m.obj = this;
								McSvrActivity.mainHandler.sendMessage(m);
								SendSvrMsg(McSvrActivity.m_language==0 ? "开始更新...请稍后重启本程序":"Starting upgrade.. wait a short time and reconnect ",0);
							}
							
							if(m_sfile.indexOf("timer_")>=0 || m_sfile.indexOf("timer.mcv")>=0){
			        			Message m = new Message();
			        			m.what = McSvrActivity.m_msg_loadTimerMcv;
			        			McSvrActivity.mainHandler.sendMessage(m);
							}
	
							if(m_sfile.indexOf("stk.dat")>=0){
								//更新key
								McSvrActivity.m_mcvSvr.initStockKey();
							}
	
							if(m_sfile.indexOf("addtimer.mcv")>=0){
			        			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_loadAddTimer);
							}
							if(m_sfile.indexOf("bright.xml")>=0){
								System.out.println("recv bright :" + m_sfile);
								McSvrActivity.m_brightMode = 1;
								McSvrActivity.m_mcvSvr.LoadBrightTime(m_sfile);
								McSvrActivity.SaveConfig();
							}
							if(m_sfile.indexOf("relay.xml")>=0){
								System.out.println("recv relay :" + m_sfile);
								McSvrActivity.m_relayMode = 1;
								McSvrActivity.m_mcvSvr.LoadRelayTime(m_sfile);
								McSvrActivity.SaveConfig();
							}
							if(m_sfile.indexOf("volume.xml")>=0){
								System.out.println("recv volume :" + m_sfile);
								McSvrActivity.m_volumeMode = 1;
								McSvrActivity.m_mcvSvr.LoadVolumeTime(m_sfile);
								McSvrActivity.SaveConfig();
							}
	
							if(m_sfile.indexOf("winset.xml")>=0){
								//重新加载屏幕座标
								McSvrActivity.m_mcvSvr.loadWinSet();
								McSvrActivity.setNeedResetPlayer();
							}
	
							if(m_sfile.endsWith(".ttf")){	//自定义字库文件
								sa.ps("Found upload ttf :"+m_sfile);
								
								if( (McSvrActivity.isSyncHead()||McSvrActivity.isSyncHeadSame()) &&
										(  m_LocalIP.equals(McSvrActivity.m_4GIP) ||
												m_LocalIP.equals(McSvrActivity.mApIP) ||
												clienttype==2 || 
												(m_nettype==1&&(McSvrActivity.isSyncHead() || McSvrActivity.isSyncHeadSame())) ) ){
				            		
                                    sa.ps("add task :"+m_sfile);
                                    McFileUtils.GetFilePath(m_sfile);
                                    McSvrActivity.m_mcvSvr.mMgrFile.addSyncFile(m_sfile);
								}
							}
							if(m_sfile.indexOf("mcv.xml")>=0){
								sa.ps("Found upload mcv :"+m_sfile);
								//如果是 多屏系统 加入同步目录
								String filename = McFileUtils.getMcvNameByXml(m_sfile);
								if (	(McSvrActivity.isSyncHead() || McSvrActivity.isSyncHeadSame()) 
										&& (  m_LocalIP.equals(McSvrActivity.m_4GIP) || 
                                                m_LocalIP.equals(McSvrActivity.mApIP) ||
                                                clienttype==2 ||
												(m_nettype==1&&(McSvrActivity.isSyncHead() || McSvrActivity.isSyncHeadSame())) )
										){
									//得到目录
									sa.ps("add task :"+filename);
									String dir = McFileUtils.GetFilePath(m_sfile);
									//一个目录，一个优先度
									McSvrActivity.m_mcvSvr.mMgrFile.addSyncDir(filename, dir, 0);
								}
								
							}
							m_sfile = null;
						}
					}
				}catch(Exception ex){
					//写文件出了问题
					if(m_fout!=null){
						try {
							m_fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						m_fout = null;
					}
					mSM_BeginFile.tag = 4;
					System.out.println("保存"+m_sfile+"失败");
				}
	
				
			}
			
			sa.dbg("smbeginfile tag=%d",mSM_BeginFile.tag);
			
			mSM_BeginFile.head.cmd = 301;
			mSM_BeginFile.head.len = mSM_BeginFile.length();
			
			byte[] sendbuf = getSendBuf();
			mSM_BeginFile.CopyToBuf_C(sendbuf, 0);
			SendBuf(sendbuf,0,mSM_BeginFile.head.len);
	}

	public void OnRecvFileData(byte[] buf,int offset,int buflen) 
	{
		pt.TCM_FileData mTCM_FileData=mTCM_fileData; 
		int inc = mTCM_FileData.getFromBuf(buf, offset);
		
		pt.TSM_FileData mTSM_FileData=mTSM_fileData;
		mTSM_FileData.head.cmd = 302;
		mTSM_FileData.head.len =  mTSM_FileData.length();
		mTSM_FileData.datalen = mTCM_FileData.datalen ;
		mTSM_FileData.no = mTCM_FileData.no;
		mTSM_FileData.tag = 0;
		
		//通知客户端收到第几号包
		offset = inc;

		int datalen = mTCM_FileData.datalen;

		if(m_sfile==null || offset+datalen>buf.length ){
			//非法数据
			mTSM_FileData.tag = 4;
			sa.ps("发现坏数据[401] file=%d tag=%d no=%d datalen=%d buflen-off=%d",m_sfile==null?0:1, mTSM_FileData.tag,mTSM_FileData.no,datalen,buflen-(offset));
		
		}else //写文件
			
			try{
				if(mTCM_FileData.no == 1 ||
						m_fout==null) 
					m_fout = new FileOutputStream(m_sfile,mTCM_FileData.no==1 ? false:true);
				m_fout.write(buf, offset, datalen);
					
				//最后一包
				if( (mTCM_FileData.tag&1) != 0){
					m_fout.flush();
					m_fout.close();
					m_fout = null;
				}
				
				if( (mTCM_FileData.tag&1) != 0){
					if(m_fout!=null) {
						McFileUtils.closefile(m_fout);
						m_fout = null;
					}
					
					sa.ps("%s 传输结束 no=%d",m_sfile,mTSM_FileData.no);
					if(m_destDir.equals("update")){
						System.out.println("recv update :" + m_sfile);
						Message m = new Message();
						m.what = McSvrActivity.m_msg_UpdateApk;
						Bundle b = new Bundle();
						b.putString("file", m_sfile);
						m.setData(b);
						m.obj = this;
						McSvrActivity.mainHandler.sendMessage(m);
						SendSvrMsg(McSvrActivity.m_language==0 ? "开始更新...请稍后重启本程序":"Starting upgrade ... reconnect after a short time",0);
					}
					m_sfile = null;
				}
				
			}catch(Exception ex){
				//写文件出了问题
				if(m_fout!=null){
					try {
						m_fout.close();
						m_fout = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mTSM_FileData.tag = 4;
				System.out.println("保存"+m_sfile+"失败");
			}
		
		
		byte[] sendbuf = getSendBuf();
		mTSM_FileData.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf,0,mTSM_FileData.head.len);

	}

	public void OnRecvDefaultMcv(byte[] buf,int offset,int buflen)
	{
		pt.TSM_DefaultMcv mTSM_DefaultMcv=new pt.TSM_DefaultMcv();		
		mTSM_DefaultMcv.tag = 0;
		
		String sdefaultmcv = pt.ubuf2string(buf,offset,200);
		offset+= 200*2;
		int winno=0;
		if(buflen>=offset+4){
			winno=pt.buf2int(buf, offset);
			offset+=4;
			if(winno>=16) winno = 0;
		}
		
	    sa.ps("recv default mcv %s,winno=%d",sdefaultmcv,winno);
	    
	    //如果切换太频繁，则不要接受
	    
	    long curtick = sa.GetTickCount();
	    if( (curtick-mLastDefaultMcvTick)<500 
	    		&& mLastDefaultMcv.length()!=0
        		&& sdefaultmcv.length()!=0
        		){
	    	sa.ps("TOO FAST CHANGE MCV!");
	    	return;
	    }
	    mLastDefaultMcv = sdefaultmcv;
	    mLastDefaultMcvTick = curtick;

	    
		String sdir = McSvrActivity.mcpath + "/" + sdefaultmcv + "/" + "mcv.xml";
		//如果设置了从U盘播放，U盘里有该节目就用U盘里的
		if(McSvrActivity.isPlayMcvFromUSB()){
			String s = getMcvPath() + "/" + sdefaultmcv + "/" + "mcv.xml";
			if(McFileUtils.IsExists(s))
				sdir = s;

		}
		if(sdefaultmcv.length()!=0 && !McFileUtils.IsExists(sdir)){
			mTSM_DefaultMcv.tag = 1;
		}else{
			if(sdefaultmcv.length()>0){	//设置为非空，则让接受定时播放
				McSvrActivity.m_IsStopMcvByHand = false;
				if(McSvrActivity.isPlayMcvFromUSB()){
					McSvrActivity.m_playUSB = 0;
					sa.ps("取消U盘播放");
				}
			}
			winno=McSvrActivity.SetDefaultMcv(sdefaultmcv,winno);
			if(winno>=0){
		        mTSM_DefaultMcv.tag=0;
			}else{
		        mTSM_DefaultMcv.tag = 2;
			}
		}
    		
		mTSM_DefaultMcv.head.cmd = 303;
		mTSM_DefaultMcv.head.len =  mTSM_DefaultMcv.length();

		byte[] sendbuf = getSendBuf();
		mTSM_DefaultMcv.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf,0,mTSM_DefaultMcv.head.len);
		
		if(mTSM_DefaultMcv.tag==0 ){
		   //同步目录,延时播放节目
	    	if(McSvrActivity.isSyncHead() 
	    			&& McSvrActivity.m_mcvSvr.mMgrFile.isSyncDir(sdefaultmcv) ){
	    		sa.ps("found sync dir ! delay play :"+sdefaultmcv);
	    		//延时播放
	    		McSvrActivity.m_mcvSvr.mMgrFile.setSyncDirPlay(sdefaultmcv, 1);
	    	}else if( sdefaultmcv.length()==0 && winno<=0 ){
				McSvrActivity.stopMcv();
	    	    SendCurMcv();
	    	}else{
	    		Message m = new Message();
	    		m.what=103;	//msg_cm_DefalutMcv
				m.arg1 = winno;
				sa.ps("msg_cm_DefalutMcv!");
				McSvrActivity.mainHandler.sendMessage(m);
	    	}
		}
	}

	public void OnRecvSetWifi(byte[] buf,int offset,int buflen) 
	{
		String ssid = pt.ubuf2string(buf,offset,80/2);
		offset+= 80;
		String pwd = pt.ubuf2string(buf,offset,80/2);
		offset+= 80;
		String wifitype = pt.ubuf2string(buf,offset,40/2);
		System.out.println("收到SetWifi:"+ssid + " "+wifitype);
		int tag;
		String text;
		WifiConnect wc = new WifiConnect(McSvrActivity.wifiManager);
		WifiConnect.WifiCipherType type = wc.GetWifiType(wifitype); 
		if(type == WifiConnect.WifiCipherType.WIFICIPHER_INVALID){
			tag = 2;
			text = McSvrActivity.m_language==0 ? "设置错误":"settings has an error";
		}else{
			McSvrActivity.m_WifiSSID = ssid;
			McSvrActivity.m_WifiPwd = pwd;
			McSvrActivity.m_WifiType = wifitype;
			if(McSvrActivity.SaveConfig()){
				tag = 0;
				text = McSvrActivity.m_language==0 ? "请重启LED":"Please reboot LED";
			}else{
				tag = 2;
				text = McSvrActivity.m_language==0 ? "设置有异常":"set wifi failed";
			}
			//使WIFI生效
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_resetWifi);
		}
		
		SendSetWifi(tag,text);
	}
	
	public void OnRecvSetWifiAP(byte[] buf,int offset,int buflen) 
	{
		String ssid = pt.ubuf2string(buf,offset,80/2);
		String pwd = pt.ubuf2string(buf,offset+40,80/2);
		System.out.println("收到SetWifi AP:"+ssid);
		int tag;
		WifiConnect wc = new WifiConnect(McSvrActivity.wifiManager);
		String wifitype;

		if(pwd.length()==0) wifitype = "NONE";else wifitype="WPA";
		WifiConnect.WifiCipherType type = wc.GetWifiType(wifitype); 
		if(type == WifiConnect.WifiCipherType.WIFICIPHER_INVALID){
			tag = 2;
		}else{
			if(!McSvrActivity.m_apssid.equals(ssid) || !McSvrActivity.m_appwd.equals(pwd)){
				//重置AP关闭客户端
				McSvrActivity.m_apssid = ssid;
				McSvrActivity.m_appwd = pwd;
				McSvrActivity.m_mcvSvr.closeWifiAP();
				McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_resetNet);
				McSvrActivity.SaveConfig();
			}

			tag = 0;
		}
		
		pt.TSM_SetWifiAP mTSM_SetWifiAP=new pt.TSM_SetWifiAP();
		mTSM_SetWifiAP.tag = tag;
		
		mTSM_SetWifiAP.head.cmd = 355;
		mTSM_SetWifiAP.head.len = mTSM_SetWifiAP.length();

		byte[] sendbuf = getSendBuf();
		mTSM_SetWifiAP.CopyToBuf_C(sendbuf, 0,tag);
		SendBuf(sendbuf,0,mTSM_SetWifiAP.head.len);
		
	}
	
	public void OnRecvFontScale(byte[] buf,int offset,int buflen)
	{
		float scale = pt.buf2float(buf, offset);
		System.out.println("fontscale:"+scale);
		if(McSvrActivity.m_McvFontScale != scale){
			McSvrActivity.m_McvFontScale = scale;
			Message m = new Message();
			m.what=104;	//msg_FontScale
		  	McSvrActivity.mainHandler.sendMessage(m);
		}
	}
	public void SendSetWifi(int tag,String text){
		System.out.println("SetWifi:"+text);
		
		pt.TSM_SetWifi mTSM_SetWifi=new pt.TSM_SetWifi();
		mTSM_SetWifi.tag = tag;
		
		mTSM_SetWifi.head.cmd = 306;
		mTSM_SetWifi.head.len = mTSM_SetWifi.length();

		byte[] sendbuf = getSendBuf();
		mTSM_SetWifi.CopyToBuf_C(sendbuf, 0,text);
		SendBuf(sendbuf,0,mTSM_SetWifi.head.len);
	}

	public void OnRecvHello(byte[] buf,int offset,int buflen)
	{
		pt.TSM_Hello hello = new pt.TSM_Hello();
		
		hello.head.cmd = 300;
		hello.head.len =  hello.length();
		hello.ver = McSvrActivity.m_ver;
		hello.scale = McSvrActivity.m_McvFontScale;
		
		byte[] sendbuf = getSendBuf();
		hello.CopyToBuf_C(sendbuf, 0,McSvrActivity.m_WifiSSID);
		SendBuf(sendbuf,0,hello.head.len);
		SendCurMcv();
		SendFontScale();
	}
	
	public void checkClientType(){
		if(clienttype!=0) return;
		
		//是否手机客户端
		if(McSvrActivity.m_mcvSvr.mMgrRecv.isPhoneClient(m_IP)){
			clienttype = 2;
		}
		
	}
	
	public void OnRecvTestLed(byte[] buf,int offset,int buflen)
	{
		int flags = pt.buf2int(buf,offset);
		offset+=4;

		m_IsSvrOk = true;
		
		if(buflen>=16){
			int clienttype0 = pt.buf2int(buf,offset);
			offset+=4;
			clientver = pt.buf2int(buf,offset);
			offset+=4;
			long mac = 0;
			if( (flags&1)!=0){
				mac = pt.buf2long(buf,offset);
			}
	
			if(this.clienttype != clienttype0){
				this.clienttype = clienttype0;
			}
			if( (flags&1)!=0)
				clientmac = mac;
			
			sa.ps("Client[%s] type=%d ver=%d mac=%012X",m_IP,clienttype,clientver,clientmac);
		}else
			checkClientType();
		
		SendTestLed();

		if(McSvrActivity.m_timeMode == 1
               && !McSvrActivity.m_hasCheckTime){
		    beginCheckTime();
        }

	}
	
	public void OnRecvClientInfo(byte[] buf,int offset,int buflen){
		pt.buf2int(buf,offset);
		offset+=4;
		
		int clienttype0 = pt.buf2int(buf,offset);
		offset+=4;
		clientver = pt.buf2int(buf,offset);
		offset+=4;

		if(this.clienttype != clienttype0){
			this.clienttype = clienttype0;
		}
		long mac = pt.buf2long(buf,offset);
		clientmac = mac;
		
		sa.ps("clientinfo[%s] type=%d ver=%d mac=%012X",m_IP,clienttype,clientver,clientmac);
	}

}
