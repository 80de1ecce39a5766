package com.zalrezo.elfin.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zalrezo.elfin.AppContext;

public class DeviceUtil {
	/**
	 * Reads the telephony device ID through the app context; the value is returned as the service
	 * gives it, null included.
	 */
	public static String getIMEI(AppContext app) {
		TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	public static String getMacAdress (AppContext app) {
		// Uses the current Wi-Fi connection info, so the result reflects that service's report at
		// call time.
		WifiManager wifiMan = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		return wifiMan.getConnectionInfo().getMacAddress();
	
	}
}
