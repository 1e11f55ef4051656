package com.ralroren.mcsvr;

/**
 * Holds the message structs. Every message starts with an 8-byte TDataHead, and each CopyToBuf_C
 * returns the next write offset, or -1 if buf is under 16 bytes.
 */
public class pt {

    // 所有的数据包以TDataHead开始
    static class TDataHead {
        int cmd;
        int len;// Length包含头本身
        /**
         * Serializers write head as it stands, so cmd and len stay 0 unless this is called first.
         */
        void set(int cmd, int len){
            this.cmd=cmd;
            this.len=len;
        }
        /**
         * Writes len before cmd, the reverse of the field order. At datapos 0, len fills bytes
         * 0-3, cmd fills 4-7, and 8 is returned.
         */
        public int CopyToBuf(byte[] buf, int datapos){
            int2bufc(len,buf,datapos);
            int2bufc(cmd,buf,datapos+4);
            return datapos+8;
        }
        static public int length(){
            return 8;
        }
    }

    // -----------------------------------------------------------
    // 连接服务器
    static class TCM_Hello {
        TDataHead head = new TDataHead();
        int tag;
    }

    static class TSM_Hello {
        TDataHead head = new TDataHead();
        int ver;// 当前版本
        short[] SSID = new short[40]; // 当前SSID
        float scale;// 当前字体缩放
        /**
         * Wire order is ver, scale, then SSID, which differs from the field order. Returns -1 on a
         * buffer under 16 bytes, otherwise the offset after the last byte written.
         */
        public int CopyToBuf_C(byte[] buf, int datapos, final String sszina){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(ver,buf,datapos);
            datapos=float2bufc(scale,buf,datapos);
            datapos = string2buf(sszina, buf, datapos, 40);//SSID的内容
            return datapos;
        }
        public int length(){
            // 8 header + 4 ver + 4 scale + 40 shorts * 2 = 96 bytes.
            return head.length()+8+40*2 ;
        }

    }

    static class TCM_ClientInfo {
        TDataHead head = new TDataHead();
        int tag;
        int clienttype;// 移动端类型
        int clientver;// 移动端版本号
        long clientmac;//移动端MAC地址
        int length(){
            // 8 + three 4-byte ints + 8-byte mac = 28 bytes.
            return head.length()+20;
        }
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(clienttype,buf,datapos);
            datapos=pt.int2bufc(clientver,buf,datapos);
            datapos=pt.long2buf(clientmac,buf,datapos);
            return datapos;
        }
    }

    // 测试单板
    static class TCM_TestLed {
        TDataHead head = new TDataHead();
        int tag;
        int clienttype;// 移动端类型
        int clientver;// 移动端版本号
        long clientmac;//移动端MAC地址
        int length(){
            // 8 + three 4-byte ints + 8-byte mac = 28 bytes.
            return head.length()+20;
        }
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(clienttype,buf,datapos);
            datapos=pt.int2bufc(clientver,buf,datapos);
            datapos=pt.long2buf(clientmac,buf,datapos);
            return datapos;
        }
    }

    static class TSM_TestLed {
        TDataHead head = new TDataHead();
        short[] szName = new short[40];// 单板名称
        short[] szMcv = new short[40];// 当前MCV名称
        char[] mcid = new char[12];// MAC
        int ver;// 硬件版本
        int diskspace = 0; // SIZE
        int width;// LED宽
        int height;// LED高
        char[] model = new char[4];//型号
        char[] code = new char[8];//编号
        int para = 0;//参数
        byte mtmode = 0;//显示模式
        byte boxtype = 0;//Mac类型
        short para2;//参数2
        int tag2;//额外标志
        int res;
        String model2;
        String qcpass;
        String code2;
        String stag;
        int vertag;
        long mac;
        /**
         * The strings, box type and cpuid come from the parameters; szName, szMcv, mcid, model and
         * code are never read here.
         */
        public int CopyToBuf_C(byte[] buf, int datapos, final String sszina, final String szmac,int boxtype,final String sssss,long cpuid,final String model1,final String code1){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(ver,buf,datapos);
            datapos=pt.int2bufc(width,buf,datapos);
            datapos=pt.int2bufc(height,buf,datapos);
            datapos = string2buf(sszina, buf,datapos,40);
            datapos = string2buf(szmac, buf,datapos,40);
            // A fixed value, not taken from any field, written between the two strings and the box
            // type.
            datapos=pt.int2bufc(30322,buf,datapos);
            // This writes the boxtype parameter as a 4-byte int; the boxtype field goes out later
            // as a single byte.
            datapos=pt.int2bufc(boxtype,buf,datapos);
            // Either branch fills a 12-byte slot, the width given to string2bufc, so the fields
            // after it keep their offsets; sssss must not be null.
            if(sssss.length()>0){
                datapos = string2bufc(sssss, buf,datapos,12);
            }
            else {
                // With no string, the slot holds cpuid in 8 bytes, a zero byte, and 3 skipped
                // bytes that keep whatever buf already held.
                long2buf(cpuid,buf,datapos);
                datapos+=8;
                buf[datapos]=0;
                datapos+=4;
            }
            datapos=pt.int2bufc(diskspace,buf,datapos);
            datapos = string2bufc(model1, buf,datapos,4);
            // cpuid is written here on both branches, so it appears twice when sssss is empty.
            datapos = long2buf(cpuid,buf,datapos);
            datapos = string2bufc(code1, buf,datapos,8);
            datapos=pt.int2bufc(para,buf,datapos);
            buf[datapos++]=mtmode;
            buf[datapos++]=this.boxtype;
            datapos=pt.short2bufc(para2,buf,datapos);
            datapos=pt.int2bufc(tag2,buf,datapos);
            datapos=pt.int2bufc(res,buf,datapos);
            datapos = string2bufc(model2, buf,datapos,40);
            datapos = string2buf(this.qcpass, buf,datapos,40);
            datapos = string2buf(this.code2, buf,datapos,20);
            datapos = string2buf(this.stag, buf,datapos,200);

            return datapos;
        }
        public int length(){
            // 8 + 12 + 80 + 80 + 8 + 12 + 40 + 40 + 80 + 40 + 400 = 800 bytes.
            return head.length()+4*3+40*2+40*2+8+4*3+40+40+80+40+400 ;
        }
    }

    static class TCM_SetLedName {
        TDataHead head = new TDataHead();
        short[] szName;// 单板名称
    }

    static class TSM_SetLedName {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    // 服务器设置
    static class TCM_SetSvrAddr {
        TDataHead head = new TDataHead();
        short[] szAddr;// 服务器地址
        int port;// 端口
        int workmode; // 工作模式
        int test;
    }

    static class TSM_SetSvrAddr {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    // 设备管理员
    static class TCM_GetAdmin {
        TDataHead head = new TDataHead();
        int tag;
    }

    static class TSM_GetAdmin {
        TDataHead head = new TDataHead();
        int tag;
        int videomode; // 当前显示模式
        public int CopyToBuf_C(byte[] buf, int datapos,final String sszina){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(videomode,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4*2 ;
        }
    }

    static class TCM_SetAdmin {
        TDataHead head = new TDataHead();
        int tag;
        int videomode; // 当前显示模式
    }

    static class TSM_SetAdmin {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos,final String sszina){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TCM_GetMcvList {
        /**
         * Left null, unlike most messages; assign a TDataHead before use.
         */
        TDataHead head;
        int tag;
    }

    static class TSM_GetMcvList {
        TDataHead head = new TDataHead();
        int tag=0;// 结构标签
        int count=0;
        int datalen=0;
        public int CopyToBuf_C(byte[] buf, int datapos,final String sszina){
            if (buf.length < 16)
                return -1;
            // datalen is the UTF-16 char count of sszina, and the same count is the write limit,
            // so the whole string follows the fixed fields. sszina must not be null.
            datalen=sszina.length();
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(count,buf,datapos);
            datapos=pt.int2bufc(datalen,buf,datapos);
            datapos = string2buf(sszina, buf, datapos, sszina.length());
            return datapos;
        }
        /**
         * Only the fixed part, 8 + 3 * 4 = 20 bytes; the variable string written by CopyToBuf_C
         * comes on top.
         */
        public int length(){
            return head.length()+4 * 3 ;
        }
    }

    static class TCM_DefaultMcv {
        TDataHead head = new TDataHead();
        short[] szMcv;
        int res1;//没使用
        int res2;
        int res3;//没使用
        int res4;
        int winno;
    }


    static class TSM_DefaultMcv {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TCM_FileData {
        TDataHead head = new TDataHead();
        int tag;
        int no;//第几份
        int datalen;//当前数据长度,总共的数据长度
        char data[];//数据


        /**
         * Only the fixed part is written; data is left out.
         */
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(no,buf,datapos);
            datapos=pt.int2bufc(datalen,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 * 3 ;
        }
        /**
         * The header is not read; datapos must already point past it. Returns datapos + 12, just
         * past datalen.
         */
        public int getFromBuf(byte buf[], int datapos){
            tag=pt.buf2int(buf,datapos);datapos+=4;
            no=pt.buf2int(buf,datapos);datapos+=4;;
            datalen=pt.buf2int(buf,datapos);datapos+=4;;
            return datapos;
        }
    }

    static class TSM_FileData {
        TDataHead head = new TDataHead();
        int tag;
        int no;//第几份
        int datalen;//当前数据长度

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(no,buf,datapos);
            datapos=pt.int2bufc(datalen,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4*3 ;
        }
        public int getFromBuf(byte buf[], int datapos){
            tag=pt.buf2int(buf,datapos);datapos+=4;
            no=pt.buf2int(buf,datapos);datapos+=4;;
            datalen=pt.buf2int(buf,datapos);datapos+=4;;
            return datapos;
        }
    }
    ;

    static class TCM_BeginFile {
        TDataHead head = new TDataHead();
        short[] szFileName;//文件名
        int size;
        int datalen;//数据最大长度
        int no;//第几份
        short[] szDestPath;//要存储的目录
        char data[];//数据

        /**
         * Wire order is name, path, size, part number, max length, taken from the parameters
         * rather than the fields.
         */
        public int CopyToBuf_C(byte[] buf, int datapos, final String szZina,final String szPath, int fsize, int num, int maxlen){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos = string2buf(szZina, buf,datapos,200);
            datapos = string2buf(szPath, buf,datapos,200);
            datapos=pt.int2bufc(fsize,buf,datapos);
            datapos=pt.int2bufc(num,buf,datapos);
            datapos=pt.int2bufc(maxlen,buf,datapos);
            return datapos;
        }
        public int length(){
            // 8 + two 400-byte strings + 12 = 820 bytes.
            return head.length()+400*2+4*3 ;
        }
    }

    static class TSM_BeginFile {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TCM_FontScale{
        TDataHead head = new TDataHead();
        float scale;
    }

    static class TSM_FontScale{
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TCM_SetWifi{
        TDataHead head = new TDataHead();
        short[] SSID;
        short[] pwd;
        short[] type;
        /**
         * The only message here whose header is filled in its constructor; length() depends only
         * on the static header size, so calling it here is fine.
         */
        public TCM_SetWifi(){
            head.len=length();
            head.cmd=0x0132;
        }
        public int SetBuf(byte[] buf, int datapos,String ssid,String pwd1,String type1){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos = string2buf(ssid, buf,datapos,40);
            datapos = string2buf(pwd1, buf,datapos,40);
            datapos = string2buf(type1, buf,datapos,20);
            return datapos;
        }
        public int length(){
            // 8 + 200 = 208, which becomes head.len.
            return head.length()+200 ;
        }
    }

    static class TSM_SetWifi{
        TDataHead head = new TDataHead();
        int tag;
        short mess[]=new short[100];
        public int CopyToBuf_C(byte[] buf, int datapos,String mess){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.string2buf(mess,buf,datapos,100);
            return datapos;
        }
        public int length(){
            // 8 + 4 tag + 100 shorts * 2 = 212 bytes.
            return head.length()+4+100*2 ;
        }
    }

    static class TCM_SetScreenSize{
        /**
         * Left null; assign a TDataHead before use.
         */
        TDataHead head;
        int width;
        int height;
    }

    static class TSM_GetScreenSize{
        TDataHead head = new TDataHead();
        int tag;
        int width;
        int height;
        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.int2bufc(width,buf,datapos);
            datapos=pt.int2bufc(height,buf,datapos);
            return datapos;
        }
        public int length(){
            // 8 + tag + width + height = 20 bytes.
            return head.length()+4+8 ;
        }
    }

    static class TCM_GetScreenSize{
        /**
         * Left null; assign a TDataHead before use.
         */
        TDataHead head;
    }

    //删除MCV
    static class TCM_DelMcv {
        /**
         * Left null; assign a TDataHead before use.
         */
        TDataHead head;
        short[] szMcv;
    }

    static class TSM_DelMcv {
        TDataHead head = new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int datapos){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            return datapos;
        }
        public int length(){
            return head.length()+4 ;
        }
    }

    static class TSM_CurMcv {
        TDataHead head = new TDataHead();
        short[] szMcv = new short[200];// 当前MCV名称
        short[] szMcvName = new short[40];// 当前MCV节目名称

        public int CopyToBuf_C(byte[] buf, int datapos, final String ssszina, final String mxmessage){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos = string2buf(ssszina, buf, datapos, 200);
            datapos = string2buf(mxmessage, buf, datapos, 40);
            return datapos;
        }
        public int length(){
            // 8 + 200 shorts * 2 + 40 shorts * 2 = 488 bytes.
            return head.length()+400+80 ;
        }
    }

    static class TSM_SvrMsg{
        TDataHead head = new TDataHead();
        int tag;
        short szMess[]=new short[100];
        public int CopyToBuf_C(byte[] buf, int datapos,String mess){
            if (buf.length < 16)
                return -1;
            datapos = head.CopyToBuf(buf, datapos);
            datapos=pt.int2bufc(tag,buf,datapos);
            datapos=pt.string2buf(mess,buf,datapos,100);
            return datapos;
        }
        public int length(){
            // 8 + 4 tag + 100 shorts * 2 = 212 bytes.
            return head.length()+4+100*2 ;
        }
    }

    static class TCM_SvrMsg{
        TDataHead head = new TDataHead();
        int tag;
        short cmd[];
    }

        static class TCM_TestNet{
            TDataHead head = new TDataHead();
            int tag;
        }
}
