/*
 * Holds one accepted socket connection to the root process inside the app process. It sends device
 * details on construction, then reads length-prefixed protocol-buffers packages in a blocking
 * loop. Each package is parsed into mIpcPkg, and startProcessLoop switches on its command code: it
 * updates the shared MQRunner state, calls AppAgent for device actions and forwards messages to
 * the two handlers held by MqAgent. Outgoing packages go through the synchronized sendMessage,
 * which writes the serialized IpcMsg in chunks. When a read fails or the stream ends, the loop
 * closes the socket, marks the runner as crashed and restarts the root process.
 */
package com.zalrezo.mobileanjian.ipc;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalrezo.mobileanjian.comm.utils.CLog;
import com.zalrezo.mobileanjian.ipc.MQRunner.State;
import com.zalrezo.mobileanjian.ipc.proto.Ipc;
import com.zalrezo.mobileanjian.ipc.proto.IpcMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * connection to the root process, handled in the app process.
 * 与root进程的连接，运行在app进程中。
 */
public class LocalClient {
    private static final String TAG = "IPC";
    /**
     * Chunk size for writes; sendIpcMsg reuses bufWrite, which has this length, for every full
     * chunk.
     */
    private static final int BUF_SIZE = 4 * 1024;    //4KB

    private AppAgent mAgent = null;
    private Context mContext = null;
    private LocalSocket mSocket = null;
    private InputStream mInput = null;
    private OutputStream mOutput = null;
    /**
     * Set true in the constructor and false only by close; startProcessLoop keeps reading while it
     * is true.
     */
    private boolean mConnected = false;
    /**
     * Scratch space for the 4-byte length header, reused by every readLength call.
     */
    private byte[] mLenBuf = new byte[4];
    private byte[] bufWrite = new byte[BUF_SIZE];
    /**
     * Last package parsed by readPkg. The command handlers read their arguments from it, so it
     * only holds the current package after readPkg returned zero or more.
     */
    private Ipc.IpcPkg mIpcPkg = null;

    /**
     * If fetching a stream throws IOException, the error is printed and the object is still built
     * with mConnected true, but no app info is sent. Otherwise the app info is the first package
     * this client writes to the socket.
     */
    public LocalClient(Context context, LocalSocket socket) {
        try {
            mContext = context;
            mAgent = new AppAgent(mContext);
            mSocket = socket;
            mConnected = true;
            mInput = socket.getInputStream();
            mOutput = socket.getOutputStream();
            //发送App信息
            sendAppInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Handler getHanderA() {
        return MqAgent.getInstance().getHanderA();
    }

    private Handler getHanderS() {
        return MqAgent.getInstance().getHanderS();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Synchronized and guarded by mConnected, so a second call does nothing. Clearing the flag
     * first also makes startProcessLoop leave its loop once the current package is handled.
     */
    public synchronized void close() {
        try {
            if (mConnected) {
                mConnected = false;
                mInput.close();
                mOutput.close();
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return read count (return value of InputStream.read()).
     */
    private int readLength() {
        int len;
        try {
            len = 0;
            // Each read asks only for the bytes still missing. A return of -1 ends the loop and
            // stays as the result, so the caller sees end of stream.
            for (int cnt = 0; cnt < 4 && len >= 0; cnt += len) {    //the header may come in pieces
                len = mInput.read(mLenBuf, cnt, 4 - cnt);
            }
            if (len >= 0) {
                // ByteBuffer reads big-endian, so header bytes 00 00 01 00 give 256. A header that
                // decodes to a negative value is returned as is, and the caller handles it like a
                // failed read.
                len = ByteBuffer.wrap(mLenBuf).getInt();    //get int as length of the whole message.
            }
        } catch (IOException e) {
            e.printStackTrace();
            // -2 marks an I/O error, kept distinct from the -1 end-of-stream value.
            len = -2;
        }
        return len;
    }

    /**
     * read a message whole any block.
     *
     * @return -2 when IOException;
     * -1 when EOS(end of stream) detected;
     * >0 byte count of the whole message(pbuf data).
     */
    private int readPkg() {
        int len, ret, cnt = 0;
        // Reads the 4-byte length, then exactly that many payload bytes, and parses them into
        // mIpcPkg. The returned value is the payload size, which excludes the header.
        if ((len = readLength()) < 0) {    //read total length first
            return len;
        } else {
            try {
                // A zero length gives an empty buffer and skips the read loop, going straight to
                // parsing.
                byte[] buf = new byte[len];
                while (cnt < len) {    //read the whole message until block
                    ret = mInput.read(buf, cnt, len - cnt);
                    if (ret < 0) {    //end of stream
                        return ret;
                    } else if (ret == 0) {    //in this case, program will busy-run!
                        CLog.d(TAG, "read count = 0");
                        continue;
                    } else {
                        cnt += ret;
                    }
                }
                // The logged counts add 4 for the header, e.g. a 100-byte payload logs 104/104.
                CLog.i(TAG, "Server (apk process) read " + (cnt + 4) + "/" + (len + 4) + " bytes of data.");
                // A payload that is not a valid package throws InvalidProtocolBufferException,
                // which is an IOException, so it yields -2 just like a socket error.
                mIpcPkg = Ipc.IpcPkg.parseFrom(buf);
            } catch (IOException e) {
                e.printStackTrace();
                len = -2;
            }
        }
        return len;
    }

    /**
     * @param msg message
     * @return false when had IOException.
     */
    private boolean sendIpcMsg(IpcMsg msg) {
        try {
            ByteBuffer buf = msg.toByteBuffer();
            byte[] c;
            // Writes at most BUF_SIZE bytes per call. A 10000-byte message goes out as 4096, 4096
            // and then a freshly made 1808-byte array.
            while (buf.hasRemaining()) {
                if (buf.remaining() >= BUF_SIZE) {
                    // bufWrite is shared by all calls, so writes must not run concurrently;
                    // sendMessage, the only caller, is synchronized.
                    buf.get(bufWrite);
                    c = bufWrite;
                } else {
                    c = new byte[buf.remaining()];
                    buf.get(c);
                }
                mOutput.write(c);
            }
            mOutput.flush();
            // The buffer is fully drained here, so capacity rather than remaining is logged.
            CLog.i(TAG, "Server (apk process) send " + buf.capacity() + " bytes of data.");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * send a protocol-buffers message to remote client.
     *
     * @param pbuf the protocol-buffers message.
     * @return false when had IOException.
     */
    public synchronized boolean sendMessage(Ipc.IpcPkg pbuf) {
        // Synchronized on this client, so packages sent from different threads are written one
        // after another rather than interleaved.
        IpcMsg msg = new IpcMsg(pbuf);
        return sendIpcMsg(msg);
    }

    /**
     * 发送App信息
     */
    private void sendAppInfo() {

        // Collects device details and stores them in DeviceInfo, where stopScriptOk,
        // stopScriptTimeOut and rebootFromCrash later read the default and own input methods. It
        // then sends them all as command 240.
        String imei = mAgent.getImei();
        String macAddr = mAgent.getMacAddress();
        String currIm = mAgent.getCurrentIm();
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        CLog.v(TAG, "SD卡路径sdPath = " + sdPath);
        String myIm;
        // Builds a component name for this app's keyboard. Under the exact package it uses the
        // short ".input" form. Under any other package, e.g. "x.y", it becomes
        // "x.y/com.zalrezo.mobileanjian.input.inputkb".
        if (mContext.getApplicationContext().getPackageName().equals("com.zalrezo.mobileanjian")) {
            myIm = mContext.getApplicationContext().getPackageName() + "/.input.inputkb";
        } else {
            myIm = mContext.getApplicationContext().getPackageName() + "/com.zalrezo.mobileanjian.input.inputkb";
        }
        // Only IMEI and MAC get a placeholder when null; currIm is stored and sent as returned.
        imei = imei != null ? imei : "UNKNOW";
        macAddr = macAddr != null ? macAddr : "UNKNOW";

        DeviceInfo.setScreenResolutionX(MqAgent.getInstance().GetResolutionX());
        DeviceInfo.setScreenResolutionY(MqAgent.getInstance().GetResolutionY());
        CLog.e(TAG, "DeviceInfo getScreenResolutionX: " + DeviceInfo.getScreenResolutionX());
        CLog.e(TAG, "DeviceInfo getScreenResolutionY: " + DeviceInfo.getScreenResolutionY());

        DeviceInfo.setImei(imei);
        DeviceInfo.setMacAddr(macAddr);
        DeviceInfo.setDefaultIm(currIm);
        DeviceInfo.setMyIm(myIm);
        DeviceInfo.setSdPath(sdPath);

        // Values are placed by position: arg1 holds X then Y resolution, and arg2 holds IMEI, MAC,
        // current IM, this app's IM and SD path. Reordering the add calls changes what each index
        // carries.
        Ipc.IpcPkg pbuf = Ipc.IpcPkg.newBuilder()
                .setCmd(240)
                .addArg1(DeviceInfo.getScreenResolutionX())
                .addArg1(DeviceInfo.getScreenResolutionY())
                .addArg2(imei)
                .addArg2(macAddr)
                .addArg2(currIm)
                .addArg2(myIm)
                .addArg2(sdPath)
                .build();
        sendMessage(pbuf);
    }

    /**
     * 进入消息循环，开始处理Apk发送的消息
     */
    public void startProcessLoop() {
        int ret;
        // Blocks the calling thread. It returns after command 65535 closes the connection, or
        // after a failed read starts crash recovery.
        while (isConnected()) {
            ret = readPkg();
            // Zero or more means a package was parsed into mIpcPkg; a negative value means end of
            // stream or an I/O error.
            if (ret >= 0) {
                switch (mIpcPkg.getCmd()) {
                    case 240:
                        initMQRunner();
                        break;
                    case 65535:
                        close();
                        break;
                    case 5:
                        runScriptOk();
                        break;
                    case 7:
                        stopScriptOk();
                        break;
                    case 10:
                        stopScriptTimeOut();
                        break;
                    case 6:
                        isRunningNow();
                        break;
                    case 36:
                        // Reads arg2[0] without a count check, so the package must carry at least
                        // one arg2 entry. The toast on failure appears only when CLog debug is on.
                        if (!mAgent.runApp(mIpcPkg.getArg2(0))) {
                            if (CLog.isDebug()) {
                                mAgent.showMessage("Application \"" + mIpcPkg.getArg2(0) + "\" NOT FOUND! :(");
                            }
                        }
                        break;
                    case 39:
                        if (!mAgent.killApp(mIpcPkg.getArg2(0))) {
                            if (CLog.isDebug()) {
                                mAgent.showMessage("Application \"" + mIpcPkg.getArg2(0) + "\" is NOT running!!!");
                            }
                        }
                        break;
                    case 38:
                        // Cases 38, 34, 33 and 37 likewise expect the first arg2 or arg1 entry to
                        // be present.
                        mAgent.inputText(mIpcPkg.getArg2(0));
                        break;
                    case 34:
                        mAgent.vibrate(mIpcPkg.getArg1(0));
                        break;
                    case 33:
                        mAgent.showMessage(mIpcPkg.getArg2(0), Toast.LENGTH_SHORT);
                        break;
                    case 32:
                        if (getHanderS() != null) {
                            // Forwards arg2[0] as msg.obj under the same what code, 32.
                            getHanderS().obtainMessage(mIpcPkg.getCmd(), mIpcPkg.getArg2(0)).sendToTarget();
                        }
                        break;
                    case 129:
                        if (getHanderA() != null) {
                            // Passes arg1[0] in msg.arg1 with what 129.
                            Message msg = getHanderA().obtainMessage(129);
                            msg.arg1 = mIpcPkg.getArg1(0);
                            msg.sendToTarget();
                        }
                        break;
                    case 25:
                        screenShotDone();
                        break;
                    case 37:
                        mAgent.keepScreenOn(mIpcPkg.getArg1(0));
                        break;
                    case 40:
                        if (getHanderA() != null) {
                            Message msg = getHanderA().obtainMessage(40);
                            // arg3[0] is boxed into a Float for msg.obj, and arg1[0] goes in
                            // msg.arg1.
                            float controlBarPos = mIpcPkg.getArg3(0);
                            int direction = mIpcPkg.getArg1(0);
                            msg.arg1 = direction;
                            msg.obj = controlBarPos;
                            msg.sendToTarget();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Reached on end of stream or an I/O error. The runner state is read before being
                // set to CRASH, so recovery acts on what the runner was doing when the link
                // dropped.
                close();
                State crashedIn = MQRunner.getInstance().getState();
                MQRunner.getInstance().setState(State.CRASH);
                CLog.e(TAG, "root process crashed!!\n" + MQRunner.getInstance().toDebugString());
                rebootFromCrash(crashedIn);
                // Leaves the loop so that LocalServer.listen can go back to accepting connections.
                break;
            }
        }
    }

    private void initMQRunner() {
        // Needs at least one arg1 entry. Only index 0 is used, as the pid that rebootFromCrash
        // later kills; any further entries are ignored.
        if (arg1OkayWith(1)) {
            MQRunner runInfo = MQRunner.getInstance();
            runInfo.setState(State.IDLE);
            int size = mIpcPkg.getArg1Count();
            CLog.d(TAG, "[APP SERVER] size of Arg1 is " + size);
            for (int i = 0; i < size; ++i) {
                switch (i) {
                    case 0:
                        runInfo.setPid(mIpcPkg.getArg1(0));
                        break;
                    default:
                        break;
                }
            }
        } else {
            CLog.e(TAG, "initRootPsInfo() Failed");
        }
    }

    /**
     * 运行脚本成功
     */
    private void runScriptOk() {
        // Sets RUNNING, shows a toast, then sends an empty message with what 5, the command code,
        // to both handlers.
        MQRunner.getInstance().setState(State.RUNNING);
        mAgent.showMessage(mContext.getString(ResourceUtil.getIdByName(mContext,"string","floatview_toast")));
        if (getHanderS() != null) {
            getHanderS().sendEmptyMessage(mIpcPkg.getCmd());
        }
        if (getHanderA() != null) {
            getHanderA().sendEmptyMessage(mIpcPkg.getCmd());
        }
    }

    /**
     * 脚本正在运行
     */
    private void isRunningNow() {
        MQRunner.getInstance().setState(State.RUNNING);
        if (getHanderS() != null) {
            getHanderS().sendEmptyMessage(mIpcPkg.getCmd());
        }
        if (getHanderA() != null) {
            // Sends 6 literally, which is the same value as the command code that led here.
            getHanderA().sendEmptyMessage(6);
        }
        mAgent.showMessage(mContext.getString(ResourceUtil.getIdByName(mContext, "string", "floatview_running_toast")));
    }

    /**
     * 停止脚本成功
     */
    private void stopScriptOk() {
        // Restores the default input method saved by sendAppInfo, stops vibration and shows the
        // finish toast, then tells both handlers with what 7.
        MQRunner.getInstance().setState(State.IDLE);
        mAgent.switchImTo(DeviceInfo.getDefault_im());
        mAgent.stopVibrate();    //停止脚本，停止震动
        mAgent.showMessage(mContext.getString(ResourceUtil.getIdByName(mContext, "string", "floatview_finish_toast")));
        if (getHanderA() != null) {
            getHanderA().sendEmptyMessage(mIpcPkg.getCmd());
        }
        if (getHanderS() != null) {
            getHanderS().sendEmptyMessage(mIpcPkg.getCmd());
        }
    }

    /**
     * 脚本运行超时
     */
    private void stopScriptTimeOut() {
        // Takes the same steps as stopScriptOk, differing only in the debug log and the what code
        // 10 sent to the handlers.
        MQRunner.getInstance().setState(State.IDLE);
        mAgent.switchImTo(DeviceInfo.getDefault_im());
        mAgent.stopVibrate();    //停止脚本，停止震动
        CLog.d(TAG, ">>>stopScriptTimeOut");
        mAgent.showMessage(mContext.getString(ResourceUtil.getIdByName(mContext, "string", "floatview_finish_toast")));
        if (getHanderA() != null) {
            getHanderA().sendEmptyMessage(mIpcPkg.getCmd());
        }
        if (getHanderS() != null) {
            getHanderS().sendEmptyMessage(mIpcPkg.getCmd());
        }
    }

    private void screenShotDone() {
        int iNumRemain = 0;
        if (getHanderS() != null) {
            Message msg = getHanderS().obtainMessage(mIpcPkg.getCmd());
            // arg1[3] minus one gives the count still to come. If there is no S handler,
            // iNumRemain stays 0, so the shot flag below is still cleared.
            iNumRemain = mIpcPkg.getArg1(3) - 1;
            CLog.e(TAG, "screenShotDone iNumRemain = " + iNumRemain + "; id = " + mIpcPkg.getArg1(0));
            // id in the high 16 bits, remaining count in the low 16 bits
            msg.arg1 = (mIpcPkg.getArg1(0) << 16) | iNumRemain;
            // arg1[1] and arg1[2] are packed the same way, high and low 16 bits. For example, id 3
            // with arg1[3] = 2 gives a remainder of 1 and msg.arg1 = (3 << 16) | 1 = 196609.
            msg.arg2 = (mIpcPkg.getArg1(1) << 16) | mIpcPkg.getArg1(2);
            msg.obj = mIpcPkg.getFileData();
            msg.sendToTarget();
        }

        if (iNumRemain == 0) {//截图完成,则修改脚本状态为未截图
            MQRunner.getInstance().setShot(false);
        }
    }

    /**
     * 设置小圆点的位置
     */
    private void setControlBarPos() {
        float controlBarPos;
        int direction;

        controlBarPos = mIpcPkg.getArg3(0);
        direction = mIpcPkg.getArg1(0);
        mAgent.setControlBarPos(controlBarPos, direction);

    }

    /**
     * Notifies the handlers based on the pre-crash state, kills the old root process, restores the
     * input method, and starts a new runner marked as coming from BOOT.
     */
    private void rebootFromCrash(State crashedIn) {
        //dosomething for recover the scripts state
        switch (crashedIn) {
            // Only a runner that was ready to run or running sends what 9 to both handlers; other
            // states skip this notice.
            case READY_TO_RUN:
            case RUNNING:
                if (MqAgent.getInstance().getHanderA() != null) {
                    MqAgent.getInstance().getHanderA().sendEmptyMessage(9);
                }
                if (MqAgent.getInstance().getHanderS() != null) {
                    MqAgent.getInstance().getHanderS().sendEmptyMessage(9);
                }
                break;
            default:
                break;
        }

        //when crash when screenshotting
        if (MQRunner.getInstance().isShotting()) {
            if (MqAgent.getInstance().getHanderS() != null) {
                // Sends 25, the same code screenShotDone uses, but with no payload.
                MqAgent.getInstance().getHanderS().sendEmptyMessage(25);
            }
        }

        //kill the root process
        int pid = MQRunner.getInstance().getPid();
        // The pid is the one stored by initMQRunner; if no 240 package arrived, it is whatever
        // MQRunner already holds.
        mAgent.killProcess(pid);

        // Switches back to the saved default only when this app's input method is the active one,
        // comparing trimmed names.
        if (mAgent.getCurrentIm().trim().equals(DeviceInfo.getMy_im().trim())) {
            mAgent.switchImTo(DeviceInfo.getDefault_im());
        }

        //re-execute the MQRunner
        StartStuff stuff = new StartStuff();
        stuff.from = StartStuff.From.BOOT;
        RootShell.open().startMQRunner(stuff);
    }

    private boolean arg1OkayWith(int n) {
        return mIpcPkg.getArg1Count() >= n;
    }

    private boolean arg2OkayWith(int n) {
        return mIpcPkg.getArg2Count() >= n;
    }
}
