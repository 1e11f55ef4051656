/*
 * Reads values one after another from a byte array through a cursor, off, that each read moves
 * forward. The array comes from a new zeroed buffer, from a whole file, or from a caller's array
 * starting at a given offset. Ints and floats take 4 bytes each, shorts 2, and strings are read
 * from fixed-width fields, so callers must read in exactly the order the data was written.
 */
package com.ralroren.mcsvr;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class BufReader
{
    private int off;
    byte buf[];
    int buflen;
    public BufReader(int buflen)
    {
        this.buflen = buflen;
        this.buf = new byte[buflen];
    }
    /**
     * Sizes the buffer from FileInputStream.available() and reads it in one call; on an exception
     * the trace is printed and buf may stay null.
     */
    public BufReader(String ff)
    {
        try (FileInputStream fs = new FileInputStream(ff)) {
            buflen = fs.available();
            buf = new byte[buflen];
            fs.read(buf,0,buflen);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public BufReader(byte[] buf, int off, int len)
    {
        this.buf = buf;
        this.off = off;
        this.buflen = len;
    }

    /**
     * Takes an absolute index into buf and accepts only 0 through buflen - 1, leaving the cursor
     * unchanged when it returns false.
     */
    public boolean seek(int off) {
        if(off<0 || off>=buflen) return false;
        this.off = off;
        return true;
    }

    /**
     * Skips len bytes with no bounds check.
     */
    public void step(int len){
        off += len;
    }

    public int readInt(){
        int ii = sa.buf2int(buf, off);
        off += 4;
        return ii;
    }

    /**
     * Reads len little-endian ints starting at the cursor, with len capped at the length of the
     * target array, and moves the cursor by 4 bytes for each int read.
     */
    public boolean readIntBuf(int[] buf,int len)
    {
        if(len>buf.length)
            len = buf.length;
        ByteBuffer aa = ByteBuffer.wrap(this.buf,off, len*4);
        aa.order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer aa2 = aa.asIntBuffer();
        aa2.get(buf, 0, len);
        off += len*4;
        return true;
    }

    public float readFloat(){
        float ff = sa.buf2float(buf, off);
        off += 4;
        return ff;
    }

    public boolean readFloatBuf(float[] buf,int len)
    {
        if(len>buf.length)
            len = buf.length;
        ByteBuffer aa = ByteBuffer.wrap(this.buf,off, len*4);
        aa.order(ByteOrder.LITTLE_ENDIAN);
        FloatBuffer aa2 = aa.asFloatBuffer();
        aa2.get(buf, 0, len);
        off+=len*4;
        return true;
    }

    public short readShort(){
        short s = sa.buf2short(buf, off);
        off += 2;
        return s;
    }

    /**
     * Copies at most the bytes left before buflen and does not move the cursor.
     */
    public void readBytes(byte toBuffer[],int offset,int len)
    {
        if(len>buflen-off) {
            len = buflen-off;
        }
        if(len>0)
            System.arraycopy(buf,off,toBuffer,offset,len);
    }

    public int getOffset() {
        return off;
    }

    /**
     * Reads a fixed field of clen two-byte little-endian characters and stops at the first 0
     * character, but always moves the cursor by the full clen*2 bytes. For example, clen = 4 over
     * bytes 41 00 42 00 00 00 00 00 gives "AB" and moves off by 8.
     */
    public String readStringW(int clen)
    {
        int ii, jj;
        String ss;
        if(clen<=0) return "";
        char cc[] = new char[clen];
        for(ii=0; ii<clen; ii++)
        {
            jj = (buf[off+ii*2+0]&0xff) + ((buf[off+ii*2 + 1]&0xff)<<8);
            cc[ii] = (char)jj;
            if(cc[ii]==0)
                break;
        }
        ss = String.valueOf(cc,0,ii);

        off += clen*2;

        return ss;
    }

    /**
     * Maps each byte straight to a char from 0 to 255, stops at the first 0 byte, and always moves
     * the cursor by clen bytes.
     */
    public String readStringA(int clen)
    {
        int ii, jj;
        String ss;
        if(clen<=0) return "";
        char cc[] = new char[clen];
        for(ii=0; ii<clen; ii++)
        {
            jj = (buf[off+ii]&0xff);
            cc[ii] = (char)jj;
            if(cc[ii]==0)
                break;
        }
        ss = String.valueOf(cc,0,ii);

        off += clen;

        return ss;
    }
}
