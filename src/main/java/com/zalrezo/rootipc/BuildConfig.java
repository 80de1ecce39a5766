package com.zalrezo.rootipc;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
