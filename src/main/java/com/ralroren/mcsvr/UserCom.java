/*
 * Loads a user control setup from userconfig.xml into cfg, then turns incoming UDP packets and key
 * events into actions such as playing an mcv or switching the HDMI-in output layout. init() must
 * succeed before onStart() does anything. onStart() then applies the configured defaults and
 * records the start tick. onRecvBuf() tries, in order: forwarding in listen mode, "custom" control
 * mode, user-data packets, MT3B packets, and last the configured command list. m_lastHdmiInOutMode
 * is shared by onStart() and doCmd() so that "loop" commands step through the output modes.
 */
package com.ralroren.mcsvr;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserCom {

	public static final String cmd_PlayMcv = "PlayMcv";
	public static final String cmd_SetHdmiInOutMode = "SetHdmiInOutMode";
	
	static class TComConfig {
		int speed;
		int bits;
		char parity;
		int stop;
	}
	
	static class TCmdItem {
		String scmd;
		// 键盘也可以设置命令
		int keycode;
		String keyname = "";
		byte[] code;
		// 特殊命令, 无code
		int codetype = 0;
		String codepos;
		String mcv;
		int mode;

		/**
		 * Compares code byte by byte against data from start. It is false when there is no code or
		 * when the code would run past the end of the array; the array length, not the packet
		 * length, is the bound here.
		 */
		boolean checkCode(byte[] data, int start) {
			if (code==null) return false;
			if (start < 0 || start + code.length > data.length) return false;
			
			for(int i=0; i<code.length; i++) {
				if (code[i] != data[start+i]) {
					return false;
				}
			}
			return true;
		}
	}
	
	static class TUserCmdFmt {
		int format;
		int maxlen;
		int datalen;
		int timeout;
		byte[] headtag;
		byte[] endtag;
		ArrayList<TCmdItem> cmdlist = new ArrayList<UserCom.TCmdItem>();
	};
	
	static class TUserConfig {
		String username = "";
		String ctrlmode = "";
		String defaultmcv = "";
		int retmode = 0;
		TComConfig comcfg = new TComConfig();
		TUserCmdFmt cmdfmt = new TUserCmdFmt();
		TUserHdmiIn hdmiin = new TUserHdmiIn();
	}
	
	/**
	 * Set only by init() after the file exists and loads; onStart() does nothing while it is
	 * false.
	 */
	boolean mIsInitOk = false;
	boolean mIsStart = false;
	TUserConfig cfg = new TUserConfig();
	private long mStartTick = 0;
	private pt.TUserData mUserData = new pt.TUserData();
	
	/**
	 * Parses the XML. Each recognised start tag copies its attributes through XmlUtils, which is
	 * given this parser before any Read* call. A parse error or a read failure inside the loop is
	 * only printed, so the method still returns true with whatever was read so far. It returns
	 * false only when an exception reaches the outer catch, such as failing to open the file.
	 */
	public boolean LoadConfig(String filename) {
		try {
			FileInputStream fis = new FileInputStream(filename);
		
			XmlPullParser xmlPullParser = Xml.newPullParser();
			XmlUtils.setParser(xmlPullParser);
			try {
				xmlPullParser.setInput(fis, "UTF-8");
				String curelem = "";
				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					 case XmlPullParser.START_DOCUMENT:
						 break;
					 case XmlPullParser.START_TAG:
						 if ("main".equals(xmlPullParser.getName())) {
							cfg.username = XmlUtils.ReadString("user");
							cfg.ctrlmode = XmlUtils.ReadString("ctrl");
							cfg.defaultmcv = XmlUtils.ReadString("defaultmcv");
							cfg.retmode = XmlUtils.ReadInt("retmode");
						 }
						 else if ("com".equals(xmlPullParser.getName())) {
							cfg.comcfg.speed = XmlUtils.ReadInt("speed");
							cfg.comcfg.bits = XmlUtils.ReadInt("bits");
							String parity = XmlUtils.ReadString("parity");
							if (parity != null && parity.length() > 0) cfg.comcfg.parity = parity.charAt(0);
							cfg.comcfg.stop = XmlUtils.ReadInt("stop");
						 } else if ("cmd".equals(xmlPullParser.getName())) {
							cfg.cmdfmt.format = XmlUtils.ReadInt("format");
							cfg.cmdfmt.maxlen = XmlUtils.ReadInt("maxlen");
							cfg.cmdfmt.datalen = XmlUtils.ReadInt("datalen");
							cfg.cmdfmt.timeout = XmlUtils.ReadInt("timeout");
							cfg.cmdfmt.headtag = readByteBuf("headtag");
							cfg.cmdfmt.endtag = readByteBuf("endtag");
							// The command list is emptied on every cmd element, so actions read
							// before a later cmd element are discarded.
							cfg.cmdfmt.cmdlist.clear();
							curelem = "cmd";
						 } else if ("action".equals(xmlPullParser.getName())) {
							// Actions are appended wherever they appear, because readAction always
							// returns true.
							TCmdItem tc = new TCmdItem();
							if (readAction(tc)) {
								cfg.cmdfmt.cmdlist.add(tc);
							}
						 } else if ("hdmiin".equals(xmlPullParser.getName())) {
							// A missing default_outmode gives -1, which tells onStart() to apply
							// no default layout.
							cfg.hdmiin.default_outmode = XmlUtils.ReadInt("default_outmode", -1);
							cfg.hdmiin.outmode.clear();
							curelem = "hdmiin";
						 } else if ("outmode".equals(xmlPullParser.getName())) {
							// curelem is never reset on end tags, so any outmode after an hdmiin
							// element is accepted.
							if (curelem.equals("hdmiin")) {
								TUserHdmiInOutMode h = new TUserHdmiInOutMode();
								h.outtype = XmlUtils.ReadString("outtype");
								h.mode = XmlUtils.ReadInt("mode");
								// When ReadAlign gives -1 for x1 or y1, that attribute is read as
								// a plain integer coordinate instead.
								h.alignx = XmlUtils.ReadAlign("x1", false);
								h.aligny = XmlUtils.ReadAlign("y1", false);
								if(h.alignx == -1) h.x1 = XmlUtils.ReadInt("x1");
								if(h.aligny == -1) h.y1 = XmlUtils.ReadInt("y1");
								h.w = XmlUtils.ReadInt("w");
								h.h = XmlUtils.ReadInt("h");
								cfg.hdmiin.outmode.add(h);
							}
						 }
						 	
						 break;
					 case XmlPullParser.END_TAG:
						 break;
					}
					try {
						eventType = xmlPullParser.next();
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return true;
		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}
	}
	
	/**
	 * Turns the number list in attribute id into bytes, keeping only the low 8 bits (0x1FF becomes
	 * 0xFF). It returns null when the attribute is empty or malformed.
	 */
	byte[] readByteBuf(String id) {
		String s = XmlUtils.ReadString(id);
		ArrayList<Integer> l = readIntegerArray(s);
		if (l == null || l.size()==0) return null;
		
		byte[] tmp = new byte[l.size()];
		for(int i=0; i<l.size(); i++) {
			tmp[i] = (byte)(l.get(i) & 0xff);
		}
		return tmp;
	}
	
	/**
	 * Small tokenizer for number lists. sta is 0 between numbers and 1 inside one, and hex_10 is
	 * the current base. The extra pass at i==n adds a comma that flushes the last number. Trace
	 * for "0x1A, 12": the 0x prefix sets base 16, '1' gives 1 and 'A' gives 26, the comma adds 26.
	 * Then '1' starts a decimal number and '2' makes it 12, which the final flush adds, giving
	 * [26, 12]. Any other character makes the whole result null.
	 */
	ArrayList<Integer> readIntegerArray(String s) {
		if (s == null || s.length()==0) return null;
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		int n = s.length();
		int sta = 0;
		int i = 0;
		int val = 0;
		int hex_10 = 16;
		for(i = 0; i<=n; i++) {
			char ch = (i==n) ? ',' : s.charAt(i);
			if (ch == ',' || ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == 'x')
				{
				if (sta == 1) { 
					ret.add(val); 
					sta = 0;
				}		
				continue;
			}
			// A "0x" prefix counts only at the start of a number; i++ steps over the 'x' and the
			// value is read in base 16.
			if (ch == '0' && sta == 0 && i+1 < n) {
				char c = s.charAt(i+1);
				if (c == 'x') {
					i++;
					sta = 1;
					val = 0;
					hex_10 = 16;
					continue;
				}
			}
			int v = 0;
			if (ch >= '0' && ch <= '9') {
				if (sta == 0) {
					sta = 1;
					val = 0;
					hex_10 = 10;
				}
				v = ch - '0';
			}
			else if (ch >= 'a' && ch <= 'f') {
				// Hex letters inside a decimal number reject the whole list.
				if (hex_10==10) return null;
				v = 10 + (ch-'a');
			}
			else if (ch >= 'A' && ch <= 'F') {
				if (hex_10==10) return null;
				v = 10 + (ch-'A');
			}
			else {
				return null;
			}
			val = val * hex_10 + v;			
		}
		return ret;
	}
	
	/**
	 * The keycode attribute wins; only when it is 0 is the kb key name looked up through KB. mcv
	 * is read only for PlayMcv and mode only for SetHdmiInOutMode.
	 */
	boolean readAction(TCmdItem act) {
		act.scmd = XmlUtils.ReadString("cmd");
		act.keycode = XmlUtils.ReadInt("keycode");
		if (act.keycode == 0){
			act.keyname = XmlUtils.ReadString("kb");
			if(act.keyname.length() > 0) {
				act.keycode = KB.getKeyCodeByName(act.keyname);
			}
		}
		act.code = readByteBuf("code");
		act.codetype = XmlUtils.ReadInt("codetype");
		act.codepos = XmlUtils.ReadString("codepos");
		if (act.scmd.equals(UserCom.cmd_PlayMcv)) {
			act.mcv = XmlUtils.ReadString("mcv");
		}
		if (act.scmd.equals(UserCom.cmd_SetHdmiInOutMode)) {
			act.mode = XmlUtils.ReadInt("mode"); 
		}
		return true;
	}
	

	boolean isInitOk() {
		return mIsInitOk;
	}
	/**
	 * Needs userconfig.xml under McSvrActivity.mcpath. On success it also copies retmode into the
	 * receiver's mIsNeedCmdRet.
	 */
	boolean init() {
		mIsInitOk = false;
		String fn = McSvrActivity.mcpath + "/userconfig.xml";
		if (!McFileUtils.IsExists(fn)) return false;
		if (!LoadConfig(fn)) return false;
		sa.ps("Found userconfig !!! [%s][rx=%d]", cfg.defaultmcv, cfg.hdmiin.default_outmode);			
		McSvrActivity.m_mcvSvr.mMgrRecv.mIsNeedCmdRet = cfg.retmode;
		mIsInitOk = true;
		return true;
	}
	
	/**
	 * Only checks that the config file exists; it does not parse it.
	 */
	boolean isEnabled() {
		String fn = McSvrActivity.mcpath + "/userconfig.xml";
		if (!McFileUtils.IsExists(fn)) return false;
		return true;
	}
	
	void onStart() {
		if (!mIsInitOk) return ;
		
		if (cfg.defaultmcv.length() > 0) {
			McSvrActivity.SetDefaultMcv(cfg.defaultmcv, 0);
		}
		// findHdmiInOutMode returns null when there are fewer than two entries, so one configured
		// layout is never applied here. A "loop" entry is never applied as a default either.
		if (cfg.hdmiin.default_outmode >= 0) {			
			TUserHdmiInOutMode outmode = findHdmiInOutMode(cfg.hdmiin.default_outmode);
			if (outmode != null && !outmode.outtype.equals("loop")){
				m_lastHdmiInOutMode = cfg.hdmiin.default_outmode;
				McSvrActivity.SetHdminInOutMode(outmode);
			}
		}
		mStartTick = sa.GetTickCount();
		mIsStart = true;
	}
	
	/**
	 * True once at least delay ticks, in sa.GetTickCount() units, have passed since onStart().
	 */
	boolean isStart(int delay) {
		if (!mIsStart) return false;
	
		return (sa.GetTickCount() - mStartTick >= delay) ? true : false;
	}
	
	
	public boolean onRecvBuf(UDPHelper udp, String remoteip, int remoteport, byte[] data, int start, int datalen) {
		
		// In any listen mode the raw bytes are sent back; mode 1 consumes the packet so nothing
		// else handles it.
		if (McSvrActivity.m_listenCom != 0) {
			McSvrActivity.sendBackComData(data, start, datalen);
			if (McSvrActivity.m_listenCom == 1) return true;
		}
		
		if (cfg.ctrlmode.indexOf("custom")>= 0) return true;
		
		// Checked before the next branch, so that branch only sees 0xF1 with a second byte other
		// than 0xF1.
		if (datalen >= 2 && data[start+0] == (byte)0xF1 && data[start+1] == (byte)0xF1) {			// 0xF1 0xF1: 用户数据包
			mUserData.getFromBuf(data, start);
			McSvrActivity.m_mcvSvr.mMgrRecv.onRecvUserData(mUserData, data, start+mUserData.headlen, mUserData.datalen);
			return true;
		}
		else 
		if (datalen >= 2 && (data[start+0] == (byte)0xf1 || data[start+0] == (byte)0xf0)) {
			if (data[start+1] == 0) {
				int mode = 1;
				if (cfg.ctrlmode.indexOf("xyz=3;")>=0) {
					mode = 3;
				}	
				McSvrActivity.mt.onRecvMT3B(udp, remoteip, remoteport, data, start, mode);
				return true;
			}
		}
		
		// Every codetype entry runs on each packet and does not stop the loop. The first plain
		// code match runs and returns true. The method returns false when no code matches, even if
		// codetype entries ran.
		for(int i=0; i<cfg.cmdfmt.cmdlist.size(); i++) {
			TCmdItem cmd = cfg.cmdfmt.cmdlist.get(i);
			if (cmd.codetype != 0) {
				docmdByCodeType(cmd, data, start);
				continue;
			}
			// The length check bounds the match by the packet length datalen, which checkCode
			// itself does not do.
			if (cmd.code != null && cmd.code.length <= datalen && cmd.checkCode(data, start)) {
				// 有cmd命令
				doCmd(cmd);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Decodes a command value from the packet at codepos, counted from start. Only the upper bound
	 * against data.length is checked.
	 */
	void docmdByCodeType(TCmdItem cmd, byte[] data, int start) {
		// Codetype 1: codepos is a byte offset, and the byte is read unsigned (0xFF gives 255) and
		// passed to doCmd1.
		if (cmd.codetype == 1) {
			int pos = sa.s2n(cmd.codepos);
			pos += start;
			if (pos < data.length) {
				int val = data[pos];
				val = val & 0xff;
				sa.ps("Recv cmd1 = %d", val);
				doCmd1(cmd, val);
			}
			else {
				sa.ps("Recv bad cmd1 pos=%s", cmd.codepos);
			}
		}
		// Codetype 2: codepos is a bit index, so 10 means byte start+1 with mask 1<<2 = 4. With
		// mcv "a|b", a clear bit plays a and a set bit plays b, and "default" plays the default
		// mcv. Without '|', a clear bit stops playback and a set bit plays mcv.
		if (cmd.codetype == 2) {
			int bitpos = sa.s2n(cmd.codepos);			
			int b8pos = bitpos/8;
			b8pos += start;
			if (b8pos < data.length) {
				int bitval = bitpos % 8;
				int val = data[b8pos];
				int val1 = val & 0xff;
				int val2 = 1<<bitval;
				
				int val3 = val1 & val2;
				sa.ps("Recv cmd2 = %d bit=%d", val1, val3);
				
				if(cmd.mcv != null && cmd.mcv.length() > 0) {
					int n = cmd.mcv.indexOf('|');
					if (n >= 0) {
						String s;
						if (val3==0) 
							s = cmd.mcv.substring(0,n);
						else {
							s = cmd.mcv.substring(n+1);
						}
						if(s.equals("default")){
							McSvrActivity.PlayMcv();
						} else McSvrActivity.PlayMcv(s);
					} else {
						if (val3 == 0) {
							McSvrActivity.stopMcv();
						} else {
							McSvrActivity.PlayMcv(cmd.mcv);
						}
					}
				}
			}
			else {
				sa.ps("Recv bad cmd2 pos=%s", cmd.codepos);
			}
		}
		// Codetype 3: codepos lists bit positions, and the last listed becomes bit 0 of no. With
		// codepos "3,0", bit 3 set and bit 0 clear give no = 2, so the third mcv name is played.
		// Names split on '|' if present, otherwise on ','.
		if (cmd.codetype == 3) {
			int[] tmp = sa.getintlist(cmd.codepos, ',');
			int no=0;
			int i,k;
			k=0;
			int len = tmp.length;
			sa.ps("Recv cmd3: %s", sa.buf2str(data, 0, data.length));
			for(i=len-1; i>=0; i--, k++) {
				int bitpos = tmp[i];
				int b8pos = bitpos/8;
				b8pos += start;
				if (b8pos >= data.length) { sa.ps("Recv bad cmd3 pos=%s", cmd.codepos); return; }
				int bitval = bitpos % 8;
				int val = data[b8pos];
				int val1 = val & 0xff;
				int val2 = 1<<bitval;
				int val3 = val1 & val2;
				if (val3 != 0) {
					no |= (1<<k); 
				}
			}
			sa.ps("recv cmd3 no=%d", no);
			String[] lst;
			if (cmd.mcv==null || cmd.mcv.length() == 0) {
				sa.ps("Recv bad cmd3 mcv=%s", cmd.mcv);
				return ;
			}
			if (cmd.mcv.indexOf('|')>=0) {
				lst = cmd.mcv.split("\\|");
			} else {
				lst = cmd.mcv.split(",");
			}
			if (no >= lst.length) {
				sa.ps("bad cmd3, too few mcv=%s", cmd.mcv);
				return ;
			}
			String fn = lst[no];
			if (fn.equals("default")) {
				McSvrActivity.PlayMcv();				
			} else {
				// Skips replaying the mcv that is already current; "default" is always replayed.
				if (fn.equals(McSvrActivity.m_curMcv)) return ;
				McSvrActivity.PlayMcv(fn);
			}
		}
	}	

	/**
	 * The text must contain "do=KeyEvent" after position 0. Only event 1 is handled, running the
	 * first command whose keycode matches.
	 */
	public boolean onRecvCmd(UDPHelper udp, String remotehost, int port, String cmd) {
		if (cmd.indexOf("do=KeyEvent")>0) {
			int keycode = UDPHelper.getInt(cmd, "key");
			int event = UDPHelper.getInt(cmd, "event");
			sa.ps("d9:recv keyevent key=%d event=%d", keycode, event);
			if (event==1) {
				for(int i=0; i<cfg.cmdfmt.cmdlist.size(); i++) {
					if (cfg.cmdfmt.cmdlist.get(i).keycode == keycode) {
						sa.ps("dokey " +  keycode);
						doCmd(cfg.cmdfmt.cmdlist.get(i));
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true when an mcv was played or an HDMI mode entry matched.
	 */
	boolean doCmd(TCmdItem cmd) {
		if (cmd == null) {
			return false;
		}
		
		sa.ps("do usercmd: " + cmd.scmd);
		
		boolean ret = false;
		if (cmd.scmd.equals(cmd_PlayMcv) && cmd.mcv!=null && cmd.mcv.length()>0) {			
			// With no configured default, each played mcv is also made the default.
			if (cfg.defaultmcv.length()==0) {
				McSvrActivity.SetDefaultMcv(cmd.mcv, 0);
			}
			McSvrActivity.PlayMcv(cmd.mcv);
			ret = true;
		}
		if (cmd.scmd.equals(cmd_SetHdmiInOutMode)) {
			for(int i=0; i<cfg.hdmiin.outmode.size();i++) {
				TUserHdmiInOutMode outmode = cfg.hdmiin.outmode.get(i);
				// The first outmode entry whose mode equals the command's is used. A "loop" entry
				// advances cyclically from the last applied mode, and its result is remembered so
				// the next loop command continues from there.
				if (outmode.mode == cmd.mode) {
					if (outmode.outtype.equals("loop")) {
						TUserHdmiInOutMode outmode1 = findNextHdmiInOutMode(m_lastHdmiInOutMode);
						if (outmode1 != null) {
							m_lastHdmiInOutMode = outmode1.mode;
							McSvrActivity.SetHdminInOutMode(outmode1);
						} else return false;
					} else {
						m_lastHdmiInOutMode = cmd.mode;
						m_lastHdmiInOutMode = outmode.mode;
						McSvrActivity.SetHdminInOutMode(outmode);
					}
					return true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * The mcv name is the prefix plus the decimal value: prefix "clip" and value 7 give "clip7",
	 * and no prefix gives "7".
	 */
	public boolean doCmd1(TCmdItem cmd, int cmd1) {
		if (cmd.scmd.equals(cmd_PlayMcv)) {
			String s;
			if (cmd.mcv != null) s = cmd.mcv + cmd1;
										else s = cmd1 + "";
			if (cfg.defaultmcv.length()==0) {
				
			}
			McSvrActivity.PlayMcv(s);
			return true;
		}
		return false;
	}
	
	static class TUserHdmiIn {
		/**
		 * -1 means no default output mode.
		 */
		int default_outmode = -1;
		ArrayList<TUserHdmiInOutMode> outmode = new ArrayList<TUserHdmiInOutMode>();
	}
	
	static class TUserHdmiInOutMode {
		/**
		 * "loop" marks an entry that cycles through the other entries rather than one with its own
		 * layout.
		 */
		String outtype;
		int mode;
		int alignx, aligny;
		int x1,y1,w,h;		
	}
	
	/**
	 * Linear search by mode. With zero or one entries it returns null even if that entry matches.
	 */
	TUserHdmiInOutMode findHdmiInOutMode(int mode) {
		if (cfg.hdmiin.outmode.size()<=1) return null;
		
		for(int i=0; i<cfg.hdmiin.outmode.size(); i++) {
			TUserHdmiInOutMode m = cfg.hdmiin.outmode.get(i);
			if (m.mode == mode) {
				return m;
			}
		}
		return null;
	}
	
	// -1: 首页
	int m_lastHdmiInOutMode = -1;
			// 循环方式来查找
	TUserHdmiInOutMode findNextHdmiInOutMode(int lastmode) {
		// Finds the entry after lastmode, wrapping around, or the first entry when lastmode is -1.
		// One "loop" entry at the chosen slot is skipped. Example: modes [1, 2, loop 3] with last
		// 2 pick index 2, which is loop, so index 0 (mode 1) is returned. It returns null when
		// lastmode is not found or there are fewer than two entries.
		if (cfg.hdmiin.outmode.size()<=1) return null;

		int i=0;
		for(i=0; i<cfg.hdmiin.outmode.size(); i++) {
			TUserHdmiInOutMode m = cfg.hdmiin.outmode.get(i);
			if (m.mode == lastmode || lastmode==-1) {
				int j = (i+1) % cfg.hdmiin.outmode.size();
				if (lastmode == -1) j = 0;
				if (cfg.hdmiin.outmode.get(j).outtype.equals("loop")) {
					j = (j+1) % cfg.hdmiin.outmode.size();
				}
				return cfg.hdmiin.outmode.get(j);
			}
		}
		return null;
	}
	
	public int getCmdCount() { return cfg.cmdfmt.cmdlist.size(); }

}
