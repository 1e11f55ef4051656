/*
 * Applies settings and programs from a USB drive and mirrors program folders to synchronized
 * players. UsbReceiver records a mounted path and sets m_usbState to usbPlugin. The next onTimer
 * call runs CheckUSB, which loads mc.xml into McSvrActivity's static settings, applies them, and
 * may start a background copy into McSvrActivity.mcpath. The state moves from usbPlugin to
 * usbChecking, then to usbWorking while copying, then to usbEnd, which onTimer turns back into
 * usbNull while restarting playback. Separately, mSyncDirs queues sync tasks that onTimer polls
 * every two seconds and checkSyncDir runs one at a time, with onSyncDirEnd recording the outcome.
 */
package com.ralroren.mcsvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the USB session state and the sync-copy queue for one McSvrActivity. Calls that reach
 * mcsvr must come before free, because free sets it to null.
 */
public class MgrFile {

	final String sysdir;

	McSvrActivity mcsvr;

	public MgrFile(McSvrActivity mcsvr) {
		sysdir = "fonts;update;Media;media;mb;user;";
		this.mcsvr = mcsvr;
	}

	/**
	 * Resets the check guard and unregisters the receiver held in McSvrActivity's static
	 * m_usbReceiver through UsbReceiver.clear, then nulls that field and the activity reference.
	 */
	public void free() {
		mInCheckUSB = false;
		if (McSvrActivity.m_usbReceiver != null) {
			McSvrActivity.m_usbReceiver.clear();
			McSvrActivity.m_usbReceiver = null;
		}
		mcsvr = null;
	}

	// ----USB
	enum TUsbState {
		/**
		 * usbPlugin is set by the receiver on mount and usbChecking while mc.xml is applied.
		 * usbWorking lasts while startCopyMcv's thread runs, and usbEnd marks a finished session
		 * so onTimer can resume playback and return to usbNull.
		 */
		usbNull, usbPlugin, usbChecking, usbWorking, usbEnd
	}

	public TUsbState m_usbState = TUsbState.usbNull;
	public long m_usbStateTime = 0;
	/**
	 * True only for the duration of CheckUSB; the receiver ignores mounts while it is set, and a
	 * nested CheckUSB call returns false at once.
	 */
	public boolean mInCheckUSB = false;
	/**
	 * Set by startCopyMcv and cleared by its worker thread when that thread ends; a second
	 * startCopyMcv while it is set does no copying.
	 */
	public boolean mIsCopying = false;
	String m_copyMsg = "";
	/**
	 * Queue of sync tasks in insertion order; finished entries stay in the list with state 2 or 3,
	 * and scans and additions lock on the list itself.
	 */
	ArrayList<TSyncDir> mSyncDirs = new ArrayList<TSyncDir>();

	/**
	 * One sync task. state is 0 when waiting, 1 when running, 2 when done and 3 when failed, as
	 * set by addSyncDir, checkSyncDir and onSyncDirEnd. tick is the creation time behind the
	 * two-second start delay, and playmode 1 makes the synced program the default when it
	 * finishes.
	 */
	class TSyncDir {
		String dir;
		String mcvname;
		long tick;
		int state = 0;
		int playmode = 0;
		// 同步类型：0=目录同步，1=文件同步
		int filetype = 0;
	}

	/**
	 * Runs CheckUSB1 under the mInCheckUSB guard. The dead-check flag on McSvrActivity stays off
	 * for the whole check, which may block or sleep, and is turned back on only if
	 * McSvrActivity.mcv exists.
	 */
	public boolean CheckUSB(final String usbdir, boolean isNeedPlay) {
		if (mInCheckUSB)
			return false;
		mInCheckUSB = true;
		McSvrActivity.m_IsNeedCheckDead = false;
		sa.ps("d9 check usb");
		boolean ret = CheckUSB1(usbdir, isNeedPlay);
		if (McSvrActivity.mcv != null) {
			McSvrActivity.m_IsNeedCheckDead = true;
		}
		mInCheckUSB = false;
		sa.ps("d9: check usb end !!! :" + m_usbState.toString());
		return ret;
	}

	/**
	 * Returns the USB root with a trailing slash, or an empty string if none is found. With m_rk 2
	 * it trusts the stored m_usbdir, and with m_realtek or any other nonzero m_rk it uses
	 * getUsb_Realtek. Otherwise it takes the first child of /mnt/usb/, and if /mnt/usb/ is empty
	 * or unreadable it tries a fixed candidate list whose first two paths depend on m_is811 and
	 * m_is98.
	 */
	public static String getUsbDir() {
		String usbdir = "";
		if (McSvrActivity.m_rk == 2) {
			usbdir = McSvrActivity.m_usbdir;
		} else if (McSvrActivity.m_realtek != 0
				|| McSvrActivity.m_rk != 0) {
			usbdir = getUsb_Realtek();
		} else {
			if (new File(usbdir).list() == null) {
				File file = new File("/mnt/usb/");
				String[] list = file.list(); // 当前目录下的所有文件夹
				boolean isFound = false;
				if (list == null || list.length == 0) {
					// 如果没有找到文件夹,寻找所有可能的USB目录
					String[] extpath = new String[] {
							McSvrActivity.m_is811 == 1 ? "/mnt/media_rw/sda/"
									: (McSvrActivity.m_is98 == 1 ? "/storage/sda1/" : "/mnt/sda/sda1/"),
							McSvrActivity.m_is811 == 1 ? "/mnt/media_rw/sdb1/"
									: (McSvrActivity.m_is98 == 1 ? "/storage/sda2/" : "/mnt/sda/sda2/"),
							"/mnt/usbhost/", "/mnt/usbhost0/",
							"/mnt/usbhost1/", "/mnt/usbhost2/",
							"/mnt/extsd/", "/mnt/extsd0/", "/mnt/extsd1/",
							"/mnt/extsd2/", "/mnt/sda/sda3/", "/mnt/sda/sda4/",
							"/mnt/sda/sda5/", "/mnt/sda/sda6/", };
					usbdir = "/mnt/usb/";
					// Candidates are tried in order, and the first that lists at least one entry
					// wins; an existing but empty directory is skipped just like one that cannot
					// be listed.
					for (int i = 0; i < extpath.length; i++) {
						usbdir = extpath[i];
						file = new File(usbdir);
						list = file.list();
						if (list != null && list.length > 0) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						System.out.println("d9: not found usb!!!");
						return "";
					}
				} else {
					// Only the first listed child is used, so a listing of [sda1, sdb1] yields
					// /mnt/usb/sda1/. If that child cannot be listed, because it is a file or
					// unreadable, the result is empty.
					usbdir = "/mnt/usb/" + list[0] + "/";
					file = new File(usbdir);
					list = file.list();
					if (list == null) {
						return "";
					}

				}
			}
		}
		return usbdir;

	}

	/**
	 * Applies the drive's configuration and returns true when settings were applied or a copy was
	 * started. The steps run in this order: the QCPASS marker, then the presence of mc.xml, then
	 * the already-used check, then LoadConfig. After that come factory reset, screen size,
	 * network, APK update, program deletion, fonts and schedules, SaveConfig, and finally either
	 * the copy or usbEnd.
	 */
	public boolean CheckUSB1(String usbdir, boolean isNeedPlay) {

		System.out.println("======================================");
		// A null or empty argument means autodetect; if detection also fails, nothing is changed
		// and false is returned.
		if (usbdir == null || usbdir.length() == 0) {
			usbdir = getUsbDir();
		}
		if (usbdir.length() == 0) {
			return false;
		}
		System.out.println("found usb :" + usbdir);
		if (mcsvr.getMcvPlayer() != null) {
			mcsvr.getMcvPlayer().clearMess();
		}
		// Stored before anything else so later steps that read McSvrActivity.m_usbdir, such as
		// getUsbDir when m_rk is 2, see this drive.
		McSvrActivity.m_ledtype = 0;
		McSvrActivity.m_usbdir = usbdir;
		// enter D9 !!
		String qcpath = usbdir + "QCPASS";
		// A QCPASS file on the drive bypasses all settings. Its lines are saved to QCPASS_FILE
		// with the current time prepended, and a cp to /data/QCPASS is passed to mcnet_cmd3 with
		// MCNET_CMD_ADBCMD. initTestFactroy is then called, and mc.xml is never read.
		if (McFileUtils.IsExists(qcpath)) {
			ArrayList<String> strList = new ArrayList<String>();
			McFileUtils.loadTxtFile(qcpath, strList);
			strList.add(0, String.format("%s", sa.datetime2str()));

			McFileUtils.saveTxtFile(McSvrActivity.QCPASS_FILE, strList);
			String cmd = String.format("cp -f %s /data/QCPASS",
					McSvrActivity.QCPASS_FILE);
			McSvrActivity.m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_ADBCMD, 0, 0, 0, cmd, "");
			McSvrActivity.showMess("QCPASS", "QCPASS");
			sa.ps("DO QCPASS 2-------");
			mcsvr.initTestFactroy();
			return true;
		}

		String xmlpath = usbdir + "mc.xml";
		File fxml = new File(xmlpath);
		// Without mc.xml the drive's media is played when m_usbmode is nonzero; the result is
		// false either way.
		if (!fxml.exists()) {
			sa.ps("d9: NOT FOUND " + xmlpath);
			if (McSvrActivity.m_usbmode != 0) {
				McSvrActivity.showMess("播放U盘内容", "Play image/video in USB");
				McSvrActivity.startPlayUSBTmp();
			}
			return false;
		}

		// Captured before LoadConfig so the 12-hour expiry below is measured against the time the
		// drive was inserted.
		long CurTime = (new Date()).getTime();
		// An mc.xml whose modification time equals the one saved from the last applied drive
		// counts as already used. Nothing is reapplied, but with m_usbmode set, playback from the
		// drive continues.
		if (fxml.lastModified() == McSvrActivity.m_usbLastSetTime) {
			if (McSvrActivity.m_usbmode != 0) {
				McSvrActivity.showMess("U盘已使用过.开始U盘内容",
						"U has used,continue play image/video in USB");
				if (McSvrActivity.isPlayMcvFromUSB()) {
					sa.ps("Playmcv from USB!");
					McSvrActivity.m_IsNeedPlayMcv = true;
				} else
					McSvrActivity.startPlayUSBTmp();
				return false;
			}
			if (fxml.lastModified() == McSvrActivity.m_usbLastSetTime) {
				McSvrActivity.showMess("U盘已经使用过，请勿重复插入",
						"The U Setting has done.");
			}
			return false; // 不处理
		}
		// The player is stopped, and sync members are told to stop, before any setting is read.
		m_usbState = TUsbState.usbChecking;
		McSvrActivity.stopMcv();
		if (McSvrActivity.isSyncMember() && mcsvr.getMcvPlayer() != null) {
			mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_StopMcv, 1); // SyncCmd_Stop
		}
		McSvrActivity.showMess("正在读取 USB ... ", "Loading USB ...", false);
		// These fields are cleared so values missing from this mc.xml do not carry over from a
		// previous drive; LoadConfig fills in whatever the file contains.
		McSvrActivity.m_config_newmcv = null;
		McSvrActivity.m_config_newmcvlist = new String[0];
		McSvrActivity.m_config_newmcvcount = 0;
		McSvrActivity.m_config_newfont = null;
		McSvrActivity.m_config_delall = false;
		McSvrActivity.m_config_newmcvloop = 1;
		McSvrActivity.m_stime = "";
		McSvrActivity.m_timezone = "";
		McSvrActivity.m_resetConfigMode = 0;
		McSvrActivity.m_resetConfigUSB = 0;
		// 读取 USB
		McSvrActivity.TLoadConfigTag tag = new McSvrActivity.TLoadConfigTag();
		// tag records which groups of settings the XML contained, and later steps act only on
		// those groups.
		if (McSvrActivity.LoadConfig(xmlpath, true, tag)) {
			long ts = fxml.lastModified();
			// Saving the timestamp marks this mc.xml as used, so the check above skips it next
			// time. startCopyMcv moves it back one day on failure so the same drive is processed
			// again.
			McSvrActivity.m_usbLastSetTime = fxml.lastModified();

			if (McSvrActivity.m_resetConfigMode != 0) { // 恢复默认设置
				// Reset with m_resetConfigUSB 1 deletes mc.xml at once so it cannot be applied
				// twice; value 2 instead accepts the file for 12 hours after its modification
				// time.
				if (McSvrActivity.m_resetConfigUSB == 1) { // 立即恢复，则删除对应的文件
					McFileUtils.delFile(xmlpath);
				}
				if (McSvrActivity.m_resetConfigUSB == 2) {
					// 超过12小时则过期
					if (CurTime - fxml.lastModified() 	> 12 * 60 * 60 * 1000) {
						McSvrActivity.showMess("U盘设置已过期", "Settings in USB is timeout.");
						m_usbState = TUsbState.usbEnd;
						return false;
					}
				}
				String mes = "恢复出厂设置";
				String mese = "";

				// Only the message depends on the mode: 1 clears the password, 2 resets the
				// config, and 3 also clears stored programs. restoreFactory receives the raw mode.
				switch (McSvrActivity.m_resetConfigMode) {
				case 1:
					mes = "清空管理密码";
					mese = "Clear LED Password";
					break;
				case 2:
					mes = "恢复出厂设置";
					mese = "Reset default config";
					break;
				case 3:
					mes = "恢复出厂设置，清空节目";
					mese = "Clear storage space and reset config";
					break;
				}

				McSvrActivity.showMess(mes + "...", mese + "...", true);
				try {
					// The message stays on screen for three seconds before the drive is looked up
					// again and restoreFactory runs.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// If the drive has gone during the pause, the reset is abandoned and false is
				// returned without setting usbEnd.
				if ((usbdir = getUsbDir()).length() == 0)
					return false;
				mcsvr.restoreFactory(McSvrActivity.m_resetConfigMode);// 恢复出厂设置

				m_usbState = TUsbState.usbEnd;
				return true;
			}

			// In wrap mode the width becomes the largest of the eight named wrap widths and the
			// eight m_wrapwidthEx entries, so widths 128, 256 and 192 give 256. The height becomes
			// m_wrapheight times (m_wrapmode + 1) only when m_wrapheight is nonzero, so 64 with
			// mode 2 gives 192.
			if (McSvrActivity.m_IsConfigWrapMode) {
				// 整合最大屏幕
				// 重新设置宽高
				int mxsize = McSvrActivity.m_wrapwidth;
				if (McSvrActivity.m_wrapwidth2 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth2;
				if (McSvrActivity.m_wrapwidth3 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth3;
				if (McSvrActivity.m_wrapwidth4 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth4;
				if (McSvrActivity.m_wrapwidth5 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth5;
				if (McSvrActivity.m_wrapwidth6 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth6;
				if (McSvrActivity.m_wrapwidth7 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth7;
				if (McSvrActivity.m_wrapwidth8 > mxsize)
					mxsize = McSvrActivity.m_wrapwidth8;
				// m_wrapwidthEx must hold at least eight entries.
				for (int i = 0; i < 8; i++)
					if (McSvrActivity.m_wrapwidthEx[i] > mxsize)
						mxsize = McSvrActivity.m_wrapwidthEx[i];

				McSvrActivity.m_config_width = mxsize;

				if (McSvrActivity.m_wrapheight != 0) {// 表示是整合异形屏
					McSvrActivity.m_config_height = McSvrActivity.m_wrapheight
							* (McSvrActivity.m_wrapmode + 1);
				}
				System.out.println("recv WRAP Mode!! ");

			}

			// Sync heads and members re-check the network mode only when the net mode or LED size
			// changed, and show a reboot notice; standalone players always call chkMcnetMode.
			if (McSvrActivity.isSyncHead() || McSvrActivity.isSyncMember()) {
				if (tag.ismcnetmode == true || tag.isledsize == true) {
					McSvrActivity.printMessage(McSvrActivity.en2("需重启拼接",
							"Need Reboot !"));
					McSvrActivity.chkMcnetMode();
				}
			} else
				McSvrActivity.chkMcnetMode();
			// 更新APK程序
			if (McSvrActivity.m_NeedApkFile != null) {
				// The APK step runs only when the requested file differs from m_UpdateApkFile. The
				// path is resolved on the drive, and ChkUpdate is called only when isNeedPlay is
				// set and m_mcvSvr exists; a ChkUpdate failure ends the session.
				if (McSvrActivity.m_UpdateApkFile == null
						|| !McSvrActivity.m_UpdateApkFile
								.equals(McSvrActivity.m_NeedApkFile)) {
					String upgradefile = "";
					if (McSvrActivity.m_NeedApkFile != null) {
						upgradefile = McSvrActivity.m_NeedApkFile;
						upgradefile = usbdir + upgradefile; // 重新赋值为U盘上的文件
						MgrUpdate.m_UpdateClient = null;
						if (isNeedPlay
								&& McSvrActivity.m_mcvSvr != null
								&& !McSvrActivity.m_mcvSvr.mMgrUpdate.ChkUpdate(
										upgradefile,
										McSvrActivity.m_NeedApkFile, true)) {
							// 此处表示升级失败
							McSvrActivity
									.showMess(
											"上传失败,是否磁盘空间不足?",
											"Upload failed ! maybe Insufficient disk space ?");
							m_usbState = TUsbState.usbEnd;
							return false;
						}
					}
				}
			}

			// Set when a single program must be copied from the drive after all other settings are
			// applied.
			boolean isPlayLocalMcv = false;// 是否需要复制单个节目

			// With delete-all, every non-system program except the one named like m_config_newmcv
			// is removed. Entries of that kept program that are missing from the drive copy are
			// then deleted.
			if (McSvrActivity.m_config_newmcvcount > 0) {
				if (McSvrActivity.m_config_delall) {
					String dircmp = McFileUtils
							.GetFileName(McSvrActivity.m_config_newmcv);
					delAllMcv(dircmp);
					if (isMcvName(dircmp))
						delDirBySrc(McSvrActivity.mcpath + "/" + dircmp, usbdir
								+ McSvrActivity.m_config_newmcv);
				}
			} else if (McSvrActivity.m_config_newmcv != null) {
				if (McSvrActivity.m_config_delall) {
					String dircmp = McFileUtils
							.GetFileName(McSvrActivity.m_config_newmcv);
					delAllMcv(dircmp);
					if (isMcvName(dircmp))
						delDirBySrc(McSvrActivity.mcpath + "/" + dircmp, usbdir
								+ McSvrActivity.m_config_newmcv);
				}
				// A program played from the drive is not copied. If its directory exists it
				// becomes m_defaultMcv, with play mode 0 when the loop setting is 1, the config is
				// saved and the session ends.
				if (McSvrActivity.isPlayMcvFromUSB()) { // 如果是从U盘播放
					String mcvdir = usbdir
							+ McSvrActivity.m_config_newmcv;
					String defnewmcv = McFileUtils.GetFileName(mcvdir);

					if (McFileUtils.IsExists(mcvdir)) {
						if (McSvrActivity.m_config_newmcvcount > 0) {
							startCopyMcv(usbdir, true, false);
						} else {
							// 设置默认节目
							if (McSvrActivity.m_config_newmcvloop == 1) {// 播放默认节目
								McPlayListMgr.m_playMcvMode = 0;
							}
							McSvrActivity.m_defaultMcv = defnewmcv;
						}
						McSvrActivity.showMess("请勿拔掉U盘! 准备播放U盘中节目",
								"Playing U disk, Don't pull out!");
						McSvrActivity.SaveConfig();
						m_usbState = TUsbState.usbEnd;
						return true;
					}
					McSvrActivity.showMess("找不到U盘中节目",
							"Can't found program in U disk!");
					m_usbState = TUsbState.usbEnd;
					return false;
				}
				// Otherwise the single program is copied later by startCopyMcv, once the remaining
				// settings are applied.
				isPlayLocalMcv = true;
			} else {
				// With no program named, m_usbmode 1 starts playing the drive's media, but the
				// other settings are still processed.
				if (isNeedPlay && McSvrActivity.m_usbmode == 1)
					McSvrActivity.startPlayUSBTmp();
			}

			// 拷贝字库
			if (McSvrActivity.m_config_newfont != null) {
				// Fonts are read from the drive's mcdata folder; a copy failure only shows a
				// message.
				if (!CopyFont(usbdir + "mcdata/"
						+ McSvrActivity.m_config_newfont)) {
					McSvrActivity.showMess("复制字体文件失败",
							"Can't copy the fonts !");
				}
			}
			// 设置网卡参数
			if (McSvrActivity.m_cardset.cardwidth != 0) {
				// Card parameters are pushed only when their cardwidth is nonzero.
				McSvrActivity.ResetMcnet(McSvrActivity.m_cardset);
			}

			// With m_IsLockLD, any net mode other than 0 or 8 is forced back: to 8 when bit 0 of
			// m_mc100type is clear or the model is A1R, otherwise to 0.
			if (McSvrActivity.m_IsLockLD) {// 只能用LD卡
				if (McSvrActivity.m_mcnetMode != 8
						&& McSvrActivity.m_mcnetMode != 0) {
					if ((McSvrActivity.m_mc100type & 1) == 0
							|| McSvrActivity.m_model.equals("A1R"))
						McSvrActivity.m_mcnetMode = 8;
					else
						McSvrActivity.m_mcnetMode = 0;
					McSvrActivity.showMess("仅支持乐谛卡", "Support LD card only!");
				}
			}

			// Changing the net mode or LED size resets the network and announces the change; this
			// runs after the forced mode above, so the corrected value is used.
			if (tag.ismcnetmode == true || tag.isledsize == true) {
				McSvrActivity.ResetMcnet();
				McSvrActivity.onChangeNet();
			}
			if (McSvrActivity.IsV2() && McSvrActivity.m_IsSetV2Port) {
				McSvrActivity.setV2Port(McSvrActivity.m_v2port);
			}
			// For brightness, volume and relay alike, mode 2 copies a schedule file from the drive
			// (mcv.bright.xml, mcv.volume.xml or mcv.relay.xml) into mcpath and loads it from the
			// drive path. Every mode then re-evaluates the current level.
			if (tag.isBrightMode) {
				System.out.println("change bright mode ! "
						+ McSvrActivity.m_brightMode);
				if (McSvrActivity.m_brightMode == 2) {
					String fname = usbdir + "mcv.bright.xml";
					McFileUtils.copyFile(fname, McSvrActivity.mcpath
							+ "/mcv.bright.xml");
					McSvrActivity.m_mcvSvr.LoadBrightTime(fname);
				}
				McSvrActivity.m_mcvSvr.CheckBright();
			}
			if (tag.isVolumeMode) {
				System.out.println("change volume mode ! "
						+ McSvrActivity.m_volumeMode);
				if (McSvrActivity.m_volumeMode == 2) {
					String fname = usbdir + "mcv.volume.xml";
					McFileUtils.copyFile(fname, McSvrActivity.mcpath
							+ "/mcv.volume.xml");
					McSvrActivity.m_mcvSvr.LoadVolumeTime(fname);
				}
				McSvrActivity.m_mcvSvr.CheckVolume();
			}
			if (tag.isRelayMode) {
				System.out.println("change relay mode ! "
						+ McSvrActivity.m_relayMode);
				if (McSvrActivity.m_relayMode == 2) {
					String fname = usbdir + "mcv.relay.xml";
					McFileUtils.copyFile(fname, McSvrActivity.mcpath
							+ "/mcv.relay.xml");
					McSvrActivity.m_mcvSvr.LoadRelayTime(fname);
				}
				McSvrActivity.m_mcvSvr.CheckRelay();
			}
			// Net mode 4 applies a temporary network, and mode 3 sets m_btCurWifiState to 2 and
			// opens the Wi-Fi access point.
			if (McSvrActivity.m_netmode == 4) {
				McSvrActivity.DoTmpNet();
			}

			if (McSvrActivity.m_netmode == 3) {
				McSvrActivity.m_mcvSvr.m_btCurWifiState = 2;
				McSvrActivity.m_mcvSvr.openWifiAP();
			}

			// The IP and DNS flags are reset for every applied drive and set only if this mc.xml
			// had those sections; m_IPType 0 is reported as DHCP and any other value as the static
			// address.
			McSvrActivity.m_IsNeedSetIP = 0;
			if (tag.isSetIP)
				McSvrActivity.m_IsNeedSetIP = 1;
			McSvrActivity.m_IsNeedSetDNS = 0;
			if (tag.isdns)
				McSvrActivity.m_IsNeedSetDNS = 1;
			if (McSvrActivity.m_IsNeedSetIP != 0) {
				McSvrActivity.m_IsSetIPByUser = true;
				McSvrActivity.m_mcvSvr.CheckSetEth();
				switch (McSvrActivity.m_IPType) {
				case 0:
					McSvrActivity.printMessage("set IP: DHCP");
					break;
				default:
					McSvrActivity.printMessage("set IP: "
							+ McSvrActivity.m_StaticIP);
					break;
				}
			}
			// playlist.txt is copied and reloaded only when play mode is 1 and bit 0 of the mode
			// tag is set.
			if (tag.isplayMcvMode) {
				if (McPlayListMgr.m_playMcvMode == 1
						&& (McPlayListMgr.m_playMcvModeTag & 0x01) != 0) { // 绑定模式存在才复制
					McFileUtils.copyFile(usbdir + "playlist.txt",
							McSvrActivity.mcpath + "/playlist.txt");
					McPlayListMgr.LoadPlayMcvList();
				}
			}

			// lx mode 1 forces rgb mode to 1 when it was 0; a nonzero rgb mode is left as it is.
			if (tag.islxmode) {
				if (McSvrActivity.m_lxmode == 1) {
					if (McSvrActivity.m_rgbmode == 0) {
						McSvrActivity.m_rgbmode = 1;
					}
				}
			}

			// Settings are saved before the clock change and any copy, so they persist even if a
			// later step fails or the copy thread is still running.
			McSvrActivity.SaveConfig();

			// The time zone and clock are applied only when isNeedPlay is set, and m_stime is
			// ignored unless it is exactly 15 characters long.
			if (isNeedPlay) {
				if (McSvrActivity.m_timezone.length() > 0)
					McSvrActivity.m_mcvSvr
							.setTimezone(McSvrActivity.m_timezone);
				if (McSvrActivity.m_stime.length() == 15) {
					McSvrActivity.m_mcvSvr.SetDateTime(McSvrActivity.m_stime,
							4);
				}
			}

			// A program list is copied from the drive root with isMulti, and a single program from
			// its own directory. In both cases isNeedSave is false when playing from the drive, so
			// nothing is written and only play settings change. Without a copy the session ends
			// here, and rgb or rotation changes are applied.
			if (McSvrActivity.m_config_newmcvcount > 0) {
				startCopyMcv(usbdir, true, !McSvrActivity.isPlayMcvFromUSB());
			} else if (isPlayLocalMcv) {
				startCopyMcv(usbdir + McSvrActivity.m_config_newmcv,
						false, !McSvrActivity.isPlayMcvFromUSB());
			} else {
				m_usbState = TUsbState.usbEnd;
				McSvrActivity.showMess("设置成功.", "Ok ,setting successful .");

				if (tag.isrgbmode) {
					McSvrActivity.m_mcvSvr.checkRgbMode();
				}
				if (tag.isrotmode)
					McSvrActivity.setNeedResetPlayer();
			}

			return true;
		}
		if (McSvrActivity.m_pwd.length() > 0) {// 上次设置了密码，又插入U盘，提示输入密码
			McSvrActivity.showMess("请给出操作密码", "give the password");
		} else
			McSvrActivity.showMess("没找到设置", "Setting not found");

		m_usbState = TUsbState.usbEnd;
		return false;

	}

	/**
	 * On a new thread, copies one program (isMulti false, usbdir2 is the program directory) or
	 * every name in m_config_newmcvlist (isMulti true, usbdir2 is the drive root), then applies
	 * the loop setting. isNeedSave false skips CopyMcv, so only play settings change. The first
	 * failure stops the loop.
	 */
	public void startCopyMcv(final String usbdir2, final boolean isMulti,
			final boolean isNeedSave) {
		// A call during a running copy only ends the session; its programs are not queued.
		if (mIsCopying) {
			sa.ps("Found copying mcv ");
			m_usbState = TUsbState.usbEnd;
			return;
		}
		mIsCopying = true;
		mcsvr.showPrintMessage();
		// usbWorking makes the receiver ignore new mounts until the thread finishes.
		m_usbState = TUsbState.usbWorking;
		McSvrActivity.printMessage(McSvrActivity.m_language == 0 ? "上传U盘节目..." : "Uploading U file");

		new Thread(new Runnable() {
			public void run() {
				boolean successFlag = true;
				int index = 0;
				while (true) {
					String usbdir = usbdir2;
					if (isMulti) {
						// Indices run up to m_config_newmcvcount - 1, so m_config_newmcvlist must
						// hold at least that many names.
						usbdir = usbdir2 + McSvrActivity.m_config_newmcvlist[index];
						showCopyMsg(McSvrActivity.en2("复制: ", "Copy: ")
								+ McFileUtils.GetFileName(usbdir));
					}

					int ret = 0;
					if (isNeedSave) {
						ret = CopyMcv(usbdir);
					}
					if (mcsvr.getMcvPlayer() != null) {
						mcsvr.getMcvPlayer().clearMess();
					}
					String errmsg = "";
					// CopyMcv codes map to messages. -4 and -5 are video rejections whose wording
					// depends on m_ledtype, -2 is lack of space, -6 is a sync failure that
					// startSyncDir already reported, and anything else gets a generic failure
					// text.
					if (ret != 0) {
						if (ret == -4) {
							if (McSvrActivity.m_ledtype != 0
									&& McSvrActivity.m_ledtype != 2) {
								// 非法视频
								String ledmessage = McSvrActivity.getLedType();
								errmsg = McSvrActivity
										.en2("发现非法格式视频!\n", "Found invalid format video!\n")
										+ ledmessage;
								showCopyMsg(errmsg);
							} else {
								// 非法视频
								errmsg = McSvrActivity.en2(
										"图文模式下只能播放mp4视频",
										"Only play mp4 video at Text optimization mode ");
								showCopyMsg(errmsg);
							}
						} else if (ret == -5) {
							if (McSvrActivity.m_ledtype == 0
									|| McSvrActivity.m_ledtype == 3) {
								// 非法视频
								errmsg = McSvrActivity.en2(
										"视频版不支持rmvb,flv视频",
										"The LED VideoProcesser can not support rmvb/flv video");
								showCopyMsg(errmsg);
							} else {
								String ledmessage = McSvrActivity.getLedType();
								errmsg = McSvrActivity
										.en2("发现非法格式视频!\n", "Found invalid format video!\n")
										+ ledmessage;
								showCopyMsg(errmsg);
							}
						} else if (ret == -2) {
							if (McSvrActivity.m_language == 0)
								errmsg = "LED磁盘空间已满!请删除旧节目";
							else
								errmsg = "LED Insufficient disk space! please delete old program";
							showCopyMsg(errmsg);
						} else if (ret == -6) {
							// 同步失败，错误信息已显示
						} else {
							sa.ps("ret=%d", ret);
							errmsg = (McSvrActivity.m_language == 0 ? "上传时出现异常"
									: "Upload failed!");

							showCopyMsg(errmsg);
						}

						// Moving the saved time back one day makes it differ from mc.xml's
						// modification time, so reinserting the same drive is processed again
						// instead of being treated as used.
						McSvrActivity.m_usbLastSetTime -= 24 * 60 * 60 * 1000;
						McSvrActivity.SaveConfig();
						successFlag = false;
						break;
					}

					String defnewmcv = McFileUtils
							.GetFileName(usbdir);

					// Per-program play settings apply only to a single program or the first entry
					// of a list; a list as a whole is handled after the loop.
					if (McSvrActivity.m_config_newmcvcount <= 1
							|| index == 0) {
						String loopinfo = defnewmcv + "\n";
						// Loop 1 makes the program the default in mode 0, and loop 2 replaces the
						// playlist with it in mode 1. Loop 3 appends it, first clearing the list
						// when coming from mode 0. The mode tag becomes 1, or 1|2 = 3 when
						// m_config_everyday is 1.
						switch (McSvrActivity.m_config_newmcvloop) {
						case 1:
							McSvrActivity.SetDefaultMcv(defnewmcv, 0);
							McPlayListMgr.m_playMcvMode = 0;

							if (McSvrActivity.isSyncMember() && mcsvr.getMcvPlayer() != null) {
								mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_DefaultMcv, 1, 0, 0,
										0, 0, defnewmcv);
							}
							break;
						case 2:
							McPlayListMgr.SavePlayMcvList(loopinfo, false,
									false);
							McPlayListMgr.m_playMcvMode = 1;
							McPlayListMgr.m_playMcvModeTag = 1;
							if (McSvrActivity.m_config_everyday == 1) {
								McPlayListMgr.m_playMcvModeTag = McPlayListMgr.m_playMcvModeTag | 2;
							}

							McPlayListMgr.LoadPlayMcvList();
							if (McSvrActivity.isSyncMember() && mcsvr.getMcvPlayer() != null) {
								mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 1);
								mcsvr.getMcvPlayer().sendSyncCmd(
										120,
										2,
										0,
										0,
										0,
										0,
										defnewmcv);
								mcsvr.getMcvPlayer().sendSyncCmd(
										120,
										3,
										McPlayListMgr.m_playMcvMode,
										McPlayListMgr.m_playMcvModeTag, 0, 0,
										null);
							}

							break;
						case 3:
							if (McPlayListMgr.m_playMcvMode != 3) {
								if (McPlayListMgr.m_playMcvMode == 0) {
									mcsvr.playMgr.delPlayMcvList();
									// loopinfo is the name plus a newline, so a length of 1 means
									// the name is empty, and the current default is stored
									// instead.
									if (loopinfo.length() == 1) { // 如果为空,则将默认节目存储列表中
										if (McSvrActivity.m_defaultMcv.length() > 0) {
											McPlayListMgr.SavePlayMcvList(
													McSvrActivity.m_defaultMcv,
													true, false);
										}
									}
								}

								McPlayListMgr.SavePlayMcvList(loopinfo, true,
										false);// 将默认节目添加到节目中去
								McPlayListMgr.m_playMcvMode = 1;
								McPlayListMgr.LoadPlayMcvList();
							}
							McPlayListMgr.m_playMcvModeTag = 1;
							if (McSvrActivity.m_config_everyday == 1) {// 每天只播放一个默认节目
								McPlayListMgr.m_playMcvModeTag = McPlayListMgr.m_playMcvModeTag | 2;
							}
							if (McSvrActivity.isSyncMember() && mcsvr.getMcvPlayer() != null) {
								mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 1);
								mcsvr.getMcvPlayer().sendSyncCmd(
										120,
										2,
										0,
										0,
										0,
										0,
										defnewmcv);
								mcsvr.getMcvPlayer().sendSyncCmd(
										120,
										4,
										McPlayListMgr.m_playMcvMode,
										McPlayListMgr.m_playMcvModeTag, 0, 0,
										null);
							}
							break;
						default:
							break;
						}
						McSvrActivity.SaveConfig();
					}

					// 多节目时继续复制下一个
					if (McSvrActivity.m_config_newmcvcount > 0) {
						index++;
						if (index < McSvrActivity.m_config_newmcvcount)
							continue;
					}
					break;
				}
				// For a full list, the playlist holds each entry's last path component, one per
				// line, so a/P1 and P2 give "P1\nP2\n". Loop 1 makes the first entry the default,
				// loop 2 replaces the playlist and loop 3 appends to it. Sync members receive the
				// same settings one entry at a time.
				if (isMulti && successFlag) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < McSvrActivity.m_config_newmcvcount; i++) {
						sb.append(McFileUtils
								.GetFileName(McSvrActivity.m_config_newmcvlist[i]));
						sb.append("\n");
					}
					String list = sb.toString();
					switch (McSvrActivity.m_config_newmcvloop) {
					case 1:
						McSvrActivity.SetDefaultMcv(McFileUtils
								.GetFileName(McSvrActivity.m_config_newmcvlist[0]), 0);
						McPlayListMgr.m_playMcvMode = 0;
						if (McSvrActivity.isSyncMember()
								&& mcsvr.getMcvPlayer() != null) {
							mcsvr.getMcvPlayer().sendSyncCmd(
									118,
									1,
									0,
									0,
									0,
									0,
									McFileUtils.GetFileName(McSvrActivity.m_config_newmcvlist[0]));
						}
						break;
					case 2:
						McPlayListMgr.SavePlayMcvList(list, false, false);
						McPlayListMgr.m_playMcvMode = 1;
						McPlayListMgr.m_playMcvModeTag = 1;
						if (McSvrActivity.m_config_everyday == 1) { // 每天播放一个节目
							McPlayListMgr.m_playMcvModeTag = McPlayListMgr.m_playMcvModeTag | 2;
						}
						McPlayListMgr.LoadPlayMcvList();
						if (McSvrActivity.isSyncMember()
								&& mcsvr.getMcvPlayer() != null) {
							mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 1);
							for (int i = 0; i < McSvrActivity.m_config_newmcvcount; i++) {
								mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 2, 0, 0,
										0, 0, McFileUtils
										.GetFileName(McSvrActivity.m_config_newmcvlist[i]));
							}
							mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 3,
									McPlayListMgr.m_playMcvMode,
									McPlayListMgr.m_playMcvModeTag, 0, 0, null);
						}
						break;
					case 3:
						McPlayListMgr.SavePlayMcvList(list, true, false);
						McPlayListMgr.m_playMcvMode = 1;
						McPlayListMgr.m_playMcvModeTag = 1;
						if (McSvrActivity.m_config_everyday == 1) { // 每天播放一个节目
							McPlayListMgr.m_playMcvModeTag = McPlayListMgr.m_playMcvModeTag | 2;
						}
						McPlayListMgr.LoadPlayMcvList();
						if (McSvrActivity.isSyncMember()
								&& mcsvr.getMcvPlayer() != null) {
							mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 1);
							for (int i = 0; i < McSvrActivity.m_config_newmcvcount; i++) {
								mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 2, 0, 0,
										0, 0, McFileUtils
										.GetFileName(McSvrActivity.m_config_newmcvlist[i]));
							}
							mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_SetPlayList, 4,
									McPlayListMgr.m_playMcvMode,
									McPlayListMgr.m_playMcvModeTag, 0, 0, null);
						}
						break;
					default:
						break;
					}
					McSvrActivity.SaveConfig();
				}

				// usbEnd and mIsCopying are reset after success and failure alike, so a failed
				// copy still lets onTimer restart playback.
				if (successFlag)
					showCopyMsg(McSvrActivity.en2("上传完毕", "Upload Success"));
				m_usbState = TUsbState.usbEnd;
				mIsCopying = false;
			}
		}).start();

	}

	public String getCopyMsg() {
		return m_copyMsg;
	}

	/**
	 * Passes 8000 as printMess's second argument, where prtCopyMsg passes 0; prtCopyMsg is the one
	 * used for percentage updates.
	 */
	public void showCopyMsg(String str) {
		mcsvr.showPrintMessage();
		if (mcsvr.getMcvPlayer() != null) {
			mcsvr.getMcvPlayer().printMess(str, 8000);
		}
	}

	public void prtCopyMsg(String str) {
		mcsvr.showPrintMessage();
		if (mcsvr.getMcvPlayer() != null) {
			mcsvr.getMcvPlayer().printMess(str, 0);
		}
	}

	/**
	 * Returns /storage/name/ for the first listed name that is 9 characters with '-' at index 4,
	 * such as AB12-CD34, or is 16 characters long; otherwise it returns an empty string. If
	 * /storage/ cannot be listed, /mnt/media_rw/ is listed instead, but a match found there is
	 * still returned under /storage/.
	 */
	public static String getUsb_Realtek() {
		String path = "";
		File file = new File("/storage/");
		String[] list = file.list(); // 当前目录下的所有文件夹
		if (list == null) {
			sa.ps("dd1a");
			file = new File("/mnt/media_rw/");
			list = file.list();
		}
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				sa.ps("spath[%d] %s", i, list[i]);
				if (list[i].length() == 9 && list[i].charAt(4) == '-') {
					path = "/storage/" + list[i] + "/";
					break;
				} else if (list[i].length() == 16) {
					path = "/storage/" + list[i] + "/";
					break;
				}
			}
		}
		sa.ps("dd1b:" + path);
		return path;
	}

	/**
	 * Each call turns a pending mount into a CheckUSB on the calling thread. It turns usbEnd into
	 * usbNull while restarting playback, through a sync command on members, and checks the sync
	 * queue at most every 2000 ms.
	 */
	public void onTimer() {

		long CurTime = (new Date()).getTime();

		if (m_usbState == TUsbState.usbPlugin) {
			m_usbState = TUsbState.usbChecking;
			McSvrActivity.printMessage("");
			McSvrActivity.showMess("正在读取 USB ...", "Loading USB ...");

			// CheckUSB runs on this caller's thread, including the three-second pause of a factory
			// reset.
			CheckUSB(McSvrActivity.m_usbdir, true);

		}
		// Placed after the plugin branch, so a check that ends without a copy resumes playback in
		// the same call.
		if (m_usbState == TUsbState.usbEnd) {
			m_usbState = TUsbState.usbNull;
			if (McSvrActivity.isSyncMember()) {
				if (mcsvr.getMcvPlayer() != null)
					mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_PlayMcv, 0);
			} else
				McSvrActivity.PlayMcv();
		}
		// A lastCheckSyncDirTick of 0 means never checked; with the last check at t=10000, the
		// next happens on the first call after t=12000.
		if (mSyncDirs.size() > 0) {
			if (lastCheckSyncDirTick == 0
					|| CurTime - lastCheckSyncDirTick > 2000) {
				lastCheckSyncDirTick = CurTime;
				checkSyncDir();
			}
		}
	}

	public void clearUsbState() {
		m_usbState = TUsbState.usbNull;
	}

	public boolean isUsbWorking() {
		return m_usbState == TUsbState.usbWorking;
	}

	public UsbReceiver createUsbReceiver(Context context) {
		return new UsbReceiver(context);
	}

	/**
	 * Registers a media broadcast receiver on creation. A mount sets m_usbdir and usbPlugin for
	 * onTimer, and an eject clears the last path and calls OnCloseUSB. clear must be called to
	 * unregister it.
	 */
	class UsbReceiver {
		private BroadcastReceiver mReceiver = null;
		private Context m_context = null;
		/**
		 * Used with lastMountedPath to drop a repeated mount broadcast for the same path within
		 * 2000 ms.
		 */
		private long lastMountedTick = 0;
		private String lastMountedPath = "";

		UsbReceiver(Context cx) {
			clear();
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					System.out.println("BroadcastReceiver:" + intent.getAction());
					// The filter requires the file scheme, so matching intents carry a data URI
					// whose path is the mount point.
					Uri uri = intent.getData();
					String path1 = uri.getPath();
					sa.ps("usbdir=%s", path1);
					String action = intent.getAction();

					if (action.equals(android.content.Intent.ACTION_MEDIA_MOUNTED)) {
						// A mount is ignored while a check or copy runs, and a repeat of the same
						// path within 2000 ms is dropped, so two broadcasts 500 ms apart trigger
						// one check.
						if (mInCheckUSB || m_usbState == TUsbState.usbWorking) {
							sa.ps("Found usb working ....");
						} else if (sa.GetTickCount() - lastMountedTick < 2000
								&& path1.equals(lastMountedPath)) {
							sa.ps("Found repeate mounted !!");
						} else {
							lastMountedTick = sa.GetTickCount();
							lastMountedPath = path1;
							System.out.println("path:" + path1);
							McSvrActivity.m_usbdir = McFileUtils
									.pather(path1);
							// Only the state is set here; the check itself happens in the next
							// onTimer call, not in the broadcast callback.
							m_usbState = TUsbState.usbPlugin;
						}

					}
					// Eject clears lastMountedPath so reinserting the same drive is not taken as a
					// repeat.
					if (action.equals(android.content.Intent.ACTION_MEDIA_EJECT)) {
						lastMountedPath = "";
						McSvrActivity.OnCloseUSB(); // 拔出U盘
					}

				}
			};

			// 创建 BroadcastReceiver 过滤器
			IntentFilter intentFilter = new IntentFilter();
			// SHARED, UNMOUNTED, CHECKING and REMOVED are registered too, but onReceive acts only
			// on MOUNTED and EJECT.
			intentFilter
					.addAction(Intent.ACTION_MEDIA_SHARED);
			intentFilter
					.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter
					.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter
					.addAction(Intent.ACTION_MEDIA_CHECKING);
			intentFilter
					.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter
					.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addDataScheme("file");

			// 注册 BroadcastReceiver
			cx.registerReceiver(mReceiver, intentFilter);
			// m_context is set only after registration, and clear needs it to unregister.
			m_context = cx;

		}

		/**
		 * mReceiver is nulled after unregistering, so a second clear does nothing.
		 */
		public void clear() {
			if (mReceiver != null && m_context != null) {
				m_context.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}

	}

	/**
	 * Prints the names in srcpath and, with subdir, recurses into each entry by appending the name
	 * and '/'; entries that are files fail the isDirectory test and print nothing more. srcpath
	 * must end with '/' for the built paths to be right, and /mnt/sdcard/ is skipped entirely.
	 */
	public void printDir(String srcpath, boolean subdir) {
		File mfile = new File(srcpath);
		if (!mfile.isDirectory())
			return;
		if (srcpath.equals("/mnt/sdcard/"))
			return;
		String[] filelist = mfile.list();
		if (filelist == null)
			return;
		System.out.println("----------------");
		System.out.println(srcpath);
		System.out.println("----------------");
		for (int i = 0; i < filelist.length; i++) {
			System.out.println(filelist[i]);
			if (subdir) {
				String curdir = srcpath + filelist[i] + "/";
				printDir(curdir, true);
			}
		}
	}

	/**
	 * Queues a directory unless a non-failed entry for the same path exists. A running entry
	 * (state 1) is left alone, and a waiting or finished one is reset to 0 with the new mcvname
	 * and playmode. Failed entries (state 3) are skipped in the search, so a new entry is appended
	 * after them. The tick starts the two-second delay.
	 */
	public void addSyncDir(String mcvname, String newdir, int playmode) {
		sa.ps("add to mcv sync:" + newdir);
		synchronized (mSyncDirs) {
			for (int i = 0; i < mSyncDirs.size(); i++) {
				TSyncDir mdir = mSyncDirs.get(i);
				if (mdir.state != 3) {
					if (mdir.dir.equals(newdir)) {
						if (mdir.state == 1)
							sa.ps("Found the task exists :" + newdir);
						else {
							sa.ps("Re copy dir :" + newdir);
							mdir.playmode = playmode;
							mdir.mcvname = mcvname;
							mdir.state = 0;
						}
						return;
					}
				}
			}
			TSyncDir mdir = new TSyncDir();
			mdir.dir = newdir;
			mdir.tick = sa.GetTickCount();
			mdir.playmode = playmode;
			mdir.mcvname = mcvname;
			mSyncDirs.add(mdir);
		}
	}
	
	//添加同步文件
	public void addSyncFile( String newdir) {
		// File tasks use filetype 1 and keep playmode 0. Unlike addSyncDir, any non-failed entry
		// with the same path, even a finished one, blocks re-adding.
		sa.ps("add to file sync:" + newdir);
		synchronized (mSyncDirs) {
			for (int i = 0; i < mSyncDirs.size(); i++) {
				TSyncDir mdir = mSyncDirs.get(i);
				if (mdir.state != 3) {
					if (mdir.dir.equals(newdir)) {
						sa.ps("Found the task exists 2");
						return;
					}
				}
			}
			//不存在，则添加文件任务
			TSyncDir mdir = new TSyncDir();
			mdir.dir = newdir;
			mdir.tick = sa.GetTickCount();
			mdir.filetype = 1;
			mSyncDirs.add(mdir);
		}
	}

	private long lastCheckSyncDirTick = 0;

	/**
	 * Index of the task started last, or -1 when none was picked; onSyncDirEnd ignores reports for
	 * any other index.
	 */
	private int curSyncDirIndex = -1;

	/**
	 * Starts at most one task. It returns if the current task is still running; otherwise it picks
	 * the first waiting entry. It returns without starting while that entry is under 2000 ms old,
	 * so a task added at t=5000 starts on the first check at or after t=7000. The task runs on a
	 * new thread and reports through onSyncDirEnd with the index captured here.
	 */
	public void checkSyncDir() {
		// 队列执行
		if (mSyncDirs.size() == 0) {
			return;
		}
		if (curSyncDirIndex >= 0 && curSyncDirIndex < mSyncDirs.size()
				&& mSyncDirs.get(curSyncDirIndex).state == 1)
			return;

		// Reset before the scan so a finished task no longer counts as current; it stays -1 if
		// nothing is waiting or the first waiting task is too new.
		curSyncDirIndex = -1;
		synchronized (mSyncDirs) {
			int i;
			for (i = 0; i < mSyncDirs.size(); i++) {
				if (mSyncDirs.get(i).state == 0) {
					sa.ps("Found the task " + mSyncDirs.get(i).mcvname);
					break;
				}
			}
			if (i < mSyncDirs.size()) {
				// 创建任务未超过2秒
				if (sa.GetTickCount() - mSyncDirs.get(i).tick < 2000) {
					return;
				}
			}
			if (i < mSyncDirs.size())
				curSyncDirIndex = i;
		}

		if (curSyncDirIndex < 0) {
			return;
		}
		if (curSyncDirIndex >= 0) {

			TSyncDir mdir = mSyncDirs.get(curSyncDirIndex);
			sa.ps("do synccopy :" + mdir.mcvname);

			// State 1 is set before the thread starts, so the next timer check sees the task as
			// running and starts nothing else.
			mdir.state = 1;
			final String dirPath = mdir.dir;
			final int dirIndex = curSyncDirIndex;
			final int syncfiletype = mdir.filetype;
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Source and destination are the same path. A folder is sent with size 0 so
					// startSyncDir measures it, and a file goes through startSyncFile.
					if (syncfiletype == 0) {
						boolean ret = startSyncDir(dirPath, dirPath, 0, 0); // 开始同步拷贝，阻塞调用
						onSyncDirEnd(ret, dirIndex);
					}
					if (syncfiletype == 1) {
						boolean ret = startSyncFile(dirPath, dirPath); // 开始同步拷贝，阻塞调用
						onSyncDirEnd(ret, dirIndex);
					}
				}
			}).start();

		} else {
			synchronized (mSyncDirs) {
				sa.ps("sync dirs end.");
				mSyncDirs.clear();
			}
		}
	}

	public boolean isSyncDir(String newdir) {
		return findSyncDir(newdir) >= 0;
	}

	/**
	 * Finds the first waiting or running entry whose last path component equals newdir, so P1
	 * matches /x/mc/P1 but not /x/mc/AP1, which also ends with P1. Returns -1 when there is none.
	 */
	public int findSyncDir(String newdir) {
		if (mSyncDirs.size() == 0) {
			return -1;
		}
		synchronized (mSyncDirs) {
			for (int i = 0; i < mSyncDirs.size(); i++) {
				if (mSyncDirs.get(i).dir.endsWith(newdir)
						&& McFileUtils.GetFileName(mSyncDirs.get(i).dir)
								.equals(newdir)) {
					if (mSyncDirs.get(i).state == 0
							|| mSyncDirs.get(i).state == 1)
						return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Changes the play mode of a waiting or running task, so onSyncDirEnd acts on the new value
	 * when the task ends.
	 */
	public boolean setSyncDirPlay(String newdir, int playmode) {
		int mindex = findSyncDir(newdir);
		if (mindex >= 0) {
			mSyncDirs.get(mindex).playmode = playmode;
		}
		return false;
	}

	/**
	 * Records 2 or 3 on the task at curSyncDirIndex and ignores reports for other indices. A
	 * failure with m_syncSameType 1 is still treated as success for what follows. On success,
	 * playmode 1 makes the program the default, tells members, and sends a message with what set
	 * to msg_cm_DefalutMcv to mainHandler. Otherwise it does the same only if the program already
	 * is m_defaultMcv.
	 */
	public void onSyncDirEnd(boolean ret, int index) {

		if (curSyncDirIndex != index)
			return;
		synchronized (mSyncDirs) {

			TSyncDir mdir = mSyncDirs.get(curSyncDirIndex);// 取当前对应的任务
			mdir.state = ret ? 2 : 3;
			sa.ps("synd dir end[%d/%d]  %s %s", curSyncDirIndex,
					mSyncDirs.size(), ret ? "ok" : "fail", mdir.dir);
			if (!ret && McSvrActivity.m_syncSameType == 1) {
				sa.ps("SameHead Play By Self ! 队长自行播放！！！");
				ret = true;
			}
			if (!ret)
				return;
			if (mdir.playmode == 1) {
				String mcvname = McFileUtils.GetFileName(mdir.dir);
				McSvrActivity.SetDefaultMcv(mcvname, 0);
				McPlayListMgr.m_playMcvMode = 0;
				if (McSvrActivity.isSyncMember() && mcsvr.getMcvPlayer() != null) {
					mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_DefaultMcv, 1, 0, 0, 0, 0,
							mcvname);
				}
				Message msg = new Message();
				msg.what = pt.msg_cm_DefalutMcv;
				msg.arg1 = 0;
				sa.ps("delay msg_cm_DefalutMcv!");
				McSvrActivity.mainHandler.sendMessage(msg);

			} else {
				//如果正在播放该节目，切换到默认节目
				String mcvname = McFileUtils.GetFileName(mdir.dir);
				if(McSvrActivity.m_defaultMcv.equals(mcvname)){
					McPlayListMgr.m_playMcvMode = 0;
					if (McSvrActivity.isSyncMember() && mcsvr.getMcvPlayer() != null) {
						mcsvr.getMcvPlayer().sendSyncCmd(sync.SyncCmd_DefaultMcv, 1, 0, 0, 0, 0,
								mcvname);
					}
					Message msg = new Message();
					msg.what = pt.msg_cm_DefalutMcv;
					msg.arg1 = 0;
					sa.ps("delay msg_cm_DefalutMcv!");
					McSvrActivity.mainHandler.sendMessage(msg);
				}
			}
		}
	}

	// 节目/字体名称必须是存储目录下的单级目录名
	private static boolean isMcvName(String name) {
		// P1 passes, while an empty string, ".", ".." and "a/b" fail, so a name joined to mcpath
		// plus '/' always names a direct child of it.
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0;
	}

	boolean isSystemDir(String dir) {
		// Wrapping the name in semicolons matches whole names only: media matches, but med does
		// not, because ;med; is not in the list.
		int ret = ";fonts;update;Media;media;mb;user;".indexOf(";" + dir + ";");
		if (ret >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Every entry in mcpath except the system names and uselessdir is passed to delDir; with a
	 * null uselessdir, only the system names are kept.
	 */
	public void delAllMcv(String uselessdir) { // 保留系统目录 "fonts;update;Media;media;mb;user;"
		String path = McSvrActivity.mcpath + "/";
		String[] flist = new File(path).list();
		if (flist != null)
			for (int i = 0; i < flist.length; i++) {
				if (isSystemDir(flist[i]))
					continue;
				if (uselessdir != null && uselessdir.equals(flist[i]))
					continue;
				String dir = path + flist[i];
				McFileUtils.delDir(dir);

			}
	}

	/**
	 * Copies one program directory from the drive into mcpath under its last path component, then
	 * mirrors it to peers when the player has any sync role. Returns 0 on success, -1 for a bad
	 * name or missing source, and -4 or -5 for a rejected video. Returns -2 for too little space,
	 * -3 for an empty source or a failed copy, and -6 for a failed sync.
	 */
	public int CopyMcv(String copydir) {
		sa.ps("d9:copy dir " + copydir);
		String mcvCopyDir = copydir + "/";
		String mcnamedir = McFileUtils.GetFileName(copydir);
		if (!isMcvName(mcnamedir)) {
			sa.ps("invalid mcv name " + copydir);
			return -1;
		}
		String dstDir = McSvrActivity.mcpath + "/";
		dstDir = dstDir + mcnamedir;
		if (!McFileUtils.IsExists(copydir)) {
			sa.ps("not found copydir " + copydir);
			return -1;
		}
		try {
			Mcv chkmcv = new Mcv();
			// Videos are checked only when mcv.xml loads; a load failure or an exception skips the
			// checks and the copy goes ahead.
			if (chkmcv.LoadMcvFromXml(mcvCopyDir + "mcv.xml")) {
				for (int i = 0; i < chkmcv.GetPageCount(); i++) {
					McvPage mpg = chkmcv.pagelist.get(i);
					for (int j = 0; j < mpg.objlist.size(); j++) {
						McvObj mobj = mpg.objlist.get(j);
						boolean force = false;
						int forcetype = 0;
						if (mobj.objtype.equals("McVideoBox")) {
							for (int k = 0; k < mobj.getItemCount(); k++) {
								McvVideoItem mvi = (McvVideoItem) mobj.getItem(k);

								// A non-mp4 video is rejected with -4 whenever rgb mode is
								// nonzero; with m_realtek set, it is rejected with -5 only if
								// isInvalidVideoRTK returns true for the file.
								if (!mvi.file.endsWith(".mp4")
										&& !mvi.file.endsWith("3gp")) {
									if (McSvrActivity.m_rgbmode != 0) {
										forcetype = 1;
										force = true;
										break;
									}
									if (McSvrActivity.m_realtek != 0) {
										if (sa
												.isInvalidVideoRTK(mvi.file)) {
											forcetype = 2;
											force = true;
											break;
										}
									}
								}
							}
						}
						if (mobj.objtype.equals("McNoticeBox")) {
							for (int k = 0; k < mobj.getItemCount(); k++) {
								McvNoticeItem mvi = (McvNoticeItem) mobj.getItem(k);
								if (mvi.srctype == TSrcType.src_video) {
									if (!mvi.file.endsWith(".mp4")
											&& !mvi.file.endsWith(".3gp")) {
										if (McSvrActivity.m_rgbmode != 0) {
											forcetype = 1;
											force = true;
											break;
										}
										if (McSvrActivity.m_realtek != 0) {
											if (sa
													.isInvalidVideoRTK(mvi.file)) {
												forcetype = 2;
												force = true;
												break;
											}
										}
									}
								}
							}
						}
						if (forcetype == 1) {
							return -4;
						} else if (forcetype == 2) {
							return -5;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Free space is compared with the source folder size, so 300 MB free against a 350 MB
		// program gives -2 before anything is written.
		long avsize = getAvailaleSize();
		long fsize = McFileUtils.getFolderSize(mcvCopyDir);
		if (avsize < fsize) {
			return -2;
		}
		if (fsize == 0)
			return -3;
		System.out.println("create mcv from usb : " + mcvCopyDir + "-->" + dstDir);
		// m_copysize is reset before the copy and grows in each onWriteSize, so 50 MB written of a
		// 200 MB program shows 25%.
		m_copysize = 0;
		final long mcvSize = fsize;
		if (!McFileUtils.copyFolder(mcvCopyDir, dstDir,
				new McFileUtils.CopyListener() {
					@Override
					public void onWriteSize(long wsize) {
						m_copysize += wsize;

						// Doubles avoid integer division, and the cast truncates, so 199 of 200
						// bytes shows 99%.
						double sval = m_copysize;
						double eval = mcvSize;
						int prg = (int) ((sval / eval) * 100);
						String mess = String.format("%s %d%%",
								sa.en2("读U盘", "Loading U disk"), prg);

						prtCopyMsg(mess);

					}

					@Override
					public void onCopyEnd(int retcode) {
						sa.ps("syncopy end!!");
					}

					@Override
					public void senddata(byte[] data, int len) {
					
					}
				})) {
			return -3;
		}
		// The sync pass sends from the drive copy rather than from mcpath, and passes delete-all
		// as 1 or 0.
		if (isNeedSyncDir()) {
			if (!startSyncDir(mcvCopyDir, dstDir, mcvSize,
					McSvrActivity.m_config_delall ? 1 : 0)) {
				return -6;
			}
		}
		return 0;
	}
	
	// 在同步主从机之间传输文件
	public boolean startSyncFile(final String srcFile, String desFile) {
        // Sends one file to peers through the player's sync copy manager and blocks until it is
        // done. It returns false with no player, no source file or no sync role, and on failure
        // shows the manager's error text. Progress is the share of the file size written, and raw
        // data goes out through sendSameData only when isSyncHeadSame is true.
        if(this.mcsvr.getMcvPlayer()==null) return false;
  	    if (!McFileUtils.IsExists(srcFile)){
  	    	sa.ps("Not Found SyncFile! "+srcFile);
  	        return false ;
  	    }
  	    final long mcvSize = McFileUtils.getFileSize(srcFile);
		if (isNeedSyncDir()) {
			
			m_copysize = 0;

			McFileUtils.CopyListener copylistener = new McFileUtils.CopyListener() {
				@Override
				public void onWriteSize(long wsize) {
					m_copysize += wsize;
					double sval = m_copysize;
					double eval = mcvSize;
					double sss = sval / eval;
					int prg = (int) (sss * 100);
					String mess = String.format("%s %d%%",
							sa.en2("同步中：", "Sync Loading "), prg);
					prtCopyMsg(mess);
				}

				@Override
				public void senddata(byte[] data, int len) {
					if (!McSvrActivity.isSyncHeadSame()) {
						return;
					}
					McSvrActivity.m_mcvSvr.sendSameData(data, len);
				}

				@Override
				public void onCopyEnd(int retcode) {
				}
			};

			boolean ret = mcsvr.getMcvPlayer().mSyncCopyMgr.syncCopyFile(
					srcFile, desFile, copylistener); // 开始同步拷贝，阻塞调用
			if (mcsvr.getMcvPlayer() != null) {
				mcsvr.getMcvPlayer().clearMess();
			}
			if (!ret) {
				showCopyMsg(mcsvr.getMcvPlayer().mSyncCopyMgr.getError());
				return false;
			} else
				return true;
		}
		return false;
	}

	/**
	 * Copies a font folder into mcpath under its last name component, refusing names that
	 * isMcvName rejects. Unlike CopyMcv, it has no size check and no progress listener.
	 */
	public boolean CopyFont(String fontdir) {

		if (!McFileUtils.IsExists(fontdir)) {
			return false;
		}
		String usbdir = fontdir + "/";
		String fontname = McFileUtils.GetFileName(fontdir);
		if (!isMcvName(fontname)) {
			return false;
		}
		String dstDir = McSvrActivity.mcpath + "/";
		dstDir = dstDir + fontname;
		System.out.println("create font from usb : " + usbdir + "-->" + dstDir);
		if (!McFileUtils.copyFolder(usbdir, dstDir, null))
			return false;
		return true;
	}

	// 删除srcPath中在dstDir里不存在的文件
	public void delDirBySrc(String srcPath, String dstDir) {
		// Matches names at the top level only: each entry of srcPath absent from dstDir is removed
		// with File.delete, which deletes files and empty directories but leaves non-empty ones.
		// If either side cannot be listed, nothing is deleted.
		File fsrc = new File(srcPath);
		File fdst = new File(dstDir);
		File[] src_files = fsrc.listFiles();
		File[] dst_files = fdst.listFiles();
		if (src_files == null || dst_files == null)
			return;
		for (int i = 0; i < src_files.length; i++) {
			boolean isFind = false;
			String itemname = src_files[i].getName();
			for (int j = 0; j < dst_files.length; j++) {
				if (itemname.equals(dst_files[j].getName())) {
					isFind = true;
					break;
				}
			}
			if (!isFind) {
				src_files[i].delete();
			}
		}
	}

	/**
	 * Bytes written so far by the current copy; CopyMcv, startSyncFile and startSyncDir reset it,
	 * and their listeners add to it.
	 */
	long m_copysize = 0;

	/**
	 * Free bytes on program storage. It falls back to sdpath when mcpath is missing, and returns 0
	 * when both are missing or StatFs throws. For example, 1000 available blocks of 4096 bytes
	 * give 4,096,000.
	 */
	public long getAvailaleSize() {
		// 取得节目存储路径
		String pathdst = McSvrActivity.mcpath;
		if (!McFileUtils.IsExists(pathdst)) {
			pathdst = McSvrActivity.sdpath;
			if (!McFileUtils.IsExists(pathdst))
				return 0;
		}
		try {
			File path = new File(pathdst);
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * True when a player exists and has the head or member role, or either of the same-mode roles.
	 */
	public boolean isNeedSyncDir() {
		if (mcsvr.getMcvPlayer() != null
				&& (mcsvr.getMcvPlayer().ishead()
						|| mcsvr.getMcvPlayer().ismember()
						|| mcsvr.getMcvPlayer().isheadSame() || mcsvr
						.getMcvPlayer().ismemberSame()))
			return true;
		return false;
	}

	// 同步拷贝目录，阻塞调用
	public boolean startSyncDir(final String srcpath, String destPath, long mcvSize,
			int delall) {

		// Sends a folder to peers and blocks until the manager returns. A size of 0 is measured
		// from srcpath, and an empty folder returns false. Folders over 5,000,000 bytes stop
		// playback first. mSyncState is 1 while sending and then 2 or 3.
		if (mcsvr.getMcvPlayer() == null) {
			return false;
		}
		if (mcvSize == 0) {
			mcvSize = McFileUtils.getFolderSize(srcpath);
			if (mcvSize == 0)
				return false;

		}
		if (isNeedSyncDir()) {

			if (mcvSize > 5000000) {// 大于约5M
				sa.ps("stop mcv for synccopy!");
				McSvrActivity.stopMcv();
			}
			m_copysize = 0;
			final long finalSize = mcvSize;
			McFileUtils.CopyListener copylistener = new McFileUtils.CopyListener() {
				@Override
				public void onWriteSize(long wsize) {
					m_copysize += wsize;
					double sval = m_copysize;
					double eval = finalSize;
					double sss = sval / eval;
					// Fraction written so far, such as 0.25 after a quarter of the bytes, read
					// through getSyncCopyProgress; it changes only here.
					mSyncProgress = (float) sss;
					int prg = (int) (sss * 100);
					
					String mess = String.format("%s %d%%",
							sa.en2("同步中：", "Sync Loading "), prg);

					prtCopyMsg(mess);
				}

				@Override
				public void senddata(byte[] data, int len) {
					
					if (!McSvrActivity.isSyncHeadSame()) {
						return;
					}

					McSvrActivity.m_mcvSvr.sendSameData( data,len);
				}

				@Override
				public void onCopyEnd(int retcode) {
					// On the head, if the copied folder's name is the default program, playback
					// restarts with the new content.
					String mcvname = McFileUtils.GetFileName(srcpath);
					if (McSvrActivity.isSyncHead()) {
						if ( McSvrActivity.m_defaultMcv.equals(mcvname)) {
							sa.ps("synccopy End , replay "+mcvname);
							McSvrActivity.PlayMcv();
						}
					}
				}
			};

			mSyncState = 1;
			boolean ret = mcsvr.getMcvPlayer().mSyncCopyMgr.sendFolderSync(
					srcpath, destPath, copylistener, mcvSize, delall); // 开始同步拷贝，阻塞调用
			if (mcsvr.getMcvPlayer() != null) {
				mcsvr.getMcvPlayer().clearMess();
			}
			if (!ret) {
				mSyncState = 3;
				showCopyMsg(mcsvr.getMcvPlayer().mSyncCopyMgr.getError());
				return false;
			} else {
				mSyncState = 2;
				return true;
			}
		}
		return false;
	}
	
	private float mSyncProgress = 0.0f;
	
	private int mSyncState  = 0;  //同步状态  0：未开始  1：进行中   2：已完成  3：失败

	public float getSyncCopyProgress() {
		return mSyncProgress;
	}
	
	public int getSyncCopyState() {
		return mSyncState;
	}

	/**
	 * Returns true while the named program is waiting or being synced, and sets that task's
	 * playmode to 1 so onSyncDirEnd makes it the default when it finishes.
	 */
	public boolean checkDefaultMcv(String defaultMcv) {
		int mindex = findSyncDir(defaultMcv);
		if (mindex >= 0) {
			TSyncDir mdir = mSyncDirs.get(mindex);
			if (mdir.state == 1 || mdir.state == 0) {
				sa.ps("Found mcv is sync copying ! delay play:"
						+ defaultMcv);
				mdir.playmode = 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * True from when checkSyncDir picks a task until a later check finds nothing to start; it
	 * stays true after that task ends.
	 */
	public boolean isSyncCopyDir() {
		return curSyncDirIndex >= 0;
	}
}
