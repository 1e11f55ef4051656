package com.ralroren.mcsvr;

/**
 * Fixed-layout message records. Each CopyToBuf_C writes the header first and returns the position
 * just past its last field, so calls can be chained. Each length() states the byte size it expects
 * for its message, with two bytes per unit for string2buf fields.
 */
public class pt {

    /**
     * Header that prefixes every outgoing message. CopyToBuf writes cmd and len exactly as they
     * are held, so call set() before serializing.
     */
    static class TDataHead {
        int cmd;
        int len;

        void set(int cmd, int len) {
            this.cmd=cmd;
            this.len=len;
        }

        // length first, then command
        public int CopyToBuf(byte[] buf, int offset) {
            int2bufc(len, buf, offset);
            int2bufc(cmd, buf, offset+4);
            return offset+8;
        }

        /**
         * Two 4-byte ints: 4 for len plus 4 for cmd.
         */
        public static int length() {
            return 8;
        }
    }

    static class TCM_LedLogin {
        TDataHead head=new TDataHead();
        int tag;
        int svrtype;
        String lpid;
        String pwd;
        int ver,width,height,ledtag;
        int diskspace;
        String ledname;

        /**
         * The order of these writes is the wire layout, so reordering them changes the message the
         * peer receives.
         */
        public int CopyToBuf_C(byte[] buf, int offset) {
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(svrtype, buf, pos);
            pos=string2buf(lpid, buf, pos, 20);
            pos=string2buf(pwd, buf, pos, 20);
            pos=int2bufc(ver, buf, pos);
            pos=int2bufc(width, buf, pos);
            pos=int2bufc(height, buf, pos);
            pos=int2bufc(ledtag, buf, pos);
            pos=int2bufc(diskspace, buf, pos);
            pos=string2buf(ledname, buf, pos, 20);
            return pos;
        }

        public int length() {
            // 8 + 4 + 4 + 40 + 40 + 5*4 + 40 = 156 bytes, with each 20-unit string counted as 40.
            return head.length()+4+4+40+40+4+4+4+4+4+40;
        }

        /**
         * The offset must point past the header, because the read starts at tag. Each string field
         * advances a full 40 bytes whatever length is read from it, so the following ints stay
         * aligned.
         */
        public void getFromBuf(byte[] buf, int offset) {
            int pos=offset;
            tag=buf2int(buf,pos); pos+=4;
            svrtype=buf2int(buf,pos); pos+=4;
            lpid=ubuf2string(buf, pos, 19); pos+=40;
            pwd=ubuf2string(buf, pos, 19); pos+=40;
            ver=buf2int(buf, pos); pos+=4;
            width=buf2int(buf, pos); pos+=4;
            height=buf2int(buf, pos); pos+=4;
            ledtag=buf2int(buf, pos); pos+=4;
            diskspace=buf2int(buf, pos); pos+=4;
        }
    }

    static class TSM_LedPwd {
        TDataHead head=new TDataHead();
        int level,tag,tag2;
        String pwd;

        /**
         * The level, tag and tag2 parameters hide the fields of the same names, so the arguments
         * are written and the fields are ignored. pwd comes from the field.
         */
        public int CopyToBuf_C(byte[] buf, int offset, int level, int tag, int tag2) {
            // The guard checks only the total array size, not offset. Callers must test for -1
            // before using the result as a position.
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(level, buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(tag2, buf, pos);
            pos=string2buf(pwd, buf, pos, 20);
            return pos;
        }

        public int length() {
            return head.length()+4+4+4+40;
        }
    }

    static class TCM_LedPwd {
        TDataHead head=new TDataHead();
        int level,tag,tag2;
        char []pwd;

        /**
         * All three ints and pwd come from the arguments. The pwd field is not read.
         */
        public int CopyToBuf_C(byte[] buf, int offset, int level, int tag,int tag2,String pwd) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(level, buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(tag2, buf, pos);
            pos=string2buf(pwd, buf, pos, 20);
            return pos;
        }

        public int length() {
            return head.length()+4+4+40;
        }
    }

    static class TCM_GetPlayUSB {
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset, int tag) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TSM_GetPlayUSB {
        TDataHead head=new TDataHead();
        int tag;
        int usbmode;//0:未设定， 1:按顺  ， 2: 随机
        int usbstyle;//字符叠加 0：不使用， 1:使用1号字符叠加， 2: 使用2号字符叠加
        String usbCheckFile;//用于检查U盘是否已插入的标志文件
        String usbtext;
        /**
         * As in the login reader, offset points past the header, and each field advances a fixed
         * step whatever string length is read.
         */
        public void getFromBuf(byte[] buf, int offset) {
            //tag+usbmode+usbstyle+usbCheckFile[20];+usbtext[200];//字符叠加内容 
             int pos=offset;
            tag=buf2int(buf,pos); pos+=4;
            usbmode=buf2int(buf, pos); pos+=4;
            usbstyle=buf2int(buf, pos); pos+=4;
            usbCheckFile=ubuf2string(buf, pos, 20); pos+=40;
            usbtext=ubuf2string(buf, pos, 200); pos+=200;
        }

        /**
         * usbtext comes before usbCheckFile in the arguments but after it on the wire. Keep call
         * sites in that order.
         */
        public int CopyToBuf_C(byte[] buf, int offset, int usbmode,int usbstyle,String usbtext,String usbCheckFile) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            // tag is always sent as 0 here, whatever the field holds.
            pos=int2bufc(0, buf, pos); //tag
            pos=int2bufc(usbmode, buf, pos);
            pos=int2bufc(usbstyle, buf, pos);
            pos=string2buf(usbCheckFile, buf, pos, 20);
            pos=string2buf(usbtext, buf, pos, 200);
            return pos;
        }

        public int length() {
            // 8 + 3*4 + 40 + 400 = 460 bytes.
            return head.length()+4+4+4+40+400;
        }
    }

    static class TCM_SetPlayUSB{
        TDataHead head=new TDataHead();
        int tag;
        int usbmode;    //0:未设定， 1:按顺  ， 2: 随机
        int usbstyle;   //字符叠加 0：不使用， 1:使用1号字符叠加， 2: 使用2号字符叠加
        char[] usbCheckFile;     //用于检查U盘是否已插入的标志文件
        char[] usbtext;      //字符叠加内容
    }

    static class TSM_SetPlayUSB{
        TDataHead head=new TDataHead();
        int tag;
        public int CopyToBuf_C(byte [] buf,int offset,int tag) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TSM_SetWifiAP {
        TDataHead head=new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] buf, int offset,int tag) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_SetWifiAP{
        TDataHead head=new TDataHead();
        int tag;
        char []aassid;

        char []appwd;
    }

    static class TSM_CheckTime{
        TDataHead head=new TDataHead();
        int tag,no;
        /**
         * Tick values are longs, unlike the other numeric fields.
         */
        long svrTick,ledTick;
        char []stime;
        int []res;
        int msec;
    }

    static class TCM_CheckTime{
        TDataHead head=new TDataHead();
        int tag,no;
        long ledTick;
        /**
         * Exactly four entries are expected, because CopyToBuf_C writes res[0] to res[3].
         */
        int []res=new int[4];

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(no, buf, pos);
            // ledTick takes 8 bytes on the wire, which is the 8 in length().
            pos=long2buf(ledTick, buf, pos);
            pos=int2bufc(res[0], buf, pos);
            pos=int2bufc(res[1], buf, pos);
            pos=int2bufc(res[2], buf, pos);
            pos=int2bufc(res[3], buf, pos);
            return pos;
        }

        public int length() {
            // 8 + 4 + 4 + 8 + 16 = 40 bytes.
            return head.length()+4+4+8+16;
        }
    }

    static class TCM_BeginCheckTime{
        TDataHead head=new TDataHead();
        int tag;
        long svrTick;
        char []stime;
        float sec;
        int []res;
    }

    static class TSM_TmpText{
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_TmpText {
        TDataHead head=new TDataHead();
        int tag;
        int alignx;
        int left,top,width,height;
        float fontsize;
        int fontcolor,backmode,backcolor;
        int bordercolor,borderwidth;
        String aniMode;
        int speedLevel;//移动速度
        int playCountAll;

        int aligny;
        int wrap;//是否允许自动换行
        int playtimeAll;
        float playtime;
        String txt;
        int drawmode;
        int []res;
    }

    static class TSM_SetMcid{
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_SetMcid{
        TDataHead head=new TDataHead();
        int tag;
        char mcid;
    }

    static class TSM_SetMcv{
        TDataHead head=new TDataHead();
        int tag;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4;
        }
    }

    static class TCM_SetMcv{
        TDataHead head=new TDataHead();
        int tag,cmd;
        short []s1,s2;
        char []data;
        int datalen;
        int []n;
    }

    static class TSM_FTPState{
        TDataHead head=new TDataHead();
        int tag;
        int state;
        int progress,progress2;//已完成百分比
        short []mess=new short[80];
        float speed;//KB/s

        /**
         * The mess parameter hides the short[] field, so the field is never written. Both strings
         * are 80 units each.
         */
        public int CopyToBuf_C(byte[] buf, int offset, String mess,String messErr) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(state, buf, pos);
            pos=int2bufc(progress, buf, pos);
            pos=int2bufc(progress2, buf, pos);
            pos=float2bufc(speed, buf, pos);
            pos=string2buf(mess, buf, pos, 80);
            pos=string2buf(messErr, buf, pos, 80);
            return pos;
        }

        public int length() {
            // 8 + 5*4 + 160 + 160 = 348 bytes.
            return head.length()+4+4+4+4+4+160+160;
        }
    }

    static class TCM_FTPState{
        TDataHead head=new TDataHead();
        int tag;
        char [] svrpath;
    }

    enum TFtpState{ftpNull,ftpStart,ftpOk,ftpFail}
    static class TSM_FTP{
        TDataHead head=new TDataHead();
        int tag;
        String svrpath="";
        int ftpTimeOut;

        /**
         * Unlike its siblings, this method has no buffer-size guard.
         */
        public int CopyToBuf_C(byte[] buf, int offset) {
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=string2buf(svrpath, buf, pos, 80);
            return pos;
        }

        public int length() {
            return head.length()+4+4+80;
        }
    }

    static class TCM_FTP{
        TDataHead head=new TDataHead();
        int tag;
        char [] svrip;
        int port;
        char [] user,pwd;
        short []svrpath;
        short []savepath;
        char [] charset;
        int mode;
        int  res2;
        int paralen;
    };

    static class TSM_SvrData{
        TDataHead head=new TDataHead();
        char []data;
        int cmd=0,tag=0;
        int []n=new int[8];
        float []f=new float[4];
        short []s=new short[100];
        int datalen=0;

        public int CopyToBuf_C(byte[] buf, int offset,String string) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            // These are this record's own cmd and tag fields, written after the header's cmd.
            pos=int2bufc(cmd, buf, pos);
            pos=int2bufc(tag, buf, pos);
            for (int i=0;i<8;i++) pos=int2bufc(n[i], buf, pos);
            for (int i=0;i<4;i++) pos=float2bufc(f[i], buf, pos);
            if (s!=null) pos=string2buf(string, buf, pos, 100);
            else pos=shortArray2bufc(s, 0, 100, buf, pos);
            // datalen is written, but the data bytes that length() counts after it are not written
            // here.
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            // 8 + 4 + 4 + 32 + 16 + 200 = 264 bytes, plus datalen. For example, datalen 50 gives
            // 314.
            return head.length()+4+4+8*4+4*4+100*2+datalen;
        }
    }

    static class TSM_HdmiInSet{//（板子向客户端发送）HDMI输入条件设置
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        int hdmiStartMode;//触发条件 1：直接上画面触发，2：触发远程命令
        int hdmiTimeMode;
        int hdmiTimeCount;
        int hdmiCutLevel;
        int res4;
        int datalen=0;//后续扩展数据

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(hdmiStartMode, buf, pos);
            pos=int2bufc(hdmiTimeMode, buf, pos);
            pos=int2bufc(hdmiTimeCount, buf, pos);
            pos=int2bufc(hdmiCutLevel, buf, pos);
            // The reserved slot is always written as 0, whatever res4 holds.
            pos=int2bufc(0, buf, pos); //res4
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            // Seven ints (tag, four settings, res4, datalen) = 28, so 36 + datalen bytes.
            return head.length()+4*7+datalen;
        }
    };

    static class TSM_McvRelay{
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        int  relayMode;//中继动作方式：0：闭合，1：短接， 2：断开
        int  relayTimeCount;
        int  res4;
        short []name1=new short[40];//中继名称1
        short []name2=new short[40];//中继名称2
        int datalen=0;

        /**
         * The String parameters hide the short[] name fields, so the field arrays are not written.
         */
        public int CopyToBuf_C(byte[] buf, int offset,String name1,String name2) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(relayMode, buf, pos);
            pos=int2bufc(relayTimeCount, buf, pos);
            pos=int2bufc(0, buf, pos); //res4
            pos=string2buf(name1, buf, pos, 40);
            pos=string2buf(name2, buf, pos, 40);
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            // 8 + 4*4 + 80 + 80 + 4 = 188 bytes, plus datalen. Each 40-unit name is counted as 80.
            return head.length()+4*4+80+80+4+datalen;
        }
    };

    static class TSM_McvVolume{//音量值
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        int  volumeMode;//音量调节方式： 0:自动： 1:手动 2:升序调节 3:降序调节 4:静音
        int  volumeManual;//音量值,
        int  curVolume;//当前音量
        int  volumeTimeCount;
        int  res2,res3,res4;
        int datalen=0;//数据长度

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(volumeMode, buf, pos);
            pos=int2bufc(volumeManual, buf, pos);
            pos=int2bufc(curVolume, buf, pos);
            pos=int2bufc(volumeTimeCount, buf, pos);
            // res2 to res4 are always sent as zero, not from their fields.
            pos=int2bufc(0, buf, pos); //res2
            pos=int2bufc(0, buf, pos); //res3
            pos=int2bufc(0, buf, pos); //res4
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            // Nine ints = 36, so 44 + datalen bytes.
            return head.length()+4*9+datalen;
        }
    };

    static class TSM_McvBright{
        TDataHead head=new TDataHead();
        int tag;
        char []data;
        //亮度调节方式：0：自动，1: 手动，2：升序调节，3：降序调节，4：关闭屏幕
        int brightMode;
    
        int brightManual;//亮度值, 0-255,将根据背光模块所用亮度芯片的不同或者PWM的不同，进行对应值的计算，各自处理，不传具体数值
        int curBright;//当前亮度值
        int brightTimeCount;
        int res2,res3,res4;
        int datalen=0;//后续扩展数据

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(brightMode, buf, pos);
            pos=int2bufc(brightManual, buf, pos);
            pos=int2bufc(curBright, buf, pos);
            pos=int2bufc(brightTimeCount, buf, pos);
            pos=int2bufc(0, buf, pos); //res2
            pos=int2bufc(0, buf, pos); //res3
            pos=int2bufc(0, buf, pos); //res4
            pos=int2bufc(datalen, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4*9+datalen;
        }
    };

    static class TCM_Relay{//中继设置
        TDataHead head=new TDataHead();
        int  relayMode;//中继动作方式：0：闭合，1：短接， 2：断开
        short []name1;//中继名称1
        short []name2;//中继名称2
        int  res2,res3,res4;
    };

    static class TSM_Cmd{
        TDataHead head=new TDataHead();
        int tag;
        short []msg;
        int ret;

        public int CopyToBuf_C(byte[] buf, int offset,String msg) {
            // This guard uses 20 instead of the 16 used elsewhere.
            if (buf.length<20) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            // ret follows tag and precedes the 100-unit message.
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(ret, buf, pos);
            pos=string2buf(msg, buf, pos, 100);
            return pos;
        }

        public int length() {
            // 8 + 4 + 4 + 200 = 216 bytes.
            return head.length()+4+4+200;
        }
    }

    static class TCM_Cmd{
        TDataHead head=new TDataHead();
        int cmd,n1,n2,n3,n4;
        float f1;
        float f2;
        char []scmd;
    }

    static class TSM_McvPlayState{
        TDataHead head=new TDataHead();
        int tag,datalen=0;
        int minplaysec;//每个文件最短播放时间（秒），  U盘指令有效
        int playmode;//循环播放模式：0：顺序播放，1：随机播放
        int res1,res2,res3;
        char []data;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            // playmode is written before datalen, and minplaysec is not in the fixed part.
            pos=int2bufc(playmode, buf, pos);
            pos=int2bufc(datalen, buf, pos);
            // with bit 6 of tag set, minplaysec and three reserved ints follow the data
            if (isBit(tag,6)){
                // The data bytes are skipped, not written, so the caller must place them in buf
                // between the datalen field and minplaysec.
                pos+=datalen;
                pos=int2bufc(minplaysec, buf, pos);
                // Three reserved ints are skipped, so whatever buf already holds there is sent.
                pos+=3*4;
            }
            return pos;
        }

        public int length() {
            // For example, datalen 10 gives 8 + 12 + 10 = 30 bytes. With the bit set, 16 more
            // gives 46.
            int datalenTemp=head.length()+4+4+4+datalen;
            // Must test the same bit as CopyToBuf_C, or the declared size and the written layout
            // disagree.
            if (isBit(tag,6)) datalenTemp+=4*4;
            return datalenTemp;
        }
    }

    static class TCM_McvPlayState{
        TDataHead head=new TDataHead();
        int tag,datalen=0;
        int minplaysec;//每个文件最短播放时间（秒），  U盘指令有效
        int playmode;//循环播放模式：0：顺序播放，1：随机播放
        int res1,res2,res3;
        char []data;
    }

    static class TSM_GetMac{
        TDataHead head=new TDataHead();
        int tag;
        char []mac;

        public int CopyToBuf_C(byte[] buf, int offset,String mac) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            // This uses string2bufc, not string2buf, and length() counts 100 bytes for 100 units
            // here, not 200.
            pos=string2bufc(mac, buf, pos, 100);
            return pos;
        }

        public int length() {
            return head.length()+4+100;
        }
    }

    static class TCM_GetMac{
        TDataHead head=new TDataHead();
        int tag;
    }

    static class TSM_AdbCmd{
        TDataHead head=new TDataHead();
        int tag,ret;

        public int CopyToBuf_C(byte[] buf, int offset) {
            if (buf.length<16) return -1;
            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(ret, buf, pos);
            return pos;
        }

        public int length() {
            return head.length()+4+4;
        }
    }

    static class TCM_AdbCmd{
        TDataHead head=new TDataHead();
        int tag,n1,n2,n3,n4;
        char []cmd;
    }

    static class TSM_HdmiIn{
        TDataHead head=new TDataHead();
        int tag,cmd,n1,n2,n3,n4;
        short []res=new short[100];

        public int CopyToBuf_C(byte[] buf, int offset,String res) {
            if (buf.length<16) return -1;

            int pos=offset;
            pos=head.CopyToBuf(buf, pos);
            // cmd is written before tag, the reverse of most records here.
            pos=int2bufc(cmd, buf, pos);
            pos=int2bufc(tag, buf, pos);
            pos=int2bufc(n1, buf, pos);
            pos=int2bufc(n2, buf, pos);
            pos=int2bufc(n3, buf, pos);
            pos=int2bufc(n4, buf, pos);
            pos=string2buf(res, buf, pos, 100);
            return pos;
        }

        public int length() {
            // 8 + 4 + 4 + 16 + 200 = 232 bytes.
            return head.length()+4+4+4*4+200;
        }
    }
}
