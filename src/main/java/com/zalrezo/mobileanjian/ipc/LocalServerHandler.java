/*
 * Turns codes from the IPC side into toasts, or, for 243, starts a watcher thread; it runs on the
 * thread of the looper it was built with. The watcher polls MQRunner until the runner reports
 * IDLE, then replays the request held in a StartStuff. If the runner is still STARTING afterwards,
 * the watcher marks the start as failed, posts a toast back through this handler and sends 244 to
 * the S handler. A single Toast is reused, so a new message replaces the one on screen.
 */
package com.zalrezo.mobileanjian.ipc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalrezo.mobileanjian.comm.utils.CLog;
import com.zalrezo.mobileanjian.ipc.MQRunner.State;

public class LocalServerHandler extends Handler{
	private static final String TAG = "IPC";
	public static final int DEFALT_TOAST_TIME = Toast.LENGTH_LONG;
	private Context mContext = null;
	private Toast mToast = null;
	private StartStuff mStuff = null;
	
	public LocalServerHandler(Context context){
		mContext = context;
	}

	private void showMessage(String message, int showTime) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, message, showTime);
		} else {
			mToast.setDuration(showTime);
			mToast.setText(message);
		}
		mToast.show();
	}
	
	/**
	 * Reusing the toast keeps whatever duration an earlier call set; only a newly made toast gets
	 * DEFALT_TOAST_TIME.
	 */
	private void showMessage(String message) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, message, DEFALT_TOAST_TIME);
		} else {
			mToast.setText(message);
		}
		mToast.show();
	}
	
	private class MonitorThread extends Thread {
		private final StartStuff mStuff = LocalServerHandler.this.mStuff;    // this start's request, not a later one's

		@Override
		public void run() {
			int monitorTimes = 15;
			// Pre-decrement gives 14 checks, each after a 250 ms sleep, so it waits about 3.5
			// seconds before giving up.
			while (--monitorTimes > 0) {
				try {
					sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (MQRunner.getInstance().getState() == MQRunner.State.IDLE) {
					// mStuff.from selects which request to replay; any other value does nothing
					// but still ends the wait.
					switch (mStuff.from) {
					case RUN_SCRTIPT:
						MqAgent.getInstance().runScript(mStuff.lc, mStuff.atc, mStuff.setup,
								mStuff.trialTime, mStuff.repeatNum,
								mStuff.encryptKey);
						break;
					case SCREENSHOT:
						MqAgent.getInstance().screenShot(mStuff.screenshotId,
								mStuff.srceenshotNum);
						break;
						default:
							break;
					}
					break;
				}
			}
			
			// Checked after both a dispatch and a timeout; only a runner still STARTING is marked
			// as failed.
			if (MQRunner.getInstance().getState() == MQRunner.State.STARTING) {
				MQRunner.getInstance().setState(MQRunner.State.START_FAILED);
				// arg1 is left at 0, so case 33 shows this toast with duration 0, which is
				// Toast.LENGTH_SHORT.
				obtainMessage(33,
						"启动异常，脚本无法正常运行").sendToTarget();
				Handler hanlderS = MqAgent.getInstance().getHanderS();
				if (hanlderS != null) {
					hanlderS.sendEmptyMessage(244);
				}
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 33:
			// A negative arg1 selects the default duration; otherwise arg1 is passed on as the
			// Toast duration.
			if (msg.arg1 < 0) {
				showMessage((String)msg.obj);
			} else {
				showMessage((String)msg.obj, msg.arg1);
			}
			break;
		case 241:
			if (CLog.isDebug()) {
				String appName = LocalServerService.getAppName();
				showMessage(appName + "显示的消息--> " + appName + "已经获得root权限了");
			}
			break;
		case 242:
			String appName = LocalServerService.getAppName();
			showMessage(appName + mContext.getString(ResourceUtil.getIdByName(mContext, "string", "floatview_noaccessroot_toast")));
			break;
		case 243:
			// Stored before the thread is created, because MonitorThread copies mStuff in its
			// field initializer.
			mStuff = (StartStuff)msg.obj;
			new MonitorThread().start();
			break;
		}
		super.handleMessage(msg);
	}
}
