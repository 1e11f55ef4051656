/*
 * Wraps the remote common-manager interface of the TV service so that UI code can call it like a
 * local object. connect looks up the binder registered as "tv_services", asks it for the common
 * manager, and stores that proxy in iTvServiceCommon, which every other method forwards to. The
 * ServiceConnection field is a second way to fill the same field when the service is bound, and it
 * clears the field on disconnect. Most wrappers first check the proxy for null and log the calling
 * method's name, then forward the call and turn a RemoteException into a printed stack trace plus
 * a fallback value such as null, false or -1. Callers must run connect, or bind with the
 * connection, before any other method, and they cannot tell a fallback from a real remote answer
 * of the same value.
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

import com.telteren.tv.service.aidl.BoolArrayList;
import com.telteren.tv.service.aidl.EN_INPUT_SOURCE_TYPE;
import com.telteren.tv.service.aidl.EN_MEMBER_LANGUAGE;
import com.telteren.tv.service.aidl.EN_TIME_ON_TIME_SOURCE;
import com.telteren.tv.service.aidl.EN_ThreeD_OSD_TYPE;
import com.telteren.tv.service.aidl.IntArrayList;
import com.telteren.tv.service.aidl.PresentFollowingEventInfo;
import com.telteren.tv.service.aidl.ST_VIDEO_INFO;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerCommon;

public class CommonSkin {
    /**
     * Proxy for the remote common manager. It is set by connect or onServiceConnected and cleared
     * by onServiceDisconnected, so every wrapper below depends on one of those having run.
     */
    private ITvServiceServerCommon iTvServiceCommon;
    /**
     * Handler that onServiceConnected notifies. Each connect call replaces it, so only the latest
     * caller's handler receives the message.
     */
    private Handler handler = null;
    /**
     * Holds the outcome of the last connect call only; the binding path never updates it, and
     * isConnectionOk reads the proxy instead.
     */
    private boolean isBindOk;
    private Context superContext;

    public CommonSkin(Context context) {
        superContext = context;
    }

    /**
     * Synchronous lookup: fetches the binder named "tv_services", wraps it, and makes one remote
     * call to get the common manager. It returns false when the wrapped interface is null or that
     * call throws. Otherwise it returns true, based on the absence of an exception rather than on
     * the proxy it received.
     */
    public boolean connect(final Handler handler) {
        // Stored before the lookup, so a later onServiceConnected callback reaches this handler
        // even when connect itself fails.
        this.handler = handler;
        IBinder binder = ServiceManager.getService("tv_services");
        ITvServiceServer iTvServiceHead = ITvServiceServer.Stub.asInterface(binder);

        if (null != iTvServiceHead) {
            try {
                iTvServiceCommon = iTvServiceHead.getCommonManager();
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
     * Callbacks that the Android framework invokes when this object is passed to bindService; they
     * keep iTvServiceCommon in step with that binding.
     */
    protected ServiceConnection tvServiceCommonConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the bound binder directly as the common manager, whereas connect goes through
            // the top-level service interface first.
            iTvServiceCommon = ITvServiceServerCommon.Stub.asInterface(service);
            // Notify the caller's handler that the common service is now available
            if (null != handler) {
                Message msg = handler.obtainMessage();
                // what is Integer.MAX_VALUE, and the Bundle carries a fixed integer under the key
                // "Index"; a receiving handler has to match both values to recognise this notice.
                msg.what = Integer.MAX_VALUE;
                Bundle bundle = new Bundle();
                bundle.putInt("Index", 0x075bcd15);
                msg.setData(bundle);
                // sendToTarget queues the message on the handler's own thread, so the caller's
                // reaction runs there rather than inside this binder callback.
                msg.sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the proxy makes isConnectionOk return false and sends the null-checked
            // wrappers to their logged early return.
            iTvServiceCommon = null;
        }
    };

    public boolean isConnectionOk() {
        // Tests the proxy rather than isBindOk, so it also reflects a later onServiceDisconnected.
        return (null != iTvServiceCommon) ? true : false;
    }

    /**
     * Pattern shared by the checked wrappers: with no proxy it logs and returns without a remote
     * call, and a RemoteException is printed and swallowed, so the caller gets no sign of failure.
     */
    public void ForbidDetection() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.ForbidDetection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void AllowDetection() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.AllowDetection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void StartSourceDetection() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.StartSourceDetection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void StopSourceDetection() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.StopSourceDetection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void EnableAutoSourceSwitch() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.EnableAutoSourceSwitch();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void DisableAutoSourceSwitch() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.DisableAutoSourceSwitch();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when there is no connection and when the remote call throws, so callers
     * must null-check before reading the list.
     */
    public BoolArrayList GetInputSourceStatus() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return null;
        }

        try {
            return iTvServiceCommon.GetInputSourceStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void SetInputSource(EN_INPUT_SOURCE_TYPE src) {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        // Rejects E_INPUT_SOURCE_NUM and every constant declared after it, by ordinal. For
        // example, if E_INPUT_SOURCE_NUM had ordinal 30, a source with ordinal 30 or 31 would be
        // logged and dropped.
        if (src.ordinal() >= EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM.ordinal()) {
            Log.e(this.toString(),
                    "Input params out of boundary!\t" + new Exception().getStackTrace()[0].getMethodName());
            return;
        }

        try {
            iTvServiceCommon.SetInputSource(src);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to E_INPUT_SOURCE_ATV when there is no connection but to null when the call
     * throws, so an ATV result may come from either a real answer or a missing proxy.
     */
    public EN_INPUT_SOURCE_TYPE GetCurrentInputSource() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_ATV;
        }

        try {
            return iTvServiceCommon.GetCurrentInputSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A false result covers three cases: no connection, a failed remote call, or an unstable
     * signal as reported by the service.
     */
    public boolean isSignalStable() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }

        try {
            return iTvServiceCommon.isSignalStable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public ST_VIDEO_INFO getVideoInfo() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return null;
        }

        try {
            return iTvServiceCommon.getVideoInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the remote side reports it; both the no-connection case and a failed
     * call give false, and programDown follows the same rule.
     */
    public boolean programUp() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }

        try {
            return iTvServiceCommon.programUp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean programDown() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }

        try {
            return iTvServiceCommon.programDown();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public IntArrayList getSourceList() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return null;
        }

        try {
            return iTvServiceCommon.getSourceList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the checked wrappers above, it forwards without testing the proxy, so it relies on
     * connect having set it. The rectangle values pass through unchanged.
     */
    public void openSurfaceView(int x, int y, int width, int height) {
        try {
            iTvServiceCommon.openSurfaceView(x, y, width, height);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setSurfaceView(int x, int y, int width, int height) {
        try {
            iTvServiceCommon.setSurfaceView(x, y, width, height);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same unchecked forwarding as openSurfaceView and setSurfaceView.
     */
    public void closeSurfaceView() {
        try {
            iTvServiceCommon.closeSurfaceView();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the remote call throws.
     */
    public boolean setOsdLanguage(EN_MEMBER_LANGUAGE language) {
        try {
            // Uses the proxy without the null guard that getOsdLanguage below applies.
            return iTvServiceCommon.setOsdLanguage(language);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null result means either no connection, which produces the log line, or a failed call,
     * which produces the printed stack trace.
     */
    public EN_MEMBER_LANGUAGE getOsdLanguage() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return null;
        }

        try {
            return iTvServiceCommon.getOsdLanguage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Like setOsdLanguage, a RemoteException yields false.
     */
    public boolean setPowerOnSource(EN_TIME_ON_TIME_SOURCE source) {
        try {
            return iTvServiceCommon.setPowerOnSource(source);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Follows the same null-for-failure rule as getOsdLanguage.
     */
    public EN_TIME_ON_TIME_SOURCE getPowerOnSource() {
        if (null == iTvServiceCommon) {
            Log.e(this.toString(),
                    "Common service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return null;
        }

        try {
            return iTvServiceCommon.getPowerOnSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A RemoteException yields false.
     */
    public boolean upgrade(String filePath, String sn) {
        // filePath and sn go to the service unchanged; this wrapper neither checks the file nor
        // inspects sn.
        try {
            return iTvServiceCommon.upgrade(filePath, sn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public PresentFollowingEventInfo getPresentFollowingEventInfo(int in_svr_id, int in_mux_id, boolean b,
            int dwEventId) {
        try {
            // Arguments pass through unchanged. Returning null inside the catch block has the same
            // effect as the trailing return used by the other wrappers.
            return iTvServiceCommon.getPresentFollowingEventInfo(in_svr_id, in_mux_id, b, dwEventId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getGpioDeviceStatus(int dev) {
        try {
            return iTvServiceCommon.getGpioDeviceStatus(dev);
        } catch (RemoteException e) {
            e.printStackTrace();
            // -1 marks a failed remote call; a caller can tell it apart only if a real status
            // never equals -1.
            return -1;
        }
    }

    /**
     * high gives the level requested for device dev; false comes back both from the service and
     * from a failed call.
     */
    public boolean setGpioDeviceStatus(int dev, boolean high) {
        try {
            return iTvServiceCommon.setGpioDeviceStatus(dev, high);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both flags are forwarded unchanged and failures are only printed, so the caller cannot learn
     * whether the request reached the service.
     */
    public void enterSleepMode(boolean flag, boolean showMessage) {
        try {
            iTvServiceCommon.enterSleepMode(flag, showMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reason string goes to the service unchanged, and a RemoteException is printed while the
     * method returns normally; standbySystem behaves the same way.
     */
    public void rebootSystem(String reason){
        try{
            iTvServiceCommon.rebootSystem(reason);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    public void standbySystem(String reason){
        try{
            iTvServiceCommon.standbySystem(reason);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * type is forwarded as is, with no local range check like the one in SetInputSource.
     */
    public void OSD_Set3Dformat(EN_ThreeD_OSD_TYPE type) {
        try{
            iTvServiceCommon.OSD_Set3Dformat(type);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Nothing is returned, and a failed call is only printed.
     */
    public void setHotkeyEnableOrNot(boolean enable) {
        try{
            iTvServiceCommon.setHotkeyEnableOrNot(enable);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * A false result means either that detection is reported as disabled or that the remote call
     * failed.
     */
    public boolean getSourceDetectionEnableOrNot() {
        try {
            return iTvServiceCommon.getSourceDetectionEnableOrNot();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void disconnect() {
    }
}
