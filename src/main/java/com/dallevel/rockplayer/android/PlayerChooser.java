package com.dallevel.rockplayer.android;

public class PlayerChooser {
	public static boolean requireSystemPlayer (String item) {
		String lowerCasedItem = item.toLowerCase();
		// use system player or not
		if (lowerCasedItem.endsWith(".3gp")) {
			return true;
		}

		// videos from a content provider go to the system player
		if (lowerCasedItem.startsWith("content://")) {
			return true;
		}
		// .mp3 files go to the system player
		if (lowerCasedItem.endsWith(".mp3")) {
			return true;
		}

		return false;
	}
}
