package com.ralroren.mcsvr;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientThread extends Thread {
	private boolean m_InPacket;
	private boolean mIsSendMcvList;

	boolean m_InRecvUserCmd;

	private byte[] mBuf1;

	public void OnRecvLedConfig(byte[] buf, int off, int bufLen) {

		McSvrActivity.m_InChangeSet = true;
		int lastMask = pt.buf2int(buf, off);

		off += 4;
		int clockSetResult = pt.buf2int(buf, off);
		off += 4;
		int clockCmd = pt.buf2int(buf, off);
		off += 4;
		pt.TLedConfig cfg = new pt.TLedConfig();
		int len = bufLen - off;
		cfg.LoadFromBuf(buf, off, len);
		if ((lastMask & 0x1) == 0) {
			cfg.mask = 0xFFFFFFFF; // 设置所有字段为有效
		}

		System.out.println("recv config --" + cfg.LedName);

		int tag = 0;

		boolean isNetChange = false;
		if (cfg.IsSet(8)) {
			if (!(McSvrActivity.m_WifiSSID.equals(cfg.SSID) && McSvrActivity.m_WifiPwd.equals(cfg.wifiPwd)
					&& McSvrActivity.m_WifiType.equals(cfg.wifiType))) {
				McSvrActivity.m_WifiSSID = cfg.SSID;
				McSvrActivity.m_WifiPwd = cfg.wifiPwd;
				McSvrActivity.m_WifiType = cfg.wifiType;
				isNetChange = true;
			} else {
				if (McSvrActivity.m_WifiFailCount != 0) {
					sa.ps("RESET WIFI FAIL 0");
					McSvrActivity.m_WifiFailCount = 0;
				}
			}
		}
		McSvrActivity.m_McvFontScale = cfg.fontscale;


		if (cfg.IsSet(4)) {
			boolean isSvrChange = false;
			if (!McSvrActivity.m_HostAddr.equals(cfg.SvrAddr) || McSvrActivity.m_HostPort != cfg.SvrPort) {
				McSvrActivity.m_HostAddr = cfg.SvrAddr;
				McSvrActivity.m_HostPort = cfg.SvrPort;
				isSvrChange = true;
				isNetChange = true;
			}

			if (cfg.WorkMode == 2) {
				if (!cfg.ppid.equals(McSvrActivity.m_ppid) || !cfg.pppwd.equals(McSvrActivity.m_pppwd)
						|| !cfg.ppsvr.equals(McSvrActivity.m_ppsvr) || cfg.ppport != McSvrActivity.m_ppport) {
					McSvrActivity.m_ppid = cfg.ppid;
					McSvrActivity.m_pppwd = cfg.pppwd;
					McSvrActivity.m_ppsvr = cfg.ppsvr;
					McSvrActivity.m_ppport = cfg.ppport;
					isSvrChange = true;
					isNetChange = true;
				}
			}

			if (McSvrActivity.m_WorkMode != cfg.WorkMode) {
				isSvrChange = true;
				isNetChange = true;
			}

			if (McSvrActivity.m_WorkMode != cfg.WorkMode) {
				McSvrActivity.m_WorkMode = cfg.WorkMode;
				isNetChange = true;
			}

			McSvrActivity.m_ChangeWorkMode = isSvrChange ? 1 : 0;

		}

		if (cfg.LedName.length() > 0) {
			McSvrActivity.m_LedName = cfg.LedName;
		}

		boolean isChanged = false;
		boolean isSizeChange = false;

		if (cfg.IsSet(1) || cfg.isMcnetSize()) {

			if (McSvrActivity.m_config_width != cfg.screenwidth || McSvrActivity.m_config_height != cfg.screenheight) {
				isSizeChange = true;
			}
			if (cfg.isMcnetSize() && (McSvrActivity.m_mcnetWidth != cfg.mcnetWidth
					|| McSvrActivity.m_mcnetHeight != cfg.mcnetHeight)) {
				isSizeChange = true;
			}

			int maxSize = McvPlayer.is3588() ? 48000000 : 12000000;

			if (cfg.screenwidth * cfg.screenheight > maxSize || cfg.screenwidth < 0 || cfg.screenheight < 0
					|| cfg.isMcnetSize() && (cfg.mcnetWidth * cfg.mcnetHeight > 12000000 || cfg.mcnetWidth < 0
					|| cfg.mcnetHeight < 0)) {
				tag = 2;
			} else {
				if (McSvrActivity.m_lock_dvi == 2) // 强制设置为固定分辨率
				{
					McSvrActivity.m_config_width = McSvrActivity.m_lock_width;
					McSvrActivity.m_config_height = McSvrActivity.m_lock_height;
				} else {
					McSvrActivity.m_config_width = cfg.screenwidth;
					McSvrActivity.m_config_height = cfg.screenheight;
					if (cfg.isMcnetSize()) {
						McSvrActivity.m_mcnetWidth = cfg.mcnetWidth;
						McSvrActivity.m_mcnetHeight = cfg.mcnetHeight;
					}
				}
				if (cfg.IsSet(512)) {
					int wrapmode = ((cfg.tag1 >> 11) & 0x3) + ((cfg.tag1 >> 8) & 1);
					if (cfg.wrapcount > 0) {
						wrapmode = cfg.wrapcount - 1;
					}

					if (wrapmode > 16) {
						sa.ps("Found Error wrapmode b" + wrapmode);
						wrapmode = 0;
						tag = 2;
					}

					boolean change = false;

					change = wrapmode != McSvrActivity.m_wrapmode || McSvrActivity.m_wrapwidth != cfg.wrapwidth
							|| McSvrActivity.m_wrapheight != cfg.wrapheight || McSvrActivity.m_wrapwidth2 != cfg.wrapwidth2
							|| McSvrActivity.m_wrapwidth3 != cfg.wrapwidth3 || McSvrActivity.m_wrapwidth4 != cfg.wrapwidth4
							|| McSvrActivity.m_wrapwidth5 != cfg.wrapwidth5 || McSvrActivity.m_wrapwidth6 != cfg.wrapwidth6
							|| McSvrActivity.m_wrapwidth7 != cfg.wrapwidth7 || McSvrActivity.m_wrapwidth8 != cfg.wrapwidth8;

					for (int i = 0; i < 8; i++) {
						if (cfg.wrapwidthEx[i] != McSvrActivity.m_wrapwidthEx[i]) {
							change = true;
						}
					}

					if (change) {
						McSvrActivity.m_wrapmode = wrapmode;
						McSvrActivity.m_wrapwidth = cfg.wrapwidth;
						McSvrActivity.m_wrapwidth2 = cfg.wrapwidth2;
						McSvrActivity.m_wrapwidth3 = cfg.wrapwidth3;
						McSvrActivity.m_wrapwidth4 = cfg.wrapwidth4;
						McSvrActivity.m_wrapwidth5 = cfg.wrapwidth5;
						McSvrActivity.m_wrapwidth6 = cfg.wrapwidth6;
						McSvrActivity.m_wrapwidth7 = cfg.wrapwidth7;
						McSvrActivity.m_wrapwidth8 = cfg.wrapwidth8;

						for (int i = 0; i < 8; i++) {
							McSvrActivity.m_wrapwidthEx[i] = cfg.wrapwidthEx[i];
						}

						McSvrActivity.m_wrapheight = cfg.wrapheight;
						if (McSvrActivity.m_wrapmode > 0) {
							// 分组时宽度取各组的最大宽度
							short w = cfg.wrapwidth;
							if (cfg.wrapwidth2 > w) {
								w = cfg.wrapwidth2;
							}
							if (cfg.wrapwidth3 > w) {
								w = cfg.wrapwidth3;
							}
							if (cfg.wrapwidth4 > w) {
								w = cfg.wrapwidth4;
							}
							if (cfg.wrapwidth5 > w) {
								w = cfg.wrapwidth5;
							}
							if (cfg.wrapwidth6 > w) {
								w = cfg.wrapwidth6;
							}
							if (cfg.wrapwidth7 > w) {
								w = cfg.wrapwidth7;
							}
							if (cfg.wrapwidth8 > w) {
								w = cfg.wrapwidth8;
							}
							for (int i = 0; i < cfg.wrapwidthEx.length; i++) {
								if (cfg.wrapwidthEx[i] > w) {
									w = cfg.wrapwidthEx[i];
								}
							}
							McSvrActivity.m_config_width = w;
							if (cfg.wrapheight != 0) {
								McSvrActivity.m_config_height = cfg.wrapheight * (McSvrActivity.m_wrapmode + 1);
							}
						}
						isSizeChange = true;
						sa.ps("recv WRAP Mode!! %d,%d,%d,%d,%d,%d,%d,%d", cfg.wrapwidth, cfg.wrapwidth2,
								cfg.wrapwidth3, cfg.wrapwidth4, cfg.wrapwidth5, cfg.wrapwidth6, cfg.wrapwidth7,
								cfg.wrapwidth8);
					}
				} else {
					if (McSvrActivity.m_config_width < 960) {
						McSvrActivity.m_wrapmode = 0;
					}
				}
			}

		}

		if (cfg.IsSet(16)) {
			McSvrActivity.m_openAP = cfg.openAP;
		}
		if (cfg.IsSet(2)) {

			cfg.ethmode &= 0xF; // 只使用低4位

			boolean isIpChange = false;
			if (cfg.ethmode == 2) {
				// 不改变m_IPType
			} else {
				if (McSvrActivity.m_IPType != cfg.ethmode) {
					isIpChange = true;
				} else if (cfg.ethmode == 1) {
					if (!McSvrActivity.m_LocalIP.equals(cfg.staticIP) || !McSvrActivity.m_dns1.equals(cfg.dns1)
							|| !McSvrActivity.m_dns2.equals(cfg.dns2)) {
						isIpChange = true;
					}
				}

				if (cfg.ethmode == 1) {
					if (cfg.staticIP.length() > 0 && sa.isIP(cfg.staticIP)) {
						McSvrActivity.m_StaticIP = cfg.staticIP;
					}
					if (McSvrActivity.m_StaticIP.length() == 0) {
						// 没有静态IP时退回自动获取IP
						cfg.ethmode = 0;
					} else {
						McSvrActivity.m_gateway = cfg.gateway;
						if (cfg.ipmask != null && cfg.ipmask.length() != 0) {
							McSvrActivity.m_ipmask = cfg.ipmask;
						} else {
							McSvrActivity.m_ipmask = "255.255.255.0";
						}
					}
				}

				McSvrActivity.m_IPType = cfg.ethmode;

				McSvrActivity.m_IsSetIPByUser = true;
			}

			boolean isUserSet = false;
			if (cfg.dns1 != null && !McSvrActivity.m_dns1.equals(cfg.dns1)) {
				McSvrActivity.m_dns1 = cfg.dns1;
				isUserSet = true;
				McSvrActivity.m_IsNeedSetDNS = 1;
			}

			if (cfg.dns2 != null && !McSvrActivity.m_dns2.equals(cfg.dns2)) {
				McSvrActivity.m_IsNeedSetDNS = 1;
				McSvrActivity.m_dns2 = cfg.dns2;
				isUserSet = true;
			}
			McSvrActivity.m_IsNeedSetIP = isIpChange ? 1 : 0;

			if (isIpChange) {
				isNetChange = true;
			} else if (isUserSet) {
				isNetChange = true;
			}
		}

		if (cfg.IsSet(32)) {
			if (McSvrActivity.m_lock_dvi != 0) {
				McSvrActivity.m_mcnetMode = 0;
				tag = 1;
			}
			else
			{
				if (McSvrActivity.m_IsLockLD && cfg.mcnetMode != 0 && cfg.mcnetMode != 8)
				{
					// 锁定时不接受该模式
					tag = 1;
				} else {
					if (McSvrActivity.m_mcnetMode != cfg.mcnetMode) {
						McSvrActivity.m_mcnetMode = cfg.mcnetMode;
						isChanged = true;
					}
				}
			}
		}

		McSvrActivity.m_language = cfg.tag1 & 0xF;
		sa.setLanguage(McSvrActivity.m_language);

		if (cfg.IsSet(16)) {
			if (!McSvrActivity.m_apssid.equals(cfg.apssid) || !McSvrActivity.m_appwd.equals(cfg.appwd)) {
				sa.ps("change AP !!");
				McSvrActivity.m_apssid = cfg.apssid;
				McSvrActivity.m_appwd = cfg.appwd;
				McSvrActivity.m_mcvSvr.closeWifiAP();
				isNetChange = true;
			}
		}

		// 0x400: 关闭热点
		int apmode = (cfg.tag1 & 0x00000400) == 0 ? 0 : 2;

		// 0x10000: 隐藏热点
		apmode = (cfg.tag1 & 0x00010000) == 0 ? apmode : 3;

		if (McSvrActivity.m_apmode != apmode) {
			McSvrActivity.m_apmode = apmode;

			if (apmode == 2) {
				McSvrActivity.ShowMsgBox(en2("关闭无线热点", "Close Wifi AP"), 4, 4);
			}

			if (apmode == 3) {
				McSvrActivity.ShowMsgBox(en2("隐藏无线热点", "Hide Wifi AP"), 4, 4);
			}

			McSvrActivity.m_mcvSvr.closeWifiAP();
			isNetChange = true;
		}


		if (cfg.isTag(22)) {
			sa.ps("SET OUT  dazhe=%d sao=%d", cfg.dazhe, cfg.saomiao);
			if (cfg.dazhe != McSvrActivity.m_outDazhe || cfg.saomiao != McSvrActivity.m_outSaoMiao) {
				McSvrActivity.m_outDazhe = cfg.dazhe;
				McSvrActivity.m_outSaoMiao = cfg.saomiao;
			}
		}

		McSvrActivity.SaveConfig();


		if (isSizeChange) {
			McSvrActivity.OnScreenResize();
		}

		{
			pt.TSM_LedConfig sedData = new pt.TSM_LedConfig();
			sedData.tag = tag;

			sedData.head.cmd = 321;
			sedData.head.len = sedData.length();

			buf = getSendBuf();
			sedData.CopyToBuf_C(buf, 0, clockSetResult, clockCmd);
			SendBuf(buf, 0, sedData.head.len);

		}
		McSvrActivity.m_InChangeSet = false;
		if( isNetChange) {
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_resetNet);
		}

		if (isChanged == false && !isSizeChange) {
			McSvrActivity.setNeedResetPlayer();
		} else {
			McSvrActivity.ResetMcnet();
			if( isChanged)
			{
				McSvrActivity.onChangeNet();
			}
		}
	}



	public void sendMcvList(pt.TSM_GetMcvList sm, int tag, int count, String mcvlist) {
		sm.tag = tag;
		sm.count = count;
		sm.head.cmd = 310;
		sm.head.len = sm.length() + mcvlist.length() * 2 + 2;

		sm.CopyToBuf_C(mBuf1, 0, mcvlist);
		SendBuf(mBuf1, 0, sm.head.len);
	}

	public void SendMcvList1(int tag) {
		pt.TSM_GetMcvList sm = new pt.TSM_GetMcvList();

		String pname = getMcvPath();

		File dir0 = new File(pname);
		if (!dir0.exists()) {
			sendMcvList(sm, 0, 0, "");
			return;
		}
		SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		File[] list = dir0.listFiles();
		int packet = 0;
		int mcvNum = 0;
		StringBuilder mcvlist = new StringBuilder(5000);

		Date date = new Date();
		long now0 = sa.GetTickCount();
		for (int i = 0; i < list.length; i++) {
			File f = list[i];
			if (!f.isDirectory())
				continue;
			if (f.getName().equals("fonts"))
				continue;
			if (f.getName().equals("update"))
				continue;
			if (f.getName().equals(".nomedia"))
				continue;
			if (f.getName().equals("playusb1"))
				continue;
			if (f.getName().equalsIgnoreCase("media"))
				continue;
			if (f.getName().equals("eff"))
				continue;

			File[] flist = f.listFiles();
			long filesize = 0;
			for (int j = 0; j < flist.length; j++) {
				File mf = flist[j];
				if (mf.getName().endsWith(".link")) {
					filesize += McFileUtils.getFileSize(McFileUtils.getDataFileByLinkFile(mf.getName()));
				} else {
					filesize += mf.length();
				}
			}

			String xmlPath = f.getPath() + "/" + "mcv.xml";

			File tf = new File(xmlPath);
			if (!tf.exists()) {
				// 模式2只列出没有mcv.xml的目录
				if (tag != 2) {
					continue;
				}

				long time = f.lastModified();
				date.setTime(time);
			} else {
				if (tag == 2) {
					continue;
				}

				long time = tf.lastModified();
				date.setTime(time);
			}

			if (tag == 1) {
				String mcvName = "";
				McvInfo info = Mcv.LoadMcvInfo(xmlPath);
				if (info != null) {
					mcvName = info.Name;
				}
				mcvlist.append(f.getName()).append('?').append(filesize).append('?')
						.append(simpleformat.format(date)).append('?').append(mcvName).append('|');
			} else {
				mcvlist.append(f.getName()).append('?').append(filesize).append('?')
						.append(simpleformat.format(date)).append('|');
			}

			if (mcvlist.length() > 4000) {
				sendMcvList(sm, packet, mcvNum, mcvlist.toString());
				packet = packet == 0 ? 1 : packet;
				mcvlist.setLength(0);
				mcvNum = 1;

			} else {
				mcvNum++;
			}

		}

		sendMcvList(sm, packet == 0 ? 3 : 2, mcvNum, mcvlist.toString());

		long now1 = sa.GetTickCount();
		sa.ps("getmcvlist: %dms", now1 - now0);
		SendMcvPlayState();
	}

	public void SendMcvList(final int tag) {
		if( mIsSendMcvList)
			return;

		sa.dbg("dd1");
		mIsSendMcvList = true;
		if (m_InPacket || m_InRecvUserCmd) {
			try {
				SendMcvList1(tag);
				mIsSendMcvList = false;
			} catch (Exception e) {
				mIsSendMcvList = false;
			}
		} else
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						SendMcvList1(tag);
						sa.dbg("dd3");
						mIsSendMcvList = false;
					} catch( Exception e) {
						mIsSendMcvList = false;
					}
					BufMgr.freebuf();
				}
			}).start();

	}

	public void OnRecvMcvList(byte[] buf, int off, int buflen) {
		sa.ps("RECV GetMcvList !!!");
		SendCurMcv();

		int tag = 0;
		if (buflen >= 12) {
			tag = pt.buf2int(buf, off);
		}
		SendMcvList(tag);

	}



	public void SendCurMcv() {
		String name = McSvrActivity.m_mcvSvr.getCurMcv();
		if (name == null) {
			name = "";
		}

		String mcvname = "";
		if (McSvrActivity.mcv != null) {
			mcvname = ((Mcv) McSvrActivity.mcv).Name;
		}
		SendCurMcv(name, mcvname);
	}


	public void SendCurMcv(String path, String name) {
		pt.TSM_CurMcv sd = new pt.TSM_CurMcv();

		sd.head.cmd = 312;
		sd.head.len = sd.length();

		byte[] buf = getSendBuf();
		sd.CopyToBuf_C(buf, 0, path, name);
		SendBuf(buf, 0, sd.head.len);
	}

	public void SendFontScale() {
		pt.TSM_FontScale sd = new pt.TSM_FontScale();
		sd.head.cmd = 304;
		sd.head.len = sd.length();
		byte[] buf = getSendBuf();
		sd.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sd.head.len);
	}

	public void OnRecvDelMcv(byte[] buf, int off, int buflen) {
		pt.TSM_DelMcv data = new pt.TSM_DelMcv();
		data.tag = 0;

		String fname = pt.ubuf2string(buf, off, 200);

		if (fname.equals(McSvrActivity.m_defaultMcv)) {
			McSvrActivity.SetDefaultMcv("", 0);
		}
		if (fname.equals(McSvrActivity.m_curMcv)) {
			McSvrActivity.m_IsNeedStopMcv = true;
			McSvrActivity.m_IsNeedNextMcv = true;
		}
		if (fname.length() == 0) {
			data.tag = 2;
			sa.ps("危险！删除整个文件夹");
		} else if (fname.contains("/") || fname.equals(".") || fname.equals("..")) {
			// 只允许删除节目目录下的一级目录
			data.tag = 2;
		} else {
			String mcvpath = McSvrActivity.mcpath + "/" + fname;

			if (McFileUtils.IsExists(mcvpath)) {
				if (McFileUtils.delDir(mcvpath) == false) {
					data.tag = 2;
				} else {
					// 从播放列表中删除该节目
					McSvrActivity.playMgr.delMcvInPlayList(fname);
				}

			} else {
				data.tag = 1;
			}

		}

		data.head.cmd = 311;
		data.head.len = data.length();
		byte[] buf1 = getSendBuf();
		data.CopyToBuf_C(buf1, 0);
		SendBuf(buf1, 0, data.head.len);
	}

	public void OnRecvSetLedName(byte[] buf, int off, int buflen) {
		pt.TSM_SetLedName data = new pt.TSM_SetLedName();
		data.tag = 0;

		McSvrActivity.m_LedName = pt.ubuf2string(buf, off, 40);
		System.out.println("set led name !! --- " + McSvrActivity.m_LedName);
		McSvrActivity.SaveConfig();

		data.head.cmd = 316;
		data.head.len = data.length();

		byte[] buf1 = getSendBuf();
		data.CopyToBuf_C(buf1, 0);
		SendBuf(buf1, 0, data.head.len);
	}

}
