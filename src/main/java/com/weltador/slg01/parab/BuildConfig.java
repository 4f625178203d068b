package com.weltador.slg01.parab;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
