package me.paranoid.utils;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
