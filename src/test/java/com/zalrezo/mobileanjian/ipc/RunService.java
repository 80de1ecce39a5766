package com.zalrezo.mobileanjian.ipc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zalrezo.mobileanjian.ipc.proto.Ipc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.RootRunner;

/**
 * The start, as a host app and Android do it: creates the service, connects the root runner's
 * stand-in and prints what passes between them.
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {
    private static Handler printer(final String name) {
        return new Handler(Looper.getMainLooper(), msg -> {
            System.out.println("handler " + name + ": " + msg.what + " " + msg.arg1 + " " + msg.arg2 + " " + msg.obj);
            return true;
        });
    }

    @Test
    public void run() throws Exception {
        // A device has a keyboard; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        ServiceController<LocalServerService> service = Robolectric.buildService(LocalServerService.class).create();
        MqAgent.getInstance().setHanderA(printer("A"));
        MqAgent.getInstance().setHanderS(printer("S"));

        RootRunner runner = new RootRunner(LocalServerService.SOCKET_NAME);
        System.out.println("app info from the service:\n" + runner.receive());
        runner.send(Ipc.IpcPkg.newBuilder().setCmd(240).addArg1(4242).build());
        while (MQRunner.getInstance().getState() != MQRunner.State.IDLE) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(DeviceInfo.toDebugString());
        System.out.println("MQRunner: " + MQRunner.getInstance().toDebugString());

        service.destroy();
        System.out.println("runner got: " + runner.receive());
        runner.close();
    }
}
