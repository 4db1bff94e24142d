package com.drasavia.aiwoba;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
