/*
 * Wraps one DatagramSocket with a background receive loop and a queued sender, plus static helpers
 * that read and write "key=value;" strings. StartAsClient or Listen opens the socket and starts
 * both threads. run() then blocks in receive and passes each datagram, with the sender's address,
 * to the IUDPRecvFunc callback. send() writes straight to the socket from worker threads, but from
 * the Android main thread it queues a new packet for SendThread. Stop() sets the stop flags,
 * closes the socket so a blocked receive returns, and waits briefly on crStop before interrupting.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class UDPHelper
	extends Thread
{
	/**
	 * Field initializers run before this body, so the receive buffer gets the initial m_maxrecvlen
	 * of 10000, and the send size 0 becomes 10000 in onCreate.
	 */
	public UDPHelper(IUDPRecvFunc onrecv)
	{
		onCreate(onrecv, m_maxrecvlen, 0);
	}
	
	public UDPHelper(IUDPRecvFunc onrecv, int maxrecvlen)
	{
		onCreate(onrecv, maxrecvlen, 0);
	}
	
	/**
	 * Allocates the buffers once; mDatagramPacket is the single reusable packet for direct sends
	 * from non-main threads, guarded by locking on itself.
	 */
	private void onCreate(IUDPRecvFunc onrecv, int maxrecvlen, int maxsendlen)
	{
		if (maxsendlen == 0)
			m_maxsendlen = 10000;
		else
			m_maxsendlen = maxsendlen;
		this.onrecv = onrecv;
		this.m_maxrecvlen = maxrecvlen;
		// receive truncates any datagram longer than this buffer to m_maxrecvlen bytes.
		this.recvbuf = new byte[m_maxrecvlen];
		this.sendbuf = new byte[m_maxsendlen];
		mDatagramPacket = new DatagramPacket(sendbuf, 0, m_maxsendlen);
	}
	
	/**
	 * Returns false if already running; the receive thread (this) starts before the send thread,
	 * and both use m_socket.
	 */
	public boolean StartAsClient()
	{
		boolean ret = false;
		if (IsRunning) return false;
		IsServer = false;
		try {
			// With no port given the system picks a free local port, and replies from the server
			// arrive on it.
			m_socket = new DatagramSocket();
			start();
			sendThread = new SendThread();
			sendThread.start();
			ret = true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Sets the default destination used by send(String) and send(byte[], int); until called they
	 * go to the empty IP and port 6900.
	 */
	public void setSvr(String serverIP, int port)
	{
		m_serverIP = serverIP;
		m_port = port;
	}
	
	/**
	 * The bound port also becomes the default destination port; the receive thread starts only
	 * after the bind and the send thread have succeeded.
	 */
	public boolean Listen(int port)
	{
		if (IsRunning) return false;
		IsServer = true;
		this.m_port = port;
		
		try {
			m_socket = new DatagramSocket(this.m_port);
			sendThread = new SendThread();
			sendThread.start();
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		start();
		return true;
	}
	
	/**
	 * IsStop is set before the socket is closed, so when the close makes receive throw, the loop
	 * sees the flag and exits instead of receiving again.
	 */
	public void Stop()	{
		IsStop = true;
		if (m_socket != null) {
			if (sendThread != null) {
				sendThread.Stop();
				sendThread = null;
			}
			m_socket.close();
			m_socket = null;
		}
		
		// Waits up to 100 ms for run() to notify crStop, interrupts if it is still running, then
		// forces IsRunning false either way.
		if (IsRunning) {
			synchronized (crStop) {
				try {
					crStop.wait(100);
					if (IsRunning) interrupt();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			IsRunning = false;
		}
	}
	
	/**
	 * Records its thread id for getRecvThreadId and reuses one packet backed by recvbuf for every
	 * receive.
	 */
	@Override
	public void run() {
		setName("udp");
		sa.pid("RecvThread");
		mRecvThreadId = sa.getThreadId();
		int len;
		DatagramPacket packet = new DatagramPacket(recvbuf, recvbuf.length);
		String strIp;
		int port;
		
		IsRunning = true;
		while (!IsStop)
		{
			try {
				// Blocks until a datagram arrives; a closed socket throws an IOException that is
				// caught below, after which IsStop ends the loop.
				m_socket.receive(packet);
				byte[] data = packet.getData();
				len = packet.getLength();
				// Zero-length datagrams are skipped and the callback is not called.
				if (len <= 0) {
					System.out.println("d9:udp packet len=" + len);
					continue;
				}
				InetAddress addr = packet.getAddress();
				if (addr != null) {
					strIp = addr.getHostAddress();
					port = packet.getPort();
				} else {
					strIp = null;
					port = 0;
				}
				
				// The callback runs on this receive thread, and buf is recvbuf, which the next
				// receive overwrites, so the callee must copy any bytes it keeps.
				if (onrecv != null)
					onrecv.onRecv(this, strIp, port, data, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		sa.ps("d9 exit ul");
		IsRunning = false;
		// Wakes Stop(), which may be waiting on crStop for this thread to finish.
		synchronized (crStop) {
			crStop.notify();
		}
	}
	
	/**
	 * Sends the default-charset bytes of msg to m_serverIP:m_port.
	 */
	public boolean send(String msg) {
		return send(msg.getBytes(), msg.getBytes().length);
	}
	
	public boolean send(byte[] buf, int len) {
		return send(m_serverIP, m_port, buf, len);
	}
	
	public boolean send(String ip, int port, String msg) {
		return send(ip, port, msg.getBytes(), msg.getBytes().length);
	}
	
	/**
	 * Returns false when the socket is not open or ip cannot be resolved; getByName runs on every
	 * call.
	 */
	public boolean send(String ip, int port, byte[] buf, int len)
	{
		if (m_socket == null) return false;
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(ip);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return false;
		}
		// the main thread must not touch the network, so hand the packet to the send thread
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			// On the main thread, true only means the packet was queued; buf is wrapped without a
			// copy, so the caller must leave it unchanged until SendThread sends it.
			if (sendThread != null) {
				DatagramPacket packet = new DatagramPacket(buf, len, addr, port);
				sendThread.sendPacket(packet);
			}
		}
		else
		{
			try {
				// Locking the shared packet keeps one thread's address from being paired with
				// another thread's data.
				synchronized (this.mDatagramPacket) {
					mDatagramPacket.setData(buf, 0, len);
	        		mDatagramPacket.setPort(port);
	        		mDatagramPacket.setAddress(addr);
					m_socket.send(mDatagramPacket);
				}
	        } catch (IOException e) {
	        	sa.ps("send err: %s:%d len=%d", ip, port, len);
	        	e.printStackTrace();
	        	return false;
	        }
		}
        return true;
	}
	
	public boolean broad(int port, String msg) {
		return send(mBroadIP, port, msg.getBytes(), msg.getBytes().length);
	}
	
    /**
     * Uses a fixed address literal and ignores mBroadIP.
     */
    public boolean broad43(int port, String msg) {
    	return send("192.168.43.255", port, msg.getBytes(), msg.getBytes().length);
    }
    
    public boolean broad(int port, byte[] buf, int len) {
    	return send(mBroadIP, port, buf, len);
    }
    
    /**
     * Matches "key=" anywhere, including the tail of a longer key: "xkey=1" counts for key "key".
     * checkKey behaves identically.
     */
    static public boolean getKey(String s, String key) {
    	if (s.indexOf(key + "=") >= 0) return true;
    	return false;
    }
    
    /**
     * Trims one trailing CRLF: "a=5\r\n" yields "5".
     */
    static public String getValue(String s, String key) {
		String v = getValue(s, key, ';');
		if (v.endsWith("\r\n"))
			v = v.substring(0, v.length() - 2);
		return v;
    }

    static public boolean checkKey(String s, String key) {
    	if (s.indexOf(key + "=") >= 0)
    		return true;
    	return false;
    }
    
    /**
     * Only ASCII digits, letters and '_' count; used to tell whether a match is the end of a
     * longer key.
     */
    static public boolean isvarname(char e) {
        if ((e >= '0') && (e <= '9')) return true;
        if ((e >= 'a') && (e <= 'z')) return true;
        if ((e >= 'A') && (e <= 'Z')) return true;
        if (e == '_') return true;
        return false;
    }
    
    /**
     * Returns "" rather than null when the key is absent. Example "w=1;h=2" with key "h": the
     * match at 4 follows ';', so r is "2" and the value is "2".
     */
    static public String getValue(String s, String key, char sep) {
    	key = key + "=";
        int k = s.indexOf(key);
        // A match at index 0 is taken as is. For "xh=1;h=2" with key "h", 'x' precedes the first
        // match, so ";h=" is searched instead and gives "2".
        if (k > 0) {
        	if (!isvarname(s.charAt(k - 1))) {
        		;
        	} else {
        	    // the match is the tail of a longer key, look for one behind a separator
        	    key = sep + key;
        	    k = s.indexOf(key);
        		if (k < 0) {
        			key = " " + key.substring(1);
        			k = s.indexOf(key);
        		}
        	}
        }
    	if (k < 0) return "";
    	String r = s.substring(k + key.length());
    	if (r.length() <= 0) return "";
    	boolean istext = false;
    	int e = 0;
    	// The closing quote is searched from index 2, so it must follow at least one character;
    	// the quotes are stripped, e.g. "\"ab c\";x=1" gives "ab c".
    	if (r.charAt(0) == '"') {
    		k = r.indexOf('"', 2);
    		if (k > 0) {
    			e = k + 1;
    			istext = true;
    		}
    	} else if (r.charAt(0) == '\'') {
    		k = r.indexOf('\'', 2);
    		if (k > 0) {
    			e = k + 1;
    			istext = true;
    		}
    	}
    	if (istext) {
    		r = r.substring(1, k);
    		return r;
    	}
    	
    	int k2 = r.indexOf('=', e);
    	int k3 = r.indexOf(sep, e);
    	// The next '=' is ahead of the separator: "a=1 b=2;c=3" gives k2=3 and k3=5, and with no
    	// comma before the ';' the end is searched again below.
    	if (k2 >= 0 && k3 >= 0 && k2 < k3)
    		if (sep == ';') {
    			if (r.substring(0, k3).indexOf(',') < 0)	// uiw=90
    				k3 = -1;
    		}
    	int start = 0;
    	// s always holds the matched "key=", so this test passes. The value then ends at the first
    	// space after leading spaces: "a=1 b=2;c=3" gives "1".
    	if (k3 < 0 && sep == ';') {
    		k3 = s.indexOf('=', k3);
    		if (k3 >= 0) {	// srcdds=12 1
    			while (start < r.length()) {
    				if (r.charAt(start) == ' ')
    					start++;
    				else
    					break;
    			}
    			k3 = r.indexOf(' ', start);
    		}
		}
    	if (k3 < 0) k3 = r.length();
    	r = r.substring(start, k3);
    	return r;
    }
    
    /**
     * Returns null unless the value has at least two commas and all three parts parse as floats.
     */
    static public TGtPos getGtPos(String s, String key) {
    	TGtPos p = new TGtPos();
    	
    	if (!getGtPos(s, key, p)) return null;
    	return p;
    }
    
    /**
     * Uses the ';' separator via getValue. "pos=1,2,3" sets x=1, y=2, z=3; if the value holds a
     * space, parts are trimmed. A parse failure returns false, possibly after x or y was already
     * set.
     */
    static public boolean getGtPos(String s, String key, TGtPos p) {
    	int k1, k2, k3;
    	
    	try {
    		String s2 = getValue(s, key);
    		if (s2 != null) {
    			k1 = s2.indexOf(',');
    			k2 = s2.indexOf(',', k1 + 1);
    			k3 = s2.indexOf(' ');
    				
    			if (k1 >= 0 && k2 >= 0) {
    				if (k3 >= 0) {
    					p.x = Float.parseFloat(s2.substring(0, k1).trim());
    					p.y = Float.parseFloat(s2.substring(k1 + 1, k2).trim());
    					p.z = Float.parseFloat(s2.substring(k2 + 1).trim());
    				} else {
    					p.x = Float.parseFloat(s2.substring(0, k1));
    					p.y = Float.parseFloat(s2.substring(k1 + 1, k2));
    					p.z = Float.parseFloat(s2.substring(k2 + 1));
    				}
    				return true;
    			}
    		}
    		return false;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Defaults noUse0 to true, so a zero leaves v unchanged instead of writing "name=0".
     */
    static public String putInt(String v, String name, int v1) {
    	return putInt(v, name, v1, true);
    }
    
    static public String putInt(String v, String name, int v1, boolean noUse0) {
    	if (noUse0)
	    	if (v1 == 0) return v;
    	return putValue(v, name, String.valueOf(v1), ';');
    }
    
    /**
     * Zero is skipped; others are written as eight uppercase hex digits, e.g. 0xFF00FF00 becomes
     * "#FF00FF00".
     */
    static public String putColor(String v, String name, int v1) {
    	if (v1 == 0) return v;
    	return putValue(v, name, String.format("#%08X", v1), ';');
    }
    
    static public String putFloat(String v, String name, float v1) {
    	if (v1 == 0) return v;
    	return putValue(v, name, XmlUtils.sfloat(String.valueOf(v1)), ';');
    }
    
    /**
     * relative writes left, top, width, height; otherwise the four edges.
     */
    static public String putRect(String v, String name, TGtRect v1, boolean relative) {
    	if (v1 == null || v1.is0())
    		return v;
    	if (name.equals("suv") && v1.is01())
    		return v;
    	String s = relative ? String.format("%f,%f,%f,%f"
    		, v1.left, v1.top, v1.width(), v1.height())
    		: String.format("%f,%f,%f,%f"
    		, v1.left, v1.top, v1.right, v1.bottom);
    	return putValue(v, name, XmlUtils.sfloat(s), ';');
    }
    
    static public String putString(String v, String name, String v1) {
    	if (v1 == null || v1.length() == 0) return v;
    	return putValue(v, name, v1, ';');
    }
    
    /**
     * Unlike getValue, an existing match is accepted only at index 0 or after a space or sep. An
     * absent key is appended with a trailing sep: "a=1" plus b=2 becomes "a=1;b=2;", and ""
     * becomes ";b=2;".
     */
    static public String putValue(String s, String key, String v, char sep) {
    	key = key + "=";
    	String key2 = key + v;
    	key2 = key2 + sep;

        int k = s.indexOf(key);
        if (k > 0) {
        	if (s.charAt(k - 1) != ' ' && s.charAt(k - 1) != sep) {
        	    key = sep + key;
        	    k = s.indexOf(key);
        		if (k < 0) {
        			key = " " + key.substring(1);
        			k = s.indexOf(key);
        		}
        	}
        }
    	if (k < 0) {
    		if (s.length() > 0 && s.charAt(s.length() - 1) == sep)
    			s = s + key2;
    		else
    			s = s + sep + key2;
    		return s;
    	}
    	
    	int start = k + key.length();
		String r = s.substring(start);
    	// The key ends the string, so the value and sep are appended: "a=" becomes "a=5;".
    	if (r.length() <= 0) {
    		r = s + v + sep;
    		return r;
    	}
    
    	int e = -1;
    	boolean istext = false;
    	if (r.charAt(0) == '"') {
    		k = r.indexOf('"', 2);
    		if (k > 0) {
    			e = k + 1;
    			istext = true;
    		} else
    			e = 0;
    	} else if (r.charAt(0) == '\'') {
    		k = r.indexOf('\'', 2);
    		if (k > 0) {
    			e = k + 1;
    			istext = true;
    		} else
    			e = 0;
    	}
    	else
    		e = 0;
    	
    	if (istext) {	// quoted value: replace only what is between the quotes
    		// Keeps the opening quote and everything from the closing quote on: "t=\"old\";" with
    		// v "new" becomes "t=\"new\";".
    		r = s.substring(0, start + 1) + v + r.substring(k);
    	} else {
        	// Unquoted values end at sep: "a=1;b=2" with v "5" gives k3=1 and "a=5;b=2". If '='
        	// comes before the separator, the value instead ends at the first space.
        	int k2 = r.indexOf('=', e);
	    	int k3 = r.indexOf(sep, e);
		    if (k2 >= 0 && k3 >= 0 && k2 < k3)
				k3 = -1;
			if (k3 < 0 && sep == ';') {
				k2 = s.indexOf('=', k3);
				if (k2 >= 0) {	// srcdds=12 1
					k2 = 0;
					while (k2 < r.length()) {
						if (r.charAt(k2) == ' ')
							k2++;
						else
							break;
					}
					k3 = r.indexOf(' ', k2);
					start += k2;
				}
			}
			if (k3 < 0) k3 = r.length();
			r = s.substring(0, start) + v + r.substring(k3);
		}
	    return r;
    }
    
	static public int getInt(String s, String key) {
		return getInt(s, key, ';');
	}

	/**
	 * A missing or unparsable value returns 0, which cannot be told apart from a stored 0.
	 */
	static public int getInt(String s, String key, char sep) {
    	int r = 0;
		String s2 = getValue(s, key, sep);
    	try {
    		r = Integer.parseInt(s2);
    	} catch (Exception e) {
    	}
    	return r;
    }
    
    /**
     * Reads with the ';' separator; failures return 0 like getInt.
     */
    static public long getLong(String s, String key) {
    	long r = 0;
		String s2 = getValue(s, key);
    	try {
    		r = Long.parseLong(s2);
    	} catch (Exception e) {
    	}
    	return r;
    }
    
    /**
     * A value of ten characters or fewer is parsed as a date only; longer ones need a time too.
     * Both patterns use the default time zone, and a missing or unparsable value returns null.
     */
    static public Date getDate(String s, String key) {
		String s2 = getValue(s, key);
		if (s2 != null && s2.length() != 0) {
			SimpleDateFormat fmt;
			if (s2.length() <= 10)
				fmt = new SimpleDateFormat("yyyy-MM-dd");
			else
				fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				return fmt.parse(s2);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
    }
    
    static public float getFloat(String s, String key) {
    	return getFloat(s, key, ';');
    }
    
    static public float getFloat(String s, String key, char sep) {
    	float r = 0;
		String s2 = getValue(s, key, sep);
    	try {
    		r = Float.parseFloat(s2);
    	} catch (Exception e) {
    	}
    	return r;
    }
    
    /**
     * Any value Color.parseColor rejects yields 0, the same as a missing key.
     */
    static public int getColor(String s, String key) {
		int r = 0;
		
    	s = getValue(s, key);
    	if (s.length() > 0) {
    		try {
    			r = Color.parseColor(s);
    		} catch (Exception e) {
    			
    		}
    	}
    	return r;
    }
    
    static public TGtRect getRect(String s, String key, boolean relative) {
    	TGtRect r = new TGtRect();
    	if (getRect(r, s, key, relative) == null)
    		return null;
    	return r;
    }
    
    static public TGtRect getRect(TGtRect r, String s, String key, boolean relative) {
    	s = getValue(s, key);
    	return getRect(r, s, relative);
    }
    
    /**
     * Needs exactly four comma-separated numbers; a bad number throws NumberFormatException out of
     * this method. With relative, "10,20,30,40" gives right 40 and bottom 60.
     */
    static public TGtRect getRect(TGtRect r, String rect, boolean relative) {
    	if (rect == null || rect.length() <= 0)
    		return null;
    	String[] v = rect.split(",");
    	if (v.length != 4) return null;
    	
    	r.left = Float.parseFloat(v[0]);
    	r.top = Float.parseFloat(v[1]);
    	r.right = Float.parseFloat(v[2]);
    	r.bottom = Float.parseFloat(v[3]);
    	if (relative) {
    		r.right += r.left;
    		r.bottom += r.top;
    	}
    	return r;
    }
    
    /**
     * Writes integer coordinates of an android Rect through putValue, so an empty rect is still
     * written.
     */
    static public String WriteRect(String s, String key, Rect r, boolean relative) {
    	String s2 = relative ? String.format("%d,%d,%d,%d"
    		, r.left, r.top, r.width(), r.height())
    		: String.format("%d,%d,%d,%d"
    		, r.left, r.top, r.right, r.bottom);
    	s = putValue(s, key, s2, ';');
    	return s;
    }
    
	/**
	 * Never reset; also a Thread can be started only once, so a stopped helper needs a new
	 * instance.
	 */
	private boolean IsStop = false;
	public int m_maxrecvlen = 10000;
	public String m_serverIP = "";
	public int m_port = 6900;
	/**
	 * Shared with SendThread; Stop() closes it and sets it to null, after which send() returns
	 * false.
	 */
	DatagramSocket m_socket = null;
	private boolean IsRunning = false;
	private byte[] recvbuf = null;
	private byte[] sendbuf = null;
	private IUDPRecvFunc onrecv = null;
	private boolean IsServer = false;
	
	private SendThread sendThread = null;
	private int mRecvThreadId = 0;
	private String mBroadIP = "255.255.255.255";
	private int m_maxsendlen = 10000;
	private DatagramPacket mDatagramPacket = null;
	
	/**
	 * Sends, in FIFO order, packets queued by main-thread send() calls; it wakes on crPacket or
	 * polls every 30 ms.
	 */
	private class SendThread
		extends Thread
	{
		LinkedList<DatagramPacket> plist = new LinkedList<>();
		
		/**
		 * The notify ends the 30 ms wait in run() early, so a queued packet goes out without
		 * waiting for the poll.
		 */
		public synchronized void sendPacket(DatagramPacket packet)
		{
			synchronized (plist) {
				plist.addLast(packet);
			}
			synchronized (crPacket) {
				crPacket.notify();
			}
		}
		
		private boolean isstop = false;
		private boolean isRunning = false;
		
		/**
		 * notifyAll wakes run() from its wait; then it waits up to 60 ms on the outer crStop
		 * before interrupting. Packets still queued are dropped.
		 */
		public void Stop() {
			isstop = true;
			
			synchronized (crPacket) {
				crPacket.notifyAll();
			}
			if (isRunning)
			{
				synchronized (crStop) {
					try {
						crStop.wait(60);
						if (isRunning) {
							interrupt();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isRunning = false;
			}
		}
		
		@Override
		public void run() {
			this.setName("usend");
			sa.pid("USendThread");
			isRunning = true;
			while (!isstop) {
				if (plist.isEmpty()) {
					synchronized (crPacket) {
						try {
							crPacket.wait(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}
				
				// plist is only read for emptiness outside this lock; removal and sending happen
				// under it, so sendPacket blocks while a packet is being sent.
				synchronized (plist) {
					DatagramPacket packet = plist.removeFirst();
					// If the socket is gone the loop ends and the removed packet is dropped.
					if (m_socket == null) break;
					if (packet != null) {
						try {
							// A failed send is logged and the packet discarded; there is no retry.
							m_socket.send(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			isRunning = false;
			synchronized (crStop) {
				crStop.notify();
			}
		}
	}
	
	/**
	 * Shared by the receive thread and SendThread for their stop handshakes with the two Stop
	 * methods.
	 */
	private Object crStop = new Object();
	/**
	 * Stays 0 until run() has started on the receive thread.
	 */
	public int getRecvThreadId() {
		return mRecvThreadId;
	}
	
	/**
	 * ip is null and port 0 when the received packet carries no address.
	 */
	public interface IUDPRecvFunc {
		void onRecv(UDPHelper udp, String ip, int port, byte[] buf, int len);
	};
	private Object crPacket = new Object();
	/**
	 * Only affects an open socket; called before StartAsClient or Listen it does nothing.
	 */
	public void setSendBufSize(int size) {
		if (m_socket != null)
			try {
				m_socket.setSendBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
	}
	public void setRecvBufSize(int size) {
		if (m_socket != null)
			try {
				m_socket.setReceiveBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Affects broad() only; broad43 keeps its fixed address.
	 */
	public void setBroadIP(String bip) {
		sa.ps("set bip %s", bip);
		mBroadIP = bip;
	}
};
