package com.ralvoza.aruba;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
