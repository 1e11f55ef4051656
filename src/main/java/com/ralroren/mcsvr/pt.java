/*
 * Binary message layer: command numbers for the 8-byte message header, little-endian converters
 * between Java values and byte arrays, and nested classes for the messages and the records they
 * embed. To send a message, fill an object's fields and its head (TDataHead.set), reserve length()
 * bytes, then call CopyToBuf_C. It writes the head and then the fields at the given offset, and
 * returns the offset just past them. Incoming bytes go through getFromBuf or LoadFromBuf, which
 * for classes carrying a TDataHead start at the first byte after the head and return where they
 * stopped. Text sits in fixed-width fields, either two bytes per char (string2buf/ubuf2string),
 * one byte per char (string2bufc/cbuf2string) or UTF-8 (pututf8/getutf8), so each field starts at
 * a known offset. The only state is in each object's fields; the static helpers keep none.
 */
package com.ralroren.mcsvr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class pt{

	public static final String	MC_PPSVR = "www.ledserver.example" ;
	public static final int	 MC_PPORT = 7781 ;
	

	final static int MAX_DATALEN_MCVLIST = 4000 ;
	
	
	// Writes d little-endian at pos; returns the offset after it
	static int int2bufc( int d ,byte[] pbuf,int pos )
	{
		// Each shifted lane is masked to one byte before the cast, so d = 0x12345678 lands as 78
		// 56 34 12 at pos..pos+3. The array needs four free bytes there, otherwise an
		// ArrayIndexOutOfBoundsException stops the write partway.
		pbuf[pos+0] = (byte)(d&0x000000FF) ;
		pbuf[pos+1] = (byte)((d>>8)&0x000000FF) ;
		pbuf[pos+2] = (byte)((d>>16)&0x000000FF) ;
		pbuf[pos+3] = (byte)((d>>24)&0x000000FF) ;
		return pos + 4 ;

	}

	public static int float2bufc( float f ,byte[] pbuf,int pos )
	{
		// Stores the float's IEEE 754 bit pattern through int2bufc, so buf2float restores it bit
		// for bit. Every NaN is written as the one canonical NaN, because floatToIntBits folds
		// them together. 1.0f is 0x3F800000 and lands as 00 00 80 3F.
		return int2bufc(Float.floatToIntBits(f),pbuf,pos) ;
	}

	static int short2bufc( short d ,byte[] pbuf,int pos )
	{
		// Writes the low byte, then the high byte, and returns pos + 2. The 0xFF mask drops the
		// sign bits that d >> 8 keeps, so (short)-2 = 0xFFFE is written as FE FF, and buf2short
		// reads it back as -2.
		pbuf[pos+0] = (byte)(d&0x00FF) ;
		pbuf[pos+1] = (byte)((d>>8)&0x00FF) ;
		return pos + 2 ;

	}

	static int long2buf( long d ,byte[] pbuf,int pos )
	{
		// Same little-endian layout as int2bufc, stretched to eight bytes. Each lane is masked as
		// a long, narrowed to int and then to byte, so 0x0102030405060708L is laid out 08 07 06 05
		// 04 03 02 01, and buf2long returns the same value.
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

		// sl is how many chars get copied: 0 for a null string, otherwise the string's length
		// capped at the field width len. A 300-char path in a 200-char field keeps its first 200
		// chars.
		int sl = 0 ;
		if(str!=null){
			sl = str.length() ;
			if( sl> len ){
				sl = len ;
			}
		}

		// An empty or null string still writes a zero char at the start of the field, so a reader
		// such as ubuf2string sees an empty text instead of old bytes.
		if( sl<=0 ){
			pbuf[pos+0] = 0 ;
			pbuf[pos+1] = 0 ;
		}else{
			for(int i=0;i<sl;i++)
			{
				// Chars are written as raw UTF-16 code units, low byte first. A character outside
				// the Basic Multilingual Plane takes two units and therefore two of the len slots.
				char ch = str.charAt(i) ;
				pbuf[pos+i*2+0] = (byte)(ch&0x00FF) ;
				pbuf[pos+i*2+1] = (byte)((ch>>8)&0x00FF) ;
			}
			// The zero terminator goes right after the copied chars. For "ab" in a 10-char field
			// the bytes are 61 00 62 00 00 00, and the other 14 bytes of the field keep whatever
			// the buffer already held.
			pbuf[pos+sl*2+0] = 0 ;
			pbuf[pos+sl*2+1] = 0 ;
		}
		// Every path advances by the whole field, len*2 bytes, so a field's size never depends on
		// its content and the next field starts at a fixed offset. The example above returns pos +
		// 20.
		return pos+len*2 ;

	}
	
	// Writes the low byte of each char into a field of len bytes, zero-terminated; returns the offset after the field
	static int string2bufc( String str ,byte[] pbuf,int pos,int len )
	{

		// Same clipping as string2buf: 0 for null, otherwise the length capped at len.
		int sl = 0 ;
		if(str!=null){
			sl = str.length() ;
			if( sl> len ){
				sl = len ;
			}
		}

		if( sl<=0 ){
			// A null or empty string writes a single zero byte at the field start.
			pbuf[pos+0] = 0 ;
		}else{
			for(int i=0;i<sl;i++)
			{
				char ch = str.charAt(i) ;
				// Only the low eight bits of each char survive. ASCII and Latin-1 text passes
				// unchanged, while U+4E2D would be stored as its low byte 0x2D; cbuf2string is the
				// matching reader.
				pbuf[pos+i] = (byte)(ch&0x00FF) ;

			}
			pbuf[pos+sl] = 0 ;
		}
		return pos+len ;

	}	
	
	static int shortArray2bufc( short []array , int start ,int len ,byte[] pbuf,int pos )
	{
		
		// There is no terminator and no null check. array must hold start + len entries, and pbuf
		// needs 2*len free bytes from pos. Each short is written low byte first, as short2bufc
		// does, and the result is pos + len*2, so a 256-entry table takes 512 bytes.
		for(int i=0;i<len;i++)
		{
			short ch = array[start+i] ;
			pbuf[pos+i*2+0] = (byte)(ch&0x00FF) ;
			pbuf[pos+i*2+1] = (byte)((ch>>8)&0x00FF) ;

		}
		return pos+len*2 ;

	}	

	/**
	 * Byte size of TDataHead on the wire, two 4-byte ints; it equals TDataHead.length().
	 */
	public final static int sizeofDataHead = 8 ;
	
	/**
	 * Size limits written as products: this one evaluates to 81920, and MCDATA_MAXFILE below to
	 * 524288000.
	 */
	public final static int  MCDATA_MAXLEN = 80*1024 ;

	public final static int  MCDATA_FILEPAK = 60000 ;

	public final static int  MCDATA_MAXFILE = 500*1024*1024 ;

	public final static int  MCDATA_TESTNET_TICK = 1000*10 ;
	
	public static int buf2int( byte[]buf )
	{	
		
		
		// Masking each byte with 0xFF turns Java's signed byte into 0..255 before the shift, so
		// the lanes never overlap and + acts like |. Bytes FF FF FF 7F give 0x7FFFFFFF. A top byte
		// of 0x80 or more yields a negative int, as a signed 32-bit value would.
		return (0x000000FF&buf[0])+((0x000000FF&buf[1])<<8)+
			   ((0x000000FF&buf[2])<<16)+(((0x000000FF&buf[3])<<24)) ;
	}

	// Reads a little-endian long at pos
	public static long buf2long( byte[]buf ,int pos )
	{
		long d = 0 ;
		for(int i=0;i<8;i++)
		{
			// Each byte is widened to long before the shift, which matters from i = 4 on: an int
			// shifted by 32 would wrap to a shift of 0. The masked lanes never overlap, so the sum
			// equals a bitwise or of the eight bytes.
			d += ((long)(buf[pos+i]&0x00FF))<<(i*8) ;
		}
		return d ;
	}

	/**
	 * Command numbers for TDataHead.cmd. This CM_ group and the SM_ group after it reuse many
	 * numbers under the same name (Hello is 300 in both), while some pairs differ (CM_Data 366
	 * against SM_Data 367). A value only has meaning together with the group the receiver expects.
	 */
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
	 * Where an SM_ code shares its name with a CM_ code, the number is the same or slightly
	 * higher, for example SM_Packet 618 against CM_Packet 616. SM_PacketError 617 has no CM_
	 * partner.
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
	 * Single-bit masks. Together with MSK_Recvcard, MSK_Relay and MSK_WrapMode further down they
	 * cover the distinct bits 0x0001 to 0x0200, so several can be or-ed into one int.
	 * TLedConfig.IsSet tests them against its mask field.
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
	
	/**
	 * The SameCmd_ values run 1 to 11 with each number used once, so they can be switched on
	 * without clashes.
	 */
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
	
	final static public int PACKET_MCSVR = 2 ;
	final static public int PACKET_LED = 3 ;
	final static public int PACKET_USER = 1 ;
	final static public int PACKET_Info_Null = 0 ;
	final static public int PACKET_Info_Mess = 1 ;
	final static public int PACKET_Data_Null = 0 ;
	final static public int PACKET_Data_Cmd = 1 ;

	/**
	 * Powers of two from 1 to 64, so several options combine with | into one int and are tested
	 * with &.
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
	
	/**
	 * Plain type numbers, not bits: 0 for unknown, 1 to 3, then 8 and 100.
	 */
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



 	/**
 	 * Eight-byte header that every message class writes first in CopyToBuf_C: len, then cmd, both
 	 * little-endian ints. Embedded records such as TPortInfo carry none. No getFromBuf in this
 	 * class reads it back, so decoding begins at the byte after it.
 	 */
 	static class TDataHead 
	{
		int len;    //数据长度
	 	int cmd;   //命令字
	 	/**
	 	 * set takes the command first and the length second, the reverse of the wire order. Apart
	 	 * from TCM_SetWifi's constructor, no class here fills the head itself, so callers must
	 	 * call set before encoding.
	 	 */
	 	void set(int aCmdNo, int aLen) { cmd=aCmdNo; len=aLen; }
		/**
		 * Static, so TDataHead.length() and head.length() both give 8, the same value as
		 * sizeofDataHead.
		 */
		public static int length() { return 0+4+4; }

		/**
		 * Writes len then cmd and returns p1 + 8, where the message body begins.
		 */
		public int CopyToBuf(byte[] buf,int p1) {
			int2bufc(len,buf,p1);
			int2bufc(cmd,buf,p1+4);
			return p1+8;
		}
	};

	/**
	 * Offset form used by every decoder here. Bytes are masked as in the one-argument version, and
	 * four bytes from i1 must exist.
	 */
	public static int buf2int(byte[] buf, int i1)
	{
		return (buf[i1+0]&0xff)			//小字节序，前面是低字节。
				+ ((buf[i1+1]&0xff)<<8)
				+ ((buf[i1+2]&0xff)<<16)
				+ ((buf[i1+3]&0xff)<<24);
	}

	/**
	 * Builds the value as an int and then narrows it, so bytes FE FF at i1 give (short)0xFFFE =
	 * -2, the inverse of short2bufc.
	 */
	public static short buf2short(byte[] buf, int i1)
	{
		return (short) ((buf[i1+0]&0xff)			//小字节序，前面是低字节。
				+ ((buf[i1+1]&0xff)<<8));
	}

	/**
	 * Reinterprets four little-endian bytes as IEEE 754 bits, undoing float2bufc: 00 00 80 3F
	 * gives 1.0f.
	 */
	public static float buf2float(byte[] buf, int i1)
	{
		return Float.intBitsToFloat(buf2int(buf,i1));
	}

	// 从byte字节数组转换文字
	public static String ubuf2string(byte[] buf, int i1, int strlen)
	{
	    // A negative offset gives "" instead of an exception.
	    if(i1<0) return "";
	    // avail counts whole two-byte units left in buf, so strlen is clipped and an odd trailing
	    // byte is ignored. With buf.length 100 and i1 90, at most 5 chars are read.
	    int avail = (buf.length - i1) / 2;
	    if(strlen>avail) strlen = avail;
	    // A zero or negative count, or no room left, also ends in "".
	    if(strlen<=0) return "";
	    char[] cs = new char[strlen];

		for(int i=0; i<strlen; i++){//unicode字符串，2个byte解析出一个char。
			int p = 2*i+i1;
			int c = (buf[p+0]&0xff)
					+ ((buf[p+1]&0xff)<<8);
			cs[i] = (char) c;
			// A zero unit ends the text and trims the length to the chars before it, so bytes 41
			// 00 00 00 with strlen 20 give "A". Without a zero, exactly strlen chars come back.
			if(c==0){
				strlen=i;
				break;
			}
		}

		//java字符串本来就是unicode编码的。
	    return String.valueOf(cs,0,strlen);
	}

	// 从byte字节数组读取short数组
	public static int buf2shortArray(byte[] buf, int i1, short[] array, int len)
	{
		// There are no bounds checks: array needs len slots and buf needs 2*len bytes from i1,
		// otherwise an ArrayIndexOutOfBoundsException is thrown. Unlike the other readers it
		// returns len, a count, not the next offset.
		for(int i=0; i<len; i++){//2个byte解析出一个short
			int p = 2*i+i1;
			array[i] = (short) ((buf[p]&0xff)+ ((buf[p+1]&0xff)<<8));
		}
	    return len;
	}

	// 从byte字节数组转换文字(ascii编码)
	public static String cbuf2string(byte[] buf, int i1, int strlen)
	{
	    if(i1<0) return "";
	    // avail counts single bytes here, so strlen is clipped to buf.length - i1.
	    int avail = buf.length - i1;
	    if(strlen>avail) strlen = avail;
	    if(strlen<=0) return "";
	    char[] cs = new char[strlen];

		for(int i=0; i<strlen; i++){//每个byte解析出一个char。
			int p = i+i1;
			// Each byte maps to the char with the same value 0..255, the reverse of string2bufc. A
			// zero byte ends the text and trims strlen to it.
			int c = (buf[p]&0xff);
			cs[i] = (char) c;
			if(c==0){
				strlen=i;
				break;
			}
		}

		//java字符串本来就是unicode编码的。
	    return String.valueOf(cs,0,strlen);
	}
	//从UTF8字节缓冲区读取字符串
	public static String getutf8(byte[] buf, int i1, int strlen)
	{
		if(i1<0) return "";
		// Clips strlen to the bytes left. A negative strlen skips the scan, and the method then
		// returns "".
		if(strlen>buf.length-i1) strlen = buf.length-i1;
		for(int i=0; i<strlen; i++){//遇到0终止符即截断
			int p = i+i1;
			// Cuts the field at the first zero byte, so zero padding in a fixed-width field is
			// never decoded.
			if(buf[p]==0){
				strlen=i;
				break;
			}
		}
		try {
			// String(byte[], int, int, String) puts U+FFFD in place of malformed input instead of
			// throwing. A multibyte sequence cut off by the field end therefore becomes a
			// replacement char.
			if(strlen>0) return new String(buf,i1,strlen,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must provide, so reaching this path and
			// returning "" is only a theoretical case.
			e.printStackTrace();
		}
		return "";
	}

	//写UTF8字节缓冲区
	public static int pututf8(String s, byte[] buf, int i1, int maxlen)
	{
		// A null string writes nothing but still advances by maxlen, leaving the field's old bytes
		// in place.
		if(s==null){
			return i1+maxlen;
		}
		byte[] utf8;
		try {
			utf8 = s.getBytes("UTF-8");
			int len = utf8.length;
			// Copies at most maxlen encoded bytes and adds no terminator. A shorter string relies
			// on zero bytes already present after it, which getutf8 uses to find its end.
			if(len>maxlen) len=maxlen;
			for(int i=0; i<len; i++){
				buf[i1+i] = utf8[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return i1+maxlen;
		}
		// Every path returns i1 + maxlen, which keeps the next field at a fixed offset.
		return i1+maxlen;
	}

	/**
	 * Tests one bit by position, so idx 6 checks 0x40, the flag TSM_McvPlayState branches on.
	 */
	static boolean isBit(int lvalue,int idx) { return (lvalue&(1<<idx))!=0; }

	/**
	 * Font-state reply: tag, a 200-char UTF-16 font list (400 bytes), then ten ints of state. The
	 * body is 444 bytes, so length() is 452.
	 */
	static class TSM_CheckFont
	{
		int tag;
		String fontlist;
		/**
		 * Exactly ten entries: both loops index 0..9, so a shorter array would throw.
		 */
		int[] fontstate = new int[10];
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			// string2buf always advances 400 bytes for 200 chars, so fontstate begins 404 bytes
			// into the body whatever the list length.
			p1 = string2buf(fontlist,buf,p1, 200);
			for(int i=0; i<10; i++){
				p1 = int2bufc(fontstate[i],buf,p1);
			}
			return p1;
		}
		public int length() { return head.length()+4+400+40; }

		/**
		 * Reads the same layout without the head and returns p1 + 444. The whole 200-char field is
		 * passed to ubuf2string, so a list that fills it with no terminator still comes back
		 * whole.
		 */
		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			fontlist = ubuf2string(buf,p1,200);  p1+=400;
			for(int i=0; i<10; i++){
				fontstate[i] = buf2int(buf,p1);  p1+=4;
			}
			return p1;
		}
	};

	//请求设置字库
	static class TCM_CheckFont
	{
		/**
		 * Request side of the font exchange: tag plus the same 200-char list, 404 body bytes and
		 * 412 with the head.
		 */
		int tag;
		String fontlist;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = string2buf(fontlist,buf,p1, 200);
			return p1;
		}
		public int length() { return head.length()+4+400; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			fontlist = ubuf2string(buf,p1,200);  p1+=400;
			return p1;
		}
	};

	/**
	 * Card-type reply: tag, cardtype and a 40-char message. The writer emits all 88 body bytes, 96
	 * with the head.
	 */
	static class TSM_GetCardTypeV6k
	{
		int tag;
		int cardtype;
		String msg;		// 仅当tag=1时读取
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(cardtype,buf,p1);
			p1 = string2buf(msg,buf,p1, 40);
			return p1;
		}
		public int length() { return head.length()+4+4+80; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			cardtype = buf2int(buf,p1); p1+=4;
			// Only tag == 1 carries the message on read. Any other tag returns p1 + 8 and leaves
			// msg as it was, null on a fresh object.
			if(tag==1) {
				msg = ubuf2string(buf, p1, 40);
				p1 += 80;
			}
			return p1;
		}
	};

	/**
	 * Request holding only tag: 4 body bytes, 12 in all.
	 */
	static class TCM_GetCardTypeV6k
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+0; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	/**
	 * Same 12-byte, tag-only layout as TCM_GetCardTypeV6k.
	 */
	static class TCM_GetLockPlay
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+0; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	/**
	 * Lock-play status reply: tag, lockPlay, maxPlayHour, a 40-byte one-byte-per-char date, state
	 * and a float of hours. That is 60 body bytes, so length() is 8 + 60 = 68.
	 */
	static class TSM_GetLockPlay
	{
		int tag;
		int lockPlay; //锁播的总开关
		int maxPlayHour; //每天可以播放最大的时长
		String endDate; //锁播的最后日期
		int state; //返回更改锁播状态的结果，小于0的话就是更改失败，1表示成功，0表示密码错误
		float playhour; //返回每天剩余可以播放的时长
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1) {
			p1 = head.CopyToBuf(buf, p1);
			p1 = int2bufc(tag, buf, p1);
			p1 = int2bufc(lockPlay, buf, p1);
			p1 = int2bufc(maxPlayHour, buf, p1);
			// endDate uses one byte per char, unlike the two-byte text fields in most messages
			// here, so only Latin-1 text survives.
			p1 = string2bufc(endDate,buf,p1, 40);
			p1 = int2bufc(state, buf, p1);
			p1 = float2bufc(playhour, buf, p1);
			return p1;
		}

		public int length() {
			return head.length() + 4 + 4 + 4 + 40 + 8;
		}

		public int getFromBuf(byte[] buf, int p1) {
			tag = buf2int(buf, p1);
			p1 += 4;
			lockPlay = buf2int(buf, p1); p1+=4;
			maxPlayHour = buf2int(buf, p1); p1+=4;
			endDate = cbuf2string(buf,p1,39);  p1+=40;//最后一个为'\0',长度为39
			state = buf2int(buf,p1);   p1+=4;
			// playhour is the last field; decoding returns p1 + 60.
			playhour = buf2float(buf,p1);   p1+=4;
			return p1;
		}
	};

	/**
	 * Tag-only reply, 12 bytes.
	 */
	static class TSM_SetLockPlay
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	/**
	 * Lock-play request: tag, maxPlayHour, then two 40-byte one-byte-per-char strings for the date
	 * and the password. That is 88 body bytes, 96 with the head.
	 */
	static class TCM_SetLockPlay
	{
		int tag;
		int maxPlayHour; //用户设置锁播开关包括限制每天播放小时时数
		String endDate; //用户设置锁播结束日期
		String password; //用户设置锁播管理密码
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(maxPlayHour,buf,p1);
			p1 = string2bufc(endDate,buf,p1, 40);
			p1 = string2bufc(password, buf, p1, 40);
			return p1;
		}
		public int length() { return head.length()+4+4+40+40; }

		public int getFromBuf(byte[] buf, int p1) {
			tag = buf2int(buf, p1); p1+=4;
			maxPlayHour = buf2int(buf, p1); p1+=4;
			// Both strings are read as at most 39 bytes, which keeps the 40th byte for the
			// terminator, and each skip is the full 40.
			endDate = cbuf2string(buf,p1,39);  p1+=40;
			password = cbuf2string(buf,p1,39); p1+=40;  //最后一个为'\0',长度为39
			return p1;
		}
	};

	/**
	 * Port-setting reply: tag followed by an embedded 20-byte TPortInfo record.
	 */
	static class TSM_GetPortSet
	{
		int tag;
		TPortInfo info;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			// A null info leaves its 20 bytes out entirely, and the returned offset then stops
			// right after tag.
			if(info!=null) p1 = info.CopyToBuf_C(buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+TPortInfo.length(); }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			// Decoding allocates a new TPortInfo each time, replacing any earlier reference, and
			// returns p1 + 24.
			info=new TPortInfo();
			p1=info.getFromBuf(buf,p1);
			return p1;
		}
	}

	/**
	 * Request for one port: tag and port, 16 bytes in all.
	 */
	static class TCM_GetPortSet
	{
		int tag;
		int port;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(port,buf,p1);
			return p1;
		}
		public int length() { return head.length()+8; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			port = buf2int(buf,p1);  p1+=4;
			return p1;
		}
	}

	/**
	 * Tag-only reply, 12 bytes.
	 */
	static class TSM_PortSet
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	}

	/**
	 * Port-setting request: tag, res and a TPortInfo that is created together with the object, so
	 * encoding never meets a null info.
	 */
	static class TCM_PortSet
	{
		int tag;		//-1-失败，0-无状态，1-有状态
		int res;		//0-不更新，1-可更新
		TPortInfo info = new TPortInfo();
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(res,buf,p1);
			p1 = info.CopyToBuf_C(buf,p1);
			return p1;
		}
		/**
		 * info.length() calls the static TPortInfo.length(), giving 8 + 4 + 4 + 20 = 36.
		 */
		public int length() { return head.length()+4+4+info.length(); }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			res = buf2int(buf,p1);  p1+=4;
			// The embedded record is decoded into the existing info object, not a new one.
			p1=info.getFromBuf(buf,p1);
			return p1;
		}
	}

	//端口信息
	static class TPortInfo
	{
		/**
		 * Record without a head: port, x, y, w, h as five ints, 20 bytes, embedded by the
		 * port-setting messages.
		 */
		int port;
		int x;
		int y;
		int w;
		int h;
		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = int2bufc(port,buf,p1);
			p1 = int2bufc(x,buf,p1);
			p1 = int2bufc(y,buf,p1);
			p1 = int2bufc(w,buf,p1);
			p1 = int2bufc(h,buf,p1);
			return p1;
		}
		public static int length() { return 0+4+4+4+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			port = buf2int(buf,p1); p1+=4;
			x = buf2int(buf,p1);  p1+=4;
			y = buf2int(buf,p1);  p1+=4;
			w = buf2int(buf,p1);  p1+=4;
			h = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	/**
	 * Test message with variable-length text: fmt, tag, msglen, then a field of msglen + 1 UTF-16
	 * chars whose last slot is the terminator.
	 */
	static class TSM_TestMsg
	{
		int fmt;	//消息类型
	 	int tag;
		int msglen;     //Unicode字符数，不包括0终止符（每字符16位）
	 	String msg="";	//为方便char与WCHAR共用函数，走文本串
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(fmt,buf,p1);
			p1=int2bufc(tag,buf,p1);
			// msglen is not derived from msg; the caller sets it, and it decides both the text
			// field width here and the skip on decoding.
			p1=int2bufc(msglen,buf,p1);
			p1 = string2buf(msg,buf,p1, msglen+1);//多填一个'\0'
			return p1;
		}
		/**
		 * Counts the three ints and the two-byte terminator, 22 bytes in all; the 2*msglen bytes
		 * of text are not included in this figure.
		 */
		public int length() { return head.length()+4+4+4+2; }

		public int getFromBuf(byte[] buf, int p1){
			fmt = buf2int(buf,p1); p1+=4;
			tag = buf2int(buf,p1); p1+=4;
			msglen = buf2int(buf,p1);  p1+=4;
			// Advances by the text plus the terminator, so msglen 5 moves 10 + 2 = 12 bytes past
			// the three ints. ubuf2string may stop early at a zero, but the skip still follows
			// msglen.
			msg = ubuf2string(buf,p1,msglen);  p1+=2+2*msglen;
			return p1;
		}
	}

	//测试包
	static class TCM_TestMsg
	{
		/**
		 * Same layout as TSM_TestMsg. msg starts as null here, which string2buf writes as an empty
		 * text.
		 */
		int fmt;	//消息类型
	 	int tag;
		int msglen;     //Unicode字符数，不包括0终止符（每字符16位）
	 	String msg;		//为方便char与WCHAR共用函数，走文本串
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(fmt,buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(msglen,buf,p1);
			p1 = string2buf(msg,buf,p1, msglen+1);//多填一个'\0'
			return p1;
		}
		public int length() { return head.length()+4+4+4+2; }

		public int getFromBuf(byte[] buf, int p1){
			fmt = buf2int(buf,p1); p1+=4;
			tag = buf2int(buf,p1); p1+=4;
			msglen = buf2int(buf,p1);  p1+=4;
			msg = ubuf2string(buf,p1,msglen);  p1+=2+2*msglen;
			return p1;
		}
	}

	/**
	 * Output-setting reply: tag, res and a 200-char file name. That is 408 body bytes, 416 in all.
	 */
	static class TSM_SetVout
	{
		int tag;
		int res; //设置结果
		String sfile; //预留200字符
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(res,buf,p1);
			p1 = string2buf(sfile,buf,p1, 200);
			return p1;
		}
		public int length() { return head.length()+4+4+400; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			res = buf2int(buf,p1);  p1+=4;
			// At most 199 chars are taken, so the terminator fits in the 200-char field; the full
			// 400 bytes are skipped.
			sfile = ubuf2string(buf,p1,199);  p1+=400;
			return p1;
		}
	};

	/**
	 * Output-setting request: the reply's layout plus datalen and res2, 416 body bytes and 424
	 * with the head.
	 */
	static class TCM_SetVout
	{
		int tag;
		int res;
		String sfile;
		int datalen;
		int res2;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(res,buf,p1);
			p1 = string2buf(sfile,buf,p1, 200);
			p1=int2bufc(datalen,buf,p1);
			p1=int2bufc(res2,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+4+400+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			res = buf2int(buf,p1);  p1+=4;
			sfile = ubuf2string(buf,p1,199);  p1+=400;
			datalen = buf2int(buf,p1);  p1+=4;
			res2 = buf2int(buf,p1);  p1+=4;
			return p1;
		}
	};

	/**
	 * Reply of tag and faceid, 16 bytes.
	 */
	static class TSM_McBoxSetParam
	{
		int tag; //同TCM_McBoxSetParam中tag内容
		int faceid; //人脸dbid
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(faceid,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			faceid = buf2int(buf,p1);  p1+=4;
			return p1;
		}
	};

	/**
	 * Parameter request: tag, faceid, four ints and three floats, 36 body bytes. In length() the
	 * 16 stands for n1..n4 together, giving 8 + 36 = 44.
	 */
	static class TCM_McBoxSetParam
	{
		int tag; //命令类型
		int faceid; //人脸dbid
		int n1; //设置值1
		int n2; //设置值2
		int n3; //设置值3
		int n4; //设置值4
		float r; //3个float参数(r, g, b)
		float g;
		float b;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(faceid,buf,p1);
			p1=int2bufc(n1,buf,p1);
			p1=int2bufc(n2,buf,p1);
			p1=int2bufc(n3,buf,p1);
			p1=int2bufc(n4,buf,p1);
			p1=float2bufc(r,buf,p1);
			p1=float2bufc(g,buf,p1);
			p1=float2bufc(b,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+4+16+4+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			faceid = buf2int(buf,p1);  p1+=4;
			n1 = buf2int(buf,p1);  p1+=4;
			n2 = buf2int(buf,p1);  p1+=4;
			n3 = buf2int(buf,p1);  p1+=4;
			n4 = buf2int(buf,p1);  p1+=4;
			r = buf2float(buf,p1);  p1+=4;
			g = buf2float(buf,p1);  p1+=4;
			b = buf2float(buf,p1);  p1+=4;
			return p1;
		}
	};

	/**
	 * Reply of a single result tag, 12 bytes.
	 */
	static class TSM_McBoxTestOut
	{
		int tag; //为结果标记，0-端口未打开，1-端口打开成功，2-发送失败，3-接收通知错误，4-未接收到通知
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

// Nested message classes of pt with their encode (CopyToBuf_C) and decode (getFromBuf) logic.
// The buffer helpers they call (int2bufc, short2bufc, float2bufc, string2buf, buf2int,
// buf2short, buf2float, ubuf2string) are declared elsewhere in this class.

		

	static class TCM_McBoxTestOut
	{
    /**
     * Test-output request: a 40-byte fixed body followed by facecount TestOutFace records of 76
     * bytes each.
     */
    TDataHead	head;
    int tag;
    int mcboxtype;
    int outwidth;
    int outheight;
    int backcolor;
    int facecount;
    float fontsize;
    short cellw;
    short cellh;
    int   res3;
    int   res4;

    ArrayList<TestOutFace> facelist;

		/**
		 * facelist is not created here. Encoding with facecount above 0 needs a list holding at
		 * least facecount faces, while getFromBuf builds its own list.
		 */
		TCM_McBoxTestOut()
		{
			head=new TDataHead();
			
			facecount=0;
		}
    
         public int CopyToBuf_C(byte[] buf,int offset)
                {
        			offset=head.CopyToBuf(buf,offset);
              offset=int2bufc(tag,buf,offset);
              offset=int2bufc(mcboxtype,buf,offset);
              offset=int2bufc(outwidth,buf,offset);
              offset=int2bufc(outheight,buf,offset);
              offset=int2bufc(backcolor,buf,offset);
              offset=int2bufc(facecount,buf,offset);
              offset=float2bufc(fontsize,buf,offset);
              offset=short2bufc(cellw,buf,offset);
              // res3 and res4 are not written, only their 8 bytes are skipped
              offset=short2bufc(cellh,buf,offset)+8;
			  // Faces are written back to back after the fixed part, in list order. facecount, not
			  // the list size, decides how many are written.
			  for(int i=0;i<facecount;i++)
			  {
				  offset=facelist.get(i).CopyToBuf_C(buf,offset);
			  }
			  return offset;
                }
	public int length()
	{
		// The fixed part is 8 + 4 + 4 + 12 + 4 + 16 = 48: tag, type, width/height/backcolor,
		// facecount, then fontsize, cellw, cellh and the 8 reserved bytes. Two faces bring it to
		// 48 + 2*76 = 200.
		return TDataHead.length()+4+4+12+4+16+facecount*TestOutFace.length();
	}
         public int getFromBuf(byte[] buf,int offset)
                {
              tag=buf2int(buf,offset); offset+=4;
              mcboxtype=buf2int(buf,offset); offset+=4;
              outwidth=buf2int(buf,offset); offset+=4;
              outheight=buf2int(buf,offset); offset+=4;
              backcolor=buf2int(buf,offset); offset+=4;
              facecount=buf2int(buf,offset); offset+=4;
              fontsize=buf2float(buf,offset); offset+=4;
              cellw=buf2short(buf,offset); offset+=2;
              cellh=buf2short(buf,offset); offset+=2;
              // Decoding does read res3 and res4 from their 8 bytes.
              res3=buf2int(buf,offset); offset+=4;
              res4=buf2int(buf,offset); offset+=4;
              // A new list replaces any previous one. facecount comes straight from the buffer, so
              // a negative value yields an empty list.
              facelist=new ArrayList<TestOutFace>();
			  for(int i=0;i<facecount;i++)
			  {
					TestOutFace face=new TestOutFace();
					offset=face.getFromBuf(buf,offset);
					facelist.add(face);
			  } 
			  return offset;
                }
	}

	/**
	 * Face record without a head: nine ints, then a 20-char UTF-16 text, 36 + 40 = 76 bytes, the
	 * constant that length() returns.
	 */
	static class TestOutFace
	{
      int faceid;
		int x;
		int y;
		int w;
		int h;
		int color1;
		int color2;
		int angle;
		int tag;
		String txt;

		public static int length()
		{
			return 76;
		}

         public int CopyToBuf_C(byte[] buf,int offset)
                {
              offset=int2bufc(faceid,buf,offset);
              offset=int2bufc(x,buf,offset);
              offset=int2bufc(y,buf,offset);
              offset=int2bufc(w,buf,offset);
              offset=int2bufc(h,buf,offset);
              offset=int2bufc(color1,buf,offset);
              offset=int2bufc(color2,buf,offset);
              offset=int2bufc(angle,buf,offset);
              offset=int2bufc(tag,buf,offset);
              // txt takes a fixed 40 bytes whatever its length.
              offset=string2buf(txt,buf,offset,20);
			  return offset;
                }
         public int getFromBuf(byte[] buf,int offset)
                {
              faceid=buf2int(buf,offset); offset+=4;
              x=buf2int(buf,offset); offset+=4;
              y=buf2int(buf,offset); offset+=4;
              w=buf2int(buf,offset); offset+=4;
              h=buf2int(buf,offset); offset+=4;
              color1=buf2int(buf,offset); offset+=4;
              color2=buf2int(buf,offset); offset+=4;
              angle=buf2int(buf,offset); offset+=4;
              tag=buf2int(buf,offset); offset+=4;
              // Reads up to 20 chars, the whole field, so a 20-char text with no terminator still
              // comes back complete.
              txt=ubuf2string(buf,offset,20); offset+=40;
			  return offset;
                }
	}


/**
 * Model-setting request: ten ints, a 20-char model name, a 100-char info text, datalen, then
 * datalen raw bytes.
 */
static class TCM_McBoxSetModel
     {
     TDataHead head;
     
     int tag;
     int state;
     int width;
     int height;
     int depth;
     int mcboxtype;
     int res2;
     int res3;
     int res4;
     int format;
     String model; //最长20
     String info; //最长100
     int datalen;
     byte[] data;
     TCM_McBoxSetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(state,buf,offset);
				offset=int2bufc(width,buf,offset);
				offset=int2bufc(height,buf,offset);
				offset=int2bufc(depth,buf,offset);
				offset=int2bufc(mcboxtype,buf,offset);
				offset=int2bufc(res2,buf,offset);
				offset=int2bufc(res3,buf,offset);
				offset=int2bufc(res4,buf,offset);
				offset=int2bufc(format,buf,offset);
				offset=string2buf(model,buf,offset,20);
				offset=string2buf(info,buf,offset,100);
				offset=int2bufc(datalen,buf,offset);
				// The raw block is copied only for a positive datalen; data must then hold at
				// least that many bytes, and buf must have room for them.
				if(datalen>0)
				{
					System.arraycopy(data,0,buf,offset,datalen);
					offset+=datalen;
				}
				return offset;
                }
	public int length()
	{
		// The fixed part is 8 + 10*4 + 40 + 200 + 4 = 292, so a 1000-byte model gives 1292.
		return TDataHead.length()+4+4+4+4+4+4+4+4+4+4+40+200+4+datalen;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
              state=buf2int(buf,offset); offset+=4;
              width=buf2int(buf,offset); offset+=4;
              height=buf2int(buf,offset); offset+=4;
              depth=buf2int(buf,offset); offset+=4;
              mcboxtype=buf2int(buf,offset); offset+=4;
              res2=buf2int(buf,offset); offset+=4;
              res3=buf2int(buf,offset); offset+=4;
              res4=buf2int(buf,offset); offset+=4;
              format=buf2int(buf,offset); offset+=4;
              model=ubuf2string(buf,offset,20); offset+=40;
              info=ubuf2string(buf,offset,100); offset+=200;
              datalen=buf2int(buf,offset); offset+=4;
			  // For a datalen of zero or less no block is read, data keeps its earlier value, and
			  // the returned offset stops after the length field.
			  if(datalen>0)
			  {
			   data=new byte[datalen];
				System.arraycopy(buf,offset,data,0,datalen);
				offset+=datalen;
			  }
			  return offset;
                }
     };

/**
 * Reply of tag only, 12 bytes.
 */
static class TSM_McBoxSetModel
     {
     
     TDataHead	head;
     int tag;
     TSM_McBoxSetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
			  return offset;
                }
};

/**
 * Same 292-bytes-plus-data layout as TCM_McBoxSetModel, with the same code in all three methods.
 */
static class TSM_McBoxGetModel
{

     TDataHead head;

     int tag;
     int state;
     int width;
     int height;
     int depth;
     int mcboxtype;
     int res2;
     int res3;
     int res4;
     int format;
     String model; //最长20
     String info; //最长100
     int datalen;
     byte[] data;
     TSM_McBoxGetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(state,buf,offset);
				offset=int2bufc(width,buf,offset);
				offset=int2bufc(height,buf,offset);
				offset=int2bufc(depth,buf,offset);
				offset=int2bufc(mcboxtype,buf,offset);
				offset=int2bufc(res2,buf,offset);
				offset=int2bufc(res3,buf,offset);
				offset=int2bufc(res4,buf,offset);
				offset=int2bufc(format,buf,offset);
				offset=string2buf(model,buf,offset,20);
				offset=string2buf(info,buf,offset,100);
				offset=int2bufc(datalen,buf,offset);
				if(datalen>0)
				{
					System.arraycopy(data,0,buf,offset,datalen);
					offset+=datalen;
				}
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4+4+4+4+4+4+4+4+4+4+40+200+4+datalen;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
              state=buf2int(buf,offset); offset+=4;
              width=buf2int(buf,offset); offset+=4;
              height=buf2int(buf,offset); offset+=4;
              depth=buf2int(buf,offset); offset+=4;
              mcboxtype=buf2int(buf,offset); offset+=4;
              res2=buf2int(buf,offset); offset+=4;
              res3=buf2int(buf,offset); offset+=4;
              res4=buf2int(buf,offset); offset+=4;
              format=buf2int(buf,offset); offset+=4;
              model=ubuf2string(buf,offset,20); offset+=40;
              info=ubuf2string(buf,offset,100); offset+=200;
              datalen=buf2int(buf,offset); offset+=4;
			  if(datalen>0)
			  {
			   data=new byte[datalen];
				System.arraycopy(buf,offset,data,0,datalen);
				offset+=datalen;
			  }
			  return offset;
                }
};

/**
 * Request of tag only, 12 bytes.
 */
static class TCM_McBoxGetModel
     {
     
     TDataHead	head;
     int tag;
     TCM_McBoxGetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
			  return offset;
                }
};


/**
 * Colour request naming a face: tag and faceid, 16 bytes.
 */
static class TCM_McBoxGetColor
         {
         
         TDataHead	  head;
         int tag;
         int faceid;
		 TCM_McBoxGetColor()
		 {
		   head=new TDataHead();
		 }
             public int CopyToBuf_C(byte[] buf,int offset)
                    {
                    offset=head.CopyToBuf(buf,offset);
					offset=int2bufc(tag,buf,offset);
					offset=int2bufc(faceid,buf,offset);
					return offset;
                    }
		public int length()
		{
			return TDataHead.length()+4+4;
		}
	           public int getFromBuf(byte[] buf,int offset)
		          {
			        tag=buf2int(buf,offset); offset+=4;
                    faceid=buf2int(buf,offset); offset+=4;
			        return offset;
		          }
         };

 /**
  * Colour reply: tag, faceid and three floats r, g, b, 20 body bytes, 28 in all.
  */
 static  class TSM_McBoxGetColor
     {
     TDataHead	head;
     int  tag;
     int faceid;
     float r;
     float g;
     float b;
	TSM_McBoxGetColor()
		{
		head=new TDataHead();
		}
            public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(faceid,buf,offset);
				offset=float2bufc(r,buf,offset);
				offset=float2bufc(g,buf,offset);
				offset=float2bufc(b,buf,offset);
				return offset;
                }
		public int length()
		{
			return TDataHead.length()+4+4+4+4+4;
		}
	           public int getFromBuf(byte[] buf,int offset)
		          {
			        tag=buf2int(buf,offset); offset+=4;
                    faceid=buf2int(buf,offset); offset+=4;
                    r=buf2float(buf,offset); offset+=4;
                    g=buf2float(buf,offset); offset+=4;
                    b=buf2float(buf,offset); offset+=4;
			        return offset;
		          }
        };



 /**
  * Reply of tag and faceid, 16 bytes.
  */
 static  class TSM_McBoxSetColor
     {
     TDataHead	head;
     int tag;
     int faceid;
	TSM_McBoxSetColor()
		{
		head=new TDataHead();
		}
            public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(faceid,buf,offset);
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4+4;
	}
           public int getFromBuf(byte[] buf,int offset)
               {
			     tag=buf2int(buf,offset); offset+=4;
			     faceid=buf2int(buf,offset); offset+=4;
			     return offset;
               }
  };


/**
 * Colour request with the same 28-byte layout as TSM_McBoxGetColor.
 */
static class TCM_McBoxSetColor
     {
     TDataHead	head;
     int tag;
     int faceid;
     float r;
     float g;
     float b;
	TCM_McBoxSetColor()
		{
		head=new TDataHead();
		}
             public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(faceid,buf,offset);
				offset=float2bufc(r,buf,offset);
				offset=float2bufc(g,buf,offset);
				offset=float2bufc(b,buf,offset);
				return offset;
                }
		public int length()
		{
			return TDataHead.length()+4+4+4+4+4;
		}
           public int getFromBuf(byte[] buf,int offset)
               {
				 tag=buf2int(buf,offset); offset+=4;
			     faceid=buf2int(buf,offset); offset+=4;
				 r=buf2float(buf,offset); offset+=4;
				 g=buf2float(buf,offset); offset+=4;
			     b=buf2float(buf,offset); offset+=4;
			     return offset;
               }
  };

  /**
   * View request: tag, lookindex, seven floats (ex, ey, ez, ax, ay, az, fov), then the two 10-char
   * texts rem and face. That is 76 body bytes, 84 in all.
   */
  static class TCM_McBoxSetLook
      {
      TDataHead	head;
      int tag;
      int lookindex;
      public float ex;
      public float ey;
      public float ez;
      public float ax;
      public float ay;
      public float az;
      public float fov;
      public String rem;
      public String face;
	  TCM_McBoxSetLook()
		{
		head=new TDataHead();
        // These defaults let an untouched object be encoded: fov 0 and empty texts, each written
        // as a single zero char.
        fov=0;
        rem="";
        face="";
		}
             public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(lookindex,buf,offset);
				offset=float2bufc(ex,buf,offset);
				offset=float2bufc(ey,buf,offset);
				offset=float2bufc(ez,buf,offset);
				offset=float2bufc(ax,buf,offset);
				offset=float2bufc(ay,buf,offset);
				offset=float2bufc(az,buf,offset);
				offset=float2bufc(fov,buf,offset);
				offset=string2buf(rem,buf,offset,10);
				offset=string2buf(face,buf,offset,10);
				return offset;
                }
		public int length()
		{
			return TDataHead.length()+4+4+4+4+4+4+4+4+4+20+20;
		}
           public int getFromBuf(byte[] buf,int offset)
               {
                 tag=buf2int(buf,offset); offset+=4;
                 lookindex=buf2int(buf,offset); offset+=4;
			     ex=buf2float(buf,offset); offset+=4;
			     ey=buf2float(buf,offset); offset+=4;
			     ez=buf2float(buf,offset); offset+=4;
			     ax=buf2float(buf,offset); offset+=4;
			     ay=buf2float(buf,offset); offset+=4;
			     az=buf2float(buf,offset); offset+=4;
			     fov=buf2float(buf,offset); offset+=4;
			     // At most 9 chars are read, so the terminator has room in the 10-char field; both
			     // texts skip their full 20 bytes.
			     rem=ubuf2string(buf,offset,9); offset+=20;
			     face=ubuf2string(buf,offset,9); offset+=20;
			     return offset;
               }
  };


  /**
   * Reply of tag and lookindex, 16 bytes.
   */
  static class TSM_McBoxSetLook
       {
       TDataHead	head;

       int tag;
       int lookindex;

       TSM_McBoxSetLook()
       {
         head=new TDataHead();
       }
       public int CopyToBuf_C(byte[] buf,int offset)
        {
               offset=head.CopyToBuf(buf,offset);
		offset=int2bufc(tag,buf,offset);
		offset=int2bufc(lookindex,buf,offset);
		return offset;
        }
	public int length()
	{
		return TDataHead.length()+8;
	}
     public int getFromBuf(byte[] buf,int offset)
         {
           tag=buf2int(buf,offset); offset+=4;
	   lookindex=buf2int(buf,offset); offset+=4;
	   return offset;
        }
};


    /**
     * View reply with the request's 76-byte layout plus a trailing tag2, 80 body bytes and 88 in
     * all.
     */
    static class TSM_McBoxGetLook {
        TDataHead head = new TDataHead();
        int tag; // 通信标识
        public float fov = 0;
        public float ex;     //所处相机的X
        public float ey;     //所处相机的Y
        public float ez;     //所处相机的Z
        public float ax;     //查看点X
        public float ay;     //查看点Y
        public float az;     //查看点Z
        public String rem = "";
        public String face = "";
        int lookindex;
        public int tag2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            // The wire order is not the declaration order: lookindex follows tag, and fov comes
            // after the six position floats.
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(lookindex, buf, offset);
            offset = float2bufc(ex, buf, offset);
            offset = float2bufc(ey, buf, offset);
            offset = float2bufc(ez, buf, offset);
            offset = float2bufc(ax, buf, offset);
            offset = float2bufc(ay, buf, offset);
            offset = float2bufc(az, buf, offset);
            offset = float2bufc(fov, buf, offset);
            offset = string2buf(rem, buf, offset, 10);
            offset = string2buf(face, buf, offset, 10);
            offset = int2bufc(tag2, buf, offset);

            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 20 + 20 + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            lookindex = buf2int(buf, offset);
            offset += 4;
            ex = buf2float(buf, offset);
            offset += 4;
            ey = buf2float(buf, offset);
            offset += 4;
            ez = buf2float(buf, offset);
            offset += 4;
            ax = buf2float(buf, offset);
            offset += 4;
            ay = buf2float(buf, offset);
            offset += 4;
            az = buf2float(buf, offset);
            offset += 4;
            fov = buf2float(buf, offset);
            offset += 4;
            rem = ubuf2string(buf, offset, 9);
            offset += 20;
            face = ubuf2string(buf, offset, 9);
            offset += 20;
            // tag2 is the last int; the method returns offset + 80.
            tag2 = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

    /**
     * Request of tag and lookindex, 16 bytes.
     */
    static class TCM_McBoxGetLook {
        TDataHead head = new TDataHead();
        int tag; // 通信标识
        int lookindex;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(lookindex, buf, offset);

            return offset;
        }

        public int length() {
            return head.length() + 8;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            lookindex = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

    /**
     * Plain field holder with no encode or decode methods.
     */
    static class TSM_SameGroup {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        int handle; //连接标识
        int cmd;
    }

    /**
     * Group message: a 48-byte header (head, tag, datalen, two longs, four reserved ints) followed
     * by datalen bytes of payload.
     */
    static class TCM_SameGroup {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        int datalen;
        long headmac;
        long crc;
        int res1;
        int res2;
        int res3;
        int res4;

        byte[] data; //数据

        // The returned offset points at the start of data; data itself is not counted.
        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(datalen, buf, offset);
            offset = long2buf(headmac, buf, offset);
            offset = long2buf(crc, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = int2bufc(res2, buf, offset);
            offset = int2bufc(res3, buf, offset);
            offset = int2bufc(res4, buf, offset);
            // data must be non-null (an empty array for datalen 0) and hold at least datalen
            // bytes, and buf needs room for them after the header.
            System.arraycopy(data, 0, buf, offset, datalen);
            return offset;
        }

        public int length() {
            // Header only: 8 + 4 + 4 + 8 + 8 + 16 = 48. The payload is not counted.
            return head.length() + 4 + 4 + 8 + 8 + 4 + 4 + 4 + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            datalen = buf2int(buf, offset);
            offset += 4;
            headmac = buf2long(buf, offset);
            offset += 8;
            crc = buf2long(buf, offset);
            offset += 8;
            res1 = buf2int(buf, offset);
            offset += 4;
            res2 = buf2int(buf, offset);
            offset += 4;
            res3 = buf2int(buf, offset);
            offset += 4;
            res4 = buf2int(buf, offset);
            offset += 4;

            // The payload array is sized from the buffer's datalen. As with the writer, the
            // returned offset is the payload's start, so stepping past the payload means adding
            // datalen.
            data = new byte[datalen];
            System.arraycopy(buf, offset, data, 0, datalen);

            return offset;
        }
    }

    /**
     * Reply: tag and a 400-char UTF-16 value. length() is 8 + 4 + 800 = 812.
     */
    static class TSM_TcpCmd {
        TDataHead head = new TDataHead();
        int tag;
        String value; //经过上层编码的发给服务的数据

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = string2buf(value, buf, offset, 400);

            return offset;
        }

        public int length() {
            int len = 0;
            len = head.length() + 4 + 400 * 2;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {

            tag = buf2int(buf, offset);
            offset += 4;
            // Reads up to 399 chars, leaving the 400th slot for the terminator, and skips 800
            // bytes.
            value = ubuf2string(buf, offset, 399);
            offset += 400 * 2;
            return offset;
        }
    }

    /**
     * Request: tag, n1, n2, then the 400-char cmd text. The text comes last on the wire although
     * cmd is declared before n1. Total 8 + 12 + 800 = 820.
     */
    static class TCM_TcpCmd {
        TDataHead head = new TDataHead();
        int tag;
        String cmd;
        int n1;
        int n2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(n1, buf, offset);
            offset = int2bufc(n2, buf, offset);
            offset = string2buf(cmd, buf, offset, 400);

            return offset;
        }

        public int length() {
            int len = 0;
            len = head.length() + 4 + 4 + 4 + 400 * 2;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {

            tag = buf2int(buf, offset);
            offset += 4;
            n1 = buf2int(buf, offset);
            offset += 4;
            n2 = buf2int(buf, offset);
            offset += 4;
            cmd = ubuf2string(buf, offset, 399);
            offset += 400 * 2;

            return offset;
        }
    }

    /**
     * Four-int message, 24 bytes with the head; no payload bytes are written by this class.
     */
    static class TSM_ComData {
        TDataHead head = new TDataHead();
        int tag;
        int len;
        int res1, res2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(len, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = int2bufc(res2, buf, offset);

            return offset;
        }

        public int length() {
            // The local len shadows the field len. The method returns 24 and leaves the field
            // untouched.
            int len = 0;

            len = head.length() + 4 + 4 + 4 + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            len = buf2int(buf, offset);
            offset += 4;
            res1 = buf2int(buf, offset);
            offset += 4;
            res2 = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

    /**
     * Same 24-byte layout and code as TSM_ComData.
     */
    static class TCM_ComData {
        TDataHead head = new TDataHead();
        int tag;
        int len;
        int res1, res2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(len, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = int2bufc(res2, buf, offset);

            return offset;
        }

        public int length() {
            int len = 0;

            len = head.length() + 4 + 4 + 4 + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            len = buf2int(buf, offset);
            offset += 4;
            res1 = buf2int(buf, offset);
            offset += 4;
            res2 = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }


    /**
     * Record without a TDataHead: two shorts, an int, four single bytes, two shorts and two
     * 40-byte UTF-8 texts, 96 bytes in all.
     */
    static class TUserData {
        short tag;
        short headlen; // 头长度
        int datalen;

        byte datatype;
        byte datafmt;
        byte tag1;
        byte tag2;
        short imgw;
        short imgh;

        String s1; //第一个字串
        String s2; //第二个字串

        public int CopyToBuf_C(byte[] buf, int offset) {

            offset = short2bufc(tag, buf, offset);
            offset = short2bufc(headlen, buf, offset);
            offset = int2bufc(datalen, buf, offset);

            // The four byte fields go in as they are, one byte each, with no conversion.
            buf[offset++] = datatype;
            buf[offset++] = datafmt;
            buf[offset++] = tag1;
            buf[offset++] = tag2;
            offset = short2bufc(imgw, buf, offset);
            offset = short2bufc(imgh, buf, offset);
            // pututf8 writes no terminator, so a text of 40 or more encoded bytes fills its field
            // completely.
            offset = pututf8(s1, buf, offset, 40);
            offset = pututf8(s2, buf, offset, 40);

            return offset;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2short(buf, offset);
            offset += 2;
            // headlen is only stored. All offsets here are fixed, so decoding returns offset + 96
            // whatever headlen says.
            headlen = buf2short(buf, offset);
            offset += 2;
            datalen = buf2int(buf, offset);
            offset += 4;

            datatype = buf[offset++];
            datafmt = buf[offset++];
            tag1 = buf[offset++];
            tag2 = buf[offset++];
            imgw = buf2short(buf, offset);
            offset += 2;
            imgh = buf2short(buf, offset);
            offset += 2;

            // Each text is read up to 39 bytes or the first zero, then the full 40 bytes are
            // skipped.
            s1 = getutf8(buf, offset, 39);
            offset += 40;
            s2 = getutf8(buf, offset, 39);
            offset += 40;
            return offset;
        }

        public int length() {
            int len = 0;
            // 2 + 2 + 4 + 4*1 + 2 + 2 + 40 + 40 = 96.
            len = 2 + 2 + 4 + 1 + 1 + 1 + 1 + 2 + 2 + 40 + 40;
            return len;
        }
    }


    /**
     * Reply: tag and a 200-char file name, 412 bytes with the head.
     */
    static class TSM_SyncCopyMcv {
        TDataHead head = new TDataHead();
        int tag;
        String mcv;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = string2buf(mcv, buf, offset, 200);

            return offset;
        }

        public int length() {
            return head.length() + 4 + 400;
        }

        public int getFromBuf(byte[] buf, int offset) {

            tag = buf2int(buf, offset);
            offset += 4;
            // 199 chars at most, then the full 400-byte field is skipped.
            mcv = ubuf2string(buf, offset, 199);
            offset += 400;

            return offset;
        }
    }

    /**
     * Request with the same 412-byte layout as TSM_SyncCopyMcv.
     */
    static class TCM_SyncCopyMcv {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        String mcv;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = string2buf(mcv, buf, offset, 200);

            return offset;
        }

        public int length() {
            return head.length() + 4 + 400;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            mcv = ubuf2string(buf, offset, 199);
            offset += 400;

            return offset;
        }
    }
    /**
     * Debug reply: six ints (tag, ret, bid, dataid, n1, n2), 32 bytes with the head.
     */
    static class TSM_YXDebug {
        int tag;
        int ret;
        int bid;
        int dataid;
        int n1;
        int n2;
        TDataHead head = new TDataHead();

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(ret, buf, offset);
            offset = int2bufc(bid, buf, offset);
            offset = int2bufc(dataid, buf, offset);
            offset = int2bufc(n1, buf, offset);
            offset = int2bufc(n2, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 4 + 4 + 4 + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            ret = buf2int(buf, offset);
            offset += 4;
            bid = buf2int(buf, offset);
            offset += 4;
            dataid = buf2int(buf, offset);
            offset += 4;
            n1 = buf2int(buf, offset);
            offset += 4;
            n2 = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    /**
     * Debug request: the reply's ints without ret, five in all, 28 bytes with the head.
     */
    static class TCM_YXDebug {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        int bid;
        int dataid;
        int n1;
        int n2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(bid, buf, offset);
            offset = int2bufc(dataid, buf, offset);
            offset = int2bufc(n1, buf, offset);
            offset = int2bufc(n2, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 4 + 4 + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            bid = buf2int(buf, offset);
            offset += 4;
            dataid = buf2int(buf, offset);
            offset += 4;
            n1 = buf2int(buf, offset);
            offset += 4;
            n2 = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    /**
     * Network info reply: tag, connectMode, three 64-bit values, then six one-byte-per-char texts
     * of 20, 20, 20, 40, 40 and 100 bytes. That is 272 body bytes, 280 in all.
     */
    static class TSM_GetNetInfo {
        TDataHead head = new TDataHead();
        int tag;
        long ethMac;
        long wifiMac;
        long s4GMac;
        String ethIP;
        String wifiIP;
        String s4GIP;
        String PPKey;
        String apName;
        int connectMode;
        String res;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            // connectMode is written second, right after tag, even though it is declared near the
            // end.
            offset = int2bufc(connectMode, buf, offset);
            offset = long2buf(ethMac, buf, offset);
            offset = long2buf(wifiMac, buf, offset);
            offset = long2buf(s4GMac, buf, offset);
            // These texts go one byte per char, which suits dotted addresses; characters above
            // U+00FF would lose their high byte.
            offset = string2bufc(ethIP, buf, offset, 20);
            offset = string2bufc(wifiIP, buf, offset, 20);
            offset = string2bufc(s4GIP, buf, offset, 20);
            offset = string2bufc(PPKey, buf, offset, 40);
            offset = string2bufc(apName, buf, offset, 40);
            offset = string2bufc(res, buf, offset, 100);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 8 + 8 + 8 + 20 + 20 + 20 + 40 + 40 + 100;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            connectMode = buf2int(buf, offset);
            offset += 4;
            ethMac = buf2long(buf, offset);
            offset += 8;
            wifiMac = buf2long(buf, offset);
            offset += 8;
            s4GMac = buf2long(buf, offset);
            offset += 8;

            // Each text is read one byte short of its field (19 of 20, 39 of 40, 99 of 100),
            // leaving the last byte for the terminator.
            ethIP = cbuf2string(buf, offset, 19);
            offset += 20;
            wifiIP = cbuf2string(buf, offset, 19);
            offset += 20;
            s4GIP = cbuf2string(buf, offset, 19);
            offset += 20;

            PPKey = cbuf2string(buf, offset, 39);
            offset += 40;
            apName = cbuf2string(buf, offset, 39);
            offset += 40;
            res = cbuf2string(buf, offset, 99);
            offset += 100;
            return offset;
        }
    }

    /**
     * Request of tag only, 12 bytes.
     */
    static class TCM_GetNetInfo {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_StopMcv {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    /**
     * Stop request: tag, winno, res1 and a 200-char file name. That is 412 body bytes, 420 in all.
     */
    static class TCM_StopMcv {
        TDataHead head = new TDataHead();
        int tag;
        int winno;
        int res1;
        String szMcv;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(winno, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = string2buf(szMcv, buf, offset, 200);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 4 + 400;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            winno = buf2int(buf, offset);
            offset += 4;
            res1 = buf2int(buf, offset);
            offset += 4;
            szMcv = ubuf2string(buf, offset, 199);
            offset += 400;

            return offset;
        }
    }

    /**
     * Run-time reply: bootcount then a 64-bit runtick, with no tag field. That is 12 body bytes,
     * 20 in all.
     */
    static class TSM_GetRunTime {
        TDataHead head = new TDataHead();
        int bootcount;
        long runtick;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(bootcount, buf, offset);
            offset = long2buf(runtick, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 8;
        }

        public int getFromBuf(byte[] buf, int offset) {
            bootcount = buf2int(buf, offset);
            offset += 4;
            runtick = buf2long(buf, offset);
            offset += 8;

            return offset;
        }
    }

    /**
     * Request of tag only, 12 bytes.
     */
    static class TCM_GetRunTime {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }



	// 此结构为获取下一条数据所需的通讯结构
	static class TCM_NextData {
		/**
		 * tag alone, 12 bytes with the head.
		 */
		int tag; // 对象TAG
		TDataHead head;

		public TCM_NextData() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_GetMcvWin用以获取窗口的配置数据
	static class TCM_GetMcvWin {
		/**
		 * Request: tag and winno, 16 bytes with the head.
		 */
		int tag;
		int winno; // 窗口号
		TDataHead head;

		public TCM_GetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);
			offset = int2bufc(winno, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_GetMcvWin用以获取窗口的配置数据
	static class TSM_GetMcvWin {
		/**
		 * Reply: tag, winno and a 200-char file name, 4 + 8 + 4 + 400 = 416 bytes.
		 */
		int tag;
		int winno; // 窗口号
		String szMcv;
		TDataHead head;

		public TSM_GetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);
			offset = int2bufc(winno, buf, offset);
			offset = string2buf(szMcv, buf, offset, 200);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 + 200 * 2;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// 199 chars at most, then the full 400 bytes are skipped.
			this.szMcv = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;

			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_SetMcvWin用以设置窗口的配置数据.
	static class TCM_SetMcvWin {
		/**
		 * Same 416-byte layout as TSM_GetMcvWin.
		 */
		int tag;
		int winno; // 窗口号
		String szMcv;
		TDataHead head;

		public TCM_SetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.winno, buf, offset);
			offset = string2buf(this.szMcv, buf, offset, 200);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 + 200 * 2;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.szMcv = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;

			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_SetMcvWin用以设置窗口的配置数据.
	static class TSM_SetMcvWin {
		/**
		 * Reply of tag and winno, 16 bytes.
		 */
		int tag;
		int winno; // 窗口号
		TDataHead head;

		public TSM_SetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.winno, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TCM_DownloadFile用以获取下载文件服务
	static class TSM_DownloadFile {
		/**
		 * Download reply: tag, a 200-char source name, a 64-bit size and a 200-char destination.
		 * That is 812 body bytes, 820 in all.
		 */
		int tag;
		String szFile;
		long size;
		String destfile;
		TDataHead head;

		public TSM_DownloadFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = string2buf(szFile, buf, offset, 200);
			// size sits between the two text fields, at body offset 404.
			offset = long2buf(this.size, buf, offset);
			offset = string2buf(this.destfile, buf, offset, 200);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 200 * 2 + 8 + 200 * 2;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.szFile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;
			this.size = buf2long(buf, nReadBytes);
			nReadBytes += 8;
			this.destfile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;

			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TSM_DownloadFile用以获取下载文件服务
	static class TCM_DownloadFile {
		/**
		 * Download request: tag, filetype, then the two 200-char names. filetype is written before
		 * szFile although it is declared after it. That is 808 body bytes, 816 in all.
		 */
		int tag;
		String szFile;
		int filetype;
		String destfile;
		TDataHead head;

		public TCM_DownloadFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.filetype, buf, offset);
			offset = string2buf(this.szFile, buf, offset, 200);
			offset = string2buf(this.destfile, buf, offset, 200);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 + 400 + 400;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.filetype = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.szFile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 400;
			this.destfile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 400;
			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TCM_DownFile用以获取下载文件服务.
	static class TSM_DownFile {
		/**
		 * File reply: tag and two 100-char paths written back to back, 404 body bytes.
		 */
		int tag;
		String srcfile;
		String destfile;
		int res1;
		int res2;
		int res3;
		int res4;
		TDataHead head;

		public TSM_DownFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = string2buf(this.srcfile, buf, offset, 100);
			offset = string2buf(this.destfile, buf, offset, 100);
			return offset;
		}

		public int length() {
			// 4 + 8 + 400 + 16 = 428, the 16 standing for the four res ints.
			return 4 + TDataHead.length() + 100 * 2 * 2 + 4 * 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// Both paths are read with the full 100-char width, so a path that fills its field has
			// no terminator and still comes back whole.
			this.srcfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			this.destfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TSM_DownFile用以获取下载文件服务.
	static class TCM_DownFile {
		/**
		 * Same layout and methods as TSM_DownFile.
		 */
		int tag;
		String srcfile;
		String destfile;
		int res1;
		int res2;
		int res3;
		int res4;
		TDataHead head;

		public TCM_DownFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = string2buf(this.srcfile, buf, offset, 100);
			offset = string2buf(this.destfile, buf, offset, 100);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 100 * 2 * 2 + 4 * 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.srcfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			this.destfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_GetRotSet用以获取窗口的配置数据.
	static class TCM_GetRotSet {
		/**
		 * Request of tag only, 12 bytes.
		 */
		int tag;
		TDataHead head;

		public TCM_GetRotSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_GetRotSet用以获取窗口的配置数据.
	static class TSM_GetRotSet {
		/**
		 * Reply: tag and an embedded 56-byte TRotSet. The constructor creates the TRotSet, so both
		 * encoding and decoding work on a fresh object.
		 */
		int tag;
		TRotSet set;
		TDataHead head;

		public TSM_GetRotSet() {
			head = new TDataHead();
			set = new TRotSet();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = set.CopyToBuf_C(buf, offset);
			return offset;
		}

		public int length() {
			// 4 + 8 + 56 = 68.
			return 4 + TDataHead.length() + set.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			nReadBytes = set.getFromBuf(buf, nReadBytes);
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_RotSet用以设置窗口的配置数据.
	static class TSM_RotSet {
		/**
		 * Reply of tag only, 12 bytes.
		 */
		int tag;
		TDataHead head;

		public TSM_RotSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_RotSet用以设置窗口的配置数据.
	static class TCM_RotSet {
		/**
		 * Same layout as TSM_GetRotSet: tag plus an embedded TRotSet.
		 */
		int tag;
		TDataHead head;
		TRotSet set;

		public TCM_RotSet() {
			head = new TDataHead();
			set = new TRotSet();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = set.CopyToBuf_C(buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + set.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			nReadBytes = set.getFromBuf(buf, nReadBytes);
			return nReadBytes;
		}
	}

	/**
	 * Record without a head: ten ints and one float (rotAngle, third in order), followed by 12
	 * reserved bytes, 56 in all.
	 */
	static class TRotSet {
		int rotmode;
		int portrait;
		float rotAngle;
		int rotViewX;
		int rotViewY;
		int rotLedX;
		int rotLedY;
		int allViewWidth;
		int allViewHeight;
		int rotCenterType;
		int rotTag;
		int res;

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = int2bufc(this.rotmode, buf, offset);
			offset = int2bufc(this.portrait, buf, offset);
			offset = float2bufc(this.rotAngle, buf, offset);
			offset = int2bufc(this.rotViewX, buf, offset);
			offset = int2bufc(this.rotViewY, buf, offset);
			offset = int2bufc(this.rotLedX, buf, offset);
			offset = int2bufc(this.rotLedY, buf, offset);
			offset = int2bufc(this.allViewWidth, buf, offset);
			offset = int2bufc(this.allViewHeight, buf, offset);
			offset = int2bufc(this.rotCenterType, buf, offset);
			offset = int2bufc(this.rotTag, buf, offset);
			// The 12 reserved bytes are skipped, not written, so buf keeps its previous contents
			// there; the res field is neither written nor read.
			offset += 4 * 3;
			return offset;
		}

		public int length() {
			return (4 * 11 + 4 * 3);
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.rotmode = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.portrait = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotAngle = buf2float(buf, nReadBytes);
			nReadBytes += 4;

			this.rotViewX = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotViewY = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotLedX = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotLedY = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.allViewWidth = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.allViewHeight = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.rotCenterType = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.rotTag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			nReadBytes += 4 * 3; // 保留字节
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_BindSet用以设置窗口的配置数据.
	static class TCM_BindSet {
		/**
		 * Binding request: tag, five settings ints ending in filelen, and 32 reserved bytes, a
		 * 56-byte body.
		 */
		int tag;
		int SyncMode;
		int SyncGroupId;
		int SyncBoxCount;
		int SyncBoxNo;
		int filelen;
		int res;
		TDataHead head;

		public TCM_BindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.SyncMode, buf, offset);
			offset = int2bufc(this.SyncGroupId, buf, offset);
			offset = int2bufc(this.SyncBoxCount, buf, offset);
			offset = int2bufc(this.SyncBoxNo, buf, offset);
			offset = int2bufc(this.filelen, buf, offset);
			// The 32 reserved bytes are skipped without writing; the method returns offset + 64
			// counting the head.
			offset += 4 * 8;
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 * 5 + 8 * 4 + 8 + filelen;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncMode = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncGroupId = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxCount = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxNo = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.filelen = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// Skips the reserved 32 bytes and returns nReadBytes + 56.
			nReadBytes += 8 * 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_BindSet用以设置窗口的配置数据.
	static class TSM_BindSet {
		/**
		 * Reply of tag only, 12 bytes.
		 */
		int tag;
		TDataHead head;

		public TSM_BindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_GetBindSet用以获取窗口的配置数据.
	static class TSM_GetBindSet {
		/**
		 * Binding reply: nine ints, then 20 reserved bytes, again a 56-byte body. The first six
		 * ints sit where TCM_BindSet puts its own. bindtag, SyncMode0 and SyncHeadBoxNo occupy the
		 * first 12 of the 32 bytes that TCM_BindSet leaves unwritten.
		 */
		int tag;
		int SyncMode;
		int SyncGroupId;
		int SyncBoxCount;
		int SyncBoxNo;
		int filelen;
		int bindtag;
		int SyncMode0;
		int SyncHeadBoxNo;
		int res;
		TDataHead head;

		public TSM_GetBindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);

			offset = int2bufc(this.SyncMode, buf, offset);
			offset = int2bufc(this.SyncGroupId, buf, offset);
			offset = int2bufc(this.SyncBoxCount, buf, offset);
			offset = int2bufc(this.SyncBoxNo, buf, offset);
			offset = int2bufc(this.filelen, buf, offset);
			offset = int2bufc(this.bindtag, buf, offset);
			offset = int2bufc(this.SyncMode0, buf, offset);
			offset = int2bufc(this.SyncHeadBoxNo, buf, offset);

			// The 20 reserved bytes are skipped, not written; the method returns offset + 64.
			offset += 4 * 5;
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 * 5 + 8 * 4 + 8 + filelen;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.SyncMode = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncGroupId = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxCount = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxNo = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.filelen = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.bindtag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncMode0 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncHeadBoxNo = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			nReadBytes += 5 * 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_GetBindSet用以获取窗口的配置数据.
	static class TCM_GetBindSet {
		/**
		 * Request of tag only, 12 bytes.
		 */
		int tag;
		TDataHead head;

		public TCM_GetBindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	};

	// 此结构为获取V2Port所需的通讯结构
	// 和TSM_GetV2Port用以获取V2Port的配置数据.
	static class TCM_GetV2Port {
		/**
		 * Request of tag only, 12 bytes.
		 */
		int tag;
		TDataHead head;

		public TCM_GetV2Port() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	};

	// 此结构为获取V2Port所需的通讯结构
	// 和TCM_GetV2Port用以获取V2Port的配置数据.
	static class TSM_GetV2Port {
		/**
		 * Reply: tag, then two rectangles given as x, y, w, h. That is 36 body bytes, 44 in all.
		 */
		int tag;
		int x1;
		int y1;
		int w1;
		int h1;
		int x2;
		int y2;
		int w2;
		int h2;
		TDataHead head;

		public TSM_GetV2Port() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.x1, buf, offset);
			offset = int2bufc(this.y1, buf, offset);
			offset = int2bufc(this.w1, buf, offset);
			offset = int2bufc(this.h1, buf, offset);

			offset = int2bufc(this.x2, buf, offset);
			offset = int2bufc(this.y2, buf, offset);
			offset = int2bufc(this.w2, buf, offset);
			offset = int2bufc(this.h2, buf, offset);

			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 * 8;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.x1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.y1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.w1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.h1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.x2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.y2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.w2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.h2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			return nReadBytes;
		}
	}

	// 此结构为设置V2Port所需的通讯结构
	static class TSM_SetV2Port {
		/**
		 * Reply of tag only, 12 bytes.
		 */
		int tag;
		TDataHead head;

		public TSM_SetV2Port() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}


    /**
     * Request with the same 44-byte layout as TSM_GetV2Port: two rectangles after tag.
     */
    static class TCM_SetV2Port {
        TDataHead head = new TDataHead();
        int tag;
        int x1,y1,w1,h1;
        int x2,y2,w2,h2;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index = int2bufc(tag, pdata, index);
            index = int2bufc(x1, pdata, index);
            index = int2bufc(y1, pdata, index);
            index = int2bufc(w1, pdata, index);
            index = int2bufc(h1, pdata, index);
            index = int2bufc(x2, pdata, index);
            index = int2bufc(y2, pdata, index);
            index = int2bufc(w2, pdata, index);
            index = int2bufc(h2, pdata, index);
            return index;
        }
        public int length() {
            return TDataHead.length() + 4+4+4+4+4+4+4+4+4;
        }
        public int getFromBuf(byte[] pdata,int cbData) {
            tag = buf2int(pdata, cbData);
            cbData+=4;
			x1 = buf2int(pdata, cbData);
			cbData+=4;
			y1 = buf2int(pdata, cbData);
			cbData+=4;
			w1 = buf2int(pdata, cbData);
			cbData+=4;
			h1 = buf2int(pdata, cbData);
			cbData+=4;
			x2 = buf2int(pdata, cbData);
			cbData+=4;
			y2 = buf2int(pdata, cbData);
			cbData+=4;
			w2 = buf2int(pdata, cbData);
			cbData+=4;
			h2 = buf2int(pdata, cbData);
			cbData+=4;
            return cbData;
        }
    };

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_FtpShareMedia {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;

            return(index);
        }
    };

    /**
     * Share request: tag, res_mode, a 200-char path, local_res_mode, a second 200-char path,
     * res_minsize and a 200-char extension list. That is 1216 body bytes, 1224 in all.
     */
    static class TCM_FtpShareMedia {
        TDataHead head = new TDataHead();
        int tag;
        int res_mode;
        String res_path;
        int local_res_mode;
		String local_res_path;
        int res_minsize;
        String res_fileext1;

        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(res_mode, pdata, index);
            index=string2buf(res_path,pdata,index,200);
            index=int2bufc(local_res_mode, pdata, index);
            index=string2buf(local_res_path,pdata,index,200);
            index=int2bufc(res_minsize, pdata, index);
            index=string2buf(res_fileext1,pdata,index,200);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+400+4+400+4+400);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;
			res_mode = buf2int(pdata, index);
			index += 4;
			// Each text is read up to 199 chars and skips its full 400 bytes, so the ints between
			// the texts stay aligned.
			res_path=ubuf2string(pdata,index,199);   index+=400;
			local_res_mode = buf2int(pdata, index);
			index += 4;
			local_res_path=ubuf2string(pdata,index,199);   index+=400;
			res_minsize = buf2int(pdata, index);
			index += 4;
			res_fileext1=ubuf2string(pdata,index,199);   index+=400;
            return(index);
        }
    };

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_FtpSetRoom {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;

            return(index);
        }
    };

    /**
     * Request: tag and an 80-char room name, 8 + 4 + 160 = 172 bytes.
     */
    static class TCM_FtpSetRoom {
        TDataHead head = new TDataHead();
        int tag;
        String room;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=string2buf(room,pdata,index,80);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+80*2);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			room=ubuf2string(pdata,index,79);   index+=80*2;
            return(index);
        }
    };
    
    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_FtpGetSts {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;

            return(index);
        }
    };
    
    /**
     * Request of tag only, 12 bytes.
     */
    static class TCM_FtpGetSts {
        TDataHead head = new TDataHead();
        int tag;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
            return(index);
        }
    };

    /**
     * Status reply: tag, handle, FtpType, then a 20-char source text. That is 52 body bytes, 60 in
     * all. Here FtpType comes before the text, the reverse of TCM_FtpSetSts.
     */
    static class TSM_FtpSetSts {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        String from;

        int FtpType;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            index=int2bufc(FtpType, pdata, index);
            index=string2buf(from,pdata,index,20);
            return index;
        }

        public int length() {
            return(TDataHead.length()+4+4+4+40);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			handle = buf2int(pdata, index);
			index += 4;        
			FtpType = buf2int(pdata, index);
			index += 4;        
			from=ubuf2string(pdata,index,19);   index+=20*2;
            return(index);
        }
    };
    
    /**
     * Status request: tag, handle, a 20-char source, FtpType, then UTF-16 texts of 100, 100, 800
     * and 28 chars, timeoutSec, and texts of 100, 100, 80 and 120 chars. length() is the head plus
     * these widths doubled plus the ints, 2920.
     */
    static class TCM_FtpSetSts {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        String from;
        int FtpType;

        String aid;
        String akey;
        String token;
        String endtime;
        int timeoutSec;
        
        String bucket;
        String endpoint;
        
        String room;
        String res1;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            index=string2buf(from,pdata,index,20);
            index=int2bufc(FtpType, pdata, index);

            index=string2buf(aid,pdata,index,100);
            index=string2buf(akey,pdata,index,100);
            index=string2buf(token,pdata,index,800);
            index=string2buf(endtime,pdata,index,28);

            index=int2bufc(timeoutSec, pdata, index);
            index=string2buf(bucket,pdata,index,100);
            index=string2buf(endpoint,pdata,index,100);

            index=string2buf(room,pdata,index,80);
            // res1 is a 120-char field, written here as 60*2.
            index=string2buf(res1,pdata,index,60*2);
            return index;
        }
        
        public int length() {
            return(TDataHead.length()+4+4+40+4+100*2+100*2+800*2+28*2+4+100*2+100*2+80*2+60*2*2);
        }
        /**
         * Every text is read one char short of its field and skips its full width, so the ints
         * after the texts stay at the writer's offsets; the method returns index + 2912.
         */
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			handle = buf2int(pdata, index);
			index += 4;        
			from=ubuf2string(pdata,index,19);   index+=20*2;
			FtpType = buf2int(pdata, index);
			index += 4;        

            aid=ubuf2string(pdata,index,99);   index+=100*2;
            akey=ubuf2string(pdata,index,99);   index+=100*2;
            token=ubuf2string(pdata,index,799);   index+=800*2;
            endtime=ubuf2string(pdata,index,27);   index+=28*2;
            timeoutSec = buf2int(pdata, index);
            index += 4;
            bucket=ubuf2string(pdata,index,99);   index+=100*2;
            endpoint=ubuf2string(pdata,index,99);   index+=100*2;

            room=ubuf2string(pdata,index,79);   index+=80*2;
            res1=ubuf2string(pdata,index,119);   index+=120*2;
            return index;
        }
    };

    /**
     * Reply: tag, handle, ftpTimeOut, 20 bytes with the head.
     */
    static class TSM_FtpTask {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        int ftpTimeOut;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            index=int2bufc(ftpTimeOut, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			handle = buf2int(pdata, index);
			index += 4;        
			ftpTimeOut = buf2int(pdata, index);
			index += 4;        
            return(index);
        }
    };

    /**
     * Task request: tag, mode, two 400-char paths of 800 bytes each, paralen and res2. CopyToBuf_C
     * writes 1616 body bytes.
     */
    static class TCM_FtpTask {
        TDataHead head = new TDataHead();
        int tag;
        int mode;
        String ftppath;
        String destfile;
        
        int paralen;
        int res2;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(mode, pdata, index);
                
            index=string2buf(ftppath,pdata,index,400);
            index=string2buf(destfile,pdata,index,400);
                
            index=int2bufc(paralen, pdata, index);
            index=int2bufc(res2, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+800+800+4+4+80);
        }

        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			mode = buf2int(pdata, index);
			index += 4;        
			// Paths are read up to 399 chars and skip 800 bytes each; decoding returns index +
			// 1616.
			ftppath=ubuf2string(pdata,index,399);   index+=400*2;
			destfile=ubuf2string(pdata,index,399);   index+=400*2;
			paralen = buf2int(pdata, index);
			index += 4;        
			res2 = buf2int(pdata, index);
			index += 4;        
            return(index);
        }
        
    };

    /**
     * Reply: tag and handle, 16 bytes.
     */
    static class TSM_SendData {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            return(index);
        }
    };

    /**
     * Data chunk: tag, handle, filelen, datalen and endtag as a 20-byte header, followed by
     * datalen payload bytes.
     */
    static class TCM_SendData {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        int filelen;
        int datalen;
        int endtag;
        byte[] data=null;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            
            index=int2bufc(filelen, pdata, index);
            index=int2bufc(datalen, pdata, index);
            index=int2bufc(endtag, pdata, index);
            // The payload is copied only when datalen is positive and data is set, but the offset
            // moves by datalen either way. With data null, those bytes keep whatever pdata held.
            if(datalen>0 && data!=null) {
                System.arraycopy(data, 0, pdata, index, datalen);
            }
            index+=datalen;
            return index;
        }
        public int length() {
            // 8 + 20 + datalen, so a 4096-byte chunk gives 4124.
            return(TDataHead.length()+4+4+4+4+4+datalen);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            filelen = buf2int(pdata, index);
            index+=4;
            datalen = buf2int(pdata, index);
            index+=4;
            endtag = buf2int(pdata, index);
            index+=4;
            // A negative datalen, an index outside pdata, or a datalen running past its end is
            // treated as 0, so no copy is attempted.
            if(datalen<0 || index<0 || index>pdata.length || datalen>pdata.length-index)
            {
                datalen=0;
            }
            if(datalen>0)
            {
                data=new byte[datalen];
                System.arraycopy(pdata, index, data, 0, datalen);
            }
            // The returned index points at the payload start; the payload itself is not skipped.
            return(index);
        }
    };

    /**
     * First chunk of a transfer: ten ints, two 200-char texts, 32 reserved bytes, then datalen
     * payload bytes.
     */
    static class TCM_SendDataBegin {
        TDataHead head = new TDataHead();
        int tag;
        int datatype;
        int handle;
        int filelen;
        int datalen;
        int endtag;
        int n1,n2,n3,n4;
        String s1,s2;
        int res[]=new int[8];
        byte[] data=null;

        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(datatype, pdata, index);
            index=int2bufc(handle, pdata, index);
            
            index=int2bufc(filelen, pdata, index);
            index=int2bufc(datalen, pdata, index);
            index=int2bufc(endtag, pdata, index);
            index=int2bufc(n1, pdata, index);
            index=int2bufc(n2, pdata, index);
            index=int2bufc(n3, pdata, index);
            index=int2bufc(n4, pdata, index);
            
            index=string2buf(s1,pdata,index,200);
            index=string2buf(s2,pdata,index,200);
            
            // 32 reserved bytes (res) are skipped
            index+=32;
            if(datalen>0 && data!=null) {
                System.arraycopy(data, 0, pdata, index, datalen);
            }
            index+=datalen;
            return index;
        }
        public int length() {
            // 8 + 40 + 400 + 400 + 32 = 880, plus datalen.
            return(TDataHead.length()+4*10+200*2+200*2+32+datalen);
        }

        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            datatype = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            filelen = buf2int(pdata, index);
            index+=4;
            datalen = buf2int(pdata, index);
            index+=4;
            endtag = buf2int(pdata, index);
            index+=4;
            n1 = buf2int(pdata, index);
            index+=4;
            n2 = buf2int(pdata, index);
            index+=4;
            n3 = buf2int(pdata, index);
            index+=4;
            n4 = buf2int(pdata, index);
            index+=4;
            
            s1=ubuf2string(pdata,index,199);   index+=200*2;
            s2=ubuf2string(pdata,index,199);   index+=200*2;

            index+=32;

            // Besides the bounds checks, a datalen above filelen is also turned into 0.
            if(datalen<0 || index<0 || index>pdata.length || datalen>pdata.length-index || filelen<datalen)
            {
                datalen=0;
            }
            if(datalen>0)
            {
                // data gets filelen bytes, but only the first datalen are filled and the rest stay
                // zero. The index returned is the payload start.
                data=new byte[filelen];
                System.arraycopy(pdata, index, data, 0, datalen);
            }
            return(index);
        }
        
    };
    
    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_SetCode {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            return(index);
        }
        
    };

    /**
     * Code request: tag, a 10-byte one-byte-per-char code, then a 40-char UTF-16 code2. That is 94
     * body bytes, 102 in all.
     */
    static class TCM_SetCode {
        TDataHead head = new TDataHead();
        int tag;
        String code;
        String code2;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=string2bufc(code,pdata,index,10);
            index=string2buf(code2,pdata,index,40);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+10+40*2);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            // Nine bytes at most, then the 10-byte field is skipped.
            code=cbuf2string(pdata,index,9);   index+=10;
            // code2 is only present when bit 0x2 of tag is set
            if((tag&2)!=0)
            {
                code2=ubuf2string(pdata,index,39);   index+=40*2;
            }
            else
             code2="";
            // Without the bit, decoding returns index + 14 and code2 is set to "".
            return(index);
        }
    };

    /**
     * Reply: tag, cmd, handle on the wire, with tag first although cmd is declared first; 20
     * bytes.
     */
    static class TSM_SyncCmd {
        TDataHead head = new TDataHead();
        int cmd;
        int tag;
        int handle;

        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(cmd, pdata, index);
            index=int2bufc(handle, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            cmd = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            return(index);
        }
    };



    /**
     * Sync command: seven ints, two longs and a 200-char message, 28 + 16 + 400 = 444 body bytes
     * and 452 in all.
     */
    static class TCM_SyncCmd {
        TDataHead   head = new TDataHead();
        int tag;
        int cmd;
        int handle;
        int n1;
        int n2;
        int n3;
        int n4;
        long m1;
        long m2;
        String msg;

        /**
         * True when bit value 2 of tag is set: tag 3 gives true, tag 1 false.
         */
        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }

        /**
         * Or-s in bit value 2 and keeps the other bits. It must be called before CopyToBuf_C for
         * the bit to reach the wire.
         */
        public void setVer260()
        {
            tag = tag|2;
        }

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.cmd, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.int2bufc(this.n1, buf, idx);
            idx = pt.int2bufc(this.n2, buf, idx);
            idx = pt.int2bufc(this.n3, buf, idx);
            idx = pt.int2bufc(this.n4, buf, idx);
            idx = pt.long2buf(this.m1, buf, idx);
            idx = pt.long2buf(this.m2, buf, idx);
            idx = pt.string2buf(this.msg, buf, idx, 200);
            return idx;
        }

        public int length() {
            return head.length()+7*4+2*8+400;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            cmd = pt.buf2int(buf, idx); idx += 4;
            handle = pt.buf2int(buf, idx); idx += 4;
            n1 = pt.buf2int(buf, idx); idx += 4;
            n2 = pt.buf2int(buf, idx); idx += 4;
            n3 = pt.buf2int(buf, idx); idx += 4;
            n4 = pt.buf2int(buf, idx); idx += 4;
            m1 = pt.buf2long(buf, idx); idx += 8;
            m2 = pt.buf2long(buf, idx); idx += 8;
            // 199 chars at most, then the full 400 bytes.
            msg = pt.ubuf2string(buf, idx, 199); idx += 400;
            return idx;
        }
    }

    /**
     * Address record without a head: type, a 40-char id, no and refidx, 4 + 80 + 4 + 4 = 92 bytes.
     */
    static class TPacketObjInfo {
        //发送源，接收者描述
        int          type;          //类型
        String       id;            //设备和对象id
        int          no;
        int          refidx;

        public int CopyToBuf_C(byte[] buf, int off)
        {
            int idx = off;
            idx = pt.int2bufc(this.type, buf, idx);
            idx = pt.string2buf(this.id, buf, idx, 40);
            idx = pt.int2bufc(this.no, buf, idx);
            idx = pt.int2bufc(this.refidx, buf, idx);
            return idx;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            type = pt.buf2int(buf, idx);   idx += 4;
            // id is read up to 39 chars; the skip is the full 80 bytes.
            id = pt.ubuf2string(buf, idx, 39); idx += 80;
            no = pt.buf2int(buf, idx);  	idx += 4;
            refidx = pt.buf2int(buf, idx);	idx += 4;
            return idx;
        }

        public int length()
        {
            return 4+80+4+4;
        }
    }

    /**
     * Routing header: TDataHead, destination and source records of 92 bytes each, then nine ints.
     * That is 8 + 92 + 92 + 36 = 228 bytes, the value length() returns.
     */
    static class TCM_Packet {
        TDataHead       head = new TDataHead();
        TPacketObjInfo  toObj = new TPacketObjInfo();      //目的地址
        TPacketObjInfo  fromObj = new TPacketObjInfo();    //数据来源地址

        int       headlen;      //头部分长度
        int       handlelen;    //handle部分长度
        int       infotype;     //info数据的格式
        int       infolen;      //info部分长度
        int       datatype;     //data数据的类型
        int       datalen;      //data数据长度
        int       err;          //错误码
        int       tag;
        int       cmd;          //命令

        public int CopyToBuf_C(byte[] buf, int off)
        {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = this.toObj.CopyToBuf_C(buf, idx);
            idx = this.fromObj.CopyToBuf_C(buf, idx);
            // After the two address records come headlen, handlelen, infotype, infolen, datatype,
            // datalen, err, tag and cmd, in that order; getFromBuf reads them in the same order.
            idx = pt.int2bufc(headlen, buf, idx);
            idx = pt.int2bufc(handlelen, buf, idx);
            idx = pt.int2bufc(infotype, buf, idx);
            idx = pt.int2bufc(infolen, buf, idx);
            idx = pt.int2bufc(datatype, buf, idx);
            idx = pt.int2bufc(datalen, buf, idx);
            idx = pt.int2bufc(err, buf, idx);
            idx = pt.int2bufc(tag, buf, idx);
            idx = pt.int2bufc(cmd, buf, idx);
            return idx;
        }

        public int length()
        {
            return TDataHead.length() + this.toObj.length() +this.fromObj.length()+4*9;
        }

        public int getFromBuf(byte[] buf, int off)
        {
            // Starts at toObj, right after the head, and returns off + 220.
            int idx = off;
            idx = toObj.getFromBuf(buf, idx);
            idx = fromObj.getFromBuf(buf, idx);
            headlen =   pt.buf2int(buf, idx);     idx += 4;
            handlelen = pt.buf2int(buf, idx);    idx += 4;
            infotype =  pt.buf2int(buf,idx);   idx += 4;
            infolen =   pt.buf2int(buf, idx);        idx += 4;
            datatype =  pt.buf2int(buf, idx);    idx += 4;
            datalen =   pt.buf2int(buf, idx);     idx += 4;
            err =       pt.buf2int(buf, idx);         idx += 4;
            tag =       pt.buf2int(buf, idx);         idx += 4;
            cmd =       pt.buf2int(buf,idx);   idx += 4;
            return idx;
        }

        /**
         * Only the low eight bits of type count, so a type of 0x0103 gives 3.
         */
        public int getToType(){ return toObj.type & 0xff;}
        public int getFromType(){ return fromObj.type&0xff;}
        /**
         * Sum of the sections before the data. Headlen 228, handlelen 0 and infolen 20 give 248;
         * getPacketLen adds datalen, so 1000 data bytes make 1248.
         */
        public int getFirstLen(){ return headlen+handlelen+infolen;}
        public int getPacketLen(){ return headlen+handlelen+infolen+datalen;}
    }

  /**
   * Same layout; the subclass adds no fields or methods.
   */
  static class TSM_Packet extends TCM_Packet {
  }

    /**
     * Icon record without a head: fmt, a 200-char name, imglen, then 12 reserved bytes, 420 bytes
     * in all.
     */
    static class TData_LedMcvIcon {
        int     fmt;        //图片格式
        String  mcvname;    //节目名
        int     imglen;     //图像数据长度
        int     res;        //保留

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = pt.int2bufc(this.fmt, buf, idx);
            idx = pt.string2buf(this.mcvname, buf, idx, 200);
            idx = pt.int2bufc(this.imglen, buf, idx);
            // The 12 reserved bytes are skipped, not written, and res is never filled.
            idx += 12;
            return idx;
        }
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            fmt = pt.buf2int(buf, idx); idx += 4;
            mcvname = pt.ubuf2string(buf, idx, 199); idx += 400;
            imglen = pt.buf2int(buf, idx); idx += 4;
            idx += 12;
            return idx;
        }
        public int length() { return 4+400+4+4*3; }

    }

    /**
     * Data request: seven ints, two 200-char texts and eight reserved ints that are both written
     * and read. That is 8 + 28 + 800 + 32 = 868 bytes.
     */
    static class TCM_Data {
        TDataHead   head = new TDataHead();
        int tag;
        int datatype;
        int handle;
        int n1;
        int n2;
        int n3;
        int n4;
        String s1;
        String s2;
        int res[] = new int[8];

        public int CopyToBuf_C(byte []buf, int off){
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.datatype, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.int2bufc(this.n1, buf, idx);
            idx = pt.int2bufc(this.n2, buf, idx);
            idx = pt.int2bufc(this.n3, buf, idx);
            idx = pt.int2bufc(this.n4, buf, idx);
            idx = pt.string2buf(this.s1, buf, idx, 200);
            idx = pt.string2buf(this.s2, buf, idx, 200);
            for(int i=0;i<8;i++) idx = pt.int2bufc(this.res[i], buf, idx);
            return idx;
        }
        public int length() {
            return head.length()+7*4+2*400+8*4;
        }
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            datatype = pt.buf2int(buf, idx); idx+=4;
            handle = pt.buf2int(buf, idx); idx+=4;
            n1 = pt.buf2int(buf, idx); idx+=4;
            n2 = pt.buf2int(buf, idx); idx+=4;
            n3 = pt.buf2int(buf, idx); idx+=4;
            n4 = pt.buf2int(buf, idx); idx+=4;
            s1 = pt.ubuf2string(buf,idx, 199); idx+=400;
            s2 = pt.ubuf2string(buf,idx, 199); idx+=400;
            for(int i=0;i<8;i++) {this.res[i]=pt.buf2int(buf,idx); idx+=4;}
            return idx;
        }
    }

    /**
     * Data reply header, 80 body bytes in this order: tag, datatype, handle, n1..n4, endtag, no,
     * headlen, filelen, datalen, then the shorts cmd and itemsize, then fileheadlen, fmt, infolen
     * and res[4].
     */
    static class TSM_Data {
        TDataHead   head = new TDataHead();
        int tag;
        int  headlen;
        int  filelen;    //文件长度
        int  datalen;
        int     fmt;             //数据格式.
        int     endtag;         //结束标志
        int     datatype;       // 文件类型
        int    no;             //包内容序号
        int     infolen;       //描述信息长度
        int     fileheadlen;
        short cmd;
        short itemsize;       //items大小

        int     handle;          //句柄

        int     n1;
        int     n2;
        int     n3;
        int     n4;
        int res[] = new int[4];

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.datatype, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.int2bufc(this.n1, buf, idx);
            idx = pt.int2bufc(this.n2, buf, idx);
            idx = pt.int2bufc(this.n3, buf, idx);
            idx = pt.int2bufc(this.n4, buf, idx);
            idx = pt.int2bufc(this.endtag, buf, idx);
            idx = pt.int2bufc(this.no, buf, idx);
            idx = pt.int2bufc(this.headlen, buf, idx);
            idx = pt.int2bufc(this.filelen, buf, idx);
            idx = pt.int2bufc(this.datalen, buf, idx);
            idx = pt.short2bufc(this.cmd, buf, idx);
            idx = pt.short2bufc(this.itemsize, buf, idx);
            idx = pt.int2bufc(this.fileheadlen, buf, idx);
            idx = pt.int2bufc(this.fmt, buf, idx);
            idx = pt.int2bufc(this.infolen, buf, idx);
            for (int i = 0; i < 4; i++) {
                idx = pt.int2bufc(this.res[i], buf, idx);
            }
            return idx;
        }

        public int length() {
            // Twelve ints make 48 bytes. The 32 covers the two shorts, three ints and res[4] (4 +
            // 12 + 16), so the total is 8 + 48 + 32 = 88.
            return head.length()+12*4+32;
        }

        /**
         * Reads every field in writer order, ending with the four res ints. It returns off + 80.
         */
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf,idx); idx +=4;
            datatype = pt.buf2int(buf,idx); idx +=4;
            handle = pt.buf2int(buf,idx); idx +=4;
            n1 = pt.buf2int(buf,idx); idx +=4;
            n2 = pt.buf2int(buf,idx); idx +=4;
            n3 = pt.buf2int(buf,idx); idx +=4;
            n4 = pt.buf2int(buf,idx); idx +=4;
            endtag = pt.buf2int(buf,idx); idx +=4;
            no = pt.buf2int(buf,idx); idx +=4;
            headlen = pt.buf2int(buf,idx); idx +=4;
            filelen = pt.buf2int(buf,idx); idx +=4;
            datalen = pt.buf2int(buf,idx); idx +=4;
            cmd = pt.buf2short(buf,idx); idx +=2;
            itemsize = pt.buf2short(buf,idx); idx +=2;
            fileheadlen = pt.buf2int(buf,idx); idx +=4;
            fmt = pt.buf2int(buf,idx); idx +=4;
            infolen = pt.buf2int(buf,idx); idx +=4;
            for (int i = 0; i < 4; i++) {
                res[i] = pt.buf2int(buf, idx);
                idx += 4;
            }
            return idx;
        }
    }

    /**
     * Sync position request: tag, handle and a 64-bit headmac, 24 bytes.
     */
    static class TCM_SyncPos {
        TDataHead   head = new TDataHead();
        int tag;
        int handle;
        long headmac;

        public boolean isVer260()
        {
            // Same bit-value-2 test as TCM_SyncCmd.isVer260.
            if((tag&2)!=0) return true;
            return false;
        }

        public void setVer260()
        {
            tag = tag|2;
        }

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.long2buf(this.headmac, buf, idx);
            return idx;
        }

        public int length() {
            return head.length()+8+8;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            handle = pt.buf2int(buf, idx); idx += 4;
            headmac = pt.buf2long(buf, idx); idx += 8;
            return idx;
        }
    }

    /**
     * Reply: tag and handle, 16 bytes.
     */
    static class TSM_SyncPos {
        TDataHead   head = new TDataHead();
        int tag;
        int handle;

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            return idx;
        }

        public int length() {
            return head.length()+8;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            handle = pt.buf2int(buf, idx); idx += 4;
            return idx;
        }
    }

    /**
     * On/off schedule: tag and three minute counts, 24 bytes.
     */
    static class TSM_ConfigOnOff {
        TDataHead   head = new TDataHead();
        int tag;
        int RebootTimeMin;
        int OnTimeMin;
        int OffTimeMin;
        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.RebootTimeMin, buf, idx);
            idx = pt.int2bufc(this.OnTimeMin, buf, idx);
            idx = pt.int2bufc(this.OffTimeMin, buf, idx);
            return idx;
        }

        public int length() {
            return head.length()+4*4;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            RebootTimeMin = pt.buf2int(buf, idx); idx += 4;
            OnTimeMin = pt.buf2int(buf, idx); idx += 4;
            OffTimeMin = pt.buf2int(buf, idx); idx += 4;
            return idx;
        }
    }

    /**
     * Same-mode request: tag, synctype, headmac, randseed, then 16 reserved bytes. That is 36 body
     * bytes, 44 in all.
     */
    static class TCM_SameMode {
        TDataHead   head = new TDataHead();
        int tag;
        int synctype;
        long headmac;
        int randseed;
        int res[] = new int[4];

        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }
        public void setVer260()
        {
            tag = tag|2;
        }

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.synctype, buf, idx);
            idx = pt.long2buf(this.headmac, buf, idx);
            idx = pt.int2bufc(this.randseed, buf, idx);
            // res is not written, only skipped
            idx += 16;
            return idx;
        }

        public int length() {
            return head.length()+20+16;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            synctype = pt.buf2int(buf, idx); idx += 4;
            headmac = pt.buf2long(buf, idx); idx += 8;
            randseed = pt.buf2int(buf, idx); idx += 4;
            // The 16 reserved bytes are skipped and res stays untouched; the method returns off +
            // 36.
            idx += 16;
            return idx;
        }
    }

    /**
     * Same-mode reply: tag, synctype, a 64-bit headmac and sametag, 20 body bytes, so length() is
     * 28.
     */
    static class TSM_SameMode {
        TDataHead   head = new TDataHead();
        int tag;
        int synctype;
        long headmac;
        int sametag;

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.synctype, buf, idx);
            idx = pt.long2buf(this.headmac, buf, idx);
            idx = pt.int2bufc(this.sametag, buf, idx);
            return idx;
        }

        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }
        public void setVer260()
        {
            tag = tag|2;
        }

        public int length() {
            return head.length()+4+4+8+4;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            synctype = pt.buf2int(buf, idx); idx += 4;
            headmac = pt.buf2long(buf, idx); idx += 8;
            sametag = pt.buf2int(buf, idx); idx += 4;
            idx += 4;
            return idx;
        }
    }

    /**
     * End-of-download notice carrying only tag, 12 bytes.
     */
    static class TCM_DownloadEnd{
        TDataHead   head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int off) {
            // -1 stands for a buffer under 16 bytes. The test looks only at buf.length, not at
            // off; many writers below use the same guard.
            if (buf.length < 16) return -1;
            int idx = off;
            idx = head.CopyToBuf(buf, idx);
            idx = int2bufc(tag, buf, idx);
            return idx;
        }

        public int length() { return head.length()+4;}

    }

    static class TSM_DownloadEnd{
        TDataHead   head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int off) {
            if (buf.length < 16) return -1;
            int idx = off;
            idx = head.CopyToBuf(buf, idx);
            idx = int2bufc(tag, buf, idx);
            return idx;
        }

        public int length() { return head.length()+4;}

    }

    /**
     * Flat record: len and cmd take the head's place as plain ints, so getFromBuf decodes from the
     * very start, including them. Twelve ints, 48 bytes.
     */
    static class TSM_McnetMcdata{
        int len;
        int cmd;
        int tag;

        int datatype;

        int filelen;
        int datalen;    //数据长度

        int no;         //块次

        int handle;
        int n1;
        int n2;
        int n3;

        int n4;

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx =pt.int2bufc(this.len, buf, idx);
            idx =pt.int2bufc(this.cmd, buf, idx);
            idx =pt.int2bufc(this.tag, buf, idx);
            idx =pt.int2bufc(this.datatype, buf, idx);
            idx =pt.int2bufc(this.filelen, buf, idx);
            idx =pt.int2bufc(this.datalen, buf, idx);
            idx =pt.int2bufc(this.no, buf, idx);
            idx =pt.int2bufc(this.handle, buf, idx);
            idx =pt.int2bufc(this.n1, buf, idx);
            idx =pt.int2bufc(this.n2, buf, idx);
            idx =pt.int2bufc(this.n3, buf, idx);
            idx =pt.int2bufc(this.n4, buf, idx);
            return idx;
        }

        /**
         * Twelve ints of 4 bytes.
         */
        public int length(){return 4*12;}

        public int getFromBuf(byte []fbuf, int off){
            int idx=off;
            len = buf2int(fbuf,idx); idx +=4;
            cmd =  buf2int(fbuf,idx); idx +=4;
            tag = buf2int(fbuf,idx); idx +=4;
            datatype = buf2int(fbuf, idx); idx +=4;
            filelen = buf2int(fbuf,idx); idx +=4;
            datalen = buf2int(fbuf,idx); idx +=4;
            no = buf2int(fbuf,idx); idx +=4;
            handle = buf2int(fbuf,idx); idx +=4;
            n1 = buf2int(fbuf,idx); idx +=4;
            n2 = buf2int(fbuf,idx); idx +=4;
            n3 = buf2int(fbuf,idx); idx +=4;
            n4 = buf2int(fbuf,idx); idx +=4;
            return idx;
        }
    }

// Nested message classes that write themselves into a byte buffer and read themselves back out,
// using the shared helpers of this class:
//   static int int2bufc(int value, byte[] buf, int offset)
//   static int long2buf(long value, byte[] buf, int offset)
//   static int string2buf(String value, byte[] buf, int offset, int maxLen)
//   public static int buf2int(byte[] buf)
//   public static long buf2long(byte[] buf, int offset)
//   public static int buf2int(byte[] buf, int offset)
//   public static String ubuf2string(byte[] buf, int offset, int maxLen)

	private static int boundedLen(byte[] buf, int offset, int len) {
		// Caps a char count to the whole UTF-16 units left after offset. It returns 0 for a
		// negative count or an offset past the end. For buf.length 500, offset 300 and len 150,
		// avail is 100, so the result is 100. Integer division truncates toward zero, so an offset
		// one byte past the end gives avail 0 and a result of 0.
		int avail = (buf.length - offset) / 2;
		if (avail < 0 || len < 0) {
			return 0;
		}
		return len > avail ? avail : len;
	}

	/**
	 * Download reply: tag and a 64-bit size, 20 bytes with the head.
	 */
	static class TSM_DownloadMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.size = pt.buf2long(buf, offset);
			offset += 8;
			return offset;
		}

		long size;
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);

			offset = pt.int2bufc(tag, buf, offset);
			offset = pt.long2buf(size, buf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 8;
		}
	}

	/**
	 * Download request: tag and a 200-char name, 412 bytes.
	 */
	static class TCM_DownloadMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.szMcv = pt.ubuf2string(buf, offset, 200 - 1);
			offset += 200 * 2;
			return offset;
		}

		String szMcv; // byte[200]
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(szMcv, aBuf, offset, 200);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 200 * 2;
		}
	}

	/**
	 * Delete request: tag, a 200-char file name and a 100-char directory. That is 4 + 400 + 200 =
	 * 604 body bytes, 612 in all.
	 */
	static class TCM_DelUserFile {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.szFileName = pt.ubuf2string(buf, offset, 200 - 1);
			offset += 200 * 2;
			this.szUserDir = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			return offset;
		}

		String szFileName; // byte[200]
		String szUserDir; // byte[100]
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(szFileName, aBuf, offset, 200);
			offset = pt.string2buf(szUserDir, aBuf, offset, 100);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 200 * 2 + 100 * 2;
		}
	}

	/**
	 * Video box request: tag, txtfilelen, a 40-char box name, a 100-char directory, then a file
	 * name field txtfilelen chars wide.
	 */
	static class TCM_SetVideoBox {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.txtfilelen = pt.buf2int(buf, offset);
			offset += 4;
			this.szVideoBoxName = pt.ubuf2string(buf, offset, 40 - 1);
			offset += 40 * 2;
			this.szUserDir = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			// Clips txtfilelen to the chars left in buf and keeps the clipped value, so after
			// decoding it states what was actually read, and the offset moves by exactly that
			// much.
			this.txtfilelen = boundedLen(buf, offset, txtfilelen);
			this.szUserVideoFile = pt.ubuf2string(buf, offset,
					txtfilelen);
			offset += txtfilelen * 2;
			return offset;
		}

		String szVideoBoxName; // byte[40]
		String szUserVideoFile; // byte[txtfilelen]
		String szUserDir; // byte[100]
		int tag;
		int txtfilelen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(txtfilelen, aBuf, offset);
			offset = pt.string2buf(szVideoBoxName, aBuf, offset, 40);
			offset = pt.string2buf(szUserDir, aBuf, offset, 100);
			// txtfilelen is both the stored count and the field width, so it must be set before
			// encoding; 30 gives a 60-byte field.
			offset = pt.string2buf(szUserVideoFile, aBuf, offset,
					txtfilelen);
			return offset;
		}

		public int length() {
			// 8 + 4 + 4 + 80 + 200 = 296, plus two bytes per char, so txtfilelen 30 gives 356.
			return TDataHead.length() + 4 + 4 + 80 + 200 + txtfilelen * 2;
		}
	}

	/**
	 * Reply of tag only, 12 bytes.
	 */
	static class TSM_CheckMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4;
		}
	}

	/**
	 * Check request: tag and a 200-char name, 412 bytes.
	 */
	static class TCM_CheckMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.szMcv = pt.ubuf2string(buf, offset, 200 - 1);
			offset += 200 * 2;
			return offset;
		}

		String szMcv; // byte[200]
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(szMcv, aBuf, offset, 200);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 200 * 2;
		}
	}

	/**
	 * Text request: tag, txtlen, then txtlen UTF-16 chars holding names and texts together.
	 */
	static class TCM_SetTexts {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = pt.buf2int(buf, offset);
			offset += 4;
			// Clipped as in TCM_SetVideoBox, and the clipped count is kept.
			this.txtlen = boundedLen(buf, offset, txtlen);
			this.szNameAndTxts = pt.ubuf2string(buf, offset, txtlen);
			offset += txtlen * 2;
			return offset;
		}

		String szNameAndTxts; // byte[txtlen]
		int tag;
		int txtlen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(txtlen, aBuf, offset);
			offset = pt.string2buf(szNameAndTxts, aBuf, offset, txtlen);
			return offset;
		}

		public int length() {
			// 16 bytes plus 2 per char, so txtlen 50 gives 116.
			return TDataHead.length() + 4 + 4 + txtlen * 2;
		}
	}

	/**
	 * Image box request with the video box layout: same sizes, and the same clipping of txtfilelen
	 * on read.
	 */
	static class TCM_SetImageBox {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.txtfilelen = pt.buf2int(buf, offset);
			offset += 4;
			this.szImageBoxName = pt.ubuf2string(buf, offset, 40 - 1);
			offset += 40 * 2;
			this.szUserDir = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			this.txtfilelen = boundedLen(buf, offset, txtfilelen);
			this.szUserImageFile = pt.ubuf2string(buf, offset,
					txtfilelen);
			offset += txtfilelen * 2;
			return offset;
		}

		String szImageBoxName; // byte[40]
		String szUserImageFile; // byte[txtfilelen]
		String szUserDir; // byte[100]
		int tag;
		int txtfilelen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(txtfilelen, aBuf, offset);
			offset = pt.string2buf(szImageBoxName, aBuf, offset, 40);
			offset = pt.string2buf(szUserDir, aBuf, offset, 100);
			offset = pt.string2buf(szUserImageFile, aBuf, offset,
					txtfilelen);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 4 + 80 + 200 + txtfilelen * 2;
		}
	}

	/**
	 * 自定义MsgBox
	 */
	static class TCM_MessageBox {

		/**
		 * Reads nine ints, three 100-char texts, then left and top if present; the full form is
		 * 644 body bytes.
		 */
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.timeout = pt.buf2int(buf, offset);
			offset += 4;
			this.width = pt.buf2int(buf, offset);
			offset += 4;
			this.height = pt.buf2int(buf, offset);
			offset += 4;
			this.fontsize = pt.buf2int(buf, offset);
			offset += 4;
			this.fontcolor = pt.buf2int(buf, offset);
			offset += 4;
			this.fontsize2 = pt.buf2int(buf, offset);
			offset += 4;
			this.fontcolor2 = pt.buf2int(buf, offset);
			offset += 4;
			this.backcolor = pt.buf2int(buf, offset);
			offset += 4;
			this.title = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			this.title2 = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			this.backimg = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			/* left/top are optional: read only when the buffer holds them */
			if ((offset + 2 * 4) <= buf.length) {
				// Reached only when 8 more bytes remain. Otherwise left and top keep their
				// previous values, 0 on a fresh object.
				this.left = pt.buf2int(buf, offset);
				offset += 4;
				this.top = pt.buf2int(buf, offset);
				offset += 4;
			}
			return offset;
		}

		int timeout;
		int width;
		int height;
		int fontsize;
		int fontcolor;
		int fontsize2;
		int fontcolor2;
		int backcolor;
		String title; // byte[100]
		String title2; // byte[100]
		String backimg; // byte[100]
		int tag;
		TDataHead head = new TDataHead();
		int left;
		int top;

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(timeout, aBuf, offset);
			offset = pt.int2bufc(width, aBuf, offset);
			offset = pt.int2bufc(height, aBuf, offset);
			offset = pt.int2bufc(fontsize, aBuf, offset);
			offset = pt.int2bufc(fontcolor, aBuf, offset);
			offset = pt.int2bufc(fontsize2, aBuf, offset);
			offset = pt.int2bufc(fontcolor2, aBuf, offset);
			offset = pt.int2bufc(backcolor, aBuf, offset);
			offset = pt.string2buf(title, aBuf, offset, 100);
			offset = pt.string2buf(title2, aBuf, offset, 100);
			offset = pt.string2buf(backimg, aBuf, offset, 100);
			offset = pt.int2bufc(left, aBuf, offset);
			offset = pt.int2bufc(top, aBuf, offset);
			return offset;
		}

		public int length() {
			// 8 + 36 + 600 + 8 = 652.
			return TDataHead.length() + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4
					+ 100 * 2 + 100 * 2 + 100 * 2 + 4 + 4;
		}
	}

	/**
	 * Grid row request: tag, gridid, row, txtlen, then txtlen UTF-16 chars.
	 */
	static class TCM_GridAddRow {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			this.row = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = pt.buf2int(buf, offset);
			offset += 4;
			// txtlen is clipped to the chars left in buf, and the clipped value is kept.
			this.txtlen = boundedLen(buf, offset, txtlen);
			this.txts = pt.ubuf2string(buf, offset, txtlen);
			offset += txtlen * 2;
			return offset;
		}

		int tag;
		int gridid;
		int row;
		int txtlen;
		String txts;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(gridid, aBuf, offset);
			offset = pt.int2bufc(row, aBuf, offset);
			offset = pt.int2bufc(txtlen, aBuf, offset);
			offset = pt.string2buf(txts, aBuf, offset, txtlen);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 20 + txtlen * 2;
		}
	}

	/**
	 * Grid clear request: tag and gridid, 16 bytes.
	 */
	static class TCM_GridClear {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		int gridid;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(gridid, aBuf, offset);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 4;
		}
	}

	/**
	 * Grid column request: tag, gridid, column, txtlen, then the text.
	 */
	static class TCM_GridData {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			this.column = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = pt.buf2int(buf, offset);
			offset += 4;
			// The same clipping as in TCM_GridAddRow applies before the text is read.
			this.txtlen = boundedLen(buf, offset, txtlen);
			this.txts = pt.ubuf2string(buf, offset, txtlen);
			offset += txtlen * 2;
			return offset;
		}

		int tag;
		int gridid;
		int column;
		int txtlen;
		String txts;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(gridid, aBuf, offset);
			offset = pt.int2bufc(column, aBuf, offset);
			offset = pt.int2bufc(txtlen, aBuf, offset);
			offset = pt.string2buf(txts, aBuf, offset, txtlen);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 20 + txtlen * 2;
		}
	}

	/**
	 * Grid view request: five ints, then namelen chars; the 20 in length() is the five ints.
	 */
	static class TCM_GridView {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.pageid = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			this.column = pt.buf2int(buf, offset);
			offset += 4;
			this.namelen = pt.buf2int(buf, offset);
			offset += 4;
			// namelen is clipped to what buf holds and stays clipped.
			this.namelen = boundedLen(buf, offset, namelen);
			this.namelist = pt.ubuf2string(buf, offset, namelen);
			offset += namelen * 2;
			return offset;
		}

		int tag;

		int pageid;

		int gridid;

		int column;

		int namelen;
		String namelist;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(pageid, aBuf, offset);
			offset = pt.int2bufc(gridid, aBuf, offset);
			offset = pt.int2bufc(column, aBuf, offset);
			offset = pt.int2bufc(namelen, aBuf, offset);
			offset = pt.string2buf(namelist, aBuf, offset, namelen);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 20 + namelen * 2;
		}
	}

	/**
	 * Snapshot reply: tag, a 40-char program name, playtime, width, height, fmt. That is 100 body
	 * bytes, 108 in all.
	 */
	static class TSM_McvShot {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			this.mcvname = pt.ubuf2string(buf, offset, 40 - 1);
			offset += 40 * 2;

			this.playtime = pt.buf2int(buf, offset);
			offset += 4;
			this.width = pt.buf2int(buf, offset);
			offset += 4;
			this.height = pt.buf2int(buf, offset);
			offset += 4;
			this.fmt = pt.buf2int(buf, offset);
			offset += 4;

			return offset;
		}

		int tag;
		String mcvname; // byte[80]
		int playtime;
		int width;
		int height;
		int fmt;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(mcvname, aBuf, offset, 40);

			offset = pt.int2bufc(playtime, aBuf, offset);

			offset = pt.int2bufc(width, aBuf, offset);
			offset = pt.int2bufc(height, aBuf, offset);
			offset = pt.int2bufc(fmt, aBuf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 40 * 2 + 4 + 4 + 4 + 4;
		}
	}

	/**
	 * Snapshot request: fmt and a 13-char id, 30 body bytes and 38 in all; it has no tag.
	 */
	static class TCM_McvShot {
		public int getFromBuf(byte[] buf, int offset) {

			this.fmt = pt.buf2int(buf, offset);
			offset += 4;

			// 12 chars at most, then the 26-byte field is skipped.
			this.lpid = pt.ubuf2string(buf, offset, 13 - 1);
			offset += 13 * 2;

			return offset;
		}

		int fmt;
		String lpid;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(fmt, aBuf, offset);
			offset = pt.string2buf(lpid, aBuf, offset, 13);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 13 * 2;
		}
	}

	/**
	 * User command reply: tag, 40 raw bytes of handle, buflen, 48 body bytes.
	 */
	static class TSM_UserCmd {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			for (int k = 0; k < 40; ++k) {
				// handle is copied byte by byte with no text decoding. The 40-byte array from the
				// constructor must not be replaced by a shorter one.
				this.handle[k] = buf[offset + k];
			}
			offset += 40;

			this.buflen = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		byte[] handle;
		int buflen;
		TDataHead head = new TDataHead();

		public TSM_UserCmd() {
			handle = new byte[40];
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(tag, buf, offset);
			for (int k = 0; k < 40; ++k) {
				buf[offset + k] = this.handle[k];
			}
			offset += 40;
			offset = pt.int2bufc(buflen, buf, offset);
			return offset;
		}

		/**
		 * Static, unlike most length() methods here: 8 + 4 + 40 + 4 = 56.
		 */
		public static int length() {
			return TDataHead.length() + 4 + 40 + 4;
		}

	}

	/**
	 * Request of the same 56-byte size, but here handle is a 20-char UTF-16 text in the same 40
	 * bytes.
	 */
	static class TCM_UserCmd {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			this.handle = pt.ubuf2string(buf, offset, 20 - 1);
			offset += 20 * 2;

			this.buflen = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		String handle;
		int buflen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(tag, buf, offset);
			offset = pt.string2buf(handle, buf, offset, 20);

			offset = pt.int2bufc(buflen, buf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 40 + 4;
		}

	}

	/* TSM_McvTotal 总下载量 命令 */
	static class TSM_McvTotal {
		/**
		 * Returns nothing, so the caller cannot learn where decoding stopped; the message field
		 * ends 84 bytes into the body.
		 */
		public void getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			// 39 chars at most from the 40-char field.
			this.mess = ubuf2string(buf, offset, 40 - 1);
		}

		int tag;
		String mess; // byte[40]
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);

			offset = string2buf(mess, buf, offset, 40);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 80;
		}

	}

	/**
	 * Total request: tag, an 11-char id, a 13-char id and playTimeSec. That is 56 body bytes, 64
	 * in all.
	 */
	static class TCM_McvTotal {

		public void getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			// 10 and 12 chars at most keep the terminator slots; the skips are 22 and 26 bytes.
			this.lpid = pt.ubuf2string(buf, offset, 11 - 1);
			offset += 11 * 2;

			this.orderid = pt.ubuf2string(buf, offset, 13 - 1);
			offset += 13 * 2;

			this.playTimeSec = pt.buf2int(buf, offset);
		}

		int tag;
		String lpid; // byte[11]
		String orderid; // byte[13]
		int playTimeSec;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);

			offset = string2buf(lpid, buf, offset, 11);
			offset = string2buf(orderid, buf, offset, 13);

			offset = int2bufc(playTimeSec, buf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 22 + 26 + 4;
		}

	}

	/**
	 * Login reply: tag only. getFromBuf reads tag and returns nothing.
	 */
	static class TSM_LedLogin {
		public void getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
		}

		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 4;
		}

	}



    /**
     * Login request: tag, svrtype, two 20-char texts, five ints and a 20-char ledname. That is 148
     * body bytes, 156 in all.
     */
    static class TCM_LedLogin {
        TDataHead head=new TDataHead();
        int tag;
        int svrtype;
        String lpid;
        String pwd;
        int ver,width,height,ledtag;
        int diskspace;
        String ledname;

        public int CopyToBuf_C(byte[] buf, int offset) {
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(svrtype, buf, pos);
            pos=string2buf(lpid, buf, pos, 20);
            pos=string2buf(pwd, buf, pos, 20);
            pos=int2bufc(ver, buf, pos);
            pos=int2bufc(width, buf, pos);
            pos=int2bufc(height, buf, pos);
            pos=int2bufc(ledtag, buf, pos);
            pos=int2bufc(diskspace, buf, pos);
            pos=string2buf(ledname, buf, pos, 20);
            return pos;
        }

        public int length() {
            return head.length()+4+4+40+40+4+4+4+4+4+40;
        }

        /**
         * Reads the same layout and returns nothing; decoding ends 148 bytes past offset.
         */
        public void getFromBuf(byte[] buf, int offset) {
            int pos=offset;
            tag=buf2int(buf,pos); pos+=4;
            svrtype=buf2int(buf,pos); pos+=4;
            lpid=ubuf2string(buf, pos, 19); pos+=40;
            pwd=ubuf2string(buf, pos, 19); pos+=40;
            ver=buf2int(buf, pos); pos+=4;
            width=buf2int(buf, pos); pos+=4;
            height=buf2int(buf, pos); pos+=4;
            ledtag=buf2int(buf, pos); pos+=4;
            diskspace=buf2int(buf, pos); pos+=4;
            ledname=ubuf2string(buf, pos, 19); pos+=40;
        }
    }

    /**
     * Password reply: level, tag, tag2 and a 20-char pwd. That is 52 body bytes, 60 in all.
     */
    static class TSM_LedPwd {
        TDataHead head=new TDataHead();
        int level,tag,tag2;
        String pwd;

        /**
         * The level, tag and tag2 parameters shadow the fields, so the arguments are what gets
         * written; pwd comes from the field.
         */
        public int CopyToBuf_C(byte[] buf, int offset, int level, int tag, int tag2) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(level, buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(tag2, buf, pos);
            pos=string2buf(pwd, buf, pos, 20);
            return pos;
        }

        public int length() {
            return head.length()+4+4+4+40;
        }
    }

    /**
     * Same 60-byte layout. Here all values, pwd included, come from the arguments.
     */
    static class TCM_LedPwd {
        TDataHead head=new TDataHead();
        int level,tag,tag2;
        char []pwd;

        public int CopyToBuf_C(byte[] buf, int offset, int level, int tag,int tag2,String pwd) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(level, buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(tag2, buf, pos);
            pos=string2buf(pwd, buf, pos, 20);
            return pos;
        }

        public int length() {
            return head.length()+4+4+4+40;
        }
    }

    /**
     * Request of tag only; the tag argument, not the field, is written.
     */
    static class TCM_GetPlayUSB {
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset, int tag) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    /**
     * USB playback reply: tag, usbmode, usbstyle, a 20-char check-file name and a 200-char overlay
     * text.
     */
    static class TSM_GetPlayUSB {
        TDataHead head=new TDataHead();
        int tag;
        int usbmode;//0:未设定， 1:按顺  ， 2: 随机
        int usbstyle;//字符叠加 0：不使用， 1:使用1号字符叠加， 2: 使用2号字符叠加
        String usbCheckFile;//用于检查U盘是否已插入的标志文件
        String usbtext;
        public void getFromBuf(byte[] buf, int offset) {
            //tag+usbmode+usbstyle+usbCheckFile[20];+usbtext[200];//字符叠加内容 
             int pos=offset;
            tag=buf2int(buf,pos); pos+=4;
            usbmode=buf2int(buf, pos); pos+=4;
            usbstyle=buf2int(buf, pos); pos+=4;
            // Both texts are read at their full widths, 20 and 200 chars. pos is local and nothing
            // is returned, so callers cannot see where the record ended.
            usbCheckFile=ubuf2string(buf, pos, 20); pos+=40;
            usbtext=ubuf2string(buf, pos, 200); pos+=200;
        }

        /**
         * Writes tag as 0 and takes every other value from the arguments. That is 452 body bytes,
         * matching length() = 460.
         */
        public int CopyToBuf_C(byte[] buf, int offset, int usbmode,int usbstyle,String usbtext,String usbCheckFile) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(0, buf, pos); //tag
            pos=int2bufc(usbmode, buf, pos);
            pos=int2bufc(usbstyle, buf, pos);
            pos=string2buf(usbCheckFile, buf, pos, 20);
            pos=string2buf(usbtext, buf, pos, 200);
            return pos;
        }

        public int length() {
            return head.length()+4+4+4+40+400;
        }
    }

    static class TCM_SetPlayUSB{
        TDataHead head=new TDataHead();
        int tag;
        int usbmode;    //0:未设定， 1:按顺  ， 2: 随机
        int usbstyle;   //字符叠加 0：不使用， 1:使用1号字符叠加， 2: 使用2号字符叠加
        char[] usbCheckFile;     //用于检查U盘是否已插入的标志文件
        char[] usbtext;      //字符叠加内容
    }

    static class TSM_SetPlayUSB{
        TDataHead head=new TDataHead();
        int tag;
        public int CopyToBuf_C(byte [] buf,int offset,int tag) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TSM_SetWifiAP {
        TDataHead head=new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int offset,int tag) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_SetWifiAP{
        TDataHead head=new TDataHead();
        int tag;
        char []aassid;

        char []appwd;
    }

    static class TSM_CheckTime{
        TDataHead head=new TDataHead();
        int tag,no;
        long svrTick,ledTick;
        char []stime;
        int []res;
        int msec;
    }

    /**
     * Time check request: tag, no, a 64-bit ledTick and res[0..3]. That is 32 body bytes, 40 in
     * all.
     */
    static class TCM_CheckTime{
        TDataHead head=new TDataHead();
        int tag,no;
        long ledTick;
        /**
         * Created with four entries because CopyToBuf_C reads indices 0..3.
         */
        int []res=new int[4];

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(no, buf, pos);
            pos=long2buf(ledTick, buf, pos);
            pos=int2bufc(res[0], buf, pos);
            pos=int2bufc(res[1], buf, pos);
            pos=int2bufc(res[2], buf, pos);
            pos=int2bufc(res[3], buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4+4+8+16;
        }
    }

    static class TCM_BeginCheckTime{
        TDataHead head=new TDataHead();
        int tag;
        long svrTick;
        char []stime;
        float sec;
        int []res;
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_TmpText{
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_TmpText {
        TDataHead head=new TDataHead();
        int tag;
        int alignx;
        int left,top,width,height;
        float fontsize;
        int fontcolor,backmode,backcolor;
        int bordercolor,borderwidth;
        String aniMode;
        int speedLevel;//移动速度
        int playCountAll;

        int aligny;
        int wrap;//是否允许自动换行
        int playtimeAll;
        float playtime;
        String txt;
        int drawmode;
        int []res;
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_SetMcid{
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_SetMcid{
        TDataHead head=new TDataHead();
        int tag;
        char mcid;
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_SetMcv{
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_SetMcv{
        TDataHead head=new TDataHead();
        int tag,cmd;
        short []s1,s2;
        char []data;
        int datalen;
        int []n;
    }

    /**
     * FTP state reply: tag, state, two progress ints, a float speed, then two 80-char texts taken
     * from the arguments. That is 340 body bytes, 348 in all.
     */
    static class TSM_FTPState{
        TDataHead head=new TDataHead();
        int tag;
        int state;
        int progress,progress2;//已完成百分比
        short []mess=new short[80];
        float speed;//KB/s

        /**
         * The mess argument shadows the short[] field of the same name; the argument's text is
         * what gets written.
         */
        public int CopyToBuf_C(byte[] buf, int offset, String mess,String messErr) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(state, buf, pos);
            pos=int2bufc(progress, buf, pos);
            pos=int2bufc(progress2, buf, pos);
            pos=float2bufc(speed, buf, pos);
            pos=string2buf(mess, buf, pos, 80);
            pos=string2buf(messErr, buf, pos, 80);
            return pos;
        }

        public int length() {
            return head.length()+4+4+4+4+4+160+160;
        }
    }

    static class TCM_FTPState{
        TDataHead head=new TDataHead();
        int tag;
        char [] svrpath;
    }

    /**
     * Ordinals 0 to 3 in declaration order, with ftpNull first.
     */
    enum TFtpState{ftpNull,ftpStart,ftpOk,ftpFail}
    /**
     * Writes tag and an 80-char svrpath, 172 bytes; ftpTimeOut is not part of what CopyToBuf_C
     * writes.
     */
    static class TSM_FTP{
        TDataHead head=new TDataHead();
        int tag;
        String svrpath="";
        int ftpTimeOut;

        public int CopyToBuf_C(byte[] buf, int offset) {
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=string2buf(svrpath, buf, pos, 80);
            return pos;
        }

        public int length() {
            return head.length()+4+80*2;
        }
    }

    static class TCM_FTP{
        TDataHead head=new TDataHead();
        int tag;
        char [] svrip;
        int port;
        char [] user,pwd;
        short []svrpath;
        short []savepath;
        char [] charset;
        int mode;
        int  res2;
        int paralen;
    };

    /**
     * Server data reply: cmd before tag, eight ints, four floats, a 100-char text and datalen. The
     * fixed part written is 268 bytes with the head.
     */
    static class TSM_SvrData{
        TDataHead head=new TDataHead();
        char []data;
        int cmd=0,tag=0;
        int []n=new int[8];
        float []f=new float[4];
        short []s=new short[100];
        int datalen=0;

        public int CopyToBuf_C(byte[] buf, int offset,String string) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(cmd, buf, pos);
            pos=int2bufc(tag, buf, pos);
            for (int i=0;i<8;i++) pos=int2bufc(n[i], buf, pos);
            for (int i=0;i<4;i++) pos=float2bufc(f[i], buf, pos);
            // A non-null string wins. With string null, the s array supplies 100 raw chars, and
            // with both null an empty text is written. In every case the text takes 200 bytes.
            if (string!=null || s==null) pos=string2buf(string, buf, pos, 100);
            else pos=shortArray2bufc(s, 0, 100, buf, pos);
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4+4+8*4+4*4+100*2+datalen;
        }
    }

    /**
     * Writes tag, four setting ints, 0 for res4 and datalen: 28 body bytes, to which length() adds
     * datalen.
     */
    static class TSM_HdmiInSet{//（板子向客户端发送）HDMI输入条件设置
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        int hdmiStartMode;//触发条件 1：直接上画面触发，2：触发远程命令
        int hdmiTimeMode;
        int hdmiTimeCount;
        int hdmiCutLevel;
        int res4;
        int datalen=0;//后续扩展数据

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(hdmiStartMode, buf, pos);
            pos=int2bufc(hdmiTimeMode, buf, pos);
            pos=int2bufc(hdmiTimeCount, buf, pos);
            pos=int2bufc(hdmiCutLevel, buf, pos);
            // The res4 field is not read; 0 is written in its slot.
            pos=int2bufc(0, buf, pos); //res4
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4*7+datalen;
        }
    };

    /**
     * Relay reply: tag, relayMode, relayTimeCount, a zero, two 40-char names from the arguments,
     * then datalen, 180 body bytes.
     */
    static class TSM_McvRelay{
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        int  relayMode;//中继动作方式：0：闭合，1：短接， 2：断开
        int  relayTimeCount;
        int  res4;
        short []name1=new short[40];//中继名称1
        short []name2=new short[40];//中继名称2
        int datalen=0;

        /**
         * The name1 and name2 arguments shadow the short[] fields; the strings are what gets
         * written.
         */
        public int CopyToBuf_C(byte[] buf, int offset,String name1,String name2) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(relayMode, buf, pos);
            pos=int2bufc(relayTimeCount, buf, pos);
            pos=int2bufc(0, buf, pos); //res4
            pos=string2buf(name1, buf, pos, 40);
            pos=string2buf(name2, buf, pos, 40);
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4*4+80+80+4+datalen;
        }
    };

    /**
     * Volume reply: tag, four values, three zeros in the reserved slots and datalen, 36 body
     * bytes.
     */
    static class TSM_McvVolume{//音量值
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        int  volumeMode;//音量调节方式： 0:自动： 1:手动 2:升序调节 3:降序调节 4:静音
        int  volumeManual;//音量值,
        int  curVolume;//当前音量
        int  volumeTimeCount;
        int  res2,res3,res4;
        int datalen=0;//数据长度

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(volumeMode, buf, pos);
            pos=int2bufc(volumeManual, buf, pos);
            pos=int2bufc(curVolume, buf, pos);
            pos=int2bufc(volumeTimeCount, buf, pos);
            pos=int2bufc(0, buf, pos); //res2
            pos=int2bufc(0, buf, pos); //res3
            pos=int2bufc(0, buf, pos); //res4
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4*9+datalen;
        }
    };

    /**
     * Brightness reply with the volume layout: nine ints, with the reserved slots written as 0.
     */
    static class TSM_McvBright{
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        //亮度调节方式：0：自动，1: 手动，2：升序调节，3：降序调节，4：关闭屏幕
        int brightMode;
    
        int brightManual;//亮度值, 0-255,将根据背光模块所用亮度芯片的不同或者PWM的不同，进行对应值的计算，各自处理，不传具体数值
        int curBright;//当前亮度值
        int brightTimeCount;
        int res2,res3,res4;
        int datalen=0;//后续扩展数据

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(brightMode, buf, pos);
            pos=int2bufc(brightManual, buf, pos);
            pos=int2bufc(curBright, buf, pos);
            pos=int2bufc(brightTimeCount, buf, pos);
            pos=int2bufc(0, buf, pos); //res2
            pos=int2bufc(0, buf, pos); //res3
            pos=int2bufc(0, buf, pos); //res4
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4*9+datalen;
        }
    };

    static class TCM_Relay{//中继设置
        TDataHead head=new TDataHead();
        int  relayMode;//中继动作方式：0：闭合，1：短接， 2：断开
        short []name1;//中继名称1
        short []name2;//中继名称2
        int  res2,res3,res4;
    };

    /**
     * Command reply: tag, ret and a 100-char message from the argument. That is 208 body bytes,
     * 216 in all. Its guard asks for 20 bytes rather than 16.
     */
    static class TSM_Cmd{
        TDataHead head=new TDataHead();
        int tag;
        short []msg;
        int ret;

        public int CopyToBuf_C(byte[] buf, int offset,String msg) {
            if (buf.length<20) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(ret, buf, pos);
            pos=string2buf(msg, buf, pos, 100);
            return pos;
        }

        public int length() {
            return head.length()+4+4+200;
        }
    }

    static class TCM_Cmd{
        TDataHead head=new TDataHead();
        int cmd,n1,n2,n3,n4;
        float f1;
        float f2;
        char []scmd;
    }

    /**
     * Play-state reply: tag, playmode and datalen, plus a further block after datalen bytes when
     * bit 6 of tag is set.
     */
    static class TSM_McvPlayState{
        TDataHead head=new TDataHead();
        int tag,datalen=0;
        int minplaysec;//每个文件最短播放时间（秒），  U盘指令有效
        int playmode;//循环播放模式：0：顺序播放，1：随机播放
        int res1,res2,res3;
        char []data;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(playmode, buf, pos);
            pos=int2bufc(datalen, buf, pos);
            // with bit 6 of tag set, minplaysec and three reserved ints follow the data
            if (isBit(tag,6)){
                // The data bytes are skipped, not written; nothing is copied from data.
                pos+=datalen;
                pos=int2bufc(minplaysec, buf, pos);
                pos+=3*4;
            }
            return pos;
        }

        public int length() {
            // With tag 0x40 and datalen 0 the size is 8 + 12 + 16 = 36; without the bit it is 20
            // plus datalen.
            int datalenTemp=head.length()+4+4+4+datalen;
            if (isBit(tag,6)) datalenTemp+=4*4;
            return datalenTemp;
        }
    }

    static class TCM_McvPlayState{
        TDataHead head=new TDataHead();
        int tag,datalen=0;
        int minplaysec;//每个文件最短播放时间（秒），  U盘指令有效
        int playmode;//循环播放模式：0：顺序播放，1：随机播放
        int res1,res2,res3;
        char []data;
    }

    /**
     * MAC reply: tag and a 100-byte one-byte-per-char text from the argument, 112 bytes.
     */
    static class TSM_GetMac{
        TDataHead head=new TDataHead();
        int tag;
        char []mac;

        public int CopyToBuf_C(byte[] buf, int offset,String mac) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=string2bufc(mac, buf, pos, 100);
            return pos;
        }

        public int length() {
            return head.length()+4+100;
        }
    }

    static class TCM_GetMac{
        TDataHead head=new TDataHead();
        int tag;
    }

    /**
     * Reply: tag and ret, 16 bytes.
     */
    static class TSM_AdbCmd{
        TDataHead head=new TDataHead();
        int tag,ret;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(ret, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4+4;
        }
    }

    static class TCM_AdbCmd{
        TDataHead head=new TDataHead();
        int tag,n1,n2,n3,n4;
        char []cmd;
    }

    /**
     * HDMI reply: cmd before tag, n1..n4, then a 100-char text from the res argument. That is 224
     * body bytes, 232 in all.
     */
    static class TSM_HdmiIn{
        TDataHead head=new TDataHead();
        int tag,cmd,n1,n2,n3,n4;
        short []res=new short[100];

        public int CopyToBuf_C(byte[] buf, int offset,String res) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(cmd, buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(n1, buf, pos);
            pos=int2bufc(n2, buf, pos);
            pos=int2bufc(n3, buf, pos);
            pos=int2bufc(n4, buf, pos);
            pos=string2buf(res, buf, pos, 100);
            return pos;
        }

        public int length() {
            return head.length()+4+4+4*4+200;
        }
    }

	/**
	 * Writes head and tag, 12 bytes.
	 */
	static class TSM_TestNet
	{
		TDataHead head = new TDataHead();
		int tag; 
		public int CopyToBuf_C(byte buf[], int offset, String szName)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length()
		{
			int n = head.length();
			n += 4;
			return n;
		}
	}
	/**
	 * Reply: tag and two handles taken from the arguments, which shadow the fields; 20 bytes.
	 */
	static class TSM_LedConfig
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		short []state = new short[40];
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			return offset;
		}

		public int length()
		{
			int n = head.length();
			n += 3*4;
			return n;
		}
	}
	/**
	 * Field holder; its head is left null.
	 */
	static class TCM_LedConfig
	{
		TDataHead head;
		int tag, handle, handle2;
		TLedConfig config;
	}
	static class TCM_GetLedConfig
	{
		TDataHead head;
		int tag, handle, handle2;
	}
	/**
	 * Config reply: tag, two handles and the embedded TLedConfig. length() adds
	 * TLedConfig.length(), 1288, to the 20 fixed bytes.
	 */
	static class TSM_GetLedConfig
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		TLedConfig config = new TLedConfig();
		short state[] = new short[40];
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			offset = this.config.CopyToBuf_C(buf, offset);
			return offset;
		}
		public int length()
		{
			int n = head.length();
			n += 3*4;
			n += this.config.length();
			return n;
		}
	}
	/**
	 * Device configuration record without a head. CopyToBuf_C writes every field in a fixed order.
	 * LoadFromBuf reads the leading block unconditionally and later groups depending on size and
	 * on bits of tag1 and wrapcount.
	 */
	static class TLedConfig
	{
		String LedName;
		String SSID;
		String SvrAddr;
		int SvrPort;
		int WorkMode;
		String appwd;
		String apssid;
		short dazhe;
		String dns1;
		String dns2;
		int ethmode;
		float fontscale;
		String gateway;
		String ipmask;
		int is_setOpenAP;
		int mask;
		int mcnetHeight;
		int mcnetMode;
		int mcnetWidth;
		int mcvheight;
		int mcvwidth;
		int netmode;
		int openAP;
		String ppid;
		int ppport;
		String pppwd;
		String ppsvr;
		int ret1;
		short saomiao;
		int screenheight;
		int screenwidth;
		String staticIP;
		int tag1;
		int ver;
		String wifiPwd;
		String wifiType;
		short wrapcount;
		short wrapheight;
		short wrapwidth;
		short wrapwidth2;
		short wrapwidth3;
		short wrapwidth4;
		short wrapwidth5;
		short wrapwidth6;
		short wrapwidth7;
		short wrapwidth8;
		short wrapwidthEx[] = new short[8];

		public boolean IsSet(int flag)
		{
			// True when any bit of flag is also set in mask; IsSet(MSK_Bright) tests 0x0040.
			return (flag & mask) != 0;
		}
		public boolean isMcnetSize()
		{
			// Bit 0x4000 (bit 14) of tag1; LoadFromBuf uses it to decide whether mcnetWidth and
			// mcnetHeight are read.
			return (tag1 & 0x4000) != 0;
		}
		public boolean isTag(int bit)
		{
			// Bit test by position on tag1, so isTag(22) checks 0x400000.
			return ((1 << bit) & tag1) != 0;
		}
		public int CopyToBuf_C(byte buf[], int offset)
		{
			// Most texts are UTF-16: SSID 40 chars, wifiPwd 40, wifiType 20, SvrAddr 200, LedName
			// 100, ppid 30, pppwd 20, ppsvr 60. The address-like staticIP, gateway, apssid, appwd,
			// ipmask, dns1 and dns2 use one byte per char in 20 bytes.
			offset = pt.string2buf(this.SSID, buf, offset, 40);
			offset = pt.string2buf(this.wifiPwd, buf, offset, 40);
			offset = pt.string2buf(this.wifiType, buf, offset, 20);
			offset = pt.float2bufc(this.fontscale, buf, offset);
			offset = pt.string2buf(this.SvrAddr, buf, offset, 200);
			offset = pt.int2bufc(this.SvrPort, buf, offset);
			offset = pt.int2bufc(this.WorkMode, buf, offset);
			offset = pt.string2buf(this.LedName, buf, offset, 100);
			offset = pt.int2bufc(this.openAP, buf, offset);
			offset = pt.int2bufc(this.is_setOpenAP, buf, offset);
			offset = pt.int2bufc(this.screenwidth, buf, offset);
			offset = pt.int2bufc(this.screenheight, buf, offset);
			offset = pt.int2bufc(this.netmode, buf, offset);
			offset = pt.int2bufc(this.ver, buf, offset);
			offset = pt.int2bufc(this.ethmode, buf, offset);
			offset = pt.string2bufc(this.staticIP, buf, offset, 20);
			offset = pt.string2bufc(this.gateway, buf, offset, 20);
			offset = pt.int2bufc(this.mcnetMode, buf, offset);
			offset = pt.int2bufc(this.mask, buf, offset);
			offset = pt.int2bufc(this.ret1, buf, offset);
			offset = pt.int2bufc(this.tag1, buf, offset);
			// Wire order: wrapwidth to wrapwidth4, then wrapheight, then wrapwidth5 to wrapwidth8,
			// then wrapcount. LoadFromBuf reads them in this same order.
			offset = pt.short2bufc(this.wrapwidth, buf, offset);
			offset = pt.short2bufc(this.wrapwidth2, buf, offset);
			offset = pt.short2bufc(this.wrapwidth3, buf, offset);
			offset = pt.short2bufc(this.wrapwidth4, buf, offset);
			offset = pt.short2bufc(this.wrapheight, buf, offset);
			offset = pt.short2bufc(this.wrapwidth5, buf, offset);
			offset = pt.short2bufc(this.wrapwidth6, buf, offset);
			offset = pt.short2bufc(this.wrapwidth7, buf, offset);
			offset = pt.short2bufc(this.wrapwidth8, buf, offset);
			offset = pt.short2bufc(this.wrapcount, buf, offset);
			offset = pt.string2buf(this.ppid, buf, offset, 30);
			offset = pt.string2buf(this.pppwd, buf, offset, 20);
			offset = pt.string2buf(this.ppsvr, buf, offset, 60);
			offset = pt.int2bufc(this.ppport, buf, offset);
			offset = pt.string2bufc(this.apssid, buf, offset, 20);
			offset = pt.string2bufc(this.appwd, buf, offset, 20);
			offset = pt.string2bufc(this.ipmask, buf, offset, 20);
			offset = pt.string2bufc(this.dns1, buf, offset, 20);
			offset = pt.string2bufc(this.dns2, buf, offset, 20);
			offset = pt.int2bufc(this.mcnetWidth, buf, offset);
			offset = pt.int2bufc(this.mcnetHeight, buf, offset);
			// The eight extra wrap widths follow as shorts, 16 bytes.
			for (int i = 0; i < 8; i++)
			{
				offset = pt.short2bufc(this.wrapwidthEx[i], buf, offset);
			}
			offset = pt.int2bufc(this.mcvwidth, buf, offset);
			offset = pt.int2bufc(this.mcvheight, buf, offset);
			offset = pt.short2bufc(this.dazhe, buf, offset);
			offset = pt.short2bufc(this.saomiao, buf, offset);
			return offset;
		}
		public int LoadFromBuf(byte buf[], int offset, int size)
		{
			// The leading block up to wrapcount is read in every case: 80 + 80 + 40 + 4 + 400 + 8
			// + 200 + 28 + 40 + 16 + 20 = 916 bytes.
			int pos = offset;
			// Texts are read at their full widths (40 chars for SSID), so a field filled to the
			// brim with no terminator still comes back whole.
			this.SSID = pt.ubuf2string(buf, pos, 40);        pos += 80;
			this.wifiPwd = pt.ubuf2string(buf, pos, 40);     pos += 80;
			this.wifiType = pt.ubuf2string(buf, pos, 20);    pos += 40;
			this.fontscale = pt.buf2float(buf, pos);         pos += 4;
			this.SvrAddr = pt.ubuf2string(buf, pos, 200);    pos += 400;
			this.SvrPort = pt.buf2int(buf, pos);             pos += 4;
			this.WorkMode = pt.buf2int(buf, pos);            pos += 4;
			this.LedName = pt.ubuf2string(buf, pos, 100);    pos += 200;
			this.openAP = pt.buf2int(buf, pos);              pos += 4;
			this.is_setOpenAP = pt.buf2int(buf, pos);        pos += 4;
			this.screenwidth = pt.buf2int(buf, pos);         pos += 4;
			this.screenheight = pt.buf2int(buf, pos);        pos += 4;
			this.netmode = pt.buf2int(buf, pos);             pos += 4;
			this.ver = pt.buf2int(buf, pos);                 pos += 4;
			this.ethmode = pt.buf2int(buf, pos);             pos += 4;
			this.staticIP = pt.cbuf2string(buf, pos, 20);    pos += 20;
			this.gateway = pt.cbuf2string(buf, pos, 20);     pos += 20;
			this.mcnetMode = pt.buf2int(buf, pos);           pos += 4;
			this.mask = pt.buf2int(buf, pos);                pos += 4;
			pos += 4;  // ret1 is not loaded
			this.tag1 = pt.buf2int(buf, pos);                pos += 4;
			this.wrapwidth = pt.buf2short(buf, pos);         pos += 2;
			this.wrapwidth2 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth3 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth4 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapheight = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth5 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth6 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth7 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth8 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapcount = pt.buf2short(buf, pos);         pos += 2;
			// trailing sections are read only while still inside the given size
			this.ppid = "";
			this.pppwd = "";
			this.ppsvr = "";
			this.ppport = 0;
			// Each optional group is tried only while the bytes consumed stay under size. With
			// size 916, exactly the leading block, none is read, and all keep the defaults set
			// just above.
			if (pos - offset < size)
			{
				this.ppid = pt.ubuf2string(buf, pos, 30);    pos += 60;
				this.pppwd = pt.ubuf2string(buf, pos, 20);   pos += 40;
			}
			if (pos - offset < size)
			{
				this.ppsvr = pt.ubuf2string(buf, pos, 60);   pos += 120;
				this.ppport = pt.buf2int(buf, pos);          pos += 4;
			}
			this.apssid = "";
			this.appwd = "";
			if (pos - offset < size)
			{
				this.apssid = pt.cbuf2string(buf, pos, 20);  pos += 20;
				this.appwd = pt.cbuf2string(buf, pos, 20);   pos += 20;
			}
			this.ipmask = "";
			if (pos - offset < size)
			{
				this.ipmask = pt.cbuf2string(buf, pos, 20);  pos += 20;
			}
			this.dns1 = "";
			if (pos - offset < size)
			{
				this.dns1 = pt.cbuf2string(buf, pos, 20);    pos += 20;
			}
			this.dns2 = "";
			if (pos - offset < size)
			{
				this.dns2 = pt.cbuf2string(buf, pos, 20);    pos += 20;
			}
			// mcnetWidth and mcnetHeight are taken only when tag1 bit 0x4000 is set; otherwise 8
			// bytes are skipped and the fields keep their earlier values. pos moves 8 either way.
			if (isMcnetSize())
			{
				this.mcnetWidth = pt.buf2int(buf, pos);      pos += 4;
				this.mcnetHeight = pt.buf2int(buf, pos);     pos += 4;
			}
			else
				pos += 8;
			// The extra widths are read only when wrapcount exceeds 8; otherwise they are zeroed
			// and 16 bytes are skipped.
			if (this.wrapcount > 8)
			{
				for (int i = 0; i < 8; i++)
				{
					this.wrapwidthEx[i] = pt.buf2short(buf, pos);
					pos += 2;
				}
			}
			else
			{
				for (int i = 0; i < 8; i++)
					this.wrapwidthEx[i] = 0;
				pos += 16;
			}
			// Bit 0x200000, bit 21 of tag1, gates mcvwidth and mcvheight in the same way.
			if ((this.tag1 & 0x200000) != 0)
			{
				this.mcvwidth = pt.buf2int(buf, pos);        pos += 4;
				this.mcvheight = pt.buf2int(buf, pos);       pos += 4;
			}
			else
				pos += 8;
			// Bit 22 gates dazhe and saomiao. Across these four flag-driven groups pos moves 8 +
			// 16 + 8 + 4 = 36 bytes whichever branches run.
			if (isTag(22))
			{
				this.dazhe = pt.buf2short(buf, pos);         pos += 2;
				this.saomiao = pt.buf2short(buf, pos);       pos += 2;
			}
			else
				pos += 4;
			return pos;
		}
		int getWrapMode()
		{
			// A positive wrapcount gives wrapcount - 1, so 3 yields mode 2. Otherwise the mode is
			// built from tag1: bits 11-12 as 0..3 plus bit 8. tag1 = 0x1900 gives 3 + 1 = 4.
			int mode = this.wrapcount;
			if (mode > 0)
				mode--;
			else
				mode = ((tag1 >> 11) & 3) + ((tag1 >> 8) & 1);
			return mode;
		}
		int getScreenWidth()
		{
			int wrapMode = getWrapMode();
			int w;
			// In a wrap mode the width is the sum of the eight wrapwidth values, taken only when
			// wrapwidth is positive (otherwise 0). Two panels of 128 give 256. Without wrapping it
			// is screenwidth. The shorts are summed as ints, so the total cannot overflow a short.
			if (wrapMode > 0)
			{
				if (wrapwidth > 0)
					w = wrapwidth + wrapwidth2 + wrapwidth3 + wrapwidth4 + wrapwidth5 + wrapwidth6 + wrapwidth7
							+ wrapwidth8;
				else
					w = 0;
			}
			else
				w = screenwidth;
			return w;
		}
		int getScreenHeight()
		{
			int wrapMode = getWrapMode();
			int h;
			// screenheight is divided over wrapMode + 1 rows with integer division, so 512 in mode
			// 3 gives 128.
			if (wrapMode > 0)
				h = screenheight / (wrapMode + 1);
			else
				h = screenheight;
			return h;
		}
		public int length()
		{
			// A fixed number that does not vary with which optional groups LoadFromBuf read.
			return 1288;
		}
	}
	/**
	 * Card-setting reply: tag and two handles taken from the arguments, 20 bytes.
	 */
	static class TSM_CardSet
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		short state[] = new short[40];
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			return offset;
		}
		public int length()
		{
			int n = head.length();
			n += 3*4;
			return n;
		}
	}
	static class TCM_CardSet
	{
		TDataHead head;
		int tag, handle, handle2;
		TCardSet config;
	}
	/**
	 * Reply: tag, handles, then the embedded 1072-byte TCardSet. length() is 20 + 1072 = 1092.
	 */
	static class TSM_GetCardSet
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		TCardSet config = new TCardSet();
		short state[] = new short[40];
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			offset = this.config.CopyToBuf_C(buf, offset);
			return offset;
		}
		public int length()
		{
			int n = head.length();
			n += 3*4;
			n += this.config.length();
			return n;
		}
	}

	static class TCM_SetTime
	{
		TDataHead head;
		int tag;
		char szTime[], szTimezone[];
	}
	static class TCM_SetPwd
	{
		TDataHead head;
		int tag;
		short szUsr[], szPwd[];
	}
	static class TCM_ChkPwd
	{
		TDataHead head;
		int tag;
		short szPwd[], szUsr[];
	}
	static class TCM_VideoNetData
	{
		TDataHead head = new TDataHead();
		int tag, no, datalen;
		char data[];
	};
	static class TCM_VideoNetCmd
	{
		TDataHead head = new TDataHead();
		int cmd, tag, n1, n2,n3, n4;
		short res[];
	};
	static class TCM_HdmiIn
	{
		TDataHead head = new TDataHead();
		int cmd, tag, n1, n2,n3, n4;
		short res[];
	};
	static class TSM_VideoNetCmd
	{
		TDataHead head = new TDataHead();
		int cmd, tag, n1, n2,n3, n4;
		short res[] = new short[100]; 
		public int CopyToBuf_C(byte buf[], int offset, String nic)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.cmd, buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(this.n1, buf, offset);
			offset = pt.int2bufc(this.n2, buf, offset);
			offset = pt.int2bufc(this.n3, buf, offset);
			offset = pt.int2bufc(this.n4, buf, offset);
			offset = pt.string2buf(nic, buf, offset, 100);
			return offset;
		}
		public int length()
		{
			int n = this.head.length();
			n += 24;
			n += 200;
			return n;
		}
	}
	/**
	 * Card layout record without a head: twelve ints, then the width and height tables of 256
	 * shorts each.
	 */
	static class TCardSet
	{
		public int cardtype, cardwidth, cardheight;
		public int xcount, ycount;
		public int isright, isdown;     // 是否往 右/下? 
		public int iscrossx;
		public int cardtag;
		public int maxfps;
		public int tag, port;
		public short [] hlist = new short [16*16], wlist = new short [16*16];
		public void assign(TCardSet other)
		{
			// Copies values into this object's own arrays, so other's arrays are not shared; they
			// must have at least 256 entries.
			cardtype = other.cardtype; 
			cardwidth = other.cardwidth;
			cardheight = other.cardheight;
			xcount = other.xcount;
			ycount = other.ycount;
			isright = other.isright;
			isdown = other.isdown;
			iscrossx = other.iscrossx;
			cardtag = other.cardtag;
			maxfps = other.maxfps;
			for (int i = 0; i < 16*16; i++)
			{
				this.wlist[i] = other.wlist[i];
				this.hlist[i] = other.hlist[i];
			}
			this.port = other.port;
		}
		public boolean isPort() 
		{
			// Bit 0 of tag.
			int kSPort = 0x01;
			return (tag & kSPort) != 0;
		}
		public int CopyToBuf_C(byte buf[], int offset)
		{
			offset = pt.int2bufc(this.cardtype, buf, offset);  
			offset = pt.int2bufc(this.cardwidth, buf, offset); 
			offset = pt.int2bufc(this.cardheight, buf, offset);  
			offset = pt.int2bufc(this.xcount, buf, offset);  
			offset = pt.int2bufc(this.ycount, buf, offset);  
			offset = pt.int2bufc(this.isright, buf, offset);        
			offset = pt.int2bufc(this.isdown, buf, offset);          
			offset = pt.int2bufc(this.iscrossx, buf, offset);        
			offset = pt.int2bufc(this.cardtag, buf, offset);         
			offset = pt.int2bufc(this.maxfps, buf, offset);          
			offset = pt.int2bufc(this.tag, buf, offset);               
			offset = pt.int2bufc(this.port, buf, offset);              
			// wlist is written before hlist although declared after it; LoadFromBuf reads them in
			// the same order.
			offset = pt.shortArray2bufc(this.wlist, 0, 16*16, buf, offset);
			offset = pt.shortArray2bufc(this.hlist, 0, 16*16, buf, offset);
			return offset;
		}
		public int LoadFromBuf(byte buf[], int offset)
		{
			this.cardtype = pt.buf2int(buf, offset);  offset += 4;
			this.cardwidth = pt.buf2int(buf, offset); offset += 4;
			this.cardheight = pt.buf2int(buf, offset);  offset += 4;
			this.xcount = pt.buf2int(buf, offset);  offset += 4;
			this.ycount = pt.buf2int(buf, offset);  offset += 4;
			this.isright = pt.buf2int(buf, offset);        offset += 4;
			this.isdown = pt.buf2int(buf, offset);          offset += 4;
			this.iscrossx = pt.buf2int(buf, offset);        offset += 4;
			this.cardtag = pt.buf2int(buf, offset);         offset += 4;
			this.maxfps = pt.buf2int(buf, offset);          offset += 4;
			this.tag = pt.buf2int(buf, offset);             offset += 4;
			this.port = pt.buf2int(buf, offset);            offset += 4;
			// The tables are read only when the buffer extends past the twelve ints. A buffer that
			// ends at port leaves both tables as they were, and the method returns offset + 48.
			if (offset + 4 < buf.length)
			{
				pt.buf2shortArray(buf, offset, this.wlist, 16*16);
				offset += 512;
				if (offset + 4 < buf.length)
				{
					pt.buf2shortArray(buf, offset, this.hlist, 16*16);
				}
				// The offset moves past hlist's 512 bytes whether or not hlist was read.
				offset += 512;
			}
			return offset;
		}
		public int length()
		{
			// 12*4 + 512 + 512 = 1072.
			int n = 12*4;
			n += 512+512;
			return n;
		}
	};
	static class TCM_GetCardSet
	{
		TDataHead head;
		int tag, handle, handle2;
	}
	static class TCM_Debug
	{
		TDataHead head = new TDataHead();
		int tag;
		short cmd[];
	}
	static class TCM_UpdateMC100
	{
		TDataHead head = new TDataHead();
		int tag;
		short szName[];
	}



    // -----------------------------------------------------------
    // 连接服务器
    static class TCM_Hello {
        /**
         * Request carrying only head and tag.
         */
        TDataHead head = new TDataHead();
        int tag;
    }

    /**
     * Hello reply: ver, a float scale and a 40-char SSID taken from the argument. That is 88 body
     * bytes, 96 in all.
     */
    static class TSM_Hello {
        TDataHead head = new TDataHead();
        int ver;// 当前版本
        short[] SSID = new short[40]; // 当前SSID
        float scale;// 当前字体缩放
        public int CopyToBuf_C(byte[] buf, int datapos, final String ssid){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(ver,buf,datapos);
            datapos=float2bufc(scale,buf,datapos);
            datapos = string2buf(ssid, buf, datapos, 40);//SSID的内容
            return datapos;
        }
        public int length(){
            return head.length()+8+40*2 ;
        }

    }

    /**
     * Client info request: tag, clienttype, clientver and a 64-bit clientmac. That is 20 body
     * bytes, 28 in all.
     */
    static class TCM_ClientInfo {
        TDataHead head = new TDataHead();
        int tag;
        int clienttype;// 移动端类型
        int clientver;// 移动端版本号
        long clientmac;//移动端MAC地址
        int length(){
            return head.length()+20;
        }
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(clienttype,buf,datapos);
            datapos=pt.int2bufc(clientver,buf,datapos);
            datapos=pt.long2buf(clientmac,buf,datapos);
            return datapos;
        }
    }

    // 测试单板
    static class TCM_TestLed {
        /**
         * Same 28-byte layout as TCM_ClientInfo.
         */
        TDataHead head = new TDataHead();
        int tag;
        int clienttype;// 移动端类型
        int clientver;// 移动端版本号
        long clientmac;//移动端MAC地址
        int length(){
            return head.length()+20;
        }
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(clienttype,buf,datapos);
            datapos=pt.int2bufc(clientver,buf,datapos);
            datapos=pt.long2buf(clientmac,buf,datapos);
            return datapos;
        }
    }

    /**
     * Device test reply whose texts mostly come from CopyToBuf_C's arguments. The body is 792
     * bytes, matching length() = 800.
     */
    static class TSM_TestLed {
        TDataHead head = new TDataHead();
        short[] szName = new short[40];// 单板名称
        short[] szMcv = new short[40];// 当前MCV名称
        char[] mcid = new char[12];// MAC
        int ver;// 硬件版本
        int diskspace = 0; // SIZE
        int width;// LED宽
        int height;// LED高
        char[] model = new char[4];//型号
        char[] code = new char[8];//编号
        int para = 0;//参数
        byte mtmode = 0;//显示模式
        byte boxtype = 0;//Mac类型
        short para2;//参数2
        int tag2;//额外标志
        int res;
        String model2;
        String qcpass;
        String code2;
        String stag;
        int vertag;
        long mac;
        public int CopyToBuf_C(byte[] buf, int datapos, final String ledName, final String mcv,int boxtype,final String szMcid,long cpuid,final String model1,final String code1){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(ver,buf,datapos);
            datapos=pt.int2bufc(width,buf,datapos);
            datapos=pt.int2bufc(height,buf,datapos);
            // ledName and mcv are 40-char UTF-16 fields at body offsets 12 and 92.
            datapos = string2buf(ledName, buf,datapos,40);
            datapos = string2buf(mcv, buf,datapos,40);
            datapos=pt.int2bufc(30322,buf,datapos);
            // The boxtype argument goes here as a full int; the byte field this.boxtype is written
            // separately further down.
            datapos=pt.int2bufc(boxtype,buf,datapos);
            // Either branch fills a 12-byte slot, the width given to string2bufc, so the fields
            // after it keep their offsets; szMcid must not be null.
            if(szMcid.length()>0){
                datapos = string2bufc(szMcid, buf,datapos,12);
            }
            else {
                long2buf(cpuid,buf,datapos);
                datapos+=8;
                buf[datapos]=0;
                datapos+=4;
            }
            // The fields from diskspace on start at body offset 192, whichever branch filled the
            // 12-byte slot.
            datapos=pt.int2bufc(diskspace,buf,datapos);
            datapos = string2bufc(model1, buf,datapos,4);
            // cpuid is written here on both branches, so it appears twice when szMcid is empty.
            datapos = long2buf(cpuid,buf,datapos);
            datapos = string2bufc(code1, buf,datapos,8);
            datapos=pt.int2bufc(para,buf,datapos);
            // mtmode and boxtype are single bytes, followed by the short para2, which keeps tag2
            // at body offset 224.
            buf[datapos++]=mtmode;
            buf[datapos++]=this.boxtype;
            datapos=pt.short2bufc(para2,buf,datapos);
            datapos=pt.int2bufc(tag2,buf,datapos);
            datapos=pt.int2bufc(res,buf,datapos);
            // model2 goes one byte per char in 40 bytes; qcpass, code2 and stag are UTF-16 fields
            // of 40, 20 and 200 chars ending at body offset 792.
            datapos = string2bufc(model2, buf,datapos,40);
            datapos = string2buf(this.qcpass, buf,datapos,40);
            datapos = string2buf(this.code2, buf,datapos,20);
            datapos = string2buf(this.stag, buf,datapos,200);

            return datapos;
        }
        public int length(){
            // 8 + 12 + 80 + 80 + 8 + 12 + 40 + 40 + 80 + 40 + 400 = 800.
            return head.length()+4*3+40*2+40*2+8+4*3+40+40+80+40+400 ;
        }
    }

    static class TCM_SetLedName {
        TDataHead head = new TDataHead();
        short[] szName;// 单板名称
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_SetLedName {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    // 服务器设置
    static class TCM_SetSvrAddr {
        TDataHead head = new TDataHead();
        short[] szAddr;// 服务器地址
        int port;// 端口
        int workmode; // 工作模式
        int test;
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_SetSvrAddr {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    // 设备管理员
    static class TCM_GetAdmin {
        TDataHead head = new TDataHead();
        int tag;
    }

    /**
     * Reply: tag and videomode, 16 bytes.
     */
    static class TSM_GetAdmin {
        TDataHead head = new TDataHead();
        int tag;
        int videomode; // 当前显示模式
        public int CopyToBuf_C(byte[] buf, int datapos,final String ssid){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(videomode,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4*2 ;
        }
    }

    static class TCM_SetAdmin {
        TDataHead head = new TDataHead();
        int tag;
        int videomode; // 当前显示模式
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_SetAdmin {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos,final String ssid){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TCM_GetMcvList {
        TDataHead head;
        int tag;
    }

    /**
     * Program list reply: tag, count and datalen, then the list text.
     */
    static class TSM_GetMcvList {
        TDataHead head = new TDataHead();
        int tag=0;// 结构标签
        int count=0;
        int datalen=0;
        public int CopyToBuf_C(byte[] buf, int datapos,final String mcvlist){
            if (buf.length < 16)
                return -1;
            // datalen is the UTF-16 char count of mcvlist, and the same count is the write limit,
            // so the whole string follows the fixed fields. mcvlist must not be null.
            datalen=mcvlist.length();
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(count,buf,datapos);
            datapos=pt.int2bufc(datalen,buf,datapos);
            // The text field is exactly as wide as the string, so "a.mcv" adds 10 bytes after the
            // 20 fixed ones and the call returns datapos + 30.
            datapos = string2buf(mcvlist, buf, datapos, mcvlist.length());
            return datapos;
        }
        public int length(){
            // Counts only the head and three ints, 20 bytes; the 2*datalen bytes of text are
            // extra.
            return head.length()+4 * 3 ;
        }
    }

    static class TCM_DefaultMcv {
        TDataHead head = new TDataHead();
        short[] szMcv;
        int res1;//没使用
        int res2;
        int res3;//没使用
        int res4;
        int winno;
    }


    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_DefaultMcv {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    /**
     * File chunk header: tag, no and datalen, 20 bytes with the head; the data array is not
     * written here.
     */
    static class TCM_FileData {
        TDataHead head = new TDataHead();
        int tag;
        int no;//第几份
        int datalen;//当前数据长度,总共的数据长度
        char data[];//数据


        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(no,buf,datapos);
            datapos=pt.int2bufc(datalen,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 * 3 ;
        }
        public int getFromBuf(byte buf[], int datapos){
            // Reads the three ints and returns datapos + 12.
            tag=pt.buf2int(buf,datapos);datapos+=4;
            no=pt.buf2int(buf,datapos);datapos+=4;;
            datalen=pt.buf2int(buf,datapos);datapos+=4;;
            return datapos;
        }
    }

    /**
     * Same 20-byte header as TCM_FileData.
     */
    static class TSM_FileData {
        TDataHead head = new TDataHead();
        int tag;
        int no;//第几份
        int datalen;//当前数据长度

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(no,buf,datapos);
            datapos=pt.int2bufc(datalen,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4*3 ;
        }
        public int getFromBuf(byte buf[], int datapos){
            tag=pt.buf2int(buf,datapos);datapos+=4;
            no=pt.buf2int(buf,datapos);datapos+=4;;
            datalen=pt.buf2int(buf,datapos);datapos+=4;;
            return datapos;
        }
    }
    ;

    /**
     * File start request built from the arguments: two 200-char paths (directory, then file),
     * size, chunk number and maximum chunk length. That is 812 body bytes, 820 in all.
     */
    static class TCM_BeginFile {
        TDataHead head = new TDataHead();
        short[] szFileName;//文件名
        int size;
        int datalen;//数据最大长度
        int no;//第几份
        short[] szDestPath;//要存储的目录
        char data[];//数据

        public int CopyToBuf_C(byte[] buf, int datapos, final String destdir,final String destfile, int fsize, int num, int maxlen){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos = string2buf(destdir, buf,datapos,200);
            datapos = string2buf(destfile, buf,datapos,200);
            datapos=pt.int2bufc(fsize,buf,datapos);
            datapos=pt.int2bufc(num,buf,datapos);
            datapos=pt.int2bufc(maxlen,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+400*2+4*3 ;
        }
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_BeginFile {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TCM_FontScale{
        TDataHead head = new TDataHead();
        float scale;
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_FontScale{
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    /**
     * Wi-Fi request whose constructor fills the head, so SetBuf can be called right away.
     */
    static class TCM_SetWifi{
        TDataHead head = new TDataHead();
        short[] SSID;
        short[] pwd;
        short[] type;
        public TCM_SetWifi(){
            // length() is 8 + 200 = 208: SSID and password take 40 chars each and type 20, all at
            // two bytes per char.
            head.len=length();
            head.cmd=0x0132;
        }
        public int SetBuf(byte[] buf, int datapos,String ssid,String pwd1,String type1){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos = string2buf(ssid, buf,datapos,40);
            datapos = string2buf(pwd1, buf,datapos,40);
            datapos = string2buf(type1, buf,datapos,20);
            return datapos;
        }
        public int length(){
            return head.length()+200 ;
        }
    }

    /**
     * Reply: tag and a 100-char message, 212 bytes.
     */
    static class TSM_SetWifi{
        TDataHead head = new TDataHead();
        int tag;
        short mess[]=new short[100];
        public int CopyToBuf_C(byte[] buf, int datapos,String mess){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.string2buf(mess,buf,datapos,100);
            return datapos;
        }
        public int length(){
            return head.length()+4+100*2 ;
        }
    }

    static class TCM_SetScreenSize{
        TDataHead head;
        int width;
        int height;
    }

    /**
     * Screen size reply: tag, width, height, 20 bytes.
     */
    static class TSM_GetScreenSize{
        TDataHead head = new TDataHead();
        int tag;
        int width;
        int height;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(width,buf,datapos);
            datapos=pt.int2bufc(height,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4+8 ;
        }
    }

    static class TCM_GetScreenSize{
        TDataHead head;
    }

    //删除MCV
    static class TCM_DelMcv {
        TDataHead head;
        short[] szMcv;
    }

    /**
     * Reply of tag only, 12 bytes.
     */
    static class TSM_DelMcv {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    /**
     * Current program reply: a 200-char path and a 40-char name taken from the arguments, 488
     * bytes with the head.
     */
    static class TSM_CurMcv {
        TDataHead head = new TDataHead();
        short[] szMcv = new short[200];// 当前MCV名称
        short[] szMcvName = new short[40];// 当前MCV节目名称

        public int CopyToBuf_C(byte[] buf, int datapos, final String mcvPath, final String mcvName){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos = string2buf(mcvPath, buf, datapos, 200);
            datapos = string2buf(mcvName, buf, datapos, 40);
            return datapos;
        }
        public int length(){
            return head.length()+400+80 ;
        }
    }

    /**
     * Server message reply: tag and a 100-char text, 212 bytes.
     */
    static class TSM_SvrMsg{
        TDataHead head = new TDataHead();
        int tag;
        short szMess[]=new short[100];
        public int CopyToBuf_C(byte[] buf, int datapos,String mess){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.string2buf(mess,buf,datapos,100);
            return datapos;
        }
        public int length(){
            return head.length()+4+100*2 ;
        }
    }

    static class TCM_SvrMsg{
        TDataHead head = new TDataHead();
        int tag;
        short cmd[];
    }

        /**
         * Field holder with only the head and a tag.
         */
        static class TCM_TestNet{
            TDataHead head = new TDataHead();
            int tag;
        }
}
