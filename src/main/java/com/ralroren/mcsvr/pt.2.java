package com.ralroren.mcsvr;

import java.io.UnsupportedEncodingException;

public class pt {

 	static class TDataHead 
	{
		int len;    //数据长度
	 	int cmd;   //命令字
	 	void set(int aCmdNo, int aLen) { cmd=aCmdNo; len=aLen; }
		/**
		 * Wire header: len then cmd, each 4 bytes little-endian.
		 */
		public static int length() { return 0+4+4; }

		public int CopyToBuf(byte[] buf,int p1) {
			int2bufc(len,buf,p1);
			int2bufc(cmd,buf,p1+4);
			return p1+8;
		}
	};

	public static int buf2int(byte[] buf, int i1)
	{
		// The byte ranges don't overlap, so + acts like |. Bytes 01 02 00 00 give 513; a top byte
		// of 0x80 or more gives a negative int.
		return (buf[i1+0]&0xff)			//小字节序，前面是低字节。
				+ ((buf[i1+1]&0xff)<<8)
				+ ((buf[i1+2]&0xff)<<16)
				+ ((buf[i1+3]&0xff)<<24);
	}

	public static short buf2short(byte[] buf, int i1)
	{
		// The cast sign-extends: bytes FF FF give -1.
		return (short) ((buf[i1+0]&0xff)			//小字节序，前面是低字节。
				+ ((buf[i1+1]&0xff)<<8));
	}

	public static float buf2float(byte[] buf, int i1)
	{
		// Reinterprets the bit pattern; no numeric conversion is done.
		return Float.intBitsToFloat(buf2int(buf,i1));
	}

	// 从byte字节数组转换文字
	public static String ubuf2string(byte[] buf, int i1, int strlen)
	{
	    if(i1<0) return "";
	    // A trailing odd byte is ignored: buf length 11 with i1 4 gives at most 3 chars.
	    int avail = (buf.length - i1) / 2;
	    if(strlen>avail) strlen = avail;
	    if(strlen<=0) return "";
	    char[] cs = new char[strlen];

		for(int i=0; i<strlen; i++){//unicode字符串，2个byte解析出一个char。
			int p = 2*i+i1;
			int c = (buf[p+0]&0xff)
					+ ((buf[p+1]&0xff)<<8);
			cs[i] = (char) c;
			// Stops at the first zero char, which is not part of the result. Without one, all
			// strlen chars are kept.
			if(c==0){
				strlen=i;
				break;
			}
		}

		//java字符串本来就是unicode编码的。
	    return String.valueOf(cs,0,strlen);
	}

	// 从byte字节数组读取short数组
	public static int buf2shortArray(byte[] buf, int i1, short[] array, int len)
	{
		// No bounds check: array must hold len entries and buf at least i1+2*len bytes, or the
		// indexing throws. Returns the count, not a new offset.
		for(int i=0; i<len; i++){//2个byte解析出一个short
			int p = 2*i+i1;
			array[i] = (short) ((buf[p]&0xff)+ ((buf[p+1]&0xff)<<8));
		}
	    return len;
	}

	// 从byte字节数组转换文字(ascii编码)
	public static String cbuf2string(byte[] buf, int i1, int strlen)
	{
	    if(i1<0) return "";
	    int avail = buf.length - i1;
	    if(strlen>avail) strlen = avail;
	    if(strlen<=0) return "";
	    char[] cs = new char[strlen];

		for(int i=0; i<strlen; i++){//每个byte解析出一个char。
			int p = i+i1;
			// Each byte becomes the char of the same value, 0 to 255; multi-byte encodings are not
			// decoded here.
			int c = (buf[p]&0xff);
			cs[i] = (char) c;
			if(c==0){
				strlen=i;
				break;
			}
		}

		//java字符串本来就是unicode编码的。
	    return String.valueOf(cs,0,strlen);
	}
	//从UTF8字节缓冲区读取字符串
	public static String getutf8(byte[] buf, int i1, int strlen)
	{
		if(i1<0) return "";
		if(strlen>buf.length-i1) strlen = buf.length-i1;
		// Cut at the first zero byte before decoding, so the terminator and anything after it stay
		// out of the string.
		for(int i=0; i<strlen; i++){//遇到0终止符即截断
			int p = i+i1;
			if(buf[p]==0){
				strlen=i;
				break;
			}
		}
		try {
			// An empty or zero-led field gives "". UTF-8 is always available on the Java platform,
			// so the catch is not expected to run.
			if(strlen>0) return new String(buf,i1,strlen,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	//写UTF8字节缓冲区
	public static int pututf8(String s, byte[] buf, int i1, int maxlen)
	{
		// A null string writes nothing but still consumes maxlen bytes, keeping the following
		// fields at fixed offsets.
		if(s==null){
			return i1+maxlen;
		}
		byte[] utf8;
		try {
			utf8 = s.getBytes("UTF-8");
			int len = utf8.length;
			// Cut at maxlen bytes; when the text fills the field no zero byte follows, so readers
			// must bound the read by maxlen.
			if(len>maxlen) len=maxlen;
			for(int i=0; i<len; i++){
				buf[i1+i] = utf8[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return i1+maxlen;
		}
		// Always advances by maxlen, however short the text.
		return i1+maxlen;
	}

	/**
	 * Java uses only the low 5 bits of the shift count, so idx 32 tests bit 0 again.
	 */
	static boolean isBit(int lvalue,int idx) { return (lvalue&(1<<idx))!=0; }

	static class TSM_CheckFont
	{
		int tag;
		String fontlist;
		int[] fontstate = new int[10];
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = string2buf(fontlist,buf,p1, 200);
			for(int i=0; i<10; i++){
				p1 = int2bufc(fontstate[i],buf,p1);
			}
			return p1;
		}
		/**
		 * 8 header + 4 tag + 400 for 200 UTF-16 chars + 10 ints of 4 bytes = 452.
		 */
		public int length() { return head.length()+4+400+40; }

		/**
		 * Starts at tag, not at the header that CopyToBuf_C writes first, so p1 must already point
		 * past the 8 header bytes.
		 */
		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			fontlist = ubuf2string(buf,p1,200);  p1+=400;
			for(int i=0; i<10; i++){
				fontstate[i] = buf2int(buf,p1);  p1+=4;
			}
			return p1;
		}
	};

	//请求设置字库
	static class TCM_CheckFont
	{
		int tag;
		String fontlist;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = string2buf(fontlist,buf,p1, 200);
			return p1;
		}
		public int length() { return head.length()+4+400; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			fontlist = ubuf2string(buf,p1,200);  p1+=400;
			return p1;
		}
	};

	static class TSM_GetCardTypeV6k
	{
		int tag;
		int cardtype;
		String msg;		// 仅当tag=1时读取
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(cardtype,buf,p1);
			p1 = string2buf(msg,buf,p1, 40);
			return p1;
		}
		public int length() { return head.length()+4+4+80; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			cardtype = buf2int(buf,p1); p1+=4;
			// The 80-byte msg field is present only when tag is 1; otherwise p1 moves 8 bytes and
			// msg keeps its previous value, while length() always counts the 80.
			if(tag==1) {
				msg = ubuf2string(buf, p1, 40);
				p1 += 80;
			}
			return p1;
		}
	};

	static class TCM_GetCardTypeV6k
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+0; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	static class TCM_GetLockPlay
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+0; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	static class TSM_GetLockPlay
	{
		int tag;
		int lockPlay; //锁播的总开关
		int maxPlayHour; //每天可以播放最大的时长
		String endDate; //锁播的最后日期
		int state; //返回更改锁播状态的结果，小于0的话就是更改失败，1表示成功，0表示密码错误
		float playhour; //返回每天剩余可以播放的时长
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1) {
			p1 = head.CopyToBuf(buf, p1);
			p1 = int2bufc(tag, buf, p1);
			p1 = int2bufc(lockPlay, buf, p1);
			p1 = int2bufc(maxPlayHour, buf, p1);
			p1 = string2bufc(endDate,buf,p1, 40);
			p1 = int2bufc(state, buf, p1);
			p1 = float2bufc(playhour, buf, p1);
			return p1;
		}

		public int length() {
			// 8 header + tag, lockPlay, maxPlayHour + 40-byte date + 4 state + 4 playhour = 68.
			return head.length() + 4 + 4 + 4 + 40 + 8;
		}

		public int getFromBuf(byte[] buf, int p1) {
			tag = buf2int(buf, p1);
			p1 += 4;
			lockPlay = buf2int(buf, p1); p1+=4;
			maxPlayHour = buf2int(buf, p1); p1+=4;
			endDate = cbuf2string(buf,p1,39);  p1+=40;//最后一个为'\0',长度为39
			state = buf2int(buf,p1);   p1+=4;
			playhour = buf2int(buf,p1);   p1+=4;
			return p1;
		}
	};

	static class TSM_SetLockPlay
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	static class TCM_SetLockPlay
	{
		int tag;
		int maxPlayHour; //用户设置锁播开关包括限制每天播放小时时数
		String endDate; //用户设置锁播结束日期
		String password; //用户设置锁播管理密码
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(maxPlayHour,buf,p1);
			p1 = string2bufc(endDate,buf,p1, 40);
			p1 = string2bufc(password, buf, p1, 40);
			return p1;
		}
		public int length() { return head.length()+4+4+40+40; }

		public int getFromBuf(byte[] buf, int p1) {
			tag = buf2int(buf, p1); p1+=4;
			maxPlayHour = buf2int(buf, p1); p1+=4;
			endDate = cbuf2string(buf,p1,39);  p1+=40;
			password = cbuf2string(buf,p1,39); p1+=40;  //最后一个为'\0',长度为39
			return p1;
		}
	};

	static class TSM_GetPortSet
	{
		int tag;
		TPortInfo info;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			// With info null the 20 port bytes are not written, so the returned offset is 20 short
			// of length().
			if(info!=null) p1 = info.CopyToBuf_C(buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+TPortInfo.length(); }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			// Always replaces info with a new object, even if one was already set.
			info=new TPortInfo();
			p1=info.getFromBuf(buf,p1);
			return p1;
		}
	}

	static class TCM_GetPortSet
	{
		int tag;
		int port;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(port,buf,p1);
			return p1;
		}
		public int length() { return head.length()+8; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			port = buf2int(buf,p1);  p1+=4;
			return p1;
		}
	}

	static class TSM_PortSet
	{
		int tag;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	}

	static class TCM_PortSet
	{
		int tag;		//-1-失败，0-无状态，1-有状态
		int res;		//0-不更新，1-可更新
		TPortInfo info = new TPortInfo();
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1 = int2bufc(tag,buf,p1);
			p1 = int2bufc(res,buf,p1);
			p1 = info.CopyToBuf_C(buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+4+info.length(); }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			res = buf2int(buf,p1);  p1+=4;
			// Fills the existing info object in place.
			p1=info.getFromBuf(buf,p1);
			return p1;
		}
	}

	//端口信息
	static class TPortInfo
	{
		int port;
		int x;
		int y;
		int w;
		int h;
		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = int2bufc(port,buf,p1);
			p1 = int2bufc(x,buf,p1);
			p1 = int2bufc(y,buf,p1);
			p1 = int2bufc(w,buf,p1);
			p1 = int2bufc(h,buf,p1);
			return p1;
		}
		public static int length() { return 0+4+4+4+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			port = buf2int(buf,p1); p1+=4;
			x = buf2int(buf,p1);  p1+=4;
			y = buf2int(buf,p1);  p1+=4;
			w = buf2int(buf,p1);  p1+=4;
			h = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

	static class TSM_TestMsg
	{
		int fmt;	//消息类型
	 	int tag;
		int msglen;     //Unicode字符数，不包括0终止符（每字符16位）
	 	String msg="";	//为方便char与WCHAR共用函数，走文本串
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(fmt,buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(msglen,buf,p1);
			p1 = string2buf(msg,buf,p1, msglen+1);//多填一个'\0'
			return p1;
		}
		/**
		 * Counts only the fixed fields and the 2-byte terminator; the 2*msglen text bytes come on
		 * top.
		 */
		public int length() { return head.length()+4+4+4+2; }

		public int getFromBuf(byte[] buf, int p1){
			fmt = buf2int(buf,p1); p1+=4;
			tag = buf2int(buf,p1); p1+=4;
			msglen = buf2int(buf,p1);  p1+=4;
			// Advances past msglen chars plus one 2-byte terminator: msglen 5 moves p1 by 12. An
			// earlier zero char only shortens msg, not the advance.
			msg = ubuf2string(buf,p1,msglen);  p1+=2+2*msglen;
			return p1;
		}
	}

	//测试包
	static class TCM_TestMsg
	{
		int fmt;	//消息类型
	 	int tag;
		int msglen;     //Unicode字符数，不包括0终止符（每字符16位）
	 	String msg;		//为方便char与WCHAR共用函数，走文本串
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(fmt,buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(msglen,buf,p1);
			p1 = string2buf(msg,buf,p1, msglen+1);//多填一个'\0'
			return p1;
		}
		public int length() { return head.length()+4+4+4+2; }

		public int getFromBuf(byte[] buf, int p1){
			fmt = buf2int(buf,p1); p1+=4;
			tag = buf2int(buf,p1); p1+=4;
			msglen = buf2int(buf,p1);  p1+=4;
			msg = ubuf2string(buf,p1,msglen);  p1+=2+2*msglen;
			return p1;
		}
	}

	static class TSM_SetVout
	{
		int tag;
		int res; //设置结果
		String sfile; //预留200字符
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(res,buf,p1);
			p1 = string2buf(sfile,buf,p1, 200);
			return p1;
		}
		public int length() { return head.length()+4+4+400; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			res = buf2int(buf,p1);  p1+=4;
			// Reads up to 199 of the 200 UTF-16 slots but always skips the full 400 bytes.
			sfile = ubuf2string(buf,p1,199);  p1+=400;
			return p1;
		}
	};

	static class TCM_SetVout
	{
		int tag;
		int res;
		String sfile;
		int datalen;
		int res2;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(res,buf,p1);
			p1 = string2buf(sfile,buf,p1, 200);
			p1=int2bufc(datalen,buf,p1);
			p1=int2bufc(res2,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+4+400+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			res = buf2int(buf,p1);  p1+=4;
			sfile = ubuf2string(buf,p1,199);  p1+=400;
			datalen = buf2int(buf,p1);  p1+=4;
			res2 = buf2int(buf,p1);  p1+=4;
			return p1;
		}
	};

	static class TSM_McBoxSetParam
	{
		int tag; //同TCM_McBoxSetParam中tag内容
		int faceid; //人脸dbid
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(faceid,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			faceid = buf2int(buf,p1);  p1+=4;
			return p1;
		}
	};

	static class TCM_McBoxSetParam
	{
		int tag; //命令类型
		int faceid; //人脸dbid
		int n1; //设置值1
		int n2; //设置值2
		int n3; //设置值3
		int n4; //设置值4
		float r; //3个float参数(r, g, b)
		float g;
		float b;
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			p1=int2bufc(faceid,buf,p1);
			p1=int2bufc(n1,buf,p1);
			p1=int2bufc(n2,buf,p1);
			p1=int2bufc(n3,buf,p1);
			p1=int2bufc(n4,buf,p1);
			p1=float2bufc(r,buf,p1);
			p1=float2bufc(g,buf,p1);
			p1=float2bufc(b,buf,p1);
			return p1;
		}
		/**
		 * 16 covers n1 to n4 and the last three 4s are r, g, b: 8 + 36 = 44.
		 */
		public int length() { return head.length()+4+4+16+4+4+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			faceid = buf2int(buf,p1);  p1+=4;
			n1 = buf2int(buf,p1);  p1+=4;
			n2 = buf2int(buf,p1);  p1+=4;
			n3 = buf2int(buf,p1);  p1+=4;
			n4 = buf2int(buf,p1);  p1+=4;
			r = buf2float(buf,p1);  p1+=4;
			g = buf2float(buf,p1);  p1+=4;
			b = buf2float(buf,p1);  p1+=4;
			return p1;
		}
	};

	static class TSM_McBoxTestOut
	{
		int tag; //为结果标记，0-端口未打开，1-端口打开成功，2-发送失败，3-接收通知错误，4-未接收到通知
		TDataHead head = new TDataHead();

		public int CopyToBuf_C(byte[] buf, int p1){
			p1 = head.CopyToBuf(buf,p1);
			p1=int2bufc(tag,buf,p1);
			return p1;
		}
		public int length() { return head.length()+4; }

		public int getFromBuf(byte[] buf, int p1){
			tag = buf2int(buf,p1); p1+=4;
			return p1;
		}
	};

}
