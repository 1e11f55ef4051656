package com.ralroren.mcsvr;

// Nested message classes that write themselves into a byte buffer and read themselves back out,
// using the shared helpers of this class:
//   static int int2bufc(int value, byte[] buf, int offset)
//   static int long2buf(long value, byte[] buf, int offset)
//   static int string2buf(String value, byte[] buf, int offset, int maxLen)
//   public static int buf2int(byte[] buf)
//   public static long buf2long(byte[] buf, int offset)
//   public static int buf2int(byte[] buf, int offset)
//   public static String ubuf2string(byte[] buf, int offset, int maxLen)
public class pt {
	/**
	 * Clamps a declared UTF-16 character count to what is left in buf after offset, at two bytes
	 * per character, so a length read from the wire never drives a read past the end. A negative
	 * count gives 0. Example: buf of 100 bytes, offset 60 and a declared 50 give 20.
	 */
	private static int boundedLen(byte[] buf, int offset, int len) {
		// Integer division truncates toward zero, so an offset one byte past the end still yields
		// 0 here, not -1.
		int avail = (buf.length - offset) / 2;
		if (avail < 0 || len < 0) {
			return 0;
		}
		return len > avail ? avail : len;
	}

	/**
	 * Every getFromBuf below starts at the first field after this header. The offset passed in
	 * must already be past the 8 bytes that CopyToBuf writes here.
	 */
	static class TDataHead {
		/*
		 * (PACKET) DWORD	packetlen==sizeof(PACKET)+datalen; DWORD	cmd;
		 */
		int cmd;
		int len;

		void set(int cmd, int len) {
			this.cmd = cmd;
			this.len = len;
		}

		/**
		 * The length goes out before the command, and peers reading this layout depend on that
		 * order. The int2bufc results are not used here, so offset is advanced by hand, 4 bytes
		 * per field.
		 */
		public int CopyToBuf(byte[] buf, int offset) {
			pt.int2bufc(this.len, buf, offset);
			offset += 4;
			pt.int2bufc(this.cmd, buf, offset);
			offset += 4;
			return offset;
		}

		public static int length() {
			return 8;
		}
	}

	static class TSM_DownloadMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			pt.buf2long(buf, offset);
			offset += 4;
			return offset;
		}

		long size;
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);

			// int2bufc and long2buf return the offset just past what they wrote, so each call
			// chains onto the next.
			offset = pt.int2bufc(tag, buf, offset);
			offset = pt.long2buf(size, buf, offset);
			return offset;
		}

		public int length() {
			// The long takes 8 bytes on the wire, so the message is 20 bytes.
			return TDataHead.length() + 4 + 8;
		}
	}

	static class TCM_DownloadMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			// Reads at most 199 characters but always skips the full 200-character field of 400
			// bytes, so the next field stays aligned whatever the string length.
			this.szMcv = pt.ubuf2string(buf, offset, 200 - 1);
			offset += 200 * 2;
			return offset;
		}

		String szMcv; // byte[200]
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			// string2buf takes the full field width of 200 characters, while getFromBuf reads one
			// character fewer from the same field.
			offset = pt.string2buf(szMcv, aBuf, offset, 200);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 200 * 2;
		}
	}

	static class TCM_DelUserFile {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			// Each string field has a fixed width, so szUserDir always starts 400 bytes after
			// szFileName.
			this.szFileName = pt.ubuf2string(buf, offset, 200 - 1);
			offset += 200 * 2;
			this.szUserDir = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			return offset;
		}

		String szFileName; // byte[200]
		String szUserDir; // byte[100]
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(szFileName, aBuf, offset, 200);
			offset = pt.string2buf(szUserDir, aBuf, offset, 100);
			return offset;
		}

		public int length() {
			// 8 + 4 + 400 + 200 = 612 bytes.
			return TDataHead.length() + 4 + 200 * 2 + 100 * 2;
		}
	}

	static class TCM_SetVideoBox {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.txtfilelen = pt.buf2int(buf, offset);
			offset += 4;
			this.szVideoBoxName = pt.ubuf2string(buf, offset, 40 - 1);
			offset += 40 * 2;
			this.szUserDir = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			// The clamp must come after the two fixed string fields, because it is measured from
			// the offset where the file text starts. The clamped value stays in txtfilelen, so
			// length() and a later CopyToBuf_C use it too.
			this.txtfilelen = boundedLen(buf, offset, txtfilelen);
			this.szUserVideoFile = pt.ubuf2string(buf, offset,
					txtfilelen);
			offset += txtfilelen * 2;
			return offset;
		}

		String szVideoBoxName; // byte[40]
		String szUserVideoFile; // byte[txtfilelen]
		String szUserDir; // byte[100]
		int tag;
		int txtfilelen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(txtfilelen, aBuf, offset);
			offset = pt.string2buf(szVideoBoxName, aBuf, offset, 40);
			offset = pt.string2buf(szUserDir, aBuf, offset, 100);
			// The field is txtfilelen characters wide, the same count written just above, so a
			// reader can find where it ends.
			offset = pt.string2buf(szUserVideoFile, aBuf, offset,
					txtfilelen);
			return offset;
		}

		public int length() {
			// 80 and 200 are the 40- and 100-character fields at two bytes each. With txtfilelen
			// 10 the total is 8 + 8 + 280 + 20 = 316.
			return TDataHead.length() + 4 + 4 + 80 + 200 + txtfilelen * 2;
		}
	}

	static class TSM_CheckMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4;
		}
	}

	static class TCM_CheckMcv {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.szMcv = pt.ubuf2string(buf, offset, 200 - 1);
			offset += 200 * 2;
			return offset;
		}

		String szMcv; // byte[200]
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(szMcv, aBuf, offset, 200);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 200 * 2;
		}
	}

	static class TCM_SetTexts {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = pt.buf2int(buf, offset);
			offset += 4;
			// The clamped count also drives the offset step and length(), so all three agree.
			this.txtlen = boundedLen(buf, offset, txtlen);
			this.szNameAndTxts = pt.ubuf2string(buf, offset, txtlen);
			offset += txtlen * 2;
			return offset;
		}

		String szNameAndTxts; // byte[txtlen]
		int tag;
		int txtlen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(txtlen, aBuf, offset);
			offset = pt.string2buf(szNameAndTxts, aBuf, offset, txtlen);
			return offset;
		}

		public int length() {
			// Example: txtlen 10 gives 8 + 8 + 20 = 36 bytes.
			return TDataHead.length() + 4 + 4 + txtlen * 2;
		}
	}

	static class TCM_SetImageBox {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.txtfilelen = pt.buf2int(buf, offset);
			offset += 4;
			this.szImageBoxName = pt.ubuf2string(buf, offset, 40 - 1);
			offset += 40 * 2;
			this.szUserDir = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			this.txtfilelen = boundedLen(buf, offset, txtfilelen);
			this.szUserImageFile = pt.ubuf2string(buf, offset,
					txtfilelen);
			offset += txtfilelen * 2;
			return offset;
		}

		String szImageBoxName; // byte[40]
		String szUserImageFile; // byte[txtfilelen]
		String szUserDir; // byte[100]
		int tag;
		int txtfilelen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(txtfilelen, aBuf, offset);
			offset = pt.string2buf(szImageBoxName, aBuf, offset, 40);
			offset = pt.string2buf(szUserDir, aBuf, offset, 100);
			offset = pt.string2buf(szUserImageFile, aBuf, offset,
					txtfilelen);
			return offset;
		}

		public int length() {
			// Same layout as TCM_SetVideoBox. With txtfilelen 10 the total is 316 bytes.
			return TDataHead.length() + 4 + 4 + 80 + 200 + txtfilelen * 2;
		}
	}

	/**
	 * 自定义MsgBox
	 */
	static class TCM_MessageBox {

		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.timeout = pt.buf2int(buf, offset);
			offset += 4;
			this.width = pt.buf2int(buf, offset);
			offset += 4;
			this.height = pt.buf2int(buf, offset);
			offset += 4;
			this.fontsize = pt.buf2int(buf, offset);
			offset += 4;
			this.fontcolor = pt.buf2int(buf, offset);
			offset += 4;
			this.fontsize2 = pt.buf2int(buf, offset);
			offset += 4;
			this.fontcolor2 = pt.buf2int(buf, offset);
			offset += 4;
			this.backcolor = pt.buf2int(buf, offset);
			offset += 4;
			this.title = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			this.title2 = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			this.backimg = pt.ubuf2string(buf, offset, 100 - 1);
			offset += 100 * 2;
			/* left/top are optional: read only when the buffer holds them */
			if ((offset + 2 * 4) <= buf.length) {
				this.left = pt.buf2int(buf, offset);
				offset += 4;
				this.top = pt.buf2int(buf, offset);
				offset += 4;
			}
			return offset;
		}

		int timeout;
		int width;
		int height;
		int fontsize;
		int fontcolor;
		int fontsize2;
		int fontcolor2;
		int backcolor;
		String title; // byte[100]
		String title2; // byte[100]
		String backimg; // byte[100]
		int tag;
		TDataHead head = new TDataHead();
		int left;
		int top;

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.int2bufc(timeout, aBuf, offset);
			offset = pt.int2bufc(width, aBuf, offset);
			offset = pt.int2bufc(height, aBuf, offset);
			offset = pt.int2bufc(fontsize, aBuf, offset);
			offset = pt.int2bufc(fontcolor, aBuf, offset);
			offset = pt.int2bufc(fontsize2, aBuf, offset);
			offset = pt.int2bufc(fontcolor2, aBuf, offset);
			offset = pt.int2bufc(backcolor, aBuf, offset);
			offset = pt.string2buf(title, aBuf, offset, 100);
			offset = pt.string2buf(title2, aBuf, offset, 100);
			offset = pt.string2buf(backimg, aBuf, offset, 100);
			offset = pt.int2bufc(left, aBuf, offset);
			offset = pt.int2bufc(top, aBuf, offset);
			return offset;
		}

		public int length() {
			// Nine ints, three 100-character strings and left/top give 8 + 36 + 600 + 8 = 652
			// bytes.
			return TDataHead.length() + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4
					+ 100 * 2 + 100 * 2 + 100 * 2 + 4 + 4;
		}
	}

	static class TCM_GridAddRow {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			this.row = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = boundedLen(buf, offset, txtlen);
			this.txts = pt.ubuf2string(buf, offset, txtlen);
			offset += txtlen * 2;
			return offset;
		}

		int tag;
		int gridid;
		int row;
		int txtlen;
		String txts;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 20 + txtlen * 2;
		}
	}

	static class TCM_GridClear {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		int gridid;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);

			return offset;
		}

		public int length() {
			// Header plus tag and gridid comes to 16 bytes.
			return TDataHead.length() + 4 + 4;
		}
	}

	static class TCM_GridData {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			this.column = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = pt.buf2int(buf, offset);
			offset += 4;
			this.txtlen = boundedLen(buf, offset, txtlen);
			this.txts = pt.ubuf2string(buf, offset, txtlen);
			offset += txtlen * 2;
			return offset;
		}

		int tag;
		int gridid;
		int column;
		int txtlen;
		String txts;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 20 + txtlen * 2;
		}
	}

	static class TCM_GridView {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			this.pageid = pt.buf2int(buf, offset);
			offset += 4;
			this.gridid = pt.buf2int(buf, offset);
			offset += 4;
			this.column = pt.buf2int(buf, offset);
			offset += 4;
			this.namelen = pt.buf2int(buf, offset);
			offset += 4;
			this.namelen = boundedLen(buf, offset, namelen);
			this.namelist = pt.ubuf2string(buf, offset, namelen);
			offset += namelen * 2;
			return offset;
		}

		int tag;

		int pageid;

		int gridid;

		int column;

		int namelen;
		String namelist;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);

			return offset;
		}

		public int length() {
			// 20 covers tag, pageid, gridid, column and namelen, at 4 bytes each.
			return TDataHead.length() + 20 + namelen * 2;
		}
	}

	static class TSM_McvShot {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			this.mcvname = pt.ubuf2string(buf, offset, 40 - 1);
			offset += 40 * 2;

			this.playtime = pt.buf2int(buf, offset);
			offset += 4;
			this.width = pt.buf2int(buf, offset);
			offset += 4;
			this.height = pt.buf2int(buf, offset);
			offset += 4;
			this.fmt = pt.buf2int(buf, offset);
			offset += 4;

			return offset;
		}

		int tag;
		String mcvname; // byte[80]
		int playtime;
		int width;
		int height;
		int fmt;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(tag, aBuf, offset);
			offset = pt.string2buf(mcvname, aBuf, offset, 40);

			offset = pt.int2bufc(playtime, aBuf, offset);

			offset = pt.int2bufc(width, aBuf, offset);
			offset = pt.int2bufc(height, aBuf, offset);
			offset = pt.int2bufc(fmt, aBuf, offset);
			return offset;
		}

		public int length() {
			// 8 + 4 + 80 + 16 = 108 bytes.
			return TDataHead.length() + 4 + 40 * 2 + 4 + 4 + 4 + 4;
		}
	}

	static class TCM_McvShot {
		/**
		 * This message has no tag, so fmt is the first field.
		 */
		public int getFromBuf(byte[] buf, int offset) {

			this.fmt = pt.buf2int(buf, offset);
			offset += 4;

			// Reads up to 12 characters but steps over all 13, that is 26 bytes.
			this.lpid = pt.ubuf2string(buf, offset, 13 - 1);
			offset += 13 * 2;

			return offset;
		}

		int fmt;
		String lpid;

		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] aBuf, int offset) {
			offset = head.CopyToBuf(aBuf, offset);

			offset = pt.int2bufc(fmt, aBuf, offset);
			offset = pt.string2buf(lpid, aBuf, offset, 13);
			return offset;
		}

		public int length() {
			// 8 + 4 + 26 = 38 bytes.
			return TDataHead.length() + 4 + 13 * 2;
		}
	}

	static class TSM_UserCmd {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			// handle is 40 raw bytes copied as they are, not a UTF-16 string. The array made in
			// the constructor must exist before this runs.
			for (int k = 0; k < 40; ++k) {
				this.handle[k] = buf[offset + k];
			}
			offset += 40;

			this.buflen = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		byte[] handle;
		int buflen;
		TDataHead head = new TDataHead();

		public TSM_UserCmd() {
			handle = new byte[40];
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(tag, buf, offset);
			for (int k = 0; k < 40; ++k) {
				buf[offset + k] = this.handle[k];
			}
			offset += 40;
			offset = pt.int2bufc(buflen, buf, offset);
			return offset;
		}

		/**
		 * 8 + 4 + 40 + 4 = 56 bytes. It is static because no field here varies in size.
		 */
		public static int length() {
			return TDataHead.length() + 4 + 40 + 4;
		}

	}

	static class TCM_UserCmd {
		public int getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			// Here handle is a 20-character string, which takes the same 40 bytes as the raw
			// handle in TSM_UserCmd.
			this.handle = pt.ubuf2string(buf, offset, 20 - 1);
			offset += 20 * 2;

			this.buflen = pt.buf2int(buf, offset);
			offset += 4;
			return offset;
		}

		int tag;
		String handle;
		int buflen;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = pt.int2bufc(tag, buf, offset);
			offset = pt.string2buf(handle, buf, offset, 20);

			offset = pt.int2bufc(buflen, buf, offset);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 40 + 4;
		}

	}

	/* TSM_McvTotal 总下载量 命令 */
	static class TSM_McvTotal {
		public void getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;
			// Reads up to 39 characters of the 40-character field; length() counts all 80 bytes.
			this.mess = ubuf2string(buf, offset, 40 - 1);
		}

		int tag;
		String mess; // byte[40]
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);

			offset = string2buf(mess, buf, offset, 40);
			return offset;
		}

		public int length() {
			return TDataHead.length() + 4 + 80;
		}

	}

	static class TCM_McvTotal {

		/**
		 * Returns nothing, so a caller cannot learn where the message ends. The fields take 4 + 22
		 * + 26 + 4 = 56 bytes after the header.
		 */
		public void getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
			offset += 4;

			this.lpid = pt.ubuf2string(buf, offset, 11 - 1);
			offset += 11 * 2;

			this.orderid = pt.ubuf2string(buf, offset, 13 - 1);
			offset += 13 * 2;

			this.playTimeSec = pt.buf2int(buf, offset);
		}

		int tag;
		String lpid; // byte[11]
		String orderid; // byte[13]
		int playTimeSec;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);

			offset = string2buf(lpid, buf, offset, 11);
			offset = string2buf(orderid, buf, offset, 13);

			offset = int2bufc(playTimeSec, buf, offset);
			return offset;
		}

		public int length() {
			// 22 and 26 are the 11- and 13-character string fields at two bytes each, so the total
			// is 64.
			return TDataHead.length() + 4 + 22 + 26 + 4;
		}

	}

	static class TSM_LedLogin {
		public void getFromBuf(byte[] buf, int offset) {
			this.tag = pt.buf2int(buf, offset);
		}

		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);

			return offset;
		}

		public int length() {
			return TDataHead.length() + 4;
		}

	}

}
