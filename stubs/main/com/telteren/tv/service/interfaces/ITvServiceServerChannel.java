// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.telteren.tv.service.aidl.*;

public interface ITvServiceServerChannel extends IInterface {
    /** In-process only: asInterface finds a local implementation, there is no remote proxy. */
    abstract class Stub extends Binder implements ITvServiceServerChannel {
        public static final String DESCRIPTOR = "com.telteren.tv.service.interfaces.ITvServiceServerChannel";

        /**
         * Only attaches the descriptor; this Stub has no onTransact override, so channel calls
         * from another process get Binder's default handling, which answers system codes and
         * returns false otherwise, unlike an AIDL-generated Stub that unmarshals each method.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvServiceServerChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITvServiceServerChannel) ? (ITvServiceServerChannel) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean atvSetAutoTuningStart(int a1, int a2, int a3) throws RemoteException;
    void addProgramToFavorite(EN_FAVORITE_ID a1, int a2, int a3, int a4) throws RemoteException;
    boolean atvSetAutoTuningEnd() throws RemoteException;
    boolean atvSetAutoTuningPause() throws RemoteException;
    boolean atvSetAutoTuningResume() throws RemoteException;
    int atvSetChannel(int a1, boolean a2) throws RemoteException;
    int atvGetCurrentFrequency() throws RemoteException;
    int atvGetProgramInfo(EN_GET_PROGRAM_INFO a1, int a2, int a3, String a4) throws RemoteException;
    EN_ATV_SYSTEM_STANDARD atvGetSoundSystem() throws RemoteException;
    EN_AVD_VIDEO_STANDARD_TYPE atvGetVideoSystem() throws RemoteException;
    int getCurrentChannelNumber() throws RemoteException;
    boolean atvSetForceSoundSystem(EN_ATV_SYSTEM_STANDARD a) throws RemoteException;
    boolean atvSetForceVedioSystem(EN_AVD_VIDEO_STANDARD_TYPE a) throws RemoteException;
    boolean atvSetFrequency(int a) throws RemoteException;
    int atvSetProgramInfo(EN_SET_PROGRAM_INFO a1, int a2, int a3, String a4) throws RemoteException;
    boolean closeSubtitle() throws RemoteException;
    void deleteProgramFromFavorite(EN_FAVORITE_ID a1, int a2, int a3, int a4) throws RemoteException;
    boolean dtvAutoScan() throws RemoteException;
    boolean dtvChangeManualScanRF(int a) throws RemoteException;
    boolean dtvFullScan() throws RemoteException;
    String getAtvStationName(int a) throws RemoteException;
    int getProgramCount(EN_PROGRAM_COUNT_TYPE a) throws RemoteException;
    boolean programSel(int a1, EN_MEMBER_SERVICE_TYPE a2) throws RemoteException;
    void switchAudioTrack(int a) throws RemoteException;
    void setUserScanType(EN_TUNING_SCAN_TYPE a) throws RemoteException;
    void setSystemCountry(EN_MEMBER_COUNTRY a) throws RemoteException;
    void setProgramName(int a1, int a2, String a3) throws RemoteException;
    int setProgramCtrl(EN_SET_PROGRAM_CTRL a1, int a2, int a3, String a4) throws RemoteException;
    void setProgramAttribute(EN_PROGRAM_ATTRIBUTE a1, int a2, int a3, int a4, boolean a5) throws RemoteException;
    void sendDtvScaninfo() throws RemoteException;
    void sendAtvScaninfo() throws RemoteException;
    boolean changeToFirstService(EN_FIRST_SERVICE_INPUT_TYPE a1, EN_FIRST_SERVICE_TYPE a2) throws RemoteException;
    boolean programUp() throws RemoteException;
    boolean programReturn() throws RemoteException;
    boolean programDown() throws RemoteException;
    boolean openSubtitle(int a) throws RemoteException;
    void moveProgram(int a1, int a2) throws RemoteException;
    boolean isSignalStabled() throws RemoteException;
    EN_AVD_VIDEO_STANDARD_TYPE getVideoStandard() throws RemoteException;
    boolean getProgramAttribute(EN_PROGRAM_ATTRIBUTE a1, int a2, int a3, int a4, boolean a5) throws RemoteException;
    int getProgramCtrl(EN_GET_PROGRAM_CTRL a1, int a2, int a3, String a4) throws RemoteException;
    String getProgramName(int a1, EN_MEMBER_SERVICE_TYPE a2, int a3) throws RemoteException;
    EN_ATV_AUDIO_MODE_TYPE getSIFMtsMode() throws RemoteException;
    EN_MEMBER_COUNTRY getSystemCountry() throws RemoteException;
    boolean atvSetManualTuningStart(int a1, int a2, EN_ATV_MANUAL_TUNE_MODE a3) throws RemoteException;
    void atvSetManualTuningEnd() throws RemoteException;
    int getMSrvDtvRoute() throws RemoteException;
    ProgramInfo getCurrProgramInfo() throws RemoteException;
    boolean dtvManualScanFreq(int a) throws RemoteException;
    boolean dtvManualScanRF(int a) throws RemoteException;
    boolean dtvPauseScan() throws RemoteException;
    ProgramInfo getProgramInfo(ProgramInfoQueryCriteria a1, EN_PROGRAM_INFO_TYPE a2) throws RemoteException;
    DtvSubtitleInfo getSubtitleInfo() throws RemoteException;
    boolean makeSourceAtv() throws RemoteException;
    boolean makeSourceDtv() throws RemoteException;
    boolean dtvplayCurrentProgram() throws RemoteException;
    boolean dtvResumeScan() throws RemoteException;
    boolean dtvStartManualScan() throws RemoteException;
    boolean DtvStopScan() throws RemoteException;
    boolean switchMSrvDtvRouteCmd(int a) throws RemoteException;
    DvbMuxInfo getCurrentMuxInfo() throws RemoteException;
    EN_MS_LANGUAGE getCurrentLanguageIndex(String a) throws RemoteException;
    boolean dvbcgetScanParam(DvbcScanParam a) throws RemoteException;
    boolean dvbcsetScanParam(int a1, EN_CAB_CONSTEL_TYPE a2, int a3, int a4, int a5) throws RemoteException;
    void setChannelChangeFreezeMode(boolean a) throws RemoteException;
}
