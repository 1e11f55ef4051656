// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.interfaces;

import com.telteren.tv.service.aidl.*;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory TV service for machines without the board: each setter that has a matching getter
 * keeps its value (and answers true), the getter gives it back; everything else does nothing and
 * answers the default (false, 0, null; E_PIP_NOT_SUPPORT for PiP). Register it under
 * "tv_services" (under Robolectric: ShadowServiceManager.addBinderService).
 */
public class TvServiceServerMemory extends ITvServiceServer.Stub {
    public final Audio audio = new Audio();
    public final Channel channel = new Channel();
    public final Common common = new Common();
    public final Picture picture = new Picture();
    public final Pip pip = new Pip();
    public final S3D s3d = new S3D();
    public final Timer timer = new Timer();

    @Override public ITvServiceServerAudio getAudioManager() { return audio; }
    @Override public ITvServiceServerChannel getChannelManager() { return channel; }
    @Override public ITvServiceServerCommon getCommonManager() { return common; }
    @Override public ITvServiceServerPicture getPictureManager() { return picture; }
    @Override public ITvServiceServerPip getPipManager() { return pip; }
    @Override public ITvServiceServerS3D getS3DManager() { return s3d; }
    @Override public ITvServiceServerTimer getTimerManager() { return timer; }

    public static class Audio extends ITvServiceServerAudio.Stub {
        private EN_SOUND_MODE soundMode;
        private EN_SURROUND_MODE surroundMode;
        private EN_SPDIF_OUT_MODE spdifOutMode;
        private EN_DTV_SOUND_MODE dtvOutputMode;
        private EN_ON_OFF_TYPE bassSwitch, powerOnOffMusic, wallmusic, separateHear, dgClarity, trueBass;
        private int volume, earPhoneVolume, bass, treble, balance, bassVolume;
        private int eqBand120, eqBand500, eqBand1500, eqBand5k, eqBand10k;
        private boolean muteFlag, avcMode;

        @Override public boolean setSoundMode(EN_SOUND_MODE a) { soundMode = a; return true; }
        @Override public EN_SOUND_MODE getSoundMode() { return soundMode; }
        @Override public boolean setVolume(int a) { volume = a; return true; }
        @Override public int getVolume() { return volume; }
        @Override public boolean setEarPhoneVolume(int a) { earPhoneVolume = a; return true; }
        @Override public int getEarPhoneVolume() { return earPhoneVolume; }
        @Override public boolean setMuteFlag(boolean a) { muteFlag = a; return true; }
        @Override public boolean GetMuteFlag() { return muteFlag; }
        @Override public boolean setBass(int a) { bass = a; return true; }
        @Override public int getBass() { return bass; }
        @Override public boolean setTreble(int a) { treble = a; return true; }
        @Override public int getTreble() { return treble; }
        @Override public boolean setBalance(int a) { balance = a; return true; }
        @Override public int getBalance() { return balance; }
        @Override public boolean setAVCMode(boolean a) { avcMode = a; return true; }
        @Override public boolean getAVCMode() { return avcMode; }
        @Override public boolean setSurroundMode(EN_SURROUND_MODE a) { surroundMode = a; return true; }
        @Override public EN_SURROUND_MODE getSurroundMode() { return surroundMode; }
        @Override public boolean setSpdifOutMode(EN_SPDIF_OUT_MODE a) { spdifOutMode = a; return true; }
        @Override public EN_SPDIF_OUT_MODE getSpdifOutMode() { return spdifOutMode; }
        @Override public boolean setEqBand120(int a) { eqBand120 = a; return true; }
        @Override public int getEqBand120() { return eqBand120; }
        @Override public boolean setEqBand500(int a) { eqBand500 = a; return true; }
        @Override public int getEqBand500() { return eqBand500; }
        @Override public boolean setEqBand1500(int a) { eqBand1500 = a; return true; }
        @Override public int getEqBand1500() { return eqBand1500; }
        @Override public boolean setEqBand5k(int a) { eqBand5k = a; return true; }
        @Override public int getEqBand5k() { return eqBand5k; }
        @Override public boolean setEqBand10k(int a) { eqBand10k = a; return true; }
        @Override public int getEqBand10k() { return eqBand10k; }
        @Override public boolean setBassSwitch(EN_ON_OFF_TYPE a) { bassSwitch = a; return true; }
        @Override public EN_ON_OFF_TYPE getBassSwitch() { return bassSwitch; }
        @Override public boolean setBassVolume(int a) { bassVolume = a; return true; }
        @Override public int getBassVolume() { return bassVolume; }
        @Override public boolean setPowerOnOffMusic(EN_ON_OFF_TYPE a) { powerOnOffMusic = a; return true; }
        @Override public EN_ON_OFF_TYPE getPowerOnOffMusic() { return powerOnOffMusic; }
        @Override public boolean setWallmusic(EN_ON_OFF_TYPE a) { wallmusic = a; return true; }
        @Override public EN_ON_OFF_TYPE getWallmusic() { return wallmusic; }
        @Override public boolean setSeparateHear(EN_ON_OFF_TYPE a) { separateHear = a; return true; }
        @Override public EN_ON_OFF_TYPE getSeparateHear() { return separateHear; }
        @Override public boolean setDGClarity(EN_ON_OFF_TYPE a) { dgClarity = a; return true; }
        @Override public EN_ON_OFF_TYPE getDGClarity() { return dgClarity; }
        @Override public boolean setTrueBass(EN_ON_OFF_TYPE a) { trueBass = a; return true; }
        @Override public EN_ON_OFF_TYPE getTrueBass() { return trueBass; }
        @Override public void setDtvOutputMode(EN_DTV_SOUND_MODE a) { dtvOutputMode = a; }
        @Override public EN_DTV_SOUND_MODE getDtvOutputMode() { return dtvOutputMode; }
        @Override public void volumeUp() { }
        @Override public void volumeDown() { }
    }

    /** No tuner here: only the country, the ATV frequency and the DTV route are kept. */
    public static class Channel extends ITvServiceServerChannel.Stub {
        private EN_MEMBER_COUNTRY systemCountry;
        private int atvFrequency, dtvRoute;

        @Override public void setSystemCountry(EN_MEMBER_COUNTRY a) { systemCountry = a; }
        @Override public EN_MEMBER_COUNTRY getSystemCountry() { return systemCountry; }
        @Override public boolean atvSetFrequency(int a) { atvFrequency = a; return true; }
        @Override public int atvGetCurrentFrequency() { return atvFrequency; }
        @Override public boolean switchMSrvDtvRouteCmd(int a) { dtvRoute = a; return true; }
        @Override public int getMSrvDtvRoute() { return dtvRoute; }

        @Override public boolean atvSetAutoTuningStart(int a1, int a2, int a3) { return false; }
        @Override public void addProgramToFavorite(EN_FAVORITE_ID a1, int a2, int a3, int a4) { }
        @Override public boolean atvSetAutoTuningEnd() { return false; }
        @Override public boolean atvSetAutoTuningPause() { return false; }
        @Override public boolean atvSetAutoTuningResume() { return false; }
        @Override public int atvSetChannel(int a1, boolean a2) { return 0; }
        @Override public int atvGetProgramInfo(EN_GET_PROGRAM_INFO a1, int a2, int a3, String a4) { return 0; }
        @Override public EN_ATV_SYSTEM_STANDARD atvGetSoundSystem() { return null; }
        @Override public EN_AVD_VIDEO_STANDARD_TYPE atvGetVideoSystem() { return null; }
        @Override public int getCurrentChannelNumber() { return 0; }
        @Override public boolean atvSetForceSoundSystem(EN_ATV_SYSTEM_STANDARD a) { return false; }
        @Override public boolean atvSetForceVedioSystem(EN_AVD_VIDEO_STANDARD_TYPE a) { return false; }
        @Override public int atvSetProgramInfo(EN_SET_PROGRAM_INFO a1, int a2, int a3, String a4) { return 0; }
        @Override public boolean closeSubtitle() { return false; }
        @Override public void deleteProgramFromFavorite(EN_FAVORITE_ID a1, int a2, int a3, int a4) { }
        @Override public boolean dtvAutoScan() { return false; }
        @Override public boolean dtvChangeManualScanRF(int a) { return false; }
        @Override public boolean dtvFullScan() { return false; }
        @Override public String getAtvStationName(int a) { return null; }
        @Override public int getProgramCount(EN_PROGRAM_COUNT_TYPE a) { return 0; }
        @Override public boolean programSel(int a1, EN_MEMBER_SERVICE_TYPE a2) { return false; }
        @Override public void switchAudioTrack(int a) { }
        @Override public void setUserScanType(EN_TUNING_SCAN_TYPE a) { }
        @Override public void setProgramName(int a1, int a2, String a3) { }
        @Override public int setProgramCtrl(EN_SET_PROGRAM_CTRL a1, int a2, int a3, String a4) { return 0; }
        @Override public void setProgramAttribute(EN_PROGRAM_ATTRIBUTE a1, int a2, int a3, int a4, boolean a5) { }
        @Override public void sendDtvScaninfo() { }
        @Override public void sendAtvScaninfo() { }
        @Override public boolean changeToFirstService(EN_FIRST_SERVICE_INPUT_TYPE a1, EN_FIRST_SERVICE_TYPE a2) { return false; }
        @Override public boolean programUp() { return false; }
        @Override public boolean programReturn() { return false; }
        @Override public boolean programDown() { return false; }
        @Override public boolean openSubtitle(int a) { return false; }
        @Override public void moveProgram(int a1, int a2) { }
        @Override public boolean isSignalStabled() { return false; }
        @Override public EN_AVD_VIDEO_STANDARD_TYPE getVideoStandard() { return null; }
        @Override public boolean getProgramAttribute(EN_PROGRAM_ATTRIBUTE a1, int a2, int a3, int a4, boolean a5) { return false; }
        @Override public int getProgramCtrl(EN_GET_PROGRAM_CTRL a1, int a2, int a3, String a4) { return 0; }
        @Override public String getProgramName(int a1, EN_MEMBER_SERVICE_TYPE a2, int a3) { return null; }
        @Override public EN_ATV_AUDIO_MODE_TYPE getSIFMtsMode() { return null; }
        @Override public boolean atvSetManualTuningStart(int a1, int a2, EN_ATV_MANUAL_TUNE_MODE a3) { return false; }
        @Override public void atvSetManualTuningEnd() { }
        @Override public ProgramInfo getCurrProgramInfo() { return null; }
        @Override public boolean dtvManualScanFreq(int a) { return false; }
        @Override public boolean dtvManualScanRF(int a) { return false; }
        @Override public boolean dtvPauseScan() { return false; }
        @Override public ProgramInfo getProgramInfo(ProgramInfoQueryCriteria a1, EN_PROGRAM_INFO_TYPE a2) { return null; }
        @Override public DtvSubtitleInfo getSubtitleInfo() { return null; }
        @Override public boolean makeSourceAtv() { return false; }
        @Override public boolean makeSourceDtv() { return false; }
        @Override public boolean dtvplayCurrentProgram() { return false; }
        @Override public boolean dtvResumeScan() { return false; }
        @Override public boolean dtvStartManualScan() { return false; }
        @Override public boolean DtvStopScan() { return false; }
        @Override public DvbMuxInfo getCurrentMuxInfo() { return null; }
        @Override public EN_MS_LANGUAGE getCurrentLanguageIndex(String a) { return null; }
        @Override public boolean dvbcgetScanParam(DvbcScanParam a) { return false; }
        @Override public boolean dvbcsetScanParam(int a1, EN_CAB_CONSTEL_TYPE a2, int a3, int a4, int a5) { return false; }
        @Override public void setChannelChangeFreezeMode(boolean a) { }
    }

    public static class Common extends ITvServiceServerCommon.Stub {
        private EN_INPUT_SOURCE_TYPE inputSource;
        private EN_MEMBER_LANGUAGE osdLanguage;
        private EN_TIME_ON_TIME_SOURCE powerOnSource;

        @Override public void SetInputSource(EN_INPUT_SOURCE_TYPE a) { inputSource = a; }
        @Override public EN_INPUT_SOURCE_TYPE GetCurrentInputSource() { return inputSource; }
        @Override public boolean setOsdLanguage(EN_MEMBER_LANGUAGE a) { osdLanguage = a; return true; }
        @Override public EN_MEMBER_LANGUAGE getOsdLanguage() { return osdLanguage; }
        @Override public boolean setPowerOnSource(EN_TIME_ON_TIME_SOURCE a) { powerOnSource = a; return true; }
        @Override public EN_TIME_ON_TIME_SOURCE getPowerOnSource() { return powerOnSource; }

        @Override public void ForbidDetection() { }
        @Override public void AllowDetection() { }
        @Override public void StartSourceDetection() { }
        @Override public void StopSourceDetection() { }
        @Override public void EnableAutoSourceSwitch() { }
        @Override public void DisableAutoSourceSwitch() { }
        @Override public BoolArrayList GetInputSourceStatus() { return null; }
        @Override public boolean isSignalStable() { return false; }
        @Override public ST_VIDEO_INFO getVideoInfo() { return null; }
        @Override public boolean programUp() { return false; }
        @Override public boolean programDown() { return false; }
        @Override public IntArrayList getSourceList() { return null; }
        @Override public void openSurfaceView(int a1, int a2, int a3, int a4) { }
        @Override public void setSurfaceView(int a1, int a2, int a3, int a4) { }
        @Override public void closeSurfaceView() { }
        @Override public boolean upgrade(String a1, String a2) { return false; }
        @Override public PresentFollowingEventInfo getPresentFollowingEventInfo(int a1, int a2, boolean a3, int a4) { return null; }
        @Override public int getGpioDeviceStatus(int a) { return 0; }
        @Override public boolean setGpioDeviceStatus(int a1, boolean a2) { return false; }
        @Override public void enterSleepMode(boolean a1, boolean a2) { }
        @Override public void rebootSystem(String a) { }
        @Override public void standbySystem(String a) { }
        @Override public void OSD_Set3Dformat(EN_ThreeD_OSD_TYPE a) { }
        @Override public void setHotkeyEnableOrNot(boolean a) { }
        @Override public boolean getSourceDetectionEnableOrNot() { return false; }
    }

    public static class Picture extends ITvServiceServerPicture.Stub {
        private EN_MS_PICTURE pictureMode;
        private MAPI_VIDEO_ARC_Type videoArc;
        private EN_MS_COLOR_TEMP colorTemp;
        private T_MS_COLOR_TEMPEX_DATA colorTempPara;
        private EN_MS_MPEG_NR mpegNR;
        private EN_MS_NR nr;
        private EN_MWE_TYPE mweStatus;
        private int backlight, pcHPos, pcVPos, pcClock, pcPhase;
        private final Map<EN_MS_VIDEOITEM, Integer> videoItems = new HashMap<EN_MS_VIDEOITEM, Integer>();

        @Override public EN_MS_PICTURE getPictureModeIdx() { return pictureMode; }
        @Override public boolean setPictureModeIdx(EN_MS_PICTURE a) { pictureMode = a; return true; }
        @Override public MAPI_VIDEO_ARC_Type getVideoArc() { return videoArc; }
        @Override public boolean setVideoArc(MAPI_VIDEO_ARC_Type a) { videoArc = a; return true; }
        @Override public boolean execVideoItem(EN_MS_VIDEOITEM a1, int a2) { videoItems.put(a1, a2); return true; }
        @Override public int getVideoItem(EN_MS_VIDEOITEM a) { Integer v = videoItems.get(a); return v == null ? 0 : v; }
        @Override public boolean setBacklight(int a) { backlight = a; return true; }
        @Override public int getBacklight() { return backlight; }
        @Override public boolean setColorTempIdx(EN_MS_COLOR_TEMP a) { colorTemp = a; return true; }
        @Override public EN_MS_COLOR_TEMP getColorTempIdx() { return colorTemp; }
        @Override public boolean setColorTempPara(T_MS_COLOR_TEMPEX_DATA a) { colorTempPara = a; return true; }
        @Override public T_MS_COLOR_TEMPEX_DATA getColorTempPara() { return colorTempPara; }
        @Override public boolean setMpegNR(EN_MS_MPEG_NR a) { mpegNR = a; return true; }
        @Override public EN_MS_MPEG_NR getMpegNR() { return mpegNR; }
        @Override public boolean setNR(EN_MS_NR a) { nr = a; return true; }
        @Override public EN_MS_NR getNR() { return nr; }
        @Override public boolean setMWEStatus(EN_MWE_TYPE a) { mweStatus = a; return true; }
        @Override public EN_MWE_TYPE getMWEStatus() { return mweStatus; }
        @Override public boolean setPCHPos(int a) { pcHPos = a; return true; }
        @Override public int getPCHPos() { return pcHPos; }
        @Override public boolean setPCVPos(int a) { pcVPos = a; return true; }
        @Override public int getPCVPos() { return pcVPos; }
        @Override public boolean setPCClock(int a) { pcClock = a; return true; }
        @Override public int getPCClock() { return pcClock; }
        @Override public boolean setPCPhase(int a) { pcPhase = a; return true; }
        @Override public int getPCPhase() { return pcPhase; }
        @Override public boolean ExecAutoPc() { return false; }
        @Override public int getDlcAverageLuma() { return 0; }
        @Override public boolean freezeImage() { return false; }
        @Override public boolean unFreezeImage() { return false; }
        @Override public void ExecVideoItemForSystemUI(EN_MS_VIDEOITEM a1, int a2, EN_INPUT_SOURCE_TYPE a3) { }
        @Override public int getVideoItemForSystemUI(EN_MS_VIDEOITEM a1, EN_INPUT_SOURCE_TYPE a2) { return 0; }
        @Override public boolean setLocalDimmingMode(EN_LOCAL_DIMMING_MODE a) { return false; }
        @Override public boolean setLocalDimmingBrightLevel(int a) { return false; }
        @Override public boolean setTurnOffLocalDimmingBacklight(boolean a) { return false; }
    }

    /** No PiP here: only the on flag is kept, every enable answers E_PIP_NOT_SUPPORT. */
    public static class Pip extends ITvServiceServerPip.Stub {
        private boolean pipOn;

        @Override public boolean getIsPipOn() { return pipOn; }
        @Override public void setPipOnFlag(boolean a) { pipOn = a; }

        @Override public boolean checkPipSupport(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) { return false; }
        @Override public boolean checkPipSupportOnSubSrc(EN_INPUT_SOURCE_TYPE a) { return false; }
        @Override public EN_PIP_RETURN enablePipTV(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2, VIDEO_WINDOW_TYPE a3) { return EN_PIP_RETURN.E_PIP_NOT_SUPPORT; }
        @Override public boolean setPipSubwindow(VIDEO_WINDOW_TYPE a) { return false; }
        @Override public void setPipDisplayFocusWindow(EN_SCALER_WIN a) { }
        @Override public EN_PIP_RETURN enablePipMM(EN_INPUT_SOURCE_TYPE a1, VIDEO_WINDOW_TYPE a2) { return EN_PIP_RETURN.E_PIP_NOT_SUPPORT; }
        @Override public boolean disablePip() { return false; }
        @Override public IntArrayList getSubWindowSourceList(boolean a) { return null; }
        @Override public IntArrayList getMainWindowSourceList() { return null; }
        @Override public boolean checkPopSupport(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) { return false; }
        @Override public EN_PIP_RETURN enablePopTV(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) { return EN_PIP_RETURN.E_PIP_NOT_SUPPORT; }
        @Override public EN_PIP_RETURN enablePopMM(EN_INPUT_SOURCE_TYPE a) { return EN_PIP_RETURN.E_PIP_NOT_SUPPORT; }
        @Override public boolean disablePop() { return false; }
        @Override public boolean checkTravelingModeSupport(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) { return false; }
        @Override public EN_PIP_RETURN enableTravelingModeTV(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2) { return EN_PIP_RETURN.E_PIP_NOT_SUPPORT; }
        @Override public EN_PIP_RETURN enableTravelingModeMM(EN_INPUT_SOURCE_TYPE a) { return EN_PIP_RETURN.E_PIP_NOT_SUPPORT; }
        @Override public boolean disableTravelingMode() { return false; }
        @Override public boolean enable3dDualView(EN_INPUT_SOURCE_TYPE a1, EN_INPUT_SOURCE_TYPE a2, VIDEO_WINDOW_TYPE a3, VIDEO_WINDOW_TYPE a4) { return false; }
        @Override public boolean disable3dDualView() { return false; }
        @Override public boolean isPipModeEnabled() { return false; }
    }

    public static class S3D extends ITvServiceServerS3D.Stub {
        private EN_ThreeD_Video_SELFADAPTIVE_DETECT selfAdaptiveDetect;
        private EN_ThreeD_Video_SELFADAPTIVE_LEVEL selfAdaptiveLevel;
        private EN_ThreeD_Video_DISPLAYFORMAT displayFormat;
        private EN_ThreeD_Video_3DTO2D threeDTo2D;
        private EN_ThreeD_Video_AUTOSTART autoStartMode;
        private EN_ThreeD_Video_3DOUTPUTASPECT outputAspectMode;
        private EN_ThreeD_Video_LRVIEWSWITCH lrViewSwitch;
        private int depthMode, offsetMode;

        @Override public boolean setSelfAdaptiveDetect(EN_ThreeD_Video_SELFADAPTIVE_DETECT a) { selfAdaptiveDetect = a; return true; }
        @Override public EN_ThreeD_Video_SELFADAPTIVE_DETECT getSelfAdaptiveDetect() { return selfAdaptiveDetect; }
        @Override public boolean setSelfAdaptiveLevel(EN_ThreeD_Video_SELFADAPTIVE_LEVEL a) { selfAdaptiveLevel = a; return true; }
        @Override public EN_ThreeD_Video_SELFADAPTIVE_LEVEL getSelfAdaptiveLevel() { return selfAdaptiveLevel; }
        @Override public boolean setDisplayFormat(EN_ThreeD_Video_DISPLAYFORMAT a) { displayFormat = a; return true; }
        @Override public EN_ThreeD_Video_DISPLAYFORMAT getDisplayFormat() { return displayFormat; }
        @Override public boolean set3DTo2D(EN_ThreeD_Video_3DTO2D a) { threeDTo2D = a; return true; }
        @Override public EN_ThreeD_Video_3DTO2D getDisplay3DTo2DMode() { return threeDTo2D; }
        @Override public boolean set3DDepthMode(int a) { depthMode = a; return true; }
        @Override public int get3DDepthMode() { return depthMode; }
        @Override public boolean set3DOffsetMode(int a) { offsetMode = a; return true; }
        @Override public int get3DOffsetMode() { return offsetMode; }
        @Override public boolean setAutoStartMode(EN_ThreeD_Video_AUTOSTART a) { autoStartMode = a; return true; }
        @Override public EN_ThreeD_Video_AUTOSTART getAutoStartMode() { return autoStartMode; }
        @Override public boolean set3DOutputAspectMode(EN_ThreeD_Video_3DOUTPUTASPECT a) { outputAspectMode = a; return true; }
        @Override public EN_ThreeD_Video_3DOUTPUTASPECT get3DOutputAspectMode() { return outputAspectMode; }
        @Override public boolean setLRViewSwitch(EN_ThreeD_Video_LRVIEWSWITCH a) { lrViewSwitch = a; return true; }
        @Override public EN_ThreeD_Video_LRVIEWSWITCH getLRViewSwitch() { return lrViewSwitch; }

        @Override public void setDisplayFormatForUI(int a) { }
        @Override public int getCurrent3dFormatIndex() { return 0; }
    }

    public static class Timer extends ITvServiceServerTimer.Stub {
        private ST_Time onTimer, offTimer;
        private ST_OnTime_TVDes onTimeEvent;
        private boolean onTimerEnable, offTimerEnable;
        private EN_SLEEP_TIME_STATE sleepMode;

        @Override public ST_Time getCurTimer() { ST_Time t = new ST_Time(); t.setToNow(); return t; }
        @Override public boolean setOnTimer(ST_Time a) { onTimer = a; return true; }
        @Override public ST_Time getOnTimer() { return onTimer; }
        @Override public boolean setOnTimeEvent(ST_OnTime_TVDes a) { onTimeEvent = a; return true; }
        @Override public ST_OnTime_TVDes getOnTimeEvent() { return onTimeEvent; }
        @Override public boolean setOnTimerEnable(boolean a) { onTimerEnable = a; return true; }
        @Override public boolean isOnTimerEnable() { return onTimerEnable; }
        @Override public boolean setOffTimer(ST_Time a) { offTimer = a; return true; }
        @Override public ST_Time getOffTimer() { return offTimer; }
        @Override public boolean setOffTimerEnable(boolean a) { offTimerEnable = a; return true; }
        @Override public boolean isOffTimerEnable() { return offTimerEnable; }
        @Override public boolean setSleepMode(EN_SLEEP_TIME_STATE a) { sleepMode = a; return true; }
        @Override public EN_SLEEP_TIME_STATE getSleepMode() { return sleepMode; }
    }
}
