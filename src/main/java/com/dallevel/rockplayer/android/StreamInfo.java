/*
 * Holds one stream's kind, index and description, defaulting to unknown, 0 and null.
 */
package com.dallevel.rockplayer.android;

public class StreamInfo {
	public static enum StreamType {
		VIDEO_STREAM,
		AUDIO_STREAM,
		SUBTITLE_STREAM,
		UNKNOWN_STREAM
	};

	public StreamType type = StreamType.UNKNOWN_STREAM;

	public int index = 0;

	public String desc = null;
}
