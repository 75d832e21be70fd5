package me.paranoid.jniexec;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
