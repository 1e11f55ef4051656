/*
 * Runs a TCP listener on its own thread and starts one client thread for each accepted connection:
 * a ClientTcpCtrl when mIsForTcpCtrl is set, otherwise a plain ClientThread. Started clients are
 * kept in the clients vector, which every method here locks before walking it, so checkTime and
 * sendCurMcv reach each client registered so far. Stop sets isStop and then closes the socket,
 * which makes the blocked accept fail and ends the loop; it then calls Stop on each client and
 * clears the list.
 */
package com.ralroren.mcsvr;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

//
// Class that Implements the Actual Server Side of the Interface
//
public class ServerThread extends Thread {
	String ip;
	/**
	 * volatile so that Stop and Close called from other threads are seen by run.
	 */
	volatile ServerSocket serverSocket = null;
	public int PORT = 0;
	volatile boolean isStop;
	Vector<ClientThread> clients = null;
	Vector<Object> messages = null;
	InetAddress myIPaddress = null;
	/**
	 * Has to be set before the thread starts, because each accepted socket uses it to pick the
	 * client class.
	 */
	boolean mIsForTcpCtrl = false;

	public ServerThread(int port) {
		this.clients = new Vector<ClientThread>();
		this.messages = new Vector<Object>();
		PORT = port;
	}

	@Override
	public void run() {
		this.setName("server");

		System.out.println("svr thread run !");
		// A Stop issued before the thread runs means no socket is ever opened.
		if (isStop)
			return;
		try {
			System.out.println("open svr !");
			// Allows a backlog of 10 pending connections; if binding fails, the thread ends with
			// nothing listening.
			serverSocket = new ServerSocket(PORT, 10);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		System.out.println("open svr end !");
		try {
			myIPaddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e2) {
			System.out.println(e2.toString());
		}

		if (myIPaddress == null)
			ip = "??";
		else
			ip = myIPaddress.getHostAddress();

		System.out.println("listen IP:" + ip + " Port:"
				+ String.valueOf(serverSocket.getLocalPort()));
		// Reports the listening address to the UI handler with message code 101, with the text
		// under the key "rem".
		if (McSvrActivity.mainHandler != null) {
			Message m = new Message();
			Bundle b = new Bundle();
			m.what = 101;
			b.putString("rem", "IP:" + ip + " Port:"
					+ String.valueOf(serverSocket.getLocalPort()));
			m.setData(b);
			McSvrActivity.mainHandler.sendMessage(m);
		}

		while (!isStop) {
			// Copied to a local because Close may null the field at any time; a null here ends the
			// loop.
			ServerSocket ss = serverSocket;
			if (ss == null)
				break;
			try {
				Socket clientSocket = ss.accept();
				ClientThread cc;
				if (mIsForTcpCtrl) {
					sa.ps("TCP控制客户端连接！！！！！ %s", clientSocket.getInetAddress()
							.getHostAddress());
					cc = new ClientTcpCtrl(clientSocket, this);
				} else {
					sa.ps("客户端连接！！！ %s", clientSocket.getInetAddress()
							.getHostAddress());
					cc = new ClientThread(clientSocket, this);
				}
				cc.start();
				if (clientSocket != null) {
					synchronized (clients) {
						clients.addElement(cc);
					}
				}
			} catch (IOException e) {
				System.out.println("error:" + e);
			}
		} // end of while (!isStop) loop

		System.out.println("svrthread exit!");
	}

	public void checkTime() {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); ++i) {
				clients.elementAt(i).checktime();
			}
		}
	}

	public void sendCurMcv() {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); ++i) {
				ClientThread cc = clients.elementAt(i);
				cc.SendCurMcv();
			}
		}
	}
	
	public void sendCurMcv(String ipaddr, String mcvfile) {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); ++i) {
				ClientThread cc = clients.elementAt(i);
				cc.SendCurMcv(ipaddr, mcvfile);
			}
		}
	}

	/**
	 * Closes and drops the listening socket without setting isStop; run then sees null and exits,
	 * while the started clients keep running.
	 */
	public void Close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
	}

	/**
	 * The flag is set before the socket is closed, so the accept failure ends the loop.
	 * If serverSocket is null here, only the clients are stopped.
	 */
	public void Stop() {
		sa.ps("stop svr!!!!!");
		isStop = true;
		ServerSocket ss = serverSocket;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		synchronized (clients) {
			for (int i = 0; i < clients.size(); ++i) {
				ClientThread cc = clients.elementAt(i);
				cc.Stop();
			}
			clients.clear();
		}
	}

}
