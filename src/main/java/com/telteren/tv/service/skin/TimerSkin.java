package com.telteren.tv.service.skin;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.telteren.tv.service.aidl.EN_SLEEP_TIME_STATE;
import com.telteren.tv.service.aidl.EN_TIME_ON_TIME_SOURCE;
import com.telteren.tv.service.aidl.ST_OnTime_TVDes;
import com.telteren.tv.service.aidl.ST_Time;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerTimer;

/**
 * Interface of timer for TV end .
 */
public class TimerSkin
{
    /**
     * Holds only the result of the last connect. isConnectionOk looks at the proxy instead.
     */
    private boolean isBindOk;
    private Context superContext;
    private ITvServiceServerTimer iTvServiceTimer;
    /**
     * Saved by connect for use in onServiceConnected. It stays null if connect was never called.
     */
    private Handler handler = null;
    /**
     * construct function.
     * 
     * @param context
     */
    public TimerSkin(Context context)
    {
        this.superContext = context;
    }

    /**
     * connect to TV service.
     * 
     * @param h
     *            Handler
     * @return true for connect to TV service succeed, else return false
     */
    public boolean connect(Handler h)
    {
        handler = h;
        // Looks up the service registered as "tv_services" directly. If that name is absent,
        // asInterface gets a null binder, returns null, and connect reports false.
        ITvServiceServer iTvService = ITvServiceServer.Stub.asInterface(ServiceManager.getService("tv_services"));
        if (iTvService != null) 
        {
        try 
        {
            // The bind is marked OK even if the returned manager is null. Every method below
            // guards against that with its own null check.
            iTvServiceTimer = iTvService.getTimerManager();
            isBindOk = true;
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            isBindOk = false;
        }
        }
        else
        {
            isBindOk = false;
        }
        return isBindOk;
    }

    /**
     * disconnect TV service; nothing is released.
     */
    public void disconnect()
    {
    }

    /**
     * True whenever a proxy is held, from connect or onServiceConnected. It becomes false after
     * onServiceDisconnected.
     */
    public boolean isConnectionOk()
    {
        return (iTvServiceTimer != null);
    }
    /**
     * Get system current timer ,this function is to get system current timer time.
     *
     * @return system current timer.
     */
    public ST_Time getCurTimer()
    {
        // Every call checks for a null proxy first. Getters then return null and setters return
        // false, so a missing connection never throws here.
        if(iTvServiceTimer == null)
        {
            // The tag is this.toString(), which is the default Object form since it is not
            // overridden. Frame 0 of a freshly created Exception is the current method, so the
            // message ends with "getCurTimer".
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return null;
        }
        try 
        {
            // null is returned both when no proxy is held and when the remote call fails.
            return iTvServiceTimer.getCurTimer();
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Set the absolute time to turn on the TV ,this function is to set the system time to turn on the TV.
     *
     * @param stOnTime tv on time.
     * @return true,set tv time on is success,or false.
     */
    public boolean setOnTimer(ST_Time stOnTime)
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        // Must come before normalize, which is invoked on stOnTime.
        if(stOnTime == null)
        {
            Log.e(this.toString(),"Input pointer is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        // Runs on the caller's object just before it is sent to the service.
        stOnTime.normalize(true);
        try 
        {
            return iTvServiceTimer.setOnTimer(stOnTime);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get On time.
     *
     * @return time that open system 
     */
    public ST_Time getOnTimer()
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return null;
        }
        try 
        {
            return iTvServiceTimer.getOnTimer();
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Set the mode on / off / timer
     * 
     * @param stOnTimerEvent tvon timer description
     * @return Returns true if on time event is set; false otherwise.
     */
    public boolean setOnTimeEvent(ST_OnTime_TVDes stOnTimerEvent)
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        if(stOnTimerEvent == null)
        {
            Log.e(this.toString(),"Input pointer is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        // The _NUM entry is a count sentinel. Only sources declared before it pass, and the
        // sentinel itself is rejected.
        if(stOnTimerEvent.enTVSrc.ordinal() >= EN_TIME_ON_TIME_SOURCE.EN_Time_OnTimer_Source_NUM.ordinal())
        {
            Log.e(this.toString(),"Input params out of boundary!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        try 
        {
            return iTvServiceTimer.setOnTimeEvent(stOnTimerEvent);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets the schedule involving mode.
     * 
     * @return On time description.
     */
    public ST_OnTime_TVDes getOnTimeEvent()
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return null;
        }
        try 
        {
            return iTvServiceTimer.getOnTimeEvent();
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Allows or disallows On Timer.
     *
     * @param enable    true, enable tvon timer mode,or disenable.
     * @return Returns true if on timer is enabled; false otherwise.
     */
    public boolean setOnTimerEnable(boolean enable)
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        try 
        {
            // The returned boolean is the service's result. It is false also when the proxy is
            // missing or the call fails, whatever enable was.
            return iTvServiceTimer.setOnTimerEnable(enable);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check whether ON Timer is enabled ,this function is to check that tv on timing is enabled.
     * @return true,on timer is enable,or not enable.
     */
    public boolean isOnTimerEnable()
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        try 
        {
            // false is returned on a missing proxy or a remote failure, the same as "disabled".
            return iTvServiceTimer.isOnTimerEnable();
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set the absolute time to turn off the TV ,this function is to set the system time to turn off the TV.
     *
     * @param stOffTime  time of automatically Shutdown.
     * @return true,set tv time off is success,or false.
     */
    public boolean setOffTimer(ST_Time stOffTime)
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        // Checked before normalize, which is invoked on stOffTime.
        if(stOffTime == null)
        {
            Log.e(this.toString(),"Input pointer is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        stOffTime.normalize(true);
        try 
        {
            return iTvServiceTimer.setOffTimer(stOffTime);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get Off time
     *
     * @return off time.
     */
    public ST_Time getOffTimer()
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return null;
        }
        try 
        {
            return iTvServiceTimer.getOffTimer();
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return null;
        }
    }
 

    /**
     * Allows or disallows Off Timer ，this function is to set Off Timer to enable or not enable.
     * @param enable    true, enable tvoff timer mode,or disenable.
     * @return Returns true if off timer is enabled; false otherwise.
     */
    public boolean setOffTimerEnable(boolean enable)
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        try 
        {
            return iTvServiceTimer.setOffTimerEnable(enable);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check whether off Timer is enabled,this function is to check that tv off timing is enabled.
     * @return true,off timer is enable,or not enable.
     */
    public boolean isOffTimerEnable()
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        try 
        {
            return iTvServiceTimer.isOffTimerEnable();
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the Sleep Mode.
     * 
     * @param enSleep EN_SLEEP_TIME_STATE
     * @return true for setting sleep state succeed, else return false
     */
    public boolean setSleepMode(EN_SLEEP_TIME_STATE enSleep)
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        // STATE_SLEEP_TOTAL is the count entry. Any state at or past its ordinal is refused before
        // reaching the service.
        if(enSleep.ordinal() >= EN_SLEEP_TIME_STATE.STATE_SLEEP_TOTAL.ordinal())
        {
            Log.e(this.toString(),"Input params out of boundary!\t"+new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        try 
        {
            return iTvServiceTimer.setSleepMode(enSleep);
        } catch (RemoteException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return Sleep mode status,EN_SLEEP_TIME_STATE
     */
    public EN_SLEEP_TIME_STATE getSleepMode()
    {
        if(iTvServiceTimer == null)
        {
            Log.e(this.toString(),"Timer service head is null!\t"+new Exception().getStackTrace()[0].getMethodName());
            return null;
        }
        try 
        {
            return iTvServiceTimer.getSleepMode();
        } catch (RemoteException e) 
        {
        	// This is the only getter that also writes the failure to the debug log.
        	Log.d("timer skin", "Unexpected remote exception",e );
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the timer service binder and notifies the handler once connected.
     */
    protected ServiceConnection tvServiceTimerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder s)
        {
            // Overrides any proxy that connect stored earlier.
            iTvServiceTimer = ITvServiceServerTimer.Stub.asInterface(s);
            // With no handler from connect, the binder is kept and no message is posted.
            if(handler!=null)
            {
                Message msg = handler.obtainMessage(); 
                // what is always Integer.MAX_VALUE. The "Index" extra is what separates this
                // notice from the 3D skin's.
                msg.what = Integer.MAX_VALUE; 
                Bundle bundle = new Bundle(); 
                // 0x7FFFFFFE is Integer.MAX_VALUE - 1.
                bundle.putInt("Index", 0x7FFFFFFE); 
                msg.setData(bundle);
                msg.sendToTarget(); 
            }
            // Logged whether or not a handler was notified.
            Log.d("timer Skin","connection ok");
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            // Later calls hit the null guards and return null or false until the service connects
            // again.
            iTvServiceTimer = null;
        }
    };
}
