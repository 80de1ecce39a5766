package com.zalrezo.mobileanjian.ipc;

/**
 * What to do once a started runner is up.
 */
public class StartStuff {
    public enum From {
        BOOT, RUN_SCRTIPT, SCREENSHOT
    }

    public From from;

    public String lc;
    public String atc;
    public String setup;
    public String encryptKey;
    public int trialTime;
    public int repeatNum;

    public int screenshotId;
    public int srceenshotNum;
}
