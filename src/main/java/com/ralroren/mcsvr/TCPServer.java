/*
 * Accepts TCP connections on one port in a background thread, wraps each in a TCPSession sharing
 * one event listener, and keeps the sessions in a list until each reports closing. The constructor
 * opens the socket at once and throws RuntimeException if it cannot.
 */
package com.ralroren.mcsvr;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class TCPServer {
	ServerSocket m_socket = null;
	int m_port = 0;
	boolean m_isStop = false;
	ArrayList<TCPSession> clients = new ArrayList<>();
	TCPSession.TcpEvent m_sessionEvent = null;
	public TCPServer(int port, TCPSession.TcpEvent sesseionEvent) {
		onCreate(port, sesseionEvent);
	}
		
	void onCreate(int port, TCPSession.TcpEvent event) {
		m_sessionEvent = event;
		m_port = port;
		try {
			System.out.println("open svr !");
			m_socket = new ServerSocket(m_port);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
	}
	
	Thread svrThread = null;
	/**
	 * Ignored while the loop thread exists; the thread clears svrThread on exit, so listening can
	 * start again.
	 */
	void startListen()
	{
		if (svrThread != null)
			return;
		svrThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				onRun();
				svrThread = null;
			}
		});
		svrThread.start();
	}
	void onRun()
	{
		m_isStop = false;
		// Accept errors are logged, and the loop continues until m_isStop is set.
		while (!m_isStop)
		{
			try {
				Socket client = m_socket.accept();
				System.out.println("TCPSvr add client:" + client.getInetAddress().getHostAddress());
				TCPSession sess = new TCPSession(client, this);
				sess.setEventListener(m_sessionEvent);
				if (client != null)
				{
					synchronized (clients) {
						clients.add(sess);
					}
				}
				sess.start();
						
			} catch (IOException e1) {
				System.out.println("error:" + e1);
			}			
		}
	}
	
	/**
	 * Called when a session closes; the list's lock guards it against the accept thread adding
	 * sessions.
	 */
	void onSessionClose(TCPSession sess)
	{
		synchronized (clients) {
			clients.remove(sess);
		}
	}
	
}
