// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerAudio extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerAudio {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerAudio";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so audio calls from
         * another process get Binder's default handling, which answers system codes and returns
         * false otherwise, unlike an AIDL-generated Stub that unmarshals each method.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerAudio asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerAudio) ? (ITvServiceServerAudio) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean setSoundMode(EN_SOUND_MODE a) throws RemoteException;
    EN_SOUND_MODE getSoundMode() throws RemoteException;
    boolean setVolume(int a) throws RemoteException;
    int getVolume() throws RemoteException;
    boolean setEarPhoneVolume(int a) throws RemoteException;
    int getEarPhoneVolume() throws RemoteException;
    boolean setMuteFlag(boolean a) throws RemoteException;
    boolean GetMuteFlag() throws RemoteException;
    boolean setBass(int a) throws RemoteException;
    int getBass() throws RemoteException;
    boolean setTreble(int a) throws RemoteException;
    int getTreble() throws RemoteException;
    boolean setBalance(int a) throws RemoteException;
    int getBalance() throws RemoteException;
    boolean setAVCMode(boolean a) throws RemoteException;
    boolean getAVCMode() throws RemoteException;
    boolean setSurroundMode(EN_SURROUND_MODE a) throws RemoteException;
    EN_SURROUND_MODE getSurroundMode() throws RemoteException;
    boolean setSpdifOutMode(EN_SPDIF_OUT_MODE a) throws RemoteException;
    EN_SPDIF_OUT_MODE getSpdifOutMode() throws RemoteException;
    boolean setEqBand120(int a) throws RemoteException;
    int getEqBand120() throws RemoteException;
    boolean setEqBand500(int a) throws RemoteException;
    int getEqBand500() throws RemoteException;
    boolean setEqBand1500(int a) throws RemoteException;
    int getEqBand1500() throws RemoteException;
    boolean setEqBand5k(int a) throws RemoteException;
    int getEqBand5k() throws RemoteException;
    boolean setEqBand10k(int a) throws RemoteException;
    int getEqBand10k() throws RemoteException;
    boolean setBassSwitch(EN_ON_OFF_TYPE a) throws RemoteException;
    EN_ON_OFF_TYPE getBassSwitch() throws RemoteException;
    boolean setBassVolume(int a) throws RemoteException;
    int getBassVolume() throws RemoteException;
    boolean setPowerOnOffMusic(EN_ON_OFF_TYPE a) throws RemoteException;
    EN_ON_OFF_TYPE getPowerOnOffMusic() throws RemoteException;
    boolean setWallmusic(EN_ON_OFF_TYPE a) throws RemoteException;
    EN_ON_OFF_TYPE getWallmusic() throws RemoteException;
    boolean setSeparateHear(EN_ON_OFF_TYPE a) throws RemoteException;
    EN_ON_OFF_TYPE getSeparateHear() throws RemoteException;
    boolean setDGClarity(EN_ON_OFF_TYPE a) throws RemoteException;
    EN_ON_OFF_TYPE getDGClarity() throws RemoteException;
    boolean setTrueBass(EN_ON_OFF_TYPE a) throws RemoteException;
    EN_ON_OFF_TYPE getTrueBass() throws RemoteException;
    void setDtvOutputMode(EN_DTV_SOUND_MODE a) throws RemoteException;
    EN_DTV_SOUND_MODE getDtvOutputMode() throws RemoteException;
    void volumeUp() throws RemoteException;
    void volumeDown() throws RemoteException;
}
