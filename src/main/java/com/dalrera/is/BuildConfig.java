package com.dalrera.is;

public final class BuildConfig {

public static final boolean DEBUG = false;

}
