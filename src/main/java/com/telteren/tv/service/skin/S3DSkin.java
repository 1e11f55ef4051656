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

import com.telteren.tv.service.aidl.EN_ThreeD_Video_3DOUTPUTASPECT;
import com.telteren.tv.service.aidl.EN_ThreeD_Video_3DTO2D;
import com.telteren.tv.service.aidl.EN_ThreeD_Video_AUTOSTART;
import com.telteren.tv.service.aidl.EN_ThreeD_Video_DISPLAYFORMAT;
import com.telteren.tv.service.aidl.EN_ThreeD_Video_LRVIEWSWITCH;
import com.telteren.tv.service.aidl.EN_ThreeD_Video_SELFADAPTIVE_DETECT;
import com.telteren.tv.service.aidl.EN_ThreeD_Video_SELFADAPTIVE_LEVEL;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.ITvServiceServerS3D;
import com.tvos.common.vo.TvOsType;

/**
 * The skin of interface for TV service.The interfaces in this class are all dealed with 3D feature.
 */
public class S3DSkin
{
    /**
     * Set by each connect call. It can be true while the proxy is null, so isConnectionOk checks
     * the proxy instead of this flag.
     */
    private boolean isBindOk;
    private Context superContext;
    /**
     * Assigned either by connect or by onServiceConnected, whichever runs last.
     * onServiceDisconnected clears it to null.
     */
    private ITvServiceServerS3D iTvServiceS3D;
    /**
     * Kept so that onServiceConnected, which runs later, can post its notice. It stays null if
     * connect was never called.
     */
    private Handler handler = null;
    

    public S3DSkin(Context context)
    {
        this.superContext = context;
    }

    /**
     * Looks the service up by its registered name "tv_services" instead of binding. Returns false
     * when the name is not registered, since asInterface maps a null binder to null, or when the
     * remote call fails.
     */
    public boolean connect(Handler h)
    {
        handler = h;
        ITvServiceServer iTvService =  ITvServiceServer.Stub.asInterface(ServiceManager.getService("tv_services"));
        if(iTvService != null)
        {
          try 
          {
            // A successful call marks the bind as OK even if it returns null.
            iTvServiceS3D = iTvService.getS3DManager();
            isBindOk = true;
        } catch (RemoteException e) {
            e.printStackTrace();
            isBindOk = false;
        }
        }else
        {
            isBindOk = false;
        }
        return isBindOk;
    }
    public void disconnect()
    {
        
    }
    /**
     * Reports only whether a proxy is held. It does not check that the remote side is still alive.
     */
    public boolean isConnectionOk()
    {
        return (iTvServiceS3D != null);
    }
    
    /**
     * For 3D detect configuration.
     * @param detect is ref state index  ; 
     * 
     * @return true, the detect configuration  is set successfully;false,the detect configuration is not set successfully;
     */
    public boolean setSelfAdaptiveDetect(EN_ThreeD_Video_SELFADAPTIVE_DETECT detect)
    {
        try 
        {
              // A RemoteException comes back as false, so callers cannot tell a transport failure
              // from the service refusing the value.
              return iTvServiceS3D.setSelfAdaptiveDetect(detect);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D detect configuration.
     *
     * @return the detect state index;
     */
    public EN_ThreeD_Video_SELFADAPTIVE_DETECT getSelfAdaptiveDetect()
    {
        try 
        {
              // null means the remote call failed.
              return iTvServiceS3D.getSelfAdaptiveDetect();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For 3D strength configuration.
     * @param level is ref state index  ; 
     * 
     * @return true, the strength configuration  is set successfully;
     *                false,the strength configuration is not set successfully;
     */
    public boolean setSelfAdaptiveLevel(EN_ThreeD_Video_SELFADAPTIVE_LEVEL level) 
    {
        try 
        {
              return iTvServiceS3D.setSelfAdaptiveLevel(level);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For 3D strength configuration.
     *
     * @return the strength state index;
     */
    public EN_ThreeD_Video_SELFADAPTIVE_LEVEL getSelfAdaptiveLevel()
    {
        try 
        {
              return iTvServiceS3D.getSelfAdaptiveLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For 3D display configuration:3D format of output.
     * @param displayformat format index  ; 
     * 
     * @return true,3d format is set successfully;
     *                false,3d format is not set successfully;
     */
    public boolean setDisplayFormat(EN_ThreeD_Video_DISPLAYFORMAT displayformat) 
    {
        try 
        {
              return iTvServiceS3D.setDisplayFormat(displayformat);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For 3D display configuration:get 3D format of output.
     *
     * @return 3d output format;
     */
    public EN_ThreeD_Video_DISPLAYFORMAT getDisplayFormat()
    {
        try 
        {
              return iTvServiceS3D.getDisplayFormat();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For 3D to 2D format configuration
     * @param mode format index ; 
     * 
     * @return true,3d to 2d format  is set successfully; false, 3d to 2d format  is not set successfully;
     */
    public boolean set3DTo2D(EN_ThreeD_Video_3DTO2D mode) 
    {
        try 
        {
              return iTvServiceS3D.set3DTo2D(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D to 2D format configuration
     *
     * @return to 2d  format index;
     */
    public EN_ThreeD_Video_3DTO2D getDisplay3DTo2DMode()
    {
        try 
        {
              return iTvServiceS3D.getDisplay3DTo2DMode();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For 3D depth configuration
     * @param depthmode depth index ; 
     * 
     * @return true,3d depth configuration  is set successfully;; false, 3d depth configuration  is not set successfully;
     */
    public boolean set3DDepthMode(int depthmode) 
    {
        try 
        {
              return iTvServiceS3D.set3DDepthMode(depthmode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D depth configuration
     *
     * @return  3d depth configuration index;
     */
    public int get3DDepthMode()
    {
        try 
        {
              // -1 marks a failed remote call.
              return iTvServiceS3D.get3DDepthMode();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * For 3D offset configuration
     * @param offsetmode offset level ; 
     * 
     * @return true,3d offset is set successfully;; false, 3d offset is not set successfully;
     */
    public boolean set3DOffsetMode(int offsetmode) 
    {
        try 
        {
              return iTvServiceS3D.set3DOffsetMode(offsetmode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D offset configuration
     *
     * @return  3d offset configuration level;
     */
    public int get3DOffsetMode()
    {
        try 
        {
              // -1 marks a failed remote call.
              return iTvServiceS3D.get3DOffsetMode();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * For 3D auto start configuration
     * @param autostart auto start index ; 
     * 
     * @return true,3d auto start configuration  is set successfully;; false, 3d auto start configuration  is not set successfully;
     */
    public boolean setAutoStartMode(EN_ThreeD_Video_AUTOSTART autostart) 
    {
        try 
        {
              return iTvServiceS3D.setAutoStartMode(autostart);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D auto start configuration
     *
     * @return  3d auto start configuration index;
     */
    public EN_ThreeD_Video_AUTOSTART getAutoStartMode()
    {
        try 
        {
              return iTvServiceS3D.getAutoStartMode();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For 3D output aspect configuration
     * @param doutputaspect output aspect index ; 
     * 
     * @return true,3d output aspect configuration  is set successfully;
     *                    false, 3d output aspect configuration  is not set successfully;
     */
    public boolean set3DOutputAspectMode(EN_ThreeD_Video_3DOUTPUTASPECT doutputaspect) 
    {
        try 
        {
              return iTvServiceS3D.set3DOutputAspectMode(doutputaspect);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D output aspect configuration
     *
     * @return  3d output aspect configuration index;
     */
    public EN_ThreeD_Video_3DOUTPUTASPECT get3DOutputAspectMode()
    {
        try 
        {
              return iTvServiceS3D.get3DOutputAspectMode();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For 3D LR view switch configuration
     * @param lrviewswitch LR switch state ; 
     * 
     * @return true,LR switch state is set successfully;
     *                    false, LR switch state is not set successfully;
     */
    public boolean setLRViewSwitch(EN_ThreeD_Video_LRVIEWSWITCH lrviewswitch) 
    {
        try 
        {
              return iTvServiceS3D.setLRViewSwitch(lrviewswitch);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *  For 3D LR view switch configuration
     *
     * @return  LR SWITCH STATE;
     */
    public EN_ThreeD_Video_LRVIEWSWITCH getLRViewSwitch()
    {
        try 
        {
              return iTvServiceS3D.getLRViewSwitch();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nothing is returned, so a remote failure is only printed and the caller cannot detect it.
     */
    public void setDisplayFormatForUI(int format) {
    	try {
    		iTvServiceS3D.setDisplayFormatForUI(format);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    public TvOsType.Enum3dType getCurrent3dFormat() {
    	try {
    		// The service returns an ordinal, and it is mapped through Enum3dType.values(). The
    		// enum's declaration order must therefore match the service's numbering. An index
    		// outside the array throws ArrayIndexOutOfBoundsException to the caller, because only
    		// RemoteException is caught.
    		return TvOsType.Enum3dType.values()[iTvServiceS3D.getCurrent3dFormatIndex()];
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Stores the 3D service binder and notifies the handler once connected.
     */
    protected ServiceConnection tvServiceS3DConnection = new ServiceConnection()
    {
        // Replaces whatever proxy connect obtained with the one from this binder.
        public void onServiceConnected(ComponentName className, IBinder s)
        {
            iTvServiceS3D = ITvServiceServerS3D.Stub.asInterface(s);
            // Without a handler from connect, the binder is stored and no notice is sent.
            if(handler!=null)
            {
                // obtainMessage binds the message to this handler, so sendToTarget delivers it
                // there.
                Message msg = handler.obtainMessage(); 
                msg.what = Integer.MAX_VALUE; 
                Bundle bundle = new Bundle(); 
                // 0x7FFFFFFA is Integer.MAX_VALUE - 5. It differs from the timer skin's
                // 0x7FFFFFFE, so a handler receiving both messages can tell which one arrived.
                bundle.putInt("Index", 0x7FFFFFFA); 
                msg.setData(bundle);
                msg.sendToTarget(); 
            }
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            // After this, isConnectionOk returns false until a new proxy is set.
            iTvServiceS3D = null;
        }
    };
    
}
