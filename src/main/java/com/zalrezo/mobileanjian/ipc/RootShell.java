package com.zalrezo.mobileanjian.ipc;

import android.content.Context;
import android.os.Handler;

import com.zalrezo.mobileanjian.comm.utils.CLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A root shell (su) that launches the root runner.
 */
public class RootShell {
    private static final String TAG = "IPC";
    private static final String RUNNER = "eventservice";

    private Process mProcess = null;

    private RootShell() {
        try {
            mProcess = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            CLog.e(TAG, "su failed: " + e.getMessage());
        }
    }

    public static RootShell open() {
        return new RootShell();
    }

    public void startMQRunner(StartStuff stuff) {
        Handler handler = LocalServerService.getHandler();
        if (mProcess == null) {
            handler.sendEmptyMessage(242);
            return;
        }
        MQRunner.getInstance().setState(MQRunner.State.STARTING);
        Context context = LocalServerService.getContext();
        File runner = new File(context.getFilesDir(), RUNNER);
        try (InputStream in = context.getResources().openRawResource(ResourceUtil.getIdByName(context, "raw", RUNNER))) {
            Files.copy(in, runner.toPath(), StandardCopyOption.REPLACE_EXISTING);
            runner.setExecutable(true, false);

            OutputStream shell = mProcess.getOutputStream();
            shell.write((runner.getAbsolutePath() + " " + LocalServerService.SOCKET_NAME + " &\nexit\n").getBytes());
            shell.flush();
            shell.close();
        } catch (IOException e) {
            CLog.e(TAG, "start runner failed: " + e.getMessage());
        }
        handler.sendEmptyMessage(241);
        handler.obtainMessage(243, stuff).sendToTarget();
    }
}
