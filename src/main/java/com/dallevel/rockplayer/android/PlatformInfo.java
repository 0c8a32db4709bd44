package com.dallevel.rockplayer.android;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and its CPU as a JSON text, for update checks and crash reports.
 */
public class PlatformInfo {

	public static String getPlatformJString() {
		JSONObject json = new JSONObject();
		try {
			json.put("model", Build.MODEL);
			json.put("manufacturer", Build.MANUFACTURER);
			json.put("release", Build.VERSION.RELEASE);
			json.put("sdk", Build.VERSION.SDK_INT);
			json.put("armVersion", CPUInfo.armVersion);
			json.put("bogoMIPS", (double) CPUInfo.bogoMIPS);
			json.put("neon", CPUInfo.support("neon"));
			json.put("vfp", CPUInfo.support("vfp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
