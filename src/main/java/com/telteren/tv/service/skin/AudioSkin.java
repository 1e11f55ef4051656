/*
 * Wraps the TV service's remote audio interface so callers get plain return values instead of
 * handling RemoteException. connect looks up the "tv_services" binder through ServiceManager, asks
 * it for the audio interface, and stores the result in iTvServiceAudio. Each setter and getter
 * checks that field first and returns a fallback when it is null or when the remote call throws:
 * false, 0, -1, null, or nothing for void methods. The ServiceConnection field is a second way to
 * fill the same field, and it notifies the handler saved by connect. Setters and getters only
 * reach the service after connect, or a bind using that connection, has set the field.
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

import com.telteren.tv.service.aidl.EN_DTV_SOUND_MODE;
import com.telteren.tv.service.aidl.EN_ON_OFF_TYPE;
import com.telteren.tv.service.aidl.EN_SOUND_MODE;
import com.telteren.tv.service.aidl.EN_SPDIF_OUT_MODE;
import com.telteren.tv.service.aidl.EN_SURROUND_MODE;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerAudio;

public class AudioSkin
{
    /**
     * The one remote interface that all audio calls go through. Null means not connected; connect
     * and onServiceConnected set it, and onServiceDisconnected clears it.
     */
    private ITvServiceServerAudio iTvServiceAudio;

    /**
     * Holds the outcome of the last connect call and is only read there; isConnectionOk tests the
     * interface field rather than this flag.
     */
    private boolean isBindOk = false;
    /**
     * Saved by connect so the connection callback below knows where to post its notification;
     * while it is null, no message is sent.
     */
    private Handler handler = null;

    private Context superContext;

    /**
     * Only stores the context; no service lookup happens until connect is called.
     */
    public AudioSkin(Context context) {
        this.superContext = context;
    }

    /**
     * Returns true when getAudioManager returned without throwing, and false when the named
     * service is not registered or the remote call fails. isConnectionOk is the check that the
     * stored interface itself is non-null.
     */
    public boolean connect(Handler mHandler)
    {
        // get remote interface to audio service
        this.handler = mHandler;
        // The handler is saved above before this lookup, so the connection callback can still use
        // it even if this lookup fails. asInterface turns a null binder into null, which sends
        // control to the else branch.
        ITvServiceServer iTvServiceServer = ITvServiceServer.Stub.asInterface(ServiceManager
                .getService("tv_services"));
        if (iTvServiceServer != null) {
            try {
				iTvServiceAudio = iTvServiceServer.getAudioManager();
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
     * Leaves the interface field and handler untouched, so isConnectionOk keeps its previous
     * answer after this call.
     */
    public void disconnect()
    {
    }

    public boolean isConnectionOk()
    {
        return iTvServiceAudio != null;
    }

    /**
     * The null check runs before the range check, so an unconnected call logs only the null
     * message. A null mode would throw NullPointerException at ordinal() instead of returning
     * false.
     */
    public boolean setSoundMode(EN_SOUND_MODE eSoundMode) {
    	if(iTvServiceAudio == null) {
            // Frame 0 of a freshly created exception is the method that created it, so the log
            // names setSoundMode.
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
    	
    	// SOUND_MODE_NUM acts as a count marker, so it and any constant declared after it are
    	// refused. For example, if SOUND_MODE_NUM had ordinal 3, only ordinals 0 to 2 would reach
    	// the service.
    	if (eSoundMode.ordinal() >= EN_SOUND_MODE.SOUND_MODE_NUM.ordinal()) {
			Log.e(this.toString(), "Input params out of boundary!\t"
					+ new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
    	
		try {
			return iTvServiceAudio.setSoundMode(eSoundMode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	return false;
    }

    public EN_SOUND_MODE getSoundMode()
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return null;
        }
		try {
			return iTvServiceAudio.getSoundMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Out-of-range values are logged and then clamped rather than refused. For example, 130 is
     * sent as 100 and -5 is sent as 0, and the result is the service's answer for the clamped
     * value.
     */
    public boolean setVolume(int volume)
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        
		if (volume < 0 || volume > 100) {
			Log.e(this.toString(), "Input params out of boundary!\t"
					+ new Exception().getStackTrace()[0].getMethodName());
			if (volume < 0) {
				volume = 0;
			} else if (volume > 100) {
				volume = 100;
			}
		}
		try {
			return iTvServiceAudio.setVolume(volume);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * A failure returns 0, which callers cannot tell apart from a real volume of 0.
     */
    public int getVolume()
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return 0;
        }
		try {
			return iTvServiceAudio.getVolume();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return 0;
    }

    /**
     * Uses the same 0 to 100 clamp as setVolume: a value outside the range is logged, pulled to
     * the nearest bound and still sent.
     */
    public boolean setEarPhoneVolume(int volume)
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        
		if (volume < 0 || volume > 100) {
			Log.e(this.toString(), "Input params out of boundary!\t"
					+ new Exception().getStackTrace()[0].getMethodName());
			if (volume < 0) {
				volume = 0;
			} else if (volume > 100) {
				volume = 100;
			}
		}
		try {
			return iTvServiceAudio.setEarPhoneVolume(volume);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
    }

    /**
     * Returns 0 both on failure and for a real earphone volume of 0.
     */
    public int getEarPhoneVolume()
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return 0;
        }
		try {
			return iTvServiceAudio.getEarPhoneVolume();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return 0;
    }


    /**
     * Returns false when not connected or when the call throws, so false does not show whether
     * mute was applied.
     */
    public boolean setMuteFlag(boolean bEnable)
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        
		try {
			return iTvServiceAudio.setMuteFlag(bEnable);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * A false result may mean unmuted or unreachable, because both cases return false.
     */
    public boolean GetMuteFlag()
    {
    	if(iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
		try {
			return iTvServiceAudio.GetMuteFlag();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * Shared guard for the methods below. Index 1 is used because frame 0 is isAudioNull itself,
     * so the log names the calling method, such as setBass.
     */
    private boolean isAudioNull()
    {
        if (iTvServiceAudio == null) {
            Log.e(this.toString(), "Audio service head is null!\t" + new Exception().getStackTrace()[1].getMethodName());
            return true;
        }
        return false;
    }

    /**
     * The level is passed through without a range check; any limits are left to the service.
     */
    public boolean setBass(int uLevel)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setBass(uLevel);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * -1 marks failure here and in the other int getters below, unlike getVolume, which uses 0.
     */
    public int getBass()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getBass();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }


    public boolean setTreble(int uLevel)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setTreble(uLevel);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getTreble()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getTreble();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    /**
     * As with bass and treble, the level is forwarded unchecked and false covers both refusal and
     * failure.
     */
    public boolean setBalance(int uLevel)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setBalance(uLevel);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getBalance()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getBalance();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    /**
     * false is returned both when the service refuses and when it cannot be reached.
     */
    public boolean setAVCMode(boolean bEnable)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setAVCMode(bEnable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * A false result cannot be told apart from AVC being off.
     */
    public boolean getAVCMode()
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.getAVCMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * The mode is forwarded as given, including null; the proxy marshals whatever it receives.
     */
    public boolean setSurroundMode(EN_SURROUND_MODE eMode)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setSurroundMode(eMode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * A null result means not connected or the call threw.
     */
    public EN_SURROUND_MODE getSurroundMode()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getSurroundMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }


    /**
     * Same pattern as setSurroundMode: forwarded unchecked, with false on any failure.
     */
    public boolean setSpdifOutMode(EN_SPDIF_OUT_MODE eMode)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setSpdifOutMode(eMode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public EN_SPDIF_OUT_MODE getSpdifOutMode()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getSpdifOutMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * The equalizer setters from here to setEqBand10k all forward the value unchecked, and their
     * getters return -1 on failure.
     */
    public boolean setEqBand120(int iValue)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setEqBand120(iValue);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getEqBand120()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getEqBand120();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    public boolean setEqBand500(int iValue)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setEqBand500(iValue);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getEqBand500()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getEqBand500();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }
    public boolean setEqBand1500(int iValue)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setEqBand1500(iValue);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getEqBand1500()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getEqBand1500();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    public boolean setEqBand5k(int iValue)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setEqBand5k(iValue);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getEqBand5k()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getEqBand5k();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    public boolean setEqBand10k(int iValue)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setEqBand10k(iValue);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getEqBand10k()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getEqBand10k();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    /**
     * Each on/off setter from here to setTrueBass forwards the enum unchecked and returns false
     * when disconnected or when the call throws.
     */
    public boolean setBassSwitch(EN_ON_OFF_TYPE eBassSwitch)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setBassSwitch(eBassSwitch);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * A null result from this and the other on/off getters means the setting could not be read,
     * not that it is off.
     */
    public EN_ON_OFF_TYPE getBassSwitch()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getBassSwitch();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * The volume is forwarded without the 0 to 100 clamp that setVolume applies.
     */
    public boolean setBassVolume(int iVolume)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setBassVolume(iVolume);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public int getBassVolume()
    {
		if (isAudioNull()) return -1;
		try {
			return iTvServiceAudio.getBassVolume();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return -1;
    }

    public boolean setPowerOnOffMusic(EN_ON_OFF_TYPE eSwitch)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setPowerOnOffMusic(eSwitch);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public EN_ON_OFF_TYPE getPowerOnOffMusic()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getPowerOnOffMusic();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    public boolean setWallmusic(EN_ON_OFF_TYPE eSwitch)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setWallmusic(eSwitch);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public EN_ON_OFF_TYPE getWallmusic()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getWallmusic();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    public boolean setSeparateHear(EN_ON_OFF_TYPE eSwitch)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setSeparateHear(eSwitch);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public EN_ON_OFF_TYPE getSeparateHear()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getSeparateHear();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    public boolean setDGClarity(EN_ON_OFF_TYPE eSwitch)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setDGClarity(eSwitch);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public EN_ON_OFF_TYPE getDGClarity()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getDGClarity();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    public boolean setTrueBass(EN_ON_OFF_TYPE eSwitch)
    {
		if (isAudioNull()) return false;
		try {
			return iTvServiceAudio.setTrueBass(eSwitch);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return false;
    }

    public EN_ON_OFF_TYPE getTrueBass()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getTrueBass();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Returns nothing, so callers cannot learn whether the mode was applied; failures appear only
     * in the log.
     */
    public void setDtvOutputMode(EN_DTV_SOUND_MODE eOutputMode)
    {
		if (isAudioNull()) return;
		try {
			iTvServiceAudio.setDtvOutputMode(eOutputMode);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    public EN_DTV_SOUND_MODE getDtvOutputMode()
    {
		if (isAudioNull()) return null;
		try {
			return iTvServiceAudio.getDtvOutputMode();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * The step size is decided by the service; read getVolume afterward to learn the new level.
     */
    public void volumeUp()
    {
		if (isAudioNull()) return;
		try {
			iTvServiceAudio.volumeUp();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

     /**
      * Same as volumeUp but lowering the level; a failure is only logged.
      */
     public void volumeDown()
    {
		if (isAudioNull()) return;
		try {
			iTvServiceAudio.volumeDown();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

	/**
	 * When passed to Context.bindService, fills the same interface field that connect fills, so
	 * the setters and getters work through either path.
	 */
	protected ServiceConnection tvServiceAudioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder in a proxy, or returns the local object when the
			// service runs in this process.
			iTvServiceAudio = ITvServiceServerAudio.Stub.asInterface(service);

			// tell the handler that the audio service is bound
			if (handler != null) {
				// obtainMessage ties the message to this handler, so sendToTarget below delivers
				// it there. Both the what code and the Index extra are set, so the receiver can
				// tell this notice apart from other messages.
				Message msg = handler.obtainMessage();
				msg.what = 0x7fffffff;
				Bundle args = new Bundle();
				args.putInt("Index", 2147483644);
				msg.setData(args);
				msg.sendToTarget();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field makes later calls log and return their fallbacks, and
			// isConnectionOk turns false. No message is sent to the handler for a disconnect.
			iTvServiceAudio = null;
		}

	};
}
