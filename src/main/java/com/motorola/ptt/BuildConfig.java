package com.motorola.ptt;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
