/*
 * Runs one client connection on its own thread. It reads length-prefixed frames from the socket
 * and passes each whole frame to a TcpEvent listener. start launches a thread that calls onRun
 * until a stop or an error, then calls onClose, which notifies the owning TCPServer and the
 * listener. Each frame begins with a four-byte length that counts the header itself; onRun reads
 * that length, checks its range, reads the rest into the same buffer and hands the frame to
 * OnRecv. Close sets isStop and closes the socket from another thread, and every failure reaches
 * onError as a numeric code.
 */
package com.ralroren.mcsvr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class TCPSession {
	Socket m_socket;
	Thread m_thread=null;
	boolean isrun=false;
	/**
	 * Wall-clock milliseconds of the last header read that returned, updated even when that read
	 * delivered zero bytes.
	 */
	long m_dwLastRecvTick=0;
	boolean isStop =false;
	DataInputStream in=null;
	DataOutputStream out=null;
	/**
	 * The default of 80*1024 = 81920 equals the hard upper bound that onRun puts on a frame
	 * length.
	 */
	int m_maxrecvlen=80*1024;
	TCPServer m_svr=null;
	TcpEvent m_event=null;
	String m_remouteAddess ="";
	
	public TCPSession(Socket s,TCPServer svr) {
		onCreate(s,svr,m_maxrecvlen);
	}
	public TCPSession(Socket s,TCPServer svr,int maxrecvlen) {
		onCreate(s,svr,maxrecvlen);
	}
	/**
	 * Reads four bytes as little-endian, so bytes 0x0C,0x00,0x00,0x00 give 12; the & 0xff mask
	 * stops bytes above 127 from sign-extending.
	 */
	public int buf2int(byte []w)
	{
		int a=w[0]&0xff;
		int b=w[1]&0xff;
		int c=w[2]&0xff;
		int d=w[3]&0xff;
		return a+(b<<8)+(c<<16)+(d<<24);
	}
	void onCreate(Socket s,TCPServer svr,int maxrecvlen)
	{
		m_socket =s;
		m_svr=svr;
		m_maxrecvlen=maxrecvlen;
		// The remote address is stored once, so onClose can still log it after the socket is
		// closed.
		m_remouteAddess=m_socket.getRemoteSocketAddress().toString();
		// If stream creation fails, the error is only printed and in/out stay null; onRun then
		// ends through the NullPointerException branch with code 10.
		try {
			in = new DataInputStream(m_socket.getInputStream());
			out = new DataOutputStream(m_socket.getOutputStream());
		} catch (IOException e) {
			System.out.println("error:::::::::::::::::::::::"+e);
		}
	}
	void setEventListener(TcpEvent e)
	{
		m_event=e;
	}
	/**
	 * Creates the worker thread only when none exists, and the thread clears m_thread itself after
	 * onClose. Do not call start again while a run is in progress, because starting the same
	 * Thread twice throws.
	 */
	void start()
	{
		if(m_thread==null)
		{
			m_thread = new Thread(new Runnable(){ 

				@Override 
				public void run() { 
					onRun();
					onClose();
					m_thread=null;
				} 
			});
		}
		m_thread.start();
	}
	/**
	 * Loops until exactly len bytes land at buf from nst onward. A negative read (end of stream)
	 * is returned as-is even after partial data, so callers treat any negative result as a lost
	 * connection. Example: for len 4, reads of 3 then 1 return 4.
	 */
	int RecvByLen(byte []buf,int nst,int len) throws IOException
	{
		int nRecv=0;
		int ret=0;
		while(true)
		{
			 ret =in.read(buf, nst+nRecv, len-nRecv);
			if(ret<0)
			{
				return ret;
			}
			if(ret==0) return nRecv;
			
			nRecv+=ret;
			if(nRecv>=len)
			{
				return nRecv;
			}
		}
	}
	void onRun()
	{
		isStop=false;
		byte []recvbuff =new byte[m_maxrecvlen];
		m_dwLastRecvTick = (new Date()).getTime();
		int err=0;
		try {
			isrun=true;
		
	
			while(isStop==false)
			{
				
				///step 1 recv lenbuf=4
				int nLen=RecvByLen(recvbuff, 0, 4);
				
				// The stop flag is only seen once a header read returns; a Close during a blocked
				// read makes that read throw SocketException, which ends the run with code 7
				// instead.
				if(isStop)
				{
					err=0;
					System.out.println("d7: stop.");
					break;
				}
				
				m_dwLastRecvTick = (new Date()).getTime();
				if(nLen==0 ) continue;
				if(nLen<0)
				{
					err=1;
					break;
				}
				if(m_socket==null)
				{
					err=5;
					break;
				}
				// The length includes the four header bytes, so the check below accepts 8 as its
				// smallest value, which leaves at least four body bytes.
				int packetLen= pt.buf2int(recvbuff);
				
				// Checking the range before the body read keeps packetLen-4 bytes inside recvbuff
				// starting at offset 4; for example, a length of 12 reads 8 more bytes.
				if(packetLen<8 || packetLen > 81920 || packetLen > m_maxrecvlen )
				{
					err=2;
					break;
				}
				///step 2 recv content buflen=dwFrameLen;
				nLen=RecvByLen(recvbuff,4,packetLen-4);
				if(nLen<=0)
				{
					err=3;
					break;
				}
				
				// The frame is delivered with its header as bytes 0..packetLen-1, and recvbuff is
				// overwritten by the next frame.
				OnRecv(recvbuff, 0, packetLen);
			}
			// Code 0 means a requested stop and raises no error. The loop codes are 1 for end of
			// stream at the header, 2 for a length out of range, 3 for a failed body read and 5
			// for a null socket.
			if(err!=0)
			{
				onError(err);
				if(m_socket!=null)m_socket.close();
				System.out.println("err:"+err+" isstop:"+(isStop?"true":"false"));
			}
		}
		catch (SocketException e1)
		{
			// SocketException and EOFException extend IOException, so they must be caught before
			// it. They map to codes 7 and 8, any other IOException maps to 9, and
			// NullPointerException maps to 10.
			System.out.println("exception err:"+err);
			e1.printStackTrace();
			onError(7);
		}
		catch (EOFException e1)
		{
			System.out.println("exception err:"+err);
			e1.printStackTrace();
			onError(8);
		} catch (IOException e1)
		{
			System.out.println("exception err:"+err);
			e1.printStackTrace();
			onError(9);
		}
		catch (NullPointerException ne)
		{
			System.out.println("exception err:"+err);
			ne.printStackTrace();
			onError(10);
		}
		finally {
			isrun=false;
			System.out.println("====================client exit! err:"+err+"  tid:"+Thread.currentThread().getId());
		}
		
	}
	/**
	 * Can be called from another thread while the reader is blocked. Afterwards the reader thread
	 * still runs onClose, which closes the streams only if they are not yet null.
	 */
	public  void Close()
	{
		isStop=true;
		if(m_socket!=null)
		{
			try {
				if(m_socket!=null)m_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.currentThread().sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(in!=null)
		{
			try {
				in.close();
				in=null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(out!=null)
		{
			try {
				out.close();
				out=null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	 public  void OnRecv( byte []recvbuf,int nst,int len)
	 {
		 if(m_event!=null)m_event.onRecv(this, recvbuf, nst, len);
	 }
	 /**
	  * Runs on the session thread after onRun: the server is told first, then the streams are
	  * closed, and the listener's onClose is called last.
	  */
	 public void onClose()
	 {
		 if(m_socket!=null)System.out.println("Session Close :"+m_remouteAddess);
		 if(m_svr!=null)m_svr.onSessionClose(this);
		 
		 if(in!=null)
			{
				try {
					in.close();
					in=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(out!=null)
			{
				try {
					out.close();
					out=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		if(m_event!=null)m_event.onClose(this);
	 }
	 public void onError(int errorCode)
	 {
		 if(m_event!=null)m_event.onError(this,errorCode);
	 } 
	 public int  getMaxRecvLen(){ return m_maxrecvlen; }
	  public String  getRemoteAddress(){ return m_remouteAddess; }
	 public interface TcpEvent
	 {
		 public void onRecv(TCPSession s,byte []recvbuf,int nst,int len);// recvbuf is only available during this Function
		 public void onClose(TCPSession s);
		 public void onError(TCPSession s,int errorCode);
	 }


}
