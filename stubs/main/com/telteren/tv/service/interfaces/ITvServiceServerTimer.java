// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerTimer extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerTimer {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerTimer";

        /**
         * Unlike an AIDL-generated stub, this class overrides no onTransact, so calls that arrive
         * through transact from another process reach none of these methods.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerTimer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerTimer) ? (ITvServiceServerTimer) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    ST_Time getCurTimer() throws RemoteException;
    boolean setOnTimer(ST_Time a) throws RemoteException;
    ST_Time getOnTimer() throws RemoteException;
    boolean setOnTimeEvent(ST_OnTime_TVDes a) throws RemoteException;
    ST_OnTime_TVDes getOnTimeEvent() throws RemoteException;
    boolean setOnTimerEnable(boolean a) throws RemoteException;
    boolean isOnTimerEnable() throws RemoteException;
    boolean setOffTimer(ST_Time a) throws RemoteException;
    ST_Time getOffTimer() throws RemoteException;
    boolean setOffTimerEnable(boolean a) throws RemoteException;
    boolean isOffTimerEnable() throws RemoteException;
    boolean setSleepMode(EN_SLEEP_TIME_STATE a) throws RemoteException;
    EN_SLEEP_TIME_STATE getSleepMode() throws RemoteException;
}
