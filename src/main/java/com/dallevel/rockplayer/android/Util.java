/*
 * Static helpers for the player: button vibration gated by a user setting, in-place sorting of
 * File arrays with directory placement, text for durations and sizes, a device identifier with a
 * Wi-Fi fallback, and checks of file names against known media and music extensions.
 * MediaFileChecker builds its extension sets lazily on the first call to any of its checks.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.welrerio.android.PressFeedback;

/*
 * Utility class that provides common util services
 * for this application. 
 */
public class Util {
	
	public static final int BUTTON_PRESS_SOUND_MILLISECONDS = 200;
	public static final long BUTTON_PRESS_VIBRATE_MILLISECONDS = 100;

	static void buttonClickFeedback(Context context) {
		vibrate(context, Util.BUTTON_PRESS_VIBRATE_MILLISECONDS);
	}
	
	static void vibrate(Context context, long milliseconds) {
		// The setting is read on every call, so a change takes effect at the next press.
		Boolean vibrateFeedback = Setting.get(Setting.kPressVibrate, Setting.defaultPressVibrate);
		if (vibrateFeedback) {
			PressFeedback feedback = PressFeedback.getInstance(context);
			feedback.vibrate(milliseconds);
		}
	}
	
	/**
	 * File sort direction position
	 */
	public enum FileSortDirPosition {
		FIRST,
		MIDDLE,
		LAST
	}
	
	/**
	 * File sort order
	 */
	public enum FileSortOrder {
		NAME,
		LAST_MODIFIED,
	}
	
	/**
	 * Sort the File array in place based on the
	 * sorting criteria
	 * 
	 * @param files The File array to be sorted
	 * @param dirPos position of directory
	 * @param order sort order
	 * @param asc ascending or descending order
	 * @param ignoreCase ignore case
	 */
	public static void sortFiles(File[] files, 
			final FileSortDirPosition dirPos, 
			final FileSortOrder order,
			final boolean asc,
			final boolean ignoreCase) {
		// Directory placement is the first key and the name or time is the second; asc flips only
		// the second key, so FIRST and LAST hold in both directions.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				int ret = 0;
				// For example, f1 a directory and f2 a file gives ret 1: LAST returns 1 and puts
				// the directory after the file, FIRST negates it to -1. Two directories or two
				// files give 0 and fall through; MIDDLE skips this step, so directories mix with
				// files.
				if (dirPos != FileSortDirPosition.MIDDLE) {
					if (f1.isDirectory())
						ret += 1;
					if (f2.isDirectory())
						ret -= 1;
					if (ret != 0) {
						if (dirPos == FileSortDirPosition.FIRST) {
							ret = -ret;
						}
						return ret;
					}
				}
				
				if (order == FileSortOrder.NAME) {
					if (ignoreCase) {
						ret = f1.getName().compareToIgnoreCase(f2.getName());
					} else {
						ret = f1.getName().compareTo(f2.getName());
					}
				} else if (order == FileSortOrder.LAST_MODIFIED) {
					long t1 = f1.lastModified();
					long t2 = f2.lastModified();
					// Comparing explicitly avoids casting a long difference to int, which could
					// overflow and flip the sign.
					ret = t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
				}
				if (!asc) {
					ret = -ret;
				}
				return ret;
			}
		});
	}
	
	/**
	 * Format the time in milliseconds into "%02d:%02d" or "%02d:%02d:%02d"
	 * 
	 * @param timeMilliseconds time in milliseconds
	 * @return formatted time string
	 */
	public static String formatTimeMilliseconds(long timeMilliseconds) {
		String s;
		// Inputs under one second also yield "00:00" through the else branch. For example,
		// 3,725,000 ms is 3725 s, so h=1, m=2, sec=5 and the result is "01:02:05"; 125,000 ms
		// gives "02:05". Hours have no upper unit.
		if (timeMilliseconds == 0) {
			s = "00:00";
		} else {
			int timeSeconds = (int) (timeMilliseconds / 1000);
			int h = timeSeconds / 3600;
			int m = (timeSeconds % 3600) / 60;
			int sec = timeSeconds % 60;
			if (h != 0) {
				s = String.format("%02d:%02d:%02d", h, m, sec);
			} else {
				s = String.format("%02d:%02d", m, sec);
			}
		}
		return s;
	}
	
	/**
	 * Divides at most twice, so M is the largest unit, and integer division truncates. For
	 * example, 2,000,000,000 becomes 1,953,125 K, then 1,907 M, giving "1,907M"; values under 1024
	 * get no suffix.
	 */
	public static String formatSize(long size) {
		String suffix = null;

		if (size >= 1024) {
			suffix = "K";
			size /= 1024;
			if (size >= 1024) {
				suffix = "M";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Offsets go from right to left, so each insert leaves the positions still to be used
		// unchanged: "1907" has length 4, offset 1, and gives "1,907".
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	
	/**
	 * Returns the telephony device id. When that is null, it returns null with airplane mode on;
	 * otherwise it prefixes the Wi-Fi MAC address with a fixed string, or shows a toast and
	 * returns null when no MAC is available.
	 */
	public static String getIMEI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    String imei = tm.getDeviceId();	    
	    if (imei == null) {
	    	if (isAirplaneModeOn(ctx)) {
	    		Log.d(ctx.getClass().getName(), "Airplane mode is on");
	    		return imei;
	    	} else {
		    	WifiManager wifiMan = (WifiManager)ctx.getSystemService(
		                Context.WIFI_SERVICE);
		        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		        String macAddr = wifiInfo.getMacAddress();
		        if (macAddr != null) {
		        	imei = "JVSVZNP" + macAddr;
		        } else {
			        Toast.makeText(ctx, 
			        		ctx.getResources().getString(R.string.cannot_get_device_id), 
			        		Toast.LENGTH_LONG).show();	
		        }
	    	}
	    }
	    Log.v("tag", "IMEI = " + imei);
    	return imei;
	}

	public static boolean isAirplaneModeOn(Context ctx) {
		// A missing setting counts as 0, which means off.
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static class MediaFileChecker {
        private static final String[] fileEndings = {
            "avi", "mp3", "rmvb", "dat", "rm", "3gp", "wmv", "mp4",
            "mov", "mkv", "flv", "3gpp", "mpg", "mlv", "mpeg", "m2v",
            "m4v", "divx", "vob", "tp", "ts", "asf", "ra", "ram", "hlv",
            "ogg", "ogm", "playlist", "m3u", "m3u8"
        };

    	private static final String[] musicEndings = {
    		"mp3", "ape", "wav", "aiff", "au", "flac", "m4a", "wma",
    		"amr", "ogg"
    	};

    	/**
    	 * Built by _initKnownFiles, which every public check calls first.
    	 */
    	private static HashSet<String> musicKnown = null;

    	static boolean isMusic(String fileName) {
    		_initKnownFiles();
    		if (fileName != null) {
    			// idx > 0 means a name that only starts with a dot has no extension; ext.length()
    			// > 1 rejects a trailing dot. For example, "Track.FLAC" gives ".FLAC", then
    			// "flac", which is a match.
    			int idx = fileName.lastIndexOf(".");
    			if (idx > 0 && idx < fileName.length()) {
    				try {
    					String ext = fileName.substring(idx, fileName.length());
    					if (ext != null && ext.length() > 1) {
    						ext = ext.substring(1).toLowerCase();
    						return musicKnown.contains(ext);
    					}
    				} catch (Throwable e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		return false;
    	}

    	private static HashSet<String> filesKnown = null;

    	/**
    	 * Each set is built once, the first time it is found null, and the two are checked
    	 * separately.
    	 */
    	private static void _initKnownFiles() {
    		if (filesKnown == null) {
    			filesKnown = new HashSet<String>();
    			for (String s : fileEndings) filesKnown.add(s);
    		}
    		if (musicKnown == null) {
    			musicKnown = new HashSet<String>();
    			for (String s : musicEndings) musicKnown.add(s);
    		}
    	}

    	/**
    	 * Takes the extension without its dot and compares it case-insensitively.
    	 */
    	public static boolean knownMediaExt(String fileExt) {
    		_initKnownFiles();
    		return filesKnown.contains(fileExt.toLowerCase());
    	}

        /**
         * Unlike isMusic, a leading dot counts here, so ".mp4" matches; "clip.MKV" gives "mkv",
         * and "clip." gives an empty extension that does not match.
         */
        public static boolean isMediaFile(String fileName) {
        	_initKnownFiles();
                if (fileName.lastIndexOf(".") < 0)
                        return false;
                String fileEnd = fileName.substring(fileName.lastIndexOf(".")+1);
                return filesKnown.contains(fileEnd.toLowerCase());
        }
	}
	
}
