/*
 * Receives text commands over a TCP socket on its own thread and answers each one. run starts the
 * send and processing threads, may send a login, then loops on Recv and passes each chunk to
 * onRecvCmd. onRecvCmd decodes the bytes with the current charset and splits them at each
 * "cmd=7600" marker. A chunk that sets the charset is applied locally. Every other command goes to
 * onRecvUserCmd1, and any non-empty reply is sent back in the same charset.
 */
package com.ralroren.mcsvr;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Date;

public class ClientTcpCtrl extends ClientThread {

	/**
	 * Changed by a received charset command, and used both to decode later buffers and to encode
	 * replies.
	 */
	String charset="GBK";
	public ClientTcpCtrl(Socket socket, ServerThread serv) {
		super(socket, serv);
	}

	/**
	 * Only network type 0 checks the socket; other types are always reported as connected. A
	 * success also resets m_foundcount.
	 */
	@Override
	public boolean IsConnect() {
		try {
		if (m_nettype == 0) {
			boolean connected = (clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed());
			if(!connected)
				{	
				return false; 
				}
		}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("is conn err");
			return false;
		}
		
		m_foundcount = 0;
		return true;

	}

	@Override
	public void run(){
		setName("TcpCtrlClient");
		
		m_tid =  Thread.currentThread().getId();
		System.out.println("d7: start tid "+m_tid);
		
		mSendThread.start();			
		mProcDataThread.start();
		
		int size=80*1024;
		byte[] buf=new byte[size];
	
		 
		
		m_dwLastRecvTick = (new Date()).getTime();
		m_loginstate = 0;
		// Starts logged in and sends the login only for a home connection when m_HomeType is 1.
		if(m_IsHomeConnect && McSvrActivity.m_HomeType == 1)
		{
			m_loginstate=1;
			SendLedLogin();
		}
		
	
	{
			int errcode = 0;
			try{
			 isrun=true;
			
			while(!isStop)
			{	
				dd++;
				int n=Recv(buf, 0, 4000);
				if(isStop)
				{
					System.out.println("d7: stop.");
					break;
				}
				
				m_dwLastRecvTick =(new Date()).getTime();
				
				
				// A zero-length read is not treated as an error; the loop simply waits again.
				if (n==0)
				{
					continue;
				}
				// A negative count ends the loop with error 1, and a missing socket ends it with
				// error 5. Both call onError.
				if (n<0) {
					errcode=1;
					
					
					break;
				}
				
				if(clientSocket==null)
				{
					errcode=5;
					
					
					break;
				}
				
				onRecvCmd(buf, 0, n);
				
				
				

			}
			if (errcode != 0)
			{
				System.out.println("err:" + errcode + " isstop:" + (isStop ? "true" : "false"));
				onError();
			}
			}catch(Exception e){
				System.out.println("exception err:"+errcode);
				e.printStackTrace();
				onError();
			}finally{
				// The socket is always closed here, after a normal stop, an error or an exception.
				isrun = false;
				
				System.out.println("====================TCP CTRL client exit! err:" + errcode + "  tid:"+ Thread.currentThread().getId() );
				Close();
			}
	}

}
	
	
	
	
	
	void onRecvCmd(byte[] buf,int offset,int size) 
	{
		String str_cmd=null;
		
		try
		{
			str_cmd = new String(buf,offset,size,charset);
			
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			sa.ps("BAD tcp ctrl str!!!! ");
			return;
		}
		
		// Each command starts at this marker. Text before the first marker is discarded.
		String gtcmd = "cmd=7600";
		
		int nbegin=-1;
		while(true){
			if (nbegin==-1){
				nbegin = str_cmd.indexOf(gtcmd) ;
			}else if(nbegin>=str_cmd.length()){
				return ;
			}
			if(nbegin<0) return ;
			
			// Each command ends at the next marker or at the end of the text.
			// "cmd=7600&a=1cmd=7600&b=2" gives [0,12) and then [12,24), and the next pass returns
			// because nbegin reaches the length.
			int nend=(nbegin+gtcmd.length()<str_cmd.length()) ? str_cmd.indexOf(gtcmd, nbegin+gtcmd.length()) : -1;
			if (nend<0) nend=str_cmd.length();
			
			String cmd=(nbegin==0 && nend==str_cmd.length()) ? str_cmd : str_cmd.substring(nbegin, nend);
			
			nbegin=nend;
			
			// A charset chunk is not forwarded. UTF8 and UTF-8 in any case both become "UTF-8".
			if(cmd.indexOf("charset=")>=0) {
				String strc=UDPHelper.getValue(cmd, "charset");
				if(strc.equalsIgnoreCase("UTF8") || strc.equalsIgnoreCase("UTF-8"))
					charset=("UTF-8");
				else
					charset=strc;
				continue;
			}
			
			
			sa.ps("Recv TCP cmd:"+str_cmd);
			
			String recvstr=McSvrActivity.m_mcvSvr.mMgrRecv.onRecvUserCmd1(cmd,null,m_LocalIP,0,false);
			
			if (recvstr!=null && recvstr!=null && recvstr.length()>0)
			{
				try{
					byte[] sendbuf = recvstr.getBytes(charset);
					SendBuf(sendbuf, 0, sendbuf.length);
					
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}			
			}
		}
	}
}
