// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerCommon extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerCommon {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerCommon";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so calls from
         * another process get Binder's default handling, which returns false for non-system codes,
         * unlike an AIDL-generated Stub.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerCommon asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerCommon) ? (ITvServiceServerCommon) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void ForbidDetection() throws RemoteException;
    void AllowDetection() throws RemoteException;
    void StartSourceDetection() throws RemoteException;
    void StopSourceDetection() throws RemoteException;
    void EnableAutoSourceSwitch() throws RemoteException;
    void DisableAutoSourceSwitch() throws RemoteException;
    BoolArrayList GetInputSourceStatus() throws RemoteException;
    void SetInputSource(EN_INPUT_SOURCE_TYPE a) throws RemoteException;
    EN_INPUT_SOURCE_TYPE GetCurrentInputSource() throws RemoteException;
    boolean isSignalStable() throws RemoteException;
    ST_VIDEO_INFO getVideoInfo() throws RemoteException;
    boolean programUp() throws RemoteException;
    boolean programDown() throws RemoteException;
    IntArrayList getSourceList() throws RemoteException;
    void openSurfaceView(int a1, int a2, int a3, int a4) throws RemoteException;
    void setSurfaceView(int a1, int a2, int a3, int a4) throws RemoteException;
    void closeSurfaceView() throws RemoteException;
    boolean setOsdLanguage(EN_MEMBER_LANGUAGE a) throws RemoteException;
    EN_MEMBER_LANGUAGE getOsdLanguage() throws RemoteException;
    boolean setPowerOnSource(EN_TIME_ON_TIME_SOURCE a) throws RemoteException;
    EN_TIME_ON_TIME_SOURCE getPowerOnSource() throws RemoteException;
    boolean upgrade(String a1, String a2) throws RemoteException;
    PresentFollowingEventInfo getPresentFollowingEventInfo(int a1, int a2, boolean a3, int a4) throws RemoteException;
    int getGpioDeviceStatus(int a) throws RemoteException;
    boolean setGpioDeviceStatus(int a1, boolean a2) throws RemoteException;
    void enterSleepMode(boolean a1, boolean a2) throws RemoteException;
    void rebootSystem(String a) throws RemoteException;
    void standbySystem(String a) throws RemoteException;
    void OSD_Set3Dformat(EN_ThreeD_OSD_TYPE a) throws RemoteException;
    void setHotkeyEnableOrNot(boolean a) throws RemoteException;
    boolean getSourceDetectionEnableOrNot() throws RemoteException;
}
