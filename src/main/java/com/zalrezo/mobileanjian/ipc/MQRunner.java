package com.zalrezo.mobileanjian.ipc;

/**
 * Process-wide state of the root runner, read and written from several threads.
 */
public class MQRunner {
    public enum State {
        IDLE, STARTING, START_FAILED, READY_TO_RUN, RUNNING, CRASH
    }

    private static final MQRunner mInstance = new MQRunner();

    private volatile State mState = State.IDLE;
    private volatile int mPid = 0;
    private volatile boolean mShot = false;

    private MQRunner() {
    }

    public static MQRunner getInstance() {
        return mInstance;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public int getPid() {
        return mPid;
    }

    public void setPid(int pid) {
        mPid = pid;
    }

    public boolean isShotting() {
        return mShot;
    }

    public void setShot(boolean shot) {
        mShot = shot;
    }

    public String toDebugString() {
        return "state: " + mState + ", pid: " + mPid + ", shot: " + mShot;
    }
}
