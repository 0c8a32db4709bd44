package com.dallevel.rockplayer.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

/**
 * What /proc/cpuinfo says about the CPU, read once. Anything missing keeps its default.
 */
public class CPUInfo {
	// ARM architecture version, 0 when not an ARM cpu or unknown
	public static int armVersion = 0;
	public static float bogoMIPS = 0f;
	// lower-cased entries of the "Features" (ARM) or "flags" (x86) line
	private static HashSet<String> features = new HashSet<String>();

	static {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("/proc/cpuinfo"));
			boolean gotArch = false, gotMips = false, gotFeatures = false;
			String line;
			while ((line = in.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				// every processor repeats its lines; the first one counts
				if (!gotArch && key.equalsIgnoreCase("CPU architecture")) {
					gotArch = true;
					armVersion = leadingInt(value);
				} else if (!gotMips && key.equalsIgnoreCase("BogoMIPS")) {
					gotMips = true;
					try {
						bogoMIPS = Float.parseFloat(value);
					} catch (NumberFormatException e) {
						Log.d("CPUInfo", "bad BogoMIPS: " + value);
					}
				} else if (!gotFeatures && (key.equalsIgnoreCase("Features") || key.equalsIgnoreCase("flags"))) {
					gotFeatures = true;
					for (String f : value.split("\\s+")) {
						if (f.length() > 0)
							features.add(f.toLowerCase());
					}
				}
			}
		} catch (Exception e) {
			Log.d("CPUInfo", "cannot read /proc/cpuinfo", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static int leadingInt(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		if (i == 0)
			return 0;
		try {
			return Integer.parseInt(s.substring(0, i));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean support(String feature) {
		return feature != null && features.contains(feature.toLowerCase());
	}
}
