// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerPip extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerPip {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerPip";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so calls from
         * another process get Binder's default handling, unlike an AIDL-generated Stub.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerPip asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerPip) ? (ITvServiceServerPip) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean getIsPipOn() throws RemoteException;
    void setPipOnFlag(boolean a) throws RemoteException;
    boolean checkPipSupport(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) throws RemoteException;
    boolean checkPipSupportOnSubSrc(EN_INPUT_SOURCE_TYPE a) throws RemoteException;
    EN_PIP_RETURN enablePipTV(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2, VIDEO_WINDOW_TYPE a3) throws RemoteException;
    boolean setPipSubwindow(VIDEO_WINDOW_TYPE a) throws RemoteException;
    void setPipDisplayFocusWindow(EN_SCALER_WIN a) throws RemoteException;
    EN_PIP_RETURN enablePipMM(EN_INPUT_SOURCE_TYPE a1, VIDEO_WINDOW_TYPE a2) throws RemoteException;
    boolean disablePip() throws RemoteException;
    IntArrayList getSubWindowSourceList(boolean a) throws RemoteException;
    IntArrayList getMainWindowSourceList() throws RemoteException;
    boolean checkPopSupport(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) throws RemoteException;
    EN_PIP_RETURN enablePopTV(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) throws RemoteException;
    EN_PIP_RETURN enablePopMM(EN_INPUT_SOURCE_TYPE a) throws RemoteException;
    boolean disablePop() throws RemoteException;
    boolean checkTravelingModeSupport(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) throws RemoteException;
    EN_PIP_RETURN enableTravelingModeTV(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) throws RemoteException;
    EN_PIP_RETURN enableTravelingModeMM(EN_INPUT_SOURCE_TYPE a) throws RemoteException;
    boolean disableTravelingMode() throws RemoteException;
    boolean enable3dDualView(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2, VIDEO_WINDOW_TYPE a3, VIDEO_WINDOW_TYPE a4) throws RemoteException;
    boolean disable3dDualView() throws RemoteException;
    boolean isPipModeEnabled() throws RemoteException;
}
