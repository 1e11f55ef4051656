// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITvServiceServer extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServer {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServer";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so calls from
         * another process get Binder's default handling, unlike an AIDL-generated Stub.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServer) ? (ITvServiceServer) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    ITvServiceServerAudio getAudioManager() throws RemoteException;
    ITvServiceServerChannel getChannelManager() throws RemoteException;
    ITvServiceServerCommon getCommonManager() throws RemoteException;
    ITvServiceServerPicture getPictureManager() throws RemoteException;
    ITvServiceServerPip getPipManager() throws RemoteException;
    ITvServiceServerS3D getS3DManager() throws RemoteException;
    ITvServiceServerTimer getTimerManager() throws RemoteException;
}
