/*
 * Reentrant mutual-exclusion lock on the object's monitor: the owning thread may call lock
 * repeatedly, each call raising count, and the lock is freed once unlock brings count down to
 * zero.
 */
package com.ralroren.mcsvr;

public class Lock
    {
    private boolean isLock = false;
    private Thread isLocakBy = null;
    private int count = 0;

    synchronized public void lock()
          {
          Thread newThread=Thread.currentThread();
          boolean interrupted=false;
          while(isLock&&newThread!=isLocakBy){
            try
              {
              wait();
              }catch(InterruptedException e){
              interrupted=true;
              }
            }
          // An interrupt during wait is remembered and the thread's interrupt flag is set again
          // after acquiring, so lock does not give up early.
          if(interrupted)
            {
            newThread.interrupt();
            }
          count++;
          isLocakBy=newThread;
          isLock=true;
          }

    synchronized public void unlock()
          {
          if(Thread.currentThread()==isLocakBy)
            {
            count--;            
            }
          if(count<=0)
            {
            isLock=false;
            notify();
            }
          }
    public int getLockCount()
      {
      return(count);
      }
    }
