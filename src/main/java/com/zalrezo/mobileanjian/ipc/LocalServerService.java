package com.zalrezo.mobileanjian.ipc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The library's start: listens for the root runner and launches it.
 */
public class LocalServerService extends Service {
    public static final String SOCKET_NAME = "com.zalrezo.rootipc.localserver";

    private static String mAppName = null;
    private static Context mContext = null;
    private static LocalServerHandler mHandler = null;

    public static String getAppName() {
        return mAppName;
    }

    public static Context getContext() {
        return mContext;
    }

    public static LocalServerHandler getHandler() {
        return mHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        mContext = this;
        mHandler = new LocalServerHandler(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocalServer.getInstance(LocalServerService.this).listen(SOCKET_NAME);
            }
        }, "LocalServer").start();

        StartStuff stuff = new StartStuff();
        stuff.from = StartStuff.From.BOOT;
        RootShell.open().startMQRunner(stuff);
    }

    @Override
    public void onDestroy() {
        LocalServer.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
