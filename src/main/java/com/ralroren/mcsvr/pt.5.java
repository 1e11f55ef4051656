package com.ralroren.mcsvr;

/**
 * Each message writes an 8-byte head and then its body into a byte array the caller supplies, and
 * returns the offset just past what it wrote. None of these methods checks that buf is long
 * enough, so size it from length().
 */
public class pt {

	// 为了表示一段二进制数组中某个二进制数据的类型和数据长度，需将cmd和长度放在该数据的头来实现,该节即表示此结构
	static class TDataHead {
		// 此cmd为通讯类型
		int cmd;
		// 其为数据长度
		int len;

		/**
		 * Only stores the two values. The caller chooses len, and no length() computes it here.
		 */
		void set(int cmd, int len) {
			this.cmd = cmd;
			this.len = len;
		}

		/**
		 * Writes len before cmd, the reverse of the field order. A reader takes the length from
		 * the first four bytes and the command from the next four. Returns offset + 8.
		 */
		public int CopyToBuf(byte[] buf, int offset) {
			int2bufc(this.len, buf, offset);
			int2bufc(this.cmd, buf, offset + 4);
			return offset + 8;
		}

		/**
		 * Always 8 bytes, made of two 4-byte ints. Every length() below adds it to its body size.
		 */
		public static int length() {
			return 8;
		}
	}

	// 此结构为获取下一条数据所需的通讯结构
	static class TCM_NextData {
		int tag; // 对象TAG
		TDataHead head;

		public TCM_NextData() {
			head = new TDataHead();
		}

		/**
		 * Writes head.cmd and head.len as they stand. Nothing here fills them from length(), so
		 * set the head before calling this.
		 */
		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);
			return offset;
		}

		/**
		 * Counts the head as well as the body: 4 + 8 = 12 bytes.
		 */
		public int length() {
			return 4 + TDataHead.length();
		}

		/**
		 * Starts at the tag and does not read the head, so nReadBytes must already point past
		 * those 8 bytes. Returns the offset just after the last field, so reads can be chained.
		 */
		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_GetMcvWin用以获取窗口的配置数据
	static class TCM_GetMcvWin {
		int tag;
		int winno; // 窗口号
		TDataHead head;

		public TCM_GetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);
			offset = int2bufc(winno, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_GetMcvWin用以获取窗口的配置数据
	static class TSM_GetMcvWin {
		int tag;
		int winno; // 窗口号
		String szMcv;
		TDataHead head;

		public TSM_GetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(tag, buf, offset);
			offset = int2bufc(winno, buf, offset);
			// The string takes a fixed slot of 200 two-byte units (400 bytes), whatever its actual
			// length.
			offset = string2buf(szMcv, buf, offset, 200);
			return offset;
		}

		/**
		 * 4 + 8 + 4 + 400 = 416 bytes.
		 */
		public int length() {
			return 4 + TDataHead.length() + 4 + 200 * 2;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// The read is given 199, but the cursor still moves by the full 400 bytes. The next
			// field's position therefore never depends on the string's content.
			this.szMcv = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;

			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_SetMcvWin用以设置窗口的配置数据.
	static class TCM_SetMcvWin {
		int tag;
		int winno; // 窗口号
		String szMcv;
		TDataHead head;

		public TCM_SetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.winno, buf, offset);
			offset = string2buf(this.szMcv, buf, offset, 200);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 + 200 * 2;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.szMcv = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;

			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_SetMcvWin用以设置窗口的配置数据.
	static class TSM_SetMcvWin {
		int tag;
		int winno; // 窗口号
		TDataHead head;

		public TSM_SetMcvWin() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.winno, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.winno = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TCM_DownloadFile用以获取下载文件服务
	static class TSM_DownloadFile {
		int tag;
		String szFile;
		long size;
		String destfile;
		TDataHead head;

		public TSM_DownloadFile() {
			head = new TDataHead();
		}

		/**
		 * The field order differs from TCM_DownloadFile. Here szFile comes before an 8-byte size;
		 * there a 4-byte filetype comes before szFile. Keep this write order in step with
		 * getFromBuf below.
		 */
		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = string2buf(szFile, buf, offset, 200);
			offset = long2buf(this.size, buf, offset);
			offset = string2buf(this.destfile, buf, offset, 200);
			return offset;
		}

		/**
		 * 4 + 8 + 400 + 8 + 400 = 820 bytes.
		 */
		public int length() {
			return 4 + TDataHead.length() + 200 * 2 + 8 + 200 * 2;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.szFile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;
			this.size = buf2long(buf, nReadBytes);
			nReadBytes += 8;
			this.destfile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 200 * 2;

			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TSM_DownloadFile用以获取下载文件服务
	static class TCM_DownloadFile {
		int tag;
		String szFile;
		int filetype;
		String destfile;
		TDataHead head;

		public TCM_DownloadFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.filetype, buf, offset);
			offset = string2buf(this.szFile, buf, offset, 200);
			offset = string2buf(this.destfile, buf, offset, 200);
			return offset;
		}

		/**
		 * 4 + 8 + 4 + 400 + 400 = 816 bytes. Each 400 is the same 200-unit string slot, written
		 * here as bytes.
		 */
		public int length() {
			return 4 + TDataHead.length() + 4 + 400 + 400;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.filetype = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// Reads filetype before szFile, in the same order that CopyToBuf_C writes them.
			this.szFile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 400;
			this.destfile = ubuf2string(buf, nReadBytes, 199);
			nReadBytes += 400;
			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TCM_DownFile用以获取下载文件服务.
	static class TSM_DownFile {
		int tag;
		String srcfile;
		String destfile;
		int res1;
		int res2;
		int res3;
		int res4;
		TDataHead head;

		public TSM_DownFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			// These strings use a 100-unit slot (200 bytes), not the 200-unit slot of the other
			// file messages.
			offset = string2buf(this.srcfile, buf, offset, 100);
			offset = string2buf(this.destfile, buf, offset, 100);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 100 * 2 * 2 + 4 * 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// The read limit here is 100, the full slot, not one less as in the 200-unit messages.
			this.srcfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			this.destfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			return nReadBytes;
		}
	}

	// 此结构为下载文件所需的通讯结构
	// 和TSM_DownFile用以获取下载文件服务.
	static class TCM_DownFile {
		int tag;
		String srcfile;
		String destfile;
		int res1;
		int res2;
		int res3;
		int res4;
		TDataHead head;

		public TCM_DownFile() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = string2buf(this.srcfile, buf, offset, 100);
			offset = string2buf(this.destfile, buf, offset, 100);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 100 * 2 * 2 + 4 * 4;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.srcfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			this.destfile = ubuf2string(buf, nReadBytes, 100);
			nReadBytes += 100 * 2;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_GetRotSet用以获取窗口的配置数据.
	static class TCM_GetRotSet {
		int tag;
		TDataHead head;

		public TCM_GetRotSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_GetRotSet用以获取窗口的配置数据.
	static class TSM_GetRotSet {
		int tag;
		TRotSet set;
		TDataHead head;

		public TSM_GetRotSet() {
			head = new TDataHead();
			set = new TRotSet();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = set.CopyToBuf_C(buf, offset);
			return offset;
		}

		public int length() {
			// 4 + 8 + 56 = 68 bytes.
			return 4 + TDataHead.length() + set.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// Reading continues straight from the tag into the embedded TRotSet, which returns the
			// cursor past its 56 bytes.
			nReadBytes = set.getFromBuf(buf, nReadBytes);
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_RotSet用以设置窗口的配置数据.
	static class TSM_RotSet {
		int tag;
		TDataHead head;

		public TSM_RotSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_RotSet用以设置窗口的配置数据.
	static class TCM_RotSet {
		int tag;
		TDataHead head;
		TRotSet set;

		public TCM_RotSet() {
			head = new TDataHead();
			set = new TRotSet();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			// On the wire the order is head, tag, set, whatever the order of the field
			// declarations.
			offset = set.CopyToBuf_C(buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + set.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			nReadBytes = set.getFromBuf(buf, nReadBytes);
			return nReadBytes;
		}
	}

	/**
	 * A rotation settings block that is only embedded in TCM_RotSet and TSM_GetRotSet. It has no
	 * head of its own.
	 */
	static class TRotSet {
		int rotmode;
		int portrait;
		float rotAngle;
		int rotViewX;
		int rotViewY;
		int rotLedX;
		int rotLedY;
		int allViewWidth;
		int allViewHeight;
		int rotCenterType;
		int rotTag;
		int res;

		/**
		 * Writes eleven 4-byte values in declaration order, with the third one a float, and then
		 * 12 reserved bytes.
		 */
		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = int2bufc(this.rotmode, buf, offset);
			offset = int2bufc(this.portrait, buf, offset);
			offset = float2bufc(this.rotAngle, buf, offset);
			offset = int2bufc(this.rotViewX, buf, offset);
			offset = int2bufc(this.rotViewY, buf, offset);
			offset = int2bufc(this.rotLedX, buf, offset);
			offset = int2bufc(this.rotLedY, buf, offset);
			offset = int2bufc(this.allViewWidth, buf, offset);
			offset = int2bufc(this.allViewHeight, buf, offset);
			offset = int2bufc(this.rotCenterType, buf, offset);
			offset = int2bufc(this.rotTag, buf, offset);
			// The 12 reserved bytes are skipped, not written, so they keep whatever the buffer
			// already held. The res field is not serialized.
			offset += 4 * 3;
			return offset;
		}

		/**
		 * 4 * 11 + 4 * 3 = 56 bytes.
		 */
		public int length() {
			return (4 * 11 + 4 * 3);
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.rotmode = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.portrait = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// rotAngle is the only float in the block. It sits in the third 4-byte slot, so moving
			// it would shift every later field.
			this.rotAngle = buf2float(buf, nReadBytes);
			nReadBytes += 4;

			this.rotViewX = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotViewY = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotLedX = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.rotLedY = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.allViewWidth = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.allViewHeight = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.rotCenterType = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.rotTag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			nReadBytes += 4 * 3; // 保留字节
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_BindSet用以设置窗口的配置数据.
	static class TCM_BindSet {
		int tag;
		int SyncMode;
		int SyncGroupId;
		int SyncBoxCount;
		int SyncBoxNo;
		int filelen;
		int res;
		TDataHead head;

		public TCM_BindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.SyncMode, buf, offset);
			offset = int2bufc(this.SyncGroupId, buf, offset);
			offset = int2bufc(this.SyncBoxCount, buf, offset);
			offset = int2bufc(this.SyncBoxNo, buf, offset);
			offset = int2bufc(this.filelen, buf, offset);
			// The 32 bytes after filelen are skipped, not written. getFromBuf skips the same 32,
			// so the two stay aligned.
			offset += 4 * 8;
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 * 5 + 8 * 4 + 8 + filelen;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncMode = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncGroupId = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxCount = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxNo = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.filelen = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			// Matches the 32 bytes that CopyToBuf_C skips after filelen.
			nReadBytes += 8 * 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_BindSet用以设置窗口的配置数据.
	static class TSM_BindSet {
		int tag;
		TDataHead head;

		public TSM_BindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TCM_GetBindSet用以获取窗口的配置数据.
	static class TSM_GetBindSet {
		int tag;
		int SyncMode;
		int SyncGroupId;
		int SyncBoxCount;
		int SyncBoxNo;
		int filelen;
		int bindtag;
		int SyncMode0;
		int SyncHeadBoxNo;
		int res;
		TDataHead head;

		public TSM_GetBindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);

			offset = int2bufc(this.SyncMode, buf, offset);
			offset = int2bufc(this.SyncGroupId, buf, offset);
			offset = int2bufc(this.SyncBoxCount, buf, offset);
			offset = int2bufc(this.SyncBoxNo, buf, offset);
			offset = int2bufc(this.filelen, buf, offset);
			offset = int2bufc(this.bindtag, buf, offset);
			offset = int2bufc(this.SyncMode0, buf, offset);
			offset = int2bufc(this.SyncHeadBoxNo, buf, offset);

			// These 20 reserved bytes after SyncHeadBoxNo are skipped, not written. getFromBuf
			// skips the same 20.
			offset += 4 * 5;
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length() + 4 * 5 + 8 * 4 + 8 + filelen;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.SyncMode = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncGroupId = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxCount = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncBoxNo = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.filelen = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.bindtag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncMode0 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.SyncHeadBoxNo = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			// Matches the 20 reserved bytes that CopyToBuf_C skips.
			nReadBytes += 5 * 4;
			return nReadBytes;
		}
	}

	// 此结构为下载窗口配置数据所需的通讯结构
	// 和TSM_GetBindSet用以获取窗口的配置数据.
	static class TCM_GetBindSet {
		int tag;
		TDataHead head;

		public TCM_GetBindSet() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	};

	// 此结构为获取V2Port所需的通讯结构
	// 和TSM_GetV2Port用以获取V2Port的配置数据.
	static class TCM_GetV2Port {
		int tag;
		TDataHead head;

		public TCM_GetV2Port() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	};

	// 此结构为获取V2Port所需的通讯结构
	// 和TCM_GetV2Port用以获取V2Port的配置数据.
	static class TSM_GetV2Port {
		int tag;
		int x1;
		int y1;
		int w1;
		int h1;
		int x2;
		int y2;
		int w2;
		int h2;
		TDataHead head;

		public TSM_GetV2Port() {
			head = new TDataHead();
		}

		/**
		 * Two rectangles, each written as x, y, w, h in that order, with the first set before the
		 * second.
		 */
		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			offset = int2bufc(this.x1, buf, offset);
			offset = int2bufc(this.y1, buf, offset);
			offset = int2bufc(this.w1, buf, offset);
			offset = int2bufc(this.h1, buf, offset);

			offset = int2bufc(this.x2, buf, offset);
			offset = int2bufc(this.y2, buf, offset);
			offset = int2bufc(this.w2, buf, offset);
			offset = int2bufc(this.h2, buf, offset);

			return offset;
		}

		/**
		 * 4 + 8 + 8 * 4 = 44 bytes.
		 */
		public int length() {
			return 4 + TDataHead.length() + 4 * 8;
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.x1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.y1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.w1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.h1 = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			this.x2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.y2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.w2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			this.h2 = buf2int(buf, nReadBytes);
			nReadBytes += 4;

			return nReadBytes;
		}
	}

	// 此结构为设置V2Port所需的通讯结构
	static class TSM_SetV2Port {
		int tag;
		TDataHead head;

		public TSM_SetV2Port() {
			head = new TDataHead();
		}

		public int CopyToBuf_C(byte[] buf, int offset) {
			offset = head.CopyToBuf(buf, offset);
			offset = int2bufc(this.tag, buf, offset);
			return offset;
		}

		public int length() {
			return 4 + TDataHead.length();
		}

		public int getFromBuf(byte[] buf, int nReadBytes) {
			this.tag = buf2int(buf, nReadBytes);
			nReadBytes += 4;
			return nReadBytes;
		}
	}
}
