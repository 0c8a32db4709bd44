package com.dallevel.rockplayer.android;

/**
 * One row of the file list. The ".." row has only a name and a type.
 */
public class FileData {
	public String name = null;
	public String fullPath = null;
	// 0 is a file, 1 is a folder
	public int type = 0;
	public long fileSize = 0L;

	/**
	 * Text after the last dot of the name, "" when there is none.
	 */
	public String getExtName() {
		if (name == null)
			return "";
		int idx = name.lastIndexOf('.');
		if (idx < 0)
			return "";
		return name.substring(idx + 1);
	}

	/**
	 * The name without its ".ext"; the whole name when it has no dot.
	 */
	public String getDisplayName() {
		if (name == null)
			return "";
		int idx = name.lastIndexOf('.');
		if (idx < 0)
			return name;
		return name.substring(0, idx);
	}
}
