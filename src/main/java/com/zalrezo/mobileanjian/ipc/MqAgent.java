package com.zalrezo.mobileanjian.ipc;

import android.content.res.Resources;
import android.os.Handler;

import com.zalrezo.mobileanjian.ipc.proto.Ipc;

/**
 * The app's side of the runner: requests to it, and the host app's handlers.
 */
public class MqAgent {
    private static final MqAgent mInstance = new MqAgent();

    private volatile Handler mHanderA = null;
    private volatile Handler mHanderS = null;

    private MqAgent() {
    }

    public static MqAgent getInstance() {
        return mInstance;
    }

    public Handler getHanderA() {
        return mHanderA;
    }

    public void setHanderA(Handler handler) {
        mHanderA = handler;
    }

    public Handler getHanderS() {
        return mHanderS;
    }

    public void setHanderS(Handler handler) {
        mHanderS = handler;
    }

    public int GetResolutionX() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int GetResolutionY() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public void runScript(String lc, String atc, String setup, int trialTime, int repeatNum, String encryptKey) {
        Ipc.IpcPkg pbuf = Ipc.IpcPkg.newBuilder()
                .setCmd(5)
                .addArg1(trialTime)
                .addArg1(repeatNum)
                .addArg2(lc)
                .addArg2(atc)
                .addArg2(setup)
                .addArg2(encryptKey)
                .build();
        if (LocalServer.getInstance().sendMessage(pbuf)) {
            MQRunner.getInstance().setState(MQRunner.State.READY_TO_RUN);
        } else {
            StartStuff stuff = new StartStuff();
            stuff.from = StartStuff.From.RUN_SCRTIPT;
            stuff.lc = lc;
            stuff.atc = atc;
            stuff.setup = setup;
            stuff.trialTime = trialTime;
            stuff.repeatNum = repeatNum;
            stuff.encryptKey = encryptKey;
            RootShell.open().startMQRunner(stuff);
        }
    }

    public void screenShot(int id, int num) {
        Ipc.IpcPkg pbuf = Ipc.IpcPkg.newBuilder().setCmd(25).addArg1(id).addArg1(num).build();
        if (LocalServer.getInstance().sendMessage(pbuf)) {
            MQRunner.getInstance().setShot(true);
        } else {
            StartStuff stuff = new StartStuff();
            stuff.from = StartStuff.From.SCREENSHOT;
            stuff.screenshotId = id;
            stuff.srceenshotNum = num;
            RootShell.open().startMQRunner(stuff);
        }
    }

    public void killRootPs() {
        LocalServer.getInstance().sendMessage(Ipc.IpcPkg.newBuilder().setCmd(65535).build());
    }
}
