/*
 * Licence key check. This build makes no keys and accepts none: checkIMEI refuses every key,
 * and there is no key algorithm here.
 */
package com.dallevel.rockplayer.android;

public class EncodeString {

	public static boolean checkIMEI(String imei, String key) {
		return false;
	}
}
