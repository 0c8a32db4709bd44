package com.dallevel.rockplayer.android;

import android.app.Activity;

/**
 * Plays the items of a list one after another. Each item goes to the player a single file would
 * get, without the mode dialog. The next item is opened when the caller gets the player's result.
 */
public class PlayListRunner {

	private static PlayList sPlayList = null;
	private static int sIndex = 0;
	private static boolean sRunning = false;

	/**
	 * Loads the list with the loader of the url's kind and runs it.
	 */
	public static void play(Activity activity, String url) {
		PlayListLoader loader = PlayListLoader.forKind(PlayListLoader.kindOf(url));
		if (loader == null)
			return;
		run(activity, loader.load(url));
	}

	/**
	 * Runs the media files of a folder and its sub folders.
	 */
	public static void playFolder(Activity activity, String folder) {
		PlayListLoader loader = PlayListLoader.forKind("folder");
		if (loader == null || folder == null)
			return;
		run(activity, loader.load(folder));
	}

	/**
	 * A player came back: opens the next item, or ends the run after the last one.
	 */
	public static void onePlayed(Activity activity) {
		if (!sRunning)
			return;
		sIndex++;
		openCurrent(activity);
	}

	/**
	 * Ends the run (Back in a player).
	 */
	public static void interrupt() {
		sRunning = false;
		sPlayList = null;
		sIndex = 0;
		BasePlayer.setRunningPlaylist(false);
	}

	private static void run(Activity activity, PlayList pl) {
		// an empty list changes nothing
		if (pl == null || pl.size() == 0)
			return;
		sPlayList = pl;
		sIndex = 0;
		sRunning = true;
		BasePlayer.setRunningPlaylist(true);
		openCurrent(activity);
	}

	private static void openCurrent(Activity activity) {
		while (sRunning && sIndex < sPlayList.size()) {
			String item = sPlayList.get(sIndex);
			// An item the system player refuses starts no player and so brings no result back;
			// it is skipped here, or the run would stall.
			if (FileListActivity.openPlayFile(activity, item, true,
					PlayerChooser.requireSystemPlayer(item)
						|| Setting.get(Setting.kSystemPlayerDefault, Setting.defaultSystemPlayerDefault)))
				return;
			sIndex++;
		}
		// past the last item
		interrupt();
	}
}
