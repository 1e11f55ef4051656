/*
 * Wraps a native peer-connection library that a static block loads once per process, and ties one
 * native instance ID to each object. Initialize creates that instance, or reuses it when user,
 * password and address match the last successful call. Most other methods pass the ID to a native
 * call, or return PG_ERROR_INIT when there is no instance. GetEvent must be polled: it fetches
 * server replies and notifications as their events arrive and parks each in a volatile one-slot
 * field. ServerReply and ServerNotify take from those fields, so they return PG_ERROR_NODATA until
 * a poll has filled them.
 */
package com.briletor.connect.android;

import android.util.Log;

public class pgJniConnect
{
	/**
	 * Set by the static initializer. When false, Initialize and Open return PG_ERROR_INIT without
	 * calling any native code.
	 */
	public static boolean	m_isLoadOk = false;

	///////////////////////////////////////////////////////////////////////////
	// Constant Definition
	///////////////////////////////////////////////////////////////////////////
	public static final String	PG_MODE_LIB		= "McnetPP";

	// The Operation Mode
	public static final int	PG_MODE_CLIENT	= 0;	// Client Mode
	public static final int	PG_MODE_LISTEN	= 1;	// Listen Mode

	// Connection Type
	public static final int	PG_CNNT_Unknown			= 0;	// Unknown Type
	public static final int	PG_CNNT_IPV4_Pub		= 4;	// IPV4 Public Address
	public static final int	PG_CNNT_IPV4_NATConeFull= 5;	// IPV4 NAT Full Cone
	public static final int	PG_CNNT_IPV4_NATConeHost= 6;	// IPV4 NAT Restricted Cone
	public static final int	PG_CNNT_IPV4_NATConePort= 7;	// IPV4 NAT Port Restricted Cone
	public static final int	PG_CNNT_IPV4_NATSymmet	= 8;	// IPV4 NAT Symmetric
	public static final int	PG_CNNT_IPV4_Private	= 12;	// IPV4 Local
	public static final int	PG_CNNT_IPV4_NATLoop	= 13;	// IPV4 NAT Loopback
	public static final int	PG_CNNT_IPV4_TunnelTCP	= 16;	// IPV4 TCP Tunnel
	public static final int	PG_CNNT_IPV4_TunnelHTTP	= 17;	// IPV4 HTTP Tunnel
	public static final int	PG_CNNT_IPV4_PeerFwd	= 24;	// IPV4 Peer Forward
	public static final int	PG_CNNT_IPV6_Pub		= 32;	// IPV6 Public Address
	public static final int	PG_CNNT_IPV6_TunnelTCP	= 40;	// IPV6 TCP Tunnel
	public static final int	PG_CNNT_IPV6_TunnelHTTP	= 41;	// IPV6 HTTP Tunnel
	public static final int	PG_CNNT_Offline			= 65535;	// Off line

	// Priority
	public static final int	PG_PRIORITY_0		= 0;	// Priority 0 (Default)
	public static final int	PG_PRIORITY_1		= 1;	// Priority 1
	public static final int	PG_PRIORITY_2		= 2;	// Priority 2
	public static final int	PG_PRIORITY_3		= 3;	// Priority 3

	// Error Define
	public static final int	PG_ERROR_OK			= 0;	// No Error
	public static final int	PG_ERROR_INIT		= -1;	// Not Init
	public static final int	PG_ERROR_CLOSE		= -2;	// Already Close
	public static final int	PG_ERROR_BADPARAM	= -3;	// Parameter Error
	public static final int	PG_ERROR_NOBUF		= -4;	// Buffer Error
	public static final int	PG_ERROR_NODATA		= -5;	// No Data
	public static final int	PG_ERROR_NOSPACE	= -6;	// No Space
	public static final int	PG_ERROR_TIMEOUT	= -7;	// Timeout
	public static final int	PG_ERROR_BUSY		= -8;	// Busy
	public static final int	PG_ERROR_NOLOGIN	= -9;	// No login
	public static final int	PG_ERROR_MAXSESS	= -10;	// More than maximum session
	public static final int	PG_ERROR_NOCONNECT	= -11;	// Not connect
	public static final int	PG_ERROR_MAXINST	= -12;	// More than maximum instance
	public static final int	PG_ERROR_SYSTEM		= -127;	// System error

	// Event Type
	public static final int	PG_EVENT_NULL		= 0;	// Non-event
	public static final int	PG_EVENT_CONNECT	= 1;	// The session is connected
	public static final int	PG_EVENT_CLOSE		= 2;	// The session is disconnect
	public static final int	PG_EVENT_WRITE		= 3;	// The Peer can receive data
	public static final int	PG_EVENT_READ		= 4;	// The local can read data
	public static final int	PG_EVENT_OFFLINE	= 5;	// The service is offline
	public static final int	PG_EVENT_INFO		= 6;	// The peer's information is changed
	public static final int	PG_EVENT_SVR_LOGIN	= 16;	// Notify login status
	public static final int	PG_EVENT_SVR_LOGOUT	= 17;	// Notify logout status
	public static final int	PG_EVENT_SVR_REPLY	= 18;	// The reply to the server request call
	public static final int	PG_EVENT_SVR_NOTIFY	= 19;	// Notify what the server received

	///////////////////////////////////////////////////////////////////////////
	// Interface Definition
	///////////////////////////////////////////////////////////////////////////
	// Call JNI function string
	public static native int jniInitialize(int iMode, String sUser, String sPwd, String sAddr, String sParamB, String sParamC, int iMaxChnnt, int iMaxInBand, int iMaxOutBand, int iMinOutBand, int iTTLBind, int iNATLoop, int iRepPriv);
	public static native void jniCleanup(int iInstID);
	public static native String jniSelf(int iInstID);
	public static native int jniOpen(int iInstID, String sPeer);
	public static native void jniClose(int iInstID, int iSessID);
	public static native int jniInfo(int iInstID, int iSessID, OutInfo out);
	public static native int jniWrite(int iInstID, int iSessID, byte[] byData, int iPrio);
	public static native int jniRead(int iInstID, int iSessID, int iByteMax, OutRead out);
	public static native int jniServerRequest(int iInstID, String sData, int iParam);
	public static native String jniVersion();
	public static native int jniEvent(int iInstID, int iTime, OutEvent out);
	public static native int jniServerReply(int iInstID, OutSvrReply out);
	public static native int jniServerNotify(int iInstID, OutSvrNotify out);
	public static native int jniReadBuf(int iInstID, int iSessID, byte[] byData, int iOffsetByte, int iMaxByte);
	public static native int jniWriteBuf(int iInstID, int iSessID, byte[] byData, int iOffsetByte, int iMaxByte);

	///////////////////////////////////////////////////////////////////////////
	// Member Function
	///////////////////////////////////////////////////////////////////////////
	static
	{
		// Catching UnsatisfiedLinkError lets the class load without the library, and callers check
		// m_isLoadOk or isInitOk instead. A native method called after a failed load throws
		// UnsatisfiedLinkError.
		try
		{
			System.loadLibrary(PG_MODE_LIB);
			m_isLoadOk = true;
		}
		catch(UnsatisfiedLinkError e)
		{
			m_isLoadOk = false;
			System.err.println("WARNING: Could not load " + PG_MODE_LIB);
		}
	}

	/**
	 * This and the other Out* classes are non-static inner classes, so callers must create them
	 * through an instance, as in conn.new OutInfo().
	 */
	public class OutInfo
	{
		public String	sPeerID = "";
		public String	sAddrPub = "";
		public String	sAddrPriv = "";
		public int	iCnntType = 0;
	}

	public class OutRead
	{
		public byte[]	byBuf = null;
		public int		iPrio = 0;
	}

	private class OutEvent
	{
		public int		iEventNow = PG_EVENT_NULL;
		public int		iSessNow = 0;
		public int		iPrio = 0;
	}

	public class OutSvrReply
	{
		public String	sData = "";
		public int		iParam = 0;
	}

	public class OutSvrNotify
	{
		public String	sData = "";
	}

	// member vars
	private		int		m_iInstID = 0;	// 0:未初始化
	/**
	 * Credentials of the last successful Initialize, compared on the next call to decide whether
	 * the live instance can be reused.
	 */
	private		String	m_LastUser = "";
	private		String	m_LastPwd = "";
	private		String	m_LastAddr = "";

	public pgJniConnect()
	{
	}

	/**
	 * Returns the instance ID, or a negative PG_ERROR code. A repeat call with equal user,
	 * password and address returns the existing ID even if the mode or limits differ. For example,
	 * a second call that changes only iMode gets the old ID back with no re-initialization. When
	 * an instance exists, sUser, sPwd and sAddr must be non-null, because equals is called on
	 * them.
	 */
	public int Initialize(int iMode, String sUser, String sPwd, String sAddr, String sService, String sParamC, int iMaxChnnt, int iMaxInBand, int iMaxOutBand, int iMinOutBand, int iTTLBind, int iNATLoop, int iRepPriv)
	{
		if (!m_isLoadOk) {
			return PG_ERROR_INIT;
		}
		if (m_iInstID != 0) {
			if (sUser.equals(m_LastUser)&&sPwd.equals(m_LastPwd)&&sAddr.equals(m_LastAddr)) {
				System.out.println("d7:old instid="+String.valueOf(m_iInstID));
				return m_iInstID;
			}
			// 清除旧的.
			Cleanup();
		}
		try {
			// Initialize
			int iInstID = jniInitialize(iMode, sUser, sPwd, sAddr, sService, sParamC, iMaxChnnt, iMaxInBand, iMaxOutBand, iMinOutBand, iTTLBind, iNATLoop, iRepPriv);
			// A negative native result is an error code and is passed through. If Cleanup ran
			// above, the object is left with no instance.
			if (iInstID<0) {
				return iInstID;
			}
			// The credentials are saved only after success, so a failed attempt can never make a
			// later call match and skip initialization.
			m_iInstID = iInstID;
			// 保存 启动的 登录参数.
			m_LastAddr = sAddr;
			m_LastPwd = sPwd;
			m_LastUser = sUser;
			System.out.println("d7:new instid="+String.valueOf(m_iInstID));
			return iInstID;
		}
		catch(Exception ex) {
			Log.d("pgJniConnect", "Initialize, ex="+ex.toString());
		}
		return PG_ERROR_SYSTEM;
	}

	/**
	 * Resets the ID to 0, so a second call does nothing and later calls see the object as
	 * uninitialized.
	 */
	public void Cleanup()
	{
		try {
			if (m_iInstID!=0) {
				System.out.println("d7:clear instid="+String.valueOf(m_iInstID));
				jniCleanup(m_iInstID);
				m_iInstID = 0;
			}
		}
		catch(Exception ex) {
			Log.d("pgJniConnect", "Cleanup, ex="+ex.toString());
		}
	}

	/**
	 * Returns an empty string when there is no instance.
	 */
	public String Self()
	{
		if(m_iInstID != 0) {	// 已经初始化
			return jniSelf(m_iInstID);
		}
		return "";
	}

	public int Open(String sPeer)
	{
		if (!m_isLoadOk) {
			return PG_ERROR_INIT;
		}
		if(m_iInstID != 0) {	// 已经初始化
			return jniOpen(m_iInstID, sPeer);
		}
		return PG_ERROR_INIT;
	}

	public void Close(int iSessID)
	{
		if(m_iInstID != 0) {	// 已经初始化
			jniClose(m_iInstID, iSessID);
		}
	}

	public int Info(int iSessID, OutInfo pInfo)
	{
		if(m_iInstID != 0) {	// 已经初始化
			return jniInfo(m_iInstID, iSessID, pInfo);
		}
		return PG_ERROR_INIT;
	}

	/**
	 * Sends the first iLength bytes, always at PG_PRIORITY_0. Arrays.copyOf pads with zeros if
	 * iLength exceeds pData.length, and throws NegativeArraySizeException if iLength is negative.
	 */
	public int Write(int iSessID, byte[] pData, int iLength)
	{
		if(m_iInstID != 0) {	// 已经初始化
			return jniWrite(m_iInstID, iSessID, java.util.Arrays.copyOf(pData, iLength), PG_PRIORITY_0);
		}
		return PG_ERROR_INIT;
	}

	/**
	 * Hands over the reply that GetEvent parked, then clears the slot, so each reply is returned
	 * once. pOut is written only when the stored code is PG_ERROR_OK, but the stored code is
	 * returned either way.
	 */
	public int ServerReply(int iSessID, OutSvrReply pOut)
	{
		if (m_iInstID == 0) {
			return PG_ERROR_INIT;
		}
		// Reading the volatile field into a local means the null check and the copy use the same
		// object, even if GetEvent replaces it in between.
		OutMsgSvrReply msg = m_msgSvrReply;
		if (msg != null) {
			m_msgSvrReply = null;
			if (msg.iErr == PG_ERROR_OK) {
				pOut.sData = msg.out.sData;
				pOut.iParam = msg.out.iParam;
			}
			return msg.iErr;
		}
		return PG_ERROR_NODATA;
	}

	/**
	 * Same take-once handover as ServerReply, for the notification slot.
	 */
	public int ServerNotify(int iSessID, OutSvrNotify pOut)
	{
		if (m_iInstID == 0) {
			return PG_ERROR_INIT;
		}
		OutMsgSvrNotify msg = m_msgSvrNotify;
		if (msg != null) {
			m_msgSvrNotify = null;
			if (msg.iErr == PG_ERROR_OK) {
				pOut.sData = msg.out.sData;
			}
			return msg.iErr;
		}
		return PG_ERROR_NODATA;
	}

	/**
	 * iTimeout is passed through as the native iParam argument.
	 */
	public int ServerRequest(String sSend, int iTimeout)
	{
		if(m_iInstID != 0) {	// 已经初始化
			return jniServerRequest(m_iInstID, sSend, iTimeout);
		}
		return PG_ERROR_INIT;
	}

	/**
	 * Does not check m_isLoadOk.
	 */
	public String Version()
	{
		return jniVersion();
	}

	private class OutMsgSvrReply
	{
		public int				iErr = 0;
		public OutSvrReply		out = new OutSvrReply();
	}

	private class OutMsgSvrNotify
	{
		public int				iErr = 0;
		public OutSvrNotify		out = new OutSvrNotify();
	}

	/**
	 * One-slot mailboxes that GetEvent writes and ServerReply/ServerNotify drain. They are
	 * volatile so a polling thread and a reading thread see the latest object. A second event
	 * arriving before the slot is drained replaces the first.
	 */
	private volatile OutMsgSvrReply		m_msgSvrReply = null;
	private volatile OutMsgSvrNotify	m_msgSvrNotify = null;

	/**
	 * Returns a negative error code or the event type. For example, on PG_EVENT_SVR_REPLY (18) the
	 * reply is fetched at once and stored, then 18 is returned so the caller knows ServerReply has
	 * data. The value 50 is the wait argument passed to jniEvent.
	 */
	public int GetEvent()
	{
		OutEvent out = new OutEvent();
		int iErr = jniEvent(m_iInstID, 50, out);
		if (iErr != PG_ERROR_OK) {
			// A timeout is the normal result when no event is waiting, so only other errors are
			// printed.
			if (iErr!=PG_ERROR_TIMEOUT) {
				System.out.println("jniEvent: iErr="+String.valueOf(iErr));
			}
			return iErr;
		}
		switch(out.iEventNow) {
		case pgJniConnect.PG_EVENT_SVR_REPLY: {
			OutMsgSvrReply msg = new OutMsgSvrReply();
			msg.iErr = jniServerReply(m_iInstID, msg.out);
			m_msgSvrReply = msg;
			break;
		}
		case pgJniConnect.PG_EVENT_SVR_NOTIFY: {
			OutMsgSvrNotify msg = new OutMsgSvrNotify();
			msg.iErr = jniServerNotify(m_iInstID, msg.out);
			m_msgSvrNotify = msg;
			break;
		}
		default:
			break;
		}
		// 返回事件类型.
		return out.iEventNow;
	}

	/**
	 * ReadBuf and WriteBuf skip the instance check and pass m_iInstID even when it is 0.
	 */
	public int ReadBuf(int iSessID, byte[] byData, int iOffsetByte, int iMaxByte) {
		return jniReadBuf(m_iInstID, iSessID, byData, iOffsetByte, iMaxByte);
	}

	public int WriteBuf(int iSessID, byte[] byData, int iOffsetByte, int iMaxByte) {
		return jniWriteBuf(m_iInstID, iSessID, byData, iOffsetByte, iMaxByte);
	}

	/**
	 * Reports only whether the library loaded, not whether Initialize succeeded.
	 */
	public static boolean isInitOk() {
		return m_isLoadOk;
	}
}
