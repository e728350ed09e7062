package com.lorlano.util;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
