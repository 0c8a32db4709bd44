package com.dallevel.rockplayer.android.unified.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
