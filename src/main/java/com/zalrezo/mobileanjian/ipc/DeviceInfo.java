package com.zalrezo.mobileanjian.ipc;

import android.os.Environment;

import com.zalrezo.mobileanjian.comm.utils.CLog;

/**
 * Process-wide static holder: values set here are shared by every caller, and unset strings stay
 * null.
 */
public final class DeviceInfo {
    private static final String TAG = "IPC";
    
    private static boolean mEverConnected = false;

	public static boolean getEverConnected() {
		return mEverConnected;
	}
	/**
	 * One-way flag: once set it stays true for the life of the process, with no way to clear it.
	 */
	public static void setEverConnected(){
		mEverConnected = true;
	}
    
/** MAC address. */
private static String macAddr = null;

public static String getMacAddr() {
	return macAddr;
}

public static void setMacAddr(String addr) {
	macAddr = addr;
}

/** IMEI */

private static String imei = null; 

/** IMEI */
public static String getImei() {
	return imei;
}

public static void setImei(String imei) {
	DeviceInfo.imei = imei;
}

private static String default_im = null;
public static String getDefault_im() {
	return default_im;
}
public static void setDefaultIm(String default_im) {
	DeviceInfo.default_im = default_im;
}

private static String my_im = null;
public static String getMy_im() {
	return my_im;
}
public static void setMyIm(String my_im) {
	DeviceInfo.my_im = my_im;
}


private static String sdPath = null;
// Always resolved from the current external storage; the stored path is not used here.
public static String getSdPath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
}

/**
 * Only stores the path; getSdPath never reads it.
 */
public static void setSdPath(String path) {
    sdPath = path;
}

public static void print() {
    CLog.i(TAG, "----------BEGIN DEVICE INFORMATEION---------");
    CLog.i(TAG, "\tBrand: " + getBrand());
    CLog.i(TAG, "\tModel: " + getModel());
    CLog.i(TAG, "\tAPI Level: " + getApilevel());
    CLog.i(TAG, "\tAndroid ID: " + getAndroidid());
    CLog.i(TAG, "\tCPU ABI: " + getCpuAbi());
    CLog.i(TAG, "\tIMEI: " + getImei());
    CLog.i(TAG, "\tMAC address: " + getMacAddr());
    CLog.i(TAG, "\tDefault IM: " + getDefault_im());
    CLog.i(TAG, "\tMy IM: " + getMy_im());
    CLog.i(TAG, "\trotation status: " + getRotationStatus());
    CLog.i(TAG, "----------ENDDEVICE INFORMATEION---------");
}

/**
 * Builds a multi-line summary; unset fields print as "null" or 0, so a resolution of "0 0" means
 * it was never set.
 */
public static String toDebugString() {
    String delimiter = ": ";
    String newLine = "\n";
    String info = "==== 设备信息 ====";

    info += newLine;
    info += "品牌" + delimiter + getBrand();
    info += newLine;
    info += "型号" + delimiter + getModel();
    info += newLine;
    info += "IMEI" + delimiter + getImei();
    info += newLine;
    info += "MAC地址" + delimiter + getMacAddr();
    info += newLine;
    info += "分辨率" + delimiter + getScreenResolutionX() + " " + getScreenResolutionY(); 
    // Ends with three line breaks, leaving blank lines after the block when it is joined to other
    // text.
    info += newLine + newLine + newLine;
    return info;
}

/**
 * Stays 0 until setRotationStatus is called.
 */
private static int rotationStatus = 0;
public static int getRotationStatus() {
    return rotationStatus;
}

public static void setRotationStatus(int status) {
    rotationStatus = status;
}

private static int screenResolutionX = 0;
public static int getScreenResolutionX() {
	return screenResolutionX;
}
public static void setScreenResolutionX(int screenResolutionX) {
	DeviceInfo.screenResolutionX = screenResolutionX;
}
private static int screenResolutionY = 0;
public static int getScreenResolutionY() {
	return screenResolutionY;
}
public static void setScreenResolutionY(int screenResolutionY) {
	DeviceInfo.screenResolutionY = screenResolutionY;
}

private static final String brand = android.os.Build.BRAND;
public static String getBrand() {
    return brand;
}

private static final String model = android.os.Build.MODEL;
public static String getModel() {
    return model;
}

/**
 * Holds Build.ID, the build identifier, not the per-device Android ID the getter name suggests.
 */
private static final String androidId = android.os.Build.ID;
public static String getAndroidid() {
    return androidId;
}

/**
 * Build values are read once when the class loads and never change afterwards.
 */
private static final int apiLevel = android.os.Build.VERSION.SDK_INT;
public static int getApilevel() {
    return apiLevel;
}

private static final String cpuAbi = android.os.Build.CPU_ABI;
public static String getCpuAbi() {
    return cpuAbi;
}
}
