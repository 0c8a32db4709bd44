package com.dallevel.rockplayer.android.host;

import com.dallevel.rockplayer.android.NativeSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native decoder's video size answers (NativeSurfaceView's static natives):
 * the size of the file NativeDecoder has open, 0 without one or without video.
 */
@Implements(NativeSurfaceView.class)
public class NativeVideoSize extends HostSurfaceView {

	@Implementation
	protected static int getVideoWidth() {
		return NativeDecoder.media == null ? 0 : NativeDecoder.media.width;
	}

	@Implementation
	protected static int getVideoHeight() {
		return NativeDecoder.media == null ? 0 : NativeDecoder.media.height;
	}
}
