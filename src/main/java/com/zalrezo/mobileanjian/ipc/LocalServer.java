/*
 * Keeps a single app-wide local socket server that waits for the root process to connect, serving
 * one connection at a time. listen blocks: it accepts a socket, wraps it in a LocalClient and runs
 * that client's read loop to completion before accepting again, until stop sets mQuit. sendMessage
 * forwards packages to whichever client is current. stop kills the root process, closes the
 * listening socket and then closes the client.
 */
package com.zalrezo.mobileanjian.ipc;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.zalrezo.mobileanjian.comm.utils.CLog;
import com.zalrezo.mobileanjian.ipc.proto.Ipc;

import java.io.IOException;

public class LocalServer {
    private static final String TAG = "IPC";
    private static LocalServer mInstance = null;

    private LocalServerSocket mServer = null;
    private LocalClient mClient = null;

    private Context mContext = null;

    private boolean mQuit = false;

    private LocalServer() {
    }

    private LocalServer(Context context) {
        mContext = context;
    }

    /**
     * Created lazily. If an earlier call came through the no-argument variant, the first context
     * supplied later fills in the missing one.
     */
    public static synchronized LocalServer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalServer(context);
        } else {
            if (mInstance.mContext == null) {
                mInstance.mContext = context;
            }
        }
        return mInstance;
    }

    /**
     * Logs a warning and builds an instance without a context if none exists yet.
     */
    public static synchronized LocalServer getInstance() {
        if (mInstance == null) {
            CLog.w(TAG, "No Instance of LocalServer..");
            mInstance = new LocalServer();
        }
        return mInstance;
    }

    public boolean sendMessage(Ipc.IpcPkg pbuf) {
        // Returns false without sending when no client has been accepted yet or the last one has
        // closed.
        if (mClient == null || !mClient.isConnected()) {
            CLog.e(TAG, "No root process is connected now...");
            return false;
        } else {
            return mClient.sendMessage(pbuf);
        }
    }

    public void listen(String name) {
        try {
            mServer = new LocalServerSocket(name);
            // mQuit is checked only between connections, because startProcessLoop blocks until its
            // client ends.
            while (!mQuit) {
                CLog.i(TAG, "Waiting root process connected!");
                LocalSocket s = mServer.accept();
                CLog.i(TAG, "a client connected!");
                mClient = new LocalClient(mContext, s);
                mClient.startProcessLoop();
            }
            CLog.i(TAG, "Local server stopped!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        if (!mQuit) {
            mQuit = true;
            // The root process is killed before the listening socket and the client are closed.
            MqAgent.getInstance().killRootPs();
            try {
                mServer.close();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mClient != null && mClient.isConnected()) {
                mClient.close();
            }
        }
    }
}
