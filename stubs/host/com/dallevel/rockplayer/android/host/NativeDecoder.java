package com.dallevel.rockplayer.android.host;

import android.os.SystemClock;

import com.dallevel.rockplayer.android.RockPlayer;
import com.dallevel.rockplayer.android.StreamInfo;
import com.dallevel.rockplayer.android.StreamInfo.StreamType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the player's native decoder library (the JNI side of RockPlayer's native
 * methods; NativeVideoSize answers NativeSurfaceView's). It opens what RiffProbe reads from the
 * file (WAVE, AVI; anything else fails, nativeOpen < 0), lists its streams, starts the audio of
 * the chosen stream through RockPlayer.newAudioTrack as the native side does, and keeps a clock
 * that runs with the Android clock while playing and that seeks move. Like the library it holds
 * one open file per process.
 */
@Implements(RockPlayer.class)
public class NativeDecoder extends ShadowActivity {
	@RealObject
	private RockPlayer player;

	static RiffProbe media;
	private static boolean playing;
	private static long position, playStart;
	private static int audioStream = -1;

	@Resetter
	public static void reset() {
		media = null;
		playing = false;
		position = playStart = 0;
		audioStream = -1;
	}

	@Implementation
	protected int nativeOpen(String fileName, int sdkVersion) {
		reset();
		try {
			media = RiffProbe.read(fileName);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected void nativeClose() {
		reset();
	}

	@Implementation
	protected StreamInfo[] nativeGetStreamInfo() {
		if (media == null)
			return null;
		StreamInfo[] infos = new StreamInfo[media.streams.size()];
		for (int i = 0; i < infos.length; i++) {
			String type = media.streams.get(i).type;
			infos[i] = new StreamInfo();
			infos[i].index = i;
			infos[i].type = "vids".equals(type) ? StreamType.VIDEO_STREAM
					: "auds".equals(type) ? StreamType.AUDIO_STREAM : StreamType.UNKNOWN_STREAM;
			infos[i].desc = media.describe(i);
		}
		return infos;
	}

	@Implementation
	protected void nativeSetAudioStream(int streamIndex) {
		audioStream = streamIndex;
	}

	/** Decodes the chosen audio stream, or the first one when none (-1) was chosen. */
	@Implementation
	protected void nativeStartDecoding() {
		if (media == null)
			return;
		int chosen = -1;
		for (int i = 0; i < media.streams.size(); i++)
			if ("auds".equals(media.streams.get(i).type) && (chosen < 0 || i == audioStream))
				chosen = i;
		audioStream = chosen;
		if (chosen >= 0) {
			RiffProbe.Stream s = media.streams.get(chosen);
			// a tenth of a second of 16-bit PCM
			player.newAudioTrack(s.rate, s.channels, s.rate * s.channels * 2 / 10);
		}
	}

	@Implementation
	protected void nativePlay() {
		if (media != null && !playing) {
			playStart = SystemClock.uptimeMillis();
			playing = true;
		}
	}

	@Implementation
	protected void nativePause() {
		position = nativeGetCurrTime();
		playing = false;
	}

	@Implementation
	protected void nativeSeek(long pos) {
		if (media != null) {
			position = Math.max(0, Math.min(pos, media.durationMs));
			playStart = SystemClock.uptimeMillis();
		}
	}

	@Implementation
	protected long nativeGetCurrTime() {
		if (media == null)
			return 0;
		long t = playing ? position + SystemClock.uptimeMillis() - playStart : position;
		return Math.min(t, media.durationMs);
	}

	@Implementation
	protected long nativeGetDurationTime() {
		return media == null ? 0 : media.durationMs;
	}

	/** Frames per second in hundredths while playing video. */
	@Implementation
	protected int nativeGetFPS() {
		return media != null && playing ? media.fps() : 0;
	}

	@Implementation
	protected String nativeGetFileInfo() {
		if (media == null)
			return "";
		StringBuilder s = new StringBuilder(new File(media.path).getName())
				.append(media.avi ? "\nAVI, " : "\nWAVE, ").append(media.durationMs).append(" ms");
		for (int i = 0; i < media.streams.size(); i++)
			s.append('\n').append(media.describe(i));
		return s.toString();
	}

	@Implementation
	protected String nativeGetPlayInfo() {
		if (media == null)
			return "";
		return nativeGetFileInfo() + "\nPlaying audio: "
				+ (audioStream >= 0 ? media.describe(audioStream) : "none");
	}
}
