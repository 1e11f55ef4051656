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

public class ClientThread extends Thread {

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

	private static int lastsyncpos_sendno;
	boolean mIsStartAXS;
	long mStartAXSTick;
	Bitmap mTestOutBmp;
	Canvas mTestOutCanvas;
	String str;

	protected Socket clientSocket = null;
	ServerThread serverThread;
	public int clienttype = 0;
	public int clientver = 0; // 版本
	public long clientmac = 0;

	DataInputStream in = null;
	DataOutputStream out = null;

	int listenCom = 0;

	boolean isStop = false;
	boolean isClosing = false;
	String m_destDir = null;

	String m_LocalIP = "";
	String m_IP = null;
	int m_port = 0;
	long m_dwLastRecvTick = 0;
	long m_LastTestNetTick = 0;
	boolean m_IsHostConnect = false;
	DatagramSocket m_ds = null;
	public final int VIDEOPORT = 6004;

	int m_nettype = 0; // 0=TCP, 1=PpMode

	private int m_iSessID = 0;
	private String m_sListenID = "";
	public static com.briletor.connect.android.pgJniConnect m_Cnnt;
	public static boolean mInTestOut;
	private int m_ppstate = 0;
	public boolean m_IsSvrOk = false;
	
	public boolean m_IsNeedCheckTime=false;
	public long m_lastCheckTimeTick = 0;
	boolean m_IsHomeConnect = false;
	boolean m_InRecvUserCmd = false;
	int m_RecvCmdTag = 0;
	byte[] m_RecvCmdHandle = new byte[100];
	ProcDataThread mProcDataThread = null;

	public interface ClientListener {
		void onStart(ClientThread ct);
	}

	private ClientListener mClientListener = null;

	byte[] m_UserCmdBuf = new byte[200];
	SendThread mSendThread = null;
	Object crsend = new Object();
	public long dd = 0;
	public boolean isrun = false;
	public int m_loginstate = 0;
	public long m_tid = 0;
	public int m_closethreadCount = 0;
	long m_foundcount = 0;
	public boolean m_IsPwdOk = false;

	protected byte[] m_sbuf = new byte[1024 * 80];

	public FileOutputStream m_fout = null;
	public String m_sfile = null;
	pt.TCM_FileData mTCM_fileData = new pt.TCM_FileData();
	pt.TSM_FileData mTSM_fileData = new pt.TSM_FileData();
	private String mLastDefaultMcv = "";
	private long mLastDefaultMcvTick = 0;
	private byte[] mBuf1 = new byte[1024 * 80];
	private boolean mIsSendMcvList = false;
	private int m_checkTimeCount = 0;
	public long m_lastshotTick = 0;
	private FileInputStream m_fin = null;
	private String m_sendFile = "";
	private long m_sendlen = 0;
	private long m_sendFileLen = 0;
	private int m_fno = 0;
	BufMgr mBufMgr = new BufMgr(82944);
	ArrayList<String> m_downloadList = new ArrayList<String>();
	int m_downloadIdx = -1;
	String m_downloadDestDir = "";
	Object crWaitPacket = new Object();
	private int m_isWaitScreenShot = 0;
	byte[] buf = null;
	pt.TCM_Packet m_packetHead = new pt.TCM_Packet();
	private boolean m_InPacket = false;
	long m_packetThreadId = 0;
	byte[] m_packetSendBuf = new byte[1024 * 80];
	byte[] m_packetHandleBuf = null;
	boolean m_InPacketOtherThread = false;

	protected pt.TCM_SendDataBegin m_sdata = null;

	TRecvSmData m_ledsmdata = new TRecvSmData();
	pt.TCM_NextData mCmNextData = null;
	pt.TSM_ComData mTSM_comData = new pt.TSM_ComData();
	TGtRect m_rt = new TGtRect();
	TGtRect mSelectFace = new TGtRect();

	public ClientThread() {
		m_nettype = -1;
		clientSocket = null;
		mSendThread = new SendThread();
		mProcDataThread = new ProcDataThread();
	}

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
	 * m_Cnnt is static, so every ClientThread shares one connection object. It is created only
	 * once and discarded if native initialization fails.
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
		// The net type is set to PP before Initialize, so it stays 1 even when Initialize fails.
		m_nettype = 1;
		System.out.println("init 2.");
		// Port 0 means 7781. An empty server uses the default relay address with its own port and
		// ignores the port argument.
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

	public void OnPPEvent(int iEvent, int iSess, int iParam) {
		switch (iEvent) {
		case 16:
			System.out.println("login");
			break;
		case 1:
			// m_ppstate: 1 connecting, 2 connected, 3 offline or failed, 0 closed.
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
			// Logout cleans up and clears the shared m_Cnnt for all instances. PP loops then exit
			// on their next pass.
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
		if (m_nettype == 1) {
			// pp
			if (m_Cnnt == null) {
				System.out.println("bad cnnt");
				return false;
			}
			int iSess = m_Cnnt.Open(sDest);
			// Only a positive session id counts as success.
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

	private void DevDisconnect() {
		System.out.println("do disconnect sid=" + m_iSessID +" tid=" +this.getId() );
		// The session is closed only when one was opened, but the state is reset to 0 either way.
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
		int rlen = 0;
		if (m_nettype == 0) {
			rlen = in.read(buf, buf_pos, len);
		} else if (m_nettype == 1) {
			rlen = m_Cnnt.ReadBuf(m_iSessID, buf, buf_pos, len);
		}
		return rlen;
	}

	void SendBuf(byte[] buf, int buf_pos, int buflen) {
		if (m_InRecvUserCmd) {
			// While answering a user command, a 1110 header goes first. Its length covers the
			// header plus buflen, and it echoes the tag and the 40-byte handle of that command.
			pt.TSM_UserCmd smusrcmd = new pt.TSM_UserCmd();
			smusrcmd.head.cmd = 1110;
			smusrcmd.head.len = pt.TSM_UserCmd.length() + buflen;
			smusrcmd.tag = m_RecvCmdTag;
			for (int i = 0; i < 10 * 4; i++) {
				smusrcmd.handle[i] = m_RecvCmdHandle[i];
			}
			smusrcmd.buflen = buflen;
			smusrcmd.CopyToBuf_C(m_UserCmdBuf, 0);
			SendBuf0(m_UserCmdBuf, 0, pt.TSM_UserCmd.length());
		}
		// Inside a packet exchange, each send is preceded by a 618 header. The header swaps from
		// and to, so the reply goes back to the sender. This applies on the packet's own thread in
		// m_InPacket mode, or on any other thread in m_InPacketOtherThread mode.
		if ((m_InPacket && Thread.currentThread().getId() == m_packetThreadId)
				|| (m_InPacketOtherThread && Thread.currentThread().getId() != m_packetThreadId)) {
			pt.TSM_Packet sm = new pt.TSM_Packet();
			sm.head.cmd = 618;
			sm.headlen = sm.length();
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
			// If the header does not serialize to exactly headlen bytes, nothing is sent, not even
			// the payload.
			if (sm.CopyToBuf_C(m_packetSendBuf, 0) != sm.headlen) {
				return;
			}
			if (sm.handlelen > 0) {
				System.arraycopy(m_packetHandleBuf, 0, m_packetSendBuf, sm.headlen, sm.handlelen);
			}
			SendBuf0(m_packetSendBuf, 0, sm.getFirstLen());
		}
		SendBuf0(buf, buf_pos, buflen);
	}

	void SendBuf0(byte[] buf, int buf_pos, int buflen) {
		// Android forbids socket writes on the main thread, so main-looper sends go through
		// mSendThread. They are dropped if that thread was never created.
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

	void SendBuf1(byte[] buf, int buf_pos, int buflen) {
		// crsend serializes writes from the send thread and worker threads. Write failures are
		// only logged and never reach the caller.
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
		// Runs on its own thread. The send and data-processing threads start before the first
		// read, so replies queued from the main looper can be sent. The finally block always ends
		// in Close(), whatever the exit path.
		setName("client");
		m_tid = Thread.currentThread().getId();
		System.out.println("d7: start tid " + m_tid);
		mSendThread.start();
		mProcDataThread.start();

		int buf_pos = 0;
		int recv_maxlen = 81920; // 最大接受缓存
		int datalen = 0;
		byte[] buf = new byte[recv_maxlen];
		int err = 0;
		m_dwLastRecvTick = new Date().getTime();
		m_loginstate = 0;
		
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
						// TCP framing: the first 4 bytes of each message hold its total length,
						// including those 4 bytes. For example, a value of 20 means 16 more bytes
						// are read into buf at offset 4. A 0 result loops again; a negative one
						// ends the connection.
						datalen = RecvByLen(buf, 0, 4);
						// isStop is checked after the blocking read returns, so a stop request
						// only takes effect once data arrives or the read fails.
						if (isStop) {
							// 需要关闭 此线程
							System.out.println("d7: stop.");
							break;
						}					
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
						datalen = pt.buf2int(buf);
						// The smallest accepted frame is 8 bytes. The largest is the 81920-byte
						// receive buffer, because a whole frame must fit in buf before OnRecv.
						if (datalen < 8 || datalen > buf.length) {
							sa.ps("ERR recv datalen=" + datalen);
							err = 2;
							break;
						}
						if (RecvByLen(buf, 4, datalen - 4) <= 0) {
							err = 3;
							break;
						}
						OnRecv(buf, 0, datalen);
					}
				} else if (m_nettype == 1) {
					buf_pos = 0;
					while (isStop == false) {
						dd++;
						// The session is gone when m_ppstate is 0 (closed) or 3 (offline or
						// failed), or when a logout event has cleared the shared m_Cnnt.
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
						// With no pending event, wait 20 ms before polling again instead of
						// spinning.
						if (iEvent <= 0) {
							try {
								Thread.currentThread();
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						OnPPEvent(iEvent, m_iSessID, 0);
						if (m_ppstate == 2) {
							int recvlenb = 0;
							if (iEvent == 4) {
								// Only event 4 carries data. It is appended after any partial
								// frame kept from the previous read, at buf_pos.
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
							int buflen = recvlenb + buf_pos;
							buf_pos = 0; // 一切的开始
							datalen = 0;
							// One read may hold several frames, or end partway through one.
							// Complete frames are handed to OnRecv in order. The loop stops at the
							// first frame that runs past buflen.
							while (buf_pos < buflen) {

								datalen = pt.buf2int(buf, buf_pos);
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
							if (buf_pos > 0 && buf_pos < buflen) {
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
			isrun = false;
			System.out.println("====================client exit! err:"+err+"  tid:"+Thread.currentThread().getId()); // 客户端退出了。
			Close();
		}
	}

	public boolean IsRuning()
	{
		return isrun;
	}
}
