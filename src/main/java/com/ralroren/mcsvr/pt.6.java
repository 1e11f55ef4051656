package com.ralroren.mcsvr;

public class pt {
    static class TDataHead{
        int len;
        int cmd;
        
        void set(int aCmd, int bodyLen) {
            cmd = aCmd;
            len = bodyLen;
        }
        public int CopyToBuf(byte[] pdata, int index) {
            index = int2bufc(len, pdata, index);
            index = int2bufc(cmd, pdata, index);
            return index;
        }
        public static int length() {
            return 8;
        }        
    };

    static class TCM_SetV2Port {
        TDataHead head = new TDataHead();
        int tag;
        int x1,y1,w1,h1;
        int x2,y2,w2,h2;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index = int2bufc(tag, pdata, index);
            index = int2bufc(x1, pdata, index);
            index = int2bufc(y1, pdata, index);
            index = int2bufc(w1, pdata, index);
            index = int2bufc(h1, pdata, index);
            index = int2bufc(x2, pdata, index);
            index = int2bufc(y2, pdata, index);
            index = int2bufc(w2, pdata, index);
            index = int2bufc(h2, pdata, index);
            return index;
        }
        public int length() {
            return TDataHead.length() + 4+4+4+4+4+4+4+4+4;
        }
        public int getFromBuf(byte[] pdata,int cbData) {
            tag = buf2int(pdata, cbData);
            cbData+=4;
			x1 = buf2int(pdata, cbData);
			cbData+=4;
			y1 = buf2int(pdata, cbData);
			cbData+=4;
			w1 = buf2int(pdata, cbData);
			cbData+=4;
			h1 = buf2int(pdata, cbData);
			cbData+=4;
			x2 = buf2int(pdata, cbData);
			cbData+=4;
			y2 = buf2int(pdata, cbData);
			cbData+=4;
			w2 = buf2int(pdata, cbData);
			cbData+=4;
			h2 = buf2int(pdata, cbData);
			cbData+=4;
            return cbData;
        }
    };

    static class TSM_FtpShareMedia {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;

            return(index);
        }
    };

    static class TCM_FtpShareMedia {
        TDataHead head = new TDataHead();
        int tag;
        int res_mode;
        String res_path;
        int local_res_mode;
		String local_res_path;
        int res_minsize;
        String res_fileext1;

        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(res_mode, pdata, index);
            index=string2buf(res_path,pdata,index,200);
            index=int2bufc(local_res_mode, pdata, index);
            index=string2buf(local_res_path,pdata,index,200);
            index=int2bufc(res_minsize, pdata, index);
            index=string2buf(res_fileext1,pdata,index,200);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+400+4+400+4+400);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;
			res_mode = buf2int(pdata, index);
			index += 4;
			res_path=ubuf2string(pdata,index,199);   index+=400;
			local_res_mode = buf2int(pdata, index);
			index += 4;
			local_res_path=ubuf2string(pdata,index,199);   index+=400;
			res_minsize = buf2int(pdata, index);
			index += 4;
			res_fileext1=ubuf2string(pdata,index,199);   index+=400;
            return(index);
        }
    };

    static class TSM_FtpSetRoom {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;

            return(index);
        }
    };

    static class TCM_FtpSetRoom {
        TDataHead head = new TDataHead();
        int tag;
        String room;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=string2buf(room,pdata,index,80);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+80*2);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			room=ubuf2string(pdata,index,79);   index+=80*2;
            return(index);
        }
    };
    
    static class TSM_FtpGetSts {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;

            return(index);
        }
    };
    
    static class TCM_FtpGetSts {
        TDataHead head = new TDataHead();
        int tag;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
            return(index);
        }
    };

    static class TSM_FtpSetSts {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        String from;

        int FtpType;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            index=int2bufc(FtpType, pdata, index);
            index=string2buf(from,pdata,index,20);
            return index;
        }

        public int length() {
            return(TDataHead.length()+4+4+4+40);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			handle = buf2int(pdata, index);
			index += 4;        
			FtpType = buf2int(pdata, index);
			index += 4;        
			from=ubuf2string(pdata,index,19);   index+=20*2;
            return(index);
        }
    };
    
    static class TCM_FtpSetSts {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        String from;
        int FtpType;

        String aid;
        String akey;
        String token;
        String endtime;
        int timeoutSec;
        
        String bucket;
        String endpoint;
        
        String room;
        String res1;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            index=string2buf(from,pdata,index,20);
            index=int2bufc(FtpType, pdata, index);

            index=string2buf(aid,pdata,index,100);
            index=string2buf(akey,pdata,index,100);
            index=string2buf(token,pdata,index,800);
            index=string2buf(endtime,pdata,index,28);

            index=int2bufc(timeoutSec, pdata, index);
            index=string2buf(bucket,pdata,index,100);
            index=string2buf(endpoint,pdata,index,100);

            index=string2buf(room,pdata,index,80);
            index=string2buf(res1,pdata,index,60*2);
            return index;
        }
        
        public int length() {
            return(TDataHead.length()+4+4+40+4+100*2+100*2+800*2+28*2+4+100*2+100*2+80*2+60*2*2);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			handle = buf2int(pdata, index);
			index += 4;        
			from=ubuf2string(pdata,index,19);   index+=20*2;
			FtpType = buf2int(pdata, index);
			index += 4;        

            aid=ubuf2string(pdata,index,99);   index+=100*2;
            akey=ubuf2string(pdata,index,99);   index+=100*2;
            token=ubuf2string(pdata,index,799);   index+=800*2;
            endtime=ubuf2string(pdata,index,27);   index+=28*2;
            timeoutSec = buf2int(pdata, index);
            index += 4;
            bucket=ubuf2string(pdata,index,99);   index+=100*2;
            endpoint=ubuf2string(pdata,index,99);   index+=100*2;

            room=ubuf2string(pdata,index,79);   index+=80*2;
            res1=ubuf2string(pdata,index,119);   index+=120*2;
            return index;
        }
    };

    static class TSM_FtpTask {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        int ftpTimeOut;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            index=int2bufc(ftpTimeOut, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			handle = buf2int(pdata, index);
			index += 4;        
			ftpTimeOut = buf2int(pdata, index);
			index += 4;        
            return(index);
        }
    };

    static class TCM_FtpTask {
        TDataHead head = new TDataHead();
        int tag;
        int mode;
        String ftppath;
        String destfile;
        
        int paralen;
        int res2;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(mode, pdata, index);
                
            index=string2buf(ftppath,pdata,index,400);
            index=string2buf(destfile,pdata,index,400);
                
            index=int2bufc(paralen, pdata, index);
            index=int2bufc(res2, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+800+800+4+4+80);
        }

        public int getFromBuf(byte[] pdata,int index) {
			tag = buf2int(pdata, index);
			index += 4;        
			mode = buf2int(pdata, index);
			index += 4;        
			ftppath=ubuf2string(pdata,index,399);   index+=400*2;
			destfile=ubuf2string(pdata,index,399);   index+=400*2;
			paralen = buf2int(pdata, index);
			index += 4;        
			res2 = buf2int(pdata, index);
			index += 4;        
            return(index);
        }
        
    };

    static class TSM_SendData {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            return(index);
        }
    };

    static class TCM_SendData {
        TDataHead head = new TDataHead();
        int tag;
        int handle;
        int filelen;
        int datalen;
        int endtag;
        byte[] data=null;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(handle, pdata, index);
            
            index=int2bufc(filelen, pdata, index);
            index=int2bufc(datalen, pdata, index);
            index=int2bufc(endtag, pdata, index);
            if(datalen>0 && data!=null) {
                System.arraycopy(data, 0, pdata, index, datalen);
            }
            index+=datalen;
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+4+4+4+datalen);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            filelen = buf2int(pdata, index);
            index+=4;
            datalen = buf2int(pdata, index);
            index+=4;
            endtag = buf2int(pdata, index);
            index+=4;
            if(datalen<0 || index<0 || index>pdata.length || datalen>pdata.length-index)
            {
                datalen=0;
            }
            if(datalen>0)
            {
                data=new byte[datalen];
                System.arraycopy(pdata, index, data, 0, datalen);
            }
            return(index);
        }
    };

    static class TCM_SendDataBegin {
        TDataHead head = new TDataHead();
        int tag;
        int datatype;
        int handle;
        int filelen;
        int datalen;
        int endtag;
        int n1,n2,n3,n4;
        String s1,s2;
        int res[]=new int[8];
        byte[] data=null;

        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(datatype, pdata, index);
            index=int2bufc(handle, pdata, index);
            
            index=int2bufc(filelen, pdata, index);
            index=int2bufc(datalen, pdata, index);
            index=int2bufc(endtag, pdata, index);
            index=int2bufc(n1, pdata, index);
            index=int2bufc(n2, pdata, index);
            index=int2bufc(n3, pdata, index);
            index=int2bufc(n4, pdata, index);
            
            index=string2buf(s1,pdata,index,200);
            index=string2buf(s2,pdata,index,200);
            
            // 32 reserved bytes (res) are skipped
            index+=32;
            if(datalen>0 && data!=null) {
                System.arraycopy(data, 0, pdata, index, datalen);
            }
            index+=datalen;
            return index;
        }
        public int length() {
            return(TDataHead.length()+4*10+200*2+200*2+32+datalen);
        }

        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            datatype = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            filelen = buf2int(pdata, index);
            index+=4;
            datalen = buf2int(pdata, index);
            index+=4;
            endtag = buf2int(pdata, index);
            index+=4;
            n1 = buf2int(pdata, index);
            index+=4;
            n2 = buf2int(pdata, index);
            index+=4;
            n3 = buf2int(pdata, index);
            index+=4;
            n4 = buf2int(pdata, index);
            index+=4;
            
            s1=ubuf2string(pdata,index,199);   index+=200*2;
            s2=ubuf2string(pdata,index,199);   index+=200*2;

            index+=32;

            if(datalen<0 || index<0 || index>pdata.length || datalen>pdata.length-index || filelen<datalen)
            {
                datalen=0;
            }
            if(datalen>0)
            {
                data=new byte[filelen];
                System.arraycopy(pdata, index, data, 0, datalen);
            }
            return(index);
        }
        
    };
    
    static class TSM_SetCode {
        TDataHead head = new TDataHead();
        int tag;
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            return(index);
        }
        
    };

    static class TCM_SetCode {
        TDataHead head = new TDataHead();
        int tag;
        String code;
        String code2;
        
        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=string2bufc(code,pdata,index,10);
            index=string2buf(code2,pdata,index,40);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+10+40*2);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            code=cbuf2string(pdata,index,9);   index+=10;
            // code2 is only present when bit 0x2 of tag is set
            if((tag&2)!=0)
            {
                code2=ubuf2string(pdata,index,39);   index+=40*2;
            }
            else
             code2="";
            return(index);
        }
    };

    static class TSM_SyncCmd {
        TDataHead head = new TDataHead();
        int cmd;
        int tag;
        int handle;

        public int CopyToBuf_C(byte[] pdata,int index) {
            index = head.CopyToBuf(pdata, index);
            index=int2bufc(tag, pdata, index);
            index=int2bufc(cmd, pdata, index);
            index=int2bufc(handle, pdata, index);
            return index;
        }
        public int length() {
            return(TDataHead.length()+4+4+4);
        }
        public int getFromBuf(byte[] pdata,int index) {
            tag = buf2int(pdata, index);
            index+=4;
            cmd = buf2int(pdata, index);
            index+=4;
            handle = buf2int(pdata, index);
            index+=4;
            return(index);
        }
    };
    
}
