package com.dallevel.rockplayer.android.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Stand-in for the device's media framework behind android.media.MediaPlayer (SystemPlayer and
 * its checkPlayerSystemMode probe). setDataSource reads the file with RiffProbe: a file it
 * cannot read fails with an IOException as on a device; otherwise the file's duration drives
 * Robolectric's player (prepare, playback clock, completion), and once prepared the player
 * reports the file's video size.
 */
@Implements(MediaPlayer.class)
public class MediaFramework extends ShadowMediaPlayer {
	private static final EnumSet<State> PREPARED_STATES =
			EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
	private RiffProbe media;

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		media = RiffProbe.read(path);
		addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) media.durationMs, 0));
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected int getVideoWidth() {
		return media != null && PREPARED_STATES.contains(getState()) ? media.width : super.getVideoWidth();
	}

	@Implementation
	@Override
	protected int getVideoHeight() {
		return media != null && PREPARED_STATES.contains(getState()) ? media.height : super.getVideoHeight();
	}
}
