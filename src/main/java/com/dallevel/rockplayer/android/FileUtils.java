package com.dallevel.rockplayer.android;

import java.io.File;

public class FileUtils {

	/**
	 * The folder's files, folders first, then by name ignoring case. An unreadable folder gives
	 * an empty array.
	 */
	public static File[] dirListByName(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Util.sortFiles(
				files,
				Util.FileSortDirPosition.FIRST,
				Util.FileSortOrder.NAME,
				true,
				true
				);
		return files;
	}
}
