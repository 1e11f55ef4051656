package com.ralroren.mcsvr;

public class pt {

    static class TDataHead {
        int cmd;
        int len;

        void set(int cmd, int len) {
            this.cmd = cmd;
            this.len = len;
        }

        public int CopyToBuf(byte[] buf, int offset) {
            offset = int2bufc(len, buf, offset);
            offset = int2bufc(cmd, buf, offset);
            return offset;
        }

        public static int length() {
            return 8;
        }
    }

    static class TSM_McBoxGetLook {
        TDataHead head = new TDataHead();
        int tag; // 通信标识
        public float fov = 0;
        public float ex;     //所处相机的X
        public float ey;     //所处相机的Y
        public float ez;     //所处相机的Z
        public float ax;     //查看点X
        public float ay;     //查看点Y
        public float az;     //查看点Z
        public String rem = "";
        public String face = "";
        int lookindex;
        public int tag2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(lookindex, buf, offset);
            offset = float2bufc(ex, buf, offset);
            offset = float2bufc(ey, buf, offset);
            offset = float2bufc(ez, buf, offset);
            offset = float2bufc(ax, buf, offset);
            offset = float2bufc(ay, buf, offset);
            offset = float2bufc(az, buf, offset);
            offset = float2bufc(fov, buf, offset);
            offset = string2buf(rem, buf, offset, 10);
            offset = string2buf(face, buf, offset, 10);
            offset = int2bufc(tag2, buf, offset);

            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 20 + 20 + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            lookindex = buf2int(buf, offset);
            offset += 4;
            ex = buf2float(buf, offset);
            offset += 4;
            ey = buf2float(buf, offset);
            offset += 4;
            ez = buf2float(buf, offset);
            offset += 4;
            ax = buf2float(buf, offset);
            offset += 4;
            ay = buf2float(buf, offset);
            offset += 4;
            az = buf2float(buf, offset);
            offset += 4;
            fov = buf2float(buf, offset);
            offset += 4;
            rem = ubuf2string(buf, offset, 9);
            offset += 20;
            face = ubuf2string(buf, offset, 9);
            offset += 20;
            tag2 = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

    static class TCM_McBoxGetLook {
        TDataHead head = new TDataHead();
        int tag; // 通信标识
        int lookindex;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(lookindex, buf, offset);

            return offset;
        }

        public int length() {
            return head.length() + 8;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            lookindex = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

    static class TSM_SameGroup {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        int handle; //连接标识
        int cmd;
    }

    static class TCM_SameGroup {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        int datalen;
        long headmac;
        long crc;
        int res1;
        int res2;
        int res3;
        int res4;

        byte[] data; //数据

        // The returned offset points at the start of data; data itself is not counted.
        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(datalen, buf, offset);
            offset = long2buf(headmac, buf, offset);
            offset = long2buf(crc, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = int2bufc(res2, buf, offset);
            offset = int2bufc(res3, buf, offset);
            offset = int2bufc(res4, buf, offset);
            System.arraycopy(data, 0, buf, offset, datalen);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 4 + 8 + 8 + 4 + 4 + 4 + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            datalen = buf2int(buf, offset);
            offset += 4;
            headmac = buf2long(buf, offset);
            offset += 8;
            crc = buf2long(buf, offset);
            offset += 8;
            res1 = buf2int(buf, offset);
            offset += 4;
            res2 = buf2int(buf, offset);
            offset += 4;
            res3 = buf2int(buf, offset);
            offset += 4;
            res4 = buf2int(buf, offset);
            offset += 4;

            data = new byte[datalen];
            System.arraycopy(buf, offset, data, 0, datalen);

            return offset;
        }
    }

    static class TSM_TcpCmd {
        TDataHead head = new TDataHead();
        int tag;
        String value; //经过上层编码的发给服务的数据

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = string2buf(value, buf, offset, 400);

            return offset;
        }

        public int length() {
            int len = 0;
            len = head.length() + 4 + 400 * 2;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {

            tag = buf2int(buf, offset);
            offset += 4;
            value = ubuf2string(buf, offset, 399);
            offset += 400 * 2;
            return offset;
        }
    }

    static class TCM_TcpCmd {
        TDataHead head = new TDataHead();
        int tag;
        String cmd;
        int n1;
        int n2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(n1, buf, offset);
            offset = int2bufc(n2, buf, offset);
            offset = string2buf(cmd, buf, offset, 400);

            return offset;
        }

        public int length() {
            int len = 0;
            len = head.length() + 4 + 4 + 4 + 400 * 2;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {

            tag = buf2int(buf, offset);
            offset += 4;
            n1 = buf2int(buf, offset);
            offset += 4;
            n2 = buf2int(buf, offset);
            offset += 4;
            cmd = ubuf2string(buf, offset, 399);
            offset += 400 * 2;

            return offset;
        }
    }

    static class TSM_ComData {
        TDataHead head = new TDataHead();
        int tag;
        int len;
        int res1, res2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(len, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = int2bufc(res2, buf, offset);

            return offset;
        }

        public int length() {
            int len = 0;

            len = head.length() + 4 + 4 + 4 + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            len = buf2int(buf, offset);
            offset += 4;
            res1 = buf2int(buf, offset);
            offset += 4;
            res2 = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

    static class TCM_ComData {
        TDataHead head = new TDataHead();
        int tag;
        int len;
        int res1, res2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(len, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = int2bufc(res2, buf, offset);

            return offset;
        }

        public int length() {
            int len = 0;

            len = head.length() + 4 + 4 + 4 + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            len = buf2int(buf, offset);
            offset += 4;
            res1 = buf2int(buf, offset);
            offset += 4;
            res2 = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }


    static class TUserData {
        short tag;
        short headlen; // 头长度
        int datalen;

        byte datatype;
        byte datafmt;
        byte tag1;
        byte tag2;
        short imgw;
        short imgh;

        String s1; //第一个字串
        String s2; //第二个字串

        public int CopyToBuf_C(byte[] buf, int offset) {

            offset = short2bufc(tag, buf, offset);
            offset = short2bufc(headlen, buf, offset);
            offset = int2bufc(datalen, buf, offset);

            buf[offset++] = datatype;
            buf[offset++] = datafmt;
            buf[offset++] = tag1;
            buf[offset++] = tag2;
            offset = short2bufc(imgw, buf, offset);
            offset = short2bufc(imgh, buf, offset);
            offset = pututf8(s1, buf, offset, 40);
            offset = pututf8(s2, buf, offset, 40);

            return offset;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2short(buf, offset);
            offset += 2;
            headlen = buf2short(buf, offset);
            offset += 2;
            datalen = buf2int(buf, offset);
            offset += 4;

            datatype = buf[offset++];
            datafmt = buf[offset++];
            tag1 = buf[offset++];
            tag2 = buf[offset++];
            imgw = buf2short(buf, offset);
            offset += 2;
            imgh = buf2short(buf, offset);
            offset += 2;

            s1 = getutf8(buf, offset, 39);
            offset += 40;
            s2 = getutf8(buf, offset, 39);
            offset += 40;
            return offset;
        }

        public int length() {
            int len = 0;
            len = 2 + 2 + 4 + 1 + 1 + 1 + 1 + 2 + 2 + 40 + 40;
            return len;
        }
    }


    static class TSM_SyncCopyMcv {
        TDataHead head = new TDataHead();
        int tag;
        String mcv;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = string2buf(mcv, buf, offset, 200);

            return offset;
        }

        public int length() {
            return head.length() + 4 + 400;
        }

        public int getFromBuf(byte[] buf, int offset) {

            tag = buf2int(buf, offset);
            offset += 4;
            mcv = ubuf2string(buf, offset, 199);
            offset += 400;

            return offset;
        }
    }

    static class TCM_SyncCopyMcv {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        String mcv;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = string2buf(mcv, buf, offset, 200);

            return offset;
        }

        public int length() {
            return head.length() + 4 + 400;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            mcv = ubuf2string(buf, offset, 199);
            offset += 400;

            return offset;
        }
    }
    static class TSM_YXDebug {
        int tag;
        int ret;
        int bid;
        int dataid;
        int n1;
        int n2;
        TDataHead head = new TDataHead();

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(ret, buf, offset);
            offset = int2bufc(bid, buf, offset);
            offset = int2bufc(dataid, buf, offset);
            offset = int2bufc(n1, buf, offset);
            offset = int2bufc(n2, buf, offset);
            return offset;
        }

        public int length() {
            int len = head.length() + 4 + 4 + 4 + 4 + 4 + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            ret = buf2int(buf, offset);
            offset += 4;
            bid = buf2int(buf, offset);
            offset += 4;
            dataid = buf2int(buf, offset);
            offset += 4;
            n1 = buf2int(buf, offset);
            offset += 4;
            n2 = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    static class TCM_YXDebug {
        TDataHead head = new TDataHead();
        int tag; //通信标识
        int bid;
        int dataid;
        int n1;
        int n2;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);

            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(bid, buf, offset);
            offset = int2bufc(dataid, buf, offset);
            offset = int2bufc(n1, buf, offset);
            offset = int2bufc(n2, buf, offset);
            return offset;
        }

        public int length() {
            int len = head.length() + 4 + 4 + 4 + 4 + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            bid = buf2int(buf, offset);
            offset += 4;
            dataid = buf2int(buf, offset);
            offset += 4;
            n1 = buf2int(buf, offset);
            offset += 4;
            n2 = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    static class TSM_GetNetInfo {
        TDataHead head = new TDataHead();
        int tag;
        long ethMac;
        long wifiMac;
        long s4GMac;
        String ethIP;
        String wifiIP;
        String s4GIP;
        String PPKey;
        String apName;
        int connectMode;
        String res;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(connectMode, buf, offset);
            offset = long2buf(ethMac, buf, offset);
            offset = long2buf(wifiMac, buf, offset);
            offset = long2buf(s4GMac, buf, offset);
            offset = string2bufc(ethIP, buf, offset, 20);
            offset = string2bufc(wifiIP, buf, offset, 20);
            offset = string2bufc(s4GIP, buf, offset, 20);
            offset = string2bufc(PPKey, buf, offset, 40);
            offset = string2bufc(apName, buf, offset, 40);
            offset = string2bufc(res, buf, offset, 100);
            return offset;
        }

        public int length() {
            int len = head.length() + 4 + 4 + 8 + 8 + 8 + 20 + 20 + 20 + 40 + 40 + 100;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            connectMode = buf2int(buf, offset);
            offset += 4;
            ethMac = buf2long(buf, offset);
            offset += 8;
            wifiMac = buf2long(buf, offset);
            offset += 8;
            s4GMac = buf2long(buf, offset);
            offset += 8;

            ethIP = cbuf2string(buf, offset, 19);
            offset += 20;
            wifiIP = cbuf2string(buf, offset, 19);
            offset += 20;
            s4GIP = cbuf2string(buf, offset, 19);
            offset += 20;

            PPKey = cbuf2string(buf, offset, 39);
            offset += 40;
            apName = cbuf2string(buf, offset, 39);
            offset += 40;
            res = cbuf2string(buf, offset, 99);
            offset += 100;
            return offset;
        }
    }

    static class TCM_GetNetInfo {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            return offset;
        }

        public int length() {
            int len = head.length() + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    static class TSM_StopMcv {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            return offset;
        }

        public int length() {
            int len = head.length() + 4;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            return offset;
        }
    }

    static class TCM_StopMcv {
        TDataHead head = new TDataHead();
        int tag;
        int winno;
        int res1;
        String szMcv;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            offset = int2bufc(winno, buf, offset);
            offset = int2bufc(res1, buf, offset);
            offset = string2buf(szMcv, buf, offset, 200);
            return offset;
        }

        public int length() {
            int len = head.length() + 4 + 4 + 4 + 400;
            return len;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;
            winno = buf2int(buf, offset);
            offset += 4;
            res1 = buf2int(buf, offset);
            offset += 4;
            szMcv = ubuf2string(buf, offset, 199);
            offset += 400;

            return offset;
        }
    }

    static class TSM_GetRunTime {
        TDataHead head = new TDataHead();
        int bootcount;
        long runtick;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(bootcount, buf, offset);
            offset = long2buf(runtick, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4 + 8;
        }

        public int getFromBuf(byte[] buf, int offset) {
            bootcount = buf2int(buf, offset);
            offset += 4;
            runtick = buf2long(buf, offset);
            offset += 8;

            return offset;
        }
    }

    static class TCM_GetRunTime {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            offset = head.CopyToBuf(buf, offset);
            offset = int2bufc(tag, buf, offset);
            return offset;
        }

        public int length() {
            return head.length() + 4;
        }

        public int getFromBuf(byte[] buf, int offset) {
            tag = buf2int(buf, offset);
            offset += 4;

            return offset;
        }
    }

}
