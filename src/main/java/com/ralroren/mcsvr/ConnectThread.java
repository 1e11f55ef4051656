/*
 * A one-shot worker thread that opens a connection, either straight to an IP and port or through
 * the PP server named by pp, then reports the outcome to a Handler. connect() or connectPP()
 * records the target, stamps the start time and starts the thread. run() then dispatches on
 * m_nettype to doconnect() or doconnectPP(). Both paths set m_IsConnectEnd and send a message
 * whose what is the caller's endmsg and whose arg1 is 0 on success and 1 otherwise. Other threads
 * poll IsEnd() and checkTimeOut(), and since a Thread can be started only once, each instance
 * serves a single attempt.
 */
package com.ralroren.mcsvr;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class ConnectThread extends Thread
{


	public String 	m_IP = null;
	public int 		m_port = 0;
	/**
	 * Reset to false at the start of each attempt and set true only once the socket or PP link is
	 * up.
	 */
	public boolean	m_IsConnectOk = false;
	
	/**
	 * If this is already set before start, doconnect() reuses it with a 5 second connect timeout
	 * instead of creating a new socket.
	 */
	public Socket 		m_socket = null;
	private Handler		m_handler;
	private int			m_endmsg;
	private int 		m_nettype = 0;
	private long		m_begintime;
	private String		m_pwd = "";
	private String 		m_ppid = "";
	private String 		m_ppsvr = "";
	private boolean 	m_IsConnectEnd = false;
	
	/**
	 * In PP mode this holds the ClientThread built for the link; one passed into connectPP() is
	 * closed and replaced first.
	 */
	public ClientThread 				m_clientSocket = null;

	
	/**
	 * Throttles prtErr(): a stack trace is printed only if the tick value has moved more than
	 * 180*1000 past the last printed one.
	 */
	private long	lastErrTick = 0;
	
	
	
	//直接socket方式连接
	public void connect(String IP,int port,Handler handler,int endmsg)
	{
		this.m_IP = IP;
		this.m_port = port;
		m_handler = handler;
		m_endmsg = endmsg;
		this.m_nettype = 0;
		this.m_IsConnectEnd = false;
		m_begintime = new Date().getTime();
		this.start();
	}
	//远程Pp连接
	public void connectPP(String pp,int port,Handler handler,int endmsg,ClientThread client,String ppid,String passwd)
	{
		// With an empty pp the built-in host and port 7781 are used, and the port argument is
		// ignored.
		if(pp.length() == 0)
		{
			m_ppsvr = "ppserver.example";
			m_port = 7781;
		}
		else
		{
			this.m_ppsvr = pp;
			this.m_port = port;
		}
		this.m_clientSocket = client;
		m_handler = handler;
		m_endmsg = endmsg;
		this.m_pwd = passwd;
		this.m_ppid = ppid;
		this.m_nettype = 1;
		this.m_IsConnectEnd = false;
		this.m_begintime = new Date().getTime();
		this.start();
	}
	
	public boolean checkTimeOut(int timeout)
	{
		long now = new Date().getTime();
		// Elapsed milliseconds since connect()/connectPP(), e.g. begun at 1000, now 6500, timeout
		// 5000 gives 5500 > 5000, so true.
		if(now - m_begintime > timeout)
			return true;
		return false;
	}
	
	public void Stop()
	{
		// In PP mode with a client set, the static ClientThread.m_Cnnt is also cleaned up and
		// cleared.
		this.interrupt();
		if(m_nettype == 1)
		{
			if(m_clientSocket != null)
			{
				System.out.println("clear cnnt !!");
				ClientThread.m_Cnnt.Cleanup();
				System.out.println("clear cnnt 2!!");
				ClientThread.m_Cnnt = null;
			}
		}
	}
	public boolean IsEnd()
	{
		return m_IsConnectEnd;
	}
	
	public void run()
	{
		this.setName("connect");
		if(m_nettype == 0)
		{
			doconnect();
		}
		if(m_nettype == 1)
		{
			doconnectPP();
		}
		
	}
	public int getConnectType()
	{
		return m_nettype;
	}
	
	private void prtErr(Exception e)
	{
		long tick = sa.GetTickCount();
		if(tick - lastErrTick > 180*1000)
		{
			lastErrTick = tick;
			e.printStackTrace();
		}
	}
	
	private boolean doconnect()
	{
		m_IsConnectOk = false;
		if(McSvrActivity.m_3gType != 0)
		{
			try
			{
				String ip = McSvrActivity.m_mcvSvr.get3GIP();
				// On a 3G link with no IP yet, the link is reset and the thread waits 2 seconds
				// before trying the socket.
				if(ip.length() == 0)
				{
					McSvrActivity.reset3G();
					try
					{
						sleep(2000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			} catch (SocketException e)
			{
				e.printStackTrace();
			}
		}	
		try
		{
			System.out.println("正在连接:" + m_IP + " " + m_port);
			if(m_socket == null)
			{
				// Without a preset socket, the constructor connects at once with no explicit
				// timeout, unlike the 5 second one below.
				m_socket = new Socket(m_IP, m_port);
			}
			else
			{
				InetSocketAddress addr = new InetSocketAddress(m_IP, m_port);
				m_socket.connect(addr, 5*1000);
			}
			
			if(m_socket.isConnected() && m_socket.isClosed() == false)
			{
				System.out.println("连接成功!");
				m_IsConnectOk = true;
			}
		} catch (UnknownHostException e)
		{
			System.out.println("connect failed!");
			prtErr(e);
			// A name lookup failure on a 3G link stores two fixed DNS servers and raises
			// m_IsNeedSetDNS.
			if(McSvrActivity.m_3gType != 0)
			{
					System.out.println("reset dns !");
					McSvrActivity.m_dns1 = "180.76.76.76";
					McSvrActivity.m_dns2 = "114.114.114.114";
					McSvrActivity.m_IsNeedSetDNS = 1;
			}
		
		} catch (SocketTimeoutException e)
		{
			System.out.println("connect timeout ");
		} catch (IOException e)
		{
			System.out.println("connect failed 2 !");
		}
		// Marked ended before the message is sent, so a handler that checks IsEnd() sees true.
		this.m_IsConnectEnd = true;
		if(m_handler != null)
		{
			Message msg = new Message();
			msg.what = m_endmsg;
			msg.arg1 = m_IsConnectOk?0:1;
			m_handler.sendMessage(msg);
		}
		return m_IsConnectOk;
	}

	/**
	 * Only resolves m_ppsvr and stores its address in m_IP for SetPPMode(); no connection is made
	 * here.
	 */
	private boolean testConnectPP()
	{
		
		boolean isconnectOk = false;
		System.out.println("test");
		try
		{
			InetAddress remote_address;
			remote_address = InetAddress.getByName(m_ppsvr);
			m_IP = remote_address.getHostAddress();//得到服务器的ip
			System.out.println("testok " + m_IP);
			isconnectOk = true;
   
		} catch (UnknownHostException e)
		{
			System.out.println("test fail");
			e.printStackTrace();
		}
		
		return isconnectOk;
	}
	
	private boolean doconnectPP()
	{
		// Every exit of doconnectPP1() passes through here, so the end flag and the Handler
		// message are always produced.
		boolean isconnectOk = doconnectPP1();
		this.m_IsConnectEnd = true;
		if(m_handler != null)
		{
			Message msg = new Message();
			msg.what = m_endmsg;
			msg.arg1 = m_IsConnectOk?0:1;			//0为成功
			m_handler.sendMessage(msg);
		}
		return isconnectOk;
	}
	
	
	private boolean doconnectPP1()
	{

		m_IsConnectOk = false;
		
		System.out.println("LED:建立连接.. ");
		if(m_clientSocket != null)
		{
			System.out.println("close tid=" + m_clientSocket.getId()); 
			m_clientSocket.closeSocket();
			// If the old client won't stop within Stop(100), it is dropped only when
			// getCloseThreadCount() is at least 2; otherwise the attempt fails.
			if(m_clientSocket.Stop(100) == false)
			{
				if(m_clientSocket.getCloseThreadCount() >= 2)
					m_clientSocket = null;
				else
				{
					this.m_IsConnectEnd = true;
					return false;
				}
			}
			else
				m_clientSocket = null;
		}
			
		if(testConnectPP() == false)
		{
			System.out.println("d7:failed");
			// On a 3G link, an unresolvable server triggers a link reset and a 2 second wait
			// before reporting failure.
			if(McSvrActivity.m_3gType != 0)
			{
				try
				{
					sa.ps("reset 4g:" + McSvrActivity.m_mcvSvr.get3GIP());
					McSvrActivity.reset3G();
					try
					{
						sleep(2000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				} catch (SocketException e)
				{
					e.printStackTrace();
				}
			}

			this.m_IsConnectEnd = true;
			return false;
		}
		else
		{
			System.out.println("d7:dd");
		}
			m_clientSocket = new ClientThread();

		// Sets up the client with the resolved IP, the port and the password, then DevConnect()
		// joins using ppid; failure of either leaves m_clientSocket null.
		if(m_clientSocket.SetPPMode(m_IP, m_port,m_pwd) == false)
		{
			m_clientSocket = null;
			this.m_IsConnectEnd = true;
			return false;
		}
		if(m_clientSocket.DevConnect(m_ppid) == false)
		{
			System.out.println("LED:connect failed ! ");
			this.m_clientSocket = null;
			this.m_IsConnectOk = false;
		}
		else
		{
			m_IsConnectOk = true;
			m_clientSocket.m_IsHostConnect = true;
		}

		return m_IsConnectOk;

	}



}
