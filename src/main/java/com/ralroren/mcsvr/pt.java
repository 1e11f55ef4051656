package com.ralroren.mcsvr;

public class pt{

	public static final String	MC_PPSVR = "www.ledserver.example" ;
	public static final int	 MC_PPORT = 7781 ;
	

	final static int MAX_DATALEN_MCVLIST = 4000 ;
	
	
	// Writes d little-endian at pos; returns the offset after it
	static int int2bufc( int d ,byte[] pbuf,int pos )
	{
		// pbuf needs room for pos..pos+3. Otherwise an ArrayIndexOutOfBoundsException is thrown
		// after the lower bytes have already been written. Example: 0x01020304 becomes 04 03 02
		// 01, and a negative d is stored as its two's complement (-1 becomes FF FF FF FF).
		pbuf[pos+0] = (byte)(d&0x000000FF) ;
		pbuf[pos+1] = (byte)((d>>8)&0x000000FF) ;
		pbuf[pos+2] = (byte)((d>>16)&0x000000FF) ;
		pbuf[pos+3] = (byte)((d>>24)&0x000000FF) ;
		return pos + 4 ;

	}

	/**
	 * Stores the IEEE 754 bit pattern in little-endian order. Example: 1.0f is 0x3F800000 and
	 * becomes 00 00 80 3F. floatToIntBits turns every NaN into the same pattern.
	 */
	public static int float2bufc( float f ,byte[] pbuf,int pos )
	{
		return int2bufc(Float.floatToIntBits(f),pbuf,pos) ;
	}

	static int short2bufc( short d ,byte[] pbuf,int pos )
	{
		// The mask drops the sign bits that the shift copies in, so -1 becomes FF FF and 0x1234
		// becomes 34 12.
		pbuf[pos+0] = (byte)(d&0x00FF) ;
		pbuf[pos+1] = (byte)((d>>8)&0x00FF) ;
		return pos + 2 ;

	}

	/**
	 * Eight bytes, low byte first, and the mask keeps only one byte per step. Example: 1L<<32
	 * becomes 00 00 00 00 01 00 00 00. buf2long reads this layout back.
	 */
	static int long2buf( long d ,byte[] pbuf,int pos )
	{
		pbuf[pos+0] = (byte)(int)(d&0xFFL) ;
		pbuf[pos+1] = (byte)(int)((d>>8)&0xFFL) ;
		pbuf[pos+2] = (byte)(int)((d>>16)&0xFFL) ;
		pbuf[pos+3] = (byte)(int)((d>>24)&0xFFL) ;
		pbuf[pos+4] = (byte)(int)((d>>32)&0xFFL) ;
		pbuf[pos+5] = (byte)(int)((d>>40)&0xFFL) ;
		pbuf[pos+6] = (byte)(int)((d>>48)&0xFFL) ;
		pbuf[pos+7] = (byte)(int)((d>>56)&0xFFL) ;
		return pos + 8 ;

	}

	// Writes str as UTF-16LE into a field of len chars, zero-terminated; returns the offset after the field
	static int string2buf( String str ,byte[] pbuf,int pos,int len )
	{

		// The result is always pos+len*2, whatever str holds. Example: "AB" with len 4 writes 41
		// 00 42 00 00 00 and returns pos+8. A null or empty str writes only the two zero bytes.
		// len counts UTF-16 code units, so a surrogate pair uses two of them.
		int sl = 0 ;
		if(str!=null){
			sl = str.length() ;
			if( sl> len ){
				sl = len ;
			}
		}

		if( sl<=0 ){
			pbuf[pos+0] = 0 ;
			pbuf[pos+1] = 0 ;
		}else{
			for(int i=0;i<sl;i++)
			{
				char ch = str.charAt(i) ;
				pbuf[pos+i*2+0] = (byte)(ch&0x00FF) ;
				pbuf[pos+i*2+1] = (byte)((ch>>8)&0x00FF) ;
			}
			// A str of len chars or more fills the whole field, so this terminator lands on the
			// two bytes just after it. Write the following field after this call, not before.
			// Bytes between the terminator and the end of the field keep their old contents.
			pbuf[pos+sl*2+0] = 0 ;
			pbuf[pos+sl*2+1] = 0 ;
		}
		return pos+len*2 ;

	}
	
	// Writes the low byte of each char into a field of len bytes, zero-terminated; returns the offset after the field
	static int string2bufc( String str ,byte[] pbuf,int pos,int len )
	{

		// Only the low 8 bits of each char are kept, so 'A' gives 41 and a char above 0xFF loses
		// its high byte. Example: "AB" with len 4 writes 41 42 00 and returns pos+4.
		int sl = 0 ;
		if(str!=null){
			sl = str.length() ;
			if( sl> len ){
				sl = len ;
			}
		}

		if( sl<=0 ){
			pbuf[pos+0] = 0 ;
		}else{
			for(int i=0;i<sl;i++)
			{
				char ch = str.charAt(i) ;
				pbuf[pos+i] = (byte)(ch&0x00FF) ;

			}
			// A str of len chars or more puts this zero at pos+len, the first byte after the
			// field, so the next field must be written after this call.
			pbuf[pos+sl] = 0 ;
		}
		return pos+len ;

	}	
	
	/**
	 * Writes len shorts from array[start] onward, low byte first, with no terminator. len 0 writes
	 * nothing and returns pos. start+len must not run past the array.
	 */
	static int shortArray2bufc( short []array , int start ,int len ,byte[] pbuf,int pos )
	{
		
		for(int i=0;i<len;i++)
		{
			short ch = array[start+i] ;
			pbuf[pos+i*2+0] = (byte)(ch&0x00FF) ;
			pbuf[pos+i*2+1] = (byte)((ch>>8)&0x00FF) ;

		}
		return pos+len*2 ;

	}	

	public final static int sizeofDataHead = 8 ;
	
	/**
	 * 80*1024 is 81920 bytes.
	 */
	public final static int  MCDATA_MAXLEN = 80*1024 ;

	public final static int  MCDATA_FILEPAK = 60000 ;

	/**
	 * 500*1024*1024 is 524288000. It still fits in an int; a limit of 2048 MB or more would
	 * overflow the int product.
	 */
	public final static int  MCDATA_MAXFILE = 500*1024*1024 ;

	/**
	 * 1000*10 is 10000.
	 */
	public final static int  MCDATA_TESTNET_TICK = 1000*10 ;
	
	public static int buf2int( byte[]buf )
	{	
		
		
		// Always reads buf[0..3], whatever was written at another offset. The masked bytes never
		// overlap, so + acts like |. A top bit set in buf[3] gives a negative result, which undoes
		// int2bufc at offset 0.
		return (0x000000FF&buf[0])+((0x000000FF&buf[1])<<8)+
			   ((0x000000FF&buf[2])<<16)+(((0x000000FF&buf[3])<<24)) ;
	}

	// Reads a little-endian long at pos
	public static long buf2long( byte[]buf ,int pos )
	{
		long d = 0 ;
		for(int i=0;i<8;i++)
		{
			// The mask stops a negative byte from sign-extending into the higher bits. The cast to
			// long before the shift keeps shifts of 32 and up from wrapping. Example: 01 00 00 00
			// 00 00 00 00 reads as 1.
			d += ((long)(buf[pos+i]&0x00FF))<<(i*8) ;
		}
		return d ;
	}

	public final static int  CM_Hello = 300 ;
	public final static int  CM_BeginFile = 301 ;
	public final static int  CM_FileData = 302 ;
	public final static int  CM_DefaultMcv = 303 ;
	public final static int  CM_FontScale = 304 ;
	public final static int  CM_SetWifi = 306 ;
	public final static int  CM_GetScreenSize = 307 ;
	public final static int  CM_SetScreenSize = 308 ;	
	public final static int  CM_GetMcvList = 310 ;
	public final static int  CM_DelMcv = 311 ;
	
	public final static int  CM_GetAdmin = 313 ;
	public final static int  CM_SetAdmin = 314 ;
	public final static int  CM_TestLed = 315 ;
	public final static int  CM_SetLedName = 316 ;
	public final static int  CM_SetSvrAddr = 318 ;
	public final static int  CM_SvrMsg = 319 ;
	public final static int  CM_TestNet = 320 ;
	public final static int  CM_LedConfig = 321 ;
	public final static int  CM_GetLedConfig = 322 ;
	public final static int  CM_CardSet = 323 ;
	public final static int  CM_GetCardSet = 324 ;
	public final static int  CM_GetTime = 325 ;
	public final static int  CM_SetTime = 326 ;
	public final static int  CM_SetPwd = 327 ;
	public final static int  CM_UpdateMC100 = 328 ;
	public final static int  CM_ChkPwd = 328 ;
	public final static int  CM_Debug = 330 ;
	public final static int  CM_VideoNetCmd = 331 ;
	public final static int  CM_VideoNetData = 332 ;
	public final static int  SM_HdmiInSet = 337 ;
	public final static int  CM_HdmiIn = 336 ;
	
	public final static int  CM_AdbCmd = 338 ;	
	public final static int  CM_GetMac = 339 ;	
	public final static int  CM_McvPlayState = 340 ;

	public final static int  CM_Cmd = 341 ;

	public final static int  CM_Relay = 343  ;
	
	public final static int  CM_FTP = 346 ;
	public final static int  CM_FTPState = 347 ;
	
	public final static int  CM_SetMcid = 348 ;
	
	public final static int  CM_TmpText = 350 ;
	public final static int  CM_BeginCheckTime = 351 ;
	public final static int  CM_CheckTime = 352 ;

	public final static int  CM_SetWifiAP = 355 ;
	public final static int  CM_SetPlayUSB = 356 ;
	public final static int  CM_LedPwd = 357 ;
	public final static int  CM_GetPlayUSB = 359 ;

	public final static int  CM_DownloadMcv = 362 ;
	public final static int  CM_BeginFile2 = 363 ;
	public final static int  CM_FileData2 = 364 ;
	
	public final static int  CM_DownloadEnd = 365 ;
	
	public final static int  CM_Data = 366 ;
	public final static int  CM_DownFile = 390 ;
	public final static int  CM_DownloadFile = 368 ;
	public final static int  CM_GetV2Port = 375 ;
	public final static int  CM_SetV2Port = 376 ;
	
	public final static int  CM_SendDataBegin = 386 ;
	public final static int  CM_SendData = 387 ;	
	public final static int  CM_SetCode = 373 ;
	public final static int  CM_SetMcvWin = 394 ;
	public final static int  CM_GetMcvWin = 392 ;	
	public final static int  CM_SyncCmd = 384 ;
	public final static int  CM_SyncPos = 382 ;
	public final static int  CM_SameMode = 380 ;
	public final static int  CM_StopMcv = 460 ;
	public final static int  CM_GetNetInfo = 461 ;
	public final static int  CM_McvShot = 3110 ;
	public final static int  CM_GridData = 401 ; 	
	
	public final static int  CM_GridClear = 402 ;
	public final static int  CM_GridAddRow = 403 ;

	public final static int CM_MessageBox = 410 ; 	 
	public final static int  CM_SetTexts = 413 ;
	public final static int CM_CheckMcv = 414 ;
	public final static int  CM_SetImageBox = 412 ;
	public final static int  CM_DelUserFile = 416 ;
	public final static int  CM_SetVideoBox = 415 ;

	public final static int  CM_SetMcv = 600 ;
	public final static int  CM_Packet = 616 ;
	public final static int  CM_TcpCmd = 620 ;
	public final static int  CM_UserCmd = 1110 ;	

	public final static int  CM_TestMsg = 5001 ;
	public final static int  CM_FtpTask = 5030 ;
	public final static int  CM_FtpGetSts = 5031 ;
	public final static int  CM_FtpSetSts = 5032 ;
	public final static int  CM_FtpSetRoom = 5033 ;
	public final static int  CM_FtpShareMedia = 5034 ;
	public final static int  CM_LedLogin = 6101 ;
	public final static int  CM_McvTotal = 6105 ;

	public final static int msg_ShowMess = 101 ;
	public final static int msg_cm_changeMcp = 102 ;
	public final static int msg_cm_DefalutMcv = 103 ;
	public final static int msg_cm_FontScale = 104 ;
	
	public final static int msg_cm_lastmcu = 2001 ;
	public final static int msg_cm_updatemess = 2002 ;
	public final static int msg_cm_timezone = 2003 ;
	public final static int msg_cm_yxmsg = 2004 ;
	public final static int msg_cm_shot = 2005 ;
	public final static int  CM_YXDebug = 471 ;
	public final static int  CM_SyncCopyMcv = 472 ;	
	public final static int  CM_ComData = 474 ;
	public final static int CM_SameGroup = 477 ;		
	public final static int  CM_ClientInfo = 480 ;
	public final static int  CM_McBoxGetLook = 482 ;
	public final static int  CM_McBoxSetLook = 484 ;	
	public final static int  CM_McBoxGetColor = 486 ;	
	public final static int  CM_McBoxSetColor = 488 ;	
	public final static int  CM_McBoxGetModel = 490 ;	
	public final static int  CM_McBoxSetModel = 492 ;		
	public final static int  CM_McBoxSetParam = 494 ;		
	public final static int  CM_McBoxTestOut = 496 ;	
	
	public final static int  CM_BindSet = 452 ;	
	public final static int  CM_RotSet = 453 ;	
	public final static int  CM_GetBindSet = 451 ;	
	public final static int  CM_GetRotSet = 454 ;	
	public final static int  CM_NextData = 456 ;
	
	public final static int CM_GetRunTime = 458 ;
	
	public final static int  CM_SetVout = 501 ;
	
	public final static int  CM_GetPortSet = 508 ;	
	public final static int  CM_PortSet = 506 ;	
	
	public final static int  CM_GetLockPlay = 512 ;	
	public final static int  CM_SetLockPlay = 510 ;	
	public final static int CM_CheckFont = 515 ;
	
	final static public int CM_GetCardTypeV6k = 513 ;

	//-------------------------------
	public final static int  SM_Hello = 300 ;
	/**
	 * Most SM_ codes equal the CM_ code of the same name, but some are one higher (CM_SameMode 380
	 * and SM_SameMode 381, CM_Data 366 and SM_Data 367, CM_McBoxGetLook 482 and SM_McBoxGetLook
	 * 483, CM_TestMsg 5001 and SM_TestMsg 5002). Look each one up rather than computing it from
	 * its pair.
	 */
	public final static int  SM_BeginFile = 301 ;
	public final static int  SM_FileData = 302 ;
	public final static int  SM_DefaultMcv = 303 ;
	public final static int  SM_FontScale = 304 ;
	public final static int  SM_SetWifi = 306 ;
	public final static int  SM_GetScreenSize = 307 ;
	public final static int  SM_GetMcvList = 310 ;
	public final static int  SM_DelMcv = 311 ;
	public final static int  SM_GetAdmin = 313 ;
	public final static int  SM_SetAdmin = 314 ;
	public final static int  SM_TestLed = 315 ;
	public final static int  SM_SetLedName = 316 ;
	public final static int  SM_SetSvrAddr = 318 ;
	public final static int  SM_SvrMsg = 319 ;
	public final static int  SM_TestNet = 320 ;
	public final static int  SM_LedConfig = 321 ;
	public final static int  SM_GetLedConfig = 322 ;
	public final static int  SM_CardSet = 323 ;
	public final static int  SM_GetCardSet = 324 ;
	public final static int  SM_GetTime = 325 ;
	public final static int  SM_SetTime = 326 ;
	public final static int  SM_SetPwd = 327 ;
	public final static int  SM_ChkPwd = 328 ;
	public final static int  SM_VideoNetCmd = 331 ;
	public final static int  SM_HdmiIn = 336 ;
	public final static int  SM_AdbCmd = 338 ;
	public final static int  SM_GetMac = 339 ;
	public final static int  SM_McvPlayState = 340 ;
	public final static int  SM_Cmd = 341 ;
	public final static int  SM_McvBright = 342 ;
	public final static int  SM_McvRelay = 343 ;
	public final static int  SM_SvrData = 345 ;
	public final static int  SM_FTP = 346 ;
	public final static int  SM_FTPState = 347 ;
	public final static int  SM_SetMcid = 348 ;
	public final static int  SM_McvVolume = 349 ;
	public final static int  SM_TmpText = 350 ;
	public final static int  SM_CheckTime = 352 ;
	public final static int  SM_SetWifiAP = 355 ;
	public final static int  SM_SetPlayUSB = 356 ;
	public final static int  SM_LedPwd = 357 ;
	public final static int  SM_GetPlayUSB = 359 ;
	public final static int  SM_DownloadMcv = 362 ;
	public final static int  SM_BeginFile2 = 363 ;
	public final static int  SM_FileData2 = 364 ;
	public final static int  SM_DownloadEnd = 365 ;
	public final static int  SM_Data = 367 ;
	public final static int  SM_DownloadFile = 368 ;
	public final static int  SM_ConfigOnOff = 371 ;
	public final static int  SM_SetCode = 373 ;
	public final static int  SM_GetV2Port = 375 ;
	public final static int  SM_SetV2Port = 376 ;
	public final static int  SM_SameMode = 381 ;
	public final static int  SM_SyncPos = 383 ;
	public final static int  SM_SyncCmd = 385 ;
	public final static int  SM_SendData = 388 ;
	public final static int  SM_DownFile = 391 ;
	public final static int  SM_GetMcvWin = 393 ;
	public final static int  SM_SetMcvWin = 395 ;
	public final static int  SM_CheckMcv = 414 ;
	public final static int  SM_GetBindSet = 451 ;
	public final static int  SM_BindSet = 452 ;
	public final static int  SM_RotSet = 453 ;
	public final static int  SM_GetRotSet = 454 ;
	public final static int  SM_GetRunTime = 458 ;
	public final static int  SM_StopMcv = 460 ;
	public final static int  SM_GetNetInfo = 461 ;
	public final static int  SM_YXDebug = 471 ;
	public final static int  SM_SyncCopyMcv = 472 ;
	public final static int  SM_ComData = 474 ;
	public final static int  SM_SameGroup = 478 ;
	public final static int  SM_McBoxGetLook = 483 ;
	public final static int  SM_McBoxSetLook = 485 ;
	public final static int  SM_McBoxGetColor = 487 ;
	public final static int  SM_McBoxSetColor = 489 ;
	public final static int  SM_McBoxGetModel = 491 ;
	public final static int  SM_McBoxSetModel = 493 ;
	public final static int  SM_McBoxSetParam = 495 ;
	public final static int  SM_McBoxTestOut = 497 ;
	public final static int  SM_SetVout = 502 ;
	public final static int  SM_PortSet = 506 ;
	public final static int  SM_GetPortSet = 508 ;
	public final static int  SM_SetLockPlay = 510 ;
	public final static int  SM_GetLockPlay = 512 ;
	public final static int  SM_GetCardTypeV6k = 513 ;
	public final static int  SM_CheckFont = 515 ;
	public final static int  SM_SetMcv = 600 ;
	/**
	 * SM_PacketError 617 and SM_Packet 618 both follow CM_Packet 616.
	 */
	public final static int  SM_PacketError = 617 ;
	public final static int  SM_Packet = 618 ;
	public final static int  SM_TcpCmd = 621 ;
	public final static int  SM_HomeHello = 901 ;
	public final static int  SM_UserCmd = 1110 ;
	public final static int  SM_McvShot = 3110 ;
	public final static int  SM_TestMsg = 5002 ;
	public final static int  SM_FtpTask = 5030 ;
	public final static int  SM_FtpGetSts = 5031 ;
	public final static int  SM_FtpSetSts = 5032 ;
	public final static int  SM_FtpSetRoom = 5033 ;
	public final static int  SM_FtpShareMedia = 5034 ;
	public final static int  SM_LedLogin = 6101 ;
	public final static int  SM_McvTotal = 6105 ;
	
	
	public final static int PACKET_ERR_OK = 0 ;
	public final static int PACKET_ERR_NotFond = 1 ;
	public final static int PACKET_ERR_Offline = 2 ;
	public final static int PACKET_ERR_Version = 3 ;
	public final static int PACKET_ERR_Fail = 4 ;
	public final static int PACKET_ERR_Refuse = 5 ;
	public final static int PACKET_ERR_Busy = 6 ;
	//-------------------------------
	
	public final static int CMD_OpenMcvTimer = 125 ;
	
	public final static int  CMD_SetMcv_PlaySound = 115 ;

	public final static int  CMD_SetMcv_StopSound = 114 ;
	
	public final static int CMD_SetVolume = 114 ;
	
	public final static int CMD_SetMcv_UnitAdd = 121 ;

	public final static int CMD_SetMcv_UnitPos = 122 ;
	
	public final static int CMD_SetMcv_UnitLayout = 120 ;//图层
	
	public final static int CMD_SetMcv_UnitClear = 127 ;
	
	public final static int CMD_SetMcv_UnitDeleteAll = 124 ;

	public final static int CMD_SetMcv_UnitDelete = 125 ;
	
	public final static int  CMD_SetMcv_UnitActive = 128 ;	

	public final static int  CMD_SetMcv_UnitShow = 123 ;

	public final static int  CMD_SetMcv_UnitMoveToX = 126 ;
	
	public final static int CMD_SetSyncMode = 130 ;
	
	public final static int CMD_SetRelay = 106 ;

	public final static int CMD_SetRelayMode = 107 ;
	
	public final static int CMD_Pause = 131 ;
	public final static int CMD_Resume = 132 ;
	
	public final static int CMD_GetSyncCopyProgress = 163 ;
	public final static int CMD_Hello = 147 ;
	
	public final static int CMD_GetMcvPlayState = 150 ;

	public final static int  CMD_McBox_SelectFace = 151 ;
	public final static int  CMD_McBox_RotFace = 152 ;
	public final static int  CMD_McBox_SwapFace = 153 ;
	public final static int  CMD_McBox_SaveSet = 154 ;
	public final static int  CMD_McBox_StartSet = 155 ;
	public final static int  CMD_McBox_SetModel = 156 ;
	public final static int  CMD_McBox_SetSize = 157 ;
	public final static int  CMD_McBox_Reset = 158 ;
	public final static int  CMD_McBox_SetOutSize = 159 ;
	public final static int  CMD_McBox_DeleteSet = 160 ;
	public final static int  CMD_McBox_SetScreenDx = 161 ;

	public final static int  CMD_SetDefaultWinMode = 166 ;
	public final static int  CMD_SetLedDP = 167 ;
	public final static int  CMD_DisableMcBox = 171 ;
	public final static int  CMD_ShotScreenFile = 177 ;
	public final static int  CMD_StartAXS = 180 ;
	public final static int  CMD_StopAXS = 181 ;

	public final static int  CMD_YXSTART = 140 ;
	public final static int  CMD_YXAREA = 141 ;
	public final static int  CMD_YXSTOP = 142 ;
	public final static int  CMD_YXSCREEN = 143 ;

	public final static int  CMD_SetHdmiCutWin = 108 ;
	
	public final static int Data_Image = 3 ;
	public final static int Data_ScreenShotFull = 1 ;
	public final static int Data_ScreenShotFast = 2 ;
	
	/**
	 * Each MSK_ value is a single distinct bit (0x001 through 0x200, declared in two places in
	 * this class), so they can be OR-ed together and tested with &. The next free bit is 0x400.
	 */
	public final static int MSK_BaseInfo = 1 ; 
	public final static int MSK_Net_eth = 0x0002 ;//以太网
	public final static int MSK_Net_Wifi = 0x0008 ;//Wifi
	public final static int MSK_Net_AP = 0x0010 ;
	public final static int MSK_Net_WorkMode = 0x0004 ;
	public final static int MSK_Bright = 0x0040 ;
	public final static int MSK_Volume = 0x0100 ;
	
	public final static int HDMI_StartHdmi = 101 ;
	
	public final static int HDMI_Stop = 102 ;
	
	public final static int HDMI_StartAv = 103 ;
	
	public final static int HDMI_CutWin = 104 ;	
	
	public final static int HDMI_StartMode = 105 ;	
	
	public final static int HDMI_GetSet = 106 ;//获得HDMI的各项设置
	
	public final static int SameCmd_GetSyncPos = 1 ;
	public final static int SameCmd_HeadHello = 4 ;
	public final static int SameCmd_MemberHello = 5 ;	
	public final static int SameCmd_AutoStart = 2	;
	public final static int SameCmd_Pause = 8	;
	public final static int SameCmd_Resume = 9;
	
	public final static int SameCmd_StopAuto = 3 ;
	
	public final static int SameCmd_UseBindArea = 6 ;
	public final static int SameCmd_StopBindArea = 7 ;
	public final static int SameCmd_VideoPlayMode = 10 ;
	
	public final static int SameCmd_StopMcv = 11 ;
	
	/**
	 * The PACKET_ groups reuse 0 and 1, so a value only has meaning within its own group.
	 */
	final static public int PACKET_MCSVR = 2 ;
	final static public int PACKET_LED = 3 ;
	final static public int PACKET_USER = 1 ;
	final static public int PACKET_Info_Null = 0 ;
	final static public int PACKET_Info_Mess = 1 ;
	final static public int PACKET_Data_Null = 0 ;
	final static public int PACKET_Data_Cmd = 1 ;

	/**
	 * Powers of two, so several FtpMsk_ flags fit in one int. The next free bit is 128.
	 */
	public final static int  FtpMsk_Upload = 1 ;
	public final static int  FtpMsk_Mcv = 2 ;
	public final static int  FtpMsk_NotPlay = 4 ;
	public final static int  FtpMsk_zip = 8 ;
	public final static int  FtpMsk_File = 16 ;
	public final static int  FtpMsk_mcu = 32 ;
	public final static int  FtpMsk_PlayList = 64 ;
	
	public final static int MSK_Recvcard = 0x0020 ;
	public final static int MSK_Relay = 0x0080 ;
	public final static int MSK_WrapMode = 0x0200 ;
	
	public final static int Data_McvIconPng = 9 ;
	
	public final static int Data_File = 10 ;
	
	public final static int SM_CurMcv = 312 ;
	
	public final static int  Data_LedMcvIcon = 4 ;
	public final static int  Data_ScreenShotBlack = 5 ;
	public final static int  Data_ScreenShotRgba = 6 ;
	
	final static public int  syncBox_Null = 0 ;
	final static public int  syncBox_GroupHead = 1 ;
	final static public int  syncBox_GroupMember = 2 ;
	
	final public static int  CLIENT_PC = 1;
	final public static int  CLIENT_Android = 2;
	
	final public static int  CLIENT_MCNET = 8;
	
	final public static int  CLIENT_PlayerBox = 100;
	final public static int  CLIENT_IOS = 3 ;
	
	final public static int  CLIENT_Unknow = 0;	
	//-----------------------------------------------------------
	final public static int  SMD_RebootTime = 101 ;
	final public static int  SMD_DiskSpace = 102 ;
	
	final static public int  Data_ScreenShotRgbaRect = 7 ;
	//---------------------------------------------------------
	final static public int  CMD_Restart = 113 ;
	
	final public static int  CMD_CloseScreen = 121 ;
	final public static int  CMD_OpenScreen = 120 ;
	/**
	 * CMD_ values repeat between groups: 101 is also CMD_SetMcv_Txt, 120 is CMD_SetMcv_UnitLayout,
	 * and 121 is CMD_SetMcv_UnitAdd. A CMD_ value alone does not pick out one constant.
	 */
	final public static int  CMD_SetBright = 101 ;
	
	final public static int  CMD_SetBrightMode = 102 ;
	final public static int  CMD_SetOnOff = 126 ;
	
	public final static int  CMD_SetMcv_Visible = 103 ;
	
	public final static int  CMD_SetMcv_GridProp = 104 ;

	public final static int  CMD_SetMcv_GridRow = 105 ;
	public final static int  CMD_SetMcv_Txt = 101 ;
	
	public final static int  CMD_SetMcv_TxtStyle = 102 ;	
	
	public final static int  CMD_SetMcv_ImgFile = 106 ;	
	
	public final static int  CMD_SetMcv_ObjPos = 107 ;	
	public final static int  CMD_SetMcv_ObjPosEx = 108 ;	
	
	public final static int  CMD_SetMcv_ObjSize = 109 ;
	
	public final static int  CMD_SetMcv_ObjMove = 110 ;
	public final static int  CMD_Set3G = 111 ;
	final public static int  CMD_SetFastBoot = 112 ;
	
	final public static int  CMD_SetReboot = 109 ;	
	
	public final static int  CMD_SetVolumeMode = 115 ;
	
	final static public int  CMD_SetLogMode = 123 ;
	
	public final static int  CMD_SetRgbMode = 110 ;
	
	public final static int  CMD_SetTimeMode = 116 ;	
	
	public final static int  CMD_SetAutoSize = 128 ;
	
	public final static int  CMD_SetDefaultBright = 129 ;
	
	public final static int  CMD_SetLxMode = 127 ;
	
	public final static int  CMD_SetAutoVideoMode = 144 ;
	
	public final static int  CMD_Reboot = 124 ;
	
	public final static int  CMD_SetMcv_VideoRgb = 130 ;	

	final public static int  CMD_SetActiveWinno = 134 ;	
	
	final public static int  CMD_ShowRGB = 135 ;
	
	final public static int  CMD_StopRGB = 136 ;
	
	public final static int  TestMsg_FaceInfo = 71 ;

}
