/*
 * Wraps the TV service's PiP manager in a client that checks arguments locally before forwarding
 * each call over Binder. connect looks up the "tv_services" binder through ServiceManager, asks it
 * for the PiP manager, and keeps that proxy in iTvServicePip, which every later method reads. The
 * ServiceConnection callbacks also set or clear that same field, and once connected they post a
 * message to the Handler given to connect. Callers should call connect first; until the proxy is
 * set, most methods log an error and return false, null or E_PIP_NOT_SUPPORT instead of throwing.
 * A RemoteException is always caught, printed and turned into that same failure value.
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
import android.util.Log;

import com.telteren.tv.service.aidl.EN_INPUT_SOURCE_TYPE;
import com.telteren.tv.service.aidl.EN_PIP_RETURN;
import com.telteren.tv.service.aidl.EN_SCALER_WIN;
import com.telteren.tv.service.aidl.IntArrayList;
import com.telteren.tv.service.aidl.VIDEO_WINDOW_TYPE;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerPip;

public class PipSkin {
	private Context superContext;
	/**
	 * Remote proxy shared by every method; set by connect or onServiceConnected and cleared by
	 * onServiceDisconnected, so its null state is what the guards below actually test.
	 */
	private ITvServiceServerPip iTvServicePip;
	/**
	 * Result of the last connect attempt; true once getPipManager returns without a
	 * RemoteException, even if the value it returned was null.
	 */
	private boolean isBindOk;
	private int[] subsrclist;

	// connect to tv services
	protected ServiceConnection tvServicePipConnection = new ServiceConnection() {
		// Converts the binder to the PiP interface before notifying anyone, so a handler reacting
		// to the message already finds the proxy set.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iTvServicePip = ITvServiceServerPip.Stub.asInterface(service);

			// The handler field is read when the callback runs, not when this object is built, so
			// a connection that arrives before connect has stored a handler posts nothing.
			if(handler != null){
				// obtainMessage ties the message to this handler, so sendToTarget delivers it on
				// the handler's own thread with what set to Integer.MAX_VALUE and a fixed "Index"
				// value in its Bundle.
				Message msg = handler.obtainMessage();
				msg.what = Integer.MAX_VALUE;
				Bundle data = new Bundle();
				data.putInt("Index", 0x7ffffffb);
				msg.setData(data);		//put the Bundle accessed by Ui thread to the Message
				msg.sendToTarget();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the proxy makes isConnectionOk false and sends every guarded method down
			// its null branch until a new proxy is set.
			iTvServicePip = null;
		}
	};
	/**
	 * Set only by connect; read by the connection callback when it reports that the service is
	 * connected.
	 */
	private Handler handler = null;
	public PipSkin(Context context) {
		superContext = context;
	}

	/**
	 * Binds synchronously through ServiceManager rather than through tvServicePipConnection, so no
	 * connected message is posted from here. Returns false when the "tv_services" binder yields no
	 * interface or getPipManager throws. The handler is stored before either check, so it is kept
	 * even when the connection fails.
	 */
	public boolean connect(Handler pipHandler) {
		handler = pipHandler;

		IBinder binder = ServiceManager.getService("tv_services");
		ITvServiceServer iTvService = ITvServiceServer.Stub.asInterface(binder);
		if (iTvService != null) {
			try {
				iTvServicePip = iTvService.getPipManager();
				isBindOk = true;
			} catch (RemoteException e) {
				e.printStackTrace();
				isBindOk = false;
			}
		} else {
			isBindOk = false;
		}
		return isBindOk;
	}

	/**
	 * Tests the proxy field rather than isBindOk, so it turns false after a disconnect callback
	 * and stays false if getPipManager returned null while connect reported success.
	 */
	public boolean isConnectionOk() {
		return (null != iTvServicePip);
	}

	public void disconnect() {
	}

	/**
	 * Returns false both when the service says PiP is off and when the call throws
	 * RemoteException.
	 */
	public boolean getIsPipOn(){
		boolean isPipOn = false;
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		try {
			isPipOn = iTvServicePip.getIsPipOn();
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		return isPipOn;
	}
	
	/**
	 * Always returns true, whether or not the remote call succeeded, so the result says nothing
	 * about the service's state.
	 */
	public boolean setPipOnFlag(boolean flag){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return true;
		}
		try {
			iTvServicePip.setPipOnFlag(flag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * An ordinal at or past E_INPUT_SOURCE_NUM is rejected, so the count entry itself never
	 * reaches the service. false then covers no service, bad input, an unsupported pair and a
	 * RemoteException alike.
	 */
	public boolean checkPipSupport(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			// Index 0 of a fresh exception's stack trace is the current method, so the log names
			// the failing method without hard-coding it.
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()) && (_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		try{
			return iTvServicePip.checkPipSupport(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same guard and ordinal range check as checkPipSupport, applied to the sub source alone.
	 */
	public boolean checkPipSupportOnSubSrc(EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(!(_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		try{
			return iTvServicePip.checkPipSupportOnSubSrc(_SUB_SOURCE_TYPE);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks run in order: service present, window non-null, both sources below
	 * E_INPUT_SOURCE_NUM, window inside the frame. Every local rejection returns
	 * E_PIP_NOT_SUPPORT, the same value used after a RemoteException, so a caller cannot tell a
	 * rejected argument from an unsupported mode.
	 */
	public EN_PIP_RETURN enablePipTV(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE, VIDEO_WINDOW_TYPE pSubWindowSize){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(null == pSubWindowSize){
			Log.e(this.toString(), "Input pointer is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()) && (_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		// The window must have a non-negative origin and size and fit inside a 1920 by 1080 area.
		// For example, x 1280 with width 640 ends at 1920 and passes, while width 641 ends at 1921
		// and is rejected. A zero width or height still passes.
		if(!(pSubWindowSize.x >= 0 && pSubWindowSize.y >= 0 && pSubWindowSize.width >= 0 && pSubWindowSize.height >= 0
					&& (pSubWindowSize.x + pSubWindowSize.width) <= 1920 && (pSubWindowSize.y + pSubWindowSize.height) <= 1080)) {

			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		try{
			return iTvServicePip.enablePipTV(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE, pSubWindowSize);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
	}
	
	/**
	 * Moves or resizes the sub window using the same null check and 1920 by 1080 rule as
	 * enablePipTV, but reports failure as false instead of E_PIP_NOT_SUPPORT.
	 */
	public boolean setPipSubwindow(VIDEO_WINDOW_TYPE pSubwindow){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(null == pSubwindow){
			Log.e(this.toString(), "Input pointer is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(!(pSubwindow.x >= 0 && pSubwindow.y >= 0 && pSubwindow.width >= 0 && pSubwindow.height >= 0
					&& (pSubwindow.x + pSubwindow.width) <= 1920 && (pSubwindow.y + pSubwindow.height) <= 1080)) {

			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		try{
			return iTvServicePip.setPipSubwindow(pSubwindow);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns nothing, so a missing service or a RemoteException is visible only in the log.
	 */
	public void setPipDisplayFocusWindow(EN_SCALER_WIN win){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return ;
		}
		try{
			iTvServicePip.setPipDisplayFocusWindow(win);
		}catch(RemoteException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Multimedia variant: only the sub source is passed and range-checked, with the same window
	 * rules and E_PIP_NOT_SUPPORT result as enablePipTV.
	 */
	public EN_PIP_RETURN enablePipMM(EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE, VIDEO_WINDOW_TYPE pSubWindowSize){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(null == pSubWindowSize){
			Log.e(this.toString(), "Input pointer is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!(_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!(pSubWindowSize.x >= 0 && pSubWindowSize.y >= 0 && pSubWindowSize.width >= 0 && pSubWindowSize.height >= 0
					&& (pSubWindowSize.x + pSubWindowSize.width) <= 1920 && (pSubWindowSize.y + pSubWindowSize.height) <= 1080)) {
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		
		try{
			return iTvServicePip.enablePipMM(_SUB_SOURCE_TYPE, pSubWindowSize);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
	}
	
	/**
	 * False means no service, a RemoteException, or a false answer from the service.
	 */
	public boolean disablePip(){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false ;
		}
		try{
			return iTvServicePip.disablePip();
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null both when there is no service and when the remote call throws, so callers must
	 * null-check the list. bFilterOut is passed through unchanged.
	 */
	public IntArrayList getSubWindowSourceList(boolean bFilterOut){
		if(null == iTvServicePip ){
			Log.e(this.toString(), "Pip service handler is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return null ;
		}
		
		IntArrayList subSrcList = null;
		try {
			subSrcList = iTvServicePip.getSubWindowSourceList(bFilterOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return subSrcList ;
	}
	
	/**
	 * Same null-on-failure contract as getSubWindowSourceList, with no filter argument. The
	 * fetched list is also printed to standard output.
	 */
	public IntArrayList getMainWindowSourceList(){
		if(null == iTvServicePip ){
			System.out.println("ssssssssssssss");
			Log.e(this.toString(), "Pip service handler is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return null ;
		}
		
		IntArrayList mainSrcList = null;
		try {
			mainSrcList = iTvServicePip.getMainWindowSourceList();
			System.out.println("=======Main source list:"+mainSrcList+"=================");
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		return mainSrcList ; 
	}
	
	/**
	 * Same guard and two-source range check as checkPipSupport, but asks the service about the
	 * pair for POP instead of PiP.
	 */
	public boolean checkPopSupport(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())
				&& (_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		
		try{
			return iTvServicePip.checkPopSupport(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * POP takes no window argument, so only the service and the two source ordinals are checked
	 * before forwarding.
	 */
	public EN_PIP_RETURN enablePopTV(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())
				&& (_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		
		try {
			return iTvServicePip.enablePopTV(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
	}
	
	/**
	 * Only the main source is passed here, whereas enablePipMM passes the sub source.
	 */
	public EN_PIP_RETURN enablePopMM(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!(_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		try{
			return iTvServicePip.enablePopMM(_MAIN_SOURCE_TYPE);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
	}
	
	/**
	 * Mirrors disablePip for POP mode, with the same false-on-failure result.
	 */
	public boolean disablePop(){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		
		try {
			return iTvServicePip.disablePop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Traveling mode uses the same two-source range check as PiP and POP support queries.
	 */
	public boolean checkTravelingModeSupport(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())
				&& (_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		try{
			return iTvServicePip.checkTravelingModeSupport(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Like enablePopTV, takes and checks no window.
	 */
	public EN_PIP_RETURN enableTravelingModeTV(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())
				&& (_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		
		try {
			return iTvServicePip.enableTravelingModeTV(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
	}
	
	/**
	 * Takes the sub source alone, as enablePipMM does, and returns E_PIP_NOT_SUPPORT on every
	 * local failure.
	 */
	public EN_PIP_RETURN enableTravelingModeMM(EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		if(!(_SUB_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal())){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
		}
		try{
			return iTvServicePip.enableTravelingModeMM(_SUB_SOURCE_TYPE);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return EN_PIP_RETURN.E_PIP_NOT_SUPPORT;
	}
	
	/**
	 * False comes from no service, a RemoteException, or a false reply from the service.
	 */
	public boolean disableTravelingMode(){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		
		try {
			return iTvServicePip.disableTravelingMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only the two source ordinals are checked here. main_win and sub_win go to the service as
	 * given, with no null or 1920 by 1080 test, and both are logged before the call.
	 */
	public boolean enable3dDualView(EN_INPUT_SOURCE_TYPE _MAIN_SOURCE_TYPE, EN_INPUT_SOURCE_TYPE _SUB_SOURCE_TYPE, VIDEO_WINDOW_TYPE main_win, VIDEO_WINDOW_TYPE sub_win){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		if(!((_MAIN_SOURCE_TYPE.ordinal() < EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()) && (_SUB_SOURCE_TYPE.ordinal()<EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()))){
			Log.e(this.toString(), "Input params out of boundary!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		// Holds the service reply so that it can be logged before being returned.
		boolean reeeet;
		
		try{
			Log.i("PipSkin", "!!!!!!!!!!!!!!!mainWin is "+main_win+"!!!!!!!!!!!!!");
			Log.i("PipSkin", "!!!!!!!!!!!!!!!subWin is "+sub_win+"!!!!!!!!!!!!!");
			reeeet=iTvServicePip.enable3dDualView(_MAIN_SOURCE_TYPE, _SUB_SOURCE_TYPE, main_win, sub_win);
			Log.i("PipSkin", "!!!!!!!!!!!!!!!reeeet is "+reeeet+"!!!!!!!!!!!!!");
			return reeeet;
		}catch(RemoteException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same guard and false-on-failure pattern as the other disable methods.
	 */
	public boolean disable3dDualView(){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}
		
		try {
			return iTvServicePip.disable3dDualView();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false when there is no service or the call throws, so false alone does not prove
	 * that PiP mode is off.
	 */
	public boolean isPipModeEnabled(){
		if(null == iTvServicePip){
			Log.e(this.toString(), "Pip service head is null!\t" + (new Exception()).getStackTrace()[0].getMethodName());
			return false;
		}

		try {
			return iTvServicePip.isPipModeEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
}
