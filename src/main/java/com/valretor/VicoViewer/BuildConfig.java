package com.valretor.VicoViewer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
