/*
 * Serves one remote controller connection, either over a TCP socket or over a session of the
 * shared pgJniConnect peer connector, as chosen by m_nettype. run() reads frames made of a length
 * word, a command word whose low 16 bits pick the handler, and a body starting 8 bytes into the
 * frame, and passes each frame to OnRecv. OnRecv checks the password state and then calls one
 * OnRecvXxx handler. Most handlers read or change static settings on McSvrActivity, save the
 * config, post work to McSvrActivity.mainHandler, and answer with a reply frame built in the
 * buffer from getSendBuf(). Replies go through SendBuf, which can first write a user-command or
 * packet wrapper, and then through SendBuf0. SendBuf0 queues main-thread sends on SendThread and
 * writes directly under the crsend lock otherwise.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;

import com.briletor.connect.android.pgJniConnect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import android.os.Bundle;
import android.os.Message;
import java.io.File;
import java.text.SimpleDateFormat;
import java.io.FileNotFoundException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import xlq.mcftp.IMcFtpDownload;
import java.text.ParseException;
import android.graphics.Paint;
import java.util.LinkedList;
import java.util.Queue;

/**
 * One object per connection. run() starts the SendThread and ProcDataThread helpers, and its
 * finally block calls Close, which stops them again.
 */
public class ClientThread extends Thread {

	/**
	 * Collects one multi-part SM_Data transfer for onRecvSmData. datalen is the expected total,
	 * datapos is how many bytes have been copied so far, and the header fields come from the part
	 * numbered 0.
	 */
	class TRecvSmData {
		int cmd;
		int datalen;
		int datapos;
		int datatype;
		int err;
		int fmt;
		int infolen;
		int itemsize;
		int n1;
		int n2;
		int n3;
		int n4;
		String s1;
		int tag;
		byte[] data = null;
	}

	/**
	 * Handle of the last accepted sync position. It is static, so a repeated handle arriving
	 * through the UDP sync client is dropped whichever connection object carries it.
	 */
	private static int lastsyncpos_sendno;
	boolean mIsStartAXS;
	long mStartAXSTick;
	/**
	 * Off-screen bitmap that OnRecvTestOut draws and hands to the player. It is recycled in
	 * release, when test output ends, or when the output size changes.
	 */
	Bitmap mTestOutBmp;
	Canvas mTestOutCanvas;
	String str;

	/**
	 * The no-argument constructor leaves this null and m_nettype at -1 until SetPPMode sets 1.
	 */
	protected Socket clientSocket = null;
	ServerThread serverThread;
	/**
	 * Filled from CM_TestLed or CM_ClientInfo. checkClientType also sets clienttype to 2 for an
	 * address recognised as a phone client. Types 2 and 3 get the stored HDMI-in map in
	 * OnRecvHdmiIn.
	 */
	public int clienttype = 0;
	public int clientver = 0; // 版本
	public long clientmac = 0;

	DataInputStream in = null;
	DataOutputStream out = null;

	/**
	 * Last CM_ComData tag below 4, also copied into McSvrActivity.m_listenCom.
	 */
	int listenCom = 0;

	/**
	 * isStop ends run()'s loops at their next check. isClosing makes a nested or repeated Close
	 * return at once.
	 */
	boolean isStop = false;
	boolean isClosing = false;
	/**
	 * Remote path from the last CM_BeginFile. When an upload completes it is compared with
	 * "update" to hand the file over for installation.
	 */
	String m_destDir = null;

	String m_LocalIP = "";
	String m_IP = null;
	int m_port = 0;
	/**
	 * Wall-clock ms of the last read or peer event. IsConnect treats the link as dead when this is
	 * older than the allowed interval plus 5 s.
	 */
	long m_dwLastRecvTick = 0;
	/**
	 * Time of the last SM_TestNet sent. OnRecvTestNet answers at most once per 4000 ms after it.
	 */
	long m_LastTestNetTick = 0;
	/**
	 * Only connections flagged as host or home connections get the receive-timeout check in
	 * IsConnect.
	 */
	boolean m_IsHostConnect = false;
	/**
	 * UDP socket opened on first use by initUdpSocket to forward video bytes to local port 6004.
	 * It is closed in release.
	 */
	DatagramSocket m_ds = null;
	public final int VIDEOPORT = 6004;

	/**
	 * -1 comes from the no-argument constructor. With -1, run() enters neither read loop and goes
	 * straight to Close.
	 */
	int m_nettype = 0; // 0=TCP, 1=PpMode

	/**
	 * Session id from Open or from the connect event. 0 means no session, and DevDisconnect checks
	 * for that before closing.
	 */
	private int m_iSessID = 0;
	private String m_sListenID = "";
	/**
	 * Static, so one connector is shared by every ClientThread. SetPPMode creates it once, and the
	 * logout event (17) cleans it up and nulls it for all connections.
	 */
	public static com.briletor.connect.android.pgJniConnect m_Cnnt;
	/**
	 * Static flag that is true while a test-out pattern is shown. Tag 2 in OnRecvTestOut clears
	 * it.
	 */
	public static boolean mInTestOut;
	/**
	 * Peer session state: 0 none, 1 connecting after Open, 2 connected after event 1, 3 failed or
	 * offline. run()'s peer loop exits on 0 or 3 and reads data only in state 2.
	 */
	private int m_ppstate = 0;
	/**
	 * Set when a CM_TestLed arrives.
	 */
	public boolean m_IsSvrOk = false;
	
	/**
	 * checktime() sends CM_CheckTime again only after the first reply has set this flag, and then
	 * no sooner than McSvrActivity.m_checkTimeStep ms after the last send.
	 */
	public boolean m_IsNeedCheckTime=false;
	public long m_lastCheckTimeTick = 0;
	boolean m_IsHomeConnect = false;
	/**
	 * While OnRecvUserCmd dispatches the inner command, SendBuf puts an SM_UserCmd header before
	 * each reply. That header carries this tag and the first 40 saved handle bytes.
	 */
	boolean m_InRecvUserCmd = false;
	int m_RecvCmdTag = 0;
	byte[] m_RecvCmdHandle = new byte[100];
	ProcDataThread mProcDataThread = null;

	/**
	 * Called once from run(), after the helper threads start and any home login is sent, and
	 * before the first read.
	 */
	public interface ClientListener {
		void onStart(ClientThread ct);
	}

	private ClientListener mClientListener = null;

	/**
	 * Holds the SM_UserCmd header that SendBuf writes before a wrapped reply.
	 */
	byte[] m_UserCmdBuf = new byte[200];
	SendThread mSendThread = null;
	/**
	 * Serialises writes to the socket or session between SendBuf1 and SendThread, so bytes of two
	 * frames are never interleaved.
	 */
	Object crsend = new Object();
	public long dd = 0;
	public boolean isrun = false;
	/**
	 * 0 before login, 1 after SendLedLogin, 2 when the login reply tag is 0, 3 when it is not.
	 */
	public int m_loginstate = 0;
	/**
	 * Id of the thread running run(). getSendBuf gives that thread the private m_sbuf.
	 */
	public long m_tid = 0;
	/**
	 * Counts calls to Stop(int).
	 */
	public int m_closethreadCount = 0;
	/**
	 * Counts consecutive failed IsConnect checks. The warning is printed on the first failure and
	 * every 500th one.
	 */
	long m_foundcount = 0;
	/**
	 * Set when password verification succeeds on this connection. IsPwdOk reads it.
	 */
	public boolean m_IsPwdOk = false;

	/**
	 * 81,920-byte send buffer that getSendBuf returns only to the thread running run().
	 */
	protected byte[] m_sbuf = new byte[1024 * 80];

	/**
	 * Open target of an upload in progress, and its path. m_sfile is set back to null when the
	 * last piece is written, so any later CM_FileData is answered with tag 4.
	 */
	public FileOutputStream m_fout = null;
	public String m_sfile = null;
	/**
	 * Reused for every CM_FileData piece instead of being allocated each time.
	 */
	pt.TCM_FileData mTCM_fileData = new pt.TCM_FileData();
	pt.TSM_FileData mTSM_fileData = new pt.TSM_FileData();
	/**
	 * Last default program name and when it was accepted. A non-empty request within 500 ms of a
	 * non-empty one is dropped without a reply.
	 */
	private String mLastDefaultMcv = "";
	private long mLastDefaultMcvTick = 0;
	/**
	 * Separate buffer for program-list replies, which SendMcvList may build on a helper thread.
	 */
	private byte[] mBuf1 = new byte[1024 * 80];
	/**
	 * True while a program list is being built. A second request meanwhile is ignored.
	 */
	private boolean mIsSendMcvList = false;
	private int m_checkTimeCount = 0;
	public long m_lastshotTick = 0;
	/**
	 * State of the outgoing file transfer: the open input, its path, bytes already framed, total
	 * length, and the last piece number.
	 */
	private FileInputStream m_fin = null;
	private String m_sendFile = "";
	private long m_sendlen = 0;
	private long m_sendFileLen = 0;
	private int m_fno = 0;
	BufMgr mBufMgr = new BufMgr(82944);
	/**
	 * Files queued for sending to the peer. onFileSendEnd moves m_downloadIdx on and sends the
	 * next file into m_downloadDestDir until the list runs out.
	 */
	ArrayList<String> m_downloadList = new ArrayList<String>();
	int m_downloadIdx = -1;
	String m_downloadDestDir = "";
	/**
	 * Lock and flag for a screenshot in progress. While the flag is 1, a screenshot request inside
	 * a packet is refused with sendSmData(1, -1).
	 */
	Object crWaitPacket = new Object();
	private int m_isWaitScreenShot = 0;
	/**
	 * 2,048,000-byte read buffer for sendFileData, created on first use and then kept.
	 */
	byte[] buf = null;
	/**
	 * State of a CM_Packet being dispatched: the parsed outer header, the handle bytes copied from
	 * it, the dispatching thread, and a buffer for the SM_Packet wrapper that SendBuf writes
	 * before each reply.
	 */
	pt.TCM_Packet m_packetHead = new pt.TCM_Packet();
	private boolean m_InPacket = false;
	long m_packetThreadId = 0;
	byte[] m_packetSendBuf = new byte[1024 * 80];
	byte[] m_packetHandleBuf = null;
	boolean m_InPacketOtherThread = false;

	/**
	 * The current CM_SendDataBegin transfer. Its data array receives the following CM_SendData
	 * parts.
	 */
	protected pt.TCM_SendDataBegin m_sdata = null;

	/**
	 * Holds the SM_Data transfer being collected by onRecvSmData.
	 */
	TRecvSmData m_ledsmdata = new TRecvSmData();
	pt.TCM_NextData mCmNextData = null;
	pt.TSM_ComData mTSM_comData = new pt.TSM_ComData();
	TGtRect m_rt = new TGtRect();
	TGtRect mSelectFace = new TGtRect();

	/**
	 * Creates the helper threads but no socket. SetPPMode must select the peer transport before
	 * start(), otherwise run() reads nothing.
	 */
	public ClientThread() {
		m_nettype = -1;
		clientSocket = null;
		mSendThread = new SendThread();
		mProcDataThread = new ProcDataThread();
	}

	/**
	 * Caches both endpoint addresses up front. If getting the streams fails, the exception is only
	 * printed and in, out and mSendThread stay null.
	 */
	public ClientThread(Socket clientSocket, ServerThread serverThread) {
		m_nettype = 0;
		this.clientSocket = clientSocket;
		m_port = clientSocket.getPort();
		m_IP = clientSocket.getInetAddress().getHostAddress();
		m_LocalIP = clientSocket.getLocalAddress().getHostAddress();
		this.serverThread = serverThread;
		try {
			in = new DataInputStream(this.clientSocket.getInputStream());
			out = new DataOutputStream(this.clientSocket.getOutputStream());
			mSendThread = new SendThread();
		} catch (IOException e) {
			System.out.println("error:::::::::::::::::::::::" + e);
		}
		mProcDataThread = new ProcDataThread();
	}

	public void setClientListener(ClientListener lis) {
		this.mClientListener = lis;
	}

	/**
	 * Creates the shared connector on first use and drops it again if the library reports it did
	 * not initialise. It then initialises the connector with this device id and server. Port 0
	 * becomes 7781, an empty server becomes a built-in default, and otherwise the port is appended
	 * as host:port. Returns false when Initialize gives a negative error; m_nettype is already 1
	 * at that point.
	 */
	public boolean SetPPMode(String server, int port, String devid) {
		if (m_Cnnt == null) {
			m_Cnnt = new com.briletor.connect.android.pgJniConnect();
			System.out.println("new m_cnnt=" + m_Cnnt);
			if (com.briletor.connect.android.pgJniConnect.isInitOk() == false) {
				m_Cnnt = null;
				return false;
			}
		}
		m_nettype = 1;
		System.out.println("init 2.");
		if (port == 0) {
			port = 7781;
		}
		if (server == null || server.length() == 0) {
			// 默认的
			server = "relay.example:7781";
		} else {
			server += ":" + Integer.toString(port);
		}
		int ipProtocol = 0;
		int natProtocol = 0;
		int portIdleLow = 0;
		int portIdleHigh = 0;
		int portUdp = 0;
		int portTcp = 0;
		int portNbr = 0;
		int iErr = m_Cnnt.Initialize(0, "TEST", devid, server, "", "",
				ipProtocol, natProtocol, portIdleLow, portIdleHigh, portUdp,
				portTcp, portNbr);
		if (iErr < 0) {
			System.out.println("init fail " + iErr);
			return false;
		}
		return true;
	}

	/**
	 * Handles connector event codes, the same codes GetEvent returns in run(). Event 1 marks the
	 * session connected (state 2) and sends SM_TestNet at once. Events 2 and 5 close the session;
	 * 5 first sets state 3, but DevDisconnect then sets 0. Event 17 cleans up and nulls the static
	 * connector, which affects every connection. Event 6 only logs peer info. Data event 4 is read
	 * in run(), not here.
	 */
	public void OnPPEvent(int iEvent, int iSess, int iParam) {
		switch (iEvent) {
		case 16:
			System.out.println("login");
			break;
		case 1:
			m_ppstate = 2;
			m_iSessID = iSess;
			System.out.println("Connect OK sid=" + m_iSessID + " tid="
					+ this.getId());
			SendTestNet();
			break;
		case 2:
			System.out.println("close event sid=" + iSess + " tid="
					+ this.getId());
			// 关闭连接
			DevDisconnect();
			break;
		case 3:
			break;
		case 4:
			// 接受到数据
			break;
		case 18:
			Log.d("", "Server reply event");
			break;
		case 19:
			Log.d("", "Server notify event");
			break;
		case 17:
			Log.d("", "Logout event");
			System.out.println("log out !!");
			m_ppstate = 0;
			m_Cnnt.Cleanup();
			m_Cnnt = null;
			System.out.println("clear ");
			break;
		case 6:
			pgJniConnect.OutInfo info = m_Cnnt.new OutInfo();
			int iErr = m_Cnnt.Info(iSess, info);
			if (iErr == 0) {
				Log.d("", "Info event: Peer=" + info.sPeerID + ", AddrPub="
						+ info.sAddrPub + ", AddrPriv=" + info.sAddrPriv
						+ ", CnntType=" + info.iCnntType);
			} else {
				Log.d("", "Info event: failed, iErr=" + iErr);
			}
			break;
		case 5:
			m_ppstate = 3;
			System.out.println("Offline sid=" + iSess + " tid="
					+ this.getId());
			// 关闭连接
			DevDisconnect();
			break;
		default:
			break;
		}
	}

	int getNetType() {
		return m_nettype;
	}

	// 连接对方，仅用于pp方式
	boolean DevConnect(String sDest) {
		// Open only starts connecting: the state becomes 1, and the later event 1 moves it to 2. A
		// non-positive session id sets state 3. For TCP the method returns false and does nothing.
		if (m_nettype == 1) {
			// pp
			if (m_Cnnt == null) {
				System.out.println("bad cnnt");
				return false;
			}
			int iSess = m_Cnnt.Open(sDest);
			if (iSess > 0) {
				m_iSessID = iSess;
				m_ppstate = 1;
				System.out.println("Connecting ... sid="+ m_iSessID + " tid=" +this.getId());
				m_sListenID = sDest;
				return true;
			} else {
				m_ppstate = 3;
				System.out.println("Connect failed ." );
			}
			return false;
		}
		return false;
	}

	/**
	 * Closes the session only when both an id and the shared connector exist. It resets the state
	 * to 0 either way, so run()'s peer loop exits on its next pass.
	 */
	private void DevDisconnect() {
		System.out.println("do disconnect sid=" + m_iSessID +" tid=" +this.getId() );
		if (m_iSessID != 0) {
			if (m_Cnnt != null) {
				System.out.println("do disconnect:" + m_iSessID);
				m_Cnnt.Close(m_iSessID);
				m_iSessID = 0;
			}
		}
		m_ppstate = 0;
		System.out.println("close end." );
	}

	// 接受一个组完整的数据：若没有收到包长的数据则返回0，否则是接受了多少数据
	int RecvByLen(byte[] buf, int buf_pos, int len) throws IOException {
		// Loops until len bytes have arrived at buf_pos. A read of 0 stops early and returns the
		// partial count; a negative read returns that error code and discards what was read. Peer
		// codes -5 and -8 also stop early but keep the partial count, so they are not errors.
		// Example: len 4 read as 3 then 1 returns 4; 3 then 0 returns 3.
		int sum = 0;
		while (true) {
			int ilen = 0;

			if (m_nettype == 0) {
				// tcp
				ilen = in.read(buf, buf_pos + sum, len - sum);
			} else if (m_nettype == 1) {
				ilen = m_Cnnt.ReadBuf(m_iSessID, buf, buf_pos + sum, len - sum);
				// / pp
				if (ilen == -5 || ilen == -8) {
					break;
				}
			}

			// The error code replaces the running sum, so the caller sees the error even after a
			// partial read.
			if (ilen < 0) {
				sum = ilen;
				break;
			}

			if (ilen == 0) {
				// 无网络交互
				break;
			}
			sum += ilen;
			if (sum >= len) {
				break;
			}
		}
		return sum;
	}

	// 接受数据
	int Recv(byte[] buf, int buf_pos, int len) throws IOException {
		// Single read with no loop, so it may return fewer than len bytes. An m_nettype other than
		// 0 or 1 returns 0.
		int rlen = 0;
		if (m_nettype == 0) {
			rlen = in.read(buf, buf_pos, len);
		} else if (m_nettype == 1) {
			rlen = m_Cnnt.ReadBuf(m_iSessID, buf, buf_pos, len);
		}
		return rlen;
	}

	/**
	 * Sends one frame, first writing any wrapper the current dispatch needs. During a user command
	 * it sends an SM_UserCmd header whose length covers the header plus buflen. During a packet it
	 * sends an SM_Packet header with the saved handle. Both can apply, giving user-command header,
	 * packet header, then the frame.
	 */
	void SendBuf(byte[] buf, int buf_pos, int buflen) {
		if (m_InRecvUserCmd) {
			pt.TSM_UserCmd smusrcmd = new pt.TSM_UserCmd();
			smusrcmd.head.cmd = pt.SM_UserCmd;
			smusrcmd.head.len = pt.TSM_UserCmd.length() + buflen;
			smusrcmd.tag = m_RecvCmdTag;
			// Copies 40 handle bytes, the same count OnRecvUserCmd saved.
			for (int i = 0; i < 10 * 4; i++) {
				smusrcmd.handle[i] = m_RecvCmdHandle[i];
			}
			smusrcmd.buflen = buflen;
			smusrcmd.CopyToBuf_C(m_UserCmdBuf, 0);
			SendBuf0(m_UserCmdBuf, 0, pt.TSM_UserCmd.length());
		}
		// Packet wrapping applies on the thread that set the packet state. It applies on other
		// threads only while a screenshot or queued send has set m_InPacketOtherThread.
		if ((m_InPacket && Thread.currentThread().getId() == m_packetThreadId)
				|| (m_InPacketOtherThread && Thread.currentThread().getId() != m_packetThreadId)) {
			pt.TSM_Packet sm = new pt.TSM_Packet();
			sm.head.cmd = pt.SM_Packet;
			sm.headlen = sm.length();
			// Source and target are swapped so the reply goes back to the sender.
			sm.toObj = m_packetHead.fromObj;
			sm.fromObj = m_packetHead.toObj;
			sa.ps("send packet ");
			sm.headlen = sm.length();
			sm.handlelen = m_packetHead.handlelen;
			sm.infolen = 0;
			sm.infotype = 0;
			sm.datatype = 1;
			sm.datalen = buflen;
			sm.head.len = sm.getPacketLen();
			// If the header does not serialise to exactly headlen bytes, nothing is sent, not even
			// the plain frame.
			if (sm.CopyToBuf_C(m_packetSendBuf, 0) != sm.headlen) {
				return;
			}
			if (sm.handlelen > 0) {
				System.arraycopy(m_packetHandleBuf, 0, m_packetSendBuf, sm.headlen, sm.handlelen);
			}
			// getFirstLen is the offset of the wrapped frame. With infolen 0 that is header plus
			// handle, and the frame follows as a separate write.
			SendBuf0(m_packetSendBuf, 0, sm.getFirstLen());
		}
		SendBuf0(buf, buf_pos, buflen);
	}

	/**
	 * Frames sent from the Android main thread are copied into SendThread's queue, which keeps
	 * socket writes off that thread; other threads write directly. Main-thread sends are dropped
	 * once Close has nulled mSendThread.
	 */
	void SendBuf0(byte[] buf, int buf_pos, int buflen) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// 主线程中交给发送线程
			if (mSendThread == null) {
				return;
			}
			mSendThread.sendPacket(buf, buf_pos, buflen);
		} else {
			SendBuf1(buf, buf_pos, buflen);
		}
	}

	/**
	 * TCP write errors are printed and not passed back to the caller. The result of the peer-mode
	 * write is not checked.
	 */
	void SendBuf1(byte[] buf, int buf_pos, int buflen) {
		synchronized (crsend) {
			if (m_nettype == 0) {
				try {
					if (out != null) {
						out.write(buf, buf_pos, buflen);
					}
				} catch (Exception e) {
					System.out.println("send fail");
					e.printStackTrace();
				}
			} else if (m_nettype == 1) {
				if (m_Cnnt != null) {
					m_Cnnt.WriteBuf(m_iSessID, buf, buf_pos, buflen);
				}
			}
		}
	}

	// 主循环
	@Override
	public void run() {
		// Runs for the whole life of the connection. It records its thread id, starts the helpers,
		// optionally logs in to the home server, notifies the listener, then reads frames until
		// isStop, an error or a disconnect. Every exit path reaches Close in the finally block.
		setName("client");
		m_tid = Thread.currentThread().getId();
		System.out.println("d7: start tid " + m_tid);
		// Started before any frame is read, so main-thread replies queued by handlers always have
		// a consumer.
		mSendThread.start();
		mProcDataThread.start();

		int buf_pos = 0;
		// Same size as the send buffers. A TCP frame declaring more than buf.length is rejected
		// with err 2.
		int recv_maxlen = 81920; // 最大接受缓存
		int datalen = 0;
		byte[] buf = new byte[recv_maxlen];
		int err = 0;
		m_dwLastRecvTick = new Date().getTime();
		m_loginstate = 0;
		
		// A home connection of home type 1 sends its login before reading anything.
		// OnRecvSmLedLogin later sets m_loginstate to 2 or 3.
		if (m_IsHomeConnect && McSvrActivity.m_HomeType==1) {
			m_loginstate = 1;
			SendLedLogin();
		}
		
		if (mClientListener != null) {
			mClientListener.onStart(this);
		}

		try {
			try {
				isrun = true;
				if (m_nettype == 0) {
					while (isStop == false) {
						dd++;
						// Reads the 4-byte length prefix first. A result of 0 loops again, and a
						// negative one ends with err 1.
						datalen = RecvByLen(buf, 0, 4);
						if (isStop) {
							// 需要关闭 此线程
							System.out.println("d7: stop.");
							break;
						}					
						// Every completed read, even an empty one, refreshes the liveness time
						// that IsConnect checks.
						m_dwLastRecvTick = new Date().getTime();
						if (datalen == 0) {
							continue;
						}
						if (datalen < 0) {
							err = 1;
							break;
						}
						if (clientSocket == null) {
							err = 5;
							break;
						}
						// The length includes the prefix itself, so at least 8 bytes are needed
						// for the length and command words. Example: a prefix of 24 reads 20 more
						// bytes into buf[4..23], and OnRecv gets the 24-byte frame at offset 0.
						datalen = pt.buf2int(buf);
						if (datalen < 8 || datalen > buf.length) {
							sa.ps("ERR recv datalen=" + datalen);
							err = 2;
							break;
						}
						// Zero or a negative count means the body never arrived, and the
						// connection ends with err 3.
						if (RecvByLen(buf, 4, datalen - 4) <= 0) {
							err = 3;
							break;
						}
						OnRecv(buf, 0, datalen);
					}
				} else if (m_nettype == 1) {
					// Peer mode polls events instead of blocking. Bytes can arrive split or as
					// several frames at once, so buf_pos keeps any incomplete tail between events.
					buf_pos = 0;
					while (isStop == false) {
						dd++;
						// State 1 (connecting) stays in the loop so the connect event can still
						// arrive.
						if (m_ppstate == 0 || m_Cnnt == null || m_ppstate == 3) {
							// 是断开的，无需处理，直接退出
							System.out.println("found disconnect tid="+Thread.currentThread().getId());
							break;
						}
						int iEvent = m_Cnnt.GetEvent(); // /查看是否有事件
						if (isStop) {
							// 需要关闭 此线程
							System.out.println("d7: stop.");
							break;
						}
						// No event: sleep 20 ms and poll again.
						if (iEvent <= 0) {
							try {
								Thread.currentThread();
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// Every event first goes through OnPPEvent, so a connect, close or logout
						// changes m_ppstate before the data check below.
						OnPPEvent(iEvent, m_iSessID, 0);
						if (m_ppstate == 2) {
							int recvlenb = 0;
							// Only event 4 reads data, appending after the kept tail up to the
							// buffer end. Other events in state 2 leave recvlenb at 0 and only
							// refresh the liveness time.
							if (iEvent == 4) {
								recvlenb = RecvByLen(buf, buf_pos, recv_maxlen - buf_pos);
							}
							m_dwLastRecvTick = new Date().getTime();
							if (recvlenb == 0) {
								continue;
							}
							if (recvlenb < 0) {
								System.out.println("recv err:" + recvlenb);
								err = 1;
								break;
							}
							// Framing pass over the kept tail plus the new bytes. Example: a
							// 10-byte tail and 50 new bytes give buflen 60; frames of 24 and 30
							// bytes are dispatched, and the last 6 bytes move to the front with
							// buf_pos 6.
							int buflen = recvlenb + buf_pos;
							buf_pos = 0; // 一切的开始
							datalen = 0;
							while (buf_pos < buflen) {

								datalen = pt.buf2int(buf, buf_pos);
								// A bad length sets err 2, which ends the connection below.
								// Nothing tries to resynchronise.
								if (datalen < 8 || datalen > buf.length) {
									err = 2;
									break;
								}
								int nextpos = buf_pos + datalen;
								if (nextpos > buflen) {
									break; // 包不完整，等待后续数据
								}
								//合并起来处理
								OnRecv(buf, buf_pos, datalen);
								buf_pos = nextpos; // 移动。有可能是粘包。
							}

							// / 1.检测断包
							if (err != 0) {
								break;
							}

							// / 2.缓存整合
							if (buf_pos < buflen) {
								int des_pos = 0;
								int len = buflen - buf_pos;
								System.arraycopy(buf, buf_pos, buf, des_pos, len);
								buf_pos = len;
							} else {
								buf_pos = 0;
							}
						}
					}
				}
				// err 1 is a read error, 2 a bad frame length, 3 a short body, 5 a missing socket.
				// Only these call onError; a plain stop or peer disconnect leaves err 0 and goes
				// straight to Close.
				if (err != 0) {
					System.out.println("err:" + err + " isstop:"
							+ (isStop ? "true" : "false"));
					onError();
				}
			} catch (Exception e) {
				System.out.println("exception err:" + err);
				e.printStackTrace();
				onError();
			}
		} finally {
			// isrun is cleared before Close, so Stop(timeout), which polls IsRuning, can return
			// true while Close is still running.
			isrun = false;
			System.out.println("====================client exit! err:"+err+"  tid:"+Thread.currentThread().getId()); // 客户端退出了。
			Close();
		}
	}

	/**
	 * True from the start of the read loop until the finally block. It is false before run() gets
	 * that far.
	 */
	public boolean IsRuning()
	{
		return isrun;
	}

	/**
	 * Only closes the transport. run() then notices a read error or the peer state change and does
	 * the full Close.
	 */
	public void closeSocket() {
		sa.dbg("----close client sock!!!------------");
		if (m_nettype == 0) {
			try {
				if (clientSocket != null)
					clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (m_nettype == 1) {
			System.out.println("closesocket sid=" + m_iSessID
					+ " tid=" + getId());
			DevDisconnect();
		}
	}

	/**
	 * Asks the thread to stop without waiting.
	 */
	public void Stop() {
		Stop(0);
	}
	
	public int getCloseThreadCount(){
		return m_closethreadCount;	
	}

	/**
	 * Sets isStop and interrupts the thread. A blocking TCP socket read is not woken by
	 * interrupt(), so the loop may only see isStop after the next frame or a socket close. With a
	 * timeout it checks about every 10 ms and counts c*20 against the timeout. Example: timeout
	 * 200 gives at most 10 checks. Returns false if the thread is still running.
	 */
	public boolean Stop(int timeout) {
		m_closethreadCount ++;
		this.isStop = true;
		this.interrupt();
		System.out.println("stop tid " + this.getId());
		if (timeout > 0) {
			int c = 0;
			while (c * 20 < timeout) {
				c += 1;
				if (!IsRuning()) {
					return true;
				}
				try {
					ClientThread.currentThread().sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (IsRuning()) {
					System.out.println("d7: stop thread failed tid="
								+ this.getId());
				return false;
			} else
				return true;
		}
    	return true;   	
    }   
    
    /**
     * Only releases registrations. The thread itself exits through run()'s finally block, which
     * calls Close.
     */
    public void onError()
    {
    	release();
    }
    
	/**
	 * Tests the transport first: a peer link must be in state 2, and a TCP socket must be
	 * connected and not closed. Host and home links must also have received data recently: within
	 * 20 s, 80 s in peer mode, or 120 s with a mobile link or network-delay setting, plus 5 s
	 * grace. Example: 30 s of silence on a TCP host link fails (30 > 25). On timeout, a socket
	 * connection is closed here on the caller's thread.
	 */
	public boolean IsConnect() {
		// 不同网络连接表现的结果不一样，TCP连接用isConnected, P2P连接只能用心跳包标识
		try {
			if (m_nettype ==1 ){
				if(m_ppstate != 2) return false;
			}
			if (m_nettype == 0) {
				boolean conn = clientSocket != null
						&& clientSocket.isConnected()
						&& clientSocket.isClosed() == false;
				if (conn == false)
					return false;
			}
			long time = new java.util.Date().getTime();
			if (m_IsHostConnect || m_IsHomeConnect) {			
				long dt = time - m_dwLastRecvTick;
				int interval =  20 * 1000; //20s
				if(m_nettype == 1){//p2p connect
					interval = 80*1000; 
				}	
				if(McSvrActivity.m_3gType != 0){ //手机连接时
					interval = 120*1000; 
				}
				if(McSvrActivity.m_netdelay != 0){ 
					interval = 120*1000; 
				}
					
				// A tick of 0 means run() has not started, so it never counts as a timeout.
				if (m_dwLastRecvTick > 0 && (dt) > interval +  5*1000) {
					if ((m_foundcount %500) == 0) {
						System.out.println("--found disconnect to MC100 Center !!! "+m_foundcount);
					}
					if (clientSocket != null)
						Close();
					m_foundcount++;
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("is conn err");
			return false;
		}
		// A successful check resets the failure counter, so the next failure is printed again.
		m_foundcount = 0;
		return true;
	}

	
	/**
	 * Drops every global reference to this connection and removes it from the server's client
	 * list, or tells the activity when there is no server. It also closes any half-written upload
	 * and the UDP video socket. On an error path it runs twice, once from onError and once from
	 * Close.
	 */
	public void release() {// when close!!!
		synchronized (this) { // 清除指针记录
			if (MgrUpdate.m_UpdateClient == this) {
				MgrUpdate.m_UpdateClient = null;
			}
			if (McSvrActivity.m_mcvSvr.mTcpCmdClient == this) {
				McSvrActivity.m_mcvSvr.mTcpCmdClient = null;
			}
			if (McSvrActivity.m_mcvSvr.m_sameClient == this) {
				McSvrActivity.m_mcvSvr.m_sameClient = null;
			}
			if (McSvrActivity.m_clientWaitV6k == this)
				McSvrActivity.m_clientWaitV6k = null;
			if (McSvrActivity.m_clientWaitShot == this)
				McSvrActivity.m_clientWaitShot = null;
			System.out.println("client is closed!");
			if (mTestOutBmp != null) {
				if(g.getPlayer() != null)g.getPlayer().setDrawMcnet(null);
				mTestOutBmp.recycle();
				mTestOutBmp = null;
			}
			m_ppstate = 0;
			if(serverThread!=null)
			{
				synchronized (serverThread.clients) {					
					serverThread.clients.remove(this);			
				}
			}else
			{
				McSvrActivity.OnDisconnectClient(this);
			}
			
			if(m_fout != null){
				try {
					m_fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_fout = null;
			}
			if (m_ds != null) {
				m_ds.close();
				m_ds = null;
			}
		}

	}

	/**
	 * isClosing blocks re-entry. release runs, the helper threads are told to stop, the socket and
	 * streams are closed, and any peer session is closed. isClosing is cleared at the end, so a
	 * later Close runs again.
	 */
	public void Close() {
		if (isClosing) {
			return;
		}
		sa.ps("do close sock !" + m_IP);
		isClosing = true;
		release();
		if (mSendThread != null) {
			mSendThread.Stop();
			mSendThread = null;
		}
		if (mProcDataThread != null) {
			mProcDataThread.Stop();
			mProcDataThread = null;
		}
		// Closing the socket makes a read blocked in run() fail, which lets the reading thread
		// leave its loop.
		if (clientSocket != null) {
			try {
				if (clientSocket.isConnected()) {
				}
				clientSocket.close();
				clientSocket = null;
				System.out.println("LED:关闭连接");

				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				in = null;
				out = null;
				isClosing = false;
			} catch (IOException e) {
				System.out.println("...close error ");
				e.printStackTrace();
			}
		}
		
		if (m_nettype == 1) {
			isClosing = true;
			if (m_Cnnt != null) {
				System.out.println("Close! sid=" + m_iSessID
						+ " tid=" + getId() + " clear m_cnnt=" + m_Cnnt);
				DevDisconnect();
			}
		}
		isClosing = false;

	}

	/**
	 * Only used for log text. Unknown codes come back as their decimal number, and 357 and 6101
	 * are matched as literal values.
	 */
	public String getCmdName(int nCmd) {
		switch (nCmd) {
		case pt.CM_GetTime:
			return "CM_GetTime";
		case pt.CM_SetTime:
			return "CM_SetTime";
		case pt.CM_Hello :
			return "CM_Hello";
		case pt.CM_BeginFile :
			return "CM_BeginFile";
		case pt.CM_FileData:
			return "CM_FileData";
		case pt.CM_DefaultMcv :
			return "CM_DefaultMcv";
		case pt.CM_FontScale :
			return "CM_FontScale";
		case pt.CM_SetWifi :
			return "CM_SetWifi";
		case pt.CM_GetScreenSize :
			return "CM_GetScreenSize";
		case pt.CM_SetScreenSize :
			return "CM_SetScreenSize";
		case pt.CM_SetMcv :
			return "CM_SetMcv";
		case pt.CM_GetMcvList :
			return "this.OnRecvMcvList";
		case pt.CM_DelMcv :
			return "this.OnRecvDelMcv";
		case pt.CM_GetAdmin :
			return "CM_GetAdmin";
		case pt.CM_SetAdmin :
			return "CM_SetAdmin";
		case pt.CM_TestLed :
			return "CM_TestLed";
		case pt.CM_SetLedName :
			return "CM_SetLedName";
		case pt.CM_SetSvrAddr :
			return "CM_SetSvrAddr";
		case pt.CM_SvrMsg :
			return "CM_SvrMsg";
		case pt.CM_TestNet :
			return "CM_TestNet";
		case pt.CM_LedConfig :
			return "CM_LedConfig";
		case pt.CM_GetLedConfig :
			return "CM_GetLedConfig";
		case pt.CM_CardSet :
			return "CM_CardSet";
		case pt.CM_GetCardSet :
			return "CM_GetCardSet";
		case pt.CM_Debug :
			return "CM_Debug";
		case pt.CM_VideoNetCmd :
			return "CM_VideoNetCmd";
		case pt.CM_VideoNetData:
			return "CM_VideoData";
		case pt.CM_SetMcid:
			return "CM_SetMcid";
		case pt.CM_GridData:
			return "CM_GridData";
		case pt.CM_GridClear:
			return "CM_GridClear";
		case pt.CM_GridAddRow:
			return "CM_GridAddRow";
		case pt.CM_MessageBox:
			return "CM_MessageBox";
		case pt.CM_SetImageBox:
			return "CM_SetImageBox";
		case pt.CM_SetTexts:
			return "CM_SetTexts";
		case pt.CM_CheckMcv:
			return "CM_CheckMcv";
		case pt.CM_SetVideoBox:
			return "CM_SetVideoBox";
		case pt.CM_DelUserFile:
			return "CM_DelUserFile";
		case pt.CM_HdmiIn :
			return "CM_HdmiIn";
		case pt.CM_TmpText :
			return "CM_TmpText";
		case pt.CM_BeginCheckTime:
			return "CM_BeginCheckTime";
		case pt.CM_CheckTime:
			return "CM_CheckTime";
		case pt.CM_AdbCmd:
			return "CM_AdbCmd";
		case pt.CM_GetMac:
			return "CM_GetMac";
		case pt.CM_UserCmd:
			return "CM_UserCmd";
		case pt.CM_Cmd:
			return "CM_Cmd";
		case pt.CM_McvShot:
			return "CM_McvShot";
		case pt.CM_McvPlayState:
			return "CM_McvPlayState";
		case pt.CM_Relay:
			return "CM_Relay";
		case pt.CM_FTP:
			return "CM_FTP";
		case pt.CM_FTPState:
			return "CM_FTPState";
		case pt.CM_SetWifiAP:
			return "CM_SetWifiAP";
		case pt.CM_SetPlayUSB:
			return "CM_SetPlayUSB";
		case pt.CM_GetPlayUSB:
			return "CM_GetPlayUSB";
		case 357:
			return "CM_LedPwd";
		case 6101:
			return "CM_SmLedLogin";
		case pt.SM_McvTotal:
			return "CM_SmMcvTotal";
		default:
			return nCmd + "";
		}
	}

	/**
	 * data[start..start+count) is one whole frame. The word at start+4 holds the command in its
	 * low 16 bits, and the body starts at start+8, which is the offset every handler receives.
	 * count is the full frame length, not the body length. OnRecvUserCmd and OnRecvPacket also
	 * call this for frames wrapped inside theirs.
	 */
	public void OnRecv(byte[] data, int start, int count) {
		int nlen = pt.buf2int(data, start + 4);
		int nCmd = nlen & 0x0000FFFF;
		// without a valid password only a few commands are accepted
		if (IsPwdOk() || nCmd == 320
				|| nCmd == 357
				|| nCmd == 315
				|| nCmd == 382
				|| nCmd == 380
				|| nCmd == 384
				|| nCmd == 322
				|| nCmd == 325) {
		} else {
			// Without the password, only the listed commands, including 357 for the password
			// itself, get through. Anything else gets a password reply with op 0 and result 2,
			// plus a text prompt, and is dropped.
			SendLedPwd(2);
			sa.ps("cmd=%d found error PWD !!!! ",nCmd );
			SendSvrMsg(
					en2("请先输入操作密码",
							"Input login password !"), 0);

			return;
		}

		// Bit 0 of the log mode turns on per-command logging, leaving out the frequent heartbeat,
		// transfer and data commands.
		if ((McSvrActivity.m_logmode & 1) != 0
				&& nCmd != pt.CM_TestNet
				&& nCmd != 357
				&& nCmd != pt.CM_TestLed
				&& nCmd != pt.CM_FileData
				&& nCmd != pt.SM_FileData2
				&& nCmd != pt.CM_Data) {
			sa.ps("cmd=" + nCmd);
		}
		// p is the body start. Handlers read their fields from there and get count unchanged.
		int p = start + 8;
		switch (nCmd) {
		case pt.CM_Hello:
			OnRecvHello(data, p, count);
			break;
		case pt.CM_BeginFile:// 开始接收文件 start
			OnRecvBeginFile(data, p, count);
			break;
		case pt.CM_FileData:// 接收文件数据
			OnRecvFileData(data, p, count);
			break;
		case pt.CM_DefaultMcv:
			OnRecvDefaultMcv(data, p, count);
			break;
		case pt.CM_FontScale:
			OnRecvFontScale(data, p, count);
			break;
		case pt.CM_SetWifi:
			OnRecvSetWifi(data, p, count);
			break;
		case pt.CM_SetWifiAP:
			OnRecvSetWifiAP(data, p, count);
			break;
		case pt.CM_SetPlayUSB:
			OnRecvSetPlayUSB(data, p, count);
			break;
		case pt.CM_GetPlayUSB:
			OnRecvGetPlayUSB(data, p, count);
			break;
		case pt.CM_SetMcid:
			OnRecvSetMcid(data, p, count);
			break;

		case pt.CM_GetScreenSize:
			OnRecvGetScreenSize(data, p, count);
			break;
		case pt.CM_CheckFont:
			OnRecvCheckFont(data, p, count);
			break;
		case pt.CM_SetScreenSize:
			OnRecvSetScreenSize(data, p, count);
			break;
		case pt.CM_SetMcv:
			OnRecvSetMcv(data, p, count);
			break;
		case pt.CM_CheckMcv:
			OnRecvCheckMcv(data, p, count);
			break;
		case pt.CM_GetMcvList:
			OnRecvMcvList(data, p, count);
			break;
		case pt.CM_DelMcv:
			OnRecvDelMcv(data, p, count);
			break;
		case pt.CM_GetAdmin:
			OnRecvGetAdmin(data, p, count);
			break;
		case pt.CM_SetAdmin:
			OnRecvSetAdmin(data, p, count);
			break;
		case pt.CM_TestLed:
			OnRecvTestLed(data, p, count);
			break;
		case pt.CM_SetLedName:
			OnRecvSetLedName(data, p, count);
			break;
		case pt.CM_SetSvrAddr:
			OnRecvSetSvrAddr(data, p, count);
			break;
		case pt.CM_SvrMsg:
			OnRecvSvrMsg(data, p, count);
			break;
		case pt.CM_TestNet:
			OnRecvTestNet(data, p, count);
			break;
		case pt.CM_Debug:
			OnRecvDebug(data, p, count);
			break;
		case pt.CM_VideoNetCmd:
			OnRecvVideoNetCmd(data, p, count);
			break;
		case pt.CM_VideoNetData:
			OnRecvVideoData(data, p, count);
			break;
		case pt.CM_HdmiIn:
			OnRecvHdmiIn(data, p, count);
			break;
		case pt.CM_GetLedConfig:
			OnRecvGetLedConfig(data, p, count);
			break;
		case pt.CM_GetCardSet:
			OnRecvGetCardSet(data, p, count);
			break;
		case pt.CM_LedConfig:
			OnRecvLedConfig(data, p, count);
			break;
		case pt.CM_CardSet:
			OnRecvCardSet(data, p, count);
			break;
		case pt.CM_GetTime:
			OnRecvGetTime(data, p, count);
			break;
		case pt.CM_SetTime:
			OnRecvSetTime(data, p, count);
			break;
		case pt.CM_AdbCmd:
			OnRecvAdbCmd(data, p, count);
			break;
		case pt.CM_GetMac:
			OnRecvGetMac(data, p, count);
			break;
		case pt.CM_Cmd:
			OnRecvCmd(data, p, count);
			break;
		case pt.CM_Relay:
			OnRecvRelay(data, p, count);
			break;
		case pt.CM_McvPlayState:
			OnRecvMcvPlayState(data, p, count);
			break;
		case pt.CM_FTP:
			OnRecvFTP(data, p, count);
			break;
		case pt.CM_FTPState:
			OnRecvFTPState(data, p, count);
			break;
		case pt.CM_TmpText:
			OnRecvTmpText(data, p, count);
			break;
		case pt.CM_BeginCheckTime:
			OnRecvBeginCheckTime(data, p, count);
			break;
		case pt.CM_CheckTime:
			OnRecvCheckTime(data, p, count);
			break;
		case pt.CM_DelUserFile:
			OnRecvDelUserFile(data, p, count);
			break;
		case pt.CM_GridData:
			OnRecvGridData(data, p, count);
			break;
		case pt.CM_GridClear:
			OnRecvGridClear(data, p, count);
			break;
		case pt.CM_GridAddRow:
			OnRecvGridAddRow(data, p, count);
			break;
		case pt.CM_MessageBox:
			OnRecvMessageBox(data, p, count);
			break;
		case pt.CM_SetImageBox:
			OnRecvSetImageBox(data, p, count);
			break;
		case pt.CM_SetTexts:
			OnRecvSetTexts(data, p, count);
			break;
		case pt.CM_SetVideoBox:
			OnRecvSetVideoBox(data, p, count);
			break;
		case pt.CM_UserCmd:
			OnRecvUserCmd(data ,p , count);
			break;
		case pt.CM_McvShot:
			OnRecvMcvShot(data, p, count);
			break;
		case pt.CM_TestMsg:
			OnRecvTestMsg(data, p, count);
			break;
		case 357:
			OnRecvLedPwd(data, p, count);
			break;
		case pt.CM_McBoxSetParam:
			OnRecvSetParam(data, p, count);
			break;
		case pt.CM_SetCode:
			OnRecvSetCode(data, p, count);
			break;
		case pt.CM_FtpGetSts:
			OnRecvFtpGetSts(data, p, count);
			break;
		case pt.CM_FtpSetSts:
			OnRecvFtpSetSts(data, p, count);
			break;
		case pt.CM_FtpSetRoom:
			OnRecvFtpSetRoom(data, p, count);
			break;
		case pt.CM_FtpShareMedia:
			OnRecvFtpShareMedia(data, p, count);
			break;
		case pt.CM_FtpTask:
			OnRecvFtpTask(data, p, count);
			break;
		case pt.CM_DownloadMcv:
			OnRecvDownloadMcv(data, p, count);
			break;
		case pt.SM_BeginFile2:
			OnRecvSmBeginFile(data, p, count);
			break;
		case pt.SM_FileData2:
			OnRecvSmFileData(data, p, count);
			break;
		case pt.SM_Data:
			OnRecvSmData(data, p, count);
			break;
		case 6101:
			OnRecvSmLedLogin(data, p, count);
			break;
		case pt.SM_McvTotal:
			OnRecvSmMcvTotal(data, p, count);
			break;
		case pt.CM_SetVout:
			OnRecvSetVout(data, p, count);
			break;
		case pt.CM_GetV2Port:
			OnRecvGetV2Port(data, p, count);
			break;
		case pt.CM_SetV2Port:
			OnRecvSetV2Port(data, p, count);
			break;
		case pt.CM_Packet:
			OnRecvPacket(data, p, count);
			break;
		case pt.CM_DownloadFile:
			OnRecvDownloadFile(data, p, count);
			break;
		case pt.CM_DownFile:
			OnRecvDownFile(data, p, count);
			break;
		case pt.CM_GetMcvWin:
			OnRecvGetMcvWin(data, p, count);
			break;
		case pt.CM_SetMcvWin:
			OnRecvSetMcvWin(data, p, count);
			break;
		case pt.CM_Data:
			OnRecvData(data, p, count);
			break;
		case pt.CM_SendDataBegin:
			OnRecvSendDataBegin(data, p, count);
			break;
		case pt.CM_SendData:
			OnRecvSendData(data, p, count);
			break;
		case pt.CM_SyncPos:
			OnRecvSyncPos(data, p, count);
			break;
		case pt.CM_SyncCmd:
			OnRecvSyncCmd(data, p, count);
			break;
		case pt.CM_SameGroup:
			OnRecvSameGroup(data, p, count);
			break;
		case pt.CM_SameMode:
			OnRecvSameMode(data, p, count);
			break;
		case pt.CM_ClientInfo:
			OnRecvClientInfo(data, p, count);
			break;
		case pt.CM_BindSet:
			OnRecvBindSet(data, p, count);
			break;
		case pt.CM_RotSet:
			OnRecvRotSet(data, p, count);
			break;
		case pt.CM_GetNetInfo:
			OnRecvGetNetInfo(data, p, count);
			break;
		case pt.CM_StopMcv:
			OnRecvStopMcv(data, p, count);
			break;
		case pt.CM_GetRunTime:
			OnRecvGetRunTime(data, p, count);
			break;
		case pt.CM_YXDebug:
			OnRecvYXDebug(data, p, count);
			break;
		case pt.CM_SyncCopyMcv:
			OnRecvSyncCopyMcv(data, p, count);
			break;
		case pt.CM_ComData:
			OnRecvComData(data, p, count);
			break;
		case pt.CM_McBoxGetLook:
			OnRecvGetLook(data, p, count);
			break;
		case pt.CM_McBoxSetLook:
			OnRecvSetLook(data, p, count);
			break;
		case pt.CM_McBoxGetColor:
			OnRecvGetColor(data, p, count);
			break;
		case pt.CM_McBoxSetColor:
			OnRecvSetColor(data, p, count);
			break;
		case pt.CM_McBoxGetModel:
			OnRecvGetModel(data, p, count);
			break;
		case pt.CM_McBoxSetModel:
			OnRecvSetModel(data, p, count);
			break;
		case pt.CM_McBoxTestOut:
			OnRecvTestOut(data, p, count);
			break;
		case pt.CM_PortSet:
			OnRecvPortSet(data, p, count);
			break;
		case pt.CM_GetPortSet:
			OnRecvGetPortSet(data, p, count);
			break;
		case 510:
			OnRecvSetLockPlay(data, p, count);
			break;
		case 512:
			OnRecvGetLockPlay(data, p, count);
			break;
		case pt.CM_GetCardTypeV6k:
			OnRecvGetCardTypeV6k(data, p, count);
			break;
		case pt.CM_TcpCmd:
			OnRecvTcpCmd(data, p, count);
			break;
		case sync.CM_SyncCopyDir:
			// Sync-copy frames go to the player's copy manager with the raw body. They are dropped
			// silently when no player exists.
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSyncCopyDir(data,
						p, m_IP);
			}
			break;
		case sync.CM_SyncCopyFileBegin:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSyncCopyFileBegin(
						data, p);
			}
			break;
		case sync.CM_SyncCopyFileData:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSyncCopyFileData(
						data, p);
			}
			break;
		case sync.SM_SyncCopyDir:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSmSyncCopyDir(data, p);
			}
			break;
		case sync.SM_SyncCopyFileBegin:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSmSyncCopyFileBegin(
						data, p);	
			}
			break;
		case sync.SM_SyncCopyFileData:
			if (McSvrActivity.getPlayer() != null) {
				McSvrActivity.getPlayer().mSyncCopyMgr.onRecvSmSyncCopyFileData(
						data, p);
			}
			break;
		// Unknown commands are ignored and get no reply.
		default:
			break;
		}
	}

// 客户端连接线程：处理文件上传、默认节目、WiFi设置、字体缩放、握手、测试和客户端信息等消息

	
	public void OnRecvBeginFile(byte[] buf,int offset,int buflen) 
	{
		//收到上传
		pt.TSM_BeginFile mSM_BeginFile=new pt.TSM_BeginFile();
		
		// Starts an upload. The body holds a 200-character path field (400 bytes), a 400-byte
		// name, the total size, a piece number that is skipped, and datalen bytes of first-piece
		// data. The reply tag is 0 ok, 2 directory not creatable, 3 not enough disk space, 4 bad
		// data or write failure, 5 a same-size file already exists.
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

			// Free space is sampled once and used by both disk checks. A path starting with '/' is
			// used as is; anything else goes under McSvrActivity.mcpath.
			long availableSize = McSvrActivity.getAvailaleSize();
			//1.建目录
			String sdir;
			//如果指定了绝对路径，则保存到绝对目录
			if(path.length()>0 && path.charAt(0)=='/'){
				sdir = path;
			}else{
				sdir = McSvrActivity.mcpath + "/" +path;
			}

			// Rejects a first piece that would run past the end of the receive buffer.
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
					// Any upload left open by an earlier CM_BeginFile is closed and abandoned.
					if(m_fout!=null){
						m_fout.close();
						m_fout = null;
					}
					
					m_sfile = sdir  + "/" + name; 
	
					// Names under Media/ or media/ lose those 6 characters and go to the default
					// media directory instead of sdir.
					if(name.startsWith("Media/") || name.startsWith("media/")  ){	//媒体文件存到默认媒体目录
						String filename = name.substring(6);
						m_sfile = McFileUtils.getDefaultMediaPath() + filename;
					}
					m_destDir = path;
	
					//如果收到空的文件,则检查下是否有同名文件	
					if(datalen==0){
						// An empty first piece is a probe. No file is opened; the reply only says
						// whether to send and whether space is enough, and CM_FileData piece 1
						// creates the file later. A new file needs size plus 1,000,000 bytes free.
						if(McFileUtils.IsExists(m_sfile)){
							boolean isExists = true;
							FileInputStream fin = new FileInputStream(m_sfile);
							int filelen = fin.available();
							// An existing same-size file outside the update folder is normally
							// reported as present with tag 5, and the space check below is
							// skipped.
							if(filelen==size && !path.equals("update")){
								
								//如果文件小于12M，且bmp 则重传
								
								isExists=false;
								// .m3dt and .dat files, and .bmp files under 12 MiB, still get tag
								// 0 and are re-sent. Example: a 5 MiB logo.bmp of equal size gets
								// 0, while a 5 MiB clip.mp4 gets 5.
								if(!m_sfile.endsWith("m3dt") && !m_sfile.endsWith("dat") && ( filelen >= 12*1024*1024 || (!m_sfile.endsWith(".bmp")) ) ) 
									mSM_BeginFile.tag = 5;
							}
							fin.close();
	
							// When the existing file is smaller, only the missing part plus
							// 1,000,000 bytes of margin must be free. Example: existing 3 MB and
							// size 10 MB needs more than 8 MB free.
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
						// A non-empty first piece truncates and writes the file at once. Later
						// CM_FileData pieces append while m_fout stays open.
						m_fout = new FileOutputStream(m_sfile);
						
						m_fout.write(buf, offset, datalen);
						// The whole file fit in this first piece, so the upload ends here and the
						// follow-up actions below run.
						if(datalen>=size){
							// Program description files are flushed, forced and synced to storage
							// before closing. When the native side is initialised it is also told
							// to sync files.
							if(m_sfile.indexOf("mcv.xml")>=0){
								//同步写入磁盘,防止更新过程中出现意外
								m_fout.flush();
								m_fout.getChannel().force(true);
								m_fout.getFD().sync();
								m_fout.close();
								
								if(McSvrActivity.m_mcnetMgr.IsInitOk()){
									McSvrActivity.m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SYNCFILE, 0, 0, 0);
								}
								sa.ps("fd sync3");
								
							}else{
								McFileUtils.closefile(m_fout);
							}
							m_fout = null;
							

							System.out.println(m_sfile + "传输结束");
							// An upload into the update folder is handed to the main thread for
							// installation, with this connection as m.obj.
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
							
							// Several file names trigger reloads: timer programs, stock key data
							// and added timers. Brightness, relay and volume schedules also switch
							// their mode to 2 and save the config. winset.xml reloads the window
							// layout and resets the player.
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
								McSvrActivity.m_brightMode = 2; // the schedule file's mode
								McSvrActivity.m_mcvSvr.LoadBrightTime(m_sfile);
								McSvrActivity.SaveConfig();
							}
							if(m_sfile.indexOf("relay.xml")>=0){
								System.out.println("recv relay :" + m_sfile);
								McSvrActivity.m_relayMode = 2; // the schedule file's mode
								McSvrActivity.m_mcvSvr.LoadRelayTime(m_sfile);
								McSvrActivity.SaveConfig();
							}
							if(m_sfile.indexOf("volume.xml")>=0){
								System.out.println("recv volume :" + m_sfile);
								McSvrActivity.m_volumeMode = 2; // the schedule file's mode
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
								
								// Fonts and programs are queued for copying to the other screens
								// only on a sync head, and only when the upload came over the 4G
								// or AP address, from a type-2 client, or over a peer connection.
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
							// Clearing m_sfile ends the upload, so a stray CM_FileData afterwards
							// gets tag 4.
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
					// Any exception closes the partial file and answers tag 4. The partial file
					// stays on disk and m_sfile keeps its value.
					mSM_BeginFile.tag = 4;
					System.out.println("保存"+m_sfile+"失败");
				}
	
				
			}
			
			sa.dbg("smbeginfile tag=%d",mSM_BeginFile.tag);
			
			// The reply goes out in every case, probes and failures included.
			mSM_BeginFile.head.cmd = pt.SM_BeginFile;
			mSM_BeginFile.head.len = mSM_BeginFile.length();
			
			byte[] sendbuf = getSendBuf();
			mSM_BeginFile.CopyToBuf_C(sendbuf, 0);
			SendBuf(sendbuf,0,mSM_BeginFile.head.len);
	}

	public void OnRecvFileData(byte[] buf,int offset,int buflen) 
	{
		// Writes one upload piece. Piece 1, or any piece when no stream is open, opens the file:
		// it truncates only for piece 1 and appends otherwise. The reply echoes the piece number
		// and length with tag 0 or 4.
		pt.TCM_FileData mTCM_FileData=mTCM_fileData; 
		// The returned value is used below as the absolute offset of the piece data within buf.
		int inc = mTCM_FileData.getFromBuf(buf, offset);
		
		pt.TSM_FileData mTSM_FileData=mTSM_fileData;
		mTSM_FileData.head.cmd = pt.SM_FileData;
		mTSM_FileData.head.len =  mTSM_FileData.length();
		mTSM_FileData.datalen = mTCM_FileData.datalen ;
		mTSM_FileData.no = mTCM_FileData.no;
		mTSM_FileData.tag = 0;
		
		//通知客户端收到第几号包
		offset = inc;

		int datalen = mTCM_FileData.datalen;

		// With no upload in progress, or data that would run past the buffer, nothing is written
		// and the reply tag is 4.
		if(m_sfile==null || offset+datalen>buf.length ){
			//非法数据
			mTSM_FileData.tag = 4;
			sa.ps("发现坏数据[401] file=%d tag=%d no=%d datalen=%d buflen-off=%d",m_sfile==null?0:1, mTSM_FileData.tag,mTSM_FileData.no,datalen,buflen-(offset));
		
		}else //写文件
			
			try{
				// Bit 0 of the piece tag marks the last piece. It closes the file and clears
				// m_sfile once the update check below has run.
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
					// A finished upload into the update folder is handed to the main thread for
					// installation.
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
				// On failure the stream is closed but m_sfile stays set, so a later piece 1 can
				// restart the file.
				mTSM_FileData.tag = 4;
				System.out.println("保存"+m_sfile+"失败");
			}
		
		
		byte[] sendbuf = getSendBuf();
		mTSM_FileData.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf,0,mTSM_FileData.head.len);

	}

	public void OnRecvDefaultMcv(byte[] buf,int offset,int buflen)
	{
		// Sets a window's default program. The body holds a 200-character name (400 bytes) and,
		// when present, a window number; numbers 16 and up fall back to 0. Reply tag 0 ok, 1
		// program missing, 2 rejected by SetDefaultMcv.
		pt.TSM_DefaultMcv mTSM_DefaultMcv=new pt.TSM_DefaultMcv();		
		mTSM_DefaultMcv.tag = 0;
		
		String sdefaultmcv = pt.ubuf2string(buf,offset,200);
		offset+= 200*2;
		int winno=0;
		// The window number is read only when the frame extends at least 4 bytes past the name.
		if(buflen>=offset+4){
			winno=pt.buf2int(buf, offset);
			offset+=4;
			if(winno>=16) winno = 0;
		}
		
	    sa.ps("recv default mcv %s,winno=%d",sdefaultmcv,winno);
	    
	    //如果切换太频繁，则不要接受
	    
	    long curtick = sa.GetTickCount();
	    // Debounce: a non-empty name within 500 ms of a non-empty one is dropped with no reply. An
	    // empty name is never dropped and still updates the stored time and name.
	    if( (curtick-mLastDefaultMcvTick)<500 
	    		&& mLastDefaultMcv.length()!=0
        		&& sdefaultmcv.length()!=0
        		){
	    	sa.ps("TOO FAST CHANGE MCV!");
	    	return;
	    }
	    mLastDefaultMcv = sdefaultmcv;
	    mLastDefaultMcvTick = curtick;

	    
		// With USB playback on, a copy of the program in the USB data folder is used instead.
		String sdir = McSvrActivity.mcpath + "/" + sdefaultmcv + "/" + "mcv.xml";
		//如果设置了从U盘播放，U盘里有该节目就用U盘里的
		if(McSvrActivity.isPlayMcvFromUSB()){
			String s = getMcvPath() + "/" + sdefaultmcv + "/" + "mcv.xml";
			if(McFileUtils.IsExists(s))
				sdir = s;

		}
		// An empty name is allowed and is passed to SetDefaultMcv to clear the window.
		if(sdefaultmcv.length()!=0 && !McFileUtils.IsExists(sdir)){
			mTSM_DefaultMcv.tag = 1;
		}else{
			// A real program turns timed playback back on and cancels USB playback.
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
    		
		mTSM_DefaultMcv.head.cmd = pt.SM_DefaultMcv;
		mTSM_DefaultMcv.head.len =  mTSM_DefaultMcv.length();

		byte[] sendbuf = getSendBuf();
		mTSM_DefaultMcv.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf,0,mTSM_DefaultMcv.head.len);
		
		// Runs only after success and after the reply has gone out. A sync-head folder is played
		// later through the sync manager. An empty name for window 0 or below stops playback and
		// reports the current program. Anything else is posted to the main thread with the window
		// number SetDefaultMcv returned.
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
	    		m.what=pt.msg_cm_DefalutMcv;	//msg_cm_DefalutMcv
				m.arg1 = winno;
				sa.ps("msg_cm_DefalutMcv!");
				McSvrActivity.mainHandler.sendMessage(m);
	    	}
		}
	}

	public void OnRecvSetWifi(byte[] buf,int offset,int buflen) 
	{
		// SSID and password are 40-character fields of 80 bytes each, followed by a 20-character
		// type. An unknown type is rejected with tag 2 and nothing is saved. Otherwise the values
		// are saved, and the main thread is asked to reset Wi-Fi even if saving failed.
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
		// SSID and password are 40-character fields; the password starts 40 bytes after the SSID.
		String ssid = pt.ubuf2string(buf,offset,80/2);
		String pwd = pt.ubuf2string(buf,offset+40,80/2);
		System.out.println("收到SetWifi AP:"+ssid);
		int tag;
		WifiConnect wc = new WifiConnect(McSvrActivity.wifiManager);
		String wifitype;

		// The security type is derived: an empty password means an open hotspot, anything else
		// WPA. Only a real change closes the hotspot, resets the network and saves.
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
		
		mTSM_SetWifiAP.head.cmd = pt.SM_SetWifiAP;
		mTSM_SetWifiAP.head.len = mTSM_SetWifiAP.length();

		byte[] sendbuf = getSendBuf();
		mTSM_SetWifiAP.CopyToBuf_C(sendbuf, 0,tag);
		SendBuf(sendbuf,0,mTSM_SetWifiAP.head.len);
		
	}
	
	public void OnRecvFontScale(byte[] buf,int offset,int buflen)
	{
		// Only a changed scale is stored and announced to the main thread. No reply is sent.
		float scale = pt.buf2float(buf, offset);
		System.out.println("fontscale:"+scale);
		if(McSvrActivity.m_McvFontScale != scale){
			McSvrActivity.m_McvFontScale = scale;
			Message m = new Message();
			m.what=pt.msg_cm_FontScale;	//msg_FontScale
		  	McSvrActivity.mainHandler.sendMessage(m);
		}
	}
	public void SendSetWifi(int tag,String text){
		System.out.println("SetWifi:"+text);
		
		pt.TSM_SetWifi mTSM_SetWifi=new pt.TSM_SetWifi();
		mTSM_SetWifi.tag = tag;
		
		mTSM_SetWifi.head.cmd = pt.SM_SetWifi;
		mTSM_SetWifi.head.len = mTSM_SetWifi.length();

		byte[] sendbuf = getSendBuf();
		mTSM_SetWifi.CopyToBuf_C(sendbuf, 0,text);
		SendBuf(sendbuf,0,mTSM_SetWifi.head.len);
	}

	public void OnRecvHello(byte[] buf,int offset,int buflen)
	{
		// Answers with version, font scale and SSID, then sends the current program and the font
		// scale as two more frames.
		pt.TSM_Hello hello = new pt.TSM_Hello();
		
		hello.head.cmd = pt.SM_Hello;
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
		// Only classifies a client whose type is still 0. The address lookup decides type 2.
		if(clienttype!=0) return;
		
		//是否手机客户端
		if(McSvrActivity.m_mcvSvr.mMgrRecv.isPhoneClient(m_IP)){
			clienttype = 2;
		}
		
	}
	
	public void OnRecvTestLed(byte[] buf,int offset,int buflen)
	{
		// Frames of at least 16 bytes carry flags, client type and version, plus a 64-bit MAC when
		// flag bit 0 is set. Shorter frames fall back to guessing the type from the address. The
		// reply is the full status from SendTestLed. In time mode 1, the first request also starts
		// the clock check.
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


	/**
	 * 发送LED屏信息
	 */
	private void SendTestLed() {
		
		// Builds the device status reply. The locked size replaces the configured one in lock mode
		// 2. Disk space is sent in units of 1,000,000 bytes, and the low 8 bits of para carry the
		// current brightness. tag2 flags which optional fields follow.
		pt.TSM_TestLed m = new pt.TSM_TestLed();

		m.head.cmd = pt.SM_TestLed;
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

		// Bits of tag: 0x01 password set, 0x02 always set, 0x10 RGB mode, 0x40 HDMI in, 0x80
		// mobile link, 0x400 fast boot, 0x800 time mode, 0x1000 type bit, 0x2000 demo, 0x4000
		// wrap, 0x8000 m_is98, 0x10000 m_lxmode, 0x20000 group code set, 0x40000 OEM, bits 20–22
		// auto size, 23–24 play mode, 26 LD lock, 27 auto video 0 or 1, 28 locked resolution, 29
		// USB playback, 31 box device.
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
		// Example: m_autosize 5 and play mode 2 add (5<<20)|(2<<23) = 0x500000|0x1000000 =
		// 0x1500000.
		tag |= (McSvrActivity.m_autosize&7)<<20;//bit20~22
		tag |= (McSvrActivity.playMgr.m_playMcvMode&3)<<23;
		tag |= (McSvrActivity.m_IsLockLD) ? 0x04000000 : 0;
		tag |= (McSvrActivity.m_AutoVideoPlayMode==0 || McSvrActivity.m_AutoVideoPlayMode==1) ? 0x08000000 : 0;
		tag |= (McSvrActivity.m_lock_dvi!=0) ? 0x10000000 : 0;//bit28 是否锁定分辨率
		if ( McSvrActivity.isPlayMcvFromUSB() && McFileUtils.IsExists(McSvrActivity.m_usbpath) )
			tag |= 0x20000000; //bit29 usb
		if ( McSvrActivity.m_pwd.length()>0 ) tag |= 0x01; //设置了密码
		String model = McSvrActivity.m_model;

		// Each box type sends its own model string and sets bit 31. Only the cube type also sends
		// its size and marks it in tag2.
		if ( McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBOX ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = (short) McSvrActivity.m_mcvSvr.mMcBoxInfo.size;
			m.tag2 |= 0x01; //size
		}
		if ( McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBAR ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCRING ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCCNR ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBALL ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		if ( McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCPIE ) {
			tag |= 0x80000000;
			model = McSvrActivity.m_mcvSvr.mMcBoxInfo.model;
			m.para2 = 0;
		}
		
		if ( McSvrActivity.isOEM() ) {
			tag |= 0x00040000;
		}
		
		// model2 starts with the device model and appends the OEM name, the box model and the
		// debug-board model when present, separated by '/'.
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
		// stag is a list of key=value pairs, each ending in ';', present only when the value is
		// non-zero.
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
		// Replies at most once per 4000 ms; extra requests inside that window get no answer.
		// Example: requests at 0, 1 s and 4.5 s are answered at 0 and 4.5 s.
		long curTime = sa.GetTickCount();
		if ( m_LastTestNetTick == 0 || curTime-m_LastTestNetTick>=4000 ) {
			SendTestNet();
		}
	}
	public void SendTestNet() {
		// Also sent unsolicited when a peer session connects, which sets the same time for the
		// rate limit.
		m_LastTestNetTick = sa.GetTickCount();
		pt.TSM_TestNet m = new pt.TSM_TestNet();
		m.head.cmd = pt.SM_TestNet;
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
		m.head.cmd = pt.SM_GetAdmin;
		m.head.len = m.length();

		m.tag = 0;
		m.videomode =  McSvrActivity.m_videomode;
		
		byte[] senddata = getSendBuf();
		m.CopyToBuf_C(senddata, 0, McSvrActivity.m_WifiSSID);
		SendBuf(senddata, 0, m.head.len);
	}

	public void OnRecvSetAdmin(byte[] data, int offset, int len) {
		System.out.println("SET ADMIN !!! ");
		// The first body word is skipped and the second becomes the video mode. tag starts at 1
		// and becomes 0 only if the config saves, in which case the main thread reloads the
		// default program.
		pt.TSM_SetAdmin m = new pt.TSM_SetAdmin();
		m.head.cmd = pt.SM_SetAdmin;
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
    		msg.what = pt.msg_cm_DefalutMcv;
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
		m.head.cmd = pt.SM_GetScreenSize;
		m.head.len = m.length();
		byte[] senddata = getSendBuf();
		m.CopyToBuf_C(senddata, 0);
		SendBuf(senddata, 0, m.head.len);
	}
	public void OnRecvSetScreenSize(byte[] data, int offset, int len) {
		// Width and height are passed on as they are, and no reply is sent.
		int wid = pt.buf2int(data, offset);
		int hei = pt.buf2int(data, offset+4);
		McSvrActivity.OnSetScreenSize(wid, hei);
	}

	/**
	 * 获取LED屏参数
	 */
	public void OnRecvGetLedConfig(byte[] data, int offset, int len) { //CFG
		// The first word is skipped; the next two are echoed back as the program and parameter
		// values. After the config reply it sends brightness, relay and volume schedules, power
		// times, reboot time, port setup, binding, rotation, same-mode, output, the window layout
		// file and the last native message as separate frames.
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
			// With a locked resolution the receiver mode is always reported as 0.
			if ( McSvrActivity.m_lock_dvi!=0 ) m.config.mcnetMode = 0;
			else m.config.mcnetMode = McSvrActivity.m_mcnetMode;
			m.config.ver = McSvrActivity.m_ver;
			m.config.ret1 = 0;
			m.config.ret1 |= (McSvrActivity.m_kstate!=0) ? 0x01:0;
			m.config.tag1 = 0;
			// tag1: low 4 bits language, 0x20 RGB, 0x40 fast boot, 0x80 time mode, 0x100 wrap with
			// bits 11–13, 0x200 lx mode, 0x400 hotspot closed, 0x4000 receiver size present,
			// 0x10000 hotspot hidden, 0x20000 auto video, 0x40000 locked resolution, 0x80000 Wi-Fi
			// failures, 0x200000 and 0x400000 output size and offsets present. OnRecvLedConfig
			// reads these bits back.
			m.config.tag1 |= McSvrActivity.m_language & 0x0F;
			m.config.tag1 |= (McSvrActivity.m_rgbmode!=0) ? 0x20 : 0;
			m.config.tag1 |= (McSvrActivity.m_FastBoot!=0) ? 0x40 : 0;
			m.config.tag1 |= (McSvrActivity.m_timeMode!=0) ? 0x80 : 0;
			// Example: m_wrapmode 3 sets 0x100 | (2<<11) = 0x1100, and OnRecvLedConfig decodes
			// ((0x1100>>11)&3) + ((0x1100>>8)&1) = 2 + 1 = 3.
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
			
			// wrapcount is the wrap mode plus one. Widths past the eighth come from m_wrapwidthEx.
			// Example: wrap mode 9 gives count 10 and copies two extra widths.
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
			
			m.head.cmd = pt.SM_GetLedConfig;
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
				SendSvrMsg(McSvrActivity.m_mcnetMgr.mcnet_cmd4(McnetManager.MCNET_CMD_LASTMCU,0,0,0), pt.msg_cm_lastmcu);
			}
		}
	}


	public void OnRecvLedConfig(byte[] buf, int off, int bufLen) {

		// Applies a configuration block while m_InChangeSet is true. Sections are chosen by mask:
		// Wi-Fi (8), server and work mode (4), size (1 or receiver size), wrap (512), AP (16),
		// Ethernet (2), receiver mode (32). Language, hotspot mode and output offsets follow.
		// Reply tag 0 ok, 1 receiver mode refused, 2 bad size or wrap.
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
		// When bit 0 of the first word is clear, the sent mask is ignored and every section counts
		// as set.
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
				// An unchanged Wi-Fi setting clears the Wi-Fi failure count instead.
				if (McSvrActivity.m_WifiFailCount != 0) {
					sa.ps("RESET WIFI FAIL 0");
					McSvrActivity.m_WifiFailCount = 0;
				}
			}
		}
		// Font scale is applied whatever the mask says.
		McSvrActivity.m_McvFontScale = cfg.fontscale;


		if (cfg.IsSet(4)) {
			boolean isSvrChange = false;
			if (!McSvrActivity.m_HostAddr.equals(cfg.SvrAddr) || McSvrActivity.m_HostPort != cfg.SvrPort) {
				McSvrActivity.m_HostAddr = cfg.SvrAddr;
				McSvrActivity.m_HostPort = cfg.SvrPort;
				isSvrChange = true;
				isNetChange = true;
			}

			// Work mode 2 also carries the peer id, password, server and port.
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

			// Ends as 1 only when something about the server or work mode changed.
			McSvrActivity.m_ChangeWorkMode = isSvrChange ? 1 : 0;

		}

		// An empty LED name keeps the old one.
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

			// The pixel limit is 48,000,000 on is3588 hardware and 12,000,000 otherwise; the
			// receiver size always uses 12,000,000. Example: 8000×2000 = 16,000,000 is refused
			// with tag 2 unless the larger limit applies.
			int maxSize = McvPlayer.is3588() ? 48000000 : 12000000;

			if (cfg.screenwidth * cfg.screenheight > maxSize || cfg.screenwidth < 0 || cfg.screenheight < 0
					|| cfg.isMcnetSize() && (cfg.mcnetWidth * cfg.mcnetHeight > 12000000 || cfg.mcnetWidth < 0
					|| cfg.mcnetHeight < 0)) {
				tag = 2;
			} else {
				// Lock mode 2 replaces the requested size with the locked one and leaves the
				// receiver size unchanged.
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
					// The wrap mode comes from bits 11–12 plus bit 8 of tag1, but a positive
					// wrapcount overrides it with count minus one. Values above 16 become 0 with
					// tag 2.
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

					// The first 8 extra widths are compared and copied; the maximum below scans
					// the whole array.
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
						// With grouping, the content width is the widest group, and the height is
						// the group height times the number of groups. Example: wrap mode 2 with
						// widths 640, 800 and 720 and height 64 gives 800×192.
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
					// Without a wrap section, screens narrower than 960 pixels drop grouping.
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

			// Ethernet mode 2 leaves the IP type alone; modes 0 and 1 set it. Mode 1 needs a valid
			// static IP, falls back to 0 without one, and uses a default mask when none is sent.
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

			// DNS values are applied even when only DNS differs, and they raise m_IsNeedSetDNS.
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

		// A locked resolution forces receiver mode 0 and reports tag 1. The LD lock accepts only
		// modes 0 and 8.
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

		// Language is always taken from the low 4 bits of tag1.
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

		// A hotspot mode change shows a notice for the new mode and closes the hotspot.
		// isNetChange then makes the main thread reset the network after the reply.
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


		// isTag(22) matches the 0x400000 flag that OnRecvGetLedConfig sets alongside these two
		// values.
		if (cfg.isTag(22)) {
			sa.ps("SET OUT  dazhe=%d sao=%d", cfg.dazhe, cfg.saomiao);
			if (cfg.dazhe != McSvrActivity.m_outDazhe || cfg.saomiao != McSvrActivity.m_outSaoMiao) {
				McSvrActivity.m_outDazhe = cfg.dazhe;
				McSvrActivity.m_outSaoMiao = cfg.saomiao;
			}
		}

		// The config is saved before the reply is built, and a size change triggers the resize
		// after saving.
		McSvrActivity.SaveConfig();


		if (isSizeChange) {
			McSvrActivity.OnScreenResize();
		}

		{
			pt.TSM_LedConfig sedData = new pt.TSM_LedConfig();
			sedData.tag = tag;

			sedData.head.cmd = pt.SM_LedConfig;
			sedData.head.len = sedData.length();

			buf = getSendBuf();
			sedData.CopyToBuf_C(buf, 0, clockSetResult, clockCmd);
			SendBuf(buf, 0, sedData.head.len);

		}
		// Network and player resets happen after the reply. With no size or receiver change, only
		// a player reset is flagged. Otherwise the receiver is reset, and a receiver mode change
		// also re-runs network handling.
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



	/**
	 * The frame length is the fixed part plus two bytes per character plus a 2-byte terminator.
	 * Example: a 1,000-character list adds 2,002 bytes.
	 */
	public void sendMcvList(pt.TSM_GetMcvList sm, int tag, int count, String mcvlist) {
		sm.tag = tag;
		sm.count = count;
		sm.head.cmd = pt.SM_GetMcvList;
		sm.head.len = sm.length() + mcvlist.length() * 2 + 2;

		sm.CopyToBuf_C(mBuf1, 0, mcvlist);
		SendBuf(mBuf1, 0, sm.head.len);
	}

	public void SendMcvList1(int tag) {
		// Lists program folders under the current program path, skipping fonts, update, media and
		// other system folders. Each entry is name?size?time|. Tag 1 adds ?displayname, and tag 2
		// lists only folders without mcv.xml.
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
			// A .link file counts the size of the data file it points to.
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

			// Once the text passes 4,000 characters a chunk is sent: the first with tag 0, later
			// ones with 1. The closing frame uses 3 if nothing was sent before, otherwise 2. The
			// count includes the entry that crossed 4,000.
			if (mcvlist.length() > 4000) {
				sendMcvList(sm, packet, mcvNum + 1, mcvlist.toString());
				packet = packet == 0 ? 1 : packet;
				mcvlist.setLength(0);
				mcvNum = 0;

			} else {
				mcvNum++;
			}

		}

		// The closing frame is sent even when it holds no entries.
		sendMcvList(sm, packet == 0 ? 3 : 2, mcvNum, mcvlist.toString());

		long now1 = sa.GetTickCount();
		sa.ps("getmcvlist: %dms", now1 - now0);
		// The play list state is sent after every list.
		SendMcvPlayState();
	}

	public void SendMcvList(final int tag) {
		// Overlapping requests are ignored. Inside a user command or packet, the list is built on
		// the calling thread so SendBuf wraps the replies for that request. Otherwise a new thread
		// builds it and frees its BufMgr buffer afterwards.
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

		// A frame of at least 12 bytes carries the list mode: 0 plain, 1 with names, 2 folders
		// without programs.
		int tag = 0;
		if (buflen >= 12) {
			tag = pt.buf2int(buf, off);
		}
		SendMcvList(tag);

	}



	public void SendCurMcv() {
		// Missing values are sent as empty strings.
		String name = McSvrActivity.m_mcvSvr.getCurMcv();
		if (name == null) {
			name = "";
		}

		String mcvname = "";
		if (McSvrActivity.mcv != null) {
			mcvname = McSvrActivity.mcv.Name;
		}
		SendCurMcv(name, mcvname);
	}


	public void SendCurMcv(String path, String name) {
		pt.TSM_CurMcv sd = new pt.TSM_CurMcv();

		sd.head.cmd = pt.SM_CurMcv;
		sd.head.len = sd.length();

		byte[] buf = getSendBuf();
		sd.CopyToBuf_C(buf, 0, path, name);
		SendBuf(buf, 0, sd.head.len);
	}

	public void SendFontScale() {
		pt.TSM_FontScale sd = new pt.TSM_FontScale();
		sd.head.cmd = pt.SM_FontScale;
		sd.head.len = sd.length();
		byte[] buf = getSendBuf();
		sd.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sd.head.len);
	}

	public void OnRecvDelMcv(byte[] buf, int off, int buflen) {
		// Deletes a program folder by name. A match with the default program clears it first, and
		// a match with the current program asks for stop and next. Reply tag 0 deleted, 1 not
		// found, 2 refused or failed. Only a single folder name directly under the program path is
		// accepted.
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

		data.head.cmd = pt.SM_DelMcv;
		data.head.len = data.length();
		byte[] buf1 = getSendBuf();
		data.CopyToBuf_C(buf1, 0);
		SendBuf(buf1, 0, data.head.len);
	}

	public void OnRecvSetLedName(byte[] buf, int off, int buflen) {
		pt.TSM_SetLedName data = new pt.TSM_SetLedName();
		data.tag = 0;

		// The name is a 40-character field and is saved at once.
		McSvrActivity.m_LedName = pt.ubuf2string(buf, off, 40);
		System.out.println("set led name !! --- " + McSvrActivity.m_LedName);
		McSvrActivity.SaveConfig();

		data.head.cmd = pt.SM_SetLedName;
		data.head.len = data.length();

		byte[] buf1 = getSendBuf();
		data.CopyToBuf_C(buf1, 0);
		SendBuf(buf1, 0, data.head.len);
	}


	public void OnRecvSetSvrAddr(byte[] recvbuf, int offset, int buflen) {
		// start keeps the body start because the optional timer word sits at a fixed 208 bytes
		// from it. Work mode 1 carries a 100-byte host field and another skipped 100 bytes before
		// the port. The old address is remembered before any change.
		int start = offset;
		boolean change = false;
		pt.TSM_SetSvrAddr cmd = new pt.TSM_SetSvrAddr();
		cmd.tag = 0;
		int wm = pt.buf2int(recvbuf, offset);
		offset += 4;
		McSvrActivity.m_oldHostAddr = McSvrActivity.m_HostAddr;
		McSvrActivity.m_oldHostPort = McSvrActivity.m_HostPort;
		if( wm==1 )
		{
			String host = pt.ubuf2string( recvbuf, offset, 100 );
			offset += 100;
			offset += 100;
			int port = pt.buf2int( recvbuf, offset );

			if( !McSvrActivity.m_HostAddr.equals( host ) || McSvrActivity.m_HostPort!=port )
			{
				McSvrActivity.m_HostAddr = host;
				McSvrActivity.m_HostPort = port;
				change = true;
			}
		}
		if( McSvrActivity.m_WorkMode!=wm )
		{
			McSvrActivity.m_LastCheckCount_ClientSocket = 0;
			McSvrActivity.m_WorkMode = wm;
			change = true;
		}
		int timer = 0;
		// The timer word exists only in frames longer than 216 bytes. Bit 0 sets m_InTestWordkMode
		// and skips saving; otherwise the config is saved.
		if( buflen>216 )
		{
			timer = pt.buf2int( recvbuf, start + 208 );
		}
		if( (timer&1)!=0 )
			McSvrActivity.m_InTestWordkMode = 1;
		else
		{
			McSvrActivity.m_InTestWordkMode = 0;
			McSvrActivity.SaveConfig();
		}

		if( change )
		{
			McSvrActivity.m_ChangeWorkMode = 1;
		}
		cmd.head.cmd = pt.SM_SetSvrAddr;
		cmd.head.len = cmd.length();
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C(cmdbuf, 0);
		SendBuf(cmdbuf, 0, cmd.head.len);
	}
	
	public void SendSvrMsg(String msg, int code )
	{
		pt.TSM_SvrMsg cmd = new pt.TSM_SvrMsg();
		cmd.head.cmd = pt.SM_SvrMsg;
		cmd.head.len = cmd.length();
		cmd.tag = code;
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C(cmdbuf, 0, msg);
		SendBuf(cmdbuf, 0, cmd.head.len);
	}
	
	public void OnRecvSvrMsg(byte[] recvbuf, int offset, int buflen) {
		// Two query codes are answered with stored text. Any other code is answered with an empty
		// string and code 0.
		int msgcode = pt.buf2int(recvbuf, offset );
		offset += 4;
		pt.ubuf2string( recvbuf, offset, 100 );
		String str = "";
		switch( msgcode )
		{
		case pt.msg_cm_lastmcu: str = McSvrActivity.m_mcnetMgr.IsInitOk() ? McSvrActivity.m_mcnetMgr.mcnet_cmd4( McnetManager.MCNET_CMD_LASTMCU, 0, 0, 0 ) : ""; break;
		case pt.msg_cm_yxmsg: str = McSvrActivity.m_mcvSvr.m_YXMess; break;
		default: msgcode = 0; break;
		}
		SendSvrMsg( str, msgcode );
	}
	
	public void OnRecvDebug(byte[] recvbuf, int offset, int buflen) {
		// Text debug console: state, hello (several status lines), home addr=/port= (saves and
		// reconnects home), close, loadconfig, dd (lists mount points), config (streams
		// config.xml). Anything else gets a fixed reply. Answers go out as SvrMsg frames, mostly
		// with code 300.
		int cmd = pt.buf2int(recvbuf, offset );
		offset += 4;
		String str = pt.ubuf2string(recvbuf, offset, 100);
		String resp = "null";
		if( str.equals( "state" ) )
		{
			SendSvrMsg( McSvrActivity.m_debugconfig, 300 );
		}else if( str.equals( "hello" ) )
		{
			SendSvrMsg( String.format( "hello! ver=%d ", McSvrActivity.m_ver ), 300 );
			SendSvrMsg( String.format( "connect: workmode=%d, localIP=%s, host=%s,port=%d, home=%s ",
					McSvrActivity.m_WorkMode, McSvrActivity.m_LocalIP, McSvrActivity.m_HostAddr, McSvrActivity.m_HostPort,
					McSvrActivity.m_HomeAddr ), 300 );

			String clientopen = "clientsocket=null";
			if( McSvrActivity.m_clientSocket!=null )
				clientopen = McSvrActivity.m_clientSocket.IsConnect()?"is connected ":"disconn";
			SimpleDateFormat sdf 		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datetime				= sdf.format( new Date( McSvrActivity.m_lastConnectTime ));
			SendSvrMsg( String.format( "connect state:  %s lastconnect %s homeState=%d", clientopen, datetime, McSvrActivity.m_ConnectHomeState ), 300 );
			SendSvrMsg( String.format( "draw:  mcv=%s  lastdraw=%d ", McSvrActivity.m_defaultMcv, McSvrActivity.m_lastDrawTick ), 300 );
		}else if( str.indexOf( "home " )>=0 )
		{
			int sendcode	= 300;
			String newaddr	= "null";
			int newport		= 0;
			boolean rechg	= false;
			String reply = "home set ";
			// addr= and port= values run to the next space or the end. Example: "home addr=h
			// port=9000" sets address h and port 9000. An empty value stores "null" or 0. A
			// non-numeric port throws, which ends the connection through run()'s catch.
			int aip = str.indexOf( "addr=" );
			if( aip>=0 )
			{
				int endip = str.indexOf( ' ',  aip);
				if( endip<0 ) endip=str.length();
				if( (endip)<=(aip+5) ) 	reply += ("null");
				else{
					newaddr = str.substring( aip+5, endip );
					reply += newaddr;
				}
				McSvrActivity.m_HomeAddr = newaddr;
				rechg = true;
			}
			aip = str.indexOf( "port=" );
			if( aip>=0 )
			{
				int endip = str.indexOf( ' ',  aip);
				if( endip<0 ) endip=str.length();
				if( (endip)<=(aip+5) ) 	reply += ("0");
				else{
					newaddr = str.substring( aip+5, endip );
					newport = Integer.parseInt( newaddr );
					reply += newaddr;
				}
				McSvrActivity.m_HomePort = newport;
				rechg = true;
			}
			if( rechg ){
				McSvrActivity.SaveConfig();
				McSvrActivity.m_ConnectHomeState = 0;
				McSvrActivity.connectHome();
			}
			SendSvrMsg( reply, sendcode );
		}else if( str.equals( "close" ) )
		{
			// deliberately throws ArithmeticException
			McSvrActivity.m_lastConnectTime = 20/0;
		}else if( str.equals( "loadconfig" ) )
		{
			int sendcode	= 300;
			String filename = McSvrActivity.mcpath+"/config.xml";
			// A failed load falls back to work mode 1 with a fixed server address and port.
			if( !McSvrActivity.LoadConfig( filename ) )
			{
				McSvrActivity.m_WorkMode = 1;
				McSvrActivity.m_HostAddr = "203.0.113.10";
				McSvrActivity.m_HostPort = 8302;
				str = "Load Config Failed :" + filename;
			}else
				str = String.format( "Load Config ok! mcv=%s host=%s port=%d", McSvrActivity.m_defaultMcv, McSvrActivity.m_HostAddr, McSvrActivity.m_HostPort );
			SendSvrMsg( str, sendcode );
		}else if( str.equals( "dd" ) ){
			String resp2 = "dd";
			if( McFileUtils.CheckDir( "/mnt/extsd/" ) )
				resp2 += ".extsd";
			if( McFileUtils.CheckDir( "/mnt/extsd" ) )
				resp2 += ".extsd2";
			if( McFileUtils.CheckDir( "/mnt/usbhost1" ) )
				resp2 += ".usbhost";
			SendSvrMsg( resp2, 300 );
		}else if( str.equals( "config" ) ){
			String config_file = McSvrActivity.mcpath+"/config.xml";
			int sendcode = 1;
			FileInputStream fis;
			try {
				fis = new FileInputStream(config_file);
				resp = McSvrActivity.getString(fis, "utf-8");
				sendcode = 0;

				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The text is sent in 98-character pieces. Example: 250 characters go as 98, 98 and
			// 54. Code 0 means the file was read; 1 means it was missing, and then the text "null"
			// is sent.
			int len = resp.length();
			int sendpos = 0;
			while( len>0 )
			{
				int sendlen = (len>98)?98:len;
				SendSvrMsg( resp.substring( sendpos, sendpos+sendlen ), sendcode );
				len -= sendlen;
				sendpos += sendlen;
			}
		}else{
			SendSvrMsg( "what you say ?", 300 );
		}
	}
	
	public void OnRecvCardSet(byte[] recvbuf, int offset, int buflen) {
		int result = pt.buf2int( recvbuf, offset );
		offset += 4;
		int handle = pt.buf2int( recvbuf, offset );
		offset += 4;
		int ex_msgcode = pt.buf2int( recvbuf, offset );
		offset += 4;
		pt.TCardSet cardset = new pt.TCardSet();
		cardset.LoadFromBuf( recvbuf, offset );
		System.out.println( "recv cardset ");
		
		pt.TSM_CardSet cmd = new pt.TSM_CardSet();
		cmd.tag = 0;
		cmd.head.cmd = pt.SM_CardSet;
		// Card type 0 switches receiver mode off and returns with no reply. Otherwise the receiver
		// is reset with the new settings when initialised, and tag -1 reports failure.
		if( cardset.cardtype==0 )
		{
			if( McSvrActivity.m_mcnetMode!=0 )
			{
				McSvrActivity.m_mcnetMode = 0;
				McSvrActivity.ResetMcnet();
			}
			return;
		}
		if( McSvrActivity.m_mcnetMgr.IsInitOk() )
		{
			if( !McSvrActivity.ResetMcnet( cardset ) )
				cmd.tag = -1;
		}
		cmd.head.len = cmd.length();
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C( cmdbuf, 0, handle, ex_msgcode );
		SendBuf(cmdbuf, 0, cmd.head.len);
	}
	
	public void OnRecvGetCardSet(byte[] recvbuf, int offset, int buflen) {
		int flag = pt.buf2int( recvbuf, offset );
		offset += 4;
		int handle = pt.buf2int( recvbuf, offset );
		offset += 4;
		int ex_msgcode = pt.buf2int( recvbuf, offset );
		offset += 4;
		sa.ps( "Recv GetCardSet tag=%d", flag );
		
		pt.TSM_GetCardSet cmd = new pt.TSM_GetCardSet();
		cmd.tag = 1;
		cmd.handle = handle;
		// Flag bit 0 asks for a stored setting by handle, with handle 0 falling back to the
		// current one; the card type is then the current receiver mode. tag 1 not initialised, -1
		// unknown handle, 2 exception (a negative handle ends up there).
		if( McSvrActivity.m_mcnetMgr.IsInitOk() )
		{
			try {
				if( (flag&1)!=0 )
				{
					if( (handle<McSvrActivity.m_cardsetList.length) && (McSvrActivity.m_cardsetList[handle]!=null) )
					{
						cmd.config.assign( McSvrActivity.m_cardsetList[handle] );
						cmd.tag = 0;
					}else if( handle==0 ){
						cmd.config.assign( McSvrActivity.m_cardset );
						cmd.tag = 0;
					}else
						cmd.tag = -1;
					cmd.config.cardtype = McSvrActivity.m_mcnetMode;
				}else{
					cmd.config.assign(  McSvrActivity.m_cardset );
					cmd.tag = 0;
				}
			} catch (Exception e) {
				cmd.tag = 2;
				e.printStackTrace();
			}
		}
		cmd.head.cmd = pt.SM_GetCardSet;
		cmd.head.len = cmd.length();
		byte[] cmdbuf = getSendBuf();
		cmd.CopyToBuf_C( cmdbuf, 0, handle, ex_msgcode );
		SendBuf(cmdbuf, 0, cmd.head.len);
	}

	public void OnRecvSetTime(byte[] recvbuf, int offset, int buflen) {
		// Body: time type, a 40-byte time string, and for type 2 a 40-byte time zone. Only a
		// 15-character time, the form OnRecvGetTime produces, is accepted, and only when the
		// native side is up. Failure puts 2 in the high 16 bits: (2<<16)+326 = 131398.
		int timetype = pt.buf2int( recvbuf, offset );
		offset += 4;
		String stime = pt.cbuf2string( recvbuf, offset, 40 );
		offset += 40;
		String msg = McSvrActivity.m_language==0?"设置成功":"set clock ok";
		boolean rechg = false;
		int     code = 0;
		if( timetype==2 && buflen>(offset+1) ) {
			String tz = pt.cbuf2string( recvbuf, offset, 40 );
			McSvrActivity.m_mcvSvr.setTimezone(tz);
			System.out.println( "set timezone " + tz );
		}
		System.out.println( "set time:" + stime );
		if( stime.length()==15 && McSvrActivity.m_mcnetMgr.IsInitOk() )
		{
			rechg = true;
		}else{
			code = 2;
			msg = McSvrActivity.m_language==0?"设置失败":"set clock failed";
		}
		SendSvrMsg( msg, (code<<16)+326 );
		if( rechg )
		{
			Message msg2 = new Message();
			msg2.what = McSvrActivity.m_msg_settime;
			msg2.arg1 = 1;
			McSvrActivity.m_stime = stime;
			McSvrActivity.mainHandler.sendMessage(msg2);
		}
	}

	public void OnRecvGetTime(byte[] recvbuf, int offset, int buflen) {
		int timetype = pt.buf2int( recvbuf, offset );
		offset += 4;
		String stime = pt.cbuf2string( recvbuf, offset, 40 );
		offset += 40;

		// Answers with the local time as yyyyMMdd.HHmmss under code 325, then the time zone. The
		// request fields are not used.
		Date date = new Date();
		String ymdhis = String.format("%04d%02d%02d.%02d%02d%02d", date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
		SendSvrMsg( ymdhis, 325);
		SendSvrMsg( McSvrActivity.m_mcvSvr.getTimezone(), pt.msg_cm_timezone);
	}
	
	public boolean initUdpSocket() {
		// An existing socket is reused. Returns false only when creating it fails.
		System.out.println( "init udp" );
		if( m_ds!=null )
			return true;
		boolean bRet = true;
		try {
			m_ds = new DatagramSocket();
		} catch (SocketException e) {
			bRet = false;
			e.printStackTrace();
		}
		return bRet;
	}

	public boolean sendVideoData( byte[] buf, int offset, int len )
	{
		// Sends the bytes as one datagram to port 6004 on the loopback address. Returns false when
		// there is no socket or the send fails.
		if( m_ds==null )
			return false;
		DatagramPacket dp = null;
		try {
			dp = new DatagramPacket( buf, offset, len, InetAddress.getByName( "127.0.0.1"), 6004 );
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
		try {
			m_ds.send( dp );
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void OnRecvVideoData(byte[] recvbuf, int offset, int buflen) {
		int axisx = pt.buf2int( recvbuf, offset );
		offset += 4;
		int axisy = pt.buf2int( recvbuf, offset );
		offset += 4;
		int datalen = pt.buf2int( recvbuf, offset );
		offset += 4;
		// The third body word says how many of the following bytes are forwarded.
		sendVideoData( recvbuf, offset, datalen );
	}
	
	public void OnRecvVideoNetCmd(byte[] recvbuf, int offset, int buflen) {
		int cmd 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int wh 			= pt.buf2int( recvbuf, offset );
		offset += 4;
		int height 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int addrlen 	= pt.buf2int( recvbuf, offset );
		offset += 4;
		int axisx 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int axisy 		= pt.buf2int( recvbuf, offset );
		offset += 4;
		int videodecode = wh&15;
		String msg = "";
		
		pt.TSM_VideoNetCmd rcmd = new pt.TSM_VideoNetCmd();
		rcmd.head.cmd = pt.SM_VideoNetCmd;
		rcmd.head.len = rcmd.length();
		rcmd.tag = 0;
		rcmd.cmd = cmd;
		// 101 starts video with the given size, address length and decoder (low 4 bits of the
		// second word) and opens the UDP socket; 102 stops it; 103 only refreshes the activity
		// time. tag 1 means start failed, 2 socket failed. Every command gets a reply.
		switch( cmd )
		{
		case 101:
		{
			if( !McSvrActivity.m_mcvSvr.startVideoNet( height, addrlen, axisx, axisy, videodecode ) )
			{
				rcmd.tag = 1;
				msg = "start videonet failed";
			}
			if( m_ds==null )
			{
				if( !initUdpSocket() )
				{
					rcmd.tag = 2;
					msg = "udp failed";
				}
			}
			McSvrActivity.m_VideoNetLastTime = (new Date()).getTime();
		}
		break;
		case 102:
		{
			McSvrActivity.m_mcvSvr.stopVideoNet( 102 );
		}
		break;
		case 103:
		{
			McSvrActivity.m_VideoNetLastTime = (new Date()).getTime();
		}
		break;
		}
		byte[] cmdbuf = getSendBuf();
		rcmd.CopyToBuf_C(cmdbuf, 0, msg );
		SendBuf(cmdbuf, 0, rcmd.head.len);
	}
	
	public void OnRecvHdmiIn(byte[] recvbuf, int offset, int buflen) {
		int cmd = pt.buf2int( recvbuf, offset );
		offset += 4;
		int datatype = pt.buf2int( recvbuf, offset );
		offset += 4;
		int param = pt.buf2int( recvbuf, offset );
		offset += 4;
		int mapleft = pt.buf2int( recvbuf, offset );
		offset += 4;
		int maptop = pt.buf2int( recvbuf, offset );
		offset += 4;
		int mapwidth = pt.buf2int( recvbuf, offset );
		offset += 4;
		int mapheight = 0;
		// The map height is present only when datatype bit 0 is set.
		if( (datatype&1)!=0 )
		{
			mapheight = (int)pt.buf2short( recvbuf, offset );
		}

		pt.TSM_HdmiIn rcmd = new pt.TSM_HdmiIn();
		rcmd.head.cmd = pt.SM_HdmiIn;
		rcmd.head.len = rcmd.length();
		rcmd.tag = 0;
		rcmd.cmd = cmd;
		String msg = "";
		sa.ps( "Recv HDMIIN cmd" );
		// Start commands post object type 2 for AV and 1 for HDMI to the main thread. Type 2 and 3
		// clients sending a zero origin get the stored map. Cut level and start mode are saved.
		// GetSet sends a separate HdmiInSet frame before the normal reply.
		switch( cmd )
		{
		case pt.HDMI_StartHdmi:
		case pt.HDMI_StartAv:
			if( McSvrActivity.m_openhdmi )
			{
				Message msg2 = new Message();
				msg2.what = McSvrActivity.m_msg_hdmiinStart;
				Bundle bd = new Bundle();
				bd.putInt( "objtype", cmd==pt.HDMI_StartAv?2:1 );
				bd.putInt( "n1", param );
				if( (this.clienttype==2 || this.clienttype==3) && mapleft==0 && maptop==0 )
				{
					mapleft = McSvrActivity.m_hdmiin_left;
					maptop = McSvrActivity.m_hdmiin_top;
					mapwidth = McSvrActivity.m_hdmiin_width;
					mapheight = McSvrActivity.m_hdmiin_height;
				}
				bd.putInt( "n2", mapleft );
				bd.putInt( "n3", maptop );
				bd.putInt( "n4", mapwidth );
				bd.putInt( "n5", mapheight );
				msg2.setData( bd );
				McSvrActivity.mainHandler.sendMessage( msg2 );
			}else
			{
				rcmd.tag = 1;
				msg = "can't start HDMI_IN /AV_IN !";
			}
			break;
		case pt.HDMI_Stop:
		{
			Message msg2 = new Message();
			msg2.what = McSvrActivity.m_msg_hdmiinStop;
			McSvrActivity.mainHandler.sendMessage( msg2 );
		}
			break;
		case pt.HDMI_CutWin:
			if( McSvrActivity.m_mcnetMgr.IsInitOk() )
			{
				McSvrActivity.m_mcnetMgr.mcnet_cmd( McnetManager.MCNET_CMD_HDMICUTWIN, param, 0, 0 );
				McSvrActivity.m_hdmiCutLevel = param;
				McSvrActivity.SaveConfig();
			}
			break;

		case pt.HDMI_StartMode:
		{
			McSvrActivity.m_hdmiStartMode = param;
			McSvrActivity.SaveConfig();
		}
			break;
			
		case pt.HDMI_GetSet:
		{
			SendHdmiInSet();
		}
			break;
		}
		byte[] sendbuf = getSendBuf();
		rcmd.CopyToBuf_C( sendbuf, 0, msg );
		SendBuf( sendbuf, 0, rcmd.head.len );
	}
	
	public void OnRecvAdbCmd( byte[] recvbuf, int offset, int buflen )
	{
		int cmd 		= pt.buf2int( recvbuf, offset );
		int cmdtag 		= pt.buf2int( recvbuf, offset+=4);
		int w 			= pt.buf2int( recvbuf, offset+=4);
		int h	 		= pt.buf2int( recvbuf, offset+=4);
		int a_len	 	= pt.buf2int( recvbuf, offset+=4);
		offset += 4;
		String cmdline = pt.cbuf2string(recvbuf, offset, 200 );
		
		pt.TSM_AdbCmd rcmd = new pt.TSM_AdbCmd();
		rcmd.head.cmd = pt.SM_AdbCmd;
		rcmd.head.len = rcmd.length();
		rcmd.tag = cmd;
		rcmd.ret = 0;
		byte[] sendbuf = getSendBuf();
		rcmd.CopyToBuf_C( sendbuf, 0 );
		SendBuf( sendbuf, 0, rcmd.head.len );
		
		// The reply has already gone out. A reboot notifies the main thread, sleeps 5 s on this
		// connection's thread and reboots. Every command, reboot included, is also passed to the
		// native command handler.
		if( cmdline.equals( "reboot" ) )
		{
			McSvrActivity.mainHandler.sendEmptyMessage( McSvrActivity.m_msg_Reboot );
			try {
				Thread.currentThread().sleep( 5000 );
				McSvrActivity.reboot();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		McSvrActivity.m_mcnetMgr.mcnet_cmd3( McnetManager.MCNET_CMD_ADBCMD, cmdtag, w, h, cmdline, "" );
    }
	
	public void OnRecvGetMac(byte[] recvbuf, int offset, int buflen) {
		int tag = pt.buf2int( recvbuf, offset );
		offset += 4;
		
		pt.TSM_GetMac cmd = new pt.TSM_GetMac();
		cmd.head.cmd = pt.SM_GetMac;
		cmd.head.len = cmd.length();
		String str = "";
		// Without a MAC list, the stored single MAC is sent, with tag 1 if there is none. With a
		// list, the first entry is sent plus the second when there are exactly two, or the third
		// when there are three.
		if (McSvrActivity.m_mcvSvr.maclist == null) {
			if (McSvrActivity.m_mac0!=null && McSvrActivity.m_mac0.length() > 0) {
				cmd.tag = 0;
				str = McSvrActivity.m_mac0;
			}else 
				cmd.tag = 1;
		}else {
			cmd.tag = 0;
			str = McSvrActivity.m_mcvSvr.maclist.get(0);
			if (McSvrActivity.m_mcvSvr.maclist.size() == 2)
				str += " " + McSvrActivity.m_mcvSvr.maclist.get(1);
			else if (McSvrActivity.m_mcvSvr.maclist.size() == 3)
				str += " " + McSvrActivity.m_mcvSvr.maclist.get(2);
		}
		byte[] sendbuf = getSendBuf();
		cmd.CopyToBuf_C(sendbuf, 0, str );
		SendBuf(sendbuf, 0, cmd.head.len);
	}

	
	public void OnRecvMcvPlayState(byte[] buf, int ofs, int buflen) {
		// Tag bits: 1 list present, 2 kept in the mode tag, 4 replace all files, 8 delete the list
		// in mode 0, 16 lx play, 64 (bit 6) a minimum play time after the list. The list length is
		// range-checked against the buffer before use.
		int playModeTag = pt.buf2int(buf,ofs); ofs+=4;
		int playMode = pt.buf2int(buf, ofs); ofs+=4;
		int listlen = pt.buf2int(buf, ofs); ofs+=4;
		if (listlen < 0 || ofs < 0 || ofs > buf.length || listlen > buf.length - ofs)
			return;
		boolean isDelAllFiles = ((playModeTag&4) != 0);
		if (pt.isBit(playModeTag, 6) && buf.length - ofs - listlen >= 4) {
			int playMinSec = pt.buf2int(buf, ofs+listlen);
			McSvrActivity.playMgr.m_playMcvMinSec = playMinSec;
		}
		
		McSvrActivity.m_IsStopMcvByHand = false;
		boolean isChanged = false;
		//有播放列表内容
		if (playMode==1 && ((playModeTag&1) != 0 || isDelAllFiles)) {
			// The list bytes are decoded with the platform's default charset.
			if (listlen > 0) {
				McSvrActivity.m_IsNeedResetPlayList = true;
				String strList=new String(buf, ofs, listlen);
				boolean isLxPlay = ((playModeTag&16) != 0);
				McSvrActivity.playMgr.SavePlayMcvList(strList, isDelAllFiles, isLxPlay);
				McSvrActivity.playMgr.setNeedResetWinPlayList(true);
				
				isChanged = true;
			}
		}
		//有播放模式内容
		if (!isDelAllFiles || McSvrActivity.playMgr.m_playMcvMode!=3) {
			// Mode 2 is never stored from here. With replace-all while the mode is 3, only the
			// window lists are reset.
			if (McSvrActivity.playMgr.m_playMcvMode != playMode && playMode!=2) {
				McSvrActivity.playMgr.m_playMcvMode = playMode;
				isChanged = true;
			}
			
			if (playMode==0 && (playModeTag&8) != 0) {
				McSvrActivity.playMgr.delPlayMcvList();
			}
		} else {
			McSvrActivity.playMgr.setNeedResetWinPlayList(true);
		}
		if (playMode==1) {
			if ((playModeTag&2) != 0)
			{
				McPlayListMgr.m_playMcvModeTag |= 2;
			} else {
				McPlayListMgr.m_playMcvModeTag &= ~2;
			}
		}
		// Playback restarts only when something changed and the config saved.
		if (McSvrActivity.SaveConfig() && isChanged) {
			McSvrActivity.m_IsNeedPlayMcv = true;
		}
	}
	
	public void SendMcvPlayState() {
		// Sends the timer program state first (skipped when timer.mcv is missing), then the
		// current mode with its play list.
		SendMcvPlayState(true);
		SendMcvPlayState(false);
	}
	//获取播放列表和当前播放模式
	public void SendMcvPlayState(boolean isTimer) {
		// Files under 60,000 bytes are read straight into the send buffer after the header. This
		// relies on getSendBuf returning the same buffer on each call from this thread.
		pt.TSM_McvPlayState mcd = new pt.TSM_McvPlayState();
		mcd.head.cmd = pt.SM_McvPlayState;
		mcd.head.len = mcd.length();
		mcd.tag = McSvrActivity.playMgr.m_playMcvModeTag;
		mcd.playmode = McSvrActivity.playMgr.m_playMcvMode;
		mcd.datalen = 0;
		if (isTimer || mcd.playmode == 1) {
			String fn = "";
			if (isTimer) {
				fn = McSvrActivity.mcpath + "/timer.mcv";
				if (!McFileUtils.IsExists(fn))
					return;
				mcd.playmode = 2;
			} else if (mcd.playmode == 1) {
				fn = McSvrActivity.mcpath + "/playlist.txt";
			}
			if (McFileUtils.IsExists(fn))
			{
				try {
					FileInputStream fis=new FileInputStream(fn);
					try {
						int datalen = fis.available();
						if (datalen<60000) {
							mcd.datalen = datalen;
							fis.read(getSendBuf(), mcd.head.len, mcd.datalen);
							mcd.head.len += mcd.datalen;
						}
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		if (McSvrActivity.playMgr.m_playMcvMinSec!=0) {
			mcd.tag |= 64;
			mcd.minplaysec = McSvrActivity.playMgr.m_playMcvMinSec;
			mcd.head.len =  mcd.length();
		}
		byte[] sendbuf = getSendBuf();
		mcd.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, mcd.head.len);
		// Each call repeats the reboot-time data frame, so SendMcvPlayState() sends it twice.
		SendSvrData(101, McSvrActivity.m_rebootTimeMin, 0, 0, 0);
	}
	
	public void OnRecvCmd(byte[] buf, int ofs, int buflen) {
		// Generic option command. cmd selects the action; p1–p3 and p5 are parameters, and a
		// 200-character string follows. The fourth word and the second float are skipped. Every
		// command, known or not, is acknowledged with SM_Cmd echoing cmd, and retData is filled
		// for sync-copy progress.
		int cmd = pt.buf2int(buf, ofs); ofs+=4;
		int p1 = pt.buf2int(buf, ofs); ofs+=4;
		int p2 = pt.buf2int(buf, ofs); ofs+=4;
		int p3 = pt.buf2int(buf, ofs); ofs+=4;
		pt.buf2int(buf, ofs); ofs+=4;
		float p5 = pt.buf2float(buf, ofs); ofs+=4;
		pt.buf2float(buf, ofs); ofs+=4;
		String data = pt.ubuf2string(buf, ofs,200);
		
		System.out.println("cmd " + cmd + " " + p1);
		String retData = "";
		switch (cmd) {
		// A manual level switches brightness to mode 1, and the tick and flag ask for a brightness
		// check.
		case pt.CMD_SetBright:
			McSvrActivity.m_brightManual = p1;
			McSvrActivity.m_brightMode = 1;
			McSvrActivity.m_tickNeedCheckBright = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckBright = true;
			McSvrActivity.SaveConfig();
			break;
		case pt.CMD_SetBrightMode:
			McSvrActivity.m_brightMode = p1;
			McSvrActivity.m_tickNeedCheckBright = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckBright = true;
			McSvrActivity.SaveConfig();
			break;
		case pt.CMD_SetRelay: //OPT_SET_RELAY
			McSvrActivity.m_mcvSvr.SetRelay(p1, p2);
			break;
		case pt.CMD_SetRelayMode: //OPT_SET_RELAYMODE
			McSvrActivity.m_relayMode = p1;
			McSvrActivity.SaveConfig();
			McSvrActivity.m_IsNeedCheckRelay = true;
			break;
		case pt.CMD_SetHdmiCutWin: //OPT_MCNETPORT
			if (McSvrActivity.m_mcnetMgr.IsInitOk()) {
				McSvrActivity.m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_HDMICUTWIN, p1, 0, 0);
			}
			break;
		case pt.CMD_SetReboot: //OPT_REBOOTTIME
			McSvrActivity.m_rebootTimeMin = p1;
			McSvrActivity.SaveConfig();
			break;
		case pt.CMD_SetRgbMode: // 调整接口
			if (McSvrActivity.m_rgbmode != p1) {
				McSvrActivity.m_rgbmode = p1;
				McSvrActivity.SaveConfig();
				Message m = new Message();
				m.what = McSvrActivity.m_msg_resetRGB;
				McSvrActivity.mainHandler.sendMessage(m);
			}
			break;
		case pt.CMD_Set3G: //OPT_MCNETPROTOCOL
			if (McSvrActivity.m_mcnetMgr.IsInitOk()) {
				McSvrActivity.m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SET3G, p1, 0, 0);
			}
			break;
		case pt.CMD_SetFastBoot: //OPT_FASTBOOT
			McSvrActivity.m_FastBoot = p1;
			McSvrActivity.SaveConfig();
			break;
		case 113: //OPT_REPLAY
			{
				Message m = new Message();
				m.what = McSvrActivity.m_msg_replayMcv;
				m.arg1=p1;
				McSvrActivity.mainHandler.sendMessage(m);
			}
			break;
		case pt.CMD_SetVolume: //OPT_SETVOLUME
			McSvrActivity.m_volumeManual = p1;
			McSvrActivity.m_volumeMode = 1;
			McSvrActivity.m_tickNeedCheckVolume = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckVolume = true;
			McSvrActivity.SaveConfig();
			break;
		case pt.CMD_SetVolumeMode: //OPT_SETVOLUME_MODE
			McSvrActivity.m_volumeMode = p1;
			McSvrActivity.m_tickNeedCheckVolume = sa.GetTickCount();
			McSvrActivity.m_IsNeedCheckVolume = true;
			McSvrActivity.SaveConfig();
			break;
		case pt.CMD_SetTimeMode: //OPT_MCVTIMEMODE
			if (p1!=McSvrActivity.m_timeMode) {
				McSvrActivity.m_timeMode = p1;
				McSvrActivity.m_hasCheckTime = false;
				McSvrActivity.SaveConfig();
				McSvrActivity.m_mcvSvr.RestartMcSvr();
			}
			break;
		case pt.CMD_OpenScreen: // OPT_OPENSCREEN
		{
			Message m = new Message();
			m.what = McSvrActivity.m_msg_openScreen;
			m.arg1=p1;
			McSvrActivity.mainHandler.sendMessage(m);
		}
		break;
		case pt.CMD_CloseScreen: // OPT_CLOSESCREEN
		{
			Message m = new Message();
			m.what = McSvrActivity.m_msg_closeScreen;
			m.arg1=p1;
			McSvrActivity.mainHandler.sendMessage(m);
		}
		break;
		case pt.CMD_SetLogMode: //OPT_LOGMODE
			if (p1!=McSvrActivity.m_logmode) {
				McSvrActivity.m_logmode = p1;
				McSvrActivity.SaveConfig();
			}
			break;
		// The main thread is told first, then this connection's thread sleeps 3 s before
		// rebooting.
		case pt.CMD_Reboot: //OPT_REBOOT
			McSvrActivity.mainHandler
					.sendEmptyMessage(McSvrActivity.m_msg_Reboot);
			try {
				Thread.currentThread().sleep(3000);
				McSvrActivity.reboot();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case pt.CMD_OpenMcvTimer: //OPT_MCVTIMER
		{
			// Only p1 == 1 turns the timer on, and turning it on also reloads the timer programs.
			boolean openTimer = (p1==1);
			if (McSvrActivity.playMgr.m_IsOpenMcvTimer != openTimer) {
				McSvrActivity.playMgr.m_IsOpenMcvTimer = openTimer;
				McSvrActivity.SaveConfig();
				Message m = new Message();
				if (McSvrActivity.playMgr.m_IsOpenMcvTimer) {
					m.what = McSvrActivity.m_msg_loadTimerMcv;
					McSvrActivity.mainHandler.sendMessage(m);
				}
				McSvrActivity.m_IsNeedPlayMcv = true;
			}
		}
			break;
		case pt.CMD_SetOnOff: //OPT_TIMEONOFF
			McSvrActivity.m_OnTimeMin = p1;
			McSvrActivity.m_OffTimeMin = p2;
			McSvrActivity.SaveConfig();
			McSvrActivity.m_msg_CheckOnOff = 1;
			break;
		case pt.CMD_SetLxMode: //OPT_LXMODE
			McSvrActivity.m_lxmode = p1;
			McSvrActivity.SaveConfig();
			McSvrActivity.m_IsNeedPlayMcv = true;
			if (McSvrActivity.m_rgbmode != 1) 
			{
				McSvrActivity.m_rgbmode = 1;
				McSvrActivity.SaveConfig();
				Message m = new Message();
				m.what = McSvrActivity.m_msg_resetRGB;
				McSvrActivity.mainHandler.sendMessage(m);
			}
			break;
		case pt.CMD_SetAutoSize: //OPT_AUTOSIZE
			if (McSvrActivity.m_autosize != p1) {
				McSvrActivity.m_autosize = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case pt.CMD_SetDefaultBright: //OPT_BRIGHT
			if (McSvrActivity.DEFAULT_BRIGHT != p1) {
				McSvrActivity.DEFAULT_BRIGHT = p1;
				McSvrActivity.SaveConfig();
			}
			break;
		case pt.CMD_SetSyncMode: //OPT_SYNCMODE
			if (McSvrActivity.m_SyncMode != p1) {
				McSvrActivity.m_SyncMode = p1;
				// m_SyncMode0 keeps the requested mode even when m_SyncMode already matches.
				McSvrActivity.m_SyncMode0 = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			} else {
				if (McSvrActivity.m_SyncMode0 != p1) {
					McSvrActivity.m_SyncMode0 = p1;
					McSvrActivity.SaveConfig();
				}
			}
			break;
		case pt.CMD_Pause: //OPT_PAUSE
			McSvrActivity.mainHandler
			.sendEmptyMessage(McSvrActivity.m_msg_pauseMcv);
			break;
		case pt.CMD_Resume: //OPT_RESUME
			McSvrActivity.mainHandler
					.sendEmptyMessage(McSvrActivity.m_msg_resumeMcv);
			break;
		case pt.CMD_SetActiveWinno: //OPT_SETACTIVEWIN
			McSvrActivity.m_activeWinNo = p1;
			break;
		// Stops the program, starts RGB capture and at once asks the peer for the next data with
		// tag 5.
		case pt.CMD_ShowRGB: //OPT_STARTRGBSHOT
			McSvrActivity.stopMcv();
			McSvrActivity.m_mcvSvr.startRgbShot(p1, p2);
			sendGetNextData(5);
			break;
		case pt.CMD_StopRGB: //OPT_STOPRGBSHOT
			McSvrActivity.m_mcvSvr.stopRgbShot();
			McSvrActivity.PlayMcv();
			break;
		case pt.CMD_YXSTART: //OPT_ENABLE_YXSCREEN
			McSvrActivity.m_yxdisable = 0;
			McSvrActivity.setNeedResetPlayer();
			break;
		case pt.CMD_YXAREA: //OPT_SWAPYXAREA
			if (McSvrActivity.getPlayer()!=null)
				McSvrActivity.getPlayer().swapYXArea();
			break;
		case pt.CMD_YXSTOP: //OPT_DISABLE_YXSCREEN
			McSvrActivity.m_yxdisable = 1;
			McSvrActivity.setNeedResetPlayer();
			break;
		case pt.CMD_YXSCREEN: //OPT_SWAPYXSCREEN
			if (McSvrActivity.getPlayer()!=null)
				McSvrActivity.getPlayer().swapYXScreen();
			break;
		case pt.CMD_SetAutoVideoMode: //OPT_SETAUTOVIDEO
			if (p1!=McSvrActivity.m_AutoVideoPlayMode) {
				sa.ps("set autovideo "+p1);
				McSvrActivity.m_AutoVideoPlayMode = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case pt.CMD_Hello: //OPT_HELLO_MESS
		{
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_hellomess);
		}
		break;
		case pt.CMD_GetMcvPlayState: //命令 获取播放列表
			SendMcvPlayState();
			break;
		case pt.CMD_McBox_SelectFace: //OPT_TEST_SELECTFACE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSelectFace(p1);
			}
			break;
		case pt.CMD_McBox_RotFace: //OPT_TEST_ROTFACE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testRotFace(p1, p2);
			}
			break;
		case pt.CMD_McBox_SwapFace: //OPT_TEST_SWAPFACE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSwapFace(p1, p2);
			}
			break;
		case pt.CMD_McBox_SaveSet: //OPT_TEST_SAVESET
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSaveSet();
			}
			break;
		case pt.CMD_McBox_StartSet: //OPT_TEST_STARTSET
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testStartSet();
			}
			break;
		case pt.CMD_McBox_SetModel: //OPT_TEST_SETMODEL
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSetModel(data, p1==0);
			}
			break;
		case pt.CMD_McBox_SetSize: //OPT_TEST_SETSIZE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSetSize(p1);
			}
			break;
		case pt.CMD_McBox_Reset: //OPT_TEST_SETRESET
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testReset(p1);
			}
			break;
		case pt.CMD_McBox_SetOutSize: //OPT_TEST_SETOUTSIZE
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.testSetOutSize(p1, p2,p3==0);
			}
			break;
		case pt.CMD_McBox_DeleteSet: //OPT_DEL_MODEL
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.mIsNeedResetMcBoxInfo = true;
				McSvrActivity.getPlayer().mMcBoxMgr.testDelSet();
			}
			break;
		case pt.CMD_McBox_SetScreenDx:
			if (McSvrActivity.getPlayer()!= null)
			{
				McSvrActivity.getPlayer().mMcBoxMgr.setUserScreenDx(p1, p2,p3!=0);
			}
			break;
		case pt.CMD_GetSyncCopyProgress:
		{
			float syncCopyProgress = 0;
			int state=0;
			if (McSvrActivity.m_mcvSvr.mMgrFile!=null) {
				syncCopyProgress = McSvrActivity.m_mcvSvr.mMgrFile.getSyncCopyProgress();
				state = McSvrActivity.m_mcvSvr.mMgrFile.getSyncCopyState();
			}
			// Example reply: jd=0.500000;state=1.
			retData = String.format("jd=%f;state=%d", syncCopyProgress, state);
		}
		break;
		case pt.CMD_SetDefaultWinMode: // AUTOMODE_SETWIN
			if (McSvrActivity.m_defaultWinMode != p1) {
				McSvrActivity.m_defaultWinMode = p1;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case pt.CMD_SetLedDP: // AUTOMODE_INUM
			if (McSvrActivity.m_ledDP != p5) {
				McSvrActivity.m_ledDP = p5;
				McSvrActivity.SaveConfig();
				McSvrActivity.setNeedResetPlayer();
			}
			break;
		case pt.CMD_StartAXS: //OPT_STARTAXS
			sa.ps("Recv StartAXS from %s", m_IP);
			// Makes this connection the AXS client.
			mStartAXSTick = sa.GetTickCount();
			mIsStartAXS = true;
			McSvrActivity.m_mcvSvr.mAxsClient = this;
			break;
		case pt.CMD_StopAXS: //OPT_STOPAXS
			sa.ps("Recv StopAXS from %s", m_IP);
			McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_stopaxs);
			break;
		case pt.CMD_DisableMcBox: //硬件检测
			if (p1 == 1) {
				McSvrActivity.startDisableMcBox();
			} else {
				McSvrActivity.stopDisableMcBox();
			}
			break;
		case pt.CMD_ShotScreenFile:
			sa.ps("recv need shot png");
			// The client waits for the PNG. release() clears this reference if the connection
			// closes first.
			McSvrActivity.m_clientWaitShot = this;
			McSvrActivity.m_mcnetMgr.mcnet_cmd(McnetManager.MCNET_CMD_SHOTPNG,0, 0, 0);
			break;
		default:
			break;
		}

		pt.TSM_Cmd msg = new pt.TSM_Cmd();
		msg.head.cmd = pt.SM_Cmd;
		msg.head.len = msg.length();
		msg.tag=cmd;
		msg.ret=0;
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0, retData);
		SendBuf(sendbuf, 0, msg.head.len);
	}

	
	
public void OnRecvRelay(byte[] buf, int off, int len)
{
	// Body: mode, 12 skipped bytes, then two 40-character names of 80 bytes each. Mode -1 and
	// empty names keep the stored values. The reply is a text message.
	int idx = off;
	
	int mode = pt.buf2int(buf, idx);
	
	idx += 4 + 12;
	
	String rname1 = pt.ubuf2string(buf, idx, 40);
	idx += 80;
	
	String rname2 = pt.ubuf2string(buf, idx, 40);
	
	if (mode != -1){
		McSvrActivity.m_relayMode = mode;
	}
	
	if (rname1.length() > 0){
		McSvrActivity.m_relayName1 = rname1;
	}
	
	if (rname2.length() > 0){
		McSvrActivity.m_relayName2 = rname2;
	}
	
	McSvrActivity.SaveConfig();
	
	String msg = McSvrActivity.m_language == 0 ? "已上传继电器设置" : "set relay ok";
	
	SendSvrMsg(msg, 0);
}
public void SendMcvBright(){
	
	// Sends brightness mode, manual and current level, and schedule count, plus mcv.bright.xml
	// when it is under 60,000 bytes.
	pt.TSM_McvBright msg = new pt.TSM_McvBright();
	
	msg.head.cmd = pt.SM_McvBright;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.brightMode = McSvrActivity.m_brightMode;
	msg.brightManual = McSvrActivity.m_brightManual;
	msg.curBright = McSvrActivity.getcurBright();
	msg.brightTimeCount = 0;
	if (McSvrActivity.m_mcvSvr.m_brightTime != null){
		msg.brightTimeCount = McSvrActivity.m_mcvSvr.m_brightTime.size();
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/mcv.bright.xml";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					// The file is read into the send buffer before the header is copied into that
					// same buffer, so both getSendBuf calls must return one buffer.
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0);	
	
	SendBuf(buf, 0, msg.head.len);			
}

public void SendMcvVolume(){
	
	pt.TSM_McvVolume msg = new pt.TSM_McvVolume();
	
	msg.head.cmd = pt.SM_McvVolume;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.volumeMode = McSvrActivity.m_volumeMode;
	msg.volumeManual = McSvrActivity.m_volumeManual;
	// A negative current volume is reported as 100.
	msg.curVolume = McSvrActivity.m_curVolume < 0 ? 100 : McSvrActivity.m_curVolume;
	msg.volumeTimeCount = 0;
	if (McSvrActivity.m_mcvSvr.m_volumeTime != null){
		msg.volumeTimeCount = McSvrActivity.m_mcvSvr.m_volumeTime.size();
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/mcv.volume.xml";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0);	
	
	SendBuf(buf, 0, msg.head.len);			
}


public void SendMcvRelay(){
	
	// Same layout as the brightness and volume frames, plus both relay names.
	pt.TSM_McvRelay msg = new pt.TSM_McvRelay();
	
	msg.head.cmd = pt.SM_McvRelay;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.relayMode = McSvrActivity.m_relayMode;
	msg.relayTimeCount = 0;
	if (McSvrActivity.m_mcvSvr.m_relayTime != null){
		msg.relayTimeCount = McSvrActivity.m_mcvSvr.m_relayTime.size();
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/mcv.relay.xml";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0,McSvrActivity.m_relayName1, McSvrActivity.m_relayName2);	
	
	SendBuf(buf, 0, msg.head.len);				
}


public void SendHdmiInSet(){
	pt.TSM_HdmiInSet msg = new pt.TSM_HdmiInSet();
	msg.head.cmd = pt.SM_HdmiInSet;
	msg.head.len = msg.length();
	
	msg.tag = 0;
	
	msg.hdmiStartMode = McSvrActivity.m_hdmiStartMode;
	msg.hdmiCutLevel = McSvrActivity.m_hdmiCutLevel;
	// hdmiTimeMode is 1 when the first page of the HDMI timer program plays as a popup.
	msg.hdmiTimeMode = 0;
	if (McPlayListMgr.m_timerMcvHdmi != null){
		if (McPlayListMgr.m_timerMcvHdmi.pagelist.size() > 0){
			if (McPlayListMgr.m_timerMcvHdmi.pagelist.get(0).PlayTimeMode == Mcv.TPlayTimeMode.pmPopup){
				msg.hdmiTimeMode = 1;
			}
		}
	}
	
	msg.datalen = 0;
	
	String fn = McSvrActivity.mcpath + "/timer_hdmi.mcv";
	
	if (McFileUtils.IsExists(fn)){
		try {
			FileInputStream fw = new FileInputStream (fn);
			try {
				int len = fw.available();
				if (len < 60000) 
				{
					msg.datalen = len;
					
					fw.read(getSendBuf(), msg.head.len, msg.datalen);
					
					msg.head.len += msg.datalen;
				}
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}	
	
	byte[] buf;
	
	buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0);	
	
	SendBuf(buf, 0, msg.head.len);	
}

public void SendSvrData(int c, int d1, int d2, int d3, int d4)
{
	pt.TSM_SvrData msg = new pt.TSM_SvrData();
	
	msg.head.cmd = pt.SM_SvrData;
	msg.head.len = msg.length();
	
	// Callers use command 101 to send the reboot time in minutes.
	msg.cmd = c;
	msg.n[0] = d1;
	msg.n[1] = d2;
	msg.n[2] = d3;
	msg.n[3] = d4;
	msg.tag = 0;
	
	byte[] buf = getSendBuf();
	
	msg.CopyToBuf_C(buf, 0, null);	
	
	SendBuf(buf, 0, msg.head.len);	
	
}

public void OnRecvFTP(byte[]buf, int off, int len)
{
	// Layout: skipped word, type, 40-byte address, port, 20-byte user and password, 10-byte file
	// type, 80-character path and cache dir of 160 bytes each, then a word used as the group name
	// length. Type bit 0x10 asks to play after download. Reply tag 0 with the downloader's
	// timeout, or 1.
	int idx = off;
	
	pt.buf2int(buf, idx);
	
	idx += 4;
	int ftptype = pt.buf2int(buf, idx);idx += 4;
	String AddrIP = pt.cbuf2string(buf, idx, 40);idx += 40;
	int port = pt.buf2int(buf, idx);idx += 4;
	String user = pt.cbuf2string(buf, idx, 20);idx += 20;
	String pass = pt.cbuf2string(buf, idx, 20);idx += 20;
	String filetype = pt.cbuf2string(buf, idx, 10);idx += 10;
	String Path = pt.ubuf2string(buf, idx, 80);idx += 160;
	String CacheDir = pt.ubuf2string(buf, idx, 80);idx += 160;
	
	int ftpTimeOut = pt.buf2int(buf, idx); idx += 4;
	pt.buf2int(buf);
	String GroupName = "";
	// The group name is read 4 bytes further on, and only for lengths 1–499.
	if (ftpTimeOut > 0 && ftpTimeOut < 500){
		GroupName  = pt.ubuf2string(buf, idx + 4, ftpTimeOut);
	}
	
	System.out.println("Recv FTP:"+AddrIP+" " + Path);
	
	int isPlay = ((ftptype & 0x10) != 0) ? 1 : 0;
	
	FTP m_pFtp = null;
	
	if (McSvrActivity.mMgrFtp != null){
		
		m_pFtp = McSvrActivity.mMgrFtp.FtpDownLoad(AddrIP, port, user, pass, filetype,
		   isPlay, Path, CacheDir, ftptype, GroupName);
		
	}
	
	pt.TSM_FTP msg = new pt.TSM_FTP();
	msg.head.cmd = pt.SM_FTP;
	msg.head.len = msg.length();
	
	if (m_pFtp != null){
		msg.tag = 0;
		msg.ftpTimeOut = m_pFtp.getTimeOut();
	}
	else{
		msg.tag = 1;
		msg.ftpTimeOut = 0;
	}
	byte[] buffer = getSendBuf();
	
	msg.CopyToBuf_C(buffer, 0);	
	sa.ps("FTP start tag=%d", msg.tag);
	SendBuf(buffer, 0, msg.head.len);	
}

public void OnRecvFTPState(byte[]buf, int off, int len)
{
	// The path is read only for frames longer than 16 bytes. Bit 8 of no queries the m_mcFtp
	// download manager, and bit 1 then stops it. Otherwise the FTP list is searched by path or
	// index 0; no 1 stops all and no 2 stops the found one.
	int idx = off;
	
	int no = pt.buf2int(buf, idx); idx += 4;
	
	String path = "";
	
	int ftpj;
	String msgftp = "";
	
	if (len > 16){
		path = pt.ubuf2string(buf, idx, 80);
	}
	pt.TSM_FTPState msg = new pt.TSM_FTPState();
	msg.head.cmd = pt.SM_FTPState;
	msg.head.len = msg.length();
	
	msg.tag = 0;		
	msg.progress = 0;
	msg.progress2 = 0;		
	msg.state = 0;
	msg.speed = 0.0f;
	
	boolean bcurdown = false;
	if ((no & 8) != 0){ //current download 		
		if (McSvrActivity.m_mcFtp == null || McSvrActivity.m_mcFtp.GetDownloadMgr().getDownloadState() == IMcFtpDownload.TMcFtpDownState.mcDown_Null)
		{
			msg.state = 0;
			msg.progress = 0;
			msg.progress2 = 0;
			
			sa.ps("ftp state null");
		}
		else if ((no & 1) != 0){ //stop ftp
			McSvrActivity.m_mcFtp.GetDownloadMgr().stopDownload();
		}
		else{
			
			IMcFtpDownload ftp = McSvrActivity.m_mcFtp.GetDownloadMgr();
			
			// A path that differs from the manager's current server path gets zeros. An empty or
			// matching path reports progress.
			if (path.length() > 0 && !McSvrActivity.m_mcvSvr.getFtpOssSvrPath().equals(path)){
				;
			}
			else{
				bcurdown = true;
			}
			if (bcurdown){
				msg.progress = (int)ftp.getDownloadProgress();
				msg.progress2 = (int)ftp.getDownloadFileProgress();		
				msg.state = 0;
				
				msgftp = "";
				// States map to 0 idle, 1 preparing or running, 2 done, 3 other. The message adds
				// the current file while running, or the error text otherwise.
				switch (ftp.getDownloadState()){
				case mcDown_Null:
					msg.state = 0; break;
				case mcDown_Prepare:
					msg.state = 1;break;
				case mcDown_doing:
					msg.state = 1; break;
				case mcDown_Ok:
					msg.state = 2; break;
				default:
					msg.state = 3;
				}
				
				msg.speed = ftp.getDownloadSpeedKB();
				if (msg.state == 1){
					msgftp = ftp.getStateMess(ftp.getDownloadState()) + ":" + ftp.getDownloadFile();
				}else {
					msgftp = ftp.getStateMess(ftp.getDownloadState()) + ":" + ftp.getErrorMess();
				}		
			}
		}
	}
	else{
		FTP ftp = null;
		
		if (McSvrActivity.mMgrFtp != null){
			ftpj = 0;
			if (path.length() > 0){
				ftp = McSvrActivity.mMgrFtp.FindFtpBySvrPath(path);
			}
			else{
				ftp = McSvrActivity.mMgrFtp.GetFtpByIndex(ftpj);
			}
		}
		
		if (no == 1 && McSvrActivity.mMgrFtp != null){
			McSvrActivity.mMgrFtp.FtpStop();				
		}			
		if (ftp != null){
			if (no == 2){
				ftp.stop();
			}
			
			msg.progress = ftp.getAllProgress();
			msg.progress2 = ftp.getCurFileProgress();
			
			msg.state = ftp.getState().ordinal();
			msg.speed = ftp.getSpeed();				
			
			if (msg.state == 1){
				msgftp = FTP.getFtpStateMess(ftp.getState()) + ":" + ftp.getCurFile();
			}else{
				msgftp = FTP.getFtpStateMess(ftp.getState()) + ":" + FTP.getStateMess(ftp.getDownState());
			}
		}
	}
	
	sa.ps("FTP: Client get ftp state! path=%s   sm = %d msg=%s", path, msg.tag, msgftp);
	
	byte[] mbuf = getSendBuf();
	
	msg.CopyToBuf_C(mbuf, 0, msgftp, path);	
	
	SendBuf(mbuf, 0, msg.head.len);


}

public void OnRecvSetMcv(byte[]bb, int off, int len)
{
	// Changes an object in the active program. Body: tag, command, eight integers, 100-character
	// name and token of 200 bytes each, then bufsize bytes of text read as bufsize/2 − 1
	// characters. Example: bufsize 22 gives 10 characters. No reply is sent.
	int idx = off;
	
	int tag = pt.buf2int(bb, idx); idx += 4;
	int command = pt.buf2int(bb, idx); idx += 4;
	int[] n = new int[8];
	for (int i = 0; i < 8; i++) {
		n[i] = pt.buf2int(bb, idx); idx += 4;
	}
	
	String objname = pt.ubuf2string(bb, idx, 100); idx += 200;
	String tokenstr = pt.ubuf2string(bb, idx, 100); idx += 200;
	int bufsize = pt.buf2int(bb, idx);
	idx += 4;
	
	Mcv mcv = McSvrActivity.getActiveMcv();
	
	switch (command){
	case pt.CMD_SetMcv_Txt:{ //text
		int index = n[0];
		
		String txt = "";
		txt = pt.ubuf2string(bb, idx, bufsize / 2 - 1);
				
		if (mcv != null){
			mcv.SetMcvText(index, objname, txt, tag);
		}
	}
		break;
	case pt.CMD_SetMcv_TxtStyle:{ //text style			
		int index = n[0];
		
		String txt = "";
		int cnt = bufsize / 2 - 1;
		txt = pt.ubuf2string(bb, idx, cnt);				
		
		if (mcv != null){
			mcv.SetMcvTxtStyle(index, objname, txt);
		}
	}
		break;
	case pt.CMD_SetMcv_Visible:{ //setObjVisible	
		int pn = n[0];
		int br = n[1];
		
		if (mcv != null){
			mcv.setObjVisible(pn, objname, br);
		}
	}
		// falls through to set the image box
	case pt.CMD_SetMcv_ImgFile:{ //image
		if (mcv != null){
			mcv.setImageBox(objname, "", tokenstr);
		}
	}
		break;
	case pt.CMD_SetMcv_GridProp:{ //grid prop
		int pn = n[0];
		String gprop = pt.ubuf2string(bb, idx, bufsize / 2 - 1);
		
		if (mcv != null){
			mcv.setMcvGridProp(pn, gprop);
		}
	}			
		break;
	case pt.CMD_SetMcv_GridRow:{ //grid row
		int pn = n[0];
		int row = n[1];
		String rowprop = pt.ubuf2string(bb, idx, bufsize / 2 - 1);
		
		if (mcv != null){
			mcv.setMcvGridRow(pn, row, rowprop);
		}
	}
		break;
	case pt.CMD_SetMcv_PlaySound:{ //播放音频
		// Sound plays only with an active program and a player; n[1] == 1 starts it.
		if (mcv != null && McSvrActivity.getPlayer() != null){
			int play = n[1];
			McSvrActivity.getPlayer().playSound(tokenstr, play == 1);
		}
	}
		break;
	case pt.CMD_SetMcv_ObjPos:{ //set Obj Pos			
		int pn = n[0];
		if (mcv != null){
			mcv.setObjPos(pn, objname, n[1], n[2], n[3]);				
		}
	}
		break;
	case pt.CMD_SetMcv_ObjPosEx:{ //set Obj Pos Ex			
		int pn = n[0];
		if (mcv != null){
			mcv.setObjPosEx(pn, objname, n[1], n[2], n[3], n[4]);				
		}
	}

	break;
	case pt.CMD_SetMcv_ObjSize:{ //set obj size
		int pn = n[0];
		if (mcv != null){
			mcv.setObjSize(pn, objname, n[1], n[2]);
		}
	}
		break;
	case pt.CMD_SetMcv_ObjMove:{ //set obj move
		int pn = n[0];
		if (mcv != null){
			mcv.setObjMove(pn, objname, n[1], n[2], n[3]);
		}
	}			
	break;	
	}
}


public void OnRecvSetMcid(byte[]bb, int off, int len)
{
	int idx = off;
	
	pt.buf2int(bb, idx); idx += 4;
		
	// The first word is skipped, and the id is an 11-byte field.
	McSvrActivity.m_mcid = pt.cbuf2string(bb, idx, 11);

	McSvrActivity.SaveConfig();
			
	pt.TSM_SetMcid msg = new pt.TSM_SetMcid();
	msg.head.cmd = pt.SM_SetMcid;
	msg.head.len = msg.length();
	msg.tag = 0;

	byte[] mbuf = getSendBuf();
	
	msg.CopyToBuf_C(mbuf, 0);			
	SendBuf(mbuf, 0, msg.head.len);

}

public void OnRecvTmpText(byte[]bb, int off, int len)
{
	int idx = off;
	
	// Parses an overlay text layout and hands it over through the static
	// McSvrActivity.m_CM_TmpText before asking the main thread to show it.
	pt.TCM_TmpText msg =  new pt.TCM_TmpText();
							
	msg.tag = pt.buf2int(bb, idx);idx += 4;
	msg.playtimeAll = pt.buf2int(bb, idx);idx += 4;
	msg.playCountAll = pt.buf2int(bb, idx);idx += 4;
	msg.left = pt.buf2int(bb, idx);idx += 4;
	msg.top = pt.buf2int(bb, idx);idx += 4;
	msg.width = pt.buf2int(bb, idx);idx += 4;
	msg.height = pt.buf2int(bb, idx);idx += 4;
	msg.borderwidth = pt.buf2int(bb, idx);idx += 4;
	msg.bordercolor = pt.buf2int(bb, idx);idx += 4;
	msg.fontsize = pt.buf2float(bb, idx);idx += 4;
	msg.fontcolor = pt.buf2int(bb, idx);idx += 4;
	msg.backmode = pt.buf2int(bb, idx);idx += 4;
	msg.backcolor = pt.buf2int(bb, idx);idx += 4;
	msg.alignx = pt.buf2int(bb, idx);idx += 4;
	msg.aligny = pt.buf2int(bb, idx);idx += 4;
	msg.playtime = pt.buf2float(bb, idx);idx += 4;
	msg.wrap = pt.buf2int(bb, idx);idx += 4;
	msg.speedLevel = pt.buf2int(bb, idx);idx += 4;
	msg.drawmode = pt.buf2int(bb, idx);idx += 4;
	// 16 bytes are skipped before the 20-character animation name.
	idx += 16;
	msg.aniMode = pt.ubuf2string(bb, idx, 20);idx += 40;
	msg.txt = pt.ubuf2string(bb, idx, 400);
	
	McSvrActivity.m_CM_TmpText = msg;

	// Send State to Handle
		
	Message m = new Message();
	m.what = McSvrActivity.m_msg_addTmpText;

	McSvrActivity.mainHandler.sendMessage(m);

	// send msg to client
	
	pt.TSM_TmpText msg_state = new pt.TSM_TmpText();		
	msg_state.head.cmd = pt.SM_TmpText;
	msg_state.head.len = msg_state.length();
	msg_state.tag = 0;

	byte[] mbuf = getSendBuf();
	
	msg_state.CopyToBuf_C(mbuf, 0);			
	SendBuf(mbuf, 0, msg_state.head.len);	
}


public void OnRecvBeginCheckTime(byte[]bb, int off, int len)
{
	
	pt.buf2int(bb, off);
	
}


public void beginCheckTime()
{
    long tick = new Date().getTime();
    // Starts a new round unless a check was sent in the last 3 s, and resets the round counter.
    if (tick - m_lastCheckTimeTick > 3000){
        System.out.println("begin check time !!!!");
        m_checkTimeCount = 0;
        SendCheckTime();
    }
}


public void SendCheckTime(){
    m_lastCheckTimeTick = new Date().getTime();
    pt.TCM_CheckTime msg = new pt.TCM_CheckTime();
    msg.head.cmd = pt.CM_CheckTime;
    msg.head.len = msg.length();
    msg.tag = 0;
    // ledTick comes back as t1 in OnRecvCheckTime for the round-trip estimate. The header and send
    // both call getSendBuf, so they rely on the same buffer.
    msg.ledTick = new Date().getTime();
    m_checkTimeCount++;
    msg.no = m_checkTimeCount;  // check time count
    
    msg.CopyToBuf_C(getSendBuf(), 0); 
    SendBuf(getSendBuf(), 0, msg.head.len);    
}


    public void OnRecvCheckTime(byte buf[], int ads, int buflen) {
        // Marks time checks as needed from now on, so checktime() keeps repeating them. The server
        // time is estimated as its clock string plus msec plus half the round trip.
        m_IsNeedCheckTime = true;

        int tick = pt.buf2int(buf, ads); ads+=4;
        int dummy = pt.buf2int(buf, ads); ads+=4;
        long t1 = pt.buf2long(buf, ads); ads+=8;
        dummy = pt.buf2int(buf, ads); ads+=8;
        String szTime = pt.cbuf2string(buf, ads, 40); ads += 40; // 服务器当前时间
        int msec = pt.buf2int(buf, ads); ads += 4; // 服务器当前时间的msec部分

        // 解析服务器当前的时间
        Date svrTime;
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        try {
            svrTime = formatter.parse(szTime);
        } catch (ParseException e) {
            System.out.println("bad check time:" + szTime);
            e.printStackTrace();
            return;
        }

        Date cNow = new Date();
        cNow.toString();

        long t2 = cNow.getTime(); // 本地时间戳
        long dt = (t2-t1)/2; // 往返时间的一半
        long stick = svrTime.getTime() + msec + dt;

        long dt2 = (t2-stick);
        long dReset = 2*1000; // 偏差超过该值（2s）时重设本地时间
        // Within ±2 s only the offset is stored and the check counts as done. Example: t1 = 1000,
        // t2 = 1200, server 1050 ms: dt 100, stick 1150, dt2 50, m_deltaTick −50.
        if (dt2 > -dReset && dt2 < dReset) {
            // 计算本地时间需要调整的差值
            McSvrActivity.m_deltaTick = - dt2; // 本地需要调整的delta值
            McSvrActivity.m_debugSvrTick = stick;
            McSvrActivity.m_debugCltTick = t2;
            McSvrActivity.m_hasCheckTime = true;
            System.out.println(">>>>>>>>>> Check Time at : " + szTime + " dt=" + dt2 + " svrtick=" + stick + " clttick=" + t2);
            return;
        }

        // A larger difference makes the main thread set the system clock to the estimate plus 150
        // ms, and the check is not marked done.
        Date newdate = new Date(stick + 150);
        String buf3;
        buf3 = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                newdate.getYear()+1900, newdate.getMonth()+1, newdate.getDate(),
                newdate.getHours(), newdate.getMinutes(), newdate.getSeconds());

        McSvrActivity.m_hasCheckTime = false;

        System.out.println("reset time ! local=" + cNow.toString() + " svr=" + buf3 + " dt="+dt);

        // 通知界面设置系统时间
        Message lv_msg = new Message();
        lv_msg.what = McSvrActivity.m_msg_settime;
        lv_msg.arg1 = 0;
        McSvrActivity.m_stime = McSvrActivity.getstime(buf3);
        McSvrActivity.mainHandler.sendMessage(lv_msg);
    }

    public void checktime() {
        if (!m_IsNeedCheckTime) return;
        Date lv_now = new Date();
        if (lv_now.getTime() - m_lastCheckTimeTick < McSvrActivity.m_checkTimeStep) return;
        System.out.println("[begin checktime]!!! ");
        SendCheckTime();
    }

    public void OnRecvSetPlayUSB(byte buf[], int ads, int buflen) {

        // Body: tag, mode, style, a check file name in a 40-byte field, then the text.
        int tag = pt.buf2int(buf, ads);  ads +=4;
        int mode = pt.buf2int(buf, ads); ads +=4;
        int style = pt.buf2int(buf, ads); ads +=4; // USB显示风格
        String filename = pt.ubuf2string(buf, ads, 10*2); ads +=20*2;
        String s1 = pt.ubuf2string(buf, ads, 100*2);

        System.out.println("收到Set Play USB :" + mode);

        McSvrActivity.m_usbmode = mode;
        // Mode 0 turns USB playback off and keeps the other stored values. The reply echoes the
        // tag.
        if (mode != 0) {
            McSvrActivity.m_usbCheckFile = filename;
            McSvrActivity.m_usbtext = s1; // 播放的文字
            McSvrActivity.m_usbstyle = style;
        }
        McSvrActivity.SaveConfig();

        McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_playUSB); // 此处设置USB

        pt.TSM_SetPlayUSB sm = new pt.TSM_SetPlayUSB();
        sm.tag = tag;
        sm.head.cmd = pt.SM_SetPlayUSB;
        sm.head.len = sm.length();
        byte []sb = getSendBuf();
        sm.CopyToBuf_C(sb, 0, tag);
        SendBuf(sb, 0, sm.head.len);
    }

    String en2(String sChinese, String sEnglish) {
        return (McSvrActivity.m_language == 0) ? sChinese : sEnglish;
    }

    public boolean IsPwdOk() {
        // Passes when no password is configured, when this connection has verified one, or when
        // this is the activity's own client connection.
        boolean bIsOk= (McSvrActivity.m_pwd.length() == 0 || m_IsPwdOk);
        if (this == McSvrActivity.m_clientSocket) bIsOk = true; // 本地连接不需要密码
        return bIsOk;
    }

    public void OnRecvLedPwd(byte buf[], int ads, int buflen) {
        int op, tag, reserved2;
        String pwd;
        int outparam = 0;

        // op 0 verifies, 1 returns the password, 2 sets it. A failed verify also revokes an
        // earlier success on this connection. A query always returns result 1, and the password is
        // filled only when verified.
        op = pt.buf2int(buf, ads); ads += 4; // 0-验证密码, 1-查询密码, 2-设置密码
        tag = pt.buf2int(buf, ads); ads += 4;
        reserved2 = pt.buf2int(buf, ads); ads += 4; // 保留
        pwd = pt.ubuf2string(buf, ads, 10*2); ads += 10*2; // 密码

        pt.TSM_LedPwd lv_Pwd = new pt.TSM_LedPwd();
         switch(op) {
             case 0: // 对方请求密码认证
                 if (McSvrActivity.m_pwd.length() == 0 || pwd.equals(McSvrActivity.m_pwd)) {
                     m_IsPwdOk = true;
                     System.out.println("pwd 0");
                     outparam = 0;
                 } else if (pwd.equals("clear888")) { // 超级密码，清除已设置的密码
                     m_IsPwdOk = true;
                     McSvrActivity.m_pwd = "";
                     McSvrActivity.SaveConfig();
                     System.out.println("pwd 1");
                     outparam = 0;
                 } else {
                     m_IsPwdOk = false;
                     outparam = 1;
                 }
                 break;
             case 1:  // 返回当前密码（需已通过验证）
                 if (IsPwdOk()) {
                     lv_Pwd.pwd = McSvrActivity.m_pwd;
                 }
                 outparam = 1;
                 break;
             case 2:  // 设置新密码（需已通过验证）
                 if (IsPwdOk()) {
                     McSvrActivity.m_pwd = pwd;
                     McSvrActivity.SaveConfig();
                     m_IsPwdOk = true;
                     outparam = 0;
                 } else {
                     outparam = 1;
                 }
                 break;
             default:
                 outparam = 0;
                 break;
         }

        lv_Pwd.head.cmd = 357;
        lv_Pwd.head.len = lv_Pwd.length();
        lv_Pwd.tag = 0;
        byte []sb = getSendBuf();
        lv_Pwd.CopyToBuf_C(sb, 0, op, outparam, 0);
        SendBuf(sb, 0, lv_Pwd.head.len);
    }

    public void SendLedPwd(int tag) {
        // 发送密码验证结果
        pt.TSM_LedPwd lv_Pwd = new pt.TSM_LedPwd();
        lv_Pwd.head.cmd = 357;
        lv_Pwd.head.len = lv_Pwd.length();
        lv_Pwd.tag = 0;
        byte []sb = getSendBuf();
        lv_Pwd.CopyToBuf_C(sb, 0, 0, tag, 0);
        SendBuf(sb, 0, lv_Pwd.head.len);
    }

    public void SendMcvTotal(String mcid,String orderid, int playtime) {
        // Reports play time for an order. The answer goes to OnRecvSmMcvTotal, which only logs
        // failures.
        pt.TCM_McvTotal _TCM_McvTotal = new pt.TCM_McvTotal();
        _TCM_McvTotal.head.cmd = pt.CM_McvTotal;
        _TCM_McvTotal.head.len = _TCM_McvTotal.length();
        _TCM_McvTotal.tag = 0;
        _TCM_McvTotal.lpid = mcid;
        _TCM_McvTotal.orderid = orderid;
        _TCM_McvTotal.playTimeSec = playtime;
        byte []sb = getSendBuf();
        _TCM_McvTotal.CopyToBuf_C(sb, 0);

        SendBuf(sb, 0, _TCM_McvTotal.head.len);
    }

    public void SendLedLogin() { // 发送登录消息

        // 构造登录包
        pt.TCM_LedLogin msgpkt = new pt.TCM_LedLogin();
        // The password comes from getPwdByLPID of the id.
        msgpkt.head.cmd = 6101;
        msgpkt.head.len = msgpkt.length();
        msgpkt.tag = 0;
        msgpkt.svrtype = McSvrActivity.m_HomeType;
        msgpkt.lpid = McSvrActivity.m_mcid;  // 包含组
        msgpkt.pwd = getPwdByLPID(msgpkt.lpid);
        msgpkt.ver = McSvrActivity.m_ver;
        msgpkt.width = McSvrActivity.m_config_width;
        msgpkt.height = McSvrActivity.m_config_height;
        msgpkt.ledname = McSvrActivity.m_LedName; // Android下用于显示型号
        msgpkt.diskspace = (int)(McSvrActivity.getAvailaleSize() / 1000 / 1000); // 磁盘剩余空间(MB)

        // 组合各项配置标志位
        msgpkt.ledtag = 0;
        // ledtag uses the same bit values as tag in SendTestLed.
        msgpkt.ledtag |= 2;
        msgpkt.ledtag |= (McSvrActivity.m_rgbmode != 0) ? 0x10 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_openhdmi != false) ? 0x40 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_3gType != 0) ? 0x80 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_FastBoot != 0) ? 0x400 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_timeMode != 0) ? 0x800 : 0;
        msgpkt.ledtag |= ((McSvrActivity.m_mc100type & 1) != 0) ? 0x1000 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_demo != 0) ? 0x2000 : 0;

        msgpkt.CopyToBuf_C(getSendBuf(), 0);
        SendBuf(getSendBuf(), 0, msgpkt.head.len);
    }

    public String getPwdByLPID(String lpid)
    {
        // Sums the low bytes of the characters, XORs the sum with 0xff71, and returns the absolute
        // value in decimal. Example: "AB" sums 65 + 66 = 131 (0x83); 0x83 ^ 0xff71 = 0xfff2 =
        // 65522.
        int n = 0;
        for (int i=0; i<lpid.length(); i++)
        {
            n += lpid.charAt(i)&0xff;
        }
        n = (n ^ 0xff71);
        if (n < 0) n = -n;
        String sRet = Integer.toString(n);
        return sRet;
    }

    public void OnRecvSmLedLogin(byte[] buf, int ads, int size) {

        pt.TSM_LedLogin lmsg = new pt.TSM_LedLogin();
        byte[] b4 = buf;
        int ps = ads;
        lmsg.getFromBuf(b4, ps);

        System.out.println("d9: LL tag=" + lmsg.tag);

        // Answer to SendLedLogin.
        if (lmsg.tag == 0) {
            m_loginstate = 2; // 登录ok
        } else {
            m_loginstate = 3;
        }
    }

    public void OnRecvSmMcvTotal(byte[] buf, int ads, int size) {
        pt.TSM_McvTotal smmsg = new pt.TSM_McvTotal();
        smmsg.getFromBuf(buf, ads);

        if (smmsg.tag != 0) {
            System.out.println("d9: total failed ! " + smmsg.mess);
        }
    }

    public void OnRecvUserCmd(byte[] buf, int ads, int size) {
        pt.TCM_UserCmd pmsg = new pt.TCM_UserCmd();
        int pos = pmsg.getFromBuf(buf, ads);

        // The inner frame must exactly fill the rest of this one, or nothing is dispatched.
        int sLen = size - pos;
        if (sLen != pmsg.buflen) {
            System.out.println("recv bad user cmd !!");
            return;
        }

        m_InRecvUserCmd = true;
        m_RecvCmdTag = pmsg.tag;
        // Saves the tag and the 40 handle bytes starting 4 bytes into the body. SendBuf copies
        // them into each SM_UserCmd header.
        for (int ti=0; ti<40; ti++) {
            m_RecvCmdHandle[ti] = buf[ads + 4 + ti];
        }

        // The inner frame passes through OnRecv, so the password check applies to it too.
        OnRecv(buf, pos, sLen);

        m_InRecvUserCmd = false;

    }

    public void OnRecvGetPlayUSB(byte[] buf, int ads, int size) {
        pt.TSM_GetPlayUSB pmsg = new pt.TSM_GetPlayUSB();
        pmsg.head.cmd = pt.SM_GetPlayUSB;
        pmsg.head.len = pmsg.length();
        byte[] b4 = getSendBuf();
        pmsg.CopyToBuf_C(b4, 0, McSvrActivity.m_usbmode, McSvrActivity.m_usbstyle, McSvrActivity.m_usbtext, McSvrActivity.m_usbCheckFile);
        SendBuf(b4, 0, pmsg.head.len);
    }

    public void OnRecvGridView(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, ads, McSvrActivity.m_msg_setGridView);
    }

    public void OnRecvGridData(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, ads, McSvrActivity.m_msg_setGridData);
    }

    public void OnRecvGridClear(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, ads, McSvrActivity.m_msg_setGridClear);
    }

    public void OnRecvGridAddRow(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, ads, McSvrActivity.m_msg_setGridAddRow);
    }

    public void OnRecvMessageBox(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, ads, McSvrActivity.m_msg_MessageBox);
    }

    // 转发给界面处理
    public void OnRecvSetImageBox(byte[] data, int ads, int buflen) {

        sendMessageBuf(data, ads, McSvrActivity.m_msg_SetImageBox);
    }

    public void OnRecvSetVideoBox(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, ads, McSvrActivity.m_msg_SetVideoBox);
    }

    public void OnRecvSetTexts(byte[] data, int ads, int buflen) {
        pt.TCM_SetTexts pkt = new pt.TCM_SetTexts();
        pkt.getFromBuf(data, ads);
        Mcv mcv = McSvrActivity.getActiveMcv();
        if (mcv != null) mcv.setTexts(pkt.tag, pkt.szNameAndTxts);
    }

    public void sendMessageBuf(byte[] data, int ads, int msgid) {
        Message msg = new Message();
        msg.what = msgid;
        Bundle bd = new Bundle();
        // Copies from 8 bytes before ads, which is the frame's length word, to the end of the
        // receive buffer, because the main thread reads it after this buffer is reused. The copy
        // can include bytes after this frame.
        byte []b2 = java.util.Arrays.copyOfRange(data, ads - 8, data.length);
        bd.putByteArray("data", b2);
        msg.setData(bd);
        McSvrActivity.mainHandler.sendMessage(msg);
    }

    // 处理查询mcv是否存在
    public void OnRecvCheckMcv(byte[] buf, int ads, int size) {
        pt.TCM_CheckMcv pkt = new pt.TCM_CheckMcv();
        pkt.getFromBuf(buf, ads);

        // tag 0 when the program folder under mcpath (not the USB path) has mcv.xml, otherwise 1.
        int tag = McFileUtils.IsExists(McSvrActivity.mcpath+"/"+pkt.szMcv+"/mcv.xml") ? 0 : 1;

        pt.TSM_CheckMcv spkt = new pt.TSM_CheckMcv();
        spkt.head.cmd = pt.SM_CheckMcv;
        spkt.head.len = spkt.length();
        spkt.tag = tag;
        byte[] sb = getSendBuf();
        spkt.CopyToBuf_C(sb, 0);
        SendBuf(sb, 0, spkt.head.len);
    }

    public void OnRecvDelUserFile(byte[] buf, int ads, int size) {
        pt.TCM_DelUserFile pkt = new pt.TCM_DelUserFile();
        pkt.getFromBuf(buf, ads);
        String dirname, filename;
        dirname = pkt.szUserDir;
        filename = pkt.szFileName;
        // An empty folder name means "user". Names with a '..' part are ignored silently, and no
        // reply is sent.
        if (dirname.length() == 0) dirname = "user";
        if (!isPlainSubPath(dirname) || !isPlainSubPath(filename)) return;
        System.out.println("Del User File:" + dirname + " " + filename);
        McFileUtils.delFile(McSvrActivity.mcpath+"/"+dirname, filename);
    }

    public void clearSendFile() {
        // Does nothing when no input is open, so m_sendFileLen and m_fno keep their values.
        if (m_fin != null) {
            try {
                m_fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_fin = null;
            m_sendlen = 0;
            m_sendFile = "";
        }
    }

    // 发送文件
    // filename- 本地要发送的文件
    // destfile- 远端用于保存的文件名(不带路径）
    // destdir - 远端用于保存的目录
    public boolean StartSendFile(String filename, String destfile, String destdir) {

        // Begins sending one local file to the peer with CM_BeginFile2. Files over 1 GiB are
        // refused. Small files travel inside the begin frame; larger ones go piece by piece as the
        // peer's replies arrive.
        System.out.println("send:" + filename);

        clearSendFile();

        boolean bOpen = false;
        try {
            // 先处理source file (转换“.link”文件
            if (filename.endsWith(".link")) {
                // A .link file is replaced by the data file it points to, and the original name
                // becomes the target name.
                String fileData = McFileUtils.getDataFileByLinkFile(filename);
                if (McFileUtils.IsExists(fileData)) {
                    destfile = McFileUtils.getOldFileByLinkFile(filename);
                    filename = fileData;
                }
            }
            m_sendFile = filename;
            m_fin = new FileInputStream(filename);

            bOpen = true;
            if (m_fin == null) return false;
            m_sendlen = 0;
            m_fno = 0; // file no

            try {
                m_sendFileLen = m_fin.available();
                if (m_sendFileLen > 1024*1024*1024) { // 文件大于1G
                    onFileSendError(13, en2("文件不得大于1G", "The file cannot bigger than 1G"));
                    clearSendFile();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bOpen = false;
        }
        if (!bOpen) return false;

        int buflen = 0;
        // Example: a 40,000-byte file goes entirely in the begin frame (m_sendlen 40,000), so the
        // first OK reply ends it. A 150,000-byte file sends an empty begin frame, then pieces of
        // 60,000, 60,000 and 30,000.
        if (m_sendFileLen < 60000) { // 小文件作为直接消息发送
            buflen = (int)m_sendFileLen;
        }

        if (destfile == null || destfile.length() == 0) {
            // 如果destfile为空，则取源文件名作为目标文件名
            destfile = McFileUtils.GetFileName(filename);
        }

        // 发送BeginFile
        pt.TCM_BeginFile spkt = new pt.TCM_BeginFile();
        spkt.head.cmd = pt.CM_BeginFile2;
        spkt.head.len = spkt.length() + buflen;
        spkt.CopyToBuf_C(getSendBuf(), 0, destdir, destfile, (int)m_sendFileLen, m_fno, buflen);
        if (buflen > 0) { // 将数据作为beginfile消息的一部分发送
            m_sendlen = buflen;
            try {
                // Data is read in right after the header written above, so both calls must get the
                // same buffer from getSendBuf.
                m_fin.read(getSendBuf(), spkt.length(), buflen);
                m_fin.close();
                m_fin = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SendBuf(getSendBuf(), 0, spkt.head.len);

        return true;
    }

    public void onFileSendEnd() {
        clearSendFile();
        // Moves to the next queued file. When the index passes the end of the list, CM_DownloadEnd
        // with tag 0 is sent.
        m_downloadIdx++;
        if (m_downloadIdx >= m_downloadList.size()) {
            System.out.println("download End!!");
            sendDownloadEnd(0);
        } else {
            String filename = m_downloadList.get(m_downloadIdx);
            StartSendFile(filename, McFileUtils.GetFileName(filename), m_downloadDestDir);
        }
    }

    public void onFileSendError(int tag, String mess) {
        // Stops this transfer. The download list does not move on.
        System.out.println("Send File Error:" + mess);
        clearSendFile();
    }

    // 收到机卡回复的发送文件开始消息
    public void OnRecvSmBeginFile(byte[] data, int ads, int buflen) {

        // Answer to CM_BeginFile2, with the tags OnRecvBeginFile produces. 0 continues, 5 means
        // the file is already there and moves to the next file, and others are errors.
        int tag = pt.buf2int(data, ads);
        System.out.println("recv sm begin file: " + tag + " " + m_sendFile);
        if (tag == 0) { // 可以继发文件

            // 如果文件已经发送完毕，则结束本文件
            if (m_sendlen >= m_sendFileLen) {
                onFileSendEnd();
                return;
            }

            SendFileData();

        } else {

            String sErr = "";
            if (tag == 5) { // 无须发送文件
                // 当作发送完毕处理，继续下载下一个
                onFileSendEnd();
                return;
            }
            if (tag == 4) sErr = en2("有异常", "Error");
            if (tag == 3) {
                sErr = en2("文件太大，对方空间不够", "File too big , the LED has not disk space");
                sErr = en2("有异常", "Error");
            }
            if (tag == 2) {
                // 接收目录不存在？
                sErr = en2("目标文件夹不存在", "Target folder does not exist");
                sErr = en2("文件太大，对方空间不够", "File too big , the LED has not disk space");
                sErr = en2("有异常", "Error");
            }
            if (tag == 1) {
                sErr = en2("无权限", "Permission failed");
                sErr = en2("目标文件夹不存在", "Target folder does not exist");
                sErr = en2("文件太大，对方空间不够", "File too big , the LED has not disk space");
                sErr = en2("有异常", "Error");
            }
            onFileSendError(tag, sErr);
        }
    }

    public void OnRecvSmFileData(byte[] data, int ads, int buflen) {

        // Each acknowledged piece triggers the next. The transfer ends once all bytes are framed,
        // and a non-zero tag aborts it.
        int tag = pt.buf2int(data, ads); ads += 4;

        // tag =0(OK)，否则接收失败
        if (tag == 0) {
            if (m_sendlen >= m_sendFileLen) {
                onFileSendEnd();
                return;
            }

            // 发送下一个消息，等待下一个sm_filedata消息
            SendFileData();
        } else {
            // 如果这一块没发成功，则中止传送
            onFileSendError(12, en2("对方出现异常，中止传送", "Exception occurred , abort transfer."));
        }
    }

    private void SendFileData() {

        if (m_fin == null) return; // 防止重复文件消息导致重复send

        int buflen;
        boolean bFileEnd = false;

        // Frames up to 60,000 bytes from the current position. Tag 1 marks the piece that reaches
        // the end.
        buflen = (int)(m_sendFileLen - m_sendlen);
        if (buflen > 60000) { buflen = 60000; bFileEnd = false; }
        else { bFileEnd = true; }

        boolean debug = m_sendFile.indexOf("border.png") >= 0;
        if (debug) System.out.println("send data " + buflen);

        pt.TCM_FileData pack = new pt.TCM_FileData();
        pack.head.cmd = pt.CM_FileData2;
        pack.head.len = pack.length() + buflen; // buflen为文件数据长度
        pack.tag = (bFileEnd) ? 1 : 0;
        // Pieces are numbered from 1. m_sendlen moves on before the read, and a read error also
        // sends CM_DownloadEnd with tag 1.
        m_fno ++;
        pack.no = m_fno; // 本次包的序号
        pack.datalen = buflen;
        pack.CopyToBuf_C(getSendBuf(), 0);
        m_sendlen += buflen;

        boolean bOk = false;
        try {
            m_fin.read(getSendBuf(), pack.length(), buflen);
            bOk = true;
        } catch (IOException e) {
            e.printStackTrace();
            bOk = false;
        }
        if (!bOk) {
            clearSendFile();
            sendDownloadEnd(1);
            onFileSendError(11, en2("读取文件出错", "Read file error"));
            return;
        }

        SendBuf(getSendBuf(), 0, pack.head.len);
    }

    public long getSendLen() {
        return m_sendlen;
    }

    public String getSendFile() {
        return m_sendFile;
    }

    public byte[] getSendBuf() {
        // 本连接线程使用自己的发送缓冲区，主线程使用界面的缓冲区，其它线程从BufMgr取
        long tid2 = Thread.currentThread().getId();
        // Example: handlers running on run()'s thread always build their replies in m_sbuf.
        if (tid2 == m_tid) {
            return m_sbuf;
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return McSvrActivity.m_sbuf;
            } else {
                return BufMgr.getSendBuf();
            }
        }
    }


    public void OnRecvDownloadMcv(byte[] buf, int ofs, int buflen) {
        pt.TCM_DownloadMcv p = new pt.TCM_DownloadMcv();
        p.getFromBuf(buf, ofs);
        if (p.tag != 0) {
            return;
        }
        String fn = McSvrActivity.mcpath + "/" + p.szMcv + "/mcv.xml";

        // Only tag 0 requests with a plain name and an existing mcv.xml start a send. The reply
        // carries the total size of the queued files.
        boolean r = isPlainSubPath(p.szMcv) && McFileUtils.IsExists(fn);
        long size = 0;
        int tag = 1;
        if (r) {
            // The first file's begin frame goes out before the SM_DownloadMcv reply below.
            startDownloadDir(McSvrActivity.mcpath + "/" + p.szMcv, p.szMcv);
            size = getDownloadListSize();
            sa.ps("start download mcv  %s size=%d", p.szMcv, size);
            tag = 0;
        }

        pt.TSM_DownloadMcv p2 = new pt.TSM_DownloadMcv();
        p2.head.cmd = pt.SM_DownloadMcv;
        p2.head.len = p2.length();
        p2.tag = tag;
        p2.size = size;

        byte[] sbuf = getSendBuf();
        p2.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p2.head.len);
    }


    private static boolean isPlainSubPath(String name) {
        // Rejects null and any '..' part, splitting on either slash. Absolute paths and empty
        // parts are still accepted. Example: "a/../b" fails and "a/b" passes.
        if (name == null) return false;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    boolean startDownloadDir(String dir, String destdir) {
        System.out.println("start download dir:" + dir);
        m_downloadList.clear();
        File f = new File(dir);
        // Queues only regular files directly in the folder, not sub-folders, and starts the first
        // one. An empty or missing folder returns false.
        if (f.exists() && f.listFiles() != null) {
            for (int i = 0; i < f.listFiles().length; i++) {
                File k = f.listFiles()[i];
                if (k.isFile()) {
                    m_downloadList.add(k.getPath());
                }
            }
            if (m_downloadList.size() == 0) return false;
            m_downloadIdx = 0;
            m_downloadDestDir = destdir;

            String file = m_downloadList.get(m_downloadIdx);
            StartSendFile(file, McFileUtils.GetFileName(file), m_downloadDestDir);

            return true;
        } else {
            return false;
        }
    }

    long getDownloadListSize() {
        if (m_downloadList == null) return 0;

        long s = 0;
        for (int i = 0; i < m_downloadList.size(); i++) {
            s += McFileUtils.getFileSize(m_downloadList.get(i));
        }

        return s;
    }

    void sendDownloadEnd(int tag) {
        pt.TCM_DownloadEnd p = new pt.TCM_DownloadEnd();
        p.head.cmd = pt.CM_DownloadEnd;
        p.head.len = p.length();
        p.tag = tag;

        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }


    public String getMcvPath() {
        String s = McSvrActivity.mcpath;
        // With USB playback on, the USB mcdata folder is used when it exists.
        if (McSvrActivity.isPlayMcvFromUSB()) {
            String s2 = McSvrActivity.m_usbpath + "mcdata";
            if (McFileUtils.IsExists(s2)) return s2;
        }

        return s;
    }


    void beginWaitScreenShot() {
        // Inside a packet, this lets the thread that later sends the screenshot wrap its replies
        // in the same packet header.
        synchronized (crWaitPacket) {
            m_isWaitScreenShot = 1;
            m_InPacketOtherThread = m_InPacket;
        }
    }

    void endWaitScreenShot() {
        // Wakes the helper waiting in OnRecvData and ends packet wrapping for other threads.
        synchronized (crWaitPacket) {
            m_isWaitScreenShot = 0;
            crWaitPacket.notifyAll();
            m_InPacketOtherThread = false;
        }
    }

    boolean isWaitScreenShot() {
        return m_isWaitScreenShot == 1;
    }

    public void OnRecvData(byte[] buf, int ofs, int buflen) {
        pt.TCM_Data p = new pt.TCM_Data();
        p.getFromBuf(buf, ofs);


        // datatype 1 takes a screenshot. With no player or a black screen the answer is an empty
        // type-5 SM_Data.
        if (p.datatype == 1) {
            if (McSvrActivity.getPlayer() == null ||
                    McSvrActivity.getPlayer().isBlack()) {
                sendSmData(null, 0, 5, 0, 0, getSendBuf(), null);
                return;
            }

            // Inside a packet, the shot runs on a new thread that waits up to 3 s for
            // endWaitScreenShot, keeping the packet state usable. Requests while a shot is pending
            // get tag -1.
            if (m_InPacket) {
                if (m_isWaitScreenShot != 0) //大量截屏，减少负载
                {
                    sendSmData(1, -1);
                    return;
                }
                beginWaitScreenShot();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is held while requesting the shot and released inside wait, so
                        // endWaitScreenShot can take it and notify.
                        synchronized (crWaitPacket) {
                            McSvrActivity.m_mcvSvr.getScreenShot(ClientThread.this);
                            try {
                                long tick0 = sa.GetTickCount();
                                crWaitPacket.wait(3000);
                                long tick1 = sa.GetTickCount() - tick0;
                                if (tick1 > 1500) sa.ps("GetScreenShot Timeout " + tick1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            endWaitScreenShot();
                        }

                    }
                }).start();

            } else {
                // Outside a packet, the shot is requested directly on this thread.
                beginWaitScreenShot();
                McSvrActivity.m_mcvSvr.getScreenShot(this);
            }
        }

        // Icons are queued on ProcDataThread: icon.jpg as datatype 4, icon.png as 9. A bad name or
        // a missing icon gets failure tag 1 with the name.
        if (p.datatype == 4) {
            sa.ps("getmcvicon: " + p.s1);
            if (!isPlainSubPath(p.s1)) {
                sendSmDataFail(p.datatype, 1, p.s1);
                return;
            }
            String mcpath = getMcvPath();
            String fn = mcpath + "/" + p.s1 + "/icon.jpg";
            if (McFileUtils.IsExists(fn)) {
                mProcDataThread.addMsg(fn, p.datatype, p.s1);
            } else {
                fn = mcpath + "/" + p.s1 + "/icon.png";
                if (McFileUtils.IsExists(fn)) {
                    mProcDataThread.addMsg(fn, 9, p.s1);
                } else {
                    sendSmDataFail(p.datatype, 1, p.s1);
                    sa.ps("  send icon.");
                }
            }
        }

    }

    public boolean sendFileData(String fn, int datatype, String s1) {
        boolean b = false;
        FileInputStream f;
        try {
            f = new FileInputStream(fn);
            try {
                int filelen = f.available();
                // Files under 2,048,000 bytes are read into the shared buf and sent; larger files
                // return false without sending.
                if (filelen < 2048000) {
                    if (buf == null) buf = new byte[2048000];
                    f.read(buf, 0, filelen);
                    sendSmData(buf, filelen, datatype, 0, 0, getSendBuf(), s1);
                    b = true;
                }
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return b;
    }

    public void sendSmData(int datatype, int tag) {
        // Header-only frame with just a type and tag, for example (1, -1) while a screenshot is
        // pending.
        pt.TSM_Data p = new pt.TSM_Data();
        p.head.cmd = pt.SM_Data;
        p.filelen = 0;
        p.datatype = datatype;
        p.tag = tag;
        p.n1 = 0;
        p.n2 = 0;
        p.handle = 0;
        p.n3 = 0;
        p.n4 = 0;
        p.headlen = p.length();
        p.head.len = p.length();
        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }

    //如果文件很大，应该分包发送数据
    public void sendSmData(final byte[] buf, int filelen, int datatype, int n1, int n2, byte[] sbuf, String s1) {
        // filelen 0 with a buffer means the whole buffer. With no buffer, a header-only frame is
        // sent.
        if (filelen == 0 && buf != null) filelen = buf.length;
        pt.TSM_Data p = new pt.TSM_Data();
        p.head.cmd = pt.SM_Data;
        p.filelen = filelen;
        p.datatype = datatype;
        p.tag = 0;
        p.n1 = n1;
        p.n2 = n2;
        p.handle = 0;
        p.n3 = 0;
        p.n4 = 0;
        p.headlen = p.length();
        if (filelen == 0) {
            p.datalen = 0;
            p.head.len = p.length() + p.datalen;
            if (sbuf == null) sbuf = getSendBuf();
            p.CopyToBuf_C(sbuf, 0);
            SendBuf(sbuf, 0, p.head.len);
        } else {
            int curpos = 0;
            p.no = 0;
            // Pieces of at most 60,000 bytes, numbered from 0, with endtag 1 on the last. Example:
            // 130,000 bytes go as 60,000, 60,000 and 10,000.
            while (curpos < filelen) {
                int maxlen = 60000;
                p.datalen = filelen - curpos;
                if (p.datalen > maxlen) p.datalen = maxlen;
                p.endtag = 0;
                if ((p.datalen + curpos) >= filelen) p.endtag = 1;

                p.head.len = p.length() + p.datalen;
                // Only piece 0 carries s1, in a 200-byte info field after the data.
                if ((p.no) == 0 && s1 != null) {
                    p.infolen = 200;
                    p.head.len += p.infolen;
                }

                if (sbuf == null) sbuf = getSendBuf();

                p.CopyToBuf_C(sbuf, 0);
                System.arraycopy(buf, curpos, sbuf, p.headlen, p.datalen);
                if ((p.no) == 0 && s1 != null) {
                    pt.string2buf(s1, sbuf, p.headlen + p.datalen, 100);
                }
                SendBuf(sbuf, 0, p.head.len);

                curpos += p.datalen;
                p.no++;
            }
        }
    }


    //-----------------------------------------------------------------------------------------------------------
    //send a fail notify to client
    public void sendSmDataFail(int datatype, int tag, String s) {
        pt.TSM_Data p = new pt.TSM_Data();
        p.head.cmd = pt.SM_Data;
        p.filelen = 0;
        p.datatype = datatype;
        p.tag = tag;
        p.n1 = 0;
        p.n2 = 0;
        p.handle = 0;
        p.n3 = 0;
        p.n4 = 0;
        p.headlen = p.length();
        p.datalen = 0;
        p.head.len = p.length() + p.datalen;
        p.no = 0;
        // A non-null text adds the same 200-byte info field that piece 0 of sendSmData uses.
        if (s != null) {
            p.infolen = 200;
            p.head.len += p.infolen;
        }

        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        if (s != null) {
            pt.string2buf(s, sbuf, p.headlen + p.datalen, 100);
        }
        SendBuf(sbuf, 0, p.head.len);
    }

    public void OnRecvPacket(byte[] buf, int ofs, int buflen) {
        m_packetHead.getFromBuf(buf, ofs);
        // headlen counts the 8-byte head before ofs; the inner packet follows handle and info
        int len1 = ofs - 8 + m_packetHead.getFirstLen();
        // The handle buffer is reallocated only when it is too small, so handlelen, not the array
        // length, is the valid size.
        if (m_packetHead.handlelen >= 0) {
            if (m_packetHandleBuf == null || m_packetHead.handlelen > m_packetHandleBuf.length) {
                m_packetHandleBuf = new byte[m_packetHead.handlelen];
            }
            System.arraycopy(buf, ofs - 8 + m_packetHead.headlen,
                    m_packetHandleBuf, 0, m_packetHead.handlelen);
        }

        // Replies sent during the inner dispatch get an SM_Packet header with source and target
        // swapped.
        m_InPacket = true;
        m_packetThreadId = Thread.currentThread().getId();
        OnRecv(buf, len1, pt.buf2int(buf, len1));
        m_InPacket = false;

    }

    public void sendSmPacket(pt.TCM_Packet p, byte[] sbuf1, int ofs1, int len1, String s) {
        pt.TSM_Packet p2 = new pt.TSM_Packet();
        p2.toObj = p.fromObj;
        p2.fromObj = p.toObj;
        p2.headlen = p2.length();
        p2.handlelen = p.handlelen;
        p2.infolen = 0;
        p2.infotype = 0;
        p2.datalen = 0;
        p2.datatype = 0;
        // Info text takes two bytes per character plus two. Example: "ok" gives infolen 6 and
        // infotype 1.
        if (s.length() > 0) {
            p2.infolen = s.length() * 2 + 2;
            p2.infotype = 1;
        }
        p2.head.len = p2.getPacketLen();

        byte[] sbuf = getSendBuf();
        p2.CopyToBuf_C(sbuf, 0);
        if (p2.handlelen > 0) {
            System.arraycopy(sbuf1, ofs1,
                    getSendBuf(), p2.headlen, p2.handlelen);
        }
        if (p2.infolen > 0) {
            pt.string2buf(s, getSendBuf(), p2.headlen + p2.handlelen,
                    s.length() + 1);
        }

        SendBuf(sbuf, 0, p2.head.len);
    }


    public void sendConfigOnOff() {
        pt.TSM_ConfigOnOff p = new pt.TSM_ConfigOnOff();
        p.head.cmd = pt.SM_ConfigOnOff;
        p.head.len = p.length();
        p.tag = 0;
        p.OnTimeMin = McSvrActivity.m_OnTimeMin;
        p.OffTimeMin = McSvrActivity.m_OffTimeMin;
        p.RebootTimeMin = McSvrActivity.m_rebootTimeMin;

        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }

    public void OnRecvSetCode(byte[] buf, int ofs, int buflen) {
        pt.TSM_SetCode p = new pt.TSM_SetCode();
        p.head.cmd = pt.SM_SetCode;
        p.head.len = p.length();
        pt.TCM_SetCode cm = new pt.TCM_SetCode();
        cm.getFromBuf(buf, ofs);
        System.out.println("d9: recv SetCode " + cm.code);

        // Tag bit 1 with a non-empty second code stores code2; otherwise code is stored, even when
        // empty.
        if ((cm.tag & 2) != 0 && cm.code2.length() > 0) {
            McSvrActivity.m_groupCode = cm.code2;
        } else {
            McSvrActivity.m_groupCode = cm.code;
        }
        McSvrActivity.SaveConfig();
        p.tag = 0;
        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }

    public void OnRecvSendDataBegin(byte[] buf, int ofs, int buflen) {
        pt.TSM_SendData p0 = new pt.TSM_SendData();
        p0.head.cmd = pt.SM_SendData;
        p0.head.len = p0.length();

        // A new begin reuses the m_sdata object and overwrites the earlier transfer.
        if (m_sdata == null) m_sdata = new pt.TCM_SendDataBegin();
        m_sdata.getFromBuf(buf, ofs);
        p0.handle = m_sdata.handle;
        p0.tag = 0;

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);

        // The transfer is applied once the end flag is set or the collected length reaches
        // filelen.
        if ((m_sdata.filelen > 0 && (m_sdata.endtag & 1) != 0) ||
                m_sdata.datalen >= m_sdata.filelen) {
            OnRecvSendDataEnd();
        }

    }

    public void OnRecvSendData(byte[] buf, int ofs, int buflen) {
        pt.TSM_SendData p0 = new pt.TSM_SendData();
        p0.head.cmd = pt.SM_SendData;
        p0.head.len = p0.length();

        pt.TCM_SendData p2 = new pt.TCM_SendData();
        p2.getFromBuf(buf, ofs);
        p0.handle = p2.handle;

        // A part arriving before any begin is ignored with no reply.
        if (m_sdata == null) return;
        // A part that would overflow the data array is dropped with tag 1, but the end check below
        // still runs.
        if (m_sdata.datalen + p2.datalen > m_sdata.data.length) {
            p0.tag = 1;
        } else {
            p0.tag = 0;
            if (p2.datalen > 0) {
                System.arraycopy(p2.data, 0, m_sdata.data, m_sdata.datalen, p2.datalen);
                (m_sdata.datalen) += p2.datalen;
            }
        }

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);

        if ((m_sdata.filelen > 0 && (m_sdata.endtag & 1) != 0) ||
                m_sdata.datalen >= m_sdata.filelen) {
            OnRecvSendDataEnd();
        }
    }

    public void OnRecvSendDataEnd() {
        if (m_sdata == null) return;
        // Only datatype 3 is applied: the low 16 bits of n4, n2, n3 and the low byte of n1 go to
        // setImageBoxData for box s1.
        if (m_sdata.datatype == 3) {
            pt.TCM_SendDataBegin p = m_sdata;
            if (p != null) {
                final Mcv mcv = McSvrActivity.getActiveMcv();
                if (mcv != null) {
                    mcv.setImageBoxData(p.s1, p.n4 & 0xffff, p.data,
                            0, p.filelen, p.n2, p.n3, p.n1 & 0xff);
                }
            }
        }
    }

    public void OnRecvFtpSetSts(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpSetSts p0 = new pt.TSM_FtpSetSts();
        p0.head.cmd = pt.SM_FtpSetSts;
        p0.head.len = p0.length();

        pt.TCM_FtpSetSts p1 = new pt.TCM_FtpSetSts();
        p1.getFromBuf(buf, ofs);

        p0.handle = p1.handle;
        p0.tag = 0;
        McSvrActivity.m_mcvSvr.onGetFtpSts(p1);

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }

    public void SendGetSts() {
        pt.TCM_FtpGetSts p = new pt.TCM_FtpGetSts();
        p.head.cmd = pt.CM_FtpGetSts;
        p.head.len = p.length();
        p.tag = 0;
        p.CopyToBuf_C(getSendBuf(), 0);
        SendBuf(getSendBuf(), 0, p.head.len);
    }

    public void OnRecvFtpGetSts(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpGetSts p = new pt.TSM_FtpGetSts();
        p.getFromBuf(buf, ofs);
        if (p.tag == 0) {
            System.out.println("Get FTP Access OK.");
        } else {
            System.out.println("Get FTP Access Failed:" + p.tag);
        }
    }

    public void OnRecvFtpTask(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpTask res = new pt.TSM_FtpTask();
        res.head.cmd = pt.SM_FtpTask;
        res.head.len = res.length();
        pt.TCM_FtpTask p = new pt.TCM_FtpTask();
        ofs = p.getFromBuf(buf, ofs);

        String para = "";
        // Parameter text is read only for lengths 1–499.
        if (p.paralen > 0 && p.paralen < 500) {
            para = pt.ubuf2string(buf, ofs, p.paralen);
        }
        int mode = p.mode;
        res.tag = 0;
        // Mode bit 0x10 becomes the oss argument. A started task reports a fixed 60,000 ms
        // timeout.
        int oss = (((mode) & 0x10) != 0) ? 1 : 0;

        boolean b = McSvrActivity.m_mcvSvr.startFtpOss(p.ftppath, p.destfile, p.mode, para, oss);

        if (b) {
            res.tag = 0;
            res.ftpTimeOut = 60000;
        } else {
            res.tag = 1;
            res.ftpTimeOut = 0;
        }

        byte[] sbuf = getSendBuf();
        res.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, res.head.len);
    }


    public void OnRecvFtpSetRoom(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpSetRoom p0 = new pt.TSM_FtpSetRoom();
        p0.head.cmd = pt.SM_FtpSetRoom;
        p0.head.len = p0.length();

        pt.TCM_FtpSetRoom p1 = new pt.TCM_FtpSetRoom();
        p1.getFromBuf(buf, ofs);

        p0.tag = 0;
        McSvrActivity.m_mcvSvr.onGetFtpRoom(p1);

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }

    public void OnRecvFtpShareMedia(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpShareMedia p0 = new pt.TSM_FtpShareMedia();
        p0.head.cmd = pt.SM_FtpShareMedia;
        p0.head.len = p0.length();

        pt.TCM_FtpShareMedia p1 = new pt.TCM_FtpShareMedia();
        p1.getFromBuf(buf, ofs);

        p0.tag = 0;
        McSvrActivity.m_mcvSvr.onGetFtpShareMedia(p1);

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }


    public void OnRecvSetV2Port(byte[] buf, int ofs, int buflen) {
        pt.TSM_SetV2Port p0 = new pt.TSM_SetV2Port();
        p0.head.cmd = pt.SM_SetV2Port;
        p0.head.len = p0.length();

        pt.TCM_SetV2Port p1 = new pt.TCM_SetV2Port();
        p1.getFromBuf(buf, ofs);

        p0.tag = 0;
        // tag 1 when the native side is not initialised or not active.
        if (!McSvrActivity.m_mcnetMgr.IsInitOk() ||
                !McSvrActivity.m_mcnetMgr.IsActive()) {
            p0.tag = 1;
        } else {
            McSvrActivity.setV2Port(p1);
        }

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }

    public void OnRecvGetV2Port(byte[] buf, int ofs, int buflen) {
        pt.TCM_GetV2Port p0 = new pt.TCM_GetV2Port();
        p0.getFromBuf(buf, ofs);
        sendV2Port();
    }

    void sendV2Port() {
        pt.TSM_GetV2Port p1 = new pt.TSM_GetV2Port();
        p1.head.cmd = pt.SM_GetV2Port;
        p1.head.len = p1.length();
        p1.tag = 0;
        // Reads the eight values as key lines from /data/mcnet.cfg. tag 1 not V2 hardware, 2 no
        // file, 3 read error.
        if (!McSvrActivity.IsV2()) {
            p1.tag = 1;
        } else {
            File f = new File("/data/mcnet.cfg");
            if (!f.exists()) {
                p1.tag = 2;
            } else {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    int c = fis.available();
                    byte[] buf = new byte[c];
                    fis.read(buf);
                    fis.close();
                    String s = new String(buf, 0, c);

                    p1.x1 = UDPHelper.getInt(s, "v2port_x1", '\n');
                    p1.y1 = UDPHelper.getInt(s, "v2port_y1", '\n');
                    p1.w1 = UDPHelper.getInt(s, "v2port_w1", '\n');
                    p1.h1 = UDPHelper.getInt(s, "v2port_h1", '\n');
                    p1.x2 = UDPHelper.getInt(s, "v2port_x2", '\n');
                    p1.y2 = UDPHelper.getInt(s, "v2port_y2", '\n');
                    p1.w2 = UDPHelper.getInt(s, "v2port_w2", '\n');
                    p1.h2 = UDPHelper.getInt(s, "v2port_h2", '\n');
                    p1.tag = 0;
                } catch (Exception e) {
                    p1.tag = 3;
                    e.printStackTrace();
                }
            }
        }
        byte[] sbuf = getSendBuf();
        p1.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p1.head.len);
    }

	
	//强制设置绑定
	public void OnRecvBindSet(byte[] recvbuffer, int datapos,int datalen) 
	{	
		pt.TCM_BindSet bindset=new pt.TCM_BindSet();
		int pos=bindset.getFromBuf(recvbuffer, datapos);
		int tag=1;
		System.out.println("recv bind setting !!! ");
		// A non-empty file is stored as PJ-<group>.bind.xml under mcpath.
		if( bindset.filelen>0)
		{
			String path=String.format("%s/PJ-%d.bind.xml", McSvrActivity.mcpath,bindset.SyncGroupId);
			try {
				FileOutputStream fout=new FileOutputStream(path);
				fout.write(recvbuffer, pos, bindset.filelen);
				fout.close();
				tag=0;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tag=0;
		}
		// The sync box settings apply only when the write succeeded or no file came. They reset
		// the player and clear m_IsSyncGroup.
		if( tag==0)
		{
			McSvrActivity.m_SyncBoxNo=bindset.SyncBoxNo;
			McSvrActivity.m_SyncBoxCount=bindset.SyncBoxCount;
			McSvrActivity.m_SyncGroupId=bindset.SyncGroupId;
			McSvrActivity.m_SyncMode=bindset.SyncMode;
			McSvrActivity.m_SyncMode0=McSvrActivity.m_SyncMode;
			McSvrActivity.m_IsSyncGroup=0;
			McSvrActivity.SaveConfig();
			McSvrActivity.setNeedResetPlayer();
		}
		
		pt.TSM_BindSet bindret=new pt.TSM_BindSet();
		bindret.head.cmd=pt.SM_BindSet;
		bindret.head.len=bindret.length();

		bindret.tag=tag;
		byte[] sbuf=getSendBuf();
		bindret.CopyToBuf_C(sbuf,0);
		SendBuf(sbuf,0,bindret.head.len);	
	}
	
	//发送绑定信息
	public void SendSmBindSet(){
		pt.TSM_GetBindSet getbind=new pt.TSM_GetBindSet();		
		getbind.head.cmd=pt.SM_GetBindSet;
		String path=null;
		getbind.filelen=0;
		// The binding file for the current group, if present, is appended after the header.
		if( McSvrActivity.m_SyncGroupId != 0) {
			path=McSvrActivity.mcpath+String.format("/PJ-%d.bind.xml", McSvrActivity.m_SyncGroupId);
			if( McFileUtils.IsExists(path) ) {
				getbind.filelen=(int) McFileUtils.getFileSize(path);
			}
		};
		getbind.head.len=getbind.length();
		getbind.SyncBoxCount=McSvrActivity.m_SyncBoxCount;
		getbind.SyncBoxNo=McSvrActivity.m_SyncBoxNo;
		getbind.SyncGroupId=McSvrActivity.m_SyncGroupId;
		getbind.SyncMode=McSvrActivity.m_SyncMode;		

		getbind.SyncHeadBoxNo=McSvrActivity.m_ledset==null? 0 :  McSvrActivity.m_ledset.SyncHeadBoxNo;
		
		getbind.bindtag=0;
		if( McSvrActivity.isSyncHeadSetOk() )
			getbind.bindtag |= 1;
		getbind.SyncMode0=McSvrActivity.m_SyncMode0;

		getbind.tag=0;
		byte[] sbuf=getSendBuf();
		int pos=getbind.CopyToBuf_C(sbuf, 0);
		// The file bytes go at the position CopyToBuf_C returns.
		if( getbind.filelen>0)
		{
			FileInputStream fin;
			try {
				fin = new FileInputStream(path);
				fin.read(sbuf, pos, getbind.filelen);
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SendBuf(sbuf,0, getbind.head.len);			
	}
	

	
	//强制旋转
	public void OnRecvRotSet(byte[] recvbuffer, int datapos,int datalen) 
	{
		pt.TCM_RotSet rotset=new pt.TCM_RotSet();
		rotset.getFromBuf(recvbuffer, datapos);
		// Tag 0 copies all eleven rotation fields, saves and resets the player. Other tags are
		// ignored without a reply.
		if( rotset.tag==0 ) {
			sa.prt("recv rot set");
			
			McSvrActivity.m_rotmode=rotset.set.rotmode;
			McSvrActivity.m_portrait=rotset.set.portrait;
			McSvrActivity.m_rotAngle=rotset.set.rotAngle;
			McSvrActivity.m_rotLedX=rotset.set.rotLedX;
			McSvrActivity.m_rotLedY=rotset.set.rotLedY;
			McSvrActivity.m_rotViewX=rotset.set.rotViewX;
			McSvrActivity.m_rotViewY=rotset.set.rotViewY;
			McSvrActivity.m_allViewWidth=rotset.set.allViewWidth;
			McSvrActivity.m_allViewHeight=rotset.set.allViewHeight;
			McSvrActivity.m_rotCenterType=rotset.set.rotCenterType;
			McSvrActivity.m_rotTag=rotset.set.rotTag;						
	
			McSvrActivity.SaveConfig();
			McSvrActivity.setNeedResetPlayer();
		}
	}
	public void SendSmRotSet() {
		pt.TSM_GetRotSet rotset=new pt.TSM_GetRotSet();
		rotset.head.cmd=pt.SM_GetRotSet;
		rotset.head.len=rotset.length();
		rotset.set.rotmode=McSvrActivity.m_rotmode;
		rotset.set.portrait=McSvrActivity.m_portrait;		
		rotset.set.rotAngle=McSvrActivity.m_rotAngle;
		rotset.set.rotLedX=McSvrActivity.m_rotLedX;
		rotset.set.rotLedY=McSvrActivity.m_rotLedY;
		rotset.set.rotViewX=McSvrActivity.m_rotViewX;
		rotset.set.rotViewY=McSvrActivity.m_rotViewY;
		rotset.set.allViewWidth=McSvrActivity.m_allViewWidth;
		rotset.set.allViewHeight=McSvrActivity.m_allViewHeight;
		rotset.set.rotCenterType=McSvrActivity.m_rotCenterType;
		rotset.set.rotTag=McSvrActivity.m_rotTag;	
		
		rotset.tag=0;
		rotset.CopyToBuf_C(getSendBuf(),0);
		SendBuf(getSendBuf(),0, rotset.head.len);
	}
	
	//通报版本和类型
	void SendClientInfo(int clienttype,int clientver,long clientmac)
	{
		pt.TCM_ClientInfo clientinfo=new pt.TCM_ClientInfo();
		clientinfo.head.cmd=pt.CM_ClientInfo;
		clientinfo.head.len=clientinfo.length();
		clientinfo.clienttype=clienttype;
		clientinfo.clientver=clientver;
		clientinfo.clientmac=clientmac;
		// Writes into m_sbuf directly rather than through getSendBuf.
		clientinfo.CopyToBuf_C(m_sbuf,0);
		SendBuf(m_sbuf,0, clientinfo.head.len);
	}
	
	//强制同步
	public void OnRecvSameMode(byte[] recvbuffer, int datapos,int datalen) 
	{
		pt.TCM_SameMode samemode=new pt.TCM_SameMode();
		samemode.getFromBuf(recvbuffer, datapos);
		sa.ps("d9: recv SameMode %d  head=%d (%X)",
				samemode.synctype,samemode.headmac,samemode.headmac);		
		
		int tag=0;
		// Only frames that pass isVer260 are handled; older ones get tag 1.
		if( samemode.isVer260()) {
			if( samemode.synctype==0 )
			{			
				// Sync type 0 on a sync head or member is answered early and goes no further.
				if( McSvrActivity.isSyncHead() || McSvrActivity.isSyncMember() )
				{
					sendSmSameMode(0, samemode.synctype, samemode.headmac);					
					return ;
				}
			
				// When auto mode was on, type 0 sends an early reply and clears auto mode, so two
				// replies go out.
				if( McSvrActivity.m_syncSameAuto!=0) {
					sendSmSameMode(0, samemode.synctype, samemode.headmac);	
					McSvrActivity.m_syncSameAuto=0;
				}
			}
			
			McSvrActivity.m_syncSameType0=samemode.synctype;
			McSvrActivity.m_syncSameSeed=samemode.randseed;
			McSvrActivity.m_syncheadmac=samemode.headmac;
			// Type 2 saves first and pauses 100 ms. Types 0 and 1 save after posting.
			if( samemode.synctype==2 ) {
				McSvrActivity.SaveConfig();
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
			
			Message msg = new Message();
			msg.what = McSvrActivity.m_msg_SetSameMode;
			msg.obj = this;	
			Bundle bundle = new Bundle();
			
			bundle.putLong("headmac", samemode.headmac);
			bundle.putInt("synctype", samemode.synctype);
			bundle.putInt("randseed", samemode.randseed);
			msg.setData(bundle);		
			McSvrActivity.mainHandler.sendMessage(msg);		
			
			if( samemode.synctype==1 || 
				samemode.synctype==0 ) {
				McSvrActivity.SaveConfig();
			}
		} else {
			//旧版本协议，不处理
			tag=1;
		}
			
		sendSmSameMode(tag,samemode.synctype, samemode.headmac);
	}

	public void sendSameCmd(int cmd){ sendSameCmd(cmd,0,0); }
	public void sendSameCmd(int cmd,int n1,int n2)
	{
		pt.TCM_SyncCmd syncsmd=new pt.TCM_SyncCmd();
		syncsmd.head.cmd=pt.CM_SyncCmd;
		syncsmd.head.len=syncsmd.length();
		syncsmd.setVer260();		
    	syncsmd.cmd=cmd;  
    	syncsmd.n1=n1;
    	syncsmd.n2=n2;

    	byte[] sbuf=getSendBuf();
		syncsmd.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, syncsmd.head.len);
	}
	
	//同步融合
	public void sendSameData(byte[] packet,int len){		
		SendBuf(packet,0,len);
	}

	//返回当前同步模式
	public void sendSmSameMode() {
		int synctype=0;
		// Reports 1 for head, 2 for member, 0 otherwise.
		if( g.getPlayer()!=null && g.isSyncSame() ) {
			if (g.isheadSame()) {
				synctype=1;
			} else if( g.ismemberSame() ){
				synctype=2;
			}
		}
		
		sendSmSameMode(0,synctype, McSvrActivity.m_syncheadmac);
		// A head whose stored group MAC matches the current head MAC also sends samegroup.xml.
		if( McSvrActivity.m_syncSameType0==1  && 
			McSvrActivity.m_syncSameGroupMac==McSvrActivity.m_syncheadmac ) {
				final String path = getMcvPath()+"/samegroup.xml";
				if (McFileUtils.IsExists(path)) {
					sendSameGroup(path, McSvrActivity.m_syncSameGroupMac,McSvrActivity.m_syncSameGroupCrc);
				}
		}
	}
	public void sendSmSameMode(int tag,int synctype,long headmac) {
		pt.TSM_SameMode smmode=new pt.TSM_SameMode();
		smmode.head.cmd=pt.SM_SameMode;
		smmode.head.len=smmode.length();
		smmode.tag=tag;
		smmode.synctype=synctype;
		smmode.headmac=headmac;
		// sametag bit 0 auto mode, bit 1 head set up, bit 2 bind area used.
		smmode.sametag=0;
		if(  McSvrActivity.m_syncSameAuto==1) smmode.sametag |= 0x01;
		if( McSvrActivity.isSameHeadSetOk() ) smmode.sametag |= 0x02;
		if( McSvrActivity.m_syncSameUseBindArea==1) smmode.sametag |= 0x04;
		byte[] sbuf=getSendBuf();
		smmode.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, smmode.head.len);
	}
	
	//2.6.0同步融合
	//同步头发
	public boolean sendSyncPos(sync.TCM_SyncPos syncpos) {
		pt.TCM_SyncPos newpos=new pt.TCM_SyncPos();
		newpos.head.cmd=pt.CM_SyncPos;
		// svrtick is stamped just before serialising.
		syncpos.svrtick=System.currentTimeMillis();
		newpos.setVer260();
		newpos.headmac=McSvrActivity.m_mcid64;
		int pos=newpos.length();		
		byte[] sbuf=getSendBuf();
		// The body is written first after the fixed header, and its end position becomes the frame
		// length; the header is then written at 0. Always returns true.
		pos=syncpos.CopyToBuf_C(sbuf, pos);	
		newpos.head.len=pos;
		newpos.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0,newpos.head.len);
		return true;
	}	
	public void OnRecvSyncPos(byte[] recvbuffer,int datapos,int datalen) {
		// Only one source is accepted at a time. When the current source is the UDP client or the
		// same-mode client and this is another connection, the frame is ignored.
		if( McSvrActivity.m_syncclient!=this && 
			McSvrActivity.m_syncclient == McSvrActivity.m_mcvSvr.m_udpClient )
			return;
		if( McSvrActivity.m_syncclient!=this &&
			McSvrActivity.m_syncclient == McSvrActivity.m_mcvSvr.m_sameClient )
			return;
		
		pt.TCM_SyncPos tmp=new pt.TCM_SyncPos();
		datapos=tmp.getFromBuf(recvbuffer, datapos);

		// Frames that fail isVer260 get tag 2.
		if( tmp.isVer260()==false) {
				sendSmSyncPos(2,tmp.handle);
				return;
		}

		//非同步成员
		if( tmp.headmac!=0 && McSvrActivity.m_syncheadmac!=0 && tmp.headmac!=McSvrActivity.m_syncheadmac)			
			return;

		// A repeated handle from the UDP client is dropped. The accepted connection becomes the
		// sync source.
		if( McSvrActivity.m_syncclient==McSvrActivity.m_mcvSvr.m_udpClient &&
			tmp.handle == lastsyncpos_sendno  )	return;
		lastsyncpos_sendno=tmp.handle;

		McSvrActivity.m_syncclient=this;
		McSvrActivity.m_mcvSvr.OnRecvSyncPos(this, recvbuffer, datapos);
	}	
	public void sendSmSyncPos(int tag,int handle) {
		pt.TSM_SyncPos smpos=new pt.TSM_SyncPos();
		smpos.head.cmd=pt.SM_SyncPos;
		smpos.head.len=smpos.length();
		smpos.tag=tag;
		smpos.handle=handle;
		byte[] sbuf=getSendBuf();
		smpos.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, smpos.head.len);
	}
	
	//强制消息命令接口
	public void OnRecvSyncCmd(byte[] recvbuffer,int datapos,int datalen) {
		pt.TSM_SyncCmd smcmd=new pt.TSM_SyncCmd();
		smcmd.head.cmd=pt.SM_SyncCmd;
		smcmd.head.len=smcmd.length();
		pt.TCM_SyncCmd cmd=new pt.TCM_SyncCmd();;
		cmd.getFromBuf(recvbuffer, datapos);
		System.out.println("d9: recv SyncCmd "+cmd.cmd);

		// Accepted commands are posted to the main thread with cmd, n1, n2 and m1 and acknowledged
		// with tag 0; older frames get tag 1.
		if( cmd.isVer260() ) {
			Message msg = new Message();
			msg.what = McSvrActivity.m_msg_SetSyncCmd;
			msg.obj = this;	
			Bundle bundle = new Bundle();			
			
			bundle.putInt("cmd", cmd.cmd);
			bundle.putInt("n1", cmd.n1);
			bundle.putInt("n2", cmd.n2);
			bundle.putLong("m1", cmd.m1);
			msg.setData(bundle);		
			McSvrActivity.mainHandler.sendMessage(msg);
			smcmd.tag=0;
		} else {
			smcmd.tag=1;
		}
		byte[] sbuf=getSendBuf();
		smcmd.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, smcmd.head.len);
	}
	
	//远程文件传输
	public void OnRecvDownFile(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_DownFile downfile=new pt.TCM_DownFile();
		datapos=downfile.getFromBuf(recvbuffer, datapos);
		sa.ps("RECV download :"+downfile.srcfile+"->"+downfile.destfile);
		boolean fail=false;
		// Sends a file back only when it exists and lies inside the program path. The destination
		// name defaults to the source name, and the begin frame goes out before this reply.
		if( !McFileUtils.IsExists(downfile.srcfile) || !McvPlayer.isInMcpath(downfile.srcfile) ) 
			fail=true;
		if( !fail)
		{
			sa.ps("start sendfile");
			String filename=McFileUtils.GetFileName(downfile.srcfile);
			String destfilename=downfile.destfile.length()>0? McFileUtils.GetFileName(downfile.destfile) : filename;
			String destpath=McFileUtils.GetFilePath(downfile.destfile);
			StartSendFile(downfile.srcfile,destfilename,destpath);
		}		
		pt.TSM_DownFile sfile=new pt.TSM_DownFile();
		sfile.head.cmd=pt.SM_DownFile;
		sfile.head.len=sfile.length();
		sfile.tag=(fail)? 1:0 ;
		sfile.srcfile=downfile.srcfile;
		sfile.destfile=downfile.destfile;
		byte[] sbuf=getSendBuf();
		sfile.CopyToBuf_C(sbuf,0);
		SendBuf(sbuf,0,sfile.head.len);	
	}
	public void OnRecvDownloadFile(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_DownloadFile downfile=new pt.TCM_DownloadFile();
		downfile.getFromBuf(recvbuffer, datapos);
		pt.TSM_DownloadFile sfile=new pt.TSM_DownloadFile();
		sfile.head.cmd=pt.SM_DownloadFile;
		sfile.head.len=sfile.length();
		sfile.tag=0;
		sfile.szFile=downfile.szFile;
		sa.ps("RECV download :"+downfile.szFile+" > "+downfile.destfile);
		String srcfile=downfile.szFile;
		// Same check as OnRecvDownFile. The reply also carries the file size, and the download
		// list is set to just this file.
		if( !McFileUtils.IsExists(srcfile) || !McvPlayer.isInMcpath(srcfile) ) {
			sfile.tag=1;
		}
		if( sfile.tag==0) {	
			sfile.size=McFileUtils.getFileSize(sfile.szFile);
			sa.ps("start sendfile");
			String filename=McFileUtils.GetFileName(srcfile);
			String destfilename=downfile.destfile.length()>0? McFileUtils.GetFileName(downfile.destfile) : filename;
			String destpath=McFileUtils.GetFilePath(downfile.destfile);
			m_downloadList.clear();
			m_downloadList.add(srcfile);
			StartSendFile(srcfile,destfilename,destpath);
		}		
		byte[] sbuf=getSendBuf();
		sfile.CopyToBuf_C(sbuf,0);
		SendBuf(sbuf,0,sfile.head.len);	
	}
	
	public void OnRecvGetMcvWin(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_GetMcvWin getmcv=new pt.TCM_GetMcvWin();
		datapos=getmcv.getFromBuf(recvbuffer, datapos);
		pt.TSM_GetMcvWin mcvwin=new pt.TSM_GetMcvWin();
		mcvwin.head.cmd=pt.SM_GetMcvWin;
		mcvwin.head.len=mcvwin.length();
		// Window numbers past the list get tag 1.
		if( getmcv.winno >= McSvrActivity.m_defaultMcvList.length )
		{
			mcvwin.tag=1;
		} else{
			mcvwin.tag=0;
			mcvwin.szMcv=McSvrActivity.m_defaultMcvList[getmcv.winno];
		}
		byte[] sbuf=getSendBuf();
		mcvwin.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, mcvwin.head.len);
	}
	public void OnRecvSetMcvWin(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_SetMcvWin setmcv=new pt.TCM_SetMcvWin();
		datapos=setmcv.getFromBuf(recvbuffer, datapos);
		sa.ps("recv setmcv[%d] = %s",setmcv.winno,setmcv.szMcv);
		pt.TSM_SetMcvWin setwin=new pt.TSM_SetMcvWin();
		setwin.head.cmd=pt.SM_SetMcvWin;
		setwin.head.len=setwin.length();
		int setok=0;
		
		// Same result codes as OnRecvDefaultMcv (0 ok, 1 missing, 2 rejected), without the
		// debounce or the USB lookup. On success the window index is posted to the main thread
		// after the reply.
		if( setmcv.winno > McSvrActivity.m_defaultMcvList.length )
		{
			setwin.tag=1;
			byte[] sbuf=getSendBuf();
			setwin.CopyToBuf_C(sbuf, 0);
			SendBuf(sbuf,0, setwin.head.len);
		}else {
			final String szMcv=setmcv.szMcv;
			int index=-1;
			final String path=McSvrActivity.mcpath+"/"+szMcv+"/mcv.xml";
			if( szMcv.length()!=0 && !McFileUtils.IsExists(path))
			{
				setok=1;
			}else {
				if( szMcv.length()>0) McSvrActivity.m_IsStopMcvByHand=false;
				index=McSvrActivity.SetDefaultMcv(szMcv,setmcv.winno);
				if( index >=0) {
					setok=0;
				} else {
					setok=2;
				}
			}
			
			setwin.tag=setok;
			byte[] sbuf=getSendBuf();
			setwin.CopyToBuf_C(sbuf, 0);
			SendBuf(sbuf,0, setwin.head.len);			
			if( setok==0)
			{
				Message msg = new Message();
				msg.what = pt.msg_cm_DefalutMcv;
				msg.arg1=index;
				sa.ps("msg_cm_DefalutMcv!");
				McSvrActivity.mainHandler.sendMessage(msg);			
			} 
		}
	}	
	
	public void OnRecvSmData(byte[] recvbuffer,int datapos,int datalen){
		pt.TSM_Data smdata=new pt.TSM_Data();
		datapos=smdata.getFromBuf(recvbuffer, datapos);
		// When a transfer completes, its contents are handled by onRecvSmData(TRecvSmData).
		int dataret=onRecvSmData(smdata,recvbuffer);
		if( dataret==1 )
			onRecvSmData(m_ledsmdata);
	}
	//分包接收数据：返回1表示接收完成，0表示未完成，2表示出错
	int onRecvSmData(pt.TSM_Data smdata,byte[] recvdata){
		
		// A new total length restarts collection and reuses the array when it is big enough.
		// Example: filelen 130,000 arriving as 60,000, 60,000 and 10,000 returns 0, 0, 1.
		if( m_ledsmdata.data==null ||
			smdata.filelen!=m_ledsmdata.datalen) {
			byte[] tmpbuf=m_ledsmdata.data;
			m_ledsmdata.datalen=smdata.filelen;
			if( m_ledsmdata.data==null || 
				m_ledsmdata.datalen>m_ledsmdata.data.length) m_ledsmdata.data=new byte[m_ledsmdata.datalen];
			m_ledsmdata.datapos=0;
		}
		
		m_ledsmdata.n1=smdata.n1;m_ledsmdata.n2=smdata.n2;
		m_ledsmdata.n3=smdata.n3;m_ledsmdata.n4=smdata.n4;
		m_ledsmdata.fmt=smdata.fmt;
		// Header fields come from piece 0.
		if( smdata.no==0)
		{	
			m_ledsmdata.datapos=0;
			m_ledsmdata.datatype=smdata.datatype;
			m_ledsmdata.err=0;
			m_ledsmdata.tag=smdata.tag;
			m_ledsmdata.cmd=smdata.cmd; 
			m_ledsmdata.infolen=smdata.infolen;
			m_ledsmdata.s1=null;
			// The info text sits after the data, is at most 200 bytes, and is decoded with the
			// platform's default charset.
			if( smdata.infolen>0 && smdata.infolen<=200) 
				m_ledsmdata.s1=new String(recvdata, smdata.headlen+smdata.datalen,smdata.infolen);
			m_ledsmdata.itemsize=smdata.itemsize;
		}
		// A zero-length transfer completes at once. A piece that would overrun the total marks an
		// error and is not copied.
		if( smdata.filelen==0) {
			return 1;
		} else if( m_ledsmdata.datapos+smdata.datalen > m_ledsmdata.datalen) {
			m_ledsmdata.err=1;
			return 2;
		}
		
		if( m_ledsmdata.data==null) return 2;
		System.arraycopy(recvdata,smdata.headlen,m_ledsmdata.data,m_ledsmdata.datapos,smdata.datalen);
		m_ledsmdata.datapos+=smdata.datalen;
		// An end flag with fewer bytes than the total returns 2.
		if( (smdata.endtag & 1)!=0) { 
			if( m_ledsmdata.datapos!=m_ledsmdata.datalen) {
				m_ledsmdata.err=1;
				return 2;
			}
			return 1;
		}
		return 0;		
	}


	void sendGetNextData(int tag) {
		// Reuses one request object. Tag 5 follows starting RGB capture, and 6 follows each
		// received frame.
		if (mCmNextData == null)
			mCmNextData = new pt.TCM_NextData();
		mCmNextData.head.cmd = pt.CM_NextData;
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
		sm.head.cmd = pt.SM_GetRunTime;
		sm.head.len = sm.length();
		// Reports time since app start and the create count.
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
		sm.head.cmd = pt.SM_StopMcv;
		sm.head.len = sm.length();
		sm.tag = 0;

		// Tags 0 and 1 stop the window playing the named program, or window 0 when it is not
		// found. Tag 1 with an empty name stops everything. No player gives tag 2.
		if (cm.tag == 0) {
			// 关闭文件名对应一个mcv
			if (McSvrActivity.getPlayer() != null) {
				int winno = McSvrActivity.getPlayer().findMcvWin(cm.szMcv);
				if (winno > 0) {
					McSvrActivity.SetDefaultMcv("", winno);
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
						McSvrActivity.SetDefaultMcv("", winno);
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

		// Negative window stops everything, 0 calls SetDefaultMcv with window -1, above 16 is
		// refused with 3.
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
		sm.head.cmd = pt.SM_GetNetInfo;
		sm.head.len = sm.length();
		sm.tag = 0;

		sm.ethIP = McSvrActivity.mEthIP;
		sm.ethMac = McSvrActivity.m_mcvSvr.getMacByName("eth0");
		// Connect mode bit 2 reports the AP address and name; otherwise the Wi-Fi client values
		// are used.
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
		// Bit 8 is added when the activity's own client connection has a live peer session.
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
		sm.head.cmd = pt.SM_YXDebug;
		sm.head.len = sm.length();
		sm.tag = cm.tag;
		sm.bid = cm.bid;
		sm.dataid = cm.dataid;
		sm.ret = 0;
		// Without a player ret is -7. Otherwise the board call's result and its sdx value are
		// returned.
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
		// Requests with tag bit 0 are ignored. ret 0 started, 1 no such program, 2 start failed.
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
		sm.head.cmd = pt.SM_SyncCopyMcv;
		sm.head.len = sm.length();
		sm.mcv = cm.mcv;
		sm.tag = ret;
		buf = getSendBuf();
		sm.CopyToBuf_C(buf, 0);
		SendBuf(buf, 0, sm.head.len);
	}

	/**
	 * 串口数据接收
	 * 
	 * @param buf
	 */
	public void OnRecvComData(byte[] buf, int offset, int datalen) {
		pt.TCM_ComData cm = new pt.TCM_ComData();
		cm.getFromBuf(buf, offset);
		// Tags 0–3 select the serial port to listen to.
		if (cm.tag < 4) {
			listenCom = cm.tag;
			McSvrActivity.m_listenCom = listenCom;
		} else if (cm.tag == 4 && cm.len > 0 && cm.len < 60000) {
			sa.ps("send com data len " + cm.len);
			// 发给串口模块处理
			int pos = offset - 8 + cm.length();
			// Tag 4 forwards 1–59,999 bytes that follow the fixed header, located at frame start
			// plus length().
			McSvrActivity.m_mcvSvr.mMgrRecv.sendToUserComData(null, buf, pos, cm.len);
		}
		sa.ps("RECV COMDATA " + cm.tag);
	}

	/**
	 * 发送串口数据给客户端
	 */
	void sendSmComData(byte[] data, int datapos, int datalen) {
		// Reuses one reply object under its own lock.
		synchronized (mTSM_comData) {
			pt.TSM_ComData sm = mTSM_comData;
			sm.head.cmd = pt.SM_ComData;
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

	/**
	 * 接收tcp命令并返回结果
	 * 
	 * @param buf
	 */
	public void OnRecvTcpCmd(byte[] buf, int offset, int datalen) {
		// Registers this connection as the TCP command client, then passes tag-0 commands to the
		// handler and returns any non-null answer.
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
				sm.head.cmd = pt.SM_TcpCmd;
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
		sm.head.cmd = pt.SM_TcpCmd;
		byte[] buf = getSendBuf();
		// head.len becomes the length CopyToBuf_C actually wrote, covering the variable value.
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
		// sendSmSameMode sends this file back only when the stored head MAC matches.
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
		// Files over 500 MiB are refused.
		if (data.length > 500 * 1024 * 1024) {
			sa.ps("ERROR filelen " + mcv_samegppath);
			return;
		}
		// A zero crc is replaced by the file's modification time.
		if (crc == 0)
			crc = new File(mcv_samegppath).lastModified();
		pt.TCM_SameGroup sm = new pt.TCM_SameGroup();
		sm.head.cmd = pt.CM_SameGroup;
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
		sm.head.cmd = pt.SM_McBoxGetLook;
		sm.head.len = sm.length();
		// tag -1 means not a box device or no player, -2 no such view. tag2 is 1 when a user-saved
		// view exists for the index.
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
			// Any negative index uses the current view. Tag 2 deletes the user view, 1 applies and
			// saves the values, 0 only applies them.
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
		sm.head.cmd = pt.SM_McBoxSetLook;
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
		sm.head.cmd = pt.SM_McBoxGetColor;
		sm.head.len = sm.length();
		// tag -1 without a box device, player or model; -2 when the face is not found.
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
		sm.head.cmd = pt.SM_McBoxSetColor;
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
					// Tag 1 also saves the colour as a user setting.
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
		sm.head.cmd = pt.SM_McBoxSetParam;
		sm.head.len = sm.length();
		if (McSvrActivity.m_isMcBox != 0 && g.getPlayer() != null) {
			g.getPlayer();
			if (McvPlayer.mMcBoxMgr.model_box != null) {
				g.getPlayer();
				McBoxModel.FaceInfo pf = McvPlayer.mMcBoxMgr.model_box.findFace(cm.faceid);
				if (pf == null) {
					sm.tag = -2;
				} else {
					// Tag bit 0 sets the screen offset to n1.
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

	void onRecvSmData(TRecvSmData sm) {
		if (sm.data == null)
			return;
		// Types 6 and 7 are frames of n1×n2 pixels at 4 bytes each and are rejected unless datalen
		// matches exactly. Example: 320×240 needs 307,200 bytes. Each accepted frame asks for the
		// next.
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

		// Type 10 saves a file; a name without '/' goes under the program path.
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

	
	public void sendMcBoxGetModel() {
		pt.TSM_McBoxGetModel msg =  new pt.TSM_McBoxGetModel();
		msg.head.cmd=pt.SM_McBoxGetModel;
		msg.mcboxtype = McSvrActivity.m_isMcBox;
		msg.model = McSvrActivity.mMcBoxInfo.model;
		
		boolean errormodel = false;
		// A cube reports one edge for all three sizes, while corner, bar and ring report width,
		// height and depth.
		if(McSvrActivity.m_isMcBox!=0&&g.getPlayer()!=null){
			if(g.getPlayer().mMcBoxMgr.model_box!=null){
				McBoxMgr mgr = g.getPlayer().mMcBoxMgr;
				if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBOX){
					msg.width = mgr.model_box.face_size;
					msg.height = msg.width;
					msg.depth = msg.width;
				}else if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCCNR){
					msg.width = mgr.model_box.face_size3.width;
					msg.height = mgr.model_box.face_size3.height;
					msg.depth = mgr.model_box.face_size3.depth;
				}else if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCBAR||McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCRING){
					msg.width = mgr.model_box.face_size3.width;
					msg.height = mgr.model_box.face_size3.height;
					msg.depth = mgr.model_box.face_size3.depth;
				}
				// state bit 0 marks a known size. info holds key=value; pairs.
				if(msg.width!=0){
					msg.state|=1;
				}
				msg.info="";
				if(mgr.userCfg!=null){
					msg.info+=String.format("usermodel=%s;", mgr.userCfg.model);
				}
				if(mgr.model_user!=null){
					msg.info+=String.format("custom_model=%s;", mgr.model_user.model);
				}
				
				if(McSvrActivity.m_isMcBox==McBoxMgr.BOXTYPE_MCCNR){
					if(mgr.model_user!=null&&mgr.model_user.face_size3!=null&&!mgr.model_user.face_size3.isEmpty()){
						msg.info+=String.format("size3=%s;", mgr.model_user.face_size3.getSizeXml(McBoxMgr.BOXTYPE_MCCNR));
					}else{
						msg.info+=String.format("size3=%s;", mgr.model_box.face_size3.getSizeXml(McBoxMgr.BOXTYPE_MCCNR));
					}
				}
				
				// The user model file is attached when it exists. A missing box device, player or
				// model gives tag -1.
				String file=McBoxMgr.getUserModelFile();
				if(McFileUtils.IsExists(file)){
					msg.data=McFileUtils.loadFileToBuf(file);
					if(msg.data!=null){
						msg.datalen=msg.data.length;
					}
				}
			}else{
				errormodel = true;
			}
		}else{
			errormodel = true;
		}
		
		if(errormodel){
			sa.ps("d9:bad boxmodel!!");
			if(McSvrActivity.m_isMcBox==0)sa.ps("k0");
			if(g.getPlayer()==null)sa.ps("k1");
			if(g.getPlayer()!=null&&g.getPlayer().mMcBoxMgr.model_box==null)sa.ps("k3");
			msg.tag=-1;
		}
		msg.head.len = msg.length();

		sa.dbg("send SM_McBoxGetModel !!");
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, msg.head.len);
	};
	

	public void OnRecvSetModel(byte[] recvbuf, int offset, int count){
		pt.TCM_McBoxSetModel msg = new pt.TCM_McBoxSetModel();
		msg.getFromBuf(recvbuf, offset);
		
		sa.ps("d9e:RECV MCBOX SetModel");
		boolean needreset=true;
		pt.TSM_McBoxSetModel resp =  new pt.TSM_McBoxSetModel();
		resp.head.cmd=pt.SM_McBoxSetModel;
		resp.head.len = resp.length();
		// Tag bit 2 loads a preset model without flagging a player reset. Otherwise data is saved
		// as the user model, or bit 0 deletes it, and only those two cases reset the player.
		if((msg.tag&4)!=0){
			needreset=false;
			if(g.getPlayer()!=null){
				g.getPlayer().mMcBoxMgr.testDelSet();
			}
			McSvrActivity.resetMcBoxModel(msg.model);
		}else{
			String file=McBoxMgr.getUserModelFile();
			if(msg.datalen>0){
				McFileUtils.saveBufToFile(file,msg.data,0,msg.datalen);
				if(g.getPlayer() != null){
					g.getPlayer().mMcBoxMgr.onSaveUserCfg(file);
				}
			}else if((msg.tag&1)!=0){
				McFileUtils.delFile(file);
			}else
				needreset=false;
		}
		
		if(needreset){
			McSvrActivity.setNeedResetPlayer();
		}

		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}
	
	void drawTestOut_QuadColor(Canvas canvas, Paint paint, float x,float y,float w,float h,int angle, int color){
		TGtRect rt = m_rt;
		// Angles of odd multiples of 90 swap width and height. The shared m_rt is used.
		if(angle%180==0){
			rt.setWH(x, y, w, h);
		}else{
			rt.setWH(x, y, h, w);
		}
		paint.setColor(color);
		canvas.drawRect(rt, paint);
	}

	void drawTestOut_Txt(Canvas canvas, Paint paint, float x, float y,String s,int angle,int color){
		float tw = DrawUtils.getTextWidth(paint, s);
		float th = DrawUtils.getTextHeight(paint);
		TGtRect rt = m_rt;
		// Rotates the canvas about the text centre and back again.
		if(angle!=0)canvas.rotate(angle, x, y);
		rt.set(x-tw/2f, y-th/2f, rt.width(), rt.height());
		if(s!=null&&s.length()>0){
			paint.setColor(color);
			DrawUtils.DrawTxt(canvas, paint, s, rt, false);
		}
		if(angle!=0)canvas.rotate(-angle, x, y);
	}
	void drawTestOut_FaceCellTxt(Canvas canvas, Paint paint,float x,float y,float w,float h,int angle, int color,int cellw, int cellh){
		float tw = 16;
		float th = DrawUtils.getTextHeight(paint);
		TGtRect rt = m_rt;
		int angle180 = angle%180;
		paint.setColor(color);
		if(angle180==0){
			// The 0.01 keeps an exact fit from rounding down. Example: width 80 and cell 16 give n
			// 5 and labels 1, 2, 4, 5.
			int n = (int)(w/cellw+0.01f);
			if(n<=1)return;
			float x0 = x+cellw/2f-tw/2f;
			float y0 = y+cellh/2f-th/2f;
			for(int i=0;i<n;i++){
				// the middle cell of an odd count is left unnumbered
				if(!(n%2==1&&i==n/2)){
					rt.set(x0, y0, tw, th);
					String s = ""+(i+1);
					if(angle!=0)canvas.rotate(angle, x0, y0);
					DrawUtils.DrawTxt(canvas, paint, s, rt, false);
					if(angle!=0)canvas.rotate(-angle, x0, y0);
				}
				x0+=cellw;
			}
		}else{
			// Rotated faces step along y by the cell height.
			int n = (int)(w/cellh+0.01f);
			if(n<=1)return;
			float x0 = x+cellw/2f-tw/2f;
			float y0 = y+cellh/2f-th/2f;
			for(int i=0;i<n;i++){
				if(!(n%2==1&&i==n/2)){
					rt.set(x0, y0, tw, th);
					String s = ""+(i+1);
					if(angle!=0)canvas.rotate(angle, x0, y0);
					DrawUtils.DrawTxt(canvas, paint, s, rt, false);
					if(angle!=0)canvas.rotate(-angle, x0, y0);
				}
				y0+=cellh;
			}
		}
	}
	private void drawTestOut(Canvas canvas, pt.TCM_McBoxTestOut msg) {
		  Paint paint = new Paint();
		  paint.setAntiAlias( true );
		 TGtRect rt = new TGtRect();
		 new TGtRect();
		
		// Clears to black and fills the output area with the background colour.
		canvas.drawColor(0xff000000);
		rt.setWH(0, 0, msg.outwidth,msg.outheight);
		paint.setColor(msg.backcolor);
		canvas.drawRect(rt, paint);
		
		float fontsize = msg.fontsize;
		float fontsize2 = fontsize*0.7f;
		DrawUtils.getTextHeight(paint);
		for(int i=0;i<msg.facelist.size();i++){
			pt.TestOutFace face = msg.facelist.get(i);
			// Tag bit 0 hides a face. Visible faces are filled, their cells numbered at 70% font
			// size, and their label centred.
			if((face.tag & 1)!=0){
				continue;
			}
			drawTestOut_QuadColor(canvas, paint, face.x,face.y,face.w,face.h, face.angle,face.color2);
			paint.setTextSize(fontsize2);
			if(msg.cellw>0){
				drawTestOut_FaceCellTxt(canvas, paint, face.x, face.y, face.w, face.h, face.angle, 0xffc0c0c0, msg.cellw, msg.cellh);
			}
			float xt = face.x+face.w/2;
			float yt = face.y+face.h/2;
			if(face.angle%180!=0){
				xt = face.x+face.h/2;
				yt = face.y+face.w/2;
			}
			paint.setTextSize(fontsize);
			drawTestOut_Txt(canvas, paint, xt, yt, face.txt, face.angle,face.color1);
		}
	}
	
	public void OnRecvTestOut(byte[] recvbuf, int offset, int count){
		pt.TCM_McBoxTestOut msg = new pt.TCM_McBoxTestOut();
		msg.getFromBuf(recvbuf, offset);
		sa.ps("Recv TestOut ");
		pt.TSM_McBoxTestOut resp =  new pt.TSM_McBoxTestOut();
		resp.head.cmd=pt.SM_McBoxTestOut;
		resp.head.len = resp.length();

		// Without a player it returns before sending any reply.
		if(g.getPlayer()==null){
			resp.tag=-1;
			return;
		}

		try{
		// Tag 2 ends test output and frees the bitmap under the player's draw lock.
		if(msg.tag==2){
			mInTestOut=false;
			if(mTestOutBmp!=null){
				synchronized(g.getPlayer().getDrawLock()){
					g.getPlayer().setDrawMcnet(null);
					mTestOutBmp.recycle();
					mTestOutBmp=null;
				}
			}
		}else{
			boolean update_bmp = true;
			mInTestOut=true;
			if(g.getPlayer().getMcv(0)!=null){
				g.getPlayer().releaseMcv();
			}
			// A bitmap of the same size is reused. Otherwise a new ARGB bitmap is created under
			// the draw lock after releasing the program.
			if(mTestOutBmp!=null&&mTestOutBmp.getWidth()==msg.outwidth&&mTestOutBmp.getHeight()==msg.outheight){
				update_bmp = false;
			}else{
				synchronized(g.getPlayer().getDrawLock()){
					if(mTestOutBmp!=null){
						g.getPlayer().setDrawMcnet(null);
						mTestOutBmp.recycle();
						mTestOutBmp=null;
					}
					mTestOutBmp = Bitmap.createBitmap(msg.outwidth,msg.outheight, Bitmap.Config.ARGB_8888);
					mTestOutCanvas = new Canvas(mTestOutBmp); 
				}
			}
			// The bitmap is handed to the player when it changed, then redrawn and marked for
			// update.
			if(g.getPlayer().getBmpMcnet()!=mTestOutBmp||update_bmp){
				g.getPlayer().setDrawMcnet(mTestOutBmp);
			}
			if(mTestOutBmp!=null){
				drawTestOut(mTestOutCanvas,msg);
				g.getPlayer().setBmpMcnetNeedUpdate();
			}
		}
		}catch(Exception e){
			sa.ps("ERROR draw test");
			e.printStackTrace();
		}

		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}


	public void OnRecvSetVout(byte[] recvbuf, int offset, int count){
		pt.TCM_SetVout msg = new pt.TCM_SetVout();
		offset=msg.getFromBuf(recvbuf, offset);
		
		String fname=(msg.tag&0xff)==1?McFileUtils.GetFileName(msg.sfile):null;
		// Tag 1 with a plain file name and data that fits the buffer saves the file under mcpath
		// and sets output mode 1. Anything else sets mode 0.
		if((msg.tag&0xff)==1&&isPlainFileName(fname)
				&&offset>=0&&msg.datalen>=0&&msg.datalen<=recvbuf.length-offset){
			McSvrActivity.m_voutfile = msg.sfile;
			McSvrActivity.m_voutmode = 1;
			McFileUtils.saveBufToFile(McSvrActivity.mcpath+"/"+fname, recvbuf, offset, msg.datalen);
		}else
			McSvrActivity.m_voutmode = 0;
		McSvrActivity.SaveConfig();
		McSvrActivity.m_mcvSvr.checkVout();
	}
	private static boolean isPlainFileName(String name){
		// Rejects empty names, "." and "..", and any slash or backslash.
		return name!=null&&name.length()>0&&!name.equals(".")&&!name.equals("..")
				&&name.indexOf('/')<0&&name.indexOf('\\')<0;
	}
	public void sendVout(){
		pt.TSM_SetVout msg = new pt.TSM_SetVout();
		msg.head.cmd=pt.SM_SetVout;
		msg.head.len = msg.length();
		msg.tag = McSvrActivity.m_voutmode;
		msg.sfile = McSvrActivity.m_voutfile;
		
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, msg.head.len);
	}
	
	public void OnRecvTestMsg(byte[] recvbuf, int offset, int count){
		pt.TCM_TestMsg msg = new pt.TCM_TestMsg();
		msg.getFromBuf(recvbuf, offset);
		
		pt.TSM_TestMsg resp =  new pt.TSM_TestMsg();
		resp.head.cmd=pt.SM_TestMsg;
		resp.tag=0;
		resp.fmt=msg.fmt;
		// Format 71 passes the message to the test-face listener and returns the selected face as
		// face=l,t,r,b. The frame length counts two bytes per character plus two.
		if(msg.fmt==71 && McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().getTestFaceListener() != null){
			McSvrActivity.getPlayer().getTestFaceListener().onRecvTestFaceMsg(msg.msg);
			if( McSvrActivity.getPlayer().getTestFaceListener().getSelectFaceRect(mSelectFace))
				resp.msg=String.format("face=%f,%f,%f,%f", mSelectFace.left,mSelectFace.top,mSelectFace.right,mSelectFace.bottom);
		}
		resp.msglen=resp.msg.length();
		resp.head.len=resp.length()+resp.msglen*2+2;
		
		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}

	public void OnRecvPortSet(byte[] recvbuf, int offset, int count){
		pt.TCM_PortSet msg = new pt.TCM_PortSet();
		offset=msg.getFromBuf(recvbuf, offset);
		
		McSvrActivity.m_clientWaitV6k = this;
		pt.TSM_PortSet resp =  new pt.TSM_PortSet();
		resp.head.cmd=pt.SM_PortSet;
		resp.tag=0;
		
		sa.ps("Recv port set[%d] %d,%d %dx%d",msg.info.port, msg.info.x, msg.info.y, msg.info.w,msg.info.h);
		
		// tag -1 means not V6k or port out of range; -2 means not initialised or the send failed.
		if(!McSvrActivity.isV6k()||msg.info.port>=McSvrActivity.m_portset.length){
			resp.tag=-1;
		}else if(!McSvrActivity.m_mcnetMgr.IsInitOk()){
			resp.tag=-2;
		}else{
			// The setting is stored in m_portset before sending, but saved only when the send
			// succeeds.
			McSvrActivity.m_portset[msg.info.port]=msg.info;
			if(McSvrActivity.sendPortSet(msg.info)){
				McSvrActivity.savePortSet();
			}else{
				resp.tag=-2;
			}
		}
		resp.head.cmd=pt.SM_PortSet;
		resp.head.len = resp.length();
		
		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}
	public void OnRecvGetPortSet(byte[] recvbuf, int offset, int count){
		pt.TCM_GetPortSet msg = new pt.TCM_GetPortSet();
		offset=msg.getFromBuf(recvbuf, offset);
		
		sa.ps("recv get portset "+msg.port);
		if(!McSvrActivity.isV6k()){
			sendSmRecvPortSet(-1);
		}else if(!McSvrActivity.m_mcnetMgr.IsInitOk()){
			sendSmRecvPortSet(-1);
		}else{
			// Tags 3 and 4 send fixed test commands and get no reply frame. Example for 3:
			// "/sendPack:d,64,1,2,…,64;". Other tags ask for a port rectangle, which arrives later
			// through onRecvV6k.
			if(msg.tag==3){
				StringBuilder cmd = new StringBuilder(2000);
				cmd.append("/sendPack:d,");
				cmd.append(64);cmd.append(',');
				for(int i=0;i<64;i++){
					cmd.append(i+1);
					cmd.append(i==63?';':',');
				}
				McSvrActivity.sendV6kSet(cmd.toString());
			}else if(msg.tag==4){
				McSvrActivity.sendV6kSet("/rcvPack:d,200;");
			}else{
				McSvrActivity.m_clientWaitV6k = this;
				McSvrActivity.sendV6kGet(String.format("/getScreenRect:d,%d;", msg.port));
			}
		}
	}
	public void sendSmRecvPortSet(int tag){
		pt.TSM_GetPortSet msg = new pt.TSM_GetPortSet();
		msg.info = new pt.TPortInfo();
		// Sends an empty port record carrying only the tag.
		msg.tag=tag;
		msg.head.cmd=pt.SM_GetPortSet;
		msg.head.len = msg.length();
		
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, msg.head.len);
	}
	
	public void onRecvV6k(String s){
		sa.ps("RECV v6k:"+s);
		int tag=0;
		String cmd="";
		String msg=null;
		// Parses "cmd:body". "fail,N" gives tag N; "d,…" gives the data without a trailing ';';
		// anything else gives -4.
		int pos=s.indexOf(':');
		if(pos>0){
			cmd=s.substring(0,pos+1);
			String body=s.substring(cmd.length());
			if(body.startsWith("fail,")){
				tag=sa.s2n(body.substring(5));
			}else if(body.startsWith("d,")){
				tag=0;
				if(body.charAt(body.length()-1)==';'){
					msg=body.substring(2,body.length()-1);
				}else{
					msg=body.substring(2);
				}
			}else{
				tag=-4;
			}
		}
		if(cmd.equals("/getScreenRectAck:")){
			sa.ps("getPortset:"+msg);
			pt.TSM_GetPortSet resp = new pt.TSM_GetPortSet();
			resp.info = new pt.TPortInfo();
			resp.tag = 0;
			if(tag!=0){
				resp.tag=tag;
			}else{
				// A rectangle answer needs five values, port,x,y,w,h, or the tag becomes -2.
				String[] ss = msg.split(",");
				if(ss.length!=5){
					resp.tag=-2;
				}else{
					resp.info.port=sa.s2n(ss[0]);
					resp.info.x=sa.s2n(ss[1]);
					resp.info.y=sa.s2n(ss[2]);
					resp.info.w=sa.s2n(ss[3]);
					resp.info.h=sa.s2n(ss[4]);
				}
			}
			resp.head.cmd=pt.SM_GetPortSet;
			resp.head.len = resp.length();
			byte[] sendbuf = getSendBuf();
			resp.CopyToBuf_C(sendbuf, 0);
			SendBuf(sendbuf, 0, resp.head.len);
		}else if(cmd.equals("/loadLinkMapAck:")){
			
		}else if(cmd.equals("/getRcvTypeAck:")){
			if(tag!=0){
				sendSmRecvCardTypeV6k(tag, 0);
			}else{
				// A card type answer needs one value and updates the receiver mode when it
				// differs.
				String[] ss = msg.split(",");
				if(ss.length!=1){
					sendSmRecvCardTypeV6k(-2, 0);
				}else{
					int rcvtype = sa.s2n(ss[0]);
					int m_mcnetMode = RecvCardCfg.getMcnetModeV6k(rcvtype);
					sa.ps("recv cardtype=%d mcnetmode=%d",rcvtype,m_mcnetMode);
					if(McSvrActivity.m_mcnetMode!=m_mcnetMode){
						McSvrActivity.m_mcnetMode=m_mcnetMode;
						McSvrActivity.SaveConfig();
					}
					
					sendSmRecvCardTypeV6k(0, rcvtype);
				}
			}
		}

		// The version answer drops an "s," prefix and a trailing ';' and is returned with tag 1.
		if(cmd.equals("/rdctrlArmVerAck:")){
			sa.ps("d9:11");
			String found2 = s.substring(cmd.length());
			if(found2.startsWith("s,"))found2= found2.substring(2);
			if(found2.endsWith(";"))found2= found2.substring(0,found2.length()-1);
			sendSmRecvCardTypeV6k(1, found2);
		}
	}


	
	public void OnRecvSetLockPlay(byte[] buf,int pos,int buflen)
    {
        pt.TCM_SetLockPlay cm = new pt.TCM_SetLockPlay();
        cm.getFromBuf(buf, pos);

        sa.ps("Recv set lock play: tag=%d end=%s hour=%d", cm.tag, cm.endDate,cm.maxPlayHour );
        
        McSvrActivity.m_clientWaitV6k = this;
        
        
        pt.TSM_SetLockPlay ssm = new pt.TSM_SetLockPlay();
        ssm.head.cmd = 510;
        boolean bSaveLock = true;
        ssm.tag = 0; //设置成功
        // A stored lock password must match, or the tag is -2.
        if ( (McSvrActivity.mLockPlay.password.length()>0) &&
        		!(cm.password.equals( McSvrActivity.mLockPlay.password)) )
        {
        	ssm.tag = -2;
        	bSaveLock = false;
        }

        if ( ssm.tag == 0 )
        {
	        // Tag 1 removes the lock. Other tags need an end date in the form yyyy-MM-dd HH:mm:ss
	        // (-1 if it does not parse) and restart the hour count. -3 means saving failed.
	        if ( cm.tag == 1 )
	        {
	            //停止锁定
	            McSvrActivity.m_lockPlay = 0;
	            McSvrActivity.mLockPlay.state = 0;
	            McSvrActivity.mLockPlay.playHour = 0f;
	            McSvrActivity.mLockPlay.password = "";
	        }
	        else
	        {
	            //设置锁定播放
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            Date dt = null;
	            try {
					dt = df.parse(cm.endDate);
				} catch (ParseException e) {
					e.printStackTrace();
					ssm.tag = -1;
					bSaveLock = false;
				}
	            if ( bSaveLock )
	            {
		            McSvrActivity.mLockPlay.maxPlayHour = cm.maxPlayHour;
		            McSvrActivity.mLockPlay.endDate = dt;
		            McSvrActivity.mLockPlay.state = 0;
		            McSvrActivity.mLockPlay.playHour=0f;
		            McSvrActivity.mLockPlay.password=cm.password;
		            McSvrActivity.m_lockPlay = 1;
	            }
	        }
	        
	        if ( bSaveLock )
	        {
	        	if ( !McSvrActivity.saveLockPlay() )
	        	{
	        		//保存失败
	        		ssm.tag = -3;
	        	}
	        }
        }
        
        ssm.head.cmd = 510;
        ssm.head.len = ssm.length();
        byte[] sendbuf = getSendBuf();
        ssm.CopyToBuf_C(sendbuf,0);
        SendBuf(sendbuf,0,ssm.head.len);
        
    }
	
	public void OnRecvGetLockPlay(byte[] buf,int pos,int buflen)
    {
        pt.TCM_GetLockPlay cm = new pt.TCM_GetLockPlay();
        cm.getFromBuf(buf, pos);

        pt.TSM_GetLockPlay ssm = new pt.TSM_GetLockPlay();
        ssm.head.cmd = 512;
        ssm.tag = 0; //设置成功
        
        ssm.maxPlayHour = McSvrActivity.mLockPlay.maxPlayHour;
        ssm.playhour = McSvrActivity.mLockPlay.playHour;
        ssm.lockPlay = McSvrActivity.m_lockPlay;
        ssm.state = McSvrActivity.mLockPlay.state;

        // The end date is empty when none is set.
        if ( McSvrActivity.mLockPlay.endDate == null )
        	ssm.endDate = "";
        else
        	ssm.endDate = sa.date2str(McSvrActivity.mLockPlay.endDate);
        
        ssm.head.cmd = 512;
        ssm.head.len = ssm.length();
        byte[] sendbuf = getSendBuf();
        ssm.CopyToBuf_C(sendbuf,0);
        SendBuf(sendbuf,0,ssm.head.len);
        
    }

    public void OnRecvGetCardTypeV6k(byte[] buf,int pos,int buflen)
    {
        pt.TCM_GetCardTypeV6k cm = new pt.TCM_GetCardTypeV6k();
        cm.getFromBuf(buf, pos);

        sa.ps("recv get CardTypeV6k tag=%d", cm.tag);

        // Not V6k or not initialised gives tag -1 at once.
        if ( !McSvrActivity.isV6k() )
        {
        	//不是V6k卡
            sendSmRecvCardTypeV6k( -1,0 );
            return;
        }


        if ( !McSvrActivity.m_mcnetMgr.IsInitOk() )
        {
        	//返回未初始化
            sendSmRecvCardTypeV6k( -1,0);
            return;
        }
        
        McSvrActivity.m_clientWaitV6k = this;
        
        // Tag 1 asks for the version, others for the receiver type. The answer comes back through
        // onRecvV6k to m_clientWaitV6k.
        if ( cm.tag == 1 )
        {
        	String s = "/rdctrlArmVer:d,1;";
            McSvrActivity.sendV6kGet( s);
        }
        else
        {
            String s = "/getRcvType:d,1;";
            McSvrActivity.sendV6kGet( s);
        }
    }

    public void sendSmRecvCardTypeV6k( int tag,int cardtype)
    {
        pt.TSM_GetCardTypeV6k ssm = new pt.TSM_GetCardTypeV6k();
        ssm.tag = tag;

        ssm.head.cmd = pt.SM_GetCardTypeV6k;
        ssm.head.len = ssm.length();
        ssm.cardtype = cardtype;
        
        byte[] sendbuf = getSendBuf();
        ssm.CopyToBuf_C(sendbuf,0);
        SendBuf(sendbuf,0,ssm.head.len);
    }
    
    public void sendSmRecvCardTypeV6k( int tag,String msg)
    {
        pt.TSM_GetCardTypeV6k ssm = new pt.TSM_GetCardTypeV6k();
        ssm.tag = tag;

        ssm.head.cmd = pt.SM_GetCardTypeV6k;
        ssm.head.len = ssm.length();
        ssm.msg = msg;
       
        byte[] sendbuf = getSendBuf();
        ssm.CopyToBuf_C(sendbuf,0);
        SendBuf(sendbuf,0,ssm.head.len);
    }
    
    
    public void OnRecvCheckFont(byte[] buf,int pos,int buflen)
    {
        pt.TCM_CheckFont cm = new pt.TCM_CheckFont();
        
        cm.getFromBuf(buf, pos);
        sa.ps("recv chkfonts %s",cm.fontlist);
        pt.TSM_CheckFont sm = new pt.TSM_CheckFont();
        sm.head.cmd = pt.SM_CheckFont;
        sm.head.len = sm.length();
        sm.fontlist = cm.fontlist;
        sm.tag = 0;
        
        if ( McvPlayer.getFontPool()==null ){
        	sm.tag = -1;
        }
        else
        {        
	        // Checks at most fontstate.length names from a '|'-separated list. Tag -1 when there
	        // is no font pool.
	        String[] fl = cm.fontlist.split("\\|");
	        int count = fl.length;
	        if ( count >= sm.fontstate.length )
	        	count = sm.fontstate.length;
	        for ( int i=0;i<count;i++ )
	        {
	        	if ( McvFontPool.getFont(fl[i])!=null ){
	        		sm.fontstate[i] = 1;
	        	}
	        	else
	        	{
	        		sm.fontstate[i] = 0;
	        	}
	        }
        }
        byte[] sendbuf = getSendBuf();
        sm.CopyToBuf_C(sendbuf,0);
        SendBuf(sendbuf,0,sm.head.len);
    }

    
    
    void SendWinSet()
    {
        //发送winset.xml配置文件 ,若有
        String fname=McSvrActivity.mcpath;
        fname+="/winset.xml";

        
        if ( !McFileUtils.IsExists(fname) )
            return;

      
        // Uses the normal file send, so it starts a CM_BeginFile2 exchange.
        StartSendFile(fname,"winset.xml","");
    }
    
    
   	public void OnRecvMcvShot(byte[] buf,int pos,int buflen)
    {
    	
    }
    
    /**
     * One queued file send. ispacket records whether the request arrived inside a packet.
     */
    static class TSendTmpFile
    {
    	boolean ispacket;
    	int datatype;
    	String sfile;
    	String s1;
    }
    
    
    //收数据的处理
    class ProcDataThread extends Thread
    {
    	/**
    	 * Sends queued files off the reading thread. The loop takes one entry at a time and waits
    	 * up to 100 ms when the queue is empty.
    	 */
    	boolean mIsStop = false;
    	Queue<TSendTmpFile> m_mcvMsgList = new LinkedList<TSendTmpFile>();
    	
    	
    	public  void run(){
    		while ( !mIsStop )
    		{
    			TSendTmpFile m = null;
    			synchronized (m_mcvMsgList) {
    				if ( !m_mcvMsgList.isEmpty() ){
    					m = m_mcvMsgList.poll();
    				}
    			}
    			
    			if ( m != null )
    			{
    				// Packet mode is taken from the queued message only for this send, then the
    				// other-thread flag is restored to its prior value.
    				boolean isin2 = m_InPacketOtherThread;
    				// Packet wrapping is switched on only for this send, then set back to its
    				// previous value.
    				if ( m.ispacket )
    					m_InPacketOtherThread = true;
    				sendFileData(m.sfile,m.datatype,m.s1);
    				m_InPacketOtherThread = isin2;
    			}
    			synchronized (m_mcvMsgList) {
    				if ( m_mcvMsgList.isEmpty() ){
    					try {
							m_mcvMsgList.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    				}
    			}
    		}
    		// Runs once Stop has set mIsStop and the current send finished.
    		BufMgr.freebuf();
    	};
    	
    	/**
    	 * Wakes the loop and returns after about 10 ms without joining.
    	 */
    	public void Stop()
    	{
    		mIsStop = true;
    		synchronized (m_mcvMsgList)
    		{
    			m_mcvMsgList.notifyAll(); 
    		}
    		try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
    	void addMsg( String sfile,int datatype,String s1 )
    	{
    		TSendTmpFile m = new TSendTmpFile();
    		m.datatype = datatype;
    		m.sfile = sfile;
    		m.s1 = s1;
    		// m_InPacket is read at queue time, because the packet dispatch is over by the time
    		// the file is sent.
    		m.ispacket = m_InPacket;
    		 
    		synchronized (m_mcvMsgList)
    		{
    			m_mcvMsgList.offer(m);
    			m_mcvMsgList.notify(); 
    		}
    	}
    }
    
    
    //发送线程
    class SendThread extends Thread
    {
    	/**
    	 * Writes frames queued from the main thread, in order, waiting up to 50 ms on crPacket
    	 * when the queue is empty.
    	 */
    	boolean mIsStop = false;
    	private LinkedList<TSendPacket> plist = new LinkedList<TSendPacket>();
    	private Object crPacket = new Object();
    	
    	
    	public  void run(){
    		
    		while ( !mIsStop )
    		{
    			// The emptiness test runs without the plist lock; removal happens under it.
    			if ( plist.isEmpty() )
    			{
    				synchronized (crPacket) {
    					try {
							crPacket.wait(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    				}
    				continue;
    			}
    			
    			synchronized (plist) {
    				TSendPacket p = plist.removeFirst();
    				// A TCP connection without a stream ends the thread, dropping this frame and
    				// any still queued.
    				if ( m_nettype != 1 && out == null ) break;
    				if ( p != null ){
    					try {
    						sa.ps("d9:sendthread send packet len="+p.length);
    						// Takes crsend so these writes never interleave with direct SendBuf1
    						// writes.
    						synchronized (crsend) {
    							if ( m_nettype == 1 ) {
    								if ( m_Cnnt != null ) m_Cnnt.WriteBuf(m_iSessID, p.buf, 0, p.length);
    							} else
    								out.write(p.buf, 0, p.length);
    						}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
    				}
    			}

    		}
    		BufMgr.freebuf();
    	};
    	
    	/**
    	 * Copies the bytes because the caller's buffer is reused right after.
    	 */
    	public synchronized void sendPacket( byte[] buf,int pos,int len )
    	{
    		sa.ps("d9:send packet len="+len);
    		TSendPacket pp = new TSendPacket();
    		pp.buf = new byte[len];
    		pp.length = len;
    		System.arraycopy(buf, pos, pp.buf, 0,len);
    		
    		synchronized (plist) {
    			plist.addLast(pp);
			}
    		synchronized (crPacket) {
				crPacket.notify();
			}
    	}
    	
    	/**
    	 * Sets the flag and wakes the loop. The thread exits at its next check, after about 10 ms
    	 * here.
    	 */
    	public void Stop()
    	{
    		mIsStop = true;
    		synchronized (crPacket) {
				crPacket.notifyAll();
			}
    		try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
    	
    	
    	class TSendPacket
    	{
    		byte[] buf = null;
    		int length;
    	}
    }
}
