/*
 * Serializes values into a fixed-size byte array at a moving write offset. Each write places its
 * bytes at the current offset, through the sa helpers or System.arraycopy, and then advances the
 * offset, so consecutive calls lay fields out back to back. getDatalen reports the offset itself,
 * so seeking backward shortens the reported data length.
 */
package com.ralroren.mcsvr;

public class BufWriter {
    private int off;
    int buflen;
    byte[] buf;

    public BufWriter(int buflen) {
        this.buflen = buflen;
        this.buf = new byte[buflen];
    }

    public byte[] getBuf() {
        return this.buf;
    }

    public int getOff() {
        return this.off;
    }

    public int getBuflen() {
        return this.buflen;
    }

    public int getDatalen() {
        return this.off;
    }

    public boolean setOff(int off) {
        // Accepts 0 through buflen-1; an offset equal to buflen is refused and leaves the current
        // one unchanged.
        if(off >= 0 && off < this.buflen) {
            this.off = off;
            return true;
        } else {
            return false;
        }
    }

    public void writeInt(int v) {
        sa.int2bufc(v, this.buf, this.off);
        this.off += 4;
    }

    public void writeFloat(float v) {
        sa.float2bufc(v, this.buf, this.off);
        this.off += 4;
    }

    public boolean writeFloatBuf(float[] buf, int len) {
        // A len beyond the array is cut to the array length; each float takes 4 bytes, so 3 floats
        // move the offset by 12.
        if(len > buf.length) {
            len = buf.length;
        }

        for(int i = 0; i < len; ++i) {
            sa.float2bufc(buf[i], this.buf, this.off);
            this.off += 4;
        }

        return true;
    }

    public boolean writeIntBuf(int[] buf, int len) {
        if(len > buf.length) {
            len = buf.length;
        }

        for(int i = 0; i < len; ++i) {
            sa.int2bufc(buf[i], this.buf, this.off);
            this.off += 4;
        }

        return true;
    }

    public boolean writeShortBuf(short[] buf, int len) {
        if(len > buf.length) {
            len = buf.length;
        }

        for(int i = 0; i < len; ++i) {
            sa.short2bufc(buf[i], this.buf, this.off);
            this.off += 2;
        }

        return true;
    }

    public void writeShort(short v) {
        sa.short2bufc(v, this.buf, this.off);
        this.off += 2;
    }

    public void writeBytes(byte[] buf, int off, int len) {
        // Copies only what fits: with buflen 16, off 12 and len 10, 4 bytes are copied and the
        // offset ends at 16.
        if(len > this.buflen - this.off) {
            len = this.buflen - this.off;
        }

        if(len > 0) {
            System.arraycopy(buf, off, this.buf, this.off, len);
            this.off += len;
        }

    }

    public void seek(int offset) {
        // The result of setOff is ignored, so an out-of-range offset leaves the position as it
        // was.
        this.setOff(offset);
    }

    public int getOffset() {
        return this.off;
    }

    // Writes the string as little-endian UTF-16 with a zero terminator; the offset
    // always advances by the full field size of maxlen characters.
    public void writeStringW(String v, int maxlen) {
        int len = 0;
        if(v != null) {
            len = v.length();
        }

        if(len > maxlen) {
            len = maxlen;
        }

        // A null or empty string writes only the two-byte terminator.
        if(len <= 0) {
            this.buf[this.off + 0] = 0;
            this.buf[this.off + 1] = 0;
            this.off += maxlen * 2;
        } else {
            int i;
            for(i = 0; i < len; ++i) {
                char c = v.charAt(i);
                this.buf[this.off + i * 2 + 0] = (byte)(c & 255);
                this.buf[this.off + i * 2 + 1] = (byte)(c >> 8 & 255);
            }

            // With maxlen 8, "abc" takes 6 bytes plus a 2-byte terminator and the offset moves by
            // 16; a string of 8 or more chars fills all 16 bytes with no terminator.
            if(len < maxlen) {
                this.buf[this.off + len * 2 + 0] = 0;
                this.buf[this.off + len * 2 + 1] = 0;
            }
            this.off += maxlen * 2;
        }
    }
}
