package com.ralroren.mcsvr;

import java.io.File;

public class ClientThread extends Thread {
	protected byte[] m_sbuf;

	pt.TCM_NextData mCmNextData;
	pt.TSM_ComData mTSM_comData;

	void sendGetNextData(int tag) {
		if (mCmNextData == null)
			mCmNextData = new pt.TCM_NextData();
		mCmNextData.head.cmd = 456;
		mCmNextData.head.len = mCmNextData.length();
		mCmNextData.tag = tag;
		byte[] buf = getSendBuf();
		mCmNextData.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, mCmNextData.head.len);
	}

	/**
	 * 获取面板运行时间信息
	 * 
	 * @param buf
	 */
	public void OnRecvGetRunTime(byte[] buf, int offset, int len) {
		pt.TCM_GetRunTime cm = new pt.TCM_GetRunTime();
		cm.getFromBuf(buf, offset);
		pt.TSM_GetRunTime sm = new pt.TSM_GetRunTime();
		sm.head.cmd = 458;
		sm.head.len = sm.length();
		sm.runtick = sa.GetTickCount() - McSvrActivity.m_AppStartTick2;
		sm.bootcount = McSvrActivity.m_createCount;

		buf = getSendBuf();
		sm.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sm.head.len);
	}

	/**
	 * 远程程控点击停止按钮.
	 * 
	 * @param buf
	 */
	public void OnRecvStopMcv(byte[] buf, int offset, int len) {
		pt.TCM_StopMcv cm = new pt.TCM_StopMcv();
		cm.getFromBuf(buf, offset);

		pt.TSM_StopMcv sm = new pt.TSM_StopMcv();
		sm.head.cmd = 460;
		sm.head.len = sm.length();
		sm.tag = 0;

		if (cm.tag == 0) {
			// 关闭文件名对应一个mcv
			if (McSvrActivity.getPlayer() != null) {
				int winno = McSvrActivity.getPlayer().findMcvWin(cm.szMcv);
				if (winno > 0) {
					McSvrActivity.SetDefaultMcv("", winno + 1);
					McSvrActivity.stopMcv(winno);
				} else {
					McSvrActivity.SetDefaultMcv("", 0);
					McSvrActivity.stopMcv(0);
				}
			} else {
				sm.tag = 2;
			}
		}
		if (cm.tag == 1) {
			if (McSvrActivity.getPlayer() != null) {
				if (cm.szMcv.length() == 0) {
					McSvrActivity.stopMcv();
				} else {
					int winno = McSvrActivity.getPlayer().findMcvWin(cm.szMcv);
					if (winno > 0) {
						McSvrActivity.SetDefaultMcv("", winno + 1);
						McSvrActivity.stopMcv(winno);
					} else {
						McSvrActivity.SetDefaultMcv("", 0);
						McSvrActivity.stopMcv(0);
					}
				}
			} else {
				sm.tag = 2;
			}
		}

		if (cm.tag == 2) { // 关闭指定窗口的mcv
			if (McSvrActivity.getPlayer() != null) {
				if (cm.winno < 0) {
					McSvrActivity.stopMcv();
				} else if (cm.winno == 0) {
					McSvrActivity.SetDefaultMcv("", -1);
				} else if (cm.winno > 16) {
					sm.tag = 3;
				} else {
					McSvrActivity.SetDefaultMcv("", cm.winno);
					McSvrActivity.stopMcv(cm.winno);
				}
			} else {
				sm.tag = 2;
			}
		}

		buf = getSendBuf();
		sm.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sm.head.len);
	}

	/**
	 * 获取网络配置信息.
	 * 
	 * @param buf
	 */
	public void OnRecvGetNetInfo(byte[] buf, int offset, int len) {
		pt.TCM_GetNetInfo cm = new pt.TCM_GetNetInfo();
		cm.getFromBuf(buf, offset);
		pt.TSM_GetNetInfo sm = new pt.TSM_GetNetInfo();
		sm.head.cmd = 461;
		sm.head.len = sm.length();
		sm.tag = 0;

		sm.ethIP = McSvrActivity.mEthIP;
		sm.ethMac = McSvrActivity.m_mcvSvr.getMacByName("eth0");
		if ((McSvrActivity.m_connectMode & 4) != 0) {
			sm.wifiIP = McSvrActivity.mApIP;
			sm.apName = McSvrActivity.m_AP;
		} else {
			sm.wifiIP = McSvrActivity.m_WifiIP;
			sm.apName = McSvrActivity.m_WifiSSID;
		}
		sm.s4GIP = McSvrActivity.m_4GIP;
		sm.ethMac = McSvrActivity.m_mcid64;
		sm.wifiMac = McSvrActivity.m_mcvSvr.getMacByName("wlan0");
		sm.connectMode = McSvrActivity.m_connectMode;
		if (McSvrActivity.m_clientSocket != null && McSvrActivity.m_clientSocket.m_ppstate == 2) {
			sm.connectMode |= 8;
		}
		buf = getSendBuf();
		sm.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sm.head.len);
	}

	/**
	 * 调试板设置.
	 * 
	 * @param buf
	 */
	public void OnRecvYXDebug(byte[] buf, int offset, int len) {
		pt.TCM_YXDebug cm = new pt.TCM_YXDebug();
		cm.getFromBuf(buf, offset);
		pt.TSM_YXDebug sm = new pt.TSM_YXDebug();
		sm.head.cmd = 471;
		sm.head.len = sm.length();
		sm.tag = cm.tag;
		sm.bid = cm.bid;
		sm.dataid = cm.dataid;
		sm.ret = 0;
		if (McSvrActivity.getPlayer() != null) {
			YXMgr.TDebugBoardRet retinfo = new YXMgr.TDebugBoardRet();
			sm.ret = McSvrActivity.getPlayer().mYXMgr.setDebugBoard(cm.tag, cm.bid, cm.dataid, cm.n1, retinfo);
			sm.n1 = retinfo.sdx;
		} else {
			sm.ret = -7;
		}
		buf = getSendBuf();
		sm.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sm.head.len);
	}

	/**
	 * 同步mcv目录
	 * 
	 * @param buf
	 */
	public void OnRecvSyncCopyMcv(byte[] buf, int offset, int len) {
		pt.TCM_SyncCopyMcv cm = new pt.TCM_SyncCopyMcv();
		cm.getFromBuf(buf, offset);
		if ((cm.tag & 1) != 0) {
			return;
		}
		int ret = 1;
		String fname = McSvrActivity.mcpath + "/" + cm.mcv + "/mcv.xml";
		if (McFileUtils.IsExists(fname)) {
			String dir = McSvrActivity.mcpath + "/" + cm.mcv;
			boolean bret = McSvrActivity.m_mcvSvr.mMgrFile.startSyncDir(dir, dir, 0L, 0);
			ret = bret ? 0 : 2;
		}
		pt.TSM_SyncCopyMcv sm = new pt.TSM_SyncCopyMcv();
		sm.head.cmd = 472;
		sm.head.len = sm.length();
		sm.mcv = cm.mcv;
		sm.tag = ret;
		buf = getSendBuf();
		sm.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sm.head.len);
	}

	int listenCom = 0;

	/**
	 * 串口数据接收
	 * 
	 * @param buf
	 */
	public void OnRecvComData(byte[] buf, int offset, int datalen) {
		pt.TCM_ComData cm = new pt.TCM_ComData();
		cm.getFromBuf(buf, offset);
		if (cm.tag < 4) {
			listenCom = cm.tag;
			McSvrActivity.m_listenCom = listenCom;
		} else if (cm.tag == 4 && cm.len > 0 && cm.len < 60000) {
			sa.ps("send com data len " + cm.len);
			// 发给串口模块处理
			int pos = cm.length();
			McSvrActivity.m_mcvSvr.mMgrRecv.sendToUserComData(null, buf, pos, cm.len);
		}
		sa.ps("RECV COMDATA " + cm.tag);
	}

	/**
	 * 发送串口数据给客户端
	 */
	void sendSmComData(byte[] data, int datapos, int datalen) {
		synchronized (mTSM_comData) {
			pt.TSM_ComData sm = mTSM_comData;
			sm.head.cmd = 474;
			sm.head.len = sm.length() + datalen;
			sm.len = datalen;
			sm.res1 = 0;
			sm.res2 = 0;
			sm.tag = 0;
			byte[] buf = getSendBuf();
			sm.CopyToBuf_C(buf, 0);
			System.arraycopy(data, datapos, buf, sm.length(), datalen);
			SendBuf(buf, 0, sm.head.len);
		}
	}

	String m_LocalIP = "";

	/**
	 * 接收tcp命令并返回结果
	 * 
	 * @param buf
	 */
	public void OnRecvTcpCmd(byte[] buf, int offset, int datalen) {
		McSvrActivity.m_mcvSvr.mTcpCmdClient = this;
		pt.TCM_TcpCmd cm = new pt.TCM_TcpCmd();
		cm.getFromBuf(buf, offset);
		sa.ps("RECV tcp cmd: " + cm.cmd);
		if (cm.tag != 0)
			return;
		try {
			String value = McSvrActivity.m_mcvSvr.mMgrRecv.onRecvUserCmd1(cm.cmd, null, m_LocalIP, 0, false);
			if (value != null) {
				sa.ps("ret:" + value);
				pt.TSM_TcpCmd sm = new pt.TSM_TcpCmd();
				sm.value = value;
				sm.tag = 0;
				sm.head.len = sm.length();
				sm.head.cmd = 621;
				buf = getSendBuf();
				sm.CopyToBuf_C(buf, 0);
				SendBuf(buf, 0, sm.head.len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送数据给客户端
	 * 
	 * @param tag
	 * @param value
	 */
	public void sendSmTcpCmd(int tag, String value) {
		pt.TSM_TcpCmd sm = new pt.TSM_TcpCmd();
		sm.value = value;
		sm.tag = tag;
		sm.head.len = sm.length();
		sm.head.cmd = 621;
		byte[] buf = getSendBuf();
		int len = sm.CopyToBuf_C(buf, 0);
		sm.head.len = len;
		SendBuf(buf, 0, sm.head.len);
	}

	/**
	 * 分组文件.
	 * 
	 * @param buf
	 * @param offset
	 * @param datalen
	 */
	public void OnRecvSameGroup(byte[] buf, int offset, int datalen) {
		pt.TCM_SameGroup cm = new pt.TCM_SameGroup();
		cm.getFromBuf(buf, offset);
		sa.ps("recv samegroup ");
		McFileUtils.saveBufToFile(getMcvPath() + "/samegroup.xml", cm.data, 0, cm.datalen);
		McSvrActivity.m_syncSameGroupCrc = cm.crc;
		McSvrActivity.m_syncSameGroupMac = cm.headmac;
		McSvrActivity.SaveConfig();
	}

	/**
	 * 发送分组文件.
	 * 
	 * @param mcv_samegppath
	 * @param headmac
	 * @param crc 为0时取文件修改时间
	 */
	public void sendSameGroup(String mcv_samegppath, long headmac, long crc) {
		if (!McFileUtils.IsExists(mcv_samegppath))
			return;
		byte[] data = McFileUtils.loadFileToBuf(mcv_samegppath);
		if (data.length > 500 * 1024 * 1024) {
			sa.ps("ERROR filelen " + mcv_samegppath);
			return;
		}
		if (crc == 0)
			crc = new File(mcv_samegppath).lastModified();
		pt.TCM_SameGroup sm = new pt.TCM_SameGroup();
		sm.head.cmd = 477;
		sm.headmac = headmac;
		sm.crc = crc;
		sm.datalen = data.length;
		sm.data = data;
		sm.head.len = sm.length() + sm.datalen;
		sm.CopyToBuf_C(m_sbuf, 0);
		SendBuf(m_sbuf, 0, sm.head.len);
	}

	/**
	 * 获取观察位置
	 */
	public void OnRecvGetLook(byte[] buf, int offset, int datalen) {
		pt.TCM_McBoxGetLook cm = new pt.TCM_McBoxGetLook();
		cm.getFromBuf(buf, offset);
		pt.TSM_McBoxGetLook sm = new pt.TSM_McBoxGetLook();
		sm.head.cmd = 483;
		sm.head.len = sm.length();
		if (McSvrActivity.m_isMcBox != 0 && g.getPlayer() != null) {
			McBoxMgr.McBoxLook look;
			if (cm.lookindex == -1) {
				look = g.getPlayer().mMcBoxMgr.getCurLook();
				cm.lookindex = g.getPlayer().mMcBoxMgr.getCurLookIndex();
			} else {
				look = g.getPlayer().mMcBoxMgr.getLookInfo(cm.lookindex);
				sm.lookindex = cm.lookindex;
			}
			g.getPlayer();
			if (McvPlayer.mMcBoxMgr.findUserLook(cm.lookindex) != null) {
				sm.tag2 = 1;
			}
			if (look == null) {
				sm.tag = -2;
			} else {
				sm.ax = look.lookat.x;
				sm.ay = look.lookat.y;
				sm.az = look.lookat.z;
				sm.ex = look.eye.x;
				sm.ey = look.eye.y;
				sm.ez = look.eye.z;
				sm.face = look.face;
				sm.rem = look.rem;
				sm.fov = look.fov;
			}
		} else {
			sm.tag = -1;
		}
		byte[] send = getSendBuf();
		sm.CopyToBuf_C(send, 0);
		SendBuf(send, 0, sm.head.len);
	}

	/**
	 * 设置观察位置
	 */
	public void OnRecvSetLook(byte[] buf, int offset, int datalen) {
		pt.TCM_McBoxSetLook cm = new pt.TCM_McBoxSetLook();
		cm.getFromBuf(buf, offset);
		int ret = -1;
		if (g.getPlayer() != null && g.getPlayer().isMcBox()) {
			McBoxMgr.McBoxLook look;
			if (cm.lookindex < 0) {
				look = g.getPlayer().mMcBoxMgr.getCurLook();
			} else {
				look = g.getPlayer().mMcBoxMgr.getLookInfo(cm.lookindex);
			}
			if (look == null) {
				ret = -2;
			} else {
				ret = 0;
				if (cm.tag == 2) {
					g.getPlayer();
					McvPlayer.mMcBoxMgr.delUserLook(cm.lookindex);
				} else {
					look.eye.set(cm.ex, cm.ey, cm.ez);
					look.lookat.set(cm.ax, cm.ay, cm.az);
					look.fov = cm.fov;
					look.rem = cm.rem;
					look.face = cm.face;
					if (cm.lookindex == -1) {
						g.getPlayer();
						look.index = McvPlayer.mMcBoxMgr.getCurLookIndex();
					} else {
						look.index = cm.lookindex;
					}
					if (cm.tag == 1) {
						sa.ps("set userlook %s %d", look.rem, look.index);
						g.getPlayer();
						McvPlayer.mMcBoxMgr.setUserLook(look);
					}
				}
			}
		}
		pt.TSM_McBoxSetLook sm = new pt.TSM_McBoxSetLook();
		sm.head.cmd = 485;
		sm.head.len = sm.length();
		sm.tag = ret;
		sm.lookindex = cm.lookindex;
		byte[] send = getSendBuf();
		sm.CopyToBuf_C(send, 0);
		SendBuf(send, 0, sm.head.len);
	}

	/**
	 * 获取面颜色
	 */
	public void OnRecvGetColor(byte[] buf, int offset, int datalen) {
		pt.TCM_McBoxGetColor cm = new pt.TCM_McBoxGetColor();
		cm.getFromBuf(buf, offset);
		pt.TSM_McBoxGetColor sm = new pt.TSM_McBoxGetColor();
		sm.head.cmd = 487;
		sm.head.len = sm.length();
		if (McSvrActivity.m_isMcBox != 0 && g.getPlayer() != null) {
			g.getPlayer();
			if (McvPlayer.mMcBoxMgr.model_box != null) {
				g.getPlayer();
				McBoxModel.FaceInfo pf = McvPlayer.mMcBoxMgr.model_box.findFace(cm.faceid);
				if (pf == null) {
					sm.tag = -2;
				} else {
					sm.r = pf.mulcolor.r;
					sm.g = pf.mulcolor.g;
					sm.b = pf.mulcolor.b;
				}
			} else {
				sm.tag = -1;
			}
		} else {
			sm.tag = -1;
		}
		byte[] send = getSendBuf();
		sm.CopyToBuf_C(send, 0);
		SendBuf(send, 0, sm.head.len);
	}

	/**
	 * 设置颜色
	 */
	public void OnRecvSetColor(byte[] buf, int offset, int datalen) {
		pt.TCM_McBoxSetColor cm = new pt.TCM_McBoxSetColor();
		cm.getFromBuf(buf, offset);
		pt.TSM_McBoxSetColor sm = new pt.TSM_McBoxSetColor();
		sm.head.cmd = 489;
		sm.head.len = sm.length();
		if (McSvrActivity.m_isMcBox != 0 && g.getPlayer() != null) {
			g.getPlayer();
			if (McvPlayer.mMcBoxMgr.model_box != null) {
				g.getPlayer();
				McBoxModel.FaceInfo pf = McvPlayer.mMcBoxMgr.model_box.findFace(cm.faceid);
				if (pf == null) {
					sm.tag = -2;
				} else {
					pf.mulcolor.r = cm.r;
					pf.mulcolor.g = cm.g;
					pf.mulcolor.b = cm.b;
					if (cm.tag == 1) {
						g.getPlayer();
						McvPlayer.mMcBoxMgr.setUserColor(cm.faceid, cm.r, cm.g, cm.b);
					}
				}
			} else {
				sm.tag = -1;
			}
		} else {
			sm.tag = -1;
		}
		byte[] send = getSendBuf();
		sm.CopyToBuf_C(send, 0);
		SendBuf(send, 0, sm.head.len);
	}

	/**
	 * 设置模型参数
	 */
	public void OnRecvSetParam(byte[] buf, int offset, int datalen) {
		pt.TCM_McBoxSetParam cm = new pt.TCM_McBoxSetParam();
		cm.getFromBuf(buf, offset);
		pt.TSM_McBoxSetParam sm = new pt.TSM_McBoxSetParam();
		sm.head.cmd = 495;
		sm.head.len = sm.length();
		if (McSvrActivity.m_isMcBox != 0 && g.getPlayer() != null) {
			g.getPlayer();
			if (McvPlayer.mMcBoxMgr.model_box != null) {
				g.getPlayer();
				McBoxModel.FaceInfo pf = McvPlayer.mMcBoxMgr.model_box.findFace(cm.faceid);
				if (pf == null) {
					sm.tag = -2;
				} else {
					if ((cm.tag & 1) != 0) {
						g.getPlayer();
						McvPlayer.mMcBoxMgr.setUserScreenDx(cm.n1, 0, false);
					}
				}
			} else {
				sm.tag = -1;
			}
		} else {
			sm.tag = -1;
		}
		byte[] send = getSendBuf();
		sm.CopyToBuf_C(send, 0);
		SendBuf(send, 0, sm.head.len);
	}

	public void OnRecvGetModel(byte[] buf, int offset, int datalen) {
		pt.TCM_McBoxGetModel cm = new pt.TCM_McBoxGetModel();
		cm.getFromBuf(buf, offset);

		sendMcBoxGetModel();
	}

	class TRecvSmData {
		int cmd;
		int datalen;
		int datapos;

		byte[] data = null;
		String s1;
		int n1, n2, n3, n4, tag, fmt, infolen, itemsize, datatype, err;
	}

	void onRecvSmData(TRecvSmData sm) {
		if (sm.data == null)
			return;
		if (sm.datatype == 6) {
			sa.ps("recv shot data: %dx%d", sm.n1, sm.n2);
			if (sm.datalen != sm.n1 * sm.n2 * 4)
				return;
			McSvrActivity.m_mcvSvr.updateRgbShot(sm.data, 0, sm.datalen, sm.n1, sm.n2);
			sendGetNextData(6);
		} else if (sm.datatype == 7) {
			sa.ps("recv shot data1: %d,%d %dx%d", sm.n3, sm.n4, sm.n1, sm.n2);
			if (sm.datalen != sm.n1 * sm.n2 * 4)
				return;
			McSvrActivity.m_mcvSvr.updateRgbShot(sm.data, 0, sm.datalen, sm.n1, sm.n2, sm.n3, sm.n4);
			sendGetNextData(6);
		}

		if (sm.datatype == 10) {
			sa.ps("recv datafile %s len=%d", sm.s1, sm.datalen);
			String fname;
			if (sm.s1.indexOf('/') < 0)
				fname = getMcvPath() + "/" + sm.s1;
			else
				fname = sm.s1;
			McFileUtils.saveBufToFile(fname, sm.data, 0, sm.datalen);
		}

	}
}
