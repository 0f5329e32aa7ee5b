package com.ixnovik.Ixnovik;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
