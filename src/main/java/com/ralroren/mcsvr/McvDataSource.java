/*
 * Holds one named key-value table that display templates read, refreshed by a polling state
 * machine. A driver calls update() repeatedly. It starts a fetch through the overridable
 * startGetData(), fails a fetch after 30 s, and starts a new one when the refresh or failure
 * interval runs out. Subclasses report success by setting mDataState to dsOk. sendSyncData() sends
 * the table to other devices as chunked packets, and onRecvSyncInfoData() rebuilds it from them as
 * CR-terminated key=value records.
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

public class McvDataSource
{
    /**
     * Fetch state: dsNull before the first fetch, dsWating while a fetch runs, then dsOk or
     * dsFail.
     */
    enum TDataState
    {
        dsNull,
        dsWating,
        dsOk,
        dsFail
    }

    /**
     * Reassembly state for incoming sync packets; states 3 and 4 make every later packet be
     * ignored until a new packet number 1 arrives.
     */
    static class TRecvSyncData
    {
        byte[] buf = null;
        int len;
        int state;          // 0 接收; 3 失败
        long recvTick;
        int bufpos;
    }

    private static final int MAXLEN_SENDBUF = 1400;
    private static final int MAXNUM_SYNCPACKETS = 1000;
    /**
     * Upper bound on a reassembled sync payload, 1000 packets of 1400 bytes, checked against the
     * total length announced in the first packet.
     */
    private static final int MAXLEN_SYNCDATA = MAXNUM_SYNCPACKETS * MAXLEN_SENDBUF;
    private String mName;
	public String mType;
	public String mPara1;
	public String mPara2;
	boolean mInKeyNo;
	int mKeyNo;
	
	public int mIntervalRefresh = 0;
	public int mIntervalFailed = 0;
	
	protected Map<String, String> mMap = new HashMap<String, String>();
	protected long mLastUpdateTick = 0;
	
	protected TDataState mDataState = TDataState.dsNull;
	protected long mLastReadDataTick = 0;
	protected boolean m_isInit = false;
	
	TRecvSyncData recvSyncData = new TRecvSyncData();
	/**
	 * Packet header and send buffer are created on the first send and reused by every later send.
	 */
	sync.TCM_SyncInfoData mTCM_syncInfoData = null;
	byte[] mSendBuf = null;
	
	public McvDataSource(String name) {
	    this.mName = name;
	}
	
	public void clear() {
	    mMap.clear();
	}
	
	public void put(String key, String value)
	{
		mMap.put(key, value);
	}
	
	/**
	 * While a key number is active it is appended to the key, so get("tq") with key number 2 looks
	 * up "tq2".
	 */
	public String get(String key)
	{
		if (mInKeyNo) return mMap.get(key + mKeyNo);		
		return mMap.get(key);
	}

	private static final int MAXLEN_GETSTRING = 800;
	// 将模板中的 [key] 替换为对应的值
	String getString(String tmpl)
	{
		// A template without '[' is used as a plain key, so the result may be null here but never
		// from the bracket path below.
		if (tmpl.indexOf('[') < 0)
		{
			return get(tmpl);
		}
		// Text outside brackets is copied, and each [name] is replaced by get(name), where a
		// missing value adds nothing. Output is capped at 799 chars. Example: "T=[wd1]C" with wd1
		// = "20" gives "T=20C".
		char[] buf = new char[MAXLEN_GETSTRING];
		int p = -1;
		int n = 0;
		for (int i = 0; i < tmpl.length(); i++)
		{
			char c = tmpl.charAt(i);
			if (c == '[')
			{
				// A stray ']' is dropped, a second '[' restarts the name, and an unclosed '['
				// drops the rest of the template.
				p = i + 1;
			}
			else if (c == ']')
			{
				if (p >= 0)
				{
					String s = get(tmpl.substring(p, i));
					if (s == null) s = "";
					if (s.length() > 0)
					{
						int m = s.length();
						int n1 = n + m;
						if (n1 >= MAXLEN_GETSTRING)
						{
							// Cuts the value so the total stays at 799 chars, then stops scanning
							// the template.
							m = MAXLEN_GETSTRING - n - 1;
							for (int j = 0; j < m; j++)
							{
								buf[j+n] = s.charAt(j);
							}
							n += m;
							break;
						}
						else
						{
							for (int j = 0; j < m; j++)
							{
								buf[j+n] = s.charAt(j);
							}
							n = n1;
						}
					}
				}
				p = -1;
			}
			else
			{
				if (p < 0) { if (n >= MAXLEN_GETSTRING - 1) break; buf[n++] = c; }
			}
		}
		// n is at most 799 here, so the terminator fits; it is not part of the returned string.
		buf[n] = 0;
		return new String(buf, 0, n);
	}

	public long getLastUpdateTick() {
		return mLastUpdateTick;
	}
	
	public void setLastUpdateTick(long nLastUpdateTick) {
		this.mLastUpdateTick = nLastUpdateTick;
	}
	
	public void update()
	{
		// refreshPara1 runs once, on the first update, so mPara1 must be set before then.
		if (!m_isInit) {
		    m_isInit = true;
		    refreshPara1();
		}

		long ntick = sa.GetTickCount(); 
	    
		switch(mDataState)
		{
		case dsNull:
			doStartGet();
			break;
		case dsWating:
			// A fetch still pending after 30 s is marked failed, and the failure interval then
			// governs the retry.
			if (ntick - mLastReadDataTick > 30 * 1000)
			{
				mDataState = TDataState.dsFail;
				sa.ps("[%s] Found Get Data Timeout!!!", mName);
			}			
			break;
		case dsOk:
			// An interval of 0 turns off automatic refresh; the same holds for the failure retry
			// below, so a failed source with interval 0 stays failed.
			if (mIntervalRefresh != 0 && ntick - mLastReadDataTick > mIntervalRefresh)
            {
				doStartGet();
			}
			break;
		default:
			if (mIntervalFailed != 0 && ntick - mLastReadDataTick > mIntervalFailed)
			{
				doStartGet();
			}
			break;
		}
	}

	protected void doStartGet()
	{
	    // Member devices never fetch and keep their state, so this runs again on every update;
	    // their data comes in through sync packets.
	    if (g.ismember()) return;
		// The tick is taken before starting, so the timeout and both intervals count from the
		// start of the attempt.
		mLastReadDataTick = sa.GetTickCount(); 		
		mDataState = TDataState.dsWating;
		if (!startGetData())
		{
			mDataState = TDataState.dsFail;			
		}
	}
	
	/**
	 * 启动获取数据操作
	 */
	public boolean startGetData()
	{
		// The base version reports failure, so a plain McvDataSource goes straight to dsFail.
		return false;
	}

	public boolean isDataOk() {		
		return (mDataState == TDataState.dsOk);
	}
	
	void beginKeyNo(int keyno) {
		mInKeyNo = true;
		mKeyNo = keyno;
	}
	
	void endKeyNo() {
		mInKeyNo = false;
	}	
	
    protected void refreshPara1() {
    }
	
    void onRecvSyncInfoData(sync.TCM_SyncInfoData tcm, byte[] buf, int p) {
        // Packet number 1 starts a new transfer and resets reassembly; a first packet with no data
        // leaves buf null, so the end packet then leaves the table untouched.
        if (tcm.no == 1) {
            if (tcm.alllen < 0 || tcm.alllen > MAXLEN_SYNCDATA) {
                sa.ps("Found Bad syncdata 1!! ");
                recvSyncData.buf = null;
                recvSyncData.state = 3;
                return;
            }
            if (tcm.datalen == 0) recvSyncData.buf = null;
            else recvSyncData.buf = new byte[tcm.alllen];    
            recvSyncData.len = tcm.datalen;
            recvSyncData.recvTick = sa.GetTickCount();
            recvSyncData.bufpos = 0;
            recvSyncData.state = 0;
        }
        if (recvSyncData.state == 3 || recvSyncData.state == 4) return;        
        if (tcm.datalen > 0 && recvSyncData.buf != null) {
            // Rejects data that would run past the length announced in the first packet.
            if (recvSyncData.bufpos + tcm.datalen > recvSyncData.buf.length) {
                sa.ps("Found Bad syncdata 3!! ");
                recvSyncData.state = 3;
                return;
            }
            System.arraycopy(buf, p, recvSyncData.buf, recvSyncData.bufpos, tcm.datalen);
            recvSyncData.bufpos += tcm.datalen;
        }
        if ((tcm.tag & 1) != 0) {   // 结束包
            sa.ps("recv sync data end! " + tcm.no);
            if (recvSyncData.buf != null) {
                // The table is cleared only once the whole payload has arrived. A record without
                // '=' stops parsing with state 4 and keeps the records before it. Example:
                // "a=1\rb=2\r" gives a→1 and b→2, and text after the last CR is ignored.
                mMap.clear();
                // Bytes are decoded with the platform default charset, as getBytes() encodes them
                // on the sending side.
                String ss = new String(recvSyncData.buf);
                int ps0 = 0;
                for (int i = 0; i < ss.length(); i++) {
                    if (ss.charAt(i) == 13) { //0x0D
                        int p2 = ss.indexOf('=', ps0);
                        if (p2 < 0 || p2 > i) {
                            sa.ps("GET SYNCDATA ERROR !!!!");
                            recvSyncData.state = 4;
                            return;
                        }
                        if (p2 >= 0) {
                            String key = ss.substring(ps0, p2);
                            String value = ss.substring(p2+1, i);
                            mMap.put(key, value);
                        }
                        ps0 = i+1;
                    }
                }
                mLastUpdateTick = sa.GetTickCount();
                mDataState = TDataState.dsOk;
            }
        }
    }

    void sendSyncData() {
        // Sending runs on a new thread, so the 10 ms pause between packets does not block the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mTCM_syncInfoData == null) mTCM_syncInfoData = new sync.TCM_SyncInfoData();
                if (mSendBuf == null) mSendBuf = new byte[MAXLEN_SENDBUF];
                int allLen = 0;
                StringBuilder sb = new StringBuilder(64000);
                byte[] buffer = null;
                for (Map.Entry<String, String> item : mMap.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();
                    sa.ps(key + "=" + value);
                    sb.append(key).append('=').append(value);
                    // Each record is key=value ended by CR (13), the format onRecvSyncInfoData
                    // parses; the value may contain '=', since the receiver splits at the first
                    // one.
                    sb.append((char)13);
                }
                String ks = sb.toString();
                allLen = 0;
                if (ks.length() > 0) {
                    buffer = ks.getBytes();
                    allLen = buffer.length;
                }
                sync.TCM_SyncInfoData tcm = mTCM_syncInfoData;
                tcm.head.cmd = sync.CM_SyncInfoData;
                tcm.datatype = 1;
                tcm.s1 = mName;
                tcm.alllen = allLen;
                tcm.tag = 0;
                // onelen is the header size, so each packet carries at most 1400 minus onelen
                // payload bytes.
                int onelen = tcm.length();
                int maxlen = MAXLEN_SENDBUF - onelen;
                int p = 0;
                boolean isend = false;
                int no = 0;
                int datalen = 0;
                // The packet cap covers the receiver's MAXLEN_SYNCDATA limit.
                while (!isend && no < (MAXLEN_SYNCDATA + maxlen - 1) / maxlen) 
                {
                    no++;
                    if (allLen > 0) {
                        datalen = allLen - p;
                        if (datalen > maxlen) datalen = maxlen;
                    }
                    // Example: with maxlen 1300 and 3000 bytes, packets carry 1300, 1300 and 400,
                    // and the third gets tag 1. An empty table sends one packet with datalen 0 and
                    // tag 1.
                    p += datalen;
                    if (p >= allLen)
                    {
                        tcm.tag = 1;
                        isend = true;
                    }
                    tcm.head.len = onelen + datalen;
                    tcm.datalen = (short)datalen;
                    tcm.no = no;
                    tcm.CopyToBuf_C(mSendBuf, 0);
                    // Payload goes right after the header, starting where this chunk begins in the
                    // encoded table.
                    if (datalen > 0) System.arraycopy(buffer, p - datalen, mSendBuf, onelen, datalen);
                    sa.ps("d9:send syncdata no=%d datalen=%d", no, datalen);
                    g.getPlayer().senddata(mSendBuf, tcm.head.len);
                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }              
                
            }
        }).start();
    }

}
