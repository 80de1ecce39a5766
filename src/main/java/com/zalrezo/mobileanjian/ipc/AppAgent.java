package com.zalrezo.mobileanjian.ipc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.zalrezo.elfin.AppContext;
import com.zalrezo.elfin.util.DeviceUtil;

import java.util.List;

/**
 * The device actions done for the root runner in the app process.
 */
public class AppAgent {
    private static final String TAG = "IPC";
    /** Broadcast to the own input method, which types the text in EXTRA_TEXT. */
    public static final String ACTION_INPUT_TEXT = "com.zalrezo.mobileanjian.input.INPUT_TEXT";
    public static final String EXTRA_TEXT = "text";

    private Context mContext = null;
    private PowerManager.WakeLock mWakeLock = null;

    public AppAgent(Context context) {
        mContext = context;
    }

    private AppContext getApp() {
        return (AppContext) mContext.getApplicationContext();
    }

    private Vibrator getVibrator() {
        return (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public String getImei() {
        return DeviceUtil.getIMEI(getApp());
    }

    public String getMacAddress() {
        return DeviceUtil.getMacAdress(getApp());
    }

    public String getCurrentIm() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    public void switchImTo(String im) {
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, im);
    }

    public void showMessage(String text) {
        showMessage(text, -1);
    }

    public void showMessage(String text, int duration) {
        LocalServerService.getHandler().obtainMessage(33, duration, 0, text).sendToTarget();
    }

    public void vibrate(int ms) {
        getVibrator().vibrate(ms);
    }

    public void stopVibrate() {
        getVibrator().cancel();
    }

    public boolean runApp(String pkg) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    public boolean killApp(String pkg) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (pkg.equals(process.processName)) {
                    am.killBackgroundProcesses(pkg);
                    return true;
                }
            }
        }
        return false;
    }

    public void inputText(String text) {
        String myIm = DeviceInfo.getMy_im();
        if (!myIm.equals(getCurrentIm())) {
            switchImTo(myIm);
        }
        Intent intent = new Intent(ACTION_INPUT_TEXT);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_TEXT, text);
        mContext.sendBroadcast(intent);
    }

    public void keepScreenOn(int on) {
        if (on != 0) {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + ":screen");
            }
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } else if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void setControlBarPos(float pos, int direction) {
        Handler handler = MqAgent.getInstance().getHanderA();
        if (handler != null) {
            Message msg = handler.obtainMessage(40);
            msg.arg1 = direction;
            msg.obj = pos;
            msg.sendToTarget();
        }
    }

    public void killProcess(int pid) {
        android.os.Process.killProcess(pid);
    }
}
