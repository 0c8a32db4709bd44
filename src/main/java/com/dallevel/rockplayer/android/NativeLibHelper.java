package com.dallevel.rockplayer.android;

import android.content.Context;

import java.util.ArrayList;

/**
 * Picks the native libraries built for this CPU. The postfixes, best first, are "_7n" (ARMv7
 * NEON), "_7v3d16", "_7v", "_6v" and "_6"; a degression level steps down that list.
 */
public class NativeLibHelper {
	// set by the callers before a lookup
	public static Context ctx = null;

	/**
	 * The degressionLevel-th postfix the CPU supports, null when there is none.
	 */
	public static String cpuArchPostfix(int degressionLevel) {
		ArrayList<String> postfixes = new ArrayList<String>();
		int arch = CPUInfo.armVersion;
		if (arch >= 7 && CPUInfo.support("neon"))
			postfixes.add("_7n");
		if (arch >= 7 && CPUInfo.support("vfpv3d16"))
			postfixes.add("_7v3d16");
		if (arch >= 7 && CPUInfo.support("vfp"))
			postfixes.add("_7v");
		if (arch >= 6 && CPUInfo.support("vfp"))
			postfixes.add("_6v");
		if (arch >= 6)
			postfixes.add("_6");
		if (degressionLevel < 0 || degressionLevel >= postfixes.size())
			return null;
		return postfixes.get(degressionLevel);
	}

	public static String getNativeLibName(boolean useOptimize, int degressionLevel) {
		String postfix = useOptimize ? cpuArchPostfix(degressionLevel) : null;
		return "rockplayer" + (postfix != null ? postfix : "");
	}

	public static String getFFmpegLibPath(boolean useOptimize, int degressionLevel, String pkg) {
		String postfix = useOptimize ? cpuArchPostfix(degressionLevel) : null;
		return "/data/data/" + pkg + "/lib/libffmpeg" + (postfix != null ? postfix : "") + ".so";
	}
}
