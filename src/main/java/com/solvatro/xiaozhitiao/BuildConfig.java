package com.solvatro.xiaozhitiao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
