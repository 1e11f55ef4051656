/*
 * Hands out one reusable byte array per thread, keyed by Process.myTid(), so each sending thread
 * can fill a buffer without allocating a new one for every message. getSendBuf looks first at a
 * one-entry cache of the last thread served, then at the list, then at slots released by freebuf
 * (tid 0), and only then allocates a new array of mMaxLen bytes. All shared state is guarded by
 * locking buflist, and release drops every buffer.
 */
package com.ralroren.mcsvr;

import android.os.Process;

import java.util.ArrayList;

public class BufMgr
{
    public static int mMaxLen = 80000;
    static class TBufInfo
    {
        byte buf[];
        int tid;
        int len;
    }
    static private ArrayList<TBufInfo> buflist = new ArrayList<TBufInfo>();
    private static int mLastTid;
    private static TBufInfo mLastBuf;


    /**
     * Sets the shared static length; only buffers allocated after this call get the new size.
     */
    public BufMgr(int buflen)
    {
        mMaxLen = buflen;
    }

    static public byte[] getSendBuf()
    {
        int tid = Process.myTid();
        synchronized (buflist) {
            // The thread ids are compared first, and mLastBuf is read only when they match. The
            // check on mLastBuf.tid catches a cached buffer that freebuf has released or that
            // another thread has since taken over.
            if(tid == mLastTid && mLastBuf.tid == tid)
                return mLastBuf.buf;
        }
        TBufInfo rr = findbuf(tid);
        if(rr!=null)
        {
            synchronized (buflist) {
                mLastBuf = rr;
                mLastTid = tid;
            }
            return rr.buf;
        }

        synchronized (buflist) {
            rr = findemptybuf();
            if (rr != null) {
                rr.tid = tid;
                return rr.buf;
            }
        }

        rr = new TBufInfo();
        rr.buf = new byte[mMaxLen];
        rr.tid = tid;
        rr.len = rr.buf.length;
        synchronized (buflist) {
            buflist.add(rr);
            mLastTid = tid;
            mLastBuf = rr;
        }
        return rr.buf;
    }

    static public TBufInfo findbuf(int tid)
    {
        synchronized (buflist) {
            for(int i=0; i<buflist.size(); i++)
            {
                if(buflist.get(i).tid==tid)
                    return buflist.get(i);
            }
        }
        return null;
    }

    /**
     * Takes no lock of its own, so the caller must hold the buflist lock, as getSendBuf does.
     */
    static public TBufInfo findemptybuf()
    {
        for(int i=0; i<buflist.size(); i++)
        {
            if(buflist.get(i).tid == 0)
                return buflist.get(i);
        }
        return null;
    }

    static public void release()
    {
        synchronized (buflist) {
            buflist.clear();
        }
    }

    /**
     * Marks the calling thread's buffer as free by setting tid to 0, so a later getSendBuf on any
     * thread can reuse it.
     */
    static public void freebuf()
    {
        TBufInfo bb = findbuf(Process.myTid());
        if(bb!=null)
        {
            synchronized (buflist) {
                bb.tid = 0;
            }
        }
    }
}
