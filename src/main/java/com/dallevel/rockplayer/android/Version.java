/*
 * Reads this app's own version from the package manager. Both getters go through one lookup that
 * gives null when the package is not found, and they turn that into 0 or "" so that callers never
 * get null.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The versionCode / versionName of this package, from the manifest.
 */
public class Version {

	public static int getVersion(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionString(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		return (info == null || info.versionName == null) ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			// Flags 0 asks for no extra data, because only versionCode and versionName are read.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("Version", "package not found: " + ctx.getPackageName());
			return null;
		}
	}
}
