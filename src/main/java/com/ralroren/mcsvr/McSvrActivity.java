/*
 * Runs the device on the main looper. onCreate loads settings, the lock state, schedules and the
 * LED mapping before it starts the player; then mTimer fires every second and mMainRun every 100
 * ms until onDestroy removes them. Other threads mostly ask for work by raising static flags
 * (m_IsNeedPlayMcv, m_IsNeedStopMcv, the m_IsNeedCheck* group, mNeedResetPlayerTick) or by posting
 * to mainHandler, and onTimer or onMainMessage carries the work out on the main thread. Settings
 * move between config.xml and the static fields by reflection over the CFG_FIELDS names, so adding
 * a setting means declaring the field and listing its name. Outgoing host and home links are
 * redialled from connectLinks at most every 10 s and handed to a ClientThread when ConnectThread
 * reports back through the handler.
 */
package com.ralroren.mcsvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Xml;
import android.view.View;
import android.widget.AbsoluteLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import xlq.mcftp.IMcFtp;
import xlq.mcftp.IMcFtpDownload;
import xlq.mcftp.McFtp;
import xlq.mcftp.TShareMediaSet;
import xlq.mcftp.TStsInfo;

/**
 * The main activity: it reads the settings from the program folder's config.xml, starts the
 * servers (TCP for the PC software and for text commands, UDP for discovery and commands), the
 * managers, the links to a host / peer-to-peer / home server by work mode, and the player on the
 * main layout. Almost all state is static: protocol threads, the UDP thread and the draw thread
 * read and write it directly.
 */
public class McSvrActivity extends Activity implements IMcSvrActivity {

	// ---- ports (not fixed elsewhere in the code)
	/** TCP port of the PC protocol (the port the box also dials as host client, see m_HostPort). */
	static final int SVR_PORT = 8302;
	/** TCP port of the text commands (the same text protocol as the UDP port). */
	static final int TCPCTRL_PORT = 6900;
	/** UDP port of discovery and text commands (UDPHelper default, re-broadcast port in MgrRecv). */
	static final int UDP_PORT = 6900;

	// ---- message codes of mainHandler (8100+, apart from IMcSvrActivity's 8001+ and 9001+)
	static final int m_msg_addTmpText = 8101;
	static final int m_msg_closeScreen = 8102;
	static final int m_msg_openScreen = 8103;
	static final int m_msg_foundUSB = 8104;
	static final int m_msg_hdmiinStart = 8105;
	static final int m_msg_hdmiinStop = 8106;
	static final int m_msg_hellomess = 8107;
	static final int m_msg_loadAddTimer = 8108;
	static final int m_msg_loadTimerMcv = 8109;
	static final int m_msg_MessageBox = 8110;
	static final int m_msg_SetImageBox = 8111;
	static final int m_msg_SetVideoBox = 8112;
	static final int m_msg_setGridView = 8113;
	static final int m_msg_setGridData = 8114;
	static final int m_msg_setGridClear = 8115;
	static final int m_msg_setGridAddRow = 8116;
	static final int m_msg_onHello = 8117;
	static final int m_msg_pauseMcv = 8118;
	static final int m_msg_resumeMcv = 8119;
	static final int m_msg_playUSB = 8120;
	static final int m_msg_Reboot = 8121;
	static final int m_msg_replayMcv = 8122;
	static final int m_msg_resetConfig = 8123;
	static final int m_msg_resetNet = 8124;
	static final int m_msg_resetRGB = 8125;
	static final int m_msg_resetWifi = 8126;
	static final int m_msg_SetSameMode = 8127;
	static final int m_msg_SetSyncCmd = 8128;
	static final int m_msg_settime = 8129;
	static final int m_msg_stopaxs = 8130;
	static final int m_msg_UpdateApk = 8131;
	/**
	 * ConnectThread reports back with these codes, arg1 0 meaning the link came up; onConnectEnd
	 * tells host from home by the code.
	 */
	static final int msg_connectHost = 8140;
	static final int msg_connectHome = 8141;
	/** Written by ClientThread (on/off times changed): the timer checks the screen times again. */
	static int m_msg_CheckOnOff = 0;

	// ---- singleton, handler, managers
	static McSvrActivity m_mcvSvr = null;
	/**
	 * Bound to the main looper, so its messages and posted Runnables, including both periodic
	 * tasks, run on the UI thread.
	 */
	static Handler mainHandler = null;
	static McvPlayer mPlayer = null;
	static McnetManagerImpl m_mcnetMgr = null;
	static RecvCardCfg m_mcnetcfg = null;
	static McPlayListMgr playMgr = null;
	static MT mt = null;
	static MgrFtp mMgrFtp = null;
	static McFtp m_mcFtp = null;
	static UDPHelper udp = null;
	static UDPHelper udp1 = null;
	static WifiManager wifiManager = null;
	static MgrFile.UsbReceiver m_usbReceiver = null;
	static byte[] m_sbuf = new byte[100 * 1024];

	MgrRecv mMgrRecv;
	MgrFile mMgrFile;
	MgrUpdate mMgrUpdate;
	MgrTestInfo mMgrTestInfo;
	CameraMgr mMgrCamera;
	McCastOEM mMcCastOEM;
	McHardDraw mHardDraw;
	McHardDrawAxs mHardDrawAxs;
	ClientThreadUDP m_udpClient;
	ClientThread m_sameClient;
	ClientThread mTcpCmdClient;
	ClientThread mShotClient;
	ClientThread mAxsClient;
	/**
	 * Card-set messages for the hard-draw code, guarded by locking the list itself. An entry with
	 * a null buf is a message for getCardSetMsg; one with a buf is a buffer for
	 * beginCardSetMsgBuf.
	 */
	LinkedList<TMsgCardSet> m_msglist1 = new LinkedList<TMsgCardSet>();
	TMsgCardSet mCurMsgBuf;
	YXLedSet m_YXLedSet = null;
	YXBoardInfo m_YXBoardInfo = null;
	String m_YXMess = "";
	List<String> maclist = null;
	Mcv.TDgnInfo m_dgn = new Mcv.TDgnInfo();
	boolean m_isRecvDgn = false;
	boolean m_IsInitMcv = false;
	int m_btCurWifiState = 0;
	/**
	 * Schedules from the mcv.*.xml files, as {begin, end, value} in seconds of the day; null until
	 * loaded, which schedValue treats as having no entries.
	 */
	ArrayList<int[]> m_brightTime = null;
	ArrayList<int[]> m_volumeTime = null;
	ArrayList<int[]> m_relayTime = null;
	/**
	 * Starts at -1, a value no schedule gives, so the first comparison in onTimer differs and the
	 * relays get set.
	 */
	private int mCurRelay = -1;

	private AbsoluteLayout mMainLayout;
	private ServerThread mServer;
	private ServerThread mServerTcpCtrl;
	private ConnectThread mConnectHost;
	private ConnectThread mConnectHome;
	private ClientThread mHomeClient;
	/**
	 * 0 means no attempt yet, so connectLinks dials at once; otherwise it waits 10 s after the
	 * last attempt.
	 */
	private long mLastConnectTick = 0;
	private long mLastHomeTick = 0;
	private boolean mIsPlayDefault = false;
	private final ArrayList<TVTexture.HdmiInStateListener> mHdmiInListeners = new ArrayList<TVTexture.HdmiInStateListener>();
	private final HashMap<String, String> mExInfo = new HashMap<String, String>();
	private String mComInfo = "";
	private String mOssSvrPath = "";
	private String mOssFile = "";
	private int mOssMode = 0;
	private TStsInfo mSts = new TStsInfo();
	private Bitmap mRgbShotBmp = null;
	/**
	 * -1 matches no minute, so the first timer tick checks the screen times.
	 */
	private int mLastCheckMin = -1;
	/**
	 * 0 makes the first checkLockPlay count no play time, because there is no earlier tick to
	 * measure from.
	 */
	private long mLastLockTick = 0;
	/**
	 * The CFG_FIELDS values taken before config.xml is read, that is the field initialisers, which
	 * restoreFactory applies again.
	 */
	private HashMap<String, String> mDefaults;
	private boolean mIsFactoryVer = false;

	// ---- identity, board, versions
	static int m_ver = 1;
	static String m_model = "";
	static String OEM_NAME = "";
	static String m_LedName = "";
	static String m_mcid = "";
	static long m_mcid64 = 0;
	static String m_mac0 = null;
	static int m_rk = 0;
	static int m_realtek = 0;
	static int m_is98 = 0;
	static int m_is811 = 0;
	static int m_mc100type = 0;
	static int m_isMcBox = 0;
	static int m_demo = 0;
	static int m_kstate = 0;
	static int m_3gType = 0;
	static int m_netdelay = 0;
	static int m_createCount = 0;
	static long m_AppStartTick2 = 0;
	static String m_debugconfig = "";
	static String m_debuginfo = "";
	static long m_debugCltTick = 0;
	static long m_debugSvrTick = 0;
	static long m_lastDrawTick = 0;
	static int m_language = 0;
	static int m_logmode = 0;
	static int m_FastBoot = 0;
	/**
	 * Set again in onCreate, and QCPASS_FILE is rebuilt from it there.
	 */
	static String mcpath = McvPlayer.getMcpath();
	static String sdpath = "/sdcard";
	static String QCPASS_FILE = mcpath + "/QCPASS";
	static String mQCPass = "";
	static McBoxInfo mMcBoxInfo = new McBoxInfo();
	static boolean mIsNeedResetMcBoxInfo = false;
	static int m_motionMode = 0;

	// ---- screen geometry, wrap, rotation, output card
	static int m_config_width = 0;
	static int m_config_height = 0;
	static int m_screenwidth = 0;
	static int m_screenheight = 0;
	static int m_mcvWidthStd = 0;
	static int m_mcvHeightStd = 0;
	static int m_autosize = 0;
	static int m_defaultWinMode = 0;
	static float m_ledDP = 0;
	static float m_ledFloorHeight = 0;
	static int m_wrapmode = 0;
	static int m_wrapheight = 0;
	static int m_wrapwidth = 0, m_wrapwidth2 = 0, m_wrapwidth3 = 0, m_wrapwidth4 = 0;
	static int m_wrapwidth5 = 0, m_wrapwidth6 = 0, m_wrapwidth7 = 0, m_wrapwidth8 = 0;
	static int[] m_wrapwidthEx = new int[8];
	static boolean m_IsConfigWrapMode = false;
	static int m_rotmode = 0, m_portrait = 0, m_rotViewX = 0, m_rotViewY = 0, m_rotLedX = 0, m_rotLedY = 0;
	static int m_allViewWidth = 0, m_allViewHeight = 0, m_rotCenterType = 0, m_rotTag = 0;
	static float m_rotAngle = 0;
	static int m_mcnetMode = 0;
	static int m_mcnetWidth = 0;
	static int m_mcnetHeight = 0;
	static int m_outDazhe = 0;
	static int m_outSaoMiao = 0;
	static pt.TCardSet m_cardset = new pt.TCardSet();
	static pt.TCardSet[] m_cardsetList = new pt.TCardSet[16];
	static pt.TPortInfo[] m_portset = new pt.TPortInfo[16];
	static pt.TCM_SetV2Port m_v2port = new pt.TCM_SetV2Port();
	static boolean m_IsSetV2Port = false;
	static int m_rgbmode = 0;
	static int m_lxmode = 0;
	static int m_yxdisable = 0;
	static int m_voutmode = 0;
	static String m_voutfile = "";
	static boolean m_InChangeSet = false;
	static LedSet.TLedSet m_ledset = new LedSet.TLedSet();

	// ---- locks (loaded from the device, read only for callers)
	static int m_lock_dvi = 0;
	static int m_lock_width = 0;
	static int m_lock_height = 0;
	static boolean m_IsLockLD = false;
	static int m_lockPlay = 0;
	static TLockPlay mLockPlay = new TLockPlay();
	static String m_pwd = "";

	// ---- network, host links
	static int m_WorkMode = 0;
	static String m_HostAddr = "";
	static int m_HostPort = SVR_PORT;
	static String m_oldHostAddr = "";
	static int m_oldHostPort = 0;
	static String m_HomeAddr = "";
	static int m_HomePort = 0;
	static int m_HomeType = 0;
	static int m_ConnectHomeState = 0;
	static String m_ppid = "";
	static String m_pppwd = "";
	static String m_ppsvr = "";
	static int m_ppport = 0;
	static int m_ChangeWorkMode = 0;
	static int m_InTestWordkMode = 0;
	static int m_LastCheckCount_ClientSocket = 0;
	static long m_lastConnectTime = 0;
	static int m_connectMode = 0;
	static String m_groupCode = "";
	static ClientThread m_clientSocket = null;
	static ClientThread m_clientWaitShot = null;
	static ClientThread m_clientWaitV6k = null;
	static ClientThread m_syncclient = null;
	static int m_listenCom = 0;
	static String mAxsHostIP = "";
	static long m_VideoNetLastTime = 0;

	// ---- WiFi, AP, IP
	static String m_LocalIP = "";
	static String m_WifiIP = "";
	static String mEthIP = "";
	static String mApIP = "";
	static String m_4GIP = "";
	static String m_AP = "";
	static String m_WifiSSID = "";
	static String m_WifiPwd = "";
	static String m_WifiType = "NONE";
	static String m_apssid = "";
	static String m_appwd = "";
	static int m_apmode = 0;
	static int m_openAP = 0;
	static int m_WifiFailCount = 0;
	static int m_IPType = 0;
	static String m_StaticIP = "";
	static String m_ipmask = "255.255.255.0";
	static String m_gateway = "";
	static String m_dns1 = "";
	static String m_dns2 = "";
	static int m_netmode = 0;
	static int m_IsNeedSetIP = 0;
	static int m_IsNeedSetDNS = 0;
	static boolean m_IsSetIPByUser = false;
	static String m_TmpIP77 = "";
	static boolean mIsSetTmp77 = false;
	static long mSetTmp77Tick = 0;

	// ---- time
	static int m_timeMode = 0;
	static boolean m_hasCheckTime = false;
	static long m_checkTimeStep = 60 * 1000;
	/**
	 * Added to the system clock by getCurTick.
	 */
	static long m_deltaTick = 0;
	static String m_stime = "";
	static String m_timezone = "";
	static int m_OnTimeMin = 0;
	static int m_OffTimeMin = 0;
	static int m_rebootTimeMin = 0;
	static boolean m_IsNeedCheckDead = true;

	// ---- play control
	static Mcv mcv = null;
	static String m_curMcv = "";
	static String m_defaultMcv = "";
	/**
	 * Index 0 mirrors m_defaultMcv (LoadConfig keeps them equal); indices 1..16 hold the other
	 * windows' defaults.
	 */
	static String[] m_defaultMcvList = new String[17];
	static int m_activeWinNo = 0;
	static boolean m_IsStopMcvByHand = false;
	static boolean m_IsNeedPlayMcv = false;
	static boolean m_IsNeedStopMcv = false;
	static boolean m_IsNeedNextMcv = false;
	static boolean m_IsNeedResetPlayList = false;
	static boolean m_IsLockRefused = false; // the lock refused a play: it is played once the lock is lifted
	static boolean m_IsCloseScreen = false;
	static boolean m_IsDisableMcv = false;
	static long mNeedResetPlayerTick = 0;
	/**
	 * Counts the program ends still to pass before onMcvEnd plays the default again.
	 */
	static int mPlayMcvPass = 0;
	static TPlayMcv mPlayPara = null;
	static TPlayMcv mPlayOrder = null; // the order program playing (window 0) and its start tick
	static long mPlayOrderTick = 0;
	static float m_McvFontScale = 1.0f;
	static int m_AutoVideoPlayMode = 0;
	static int m_VideoPlayMode = 0;
	static int m_VideoPlayMode0 = 0;
	static int m_videomode = 0;
	static pt.TCM_TmpText m_CM_TmpText = null;
	static String m_NeedApkFile = null;
	static String m_UpdateApkFile = null;

	// ---- USB
	static String m_usbdir = "";
	static String m_usbpath = "";
	static long m_usbLastSetTime = 0;
	static int m_usbmode = 0;
	static int m_usbstyle = 0;
	static String m_usbtext = "";
	static String m_usbCheckFile = "";
	/** Weather service: the city is sent as its "city" query (see fetchWeather). */
	static String m_weatherUrl = "";
	static int m_playUSB = 0;
	static int m_isPlayUSB = 0;
	static int m_ledtype = 0;
	static String m_config_newmcv = null;
	static String[] m_config_newmcvlist = new String[0];
	static int m_config_newmcvcount = 0;
	static int m_config_newmcvloop = 1;
	static int m_config_everyday = 0;
	static boolean m_config_delall = false;
	static String m_config_newfont = null;
	static int m_resetConfigMode = 0;
	static int m_resetConfigUSB = 0;

	// ---- sync between boxes
	static int m_SyncMode = 0;
	static int m_SyncMode0 = 0;
	static int m_IsSyncGroup = 0;
	static int m_SyncGroupId = 0;
	static int m_SyncBoxNo = 0;
	static int m_SyncBoxCount = 0;
	static long m_syncheadmac = 0;
	static int m_syncSameType = 0;
	static int m_syncSameType0 = 0;
	static int m_syncSameAuto = 0;
	static int m_syncSameSeed = 0;
	static long m_syncSameGroupMac = 0;
	static long m_syncSameGroupCrc = 0;
	static int m_syncSameUseBindArea = 0;

	// ---- bright, volume, relay
	static int DEFAULT_BRIGHT = 100;
	static int m_brightMode = 0;
	static int m_brightManual = 100;
	static int m_curBright = -1;
	static boolean m_IsNeedCheckBright = false;
	static long m_tickNeedCheckBright = 0;
	static boolean m_IsNeedSaveBright = false;
	static long m_tickNeedSaveBright = 0;
	static int m_volumeMode = 0;
	static int m_volumeManual = 100;
	static int m_curVolume = -1;
	static boolean m_IsNeedCheckVolume = false;
	static long m_tickNeedCheckVolume = 0;
	static int m_relayMode = 0;
	static String m_relayName1 = "";
	static String m_relayName2 = "";
	static boolean m_IsNeedCheckRelay = false;

	// ---- HDMI in
	static boolean m_openhdmi = false; // the board has an HDMI/AV input (config.xml openhdmi)
	static int m_hdmiin_left = 0, m_hdmiin_top = 0, m_hdmiin_width = 0, m_hdmiin_height = 0;
	static int m_hdmiCutLevel = 0;
	static int m_hdmiStartMode = 0;
	static int m_IsStartHdmiIn = 0;
	static int mHdmiInState = 0;
	static HdmiFmt mHdmiInFmt = null;

	/**
	 * Settings kept in config.xml; the attribute is the field name without "m_" (and without the
	 * class name for McPlayListMgr). LoadConfig and SaveConfig use the same list.
	 */
	private static final String[] CFG_FIELDS = { "m_LedName", "m_mcid", "m_language", "m_createCount",
			"m_config_width", "m_config_height", "m_autosize", "m_defaultWinMode", "m_ledDP", "m_ledFloorHeight",
			"m_wrapmode", "m_wrapheight", "m_wrapwidth", "m_wrapwidth2", "m_wrapwidth3", "m_wrapwidth4",
			"m_wrapwidth5", "m_wrapwidth6", "m_wrapwidth7", "m_wrapwidth8", "m_wrapwidthEx", "m_rotmode",
			"m_portrait", "m_rotAngle", "m_rotViewX", "m_rotViewY", "m_rotLedX", "m_rotLedY", "m_allViewWidth",
			"m_allViewHeight", "m_rotCenterType", "m_rotTag", "m_mcnetMode", "m_mcnetWidth", "m_mcnetHeight",
			"m_outDazhe", "m_outSaoMiao", "m_rgbmode", "m_lxmode", "m_voutmode", "m_voutfile", "m_WorkMode",
			"m_HostAddr", "m_HostPort", "m_HomeAddr", "m_HomePort", "m_HomeType", "m_ppid", "m_pppwd", "m_ppsvr",
			"m_ppport", "m_groupCode", "m_pwd", "m_WifiSSID", "m_WifiPwd", "m_WifiType", "m_apssid", "m_appwd",
			"m_apmode", "m_openAP", "m_IPType", "m_StaticIP", "m_ipmask", "m_gateway", "m_dns1", "m_dns2",
			"m_timeMode", "m_OnTimeMin", "m_OffTimeMin", "m_rebootTimeMin", "m_FastBoot", "m_logmode",
			"m_defaultMcv", "m_defaultMcvList", "m_McvFontScale", "m_AutoVideoPlayMode", "m_VideoPlayMode0",
			"m_videomode", "m_UpdateApkFile", "m_usbmode", "m_usbstyle", "m_usbtext", "m_usbCheckFile",
			"m_usbLastSetTime", "m_SyncMode0", "m_IsSyncGroup", "m_SyncGroupId", "m_SyncBoxNo", "m_SyncBoxCount",
			"m_syncheadmac", "m_syncSameType0", "m_syncSameAuto", "m_syncSameGroupMac", "m_syncSameGroupCrc",
			"DEFAULT_BRIGHT", "m_brightMode", "m_brightManual", "m_volumeMode", "m_volumeManual", "m_relayMode",
			"m_relayName1", "m_relayName2", "m_openhdmi", "m_hdmiCutLevel", "m_hdmiStartMode",
			"m_weatherUrl",
			"McPlayListMgr.m_playMcvMode", "McPlayListMgr.m_playMcvModeTag", "McPlayListMgr.m_playMcvMinSec",
			"McPlayListMgr.m_IsOpenMcvTimer", "McPlayListMgr.m_playMcvLastMcv", "McPlayListMgr.m_playMcvLastDay" };

	/** Keys only a USB mc.xml carries. */
	private static final String[] USB_FIELDS = { "m_config_newmcv", "m_config_newmcvlist", "m_config_newmcvloop",
			"m_config_everyday", "m_config_delall", "m_config_newfont", "m_NeedApkFile", "m_stime", "m_timezone",
			"m_resetConfigMode", "m_resetConfigUSB", "m_netmode", "m_playUSB", "m_cardset.cardtype", "m_cardset.cardwidth",
			"m_cardset.cardheight", "m_cardset.xcount", "m_cardset.ycount", "m_cardset.isright",
			"m_cardset.isdown", "m_cardset.iscrossx", "m_cardset.cardtag", "m_cardset.maxfps", "m_v2port.x1",
			"m_v2port.y1", "m_v2port.w1", "m_v2port.h1", "m_v2port.x2", "m_v2port.y2", "m_v2port.w2",
			"m_v2port.h2" };

	/**
	 * Serialises LoadConfig and SaveConfig, so a save never reads fields that a load has half
	 * applied, and only one thread at a time writes config.xml.tmp.
	 */
	private static final Object crConfig = new Object();

	/**
	 * Filled only by LoadConfig for a stick's mc.xml; it tells the caller which groups of settings
	 * the file carried.
	 */
	static class TLoadConfigTag {
		boolean ismcnetmode, isledsize, isBrightMode, isVolumeMode, isRelayMode, isSetIP, isdns;
		boolean isplayMcvMode, islxmode, isrgbmode, isrotmode;

		public TLoadConfigTag() {
		}
	}

	/**
	 * Lock-play (trial) state; kept by saveLockPlay in lockplay.xml of the app's private files, where
	 * uploads, deletes, FTP and USB copies into the program folder do not reach.
	 */
	static class TLockPlay {
		String password = "";
		int state = 0; // 0 playing allowed, 1 end date passed, 2 hours of the day used up
		float playHour = 0f; // hours played today
		int maxPlayHour = 0;
		Date endDate = null;
		int playDay = -1;
	}

	static class McBoxInfo {
		String model = "";
		int size = 0;
	}

	// ======================================================================================
	// life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_mcvSvr = this;
		mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMainMessage(msg);
			}
		};
		m_AppStartTick2 = sa.GetTickCount();
		mcpath = McvPlayer.getMcpath();
		QCPASS_FILE = mcpath + "/QCPASS";
		// The folder must exist before config.xml, the FTP list and the other files below are read
		// or written.
		new File(mcpath).mkdirs();

		mMainLayout = new AbsoluteLayout(this);
		setContentView(mMainLayout);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		initDevice();
		// Taken before LoadConfig, so mDefaults holds the factory values rather than the saved
		// ones.
		mDefaults = readConfigValues(CFG_FIELDS);
		LoadConfig(mcpath + "/config.xml");
		loadLockPlay();
		// Counts starts and saves at once, which also rewrites config.xml with any fields it
		// lacked.
		m_createCount++;
		SaveConfig();
		sa.setLanguage(m_language);
		// The saved settings (the …0 fields) are copied into the run-time fields, which later
		// commands may change without saving.
		m_SyncMode = m_SyncMode0;
		m_syncSameType = m_syncSameType0;
		m_VideoPlayMode = m_VideoPlayMode0;
		initTestFactroy();
		initStockKey();

		m_mcnetMgr = new McnetManagerImpl();
		m_mcnetcfg = new RecvCardCfg(mcpath + "/mcnet.cfg");
		playMgr = new McPlayListMgr();
		mt = new MT();
		mt.loadMotionSet();
		mMgrRecv = new MgrRecv(this);
		mMgrCamera = new CameraMgr(this, m_model);
		mMgrFile = new MgrFile(this);
		mMgrUpdate = new MgrUpdate(this);
		mMgrUpdate.ChkUpdateEnd();
		mMcCastOEM = new McCastOEM(this);
		if (mMcCastOEM.checkCastOem())
			mMcCastOEM.setMainWindow();
		mMgrFtp = new MgrFtp();
		mMgrFtp.setOnFtpLitener(new FTP.OnFtpListener() {
			public void OnProgress(int progress) {
			}

			public void OnFtpEnd(FTP ftp, boolean bok) {
				if (bok)
					onFtpTaskEnd(ftp.m_ftpDestPath.startsWith("/") ? ftp.m_ftpDestPath : mcpath + "/" + ftp.m_ftpDestPath,
							ftp.m_taskmode);
			}
		});
		// Loading and then restoreAllFtp resumes the transfers saved in ftp.xml.
		mMgrFtp.setSaveFile(mcpath + "/ftp.xml");
		mMgrFtp.Load();
		mMgrFtp.restoreAllFtp();
		m_mcFtp = new McFtp(this, mcpath);
		m_mcFtp.setFtpListner(new IMcFtp.OnFtpListener() {
			public void OnDownloadEnd(IMcFtp obj, boolean success) {
				if (success)
					onFtpTaskEnd(mOssFile, mOssMode);
			}

			public void OnDownProgress(int bfb) {
			}
		});
		mHardDraw = new McHardDraw();
		mHardDrawAxs = new McHardDrawAxs();
		m_usbReceiver = mMgrFile.createUsbReceiver(this);
		McFileUtils.setDefaultMediaPath(mcpath + "/Media/");
		McvPlayer.initGlobal();
		McvPlayer.InitFontPool(mcpath + "/fonts");

		// Both UDP helpers share this callback, so packets from either one reach MgrRecv.
		UDPHelper.IUDPRecvFunc onrecv = new UDPHelper.IUDPRecvFunc() {
			@Override
			public void onRecv(UDPHelper u, String ip, int port, byte[] buf, int len) {
				if (mMgrRecv != null)
					mMgrRecv.onRecv(u, ip, port, buf, len);
			}
		};
		udp = new UDPHelper(onrecv);
		udp.Listen(UDP_PORT);
		// udp listens on the fixed port, while udp1 is started as a client; sendMcnetUdp sends
		// through udp1.
		udp1 = new UDPHelper(onrecv);
		udp1.StartAsClient();
		m_udpClient = new ClientThreadUDP(udp);

		mServer = new ServerThread(SVR_PORT);
		mServer.start();
		mServerTcpCtrl = new ServerThread(TCPCTRL_PORT);
		mServerTcpCtrl.mIsForTcpCtrl = true;
		mServerTcpCtrl.start();

		if (MgrRecv.userCom.init())
			MgrRecv.userCom.onStart();
		// The schedules and the LED board mapping are loaded before startPlayer, which reads
		// m_YXLedSet and raises the flags that apply the schedules.
		playMgr.LoadTimerMcv();
		playMgr.LoadAddTimer();
		LoadBrightTime(mcpath + "/mcv.bright.xml");
		LoadVolumeTime(mcpath + "/mcv.volume.xml");
		LoadRelayTime(mcpath + "/mcv.relay.xml");
		loadYX();
		startPlayer();
		connectLinks();
		// The one-second timer starts a second late, after startPlayer has posted the first
		// program; mMainRun starts at once.
		mainHandler.postDelayed(mTimer, 1000);
		mainHandler.post(mMainRun);
	}

	@Override
	protected void onDestroy() {
		// The periodic tasks are removed first, so no onTimer can reset or restart the player
		// while it is being torn down.
		mainHandler.removeCallbacks(mTimer);
		mainHandler.removeCallbacks(mMainRun);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (mServer != null)
			mServer.Stop();
		if (mServerTcpCtrl != null)
			mServerTcpCtrl.Stop();
		if (udp != null)
			udp.Stop();
		if (udp1 != null)
			udp1.Stop();
		if (m_clientSocket != null) {
			m_clientSocket.Stop();
			m_clientSocket.Close();
		}
		if (mHomeClient != null) {
			mHomeClient.Stop();
			mHomeClient.Close();
		}
		if (mMgrFile != null)
			mMgrFile.free();
		if (mMgrRecv != null)
			mMgrRecv.free();
		if (mMgrUpdate != null)
			mMgrUpdate.free();
		if (mMgrTestInfo != null)
			mMgrTestInfo.free();
		if (mMgrCamera != null)
			mMgrCamera.free();
		closeStockService();
		if (mMcCastOEM != null)
			mMcCastOEM.release();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the screen-capture request started by McCastOEM is routed; other results are
		// ignored.
		if (requestCode == McCastOEM.RequestCode)
			mMcCastOEM.onShotScreenResult(resultCode, data);
	}

	/** MAC, addresses and board facts of this device. */
	private void initDevice() {
		maclist = new ArrayList<String>();
		try {
			// Collects, in enumeration order, the text of each interface that has a 6-byte
			// hardware address.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hw = ni.getHardwareAddress();
				if (hw == null || hw.length != 6)
					continue;
				maclist.add(mac2str(hw));
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// The device id is eth0's MAC, else wlan0's, else the first collected MAC; it stays 0 when
		// none is found.
		m_mcid64 = getMacByName("eth0");
		if (m_mcid64 == 0)
			m_mcid64 = getMacByName("wlan0");
		if (m_mcid64 == 0 && maclist.size() > 0)
			m_mcid64 = Long.parseLong(maclist.get(0).replace(":", ""), 16);
		if (maclist.size() == 0)
			maclist = null; // GetMac (339) then answers m_mac0
		byte[] b = new byte[6];
		// Unpacks the 48-bit id high byte first, so the text keeps the order in which the MAC was
		// read.
		for (int i = 0; i < 6; i++)
			b[i] = (byte) (m_mcid64 >> (40 - i * 8));
		m_mac0 = mac2str(b);
		refreshIP();
		m_model = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
		// RK boards: 2 for the RK3566/3588 family (USB mounts come from the broadcast), else 1
		if (android.os.Build.DEVICE.startsWith("rk"))
			m_rk = McvPlayer.is3566() || McvPlayer.is3588() ? 2 : 1;
		try {
			m_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_screenwidth = getResources().getDisplayMetrics().widthPixels;
		m_screenheight = getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Two uppercase hex digits per byte, colon-separated; 6 bytes give 17 characters.
	 */
	private static String mac2str(byte[] hw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hw.length; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(String.format("%02X", hw[i] & 0xff));
		}
		return sb.toString();
	}

	private void refreshIP() {
		try {
			m_LocalIP = getLocalIPAddress();
			String ip = getIPByName("eth0");
			// Without an eth0 address, the Ethernet IP falls back to the first IPv4 address of any
			// up interface.
			mEthIP = ip.length() > 0 ? ip : m_LocalIP;
			m_WifiIP = getIPByName("wlan0");
			m_4GIP = get3GIP();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	// ======================================================================================
	// player

	private void startPlayer() {
		// An existing player is reused; resetPlayer releases the old one first when a new one is
		// needed.
		if (mPlayer == null)
			mPlayer = new McvPlayer(this, mMainLayout, this, mcpath);
		mPlayer.setScreenSize(m_config_width, m_config_height);
		mPlayer.setEthIP(mEthIP);
		mPlayer.setAutoVideoPlayMode(m_AutoVideoPlayMode != 0);
		mPlayer.setVideoPlayMode(m_VideoPlayMode);
		if (m_rotmode != 0)
			mPlayer.setRotParams(m_rotmode, m_rotAngle, m_rotViewX, m_rotViewY, m_rotLedX, m_rotLedY);
		loadBindSet();
		if (m_voutmode == 1)
			mPlayer.setVoutItem(Mcv.loadVout(mcpath + "/" + McFileUtils.GetFileName(m_voutfile)));
		// the LED board mapping draws the whole LED screen (its size unless the wall size is set)
		boolean yx = m_YXLedSet != null && m_yxdisable == 0;
		if (yx)
			mPlayer.setYXLed(m_YXBoardInfo, m_YXLedSet);
		// Both sizes test m_allViewWidth. With the mapping on and width 0, the LED set's size is
		// used whole, so a height set on its own is ignored.
		m_ledset.AllLedWidth = yx && m_allViewWidth == 0 ? m_YXLedSet.screenwidth : m_allViewWidth;
		m_ledset.AllLedHeight = yx && m_allViewWidth == 0 ? m_YXLedSet.screenheight : m_allViewHeight;
		McvPlayer.TSyncSetMode syncmode = McvPlayer.TSyncSetMode.emSyncSetNull;
		// Only sync mode 2 gives the player the automatic sync mode; loadBindSet reads its layout
		// for the same mode.
		if (m_SyncMode == 2)
			syncmode = McvPlayer.TSyncSetMode.emSyncSetAuto;
		m_ledset.defaultSyncMode = m_SyncMode;
		loadWinSet();
		mPlayer.setSyncGroupId(m_SyncGroupId);
		if (mt.mMotionSet.mode != 0) {
			mPlayer.setMotion(true);
			mPlayer.setMotionMX(mt.mMotionSet.mode, mt.mMotionSet.type, mt.mMotionSet.col, mt.mMotionSet.colwidth,
					mt.mMotionSet.colheight, mt.mMotionSet.colstep, mt.mMotionSet.maxfps, mt.mMotionSet.duration);
		}
		// Runs before start, so the McBox model and type are already set on the player when it
		// starts.
		initMcBox();
		// motion reads its angle in the whole-canvas pass too
		mPlayer.start(syncmode, m_ledset, m_SyncBoxNo, m_mcnetMode != 0, mEthIP, yx || mt.mMotionSet.mode != 0,
				m_portrait);
		m_IsInitMcv = true;
		// the saved brightness, volume and relay go to the new player by the timer
		m_IsNeedCheckBright = m_IsNeedCheckVolume = m_IsNeedCheckRelay = true;
		// Posted rather than called, so the first program starts after the current message, once
		// the player has fully started.
		mainHandler.post(new Runnable() {
			public void run() {
				PlayMcv();
			}
		});
	}

	/**
	 * Bind mode's layout from PJ-<group>.bind.xml, as 452 wrote it: <bind SyncBoxCount SyncHeadBoxNo> holding
	 * one <box boxno mac left top width height angle isuseOff2 mcvleft2 mcvtop2/> per box, in box order.
	 * Missing values keep the settings' box count; with no head box given, box 1 heads.
	 */
	private static void loadBindSet() {
		// Cleared first, so a mode other than 2 leaves no boxes from an earlier bind.
		m_ledset.clearBind();
		if (m_SyncMode != 2)
			return;
		m_ledset.SyncGroupId = m_SyncGroupId;
		m_ledset.SyncBoxCount = m_SyncBoxCount;
		try (FileInputStream in = new FileInputStream(mcpath + "/PJ-" + m_SyncGroupId + ".bind.xml")) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				if (p.getName().equals("bind")) {
					m_ledset.SyncBoxCount = (int) attr(p, "SyncBoxCount", m_SyncBoxCount);
					m_ledset.SyncHeadBoxNo = (int) attr(p, "SyncHeadBoxNo", 0);
				} else if (p.getName().equals("box")) {
					LedSet.TSyncBoxSet box = new LedSet.TSyncBoxSet();
					// A box without a number gets its position in the order read: the third such
					// box gets 3.
					box.boxno = (int) attr(p, "boxno", m_ledset.boxset.size() + 1);
					box.mac = (long) attr(p, "mac", 0);
					box.set((float) attr(p, "left", 0), (float) attr(p, "top", 0), (float) attr(p, "width", 0),
							(float) attr(p, "height", 0), (float) attr(p, "angle", 0));
					box.isuseOff2 = attr(p, "isuseOff2", 0) != 0;
					box.mcvleft2 = (float) attr(p, "mcvleft2", 0);
					box.mcvtop2 = (float) attr(p, "mcvtop2", 0);
					m_ledset.boxset.add(box);
				}
			}
		} catch (Exception e) {
			// A missing or bad file keeps the boxes read before the error and the box count from
			// the settings.
			sa.ps("bind file: " + e);
		}
		if (m_ledset.SyncHeadBoxNo <= 0)
			m_ledset.SyncHeadBoxNo = 1;
	}

	/**
	 * A value that is not a number throws NumberFormatException, which ends the caller's parse in
	 * its catch.
	 */
	private static double attr(XmlPullParser p, String name, double def) {
		String v = p.getAttributeValue(null, name);
		return v == null ? def : Double.parseDouble(v);
	}

	/** The direct LED board mapping: the boards of yxboard.xml, the LED set over them in yxled.xml. */
	private void loadYX() {
		YXBoardInfo info = new YXBoardInfo();
		// Without a readable board file nothing is mapped and m_YXMess holds the reason; both
		// files must load for the mapping to be set.
		if (!info.LoadConfig(mcpath + "/yxboard.xml")) {
			m_YXMess = info.getMess();
			return;
		}
		YXLedSet led = new YXLedSet(info);
		if (led.LoadConfig(mcpath + "/yxled.xml")) {
			m_YXBoardInfo = info;
			m_YXLedSet = led;
			m_YXMess = String.format("YX %s %dx%d boards=%d", led.model, led.screenwidth, led.screenheight,
					info.boardinfo.size());
		} else
			m_YXMess = led.getMess();
	}

	/** A stopped player cannot start again (its pools are freed with the draw thread): make a new one. */
	private void resetPlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// The program fields point into the released player, so they are cleared before a new one
		// starts.
		mcv = null;
		m_curMcv = "";
		McvPlayer.InitFontPool(mcpath + "/fonts");
		startPlayer();
	}

	static McvPlayer getPlayer() {
		return mPlayer;
	}

	static McvPlayer getMcvPlayer() {
		return mPlayer;
	}

	static void setNeedResetPlayer() {
		// onTimer resets the player once more than 1000 ms have passed since this tick. Each
		// further call moves the tick on, so a burst of calls yields one reset.
		mNeedResetPlayerTick = sa.GetTickCount();
	}

	public void restartPlayer() {
		setNeedResetPlayer();
		// Backdating by 1010 ms makes the next timer tick reset at once instead of a second later.
		mNeedResetPlayerTick = sa.GetTickCount() - 1010;
	}

	// ======================================================================================
	// play control

	private static String mcvDir() {
		// A stick's programs are used only while its folder still exists; otherwise programs come
		// from mcpath.
		if (isPlayMcvFromUSB())
			return McFileUtils.pather(m_usbdir) + "mcdata";
		return mcpath;
	}

	static String getMcvFile(String name) {
		return mcvDir() + "/" + name + "/mcv.xml";
	}

	/** Programs are taken from the stick's mcdata folder (set by a stick's mc.xml, cleared by a PC). */
	static boolean isPlayMcvFromUSB() {
		return m_playUSB != 0 && m_usbdir.length() > 0 && McFileUtils.IsExists(m_usbdir);
	}

	/** Plays the default programs of all windows, or the next of the play list. */
	static boolean PlayMcv() {
		if (mPlayer == null || m_IsCloseScreen || m_IsDisableMcv)
			return false;
		// A play list in force takes over, and the defaults are not started.
		if (playMgr != null && playMgr.CheckPlayMcvList())
			return true;
		boolean b = false;
		if (m_defaultMcv.length() > 0)
			b = PlayMcv(m_defaultMcv, 0, 0) != null;
		// Windows 1..16 start their own defaults; the result is true when any program started.
		for (int i = 1; i < m_defaultMcvList.length; i++) {
			if (m_defaultMcvList[i] != null && m_defaultMcvList[i].length() > 0)
				b |= PlayMcv(m_defaultMcvList[i], 0, i) != null;
		}
		return b;
	}

	static Mcv PlayMcv(String name) {
		return PlayMcv(name, 0, 0);
	}

	/** startHHMMSS is the start time of a timer program (HHMMSS), 0 otherwise. */
	static Mcv PlayMcv(String name, int startHHMMSS, int winno) {
		if (mPlayer == null || name == null || name.length() == 0)
			return null;
		String xml = getMcvFile(name);
		if (!McFileUtils.IsExists(xml)) {
			sa.ps("mcv not found: " + xml);
			return null;
		}
		// The player may refuse. A refusal while the lock is on marks the play, so onTimer retries
		// it once the lock lifts.
		Mcv tm = mPlayer.playMcv(xml, winno);
		if (tm == null && m_mcvSvr.isPlayLock())
			m_IsLockRefused = true;
		// Only window 0's program becomes mcv and m_curMcv. The running order is ended first, so
		// its time is reported before a new one may begin.
		if (tm != null && winno == 0) {
			endPlayOrder();
			// The order is tracked only when this program is the one setPlayPara named.
			if (mPlayPara != null && name.equals(mPlayPara.mcv)) {
				mPlayOrder = mPlayPara;
				mPlayOrderTick = sa.GetTickCount();
			}
			mcv = tm;
			m_curMcv = name;
			m_mcvSvr.mIsPlayDefault = false;
		}
		return tm;
	}

	static void stopMcv() {
		endPlayOrder();
		if (mPlayer != null)
			mPlayer.releaseMcv();
		mcv = null;
		m_curMcv = "";
	}

	static void stopMcv(int winno) {
		if (mPlayer == null)
			return;
		// A window of 0 or below stops every window through stopMcv().
		if (winno <= 0) {
			stopMcv();
			return;
		}
		Mcv m = mPlayer.getMcv(winno);
		if (m != null)
			mPlayer.releaseMcv(m.getMcvNo());
		// the names of window 0's play may tell of this window (its mcv.xml winno): it plays no longer,
		// so they go to a program another window still plays, and are cleared only when none plays
		if (m != null && m == mcv) {
			endPlayOrder();
			mcv = null;
			m_curMcv = "";
			// The loop covers indices 0 through winset.size(), inclusive.
			for (int i = 0; i <= mPlayer.getLedSet().winset.size() && mcv == null; i++) {
				Mcv o = mPlayer.getMcv(i);
				if (o != null && o != m) {
					mcv = o;
					m_curMcv = o.getMcvName();
				}
			}
		}
	}

	/** Returns the window index set (>= 0), or -1 for a bad window. -1 as winno clears all. */
	static int SetDefaultMcv(String name, int winno) {
		if (name == null)
			name = "";
		// Any negative window clears all 17 defaults and sets only window 0; for example, ("", -1)
		// clears them all and stops play.
		if (winno < 0) {
			for (int i = 0; i < m_defaultMcvList.length; i++)
				m_defaultMcvList[i] = "";
			m_defaultMcv = name;
			m_defaultMcvList[0] = name;
			SaveConfig();
			// clearing every window's default closes their programs (460 tag 2, window 0)
			if (name.length() == 0)
				stopMcv();
			return 0;
		}
		// Windows past 16 are refused without saving.
		if (winno >= m_defaultMcvList.length)
			return -1;
		m_defaultMcvList[winno] = name;
		if (winno == 0)
			m_defaultMcv = name;
		// A failed save returns -1; the default already set in memory stays.
		if (!SaveConfig())
			return -1;
		return winno;
	}

	String getCurMcv() {
		return mPlayer != null ? mPlayer.getCurMcv() : m_curMcv;
	}

	static Mcv getActiveMcv() {
		// The active window's program wins when it is set and playing; otherwise window 0's
		// program is returned.
		if (mPlayer != null && m_activeWinNo > 0) {
			Mcv m = mPlayer.getMcv(m_activeWinNo);
			if (m != null)
				return m;
		}
		return mcv;
	}

	static void setPlayPara(TPlayMcv p) {
		mPlayPara = p;
	}

	/** The order program playing has stopped: its play time in seconds goes to the home server (6105). */
	static void endPlayOrder() {
		// Cleared before sending, so a second call sends nothing. 90,500 ms of play reports 90 s,
		// because the division truncates.
		TPlayMcv p = mPlayOrder;
		mPlayOrder = null;
		ClientThread home = m_mcvSvr != null ? m_mcvSvr.mHomeClient : null;
		// Nothing is sent when no home link is up, but the order is still ended.
		if (p != null && home != null && home.IsConnect())
			home.SendMcvTotal(m_mcid, p.orderid, (int) ((sa.GetTickCount() - mPlayOrderTick) / 1000));
	}

	boolean checkMcvSyncMode(TPlayMcv p) {
		return p.syncmode == 0 || p.syncmode == m_SyncMode;
	}

	void saveMcState() {
		SaveConfig();
	}

	static int getMcvCount(ArrayList<String> out) {
		out.clear();
		// Counts only folders that hold an mcv.xml, under the stick's mcdata folder when the stick
		// is the source.
		File[] list = new File(mcvDir()).listFiles();
		if (list == null)
			return 0;
		for (File f : list) {
			if (f.isDirectory() && new File(f, "mcv.xml").exists())
				out.add(f.getPath() + "/mcv.xml");
		}
		return out.size();
	}

	static long getAvailaleSize() {
		try {
			return new StatFs(mcpath).getAvailableBytes();
		} catch (Exception e) {
			// If StatFs fails, the file API's usable space is returned instead.
			return new File(mcpath).getUsableSpace();
		}
	}

	static String getStates() {
		return String.format("play=%s;default=%s;close=%d", m_curMcv, m_defaultMcv, m_IsCloseScreen ? 1 : 0);
	}

	/**
	 * Plays the images and videos of a stick without a program: a program of one page a file, in name order
	 * (usbmode 1) or shuffled (2), in mcpath/playusb1; the 356 text lies over it (usbstyle 1 at the bottom, 2 at
	 * the top, 0 none).
	 */
	static void startPlayUSBTmp() {
		sa.ps("play USB media: " + m_usbdir);
		// The stick is marked as playing before the scan, so OnCloseUSB stops play even when no
		// file was found.
		m_isPlayUSB = 1;
		ArrayList<String> files = new ArrayList<>();
		File[] l = new File(m_usbdir).listFiles();
		if (l != null)
			for (File f : l) {
				// Wrapping the extension in semicolons makes the lookup exact: "jpg" matches
				// ";jpg;", but "jp" or "pg" match nothing.
				String ext = ";" + McFileUtils.GetFileExt(f.getName()).toLowerCase() + ";";
				if (f.isFile() && (McFileUtils.isVideoFile(f.getName()) || ";jpg;jpeg;png;bmp;gif;".contains(ext)))
					files.add(f.getPath());
			}
		if (files.isEmpty())
			return;
		// Sorted first, so mode 1 plays in name order and mode 2 shuffles from a known order.
		Collections.sort(files);
		if (m_usbmode == 2)
			Collections.shuffle(files);
		// Each page fills the whole screen with one file, with playtime 10.
		int w = getScreenWidth(), h = getScreenHeight();
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		x.append(String.format("<mcv name=\"USB\" version=\"1\" screenwidth=\"%d\" screenheight=\"%d\">\n", w, h));
		for (int i = 0; i < files.size(); i++) {
			String f = files.get(i), box = McFileUtils.isVideoFile(f) ? "McVideoBox" : "McImageBox";
			x.append(String.format("<page id=\"%d\" name=\"p%d\" backcolor=\"#000000\">\n", i + 1, i + 1));
			x.append(String.format("<obj objtype=\"%s\" id=\"1\" name=\"media\" left=\"0\" top=\"0\" width=\"%d\" "
					+ "height=\"%d\" playtime=\"10\"><src file=\"%s\"/></obj>\n", box, w, h, xmlText(f)));
			// The text strip is a fifth of the height, with a font a sixth of it: at 1080 high the
			// strip is 216 pixels tall at top 864 (bottom) or 0, with font size 180.
			if (m_usbstyle != 0 && m_usbtext.length() > 0)
				x.append(String.format("<obj objtype=\"McTextBox\" id=\"2\" name=\"usbtext\" left=\"0\" top=\"%d\" "
						+ "width=\"%d\" height=\"%d\" fontsize=\"%d\" fontcolor=\"#FFFFFF\" txt=\"%s\" playtime=\"10\"/>\n",
						m_usbstyle == 1 ? h - h / 5 : 0, w, h / 5, h / 6, xmlText(m_usbtext)));
			x.append("</page>\n");
		}
		x.append("</mcv>\n");
		new File(mcpath + "/playusb1").mkdirs();
		byte[] b = x.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// If the file cannot be written, the current program keeps playing.
		if (!McFileUtils.saveBufToFile(mcpath + "/playusb1/mcv.xml", b))
			return;
		// The running program is stopped before the generated one starts in window 0.
		stopMcv();
		PlayMcv("playusb1");
	}

	private static String xmlText(String s) {
		// & is replaced first, so the entities added after it are not escaped again; a quote in a
		// path becomes &quot; inside the attribute.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void OnCloseUSB() {
		// Play is stopped only when it came from the stick, and onTimer then starts the defaults
		// again; the folder is forgotten in either case.
		if (isPlayMcvFromUSB() || m_isPlayUSB == 1) {
			m_isPlayUSB = 0;
			stopMcv();
			m_IsNeedPlayMcv = true;
		}
		m_usbdir = "";
	}

	static String getLedType() {
		switch (m_ledtype) {
		case 1:
			return "(mp4/3gp)";
		case 2:
			return "(RGB)";
		case 3:
			return "(LX)";
		default:
			return "";
		}
	}

	// ======================================================================================
	// messages on screen

	static String en2(String zh, String en) {
		// Language 0 picks the Chinese text; any other value picks English.
		return m_language == 0 ? zh : en;
	}

	static void printMessage(String s) {
		if (mPlayer == null) {
			sa.ps(s);
			return;
		}
		// An empty text clears the message on screen.
		if (s.length() == 0)
			mPlayer.clearMess();
		else
			mPlayer.printMess(s);
	}

	void showPrintMessage() {
		if (mPlayer != null)
			mPlayer.setMessVisible(true);
	}

	static void showMess(String zh, String en) {
		printMessage(en2(zh, en));
	}

	/** b: keep the message longer (errors and results). */
	static void showMess(String zh, String en, boolean b) {
		if (mPlayer == null) {
			sa.ps(en2(zh, en));
			return;
		}
		// With b the text stays 10 s instead of 3 s.
		mPlayer.printMess(en2(zh, en), b ? 10000 : 3000);
	}

	static void ShowMsgBox(String text, int timeoutSec, int b) {
		if (mPlayer != null)
			mPlayer.showMsgBox(text, timeoutSec * 1000);
	}

	void showBoxInfo() {
		ShowMsgBox(String.format("%s\n%s\nIP:%s\nMAC:%s\n%dx%d", m_LedName, m_model, m_LocalIP, m_mac0,
				m_config_width, m_config_height), 10, 10);
	}

	// ======================================================================================
	// config.xml

	static boolean LoadConfig(String file) {
		return LoadConfig(file, false, null);
	}

	/**
	 * Reads the attributes of the file's elements. With fromUsb (a stick's mc.xml) the USB-only keys
	 * are read too, tag tells which groups were present, and a stick is refused (false) when an
	 * operation password is set and the stick does not carry it.
	 */
	static boolean LoadConfig(String file, boolean fromUsb, TLoadConfigTag tag) {
		// The attributes of all elements go into one map, so a name repeated in a later element
		// overrides the earlier one.
		HashMap<String, String> map = new HashMap<String, String>();
		synchronized (crConfig) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
					if (ev == XmlPullParser.START_TAG) {
						for (int i = 0; i < parser.getAttributeCount(); i++)
							map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
				}
			} catch (Exception e) {
				sa.ps("load config failed: " + file + " " + e);
				// A file that cannot be read or parsed leaves every field unchanged.
				return false;
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
			if (fromUsb) {
				String pwd = map.get("pwd");
				// With an operation password set, a stick whose mc.xml lacks pwd or carries a
				// different one is refused before any value is applied.
				if (m_pwd.length() > 0 && !m_pwd.equals(pwd))
					return false;
				// pwd is dropped, so it cannot reach m_pwd through that field's CFG_FIELDS entry.
				map.remove("pwd");
			}
			applyConfig(map, CFG_FIELDS);
			if (fromUsb) {
				applyConfig(map, USB_FIELDS);
				// The count follows the list just applied.
				m_config_newmcvcount = m_config_newmcvlist == null ? 0 : m_config_newmcvlist.length;
				// Keys are the names as written in the file, without "m_", for example wrapmode or
				// v2port.x1.
				m_IsConfigWrapMode = map.containsKey("wrapmode");
				m_IsSetV2Port = map.containsKey("v2port.x1");
				if (tag != null) {
					tag.ismcnetmode = map.containsKey("mcnetMode");
					tag.isledsize = map.containsKey("config_width") || map.containsKey("config_height");
					tag.isBrightMode = map.containsKey("brightMode");
					tag.isVolumeMode = map.containsKey("volumeMode");
					tag.isRelayMode = map.containsKey("relayMode");
					tag.isSetIP = map.containsKey("IPType") || map.containsKey("StaticIP");
					tag.isdns = map.containsKey("dns1") || map.containsKey("dns2");
					tag.isplayMcvMode = map.containsKey("playMcvMode");
					tag.islxmode = map.containsKey("lxmode");
					tag.isrgbmode = map.containsKey("rgbmode");
					tag.isrotmode = map.containsKey("rotmode") || map.containsKey("portrait");
				}
			}
			// Keeps window 0's list entry equal to m_defaultMcv after either one may have been
			// loaded.
			if (m_defaultMcvList[0] == null || !m_defaultMcvList[0].equals(m_defaultMcv))
				m_defaultMcvList[0] = m_defaultMcv;
		}
		return true;
	}

	static boolean SaveConfig() {
		synchronized (crConfig) {
			String file = mcpath + "/config.xml";
			// Written to a temporary file and then renamed over config.xml, so a failure while
			// writing leaves the old file whole.
			File tmp = new File(file + ".tmp");
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				XmlSerializer s = Xml.newSerializer();
				s.setOutput(out, "UTF-8");
				s.startDocument("UTF-8", true);
				s.startTag(null, "config");
				HashMap<String, String> values = readConfigValues(CFG_FIELDS);
				for (String name : CFG_FIELDS) {
					// Null fields are left out, so a later load keeps their initial values.
					String v = values.get(cfgKey(name));
					if (v != null)
						s.attribute(null, cfgKey(name), v);
				}
				s.endTag(null, "config");
				s.endDocument();
				// Flushed to storage before the rename, so the renamed file holds the data.
				out.getFD().sync();
				out.close();
				// The result is the rename's; on false, config.xml stays as it was and the .tmp
				// file remains.
				return tmp.renameTo(new File(file));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	private static String cfgKey(String name) {
		// For example, m_LedName becomes LedName, DEFAULT_BRIGHT stays the same,
		// m_cardset.cardtype becomes cardset.cardtype, and McPlayListMgr.m_playMcvMode becomes
		// playMcvMode.
		int k = name.indexOf('.');
		if (name.startsWith("McPlayListMgr."))
			name = name.substring(k + 1);
		else if (k > 0)
			return name.substring(0, k).replace("m_", "") + name.substring(k);
		return name.startsWith("m_") ? name.substring(2) : name;
	}

	/** The owner object (null for static) and field of a config name. */
	private static Object[] cfgField(String name) throws Exception {
		int k = name.indexOf('.');
		// A plain name is a static field of this class, hence the null owner.
		if (k < 0)
			return new Object[] { null, McSvrActivity.class.getDeclaredField(name) };
		String head = name.substring(0, k);
		String tail = name.substring(k + 1);
		// McPlayListMgr entries are its static fields; setAccessible lets private ones be read and
		// written too.
		if (head.equals("McPlayListMgr")) {
			Field f = McPlayListMgr.class.getDeclaredField(tail);
			f.setAccessible(true);
			return new Object[] { null, f };
		}
		// Other dotted names read the static object named by the head, such as m_cardset, and
		// treat the tail as its field, so values go into that object itself.
		Object owner = McSvrActivity.class.getDeclaredField(head).get(null);
		Field f = owner.getClass().getDeclaredField(tail);
		f.setAccessible(true);
		return new Object[] { owner, f };
	}

	private static HashMap<String, String> readConfigValues(String[] names) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String name : names) {
			try {
				Object[] of = cfgField(name);
				Object v = ((Field) of[1]).get(of[0]);
				if (v == null)
					continue;
				String s;
				// Arrays become one text: strings are joined with '|' (null elements as empty) and
				// ints with ','; for example {1,0,5} gives "1,0,5".
				if (v instanceof String[]) {
					StringBuilder sb = new StringBuilder();
					for (String e : (String[]) v) {
						if (sb.length() > 0)
							sb.append('|');
						sb.append(e == null ? "" : e);
					}
					s = sb.toString();
				} else if (v instanceof int[]) {
					StringBuilder sb = new StringBuilder();
					for (int e : (int[]) v) {
						if (sb.length() > 0)
							sb.append(',');
						sb.append(e);
					}
					s = sb.toString();
				} else
					s = String.valueOf(v);
				map.put(cfgKey(name), s);
			} catch (Exception e) {
				sa.ps("config field " + name + ": " + e);
			}
		}
		return map;
	}

	private static void applyConfig(HashMap<String, String> map, String[] names) {
		for (String name : names) {
			// Names absent from the map are skipped, so a file that omits a setting keeps its
			// current value.
			String v = map.get(cfgKey(name));
			if (v == null)
				continue;
			try {
				Object[] of = cfgField(name);
				Field f = (Field) of[1];
				Class<?> t = f.getType();
				// Numbers are trimmed first; a boolean is true only for "1" or "true" in any case.
				if (t == int.class)
					f.setInt(of[0], Integer.parseInt(v.trim()));
				else if (t == long.class)
					f.setLong(of[0], Long.parseLong(v.trim()));
				else if (t == float.class)
					f.setFloat(of[0], Float.parseFloat(v.trim()));
				else if (t == boolean.class)
					f.setBoolean(of[0], v.equals("1") || v.equalsIgnoreCase("true"));
				else if (t == String.class)
					f.set(of[0], v);
				else if (t == String[].class) {
					// The -1 limit keeps trailing empty parts, so "a||" splits into three entries.
					String[] ss = v.length() == 0 ? new String[0] : v.split("\\|", -1);
					String[] old = (String[]) f.get(of[0]);
					// A longer existing array is filled in place and padded with "", which keeps
					// m_defaultMcvList at 17 entries: "a|b" gives a, b and fifteen empty entries.
					if (old != null && old.length > ss.length) {
						for (int i = 0; i < old.length; i++)
							old[i] = i < ss.length ? ss[i] : "";
					} else
						f.set(of[0], ss);
				} else if (t == int[].class) {
					// Integers go into the existing array one by one, up to its length; extra
					// values are ignored.
					int[] arr = (int[]) f.get(of[0]);
					String[] ss = v.split(",");
					for (int i = 0; i < ss.length && i < arr.length; i++)
						arr[i] = Integer.parseInt(ss[i].trim());
				}
			} catch (Exception e) {
				// A bad value leaves that field as it was, though an int array keeps the entries
				// parsed before the error; the remaining names are still applied.
				sa.ps("bad config value " + name + "=" + v);
			}
		}
	}

	/** 1 clears the operation password, 2 resets the settings, 3 also deletes the programs. */
	void restoreFactory(int mode) {
		if (mode == 1) {
			m_pwd = "";
		} else {
			stopMcv();
			// The start count and the stick's last setting time survive the reset.
			int count = m_createCount;
			long usbTime = m_usbLastSetTime;
			applyConfig(mDefaults, CFG_FIELDS);
			m_createCount = count;
			m_usbLastSetTime = usbTime;
			if (mode == 3) {
				File[] list = new File(mcpath).listFiles();
				if (list != null) {
					for (File f : list) {
						// The folders named in this list are kept; every other folder under mcpath
						// is deleted.
						if (f.isDirectory() && !";fonts;update;Media;media;mb;user;".contains(";" + f.getName() + ";"))
							McFileUtils.delDir(f.getPath());
					}
				}
				McFileUtils.delFile(mcpath + "/playlist.txt");
			}
			// The player is rebuilt a second later with the restored settings.
			setNeedResetPlayer();
		}
		SaveConfig();
	}

	// ======================================================================================
	// lock-play

	static boolean saveLockPlay() {
		try {
			// Written straight into the file, without a temporary file.
			FileOutputStream out = new FileOutputStream(lockPlayFile());
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(out, "UTF-8");
			s.startDocument("UTF-8", true);
			s.startTag(null, "lockplay");
			s.attribute(null, "lockPlay", String.valueOf(m_lockPlay));
			s.attribute(null, "password", mLockPlay.password);
			s.attribute(null, "state", String.valueOf(mLockPlay.state));
			s.attribute(null, "playHour", String.valueOf(mLockPlay.playHour));
			s.attribute(null, "maxPlayHour", String.valueOf(mLockPlay.maxPlayHour));
			s.attribute(null, "playDay", String.valueOf(mLockPlay.playDay));
			if (mLockPlay.endDate != null)
				s.attribute(null, "endDate", String.valueOf(mLockPlay.endDate.getTime()));
			s.endTag(null, "lockplay");
			s.endDocument();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static File lockPlayFile() {
		return new File(m_mcvSvr.getFilesDir(), "lockplay.xml");
	}

	private static void loadLockPlay() {
		File f = lockPlayFile();
		if (!f.exists())
			return;
		try {
			FileInputStream in = new FileInputStream(f);
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			// Moves to the first element, the one that saveLockPlay writes.
			while (p.next() != XmlPullParser.START_TAG) {
			}
			m_lockPlay = Integer.parseInt(p.getAttributeValue(null, "lockPlay"));
			mLockPlay.password = p.getAttributeValue(null, "password");
			mLockPlay.state = Integer.parseInt(p.getAttributeValue(null, "state"));
			mLockPlay.playHour = Float.parseFloat(p.getAttributeValue(null, "playHour"));
			mLockPlay.maxPlayHour = Integer.parseInt(p.getAttributeValue(null, "maxPlayHour"));
			mLockPlay.playDay = Integer.parseInt(p.getAttributeValue(null, "playDay"));
			String end = p.getAttributeValue(null, "endDate");
			mLockPlay.endDate = end == null ? null : new Date(Long.parseLong(end));
			in.close();
		} catch (Exception e) {
			// A damaged lock file keeps the lock: nothing may be played until it is set again.
			e.printStackTrace();
			// A missing attribute also makes parsing fail, so it locks too.
			m_lockPlay = 1;
			mLockPlay.state = 1;
		}
		if (mLockPlay.password == null)
			mLockPlay.password = "";
	}

	/** Counts the hours played today and sets the lock state; called once a second. */
	private void checkLockPlay() {
		long tick = sa.GetTickCount();
		// The time since the previous call is measured on every call, so a period without the lock
		// is never counted later.
		long dt = mLastLockTick == 0 ? 0 : tick - mLastLockTick;
		mLastLockTick = tick;
		if (m_lockPlay != 1)
			return;
		Date now = new Date();
		// One number per calendar day: the zero-based month × 32 + date stays under 400, so
		// different dates never share a key; for example, month 2 and date 15 add 79.
		int day = now.getYear() * 400 + now.getMonth() * 32 + now.getDate();
		boolean changed = false;
		if (day != mLockPlay.playDay) {
			mLockPlay.playDay = day;
			mLockPlay.playHour = 0f;
			changed = true;
		}
		// Time counts only while a program plays and the lock still allows play.
		if (m_curMcv.length() > 0 && mLockPlay.state == 0) {
			int oldMin = (int) (mLockPlay.playHour * 60);
			mLockPlay.playHour += dt / 3600000f;
			// Saving only when the played minute changes limits writes to about one per minute.
			changed |= (int) (mLockPlay.playHour * 60) != oldMin;
		}
		// A passed end date wins over the hour limit; maxPlayHour 8 with 8.0 hours played gives
		// state 2.
		int state = 0;
		if (mLockPlay.endDate != null && now.after(mLockPlay.endDate))
			state = 1;
		else if (mLockPlay.maxPlayHour > 0 && mLockPlay.playHour >= mLockPlay.maxPlayHour)
			state = 2;
		if (state != mLockPlay.state) {
			mLockPlay.state = state;
			changed = true;
		}
		if (changed)
			saveLockPlay();
	}

	public boolean isPlayLock() {
		if (m_lockPlay != 1)
			return false;
		if (mLockPlay.state != 0)
			return true;
		// Also reports the lock as soon as the end date passes, before the timer updates the
		// state.
		return mLockPlay.endDate != null && System.currentTimeMillis() > mLockPlay.endDate.getTime();
	}

	// ======================================================================================
	// periodic work

	/**
	 * Work of the programs that must run on the main thread (web views of notice boxes); each
	 * window's program by itself, as a program being released holds the player's list meanwhile.
	 */
	private final Runnable mMainRun = new Runnable() {
		public void run() {
			if (mPlayer != null) {
				// Walks indices 0 through winset.size(), the same range stopMcv(winno) uses.
				for (int i = 0; i <= mPlayer.getLedSet().winset.size(); i++) {
					Mcv m = mPlayer.getMcv(i);
					if (m != null)
						m.onRunInMainThread();
				}
			}
			mainHandler.postDelayed(this, 100);
		}
	};

	private final Runnable mTimer = new Runnable() {
		public void run() {
			// An exception is logged and the next run is still scheduled, so one failing step does
			// not stop the timer.
			try {
				onTimer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mainHandler.postDelayed(this, 1000);
		}
	};

	private void onTimer() {
		long tick = sa.GetTickCount();
		checkLockPlay();
		// Play refused under the lock is retried once the lock lifts.
		if (m_IsLockRefused && !isPlayLock()) {
			m_IsLockRefused = false;
			m_IsNeedPlayMcv = true;
		}
		m_usbpath = m_usbdir;
		// The reset waits until the tick stored by setNeedResetPlayer is more than a second old.
		if (mNeedResetPlayerTick != 0 && tick - mNeedResetPlayerTick > 1000) {
			mNeedResetPlayerTick = 0;
			resetPlayer();
		}
		// Stop runs before play, so a stop and a play requested together end with the defaults
		// playing.
		if (m_IsNeedStopMcv) {
			m_IsNeedStopMcv = false;
			stopMcv();
		}
		if (m_IsNeedNextMcv || m_IsNeedPlayMcv) {
			m_IsNeedNextMcv = false;
			m_IsNeedPlayMcv = false;
			PlayMcv();
		}
		// The tick stored with the flag acts as a not-before time; LoadBrightTime sets it to now,
		// so the next tick applies the schedule.
		if (m_IsNeedCheckBright && tick - m_tickNeedCheckBright >= 0) {
			m_IsNeedCheckBright = false;
			CheckBright();
		}
		if (m_IsNeedCheckVolume && tick - m_tickNeedCheckVolume >= 0) {
			m_IsNeedCheckVolume = false;
			CheckVolume();
		}
		if (m_IsNeedCheckRelay) {
			m_IsNeedCheckRelay = false;
			CheckRelay();
		}
		// schedules: the entry in force is applied when it changes
		if (m_brightMode == 2 && getcurBright() != m_curBright)
			CheckBright();
		if (m_volumeMode == 2 && schedValue(m_volumeTime, 100) != m_curVolume)
			CheckVolume();
		if (m_relayMode == 2 && schedValue(m_relayTime, 0) != mCurRelay)
			CheckRelay();
		// Saving waits until more than 3 s have passed since the last brightness change, so a run
		// of changes is saved once.
		if (m_IsNeedSaveBright && tick - m_tickNeedSaveBright > 3000) {
			m_IsNeedSaveBright = false;
			SaveConfig();
		}
		if (m_IsNeedSetIP != 0) {
			m_IsNeedSetIP = 0;
			CheckSetEth();
		}
		if (m_IsNeedSetDNS != 0) {
			m_IsNeedSetDNS = 0;
			m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_SETDNS, 0, 0, 0, m_dns1, m_dns2);
		}
		if (mIsNeedResetMcBoxInfo) {
			mIsNeedResetMcBoxInfo = false;
			setNeedResetPlayer();
		}
		checkScreenTime();
		// the timer switch (341 sub 125) turns the timer files on and off
		if (playMgr != null && McPlayListMgr.m_IsOpenMcvTimer)
			playMgr.CheckTimerMcv();
		mMgrFile.onTimer();
		mMgrUpdate.onTimer();
		mHardDraw.checkHard();
		mHardDrawAxs.checkHard();
		if (mServer != null)
			mServer.checkTime();
		// When the player reports its draw thread dead for 20 s, the player is restarted, unless
		// m_IsNeedCheckDead is off.
		if (m_IsNeedCheckDead && mPlayer != null && mPlayer.isDrawThreadDead(20 * 1000)) {
			sa.ps("draw thread dead, restart player");
			restartPlayer();
		}
		// Redials any host or home link that is down, subject to its 10 s wait.
		connectLinks();
	}

	/** Screen on/off times and the daily reboot minute. */
	private void checkScreenTime() {
		Date now = new Date();
		int min = now.getHours() * 60 + now.getMinutes();
		// Runs once a minute, or at once when ClientThread sets m_msg_CheckOnOff.
		if (min == mLastCheckMin && m_msg_CheckOnOff == 0)
			return;
		mLastCheckMin = min;
		m_msg_CheckOnOff = 0;
		// Equal on and off minutes mean there is no on/off schedule.
		if (m_OnTimeMin != m_OffTimeMin) {
			boolean on;
			// With on 480 and off 1320 the screen is on from 08:00 to 22:00. With on 1320 and off
			// 480 the window wraps past midnight, so 23:00 (1380) is on and 12:00 is off.
			if (m_OnTimeMin < m_OffTimeMin)
				on = min >= m_OnTimeMin && min < m_OffTimeMin;
			else
				on = min >= m_OnTimeMin || min < m_OffTimeMin;
			if (on && m_IsCloseScreen)
				doOpenScreen();
			if (!on && !m_IsCloseScreen)
				doCloseScreen();
		}
		// The 120 s after start keep a restart within the reboot minute from rebooting again.
		if (m_rebootTimeMin > 0 && min == m_rebootTimeMin && sa.GetTickCount() - m_AppStartTick2 > 120 * 1000)
			reboot();
	}

	// ======================================================================================
	// host / peer-to-peer / home links

	private void connectLinks() {
		long tick = sa.GetTickCount();
		// A changed work mode drops the current host link and clears the wait, so the new mode
		// dials at once.
		if (m_ChangeWorkMode != 0) {
			m_ChangeWorkMode = 0;
			if (m_clientSocket != null) {
				// its thread stays blocked in its read: the socket is closed as well
				m_clientSocket.Stop();
				m_clientSocket.Close();
				m_clientSocket = null;
			}
			mLastConnectTick = 0;
		}
		if (m_WorkMode == 1 || m_WorkMode == 2) {
			boolean connected = m_clientSocket != null && m_clientSocket.IsConnect();
			// Dials only when no link is up, no dial is in progress, and 10 s have passed since
			// the last attempt.
			if (!connected && (mConnectHost == null || mConnectHost.IsEnd() || !mConnectHost.isAlive())
					&& (mLastConnectTick == 0 || tick - mLastConnectTick > 10 * 1000)) {
				mLastConnectTick = tick;
				mConnectHost = new ConnectThread();
				// Mode 1 dials the host directly; mode 2 goes through the peer-to-peer server with
				// the id and password.
				if (m_WorkMode == 1)
					mConnectHost.connect(m_HostAddr, m_HostPort, mainHandler, msg_connectHost);
				else
					mConnectHost.connectPP(m_ppsvr, m_ppport, mainHandler, msg_connectHost, m_clientSocket, m_ppid,
							m_pppwd);
			}
		}
		if (m_HomeAddr.length() > 0 && m_HomePort > 0) {
			boolean connected = mHomeClient != null && mHomeClient.IsConnect();
			if (!connected && (mConnectHome == null || !mConnectHome.isAlive())
					&& (mLastHomeTick == 0 || tick - mLastHomeTick > 10 * 1000)) {
				mLastHomeTick = tick;
				// State 1 while dialing; onConnectEnd sets 2 on success or 3 on failure, and
				// OnDisconnectClient sets 0.
				m_ConnectHomeState = 1;
				mConnectHome = new ConnectThread();
				mConnectHome.connect(m_HomeAddr, m_HomePort, mainHandler, msg_connectHome);
			}
		}
	}

	private void onConnectEnd(Message msg) {
		boolean home = msg.what == msg_connectHome;
		ConnectThread ct = home ? mConnectHome : mConnectHost;
		if (ct == null)
			return;
		// A non-zero arg1 is a failed dial; the host side simply waits for the next attempt.
		if (msg.arg1 != 0) {
			if (home)
				m_ConnectHomeState = 3;
			return;
		}
		m_lastConnectTime = new Date().getTime();
		// For type 1 the ConnectThread supplies a ClientThread, which here only gets the listener
		// and is started; otherwise its raw socket is wrapped below.
		if (ct.getConnectType() == 1) {
			m_clientSocket = ct.m_clientSocket;
			if (m_clientSocket != null) {
				m_clientSocket.setClientListener(mClientInfo);
				m_clientSocket.start();
			}
			return;
		}
		ClientThread c = new ClientThread(ct.m_socket, null);
		c.setClientListener(mClientInfo);
		if (home) {
			c.m_IsHomeConnect = true;
			mHomeClient = c;
			m_ConnectHomeState = 2;
		} else {
			c.m_IsHostConnect = true;
			m_clientSocket = c;
		}
		// Started only after the listener and role are set, so onStart sends the client info.
		c.start();
	}

	/** A link the box dials announces it (480) as it starts. */
	private final ClientThread.ClientListener mClientInfo = new ClientThread.ClientListener() {
		public void onStart(ClientThread ct) {
			// Sends the box type, the version code and the 64-bit device id.
			ct.SendClientInfo(pt.CLIENT_PlayerBox, m_ver, m_mcid64);
		}
	};

	static void connectHome() {
		McSvrActivity a = m_mcvSvr;
		if (a.mHomeClient != null) {
			a.mHomeClient.Stop();
			a.mHomeClient.Close();
			a.mHomeClient = null;
		}
		// Clearing the wait makes the posted connectLinks dial the home server at once.
		a.mLastHomeTick = 0;
		mainHandler.post(new Runnable() {
			public void run() {
				m_mcvSvr.connectLinks();
			}
		});
	}

	static void OnDisconnectClient(ClientThread c) {
		// Only the matching reference is cleared, so a late disconnect from a replaced link
		// changes nothing.
		if (c == m_clientSocket)
			m_clientSocket = null;
		if (m_mcvSvr != null && c == m_mcvSvr.mHomeClient) {
			m_mcvSvr.mHomeClient = null;
			m_ConnectHomeState = 0;
		}
	}

	static void reset3G() {
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SET3G, 1, 0, 0);
	}

	// ======================================================================================
	// network settings

	public String getLocalIPAddress() throws SocketException {
		// Interfaces are taken in enumeration order; the first IPv4 address of the first up,
		// non-loopback interface wins, or "" when there is none.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isLoopback() || !ni.isUp())
				continue;
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address)
					return a.getHostAddress();
			}
		}
		return "";
	}

	public String get3GIP() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			String n = ni.getName();
			// Only interfaces whose names start with these mobile-data prefixes are searched.
			if (!n.startsWith("ppp") && !n.startsWith("rmnet") && !n.startsWith("wwan") && !n.startsWith("ccmni"))
				continue;
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address)
					return a.getHostAddress();
			}
		}
		return "";
	}

	private static String getIPByName(String name) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(name);
			if (ni == null)
				return "";
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address)
					return a.getHostAddress();
			}
		} catch (SocketException e) {
		}
		return "";
	}

	long getMacByName(String name) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(name);
			byte[] hw = ni == null ? null : ni.getHardwareAddress();
			if (hw == null || hw.length != 6)
				return 0;
			long v = 0;
			// Bytes pack high first, so a 6-byte address fills the low 48 bits of the long; 0
			// means no such interface or no usable address.
			for (byte b : hw)
				v = (v << 8) | (b & 0xff);
			return v;
		} catch (SocketException e) {
			return 0;
		}
	}

	void setip(String ip, String mask, String gw, String dns1, String dns2) {
		mSetTmp77Tick = sa.GetTickCount();
		// Only the address is passed to the card manager, as a temporary IP.
		m_mcnetMgr.mcnet_tmpip(ip);
	}

	void CheckSetEth() {
		if (m_IPType == 0)
			m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SETDHCP, 0, 0, 0);
		else
			m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_SETSTATICIP, 0, 0, 0, m_StaticIP,
					m_ipmask + ";" + m_gateway + ";" + m_dns1 + ";" + m_dns2);
	}

	static void onChangeNet() {
		if (m_mcvSvr != null)
			m_mcvSvr.refreshIP();
		if (mPlayer != null)
			mPlayer.setEthIP(mEthIP);
	}

	static void DoTmpNet() {
		m_mcvSvr.CheckSetEth();
	}

	void closeWifiAP() {
		m_btCurWifiState = 0;
		mApIP = "";
	}

	void openWifiAP() {
		m_btCurWifiState = 2;
	}

	void sendMcnetUdp(String s) {
		if (udp1 != null)
			udp1.send("127.0.0.1", 7100, s);
	}

	// ======================================================================================
	// output card, screen size

	static int getScreenWidth() {
		// The player's canvas size wins once it is known; before that the configured size is used.
		return mPlayer != null && mPlayer.getCanvasWidth() > 0 ? mPlayer.getCanvasWidth() : m_config_width;
	}

	static int getScreenHeight() {
		return mPlayer != null && mPlayer.getCanvasHeight() > 0 ? mPlayer.getCanvasHeight() : m_config_height;
	}

	static void OnSetScreenSize(int w, int h) {
		// In lock mode 2 the locked size replaces whatever size was asked for.
		if (m_lock_dvi == 2) {
			w = m_lock_width;
			h = m_lock_height;
		}
		m_config_width = w;
		m_config_height = h;
		SaveConfig();
		setNeedResetPlayer();
	}

	static void OnScreenResize() {
		setNeedResetPlayer();
	}

	static boolean IsV2() {
		return m_mcnetMgr != null && m_mcnetMgr.IsInitOk() && m_mcnetMode == RecvCardCfg.R_LD && m_rk == 2;
	}

	static boolean isV6k() {
		return m_mcnetMgr != null && m_mcnetMgr.IsInitOk() && m_mcnetMode == RecvCardCfg.R_AXS;
	}

	static void ResetMcnet() {
		if (m_mcnetcfg != null) {
			// new card type and size; the card layout in mcnet.cfg (UDP 6003, 323) is kept
			m_mcnetcfg.cardno = m_mcnetMode;
			// dvi is 1 only for card mode 0.
			m_mcnetcfg.dvi = m_mcnetMode == 0 ? 1 : 0;
			// Both sizes test m_mcnetWidth, so the card size replaces the configured size only
			// when a width is set.
			m_mcnetcfg.screenwidth = m_mcnetWidth != 0 ? m_mcnetWidth : m_config_width;
			m_mcnetcfg.screenheight = m_mcnetWidth != 0 ? m_mcnetHeight : m_config_height;
			m_mcnetcfg.saveMcnetCfg();
		}
		SaveConfig();
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SETCARDTYPE, m_mcnetMode, 0, 0);
		setNeedResetPlayer();
	}

	static boolean ResetMcnet(pt.TCardSet cs) {
		if (cs != m_cardset)
			m_cardset.assign(cs);
		m_mcnetMode = cs.cardtype;
		if (m_mcnetcfg != null)
			m_mcnetcfg.saveMcnetCfg(cs);
		SaveConfig();
		// A negative reply from the card manager means failure; the player is reset either way.
		int r = m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SETCARD, cs.cardtype, 0, 0);
		setNeedResetPlayer();
		return r >= 0;
	}

	static void chkMcnetMode() {
		if (m_lock_dvi != 0)
			m_mcnetMode = 0;
	}

	static void getnumlist(String s, short[] out, char sep) {
		if (s == null)
			return;
		// sep is passed to split as a regular expression, so separators such as '|' or '.' need
		// escaping. A part that is not a number becomes 0, and parts beyond out are ignored.
		String[] ss = s.split(String.valueOf(sep));
		for (int i = 0; i < ss.length && i < out.length; i++) {
			try {
				out[i] = Short.parseShort(ss[i].trim());
			} catch (NumberFormatException e) {
				out[i] = 0;
			}
		}
	}

	static void setV2Port(pt.TCM_SetV2Port p) {
		if (p != m_v2port) {
			m_v2port.x1 = p.x1;
			m_v2port.y1 = p.y1;
			m_v2port.w1 = p.w1;
			m_v2port.h1 = p.h1;
			m_v2port.x2 = p.x2;
			m_v2port.y2 = p.y2;
			m_v2port.w2 = p.w2;
			m_v2port.h2 = p.h2;
		}
		// The eight values go as one comma-separated string, in x1, y1, w1, h1, x2, y2, w2, h2
		// order.
		m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_SETV2PORT, 0, 0, 0,
				String.format("%d,%d,%d,%d,%d,%d,%d,%d", p.x1, p.y1, p.w1, p.h1, p.x2, p.y2, p.w2, p.h2), "");
	}

	static boolean sendPortSet(pt.TPortInfo info) {
		sendV6kSet(String.format("/setScreenRect:d,%d,%d,%d,%d,%d;", info.port, info.x, info.y, info.w, info.h));
		return true;
	}

	static void savePortSet() {
		ArrayList<String> lines = new ArrayList<String>();
		for (pt.TPortInfo p : m_portset) {
			if (p != null)
				lines.add(String.format("port=%d;x=%d;y=%d;w=%d;h=%d", p.port, p.x, p.y, p.w, p.h));
		}
		// One line per port that is set, such as "port=1;x=0;y=0;w=128;h=64".
		McFileUtils.saveTxtFile(mcpath + "/portset.txt", lines);
	}

	static void sendV6kGet(String cmd) {
		// The command travels as the quoted msg field of a cmd line sent by UDP to port 7100 on
		// the local host.
		m_mcvSvr.sendMcnetUdp(String.format("cmd=%d;msg=\"%s\"", McnetManager.McCmd_V6kGet, cmd));
	}

	static void sendV6kSet(String cmd) {
		m_mcvSvr.sendMcnetUdp(String.format("cmd=%d;msg=\"%s\"", McnetManager.McCmd_V6kSet, cmd));
	}

	void checkRgbMode() {
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_RESETRGBMODE, m_rgbmode, m_lxmode, 0);
		setNeedResetPlayer();
	}

	void checkVout() {
		setNeedResetPlayer(); // the new player gets the map's output rectangles (startPlayer)
	}

	/**
	 * The windows of winset.xml into m_ledset (read as the player starts):
	 * {@code <winset><win id="1" left="0" top="0" width="128" height="64" fillmode="1"/>…</winset>}.
	 */
	void loadWinSet() {
		m_ledset.clearWin();
		for (HashMap<String, String> a : readItems(mcpath + "/winset.xml", "win")) {
			LedSet.TWinSet w = new LedSet.TWinSet();
			// A win without a usable id gets its position, starting at 1.
			w.id = intOf(a.get("id"), m_ledset.winset.size() + 1);
			int f = intOf(a.get("fillmode"), 0);
			// A fillmode of 1 or 2 is used as the enum index; any other value falls back to the
			// first constant.
			w.set(intOf(a.get("left"), 0), intOf(a.get("top"), 0), intOf(a.get("width"), 0),
					intOf(a.get("height"), 0), LedSet.TMcvFillMode.values()[f == 1 || f == 2 ? f : 0]);
			m_ledset.winset.add(w);
		}
		m_ledset.wincount = m_ledset.winset.size();
	}

	/** The attributes of each element named tag in an XML file (none when it does not read). */
	static ArrayList<HashMap<String, String>> readItems(String file, String tag) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try (FileInputStream in = new FileInputStream(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// Only start tags named tag count, and their attribute maps keep file order in the
				// list.
				if (ev != XmlPullParser.START_TAG || !parser.getName().equals(tag))
					continue;
				HashMap<String, String> a = new HashMap<String, String>();
				for (int i = 0; i < parser.getAttributeCount(); i++)
					a.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				list.add(a);
			}
		} catch (Exception e) {
			sa.ps("read " + file + ": " + e);
		}
		return list;
	}

	static int intOf(String s, int def) {
		try {
			// A null, empty or non-numeric string gives def; null fails on trim and is caught.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// ======================================================================================
	// bright, volume, relay

	/** 1 manual, 2 the schedule's entry in force (the default outside its entries), else the default. */
	static int getcurBright() {
		// An empty schedule, or a time outside every entry, gives DEFAULT_BRIGHT.
		if (m_brightMode == 2 && m_mcvSvr != null)
			return schedValue(m_mcvSvr.m_brightTime, DEFAULT_BRIGHT);
		return m_brightMode == 1 ? m_brightManual : DEFAULT_BRIGHT;
	}

	static void setBright(int v) {
		// Clamped to 0..100 (130 becomes 100). This also switches to manual mode, so schedules no
		// longer override it.
		if (v < 0)
			v = 0;
		if (v > 100)
			v = 100;
		m_brightManual = v;
		m_brightMode = 1;
		setBrightSdk(v);
	}

	static void setBrightSdk(int v) {
		m_curBright = v;
		// The player takes 0..1, so 80 becomes 0.8, while the card gets the whole-number value.
		if (mPlayer != null)
			mPlayer.setBright(v / 100f);
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SETBRIGHT, v, 0, 0);
	}

	void CheckBright() {
		setBrightSdk(getcurBright());
	}

	void setVolume(int v) {
		m_curVolume = v;
		if (mPlayer != null)
			mPlayer.setVolume(v / 100f);
	}

	void CheckVolume() {
		// Makes the same choice as getcurBright, with 100 as the default volume.
		setVolume(m_volumeMode == 1 ? m_volumeManual : m_volumeMode == 2 ? schedValue(m_volumeTime, 100) : 100);
	}

	void SetRelay(int a, int b) {
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SETRELAY, a, b, 0);
	}

	/** In schedule mode the relays follow the entry in force (value bit 0 relay 1, bit 1 relay 2; off outside). */
	void CheckRelay() {
		if (m_relayMode != 2)
			return;
		mCurRelay = schedValue(m_relayTime, 0);
		// Value 3 turns both relays on, 2 turns on only relay 2, and 0 turns both off.
		SetRelay(mCurRelay & 1, (mCurRelay >> 1) & 1);
	}

	void LoadBrightTime(String file) {
		m_brightTime = loadTimes(file);
		// Setting the tick to now makes the next timer tick apply the loaded schedule.
		m_tickNeedCheckBright = sa.GetTickCount();
		m_IsNeedCheckBright = true;
	}

	void LoadVolumeTime(String file) {
		m_volumeTime = loadTimes(file);
		m_tickNeedCheckVolume = sa.GetTickCount();
		m_IsNeedCheckVolume = true;
	}

	void LoadRelayTime(String file) {
		m_relayTime = loadTimes(file);
		m_IsNeedCheckRelay = true;
	}

	/**
	 * A schedule file: {@code <item begin="08:00" end="18:30:00" value="80"/>} elements, times of day
	 * (an end before the begin runs past midnight); kept as {begin, end, value} in seconds of the day.
	 */
	static ArrayList<int[]> loadTimes(String file) {
		ArrayList<int[]> list = new ArrayList<int[]>();
		// Each item gives {begin, end, value}; missing times become 0 and a missing value becomes
		// 0.
		for (HashMap<String, String> a : readItems(file, "item"))
			list.add(new int[] { daySec(a.get("begin")), daySec(a.get("end")), intOf(a.get("value"), 0) });
		return list;
	}

	static int daySec(String t) {
		// The parts are hours, minutes and seconds: "08:00" gives 28800 and "18:30:00" gives
		// 66600; missing parts count as 0.
		String[] p = (t == null ? "" : t).split(":");
		int s = 0;
		for (int i = 0; i < 3; i++)
			s = s * 60 + (i < p.length ? intOf(p[i], 0) : 0);
		return s;
	}

	/** The value of the first entry that covers now, else def. */
	static int schedValue(ArrayList<int[]> list, int def) {
		if (list == null)
			return def;
		java.util.Calendar c = java.util.Calendar.getInstance();
		int now = c.get(java.util.Calendar.HOUR_OF_DAY) * 3600 + c.get(java.util.Calendar.MINUTE) * 60
				+ c.get(java.util.Calendar.SECOND);
		for (int[] e : list) {
			// The end is exclusive, and the first matching entry wins; an entry 79200..21600
			// (22:00 to 06:00) covers 23:00 and 05:00.
			if (e[0] <= e[1] ? now >= e[0] && now < e[1] : now >= e[0] || now < e[1])
				return e[2];
		}
		return def;
	}

	// ======================================================================================
	// time

	/** "yyyy-MM-dd HH:mm:ss" to "yyyyMMdd.HHmmss"; "" when it does not parse. */
	static String getstime(String s) {
		try {
			// Parsed and printed in the default zone, so the clock time is unchanged.
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim());
			return new SimpleDateFormat("yyyyMMdd.HHmmss").format(d);
		} catch (Exception e) {
			return "";
		}
	}

	void SetDateTime(String stime, int mode) {
		m_mcnetMgr.mcnet_cmd3(McnetManager.MCNET_CMD_SETTIME, mode, 0, 0, stime, "");
	}

	/** As the device keeps it (AlarmManager: persisted, the default zone follows); an unknown zone is refused. */
	void setTimezone(String tz) {
		// Only a zone that AlarmManager accepts is stored in m_timezone.
		try {
			((android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE)).setTimeZone(tz);
			m_timezone = tz;
		} catch (IllegalArgumentException e) {
			sa.ps("set timezone " + tz + ": " + e);
		}
	}

	String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	static void reboot() {
		m_mcvSvr.sendMcnetUdp(String.format("cmd=%d", McnetManager.McCmd_Reboot));
	}

	// ======================================================================================
	// USB, files, misc

	static boolean isOEM() {
		return OEM_NAME.length() > 0;
	}

	static String getString(InputStream in, String charset) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try {
			int n;
			// Reads until the stream reports no more bytes. On an error, the bytes read so far are
			// returned decoded with the platform charset.
			while ((n = in.read(b)) > 0)
				bo.write(b, 0, n);
			in.close();
			return bo.toString(charset);
		} catch (IOException e) {
			return bo.toString();
		}
	}

	/** Serial data to every PC client that listens to the COM port (cmd 474). */
	static void sendBackComData(byte[] data, int start, int len) {
		ServerThread s = m_mcvSvr.mServer;
		// The client list is locked, so clients joining or leaving cannot change it during the
		// loop.
		synchronized (s.clients) {
			for (ClientThread c : s.clients) {
				if (c.listenCom != 0)
					c.sendSmComData(data, start, len);
			}
		}
	}

	static void SetHdminInOutMode(UserCom.TUserHdmiInOutMode m) {
		m_mcvSvr.startHdmiIn(m.mode, m.x1, m.y1, m.w, m.h, 0);
	}

	void putExInfo(String s) {
		// "a=1;b=2" stores a→1 and b→2. Keys are trimmed and values kept as given; parts with no
		// key before '=' are skipped.
		for (String kv : s.split(";")) {
			int k = kv.indexOf('=');
			if (k > 0)
				mExInfo.put(kv.substring(0, k).trim(), kv.substring(k + 1));
		}
	}

	void setComInfo(String s) {
		mComInfo = s;
	}

	String getComInfo() {
		return mComInfo;
	}

	/** Factory test mode: a QC pass marker from a stick (QCPASS_FILE) or on the device. */
	void initTestFactroy() {
		// The marker on the device alone turns factory mode on, with an empty mQCPass.
		mIsFactoryVer = McFileUtils.IsExists(QCPASS_FILE) || McFileUtils.IsExists("/data/QCPASS");
		mQCPass = McFileUtils.IsExists(QCPASS_FILE) ? McFileUtils.loadTxtFile(QCPASS_FILE) : "";
		if (mMgrTestInfo == null && mIsFactoryVer)
			mMgrTestInfo = new MgrTestInfo(this);
	}

	private String mStockKey = "";
	private final HashMap<StockInfoType, StockInfo> mStocks = new HashMap<>();

	/** The quote services' key: the text of mcpath/stk.dat (uploaded by 301). Services made with another are ended. */
	void initStockKey() {
		String k = McFileUtils.IsExists(mcpath + "/stk.dat") ? McFileUtils.loadTxtFile(mcpath + "/stk.dat").trim() : "";
		synchronized (mStocks) {
			// Services built with an old key are closed before the new key is stored, under the
			// same lock that getStockService uses.
			if (!k.equals(mStockKey))
				closeStockService();
			mStockKey = k;
		}
	}

	boolean startVideoNet(int h, int addrlen, int ax, int ay, int dec) {
		return m_mcnetMgr.mcnet_cmd2(McnetManager.MCNET_CMD_STARTVIDEONET, h, addrlen, ax, ay, dec, 0, 0) >= 0;
	}

	void stopVideoNet(int code) {
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_STOPVIDEONET, code, 0, 0);
	}

	// ---- HDMI in

	void startHdmiIn() {
		startHdmiIn(1, m_hdmiin_left, m_hdmiin_top, m_hdmiin_width, m_hdmiin_height, 0);
	}

	void startHdmiIn(int objtype, int n1, int n2, int n3, int n4, int n5) {
		// The object type is kept as the started state; 0 means stopped.
		m_IsStartHdmiIn = objtype;
		m_mcnetMgr.mcnet_cmd2(McnetManager.MCNET_CMD_HDMIIN, objtype, n1, n2, n3, n4, n5, 0);
	}

	void stopHdmiIn() {
		m_IsStartHdmiIn = 0;
		m_mcnetMgr.mcnet_cmd2(McnetManager.MCNET_CMD_HDMIIN, 0, 0, 0, 0, 0, 0, 0);
		// Once the input stops, the next timer tick restarts the programs.
		m_IsNeedPlayMcv = true;
	}

	void onFoundHdmiIn(int state) {
		synchronized (mHdmiInListeners) {
			// Each listener hears onHdmiIn when mHdmiInState is 1, and onHdmiOut otherwise.
			for (TVTexture.HdmiInStateListener l : mHdmiInListeners) {
				if (mHdmiInState == 1)
					l.onHdmiIn();
				else
					l.onHdmiOut();
			}
		}
	}

	// ---- hard draw and AXS

	int getCardSetMsg(int[] buf) {
		synchronized (m_msglist1) {
			// Takes the first message entry, copies as much of its data as buf holds, and returns
			// its code; returns 0 when there is none.
			for (TMsgCardSet m : m_msglist1) {
				if (m.buf == null) {
					m_msglist1.remove(m);
					// The removal inside the loop is followed at once by a return, so iteration
					// never continues over the changed list.
					System.arraycopy(m.data, 0, buf, 0, Math.min(buf.length, m.data.length));
					return m.msg;
				}
			}
		}
		return 0;
	}

	byte[] beginCardSetMsgBuf() {
		synchronized (m_msglist1) {
			for (TMsgCardSet m : m_msglist1) {
				// The buffer entry stays in the list until endCardSetMsgBuf, which must follow
				// each begin that returned a buffer.
				if (m.buf != null) {
					mCurMsgBuf = m;
					return m.buf;
				}
			}
		}
		return null;
	}

	void endCardSetMsgBuf() {
		synchronized (m_msglist1) {
			m_msglist1.remove(mCurMsgBuf);
			mCurMsgBuf = null;
		}
	}

	MySurfaceView HardStart() {
		MySurfaceView v = new MySurfaceView(this);
		// A view the size of the display, placed at the origin over the player.
		v.setLayoutParams(new AbsoluteLayout.LayoutParams(m_screenwidth, m_screenheight, 0, 0));
		mMainLayout.addView(v);
		return v;
	}

	void HardEnd(MySurfaceView v) {
		if (v != null)
			mMainLayout.removeView(v);
	}

	ClientThread getAxsClient() {
		return mAxsClient;
	}

	/** UDP 7321: the extension board's service is up; the output goes to its (AXS) cards. */
	void startAxsSPI() {
		// The card mode changes only when it differs, so a repeated notice does not reset the
		// player again.
		if (m_mcnetMode != RecvCardCfg.R_AXS) {
			m_mcnetMode = RecvCardCfg.R_AXS;
			ResetMcnet();
		}
	}

	void startRgbShot(int w, int h) {
		m_IsDisableMcv = true;
		// The bitmap is reused while the size matches; program play stays disabled until
		// stopRgbShot.
		if (mRgbShotBmp == null || mRgbShotBmp.getWidth() != w || mRgbShotBmp.getHeight() != h)
			mRgbShotBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (mPlayer != null)
			mPlayer.startRgbShot(w, h);
	}

	void stopRgbShot() {
		m_IsDisableMcv = false;
		if (mPlayer != null)
			mPlayer.stopRgbShot();
	}

	void updateRgbShot(byte[] d, int off, int len, int w, int h) {
		updateRgbShot(d, off, len, w, h, 0, 0);
	}

	void updateRgbShot(byte[] d, int off, int len, int w, int h, int x, int y) {
		Bitmap bmp = mRgbShotBmp;
		// Data shorter than w × h × 4 bytes is dropped.
		if (bmp == null || len < w * h * 4)
			return;
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int p = off + i * 4;
			// Bytes arrive as R, G, B, A: 10, 20, 30, 255 become 0xFF0A141E in ARGB.
			px[i] = ((d[p + 3] & 0xff) << 24) | ((d[p] & 0xff) << 16) | ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
		}
		synchronized (bmp) {
			// The bitmap is locked while it is written, and the copied area is clipped at its
			// right and bottom edges.
			bmp.setPixels(px, 0, w, x, y, Math.min(w, bmp.getWidth() - x), Math.min(h, bmp.getHeight() - y));
		}
	}

	static void startDisableMcBox() {
		m_IsDisableMcv = true;
	}

	static void stopDisableMcBox() {
		m_IsDisableMcv = false;
	}

	/** The player's restart takes the new model (initMcBox). */
	static void resetMcBoxModel(String model) {
		mMcBoxInfo.model = model;
		setNeedResetPlayer();
	}

	/**
	 * McBox mode where the device's marker is: the model (the one last given, else the first of the model list;
	 * the user config's wins in McBoxMgr.init) gives the box type; the box manager reads its files before the
	 * player starts.
	 */
	private void initMcBox() {
		m_isMcBox = 0;
		synchronized (XmlUtils.getLockObj()) {
			// Without the system marker, or without a loaded, non-empty model list, the box stays
			// at type 0.
			if (!McFileUtils.IsExists("/system/etc/mcb") || !McBoxMgr.loadModelInfo("/data/model.xml")
					|| McBoxMgr.getModelCount() == 0)
				return;
		}
		// If no model has been given yet, the first model of the list is used.
		if (mMcBoxInfo.model.length() == 0)
			mMcBoxInfo.model = McBoxMgr.getModelInfo(0).model;
		mPlayer.setMcBoxModel(mMcBoxInfo.model);
		mPlayer.setMcBoxType(McBoxMgr.getBoxTypeByModel(mMcBoxInfo.model));
		// After init the player's model is read back, and the type and face size then follow that
		// model.
		if (!McvPlayer.mMcBoxMgr.init())
			sa.ps("mcbox init failed: " + mPlayer.getMcBoxModel());
		mMcBoxInfo.model = mPlayer.getMcBoxModel();
		m_isMcBox = McBoxMgr.getBoxTypeByModel(mMcBoxInfo.model);
		mPlayer.setMcBoxType(m_isMcBox);
		McBoxModel m = McvPlayer.mMcBoxMgr.model_box;
		// The player's face size wins; otherwise the model's is used, or 0 when there is no model.
		mMcBoxInfo.size = mPlayer.getMcBoxFaceSize() > 0 ? mPlayer.getMcBoxFaceSize() : m != null ? m.face_size : 0;
	}

	// ---- screenshot

	void getScreenShot(ClientThread c) {
		if (mPlayer == null) {
			c.endWaitScreenShot();
			return;
		}
		mShotClient = c;
		mPlayer.doScreenShot();
	}

	public void onScreenShotEnd(ByteArrayOutputStream shotdata, int w, int h) {
		// A shot requested over UDP is answered there and does not end a TCP client's wait.
		if (mMgrRecv != null && mMgrRecv.mIsUdpShot) {
			mMgrRecv.mIsUdpShot = false;
			mMgrRecv.sendScreenShot(shotdata, w, h);
			return;
		}
		ClientThread c = mShotClient;
		mShotClient = null;
		if (c == null)
			return;
		// A failed shot still ends the client's wait, with no data sent.
		if (shotdata != null)
			c.sendSmData(shotdata.toByteArray(), 0, 1, w, h, null, null);
		c.endWaitScreenShot();
	}

	// ---- sync, same mode

	static boolean isSyncHead() {
		return mPlayer != null && mPlayer.ishead();
	}

	static boolean isSyncMember() {
		return mPlayer != null && mPlayer.ismember();
	}

	static boolean isSyncHeadSame() {
		return mPlayer != null && mPlayer.isheadSame();
	}

	static boolean isSyncHeadSetOk() {
		// This box is head by setting when its number equals the bind's head number, which
		// loadBindSet makes at least 1 in mode 2.
		return m_ledset != null && m_ledset.SyncHeadBoxNo > 0 && m_SyncBoxNo == m_ledset.SyncHeadBoxNo;
	}

	static boolean isSameHeadSetOk() {
		// Same-mode head when the stored head MAC equals this device's id; 0 means no head is set.
		return m_syncheadmac != 0 && m_syncheadmac == m_mcid64;
	}

	void OnRecvSyncPos(ClientThread c, byte[] buf, int pos) {
		// the head's sync packet follows the 382 fields whole, its own 8-byte head first
		if (mPlayer != null)
			mPlayer.onRecvSyncPos(buf, pos + 8);
	}

	/** A same-mode command (384): a member asks the head for its positions; the head sets the video play mode. */
	private void onSameCmd(int cmd, int n1) {
		// Only the head answers position requests, and only members take a video play mode.
		if (cmd == pt.SameCmd_GetSyncPos && mPlayer.isheadSame())
			mPlayer.setSameCmd(cmd);
		else if (cmd == pt.SameCmd_VideoPlayMode && !mPlayer.isheadSame())
			mPlayer.setVideoPlayMode(n1);
	}

	void stopSame() {
		m_syncSameType = 0;
		m_sameClient = null;
		if (mPlayer != null)
			mPlayer.setSyncPlaySame(sync.TSyncRole.emSyncNull);
	}

	// ---- FTP / object storage

	void onGetFtpSts(pt.TCM_FtpSetSts p) {
		mSts.access_key_id = p.aid;
		mSts.access_key_secret = p.akey;
		mSts.token = p.token;
		mSts.bucket = p.bucket;
		mSts.endpoint = p.endpoint;
		mSts.room = p.room;
		mSts.timeoutSec = p.timeoutSec;
		if (m_mcFtp != null)
			m_mcFtp.SetSTS(mSts);
	}

	void onGetFtpRoom(pt.TCM_FtpSetRoom p) {
		mSts.room = p.room;
		if (m_mcFtp != null)
			m_mcFtp.SetSTS(mSts);
	}

	void onGetFtpShareMedia(pt.TCM_FtpShareMedia p) {
		TShareMediaSet s = new TShareMediaSet();
		s.res_mode = p.res_mode;
		s.res_path = p.res_path;
		s.local_res_mode = p.local_res_mode;
		s.local_res_path = p.local_res_path;
		s.res_minsize = p.res_minsize;
		s.res_fileext1 = p.res_fileext1;
		if (m_mcFtp != null)
			m_mcFtp.SetShareMediaSet(s);
	}

	boolean startFtpOss(String path, String dest, int mode, String para, int oss) {
		if (m_mcFtp == null)
			return false;
		// A relative destination is placed under mcpath.
		String save = McFileUtils.pather(dest.startsWith("/") ? dest : mcpath + "/" + dest);
		// An upload replaces the queue with the one local file and starts it into path; success
		// needs both steps to succeed.
		if ((mode & pt.FtpMsk_Upload) != 0) {
			// the local file goes up into the object folder path
			m_mcFtp.GetUploadMgr().clearUpload();
			return m_mcFtp.GetUploadMgr().addUploadFile(McFileUtils.unpather(save), "")
					&& m_mcFtp.GetUploadMgr().startUpload(path) == 0;
		}
		IMcFtpDownload d = m_mcFtp.GetDownloadMgr();
		d.clearDownload();
		// mOssFile records where the object will land, so the end callback can apply it with
		// mOssMode.
		if (!d.addDownloadFile(path, ""))
			return false;
		// Download puts a file object at save path + object name
		mOssSvrPath = path;
		mOssFile = save + McFileUtils.GetFileName(McFileUtils.unpather(path));
		mOssMode = mode;
		return d.startDownload(save) == 0;
	}

	/** A finished download (FTP task or cloud) is applied by the task's pt.FtpMsk_ flags. */
	void onFtpTaskEnd(String file, int mode) {
		file = McFileUtils.unpather(file);
		String name = McFileUtils.GetFileName(file);
		// An archive is unpacked next to itself; a failure is logged and the later steps still
		// run.
		if ((mode & pt.FtpMsk_zip) != 0) {
			try {
				ZipUtils.upZipFile(new File(file), new File(file).getParent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The program name used below comes from the archive name through GetFileMain.
			name = McFileUtils.GetFileMain(name);
		}
		// Each flag is checked on its own, so one download can trigger an update, load a list and
		// set a program.
		if ((mode & pt.FtpMsk_mcu) != 0) {
			Message m = new Message();
			m.what = m_msg_UpdateApk;
			Bundle b = new Bundle();
			b.putString("file", file);
			m.setData(b);
			mainHandler.sendMessage(m);
		}
		if ((mode & pt.FtpMsk_PlayList) != 0) {
			McFileUtils.copyFile(file, mcpath + "/playlist.txt");
			McPlayListMgr.LoadPlayMcvList();
			m_IsNeedPlayMcv = true;
		}
		// With NotPlay the program is downloaded but not made the default.
		if ((mode & pt.FtpMsk_Mcv) != 0 && (mode & pt.FtpMsk_NotPlay) == 0) {
			SetDefaultMcv(name, 0);
			m_IsNeedPlayMcv = true;
		}
	}

	String getFtpOssSvrPath() {
		return mOssSvrPath;
	}

	// ======================================================================================
	// main handler

	private void onMainMessage(Message msg) {
		Bundle b = msg.getData();
		switch (msg.what) {
		case pt.msg_ShowMess:
			sa.ps(b.getString("rem"));
			break;
		case pt.msg_cm_DefalutMcv: {
			// An out-of-range window falls back to 0. An empty default stops that window;
			// otherwise its default plays.
			int w = msg.arg1;
			if (w < 0 || w >= m_defaultMcvList.length)
				w = 0;
			String name = w == 0 ? m_defaultMcv : m_defaultMcvList[w];
			if (name == null || name.length() == 0)
				stopMcv(w);
			else
				PlayMcv(name, 0, w);
			if (mServer != null)
				mServer.sendCurMcv();
			break;
		}
		case pt.msg_cm_FontScale:
			setNeedResetPlayer();
			break;
		case McvPlayer.msg_needRefreshCurMcv:
			if (mServer != null)
				mServer.sendCurMcv();
			break;
		case m_msg_OnDrawThreadError:
		case m_msg_needRestart:
			restartPlayer();
			break;
		case msg_connectHost:
		case msg_connectHome:
			onConnectEnd(msg);
			break;
		case m_msg_addTmpText:
			// Shows the text last stored in m_CM_TmpText, converted field by field.
			if (mPlayer != null && m_CM_TmpText != null)
				mPlayer.showTmpText(toTmpText(m_CM_TmpText));
			break;
		case m_msg_closeScreen:
			doCloseScreen();
			break;
		case m_msg_openScreen:
			doOpenScreen();
			break;
		case m_msg_foundUSB:
			mMgrFile.m_usbState = MgrFile.TUsbState.usbPlugin;
			break;
		case m_msg_hdmiinStart:
			startHdmiIn(b.getInt("objtype"), b.getInt("n1"), b.getInt("n2"), b.getInt("n3"), b.getInt("n4"),
					b.getInt("n5"));
			break;
		case m_msg_hdmiinStop:
			stopHdmiIn();
			break;
		case m_msg_hellomess:
			if (mPlayer != null)
				mPlayer.doHello();
			break;
		case m_msg_loadAddTimer:
			playMgr.LoadAddTimer();
			break;
		case m_msg_loadTimerMcv:
			playMgr.LoadTimerMcv();
			break;
		case m_msg_MessageBox:
		case m_msg_SetImageBox:
		case m_msg_SetVideoBox:
		case m_msg_setGridView:
		case m_msg_setGridData:
		case m_msg_setGridClear:
		case m_msg_setGridAddRow:
			onMcvDataMessage(msg.what, b.getByteArray("data"));
			break;
		case m_msg_onHello:
			printMessage(String.format("Hello %s %s %s", b.getString("name"), b.getString("ip"), b.getString("mcid")));
			break;
		case m_msg_pauseMcv:
			if (mPlayer != null)
				mPlayer.pauseMcv();
			break;
		case m_msg_resumeMcv:
			if (mPlayer != null)
				mPlayer.resumeMcv();
			break;
		case m_msg_playUSB:
			// Mode 0 goes back to the defaults; otherwise the stick's files are played, provided
			// its folder is known.
			if (m_usbmode == 0) {
				m_isPlayUSB = 0;
				PlayMcv();
			} else if (m_usbdir.length() > 0)
				startPlayUSBTmp();
			break;
		case m_msg_Reboot:
			showMess("正在重启...", "Rebooting ...", true);
			break;
		case m_msg_replayMcv:
			stopMcv();
			PlayMcv();
			break;
		case m_msg_resetConfig:
			restoreFactory(2);
			break;
		case m_msg_resetNet:
			CheckSetEth();
			onChangeNet();
			break;
		case m_msg_resetRGB:
			checkRgbMode();
			break;
		case m_msg_resetWifi:
			m_WifiFailCount = 0;
			WifiConnect wc = new WifiConnect(wifiManager);
			wc.Connect(m_WifiSSID, m_WifiPwd, wc.GetWifiType(m_WifiType));
			break;
		case m_msg_SetSameMode: {
			// a mode set over UDP (no client) has the UDP link as its source
			m_sameClient = msg.obj != null ? (ClientThread) msg.obj : m_udpClient;
			m_syncheadmac = b.getLong("headmac");
			m_syncSameType = b.getInt("synctype");
			if (mPlayer != null) {
				mPlayer.setRandSeed(b.getInt("randseed"));
				// Synctype 0 leaves same mode. Otherwise this box is head when the head MAC is its
				// own id, and a member if not.
				mPlayer.setSyncPlaySame(m_syncSameType == 0 ? sync.TSyncRole.emSyncNull
						: (m_syncheadmac == m_mcid64 ? sync.TSyncRole.emSyncHead : sync.TSyncRole.emSyncMember));
			}
			break;
		}
		case m_msg_SetSyncCmd:
			// In same mode the command is handled locally; otherwise it is sent on to the sync
			// group.
			if (mPlayer != null && mPlayer.isSyncSame())
				onSameCmd(b.getInt("cmd"), b.getInt("n1"));
			else if (mPlayer != null)
				mPlayer.sendSyncCmd(b.getInt("cmd"), 0, b.getInt("n1"), b.getInt("n2"), b.getLong("m1"), 0, null);
			break;
		case m_msg_settime:
			SetDateTime(m_stime, msg.arg1);
			break;
		case m_msg_stopaxs:
			// AXS output ends: programs are enabled and started again.
			m_IsDisableMcv = false;
			mHardDrawAxs.HardEnd();
			PlayMcv();
			break;
		case m_msg_UpdateApk:
			// The sender goes to MgrUpdate.m_UpdateClient; it is null for the message that
			// onFtpTaskEnd sends.
			MgrUpdate.m_UpdateClient = (ClientThread) msg.obj;
			mMgrUpdate.ChkUpdate(b.getString("file"), McFileUtils.GetFileName(b.getString("file")), false);
			break;
		default:
			break;
		}
	}

	private static McvPlayer.TTmpText toTmpText(pt.TCM_TmpText m) {
		McvPlayer.TTmpText t = new McvPlayer.TTmpText();
		t.tag = m.tag;
		t.playtimeAll = m.playtimeAll;
		t.playCountAll = m.playCountAll;
		t.left = m.left;
		t.top = m.top;
		t.width = m.width;
		t.height = m.height;
		t.borderwidth = m.borderwidth;
		t.bordercolor = m.bordercolor;
		t.fontcolor = m.fontcolor;
		t.backmode = m.backmode;
		t.backcolor = m.backcolor;
		t.alignx = m.alignx;
		t.aligny = m.aligny;
		t.playtime = m.playtime;
		t.wrap = m.wrap;
		t.speedLevel = m.speedLevel;
		t.drawmode = m.drawmode;
		t.aniMode = m.aniMode;
		t.fontsize = m.fontsize;
		t.res = m.res;
		t.txt = m.txt;
		return t;
	}

	/** The packets ClientThread forwards whole (head of 8 bytes first) to the active program. */
	private void onMcvDataMessage(int what, byte[] data) {
		Mcv m = getActiveMcv();
		if (m == null || data == null)
			return;
		// Fields start after the 8-byte head; only the grid view takes the whole packet from
		// offset 0.
		int pos = 8;
		switch (what) {
		case m_msg_MessageBox: {
			pt.TCM_MessageBox p = new pt.TCM_MessageBox();
			p.getFromBuf(data, pos);
			Mcv.TMessageBox mb = new Mcv.TMessageBox();
			mb.tag = p.tag;
			mb.timeout = p.timeout;
			mb.width = p.width;
			mb.height = p.height;
			mb.fontsize = p.fontsize;
			mb.fontcolor = p.fontcolor;
			mb.fontsize2 = p.fontsize2;
			mb.fontcolor2 = p.fontcolor2;
			mb.backcolor = p.backcolor;
			mb.title = p.title;
			mb.title2 = p.title2;
			mb.backimg = p.backimg;
			mb.left = p.left;
			mb.top = p.top;
			m.ShowMessageBox(mb);
			break;
		}
		case m_msg_SetImageBox: {
			pt.TCM_SetImageBox p = new pt.TCM_SetImageBox();
			p.getFromBuf(data, pos);
			m.setImageBox(p.szImageBoxName, p.szUserDir, p.szUserImageFile);
			break;
		}
		case m_msg_SetVideoBox: {
			pt.TCM_SetVideoBox p = new pt.TCM_SetVideoBox();
			p.getFromBuf(data, pos);
			m.setVideoBox(p.szVideoBoxName, p.szUserDir, p.szUserVideoFile);
			break;
		}
		case m_msg_setGridView:
			m.setGridView(data, 0);
			break;
		case m_msg_setGridData: {
			pt.TCM_GridData p = new pt.TCM_GridData();
			p.getFromBuf(data, pos);
			m.setGridData(p.gridid, p.column, p.txts);
			break;
		}
		case m_msg_setGridClear: {
			pt.TCM_GridClear p = new pt.TCM_GridClear();
			p.getFromBuf(data, pos);
			m.setGridClear(p.gridid);
			break;
		}
		case m_msg_setGridAddRow: {
			pt.TCM_GridAddRow p = new pt.TCM_GridAddRow();
			p.getFromBuf(data, pos);
			m.GridAddRow(p.gridid, p.row, p.txts);
			break;
		}
		}
	}

	// ======================================================================================
	// IMcSvrActivity

	public Context getmainContext() {
		return this;
	}

	public CameraSet getCameraSet() {
		return mMgrCamera == null ? null : mMgrCamera.mCameraSet;
	}

	public Activity getActivity() {
		return this;
	}

	public long getCurTick() {
		// System time corrected by m_deltaTick.
		return System.currentTimeMillis() + m_deltaTick;
	}

	public int getDefaultWinMode() {
		return m_defaultWinMode;
	}

	public int getSameBoxCount() {
		return m_SyncBoxCount;
	}

	public AbsoluteLayout getmainLayout() {
		return mMainLayout;
	}

	public int getMcnetMaxFps() {
		return m_cardset.maxfps;
	}

	public float getDP() {
		return m_ledDP;
	}

	public int getMcnetCardType() {
		return m_mcnetMode;
	}

	public Mcv.TDgnInfo getDgnInfo() {
		return m_dgn;
	}

	public void doReboot() {
		reboot();
	}

	public void closeStockService() {
		synchronized (mStocks) {
			for (StockInfo s : mStocks.values())
				s.closeStock();
			mStocks.clear();
		}
	}

	public void doCloseScreen() {
		m_IsCloseScreen = true;
		stopMcv();
		if (mPlayer != null)
			mPlayer.setEnterBlack(true);
	}

	public void doOpenScreen() {
		m_IsCloseScreen = false;
		if (mPlayer != null)
			mPlayer.setEnterBlack(false);
		PlayMcv();
	}

	/**
	 * The quote service of the type, made once with the key, started and kept; null with no key or for a type with
	 * none.
	 */
	public StockInfo getStockService(StockInfoType infoType) {
		synchronized (mStocks) {
			StockInfo s = mStocks.get(infoType);
			// An existing service is returned as it is; with no key, nothing new is made and null
			// is returned.
			if (s != null || mStockKey.length() == 0)
				return s;
			switch (infoType) {
			case emStock:
				s = new Stock(mStockKey);
				break;
			case emForex:
				s = new StockForex(mStockKey);
				break;
			case emFund:
				s = new StockFund(mStockKey);
				break;
			case emRank:
				s = new StockRank(mStockKey);
				break;
			case emOption:
				s = new StockOption(mStockKey);
				break;
			case emCjkxKuaixun:
				s = new StockCjkxKuaixun(mStockKey);
				break;
			default:
				return null;
			}
			// Started once here and kept until closeStockService runs or a new key arrives.
			s.start();
			mStocks.put(infoType, s);
			return s;
		}
	}

	public HdmiFmt getHdmiInFmt() {
		return mHdmiInFmt;
	}

	public int getTimeColor() {
		return 0;
	}

	public boolean onMcvError(Object ex, int mcv_errcode, Exception mcv_ex) {
		sa.ps("mcv error %d %s", mcv_errcode, mcv_ex == null ? "" : mcv_ex.toString());
		return false;
	}

	public int getVirtualWidth() {
		return m_config_width;
	}

	public int getVirtualHeight() {
		return m_config_height;
	}

	public Bitmap getRgbShotCanvas() {
		return mRgbShotBmp;
	}

	public Bitmap getHardTestCanvas() {
		return mHardDraw == null ? null : mHardDraw.m_bmp;
	}

	public boolean onSetBackColor(int _backcolor) {
		return false;
	}

	public String getBoxModel() {
		return m_model;
	}

	public boolean is4GModel() {
		return m_3gType != 0;
	}

	public String getDebugMess1() {
		return m_debuginfo;
	}

	public String getExInfo(String stypekey, String sdefval) {
		String v = mExInfo.get(stypekey);
		return v == null ? sdefval : v;
	}

	/** A city's weather: state 0 being fetched, 1 got (info, at tick), 2 failed. */
	static class TCityWeather {
		int state;
		long tick;
		Weather.CityWeather info;
	}

	static final long WEATHER_REFRESH_MS = 3 * 3600 * 1000L;
	private final HashMap<String, TCityWeather> mWeather = new HashMap<>();

	/** Fetches the city's weather on a thread of its own, unless it is being fetched or was got less than 3 h ago. */
	public void startGetWeather(final String city) {
		// A placeholder in state 0 is stored before the thread starts, so calls for the same city
		// in the meantime return at once.
		final TCityWeather w = new TCityWeather();
		synchronized (mWeather) {
			TCityWeather o = mWeather.get(city);
			// Fetched again after a failure, or when the data is more than 3 h (10,800,000 ms)
			// old.
			if (o != null && (o.state == 0 || o.state == 1 && sa.GetTickCount() - o.tick < WEATHER_REFRESH_MS))
				return;
			mWeather.put(city, w);
		}
		new Thread("weather") {
			public void run() {
				Weather.CityWeather cw = fetchWeather(city);
				synchronized (mWeather) {
					w.info = cw;
					w.tick = sa.GetTickCount();
					w.state = cw == null ? 2 : 1;
				}
			}
		}.start();
	}

	/**
	 * Asks the weather service (weatherUrl in config.xml) for a city ("city" query). The reply is UTF-8 text of
	 * "key=value" lines: city, quality, pm25, armtime, arm1, arm2, and per day n from 1: wean, tempn, windn, iconn.
	 */
	static Weather.CityWeather fetchWeather(String city) {
		if (m_weatherUrl.length() == 0)
			return null;
		try {
			HashMap<String, String> q = new HashMap<>();
			q.put("city", city);
			org.apache.http.HttpResponse r = HttpUtils.doGet(m_weatherUrl, null, "GET", null, q);
			String t = org.apache.http.util.EntityUtils.toString(r.getEntity(), "UTF-8");
			// Any reply other than 200 gives null.
			if (r.getStatusLine().getStatusCode() != 200)
				return null;
			HashMap<String, String> v = new HashMap<>();
			// Each line splits at its first '=', so values may contain '='; lines without a key
			// are skipped.
			for (String l : t.split("\n")) {
				int i = l.indexOf('=');
				if (i > 0)
					v.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
			}
			ArrayList<Weather.WeatherInfo> days = new ArrayList<>();
			// Days are read from 1 while a wean key exists: wea1 and wea2 without wea3 give two
			// days, and a reply without wea1 gives null.
			for (int n = 1; v.containsKey("wea" + n); n++) {
				Weather.WeatherInfo d = new Weather.WeatherInfo();
				d.wea = v.get("wea" + n);
				d.temp = v.get("temp" + n);
				d.wind = v.get("wind" + n);
				d.icon = v.get("icon" + n);
				days.add(d);
			}
			if (days.isEmpty())
				return null;
			Weather.CityWeather cw = new Weather.CityWeather();
			cw.city = v.containsKey("city") ? v.get("city") : city;
			cw.days = days.size();
			cw.info = days.toArray(new Weather.WeatherInfo[0]);
			cw.quality = v.get("quality");
			cw.pm25 = v.get("pm25");
			cw.armtime = v.get("armtime");
			cw.arm1 = v.get("arm1");
			cw.arm2 = v.get("arm2");
			return cw;
		} catch (Exception e) {
			sa.ps("weather " + city + ": " + e);
			return null;
		}
	}

	private TCityWeather weather(String city) {
		synchronized (mWeather) {
			TCityWeather w = mWeather.get(city);
			// An unknown city reads as a fresh entry with state 0 and no info, so both state
			// checks answer false.
			return w == null ? new TCityWeather() : w;
		}
	}

	public boolean IsGetWeatherFailed(String city) {
		return weather(city).state == 2;
	}

	public boolean IsGetWeather(String city) {
		return weather(city).state == 1;
	}

	public Weather.CityWeather getWeaterInfo(String city) {
		return weather(city).info;
	}

	public void sendEmptyMessage(int _msgEnd) {
		mainHandler.sendEmptyMessage(_msgEnd);
	}

	public void docmd(int type, int x, int y, String data) {
		switch (type) {
		// The card's own size is saved and applied by a player reset; the DVI size goes through
		// OnSetScreenSize.
		case m_cmd_setMcnetSize:
			m_mcnetWidth = x;
			m_mcnetHeight = y;
			SaveConfig();
			setNeedResetPlayer();
			break;
		case m_cmd_setDviSize:
			OnSetScreenSize(x, y);
			break;
		case m_cmd_PauseCamera:
			if (mMgrCamera != null)
				mMgrCamera.pause();
			break;
		case m_cmd_ResumeCamera:
			if (mMgrCamera == null)
				break;
			// The first resume initialises the camera; later ones resume it.
			if (!mMgrCamera.isInitCamera())
				mMgrCamera.initCamera();
			else
				mMgrCamera.resume();
			break;
		default:
			break;
		}
	}

	public void addHdmiInListener(TVTexture.HdmiInStateListener l) {
		synchronized (mHdmiInListeners) {
			mHdmiInListeners.add(l);
		}
	}

	public void removeHdmiInListener(TVTexture.HdmiInStateListener l) {
		synchronized (mHdmiInListeners) {
			mHdmiInListeners.remove(l);
		}
	}

	/** Sync commands 118 (set default program) and 120 (play list) from the head. */
	public void onRecvSyncCmd(int cmd, int tag, int n1, int n2, long tick1, long tick2, String sInfo,
			String sInfo2) {
		// Tag 1 of the default-program command sets window 0 and plays it on the next timer tick.
		if (cmd == sync.SyncCmd_DefaultMcv && tag == 1) {
			SetDefaultMcv(sInfo, 0);
			m_IsNeedPlayMcv = true;
		}
		if (cmd == sync.SyncCmd_SetPlayList) {
			// Play-list tags: 1 deletes the list, 2 saves sInfo as the list, and 3 or 4 take mode
			// n1 and tag n2, then reload, save and replay.
			if (tag == 1)
				playMgr.delPlayMcvList();
			if (tag == 2)
				McPlayListMgr.SavePlayMcvList(sInfo, true, false);
			if (tag == 3 || tag == 4) {
				McPlayListMgr.m_playMcvMode = n1;
				McPlayListMgr.m_playMcvModeTag = n2;
				McPlayListMgr.LoadPlayMcvList();
				SaveConfig();
				m_IsNeedPlayMcv = true;
			}
		}
	}

	public void onRecvHeadMotionData(sync.TCM_SyncCmd pSyncCmd) {
		mt.onRecvHeadMotionData(pSyncCmd);
	}

	public boolean isPlayDefaultMcv() {
		return mIsPlayDefault;
	}

	public void onMcvEnd(final Object m) {
		// With a count of 2, the first end only lowers it to 1 and the second end plays the
		// default. Otherwise, play-list modes 1 and 3 let the list pick the next program; in any
		// other mode the default is not marked as playing.
		if (mPlayMcvPass > 0 && --mPlayMcvPass == 0) {
			mIsPlayDefault = true;
			mainHandler.post(new Runnable() {
				public void run() {
					PlayMcv(m_defaultMcv);
				}
			});
		} else if (McPlayListMgr.m_playMcvMode == 1 || McPlayListMgr.m_playMcvMode == 3) {
			mIsPlayDefault = true;
			mainHandler.post(new Runnable() {
				public void run() {
					playMgr.CheckPlayMcvList();
				}
			});
		} else
			mIsPlayDefault = false;
	}

	public boolean doPlayMcv() {
		return PlayMcv();
	}

	public int getHdmiInState() {
		return mHdmiInState;
	}

	public boolean isMcsvrBase() {
		return true;
	}

	public boolean isRgbMode() {
		return m_rgbmode != 0;
	}

	public void sendMessage(Message msg) {
		mainHandler.sendMessage(msg);
	}

	public int getPlayMcvMinSec() {
		return McPlayListMgr.m_playMcvMinSec;
	}

	public void set_lastDrawTick(long off) {
		m_lastDrawTick = off;
	}

	public int getLockWidth() {
		return m_lock_dvi != 0 ? m_lock_width : 0;
	}

	public int getLockHeight() {
		return m_lock_dvi != 0 ? m_lock_height : 0;
	}

	public long get_deltaTick() {
		return m_deltaTick;
	}

	public boolean is70() {
		return m_model.startsWith("70") || m_model.equals("A70");
	}

	public boolean isSameConnectOK() {
		// Same mode counts as linked through a live TCP client, or else through a UDP link that
		// receives sync positions.
		return (m_sameClient != null && m_sameClient.IsConnect())
				|| (m_udpClient != null && m_udpClient.IsRecvSyncPos());
	}

	public void onMcvUnitError(int mcvScrType, String context) {
		if (mcvScrType != 0)
			printMessage(context);
	}

	public void savelog(String info) {
		sa.ps(info);
	}

	public void saveError(Exception e, String context) {
		sa.ps("error %s: %s", context, e == null ? "" : e.toString());
	}

	public void RestartMcSvr() {
		m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_RESTARTMCSVR, 0, 0, 0);
		setNeedResetPlayer();
	}

	public void drawFactoryVerMess() {
		if (mMgrTestInfo != null)
			mMgrTestInfo.drawFactoryVerMess();
	}

	public long getMac() {
		return m_mcid64;
	}

	public boolean isFactoryVer() {
		return mIsFactoryVer;
	}

	public boolean getMotionInfo(McvPlayer.MotionInfo motionInfo) {
		return mt.getMotionInfo(motionInfo);
	}

	public float getDisplayFPS() {
		return getWindowManager().getDefaultDisplay().getRefreshRate();
	}

	public boolean sendSyncPos(sync.TCM_SyncPos sPos) {
		// The same-mode client is preferred; the UDP link is used only when none is set.
		if (m_sameClient != null)
			return m_sameClient.sendSyncPos(sPos);
		if (m_udpClient != null)
			return m_udpClient.sendSyncPos(sPos);
		return false;
	}

	public boolean sendSameData(byte[] data, int sendlen) {
		// a mode set over UDP has no link for data: it goes on the sync channel
		if (m_sameClient == null || m_sameClient == m_udpClient)
			return false;
		m_sameClient.sendSameData(data, sendlen);
		return true;
	}

	public boolean sendSameCmd(int cmd, int v2, int v3) {
		// Returns false when no same-mode source is set; a mode set over UDP sends through the UDP
		// link.
		if (m_sameClient == null)
			return false;
		m_sameClient.sendSameCmd(cmd, v2, v3);
		return true;
	}

	public boolean sendSameCmd(int cmd) {
		return sendSameCmd(cmd, 0, 0);
	}
}
