/*
 * Fixed ring of preallocated objects handed from a producer thread to a consumer thread. The
 * producer calls beginPutBuf to get the slot after the filled ones, fills it, then calls endPutBuf
 * to count it; the consumer calls beginTakeBuf for the oldest filled slot and endTakeBuf to free
 * it. Both sides wait and notify on the buf array, while crEnabled is a separate monitor for a
 * bounded wait on free space.
 */
package com.ralroren.mcsvr;

  public class SyncBuf {
	private Object[] buf = null;
	private int bufcount=2;
	private int head = 0;
	private int count = 0;
	Object crEnabled = new Object();
	private boolean mIsBeginPut;
	
	boolean isBeginPut(){
		return mIsBeginPut;
	}
	
	/**
	 * Only the references are copied; the slot objects stay shared with the caller's array.
	 */
	SyncBuf(Object buf[]){
		bufcount = buf.length;
		this.buf = new Object[bufcount];
		for (int i=0; i<this.buf.length; i++){
		  this.buf[i] = buf[i];
		}
	}
	
    Object beginPutBuf() {
        synchronized(this.buf) {
            // A full ring waits once; if it is still full when woken, null is returned.
            // mIsBeginPut stays true from such a wait until endPutBuf.
            if (count == bufcount){
              try {
				mIsBeginPut = true;
				buf.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	}
            Object item = null;
            if(count < bufcount) {
                // Slot after the filled ones; e.g. head 3, count 2, bufcount 4 gives (3+2)%4 = 1.
                int i = (head + count)%bufcount;
                item = this.buf[i];//put after count items

            }else{
            	item = null;
            }
            return item;
        }
    }    

    void endPutBuf() {
    	synchronized(this.buf) {
        	if (count < bufcount) {
            	count++;
            	mIsBeginPut = false;
            	buf.notify();
        	}
    	}
    }

    Object beginTakeBuf() {
    	synchronized(this.buf) {
            if (count == 0){
                try {
					buf.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            return count>0?this.buf[head]: null; 
        }
    }
    
    void endTakeBuf() {
    	synchronized(this.buf) {
            // Frees the oldest slot and wakes one waiter on buf and one on crEnabled.
            head = (head+1)%bufcount;
            count--;
            buf.notify();
            notifyEnableEvent();
    	}
    }
    
    //从取出缓冲位置开始算，返回第i个缓冲。i从0开始。
    Object getBuf(int i) {
    	synchronized(this.buf) {
            int ii = (head+i)%bufcount;
            return buf[ii];
    	}
    }

    
    int getEmptyCount() {
    	return bufcount - count;
    }

    int getUseCount() {
    	return count;
    }
    
    /**
     * Wakes all waiters and empties the ring; the slot objects themselves are kept.
     */
    void reset() {
    	synchronized(this.buf) {
    		buf.notifyAll();
    		count = 0;
    		head = 0;
    	}
    }
    
    void notifyEnableEvent() {
        synchronized(crEnabled) {
        	crEnabled.notify();
        }
    }

    void waitEnableEvent() {  //只是等待一段时间
        synchronized(crEnabled) {
            // Waits at most 300 ms and only when no slot is free; endTakeBuf ends the wait early.
            if (getEmptyCount() == 0)
                try {
					crEnabled.wait(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        }
    }

    
}
