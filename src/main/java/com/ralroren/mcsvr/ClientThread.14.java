package com.ralroren.mcsvr;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class ClientThread extends Thread{
	
	DataOutputStream out=null;
	
	Object crsend;

    byte[] buf = null;

    private boolean m_InPacket = false;
    boolean m_InPacketOtherThread = false;

	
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
        // A stored password must match only when one is set; a mismatch answers -2 and leaves the
        // lock state and the saved file untouched.
        if ( (McSvrActivity.mLockPlay.password.length()>0) &&
        		!(cm.password.equals( McSvrActivity.mLockPlay.password)) )
        {
        	ssm.tag = -2;
        	bSaveLock = false;
        }

        if ( ssm.tag == 0 )
        {
	        // Tag 1 clears the lock, including the password, so the next set request is not
	        // checked against any password.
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
	            // An end date not in "yyyy-MM-dd HH:mm:ss" form answers -1, and nothing is stored
	            // or saved.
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
	        	// The in-memory lock fields are already changed at this point, so a failed save
	        	// answers -3 but does not roll them back.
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

        // An unset end date is sent as an empty string.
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

        // Both this check and the next answer -1 with card type 0, so the client cannot tell the
        // two causes apart.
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
        
        // Assigned before the request is sent, so it is already set when the request goes out.
        McSvrActivity.m_clientWaitV6k = this;
        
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

        ssm.head.cmd = 513;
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

        ssm.head.cmd = 513;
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
        sm.head.cmd = 515;
        sm.head.len = sm.length();
        sm.fontlist = cm.fontlist;
        sm.tag = 0;
        
        // Without a font pool the answer is -1 and the font states are left unset.
        if ( McvPlayer.getFontPool()==null ){
        	sm.tag = -1;
        }
        else
        {        
	        String[] fl = cm.fontlist.split("\\|");
	        int count = fl.length;
	        // Only as many names as fontstate can hold are checked; fontstate[i] answers the i-th
	        // name in the list.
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

        
        // Without the file nothing is sent.
        if ( !McFileUtils.IsExists(fname) )
            return;

      
        StartSendFile(fname,"winset.xml","");
    }
    
    
   	public void OnRecvMcvShot(byte[] buf,int pos,int buflen)
    {
    	
    }
	
    class TRecvSmData{
    	int cmd;
    	byte[] data = null;
    	int datalen;
    	int datapos;
    	int err;
    	int itemsize;
    	int datatype;
    	int n1;
    	int n2;
    	int n3;
    	int n4;
    	String s1;
    	int tag;
    	int fmt;
    	int infolen;
    };
	
    public interface ClientListener
    {
    	public void onStart(ClientThread t);
    }
    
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
    				// Packet mode is taken from the queued message only for this send, then both
    				// flags are restored to their prior values.
    				boolean isin = m_InPacket;
    				boolean isin2 = m_InPacketOtherThread;
    				m_InPacket = m.ispacket;
    				if ( m_InPacket )
    					m_InPacketOtherThread = true;
    				sendFileData(m.sfile,m.datatype,m.s1);
    				m_InPacket = isin;
    				m_InPacketOtherThread = isin2;
    			}
    			// The wait is capped at 100 ms so mIsStop is rechecked even without a notify.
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
    		BufMgr.freebuf();
    	};
    	
    	public void Stop()
    	{
    		// Stop does not join the thread; the 10 ms sleep only gives it a chance to see the
    		// flag.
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
    		// The caller's packet mode is captured now, because the worker thread runs the send
    		// later.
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
    	boolean mIsStop = false;
    	private LinkedList<TSendPacket> plist = new LinkedList<TSendPacket>();
    	private Object crPacket = new Object();
    	
    	
    	public  void run(){
    		
    		while ( !mIsStop )
    		{
    			// The list is checked without a lock; the 50 ms wait bounds the delay if a notify
    			// is missed.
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
    				// A packet already removed from the list is dropped when the stream is gone,
    				// and the thread ends.
    				if ( out == null ) break;
    				if ( p != null ){
    					try {
    						sa.ps("d9:sendthread send packet len="+p.length);
    						// Writes hold crsend so they are serialized against any other code
    						// that writes under that lock.
    						synchronized (crsend) {
    							out.write(p.buf, 0, p.length);
    						}
							
						} catch (IOException e) {
							// A failed write is only logged; the packet is lost and the loop
							// continues with the next one.
							e.printStackTrace();
						}
    				}
    			}

    		}
    		BufMgr.freebuf();
    	};
    	
    	public synchronized void sendPacket( byte[] buf,int pos,int len )
    	{
    		sa.ps("d9:send packet len="+len);
    		TSendPacket pp = new TSendPacket();
    		// The bytes are copied, so the caller may reuse its buffer as soon as this returns.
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
