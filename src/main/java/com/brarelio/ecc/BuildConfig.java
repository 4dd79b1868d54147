package com.brarelio.ecc;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
