package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.app.AlertDialog;

import com.dallevel.rockplayer.android.unified.lite.R;

public class PlatformChecker {
	// below this BogoMIPS the CPU is called slow
	private static final float SLOW_BOGOMIPS = 500f;

	/**
	 * Warns when the CPU is older than ARMv6 (ARM9), which the player cannot run on.
	 */
	public static void checkPlatform(Activity activity) {
		if (CPUInfo.armVersion > 0 && CPUInfo.armVersion < 6) {
			new AlertDialog.Builder(activity)
				.setMessage(R.string.arm9_not_support)
				.setPositiveButton(R.string.ok, null)
				.show();
		}
	}

	public static boolean hasSlowCPU() {
		return CPUInfo.bogoMIPS > 0 && CPUInfo.bogoMIPS < SLOW_BOGOMIPS;
	}
}
