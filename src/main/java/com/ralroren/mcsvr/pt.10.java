package com.ralroren.mcsvr;

public class pt {

	static class TDataHead
	{
		int cmd;
		int len;
		/**
		 * The header is 8 bytes, with len written before cmd; every message's CopyToBuf_C starts
		 * with it.
		 */
		public int CopyToBuf(byte buf[], int offset)
		{
			int2bufc(len, buf, offset);
			int2bufc(cmd, buf, offset + 4);
			return offset + 8;
		}
		void set(int cmd, int len)
		{
			this.cmd = cmd;
			this.len = len;
		}
		static public int length()
		{
			int n = 4;  // len
			n += 4;     // cmd
			return n;
		}
	}
	static class TSM_TestNet
	{
		TDataHead head = new TDataHead();
		int tag; 
		/**
		 * Returns -1 when buf is under 16 bytes; otherwise returns the offset just past the tag.
		 */
		public int CopyToBuf_C(byte buf[], int offset, String szName)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length()
		{
			int n = head.length();
			n += 4;
			return n;
		}
	}
	static class TSM_LedConfig
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		short []state = new short[40];
		/**
		 * The handle arguments are written in place of the handle fields. The message is 8 header
		 * bytes plus three ints, 20 bytes.
		 */
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			return offset;
		}

		public int length()
		{
			int n = head.length();
			n += 3*4;
			return n;
		}
	}
	static class TCM_LedConfig
	{
		TDataHead head;
		int tag, handle, handle2;
		TLedConfig config;
	}
	static class TCM_GetLedConfig
	{
		TDataHead head;
		int tag, handle, handle2;
	}
	static class TSM_GetLedConfig
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		TLedConfig config = new TLedConfig();
		short state[] = new short[40];
		/**
		 * The 20-byte prefix is followed by the LED config block, so length() is 20 + 1288 = 1308.
		 */
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			offset = this.config.CopyToBuf_C(buf, offset);
			return offset;
		}
		public int length()
		{
			int n = head.length();
			n += 3*4;
			n += this.config.length();
			return n;
		}
	}
	static class TLedConfig
	{
		String LedName;
		String SSID;
		String SvrAddr;
		int SvrPort;
		int WorkMode;
		String appwd;
		String apssid;
		short dazhe;
		String dns1;
		String dns2;
		int ethmode;
		float fontscale;
		String gateway;
		String ipmask;
		int is_setOpenAP;
		int mask;
		int mcnetHeight;
		int mcnetMode;
		int mcnetWidth;
		int mcvheight;
		int mcvwidth;
		int netmode;
		int openAP;
		String ppid;
		int ppport;
		String pppwd;
		String ppsvr;
		int ret1;
		short saomiao;
		int screenheight;
		int screenwidth;
		String staticIP;
		int tag1;
		int ver;
		String wifiPwd;
		String wifiType;
		short wrapcount;
		short wrapheight;
		short wrapwidth;
		short wrapwidth2;
		short wrapwidth3;
		short wrapwidth4;
		short wrapwidth5;
		short wrapwidth6;
		short wrapwidth7;
		short wrapwidth8;
		short wrapwidthEx[] = new short[8];

		/**
		 * This is true when any bit of flag is also set in mask.
		 */
		public boolean IsSet(int flag)
		{
			return (flag & mask) != 0;
		}
		public boolean isMcnetSize()
		{
			return (tag1 & 0x4000) != 0;
		}
		public boolean isTag(int bit)
		{
			return ((1 << bit) & tag1) != 0;
		}
		/**
		 * This writes the same sequence LoadFromBuf reads, including ret1 and every trailing
		 * section, unconditionally.
		 */
		public int CopyToBuf_C(byte buf[], int offset)
		{
			offset = pt.string2buf(this.SSID, buf, offset, 40);
			offset = pt.string2buf(this.wifiPwd, buf, offset, 40);
			offset = pt.string2buf(this.wifiType, buf, offset, 20);
			offset = pt.float2bufc(this.fontscale, buf, offset);
			offset = pt.string2buf(this.SvrAddr, buf, offset, 200);
			offset = pt.int2bufc(this.SvrPort, buf, offset);
			offset = pt.int2bufc(this.WorkMode, buf, offset);
			offset = pt.string2buf(this.LedName, buf, offset, 100);
			offset = pt.int2bufc(this.openAP, buf, offset);
			offset = pt.int2bufc(this.is_setOpenAP, buf, offset);
			offset = pt.int2bufc(this.screenwidth, buf, offset);
			offset = pt.int2bufc(this.screenheight, buf, offset);
			offset = pt.int2bufc(this.netmode, buf, offset);
			offset = pt.int2bufc(this.ver, buf, offset);
			offset = pt.int2bufc(this.ethmode, buf, offset);
			offset = pt.string2bufc(this.staticIP, buf, offset, 20);
			offset = pt.string2bufc(this.gateway, buf, offset, 20);
			offset = pt.int2bufc(this.mcnetMode, buf, offset);
			offset = pt.int2bufc(this.mask, buf, offset);
			offset = pt.int2bufc(this.ret1, buf, offset);
			offset = pt.int2bufc(this.tag1, buf, offset);
			offset = pt.short2bufc(this.wrapwidth, buf, offset);
			offset = pt.short2bufc(this.wrapwidth2, buf, offset);
			offset = pt.short2bufc(this.wrapwidth3, buf, offset);
			offset = pt.short2bufc(this.wrapwidth4, buf, offset);
			offset = pt.short2bufc(this.wrapheight, buf, offset);
			offset = pt.short2bufc(this.wrapwidth5, buf, offset);
			offset = pt.short2bufc(this.wrapwidth6, buf, offset);
			offset = pt.short2bufc(this.wrapwidth7, buf, offset);
			offset = pt.short2bufc(this.wrapwidth8, buf, offset);
			offset = pt.short2bufc(this.wrapcount, buf, offset);
			offset = pt.string2buf(this.ppid, buf, offset, 30);
			offset = pt.string2buf(this.pppwd, buf, offset, 20);
			offset = pt.string2buf(this.ppsvr, buf, offset, 60);
			offset = pt.int2bufc(this.ppport, buf, offset);
			offset = pt.string2bufc(this.apssid, buf, offset, 20);
			offset = pt.string2bufc(this.appwd, buf, offset, 20);
			offset = pt.string2bufc(this.ipmask, buf, offset, 20);
			offset = pt.string2bufc(this.dns1, buf, offset, 20);
			offset = pt.string2bufc(this.dns2, buf, offset, 20);
			offset = pt.int2bufc(this.mcnetWidth, buf, offset);
			offset = pt.int2bufc(this.mcnetHeight, buf, offset);
			for (int i = 0; i < 8; i++)
			{
				offset = pt.short2bufc(this.wrapwidthEx[i], buf, offset);
			}
			offset = pt.int2bufc(this.mcvwidth, buf, offset);
			offset = pt.int2bufc(this.mcvheight, buf, offset);
			offset = pt.short2bufc(this.dazhe, buf, offset);
			offset = pt.short2bufc(this.saomiao, buf, offset);
			return offset;
		}
		public int LoadFromBuf(byte buf[], int offset, int size)
		{
			int pos = offset;
			// Each ubuf2string field takes two bytes per character, so a 40-character SSID
			// advances pos by 80; cbuf2string fields advance by their character count (20 gives
			// 20). This step order and these widths must match CopyToBuf_C field for field.
			this.SSID = pt.ubuf2string(buf, pos, 40);        pos += 80;
			this.wifiPwd = pt.ubuf2string(buf, pos, 40);     pos += 80;
			this.wifiType = pt.ubuf2string(buf, pos, 20);    pos += 40;
			this.fontscale = pt.buf2float(buf, pos);         pos += 4;
			this.SvrAddr = pt.ubuf2string(buf, pos, 200);    pos += 400;
			this.SvrPort = pt.buf2int(buf, pos);             pos += 4;
			this.WorkMode = pt.buf2int(buf, pos);            pos += 4;
			this.LedName = pt.ubuf2string(buf, pos, 100);    pos += 200;
			this.openAP = pt.buf2int(buf, pos);              pos += 4;
			this.is_setOpenAP = pt.buf2int(buf, pos);        pos += 4;
			this.screenwidth = pt.buf2int(buf, pos);         pos += 4;
			this.screenheight = pt.buf2int(buf, pos);        pos += 4;
			this.netmode = pt.buf2int(buf, pos);             pos += 4;
			this.ver = pt.buf2int(buf, pos);                 pos += 4;
			this.ethmode = pt.buf2int(buf, pos);             pos += 4;
			this.staticIP = pt.cbuf2string(buf, pos, 20);    pos += 20;
			this.gateway = pt.cbuf2string(buf, pos, 20);     pos += 20;
			this.mcnetMode = pt.buf2int(buf, pos);           pos += 4;
			this.mask = pt.buf2int(buf, pos);                pos += 4;
			// The slot is still skipped so the fields after it stay at their offsets.
			pos += 4;  // ret1 is not loaded
			this.tag1 = pt.buf2int(buf, pos);                pos += 4;
			this.wrapwidth = pt.buf2short(buf, pos);         pos += 2;
			this.wrapwidth2 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth3 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth4 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapheight = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth5 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth6 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth7 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapwidth8 = pt.buf2short(buf, pos);        pos += 2;
			this.wrapcount = pt.buf2short(buf, pos);         pos += 2;
			// trailing sections are read only while still inside the given size
			this.ppid = "";
			this.pppwd = "";
			this.ppsvr = "";
			this.ppport = 0;
			if (pos - offset < size)
			{
				this.ppid = pt.ubuf2string(buf, pos, 30);    pos += 60;
				this.pppwd = pt.ubuf2string(buf, pos, 20);   pos += 40;
			}
			if (pos - offset < size)
			{
				this.ppsvr = pt.ubuf2string(buf, pos, 60);   pos += 120;
				this.ppport = pt.buf2int(buf, pos);          pos += 4;
			}
			this.apssid = "";
			this.appwd = "";
			if (pos - offset < size)
			{
				this.apssid = pt.cbuf2string(buf, pos, 20);  pos += 20;
				this.appwd = pt.cbuf2string(buf, pos, 20);   pos += 20;
			}
			this.ipmask = "";
			if (pos - offset < size)
			{
				this.ipmask = pt.cbuf2string(buf, pos, 20);  pos += 20;
			}
			this.dns1 = "";
			if (pos - offset < size)
			{
				this.dns1 = pt.cbuf2string(buf, pos, 20);    pos += 20;
			}
			this.dns2 = "";
			if (pos - offset < size)
			{
				this.dns2 = pt.cbuf2string(buf, pos, 20);    pos += 20;
			}
			// From here on every section advances pos by its full width whether or not it is read,
			// so the returned position depends only on size and not on the flags. Flag bit 14
			// (0x4000) gates the mcnet size; when it is clear, mcnetWidth and mcnetHeight keep
			// their previous values.
			if (isMcnetSize())
			{
				this.mcnetWidth = pt.buf2int(buf, pos);      pos += 4;
				this.mcnetHeight = pt.buf2int(buf, pos);     pos += 4;
			}
			else
				pos += 8;
			// The extra widths are read only when wrapcount exceeds 8, and are zeroed otherwise;
			// 16 bytes are consumed either way.
			if (this.wrapcount > 8)
			{
				for (int i = 0; i < 8; i++)
				{
					this.wrapwidthEx[i] = pt.buf2short(buf, pos);
					pos += 2;
				}
			}
			else
			{
				for (int i = 0; i < 8; i++)
					this.wrapwidthEx[i] = 0;
				pos += 16;
			}
			// Bit 21 of tag1 gates mcvwidth and mcvheight; bit 22 gates the next pair.
			if ((this.tag1 & 0x200000) != 0)
			{
				this.mcvwidth = pt.buf2int(buf, pos);        pos += 4;
				this.mcvheight = pt.buf2int(buf, pos);       pos += 4;
			}
			else
				pos += 8;
			if (isTag(22))
			{
				this.dazhe = pt.buf2short(buf, pos);         pos += 2;
				this.saomiao = pt.buf2short(buf, pos);       pos += 2;
			}
			else
				pos += 4;
			return pos;
		}
		/**
		 * With wrapcount 3 the mode is 2. With wrapcount 0 it comes from bits 11-12 of tag1 plus
		 * bit 8, so bits 11 and 8 set give 1 + 1 = 2.
		 */
		int getWrapMode()
		{
			int mode = this.wrapcount;
			if (mode > 0)
				mode--;
			else
				mode = ((tag1 >> 11) & 3) + ((tag1 >> 8) & 1);
			return mode;
		}
		/**
		 * When wrapped, the width is the sum of the eight wrap widths, or 0 if the first one is
		 * not positive.
		 */
		int getScreenWidth()
		{
			int wrapMode = getWrapMode();
			int w;
			if (wrapMode > 0)
			{
				if (wrapwidth > 0)
					w = wrapwidth + wrapwidth2 + wrapwidth3 + wrapwidth4 + wrapwidth5 + wrapwidth6 + wrapwidth7
							+ wrapwidth8;
				else
					w = 0;
			}
			else
				w = screenwidth;
			return w;
		}
		/**
		 * Integer division by the number of rows: 96 high at mode 2 gives 32.
		 */
		int getScreenHeight()
		{
			int wrapMode = getWrapMode();
			int h;
			if (wrapMode > 0)
				h = screenheight / (wrapMode + 1);
			else
				h = screenheight;
			return h;
		}
		/**
		 * This is a constant, not a sum of the fields; the sections LoadFromBuf walks add up to
		 * 1276 bytes, so layout changes must update it by hand.
		 */
		public int length()
		{
			return 1288;
		}
	}
	static class TSM_CardSet
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		short state[] = new short[40];
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			return offset;
		}
		public int length()
		{
			int n = head.length();
			n += 3*4;
			return n;
		}
	}
	static class TCM_CardSet
	{
		TDataHead head;
		int tag, handle, handle2;
		TCardSet config;
	}
	static class TSM_GetCardSet
	{
		TDataHead head = new TDataHead();
		int tag, handle, handle2;
		TCardSet config = new TCardSet();
		short state[] = new short[40];
		/**
		 * The 20-byte prefix is followed by the card set, 20 + 1072 = 1092 bytes.
		 */
		public int CopyToBuf_C(byte buf[], int offset, int handle, int handle2)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(handle, buf, offset);
			offset = pt.int2bufc(handle2, buf, offset);
			offset = this.config.CopyToBuf_C(buf, offset);
			return offset;
		}
		public int length()
		{
			int n = head.length();
			n += 3*4;
			n += this.config.length();
			return n;
		}
	}

	static class TCM_SetTime
	{
		TDataHead head;
		int tag;
		char szTime[], szTimezone[];
	}
	static class TCM_SetPwd
	{
		TDataHead head;
		int tag;
		short szUsr[], szPwd[];
	}
	static class TCM_ChkPwd
	{
		TDataHead head;
		int tag;
		short szPwd[], szUsr[];
	}
	static class TCM_VideoNetData
	{
		TDataHead head = new TDataHead();
		int tag, no, datalen;
		char data[];
	};
	static class TCM_VideoNetCmd
	{
		TDataHead head = new TDataHead();
		int cmd, tag, n1, n2,n3, n4;
		short res[];
	};
	static class TCM_HdmiIn
	{
		TDataHead head = new TDataHead();
		int cmd, tag, n1, n2,n3, n4;
		short res[];
	};
	static class TSM_VideoNetCmd
	{
		TDataHead head = new TDataHead();
		int cmd, tag, n1, n2,n3, n4;
		short res[] = new short[100]; 
		/**
		 * nic is written as 100 characters, which length() counts as 200 bytes: 8 + 24 + 200 =
		 * 232.
		 */
		public int CopyToBuf_C(byte buf[], int offset, String nic)
		{
			if (buf.length < 16)
				return -1;
			offset = this.head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(this.cmd, buf, offset);
			offset = pt.int2bufc(this.tag, buf, offset);
			offset = pt.int2bufc(this.n1, buf, offset);
			offset = pt.int2bufc(this.n2, buf, offset);
			offset = pt.int2bufc(this.n3, buf, offset);
			offset = pt.int2bufc(this.n4, buf, offset);
			offset = pt.string2buf(nic, buf, offset, 100);
			return offset;
		}
		public int length()
		{
			int n = this.head.length();
			n += 24;
			n += 200;
			return n;
		}
	}
	static class TCardSet
	{
		public int cardtype, cardwidth, cardheight;
		public int xcount, ycount;
		public int isright, isdown;     // 是否往 右/下? 
		public int iscrossx;
		public int cardtag;
		public int maxfps;
		public int tag, port;
		public short [] hlist = new short [16*16], wlist = new short [16*16];
		/**
		 * This copies the size, layout and table fields plus port; the table loops assume both
		 * objects hold 256-entry lists.
		 */
		public void assign(TCardSet other)
		{
			cardtype = other.cardtype; 
			cardwidth = other.cardwidth;
			cardheight = other.cardheight;
			xcount = other.xcount;
			ycount = other.ycount;
			isright = other.isright;
			isdown = other.isdown;
			iscrossx = other.iscrossx;
			cardtag = other.cardtag;
			maxfps = other.maxfps;
			for (int i = 0; i < 16*16; i++)
			{
				this.wlist[i] = other.wlist[i];
				this.hlist[i] = other.hlist[i];
			}
			this.port = other.port;
		}
		/**
		 * Bit 0 of tag.
		 */
		public boolean isPort() 
		{
			int kSPort = 0x01;
			return (tag & kSPort) != 0;
		}
		public int CopyToBuf_C(byte buf[], int offset)
		{
			offset = pt.int2bufc(this.cardtype, buf, offset);  
			offset = pt.int2bufc(this.cardwidth, buf, offset); 
			offset = pt.int2bufc(this.cardheight, buf, offset);  
			offset = pt.int2bufc(this.xcount, buf, offset);  
			offset = pt.int2bufc(this.ycount, buf, offset);  
			offset = pt.int2bufc(this.isright, buf, offset);        
			offset = pt.int2bufc(this.isdown, buf, offset);          
			offset = pt.int2bufc(this.iscrossx, buf, offset);        
			offset = pt.int2bufc(this.cardtag, buf, offset);         
			offset = pt.int2bufc(this.maxfps, buf, offset);          
			offset = pt.int2bufc(this.tag, buf, offset);               
			offset = pt.int2bufc(this.port, buf, offset);              
			offset = pt.shortArray2bufc(this.wlist, 0, 16*16, buf, offset);
			offset = pt.shortArray2bufc(this.hlist, 0, 16*16, buf, offset);
			return offset;
		}
		public int LoadFromBuf(byte buf[], int offset)
		{
			this.cardtype = pt.buf2int(buf, offset);  offset += 4;
			this.cardwidth = pt.buf2int(buf, offset); offset += 4;
			this.cardheight = pt.buf2int(buf, offset);  offset += 4;
			this.xcount = pt.buf2int(buf, offset);  offset += 4;
			this.ycount = pt.buf2int(buf, offset);  offset += 4;
			this.isright = pt.buf2int(buf, offset);        offset += 4;
			this.isdown = pt.buf2int(buf, offset);          offset += 4;
			this.iscrossx = pt.buf2int(buf, offset);        offset += 4;
			this.cardtag = pt.buf2int(buf, offset);         offset += 4;
			this.maxfps = pt.buf2int(buf, offset);          offset += 4;
			this.tag = pt.buf2int(buf, offset);             offset += 4;
			this.port = pt.buf2int(buf, offset);            offset += 4;
			// Each 16*16 short table is 512 bytes. It is read only while more than four bytes
			// remain after offset. The second 512 is added even when hlist was not read, so the
			// return covers the whole block.
			if (offset + 4 < buf.length)
			{
				pt.buf2shortArray(buf, offset, this.wlist, 16*16);
				offset += 512;
				if (offset + 4 < buf.length)
				{
					pt.buf2shortArray(buf, offset, this.hlist, 16*16);
				}
				offset += 512;
			}
			return offset;
		}
		/**
		 * 12 ints of 4 bytes plus two 512-byte tables is 1072.
		 */
		public int length()
		{
			int n = 12*4;
			n += 512+512;
			return n;
		}
	};
	static class TCM_GetCardSet
	{
		TDataHead head;
		int tag, handle, handle2;
	}
	static class TCM_Debug
	{
		TDataHead head = new TDataHead();
		int tag;
		short cmd[];
	}
	static class TCM_UpdateMC100
	{
		TDataHead head = new TDataHead();
		int tag;
		short szName[];
	}
}
