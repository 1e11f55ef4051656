/*
 * Keeps the receiver-card layout settings for the network-card mode and syncs them between a
 * key=value text file and a TCardSet. On construction, a missing target file is first seeded from
 * the default file. The file is then read, or, if there is still none, the fields are filled from
 * McSvrActivity's current card set and a new file is written. Writes go through the shared mout
 * stream, so saveMcnetCfg opens it before calling writeint or writestring. createPosList turns a
 * card set into per-card rectangles in chaining order, and the two static methods map mode codes
 * to and from v6k card types 0 to 2.
 */
package com.ralroren.mcsvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.ralroren.mcsvr.pt.TCardSet;

public class RecvCardCfg {
	
	/**
	 * Default file that seeds a per-instance file that does not exist yet.
	 */
	static final String cfg0 = "/data/mcnet.cfg";
	
	/**
	 * Mode codes compared with McSvrActivity.m_mcnetMode; only R_NW, R_KLT and R_AXS have a v6k
	 * card type below.
	 */
	public static final int R_LXY = 1;
	public static final int R_KLT = 2;
	public static final int R_DPD = 3;
	public static final int R_JC  = 5;
	public static final int R_DL  = 6;
	public static final int R_NW  = 4;
	public static final int R_EQ  = 7;
	public static final int R_LD  = 8;
	public static final int R_DM  = 9;
	public static final int R_KSD  = 10;
	public static final int R_AXS = 11;
	
	int cardno;
	int cardwidth;
	int cardheight;
	int xcount;
	int ycount;
	int screenwidth;
	int screenheight;
	
	/**
	 * Copied from TCardSet.isright; in createPosList a value of 0 makes columns run right to left.
	 */
	int isright;	
	// 0上到下，1下到上
	int isdown;	
	/**
	 * Copied from TCardSet.iscrossx; in createPosList 1 chains cards row by row, and any other
	 * value chains them column by column.
	 */
	int iscrossx;	
	// bit 2: 不折返
	int cardtag;	
	// 最大帧率
	int maxfps;
	// 是否DVI接口。0: not dvi,  1:is dvi
	int dvi;
	
	/**
	 * Per-column widths and per-row heights, up to 256 entries each; a first entry of 0 means
	 * uniform card sizes apply and the list is not written.
	 */
	short[] wlist = new short[256];
	short[] hlist = new short[256];
	/**
	 * Open only while saveMcnetCfg runs; writeint and writestring return -1 while it is null.
	 */
	FileOutputStream mout = null;
	
	/**
	 * Whole text of the config file; readint and readstring look keys up in it with '\n' as the
	 * entry separator.
	 */
	String m_cfgstr = "";
	String m_cfgfile;
	
	public RecvCardCfg(String cfgfile) {
		m_cfgfile = cfgfile;
		initcfg();
	}
	
	private void initcfg() {
		// Seeds only when the target is missing, the default exists and the two paths differ, so
		// the default is never copied onto itself.
		if (!McFileUtils.IsExists(m_cfgfile) && McFileUtils.IsExists(cfg0) && !cfg0.equals(m_cfgfile)) {
			// 先从默认文件拷贝一份过去
			McFileUtils.copyFile(cfg0, m_cfgfile);
		}
		if (McFileUtils.IsExists(m_cfgfile)) {
			readMcnetCfg();
			
			sa.prt("read mcnet " + cardno);
			
			// A mismatch is only logged; the values read from the file stay in use.
			if (cardno != McSvrActivity.m_mcnetMode) {
				sa.prt("BAD CARDTYPE cfg=%d mcnet=%d", cardno, McSvrActivity.m_mcnetMode);
			}			
		} else {
			// No file exists, so the settings come from the running card set and the file is
			// created from them.
			loadfromMcsvrConfig();
			saveMcnetCfg();
		}
	}
	
	public String getcfgfile() {
		return m_cfgfile;
	}
	
	int readint(String key) {
		return UDPHelper.getInt(m_cfgstr, key, '\n');
	}
	
	String readstring(String key) {
		return UDPHelper.getValue(m_cfgstr, key, '\n');
	}
	
	// 读取网络版接收卡配置
	public boolean readMcnetCfg() {
		try {
			File cf = new File(m_cfgfile);
			if (!cf.exists())
				return false;
			// The file size is cast to int and used both as the buffer size and as the length for
			// a single read call.
			int len = (int)cf.length();
			FileInputStream fio = new FileInputStream(cf);
			byte[] buf = new byte[len];
			fio.read(buf, 0, len);
			fio.close();
			// Decoded with the platform default charset.
			m_cfgstr = new String(buf);
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Fields change only after the text has loaded; an exception above returns false and
		// leaves them as they were.
		cardno = readint("cardtype");
		cardwidth = readint("cardwidth");
		cardheight = readint("cardheight");
		xcount = readint("xcount");
		ycount = readint("ycount");
		isright = readint("isright");
		isdown = readint("isdown");
		iscrossx = readint("iscrossx");
		cardtag = readint("cardtag");
		maxfps = readint("maxfps");
		screenwidth = readint("screenwidth");
		screenheight = readint("screenheight");
		
		String scw = readstring("wlist");
		String sch = readstring("hlist");
		
		// Splits the comma-separated lists into the 256-entry arrays.
		McSvrActivity.getnumlist(scw, wlist, ',');
		McSvrActivity.getnumlist(sch, hlist, ',');
		
		return true;
	}
	
	/**
	 * Appends one "key=value" line; returns 0 on success, -1 when no stream is open, and -2 on a
	 * write error.
	 */
	int writeint(String key, int v) {
		if (mout == null)
			return -1;
		try {
			mout.write(String.format("%s=%d\n", key, v).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}

	/**
	 * Works like writeint; a null value is written as an empty value, giving for example "wlist=".
	 */
	int writestring(String key, String v) {
		if (mout == null)
			return -1;
		try {
			String nv = v;
			if (v == null)
				nv = "";
			mout.write(String.format("%s=%s\n", key, nv).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}
	
	// 保存网络版接收卡配置
	boolean saveMcnetCfg() {
		try {
			mout = new FileOutputStream(m_cfgfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		if (writeint("cardtype", cardno) != 0) {
			try {
				mout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		writeint("cardwidth", cardwidth);
		writeint("cardheight", cardheight);
		writeint("xcount", xcount);
		writeint("ycount", ycount);
		writeint("isright", isright);
		writeint("isdown", isdown);
		writeint("iscrossx", iscrossx);
		writeint("cardtag", cardtag);
		writeint("maxfps", maxfps);
		writeint("screenwidth", screenwidth);
		writeint("screenheight", screenheight);
		writeint("dvi", dvi);
		
		// Each entry is followed by a comma, so xcount 3 with widths 64, 96, 64 writes
		// "wlist=64,96,64,".
		if (wlist[0] != 0) {
			StringBuilder sb = new StringBuilder(1536);
			for (int i = 0; i < xcount; ++i) {
				sb.append(wlist[i]);
				sb.append(',');
			}
			writestring("wlist", sb.toString());
		}
		if (hlist[0] != 0) {
			StringBuilder sb = new StringBuilder(1536);
			sb.setLength(0);
			for (int i = 0; i < ycount; ++i) {
				sb.append(hlist[i]);
				sb.append(',');
			}
			writestring("hlist", sb.toString());
		}

		
		try {
			mout.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	// 从MCSVR配置中，读取网络版接收卡配置
	public void loadfromMcsvrConfig() {
		McSvrActivity.m_cardset.cardtype = McSvrActivity.m_mcnetMode;
		loadfromMcsvrConfig(McSvrActivity.m_cardset);
	}
	
	// 从MCSVR配置中，读取网络版接收卡配置
	public void loadfromMcsvrConfig(TCardSet cs) {
		cardno = cs.cardtype;
		cardwidth = cs.cardwidth;
		cardheight = cs.cardheight;
		xcount = cs.xcount;
		ycount = cs.ycount;
		isright = cs.isright;
		isdown = cs.isdown;
		iscrossx = cs.iscrossx;
		maxfps = cs.maxfps;
		
		// The network-mode screen size is preferred; the configured size is used when that width
		// is 0.
		if (McSvrActivity.m_mcnetWidth != 0) {
			screenwidth = McSvrActivity.m_mcnetWidth;
			screenheight = McSvrActivity.m_mcnetHeight;
		} else {
			screenwidth = McSvrActivity.m_config_width;
			screenheight = McSvrActivity.m_config_height;			
		}
		cardtag = cs.cardtag;
		// dvi is 1 only for card type 0.
		dvi = cs.cardtype == 0 ? 1 : 0;
		
		int i;
		
		// The lists are zeroed first, so entries past the new card set's list length end up 0.
		for (i = 0; i < wlist.length; ++i) {
			wlist[i] = 0;
		}
		if (cs.wlist != null) {
			for (i = 0; i < cs.wlist.length; ++i) {
				wlist[i] = cs.wlist[i];
			}			
		}
		for (i = 0; i < hlist.length; ++i) {
			hlist[i] = 0;
		}
		if (cs.hlist != null) {
			for (i = 0; i < cs.hlist.length; ++i) {
				hlist[i] = cs.hlist[i];
			}
		}
	}
	
	// 保存网络版接收卡配置到文件
	public void saveMcnetCfg(TCardSet cs) {
		loadfromMcsvrConfig(cs);
		saveMcnetCfg();
	}
	
	// 设置变化后，重新读取网络版接收卡配置
	public void refreshSetting() {
		loadfromMcsvrConfig();
		saveMcnetCfg();
	}
	
	/**
	 * Returns x, y, width and height for each of the xcount*ycount cards, flattened in chaining
	 * order. Returns null when xcount or cardwidth is 0.
	 */
	public int[] createPosList(TCardSet cs) {
		if (cs.xcount == 0 || cs.cardwidth == 0)
			return null;
		
		boolean isquan = (cs.cardtag & 4)!=0;
		int x, y, rx, ry;
		// These arrays hold edge coordinates: entry i is where column i starts, and entry xcount
		// is the total width. With cardwidth 128, xcount 3 and no width list, the edges are 0,
		// 128, 256, 384. With a width list of 64, 96, 64 they are 0, 64, 160, 224.
		int[] wlist = new int[cs.xcount + 1];
		int[] hlist = new int[cs.ycount + 1];
		
		if (cs.wlist[0] == 0) {
			for (x = 0; x <= cs.xcount; ++x)
				wlist[x] = cs.cardwidth * x;
		} else {
			int ptx = 0;
			for (x = 0; x < cs.xcount; ++x) {
				wlist[x] = ptx;
				ptx += cs.wlist[x];
			}
			wlist[cs.xcount] = ptx;
		}
		if (cs.hlist[0] == 0) {
			for (y = 0; y <= cs.ycount; ++y)
				hlist[y] = cs.cardheight * y;
		} else {
			int pty = 0;
			for (y = 0; y < cs.ycount; ++y) {
				hlist[y] = pty;
				pty += cs.hlist[y];
			}
			hlist[cs.ycount] = pty;
		}
		
		//x,y,width,height,  4 items
		int[] lst = new int[cs.ycount * cs.xcount * 4];
		int instep = 0;
		
		// isdown 1 starts from the bottom row, and isright 0 starts from the rightmost column.
		boolean isbus = (cs.isdown==1);
		boolean isRToL = (cs.isright==0);
		
		// Chains cards row by row, and unless cardtag bit 2 is set the x direction flips after
		// each row. For example, xcount 2, ycount 2, isright 1 and isdown 0 give the column,row
		// order (0,0), (1,0), (1,1), (0,1).
		if (cs.iscrossx == 1) {
			for (y = 0; y < cs.ycount; ++y) {
				ry = isbus ? cs.ycount-y-1 : y;
				for (x = 0; x < cs.xcount; ++x) {
					rx = isRToL ? cs.xcount-x-1 : x;
					lst[instep++] = wlist[rx];
					lst[instep++] = hlist[ry];
					lst[instep++] = wlist[rx+1]-wlist[rx];
					lst[instep++] = hlist[ry+1]-hlist[ry];
				}
				if (!isquan)
					isRToL = !isRToL;
			}
		} else {
			// Chains cards column by column, and unless cardtag bit 2 is set the y direction flips
			// after each column.
			for (x = 0; x < cs.xcount; ++x) {
				rx = isRToL ? cs.xcount-x-1 : x;
				for (y = 0; y < cs.ycount; ++y) {
					ry = isbus ? cs.ycount-y-1 : y;
					lst[instep++] = wlist[rx];
					lst[instep++] = hlist[ry];
					lst[instep++] = wlist[rx+1]-wlist[rx];
					lst[instep++] = hlist[ry+1]-hlist[ry];
				}
				if (!isquan)
					isbus = !isbus;
			}
		}
		
		return lst;
	}
	
	/**
	 * Maps a mode code to v6k card type 0, 1 or 2; any other mode is logged and returns -1.
	 */
	public static int getCardTypeV6k(int mcnetMode) {
		int ct = -1;
		switch (mcnetMode) {
		case R_NW: ct = 0; break;
		case R_KLT: ct = 1; break;
		case R_AXS: ct = 2; break;
		default:
			sa.ps("BAD v6k cardtype. mcnetmode=" + mcnetMode);
			break;
		}
		return ct;
	}
	
	
	/**
	 * Reverse of getCardTypeV6k; an unknown type returns 0, which matches none of the mode
	 * constants.
	 */
	public static int getMcnetModeV6k(int cardtype) {
		switch (cardtype) {
		case 0: return R_NW;
		case 1: return R_KLT;
		case 2: return R_AXS;
		}
		return 0;
	}
}
