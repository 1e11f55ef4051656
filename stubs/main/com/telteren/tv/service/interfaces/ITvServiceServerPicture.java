// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerPicture extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerPicture {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerPicture";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so calls from
         * another process get Binder's default handling, which returns false for non-system codes,
         * unlike an AIDL-generated Stub.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerPicture asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerPicture) ? (ITvServiceServerPicture) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    EN_MS_PICTURE getPictureModeIdx() throws RemoteException;
    boolean setPictureModeIdx(EN_MS_PICTURE a) throws RemoteException;
    MAPI_VIDEO_ARC_Type getVideoArc() throws RemoteException;
    boolean setVideoArc(MAPI_VIDEO_ARC_Type a) throws RemoteException;
    boolean execVideoItem(EN_MS_VIDEOITEM a1, int a2) throws RemoteException;
    int getVideoItem(EN_MS_VIDEOITEM a) throws RemoteException;
    boolean setBacklight(int a) throws RemoteException;
    int getBacklight() throws RemoteException;
    boolean setColorTempIdx(EN_MS_COLOR_TEMP a) throws RemoteException;
    EN_MS_COLOR_TEMP getColorTempIdx() throws RemoteException;
    boolean setColorTempPara(T_MS_COLOR_TEMPEX_DATA a) throws RemoteException;
    T_MS_COLOR_TEMPEX_DATA getColorTempPara() throws RemoteException;
    boolean setMpegNR(EN_MS_MPEG_NR a) throws RemoteException;
    EN_MS_MPEG_NR getMpegNR() throws RemoteException;
    boolean setNR(EN_MS_NR a) throws RemoteException;
    EN_MS_NR getNR() throws RemoteException;
    boolean setMWEStatus(EN_MWE_TYPE a) throws RemoteException;
    EN_MWE_TYPE getMWEStatus() throws RemoteException;
    boolean setPCHPos(int a) throws RemoteException;
    int getPCHPos() throws RemoteException;
    boolean setPCVPos(int a) throws RemoteException;
    int getPCVPos() throws RemoteException;
    boolean setPCClock(int a) throws RemoteException;
    int getPCClock() throws RemoteException;
    boolean setPCPhase(int a) throws RemoteException;
    int getPCPhase() throws RemoteException;
    boolean ExecAutoPc() throws RemoteException;
    int getDlcAverageLuma() throws RemoteException;
    boolean freezeImage() throws RemoteException;
    boolean unFreezeImage() throws RemoteException;
    void ExecVideoItemForSystemUI(EN_MS_VIDEOITEM a1, int a2, EN_INPUT_SOURCE_TYPE a3) throws RemoteException;
    int getVideoItemForSystemUI(EN_MS_VIDEOITEM a1, EN_INPUT_SOURCE_TYPE a2) throws RemoteException;
    boolean setLocalDimmingMode(EN_LOCAL_DIMMING_MODE a) throws RemoteException;
    boolean setLocalDimmingBrightLevel(int a) throws RemoteException;
    boolean setTurnOffLocalDimmingBacklight(boolean a) throws RemoteException;
}
