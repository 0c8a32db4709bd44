/*
 * Returns the Android API level the app is running on.
 */
package com.dallevel.rockplayer.android;

import android.os.Build;

public class OS {
	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}
}
