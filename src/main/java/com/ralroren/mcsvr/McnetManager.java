/*
 * JNI entry points to a native mcnet library, plus the integer ids passed to its command and
 * message calls. The static block runs once when the class is initialized. It loads McnetManagerRX
 * when McvPlayer reports a 3566 or 3588 chip, and McnetManager otherwise; only a successful load
 * sets s_initok and s_active. McnetManagerImpl checks s_initok before each native call, because
 * calling an unbound native method throws UnsatisfiedLinkError. Values repeat across constant
 * groups (121 is both MCNET_CMD_STARTVIDEONET and McCmd_LogCat), so a value alone does not
 * identify its constant.
 */
package com.ralroren.mcsvr;

public class McnetManager 		{
	/**
	 * Stays false if loading fails, and while it is false McnetManagerImpl returns -1, or an empty
	 * string for mcnet_cmd4, without calling native code.
	 */
	public static boolean s_initok=false;
	/**
	 * Set true together with s_initok on load; McnetManagerImpl.setActive overwrites it, and being
	 * static it is shared by every instance.
	 */
	public static boolean s_active=false;
	public static Object s_curPlayObj=null;
	/**
	 * These are implemented in the loaded library and throw UnsatisfiedLinkError if no library was
	 * loaded.
	 */
	public native int mcnet_hello(int module_id_src,int module_id_dst);
	public native int mcnet_init();
	public native int mcnet_uninit();
	public native int mcnet_stop();
	public native int mcnet_active();
		public static final int MCNET_CMD_SETIP=101;
		public static final int MCNET_CMD_RESUME=102;
		public static final int MCNET_CMD_SETCARDTYPE=103;
		public static final int MCNET_CMD_SETCARD=104;
		public static final int MCNET_CMD_GETCARD=105;
		public static final int MCNET_CMD_UPDATE=106;
		public static final int MCNET_CMD_LASTMCU=107;
		public static final int MCNET_CMD_VER=108;
		public static final int MCNET_CMD_UPDATESTATE=109;
		public static final int MCNET_CMD_UPDATEMESS=110;
		public static final int MCNET_CMD_SETTIME=111;
		public static final int MCNET_CMD_SETID=112;
		public static final int MCNET_CMD_GETID=113;
		public static final int MCNET_CMD_MCSVRSTART=115;
		   
		public static final int MCNET_CMD_ADBCMD=128;
		public static final int MCNET_CMD_SETSCREENSIZE=129;
		   
		public static final int MCNET_CMD_HDMIIN=127;
		public static final int MCNET_CMD_SETHDMI=166;

		public static final int MCNET_CMD_SETCASTMODE=126;
		public static final int MCNET_CMD_CHECKHDMIIN=173;
		public static final int MCNET_CMD_NEEDSTOPMCV=124;
		   
		public static final int MCNET_CMD_STARTVIDEONET=121;
		public static final int MCNET_CMD_STOPVIDEONET=122;
		public static final int MCNET_CMD_NET1=176;
		public static final int MCNET_CMD_SETFLYMODE=168;
		public static final int MCNET_CMD_INITWIFI=170;
		public static final int MCNET_CMD_SETWIFI=169;
		   
		   
		public static final int MCNET_CMD_SETBRIGHT=131;
		public static final int MCNET_CMD_SETDVIMODE=130;
		public static final int MCNET_CMD_SETRELAY=132;
		public static final int MCNET_CMD_HDMICUTWIN=133;
		public static final int MCNET_CMD_SETBRIGHTDVI=134;
		public static final int MCNET_CMD_RESETRGBMODE=135;
		public static final int MCNET_CMD_SETGPIO=136;
		   
		public static final int MCNET_CMD_MCSVRSTATE=137;
		public static final int MCNET_CMD_RESTARTMCSVR=139;
		public static final int MCNET_CMD_SET3G=138;
		public static final int MCNET_CMD_RESETWLAN0=172;
		   
		public static final int MCNET_CMD_SETSTATICIP=164;
		public static final int MCNET_CMD_SETDHCP=163;
		public static final int MCNET_CMD_SCREENSHOT=160;
		public static final int MCNET_CMD_SETSHOTSIZE=162;
		public static final int MCNET_CMD_SETDNS=140;
		   
		   
		public static final int MCNET_CMD_SYNCFILE=174;
		public static final int MCNET_CMD_SETV2PORT=165;
		public static final int MCNET_CMD_LOCKSCREEN=141;
		public static final int MCNET_CMD_UNLOCKSCREEN=142;
		public static final int MCNET_CMD_INSTALLAPK=143;
		   
		public static final int MCNET_CMD_SETMODEL=180;
		   
		public static final int MCNET_CMD_SHOTPNG=187;
		public static final int MCNET_MSG_CARDSET=2;
		public static final int McCmd_LogCat=121;
		public static final int McCmd_LogCatStop=122;
		public static final int McCmd_Reboot=109;
		public static final int McCmd_SetTime=111;
		public static final int McCmd_V6kGet=132;
		public static final int McCmd_V6kSet=130;
		public static final int McCmd_Vsync=139;
		/**
		 * These msg_ values reuse numbers from the MCNET_CMD group, such as 101 for both
		 * msg_HardStart and MCNET_CMD_SETIP.
		 */
		public static final int msg_HardStart=101;
		public static final int msg_HardEnd=102;
		public static final int msg_DotWrite=103;
		public static final int msg_TestStart=104;
		public static final int msg_Paint=105;
		public static final int msg_Line=106;
		public static final int msg_AxsCardSet=170;
		
		public static final int msg_Test=201;
		public static final int msg_Screen=202;
	
		public native int mcnet_getmsg(int msg_id);
		public native int mcnet_getmsgEx(int msg_id,byte buf[],int nSize);
		public native int mcnet_getmsgInt(int msg_id,int buf[],int offsetInt);
		
		public native int mcnet_install(String file,String path);
		public native int mcnet_tmpip(String ip);
		/**
		 * The four command variants differ only in argument count and types; mcnet_cmd4 returns a
		 * String instead of an int.
		 */
		public native int mcnet_cmd(int cmd,int arg1,int arg2,int arg3);
		   public native int mcnet_cmd2(int cmd,int arg1,int arg2,int arg3,int arg4,int arg5,int arg6,int arg7);
		   public native int mcnet_cmd3(int cmd,int arg1,int arg2,int arg3,String arg4,String arg5);
		   public native String mcnet_cmd4(int cmd,int arg1,int arg2,int arg3);
		   McnetManager m_this=this;
	static{
		try{
			if(McvPlayer.is3566()||McvPlayer.is3588()){
				sa.dbg("load mgr 1b");
				System.loadLibrary("McnetManagerRX");
			}else{
				sa.dbg("load mgr 1");
				System.loadLibrary("McnetManager");
			}
			s_initok=true;
			s_active=true;
			sa.dbg("load mgr end");
		}catch (UnsatisfiedLinkError e) {
		      System.err.println("WARNING: Could not load McnetManager!");
		      e.printStackTrace();
		}
	}
}
