package com.ralroren.mcsvr;

/**
 * Each message class writes its TDataHead first in CopyToBuf_C, but its getFromBuf starts at the
 * field after the head, so the 8-byte head is parsed separately and the offset past it is passed
 * in. TCM_Packet and TSM_McnetMcdata are the exceptions noted below. All copy and read methods
 * return the offset just past the last byte they handled.
 */
public class pt {

    static class TDataHead {
        int     len;           //数据包长度
        int     cmd;           //数据包类型

        void set(int acmd, int alen)
        {
            // Only stores the values. Nothing checks that len matches the size the owning message
            // actually writes.
            cmd = acmd; len = alen;
        }

        /**
         * Writes len before cmd, 4 bytes each, matching length() of 8.
         */
        public int CopyToBuf(byte []buf, int off)
        {
            int idx = off;
            idx = pt.int2bufc(this.len, buf, idx);
            idx = pt.int2bufc(this.cmd, buf, idx);
            return idx;
        }
        public static int length()
        {
            return 2*4;
        }
    }

    static class TCM_SyncCmd {
        TDataHead   head = new TDataHead();
        int tag;
        int cmd;
        int handle;
        int n1;
        int n2;
        int n3;
        int n4;
        long m1;
        long m2;
        String msg;

        /**
         * The version flag is bit 1 (value 2) of tag. The other tag bits are kept by setVer260.
         */
        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }

        public void setVer260()
        {
            tag = tag|2;
        }

        /**
         * The call order fixes the byte layout. Reordering a call needs the same change in
         * getFromBuf and length().
         */
        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.cmd, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.int2bufc(this.n1, buf, idx);
            idx = pt.int2bufc(this.n2, buf, idx);
            idx = pt.int2bufc(this.n3, buf, idx);
            idx = pt.int2bufc(this.n4, buf, idx);
            idx = pt.long2buf(this.m1, buf, idx);
            idx = pt.long2buf(this.m2, buf, idx);
            idx = pt.string2buf(this.msg, buf, idx, 200);
            return idx;
        }

        public int length() {
            // 8 + 28 + 16 + 400 = 452 bytes. The 400 matches the step getFromBuf takes over msg.
            return head.length()+7*4+2*8+400;
        }

        /**
         * Starts at tag, not at the head. It returns off + 444, which is length() minus the 8-byte
         * head.
         */
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            cmd = pt.buf2int(buf, idx); idx += 4;
            handle = pt.buf2int(buf, idx); idx += 4;
            n1 = pt.buf2int(buf, idx); idx += 4;
            n2 = pt.buf2int(buf, idx); idx += 4;
            n3 = pt.buf2int(buf, idx); idx += 4;
            n4 = pt.buf2int(buf, idx); idx += 4;
            m1 = pt.buf2long(buf, idx); idx += 8;
            m2 = pt.buf2long(buf, idx); idx += 8;
            // Reads at most 199 characters but always advances the full 400-byte slot, so the
            // following offset does not depend on the text.
            msg = pt.ubuf2string(buf, idx, 199); idx += 400;
            return idx;
        }
    }

    static class TPacketObjInfo {
        //发送源，接收者描述
        int          type;          //类型
        String       id;            //设备和对象id
        int          no;
        int          refidx;

        public int CopyToBuf_C(byte[] buf, int off)
        {
            int idx = off;
            idx = pt.int2bufc(this.type, buf, idx);
            idx = pt.string2buf(this.id, buf, idx, 40);
            idx = pt.int2bufc(this.no, buf, idx);
            idx = pt.int2bufc(this.refidx, buf, idx);
            return idx;
        }

        /**
         * id takes a fixed 80-byte slot whatever its text, so this always returns off + 92, equal
         * to length().
         */
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            type = pt.buf2int(buf, idx);   idx += 4;
            id = pt.ubuf2string(buf, idx, 39); idx += 80;
            no = pt.buf2int(buf, idx);  	idx += 4;
            refidx = pt.buf2int(buf, idx);	idx += 4;
            return idx;
        }

        public int length()
        {
            return 4+80+4+4;
        }
    }

    static class TCM_Packet {
        TDataHead       head = new TDataHead();
        TPacketObjInfo  toObj = new TPacketObjInfo();      //目的地址
        TPacketObjInfo  fromObj = new TPacketObjInfo();    //数据来源地址

        int       headlen;      //头部分长度
        int       handlelen;    //handle部分长度
        int       infotype;     //info数据的格式
        int       infolen;      //info部分长度
        int       datatype;     //data数据的类型
        int       datalen;      //data数据长度
        int       err;          //错误码
        int       tag;
        int       cmd;          //命令

        public int CopyToBuf_C(byte[] buf, int off)
        {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = this.toObj.CopyToBuf_C(buf, idx);
            idx = this.fromObj.CopyToBuf_C(buf, idx);
            idx = pt.int2bufc(headlen, buf, idx);
            idx = pt.int2bufc(handlelen, buf, idx);
            idx = pt.int2bufc(infotype, buf, idx);
            idx = pt.int2bufc(infolen, buf, idx);
            idx = pt.int2bufc(datatype, buf, idx);
            idx = pt.int2bufc(datalen, buf, idx);
            idx = pt.int2bufc(err, buf, idx);
            idx = pt.int2bufc(tag, buf, idx);
            idx = pt.int2bufc(cmd, buf, idx);
            return idx;
        }

        public int length()
        {
            // 8 + 92 + 92 + 9*4 = 228 bytes.
            return TDataHead.length() + this.toObj.length() +this.fromObj.length()+4*9;
        }

        /**
         * Unlike the writer, this does not read head and begins directly at toObj. It returns off
         * + 220.
         */
        public int getFromBuf(byte[] buf, int off)
        {
            int idx = off;
            idx = toObj.getFromBuf(buf, idx);
            idx = fromObj.getFromBuf(buf, idx);
            headlen =   pt.buf2int(buf, idx);     idx += 4;
            handlelen = pt.buf2int(buf, idx);    idx += 4;
            infotype =  pt.buf2int(buf,idx);   idx += 4;
            infolen =   pt.buf2int(buf, idx);        idx += 4;
            datatype =  pt.buf2int(buf, idx);    idx += 4;
            datalen =   pt.buf2int(buf, idx);     idx += 4;
            err =       pt.buf2int(buf, idx);         idx += 4;
            tag =       pt.buf2int(buf, idx);         idx += 4;
            cmd =       pt.buf2int(buf,idx);   idx += 4;
            return idx;
        }

        /**
         * Only the low 8 bits of type count here. For example, type 0x1203 gives 3.
         */
        public int getToType(){ return toObj.type & 0xff;}
        public int getFromType(){ return fromObj.type&0xff;}
        /**
         * Size of everything before the data part. For example, headlen 228, handlelen 0 and
         * infolen 16 give 244, and datalen 100 then gives a packet length of 344.
         */
        public int getFirstLen(){ return headlen+handlelen+infolen;}
        public int getPacketLen(){ return headlen+handlelen+infolen+datalen;}
    }

  static class TSM_Packet extends TCM_Packet {
  }

    static class TData_LedMcvIcon {
        int     fmt;        //图片格式
        String  mcvname;    //节目名
        int     imglen;     //图像数据长度
        int     res;        //保留

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = pt.int2bufc(this.fmt, buf, idx);
            idx = pt.string2buf(this.mcvname, buf, idx, 200);
            idx = pt.int2bufc(this.imglen, buf, idx);
            // The last 12 bytes are stepped over, not written, so they keep whatever buf already
            // held. res is never sent.
            idx += 12;
            return idx;
        }
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            fmt = pt.buf2int(buf, idx); idx += 4;
            mcvname = pt.ubuf2string(buf, idx, 199); idx += 400;
            imglen = pt.buf2int(buf, idx); idx += 4;
            // Skips the same 12 reserved bytes the writer steps over. res is not filled.
            idx += 12;
            return idx;
        }
        /**
         * 4 + 400 + 4 + 12 = 420 bytes.
         */
        public int length() { return 4+400+4+4*3; }

    }

    static class TCM_Data {
        TDataHead   head = new TDataHead();
        int tag;
        int datatype;
        int handle;
        int n1;
        int n2;
        int n3;
        int n4;
        String s1;
        String s2;
        int res[] = new int[8];

        public int CopyToBuf_C(byte []buf, int off){
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.datatype, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.int2bufc(this.n1, buf, idx);
            idx = pt.int2bufc(this.n2, buf, idx);
            idx = pt.int2bufc(this.n3, buf, idx);
            idx = pt.int2bufc(this.n4, buf, idx);
            idx = pt.string2buf(this.s1, buf, idx, 200);
            idx = pt.string2buf(this.s2, buf, idx, 200);
            for(int i=0;i<8;i++) idx = pt.int2bufc(this.res[i], buf, idx);
            return idx;
        }
        public int length() {
            // 8 + 28 + 800 + 32 = 868 bytes.
            return head.length()+7*4+2*400+8*4;
        }
        /**
         * Starts at tag, past the head, and returns off + 860.
         */
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            datatype = pt.buf2int(buf, idx); idx+=4;
            handle = pt.buf2int(buf, idx); idx+=4;
            n1 = pt.buf2int(buf, idx); idx+=4;
            n2 = pt.buf2int(buf, idx); idx+=4;
            n3 = pt.buf2int(buf, idx); idx+=4;
            n4 = pt.buf2int(buf, idx); idx+=4;
            s1 = pt.ubuf2string(buf,idx, 199); idx+=400;
            s2 = pt.ubuf2string(buf,idx, 199); idx+=400;
            for(int i=0;i<8;i++) {this.res[i]=pt.buf2int(buf,idx); idx+=4;}
            return idx;
        }
    }

    static class TSM_Data {
        TDataHead   head = new TDataHead();
        int tag;
        int  headlen;
        int  filelen;    //文件长度
        int  datalen;
        int     fmt;             //数据格式.
        int     endtag;         //结束标志
        int     datatype;       // 文件类型
        int    no;             //包内容序号
        int     infolen;       //描述信息长度
        int     fileheadlen;
        short cmd;
        short itemsize;       //items大小

        int     handle;          //句柄

        int     n1;
        int     n2;
        int     n3;
        int     n4;
        int res[] = new int[4];

        /**
         * The wire order differs from the declaration order. Twelve ints come first, then cmd and
         * itemsize as 2-byte shorts, then fileheadlen, fmt, infolen and the four res ints.
         */
        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.datatype, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.int2bufc(this.n1, buf, idx);
            idx = pt.int2bufc(this.n2, buf, idx);
            idx = pt.int2bufc(this.n3, buf, idx);
            idx = pt.int2bufc(this.n4, buf, idx);
            idx = pt.int2bufc(this.endtag, buf, idx);
            idx = pt.int2bufc(this.no, buf, idx);
            idx = pt.int2bufc(this.headlen, buf, idx);
            idx = pt.int2bufc(this.filelen, buf, idx);
            idx = pt.int2bufc(this.datalen, buf, idx);
            idx = pt.short2bufc(this.cmd, buf, idx);
            idx = pt.short2bufc(this.itemsize, buf, idx);
            idx = pt.int2bufc(this.fileheadlen, buf, idx);
            idx = pt.int2bufc(this.fmt, buf, idx);
            idx = pt.int2bufc(this.infolen, buf, idx);
            for (int i = 0; i < 4; i++) {
                idx = pt.int2bufc(this.res[i], buf, idx);
            }
            return idx;
        }

        public int length() {
            // 8 + 48 + 32 = 88. The 32 covers the two shorts (4), the three ints after them (12)
            // and res (16).
            return head.length()+12*4+32;
        }

        /**
         * Reads the first twelve ints in writer order and then four ints into res. It returns off
         * + 64.
         */
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf,idx); idx +=4;
            datatype = pt.buf2int(buf,idx); idx +=4;
            handle = pt.buf2int(buf,idx); idx +=4;
            n1 = pt.buf2int(buf,idx); idx +=4;
            n2 = pt.buf2int(buf,idx); idx +=4;
            n3 = pt.buf2int(buf,idx); idx +=4;
            n4 = pt.buf2int(buf,idx); idx +=4;
            endtag = pt.buf2int(buf,idx); idx +=4;
            no = pt.buf2int(buf,idx); idx +=4;
            headlen = pt.buf2int(buf,idx); idx +=4;
            filelen = pt.buf2int(buf,idx); idx +=4;
            datalen = pt.buf2int(buf,idx); idx +=4;
            for (int i = 0; i < 4; i++) {
                res[i] = pt.buf2int(buf, idx);
                idx += 4;
            }
            return idx;
        }
    }

    static class TCM_SyncPos {
        TDataHead   head = new TDataHead();
        int tag;
        int handle;
        long headmac;

        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }

        public void setVer260()
        {
            tag = tag|2;
        }

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            idx = pt.long2buf(this.headmac, buf, idx);
            return idx;
        }

        public int length() {
            // 8 for the head, 8 for tag and handle, and 8 for headmac.
            return head.length()+8+8;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            handle = pt.buf2int(buf, idx); idx += 4;
            headmac = pt.buf2long(buf, idx); idx += 8;
            return idx;
        }
    }

    static class TSM_SyncPos {
        TDataHead   head = new TDataHead();
        int tag;
        int handle;

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.handle, buf, idx);
            return idx;
        }

        public int length() {
            return head.length()+8;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            handle = pt.buf2int(buf, idx); idx += 4;
            return idx;
        }
    }

    static class TSM_ConfigOnOff {
        TDataHead   head = new TDataHead();
        int tag;
        int RebootTimeMin;
        int OnTimeMin;
        int OffTimeMin;
        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.RebootTimeMin, buf, idx);
            idx = pt.int2bufc(this.OnTimeMin, buf, idx);
            idx = pt.int2bufc(this.OffTimeMin, buf, idx);
            return idx;
        }

        public int length() {
            return head.length()+4*4;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            RebootTimeMin = pt.buf2int(buf, idx); idx += 4;
            OnTimeMin = pt.buf2int(buf, idx); idx += 4;
            OffTimeMin = pt.buf2int(buf, idx); idx += 4;
            return idx;
        }
    }

    static class TCM_SameMode {
        TDataHead   head = new TDataHead();
        int tag;
        int synctype;
        long headmac;
        int randseed;
        int res[] = new int[4];

        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }
        public void setVer260()
        {
            tag = tag|2;
        }

        /**
         * The body is 20 bytes, followed by a 16-byte reserved area, as length() counts.
         */
        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.synctype, buf, idx);
            idx = pt.long2buf(this.headmac, buf, idx);
            idx = pt.int2bufc(this.randseed, buf, idx);
            // res is not written, only skipped
            idx += 16;
            return idx;
        }

        public int length() {
            return head.length()+20+16;
        }

        /**
         * The reserved 16 bytes are skipped, so res keeps the values it already had.
         */
        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            synctype = pt.buf2int(buf, idx); idx += 4;
            headmac = pt.buf2long(buf, idx); idx += 8;
            randseed = pt.buf2int(buf, idx); idx += 4;
            idx += 16;
            return idx;
        }
    }

    static class TSM_SameMode {
        TDataHead   head = new TDataHead();
        int tag;
        int synctype;
        long headmac;
        int sametag;

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx = this.head.CopyToBuf(buf, idx);
            idx = pt.int2bufc(this.tag, buf, idx);
            idx = pt.int2bufc(this.synctype, buf, idx);
            idx = pt.long2buf(this.headmac, buf, idx);
            idx = pt.int2bufc(this.sametag, buf, idx);
            return idx;
        }

        public boolean isVer260()
        {
            if((tag&2)!=0) return true;
            return false;
        }
        public void setVer260()
        {
            tag = tag|2;
        }

        public int length() {
            // 8 + 4 + 4 + 8 + 4 = 28 bytes, so the writer emits 20 bytes after the head.
            return head.length()+4+4+8+4;
        }

        public int getFromBuf(byte[] buf, int off) {
            int idx = off;
            tag = pt.buf2int(buf, idx); idx += 4;
            synctype = pt.buf2int(buf, idx); idx += 4;
            headmac = pt.buf2long(buf, idx); idx += 8;
            sametag = pt.buf2int(buf, idx); idx += 4;
            // Steps over a further 4 bytes after sametag, so this returns off + 24. The buffer
            // must hold those extra bytes past sametag.
            idx += 4;
            return idx;
        }
    }

    static class TCM_DownloadEnd{
        TDataHead   head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int off) {
            // Returns -1 instead of an offset when buf holds fewer than 16 bytes. Callers must
            // test for a negative result before using it as an index.
            if (buf.length < 16) return -1;
            int idx = off;
            idx = head.CopyToBuf(buf, idx);
            idx = int2bufc(tag, buf, idx);
            return idx;
        }

        public int length() { return head.length()+4;}

    }

    static class TSM_DownloadEnd{
        TDataHead   head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int off) {
            // Same -1 return as TCM_DownloadEnd for buffers under 16 bytes. Otherwise it writes 12
            // bytes, as length() gives.
            if (buf.length < 16) return -1;
            int idx = off;
            idx = head.CopyToBuf(buf, idx);
            idx = int2bufc(tag, buf, idx);
            return idx;
        }

        public int length() { return head.length()+4;}

    }

    /**
     * This message carries len and cmd as plain fields rather than a TDataHead, so its own len and
     * cmd come first on the wire.
     */
    static class TSM_McnetMcdata{
        int len;
        int cmd;
        int tag;

        int datatype;

        int filelen;
        int datalen;    //数据长度

        int no;         //块次

        int handle;
        int n1;
        int n2;
        int n3;

        int n4;

        public int CopyToBuf_C(byte[] buf, int off) {
            int idx = off;
            idx =pt.int2bufc(this.len, buf, idx);
            idx =pt.int2bufc(this.cmd, buf, idx);
            idx =pt.int2bufc(this.tag, buf, idx);
            idx =pt.int2bufc(this.datatype, buf, idx);
            idx =pt.int2bufc(this.filelen, buf, idx);
            idx =pt.int2bufc(this.datalen, buf, idx);
            idx =pt.int2bufc(this.no, buf, idx);
            idx =pt.int2bufc(this.handle, buf, idx);
            idx =pt.int2bufc(this.n1, buf, idx);
            idx =pt.int2bufc(this.n2, buf, idx);
            idx =pt.int2bufc(this.n3, buf, idx);
            idx =pt.int2bufc(this.n4, buf, idx);
            return idx;
        }

        public int length(){return 4*12;}

        /**
         * Unlike the other readers, this one starts at len and reads the head fields too. It
         * returns off + 48, equal to length().
         */
        public int getFromBuf(byte []fbuf, int off){
            int idx=off;
            len = buf2int(fbuf,idx); idx +=4;
            cmd =  buf2int(fbuf,idx); idx +=4;
            tag = buf2int(fbuf,idx); idx +=4;
            datatype = buf2int(fbuf, idx); idx +=4;
            filelen = buf2int(fbuf,idx); idx +=4;
            datalen = buf2int(fbuf,idx); idx +=4;
            no = buf2int(fbuf,idx); idx +=4;
            handle = buf2int(fbuf,idx); idx +=4;
            n1 = buf2int(fbuf,idx); idx +=4;
            n2 = buf2int(fbuf,idx); idx +=4;
            n3 = buf2int(fbuf,idx); idx +=4;
            n4 = buf2int(fbuf,idx); idx +=4;
            return idx;
        }
    }

}
