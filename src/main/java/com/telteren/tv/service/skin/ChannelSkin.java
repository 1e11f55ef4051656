/*
 * Gives the TV application a client for the TV service's channel manager, covering analog and
 * digital tuning and scanning, program selection, favorites, subtitles and program attributes.
 * connect looks up the service registered as "tv_services", asks it for the channel manager and
 * keeps that interface, and most other methods forward their arguments to it unchanged. Each
 * forwarding call catches RemoteException, prints the stack trace and returns a fallback of false,
 * -1 or null, or nothing for void methods, so a failed call looks the same as a refusal. connect,
 * or the connection callback, must run first: before that the interface is null, and calls throw
 * NullPointerException, which is not caught.
 */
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

import com.telteren.tv.service.aidl.DtvSubtitleInfo;
import com.telteren.tv.service.aidl.DvbMuxInfo;
import com.telteren.tv.service.aidl.DvbcScanParam;
import com.telteren.tv.service.aidl.EN_ANTENNA_TYPE;
import com.telteren.tv.service.aidl.EN_ATV_AUDIO_MODE_TYPE;
import com.telteren.tv.service.aidl.EN_ATV_MANUAL_TUNE_MODE;
import com.telteren.tv.service.aidl.EN_ATV_SYSTEM_STANDARD;
import com.telteren.tv.service.aidl.EN_AVD_VIDEO_STANDARD_TYPE;
import com.telteren.tv.service.aidl.EN_CAB_CONSTEL_TYPE;
import com.telteren.tv.service.aidl.EN_FAVORITE_ID;
import com.telteren.tv.service.aidl.EN_FIRST_SERVICE_INPUT_TYPE;
import com.telteren.tv.service.aidl.EN_FIRST_SERVICE_TYPE;
import com.telteren.tv.service.aidl.EN_GET_PROGRAM_CTRL;
import com.telteren.tv.service.aidl.EN_GET_PROGRAM_INFO;
import com.telteren.tv.service.aidl.EN_MEMBER_COUNTRY;
import com.telteren.tv.service.aidl.EN_MEMBER_SERVICE_TYPE;
import com.telteren.tv.service.aidl.EN_MS_LANGUAGE;
import com.telteren.tv.service.aidl.EN_PROGRAM_ATTRIBUTE;
import com.telteren.tv.service.aidl.EN_PROGRAM_COUNT_TYPE;
import com.telteren.tv.service.aidl.EN_PROGRAM_INFO_TYPE;
import com.telteren.tv.service.aidl.EN_SET_PROGRAM_CTRL;
import com.telteren.tv.service.aidl.EN_SET_PROGRAM_INFO;
import com.telteren.tv.service.aidl.EN_TUNING_SCAN_TYPE;
import com.telteren.tv.service.aidl.EN_TV_TS_STATUS;
import com.telteren.tv.service.aidl.ProgramInfo;
import com.telteren.tv.service.aidl.ProgramInfoQueryCriteria;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerChannel;

public class ChannelSkin {
	
	private Context superContext;
	
	/**
	 * Set by connect and read by the connection callback. While it is null, onServiceConnected
	 * skips its notification.
	 */
	private Handler handler = null;
	private int curChannelNumber = 0;
	private int prevChannelNumber = 0;
    /**
     * Outcome of the last connect call. True means the manager lookup returned without a
     * RemoteException, even if it returned null.
     */
    private boolean isBindOk;
	private EN_TV_TS_STATUS tv_tuning_status = EN_TV_TS_STATUS.E_TS_NONE;
	/**
	 * Local copy of the scan type. It stays E_SCAN_ATV until a setUserScanType call completes
	 * without a RemoteException.
	 */
	private EN_TUNING_SCAN_TYPE tuning_scan_type = EN_TUNING_SCAN_TYPE.E_SCAN_ATV;
	private short curDtvRoute = 0;

	/**
	 * The remote channel manager that nearly every method calls through. It is null until connect
	 * or onServiceConnected assigns it, and onServiceDisconnected sets it back to null;
	 * isConnectionOk reports exactly this null check.
	 */
	private ITvServiceServerChannel iTvServiceChannel;
	
	/**
	 * Binding callback: on connect it adopts the binder as the channel manager and notifies the
	 * handler given to connect, and on disconnect it drops the interface.
	 */
	protected ServiceConnection tvServiceChannelConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			iTvServiceChannel = ITvServiceServerChannel.Stub.asInterface(service);
			// A handler exists only after connect(Handler) has run. Without one, the interface is
			// still stored but nobody is told.
			if(null != handler){
				Message	smsg = handler.obtainMessage();
				// The receiving handler has to match both this what value and the Index extra
				// below exactly to recognise this event.
				smsg.what = 0x7fffffff;
				Bundle b = new Bundle();
				b.putInt("Index", 0x7ffffffa);
				smsg.setData(b);
				// sendToTarget queues the message on the handler's thread, so the receiver runs
				// after this callback has returned.
				smsg.sendToTarget();
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes isConnectionOk return false, and any forwarding call
			// then throws NullPointerException.
			iTvServiceChannel = null;
		}
	};
	
	public ChannelSkin(Context context){
		superContext = context;
	}
	
	/**
	 * Connects synchronously through ServiceManager instead of binding, and returns at once. The
	 * handler is stored first so that a later onServiceConnected can still notify it. Returns
	 * false when no service is registered under the name or when the manager lookup throws.
	 */
	public boolean connect(Handler handler){
		this.handler = handler;
		
		ITvServiceServer iTvServiceServer;
		// ServiceManager.getService returns null when nothing is registered under this name. The
		// generated Stub.asInterface then returns null too, which leads to the else branch.
		IBinder binder = ServiceManager.getService("tv_services");
		iTvServiceServer = ITvServiceServer.Stub.asInterface(binder);
		if (iTvServiceServer != null){
			try {
				iTvServiceChannel = iTvServiceServer.getChannelManager();
				// isBindOk becomes true even if getChannelManager returned null. In that case
				// isConnectionOk still reports false, so check that as well.
				isBindOk = true;
			}
			catch (RemoteException e){
				e.printStackTrace();				
				// The assignment above never happened, so the interface field keeps whatever an
				// earlier connection left in it.
				isBindOk = false;
			}
		}

		else {
			isBindOk = false;
		}
        

		return isBindOk;
	}
	
	public void disconnect(){
	}
	
	/**
	 * Reports only whether a manager reference is held. A dead remote process shows up only when a
	 * later call throws RemoteException.
	 */
	public boolean isConnectionOk(){
		return this.iTvServiceChannel != null;
	}
	
	/**
	 * False means either that the service refused to start or that the call failed remotely; the
	 * return value does not tell the two apart.
	 */
	public boolean atvSetAutoTuningStart(int first, int second, int nMode) {
		try {
			return this.iTvServiceChannel.atvSetAutoTuningStart(first, second, nMode);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Void forwarding: a remote failure is only printed, so the caller cannot learn whether the
	 * favorite flag was stored.
	 */
	public void addProgramToFavorite(com.telteren.tv.service.aidl.EN_FAVORITE_ID favoriteType, int channelNumber, int isFavorite, int index) {
		try {
			this.iTvServiceChannel.addProgramToFavorite(favoriteType, channelNumber, isFavorite, index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public boolean atvSetAutoTuningEnd() {
		try {
			return this.iTvServiceChannel.atvSetAutoTuningEnd();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean atvSetAutoTuningPause() {
		try {
			return this.iTvServiceChannel.atvSetAutoTuningPause();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean atvSetAutoTuningResume() {
		try {
			return this.iTvServiceChannel.atvSetAutoTuningResume();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns -1 when the remote call fails, which a caller cannot tell apart from a -1 returned
	 * by the service itself.
	 */
	public int atvSetChannel(int channelNumber, boolean bAutoFineTune) {
		try {
			return this.iTvServiceChannel.atvSetChannel(channelNumber, bAutoFineTune);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return -1;
	}
	
	public int atvGetCurrentFrequency() {
		try {
			return this.iTvServiceChannel.atvGetCurrentFrequency();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * AIDL passes String arguments only into the service, so no text can come back through str.
	 * The int result is the only output.
	 */
	public int atvGetProgramInfo(EN_GET_PROGRAM_INFO u8Type, int index, int event, String str) {
		try {
			return this.iTvServiceChannel.atvGetProgramInfo(u8Type, index, event, str);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Returns null on failure. A switch on that result throws NullPointerException, so check for
	 * null first.
	 */
	public EN_ATV_SYSTEM_STANDARD atvGetSoundSystem() {
		try {
			return this.iTvServiceChannel.atvGetSoundSystem();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public EN_AVD_VIDEO_STANDARD_TYPE atvGetVideoSystem() {
		try {
			return this.iTvServiceChannel.atvGetVideoSystem();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Queries the service on every call and returns -1 on remote failure.
	 */
	public int getCurrentChannelNumber() {
		try {
			return this.iTvServiceChannel.getCurrentChannelNumber();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	

	public boolean atvSetForceSoundSystem(EN_ATV_SYSTEM_STANDARD eStandard) {
		try {
			return this.iTvServiceChannel.atvSetForceSoundSystem(eStandard);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean atvSetForceVedioSystem(EN_AVD_VIDEO_STANDARD_TYPE eVideoStandard) {
		try {
			return this.iTvServiceChannel.atvSetForceVedioSystem(eVideoStandard);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean atvSetFrequency(int frequency) {
		try {
			return this.iTvServiceChannel.atvSetFrequency(frequency);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * The write counterpart of atvGetProgramInfo. The int result is its only feedback, and it is
	 * -1 on failure.
	 */
	public int atvSetProgramInfo(EN_SET_PROGRAM_INFO u8Type, int channelNumber, int event, String str) {
		try {
			return this.iTvServiceChannel.atvSetProgramInfo(u8Type, channelNumber, event, str);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	public boolean closeSubtitle() {
		try {
			return this.iTvServiceChannel.closeSubtitle();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void deleteProgramFromFavorite(EN_FAVORITE_ID favoriteType, int channelNumber, int isFavorite, int index) {
		try {
			this.iTvServiceChannel.deleteProgramFromFavorite(favoriteType, channelNumber, isFavorite, index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only whether the service accepted the scan request, or false on remote failure.
	 */
	public boolean dtvAutoScan(){
		try {
			return this.iTvServiceChannel.dtvAutoScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean dtvChangeManualScanRF(int u16RfCh){
		try {
			return this.iTvServiceChannel.dtvChangeManualScanRF(u16RfCh);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean dtvFullScan(){
		try {
			return this.iTvServiceChannel.dtvFullScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null on remote failure, so display code needs a placeholder before it shows the
	 * name.
	 */
	public String getAtvStationName(int u16pos){
		try {
			return this.iTvServiceChannel.getAtvStationName(u16pos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With the -1 fallback, a loop such as for (i = 0; i < count; i++) runs zero times instead of
	 * failing, which hides the error.
	 */
	public int getProgramCount(EN_PROGRAM_COUNT_TYPE enProgramCountType){
		try {
			return iTvServiceChannel.getProgramCount(enProgramCountType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * False covers both a rejected selection and a remote failure.
	 */
	public boolean programSel(int channelNumber, EN_MEMBER_SERVICE_TYPE eServiceType){
		try {
			return iTvServiceChannel.programSel(channelNumber, eServiceType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void switchAudioTrack(int audioTrack){
		try {
			iTvServiceChannel.switchAudioTrack(audioTrack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The remote call comes before the local assignment inside the try, so a RemoteException
	 * leaves the cached value unchanged. For example, a failed first call keeps E_SCAN_ATV.
	 */
	public void setUserScanType(EN_TUNING_SCAN_TYPE scanType){
		try {
			iTvServiceChannel.setUserScanType(scanType);
			tuning_scan_type = scanType;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setSystemCountry(EN_MEMBER_COUNTRY country){
		try {
			iTvServiceChannel.setSystemCountry(country);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike programSel, this takes the service type as a raw int instead of
	 * EN_MEMBER_SERVICE_TYPE, so the caller must supply the numeric form the service expects.
	 */
	public void setProgramName(int channelNumber, int eServiceType, String channelName ){
		try {
			iTvServiceChannel.setProgramName(channelNumber, eServiceType, channelName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int setProgramCtrl(EN_SET_PROGRAM_CTRL eCtrlCmd, int s16Data, int u8Data, String str){
		try {
			return iTvServiceChannel.setProgramCtrl(eCtrlCmd, s16Data, u8Data, str);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Uses the same raw int service type as setProgramName. Failures are only printed.
	 */
	public void setProgramAttribute(EN_PROGRAM_ATTRIBUTE eAttibute, int u32Val, int programNumber, int eServiceType, boolean flag){
		try {
			iTvServiceChannel.setProgramAttribute(eAttibute, u32Val, programNumber, eServiceType, flag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendDtvScaninfo(){
		try {
			iTvServiceChannel.sendDtvScaninfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendAtvScaninfo(){
		try {
			iTvServiceChannel.sendAtvScaninfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both enum arguments go to the service unchanged. Returns false on rejection or remote
	 * failure.
	 */
	public boolean changeToFirstService(com.telteren.tv.service.aidl.EN_FIRST_SERVICE_INPUT_TYPE eSourceGet2ndService, com.telteren.tv.service.aidl.EN_FIRST_SERVICE_TYPE eServiceTypeGet2ndService){
		try {
			return iTvServiceChannel.changeToFirstService(eSourceGet2ndService, eServiceTypeGet2ndService);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Up, return and down leave the choice of the target channel to the service. This object keeps
	 * no record of it, so call getCurrentChannelNumber afterwards to learn it.
	 */
	public boolean programUp(){
		try {
			return iTvServiceChannel.programUp();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean programReturn(){
		try {
			return iTvServiceChannel.programReturn();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean programDown(){
		try {
			return iTvServiceChannel.programDown();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The track index is forwarded unchanged. closeSubtitle takes no index.
	 */
	public boolean openSubtitle(int trackIdx){
		try {
			return iTvServiceChannel.openSubtitle(trackIdx);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void moveProgram(int u16CurPos, int u16DesPos){
		try {
			iTvServiceChannel.moveProgram(u16CurPos, u16DesPos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isSignalStabled(){
		try {
			return iTvServiceChannel.isSignalStabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public EN_AVD_VIDEO_STANDARD_TYPE getVideoStandard(){
		try {
			return iTvServiceChannel.getVideoStandard();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the value held in this object, not one queried from the service. setUserScanType
	 * updates this field once the service has accepted the new scan type.
	 */
	public EN_TUNING_SCAN_TYPE getUserScanType(){
		return tuning_scan_type;
	}

	public EN_TV_TS_STATUS GetTsStatus(){
		return tv_tuning_status;
	}

	/**
	 * u32Val is an int passed by value, so the boolean is the only result, and false also stands
	 * for a remote failure.
	 */
	public boolean getProgramAttribute(EN_PROGRAM_ATTRIBUTE eAttibute, int programNumber, int eServiceType, int u32Val, boolean bDirectRead){
		try {
			return iTvServiceChannel.getProgramAttribute(eAttibute, programNumber, eServiceType, u32Val, bDirectRead);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getProgramCtrl(EN_GET_PROGRAM_CTRL eCtrlCmd, int u32Data, int eServiceType, String channelName){
		try {
			return iTvServiceChannel.getProgramCtrl(eCtrlCmd, u32Data, eServiceType, channelName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public String getProgramName(int programNumber, EN_MEMBER_SERVICE_TYPE eServiceType, int pos){
		try {
			return iTvServiceChannel.getProgramName(programNumber, eServiceType, pos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public EN_ATV_AUDIO_MODE_TYPE getSIFMtsMode(){
		try {
			return iTvServiceChannel.getSIFMtsMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public EN_MEMBER_COUNTRY getSystemCountry(){
		try {
			return iTvServiceChannel.getSystemCountry();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Start returns a boolean, but the matching atvSetManualTuningEnd is void, so a failure to end
	 * tuning is only printed.
	 */
	public boolean atvSetManualTuningStart(int u32FrequencyTemp, int mtsType, EN_ATV_MANUAL_TUNE_MODE eManualTuneMode){
		try {
			return iTvServiceChannel.atvSetManualTuningStart(u32FrequencyTemp, mtsType, eManualTuneMode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void atvSetManualTuningEnd(){
		try {
			iTvServiceChannel.atvSetManualTuningEnd();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fallback of -1 makes dtvGetAntennaType return null.
	 */
	public int getMSrvDtvRoute(){
		try {
			return iTvServiceChannel.getMSrvDtvRoute();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public ProgramInfo getCurrProgramInfo() {
		try {
			return iTvServiceChannel.getCurrProgramInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public EN_ANTENNA_TYPE dtvGetAntennaType(){
		// The route number is used directly as an index into EN_ANTENNA_TYPE, so each route must
		// equal the ordinal of its antenna type. For example, route 1 maps to values()[1]. If the
		// call fails, getMSrvDtvRoute returns -1, and this method then returns null.
		int route = getMSrvDtvRoute();
		if (route < 0) {
			return null;
		}
		// A route at or beyond the number of EN_ANTENNA_TYPE constants throws
		// ArrayIndexOutOfBoundsException, which nothing here catches.
		return EN_ANTENNA_TYPE.values()[route];
	}

	public boolean dtvManualScanFreq(int frequency){
		try {
			return iTvServiceChannel.dtvManualScanFreq(frequency);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean dtvManualScanRF(int u16RfCh){
		try {
			return iTvServiceChannel.dtvManualScanRF(u16RfCh);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Pause and resume both return false whether the service refuses or the call fails.
	 */
	public boolean dtvPauseScan(){
		try {
			return iTvServiceChannel.dtvPauseScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null on remote failure, so callers must check for null before reading fields of the
	 * result.
	 */
	public ProgramInfo getProgramInfo(ProgramInfoQueryCriteria pInfoQuery, EN_PROGRAM_INFO_TYPE queryType){
		try {
			return iTvServiceChannel.getProgramInfo(pInfoQuery, queryType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public DtvSubtitleInfo getSubtitleInfo(){
		try {
			return iTvServiceChannel.getSubtitleInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Switches the service's input to analog TV. makeSourceDtv is the digital counterpart, and
	 * both return false on failure.
	 */
	public boolean makeSourceAtv() {
		try {
			return iTvServiceChannel.makeSourceAtv();
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean makeSourceDtv() {
		try {
			return iTvServiceChannel.makeSourceDtv();
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean dtvplayCurrentProgram(){
		try {
			return iTvServiceChannel.dtvplayCurrentProgram();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean dtvResumeScan(){
		try {
			return iTvServiceChannel.dtvResumeScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The inverse of dtvGetAntennaType: the constant's ordinal is sent as the route, so the
	 * constant at ordinal 2 sends route 2. The boolean from switchMSrvDtvRouteCmd is dropped, and
	 * a null type throws NullPointerException.
	 */
	public void dtvSetAntennaType(EN_ANTENNA_TYPE type){
		// The short cast narrows the ordinal before it widens back to int. Ordinals below 32768
		// pass through unchanged.
		switchMSrvDtvRouteCmd((short)type.ordinal());
	}

	public boolean dtvStartManualScan(){
		try {
			return iTvServiceChannel.dtvStartManualScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean DtvStopScan(){
		try {
			return iTvServiceChannel.DtvStopScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Takes the raw route number. dtvSetAntennaType is the typed entry point that feeds it.
	 */
	public boolean switchMSrvDtvRouteCmd(int dtvRoute){
		try {
			return iTvServiceChannel.switchMSrvDtvRouteCmd(dtvRoute);
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
		return false;
	}

	public DvbMuxInfo getCurrentMuxInfo() {
		try {
			return iTvServiceChannel.getCurrentMuxInfo();
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps a language string to the service's language constant, or returns null when the call
	 * fails.
	 */
	public EN_MS_LANGUAGE getCurrentLanguageIndex(String lang){
		try {
			return iTvServiceChannel.getCurrentLanguageIndex(lang);
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The parameter object goes to the service, and the boolean is the only result this method
	 * reads.
	 */
	public boolean dvbcgetScanParam(DvbcScanParam info){
		try {
			return iTvServiceChannel.dvbcgetScanParam(info);
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * All five values are forwarded as given with no range check, so they must already be in the
	 * units the service expects.
	 */
	public boolean dvbcsetScanParam(int frequency, EN_CAB_CONSTEL_TYPE eConstellationType, int symbolRate, int startFrequency, int endFrequency){
		try {
			return iTvServiceChannel.dvbcsetScanParam(frequency, eConstellationType, symbolRate, startFrequency, endFrequency);
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Void: apart from the printed stack trace, the caller gets no sign of a remote failure.
	 */
	public void setChannelChangeFreezeMode(boolean freezeFlag) {
		try {
			iTvServiceChannel.setChannelChangeFreezeMode(freezeFlag);
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
	}
}
