package com.dallevel.rockplayer.android.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the device's audio service where Robolectric has none: notifications vibrate
 * unless the ringer is silent (the device's vibrate setting is on).
 */
@Implements(AudioManager.class)
public class ShadowDeviceAudioManager extends ShadowAudioManager {

	@Implementation
	protected boolean shouldVibrate(int vibrateType) {
		return getRingerMode() != AudioManager.RINGER_MODE_SILENT;
	}
}
