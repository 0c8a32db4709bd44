package com.dallevel.rockplayer.android;

/**
 * What the playback history knows about one item.
 */
public class PlayFileInfo {
	// position reached, in milliseconds
	public long mCurrentTime = 0L;
	// length of the item, in milliseconds
	public long mDurationTime = 0L;
	// how many times it was played to the end
	public int mWatchedTimes = 0;
	// last played with the system player
	public boolean usedSystemPlayer = false;
}
