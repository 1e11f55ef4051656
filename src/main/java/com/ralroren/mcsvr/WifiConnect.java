/*
 * Wraps one WifiManager to turn the Wi-Fi radio on and off and to join a network by SSID, password
 * and cipher type, plus static helpers that read the current SSID and the location-provider state.
 * Connect drives the main path. It first calls OpenWifi, which may shut the hotspot through
 * McSvrActivity.m_mcvSvr when McSvrActivity.m_realtek is 0. It then builds a configuration with
 * CreateWifiInfo and looks up a saved entry with IsExsits. Finally it reuses that entry or
 * replaces it before enabling the network. OpenWifi and CloseWifi both poll the radio state every
 * 100 ms for about ten seconds before giving up.
 */
package com.ralroren.mcsvr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WifiConnect {
	/**
	 * Shared by every instance method; set only by the constructor and never null-checked.
	 */
	WifiManager wifiManager;
	public WifiConnect(WifiManager wifiManager){
		this.wifiManager = wifiManager;
	}
	static public String sys = "null";
	/**
	 * Returns "" when Wi-Fi is off, not fully ENABLED, has no Wi-Fi NetworkInfo or has no
	 * connection info; otherwise the raw SSID is passed through McFileUtils.makeSSID.
	 */
	public static String getCurWifiSSID(Context context)
	{		
		WifiManager tempWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if (null == tempWiFiManager || false == tempWiFiManager.isWifiEnabled())
		{
			return "";
		}
		
		int wifiState = tempWiFiManager.getWifiState();
		if (WifiManager.WIFI_STATE_ENABLED != wifiState)
		{
			return "";
		}
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);     
		   
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(null == wifi)
		{
			return "";
		}
		WifiInfo tempWifiConfig = tempWiFiManager.getConnectionInfo();
		if (null == tempWifiConfig)
		{
			return "";
		}
		
		String tempSSID = tempWifiConfig.getSSID();
		
		return McFileUtils.makeSSID(tempSSID);
	}
	/**
	 * isWifiApEnabled is looked up by reflection; a missing method or any failed invocation prints
	 * the exception and yields false.
	 */
	public boolean isWifiApEnabled() {
	    try {
	        Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
	        boolean state = false;
			try {
				state = (Boolean) method.invoke(wifiManager);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
	        return state;
	    } catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
	}
	
	public  boolean OpenWifi(){
		return OpenWifi(true);
	}
	/**
	 * Returns true at once if Wi-Fi is already enabled, so the hotspot is left untouched in that
	 * case.
	 */
	public  boolean OpenWifi(boolean isCloseAp){
		sa.ps("open wifi");
		if (!wifiManager.isWifiEnabled()) {
			// The hotspot is closed first only when m_realtek is 0 and isCloseAp is set; a further
			// 1 s pause follows only when m_rk is non-zero.
			if(McSvrActivity.m_realtek==0 && isCloseAp) {
				McSvrActivity.m_mcvSvr.closeWifiAP();
				if(McSvrActivity.m_rk!=0){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// A radio stuck in ENABLING is switched off and given 100 ms before the enable request
			// below.
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)  
	        {  
				System.out.println("open wifi 1");
	            wifiManager.setWifiEnabled(false);  
	            try  
	            {  
	               Thread.currentThread().sleep(100);  
	            }  
	            catch (InterruptedException e)  
	            {}  
	        }
			if (!wifiManager.setWifiEnabled(true)) { 
				System.out.println("open wifi 2");
				return false;
			}

			// The loop breaks once i exceeds 100, i.e. after 101 sleeps of 100 ms (about 10.1 s);
			// an interrupted sleep does not count, so interrupts stretch the wait.
			int i = 0;
			while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				try {
					Thread.currentThread().sleep(100);
					i++;
					if (i > 100) {
						break;
					}
				} catch (InterruptedException e) {
				}
			}

			// A timeout is reported as failure because the result rests on isWifiEnabled, not on
			// the loop.
			if (!wifiManager.isWifiEnabled()) {
				System.out.println("open wifi 3 ");
				return false;
			}
		}
		
		return true;
	}
	
	public  boolean CloseWifi() {
		sa.ps("close wifi!!!");
		if (!wifiManager.isWifiEnabled()) {
			return true;
		}

		if (!wifiManager.setWifiEnabled(false)) {
			System.out.println("close wifi 2");
			return false;
		}

		int i = 0;
		// The wait ends as soon as the state leaves ENABLED, for example on DISABLING, with the
		// same 101-sleep cap as OpenWifi.
		while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			try {
				Thread.currentThread().sleep(100);
				i++;
				if (i >100) {
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		if (wifiManager.isWifiEnabled()) {
			System.out.println("close wifi 3 ");
			return false;
		}

		return true;
	}
	
	public  boolean Connect(String SSID, String Password, WifiCipherType Type) {
		// A disableBeforAdd of 0 skips the enable-first attempt and keeps going after a negative
		// network id.
		return  Connect(SSID, Password, Type,0);
	}
	
	public  boolean Connect(String SSID, String Password, WifiCipherType Type,int disableBeforAdd) {
		sa.ps("connect wifi %s", SSID);
		
		// OpenWifi() passes true, so connecting may close the hotspot.
		if (!OpenWifi()) {
			System.out.println("not open wifi!!");
			return false;
		}	

		WifiConfiguration wifiConfig = CreateWifiInfo(SSID, Password,
				Type);
		// Null here means Type was WIFICIPHER_INVALID or any other type not handled by
		// CreateWifiInfo.
		if (wifiConfig == null) {
			return false;
		}

		WifiConfiguration tempConfig = IsExsits(SSID);
		System.out.println("tempConfig=" + (tempConfig==null?"null":"tmp"));
		int netID = -1;
		boolean isDelete=false;
		if (tempConfig != null) {
			// With the flag at 1 the saved entry is enabled unchanged first, and the method
			// returns only if that succeeds.
			if(disableBeforAdd == 1) {
				boolean b = wifiManager.enableNetwork(tempConfig.networkId, true);
				sa.ps("d9: RTK wifi " + b);
				if(b) {
					return b;
				}
			} 
			
			String one = tempConfig.wepKeys[0];
			String two = wifiConfig.wepKeys[0];
			
			String preShared = tempConfig.preSharedKey;
			String preSharedTwo = wifiConfig.preSharedKey;
			// The saved entry is reused only if both WEP slot-0 keys are non-null and equal and
			// the pre-shared keys match (null matches null); e.g. WEP password abc on both sides
			// gives "\"abc\"" twice, so the entry is re-enabled.
			if(one != null && two != null && one.equals(two) && (preShared == null ? preSharedTwo == null : preShared.equals(preSharedTwo))) {
				sa.ps("re connect "+tempConfig.networkId);
				boolean enableNet = wifiManager.enableNetwork(tempConfig.networkId,
						true);
				if(enableNet) {
					return enableNet;
				}
			}
			// Any other saved entry with this SSID is removed; the 100 ms pause comes before the
			// new entry is added.
			sa.ps("remove "+tempConfig.networkId);
			wifiManager.removeNetwork(tempConfig.networkId);
			isDelete=true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		netID = wifiManager.addNetwork(wifiConfig);
		// Only with the flag at 1 does a negative id end here; with 0 the negative id still
		// reaches enableNetwork below.
		if(disableBeforAdd == 1 && netID<0) {
			System.out.println("wifi ERROR: netid=" + netID);
			return false;
		}
		
		// When a saved entry existed, execution reaches this point only after it was removed, so
		// the list is saved whenever the new id is non-negative.
		if(tempConfig==null || isDelete) {
			if(netID>=0) {
				wifiManager.saveConfiguration();
			}
		}
		System.out.println("netid=" + netID);
		
		// Passing true asks the platform to disable the other configured networks while this one
		// connects.
		return wifiManager.enableNetwork(netID, true);
	}

	@SuppressWarnings("static-access")
	private  WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		if(existingConfigs==null) {
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID == null) {
				continue;
			}
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}

	@SuppressWarnings("static-access")
	private  WifiConfiguration CreateWifiInfo(String SSID, String Password,
			WifiCipherType Type) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";

		if (Type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == WifiCipherType.WIFICIPHER_WEP) {

			// WEP allows open and shared authentication with key management NONE, and the password
			// goes into key slot 0, which is also the transmit key.
			config.hiddenSSID = false;
			config.status = WifiConfiguration.Status.ENABLED;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.wepKeys[0] = "\"" + Password + "\"";
			config.wepTxKeyIndex = 0;
		} else if (Type == WifiCipherType.WIFICIPHER_WPA) {
			// WPA uses WPA_PSK with TKIP and CCMP for both group and pairwise ciphers and marks
			// the SSID hidden.
			config.preSharedKey = "\"" + Password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		} else {
			return null;
		}

		return config;
	}

	/**
	 * Matching ignores case, so "wpa" gives WIFICIPHER_WPA; an empty string means no password, and
	 * unrecognized text gives WIFICIPHER_INVALID, which makes Connect return false.
	 */
	WifiCipherType GetWifiType(String network) {
		if (network.length() == 0) {
			return WifiCipherType.WIFICIPHER_NOPASS;
		}
		// The second string is a localized alternative to NONE.
		if (network.equalsIgnoreCase("NONE")
				|| network.equalsIgnoreCase("\u65e0\u5bc6\u7801"))// "no password"
		{
			return WifiCipherType.WIFICIPHER_NOPASS;
		} else if (network.equalsIgnoreCase("WEP")) {
			return WifiCipherType.WIFICIPHER_WEP;
		} else if (network.equalsIgnoreCase("WPA")) {
			return WifiCipherType.WIFICIPHER_WPA;
		}
		return WifiCipherType.WIFICIPHER_INVALID;
	}
	
	/**
	 * True when either the GPS or the network location provider is enabled.
	 */
	public static  boolean isGPS(Context cxt){
		LocationManager locationManager 
        = (LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）  
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);  
        // 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）  
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);  
        if (gps || network) {  
            return true; 
        }
        return false;
		
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context; if location settings cannot be found, general settings are tried, and a second
	 * failure is ignored.
	 */
	public static void openGPS(Context cxt){
		Intent intent = new Intent();
        intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            cxt.getApplicationContext().startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            // General settings activity
            intent.setAction("android.settings.SETTINGS");
            try {
                cxt.getApplicationContext().startActivity(intent);
            } catch (Exception e) {
            	
            }
        }
	}
	
	/**
	 * Gives exactly the same result as isGPS.
	 */
	public static boolean checkGPS(Context cxt){
		if(!isGPS(cxt)){
			return false;
		}
		return true;
	}

}
