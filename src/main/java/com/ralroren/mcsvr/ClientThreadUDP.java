/*
 * Sends and receives ClientThread packets over UDP. Replies go to the address of the last received
 * packet, while sync positions and sync commands are broadcast on m_port. onRecvBuf records the
 * sender and notes the first CM_SyncPos packet before passing the data to OnRecv.
 */
package com.ralroren.mcsvr;

public class ClientThreadUDP extends ClientThread {

	public static final int UDP_BUFTAG = 1824;
	
	UDPHelper udp = null;

	public ClientThreadUDP(UDPHelper ludp) {

		udp = ludp;
		m_port = udp.m_port;
	}

	private static int lastsendno = 1;

	@Override
	void SendBuf(byte[] buf, int offset, int len) {
		if(udp==null) return ;
		if (offset != 0){
			System.out.println("Send ERROR:  error off");
			return;
		}
		// The first int of the buffer holds the packet length. Lengths above 65535 are refused
		// because the top 16 bits are needed for the tag.
		int buflen=pt.buf2int(buf, 0);
		if ( buflen> 65535) {
			int cmd = pt.buf2int(buf, 4);
			System.out.println(String.format("ERROR UDP Buf : cmd=%d len=%d", cmd, buflen));
			return;
		}
		
		// Length 100 becomes 100 | (1824 << 16) = 119537764, so the tag sits in the high half and
		// the length in the low half.
		buflen |= (UDP_BUFTAG << 16);		//标志udp包
		pt.int2bufc(buflen, buf, 0);		
		
		// Goes to whichever sender onRecvBuf saw last; before any packet arrives this is an empty
		// IP and port 0.
		udp.send(fromip, fromport, buf,len);
			
	}

	String fromip = "";
	int fromport = 0;
	public void onRecvBuf(UDPHelper ludp,String ip, int port, byte[] buf, int offset, int len){
		
		udp = ludp;
		fromip = ip;
		fromport = port;
		
		// Reads the command from the second int of the packet, 4 bytes past the given offset.
		int cmd=pt.buf2int(buf, 4+offset);
		if(cmd == pt.CM_SyncPos && !m_IsRecvSyncPos){
			m_IsRecvSyncPos = true;
			System.out.println("recv sync at u138");
		}
		System.out.println(String.format("recv ubuf: cmd=%d len=%d", cmd,len));
		OnRecv(buf, offset, len);
		
	}
	
	boolean m_IsRecvSyncPos = false;
	public boolean IsRecvSyncPos(){return m_IsRecvSyncPos;}
	
	@Override
	public boolean sendSyncPos(sync.TCM_SyncPos pack) {
		pt.TCM_SyncPos buf=new pt.TCM_SyncPos();
		
		buf.head.cmd=pt.CM_SyncPos;
		
		int hsize=buf.length();		
		// The payload is copied first, just past the header size, and the header is written at
		// offset 0 afterwards.
		int size=pack.CopyToBuf_C(m_sbuf,hsize);	
		buf.head.len=size;

		buf.headmac =	McSvrActivity.m_syncheadmac;
		buf.handle =	lastsendno++;
		// Handles run 1 to 60000, then wrap to 0: handle 60000 is sent, the counter becomes 60001,
		// and it is reset to 0.
		if (lastsendno > 60000) lastsendno = 0;
		buf.setVer260();
	
		buf.CopyToBuf_C(m_sbuf,0);
		
		if (udp!=null) {
			// Overwrites bytes 2 and 3 of the copied header with 0x20 and 0x07 before
			// broadcasting.
			m_sbuf[2]=0x20;
			m_sbuf[3]=0x07;			
			udp.broad(m_port,m_sbuf,buf.head.len);
		}
		
		// Reports success even when no UDP helper is set and nothing was sent.
		return true;
	}

	@Override
	public void sendSameCmd(int cmd,int n1,int n2) { sendSameCmd(cmd,n1,n2,0,null); }

	public void sendSameCmd(int _cmd,int n1,int n2,long m1,String ip)
	{
		sa.ps("d9: send same cmd "+_cmd);
		
		pt.TCM_SyncCmd buf = new pt.TCM_SyncCmd();
		
		buf.head.cmd=pt.CM_SyncCmd;
		int size=buf.length();
		buf.head.len=size;
		
		buf.setVer260();
				
		buf.cmd=_cmd;
		buf.n1=n1;
		buf.n2=n2;
		buf.m1=m1;
		
		byte[] sendbuf=getSendBuf();
		buf.CopyToBuf_C(sendbuf,0);
		
		if (udp != null) {
			sendbuf[2] = 0x20;
			sendbuf[3] = 0x07;
			// A null ip broadcasts to m_port; otherwise the command goes only to that ip on the
			// same port.
			if (ip==null)
				udp.broad(m_port,sendbuf,buf.head.len);

			else
				udp.send(ip, m_port, sendbuf, buf.head.len);
		}
		
	}

}
