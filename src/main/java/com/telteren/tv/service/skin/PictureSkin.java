/*
 * Wraps the remote picture-settings interface of a TV service and forwards every call to a proxy
 * fetched from ServiceManager under "tv_services". connect must run first: it stores the handler
 * and the proxy, and the accessors then call through that proxy. A RemoteException becomes false
 * for setters, null for object getters and -1 for int getters. A ServiceConnection can also
 * replace the proxy and notify the stored handler, and it clears the proxy on disconnect. Only the
 * picture-mode and aspect-ratio accessors check for a missing proxy and out-of-range enum values;
 * the rest call straight through.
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
import com.telteren.tv.service.aidl.EN_LOCAL_DIMMING_MODE;
import com.telteren.tv.service.aidl.EN_MS_COLOR_TEMP;
import com.telteren.tv.service.aidl.EN_MS_MPEG_NR;
import com.telteren.tv.service.aidl.EN_MS_NR;
import com.telteren.tv.service.aidl.EN_MS_PICTURE;
import com.telteren.tv.service.aidl.EN_MS_VIDEOITEM;
import com.telteren.tv.service.aidl.EN_MWE_TYPE;
import com.telteren.tv.service.aidl.MAPI_VIDEO_ARC_Type;
import com.telteren.tv.service.aidl.T_MS_COLOR_TEMPEX_DATA;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerPicture;

public class PictureSkin{
	private Context superContext;
	/**
	 * Proxy that every picture call goes through; set by connect or by onServiceConnected, and set
	 * back to null by onServiceDisconnected.
	 */
	private ITvServiceServerPicture iTvServicePicture;
	/**
	 * Handler that onServiceConnected notifies; it stays null until connect is called, so no
	 * message is sent before that.
	 */
	private Handler handler = null;
	/**
	 * Result of the last connect; it is true whenever getPictureManager returned without a
	 * RemoteException, even if it returned null.
	 */
	private boolean isBindOk;


	public PictureSkin(Context par)
	{
		superContext = par;
	}
	public boolean connect(Handler serviceHandler)
	{
		handler = serviceHandler;
		// A null lookup leaves the proxy as it was and makes connect return false.
		ITvServiceServer iServerHead = ITvServiceServer.Stub.asInterface(ServiceManager
				.getService("tv_services"));
		if (iServerHead != null)
		{
			try
			{
				iTvServicePicture = iServerHead.getPictureManager();
				isBindOk = true;

			}
			catch (RemoteException e)
			{
				e.printStackTrace();

				isBindOk = false;
			}
		}
		else
		{
			isBindOk = false;
		}

		return isBindOk;
	}

	public boolean isConnectionOk()
	{
		// Checks the proxy rather than isBindOk, so it turns false after onServiceDisconnected
		// even when connect had succeeded.
		return (null != iTvServicePicture);
	}
	/**
	 * Keeps the proxy and the handler, so isConnectionOk gives the same answer after this call as
	 * before it.
	 */
	public void disconnect()
	{
	}
	/**
	 * Binding callback that installs a new proxy from the binder and clears it when the service
	 * goes away.
	 */
	protected ServiceConnection tvServicePictureConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName cn, IBinder ib)
		{
			iTvServicePicture = ITvServiceServerPicture.Stub.asInterface(ib);
			if(null != handler)
			{
				Message message = handler.obtainMessage();
				// The message carries what = Integer.MAX_VALUE (2147483647) and "Index" =
				// Integer.MAX_VALUE - 2 (2147483645), and it is sent before the proxy is queried
				// below.
				message.what = Integer.MAX_VALUE;
				Bundle bundle = new Bundle();
				bundle.putInt("Index", Integer.MAX_VALUE - 2);
				message.setData(bundle);
				message.sendToTarget();
			}
			try
			{
				// Prints the current mode and aspect ratio to standard output; a RemoteException
				// here is only printed and neither removes the new proxy nor recalls the message
				// already sent.
				System.out.println(iTvServicePicture.getPictureModeIdx());
				System.out.println(iTvServicePicture.getVideoArc());
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cn)
		{
			// With the proxy null, the four checked accessors return false or null, while the
			// unchecked ones throw NullPointerException.
			iTvServicePicture = null;
		}
	};
	//picture part:begin
	public boolean setPictureModeIdx(EN_MS_PICTURE eType)
	{
		if(null == iTvServicePicture)
		{
			// The log tag is this object's toString, and the appended name is the current method,
			// read from the top frame of a fresh stack trace.
			Log.e(this.toString(), "Picture service head is null!" + "\t" +
					new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
		// Rejects the PICTURE_NUMS sentinel and any constant after it; eType must be non-null
		// because its ordinal is read before the remote call.
		if(eType.ordinal() >= EN_MS_PICTURE.PICTURE_NUMS.ordinal())
		{
			Log.e(this.toString(), "Input params out of boundary!" + "\t" +
					new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
		try
		{
			return iTvServicePicture.setPictureModeIdx(eType);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	public EN_MS_PICTURE getPictureModeIdx()
	{
		if(null == iTvServicePicture)
		{
			Log.e(this.toString(), "Picture service head is null!" + "\t" +
					new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
		try
		{
			return iTvServicePicture.getPictureModeIdx();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	public boolean setVideoArc(MAPI_VIDEO_ARC_Type e_ar)
	{
		if(null == iTvServicePicture)
		{
			Log.e(this.toString(), "Picture service head is null!" + "\t" +
					new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
		// Same boundary rule as setPictureModeIdx, with E_AR_MAX as the sentinel.
		if(e_ar.ordinal() >= MAPI_VIDEO_ARC_Type.E_AR_MAX.ordinal())
		{
			Log.e(this.toString(), "Input params out of boundary!" + "\t" +
					new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
		try
		{
			return iTvServicePicture.setVideoArc(e_ar);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns null when there is no proxy or when the remote call fails, so a caller cannot tell
	 * these two cases apart.
	 */
	public MAPI_VIDEO_ARC_Type getVideoArc()
	{
		if(null == iTvServicePicture)
		{
			Log.e(this.toString(), "Picture service head is null!" + "\t" +
					new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
		try
		{
			return iTvServicePicture.getVideoArc();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * From here on the proxy is not checked, so a call made before connect or after
	 * onServiceDisconnected throws NullPointerException, because only RemoteException is caught.
	 */
	public boolean setVideoItem(EN_MS_VIDEOITEM vitem, int value)
	{
		try
		{
			return iTvServicePicture.execVideoItem(vitem, value);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public int getVideoItem(EN_MS_VIDEOITEM vitem)
	{
		try
		{
			return iTvServicePicture.getVideoItem(vitem);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		// -1 is returned only after a RemoteException; any other value comes from the service.
		return -1;
	}
	/**
	 * Passes the level through unchanged; any range check is left to the service.
	 */
	public boolean setBacklight(int backlight)
	{
		try
		{
			return iTvServicePicture.setBacklight(backlight);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public int getBacklight()
	{
		try
		{
			return iTvServicePicture.getBacklight();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * Unlike setPictureModeIdx, the enum is not checked against a sentinel before it is sent.
	 */
	public boolean setColorTempIdx(EN_MS_COLOR_TEMP eType)
	{
		try
		{
			return iTvServicePicture.setColorTempIdx(eType);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public EN_MS_COLOR_TEMP getColorTempIdx()
	{
		try
		{
			return iTvServicePicture.getColorTempIdx();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * Sends the whole color-temperature record in one call; on failure, false is the only signal.
	 */
	public boolean setColorTempPara(T_MS_COLOR_TEMPEX_DATA pColorTemp)
	{
		try
		{
			return iTvServicePicture.setColorTempPara(pColorTemp);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	/**
	 * Returns null only after a RemoteException.
	 */
	public T_MS_COLOR_TEMPEX_DATA getColorTempPara()
	{
		try
		{
			return iTvServicePicture.getColorTempPara();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	public boolean setMpegNR(EN_MS_MPEG_NR eType)
	{
		try
		{
			return iTvServicePicture.setMpegNR(eType);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public EN_MS_MPEG_NR getMpegNR()
	{
		try
		{
			return iTvServicePicture.getMpegNR();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	public boolean setNR(EN_MS_NR eType)
	{
		try
		{
			return iTvServicePicture.setNR(eType);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public EN_MS_NR getNR()
	{
		try
		{
			return iTvServicePicture.getNR();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	public boolean setMWEStatus(EN_MWE_TYPE eType)
	{
		try
		{
			return iTvServicePicture.setMWEStatus(eType);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public EN_MWE_TYPE getMWEStatus()
	{
		try
		{
			return iTvServicePicture.getMWEStatus();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * The PC horizontal, vertical, clock and phase accessors below share one pattern: setters
	 * return the service's result, or false when the call fails, and getters return -1 when it
	 * fails.
	 */
	public boolean setPCHPos(int hPos)
	{
		try
		{
			return iTvServicePicture.setPCHPos(hPos);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public int getPCHPos()
	{
		try
		{
			return iTvServicePicture.getPCHPos();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	public boolean setPCVPos(int vPos)
	{
		try
		{
			return iTvServicePicture.setPCVPos(vPos);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public int getPCVPos()
	{
		try
		{
			return iTvServicePicture.getPCVPos();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	public boolean setPCClock(int pcClock)
	{
		try
		{
			return iTvServicePicture.setPCClock(pcClock);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public int getPCClock()
	{
		try
		{
			return iTvServicePicture.getPCClock();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	public boolean setPCPhase(int pcPhase)
	{
		try
		{
			return iTvServicePicture.setPCPhase(pcPhase);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public int getPCPhase()
	{
		try
		{
			return iTvServicePicture.getPCPhase();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * Returns the service's result for the automatic PC adjustment, or false if the remote call
	 * fails.
	 */
	public boolean ExecAutoPc()
	{
		try
		{
			return iTvServicePicture.ExecAutoPc();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	/**
	 * -1 marks a failed remote call, not a luma reading.
	 */
	public int getDlcAverageLuma()
	{
		try
		{
			return iTvServicePicture.getDlcAverageLuma();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * freezeImage and unFreezeImage each return false when the remote call fails.
	 */
	public boolean freezeImage() {
		try {
			return iTvServicePicture.freezeImage();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean unFreezeImage() {
		try {
			return iTvServicePicture.unFreezeImage();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns nothing, so a failed remote call shows up only in the printed stack trace.
	 */
	public void ExecVideoItemForSystemUI(EN_MS_VIDEOITEM vitem, int value,EN_INPUT_SOURCE_TYPE type)
	{
		try
		{
			iTvServicePicture.ExecVideoItemForSystemUI(vitem, value,type);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads the item for the given input source type; -1 on RemoteException, as in getVideoItem.
	 */
	public int getVideoItemForSystemUI(EN_MS_VIDEOITEM vitem, EN_INPUT_SOURCE_TYPE type)
	{
		try
		{
			return iTvServicePicture.getVideoItemForSystemUI(vitem,type);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * The three local-dimming setters pass their argument through unchanged and return false on
	 * RemoteException.
	 */
	public boolean setLocalDimmingMode(EN_LOCAL_DIMMING_MODE dimmingMode) {
		try {
			return iTvServicePicture.setLocalDimmingMode(dimmingMode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setLocalDimmingBrightLevel(int brightLevel) {
		try {
			return iTvServicePicture.setLocalDimmingBrightLevel(brightLevel);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setTurnOffLocalDimmingBacklight(boolean onOff) {
		try {
			return iTvServicePicture.setTurnOffLocalDimmingBacklight(onOff);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}
	//picture part:end
}
