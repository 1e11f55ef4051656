/*
 * Defines the wire formats, command codes and state enums used to synchronise playback between
 * boxes. Each message class pairs a CopyToBuf_C writer, which begins with the shared 8-byte
 * TSyncDataHead, with a getFromBuf reader that begins at the first field after that head. So
 * before reading, the caller must place p past the head. Both methods take a byte array and an
 * offset and return the offset just past what they handled, so calls chain by passing each result
 * into the next. Wire field order follows the write order, not declaration order, and length()
 * gives the size budgeted for a message.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;

/**
 * Holds only static constants, static nested types and static helpers, so nothing here needs an
 * instance of sync.
 */
public class sync
{
	/**
	 * Member replies to the hello handshake. Codes 0 to 3 match the cases getHelloErrorMess turns
	 * into text, while 6 and 7 fall to its default branch.
	 */
	static final int hello_mbr_init=0;
	static final int hello_mbr_err1=1; //=1;'版本不一致';
	static final int hello_mbr_err2=2; //=2;'DVI设置不同';
	static final int hello_mbr_err3=3; //=3;'自动缩放设置不同';
	static final int hello_mbr_needreset=6; //=6 '程序需要重新启动';
	static final int hello_mbr_restarted=7; //=7 '程序已经重新启动';

	static final int hello_head_check   =2;  		//主机正在检查从机
	static final int hello_head_init    =0;			//主机发送同步启动命令
	static final int hello_head_end     =1;			//检查完毕,可以同步


	static final int mcnet_sync_send =0;  //同步模式，发送端使用
	static final int mcnet_sync_cut	=1;  //同步模式，收到超时帧
	static final int mcnet_sync_end	=2;  //当前同步结束
	static final int mcnet_sync_start=3;   //同步开始

	public static final int swap_waiting  =1;			//从机正在等待swap帧
	public static final int swap_start    =2;  			//主机发送swap帧
	public static final int swap_quick    =3;  			//尝试加快同步速度
	public static final int swap_dvihead  =4;


	/**
	 * Swap message: the head, then tag, boxno and frameno, which is the 16-byte body that length()
	 * adds to the 8-byte head.
	 */
	static class TCM_SyncSwap
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int    boxno;
		long frameno;
		/**
		 * Writing the head also makes TSyncDataHead.CopyToBuf rewrite head.crc from the sync group
		 * id, so that field changes on every send.
		 */
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			p=sa.long2buf(frameno,buf,p);
			return p;
		}
		public int length() { return head.length()+16; }
		/**
		 * Reads only the body, so p must already point just past the 8-byte head. The result is
		 * p+16.
		 */
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			frameno=sa.buf2long(buf,p);p+=8;
			return p;
		}
	};

	/**
	 * Position snapshot: a fixed 40-byte body after the head, then mcvcount name records and
	 * itemcount item records.
	 */
	public	static class TCM_SyncPos
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;

		long curframeno;
		long svrtick;

		int usage;
		int itemcount; //4
		int itemsize; //4
		int mcvcount;
		int res4;

		ArrayList<TSyncPosMcv> mcvlist1=null;
		ArrayList<TSyncPosItem> itemlist=null;

		/**
		 * The wire order is tag, curframeno, itemcount, itemsize, mcvcount, usage, svrtick, res4,
		 * which differs from declaration order. Both lists must hold at least mcvcount and
		 * itemcount entries, or ArrayList.get throws IndexOutOfBoundsException.
		 */
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.long2buf(curframeno,buf,p);
			p=sa.int2bufc(itemcount,buf,p);
			p=sa.int2bufc(itemsize,buf,p);
			p=sa.int2bufc(mcvcount,buf,p);
			p=sa.int2bufc(usage,buf,p);
			p=sa.long2buf(svrtick,buf,p);
			p=sa.int2bufc(res4,buf,p);
			// MCV name records go before item records, and each one takes TSyncPosMcv.length() =
			// 208 bytes.
			for (int i=0; i<mcvcount; i++) p=mcvlist1.get(i).CopyToBuf_C(buf,p);
			for (int i=0; i<itemcount; i++) p=itemlist.get(i).CopyToBuf_C(buf,p);
			return p;
		}
		/**
		 * Takes itemsize from the message rather than from TSyncPosItem.length(). For example,
		 * itemcount 2, itemsize 24 and mcvcount 1 give 8+40+48+208 = 304.
		 */
		public int length() { return head.length()+40 + itemcount*itemsize + mcvcount*TSyncPosMcv.length(); }
		/**
		 * Rebuilds both lists from scratch. A zero count leaves a list null rather than empty, so
		 * users of mcvlist1 and itemlist must check for null.
		 */
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			curframeno=sa.buf2long(buf,p);p+=8;
			itemcount=sa.buf2int(buf,p);p+=4;
			itemsize=sa.buf2int(buf,p);p+=4;
			mcvcount=sa.buf2int(buf,p);p+=4;
			usage=sa.buf2int(buf,p);p+=4;
			svrtick=sa.buf2long(buf,p);p+=8;
			res4=sa.buf2int(buf,p);p+=4;
			if (mcvcount==0) mcvlist1=null;
			else
			{
				mcvlist1=new ArrayList<TSyncPosMcv>();
				for (int i=0; i<mcvcount; i++)
				{
					TSyncPosMcv mcv = new TSyncPosMcv();
					p=mcv.getFromBuf(buf, p);
					mcvlist1.add(mcv);
				}
			}

			if (itemcount == 0) itemlist=null;
			else
			{
				itemlist=new ArrayList<TSyncPosItem>();
				// Each item consumes a fixed TSyncPosItem.length() = 24 bytes, whatever itemsize
				// was just read.
				for (int i=0; i<itemcount; i++)
				{
					TSyncPosItem item = new TSyncPosItem();
					p=item.getFromBuf(buf, p);
					itemlist.add(item);
				}
			}
			return p;
		}

		/**
		 * The flag is bit 0 of usage: usage 3 gives true and usage 2 gives false.
		 */
		boolean isShot()
		{
			return (usage&1)!=0;
		}

		/**
		 * Renames an existing entry with the same mcvno, or else appends a new one. Creating the
		 * list here covers the null that getFromBuf leaves when there are zero entries.
		 */
		void setMcvName(int mcvno,String name)
		{
			if (mcvlist1==null) mcvlist1=new ArrayList<TSyncPosMcv>();
			for (int i=0;i<mcvlist1.size();i++)
			{
				if (mcvlist1.get(i).mcvno==mcvno)
				{
					mcvlist1.get(i).mcvname=name;
					// An update returns here without touching mcvcount, because the list size has
					// not changed.
					return;
				}
			}
			TSyncPosMcv mcv=new TSyncPosMcv();
			mcv.mcvno=mcvno;
			mcv.mcvname=name;
			mcvlist1.add(mcv);
			// Keeps mcvcount equal to the list size, so CopyToBuf_C and length() include the
			// appended entry.
			mcvcount=mcvlist1.size();
		}
	};
	/**
	 * Name record: crc, mcvno and a 200-byte name slot, 208 bytes in all.
	 */
	static class TSyncPosMcv
	{
		int crc;
		int   mcvno;
		String mcvname;

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=sa.int2bufc(crc,buf,p);
			p=sa.int2bufc(mcvno,buf,p);
			// The name slot is passed as 100 units, and the reader below advances 200 bytes for
			// the same slot.
			p=sa.string2buf(mcvname,buf,p,100);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			crc=sa.buf2int(buf,p);p+=4;
			mcvno=sa.buf2int(buf,p);p+=4;
			// Reads at most 99 units but always skips the whole 200-byte slot, so the next record
			// starts at a fixed offset whatever the name length.
			mcvname=sa.ubuf2string(buf,p,99);p+=100*2;
			return p;
		}
		public static int length() { return 4+4+100*2; }
	};

	/**
	 * One position item: the 8-byte TSyncItem followed by the 16-byte TSyncPosInfo, 24 bytes in
	 * total.
	 */
	static class TSyncPosItem
	{
		TSyncItem item = new TSyncItem();
		TSyncPosInfo info = new TSyncPosInfo();
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=item.CopyToBuf_C(buf,p);
			p=info.CopyToBuf_C(buf,p);
			return p;
		}
		public static int length() { return TSyncItem.length()+TSyncPosInfo.length(); }
		public int getFromBuf(byte [] buf,int p)
		{
			p=item.getFromBuf(buf,p);
			p=info.getFromBuf(buf,p);
			return p;
		}
	};

	/**
	 * Position of one item on the wire: an 8-byte position, a 4-byte curno and 4 padding bytes.
	 */
	static class TSyncPosInfo
	{
		long position;
		int curno;
		int res;
		
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=sa.long2buf(position,buf,p);
			p=sa.int2bufc(curno,buf,p);
			// Moves past the padding without writing it, so those 4 bytes keep whatever buf
			// already held. The res field is never sent.
			p+=4;
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			position=sa.buf2long(buf,p);p+=8;
			curno=sa.buf2int(buf,p);p+=4;
			// Skips the same 4 padding bytes, so res keeps its previous value.
			p+=4;
			return p;
		}
		public static int length() { return 8+4+4; }
	};

	/**
	 * Generic command message: cmd carries one of the SyncCmd_ codes, and the int, long, float and
	 * string fields carry its arguments.
	 */
	public static class TCM_SyncCmd
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int    cmd;	//命令
		int n1,n2;
		long n3,n4;
		float f1,f2;    //两个浮点数
		String scmd;		//命令参数

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			// cmd is written before tag, the reverse of most messages here, where tag comes first
			// after the head.
			p=sa.int2bufc(cmd,buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(n1,buf,p);
			p=sa.int2bufc(n2,buf,p);
			p=sa.long2buf(n3,buf,p);
			p=sa.long2buf(n4,buf,p);
			p=sa.float2bufc(f1,buf,p);
			p=sa.float2bufc(f2,buf,p);
			p=sa.string2buf(scmd,buf,p,200);
			return p;
		}
		/**
		 * 8 head + 16 for cmd, tag, n1, n2 + 16 for n3, n4 + 8 for f1, f2 + 400 for the scmd slot
		 * = 448 bytes.
		 */
		public int length() { return head.length() + 16 + 16 + 8 + 400; }
		public int getFromBuf(byte [] buf,int p)
		{
			cmd=sa.buf2int(buf,p);p+=4;
			tag=sa.buf2int(buf,p);p+=4;
			n1=sa.buf2int(buf,p);p+=4;
			n2=sa.buf2int(buf,p);p+=4;
			n3=sa.buf2long(buf,p);p+=8;
			n4=sa.buf2long(buf,p);p+=8;
			f1=sa.buf2float(buf,p);p+=4;
			f2=sa.buf2float(buf,p);p+=4;
			// Reads at most 199 units but skips the full 400-byte slot, matching the 200-unit slot
			// written by CopyToBuf_C.
			scmd = sa.ubuf2string(buf,p,199);p+=400;
			return p;
		}
	};

	// 下面是同步版本
	public static final int    SYNC_VER    =2600;

	public static final int VER_SYNCCOPY=261;  //同步拷贝版本

	public static final int SYNC_PORT=7770;

	// refreshSwapTick 中使用的帧间隔与取整偏移
	public static final int T=17;
	public static final int BT=8;
	
//定义同步命令
	public static final int  CM_SyncHello  =7001;		//cm: 发送同步开始命令
	public static final int  SM_SyncHello  =7002;		//sm: 发送同步开始命令

	public static final int  CM_SyncFrame  =7003;		//cm: 发送同步帧
	public static final int  CM_SyncSwap   =7004;		//cm: 发送swap帧

	public static final int  CM_SyncCmd    =7006;		//cm: 发送命令帧
	public static final int  CM_GetSyncPos =7007;   //cm: 查询同步位置
	public static final int  CM_SyncPos    =7008;		//cm: 设置同步位置

	public static final int  SM_SyncPos    =7009;		//sm: 回送同步位置

	public static final int  CM_SyncMcnet  =7010;   //cm: 发送开始播放命令，帧同步
	public static final int  SM_SyncMcnet  =7011;   //开始播放命令，回应

	public static final int  CM_SyncVideo  =7012;   //播放视频，帧同步
	public static final int  CM_SyncMcvStart=7013;  //打开节目

	public static final int  SM_SyncMcvStart=7014;
	public static final int  CM_SyncInfoTxt=7015;   //发送帧信息
	public static final int  CM_SyncMcvStop=7017;

	public static final int  SM_SyncMcvStop=7018;

	public static final int  CM_SyncCopyDir  =7020; //Copy指定目录到从机,参数是目录名

	public static final int  SM_SyncCopyDir  = 7021;
	public static final int  CM_SyncCopyFileBegin = 7022;  //传输文件开始
	public static final int  SM_SyncCopyFileBegin = 7023;
	public static final int  CM_SyncCopyFileData = 7024;  //传输文件数据
	public static final int  SM_SyncCopyFileData = 7025;

	public static final int  CM_SyncInfoData=7026;   //发送帧信息
	public static final int  SM_SyncInfoData=7027;

	public static final int  CM_SyncData  =7028;   //发送Sid数据
	public static final int  CM_SyncVideoME  =7030;   //视频主控
	public static final int  CM_SyncVideoData  =7031;   //视频数据
	public static final int  SM_SyncVideoData  =7032;   //视频数据

	public static final int  CM_SyncItemCmd  =7036;     //下发通用播放Item命令

//同步命令 (TCM_SyncCmd.cmd)
	public static final int SyncCmd_ChangePlayMode=101;
	/**
	 * These values travel as the int cmd field of TCM_SyncCmd or TCM_SyncItemCmd, not in the frame
	 * head.
	 */
	public static final int SyncCmd_Debug=102;
	public static final int SyncCmd_Video=103;
	public static final int SyncCmd_Start=106;
	public static final int SyncCmd_VSync=107;
	public static final int SyncCmd_Clock=109;
	public static final int SyncCmd_Bright=110;
	public static final int SyncCmd_StopSync=111;
	public static final int SyncCmd_StopMcv=112;
	public static final int SyncCmd_TimeClock=113;
	public static final int SyncCmd_CloseScreen=114;
	public static final int SyncCmd_Reboot=115;
	public static final int SyncCmd_OpenScreen=116;
	public static final int SyncCmd_DefaultMcv=118;
	public static final int SyncCmd_PlayMcv=119;
	public static final int SyncCmd_SetPlayList=120;
	public static final int SyncCmd_PauseMcv=121;
	public static final int SyncCmd_ResumeMcv=122;
	public static final int SyncCmd_VideoPlayMode=123;
	public static final int SyncCmd_MotionData=130;
	public static final int SyncCmd_MbrStart=131;
	public static final int SyncCmd_SetFrameNo=132;

	/**
	 * Sizes the item array of TSyncFrame and caps the count its reader accepts. MAX_LOSE likewise
	 * sizes TSM_SyncVideoData.packno.
	 */
	public static final int MAX_ITEMCOUNT =128;
	public static final int MAX_LOSE=80;

	/**
	 * Maps an ordinal read from the wire to TSyncResState. Values at or past the enum size become
	 * stResNull, and only that upper bound is checked.
	 */
	public static TSyncResState toResState(int i)
	{
		if (i>=TSyncResState.values().length) return TSyncResState.stResNull;
		return TSyncResState.values()[i];
	}

	/**
	 * Same mapping for item types, with emMcvItemNull for ordinals at or past the enum size.
	 */
	public static TSyncItemType toItemType(int i)
	{
		if (i>=TSyncItemType.values().length) return TSyncItemType.emMcvItemNull;
		return TSyncItemType.values()[i];
	}

	/**
	 * True only for stResBmpOk, stResUpdateTex and stResTexOk. Every other state, including
	 * stResBmpAllOk and stResTexAllOk, gives false.
	 */
	public static boolean isNeedMemberReplyState(TSyncResState state)
	{
		return state==TSyncResState.stResTexOk || state==TSyncResState.stResBmpOk
				|| state==TSyncResState.stResUpdateTex;
	}

	/**
	 * Maps a hello result code to a fixed message. Codes 0 to 3 each have their own text, and any
	 * other code, such as hello_mbr_needreset, gets the default text.
	 */
	static String getHelloErrorMess(int i)
	{
		switch (i)
		{
			case 0: return "\u53ef\u540c\u6b65";
			case 1: return "\u7248\u672c\u4e0d\u4e00\u81f4";
			case 2: return "DVI\u8bbe\u7f6e\u4e0d\u540c";
			case 3: return "\u81ea\u52a8\u7f29\u653e\u8bbe\u7f6e\u4e0d\u540c";
			default: return "\u672a\u77e5\u5f02\u5e38";
		}
	}

	public static enum TSyncRole //同步角色
	{
		emSyncNull,
		emSyncHead,
		emSyncMember,
	};

	/**
	 * TSyncItem.type stores this enum's ordinal as a byte, so inserting or reordering constants
	 * changes what existing values mean on the wire.
	 */
	public static enum TSyncItemType
	{
		emMcvItemNull,
		
		emMcv,
		emMcvPage,
		emMcvObj,
		emMcvItem,
		emMcvSubItem,
		emFrameAni,
		emPageTick,
	};

	/**
	 * TSyncItem.state, toResState and TSyncItem.is all rely on these ordinals, so the order of the
	 * constants is part of the wire format.
	 */
	public static enum TSyncResState //Item处理状态标志
	{
		stResNull,  
		stResStart,  
		stResLoading,
		stResBmpOk,
 	
		stResBmpAllOk,  
		stResUpdateTex,
		stResTexOk,
		stResTexAllOk,
 	
		stResOk,
		stResFail,
		stResAllFail,
 	
		stObjStart,  
		stObjStartOk,  
		stObjStartFail, 
		stObjStartFail2,
		stObjStop,  
		stObjPlayEnd,
	};

	public static enum TSyncPlayMode
	{
		emSyncPlaySelf,
		emSyncPlaySame,
		emSyncPlayBind,
	};

	public static enum TSyncInitState
	{
		emSyncInitNull,
		emSyncInitHello,
		emSyncInitFail,
		emSyncWaiting,
		emSyncTestOE,
		emSyncInitOk,
	};

	/**
	 * Tracking data for one peer box, including the three vsync ticks that refreshSwapTick
	 * reconciles.
	 */
	public static class TSyncBoxInfo  //同步从机信息
	{
		public boolean isSyncStart=false; //同步开始了吗？
		public TSyncRole mode;  //对方工作在什么模式？
		public int checkonline; //检查在线
		public int boxno;	   //对方机号
		public long nearTick;   //最后一次从机相应时钟
		public String IP;
		public long oe;

		public long lastSwapVSyncTick; //对方最后收到swap同步锁的vsyncTick
		public long lastUseVSyncTick; //刷新时使用了哪个同步锁？
		public long lastVSyncTick;    //最后一次收到的同步锁帧的vsyncTick

		/**
		 * Does nothing until lastUseVSyncTick and lastSwapVSyncTick are both nonzero and a newer
		 * vsync tick than the last one used has arrived.
		 */
		public void refreshSwapTick()
		{
			//动态修正同步信号的时间
			//方法:
			//1. 检测两次swap之间,是否收到了vsync信号(收到:  lastVSyncTick > lastUseVSyncTick，
			//2. 若收到，看看是否是最新的帧，是 - 用最新的时间， 否-用帧之间时间差修正。
			if (lastUseVSyncTick!=0&&lastSwapVSyncTick!=0&&lastVSyncTick>lastUseVSyncTick)
			{
				// A signed gap between the remembered swap tick and the new vsync tick.
				long diffTick =lastSwapVSyncTick-lastVSyncTick;
				// Within 5 ticks the swap tick snaps to the new vsync tick. Otherwise it is set to
				// the new vsync tick plus a whole number of 17-tick frames. Example: lastUse 1000,
				// lastVSync 1034, lastSwap 1070 give a diff of 36; (70+8)/17 = 4 and (34+8)/17 =
				// 2, so lastSwap becomes 1034 + 2*17 = 1068. The +8 makes integer division round
				// to the nearest frame for non-negative gaps.
				if (diffTick>=-5 && diffTick <=5) lastSwapVSyncTick= lastVSyncTick;
				else lastSwapVSyncTick= lastVSyncTick+((lastSwapVSyncTick-lastUseVSyncTick +8)/17-(lastVSyncTick-lastUseVSyncTick +8)/17)*  17;
				
				// Marks this vsync tick as used, so the block runs again only after a newer
				// lastVSyncTick arrives.
				lastUseVSyncTick= lastVSyncTick;
			}
		}
	};

	public static final int SYNC_CRC=7777;
	/**
	 * 8-byte header: len as an int, then cmd and crc as shorts.
	 */
	static class TSyncDataHead   //数据帧头
	{
		int len;
		short cmd;
		short crc	 =SYNC_CRC;
		
		public int length() { return 8; }

		public int CopyToBuf(byte [] buf,int p)
		{
			// The crc sent is the sync group id plus SYNC_CRC, cast to short; for example, group
			// id 3 gives 7780. The field is overwritten on every call, so its initial value is
			// never sent.
			int guid=g.getSyncGroupId();
			crc = (short) (guid+SYNC_CRC);
			// len goes out exactly as stored; nothing here fills it from length().
			p= sa.int2bufc(len,buf,p);
			p=sa.short2bufc(cmd,buf,p);
			p=sa.short2bufc(crc,buf,p);
			return p;
		}
		/**
		 * Reads all three fields, crc included, without comparing crc against anything.
		 */
		public int getFromBuf(byte [] buf,int p)
		{
			len=sa.buf2int(buf,p);p+=4;
			cmd=sa.buf2short(buf,p);p+=2;
			crc=sa.buf2short(buf,p);p+=2;
			return p;
		}
	};


	/**
	 * Frame body without its own head; TCM_SyncFrame puts it between a head and its trailing no
	 * field.
	 */
	static class TSyncFrame		//同步帧数据结构
	{
		int  itemcount;				//帧数据数量
		int  itemsize;				//单个节目长度
		int tag;

		long FrameNo;			//帧号
		long FrameTick;			//帧时戳

		/**
		 * Slots start null, so CopyToBuf_C needs item[0] to item[itemcount-1] filled, while
		 * getFromBuf creates any that are missing.
		 */
		TSyncItem item[] = new TSyncItem[MAX_ITEMCOUNT];	//同步帧序列

		/**
		 * 28 fixed bytes plus 8 per item; itemcount 3 gives 52.
		 */
		public int length() { return 4 * 3 + 8 * 2 + (TSyncItem.length()) * itemcount; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			// The wire order is FrameNo, FrameTick, tag, itemcount, itemsize, then the items.
			p=sa.long2buf(FrameNo,buf,p);
			p=sa.long2buf(FrameTick,buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(itemcount,buf,p);
			p=sa.int2bufc(itemsize,buf,p);
			for (int i = 0; i < itemcount; i++)
			{
				p=item[i].CopyToBuf_C(buf,  p);
			}
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			FrameNo=sa.buf2long(buf,p);p+=8;
			FrameTick=sa.buf2long(buf,p);p+=8;
			tag=sa.buf2int(buf,p);p+=4;
			itemcount=sa.buf2int(buf,p);p+=4;
			itemsize=sa.buf2int(buf,p);p+=4;
			// Clamps the count to 0..128 before indexing the fixed array. If the wire count is
			// larger, only 128 items are read and p stops after them.
			if (itemcount<0) itemcount=0;
			else if (itemcount>MAX_ITEMCOUNT) itemcount=MAX_ITEMCOUNT;
			for (int i = 0; i < itemcount; i++)
			{
				// Reuses item objects left by earlier reads and allocates only the empty slots.
				if (item[i]==null) item[i]=new TSyncItem();
				p=item[i].getFromBuf(buf,  p);
			}
			return p;
		}
	};

	/**
	 * Reply made of the head and a tag, 12 bytes in total.
	 */
	static class TSM_SyncFrame
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;

		public int length() { return head.length() + 4; }

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			return p;
		}
	};

	/**
	 * Frame message: head, frame body, then the no counter after the variable-length items.
	 */
	static class TCM_SyncFrame		//同步帧数据结构
	{
		TSyncDataHead head = new TSyncDataHead();
		TSyncFrame frame =	new TSyncFrame();
		int    no;

		public int length() { return head.length() + frame.length() + 4; }

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=frame.CopyToBuf_C(buf,  p);
			p=sa.int2bufc(no,buf,p);
			return p;
		}
		/**
		 * Starts at the frame body, so p must already be past the head. no is read only after all
		 * itemcount items.
		 */
		public int getFromBuf(byte [] buf,int p)
		{
			p=frame.getFromBuf(buf,  p);
			no=sa.buf2int(buf,p);p+=4;
			return p;
		}
	};

	/**
	 * Eight one-byte fields naming a playable element and its progress; type and state hold enum
	 * ordinals.
	 */
	public static class TSyncItem
	{//BYTE 8
		public byte tag;
		public byte type; // enum TSyncItemType;
		public byte mcvno;
		public byte pageno;
	
		public byte objno;
		public byte itemno;
		public byte subno;
		public byte state; // enum TSyncResState;
	
	/**
	 * A state byte at or past the enum size gives a placeholder name instead of an enum name.
	 */
	public String getStateName()
	{
		if(state>=TSyncResState.values().length) 
			return "Unkown";
		return TSyncResState.values()[state].name();
	}
	public String getTypeName()
	{
		if(type>=TSyncItemType.values().length) 
			return "Unkown";
		return TSyncItemType.values()[type].name();
	}
        /**
         * Compares with the ordinal, so it matches only while TSyncResState keeps its order.
         */
        public boolean is(TSyncResState st) { return state==st.ordinal(); }
        public void setState(TSyncResState st) {state= (byte)st.ordinal(); }
        public static int length() {return 8;}
        /**
         * Writes the eight bytes in declaration order at p to p+7 and returns p+8.
         */
        public int CopyToBuf_C(byte [] buf,int p)
		{
			buf[p+0]=tag;
			buf[p+1]=type;
			buf[p+2]=mcvno;
			buf[p+3]=pageno;
			buf[p+4]=objno;
			buf[p+5]=itemno;
			buf[p+6]=subno;
			buf[p+7]=state;
			return p+8;
		}
        
        public int getFromBuf(byte [] buf,int p)
		{
			tag=buf[p+0];
			type=buf[p+1];
			mcvno=buf[p+2];
			pageno=buf[p+3];
			objno=buf[p+4];
			itemno=buf[p+5];
			subno=buf[p+6];
			state=buf[p+7];
			return p+8;
		}
        /**
         * Copies all eight byte fields from _o into this object.
         */
        public void copyFrom(TSyncItem _o)
        {
            tag=_o.tag;
            type=_o.type;
            mcvno=_o.mcvno;
            pageno=_o.pageno;
            objno=_o.objno;
            itemno=_o.itemno;
            subno=_o.subno;
            state=_o.state;
        }
	};

	/**
	 * Data notice: tag, the item being played, a sequence number, then datalen, datatype and n1.
	 */
	static class TCM_SyncData 
	{
		TSyncDataHead head=new TSyncDataHead();
		int tag;
		TSyncItem syncitem=new TSyncItem();  //什么在播放？--obj和item

		int no;    //第几次同步
		short datalen;
		byte datatype;
		byte n1;

		int n2;

		public int length() {return head.length()+4+ TSyncItem.length()+12;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=syncitem.CopyToBuf_C(buf,p);
			p=sa.int2bufc(no,buf,p);
			// datalen is a short on the wire, so values above 32767 cannot be carried.
			p=sa.short2bufc(datalen,buf,p);
			buf[p++]=datatype;
			buf[p++]=n1;
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			p=syncitem.getFromBuf(buf,p);
			no=sa.buf2int(buf,p);p+=4;
			datalen=sa.buf2short(buf,p);p+=2;
			datatype=buf[p++];
			n1=buf[p++];;
			return p;
		}
	};

	/**
	 * Info data message. The wire order is tag, frameno, item, s1, s2, no, datalen, datatype, n1,
	 * alllen, handle.
	 */
	static class TCM_SyncInfoData
	{
		TSyncDataHead head=new TSyncDataHead();
		int tag;
		TSyncItem syncitem=new TSyncItem();  //什么在播放？--obj和item

		int		no;    //第几次同步
		long   frameno;
		int     alllen;
		short	datalen;
		byte	datatype;
		byte	n1;

		String	s1;
		String	s2;
		
		int	handle;

		/**
		 * 8 head + 12 for tag and frameno + 8 item + 80 for two 40-byte string slots + 16 for no,
		 * datalen, datatype, n1, alllen and handle = 124.
		 */
		public int length() {return head.length()+12+ TSyncItem.length()+80+16;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.long2buf(frameno,buf,p);
			p=syncitem.CopyToBuf_C(buf,p);
			p=sa.string2buf(s1,buf,p,20);
			p=sa.string2buf(s2,buf,p,20);

			p=sa.int2bufc(no,buf,p);
			p=sa.short2bufc(datalen,buf,p);
			buf[p++]=datatype;
			buf[p++]=n1;

			p= sa.int2bufc(alllen, buf, p);
			p=sa.int2bufc(handle,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			frameno=sa.buf2long(buf,p);p+=8;
			
			p=syncitem.getFromBuf(buf,p);
			
			// Each string slot holds 20 units in 40 bytes, and at most 19 units are read.
			s1=sa.ubuf2string(buf,p,19);p+=20*2;  //20
			s2=sa.ubuf2string(buf,p,19);p+=20*2;

			no=sa.buf2int(buf,p);p+=4;
			datalen=sa.buf2short(buf,p);p+=2;
			datatype=buf[p++];
			n1=buf[p++];

			alllen = sa.buf2int(buf,p); p+=4;
			handle = sa.buf2int(buf,p); p+=4;

			return p;
		}
	};

	/**
	 * Directory copy request: target box, version tag, delete flag, total size and destination
	 * path.
	 */
	static class TCM_SyncCopyDir
	{
		TSyncDataHead head=new TSyncDataHead();

		int tag;
		int    boxno;
		int vertag; //版本控制
		int delold;  //是否删除旧版本。
		long mcvsize;
		String newpath; //拷贝到框的目录
		 
		/**
		 * 8 head + 16 for four ints + 8 for mcvsize + 400 for the newpath slot = 432.
		 */
		public int length() { return head.length()+16+8+ 400; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			p=sa.int2bufc(vertag,buf,p);
			p=sa.int2bufc(delold,buf,p);
			p=sa.long2buf(mcvsize,buf,p); 
			p=sa.string2buf(newpath,buf,p,200);
			return p;
		}
		
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			vertag=sa.buf2int(buf,p);p+=4;
			delold=sa.buf2int(buf,p);p+=4;
			mcvsize=sa.buf2long(buf,p);p+=8;
			newpath=sa.ubuf2string(buf,p,200);p+=400;
			return p;
		}
	};

	/**
	 * Directory copy reply: tag and boxno after the head, 16 bytes in all.
	 */
	static class TSM_SyncCopyDir
	{
		TSyncDataHead head=new TSyncDataHead();

		int tag;
		int    boxno;
		 
		public int length() { return head.length()+8; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			return p;
		}
	};

	/**
	 * File data header: tag, boxno, sequence no and datalen, 24 bytes with the head.
	 */
	static class TCM_SyncCopyFileData
	{
		TSyncDataHead head=new TSyncDataHead();

		int tag;
		int    boxno;
		int	no;
		int datalen;
		
		public int length() { return head.length()+16; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			p=sa.int2bufc(no,buf,p);
			p=sa.int2bufc(datalen,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			no=sa.buf2int(buf,p);p+=4;
			datalen=sa.buf2int(buf,p);p+=4;
			return p;
		}
	};


	/**
	 * File data reply with the same 16-byte layout as TSM_SyncCopyDir.
	 */
	static class TSM_SyncCopyFileData
	{
		TSyncDataHead head=new TSyncDataHead();

		int tag;
		int    boxno;

		public int length() { return head.length()+8; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			return p;
		}
	};

	/**
	 * File start reply with the same 16-byte layout as TSM_SyncCopyDir.
	 */
	static class TSM_SyncCopyFileBegin
	{
		TSyncDataHead head=new TSyncDataHead();

		int tag;
		int    boxno;

		public int length() { return head.length()+8; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			return p;
		}
	};

	/**
	 * File start: tag, boxno, size and lastModified, then a 400-byte name slot; 8+8+16+400 = 432.
	 */
	static class TCM_SyncCopyFileBegin
	{
		TSyncDataHead head=new TSyncDataHead();

		int tag;
		int    boxno;
		long size;
		long lastModified;
		String file;
		 
		public int length() { return head.length()+8+ 16+ 400; }
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			p=sa.long2buf(size,buf,p);
			p=sa.long2buf(lastModified,buf,p);
			p=sa.string2buf(file,buf,p,200);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p);p+=4;
			size=sa.buf2long(buf,p);p+=8;
			lastModified=sa.buf2long(buf,p);p+=8;
			file=sa.ubuf2string(buf,p,200);p+=400;
			return p;
		}
	};

	static class TCM_SyncInfoTxt
	{//参数是文字属性------------发文字
		TSyncDataHead head=new TSyncDataHead();
		int tag;
		long frameno;
		TSyncItem syncitem=new TSyncItem();  //什么在播放？--obj和item

		long k1,k2;
		int n1;
		int n2;
		String txt;

		/**
		 * 8 head + 12 for tag and frameno + 8 item + 16 for k1, k2 + 8 for n1, n2 + 400 for the
		 * txt slot = 452.
		 */
		public int length() {return head.length()+12+ TSyncItem.length()+ 16+8+400;} //包含自身

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.long2buf(frameno,buf,p);
			p=syncitem.CopyToBuf_C(buf,p);
			p=sa.long2buf(k1,buf,p);
			p=sa.long2buf(k2,buf,p);

			p=sa.int2bufc(n1,buf,p);
			p=sa.int2bufc(n2,buf,p);

			p=sa.string2buf(txt,buf,p,200);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			frameno=sa.buf2long(buf,p);p+=8;
			p=syncitem.getFromBuf(buf,p);
			k1=sa.buf2long(buf,p);p+=8;
			k2=sa.buf2long(buf,p);p+=8;
			n1=sa.buf2int(buf,p);p+=4;
			n2=sa.buf2int(buf,p);p+=4;

			txt=sa.ubuf2string(buf,p,199);p+=400;
			return p;
		}
	};

	/**
	 * Program start reply: the wire order is tag, mcvno, boxno, not the declaration order.
	 */
	static class TSM_SyncMcvStart
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int  boxno;
		int  mcvno;
		public int length() {return head.length()+16;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(mcvno,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			mcvno=sa.buf2int(buf,p); p+=4;
			boxno=sa.buf2int(buf,p); p+=4;
			return p;
		}
	};

	/**
	 * Program start request: tag, mcvno, crc, frameno, then the mcvxml slot.
	 */
	static class TCM_SyncMcvStart
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int   mcvno;
		int crc;
		long frameno;
		String mcvxml; //200
		public int length() {return head.length()+4+4+4+8+200;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(mcvno,buf,p);
			p=sa.int2bufc(crc,buf,p);
			p=sa.long2buf(frameno,buf,p);
			p=sa.string2buf(mcvxml,buf,p,100);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			mcvno=sa.buf2int(buf,p); p+=4;
			crc=sa.buf2int(buf,p); p+=4;
			frameno=sa.buf2long(buf,p); p+=8;
			// Reads at most 99 units and skips the 200-byte slot written as 100 units.
			mcvxml=sa.ubuf2string(buf,p,99); p+=200;
			return p;
		}
	};

	/**
	 * Program stop request: on the wire only tag, mcvno and the 200-byte mcvxml slot are carried.
	 */
	static class TCM_SyncMcvStop
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int   mcvno;
		String mcvxml; //200
		int crc;
		public int length() {return head.length()+4+4+200;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(mcvno,buf,p);
			p=sa.string2buf(mcvxml,buf,p,100);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			mcvno=sa.buf2int(buf,p); p+=4;
			mcvxml=sa.ubuf2string(buf,p,99); p+=200;
			return p;
		}
	};

	/**
	 * Start reply: tag, frameno and boxno make a 16-byte body.
	 */
	static class TSM_SyncMcnet
	{
		TSyncDataHead head = new TSyncDataHead();

		int tag;

		long frameno;  //第几帧
		int  boxno;

		public int length() {return head.length()+16;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.long2buf(frameno,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			frameno=sa.buf2long(buf,p);p+=8;
			boxno=sa.buf2int(buf,p); p+=4;

			return p;
		}
	};

	/**
	 * Start request: tag and frameno make a 12-byte body.
	 */
	static class TCM_SyncMcnet
	{
		TSyncDataHead head = new TSyncDataHead();

		int tag;

		long frameno;  //第几帧

		public int length() {return head.length()+12;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.long2buf(frameno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			frameno=sa.buf2long(buf,p);p+=8;
			return p;
		}
	};


	/**
	 * Video chunk header: 8 head + 28 body.
	 */
	static class TCM_SyncVideoData
	{
		TSyncDataHead head = new TSyncDataHead();

		long pos;
		int alllen;
		int tag;
		short datano;
		short datalen;
		int vid;

		short packindex;
		short res1;

		public int length() {return head.length()+28;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(vid,buf,p);
			p=sa.long2buf(pos,buf,p);
			// datalen goes out before datano, the reverse of their declaration order; the reader
			// follows the same order.
			p=sa.short2bufc(datalen,buf,p);
			p=sa.short2bufc(datano,buf,p);
			p=sa.int2bufc(alllen,buf,p);
			p=sa.short2bufc(packindex,buf,p);
			p=sa.short2bufc(res1,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			vid=sa.buf2int(buf,p);p+=4;
			pos=sa.buf2long(buf,p);p+=8;
			datalen=sa.buf2short(buf,p); p+=2;
			datano=sa.buf2short(buf,p); p+=2;
			alllen=sa.buf2int(buf,p); p+=4;
			packindex=sa.buf2short(buf,p); p+=2;
			res1=sa.buf2short(buf,p); p+=2;
			return p;
		}
	};

	/**
	 * Video reply listing up to MAX_LOSE packet numbers after its fixed fields.
	 */
	static class TSM_SyncVideoData
	{
		TSyncDataHead head = new TSyncDataHead();

		long pos;
		int vid;
		int tag;

		short boxno;
		short packindex;
		short packcount;
		short packno[];
		short res1;

		/**
		 * packindex starts at -1 and packcount at 0, with room for 80 packet numbers.
		 */
		public TSM_SyncVideoData()
		{
			packindex=-1;
			packcount=0;
			packno=new short[MAX_LOSE];
		}
		/**
		 * Copies the first packcount numbers but not the head. The source packcount must not
		 * exceed the 80 slots here.
		 */
		public void copyFrom(TSM_SyncVideoData o)
		{
			tag=o.tag;
			vid=o.vid;
			pos=o.pos;
			boxno=o.boxno;
			packindex=o.packindex;
			packcount=o.packcount;
			for(int i=0;i<packcount;i++) packno[i]=o.packno[i];
			res1=o.res1;
		}
		/**
		 * 8 head + 24 fixed + 2 per packet number; packcount 3 gives 38.
		 */
		public int length() {return head.length()+24+packcount*2;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(vid,buf,p);
			p=sa.long2buf(pos,buf,p);
			// The wire order is boxno, res1, packindex, packcount, then the packet numbers.
			p=sa.short2bufc(boxno,buf,p);
			p=sa.short2bufc(res1,buf,p);
			p=sa.short2bufc(packindex,buf,p);
			p=sa.short2bufc(packcount,buf,p);
			for(int i=0;i<packcount;i++)  p=sa.short2bufc(packno[i],buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			vid=sa.buf2int(buf,p);p+=4;
			pos=sa.buf2long(buf,p);p+=8;
			boxno=sa.buf2short(buf,p); p+=2;
			res1=sa.buf2short(buf,p); p+=2;
			packindex=sa.buf2short(buf,p); p+=2;
			packcount=sa.buf2short(buf,p); p+=2;
			// Clamps the count to 0..80 before filling the fixed array; any packet numbers past
			// that are not read.
			if (packcount<0) packcount=0;
			else if (packcount>packno.length) packcount=(short)packno.length;
			for(int i=0;i<packcount;i++){ packno[i]=sa.buf2short(buf,p); p+=2; }
			return p;
		}
	};


	/**
	 * 32-byte body: tag, vid, pos, frameno, then pts, which is last on the wire though declared
	 * before frameno.
	 */
	static class TCM_SyncVideoME
	{
		TSyncDataHead head = new TSyncDataHead();
		long pos;
		long pts;
		long frameno;
		int vid;
		int tag;

		public int length() {return head.length()+32;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(vid,buf,p);
			p=sa.long2buf(pos,buf,p);
			p=sa.long2buf(frameno,buf,p);
			p=sa.long2buf(pts,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			vid=sa.buf2int(buf,p);p+=4;
			pos=sa.buf2long(buf,p);p+=8;
			frameno=sa.buf2long(buf,p);p+=8;
			pts=sa.buf2long(buf,p);p+=8;
			return p;
		}
	};

	/**
	 * Same 32-byte layout and order as TCM_SyncVideoME.
	 */
	static class TCM_SyncVideo
	{
		TSyncDataHead head = new TSyncDataHead();
		long pos;
		long pts;
		long frameno;
		int vid;
		int tag;

		public int length() {return head.length()+32;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(vid,buf,p);
			p=sa.long2buf(pos,buf,p);
			p=sa.long2buf(frameno,buf,p);
			p=sa.long2buf(pts,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			vid=sa.buf2int(buf,p);p+=4;
			pos=sa.buf2long(buf,p);p+=8;
			frameno=sa.buf2long(buf,p);p+=8;
			pts=sa.buf2long(buf,p);p+=8;
			return p;
		}
	};

	/**
	 * Position query: tag and boxno, 16 bytes with the head.
	 */
	static class TCM_GetSyncPos
	{
		//取同步位置
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int  boxno;

		public int length() {return head.length()+8;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p); p+=4;
			return p;
		}
	};

	/**
	 * Position reply with the same tag and boxno layout as TCM_GetSyncPos.
	 */
	static class TSM_SyncPos
	{
		//回送同步位置
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int  boxno;

		public int length() {return head.length()+8;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			boxno=sa.buf2int(buf,p); p+=4;
			return p;
		}
	};

	//从机开始播放命令
	static class TSM_SyncHello
	{
		/**
		 * Member hello reply: the wire order is tag, mode, boxno, a 12-byte body.
		 */
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int mode;
		int  boxno;

		public int length() {return head.length()+4+8;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(mode,buf,p);
			p=sa.int2bufc(boxno,buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			mode=sa.buf2int(buf,p); p+=4;
			boxno=sa.buf2int(buf,p); p+=4;
			return p;
		}
	};

	/**
	 * Hello request: the body written runs tag, ver, dvimode, autosize, bright, then the single
	 * byte.
	 */
	static class TCM_SyncHello
	{
		TSyncDataHead head = new TSyncDataHead();
		int tag;
		int ver;
		int dvimode;
		int autosize;
		float bright;
		byte single;
		byte b1;
		byte b2;
		byte b3;
		int res2;
		int res3;
		int res4;

		public int length() {return head.length()+36;}

		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(ver,buf,p);
			p=sa.int2bufc(dvimode,buf,p);
			p=sa.int2bufc(autosize,buf,p);
			p=sa.float2bufc(bright,buf,p);
			buf[p++]=single;
			return p;
		}

		public int getFromBuf(byte [] buf,int p)
		{
			tag=sa.buf2int(buf,p);p+=4;
			ver=sa.buf2int(buf,p);p+=4;
			dvimode=sa.buf2int(buf,p);p+=4;
			autosize=sa.buf2int(buf,p);p+=4;
			bright=sa.buf2float(buf,p);p+=4;
			single=buf[p++];
			return p;
		}
	};

	//发送一个cmd数据
	public static class TCM_SyncItemCmd
	{
		/**
		 * Same leading layout as TCM_SyncCmd, cmd before tag, but ends with an 8-byte TSyncItem
		 * instead of a string slot.
		 */
		TSyncDataHead head = new TSyncDataHead();
		int cmd;
		int tag;
		int   n1,n2;
		long   n3,n4;
		float f1,f2;

		TSyncItem item = new TSyncItem();

		public int length() {return head.length()+4+4+4+4+8+8+4+4+TSyncItem.length()+392;}
		public int CopyToBuf_C(byte [] buf,int p)
		{
			p=head.CopyToBuf(buf,p);
			p=sa.int2bufc(cmd,buf,p);
			p=sa.int2bufc(tag,buf,p);
			p=sa.int2bufc(n1,buf,p);
			p=sa.int2bufc(n2,buf,p);
			p=sa.long2buf(n3,buf,p);
			p=sa.long2buf(n4,buf,p);
			p=sa.float2bufc(f1,buf,p);
			p=sa.float2bufc(f2,buf,p);
			p=item.CopyToBuf_C(buf,p);
			return p;
		}
		public int getFromBuf(byte [] buf,int p)
		{
			cmd=sa.buf2int(buf,p);p+=4;
			tag=sa.buf2int(buf,p);p+=4;
			n1=sa.buf2int(buf,p);p+=4;
			n2=sa.buf2int(buf,p);p+=4;
			n3=sa.buf2long(buf,p);p+=8;
			n4=sa.buf2long(buf,p);p+=8;
			f1=sa.buf2float(buf,p);p+=4;
			f2=sa.buf2float(buf,p);p+=4;
			p=item.getFromBuf(buf,p);
			return p;
		}
	};

	public static final int OE_TESTCOUNT=20;             //检测任务次数
	public static final int OE_MAX  =8;  //错误数
	public static final int OE_INVALID =-100; //无效状态
}
