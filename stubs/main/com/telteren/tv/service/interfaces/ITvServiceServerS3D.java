// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerS3D extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerS3D {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerS3D";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so calls from
         * another process get Binder's default handling, unlike an AIDL-generated Stub.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerS3D asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerS3D) ? (ITvServiceServerS3D) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean setSelfAdaptiveDetect(EN_ThreeD_Video_SELFADAPTIVE_DETECT a) throws RemoteException;
    EN_ThreeD_Video_SELFADAPTIVE_DETECT getSelfAdaptiveDetect() throws RemoteException;
    boolean setSelfAdaptiveLevel(EN_ThreeD_Video_SELFADAPTIVE_LEVEL a) throws RemoteException;
    EN_ThreeD_Video_SELFADAPTIVE_LEVEL getSelfAdaptiveLevel() throws RemoteException;
    boolean setDisplayFormat(EN_ThreeD_Video_DISPLAYFORMAT a) throws RemoteException;
    EN_ThreeD_Video_DISPLAYFORMAT getDisplayFormat() throws RemoteException;
    boolean set3DTo2D(EN_ThreeD_Video_3DTO2D a) throws RemoteException;
    EN_ThreeD_Video_3DTO2D getDisplay3DTo2DMode() throws RemoteException;
    boolean set3DDepthMode(int a) throws RemoteException;
    int get3DDepthMode() throws RemoteException;
    boolean set3DOffsetMode(int a) throws RemoteException;
    int get3DOffsetMode() throws RemoteException;
    boolean setAutoStartMode(EN_ThreeD_Video_AUTOSTART a) throws RemoteException;
    EN_ThreeD_Video_AUTOSTART getAutoStartMode() throws RemoteException;
    boolean set3DOutputAspectMode(EN_ThreeD_Video_3DOUTPUTASPECT a) throws RemoteException;
    EN_ThreeD_Video_3DOUTPUTASPECT get3DOutputAspectMode() throws RemoteException;
    boolean setLRViewSwitch(EN_ThreeD_Video_LRVIEWSWITCH a) throws RemoteException;
    EN_ThreeD_Video_LRVIEWSWITCH getLRViewSwitch() throws RemoteException;
    void setDisplayFormatForUI(int a) throws RemoteException;
    int getCurrent3dFormatIndex() throws RemoteException;
}
