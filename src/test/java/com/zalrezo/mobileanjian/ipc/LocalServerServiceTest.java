package com.zalrezo.mobileanjian.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.protobuf.ByteString;
import com.zalrezo.elfin.AppContext;
import com.zalrezo.elfin.util.DeviceUtil;
import com.zalrezo.mobileanjian.ipc.MQRunner.State;
import com.zalrezo.mobileanjian.ipc.proto.Ipc;
import com.zalrezo.rootipc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.RootRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServerServiceTest {
    private static final String KEYBOARD = "com.android.inputmethod.latin/.LatinIME";
    private static final String MY_IM = "com.zalrezo.rootipc/com.zalrezo.mobileanjian.input.inputkb";
    private static final MQRunner RUNNER = MQRunner.getInstance();

    private final List<Message> handlerA = new CopyOnWriteArrayList<>();
    private final List<Message> handlerS = new CopyOnWriteArrayList<>();
    private Application app;
    private ServiceController<LocalServerService> service;
    private RootRunner runner;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalServer.class, "mInstance", null);
        RUNNER.setState(State.IDLE);
        RUNNER.setShot(false);
        app = RuntimeEnvironment.getApplication();
        setIm(KEYBOARD);
        MqAgent.getInstance().setHanderA(recorder(handlerA));
        MqAgent.getInstance().setHanderS(recorder(handlerS));
        service = Robolectric.buildService(LocalServerService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        // The dropped connection restarts the runner; let that post its messages here, not in the next test.
        for (int i = 0; runner != null && !LocalServerService.getHandler().hasMessages(243) && i < 500; i++) {
            Thread.sleep(10);
        }
    }

    private static Handler recorder(List<Message> list) {
        return new Handler(Looper.getMainLooper(), msg -> list.add(Message.obtain(msg)));
    }

    private static List<Integer> whats(List<Message> list) {
        List<Integer> whats = new ArrayList<>();
        for (Message msg : list) {
            whats.add(msg.what);
        }
        return whats;
    }

    private static Message find(List<Message> list, int what) {
        return list.get(whats(list).indexOf(what));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, six seconds at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private String string(int id) {
        return app.getString(id);
    }

    private String currentIm() {
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    private void setIm(String im) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, im);
    }

    private Object system(String name) {
        return service.get().getSystemService(name);
    }

    private static Ipc.IpcPkg.Builder pkg(int cmd) {
        return Ipc.IpcPkg.newBuilder().setCmd(cmd);
    }

    private void send(Ipc.IpcPkg.Builder pkg) throws Exception {
        runner.send(pkg.build());
    }

    /** Connects the runner, which answers the app info with pid 4242. */
    private Ipc.IpcPkg connect() throws Exception {
        idle();
        runner = new RootRunner(LocalServerService.SOCKET_NAME);
        Ipc.IpcPkg info = runner.receive();
        send(pkg(240).addArg1(4242));
        await(() -> RUNNER.getState() == State.IDLE);
        Thread.sleep(300);    // the start's monitor sees IDLE and ends
        return info;
    }

    @Test
    public void startListensAndLaunchesRunner() throws Exception {
        assertEquals(State.STARTING, RUNNER.getState());
        assertTrue(new File(app.getFilesDir(), "eventservice").canExecute());
        assertEquals(240, connect().getCmd());
    }

    @Test
    public void runnerThatNeverConnectsFailsToStart() throws Exception {
        await(() -> RUNNER.getState() == State.START_FAILED && whats(handlerS).contains(244)
                && toastIs("启动异常，脚本无法正常运行"));
    }

    @Test
    public void handshakeSendsAppInfoAndTakesPid() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        Ipc.IpcPkg info = connect();
        int x = Resources.getSystem().getDisplayMetrics().widthPixels;
        int y = Resources.getSystem().getDisplayMetrics().heightPixels;
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(240, info.getCmd());
        assertEquals(List.of(x, y), info.getArg1List());
        assertEquals(List.of("UNKNOW", "UNKNOW", KEYBOARD, MY_IM, sd), info.getArg2List());
        assertEquals(List.of(x, y, "UNKNOW", "UNKNOW", KEYBOARD, MY_IM),
                List.of(DeviceInfo.getScreenResolutionX(), DeviceInfo.getScreenResolutionY(), DeviceInfo.getImei(),
                        DeviceInfo.getMacAddr(), DeviceInfo.getDefault_im(), DeviceInfo.getMy_im()));
        assertEquals(4242, RUNNER.getPid());
    }

    @Test
    public void scriptStateFromRunner() throws Exception {
        connect();
        Vibrator vibrator = (Vibrator) system(Context.VIBRATOR_SERVICE);
        send(pkg(5));
        await(() -> whats(handlerA).contains(5) && whats(handlerS).contains(5) && RUNNER.getState() == State.RUNNING
                && toastIs(string(R.string.floatview_toast)));
        RUNNER.setState(State.IDLE);
        send(pkg(6));
        await(() -> whats(handlerA).contains(6) && whats(handlerS).contains(6) && RUNNER.getState() == State.RUNNING
                && toastIs(string(R.string.floatview_running_toast)));
        for (int cmd : new int[] {7, 10}) {
            setIm(MY_IM);
            vibrator.vibrate(60000);
            RUNNER.setState(State.RUNNING);
            send(pkg(cmd));
            await(() -> whats(handlerA).contains(cmd) && whats(handlerS).contains(cmd)
                    && toastIs(string(R.string.floatview_finish_toast)));
            assertEquals(State.IDLE, RUNNER.getState());
            assertEquals(KEYBOARD, currentIm());
            assertFalse(shadowOf(vibrator).isVibrating());
        }
    }

    @Test
    public void deviceActionsForRunner() throws Exception {
        connect();
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        ActivityManager am = (ActivityManager) system(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(List.of(new ActivityManager.RunningAppProcessInfo("com.example.game", 99, null)));

        send(pkg(36).addArg2("com.example.none"));
        send(pkg(39).addArg2("com.example.none"));
        await(() -> toastIs("Application \"com.example.none\" is NOT running!!!"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(am).getBackgroundPackage());

        send(pkg(36).addArg2("com.example.game"));
        send(pkg(39).addArg2("com.example.game"));
        send(pkg(38).addArg2("hello"));
        send(pkg(34).addArg1(60000));
        send(pkg(33).addArg2("from runner"));
        send(pkg(37).addArg1(1));
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals(MY_IM, currentIm());
        Intent text = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppAgent.ACTION_INPUT_TEXT, text.getAction());
        assertEquals(app.getPackageName(), text.getPackage());
        assertEquals("hello", text.getStringExtra(AppAgent.EXTRA_TEXT));
        Vibrator vibrator = (Vibrator) system(Context.VIBRATOR_SERVICE);
        assertEquals(60000, shadowOf(vibrator).getMilliseconds());
        assertTrue(toastIs("from runner"));
        assertEquals(0, ShadowToast.getLatestToast().getDuration());

        send(pkg(37).addArg1(0));
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void forwardsToHandlers() throws Exception {
        connect();
        send(pkg(32).addArg2("status"));
        send(pkg(129).addArg1(12));
        send(pkg(40).addArg1(1).addArg3(0.5f));
        RUNNER.setShot(true);
        ByteString part = ByteString.copyFrom(new byte[10000]);
        send(pkg(25).addArg1(3).addArg1(100).addArg1(200).addArg1(2).setFileData(part));
        await(() -> whats(handlerS).contains(25));
        assertTrue(RUNNER.isShotting());
        Message shot = find(handlerS, 25);
        assertEquals((3 << 16) | 1, shot.arg1);
        assertEquals((100 << 16) | 200, shot.arg2);
        assertEquals(part, shot.obj);
        assertEquals("status", find(handlerS, 32).obj);
        assertEquals(12, find(handlerA, 129).arg1);
        assertEquals(1, find(handlerA, 40).arg1);
        assertEquals(0.5f, find(handlerA, 40).obj);

        send(pkg(25).addArg1(3).addArg1(100).addArg1(200).addArg1(1).setFileData(part));
        await(() -> handlerS.size() == 3 && !RUNNER.isShotting());
        assertEquals(3 << 16, handlerS.get(2).arg1);
    }

    @Test
    public void crashRestartsRunner() throws Exception {
        connect();
        send(pkg(5));
        await(() -> whats(handlerA).contains(5));
        RUNNER.setShot(true);
        setIm(MY_IM);
        runner.close();
        await(() -> whats(handlerS).contains(25) && whats(handlerS).contains(9) && whats(handlerA).contains(9)
                && RUNNER.getState() == State.STARTING);
        assertEquals(KEYBOARD, currentIm());
        assertTrue(ShadowProcess.wasKilled(4242));
        connect();
    }

    @Test
    public void requestsReachConnectedRunner() throws Exception {
        connect();
        String lc = "x".repeat(10000);
        MqAgent.getInstance().runScript(lc, "atc", "setup", 30, 2, "key");
        Ipc.IpcPkg script = runner.receive();
        assertEquals(5, script.getCmd());
        assertEquals(List.of(30, 2), script.getArg1List());
        assertEquals(List.of(lc, "atc", "setup", "key"), script.getArg2List());
        assertEquals(State.READY_TO_RUN, RUNNER.getState());

        MqAgent.getInstance().screenShot(7, 3);
        Ipc.IpcPkg shot = runner.receive();
        assertEquals(25, shot.getCmd());
        assertEquals(List.of(7, 3), shot.getArg1List());
        assertTrue(RUNNER.isShotting());
    }

    @Test
    public void requestWithoutRunnerStartsOneAndWaits() throws Exception {
        idle();
        MqAgent.getInstance().runScript("lc", "atc", "setup", 30, 2, "key");
        assertEquals(State.STARTING, RUNNER.getState());
        idle();
        runner = new RootRunner(LocalServerService.SOCKET_NAME);
        runner.receive();
        send(pkg(240).addArg1(4242));
        Ipc.IpcPkg script = runner.receive();
        assertEquals(5, script.getCmd());
        assertEquals(List.of(30, 2), script.getArg1List());
        assertEquals(List.of("lc", "atc", "setup", "key"), script.getArg2List());
    }

    @Test
    public void stopQuitsRunner() throws Exception {
        assertFalse(LocalServer.getInstance().sendMessage(pkg(5).build()));
        connect();
        LocalServer.getInstance().stop();
        assertEquals(65535, runner.receive().getCmd());
        assertNull(runner.receive());
        assertFalse(LocalServer.getInstance().sendMessage(pkg(5).build()));
    }

    @Test
    public void handlerShowsMessages() {
        Handler handler = LocalServerService.getHandler();
        handler.removeMessages(243);    // no runner here: the start's monitor is not this test's
        String name = string(R.string.app_name);
        handler.obtainMessage(33, -1, 0, "default").sendToTarget();
        idle();
        assertTrue(toastIs("default"));
        assertEquals(LocalServerHandler.DEFALT_TOAST_TIME, ShadowToast.getLatestToast().getDuration());
        handler.obtainMessage(33, 0, 0, "short").sendToTarget();
        idle();
        assertTrue(toastIs("short"));
        assertEquals(0, ShadowToast.getLatestToast().getDuration());
        handler.sendEmptyMessage(241);
        idle();
        assertTrue(toastIs(name + "显示的消息--> " + name + "已经获得root权限了"));
        handler.sendEmptyMessage(242);
        idle();
        assertTrue(toastIs(name + string(R.string.floatview_noaccessroot_toast)));
    }

    @Test
    public void deviceInfoAndDeviceUtil() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("865432101234567");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("865432101234567", DeviceUtil.getIMEI((AppContext) app));
        assertEquals("00:11:22:33:44:55", DeviceUtil.getMacAdress((AppContext) app));

        DeviceInfo.setImei("865432101234567");
        DeviceInfo.setMacAddr("00:11:22:33:44:55");
        DeviceInfo.setScreenResolutionX(720);
        DeviceInfo.setScreenResolutionY(1280);
        assertEquals("==== 设备信息 ====\n品牌: robolectric\n型号: robolectric\nIMEI: 865432101234567\n"
                + "MAC地址: 00:11:22:33:44:55\n分辨率: 720 1280\n\n\n", DeviceInfo.toDebugString());
        DeviceInfo.print();
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IPC")) {
            logs.add(item.msg);
        }
        assertTrue(logs.contains("\tIMEI: 865432101234567"));
        assertTrue(logs.contains("\tMAC address: 00:11:22:33:44:55"));
    }
}
